/*
 * Per-user WebObjects session that holds the Result objects of running tests, keyed by ID string,
 * plus host-to-result callback info. For each result ID it also records the launched OS processes
 * or host names, so that destroyProcessesAndCleanTablesForResult can kill the processes, send a
 * stop to the hosts, drop the result and its callback entries and resynchronize the application's
 * host load. It also tracks the previous page for back navigation and holds an error message that
 * is cleared after each rendered response. tryToSaveChanges turns validation and adaptor failures
 * into that message instead of propagating them.
 */
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver.WOSession;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Session extends WOSession {
	
	/**
	 * Keys are id_Result().toString(), so lookups must use the same string form, e.g. "42" for ID
	 * 42.
	 */
	protected NSMutableDictionary resultsTable = new NSMutableDictionary(); 
	/**
	 * resultsTable takes as a key the resultID string and as a value 
	 * the Result corresponding.
	 */

	protected NSMutableDictionary callbackInfo = new NSMutableDictionary();
	/**
	 * callbackInfo provides a means of retrieving the RESULT ID of a test which probes the callback.
	 * 
	 * Keys will be the host names associated with a test case playback.
	 * 
	 * Values will be a dictionary containing resultID and count.
	 */

	protected Hashtable _processes = new Hashtable();

public Session (){
	// Shares the application's global editing context, so objects and saves are visible across
	// sessions.
	setDefaultEditingContext(((Application)WOApplication.application()).globalEditingContext);
	// The timeout is in seconds, so an idle session expires after one hour.
	setTimeOut(3600.0);
}
public void finalize() throws Throwable {
	Enumeration en = resultsTable.keyEnumerator();
	while (en.hasMoreElements()) resultWithID((String)en.nextElement()).resetAllHostsPlaybackCount();
	destroyAllProcesses();
	super.finalize();
}

public void rememberProcessForResultID(Process process, String ID_Result) {
	Vector processesForID = (Vector)_processes.get(ID_Result);
	// Each result ID owns a Vector that is created on first use; the two overloads add either
	// Process objects or host name strings to the same list.
	if (processesForID == null) { processesForID = new Vector(); _processes.put(ID_Result, processesForID); }
	processesForID.addElement(process);
}
public void rememberProcessForResultID(String host, String ID_Result) {
	Vector processesForID = (Vector)_processes.get(ID_Result);
	if (processesForID == null) { processesForID = new Vector(); _processes.put(ID_Result, processesForID); }
	processesForID.addElement(host);
}
public void destroyAllProcesses() {
	Enumeration en = _processes.keys();
	while (en.hasMoreElements()) destroyProcessesAndCleanTablesForResult((String)en.nextElement());
}
public void destroyProcessesAndCleanTablesForResult(String ID_Result) {
	Vector processesForID = (Vector)_processes.get(ID_Result);
	if (processesForID != null) {
		for (int i=0;i<processesForID.size();i++) {
			Object p=processesForID.elementAt(i);
			// Entries are told apart by type: real processes are destroyed, and anything else is
			// treated as a host name that receives a stop message.
			if (p instanceof Process) {
				Process process = (Process)p;
				if (((Application)WOApplication.application()).PBMDebugEnabled) System.out.println("<Session> Destroying process '" + process.toString() + "'");
				process.destroy();				
			} else {
				if (((Application)WOApplication.application()).PBMDebugEnabled) System.out.println("<Session> Stopping client '" + p + "'");
				AppletViewerRshThread.sendStopToHost(p.toString());
			}
		}
		_processes.remove(ID_Result);
	}
	// These cleanup steps run even if no processes were recorded for the ID.
	resultsTable.removeObjectForKey(ID_Result);
	deleteCallbackInfosForResult(ID_Result);
	((Application)WOApplication.application()).synchronizeHostsLoadTable();
}

public void setCallbackInfo (String ID_Result, String host, String count) {
	NSMutableDictionary info = new NSMutableDictionary();
	info.setObjectForKey(ID_Result,"resultID");
	info.setObjectForKey(count,"count");
	callbackInfo.setObjectForKey(info, host);
}
public void deleteCallbackInfoForHost (String host) {
	callbackInfo.removeObjectForKey(host);
}

private void deleteCallbackInfosForResult (String resultID) {
	Enumeration hostsNames = callbackInfo.keyEnumerator();
	String host;
	NSMutableDictionary info;
	NSMutableArray hostsForResult = new NSMutableArray();
	while (hostsNames.hasMoreElements()) {
    	host = (String)hostsNames.nextElement();
    	info = (NSMutableDictionary)callbackInfo.objectForKey(host);
    	// Hosts are collected first and removed afterwards, so the dictionary is not changed while
    	// it is being enumerated; ID matching ignores case.
    	if (((String)info.objectForKey("resultID")).equalsIgnoreCase(resultID)) hostsForResult.addObject(host);	
	}
	callbackInfo.removeObjectsForKeys(hostsForResult);
}
public NSDictionary callbackInfoForHost (String host) {
	return (NSDictionary)callbackInfo.objectForKey(host);
}



/*
 * Error managment
 */

protected String _errorMessage;

public String errorMessage () {
	return _errorMessage;
}
public void setErrorMessage (String value) {
	_errorMessage = value;
}

public void resetErrorMessage () {
	// Resets to an empty string rather than null.
	_errorMessage = "";
}





protected WOComponent _previousPage; // The page that will enable 'back to previous page' process to work

public WOComponent previousPage () {
    if (_previousPage != null) return _previousPage;
    else return WOApplication.application().pageWithName("Main",context());
}

public WOActionResults invokeAction(WORequest request, WOContext context) {
	WOComponent requestPage = context.page();
	WOActionResults responsePage = super.invokeAction(request,context);
	// When the request page and the response component have different names, the request page
	// becomes the back target; non-component responses pass through unchanged.
	if (requestPage != null && responsePage != null) {
		String requestPageString = requestPage.name();
		if (!(responsePage instanceof WOComponent)) {
			System.out.println("HEY responsePage is a "+responsePage.getClass() + " prepare to die!");
			System.out.println("The string is: "+responsePage);
			return responsePage;
		}
		String responsePageString = ((WOComponent)responsePage).name();
		if (!(requestPageString instanceof String)) {
			System.out.println("requestPage.name() returned a "+requestPageString.getClass());
		} else if (!(responsePageString instanceof String)) {
			System.out.println("responsePage.name() returned a "+responsePageString.getClass());
		} else {
			if (!requestPageString.equals(responsePageString)) _previousPage = requestPage;
		}
	}
	return responsePage;
}

public void appendToResponse(WOResponse aResponse, WOContext context) {
    super.appendToResponse(aResponse, context);
	// *** erase error message because it has just been displayed ***
	resetErrorMessage();
}

/*
 * Management of result table
 *  - addToResultsTable
 *  - resultWithID
 *  
 */
public String toString() {
	return "< " + this.getClass().getName() + " resultsTable=" + resultsTable + ">";
}
public void addToResultsTable(Result result) throws Exception {
	if (result == null) throw new Exception("<WOSession> : Trying to store in session a null result");
	else if (result.id_Result() == null) throw new Exception("<WOSession> : Trying to store in session a result with no ID.");
	else resultsTable.setObjectForKey(result, result.id_Result().toString());
	if (((Application)WOApplication.application()).PBMDebugEnabled) System.out.println(toString() + ": added new result to result table ...");
}

public Result resultWithID(String aResultID) {
    Result result = null;
    if (aResultID != null) {
        result = (Result)resultsTable.objectForKey(aResultID);
    }
    return result;
}


public NSDictionary resultsTable () {
	return resultsTable;
}


boolean tryToSaveChanges() throws Throwable {
	try {
		defaultEditingContext().saveChanges();
		return true;
	} catch (Throwable ue) {
        // Strips the package prefix up to the last dot, so a nested class keeps its "Outer$Inner"
        // form for the comparison below.
        String className = ue.getClass().getName().replaceAll(".*\\.", ""); 
        if (className.equals("EOValidation$Exception") || className.equals("EOGeneralAdaptorException")) {
			// Discards the unsaved changes, stores the reason for display and returns false; any
			// other throwable is rethrown.
			defaultEditingContext().revert();
			_errorMessage = " Error when trying to save. Reason: " + ue.getMessage() + " ";
			System.err.println(_errorMessage);
			return false;
		} else throw ue;
	}
}

}
