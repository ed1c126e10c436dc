/*
 * Builds a TestCase data source in the session's default editing context, restricts it by the
 * query values, and hands it to ListTestCase.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;

public class QueryTestCase extends WOComponent{
    protected WODisplayGroup displayGroup;

    public WOComponent queryClicked() {
	EODatabaseDataSource eoDDS = 
	    new EODatabaseDataSource(this.session().defaultEditingContext(),
				     "TestCase");

	eoDDS.setAuxiliaryQualifier(displayGroup.qualifierFromQueryValues());

	ListTestCase nextPage = (ListTestCase)this.pageWithName("ListTestCase");
	nextPage.setDataSource(eoDDS);
	return nextPage;
    }
}
