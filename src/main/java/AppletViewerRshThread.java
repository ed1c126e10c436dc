/*
 * Builds the appletviewer command that makes a client host open this session's applet page, and
 * sends plain UDP messages to the controllers on client hosts. The constructor passes the host ID
 * and user name to the superclass, keeps the result, client count and session ID, and then calls
 * commandLineForSession. That call works out the page URL, registers callback info with the
 * session, and keeps the URL in _baseURL. sendURLToHost later sends that URL to the host, and the
 * static sendStopToHost sends the text "STOP" to any host ID. Both use port
 * Application._clientPort.
 */
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOSession;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AppletViewerRshThread extends RshThread {
    /**
     * Its id_Result() becomes the result ID given to the session as callback info.
     */
    private Result testResult;
    /**
     * Kept as a number and passed to the session as a decimal string, e.g. 5 becomes "5".
     */
    private int clientCount;
    private String sessionID;
    private String _baseURL;
        
    public AppletViewerRshThread (Result aResult, Host aHost, int count, WOSession aSession) {
        super(aHost.hostid(), aHost.username());
        testResult = aResult;
        clientCount = count;
        sessionID = aSession.sessionID();
        // testResult, clientCount and sessionID must be set before this call, because
        // commandLineForSession reads all three. It also stores _baseURL, which sendURLToHost needs
        // later.
        _commandLine = commandLineForSession(aSession);
    }

    /**
     * Side effects: it registers result ID, host ID and client count with the session and stores
     * _baseURL.
     */
    public String commandLineForSession(WOSession aSession) {
        // Builds the appletviewer command line pointing at this session's applet page
        // and registers the callback info (result ID, host, client count) with the session.

        String host = PlaybackApplets.localhost();
        WORequest request = aSession.context().request();
        String resultID = testResult.id_Result().toString();

        String adaptorPrefix = request.adaptorPrefix();

        if (host == null) {
            System.out.println("No localhost name available from system.");
            host = "localhost";
        }

        if (adaptorPrefix == null) {
            System.out.println("No adaptor prefix available from current request.");
            adaptorPrefix = "/cgi-bin/WebObjects";
        }

        if (resultID == null) {
            resultID = "0";
            System.out.println("No result ID available from result");
        }
        
        String targetPage = "TestPage";
        String actionName = "appletPageAction";	
        // The path has the form TestPage.wo/<sessionID>/<contextID>.appletPageAction.<hostID>, so
        // session "abc", context "3" and host "h1" give TestPage.wo/abc/3.appletPageAction.h1
        // under the "wo" handler, with an empty query string. The setCallbackInfo call after it
        // registers resultID, _hostID and clientCount with the session.
        String baseURL = aSession.context().completeURLWithRequestHandlerKey(
            "wo",
            targetPage + ".wo/" + sessionID + "/" + aSession.context().contextID() + "." + actionName + "." + _hostID,
            "",
            false,
            0);
        ((Session)aSession).setCallbackInfo(
            resultID, _hostID, ("" + clientCount));
        System.out.println("########## baseURL is " + baseURL);      
                  
        _baseURL = baseURL;
        return ("appletviewer " + baseURL);
    }

    /**
     * Sends _baseURL as a single UDP datagram and reads no reply, so delivery is never confirmed.
     * It requires commandLineForSession to have run first, or _baseURL is null.
     */
    public void sendURLToHost()  {
        byte[] URLInBytes=null;
        try {
            // The URL is encoded as UTF-8; if that charset name is rejected, the platform default
            // encoding is used instead.
            URLInBytes = _baseURL.getBytes("UTF8");
          }
          catch (UnsupportedEncodingException e) {
                URLInBytes = _baseURL.getBytes();
          }
  
                 InetAddress anAddress;
                 try
                 {
                     // The host ID is resolved as a host name or address. Any failure is logged
                     // and the method returns without sending.
                     anAddress = InetAddress.getByName(_hostID);
                 }
                 catch(Throwable ex)
                 {
                     System.out.println("########## anAddress failed to be gotten from " + _hostID);
                     return;
                 }
                 System.out.println("########## anAddress is " + anAddress);
                 
                 // The whole URL goes in one datagram to the port read at application start-up,
                 // 1086 by default.
                 DatagramPacket packet = new DatagramPacket(URLInBytes, URLInBytes.length, anAddress, Application._clientPort);
  
                 DatagramSocket socket = null;
                 try
                 {
                     // An unbound socket takes any free local port. It is closed in the finally
                     // block whether send succeeds or throws.
                     socket = new DatagramSocket();
                     socket.send(packet);
                 }
                 catch(Throwable e)
                 {
                    System.err.println("we did a bad here");
                    e.printStackTrace(System.err);
                 }
                 finally
                 {
                    if (socket != null) socket.close();
                 }
       }
 
     /**
      * Static, so callers can stop a host from just its ID without a thread object. It uses the
      * same encode, resolve and send steps as sendURLToHost, with the fixed text "STOP" as the
      * payload.
      */
     public static void sendStopToHost(String hostID) {
         byte[] message=null;
         try {
             message = "STOP".getBytes("UTF8");
           }
           catch (UnsupportedEncodingException e) {
                 message = "STOP".getBytes();
           }
   
                  InetAddress anAddress;
                  try
                  {
                      anAddress = InetAddress.getByName(hostID);
                  }
                  catch(Throwable ex)
                  {
                      System.out.println("########## anAddress failed to be gotten from " + hostID);
                      return;
                  }
                  System.out.println("########## anAddress is " + anAddress);
                  
                  DatagramPacket packet = new DatagramPacket(message, message.length, anAddress, Application._clientPort);
   
                  DatagramSocket socket = null;
                  try
                  {
                      socket = new DatagramSocket();
                      socket.send(packet);
                  }
                  catch(Throwable e)
                  {
                     System.err.println("we did a bad here");
                     e.printStackTrace(System.err);
                  }
                  finally
                  {
                     if (socket != null) socket.close();
                  }
        }

    /**
     * Exposes the inherited host ID that the URL, the callback info and the datagram target are
     * all based on.
     */
    public String hostID() {
        return _hostID;
    }

}
