/*
 * Runs assets, Gherkin statements and the Excel SUT import against a server on its own database.
 * The tests post requests through a logged-in client, add rows with direct SQL, and check results
 * through SelectEngine or GherkinConverter. Asset and statement tests pull the new id out of the
 * raw response body with a regex. The two Excel tests write a sheet to a temp file with jxl and
 * run ExcelImporter on it directly.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.ExcelImporter;
import acme.ExcelSheetCounter;
import acme.GherkinConverter;
import acme.ServiceLocator;

import com.zenrano.xcommon.CLocalization;

import java.io.File;
import java.net.http.HttpClient;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Assets, Gherkin statements and the Excel SUT import through the REST dispatcher (behind the licence check: the test fills the session). */
class AssetStatementImportTest
{
	static TestServer server;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception
	{
		// The database is named "assets", so this class does not share tables with the other
		// server tests.
		server = new TestServer("assets", "");
		client = server.loggedIn("");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static String call(String query, String body) throws Exception
	{
		// Returns the raw body, so the checks look for text in it instead of parsing JSON.
		return server.call(client, query, body).body();
	}

	static String form(String... values)
	{
		// Builds items numbered from 0, each value in both value and content: form("a") gives
		// {"form":{"formItem":[{"id":0,"name":"f0","value":"a","content":"a"}]}}.
		StringBuffer items = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			items.append(i == 0 ? "" : ",").append("{\"id\":" + i + ",\"name\":\"f" + i + "\",\"value\":\"" + values[i] + "\",\"content\":\"" + values[i] + "\"}");
		return "{\"form\":{\"formItem\":[" + items + "]}}";
	}

	@Test
	void anAssetIsCreatedRenamedAndMovedInTheTree() throws Exception
	{
		// Two folders under folder 13 give the asset a place to be created in and another to move
		// to.
		server.database.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name) VALUES (100, 13, 'Lab'), (101, 13, 'Office')");
		// The asset type is created first, because the asset forms give "Computer" as their type
		// value.
		assertTrue(call("createAssetType", "{\"form\":{\"formItem\":[{\"id\":0,\"value\":\"Computer\"},{\"id\":1,\"value\":\"pc.gif\"}]}}").contains("success"));
		String created = call("createAsset&parentFolderId=100", form("Laptop", "Computer", "3", "per day", "spare"));
		assertTrue(created.contains("\"parentFolderId\":100"), created);
		// The greedy leading .* makes the match the last "id": followed by digits.
		// "parentFolderId" does not match because the case differs. With no match, the body comes
		// back unchanged.
		String id = created.replaceAll(".*\"id\":(\\d+).*", "$1");
		assertTrue(call("getAssetTreeXml", null).contains("Laptop"));
		// the same name again in the same folder is refused
		assertFalse(call("createAsset&parentFolderId=100", form("Laptop", "Computer", "1", "per day", "")).contains("success"));

		// The update form has the asset id as item 0, so every other value sits one place later
		// than in the create form.
		assertTrue(call("updateAsset", form(id, "Laptop 2", "Computer", "4", "per day", "spare")).contains("success"));
		// After one update, the latest version is expected to be "2".
		assertEquals("2", ServiceLocator.getSelectEngine().getLatestVersion(id));
		assertTrue(call("getAssetJson&assetId=" + id, null).contains("Laptop 2"));

		assertTrue(call("moveAssets&assetId=" + id + "&destParentFolderId=101", null).contains("success"));
		// The tree is read with the administrator's session, so it holds every folder.
		String tree = ServiceLocator.getSelectEngine().getSessionAssetTree(sessionOfAdmin());
		assertTrue(tree.matches(".*<folder id=\"101\" name=\"Office\"><asset id=\"" + id + "\" name=\"Laptop 2\".*"), tree);
	}

	/** the tree of the session is the whole tree for the administrator */
	static HttpSession sessionOfAdmin()
	{
		// The proxy returns "10" for any call whose first argument is "user_id", and null for
		// every other call.
		return (HttpSession) java.lang.reflect.Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
				(proxy, method, args) -> "user_id".equals(args[0]) ? "10" : null);
	}

	@Test
	void aStatementIsMergedIntoAnotherAndItsTestsRepointed() throws Exception
	{
		// The description decodes to "the user logs in as {string}"; %7B and %7D are the braces
		// and + is a space.
		String keep = call("createStatement&statementType=1&statementDescription=" + "the+user+logs+in+as+%7Bstring%7D&help=", null).replaceAll(".*\"id\":(\\d+).*", "$1");
		String merge = call("createStatement&statementType=1&statementDescription=" + "the+user+log+in+as+%7Bstring%7D&help=", null).replaceAll(".*\"id\":(\\d+).*", "$1");
		server.database.execute("INSERT INTO table_test (test_id, folder_id, test_name) VALUES (1, 5, 'Login')");
		// The test's template points at the statement to be merged, so the merge has to rewrite
		// it.
		server.database.execute("INSERT INTO table_test_data (data_id, test_id, gherkin_enabled, revision, gherkin_template) VALUES (1, 1, 1, 1, '{\"Features\":[{\"Scenarios\":[{\"statements\":[{\"id\":\"" + merge + "\"}]}]}]}')");
		server.database.execute("INSERT INTO table_test_data_tag VALUES (1, 10)");
		server.database.execute("INSERT INTO table_test_statement VALUES (1, " + merge + ")");
		server.database.execute("INSERT INTO table_test_url (test_data_id, url) VALUES (1, 'http://wiki/login')");

		// statements of another parameter shape cannot be merged
		String other = call("createStatement&statementType=1&statementDescription=the+user+waits+%7Bint%7D+seconds&help=", null).replaceAll(".*\"id\":(\\d+).*", "$1");
		// {int} against {string} is a different parameter shape, so the merge is refused with that
		// message.
		assertTrue(call("mergeStatements&keepStatementId=" + keep + "&mergeStatementId=" + other, null).contains("compatible parameter shape"));

		String merged = call("mergeStatements&keepStatementId=" + keep + "&mergeStatementId=" + merge, null);
		// One test held the merged statement, so one test is reported as updated.
		assertTrue(merged.contains("\"merged\":true") && merged.contains("\"nbTestsUpdated\":1"), merged);
		assertNull(ServiceLocator.getSelectEngine().findDescription(merge));
		// The template now points at the kept statement, and the test's URL is still there after
		// the rewrite.
		assertTrue(((String) ServiceLocator.getSelectEngine().getTestFormValues("1", "10").get("gherkin_template")).contains("\"id\":\"" + keep + "\""));
		assertEquals("http://wiki/login", ServiceLocator.getSelectEngine().getTestFormValues("1", "10").get("url"));
		// a stored statement is matched by a step, its value captured
		assertTrue(GherkinConverter.featuresToJson("Feature: f\nScenario: s\nGiven the user logs in as \"bob\"", 1).contains("\"id\": \"" + keep + "\",\"type\": 1,\"typeStr\": \"Given\",\"values\": [\"bob\"]"));
	}

	@Test
	void theStepsOfASecondFeatureAreConverted() throws Exception
	{
		String json = GherkinConverter.featuresToJson("Feature: one\nScenario: a\nGiven the shop is open\nFeature: two\nScenario: b\nGiven the shop is closed", 1);
		// The pattern requires scenario "b" of the second feature to be followed by a statement
		// with an id.
		assertTrue(json.matches(".*\"name\": \"b\".*\"statements\": \\[\\{\"id\".*"), json);
	}

	@Test
	void aStepTheParserCannotPlaceLeavesTheStatementLinks() throws Exception
	{
		server.database.execute("INSERT INTO table_test (test_id, folder_id, test_name) VALUES (71, 5, 'Checkout')");
		// Statement 7100 is linked to test 71, and the check below expects that link to remain
		// after the parse.
		server.database.execute("INSERT INTO table_test_statement VALUES (71, 7100)");
		// an And with no step before it in its scenario
		GherkinConverter.featuresToJson("Feature: f\nScenario: s\nAnd the cart is empty", 71);
		// The statement's XML still names the test, so the link was left in place.
		assertTrue(ServiceLocator.getSelectEngine().getStatementXmlById("7100").contains("Checkout"));
	}

	@Test
	void anXlsOfSutsIsImportedUnderTheCompanyOfEachRow() throws Exception
	{
		File xls = File.createTempFile("suts", ".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("SUTs", 0);
		// the empty Company cells take the company of the row above
		String[][] rows = {{"Company", "Folder", "Name", "Version", "Description"}, {"North", "Main", "n1", "1", ""}, {"", "Shared", "n2", "1", ""}, {"South", "Main", "s1", "1", ""},
				{"", "Shared", "s2", "1", ""}};
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r, rows[r][c]));
		workbook.write();
		workbook.close();

		// Mode (short) 1 is used, with an empty vector for the fourth argument.
		new ExcelImporter(xls, 0, ExcelSheetCounter.countRows(xls, 0), (short) 1, "10", new Vector(), new CLocalization("XSTUDIO", "en", "US"), "10").importSheet();
		int south = ServiceLocator.getSelectEngine().getIdByValue("table_company", "company_name", "South");
		// Folder "Shared" is looked up under parent "2" and the South company, so s2 must have
		// been filed under South and not North.
		int shared = ServiceLocator.getSelectEngine().findIdByNameInParentAndColumn("table_folder", "folder_name", "Shared", "folder_id_2", "2", "company_id", "" + south);
		assertTrue(ServiceLocator.getSelectEngine().findSutId("s2", "1", "" + shared) > 0);
	}

	@Test
	void anXlsOfSutsIsImported() throws Exception
	{
		File xls = File.createTempFile("suts", ".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("SUTs", 0);
		// The second SUT leaves Company and Folder empty and takes them from the row above.
		String[][] rows = {{"Company", "Folder", "Name", "Version", "Description"}, {"ACME", "QA/Web", "Shop", "1.0", "web shop"}, {"", "", "Back office", "2.1", ""}};
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r, rows[r][c]));
		workbook.write();
		workbook.close();

		// called directly, as AttachmentManager's upload import (importUploadedFile, left out of the build: nothing calls it) would
		ExcelImporter importer = new ExcelImporter(xls, 0, ExcelSheetCounter.countRows(xls, 0), (short) 1, "10", new Vector(Arrays.asList(10)), new CLocalization("XSTUDIO", "en", "US"), "10");
		importer.importSheet();
		// Every row was imported, with no failure counted.
		assertEquals(0, importer.failureCount);
		int shop = ServiceLocator.getSelectEngine().countSutByNameVersion("Shop", "1.0");
		assertTrue(shop > 0 && ServiceLocator.getSelectEngine().countSutByNameVersion("Back office", "2.1") > 0);
		assertTrue(ServiceLocator.getSelectEngine().getIdByValue("table_company", "company_name", "ACME") > 0);

		// mode 1: a SUT already there gets a new version
		ExcelImporter again = new ExcelImporter(xls, 0, ExcelSheetCounter.countRows(xls, 0), (short) 1, "10", new Vector(), new CLocalization("XSTUDIO", "en", "US"), "10");
		again.importSheet();
		// Both SUTs of the sheet were already there, so each got a new version.
		assertEquals(2, again.versionCount);
		// Shop goes from version 1 to "2".
		assertEquals("2", ServiceLocator.getSelectEngine().getSutLatestVersion("" + shop));
	}
}
