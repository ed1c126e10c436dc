/*
 * Runs one playback of the recording on its own thread and sends each output line both to an
 * optional window writer and to the controller's append. When a failedCallback parameter is given,
 * each session whose last step failed posts the failed response's text to that URL. When the run
 * ends, the output listener is stopped.
 */
package com.apple.client.playback;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;

public class PlaybackClient extends Playback implements Runnable {

    protected OutListener outListener = null;
    protected PrintWriter out = null;
    protected TextAreaContainer controllerOut = null;
    protected String id;
    
    /**
     * Built once in the constructor. A null value disables failure reports.
     */
    protected String failedResponseURL = null;
    
    /**
     * Writes s to the window writer, under its lock and flushed, and passes it to the controller
     * with a newline added. toWindow does not change this.
     */
    public void println(String s, boolean toWindow) {
        if (s == null) {
            return;
        }

        if (out != null) {
            synchronized (out) {
                out.println(s);
                out.flush();
            }
        }
        if (controllerOut != null) {
            controllerOut.append(s + "\n");
        }
    }


    public PlaybackClient(String id, Hashtable args, OutListener listener, TextAreaContainer controller) {
        super(args);
        this.id = id;
        this.outListener = listener;
        if(listener != null)
            out = listener.getOut();
        this.controllerOut = controller;
        
        if(args.get("failedCallback") != null) {
            String resultID = (String) args.get("resultID");
            String hostID = (String) args.get("hostID");
            failedResponseURL = args.get("failedCallback") + "?fileName=" + hostID + "_" + id + "&resultID=" + resultID;
        }
    }


    public void run() {        
        super.run();

        if(outListener != null)
           outListener.stop();
     }

    void playOneSession() {
        super.playOneSession();
        
        // Reports only when Playback flagged the last step as failed, kept the bad response, and
        // _count is non-zero.
        if(_lastStepFailed == true &&
           _lastBadResponse != null &&
           failedResponseURL != null && _count != 0)
        {
            int step = _lastBadResponse.step();
            sendData(failedResponseURL + "&responseID=" + step, 
                     "Response #" + step + " (transaction #" + _totalRequestsSent + ") failed at " + (new Date()).toString() + "\n" +  _lastBadResponse.toString()
                     );
        }
    }
    
    /**
     * Splits the URL at the first '?' and posts its query, followed by failedResponse, as the
     * body. detail is sent URL-encoded, as the manager reads form values, and failures are only
     * logged.
     */
    public void sendData(String url, String detail) {
        HTTPConnection conn = null;
        try {
            String data;
            String target = url;
            int index = url.indexOf('?');
            StringBuffer failedResponse = new StringBuffer();
            convertAndAppend(failedResponse, "failedResponse=", detail);
            if(index != -1) {
                // The query parameters move into the body ahead of failedResponse, so fileName,
                // resultID and responseID reach the server as form fields.
                data = (url.substring(index+1)) + "&" + failedResponse;
                target = url.substring(0,index);
            }
            else {
                data = failedResponse.toString();
            }

            URL theURL = new URL(target);
            HTTPRequest req     = new HTTPRequest(("POST " + theURL.getFile() + " HTTP/1.1").getBytes());
            // Counts the bytes the body is sent as.
            req.setHeaderField("Content-length", data.getBytes().length);
            req.readData(new ByteArrayInputStream(data.getBytes()));
            conn = new HTTPConnection(theURL);
            conn.write(req);
            conn.close();
        } catch (Exception e) {
            if (conn != null) {
                conn.close();
            }    
            System.err.println("Exception sending data: " + e.getMessage());
        }
    }

    /**
     * Appends key followed by the URL-encoded value. Any null argument leaves engine unchanged.
     */
    public void convertAndAppend(StringBuffer engine, String key, String value) {
        if (engine == null || key == null || value == null) { return; }

        StringBuffer newValue = new StringBuffer();

        String converted = URLEncoder.encode(value);
        // Make sure "+" signs are converted to "%20"
        for (int i = 0, length = converted.length(); i < length; i++) {
            char ch = converted.charAt(i);
            if (ch == '+') {
                newValue.append("%20");            
            } else {
                newValue.append(ch);
            }
        }

        engine.append(key + newValue);
    }
    
}
