/*
 * Lists TestCase records through a display group that refetches before each render, after
 * setDataSource installs its source. Row actions on currentObject open an edit page, the
 * application server's inspect page, or a ListHost page limited to that test case's hosts.
 * addNewTestCase opens the edit page on a new, blank TestCase.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EODetailDataSource;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class ListTestCase extends WOComponent {
    protected WODisplayGroup displayGroup;
    protected EODataSource dataSource;
    protected EOEnterpriseObject currentObject;

    public int listSize() {
	return this.displayGroup.allObjects().count();
    }

    /**
     * The value under "applicationServer" is handed over as is, null included;
     * shouldDisplayApplicationServer reports whether one exists.
     */
    public WOComponent toApplicationClicked() {
	EOEnterpriseObject appServ = (EOEnterpriseObject)
	    this.currentObject.valueForKey("applicationServer");

	InspectApplicationServer page =
	    (InspectApplicationServer)this.pageWithName("InspectApplicationServer");
	page.setObject(appServ);
	return page;
    }
    
    public WOComponent inspectEOClicked() {
	EditTestCase page = (EditTestCase)this.pageWithName("EditTestCase");
	// The cast needs currentObject to be a TestCase, or it throws ClassCastException.
	page.setObject((TestCase)this.currentObject);
	return page;
    }

    boolean shouldDisplayApplicationServer() {
	if (this.currentObject.valueForKey("applicationServer") != null)
	    return true;
	else
	    return false;
    }
    
    
    public WOComponent editEOClicked() {
	EditTestCase page = 
	    (EditTestCase)this.pageWithName("EditTestCase");
	page.setObject((TestCase)(this.currentObject));
	return page;
    }

    /**
     * A detail data source over this page's source, qualified by the current row's "hosts"
     * relationship, makes ListHost show only that test case's hosts.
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

    public void setDataSource(EODataSource dataSource) {
	this.dataSource = dataSource;
	this.displayGroup.setDataSource(this.dataSource);
	this.displayGroup.fetch();
    }


    public boolean isListEmpty() {
        return (listSize() == 0);
    }

    public WOComponent addNewTestCase() {
	EditTestCase page = (EditTestCase)this.pageWithName("EditTestCase");
	page.setObject(new TestCase());
	return page;
    }

    public void appendToResponse(WOResponse response, WOContext context) {
	// Refetching before rendering shows records changed on other pages.
	this.displayGroup.fetch();
	super.appendToResponse(response, context);
    }

}
