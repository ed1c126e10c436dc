// Stand-in for the framework's WOResponse (com.webobjects.appserver): an HTTP response.
package com.webobjects.appserver;

public class WOResponse implements WOActionResults {

    public WOResponse() {
    }

    public void setHeader(String value, String key) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public void appendContentString(String string) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
