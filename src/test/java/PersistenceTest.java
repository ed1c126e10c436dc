/*
 * Saves hosts, test cases, playbacks, results and callbacks through one session's editing context
 * into the in-memory database, then fetches them back, either in that context or in a fresh one
 * that has to read the database. All tests share the one session, its context and the database, so
 * objects from earlier tests stay stored, and each test uses its own names to tell its rows apart.
 * The helpers insert each object into the session's context, and tryToSaveChanges is what writes
 * them.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.foundation.NSArray;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The entities saved through the session's shared editing context into an in-memory database, and
// fetched back as the pages and the test runs fetch them.
class PersistenceTest {
    static Session session;
    static EOEditingContext ec;

    @BeforeAll
    static void startApplication() throws Exception {
        // The property is set before the Application is made, giving these tests their own
        // database apart from the manager's.
        System.setProperty("PBMDatabaseURL", "jdbc:h2:mem:persistence;DB_CLOSE_DELAY=-1");
        new Application();
        session = new Session();
        ec = session.defaultEditingContext();
    }

    static NSArray fetch(EOEditingContext context, String entity, String format, Object value) {
        return context.objectsWithFetchSpecification(new EOFetchSpecification(entity, EOQualifier.qualifierWithQualifierFormat(format, new NSArray(value)), null));
    }

    static Host newHost(String hostid) {
        Host host = new Host();
        host.setHostid(hostid);
        host.setMaxClient(4);
        ec.insertObject(host);
        return host;
    }

    static TestCase newTestCase(String name, Host host) {
        TestCase testCase = new TestCase();
        testCase.setName(name);
        testCase.setDuration(60L);
        testCase.addToHosts(host);
        ec.insertObject(testCase);
        return testCase;
    }

    // as TestPlayback.startTestInSession starts a result
    static Result newResult() {
        Result result = new Result();
        // The playback is tied to both sides of the relationship; willStart then runs with it in
        // place.
        result.addObjectToBothSidesOfRelationshipWithKey(new TestPlayback(), "testPlayback");
        result.willStart();
        ec.insertObject(result);
        return result;
    }

    // as DirectAction records a controller's callback
    static CallBack newCallBack(Result result, long startTime, long endTime) {
        CallBack callBack = new CallBack();
        callBack.setStartTime(BigDecimal.valueOf(startTime));
        callBack.setEndTime(BigDecimal.valueOf(endTime));
        ec.insertObject(callBack);
        // Both sides of the relationship are set here, as the callback is shown from its result
        // and read back by its own result.
        result.addToCallBacks(callBack);
        callBack.setResult(result);
        return callBack;
    }

    /**
     * The steps are given as "order:name", joined by spaces, for example "0:ramp 1:flat".
     */
    static String sequence(TestPlayback playback) {
        String sequence = "";
        for (Object step : playback.orderedTestSequence_testCase()) {
            EOEnterpriseObject testStep = (EOEnterpriseObject)step;
            sequence += testStep.valueForKey("order") + ":" + ((TestCase)testStep.valueForKey("testCase")).name() + " ";
        }
        return sequence.trim();
    }

    @Test
    void savedObjectsComeBackWithTheirRelationshipsAndOrder() throws Throwable {
        Host host = newHost("alpha");
        TestCase ramp = newTestCase("ramp", host), flat = newTestCase("flat", host);
        TestPlayback playback = new TestPlayback();
        playback.setTestName("nightly");
        playback.addToTests(ramp);
        playback.addToTests(flat);
        playback.addToTests(ramp);
        ec.insertObject(playback);
        assertTrue(session.tryToSaveChanges());

        // In the same context the fetch returns the very object saved.
        assertSame(playback, fetch(ec, "TestPlayback", "testName = %@", "nightly").objectAtIndex(0));
        // A fresh context has to build the object again from the database.
        TestPlayback fetched = (TestPlayback)fetch(new EOEditingContext(), "TestPlayback", "testName = %@", "nightly").objectAtIndex(0);
        assertNotSame(playback, fetched);
        // A case may stand twice in a sequence, and each step keeps its own order.
        assertEquals("0:ramp 1:flat 2:ramp", sequence(fetched));
        TestCase fetchedRamp = (TestCase)((EOEnterpriseObject)fetched.orderedTestSequence_testCase().objectAtIndex(0)).valueForKey("testCase");
        assertEquals("alpha", ((Host)fetchedRamp.hosts().objectAtIndex(0)).hostid());
        assertEquals(Integer.valueOf(4), ((Host)fetchedRamp.hosts().objectAtIndex(0)).maxClient());
    }

    @Test
    void stepsOfAStoredPlaybackAreNumberedAfterTheLastAndSavedWithIt() throws Throwable {
        TestCase testCase = newTestCase("step", newHost("beta"));
        TestPlayback playback = new TestPlayback();
        playback.setTestName("steps");
        ec.insertObject(playback);
        playback.addToTests(testCase);
        playback.addToTests(testCase);
        playback.addToTests(testCase);
        assertTrue(session.tryToSaveChanges());

        // Step 1 is removed, and the next step takes 3, one after the last, not the freed 1.
        playback.removeFromTests((EOEnterpriseObject)playback.orderedTestSequence_testCase().objectAtIndex(1));
        playback.addToTests(testCase);
        // The new step is in the session's context, so the next save writes it.
        assertSame(ec, ((EOEnterpriseObject)playback.orderedTestSequence_testCase().lastObject()).editingContext());
        assertTrue(session.tryToSaveChanges());
        assertEquals("0:step 2:step 3:step", sequence(playback));
        TestPlayback fetched = (TestPlayback)fetch(new EOEditingContext(), "TestPlayback", "testName = %@", "steps").objectAtIndex(0);
        assertEquals("0:step 2:step 3:step", sequence(fetched));
    }

    @Test
    void aRefusedSaveAnswersFalseWithTheMessageAndRevertsTheObject() throws Throwable {
        Host unnamed = newHost(null);
        // A host without ID is refused, and the inserted object leaves the context.
        assertFalse(session.tryToSaveChanges());
        assertTrue(session.errorMessage().contains("Error when trying to save"), session.errorMessage());
        assertNull(unnamed.editingContext());

        Host stored = newHost("gamma");
        assertTrue(session.tryToSaveChanges());
        stored.setHostid(null);
        // When a change to a stored object is refused, the object gets its stored ID back, and the
        // database keeps its one row.
        assertFalse(session.tryToSaveChanges());
        assertEquals("gamma", stored.hostid());
        assertEquals(1, fetch(new EOEditingContext(), "Host", "hostid = %@", "gamma").count());
    }

    @Test
    void aDeletedHostLeavesItsCallbacksWithoutHostAndItsTestCases() throws Throwable {
        Host host = newHost("delta");
        TestCase testCase = newTestCase("uses delta", host);
        Result result = newResult();
        CallBack callBack = newCallBack(result, 1000, 2000);
        callBack.setHost(host);
        assertTrue(session.tryToSaveChanges());
        assertNotNull(result.id_Result());

        ec.deleteObject(host);
        assertTrue(session.tryToSaveChanges());
        // Deleting the host clears the callback's host, and the change is saved and read back as
        // null.
        assertNull(callBack.host());
        // The case's host list loses the deleted host, both in memory and as fetched from the
        // database.
        assertEquals(0, testCase.hosts().count());
        CallBack fetched = (CallBack)fetch(new EOEditingContext(), "CallBack", "id_Result = %@", result.id_Result()).objectAtIndex(0);
        assertNull(fetched.host());
        assertEquals(result.id_Result(), fetched.result().id_Result());
        assertEquals(0, ((TestCase)fetch(new EOEditingContext(), "TestCase", "name = %@", "uses delta").objectAtIndex(0)).hosts().count());
    }

    @Test
    void aQueryFindsTheStoredObjectsByPrefixWhateverTheCase() throws Throwable {
        newHost("Web-1");
        newHost("web-2");
        newHost("db-1");
        assertTrue(session.tryToSaveChanges());
        EODatabaseDataSource dataSource = new EODatabaseDataSource(ec, "Host");
        // The auxiliary qualifier matches Web-1 and web-2 whatever their case, and not db-1.
        dataSource.setAuxiliaryQualifier(new EOKeyValueQualifier("hostid", EOQualifier.QualifierOperatorCaseInsensitiveLike, "WEB*"));
        assertEquals(2, dataSource.fetchObjects().count());
        // The in-memory filter works only on the two WEB hosts, so "*B-1" gives Web-1 and not
        // db-1.
        assertEquals(1, EOQualifier.filteredArrayWithQualifier(dataSource.fetchObjects(), EOQualifier.qualifierWithQualifierFormat("hostid caseInsensitiveLike %@", new NSArray("*B-1"))).count());
    }

    @Test
    void theCallbacksOfAnIntervalAreThoseOfItsResultOverlappingIt() throws Throwable {
        Result result = newResult();
        newCallBack(result, 1000, 2000);
        newCallBack(result, 2000, 3000);
        CallBack inside = newCallBack(result, 3200, 3800), across = newCallBack(result, 1000, 9000);
        newCallBack(result, 4000, 5000);
        newCallBack(newResult(), 3200, 3800);
        assertTrue(session.tryToSaveChanges());
        // Between 3000 and 4000 only the callbacks inside or across the interval count; those that
        // end at 3000 or start at 4000, or that belong to another result, do not.
        assertEquals(Set.of(inside, across), new HashSet<Object>(result.testResultPlotter().callbacksForInterval(3000, 4000)));
    }
}
