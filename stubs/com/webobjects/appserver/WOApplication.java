// Stand-in for the framework's WOApplication (com.webobjects.appserver): the web application, which
// serves its pages over HTTP.
package com.webobjects.appserver;

import java.net.InetAddress;

public class WOApplication {
    private static WOApplication _application;
    private WOResourceManager _resourceManager = new WOResourceManager();

    public WOApplication() {
        _application = this;
    }

    public static void main(String[] argv, Class applicationClass) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public static WOApplication application() {
        return _application;
    }

    public WOComponent pageWithName(String name, WOContext context) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOSessionStore sessionStore() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public WOResourceManager resourceManager() {
        return _resourceManager;
    }

    public InetAddress hostAddress() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
