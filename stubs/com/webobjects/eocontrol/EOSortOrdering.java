// Stand-in for the framework's EOSortOrdering (com.webobjects.eocontrol): an ordering of objects by
// the value of a key.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EOSortOrdering {
    public static final Object CompareAscending = "compareAscending";
    public static final Object CompareDescending = "compareDescending";

    private String _key;
    private Object _selector;

    public EOSortOrdering(String key, Object selector) {
        _key = key;
        _selector = selector;
    }

    public String key() {
        return _key;
    }

    public Object selector() {
        return _selector;
    }

    public static NSArray sortedArrayUsingKeyOrderArray(NSArray objects, NSArray sortOrderings) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }
}
