// Stand-in for the framework's WOResourceManager (com.webobjects.appserver): the application's
// resources (src/main/resources), as files and as URLs.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;

import java.net.URL;

public class WOResourceManager {

    // the application's resources are on its class path; null for one it doesn't have
    public URL pathURLForResourceNamed(String name, String frameworkName, NSArray languages) {
        return WOResourceManager.class.getResource("/" + name);
    }

    public String urlForResourceNamed(String name, String frameworkName, NSArray languages, WORequest request) {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
