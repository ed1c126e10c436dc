// Stand-in for the framework's WOSession (com.webobjects.appserver): one user's state across
// requests.
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOEditingContext;

public class WOSession {
    private EOEditingContext _defaultEditingContext;
    private double _timeOut;

    public WOSession() {
    }

    public String sessionID() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOContext context() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public EOEditingContext defaultEditingContext() {
        return _defaultEditingContext;
    }

    public void setDefaultEditingContext(EOEditingContext editingContext) {
        _defaultEditingContext = editingContext;
    }

    public void setTimeOut(double seconds) {
        _timeOut = seconds;
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
