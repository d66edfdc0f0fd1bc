/*
 * Runs campaigns, sessions, schedules, exploratory sessions, agents and publishing through the API
 * dispatcher of one TestServer, with one logged-in client shared by all tests. campaign() builds a
 * category, folder, two tests with one testcase each, a SUT and a campaign holding both tests, and
 * session() adds a session run by a new agent. Most tests build on these two helpers. Some states
 * the commands do not offer are written straight into the database, and several checks read the
 * database through the select engine. Each test passes its own name, so its rows stay apart in the
 * shared database.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;
import static com.zenrano.xapiserver.TestServer.form;

import acme.AttachmentManager;
import acme.ServiceLocator;

import com.zenrano.xcommon.CLocalization;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Campaigns, sessions, schedules, exploratory sessions, the agent's and the publisher's commands through the dispatcher (behind the licence check). */
class CampaignSessionTest
{
	static TestServer server;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer("campaigns", "");
		// One session cookie is shared by every call in the class, so calls made from the helpers
		// and from the tests run as the same admin.
		client = server.loggedIn("");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static String call(String query, String body) throws Exception
	{
		// Only the body is returned and the status is not checked, so a failing command shows up
		// through the assertions on its answer.
		return server.call(client, query, body).body();
	}

	static int id(String json)
	{
		// Checking for "id" first turns a failure answer into an assertion message showing the
		// body, instead of a JSONException from getInt.
		assertTrue(json.contains("\"id\""), json);
		return new JSONObject(json).getInt("id");
	}

	/** a campaign of two tests (one testcase each) in a category of its own, and a SUT: {campaign, test1, case1, test2, case2, sut} */
	static int[] campaign(String name) throws Exception
	{
		AttachmentManager engine = ServiceLocator.getAttachmentManager();
		// The category uses the "manual.jar" launcher, and the test folder is created inside it.
		int category = engine.insertCategory(name, "", "manual.jar");
		int folder = engine.insertFolderInCategory(name, "5", "" + category, "");
		int[] ids = new int[6];
		// t takes only the values 1 and 3, filling ids[1]/ids[2] and then ids[3]/ids[4]. The tests
		// are named name+t, for example "Imported1" and "Imported3", and the testcases "case 1"
		// and "case 3". The sheet import test relies on these names.
		for (int t = 1; t <= 3; t += 2)
		{
			ids[t] = id(call("createTest&parentFolderId=" + folder, form(name + t)));
			ids[t + 1] = id(call("createTestcases&testId=" + ids[t], form("1", "case " + t)));
		}
		ids[5] = engine.insertSut("2", name);
		// The SUT gets one content row, so the sessions created on it have a SUT version to refer
		// to.
		engine.insertSutContent("" + ids[5], "1.0", "2025-01-01 00:00:00", "2025-12-31 00:00:00", "", "", "", "1", "0");
		ids[0] = id(call("createCampaign&parentFolderId=6", form(name)));
		// The body is a JSON array of test ids. The answer counts the rows inserted, which must be
		// 2 for a new campaign.
		String assigned = call("assignTestsToCampaign&campaignId=" + ids[0], "[" + ids[1] + "," + ids[3] + "]");
		assertTrue(assigned.contains("\"nbTestsInserted\":2"), assigned);
		return ids;
	}

	@Test
	void aCampaignHoldsItsTests() throws Exception
	{
		int[] ids = campaign("Smoke");
		// getCampaignTests answers markup with id="…" attributes, so each test id is searched for
		// as an attribute.
		String tests = ServiceLocator.getSelectEngine().getCampaignTests("" + ids[0]);
		assertTrue(tests.contains("id=\"" + ids[1] + "\"") && tests.contains("id=\"" + ids[3] + "\""), tests);
	}

	@Test
	void aCampaignFullyCoversTheRequirementsLinkedOnlyToItsTests() throws Exception
	{
		int[] ids = campaign("Covering");
		// Requirement 900 is linked directly to both tests of the campaign, so every test it needs
		// belongs to the campaign.
		server.database.execute("INSERT INTO table_req_test (requirement_id, test_id, conn_index) VALUES (900, " + ids[1] + ", 0), (900, " + ids[3] + ", 0)");
		String covered = CampaignSessionApi.getFullyCoveredObjects(TestServer.session, 0, "" + ids[0]);
		assertTrue(covered.contains("\"id\":\"900\""), covered);
	}

	@Test
	void aFrozenCampaignIsRenamedFromItsFormAndStaysFrozen() throws Exception
	{
		int campaign = id(call("createCampaign&parentFolderId=6", form("Frozen")));
		// The lock value is set in the database because the commands here do not offer it. The
		// same value "2" must still be there after the rename.
		server.database.execute("UPDATE table_camp SET locked = 2 WHERE campaign_id = " + campaign);
		String read = "getFrozenCampaign&campaignId=" + campaign + "&frozen=false";
		// The form read from getFrozenCampaign is sent back unchanged except for the name, so
		// renameCampaign accepts the read format as its input.
		String renamed = call("renameCampaign", call(read, null).replace("Frozen", "Renamed"));
		assertTrue(renamed.contains("success"), renamed);
		assertTrue(call(read, null).contains("Renamed"));
		assertEquals("2", ServiceLocator.getSelectEngine().getFreezeStatus("" + campaign));
	}

	/**
	 * Builds a step list such as steps(1, 2) →
	 * {"step":[{"timestamp":"…","status":1,"comments":"step
	 * 0"},{"timestamp":"…","status":2,"comments":"step 1"}]}. A comma is placed only before the
	 * second and later entries.
	 */
	static String steps(int... statuses)
	{
		StringBuffer steps = new StringBuffer();
		for (int i = 0; i < statuses.length; i++)
			steps.append(i == 0 ? "" : ",").append("{\"timestamp\":\"" + System.currentTimeMillis() + "\",\"status\":" + statuses[i] + ",\"comments\":\"step " + i + "\"}");
		return "{\"step\":[" + steps + "]}";
	}

	/** a session of the campaign run by a new agent (one instance): {session, agent, instance} */
	static int[] session(int[] ids, String name) throws Exception
	{
		int session = id(call("createSession&campaignId=" + ids[0] + "&sutId=" + ids[5], name));
		// Spaces in the name become underscores in the agent name, so "Nightly 1" gives the agent
		// "Nightly_1".
		int agent = id(call("createAgentAuto&name=" + name.replace(' ', '_') + "&os=linux", null));
		// The agent gets one instance, and the instance id is then looked up by session and agent
		// for the result commands.
		String agents = call("updateSessionAgents&sessionId=" + session + "&agentIds=" + agent + "&nbInstances=1&anyAgent=1", "");
		assertTrue(agents.contains("success"), agents);
		return new int[] {session, agent, id(call("getSessionInstanceId&sessionId=" + session + "&agentId=" + agent, null))};
	}

	@Test
	void aSessionIsRunByResults() throws Exception
	{
		int[] ids = campaign("Nightly");
		int[] run = session(ids, "Nightly 1");
		String now = "" + System.currentTimeMillis();
		// the agent: a testcase result, then the test result
		String at = "sessionId=" + run[0] + "&instanceId=" + run[2];
		// The testcase result and then the test result are inserted with the same timestamp for
		// the first test.
		assertTrue(id(call("insertSessionTestcaseResult&" + at + "&testcaseId=" + ids[2] + "&result=1&timestamp=" + now, steps(1))) > 0);
		assertTrue(call("insertSessionTestResult&" + at + "&testId=" + ids[1] + "&result=1&timestamp=" + now, "").contains("success"));
		assertTrue(call("getSessionTestConsolidationStatus&" + at + "&testId=" + ids[1], null).contains("\"testResult\":1"));
		String report = call("getTestcaseReport&sessionId=" + run[0] + "&testcaseId=" + ids[2] + "&externalFormat=false", null);
		assertTrue(report.contains("success") && report.contains("Description"), report);
		// a result by steps: the test result is consolidated from its testcases
		String failed = call("updateSessionTestcaseResult&" + at + "&testcaseId=" + ids[4], steps(1, 2));
		assertTrue(failed.contains("\"testcaseResult\":2") && failed.contains("\"testResult\":2"), failed);
		assertTrue(call("getSessionTestConsolidationStatus&" + at + "&testId=" + ids[3], null).contains("\"testResult\":2"));
	}

	@Test
	void aTestcaseNeverRunHasItsReport() throws Exception
	{
		int[] ids = campaign("Unrun");
		int[] run = session(ids, "Unrun 1");
		// The report is built directly for a testcase with no result row in the new session, and
		// must still answer success.
		String report = CampaignSessionApi.formatTestcaseReport("" + run[0], "" + ids[2], "false", new CLocalization("XSTUDIO", "en", "US"));
		assertTrue(report.contains("\"result\":\"success\""), report);
	}

	@Test
	void twoSessionsAreMergedWithTheirResults() throws Exception
	{
		int[] ids = campaign("Merged");
		int[] first = session(ids, "Merged 1"), second = session(ids, "Merged 2");
		// The first session records status 1 for the first test's testcase, and the second session
		// records status 2 for the second test's testcase. The merged session must hold both.
		call("updateSessionTestcaseResult&sessionId=" + first[0] + "&instanceId=" + first[2] + "&testcaseId=" + ids[2], steps(1));
		call("updateSessionTestcaseResult&sessionId=" + second[0] + "&instanceId=" + second[2] + "&testcaseId=" + ids[4], steps(2));
		int merged = id(CampaignSessionApi.mergeCampaignSessions(TestServer.session, null, first[0] + "," + second[0], "6", "1"));
		String results = ServiceLocator.getSelectEngine().getSessionTestcaseResults("" + merged);
		assertTrue(results.contains("status=\"1\"") && results.contains("status=\"2\""), results);
	}

	@Test
	void mergedInstancesAreNumberedPerAgent() throws Exception
	{
		int[] ids = campaign("Single");
		int[] first = session(ids, "Single 1"), second = session(ids, "Single 2");
		// The same merge with "2" as its last argument. The check below looks up the second
		// agent's instance by index "0" in the merged session.
		int merged = id(CampaignSessionApi.mergeCampaignSessions(TestServer.session, null, first[0] + "," + second[0], "6", "2"));
		// each agent's only instance is its instance 0
		assertFalse(ServiceLocator.getSelectEngine().getInstanceId("" + merged, "" + second[1], "0").isEmpty());
	}

	@Test
	void sessionAndScheduleCommandsTakeTheirParametersByName() throws Exception
	{
		int[] ids = campaign("Named");
		String session = "" + id(call("createSession&campaignId=" + ids[0] + "&sutId=" + ids[5], "Named 1"));
		String schedule = "" + id(call("createSchedule&campaignId=" + ids[0] + "&sutId=" + ids[5], "{\"form\":{\"formItem\":[{\"id\":0,\"value\":\"named\"},"
				+ "{\"id\":10,\"value\":\"1\"},{\"id\":11,\"value\":\"2\"},{\"id\":12,\"value\":\"06:00\"}]}}"));
		// #s, #c and #u are replaced by the session id, the schedule id and the SUT id before each
		// call. Each command must answer "success", and the command is named in the failure
		// message. Their order matters: startSession runs before stopSession, and a follower is
		// removed before being added again.
		String[] commands = {"assignSessionOperator&sessionId=#s&operatorId=10", "linkSutToSession&sessionId=#s&sutId=#u", "startSession&sessionId=#s", "stopSession&sessionId=#s",
				"addSessionFollower&sessionIds=#s&followerId=10", "removeSessionFollower&sessionIds=#s&followerId=10", "assignScheduleOperator&scheduleId=#c&operatorId=10",
				"linkSutToSchedule&scheduleId=#c&sutId=#u", "addScheduleFollowers&scheduleIds=#c&followerIds=10", "removeScheduleFollower&scheduleIds=#c&followerId=10",
				"addScheduleFollower&scheduleIds=#c&followerId=10", "replaceScheduleConfigurations&scheduleId=#c&categoryIds=1&configurationIds=1"};
		for (String command : commands)
		{
			String answer = call(command.replace("#s", session).replace("#c", schedule).replace("#u", "" + ids[5]), null);
			assertEquals("success", new JSONObject(answer).getString("result"), command + ": " + answer);
		}
		// The start date written by startSession is still set after stopSession.
		assertFalse(ServiceLocator.getSelectEngine().getSessionStartDate(session).isEmpty());
	}

	@Test
	void aDueScheduleIsDetectedForItsAgent() throws Exception
	{
		int[] ids = campaign("Weekly");
		int agent = id(call("createAgentAuto&name=weekly&os=linux", null));
		int schedule = id(call("createSchedule&campaignId=" + ids[0] + "&sutId=" + ids[5], "{\"form\":{\"formItem\":[{\"id\":0,\"value\":\"every monday\"},"
				+ "{\"id\":10,\"value\":\"1\"},{\"id\":11,\"value\":\"2\"},{\"id\":12,\"value\":\"06:00\"}]}}"));
		assertTrue(call("addAgentsToSchedule&scheduleId=" + schedule + "&agentIds=" + agent + "&nbInstances=1&pick=1", "").contains("success"));
		// not due yet
		assertFalse(call("_detectFirstAvailableSchedule&agentId=" + agent, null).contains("scheduleId"));
		// Moving the next start into the past makes the schedule due at the next poll.
		server.database.execute("UPDATE table_sch SET schedule_nextStartDate = '2020-01-06 06:00:00' WHERE schedule_id = " + schedule);
		JSONObject due = new JSONObject(call("_detectFirstAvailableSchedule&agentId=" + agent, null));
		assertEquals("" + schedule, due.getString("scheduleId"));
		assertEquals("" + ids[0], due.getString("campaignId"));
		// its next start moved on: not due twice
		assertFalse(call("_detectFirstAvailableSchedule&agentId=" + agent, null).contains("scheduleId"));
	}

	@Test
	void aScheduleAnswersTheInstancesOfEachAgent() throws Exception
	{
		int[] ids = campaign("Twice");
		int agent = id(call("createAgentAuto&name=twice&os=linux", null));
		int schedule = id(call("createSchedule&campaignId=" + ids[0] + "&sutId=" + ids[5], "{\"form\":{\"formItem\":[{\"id\":0,\"value\":\"twice\"},"
				+ "{\"id\":10,\"value\":\"1\"},{\"id\":11,\"value\":\"2\"},{\"id\":12,\"value\":\"06:00\"}]}}"));
		// The agent is added with two instances, and getScheduleAgents reports that count as the
		// string "2".
		assertTrue(call("addAgentsToSchedule&scheduleId=" + schedule + "&agentIds=" + agent + "&nbInstances=2&pick=1", "").contains("success"));
		String agents = call("getScheduleAgents&scheduleId=" + schedule, null);
		assertTrue(agents.contains("\"nbInstances\":\"2\""), agents);
	}

	@Test
	void sessionsAndSchedulesAreStarted() throws Exception
	{
		int[] ids = campaign("Started");
		int first = session(ids, "Started 1")[0], second = session(ids, "Started 2")[0];
		assertTrue(call("startSessions&sessionIds=" + first + "," + second, null).contains("success"));
		// queryVector returns a list whose toString gives "[1, 1]". Both sessions must hold status
		// 1 after the joint start.
		assertEquals("[1, 1]", "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT status FROM table_sess WHERE campaign_session_id IN (" + first + "," + second + ")"));
		String schedule = "{\"form\":{\"formItem\":[{\"id\":0,\"value\":\"every monday\"},{\"id\":10,\"value\":\"0\"},{\"id\":11,\"value\":\"2\"},{\"id\":12,\"value\":\"06:00\"}]}}";
		// Both schedules are created from the same form, so they differ only in their ids.
		int one = id(call("createSchedule&campaignId=" + ids[0] + "&sutId=" + ids[5], schedule)), two = id(call("createSchedule&campaignId=" + ids[0] + "&sutId=" + ids[5], schedule));
		assertTrue(call("startSchedules&scheduleIds=" + one + "," + two, null).contains("success"));
		assertEquals("[1, 1]", "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT schedule_enabled FROM table_sch WHERE schedule_id IN (" + one + "," + two + ")"));
		// A list holding the non-numeric "x" makes the answer name the scheduleIds parameter.
		assertTrue(call("startSchedules&scheduleIds=" + one + ",x", null).contains("scheduleIds"));
	}

	@Test
	void sessionResultsAreImportedFromAnUploadedSheet() throws Exception
	{
		int[] ids = campaign("Imported");
		int session = session(ids, "Imported 1")[0];
		File xls = File.createTempFile("results", ".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Results", 0);
		// A header row is followed by three result rows. The first two match the campaign's test
		// and testcase names. The third names "case 9", which does not exist, so it must be
		// counted as failed.
		String[][] rows = {{"Test", "Testcase", "Result", "Comment"}, {"Imported1", "case 1", "Success", "ok"}, {"Imported3", "case 3", "Failure", "ko"}, {"Imported3", "case 9", "Success", ""}};
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r, rows[r][c]));
		// write() and then close() finish the file before its bytes are read for the upload.
		workbook.write();
		workbook.close();
		String boundary = "results-boundary";
		// The multipart body is assembled by hand from a part header, the file bytes and a closing
		// boundary, with CRLF line ends as multipart requires.
		HttpRequest upload = HttpRequest.newBuilder(URI.create(server.base + "/api?command=importFile&sessionId=" + session + "&filename=results.xls&importFormat=1"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(
				("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"results.xls\"\r\n\r\n").getBytes(), Files.readAllBytes(xls.toPath()), ("\r\n--" + boundary + "--\r\n").getBytes()))).build();
		// the row of an unknown testcase fails, the two others are recorded
		String imported = client.send(upload, HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(imported.contains("\"inserted\":2") && imported.contains("\"failed\":1"), imported);
		// The "Success" row is stored as test result 1 and the "Failure" row as 2, read back as
		// [test_id, result] pairs ordered by test id.
		assertEquals("[[" + ids[1] + ", 1], [" + ids[3] + ", 2]]", "" + ServiceLocator.getSelectEngine().queryVector((short) 11,
				"SELECT test_id, test_exec_result FROM table_test_exec WHERE campaign_session_id = " + session + " ORDER BY test_id"));
	}

	@Test
	void requirementsMergedResidualCampaignAttributesAndAttachmentSizeMeetTheirEngines() throws Exception
	{
		int[] ids = campaign("Parts");
		// specification 810 holds both tests, 811 one of them: requirement 910 is fully covered, 911 and 912 partially
		server.database.execute("INSERT INTO table_spec (specification_id) VALUES (810), (811)");
		// Test 99999 exists only so that specification 811 also holds a test outside the campaign.
		server.database.execute("INSERT INTO table_test (test_id) VALUES (99999)");
		server.database.execute("INSERT INTO table_spec_test (specification_id, test_id) VALUES (810, " + ids[1] + "), (810, " + ids[3] + "), (811, " + ids[1] + "), (811, 99999)");
		server.database.execute("INSERT INTO table_req_spec (requirement_id, specification_id, conn_index) VALUES (910, 810, 0), (911, 810, 0), (911, 811, 0), (912, 811, 0)");
		String merged = call("campaignRequirementsMerged&campaignId=" + ids[0], null);
		// The answer lists three requirements in all: 910, 911 and 912.
		assertEquals(3, new JSONObject(merged).getJSONObject("list").getJSONArray("object").length(), merged);
		// the residual campaign of a session: its test that failed there, though it succeeded later in another session
		int[] first = session(ids, "Parts 1"), second = session(ids, "Parts 2");
		long now = System.currentTimeMillis();
		call("insertSessionTestResult&sessionId=" + first[0] + "&instanceId=" + first[2] + "&testId=" + ids[1] + "&result=2&timestamp=" + now, "");
		// The later timestamp (now + 1000) makes the second session's success the newer result for
		// the first test.
		call("insertSessionTestResult&sessionId=" + second[0] + "&instanceId=" + second[2] + "&testId=" + ids[1] + "&result=1&timestamp=" + (now + 1000), "");
		// The residual campaign built from the first session holds only the first test, which
		// failed there, as the following query checks.
		int residual = id(call("createResidualCampaign&destParentFolderId=6&rulesMask=4&srcSessionIds=" + first[0], form("Parts residual", "")));
		assertEquals("[" + ids[1] + "]", "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT test_id FROM table_test_camp WHERE campaign_id = " + residual));
		// an exploratory session's attribute by its type name, set then removed
		String attribute = "exploratorySessionId=" + id(call("createExploratorySession&parentFolderId=6&assignedToId=10&sutId=" + ids[5], form("Parts", "2", "look"))) + "&attributeType=string&attributeId=3";
		assertTrue(call("changeAttribute&" + attribute + "&attributeValue=blue", null).contains("success"));
		assertEquals("[blue]", "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT value FROM table_expl_attr_string WHERE attr_string_id = 3"));
		assertTrue(call("removeAttribute&" + attribute, null).contains("success"));
		// After removal, no value row is left for attribute 3.
		assertEquals("[]", "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT value FROM table_expl_attr_string WHERE attr_string_id = 3"));
		// an uploaded file is stored with its own size
		String boundary = "parts-boundary";
		HttpRequest upload = HttpRequest.newBuilder(URI.create(server.base + "/api?command=uploadAttachment&treeType=8&attachmentName=notes.txt&nodeType=50&nodeId=" + ids[1]))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString("--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n\r\n34 bytes of notes for the test run\r\n--" + boundary + "--\r\n")).build();
		int attachment = id(client.send(upload, HttpResponse.BodyHandlers.ofString()).body());
		assertEquals("[34]", "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT size_data FROM table_test_attach_data WHERE attachment_id = " + attachment));
	}

	@Test
	void aScheduleIsUpdatedFromItsForms() throws Exception
	{
		int campaign = id(call("createCampaign&parentFolderId=6", form("Daily")));
		int schedule = id(call("createSchedule&campaignId=" + campaign + "&sutId=" + ServiceLocator.getAttachmentManager().insertSut("2", "Daily"),
				"{\"form\":{\"formItem\":[{\"id\":0,\"value\":\"every day\"},{\"id\":10,\"value\":\"1\"},{\"id\":11,\"value\":\"2\"},{\"id\":12,\"value\":\"06:00\"}]}}"));
		String read = "&scheduleId=" + schedule + "&frozen=false";
		// The details are read, one text is edited, and the form is sent back to updateSchedule.
		// This shows the read format is accepted as update input.
		assertTrue(call("updateSchedule", call("getScheduleDetails" + read, null).replace("every day", "every weekday")).contains("success"));
		// The summary's start time is changed from 06:00 to 07:30 and passed to
		// refreshScheduleNextStart. The stored details must then hold both edits.
		assertTrue(call("refreshScheduleNextStart&scheduleId=" + schedule, call("getScheduleSummary" + read, null).replace("06:00", "07:30")).contains("success"));
		String details = ServiceLocator.getSelectEngine().getScheduleDetails("" + schedule);
		assertTrue(details.contains("every weekday") && details.contains("07:30"), details);
	}

	@Test
	void aCategorysLauncherAnswersItsConfigurationTemplate() throws Exception
	{
		int category = ServiceLocator.getAttachmentManager().insertCategory("Python", "", "pytest.jar");
		String template = call("getLauncherConfiguration&categoryId=" + category, null);
		// The template's forms are an array, and the first three are named after the launcher's
		// sections, including "Python".
		org.json.JSONArray forms = new JSONObject(template).getJSONObject("forms").getJSONArray("form");
		assertEquals("General Python Post-processing", forms.getJSONObject(0).getString("name") + " " + forms.getJSONObject(1).getString("name") + " "
				+ forms.getJSONObject(2).getString("name"), template);
		// The second item of the first form carries the default value "600".
		assertEquals("600", forms.getJSONObject(0).getJSONArray("formItem").getJSONObject(1).getString("value"), template);
	}

	@Test
	void anExploratorySessionIsCreatedAndRead() throws Exception
	{
		int sut = ServiceLocator.getAttachmentManager().insertSut("2", "Explored");
		int explored = id(call("createExploratorySession&parentFolderId=6&assignedToId=10&sutId=" + sut, form("Charter", "2", "look around")));
		String read = call("getExploratoryData&exploratorySessionId=" + explored, null);
		assertTrue(read.contains("Charter"), read);
	}

	@Test
	void anExploratorySessionIsUpdatedFromItsForm() throws Exception
	{
		int sut = ServiceLocator.getAttachmentManager().insertSut("2", "Toured");
		String read = "getExploratoryData&exploratorySessionId=" + id(call("createExploratorySession&parentFolderId=6&assignedToId=10&sutId=" + sut, form("Tour", "2", "look around")));
		// Both the name and the charter text are replaced in the form read back, and the whole
		// form is sent to updateExploratorySession.
		String updated = call("updateExploratorySession", call(read, null).replace("Tour", "Second tour").replace("look around", "look closer"));
		assertTrue(updated.contains("success"), updated);
		String after = call(read, null);
		assertTrue(after.contains("Second tour") && after.contains("look closer"), after);
	}

	@Test
	void anArmedSessionIsPickedByItsAgent() throws Exception
	{
		int[] ids = campaign("Armed");
		int[] run = session(ids, "Armed 1");
		// Before the state change the agent's poll returns no sessionId.
		assertFalse(call("_runAllStandardArmedSessions&agentId=" + run[1], null).contains("sessionId"));
		// After this state update, the next poll by the session's own agent returns that session.
		assertTrue(call("updateSessionState&sessionId=" + run[0] + "&state=5", "").contains("success"));
		JSONObject armed = new JSONObject(call("_runAllStandardArmedSessions&agentId=" + run[1], null));
		assertEquals("" + run[0], armed.getString("sessionId"));
		String details = call("getSessionDetails&sessionId=" + run[0] + "&frozen=false", null);
		// getJsonformItemValue reads item 1 of the details form, which holds the session name.
		assertEquals("Armed 1", com.zenrano.xcommon.utils.CConversionUtils.getJsonformItemValue(details, 1), details);
	}

	@Test
	void anAgentReadsOnlyItsOwnInstances() throws Exception
	{
		int[] ids = campaign("Shared");
		int[] run = session(ids, "Shared 1");
		int other = id(call("createAgentAuto&name=shared_other&os=linux", null));
		// The counts in nbInstances match agentIds by position: the first agent keeps 1 instance
		// and the new agent gets 2.
		assertTrue(call("updateSessionAgents&sessionId=" + run[0] + "&agentIds=" + run[1] + "," + other + "&nbInstances=1,2&anyAgent=1", "").contains("success"));
		String instances = call("getSessionInstances&sessionId=" + run[0] + "&agentId=" + run[1], null);
		// "instance" is read as a single object, not an array, so only the asking agent's one
		// instance is listed.
		assertEquals("" + run[2], new JSONObject(instances).getJSONObject("list").getJSONObject("instance").getString("id"), instances);
	}

	@Test
	void thePublisherLogsInBehindTheLicenceThenPublishesWithTheSessionCookie() throws Exception
	{
		int[] ids = campaign("Published");
		// no licence key exists: the publisher's login answers the licence failure
		assertTrue(server.call(HttpClient.newHttpClient(), "authenticate&username=admin&password=x&userLanguage=en_US", "").body().contains("Your license is not valid"));
		// A session is looked up by name. The first call creates it ("created":true), and the same
		// call again finds it ("created":false).
		String created = call("getOrCreateSession&campaignId=" + ids[0] + "&sessionName=build-42&sutId=" + ids[5], "");
		assertTrue(created.contains("\"created\":true"), created);
		int session = id(created);
		assertTrue(call("getOrCreateSession&campaignId=" + ids[0] + "&sessionName=build-42&sutId=" + ids[5], "").contains("\"created\":false"));
		// Without agentId the session's instance id is still answered, and the publisher uses it
		// for its result.
		int instance = id(call("getSessionInstanceId&sessionId=" + session, null));
		String published = call("updateSessionTestcaseResult&sessionId=" + session + "&testcaseId=" + ids[2] + "&instanceId=" + instance, steps(1));
		assertTrue(published.contains("\"testResult\":1"), published);
		String results = call("getSessionResults&sessionId=" + session + "&instanceIndexString=0", null);
		// Both "test" and "childs" are read as JSON. The first test holds one testcase, so
		// "childs" is a single object carrying that testcase's id.
		JSONObject test = new JSONObject(results).getJSONObject("session").getJSONObject("tests").getJSONArray("test").getJSONObject(0);
		assertEquals("1", test.getString("result"), results);
		assertEquals("" + ids[2], test.getJSONObject("childs").getString("id"));
	}

	@Test
	void consolidationAndTestOrderRules() throws Exception
	{
		int[] ids = campaign("Rules");
		// The first test gets a second testcase, so its result now depends on two testcases.
		int second = id(call("createTestcases&testId=" + ids[1], form("2", "case 2")));
		int[] run = session(ids, "Rules 1");
		String at = "updateSessionTestcaseResult&sessionId=" + run[0] + "&instanceId=" + run[2] + "&testcaseId=";
		// steps: a not executable step does not count (by default), a failed step wins over all
		assertTrue(call(at + ids[2], steps(4, 1)).contains("\"testcaseResult\":1}"));
		assertTrue(call(at + ids[2], steps(3, 2, 1)).contains("\"testcaseResult\":2}"));
		// testcases: the test fails while one of its testcases fails, and succeeds when all succeed
		assertTrue(call(at + second, steps(1)).contains("\"testResult\":2,"));
		assertTrue(call(at + ids[2], steps(1)).contains("\"testResult\":1,"));
		// the order given is the order stored
		assertTrue(call("updateSession&campaignId=" + ids[0], "[" + ids[3] + "," + ids[1] + "]").contains("success"));
		String tests = ServiceLocator.getSelectEngine().getCampaignTests("" + ids[0]);
		// indexOf compares the position of each quoted id in the answer, so a smaller index means
		// the test is stored earlier.
		assertTrue(tests.indexOf("\"" + ids[3] + "\"") < tests.indexOf("\"" + ids[1] + "\""), tests);
		// reassigning keeps the order of the tests already there
		assertTrue(call("assignTestsToCampaign&campaignId=" + ids[0], "[" + ids[1] + "," + ids[3] + "]").contains("success"));
		tests = ServiceLocator.getSelectEngine().getCampaignTests("" + ids[0]);
		assertTrue(tests.indexOf("\"" + ids[3] + "\"") < tests.indexOf("\"" + ids[1] + "\""), tests);
	}

	@Test
	void aTestWithoutTestcasesListsNoTestcaseInItsSession() throws Exception
	{
		int[] ids = campaign("Bare");
		// The second test loses its only testcase before the session is created, so the session
		// starts without that testcase.
		server.database.execute("DELETE FROM table_case WHERE case_id = " + ids[4]);
		int[] run = session(ids, "Bare 1");
		String tests = ServiceLocator.getSelectEngine().getTests("" + run[0], false);
		assertTrue(tests.contains("<test id=\"" + ids[3] + "\""), tests);
		// An empty id attribute would mean the test without testcases was listed with an empty
		// testcase element.
		assertFalse(tests.contains("<testcase id=\"\""), tests);
	}

	@Test
	void deletingDeprecatedResultsKeepsAResultNotYetSet() throws Exception
	{
		int[] ids = campaign("Pending");
		int[] run = session(ids, "Pending 1");
		// A result row with a NULL result is inserted directly, because no command writes such a
		// row.
		server.database.execute("INSERT INTO table_exec (campaign_session_id, case_id, instance_id, testcase_exec_result) VALUES (" + run[0] + ", " + ids[2] + ", " + run[2] + ", NULL)");
		new com.zenrano.xstudio.patch.CPatch_DeleteDeprecatedResults().apply();
		// Exactly one row must remain for this session and testcase after the patch runs.
		assertEquals(1, ServiceLocator.getSelectEngine().countRowsByTwoFields("table_exec", "campaign_session_id", "" + run[0], "case_id", "" + ids[2]));
	}
}
