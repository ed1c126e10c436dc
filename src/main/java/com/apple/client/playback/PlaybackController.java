package com.apple.client.playback;

import java.awt.Button;
import java.awt.Label;
import java.awt.TextArea;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PlaybackController implements TextAreaContainer {
    /**
     * Each value is a Hashtable with keys playback, thread and, when windows are used, frame;
     * entries stay after their thread ends until closePlayback removes them.
     */
    protected Hashtable playbacks; // id --> playbackHashtables
    protected Recording recording;
    /**
     * Shared by every instance: main fills it before constructing a controller, run strips the
     * keys it consumes, and what remains is passed to each PlaybackClient.
     */
    protected static Hashtable args;
    /**
     * Last parameter page URL opened by getInterestingData.
     */
    protected static URL _url;

    protected TextArea area;
    public TextArea errorArea;

    protected Label label1;
    protected Thread myThread;
    protected PipedInputStream pipeIn;
    protected DataInputStream in;
    protected Button stop;
    protected Button add;
    protected Button remove;
    protected Button close;
    protected long lastComputedTime;
    /**
     * Length of a statistics window in seconds; run sets it from callbackTime, or 20 when that is
     * absent.
     */
    public long gatheringTime;
    /**
     * Result lines gathered since lastComputedTime; cleared only after a window has been reported
     * successfully.
     */
    protected Vector data;
    protected int allIds = -1; // so that the first id used is zero
    protected String callbackURL = null;
    protected String resultID = null;
    protected String hostID = null;
    /**
     * Number of callback attempts, sent with each report; a failed attempt is subtracted again, so
     * the value counts successful sends plus the current one.
     */
    protected int callbacks = 0;

    private String _lastText = null;
    /**
     * Gate for append: startPlayback sets it, and _append clears it when a window ends with no
     * live client thread, after which every line is dropped until a playback starts again.
     */
    private boolean _areActivePlaybacks = false;
    /**
     * When true, no PlaybackFrame is stored for a playback; run sets it before starting any
     * client.
     */
    private boolean _noClientWindow = false;

    WaitingThread2 waitingThread = null;

    public static void main(String argv[]) {

        PlaybackController p = null;

        // Only one argument, the UDP port, is accepted.
        if (argv.length > 1) {
            System.err.println("Too many arguments");
            System.exit(1);
        }

        int port = 0;

        try {
            // With no argument argv[0] throws as well, so the catch below covers both a missing
            // and a non-numeric port.
            port = Integer.parseInt(argv[0]);
        }
        catch(Exception e) {
            // default port number
            port = 1086;
        }

        System.out.println("Listening on Port " + port);

        try {
            DatagramSocket s = new DatagramSocket(port);
            while(true)
            {
                System.out.println("########### Listening for datagram");
                String datagram = listen(s);

                // A STOP before any controller exists is ignored; otherwise every client is asked
                // to stop and the waiting thread is ended, and p is cleared only when that thread
                // existed.
                if (datagram.equals("STOP") && p != null)
                {
                    p.stopAllPlaybacks();
                    if (p.waitingThread != null)
                    {
                        p.waitingThread.stop();
                        p = null;
                    }
                }

                // Playback was stopped (by STOP or by the manager's stop answer), restart
                if (!datagram.equals("STOP") && (p == null || !p.waitingThread.isAlive()))
                {
                    // A URL arriving while a controller's waiting thread is still alive is
                    // dropped. The static args must be fetched and renamed before the constructor
                    // and run, because run reads them directly.
                    args = getInterestingData(datagram);
                    args = takeInitialValues();
                    p = new PlaybackController();
                    // run returns once the clients and the waiting thread are started, so the loop
                    // goes back to listening.
                    p.run();
                }
            }
        }
        catch (Throwable e)
        {
            System.err.println("Error (exiting this test): "+e.getMessage()+"\n");
            System.exit(1);
        }
    }

    /**
     * Consumes the controller's own keys from args in a fixed order, loads the recording, then
     * starts the first clients and the WaitingThread2. Consumed keys are removed so the remaining
     * args carry only client settings; resultID and hostID are read but left in args.
     */
    public void run() {
        long c = 0;
        long t = 0;
	    
        callbackURL = (String)args.get("callback");
        args.remove("callback");

        // Callback time is taken as seconds
        String cbT = (String)args.get("callbackTime");
        // A non-numeric callbackTime throws NumberFormatException out of run.
        if (cbT != null)
            gatheringTime = Long.parseLong(cbT);
        else
            gatheringTime = 20;
        args.remove("callbackTime");

        resultID = (String)args.get("resultID");
        hostID = (String)args.get("hostID");

        int playbacksCount = 0;

        String count = (String)args.get("count");
        // count here is the number of clients, renamed from playbacksCount by takeInitialValues;
        // when absent it stays 0 and no client starts.
        if (count != null)
            playbacksCount = Integer.parseInt(count);
        args.remove("count");

        String recURL = (String)args.get(Playback.ZippedRecordingArg);
        // Each client later receives a clone of this one recording; without it nothing can run, so
        // the process exits.
        try{
            recording = Recording.getURLZippedRecording(recURL);
            if(recording == null) throw new Exception("Null Recording !");
	}
        catch(Throwable e){
            _printToErrorArea("Error while loading recording : "+e.getMessage());
            System.exit(1);
        }
        args.remove(Playback.ZippedRecordingArg);

        if(args.containsKey(Playback.CountArg)){
            String cArg = (String)args.get(Playback.CountArg);
            if(cArg.length() > 0)
                c = Long.parseLong(cArg);
        }
        // An absent, empty or non-positive per-client count becomes 10000000, a very large limit;
        // the time limit below follows the same rule.
        if ( c <= 0) c = 10000000L;
        args.remove(Playback.CountArg);
		
        if(args.containsKey(Playback.TimeArg)){
            String tArg = (String)args.get(Playback.TimeArg);
            if(tArg.length() > 0)
                t = Long.parseLong(tArg);
        }
        if (t <= 0) t = 10000000L;
        args.remove(Playback.TimeArg);

        // init the Hashtable
        _noClientWindow = true;
        // Clients started here are given no windows.
        if(playbacksCount > 0)
            playbacks = new Hashtable(playbacksCount);
        else playbacks = new Hashtable();
		
        startPlaybacks(playbacksCount, c, t);

        // main later tests this thread with isAlive to decide whether a new URL may start another
        // controller.
        waitingThread = new WaitingThread2(this);
        waitingThread.start();
    }

    /**
     * Renames the page parameters in args to the keys the playback classes read, copying only
     * names listed here that are present; any other name is dropped. For example a page value
     * playbacksCount=5 becomes count=5, the client total read by run, while the page's own count
     * goes to Playback.CountArg.
     */
    public static Hashtable takeInitialValues() {
        Hashtable hash = new Hashtable();
        Hashtable paramsMap = new Hashtable();
        paramsMap.put("httpHost", Playback.HostNameArg);
        paramsMap.put("newPrefix", Playback.PrefixArg);
        paramsMap.put("httpPort", Playback.PortArg);
        paramsMap.put("count",Playback.CountArg);
        paramsMap.put("time", Playback.TimeArg);
        paramsMap.put("sleepTime", Playback.SleepArg);
        paramsMap.put("diff", Playback.DiffArg);
        paramsMap.put("recordingZipURL", Playback.ZippedRecordingArg);
        paramsMap.put("playbacksCount", "count");
        paramsMap.put("callback", "callback");
        paramsMap.put("callbackTime", "callbackTime");
        paramsMap.put("resultID", "resultID");
        paramsMap.put("hostID", "hostID");
        paramsMap.put("noClientWindow", "noClientWindow");
        paramsMap.put("failedCallback", "failedCallback");

        Enumeration en = paramsMap.keys();
        while (en.hasMoreElements())
        {
            String myKey = (String) en.nextElement();
            String value = (String) args.get(myKey);
            if (value != null)
                hash.put(paramsMap.get(myKey), value);
        }

        return hash;	
    }
	
    public PlaybackController() {
        data = new Vector();
        // The first statistics window starts at construction time.
        lastComputedTime = new Date().getTime();
    }
	
    // encapsulates ids
    protected String newId(){
        // allIds starts at -1, so the first id is "0", then "1" and so on; ids are not reused
        // after closePlayback.
        allIds++;
        return ""+allIds;
    }
	
    /**
     * Reads the number written after " - " up to the next space, so "... - 0.42 sec ..." gives
     * 0.42; a line without " - " or with a non-numeric token gives -1, which _append counts as a
     * failed step.
     */
    protected double readStepTime(String s) {
        double myTime = -1;
        int index = s.indexOf(" - ");
        if (index == -1) return -1;
        try {
            int index2 = s.indexOf(" ", index+3);
            myTime = Double.parseDouble(s.substring(index+3, index2));
        }
        catch (NumberFormatException e) {
            myTime = -1;
        }

        return(myTime);
    }

    /**
     * Writes only to standard error.
     */
    private synchronized void _printToErrorArea(String aString){
        System.err.println("ERROR: "+aString);
    }
	
    /**
     * Writes only to standard output.
     */
    private synchronized void _printToTextArea(String aString){
        System.out.println(aString);
    }
	
    // interface TextAreaContainer
    public synchronized void append(String aString){
        if (aString == null || aString.equals(_lastText))
        {
            return;
        }

        if (!_areActivePlaybacks)
        {
            // When there are no playbacks there should not be logging
            return;
        }

        // Lines without "sec. Average" go straight to output and never enter the statistics.
        if(aString.indexOf("sec. Average") == -1) {    // a comment has become available
            _lastText = aString;
            _printToTextArea(aString);
            return;
        }
        _lastText = aString;

        // FAILED result lines are echoed to standard error and still gathered into the window.
        if(aString.indexOf("FAILED") != -1)
            _printToErrorArea(aString);

        _append(aString);
	}

    /**
     * Adds the line to the window and, once more than gatheringTime seconds have passed since
     * lastComputedTime, reports the window; before that it only stores the line.
     */
    private synchronized void _append(String aString) {

        data.addElement(aString);
        long t = new Date().getTime();
        long elapsedTime = t - lastComputedTime;
        // elapsedTime is in msec., gatheringTime in sec.
        if(elapsedTime > 1000 * gatheringTime) { 
            double totalStep = 0;
            double totalStepSquared = 0;
            int failed = 0;
            double[] allSteps = new double[data.size()];  // will take the filtered out # less
            int k = 0;

            // A line counts as failed when it lacks PASSED or its time cannot be read; only
            // succeeded times go into allSteps, so k ends at data.size() - failed.
            for(Enumeration e = data.elements(); e.hasMoreElements(); ){
                String s = (String)e.nextElement();
                // Count ONLY the succeeded steps
                if (s.indexOf("PASSED") == -1) { 
                    failed++;
                    continue;
                }
                double t2 = readStepTime(s);
                if (t2 == -1)
                {
                    failed++;
                    continue;
                }
                totalStep += t2;
                allSteps[k++] = t2;
            }

            // Mean and deviation cover succeeded steps only, and an all-failed window gives 0
            // instead of dividing by zero. For example times 1, 2, 3 and one failed line give size
            // 4, failed 1, mean 6/3 = 2, squared deviations 1+0+1 = 2 and deviation sqrt(2/3) ≈
            // 0.816, printed as 0.81.
            double meanStep;
            if(data.size()==failed)  meanStep = 0;
            else meanStep = totalStep/(1.0*(data.size() - failed));

            // sum of squared deviations from the mean step time
            for (int j=0; j<k; j++)
                totalStepSquared += (allSteps[j] - meanStep)*(allSteps[j] - meanStep);

            double stepStdDev;
            if(data.size() == failed) 
                stepStdDev = 0;
            else
                stepStdDev = Math.sqrt( totalStepSquared / (1.0 * (data.size() - failed)));

            StringBuffer s = new StringBuffer();
            double percent_ok = 0.0;
            double percent_errors = 0.0;

            if (data.size() == 0) percent_ok = 0;
            else
            {
                // These are fractions; the row prints them as truncated whole percents, so 3 of 4
                // passed gives 75 and 25.
                percent_ok = (1.0 * (data.size() - failed))/(1.0 * data.size());
            }
            if (data.size() == 0) percent_errors = 0;
            else percent_errors = (1.0 * failed)/(1.0 * data.size());

            // The end of a window also refreshes the append gate: with no live client thread,
            // later lines are dropped.
            int thePlaybacks = runningPlaybacks();
            if (thePlaybacks == 0)
            {
                _areActivePlaybacks = false;
            }
            else
            {
                _areActivePlaybacks = true;
            }

            // Row columns are live playbacks, elapsed seconds, transactions per second, mean step,
            // deviation, percent passed and percent failed; every value is truncated, not rounded.
            s.append(thePlaybacks + "        ");
            // For example 20500 ms gives (int)2050.0 / 100.0 = 20.5 seconds.
            s.append( (int) (elapsedTime / 10.0) / 100.0 + "     ");
            // Throughput with two decimals: 41 lines in 20500 ms gives 4100000 / 20500 = 200 by
            // long division, then 2.0 per second.
            s.append( (int) (1000.0 * 100 * data.size()) / elapsedTime / 100.0 + "      ");
            // To display 2 dec., multiply first
            s.append( (int) (100.0 * meanStep) / 100.0 + "    ");
            s.append( (int) (100.0 * stepStdDev) / 100.0 + "    ");
            s.append( (int) (100 * percent_ok) + "        ");
            s.append( (int) (100 * percent_errors) + "\n");	    

            _printToTextArea(s.toString());
	    
            // On a failed callback the window is kept: lastComputedTime and data stay unchanged,
            // so the next gathered line triggers another report covering the larger window.
            int retVal = 1;  //success
            if(callbackURL != null)
            {
                System.out.println("Calling back application...");
                try
                {
                    // Incremented before sending, so the report carries its own sequence number.
                    callbacks++;
                    sendData(thePlaybacks,     //# running playbacks
                             elapsedTime,
                             data.size(),      //# transactions 
                             totalStep,        //sum of step times
                             totalStepSquared, //sum of squared deviations
                             failed);
                }
                catch (Exception e)
                {
                    System.err.println(e.getMessage());
                    retVal = 0;
                }
            }
            if(retVal != 0)
            {
                // Both are reset together, so the next window starts empty at this report's time.
                lastComputedTime = t;
                data.removeAllElements();
            }
            else
            {
                _printToErrorArea("Failed to send back data to PlaybackManager !\n");
                callbacks--;
            }
        }
        // In callback mode, finished clients are removed after every gathered line.
        if(callbackURL != null)
        {
            // To close the playbacks that have finished
            closeAllInactivePlaybacks();
        }
    }

    /**
     * Sends one window's totals as a GET to the callback URL and applies the reply. Any failure,
     * including a missing acknowledgement header, is thrown to _append, which keeps the window.
     */
    public synchronized void sendData(int thePlaybacks, 
                                      long elapsedTime, 
                                      int total,
                                      double timesSum,
                                      double stdDevSum,
                                      int failed) throws Exception
    {
        // Every field is appended with a leading &, so the fields join the query string
        // callbackURL already carries.
        StringBuffer sb = new StringBuffer(callbackURL);
        sb.append("&resultID="+resultID);
        sb.append("&hostID="+hostID);
        sb.append("&callbacks="+callbacks);
        sb.append("&playbacks="+thePlaybacks);
        sb.append("&time="+elapsedTime);
        sb.append("&total="+total);
        sb.append("&timesSum="+timesSum);
        sb.append("&stddevSum="+stdDevSum);
        sb.append("&failed="+failed);
        // A zero elapsed time marks the report as a waiting notice and prints a dot.
        if (elapsedTime == 0)
        {
            _printToTextArea(".");
            sb.append("&waiting=yes");
        }
        // Completes the HTTP request line
        sb.append(" HTTP/1.1");

        // Because the suffix is part of the URL, getFile returns path, query and " HTTP/1.1",
        // which forms the full request line "GET /path?query HTTP/1.1".
        URL url = new URL(sb.toString());

        HTTPRequest theRequestObject = new HTTPRequest(("GET "+url.getFile()).getBytes());
        HTTPConnection theHTTPConnection = null;
        try 
        {
            // The connection is closed on both success and failure, and the exception is rethrown
            // unchanged.
            theHTTPConnection = new HTTPConnection(url);
            theHTTPConnection.write(theRequestObject);
            _handlePlaybackManagerResponse(theHTTPConnection.read());
            theHTTPConnection.close();
        }
        catch (Exception e)
        {
            if (theHTTPConnection != null)
                theHTTPConnection.close();
            throw e;
        }
    }

    /**
     * The reply must carry x-webobjects-playback-ok, or the send counts as failed. A stop header
     * ends every client and the waiting thread, which lets main start a new controller on the next
     * URL. The numeric headers default to 0, and a non-numeric one throws and fails the send.
     */
    private void _handlePlaybackManagerResponse(HTTPResponse response) throws Exception
    {
        if (response.getHeaderField("x-webobjects-playback-ok") == null)
        {
            throw new Exception("Response does not acknowledge that the PlaybackManager received the data.");
        }

        boolean stop = (response.getHeaderField("x-webobjects-playback-stop") != null);

        if (stop)
        {
            stopAllPlaybacks();
            if (waitingThread != null) waitingThread.stop();
        }

        String s = response.getHeaderField("x-webobjects-playback-add");
        int add = 0;
        if (s != null) add = Integer.parseInt(s);
        s = response.getHeaderField("x-webobjects-playback-remove");
        int remove = 0;
        if (s != null) remove = Integer.parseInt(s);
        s = response.getHeaderField("x-webobjects-playback-count");
        int myCount = 0;
        if (s != null) myCount = Integer.parseInt(s);
        s = response.getHeaderField("x-webobjects-playback-time");
        int myTime = 0;
        if (s != null) myTime = Integer.parseInt(s);

        // Clients are added only when the reply also gives a count or a time; unlike in run, a 0
        // here is passed on as is and not replaced by 10000000.
        if (add != 0 && ( (myCount != 0 || myTime != 0) ) )
        {
            startPlaybacks(add, myCount, myTime);
        }

        // Removal runs after adding, so a reply carrying both headers stops up to remove live
        // clients chosen by table order, which may include the new ones.
        stopPlaybacks(remove);
    }

    /**
     * Only asks each live client to stop; the entries remain in playbacks until closePlayback.
     */
    public synchronized void stopAllPlaybacks(){
        for (Enumeration e = playbacks.keys(); e.hasMoreElements(); ){
            String id = (String)e.nextElement();
            stopPlayback(id);
        }
    }

    /**
     * Ignored for an unknown id or a finished thread.
     */
    public synchronized void debugPlayback(String id, boolean debug){
        if(id == null || !playbacks.containsKey(id) ) return;
        Hashtable p = (Hashtable)playbacks.get(id);
        Thread thread = (Thread)p.get("thread");
        if(thread.isAlive()){
            PlaybackClient pb = (PlaybackClient)p.get("playback");
            pb.setDebug(debug);
        }
    }
	
    public synchronized void stopPlayback(String id){
        // A null id stops one live client chosen by table order.
        if(id == null ) {
            stopPlaybacks(1);
            return;
        }
        if(!playbacks.containsKey(id) ) return;
        Hashtable p = (Hashtable)playbacks.get(id);
        Thread thread = (Thread)p.get("thread");
        if(thread.isAlive()){
            PlaybackClient pb = (PlaybackClient)p.get("playback");
            pb.prepareToStop();
        }
    }
	
    /**
     * Stops up to howMany live clients in the table's key order; finished ones are skipped and not
     * counted, and a howMany of 0 or less stops none.
     */
    public synchronized void stopPlaybacks(int howMany){
        Enumeration e;
        int stopped = 0;
        String id;
        for (e = playbacks.keys(); e.hasMoreElements() && stopped < howMany; ){
            id = (String)e.nextElement();
            Hashtable p = (Hashtable)playbacks.get(id);
            Thread thread = (Thread)p.get("thread");
            if (thread.isAlive())
            {
                PlaybackClient pb = (PlaybackClient)p.get("playback");
                pb.prepareToStop();
                stopped++;
            }
        }
    }

    /**
     * Drops each entry whose thread has ended, which keeps the table from growing as clients
     * finish.
     */
    public synchronized void closeAllInactivePlaybacks()
    {
        for(Enumeration e = playbacks.keys(); e.hasMoreElements(); )
        {
            String id = (String) e.nextElement();
            Hashtable p = (Hashtable) playbacks.get(id);
            Thread thread = (Thread) p.get("thread");
            if (!thread.isAlive())
            {
                closePlayback(id);
            }
        }
    }
	
    /**
     * Tells the client to stop, disposes its window if one was stored, and removes the entry; an
     * unknown id is ignored.
     */
    public synchronized void closePlayback(String id)
    {
        if(!playbacks.containsKey(id) ) return;
        Hashtable p = (Hashtable)playbacks.get(id);
        PlaybackClient pb = (PlaybackClient)p.get("playback");
        pb.prepareToStop();
        if(p.get("frame") != null) ((PlaybackFrame)p.get("frame")).dispose();
        playbacks.remove(id);
    }
	
    /**
     * Each new client gets a fresh id from newId; a count of 0 or less starts none.
     */
    protected synchronized void startPlaybacks(int playbacksCount, long c, long t)
    {
        for(int i=0; i < playbacksCount; i++){
            String id = newId();
            startPlayback(id, c, t);
        }
    }

    /**
     * Creates, starts and records one client thread; an id that is null or already in use is
     * replaced by a new one.
     */
    public synchronized void startPlayback(String id, long c, long t){
        // These need to be in the hashtable
        Thread thread = null;
        PlaybackClient pb = null;
        PlaybackFrame outFrame = null;
        // Reopens the append gate so the new client's lines are gathered.
        _areActivePlaybacks = true;

        String theId;
        if(playbacks.containsKey(id) || id == null) theId = newId();
        else theId = id;
	
        pb = new PlaybackClient(theId, args, null, this);
        // Each client is handed a clone of the shared recording rather than the recording itself.
        pb.setRecording((Recording)recording.clone());
        pb.setTime(t);
        pb.setCount(c);
	
        // The thread is named after the playback id.
        thread = new Thread(pb, theId);
        if(thread == null){
            _printToErrorArea("Exception : No More Thread !");
            if(!_noClientWindow) 
                outFrame.dispose();
            return;
        }
        thread.start();

        // Store it to allow to stopPlayback it
        Hashtable p = new Hashtable();
        p.put("playback", pb);
        p.put("thread", thread);
        // run sets _noClientWindow, so clients it starts never get a frame entry.
        if(!_noClientWindow) p.put("frame", outFrame);
        playbacks.put(theId, p);
    }
	
    /**
     * Counts entries whose thread is still alive; finished entries that are not yet closed are
     * excluded.
     */
    public synchronized int runningPlaybacks(){
        int i = 0;
        String id;
        for(Enumeration e = playbacks.keys(); e.hasMoreElements(); ){
            id = (String)e.nextElement();
            Hashtable p = (Hashtable)playbacks.get(id);
            Thread thread = (Thread)p.get("thread");
            if (thread.isAlive())
            {
                i++;
            }
        }
        return i;
    }

    /**
     * Fetches the page at manURL and collects each <param name="N" value="V"> tag into a
     * name-to-value table; any failure here, including a malformed URL, ends the process.
     */
    public static Hashtable getInterestingData(String manURL)
    {
        int separ = 0;
        int separ2 = 0;
        int separ3 = 0;
        int separ4 = 0;

        InputStream reader = null;
        byte[] theBytes = null;
        Hashtable parameters = new Hashtable();
        try
        {
            _url = new URL(manURL);
            URLConnection connection = _url.openConnection();
            // With no known length, the whole stream is read by Recording.readAllBytes; otherwise
            // reads loop until size bytes arrive or the stream ends early.
            int size = connection.getContentLength();
            reader = connection.getInputStream();
            if (size <= 0)
            {
                try
                {
                    theBytes = Recording.readAllBytes(reader);
                }
                catch (Exception e)
                {
                    System.err.println("Exception occured while getting parameters: "+e.getMessage());
                    e.printStackTrace(System.err);
                }
            }
            else
            {
                try
                {
                    theBytes = new byte[size];
                    int offset = 0;
                    while (offset < size)
                    {
                        int n = reader.read(theBytes, offset, size - offset);
                        if (n < 0) break;
                        offset += n;
                    }
                }
                catch (Exception e)
                {
                    System.err.println("Exception occured while getting parameters: "+e.getMessage());
                    e.printStackTrace(System.err);
                }
            }
            reader.close();

            // The bytes are decoded with the platform default charset.
            String res = new String(theBytes);
            int myindex = 0;

            // <param name="..." value="..."></param>
            String delim = "<param name=\"";
            String delim2 = "\" value=\"";
            String delim3 = "\"></param>";
            String delim4 = "\">";

            get_parameters: while (true)
            {
                // When indexOf returns -1, adding delim.length() leaves separ below
                // delim.length(); that is how the loop ends once no further tag is found.
                separ = res.indexOf(delim, myindex) + delim.length();
                if (separ < delim.length())
                {
                    break get_parameters;
                }
                else
                {
                    separ2 = res.indexOf(delim2, separ);
                    separ3 = res.indexOf(delim3, separ);
                    // a parameter without a value is skipped
                    if (separ3 != -1 && separ3 < separ2)
                    {
                        myindex = separ3;
                        continue get_parameters;
                    }                    
                    String name = res.substring(separ, separ2);
                    separ4 = separ2 + delim2.length();
                    separ2 = res.indexOf(delim4, separ4);
                    // The value runs to the next quote-and-bracket, so <param name="httpPort"
                    // value="8080"> stores httpPort as 8080, and scanning resumes from that point.
                    String value = res.substring(separ4, separ2);
                    parameters.put(name, value);
                    myindex = separ2;
                }
            }
            System.out.println("\nExtracted parameters are "+parameters+"\n");
            return parameters;
        }
        catch (Throwable e)
        {
            System.err.println("Error while connecting to URL: "+e.getMessage());
            e.printStackTrace(System.err);
            System.exit(1);
        }

        return parameters;
    }

    /**
     * Returns true iff the first bytesToCompare bytes of byteArray are equal to the bytes of bytesToMatch.
     * Assumes that bytesToCompare is not more than the length of either array.
     */

    private static boolean byteArrayStartsWith(byte[] byteArray, byte[] bytesToMatch, int bytesToCompare) {
        int i;

        for (i=0 ; i < bytesToCompare ; i++) {
            if (byteArray[i] != bytesToMatch[i]) return false;
        }

        return true;
    }

    public static String listen(DatagramSocket s)
    {
        try {
            byte[] httpBytes;
            byte[] stopBytes;

            // UTF8 is tried first, with the default charset as fallback.
            try {
                httpBytes = "http://".getBytes("UTF8");
                stopBytes = "STOP".getBytes("UTF8");
            } catch(UnsupportedEncodingException e) {
                httpBytes = "http://".getBytes();
                stopBytes = "STOP".getBytes();
            }

            int httpLength = httpBytes.length;
            int stopLength = stopBytes.length;
	    
            // receive cuts datagrams longer than 1000 bytes to the buffer size.
            byte[] incomingData = new byte[1000];
            DatagramPacket p = new DatagramPacket(incomingData, incomingData.length);

            while(s != null) {
                try {
                    // receive shrinks the packet length to the size of the last datagram, so the
                    // length is reset before each call.
                    p.setLength(incomingData.length);
                    s.receive(p);

                    System.out.println("Received Datagram: " + new String(p.getData(), 0, p.getLength()));

                    if (byteArrayStartsWith(p.getData(), httpBytes, httpLength))
                        return new String(p.getData(), 0, p.getLength());

                    else if (byteArrayStartsWith(p.getData(), stopBytes, stopLength))
                        return "STOP";
                }
                catch(IOException e) {
                    // Receive errors are logged and listening continues.
                    System.err.println("Error receiving packet: "+e+" (ignored)");
                }
            }
            System.out.println("listen thread exiting");
            return null;
        }
        catch(Throwable e){
            // Any other error closes the socket and ends the process.
            s.close();
            System.err.println("Listen thread exiting with exception: "+e);
            e.printStackTrace(System.err);
            System.exit(1);
            return null;
        }
    }


}
