/*
 * Help page component built from a context, with no added behaviour.
 */
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class HelpPage extends WOComponent
{


    public HelpPage(WOContext aContext) {
        super(aContext);
    }
}
