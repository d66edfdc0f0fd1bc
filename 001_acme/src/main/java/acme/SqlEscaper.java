package acme;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.zenrano.xcommon.utils.CSqlUtils;

/**
 * Text for hand-built SQL: escaped literals, CLOB parameters, loop statements and the
 * "current revision / current link" conditions (#condition_current_*# placeholders) that join an
 * item or link table to its tag table for one timetag.
 */
public class SqlEscaper
{
	/** text to put between quotes in a statement of the current database type */
	public static String escape(String text)
	{
		if (text == null)
			return "";
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
			text = text.replace("\\", "\\\\");
		return text.replace("'", "''");
	}

	public static Clob toClob(Connection connection, String text) throws SQLException
	{
		Clob clob = connection.createClob();
		clob.setString(1, text);
		return clob;
	}

	/**
	 * tag1 gets value1 in every row; one row per (key, subKey) of a table of tables:
	 * the key goes to keyTag, the sub-key to subKeyTag, the value to valueTag.
	 */
	public static Vector<String> buildLoopStatement(String template, String tag1, String value1, String keyTag, String subKeyTag,
			String valueTag, Hashtable table, String separator)
	{
		Vector keys = new Vector(), subKeys = new Vector(), values = new Vector();
		for (Enumeration e = table.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			Hashtable subTable = (Hashtable) table.get(key);
			for (Enumeration f = subTable.keys(); f.hasMoreElements();)
			{
				Object subKey = f.nextElement();
				keys.add(key);
				subKeys.add(subKey);
				values.add(subTable.get(subKey));
			}
		}
		// the five-column form of CSqlUtils, the last two columns repeating the value column
		return CSqlUtils.computeMultipleStatement(template, tag1, value1, keyTag, keys, subKeyTag, subKeys, valueTag, values,
				valueTag, values, valueTag, values, separator);
	}

	public static String requirementRevisionCondition(Object timetag)
	{
		return revisionCondition("table_req_int", "requirement_id", timetag);
	}

	public static String specificationRevisionCondition(Object timetag)
	{
		return revisionCondition("table_spec", "specification_id", timetag);
	}

	public static String defectRevisionCondition(Object timetag)
	{
		return revisionCondition("table_def_int", "defect_id", timetag);
	}

	public static String currentRevisionSutCondition(Object timetag)
	{
		return revisionCondition("table_sut", "sut_id", timetag);
	}

	public static String buildCurrentRevisionAssetCondition(Object timetag)
	{
		return revisionCondition("table_asset", "asset_id", timetag);
	}

	/** the test table under an alias (e.g. "tt") */
	public static String currentRevisionTestCondition(Object timetag, String alias)
	{
		return " AND " + alias + ".test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id"
				+ " AND table_test_data_tag.tag_id=" + timetag;
	}

	public static String currentRevisionCaseCondition(Object timetag)
	{
		return " AND table_case.case_id=table_case_case_data.case_id" + dataCondition("table_case_case_data", "table_case_data", timetag);
	}

	public static String currentRevisionRcaseCondition(Object timetag)
	{
		return " AND table_rcase.rcase_id=table_rcase_rcase_data.rcase_id" + dataCondition("table_rcase_rcase_data", "table_rcase_data", timetag);
	}

	public static String currentLinkSutReqCondition(Object timetag)
	{
		return linkCondition("table_sut_req", timetag);
	}

	public static String getCurrentSpecificationLinkCondition(Object timetag)
	{
		return linkCondition("table_req_spec", timetag);
	}

	public static String getCurrentTestLinkCondition(Object timetag)
	{
		return linkCondition("table_req_test", timetag);
	}

	public static String currentLinkSpecTestCondition(Object timetag)
	{
		return linkCondition("table_spec_test", timetag);
	}

	/** SUT → requirement → specification → test, each link current */
	public static String conditionCurrentLinkSutReqSpecTest(Object timetag)
	{
		return " AND table_sut_req.requirement_id=table_req_spec.requirement_id AND table_req_spec.specification_id=table_spec_test.specification_id"
				+ currentLinkSutReqCondition(timetag) + getCurrentSpecificationLinkCondition(timetag) + currentLinkSpecTestCondition(timetag);
	}

	/** SUT → requirement → test, each link current */
	public static String conditionCurrentLinkSutReqTest(Object timetag)
	{
		return " AND table_sut_req.requirement_id=table_req_test.requirement_id" + currentLinkSutReqCondition(timetag)
				+ getCurrentTestLinkCondition(timetag);
	}

	private static String revisionCondition(String table, String idColumn, Object timetag)
	{
		return " AND " + table + "." + idColumn + "=" + table + "_data." + idColumn + dataCondition(table + "_data", table + "_data", timetag);
	}

	private static String dataCondition(String linkTable, String dataTable, Object timetag)
	{
		return (linkTable.equals(dataTable) ? "" : " AND " + linkTable + ".data_id=" + dataTable + ".data_id") + " AND " + dataTable
				+ ".data_id=" + dataTable + "_tag.data_id AND " + dataTable + "_tag.tag_id=" + timetag;
	}

	private static String linkCondition(String table, Object timetag)
	{
		return " AND " + table + ".link_id=" + table + "_tag.link_id AND " + table + "_tag.tag_id=" + timetag;
	}
}
