/*
 * Tracks one run of a test playback: its persisted status, level and start time, a per-host load
 * table and a playback-count history for graphs. willStart resets all runtime state before a run,
 * and willRun restamps the clock and loads the launch schedule for each test case. Each
 * setPlaybacksCountForHost call updates the host table, asks the application to synchronize it and
 * appends points to the history. The history can also be rebuilt from stored callbacks when it was
 * never built in memory. endTime and secondsUntilEndOfTestPlayback estimate completion from test
 * case durations, and saveArchiveNamed stores the status and a composite chart image.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.plot.GIFImage;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;

public class Result extends EOCustomObject {

	/**
	 * Start time in milliseconds since the epoch, kept as a BigDecimal; the history and endTime
	 * code subtract it from current or callback times.
	 */
	protected BigDecimal startedAt;
	protected Number status;
	/**
	 * Index into the playback's ordered test sequence; endTime starts summing durations from this
	 * index.
	 */
	protected Number level;
	protected Number id_Result;
	protected TestPlayback testPlayback;
	protected NSMutableArray callBacks;
	
	protected NSMutableArray runningTestsSchedule;   // ordered sequence of launches for the current testCase
		
	/**
	 * Values are counts stored as decimal strings, so currentPlaybacksCount has to parse them back
	 * to int.
	 */
	protected NSMutableDictionary hostsLoadTable;      // hosts names as key and playbacksCount as stored objects
	/**
	 * Each element is a two-string array [seconds since start, playback count]; consecutive pairs
	 * form a step graph.
	 */
	protected NSMutableArray playbacksCountHistory;    // to store information for plotting the 'running tests' graph

	// Properties for plotting tests results ---------------------------------------------------------------
	protected TestResultPlotter testResultPlotter;

	/**
	 * Status codes run from -2 to 2 so that adding 2 gives an index into _statusStrings.
	 */
	public static final int FAILED = -2;
	public static final int COMPLETED = -1;
	public static final int OFF = 0;
	public static final int STARTING = 1;
	public static final int RUNNING = 2;
	
	public static int DoNothing = 0;
	public static int StopAllPlaybacksNow = -10000;

private static String[] _statusStrings = { "Failed", "Completed", "Off", "Starting", "Running" };


public Result() {}

public Result(EOEditingContext context, EOClassDescription classDescription, EOGlobalID globalID) {
	super(context, classDescription, globalID);
}
/*=========================================================================================================================================
	Lazy accessor to testResultPlotter
=========================================================================================================================================*/
public TestResultPlotter testResultPlotter() {
	if (testResultPlotter == null) {
		testResultPlotter = new TestResultPlotter(this);
	}
	return testResultPlotter;
}
public String toString() {
	return "< " + super.toString() + " schedule=" + runningTestsSchedule + " >";
}


	public Result ( NSCoder coder ) {}

		public NSArray runningTestsSchedule() {return runningTestsSchedule;}

		public BigDecimal startedAt() { willRead(); return startedAt; }
		public void setStartedAt(BigDecimal value) { willChange(); startedAt = value; }
	
		public Number status() { willRead(); return status; }
		public void setStatus(Number value) { willChange(); status = value; }
	
		/**
		 * Shifts the status code by 2 to index the names array: RUNNING (2) gives index 4,
		 * "Running", and FAILED (-2) gives index 0, "Failed".
		 */
		public String statusString() { return _statusStrings[status().intValue() + 2]; }
		
		public Number level() { willRead(); return level; }
		public void setLevel(Number value) { willChange(); level = value; }
	
		protected BigDecimal currentTestCaseStartedAt;
		public BigDecimal currentTestCaseStartedAt() { return currentTestCaseStartedAt; }
		public void setCurrentTestCaseStartedAt(BigDecimal value) { currentTestCaseStartedAt=value; }
	
	
		// Runtime things
		protected TestCase currentTestCase;
	
/** Called when calling Start
*/
public void willStart () {
    if (((Application)WOApplication.application()).PBMDebugEnabled)
        System.out.println("<Result | willStart()>"); 
    // Clears the per-run collections so that nothing from an earlier run leaks into counts,
    // schedule or graph.
    callBacks = new NSMutableArray();
	runningTestsSchedule = new NSMutableArray();
    setStatus(new Integer(STARTING));
    setLevel(new Integer(0));
	setStartedAt(null);
	hostsLoadTable = new NSMutableDictionary();
	// Seeds the history with the single point ["0","0"], which
	// addCurrentCountToPlaybacksCountHistory needs as a previous point to extend.
	_initializePlaybacksCountHistory();
}

/** Called when starting __each__ test case.
*/
public void willRun () {
	// One timestamp is shared by the result start and the current test case start, so both clocks
	// agree for this test case.
	BigDecimal now = BigDecimal.valueOf(new Date().getTime());
	setStatus(new Integer(RUNNING));
	startedAt = now;
	setCurrentTestCaseStartedAt(now);
	// Build the schedule of launches for the current test case

	setScheduleForCurrentTestCase( currentTestCase().scheduleForAllPlaybackLaunches() );
}


public Number id_Result() { willRead(); return id_Result; }
public void setId_Result(Number value) { willChange(); id_Result = value; }

public TestPlayback testPlayback() { willRead(); return testPlayback; }
public void setTestPlayback(TestPlayback value) { willChange(); testPlayback = value; }

public NSArray callBacks() { willRead(); return callBacks; }
public void setCallBacks(NSMutableArray array) { willChange(); callBacks = array;}
public void addToCallBacks(CallBack object) { willChange(); callBacks.addObject(object); }
public void removeFromCallBacks(CallBack object) { 	}


public void setScheduleForCurrentTestCase(NSMutableArray aSchedule) { runningTestsSchedule = aSchedule; }
public NSMutableArray scheduleForCurrentTestCase() { return runningTestsSchedule; }


/*========================================================================================================
	Accessing current test case
========================================================================================================*/

public TestCase currentTestCase() { return currentTestCase; }
public void setCurrentTestCase(TestCase value) {
	currentTestCase = value;
	// Stamps the test case start; endTime then measures from this moment instead of the overall
	// startedAt.
	setCurrentTestCaseStartedAt(BigDecimal.valueOf(new Date().getTime()));
}


/*========================================================================================================
	Hosts load management
========================================================================================================*/

/**
 * Hosts load table maps host names to their playbacks count, stored as strings.
 */
public NSDictionary hostsLoadTable() { return hostsLoadTable; }
/**
 * Sums the string counts of every host in the table; it returns 0 when the table has not been
 * created yet.
 */
public int currentPlaybacksCount () {
	int playbacksCount = 0;
	if (hostsLoadTable != null) {
		Enumeration counts = hostsLoadTable.objectEnumerator();
		while (counts.hasMoreElements()) playbacksCount += Integer.parseInt((String)counts.nextElement());
	}
	return playbacksCount;
}

	public void setPlaybackControllerStartedOnHost(String aHost, int aPlaybacksCount) {
		setPlaybacksCountForHost ( aHost, aPlaybacksCount );
	}
	
	public void resetAllHostsPlaybackCount() {
		if ( hostsLoadTable != null ) {
			hostsLoadTable.removeAllObjects();
			((Application)WOApplication.application()).synchronizeHostsLoadTable();
		}
	}
	


public void setPlaybacksCountForHost(String aHost, int aPlaybacksCount) {
	// A count of zero or less removes the host entry instead of storing it, so idle hosts drop out
	// of hostsList.
	if (aPlaybacksCount > 0)
		hostsLoadTable.setObjectForKey(aPlaybacksCount+"", aHost);
	else {
		NSMutableArray keys = new NSMutableArray(); keys.addObject(aHost);
		hostsLoadTable.removeObjectsForKeys(keys);
	}
	((Application)WOApplication.application()).synchronizeHostsLoadTable();

	// Every load change is recorded, so the running-tests graph reflects each update.
	addCurrentCountToPlaybacksCountHistory();
}

/** Called every time we change the hostsLoadTable to update our data used to plot the graph
*/
public int addCurrentCountToPlaybacksCountHistory () {
	// Points are only appended while the status is RUNNING; the current total is returned either
	// way.
	int currentCount = currentPlaybacksCount();
	NSMutableArray history = (NSMutableArray)playbacksCountHistory();
	if (status().intValue() == RUNNING) {
		// No need to keep this if result is no longer running.
		if (history.count() != 0 && ((NSArray)history.lastObject()).count() != 0) {
			// Whole seconds elapsed since startedAt, truncated by the cast.
			long now = (long)((new Date().getTime()-startedAt().longValue())/1000.0);
			String last = (String)((NSArray)history.lastObject()).objectAtIndex(0);
			NSMutableArray lastPeriod = new NSMutableArray();
			// Adds a vertical step at the previous time up to the new count, then a horizontal
			// segment to now. For example, with history [["0","0"]], a count of 3 at 30s appends
			// ["0","3"] and ["30","3"].
			lastPeriod.addObject(last); lastPeriod.addObject(currentCount+"");
			history.addObject(lastPeriod);
			NSMutableArray newPeriod = new NSMutableArray();
			newPeriod.addObject(now+""); newPeriod.addObject(currentCount+"");
			// When now is 0, only the vertical point is kept, so two points never share time 0 for
			// the same period.
			if (now > 0) history.addObject(newPeriod); // Handle special case where we have two points at the same time of a period.
		}
	}
	return currentCount;
}


private void _initializePlaybacksCountHistory () {
	playbacksCountHistory = new NSMutableArray();
	NSMutableArray initialPeriod = new NSMutableArray();          // A period is defined by two points
	initialPeriod.addObject("0"); initialPeriod.addObject("0");
	playbacksCountHistory.addObject(initialPeriod);  // add the first period
}

public NSArray playbacksCountHistory () {
	if (playbacksCountHistory == null) {
		// Lazily rebuilds the history from persisted callbacks when no run has initialized it in
		// memory.
		playbacksCountHistoryFromCallbacks();
	}
	return playbacksCountHistory;
}
public NSArray playbacksCountHistoryFromCallbacks () {

	if (playbacksCountHistory == null) {
		_initializePlaybacksCountHistory();
		if (callBacks != null) {
			NSMutableDictionary playbacksCountByHost = new NSMutableDictionary();
			NSMutableArray sortOrderings = new NSMutableArray();
			sortOrderings.addObject(new EOSortOrdering("startTime",EOSortOrdering.CompareAscending));
			// Callbacks are replayed in ascending startTime order, so the per-host totals evolve
			// chronologically.
			NSArray cbs = EOSortOrdering.sortedArrayUsingKeyOrderArray(callBacks,sortOrderings);
			String last; NSMutableArray lastPeriod, newPeriod;
			if (startedAt() != null) {  // Only display information if testCase has started 
				long before = startedAt().longValue();
				for (int i=0;i<cbs.count();i++) {
					CallBack cb = (CallBack)cbs.objectAtIndex(i);
					Host host = cb.host();
					// Callbacks without a host or an end time are skipped and add no points.
					if (host != null && cb.endTime() != null) {         // Host may be null if deleted
						long now_long = cb.endTime().longValue()-before;
						String host_string = host.hostid();
						if (host_string != null) {
							Number playbacksCount = cb.playbacksCount();
							if (playbacksCount != null) {
								// Keeps only the latest count per host; a callback with a null
								// count still adds points using the previous totals.
								playbacksCountByHost.setObjectForKey(playbacksCount, host_string);
							}
							// Calculate currentPlaybacksCount
							Enumeration hostKeys = playbacksCountByHost.keyEnumerator();
							int currentPlaybacksCount = 0;
							while (hostKeys.hasMoreElements()) currentPlaybacksCount += ((Number)playbacksCountByHost.objectForKey(hostKeys.nextElement())).intValue();
							
							// End calculate currentPlaybacksCount
							last = (String)((NSArray)playbacksCountHistory.lastObject()).objectAtIndex(0);
							lastPeriod = new NSMutableArray();
							lastPeriod.addObject(last); lastPeriod.addObject(currentPlaybacksCount+"");
							playbacksCountHistory.addObject(lastPeriod);
							newPeriod = new NSMutableArray();
							// Unlike the live path, the time here is fractional seconds from
							// endTime minus startedAt, e.g. 1500 ms gives "1.5".
							newPeriod.addObject(now_long/1000.0+""); newPeriod.addObject(currentPlaybacksCount+"");
							playbacksCountHistory.addObject(newPeriod);
						}
					}
				}
			}              
		}
	}
	return playbacksCountHistory;
}


public NSArray hostsList () {
	NSMutableArray hostsList = new NSMutableArray();
	if ( hostsLoadTable != null ) {
		Enumeration en = hostsLoadTable.keyEnumerator();
		while (en.hasMoreElements()) hostsList.addObject(en.nextElement());
	}
	return hostsList;
}



/** 
@return approximate endTime of test playback.
Notes : Returns null if <startedAt> is not set.
*/
	public Date endTime() {
		// Each sequence entry is an intermediate object whose "testCase" key holds the TestCase
		// with its duration in seconds.
		NSArray testCases = testPlayback().orderedTestSequence_testCase();
		long now_long; int startLevel = 0;
		if (startedAt() != null) {
			now_long = startedAt().longValue();
			// Once a test case has started, the estimate runs from its start and skips the test
			// cases before the current level. For example, with the current case at level 1 and
			// durations 60, 120 and 30 seconds, the result is that start plus 150000 ms.
			if (currentTestCaseStartedAt() != null) {now_long = currentTestCaseStartedAt().longValue(); startLevel = level().intValue();}
			for (int i=startLevel;i<testCases.count();i++) {
				TestCase tc = (TestCase)((EOEnterpriseObject)testCases.objectAtIndex(i)).valueForKey("testCase");
				now_long += (tc.duration() * 1000L);
			}
			return new Date(now_long);
		}
		else return null;
	}


	public int secondsUntilEndOfTestPlayback () {
		int secondsUntilEnd;
		// Any non-running status reports zero seconds remaining.
		if (status().intValue() != RUNNING) {
			secondsUntilEnd = 0;
		} else {
			Date d = endTime();
			if (d == null) {
				secondsUntilEnd = currentTestCase().duration().intValue();   // Approximation until we start the Result.
			} else {
				// Milliseconds between the estimated end and now, truncated to whole seconds; the
				// value goes negative once the estimate has passed.
				secondsUntilEnd = (int)((d.getTime()-new Date().getTime())/1000L);
			}
		}
		return secondsUntilEnd;
	}


	public void saveArchiveNamed (String fileName, String description, WOSession session) throws Throwable {
		EOClassDescription classDescription = EOClassDescription.classDescriptionForEntityName("ArchivedResult");
		EOEditingContext ec = session.defaultEditingContext();
		
		EOGenericRecord archive = (EOGenericRecord)classDescription.createInstanceWithEditingContext(ec,null);
		
		archive.takeValueForKey(description,"archiveDescription");
		archive.takeValueForKey(fileName,"name");
		archive.takeValueForKey(startedAt(),"startedAt");
		switch (status().intValue()) {
			// Only terminal statuses keep their name; STARTING, RUNNING and OFF are all archived
			// as "Uncomplete".
			case FAILED: case COMPLETED: archive.takeValueForKey(statusString(), "status"); break;
			default: archive.takeValueForKey("Uncomplete", "status"); break;
		}
		// Archiving graphical results of test...
		GIFImage archive_image = new GIFImage(800,400);
		GIFImage sequence_image = testPlayback().testSequencePlotter().plotSequence().gifImage();
		archive_image.copyRect(sequence_image,0,0,sequence_image.width(),sequence_image.height(),0,0);
		// Calling the accessor here creates the plotter lazily, so the later direct uses of the
		// field are non-null.
		GIFImage rate_image = testResultPlotter().plotRate().gifImage();
		archive_image.copyRect(rate_image,0,0,rate_image.width(),rate_image.height(),400,0);
		GIFImage failures_image = testResultPlotter.plotFailures().gifImage();
		archive_image.copyRect(failures_image,0,0,failures_image.width(),failures_image.height(),0,200);
		GIFImage running_image = testResultPlotter.plotPlaybacks().gifImage();
		archive_image.copyRect(running_image,0,0,running_image.width(),running_image.height(),400,200);
		archive.takeValueForKey(new NSData(archive_image.imageData()),"playbacksImage");
		
		// Only inserts the archive into the session's editing context; saving is left to the
		// caller.
		if (archive.editingContext()==null) ec.insertObject(archive);
	}


    public String name() {
        return "Ah Ah Ah YOU called name()";
    }
    public void setName(String value) {
        System.out.println("Ah Ah, YOU tried to set name to '"+value+"'");
    }
		
}
