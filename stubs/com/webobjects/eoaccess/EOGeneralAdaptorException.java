// Stand-in for the framework's EOGeneralAdaptorException (com.webobjects.eoaccess): a save that the
// database refused.
package com.webobjects.eoaccess;

public class EOGeneralAdaptorException extends RuntimeException {

    public EOGeneralAdaptorException(String message) {
        super(message);
    }
}
