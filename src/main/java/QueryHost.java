/*
 * Builds a Host data source in the session's default editing context, restricts it by the display
 * group's query values, and hands it to ListHost.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;

public class QueryHost extends WOComponent{
    protected WODisplayGroup displayGroup;

    public WOComponent queryClicked() {
	EODatabaseDataSource eoDDS = 
	    new EODatabaseDataSource(this.session().defaultEditingContext(),
				     "Host");

	eoDDS.setAuxiliaryQualifier(displayGroup.qualifierFromQueryValues());

	ListHost nextPage = 
	    (ListHost)this.pageWithName("ListHost");
	nextPage.setDataSource(eoDDS);
	return nextPage;

    }
}
