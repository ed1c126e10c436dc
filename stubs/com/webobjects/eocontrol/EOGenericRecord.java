// Stand-in for the framework's EOGenericRecord (com.webobjects.eocontrol): a stored object of an
// entity that has no class of its own (TestSequence, ArchivedResult).
package com.webobjects.eocontrol;

public class EOGenericRecord extends EOCustomObject {

    public EOGenericRecord(EOEditingContext editingContext, EOClassDescription classDescription, EOGlobalID globalID) {
        super(editingContext, classDescription, globalID);
    }
}
