/*
 * Drives the running manager in two ways: over HTTP through ManagerClient's pages, and by direct
 * calls on the live Session, Result, TestCase and TestPlayback objects, with the UDP socket
 * reading what the manager sends to hosts. All tests share the static state that startManager sets
 * up once: one stored playback with its server and host, and one socket. So a test that starts or
 * stops a run can leave datagrams behind for the next test, and datagram() skips them. The
 * scheduling tests build unsaved results and sessions of their own, so they do not disturb the
 * stored playback.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.apple.client.playback.Playback;
import com.apple.client.playback.PlaybackClient;
import com.apple.client.playback.PlaybackController;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver._private.WOServerSessionStore;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A test run: the manager on a free port, the hosts' controller port a UDP socket of this test, a
// playback of one case (1 to 3 clients in 60 s, wait 1 s) on host localhost; then the rules it rests on.
class LoadTestRunTest {
    /**
     * Both base and the callback URLs are built on this path.
     */
    static final String APP = "/cgi-bin/WebObjects/PlaybackManager.woa";
    static ManagerClient manager;
    static String base;
    static DatagramSocket udp;
    static EOEditingContext ec;
    static TestPlayback playback;
    static File home;

    @BeforeAll
    static void startManager() throws Exception {
        // The failed-response test looks for its file under this directory.
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        // These properties are set before ManagerClient starts the application.
        System.setProperty("PBMSaveFailuresEnabled", "YES");
        // Port 0 on loopback gives a free port; handing it over as PBMClientPort sends the
        // manager's host datagrams here, and the 10 s timeout makes datagram() throw instead of
        // waiting forever.
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        udp.setSoTimeout(10000);
        System.setProperty("PBMClientPort", "" + udp.getLocalPort());
        manager = new ManagerClient();
        // WOPort is only known after ManagerClient has started the application on port 0, as
        // ManagerClient itself reads it.
        base = "http://localhost:" + System.getProperty("WOPort") + APP;
        // The helpers below insert every host and case in this same context, so they are saved
        // with the next saveChanges on it.
        ec = ((Application)WOApplication.application()).globalEditingContext;
        ApplicationServer server = new ApplicationServer();
        server.setHostid("localhost");
        // This port comes back as the httpPort parameter of the run.
        server.setHttpPort(8765);
        // any resource of the application is served by wr
        server.setRecordingFile("serv_on.gif");
        ec.insertObject(server);
        playback = new TestPlayback();
        playback.setTestName("run");
        ec.insertObject(playback);
        playback.setApplicationServer(server);
        // The case names no hosts, so the run's one client goes to this host, which appears as
        // hostID localhost.
        playback.addToHosts(host("localhost", 10));
        playback.addToTests(testCase(1, 3, 60));
        ec.saveChanges();
    }

    static Host host(String hostid, int maxClient) {
        Host host = new Host();
        host.setHostid(hostid);
        host.setMaxClient(maxClient);
        ec.insertObject(host);
        return host;
    }

    /**
     * The request wait time is always 1, which the run passes on as sleepTime "1"; with no hosts
     * given the case has none.
     */
    static TestCase testCase(int from, int to, long seconds, Host... hosts) {
        TestCase testCase = new TestCase();
        testCase.setClientStartCount(from);
        testCase.setClientStopCount(to);
        testCase.setDuration(seconds);
        testCase.setRequestWaitTime(1);
        for (Host host : hosts) testCase.addToHosts(host);
        ec.insertObject(testCase);
        return testCase;
    }

    // the next datagram starting so, skipping others (the STOPs of earlier runs)
    static String datagram(String start) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        // A datagram longer than the 1000-byte buffer is cut short; a timeout ends the loop with
        // an exception.
        do udp.receive(packet); while (!new String(packet.getData(), 0, packet.getLength()).startsWith(start));
        return new String(packet.getData(), 0, packet.getLength());
    }

    // a new session's TestPage after Start
    static String start() {
        // Open, then Main's link, then the Test page link, then the Start button of its form.
        return manager.submit(manager.click(manager.click(manager.open(), "List test playbacks"), "Test page"), "Start");
    }

    static Session session(String sessionID) {
        // Reaches the session behind a wosid directly in the server's session store, so a test can
        // read its results without a page.
        return (Session)((WOServerSessionStore)WOApplication.application().sessionStore())._sessions().objectForKey(sessionID);
    }

    // the x-webobjects-playback-* headers of the answer to a controller's callback
    static Map<String, String> callback(String sessionID, Object resultID, int playbacks) {
        // The statistics are fixed; only wosid, resultID and playbacks vary, the last being the
        // count of playbacks the host reports.
        manager.get(APP + "/wa/callback?wosid=" + sessionID + "&resultID=" + resultID + "&hostID=localhost&callbacks=1&playbacks=" + playbacks
            + "&time=20000&total=20&timesSum=1.5&stddevSum=0.25&failed=1");
        Map<String, String> answer = new TreeMap<String, String>();
        manager.last.headers().map().forEach((key, value) -> {
            // "x-webobjects-playback-" is 22 characters long, so for example
            // X-WebObjects-Playback-Add becomes "add"; only the first value of each header is
            // kept.
            if (key.toLowerCase().startsWith("x-webobjects-playback-")) answer.put(key.toLowerCase().substring(22), value.get(0));
        });
        return answer;
    }

    static NSMutableArray schedule(Long... times) {
        return new NSMutableArray(Arrays.asList(times));
    }

    @Test
    void startSendsTheHostTheURLOfItsParametersPageAndStopSendsStop() throws Exception {
        String page = start();
        String url = datagram("http");
        // Group 1 is the session ID; the action name ends with the host ID.
        Matcher sent = Pattern.compile(Pattern.quote(base) + "/wo/TestPage\\.wo/(\\w+)/\\d+\\.appletPageAction\\.localhost").matcher(url);
        assertTrue(sent.matches(), url);
        // The resultID is made by the manager, so it is read back rather than expected.
        Hashtable parameters = PlaybackController.getInterestingData(url);
        String resultID = (String)parameters.get("resultID");
        assertEquals(Map.ofEntries(Map.entry("httpHost", "localhost"), Map.entry("httpPort", "8765"), Map.entry("newPrefix", "/cgi-bin/WebObjects"),
            Map.entry("recordingZipURL", base + "/wr?name=serv_on.gif"), Map.entry("count", "0"), Map.entry("sleepTime", "1"), Map.entry("time", "0"),
            Map.entry("playbacksCount", "1"), Map.entry("diff", "5"), Map.entry("callbackTime", "20"), Map.entry("callback", base + "/wa/callback?wosid=" + sent.group(1)),
            Map.entry("resultID", resultID), Map.entry("hostID", "localhost"), Map.entry("failedCallback", base + "/wa/failedCallback")), parameters);
        Result result = session(sent.group(1)).resultWithID(resultID);
        // The case starts at 1 client, so localhost holds 1.
        assertEquals("1", result.hostsLoadTable().objectForKey("localhost"));
        assertTrue(page.contains("<td>Starting</td>") && page.contains("http-equiv=\"refresh\""), page);

        assertTrue(manager.submit(page, "Stop").contains("<td>Off</td>"));
        assertEquals("STOP", datagram("STOP"));
        // Stop empties the result's load table.
        assertEquals(0, result.hostsLoadTable().count());
    }

    @Test
    void callbacksAreStoredAndAnsweredByTheSchedule() throws Exception {
        start();
        // The session ID is whatever follows wosid= in the callback parameter.
        String sessionID = PlaybackController.getInterestingData(datagram("http")).get("callback").toString().replaceAll(".*wosid=", "");
        Result result = (Result)session(sessionID).resultsTable().allValues().objectAtIndex(0);
        // A resultID the session does not know is answered with stop; it is also not stored, since
        // five callbacks below leave four.
        assertEquals(Map.of("ok", "OK", "stop", "OK"), callback(sessionID, "none", 1));
        // the first callback starts the clock and its schedule of launches at 20, 40 and 60 s
        assertEquals(Map.of("ok", "OK"), callback(sessionID, result.id_Result(), 1));
        assertEquals(Result.RUNNING, result.status().intValue());
        long now = System.currentTimeMillis();
        // With one launch time already passed the case wants 2 clients, and a host reporting 1 is
        // told to add 1.
        result.setScheduleForCurrentTestCase(schedule(now - 1000, now + 20000, now + 40000));
        Map<String, String> answer = callback(sessionID, result.id_Result(), 1);
        assertEquals("1", answer.get("add"));
        assertTrue(Integer.parseInt(answer.get("time")) > 50, answer.toString());
        // Reporting 4 while 2 are wanted gives remove 2.
        assertEquals(Map.of("ok", "OK", "remove", "2"), callback(sessionID, result.id_Result(), 4));
        // Every time is past, so the next callback ends the case as COMPLETED and a STOP goes out.
        result.setScheduleForCurrentTestCase(schedule(now - 3000, now - 2000, now - 1000));
        assertEquals(Map.of("ok", "OK", "stop", "OK"), callback(sessionID, result.id_Result(), 2));
        assertEquals(Result.COMPLETED, result.status().intValue());
        assertEquals("STOP", datagram("STOP"));
        assertEquals(4, result.callBacks().count());
        assertEquals("localhost", ((CallBack)result.callBacks().objectAtIndex(0)).host().hostid());
    }

    @Test
    void pastItsEndTheRefreshingTestPageCompletesTheTest() throws Exception {
        String page = start();
        String sessionID = PlaybackController.getInterestingData(datagram("http")).get("callback").toString().replaceAll(".*wosid=", "");
        Result result = (Result)session(sessionID).resultsTable().allValues().objectAtIndex(0);
        // This callback is needed before the back-dating, as the first callback of a result starts
        // its clock.
        callback(sessionID, result.id_Result(), 1);
        // started 70 s ago: the end was 10 s ago
        result.setStartedAt(BigDecimal.valueOf(System.currentTimeMillis() - 70000));
        result.setCurrentTestCaseStartedAt(result.startedAt());
        // The refresh URL is followed at once, without the 5 s wait; two fetches are needed before
        // the page shows Completed.
        for (int i = 0; i < 2; i++) {
            Matcher refresh = Pattern.compile("content=\"5;url=([^\"]+)\"").matcher(page);
            assertTrue(refresh.find(), page);
            page = manager.get(refresh.group(1));
        }
        // Once completed, the Start button is back and the page holds an inline GIF.
        assertTrue(page.contains("<td>Completed</td>") && page.contains("value=\"Start\"") && page.contains("data:image/gif;base64,"), page);
        assertEquals("STOP", datagram("STOP"));
    }

    @Test
    void sendingToAHostLeavesNoSocketOpen() throws Exception {
        // The client port is swapped so the STOPs reach a socket of this test, and restored in
        // finally so later runs send to udp again.
        int port = Application._clientPort;
        try (DatagramSocket host = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Application._clientPort = host.getLocalPort();
            // Counting /proc/self/fd entries works only on Linux; the slack of 5 allows for
            // descriptors opened elsewhere in the JVM.
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; i++) AppletViewerRshThread.sendStopToHost("localhost");
            assertTrue(new File("/proc/self/fd").list().length < open + 5);
        } finally {
            Application._clientPort = port;
        }
    }

    @Test
    void aFailedResponseIsSavedUnderTheFailuresDirectory() throws Exception {
        Hashtable arguments = new Hashtable(Map.of(Playback.QuietArg, ""));
        // The &, + and % check that the body reaches the file unchanged through form encoding.
        String response = "HTTP/1.0 200 OK\r\n\r\n<p>a &amp; b + c = 100%</p>";
        // fileName, resultID and responseID give the path below: Result_12/Response_2/localhost_3.
        new PlaybackClient("3", arguments, null, null).sendData(base + "/wa/failedCallback?fileName=localhost_3&resultID=12&responseID=2", response);
        File file = new File(home, "PlaybackManager_Failures/Result_12/Response_2/localhost_3");
        // The file is polled for up to 50 times 100 ms, until it is as long as the response.
        for (int i = 0; i < 50 && file.length() < response.length(); i++) Thread.sleep(100);
        assertEquals(response, Files.readString(file.toPath()));
    }

    @Test
    void thePlaybackFormStartsTheAppletPageWithItsValues() {
        String form = manager.click(manager.open(), "Playback form");
        // These values are the form's defaults.
        assertTrue(form.contains("value=\"127.0.0.1\"") && form.contains("value=\"/cgi-bin/WebObjects\""), form);
        // Fields are found by their labels; the answer links to a page whose URL carries the
        // values.
        String applets = manager.submit(form, "Start", "HTTP host", "shop.example", "HTTP port", "8765", "Prefix", "/apps", "Recording zip URL", "http://files.example/shop.zip");
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">this page's URL").matcher(applets);
        assertTrue(link.find(), applets);
        // The link is relative, so the manager's host and port are put in front; time, count,
        // sleepTime, diff and playbacksCount keep their defaults.
        assertEquals(Map.of("httpHost", "shop.example", "httpPort", "8765", "newPrefix", "/apps", "recordingZipURL", "http://files.example/shop.zip",
            "time", "60", "count", "", "sleepTime", "1", "diff", "5", "playbacksCount", "1"), PlaybackController.getInterestingData("http://localhost:" + System.getProperty("WOPort") + link.group(1)));
    }

    static Result result(int id) {
        Result result = new Result();
        // willStart comes before the ID is set; the result is not inserted in ec.
        result.willStart();
        result.setId_Result(id);
        return result;
    }

    @Test
    void launchesGoRoundRobinOverTheFreeHostsUpToTheirMaxClients() {
        Session session = new Session();
        Result result = result(900);
        TestCase three = testCase(1, 1, 60, host("rr-a", 10), host("rr-b", 1), host("rr-c", 10));
        // a, b, c, a; then b is full and the round starts again from a
        assertEquals(Map.of("rr-a", "3", "rr-b", "1", "rr-c", "1"), three.hostsTableForPlaybackToLaunchOnHosts(5, null, result, session));
        // a host waiting for its controller, or already loaded in this result, is skipped
        session.setCallbackInfo("900", "rr-c", "1");
        result.setPlaybacksCountForHost("rr-a", 2);
        // a and c are skipped, and b gets at most its 1.
        assertEquals(Map.of("rr-b", "1"), three.hostsTableForPlaybackToLaunchOnHosts(5, null, result, session));
        // the playback's hosts come before the case's
        assertEquals(Map.of("rr-d", "2"), three.hostsTableForPlaybackToLaunchOnHosts(2, new NSArray(host("rr-d", 10)), result, session));
        // With no hosts at all there is nothing to launch on, and the answer is null.
        assertNull(testCase(1, 1, 60).hostsTableForPlaybackToLaunchOnHosts(1, null, result, session));
    }

    @Test
    void aHostIsToldToAddUpToItsMaxClientsToRemoveOrToStop() {
        Session session = new Session();
        host("cap", 3);
        ec.saveChanges();
        Result result = result(910);
        result.setTestPlayback(playback);
        result.setCurrentTestCase(testCase(5, 5, 60));
        // The run is now running at 5 clients wanted.
        result.willRun();
        // 5 wanted: the host holding 1 of its 3 gets 2 more
        assertEquals(2, playback.responseForHost("cap", 1, session, result));
        assertEquals("3", result.hostsLoadTable().objectForKey("cap"));
        // An unknown host is told 0.
        assertEquals(0, playback.responseForHost("unknown", 0, session, result));
        result.setPlaybacksCountForHost("other", 6);
        // 9 running: a cut of 4 is more than this host holds
        assertEquals(Result.StopAllPlaybacksNow, playback.responseForHost("cap", 3, session, result));
        assertNull(result.hostsLoadTable().objectForKey("cap"));
        // With cap gone, other's 6 is 1 over the 5 wanted, so it is told -1.
        assertEquals(-1, playback.responseForHost("other", 6, session, result));
        result.setStatus(Result.OFF);
        // Once the result is OFF every host is told to stop all, and the running count drops to 0.
        assertEquals(Result.StopAllPlaybacksNow, playback.responseForHost("other", 5, session, result));
        assertEquals(0, result.currentPlaybacksCount());
    }

    @Test
    void launchesAreSpreadEvenlyOverTheCase() {
        long now = System.currentTimeMillis();
        // 3 launches and the end, every 15 s
        NSArray rising = testCase(2, 5, 60).scheduleForAllPlaybackLaunches();
        assertEquals(4, rising.count());
        // Each time is checked to within 1 s of the now taken above.
        for (int i = 0; i < 4; i++) assertEquals(now + 15000 * (i + 1), (Long)rising.objectAtIndex(i), 1000);
        // A falling case has as many times as a rising one of the same size.
        assertEquals(4, testCase(5, 2, 60).scheduleForAllPlaybackLaunches().count());
        NSArray flat = testCase(3, 3, 60).scheduleForAllPlaybackLaunches();
        // With no change in clients only the end at 60 s is left.
        assertEquals(1, flat.count());
        assertEquals(now + 60000, (Long)flat.objectAtIndex(0), 1000);
    }

    @Test
    void theLoadOfAHostSumsItsLoadInTheResultsOfAllSessions() throws Exception {
        Application application = (Application)WOApplication.application();
        NSMutableDictionary sessions = (NSMutableDictionary)((WOServerSessionStore)application.sessionStore())._sessions();
        Session one = new Session(), two = new Session();
        // Both sessions are put in the server's session store so the application's global table
        // counts them.
        sessions.setObjectForKey(one, "sync-one");
        sessions.setObjectForKey(two, "sync-two");
        Result first = result(920), second = result(921);
        one.addToResultsTable(first);
        two.addToResultsTable(second);
        first.setPlaybacksCountForHost("sy-a", 2);
        first.setPlaybacksCountForHost("sy-b", 1);
        second.setPlaybacksCountForHost("sy-a", 3);
        // sy-a is loaded 2 in one session and 3 in the other, 5 in all.
        assertEquals("5", application.globalHostsLoadTable().objectForKey("sy-a"));
        assertEquals("1", application.globalHostsLoadTable().objectForKey("sy-b"));
        // a loaded host gets no more than its max clients less its load
        TestCase both = testCase(1, 1, 60, host("sy-a", 10), host("sy-b", 10));
        // Out of 20 wanted, sy-a gets 10 less 5 and sy-b 10 less 1; the 6 left over go nowhere.
        assertEquals(Map.of("sy-a", "5", "sy-b", "9"), both.hostsTableForPlaybackToLaunchOnHosts(20, null, result(922), new Session()));
        // Removing result 920 takes its 2 off sy-a and all of sy-b's 1.
        one.destroyProcessesAndCleanTablesForResult("920");
        assertEquals("3", application.globalHostsLoadTable().objectForKey("sy-a"));
        assertNull(application.globalHostsLoadTable().objectForKey("sy-b"));
    }
}
