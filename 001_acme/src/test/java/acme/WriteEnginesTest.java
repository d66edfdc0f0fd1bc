/*
 * Tests the insert, update, delete and transaction engines against a MariaDB database that only
 * this class uses. start registers the engines and a tag name, and every test goes through these
 * shared static engines, so it must run first. The tests write through the engines or with raw
 * SQL, then count rows with SelectEngine to see what was stored or removed. The purge test seeds
 * item 90 of each kind with its dependent rows, runs every delete query, checks that no dependent
 * row is left, and then does the same for the links of a defect and a requirement. All tests share
 * one database, so rows written by one test stay visible to the others.
 */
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
	/**
	 * Opened in start and closed in stop, so one database serves every test of the class.
	 */
	static TestDatabase db;
	/**
	 * Built when the class loads and handed to ServiceLocator in start, so the engines that
	 * ServiceLocator returns are these same objects.
	 */
	static SelectEngine select = new SelectEngine();
	/**
	 * An AttachmentManager serves as the insert engine: every insert call below goes through it.
	 */
	static AttachmentManager insert = new AttachmentManager();

	@BeforeAll
	static void start() throws Exception
	{
		db = new TestDatabase("write_engines");
		// Tag id 10 is mapped to "LATEST", and the tag rows the tests insert all use tag 10.
		AppContext.tagNames = new Hashtable();
		AppContext.tagNames.put(10, "LATEST");
		// The select and insert engines go in first, then the thread utilities, the delete queries
		// and the session transactions; the last two arguments are null.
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
		// The last argument, "5", is the folder, which is why the checks below count rows with
		// folder_id 5.
		int testId = insert.insertTest("login", "0", "10", "10", "5");
		assertTrue(testId > 0);
		// updateTestName takes the id as a string and is expected to return zero or more.
		assertTrue(ServiceLocator.getThreadUtils().updateTestName("" + testId, "log in") >= 0);
		// Counting by both name and folder shows the renamed row is still in folder 5.
		assertEquals(1, select.countRowsByTwoFields("table_test", "test_name", "log in", "folder_id", "5"));

		int specificationId = insert.insertSpecification("4", "access");
		Vector tests = new Vector();
		tests.add(testId);
		insert.linkTestsToSpecification(tests, "" + specificationId);
		assertEquals(1, select.countRowsByTwoFields("table_spec_test", "specification_id", "" + specificationId, "test_id", "" + testId));
		// "log in" is already taken in folder 5, so the first free name expected is "log in (2)".
		assertEquals("log in (2)", DefectQueryBuilder.getFirstAvailableName("table_test", "test_name", "folder_id", "log in", 5));

		int campaignId = insert.insertCampaign("nightly", "6", "", "0");
		int sessionId = insert.insertCampaignSession("run", "" + campaignId, "10", "0", null, "0", "0", "0", "0", "0");
		// the seeds "status" and "campaign_session_status" both name columns of table_sess
		Hashtable seeds = new Hashtable();
		// Each seed key is a table_sess column whose value the copy takes: the copy gets status 1
		// but keeps the name "run".
		seeds.put("campaign_session_status", "1");
		seeds.put("status", "10");
		int copyId = insert.copyCampaignSession(sessionId, seeds);
		// The copy is a new row, so its id comes after the source session's id.
		assertTrue(copyId > sessionId);
		assertEquals(1, select.countRowsByThreeFields("table_sess", "campaign_session_id", "" + copyId, "campaign_session_name", "run", "campaign_session_status", "1"));

		Vector ids = new Vector();
		ids.add(testId);
		// The ids here are Integer values, while the purge test passes the string "90".
		assertTrue(ServiceLocator.getSqlDeleteQueries().deleteTests(ids) >= 0);
		assertEquals(0, select.countRowsByTwoFields("table_test", "test_id", "" + testId, "folder_id", "5"));
	}

	@Test
	void purgeLeavesNoRowBehind() throws Exception
	{
		// item 90 of each kind, with rows hanging off it (the session and its result hang off campaign 90 and testcase 90; test result 90 off test 90, 91 off session 90)
		String[] rows = { "INSERT INTO table_sut (sut_id) VALUES (90)", "INSERT INTO table_sut_data (data_id, sut_id) VALUES (90, 90)", "INSERT INTO table_sut_data_tag VALUES (90, 10)",
				"INSERT INTO table_sut_req (link_id, requirement_id, sut_id, conn_index) VALUES (90, 90, 90, 0)", "INSERT INTO table_sut_req_tag VALUES (90, 10)",
				"INSERT INTO table_req_int (requirement_id) VALUES (90)", "INSERT INTO table_req_int_data (data_id, requirement_id, status) VALUES (90, 90, 1)",
				"INSERT INTO table_req_int_data_tag VALUES (90, 10)", "INSERT INTO table_test (test_id) VALUES (90)", "INSERT INTO table_test_data (data_id, test_id) VALUES (90, 90)",
				"INSERT INTO table_spec (specification_id) VALUES (90)", "INSERT INTO table_spec_test (link_id, specification_id, test_id) VALUES (90, 90, 90)",
				"INSERT INTO table_case (case_id, test_id) VALUES (90, 90)", "INSERT INTO table_case_case_data VALUES (90, 90)", "INSERT INTO table_case_param_string VALUES (90, 1, 'x')",
				"INSERT INTO table_camp (campaign_id) VALUES (90)", "INSERT INTO table_test_camp VALUES (90, 90, 1)", "INSERT INTO table_sess (campaign_session_id, campaign_id) VALUES (90, 90)",
				"INSERT INTO table_exec (campaign_session_id, case_id, instance_id) VALUES (90, 90, 1)", "INSERT INTO table_expl (expl_id) VALUES (90)",
				"INSERT INTO table_expl_data (data_id, expl_id) VALUES (90, 90)", "INSERT INTO table_def_int (defect_id) VALUES (90)", "INSERT INTO table_def_int_data (data_id, defect_id) VALUES (90, 90)",
				"INSERT INTO table_def_expl VALUES (90, 90, 0)", "INSERT INTO table_asset (asset_id) VALUES (90)", "INSERT INTO table_asset_data (data_id, asset_id) VALUES (90, 90)",
				"INSERT INTO table_test_asset (link_id, test_id, asset_id) VALUES (90, 90, 90)", "INSERT INTO table_spec_data (data_id, specification_id) VALUES (90, 90)",
				"INSERT INTO table_test_exec (test_exec_id, campaign_session_id, instance_id, test_id) VALUES (90, 91, 1, 90), (91, 90, 1, 91)",
				"INSERT INTO table_test_exec_def VALUES (90, 90, 0), (90, 91, 0)" };
		// Runs every seed statement as it stands: item 90 of each kind and the rows hanging off
		// it.
		for (String row : rows)
			db.execute(row);
		// a custom-field value on the content 90 of each kind (its field's source type names the kind)
		String[] fields = { "string 11", "boolean 4", "html 5", "integer 6", "user 6", "choice 7", "date 10", "usergroup 10" };
		// Each entry is "type sourceType": "string 11" inserts table_cust_string (cust_string_id
		// 90, cust_string_source_type 11), then a value row with source_id 90.
		for (String field : fields)
		{
			String type = field.split(" ")[0];
			db.execute("INSERT INTO table_cust_" + type + " (cust_" + type + "_id, cust_" + type + "_source_type) VALUES (90, " + field.split(" ")[1] + ")");
			db.execute("INSERT INTO table_cust_" + type + "_value (cust_" + type + "_id, source_id, value) VALUES (90, 90, '1')");
		}
		// a schedule of campaign 90, with a row in each of its tables
		String[] schedule = { "agent", "attr_boolean", "attr_integer", "attr_string", "ccemails", "conf", "param_boolean", "param_integer", "param_string" };
		// The schedule hangs off campaign 90, and each of its side tables gets a row with
		// schedule_id 90.
		db.execute("INSERT INTO table_sch (schedule_id, campaign_id) VALUES (90, 90)");
		for (String table : schedule)
			db.execute("INSERT INTO table_sch_" + table + " (schedule_id) VALUES (90)");
		// The delete queries take ids as strings here; the same vector is reused with "91" further
		// down.
		Vector ids = new Vector();
		ids.add("90");
		SqlDeleteQueries delete = ServiceLocator.getSqlDeleteQueries();
		// The && chain stops at the first delete that returns a negative value, so the later
		// deletes don't run and the assertion fails.
		assertTrue(delete.deleteSuts(ids) >= 0 && delete.deleteRequirements(ids) >= 0 && delete.deleteSpecifications(ids) >= 0 && delete.deleteTests(ids) >= 0
				&& delete.deleteCampaigns(ids) >= 0 && delete.deleteExploratorySessions(ids) >= 0 && delete.deleteIntegratedDefects(ids) >= 0 && delete.deleteAssets(ids) >= 0);
		// Each entry is "table column" and is checked for the value 90. table_test_exec is checked
		// twice because row 90 hangs off test 90 and row 91 hangs off session 90.
		String[] hanging = { "table_sut_data sut_id", "table_sut_data_tag data_id", "table_sut_req sut_id", "table_sut_req_tag link_id", "table_req_int_data requirement_id",
				"table_req_int_data_tag data_id", "table_test_data test_id", "table_spec_test link_id", "table_case case_id", "table_case_case_data case_id",
				"table_case_param_string case_id", "table_test_camp campaign_id", "table_sess campaign_session_id", "table_exec case_id", "table_expl_data expl_id",
				"table_def_int_data defect_id", "table_def_expl expl_id", "table_asset_data asset_id", "table_test_asset link_id", "table_test_exec test_id",
				"table_test_exec campaign_session_id", "table_test_exec_def defect_id" };
		for (String table : hanging)
			assertEquals(0, select.countItemsWithValue(table.split(" ")[0], table.split(" ")[1], "90"), table);
		for (String field : fields)
			assertEquals(0, select.countItemsWithValue("table_cust_" + field.split(" ")[0] + "_value", "source_id", "90"), field);
		// The schedule row is found by its campaign, since campaign 90 is the one deleted.
		assertEquals(0, select.countItemsWithValue("table_sch", "campaign_id", "90"));
		for (String table : schedule)
			assertEquals(0, select.countItemsWithValue("table_sch_" + table, "schedule_id", "90"), table);

		// defect 91, linked to a result and a session that stay: its links go with it
		db.execute("INSERT INTO table_def_int (defect_id) VALUES (91)");
		db.execute("INSERT INTO table_expl (expl_id) VALUES (91)");
		db.execute("INSERT INTO table_test_exec (test_exec_id, campaign_session_id, instance_id, test_id) VALUES (92, 92, 1, 92)");
		db.execute("INSERT INTO table_def_expl VALUES (91, 91, 0)");
		db.execute("INSERT INTO table_test_exec_def VALUES (91, 92, 0)");
		ids.set(0, "91");
		assertTrue(delete.deleteIntegratedDefects(ids) >= 0);
		// Adding the two counts checks both link tables in one assertion: the sum is zero only if
		// both are empty.
		assertEquals(0, select.countItemsWithValue("table_def_expl", "defect_id", "91") + select.countItemsWithValue("table_test_exec_def", "defect_id", "91"));

		// requirement 91 linked (link 91, tagged) to SUT, specification and test 91 and to requirement 92, and (link 92) from requirement 93
		String[] links = { "table_sut_req (link_id, requirement_id, sut_id, conn_index) VALUES (91, 91, 91, 0)",
				"table_req_spec (link_id, requirement_id, specification_id, conn_index) VALUES (91, 91, 91, 0)",
				"table_req_test (link_id, requirement_id, test_id, conn_index) VALUES (91, 91, 91, 0)",
				"table_req_req (link_id, requirement_id, conn_index, conn_index2, requirement_id2) VALUES (91, 91, 0, 0, 92), (92, 93, 0, 0, 91)" };
		// The linked SUT, specification and test 91 are created as rows of their own, so only the
		// links should disappear.
		db.execute("INSERT INTO table_req_int (requirement_id) VALUES (91)");
		db.execute("INSERT INTO table_sut (sut_id) VALUES (91)");
		db.execute("INSERT INTO table_spec (specification_id) VALUES (91)");
		db.execute("INSERT INTO table_test (test_id) VALUES (91)");
		for (String link : links)
		{
			db.execute("INSERT INTO " + link);
			// Copies every link with id 91 or 92 of the table into its _tag table under tag 10.
			// For table_req_req that is both links (91 out of requirement 91, 92 into it); for the
			// others it is link 91 alone.
			db.execute("INSERT INTO " + link.split(" ")[0] + "_tag SELECT link_id, 10 FROM " + link.split(" ")[0] + " WHERE link_id IN (91, 92)");
		}
		ids.set(0, "91");
		assertTrue(delete.deleteRequirements(ids) >= 0);
		for (String link : links)
			for (String table : new String[] { link.split(" ")[0], link.split(" ")[0] + "_tag" })
				assertEquals(0, select.countItemsWithValue(table, "link_id", "91") + select.countItemsWithValue(table, "link_id", "92"), table);
	}

	@Test
	void genericDefectKeepsItsExternalId()
	{
		// The first argument is the external id, and the check below expects it to be stored
		// unchanged in table_def_generic.
		int defectId = insert.insertDefect("PROJ-12", "7");
		assertTrue(defectId > 0);
		assertEquals(1, select.countRowsByTwoFields("table_def_generic", "defect_id", "" + defectId, "external_id", "PROJ-12"));
	}

	@Test
	void agentPicksArmedSession() throws Exception
	{
		int campaignId = insert.insertCampaign("armed", "6", "", "0");
		int sessionId = insert.insertCampaignSession("armed run", "" + campaignId, "10", "0", null, "0", "0", "0", "0", "0");
		// Sets the session's status to 5 with direct SQL, the value this test uses to arm it.
		db.execute("UPDATE table_sess SET campaign_session_status = 5 WHERE campaign_session_id = " + sessionId);
		// The instance row ties agent 7 to the session, which is how the agent is matched to it.
		db.execute("INSERT INTO table_instance (agent_id, campaign_session_id, instance_index, sync_type) VALUES (7, " + sessionId + ", 0, 0)");

		// The transaction returns a JSON string, and the picked session and agent ids come back as
		// strings.
		JSONObject picked = new JSONObject(ServiceLocator.getCampaignSessionTransactions().runArmedSessionsAndDeleteOtherAgents("7"));
		assertEquals("" + sessionId, picked.getString("sessionId"));
		assertEquals("7", picked.getString("agentId"));
	}
}
