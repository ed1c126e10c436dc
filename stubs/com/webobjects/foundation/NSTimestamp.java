// Stand-in for the framework's NSTimestamp (com.webobjects.foundation): a point in time, as the
// JDBC timestamps it is stored as.
package com.webobjects.foundation;

import java.sql.Timestamp;

public class NSTimestamp extends Timestamp {

    public NSTimestamp(long milliseconds) {
        super(milliseconds);
    }
}
