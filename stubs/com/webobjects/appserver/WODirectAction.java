// Stand-in for the framework's WODirectAction (com.webobjects.appserver): actions named in the URL
// (/wa/<name>), answered by <name>Action().
package com.webobjects.appserver;

public class WODirectAction {

    public WODirectAction(WORequest request) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WORequest request() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOSession session() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
