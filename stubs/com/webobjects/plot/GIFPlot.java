// Stand-in for the framework's GIFPlot (com.webobjects.plot): a graph drawn from a property-list of
// settings into a GIF image.
package com.webobjects.plot;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;

import java.net.URL;

public class GIFPlot {

    public void addContentsOfPathURL(URL url) {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public void addContentsOfDictionary(NSDictionary dictionary) {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public NSDictionary settings() {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public void flush() {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public void generateGraph() {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public GIFImage gifImage() {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public NSData imageData() {
        throw new UnsupportedOperationException("plots: issue 6");
    }
}
