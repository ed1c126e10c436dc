/*
 * Shows one test Result: setResult loads it with its playback, marks a running result as failed
 * when its callbacks have stalled, and builds the plot image the page shows. preparePlot reads
 * testPlayback and startedAt, both set by setResult just before it runs, so setResult must come
 * before any plot or start-time getter. Delete stops the result's processes and removes it, and
 * archive saves a named copy before deleting. The host list and application server getters read
 * the result's callbacks and the current sequence step.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.plot.GIFImage;

import java.math.BigDecimal;
import java.util.Date;

public class EditResult extends WOComponent
{
    public Result currentObject;
    protected String currentHost;
    protected NSArray hostsList;
    protected EOCustomObject currentCallBack;
    protected TestCase currentTestObject;
    protected EOGenericRecord currentSequenceObject;
    protected TestPlayback testPlayback;
    public TestResultPlotter testResultPlotter;
    public TestSequencePlotter testSequencePlotter;
    public GIFImage testResultImage;
    /**
     * Name the archive is saved under when archiveClicked runs.
     */
    public String resultName = "";
    /**
     * Appended after the playback's server description to form the archive's description.
     */
    public String descriptionField = "";
    /**
     * Start time in milliseconds, taken from the result's startedAt; 0 means the test never
     * started, which hides the rate plots, blanks startTime and skips archiving.
     */
    protected long startedAt;
    protected int currentTestCaseLeft = 100;

    public EditResult()
    {
        super();
    }

    public void setResult(Result result) throws Throwable {
        currentObject = result;
	// setTestPlayback runs first because preparePlot at the end reads testPlayback.
	setTestPlayback(currentObject.testPlayback());
	if (currentObject.startedAt() != null)
            startedAt = currentObject.startedAt().longValue();
	else
	    startedAt = 0;
	// status must be non-null here, since it is unboxed without a check.
	int status = currentObject.status().intValue();
	if (status == Result.RUNNING) {
	    long now = (new Date()).getTime();
	    // Only the last callback is checked; with no callbacks, or a last callback without an end
	    // time, callBackTime stays 0.
	    CallBack lastCallBack = (CallBack)currentObject.callBacks().lastObject();
	    // callBackTime is compared directly with now in milliseconds; with a CallBackTime of "10"
	    // a result counts as stalled once its last callback ended over 50000 ms ago.
	    long callBackTime = 0;
	    if (lastCallBack != null) {
		BigDecimal cbTime = lastCallBack.endTime();
		if (cbTime != null)
		    callBackTime = cbTime.longValue();
	    }
	    // A running result is treated as stalled when no callback carries an end time, or the last
	    // one ended more than five callback periods (of CallBackTime seconds) ago.
	    if (callBackTime == 0 || now - callBackTime > Integer.parseInt(CallBack.CallBackTime) * 5000) {
		WOSession aSession = session();
		// The stalled result is marked failed and saved, so it does not stay listed as running.
		currentObject.setStatus(new Integer(Result.FAILED));
		// Saving needs the result to be held in an editing context, and the save's outcome is
		// ignored so the page still loads.
		if (currentObject.editingContext() != null) {
		    ((Session)aSession).tryToSaveChanges();
		}
	    }
	}
        // The plot is built for every status, not only for finished results.
        preparePlot();
    }

    /**
     * Processes and tables tied to the result id are cleaned up first, even when the result has no
     * editing context and is not deleted.
     */
    public WOComponent deleteClicked() throws Throwable {
        WOSession aSession = session();
	((Session)aSession).destroyProcessesAndCleanTablesForResult(currentObject.id_Result().toString()); 
        if (currentObject.editingContext() != null) {
            aSession.defaultEditingContext().deleteObject(currentObject);
            return ((Session)aSession).tryToSaveChanges() ? ((Session)aSession).previousPage() : null;
        } else
            return ((Session)aSession).previousPage();
    }
    
    public WOComponent archiveClicked() throws Throwable {
	// Only a started result held in an editing context is archived; either way deleteClicked then
	// runs, so the result is removed in both cases.
	if (currentObject.editingContext() != null && startedAt != 0)
	    currentObject.saveArchiveNamed(resultName, currentObject.testPlayback().applicationServerDescription() + "\n" + descriptionField, session());
	else
	    System.out.println("Automatically Removing Result For Non Run Test");
	return deleteClicked();
    }

    // Builds the result image from the sequence plot and, once started, the rate, failure and playback plots
    public void preparePlot() {
	NSArray sequencePlaybacksCount = currentObject.playbacksCountHistoryFromCallbacks();
	testSequencePlotter = testPlayback.testSequencePlotter();
	testSequencePlotter.preparePlotForRefresh(sequencePlaybacksCount);
	if (startedAt != 0) {
	    testResultPlotter = currentObject.testResultPlotter();
	    // The end bound is startedAt plus the sequence duration converted from seconds to
	    // milliseconds; a 60-second sequence started at t ends at t + 60000.
	    testResultPlotter.addDataPointsAfterIntervalUntil(0, startedAt + testSequencePlotter.testSequenceDuration()*1000L, false);
	    testResultPlotter.preparePlots();
            // The destination offsets place the sequence, rate, failure and playback plots in a
            // two-by-two grid on this 800 by 400 image.
            testResultImage = new GIFImage(800, 400);
	    GIFImage plotImage = testSequencePlotter.plotSequence().gifImage();
	    testResultImage.copyRect(plotImage, 0, 0, plotImage.width(), plotImage.height(), 0, 0);
	    plotImage = testResultPlotter.plotRate().gifImage();
	    testResultImage.copyRect(plotImage, 0, 0, plotImage.width(), plotImage.height(), 400, 0);
	    plotImage = testResultPlotter.plotFailures().gifImage();
	    testResultImage.copyRect(plotImage, 0, 0, plotImage.width(), plotImage.height(), 0, 200);
	    plotImage = testResultPlotter.plotPlaybacks().gifImage();
	    testResultImage.copyRect(plotImage, 0, 0, plotImage.width(), plotImage.height(), 400, 200);
	} else {
	    // A result that never started shows only the sequence plot.
	    testResultImage = testSequencePlotter.plotSequence().gifImage();
	}
    }
    
    /**
     * Also resolves the TestCase of the chosen sequence step, which urlForSession and httpServer
     * read.
     */
    public void setCurrentSequenceObject(EOGenericRecord sequenceObject) {
        currentSequenceObject = sequenceObject;
	if (currentSequenceObject != null)
            currentTestObject = (TestCase)currentSequenceObject.valueForKey("testCase");
	else
	    currentTestObject = null;
    }

    public String startTime() {
        if (startedAt != 0)
	    return (new Date(startedAt)).toString();
	else
	    return "";
    }
    
    public TestPlayback testPlayback() {
	return testPlayback;
    }
    
    public NSArray hostsList() {
	// Built once and cached: each host description is used as a dictionary key so duplicates
	// collapse, and the keys become the list, in the dictionary's order rather than callback
	// order.
	if (hostsList == null) {
	    NSMutableDictionary dict = new NSMutableDictionary();
            NSArray callBacks = currentObject.callBacks();
            for (int i = 0; i < callBacks.count(); i++) {
                CallBack callBack = (CallBack)callBacks.objectAtIndex(i);
                if (callBack.host() != null && callBack.host().hostDescription() != null)
		    dict.setObjectForKey("foo", callBack.host().hostDescription());
            }
	    hostsList = dict.allKeys();
	}
	return hostsList;
    }
	    
    public void setTestPlayback(TestPlayback testplayback) {
	testPlayback = testplayback;
    }
    
    public String urlForSession() {
        // A server set on the test case wins over the playback's server; currentTestObject must
        // first be set through setCurrentSequenceObject.
        if (currentTestObject.valueForKey("applicationServer") != null)
	    return currentTestObject.applicationServer().recordingFile();
	else
	    return testPlayback.applicationServer().recordingFile();
    }

    public String httpServer() {
        // Same precedence as urlForSession, returning the server's hostid instead of its recording
        // file.
        if (currentTestObject.valueForKey("applicationServer") != null)
	    return currentTestObject.applicationServer().hostid();
	else
	    return testPlayback.applicationServer().hostid();
    }
        
    public boolean isResultListEmpty() {
	// True only for a loaded result with no callbacks; with no result it returns false.
	return currentObject != null && currentObject.callBacks().count() == 0;
    }
}
