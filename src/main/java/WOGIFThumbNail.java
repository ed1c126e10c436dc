import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;
import com.webobjects.plot.GIFImage;

/**
 * Scales a GIF using the width, height or zoom binding. A value of -1 means the binding is unset.
 */
public class WOGIFThumbNail extends WOComponent {

  float zoom = -1;
  int width = -1;
  int height = -1;

  NSData gifData;
  GIFImage gifImage;

  GIFImage thumbNail;
    
  public void appendToResponse(WOResponse response, WOContext context) {
     if(gifImage != null && !(gifImage instanceof GIFImage))
          throw new IllegalArgumentException("WOGIFThumbNail: 'gifImage' must be bound to a GIFImage instance (found in Plot.framework). Otherwise use the 'gifData' binding which takes an NSData");

     // gifData takes precedence over gifImage when both are bound.
     if(gifData != null) gifImage = new GIFImage(gifData.bytes());

    int originalWidth = gifImage.width();
    int originalHeight = gifImage.height();

    // When only one dimension is given, the other keeps the aspect ratio, truncated by integer
    // division. For example, 300x200 with width 150 gives height 100. The bindings stay as bound,
    // so each image is sized anew.
    int thumbWidth = width, thumbHeight = height;
    if(width > 0 && height < 0)
        thumbHeight = (originalHeight * width)/originalWidth;
    else if(height > 0 && width < 0)
	thumbWidth = (originalWidth * height)/originalHeight;  
    else if(zoom > 0) {
        thumbHeight = (int)(originalHeight*zoom);
        thumbWidth = (int)(originalWidth*zoom);
    }

    thumbNail = new GIFImage(thumbWidth, thumbHeight);
    thumbNail.copyRectAndResize(gifImage, 0, 0, originalWidth, originalHeight, 0, 0, thumbWidth, thumbHeight);
    super.appendToResponse(response, context);
  }

  /**
   * width() and height() are valid only after appendToResponse has built the thumbnail.
   */
  public int width() {
    return thumbNail.width();
  }

  public int height() {
    return thumbNail.height();
  }

}
