// Stand-in for the framework's EOSortOrdering (com.webobjects.eocontrol): an ordering of objects by
// the value of a key.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;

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
        NSMutableArray sorted = new NSMutableArray(objects);
        sorted.sort((a, b) -> {
            for (Object o : sortOrderings) {
                EOSortOrdering ordering = (EOSortOrdering)o;
                int comparison = _compare(NSKeyValueCoding.Utility.valueForKey(a, ordering.key()), NSKeyValueCoding.Utility.valueForKey(b, ordering.key()));
                if (comparison != 0) {
                    // Any selector other than CompareDescending sorts ascending in this stub,
                    // unlike the framework, whose case-insensitive selectors compare strings
                    // ignoring case.
                    return ordering.selector().equals(CompareDescending) ? -comparison : comparison;
                }
            }
            return 0;
        });
        return sorted;
    }

    // nulls first, numbers by value whatever their class
    static int _compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable)a).compareTo(b);
    }
}
