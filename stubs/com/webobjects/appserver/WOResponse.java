// Stand-in for the framework's WOResponse (com.webobjects.appserver): an HTTP response.
package com.webobjects.appserver;

import com.webobjects.foundation.NSMutableDictionary;

import java.nio.charset.StandardCharsets;

public class WOResponse implements WOActionResults {
    int _status = 200;
    NSMutableDictionary _headers = new NSMutableDictionary();
    private StringBuilder _content = new StringBuilder();
    // a binary content, sent instead of the string content
    byte[] _bytes;

    public WOResponse() {
    }

    public void setHeader(String value, String key) {
        _headers.setObjectForKey(value, key);
    }

    public void appendContentString(String string) {
        _content.append(string);
    }

    byte[] _content() {
        return _bytes != null ? _bytes : _content.toString().getBytes(StandardCharsets.UTF_8);
    }
}
