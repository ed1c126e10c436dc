// Stand-in for the framework's WOServerSessionStore (com.webobjects.appserver._private): sessions
// kept in the server's memory.
package com.webobjects.appserver._private;

import com.webobjects.appserver.WOSessionStore;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

public class WOServerSessionStore extends WOSessionStore {
    private NSMutableDictionary _sessions = new NSMutableDictionary();

    // session ID to session
    public NSDictionary _sessions() {
        return _sessions;
    }
}
