/*
 * Lists TestPlayback records through a display group that refetches before each render, after
 * setDataSource installs its source. Row actions on currentObject open the playback's editor or
 * TestPage, or open its application server. Other actions list its hosts or its linked test cases,
 * using detail data sources over the current row's relationships.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EODetailDataSource;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class ListTestPlayback extends WOComponent {
    protected WODisplayGroup displayGroup;
    protected EODataSource dataSource;
    protected EOEnterpriseObject currentObject;

    public void appendToResponse(WOResponse response, WOContext context) {
	this.displayGroup.fetch();
	super.appendToResponse(response, context);
    }

    public int listSize() {
	return this.displayGroup.allObjects().count();
    }

    /**
     * With no application server, an edit page opens on a new, blank ApplicationServer; otherwise
     * the existing one opens for inspection.
     */
    public WOComponent toApplicationClicked() {
	ApplicationServer appServ = (ApplicationServer)
	    this.currentObject.valueForKey("applicationServer");

	if (appServ == null) {
	    EditApplicationServer page = (EditApplicationServer)this.pageWithName("EditApplicationServer");
	    page.setObject(new ApplicationServer());
	    return page;
	} else {
	    InspectApplicationServer page = (InspectApplicationServer)this.pageWithName("InspectApplicationServer");
	    page.setObject(appServ);
	    return page;
	}
    }
    
    public WOComponent editEOClicked() {
	EditTestPlayback page = 
	    (EditTestPlayback)this.pageWithName("EditTestPlayback");
	page.setObject(this.currentObject);
	return page;
    }

    /**
     * Qualifying by the "hosts" relationship of the current row limits ListHost to that playback's
     * hosts.
     */
    public WOComponent inspectHostsClicked() {
	EODetailDataSource hostSource = 
	    new EODetailDataSource(this.dataSource, "hosts");
	hostSource.qualifyWithRelationshipKey("hosts",
					      this.currentObject);

	ListHost page = (ListHost)this.pageWithName("ListHost");
	page.setDataSource(hostSource);
	return page;
    }

    /**
     * ListTestCase is returned without a call to setDataSource, unlike
     * inspectTestSequence_testCaseClicked.
     */
    public WOComponent inspectTestCasesClicked() {
	ListTestCase page = (ListTestCase)this.pageWithName("ListTestCase");
	return page;
    }

    /**
     * A detail source over "testSequence_testCase" gives ListTestCase only the entries linked to
     * the current playback.
     */
    public WOComponent inspectTestSequence_testCaseClicked() {
	EODetailDataSource tsSource = 
	    new EODetailDataSource(this.dataSource, "testSequence_testCase");
	tsSource.qualifyWithRelationshipKey("testSequence_testCase",
					      this.currentObject);

	ListTestCase page = (ListTestCase)this.pageWithName("ListTestCase");
	page.setDataSource(tsSource);
	return page;
    }

    public void setDataSource(EODataSource dataSource) {
	this.dataSource = dataSource;
	this.displayGroup.setDataSource(this.dataSource);
	this.displayGroup.fetch();
    }


    public boolean isListEmpty() {
        return (listSize() == 0);
    }

    public WOComponent addNewTestPlayback() {
	EditTestPlayback page = (EditTestPlayback)this.pageWithName("EditTestPlayback");
	page.setObject(new TestPlayback());
	return page;
    }

    boolean hasNoApplicationServer() {
	// The cast needs currentObject to be a TestPlayback, or it throws ClassCastException.
	if (((TestPlayback)this.currentObject).applicationServer() == null)
	    return true;
	else
	    return false;
    }

    /**
     * The current row is handed to TestPage as a TestPlayback, so the same cast rule applies.
     */
    public WOComponent gotoTestPage() {
	TestPage nextPage = (TestPage)this.pageWithName("TestPage");
	nextPage.setTestPlayback((TestPlayback)this.currentObject);
	return nextPage;
    }

}
