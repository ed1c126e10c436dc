package com.apple.client.playback;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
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
        s.page("/applet", s.playback("playbacksCount", "1", "sleepTime", "0"));
        AppletViewerExample.main(new String[] {s.base + "/applet"});
        PlaybackApplet applet = null;
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals(PlaybackApplet.class.getName()))
                applet = (PlaybackApplet)f.getComponent(0);
        PlaybackApplet a = applet;
        RecordingServer.waitFor(() -> a.area.getText().matches("(?s).*\n1 +[0-9.]+ +[0-9.]+ +[0-9.]+ +[0-9.]+ +100 +0\n.*"),
                                "a summary row of 1 playback, all passed");
        assertEquals("1 Playbacks Running.", a.label1.getText());
        a.stopAllPlaybacks();
        for (Frame f : Frame.getFrames())
            f.dispose();
        s.server.stop(0);
    }

    @Test
    void readStepTimeTakesTheNumberAfterTheDash() {
        PlaybackApplet a = new PlaybackApplet();
        assertEquals(0.042, a.readStepTime("3: Request 1 - 0.042 sec. Average 0.03 Bytes 26 / 26 . PASSED."));
        assertEquals(-1, a.readStepTime("3: Request  1 . FAILED (Sat Dec 12 13:55:44 UTC 2026)"));
        assertEquals(-1, a.readStepTime("3: Request 1 - slow sec. Average"));
    }
}
