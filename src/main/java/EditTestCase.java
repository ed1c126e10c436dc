/*
 * Edit page for one TestCase given through setObject, with the same insert, save and delete flow
 * as the other edit pages. An object without an editing context counts as new, and a failed save
 * returns null so the page stays. advancedMode only sets a flag and redisplays this page.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOSession;
import com.webobjects.foundation.NSArray;

public class EditTestCase extends WOComponent
{
    protected TestCase currentObject;
    NSArray hostTestSelection;
    protected boolean _advancedEditing = false;

    public EditTestCase() {
        super();
    }

    public void setObject(TestCase anEnterpriseObject) {
        currentObject = anEnterpriseObject;
    }
    
    /**
     * Returning this page rerenders it with _advancedEditing on; nothing in this class turns the
     * flag back off.
     */
    public WOComponent advancedMode() {
        _advancedEditing = true;
        return this;
    }

    public WOComponent cancelClicked() {
        return ((Session)session()).previousPage();
    }
    
    public WOComponent deleteClicked() throws Throwable {
        WOSession aSession = session();
        // A test case never inserted has nothing to delete, so the page just goes back.
        if (currentObject.editingContext() != null) {
            aSession.defaultEditingContext().deleteObject(currentObject);
            return ((Session)aSession).tryToSaveChanges() ? ((Session)aSession).previousPage() : null;
        } else
            return ((Session)aSession).previousPage();        
    }
    
    public boolean isEditingContextForCurrentObject() {
        if (currentObject != null && currentObject.editingContext() != null)
            return true;
        return false;
    }
    
    public WOComponent submitClicked() throws Throwable {
        WOSession aSession = session();
        // New test cases are inserted into the session's default editing context before the save.
        if (currentObject.editingContext() == null) {
            aSession.defaultEditingContext().insertObject(currentObject);
        }
        return ((Session)aSession).tryToSaveChanges() ? ((Session)aSession).previousPage() : null;        
    }
}
