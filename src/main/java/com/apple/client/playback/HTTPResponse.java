/*
 * Parses and renders HTTP messages made of a status line, headers and a body, read from a stream
 * or a byte array and written back as text. _read drives the parse in order: readLine for the
 * status, readHeaders up to the blank line, then the body, either by Content-length or to the end
 * of the stream, and finally the unwildcarded length header. Header names are wrapped in Key for
 * every store and lookup, so the parser, getHeaderField and setHeaderField share one table.
 * HTTPRequest builds on the same fields and readers.
 */
package com.apple.client.playback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class HTTPResponse implements Cloneable {
        /**
         * Keyed by Key objects and valued by strings; repeated headers are joined into one value.
         */
        protected Hashtable headers = new Hashtable(33);
        private byte data[] = null;
	/**
	 * Set from x-webobjects-unwildcarded-content-length when that header is present, otherwise 0;
	 * clone carries it over.
	 */
	private int _unwildcardedContentLength = 0;
        protected String statusLine = null;

        public HTTPResponse(){
	}

        /**
         * Parse errors are only printed, leaving the object with whatever fields were read before
         * the failure.
         */
        public HTTPResponse(byte []bytes) {
            ByteArrayInputStream myDataInput = new ByteArrayInputStream(bytes);
            try{
                read(myDataInput);
            }catch( Throwable t){
                System.err.println("Error '" + t.getMessage() +
                                    "' occured while initializing " + this.getClass().toString());
                t.printStackTrace( System.err);
            }
        }

        /**
         * The boolean's value is not used; this constructor always reads the body to the end of
         * the bytes rather than by Content-length.
         */
        public HTTPResponse(byte []bytes, boolean readFully) {
            ByteArrayInputStream myDataInput = new ByteArrayInputStream(bytes);
            try{
                read(myDataInput, true);
            }catch( Throwable t){
                System.err.println("Error '" + t.getMessage() +
                                    "' occured while initializing " + this.getClass().toString());
                t.printStackTrace( System.err);
            }
        }

        /**
         * Counts the body bytes actually held, not the header value.
         */
        public int contentLength(){
            if(data != null){
                return (data.length);
            }
            else{
                return(0);
            }
	}

	public int unwildcardedContentLength(){
	    return( _unwildcardedContentLength);
	}

	protected void _setUnwildcardedContentLength(int unwildcardedContentLength) {
	  _unwildcardedContentLength = unwildcardedContentLength;
	}
	
        public void readData( InputStream in) throws IOException {
            try {
                String length = getHeaderField("Content-length");
                String lengthAsString = null;
                int availableSize = 0;
                // A header of "29,29" is cut at the first comma to 29. A non-numeric value makes
                // parseInt throw, and the catch below rethrows that as an IOException.
                if(length != null) {
                    // sometimes, Content-Length: contains 2 values, such as:
                    // Content-length: 29,29
                    // we have to take only ithe first occurence
                    int nextComma = length.indexOf(",");
                    if( nextComma != -1) {
                      lengthAsString = length.substring(0, nextComma);
                    }
                    else
                      lengthAsString = length;
                    availableSize = Integer.parseInt(lengthAsString);
                    if(availableSize < 0) {
                        throw new IOException("Invalid Content-length: " + lengthAsString);
                    }
                    data = _readBytes(in, availableSize);
                }
                // Without a Content-length header, the body is whatever remains in the stream.
                if(lengthAsString == null) {
                    data = Recording.readAllBytes(in);
                }
            }
            catch (IOException e) {
                throw e;
            }
            catch (Exception e) {
                throw new IOException("'" + e.getMessage() + "' when reading content data." );
            }
        }

        // grows the buffer as the data arrives rather than trusting the announced length up front
        private static byte[] _readBytes( InputStream in, int length) throws Exception {
            // The first buffer is at most 8192 bytes and doubles when full, capped at length. For
            // 20000 bytes the sizes are 8192, 16384 and 20000, with reads of 8192, 8192 and 3616.
            byte[] buffer = new byte[Math.min(length, 8192)];
            int offset = 0;
            while(offset < length) {
                if(offset == buffer.length) {
                    byte[] tmp = buffer;
                    buffer = new byte[(int) Math.min((long) length, 2L * tmp.length)];
                    System.arraycopy(tmp, 0, buffer, 0, offset);
                }
                // Requests enough bytes to fill the current buffer or to reach length, whichever
                // comes first.
                int count = Math.min(buffer.length, length) - offset;
                Recording.read(in, buffer, offset, count);
                offset += count;
            }
            return buffer;
        }

        protected void _readDataFully( InputStream in) throws IOException {
            try {
                data = Recording.readAllBytes(in);
            }
            catch (IOException e) {
                throw e;
            }
            catch (Exception e) {
                throw new IOException("'" + e.getMessage() + "' when reading content data." );
            }
        }
	
        public void read(InputStream in) throws IOException {
	    _read(in, false);
        }

        public void read(InputStream in, boolean readFully) throws IOException {
	    _read(in, readFully);
        }

        private void _read(InputStream in, boolean readFully) throws IOException {
            statusLine =  readLine(in);
            readHeaders(in);
	    if(readFully) _readDataFully(in);
	    else readData(in);

	    // Read after the body, so this header takes effect whichever way the body was read.
	    String unwildcardedContentLengthAsString = getHeaderField("x-webobjects-unwildcarded-content-length");
	    if(unwildcardedContentLengthAsString != null)
	      _unwildcardedContentLength = Integer.parseInt(unwildcardedContentLengthAsString);

        }

        /**
         * Reads bytes up to an LF, a CR or a CRLF, drops the terminator, and widens each byte to
         * one char. At end of stream it returns what was read, or an empty string if nothing was
         * read; it never returns null.
         */
        protected String readLine(InputStream in) throws IOException {
            char c[] = new char[128];
            int p = 0;

            while(true){
                int b = in.read();
                if(b != -1 && b != '\n'){
                    if(b == '\r'){
                        // every caller's stream (buffered or from bytes) supports mark
                        in.mark(1);
                        int b2 = in.read();
                        // A lone CR also ends the line, and the byte after it is pushed back for
                        // the following read.
                        if(b2 != '\n'){
                            /* unread... */
                            in.reset();
                        }
                        break;
                    }
                    // Doubles the char buffer when it is full, so lines have no fixed length
                    // limit.
                    if(p == c.length){
                        char[] tmp = c;
                        c = new char[tmp.length*2];
                        System.arraycopy(tmp, 0, c, 0, p);
                    }
                    c[p++] = (char) b;
                }
                else{
                   break;
                }
            }
            return String.copyValueOf(c, 0, p);
	}

        public String getStatusLine(){
	    return statusLine;
	}
	
        protected void readHeaders( InputStream in) throws IOException {
            String line;
            String key = null;

            // readLine never returns null, so the loop ends on the blank line, or at end of stream
            // on the empty string readLine then returns.
            while((line = readLine(in)) != null){
                int pos = line.indexOf(':');
                if(pos != -1){
                    key = line.substring(0,pos);
                    Key headerKey = new Key(key);

                    String oldValue = (String) headers.get(headerKey);
                    pos++;
                    while(pos < line.length() && line.charAt(pos) == ' ') pos++;  // although illegal, some servers return more than one leading space
                    String value = line.substring(pos);
                    if(oldValue == null) {
                        headers.put(headerKey, value);
                    }else{
                        // A repeated header, such as two Set-Cookie lines, becomes one value
                        // joined with a comma and a space.
                        headers.put(headerKey, oldValue + ", " + value);
                    }
                }
                else if(line.length() == 0){
                    break; // CRLF found.
                }else{
                    // A line that starts with a space or tab continues the last header and is
                    // appended after a newline; other lines without a colon are dropped.
                    if(key != null && (line.startsWith(" ") || line.startsWith("\t"))){
                        String fieldValue = (String) headers.get(new Key(key));
                        headers.put(new Key(key), fieldValue + "\n" + line);
                    }
                }
            }
        }

        public String getData(){
            if(data != null){
                // Decoded with the platform default charset.
                return(new String(data));
            }else{
                return(null);
            }
        }

        protected byte[] _data(){
            return(data);
        }

        protected void _setData(byte []newData){
            data = newData;
        }

        public Hashtable getHeaders(){
            return( headers);
        }

        public String getHeaderField( String name){
            return((String)headers.get(new Key(name)));
        }

        public void setHeaderField( String key, String value){
            headers.put(new Key(key), value);
        }

        public void setHeaderField( String key, int value){
            headers.put(new Key(key), String.valueOf(value));
        }

        public void removeHeaderField( String key){
	    headers.remove(new Key(key));
        }
	
        public boolean containsHeaderField( String key){
	    return (headers.containsKey(new Key(key)));
        }

        public String toString(){
            StringBuffer sb = new StringBuffer();
            
            sb.append( statusLine);
            sb.append( "\r\n");
            // Headers come out in Hashtable order, not the order in which they were read, each
            // ending in CRLF; a blank line and the body follow.
            for (Enumeration e = headers.keys() ; e.hasMoreElements() ;) {
                Key key = (Key)e.nextElement();
                String value = (String)headers.get(key);
                sb.append( key + ": " + value + '\r' + '\n');
            }
            sb.append("\r\n");
            if(data != null){
                sb.append(new String(data));
            }
            return(sb.toString());
        }  
        
        public boolean recordingMatchesActualResponse(HTTPResponse actualResponse) {
          try {
            if(actualResponse == null) throw new IllegalArgumentException("HTTPResponse parameter is null!");
            // Only the bodies are compared; a null argument or any other throwable is printed and
            // yields false.
            return StringMatching.equalStrings(this.getData(), actualResponse.getData(), false, false, false);
          }
          catch(Throwable t) {
            System.err.println("*** " + t.getClass().getName() );
            System.err.println("*** Message: " + t.getMessage());
            System.err.println("*** Stack trace:");
            t.printStackTrace(System.err);
            return(false);
          }
        }
        

        void write(OutputStream out) throws IOException {
            // Encodes with the platform default charset and flushes so the message leaves the
            // buffer at once.
            byte[] bytes = toString().getBytes();
            out.write(bytes, 0, bytes.length);
            out.flush();
        }

	public Object clone() {
	    HTTPResponse copy = new HTTPResponse();

	    // The table is copied but its keys and strings are shared; the body bytes are duplicated,
	    // so the copy can change them on its own.
	    copy.headers = (Hashtable) headers.clone();
	    copy.statusLine = statusLine;
	    copy._setUnwildcardedContentLength(unwildcardedContentLength());

	    if(_data() != null){
                byte []tmp = new byte[this._data().length];
                System.arraycopy( this._data(), 0, tmp, 0, tmp.length);
                copy._setData(tmp);
            }
            return copy;
        }
}
