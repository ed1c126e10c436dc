/*
 * Sets up one playback of two test cases and a completed result with two callbacks in a named
 * in-memory H2 database, once before all tests, and checks what the plotters make of them. The
 * sequence test checks the plotted points and the GIF size. The result tests check the six
 * per-interval series under different point caps, and that a refresh matches a computation from
 * scratch. The last test checks the size of the archived image. The tests share the static
 * session, editing context, playback and result, and two of them change shared state: the second
 * case's duration and the application's PBMMaxPoints.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.appserver.WOApplication;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.plot.GIFImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

// The sequence and result plots of a playback of two cases, 1 to 5 clients in 60 s then 5 to 2 in
// 30 s, and of callbacks saved for its result.
class PlotTest {
    static Session session;
    static EOEditingContext ec;
    static TestPlayback playback;
    static TestCase second;
    static Result result;
    /**
     * Fixed epoch milliseconds; each callback time is an offset from it, so the expected series do
     * not depend on the clock.
     */
    static long start = 1000000000000L;

    @BeforeAll
    static void startApplication() throws Throwable {
        // Set before the Application is constructed; DB_CLOSE_DELAY=-1 keeps the named in-memory
        // database alive when its last connection closes.
        System.setProperty("PBMDatabaseURL", "jdbc:h2:mem:plot;DB_CLOSE_DELAY=-1");
        // the plotter formats its points in the default locale
        Locale.setDefault(Locale.US);
        // The instance is not kept here; the rate test reaches it again through
        // WOApplication.application().
        new Application();
        session = new Session();
        ec = session.defaultEditingContext();
        playback = new TestPlayback();
        playback.setTestName("plot");
        ec.insertObject(playback);
        playback.addToTests(newTestCase(1, 5, 60));
        // The sequence lasts 60 + 30 = 90 s; the second case is kept so the sequence test can
        // change its duration.
        playback.addToTests(second = newTestCase(5, 2, 30));
        result = new Result();
        ec.insertObject(result);
        result.willStart();
        result.setTestPlayback(playback);
        result.setStartedAt(BigDecimal.valueOf(start));
        // (start, end, requests, times sum in ms, playbacks, failures), ms after the start
        callBack(result, start, 0, 5000, 10, 2000, 2, 1);
        // Leaves a gap from 5000 to 7500 ms with no callback. The first callback gives 2000 ms
        // over 10 requests, or 0.2 s each, and 1 failure in 10, or 10.0; this one gives 6000 / 20
        // = 0.3 s and 5 in 20, or 25.0, the values expected in the rate test.
        callBack(result, start, 7500, 12500, 20, 6000, 4, 5);
        // Everything built above is stored in one save, and setup stops if it fails.
        assertTrue(session.tryToSaveChanges());
    }

    static TestCase newTestCase(int startCount, int stopCount, long duration) {
        TestCase testCase = new TestCase();
        testCase.setName(startCount + " to " + stopCount);
        testCase.setClientStartCount(startCount);
        testCase.setClientStopCount(stopCount);
        testCase.setDuration(duration);
        ec.insertObject(testCase);
        return testCase;
    }

    static void callBack(Result result, long start, long from, long to, int requests, int timesSum, int playbacks, int failures) {
        CallBack callBack = new CallBack();
        ec.insertObject(callBack);
        callBack.setStartTime(BigDecimal.valueOf(start + from));
        callBack.setEndTime(BigDecimal.valueOf(start + to));
        callBack.setRequestsCount(requests);
        callBack.setTimesSum(BigDecimal.valueOf(timesSum));
        callBack.setPlaybacksCount(playbacks);
        callBack.setFailuresCount(failures);
        callBack.setResult(result);
        result.addToCallBacks(callBack);
    }

    static NSArray plotData(TestResultPlotter plotter) {
        // The order of the six series is fixed here, and every expected string in these tests
        // follows it.
        return new NSArray(Arrays.asList(plotter.XData, plotter.YData, plotter.PXData, plotter.PYData, plotter.FailuresXData, plotter.FailuresYData));
    }

    @Test
    void theSequencePlotSpansTheSequenceAndRedrawsWhenItChanges() {
        TestSequencePlotter plotter = playback.testSequencePlotter();
        // 60 s for the first case plus 30 s for the second.
        assertEquals(90, plotter.testSequenceDuration());
        // The settings of the first plot of the sequence.
        NSDictionary expected = (NSDictionary)((NSArray)plotter.plotSequence().settings().valueForKey("Plots")).objectAtIndex(0);
        assertEquals("[0, 0, 60, 60, 90, 90]", expected.valueForKey("XData").toString());
        // Read with the XData above: 0 clients at time 0 jump to 1, ramp to 5 at 60 s, the second
        // case goes from 5 to 2 by 90 s, then drops to 0.
        assertEquals("[0, 1, 5, 5, 2, 0]", expected.valueForKey("YData").toString());
        // The bytes are kept so they can be compared with the image drawn after the change below.
        NSData image = plotter.imageData();
        GIFImage gif = new GIFImage(image.bytes());
        assertEquals("400x200", gif.width() + "x" + gif.height());
        assertEquals("400", plotter.imageWidth());

        second.setDuration(60L);
        // The sequence is set again after the duration changes, so the plotter works from 60 + 60
        // = 120 s.
        plotter.setTestSequence(playback.orderedTestSequence_testCase());
        assertEquals(120, plotter.testSequenceDuration());
        // The image differs from the one drawn for the 90 s sequence.
        assertFalse(Arrays.equals(image.bytes(), plotter.imageData().bytes()));
    }

    @Test
    void theResultPlotsComputeRatePlaybacksAndFailuresPerInterval() {
        Application application = (Application)WOApplication.application();
        // 10 s over 1000 points: intervals are widened to 5 s; the second callback is half in the
        // second interval
        TestResultPlotter plotter = new TestResultPlotter(result);
        // Plots up to one millisecond past 10 s after the start.
        plotter.addDataPointsAfterIntervalUntil(0, start + 10001, false);
        assertEquals("[[2, 2], [0.2, 0.3], [2, 2], [0.2, 0.3], [2, 2], [10.0, 25.0]]", plotData(plotter).toString());

        // 20 s over 2 points: one interval of 10 s holding the first callback and a quarter of the
        // second's span
        application.PBMMaxPoints = 2;
        // A new plotter is built after each change to PBMMaxPoints, so each block runs under its
        // own cap.
        plotter = new TestResultPlotter(result);
        plotter.addDataPointsAfterIntervalUntil(0, start + 20000, false);
        assertEquals("[[2], [0.25], [2], [0.25], [2], [17.5]]", plotData(plotter).toString());

        // 60 s over 3 points: the second 20 s interval and all after it are empty, so the plot is
        // rebuilt over the first 20 s, in intervals of 6.666 s
        application.PBMMaxPoints = 3;
        plotter = new TestResultPlotter(result);
        plotter.addDataPointsAfterIntervalUntil(0, start + 60000, false);
        assertEquals("[[1.5, 3], [0.2, 0.3], [1.5, 3], [0.2, 0.3], [1.5, 3], [10.0, 25.0]]", plotData(plotter).toString());
        // Restores 1000, the cap that the first block of this test runs under.
        application.PBMMaxPoints = 1000;
    }

    @Test
    void aRefreshComputesAgainTheLastIntervalsOnly() throws Throwable {
        // started 62.5 s ago: 12 intervals of 5 s, each with a callback but the second
        long now = System.currentTimeMillis();
        // A second result, of the same playback, whose start is measured from the real clock, so
        // it counts as recent.
        Result running = new Result();
        ec.insertObject(running);
        running.willStart();
        running.setTestPlayback(playback);
        running.setStartedAt(BigDecimal.valueOf(now - 62500));
        // Each callback lies inside its own 5 s interval, from +1 to +4999 ms, so none crosses a
        // boundary; for example i = 3 spans 15001 to 19999 ms with 40 requests and 3 failures, and
        // i = 1 leaves its interval empty.
        for (int i = 0; i < 12; i++) if (i != 1) callBack(running, now - 62500, i * 5000 + 1, i * 5000 + 4999, 10 * i + 10, 100 * i, 1, i);
        assertTrue(session.tryToSaveChanges());
        TestResultPlotter refreshed = running.testResultPlotter(), whole = new TestResultPlotter(running);
        refreshed.preparePlotsForRefresh();
        // Called twice, so the second call recomputes on top of plots that already hold points;
        // the result must still equal a plot built in one pass.
        refreshed.preparePlotsForRefresh();
        whole.addDataPointsAfterIntervalUntil(0, now, false);
        assertEquals(11, refreshed.XData.count());
        assertEquals(plotData(whole).toString(), plotData(refreshed).toString());
    }

    @Test
    void theArchiveHoldsTheFourPlotsIn800By400() throws Throwable {
        // The playback's sequence plotter is built before the result is archived.
        playback.testSequencePlotter();
        // Fills the result's plotter with the same 10 s as the rate test, then prepares its plots.
        result.testResultPlotter().addDataPointsAfterIntervalUntil(0, start + 10001, false);
        result.testResultPlotter().preparePlots();
        // Marked completed before the archive is saved under a name and description.
        result.setStatus(Result.COMPLETED);
        result.saveArchiveNamed("archive", "four plots", session);
        assertTrue(session.tryToSaveChanges());
        // Reads the archive back by the name it was saved under.
        EOEnterpriseObject archive = (EOEnterpriseObject)ec.objectsWithFetchSpecification(new EOFetchSpecification("ArchivedResult",
                EOQualifier.qualifierWithQualifierFormat("name = %@", new NSArray("archive")), null)).objectAtIndex(0);
        GIFImage image = new GIFImage(((NSData)archive.valueForKey("playbacksImage")).bytes());
        // The archived image is 800x400, twice the 400x200 that the pages show.
        assertEquals("800x400", image.width() + "x" + image.height());
    }
}
