// Stand-in for the framework's WOMailDelivery (com.webobjects.appserver): sends a page by mail.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;

public class WOMailDelivery {

    public static WOMailDelivery sharedInstance() {
        throw new UnsupportedOperationException("mail: issue 9");
    }

    public String composeComponentEmail(String from, NSArray to, NSArray cc, String subject, WOComponent component, boolean sendNow) {
        throw new UnsupportedOperationException("mail: issue 9");
    }
}
