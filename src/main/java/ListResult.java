/*
 * Lists Result records through a display group and routes each row's actions to other pages.
 * setDataSource installs the source and fetches at once, and appendToResponse fetches again before
 * every render so the rows reflect saves made since the last request. Every action works on
 * currentObject, which must hold the chosen row when the action runs.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EODataSource;

import java.util.Date;

public class ListResult extends WOComponent {
    protected WODisplayGroup displayGroup;
    protected EODataSource dataSource;
    protected Result currentObject;

    public void appendToResponse(WOResponse response, WOContext context) {
	// Fetching before super renders means the rows just deleted or marked FAILED by an action are
	// already reflected.
	this.displayGroup.fetch();
	super.appendToResponse(response, context);
    }

    public int listSize() {
	return this.displayGroup.allObjects().count();
    }
    
    public boolean isListEmpty() {
        return (listSize() == 0);
    }

    /**
     * A playback without an application server leads to an edit page on a new, blank
     * ApplicationServer; otherwise the existing one opens in the inspect page.
     */
    public WOComponent toApplicationClicked() {
	ApplicationServer appServ = 
	    this.currentObject.testPlayback().applicationServer();
	EditApplicationServer editPage;
	InspectApplicationServer inspectPage;
	if (appServ == null) {
	    editPage = (EditApplicationServer)this.pageWithName("EditApplicationServer");
	    editPage.setObject(new ApplicationServer());
	    return editPage;
	} else {
	    inspectPage = (InspectApplicationServer)this.pageWithName("InspectApplicationServer");
	    inspectPage.setObject(appServ);
	    return inspectPage;
	}
    }

    public WOComponent deleteEOClicked() throws Throwable {
        Session session = (Session)session();
	String id_result = this.currentObject.id_Result().toString();
	// Processes and tables tied to the result's id are cleaned up before the record itself is
	// touched.
	session.destroyProcessesAndCleanTablesForResult(id_result);
        // The record is deleted and saved only while it still belongs to an editing context;
        // returning null keeps this page, whose next render refetches.
        if (this.currentObject.editingContext() != null) {
            session.defaultEditingContext().deleteObject(this.currentObject);
	    session.tryToSaveChanges();
        }
        return null;
    }

    /**
     * A RUNNING or STARTING result whose end time is still ahead opens TestPage. If the end time
     * has passed or is null, the result is set to FAILED and saved, then opens in EditResult like
     * any other status. For example, STARTING with an end time an hour ago becomes FAILED, then
     * EditResult.
     */
    public WOComponent editEOClicked() throws Throwable {
	int status = this.currentObject.status().intValue();
	if (status == Result.RUNNING ||
	    status == Result.STARTING) {

	    Date endTime = this.currentObject.endTime();
	    if (endTime != null && endTime.after(new java.util.Date())) {
		// Still running: show the test page.
		WOComponent nextPage = 
		    this.pageWithName("TestPage");
		((TestPage)nextPage).setResult(this.currentObject);
		return nextPage;

	    } else {
		// End time has passed, so it can't still be running:
		// mark it as FAILED.
		this.currentObject.setStatus(new Integer(Result.FAILED));

		Session session = (Session)this.session();
		session.tryToSaveChanges();
		// Fall through to the normal case.
	    }
	}

	WOComponent nextPage = this.pageWithName("EditResult");
	((EditResult)nextPage).setResult(this.currentObject);
	return nextPage;
    }
	
    public WOComponent inspectTestPlaybackClicked() {
	EditTestPlayback page =
	    (EditTestPlayback)this.pageWithName("EditTestPlayback");
	page.setObject(this.currentObject.testPlayback());
	return page;
    }

    public void setDataSource(EODataSource dataSource) {
	this.dataSource = dataSource;
	// displayGroup must already be set; fetching here fills the list before the first render.
	this.displayGroup.setDataSource(this.dataSource);
	this.displayGroup.fetch();
    }

    boolean hasNoApplicationServer() {
	if (this.currentObject.testPlayback().applicationServer() == null)
	    return true;
	else
	    return false;
    }

}
