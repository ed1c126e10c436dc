/*
 * Displays and drives a running test. It starts and stops the test through testPlayback and shows
 * a composite plot of the result. It tracks percent completion on each meta refresh, and serves
 * the per-host applet page. At the start of takeValuesFromRequest and appendToResponse,
 * _isTestRunning and _isTestStarting are recomputed from _result's status; the bindings then read
 * those cached flags for the rest of that phase. invokeAction sends sender ids that begin with
 * "appletPageAction" to appletPageAction, which builds the applet's parameters from the session's
 * callback info for a host and then deletes that info.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.plot.GIFImage;

import java.util.Date;

public class TestPage extends WOComponent {

    protected EOGenericRecord currentSequenceObject;
    protected TestCase _testCase;
    
    protected TestPlayback testPlayback;
    // The currently running playback Result.
    protected Result _result;
    /**
     * Percent of the test still to run, reset to 100 by each computeTestCompletion call.
     */
    protected int currentTestCaseLeft = 100;
    /**
     * now and endTime are set as side effects of the now() and endTime() accessors, and
     * computeTestCompletion later reads them.
     */
    protected Date now;
    protected Date endTime;
    /**
     * Row index from the page's iteration, compared against the result's level in rowColor.
     */
    protected Integer index;
    
    protected boolean _isTestRunning = false;
    protected boolean _isTestStarting = false;
    
    public TestResultPlotter testResultPlotter;
    public TestSequencePlotter testSequencePlotter;
    public GIFImage testResultImage;
    /**
     * Percent complete as a string, either "0" or a value computed from the time stamps.
     */
    public String testCompletion = "0";

    // Iteration variables
    protected Host currentHost;
    
    private boolean _isTestRunning() {
        // A STARTING result counts as running too, so the page treats a starting test as active.
        if (_result != null && (_result.status().intValue() == Result.RUNNING || _isTestStarting())) {
            return true;
        } else {
            return false;
        }
    }
    private boolean _isTestStarting() {
        if (_result != null && _result.status().intValue() == Result.STARTING) {
            return true;
        } else {
            return false;
        }        
    }    

    /**
     * Builds an 800x400 GIF from four plots in quadrants: sequence at (0,0), rate at (400,0),
     * failures at (0,200) and playbacks at (400,200). It needs _result and both plotters set
     * first.
     */
    public void preparePlotForRefresh() {
        NSArray hist = _result.playbacksCountHistory();

        testSequencePlotter.preparePlotForRefresh(hist);
        testResultPlotter.preparePlotsForRefresh();
        testResultImage = new GIFImage(800, 400);
        GIFImage gifImg;
        gifImg = testSequencePlotter.plotSequence().gifImage();
        testResultImage.copyRect(gifImg, 0, 0, gifImg.width(), gifImg.height(), 0, 0);
        gifImg = testResultPlotter.plotRate().gifImage();
        testResultImage.copyRect(gifImg, 0, 0, gifImg.width(), gifImg.height(), 400, 0);
        gifImg = testResultPlotter.plotFailures().gifImage();
        testResultImage.copyRect(gifImg, 0, 0, gifImg.width(), gifImg.height(), 0, 200);
        gifImg = testResultPlotter.plotPlaybacks().gifImage();
        testResultImage.copyRect(gifImg, 0, 0, gifImg.width(), gifImg.height(), 400, 200);
    }
    public void appendToResponse(com.webobjects.appserver.WOResponse r, com.webobjects.appserver.WOContext c) {
        // The flags are refreshed before rendering, so every binding in this response sees the
        // same status.
        _isTestRunning = _isTestRunning();
        _isTestStarting = _isTestStarting();
        if (_result != null) {
            preparePlotForRefresh();
        } else {
            // With no result, the sequence plotter is refreshed with a null history.
            testSequencePlotter.preparePlotForRefresh(null);
        }        
        super.appendToResponse(r, c);
    }
    public void takeValuesFromRequest(WORequest r, WOContext c) {
        _isTestRunning = _isTestRunning();
        _isTestStarting = _isTestStarting();
        super.takeValuesFromRequest(r, c);
    }
    public com.webobjects.appserver.WOActionResults invokeAction(WORequest aRequest, WOContext aContext)
    {
        // A sender id of "appletPageAction.h1" passes "h1"; with no dot, indexOf gives -1, so the
        // whole sender id is passed.
        String senderID = aContext.senderID();
        if (senderID.startsWith("appletPageAction")) {
            return appletPageAction(senderID.substring(senderID.indexOf(".") + 1));
        } else {
            return super.invokeAction(aRequest, aContext);
        }
    }
    public boolean isTestRunning() {
        return _isTestRunning;
    }
    public boolean isTestStarting() {
        return _isTestStarting;
    }
    public boolean resultExists() {
        return (_result != null);
    }
    public Result result() {
        return _result;
    }
    /**
     * Results that are neither RUNNING nor STARTING are ignored, which leaves any earlier _result
     * and plotters in place.
     */
    public void setResult(Result result) {
        // Only set the result to display if it's a running one.
        int status = result.status().intValue();
        if (status == Result.RUNNING || status == Result.STARTING) {
            _result = result;
            testResultPlotter = _result.testResultPlotter();
            setTestPlayback(_result.testPlayback());
        }
    }
    public Object currentObject() {
        return _result;
    }
    /**
     * Completion above 100 means the current time is past the end time, so the playback is marked
     * completed and the display is pinned at "100".
     */
    public WOComponent metaRefreshAction() {
        if (Integer.parseInt(computeTestCompletion()) > 100) {
            testPlayback.testCompleted(session(), _result);
            testCompletion = "100";
        }
        return this;
    }
    public void setCurrentSequenceObject(EOGenericRecord currentSequenceObject) {
        this.currentSequenceObject = currentSequenceObject;
        if (currentSequenceObject != null) {
            _testCase = (TestCase)currentSequenceObject.valueForKey("testCase");
        } else {
            _testCase = null;
        }
    }
    public String rowColor() {
        // Highlights the row whose index equals the result's current level, and only while the
        // test runs.
        if (_isTestRunning && _result.level().intValue() == index.intValue()) {
            return "#c0dfff";
        }
        return "#d0fffb";
    }
    public String onOffImage() {
        if (_isTestRunning) {
            return "serv_on.gif";
        } else {
            return "serv_off.gif";
        }
    }
    public WOComponent startOrStop() throws Exception {
        // Stopping resets the completion to "0"; otherwise a new test is started and a new result
        // is taken.
        if (_isTestRunning) {
            testPlayback.stopTest(session(), _result);
            testCompletion = "0";
            return this;
        } else {
            return startTest();
        }        
    }
    public String now() {
        now = new Date();
        return now.toString();
    }
    public String startTime() {
        // startedAt holds milliseconds, and stays blank while the test is starting or stopped.
        if (_isTestRunning && !_isTestStarting && _result.startedAt() != null) {
            Date startDate = new Date(_result.startedAt().longValue());
            return startDate.toString();
        } else {
            return "";
        }
    }
    public String endTime() {
        // The field is cleared first, so a later computeTestCompletion sees null whenever no end
        // time was shown.
        endTime = null;
        if (_isTestRunning && !_isTestStarting) {
            endTime = _result.endTime();
            if (endTime != null) return endTime.toString();
        }
        return "";
    }

    /**
     * With start 0, end 60000 and now 45000, the time left is (15000 * 100) / 60000 = 25 and the
     * completion is "75". At now 66000, the time left is -10 and the completion is "110", which
     * metaRefreshAction treats as finished. A zero duration gives a completion of "0".
     */
    private String computeTestCompletion() {
        currentTestCaseLeft = 100;
        if (_isTestRunning && !_isTestStarting && _result.startedAt() != null && endTime != null) {
            long startDate = _result.startedAt().longValue();
            long endDate = endTime.getTime();
            long nowDate = now.getTime();
            long duration = endDate - startDate;
            
            currentTestCaseLeft = (duration == 0 ? 100 : (int)(((endDate - nowDate) * 100) / duration));
            testCompletion = "" + (100 - currentTestCaseLeft);
            return testCompletion;
        } else {
            return "0";
        }
    }
    // Accessors
    public TestPlayback testPlayback() {
        return testPlayback;
    }
    public void setTestPlayback(TestPlayback currentPlayback) {
        testPlayback = currentPlayback;
        // Dereferences the playback to take its sequence plotter, so a null playback throws
        // NullPointerException.
        testSequencePlotter = testPlayback.testSequencePlotter();
    }
    public String urlForSession() {
        // The test case's own application server takes precedence over the playback's; httpServer
        // below picks its server the same way.
        if (_testCase.valueForKey("applicationServer") != null) {
            return _testCase.applicationServer().recordingFile();
        } else {
            return testPlayback.applicationServer().recordingFile();
        }
    }
    public String httpServer() {
        if (_testCase.valueForKey("applicationServer") != null) {
            return _testCase.applicationServer().hostid();
        } else {
            return testPlayback.applicationServer().hostid();
        }
    }
    public WOComponent startTest() throws Exception {
        // The result returned by the playback replaces any earlier one, and its plotter is taken
        // for the rate, failure and playback plots.
        _result = testPlayback.startTestInSession(session());
        testResultPlotter = _result.testResultPlotter();
        return this;
    }
    public boolean isResultListEmpty() {
        // False when there is no result, so only an existing result with zero callbacks counts as
        // empty.
        return (_result != null && _result.callBacks().count() == 0);
    }
    public String currentHostLoad() {
        // Loads are strings keyed by host id; a missing table or a missing host both show "0".
        NSDictionary load = _result.hostsLoadTable();
        String hostLoad = "0";
        
        if (load != null) {
            hostLoad = (String)load.objectForKey(currentHost.hostid());
            if (hostLoad == null) hostLoad = "0";            
        }
        return hostLoad;
    }
    public String currentHostColor() {
        // A host with callback info still pending in the session is shown in the alternate colour.
        if (((Session)session()).callbackInfoForHost(currentHost.hostid()) == null) return "#d0fffb";
        return "#ffdddd";
    }
    /**
     * Returns null when the session has no callback info for the host or the result id is unknown.
     * When callback info exists, it is deleted even if the result could not be found, so each
     * piece of callback info serves one request.
     */
    public WOComponent appletPageAction(String hostID) {
        WOComponent nextPage = null;
        Session session = (Session)session();
        WOContext aContext = session.context();
        NSDictionary callbackInfo = session.callbackInfoForHost(hostID);
        Application application = ((Application)WOApplication.application());

        if (callbackInfo != null) {
            String resultID = (String)callbackInfo.objectForKey("resultID");
            Result result = session.resultWithID(resultID);
            if (result != null) {
                TestPlayback playback = result.testPlayback();
                TestCase testCase = result.currentTestCase();
                ApplicationServer server;
                // As elsewhere, the test case's server wins over the playback's.
                if (testCase.applicationServer() != null) {
                    server = testCase.applicationServer();
                } else {
                    server = playback.applicationServer();
                }
                NSMutableDictionary playbackParameters = new NSMutableDictionary();
                playbackParameters.setObjectForKey(server.diff(), "diff");

                playbackParameters.setObjectForKey(server.hostid(), "httpHost");
                playbackParameters.setObjectForKey(server.httpPort(), "httpPort");

                // #### Should do the replacement of escape characters too.
                playbackParameters.setObjectForKey(server.hostPrefix(), "newPrefix");

                String recordingFile=server.recordingFile();
                // Base URL of this application, used below for the recording, callback and failure
                // URLs.
                String fromUrl = aContext.completeURLWithRequestHandlerKey("", "", null, false, 0);
                String resourceURL;
                String recordingZipURL;
                
                resourceURL=application.resourceManager().urlForResourceNamed(recordingFile,null,null,aContext.request());
                // A URL that the resource manager resolves and that contains "wr?" is rebuilt on
                // fromUrl from "wr?" onward. Other resolved URLs are put under the local host, and
                // an unresolved file name is served from the local host directly.
                if(resourceURL.indexOf("ERROR_NOT_FOUND")==-1){
                    int indexOfWR = resourceURL.indexOf("wr?");
                    if(indexOfWR != -1){
                    recordingZipURL = fromUrl+"/"+resourceURL.substring(indexOfWR);
                    } else{
                       recordingZipURL = "http://"+PlaybackApplets.localhost()+"/"+resourceURL;
                     }
                } else{
                    recordingZipURL = "http://"+PlaybackApplets.localhost()+"/"+recordingFile;
                }
                playbackParameters.setObjectForKey(recordingZipURL, "recordingZipURL");

                playbackParameters.setObjectForKey("0", "count");
                playbackParameters.setObjectForKey(testCase.requestWaitTime(), "sleepTime");
                // The applet gets the wait time as its sleep time and the seconds left in the test
                // playback as its run time.
                playbackParameters.setObjectForKey("" + result.secondsUntilEndOfTestPlayback(), "time");

                // The playback count comes from the callback info as a string and is recorded on
                // the result for this host.
                int playbacksCount = Integer.parseInt((String)callbackInfo.objectForKey("count"));
                playbackParameters.setObjectForKey("" + playbacksCount, "playbacksCount");
                if (application.PBMDebugEnabled) System.out.println("<DirectAction | appletPage> : Sending controller applet to host " + hostID + " to start " + playbacksCount + " playbacks.");
                playbackParameters.setObjectForKey(CallBack.CallBackTime, "callbackTime");
                // Carries the session id so the applet's callbacks reach this session.
                playbackParameters.setObjectForKey(fromUrl + "/wa/callback?wosid=" + session.sessionID(), "callback");
                playbackParameters.setObjectForKey(resultID, "resultID");
                playbackParameters.setObjectForKey(hostID, "hostID");
                // The failure callback URL is added only when saving failures is enabled.
                if (application.PBMSaveFailuresEnabled) {
                    playbackParameters.setObjectForKey(fromUrl + "/wa/failedCallback", "failedCallback");
                }
                result.setPlaybacksCountForHost(hostID, playbacksCount);
                if (application.PBMDebugEnabled) System.out.println("<DirectAction | appletPage> Sending Applet with parameters: " + playbackParameters.toString());
                nextPage = pageWithName("PlaybackApplets");
                ((PlaybackApplets)nextPage).setPlayback(playbackParameters);
            } else {
                System.out.println("Result " + resultID + " is null !");
            }
            session.deleteCallbackInfoForHost(hostID);
        } else {
            System.out.println("CallbackInfo for host " + hostID + " in current session is null !");
        }
        return nextPage;
    }
}
