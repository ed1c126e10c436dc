// Stand-in for the framework's EOEnterpriseObject (com.webobjects.eocontrol): what every stored
// object answers, written from the calls this project makes.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSKeyValueCoding;

public interface EOEnterpriseObject extends NSKeyValueCoding {

    Object valueForKeyPath(String keyPath);

    EOEditingContext editingContext();

    String entityName();

    void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key);
}
