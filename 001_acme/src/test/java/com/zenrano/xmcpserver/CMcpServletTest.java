package com.zenrano.xmcpserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.ServiceLocator;

import com.zenrano.xapiserver.TestServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MCP servlet beside the REST server, on its own database. */
class CMcpServletTest
{
	static TestServer server;
	static HttpSession session;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer("mcp", "", CMcpServlet.class);
		// the Bearer login reads the rights from the profile, whose rights only a licensed install holds
		server.loggedIn("rights=400,601");
		session = TestServer.session;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static HttpResponse<String> post(String token) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base + "/mcp")).header("Authorization", "Bearer " + token)
				.POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}")).build(), HttpResponse.BodyHandlers.ofString());
	}

	static JSONObject call(String tool, JSONObject arguments)
	{
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(CMcpServletTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> null);
		return McpToolRouter.callTool2(session, request, new JSONObject().put("name", tool).put("arguments", arguments));
	}

	static String text(JSONObject result)
	{
		return result.getJSONArray("content").getJSONObject(0).getString("text");
	}

	@Test
	void aStoredTokenMeetsTheLicenceCheck() throws Exception
	{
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
		Method initialize = CMcpServlet.class.getDeclaredMethod("buildInitializeResult2", HttpSession.class);
		initialize.setAccessible(true);
		JSONObject result = (JSONObject) initialize.invoke(new CMcpServlet(), session);
		assertEquals("2025-06-18", result.getString("protocolVersion"));
		assertEquals("zenrano-mcp", result.getJSONObject("serverInfo").getString("name"));
		assertEquals(96, McpToolRouter.listTools2(session).getJSONArray("tools").length());
	}

	@Test
	void aTestIsCreatedAndTheRequirementTreeRead()
	{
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
		JSONObject forbidden = call("zenrano_get_suts_tree", new JSONObject());
		assertTrue(forbidden.getBoolean("isError"), text(forbidden));
	}

	@Test
	void adminStatusAndSchema()
	{
		JSONObject status = new JSONObject(text(call("zenrano_get_info", new JSONObject())));
		assertEquals(1, status.getInt("enabledUsers"));
		assertEquals(102, status.getInt("databaseVersion"));
		assertEquals(0, status.getJSONArray("enabledPlugins").length());
		String schema = text(call("zenrano_get_database_schema", new JSONObject().put("tableNameFilter", "BEARER")));
		assertTrue(schema.startsWith("CREATE TABLE table_bearer_token ("), schema);
		assertFalse(schema.contains("table_camp"));
	}
}
