import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EODetailDataSource;
import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Lists test cases; rows are handled generically through key-value coding, so the relationship
 * names used here must match the model.
 */
public class ListTestCase extends WOComponent {
    protected WODisplayGroup displayGroup;
    protected EODataSource dataSource;
    protected EOEnterpriseObject currentObject;

    public int listSize() {
	return this.displayGroup.allObjects().count();
    }

    public WOComponent toApplicationClicked() {
	// May be null; unlike the other lists this still opens the inspector, with a null object.
	EOEnterpriseObject appServ = (EOEnterpriseObject)
	    this.currentObject.valueForKey("applicationServer");

	InspectApplicationServer iias =
	    (InspectApplicationServer)this.pageWithName("InspectApplicationServer");
	iias.setObject(appServ);
	return iias;
    }
    
    public WOComponent inspectEOClicked() {
	EditTestCase letc = (EditTestCase)this.pageWithName("EditTestCase");
	// The cast fails if the data source yields anything other than TestCase objects.
	letc.setObject((TestCase)this.currentObject);
	return letc;
    }

    boolean shouldDisplayApplicationServer() {
	if (this.currentObject.valueForKey("applicationServer") != null)
	    return true;
	else
	    return false;
    }
    
    
    public WOComponent editEOClicked() {
	EditTestCase letc = 
	    (EditTestCase)this.pageWithName("EditTestCase");
	letc.setObject((TestCase)(this.currentObject));
	return letc;
    }

    public WOComponent inspectHostsClicked() {
	// Builds a detail source over the "hosts" relationship of this row, so ListHost shows only
	// that test case's hosts.
	EODetailDataSource hostSource = 
	    new EODetailDataSource(this.dataSource, "hosts");
	hostSource.qualifyWithRelationshipKey("hosts",
					      this.currentObject);

	ListHost lh = (ListHost)this.pageWithName("ListHost");
	lh.setDataSource(hostSource);
	return lh;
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
	EditTestCase letc = (EditTestCase)this.pageWithName("EditTestCase");
	letc.setObject(new TestCase());
	return letc;
    }

    public void appendToResponse(WOResponse response, WOContext context) {
	this.displayGroup.fetch();
	super.appendToResponse(response, context);
    }

}
