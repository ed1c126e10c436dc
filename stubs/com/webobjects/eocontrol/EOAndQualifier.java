// Stand-in for the framework's EOAndQualifier (com.webobjects.eocontrol): all of its qualifiers hold.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class EOAndQualifier extends EOQualifier {
    private NSArray _qualifiers;

    public EOAndQualifier(NSArray qualifiers) {
        _qualifiers = qualifiers;
    }

    public boolean evaluateWithObject(Object object) {
        for (Object qualifier : _qualifiers) {
            if (!((EOQualifier)qualifier).evaluateWithObject(object)) {
                return false;
            }
        }
        return true;
    }

    public String sqlString(NSMutableArray values) {
        StringBuilder sql = new StringBuilder("(1 = 1");
        for (Object qualifier : _qualifiers) {
            sql.append(" AND ").append(((EOQualifier)qualifier).sqlString(values));
        }
        return sql.append(")").toString();
    }
}
