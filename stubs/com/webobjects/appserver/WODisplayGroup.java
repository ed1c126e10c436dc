// Stand-in for the framework's WODisplayGroup (com.webobjects.appserver): the objects a list or a
// query page shows, fetched from a data source.
package com.webobjects.appserver;

import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

public class WODisplayGroup {

    public void setDataSource(EODataSource dataSource) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public EODataSource dataSource() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public Object fetch() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public NSArray allObjects() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public NSArray displayedObjects() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public EOQualifier qualifierFromQueryValues() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
