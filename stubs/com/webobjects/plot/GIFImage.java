// Stand-in for the framework's GIFImage (com.webobjects.plot): an image that is read and written as
// GIF. It holds a BufferedImage; javax.imageio reads and writes the GIF bytes.
package com.webobjects.plot;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class GIFImage {

    BufferedImage _image;

    // a blank (white) image
    public GIFImage(int width, int height) {
        _image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = _image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
    }

    public GIFImage(byte[] gif) {
        try {
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(gif));
            if (read == null) {
                throw new IllegalArgumentException("GIFImage: not an image");
            }
            // drawn into full colour so later copies into it are not held to the GIF's palette
            _image = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = _image.createGraphics();
            g.drawImage(read, 0, 0, null);
            g.dispose();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    GIFImage(BufferedImage image) {
        _image = image;
    }

    public int width() {
        return _image.getWidth();
    }

    public int height() {
        return _image.getHeight();
    }

    public void copyRect(GIFImage source, int sourceX, int sourceY, int width, int height, int destinationX, int destinationY) {
        copyRectAndResize(source, sourceX, sourceY, width, height, destinationX, destinationY, width, height);
    }

    public void copyRectAndResize(GIFImage source, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int destinationX, int destinationY, int destinationWidth, int destinationHeight) {
        Graphics2D g = _image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source._image, destinationX, destinationY, destinationX + destinationWidth, destinationY + destinationHeight,
                sourceX, sourceY, sourceX + sourceWidth, sourceY + sourceHeight, null);
        g.dispose();
    }

    public byte[] imageData() {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        try {
            ImageIO.write(_image, "gif", gif);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return gif.toByteArray();
    }
}
