package acme;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.Vector;
import org.w3c.dom.NodeList;

public class AttachmentManager implements ReportExportable {

	public int insertChoiceCustomField(String p_cFType, String p_cFSourceType, String p_cFName, String p_cFPossibleValues,
			String p_cFDefaultValue, String p_cFMultipleChoices, String p_cFPosition) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting custom field " + p_cFName + "...");
		
		String v_fieldIdName = "";
		String v_cFSourceTypeName = "";
		String v_cFNameName = "";
		String v_cFPossibleValuesName = "";
		String v_cFDefaultValueName = "";
		String v_cFMultipleChoicesName = "";
		String v_cFPositionName = "";
		
		if (p_cFType.contains("choice")) {
			v_fieldIdName = "cust_choice_id";
			v_cFSourceTypeName = "cust_choice_source_type";
			v_cFNameName = "cust_choice_name";
			v_cFPossibleValuesName = "cust_choice_possible_values";
			v_cFDefaultValueName = "cust_choice_default_value";
			v_cFMultipleChoicesName = "cust_choice_multiple_choices";
			v_cFPositionName = "position";
		}
		
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#, #field4_name#, #field5_name#, #field6_name#) " +
						"VALUES (#field1_value#, #field2_value#, #field3_value#, #field4_value#, #field5_value#, #field6_value#)",
						new String[][] {
							{ "#table_name#", 
								SqlEscaper.escape(p_cFType) },
							{ "#field1_name#", 
								v_cFSourceTypeName },
							{ "#field2_name#", 
								v_cFNameName },
							{ "#field3_name#", 
								v_cFPossibleValuesName },
							{ "#field4_name#", 
								v_cFDefaultValueName },
							{ "#field5_name#", 
								v_cFMultipleChoicesName },
							{ "#field6_name#", 
								v_cFPositionName },
							{ "#field1_value#", 
								p_cFSourceType },
							{ "#field2_value#", 
								"'" + SqlEscaper.escape(p_cFName) + "'" },
							{ "#field3_value#", 
								"'" + SqlEscaper.escape(p_cFPossibleValues) + "'" },
							{ "#field4_value#", 
								"'" + SqlEscaper.escape(p_cFDefaultValue) + "'" },
							{ "#field5_value#", 
								p_cFMultipleChoices },
							{ "#field6_value#", p_cFPosition }
						}),
				v_fieldIdName);
	}

	public int addCustomFieldDefaultValue(String p_cFType, String p_typeId, String p_cFId, String p_cFDefaultValue,
			boolean p_reusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting custom field " + p_cFId + " default value to all objects with value " + p_cFDefaultValue
						+ "...");
		String v_cFDefaultValue = p_cFType.equals("date") ? CSqlUtils.dateTime(p_cFDefaultValue, AppContext.databaseType)
				: "'" + SqlEscaper.escape(p_cFDefaultValue) + "'";
		
		return executeSqlQuery((short) 1, ("INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable) "
				+ "   (" + "     SELECT #cust_id#, data_id, #cust_default_value#, #reusable#" + "     FROM table_#table#_data"
				+ "    )").replaceAll("#type#", p_cFType).replaceFirst("#cust_id#", p_cFId).replaceFirst("#cust_default_value#", v_cFDefaultValue)
						.replaceFirst("#table#", p_typeId).replaceFirst("#reusable#", p_reusable ? "1" : "0"),
				null);
	}

	public int insertCustomFieldValue(String p_cFType, int p_cFId, String p_srcId, String p_cFValue,
			boolean p_reusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting custom field " + p_cFId + " of type " + p_cFType + " to source " + p_srcId
						+ " with value " + p_cFValue + " (resusable=" + p_reusable + ")...");
		String v_query = "";
		if (AppContext.databaseType == 2) {
			v_query = ("MERGE INTO table_cust_#type#_value ttarget USING ("
					+ " \t     SELECT #cust_id# AS custid, #source_id# AS sourceid, #value# AS val, #reusable# AS rusable"
					+ "        FROM dual" + "       ) tsource ON (tsource.custid = ttarget.cust_#type#_id AND tsource.sourceid = ttarget.source_id AND tsource.rusable = ttarget.reusable) WHEN MATCHED THEN"
					+ "   UPDATE SET value = #value# WHEN NOT MATCHED THEN"
					+ "   INSERT (cust_#type#_id, source_id, value, reusable) VALUES (tsource.custid, tsource.sourceid, tsource.val, tsource.rusable)").replaceFirst("#reusable#", p_reusable ? "1" : "0");
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = "INSERT INTO table_cust_#type#_value VALUES (#cust_id#, #source_id#, #value#, #reusable#) ON DUPLICATE KEY UPDATE value=VALUES(value)".replaceFirst("#reusable#", p_reusable ? "1" : "0");
		} else if (AppContext.databaseType == 3) {
			//cannot merge, first delete and then insert
			ServiceLocator.getDjService().resetCustomFieldValues(p_cFType, "" + p_cFId, p_srcId, p_reusable);
			v_query = "INSERT INTO table_cust_#type#_value VALUES (#cust_id#, #source_id#, #value#, #reusable#)".replaceFirst("#reusable#", p_reusable ? "1" : "0");
		}
		
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(v_query.replaceAll("#type#", p_cFType),
						new String[][] { { "#cust_id#", "" + p_cFId }, { "#source_id#", p_srcId },
								{ "#value#", p_cFType.equals("date") ? CSqlUtils.dateTime(p_cFValue, AppContext.databaseType)
										: "'" + SqlEscaper.escape(p_cFValue) + "'" } }),
				null);
		
	}
	
	public int replaceCustomFieldValues(String p_cFType, int p_cFId, String p_srcId, String p_cFValues, boolean p_reusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"replacing custom field " + p_cFId + " of type " + p_cFType + " values on source " + p_srcId
						+ " with values " + p_cFValues + " (reusable=" + p_reusable + ")...");

		ServiceLocator.getDjService().resetCustomFieldValues(p_cFType, "" + p_cFId, p_srcId, p_reusable);
		if (p_cFValues == null || p_cFValues.trim().length() == 0) {
			return 1;
		}
		int v_returnValue = 1;
		// one row per ';'-separated value
		for (String value: p_cFValues.split(";")) {
			String v_cFValue = value.trim();
			if (v_cFValue.length() == 0) continue;
			if (executeSqlQuery((short) 1,
					CSqlUtils.computeStatement(
							"INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable) VALUES (#cust_id#, #source_id#, #value#, #reusable#)".replaceAll("#type#", p_cFType),
							new String[][] { { "#cust_id#", "" + p_cFId }, { "#source_id#", p_srcId },
								{ "#value#", p_cFType.equals("date") ? CSqlUtils.dateTime(v_cFValue, AppContext.databaseType)
										: "'" + SqlEscaper.escape(v_cFValue) + "'" },
								{ "#reusable#", p_reusable ? "1" : "0" }}),
					null) < 0)
			{
				v_returnValue = -1;
			}
		}
		return v_returnValue;
	}
	
	public int copyCustomFieldValues(String p_cFSourceType, String p_cFType, String p_srcId, String p_dstId,
			boolean p_srcReusable, boolean p_dstReusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"copying custom field values of type " + p_cFType + " from data " + p_srcId + " (reusable="
						+ p_srcReusable + ") to " + p_dstId + " (reusable=" + p_dstReusable + ")...");
		String v_query = "";
		if (AppContext.databaseType == 2) {
			if (!p_cFType.equals("user") && !p_cFType.equals("usergroup")) {
				v_query = "MERGE INTO table_cust_#type#_value ttarget USING ("
						+ "     SELECT table_cust_#type#_value.cust_#type#_id AS custid, #copy_data_id# AS sourceid, table_cust_#type#_value.value AS val, #copy_reusable# AS rusable"
						+ "     FROM table_cust_#type#, table_cust_#type#_value"
						+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id"
						+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
						+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
						+ "     AND table_cust_#type#_value.reusable = #source_reusable#" 
						+ "    ) tsource ON (tsource.custid = ttarget.cust_#type#_id AND tsource.sourceid = ttarget.source_id AND tsource.rusable = ttarget.reusable) WHEN MATCHED THEN" 
						+ "   UPDATE SET value = tsource.val WHEN NOT MATCHED THEN"
						+ "   INSERT (cust_#type#_id, source_id, value, reusable) VALUES (tsource.custid, tsource.sourceid, tsource.val, tsource.rusable)";
			} else {
				v_query = "MERGE INTO table_cust_#type#_value ttarget USING ("
						+ "     SELECT table_cust_#type#_value.cust_#type#_id AS custid, #copy_data_id# AS sourceid, table_cust_#type#_value.value AS val, #copy_reusable# AS rusable"
						+ "     FROM table_cust_#type#, table_cust_#type#_value"
						+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id" 
						+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
						+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
						+ "     AND table_cust_#type#_value.reusable = #source_reusable#"
						+ "    ) tsource ON (tsource.custid = ttarget.cust_#type#_id AND tsource.sourceid = ttarget.source_id AND tsource.val = ttarget.value AND tsource.rusable = ttarget.reusable) WHEN NOT MATCHED THEN"
						+ "   INSERT (cust_#type#_id, source_id, value, reusable) VALUES (tsource.custid, tsource.sourceid, tsource.val, tsource.rusable)";
			}

		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = "INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable)"
					+ "    (" + "     SELECT table_cust_#type#_value.cust_#type#_id, #copy_data_id#, table_cust_#type#_value.value, #copy_reusable#"
					+ "     FROM table_cust_#type#, table_cust_#type#_value"
					+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id"
					+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
					+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
					+ "     AND table_cust_#type#_value.reusable = #source_reusable#"
					+ "    ) ON DUPLICATE KEY UPDATE value=VALUES(value)";
		} else if (AppContext.databaseType == 3) {
			v_query = "INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable)"
					+ "     SELECT table_cust_#type#_value.cust_#type#_id, #copy_data_id#, table_cust_#type#_value.value, #copy_reusable#"
					+ "     FROM table_cust_#type#, table_cust_#type#_value"
					+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id"
					+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
					+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
					+ "     AND table_cust_#type#_value.reusable = #source_reusable# ";
		}
		return executeSqlQuery((short) 1,
				v_query.replaceAll("#type#", p_cFType).replaceAll("#source_type#", p_cFSourceType)
						.replaceAll("#copy_data_id#", p_dstId).replaceAll("#source_data_id#", p_srcId)
						.replaceAll("#source_reusable#", p_srcReusable ? "1" : "0")
						.replaceAll("#copy_reusable#", p_dstReusable ? "1" : "0"),
				null);
	}

	public int insertTest(String p_testName, String p_estimatedTime, String p_userId, String p_devId,
			String p_folderId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting test " + p_testName + " in folder " + p_folderId + "...");
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_test (author_id, folder_id, test_name, test_estimatedTime, developer_id)"
								+ " VALUES (#author_id#, #folder_id#, #test_name#, #test_estimatedTime#, #developer_id#)",
						new String[][] { { "#test_name#", "'" + SqlEscaper.escape(p_testName) + "'" },
								{ "#test_estimatedTime#", "'" + p_estimatedTime + "'" }, { "#author_id#", p_userId },
								{ "#developer_id#", p_devId }, { "#folder_id#", p_folderId } }),
				"test_id");
	}

	public int insertTestContent(String p_testId, String p_status, String p_executability, String p_testTypeId, String p_testPriority,
			String p_testCanonicalPath, String p_testDescription, String p_testPrerequisites, String p_additionalInfo, String p_assetRule, String p_testGherkinEnabled, String p_testGherkinTemplate, String p_revision) {
		String v_query = "";
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting test content for test " + p_testId + "...");
		Calendar today = CCalendarUtils.getTimezonedInstance();
		if (AppContext.databaseType == 2) {
			// large texts are passed as bound parameters
			v_query = "INSERT INTO table_test_data (test_id, test_description, test_priority, test_canonicalPath,"
					+ " test_prerequisites, additional_info, date_submitted, " +
					"revision, asset_rule, status, executability, test_type_id, gherkin_enabled, gherkin_template) "
					+ "VALUES (#test_id#, "
					+ "? , #test_priority#, "
					+ "#test_canonicalPath#, ? , "
					+ "? , #date_submitted#, #revision#, #asset_rule#, #status#, #executability#, #test_type_id#, #gherkin_enabled#, ?)";
			return executeInsertWithClob(
					(short) 1, CSqlUtils.computeStatement(v_query,
							new String[][] { { "#test_id#", p_testId }, { "#test_priority#", p_testPriority },
									{ "#test_canonicalPath#", "'" + SqlEscaper.escape(p_testCanonicalPath) + "'" },  
									{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) },
									{ "#asset_rule#", p_assetRule }, { "#status#", p_status }, { "#executability#", p_executability }, { "#test_type_id#", p_testTypeId }, {"#gherkin_enabled#", p_testGherkinEnabled }, { "#revision#", p_revision }}), 
							           "data_id", CTextUtils.removeInvisibleCharacters(p_testDescription), CTextUtils.removeInvisibleCharacters(p_testPrerequisites), CTextUtils.removeInvisibleCharacters(p_additionalInfo), CTextUtils.removeInvisibleCharacters(p_testGherkinTemplate));
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
			v_query = "INSERT INTO table_test_data (test_id, test_description, test_priority, test_canonicalPath,"
					+ " test_prerequisites, additional_info, date_submitted, revision, " +
					"asset_rule, status, executability, test_type_id, gherkin_enabled, gherkin_template) "
					+ "VALUES (#test_id#, "
					+ "#test_description#, #test_priority#, "
					+ "#test_canonicalPath#, #test_prerequisites#, "
					+ "#additional_info#, #date_submitted#, #revision#, " +
					"#asset_rule#, #status#, #executability#, #test_type_id#, #gherkin_enabled#, #gherkin_template#)";
			return executeSqlQuery(
					(short) 1, CSqlUtils.computeStatement(v_query,
							new String[][] { { "#test_id#", p_testId }, { "#test_priority#", p_testPriority },
							        { "#test_canonicalPath#", "'" + SqlEscaper.escape(p_testCanonicalPath) + "'" }, { "#test_description#", "'" + SqlEscaper.escape(p_testDescription) + "'" },
									{ "#test_prerequisites#", "'" + SqlEscaper.escape(p_testPrerequisites) + "'" }, 
									{ "#additional_info#", "'" + SqlEscaper.escape(p_additionalInfo) + "'" }, 
									{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, { "#asset_rule#", p_assetRule },
									{ "#status#", p_status }, { "#executability#", p_executability }, {"#test_type_id#", p_testTypeId }, {"#gherkin_enabled#", p_testGherkinEnabled }, { "#gherkin_template#", "'" + SqlEscaper.escape(p_testGherkinTemplate) + "'" }, { "#revision#", p_revision } }), 
							           "data_id");
		} 
		return -1;
	}

	public int insertTestUrl(String p_testDataId, String p_url) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting test related url for test content " + p_testDataId + "...");
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_test_url (test_data_id, url)"
								+ " VALUES (#test_data_id#, #url#)",
						new String[][] { { "#test_data_id#", p_testDataId }, { "#url#", "'" + SqlEscaper.escape(p_url) + "'" }}),
				"url_id");
	}
	
	public int insertTestCase(String p_testCaseIndex, String p_testCaseName, String p_testCaseDevCompleted,
			String p_testCaseAuthCompleted, String p_testId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting testcase " + p_testCaseName + " in test " + p_testId + "...");
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_case (test_id, testcase_index, testcase_name, testcase_dev_completed, testcase_auth_completed, reusable, rcase_id)"
								+ " VALUES (#test_id#, #testcase_index#, #testcase_name#, #testcase_dev_completed#, #testcase_auth_completed#, 0, 0)",
						new String[][] { { "#testcase_index#", p_testCaseIndex },
								{ "#testcase_name#", "'" + SqlEscaper.escape(p_testCaseName) + "'" },
								{ "#testcase_dev_completed#", p_testCaseDevCompleted },
								{ "#testcase_auth_completed#", p_testCaseAuthCompleted }, { "#test_id#", p_testId } }),
				"case_id");
	}

	public int insertLinkedTestCase(String p_testCaseIndex, String p_testCaseName, String p_testCaseDevCompleted,
			String p_testCaseAuthCompleted, String p_testId, String p_rcaseId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting testcase " + p_testCaseName + " in test " + p_testId + " linked to reusable testcase "
						+ p_rcaseId + "...");
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_case (test_id, testcase_index, testcase_name, testcase_dev_completed, testcase_auth_completed, reusable, rcase_id)"
								+ " VALUES (#test_id#, #testcase_index#, #testcase_name#, #testcase_dev_completed#, #testcase_auth_completed#, 1, #rcase_id#)",
						new String[][] { { "#testcase_index#", p_testCaseIndex },
								{ "#testcase_name#", "'" + SqlEscaper.escape(p_testCaseName) + "'" },
								{ "#testcase_dev_completed#", p_testCaseDevCompleted },
								{ "#testcase_auth_completed#", p_testCaseAuthCompleted }, { "#test_id#", p_testId },
								{ "#rcase_id#", p_rcaseId } }),
				"case_id");
	}

	public int insertReusableTestCase(String p_rcaseFolderId, String p_rcaseName, String p_rcaseDevCompleted, String p_rcaseAuthCompleted) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting reusbale testcase " + p_rcaseName + "...");
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_rcase (folder_id, rcase_name, rcase_dev_completed, rcase_auth_completed)"
								+ " VALUES (#folder_id#, #rcase_name#, #rcase_dev_completed#, #rcase_auth_completed#)",
						new String[][] { { "#folder_id#", p_rcaseFolderId },
								{ "#rcase_name#", "'" + SqlEscaper.escape(p_rcaseName) + "'" },
								{ "#rcase_dev_completed#", p_rcaseDevCompleted },
								{ "#rcase_auth_completed#", p_rcaseAuthCompleted } }),
				"rcase_id");
	}

	public int insertTestCaseContent(String p_tableName, String p_testCaseSteps, String p_testCaseDescription,
			String p_additionalInfo, String p_editorType, String p_revision) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting testcase content...");
		String v_query = "";
		Calendar today = CCalendarUtils.getTimezonedInstance();
		if (AppContext.databaseType == 2) {
			v_query = "INSERT INTO #table_name# (testcase_steps, testcase_description, additional_info, editor_type,"
					+ " date_submitted, revision) VALUES (? , ? , ? , #editor_type#, #date_submitted#, #revision#)";
			return executeInsertWithClob((short) 1, CSqlUtils.computeStatement(v_query.replace("#table_name#", p_tableName), 
					new String[][] {
							{ "#editor_type#", p_editorType }, { "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, { "#revision#", p_revision } }), 
					"data_id", CTextUtils.removeInvisibleCharacters(p_testCaseSteps), CTextUtils.removeInvisibleCharacters(p_testCaseDescription), CTextUtils.removeInvisibleCharacters(p_additionalInfo));
		} else if (AppContext.databaseType == 3) {
			v_query = "INSERT INTO #table_name# (testcase_steps, testcase_description, additional_info, editor_type,"
					+ " date_submitted, revision) VALUES (#testcase_steps#, #testcase_description#, #additional_info#, #editor_type#, #date_submitted#, #revision#)";
			return executeSqlQuery((short) 1, CSqlUtils.computeStatement(v_query.replace("#table_name#", p_tableName), 
					new String[][] { { "#testcase_steps#", "'" + SqlEscaper.escape(p_testCaseSteps) + "'" }, 
					{ "#testcase_description#", "'" + SqlEscaper.escape(p_testCaseDescription) + "'" }, 
					{ "#additional_info#", "'" + SqlEscaper.escape(p_additionalInfo) + "'" }, 
					{ "#editor_type#", p_editorType }, 
					{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, 
					{ "#revision#", p_revision } }), 
					"data_id");
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = "INSERT INTO #table_name# (testcase_steps, testcase_description, additional_info, editor_type, date_submitted, revision)"
					+ " VALUES (#testcase_steps#, #testcase_description#, #additional_info#, #editor_type#, #date_submitted#, #revision#) ON DUPLICATE KEY UPDATE testcase_description=VALUES(testcase_description)";
		} else {
			return -1;
		}
		return executeSqlQuery((short) 1, CSqlUtils.computeStatement(v_query.replace("#table_name#", p_tableName), 
				new String[][] { { "#testcase_steps#", "'" + SqlEscaper.escape(p_testCaseSteps) + "'" }, 
				{ "#testcase_description#", "'" + SqlEscaper.escape(p_testCaseDescription) + "'" }, 
				{ "#additional_info#", "'" + SqlEscaper.escape(p_additionalInfo) + "'" }, 
				{ "#editor_type#", p_editorType }, 
				{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, 
				{ "#revision#", p_revision } }), 
				"data_id");
	}

	public int affectTestCaseContent(String p_testCaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"affecting testcase content " + p_dataId + " to testcase " + p_testCaseId + "...");
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_case_case_data VALUES (#case_id#, #data_id#)",
						new String[][] { { "#data_id#", p_dataId }, { "#case_id#", p_testCaseId } }),
				"case_id");
	}
	
	public int affectReusableTestCaseContent(String p_rcaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"affecting reusable testcase content " + p_dataId + " to reusable testcase " + p_rcaseId + "...");
		return executeSqlQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_rcase_rcase_data VALUES (#rcase_id#, #data_id#)",
						new String[][] { { "#data_id#", p_dataId }, { "#rcase_id#", p_rcaseId } }),
				"rcase_id");
	}
	
	public int reaffectTestCaseContent(String p_testCaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"reaffecting testcase content " + p_dataId + " to testcase " + p_testCaseId + "...");

		NodeList v_linkedTcIdsNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
				CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSuService().getObjectListXml(p_testCaseId)), "//object/@id");
		
		Vector<Integer> v_refreshCaseIds = new Vector<Integer>();
		
		for (int i = 0; i < v_linkedTcIdsNodes.getLength(); i++) {
			int v_tcId = Integer.parseInt(v_linkedTcIdsNodes.item(i).getNodeValue());
			v_refreshCaseIds.add(Integer.valueOf(v_tcId));
		}
		
		int v_caseId = Integer.parseInt(p_testCaseId);
		if (!v_refreshCaseIds.contains(v_caseId)) {
			v_refreshCaseIds.add(Integer.valueOf(v_caseId));
		}
		
		Vector v_query = new Vector<>();
		if (AppContext.databaseType == 2) {
			v_query = CSqlUtils.computeMultipleStatement("INSERT ALL #LOOP_START#INTO table_case_case_data VALUES (#case_id#, #data_id#)#LOOP_STOP# SELECT * FROM dual",
	        		"#data_id#", p_dataId, "#case_id#", v_refreshCaseIds, " ");
		} else if (AppContext.databaseType == 3) {
			v_query = CSqlUtils.computeMultipleStatement("INSERT INTO table_case_case_data #LOOP_START#SELECT #case_id#, #data_id# #LOOP_STOP#",
	        		"#data_id#", p_dataId, "#case_id#", v_refreshCaseIds, "UNION ALL ");
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = CSqlUtils.computeMultipleStatement("INSERT INTO table_case_case_data VALUES #LOOP_START#(#case_id#, #data_id#)#LOOP_STOP#",
	        		"#data_id#", p_dataId, "#case_id#", v_refreshCaseIds, ",");
		}
		return executeSqlBatch((short) 2, v_query);
	}
}
