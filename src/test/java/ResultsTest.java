/*
 * Saves playbacks, results and callbacks straight into the application's global editing context,
 * then uses the running manager's pages through ManagerClient. ManagerClient opens the manager,
 * follows links by their text and submits forms as pairs of field label and value. Each test gives
 * its playback its own name, and _row finds that playback's table row, so results made by other
 * tests do not disturb the checks. The tests cover listing, viewing, deleting and archiving
 * results, mailing, re-describing and deleting an archive through a local SMTP listener, failing
 * running results that went stale, archiving a result never plotted, and the history of playback
 * counts.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.plot.GIFImage;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Results of runs made here (playback, result and callbacks saved as a run saves them) seen,
 * archived, mailed and deleted through the pages of the running manager.
 */
public class ResultsTest {
    private final ManagerClient _manager = new ManagerClient();
    /**
     * The global editing context, so objects saved here are the ones the pages list.
     */
    private final EOEditingContext _ec = ((Application)WOApplication.application()).globalEditingContext;
    /**
     * Read once when JUnit creates an instance for each test method; every time a test builds is
     * measured from it.
     */
    private final long _now = System.currentTimeMillis();
    /**
     * Set by the latest _result call; the history test uses it as the host of its own callbacks.
     */
    private Host _host;

    // a saved result of a one-case playback of that name; callbacks every 5 s from startedAt
    private Result _result(String name, int status, long startedAt, int callBacks) {
        // Each call makes its own host, application server, test case and playback, so results
        // never share these objects.
        _host = new Host();
        _host.setHostid(name + ".host");
        _host.setHostDescription(name + " client");
        _ec.insertObject(_host);
        ApplicationServer server = new ApplicationServer();
        server.setHostid("app");
        server.setRecordingFile("Store.zip");
        _ec.insertObject(server);
        TestCase testCase = new TestCase();
        testCase.setName("ramp");
        testCase.setClientStartCount(1);
        testCase.setClientStopCount(4);
        testCase.setDuration(60L);
        _ec.insertObject(testCase);
        TestPlayback playback = new TestPlayback();
        playback.setTestName(name);
        playback.setApplicationServer(server);
        _ec.insertObject(playback);
        playback.addToTests(testCase);
        Result result = new Result();
        _ec.insertObject(result);
        // Starts from an empty array before callbacks are added.
        result.setCallBacks(new NSMutableArray());
        result.setStatus(status);
        result.setLevel(0);
        // A start of 0 stores no start time at all, as for a result that never started.
        result.setStartedAt(startedAt == 0 ? null : BigDecimal.valueOf(startedAt));
        result.setTestPlayback(playback);
        for (int i = 0; i < callBacks; i++) {
            // Consecutive 5 s callbacks; for example 12 of them from _now - 60000 end exactly at
            // _now.
            _callBack(result, _host, startedAt + i * 5000, startedAt + i * 5000 + 5000, 2);
        }
        // Saved here, so the pages read the result from the database.
        _ec.saveChanges();
        return result;
    }

    /**
     * The playbacks count is an Integer so that a callback can be stored without one.
     */
    private CallBack _callBack(Result result, Host host, long start, long end, Integer playbacks) {
        CallBack callBack = new CallBack();
        _ec.insertObject(callBack);
        callBack.setHost(host);
        callBack.setResult(result);
        result.addToCallBacks(callBack);
        callBack.setStartTime(BigDecimal.valueOf(start));
        callBack.setEndTime(BigDecimal.valueOf(end));
        callBack.setRequestsCount(10);
        callBack.setTimesSum(BigDecimal.valueOf(2000));
        callBack.setPlaybacksCount(playbacks);
        callBack.setFailuresCount(1);
        return callBack;
    }

    // the page from the row of that playback on
    private static String _row(String page, String name) {
        int row = page.indexOf("<td>" + name + "</td>");
        assertTrue(row > 0, name + " not in " + page);
        // lastIndexOf walks back to the opening <tr> of that row, so the first link found in the
        // returned text belongs to that row.
        return page.substring(page.lastIndexOf("<tr>", row));
    }

    private static GIFImage _image(String page) {
        // Only the first inline GIF on the page is decoded from its base64 data URI.
        Matcher m = Pattern.compile("<img src=\"data:image/gif;base64,([^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        return new GIFImage(Base64.getDecoder().decode(m.group(1)));
    }

    /**
     * A result is listed, viewed and deleted, and a result that never started is archived away.
     */
    @Test
    void aResultIsListedViewedAndDeletedAndOneNeverStartedIsArchivedAway() {
        _result("viewed", Result.COMPLETED, _now - 60000, 12);
        _result("never", Result.OFF, 0, 0);
        String list = _manager.click(_manager.open(), "List results");
        assertTrue(_row(list, "viewed").contains("<td>Completed</td>"), list);
        String view = _manager.click(_row(list, "viewed"), "View");
        // The page being viewed carries the 800x400 image.
        assertEquals("800x400", _image(view).width() + "x" + _image(view).height());
        assertTrue(view.contains("<li>viewed client</li>") && view.contains("<td>ramp</td><td>app</td><td>Store.zip</td>"), view);
        list = _manager.click(view, "Delete");
        assertFalse(list.contains("<td>viewed</td>"), list);

        view = _manager.click(_row(list, "never"), "View");
        // A result that never started is viewed with a 400 wide image.
        assertEquals(400, _image(view).width());
        list = _manager.submit(view, "Archive", "Name", "never run");
        assertFalse(list.contains("<td>never</td>"), list);
        // Archiving the never-started result takes it off the list but leaves no archive under
        // that name.
        assertFalse(_manager.click(list, "List archived results").contains("never run"));
    }

    @Test
    void anArchiveIsListedShownMailedSavedAndDeleted() throws Exception {
        // A completed result with a minute of callbacks is viewed and then archived.
        _result("archived", Result.COMPLETED, _now - 60000, 12);
        String view = _manager.click(_row(_manager.click(_manager.open(), "List results"), "archived"), "View");
        String list = _manager.submit(view, "Archive", "Name", "nightly", "Description", "first run");
        assertFalse(list.contains("<td>archived</td>"), list);
        String archives = _manager.click(list, "List archived results");
        // The archive row shows its name and the Completed status.
        assertTrue(archives.contains("<tr bgcolor=\"#CCffCC\"><td>nightly</td><td>Completed</td>"), archives);
        String archive = _manager.click(_row(archives, "nightly"), "View");
        assertTrue(archive.contains("width=\"400\" height=\"200\""), archive);
        assertEquals(400, _image(archive).width());

        // a one-message SMTP sink
        StringBuilder mail = new StringBuilder();
        // Port 0 lets the system pick a free port, and WOSMTPPort points the mail sender at it.
        try (ServerSocket sink = new ServerSocket(0)) {
            System.setProperty("WOSMTPPort", "" + sink.getLocalPort());
            // Replies with 220 on connecting, 354 to DATA, and 250 to each line before DATA and to
            // the lone dot; body lines get no reply. It stops at QUIT with 221, and any exception
            // is written into mail so that it shows in the failing assertion.
            Thread smtp = new Thread(() -> {
                try (Socket s = sink.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.print("220 sink\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); ) {
                        mail.append(line).append("\n");
                        // On the DATA line itself the first branch answers, because that line has
                        // already been appended to mail.
                        out.print(line.startsWith("DATA") ? "354 go\r\n" : line.equals(".") || !mail.toString().contains("DATA") ? "250 ok\r\n" : "");
                        out.flush();
                    }
                    out.print("221 bye\r\n");
                    out.flush();
                } catch (Exception e) {
                    mail.append(e);
                }
            });
            smtp.start();
            archive = _manager.submit(archive, "Mail", "Mail to (addresses separated by commas)", "ann@example.com, bob@example.com");
            // Waits up to 10 s for the listener thread to end before the socket closes and mail is
            // read.
            smtp.join(10000);
        }
        assertTrue(archive.contains("<h2>Archived result</h2>"), archive);
        // Lines are recorded with newlines, so this checks that both recipients come just before
        // DATA, in the order typed.
        assertTrue(mail.indexOf("RCPT TO:<ann@example.com>\nRCPT TO:<bob@example.com>\nDATA") > 0, mail.toString());
        assertTrue(mail.indexOf("Subject: nightly\n") > 0 && mail.indexOf("<h2>nightly</h2>") > 0 && mail.indexOf("first run") > 0, mail.toString());

        // Saving with a new description returns to the archive list, where the row shows the new
        // text.
        archives = _manager.submit(archive, "Save", "Description", "second look");
        assertTrue(_row(archives, "nightly").contains("<td>second look</td>"), archives);
        // The archive is opened and deleted, and its name is then gone from the page.
        assertFalse(_manager.click(_manager.click(_row(archives, "nightly"), "View"), "Delete").contains("nightly"));
    }

    @Test
    void aRunningResultPastItsEndOrWithoutRecentCallBacksIsFailedAndKept() throws Throwable {
        // Running, started an hour ago, with no callbacks at all.
        _result("stale", Result.RUNNING, _now - 3600000, 0);
        String list = _manager.click(_manager.open(), "List results");
        assertTrue(_manager.click(_row(list, "stale"), "View").contains("<h2>Result of stale</h2>"));
        // Reloading the list after the view shows the result as Failed.
        assertTrue(_row(_manager.click(list, "List"), "stale").contains("<td>Failed</td>"));

        // EditResult itself keeps a running result that called back within 5 periods of 20 s, and
        // fails one whose callbacks stopped long ago, keeping it with them
        Session session = new Session();
        // Overrides session() so that the page can run outside a request.
        EditResult page = new EditResult() {
            public WOSession session() {
                return session;
            }
        };
        // 18 callbacks from two minutes ago end at _now - 30000, inside 5 × 20 s = 100 s.
        Result recent = _result("recent", Result.RUNNING, _now - 120000, 18);
        page.setResult(recent);
        assertEquals(Result.RUNNING, recent.status().intValue());
        // Its 3 callbacks end at _now - 3585000, long before that window.
        Result stalled = _result("stalled", Result.RUNNING, _now - 3600000, 3);
        page.setResult(stalled);
        assertEquals(Result.FAILED, stalled.status().intValue());
        // Still registered in an editing context and holding its 3 callbacks, so it is failed
        // rather than deleted.
        assertNotNull(stalled.editingContext());
        assertEquals(3, stalled.callBacks().count());
    }

    @Test
    void aResultNotYetPlottedIsArchived() throws Throwable {
        // Archived straight from the stored result with a new session, with no plot built first.
        _result("unplotted", Result.COMPLETED, _now - 60000, 12).saveArchiveNamed("from storage", "", new Session());
        _ec.saveChanges();
        assertTrue(_manager.click(_manager.open(), "List archived results").contains("<td>from storage</td>"));
    }

    @Test
    void thePlaybacksHistoryStepsThroughTheCallBacksInStartOrder() {
        // No callbacks from _result; the four below are added out of start order.
        Result result = _result("history", Result.COMPLETED, _now, 0);
        Host other = new Host();
        other.setHostid("other");
        _callBack(result, other, _now + 500, _now + 3000, 3);
        _callBack(result, _host, _now, _now + 1500, 2);
        // a count left out keeps the host's last; a callback of a deleted host is skipped
        _callBack(result, _host, _now + 2000, _now + 4000, null);
        // The callback with no host has 7 playbacks, and no 7 ever shows up in the totals expected
        // below.
        _callBack(result, null, _now + 2500, _now + 5000, 7);
        // Pairs of seconds after _now and a total. The total reaches 2 + 3 = 5 and stays there,
        // because the callback with no count keeps the host's 2.
        assertEquals("[[0, 0], [0, 2], [1.5, 2], [1.5, 5], [3.0, 5], [3.0, 5], [4.0, 5]]", result.playbacksCountHistoryFromCallbacks().toString());
        // The history read back is the very list the callbacks computation returned.
        assertSame(result.playbacksCountHistoryFromCallbacks(), result.playbacksCountHistory());
    }
}
