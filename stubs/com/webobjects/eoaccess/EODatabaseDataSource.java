// Stand-in for the framework's EODatabaseDataSource (com.webobjects.eoaccess): the stored objects of
// one entity, through an editing context.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

public class EODatabaseDataSource extends EODataSource {
    private EOEditingContext _editingContext;
    private EOFetchSpecification _fetchSpecification;
    private EOQualifier _auxiliaryQualifier;

    public EODatabaseDataSource(EOEditingContext editingContext, String entityName) {
        _editingContext = editingContext;
        _fetchSpecification = new EOFetchSpecification(entityName, null, null);
    }

    public void setAuxiliaryQualifier(EOQualifier qualifier) {
        _auxiliaryQualifier = qualifier;
    }

    public EOFetchSpecification fetchSpecification() {
        return _fetchSpecification;
    }

    /**
     * The auxiliary qualifier alone filters; the fetch specification's qualifier and sort
     * orderings, which EOF also applies, are dropped.
     */
    public NSArray fetchObjects() {
        return _editingContext.objectsWithFetchSpecification(new EOFetchSpecification(_fetchSpecification.entityName(), _auxiliaryQualifier, null));
    }
}
