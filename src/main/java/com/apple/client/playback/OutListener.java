package com.apple.client.playback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;

/**
 * Copies lines written through getOut() into the text area on a background thread.
 */
public class OutListener implements Runnable {
  protected Thread myThread;
  protected PipedInputStream pipeIn;
  protected DataInputStream in;
  protected PrintWriter out;
  protected TextAreaContainer container;

  public OutListener(TextAreaContainer container) {
    this.container = container;
    try {
      PipedOutputStream pipeOut = new PipedOutputStream();
      // Autoflush is on, so each println reaches the pipe immediately.
      out = new PrintWriter(pipeOut, true);
      pipeIn = new PipedInputStream(pipeOut);
      in = new DataInputStream(new BufferedInputStream(pipeIn));
    }
    catch (IOException e) {
      System.err.println("Could not create pipes/streams " + e);
      // On failure, no thread is started and getOut() returns null.
      return;
    }
    myThread = new Thread(this, "OutListener");
    myThread.setDaemon(true);
    myThread.start();
  }

  public PrintWriter getOut() {
    return out;
  }

  // Copies every line written to the pipe into the text area, until the writer closes the pipe
  // or its thread ends
  public void run() {
    boolean connectionClosed = false;
    while (connectionClosed == false) {
      try {
        String line = in.readLine();
        connectionClosed = (line == null);
        // not under the container's lock: AWT locks a window too, while it holds its tree lock
        if (!connectionClosed)
          container.append(line + "\n");
      }
      catch(IOException e) {
        connectionClosed = true;
      }
    }
  }

  // Closes the writer: the thread copies the lines already written, then ends
  public void stop() {
    out.close();
  }

}
