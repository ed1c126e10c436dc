// Stand-in for the framework's EOGenericRecord (com.webobjects.eocontrol): a stored object of an
// entity that has no class of its own (TestSequence, ArchivedResult); it keeps its values by key.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSMutableDictionary;

public class EOGenericRecord extends EOCustomObject {
    private NSMutableDictionary _values = new NSMutableDictionary();

    public EOGenericRecord(EOEditingContext editingContext, EOClassDescription classDescription, EOGlobalID globalID) {
        super(editingContext, classDescription, globalID);
    }

    /**
     * Unknown keys give null here; the framework throws for them.
     */
    public Object valueForKey(String key) {
        return storedValueForKey(key);
    }

    public void takeValueForKey(Object value, String key) {
        willChange();
        takeStoredValueForKey(value, key);
    }

    public Object storedValueForKey(String key) {
        return _values.get(key);
    }

    public void takeStoredValueForKey(Object value, String key) {
        _values.put(key, value);
    }
}
