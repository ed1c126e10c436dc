// Stand-in for the framework's EODataSource (com.webobjects.eocontrol): a source of objects for a
// display group.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public abstract class EODataSource {

    public abstract NSArray fetchObjects();
}
