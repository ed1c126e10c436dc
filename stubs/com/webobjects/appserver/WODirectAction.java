// Stand-in for the framework's WODirectAction (com.webobjects.appserver): actions named in the URL
// (/wa/<name>), answered by <name>Action().
package com.webobjects.appserver;

public class WODirectAction {
    private WORequest _request;

    public WODirectAction(WORequest request) {
        _request = request;
    }

    public WORequest request() {
        return _request;
    }

    // the session of the request's wosid, or else a new one
    public WOSession session() {
        return WOContext._current.get()._session();
    }
}
