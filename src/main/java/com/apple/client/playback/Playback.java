package com.apple.client.playback;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;

/**
 * Plays back recorded sessions.
 * 
 * Initialize the Playback class and call
 * <code> run() </code> to playback a recording.
 * Command line arguments :\n
 * <ul>
 * <li> -h <host>  </i>            : the host name or ip address <i>(default localhost)</i> \n
 * <li> -p <prefix> </i>           : the prefix for the request URLs <i>(default /cgi-bin/WebObjects)</i>\n
 * <li> -port <number> </i>        : the port number to send the requests to <i>(default 80)</i> \n
 * <li> -c <number> </i>           : the number of requests to send <i>(default infinity)</i>\n
 * </li> -t <number> </i>          : the amount of time to playback <i>(default infinity)</i>\n
 * <li> -s <number> </i>           : the time in seconds to sleep between playback steps <i>(default 0)</i> \n
 * <li> -r <dir> </i>              : the path the recording directory\n
 * <li> -z <dir> </i>              : the URL of a zip file of a recording directory\n
 * <li> -u <url> </i>              : request only the specified url over and over\n
 * <li> -d                         : send debugging information to standard out <i>(default off)</i> \n
 * <li> -w                         : use wildcard-aware response matching <i>(default off)</i> \n
 * <li> -max <count>               : max number of consecutive failures before quitting </i>\n
 * <li> -connectTo <timeout>       : number of seconds to try and connect to a server before timing out
 * <li> -readTo <timeout>          : number of seconds to read a response from a server before timing out
 * <li> -id <id>                   : ID of development app through HTTP adaptor
 * <li> -quiet                     : no initialization output
 * <li> -useErr                    : failures are logged with println to System.err instead of System.out
 * </li>
 **/
public class Playback implements Runnable
{
	public static String HelpArg = "-help";
	public static String PrefixArg = "-p";
	public static String HostNameArg = "-h";
	public static String PortArg = "-port";
	public static String CountArg = "-c";
	public static String TimeArg = "-t";
	public static String SleepArg = "-s";
	public static String DiffArg = "-diff";
	public static String DebugArg = "-d";
	public static String WildcardArg = "-w";
	public static String RecordingArg="-r";
	public static String ZippedRecordingArg="-z";
	public static String URLRecordingArg="-u";
	public static String FailuresDirArg="-fail";
	public static String FailuresMaxArg="-max";
	public static String ConnectToArg="-connectTo";
	public static String ReadToArg="-readTo";
	public static String IDArg="-id";
	public static String QuietArg="-quiet";
	public static String ErrArg="-useErr";
	
	protected String _httpHost;
	protected String _newPrefix;
	protected int _httpPort;
	protected int _sleepTime;
	// in seconds
	protected long _time; 
	// in milli-seconds
	protected long _stepsTime;
	protected long _count;
	protected boolean _debug=true;
	protected boolean _wildcardMatching;
	protected int _diff=10;
	protected Recording _recording;	
	protected URL _url;
	protected String _failedDir = null;
	protected int _maxConsecutiveFailures = -1;
	protected int _connectTo = 60;
	protected int _readTo = 60;
	protected String _id = "";
	protected boolean _quiet = false;
	protected boolean _useErr = false;
	
	private HTTPResponse _lastResponse = null;
	protected FailedResponse _lastBadResponse = null;
	protected boolean _lastStepFailed=false;
	// in milli-seconds
	protected long _lastStepTime=0;
	protected int _totalFailed=0;
	protected int _totalRequestsSent=0;
	protected int _consecutiveFailures=0;
	public String servletCookie=null;
	
    /** Help message. **/
	public static String helpMessage() {
		StringBuffer message = new StringBuffer("Usage: java Playback [-options] ["+RecordingArg+" <recording dir> | "+ZippedRecordingArg+" <zip url> | "+URLRecordingArg+" <url>]\n\nwhere options include:\n");
		message.append("\t"+HostNameArg+" <hostname>\t\tset the host to send the requests to\n\t\t\t\t(default localhost)\n");
		message.append("\t"+PrefixArg+" <prefix>\t\tset the prefix (default /cgi-bin/WebObjects)\n");
		message.append("\t"+PortArg+" <port>\t\tset the port the requests are sent to\n\t\t\t\t(default 80)\n");
		message.append("\t"+CountArg+" <count>\t\tlimit the number of requests sent\n\t\t\t\t(default infinite)\n");
		message.append("\t"+TimeArg+" <time>\t\tlimit the time during which requests are sent\n\t\t\t\t(default infinite)\n");
		message.append("\t"+SleepArg+" <sleep time>\t\tset interval between requests in sec\n\t\t\t\t(default 0)\n");
		message.append("\t"+DiffArg+" <percents>\tset percents diff between received\n\t\t\t\tand recorded response sizes\n\t\t\t\t(default 5% - 0% turns on wildcarding)\n");
		message.append("\t"+DebugArg+"\t\t\tset debugging (default off)\n");
		message.append("\t"+WildcardArg+"\t\t\tuse wildcard-aware response-matching\n\t\t\t\t(default off)\n");
		message.append("\t"+RecordingArg+" <recording dir>\tset the recording dir\n\t\t\t\t(either " + RecordingArg+", "+ZippedRecordingArg+" or "+URLRecordingArg+" must be specified)\n");
		message.append("\t"+ZippedRecordingArg+" <zip url>\t\tset the url to a zipped recording dir\n\t\t\t\t(either "+RecordingArg+", "+ZippedRecordingArg+" or "+URLRecordingArg+" must be specified)\n");
		message.append("\t"+URLRecordingArg+" <url>\t\trequest the same url over and over\n\t\t\t\t(either " + RecordingArg+", "+ZippedRecordingArg+" or "+URLRecordingArg+" must be specified)\n");
		message.append("\t"+FailuresDirArg+" <dir>\t\twrites any failed responses\n\t\t\t\tin the specified directory\n");
		message.append("\t"+FailuresMaxArg+" <count>\t\texits after specified number\n\t\t\t\tof consecutive failed responses\n");
		message.append("\t"+ConnectToArg+" <timeout>\tseconds to try and connect before timing out\n\t\t\t\t(default 60)\n");
		message.append("\t"+ReadToArg+" <timeout>\tseconds to read a response before timing out\n\t\t\t\t(default 60)\n");
		message.append("\t"+IDArg+" <id>\t\tdevelopment instance ID through the HTTP adaptor\n\t\t\t\t(typically the negative port number of the instance)\n\t\t\t\t(defaults to nothing)\n");
		message.append("\t"+QuietArg+" \t\t\tno initialization output\n");
		message.append("\t"+ErrArg+" \t\tfailures are logged to stderr instead of stdout\n");
		return message.toString();
	}

	public static void main(String args[]) {
		Playback instance = null;
		Hashtable initArgs = new Hashtable();
		int nbArgs = args.length;

		if(args.length==0) {
			System.out.println(helpMessage());
			System.exit(0);
		}

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(DebugArg)) {
				initArgs.put(DebugArg,"");
			} else if (args[i].equalsIgnoreCase(WildcardArg)) {
				initArgs.put(WildcardArg,"");
			}
			else if (args[i].equalsIgnoreCase(QuietArg)) {
				initArgs.put(QuietArg,"");
			}  
			else if (args[i].equalsIgnoreCase(ErrArg)) {
				initArgs.put(ErrArg,"");
			} 
			else if (args[i].equalsIgnoreCase(HelpArg)) {
				System.out.println(helpMessage());
				System.exit(0);
			}
			else if (i+1<nbArgs){
				initArgs.put(args[i],args[i+1]);
				i++;
			}
		}

		if (!initArgs.containsKey(QuietArg))
			System.out.println("========= STARTING PLAYBACK TOOL ========");

		try {
			instance = new Playback(initArgs);
		} catch (Throwable exc) {
			System.err.println("Error : " + exc.getMessage());
			exc.printStackTrace(System.err); 
			System.exit(0);
		}

		// do not want to spawn a new thread (calling start) 
		instance.run();

	}
	
	/**
	 * Failure lines go to stderr only when -useErr was given; passes always go to stdout.
	 */
	public void println(String message, boolean useErrStream) {
		if (useErrStream) {
			System.err.println(message);
		} else {
			System.out.println(message);
		}
	}

	public Playback() {

	}

	public Playback(Hashtable initArgs) {
		this();
		String zipURL = null;
		String recordingDir=null;
		_time=0;
		_count=0;
		_httpPort=0;
		_sleepTime=0;
		_diff=0;

		try {
			_quiet = initArgs.containsKey(QuietArg)?true:false;
			_useErr = initArgs.containsKey(ErrArg)?true:false;						
			// Flags are stored with empty values, so only their presence is tested. This overrides
			// the field's default of true.
			_debug = initArgs.containsKey(DebugArg)?true:false;
			if(_debug && !_quiet)
				System.out.println("Arguments: " + initArgs);

			// host
			if (initArgs.containsKey(HostNameArg)) 
				_httpHost = (String)initArgs.get(HostNameArg);
			else
				_httpHost="localhost";

			// prefix
			if (initArgs.containsKey(PrefixArg)) 
				_newPrefix = (String)initArgs.get(PrefixArg);
			else
				_newPrefix = "/cgi-bin/WebObjects";

			// port
			if (initArgs.containsKey(PortArg)) {
				String portString = (String)initArgs.get(PortArg);
				if (portString.length() > 0)
					_httpPort = Integer.parseInt(portString);
			} 
			// A missing, empty or non-positive port falls back to 80.
			if (_httpPort <= 0)
				_httpPort = 80;

			if(!_quiet)
				System.out.println("URL base is http://"+_httpHost+":"+_httpPort+_newPrefix);

			// count
			if (initArgs.containsKey(CountArg)) {
				String countString = (String)initArgs.get(CountArg);
				if (countString.length() > 0)
					_count = Long.parseLong(countString);
			} 
			if (_count<=0) {
				if (!initArgs.containsKey(TimeArg) && !_quiet)
					System.out.println("Playing recording indefinitely.");
				// A count of zero or less is treated as effectively unlimited (10,000,000
				// requests).
				_count = 10000000;
			}

			// time
			if (initArgs.containsKey(TimeArg)) {
				String timeString = (String)initArgs.get(TimeArg);
				if (timeString.length() > 0)
					_time = Long.parseLong(timeString);
			} 
			if (_time<=0) {
				// A time of zero or less is treated as effectively unlimited (10,000,000 seconds).
				_time = 10000000;
			}

			// playback dir, URL zip, or URL
			if (initArgs.containsKey(RecordingArg)) {
				recordingDir = (String)initArgs.get(RecordingArg);
			}
			else if (initArgs.containsKey(ZippedRecordingArg)) {
				zipURL = (String)initArgs.get(ZippedRecordingArg);
			}	
			else if (initArgs.containsKey(URLRecordingArg)) {
				_url = new URL((String)initArgs.get(URLRecordingArg));
			}	
			else if (this.getClass() == Playback.class)
				throw new Exception("Either "+RecordingArg+" <recordingDir> , "+ZippedRecordingArg+" <recordingZip> or "+URLRecordingArg+" <url> must be specified.\n");

			// sleep 
			if (initArgs.containsKey(SleepArg)) {
				String sleepString = (String)initArgs.get(SleepArg);
				if (sleepString.length() > 0)
					_sleepTime = Integer.parseInt(sleepString);
			} 
			if (_sleepTime<=0 && !_quiet) {
				System.out.println("Playing without sleeping.");
				_sleepTime=0;
			}

			// diff 
			if (initArgs.containsKey(DiffArg)) {
				String diffString = (String)initArgs.get(DiffArg);
				if (diffString.length() > 0) {
					// A diff of 0 switches on wildcard matching. The 5% default below still
					// replaces the 0, but size diffing is skipped in wildcard mode.
					_diff = Integer.parseInt(diffString);
					// DIFF -0- ENABLES WILDCARD-AWARE RESPONSE-MATCHING
					if (_diff==0) _wildcardMatching = true;
				}
			}

			// default diff range:  +/- 5%
			if(_diff<=0)
				_diff=5;

			if(!_quiet)
				System.out.println("Diff'ing received and recorded responses to a + or - "+_diff+"% match.");



			// SAVE ANY FAILURES
			if (initArgs.containsKey(FailuresDirArg)) {
				String failuresDir = (String)initArgs.get(FailuresDirArg);
				if (failuresDir.length() > 0) {
					_failedDir = failuresDir;
				}
			} 
			if (!_quiet) {
				if (_failedDir == null)
					System.out.println("Will not save failures.");
				else
					System.out.println("Will save failures in directory "+_failedDir);
			}


			// MAX CONSECUTIVE FAILURES TO REPORT AND RUN
			if (initArgs.containsKey(FailuresMaxArg)) {
				String failuresMaxString = (String)initArgs.get(FailuresMaxArg);
				if (failuresMaxString.length() > 0) {
					_maxConsecutiveFailures = Integer.parseInt(failuresMaxString);
					// A given maximum of 0 is raised to 1, so the run stops at the first failure.
					// A negative value becomes 0 below, which disables the limit.
					if (_maxConsecutiveFailures == 0) _maxConsecutiveFailures++;
				}
			}
			if (_maxConsecutiveFailures <= 0) _maxConsecutiveFailures=0;

			// USE WILD CARDS
			//
			// unless already turned on by a zero diff, only when specifically requested
			if (!_wildcardMatching)
				_wildcardMatching = initArgs.containsKey(WildcardArg);


			// How long to try and connect to a server
			if (initArgs.containsKey(ConnectToArg)) {
				String duration = (String)initArgs.get(ConnectToArg);
				if (duration != null && duration.length()>0) {
					_connectTo = Integer.parseInt(duration);
				}
			}
			// These timeouts are static and so apply to every HTTPConnection in the process.
			HTTPConnection.connectTimeout = _connectTo;


			// How long to read a response from a server
			if (initArgs.containsKey(ReadToArg)) {
				String duration = (String)initArgs.get(ReadToArg);
				if (duration != null && duration.length()>0) {
					_readTo = Integer.parseInt(duration);
				}
			}
			HTTPConnection.readTimeout = _readTo;


			// Identify the app (for HTTP adaptors)
			if (initArgs.containsKey(IDArg)) {
				String id = (String)initArgs.get(IDArg);
				if (id != null && id.length()>0) {
					_id = id;
				}
			}
			// The application ID is set statically on HTTPRequest for all requests.
			HTTPRequest.setAppID(_id);



		} catch(Throwable exc) {
			System.err.println("Error: "+exc.getMessage());
			System.out.println(helpMessage());
			System.exit(0);
		}

		// create the recording
		try {
			if (zipURL !=null)
				_recording = Recording.getURLZippedRecording(zipURL,_quiet);
			else if (recordingDir!=null)
				_recording = Recording.getLocalDirRecording(recordingDir,_quiet);
		} catch (Throwable e) {
			System.err.println("Error while loading recording : "+e.getMessage());
			if (_debug)
				e.printStackTrace(System.err);
			System.exit(0);
		}
	}

	public void setRecording(Recording recording) {
		_recording=recording;
	}

	public void setDebug(boolean aDebug) {
		_debug=aDebug;
	}

	/**
	 * Setting the count to 0 makes both the run loop and the session loop stop before the next
	 * request.
	 */
	public void prepareToStop() {
		_count=0;
	}

	public void setTime(long aTime) {
		_time=aTime;
		// A non-positive time becomes 0, which makes run end without sending anything.
		if(_time<=0)
			_time=0;
	}

	public void setCount(long aCount) {
		_count=aCount;
		// A non-positive count becomes 100000 here, not the 10,000,000 the constructor uses.
		if(_count<=0)
			_count=100000;
	}

	public void playSingleURL() {
		int actualLength=0;
		_lastStepFailed=false;
		try {
			byte[] responseData = null;
			if(_debug)
				System.out.println(_url.toString());
			// Storing the negated start time and later adding the end time leaves the elapsed
			// milliseconds. For example, a start of -1000 plus an end of 1250 gives 250 ms.
			_lastStepTime = -new Date().getTime();

			URLConnection urlConnection = _url.openConnection();

			actualLength=urlConnection.getContentLength();
			InputStream responseStream = urlConnection.getInputStream();

			// A length of zero or less, such as -1 when the server sends none, makes the whole
			// stream be read to find the size.
			if (actualLength<=0) {
				try {
					responseData=Recording.readAllBytes(responseStream);
					actualLength = responseData.length;
				} catch (Exception e) {
					String message="Exception occured while reading response: "+e.getMessage();
					_lastStepFailed=true;
					System.err.println(message);
				}
			} else {
				try {
					responseData = new byte[actualLength];
					Recording.read(responseStream, responseData, 0, actualLength);
				} catch (Exception e) {
					_lastStepFailed=true;
					System.err.println("Exception occured while reading response: "+e.getMessage());
				}
			}
			responseStream.close();
			if(!_lastStepFailed) {
				_lastStepTime += new Date().getTime();
				String aResponse = new String(responseData);
				if(_debug) {
					if(aResponse!=null) {
						System.out.println(aResponse);
					}
					else
						System.out.println("null response !");
				}
				_lastStepFailed=false;
			}
		} catch (Throwable exc) {
			System.err.println("Error : " + exc.getMessage());
			exc.printStackTrace(System.err); 
			_lastStepFailed=true;
			_lastStepTime=0;
		}

		if(_lastStepFailed) {
			_lastStepTime=0;
			println(_totalRequestsSent+": Request "+_totalRequestsSent+" . FAILED (" +new Date().toString()+")", _useErr);
			_totalFailed++;
			registerConsecutiveFailures();
		} else {
			int tmpAvg=0;
			// The average covers passed requests only. For example, 3000 ms over 3 passes gives
			// 1000, printed as 1.0 sec. Equal totals would divide by zero, so they give 0.
			if(_totalRequestsSent==_totalFailed)
				tmpAvg=0;
			else
				tmpAvg = (int)(_stepsTime/(1.0*_totalRequestsSent-_totalFailed));
			StringBuffer aNewString = new StringBuffer("Request "+_totalRequestsSent+" - "+_lastStepTime/1000.0+" sec. Average "+tmpAvg/1000.0+" Bytes "+actualLength);
			aNewString.append(" PASSED.");
			_consecutiveFailures=0;
			println(aNewString.toString(),false);
			_stepsTime+=_lastStepTime;
		}
		try {
			// _sleepTime is in seconds, and Thread.sleep expects milliseconds.
			Thread.sleep(_sleepTime*1000);
		} catch (Exception e) {
		}
	}

    /**
     * Runs the playback in the current thread, looping until the count
     * or the time limit is reached.
     **/
	public void run() {
		_totalFailed=0;

		long startTime = new Date().getTime();

		// Neither a recording nor a single URL was set, so there is nothing to play.
		if(_recording==null && _url==null) {
			System.err.println("No recording : cannot playback. Did you check your java applet permissions ? See documentation.");
			return;
		}
		System.out.println("---- Beginning New Playback ("+(new Date().toString())+") ----");

		// Each pass of this loop is one session or one URL request, but playOneSession also
		// advances _totalRequestsSent for every step it plays, so _count limits requests, not
		// sessions. _time is in seconds, hence the factor of 1000 against the millisecond clock.
		for(_totalRequestsSent=0;_totalRequestsSent<_count && new Date().getTime()-startTime<1000*_time;_totalRequestsSent++) {
			// plays back one session of the recording
			if (_url==null)
				playOneSession();
			else
				playSingleURL();
		}

		System.out.println("---- Stopping Playback ("+(new Date().toString())+") Failed: "+_totalFailed+" + Total: "+_totalRequestsSent+" ----");
	}

    /**
     * Does the playback by looping through the recording until the
     * recording steps are finished, a step fails, or someone has
     * indicated "prepareToStop"; most of the relevant stats are reported here.
     **/
	void playOneSession() {
		_lastStepTime=0;
		int index=0;
		// This is cleared per session so the first request is not rewritten from the previous
		// session's last response.
		_lastResponse = null;
		int actualLength=0;
		int expectedLength=0;
		
		// The cookie is reset so each session starts without the previous session's servlet
		// cookie.
		servletCookie=null;
		
		if(_debug)
			System.out.println("-------------- Starting one session -------------------------------");
		
		// The count check lets prepareToStop end the session after the current step, not only
		// after the recording runs out.
		while(index<_recording.steps() && _totalRequestsSent < _count) {	
			actualLength = 0;
			expectedLength = 0;
			_lastStepFailed=false;
			_lastBadResponse=null;
			

			runStep(index);	
			
			if(_lastStepFailed) {
				_lastStepTime=0;
				println(_totalRequestsSent+": Request  "+index+" . FAILED (" +new Date().toString()+")", _useErr);
				_totalFailed++;
			} else { // PASSED
				int tmpAvg=0;
				// Same passed-only average as in playSingleURL.
				if(_totalRequestsSent==_totalFailed)
					tmpAvg=0;
				else
					tmpAvg = (int)(_stepsTime/(1.0*_totalRequestsSent-_totalFailed));

				StringBuffer aNewString = new StringBuffer(_totalRequestsSent+": Request "+index+" - "+_lastStepTime/1000.0+" sec. Average "+tmpAvg/1000.0);

				boolean lastFailed=false;
				// In wildcard mode the recording compares the content itself and the size check is
				// skipped, so the Bytes figures stay 0 in any failure message.
				if(_wildcardMatching) {
					if(_lastResponse != null) {
						if( ! _recording.responseAt(index).recordingMatchesActualResponse(_lastResponse) )
							lastFailed=true;
					} else
						lastFailed=true;
				} else {
					if(_lastResponse != null) {
						actualLength = _lastResponse.contentLength();
					} else {
						System.out.println("Last Response was null !");
						actualLength=0;
					}
					
					expectedLength = _recording.responseAt(index).unwildcardedContentLength();
					
					aNewString.append(" Bytes "+actualLength+" / " + expectedLength +" .");
					
					
					// A step passes when the received size is within _diff percent of the recorded
					// size. With an expected size of 1000 and a _diff of 5, any size from 950 to
					// 1050 passes.
					if(actualLength<(expectedLength*(1-0.01*_diff)) || actualLength>(expectedLength*(1+0.01*_diff))) {
						lastFailed=true;
					}
				}
				
				if(lastFailed) {

					aNewString.append(" FAILED (" +new Date().toString()+")");
					_totalFailed++;
					_lastStepFailed=true;
					
					// _failedDir may be null when no failure directory was given.
					_lastBadResponse = new FailedResponse(_lastResponse, index, _totalRequestsSent, "Error: diff'ing failed. Bytes received: "+actualLength+" / Bytes expected: "+expectedLength, _failedDir);

				} else { // CONTENT LENGTH OF RESPONSE(S) MATCH
					aNewString.append(" PASSED.");
					_consecutiveFailures=0;
				}
				println(aNewString.toString(),lastFailed && _useErr);
			}

			index++;

			try {
				Thread.sleep(_sleepTime*1000);
			} catch (Exception exc1) {
				System.err.println(exc1.getMessage());
			}

			// The sleep above still happens after a failure. A failed step then ends this session,
			// and the next pass of run starts a fresh one.
			if(_lastStepFailed) {
				registerConsecutiveFailures();
				break;
			}


			// Only passed steps reach this point, so _stepsTime sums the times of successful
			// requests only.
			_totalRequestsSent++;
			_stepsTime+=_lastStepTime;
		}
		if(!_lastStepFailed) {
			// run() counts the last request of the session itself
			_totalRequestsSent--;
		}
	}

	/**
	 * Does the work of running an individual recording step
	 **/
	void runStep(int stepNumber) {
		HTTPRequest aRequest = _recording.requestAt(stepNumber);

		if(aRequest==null) { // WILL RETURN NULL WHEN NO REQUEST
			if(_debug)
				System.out.println("null request in recording !");
			_lastStepFailed=true;
			_lastStepTime=0;  
			_lastResponse=null;
			return;
		}

		try {
			// The rewrite needs the previous step's response, so it must run before _lastResponse
			// is cleared below.
			aRequest.replaceWebObjectsURI(_newPrefix, _lastResponse, this);
		} catch (Throwable exc) {
			String message = "Error : " + exc.getMessage();
			System.err.println(message); 
			if(_debug)
				exc.printStackTrace(System.err); 
			_lastStepFailed=true;
			_lastStepTime=0;
			_lastResponse=null;
			// No response exists yet at this point, so the failure is recorded with a null
			// response.
			_lastBadResponse = new FailedResponse(null, stepNumber, _totalRequestsSent, message, _failedDir);
			return;
		}

		// clear out old stuffs
		_lastResponse=null;

		// actually send the request
		if(_debug)
			System.out.println("----- REQUEST\n"+aRequest+"\n-------------------------------");  			

		HTTPConnection connection = null;
		try  {
			connection = new HTTPConnection(_httpHost,_httpPort);

			// Same negated-start trick as in playSingleURL. Only the write and read are timed, so
			// building the connection is not counted.
			_lastStepTime = -new Date().getTime();
			connection.write(aRequest);
			_lastResponse = connection.read();
			_lastStepTime += new Date().getTime();

			if(_debug) {
				System.out.println("----- RESPONSE\n"+_lastResponse.toString()+"\n-------------------------------");  			
			}     

			_lastStepFailed=false;
		} catch (Throwable exc) {
			String message = "Error : " + exc.getMessage();
			System.err.println(message); 
			exc.printStackTrace(System.err); 
			_lastStepFailed=true;
			_lastBadResponse = new FailedResponse(_lastResponse, stepNumber, _totalRequestsSent, message, _failedDir);
			_lastStepTime=0;
			_lastResponse=null;  
			return;
		} finally {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * If there has been a failure, increase, check, and handle the number of consecutive fails
	 */
	private void registerConsecutiveFailures(){
		_consecutiveFailures++;
		// A limit of 0 means no limit. Reaching the limit ends the whole process, not just the
		// current session.
		if (_maxConsecutiveFailures > 0 && _consecutiveFailures>=_maxConsecutiveFailures) {
			System.out.println("-- Ending, Too Many Failures ("+(new Date().toString())+") --");
			System.exit(0);					
		}
	}
}
