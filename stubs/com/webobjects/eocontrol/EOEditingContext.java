// Stand-in for the framework's EOEditingContext (com.webobjects.eocontrol): the graph of stored
// objects in memory, their inserts, changes and deletes until saved.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EOEditingContext {

    public EOEditingContext() {
    }

    public void insertObject(EOEnterpriseObject object) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void deleteObject(EOEnterpriseObject object) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void saveChanges() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void revert() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }
}
