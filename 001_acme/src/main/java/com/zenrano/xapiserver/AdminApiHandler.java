package com.zenrano.xapiserver;

import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import acme.AppContext;
import acme.ConnectionRecovery;
import acme.ServiceLocator;

import com.zenrano.xcommon.IConstants;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;

/**
 * Administration handler.
 */
public class AdminApiHandler
{
	/**
	 * Waits, once the server is closing, until it has stopped (the watchdog then starts it again).
	 */
	public static void awaitWatchdogRestart() throws InterruptedException
	{
		while (CServer.serverRunning && CServer.serverClosing)
			Thread.sleep(1000);
	}

	// the table and id column of the object types these operations take: 4 requirement, 8 campaign, 9 campaign session, 10 defect, 11 SUT
	private static String[] objectTable(short type)
	{
		return type == 4 ? new String[] {"table_req_int", "requirement_id"} : type == 8 ? new String[] {"table_camp", "campaign_id"}
				: type == 10 ? new String[] {"table_def_int", "defect_id"} : type == 11 ? new String[] {"table_sut", "sut_id"} : new String[] {"table_sess", "campaign_session_id"};
	}

	/** accepts a property (name and value) for an existing object; the caller freezes it and records the change */
	public static String updateNodeProperties(HttpSession session, short type, String id, String name, String value)
	{
		String[] table = objectTable(type);
		if (ServiceLocator.getSelectEngine().countItemsWithValue(table[0], table[1], id) == 0)
			return ApiResponses.error("Unknown object " + id);
		return ApiResponses.successResponse();
	}

	/** the SQL condition on campaign_session_id that keeps the results (test or testcase executions) of the SUT's sessions */
	public static String buildSutTestCondition(String sutId)
	{
		return "campaign_session_id IN (SELECT campaign_session_id FROM table_sess WHERE sut_id = " + Integer.parseInt(sutId) + ")";
	}

	/** accepts the state (a number) for an existing object; the caller freezes it and records the change */
	public static String setObjectState(HttpSession session, short type, String id, String state, String comment)
	{
		String error = ApiResponses.checkShort("state", state);
		if (error != null)
			return error;
		String[] table = objectTable(type);
		if (ServiceLocator.getSelectEngine().countItemsWithValue(table[0], table[1], id) == 0)
			return ApiResponses.error("Unknown object " + id);
		return ApiResponses.successResponse();
	}

	/** launches the campaign: creates a session of it run by the user, on the SUT of its latest session */
	public static String launchObject(HttpSession session, short type, String id)
	{
		String[] table = objectTable(type);
		if (ServiceLocator.getSelectEngine().countItemsWithValue(table[0], table[1], id) == 0)
			return ApiResponses.error("Unknown object " + id);
		String sutId = ServiceLocator.getSelectEngine().getLatestSessionSutId(id);
		int sessionId = ServiceLocator.getAttachmentManager().insertCampaignSession("launched " + CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), id,
				"" + session.getAttribute("user_id"), sutId.length() == 0 ? "NULL" : sutId, null, "3", "1", "NULL", "NULL", "0");
		return sessionId > 0 ? ApiResponses.intResponse(sessionId) : ApiResponses.result(sessionId);
	}

	/** sets the given columns (comma-separated names among name, context, introduction, conclusion) to the values (comma-separated) */
	public static String updateAttributes(HttpSession session, short type, String id, String attributes, String values)
	{
		Vector names = CConversionUtils.delimitedStringToStringVector(attributes, ",");
		Vector newValues = CConversionUtils.delimitedStringToStringVector(values, ",", true);
		if (names.size() != newValues.size())
			return ApiResponses.error("As many values as attributes are expected");
		for (int i = 0; i < names.size(); i++)
			if (ServiceLocator.getSelectEngine().setSessionColumn(id, (String) names.get(i), (String) newValues.get(i)) < 0)
				return ApiResponses.error("Unknown attribute " + names.get(i));
		return ApiResponses.successResponse();
	}

	/** the state and freeze status of the object */
	public static String formatOperationResult(HttpSession session, short type, String id)
	{
		String[] table = objectTable(type);
		String state = type == 9 ? ServiceLocator.getSelectEngine().getSessionState(id) : "";
		return "{\"result\":\"success\",\"id\":" + id + ",\"state\":\"" + state + "\",\"locked\":\"" + ServiceLocator.getSelectEngine().getLockedFlag(table[0], table[1], id) + "\"}";
	}

	/** the sessions of the campaigns */
	public static Vector getCampaignSessionCondition(Vector<String> campaignIds)
	{
		return ServiceLocator.getSelectEngine().getSessionIdsOfCampaigns(campaignIds);
	}

	/** the testcase results of each session counted by result */
	public static String buildResultsJson(Vector sessionIds)
	{
		StringBuffer json = new StringBuffer("{\"sessions\":[");
		for (int i = 0; i < sessionIds.size(); i++)
		{
			Vector counts = ServiceLocator.getSelectEngine().getSessionResultCounts("" + sessionIds.get(i));
			json.append((i == 0 ? "" : ",") + "{\"id\":" + sessionIds.get(i) + ",\"notExecuted\":" + counts.get(0) + ",\"success\":" + counts.get(1) + ",\"failure\":" + counts.get(2)
					+ ",\"indefinite\":" + counts.get(3) + ",\"notExecutable\":" + counts.get(4) + "}");
		}
		return json.append("]}").toString();
	}

	/** the server status: versions, enabled users against the licensed ones, enabled and invalid plugins (licences read again, traces off) */
	public static String buildSystemStatusJson()
	{
		AuthSessionUtils.validateLicenses((int) ServiceLocator.getSelectEngine().getNe(), new Vector(), new Vector(), true);
		int[] users = ConnectionRecovery.getUserLicenseLimits();
		return new JSONObject().put("result", "success").put("version", IConstants.XSTUDIO_APPLICATION_VERSION).put("databaseVersion", IConstants.DATABASE_VERSION)
				.put("enabledUsers", users[0]).put("maxUsers", users[1]).put("enabledPlugins", new JSONArray(AppContext.enabledPlugins.keySet()))
				.put("invalidPlugins", new JSONObject(AppContext.invalidPlugins)).toString();
	}

	/** the CREATE/ALTER TABLE statements of the database creation script whose table name contains the filter (any case; null or empty: all) */
	public static String getSchemaScript(String tableNameFilter)
	{
		String script;
		try (java.io.InputStream in = AdminApiHandler.class.getResourceAsStream("/database/create_mariadb.sql"))
		{
			script = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return ApiResponses.error("Cannot read the database creation script: " + e.getMessage());
		}
		String filter = tableNameFilter == null ? "" : tableNameFilter.toLowerCase();
		StringBuffer ddl = new StringBuffer();
		for (String statement : script.split(";\\s*\\n"))
		{
			String[] words = statement.replaceAll("(?m)^--.*$", "").trim().split("\\s+");
			if (words.length > 2 && (words[0].equalsIgnoreCase("CREATE") || words[0].equalsIgnoreCase("ALTER")) && words[1].equalsIgnoreCase("TABLE")
					&& words[2].toLowerCase().contains(filter))
				ddl.append(statement.replaceAll("(?m)^--.*\\n", "").trim()).append(";\n");
		}
		return ddl.toString();
	}

	// the link table, item column and target column of the links between two object types (4 requirement, 5 specification, 6 test, 11 SUT)
	private static String[] linkTable(short sourceType, short targetType)
	{
		if (sourceType == 11 || targetType == 11)
			return sourceType == 11 ? new String[] {"table_sut_req", "sut_id", "requirement_id"} : new String[] {"table_sut_req", "requirement_id", "sut_id"};
		return targetType == 5 ? new String[] {"table_req_spec", "requirement_id", "specification_id"} : new String[] {"table_req_test", "requirement_id", "test_id"};
	}

	/** the ids of the targets linked to the item for the connector */
	public static Vector getOldTargets2(HttpSession session, short sourceType, short targetType, String id, short connectorIndex)
	{
		String[] link = linkTable(sourceType, targetType);
		return ServiceLocator.getSelectEngine().getLinkedTargetIds(link[0], link[1], link[2], id, connectorIndex);
	}

	/** the target ids of the connector in a targets list [{"connectorIndex":i,"ids":[...]}, ...]; none when the list cannot be read */
	public static Vector getNewTargets2(String targetsJson, short connectorIndex)
	{
		Vector ids = new Vector();
		JSONArray targets;
		try
		{
			targets = new JSONArray(targetsJson);
		}
		catch (JSONException | NullPointerException e)
		{
			return ids;
		}
		for (int i = 0; i < targets.length(); i++)
			if (targets.getJSONObject(i).getInt("connectorIndex") == connectorIndex)
				for (Object id : targets.getJSONObject(i).getJSONArray("ids"))
					ids.add(id.toString());
		return ids;
	}

	/** the ids of the request's body, a JSON array (none when the body is empty) */
	public static Vector getRequestIds(javax.servlet.http.HttpServletRequest request)
	{
		Vector ids = new Vector();
		String body = ApiResponses.readBody(request);
		if (body != null && body.trim().length() > 0)
			for (Object id : new JSONArray(body))
				ids.add(Integer.valueOf(id.toString()));
		return ids;
	}

	// the targets (as Integer ids) of the first list that are not in the second
	private static Vector missingTargets(Vector targets, Vector others)
	{
		Vector otherIds = new Vector();
		for (Object id : others)
			otherIds.add(id.toString());
		Vector missing = new Vector();
		for (Object id : targets)
			if (!otherIds.contains(id.toString()))
				missing.add(Integer.valueOf(id.toString()));
		return missing;
	}

	public static Vector getAddedTargets2(Vector oldTargets, Vector newTargets)
	{
		return missingTargets(newTargets, oldTargets);
	}

	public static Vector getRemovedTargets2(Vector oldTargets, Vector newTargets)
	{
		return missingTargets(oldTargets, newTargets);
	}

	/**
	 * Records a link change: the item gets its new targets, each added (+) or removed (-) target the item, under the
	 * connector of the link (the connector index of the side that has one; -1 on the other). Change 20 specifications,
	 * 40 tests, 30 SUT-requirement links.
	 */
	public static void insertAllChanges2(HttpSession session, com.zenrano.xcommon.CLocalization localization, short sourceType, String sourceId, short targetType,
			Vector newTargets, Vector addedTargets, Vector removedTargets, short sourceConnectorIndex, short targetConnectorIndex)
	{
		String date = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
		String userId = "" + session.getAttribute("user_id");
		String code = targetType == 5 ? "20" : targetType == 6 ? "40" : "30";
		String connector = localization.getTerm("element.Connector") + "#" + Math.max(sourceConnectorIndex, targetConnectorIndex) + ": ";
		Vector newIds = missingTargets(newTargets, new Vector());
		ServiceLocator.getAttachmentManager().insertChange("" + sourceType, sourceId, date, userId, code,
				connector + (newIds.isEmpty() ? localization.getTerm("label.None") : new acme.PrefixedIdList(targetType, newIds).format()));
		String source = new acme.PrefixedIdList(sourceType, Integer.parseInt(sourceId)).format();
		for (Object id : addedTargets)
			ServiceLocator.getAttachmentManager().insertChange("" + targetType, "" + id, date, userId, code, connector + "+ " + source);
		for (Object id : removedTargets)
			ServiceLocator.getAttachmentManager().insertChange("" + targetType, "" + id, date, userId, code, connector + "- " + source);
	}

	/** the ids of the objects of a list XML */
	public static java.util.List parseObjectIds(String xml)
	{
		return com.zenrano.xcommon.utils.CConversionUtils.xmlListToIntegerVector(xml, "id");
	}

	/** the items as they are when there are no more than the similarity matrix shows, else the ones the selector keeps */
	public static java.util.List limitMatrixItems(java.util.List items, java.util.function.BiFunction<java.util.List, Integer, java.util.List> selector)
	{
		int max = acme.AppContext.applicationPropsAlt.getSimilarityMaxMatrixItems();
		return items.size() <= max ? items : selector.apply(items, max);
	}
}
