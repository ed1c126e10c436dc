/*
 * Turns the display group's query values into a qualifier on a new ArchivedResult data source in
 * the session's default editing context. The source is handed to ListArchivedResult and also kept
 * for queryDataSource.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOQualifier;

public class QueryArchivedResult extends WOComponent{
    protected WODisplayGroup displayGroup;
    /**
     * This stays null until the first query and is replaced by every query.
     */
    protected EODatabaseDataSource _queryDataSource;

    public WOComponent queryClicked() {
	_queryDataSource = 
	    new EODatabaseDataSource(this.session().defaultEditingContext(),
				     "ArchivedResult");

	_queryDataSource.setAuxiliaryQualifier(qualifier());
	ListArchivedResult nextPage = 
	    (ListArchivedResult)this.pageWithName("ListArchivedResult");
	nextPage.setDataSource(_queryDataSource);
	return nextPage;

    }

    public EODataSource queryDataSource() {
	return _queryDataSource;
    }

    /**
     * The qualifier is rebuilt from the current query values on each call.
     */
    public EOQualifier qualifier() {
	return displayGroup.qualifierFromQueryValues();
    }
}
