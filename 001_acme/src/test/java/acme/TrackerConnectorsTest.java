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
import java.util.Hashtable;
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
 * settings files), against the tracker stand-in (stubs/), which serves project "Demo" with two issues
 * in two statuses per tracker (VersionOne: two defects and two stories).
 */
class TrackerConnectorsTest
{
	// selection, path on the stand-in, issue-type filter, status of one issue, status of the other, status filter giving the first
	static final String[][] BUG_CONNECTORS = { { "Bugzilla (XML-RPC)", "/bugzilla/xmlrpc.cgi", "", "ASSIGNED", "NEW", "ASSIGNED" },
			{ "Trac", "/trac/login/xmlrpc", "", "accepted", "new", "accepted" }, { "GitLab (REST)", "/gitlab/api/v4", "", "closed", "opened", "closed" },
			{ "JIRA 11+ (REST)", "/jira/rest/api/2", "", "In Progress", "Open", "In Progress" }, { "JIRA 6.4+ (REST)", "/jira/rest/api/2", "", "In Progress", "Open", "In Progress" },
			{ "Mantis (REST)", "/mantis/api/rest", "", "confirmed", "new", "confirmed" }, { "Redmine (REST)", "/redmine", "", "In Progress", "New", "2" },
			{ "VersionOne", "/versionone", "Defect", "Accepted", "Future", "Accepted" }, { "YouTrack (REST)", "/youtrack/api", "", "In Progress", "Open", "In Progress" },
			{ "Clearquest", "/cq", "", "Opened", "Submitted", "Opened" } };
	static final String[][] REQUIREMENT_CONNECTORS = { { "JIRA 11+ (REST)", "/jira/rest/api/2", "", "In Progress", "Open", "In Progress" },
			{ "JIRA 6.4+ (REST)", "/jira/rest/api/2", "", "In Progress", "Open", "In Progress" }, { "Redmine (REST)", "/redmine", "", "In Progress", "New", "2" },
			{ "VersionOne", "/versionone", "Story", "Done", "Future", "Done" }, { "GitLab (REST)", "/gitlab/api/v4", "", "closed", "opened", "closed" } };

	static HttpServer standIn;
	static String url;
	static TestDatabase db;
	static HttpSession session = adminSession();

	@BeforeAll
	static void startConnectors() throws Exception
	{
		// the loader stays open: the stand-in loads its handler classes while it answers
		URLClassLoader loader = new URLClassLoader(new URL[] { new File("../stubs/target/classes").toURI().toURL() }, TrackerConnectorsTest.class.getClassLoader());
		standIn = (HttpServer) loader.loadClass("stubs.TrackerStandIn").getMethod("start", int.class).invoke(null, 0);
		url = "http://127.0.0.1:" + standIn.getAddress().getPort();
		connect(false);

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

	/** The connectors built from the settings, with or without their status filters. */
	static void connect(boolean filtered) throws IOException
	{
		AppContext.bugTrackingPropsAlt = new CBugTrackingConfProperties(settings(BUG_CONNECTORS, "filter_projects.9=DEMO\n", filtered));
		AppContext.requirementPropsAlt = new CRequirementConfProperties(settings(REQUIREMENT_CONNECTORS, "", filtered));
		assertEquals(DatabaseSetup.STATUS_OK, DatabaseSetup.initBugTrackingDatabasesWithoutContext());
		assertEquals(DatabaseSetup.STATUS_OK, DatabaseSetup.initRequirementDatabases());
	}

	static String settings(String[][] connectors, String extra, boolean filtered) throws IOException
	{
		StringBuilder text = new StringBuilder("nb_connectors=" + connectors.length + "\n" + extra);
		for (int i = 0; i < connectors.length; i++)
			text.append("selection." + i + "=" + connectors[i][0] + "\nurl_xml_rpc_server." + i + "=" + url + connectors[i][1] + "\nfilter_issue_types." + i + "="
					+ connectors[i][2] + "\nfilter_status." + i + "=" + (filtered ? connectors[i][5] : "") + "\nusername." + i + "=alice\npassword." + i
					+ "=secret\nurl_pattern." + i + "=" + url + "/browse/bug_id/requirement_id\n");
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

	static StringBuffer bugTree(int i)
	{
		StringBuffer tree = new StringBuffer();
		ServiceLocator.getIssueReport(i).writeReport(session, i, AppContext.bugTrackingConnectorTypes[i], BUG_CONNECTORS[i][0], tree, new HashMap());
		return tree;
	}

	static StringBuffer requirementTree(int i)
	{
		StringBuffer tree = new StringBuffer();
		ServiceLocator.getReport(i).appendIssueXml(session, i, AppContext.requirementConnectorTypes[i], REQUIREMENT_CONNECTORS[i][0], tree);
		return tree;
	}

	/** Whether the tree lists an issue of the status. */
	static boolean lists(StringBuffer tree, String status)
	{
		return tree.indexOf("\"statusStr\":\"" + status + "\"") >= 0;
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
			StringBuffer tree = bugTree(i);
			String ids = "";
			for (Object issue : folders(tree).getJSONObject(0).getJSONArray("childs"))
				ids += ((JSONObject) issue).getInt("id") + ";";
			assertTrue((";" + ids).contains(";1;") && (";" + ids).contains(";2;"), BUG_CONNECTORS[i][0] + ": " + tree);
			// the status each issue has on the tracker is read back
			assertTrue(lists(tree, BUG_CONNECTORS[i][3]) && lists(tree, BUG_CONNECTORS[i][4]), BUG_CONNECTORS[i][0] + ": " + tree);
			String form = ServiceLocator.getIssueReport(i).getSessionValue(session, "1");
			assertTrue(form.contains("<form>") && form.contains("Login fails"), BUG_CONNECTORS[i][0] + ": " + form);
		}
		// a status with a quote (JQL 'Won\'t Fix') still gives a valid JSON search body
		Hashtable open = new JiraRestEngine(3, AppContext.bugTrackingPropsAlt.urlXmlRpcServer[3], "alice", "secret", "", "Open;Won't Fix", "", "", "").fetchIssues(session, "1");
		assertTrue(open.containsKey(1) && !open.containsKey(2), "" + open);
	}

	/** Built with a status filter, every connector lists the issues of that status and no other. */
	@Test
	void statusFiltersReachTheTrackers() throws Exception
	{
		try
		{
			connect(true);
			for (int i = 0; i < BUG_CONNECTORS.length + REQUIREMENT_CONNECTORS.length; i++)
			{
				boolean bug = i < BUG_CONNECTORS.length;
				String[] connector = bug ? BUG_CONNECTORS[i] : REQUIREMENT_CONNECTORS[i - BUG_CONNECTORS.length];
				StringBuffer tree = bug ? bugTree(i) : requirementTree(i - BUG_CONNECTORS.length);
				assertTrue(lists(tree, connector[3]) && !lists(tree, connector[4]), connector[0] + ": " + tree);
			}
		}
		finally
		{
			connect(false);
		}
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
				+ "<formItem type=\"string\" id=\"5\" name=\"Priority\" value=\"#priority#\"/><formItem type=\"string\" id=\"10\" name=\"State\" value=\"#state#\"/>"
				+ "<formItem type=\"string\" id=\"1\" name=\"Name\" value=\"Export crashes\"/><formItem type=\"html\" id=\"2\" name=\"Description\"><![CDATA[On save.]]></formItem></form>");
		int[] creators = { 2, 3, 4, 8 };
		// type, priority and state sent, the value read back (GitLab reads back none of the fields it sends but the title)
		String[][] sent = { { "incident", "", "", "Export crashes" }, { "Bug", "Medium", "", "Medium" }, { "Task", "Medium", "", "Medium" },
				{ "Bug", "Critical", "In Progress", "In Progress" } };
		for (int c = 0; c < creators.length; c++)
		{
			int i = creators[c];
			AbstractIssueReport engine = ServiceLocator.getIssueReport(i);
			String project = folders(bugTree(i)).getJSONObject(0).getString("name");
			CExternalIssueDescriptor created = engine.getExternalIssue(project, form.replace("#type#", sent[c][0]).replace("#priority#", sent[c][1]).replace("#state#", sent[c][2]));
			assertNotNull(created, BUG_CONNECTORS[i][0]);
			assertTrue(created.id > 2, BUG_CONNECTORS[i][0]);
			String read = engine.getSessionValue(session, "" + created.id);
			assertTrue(read.contains("\"" + sent[c][3] + "\""), BUG_CONNECTORS[i][0] + ": " + read);
		}
	}

	@Test
	void requirementTreesListTheTrackersIssues()
	{
		for (int i = 0; i < REQUIREMENT_CONNECTORS.length; i++)
		{
			RequirementEngine engine = ServiceLocator.getReport(i);
			StringBuffer tree = requirementTree(i);
			JSONArray folders = folders(tree);
			assertTrue(lists(tree, REQUIREMENT_CONNECTORS[i][3]) && lists(tree, REQUIREMENT_CONNECTORS[i][4]), REQUIREMENT_CONNECTORS[i][0] + ": " + tree);
			JSONObject requirement = folders.getJSONObject(0).getJSONArray("childs").getJSONObject(0);
			assertEquals("r", requirement.getString("type"));
			assertEquals(0, requirement.getInt("nbT"));
			assertTrue(engine.executeQuery(session, "" + requirement.getInt("id")).contains(requirement.getString("name")), REQUIREMENT_CONNECTORS[i][0]);
		}
		// Jira statuses and priorities on the requirement scale: "Open" is new (10), "High" is 20
		String jira = "";
		for (Object requirement : folders(requirementTree(0)).getJSONObject(0).getJSONArray("childs"))
			if (((JSONObject) requirement).getInt("id") == 1)
				jira = ((JSONObject) requirement).getString("status") + "/" + ((JSONObject) requirement).getString("priority");
		assertEquals("10/20", jira);
	}

	/** The ClearQuest issue form links to the record by its key, the one the record was read with. */
	@Test
	void clearQuestFormLinksTheRecordKey()
	{
		bugTree(9);
		String form = ServiceLocator.getIssueReport(9).getSessionValue(session, "1");
		assertTrue(form.contains("/cq/db/DEMO/record/16777224-1\""), form);
	}

	/** A user whose teams hold no ClearQuest project sees none in the tree and reads no defect by its id. */
	@Test
	void clearQuestUserWithoutProjectsReadsNoDefect()
	{
		SpecificationTreeBuilder trees = ServiceLocator.getSpecificationTreeBuilder();
		ServiceLocator.register(new SelectEngine(), null, null, null, null, trees, null);
		try
		{
			HttpSession user = adminSession();
			user.setAttribute("user_id", "11");
			user.setAttribute("team_ids", new Vector<>(java.util.List.of(11)));
			assertNotNull(ServiceLocator.getIssueReport(9).getDefectDescriptor(session, 9, 1));
			StringBuffer tree = new StringBuffer();
			ServiceLocator.getIssueReport(9).writeReport(user, 9, AppContext.bugTrackingConnectorTypes[9], BUG_CONNECTORS[9][0], tree, new HashMap());
			assertEquals("", tree.toString());
			assertNull(ServiceLocator.getIssueReport(9).getDefectDescriptor(user, 9, 1));
		}
		finally
		{
			ServiceLocator.register(null, null, null, null, null, trees, null);
		}
	}

	/** A GitLab connector filtered on a project key shows a user whose teams hold no GitLab project none, and no defect by its id. */
	@Test
	void gitLabUserWithoutProjectsSeesNoFilteredProject()
	{
		SpecificationTreeBuilder trees = ServiceLocator.getSpecificationTreeBuilder();
		ServiceLocator.register(new SelectEngine(), null, null, null, null, trees, null);
		try
		{
			HttpSession user = adminSession();
			user.setAttribute("user_id", "11");
			user.setAttribute("team_ids", new Vector<>(java.util.List.of(11)));
			GitLabIssueEngine engine = new GitLabIssueEngine(2, url + "/gitlab/api/v4", "", "", "secret", "demo", "", "", "");
			StringBuffer tree = new StringBuffer();
			engine.writeReport(session, 2, AppContext.bugTrackingConnectorTypes[2], BUG_CONNECTORS[2][0], tree, new HashMap());
			assertTrue(tree.indexOf("Login fails") >= 0, tree.toString());
			tree.setLength(0);
			engine.writeReport(user, 2, AppContext.bugTrackingConnectorTypes[2], BUG_CONNECTORS[2][0], tree, new HashMap());
			assertEquals("", tree.toString());
			assertNull(engine.getDefectDescriptor(user, 2, 1));
		}
		finally
		{
			ServiceLocator.register(null, null, null, null, null, trees, null);
		}
	}

	/** Jira engines before any defect tree: a defect is found, and the create form is built. */
	@Test
	void freshJiraEnginesFindDefectsAndBuildCreateForms()
	{
		JiraRestEngine2 jira64 = new JiraRestEngine2(4);
		assertEquals(DatabaseSetup.STATUS_OK, jira64.checkConnection());
		assertNotNull(jira64.getDefectDescriptor(session, 4, 1));
		JiraRestEngine jira = new JiraRestEngine(3);
		assertEquals(DatabaseSetup.STATUS_OK, jira.checkConnection());
		String form = jira.getEmptyFormXml("Demo");
		assertTrue(form != null && form.contains("<choice value=\"Medium\"/>"), form);
	}

	/** A Redmine tracker filter holds tracker ids (sent so by the issue query): the change check matches the issues of those trackers. */
	@Test
	void redmineTrackerFilterReportsChanges()
	{
		assertTrue(new RedmineBugTracker(6, url + "/redmine", "alice", "secret", "", "", "1", "").isAllowed(session, 0));
	}

	/** A defect id the tracker does not know gives a form, not a crash. */
	@Test
	void versionOneUnknownDefectGivesAForm()
	{
		assertTrue(ServiceLocator.getIssueReport(7).getSessionValue(session, "999").contains("<form>"));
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
}
