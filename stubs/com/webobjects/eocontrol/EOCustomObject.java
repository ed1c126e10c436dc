// Stand-in for the framework's EOCustomObject (com.webobjects.eocontrol): the base class of the
// project's entity classes. Its stored values are its fields of the model's names; every object of
// an editing context is fetched whole, so willRead has nothing to fault in.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSKeyValueCoding;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class EOCustomObject implements EOEnterpriseObject {
    private EOClassDescription _classDescription;
    EOEditingContext _editingContext;

    public EOCustomObject() {
    }

    public EOCustomObject(EOEditingContext editingContext, EOClassDescription classDescription, EOGlobalID globalID) {
        _classDescription = classDescription;
    }

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCoding.Utility.valueForKeyPath(this, keyPath);
    }

    // the field of the key, read and set without the accessors (fetch, save, revert)
    public Object storedValueForKey(String key) {
        // Only a field named exactly as the key is tried, here and in takeStoredValueForKey; EOF
        // also finds a private _key accessor, a field named _key or, failing those, the public
        // accessor, any of which alone gives UnknownKeyException in this stub.
        try {
            return _field(key).get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void takeStoredValueForKey(Object value, String key) {
        try {
            _field(key).set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field _field(String key) {
        for (Class c = getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(key);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NSKeyValueCoding.UnknownKeyException(getClass().getName() + " has no field '" + key + "'");
    }

    public EOEditingContext editingContext() {
        return _editingContext;
    }

    public EOClassDescription classDescription() {
        return _classDescription != null ? _classDescription : EOClassDescription.classDescriptionForEntityName(entityName());
    }

    public String entityName() {
        return _classDescription != null ? _classDescription.entityName() : getClass().getName();
    }

    public void willRead() {
    }

    public void willChange() {
        if (_editingContext != null) {
            _editingContext.objectWillChange(this);
        }
    }

    public void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
        _bothSides(object, key, true);
    }

    public void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
        _bothSides(object, key, false);
    }

    private void _bothSides(EOEnterpriseObject object, String key, boolean add) {
        _include(this, key, object, add);
        String inverse = classDescription().inverseForRelationshipKey(key);
        if (inverse != null && object != null) {
            _include((EOCustomObject)object, inverse, this, add);
        }
    }

    // a to-many takes the object through its addToX/removeFromX, a to-one through setX
    private static void _include(EOCustomObject owner, String key, Object object, boolean add) {
        if (!owner.classDescription().isToMany(key)) {
            owner.takeValueForKey(add ? object : null, key);
            return;
        }
        String name = (add ? "addTo" : "removeFrom") + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : owner.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                try {
                    method.invoke(owner, object);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name + ": " + e, e);
                }
            }
        }
        // A to-many whose owner has no public one-argument addToX or removeFromX stops here, where
        // EOF changes the relationship's array itself.
        throw new NSKeyValueCoding.UnknownKeyException(owner.getClass().getName() + " has no " + name);
    }
}
