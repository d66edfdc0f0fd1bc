package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.AttachmentManager;
import acme.ServiceLocator;

import java.net.http.HttpClient;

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
		client = server.loggedIn("");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static String call(String query, String body) throws Exception
	{
		return server.call(client, query, body).body();
	}

	static int id(String json)
	{
		return new JSONObject(json).getInt("id");
	}

	static String form(String... values)
	{
		StringBuffer items = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			items.append(i == 0 ? "" : ",").append("{\"id\":" + i + ",\"value\":\"" + values[i] + "\"}");
		return "{\"form\":{\"formItem\":[" + items + "]}}";
	}

	/** a campaign of two tests (one testcase each) in a category of its own, and a SUT: {campaign, test1, case1, test2, case2, sut} */
	static int[] campaign(String name) throws Exception
	{
		AttachmentManager engine = ServiceLocator.getAttachmentManager();
		int category = engine.insertCategory(name, "", "manual.jar");
		int folder = engine.insertFolderInCategory(name, "5", "" + category, "");
		int[] ids = new int[6];
		for (int t = 1; t <= 3; t += 2)
		{
			ids[t] = id(call("createTest&testFolderId=" + folder, form(name + t)));
			ids[t + 1] = id(call("createTestcases&testId=" + ids[t], form("1", "case " + t)));
		}
		ids[5] = engine.insertSut("2", name);
		engine.insertSutContent("" + ids[5], "1.0", "2025-01-01 00:00:00", "2025-12-31 00:00:00", "", "", "", "1", "0");
		ids[0] = id(call("createCampaign&parentFolderId=6", form(name)));
		String assigned = call("assignTestsToCampaign&campaignId=" + ids[0], "[" + ids[1] + "," + ids[3] + "]");
		assertTrue(assigned.contains("\"nbTestsInserted\":2"), assigned);
		return ids;
	}

	@Test
	void aCampaignHoldsItsTests() throws Exception
	{
		int[] ids = campaign("Smoke");
		String tests = ServiceLocator.getSelectEngine().getCampaignTests("" + ids[0]);
		assertTrue(tests.contains("id=\"" + ids[1] + "\"") && tests.contains("id=\"" + ids[3] + "\""), tests);
	}
}
