// Stand-in for the framework's WOApplication (com.webobjects.appserver): the web application, which
// serves its pages over HTTP, handed on to the JDK's com.sun.net.httpserver, at
// http://<WOHost>:<WOPort>/cgi-bin/WebObjects/<WOApplicationName>.woa with the request handlers wo
// (component actions), wa (direct actions) and wr (resources).
package com.webobjects.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webobjects.appserver._private.WOServerSessionStore;
import com.webobjects.foundation.NSProperties;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.concurrent.Executors;

public class WOApplication {
    static final String AdaptorPrefix = "/cgi-bin/WebObjects";

    private static WOApplication _application;
    private WOResourceManager _resourceManager = new WOResourceManager();
    private WOServerSessionStore _sessionStore = new WOServerSessionStore();

    public WOApplication() {
        _application = this;
    }

    // takes "-Name value" pairs into the settings, creates the application and serves it
    public static void main(String[] argv, Class applicationClass) {
        for (int i = 0; i + 1 < argv.length; i += 2) {
            System.setProperty(argv[i].substring(1), argv[i + 1]);
        }
        try {
            applicationClass.getDeclaredConstructor().newInstance();
            HttpServer server = HttpServer.create(new InetSocketAddress(_application.hostAddress(), Integer.parseInt(NSProperties.getProperty("WOPort", "8080"))), 0);
            server.createContext("/", _application::_handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            // WOPort 0 asks for any free port: the setting then tells the one taken
            System.setProperty("WOPort", "" + server.getAddress().getPort());
            System.out.println("Serving " + _application._url(0));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static WOApplication application() {
        return _application;
    }

    static String _name() {
        return NSProperties.getProperty("WOApplicationName", "PlaybackManager");
    }

    // the application's URL, with no trailing slash; port 0 is the port served
    String _url(int port) {
        return "http://" + NSProperties.getProperty("WOHost", "localhost") + ":" + (port == 0 ? NSProperties.integerForKey("WOPort") : port) + AdaptorPrefix + "/" + _name() + ".woa";
    }

    public WOComponent pageWithName(String name, WOContext context) {
        try {
            // This stub loads the page by its Java class name with Class.forName and builds it
            // through a no-argument or a WOContext constructor, so a nested class such as
            // WebRulesTest$SenderEcho serves with no template; the framework instead resolves a
            // component name through its component definitions.
            Class pageClass = Class.forName(name);
            WOComponent page;
            try {
                page = (WOComponent)pageClass.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                page = (WOComponent)pageClass.getDeclaredConstructor(WOContext.class).newInstance(context);
            }
            page._awake(context);
            return page;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public WOSessionStore sessionStore() {
        return _sessionStore;
    }

    public WOResourceManager resourceManager() {
        return _resourceManager;
    }

    public InetAddress hostAddress() {
        try {
            return InetAddress.getByName(NSProperties.getProperty("WOHost", "localhost"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the session of that ID, or else a new one
    WOSession _restoreSession(Object sessionID) throws Exception {
        WOSession session = (WOSession)_sessionStore._sessions().objectForKey(sessionID);
        if (session == null) {
            // This stub always makes new sessions from the class named Session and throws if there
            // is none, while the framework falls back to WOSession.
            session = (WOSession)Class.forName("Session").getDeclaredConstructor().newInstance();
            _sessionStore._sessions().put(session.sessionID(), session);
        }
        return session;
    }

    private void _handle(HttpExchange exchange) {
        WOResponse response;
        try {
            WORequest request = new WORequest(exchange);
            String path = exchange.getRequestURI().getRawPath();
            String appPath = AdaptorPrefix + "/" + _name() + ".woa";
            String[] handlerPath = path.startsWith(appPath) ? path.substring(appPath.length()).replaceFirst("^/", "").split("/") : null;
            if (handlerPath == null) {
                response = new WOResponse();
                response._status = 404;
                response.appendContentString("Not found: " + path + "; the application is at " + _url(0));
            } else if (handlerPath[0].equals("wr")) {
                response = _resource((String)request.formValueForKey("name"));
            } else {
                // requests are handled one at a time: the editing context is shared
                synchronized (this) {
                    response = _dispatch(request, handlerPath);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            response = new WOResponse();
            response._status = 500;
            response.setHeader("text/plain; charset=UTF-8", "content-type");
            response.appendContentString(trace.toString());
        } finally {
            WOContext._current.remove();
        }
        try {
            byte[] body = response._content();
            exchange.getResponseHeaders().set("content-type", "text/html; charset=UTF-8");
            for (Object key : response._headers.keySet()) {
                exchange.getResponseHeaders().set((String)key, (String)response._headers.get(key));
            }
            exchange.sendResponseHeaders(response._status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.close();
    }

    private WOResponse _resource(String name) throws Exception {
        WOResponse response = new WOResponse();
        URL url = name == null ? null : _resourceManager.pathURLForResourceNamed(name, null, null);
        if (url == null) {
            response._status = 404;
            response.appendContentString("No resource " + name);
        } else {
            try (java.io.InputStream in = url.openStream()) {
                response._bytes = in.readAllBytes();
            }
            String type = URLConnection.guessContentTypeFromName(name);
            response.setHeader(type == null ? "application/octet-stream" : type, "content-type");
        }
        return response;
    }

    private WOResponse _dispatch(WORequest request, String[] handlerPath) throws Throwable {
        WOContext context = new WOContext(request);
        WOContext._current.set(context);
        _dropIdleSessions();
        if (handlerPath[0].equals("wa")) {
            // <name>Action() of DirectAction, made with the request
            Class actionClass = Class.forName("DirectAction");
            Object directAction = actionClass.getDeclaredConstructor(WORequest.class).newInstance(request);
            String name = handlerPath.length > 1 ? handlerPath[handlerPath.length - 1] : "default";
            WOActionResults result;
            try {
                result = (WOActionResults)actionClass.getMethod(name + "Action").invoke(directAction);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof WOComponent) {
                context._page = (WOComponent)result;
                WOResponse response = new WOResponse();
                context._page.appendToResponse(response, context);
                return response;
            }
            return (WOResponse)result;
        }
        // wo/[<Page>.wo/]<sessionID>/<contextID>.<senderID>, or the bare URL: a new session on Main
        String pageName = "Main", sessionID = null, contextID = null;
        if (handlerPath[0].equals("wo")) {
            int i = 1;
            if (handlerPath.length > i && handlerPath[i].endsWith(".wo")) {
                pageName = handlerPath[i].substring(0, handlerPath[i].length() - 3);
                i++;
            }
            if (handlerPath.length > i + 1) {
                sessionID = handlerPath[i];
                String last = handlerPath[i + 1];
                int dot = last.indexOf('.');
                contextID = dot == -1 ? last : last.substring(0, dot);
                context._senderID = dot == -1 ? null : last.substring(dot + 1);
            }
        }
        WOSession session = _restoreSession(sessionID);
        context._setSession(session);
        WOComponent requestPage = (WOComponent)session._pageCache.get(contextID);
        if (requestPage == null) {
            requestPage = pageWithName(pageName, context);
        }
        context._page = requestPage;
        WOActionResults result = null;
        if (context._senderID != null) {
            requestPage.takeValuesFromRequest(request, context);
            result = session.invokeAction(request, context);
            context._actionInvoked = false;
        }
        if (result instanceof WOResponse) {
            return (WOResponse)result;
        }
        context._page = result == null ? requestPage : (WOComponent)result;
        WOResponse response = new WOResponse();
        session.appendToResponse(response, context);
        session._pageCache.put(context.contextID(), context._page);
        return response;
    }

    // sessions idle longer than their time-out are dropped
    private void _dropIdleSessions() {
        long now = System.currentTimeMillis();
        for (Iterator i = _sessionStore._sessions().values().iterator(); i.hasNext(); ) {
            WOSession session = (WOSession)i.next();
            if (session._timeOut > 0 && now - session._lastAccess > session._timeOut * 1000) {
                i.remove();
            }
        }
    }
}
