import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EODetailDataSource;
import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Lists test playbacks; each row action reads the relationship named by its key from
 * currentObject.
 */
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

    public WOComponent toApplicationClicked() {
	ApplicationServer appServ = (ApplicationServer)
	    this.currentObject.valueForKey("applicationServer");

	// A playback without a server leads to an editor for a new server instead of an inspector.
	if (appServ == null) {
	    EditApplicationServer lias = (EditApplicationServer)this.pageWithName("EditApplicationServer");
	    lias.setObject(new ApplicationServer());
	    return lias;
	} else {
	    InspectApplicationServer iias = (InspectApplicationServer)this.pageWithName("InspectApplicationServer");
	    iias.setObject(appServ);
	    return iias;
	}
    }
    
    public WOComponent editEOClicked() {
	EditTestPlayback letp = 
	    (EditTestPlayback)this.pageWithName("EditTestPlayback");
	letp.setObject(this.currentObject);
	return letp;
    }

    public WOComponent inspectHostsClicked() {
	EODetailDataSource hostSource = 
	    new EODetailDataSource(this.dataSource, "hosts");
	hostSource.qualifyWithRelationshipKey("hosts",
					      this.currentObject);

	ListHost lh = (ListHost)this.pageWithName("ListHost");
	lh.setDataSource(hostSource);
	return lh;
    }

    /**
     * Opens ListTestCase without setting a data source, unlike the detail actions below.
     */
    public WOComponent inspectTestCasesClicked() {
	ListTestCase lltc = (ListTestCase)this.pageWithName("ListTestCase");
	return lltc;
    }

    public WOComponent inspectTestSequence_testCaseClicked() {
	// Limits the list to the "testSequence_testCase" relationship of the clicked playback.
	EODetailDataSource tsSource = 
	    new EODetailDataSource(this.dataSource, "testSequence_testCase");
	tsSource.qualifyWithRelationshipKey("testSequence_testCase",
					      this.currentObject);

	ListTestCase lltc = (ListTestCase)this.pageWithName("ListTestCase");
	lltc.setDataSource(tsSource);
	return lltc;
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
	EditTestPlayback letp = (EditTestPlayback)this.pageWithName("EditTestPlayback");
	letp.setObject(new TestPlayback());
	return letp;
    }

    boolean hasNoApplicationServer() {
	if (((TestPlayback)this.currentObject).applicationServer() == null)
	    return true;
	else
	    return false;
    }

    /**
     * The cast requires the row to be a TestPlayback.
     */
    public WOComponent gotoTestPage() {
	TestPage nextPage = (TestPage)this.pageWithName("TestPage");
	nextPage.setTestPlayback((TestPlayback)this.currentObject);
	return nextPage;
    }

}
