// Stand-in for the framework's WODisplayGroup (com.webobjects.appserver): the objects a list or a
// query page shows, fetched from a data source, and the values of a query form (queryMatch).
package com.webobjects.appserver;

import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

public class WODisplayGroup {
    private EODataSource _dataSource;
    private NSArray _allObjects = new NSArray();
    private NSMutableDictionary _queryMatch = new NSMutableDictionary();

    public void setDataSource(EODataSource dataSource) {
        _dataSource = dataSource;
    }

    public EODataSource dataSource() {
        return _dataSource;
    }

    public Object fetch() {
        _allObjects = _dataSource.fetchObjects();
        return null;
    }

    public NSArray allObjects() {
        return _allObjects;
    }

    public NSArray displayedObjects() {
        return _allObjects;
    }

    // key to the value a query form entered
    public NSMutableDictionary queryMatch() {
        return _queryMatch;
    }

    public EOQualifier qualifierFromQueryValues() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
