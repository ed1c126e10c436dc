/*
 * Models a test playback as an enterprise object that owns an ordered sequence of join records,
 * each linking it to a test case, along with hosts, results and an application server. The
 * sequence order comes from each join record's numeric "order" key. startTestInSession creates and
 * saves a Result, then startNextTestCase runs the test case at the result's current level. The
 * level advances while the result is RUNNING, and the test completes after the last step.
 * responseForHost takes a host id and that host's playback count and returns how many playbacks
 * that host should add or drop. That target comes from playbacksThatShouldBeRunningByNow, which
 * can itself move the result on to the next test case.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSMutableArray;

import java.util.Date;
import java.util.Enumeration;

public class TestPlayback extends EOCustomObject{

    protected String testName;
    protected Number id_application;
	protected ApplicationServer applicationServer;

    // To-many relationships
    protected NSMutableArray hosts;
    protected NSMutableArray results;
    protected NSMutableArray testSequence_testCase;

    /**
     * Static, so all instances share one sort ordering; every _init call replaces it with a single
     * ascending sort on "order".
     */
    protected static NSArray keyOrderVector;
	protected TestSequencePlotter testSequencePlotter;

    // Default constructors
    public TestPlayback() {
        _init();
    }

    public TestPlayback(EOEditingContext editingContext, EOClassDescription classDescription, EOGlobalID globalID) {
        super(editingContext, classDescription, globalID);
        _init();
    }

    /**
     * Starts the three to-many arrays empty so the add and remove methods can mutate them straight
     * away, and rebuilds the shared sort ordering.
     */
    private void _init() {
        testSequence_testCase = new NSMutableArray();
        hosts = new NSMutableArray();
        results = new NSMutableArray();
        NSMutableArray keys = new NSMutableArray();
        keys.addObject(new EOSortOrdering("order", EOSortOrdering.CompareAscending));
        keyOrderVector = keys;

    }

    // Initialization from coder
    public TestPlayback(NSCoder coder) {
    }

	/**
	 * Built once from the ordered sequence on first use and then cached, so steps added or removed
	 * later do not reach an existing plotter.
	 */
	public TestSequencePlotter testSequencePlotter() {
		if(testSequencePlotter == null) {
			testSequencePlotter = new TestSequencePlotter(orderedTestSequence_testCase());
		}
		return testSequencePlotter;
	}

    // this - attribute pairs
    public String testName() {
        // willRead fires any pending fault before the field is read, and the setters call
        // willChange first so the editing context records the change.
        willRead();
        return testName;
    }

    public void setTestName(String newTestName) {
        willChange();
        testName = newTestName;
    }

    public Number id_application() {
        willRead();
        return id_application;
    }

    public void setId_application(Number newId_application) {
        willChange();
        id_application = newId_application;
    }
	
	 public ApplicationServer applicationServer() {
		 willRead();
		 return applicationServer;
	 }
	 public void setApplicationServer(ApplicationServer newApplicationServer) {
		 willChange();
		 System.out.println("TestPlayback: setApplicationServer: " + newApplicationServer);
		 applicationServer = newApplicationServer;
	 }


    // this - relationship pairs
    public NSArray hosts() {
        willRead();
        return hosts;
    }

    public void setHosts(NSMutableArray value) {
        willChange();
        hosts = value;
    }

    public void addToHosts(Host aHost) {
        willChange();
        hosts.addObject(aHost);
    }

    public void removeFromHosts(Host aHost) {
        willChange();
        hosts.removeObject(aHost);
    }

	 /**
	  * Gives a fixed placeholder text when no application server is set.
	  */
	 public String applicationServerDescription() {
		 if(applicationServer()!=null)
			 return applicationServer().userPresentableDescription();
		 else return "- None -";
	 }

    public NSArray results() {
        willRead();
        return results;
    }

    public void setResults(NSMutableArray value) {
        willChange();
        results = value;
    }

    public void addToResults(Result aResult) {
        willChange();
        results.addObject(aResult);
    }

    public void removeFromResults(Result aResult) {
        willChange();
        results.removeObject(aResult);
    }

    public NSArray testSequence_testCase() {
        willRead();
        return testSequence_testCase;
    }

    public void setTestSequence_testCase(NSMutableArray value) {
        willChange();
        testSequence_testCase = value;
    }

    /**
     * Returns a sorted array built from the relationship by ascending "order", taken from the
     * shared ordering; the stored relationship array keeps its insertion order.
     */
    public NSArray orderedTestSequence_testCase() {
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(testSequence_testCase(), keyOrderVector);
    }

    public void setOrderedTestSequence_testCase(NSArray value) {
        // intentionally does nothing; the ordered sequence is derived
    }

    /**
     * Takes the last element of the sorted sequence, which has the highest "order", and adds one:
     * orders 0, 1 and 4 give 5, and an empty sequence gives 0, so gaps left by removals are never
     * reused.
     */
    protected int nextOrderForTestSequence_testCase() {
        NSArray teststeps = orderedTestSequence_testCase();
        int maxOrder;
        if(teststeps.count() > 0) {
            maxOrder = ((Number)((EOEnterpriseObject)teststeps.lastObject()).valueForKey("order")).intValue() + 1;
        }
        else {
            maxOrder = 0;
        }
        return maxOrder;
    }

    public void addToTestSequence_testCase(EOEnterpriseObject aTestStep) {
        willChange();
        testSequence_testCase.addObject(aTestStep);
    }

    public void removeFromTestSequence_testCase(EOEnterpriseObject aTestStep) {
        willChange();
        testSequence_testCase.removeObject(aTestStep);
    }

    /**
     * Builds a "TestSequence" join record, gives it the next order and links it to this playback
     * and to the test case; any failure is printed and swallowed, so the caller gets no exception.
     */
    public void addToTests(EOEnterpriseObject testCase) {

        willChange();
        try {
            // create test step
            EOGenericRecord testStep = (EOGenericRecord)EOClassDescription.classDescriptionForEntityName("TestSequence")
                .createInstanceWithEditingContext(this.editingContext(), null);
            // Inserts the record only when this object has an editing context.
            if (this.editingContext() != null) this.editingContext().insertObject(testStep);
            // get next order and assign it
            int maxOrder = nextOrderForTestSequence_testCase();
            testStep.takeValueForKey(new Integer(maxOrder),"order");
            // make the relationships
            testStep.addObjectToBothSidesOfRelationshipWithKey(this, "testPlayback");
            testStep.addObjectToBothSidesOfRelationshipWithKey(testCase, "testCase");
        }
        catch (Throwable ex) {
            System.err.println("Failed adding test to test case sequence. Reason :" + ex);
            ex.printStackTrace(System.err);
        }
    }

    public void removeFromTests(EOEnterpriseObject testStep) {
        willChange();

        try {
            // Both inverse links are cut before the record is deleted; the test case is read from
            // the record itself.
            testStep.removeObjectFromBothSidesOfRelationshipWithKey(this, "testPlayback");
            testStep.removeObjectFromBothSidesOfRelationshipWithKey((EOEnterpriseObject)testStep.valueForKey("testCase"), "testCase");
            if(testStep.editingContext() != null)
                testStep.editingContext().deleteObject(testStep);
        }
        catch (Throwable ex) {
            System.err.println("Failed removing test to test case sequence. Reason :" + ex);
        }
    }

	 //////////////////////////////////////////////////////
	 // Testing
	 //////////////////////////////////////////////////////
		protected void stopTest(WOSession session, Result result) {
			((Session)session).destroyProcessesAndCleanTablesForResult(result.id_Result().toString());
			// Runs after the session has torn down the result's processes and tables, keyed by the
			// result id as a string. It archives the current count, marks the result OFF, zeroes
			// the host counts and then saves; save errors are only logged.
			result.addCurrentCountToPlaybacksCountHistory();
			result.setStatus(new Integer(result.OFF));
			result.resetAllHostsPlaybackCount();
			try {
				((Session)session).tryToSaveChanges();
			} catch (Throwable t) {
				System.err.println("Exception: " + t.getMessage());
				t.printStackTrace(System.err);
			}
		}


		/**
		 * The new Result is linked to this playback and saved before any test case starts. It is
		 * inserted into this playback's editing context only when linking has not already placed
		 * it in one.
		 */
		public Result startTestInSession(WOSession session) throws Exception{
			if ( ((Application)WOApplication.application()).PBMDebugEnabled )
				System.out.println("<TestPlayback>: Starting Test Sequence...");
			Result result;
			result = new Result();
			result.addObjectToBothSidesOfRelationshipWithKey(this,"testPlayback");
			result.willStart();
			if(result.editingContext() == null)
				editingContext().insertObject(result);

			try {
				((Session)session).tryToSaveChanges();
			} catch (Throwable t) {
				System.err.println("Exception: " + t.getMessage());
				t.printStackTrace(System.err);
			}
			addToResults(result);
			if ( ((Application)WOApplication.application()).PBMDebugEnabled )
				System.out.println("<TestPlayback>: Created new Result...");
			((Session)session).addToResultsTable(result);
			// Starts the step at the result's current level; the result is then saved again to
			// persist what that start changed.
			startNextTestCase(session, result);

			try {
				((Session)session).tryToSaveChanges();
			} catch (Throwable t) {
				System.err.println("Exception: " + t.getMessage());
				t.printStackTrace(System.err);
			}
			return result;
		}
		
		public void testCompleted(WOSession session, Result result) {
			stopTest(session, result);
			// stopTest has already set the status to OFF; this overwrites it with COMPLETED before
			// the final save.
			result.setStatus(new Integer(result.COMPLETED));
			if ( ((Application)WOApplication.application()).PBMDebugEnabled )
				System.out.println("<TestPlayback>: Test Completed.");
			try {
				((Session)session).tryToSaveChanges();
			} catch (Throwable t) {
				System.err.println("Exception: " + t.getMessage());
				t.printStackTrace(System.err);
			}
		}
		
		public boolean startNextTestCase(WOSession session, Result result) {
			EOGenericRecord testStep;
			TestCase testCase;
			// The status is read before the level moves, so the first call, made while the result
			// is not yet RUNNING, starts the step at the level the result already holds.
			int status = result.status().intValue(),level ;

			// increment level
			level = result.level.intValue(); 
			if (status == result.RUNNING) { 
				level++;
				// The level is compared with the step count: with 3 steps, a running result at
				// level 2 becomes 3, which is at least 3, so the test completes and false is
				// returned.
				if ( level >= testSequence_testCase().count()) {
					testCompleted(session, result);
					return false;
				} 
				result.setLevel(new Integer(level));
			}
			if ( ((Application)WOApplication.application()).PBMDebugEnabled )
				System.out.println("<TestPlayback>: Setting new testcase for level " + level);
			try {
				((Session)session).tryToSaveChanges();
			} catch (Throwable t) {
				System.err.println("Exception: " + t.getMessage());
				t.printStackTrace(System.err);
			}

			// The level is used as a position in the sorted sequence, not as an "order" value, so
			// gaps in the orders do not skip any steps.
			testStep = (EOGenericRecord) orderedTestSequence_testCase().objectAtIndex(level);
			testCase = (TestCase)testStep.valueForKey("testCase");
			testCase.start(session, result);
			return true;
		}
		
		/**
		 * Starts from the current test case's clientStartCount and adds testCaseType once for each
		 * scheduled time already past. At the first future time it returns that count, floored at
		 * 0: a start of 10, a step of 1 and times [now-2s, now-1s, now+5s] give 12.
		 */
		private int playbacksThatShouldBeRunningByNow(WOSession session, Result result) {
			int playbacksNow, direction;
			long now, next;
			TestCase testCase = result.currentTestCase();
			NSArray runningTimes = result.runningTestsSchedule();

			playbacksNow = testCase.clientStartCount().intValue();
			direction = testCase.testCaseType();
			now = (new Date()).getTime();

	
			Enumeration enumerate = runningTimes.objectEnumerator();
			next = 0;
			while (enumerate.hasMoreElements()) {
				next = ((Long)enumerate.nextElement()).longValue();

				if (next > now) 
					return ( (playbacksNow > 0) ? playbacksNow : 0);

				playbacksNow += direction;
			}
			// Once every scheduled time has passed, the result moves to the next test case and the
			// count is recomputed for it. This can chain across several cases, and
			// StopAllPlaybacksNow is returned when none are left.
			if (startNextTestCase(session, result)) 
				return playbacksThatShouldBeRunningByNow(session, result);
			
			return  result.StopAllPlaybacksNow;
			
		}
		
		public int responseForHost(String hostId, int existingHostPlaybacksCount, WOSession session, Result result){
			int desiredPlaybacks,hostDesiredPlaybacks,existingPlaybacks;
			Host host;

			// The host's reported count is stored first, so every branch below starts from it and
			// then overwrites it with the final value.
			result.setPlaybacksCountForHost(hostId,existingHostPlaybacksCount);
			
			// Returns the change in playbacks for this host, or StopAllPlaybacksNow
			// when the host has to stop.
			if (result.status().intValue() <= result.OFF) {
				result.setPlaybacksCountForHost(hostId, 0);
				return result.StopAllPlaybacksNow;
			}
			
			// get the desired number of playbacks 
			desiredPlaybacks = playbacksThatShouldBeRunningByNow(session, result);

			if (desiredPlaybacks == result.StopAllPlaybacksNow) {
				result.setPlaybacksCountForHost(hostId, 0);
				return result.StopAllPlaybacksNow;
			}

			// get the running playbacks
			existingPlaybacks = result.currentPlaybacksCount();

			if ( ((Application)WOApplication.application()).PBMDebugEnabled )
				System.out.println("existing : " + existingPlaybacks + " desired : " + desiredPlaybacks);
			
			// if we need more or less playbacks
			desiredPlaybacks -= existingPlaybacks;
			
			if (desiredPlaybacks > 0) {

				// cap the increase by the host's remaining capacity
				NSMutableArray qualifierParameters;
				NSArray fetchedObjects;
				EOFetchSpecification fetchSpec;

				// Stays 0 unless exactly one Host matches the id, so the cap becomes the negative
				// of the host's count and the host is told to drop all its playbacks.
				int maxHostPlaybacks = 0;

				qualifierParameters = new NSMutableArray();
				qualifierParameters.addObject(hostId);
				fetchSpec = new EOFetchSpecification ("Host",EOQualifier.qualifierWithQualifierFormat("hostid = %@", qualifierParameters),null);
				fetchedObjects = editingContext().objectsWithFetchSpecification(fetchSpec);
				if(fetchedObjects.count() == 1) {
					host = (Host) fetchedObjects.objectAtIndex(0);
					maxHostPlaybacks = host.maxClient();
				}
				
				// Caps the increase at the host's free capacity: +8 for a host running 3 of a
				// maxClient of 5 becomes +2.
				if(desiredPlaybacks <= (maxHostPlaybacks - existingHostPlaybacksCount)) 
					hostDesiredPlaybacks = desiredPlaybacks;
				else 
					hostDesiredPlaybacks = maxHostPlaybacks - existingHostPlaybacksCount;

			}
			else {
				// A cut larger than this host's own count stops the host completely: -4 against 3
				// running gives StopAllPlaybacksNow, while -2 is returned as is and leaves 1.
				if (-desiredPlaybacks > existingHostPlaybacksCount) {
					result.setPlaybacksCountForHost(hostId, 0);
					return result.StopAllPlaybacksNow;
				}
				hostDesiredPlaybacks = desiredPlaybacks;
			}

			// update the playbacks count for this host
			result.setPlaybacksCountForHost(hostId,hostDesiredPlaybacks + existingHostPlaybacksCount);
			return hostDesiredPlaybacks;
			
		}
}
