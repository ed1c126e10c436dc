/*
 * Page header component with no behaviour beyond WOComponent's defaults.
 */
import com.webobjects.appserver.WOComponent;

public class Header extends WOComponent
{
    public Header() {
        super();
    }
}
