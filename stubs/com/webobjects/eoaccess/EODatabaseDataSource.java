// Stand-in for the framework's EODatabaseDataSource (com.webobjects.eoaccess): the stored objects of
// one entity, through an editing context.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

public class EODatabaseDataSource extends EODataSource {

    public EODatabaseDataSource(EOEditingContext editingContext, String entityName) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void setAuxiliaryQualifier(EOQualifier qualifier) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public EOFetchSpecification fetchSpecification() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public NSArray fetchObjects() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }
}
