/*
 * Edits a TestPlayback and its list of test steps. setObject takes a generic enterprise object,
 * but it is cast to TestPlayback throughout, so it must be one. Test cases picked in
 * allTestSelection can be added, opened or created, and a step picked in testSelection can be
 * removed; each add or remove refreshes the playback's sequence plot. Submit inserts a new
 * playback and its unsaved steps before saving, and delete removes the playback along with each
 * attached step.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;

//
// This page is used to edit information in TestPlayback
//
public class EditTestPlayback extends WOComponent
{
    protected EOEnterpriseObject currentObject;
    TestCase testCaseItem;
    EOEnterpriseObject testSequence;
    /**
     * Steps picked in the playback's own list; only the first one is used.
     */
    NSArray testSelection;
    /**
     * Test cases picked from allTestCases; add and configure use only the first one.
     */
    NSArray allTestSelection;

    public void setObject(EOEnterpriseObject enterpriseObject) {
        currentObject = enterpriseObject;
    }

    public WOComponent cancelClicked() {
        return ((Session)session()).previousPage();
    }

    public WOComponent submitClicked() throws Throwable {
        WOSession aSession = session();
        EOEditingContext ctx = aSession.defaultEditingContext();
        // Only a new playback has its steps inserted here; for one already stored, the save alone
        // handles them.
        if (currentObject.editingContext() == null) {
            ctx.insertObject(currentObject);
            for (int i = 0; i < ((TestPlayback)currentObject).testSequence_testCase().count(); i++) {
                EOEnterpriseObject testStep = (EOEnterpriseObject)((TestPlayback)currentObject).testSequence_testCase().objectAtIndex(i);
                // A step that already has an editing context is skipped, so it is not inserted
                // twice.
                if (testStep.editingContext() == null)
                    ctx.insertObject(testStep);
            }
        }
        return ((Session)aSession).tryToSaveChanges() ? ((Session)session()).previousPage() : null;
    }

    public WOComponent deleteClicked() throws Throwable {
        WOSession aSession = session();
        EOEditingContext ctx = aSession.defaultEditingContext();
        // Each step that has an editing context is deleted in the same save as the playback.
        if (currentObject.editingContext() != null) {
            ctx.deleteObject(currentObject);
            for (int i = 0; i < ((TestPlayback)currentObject).testSequence_testCase().count(); i++) {
                EOEnterpriseObject testStep = (EOEnterpriseObject)((TestPlayback)currentObject).testSequence_testCase().objectAtIndex(i);
                if (testStep.editingContext() != null)
                    ctx.deleteObject(testStep);
            }
            return ((Session)aSession).tryToSaveChanges() ? ((Session)session()).previousPage() : null;
        } else
            return ((Session)session()).previousPage();        
    }

    public boolean isEditingContextForCurrentObject() {
        if (currentObject != null && currentObject.editingContext() != null)
            return true;
        return false;
    }
    
    /**
     * With nothing selected nothing changes; either way null keeps this page shown so the new step
     * appears.
     */
    public WOComponent addTestCase() {
        if (allTestSelection != null && allTestSelection.count() != 0) {
            TestCase testCase = (TestCase)allTestSelection.objectAtIndex(0);
            ((TestPlayback)currentObject).addToTests(testCase);
	    // The plot is reset from the ordered steps so the image matches the edited sequence.
	    setTestSequenceInPlot();
	    return null;
        }
	
        return null;
    }
    
    public WOComponent newTestCase() {
        EditTestCase page = (EditTestCase)pageWithName("EditTestCase");
        // The new TestCase is not inserted here; EditTestCase inserts it on submit.
        page.setObject(new TestCase());
        return page;
    }
    
    public WOComponent configureTestCase() {
        if (allTestSelection != null && allTestSelection.count() != 0) {
            EditTestCase page = (EditTestCase)pageWithName("EditTestCase");
            page.setObject((TestCase)allTestSelection.objectAtIndex(0));
            return page;
        }
        return null;
    }
    
    public WOComponent removeTestCase() {
        if (testSelection != null && testSelection.count() != 0) {
            EOEnterpriseObject testStep = (EOEnterpriseObject)testSelection.objectAtIndex(0);
            ((TestPlayback)currentObject).removeFromTests(testStep);
	    setTestSequenceInPlot();
            return null;
        }
        return null;
    }
    
    public NSArray allTestCases() {
        // Fetches every TestCase with no qualifier and no sort order, on each call.
        EOFetchSpecification fetchTestCases = new EOFetchSpecification("TestCase", null, null);
        return session().defaultEditingContext().objectsWithFetchSpecification(fetchTestCases);
    }
    
    public void setTestSequenceInPlot() {
        ((TestPlayback)currentObject).testSequencePlotter().setTestSequence(((TestPlayback)currentObject).orderedTestSequence_testCase());
    }

    /**
     * Width and height come from the playback's plotter, for sizing the plot image.
     */
    public String imageWidth() {
        return ((TestPlayback)currentObject).testSequencePlotter().imageWidth();
    }

    public String imageHeight() {
        return ((TestPlayback)currentObject).testSequencePlotter().imageHeight();
    }
}
