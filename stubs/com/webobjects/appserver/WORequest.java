// Stand-in for the framework's WORequest (com.webobjects.appserver): an HTTP request with its form
// values, from the query string and from a posted body of any content type but multipart.
package com.webobjects.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class WORequest {
    private HttpExchange _exchange;
    // each key to the NSArray of its values
    private NSMutableDictionary _formValues = new NSMutableDictionary();

    WORequest(HttpExchange exchange) throws java.io.IOException {
        _exchange = exchange;
        _addFormValues(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("content-type");
        // A multipart body gives no form values here, unlike WebObjects, which parses multipart
        // form data into them.
        if (type == null || !type.startsWith("multipart/")) {
            _addFormValues(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void _addFormValues(String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = _decoded(equals == -1 ? pair : pair.substring(0, equals));
            NSMutableArray values = (NSMutableArray)_formValues.objectForKey(key);
            if (values == null) {
                values = new NSMutableArray();
                _formValues.setObjectForKey(values, key);
            }
            values.addObject(equals == -1 ? "" : _decoded(pair.substring(equals + 1)));
        }
    }

    // a value that is not well encoded is kept as sent
    private static String _decoded(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public Object formValueForKey(String key) {
        NSMutableArray values = (NSMutableArray)_formValues.objectForKey(key);
        return values == null ? null : values.objectAtIndex(0);
    }

    public NSDictionary formValues() {
        return _formValues;
    }

    // x-webobjects-remote-addr: the client's address, as the adaptor tells it
    public String headerForKey(String key) {
        if (key.equalsIgnoreCase("x-webobjects-remote-addr")) return _exchange.getRemoteAddress().getAddress().getHostAddress();
        return _exchange.getRequestHeaders().getFirst(key);
    }

    public String adaptorPrefix() {
        return WOApplication.AdaptorPrefix;
    }

    public String toString() {
        return "<WORequest " + _exchange.getRequestMethod() + " " + _exchange.getRequestURI() + ">";
    }
}
