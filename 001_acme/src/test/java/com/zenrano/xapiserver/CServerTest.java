package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.TestDatabase;

import com.zenrano.xcommon.CLocalization;

import java.io.File;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST server in Jetty on a free port, on its own database, with the shipped settings (logout timeout 60 s). */
class CServerTest
{
	static TestDatabase database;
	static Server server;
	static String base;

	/**
	 * Test code only: fills the session the way a successful login does (no licence exists here, so no login succeeds);
	 * ?idle=N makes the last access N seconds old.
	 */
	public static class TestLoginServlet extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response)
		{
			HttpSession session = request.getSession(true);
			Vector teams = new Vector(Arrays.asList(10));
			session.setAttribute("user_id", "10");
			session.setAttribute("user_name", "admin");
			session.setAttribute("localization", new CLocalization("XSTUDIO", "en", "US"));
			session.setAttribute("team_ids", teams);
			session.setAttribute("filtered_team_ids", teams);
			session.setAttribute("timetag_id", 10);
			session.setAttribute("user_profile", "admin");
			session.setAttribute("user_rights_actions", new Vector(Arrays.asList(202, 204, 206, 220, 231)));
			String idle = request.getParameter("idle");
			session.setAttribute("last_access_time", System.currentTimeMillis() - (idle == null ? 0 : Long.parseLong(idle) * 1000));
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		database = new TestDatabase("server");
		File conf = Files.createTempDirectory("conf").toFile();
		for (File file : new File("../conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
		File xstudio = new File(conf, "xstudio.conf");
		Files.writeString(xstudio.toPath(), Files.readString(xstudio.toPath()).replace("database.name=xstudio", "database.name=" + database.name) + "\ngeneral.logout_timeout=60\n");
		System.setProperty("zenrano.conf", conf.getPath());

		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/zenrano");
		context.addServlet(new ServletHolder(new CServer()), "/api/*").setInitOrder(1);
		context.addServlet(TestLoginServlet.class, "/test-login");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/zenrano";
		assertTrue(CServer.serverRunning);
	}

	@AfterAll
	static void stop() throws Exception
	{
		database.close(); // first: stopping the server deregisters the JDBC drivers
		server.stop();
	}

	static HttpClient loggedIn(int idleSeconds) throws Exception
	{
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		client.send(HttpRequest.newBuilder(URI.create(base + "/test-login?idle=" + idleSeconds)).build(), HttpResponse.BodyHandlers.discarding());
		return client;
	}

	static HttpResponse<String> call(HttpClient client, String query, String body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api?command=" + query));
		if (body != null)
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void authenticateAnswersTheLicenceFailure() throws Exception
	{
		HttpResponse<String> response = call(HttpClient.newHttpClient(), "authenticate&username=admin&password=x&userLanguage=en_US", "");
		assertEquals(404, response.statusCode());
		assertEquals("failure", new JSONObject(response.body()).getString("result"));
		assertTrue(response.body().contains("license"), response.body());
	}

	@Test
	void aCommandWithoutSessionGets401() throws Exception
	{
		assertEquals(401, call(HttpClient.newHttpClient(), "getUsersCount", null).statusCode());
	}

	@Test
	void aFilledSessionReachesACommand() throws Exception
	{
		HttpResponse<String> response = call(loggedIn(0), "getUserGroupsOfUserJson&userId=10", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("admin"), response.body());
	}

	@Test
	void aTimedOutSessionIsRefused() throws Exception
	{
		assertEquals(401, call(loggedIn(120), "getUserGroupsOfUserJson&userId=10", null).statusCode());
	}

	@Test
	void aUserIsCreatedMovedGivenATeamAndDeleted() throws Exception
	{
		HttpClient client = loggedIn(0);
		String form = new JSONObject().put("form", new JSONObject().put("formItem", new JSONArray()
				.put(new JSONObject().put("id", 0).put("value", "jdoe")).put(new JSONObject().put("id", 1).put("value", "Secret#123"))
				.put(new JSONObject().put("id", 2).put("value", "English")).put(new JSONObject().put("id", 3).put("value", "jdoe@127.0.0.1"))
				.put(new JSONObject().put("id", 4).put("value", "1")).put(new JSONObject().put("id", 5).put("value", "France"))
				.put(new JSONObject().put("id", 9).put("value", "Tester")))).toString();
		HttpResponse<String> created = call(client, "createUser&parentFolderId=1", form);
		assertEquals(200, created.statusCode(), created.body());
		String userId = "" + new JSONObject(created.body()).getInt("id");

		assertEquals(200, call(client, "moveUsersToFolder&userIds=" + userId + "&destParentFolderId=11", null).statusCode());
		assertTrue(call(client, "getUserSummaryJson", null).body().contains("\"folderId\":\"11\""));
		HttpResponse<String> details = call(client, "getUserDetailJson&userId=" + userId, null);
		assertTrue(details.body().contains("jdoe@127.0.0.1") && details.body().contains("France"), details.body());

		String teamForm = new JSONObject().put("form", new JSONObject().put("formItem", new JSONArray().put(new JSONObject().put("id", 0).put("value", "testers")))).toString();
		HttpResponse<String> team = call(client, "createUserGroup&parentFolderId=1", teamForm);
		assertEquals(200, team.statusCode(), team.body());
		String teamId = "" + new JSONObject(team.body()).getInt("id");
		assertEquals(200, call(client, "addUserRole&userIds=" + userId + "&userProfileId=50&userGroupId=" + teamId, null).statusCode());
		assertTrue(call(client, "getUserGroupsOfUserJson&userId=" + userId, null).body().contains("testers"));

		assertEquals(200, call(client, "deleteUsers&userIds=" + userId, null).statusCode());
		assertFalse(call(client, "getAllUsersJson", null).body().contains("jdoe"));
	}
}
