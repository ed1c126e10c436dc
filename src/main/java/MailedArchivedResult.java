/*
 * Shows one archived result set through setObject. startedAt reads the stored number as
 * milliseconds since the epoch and formats it with Date.toString.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEnterpriseObject;

import java.util.Date;

public class MailedArchivedResult extends WOComponent {
    protected EOEnterpriseObject currentObject;

    public String startedAt() {
	return new Date(((Number)this.currentObject.valueForKey("startedAt")).longValue()).toString();
    }
    
    public void setObject(EOEnterpriseObject eo) {
	this.currentObject = eo;
    }

    /**
     * True only when an object is set and still has an editing context.
     */
    public boolean isEditingContextForCurrentObject() {
	if (this.currentObject != null &&
	    this.currentObject.editingContext() != null)
		return true;
	else
	    return false;
    }

}
