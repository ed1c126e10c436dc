/*
 * Shared footer that works out which entity its page shows and builds new, query, list and back
 * navigation for it. The name comes from the page's displayGroup fetch specification or, without
 * one, from the page's currentObject, and is then cached. Edit, Query and List page names are
 * formed by prefixing it, and "Unknown" marks a failed lookup that is retried on the next call.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;

public class Footer extends WOComponent
{
    public String entityName;

    public String entityName() {
        // A cached real name is returned at once; null or "Unknown" triggers a new lookup.
        if (entityName == null || entityName.equals("Unknown")) {
            WODisplayGroup displayGroup = null;
            try {
                // A page without a displayGroup key throws here; the error is swallowed and the
                // currentObject route is tried instead.
                displayGroup = (WODisplayGroup)context().page().valueForKey("displayGroup");
            } catch (Throwable t) {}
            if (displayGroup != null) {
                EOFetchSpecification fetchSpecification = null;
                try {
                    // The cast expects a database data source; any other source is logged and
                    // leaves the name unresolved.
                    fetchSpecification = ((EODatabaseDataSource)displayGroup.dataSource()).fetchSpecification();
                } catch (Throwable t) {
                    System.err.println("entityName() - unable to obtain fetchSpecification: " + t);
                }
                if (fetchSpecification != null)
                    entityName = fetchSpecification.entityName();
            } else {
                EOEnterpriseObject currentObject = null;
                try {
                    currentObject = (EOEnterpriseObject)context().page().valueForKey("currentObject");
                } catch (Throwable t) {
                    System.err.println("entityName() - unable to obtain currentObject: " + t);
                }
                if (currentObject != null)
                    entityName = currentObject.entityName();
            }
        }
        if (entityName == null) {
            entityName = "Unknown";
        }
        return entityName;
    }

    public WOComponent edit() {
        // For entity "Host" this opens EditHost and hands it a new Host through the "Object" key;
        // the class must share the entity's name, and any failure returns this footer instead.
        WOComponent page = pageWithName("Edit" + entityName());
        try {
            EOEnterpriseObject obj = (EOEnterpriseObject)Class.forName(entityName()).newInstance();
            page.takeValueForKey(obj, "Object");
        } catch (Throwable t) {
            System.err.println("Exception Occured : " + t);
            page = this;
        }
        return page;
    }

    public WOComponent query() {
        return pageWithName("Query" + entityName());
    }

    public WOComponent list() {
        return pageWithName("List" + entityName());
    }

    public WOComponent backClicked() {
        return ((Session)session()).previousPage();
    }
}
