// Stand-in for the framework's EOClassDescription (com.webobjects.eocontrol): an entity of the
// model, which creates its objects.
package com.webobjects.eocontrol;

public class EOClassDescription {

    public static EOClassDescription classDescriptionForEntityName(String entityName) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public EOEnterpriseObject createInstanceWithEditingContext(EOEditingContext editingContext, EOGlobalID globalID) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }
}
