/*
 * Enterprise object for a host machine: an identifier, a description, a user name, a client limit
 * and an availability window bounded by two timestamps. Each getter calls willRead before
 * returning its field, and each setter calls willChange before assigning, so faults are fired and
 * the editing context records the change.
 */
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSTimestamp;

public class Host extends EOCustomObject {
    protected String hostid;
    protected String hostDescription;
    protected String username;
    /**
     * Boxed Integer, so it may be null.
     */
    protected java.lang.Integer maxClient;
    protected NSTimestamp availableAt;
    protected NSTimestamp availableTo;

    public Host() {
        super();
    }

    public Host(EOEditingContext editingContext, EOClassDescription classDescription, EOGlobalID globalID) {
        super(editingContext, classDescription, globalID);
    }

    /**
     * The coder is not read, so a Host built this way starts with every field null.
     */
    public Host(NSCoder coder) {
        super();
    }


    public String hostid() {
        willRead();
        return hostid;
    }

    public void setHostid(String value) {
        // willChange comes before the assignment so the editing context can snapshot the old
        // value.
        willChange();
        hostid = value;
    }
    public String hostDescription() {
        willRead();
        return hostDescription;
    }

    public void setHostDescription(String value) {
        willChange();
        hostDescription = value;
    }

    public String username() {
        willRead();
        return username;
    }

    public void setUsername(String value) {
        willChange();
        username = value;
    }

    public java.lang.Integer maxClient() {
        willRead();
        return maxClient;
    }

    public void setMaxClient(java.lang.Integer value) {
        willChange();
        maxClient = value;
    }

    public NSTimestamp availableAt() {
        willRead();
        return availableAt;
    }

    public void setAvailableAt(NSTimestamp value) {
        willChange();
        availableAt = value;
    }

    public NSTimestamp availableTo() {
        willRead();
        return availableTo;
    }

    public void setAvailableTo(NSTimestamp value) {
        willChange();
        availableTo = value;
    }
}
