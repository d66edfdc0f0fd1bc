/*
 * Starts the REST server once for the class through TestServer and checks single API commands
 * against it, passed to server.call as a command name with its parameters. Tests with a plain
 * HttpClient have no session. Tests that use loggedIn get a client with an already filled session,
 * and an "idle=" argument ages that session. Because the server and database are shared, rows
 * created in one test stay for the others, so each test creates its own names and ids.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.ServiceLocator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST server in Jetty on a free port, on its own database, with the shipped settings (logout timeout 60 s). */
class CServerTest
{
	static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer("server", "");
		// serverRunning is a static flag set when the server starts, checked here before any
		// command is sent.
		assertTrue(CServer.serverRunning);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	void authenticateAnswersTheLicenceFailure() throws Exception
	{
		// A wrong password with an empty body still reaches the licence check. The answer is a 404
		// whose JSON result is "failure" and whose text mentions the licence.
		HttpResponse<String> response = server.call(HttpClient.newHttpClient(), "authenticate&username=admin&password=x&userLanguage=en_US", "");
		assertEquals(404, response.statusCode());
		assertEquals("failure", new JSONObject(response.body()).getString("result"));
		assertTrue(response.body().contains("license"), response.body());
	}

	@Test
	void aCommandWithoutSessionGets401() throws Exception
	{
		// A client without a session cookie is refused with 401 before the command runs.
		assertEquals(401, server.call(HttpClient.newHttpClient(), "getUsersCount", null).statusCode());
	}

	@Test
	void aForwardedPortListIsNoServerError() throws Exception
	{
		// The header carries two comma-separated ports. The test expects the same 401 as without
		// the header, meaning the list causes no server error.
		HttpRequest request = HttpRequest.newBuilder(URI.create(server.base + "/api?command=getUsersCount")).header("X-Forwarded-Port", "443,8443").build();
		assertEquals(401, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void aFilledSessionReachesACommand() throws Exception
	{
		// With a filled session the command runs and the seeded admin's groups include "admin".
		HttpResponse<String> response = server.call(server.loggedIn(""), "getUserGroupsOfUserJson&userId=10", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("admin"), response.body());
	}

	@Test
	void theSeededAdminPassesTheLoginStepsAfterTheLicence() throws Exception
	{
		HttpClient client = server.loggedIn("");
		// checkUserPassword2 checks the seeded admin password "admin" separately from
		// authenticate, which stops at the licence.
		String password = server.call(client, "checkUserPassword2&username=admin&password=admin", null).body();
		assertTrue(password.contains("success"), password);
		String rights = server.call(client, "getUserTeamAccess&userId=10&teamId=10", null).body();
		assertTrue(rights.contains("success") && rights.contains("206"), rights);
	}

	@Test
	void assetsMarkedChangedWithoutMovingAreASuccess() throws Exception
	{
		// With p_validate=false, marking asset 1 as changed answers a success result.
		String answer = server.call(server.loggedIn(""), "markAssetsChanged&assetIds=1&p_validate=false", null).body();
		assertEquals("success", new JSONObject(answer).getString("result"), answer);
	}

	@Test
	void aTimedOutSessionIsRefused() throws Exception
	{
		// idle=120 makes the session 120 s old, which is beyond the 60 s logout timeout of the
		// shipped settings, so the command gets 401 even though the session is filled.
		assertEquals(401, server.call(server.loggedIn("idle=120"), "getUserGroupsOfUserJson&userId=10", null).statusCode());
	}

	@Test
	void theOverloadIsChosenByEveryParameterGiven() throws Exception
	{
		HttpClient client = server.loggedIn("");
		// Two SUTs are created in folder "2" so the two removeSuts overloads can be told apart by
		// where each SUT ends up.
		String kept = "" + ServiceLocator.getAttachmentManager().insertSut("2", "kept"), binned = "" + ServiceLocator.getAttachmentManager().insertSut("2", "binned");
		// With removedFromTree=false the SUT stays in folder "2". Without that parameter the other
		// overload moves the SUT out of folder "2", as the two folder checks below show.
		assertTrue(server.call(client, "removeSuts&sutIds=" + kept + "&removedFromTree=false", null).body().contains("\"result\":\"success\""));
		assertEquals(200, server.call(client, "removeSuts&sutIds=" + binned, null).statusCode());
		assertEquals("2", ServiceLocator.getSelectEngine().getSutFolderId(kept));
		assertNotEquals("2", ServiceLocator.getSelectEngine().getSutFolderId(binned));
	}

	@Test
	void aUserIsCreatedMovedGivenATeamAndDeleted() throws Exception
	{
		HttpClient client = server.loggedIn("");
		// createUser takes a form as {"form":{"formItem":[{id,value},…]}}. Item 3 carries the
		// email and item 5 the location, which the details check below finds again.
		String form = new JSONObject().put("form", new JSONObject().put("formItem", new JSONArray()
				.put(new JSONObject().put("id", 0).put("value", "jdoe")).put(new JSONObject().put("id", 1).put("value", "Secret#123"))
				.put(new JSONObject().put("id", 2).put("value", "English")).put(new JSONObject().put("id", 3).put("value", "jdoe@127.0.0.1"))
				.put(new JSONObject().put("id", 4).put("value", "1")).put(new JSONObject().put("id", 5).put("value", "France"))
				.put(new JSONObject().put("id", 9).put("value", "Tester")))).toString();
		HttpResponse<String> created = server.call(client, "createUser&parentFolderId=1", form);
		assertEquals(200, created.statusCode(), created.body());
		// The new user's id is read from the create answer and used by every later command in this
		// test.
		String userId = "" + new JSONObject(created.body()).getInt("id");

		assertEquals(200, server.call(client, "moveUsersToFolder&userIds=" + userId + "&destParentFolderId=11", null).statusCode());
		// The summary lists every user, so the test only checks that some entry now shows folderId
		// "11".
		assertTrue(server.call(client, "getUserSummaryJson", null).body().contains("\"folderId\":\"11\""));
		HttpResponse<String> details = server.call(client, "getUserDetailJson&userId=" + userId, null);
		assertTrue(details.body().contains("jdoe@127.0.0.1") && details.body().contains("France"), details.body());

		String teamForm = new JSONObject().put("form", new JSONObject().put("formItem", new JSONArray().put(new JSONObject().put("id", 0).put("value", "testers")))).toString();
		HttpResponse<String> team = server.call(client, "createUserGroup&parentFolderId=1", teamForm);
		assertEquals(200, team.statusCode(), team.body());
		// The team's id from its create answer becomes the userGroupId of the role added next.
		String teamId = "" + new JSONObject(team.body()).getInt("id");
		assertEquals(200, server.call(client, "addUserRole&userIds=" + userId + "&userProfileId=50&userGroupId=" + teamId, null).statusCode());
		assertTrue(server.call(client, "getUserGroupsOfUserJson&userId=" + userId, null).body().contains("testers"));

		assertEquals(200, server.call(client, "deleteUsers&userIds=" + userId, null).statusCode());
		// After deletion the login name "jdoe" no longer appears in the full user list.
		assertFalse(server.call(client, "getAllUsersJson", null).body().contains("jdoe"));
	}
}
