package acme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.conf_properties.CBugTrackingConfProperties;

import java.lang.reflect.Proxy;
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
		HashMap attributes = new HashMap();
		Vector teams = new Vector(Arrays.asList(10));
		attributes.put("user_id", "10");
		attributes.put("team_ids", teams);
		attributes.put("filtered_team_ids", teams);
		attributes.put("timetag_id", 10);
		attributes.put("localization", new CLocalization("XSTUDIO", "en", "US"));
		attributes.put("user_rights_actions", new Vector());
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
				(proxy, method, args) -> method.getName().equals("getAttribute") ? attributes.get(args[0]) : method.getName().equals("getId") ? "test" : null);
	}

	@Test
	void assetTreeFromRows() throws Exception
	{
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
		assertEquals(true, childs.contains("Printer &lt;A4&gt;"));
		assertEquals(false, childs.contains("Old printer"));
	}

	@Test
	void defectTreeFromRows() throws Exception
	{
		AppContext.bugTrackingPropsAlt = new CBugTrackingConfProperties("../conf/bugtracking.conf");
		AppContext.bugTrackingConnectorTypes = new short[] {1};
		db.execute("INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES (30, 7, 'Shop', 1, 1, 1)");
		db.execute("INSERT INTO table_def_int (defect_id, folder_id, defect_name, reporter) VALUES (1, 30, 'Crash on login', 10)");
		db.execute("INSERT INTO table_def_int_data (data_id, defect_id, status, severity, priority, revision) VALUES (1, 1, 10, 3, 2, 1)");
		db.execute("INSERT INTO table_def_int_data_tag (data_id, tag_id) VALUES (1, 10)");

		String tree = ServiceLocator.getSpecificationTreeBuilder().getDefectTree(session(), "", false);
		assertEquals(true, tree.contains("\"name\":\"Crash on login\""), tree);
	}
}
