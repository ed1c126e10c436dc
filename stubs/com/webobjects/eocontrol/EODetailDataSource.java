// Stand-in for the framework's EODetailDataSource (com.webobjects.eocontrol): the objects that one
// master object reaches through a relationship.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;

public class EODetailDataSource extends EODataSource {
    private String _detailKey;
    private Object _masterObject;

    public EODetailDataSource(EODataSource masterDataSource, String detailKey) {
        // Unlike EOF, the master data source is dropped.
        _detailKey = detailKey;
    }

    public void qualifyWithRelationshipKey(String key, Object sourceObject) {
        _detailKey = key;
        _masterObject = sourceObject;
    }

    public NSArray fetchObjects() {
        Object value = NSKeyValueCoding.Utility.valueForKey(_masterObject, _detailKey);
        return value instanceof NSArray ? new NSArray((NSArray)value) : value == null ? new NSArray() : new NSArray(value);
    }
}
