/*
 * Lists archived results through a display group over a given data source, refetched on each
 * render. Rows alternate in colour, and a link opens EditArchivedResult for the chosen row.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class ListArchivedResult extends WOComponent
{
    protected EOEnterpriseObject currentObject;
    protected WODisplayGroup displayGroup;
    protected EODataSource dataSource;

    private boolean _rowFlip;

    public ListArchivedResult() {
        super();
    }

    public int listSize() {
        return displayGroup.allObjects().count();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        displayGroup.fetch();
        super.appendToResponse(aResponse, aContext);
    }

    public WOComponent backClicked() {
        return ((Session)session()).previousPage();
    }

    public WOComponent editEOClicked() {
        EditArchivedResult page = (EditArchivedResult)pageWithName("EditArchivedResult");
        page.setObject(currentObject);
        return page;
    }

    public String backgroundColorForRow() {
        // Each call flips _rowFlip, so successive rows alternate green and white starting with
        // green; the flag is never reset, so it carries over between renders.
        _rowFlip = !_rowFlip;
        if (_rowFlip)
            return "#CCffCC";
        else
            return "#FFFFFF";
    }

    public String backgroundColorForHeaderRow() {
        // Reads _rowFlip without flipping it, so it repeats the colour given most recently.
        if (_rowFlip)
            return "#CCffCC";
        else
            return "#FFFFFF";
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
}
