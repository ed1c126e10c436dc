// Stand-in for the framework's NSDictionary (com.webobjects.foundation): keys to objects, in the
// order they were set. Enumerations are snapshots, so callers may change the dictionary while they
// walk it.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Nulls are allowed here; the framework's NSDictionary refuses them.
 */
public class NSDictionary extends LinkedHashMap<Object, Object> {

    public NSDictionary() {
        super();
    }

    public NSDictionary(Map<?, ?> map) {
        super(map);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    public int count() {
        return size();
    }

    public Enumeration keyEnumerator() {
        return Collections.enumeration(new ArrayList<Object>(keySet()));
    }

    public Enumeration objectEnumerator() {
        return Collections.enumeration(new ArrayList<Object>(values()));
    }

    public NSArray allKeys() {
        return new NSArray(keySet());
    }

    public NSArray allValues() {
        return new NSArray(values());
    }

    public Object valueForKey(String key) {
        return get(key);
    }
}
