/*
 * Page component for one archived result. It can save, delete or cancel in the same way as the
 * other edit pages, and it can also mail the result. startedAt turns the stored start time into
 * readable text. mailClicked renders a MailedArchivedResult page for the same object and sends it,
 * using the result's name as the subject, to the addresses typed into mailTo.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOMailDelivery;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

import java.util.Date;

public class EditArchivedResult extends WOComponent {
    protected EOEnterpriseObject currentObject;
    public String mailTo;

    public String startedAt() {
        // Treats the stored number as milliseconds since the epoch, e.g. 0 shows the 1970 epoch in
        // the default time zone. A null value throws.
        return (new Date(((Number)currentObject.valueForKey("startedAt")).longValue())).toString();
    }

    public void setObject(EOEnterpriseObject someObject) {
        currentObject = someObject;
    }

    public WOComponent mailClicked() throws Throwable {
        NSArray recipients = NSArray.componentsSeparatedByString(	mailTo, "," );
        WOMailDelivery delivery = WOMailDelivery.sharedInstance();
        MailedArchivedResult comp = (MailedArchivedResult)pageWithName("MailedArchivedResult");
        comp.setObject(currentObject);
        // Arguments are sender, recipients, no CC, the result's name as subject, the rendered
        // component, and true to send at once.
        delivery.composeComponentEmail("sender@mail.example",
            recipients, null, (String)currentObject.valueForKey("name"), comp, true);

        // Returning this keeps the user on the same page after mailing.
        return this;
    }

    public WOComponent deleteClicked() throws Throwable {
        if (currentObject.editingContext() != null) {
            WOSession session = session();
            session.defaultEditingContext().deleteObject(currentObject);
            if(((Session)session).tryToSaveChanges()) {
                return ((Session)session()).previousPage();
            }
            return null;
        }
        return ((Session)session()).previousPage();
    }

    public WOComponent submitClicked()  throws Throwable {
        WOSession session = session();
        if(currentObject.editingContext() == null) {
            session.defaultEditingContext().insertObject(currentObject);
        }
        if(((Session)session).tryToSaveChanges()) {
            return ((Session)session()).previousPage();
        }
        return null;
    }

    public WOComponent cancelClicked() {
        return ((Session)session()).previousPage();
    }

    /**
     * True only when an object is set and already registered in an editing context, i.e. it has
     * been saved or fetched.
     */
    public boolean isEditingContextForCurrentObject() {
        if(currentObject != null && currentObject.editingContext() != null) {
            return true;
        }
        return false;
    }
}
