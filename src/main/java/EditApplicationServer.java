/*
 * Page component that edits one enterprise object chosen through setObject, which must run before
 * any action. Save and delete go through the session's tryToSaveChanges. On success they return
 * the session's previous page; on failure they return null, so the current page is shown again.
 * Cancel always goes back.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class EditApplicationServer extends WOComponent {
    protected EOEnterpriseObject currentObject;

    public WOComponent deleteClicked() throws Throwable {
        WOSession session = session();
        // An object with no editing context was never inserted, so there is nothing to delete and
        // the page simply goes back.
        if(currentObject.editingContext() != null) {
            session.defaultEditingContext().deleteObject(currentObject);
            if(((Session)session).tryToSaveChanges()) {
                return ((Session)session).previousPage();
            }
            return null;
        }
        return ((Session)session).previousPage();
    }

    public void setObject(EOEnterpriseObject someObject) {
        currentObject = someObject;
    }

    public WOComponent cancelClicked() {
        return ((Session)session()).previousPage();
    }

    public WOComponent submitClicked() throws Throwable {
        WOSession session = session();
        // A new object is inserted into the session's default editing context before saving; one
        // already registered is saved as is.
        if(currentObject.editingContext() == null) {
            session.defaultEditingContext().insertObject(currentObject);
        }
        if(((Session)session).tryToSaveChanges()) {
            return ((Session)session).previousPage();
        }
        return null;
    }
}
