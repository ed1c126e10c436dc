/*
 * Runs the manager through its Hosts and Application servers pages with ManagerClient: it lists,
 * creates, queries, edits, inspects and deletes records and checks the table rows each answer
 * shows. All tests share the application that ManagerClient starts once per JVM. Host IDs and
 * server names differ between tests, so each test's queries match only its own rows.
 */
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Hosts and application servers kept through their pages, as a user does in a browser.
 */
public class ManagerPagesTest {
    private final ManagerClient _manager = new ManagerClient();

    // the first column of the page's own table (after the header's navigation)
    private static List<String> _firstColumn(String page) {
        List<String> cells = new ArrayList<String>();
        // Cells are taken only after the first <h2>, so the navigation table is left out; a page
        // without <h2> makes substring throw.
        Matcher m = Pattern.compile("<tr><td>([^<]*)</td>").matcher(page.substring(page.indexOf("<h2>")));
        while (m.find()) cells.add(m.group(1));
        return cells;
    }

    @Test
    void hostsAreCreatedQueriedEditedAndDeleted() {
        String list = _manager.click(_manager.open(), "List hosts");
        // The dates go in as mm/dd/yyyy, and the list shows them the same way.
        list = _manager.submit(_manager.click(list, "New"), "Save", "Host ID", "web1", "Description", "front", "User", "bob", "Max clients", "4",
            "Available from (mm/dd/yyyy)", "01/02/2026", "Available to (mm/dd/yyyy)", "12/31/2026");
        list = _manager.submit(_manager.click(list, "New"), "Save", "Host ID", "db1");
        assertTrue(list.contains("<td>web1</td><td>front</td><td>bob</td><td>4</td><td>01/02/2026</td><td>12/31/2026</td>"), list);
        // An empty query finds both hosts, in the order they were made.
        assertEquals(List.of("web1", "db1"), _firstColumn(_manager.submit(_manager.click(list, "Query"), "Query")));
        // "WE" finds web1, so the query is by prefix whatever the case.
        String found = _manager.submit(_manager.click(list, "Query"), "Query", "Host ID", "WE");
        assertEquals(List.of("web1"), _firstColumn(found));
        found = _manager.submit(_manager.click(found, "Edit"), "Save", "Description", "front end");
        assertTrue(found.contains("<td>web1</td><td>front end</td>"), found);
        // Delete from the edit page goes back to the found list, now empty.
        assertEquals(List.of(), _firstColumn(_manager.click(_manager.click(found, "Edit"), "Delete")));
        assertEquals(List.of("db1"), _firstColumn(_manager.click(_manager.click(found, "List hosts"), "List")));
    }

    @Test
    void aHostSavedWithoutIDShowsTheErrorAndKeepsItsPage() {
        String list = _manager.click(_manager.open(), "List hosts");
        String edit = _manager.submit(_manager.click(list, "New"), "Save", "Description", "nameless");
        // The refused save keeps the edit page with its typed value and shows the error in red.
        assertTrue(edit.contains("<h2>Host</h2>") && edit.contains("value=\"nameless\""), edit);
        assertTrue(edit.contains("<p style=\"color:red\"> Error when trying to save."), edit);
        assertTrue(_manager.click(edit, "Cancel").contains("<h2>Hosts</h2>"));
        assertTrue(_manager.click(_manager.click(list, "Query"), "Back").contains("<h2>Hosts</h2>"));
    }

    @Test
    void applicationServersAreCreatedQueriedInspectedEditedAndDeleted() {
        String list = _manager.click(_manager.open(), "List application servers");
        list = _manager.submit(_manager.click(list, "New"), "Save", "Host", "app1");
        list = _manager.submit(_manager.click(list, "New"), "Save", "Host", "app2", "HTTP port", "8080");
        // A server saved with only its host gets port 80, the /cgi-bin/WebObjects prefix, the zip
        // recording and 5.
        assertTrue(list.contains("<td>app1</td><td>80</td><td>/cgi-bin/WebObjects</td><td>DodgeLite-Recording.zip</td><td>5</td>"), list);
        String found = _manager.submit(_manager.click(list, "Query"), "Query", "HTTP port", "8080");
        assertEquals(List.of("app2"), _firstColumn(found));
        // Saving from the edit page reached through Inspect returns to the inspect page, whose
        // heading shows the new values.
        String inspect = _manager.submit(_manager.click(_manager.click(found, "Inspect"), "Edit"), "Save", "Recording file", "Store.zip");
        assertTrue(inspect.contains("<h2>Application server app2 (8080), Store.zip</h2>"), inspect);
        assertEquals(List.of(), _firstColumn(_manager.click(_manager.click(found, "Inspect"), "Delete")));
        // app2 was deleted above, so "APP" now finds only app1.
        assertEquals(List.of("app1"), _firstColumn(_manager.submit(_manager.click(list, "Query"), "Query", "Host", "APP")));
    }
}
