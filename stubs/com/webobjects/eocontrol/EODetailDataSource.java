// Stand-in for the framework's EODetailDataSource (com.webobjects.eocontrol): the objects that one
// master object reaches through a relationship.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EODetailDataSource extends EODataSource {

    public EODetailDataSource(EODataSource masterDataSource, String detailKey) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public void qualifyWithRelationshipKey(String key, Object sourceObject) {
        throw new UnsupportedOperationException("persistence: issue 4");
    }

    public NSArray fetchObjects() {
        throw new UnsupportedOperationException("persistence: issue 4");
    }
}
