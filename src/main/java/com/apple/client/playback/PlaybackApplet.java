/*
 * Runs a set of load-test clients that each replay a shared recording on their own thread, and
 * reports their combined timing. init reads the applet parameters through takeInitialValues, loads
 * the zipped recording, starts the requested number of clients and then starts a WaitingThread.
 * Each client sends its result lines to append. _append buffers them, and once gatheringTime
 * seconds have passed it prints a summary row. It can also send the totals to a callback URL,
 * whose reply headers can add, remove or stop clients. Most methods synchronize on the applet and
 * share the playbacks table.
 */
package com.apple.client.playback;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PlaybackApplet extends Applet implements TextAreaContainer {

    /**
     * Maps each playback id string to a Hashtable holding "playback" (the PlaybackClient),
     * "thread" and, when client windows are shown, "frame". An entry stays after its thread ends,
     * until closePlayback removes it.
     */
    protected Hashtable playbacks;
    protected Recording recording;
    /**
     * Applet parameters keyed by Playback argument names. init removes the keys it uses itself,
     * and the rest is handed to every PlaybackClient.
     */
    protected Hashtable args;

    protected TextArea area;
    public TextArea errorArea;
    protected Label label1;

    protected Thread myThread;
    protected PipedInputStream pipeIn;
    protected DataInputStream in;

    protected Button stop, add, remove, close;
    
    /**
     * Millisecond timestamp at which the current gathering window began. It moves forward only
     * when a summary's data was kept as delivered.
     */
    protected long lastComputedTime;
    /**
     * Length of the gathering window in seconds. _append compares it against milliseconds, hence
     * the factor of 1000 there.
     */
    public long gatheringTime;

    /**
     * Result lines collected since lastComputedTime. The buffer is cleared only after a summary
     * whose callback succeeded, or when there is no callback.
     */
    protected Vector data;
    
    /**
     * Last id handed out by newId. Starting at -1 makes the first id "0".
     */
    protected int allIds = -1;

    protected String callbackURL = null;
    protected String resultID = null;
    protected String hostID = null;

    /**
     * Sequence number sent with each callback. It is incremented before a send and decremented if
     * the send fails, so it tracks successful sends.
     */
    protected int callbacks = 0;
    

    public void init() {

        // Only parameters the page actually supplies are present, already renamed to the keys used
        // below.
        args = takeInitialValues();

        long tmpCount = 0;
        long tmpTime = 0;
        String tmp;

        callbackURL = (String)args.get("callback");
        args.remove("callback");
         
        tmp = (String) args.get("callbackTime");
        if (tmp != null) {
            gatheringTime = Long.parseLong(tmp);
        }
        else {
            // With no callbackTime parameter, summaries are made every 20 seconds.
            gatheringTime = 20;
        }
        args.remove("callbackTime");

        resultID = (String) args.get("resultID");
        hostID = (String) args.get("hostID");

        tmp = (String) args.get("count");
        int playbacksCount;
        if (tmp != null) {
            playbacksCount = Integer.parseInt(tmp);
        }
        else {
            playbacksCount = 0;
        }
        args.remove("count");

        // A failed load is reported in the error area; startPlayback then starts no playback.
        String zippedRecording = (String)args.get(Playback.ZippedRecordingArg);
        try {    
            recording = Recording.getURLZippedRecording(zippedRecording);

            if(recording == null)
                throw new Exception("Null Recording !");

        } catch (Throwable e) {
            _printToErrorArea("Error while loading recording : " + e.getMessage());
            stop();
        }
        args.remove(Playback.ZippedRecordingArg);

        if (args.containsKey(Playback.CountArg)) {
            tmp = (String) args.get(Playback.CountArg);
            if (tmp.length() > 0)
                tmpCount = Long.parseLong(tmp);
        }
        // A missing, empty or non-positive count becomes 10000000. A non-numeric value makes
        // Long.parseLong throw out of init.
        if (tmpCount <= 0)
            tmpCount = 10000000;
        args.remove(Playback.CountArg);
        
        if (args.containsKey(Playback.TimeArg)) {
            tmp = (String) args.get(Playback.TimeArg);
            if (tmp.length() > 0)
                tmpTime = Long.parseLong(tmp);
        }
        // Time follows the same fallback as count: missing, empty or non-positive values become
        // 10000000.
        if (tmpTime <= 0)
            tmpTime = 10000000;
        args.remove(Playback.TimeArg);

        // Only the presence of noClientWindow matters, not its value. When it is set, clients get
        // no PlaybackFrame and no output listener.
        if(args.containsKey("noClientWindow")) {
            _noClientWindow = true;
        }
        else {
            _noClientWindow = false;
        }

        args.remove("noClientWindow");

        
        // playbacksCount only sets the table's initial capacity here. Zero falls back to the
        // default capacity.
        if (playbacksCount > 0)
            playbacks = new Hashtable(playbacksCount);
        else
            playbacks = new Hashtable();

        // Start all playbacks
        startPlaybacks(playbacksCount, tmpCount, tmpTime);

        WaitingThread waitingThread = new WaitingThread(this);
        waitingThread.start();
    }


    /**
     * Reads each known applet parameter and stores its value under the key that h maps it to, so
     * page names such as httpHost become Playback's argument names. Omitted parameters are left
     * out rather than stored as null, which Hashtable would reject.
     */
    public Hashtable takeInitialValues() {

        Hashtable map = new Hashtable();

        Hashtable h = new Hashtable();
        h.put("httpHost",         Playback.HostNameArg);
        h.put("newPrefix",        Playback.PrefixArg);
        h.put("httpPort",         Playback.PortArg);
        h.put("count",            Playback.CountArg);
        h.put("time",             Playback.TimeArg);
        h.put("sleepTime",        Playback.SleepArg);
        h.put("diff",             Playback.DiffArg);
        h.put("recordingZipURL",  Playback.ZippedRecordingArg);
        // From here down, parameters map to plain keys that init or PlaybackClient read directly.
        h.put("playbacksCount",   "count");
        h.put("callback",         "callback");
        h.put("callbackTime",     "callbackTime");
        h.put("resultID",         "resultID");
        h.put("hostID",           "hostID");
        h.put("noClientWindow",    "noClientWindow");
        h.put("failedCallback",    "failedCallback");

        Enumeration keys = h.keys();
        String key, value;
        while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            value = getParameter(key);
            if (value != null)
                map.put(h.get(key), value);
        }

        return map;
    }



    
    /**
     * Builds the display: a header holding the running-client label, the summary and error text
     * areas stacked one above the other, and the four control buttons when _noClientWindow is
     * false. It then prints the summary column headings.
     */
    public PlaybackApplet() {
    
        setLayout(new BorderLayout());

        Panel p = new Panel();
        p.setLayout(new GridLayout(0, 2));
        p.add(new Label(" Summary Of All Playbacks", Label.LEFT));
        label1 = new Label("0 Playbacks Running.", Label.RIGHT);
        p.add(label1);
        add("North", p);

        Panel p1 = new Panel();
        area = new TextArea(10, 40);
        errorArea = new TextArea(5, 40);
        p1.setLayout(new GridLayout(2,0));
        p1.add(area);
        p1.add(errorArea);
        _printToErrorArea("Information About Running Playbacks\n");
        add("Center", p1);

        if(!_noClientWindow) {
            stop = new Button("Stop All Playbacks");
            add = new Button("Start A Playback");
            remove = new Button("Stop A Playback");
            close = new Button("Close Inactive Playbacks");
            Panel p3 = new Panel();
            p3.setLayout(new GridLayout(0,4));
            p3.add(add);
            p3.add(remove);
            p3.add(stop);
            p3.add(close);
            add("South", p3);
        }

        data = new Vector();

        area.append("Playbacks Time      Rate      Average   Std.Dev.  Passed    Failed\n");
        area.append("          (secs)    (hits/sec)(secs)    (secs)    (%)       (%)\n");

        // Starts the first gathering window at construction time.
        lastComputedTime = new Date().getTime();
    }


    /**
     * Reports WINDOW_DESTROY as handled without acting on it. Every other event gets the default
     * handling.
     */
    public boolean handleEvent(Event e) {
        if (e.id != Event.WINDOW_DESTROY) {
            return super.handleEvent(e);
        }
        else
            return true;
    }


    /**
     * A client started by hand runs with count and time limits of 1000000. Stop A Playback stops
     * the first live client in the table's enumeration order.
     */
    public boolean action(Event e, Object what) {
        if (e.target == stop) {
            stopAllPlaybacks();
            return true;
        }
        
        if (e.target == add) {
            startPlayback(newId(), 1000000, 1000000);
            return true;
        }

        if (e.target == remove) {
            stopPlaybacks(1);
            return true;
        }

        if (e.target == close) {
            closeAllInactivePlaybacks();
            return true;
        }
        return false;
    }


    /**
     * Returns consecutive decimal strings: "0", "1", "2", and so on.
     */
    protected String newId() {
        allIds = allIds +1;
        return "" + allIds;
    }


    /**
     * Parses the number between " - " and the next space; for example, "x - 0.42 sec" gives 0.42.
     * Returns -1 when there is no " - " or the text there is not a number.
     */
    protected double readStepTime(String s) {
        double d;
        int n;
        
        if ((n = s.indexOf(" - ")) == -1)
            return -1;
        try {
            int m = s.indexOf(" ", (n + 3));
            d = Double.parseDouble(s.substring((n + 3), m));
        } catch (NumberFormatException e) {
            d = -1.0;
        }
         return d;
    }


    /**
     * Last line accepted by append. An identical next line is dropped.
     */
    private String _lastText = null;
    /**
     * Gates append. It is set when a client starts and recomputed at each summary; while it is
     * false, incoming lines are ignored.
     */
    private boolean _areActivePlaybacks = false;
    private boolean _noClientWindow = false;


    private synchronized void _printToErrorArea(String text) {
        errorArea.append(text);
    }

    
    private synchronized void _printToTextArea(String text) {
        area.append(text);
    }
    
    
    /**
     * Entry point for client output lines. It drops null, a repeat of the previous line, and
     * anything that arrives while no clients are marked active. Lines without "sec. Average" go
     * only to the error area. Result lines go into the statistics buffer, and those containing
     * FAILED are also echoed to the error area.
     */
    public synchronized void append(String s) {
        if(s == null)
            return;

        if(s.equals(_lastText))
            return;

        if(!(_areActivePlaybacks))
            return;

        if(s.indexOf("sec. Average") == -1) {
            _lastText = s;
            _printToErrorArea(s);
            return;
        }

        if(s.indexOf("FAILED") != -1)
            _printToErrorArea(s);
            
        _append(s);
    }


    /**
     * Buffers the line and, once the window has elapsed, reduces the buffer to one summary row. A
     * line counts as passed only if it contains PASSED and yields a step time. The average and the
     * population standard deviation are taken over passed lines only. When a send fails, the
     * buffered lines are carried into the next window.
     */
    private synchronized void _append(String s) {        
        _lastText = s;
        data.addElement(s);

        long currentTime = new Date().getTime();
        long time = currentTime - lastComputedTime;
            
        // Example: with gatheringTime 20, the first line arriving more than 20000 ms after
        // lastComputedTime triggers a summary.
        if (time > (1000 * gatheringTime)) {
            double d;
            double avg = 0.0;
            double stdDevSum = 0.0;
            double stdDev = 0.0;
            double timesSum = 0;
            int tot = data.size();
            int failed = 0;
            double failedRatio = 0.0;
            String tmp;

            // Sized for the case where every line passes. Only the first `passed` entries get
            // filled.
            double[] allSteps = new double[tot];
            int passed = 0;

            Enumeration elements = data.elements();
            while (elements.hasMoreElements()) {
                tmp = (String) elements.nextElement();
                if (tmp.indexOf("PASSED") == -1) {
                    failed = failed +1;
                } else {
                    if ((d = readStepTime(tmp)) == -1)
                        failed = failed +1;
                    else {
                        timesSum += d;
                        allSteps[passed] = d;
                        passed = passed +1;
                    }
                }
            }

            // tot - failed equals passed, because each line is counted as exactly one of the two.
            if (tot == failed)
                avg = 0;
            else
                avg = timesSum / (1.0 * (tot - failed));
            
            for (int n = 0; n < passed; n++)
                stdDevSum += (allSteps[n] - avg) * (allSteps[n] - avg);

            if (tot == failed)
                stdDev = 0;
            else
                stdDev = Math.sqrt(stdDevSum / (1.0 * (tot - failed)));
            
            StringBuffer line = new StringBuffer();
            double successRatio = (tot != 0) ? (1.0 * (tot - failed) / (1.0 * tot)) : 0.0;
            failedRatio = (tot != 0) ? (1.0 * failed / (1.0 * tot)) : 0.0;
            // The summary also refreshes the active flag, so append stops accepting lines once no
            // client thread is alive.
            int playbacks = runningPlaybacks();
            if(playbacks == 0)
                _areActivePlaybacks = false;
            else
                _areActivePlaybacks = true;
            line.append(playbacks + "        ");
            // Elapsed seconds truncated to two decimals: 20345 ms gives (int)2034.5 = 2034, then
            // 20.34.
            line.append((int) (time /10.0) /100.0 + "     ");
            // Hits per second truncated to two decimals. For example, 50 lines in 20000 ms gives
            // (int)5000000.0 = 5000000, then long division by 20000 gives 250, then 2.5.
            line.append((int) (100000.0 * tot) /time /100.0 + "      ");
            line.append((int) (100.0 * avg) /100.0 + "    ");
            line.append((int) (100.0 * stdDev) /100.0 + "    ");
            // Percentages are truncated, not rounded.
            line.append((int) (100.0 * successRatio) + "        ");
            line.append((int) (100.0 * failedRatio) + "\n");
            _printToTextArea(line.toString());

            boolean dataSent = true;
            // With no callback URL, dataSent stays true and the window always resets.
            if (callbackURL != null) {
                System.out.println("Calling back application...");
                try {
                    // Incremented before sending so that this summary's number goes out with it;
                    // it is undone below if the send fails.
                    callbacks++;
                    // The HTTP round trip runs with this applet's monitor held, so every client's
                    // append waits for it.
                    sendData(playbacks, time, tot, timesSum, stdDevSum, failed);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                    dataSent = false;
                }
            }
            
            if(dataSent == true) {
                lastComputedTime = currentTime;
                data.removeAllElements();
            }
            else {
                _printToErrorArea("Failed to send back data to PlaybackManager !\n");
                callbacks--;
            }
        }
        // The label is refreshed on every line, not only on summaries.
        updateInfoLabel();
        
        // In callback mode, finished clients are closed after every line, which also disposes
        // their frames.
        if(callbackURL != null) {
            closeAllInactivePlaybacks();
        }
    }

   
    /**
     * Parameters are appended with '&', so callbackURL must already carry a query string.
     * Every failure, an unacknowledged reply too, reaches the caller, which keeps the data.
     */
    public synchronized void sendData(int playbacks, long time, int total, double timesSum, 
                                      double stdDevSum, int failed) throws Exception 
    {
        // Sends raw sums and counts rather than the printed average and deviation.
        StringBuffer buffer = new StringBuffer(callbackURL);
        buffer.append("&resultID=" + resultID);
        buffer.append("&hostID=" + hostID);
        buffer.append("&callbacks=" + callbacks);
        
        buffer.append("&playbacks=" + playbacks);
        buffer.append("&time=" + time);    
        buffer.append("&total=" + total);
        buffer.append("&timesSum=" + timesSum);
        buffer.append("&stddevSum=" + stdDevSum);
        buffer.append("&failed=" + failed);        
        
        // A zero interval marks the request with waiting=yes and prints a dot to the error area.
        if(time == 0) {
            _printToErrorArea(".");
            buffer.append("&waiting=yes");
        }
      
        // The HTTP version ends up in the request line built from url.getFile()
        buffer.append(" HTTP/1.1");
        
        // A malformed callbackURL throws here, and the caller treats that as a failed send.
        URL url           = new URL(buffer.toString());
        HTTPRequest req   = new HTTPRequest(("GET " + url.getFile()).getBytes());
        HTTPResponse resp = null;
        HTTPConnection conn = null;
        
        try {       
            conn = new HTTPConnection(url);
            conn.write(req);

            // Only the reply's headers are examined, by _handlePlaybackManagerResponse, before the
            // connection is closed.
            resp = conn.read();
            this._handlePlaybackManagerResponse(resp);
            
            conn.close();
        } catch (Exception e) {
            if (conn != null)
                conn.close();
            throw e;
        }
    }
    

    /**
     * Applies the manager's reply. A missing x-webobjects-playback-ok header is a failure. A stop
     * header stops all clients and exits the JVM. Otherwise, add starts that many clients with the
     * given count and time, and remove stops that many live clients. Non-numeric header values
     * throw NumberFormatException.
     */
    private void _handlePlaybackManagerResponse(HTTPResponse response) throws Exception {
        if(response.getHeaderField("x-webobjects-playback-ok") == null)
            throw new Exception("Response does not acknowledge that the PlaybackManager received the data.");
            
        boolean stop = (response.getHeaderField("x-webobjects-playback-stop")  != null);

        if(stop) {
            this.stopAllPlaybacks();
            // The JVM exits right after the stop requests, without waiting for client threads to
            // finish.
            System.exit(0);
        }
            
        String playbacksHeader;
            
        playbacksHeader = response.getHeaderField("x-webobjects-playback-add");
        int addPlaybacks = 0;
        if(playbacksHeader != null)
            addPlaybacks = Integer.parseInt(playbacksHeader);

        playbacksHeader = response.getHeaderField("x-webobjects-playback-remove");
        int removePlaybacks = 0;
        if(playbacksHeader != null)
            removePlaybacks = Integer.parseInt(playbacksHeader);

        playbacksHeader = response.getHeaderField("x-webobjects-playback-count");
        int count = 0;
        if(playbacksHeader != null)
            count = Integer.parseInt(playbacksHeader);
            
        playbacksHeader = response.getHeaderField("x-webobjects-playback-time");
        int time = 0;
        if(playbacksHeader != null)
            time = Integer.parseInt(playbacksHeader);

        // Example: add=3, count=0, time=60 starts three clients; add=3 with neither count nor time
        // starts none.
        if((addPlaybacks != 0) && ((count != 0) || (time != 0))) {
            startPlaybacks(addPlaybacks, count, time);
        }

        // Runs whether or not clients were added. A remove value of 0 stops nothing.
        stopPlaybacks(removePlaybacks);
    }

    

    /**
     * Only requests a stop from each registered client. Entries stay in the table until closed.
     */
    public synchronized void stopAllPlaybacks() {
        Enumeration keys = playbacks.keys();
        while (keys.hasMoreElements()) {
            String id = (String) keys.nextElement();
            stopPlayback(id);
        }
    }

    /**
     * Toggles debug output for one live client. Unknown ids and finished threads are ignored.
     */
    public synchronized void debugPlayback(String id, boolean beDebug) {
        if(id == null || (!playbacks.containsKey(id))) return;
        Hashtable table = (Hashtable)playbacks.get(id);
        if(((Thread)table.get("thread")).isAlive())
            ((PlaybackClient)table.get("playback")).setDebug(beDebug);
    }
    
    /**
     * A null id stops one live client instead. Stopping only calls prepareToStop; it neither waits
     * for nor removes the thread.
     */
    public synchronized void stopPlayback(String id) {
        if(id == null) {
            this.stopPlaybacks(1);
            return;
        }
        
        if(playbacks.containsKey(id)) {
            Hashtable table = (Hashtable)playbacks.get(id);
            if(((Thread)table.get("thread")).isAlive())
                ((PlaybackClient)table.get("playback")).prepareToStop();
        }

        updateInfoLabel();
    }

    /**
     * Requests a stop from up to nb live clients in the table's enumeration order. Finished
     * clients are skipped and not counted, and an nb of zero or less does nothing.
     */
    public synchronized void stopPlaybacks(int nb) {
        Enumeration keys = playbacks.keys();
        int nbPlaybacksToStop = nb;
        while(keys.hasMoreElements() && nbPlaybacksToStop > 0) {
            String id = (String) keys.nextElement();
            Hashtable table = (Hashtable)playbacks.get(id);
            if(((Thread)table.get("thread")).isAlive()) {
                ((PlaybackClient)table.get("playback")).prepareToStop();
                updateInfoLabel();
                nbPlaybacksToStop--;
            }
	}
    }

    /**
     * Passes every entry whose thread has ended to closePlayback.
     */
    public synchronized void closeAllInactivePlaybacks() {
        Enumeration keys = playbacks.keys();
        String id;
        while(keys.hasMoreElements()) {
            id = (String) keys.nextElement();
            Hashtable table = (Hashtable)playbacks.get(id);
            if( ! ((Thread)table.get("thread")).isAlive()) {
                this.closePlayback(id);
            }
	}
    }

    /**
     * Requests a stop, disposes the client's frame if it has one, and drops the entry. Unknown ids
     * are ignored.
     */
    public synchronized void closePlayback(String id) {
        if( (!playbacks.containsKey(id)) ) return;

        Hashtable table = (Hashtable)playbacks.get(id);
        ((PlaybackClient)table.get("playback")).prepareToStop();

        PlaybackFrame frame = (PlaybackFrame)table.get("frame");
        if (frame != null) {
            frame.dispose();
        }

        playbacks.remove(id);

        updateInfoLabel();
    }
    
    protected synchronized void startPlaybacks(int playbacksCount, long count, long time) {
        for (int i = 0; i < playbacksCount; i++) {
            startPlayback(newId(), count, time);
        }
    }

    /**
     * Does nothing when no recording was loaded. A null or already-used id is replaced by one from
     * newId. Each client gets its own clone of the recording, the shared args, and either a new
     * frame's listener or none. The thread is named after the id and registered once it has
     * started.
     */
    public synchronized void startPlayback(String id, long theCount, long theTime) {
        PlaybackClient pc = null;
        Thread thread = null;
        PlaybackFrame frame = null;
        if (recording == null)
            return;
        // Setting the flag before the client runs lets append accept its first lines.
        _areActivePlaybacks = true;

        String newId;
        if (id == null || playbacks.containsKey(id))
            newId = newId();
        else
            newId = id;

        if(!_noClientWindow) {
            frame = new PlaybackFrame(newId, this);
            frame.show();
            pc = new PlaybackClient(newId, args, frame.listener, this);
        }
        else {
            pc = new PlaybackClient(newId, args, null, this);
        }
        pc.setRecording((Recording)recording.clone());
        pc.setTime(theTime);
        pc.setCount(theCount);

        thread = new Thread(pc, newId);
        
        if (thread == null) {
            _printToErrorArea("Exception : No More Thread !");
            if(!_noClientWindow)
                frame.dispose();
            return;
        }

        thread.start();

        Hashtable table = new Hashtable();
        table.put("playback", pc);
        table.put("thread", thread);
        if(!_noClientWindow)
            table.put("frame", frame);
        playbacks.put(newId, table);

        updateInfoLabel();
    }

    /**
     * Counts entries whose thread is alive, including clients asked to stop that have not yet
     * finished.
     */
    public synchronized int runningPlaybacks() {
        int count = 0;
        Enumeration keys = playbacks.keys();
        while (keys.hasMoreElements()) {
            String id = (String) keys.nextElement();
            Hashtable table = (Hashtable)playbacks.get(id);
            if(((Thread)table.get("thread")).isAlive())
                count = count +1;
        }
        return count;
    }

    public synchronized void updateInfoLabel() {
        label1.setText(runningPlaybacks() + " Playbacks Running.");
        repaint();
    }
}
