// Stand-in for the framework's WOResourceManager (com.webobjects.appserver): the application's
// resources (src/main/resources), as files and as URLs.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WOResourceManager {

    // the application's resources are on its class path; null for one it doesn't have
    public URL pathURLForResourceNamed(String name, String frameworkName, NSArray languages) {
        // Framework and languages are ignored here, unlike WebObjects.
        return WOResourceManager.class.getResource("/" + name);
    }

    // the URL the wr request handler serves the resource at
    public String urlForResourceNamed(String name, String frameworkName, NSArray languages, WORequest request) {
        if (pathURLForResourceNamed(name, frameworkName, languages) == null) {
            return "/ERROR_NOT_FOUND/" + name;
        }
        return WOApplication.AdaptorPrefix + "/" + WOApplication._name() + ".woa/wr?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }
}
