// Stand-in for the framework's WOActionResults (com.webobjects.appserver): what an action answers,
// a page or a response.
package com.webobjects.appserver;

/**
 * Unlike WebObjects, declares no generateResponse().
 */
public interface WOActionResults {
}
