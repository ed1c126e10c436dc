// Stand-in for the framework's NSArray (com.webobjects.foundation): an ordered list of objects,
// written from the calls this project makes. Enumerations are snapshots, so callers may change the
// array while they walk it.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

public class NSArray extends ArrayList<Object> {

    public NSArray() {
        super();
    }

    /**
     * Accepts a null object, unlike the framework's NSArray, which throws.
     */
    public NSArray(Object object) {
        super();
        add(object);
    }

    public NSArray(Collection<?> objects) {
        super(objects);
    }

    public int count() {
        return size();
    }

    public Object objectAtIndex(int index) {
        return get(index);
    }

    public Object lastObject() {
        return isEmpty() ? null : get(size() - 1);
    }

    public Enumeration objectEnumerator() {
        return Collections.enumeration(new ArrayList<Object>(this));
    }

    // key-value coding on an array answers the array of each element's value
    public Object valueForKey(String key) {
        NSMutableArray values = new NSMutableArray();
        for (Object object : this) {
            // Null values stay null; the framework substitutes NSKeyValueCoding.NullValue.
            values.add(NSKeyValueCoding.Utility.valueForKey(object, key));
        }
        return values;
    }

    public static NSArray componentsSeparatedByString(String string, String separator) {
        NSMutableArray components = new NSMutableArray();
        if (string == null) {
            return components;
        }
        int start = 0, end;
        while ((end = string.indexOf(separator, start)) != -1) {
            components.add(string.substring(start, end));
            start = end + separator.length();
        }
        components.add(string.substring(start));
        return components;
    }
}
