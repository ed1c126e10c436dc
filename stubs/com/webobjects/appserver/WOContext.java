// Stand-in for the framework's WOContext (com.webobjects.appserver): one request-response
// transaction, its page and the action it names, and the element being walked in the page.
package com.webobjects.appserver;

import java.util.ArrayList;

public class WOContext {
    // the context of the request this thread is handling, seen by components as they are made
    static final ThreadLocal<WOContext> _current = new ThreadLocal<WOContext>();

    WORequest _request;
    WOSession _session;
    WOComponent _page;
    String _senderID;
    String _contextID;
    WOResponse _response;
    // the ID of the element being walked, e.g. [0, 3, 1] for "0.3.1"; set when an action ran
    ArrayList<Integer> _elementID = new ArrayList<Integer>();
    boolean _actionInvoked;

    WOContext(WORequest request) {
        _request = request;
    }

    public WOComponent page() {
        return _page;
    }

    public String senderID() {
        return _senderID;
    }

    public String contextID() {
        return _contextID;
    }

    public WORequest request() {
        return _request;
    }

    // the session of the request, restored from its wosid or else made on first use
    WOSession _session() {
        if (_session == null) {
            try {
                _setSession(WOApplication.application()._restoreSession(_request.formValueForKey("wosid")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return _session;
    }

    void _setSession(WOSession session) {
        _session = session;
        session._context = this;
        session._lastAccess = System.currentTimeMillis();
        _contextID = "" + session._contextCount++;
    }

    String _elementIDString() {
        StringBuilder id = new StringBuilder();
        for (Integer i : _elementID) {
            id.append(id.length() == 0 ? "" : ".").append(i);
        }
        return id.toString();
    }

    // the URL that invokes the current element's action on the page of this context
    String _componentActionURL() {
        WOSession session = _session();
        return WOApplication.AdaptorPrefix + "/" + WOApplication._name() + ".woa/wo/" + _page.name() + ".wo/" + session.sessionID() + "/" + _contextID + "." + _elementIDString();
    }

    // with no key and path, the application's URL with no trailing slash
    public String completeURLWithRequestHandlerKey(String requestHandlerKey, String requestHandlerPath, String queryString, boolean isSecure, int port) {
        // isSecure is ignored here; WebObjects builds an https URL when it is true.
        String url = WOApplication.application()._url(port);
        if ((requestHandlerKey == null || requestHandlerKey.isEmpty()) && (requestHandlerPath == null || requestHandlerPath.isEmpty())) {
            return url;
        }
        return url + "/" + requestHandlerKey + "/" + requestHandlerPath + (queryString == null || queryString.isEmpty() ? "" : "?" + queryString);
    }
}
