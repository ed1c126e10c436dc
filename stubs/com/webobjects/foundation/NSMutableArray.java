// Stand-in for the framework's NSMutableArray (com.webobjects.foundation): a changeable NSArray.
package com.webobjects.foundation;

import java.util.Collection;

public class NSMutableArray extends NSArray {

    public NSMutableArray() {
        super();
    }

    public NSMutableArray(Collection<?> objects) {
        super(objects);
    }

    public void addObject(Object object) {
        add(object);
    }

    public void addObjectsFromArray(NSArray objects) {
        addAll(objects);
    }

    /**
     * Removes one match; framework removes all.
     */
    public void removeObject(Object object) {
        remove(object);
    }

    public Object removeObjectAtIndex(int index) {
        return remove(index);
    }

    public void removeAllObjects() {
        clear();
    }
}
