/*
 * Builds a Result data source in the session's default editing context, restricted by the current
 * query values, and hands it to ListResult. ListResult fetches as soon as it receives the source.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOQualifier;

public class QueryResult extends WOComponent{
    protected WODisplayGroup displayGroup;
    /**
     * This keeps the most recent query's source for queryDataSource and is null before any query.
     */
    protected EODatabaseDataSource _queryDataSource;

    public WOComponent queryClicked() {
	_queryDataSource = 
	    new EODatabaseDataSource(this.session().defaultEditingContext(),
				     "Result");

	_queryDataSource.setAuxiliaryQualifier(this.qualifier());
	ListResult nextPage = 
	    (ListResult)this.pageWithName("ListResult");
	nextPage.setDataSource(_queryDataSource);
	return nextPage;

    }

    /**
     * Returns the same entity name the data source is built on.
     */
    public String entity() {
	return "Result";
    }

    public EODataSource queryDataSource() {
	return _queryDataSource;
    }

    /**
     * The qualifier is rebuilt from the display group's query values on every call.
     */
    public EOQualifier qualifier() {
	return displayGroup.qualifierFromQueryValues();
    }
}
