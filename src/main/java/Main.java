/*
 * Holds two public strings, username and password, with no other behaviour.
 */
import com.webobjects.appserver.WOComponent;

public class Main extends WOComponent {

    public String username;
    public String password;
	
    public Main() {
        super();
    }

}
