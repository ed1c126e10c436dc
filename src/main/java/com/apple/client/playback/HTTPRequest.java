package com.apple.client.playback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Reuses the response parsing for headers and body. The status line is split into command, URL and
 * protocol.
 */
public class HTTPRequest extends HTTPResponse implements Cloneable{

        private static String _appID = "";
        private String command;
        private WOURL wourl;
        private String protocol;

        public HTTPRequest(){
        }

        public HTTPRequest(byte[] data){
            super(data);
        }

        /**
         * "-1" means there is no fixed application number, and an empty one is used instead.
         */
        static void setAppID( String appID) {
            if(appID.equals("-1") == true)
                _appID = "";
            else
                _appID = appID;
        }

        /**
         * Rewrites the URL and Cookie header from the previous response's WebObjects headers so
         * the replayed request reaches the same session and instance. The URL must already be set
         * by read or setURL.
         */
        public void replaceWebObjectsURI( String siteURL, HTTPResponse lastResponse, Playback playback) throws Exception {

            String lastSessionID = null;
            String lastApplicationNumber = null;
            String lastIDSCookie = null;
            String lastIDSURL = null;
            StringBuffer cookieValue = new StringBuffer("");

            if(lastResponse != null) {
                lastSessionID = lastResponse.getHeaderField("x-webobjects-session-id");
                lastApplicationNumber = lastResponse.getHeaderField("x-webobjects-application-number");
                lastIDSURL = lastResponse.getHeaderField("x-webobjects-ids-url");
                lastIDSCookie = lastResponse.getHeaderField("x-webobjects-ids-cookie");
            }

            // The session id is copied when an IDS URL is present or when both IDS headers are
            // absent. A null session id is passed on as it is.
            if(lastResponse != null && (lastIDSURL != null || (lastIDSURL == null && lastIDSCookie == null))) {
                // we were routed through IDS or we have a WO Direct Connect response
                wourl.setSessionId(lastSessionID);
            }

            // if x-webobjects-ids-cookie is present and not null, then we were routed
            // through IDS, and the JavaScript set wosid and woinst cookie for us
            if( lastIDSCookie != null &&  lastSessionID != null) {
                cookieValue.append( " wosid=" + lastSessionID + ";");
            }

            // -------------------------------------------------------------------------------
            // case where x-webobjects-application-number is present : we were URL-routed
            // except for the case where IDS routed us specifying an unavailable appNumber. In this case,
            // the response returned returned x-webobjects-application-number=-1 which means
            // that we need to generate an appNumber ourselves at run-time. Otherwise, we
            // may happen to have the same appNumber, and this time app could be available !
            // -------------------------------------------------------------------------------
            if (lastApplicationNumber != null) {
                if( lastIDSCookie != null) {
                    cookieValue.append(" woinst=" + lastApplicationNumber + ";");
                }
                if( lastIDSURL != null) {
                    // IDS Was asking to provide a random app number
                    if(Integer.parseInt(lastApplicationNumber) == -1){
                        lastApplicationNumber = "";
                    }
                    wourl.setApplicationNumber( lastApplicationNumber);
                }
            }
            else {
                // -------------------------------------------------------------------------------
                // case where x-webobjects-application-number is absent : we have a WO direct connect
                // or WOCGI request routed by mod_wo : use the _appID variable.
                // -------------------------------------------------------------------------------
                wourl.setApplicationNumber( _appID);
            }

            if( siteURL != null) {
                wourl.setPrefix( siteURL);
            }
            // check runs after every URL change and may throw.
            wourl.check();

            if( lastResponse != null) {
              String newServletCookie = lastResponse.getHeaderField("Set-Cookie");
              if(newServletCookie != null) {
                // Takes "JSESSIONID=..." up to the next ';'. Without a ';', the previous servlet
                // cookie is kept. The stored value is reused on every later request until a new
                // one arrives.
                int pos0 = newServletCookie.indexOf("JSESSIONID");
                if(pos0 != -1) {
                  int pos1 = newServletCookie.indexOf(';', pos0);
                  if(pos1 != -1)
                    playback.servletCookie = newServletCookie.substring(pos0,pos1);
                }
              }
            }
            if(playback.servletCookie != null) {
              // A cookie set only by the servlet starts with a space like the wosid and woinst
              // entries, for example " JSESSIONID=J". After them it follows directly: " wosid=S;
              // woinst=2;JSESSIONID=J".
              if(cookieValue.length() ==  0)
                cookieValue.append(" ");
              cookieValue.append(playback.servletCookie);
            }


            // An existing Cookie header is left untouched when there is nothing to add.
            if(cookieValue.length() != 0) {
              this.setHeaderField("Cookie", cookieValue.toString());
            }
        }


        public void read(InputStream in) throws IOException {
            statusLine =  readLine(in);
            StringTokenizer statusTokens = new StringTokenizer(statusLine);
            // The status line needs three tokens. A missing token raises NoSuchElementException,
            // which is not wrapped the way URL errors are.
            command = statusTokens.nextToken();
            try {
                setURL(statusTokens.nextToken());
            }catch(Exception exc){
                throw new IOException("This is not a WebObjects Request URL ! " + exc.getMessage());
            }
            protocol = statusTokens.nextToken();
            // The third token must still be present even though its value is replaced.
            protocol = "HTTP/1.0"; // we don't handle HTTP/1.1
            readHeaders(in);
            readData(in);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append( getCommand());
            sb.append( " ");
            sb.append( getURL());
            sb.append( " ");
            sb.append( getProtocol());
            // The status line is rebuilt from the current command, URL and protocol so URL
            // rewrites appear in the output. getRequest reflects this only after toString has run.
            statusLine = sb.toString();
            return(super.toString());
	}

        public String getRequest() {
            return( statusLine);
	}

        public String getCommand() {
            return( command);
	}

        public String getURL() {
            return( wourl.toString());
	}

        public void setURL( String url) throws Exception {
            wourl = new WOURL(url);
	}

        public WOURL getWOURL() {
            return( this.wourl);
	}

        public void setWOURL( WOURL wourl) throws Exception {
            wourl.check();
            this.wourl = wourl;
	}

        public String getProtocol() {
             if(this.protocol == null){
                return("HTTP/1.0"); // we don't currently support HTTP/1.1
             }
             else{    
                return(this.protocol);
             }
	}

        public void setProtocol(String protocol){
             this.protocol = protocol;
        }

	/**
	 * The body and WOURL are copied, and so is the header table, so changes to the copy do not
	 * reach the original.
	 */
	public Object clone()  {
            HTTPRequest copy = new HTTPRequest();

            copy.headers = (Hashtable) headers.clone();
            copy.statusLine = statusLine;
	    copy._setUnwildcardedContentLength(unwildcardedContentLength());
            if(_data() != null){
                byte []tmp = new byte[this._data().length];
                System.arraycopy( this._data(), 0, tmp, 0, tmp.length);
                copy._setData(tmp);
            }

            copy.command = this.command;
            copy.wourl = (WOURL) this.wourl.clone();
            copy.protocol = this.protocol;
            return copy;
        }

}
