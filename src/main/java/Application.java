/*
 * Acts as the WebObjects application object. It holds settings read from properties (debug output,
 * saving failed responses, the point limit and the UDP port of the client controllers) and a table
 * of load per host. The constructor applies defaults for missing or bad properties and creates the
 * failures directory under the home directory. Load values are decimal strings keyed by host ID.
 * addToHostsTable adds counts into the table, and synchronizeHostsLoadTable rebuilds it from every
 * result in every stored session.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver._private.WOServerSessionStore;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPathUtilities;
import com.webobjects.foundation.NSProperties;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;

public class Application extends WOApplication {

    /**
     * Maps host ID to a load count held as a String, e.g. "h1" -> "4". synchronizeHostsLoadTable
     * replaces it with a new dictionary.
     */
    protected NSMutableDictionary	globalHostsLoadTable = new NSMutableDictionary();
    public EOEditingContext		globalEditingContext = new EOEditingContext();

    public String failuresDirectory = null;
    public NSTimestampFormatter dateFormatter = new NSTimestampFormatter("%m/%d/%Y");
    public NSTimestampFormatter timeDateFormatter = new NSTimestampFormatter("%H:%M %m/%d/%Y");
    public String imageFramework = "JavaDirectToWeb";
    public String buttonCancel = "ButtonCancel.gif", buttonSave = "ButtonSave.gif", buttonDelete = "ButtonDelete.gif", buttonSmallEdit = "ButtonSmallEdit.gif", buttonSmallInspect = "ButtonSmallInspect.gif", buttonQueryDB = "ButtonQueryDB.gif";
    /**
     * Field initialisers run before the constructor body, so this flag is already set when the
     * constructor tests it.
     */
    public boolean PBMDebugEnabled = NSProperties.booleanForKey("PBMDebugEnabled");
    public boolean PBMSaveFailuresEnabled = NSProperties.booleanForKey("PBMSaveFailuresEnabled");
    /**
     * Used unless the PBMMaxPoints property yields a nonzero value.
     */
    public int PBMMaxPoints = 1000;

    /**
     * Static so AppletViewerRshThread can read it without an Application reference. The
     * constructor overwrites it, so senders see the configured value only after start-up.
     */
    public static int _clientPort = 1086;


    public static void main(String[] argv) {
        WOApplication.main(argv, Application.class);
    }



    public Application() throws Exception {
	super();

	int maxPoints = NSProperties.integerForKey("PBMMaxPoints");
	
	// sanity check that a BigDecimal timestamp survives being stored in a dictionary
	BigDecimal timestamp = BigDecimal.valueOf(new Date().getTime());
	NSMutableDictionary dictionary = new NSMutableDictionary();
	dictionary.setObjectForKey(timestamp, "value");
	if (PBMDebugEnabled) {
            // Prints the timestamp, the dictionary holding it, and the value read back from the
            // dictionary, so a loss of precision can be spotted by eye.
            System.out.println("If the 3 following numbers are different, all hell breaks loose...\n" + timestamp + "/" + dictionary + "/" + dictionary.objectForKey("value"));
	}
 
	// A result of 0 keeps the default of 1000; any other value, negative ones included, replaces
	// it.
	if (maxPoints != 0) {
	    PBMMaxPoints = maxPoints;
	}

    // Directory where failed responses are saved
        failuresDirectory = NSPathUtilities.homeDirectory() + "/PlaybackManager_Failures";
        (new File(failuresDirectory)).mkdirs();

    // UDP port of the controllers on the client hosts
        String PBMClientPortString = NSProperties.getProperty("PBMClientPort", "1086");
        // Starts at -1 so that a failed parse, which is swallowed, falls through to the check
        // below. For example "abc" stays -1 and becomes 1086, and "0" also becomes 1086.
        _clientPort = -1;
        try {
	    _clientPort = Integer.parseInt(PBMClientPortString);
        } catch (Exception e) {}

        if (_clientPort < 1) {
	    _clientPort = 1086;
        }	
    }

    
    public String toString() {
	return "< " + super.toString() + " globalHostsLoadTable=" + globalHostsLoadTable + " >";
    }

// adds stuff from the dictionary to the appropriate entries from the hosts Load Table
    public void addToHostsTable(NSDictionary hostsTable) { 
        int count;
        String key, newStr; 

        // For each incoming key, the old string (0 if missing) and the incoming string are parsed
        // and the sum is stored, e.g. "3" plus "2" gives "5". A non-numeric value throws
        // NumberFormatException, and keys already handled stay updated.
        Enumeration e = hostsTable.keyEnumerator();

        while(e.hasMoreElements()) {
      	    key = (String)e.nextElement();
	    String oldStr = (String)globalHostsLoadTable.objectForKey(key);
	    if (oldStr != null) {
		count = Integer.parseInt(oldStr);
	    }
	    else {
		count = 0;
	    }
	    count += Integer.parseInt((String)hostsTable.objectForKey(key));
	    newStr = "" + count;
	    globalHostsLoadTable.setObjectForKey(newStr, key);
	}
    }

// synchronizes the hosts table by running thru all the active results and recalculating the data for each host
    public void synchronizeHostsLoadTable() { 
        String newStr;
	Enumeration enumerator, e, hostenum;

	// Starts from a new empty table, so hosts with no active results disappear. Two results that
	// each report "2" for h1 produce "4".
	globalHostsLoadTable = new NSMutableDictionary();
	NSDictionary			sessions, resultTable, hostsLoadTable;

	// Relies on the session store being a WOServerSessionStore; any other store type fails this
	// cast with ClassCastException.
	sessions = ((WOServerSessionStore)this.sessionStore())._sessions();
        e = sessions.keyEnumerator();
	
	while (e.hasMoreElements()) { // over all sessions
	    resultTable = ((Session)sessions.objectForKey(e.nextElement())).resultsTable();
	    enumerator = resultTable.keyEnumerator();

	     while (enumerator.hasMoreElements()) { // over all results tables
                hostsLoadTable = ((Result)resultTable.objectForKey(enumerator.nextElement())).hostsLoadTable();
	        hostenum = hostsLoadTable.keyEnumerator();
	        while (hostenum.hasMoreElements()) { // over all hosts tables
		    String hostID = (String)hostenum.nextElement();
		    String hostLoad = (String)hostsLoadTable.objectForKey(hostID);
		    int entries = 0;
		    // A missing load entry counts as zero.
		    if (hostLoad != null) {
			entries = Integer.parseInt(hostLoad);
		    }
		    String globalLoad = (String)globalHostsLoadTable.objectForKey(hostID);
		    if (globalLoad != null) {
		        entries += Integer.parseInt(globalLoad);
		    }
		    newStr = "" + entries;
		    globalHostsLoadTable.setObjectForKey(newStr, hostID);
   	        }
	    }
	}
    }

    public NSDictionary globalHostsLoadTable() {
	return globalHostsLoadTable;
    }
}
