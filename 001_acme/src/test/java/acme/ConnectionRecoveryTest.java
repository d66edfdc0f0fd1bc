/*
 * Exercises static helpers of ConnectionRecovery against a database created once for the class:
 * recording field changes into table_change, turning id/name XML into maps, grouping a session's
 * defects by test, and diffing property tables. The SelectEngine registered with ServiceLocator at
 * start is the same instance the asserts query, and rows inserted by one test stay in the database
 * for the others.
 */
package acme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ConnectionRecovery's parsers of the select engine's XML, and the change records it writes when an item's fields change. */
class ConnectionRecoveryTest
{
	static TestDatabase db;
	static SelectEngine select = new SelectEngine();
	static CLocalization localization = new CLocalization("XSTUDIO", "en", "US");

	@BeforeAll
	static void start() throws Exception
	{
		db = new TestDatabase("connection_recovery");
		ServiceLocator.register(select, new AttachmentManager(), new ThreadUtils(), new SqlDeleteQueries(), new CampaignSessionTransactions(), null, null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		db.close();
	}

	@Test
	void statusChangeOfATestIsRecordedByName()
	{
		Hashtable previous = new Hashtable();
		Hashtable current = new Hashtable();
		previous.put("Status", "10");
		current.put("Status", "30");
		previous.put("Name", "log in");
		current.put("Name", " log\n in");
		// Status goes from 10 to 30 while the name changes only in whitespace, so exactly one
		// change is counted, and the asserts below find that single row with its text built from
		// the localized status names.
		assertEquals(1, ConnectionRecovery.recordFieldChanges(previous, current, CCalendarUtils.getTimezonedInstance(), "6", "7", "10", localization));
		// the name differs only by spaces and line breaks: no record
		assertEquals(1, select.countRowsByTwoFields("table_change", "type", "6", "id", "7"));
		assertEquals(1, select.countRowsByThreeFields("table_change", "id", "7", "action", "83", "information", "New --> Approved"));
	}

	@Test
	void parsersKeepIdsAndNames()
	{
		String xml = "<list><object id=\"3\" name=\"beta\"/><object id=\"1\" name=\"alpha\"/></list>";
		// The linked map keeps document order, so the ids come out 3 then 1 rather than sorted.
		assertEquals(Arrays.asList(3, 1), new Vector(ConnectionRecovery.parseIdNameLinkedMap(xml).keySet()));
		assertEquals("alpha", ConnectionRecovery.parseIdNameHashtable(xml).get(1));
		// An empty list gives an empty table rather than null.
		assertEquals(0, ConnectionRecovery.parseIdNameHashtable("<list/>").size());
	}

	@Test
	void defectsOfATestInASessionAreParsedByTest() throws Exception
	{
		// A single connector of type 1 at index 0, matching conn_index 0 on the defect link
		// inserted below.
		AppContext.bugTrackingConnectorTypes = new short[] {1};
		db.execute("INSERT INTO table_test_exec (test_exec_id, campaign_session_id, instance_id, test_id, test_exec_result) VALUES (1, 5, 1, 3, 2)");
		db.execute("INSERT INTO table_test_exec_def (defect_id, test_exec_id, conn_index) VALUES (8, 1, 0)");
		db.execute("INSERT INTO table_def_int (defect_id, folder_id, defect_name) VALUES (8, 7, 'Crash')");
		// Keys are test ids: test 3's execution 1 carries defect 8, so key 3 holds a Vector whose
		// first descriptor is named Crash.
		Hashtable defects = ConnectionRecovery.parseBugsHashtable(0, select.getBugsInCurrentSession(0, "test_id=3", "campaign_session_id = 5"), null);
		assertEquals("Crash", ((CDefectDescriptor) ((Vector) defects.get(3)).get(0)).name);
	}

	@Test
	void propertyChangesIgnoreSpacesAndKeepStrippedValues()
	{
		Hashtable previous = new Hashtable();
		Hashtable current = new Hashtable();
		previous.put("Description", "a b");
		current.put("Description", "ab");
		previous.put("Priority", "10");
		current.put("Priority", "20");
		// Description differs only by a space and is skipped, so only Priority's 10 to 20 yields a
		// change.
		Vector changes = ConnectionRecovery.buildPropertyChanges(previous, current);
		assertEquals(1, changes.size());
	}
}
