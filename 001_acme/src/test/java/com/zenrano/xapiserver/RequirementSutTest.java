/*
 * Tests requirements, SUTs, specifications, tests and AI-driven generation through the REST calls
 * of one TestServer, along with the static helpers in QualityRatings and ItemStatusUpdater. start
 * launches an AI endpoint from a separate class directory, points the server at it, logs in and
 * inserts a fixed graph: requirement 1, linked to SUT 1, specification 1 and test 1, whose two
 * testcases include one executed on the SUT. Long tasks are awaited by finding them in
 * AppContext.registry and reading LongTask's private fields by reflection. AppContext.trigger is a
 * global that one test sets and stop clears.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.AppContext;
import acme.ItemStatusUpdater;
import acme.QualityRatings;
import acme.ServiceLocator;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xtrigger.CDatabaseConnectionProperties;
import com.zenrano.xtrigger.CPropertyChange;
import com.zenrano.xtrigger.CTriggerStatus;
import com.zenrano.xtrigger.template.CTriggerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/** Requirements, SUTs, specifications, tests and generation through the REST dispatcher (behind the licence check), and the rules they rest on. */
class RequirementSutTest
{
	static TestServer server;
	static HttpClient client;

	/** records the requirement events it is given */
	public static class RecordingTrigger extends CTriggerImpl
	{
		/**
		 * A synchronised Vector, so events added on a server thread are seen here. Vector.equals
		 * compares it element by element with any List, such as the one from Arrays.asList.
		 */
		final Vector<String> events = new Vector<String>();

		public RecordingTrigger()
		{
			// Built with default connection properties, since it only records events and uses no
			// database.
			super(new CDatabaseConnectionProperties());
		}

		public CTriggerStatus onRequirementCreated(int id, String name, String description, short type, short priority, int parent)
		{
			events.add("created " + name);
			return new CTriggerStatus();
		}

		public CTriggerStatus onRequirementUpdated(int id, Vector<CPropertyChange> vecChanges)
		{
			events.add("updated " + id);
			return new CTriggerStatus();
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		// the AI stand-in, loaded from its own module's classes (nothing depends on that module)
		URLClassLoader stubs = new URLClassLoader(new URL[] { new File("../stubs/target/classes").toURI().toURL() }, RequirementSutTest.class.getClassLoader());
		// Loads the endpoint's class from a relative path, so the test must run from its module
		// directory. Passing 0 to the static start(int) lets it pick a port, which it returns as
		// an Integer.
		int aiPort = (Integer) stubs.loadClass("stubs.AiStandIn").getMethod("start", int.class).invoke(null, 0);
		// The server is configured to send chat-completion requests to that local port with a
		// fixed model name.
		server = new TestServer("requirements", "ai.selection=OpenAI\nai.model_openai=stand-in-model\nai.url=http://127.0.0.1:" + aiPort + "/v1/chat/completions");
		client = server.loggedIn("");

		// in folders under the roots (tests: in category 2): requirement 1 linked to SUT 1, specification 1 and test 1 (two testcases, one executed on the SUT)
		String[] rows = { "INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (22, 3, 'Web', 1, 1, 1), (23, 2, 'Web', 1, 1, 1), (24, 4, 'Web', 1, 1, 1), (25, 5, 'Web', 2, 1, 1)",
				"INSERT INTO table_category (category_id, category_name) VALUES (2, 'Web')",
				"INSERT INTO table_req_int (requirement_id, folder_id, requirement_name) VALUES (1, 22, 'Login works')",
				"INSERT INTO table_req_int_data (data_id, requirement_id, requirement_description, type, priority, status, coverage, revision, risk, risk_usage, risk_complexity, risk_maturity, risk_impact,"
						+ " smart, smart_s, smart_m, smart_a, smart_r, smart_t, invest, invest_i, invest_n, invest_v, invest_e, invest_s, invest_t) VALUES (1, 1, 'A user logs in', 10, 2, 1, 100, 1, 1, 1, 1, 1, 1,"
						+ " 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)",
				"INSERT INTO table_req_int_data_tag VALUES (1, 10)",
				"INSERT INTO table_sut (sut_id, folder_id, sut_name) VALUES (1, 23, 'Release 1')",
				"INSERT INTO table_sut_data (data_id, sut_id, sut_version, coverage, sut_description, revision) VALUES (1, 1, '1.0', 0, 'first', 1)",
				"INSERT INTO table_sut_data_tag VALUES (1, 10)",
				"INSERT INTO table_sut_req (link_id, requirement_id, sut_id, conn_index) VALUES (1, 1, 1, 0)", "INSERT INTO table_sut_req_tag VALUES (1, 10)",
				"INSERT INTO table_spec (specification_id, folder_id, specification_name) VALUES (1, 24, 'Login form')",
				"INSERT INTO table_req_spec (link_id, requirement_id, specification_id, conn_index) VALUES (1, 1, 1, 0)", "INSERT INTO table_req_spec_tag VALUES (1, 10)",
				"INSERT INTO table_test (test_id, folder_id, test_name) VALUES (1, 25, 'Login test')",
				"INSERT INTO table_req_test (link_id, requirement_id, test_id, conn_index) VALUES (1, 1, 1, 0)", "INSERT INTO table_req_test_tag VALUES (1, 10)",
				"INSERT INTO table_case (case_id, test_id, testcase_index, testcase_name, testcase_auth_completed, testcase_dev_completed) VALUES (1, 1, 0, 'good password', 1, 1), (2, 1, 1, 'bad password', 1, 0)",
				"INSERT INTO table_sess (campaign_session_id, sut_id) VALUES (1, 1)",
				"INSERT INTO table_exec (campaign_session_id, case_id, instance_id, testcase_exec_result, timestamp) VALUES (1, 1, 1, 1, 1)" };
		// Statements run in array order, so folders and parent rows exist before the rows that
		// point at them.
		for (String row : rows)
			server.database.execute(row);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The trigger is a static global, so it is cleared before stopping to keep the recording
		// trigger from reaching code run later in the same JVM.
		AppContext.trigger = null;
		server.stop();
	}

	static String call(String query) throws Exception
	{
		// A null body makes the call carry no request body, while post sends one.
		return server.call(client, query, null).body();
	}

	static String post(String query, String body) throws Exception
	{
		return server.call(client, query, body).body();
	}

	/** a form {"form":{"formItem":[{"id":..,"value":..},..]}} from id, value pairs */
	static String form(Object... idsAndValues)
	{
		StringBuilder items = new StringBuilder();
		// Takes the arguments in id, value pairs. An odd count makes idsAndValues[i + 1] throw
		// ArrayIndexOutOfBoundsException. JSONObject escapes the values, so form(0, "Release 2")
		// yields one item holding id 0 and value "Release 2".
		for (int i = 0; i < idsAndValues.length; i += 2)
			items.append(i == 0 ? "" : ",").append(new JSONObject().put("id", idsAndValues[i]).put("value", idsAndValues[i + 1]));
		return "{\"form\":{\"formItem\":[" + items + "]}}";
	}

	/** the form of requirement 1 with another name and description */
	static String requirementForm(String name, String description) throws Exception
	{
		// Requirement 1's details answer is reused as a template for new requirements by swapping
		// its name and description as plain text. Any other occurrence of those words in the
		// answer changes too.
		return call("getRequirementDetails&connectorIndex=0&requirementId=1&frozen=false").replace("Login works", name).replace("A user logs in", description);
	}

	static int createdId(String answer)
	{
		// Fails with the whole answer as the message when the call did not succeed. Otherwise
		// returns the new item's id.
		assertEquals("success", new JSONObject(answer).getString("result"), answer);
		return new JSONObject(answer).getInt("id");
	}

	/** the result of the long task the answer started, once it has ended without error */
	static String finished(String answer) throws Exception
	{
		// The answer names the long task by its longTaskId key in the application registry.
		LongTask task = (LongTask) AppContext.registry.get(new JSONObject(answer).getString("longTaskId"));
		// result and error are private fields of LongTask, so they are made readable by
		// reflection.
		Field result = LongTask.class.getDeclaredField("result"), error = LongTask.class.getDeclaredField("error");
		result.setAccessible(true);
		error.setAccessible(true);
		// Polls every 100 ms for at most about 10 seconds until the task sets a result or an
		// error. If neither is set by then, the null-error assertion still passes and null is
		// returned.
		for (int i = 0; i < 100 && result.get(task) == null && error.get(task) == null; i++)
			Thread.sleep(100);
		assertNull(error.get(task));
		return (String) result.get(task);
	}

	@Test
	void aRequirementAnswersItsLinkedSutSpecificationAndTest() throws Exception
	{
		// Each call reaches a different view of requirement 1 and must show an item the setup
		// linked to it.
		assertTrue(call("getRequirementsTree2").contains("Login works"));
		assertTrue(call("getRequirementsSummary&connectorIndex=0&requirementIds=1").contains("Release 1"));
		assertTrue(call("getLinkedSpecifications&connectorIndex=0&requirementIds=1").contains("Login form"));
		assertTrue(call("getRelatedRequirements&connectorIndex=0&requirementIds=1").contains("Login test"));
		assertTrue(call("getRequirementDetails&connectorIndex=0&requirementId=1&frozen=false").contains("A user logs in"));
	}

	@Test
	void requirementStatusesPrioritiesAndRisksAreNamed() throws Exception
	{
		// statuses 10-30, priorities 10-30, risks 10-50
		String attributes = call("getRequirementAttributes");
		// The names checked are one status, one priority and one risk name from those ranges.
		assertTrue(attributes.contains("Approved") && attributes.contains("Normal") && attributes.contains("Not set"), attributes);
	}

	@Test
	void aRequirementCustomFieldIsSetByTheFieldsType() throws Exception
	{
		assertEquals("success", new JSONObject(call("updateRequirementCustomField&requirementId=1&customFieldType=string&customFieldId=2&customFieldValue=web")).getString("result"));
	}

	@Test
	void aSutAnswersItsCoverage() throws Exception
	{
		assertTrue(call("getSutsByIds&sutIds=1").contains("Login works"));
		assertTrue(call("getSutsCoverage&sutIds=1").contains("Login test"));
		assertTrue(call("getSutItem&sutId=1&frozen=false").contains("Release 1"));
		// one testcase of two is ready for an automated run, both for a manual one
		assertEquals("2:1", ServiceLocator.getSelectEngine().getReadiness(new Vector(Arrays.asList("1"))));
		assertTrue(ServiceLocator.getSelectEngine().getTestcaseResults("1").contains("result=\"1\""));
		// per requirement, its testcases' results on the SUT: testcase 1 succeeded, testcase 2 never ran
		String columns = call("getSutTestResultsColumns&sutId=1");
		assertTrue(columns.contains("\"id\":\"1\",\"columns\": [1,0,0,1,0]"), columns);
		server.database.execute("INSERT INTO table_cust_string (cust_string_id, cust_string_name, cust_string_source_type, position) VALUES (1, 'Build', 11, 1)");
		// The value row is keyed by the source id the engine gives for SUT 1, not by the SUT id
		// itself.
		server.database.execute("INSERT INTO table_cust_string_value (cust_string_id, source_id, value) VALUES (1, " + ServiceLocator.getSelectEngine().getCustomFieldSource("1") + ", '42')");
		// The answer is compared as exact text, so spacing and key order must match.
		assertEquals("{\"1\":[{\"name\":\"Build\",\"value\":\"42\"}]}", call("_getSutStringCustomFields&sutId=1"));
	}

	@Test
	void aSutCustomFieldValueIsSetByItsParameterNames() throws Exception
	{
		String answer = call("setCustomFieldValue&sutId=1&customFieldType=user&customFieldId=2&customFieldValue=10");
		assertEquals("success", new JSONObject(answer).getString("result"), answer);
	}

	@Test
	void aSutIsCreatedWithItsVersionAndDescription() throws Exception
	{
		// Form items 0, 1 and 2 carry the SUT's name, version and description.
		int sut = createdId(post("createSut&parentFolderId=23", form(0, "Release 2", 1, "2.0", 2, "second release")));
		String item = call("getSutItem&sutId=" + sut + "&frozen=false");
		assertTrue(item.contains("Release 2") && item.contains("2.0") && item.contains("second release"), item);
	}

	/** the rows of the query, as text */
	static String rows(String sql)
	{
		// The query result printed as nested lists, so a value containing a comma looks like two
		// values.
		return "" + ServiceLocator.getSelectEngine().queryVector((short) 11, sql);
	}

	@Test
	void aSutARequirementAndASessionAreUpdatedFromTheirGettersForms() throws Exception
	{
		// the SUT with its custom field Owner: renamed, then its description changed alone; the latest content keeps the custom field
		server.database.execute("INSERT INTO table_cust_string (cust_string_id, cust_string_name, cust_string_source_type, position) VALUES (3, 'Owner', 11, 2)");
		// Replacing the closing "]}}" appends one more form item before the end: custom field 3
		// (Owner) with the value "ops".
		int sut = createdId(post("createSut&parentFolderId=23", form(0, "Release 3", 1, "3.0", 2, "third release").replace("]}}", ",{\"id\":1000,\"name\":\"Owner\",\"type\":\"string\",\"sourceId\":\"3\",\"value\":\"ops\"}]}}")));
		// Round trip: the getter's form goes back to updateSut with only the name changed.
		String answer = post("updateSut", call("getSutItem&sutId=" + sut + "&frozen=false").replace("Release 3", "Release 3 final"));
		assertEquals("success", new JSONObject(answer).getString("result"), answer);
		// The second update changes only the description. After the create and two updates, the
		// tagged content is revision 3.
		assertEquals("success", new JSONObject(post("updateSut", call("getSutItem&sutId=" + sut + "&frozen=false").replace("third release", "third release, signed"))).getString("result"));
		// "third release, signed" is one column. The result holds four values: name, revision 3,
		// description and the custom field "ops" the updates kept.
		assertEquals("[[Release 3 final, 3, third release, signed, ops]]", rows("SELECT s.sut_name, d.revision, d.sut_description, v.value FROM table_sut s JOIN table_sut_data d ON d.sut_id = s.sut_id"
				+ " JOIN table_sut_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10 LEFT JOIN table_cust_string_value v ON v.source_id = d.data_id AND v.cust_string_id = 3 WHERE s.sut_id = " + sut));
		// a requirement's description changed alone
		int requirement = createdId(post("createRequirement&parentFolderId=3", requirementForm("Audit", "Logins are logged")));
		// Only the description differs from the getter's form, and the row tagged 10 must hold the
		// new text.
		post("updateRequirement", call("getRequirementDetails&connectorIndex=0&requirementId=" + requirement + "&frozen=false").replace("Logins are logged", "Logins and logouts are logged"));
		assertEquals("[[Logins and logouts are logged]]", rows("SELECT d.requirement_description FROM table_req_int_data d JOIN table_req_int_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10 WHERE d.requirement_id = " + requirement));
		// a session renamed; item 8 goes back to its status (NULL read as 0), not to its SUT
		server.database.execute("INSERT INTO table_sess (campaign_session_id, campaign_session_name, sut_id) VALUES (2, 'Run 1', 1)");
		post("updateSession", call("getSessionDetails2&sessionId=2&frozen=false").replace("Run 1", "Run 1b"));
		// The session has no status set, and after the update the status column reads 0. The SUT
		// given in the same form does not end up there.
		assertEquals("[[Run 1b, 0]]", rows("SELECT campaign_session_name, status FROM table_sess WHERE campaign_session_id = 2"));
	}

	@Test
	void aChangeInTheSecondOfTheSmartCacheStampRebuildsTheTree() throws Exception
	{
		// the tree shows the folders of companies other than 1
		server.database.execute("INSERT INTO table_company (company_id, company_name) VALUES (2, 'Shop')");
		// Folder 26 belongs to company 2, so the SUT created in it only shows if the tree covers
		// other companies.
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (26, 2, 'Releases', 1, 2, 1)");
		// The first smart-mode call builds the cached tree and records its time for the session.
		call("getSutTree&forceRetrievingResults=false&cacheMode=smart");
		// The cache time for this session and key is formatted as a date string, so it has
		// one-second precision.
		String stamp = CCalendarUtils.millisTimeToDateString(AuthSessionUtils.getTreeCacheTime2(TestServer.session, "", "2_false"));
		int sut = createdId(post("createSut&parentFolderId=26", form(0, "Release 5", 1, "5.0", 2, "fifth release")));
		// Moves the new SUT's change record to the same second as the cache time. The smart cache
		// must still count it as newer and rebuild.
		server.database.execute("UPDATE table_change SET date_submitted = '" + stamp + "' WHERE type = 11 AND id = " + sut);
		assertTrue(call("getSutTree&forceRetrievingResults=false&cacheMode=smart").contains("Release 5"));
	}

	@Test
	void aRemovedSutStandsInTheRecycleBinUntilMovedBack() throws Exception
	{
		int sut = createdId(post("createSut&parentFolderId=23", form(0, "Release 4", 1, "4.0", 2, "fourth release")));
		assertEquals("success", new JSONObject(call("removeSuts&sutIds=" + sut)).getString("result"));
		JSONArray tree = new JSONArray(call("getSutTree&forceRetrievingResults=false"));
		// The recycle bin is the last node of the tree, marked by type "rb", and holds the removed
		// SUT among its childs.
		JSONObject bin = tree.getJSONObject(tree.length() - 1);
		assertEquals("rb", bin.getString("type"));
		assertTrue(bin.getJSONArray("childs").toString().contains("Release 4"), bin.toString());
		// restored: moved back to its folder
		assertEquals("success", new JSONObject(call("moveSuts&sutId=" + sut + "&destParentFolderId=23")).getString("result"));
		// Moving the SUT back puts it in folder 23: exactly one row holds both that SUT id and
		// folder 23.
		assertEquals(1, ServiceLocator.getSelectEngine().countRowsByTwoFields("table_sut", "sut_id", "" + sut, "folder_id", "23"));
	}

	@Test
	void requirementsRemovedWithoutTheBinAreASuccess() throws Exception
	{
		int id = createdId(post("createRequirement&parentFolderId=3", requirementForm("Retired", "No longer asked for")));
		// permanently=false sends the requirement to the bin instead of deleting it.
		assertEquals("success", new JSONObject(call("removeRequirements&requirementIds=" + id + "&permanently=false")).getString("result"));
	}

	@Test
	void aRequirementCreatedAndUpdatedReachesTheTrigger() throws Exception
	{
		RecordingTrigger trigger = new RecordingTrigger();
		// Installed as the global trigger and cleared only in stop. Any requirement created or
		// updated afterwards, in any test, also reaches it.
		AppContext.trigger = trigger;
		int id = createdId(post("createRequirement&parentFolderId=3", requirementForm("Export works", "Reports export to PDF")));
		String details = call("getRequirementDetails&connectorIndex=0&requirementId=" + id + "&frozen=false");
		assertTrue(details.contains("Reports export to PDF"), details);
		String answer = post("updateRequirement", details.replace("Export works", "Export to PDF works"));
		assertEquals("success", new JSONObject(answer).getString("result"), answer);
		// The trigger must see the creation by name, then the update by id, in that order.
		assertEquals(Arrays.asList("created Export works", "updated " + id), trigger.events);
	}

	@Test
	void aSpecificationIsCreatedAndLinked() throws Exception
	{
		int id = createdId(post("createSpecification&parentFolderId=4", form(0, "false", 1, "Login screen", 2, "Two fields and a button", 4, "2", 5, "1")));
		// The body is a JSON array of requirement ids, linking the new specification to
		// requirement 1.
		assertEquals("success", new JSONObject(post("linkToRequirements&connectorIndex=0&specificationId=" + id, "[1]")).getString("result"));
		assertTrue(call("getLinkedRequirements&specificationIds=" + id).contains("Login works"));
		assertTrue(call("getSpecificationDetails&specificationId=" + id + "&frozen=false").contains("Two fields and a button"));
	}

	@Test
	void aTestHasTwoTestcasesAndAProcedure() throws Exception
	{
		// The test is created first; its two testcases are then added one call at a time, with
		// indexes 0 and 1 in item 0.
		int test = createdId(post("createTest&parentFolderId=25", form(0, "Logout test", 10, "10", 1, "5", 13, "1", 21, "The user logs out")));
		int first = createdId(post("createTestcases&testId=" + test, form(0, "0", 1, "from the menu", 2, "true", 5, "true", 3, "menu")));
		createdId(post("createTestcases&testId=" + test, form(0, "1", 1, "on idle", 2, "false", 5, "true", 3, "idle")));
		// Form item 50 carries the procedure text for the first testcase.
		assertEquals("success", new JSONObject(post("updateProcedure&testcaseId=" + first, form(50, "1. open the menu 2. click logout"))).getString("result"));
		assertTrue(call("getTestcaseProcedure&testcaseId=" + first + "&frozen=false").contains("click logout"));
		String details = call("getTestDetails&testId=" + test + "&frozen=false");
		assertTrue(details.contains("from the menu") && details.contains("on idle"), details);
		assertTrue(call("getTestTree").contains("Logout test"));
	}

	@Test
	void testsAreGeneratedWithoutGherkinByATesterWithoutTheGherkinRight() throws Exception
	{
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (27, 4, 'Search', 1, 1, 1), (28, 5, 'Search tests', 2, 1, 1)");
		// A second client logs in with different rights and becomes TestServer.session until the
		// main client logs in again below.
		HttpClient tester = server.loggedIn("rights=602");
		// Passes when the generation task ends without error, whatever result it returns.
		finished(server.call(tester, "generateTests&generateGherkin=false&folderId=28&mode=3&sourceId=27&sourceKind=5", null).body());
		client = server.loggedIn(""); // TestServer.session is the main client's again
	}

	@Test
	void aTestIsCreatedWithATextGherkinTemplateStartingWithAPlaceholder() throws Exception
	{
		int test = createdId(post("createTest&parentFolderId=25", form(0, "Role login", 30, "true", 31, "{role} logs in")));
		// The text template is stored as given, with the {role} placeholder at its start.
		assertTrue(call("getFrozenTests&testId=" + test + "&frozen=0").contains("{role} logs in"));
	}

	@Test
	void specificationsAreGeneratedByTheAiService() throws Exception
	{
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (20, 3, 'Billing', 1, 1, 1), (21, 4, 'Billing specs', 1, 1, 1)");
		int requirement = createdId(post("createRequirement&parentFolderId=20", requirementForm("Invoices", "An invoice is sent within 2 days")));
		// Generates from the requirements in folder 20 into the specification folder 21 and waits
		// for the long task.
		String result = finished(call("generateSpecifications&keepExisting=false&includeDetails=true&requirementsAx=0&destinationFolderId=20&originFolderId=21&mode=4&htmlPanelType=4&requirementFilter=&requirementView="));
		// The result pairs each requirement ("r") with the specifications made from it.
		assertTrue(result.contains("\"r\": " + requirement), result);
		// Specification names are the requirement name plus a suffix, as returned by the AI
		// endpoint.
		assertTrue(call("getLinkedSpecifications&connectorIndex=0&requirementIds=" + requirement).contains("Invoices - error handling"));
		assertTrue(call("getSpecificationsTree").contains("Invoices - nominal behaviour"));
	}

	@Test
	void specificationsAreGeneratedFromTheTreeWithoutDetails() throws Exception
	{
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (30, 3, 'Refunds', 1, 1, 1), (31, 4, 'Refund specs', 1, 1, 1)");
		createdId(post("createRequirement&parentFolderId=30", requirementForm("Refunds", "A refund is paid within 5 days")));
		String result = finished(call("generateSpecifications&keepExisting=false&includeDetails=false&requirementsAx=0&destinationFolderId=30&originFolderId=31&mode=3&htmlPanelType=4&requirementFilter=&requirementView="));
		// The greedy regex keeps the last "s": id in the result, which is then used to open that
		// specification.
		String details = call("getSpecificationDetails&specificationId=" + result.replaceAll(".*\"s\": (\\d+).*", "$1") + "&frozen=false");
		// The specification carries the requirement's name but not its description, because
		// details were not included.
		assertTrue(details.contains("Refunds") && !details.contains("paid within"), details);
	}

	@Test
	void aRequirementIsScoredByTheAiService() throws Exception
	{
		// specific, measurable (a number) and time-bounded (within): the stand-in rates every criterion met
		int requirement = createdId(post("createRequirement&parentFolderId=3", requirementForm("Exports", "A report is exported within 2 days")));
		String result = finished(call("scoreRequirements&nodeType=4&nodeId=" + requirement));
		// With every criterion scored 1, the expected scores come from the same weighting
		// functions the server uses.
		int smart = QualityRatings.weightedSmartScore(1, 1, 1, 1, 1), invest = QualityRatings.weightedInvestScore(1, 1, 1, 1, 1, 1);
		// The result lists each requirement with its weighted SMART and INVEST scores as exact
		// JSON text.
		assertTrue(result.contains("{\"id\":" + requirement + ",\"smart\":" + smart + ",\"invest\":" + invest + "}"), result);
		// each score is stored as a revision of its own: the SMART one (2), then the INVEST one (3, the latest)
		CLocalization localization = new CLocalization("XSTUDIO", "en", "US");
		// Revision 2 is the one written when the SMART score was stored, and form item 10 holds
		// that score.
		Node smartRevision = ServiceLocator.getSelectEngine().getRequirementRevision("" + requirement, "2", localization);
		assertEquals("" + smart, CXmlDocumentFactory.getNodeStringValueFromXPath(smartRevision, "/form/formItem[@id='10']/@value"));
		// The latest details are revision 3, whose form item 11 holds the INVEST score.
		Node latest = ServiceLocator.getSelectEngine().getRequirementDetails("" + requirement, false, localization);
		assertEquals("" + invest, CXmlDocumentFactory.getNodeStringValueFromXPath(latest, "/form/formItem[@id='11']/@value"));
	}

	@Test
	void similarRequirementsAreFound() throws Exception
	{
		// The name and description are URL-encoded with %20 for spaces. They match requirement 1
		// word for word, so its id must be found.
		String answer = call("searchSimilarRequirements&name=Login%20works&description=A%20user%20logs%20in");
		assertTrue(answer.contains("\"id\":1"), answer);
	}

	@Test
	void aSutIsCoveredWhileItHasLinksAndUncoveredWithout() throws Exception
	{
		CLocalization localization = new CLocalization("XSTUDIO", "en", "US");
		// With links present, coverage is 100. Calling twice must give the same answer and leave
		// SUT 1 at version 2.
		assertEquals(100, ItemStatusUpdater.updateStatus(1, true, localization, "10"));
		assertEquals(100, ItemStatusUpdater.updateStatus(1, true, localization, "10"));
		assertEquals("2", ServiceLocator.getSelectEngine().getSutLatestVersion("1"));
		// Without links, coverage drops to 0, which the SUT form shows as item 3.
		assertEquals(0, ItemStatusUpdater.updateStatus(1, false, localization, "10"));
		assertEquals("0", CXmlDocumentFactory.getNodeStringValueFromXPath(ServiceLocator.getSelectEngine().getSut("1", false, localization), "/form/formItem[@id='3']/@value"));
	}

	@Test
	void smartScoresAreWeightedAndBanded()
	{
		// default weights S 2, M 3, A 2, R 3, T 3 and limits 200 / 300 / 400
		assertEquals(500, QualityRatings.weightedSmartScore(5, 5, 5, 5, 5));
		// With the weights above, scores of 5 on S, A and R only give 35 of 65 weighted points,
		// and 35/65 of 500 is 269.2, asserted as 269.
		assertEquals(269, QualityRatings.weightedSmartScore(5, 0, 5, 5, 0));
		// Four scores, each expected to give a different quality code.
		assertEquals(10, QualityRatings.smartQualityCode(450));
		assertEquals(30, QualityRatings.smartQualityCode(250));
		assertEquals(40, QualityRatings.smartQualityCode(150));
		assertEquals(50, QualityRatings.smartQualityCode(50));
		assertNotNull(AppContext.applicationPropsAlt);
	}
}
