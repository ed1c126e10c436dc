/*
 * Shows one playback's output in its own AWT window, with buttons that stop it or toggle its
 * detailed logging through the PlaybackApplet that owns it. Events arrive through the AWT 1.0
 * handleEvent and action callbacks.
 */
package com.apple.client.playback;

import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;

public class PlaybackFrame extends Frame implements TextAreaContainer {

    String id;
    TextArea area;
    Label label1;
    Label label2;
    Button stop; // stop one playback

    Button debug;
    OutListener listener;
    PlaybackApplet mainApplet;
    boolean _debug;

    public PlaybackFrame(String id, PlaybackApplet applet) {
        super("Playback Console");
        this.id = id;

        mainApplet = applet;

        label1 = new Label("  Activity Of Playback "+id);
        Panel pLabel = new Panel();
        pLabel.setLayout(new GridLayout(0,1));
        pLabel.add(label1);
        add("North", pLabel);

        area = new TextArea(10, 70);
        add("Center", area);

        stop = new Button("Stop Sending Requests");
        debug = new Button("Playback Details On/Off");
        Panel p = new Panel();
        p.setLayout(new GridLayout(0,2));
        p.add(stop);
        p.add(debug);
        add("South", p);
        _debug = false;

        listener = new OutListener(this);
		
        // The id must be numeric; windows are offset 20 pixels per id, so id 3 opens at 80, 80.
        int number = Integer.parseInt(id);
        setLocation(20 + 20 * number, 20 + 20 * number);
        setSize(700,200);
        pack();
    }

    public boolean handleEvent(Event evt) {
        // Closing the window lets the applet drop the playback before the frame is disposed.
        if (evt.id != Event.WINDOW_DESTROY)
            return super.handleEvent(evt);

        mainApplet.closePlayback(id);
        dispose();
        return true;
    }

    public boolean action(Event evt, Object arg) {
        if (evt.target == stop){
            // Stopping also stops the OutListener created in the constructor.
            mainApplet.stopPlayback(id);
            listener.stop();
            return true;
        }else if (evt.target == debug){
            // The flag flips on each click, and the new state is passed to the applet.
            _debug = !_debug;
            mainApplet.debugPlayback(id, _debug);
            return true;
        }
        return false;
    }

    /**
     * Output is appended unfiltered, with a repaint after each line.
     */
    public void append(String aString){
        area.append(aString);
        this.repaint();
    }

}
