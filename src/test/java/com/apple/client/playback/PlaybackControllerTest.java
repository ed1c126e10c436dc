/*
 * Tests PlaybackController with no window. getInterestingData reads the param tags of a page into
 * a table. The result of takeInitialValues becomes the controller's static args. run then starts
 * the playbacks. The controller calls back a local manager context, and the test steers the
 * running count through the add, remove and stop headers of each answer. A callback answer lacking
 * the acknowledgement header must make sendData throw.
 */
package com.apple.client.playback;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;

class PlaybackControllerTest {

    @Test
    void readsTheParamTagsOfThePageExactly() throws Exception {
        RecordingServer s = new RecordingServer();
        // Only quoted lowercase name and value pairs count: the param with no value and the
        // uppercase PARAM are both left out of the expected map.
        s.server.createContext("/page", e -> RecordingServer.send(e, ("<param name=\"httpHost\" value=\"h\">"
            + "<param name=\"noValue\"></param><PARAM NAME=\"upper\" VALUE=\"u\">"
            + "<param name=\"callback\" value=\"http://m/wa/callback?wosid=S\"></param>").getBytes()));
        Hashtable h = PlaybackController.getInterestingData(s.base + "/page");
        assertEquals(Map.of("httpHost", "h", "callback", "http://m/wa/callback?wosid=S"), h);
        s.server.stop(0);
    }

    @Test
    void runsThePlaybacksOfThePageAndObeysTheManagersAnswers() throws Exception {
        RecordingServer s = new RecordingServer();
        BlockingQueue<String[]> answers = new LinkedBlockingQueue<>();
        List<String> callbacks = new CopyOnWriteArrayList<>();
        s.server.createContext("/cgi-bin/WebObjects/PlaybackManager.woa/wa/callback", e -> {
            callbacks.add(e.getRequestURI().getQuery());
            // Each callback takes the next queued answer, or none when the queue is empty; every
            // answer is acknowledged so that sendData accepts it.
            String[] a = answers.poll();
            // The queued array holds header names and values in turn, added as pairs.
            for (int i = 0; a != null && i < a.length; i += 2)
                e.getResponseHeaders().add(a[i], a[i + 1]);
            e.getResponseHeaders().add("x-webobjects-playback-ok", "OK");
            RecordingServer.send(e, "OK".getBytes());
        });
        s.page("/page", s.playback("playbacksCount", "1", "count", "0", "time", "30", "resultID", "7", "hostID", "h1",
               "callback", s.base + "/cgi-bin/WebObjects/PlaybackManager.woa/wa/callback?wosid=S"));
        // The page's params are read first and then replaced by takeInitialValues' result, both
        // before the controller is made.
        PlaybackController.args = PlaybackController.getInterestingData(s.base + "/page");
        PlaybackController.args = PlaybackController.takeInitialValues();
        PlaybackController p = new PlaybackController();
        p.run();
        // run returns with the playbacks already started, so the count is 1 at once.
        assertEquals(1, p.runningPlaybacks());

        // Adding 2 to the 1 running gives 3; the remove of 2 below brings it back to 1.
        answers.add(new String[] {"x-webobjects-playback-add", "2", "x-webobjects-playback-time", "30"});
        RecordingServer.waitFor(() -> p.runningPlaybacks() == 3, "2 more playbacks");
        answers.add(new String[] {"x-webobjects-playback-remove", "2"});
        RecordingServer.waitFor(() -> p.runningPlaybacks() == 1, "2 playbacks fewer");
        answers.add(new String[] {"x-webobjects-playback-stop", "OK"});
        // The stop counts as done only when no playback runs and the waiting thread has ended too.
        RecordingServer.waitFor(() -> p.runningPlaybacks() == 0 && !p.waitingThread.isAlive(), "the stop");
        // the form values DirectAction.callbackAction reads
        assertTrue(callbacks.get(0).matches("wosid=S&resultID=7&hostID=h1&callbacks=1&playbacks=1&time=\\d+"
            + "&total=[1-9]\\d*&timesSum=[0-9.E-]+&stddevSum=[0-9.E-]+&failed=0"), callbacks.get(0));
        s.server.stop(0);
    }

    @Test
    void aCallbackTheManagerDoesNotAcknowledgeFails() throws Exception {
        RecordingServer s = new RecordingServer();
        PlaybackController p = new PlaybackController();
        // the recorded page answers without x-webobjects-playback-ok
        p.callbackURL = s.base + "/cgi-bin/WebObjects/Shop.woa/wa/page?wosid=S";
        assertThrows(Exception.class, () -> p.sendData(1, 1000, 1, 0.1, 0, 0));
        s.server.stop(0);
    }
}
