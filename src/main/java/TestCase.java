/*
 * Models one load-test step that moves the number of playback clients from a start count to a stop
 * count over a duration, and launches those playbacks on hosts. start() makes this the result's
 * current test case and stores a schedule of launch times on the result. It then asks for
 * clientStartCount playbacks. startPlaybacksInTestCase builds a table of host id to playback
 * count, limited by each host's maxClient and global load. startPlaybacksWithHostsTable then
 * starts one AppletViewerRshThread per host in that table. The accessors call willRead or
 * willChange before touching their field, and _lastHostID carries the round-robin position between
 * host-table builds.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Date;
import java.util.Enumeration;

public class TestCase extends com.webobjects.eocontrol.EOCustomObject {

    // Class variables

    // Possible values for -testCaseType.
    static public int INCREASING = 1;
    /**
     * Being -1 lets scheduleForAllPlaybackLaunches multiply stop minus start by the type, so a
     * decreasing case also gets a positive launch count (start 20, stop 5 gives 15 * -1 * -1 =
     * 15).
     */
    static public int DECREASING = -1;
    static public int CONSTANT = 0;
    
    // Instance variables
    protected String name;
    protected Long duration;
    protected Number requestWaitTime;  // in seconds
    protected Number clientStartCount;
    protected Number clientStopCount;
    protected Number id_application;
    protected ApplicationServer applicationServer;
    protected NSMutableArray hosts;

    /**
     * Host id picked last by the round-robin in hostsTableForPlaybackToLaunchOnHosts; it outlives
     * a single call, and start() clears it to null.
     */
    protected String _lastHostID = null;

    /**
     * The defaults of start 1, stop 1 and wait 0 make a new case CONSTANT until its counts are
     * set.
     */
    public TestCase() {
        hosts = new NSMutableArray();
        clientStartCount = new Integer(1);
        clientStopCount = new Integer(1);
        requestWaitTime = new Integer(0);
    }
    /**
     * Unlike the no-argument constructor, this one leaves hosts and the counts unset.
     */
    public TestCase(com.webobjects.eocontrol.EOEditingContext ec, com.webobjects.eocontrol.EOClassDescription cd, com.webobjects.eocontrol.EOGlobalID g) {
        super(ec, cd, g);
    }
    public TestCase(com.webobjects.foundation.NSCoder c) {}

    public String userPresentableDescription() {
        // Start 5, stop 20 and duration 60 give "name: 5->20 in 60 secs.".
        return "" + name() + ": " + clientStartCount() + "->" + clientStopCount() + " in " + duration + " secs.";
    }
    /**
     * Compares the int values of the two counts, so start 5 with stop 20 is INCREASING, 20 to 5 is
     * DECREASING, and equal counts are CONSTANT.
     */
    public int testCaseType() {
        if (clientStartCount.intValue() < clientStopCount.intValue()) {
            return INCREASING;
        } else {
            if (clientStartCount.intValue() > clientStopCount.intValue()) {
                return DECREASING;
            } else {
                return CONSTANT;
            }
        }        
    }
    // Returns the highest number of requests/second for the case.
    public double testCaseHighestRequestRate() {
        double waitInSeconds = requestWaitTime().doubleValue();
        // A zero wait is replaced by 0.1 second so the division below stays finite; one client
        // then counts as 10 requests per second.
        if (waitInSeconds == 0) {
            waitInSeconds = 0.1;
        }
        // The peak client count is the stop count when increasing and the start count otherwise,
        // so stop 20 with a 0.5 second wait gives 40.0.
        if (testCaseType() == INCREASING) {
            return 1.0 * clientStopCount().intValue() / (1.0 * waitInSeconds);
        } else {
            return 1.0 * clientStartCount().intValue() / (1.0 * waitInSeconds);
        }
    }    
    // Accessors
    public String name() {
        willRead();
        return name;
    }
    public void setName(String value) {
        willChange();
        name = value;
    }
    public Long duration() {
        willRead();
        return duration;
    }
    public void setDuration(Long value) {
        willChange();
        duration = value;
    }
    public Number requestWaitTime() {
        willRead();
        return requestWaitTime;
    }
    public void setRequestWaitTime(Number value) {
        willChange();
        requestWaitTime = value;
    }
    public Number clientStartCount() {
        willRead();
        return clientStartCount;
    }
    public void setClientStartCount(Number value) {
        willChange();
        clientStartCount = value;
    }
    public Number clientStopCount() {
        willRead();
        return clientStopCount;
    }
    public void setClientStopCount(Number value) {
        willChange();
        clientStopCount = value;
    }
    public Number id_application() {
        willRead();
        return id_application;
    }
    public void setId_application(Number value) {
        willChange();
        id_application = value;
    }
    public ApplicationServer applicationServer() {
        willRead();
        return applicationServer;
    }
    public void setApplicationServer(ApplicationServer value) {
        willChange();
        applicationServer = value;
    }
    public NSArray hosts() {
        willRead();
        return hosts;
    }
    public void setHosts(NSMutableArray list) {
        willChange();
        hosts = list;
    }
    public void addToHosts(Host object) {
        willChange();
        hosts.addObject(object);
    }
    public void removeFromHosts(Host object) {
        willChange();
        hosts.removeObject(object);
    }

    /**
     * Returns numberOfLaunches + 1 absolute timestamps in milliseconds, evenly spaced after the
     * current time. Start 5, stop 20 and duration 60 give 15 launches and an interval of 60000 /
     * 16 = 3750 ms, so the timestamps run from now+3750 to now+60000. A CONSTANT case gives a
     * single timestamp at now+duration.
     */
    protected NSMutableArray scheduleForAllPlaybackLaunches() {
        NSMutableArray schedule = new NSMutableArray();
        long now = new Date().getTime();
        int numberOfLaunches = 0;
        int type = testCaseType();
        
        if (type != CONSTANT) {
            // If less than START the result would be < 0
            numberOfLaunches = (clientStopCount().intValue() - clientStartCount().intValue()) * type;
        }
        // Unboxes duration, so a null duration throws NullPointerException here.
        long testCaseDuration = (duration() * 1000);
        // Time between launches
        long interval = testCaseDuration / (numberOfLaunches + 1);
        for (int i = 0; i < numberOfLaunches + 1; i++) {
            now += interval;
            schedule.addObject(new Long(now));
        }
        return schedule;
    }
    /**
     * Returns null when neither particularHosts nor the case's hosts has any entry. Otherwise the
     * candidates are the hosts with no callback info in the session and no load in this result,
     * each starting at "0". Candidates then receive one playback at a time, round-robin, until
     * count playbacks are placed or no candidate is left. Counts are kept as decimal strings.
     */
    protected NSMutableDictionary hostsTableForPlaybackToLaunchOnHosts(int count, NSArray particularHosts, Result currentResult, Session session) {
        NSMutableDictionary hostsTable = new NSMutableDictionary();
        NSDictionary resultHostsLoadTable = currentResult.hostsLoadTable();
        NSDictionary globalTable = ((Application)WOApplication.application()).globalHostsLoadTable();
        NSMutableArray hostCandidates = new NSMutableArray();
        NSArray generalHosts = hosts();
        Host aHost;
        String hostID;
        int increment = 0;
        NSArray hostsToConsider;

        // Use the particular hosts if there are any, otherwise the hosts of the test case.
        if (particularHosts != null && particularHosts.count() > 0) {
            hostsToConsider = particularHosts;
        } else {
            if (generalHosts != null && generalHosts.count() > 0) {            
                hostsToConsider = generalHosts;
            } else {
                return null;
            }
        }
        for (Enumeration e = hostsToConsider.objectEnumerator(); e.hasMoreElements();) {
            aHost = (Host)e.nextElement();
            hostID = aHost.hostid();
            if (session.callbackInfoForHost(hostID) == null) {
                // Skip the hosts that already have a load in this result
                if (resultHostsLoadTable.objectForKey(hostID) == null) {
                    hostCandidates.addObject(aHost);
                    // #### Could be speed up using a collection
                    hostsTable.setObjectForKey("0", aHost.hostid());
                }
            }
        }
        Enumeration hostEnumerator = hostCandidates.objectEnumerator();
        // Each pass places at most one playback, so increment counts playbacks placed and not
        // hosts visited.
        while (increment < count && hostCandidates.count() > 0) {
            aHost = null;
            if (hostEnumerator.hasMoreElements()) {
                aHost = (Host)hostEnumerator.nextElement();
            } else {
                // When the enumeration runs out, it wraps back to the first candidate.
                hostEnumerator = hostCandidates.objectEnumerator();
                aHost = (Host)hostEnumerator.nextElement();
            }
            if (aHost == null) break;
            hostID = aHost.hostid();
            // If _lastHostId is currently the last then break and keep on using the last host
            if (hostEnumerator.hasMoreElements() && hostID.equalsIgnoreCase(_lastHostID)) break;
            
            _lastHostID = hostID;
            // The global load table holds each host's load as a string, keyed by host id.
            String globalHostLoadObject = (String)globalTable.objectForKey(hostID);
            boolean deleteHost = false;
            if (globalHostLoadObject != null) {
                // Compare the host capacity with its global load plus the count already assigned to it.
                if (aHost.maxClient().intValue() > Integer.parseInt(globalHostLoadObject) + Integer.parseInt((String)hostsTable.objectForKey(hostID))) {
                    hostsTable.setObjectForKey(String.valueOf(Integer.parseInt((String)hostsTable.objectForKey(hostID)) + 1), hostID);
                    if (((Application)WOApplication.application()).PBMDebugEnabled) System.out.println("Adding one host to " + hostID);
                    increment++;
                } else {
                    deleteHost = true;
                }
            } else {
                // Compare the host capacity with the count already assigned to it.
                if (aHost.maxClient().intValue() > Integer.parseInt((String)hostsTable.objectForKey(hostID))) {
                    hostsTable.setObjectForKey(String.valueOf(Integer.parseInt((String)hostsTable.objectForKey(hostID)) + 1), hostID);
                    if (((Application)WOApplication.application()).PBMDebugEnabled) System.out.println("Adding one host to " + hostID);
                    increment++;
                } else {
                    deleteHost = true;
                }
            }
            if (deleteHost) {
                hostCandidates.removeObject(aHost);
                // After a removal, the enumeration restarts from the first remaining candidate,
                // because the old enumerator was over the array before the removal.
                hostEnumerator = hostCandidates.objectEnumerator();
            }
        }
        // Remove hosts with 0 count values that already have a load in this result.
        for (Enumeration e = hostsTable.keyEnumerator(); e.hasMoreElements();) {
            hostID = (String)e.nextElement();
            if (Integer.parseInt((String)hostsTable.objectForKey(hostID)) == 0 && resultHostsLoadTable.objectForKey(hostID) != null) {
                NSMutableArray arrayWithOnlyObject = new NSMutableArray();
                arrayWithOnlyObject.addObject(hostID);
                hostsTable.removeObjectsForKeys(arrayWithOnlyObject);
                // The key enumeration restarts after each removal instead of continuing over a
                // dictionary that has just changed.
                e = hostsTable.keyEnumerator();
            }
        }
        return hostsTable;
    }
    public void start(WOSession session, Result result) {
        // Clearing the round-robin position first keeps host choice from resuming where an earlier
        // run stopped.
        _lastHostID = null;
        if (((Application)WOApplication.application()).PBMDebugEnabled) System.out.println ("Starting TestCase = " + userPresentableDescription());
        result.setCurrentTestCase(this);
        // The schedule is stored before any playback starts, so the result already holds the
        // launch times when the first hosts are contacted.
        result.setScheduleForCurrentTestCase(scheduleForAllPlaybackLaunches());
        startPlaybacksInTestCase(clientStartCount().intValue(), session, result);
        // A failed save is printed and swallowed, so start() returns normally even when the
        // changes are not stored.
        try {
            ((Session)session).tryToSaveChanges();
        } catch (Throwable t) {
            System.err.println("Exception: " + t.getMessage());
            t.printStackTrace(System.err);
        }        
    }
    /**
     * count is the number of playbacks to add. Hosts of the playback, when there are any, take
     * precedence over the hosts of the test case.
     */
    public void startPlaybacksInTestCase(int count, WOSession session, Result result) {
        NSMutableDictionary table;

        // The playback's hosts are passed when a playback exists; a null or empty list makes the
        // host table fall back to this case's hosts.
        TestPlayback playback = result.testPlayback();
        NSArray hostsForDefaultPlayback = null;

        if (playback != null) hostsForDefaultPlayback = playback.hosts();
        table = hostsTableForPlaybackToLaunchOnHosts(count, hostsForDefaultPlayback, result, (Session)session);
        startPlaybacksWithHostsTable(table, session, result);
        try {
            ((Session)session).tryToSaveChanges();
        } catch (Throwable t) {
            System.err.println("Exception: " + t.getMessage());
            t.printStackTrace(System.err);
        }

    }
    /**
     * For each host id in the table, finds the matching Host, starts an AppletViewerRshThread with
     * that host's count, sends the URL to the host, and records the thread's host id against the
     * result id in the session.
     */
    private void startPlaybacksWithHostsTable(NSMutableDictionary table, WOSession session, Result result) {

        // Fetches every Host once with no qualifier, and filters it in memory for each table key.
        EOFetchSpecification fetch = new EOFetchSpecification("Host", null, null);
        NSArray allHosts = session.defaultEditingContext().objectsWithFetchSpecification(fetch);
        NSArray selectedHosts;
        AppletViewerRshThread t;
        for (Enumeration e = table.keyEnumerator(); e.hasMoreElements();) {
            int count = 0;
            String hostID = (String)e.nextElement();
            NSMutableArray args = new NSMutableArray();

            args.addObject(hostID);

            selectedHosts = EOQualifier.filteredArrayWithQualifier(allHosts, EOQualifier.qualifierWithQualifierFormat("hostid = %@", args));
            // A host id that matches no fetched Host, or matches more than one, is skipped without
            // a launch.
            if (selectedHosts.count() == 1) {
                count = Integer.parseInt((String)table.objectForKey(hostID));
                t = new AppletViewerRshThread(result, (Host)selectedHosts.objectAtIndex(0), count, session);
                t.sendURLToHost();
                ((Session)session).rememberProcessForResultID(t.hostID(), result.id_Result().toString());
            }
        }
    }
}
