// Stand-in for the framework's NSProperties (com.webobjects.foundation): the application's settings,
// read from Java system properties (WOApplication.main puts its -Name value arguments there).
package com.webobjects.foundation;

public class NSProperties {

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean booleanForKey(String key) {
        String value = System.getProperty(key);
        return value != null && (value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true"));
    }

    public static int integerForKey(String key) {
        try {
            return Integer.parseInt(System.getProperty(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
