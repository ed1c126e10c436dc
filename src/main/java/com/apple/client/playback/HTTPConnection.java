/*
 * Wraps a socket to a web server in buffered streams, sending HTTPRequest objects and reading
 * HTTPResponse objects. The static connectTimeout and readTimeout, in seconds, are shared by every
 * connection. A read first waits up to half the read timeout, then read retries once for the
 * remainder.
 */
package com.apple.client.playback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class HTTPConnection {
        private final int	bufferSize = 8192;
        protected Socket	socket = null;
        protected InputStream	in = null;
        protected OutputStream	out = null;

	static int connectTimeout;
	static int readTimeout;

        public HTTPConnection( Socket socket) throws IOException{
            this.socket = socket;
            // Integer division splits the timeout: with readTimeout 5 the first wait is 2 seconds
            // and read allows 3 more. A readTimeout of 0 makes reads wait without limit.
            socket.setSoTimeout(readTimeout/2 * 1000);
            in = new BufferedInputStream(socket.getInputStream(), bufferSize);
            out = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
        }

        public HTTPConnection( String host, int port) throws IOException{
            try {
              socket = _TimeoutSocket.getSocketWithTimeout(host, port, connectTimeout*1000);
              socket.setSoTimeout(readTimeout/2 * 1000);
              in = new BufferedInputStream(socket.getInputStream(), bufferSize);
              out = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
            }
            catch(UnknownHostException exc) {
              System.out.println("HTTPConnection: failed to get host address for " + host);
              throw exc;
            }
	}

        public HTTPConnection(URL url) throws IOException {
          // A URL without an explicit port uses port 80.
          this( url.getHost() , (url.getPort() == -1) ? 80 : url.getPort());
	}

        /**
         * Leaves the socket and streams null, so close then does nothing.
         */
        public HTTPConnection() {
	}

        public InputStream getInputStream(){
	    return in;
	}

        public OutputStream getOutputStream(){
	    return out;
	}

        public void close(){
	    if(socket != null){
		try{
		    in.close();
		    out.close();
		    socket.close();
		}catch(Exception e){
		    System.out.println("Connection: " + e);
		}
	    }
	}

        public HTTPResponse read() throws IOException {
            HTTPResponse response = new HTTPResponse();

	    // With a zero timeout the socket never times out, so there is nothing to retry.
	    boolean retryIfTimeout = (readTimeout != 0);
	    try {
              response.read(in);
	    }
	    catch (InterruptedIOException exc) {
              if (!retryIfTimeout)
	        throw exc;


	      System.out.println("Retrying connection after read timeout; available returns " + in.available());
	      // The second wait uses the rest of the timeout; a timeout here propagates to the caller.
	      socket.setSoTimeout((readTimeout-readTimeout/2)*1000);
	      response.read(in);
	    }

            return(response);
	}

        public void write(HTTPRequest request) throws IOException {
            request.write(out);
	}
}
