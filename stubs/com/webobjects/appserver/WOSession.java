// Stand-in for the framework's WOSession (com.webobjects.appserver): one user's state across
// requests, with the pages it last answered (its page cache, by context ID).
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOEditingContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class WOSession {
    private EOEditingContext _defaultEditingContext;
    double _timeOut;
    long _lastAccess = System.currentTimeMillis();
    private String _sessionID = UUID.randomUUID().toString().replace("-", "");
    WOContext _context;
    int _contextCount;
    // the last 30 pages answered, by the context ID they were answered in
    LinkedHashMap _pageCache = new LinkedHashMap() {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 30;
        }
    };

    public WOSession() {
    }

    public String sessionID() {
        return _sessionID;
    }

    public WOContext context() {
        return _context;
    }

    /**
     * Null until set here, unlike WebObjects, which creates one on first call.
     */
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
        return context.page().invokeAction(request, context);
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        context.page().appendToResponse(response, context);
    }
}
