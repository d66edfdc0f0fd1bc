package acme;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.zenrano.xcommon.conf_properties.CBugTrackingConfProperties;
import com.zenrano.xcommon.conf_properties.CRequirementConfProperties;
import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;

/**
 * The bug-tracking and requirement connectors as the server builds them (DatabaseSetup from the
 * settings files), against the tracker stand-in (stubs/), which serves project "Demo" with two issues.
 */
class TrackerConnectorsTest
{
	// selection, path on the stand-in, issue-type filter
	static final String[][] BUG_CONNECTORS = { { "Bugzilla (XML-RPC)", "/bugzilla/xmlrpc.cgi", "" }, { "Trac", "/trac/login/xmlrpc", "" },
			{ "GitLab (REST)", "/gitlab/api/v4", "" }, { "JIRA 11+ (REST)", "/jira/rest/api/2", "" }, { "JIRA 6.4+ (REST)", "/jira/rest/api/2", "" },
			{ "Mantis (REST)", "/mantis/api/rest", "" }, { "Redmine (REST)", "/redmine", "" }, { "VersionOne", "/versionone", "Defect" },
			{ "YouTrack (REST)", "/youtrack/api", "" }, { "Clearquest", "/cq", "" } };
	static final String[][] REQUIREMENT_CONNECTORS = { { "JIRA 11+ (REST)", "/jira/rest/api/2", "" }, { "JIRA 6.4+ (REST)", "/jira/rest/api/2", "" },
			{ "Redmine (REST)", "/redmine", "" }, { "VersionOne", "/versionone", "Story" }, { "GitLab (REST)", "/gitlab/api/v4", "" } };

	static HttpServer standIn;
	static TestDatabase db;
	static HttpSession session = adminSession();

	@BeforeAll
	static void startConnectors() throws Exception
	{
		// the loader stays open: the stand-in loads its handler classes while it answers
		URLClassLoader loader = new URLClassLoader(new URL[] { new File("../stubs/target/classes").toURI().toURL() }, TrackerConnectorsTest.class.getClassLoader());
		standIn = (HttpServer) loader.loadClass("stubs.TrackerStandIn").getMethod("start", int.class).invoke(null, 0);
		String url = "http://127.0.0.1:" + standIn.getAddress().getPort();
		AppContext.bugTrackingPropsAlt = new CBugTrackingConfProperties(settings(BUG_CONNECTORS, url, "filter_projects.9=DEMO\n"));
		AppContext.requirementPropsAlt = new CRequirementConfProperties(settings(REQUIREMENT_CONNECTORS, url, ""));
		assertEquals(DatabaseSetup.STATUS_OK, DatabaseSetup.initBugTrackingDatabasesWithoutContext());
		assertEquals(DatabaseSetup.STATUS_OK, DatabaseSetup.initRequirementDatabases());

		// the requirement tree reads the links of the requirements from the database
		db = new TestDatabase("trackers");
		ServiceLocator.register(null, null, null, null, null, new SpecificationTreeBuilder(), null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		db.close();
		standIn.stop(0);
	}

	static String settings(String[][] connectors, String url, String extra) throws IOException
	{
		StringBuilder text = new StringBuilder("nb_connectors=" + connectors.length + "\n" + extra);
		for (int i = 0; i < connectors.length; i++)
			text.append("selection." + i + "=" + connectors[i][0] + "\nurl_xml_rpc_server." + i + "=" + url + connectors[i][1] + "\nfilter_issue_types." + i + "="
					+ connectors[i][2] + "\nusername." + i + "=alice\npassword." + i + "=secret\nurl_pattern." + i + "=" + url + "/browse/bug_id/requirement_id\n");
		return write(text.toString());
	}

	static String write(String text) throws IOException
	{
		File file = File.createTempFile("trackers", ".conf");
		file.deleteOnExit();
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8))
		{
			out.write(text);
		}
		return file.getPath();
	}

	/** The session a successful login of the administrator leaves. */
	static HttpSession adminSession()
	{
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("user_id", "10");
		attributes.put("user_name", "admin");
		attributes.put("team_ids", new Vector<>(java.util.List.of(10)));
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class }, (proxy, method, args) -> switch (method.getName())
		{
			case "getAttribute" -> attributes.get(args[0]);
			case "setAttribute" -> attributes.put((String) args[0], args[1]);
			case "getId" -> "test";
			default -> null;
		});
	}

	/** The folders (projects) of one connector's defect or requirement tree. */
	static JSONArray folders(StringBuffer tree)
	{
		return new JSONArray("[" + tree + "]");
	}

	static String summaries(JSONArray folders)
	{
		StringBuilder names = new StringBuilder();
		for (int f = 0; f < folders.length(); f++)
			for (Object node : folders.getJSONObject(f).getJSONArray("childs"))
				names.append(((JSONObject) node).getString("name")).append(';');
		return names.toString();
	}

	@Test
	void everyBugTrackerListsItsIssuesAndReadsOne()
	{
		for (int i = 0; i < BUG_CONNECTORS.length; i++)
		{
			AbstractIssueReport engine = ServiceLocator.getIssueReport(i);
			StringBuffer tree = new StringBuffer();
			engine.writeReport(session, i, AppContext.bugTrackingConnectorTypes[i], BUG_CONNECTORS[i][0], tree, new HashMap());
			String ids = "";
			for (Object issue : folders(tree).getJSONObject(0).getJSONArray("childs"))
				ids += ((JSONObject) issue).getInt("id") + ";";
			assertTrue((";" + ids).contains(";1;") && (";" + ids).contains(";2;"), BUG_CONNECTORS[i][0] + ": " + tree);
			String form = engine.getSessionValue(session, "1");
			assertTrue(form.contains("<form>") && form.contains("Login fails"), BUG_CONNECTORS[i][0] + ": " + form);
		}
		// a status with a quote (JQL 'Won\'t Fix') still gives a valid JSON search body
		assertEquals(2, new JiraRestEngine(3, AppContext.bugTrackingPropsAlt.urlXmlRpcServer[3], "alice", "secret", "", "Open;Won't Fix", "", "", "").fetchIssues(session, "1").size());
	}

	@Test
	void defectsAreReadByIdsFromTheirConnector()
	{
		// connector 4 (Jira): the tracker's issues, not the integrated defects
		String bugs = new SelectEngine().getBugsByIds((short) 4, new Vector(java.util.List.of("1", "2")));
		assertTrue(bugs.contains("name=\"Login fails\"") && bugs.contains("id=\"2\""), bugs);
	}

	@Test
	void jiraGitLabAndYouTrackCreateIssues()
	{
		String form = CConversionUtils.xmlToJson("<form><formItem type=\"string\" id=\"50\" name=\"Type\" value=\"#type#\"/>"
				+ "<formItem type=\"string\" id=\"5\" name=\"Priority\" value=\"#priority#\"/><formItem type=\"string\" id=\"10\" name=\"State\" value=\"Open\"/>"
				+ "<formItem type=\"string\" id=\"1\" name=\"Name\" value=\"Export crashes\"/><formItem type=\"html\" id=\"2\" name=\"Description\"><![CDATA[On save.]]></formItem></form>");
		int[] creators = { 2, 3, 4, 8 };
		String[][] typeAndPriority = { { "issue", "" }, { "Bug", "High" }, { "Bug", "High" }, { "Bug", "Major" } };
		for (int c = 0; c < creators.length; c++)
		{
			int i = creators[c];
			AbstractIssueReport engine = ServiceLocator.getIssueReport(i);
			StringBuffer tree = new StringBuffer();
			engine.writeReport(session, i, AppContext.bugTrackingConnectorTypes[i], BUG_CONNECTORS[i][0], tree, new HashMap());
			String project = folders(tree).getJSONObject(0).getString("name");
			CExternalIssueDescriptor created = engine.getExternalIssue(project, form.replace("#type#", typeAndPriority[c][0]).replace("#priority#", typeAndPriority[c][1]));
			assertNotNull(created, BUG_CONNECTORS[i][0]);
			assertTrue(created.id > 2, BUG_CONNECTORS[i][0]);
		}
	}

	@Test
	void requirementTreesListTheTrackersIssues()
	{
		for (int i = 0; i < REQUIREMENT_CONNECTORS.length; i++)
		{
			RequirementEngine engine = ServiceLocator.getReport(i);
			StringBuffer tree = new StringBuffer();
			engine.appendIssueXml(session, i, AppContext.requirementConnectorTypes[i], REQUIREMENT_CONNECTORS[i][0], tree);
			JSONArray folders = folders(tree);
			assertTrue(summaries(folders).contains("Login fails"), REQUIREMENT_CONNECTORS[i][0] + ": " + tree);
			JSONObject requirement = folders.getJSONObject(0).getJSONArray("childs").getJSONObject(0);
			assertEquals("r", requirement.getString("type"));
			assertEquals(0, requirement.getInt("nbT"));
			assertTrue(engine.executeQuery(session, "" + requirement.getInt("id")).contains(requirement.getString("name")), REQUIREMENT_CONNECTORS[i][0]);
		}
		// Jira statuses and priorities on the requirement scale: "Open" is new (10), "High" is 20
		JSONObject jira = folders(appendTree(0)).getJSONObject(0).getJSONArray("childs").getJSONObject(0);
		assertEquals("10", jira.getString("status"));
		assertEquals("20", jira.getString("priority"));
	}

	/** Redmine from Debian's package (.ci/redmine.sh), only when REDMINE_URL points at it: the bug and requirement trees and one issue. */
	@Test
	void redmineServerListsItsIssuesAndReadsOne()
	{
		String url = System.getenv("REDMINE_URL");
		Assumptions.assumeTrue(url != null && !url.isEmpty(), "REDMINE_URL is not set");
		RedmineBugTracker engine = new RedmineBugTracker(6, url, "alice", "alice-secret", "", "", "", "");
		assertEquals(DatabaseSetup.STATUS_OK, engine.checkConnection());
		StringBuffer tree = new StringBuffer();
		engine.writeReport(session, 6, AppContext.bugTrackingConnectorTypes[6], "Redmine (REST)", tree, new HashMap());
		assertTrue(summaries(folders(tree)).contains("Login fails;") && summaries(folders(tree)).contains("Report is empty;"), "" + tree);
		JSONObject issue = folders(tree).getJSONObject(0).getJSONArray("childs").getJSONObject(0);
		String form = engine.getSessionValue(session, "" + issue.getInt("id"));
		assertTrue(form.contains("<form>") && form.contains(issue.getString("name")), form);
		RedmineRequirementEngine requirements = new RedmineRequirementEngine(2, url, "alice", "alice-secret", "", "", "", "");
		StringBuffer requirementTree = new StringBuffer();
		requirements.appendIssueXml(session, 2, AppContext.requirementConnectorTypes[2], "Redmine (REST)", requirementTree);
		assertTrue(summaries(folders(requirementTree)).contains("Login fails;"), "" + requirementTree);
	}

	static StringBuffer appendTree(int i)
	{
		StringBuffer tree = new StringBuffer();
		ServiceLocator.getReport(i).appendIssueXml(session, i, (short) 10, "Jira", tree);
		return tree;
	}
}
