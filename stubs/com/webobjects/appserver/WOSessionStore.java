// Stand-in for the framework's WOSessionStore (com.webobjects.appserver): where sessions are kept
// between requests.
package com.webobjects.appserver;

public abstract class WOSessionStore {
}
