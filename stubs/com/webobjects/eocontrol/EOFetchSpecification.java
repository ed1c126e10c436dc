// Stand-in for the framework's EOFetchSpecification (com.webobjects.eocontrol): which rows of an
// entity to fetch, and in what order.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EOFetchSpecification {
    private String _entityName;
    private EOQualifier _qualifier;
    private NSArray _sortOrderings;

    public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
        _entityName = entityName;
        _qualifier = qualifier;
        _sortOrderings = sortOrderings;
    }

    public String entityName() {
        return _entityName;
    }

    public EOQualifier qualifier() {
        return _qualifier;
    }

    public NSArray sortOrderings() {
        return _sortOrderings;
    }
}
