package com.apple.client.playback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Helper class with static methods to allow creations of a socket connection to
 * occur with a user-specified timeout value.
 */

public class _TimeoutSocket {
  /**
   * Instances of this can't be made
   */
  private _TimeoutSocket() {
  }

  /**
   * Creates a Socket with the specified host, port and timeout value.
   *
   * <code>host</code> <i>will be</i> resolved by the called routines. This resolution
   * may take an indefinite amount of time.
   *
   * @param host the remote host to connect to
   * @param port the remote port to connect to
   * @param timeout the maximum number of milliseconds to wait for the creation of
   * the connection. If the specified value is <= 0, the timeout value is not
   * transmitted to the underlying jvm.
   */
  public static Socket getSocketWithTimeout(String host, int port, int timeout) throws UnknownHostException, IOException {
    InetAddress remoteHost = null;
    InetAddress localHost  = null;

    // resolve the host
    try {
      // Name resolution runs here, outside the timeout, so it can block for longer than the
      // timeout.
      remoteHost = InetAddress.getByName(host);
    }
    catch (UnknownHostException uhe) {
      throw new UnknownHostException("Could not resolve hostname "+host+" in _TimeoutSocket.getSocketWithTimeout(String, int, int)");
    }

    // create socket
    return new _TimeoutSocket()._getSocketWithTimeout(false,remoteHost, port, localHost, 0, timeout);
  }

  /**
   * Internal create socket method
   *
   * @param bindLocal whether or not a specific localHost/port should be used
   * @param remoteHost the destination host
   * @param remotePort the destination port
   * @param localHost the source host
   * @param localPort the source port
   * @param timeout the maximum number of milliseconds to wait for the connection
   */
  private Socket _getSocketWithTimeout(boolean bindLocal, InetAddress remoteHost, int remotePort, InetAddress localHost, int localPort, int timeout) throws IOException {
    // if a timeout <= 0 is specified, don't use the threaded connecting method
    if (timeout <= 0) {
      // With no positive timeout the connect blocks in the caller's thread for as long as the
      // platform allows.
      return bindLocal ?
               new Socket(remoteHost, remotePort, localHost, localPort) :
               new Socket(remoteHost, remotePort);
    }

    // connect in a separate thread
    SocketThread st = new SocketThread(this,bindLocal,remoteHost,remotePort,localHost,localPort);
    st.start();

    // Wait for result
    try {
      // Waits at most timeout ms; if the connect finishes first, join returns early with a socket
      // or an exception set.
      st.join(timeout);
    } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

    // rethrow any exception from the connecting thread
    if (st.exception != null) {
      // A connect failure that arrives before the deadline is rethrown as the original
      // IOException.
      throw st.exception;
    }

    // if the socket isn't there, it timed out --> throw exception
    if (st.returnSocket == null) {
      // A null socket with no exception means the deadline passed; the connecting thread keeps
      // running, and whichever of the two threads sees the other's write closes a late socket.
      st.abandoned = true;
      if (st.returnSocket != null) st.returnSocket.close();
      throw new IOException("Timed out trying to create Socket");
    }

    return st.returnSocket;
  }

  /**
   * An object that aides in the timeout-ing of creating a socket.
   */
  private static class SocketThread extends Thread {
    private final _TimeoutSocket owner;
    /**
     * The fields are volatile so each thread sees the other's writes after join times out.
     */
    protected volatile Socket returnSocket;
    protected volatile IOException exception;
    protected volatile boolean abandoned;
    private boolean  shouldBindLocal;
    private InetAddress remoteAddress;
    private int      remotePort;
    private InetAddress localAddress;
    private int      localPort;

    public SocketThread(_TimeoutSocket owner, boolean shouldBindLocal, InetAddress remoteAddress, int remotePort, InetAddress localAddress, int localPort) {
      this.owner = owner;

      // reset vars
      returnSocket = null;
      exception = null;

      // save connection attributes
      this.shouldBindLocal = shouldBindLocal;
      this.remoteAddress = remoteAddress;
      this.remotePort = remotePort;
      this.localAddress = localAddress;
      this.localPort = localPort;
    }

    public void run() {
      // reset socket
      returnSocket = null;

      // attempt creation
      try {
        returnSocket = shouldBindLocal ?
                       (new Socket(remoteAddress, remotePort, localAddress, localPort)) :
                       (new Socket(remoteAddress, remotePort));
        if (abandoned) returnSocket.close();
      }
      catch (IOException ioe) {
        exception = ioe;
      }
    }
  }
}
