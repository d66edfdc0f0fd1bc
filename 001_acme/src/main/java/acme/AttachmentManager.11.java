package acme;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.Calendar;
import java.util.Vector;

public class AttachmentManager implements ReportExportable { 

	public int insertDefectContent (String defect_id,
									String defect_description,
									String priority,
									String severity,
									String status,
									String step_to_reproduce,
									String reproducibility,
									String platform_id,
									String os_id,
									String fix_target_date,
									String fix_target_version,
									String completion_percentage,
									String fix_type,
									String fix_description,
									String fix_patches,
									String revision) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting defect content for defect " + defect_id + "...");
		int ret = -1;

		// prepare the insert
		Calendar ca = CCalendarUtils.getTimezonedInstance();
		if (AppContext.databaseType == 2) {
		
			// the long texts are passed apart, bound to the '?' placeholders
			String toInsertDescription = CTextUtils.removeInvisibleCharacters(defect_description);
			String toInsertStepToReproduce = CTextUtils.removeInvisibleCharacters(step_to_reproduce);
			String toInsertFixDescription = CTextUtils.removeInvisibleCharacters(fix_description);
			
			String statement = "INSERT INTO table_def_int_data (defect_id, defect_description, priority, severity, status,                                 step_to_reproduce, reproducibility, platform_id, os_id, fix_target_date, fix_target_version, completion_percentage,                                 fix_type, fix_description, fix_patches, date_submitted, revision) VALUES (#defect_id#, ? , #priority#, #severity#, #status#,         ? , #reproducibility#, #platform_id#, #os_id#, #fix_target_date#, #fix_target_version#, #completion#,         #fix_type#, ? , #fix_patches#, #date_submitted#, #revision#)";

			String[][] substitutions = new String[][] {
				{"#defect_id#", defect_id},																		//  1
				{"#priority#", priority},																		//  3
				{"#severity#", severity},																		//  4
				{"#status#", status},																			//  5
				{"#reproducibility#", reproducibility},															//	7
				{"#platform_id#", platform_id},																	//  8
				{"#os_id#", os_id},																				//  9
				{"#fix_target_date#", (fix_target_date == null || (fix_target_date != null && fix_target_date.equals("NULL"))) ? "NULL" : CSqlUtils.dateTime(fix_target_date, AppContext.databaseType)},	// 10
				{"#fix_target_version#", "'" + SqlEscaper.escape(fix_target_version) + "'"},							// 11
				{"#completion#", completion_percentage},															// 12
				{"#fix_type#", "'" + (fix_type == null ? null : SqlEscaper.escape(fix_type)) + "'"},				// 13
				{"#fix_patches#", "'" + SqlEscaper.escape(fix_patches) + "'"},										// 15
				{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(ca), AppContext.databaseType)},							// 16
				{"#revision#", revision}																		// 17
										   };

			
			statement = CSqlUtils.computeStatement(statement, substitutions);
			
			ret = executeInsertWithClobs((short) 1, statement, "data_id", toInsertDescription, toInsertStepToReproduce, toInsertFixDescription);
		
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
		
			String toInsertDescription = "'" + SqlEscaper.escape(defect_description) + "'";
			String toInsertStepToReproduce = "'" + SqlEscaper.escape(step_to_reproduce) + "'";
			String toInsertFixDescription = "'" + SqlEscaper.escape(fix_description) + "'";
			
			String statement = "INSERT INTO table_def_int_data (defect_id, defect_description, priority, severity, status,                                 step_to_reproduce, reproducibility, platform_id, os_id, fix_target_date, fix_target_version, completion_percentage,                                 fix_type, fix_description, fix_patches, date_submitted, revision) VALUES (#defect_id#, #defect_description#, #priority#, #severity#, #status#,         #step_to_reproduce#, #reproducibility#, #platform_id#, #os_id#, #fix_target_date#, #fix_target_version#, #completion#,         #fix_type#, #fix_description#, #fix_patches#, #date_submitted#, #revision#)";

			String[][] substitutions = new String[][] {
				{"#defect_id#", defect_id},																						//  1
				{"#defect_description#", toInsertDescription},																	//  2
				{"#priority#", priority},																						//  3
				{"#severity#", severity},																						//  4
				{"#status#", status},																							//  5
				{"#step_to_reproduce#", toInsertStepToReproduce},																//	6
				{"#reproducibility#", reproducibility},																			//	7
				{"#platform_id#", platform_id},																					//  8
				{"#os_id#", os_id},																								//  9
				{"#fix_target_date#", (fix_target_date == null || (fix_target_date != null && fix_target_date.equals("NULL"))) ? "NULL" : CSqlUtils.dateTime(fix_target_date, AppContext.databaseType)},	// 10
				{"#fix_target_version#", "'" + SqlEscaper.escape(fix_target_version) + "'"},											// 11
				{"#completion#", completion_percentage},																			// 12
				{"#fix_type#", "'" + (fix_type == null ? null : SqlEscaper.escape(fix_type)) + "'"},								// 13
				{"#fix_description#", toInsertFixDescription},																	// 14
				{"#fix_patches#", "'" + SqlEscaper.escape(fix_patches) + "'"},														// 15
				{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(ca), AppContext.databaseType)},			// 16
				{"#revision#", revision}																						// 17
										   };

			
			statement = CSqlUtils.computeStatement(statement, substitutions);
			
			ret = executeInsertReturningId((short) 1, statement, "data_id");
		
		}
		
		return ret;

	}


	
	public synchronized int insertExecutionStatus (int campaign_session_id,
								   				    Vector testcase_ids,
								   				    int instance_id,
								   				    long timestamp,
								   				    short result,
								   				    boolean replaceParams,
								   				    String agent_id) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "insert status " + CUtils.resultToUserString(result) + " for campaign session " + campaign_session_id + " testcases " + testcase_ids + " instance " + instance_id + " at " + timestamp + " from " + agent_id + "...");
		int ret = -1;

		String oracleHeader = "";
		Vector preparedParameters = new Vector();
		
		if (replaceParams) {
			
			// existing rows also get their message reset
			if (AppContext.databaseType == 2) {

				for (int i = 0; i < testcase_ids.size(); i++) {
				
					String statement = "MERGE INTO table_exec ttarget USING ( \t    SELECT #campaign_session_id# AS csid, #case_id# AS cid, #instance_id# AS iid        FROM dual       ) tsource ON (tsource.csid = ttarget.campaign_session_id AND tsource.cid = ttarget.case_id AND tsource.iid = ttarget.instance_id) WHEN MATCHED THEN   UPDATE SET ttarget.testcase_exec_result = #testcase_exec_result#,              ttarget.testcase_exec_message = '<message></message>',              ttarget.timestamp = #timestamp#,              ttarget.executor_id = #executor_id# WHEN NOT MATCHED THEN   INSERT (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)";

					String[][] substitutions = new String[][] {
						{"#campaign_session_id#", "" + campaign_session_id},
						{"#timestamp#", "" + timestamp},
						{"#instance_id#", "" + instance_id},
						{"#testcase_exec_result#", "" + result},
						{"#executor_id#", agent_id},
						{"#case_id#", "" + testcase_ids.get(i)}
												   };

					statement = CSqlUtils.computeStatement(statement, substitutions);
					executeInsertReturningId((short) 1, statement, null);
						
				}
		
			} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
				
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES #LOOP_START#(#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)#LOOP_STOP# ON DUPLICATE KEY UPDATE testcase_exec_result=VALUES(testcase_exec_result),                         testcase_exec_message=VALUES(testcase_exec_message),                         timestamp=VALUES(timestamp),                         executor_id=VALUES(executor_id)";
												
				statement = statement.replace("#campaign_session_id#", "" + campaign_session_id).
										replace("#timestamp#", "" + timestamp).
										replace("#instance_id#", "" + instance_id).
										replace("#testcase_exec_result#", "" + result).
										replace("#executor_id#", agent_id);
				
				statement = CSqlUtils.computeMultipleStatement(statement, "#case_id#", testcase_ids, ",");
				ret = executeStatement((short) 2, statement);
		
			} else if (AppContext.databaseType == 3) {

				// the existing rows are removed before all rows are inserted again
				Vector campaignSessionIds = new Vector();
				campaignSessionIds.add(Integer.valueOf(campaign_session_id));
				Vector instanceIds = new Vector();
				instanceIds.add(Integer.valueOf(instance_id));
				ServiceLocator.getDeleteService().deleteTestcaseExecutions(campaignSessionIds, testcase_ids, instanceIds);

				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) #LOOP_START#SELECT #campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id# #LOOP_STOP#";

				statement = statement.replace("#campaign_session_id#", "" + campaign_session_id).
										replace("#timestamp#", "" + timestamp).
										replace("#instance_id#", "" + instance_id).
										replace("#testcase_exec_result#", "" + result).
										replace("#executor_id#", agent_id);

				statement = CSqlUtils.computeMultipleStatement(statement, "#case_id#", testcase_ids, "UNION ALL ");
				ret = executeStatement((short) 2, statement);

			}
			
		} else {
			
			// existing rows keep their message
			if (AppContext.databaseType == 2) {

				for (int i = 0; i < testcase_ids.size(); i++) {
		
					String statement = "MERGE INTO table_exec ttarget USING ( \t    SELECT #campaign_session_id# AS csid, #case_id# AS cid, #instance_id# AS iid        FROM dual       ) tsource ON (tsource.csid = ttarget.campaign_session_id AND tsource.cid = ttarget.case_id AND tsource.iid = ttarget.instance_id) WHEN MATCHED THEN   UPDATE SET ttarget.testcase_exec_result = #testcase_exec_result#,              ttarget.timestamp = #timestamp#,              ttarget.executor_id = #executor_id# WHEN NOT MATCHED THEN   INSERT (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)";

					String[][] substitutions = new String[][] {
						{"#campaign_session_id#", "" + campaign_session_id},
						{"#timestamp#", "" + timestamp},
						{"#instance_id#", "" + instance_id},
						{"#testcase_exec_result#", "" + result},
						{"#executor_id#", agent_id},
						{"#case_id#", "" + testcase_ids.get(i)}
												   };

					statement = CSqlUtils.computeStatement(statement, substitutions);
					executeInsertReturningId((short) 1, statement, null);
				
				}
		
			} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
		
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES #LOOP_START#(#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)#LOOP_STOP# ON DUPLICATE KEY UPDATE testcase_exec_result=VALUES(testcase_exec_result),                         timestamp=VALUES(timestamp),                         executor_id=VALUES(executor_id)";
		
				statement = statement.replace("#campaign_session_id#", "" + campaign_session_id).
										replace("#timestamp#", "" + timestamp).
										replace("#instance_id#", "" + instance_id).
										replace("#testcase_exec_result#", "" + result).
										replace("#executor_id#", agent_id);
		
				statement = CSqlUtils.computeMultipleStatement(statement, "#case_id#", testcase_ids, ",");
				ret = executeStatement((short) 2, statement);
		
			} else if (AppContext.databaseType == 3) {

				for (int i = 0; i < testcase_ids.size(); i++) {
		
					int testcase_id = (Integer) testcase_ids.get(i);

					if (ServiceLocator.getSelectService().getTestcaseExecId("" + campaign_session_id, "" + testcase_id, "" + instance_id).length() == 0) {

						// the row does not exist, so it has to be created
						String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)";

						String[][] substitutions = new String[][] {
							{"#campaign_session_id#", "" + campaign_session_id},
							{"#timestamp#", "" + timestamp},
							{"#instance_id#", "" + instance_id},
							{"#testcase_exec_result#", "" + result},
							{"#executor_id#", agent_id},
							{"#case_id#", "" + testcase_ids.get(i)}
													   };

						statement = CSqlUtils.computeStatement(statement, substitutions);
						executeInsertReturningId((short) 1, statement, null);

					} else {

						ServiceLocator.getUpdateService().updateTestcaseExecResult("" + campaign_session_id, "" + testcase_id, "" + instance_id, "" + result, "" + timestamp, agent_id);

					}
				
				}

			}			
			
		}
			
		return ret;
		
	}
	
	public synchronized int recordTestcaseResult (int campaign_session_id,
								   int testcase_id,
								   int instance_id,
								   CReturnStatus result,
								   long timestamp,
								   String agent_id) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting campaign session " + campaign_session_id + " testcase " + testcase_id + " instance " + instance_id + " result to " + CUtils.resultToString(result.getResult()) + " at " + timestamp + " from " + agent_id + "...");
		int ret = -1;
		
		// prepare the XML of the results...
		Vector allExecutionSteps = result.getExecutionSteps();
		StringBuffer sb = new StringBuffer();
		
		// header...
		sb.append(ExecutionMessageBuilder.getHeader());
		
		// ...inner parts...
		for (int i = 0; i < allExecutionSteps.size(); i++) {
			
			CExecutionStep nextExecutionStep = (CExecutionStep) allExecutionSteps.elementAt(i);
			sb.append(ExecutionMessageBuilder.getStepXml(nextExecutionStep));
		
		}
		
		// ..and footer
		sb.append(ExecutionMessageBuilder.getFooter());
		
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4 ||
			AppContext.databaseType == 3) {
			
			String idOfExistingRow = ServiceLocator.getSelectService().getTestcaseExecId("" + campaign_session_id, "" + testcase_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;
			
			if (mustBeUpdated) {

				// if the row already exists, simply update the result, the message and the timestamp			
				ServiceLocator.getUpdateService().updateTestcaseExec(idOfExistingRow, "" + sb.toString(), "" + result.getResult(), "" + timestamp, agent_id);
				
				ret = (Integer.parseInt(idOfExistingRow));
				
			} else {
				
				String additionalThingToInsertMessageOnly = "";
		
				if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
					additionalThingToInsertMessageOnly = " ON DUPLICATE KEY UPDATE testcase_exec_result=VALUES(testcase_exec_result),                         testcase_exec_message=VALUES(testcase_exec_message),                         timestamp=VALUES(timestamp),                         executor_id=VALUES(executor_id)";
				} 
	
		
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, #instance_id#, #executor_id#)" + additionalThingToInsertMessageOnly;
		
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},						//	1
					{"#case_id#", "" + testcase_id},											//	2
					{"#testcase_exec_message#", "'" + SqlEscaper.escape(sb.toString()) + "'"},		//	3
					{"#testcase_exec_result#", "" + result.getResult()},						//	4
					{"#timestamp#", "" + timestamp},											//	5
					{"#instance_id#", "" + instance_id},										//	6
					{"#executor_id#", agent_id}													//	7
											   };

					
				statement = CSqlUtils.computeStatement(statement, substitutions);
			
				ret = executeInsertForId((short) 1, statement, "testcase_exec_id", false);
			}
		
		} else if (AppContext.databaseType == 2) {
			
			String idOfExistingRow = ServiceLocator.getSelectService().getTestcaseExecId("" + campaign_session_id, "" + testcase_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;
			
			if (mustBeUpdated) {

				// if the row already exists, simply update the result, the message and the timestamp			
				ServiceLocator.getUpdateService().updateTestcaseExec(idOfExistingRow, "" + sb.toString(), "" + result.getResult(), "" + timestamp, agent_id);
				
				ret = (Integer.parseInt(idOfExistingRow));
				
			} else {
				
				// the message is passed apart, bound to the '?' placeholder
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, ?, #timestamp#, #instance_id#, #executor_id#)";
		
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},						//	1
					{"#case_id#", "" + testcase_id},											//	2
					{"#testcase_exec_result#", "" + result.getResult()},						//	3
					{"#timestamp#", "" + timestamp},											//	5
					{"#instance_id#", "" + instance_id},										//	6
					{"#executor_id#", agent_id}													//	7
											   };

					
				statement = CSqlUtils.computeStatement(statement, substitutions);
			
				ret = executeInsertForIdWithClob((short) 1, statement, "testcase_exec_id", false, CTextUtils.removeInvisibleCharacters(sb.toString()));
			}


		}

		return ret;
	
	}


	public synchronized int recordTestResult (int campaign_session_id,
								   			   int test_id,
								   			   int instance_id,
								   			   short result,
								   			   long timestamp) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting campaign session " + campaign_session_id + " test " + test_id + " instance " + instance_id + " result to " + CUtils.resultToString(result) + " at " + timestamp + "...");

		int ret = -1;

		if (AppContext.databaseType == 2 ||
			AppContext.databaseType == 3) {
			
			String idOfExistingRow = ServiceLocator.getSelectService().getTestExecId("" + campaign_session_id, "" + test_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;
			
			if (mustBeUpdated) {

				// if the row already exists, simply update the result and the timestamp			
				ServiceLocator.getUpdateService().updateTestExec(idOfExistingRow, "" + result, "" + timestamp);
					
				ret = (Integer.parseInt(idOfExistingRow));

			} else {
				
				// the row does not exist, so it has to be created
				
				// prepare the statement
				String statement = "INSERT INTO table_test_exec (campaign_session_id, test_id, test_exec_result, timestamp, instance_id) VALUES (#campaign_session_id#, #test_id#, #test_exec_result#, #timestamp#, #instance_id#)";
		
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},		//	1
					{"#test_id#", "" + test_id},								//	2
					{"#test_exec_result#", "" + result},						//	3
					{"#timestamp#", "" + timestamp},							//	4
					{"#instance_id#", "" + instance_id}							//	5
											   };


				statement = CSqlUtils.computeStatement(statement, substitutions);
		
				// insert the record
				ret = executeInsertForId((short) 1, statement, "test_exec_id", false);
			
			}
		
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {

			String idOfExistingRow = ServiceLocator.getSelectService().getTestExecId("" + campaign_session_id, "" + test_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;

			if (mustBeUpdated) {

				// if the row already exists, simply update the result and the timestamp
				ServiceLocator.getUpdateService().updateTestExec(idOfExistingRow, "" + result, "" + timestamp);

				ret = (Integer.parseInt(idOfExistingRow));

			} else {

				// prepare the statement
				String statement = "INSERT INTO table_test_exec (campaign_session_id, test_id, test_exec_result, timestamp, instance_id) VALUES (#campaign_session_id#, #test_id#, #test_exec_result#, #timestamp#, #instance_id#) ON DUPLICATE KEY UPDATE test_exec_result=VALUES(test_exec_result),                         timestamp=VALUES(timestamp)";
				
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},		//	1
					{"#test_id#", "" + test_id},								//	2
					{"#test_exec_result#", "" + result},						//	3
					{"#timestamp#", "" + timestamp},							//	4
					{"#instance_id#", "" + instance_id}							//	5
											   };


				statement = CSqlUtils.computeStatement(statement, substitutions);
		
				// insert the record (and replace it if already present)
				ret = executeInsertForId((short) 1, statement, "test_exec_id", false);

			}
			
		}
			
		return ret;
			
	}

	public int insertTestcaseResultsOnAllInstances (int campaign_session_id,
										   	  Vector testcase_ids,
										   	  short result,
										   	  String message,
										  	  long timestamp) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some testcase results on campaign session " + campaign_session_id + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");
		int ret = -1;

		// if no test cases have been specified, stop right here!
		if (testcase_ids.size() == 0) {
			return 1;
		}
		
		String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id) SELECT #campaign_session_id#, cid, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, iid FROM (       SELECT DISTINCT case_id AS cid, instance_id AS iid       FROM table_sess, table_test_camp, table_case, table_instance       WHERE table_sess.campaign_session_id=#campaign_session_id#       AND table_sess.campaign_id=table_test_camp.campaign_id       AND table_test_camp.test_id=table_case.test_id       AND table_instance.campaign_session_id=#campaign_session_id#       AND #case_ids#      ) tmp";

		String[][] substitutions = new String[][] {
			{"#campaign_session_id#", "" + campaign_session_id},
			{"#testcase_exec_result#", "" + result},
			{"#testcase_exec_message#", "'" + SqlEscaper.escape(message) + "'"},
			{"#timestamp#", "" + timestamp},
			{"#case_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testcase_ids, "case_id", false)}
									   };

		statement = CSqlUtils.computeStatement(statement, substitutions);
		
		ret = executeInsertWithFlags((short) 1, statement, null, false, true);
		
		return ret;
		
	}


	public int insertTestcaseResultsOnInstance (int campaign_session_id,
										   	  Vector testcase_ids,
										   	  short result,
										   	  String message,
										  	  long timestamp,
										  	  int instance_id) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some testcase results on campaign session " + campaign_session_id + " to " + CUtils.resultToString(result) + " at " + timestamp + " on instance " + instance_id + " ...");
		int ret = -1;

		// if no test cases have been specified, stop right here!
		if (testcase_ids.size() == 0) {
			return 1;
		}
		
		String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id) SELECT #campaign_session_id#, cid, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, #instance_id# FROM (       SELECT DISTINCT case_id AS cid       FROM table_sess, table_test_camp, table_case       WHERE table_sess.campaign_session_id=#campaign_session_id#       AND table_sess.campaign_id=table_test_camp.campaign_id       AND table_test_camp.test_id=table_case.test_id       AND #case_ids#      ) tmp";

		String[][] substitutions = new String[][] {
			{"#campaign_session_id#", "" + campaign_session_id},
			{"#testcase_exec_result#", "" + result},
			{"#testcase_exec_message#", "'" + SqlEscaper.escape(message) + "'"},
			{"#timestamp#", "" + timestamp},
			{"#instance_id#", "" + instance_id},
			{"#case_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testcase_ids, "case_id", false)}
									   };

		statement = CSqlUtils.computeStatement(statement, substitutions);
			
		ret = executeInsertWithFlags((short) 1, statement, null, false, true);
		
		return ret;
		
	}
	
	public int insertTestcaseResultsOnAgentInstances (int campaign_session_id,
													   Vector testcase_ids,
													   Vector agent_ids,
										   	  		   short result,
										   	  		   String message,
										  	  		   long timestamp) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some testcase results on campaign session " + campaign_session_id + " on agents " + agent_ids + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");
		int ret = -1;

		// if no test cases have been specified, stop right here!
		if (testcase_ids.size() == 0) {
			return 1;
		}
		
		String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id) SELECT #campaign_session_id#, cid, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, iid FROM (       SELECT DISTINCT case_id AS cid, instance_id AS iid       FROM table_sess, table_test_camp, table_case, table_instance       WHERE table_sess.campaign_session_id=#campaign_session_id#       AND table_sess.campaign_id=table_test_camp.campaign_id       AND table_test_camp.test_id=table_case.test_id       AND table_instance.campaign_session_id=#campaign_session_id#       AND #case_ids#       AND #agent_ids#      ) tmp";

		String[][] substitutions = new String[][] {
			{"#campaign_session_id#", "" + campaign_session_id},
			{"#testcase_exec_result#", "" + result},
			{"#testcase_exec_message#", "'" + SqlEscaper.escape(message) + "'"},
			{"#timestamp#", "" + timestamp},
			{"#case_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testcase_ids, "case_id", false)},
			{"#agent_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, agent_ids, "agent_id", false)}
									   };

		statement = CSqlUtils.computeStatement(statement, substitutions);
			
		ret = executeInsertWithFlags((short) 1, statement, null, false, true);
		
		return ret;
		
	}


	
}
