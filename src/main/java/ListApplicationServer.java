/*
 * Lists application server objects through a display group bound to a given data source,
 * refetching before each render, and opens the row held in currentObject for editing or
 * inspection.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class ListApplicationServer extends WOComponent
{
    protected EOEnterpriseObject currentObject;
    protected WODisplayGroup displayGroup;
    protected EODataSource dataSource;

    public ListApplicationServer() {
        super();
    }

    public int listSize() {
        return displayGroup.allObjects().count();
    }

    public WOComponent editEOClicked() {
        EditApplicationServer page = (EditApplicationServer)pageWithName("EditApplicationServer");
        page.setObject(currentObject);
        return page;
    }

    public void setDataSource(EODataSource datasource) {
        // displayGroup must already be set, because the data source is attached to it and fetched
        // at once.
        dataSource = datasource;
        displayGroup.setDataSource(dataSource);
        displayGroup.fetch();
    }

    public boolean isListEmpty() {
        return listSize() == 0;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The refetch on every render picks up rows added or deleted on other pages.
        displayGroup.fetch();
        super.appendToResponse(aResponse, aContext);
    }

    public WOComponent inspectEOClicked() {
        InspectApplicationServer page = (InspectApplicationServer)pageWithName("InspectApplicationServer");
        page.setObject(currentObject);
        return page;
    }
}
