// Stand-in for the framework's NSData (com.webobjects.foundation): an immutable run of bytes.
package com.webobjects.foundation;

public class NSData {
    private final byte[] _bytes;

    public NSData(byte[] bytes) {
        _bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public byte[] bytes() {
        return _bytes.clone();
    }
}
