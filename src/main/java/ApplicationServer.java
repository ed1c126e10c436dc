/*
 * Enterprise object describing an application server to play back against: host ID, recording
 * file, URL prefix, HTTP port and a diff value. Every getter calls willRead before it reads the
 * field, and every setter calls willChange before it writes, so Enterprise Objects can fire faults
 * and record changes. Only the no-argument constructor fills in defaults. Objects built through
 * the editing-context or coder constructors start with all fields null.
 */
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSCoder;

public class ApplicationServer extends EOCustomObject {
    protected String hostid;
    protected String recordingFile;
    protected String hostPrefix;
    protected Integer httpPort;
    protected Integer diff;

// -----------------------------------------------------------------------
//  Enterprise Object Initialization:
// -----------------------------------------------------------------------

    public ApplicationServer() { 
	// Defaults for a new object created in code: port 80, diff 5, the standard WebObjects adaptor
	// prefix and a recording file name.
	this.httpPort = new Integer(80);
	this.diff = new Integer(5);
	this.hostPrefix = "/cgi-bin/WebObjects";
	this.recordingFile = "DodgeLite-Recording.zip";
    }

    public ApplicationServer(EOEditingContext ec, EOClassDescription cd, EOGlobalID id) {
        super(ec, cd, id);
    }

    public ApplicationServer(NSCoder decoder) {
        // The decoder is ignored, so every field starts null.
        super();
    }



// -----------------------------------------------------------------------
//  Accessors:
// -----------------------------------------------------------------------
    public String hostid() {
        this.willRead();
        return this.hostid;
    }

    public void setHostid(String newObject) {
        this.willChange();
        this.hostid = newObject;
    }

    public String recordingFile() {
        this.willRead();
        return this.recordingFile;
    }

    public void setRecordingFile(String newObject) {
        this.willChange();
        this.recordingFile = newObject;
    }

    public String hostPrefix() {
        this.willRead();
        return this.hostPrefix;
    }

    public void setHostPrefix(String newObject) {
        this.willChange();
        this.hostPrefix = newObject;
    }

    public Integer httpPort() {
        this.willRead();
        return this.httpPort;
    }

    public void setHttpPort(Integer newObject) {
        this.willChange();
        this.httpPort = newObject;
    }

    public Integer diff() {
        this.willRead();
        return this.diff;
    }

    public void setDiff(Integer newObject) {
        this.willChange();
        this.diff = newObject;
    }
    
    public String userPresentableDescription() {
        // With host "h1", port 80 and file "r.zip" this gives "h1 (80), r.zip". Any field that is
        // unset appears as "null".
        return hostid() + " (" + httpPort() + "), " + recordingFile();
        
    }
    
}
