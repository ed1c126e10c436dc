/*
 * Tests how the application routes requests, driving it over HTTP through ManagerClient. In a wo
 * URL, the last path part splits at its first dot into context ID and sender ID. A wa callback
 * reuses the session its wosid names, or else stores a new one. A page kept in the session's page
 * cache comes back with its field values. Each test first opens the application and pulls a live
 * session ID out of the component-action URL of the rendered page.
 */
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver._private.WOServerSessionStore;
import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the pages rest on: component-action URLs, sessions restored by wosid, the page cache
 * and the qualifier a query form builds.
 */
public class WebRulesTest {
    private final ManagerClient _manager = new ManagerClient();

    // answers the sender ID of the URL, as TestPage reads its appletPageAction.<hostID>
    public static class SenderEcho extends WOComponent {
        private String _senderID;

        public void takeValuesFromRequest(WORequest request, WOContext context) {
        }

        public WOActionResults invokeAction(WORequest request, WOContext context) {
            // _dispatch sets the sender ID to everything after the first dot of the URL's last
            // part, so 7.appletPageAction.web1.example.com gives appletPageAction.web1.example.com
            // with its dots kept, and 7 alone is the context ID.
            _senderID = context.senderID();
            return null;
        }

        public void appendToResponse(WOResponse response, WOContext context) {
            response.appendContentString(_senderID);
        }
    }

    private static String _sessionID(String page) {
        // The session ID is the path part after <Page>.wo in the first component-action URL of the
        // page; find failing makes the test fail at once rather than with a null.
        Matcher m = Pattern.compile("/wo/\\w+\\.wo/(\\w+)/").matcher(page);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void senderIDIsAllAfterTheFirstDotAndThePageComesFromItsName() {
        String sessionID = _sessionID(_manager.open());
        // The page class is named in the URL as WebRulesTest$SenderEcho.wo, and because a sender
        // ID is present the action phase runs before rendering, so the body is the echoed sender
        // ID.
        assertEquals("appletPageAction.web1.example.com", _manager.get("/cgi-bin/WebObjects/PlaybackManager.woa/wo/WebRulesTest$SenderEcho.wo/" + sessionID + "/7.appletPageAction.web1.example.com"));
    }

    @Test
    void wosidRestoresTheSessionElseADirectActionMakesOne() {
        String sessionID = _sessionID(_manager.open());
        // Counting the store's own table shows a restored session as an unchanged count and a new
        // one as one more.
        int sessions = ((WOServerSessionStore)WOApplication.application().sessionStore())._sessions().count();
        _manager.get("/cgi-bin/WebObjects/PlaybackManager.woa/wa/callback?wosid=" + sessionID + "&resultID=1");
        assertEquals("OK", _manager.last.headers().firstValue("x-webobjects-playback-stop").orElse(null));
        assertEquals(sessions, ((WOServerSessionStore)WOApplication.application().sessionStore())._sessions().count());
        // With no wosid, _restoreSession is asked for a null ID, finds nothing and stores a
        // freshly made Session.
        _manager.get("/cgi-bin/WebObjects/PlaybackManager.woa/wa/callback?resultID=1");
        assertEquals(sessions + 1, ((WOServerSessionStore)WOApplication.application().sessionStore())._sessions().count());
    }

    @Test
    void anEarlierPageIsFoundInThePageCacheWithItsState() {
        String list = _manager.click(_manager.open(), "List hosts");
        // Saving a1 and then b1 leaves two hosts, so the query for b has something to find.
        list = _manager.submit(_manager.click(list, "New"), "Save", "Host ID", "a1");
        list = _manager.submit(_manager.click(list, "New"), "Save", "Host ID", "b1");
        String found = _manager.submit(_manager.click(list, "Query"), "Query", "Host ID", "b");
        // Going Home moves the session to newer context IDs; the found page stays reachable only
        // through its own context ID in the page cache.
        _manager.click(found, "Home");
        // Edit is clicked on the older found page, which still holds its b1 row, so the edit form
        // shows b1.
        assertTrue(_manager.click(found, "Edit").contains("value=\"b1\""));
    }
}
