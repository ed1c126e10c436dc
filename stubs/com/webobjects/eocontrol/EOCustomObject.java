// Stand-in for the framework's EOCustomObject (com.webobjects.eocontrol): the base class of the
// project's entity classes.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSKeyValueCoding;

public abstract class EOCustomObject implements EOEnterpriseObject {

    public EOCustomObject() {
    }

    public EOCustomObject(EOEditingContext editingContext, EOClassDescription classDescription, EOGlobalID globalID) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCoding.Utility.valueForKeyPath(this, keyPath);
    }

    public EOEditingContext editingContext() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public String entityName() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void willRead() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void willChange() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }
}
