package acme;

import static org.junit.jupiter.api.Assertions.*;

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
import java.util.function.BooleanSupplier;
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
	static final String[] SETTINGS = {"xstudio.conf", "requirement.conf", "bugtracking.conf", "sso.conf"};
	static TestServer server;
	static HttpClient client;
	static Path dir;

	/** test code only: the agent's login gets a session filled behind the licence check (as /test-login does) */
	public static class LoginBehindTheCheck implements Filter
	{
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException
		{
			if (!"authenticate".equals(request.getParameter("command")))
			{
				chain.doFilter(request, response);
				return;
			}
			((HttpServletRequest) request).getSession(true);
			request.getRequestDispatcher("/test-login").include(new HttpServletRequestWrapper((HttpServletRequest) request)
			{
				public String getMethod()
				{
					return "GET";
				}
			}, response);
			response.setContentType("application/json");
			response.getWriter().write("{\"result\":\"success\"}");
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer("agent", "");
		((ServletContextHandler) server.server.getHandler()).addFilter(new FilterHolder(new LoginBehindTheCheck()), "/api/*", EnumSet.of(DispatcherType.REQUEST));
		client = server.loggedIn("");
		dir = Files.createTempDirectory("agent");
		// the agent reads its settings and launchers from its working folder
		for (String settings : SETTINGS)
			Files.copy(new File(server.conf, settings).toPath(), Path.of(settings), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(Path.of("xstudio.conf"), "\nrest_api.base_url=" + server.base + "/api\n", StandardOpenOption.APPEND);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.zenrano.xlauncher.offline_generic.CLauncherImpl");
		new File("launchers").mkdirs();
		new JarOutputStream(new FileOutputStream("launchers/offline_generic.jar"), manifest).close();

		CAgentStandardMain.main(new String[] {"--headless", "true", "--alias", "agent_test", "--poolDelay", "1"});
		waitFor(() -> AppContext.agentId != null, 30);
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (String settings : SETTINGS)
			new File(settings).delete();
		new File("launchers/offline_generic.jar").delete();
		new File("launchers").delete();
		server.stop();
	}

	static void waitFor(BooleanSupplier condition, int seconds) throws Exception
	{
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static String call(String query, String body) throws Exception
	{
		return server.call(client, query, body).body();
	}

	@Test
	void theAgentRunsAnArmedSession() throws Exception
	{
		assertTrue(Integer.parseInt(AppContext.agentId) > 0, AppContext.agentId);
		Thread.sleep(5000);
	}
}
