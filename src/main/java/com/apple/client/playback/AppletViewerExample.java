package com.apple.client.playback;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;

/**
 * A short stand-in for an applet viewer, which this machine has none of: it reads the <param>s of
 * an applet page (a URL argument) or takes name=value arguments, hands them to a PlaybackApplet
 * through this AppletStub, shows the applet in a Frame and calls init and start.
 * Usage: AppletViewerExample [<applet page URL>] [name=value ...]
 */
public class AppletViewerExample implements AppletStub {
    private Hashtable _parameters;
    private URL _page;
    private Applet _applet;
    private boolean _active = false;

    public static void main(String argv[]) throws Exception {
        Hashtable parameters = new Hashtable();
        URL page = null;
        for (int i = 0; i < argv.length; i++) {
            int equals = argv[i].indexOf('=');
            if (argv[i].startsWith("http://") || equals == -1) {
                // Arguments are read in order, so a later page or name=value replaces an earlier
                // value with the same name.
                page = new URL(argv[i]);
                // the page's <param name="N" value="V"> tags, read as the controller reads them
                parameters.putAll(PlaybackController.getInterestingData(argv[i]));
            }
            else
                parameters.put(argv[i].substring(0, equals), argv[i].substring(equals + 1));
        }
        // Without a page argument the document base and code base are both null.
        show(new PlaybackApplet(), parameters, page);
    }

    public static void show(Applet applet, Hashtable parameters, URL page) {
        AppletViewerExample viewer = new AppletViewerExample();
        viewer._applet = applet;
        viewer._parameters = parameters;
        viewer._page = page;
        Frame frame = new Frame(applet.getClass().getName());
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window ends the whole JVM.
                System.exit(0);
            }
        });
        frame.add(applet);
        // The stub is set before init, so getParameter already answers during init.
        applet.setStub(viewer);
        applet.init();
        frame.pack();
        frame.setVisible(true);
        // Set after init and before start, so isActive is false during init and true from start
        // on.
        viewer._active = true;
        applet.start();
    }

    // interface AppletStub
    public boolean isActive() {
        return _active;
    }

    public URL getDocumentBase() {
        return _page;
    }

    public URL getCodeBase() {
        return _page;
    }

    public String getParameter(String name) {
        return (String)_parameters.get(name);
    }

    // PlaybackApplet uses no applet context
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
        _applet.setSize(width, height);
    }
}
