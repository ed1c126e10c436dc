// Stand-in for the framework's WOComponent (com.webobjects.appserver): a page or a part of one,
// drawn from its template and answering its actions.
package com.webobjects.appserver;

import com.webobjects.foundation.NSKeyValueCoding;

public class WOComponent implements WOActionResults, NSKeyValueCoding {

    public WOComponent() {
    }

    public WOComponent(WOContext context) {
    }

    public WOContext context() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOSession session() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public String name() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOComponent pageWithName(String name) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOActionResults performParentAction(String actionName) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public void takeValuesFromRequest(WORequest request, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
