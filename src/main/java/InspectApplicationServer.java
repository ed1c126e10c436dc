/*
 * Read-only view of an application server object with a button that opens it in
 * EditApplicationServer. It also has the shared cancel, submit and delete actions, which save
 * through the session's default editing context and return to the previous page, or return null to
 * stay when the save fails.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class InspectApplicationServer extends WOComponent
{
    protected EOEnterpriseObject currentObject;

    public InspectApplicationServer() {
        super();
    }

    public void setObject(EOEnterpriseObject enterpriseObject) {
        currentObject = enterpriseObject;
    }

    public WOComponent cancelClicked() {
        return ((Session)session()).previousPage();
    }

    public WOComponent deleteClicked() throws Throwable {
        WOSession aSession = session();
        if (currentObject.editingContext() != null) {
            aSession.defaultEditingContext().deleteObject(currentObject);
            return ((Session)aSession).tryToSaveChanges() ? ((Session)aSession).previousPage() : null;
        } else
            return ((Session)aSession).previousPage();
    }

    public WOComponent submitClicked() throws Throwable {
        WOSession aSession = session();
        if (currentObject.editingContext() == null)
            aSession.defaultEditingContext().insertObject(currentObject);
        return ((Session)aSession).tryToSaveChanges() ? ((Session)aSession).previousPage() : null;
    }

    public WOComponent editClicked() {
        // Passes the same object on, so edits made there apply to the instance shown here.
        EditApplicationServer page = (EditApplicationServer)pageWithName("EditApplicationServer");
        page.setObject(currentObject);
        return page;
    }
}
