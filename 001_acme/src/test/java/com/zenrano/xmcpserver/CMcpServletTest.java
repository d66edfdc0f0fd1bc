package com.zenrano.xmcpserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.ServiceLocator;
import acme.TestDatabase;

import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xapiserver.CServer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MCP servlet in Jetty (with the REST server that loads the settings) on its own database. */
class CMcpServletTest
{
	static TestDatabase database;
	static Server server;
	static String base;
	static HttpSession session;

	/** Test code only: fills the session as the Bearer login does after its licence check (no licence exists here). */
	public static class TestLoginServlet extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response)
		{
			session = request.getSession(true);
			session.setAttribute("user_id", "10");
			session.setAttribute("user_name", "admin");
			session.setAttribute("bearer_token_auth", Boolean.TRUE);
			AuthSessionUtils.setUserLocalization(session, "admin", "");
			AuthSessionUtils.storeTeamIds(session, "10", ServiceLocator.getSelectEngine().getUserTeamIds("10"));
			// the login reads these from the profile, whose rights only a licensed install holds
			session.setAttribute("user_rights_actions", new Vector(Arrays.asList(400, 601)));
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		database = new TestDatabase("mcp");
		File conf = Files.createTempDirectory("conf").toFile();
		for (File file : new File("../conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
		File xstudio = new File(conf, "xstudio.conf");
		Files.writeString(xstudio.toPath(), Files.readString(xstudio.toPath()).replace("database.name=xstudio", "database.name=" + database.name));
		System.setProperty("zenrano.conf", conf.getPath());

		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/zenrano");
		ServletHolder api = new ServletHolder(new CServer());
		api.setInitOrder(1);
		context.addServlet(api, "/api/*");
		context.addServlet(CMcpServlet.class, "/mcp");
		context.addServlet(TestLoginServlet.class, "/test-login");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/zenrano";
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		client.send(HttpRequest.newBuilder(URI.create(base + "/test-login")).build(), HttpResponse.BodyHandlers.discarding());
	}

	@AfterAll
	static void stop() throws Exception
	{
		database.close();
		server.stop();
	}

	static HttpResponse<String> post(String token) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/mcp")).header("Authorization", "Bearer " + token)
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
		database.execute("INSERT INTO table_bearer_token (user_id, token, expiration_date) VALUES (10, 'token-1', NULL)");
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
