// Stand-in for the framework's NSCoder (com.webobjects.foundation): only named by the entities'
// decoding constructors, which read nothing from it.
package com.webobjects.foundation;

public abstract class NSCoder {
}
