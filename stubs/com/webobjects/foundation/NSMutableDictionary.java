// Stand-in for the framework's NSMutableDictionary (com.webobjects.foundation): a changeable
// NSDictionary.
package com.webobjects.foundation;

import java.util.Map;

public class NSMutableDictionary extends NSDictionary {

    public NSMutableDictionary() {
        super();
    }

    public NSMutableDictionary(Map<?, ?> map) {
        super(map);
    }

    public void setObjectForKey(Object object, Object key) {
        put(key, object);
    }

    public Object removeObjectForKey(Object key) {
        return remove(key);
    }

    public void removeObjectsForKeys(NSArray keys) {
        for (Object key : keys) {
            remove(key);
        }
    }

    public void removeAllObjects() {
        clear();
    }
}
