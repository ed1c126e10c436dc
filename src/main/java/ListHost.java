/*
 * Lists Host objects through a display group over a given data source, refetched before each
 * render. It opens EditHost either for the selected host or, through addNewHost, for a new unsaved
 * Host.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EODataSource;

public class ListHost extends WOComponent
{
    protected Host currentObject;
    public WODisplayGroup displayGroup;
    protected EODataSource dataSource;

    public ListHost()
    {
        super();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The refetch on every render picks up hosts added or deleted on other pages.
        displayGroup.fetch();
        super.appendToResponse(aResponse, aContext);
    }

    public int listSize() {
        return displayGroup.allObjects().count();
    }

    public WOComponent editEOClicked() {
        EditHost page = (EditHost)pageWithName("EditHost");
        page.setObject(currentObject);
        return page;
    }

    public void setDataSource(EODataSource datasource)
    {
        dataSource = datasource;
        displayGroup.setDataSource(dataSource);
        displayGroup.fetch();
    }

    public boolean isListEmpty()
    {
        return listSize() == 0;
    }
    
    public WOComponent addNewHost() {
        EditHost page = (EditHost)pageWithName("EditHost");
        // The new Host has no editing context, so EditHost inserts it on submit, and its delete
        // just goes back.
        page.setObject(new Host());
        return page;
    }
}
