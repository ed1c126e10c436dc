/*
 * Loads a recorded sequence of HTTP request and response pairs, either from files in a local
 * directory or from entries of a zip archive fetched from a URL, and keeps them in two parallel
 * vectors indexed by step. Both loaders parse every non-empty file or entry whose name ends in
 * "-request" or "-response" into an HTTPRequest or HTTPResponse, key it by name in a hashtable,
 * and pass both tables to the constructor. The constructor puts them in order using the four-digit
 * number in each name, and the package-level accessors then hand out the pairs by step index.
 */
package com.apple.client.playback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Recording implements Cloneable {
	/**
	 * Parallel with responses: index i of both vectors holds one recorded exchange, in file-number
	 * order.
	 */
	protected Vector requests;
	protected Vector responses;
	/**
	 * Set to the number of request entries given to the constructor, and used as the bound by
	 * toString and the accessors.
	 */
	protected int steps;
	
	public Recording(Hashtable requestsH, Hashtable responsesH) throws Exception {
		requests = new Vector();
		responses = new Vector();
		
		steps = requestsH.size();
		// Can grow past steps while scanning, so that each missing number adds one extra index and
		// the loop still collects steps requests when none of its checks throws.
		int loopEnd = steps;
		
		if(steps != responsesH.size()) {
			System.err.println("Warning : requests and responses counts do not match !");
		}
		
		int consecutiveErrorsCount = 0;

		for(int i = 0; i < loopEnd; i++) {
			String requestFileNumber = "";
			
			// Pads to four digits to rebuild the key, for example 7 becomes "0007-request" and 42
			// becomes "0042-request", while 1234 and above are used unpadded.
			if(i < 10) {
				requestFileNumber = "000" + String.valueOf(i);
			} else if(i < 100) {
				requestFileNumber = "00" + String.valueOf(i);
			} else if(i < 1000) {
				requestFileNumber = "0" + String.valueOf(i);
			} else {
				requestFileNumber = String.valueOf(i);
			}

			String requestId = requestFileNumber + "-request";
			String responseId = requestFileNumber + "-response";
			
			Object request = requestsH.get(requestId);
			Object response = responsesH.get(responseId);
			
			if(request == null) {
				consecutiveErrorsCount++;
				
				// A gap of one or two numbers is tolerated, but three misses in a row throw, which
				// also ends the scan when keys do not follow the numbering pattern.
				if(consecutiveErrorsCount >= 3) {
					System.err.println("Error: 3 consecutive request files are missing, giving up.");
					System.err.println("Each request file is composed of a 4-digit number followed with -request. Be sure that the numbers are correct.");
					throw new Exception("Error: 3 consecutive request files are missing. Missing file " + requestId);
				}
				
				System.err.println("Missing file, ignoring " + requestId);
				
				// We enlarge the loop end to make up for a missed request
				loopEnd++;
			} else {
				// A request whose response with the same number is absent fails the whole load,
				// unlike a missing request.
				if(response == null) {
					throw new Exception("Request doesn't have a response! Missing file " + responseId);
				}
				
				requests.addElement(request);
				responses.addElement(response);
				// Counts only consecutive misses, so a found request resets it.
				consecutiveErrorsCount = 0;
			}
		}
	}
	
	/**
	 * Fills exactly total bytes starting at offset, looping because one read may return fewer
	 * bytes than asked; reaching end of stream first throws with the count still missing.
	 */
	public static void read(InputStream stream, byte[] buffer, int offset, int total) throws Exception {
		int totalRead = 0;
		int read;
		
		while (totalRead < total) {
			read = stream.read(buffer, offset + totalRead, total-totalRead);
			
			if (read == -1) {
				throw new Exception(String.valueOf(total-totalRead) + " out of " + String.valueOf(total) + "bytes.");
			}
			
			totalRead += read;
		}
	}

	/**
	 * Reads exactly total bytes in chunks of at most 8192, so that the output grows only as data
	 * actually arrives; for example 20000 bytes take reads of up to 8192, 8192 and 3616.
	 */
	private static byte[] readDeclared(InputStream stream, int total) throws Exception {
		ByteArrayOutputStream holdingStream = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int remaining = total;
		
		while (remaining > 0) {
			int read = stream.read(chunk, 0, Math.min(chunk.length, remaining));
			
			if (read == -1) {
				throw new Exception(String.valueOf(remaining) + " out of " + String.valueOf(total) + "bytes.");
			}
			
			holdingStream.write(chunk, 0, read);
			remaining -= read;
		}
		
		return holdingStream.toByteArray();
	}

	/**
	 * Reads until end of stream in 30-byte steps, for use when the length is not known beforehand.
	 */
	public static byte [] readAllBytes(InputStream stream) throws Exception {
		int step = 30;
		byte buffer[] = null;
		boolean lastIOWasEnd = false;
		ByteArrayOutputStream holdingStream = new ByteArrayOutputStream();
		
		while(!lastIOWasEnd) {
			buffer = new byte[step];
			int byteRead = stream.read(buffer, 0, step);
			
			if(byteRead == -1) {
				lastIOWasEnd = true;
			} else {
				holdingStream.write(buffer, 0, byteRead);
			}
		}
		
		byte[] returnBytes = holdingStream.toByteArray();
		holdingStream.close();

		return returnBytes;
	}
	
	public static Recording getLocalDirRecording(String path) throws Throwable {
		return getLocalDirRecording(path, false);
	}
	
	public static Recording getLocalDirRecording(String path, boolean verbose) throws Throwable {
		Hashtable localRequestsH = new Hashtable();
		Hashtable localResponsesH = new Hashtable();
		
		File dir = new File(path);
		
		if(dir != null && dir.isDirectory()) {
			String[] files = dir.list();
			
			for(int i = 0; i < files.length; i++) {
				String fileName = files[i];
				File theFile = new File(dir, fileName);
				
				// The file length is cast to int, and empty files are skipped with a warning.
				int fileLength = (int)theFile.length();
				
				if(fileLength > 0) {
					byte[] buffer = new byte[fileLength];
					try (FileInputStream inputStream = new FileInputStream(theFile)) {
						read(inputStream, buffer, 0, fileLength);
					}
					
					// Keys are the full file names, so the constructor finds only files named
					// exactly like "0003-request".
					if(fileName.endsWith("-request")) {
						HTTPRequest request = new HTTPRequest(buffer);
						localRequestsH.put(fileName, request);
					} else if(fileName.endsWith("-response")) {
						HTTPResponse response = new HTTPResponse(buffer, true);
						localResponsesH.put(fileName, response);
					}
					
					// Progress lines are printed only when verbose is false.
					if(!verbose) {
						System.out.println("Loaded " + fileName + "(" + fileLength + ")");
					}
				} else {
					if(!verbose) {
						System.out.println("Warning : Empty file : " + fileName);
					}
				}
			}
			
			
			return new Recording(localRequestsH, localResponsesH);
		} else {
			throw new Exception("Error : " + path + " is not a directory !");
		}
	}
	
	public static Recording getURLZippedRecording(String targetURL) throws Throwable {
		return getURLZippedRecording(targetURL, false);
	}
	
	public static Recording getURLZippedRecording(String targetURL, boolean verbose) throws Throwable {
		Hashtable localRequestsH = new Hashtable();
		Hashtable localResponsesH = new Hashtable();
		
		URL url = new URL(targetURL);
		
        URLConnection urlConnection = url.openConnection();
		urlConnection.connect();

		// An unknown length is reported as -1, which falls through to the exception below just as
		// a zero length does.
		int contentLength = urlConnection.getContentLength();
		
		if(contentLength > 0) {
			byte[] buffer;
			try (InputStream inputStream = urlConnection.getInputStream()) {
				// On a ZipInputStream, reads stop at the end of the current entry, which is why
				// both helpers can read a single entry from it.
				buffer = readDeclared(inputStream, contentLength);
			}
		    
		    ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
		    
		    ZipInputStream zipStream = new ZipInputStream(byteStream);

		    ZipEntry zipEntry = zipStream.getNextEntry();
		    
		    while(zipEntry != null) {
		    	String fileName = zipEntry.getName();
		    	
		    	// getSize is -1 when the zip records the size after the data (a streamed entry),
		    	// so such an entry is read to its end to learn it.
		    	byte[] entryBuffer = zipEntry.getSize() < 0 ? readAllBytes(zipStream) : readDeclared(zipStream, (int)zipEntry.getSize());
		    	int uncompressedSize = entryBuffer.length;
		    	
		    	if(uncompressedSize > 0) {
					if(fileName.endsWith("-request")) {
						HTTPRequest request = new HTTPRequest(entryBuffer);
						// Keeps the last 12 characters, the length of "0003-request", which drops
						// any folder prefix in the entry name; the response branch keeps 13 for
						// "-response".
						String strippedFileName = fileName.substring(fileName.length() - 12, fileName.length());
						localRequestsH.put(strippedFileName, request);
					} else if(fileName.endsWith("-response")) {
						HTTPResponse response = new HTTPResponse(entryBuffer, true);
						String strippedFileName = fileName.substring(fileName.length() - 13, fileName.length());
						localResponsesH.put(strippedFileName, response);
					}
					
					if(!verbose) {
						System.out.println("Loaded Zip Entry : " + fileName + "(" + uncompressedSize + ")");
					}
				} else {
					if(!verbose) {
						System.out.println("Warning : Empty zip entry " + fileName);
					}
				}
		    	
			    zipEntry = zipStream.getNextEntry();
		    }
		    
			return new Recording(localRequestsH, localResponsesH);
		} else {
			throw new Exception("Requesting Zip url returned empty response !");
		}
	}
	
	/**
	 * Copies the object, then gives the copy new vectors filled with the result of each element's
	 * own clone method; if anything throws, the error is printed and the method returns what it
	 * has built so far, which is null when super.clone failed.
	 */
	public Object clone()
    {
		Recording theClone = null;
		try {
			theClone = (Recording)super.clone();
		
			theClone.requests = new Vector(requests.size());
			
			for(int i = 0; i < requests.size(); i++) {
				theClone.requests.addElement(((HTTPRequest)requests.elementAt(i)).clone());
			}
	
			theClone.responses = new Vector(responses.size());
	
			for(int i = 0; i < responses.size(); i++) {
				theClone.responses.addElement(((HTTPResponse)responses.elementAt(i)).clone());
			}	
		} catch(Exception e) {
			System.err.println("Unable to clone recording: " + e.getMessage());
			e.printStackTrace(System.err);
		}

        return theClone;
    }

	public String toString() {
		StringBuffer retBuffer = new StringBuffer("<Recording> :\n");
		
		// Iterates up to steps, the count that the constructor filled both vectors to.
		for(int i = 0; i < steps; i++) {
			if(requests.elementAt(i) != null) {
				retBuffer.append("Request " + i + ":\n" + requests.elementAt(i) + "\r\n");
			} else {
				retBuffer.append("Request " + i + " null !!!\r\n");
			}
			
			if(responses.elementAt(i) != null) {
				retBuffer.append("Response " + i + ":\n" + responses.elementAt(i) + "\r\n");
			} else {
				retBuffer.append("Response " + i + " null !!!\r\n");
			}
		}
		
		return retBuffer.toString();
	}
	
	int steps() {
		return steps;
	}
	
	/**
	 * Returns null for an index of steps or above; a negative index passes the check and makes
	 * elementAt throw.
	 */
	HTTPRequest requestAt(int i) {
		if(i < steps) {
			return (HTTPRequest)requests.elementAt(i);
		} else {
			return null;
		}
	}

	HTTPResponse responseAt(int i) {
		if(i < steps) {
			return (HTTPResponse)responses.elementAt(i);
		} else {
			return null;
		}
	}
}
