/*
 * Tests the MCP servlet mounted beside a test REST server with its own database. Bearer-token
 * refusal is checked over real HTTP through post(). Tools are otherwise driven directly through
 * McpToolRouter with a stored session. Setup logs in twice: a restricted session (rights 400,601)
 * used by call(tool, arguments), and an unrestricted admin session whose REST client builds data
 * through created(). All tests share one server and database, and several insert rows with fixed
 * ids (folders 40 to 42, company 2, user 20), so new fixtures need ids of their own.
 */
package com.zenrano.xmcpserver;

import static org.junit.jupiter.api.Assertions.*;
import static com.zenrano.xapiserver.TestServer.form;

import acme.AttachmentManager;
import acme.ServiceLocator;

import com.zenrano.xapiserver.TestServer;
import com.zenrano.xcommon.utils.CConversionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MCP servlet beside the REST server, on its own database. */
class CMcpServletTest
{
	/**
	 * Started once before all tests and stopped after them, so data written by one test stays
	 * visible to the others.
	 */
	static TestServer server;
	/**
	 * The restricted session, whose rights are too few for some tools, such as the SUT tree.
	 */
	static HttpSession session;
	/** a REST client and its session with every right, for the tools the Bearer login's rights do not reach */
	static HttpClient client;
	static HttpSession admin;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer("mcp", "", CMcpServlet.class);
		// the Bearer login reads the rights from the profile, whose rights only a licensed install holds
		server.loggedIn("rights=400,601");
		// TestServer.session is overwritten by each loggedIn call, so it is copied right after
		// each login. Swapping this line with the next would leave both fields holding the admin
		// session.
		session = TestServer.session;
		// Empty options give the login with every right. Its client is kept for the REST calls in
		// created() and in the campaign test.
		client = server.loggedIn("");
		admin = TestServer.session;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Sends a JSON-RPC ping with the token as Bearer credentials. The callers check only the
	 * status and the error text, so the method chosen only needs to reach authentication.
	 */
	static HttpResponse<String> post(String token) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base + "/mcp")).header("Authorization", "Bearer " + token)
				.POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}")).build(), HttpResponse.BodyHandlers.ofString());
	}

	static JSONObject call(String tool, JSONObject arguments)
	{
		return call(session, tool, arguments);
	}

	static JSONObject call(HttpSession session, String tool, JSONObject arguments)
	{
		// The proxy's handler answers null to every call, so an object-returning method of this
		// request yields null and a primitive-returning one would throw NullPointerException.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(CMcpServletTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> null);
		// The argument mirrors MCP tools/call params: the tool name plus its arguments object.
		return McpToolRouter.callTool2(session, request, new JSONObject().put("name", tool).put("arguments", arguments));
	}

	static String text(JSONObject result)
	{
		// Tool results carry their payload as the text of the first content item, for errors as
		// well as successes.
		return result.getJSONArray("content").getJSONObject(0).getString("text");
	}

	/** the answer of a tool that succeeds, as JSON */
	static JSONObject answer(String tool, JSONObject arguments)
	{
		// Runs on the admin session so missing rights never fail the call, and reports the tool's
		// own text when it errors.
		JSONObject result = call(admin, tool, arguments);
		assertFalse(result.getBoolean("isError"), text(result));
		return new JSONObject(text(result));
	}

	static int created(String query, String body) throws Exception
	{
		// Runs a REST query with the admin client and returns the "id" of the JSON body. A body
		// without an id throws JSONException.
		return new JSONObject(server.call(client, query, body).body()).getInt("id");
	}

	@Test
	void aStoredTokenMeetsTheLicenceCheck() throws Exception
	{
		// A token row for user 10 with no expiry passes the token lookup. It is still refused with
		// 401, but with the licence message rather than the unknown-token one below.
		server.database.execute("INSERT INTO table_bearer_token (user_id, token, expiration_date) VALUES (10, 'token-1', NULL)");
		HttpResponse<String> response = post("token-1");
		assertEquals(401, response.statusCode());
		assertTrue(new JSONObject(response.body()).getString("error").startsWith("Your license is not valid or has expired"), response.body());
	}

	@Test
	void anUnknownTokenIsRefused() throws Exception
	{
		HttpResponse<String> response = post("nobody");
		assertEquals(401, response.statusCode());
		assertEquals("Invalid or revoked Bearer token", new JSONObject(response.body()).getString("error"));
	}

	@Test
	void initializeAndToolsList() throws Exception
	{
		// The initialize result is obtained by reflection on the declared method, invoked on a
		// fresh servlet with the restricted session.
		Method initialize = CMcpServlet.class.getDeclaredMethod("buildInitializeResult2", HttpSession.class);
		initialize.setAccessible(true);
		JSONObject result = (JSONObject) initialize.invoke(new CMcpServlet(), session);
		assertEquals("2025-06-18", result.getString("protocolVersion"));
		assertEquals("zenrano-mcp", result.getJSONObject("serverInfo").getString("name"));
		// Tool count listed for the restricted session; adding or removing a tool changes it.
		assertEquals(96, McpToolRouter.listTools2(session).getJSONArray("tools").length());
	}

	@Test
	void aTestIsCreatedAndTheRequirementTreeRead()
	{
		// The count of 1 below holds only while no other test creates a test named "login works".
		JSONObject created = call("zenrano_create_test", new JSONObject().put("parentFolderId", "5").put("testName", "login works"));
		assertFalse(created.getBoolean("isError"), text(created));
		assertEquals(1, ServiceLocator.getSelectEngine().countItemsWithValue("table_test", "test_name", "login works"));

		JSONObject tree = call("zenrano_get_requirements_tree", new JSONObject());
		assertFalse(tree.getBoolean("isError"), text(tree));
		assertTrue(text(tree).contains("\"cName\":\"Integrated\""), text(tree));
	}

	@Test
	void aMissingRightAndAnUnknownToolAreErrors()
	{
		JSONObject unknown = call("zenrano_nothing", new JSONObject());
		assertTrue(unknown.getBoolean("isError"));
		assertEquals("Unknown tool: zenrano_nothing", text(unknown));
		// Refused because rights 400,601 do not cover the SUT tree; only isError is checked, not
		// the message.
		JSONObject forbidden = call("zenrano_get_suts_tree", new JSONObject());
		assertTrue(forbidden.getBoolean("isError"), text(forbidden));
	}

	@Test
	void aStepThatIsNoObjectIsAToolError()
	{
		// The single step is a string, not an object with an "action", so the tool fails and
		// numbers the step from 1.
		JSONObject result = call(admin, "zenrano_create_testcase", new JSONObject().put("testId", "1").put("testcaseName", "login").put("testcaseIndex", "0")
				.put("steps", new JSONArray().put("open the page")));
		assertTrue(result.getBoolean("isError"), text(result));
		assertEquals("Each step requires a non-empty \"action\" (step 1)", text(result));
	}

	@Test
	void adminStatusAndSchema()
	{
		// Only one user is enabled, and the disabled user added by another test does not change
		// that.
		JSONObject status = new JSONObject(text(call("zenrano_get_info", new JSONObject())));
		assertEquals(1, status.getInt("enabledUsers"));
		assertEquals(102, status.getInt("databaseVersion"));
		assertEquals(0, status.getJSONArray("enabledPlugins").length());
		// The uppercase filter still matches table_bearer_token, so matching ignores case, and
		// unrelated tables are left out.
		String schema = text(call("zenrano_get_database_schema", new JSONObject().put("tableNameFilter", "BEARER")));
		assertTrue(schema.startsWith("CREATE TABLE table_bearer_token ("), schema);
		assertFalse(schema.contains("table_camp"));
	}

	@Test
	void campaignAndSessionResultsAreRead() throws Exception
	{
		AttachmentManager engine = ServiceLocator.getAttachmentManager();
		int folder = engine.insertFolderInCategory("Runs", "5", "" + engine.insertCategory("Runs", "", "manual.jar"), "");
		// Two tests, "open" then "close", in a new folder under a new category.
		int[] tests = {created("createTest&parentFolderId=" + folder, form("open")), created("createTest&parentFolderId=" + folder, form("close"))};
		int testcase = created("createTestcases&testId=" + tests[0], form("1", "open works"));
		int campaign = created("createCampaign&parentFolderId=6", form("Runs"));
		// Assigns the second test first, so tests[0] is second in the campaign and is read at
		// index 1 below.
		server.call(client, "assignTestsToCampaign&campaignId=" + campaign, "[" + tests[1] + "," + tests[0] + "]");
		int run = created("createSession&campaignId=" + campaign + "&sutId=" + created("createSut&parentFolderId=2", form("Shop", "2.1")), "Runs 1");
		int agent = created("createAgentAuto&name=runs&os=linux", null);
		server.call(client, "updateSessionAgents&sessionId=" + run + "&agentIds=" + agent + "&nbInstances=1&anyAgent=1", "");
		int instance = created("getSessionInstanceId&sessionId=" + run + "&agentId=" + agent, null);
		// Records one step with status 2 for the testcase in this session instance; the result
		// checks below expect "2".
		server.call(client, "updateSessionTestcaseResult&sessionId=" + run + "&instanceId=" + instance + "&testcaseId=" + testcase, "{\"step\":[{\"timestamp\":\"1\",\"status\":2,\"comments\":\"no\"}]}");
		server.database.execute("INSERT INTO table_def_int (defect_id, defect_name) VALUES (50, 'open fails')");
		// Links defect 50 to every test execution of the session, which the session bugs tool
		// reads back.
		server.database.execute("INSERT INTO table_test_exec_def (defect_id, test_exec_id, conn_index) SELECT 50, test_exec_id, 0 FROM table_test_exec WHERE campaign_session_id = " + run);

		JSONObject campaignId = new JSONObject().put("campaignId", "" + campaign), sessionId = new JSONObject().put("sessionId", "" + run);
		assertEquals("" + tests[0], answer("zenrano_get_campaign_tests", campaignId).getJSONObject("campaigns").getJSONArray("test").getJSONObject(1).getString("id"));
		JSONObject tested = answer("zenrano_get_campaign_results_tests", campaignId).getJSONObject("list").getJSONArray("test").getJSONObject(1);
		// Joins id, session and result, e.g. test 12 in session 3 with status 2 gives "12:3:2".
		assertEquals(tests[0] + ":" + run + ":2", tested.getString("id") + ":" + tested.getString("sessionId") + ":" + tested.getString("result"));
		assertEquals("2", answer("zenrano_get_session_results_tests", sessionId).getJSONObject("list").getJSONObject("result").getString("result"));
		assertEquals("" + testcase, answer("zenrano_get_session_results_testcases", sessionId).getJSONObject("list").getJSONObject("result").getString("testcaseId"));
		assertEquals("open fails", answer("zenrano_get_session_bugs", sessionId).getJSONObject("sessions").getJSONObject("defect").getString("name"));
		JSONObject sut = answer("zenrano_get_session_sut", sessionId).getJSONObject("list").getJSONObject("sut");
		assertEquals("Shop 2.1", sut.getString("name") + " " + sut.getString("version"));
	}

	@Test
	void requirementsAreCreatedAndServedAsResources() throws Exception
	{
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (40, 3, 'Shop', 1, 1, 1)");
		answer("zenrano_create_requirement", new JSONObject().put("parentFolderId", "40").put("name", "pay by card"));
		answer("zenrano_create_requirement", new JSONObject().put("parentFolderId", "40").put("name", "pay by transfer").put("status", "20"));
		JSONArray resources = RequirementCacheStore.listResources(admin).getJSONArray("resources");
		// Expects exactly the two requirements just created, in creation order.
		assertEquals(2, resources.length(), resources.toString());
		assertEquals("pay by transfer", resources.getJSONObject(1).getString("name"));
		String uri = resources.getJSONObject(1).getString("uri");
		String read = RequirementCacheStore.readResource(admin, null, new JSONObject().put("uri", uri)).getJSONArray("contents").getJSONObject(0).getString("text");
		// Item 2 of the read text holds the requirement name.
		assertEquals("pay by transfer", CConversionUtils.getJsonformItemValue(read, 2), read);
		// A URI naming no cached requirement throws rather than returning an empty content list.
		assertThrows(IllegalArgumentException.class, () -> RequirementCacheStore.readResource(admin, null, new JSONObject().put("uri", uri + "9")));
	}

	@Test
	void usersShowTheirOwnFlags() throws Exception
	{
		// the admin (enabled, not LDAP) moves into a folder of a company of its own, beside a disabled LDAP user
		server.database.execute("INSERT INTO table_company (company_id, company_name) VALUES (2, 'Shop')");
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (41, 1, 'Staff', 1, 2, 1)");
		// Moves the admin, user 10, into folder 41 so both users share that folder in the tree.
		server.database.execute("UPDATE table_user SET folder_id = 41 WHERE user_id = 10");
		server.database.execute("INSERT INTO table_user (user_id, user_name, folder_id, user_enabled, ldap, user_email) VALUES (20, 'bob', 41, 0, 1, '')");
		String tree = text(call(admin, "zenrano_get_users_tree", new JSONObject()));
		// Relies on the serialized key order name, enabled, ldap within each user entry.
		assertTrue(tree.contains("\"name\":\"admin\",\"enabled\":true,\"ldap\":false") && tree.contains("\"name\":\"bob\",\"enabled\":false,\"ldap\":true"), tree);
	}

	@Test
	void bugsAreCreatedAndListedInTheTree() throws Exception
	{
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (42, 7, 'Cart', 1, 1, 1)");
		answer("zenrano_create_bug", new JSONObject().put("parentFolderId", "42").put("name", "cart empties"));
		// Only the names are checked in the tree, not the severity.
		answer("zenrano_create_bug", new JSONObject().put("parentFolderId", "42").put("name", "total wrong").put("severity", "10"));
		String tree = text(call(admin, "zenrano_get_bugs_tree", new JSONObject()));
		assertTrue(tree.contains("\"name\":\"cart empties\"") && tree.contains("\"name\":\"total wrong\""), tree);
	}
}
