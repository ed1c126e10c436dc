// Stand-in for the framework's WODisplayGroup (com.webobjects.appserver): the objects a list or a
// query page shows, fetched from a data source, the one selected (an item of a pop-up or browser
// of them), and the values of a query form (queryMatch).
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class WODisplayGroup {
    private EODataSource _dataSource;
    private NSArray _allObjects = new NSArray();
    private NSMutableDictionary _queryMatch = new NSMutableDictionary();
    private Object _selectedObject;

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

    /**
     * This is the same array as allObjects here; WebObjects applies the group's qualifier, sort
     * orderings and batch to what it displays.
     */
    public NSArray displayedObjects() {
        return _allObjects;
    }

    public Object selectedObject() {
        return _selectedObject;
    }

    public void setSelectedObject(Object object) {
        _selectedObject = object;
    }

    // key to the value a query form entered
    public NSMutableDictionary queryMatch() {
        return _queryMatch;
    }

    // a filled text matches as a case-insensitive prefix, other values by equality; null for an
    // empty form
    public EOQualifier qualifierFromQueryValues() {
        NSMutableArray qualifiers = new NSMutableArray();
        for (Object key : _queryMatch.keySet()) {
            Object value = _queryMatch.objectForKey(key);
            if (value instanceof String && !((String)value).isEmpty()) {
                qualifiers.addObject(new EOKeyValueQualifier((String)key, EOQualifier.QualifierOperatorCaseInsensitiveLike, value + "*"));
            } else if (value != null && !(value instanceof String)) {
                qualifiers.addObject(new EOKeyValueQualifier((String)key, EOQualifier.QualifierOperatorEqual, value));
            }
        }
        return qualifiers.count() == 0 ? null : new EOAndQualifier(qualifiers);
    }
}
