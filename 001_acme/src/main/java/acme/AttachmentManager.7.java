package acme;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Hashtable;
import java.util.Vector;

public class AttachmentManager implements ReportExportable {

	public int insertSessionBooleanAttributes(Hashtable sessionAttributes, String campaign_session_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting boolean attributes " + sessionAttributes + " in campaign session " + campaign_session_id
						+ "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_boolean VALUES #LOOP_START#(#campaign_session_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_attr_boolean VALUES (#campaign_session_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_boolean #LOOP_START#SELECT #campaign_session_id#, #test_id#, #attribute_id#, #attribute_value# #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertSessionIntegerAttributes(Hashtable sessionAttributes, String campaign_session_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting integer attributes " + sessionAttributes + " in campaign session " + campaign_session_id
						+ "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_integer VALUES #LOOP_START#(#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_attr_integer VALUES (#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_integer #LOOP_START#SELECT #campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertSessionStringAttributes(Hashtable sessionAttributes, String campaign_session_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting string attributes " + sessionAttributes + " in campaign session " + campaign_session_id
						+ "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_string VALUES #LOOP_START#(#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_attr_string VALUES (#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_string #LOOP_START#SELECT #campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertScheduleBooleanAttributes(Hashtable scheduleAttributes, String schedule_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting boolean attributes " + scheduleAttributes + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_boolean VALUES #LOOP_START#(#schedule_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_attr_boolean VALUES (#schedule_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_boolean #LOOP_START#SELECT #schedule_id#, #test_id#, #attribute_id#, #attribute_value# #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertScheduleIntegerAttributes(Hashtable scheduleAttributes, String schedule_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting integer attributes " + scheduleAttributes + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_integer VALUES #LOOP_START#(#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_attr_integer VALUES (#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_integer #LOOP_START#SELECT #schedule_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertScheduleStringAttributes(Hashtable scheduleAttributes, String schedule_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting string attributes " + scheduleAttributes + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_string VALUES #LOOP_START#(#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_attr_string VALUES (#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_string #LOOP_START#SELECT #schedule_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertSessionBooleanParams(Hashtable sessionParams, String campaign_session_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting boolean params " + sessionParams + " in campaign session " + campaign_session_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sess_param_boolean VALUES #LOOP_START#(#campaign_session_id#, #param_id#, #param_value#)#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_param_boolean VALUES (#campaign_session_id#, #param_id#, #param_value#)#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sess_param_boolean #LOOP_START#SELECT #campaign_session_id#, #param_id#, #param_value# #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams,
					"UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertSessionIntegerParams(Hashtable sessionParams, String campaign_session_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting integer params " + sessionParams + " in campaign session " + campaign_session_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sess_param_integer VALUES #LOOP_START#(#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_param_integer VALUES (#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sess_param_integer #LOOP_START#SELECT #campaign_session_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams,
					"UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertSessionStringParams(Hashtable sessionParams, String campaign_session_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting string params " + sessionParams + " in campaign session " + campaign_session_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sess_param_string VALUES #LOOP_START#(#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_param_string VALUES (#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sess_param_string #LOOP_START#SELECT #campaign_session_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams,
					"UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertScheduleBooleanParams(Hashtable scheduleParams, String schedule_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting boolean params " + scheduleParams + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sch_param_boolean VALUES #LOOP_START#(#schedule_id#, #param_id#, #param_value#)#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_param_boolean VALUES (#schedule_id#, #param_id#, #param_value#)#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sch_param_boolean #LOOP_START#SELECT #schedule_id#, #param_id#, #param_value# #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertScheduleIntegerParams(Hashtable scheduleParams, String schedule_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting integer params " + scheduleParams + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sch_param_integer VALUES #LOOP_START#(#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_param_integer VALUES (#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sch_param_integer #LOOP_START#SELECT #schedule_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertScheduleStringParams(Hashtable scheduleParams, String schedule_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting string params " + scheduleParams + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sch_param_string VALUES #LOOP_START#(#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_param_string VALUES (#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildParamLoopStatement(
					"INSERT INTO table_sch_param_string #LOOP_START#SELECT #schedule_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	public int insertScheduleConfigurations(Hashtable scheduleConf, String schedule_id) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting configurations " + scheduleConf + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4))
			queries = SqlEscaper.buildConfLoopStatement(
					"INSERT INTO table_sch_conf VALUES #LOOP_START#(#schedule_id#, #conf_id#, #category_id#)#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#category_id#", "#conf_id#", scheduleConf, ",");
		else if (GlobalSettings2.databaseType == 2)
			queries = SqlEscaper.buildConfLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_conf VALUES (#schedule_id#, #conf_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#category_id#", "#conf_id#", scheduleConf, " ");
		else if (GlobalSettings2.databaseType == 3)
			queries = SqlEscaper.buildConfLoopStatement(
					"INSERT INTO table_sch_conf #LOOP_START#SELECT #schedule_id#, #conf_id#, #category_id# #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#category_id#", "#conf_id#", scheduleConf, "UNION ALL ");
		return executeSqlBatch((short) 2, queries);
	}

	// comment methods
	public int insertComment(String type, String id, String date_submitted, String user_id, String message) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting message on " + type + " " + id + "...");
		if (message == null)
			message = "";
		else if (message.length() >= 8192)
			message = CTextUtils.left(message, 8192);
		String[][] sqlValues = { { "#type#", type }, { "#id#", id },
				{ "#date_submitted#", CSqlUtils.dateTime(date_submitted, GlobalSettings2.databaseType) },
				{ "#user_id#", user_id }, { "#message#", "'" + SqlEscaper.escape(message) + "'" } };
		String sqlStatement = "INSERT INTO table_comment (type, id, date_submitted, user_id, message)"
				+ "VALUES (#type#, #id#, #date_submitted#, #user_id#, #message#)";
		return executeSqlStatement((short) 1, CSqlUtils.computeStatement(sqlStatement, sqlValues), "id");
	}

	public int insertMessages(String type, Vector ids, String date_submitted, String user_id, String message) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
				"inserting message on " + type + " " + ids + "...");
		if (message == null)
			message = "";
		else if (message.length() >= 8192)
			message = CTextUtils.left(message, 8192);

		if ((ids != null) && (ids.size() > 0)) {
			Vector queries = new Vector();

			if ((GlobalSettings2.databaseType == 1) || (GlobalSettings2.databaseType == 4)) {
				String queryTemplate = "INSERT INTO table_comment (type, id, date_submitted, user_id, message) VALUES #LOOP_START#(#type#, #id#, #date_submitted#, #user_id#, #message#)#LOOP_STOP#";
				queries = CSqlUtils.computeMultipleStatement(queryTemplate.replaceAll("#type#", type).replaceAll(
						"#date_submitted#", CSqlUtils.dateTime(date_submitted, GlobalSettings2.databaseType))
						.replaceAll("#user_id#", user_id).replaceAll("#message#", "'" + SqlEscaper.escape(message)
								+ "'"), "#id#", ids, ",");
			} else if (GlobalSettings2.databaseType == 2) {
				String queryTemplate = "INSERT ALL #LOOP_START#INTO table_comment (type, id, date_submitted, user_id, message) VALUES (#type#, #id#, #date_submitted#, #user_id#, #message#)#LOOP_STOP# SELECT * FROM dual";
				queries = CSqlUtils.computeMultipleStatement(queryTemplate.replaceAll("#type#", type).replaceAll(
						"#date_submitted#", CSqlUtils.dateTime(date_submitted, GlobalSettings2.databaseType))
						.replaceAll("#user_id#", user_id).replaceAll("#message#", "'" + SqlEscaper.escape(message)
								+ "'"), "#id#", ids, " ");
			} else if (GlobalSettings2.databaseType == 3) {
				String queryTemplate = "INSERT INTO table_comment (type, id, date_submitted, user_id, message) #LOOP_START#SELECT #type#, #id#, #date_submitted#, #user_id#, #message# #LOOP_STOP#";
				queries = CSqlUtils.computeMultipleStatement(queryTemplate.replaceAll("#type#", type).replaceAll(
						"#date_submitted#", CSqlUtils.dateTime(date_submitted, GlobalSettings2.databaseType))
						.replaceAll("#user_id#", user_id).replaceAll("#message#", "'" + SqlEscaper.escape(message)
								+ "'"), "#id#", ids, "UNION ALL ");
			}

			return executeSqlBatch((short) 2, queries);
		} else
			return 0;
	}

	// change methods
	public int insertChange(String type, String id, String date_submitted, String user_id, String action,
			String information) {
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting change on "
				+ type + " " + id + "...");
		if (information == null)
			information = "";
		else if (information.length() >= 254)
			information = CTextUtils.left(information, 254);
		String[][] sqlValues = { { "#type#", type }, { "#id#", id },
				{ "#date_submitted#", CSqlUtils.dateTime(date_submitted, GlobalSettings2.databaseType) },
				{ "#user_id#", user_id }, { "#action#", action },
				{ "#information#", "'" + SqlEscaper.escape(information) + "'" } };
		String sqlStatement = "INSERT INTO table_change (type, id, date_submitted, user_id, action, information)"
				+ "VALUES (#type#, #id#, #date_submitted#, #user_id#, #action#, #information#)";
		return executeSqlStatement((short) 1, CSqlUtils.computeStatement(sqlStatement, sqlValues), "id");
	}

}
