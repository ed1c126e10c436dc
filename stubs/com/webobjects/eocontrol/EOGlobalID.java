// Stand-in for the framework's EOGlobalID (com.webobjects.eocontrol): the identity of a stored row.
package com.webobjects.eocontrol;

public class EOGlobalID {
}
