/*
 * Runs the playback applet in real AWT windows against a local RecordingServer.
 * AppletViewerExample opens the applet either from a page of param tags or from bare key=value
 * arguments, and the tests then read its text area, label and error area. Other tests call
 * sendData and readStepTime directly, and check that OutListener passes each line printed to its
 * stream to a consumer from its own thread. Every window test disposes of all frames and stops its
 * server, since shown() scans every frame of the JVM.
 */
package com.apple.client.playback;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Needs a display: run under xvfb-run (skipped when headless). A deadlock of the windows fails, bounded.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PlaybackAppletTest {

    @BeforeEach
    void display() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display: run the tests under xvfb-run");
    }

    @Test
    void theViewerHandsThePageToTheAppletWhosePlaybacksGiveSummaryRows() throws Exception {
        RecordingServer s = new RecordingServer();
        // One playback of the single-request recording that RecordingServer serves at /rec.zip.
        s.page("/applet", s.playback("playbacksCount", "1", "sleepTime", "0"));
        AppletViewerExample.main(new String[] {s.base + "/applet"});
        PlaybackApplet a = shown();
        // (?s) lets .* cross the lines before and after the row: the count 1, four decimal
        // numbers, then 100 and 0.
        RecordingServer.waitFor(() -> a.area.getText().matches("(?s).*\n1 +[0-9.]+ +[0-9.]+ +[0-9.]+ +[0-9.]+ +100 +0\n.*"),
                                "a summary row of 1 playback, all passed");
        assertEquals("1 Playbacks Running.", a.label1.getText());
        // The playbacks are stopped before their frames are disposed of.
        a.stopAllPlaybacks();
        for (Frame f : Frame.getFrames())
            f.dispose();
        s.server.stop(0);
    }

    /**
     * Takes the last displayable frame titled with PlaybackApplet's class name and casts its first
     * component; with no such frame it returns null, and the caller's next line fails on it.
     */
    static PlaybackApplet shown() {
        PlaybackApplet applet = null;
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals(PlaybackApplet.class.getName()) && f.isDisplayable())
                applet = (PlaybackApplet)f.getComponent(0);
        return applet;
    }

    @Test
    void aRecordingThatFailsToLoadIsShownAndStartsNoPlayback() throws Exception {
        RecordingServer s = new RecordingServer();
        // The server has no context for /missing.zip, so the JDK server answers 404 and the
        // recording does not load.
        AppletViewerExample.main(new String[] {"recordingZipURL=" + s.base + "/missing.zip", "playbacksCount=1"});
        PlaybackApplet a = shown();
        assertTrue(a.errorArea.getText().contains("Error while loading recording"), a.errorArea.getText());
        assertEquals("0 Playbacks Running.", a.label1.getText());
        for (Frame f : Frame.getFrames())
            f.dispose();
        s.server.stop(0);
    }

    @Test
    void aCallbackTheManagerDoesNotAcknowledgeFails() throws Exception {
        RecordingServer s = new RecordingServer();
        PlaybackApplet a = new PlaybackApplet();
        // the recorded page answers without x-webobjects-playback-ok
        a.callbackURL = s.base + "/cgi-bin/WebObjects/Shop.woa/wa/page?wosid=S";
        assertThrows(Exception.class, () -> a.sendData(1, 1000, 1, 0.1, 0, 0));
        s.server.stop(0);
    }

    @Test
    void aConsoleListenerCopiesItsLinesAndEndsWhenStoppedOrWhenItsWriterEnds() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        // stopped ends through stop(); ended has no other writer than the thread below, so it must
        // end when that thread finishes.
        OutListener stopped = new OutListener(lines::add), ended = new OutListener(lines::add);
        Thread writer = new Thread(() -> ended.getOut().println("b"));
        writer.start();
        // join makes sure b was printed, and its writer gone, before the other listener is used.
        writer.join();
        stopped.getOut().println("a");
        stopped.stop();
        RecordingServer.waitFor(() -> !stopped.myThread.isAlive() && !ended.myThread.isAlive(), "the listeners' end");
        // Each line keeps its newline, and the two listeners deliver in no fixed order, so the
        // lines are sorted before the compare.
        assertEquals(List.of("a\n", "b\n"), lines.stream().sorted().toList());
    }

    @Test
    void readStepTimeTakesTheNumberAfterTheDash() {
        PlaybackApplet a = new PlaybackApplet();
        // 0.042 is the number between " - " and " sec."; a line with no dash, or with a word in
        // place of the number, gives -1.
        assertEquals(0.042, a.readStepTime("3: Request 1 - 0.042 sec. Average 0.03 Bytes 26 / 26 . PASSED."));
        assertEquals(-1, a.readStepTime("3: Request  1 . FAILED (Sat Dec 12 13:55:44 UTC 2026)"));
        assertEquals(-1, a.readStepTime("3: Request 1 - slow sec. Average"));
    }
}
