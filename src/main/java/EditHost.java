/*
 * Edit page for one enterprise object handed in through setObject. Its buttons insert, save or
 * delete that object through the session's default editing context. After a successful save they
 * return to the session's previous page; when the save fails they return null, so this page is
 * shown again.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEnterpriseObject;

public class EditHost extends WOComponent
{
    protected EOEnterpriseObject currentObject;
	
    public EditHost()
    {
        super();
    }
	
    public void setObject(EOEnterpriseObject anEnterpriseObject) {
        currentObject = anEnterpriseObject;
    }
    
    public WOComponent cancelClicked()
    {
        return ((Session)session()).previousPage();
    }
    
    public WOComponent deleteClicked() throws Throwable
    {
        // An object with no editing context was never inserted, so there is nothing to delete and
        // the page just goes back.
        if (currentObject.editingContext() != null) {
            WOSession aSession = session();
            aSession.defaultEditingContext().deleteObject(currentObject);
            return ((Session)aSession).tryToSaveChanges() ? ((Session)session()).previousPage() : null;
        } else
            return ((Session)session()).previousPage();
    }
    
    public boolean isEditingContextForCurrentObject()
    {
        if (currentObject != null && currentObject.editingContext() != null)
            return true;
        return false;
    }
    
    public WOComponent submitClicked() throws Throwable
    {
        WOSession aSession = session();
        // An object without an editing context counts as new and is inserted before the save; one
        // that is already held is only saved.
        if (currentObject.editingContext() == null)
            aSession.defaultEditingContext().insertObject(currentObject);
        return ((Session)aSession).tryToSaveChanges() ? ((Session)session()).previousPage() : null;
    }
}
