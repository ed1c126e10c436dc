// Stand-in for the framework's WOContext (com.webobjects.appserver): one request-response
// transaction, its page and the action it names.
package com.webobjects.appserver;

public class WOContext {

    public WOComponent page() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public String senderID() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public String contextID() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WORequest request() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public String completeURLWithRequestHandlerKey(String requestHandlerKey, String requestHandlerPath, String queryString, boolean isSecure, int port) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
