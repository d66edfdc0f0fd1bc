package acme;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Inserts rows and link records using SQL templates whose #name# tokens are replaced through
 * CSqlUtils, with the syntax chosen by AppContext.dbType. Ids go into the SQL unquoted, so methods
 * return -1 when one fails isNumeric. Text values are escaped and wrapped in single quotes.
 */
public class AttachmentManager implements ReportExportable {
	
	public int reaffectReusableContent(String p_rcaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "reaffecting reusable testcase content " + p_dataId + " to testcase " + p_rcaseId + "...");
		Vector l_casesId = new Vector();
		// p_rcaseId is parsed here before any check, so it must be a plain integer string or this
		// throws NumberFormatException. Only p_dataId goes through isNumeric.
		l_casesId.add(Integer.valueOf(Integer.parseInt(p_rcaseId)));
		if (!isNumeric(p_dataId)) {
			return -1;
		}
		Vector l_queries = new Vector();
		// Each dialect needs its own multi-row form, and the separator passed last must fit it.
		// The forms are a comma between value tuples, a space between INTO clauses closed by
		// SELECT * FROM dual, or UNION ALL between SELECT rows.
		if (AppContext.dbType == 1 || AppContext.dbType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_rcase_rcase_data VALUES #LOOP_START#(#rcase_id#, #data_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#data_id#", p_dataId, "#rcase_id#", l_casesId, ",");
		}
		else if (AppContext.dbType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL #LOOP_START#INTO table_rcase_rcase_data VALUES (#rcase_id#, #data_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#data_id#", p_dataId, "#rcase_id#", l_casesId, " ");
		}
		else if (AppContext.dbType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_rcase_rcase_data #LOOP_START#SELECT #rcase_id#, #data_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#data_id#", p_dataId, "#rcase_id#", l_casesId, "UNION ALL ");
		}
		return this.executeSqlBatch((short) 2, l_queries);
	}

	
	public int affectStringParam(String p_caseId, String p_paramId, String p_paramValue) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting testcase to string param " + p_paramId + " with value \"" + p_paramValue + "\"...");
		if (!isNumeric(p_caseId, p_paramId)) {
			return -1;
		}
		// The ids are inserted unquoted and are checked above. The value is escaped and always
		// sent as a quoted string literal.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_case_param_string VALUES (#case_id#, #param_id#, #param_value#)",
			new String[][]{{"#case_id#", p_caseId}, 
									{"#param_id#", p_paramId}, 
									{"#param_value#", "'" + SqlConditionBuilder.escapeSql(p_paramValue) + "'"}});
		return this.executeSqlQuery((short) 1, l_statement, "case_id");
	}
	
	
	public int affectIntegerParam(String p_caseId, String p_paramId, String p_paramValue) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting testcase to integer param " + p_paramId + " with value \"" + p_paramValue + "\"...");
		if (!isNumeric(p_caseId, p_paramId)) {
			return -1;
		}
		// The value is not checked as a number here. Like the string variant, it is sent as an
		// escaped, quoted literal.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_case_param_integer VALUES (#case_id#, #param_id#, #param_value#)",
			new String[][]{{"#case_id#", p_caseId}, 
									{"#param_id#", p_paramId}, 
									{"#param_value#", "'" + SqlConditionBuilder.escapeSql(p_paramValue) + "'"}});
		return this.executeSqlQuery((short) 1, l_statement, "case_id");
	}
	
	
	public int affectBooleanParam(String p_caseId, String p_paramId, String p_paramValue) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting testcase to boolean param " + p_paramId + " with value \"" + p_paramValue + "\"...");
		if (!isNumeric(p_caseId, p_paramId)) {
			return -1;
		}
		String l_value = "0";
		// Only a case-insensitive "true" maps to 1. "TRUE" becomes 1, while "yes", "1" or ""
		// become 0. A null value throws NullPointerException here.
		if (p_paramValue.equalsIgnoreCase("true")) {
			l_value = "1";
		}
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_case_param_boolean VALUES (#case_id#, #param_id#, #param_value#)",
			new String[][]{{"#case_id#", p_caseId}, 
									{"#param_id#", p_paramId}, 
									{"#param_value#", "'" + SqlConditionBuilder.escapeSql(l_value) + "'"}});
		return this.executeSqlQuery((short) 1, l_statement, "case_id");
	}
	
	
	public int insertExplSession(String p_explName, String p_sutId, String p_testerId, String p_folderId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting exploratory session " + p_explName + " in folder " + p_folderId + "...");
		if (!isNumeric(p_sutId, p_testerId, p_folderId)) {
			return -1;
		}
		// The status column is always inserted as 1. Only the three ids are checked; the name is
		// escaped and quoted.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_expl (expl_name, folder_id, sut_id, tester_id, status) VALUES (#expl_name#, #folder_id#, #sut_id#, #tester_id#, 1)",
			new String[][]{{"#expl_name#", "'" + SqlConditionBuilder.escapeSql(p_explName) + "'"}, 
									{"#sut_id#", p_sutId}, 
									{"#tester_id#", p_testerId}, 
									{"#folder_id#", p_folderId}});
		return this.executeSqlQuery((short) 1, l_statement, "expl_id");
	}
	
	
	public int insertExplContent(String p_explId, String p_priorityId, String p_charter, String p_notes, String p_percentSetup, String p_percentExec, String p_percentReport, String p_percentOther, String p_cumulRuntime, String p_revision) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting expl content for expl " + p_explId + "...");
		// The priority, percentages, runtime and revision go into the SQL unquoted, so each must
		// pass isNumeric. Charter and notes are not checked.
		if (!isNumeric(p_explId, p_priorityId, p_percentSetup, p_percentExec, p_percentReport, p_percentOther, p_cumulRuntime, p_revision)) {
			return -1;
		}
		// A single calendar reading supplies date_submitted, which CSqlUtils.dateTime formats for
		// the current dbType.
		Calendar l_cal = CCalendarUtils.getTimezonedInstance(); 
		if (AppContext.dbType == 1 || AppContext.dbType == 4 || AppContext.dbType == 3) {
			String l_realStatement = CSqlUtils.computeStatement("INSERT INTO table_expl_data (expl_id, priority, charter, notes, percent_setup, percent_exec, percent_report, percent_other, cumul_runtime, date_submitted, revision) VALUES (#expl_id#, #priority#, #charter#, #notes#, #percent_setup#, #percent_exec#, #percent_report#, #percent_other#, #cumul_runtime#, #date_submitted#, #revision#)",
				new String[][]{{"#expl_id#", p_explId}, 
									{"#priority#", p_priorityId}, 
									{"#charter#", "'" + SqlConditionBuilder.escapeSql(p_charter) + "'"}, 
									{"#notes#", "'" + SqlConditionBuilder.escapeSql(p_notes) + "'"}, 
									{"#percent_setup#", p_percentSetup}, 
									{"#percent_exec#", p_percentExec}, 
									{"#percent_report#", p_percentReport}, 
									{"#percent_other#", p_percentOther}, 
									{"#cumul_runtime#", p_cumulRuntime}, 
									{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(l_cal), AppContext.dbType)}, 
									{"#revision#", p_revision}});
			return this.executeSqlQuery((short) 1, l_realStatement, "data_id");
		}
		else if (AppContext.dbType == 2) {
			// charter and notes are bound to the two placeholders
			String l_realStatement = CSqlUtils.computeStatement("INSERT INTO table_expl_data (expl_id, priority, charter, notes, percent_setup, percent_exec, percent_report, percent_other, cumul_runtime, date_submitted, revision) VALUES (#expl_id#, #priority#, ? , ? , #percent_setup#, #percent_exec#, #percent_report#, #percent_other#, #cumul_runtime#, #date_submitted#, #revision#)",
				new String[][]{{"#expl_id#", p_explId}, 
									{"#priority#", p_priorityId}, 
									{"#percent_setup#", p_percentSetup}, 
									{"#percent_exec#", p_percentExec}, 
									{"#percent_report#", p_percentReport}, 
									{"#percent_other#", p_percentOther}, 
									{"#cumul_runtime#", p_cumulRuntime}, 
									{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(l_cal), AppContext.dbType)}, 
									{"#revision#", p_revision}});
			// Charter and notes are passed in the order of the two ? placeholders, charter first,
			// with invisible characters removed. In this branch they are not escaped and quoted
			// into the SQL text as in the other branch.
			return this.executeInsertWithClob((short) 1, l_realStatement, "data_id", CTextUtils.removeInvisibleCharacters(p_charter), CTextUtils.removeInvisibleCharacters(p_notes));
		}
		// Any other dbType inserts nothing and returns -1.
		return -1;
	}
	
	public int insertFolderInFolder(String p_folderName, String p_folderId2, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting folder " + p_folderName + " in folder " + p_folderId2 + "...");
		if (!isNumeric(p_folderId2)) {
			return -1;
		}
		// Only the parent folder id is checked and inserted unquoted. The name and description are
		// escaped and quoted, and the category, company and project columns are fixed at 1.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, 1, 1, 1, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlConditionBuilder.escapeSql(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#folder_description#", "'" + SqlConditionBuilder.escapeSql(p_description) + "'"}});
		return this.executeSqlQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertFolderInCategory(String p_folderName, String p_folderId2, String p_categoryId, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting folder " + p_folderName + " in category " + p_categoryId + "...");
		if (!isNumeric(p_folderId2, p_categoryId)) {
			return -1;
		}
		// Same as insertFolderInFolder, except the category id comes from the caller and must be
		// numeric.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, #category_id#, 1, 1, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlConditionBuilder.escapeSql(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#category_id#", p_categoryId}, 
									{"#folder_description#", "'" + SqlConditionBuilder.escapeSql(p_description) + "'"}});
		return this.executeSqlQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertFolderInCompany(String p_folderName, String p_folderId2, String p_companyId, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting folder " + p_folderName + " in company " + p_companyId + "...");
		if (!isNumeric(p_folderId2, p_companyId)) {
			return -1;
		}
		// Same as insertFolderInFolder, except the company id comes from the caller and must be
		// numeric.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, 1, #company_id#, 1, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlConditionBuilder.escapeSql(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#company_id#", p_companyId}, 
									{"#folder_description#", "'" + SqlConditionBuilder.escapeSql(p_description) + "'"}});
		return this.executeSqlQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertProjectFolder(String p_folderName, String p_folderId2, String p_projectId, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting project (" + p_projectId + ") folder " + p_folderName + " in folder " + p_folderId2 + "...");
		if (!isNumeric(p_folderId2, p_projectId)) {
			return -1;
		}
		// Same as insertFolderInFolder, except the project id comes from the caller and must be
		// numeric.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, 1, 1, #project_id#, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlConditionBuilder.escapeSql(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#project_id#", p_projectId}, 
									{"#folder_description#", "'" + SqlConditionBuilder.escapeSql(p_description) + "'"}});
		return this.executeSqlQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertCampaign(String p_campaignName, String p_folderId, String p_campDescr, String p_parallelExec) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting campaign " + p_campaignName + " in folder " + p_folderId + "...");
		// p_parallelExec is inserted unquoted, so like the folder id it must be numeric.
		if (!isNumeric(p_folderId, p_parallelExec)) {
			return -1;
		}
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_camp (folder_id, campaign_name, campaign_description, parallel_execution) VALUES (#folder_id#, #campaign_name#, #campaign_description#, #parallel_execution#)",
			new String[][]{{"#campaign_name#", "'" + SqlConditionBuilder.escapeSql(p_campaignName) + "'"}, 
									{"#folder_id#", p_folderId}, 
									{"#campaign_description#", "'" + SqlConditionBuilder.escapeSql(p_campDescr) + "'"}, 
									{"#parallel_execution#", p_parallelExec}});
		return this.executeSqlQuery((short) 1, l_statement, "campaign_id");
	}
	
	public int insertCampaignSessionAgent(String p_campSessionId, String p_agent) {
		
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting campaign session " + p_campSessionId + " agent " + p_agent + "...");
		if (!isNumeric(p_campSessionId, p_agent)) {
			return -1;
		}
		String l_statement = "";
		// Each dialect avoids a second row for the same session and agent. This branch uses INSERT
		// IGNORE, the next uses MERGE with WHEN NOT MATCHED, and the last does a lookup first and
		// returns 0 if a status already exists. The status column gets the table default here and
		// 1 in the other two branches.
		if (AppContext.dbType == 1 || AppContext.dbType == 4) {
			l_statement = "INSERT IGNORE INTO table_sess_agent_status VALUES (#campaign_session_id#, #agent_id#, DEFAULT)"; 
		}
		else if (AppContext.dbType == 2) {
			l_statement = "MERGE INTO table_sess_agent_status ttarget " +
									  "USING (" +
									  "     SELECT #campaign_session_id# AS csid, #agent_id# AS aid, 1 AS st" +
									  "     FROM dual" +
									  "     ) tsource " +
									  "ON (tsource.csid = ttarget.campaign_session_id AND tsource.aid = ttarget.agent_id) " +
									  "WHEN NOT MATCHED THEN " +
									  "   INSERT (campaign_session_id, agent_id, campaign_session_agent_status) VALUES (tsource.csid, tsource.aid, tsource.st)";
		}
		else if (AppContext.dbType == 3) {
			// the agent is already registered for this session
			if (ServiceLocator.getSelectService().getCampaignSessionAgentStatus(p_campSessionId, p_agent).length() != 0) {
				return 0;
			}
			l_statement = "INSERT INTO table_sess_agent_status VALUES (#campaign_session_id#, #agent_id#, 1)";
		}
		String l_realStatement = CSqlUtils.computeStatement(l_statement, 
			new String[][]{{"#campaign_session_id#", p_campSessionId}, 
										{"#agent_id#", p_agent}});
		return this.executeSqlQuery((short) 1, l_realStatement, null);
	}
	
	
	public int affectCampaignTests(Vector p_testsId, String p_campaignId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting campaign tests " + p_testsId + " to user group " + p_campaignId + "...");
		// This replaces the campaign's tests. All existing links are deleted first, and if that
		// reports -1 nothing is inserted.
		if (ServiceLocator.getDeleteService().deleteAllCampaignTests(p_campaignId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		else {
			return this.insertCampaignTests(p_testsId, p_campaignId);
		}
	}
	
	
	public int insertCampaignTests(Vector p_testsId, String p_campaignId) {
		return this.insertCampaignTestsFrom(p_testsId, p_campaignId, 0);
	}

	
	public int insertCampaignTestsFrom(Vector p_testsId, String p_campaignId, int p_fromRk) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting campaing tests " + p_testsId + " in campaign " + p_campaignId + "...");
		if (!isNumeric(p_campaignId)) {
			return -1;
		}
		// test id -> position in the campaign
		Hashtable l_multipleValues = new Hashtable();
		// Positions count up from p_fromRk in list order, so starting from 3 with tests [10, 11]
		// gives 10→3 and 11→4. The table is keyed by test id, so a repeated id keeps only its last
		// position: [10, 11, 10] from 0 yields 10→2 and 11→1, and position 0 is unused. Each
		// element must be an Integer, and a null element throws because Hashtable rejects null
		// keys. Hashtable order is unrelated to list order, so only the position value carries the
		// sequence.
		for(int i = 0; i < p_testsId.size(); i++) {
			l_multipleValues.put((Integer) p_testsId.get(i), (p_fromRk + i));
		}
		Vector l_queries = new Vector();
		// Same three multi-row forms as in reaffectReusableContent, here with three columns per
		// row.
		if (AppContext.dbType == 1 || AppContext.dbType == 4) {
			String l_multipleRplStatement = 
				"INSERT INTO table_test_camp  (campaign_id, test_id, position) VALUES #LOOP_START#(#campaign_id#, #test_id#, #position#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_id#", p_campaignId, "#test_id#", "#position#", l_multipleValues, ",");
		}
		else if (AppContext.dbType == 2) {
			String l_multipleRplStatement = 
				"INSERT ALL  #LOOP_START#INTO table_test_camp VALUES (#campaign_id#, #test_id#, #position#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_id#", p_campaignId, "#test_id#", "#position#", l_multipleValues, " ");
		}
		else if (AppContext.dbType == 3) {
			String l_multipleRplStatement = 
				"INSERT INTO table_test_camp (campaign_id, test_id, position) #LOOP_START#SELECT #campaign_id#, #test_id#, #position# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_id#", p_campaignId, "#test_id#", "#position#", l_multipleValues, "UNION ALL ");
		}
		else {
			return -1;
		}
		return this.executeSqlBatch((short) 2, l_queries);
	}
	
	
	public int removeCampaignTests(Vector p_testsId, String p_campaignId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "removing campaing tests " + p_testsId + " from campaign " + p_campaignId + "...");
		// The result is 0 whenever the delete service does not report -1.
		if (ServiceLocator.getDeleteService().deleteCampaignTests(p_testsId, p_campaignId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		return 0;
	}
	
	
	public int insertMonitoringResults(List p_results, String p_monitorId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting monitoring results for monitor " + p_monitorId + "...");
		if (!isNumeric(p_monitorId)) {
			return -1;
		}
		// An empty result list returns 0 without touching the database.
		if (p_results.size() > 0) {
			// The timestamp and monitor id are replaced in the template before the loop is
			// expanded. Every row of the batch therefore carries this one epoch-millisecond value,
			// which does not depend on the calendar's time zone.
			Calendar l_timestamp = CCalendarUtils.getTimezonedInstance();
			Vector l_queries = new Vector();
			if (AppContext.dbType == 1 || AppContext.dbType == 4) {
				String l_multipleRplStatement = 
					"INSERT INTO table_monitored_results VALUES #LOOP_START#(#monitor_id#, #timestamp#, #class#, #subclass#, #value#)#LOOP_STOP#".replace("#timestamp#", l_timestamp.getTimeInMillis() + "").replace("#monitor_id#", p_monitorId);
				l_queries = CSqlUtils.computeMultipleStatementMonitoring(l_multipleRplStatement, p_results, ",");
			}
			else if (AppContext.dbType == 2) {
				String l_multipleRplStatement = 
					"INSERT ALL #LOOP_START#INTO table_monitored_results VALUES (#monitor_id#, #timestamp#, #class#, #subclass#, #value#)#LOOP_STOP# SELECT * FROM dual".replace("#timestamp#", l_timestamp.getTimeInMillis() + "").replace("#monitor_id#", p_monitorId);
				l_queries = CSqlUtils.computeMultipleStatementMonitoring(l_multipleRplStatement, p_results, " ");
			}
			else if (AppContext.dbType == 3) {
				String l_multipleRplStatement = 
					"INSERT INTO table_monitored_results (monitor_id, timestamp, class, subclass, value) #LOOP_START#SELECT #monitor_id#, #timestamp#, #class#, #subclass#, #value# #LOOP_STOP#".replace("#timestamp#", l_timestamp.getTimeInMillis() + "").replace("#monitor_id#", p_monitorId);
				l_queries = CSqlUtils.computeMultipleStatementMonitoring(l_multipleRplStatement, p_results, "UNION ALL ");
			}
			return this.executeSqlBatch((short) 2, l_queries);
		}
		else {
			return 0;
		}
	}
	

	public int affectCcEmailsToCampaignSession(Vector p_ccemails, String p_campSessId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting cc emails " + p_ccemails + " to campaign session " + p_campSessId + "...");
		if (ServiceLocator.getDeleteService().deleteCampaignSessionCcEmails(p_campSessId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}
		else if (p_ccemails.size() > 0) {
			return this.insertCcEmailsToCampaignSession(p_ccemails, p_campSessId);
		}
		else {
			return 0;
		}
	}

	
	public int insertCcEmailsToCampaignSession(Vector p_ccemails, String p_campSessId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting ccemails " + p_ccemails + " in campaign session " + p_campSessId + "...");
		// The whole batch is rejected if the session id or any single user id fails isNumeric. An
		// empty list passes this check.
		if (!isNumeric(p_campSessId) || !isNumeric(p_ccemails.toArray())) {
			return -1;
		}
		Vector l_queries = new Vector();
		if (AppContext.dbType == 1 || AppContext.dbType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_sess_ccemails VALUES #LOOP_START#(#campaign_session_id#, #user_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campSessId, "#user_id#", p_ccemails, ",");
		}
		else if (AppContext.dbType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL #LOOP_START#INTO table_sess_ccemails VALUES (#campaign_session_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campSessId, "#user_id#", p_ccemails, " ");
		}
		else if (AppContext.dbType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_sess_ccemails #LOOP_START#SELECT #campaign_session_id#, #user_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campSessId, "#user_id#", p_ccemails, "UNION ALL ");
		}
		return this.executeSqlBatch((short) 2, l_queries);
	}
	

	public int affectCcEmailsToSchedule(Vector p_ccemails, String p_scheduleId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting cc emails " + p_ccemails + " to schedule " + p_scheduleId + "...");
		if (ServiceLocator.getDeleteService().deleteScheduleCcEmails(p_scheduleId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}
		else {
			// Unlike the campaign session variant, this calls the insert even when the list is
			// empty.
			return this.insertCcEmailsToSchedule(p_ccemails, p_scheduleId);
		}
	}

	
	public int insertCcEmailsToSchedule(Vector p_ccemails, String p_scheduleId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting ccemails " + p_ccemails + " to schedule " + p_scheduleId + "...");
		// The whole batch is rejected if the schedule id or any single user id fails isNumeric.
		if (!isNumeric(p_scheduleId) || !isNumeric(p_ccemails.toArray())) {
			return -1;
		}
		Vector l_queries = new Vector();
		if (AppContext.dbType == 1 || AppContext.dbType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_sch_ccemails VALUES #LOOP_START#(#schedule_id#, #user_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#schedule_id#", p_scheduleId, "#user_id#", p_ccemails, ",");
		}
		else if (AppContext.dbType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL #LOOP_START#INTO table_sch_ccemails VALUES (#schedule_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#schedule_id#", p_scheduleId, "#user_id#", p_ccemails, " ");
		}
		else if (AppContext.dbType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_sch_ccemails #LOOP_START#SELECT #schedule_id#, #user_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#schedule_id#", p_scheduleId, "#user_id#", p_ccemails, "UNION ALL ");
		}
		return this.executeSqlBatch((short) 2, l_queries);
	}
	

	public int affectCcEmailsToDefect(Vector p_ccemails, String p_defectId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting cc emails " + p_ccemails + " to defect " + p_defectId + "...");
		if (ServiceLocator.getDeleteService().deleteDefectCcEmails(p_defectId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}
		else {
			// The insert is called even when the list is empty, as for schedules.
			return this.insertCcEmailsToDefect(p_ccemails, p_defectId);
		}
	}

	
	public int insertCcEmailsToDefect(Vector p_ccemails, String p_defectId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting ccemails " + p_ccemails + " to defect " + p_defectId + "...");
		// The whole batch is rejected if the defect id or any single user id fails isNumeric.
		if (!isNumeric(p_defectId) || !isNumeric(p_ccemails.toArray())) {
			return -1;
		}
		Vector l_queries = new Vector();
		if (AppContext.dbType == 1 || AppContext.dbType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_def_int_ccemails VALUES #LOOP_START#(#defect_id#, #user_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#defect_id#", p_defectId, "#user_id#", p_ccemails, ",");
		}
		else if (AppContext.dbType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL  #LOOP_START#INTO table_def_int_ccemails VALUES (#defect_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#defect_id#", p_defectId, "#user_id#", p_ccemails, " ");
		}
		else if (AppContext.dbType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_def_int_ccemails #LOOP_START#SELECT #defect_id#, #user_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#defect_id#", p_defectId, "#user_id#", p_ccemails, "UNION ALL ");
		}
		return this.executeSqlBatch((short) 2, l_queries);
	}
	
	
	public int insertConfigurations(Hashtable p_configs, String p_campaignSessId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting configurations " + p_configs + " in campaign session " + p_campaignSessId + "...");
		if (!isNumeric(p_campaignSessId)) {
			return -1;
		}
		// An empty configuration map returns 0 without touching the database. Only the session id
		// is checked here, not the map's contents.
		if (p_configs.size() > 0) {
			Vector l_queries = new Vector();
			if (AppContext.dbType == 1 || AppContext.dbType == 4) {
				String l_multipleRplStatement =
					"INSERT INTO table_sess_conf VALUES #LOOP_START#(#campaign_session_id#, #conf_id#, #category_id#)#LOOP_STOP#";
				l_queries = SqlConditionBuilder.computeConfigurationStatements(l_multipleRplStatement, "#campaign_session_id#", p_campaignSessId, "#category_id#", "#conf_id#", p_configs, ",");
			}
			else if (AppContext.dbType == 2) {
				String l_multipleRplStatement =
					"INSERT ALL #LOOP_START#INTO table_sess_conf VALUES (#campaign_session_id#, #conf_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual";
				l_queries = SqlConditionBuilder.computeConfigurationStatements(l_multipleRplStatement, "#campaign_session_id#", p_campaignSessId, "#category_id#", "#conf_id#", p_configs, " ");
			}
			else if (AppContext.dbType == 3) {
				String l_multipleRplStatement =
					"INSERT INTO table_sess_conf #LOOP_START#SELECT #campaign_session_id#, #conf_id#, #category_id# #LOOP_STOP#";
				l_queries = SqlConditionBuilder.computeConfigurationStatements(l_multipleRplStatement, "#campaign_session_id#", p_campaignSessId, "#category_id#", "#conf_id#", p_configs, "UNION ALL ");
			}
			return this.executeSqlBatch((short) 2, l_queries);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Accepts an optional minus sign and an optional decimal part after trimming. For example,
	 * "-4", " 12 " and "3.5" pass, while "", "1e3" and null fail. With no arguments, as from an
	 * empty Vector's toArray(), it returns true.
	 */
	private static boolean isNumeric(Object... p_values) {
		for (Object l_value : p_values) {
			if (l_value == null || !String.valueOf(l_value).trim().matches("-?\\d+(\\.\\d+)?")) {
				return false;
			}
		}
		return true;
	}
	
}
