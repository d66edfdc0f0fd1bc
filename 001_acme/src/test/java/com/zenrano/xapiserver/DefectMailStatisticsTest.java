/*
 * Tests the server's defect handling end to end. Defects are created through
 * createDefectInParentFolder with a JSON form, the notification mails are caught by an in-process
 * GreenMail SMTP server, and results are checked both in the HTTP answers and directly in the
 * database. All tests share one TestServer, one logged-in HttpClient and one GreenMail mailbox.
 * start points the server at GreenMail's port and turns on the bug-creation and found-in-change
 * notifications before logging in. The daily statistics run is started directly and polled until
 * its rows appear.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.ServiceLocator;
import acme.StatsActions;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpClient;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Defects (with their mails received by GreenMail), similar defects and the daily statistics run, behind the licence check. */
class DefectMailStatisticsTest
{
	/**
	 * withPerMethodLifecycle(false) keeps one GreenMail server for the whole class, so received
	 * messages pile up across tests. dynamicPort picks a free port, which start reads back and
	 * passes to the server as smtp.port.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);
	/**
	 * Shared by every test. The platform test restarts it and then replaces client too, so later
	 * tests use the new session.
	 */
	static TestServer server;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception
	{
		// Extra settings are passed as key=value lines joined by \n: the SMTP port and the two
		// notification switches that make creating a defect and linking it to a SUT send mail.
		server = new TestServer("defects", "smtp.port=" + greenMail.getSmtp().getPort() + "\nemail_notification.bug_creation_enabled=true\n"
				+ "email_notification.bug_found_in_change_enabled=true");
		// User 10 gets this address because the mail assertions expect it as the recipient of the
		// creation notice.
		server.database.execute("UPDATE table_user SET user_email = 'admin@127.0.0.1' WHERE user_id = 10");
		client = server.loggedIn("");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/** platformAndOs: the custom items 8 and 9, when given */
	static String createDefect(String name, String description, String... platformAndOs) throws Exception
	{
		// The form is built by plain string concatenation, so name and description must hold no
		// quotes or backslashes. When platformAndOs is empty, items 8 and 9 are left out. When it
		// is given, it needs at least two elements, or platformAndOs[1] throws
		// ArrayIndexOutOfBoundsException.
		String body = "{\"form\":{\"formItem\":[{\"id\":1,\"value\":\"" + name + "\"},{\"id\":2,\"content\":\"" + description + "\"},{\"id\":3,\"value\":\"10\"},"
				+ (platformAndOs.length == 0 ? "" : "{\"id\":8,\"value\":\"" + platformAndOs[0] + "\"},{\"id\":9,\"value\":\"" + platformAndOs[1] + "\"},")
				+ "{\"id\":4,\"value\":\"3\"},{\"id\":5,\"value\":\"2\"},{\"id\":6,\"content\":\"\"},{\"id\":7,\"value\":\"\"}]}}";
		// Every defect made here lands in folder 7, which the statistics test counts on when it
		// reads history rows for folder_id = 7.
		String created = server.call(client, "createDefectInParentFolder&parentFolderId=7", body).body();
		assertTrue(created.contains("\"result\":\"success\""), created);
		// The greedy .* keeps the last "id":digits in the answer, so {"result":"success","id":42}
		// gives "42". Because . does not match line breaks, an answer spread over several lines
		// would not collapse to the id.
		return created.replaceAll(".*\"id\":(\\d+).*", "$1");
	}

	@Test
	void aDefectIsCreatedMailedLinkedAndFoundSimilar() throws Exception
	{
		String id = createDefect("Crash when the login page opens", "the browser crashes when the login page of the shop opens");
		// Waits up to 10 seconds until at least one message in total has arrived in the class-wide
		// mailbox.
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		// Index 0 expects the creation mail of this defect to be the first message the shared
		// mailbox received.
		MimeMessage created = greenMail.getReceivedMessages()[0];
		// The subject carries the new defect id in brackets, followed by the defect name.
		assertEquals("[XStudio Bug Creation] [" + id + "] Crash when the login page opens", created.getSubject());
		assertEquals("admin@127.0.0.1", created.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(created).contains("Reporter: admin"), GreenMailUtil.getBody(created));
		// getContent returns the HTML body, which must hold a link to the web client's address.
		assertTrue(created.getContent().toString().contains("<a href=\"http://127.0.0.1:8080/zenrano/xstudio.web\">"), created.getContent().toString());

		// linked to the SUT it was found in: the links list it, the change is mailed to the user who made it
		server.database.execute("INSERT INTO table_sut (sut_id, folder_id, sut_name) VALUES (50, 2, 'Shop')");
		// Linking the defect to SUT 50 triggers the found-in-change notification, which is the
		// second mail awaited below.
		assertTrue(server.call(client, "assignFoundInSut&bugId=" + id + "&sutId=50", null).body().contains("success"));
		assertTrue(server.call(client, "getBugLinks&bugId=" + id, null).body().contains("Shop"));
		assertTrue(greenMail.waitForIncomingEmail(10000, 2));
		assertTrue(greenMail.getReceivedMessages()[1].getSubject().contains("[" + id + "] Crash when the login page opens"));
		// The change mail copies a fixed sender address in CC. Arrays.toString renders the single
		// recipient as "[address]".
		assertEquals("[xstudio@127.0.0.1]", Arrays.toString(greenMail.getReceivedMessages()[1].getRecipients(Message.RecipientType.CC)));

		// A second defect whose name and description nearly match the first, so getSimilarBugs on
		// the first must list it.
		String other = createDefect("Crash when the login page opens twice", "the browser crashes when the login page of the shop opens twice");
		String similar = server.call(client, "getSimilarBugs&bugId=" + id, null).body();
		assertTrue(similar.contains("\"id\":" + other), similar);
		// A bugId that is not a number gets an answer that names the bugId parameter, not a result
		// list.
		assertTrue(server.call(client, "getSimilarBugs&bugId=x", null).body().contains("bugId"));
	}

	@Test
	void theDailyStatisticsRunWritesTheDefectHistoryAndTheSutCoverage() throws Exception
	{
		// Ensures folder 7 has at least one defect, so the statistics run has data to write for
		// it.
		createDefect("Statistics defect", "counted");
		server.database.execute("INSERT INTO table_sut (sut_id, folder_id, sut_name) VALUES (51, 2, 'Statistics SUT')");
		// as DailyProcessWorker runs it once the scheduled time has passed: one record per history type for the defect folder
		StatsActions.cleanAndStartStats();
		// Polls every 100 ms, at most 100 times (about 10 seconds), until the run has written four
		// history rows for connector 0 and folder 7. The assertion that follows then reports the
		// real count if the wait ran out.
		for (int i = 0; i < 100 && count("table_def_hist WHERE conn_index = 0 AND folder_id = 7") < 4; i++)
			Thread.sleep(100);
		assertEquals(4, count("table_def_hist WHERE conn_index = 0 AND folder_id = 7"));
		// Concatenating with "" turns the first value of the type-1 rows into text. That row's
		// stat is XML grouped by user, then status, then severity.
		String byAssigneeAndSeverity = "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT stat FROM table_def_hist WHERE type = 1").get(0);
		assertTrue(byAssigneeAndSeverity.startsWith("<user name=\"admin\"><status name=\"10\"><severity name=\"3\" nb=\""), byAssigneeAndSeverity);
		// then, without a user session, the coverage of each SUT
		for (int i = 0; i < 100 && count("table_sut_stat WHERE type = 11 AND id = 51") < 1; i++)
			Thread.sleep(100);
		// SUT 51 has no links, so every coverage figure the run stores for it is 0.0.
		assertEquals("<coverage n1=\"0.0\" n2=\"0.0\" n3=\"0.0\"/>", "" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT stat FROM table_sut_stat WHERE id = 51").get(0));
		// the stored history of the folder, as a whole and for a user; a folder id that is no number is refused
		String stats = server.call(client, "getDefectFolderStats&folderId=7", null).body();
		// value_10 is compared with a live count of folder 7's defects, so the check holds however
		// many defects earlier tests created there.
		assertTrue(stats.contains("\"assignedTo\": [\"admin\"]") && stats.contains("\"value_10\": " + count("table_def_int WHERE folder_id = 7") + "}"), stats);
		assertTrue(server.call(client, "getDefectFolderStatsForUser&folderId=7&username=admin", null).body().contains("\"dataProvider\": [{\"date\""));
		// A folderId that is not a number gets an answer that names the folderId parameter.
		assertTrue(server.call(client, "getDefectFolderStats&folderId=x", null).body().contains("folderId"));
	}

	@Test
	void aDefectTakesAPlatformAndAnOperatingSystem() throws Exception
	{
		// the lists are read when the server starts
		server.database.execute("INSERT INTO table_platform (platform_name) VALUES ('Linux'), ('Windows')");
		// The platform and OS lists are loaded only at start-up, so the restart below is needed
		// before new defects can pick these names.
		server.database.execute("INSERT INTO table_os (os_name) VALUES ('Debian'), ('Windows 11')");
		// The restart drops the old session, so a new logged-in client replaces the shared one.
		server.restart();
		client = server.loggedIn("");
		String linux = createDefect("Menu hidden", "the menu is hidden", "Linux", "Debian");
		String windows = createDefect("Menu cut", "the menu is cut", "Windows", "Windows 11");
		// a platform not in the list leaves the defect without one
		String unknown = createDefect("Menu moved", "the menu moved", "Solaris", "Debian");
		// The LEFT JOINs keep a defect whose platform id matched nothing, so it shows null.
		// Ordering by defect id follows creation order: Linux, Windows, unknown.
		assertEquals("[[Linux, Debian], [Windows, Windows 11], [null, Debian]]", "" + ServiceLocator.getSelectEngine().queryVector((short) 11, "SELECT platform_name, os_name FROM table_def_int_data d "
				+ "LEFT JOIN table_platform p ON p.platform_id = d.platform_id LEFT JOIN table_os o ON o.os_id = d.os_id WHERE d.defect_id IN (" + linux + "," + windows + "," + unknown + ") ORDER BY d.defect_id"));
		// renamed through the form their getter answers: platform, operating system and reproducibility stay
		server.database.execute("UPDATE table_def_int_data SET reproducibility = 20 WHERE defect_id = " + linux);
		for (String id : new String[] {linux, windows})
		{
			// The getter's answer is sent back unchanged to updateDefect except for the text swap.
			// replace is case-sensitive, so only the capitalised "Menu" in the names becomes "Side
			// menu", and the descriptions stay as they were.
			String answer = server.call(client, "updateDefect", server.call(client, "getBugFromConnector&bugId=" + id + "&frozen=false", null).body().replace("Menu", "Side menu")).body();
			assertTrue(answer.contains("\"result\":\"success\""), answer);
		}
		// Revision 2 is the data row written by the update. The reproducibility of 20 set directly
		// on the Linux defect must carry over, while the Windows defect keeps 10.
		assertEquals("[[Side menu hidden, Linux, Debian, 20], [Side menu cut, Windows, Windows 11, 10]]", "" + ServiceLocator.getSelectEngine().queryVector((short) 11, "SELECT defect_name, platform_name, os_name, reproducibility "
				+ "FROM table_def_int i JOIN table_def_int_data d ON d.defect_id = i.defect_id AND d.revision = 2 LEFT JOIN table_platform p ON p.platform_id = d.platform_id LEFT JOIN table_os o ON o.os_id = d.os_id "
				+ "WHERE i.defect_id IN (" + linux + "," + windows + ") ORDER BY i.defect_id"));
	}

	@Test
	void theFolderHistoryOfADomainUserIsValidJson() throws Exception
	{
		// a history as the daily run writes it, for a user of a Windows domain
		for (int type = 1; type <= 4; type++)
			server.database.execute("INSERT INTO table_def_hist (folder_id, conn_index, date_submitted, stat, type) VALUES (90, 0, NOW(), "
					+ "'<user name=\"CORP\\\\jdoe\"><status name=\"10\"><severity name=\"3\" nb=\"1\"/><priority name=\"2\" nb=\"1\"/></status></user>', " + type + ")");
		// The stored user name holds a backslash, so the answer is valid JSON only if the server
		// escapes it. The expected Java literal "CORP\\jdoe" is the name with a single backslash.
		String stats = server.call(client, "getDefectFolderStats&folderId=90", null).body();
		// The rows for folder 90 are deleted before the assertion, so a failing check does not
		// leave them behind for other tests.
		server.database.execute("DELETE FROM table_def_hist WHERE folder_id = 90");
		assertEquals("CORP\\jdoe", new JSONObject(stats).getJSONObject("list").getJSONArray("assignedTo").getString(0), stats);
	}

	@Test
	void defectsDeletedWithoutMovingThemToTheTrashAnswerSuccess() throws Exception
	{
		// A bare defect row with no data or history rows, deleted without going to the trash.
		server.database.execute("INSERT INTO table_def_int (defect_id, folder_id, defect_name) VALUES (900, 91, 'Duplicate')");
		String answer = server.call(client, "deleteBugsWithOption&bugIds=900&moveToTrash=false", null).body();
		assertEquals("success", new JSONObject(answer).getString("result"), answer);
	}

	@Test
	void aFollowerRemovalWithoutItsIdIsNoSuccess() throws Exception
	{
		server.database.execute("INSERT INTO table_def_int (defect_id, folder_id, defect_name) VALUES (910, 91, 'Followed')");
		server.database.execute("INSERT INTO table_def_int_ccemails VALUES (910, 10)");
		// The call names only the defect, not the follower to remove. It must not report success,
		// and the follower row must still be there.
		String answer = server.call(client, "unlinkBugsFromItem&bugIds=910", null).body();
		assertNotEquals("success", new JSONObject(answer).getString("result"), answer);
		assertEquals(1, count("table_def_int_ccemails WHERE defect_id = 910"));
	}

	static int count(String tableAndCondition) throws Exception
	{
		// Builds "SELECT COUNT(*) FROM " + the argument, so the argument is a table name
		// optionally followed by WHERE. The first value of the result is parsed as an int.
		return Integer.parseInt("" + ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT COUNT(*) FROM " + tableAndCondition).get(0));
	}
}
