package com.zenrano.xapiserver;

import acme.DailyProcessThread;
import acme.TestDatabase;

import com.zenrano.xcommon.CLocalization;

import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test code only: the REST server (CServer) in Jetty on a free port, on its own database made from the creation script,
 * with the shipped settings (logout timeout 60 s). No licence key exists, so no login succeeds: /test-login fills the session
 * the way a successful login does, and the tests go on from there.
 */
public class TestServer
{
	public final TestDatabase database;
	public final Server server;
	public final String base;
	public final File conf;
	/** the session /test-login filled last (for tests that call the servlets' methods in-process) */
	public static HttpSession session;

	/** ?idle=N makes the last access N seconds old; ?rights=1,2 gives only those action rights (default: every right) */
	public static class TestLoginServlet extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response)
		{
			session = request.getSession(true);
			Vector teams = new Vector(Arrays.asList(10));
			Vector rights = new Vector();
			String given = request.getParameter("rights");
			if (given != null)
				for (String right : given.split(","))
					rights.add(Integer.valueOf(right));
			else
				for (int right = 1; right < 2100; right++)
					rights.add(right);
			session.setAttribute("user_id", "10");
			session.setAttribute("user_name", "admin");
			session.setAttribute("localization", new CLocalization("XSTUDIO", "en", "US"));
			session.setAttribute("team_ids", teams);
			session.setAttribute("filtered_team_ids", teams);
			session.setAttribute("timetag_id", 10);
			session.setAttribute("user_profile", "admin");
			session.setAttribute("user_rights_actions", rights);
			String idle = request.getParameter("idle");
			session.setAttribute("last_access_time", System.currentTimeMillis() - (idle == null ? 0 : Long.parseLong(idle) * 1000));
		}
	}

	/** settingsLines are appended to the application settings file; otherServlets are mapped as web.xml maps them */
	public TestServer(String name, String settingsLines, Class<?>... otherServlets) throws Exception
	{
		database = new TestDatabase(name);
		conf = Files.createTempDirectory("conf").toFile();
		for (File file : new File("../conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
		File xstudio = new File(conf, "xstudio.conf");
		Files.writeString(xstudio.toPath(), Files.readString(xstudio.toPath()).replace("database.name=xstudio", "database.name=" + database.name)
				+ "\ngeneral.logout_timeout=60\n" + settingsLines + "\n");
		System.setProperty("zenrano.conf", conf.getPath());

		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/zenrano");
		context.setResourceBase("src/main/webapp"); // the web application's folder, as the war's
		ServletHolder api = new ServletHolder(new CServer());
		api.setInitOrder(1);
		api.getRegistration().setMultipartConfig(new javax.servlet.MultipartConfigElement(System.getProperty("java.io.tmpdir"))); // as web.xml's multipart-config
		context.addServlet(api, "/api/*");
		context.addServlet(TestLoginServlet.class, "/test-login");
		String webXml = Files.readString(new File("src/main/webapp/WEB-INF/web.xml").toPath());
		for (Class<?> servlet : otherServlets)
		{
			ServletHolder holder = new ServletHolder(servlet.getName(), servlet.asSubclass(HttpServlet.class));
			holder.setInitOrder(2);
			Matcher mapping = Pattern.compile("<servlet-name>" + servlet.getSimpleName() + "</servlet-name>((\\s*<url-pattern>[^<]+</url-pattern>)+)").matcher(webXml);
			mapping.find();
			for (Matcher path = Pattern.compile("<url-pattern>([^<]+)<").matcher(mapping.group(1)); path.find();)
				context.addServlet(holder, path.group(1));
		}
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/zenrano";
	}

	public void stop() throws Exception
	{
		// the daily worker sees its cancellation only after its one-minute sleep, and the server's stop waits for it: let it end alone
		Field daily = CServer.class.getDeclaredField("dailyProcessThread");
		daily.setAccessible(true);
		((DailyProcessThread) daily.get(null)).finished = true;
		server.stop();
		database.close(); // last: a request still under way would create the database again
	}

	/** stops the server and starts it again on the same port: CServer.init reads the settings and the database anew (sessions end) */
	public void restart() throws Exception
	{
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		connector.setPort(connector.getLocalPort());
		Field daily = CServer.class.getDeclaredField("dailyProcessThread");
		daily.setAccessible(true);
		((DailyProcessThread) daily.get(null)).finished = true;
		server.stop();
		server.start();
	}

	/** a client holding a session filled behind the licence check */
	public HttpClient loggedIn(String query) throws Exception
	{
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		client.send(HttpRequest.newBuilder(URI.create(base + "/test-login?" + query)).build(), HttpResponse.BodyHandlers.discarding());
		return client;
	}

	/** a form {"form":{"formItem":[..]}} whose item i has id i and the i-th value */
	public static String form(String... values)
	{
		StringBuffer items = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			items.append(i == 0 ? "" : ",").append("{\"id\":" + i + ",\"value\":\"" + values[i] + "\"}");
		return "{\"form\":{\"formItem\":[" + items + "]}}";
	}

	/** ?command=query, a POST when body is not null */
	public HttpResponse<String> call(HttpClient client, String query, String body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api?command=" + query));
		if (body != null)
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
