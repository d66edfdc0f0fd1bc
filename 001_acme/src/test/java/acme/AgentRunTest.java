/*
 * Integration tests that start a TestServer in Jetty, write the agent's settings and classless
 * launcher jars into the working folder, and launch the headless agent in-process with a
 * one-second poll. They then drive the agent through the API. Each test builds its own category,
 * tests, SUT and campaign, arms or schedules a session, and waits on the session state. The
 * server, a logged-in client and a temp folder are static and shared, and so is the single agent
 * registered in start(). Outcomes are checked as success/failure counts of the agent's instance.
 */
package acme;

import static org.junit.jupiter.api.Assertions.*;
import static com.zenrano.xapiserver.TestServer.form;

import com.zenrano.xapiserver.TestServer;
import com.zenrano.xstudio_agent.gui.standard.CAgentStandardMain;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent started headless in-process as its main does, against the server in Jetty: it registers, polls, runs an armed
 * session through the offline_generic launcher, obeys pause and stop from the server and turns a due schedule into a session.
 */
class AgentRunTest
{
	/**
	 * These files are copied into the current working directory, overwriting any of the same name,
	 * and deleted there afterwards.
	 */
	static final String[] SETTINGS = {"xstudio.conf", "requirement.conf", "bugtracking.conf", "sso.conf"};
	/**
	 * Each launcher gets a jar that holds only a manifest.
	 */
	static final String[] LAUNCHERS = {"offline_generic", "proxy"};
	static TestServer server;
	static HttpClient client;
	static Path dir;

	/** test code only: the agent's login gets a session filled behind the licence check (as /test-login does) */
	public static class LoginBehindTheCheck implements Filter
	{
		/**
		 * Only requests with command=authenticate are intercepted, and every other request passes
		 * through unchanged.
		 */
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException
		{
			if (!"authenticate".equals(request.getParameter("command")))
			{
				chain.doFilter(request, response);
				return;
			}
			((HttpServletRequest) request).getSession(true);
			// The wrapper makes /test-login see a GET whatever the original method was.
			request.getRequestDispatcher("/test-login").include(new HttpServletRequestWrapper((HttpServletRequest) request)
			{
				public String getMethod()
				{
					return "GET";
				}
			}, response);
			// The filter writes the success reply itself and never calls the chain, so the regular
			// authenticate handling does not run.
			response.setContentType("application/json");
			response.getWriter().write("{\"result\":\"success\"}");
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		// The process id in the name keeps separate test runs apart.
		server = new TestServer("agent_" + ProcessHandle.current().pid(), "");
		((ServletContextHandler) server.server.getHandler()).addFilter(new FilterHolder(new LoginBehindTheCheck()), "/api/*", EnumSet.of(DispatcherType.REQUEST));
		client = server.loggedIn("");
		dir = Files.createTempDirectory("agent");
		// Every offline_generic configuration here reads this file. Test alpha's testcase ok
		// passes and beta's ko fails, which is where the expected "1/1" comes from.
		Files.writeString(dir.resolve("results.txt"), "alpha ok PASS\nbeta ko FAIL\n");
		// the agent reads its settings and launchers from its working folder
		for (String settings : SETTINGS)
			Files.copy(new File(server.conf, settings).toPath(), Path.of(settings), StandardCopyOption.REPLACE_EXISTING);
		// The leading newline keeps the appended key on its own line even if the copied file lacks
		// a trailing newline.
		Files.writeString(Path.of("xstudio.conf"), "\nrest_api.base_url=" + server.base + "/api\n", StandardOpenOption.APPEND);
		new File("launchers").mkdirs();
		for (String launcher : LAUNCHERS)
		{
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Main-Class becomes com.zenrano.xlauncher.<launcher>.CLauncherImpl, for example
			// com.zenrano.xlauncher.proxy.CLauncherImpl.
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.zenrano.xlauncher." + launcher + ".CLauncherImpl");
			new JarOutputStream(new FileOutputStream("launchers/" + launcher + ".jar"), manifest).close();
		}

		// poolDelay 1 makes the agent poll every second.
		CAgentStandardMain.main(new String[] {"--headless", "true", "--alias", "agent_test", "--poolDelay", "1"});
		// AppContext.agentId is set once the agent has registered, and every test uses it
		// afterwards.
		waitFor(() -> AppContext.agentId != null, 30);
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (String settings : SETTINGS)
			new File(settings).delete();
		for (String launcher : LAUNCHERS)
			new File("launchers/" + launcher + ".jar").delete();
		// File.delete removes a directory only when it is empty, which holds once both jars are
		// gone.
		new File("launchers").delete();
		server.stop();
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition, int seconds) throws Exception
	{
		// The condition is checked every 100 ms, up to seconds*10 times, so 30 gives 300 checks,
		// about 30 s. The final assert checks once more, and an exception from holds fails the
		// test.
		for (int i = 0; i < seconds * 10 && !condition.holds(); i++)
			Thread.sleep(100);
		assertTrue(condition.holds());
	}

	static String call(String query, String body) throws Exception
	{
		return server.call(client, query, body).body();
	}

	static int id(String json)
	{
		// A reply without a numeric id throws, which fails the calling test.
		return new JSONObject(json).getInt("id");
	}

	/** a campaign of two tests (testcase "ok" and "ko") in an offline_generic category reading the results (after the script), and a SUT: {campaign, sut, category, configuration} */
	static int[] campaign(String name, String script) throws Exception
	{
		// The script path may be empty, as most tests pass it. The result file and the tabular
		// format point at results.txt.
		return campaign(name, "offline_generic.jar", "<conf><form name=\"General\"><formItem type=\"string\" id=\"0\" name=\"Script path (opt.)\" value=\"" + script + "\" readOnly=\"false\"/>"
				+ "<formItem type=\"string\" id=\"1\" name=\"Result file path\" value=\"" + dir.resolve("results.txt") + "\" readOnly=\"false\"/>"
				+ "<formItem type=\"string\" id=\"2\" name=\"Result file format\" value=\"Tabular (test-testcase-result)\" readOnly=\"false\"/></form></conf>");
	}

	static int[] campaign(String name, String launcher, String conf) throws Exception
	{
		AttachmentManager engine = ServiceLocator.getAttachmentManager();
		int category = engine.insertCategory(name, "", launcher);
		int folder = engine.insertFolderInCategory(name, "5", "" + category, "");
		String tests = "";
		for (String test : new String[] {"alpha", "beta"})
		{
			// Testcase names ok and ko line up with the lines of results.txt.
			int testId = id(call("createTest&parentFolderId=" + folder, form(test)));
			assertTrue(call("createTestcases&testId=" + testId, form("1", test.equals("alpha") ? "ok" : "ko")).contains("success"));
			tests += (tests.isEmpty() ? "" : ",") + testId;
		}
		int sut = engine.insertSut("2", name);
		engine.linkSut("" + engine.insertSutContent("" + sut, "1.0", "2025-01-01 00:00:00", "2025-12-31 00:00:00", "", "", "", "1", "0"), "10");
		int campaign = id(call("createCampaign&parentFolderId=6", form(name)));
		call("assignTestsToCampaign&campaignId=" + campaign, "[" + tests + "]");
		// Callers read this array by position: 0 campaign, 1 SUT, 2 category, 3 configuration.
		int configuration = new JSONObject(call("createConfiguration&categoryId=" + category + "&configurationName=" + name, conf)).getInt("id");
		return new int[] {campaign, sut, category, configuration};
	}

	/** an armed session of the campaign for this agent (its agents, their state rows, its configuration), as the GUI arms one */
	static int armedSession(int[] campaign) throws Exception
	{
		// The body of createSession is the agent id.
		int session = id(call("createSession&campaignId=" + campaign[0] + "&sutId=" + campaign[1], AppContext.agentId));
		String agent = "&sessionId=" + session + "&agentId=" + AppContext.agentId;
		assertTrue(call("updateSessionAgents&sessionId=" + session + "&agentIds=" + AppContext.agentId + "&nbInstances=1&synchronizations=0&anyAgent=1", null).contains("success"));
		assertTrue(call("getSessionAgentInfo" + agent, null).contains("success"));
		assertTrue(call("updateSessionConfigurations&sessionId=" + session + "&categoryIds=" + campaign[2] + "&configurationIds=" + campaign[3], null).contains("success"));
		// State 5 is set last, after agents and configurations, and the agent's poll picks the
		// session up from there.
		assertTrue(call("updateSessionState&sessionId=" + session + "&state=5", null).contains("success"));
		return session;
	}

	static String state(int session) throws Exception
	{
		return new JSONObject(call("getSessionState&sessionId=" + session, null)).getString("status");
	}

	/** successes and failures of the session's testcases on this agent's instance */
	static String results(int session, int category) throws Exception
	{
		// Instance index 0 is the only instance, since the session is armed with nbInstances=1.
		JSONObject stats = new JSONObject(call("getInstanceTestcasesStats&sessionId=" + session + "&categoryIds=" + category + "&agentId=" + AppContext.agentId + "&instanceIndex=0", null));
		return stats.getInt("success") + "/" + stats.getInt("failure");
	}

	@Test
	void theAgentRunsAnArmedSession() throws Exception
	{
		int[] campaign = campaign("run", "");
		int session = armedSession(campaign);
		// State 4 is the end state the agent pool also waits for.
		waitFor(() -> state(session).equals("4"), 30);
		assertEquals("1/1", results(session, campaign[2]));
	}

	@Test
	void pauseResumeAndStopFromTheServer() throws Exception
	{
		// The three-second sleep keeps the session running long enough to change its state
		// mid-run.
		Path script = Files.writeString(dir.resolve("slow.sh"), "#!/bin/sh\nsleep 3\n");
		script.toFile().setExecutable(true);
		int[] campaign = campaign("paused", script.toString());
		int session = armedSession(campaign);
		waitFor(() -> state(session).equals("2"), 30);
		// After state 3 and a five-second wait, longer than the script, no result has been
		// recorded. Setting 2 again lets the run finish with 1/1.
		assertTrue(call("changeSessionState&sessionId=" + session + "&state=3", null).contains("success"));
		Thread.sleep(5000);
		assertEquals("0/0", results(session, campaign[2]));
		assertTrue(call("changeSessionState&sessionId=" + session + "&state=2", null).contains("success"));
		waitFor(() -> state(session).equals("4"), 30);
		assertEquals("1/1", results(session, campaign[2]));

		int[] stopped = campaign("stopped", script.toString());
		int second = armedSession(stopped);
		waitFor(() -> state(second).equals("2"), 30);
		// Setting this agent's row to state 10 still lets the session reach 4, but with no
		// testcase results at all.
		assertTrue(call("setSessionAgent&sessionId=" + second + "&agentId=" + AppContext.agentId + "&state=10", null).contains("success"));
		waitFor(() -> state(second).equals("4"), 30);
		assertEquals("0/0", results(second, stopped[2]));
	}

	@Test
	void aDueScheduleBecomesASessionTheAgentRuns() throws Exception
	{
		int[] campaign = campaign("scheduled", "");
		String schedule = "" + id(call("createSchedule&campaignId=" + campaign[0] + "&sutId=" + campaign[1], "{\"form\":{\"formItem\":[{\"id\":0,\"value\":\"nightly\"},"
				+ "{\"id\":10,\"value\":\"1\"},{\"id\":11,\"value\":\"1,2,3,4,5,6,7\"},{\"id\":12,\"value\":\"03:00\"}]}}"));
		assertTrue(call("addAgentsToSchedule&scheduleId=" + schedule + "&agentIds=" + AppContext.agentId + "&nbInstances=1&synchronizations=0&pick=1", null).contains("success"));
		assertTrue(call("replaceScheduleConfigurations&scheduleId=" + schedule + "&categoryIds=" + campaign[2] + "&configurationIds=" + campaign[3], null).contains("success"));
		// due now
		assertTrue(call("_setDate&id=" + schedule + "&date=2020-01-01%2000:00:00&tableName=table_sch&idFieldName=schedule_id&dateFieldName=schedule_nextStartDate", null).contains("success"));
		waitFor(() -> call("getCampaignSessions&campaignId=" + campaign[0], null).contains("\"id\""), 30);
		// The first session is read from list.object once the campaign has one.
		int session = new JSONObject(call("getCampaignSessions&campaignId=" + campaign[0], null)).getJSONObject("list").getJSONObject("object").getInt("id");
		waitFor(() -> state(session).equals("4"), 30);
		assertEquals("1/1", results(session, campaign[2]));
	}

	@Test
	void theProxyLauncherRunsTheTestsOnASubAgent() throws Exception
	{
		int port;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// The same port goes into the proxy configuration's XML-RPC URL below.
		GlobalSettings.count = port;
		new com.zenrano.xstudio_agent.gui.xml_rpc.XmlRpcServerStarter().startServer();
		// The configuration named remote in this category is the one the proxy configuration names
		// for the sub-agent.
		campaign("remote", ""); // its offline_generic configuration "remote" is the one the sub-agent fetches
		int[] campaign = campaign("proxied", "proxy.jar", "<conf><form name=\"SubAgent\"><formItem type=\"string\" id=\"0\" name=\"XML-RPC URL\" value=\"http://127.0.0.1:" + port + "\" readOnly=\"false\"/>"
				+ "<formItem type=\"string\" id=\"1\" name=\"Launcher\" value=\"offline_generic.jar\" readOnly=\"false\"/><formItem type=\"string\" id=\"2\" name=\"Configuration\" value=\"remote\" readOnly=\"false\"/>"
				+ "<formItem type=\"string\" id=\"3\" name=\"Script postfix\" value=\"\" readOnly=\"false\"/></form></conf>");
		int session = armedSession(campaign);
		// The proxied run is given 60 s instead of 30.
		waitFor(() -> state(session).equals("4"), 60);
		assertEquals("1/1", results(session, campaign[2]));
	}
}
