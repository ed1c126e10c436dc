/*
 * Stores a host, a test case linked to it and a playback that holds the case in a file-based H2
 * database inside a JUnit temporary directory. It then shuts the database down, builds a new
 * Application on the same URL and fetches the playback again through a fresh session. The checks
 * cover the playback's name, the order and case of its first step, and the case's host, so all
 * three objects and their links are read back from the file.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// What a new user must see: what the manager saved is there again after it is stopped and started.
class RestartTest {
    /**
     * Static so JUnit creates the directory once for the class and removes it afterwards.
     */
    @TempDir
    static Path directory;

    @Test
    void savedObjectsComeBackAfterARestart() throws Throwable {
        // A file path rather than mem:, so the data outlives the shutdown below.
        String url = "jdbc:h2:" + directory.resolve("manager");
        System.setProperty("PBMDatabaseURL", url);
        new Application();
        Session session = new Session();
        EOEditingContext ec = session.defaultEditingContext();
        Host host = new Host();
        host.setHostid("client1");
        ec.insertObject(host);
        TestCase testCase = new TestCase();
        testCase.setName("ramp");
        testCase.addToHosts(host);
        ec.insertObject(testCase);
        TestPlayback playback = new TestPlayback();
        playback.setTestName("nightly");
        playback.addToTests(testCase);
        ec.insertObject(playback);
        assertTrue(session.tryToSaveChanges());
        // the manager stops, and its database closes
        try (Connection connection = DriverManager.getConnection(url)) {
            // H2's SHUTDOWN closes the database, so everything read afterwards comes from the file
            // and not from memory.
            connection.createStatement().execute("SHUTDOWN");
        }

        // A second Application on the same URL, as when the manager starts again.
        new Application();
        NSArray playbacks = new Session().defaultEditingContext().objectsWithFetchSpecification(new EOFetchSpecification("TestPlayback", null, null));
        TestPlayback fetched = (TestPlayback)playbacks.objectAtIndex(0);
        assertEquals("nightly", fetched.testName());
        // Steps are records holding an order and a testCase; the first step stored has order 0.
        EOEnterpriseObject step = (EOEnterpriseObject)fetched.orderedTestSequence_testCase().objectAtIndex(0);
        assertEquals(0, ((Number)step.valueForKey("order")).intValue());
        TestCase fetchedCase = (TestCase)step.valueForKey("testCase");
        assertEquals("ramp", fetchedCase.name());
        assertEquals("client1", ((Host)fetchedCase.hosts().objectAtIndex(0)).hostid());
    }
}
