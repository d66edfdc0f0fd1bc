package acme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The insert, update, delete and transaction engines against their own MariaDB database. */
class WriteEnginesTest
{
	static TestDatabase db;
	static SelectEngine select = new SelectEngine();
	static AttachmentManager insert = new AttachmentManager();

	@BeforeAll
	static void start() throws Exception
	{
		db = new TestDatabase("write_engines");
		AppContext.tagNames = new Hashtable();
		AppContext.tagNames.put(10, "LATEST");
		ServiceLocator.register(select, insert, new ThreadUtils(), new SqlDeleteQueries(), new CampaignSessionTransactions(), null, null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		db.close();
	}

	@Test
	void itemCreatedUpdatedLinkedCopiedDeleted()
	{
		int testId = insert.insertTest("login", "0", "10", "10", "5");
		assertTrue(testId > 0);
		assertTrue(ServiceLocator.getThreadUtils().updateTestName("" + testId, "log in") >= 0);
		assertEquals(1, select.countRowsByTwoFields("table_test", "test_name", "log in", "folder_id", "5"));

		int specificationId = insert.insertSpecification("4", "access");
		Vector tests = new Vector();
		tests.add(testId);
		insert.linkTestsToSpecification(tests, "" + specificationId);
		assertEquals(1, select.countRowsByTwoFields("table_spec_test", "specification_id", "" + specificationId, "test_id", "" + testId));
		assertEquals("log in (2)", DefectQueryBuilder.getFirstAvailableName("table_test", "test_name", "folder_id", "log in", 5));

		int campaignId = insert.insertCampaign("nightly", "6", "", "0");
		int sessionId = insert.insertCampaignSession("run", "" + campaignId, "10", "0", null, "0", "0", "0", "0", "0");
		// the seeds "status" and "campaign_session_status" both name columns of table_sess
		Hashtable seeds = new Hashtable();
		seeds.put("campaign_session_status", "1");
		seeds.put("status", "10");
		int copyId = insert.copyCampaignSession(sessionId, seeds);
		assertTrue(copyId > sessionId);
		assertEquals(1, select.countRowsByThreeFields("table_sess", "campaign_session_id", "" + copyId, "campaign_session_name", "run", "campaign_session_status", "1"));

		Vector ids = new Vector();
		ids.add(testId);
		assertTrue(ServiceLocator.getSqlDeleteQueries().deleteTests(ids) >= 0);
		assertEquals(0, select.countRowsByTwoFields("table_test", "test_id", "" + testId, "folder_id", "5"));
	}

	@Test
	void genericDefectKeepsItsExternalId()
	{
		int defectId = insert.insertDefect("PROJ-12", "7");
		assertTrue(defectId > 0);
		assertEquals(1, select.countRowsByTwoFields("table_def_generic", "defect_id", "" + defectId, "external_id", "PROJ-12"));
	}

	@Test
	void agentPicksArmedSession() throws Exception
	{
		int campaignId = insert.insertCampaign("armed", "6", "", "0");
		int sessionId = insert.insertCampaignSession("armed run", "" + campaignId, "10", "0", null, "0", "0", "0", "0", "0");
		db.execute("UPDATE table_sess SET campaign_session_status = 5 WHERE campaign_session_id = " + sessionId);
		db.execute("INSERT INTO table_instance (agent_id, campaign_session_id, instance_index, sync_type) VALUES (7, " + sessionId + ", 0, 0)");

		JSONObject picked = new JSONObject(ServiceLocator.getCampaignSessionTransactions().runArmedSessionsAndDeleteOtherAgents("7"));
		assertEquals("" + sessionId, picked.getString("sessionId"));
		assertEquals("7", picked.getString("agentId"));
	}
}
