// Stand-in for the framework's WOServerSessionStore (com.webobjects.appserver._private): sessions
// kept in the server's memory.
package com.webobjects.appserver._private;

import com.webobjects.appserver.WOSessionStore;
import com.webobjects.foundation.NSDictionary;

public class WOServerSessionStore extends WOSessionStore {

    public NSDictionary _sessions() {
        throw new UnsupportedOperationException("web serving: issue 5");
    }
}
