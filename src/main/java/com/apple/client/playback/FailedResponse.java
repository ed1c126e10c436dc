/*
 * Captures a response that failed during playback, together with its step number, the total
 * requests sent so far and a reason, and renders them as a text report. When a directory is given,
 * the constructor writes the report to a file there at once, so creating the object is enough to
 * save it.
 */
package com.apple.client.playback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class FailedResponse {
	private HTTPResponse _failedResponse;
	private String _info;
	private int _step;
	private int _totalRequestsSent;
	
	public FailedResponse(HTTPResponse failedResponse, int step, int totalRequestsSent, String info, String recordingDirForResults){
		_info = info;
		_failedResponse = failedResponse;
		_step = step;
		_totalRequestsSent = totalRequestsSent;
		if (recordingDirForResults != null)
		  writeInDir(recordingDirForResults);
	}
	
        public int step() {return _step;}

        /**
         * The header part, stamped with the time of rendering, appears only when a reason is set;
         * the response follows a separator when present.
         */
        public String toString(){
                StringBuffer sb = new StringBuffer();
                if(_info != null ){
                        sb.append("Request #" + _step + " - Total Requests #" 
                                + _totalRequestsSent + "\n" + new Date() + "\n"
                                + "Failure Reason: " + _info + "\n");

                }
                if(_failedResponse != null){
                        sb.append("------------------------------------\n");
                        sb.append(_failedResponse);
                }
                return sb.toString();
        }

        public void writeInDir( String recordingDirName){
                try{
                  String responseString = toString();
                  new File(recordingDirName).mkdirs();
                  // Names take the form Response_<step>_<total>; for example, step 3 after 12
                  // requests gives Response_3_12.
                  File f = new File (recordingDirName, "/Response_"+ _step + "_" +_totalRequestsSent);
                  System.out.println("(Saving failed reponse to disk in " + (recordingDirName) + "/" + f.getName() +" )");
                  FileOutputStream fileStream = new FileOutputStream(f);
                  byte bytes[] = new byte[responseString.length()];

                  // This getBytes form keeps the low eight bits of each char, so the file holds
                  // one byte per character.
                  responseString.getBytes(0, responseString.length(), bytes, 0);
                  fileStream.write(bytes);
                  fileStream.close();
                }catch(Exception exc){ 
                    System.err.println("Exception saving failed response to disk: " + exc.getMessage());
                    exc.printStackTrace(System.err);
                }
	}

}
