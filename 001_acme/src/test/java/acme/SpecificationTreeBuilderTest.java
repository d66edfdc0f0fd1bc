/*
 * Builds the asset, defect, test, SUT, requirement, document and campaign trees through the
 * SpecificationTreeBuilder fetched from ServiceLocator, each from rows the test inserts into a
 * database created once for the class. Assets, integrated defects, tests, SUTs and requirements
 * get a data row tagged 10, the timetag_id of the fake session, and an item without such a tag row
 * is left out of the tree. Folder ids differ per test because rows persist across tests, and
 * AppContext fields set by one test, such as connector types and settings, remain for later ones.
 */
package acme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.conf_properties.CBugTrackingConfProperties;
import com.zenrano.xcommon.conf_properties.CRequirementConfProperties;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A tree's JSON built by the tree builder from the rows of its own database. */
class SpecificationTreeBuilderTest
{
	static TestDatabase db;

	@BeforeAll
	static void start() throws Exception
	{
		db = new TestDatabase("trees");
		// All seven services are registered because the tests fetch the tree builder back from
		// ServiceLocator.
		ServiceLocator.register(new SelectEngine(), new AttachmentManager(), new ThreadUtils(), new SqlDeleteQueries(), new CampaignSessionTransactions(),
				new SpecificationTreeBuilder(), new TuService());
		AppContext.assetRecycleBinFolderId = 1013; // the assets' recycle bin, as the server's start reads it from the creation script
	}

	@AfterAll
	static void stop() throws Exception
	{
		db.close();
	}

	/** the session as a successful login leaves it (test code only) */
	static HttpSession session()
	{
		// The user and the single team are both 10; one Vector serves as both team_ids and
		// filtered_team_ids, and timetag_id 10 is the tag the tests put on their revisions.
		HashMap attributes = new HashMap();
		Vector teams = new Vector(Arrays.asList(10));
		attributes.put("user_id", "10");
		attributes.put("team_ids", teams);
		attributes.put("filtered_team_ids", teams);
		attributes.put("timetag_id", 10);
		attributes.put("localization", new CLocalization("XSTUDIO", "en", "US"));
		attributes.put("user_rights_actions", new Vector());
		// The proxy answers getAttribute from the map and getId with "test"; every other call,
		// setAttribute included, returns null and stores nothing, so a method returning a
		// primitive would throw on unboxing.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
				(proxy, method, args) -> method.getName().equals("getAttribute") ? attributes.get(args[0]) : method.getName().equals("getId") ? "test" : null);
	}

	@Test
	void assetTreeFromRows() throws Exception
	{
		// Lab (20) sits under folder 13 and Racks (21) under Lab, so the single root is Lab with
		// Racks among its children.
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (20, 13, 'Lab', 1, 1, 1), (21, 20, 'Racks', 1, 1, 1)");
		db.execute("INSERT INTO table_asset (asset_id, folder_id, asset_name) VALUES (1, 20, 'Printer <A4>'), (2, 20, 'Old printer')");
		db.execute("INSERT INTO table_asset_data (data_id, asset_id, asset_type_id, revision) VALUES (1, 1, 1, 1), (2, 2, 1, 1)");
		// only the first asset has a revision carrying the session's timetag
		db.execute("INSERT INTO table_asset_data_tag (data_id, tag_id) VALUES (1, 10)");

		JSONArray tree = new JSONArray(ServiceLocator.getSpecificationTreeBuilder().getAssetTree(session()));
		assertEquals(1, tree.length());
		JSONObject lab = tree.getJSONObject(0);
		assertEquals("fl", lab.getString("type"));
		assertEquals("Lab", lab.getString("name"));
		String childs = lab.getJSONArray("childs").toString();
		assertEquals(true, childs.contains("\"Racks\""));
		// The angle brackets in the asset name come out HTML-escaped in the JSON.
		assertEquals(true, childs.contains("Printer &lt;A4&gt;"));
		// Old printer has a data row but no row tagged 10, so it is left out.
		assertEquals(false, childs.contains("Old printer"));
	}

	@Test
	void defectTreeFromRows() throws Exception
	{
		// The path is relative to the working directory, so the run needs a conf folder one level
		// up.
		AppContext.bugTrackingPropsAlt = new CBugTrackingConfProperties("../conf/bugtracking.conf");
		AppContext.bugTrackingConnectorTypes = new short[] {1};
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (30, 7, 'Shop', 1, 1, 1)");
		db.execute("INSERT INTO table_def_int (defect_id, folder_id, defect_name, reporter) VALUES (1, 30, 'Crash on login', 10)");
		db.execute("INSERT INTO table_def_int_data (data_id, defect_id, status, severity, priority, revision) VALUES (1, 1, 10, 3, 2, 1)");
		db.execute("INSERT INTO table_def_int_data_tag (data_id, tag_id) VALUES (1, 10)");

		String tree = ServiceLocator.getSpecificationTreeBuilder().getDefectTree(session(), "", false);
		assertEquals(true, tree.contains("\"name\":\"Crash on login\""), tree);
	}

	@Test
	void genericDefectTreeIsOneJsonArray() throws Exception
	{
		AppContext.bugTrackingPropsAlt = new CBugTrackingConfProperties("../conf/bugtracking.conf");
		AppContext.bugTrackingConnectorTypes = new short[] {2};
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (31, 7, 'Imported', 1, 1, 1)");
		// The generic row holds no name, only external id 42, and the tree is expected to show it
		// as {42}.
		db.execute("INSERT INTO table_def_generic (defect_id, external_id, folder_id) VALUES (5, '42', 31)");

		// With connector types now holding a single type 2, the whole result parses as one JSON
		// array with one root.
		JSONArray tree = new JSONArray(ServiceLocator.getSpecificationTreeBuilder().getDefectTree(session(), "", false));
		assertEquals(1, tree.length());
		assertEquals(true, tree.toString().contains("\"name\":\"{42}\""), tree.toString());
	}

	@Test
	void testTreeWithMoreBugTrackingThanRequirementConnectors() throws Exception
	{
		File conf = File.createTempFile("bugtracking", ".conf");
		conf.deleteOnExit();
		// Two connectors, both Integrated, are declared here, while the requirement settings come
		// from the shared file read next.
		Files.writeString(conf.toPath(), "nb_connectors=2\nselection.0=Integrated\nselection.1=Integrated\n");
		AppContext.bugTrackingPropsAlt = new CBugTrackingConfProperties(conf.getPath());
		AppContext.requirementPropsAlt = new CRequirementConfProperties("../conf/requirement.conf");
		db.execute("INSERT INTO table_category (category_id, category_name) VALUES (2, 'Web')");
		// The folder uses category 2, inserted just above, and hangs under folder 5.
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (50, 5, 'Checkout', 2, 1, 1)");
		db.execute("INSERT INTO table_test (test_id, folder_id, test_name) VALUES (1, 50, 'Pay by card')");
		db.execute("INSERT INTO table_test_data (data_id, test_id, test_type_id, executability, revision, status, test_priority) VALUES (1, 1, 1, 1, 1, 1, 1)");
		db.execute("INSERT INTO table_test_data_tag (data_id, tag_id) VALUES (1, 10)");

		String tree = ServiceLocator.getSpecificationTreeBuilder().getTestTree(session(), "");
		assertEquals(true, tree.contains("Pay by card"), tree);
	}

	@Test
	void sutSearchForADollarSign() throws Exception
	{
		// This folder belongs to company 2, inserted just above, instead of company 1 used by the
		// other folders.
		db.execute("INSERT INTO table_company (company_id, company_name) VALUES (2, 'Shop')");
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (40, 2, 'Releases', 1, 2, 1)");
		db.execute("INSERT INTO table_sut (sut_id, folder_id, sut_name) VALUES (1, 40, 'Till $5')");
		db.execute("INSERT INTO table_sut_data (data_id, sut_id, sut_version, coverage, revision) VALUES (1, 1, '1.0', 0, 1)");
		db.execute("INSERT INTO table_sut_data_tag (data_id, tag_id) VALUES (1, 10)");

		// The search text carries a dollar sign, and the assert checks that the item whose name
		// holds it is still returned.
		String tree = ServiceLocator.getSpecificationTreeBuilder().getSutTree(session(), "plain_text CONTAINS '$5'", false);
		assertEquals(true, tree.contains("Till $5"), tree);
	}

	@Test
	void requirementSearchForADollarSign() throws Exception
	{
		AppContext.requirementPropsAlt = new CRequirementConfProperties("../conf/requirement.conf");
		AppContext.requirementConnectorTypes = new short[] {1};
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (60, 3, 'Billing', 1, 1, 1)");
		db.execute("INSERT INTO table_req_int (requirement_id, folder_id, requirement_name) VALUES (1, 60, 'Fee of $5')");
		db.execute("INSERT INTO table_req_int_data (data_id, requirement_id, coverage, priority, revision, risk, smart, invest, status, type) VALUES (1, 1, 0, 1, 1, 0, 0, 0, 1, 1)");
		db.execute("INSERT INTO table_req_int_data_tag (data_id, tag_id) VALUES (1, 10)");

		String tree = ServiceLocator.getSpecificationTreeBuilder().buildRequirementTree(session(), "plain_text CONTAINS '$5'", false);
		assertEquals(true, tree.contains("Fee of $5"), tree);
	}

	@Test
	void documentSearchForADollarSign() throws Exception
	{
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (70, 11, 'Prices', 1, 1, 1)");
		// Documents are attachment rows of a folder, and no revision or tag row is inserted for
		// them.
		db.execute("INSERT INTO table_folder_attach (attachment_id, folder_id, attachment_name) VALUES (1, 70, 'Offers $5.pdf')");

		String tree = ServiceLocator.getSpecificationTreeBuilder().getDocumentTreeJson(session(), "plain_text CONTAINS '$5'");
		assertEquals(true, tree.contains("Offers $5.pdf"), tree);
	}

	@Test
	void campaignSearchForADollarSign() throws Exception
	{
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (80, 6, 'Sales', 1, 1, 1)");
		// Campaign rows get no data or tag row either.
		db.execute("INSERT INTO table_camp (campaign_id, folder_id, campaign_name) VALUES (1, 80, 'Deals under $5')");

		String tree = ServiceLocator.getSpecificationTreeBuilder().getCampaignTree(session(), "plain_text CONTAINS '$5'");
		assertEquals(true, tree.contains("Deals under $5"), tree);
	}
}
