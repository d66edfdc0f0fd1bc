package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.AppContext;
import acme.ItemStatusUpdater;
import acme.QualityRatings;
import acme.ServiceLocator;
import acme.TestDatabase;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requirements and SUTs through the REST dispatcher (behind the licence check: the test fills the session), and the rules they rest on. */
class RequirementSutTest
{
	static TestDatabase database;
	static Server server;
	static HttpClient client;
	static String base;

	/** Test code only: fills the session the way a successful login does. */
	public static class LoginServlet extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response)
		{
			HttpSession session = request.getSession(true);
			Vector teams = new Vector(Arrays.asList(10));
			session.setAttribute("user_id", "10");
			session.setAttribute("user_name", "admin");
			session.setAttribute("localization", new CLocalization("XSTUDIO", "en", "US"));
			session.setAttribute("team_ids", teams);
			session.setAttribute("filtered_team_ids", teams);
			session.setAttribute("timetag_id", 10);
			session.setAttribute("user_rights_actions", new Vector(Arrays.asList(305, 306, 307, 405, 406, 407, 412)));
			session.setAttribute("last_access_time", System.currentTimeMillis());
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		database = new TestDatabase("requirements");
		File conf = Files.createTempDirectory("conf").toFile();
		for (File file : new File("../conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
		File xstudio = new File(conf, "xstudio.conf");
		Files.writeString(xstudio.toPath(), Files.readString(xstudio.toPath()).replace("database.name=xstudio", "database.name=" + database.name));
		System.setProperty("zenrano.conf", conf.getPath());
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/zenrano");
		context.addServlet(new ServletHolder(new CServer()), "/api/*").setInitOrder(1);
		context.addServlet(LoginServlet.class, "/test-login");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/zenrano";
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		client.send(HttpRequest.newBuilder(URI.create(base + "/test-login")).build(), HttpResponse.BodyHandlers.discarding());

		// requirement 1 linked to SUT 1, specification 1 and test 1 (two testcases, one executed on the SUT)
		String[] rows = { "INSERT INTO table_req_int (requirement_id, folder_id, requirement_name) VALUES (1, 1, 'Login works')",
				"INSERT INTO table_req_int_data (data_id, requirement_id, requirement_description, type, priority, status, coverage, revision, risk, risk_usage, risk_complexity, risk_maturity, risk_impact,"
						+ " smart, smart_s, smart_m, smart_a, smart_r, smart_t, invest, invest_i, invest_n, invest_v, invest_e, invest_s, invest_t) VALUES (1, 1, 'A user logs in', 10, 2, 1, 100, 1, 1, 1, 1, 1, 1,"
						+ " 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)",
				"INSERT INTO table_req_int_data_tag VALUES (1, 10)",
				"INSERT INTO table_sut (sut_id, folder_id, sut_name) VALUES (1, 1, 'Release 1')",
				"INSERT INTO table_sut_data (data_id, sut_id, sut_version, coverage, sut_description, revision) VALUES (1, 1, '1.0', 0, 'first', 1)",
				"INSERT INTO table_sut_data_tag VALUES (1, 10)",
				"INSERT INTO table_sut_req (link_id, requirement_id, sut_id, conn_index) VALUES (1, 1, 1, 0)", "INSERT INTO table_sut_req_tag VALUES (1, 10)",
				"INSERT INTO table_spec (specification_id, folder_id, specification_name) VALUES (1, 1, 'Login form')",
				"INSERT INTO table_req_spec (link_id, requirement_id, specification_id, conn_index) VALUES (1, 1, 1, 0)", "INSERT INTO table_req_spec_tag VALUES (1, 10)",
				"INSERT INTO table_test (test_id, folder_id, test_name) VALUES (1, 1, 'Login test')",
				"INSERT INTO table_req_test (link_id, requirement_id, test_id, conn_index) VALUES (1, 1, 1, 0)", "INSERT INTO table_req_test_tag VALUES (1, 10)",
				"INSERT INTO table_case (case_id, test_id, testcase_index, testcase_name, testcase_auth_completed, testcase_dev_completed) VALUES (1, 1, 0, 'good password', 1, 1), (2, 1, 1, 'bad password', 1, 0)",
				"INSERT INTO table_sess (campaign_session_id, sut_id) VALUES (1, 1)",
				"INSERT INTO table_exec (campaign_session_id, case_id, instance_id, testcase_exec_result, timestamp) VALUES (1, 1, 1, 1, 1)" };
		for (String row : rows)
			database.execute(row);
	}

	@AfterAll
	static void stop() throws Exception
	{
		database.close();
		server.stop();
	}

	static String call(String query) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(base + "/api?command=" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void aRequirementAnswersItsLinkedSutSpecificationAndTest() throws Exception
	{
		assertTrue(call("getRequirementsSummary&connectorIndex=0&ids=1").contains("Release 1"));
		assertTrue(call("getLinkedSpecifications&connectorIndex=0&ids=1").contains("Login form"));
		assertTrue(call("getRelatedRequirements&connectorIndex=0&ids=1").contains("Login test"));
		assertTrue(call("getRequirementDetails&connectorIndex=0&requirementId=1&frozen=false").contains("A user logs in"));
	}

	@Test
	void aSutAnswersItsCoverage() throws Exception
	{
		assertTrue(call("getSutsByIds&arg=1").contains("\"id\":1"));
		assertTrue(call("getSutsCoverage&arg=1").contains("Login test"));
		assertTrue(call("getSutItem&strSutId=1&strFrozen=false").contains("Release 1"));
		// one testcase of two is ready for an automated run, both for a manual one
		assertEquals("2:1", ServiceLocator.getSelectEngine().getReadiness(new Vector(Arrays.asList("1"))));
		assertTrue(ServiceLocator.getSelectEngine().getTestcaseResults("1").contains("result=\"1\""));
	}

	@Test
	void aSutIsCoveredWhileItHasLinksAndUncoveredWithout() throws Exception
	{
		CLocalization localization = new CLocalization("XSTUDIO", "en", "US");
		assertEquals(100, ItemStatusUpdater.updateStatus(1, true, localization, "10"));
		assertEquals(100, ItemStatusUpdater.updateStatus(1, true, localization, "10"));
		assertEquals("2", ServiceLocator.getSelectEngine().getSutLatestVersion("1"));
		assertEquals(0, ItemStatusUpdater.updateStatus(1, false, localization, "10"));
		assertEquals("0", CXmlDocumentFactory.getNodeStringValueFromXPath(ServiceLocator.getSelectEngine().getSut("1", false, localization), "/form/formItem[@id='3']/@value"));
	}

	@Test
	void smartScoresAreWeightedAndBanded()
	{
		// default weights 2,3,3,3,3 and limits 200 / 300 / 400
		assertEquals(500, QualityRatings.weightedSmartScore(5, 5, 5, 5, 5));
		assertEquals(286, QualityRatings.weightedSmartScore(5, 0, 5, 5, 0));
		assertEquals(10, QualityRatings.smartQualityCode(450));
		assertEquals(30, QualityRatings.smartQualityCode(250));
		assertEquals(40, QualityRatings.smartQualityCode(150));
		assertEquals(50, QualityRatings.smartQualityCode(50));
		assertNotNull(AppContext.applicationPropsAlt);
	}
}
