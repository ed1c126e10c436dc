// Stand-in for the framework's NSPathUtilities (com.webobjects.foundation): the user's home directory.
package com.webobjects.foundation;

public class NSPathUtilities {

    public static String homeDirectory() {
        return System.getProperty("user.home");
    }
}
