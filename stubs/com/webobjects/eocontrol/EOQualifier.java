// Stand-in for the framework's EOQualifier (com.webobjects.eocontrol): a condition on stored objects.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public abstract class EOQualifier {

    public static EOQualifier qualifierWithQualifierFormat(String format, NSArray arguments) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public static NSArray filteredArrayWithQualifier(NSArray objects, EOQualifier qualifier) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }
}
