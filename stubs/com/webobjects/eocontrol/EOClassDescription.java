// Stand-in for the framework's EOClassDescription (com.webobjects.eocontrol): an entity of the
// model (src/main/resources/PlaybackManager.plist), which creates its objects.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class EOClassDescription {
    private static NSDictionary _model;
    private static NSMutableDictionary _classDescriptions = new NSMutableDictionary();

    private String _entityName;
    private NSDictionary _entity;

    private EOClassDescription(String entityName, NSDictionary entity) {
        _entityName = entityName;
        _entity = entity;
    }

    // the whole model file: its connection dictionary and its entities by name
    public static synchronized NSDictionary model() {
        if (_model == null) {
            try (InputStream in = EOClassDescription.class.getResourceAsStream("/PlaybackManager.plist")) {
                _model = (NSDictionary)NSPropertyListSerialization.propertyListFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("model PlaybackManager.plist: " + e, e);
            }
        }
        return _model;
    }

    public static synchronized EOClassDescription classDescriptionForEntityName(String entityName) {
        EOClassDescription description = (EOClassDescription)_classDescriptions.objectForKey(entityName);
        NSDictionary entity = (NSDictionary)((NSDictionary)model().objectForKey("entities")).objectForKey(entityName);
        if (description == null && entity != null) {
            description = new EOClassDescription(entityName, entity);
            _classDescriptions.setObjectForKey(description, entityName);
        }
        return description;
    }

    public EOEnterpriseObject createInstanceWithEditingContext(EOEditingContext editingContext, EOGlobalID globalID) {
        try {
            return (EOEnterpriseObject)Class.forName((String)_entity.objectForKey("className"))
                .getConstructor(EOEditingContext.class, EOClassDescription.class, EOGlobalID.class)
                .newInstance(editingContext, this, globalID);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create a " + _entityName + ": " + e, e);
        }
    }

    public String entityName() {
        return _entityName;
    }

    // attribute names and their SQL column types
    public NSDictionary attributes() {
        return _dictionary("attributes");
    }

    // relationship names and their { destination; toMany; joinTable; inverse; deleteRule; }
    public NSDictionary relationships() {
        return _dictionary("relationships");
    }

    public NSDictionary relationship(String key) {
        return (NSDictionary)relationships().objectForKey(key);
    }

    public boolean isToMany(String key) {
        return "YES".equals(relationship(key).objectForKey("toMany"));
    }

    public EOClassDescription destination(String key) {
        return classDescriptionForEntityName((String)relationship(key).objectForKey("destination"));
    }

    // the relationship of the destination that leads back here, or null
    public String inverseForRelationshipKey(String key) {
        NSDictionary relationship = relationship(key);
        if (relationship.objectForKey("inverse") != null) {
            return (String)relationship.objectForKey("inverse");
        }
        NSDictionary others = destination(key).relationships();
        for (Object other : others.keySet()) {
            NSDictionary back = (NSDictionary)others.objectForKey(other);
            if (key.equals(back.objectForKey("inverse")) && _entityName.equals(back.objectForKey("destination"))) {
                return (String)other;
            }
        }
        return null;
    }

    private NSDictionary _dictionary(String key) {
        NSDictionary dictionary = (NSDictionary)_entity.objectForKey(key);
        return dictionary == null ? new NSDictionary() : dictionary;
    }
}
