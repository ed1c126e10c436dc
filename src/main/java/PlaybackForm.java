/*
 * Fills a dictionary of default playback settings when constructed, then passes it to
 * PlaybackApplets through startPlayback. All values are stored as strings.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSMutableDictionary;

public class PlaybackForm extends WOComponent {
    NSMutableDictionary playback;
    public PlaybackForm() {
        super();
	// The request's remote-address header becomes httpHost, falling back to "localhost" when the
	// header is absent.
	String xwebobjectsRemoteAddr =
	    this.context().request().headerForKey("x-webobjects-remote-addr");
	playback = new NSMutableDictionary();
	playback.setObjectForKey((xwebobjectsRemoteAddr == null ? "localhost" : xwebobjectsRemoteAddr),
				 "httpHost");
	playback.setObjectForKey("80", "httpPort");
	playback.setObjectForKey("/cgi-bin/WebObjects", "newPrefix");
	playback.setObjectForKey("http://" + this.playback.objectForKey("httpHost") + "/",
				 "recordingZipURL");
	playback.setObjectForKey("60", "time");
	playback.setObjectForKey("", "count");
	playback.setObjectForKey("1", "sleepTime");
	playback.setObjectForKey("5", "diff");
	playback.setObjectForKey("1", "playbacksCount");
    }

    public WOComponent startPlayback() {
	PlaybackApplets pa = (PlaybackApplets)this.pageWithName("PlaybackApplets");
	pa.setPlayback(this.playback);
	return pa;
    }
}
