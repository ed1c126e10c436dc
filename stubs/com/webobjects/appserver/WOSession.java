// Stand-in for the framework's WOSession (com.webobjects.appserver): one user's state across
// requests.
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOEditingContext;

public class WOSession {

    public WOSession() {
    }

    public String sessionID() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOContext context() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public EOEditingContext defaultEditingContext() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public void setDefaultEditingContext(EOEditingContext editingContext) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public void setTimeOut(double seconds) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
