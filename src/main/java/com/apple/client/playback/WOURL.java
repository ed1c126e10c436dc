package com.apple.client.playback;

/**
 * A request URL of the form <prefix>/<App>[.woa][/<instance>]/<handler><path>[?query], split in
 * its parts so that a replayed request can get a new session ID, instance number or prefix.
 * The application is the first segment ending with .woa, or else the one before the first wo, wa
 * or wr handler (and before an instance number there).
 */
public class WOURL implements Cloneable {
	private String _prefix;
	private String _application;
	// null when the URL has no instance number
	private String _instance;
	private String _handler;
	// "" or everything after the handler up to the query, starting with '/'
	private String _path;
	// null when the URL has no '?'
	private String _query;

	public WOURL(String url) throws Exception {
		int queryStart = url.indexOf('?');
		String path = url;
		if(queryStart != -1) {
			_query = url.substring(queryStart + 1);
			path = url.substring(0, queryStart);
		}
		// The limit -1 keeps empty segments: a leading '/' gives an empty segment 0, which is why
		// both searches skip it.
		String[] segments = path.split("/", -1);
		int app = -1;
		for(int i = 1; i < segments.length && app == -1; i++) {
			if(segments[i].endsWith(".woa"))
				app = i;
		}
		// The search starts at 2 so that at least one segment comes before the handler. For
		// "/cgi-bin/WebObjects/Shop/3/wa/x", wa is segment 5 and segment 4 is a number, so the
		// application is segment 3, "Shop". The check i > 2 keeps i - 2 at 1 or more.
		for(int i = 2; i < segments.length && app == -1; i++) {
			if(segments[i].equals("wo") || segments[i].equals("wa") || segments[i].equals("wr"))
				app = _isNumber(segments[i-1]) && i > 2 ? i - 2 : i - 1;
		}
		int handler = app + 1;
		// A numeric segment right after the application is the instance number.
		if(app != -1 && handler < segments.length && _isNumber(segments[handler])) {
			_instance = segments[handler];
			handler++;
		}
		// Thrown when no application is found, nothing follows it, or the application or handler
		// segment is empty.
		if(app == -1 || handler >= segments.length || segments[app].length() == 0 || segments[handler].length() == 0)
			throw new Exception("'" + url + "' is not of the form <prefix>/<App>[.woa][/<instance>]/<handler>/<path>");

		// The offset of the application in path: each earlier segment plus its '/'. For
		// "/cgi-bin/WebObjects/Shop.woa/wa/x" this gives 0+1 + 7+1 + 10+1 = 20, so the prefix is
		// "/cgi-bin/WebObjects". The application is never segment 0, so appStart is at least 1.
		int appStart = 0;
		for(int i = 0; i < app; i++)
			appStart += segments[i].length() + 1;
		_prefix = path.substring(0, appStart - 1);
		_application = segments[app];
		_handler = segments[handler];
		// Skips the application, "/<instance>" if there is one, the '/' and the handler. For the
		// URL above this leaves "/x".
		_path = path.substring(appStart + _application.length() + (_instance == null ? 0 : _instance.length() + 1) + 1 + _handler.length());
	}

	private static boolean _isNumber(String s) {
		return s.matches("-?[0-9]+");
	}

	/**
	 * Replaces the session ID of a wo path ([<Page>.wo/]<sessionID>/<contextID>.<senderID>) and
	 * the wosid value of the query. A null session ID leaves the URL alone.
	 */
	public void setSessionId(String sessionId) {
		if(sessionId == null)
			return;
		if(_handler.equals("wo")) {
			String[] segments = _path.split("/", -1);
			// _path starts with '/', so segment 0 is empty. The session is segment 1, or segment 2
			// when segment 1 is a page name ending with .wo. It is replaced only when another
			// segment follows it.
			int session = segments.length > 1 && segments[1].endsWith(".wo") ? 2 : 1;
			if(session + 1 < segments.length) {
				segments[session] = sessionId;
				_path = String.join("/", segments);
			}
		}
		if(_query != null) {
			String[] pairs = _query.split("&", -1);
			for(int i = 0; i < pairs.length; i++) {
				// Only pairs named wosid change. The other pairs keep their order.
				if(pairs[i].startsWith("wosid="))
					pairs[i] = "wosid=" + sessionId;
			}
			_query = String.join("&", pairs);
		}
	}

	/**
	 * An empty number removes the instance number.
	 */
	public void setApplicationNumber(String number) {
		// A value that is not a number reads back as another segment, and check then throws.
		_instance = number.length() == 0 ? null : number;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	/**
	 * Throws when the URL the parts give back does not read as the same parts.
	 */
	public void check() throws Exception {
		// Reparsing catches parts that change the split. For example, a prefix "/x.woa" would be
		// read as the application. Path and query are not compared.
		WOURL read = new WOURL(toString());
		if(!read._prefix.equals(_prefix) || !read._application.equals(_application) || !read._handler.equals(_handler)
		   || (_instance == null ? read._instance != null : !_instance.equals(read._instance)))
			throw new Exception("'" + this + "' is not a WebObjects request URL");
	}

	public Object clone() {
		try {
			// A shallow copy is enough because every field is an immutable String, so the clone's
			// setters leave the original as it was.
			return super.clone();
		} catch(CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString() {
		return _prefix + "/" + _application + (_instance == null ? "" : "/" + _instance) + "/" + _handler + _path
			+ (_query == null ? "" : "?" + _query);
	}
}
