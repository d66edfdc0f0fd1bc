package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the bug-tracker servers the connectors talk to, which cannot be had here:
 * Bugzilla (XML-RPC WebService), Trac (XmlRpcPlugin), GitLab (REST v4), Jira (REST v2, old search
 * and new search/jql), Mantis (REST), Redmine (JSON API), YouTrack (REST), ClearQuest (CQ Web OSLC
 * JSON) and VersionOne (rest-1.v1 XML). One server on 127.0.0.1, one path prefix per tracker
 * (/bugzilla/xmlrpc.cgi, /trac/login/xmlrpc, /gitlab/api/v4, /jira/rest/api/2, /mantis/api/rest,
 * /redmine, /youtrack/api, /cq, /versionone). It answers the requests the engines send, from one
 * project "DEMO" (id 1) holding two issues, and keeps in memory the issues created through it.
 * Authentication is not checked. Start: java stubs.TrackerStandIn [port] (default 8089).
 */
public class TrackerStandIn
{
	/** One issue, the same for every tracker. */
	static class Issue
	{
		int id;
		int project;
		String summary;
		String description;
		String status = "Open";
		String priority = "High";
		String severity = "Major";
		String type = "Bug";
		String reporter = "alice";
		String assignee = "bob";

		Issue(int id, int project, String summary, String description)
		{
			this.id = id;
			this.project = project;
			this.summary = summary;
			this.description = description;
		}
	}

	static final String PROJECT_KEY = "DEMO";
	static final String PROJECT_NAME = "Demo";
	static final List<Issue> ISSUES = new ArrayList<>();

	static
	{
		ISSUES.add(new Issue(1, 1, "Login fails", "The login page answers an error."));
		ISSUES.add(new Issue(2, 1, "Report is empty", "The weekly report has no rows."));
	}

	static synchronized Issue create(String summary, String description, String type)
	{
		Issue issue = new Issue(ISSUES.size() + 1, 1, summary, description);
		if (type != null)
			issue.type = type;
		ISSUES.add(issue);
		return issue;
	}

	static synchronized List<Issue> issues()
	{
		return new ArrayList<>(ISSUES);
	}

	static synchronized Issue issue(int id)
	{
		for (Issue issue : ISSUES)
			if (issue.id == id)
				return issue;
		return null;
	}

	public static void main(String[] args) throws Exception
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("tracker stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bugzilla/xmlrpc.cgi", xmlRpc(new String[] { "Bug", "Product", "User", "Bugzilla" },
				new Class[] { Bugzilla.Bug.class, Bugzilla.Product.class, Bugzilla.User.class, Bugzilla.Version.class }));
		server.createContext("/trac/login/xmlrpc", xmlRpc(new String[] { "ticket" }, new Class[] { Trac.class }));
		server.createContext("/gitlab/api/v4/", exchange -> answer(exchange, gitLab(exchange)));
		server.createContext("/jira/rest/api/2/", exchange -> answer(exchange, jira(exchange)));
		server.createContext("/mantis/api/rest/", exchange -> answer(exchange, mantis(exchange)));
		server.createContext("/redmine/", exchange -> answer(exchange, redmine(exchange)));
		server.createContext("/youtrack/api/", exchange -> answer(exchange, youTrack(exchange)));
		server.createContext("/cq/", exchange -> answer(exchange, clearQuest(exchange)));
		server.createContext("/versionone/", exchange -> answer(exchange, versionOne(exchange)));
		server.start();
		return server;
	}

	// ---------------------------------------------------------------- plumbing

	/** A reply: status and body (JSON or XML text). */
	static class Reply
	{
		final int status;
		final String body;

		Reply(int status, Object body)
		{
			this.status = status;
			this.body = String.valueOf(body);
		}
	}

	static Reply ok(Object body)
	{
		return new Reply(200, body);
	}

	static final Reply NOT_FOUND = new Reply(404, "{}");

	static void answer(HttpExchange exchange, Reply reply) throws IOException
	{
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.body.startsWith("<") ? "text/xml;charset=utf-8" : "application/json;charset=utf-8");
		exchange.sendResponseHeaders(reply.status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** Path below the context, without the query. */
	static String path(HttpExchange exchange)
	{
		return exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
	}

	static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return values;
	}

	static int intParam(Map<String, String> query, String name, int defaultValue)
	{
		String value = query.get(name);
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value.replaceAll(".*,", ""));
	}

	static String body(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static boolean isPost(HttpExchange exchange)
	{
		return exchange.getRequestMethod().equals("POST");
	}

	static com.sun.net.httpserver.HttpHandler xmlRpc(String[] names, Class[] handlers) throws Exception
	{
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		for (int i = 0; i < names.length; i++)
			mapping.addHandler(names[i], handlers[i]);
		XmlRpcHttpServer server = new XmlRpcHttpServer()
		{
			@Override
			protected void setResponseHeader(ServerStreamConnection connection, String header, String value)
			{
			}
		};
		server.setHandlerMapping(mapping);
		return exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			try
			{
				XmlRpcStreamRequestConfig config = new XmlRpcHttpRequestConfigImpl();
				server.execute(config, new ServerStreamConnection()
				{
					public InputStream newInputStream()
					{
						return new ByteArrayInputStream(request);
					}

					public OutputStream newOutputStream() throws IOException
					{
						exchange.getResponseHeaders().set("Content-Type", "text/xml");
						exchange.sendResponseHeaders(200, 0);
						return exchange.getResponseBody();
					}

					public void close()
					{
						exchange.close();
					}
				});
			}
			catch (Exception e)
			{
				answer(exchange, new Reply(500, "<error/>"));
			}
		};
	}

	// ---------------------------------------------------------------- Bugzilla, Trac (XML-RPC)

	/** Bugzilla WebService services, remote names Bug, Product, User and Bugzilla. */
	public static class Bugzilla
	{
		static Map<String, Object> bug(Issue issue)
		{
			Map<String, Object> bug = new HashMap<>();
			bug.put("id", issue.id);
			bug.put("summary", issue.summary);
			bug.put("description", issue.description);
			bug.put("creator", issue.reporter);
			bug.put("assigned_to", issue.assignee);
			bug.put("priority", issue.priority);
			bug.put("severity", issue.severity);
			bug.put("status", issue.status);
			return bug;
		}

		public static class Bug
		{
			public Map search(Map params)
			{
				List<Object> bugs = new ArrayList<>();
				for (Issue issue : issues())
					if (PROJECT_NAME.equals(params.get("product")))
						bugs.add(bug(issue));
				return Map.of("bugs", bugs.toArray());
			}

			public Map get(Map params)
			{
				List<Object> bugs = new ArrayList<>();
				for (Object id : (Object[]) params.get("ids"))
				{
					Issue issue = issue(Integer.parseInt(String.valueOf(id)));
					if (issue != null)
						bugs.add(bug(issue));
				}
				return Map.of("bugs", bugs.toArray());
			}
		}

		public static class Product
		{
			public Map get_accessible_products()
			{
				return Map.of("ids", new Object[] { 1 });
			}

			public Map get(Map params)
			{
				return Map.of("products", new Object[] { Map.of("id", 1, "name", PROJECT_NAME) });
			}
		}

		public static class User
		{
			public Map login(Map params)
			{
				return Map.of("id", 1, "session_name", "Bugzilla_logincookie", "sessid", "standin");
			}
		}

		public static class Version
		{
			public Map version()
			{
				return Map.of("version", "5.0");
			}
		}
	}

	/** Trac XmlRpcPlugin "ticket" namespace; milestones are the projects. */
	public static class Trac
	{
		public Object[] query(String query)
		{
			List<Object> ids = new ArrayList<>();
			for (Issue issue : issues())
				ids.add(issue.id);
			return ids.toArray();
		}

		public Object[] get(int id)
		{
			Issue issue = issue(id);
			Map<String, Object> attributes = new HashMap<>();
			attributes.put("milestone", PROJECT_NAME);
			attributes.put("status", issue.status);
			attributes.put("summary", issue.summary);
			attributes.put("description", issue.description);
			attributes.put("reporter", issue.reporter);
			attributes.put("owner", issue.assignee);
			attributes.put("priority", issue.priority);
			attributes.put("type", issue.type);
			return new Object[] { id, 0, 0, attributes };
		}
	}

	// ---------------------------------------------------------------- GitLab

	static Reply gitLab(HttpExchange exchange) throws IOException
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		JSONObject project = new JSONObject().put("id", 1).put("path", PROJECT_KEY).put("path_with_namespace", "group/" + PROJECT_KEY);
		if (path.equals("projects"))
			return ok(query.containsKey("page") && intParam(query, "page", 1) > 1 ? new JSONArray() : new JSONArray().put(project));
		if (path.equals("projects/1"))
			return ok(project);
		if (path.equals("issues"))
			return ok(new JSONArray());
		if (path.equals("projects/1/issues") && isPost(exchange))
		{
			Issue issue = create(query.get("title"), query.get("description"), query.get("issue_type"));
			return new Reply(201, new JSONObject().put("id", issue.id).put("iid", issue.id));
		}
		if (path.equals("projects/1/issues"))
		{
			JSONArray list = new JSONArray();
			if (intParam(query, "page", 1) == 1)
				for (Issue issue : issues())
					list.put(gitLabIssue(issue));
			return ok(list);
		}
		Matcher m = Pattern.compile("projects/1/issues/(\\d+)").matcher(path);
		if (m.matches() && issue(Integer.parseInt(m.group(1))) != null)
			return ok(gitLabIssue(issue(Integer.parseInt(m.group(1)))));
		return NOT_FOUND;
	}

	static JSONObject gitLabIssue(Issue issue)
	{
		return new JSONObject().put("id", issue.id).put("iid", issue.id).put("project_id", 1).put("state", "opened").put("title", issue.summary)
				.put("description", issue.description).put("severity", "HIGH").put("issue_type", "issue").put("author", new JSONObject().put("name", issue.reporter))
				.put("assignees", new JSONArray().put(new JSONObject().put("name", issue.assignee)));
	}

	// ---------------------------------------------------------------- Jira

	static Reply jira(HttpExchange exchange) throws IOException
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		if (path.equals("project"))
			return ok(new JSONArray().put(new JSONObject().put("id", "1").put("key", PROJECT_KEY).put("name", PROJECT_NAME)));
		if (path.equals("priority"))
			return ok(new JSONArray().put(new JSONObject().put("id", "2").put("name", "High")).put(new JSONObject().put("id", "3").put("name", "Medium")));
		if (path.equals("issue/createmeta"))
		{
			JSONObject type = new JSONObject().put("id", "1").put("name", "Bug").put("subtask", false).put("fields", new JSONObject());
			return ok(new JSONObject().put("projects", new JSONArray().put(new JSONObject().put("id", "1").put("issuetypes", new JSONArray().put(type)))));
		}
		if ((path.equals("issue/") || path.equals("issue")) && isPost(exchange))
		{
			JSONObject fields = new JSONObject(body(exchange)).getJSONObject("fields");
			Issue issue = create(fields.optString("summary"), fields.optString("description"), "Bug");
			return new Reply(201, new JSONObject().put("id", "" + issue.id).put("key", PROJECT_KEY + "-" + issue.id));
		}
		if (path.equals("search/jql") && isPost(exchange))
		{
			String text = body(exchange);
			// Jira's JSON parser refuses escapes JSON does not have (\' …); org.json would accept them
			if (Pattern.compile("(?<!\\\\)(\\\\\\\\)*\\\\[^\"\\\\/bfnrtu]").matcher(text).find())
				return new Reply(400, new JSONObject().put("errorMessages", new JSONArray().put("Unrecognized character escape")));
			JSONObject request = new JSONObject(text);
			JSONArray list = new JSONArray();
			if (!request.has("nextPageToken") && isDemoJql(request.optString("jql")))
				for (Issue issue : issues())
					list.put(jiraIssue(issue));
			return ok(new JSONObject().put("issues", list).put("isLast", true));
		}
		if (path.equals("search"))
		{
			JSONArray list = new JSONArray();
			if (intParam(query, "startAt", 0) == 0 && isDemoJql(query.getOrDefault("jql", "")))
				for (Issue issue : issues())
					list.put(jiraIssue(issue));
			return ok(new JSONObject().put("issues", list).put("names", new JSONObject()));
		}
		Matcher m = Pattern.compile("issue/(\\d+)").matcher(path);
		if (m.matches() && issue(Integer.parseInt(m.group(1))) != null)
			return ok(jiraIssue(issue(Integer.parseInt(m.group(1)))));
		return NOT_FOUND;
	}

	/** The project is named by key ("DEMO") or by id ("project=1 ", "project=\"1\" "). */
	static boolean isDemoJql(String jql)
	{
		return jql.contains(PROJECT_KEY) || jql.matches("(?s)project=\"?1\"?\\s.*");
	}

	static JSONObject jiraIssue(Issue issue)
	{
		JSONObject fields = new JSONObject().put("summary", issue.summary).put("description", issue.description)
				.put("priority", new JSONObject().put("name", issue.priority)).put("status", new JSONObject().put("name", issue.status))
				.put("creator", new JSONObject().put("displayName", issue.reporter)).put("assignee", new JSONObject().put("displayName", issue.assignee))
				.put("issuetype", new JSONObject().put("name", issue.type).put("iconUrl", "")).put("project", new JSONObject().put("id", "1").put("key", PROJECT_KEY))
				.put("comment", new JSONObject().put("comments", new JSONArray()));
		return new JSONObject().put("id", "" + issue.id).put("key", PROJECT_KEY + "-" + issue.id).put("fields", fields);
	}

	// ---------------------------------------------------------------- Mantis

	static Reply mantis(HttpExchange exchange)
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		if (path.equals("projects"))
			return ok(new JSONObject().put("projects", new JSONArray().put(new JSONObject().put("id", 1).put("name", PROJECT_NAME).put("enabled", true))));
		if (path.equals("issues"))
		{
			JSONArray list = new JSONArray();
			if (intParam(query, "page", 1) == 1)
				for (Issue issue : issues())
					list.put(mantisIssue(issue));
			return ok(new JSONObject().put("issues", list));
		}
		Matcher m = Pattern.compile("issues/(\\d+)").matcher(path);
		if (m.matches() && issue(Integer.parseInt(m.group(1))) != null)
			return ok(new JSONObject().put("issues", new JSONArray().put(mantisIssue(issue(Integer.parseInt(m.group(1)))))));
		return NOT_FOUND;
	}

	static JSONObject mantisIssue(Issue issue)
	{
		return new JSONObject().put("id", issue.id).put("project", new JSONObject().put("id", 1)).put("summary", issue.summary).put("description", issue.description)
				.put("status", new JSONObject().put("name", "new")).put("severity", new JSONObject().put("name", "major"))
				.put("priority", new JSONObject().put("name", "high")).put("reporter", new JSONObject().put("name", issue.reporter))
				.put("handler", new JSONObject().put("name", issue.assignee)).put("updated_at", "2024-01-01T00:00:00+00:00");
	}

	// ---------------------------------------------------------------- Redmine

	static Reply redmine(HttpExchange exchange)
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		boolean first = intParam(query, "offset", 0) == 0;
		if (path.equals("projects.json"))
			return ok(new JSONObject().put("total_count", 1).put("projects", first ? new JSONArray().put(new JSONObject().put("id", 1).put("name", PROJECT_NAME)) : new JSONArray()));
		if (path.equals("issues.json"))
			return ok(new JSONObject().put("total_count", 0).put("issues", new JSONArray()));
		if (path.equals("projects/1/issues.json"))
		{
			JSONArray list = new JSONArray();
			if (first)
				for (Issue issue : issues())
					list.put(redmineIssue(issue));
			return ok(new JSONObject().put("total_count", issues().size()).put("issues", list));
		}
		Matcher m = Pattern.compile("issues/(\\d+)\\.json").matcher(path);
		if (m.matches() && issue(Integer.parseInt(m.group(1))) != null)
			return ok(new JSONObject().put("issue", redmineIssue(issue(Integer.parseInt(m.group(1))))));
		return NOT_FOUND;
	}

	static JSONObject redmineIssue(Issue issue)
	{
		return new JSONObject().put("id", issue.id).put("subject", issue.summary).put("description", issue.description).put("done_ratio", 0)
				.put("project", new JSONObject().put("id", 1).put("name", PROJECT_NAME)).put("tracker", new JSONObject().put("id", 1).put("name", issue.type))
				.put("status", new JSONObject().put("id", 1).put("name", "New")).put("priority", new JSONObject().put("id", 2).put("name", "High"))
				.put("author", new JSONObject().put("id", 1).put("name", issue.reporter)).put("assigned_to", new JSONObject().put("id", 2).put("name", issue.assignee));
	}

	// ---------------------------------------------------------------- YouTrack

	static final String[][] YOUTRACK_FIELDS = { { "Type", "Bug" }, { "State", "Open" }, { "Priority", "Major" } };

	static Reply youTrack(HttpExchange exchange) throws IOException
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		if (path.equals("admin/projects"))
			return ok(new JSONArray().put(new JSONObject().put("id", "0-1").put("name", PROJECT_NAME).put("shortName", PROJECT_KEY)));
		if (path.equals("admin/projects/0-1/customFields"))
		{
			JSONArray list = new JSONArray();
			for (int i = 0; i < YOUTRACK_FIELDS.length; i++)
				list.put(new JSONObject().put("id", "92-" + i).put("field", new JSONObject().put("name", YOUTRACK_FIELDS[i][0])).put("bundle", new JSONObject().put("id", "90-" + i)));
			return ok(list);
		}
		Matcher m = Pattern.compile("admin/projects/0-1/customFields/92-(\\d)/bundle/values").matcher(path);
		if (m.matches())
			return ok(new JSONArray().put(new JSONObject().put("id", "91-" + m.group(1)).put("name", YOUTRACK_FIELDS[Integer.parseInt(m.group(1))][1])));
		if ((path.equals("issues/") || path.equals("issues")) && isPost(exchange))
		{
			JSONObject request = new JSONObject(body(exchange));
			Issue issue = create(request.optString("summary"), request.optString("description"), "Bug");
			return ok(new JSONObject().put("id", "2-" + issue.id));
		}
		if (path.equals("issues"))
		{
			JSONArray list = new JSONArray();
			if (intParam(query, "$skip", 0) == 0 && !query.containsKey("filter") && !"id".equals(query.get("fields")))
				for (Issue issue : issues())
					list.put(youTrackIssue(issue));
			return ok(list);
		}
		m = Pattern.compile("issues/2-(\\d+)").matcher(path);
		if (m.matches() && issue(Integer.parseInt(m.group(1))) != null)
			return ok(youTrackIssue(issue(Integer.parseInt(m.group(1)))));
		return NOT_FOUND;
	}

	static JSONObject youTrackIssue(Issue issue)
	{
		JSONArray fields = new JSONArray();
		for (String[] field : YOUTRACK_FIELDS)
			fields.put(new JSONObject().put("projectCustomField", new JSONObject().put("field", new JSONObject().put("name", field[0])))
					.put("value", new JSONObject().put("name", field[1])));
		fields.put(new JSONObject().put("projectCustomField", new JSONObject().put("field", new JSONObject().put("name", "Assignee")))
				.put("value", new JSONObject().put("name", issue.assignee)));
		return new JSONObject().put("id", "2-" + issue.id).put("idReadable", PROJECT_KEY + "-" + issue.id).put("summary", issue.summary)
				.put("description", issue.description).put("reporter", new JSONObject().put("name", issue.reporter)).put("customFields", fields);
	}

	// ---------------------------------------------------------------- ClearQuest (OSLC JSON)

	static Reply clearQuest(HttpExchange exchange)
	{
		String path = path(exchange);
		String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/cq/db/" + PROJECT_KEY + "/record/";
		if (path.equals("db/" + PROJECT_KEY + "/"))
			return ok(new JSONObject().put("dcterms:title", PROJECT_KEY));
		if (path.equals("db/" + PROJECT_KEY + "/record/"))
		{
			JSONArray list = new JSONArray();
			for (Issue issue : issues())
				list.put(clearQuestRecord(issue, base));
			return ok(new JSONObject().put("rdfs:member", list).put("oslc:responseInfo", new JSONObject()));
		}
		Matcher m = Pattern.compile("db/" + PROJECT_KEY + "/record/16777224-(\\d+)").matcher(path);
		if (m.matches() && issue(Integer.parseInt(m.group(1))) != null)
			return ok(clearQuestRecord(issue(Integer.parseInt(m.group(1))), base));
		return NOT_FOUND;
	}

	static JSONObject clearQuestRecord(Issue issue, String base)
	{
		return new JSONObject().put("rdf:about", base + "16777224-" + issue.id).put("oslc:shortTitle", "SAMPL" + issue.id).put("dcterms:identifier", issue.id)
				.put("dcterms:title", issue.summary).put("dcterms:description", issue.description)
				.put("dcterms:creator", new JSONObject().put("rdf:resource", base + "users/" + issue.reporter))
				.put("dcterms:contributor", new JSONObject().put("rdf:resource", base + "users/" + issue.assignee)).put("oslc_cm:status", "Submitted")
				.put("cq:Severity", "2-Major").put("cq:Lab_Priority", "2-High");
	}

	// ---------------------------------------------------------------- VersionOne (XML, compact)

	static Reply versionOne(HttpExchange exchange)
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		if (path.equals("rest-1.v1/Data/Scope"))
			return ok("<Assets total=\"1\"><Asset id=\"Scope:1\"><Attribute name=\"Name\">" + PROJECT_NAME + "</Attribute></Asset></Assets>");
		Matcher m = Pattern.compile("rest-1.v1/Data/(\\w+)/(\\d+)").matcher(path);
		if (m.matches() && issue(Integer.parseInt(m.group(2))) != null)
			return ok(versionOneAsset(issue(Integer.parseInt(m.group(2))), m.group(1)));
		m = Pattern.compile("rest-1.v1/Data/(\\w+)").matcher(path);
		if (m.matches())
		{
			StringBuilder xml = new StringBuilder("<Assets>");
			if (intParam(query, "page", 0) == 0 && query.getOrDefault("where", "").contains("'Scope:1'"))
				for (Issue issue : issues())
					xml.append(versionOneAsset(issue, m.group(1)));
			return ok(xml.append("</Assets>"));
		}
		return NOT_FOUND;
	}

	static String versionOneAsset(Issue issue, String type)
	{
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("Number", "D-0000" + issue.id);
		attributes.put("Name", issue.summary);
		attributes.put("Description", issue.description);
		attributes.put("Priority.Name", issue.priority);
		attributes.put("Status.Name", "In Progress");
		attributes.put("FoundBy", issue.reporter);
		attributes.put("Timebox.Name", "Sprint 1");
		StringBuilder xml = new StringBuilder("<Asset id=\"" + type + ":" + issue.id + "\">");
		for (Map.Entry<String, String> attribute : attributes.entrySet())
			xml.append("<Attribute name=\"" + attribute.getKey() + "\">" + attribute.getValue() + "</Attribute>");
		return xml.append("<Attribute name=\"Owners.Nickname\"><Value>" + issue.assignee + "</Value></Attribute></Asset>").toString();
	}
}
