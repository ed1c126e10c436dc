/*
 * Builds a TestPlayback data source in the session's default editing context, restricts it by the
 * display group's query values, and hands it to ListTestPlayback.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;

public class QueryTestPlayback extends WOComponent{
    protected WODisplayGroup displayGroup;

    public WOComponent queryClicked() {
	EODatabaseDataSource eoDDS = 
	    new EODatabaseDataSource(this.session().defaultEditingContext(),
				     "TestPlayback");

	eoDDS.setAuxiliaryQualifier(displayGroup.qualifierFromQueryValues());

	ListTestPlayback nextPage = 
	    (ListTestPlayback)this.pageWithName("ListTestPlayback");
	nextPage.setDataSource(eoDDS);
	return nextPage;

    }
}
