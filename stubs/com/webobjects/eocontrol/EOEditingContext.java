// Stand-in for the framework's EOEditingContext (com.webobjects.eocontrol): the graph of stored
// objects in memory, their inserts, changes and deletes until saved, over an EODatabase. A fetched
// object comes whole, with every object it reaches; one row is always the same instance. Its public
// operations are synchronized, as one context is shared by all sessions.
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EODatabase;
import com.webobjects.eoaccess.EOGeneralAdaptorException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class EOEditingContext {
    private EODatabase _database;
    // the stored objects by primary key, and back
    private HashMap<Object, EOCustomObject> _objects = new HashMap<Object, EOCustomObject>();
    private HashMap<EOCustomObject, Object> _primaryKeys = new HashMap<EOCustomObject, Object>();
    // the values of the stored objects as last fetched or saved, which revert restores
    private HashMap<EOCustomObject, NSDictionary> _snapshots = new HashMap<EOCustomObject, NSDictionary>();
    private LinkedHashSet<EOCustomObject> _inserted = new LinkedHashSet<EOCustomObject>();
    private LinkedHashSet<EOCustomObject> _updated = new LinkedHashSet<EOCustomObject>();
    private LinkedHashSet<EOCustomObject> _deleted = new LinkedHashSet<EOCustomObject>();

    public EOEditingContext() {
    }

    // opened at first use, so the database setting is read then
    private EODatabase _database() {
        if (_database == null) {
            _database = new EODatabase();
        }
        return _database;
    }

    /**
     * Unlike EOF, which sends awakeFromInsertion to an object it inserts, this stub only records
     * the object; an object that already has a context is passed over.
     */
    public synchronized void insertObject(EOEnterpriseObject object) {
        EOCustomObject customObject = (EOCustomObject)object;
        if (customObject._editingContext == null) {
            customObject._editingContext = this;
            _inserted.add(customObject);
        }
    }

    // the objects of its Cascade relationships go with it
    public synchronized void deleteObject(EOEnterpriseObject object) {
        // Cascade is carried out here at once and is the only delete rule acted on: a Deny rule,
        // which makes EOF refuse the delete, does not stop it in this stub.
        EOCustomObject customObject = (EOCustomObject)object;
        if (customObject._editingContext != this || !_deleted.add(customObject)) {
            return;
        }
        _inserted.remove(customObject);
        EOClassDescription entity = customObject.classDescription();
        for (Object key : entity.relationships().keySet()) {
            Object members = customObject.storedValueForKey((String)key);
            if ("Cascade".equals(entity.relationship((String)key).objectForKey("deleteRule")) && members != null) {
                for (Object member : new NSArray((NSArray)members)) {
                    deleteObject((EOEnterpriseObject)member);
                }
            }
        }
    }

    synchronized void objectWillChange(EOCustomObject object) {
        if (!_inserted.contains(object)) {
            _updated.add(object);
        }
    }

    public synchronized void saveChanges() {
        // No validation is run: validateForSave and the validateForInsert, validateForUpdate and
        // validateForDelete methods, which EOF calls before saving and which can stop the save,
        // are never called here.
        if (_inserted.isEmpty() && _updated.isEmpty() && _deleted.isEmpty()) {
            return;
        }
        // References to deleted objects are dropped whatever the relationship's delete rule, where
        // EOF clears them only under Nullify and leaves them under No Action.
        _nullifyReferencesToDeletedObjects();
        // objects newly reached from inserted or changed ones are inserted with them
        ArrayList<EOCustomObject> reaching = new ArrayList<EOCustomObject>(_inserted);
        reaching.addAll(_updated);
        for (int i = 0; i < reaching.size(); i++) {
            for (EOCustomObject related : _relatedObjects(reaching.get(i))) {
                if (related._editingContext == null) {
                    insertObject(related);
                    reaching.add(related);
                }
            }
        }
        for (EOCustomObject object : _inserted) {
            if (!_primaryKeys.containsKey(object)) {
                _register(object, _database().nextPrimaryKey());
            }
        }
        try {
            for (EOCustomObject object : reaching) {
                EOClassDescription entity = object.classDescription();
                if (_deleted.contains(object)) {
                    continue;
                } else if (_inserted.contains(object)) {
                    _database().insertRow(entity, _row(object));
                } else {
                    _database().updateRow(entity, _row(object));
                }
                for (Object key : entity.relationships().keySet()) {
                    if (entity.relationship((String)key).objectForKey("joinTable") != null) {
                        NSMutableArray destinationKeys = new NSMutableArray();
                        for (Object member : (NSArray)object.storedValueForKey((String)key)) {
                            destinationKeys.addObject(_primaryKeys.get(member));
                        }
                        _database().setJoinRows(entity, (String)key, _primaryKeys.get(object), destinationKeys);
                    }
                }
            }
            for (EOCustomObject object : _deleted) {
                if (_snapshots.containsKey(object)) {
                    _database().deleteRow(object.classDescription(), _primaryKeys.get(object));
                }
            }
            _database().commit();
        } catch (EOGeneralAdaptorException e) {
            _database().rollback();
            throw e;
        }
        for (EOCustomObject object : reaching) {
            _snapshot(object);
        }
        for (EOCustomObject object : _deleted) {
            _forget(object);
        }
        _inserted.clear();
        _updated.clear();
        _deleted.clear();
    }

    // an unsaved insert leaves the context, a stored object gets its saved values back
    public synchronized void revert() {
        ArrayList<EOCustomObject> changed = new ArrayList<EOCustomObject>(_inserted);
        changed.addAll(_updated);
        changed.addAll(_deleted);
        for (EOCustomObject object : changed) {
            NSDictionary snapshot = _snapshots.get(object);
            if (snapshot == null) {
                _forget(object);
            } else {
                for (Object key : snapshot.keySet()) {
                    Object value = snapshot.objectForKey(key);
                    object.takeStoredValueForKey(value instanceof NSArray ? new NSMutableArray((NSArray)value) : value, (String)key);
                }
            }
        }
        _inserted.clear();
        _updated.clear();
        _deleted.clear();
    }

    public synchronized NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
        // Only the entity name and qualifier are read; sort orderings, fetch limit and the other
        // settings that EOF honours are ignored, so rows come in no set order.
        EOClassDescription entity = EOClassDescription.classDescriptionForEntityName(fetchSpecification.entityName());
        return _objectsForRows(entity, _database().rows(entity, fetchSpecification.qualifier()));
    }

    private NSMutableArray _objectsForRows(EOClassDescription entity, NSArray rows) {
        NSMutableArray objects = new NSMutableArray();
        for (Object row : rows) {
            objects.addObject(_objectForRow(entity, (NSDictionary)row));
        }
        return objects;
    }

    // the object of a row: the one already in memory, or a new one with its related objects
    private EOCustomObject _objectForRow(EOClassDescription entity, NSDictionary row) {
        Object primaryKey = row.objectForKey(EODatabase.primaryKey(entity));
        EOCustomObject object = _objects.get(primaryKey);
        if (object != null) {
            return object;
        }
        object = (EOCustomObject)entity.createInstanceWithEditingContext(this, null);
        _register(object, primaryKey);
        for (Object key : entity.attributes().keySet()) {
            object.takeStoredValueForKey(row.objectForKey(key), (String)key);
        }
        for (Object key : entity.relationships().keySet()) {
            EOClassDescription destination = entity.destination((String)key);
            Object value;
            if (entity.isToMany((String)key)) {
                value = _objectsForRows(destination, _database().rowsForRelationship(entity, (String)key, primaryKey));
            } else {
                Object foreignKey = row.objectForKey(EODatabase.primaryKey(destination));
                value = foreignKey == null ? null : _objects.get(foreignKey);
                if (value == null && foreignKey != null) {
                    NSDictionary destinationRow = _database().rowWithPrimaryKey(destination, foreignKey);
                    value = destinationRow == null ? null : _objectForRow(destination, destinationRow);
                }
            }
            object.takeStoredValueForKey(value, (String)key);
        }
        _snapshot(object);
        return object;
    }

    // the row of an object: its primary key, attributes and the keys of its to-one objects
    private NSDictionary _row(EOCustomObject object) {
        EOClassDescription entity = object.classDescription();
        NSMutableDictionary row = new NSMutableDictionary();
        row.put(EODatabase.primaryKey(entity), _primaryKeys.get(object));
        for (Object key : entity.attributes().keySet()) {
            row.put(key, object.storedValueForKey((String)key));
        }
        for (Object key : entity.relationships().keySet()) {
            if (!entity.isToMany((String)key)) {
                row.put(EODatabase.primaryKey(entity.destination((String)key)), _primaryKeys.get(object.storedValueForKey((String)key)));
            }
        }
        return row;
    }

    // the objects that an object staying reaches
    private ArrayList<EOCustomObject> _relatedObjects(EOCustomObject object) {
        ArrayList<EOCustomObject> related = new ArrayList<EOCustomObject>();
        for (Object key : _deleted.contains(object) ? new NSArray() : object.classDescription().relationships().allKeys()) {
            Object value = object.storedValueForKey((String)key);
            if (value instanceof NSArray) {
                for (Object member : (NSArray)value) {
                    related.add((EOCustomObject)member);
                }
            } else if (value != null) {
                related.add((EOCustomObject)value);
            }
        }
        return related;
    }

    // objects staying drop their references to the deleted ones (a deleted Host leaves its
    // CallBacks with a null host)
    private void _nullifyReferencesToDeletedObjects() {
        if (_deleted.isEmpty()) {
            return;
        }
        ArrayList<EOCustomObject> staying = new ArrayList<EOCustomObject>(_primaryKeys.keySet());
        staying.addAll(_inserted);
        for (EOCustomObject object : staying) {
            if (_deleted.contains(object)) {
                continue;
            }
            for (Object key : object.classDescription().relationships().keySet()) {
                Object value = object.storedValueForKey((String)key);
                if (value instanceof NSArray) {
                    if (((NSArray)value).removeIf(member -> _deleted.contains(member))) {
                        objectWillChange(object);
                    }
                } else if (value != null && _deleted.contains(value)) {
                    objectWillChange(object);
                    object.takeStoredValueForKey(null, (String)key);
                }
            }
        }
    }

    private void _register(EOCustomObject object, Object primaryKey) {
        object._editingContext = this;
        _objects.put(primaryKey, object);
        _primaryKeys.put(object, primaryKey);
        // a primary key shown as an attribute (Result's id_Result) is set with it
        if (object.classDescription().attributes().objectForKey(EODatabase.primaryKey(object.classDescription())) != null) {
            object.takeStoredValueForKey(primaryKey, EODatabase.primaryKey(object.classDescription()));
        }
    }

    private void _snapshot(EOCustomObject object) {
        EOClassDescription entity = object.classDescription();
        NSMutableDictionary snapshot = new NSMutableDictionary();
        NSMutableArray keys = new NSMutableArray(entity.attributes().allKeys());
        keys.addObjectsFromArray(entity.relationships().allKeys());
        for (Object key : keys) {
            Object value = object.storedValueForKey((String)key);
            snapshot.put(key, value instanceof NSArray ? new NSArray((NSArray)value) : value);
        }
        _snapshots.put(object, snapshot);
    }

    private void _forget(EOCustomObject object) {
        object._editingContext = null;
        _objects.remove(_primaryKeys.remove(object));
        _snapshots.remove(object);
    }
}
