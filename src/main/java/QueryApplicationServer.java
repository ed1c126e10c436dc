/*
 * Turns the display group's query values into a qualifier on a new ApplicationServer data source
 * in the session's default editing context. The source is then handed to ListApplicationServer for
 * fetching.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;

public class QueryApplicationServer extends WOComponent{
    protected WODisplayGroup displayGroup;

    public WOComponent queryClicked() {
	EODatabaseDataSource eoDDS = 
	    new EODatabaseDataSource(this.session().defaultEditingContext(),
				     "ApplicationServer");

	// As the auxiliary qualifier, the query values restrict the fetch without replacing the
	// source's own qualifier.
	eoDDS.setAuxiliaryQualifier(displayGroup.qualifierFromQueryValues());

	ListApplicationServer nextPage = 
	    (ListApplicationServer)this.pageWithName("ListApplicationServer");
	nextPage.setDataSource(eoDDS);
	return nextPage;

    }
}
