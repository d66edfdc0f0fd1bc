package acme;

import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Hashtable;
import java.util.Vector;

public class AttachmentManager implements ReportExportable
{

	public int linkTestExecutionsToDefect (int connIndex, Vector sxVIT, String defectId)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting add test execution " + sxVIT + " to defect " + defectId + "...");

		if (sxVIT.size () > 0)
		{
			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				return executeSqlBatch ((short) 2, CSqlUtils.computeMultipleStatement ("INSERT IGNORE INTO table_test_exec_def VALUES #LOOP_START#(#defect_id#, #test_exec_id#, #conn_index#)#LOOP_STOP#".replaceFirst ("#conn_index#", "" + connIndex), "#defect_id#", defectId, "#test_exec_id#", sxVIT, ","));

			if (GlobalSettings2.dbType == 2)
			{
				// one MERGE per link, so existing links are skipped
				int nbErrors = 0;
				for (int ie = 0 ; ie < sxVIT.size () ; ie++)
					if (executeSqlQuery ((short) 1, "MERGE INTO table_test_exec_def ttarget USING (     SELECT #defect_id# AS did, #test_exec_id# AS teid     FROM dual     ) tsource ON (tsource.did = ttarget.defect_id AND tsource.teid = ttarget.test_exec_id) WHEN NOT MATCHED THEN    INSERT (defect_id, test_exec_id, conn_index) VALUES (tsource.did, tsource.teid, #conn_index#)".replaceAll ("#defect_id#", defectId).replaceAll ("#test_exec_id#", "" + sxVIT.get (ie)).replaceFirst ("#conn_index#", "" + connIndex), null) < 0)
						nbErrors++;
				return nbErrors == 0 ? sxVIT.size () : -1;
			}

			if (GlobalSettings2.dbType == 3)
			{
				Vector sxVDe = new Vector ();
				sxVDe.add (Integer.valueOf (Integer.parseInt (defectId)));
				ServiceRegistry.getDatabaseService ().removeExistingTestExecDefectLinks (connIndex, sxVIT, sxVDe);
				return executeSqlBatch ((short) 2, CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_exec_def #LOOP_START#SELECT #defect_id#, #test_exec_id#, #conn_index# #LOOP_STOP#".replaceFirst ("#conn_index#", "" + connIndex), "#defect_id#", defectId, "#test_exec_id#", sxVIT, "UNION ALL "));
			}

			return -1;
		}
		else
			return 0;
	}

	public int replaceDefectAssignees (Vector sxVAt, String defectId)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting users " + sxVAt + " as assignedTo of defect " + defectId + "...");

		if (ServiceRegistry.getDatabaseService ().deleteDefectAssignees (defectId) == -1)
		{
			CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete assignedTo...");
			return -1;
		}
		else
		{
			return insertDefectAssignees (sxVAt, defectId);
		}
	}

	public int insertDefectAssignees (Vector sxVAt, String defectId)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting users " + sxVAt + " as assignedTo of defect " + defectId + "...");

		if (sxVAt.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_def_int_assigned_to VALUES #LOOP_START#(#defect_id#, #assigned_to#)#LOOP_STOP#", "#defect_id#", defectId, "#assigned_to#", sxVAt, ",");

			if (GlobalSettings2.dbType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_def_int_assigned_to VALUES (#defect_id#, #assigned_to#)#LOOP_STOP# SELECT * FROM dual", "#defect_id#", defectId, "#assigned_to#", sxVAt, " ");

			if (GlobalSettings2.dbType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_def_int_assigned_to #LOOP_START#SELECT #defect_id#, #assigned_to# #LOOP_STOP#", "#defect_id#", defectId, "#assigned_to#", sxVAt, "UNION ALL ");

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int insertCommentNotifications (Vector sxVAt, String discussType, String discussId)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting users " + sxVAt + " to be notified on discussion " + ExportScope.getDiscussionLabel (Short.parseShort (discussType), Integer.parseInt (discussId)) + "...");

		if (sxVAt.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_comment_notif (type, id, user_id) VALUES #LOOP_START#(#type#, #id#, #user_ids#)#LOOP_STOP#".replace ("#type#", discussType).replace ("#id#", discussId), "#user_ids#", sxVAt, ",");

			if (GlobalSettings2.dbType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_comment_notif (type, id, user_id) VALUES (#type#, #id#, #user_ids#)#LOOP_STOP# SELECT * FROM dual".replace ("#type#", discussType).replace ("#id#", discussId), "#user_ids#", sxVAt, " ");

			if (GlobalSettings2.dbType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_comment_notif (type, id, user_id) #LOOP_START#SELECT #type#, #id#, #user_ids# #LOOP_STOP#".replace ("#type#", discussType).replace ("#id#", discussId), "#user_ids#", sxVAt, "UNION ALL ");

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int replaceTestParents (Vector sxVCt, String testFrom)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting tests " + sxVCt + " as parents of test " + testFrom + "...");

		if (ServiceRegistry.getDatabaseService ().deleteTestParents (testFrom) == -1)
		{
			CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		else
		{
			return insertTestParents (sxVCt, testFrom);
		}
	}

	public int insertTestParents (Vector sxVCt, String testFrom)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting add tests " + sxVCt + " as parents of test " + testFrom + "...");

		if (sxVCt.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES #LOOP_START#(#test_id#, #tests_id#)#LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCt, ",");

			if (GlobalSettings2.dbType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES (#test_id#, #tests_id#) #LOOP_STOP# SELECT * FROM dual", "#test_id#", testFrom, "#tests_id#", sxVCt, " ");

			if (GlobalSettings2.dbType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id) #LOOP_START#SELECT #test_id#, #tests_id# #LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCt, "UNION ALL ");

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int replaceTestChildren (Vector sxVCh, String testFrom)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting tests " + sxVCh + " as childs of test " + testFrom + "...");

		if (ServiceRegistry.getDatabaseService ().deleteTestChildren (testFrom) == -1)
		{
			CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		else
			return insertTestChildren (sxVCh, testFrom);
	}

	public int insertTestChildren (Vector sxVCh, String testFrom)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting add tests " + sxVCh + " as childs of test " + testFrom + "...");

		if (sxVCh.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES #LOOP_START#(#tests_id#, #test_id#)#LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCh, ",");

			if (GlobalSettings2.dbType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES (#tests_id#, #test_id#)#LOOP_STOP# SELECT * FROM dual", "#test_id#", testFrom, "#tests_id#", sxVCh, " ");

			if (GlobalSettings2.dbType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id)#LOOP_START#SELECT #tests_id#, #test_id# #LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCh, "UNION ALL ");

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}


	public int linkDefectsToTestExecutions (int connIndex, Vector sxVDe, Vector sxVIT)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "linking defects " + sxVDe + " to test execution " + sxVIT + " (index=" + connIndex + ")...");

		if (sxVIT.size () > 0)
		{
			if (ServiceRegistry.getDatabaseService ().deleteTestExecutionDefects (connIndex, sxVIT) == -1)
			{
				CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete test execution defects...");
				return -1;
			}
		}

		if (sxVDe.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT IGNORE INTO table_test_exec_def VALUES #LOOP_START#(#defect_id#, #test_exec_id#, #conn_index#)#LOOP_STOP#".replaceFirst ("#conn_index#", "" + connIndex), "#test_exec_id#", sxVIT, "#defect_id#", sxVDe, ",");

			else if (GlobalSettings2.dbType == 2)
			{
				// one MERGE per link, so existing links are skipped
				int nbErrors = 0;
				for (int id = 0 ; id < sxVDe.size () ; id++)
					for (int ie = 0 ; ie < sxVIT.size () ; ie++)
						if (executeSqlQuery ((short) 1, "MERGE INTO table_test_exec_def ttarget USING (     SELECT #defect_id# AS did, #test_exec_id# AS teid     FROM dual     ) tsource ON (tsource.did = ttarget.defect_id AND tsource.teid = ttarget.test_exec_id) WHEN NOT MATCHED THEN    INSERT (defect_id, test_exec_id, conn_index) VALUES (tsource.did, tsource.teid, #conn_index#)".replaceAll("#test_exec_id#", ""+sxVIT.get (ie)).replaceAll("#defect_id#", ""+sxVDe.get (id)).replaceFirst("#conn_index#", ""+connIndex), null) < 0)
							nbErrors++;
				return nbErrors == 0 ? sxVDe.size ()*sxVIT.size () : -1;
			}

			else if (GlobalSettings2.dbType == 3)
			{
				ServiceRegistry.getDatabaseService ().removeExistingTestExecDefectLinks (connIndex, sxVIT, sxVDe);
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_exec_def #LOOP_START#SELECT #defect_id#, #test_exec_id#, #conn_index# #LOOP_STOP#".replaceFirst("#conn_index#", ""+connIndex), "#test_exec_id#", sxVIT, "#defect_id#", sxVDe, "UNION ALL ");
			}

			else
				return -1;

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int linkDefectsToExploratorySessions (int connIndex, Vector sxVDe, Vector sxEI)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "linking defects " + sxVDe + " to exploratory session " + sxEI + "...");

		if (ServiceRegistry.getDatabaseService ().deleteExploratorySessionDefects (connIndex, sxEI) == -1)
		{
			CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete exploratory sessions defects...");
			return -1;
		}

		if (sxVDe.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT IGNORE INTO table_def_expl VALUES #LOOP_START#(#defect_id#, #expl_id#, #conn_index#)#LOOP_STOP#".replaceFirst("#conn_index#", ""+connIndex), "#expl_id#", sxEI, "#defect_id#", sxVDe, ",");

			else if (GlobalSettings2.dbType == 2)
			{
				// one MERGE per link, so existing links are skipped
				int nbErrors = 0;
				for (int id = 0 ; id < sxVDe.size () ; id++)
					for (int ie = 0 ; ie < sxEI.size () ; ie++)
						if (executeSqlQuery ((short) 1, "MERGE INTO table_def_expl ttarget USING (     SELECT #defect_id# AS did, #expl_id# AS eid, #conn_index# AS iid     FROM dual     ) tsource ON (tsource.did = ttarget.defect_id AND tsource.eid = ttarget.expl_id AND tsource.iid = ttarget.conn_index) WHEN NOT MATCHED THEN    INSERT (defect_id, expl_id, conn_index) VALUES (tsource.did, tsource.eid, tsource.iid)".replaceAll("#expl_id#", ""+sxEI.get (ie)).replaceAll("#defect_id#", ""+sxVDe.get (id)).replaceFirst("#conn_index#", "" + connIndex), null) < 0)
							nbErrors++;
				return nbErrors == 0 ? sxVDe.size ()*sxEI.size () : -1;
			}

			else if (GlobalSettings2.dbType == 3)
			{
				ServiceRegistry.getDatabaseService ().removeExistingExplorationDefectLinks (connIndex, sxVDe, sxEI);
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_def_expl #LOOP_START#SELECT #defect_id#, #expl_id#, #conn_index# #LOOP_STOP#".replaceFirst("#conn_index#", ""+connIndex), "#expl_id#", sxEI, "#defect_id#", sxVDe, "UNION ALL ");
			}

			else
				return -1;

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int replaceTestCcEmails (Vector sxVCC, String testId)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting cc emails " + sxVCC + " to test " + testId + "...");

		if (ServiceRegistry.getDatabaseService ().deleteTestCcEmails (testId) == -1)
		{
			CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}

		if (sxVCC.size () > 0)
			return insertTestCcEmails (sxVCC, testId);
		else
			return 0;
	}

	public int insertTestCcEmails (Vector sxVCC, String testId)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "inserting ccemails " + sxVCC + " in test " + testId + "...");

		Vector sxVSq = new Vector ();

		if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
			sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_ccemails VALUES #LOOP_START#(#test_id#, #user_id#)#LOOP_STOP#", "#test_id#", testId, "#user_id#", sxVCC, ",");

		if (GlobalSettings2.dbType == 2)
			sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_test_ccemails VALUES (#test_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual", "#test_id#", testId, "#user_id#", sxVCC, " ");

		if (GlobalSettings2.dbType == 3)
			sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_ccemails #LOOP_START#SELECT #test_id#, #user_id# #LOOP_STOP#", "#test_id#", testId, "#user_id#", sxVCC, "UNION ALL ");

		return executeSqlBatch ((short) 2, sxVSq);
	}


	public int replaceCampaignSessionAgents (String campSesId, Hashtable siVAg, Hashtable siVIn, boolean proxy, boolean recursiveOnParents)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting agents " + siVAg + " to campaign session " + campSesId + "...");

		if (recursiveOnParents)
		{
			// parent status is fixed at 0, so this never returns
			int parentStatus = 0;
			if (parentStatus != 0)
			{
				if (parentStatus == 1)
					return -2;
				if (parentStatus == -1)
					return -2;
				return -2;
			}
		}

		if (ServiceRegistry.getDatabaseService ().deleteAllSessionAgents (campSesId) == -1)
		{
			CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete session agents...");
			return -1;
		}
		else
		{
			return insertCampaignSessionAgents (campSesId, siVAg, siVIn, proxy);
		}
	}

	public int deleteCampaignSessionAgents (String campSesId, Vector sxVAg, boolean recursiveOnParents)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "deleting agents " + sxVAg + " from campaign session " + campSesId + "...");

		int nbAgent = sxVAg.size ();

		if (nbAgent > 0)
		{
			if (recursiveOnParents)
			{
				// parent status is fixed at 0, so this never returns
				int parentStatus = 0;
				if (parentStatus != 0)
				{
					if (parentStatus == 1)
						return -2;
					if (parentStatus == -1)
						return -2;
					return -2;
				}
			}

			if (ServiceRegistry.getDatabaseService ().deleteSessionAgents (campSesId, sxVAg) < 0)
			{
				CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete all session agents");
				return -1;
			}
			else
				return sxVAg.size ();
		}
		else
			return 0;
	}

	public int insertCampaignSessionAgents (String campSesId, Hashtable siVAg, Hashtable siVIn, boolean proxy)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "adding agents " + siVAg + " to campaign session " + campSesId + "...");

		if (siVAg.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectSessionAgents ("INSERT INTO table_instance (campaign_session_id, agent_id, instance_index, sync_type, any_agent) VALUES #LOOP_START#(#campaign_session_id#, #agent_id#, #instance_index#, #sync_type#, #any_agent#)#LOOP_STOP#", "#campaign_session_id#", campSesId, "#agent_id#", "#instance_index#", siVAg, "#sync_type#", siVIn, "#any_agent#", proxy, ",");

			if (GlobalSettings2.dbType == 2)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectSessionAgents ("INSERT ALL #LOOP_START#INTO table_instance (campaign_session_id, agent_id, instance_index, sync_type, any_agent) VALUES (#campaign_session_id#, #agent_id#, #instance_index#, #sync_type#, #any_agent#)#LOOP_STOP# SELECT * FROM dual", "#campaign_session_id#", campSesId, "#agent_id#", "#instance_index#", siVAg, "#sync_type#", siVIn, "#any_agent#", proxy, " ");

			if (GlobalSettings2.dbType == 3)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectSessionAgents ("INSERT INTO table_instance (campaign_session_id, agent_id, instance_index, sync_type, any_agent) #LOOP_START#SELECT #campaign_session_id#, #agent_id#, #instance_index#, #sync_type#, #any_agent# #LOOP_STOP#", "#campaign_session_id#", campSesId, "#agent_id#", "#instance_index#", siVAg, "#sync_type#", siVIn, "#any_agent#", proxy, "UNION ALL ");

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}


	public int replaceScheduleAgents (String schChildId, Hashtable sxVAg, Hashtable sxVIn, boolean proxyFlag)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "affecting agents " + sxVAg + " to schedule " + schChildId + "...");

		if (ServiceRegistry.getDatabaseService ().deleteScheduleAgents (schChildId) == -1)
		{
			CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "couldn't delete schedule agents...");
			return -1;
		}

		if (sxVAg.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (GlobalSettings2.dbType == 1 || GlobalSettings2.dbType == 4)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectScheduleAgents ("INSERT INTO table_sch_agent VALUES #LOOP_START#(#schedule_id#, #agent_id#, #nb_instance#, #sync_type#, #any_agent#)#LOOP_STOP#", "#schedule_id#", schChildId, "#agent_id#", "#nb_instance#", sxVAg, "#sync_type#", sxVIn, "#any_agent#", proxyFlag, ",");

			if (GlobalSettings2.dbType == 2)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectScheduleAgents ("INSERT ALL #LOOP_START#INTO table_sch_agent VALUES (#schedule_id#, #agent_id#, #nb_instance#, #sync_type#, #any_agent#)#LOOP_STOP# SELECT * FROM dual", "#schedule_id#", schChildId, "#agent_id#", "#nb_instance#", sxVAg, "#sync_type#", sxVIn, "#any_agent#", proxyFlag, " ");

			if (GlobalSettings2.dbType == 3)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectScheduleAgents ("INSERT INTO table_sch_agent #LOOP_START#SELECT #schedule_id#, #agent_id#, #nb_instance#, #sync_type#, #any_agent# #LOOP_STOP#", "#schedule_id#", schChildId, "#agent_id#", "#nb_instance#", sxVAg, "#sync_type#", sxVIn, "#any_agent#", proxyFlag, "UNION ALL ");

			return executeSqlBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public synchronized int updateInstanceSyncId (String nodeIndex, String categoryId, String newSyncId)
	{
		CTraceUtils.trace ((short) 3, GlobalSettings2.traceSource, true, "[thread utils  ]  ", "update instance " + nodeIndex + " category " + categoryId + " to sync id " + newSyncId + "...");

		return executeSqlQueryWithKey ((short) 1, CSqlUtils.computeStatement ("INSERT INTO table_sync VALUES (#instance_id#, #category_id#, #sync_id#)", new String [][] {{"#instance_id#", nodeIndex}, {"#category_id#", categoryId}, {"#sync_id#", newSyncId}}), "instance_id", true, true);
	}

};
