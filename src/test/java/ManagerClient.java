import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the manager (Application.main) once per test JVM, on a free port with an in-memory
 * database, and drives its pages over HTTP as a browser does: open, click a link by its text,
 * submit a form by its button with fields found by their label.
 */
public class ManagerClient {
    private static String _base;
    private final HttpClient _http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    public HttpResponse<String> last;

    public ManagerClient() {
        // Each test class makes its own ManagerClient, but the static _base, set under the class
        // lock, starts the application only once per JVM.
        synchronized (ManagerClient.class) {
            if (_base == null) {
                // Port 0 takes a free port, which is then read back from WOPort. DB_CLOSE_DELAY=-1
                // keeps the H2 in-memory database while the JVM lives.
                Application.main(new String[] { "-WOPort", "0", "-PBMDatabaseURL", "jdbc:h2:mem:manager;DB_CLOSE_DELAY=-1" });
                _base = "http://localhost:" + System.getProperty("WOPort");
            }
        }
    }

    // the application's URL: a new session on Main
    public String open() {
        return get("/cgi-bin/WebObjects/PlaybackManager.woa");
    }

    public String get(String url) {
        // A URL starting with '/' goes to the application. Any other is used as given, such as a
        // full URL from a datagram.
        return _send(HttpRequest.newBuilder(URI.create(url.startsWith("/") ? _base + url : url)));
    }

    public String post(String url, String form) {
        return _send(HttpRequest.newBuilder(URI.create(_base + url)).POST(HttpRequest.BodyPublishers.ofString(form)).header("content-type", "application/x-www-form-urlencoded"));
    }

    private String _send(HttpRequest.Builder request) {
        try {
            last = _http.send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
            return last.body();
        } catch (Exception e) {
            // Wrapped so that tests can call without declaring checked exceptions.
            throw new RuntimeException(e);
        }
    }

    // follows the first link of the page showing that text
    public String click(String page, String text) {
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(page);
        if (!link.find()) throw new AssertionError("No link '" + text + "' in " + page);
        // Hrefs in the page write '&' as &amp;.
        return get(link.group(1).replace("&amp;", "&"));
    }

    // presses the submit button of that value, after typing each value in the field after its label
    // (or choosing in the list after it the options that start with it)
    public String submit(String page, String button, String... labelsAndValues) {
        Matcher pressed = Pattern.compile("<input type=\"submit\" name=\"([^\"]*)\" value=\"" + Pattern.quote(button) + "\"").matcher(page);
        if (!pressed.find()) throw new AssertionError("No button '" + button + "' in " + page);
        // The form is the one around the button: from the last "<form" before it to the next
        // "</form>".
        int start = page.lastIndexOf("<form", pressed.start()), end = page.indexOf("</form>", start);
        String form = page.substring(start, end);
        Map<String, String> values = new LinkedHashMap<String, String>();
        Matcher field = Pattern.compile("<input type=\"(?:text|password)\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
        while (field.find()) values.put(field.group(1), field.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        Matcher select = Pattern.compile("<select name=\"([^\"]*)\"[^>]*>(.*?)</select>").matcher(form);
        while (select.find()) values.put(select.group(1), _options(select.group(2), null));
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            Matcher named = Pattern.compile("name=\"([^\"]*)\"").matcher(form);
            // The field is the first name= after the label's text, written as ">Label<".
            if (!named.find(form.indexOf(">" + labelsAndValues[i] + "<"))) throw new AssertionError("No field '" + labelsAndValues[i] + "'");
            // "<select " is 8 characters, so the field is a list when its name= follows that
            // directly.
            boolean list = form.startsWith("<select ", named.start() - 8);
            values.put(named.group(1), list ? _options(form.substring(named.end(), form.indexOf("</select>", named.end())), labelsAndValues[i + 1]) : labelsAndValues[i + 1]);
        }
        // The pressed button's name and value are sent, as a browser sends the submit that was
        // clicked.
        values.put(pressed.group(1), button);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            // A list with several chosen options sends one name=value pair for each.
            for (String part : value.getValue().split("\n", -1)) {
                body.append(body.length() == 0 ? "" : "&").append(value.getKey()).append("=").append(URLEncoder.encode(part, StandardCharsets.UTF_8));
            }
        }
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
        action.find();
        return post(action.group(1), body.toString());
    }

    // the values of a list's selected options, or else of those whose text starts with one of
    // texts ("a|b"), one a line
    private static String _options(String options, String texts) {
        StringBuilder chosen = new StringBuilder();
        Matcher option = Pattern.compile("<option value=\"([^\"]*)\"( selected)?>([^<]*)</option>").matcher(options);
        while (option.find()) {
            // texts is used as a regex alternation, so "a|b" chooses options whose text starts
            // with a or b.
            if (texts == null ? option.group(2) != null : option.group(3).matches("(" + texts + ").*")) chosen.append(chosen.length() == 0 ? "" : "\n").append(option.group(1));
        }
        return chosen.toString();
    }
}
