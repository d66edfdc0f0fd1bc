/*
 * Runs an agent's scanning job through the server's HTTP dispatcher. The job is picked, marked
 * running so it is no longer offered, creates a scanned test with its testcases, has that test run
 * by a session under its canonical path, and is then ended. After that, a new scanned test is
 * refused. Setup rows come from AttachmentManager directly, and everything else goes over a
 * logged-in HttpClient.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.AttachmentManager;
import acme.ServiceLocator;

import java.net.http.HttpClient;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent's scanning job through the dispatcher: picked, marked running, its scanned test created with its testcases, then done. */
class AgentCommandsTest
{
	static TestServer server;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception
	{
		// Starts a server on a database named for this class; loggedIn gives a client that holds
		// the login session.
		server = new TestServer("agent_commands", "");
		client = server.loggedIn("");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static JSONObject call(String query, String body) throws Exception
	{
		// Every answer is parsed as a JSON object, so a body that is not JSON makes the test fail
		// here.
		return new JSONObject(server.call(client, query, body).body());
	}

	@Test
	void aScanningJobCreatesTheScannedTests() throws Exception
	{
		AttachmentManager engine = ServiceLocator.getAttachmentManager();
		// The category names the plug-in jar. A folder in it, an agent and a job tied to both make
		// up the job that the agent can pick.
		int category = engine.insertCategory("scanned", "", "offline_generic.jar");
		engine.insertFolderInCategory("scanned", "5", "" + category, "");
		int agent = engine.insertAgent("1", "scanner", "linux", "");
		int job = engine.insertScanningJob("" + category, "0", "" + agent);

		JSONObject armed = call("getFirstAvailableArmedScanningJob&agentId=" + agent, null);
		assertEquals("" + job, armed.getString("scanningJobId"));
		assertEquals("" + category, armed.getString("categoryId"));
		// Status 2 takes the job out of the armed lookup, as the next check shows: the body no
		// longer has a scanningJobId.
		assertEquals("success", call("_updateScanningJob&scanningJobId=" + job + "&scanningJobStatus=2", "").getString("result"));
		assertFalse(server.call(client, "getFirstAvailableArmedScanningJob&agentId=" + agent, null).body().contains("scanningJobId"));

		// The testcases string lists two entries, which is why two testcase names are expected
		// further down.
		String scanned = new JSONObject().put("name", "login").put("description", "").put("testcases", "[1 valid, 2 invalid]").toString();
		int testId = call("createTestcase&testId=/suite/login", scanned).getInt("id");
		// Creating the same canonical path again returns the same id instead of a second test.
		assertEquals(testId, call("createTestcase&testId=/suite/login", scanned).getInt("id"));
		JSONObject test = call("getCategoryTestsWithCanonicalPath&categoryId=" + category, null).getJSONArray("test").getJSONObject(0);
		assertEquals(testId, test.getInt("id"));
		assertEquals("/suite/login", test.getString("canonicalPath"));
		assertEquals(2, ServiceLocator.getSelectEngine().getTestcaseNames("" + testId).size());
		// a session runs it under its canonical path
		int campaign = call("createCampaign&parentFolderId=6", TestServer.form("scanned")).getInt("id");
		assertEquals("success", call("assignTestsToCampaign&campaignId=" + campaign, "[" + testId + "]").getString("result"));
		int session = call("createSession&campaignId=" + campaign + "&sutId=" + engine.insertSut("2", "scanned"), "scanned 1").getInt("id");
		JSONObject run = call("_getTestsFromSessionAndCategory&sessionId=" + session + "&categoryId=" + category + "&isScheduled=false", null).getJSONObject("list").getJSONObject("test");
		assertEquals("/suite/login", run.getString("canonicalPath"));

		// Status 4 ends the job, with the body as its message; from then on createTestcase for a
		// new path answers failure.
		assertEquals("success", call("_updateScanningJob&scanningJobId=" + job + "&scanningJobStatus=4", "2 tests").getString("result"));
		assertEquals("failure", call("createTestcase&testId=/suite/other", scanned).getString("result"));
	}
}
