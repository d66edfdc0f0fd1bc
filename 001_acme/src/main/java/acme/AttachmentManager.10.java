package acme;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Hashtable;
import java.util.Vector;

public class AttachmentManager implements ReportExportable{

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		monitored servers
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects monitored servers to a campaign session
	public int addMonitoredServers(String campaignSessionId, Vector monitoredServers) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting monitored servers " + monitoredServers + " to campaign session " + campaignSessionId + "...");

		//deletes the session monitored servers
		if (ServiceLocator.getDjService().deleteSessionMonitoredServers(campaignSessionId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete session monitored servers...");
			return -1;
		}

		//affects the monitored servers to the session
		if (monitoredServers.size() > 0) {

			//for all monitored servers
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_monitor (campaign_session_id, monitored_id) VALUES " +
				"#LOOP_START#(#campaign_session_id#, #monitored_id#)#LOOP_STOP#", "#campaign_session_id#", campaignSessionId, "#monitored_id#", monitoredServers, ",");
			}
			//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_monitor (campaign_session_id, monitored_id) VALUES " +
					"(#campaign_session_id#, #monitored_id#)" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#campaign_session_id#", campaignSessionId, "#monitored_id#", monitoredServers, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_monitor (campaign_session_id, monitored_id) " +
					"#LOOP_START#SELECT #campaign_session_id#, #monitored_id# " +
					"#LOOP_STOP#", "#campaign_session_id#", campaignSessionId, "#monitored_id#", monitoredServers, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSqlBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		test attributes/parameters
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects boolean attributes to a test
	public int addTestBooleanAttrs(Hashtable attributes, String testId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting boolean attributes " + attributes + " to test " + testId + "...");

		//deletes the test boolean attr
		if (ServiceLocator.getDjService().deleteTestBooleanAttrs(testId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete boolean attr...");
			return -1;
		}

		//affects boolean attr to the test
		if (attributes.size() > 0) {

			//for all attributes
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = SqlConditionBuilder.computeMultipleStatement(
				"INSERT INTO table_test_attr_boolean VALUES " +
				"#LOOP_START#(#test_id#, #attr_boolean_id#, #test_attr_boolean#)#LOOP_STOP#", "#test_id#", testId, "#attr_boolean_id#", "#test_attr_boolean#", attributes, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_test_attr_boolean VALUES " +
					"(#test_id#, #attr_boolean_id#, #test_attr_boolean#)" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#test_id#", testId, "#attr_boolean_id#", "#test_attr_boolean#", attributes, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT INTO table_test_attr_boolean " +
					"#LOOP_START#SELECT #test_id#, #attr_boolean_id#, #test_attr_boolean# " +
					"#LOOP_STOP#", "#test_id#", testId, "#attr_boolean_id#", "#test_attr_boolean#", attributes, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSqlBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects integer attributes to a test
	public int addTestIntegerAttrs(Hashtable attributes, String testId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting integer attributes " + attributes + " to test " + testId + "...");

		//deletes the test integer attr
		if (ServiceLocator.getDjService().deleteTestIntegerAttrs(testId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete integer attr...");
			return -1;
		}

		//affects integer attr to the test
		if (attributes.size() > 0) {

			//for all attributes
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = SqlConditionBuilder.computeMultipleStatement(
				"INSERT INTO table_test_attr_integer VALUES " +
				"#LOOP_START#(#test_id#, #attr_integer_id#, '#test_attr_integer#')#LOOP_STOP#", "#test_id#", testId, "#attr_integer_id#", "#test_attr_integer#", attributes, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_test_attr_integer VALUES " +
					"(#test_id#, #attr_integer_id#, '#test_attr_integer#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#test_id#", testId, "#attr_integer_id#", "#test_attr_integer#", attributes, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT INTO table_test_attr_integer " +
					"#LOOP_START#SELECT #test_id#, #attr_integer_id#, '#test_attr_integer#' " +
					"#LOOP_STOP#", "#test_id#", testId, "#attr_integer_id#", "#test_attr_integer#", attributes, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSqlBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects string attributes to a test
	public int addTestStringAttrs(Hashtable attributes, String testId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting string attributes " + attributes + " to test " + testId + "...");

		//deletes the test string attr
		if (ServiceLocator.getDjService().deleteTestStringAttrs(testId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete string attr...");
			return -1;
		}

		//affects string attr to the test
		if (attributes.size() > 0) {

			//for all attributes
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = SqlConditionBuilder.computeMultipleStatement(
				"INSERT INTO table_test_attr_string VALUES " +
				"#LOOP_START#(#test_id#, #attr_string_id#, '#test_attr_string#')#LOOP_STOP#", "#test_id#", testId, "#attr_string_id#", "#test_attr_string#", attributes, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_test_attr_string VALUES " +
					"(#test_id#, #attr_string_id#, '#test_attr_string#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#test_id#", testId, "#attr_string_id#", "#test_attr_string#", attributes, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT INTO table_test_attr_string " +
					"#LOOP_START#SELECT #test_id#, #attr_string_id#, '#test_attr_string#' " +
					"#LOOP_STOP#", "#test_id#", testId, "#attr_string_id#", "#test_attr_string#", attributes, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSqlBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects a test attribute to a string attribute
	public int addTestStringAttribute(String testId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting test to string attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the test string attr to the test
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_test_attr_string VALUES (#test_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#test_id#",testId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlConditionBuilder.escapeSql(attributeValue) + "'"}}),
		"test_id");
	}

	//affects a test attribute to a integer attribute
	public int addTestIntegerAttribute(String testId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting test to integer attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the test integer attr to the test
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_test_attr_integer VALUES (#test_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#test_id#",testId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlConditionBuilder.escapeSql(attributeValue) + "'"}}),
		"test_id");
	}

	//affects a test attribute to a boolean attribute
	public int addTestBooleanAttribute(String testId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting test to boolean attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//boolean stored as 0 or 1
		attributeValue = (attributeValue.equalsIgnoreCase("true")) ? "1" : "0";

		//affects the test boolean attr to the test
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_test_attr_boolean VALUES (#test_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#test_id#",testId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlConditionBuilder.escapeSql(attributeValue) + "'"}}),
		"test_id");
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		exploratory session attributes
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects a exploratory session attribute to a string attribute
	public int addExplStringAttribute(String explId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting exploratory session to string attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the expl attr to the exploratory session
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_expl_attr_string VALUES (#expl_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#expl_id#",explId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlConditionBuilder.escapeSql(attributeValue) + "'"}}),
		"expl_id");
	}

	//affects a exploratory session attribute to a integer attribute
	public int addExplIntegerAttribute(String explId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting exploratory session to integer attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the expl attr to the exploratory session
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_expl_attr_integer VALUES (#expl_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#expl_id#",explId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlConditionBuilder.escapeSql(attributeValue) + "'"}}),
		"expl_id");
	}

	//affects a exploratory session attribute to a boolean attribute
	public int addExplBooleanAttribute(String explId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting exploratory session to boolean attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//boolean stored as 0 or 1
		attributeValue = (attributeValue.equalsIgnoreCase("true")) ? "1" : "0";

		//affects the expl attr to the exploratory session
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_expl_attr_boolean VALUES (#expl_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#expl_id#",explId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlConditionBuilder.escapeSql(attributeValue) + "'"}}),
		"expl_id");
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		testcases parameters
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects boolean parameters to a testcase
	public int addCaseBooleanParams(Hashtable params, String caseId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting boolean params " + params + " to testcase " + caseId + "...");

		//deletes the testcase boolean param
		if (ServiceLocator.getDjService().deleteCaseBooleanParams(caseId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete boolean param...");
			return -1;
		}

		//affects boolean param to the testcase
		if (params.size() > 0) {

			//for all parameters
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = SqlConditionBuilder.computeMultipleStatement(
				"INSERT INTO table_case_param_boolean VALUES " +
				"#LOOP_START#(#case_id#, #param_boolean_id#, #testcase_param_boolean#)#LOOP_STOP#",
				"#case_id#", caseId, "#param_boolean_id#", "#testcase_param_boolean#", params, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_case_param_boolean VALUES " +
					"(#case_id#, #param_boolean_id#, #testcase_param_boolean#)" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual",
					"#case_id#", caseId, "#param_boolean_id#", "#testcase_param_boolean#", params, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT INTO table_case_param_boolean " +
					"#LOOP_START#SELECT #case_id#, #param_boolean_id#, #testcase_param_boolean# " +
					"#LOOP_STOP#",
					"#case_id#", caseId, "#param_boolean_id#", "#testcase_param_boolean#", params, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSqlBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects integer parameters to a testcase
	public int addCaseIntegerParams(Hashtable params, String caseId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting integer params " + params + " to testcase " + caseId + "...");

		//deletes the testcase integer param
		if (ServiceLocator.getDjService().deleteCaseIntegerParams(caseId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete integer param...");
			return -1;
		}

		//affects integer param to the testcase
		if (params.size() > 0) {

			//for all parameters
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = SqlConditionBuilder.computeMultipleStatement(
				"INSERT INTO table_case_param_integer VALUES " +
				"#LOOP_START#(#case_id#, #param_integer_id#, '#testcase_param_integer#')#LOOP_STOP#",
				"#case_id#", caseId, "#param_integer_id#", "#testcase_param_integer#", params, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_case_param_integer VALUES " +
					"(#case_id#, #param_integer_id#, '#testcase_param_integer#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual",
					"#case_id#", caseId, "#param_integer_id#", "#testcase_param_integer#", params, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT INTO table_case_param_integer " +
					"#LOOP_START#SELECT #case_id#, #param_integer_id#, '#testcase_param_integer#' " +
					"#LOOP_STOP#",
					"#case_id#", caseId, "#param_integer_id#", "#testcase_param_integer#", params, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSqlBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects string parameters to a testcase
	public int addCaseStringParams(Hashtable params, String caseId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting string params " + params + " to testcase " + caseId + "...");

		//deletes the testcase string param
		if (ServiceLocator.getDjService().deleteCaseStringParams(caseId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete string param...");
			return -1;
		}

		//affects string param to the testcase
		if (params.size() > 0) {

			//for all parameters
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = SqlConditionBuilder.computeMultipleStatement(
				"INSERT INTO table_case_param_string VALUES " +
				"#LOOP_START#(#case_id#, #param_string_id#, '#testcase_param_string#')#LOOP_STOP#",
				"#case_id#", caseId, "#param_string_id#", "#testcase_param_string#", params, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_case_param_string VALUES " +
					"(#case_id#, #param_string_id#, '#testcase_param_string#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual",
					"#case_id#", caseId, "#param_string_id#", "#testcase_param_string#", params, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = SqlConditionBuilder.computeMultipleStatement(
					"INSERT INTO table_case_param_string " +
					"#LOOP_START#SELECT #case_id#, #param_string_id#, '#testcase_param_string#' " +
					"#LOOP_STOP#",
					"#case_id#", caseId, "#param_string_id#", "#testcase_param_string#", params, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSqlBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		miscellaneous
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//inserts a campaign session in database
	public int insertCampaignSession(String name, String campaignId, String userId, String sutId, String scheduleId,
									 String parentFailedOption, String parentUnknownOption,
									 String monitoringAgentId, String monitoringConfId, String pick) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting campaing session " + name + "...");

		//creates a campaign session
		int sessionId = -1;

		//without schedule
		if (scheduleId == null) {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting campaing session in campaign id " + campaignId + "...");

			//inserts the session
			sessionId = executeSqlQuery((short) 1,
			CSqlUtils.computeStatement(
			"INSERT INTO table_sess (user_id, campaign_id, sut_id, campaign_session_name," +
			"                         campaign_session_startDate, campaign_session_stopDate, campaign_session_status, schedule_id, introduction, conclusion," +
			"                         on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick) VALUES " +
			"(#user_id#, #campaign_id#, #sut_id#, #campaign_session_name#," +
			"         NULL, NULL, #campaign_session_status#, NULL, NULL, NULL," +
			"         #parent_failed_option#, #parent_unknown_option#, #monitoring_agent_id#, #monitoring_conf_id#, #pick#)",
			new String[][]{
			{"#campaign_session_name#","'" + SqlConditionBuilder.escapeSql(name) + "'"},
			{"#campaign_id#",campaignId},
			{"#user_id#",userId},
			{"#sut_id#",sutId},
			{"#campaign_session_status#","'1'"},
			{"#parent_failed_option#",parentFailedOption},
			{"#parent_unknown_option#",parentUnknownOption},
			{"#monitoring_agent_id#",monitoringAgentId},
			{"#monitoring_conf_id#",monitoringConfId},
			{"#pick#",pick}}),
			"campaign_session_id");
		}//with a schedule
		else {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting campaing session in schedule id " + scheduleId + "...");

			//inserts the session
			sessionId = executeSqlQuery((short) 1,
			CSqlUtils.computeStatement(
			"INSERT INTO table_sess (user_id, campaign_id, sut_id, campaign_session_name," +
			"                         campaign_session_startDate, campaign_session_stopDate, campaign_session_status, schedule_id, introduction, conclusion," +
			"                         on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick) VALUES " +
			"(#user_id#, #campaign_id#, #sut_id#,  #campaign_session_name#," +
			"         NULL, NULL, #campaign_session_status#, #schedule_id#, NULL, NULL," +
			"         #parent_failed_option#, #parent_unknown_option#, #monitoring_agent_id#, #monitoring_conf_id#, #pick#)",
			new String[][]{
			{"#campaign_session_name#","'" + SqlConditionBuilder.escapeSql(name) + "'"},
			{"#campaign_id#",campaignId},
			{"#schedule_id#",scheduleId},
			{"#user_id#",userId},
			{"#sut_id#",sutId},
			{"#campaign_session_status#","'1'"},
			{"#parent_failed_option#",parentFailedOption},
			{"#parent_unknown_option#",parentUnknownOption},
			{"#monitoring_agent_id#",monitoringAgentId},
			{"#monitoring_conf_id#",monitoringConfId},
			{"#pick#",pick}}),
			"campaign_session_id");
		}

		//ok
		return sessionId;
	}

	//inserts a schedule in database
	public int insertSchedule(String name, String description, String startDate, String campaignId, String userId, String enabled,
							  String every, String at, String sutId,
							  String parentFailedOption, String parentUnknownOption,
							  String monitoringAgentId, String monitoringConfId, String pick) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting schedule " + name + " in campaign " + campaignId + "...");

		//inserts the schedule
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_sch (" +
		"schedule_name, schedule_description, schedule_nextStartDate," +
		"                        campaign_id, user_id, schedule_enabled, schedule_every," +
		"                        schedule_at, sut_id," +
		"                        on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick) VALUES " +
		"(#schedule_name#, #schedule_description#, #schedule_nextStartDate#," +
		"         #campaign_id#, #user_id#, #schedule_enabled#, #schedule_every#," +
		"         #schedule_at#, #sut_id#," +
		"         #parent_failed_option#, #parent_unknown_option#, #monitoring_agent_id#, #monitoring_conf_id#, #pick#)",
		new String[][]{
		{"#schedule_name#","'" + SqlConditionBuilder.escapeSql(name) + "'"},
		{"#schedule_description#","'" + SqlConditionBuilder.escapeSql(description) + "'"},
		{"#schedule_nextStartDate#",CSqlUtils.dateTime(startDate, AppContext.databaseType)},
		{"#schedule_enabled#",enabled},
		{"#schedule_every#","'" + SqlConditionBuilder.escapeSql(every) + "'"},
		{"#schedule_at#","'" + SqlConditionBuilder.escapeSql(at) + "'"},
		{"#campaign_id#",campaignId},
		{"#user_id#",userId},
		{"#sut_id#",sutId},
		{"#parent_failed_option#",parentFailedOption},
		{"#parent_unknown_option#",parentUnknownOption},
		{"#monitoring_agent_id#",monitoringAgentId},
		{"#monitoring_conf_id#",monitoringConfId},
		{"#pick#",pick}}),
		"schedule_id");
	}

	//inserts a generic defect referencing an external id and returns its id
	public int insertDefect(String externalId, String folderId) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting defect " + externalId + " in folder " + folderId + "...");

		//inserts the defect
		return executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_def_generic (folder_id, external_id) VALUES (#folder_id#, #external_id#)",
		new String[][]{
		{"#external_id#",externalId},
		{"#folder_id#",folderId}}),
		"defect_id");
	}

	//inserts a new defect and its assignees in sql db and returns its id
	public int insertDefectWithAssignees(String name, String folderId, String reporter, Vector assignees) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting defect " + name + " in folder " + folderId + "...");

		//inserts a defect in sql db
		int defectId = executeSqlQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_def_int (folder_id, defect_name, reporter) VALUES (#folder_id#, #defect_name#, #reporter#)",
		new String[][]{
		{"#defect_name#","'" + SqlConditionBuilder.escapeSql(name) + "'"},
		{"#folder_id#",folderId},
		{"#reporter#",reporter}}),
		"defect_id");
		if (defectId < 0) {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "couldn't create defect...");
			return -1;
		}

		//affects assigned to to the defect
		Vector statements = new Vector();
		if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

			//computed statements
			statements = CSqlUtils.computeMultipleStatement(
			"INSERT INTO table_def_int_assigned_to VALUES " +
			"#LOOP_START#(#defect_id#, #assigned_to#)#LOOP_STOP#", "#defect_id#", "" + defectId, "#assigned_to#", assignees, ",");
		}//multiple insert syntax
		else {
			if(AppContext.databaseType == 2) {
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT ALL " +
				"#LOOP_START#INTO table_def_int_assigned_to VALUES " +
				"(#defect_id#, #assigned_to#)" +
				"#LOOP_STOP# " +
				"SELECT * FROM dual", "#defect_id#", "" + defectId, "#assigned_to#", assignees, " ");
			}
			else if(AppContext.databaseType == 3) {
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_def_int_assigned_to " +
				"#LOOP_START#SELECT #defect_id#, #assigned_to# " +
				"#LOOP_STOP#", "#defect_id#", "" + defectId, "#assigned_to#", assignees, "UNION ALL ");
			}
		}
		if (executeSqlBatch((short) 2,statements) < 0) {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "couldn't associate assigned to to the defect...");
			return -1;
		}

		//ok
		return defectId;
	}
}
