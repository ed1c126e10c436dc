// Stand-in for the framework's WORequest (com.webobjects.appserver): an HTTP request with its form
// values.
package com.webobjects.appserver;

import com.webobjects.foundation.NSDictionary;

public class WORequest {

    public Object formValueForKey(String key) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public NSDictionary formValues() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public String headerForKey(String key) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public String adaptorPrefix() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }

    public String applicationName() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
