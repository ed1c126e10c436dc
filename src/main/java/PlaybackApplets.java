/*
 * Carries the playback settings dictionary that PlaybackForm passes in through setPlayback, and
 * answers questions about it for rendering.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSDictionary;

public class PlaybackApplets extends WOComponent {
    NSDictionary playback;

    void setPlayback(NSDictionary playback) {
	this.playback = playback;
    }

    public boolean isCallback() {
	// Both "callback" and "callbackTime" must be present; either one alone gives false.
	if (this.playback.objectForKey("callback") != null && 
	    this.playback.objectForKey("callbackTime") != null)
	    return true;
	else
	    return false;
    }

    /**
     * The text address of the host the application itself runs on.
     */
    public static String localhost() {
	return WOApplication.application().hostAddress().getHostAddress();
    }
}
