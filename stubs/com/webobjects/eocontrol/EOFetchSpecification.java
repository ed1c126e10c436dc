// Stand-in for the framework's EOFetchSpecification (com.webobjects.eocontrol): which rows of an
// entity to fetch. Every caller passes null sort orderings, so none are kept.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EOFetchSpecification {
    private String _entityName;
    private EOQualifier _qualifier;

    public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
        _entityName = entityName;
        _qualifier = qualifier;
    }

    public String entityName() {
        return _entityName;
    }

    public EOQualifier qualifier() {
        return _qualifier;
    }
}
