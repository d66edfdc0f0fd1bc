package acme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrano.xcommon.CLocalization;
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
		assertEquals(1, ConnectionRecovery.recordFieldChanges(previous, current, CCalendarUtils.getTimezonedInstance(), "6", "7", "10", localization));
		// the name differs only by spaces and line breaks: no record
		assertEquals(1, select.countRowsByTwoFields("table_change", "type", "6", "id", "7"));
		assertEquals(1, select.countRowsByThreeFields("table_change", "id", "7", "action", "83", "information", "New --> Approved"));
	}

	@Test
	void parsersKeepIdsAndNames()
	{
		String xml = "<list><object id=\"3\" name=\"beta\"/><object id=\"1\" name=\"alpha\"/></list>";
		assertEquals(Arrays.asList(3, 1), new Vector(ConnectionRecovery.parseIdNameLinkedMap(xml).keySet()));
		assertEquals("alpha", ConnectionRecovery.parseIdNameHashtable(xml).get(1));
		assertEquals(0, ConnectionRecovery.parseIdNameHashtable("<list/>").size());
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
		Vector changes = ConnectionRecovery.buildPropertyChanges(previous, current);
		assertEquals(1, changes.size());
	}
}
