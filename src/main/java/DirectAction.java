/*
 * Direct actions that the playback controllers on client hosts call over HTTP.
 * failedCallbackAction saves a reported failed response to disk when saving is enabled and always
 * returns an empty response. callbackAction records the controller's statistics as a CallBack and
 * answers with headers telling it to stop, add or remove playbacks. Instructions travel only in
 * response headers. callbackAction also writes "OK" to the body when a result ID was given.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Date;

public class DirectAction extends WODirectAction {
    public DirectAction(WORequest aRequest) {
        super(aRequest);
    }


    public WOResponse failedCallbackAction() {
    WOResponse response = new WOResponse();
    String failedResponse, resultID, responseID, fileName;
    File destFile;
    Application app = (Application)(WOApplication.application());

    if (app.PBMSaveFailuresEnabled) {
        // Every value is a request form value. Missing ones are null: a null result or response ID
        // turns into the text "null" in the path, and a null file name or body fails inside the
        // try and is only logged.
        failedResponse = (String)(request().formValueForKey("failedResponse"));
        fileName = _fileNameOnly((String)(request().formValueForKey("fileName")));
        resultID = _fileNameOnly((String)(request().formValueForKey("resultID")));
        responseID = _fileNameOnly((String)(request().formValueForKey("responseID")));

        try {
            // Files are laid out as
            // <failuresDirectory>/Result_<resultID>/Response_<responseID>/<fileName>, e.g.
            // Result_7/Response_12/page.html.
            String resultDirectory = app.failuresDirectory + "/Result_" + resultID;
            (new File(resultDirectory)).mkdirs();

            String responseDirectory = resultDirectory + "/Response_" + responseID;
            (new File(responseDirectory)).mkdirs();

            destFile = new File(responseDirectory, fileName);
            if (app.PBMDebugEnabled) {
                System.out.println("Saving failed reponse to disk in " + destFile.getName());
            }

            FileOutputStream f = new FileOutputStream(destFile);
            // Writes the body with the platform default encoding. The finally block closes the
            // stream even if the write throws.
            try { f.write(failedResponse.getBytes()); } finally { f.close(); }
        } catch (Exception e) {
            System.err.println("Exception saving failed response to disk: " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    return(response);
    }

    // strips any directory part so form values cannot leave the failures directory
    private static String _fileNameOnly(String value) {
        // For example "dir/page.html" gives "page.html"; null stays null.
        return value == null ? null : new File(value).getName();
    }

        
    // Handles a controller's callback and tells it whether to add, remove or stop playbacks
    public WOResponse callbackAction() {
    WORequest request = request();
    WOResponse response = new WOResponse();
    String resultID;

    int response_count;
    Application app = (Application)(WOApplication.application());

    // Without a resultID the controller is only told to stop, and the body stays empty.
    resultID = (String)(request().formValueForKey("resultID"));

    if (app.PBMDebugEnabled) {
        System.out.println("<DirectAction | callbackAction()> : Callback received. Request: " + request + "\nForm Values: " + request.formValues());
    }

    if (resultID != null) {
        System.out.println("resultID is "+resultID);
        // The result is looked up in the session's own results. An unknown ID leads to the stop
        // header.
        Result result = ((Session)(session())).resultWithID(resultID);
        if (result != null) {
            
            // The first callback for a result still in the STARTING state moves it on through
            // willRun.
            if (result.status().intValue() == Result.STARTING) {
                result.willRun();
                if (app.PBMDebugEnabled) {
                    System.out.println("<DirectAction | callback> : Test Officially Started !");
                }
            }

            TestPlayback pb = result.testPlayback();
            String hostID;
            int playbacks;
    
            hostID = (String)(request.formValueForKey("hostID"));
            // A missing or non-numeric playbacks value throws NumberFormatException out of the
            // action.
            playbacks = Integer.parseInt((String)(request.formValueForKey("playbacks")));

            // A callback carrying a "waiting" value stores no CallBack, though it still gets an
            // instruction.
            if (request.formValueForKey("waiting") == null) {
                _createAndSaveNewCallback(hostID, playbacks, result);
            }

            if (pb != null) {
                // The returned value is either Result.StopAllPlaybacksNow, Result.DoNothing, a
                // positive count to add or a negative count to remove. Without a playback object
                // the controller is told to stop.
                response_count = pb.responseForHost(hostID, playbacks, session(), result);
            } else {
                response_count = Result.StopAllPlaybacksNow;
            }
     
            if (response_count == Result.StopAllPlaybacksNow) {
                // setHeader takes the value first, so this sets x-webobjects-playback-stop to
                // "OK".
                response.setHeader("OK", "x-webobjects-playback-stop");
                if (app.PBMDebugEnabled) {
                    System.out.println("Telling controller on host " + hostID + " to shut down.");
                }
            } else if (response_count != Result.DoNothing) {
                if (response_count > 0) {
                    response.setHeader("" + response_count, "x-webobjects-playback-add");
                    // A controller asked to add playbacks is also told how many seconds remain in
                    // the test.
                    int secleft = result.secondsUntilEndOfTestPlayback();
                    response.setHeader("" + secleft, "x-webobjects-playback-time");
                    if (app.PBMDebugEnabled) {
                        System.out.println("Telling controller on host " + hostID + " to start " + response_count + " more playbacks for " + secleft + " sec.");
                    }
                } else { // response_count < 0 -> negative numbers are interpreted as -> remove
                    // The count is negated, so a return of -3 sends x-webobjects-playback-remove:
                    // 3.
                    response.setHeader("" + (-response_count), "x-webobjects-playback-remove");
                    if (app.PBMDebugEnabled) {
                        System.out.println("Telling controller on host " + hostID + " to stop " + (-response_count) + " playbacks.");
                    }
                }
            }
        } else {
            response.setHeader("OK", "x-webobjects-playback-stop");
            if (app.PBMDebugEnabled) {
                System.out.println("Telling controller on host ??? to shut down.");
            }
        }

        // Added in every branch with a resultID, including the stop branches, but not when
        // resultID is missing.
        response.setHeader("OK", "x-webobjects-playback-ok");
        response.appendContentString("OK");
        
    } else { // resultID == null
        response.setHeader("OK", "x-webobjects-playback-stop");
        if (app.PBMDebugEnabled) {
            System.out.println("Telling controller on host ??? to shut down.");
        }
    }

        return(response);
    }
    
    /**
     * Builds one CallBack from the form values "time", "failed", "callbacks", "total", "timesSum"
     * and "stddevSum", links it to the Host and Result, and saves the session's changes. Any
     * exception, including a missing or malformed value or an unknown host, is caught and logged,
     * and nothing is saved for that callback.
     */
    private void _createAndSaveNewCallback(String hostID, int playbacks, Result r) {
        CallBack cb;
        Host host;
        WORequest request;
        long curTime = new Date().getTime();
        Session session = (Session)(this.session());
        Application app = (Application)(WOApplication.application());
        
        if (playbacks > 0) {    // 0 playbacks is not counted as a running host
            try {
                EOEditingContext context = session.defaultEditingContext();
                
                NSMutableArray args = new NSMutableArray();
                args.addObject(hostID);
                EOFetchSpecification fetchSpec = new EOFetchSpecification("Host",
                    EOQualifier.qualifierWithQualifierFormat("hostid = %@", args), null);
                
                // Takes the first Host whose hostid matches. With no match, objectAtIndex throws
                // and the catch below skips the callback.
                host = (Host)context.objectsWithFetchSpecification(fetchSpec).objectAtIndex(0);
                
                request = request();
                cb = new CallBack();
                cb.setPlaybacksCount(new Integer(playbacks));

                cb.setEndTime(BigDecimal.valueOf(curTime));
                // The start is the arrival time minus the reported interval in ms, e.g. now 100000
                // and time "20000" give 80000.
                cb.setStartTime(BigDecimal.valueOf(curTime - Long.parseLong((String)request.formValueForKey("time"))));

                if (app.PBMDebugEnabled) {
                    System.out.println("<DirectAction | callback> : startTime: " + cb.startTime() + " endTime:" + cb.endTime());
                }

                cb.setFailuresCount(new Integer((String)request.formValueForKey("failed")));
                cb.setCallbacksCount(new Integer((String)request.formValueForKey("callbacks")));
                cb.setRequestsCount(new Integer((String)request.formValueForKey("total")));
                // Reported seconds become whole milliseconds: "1.2345" times 1000 is 1234.5,
                // stored as 1234.
                cb.setTimesSum(BigDecimal.valueOf((int)(1000.0 * Double.parseDouble((String)request.formValueForKey("timesSum")))));
                cb.setStddevSum(new BigDecimal((String)request.formValueForKey("stddevSum")));
                // The CallBack is inserted into the editing context before its relationships are
                // set, so the links are made between objects in the same context.
                context.insertObject(cb);
                r.addToCallBacks( cb);
                cb.setResult(r);
                cb.setHost( host);
                if (app.PBMDebugEnabled) {
                    System.out.println("<DirectAction | callback> : Added callback to result !");
                }

                session.tryToSaveChanges();
            } catch (Throwable t) {
                System.out.println("DirectAction._createAndSaveNewCallback: Failed adding callback to callbacks list for this result. Reason :" + t);
                t.printStackTrace(System.err);
            }

        }
    }



}
