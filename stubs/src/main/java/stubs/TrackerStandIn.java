package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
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
 * /redmine, /youtrack/api, /cq, /versionone). Each tracker keeps its own projects and issues in
 * memory, in its own form: seeded with project "Demo" holding two issues (VersionOne: two defects
 * and two stories), it keeps every field an issue is created with (GitLab, Jira, YouTrack), and its
 * searches apply the project, status, type and "changed since" conditions the connectors send.
 * Authentication is not checked: the Basic user name, else the token, names the caller.
 * Start: java stubs.TrackerStandIn [port] (default 8089).
 */
public class TrackerStandIn
{
	/** One tracker's projects and issues, each in that tracker's own form, and when each issue was created. */
	static class Tracker
	{
		final List<JSONObject> projects = new ArrayList<>();
		final List<JSONObject> issues = new ArrayList<>();
		final Map<JSONObject, Long> created = new IdentityHashMap<>();

		Tracker(String projects, String issues)
		{
			for (Object project : new JSONArray(projects))
				this.projects.add((JSONObject) project);
			for (Object issue : new JSONArray(issues))
				add((JSONObject) issue);
		}

		synchronized JSONObject add(JSONObject issue)
		{
			issues.add(issue);
			created.put(issue, System.currentTimeMillis());
			return issue;
		}

		synchronized List<JSONObject> issues(Predicate<JSONObject> condition)
		{
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject issue : issues)
				if (condition.test(issue))
					found.add(issue);
			return found;
		}

		synchronized JSONObject issue(String key, Object value)
		{
			List<JSONObject> found = issues(issue -> String.valueOf(issue.opt(key)).equals(String.valueOf(value)));
			return found.isEmpty() ? null : found.get(0);
		}

		synchronized JSONObject project(String key, Object value)
		{
			for (JSONObject project : projects)
				if (String.valueOf(project.opt(key)).equals(String.valueOf(value)))
					return project;
			return null;
		}

		/** Created at or after the time (ISO 8601, after an optional ">="); true without a time. */
		synchronized boolean since(JSONObject issue, String time)
		{
			return time == null || created.get(issue) >= Instant.parse(time.replaceAll("^[<>=]+", "")).toEpochMilli();
		}
	}

	static final String LOGIN = "The login page answers an error.", REPORT = "The weekly report has no rows.";

	static final Tracker BUGZILLA = new Tracker("[{id:1,name:'Demo'}]",
			"[{id:1,product:'Demo',summary:'Login fails',description:'" + LOGIN + "',creator:'alice',assigned_to:'bob',priority:'High',severity:'major',status:'NEW'},"
					+ "{id:2,product:'Demo',summary:'Report is empty',description:'" + REPORT + "',creator:'bob',assigned_to:'alice',priority:'Normal',severity:'minor',status:'ASSIGNED'}]");
	/** Trac has no projects: the milestones of the tickets stand for them. */
	static final Tracker TRAC = new Tracker("[]",
			"[{id:1,milestone:'Demo',summary:'Login fails',description:'" + LOGIN + "',reporter:'alice',owner:'bob',priority:'major',type:'defect',status:'new'},"
					+ "{id:2,milestone:'Demo',summary:'Report is empty',description:'" + REPORT + "',reporter:'bob',owner:'alice',priority:'minor',type:'task',status:'accepted'}]");
	static final Tracker GITLAB = new Tracker("[{id:1,name:'Demo',path:'demo',path_with_namespace:'group/demo',archived:false}]",
			"[{id:1,iid:1,project_id:1,title:'Login fails',description:'" + LOGIN + "',issue_type:'issue',state:'opened',severity:'HIGH',author:{name:'alice'},assignees:[{name:'bob'}]},"
					+ "{id:2,iid:2,project_id:1,title:'Report is empty',description:'" + REPORT + "',issue_type:'incident',state:'closed',severity:'MEDIUM',author:{name:'bob'},assignees:[{name:'alice'}]}]");
	static final JSONArray JIRA_TYPES = new JSONArray("[{id:'1',name:'Bug',subtask:false,iconUrl:''},{id:'2',name:'Task',subtask:false,iconUrl:''}]");
	static final JSONArray JIRA_PRIORITIES = new JSONArray("[{id:'2',name:'High'},{id:'3',name:'Medium'}]");
	static final Tracker JIRA = new Tracker("[{id:'1',key:'DEMO',name:'Demo'}]",
			"[{id:'1',key:'DEMO-1',fields:{project:{id:'1',key:'DEMO',name:'Demo'},summary:'Login fails',description:'" + LOGIN + "',issuetype:" + JIRA_TYPES.get(0)
					+ ",priority:" + JIRA_PRIORITIES.get(0) + ",status:{name:'Open'},creator:{displayName:'alice'},assignee:{displayName:'bob'},comment:{comments:[]}}},"
					+ "{id:'2',key:'DEMO-2',fields:{project:{id:'1',key:'DEMO',name:'Demo'},summary:'Report is empty',description:'" + REPORT + "',issuetype:" + JIRA_TYPES.get(1)
					+ ",priority:" + JIRA_PRIORITIES.get(1) + ",status:{name:'In Progress'},creator:{displayName:'bob'},assignee:{displayName:'alice'},comment:{comments:[]}}}]");
	static final Tracker MANTIS = new Tracker("[{id:1,name:'Demo',enabled:true}]",
			"[{id:1,project:{id:1,name:'Demo'},summary:'Login fails',description:'" + LOGIN + "',status:{name:'new'},severity:{name:'major'},priority:{name:'high'},"
					+ "reporter:{name:'alice'},handler:{name:'bob'}},"
					+ "{id:2,project:{id:1,name:'Demo'},summary:'Report is empty',description:'" + REPORT + "',status:{name:'confirmed'},severity:{name:'minor'},priority:{name:'normal'},"
					+ "reporter:{name:'bob'},handler:{name:'alice'}}]");
	static final Tracker REDMINE = new Tracker("[{id:1,name:'Demo',identifier:'demo'}]",
			"[{id:1,project:{id:1,name:'Demo'},tracker:{id:1,name:'Bug'},status:{id:1,name:'New',is_closed:false},priority:{id:3,name:'High'},"
					+ "author:{id:1,name:'alice'},assigned_to:{id:2,name:'bob'},subject:'Login fails',description:'" + LOGIN + "',done_ratio:0},"
					+ "{id:2,project:{id:1,name:'Demo'},tracker:{id:2,name:'Feature'},status:{id:2,name:'In Progress',is_closed:false},priority:{id:2,name:'Normal'},"
					+ "author:{id:2,name:'bob'},assigned_to:{id:1,name:'alice'},subject:'Report is empty',description:'" + REPORT + "',done_ratio:50}]");
	/** The projects hold their custom fields (State, Type, Priority) with the values of each field's bundle. */
	static final Tracker YOUTRACK = new Tracker("[{id:'0-1',name:'Demo',shortName:'DEMO',customFields:["
			+ "{id:'92-0',field:{name:'Type'},bundle:{id:'90-0'},values:[{id:'91-0',name:'Bug'},{id:'91-1',name:'Feature'}]},"
			+ "{id:'92-1',field:{name:'State'},bundle:{id:'90-1'},values:[{id:'91-2',name:'Open'},{id:'91-3',name:'In Progress'},{id:'91-4',name:'Fixed'}]},"
			+ "{id:'92-2',field:{name:'Priority'},bundle:{id:'90-2'},values:[{id:'91-5',name:'Critical'},{id:'91-6',name:'Major'},{id:'91-7',name:'Normal'}]}]}]", "[]");
	/** Records of the database DEMO: their rdf:about is relative to /cq/, their record type is rcm:type. */
	static final Tracker CLEARQUEST = new Tracker("[{'dcterms:title':'DEMO'}]",
			"[{'rdf:about':'db/DEMO/record/16777224-1','rcm:type':'Defect','oslc:shortTitle':'SAMPL00000001','dcterms:identifier':1,'dcterms:title':'Login fails',"
					+ "'dcterms:description':'" + LOGIN + "','dcterms:creator':{'rdf:resource':'users/alice'},'dcterms:contributor':{'rdf:resource':'users/bob'},"
					+ "'cq:State':'Submitted','oslc_cm:status':'Submitted','cq:Severity':'Major','cq:Lab_Priority':'P1'},"
					+ "{'rdf:about':'db/DEMO/record/16777224-2','rcm:type':'Defect','oslc:shortTitle':'SAMPL00000002','dcterms:identifier':2,'dcterms:title':'Report is empty',"
					+ "'dcterms:description':'" + REPORT + "','dcterms:creator':{'rdf:resource':'users/bob'},'dcterms:contributor':{'rdf:resource':'users/alice'},"
					+ "'cq:State':'Opened','oslc_cm:status':'Opened','cq:Severity':'Minor','cq:Lab_Priority':'P2'}]");
	/** Assets by their attributes; the scopes are the projects. */
	static final Tracker VERSIONONE = new Tracker("[{id:'Scope:1',Name:'Demo'}]",
			"[{id:'Defect:1',Scope:'Scope:1',Number:'D-01001',Name:'Login fails',Description:'" + LOGIN + "','Priority.Name':'High','Status.Name':'Future',"
					+ "FoundBy:'alice','Owners.Nickname':['bob'],'Timebox.Name':'Sprint 1'},"
					+ "{id:'Defect:2',Scope:'Scope:1',Number:'D-01002',Name:'Report is empty',Description:'" + REPORT + "','Priority.Name':'Medium','Status.Name':'Accepted',"
					+ "FoundBy:'bob','Owners.Nickname':['alice'],'Timebox.Name':'Sprint 1'},"
					+ "{id:'Story:3',Scope:'Scope:1',Number:'B-01003',Name:'Export to PDF',Description:'The report can be saved as PDF.','Priority.Name':'Low','Status.Name':'Done',"
					+ "FoundBy:'alice','Owners.Nickname':['bob'],'Timebox.Name':'Sprint 2'},"
					+ "{id:'Story:4',Scope:'Scope:1',Number:'B-01004',Name:'Import from CSV',Description:'Test cases can be read from CSV files.','Priority.Name':'Medium',"
					+ "'Status.Name':'Future',FoundBy:'bob','Owners.Nickname':['alice'],'Timebox.Name':'Sprint 2'}]");

	static
	{
		for (JSONObject issue : MANTIS.issues)
			issue.put("updated_at", Instant.ofEpochMilli(MANTIS.created.get(issue)).toString());
		youTrackCreate(new JSONObject("{project:{id:'0-1'},summary:'Login fails',description:'" + LOGIN + "',customFields:[{name:'Type',value:{name:'Bug'}},"
				+ "{name:'State',value:{name:'Open'}},{name:'Priority',value:{name:'Major'}},{name:'Assignee',value:{name:'bob'}}]}"), "alice");
		youTrackCreate(new JSONObject("{project:{id:'0-1'},summary:'Report is empty',description:'" + REPORT + "',customFields:[{name:'Type',value:{name:'Bug'}},"
				+ "{name:'State',value:{name:'In Progress'}},{name:'Priority',value:{name:'Normal'}},{name:'Assignee',value:{name:'alice'}}]}"), "bob");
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
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	static String body(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static boolean isPost(HttpExchange exchange)
	{
		return exchange.getRequestMethod().equals("POST");
	}

	/** The caller: the Basic user name, else the token. */
	static String caller(HttpExchange exchange)
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic "))
			return new String(Base64.getMimeDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).replaceAll(":.*", "");
		return authorization != null ? authorization : exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN");
	}

	/** The part of the list from index from, at most size long. */
	static List<JSONObject> page(List<JSONObject> list, int from, int size)
	{
		from = Math.max(0, Math.min(from, list.size()));
		return list.subList(from, from + Math.min(Math.max(size, 0), list.size() - from));
	}

	static List<JSONObject> list(JSONArray array)
	{
		List<JSONObject> list = new ArrayList<>();
		for (Object object : array)
			list.add((JSONObject) object);
		return list;
	}

	/** Whether the value is one of the values (case ignored). */
	static boolean in(Object value, List<String> values)
	{
		for (String one : values)
			if (one.equalsIgnoreCase(String.valueOf(value)))
				return true;
		return false;
	}

	/** Only the named top-level fields ("id,summary,customFields(value(name))" keeps id, summary and customFields); all without names. */
	static JSONObject pick(JSONObject object, String fields)
	{
		if (fields == null)
			return object;
		while (fields.contains("("))
			fields = fields.replaceAll("\\([^()]*\\)", "");
		JSONObject picked = new JSONObject();
		for (String field : fields.split(","))
			if (object.has(field.trim()))
				picked.put(field.trim(), object.get(field.trim()));
		return picked;
	}

	static JSONArray pick(List<JSONObject> objects, String fields)
	{
		JSONArray picked = new JSONArray();
		for (JSONObject object : objects)
			picked.put(pick(object, fields));
		return picked;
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
		static final List<String> USERS = new ArrayList<>();

		/** A search condition: absent, one value or a list of values. */
		static List<String> values(Object condition)
		{
			List<String> values = new ArrayList<>();
			for (Object value : condition instanceof Object[] ? (Object[]) condition : new Object[] { condition })
				values.add(String.valueOf(value));
			return values;
		}

		static Object[] bugs(List<JSONObject> bugs)
		{
			List<Object> list = new ArrayList<>();
			for (JSONObject bug : bugs)
				list.add(bug.toMap());
			return list.toArray();
		}

		public static class Bug
		{
			public Map search(Map params)
			{
				// Only product and bug_status are read here; every other search field, limit and
				// offset among them, is ignored, whereas Bugzilla applies them.
				return Map.of("bugs", bugs(BUGZILLA.issues(bug -> (params.get("product") == null || in(bug.get("product"), values(params.get("product"))))
						&& (params.get("bug_status") == null || in(bug.get("status"), values(params.get("bug_status")))))));
			}

			public Map get(Map params)
			{
				// Ids with no bug are left out of the answer without an error here, whereas
				// Bugzilla answers a fault for a bug id that does not exist.
				return Map.of("bugs", bugs(BUGZILLA.issues(bug -> values(params.get("ids")).contains(String.valueOf(bug.get("id"))))));
			}
		}

		public static class Product
		{
			public Map get_accessible_products()
			{
				List<Object> ids = new ArrayList<>();
				for (JSONObject product : BUGZILLA.projects)
					ids.add(product.get("id"));
				return Map.of("ids", ids.toArray());
			}

			public Map get(Map params)
			{
				List<Object> products = new ArrayList<>();
				for (JSONObject product : BUGZILLA.projects)
					if (values(params.get("ids")).contains(String.valueOf(product.get("id"))))
						products.add(product.toMap());
				return Map.of("products", products.toArray());
			}
		}

		public static class User
		{
			/** Every login is let in; each gets its own user id. */
			public Map login(Map params)
			{
				synchronized (USERS)
				{
					if (!USERS.contains(params.get("login")))
						USERS.add(String.valueOf(params.get("login")));
					int id = USERS.indexOf(params.get("login")) + 1;
					return Map.of("id", id, "token", id + "-" + params.get("login"));
				}
			}
		}

		public static class Version
		{
			public Map version()
			{
				// A fixed version is answered whatever is asked, whereas Bugzilla reports the
				// version it runs.
				return Map.of("version", "5.0");
			}
		}
	}

	/** Trac XmlRpcPlugin "ticket" namespace; milestones are the projects. */
	public static class Trac
	{
		/** The ids of the tickets meeting every field=a|b condition of the query; max=N keeps N (0: all). */
		public Object[] query(String query)
		{
			List<Object> ids = new ArrayList<>();
			int max = 0;
			for (JSONObject ticket : TRAC.issues(ticket -> {
				for (String condition : query.split("&"))
				{
					String[] pair = condition.split("=", 2);
					if (pair.length == 2 && !pair[0].equals("max") && !in(ticket.opt(pair[0]), List.of(pair[1].split("\\|"))))
						return false;
				}
				return true;
			}))
				ids.add(ticket.get("id"));
			for (String condition : query.split("&"))
				if (condition.startsWith("max="))
					max = Integer.parseInt(condition.substring(4));
			return (max > 0 && max < ids.size() ? ids.subList(0, max) : ids).toArray();
		}

		/** [id, time created, time changed, attributes]. */
		public Object[] get(int id)
		{
			JSONObject ticket = TRAC.issue("id", id);
			if (ticket == null)
				throw new IllegalArgumentException("Ticket " + id + " does not exist.");
			Map<String, Object> attributes = ticket.toMap();
			attributes.remove("id");
			Date time = new Date(TRAC.created.get(ticket));
			return new Object[] { id, time, time, attributes };
		}
	}

	// ---------------------------------------------------------------- GitLab

	static Reply gitLab(HttpExchange exchange) throws IOException
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		// per_page defaults to 100 here, whereas GitLab uses 20 when it is not given.
		int perPage = intParam(query, "per_page", 100), from = (intParam(query, "page", 1) - 1) * perPage;
		if (path.equals("projects"))
		{
			String search = query.getOrDefault("search", "").toLowerCase();
			List<JSONObject> projects = new ArrayList<>();
			for (JSONObject project : GITLAB.projects)
				if ((project.getString("path_with_namespace") + " " + project.getString("name")).toLowerCase().contains(search)
						&& !("false".equals(query.get("archived")) && project.getBoolean("archived")))
					projects.add(project);
			return ok(new JSONArray(page(projects, from, perPage)));
		}
		// Every issue of every project comes back here, whereas GitLab's /issues defaults to the
		// scope created_by_me when no scope is given.
		if (path.equals("issues"))
			return ok(new JSONArray(page(GITLAB.issues(issue -> GITLAB.since(issue, query.get("updated_after")) && GITLAB.since(issue, query.get("created_after"))), from, perPage)));
		Matcher m = Pattern.compile("projects/(\\d+)(/issues(?:/(\\d+))?)?").matcher(path);
		JSONObject project = m.matches() ? GITLAB.project("id", m.group(1)) : null;
		if (project == null)
			return NOT_FOUND;
		int projectId = project.getInt("id");
		if (m.group(2) == null)
			return ok(project);
		List<JSONObject> issues = GITLAB.issues(issue -> issue.getInt("project_id") == projectId);
		if (m.group(3) != null)
		{
			for (JSONObject issue : issues)
				if (issue.get("iid").toString().equals(m.group(3)))
					return ok(issue);
			return NOT_FOUND;
		}
		if (isPost(exchange))
			synchronized (GITLAB)
			{
				// A missing title is not refused here, unlike GitLab, which answers 400. The
				// assignees always start empty whatever assignee_ids the request sends, whereas
				// GitLab assigns them.
				JSONObject issue = new JSONObject(query).put("id", GITLAB.issues.size() + 1).put("iid", GITLAB.issues(i -> i.getInt("project_id") == projectId).size() + 1)
						.put("project_id", projectId).put("state", "opened").put("severity", "UNKNOWN").put("author", new JSONObject().put("name", caller(exchange)))
						.put("assignees", new JSONArray());
				if (!issue.has("issue_type"))
					issue.put("issue_type", "issue");
				return new Reply(201, GITLAB.add(issue));
			}
		String state = query.getOrDefault("state", "all");
		return ok(new JSONArray(page(GITLAB.issues(issue -> issue.getInt("project_id") == projectId && (state.equals("all") || issue.getString("state").equals(state))),
				from, perPage)));
	}

	// ---------------------------------------------------------------- Jira

	static Reply jira(HttpExchange exchange) throws IOException
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		if (path.equals("project"))
			return ok(new JSONArray(JIRA.projects));
		if (path.equals("priority"))
			return ok(JIRA_PRIORITIES);
		if (path.equals("issue/createmeta"))
		{
			JSONArray projects = new JSONArray();
			for (String id : query.getOrDefault("projectIds", "").split(","))
				if (JIRA.project("id", id) != null)
				{
					JSONArray types = new JSONArray();
					for (Object type : JIRA_TYPES)
						types.put(new JSONObject(type.toString()).put("fields", new JSONObject()));
					projects.put(new JSONObject(JIRA.project("id", id).toString()).put("issuetypes", types));
				}
			return ok(new JSONObject().put("projects", projects));
		}
		if ((path.equals("issue/") || path.equals("issue")) && isPost(exchange))
			return jiraCreate(new JSONObject(body(exchange)).getJSONObject("fields"), caller(exchange));
		if (path.equals("search/jql") && isPost(exchange))
		{
			String text = body(exchange);
			// Jira's JSON parser refuses escapes JSON does not have (\' …); org.json would accept them
			if (Pattern.compile("(?<!\\\\)(\\\\\\\\)*\\\\[^\"\\\\/bfnrtu]").matcher(text).find())
				return new Reply(400, new JSONObject().put("errorMessages", new JSONArray().put("Unrecognized character escape")));
			String jql = new JSONObject(text).optString("jql");
			// Every match comes back in one answer with isLast true, whereas Jira's search/jql
			// pages its answer with nextPageToken.
			return ok(new JSONObject().put("issues", new JSONArray(JIRA.issues(issue -> jql(issue, jql)))).put("isLast", true));
		}
		if (path.equals("search"))
		{
			String jql = query.getOrDefault("jql", "");
			// maxResults defaults to 100 here, whereas Jira's search uses 50.
			return ok(new JSONObject().put("issues", new JSONArray(page(JIRA.issues(issue -> jql(issue, jql)), intParam(query, "startAt", 0), intParam(query, "maxResults", 100))))
					.put("names", new JSONObject()));
		}
		Matcher m = Pattern.compile("issue/([\\w-]+)").matcher(path);
		JSONObject issue = !m.matches() ? null : JIRA.issue(m.group(1).contains("-") ? "key" : "id", m.group(1));
		return issue == null ? NOT_FOUND : ok(issue);
	}

	/** A new issue of the project, type and priority named by id, with every field sent; it starts Open. */
	static synchronized Reply jiraCreate(JSONObject fields, String creator)
	{
		JSONObject project = JIRA.project("id", fields.optJSONObject("project", new JSONObject()).opt("id")), type = null;
		for (Object one : JIRA_TYPES)
			if (((JSONObject) one).get("id").equals(fields.optJSONObject("issuetype", new JSONObject()).opt("id")))
				type = (JSONObject) one;
		if (project == null || type == null)
			return new Reply(400, new JSONObject().put("errors", new JSONObject().put(project == null ? "project" : "issuetype", "valid " + (project == null ? "project" : "issue type") + " is required")));
		fields.put("project", project).put("issuetype", type).put("status", new JSONObject().put("name", "Open")).put("creator", new JSONObject().put("displayName", creator))
				.put("comment", new JSONObject().put("comments", new JSONArray()));
		for (Object priority : JIRA_PRIORITIES)
			if (((JSONObject) priority).get("id").equals(fields.optJSONObject("priority", new JSONObject()).opt("id")))
				fields.put("priority", priority);
		int number = JIRA.issues(issue -> issue.getJSONObject("fields").getJSONObject("project").get("id").equals(project.get("id"))).size() + 1;
		// The answer carries only id and key, whereas Jira's create answer also gives a self link.
		JSONObject issue = JIRA.add(new JSONObject().put("id", "" + (JIRA.issues.size() + 1)).put("key", project.getString("key") + "-" + number).put("fields", fields));
		return new Reply(201, new JSONObject().put("id", issue.get("id")).put("key", issue.get("key")));
	}

	/**
	 * Whether the issue meets the JQL's project (id or key), status and type conditions ("=" or "in",
	 * values bare or quoted) and "created >= -Nm"; other clauses and ORDER BY are not read.
	 */
	static boolean jql(JSONObject issue, String jql)
	{
		JSONObject fields = issue.getJSONObject("fields");
		Matcher condition = Pattern.compile("(?i)\\b(project|status|type)\\s*(=|in\\b)\\s*(\\((?:'(?:\\\\.|[^'\\\\])*'|\"[^\"]*\"|[^)'\"])*\\)|'(?:\\\\.|[^'\\\\])*'|\"[^\"]*\"|[^\\s)]+)")
				.matcher(jql);
		while (condition.find())
		{
			List<String> values = new ArrayList<>();
			Matcher value = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'|\"([^\"]*)\"|([^,()\\s'\"][^,()]*)").matcher(condition.group(3));
			while (value.find())
				values.add((value.group(1) != null ? value.group(1).replaceAll("\\\\(.)", "$1") : value.group(2) != null ? value.group(2) : value.group(3)).trim());
			String field = condition.group(1).toLowerCase();
			JSONObject project = fields.getJSONObject("project");
			if (field.equals("project") ? !in(project.get("id"), values) && !in(project.get("key"), values)
					: !in(fields.getJSONObject(field.equals("type") ? "issuetype" : "status").get("name"), values))
				return false;
		}
		Matcher created = Pattern.compile("(?i)created\\s*>=\\s*-(\\d+)m").matcher(jql);
		return !created.find() || JIRA.created.get(issue) >= System.currentTimeMillis() - Long.parseLong(created.group(1)) * 60000;
	}

	// ---------------------------------------------------------------- Mantis

	/** Issues newest first, as Mantis lists them. */
	static Reply mantis(HttpExchange exchange)
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		if (path.equals("projects"))
			return ok(new JSONObject().put("projects", new JSONArray(MANTIS.projects)));
		if (path.equals("issues"))
		{
			List<JSONObject> issues = MANTIS.issues(issue -> !query.containsKey("project_id") || query.get("project_id").equals("" + issue.getJSONObject("project").get("id")));
			Collections.reverse(issues);
			int size = intParam(query, "page_size", 100);
			return ok(new JSONObject().put("issues", new JSONArray(page(issues, (intParam(query, "page", 1) - 1) * size, size))));
		}
		Matcher m = Pattern.compile("issues/(\\d+)").matcher(path);
		JSONObject issue = m.matches() ? MANTIS.issue("id", Integer.parseInt(m.group(1))) : null;
		return issue == null ? NOT_FOUND : ok(new JSONObject().put("issues", new JSONArray().put(issue)));
	}

	// ---------------------------------------------------------------- Redmine

	static Reply redmine(HttpExchange exchange)
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		// limit defaults to 100 here, whereas Redmine uses 25. The list answers also lack the
		// offset and limit that Redmine reports next to total_count.
		int offset = intParam(query, "offset", 0), limit = intParam(query, "limit", 100);
		if (path.equals("projects.json"))
			return ok(new JSONObject().put("total_count", REDMINE.projects.size()).put("projects", new JSONArray(page(REDMINE.projects, offset, limit))));
		Matcher m = Pattern.compile("(?:projects/([\\w-]+)/)?issues\\.json").matcher(path);
		if (m.matches())
		{
			JSONObject project = m.group(1) == null ? null : REDMINE.project(m.group(1).matches("\\d+") ? "id" : "identifier", m.group(1));
			if (m.group(1) != null && project == null)
				return NOT_FOUND;
			String projects = project != null ? "" + project.get("id") : query.get("project_id"), status = query.getOrDefault("status_id", "open");
			List<JSONObject> issues = REDMINE.issues(issue -> {
				boolean closed = issue.getJSONObject("status").getBoolean("is_closed");
				return (projects == null || List.of(projects.split(",")).contains("" + issue.getJSONObject("project").get("id")))
						&& (status.equals("*") || status.equals("open") && !closed || status.equals("closed") && closed
								|| List.of(status.split("\\|")).contains("" + issue.getJSONObject("status").get("id")))
						&& (!query.containsKey("tracker_id") || List.of(query.get("tracker_id").split("\\|")).contains("" + issue.getJSONObject("tracker").get("id")))
						&& REDMINE.since(issue, query.get("updated_on")) && REDMINE.since(issue, query.get("created_on"));
			});
			return ok(new JSONObject().put("total_count", issues.size()).put("issues", new JSONArray(page(issues, offset, limit))));
		}
		m = Pattern.compile("issues/(\\d+)\\.json").matcher(path);
		JSONObject issue = m.matches() ? REDMINE.issue("id", Integer.parseInt(m.group(1))) : null;
		return issue == null ? NOT_FOUND : ok(new JSONObject().put("issue", issue));
	}

	// ---------------------------------------------------------------- YouTrack

	static Reply youTrack(HttpExchange exchange) throws IOException
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		// Without a fields parameter, pick answers the whole object, whereas YouTrack then gives
		// only the id and $type. A nested selection such as customFields(value(name)) keeps the
		// whole nested object here, not just the named subfields.
		String fields = query.get("fields");
		if (path.equals("admin/projects"))
			return ok(pick(YOUTRACK.projects, fields));
		Matcher m = Pattern.compile("admin/projects/([\\w-]+)/customFields(?:/([\\w-]+)/bundle/values)?").matcher(path);
		JSONObject project = m.matches() ? YOUTRACK.project("id", m.group(1)) : null;
		if (project != null && m.group(2) == null)
			return ok(pick(list(project.getJSONArray("customFields")), fields));
		if (project != null)
			for (JSONObject field : list(project.getJSONArray("customFields")))
				if (field.getString("id").equals(m.group(2)))
					return ok(pick(list(field.getJSONArray("values")), fields));
		if ((path.equals("issues/") || path.equals("issues")) && isPost(exchange))
		{
			JSONObject issue = youTrackCreate(new JSONObject(body(exchange)), caller(exchange));
			// A created issue answers only its id here, whatever the fields parameter asks for,
			// whereas YouTrack answers the fields requested.
			return issue == null ? new Reply(400, new JSONObject().put("error", "bad request").put("error_description", "project is required")) : ok(pick(issue, "id"));
		}
		if (path.equals("issues"))
			return ok(pick(page(YOUTRACK.issues(issue -> youTrackQuery(issue, query.getOrDefault("query", ""))), intParam(query, "$skip", 0), intParam(query, "$top", 100)), fields));
		m = Pattern.compile("issues/([\\w-]+)").matcher(path);
		JSONObject issue = m.matches() ? YOUTRACK.issue("id", m.group(1)) : null;
		return issue == null ? NOT_FOUND : ok(pick(issue, fields));
	}

	/** A new issue in the project named by id, with every field sent; the custom fields in the form issues answer them. Null without a known project. */
	static JSONObject youTrackCreate(JSONObject request, String reporter)
	{
		synchronized (YOUTRACK)
		{
			JSONObject project = YOUTRACK.project("id", request.optJSONObject("project", new JSONObject()).opt("id"));
			if (project == null)
				return null;
			JSONArray fields = new JSONArray();
			for (Object field : request.optJSONArray("customFields", new JSONArray()))
			{
				JSONObject sent = (JSONObject) field;
				fields.put(new JSONObject(sent.toString()).put("projectCustomField", new JSONObject().put("field", new JSONObject().put("name", sent.get("name")))));
			}
			int number = YOUTRACK.issues(issue -> issue.getJSONObject("project").get("id").equals(project.get("id"))).size() + 1;
			return YOUTRACK.add(request.put("id", "2-" + (YOUTRACK.issues.size() + 1)).put("idReadable", project.getString("shortName") + "-" + number)
					.put("project", new JSONObject().put("id", project.get("id"))).put("reporter", new JSONObject().put("name", reporter)).put("customFields", fields));
		}
	}

	/**
	 * Whether the issue meets every "Field: a, {b c}, -d" clause of the query joined by "and": the
	 * project by name or short name, the others by the value of the custom field of that name.
	 */
	static boolean youTrackQuery(JSONObject issue, String query)
	{
		JSONObject project = YOUTRACK.project("id", issue.getJSONObject("project").get("id"));
		for (String clause : query.split("(?i)\\s+and\\s+"))
		{
			int colon = clause.indexOf(':');
			if (colon < 0)
				continue;
			String field = clause.substring(0, colon).trim();
			List<String> actual = new ArrayList<>(), wanted = new ArrayList<>(), unwanted = new ArrayList<>();
			if (field.equalsIgnoreCase("project"))
				actual = List.of(project.getString("name"), project.getString("shortName"));
			else
				for (Object one : issue.getJSONArray("customFields"))
					if (((JSONObject) one).getJSONObject("projectCustomField").getJSONObject("field").getString("name").equalsIgnoreCase(field)
							&& ((JSONObject) one).optJSONObject("value") != null)
						actual.add(((JSONObject) one).getJSONObject("value").getString("name"));
			for (String value : clause.substring(colon + 1).split(","))
				(value.trim().startsWith("-") ? unwanted : wanted).add(value.trim().replaceAll("^-?\\{?|\\}$", ""));
			boolean found = wanted.isEmpty(), excluded = false;
			for (String value : actual)
			{
				found |= in(value, wanted);
				excluded |= in(value, unwanted);
			}
			if (!found || excluded)
				return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- ClearQuest (OSLC JSON)

	static Reply clearQuest(HttpExchange exchange)
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		Matcher m = Pattern.compile("db/([^/]+)/(record/)?").matcher(path);
		if (m.matches() && CLEARQUEST.project("dcterms:title", m.group(1)) == null)
			return NOT_FOUND;
		if (m.matches() && m.group(2) == null)
			return ok(CLEARQUEST.project("dcterms:title", m.group(1)));
		if (m.matches())
		{
			List<JSONObject> records = CLEARQUEST.issues(record -> record.getString("rdf:about").startsWith(path) && clearQuestWhere(record, query.getOrDefault("oslc.where", ""))
					&& (query.getOrDefault("rcm.type", "").isEmpty() || record.getString("rcm:type").equals(query.get("rcm.type"))));
			int from = intParam(query, "rcm.startIndex", 1) - 1, size = intParam(query, "oslc.pageSize", 100);
			JSONObject info = new JSONObject();
			if (from + size < records.size())
				info.put("oslc:nextPage", path + "?rcm.startIndex=" + (from + size + 1));
			return ok(new JSONObject().put("rdfs:member", new JSONArray(page(records, from, size))).put("oslc:responseInfo", info));
		}
		JSONObject record = CLEARQUEST.issue("rdf:about", path);
		return record == null ? NOT_FOUND : ok(record);
	}

	/** Whether the record meets every 'property in ["a","b"]' and 'property="a"' condition of the oslc.where. */
	static boolean clearQuestWhere(JSONObject record, String where)
	{
		Matcher condition = Pattern.compile("([\\w:]+)\\s*(?:in\\s*\\[([^\\]]*)\\]|=\\s*(\"[^\"]*\"))").matcher(where);
		while (condition.find())
		{
			List<String> values = new ArrayList<>();
			Matcher value = Pattern.compile("\"([^\"]*)\"").matcher(condition.group(2) != null ? condition.group(2) : condition.group(3));
			while (value.find())
				values.add(value.group(1));
			if (!values.contains(record.optString(condition.group(1))))
				return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- VersionOne (XML, compact)

	/** Data/Type/id, or Data/Type?where=…&with=…&page=size,start; select (or sel) names the attributes answered. */
	static Reply versionOne(HttpExchange exchange)
	{
		String path = path(exchange);
		Map<String, String> query = query(exchange);
		String select = query.containsKey("select") ? query.get("select") : query.get("sel");
		Matcher m = Pattern.compile("rest-1.v1/Data/(\\w+)(?:/(\\d+))?").matcher(path);
		if (!m.matches())
			return NOT_FOUND;
		List<JSONObject> assets = m.group(1).equals("Scope") ? VERSIONONE.projects : VERSIONONE.issues;
		if (m.group(2) != null)
		{
			for (JSONObject asset : assets)
				if (asset.getString("id").equals(m.group(1) + ":" + m.group(2)))
					return ok(versionOneAsset(asset, select));
			return NOT_FOUND;
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject asset : assets)
			if (asset.getString("id").startsWith(m.group(1) + ":") && versionOneWhere(asset, query.getOrDefault("where", ""), query.getOrDefault("with", "")))
				found.add(asset);
		String[] page = query.getOrDefault("page", found.size() + ",0").split(",");
		StringBuilder xml = new StringBuilder("<Assets total=\"" + found.size() + "\">");
		for (JSONObject asset : page(found, Integer.parseInt(page[1]), Integer.parseInt(page[0])))
			xml.append(versionOneAsset(asset, select));
		return ok(xml.append("</Assets>"));
	}

	/** Whether the asset meets every Attribute='value' or Attribute=$variable (a with value list) term of the where. */
	static boolean versionOneWhere(JSONObject asset, String where, String with)
	{
		for (String term : where.split(";"))
		{
			String[] pair = term.split("=", 2);
			if (pair.length < 2)
				continue;
			List<String> values = List.of(pair[1].replaceAll("^'|'$", ""));
			for (String variable : with.split(";"))
				if (variable.startsWith(pair[1] + "="))
					values = List.of(variable.substring(pair[1].length() + 1).split(","));
			if (!values.contains(asset.optString(pair[0].replace(".ParentMeAndUp", ""))))
				return false;
		}
		return true;
	}

	static String versionOneAsset(JSONObject asset, String select)
	{
		StringBuilder xml = new StringBuilder("<Asset id=\"" + asset.getString("id") + "\">");
		for (String name : select == null ? asset.keySet().toArray(new String[0]) : select.split(","))
			if (!name.equals("id") && asset.has(name))
			{
				xml.append("<Attribute name=\"" + name + "\">");
				for (Object value : asset.get(name) instanceof JSONArray ? asset.getJSONArray(name).toList() : List.of(asset.get(name)))
				{
					String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					xml.append(asset.get(name) instanceof JSONArray ? "<Value>" + text + "</Value>" : text);
				}
				xml.append("</Attribute>");
			}
		return xml.append("</Asset>").toString();
	}
}
