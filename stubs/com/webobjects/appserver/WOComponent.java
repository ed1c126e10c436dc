// Stand-in for the framework's WOComponent (com.webobjects.appserver): a page or a part of one,
// drawn from its template (<Name>.wo/<Name>.html and .wod, see WOElement) and answering its
// actions; <Name>.wo/<Name>.woo declares its display groups.
package com.webobjects.appserver;

import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.util.HashMap;

public class WOComponent implements WOActionResults, NSKeyValueCoding {
    private WOContext _context;
    WOComponent _parent;
    // the child components of this one, by the template element that holds each
    HashMap<WOElement, WOComponent> _children = new HashMap<WOElement, WOComponent>();
    // the variables of the .woo that this class has no field for
    private NSMutableDictionary _variables = new NSMutableDictionary();

    public WOComponent() {
        _context = WOContext._current.get();
    }

    public WOComponent(WOContext context) {
        _context = context;
    }

    // the context of the request being handled
    public WOContext context() {
        WOContext current = WOContext._current.get();
        return current != null ? current : _context;
    }

    public WOSession session() {
        return context()._session();
    }

    public WOApplication application() {
        return WOApplication.application();
    }

    public String name() {
        return getClass().getName();
    }

    public WOComponent pageWithName(String name) {
        return application().pageWithName(name, context());
    }

    // the parent component's method of that name
    public WOActionResults performParentAction(String actionName) {
        return (WOActionResults)_parent.valueForKey(actionName);
    }

    public Object valueForKey(String key) {
        if (_variables.containsKey(key)) return _variables.objectForKey(key);
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public void takeValuesFromRequest(WORequest request, WOContext context) {
        WOElement._walk(WOElement._template(name()), this, context, WOElement.TakeValues);
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        return WOElement._walk(WOElement._template(name()), this, context, WOElement.InvokeAction);
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        context._response = response;
        WOElement._walk(WOElement._template(name()), this, context, WOElement.AppendToResponse);
    }

    // the variables of the .woo: a WODisplayGroup on an EODatabaseDataSource of an entity
    void _awake(WOContext context) {
        _context = context;
        String woo = WOElement._resource(name() + ".wo/" + name() + ".woo");
        if (woo == null) return;
        NSDictionary variables = (NSDictionary)((NSDictionary)NSPropertyListSerialization.propertyListFromString(woo)).objectForKey("variables");
        for (Object key : variables.keySet()) {
            NSDictionary declaration = (NSDictionary)variables.objectForKey(key);
            // Only the dataSource's entityName and fetchesOnLoad are read here; WebObjects also
            // applies the other keys of a declaration, such as sortOrdering and
            // numberOfObjectsPerBatch.
            NSDictionary dataSource = (NSDictionary)declaration.objectForKey("dataSource");
            WODisplayGroup displayGroup = new WODisplayGroup();
            if (dataSource != null) {
                displayGroup.setDataSource(new EODatabaseDataSource(session().defaultEditingContext(), (String)dataSource.objectForKey("entityName")));
            }
            if ("YES".equals(declaration.objectForKey("fetchesOnLoad"))) {
                displayGroup.fetch();
            }
            try {
                takeValueForKey(displayGroup, (String)key);
            } catch (NSKeyValueCoding.UnknownKeyException e) {
                _variables.setObjectForKey(displayGroup, key);
            }
        }
    }
}
