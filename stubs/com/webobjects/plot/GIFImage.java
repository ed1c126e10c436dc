// Stand-in for the framework's GIFImage (com.webobjects.plot): an image that is read and written as
// GIF.
package com.webobjects.plot;

public class GIFImage {

    public GIFImage(int width, int height) {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public GIFImage(byte[] gif) {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public int width() {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public int height() {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public void copyRect(GIFImage source, int sourceX, int sourceY, int width, int height, int destinationX, int destinationY) {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public void copyRectAndResize(GIFImage source, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int destinationX, int destinationY, int destinationWidth, int destinationHeight) {
        throw new UnsupportedOperationException("plots: issue 6");
    }

    public byte[] imageData() {
        throw new UnsupportedOperationException("plots: issue 6");
    }
}
