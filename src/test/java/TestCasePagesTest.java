/*
 * Uses the test case and playback pages through ManagerClient, following links by text and
 * submitting forms by field labels. It reads rows out of the returned HTML with regular
 * expressions and, where the stored result matters, fetches objects again from the database. One
 * test creates hosts, an application server and two test cases, then queries, follows a case's
 * links, edits its hosts and deletes it. Another builds a playback's steps with Add and Remove,
 * saves it and checks its list links and stored order. The last checks that MySimpleArrayDisplay
 * shows the first five of seven items and reports the full count.
 */
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Test cases and test playbacks kept through their pages, as a user does in a browser.
 */
public class TestCasePagesTest {
    private final ManagerClient _manager = new ManagerClient();

    // the matches of the first group of a pattern in the page's own part (after the header)
    private static List<String> _all(String page, String pattern) {
        List<String> found = new ArrayList<String>();
        // Matching starts at the first <h2>, so links in the menu above it are never matched; a
        // page without <h2> makes substring fail.
        Matcher m = Pattern.compile(pattern).matcher(page.substring(page.indexOf("<h2>")));
        while (m.find()) found.add(m.group(1));
        return found;
    }

    // the object of an entity stored under that value of a key, read anew from the database
    private static Object _stored(String entity, String key, String value) {
        // The value is bound to %@ as a qualifier argument; only the first match is returned.
        EOFetchSpecification fetch = new EOFetchSpecification(entity, EOQualifier.qualifierWithQualifierFormat(key + " = %@", new NSArray(value)), null);
        return new EOEditingContext().objectsWithFetchSpecification(fetch).objectAtIndex(0);
    }

    // the test cases of the steps on a playback's edit page
    private static List<String> _steps(String edit) {
        int start = edit.indexOf("Steps<br>");
        // Cuts out the Steps select and puts <h2> in front, so _all's cut starts at the beginning
        // of the slice. Each option's text before the colon is taken; for example an option
        // reading "down: 10 s" gives down.
        return _all("<h2>" + edit.substring(start, edit.indexOf("</select>", start)), "<option value=\"\\d+\"[^>]*>(\\w+):");
    }

    @Test
    void testCasesAreKeptWithTheirApplicationServerAndHosts() {
        String page = _manager.click(_manager.open(), "List hosts");
        // Three hosts, each made with New and then Save from the list the previous save returned.
        for (String host : new String[] { "c1", "c2", "c3" }) page = _manager.submit(_manager.click(page, "New"), "Save", "Host ID", host);
        page = _manager.submit(_manager.click(_manager.click(page, "List application servers"), "New"), "Save", "Host", "caseapp");
        String list = _manager.click(page, "List test cases");
        // Advanced mode is submitted first so that the next form also shows the application server
        // and hosts fields.
        String edit = _manager.submit(_manager.click(list, "New"), "Advanced mode", "Name", "ramp", "Duration (s)", "60", "Wait between requests (s)", "1",
            "Clients at start", "1", "Clients at end", "5");
        // Values joined by | select more than one option.
        list = _manager.submit(edit, "Save", "Application server", "caseapp", "Hosts", "c1|c2");
        edit = _manager.submit(_manager.click(list, "New"), "Advanced mode", "Name", "fall", "Duration (s)", "30", "Clients at start", "5", "Clients at end", "2");
        list = _manager.submit(edit, "Save", "Hosts", "c3");
        assertTrue(list.contains("<tr><td>ramp</td><td>60</td><td>1</td><td>1</td><td>5</td><td>c1<br>c2<br>"), list);
        // The wait was never entered for fall, and its column shows 0.
        assertTrue(list.contains("<tr><td>fall</td><td>30</td><td>0</td><td>5</td><td>2</td><td>c3<br>"), list);
        String found = _manager.submit(_manager.click(list, "Query"), "Query", "Name", "RA");
        // The query for RA finds ramp and not fall.
        assertEquals(List.of("ramp"), _all(found, "<tr><td>([^<]*)</td>"));
        // the hosts of that case only
        assertEquals(List.of("c1", "c2"), _all(_manager.click(found, "hosts"), "<tr><td>([^<]*)</td>"));
        assertTrue(_manager.click(found, "caseapp (80), DodgeLite-Recording.zip").contains("<h2>Application server caseapp (80)"));
        // Hosts changed from c1 and c2 to c2 and c3.
        found = _manager.submit(_manager.submit(_manager.click(found, "Edit"), "Advanced mode"), "Save", "Hosts", "c2|c3");
        assertTrue(found.contains("<td>c2<br>c3<br>"), found);
        // Read through a new editing context, so this is the stored count and not what the page
        // holds.
        assertEquals(2, ((TestCase)_stored("TestCase", "name", "ramp")).hosts().count());
        // After deletion the list has no rows left.
        assertEquals(List.of(), _all(_manager.click(_manager.click(found, "Edit"), "Delete"), "<tr><td>([^<]*)</td>"));
    }

    @Test
    void aPlaybackSequenceIsBuiltStepByStepAndSaved() {
        String page = _manager.submit(_manager.click(_manager.click(_manager.open(), "List hosts"), "New"), "Save", "Host ID", "p1");
        page = _manager.submit(_manager.click(_manager.click(page, "List test cases"), "New"), "Save", "Name", "up", "Duration (s)", "20", "Clients at end", "3");
        page = _manager.submit(_manager.click(page, "New"), "Save", "Name", "down", "Duration (s)", "10", "Clients at start", "3");
        String list = _manager.click(page, "List test playbacks");
        // A second playback, so the links checked below must show night's steps and hosts only.
        list = _manager.submit(_manager.submit(_manager.click(list, "New"), "Add", "Name", "other", "Test cases", "down"), "Save");
        String edit = _manager.submit(_manager.click(list, "New"), "Add", "Name", "night", "Hosts", "p1", "Test cases", "up");
        // Added in order: up, down, up.
        edit = _manager.submit(_manager.submit(edit, "Add", "Test cases", "down"), "Add", "Test cases", "up");
        assertEquals(List.of("up", "down", "up"), _steps(edit));
        // of two selected steps, the first is removed
        edit = _manager.submit(edit, "Remove", "Steps", "up");
        assertEquals(List.of("down", "up"), _steps(edit));
        // The edit page shows the sequence image inline at 400x200.
        assertTrue(edit.contains("<img src=\"data:image/gif;base64,") && edit.contains("width=\"400\" height=\"200\">"), edit);
        list = _manager.submit(_manager.click(_manager.submit(edit, "Save"), "Query"), "Query", "Name", "night");
        assertTrue(list.contains("<tr><td>night</td><td>p1<br>"), list);
        // the sequence of that playback only
        assertEquals(List.of("1: down", "2: up"), _all(_manager.click(list, "test sequence"), "Step (\\d: \\w+)"));
        assertEquals(List.of("p1"), _all(_manager.click(list, "hosts"), "<tr><td>([^<]*)</td>"));
        assertTrue(_manager.click(list, "New application server").contains("<h2>Application server</h2>"));
        // Configure with down selected returns a page holding that case's name as a field value.
        assertTrue(_manager.submit(_manager.click(list, "Edit"), "Configure", "Test cases", "down").contains("value=\"down\""));
        NSArray steps = ((TestPlayback)_stored("TestPlayback", "testName", "night")).orderedTestSequence_testCase();
        // The stored sequence keeps the order shown on the page: down first, up last.
        assertEquals("up", ((TestCase)((EOGenericRecord)steps.lastObject()).valueForKey("testCase")).name());
        assertEquals(2, steps.count());
    }

    @Test
    void aListShowsItsFirstItemsAndItsCountWhenLonger() {
        // Seven items are set straight on the list field, with no page around the display.
        MySimpleArrayDisplay display = new MySimpleArrayDisplay();
        display.list = new NSArray(List.of("a", "b", "c", "d", "e", "f", "g"));
        // Only the first five are shown, and the display reports the full count of 7.
        assertEquals(List.of("a", "b", "c", "d", "e"), display._subList());
        assertTrue(display.isDisplayingSubset());
        assertEquals(7, display.realSize());
        display.list = new NSArray(List.of("h", "i"));
        // With fewer than five items all are shown and no subset is reported.
        assertEquals(List.of("h", "i"), display._subList());
        assertFalse(display.isDisplayingSubset());
    }
}
