package com.zenrano.xapiserver;
import acme.ItemCopier;
import acme.PresetValues;
import acme.ExportScope;
import acme.ReportExportable;
import acme.GlobalSettings2;
import acme.ServiceRegistry;
import acme.XStudioUtilities;
import acme.ShortSamples;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Static entry points that each return a JSON string. Parameters and rights are validated first,
 * and the first failing check's response is returned before any data is read or written.
 */
public class CampaignSessionApi
	implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread
{
	/**
	 * Shared by every createCampaignSession call so the lookup by name and the insert that follows
	 * cannot interleave between threads. Without it, two concurrent calls with the same name could
	 * both miss the lookup and both create a session. Being private, it is used only in this
	 * class, and only by that method.
	 */
	private static final Object lock = new Object();

	public static String createCampaignSession(HttpSession httpsession, String campaignId, String sessionName, String sutId, String configurationId, String agentId)
	{
		String response = ApiResponses.checkIdParameter("campaignId", campaignId);
		if(response != null)
			return response;
		response = ApiResponses.checkStringParameter("sessionName", sessionName, 384);
		if(response != null)
			return response;
		// This is checked after the 384 length check, so a name made only of whitespace passes
		// that check but is rejected here.
		if(sessionName.trim().length() == 0)
			return ApiResponses.invalidParameterResponse("sessionName must be not-empty!");
		// The trimmed name is used both for the lookup and for the insert. For example, " Nightly
		// " and "Nightly" resolve to the same session.
		sessionName = sessionName.trim();
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		if(configurationId != null)
		{
			response = ApiResponses.checkIdParameter("configurationId", configurationId);
			if(response != null)
				return response;
		}
		if(agentId != null)
		{
			response = ApiResponses.checkIdParameter("agentId", agentId);
			if(response != null)
				return response;
		}
		synchronized(lock)
		{
			// a session with the same name in the campaign is returned instead of being created again
			int sessionId = ServiceRegistry.getSelectManager().getIdByNameInParent("table_sess", "campaign_session_name", sessionName, "campaign_id", campaignId);
			if(sessionId > 0)
				return "{\"result\":\"success\",\"id\":" + sessionId + ",\"created\":false}";
			// Right 720 is checked only when a new session would be created. A name that already
			// exists in the campaign returns its id before this check.
			response = ApiResponses.checkRight(httpsession, 720);
			if(response != null)
				return response;
			response = checkSutNotInRecycleBin(httpsession, sutId);
			if(response != null)
				return response;
			String testId = null;
			if(configurationId != null)
			{
				String launcherJarName = ServiceRegistry.getSelectManager().getConfigurationLauncher(configurationId);
				// An empty launcher name is treated the same as a configuration that does not
				// exist.
				if(launcherJarName == null || launcherJarName.length() == 0)
					return ApiResponses.invalidParameterResponse("configuration " + configurationId + " does not exist!");
				String xmlCampaign = ServiceRegistry.getSelectManager().getCampaignXml(campaignId);
				NodeList testsList = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xmlCampaign), "//object");
				// Only the first test whose jarName equals the launcher of the configuration is
				// used, because the loop stops once testId is set. Later tests with the same
				// launcher are never bound.
				for(int i = 0; i < testsList.getLength() && testId == null; i++)
				{
					NamedNodeMap attributes = testsList.item(i).getAttributes();
					if(launcherJarName.equals(attributes.getNamedItem("jarName").getNodeValue()))
						testId = attributes.getNamedItem("id").getNodeValue();
				}
				if(testId == null)
					return ApiResponses.invalidParameterResponse("campaign " + campaignId + " contains no test using the launcher of configuration " + configurationId + " (" + launcherJarName + ")!");
			}
			// A positive result is the new session id. Anything else is an error code, which is
			// passed to errorCodeResponse as is.
			sessionId = insertSession(httpsession, sessionName, campaignId, sutId, null, "3", "1", "NULL", "NULL", "1");
			if(sessionId > 0)
			{
				if(configurationId != null)
				{
					// Configurations and agents are attached only after the session row exists. If
					// either step fails, its error is returned and the inserted session stays. A
					// later call with the same name then finds that session and returns it with
					// "created":false.
					String reponse = replaceSessionConfigurations(httpsession, null, "" + sessionId, testId, configurationId);
					if(!reponse.startsWith("{\"result\":\"success\""))
						return reponse;
				}
				// With no agentId given, the default agent of the calling user is bound, so a
				// created session always has an agent update attempted.
				if(agentId == null)
					agentId = "" + getDefaultAgentId(httpsession);
				response = updateSessionAgents(httpsession, "" + sessionId, agentId, null, null, "1");
				if(!response.startsWith("{\"result\":\"success\""))
					return response;
				return "{\"result\":\"success\",\"id\":" + sessionId + ",\"created\":true}";
			}
			else
			{
				return ApiResponses.errorCodeResponse(sessionId, "Couldn't create the session");
			}
		}
	}

	/**
	 * The right is checked before the parameters, unlike in createCampaignSession. The request
	 * body supplies the name at position 0, the content at 1 and an optional comment at 2.
	 */
	public static String createExploratorySession(HttpSession session, HttpServletRequest request, String parentFolderId, String assignedToId, String sutId)
	{
		String response = ApiResponses.checkRight(session, 785);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("assignedToId", assignedToId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		response = checkSutNotInRecycleBin(session, sutId);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		int createExploratorySessionResponse = -1;
		String newNamesAndValues = ApiResponses.readNamesAndValues(request);
		String sessionName = ApiResponses.getValue(newNamesAndValues, 0);
		String content = ApiResponses.getValue(newNamesAndValues, 1);
		String comment = ApiResponses.getOptionalValue(newNamesAndValues, 2);
		String resultVerdict = "25";
		String riskVerdict = "25";
		String taskVerdict = "25";
		String endGameStatus = "25";
		// Three inserts are chained: the session, its first content version (the trailing "1" is
		// the version number) and a timetag on that version. Each step runs only if the previous
		// one returned a positive id. Rows inserted before a failing step are not removed.
		int newSessionId = ServiceRegistry.getInsertManager().insertExploratorySession(sessionName, sutId, assignedToId, parentFolderId);
		if(newSessionId > 0)
		{
			int exploratorySessionVersionId = ServiceRegistry.getInsertManager().insertExploratorySessionContent("" + newSessionId, content, comment, "", resultVerdict, riskVerdict, taskVerdict, endGameStatus, "0", "1");
			if(exploratorySessionVersionId > 0)
			{
				createExploratorySessionResponse = ServiceRegistry.getInsertManager().insertTimetag("" + exploratorySessionVersionId, "10");
				if(createExploratorySessionResponse > 0)
				{
					Calendar creationDate = CCalendarUtils.getTimezonedInstance();
					String creationDateString = CCalendarUtils.calendarToString(creationDate);
					String userId = session.getAttribute("user_id") + "";
					// History is written only after all three inserts succeeded.
					ServiceRegistry.getInsertManager().insertHistory("35", "" + newSessionId, creationDateString, userId, "1", ExportScope.getLabel((short) 35, newSessionId) + " " + sessionName);
				}
				else
					return ApiResponses.errorCodeResponse(newSessionId, "Couldn't associate timetag id");
			}
			else
				return ApiResponses.errorCodeResponse(newSessionId, "Couldn't create the exploratory session content");
		}
		else
			return ApiResponses.errorCodeResponse(newSessionId, "Couldn't create the exploratory session");
		return "{\"result\":\"success\",\"id\":" + newSessionId + "}";
	}

	public static String updateExploratorySession(HttpSession session, HttpServletRequest request)
	{
		String response = ApiResponses.checkRight(session, 780);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		int updateExploratorySessionResponse = -1;
		String oldName = "";
		String newName = "";
		String newNamesAndValues = ApiResponses.readNamesAndValues(request);
		// Position 0 of the request body holds the exploratory session id. A negative value stops
		// the update before anything is read or written.
		int exploratorySessionId = ApiResponses.getIntValue(newNamesAndValues, 0);
		if(exploratorySessionId < 0)
			return ApiResponses.errorResponse("Couldn't retrieve exploratory session id");
		String oldData = getExploratoryData(session, "" + exploratorySessionId);
		Hashtable oldNamesAndValues = ApiResponses.toHashtable(oldData);
		if(oldNamesAndValues == null)
			return ApiResponses.errorResponse("Wrong format in old names and values");
		Hashtable currentNamesAndValues = ApiResponses.toHashtable(newNamesAndValues);
		if(currentNamesAndValues == null)
			return ApiResponses.errorResponse("Wrong format in new names and values");
		if(!ApiResponses.getValue(oldData, 1).equals(ApiResponses.getValue(newNamesAndValues, 1)))
		{
			updateExploratorySessionResponse = ServiceRegistry.getUpdateManager().renameExploratorySession("" + exploratorySessionId, ApiResponses.getValue(newNamesAndValues, 1));
			if(updateExploratorySessionResponse < 0)
				return ApiResponses.errorCodeResponse(updateExploratorySessionResponse, "Couldn't rename the exploratory session");
		}
		// A new content version, a LATEST pointer move and a change history are written only when
		// some name/value pair differs. Renaming alone, at position 1, never creates a version.
		if(!ApiResponses.sameNamesAndValues(oldNamesAndValues, currentNamesAndValues))
		{
			// If the latest version cannot be parsed as a number, versionNumber stays 1 and the
			// new content is stored as version 2. A latest version of "4" gives version 5.
			int versionNumber = 1;
			try
			{
				String lastVersion = ServiceRegistry.getSelectManager().getLatestVersion("" + exploratorySessionId);
				versionNumber = Integer.parseInt(lastVersion);
			}
			catch(NumberFormatException exception)
			{
			}
			String resultVerdict = "25";
			String riskVerdict = "25";
			String taskVerdict = "25";
			String endGameStatus = "25";
			// The execution time is read from position 16 of the request body, and a space is
			// appended before it is converted to seconds.
			String execTimeString = ApiResponses.getValue(newNamesAndValues, 16) + ' ';
			String tmpExecTime = "" + CCalendarUtils.durationStringToSecondTime(execTimeString);
			int versionId = ServiceRegistry.getInsertManager().insertExploratorySessionContent("" + exploratorySessionId, ApiResponses.getValue(newNamesAndValues, 3), ApiResponses.getOptionalValue(newNamesAndValues, 4), ApiResponses.getOptionalValue(newNamesAndValues, 5), resultVerdict, riskVerdict, taskVerdict, endGameStatus, tmpExecTime, "" + (versionNumber + 1));
			if(versionId < 0)
				return ApiResponses.errorCodeResponse(updateExploratorySessionResponse, "Couldn't add a new version on the exploratory session");
			// The version row must exist before LATEST can point to it, so this order cannot be
			// swapped.
			if(ServiceRegistry.getInsertManager().setLatestContent("" + exploratorySessionId, "" + versionId) <= 0)
				return ApiResponses.errorCodeResponse(updateExploratorySessionResponse, "Couldn't associate LATEST");
			Calendar creationDate = CCalendarUtils.getTimezonedInstance();
			String userId = "" + session.getAttribute("user_id");
			int actionResponse = XStudioUtilities.insertChangesHistory(oldNamesAndValues, currentNamesAndValues, creationDate, "35", "" + exploratorySessionId, userId, localization);
			if(actionResponse < 0)
				return ApiResponses.errorCodeResponse(actionResponse, "Couldn't insert changes on the exploratory session");
		}
		// oldName and newName are never assigned after their initialisation, so this always passes
		// two empty strings.
		return ApiResponses.resultResponseWithNames(1, "", oldName, newName);
	}

	/**
	 * Despite its name, this stamps the current time as startDate on the exploratory session. It
	 * refuses when the session's SUT is in the recycle bin.
	 */
	public static String getStartDate(HttpSession session, String exploratorySessionId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 787);
		if(response != null)
			return response;
		String sutId = ServiceRegistry.getSelectManager().getSutId(exploratorySessionId);
		response = checkSutNotInRecycleBin(session, sutId);
		if(response != null)
			return response;
		String startDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
		int startDateResponse = ServiceRegistry.getUpdateManager().updateDate(Integer.parseInt(exploratorySessionId), startDate, "table_expl", "expl_id", "startDate");
		return ApiResponses.resultResponse(startDateResponse);
	}

	/**
	 * Stamps the current time as stopDate. Unlike getStartDate, it does not check the SUT.
	 */
	public static String getStopDate(HttpSession session, String exploratorySessionId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 787);
		if(response != null)
			return response;
		String stopDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
		int stopDateResponse = ServiceRegistry.getUpdateManager().updateDate(Integer.parseInt(exploratorySessionId), stopDate, "table_expl", "expl_id", "stopDate");
		return ApiResponses.resultResponse(stopDateResponse);
	}

	public static String changeAttribute(HttpSession session, String exploratorySessionId, String attributeType, String attributeId, String attributeValue)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkAttributeTypeParameter("attributeType", attributeType);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("attributeId", attributeId);
		if(response != null)
			return response;
		response = ApiResponses.checkValueParameter("attributeValue", attributeValue);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 793);
		if(response != null)
			return response;
		short code = XStudioUtilities.getAttributeTypeCode(attributeType);
		int changeAttributeResponse = -1;
		// Only codes 1, 2 and 3 are handled. Any other code leaves -1, which is what
		// resultResponse receives.
		switch(code)
		{
			case 1:
				changeAttributeResponse = ServiceRegistry.getInsertManager().setParamAttribute(exploratorySessionId, attributeId, attributeValue);
			break;
			case 2:
				changeAttributeResponse = ServiceRegistry.getInsertManager().setMemAttribute(exploratorySessionId, attributeId, attributeValue);
			break;
			case 3:
				changeAttributeResponse = ServiceRegistry.getInsertManager().setMeasurementAttribute(exploratorySessionId, attributeId, attributeValue);
			break;
		}
		return ApiResponses.resultResponse(changeAttributeResponse);
	}

	public static String removeAttribute(HttpSession session, String exploratorySessionId, String attributeType, String attributeId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkAttributeTypeParameter("attributeType", attributeType);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("attributeId", attributeId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 793);
		if(response != null)
			return response;
		short code = XStudioUtilities.getAttributeTypeCode(attributeType);
		int removeAttributeResponse = -1;
		// Same mapping as changeAttribute. An unhandled code passes -1 to resultResponse.
		switch(code)
		{
			case 1:
				removeAttributeResponse = ServiceRegistry.getDeleteManager().deleteParamAttribute(exploratorySessionId, attributeId);
			break;
			case 2:
				removeAttributeResponse = ServiceRegistry.getDeleteManager().deleteMemAttribute(exploratorySessionId, attributeId);
			break;
			case 3:
				removeAttributeResponse = ServiceRegistry.getDeleteManager().deleteMeasurementAttribute(exploratorySessionId, attributeId);
		}
		return ApiResponses.resultResponse(removeAttributeResponse);
	}

	public static String changeOwner(HttpSession session, String exploratorySessionId, String userId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("userId", userId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 789);
		if(response != null)
			return response;
		String actionSessionId = exploratorySessionId;
		String actionUserId = session.getAttribute("user_id") + "";
		String oldUser = "";
		String newUser = "";
		try
		{
			// The previous owner is read before the update so the history can record "old -->
			// new". An owner id that is not a number or is not positive leaves the old name empty,
			// so the entry starts with " --> ".
			int tmpId = Integer.parseInt(ServiceRegistry.getSelectManager().getOwnerId(actionSessionId));
			if(tmpId > 0)
				oldUser = ServiceRegistry.getSelectManager().getUserName(tmpId + "");
		}
		catch(NumberFormatException exception)
		{
		}
		int changeOwnerResponse = ServiceRegistry.getUpdateManager().updateOwner(exploratorySessionId, userId);
		if(changeOwnerResponse > 0)
		{
			newUser = ServiceRegistry.getSelectManager().getUserName(userId);
			Calendar creationDate = CCalendarUtils.getTimezonedInstance();
			String creationDateString = CCalendarUtils.calendarToString(creationDate);
			ServiceRegistry.getInsertManager().insertHistory("35", "" + actionSessionId, creationDateString, actionUserId, "82", oldUser + " --> " + newUser);
		}
		return ApiResponses.resultResponse(changeOwnerResponse);
	}

	public static String changeOwnerOfSessions(HttpSession session, String exploratorySessionIds, String userId)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIdsParameterWithOption("exploratorySessionIds", exploratorySessionIdsVector, true);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("userId", userId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 789);
		if(response != null)
			return response;
		String creationDateString;
		String actionSessionId;
		String actionUserId;
		int changeOwnerResponse;
		boolean error = false;
		// Every id is attempted even after a failure. A single failure yields failureResponse, yet
		// the sessions already changed keep their new owner and their history. The history here
		// records only the new user name.
		for(String exploratorySessionId : (Vector<String>) exploratorySessionIdsVector)
		{
			changeOwnerResponse = ServiceRegistry.getUpdateManager().updateOwner(exploratorySessionId, userId);
			if(changeOwnerResponse > 0)
			{
				String newUser = ServiceRegistry.getSelectManager().getUserName(userId);
				Calendar creationDate = CCalendarUtils.getTimezonedInstance();
				creationDateString = CCalendarUtils.calendarToString(creationDate);
				actionSessionId = exploratorySessionId;
				actionUserId = session.getAttribute("user_id") + "";
				ServiceRegistry.getInsertManager().insertHistory("35", "" + actionSessionId, creationDateString, actionUserId, "82", newUser);
			}
			else
				error = true;
		}
		if(error)
			return ApiResponses.failureResponse();
		else
			return ApiResponses.successResponse();
	}

	public static String changeSut(HttpSession session, String exploratorySessionId, String sutId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 791);
		if(response != null)
			return response;
		response = checkSutNotInRecycleBin(session, sutId);
		if(response != null)
			return response;
		String actionExploratorySessionId = exploratorySessionId;
		// The old SUT is read before updateSut so the history entry can label both the old and the
		// new SUT.
		int oldSutId = Integer.parseInt(ServiceRegistry.getSelectManager().getSutId(actionExploratorySessionId));
		int changeSutResponse = ServiceRegistry.getUpdateManager().updateSut(actionExploratorySessionId, sutId);
		if(changeSutResponse > 0)
		{
			Calendar creationDate = CCalendarUtils.getTimezonedInstance();
			String creationDateString = CCalendarUtils.calendarToString(creationDate);
			String userId = session.getAttribute("user_id") + "";
			ServiceRegistry.getInsertManager().insertHistory("35", "" + actionExploratorySessionId, creationDateString, userId, "68", ExportScope.getLabel((short) 11, oldSutId) + " --> " + ExportScope.getLabelFromString((short) 11, sutId));
		}
		return ApiResponses.resultResponse(changeSutResponse);
	}

	public static String recycleExploratorySessions(HttpSession session, String exploratorySessionIds)
	{
		return recycleExploratorySessionsOptionally(session, exploratorySessionIds, true);
	}

	/**
	 * With recycled false, nothing is moved, but a history entry with action "110" is still
	 * written for every id and the response stays -1. With recycled true, the loop stops at the
	 * first failed move. Sessions moved before it stay in the recycle bin folder.
	 */
	public static String recycleExploratorySessionsOptionally(HttpSession session, String exploratorySessionIds, boolean recycled)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIdsParameter("exploratorySessionIds", exploratorySessionIdsVector);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 786);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		int recycleExploratorySessionsResponse = -1;
		// One timestamp is taken for the whole batch, so every history entry carries the same
		// date.
		Calendar date = CCalendarUtils.getTimezonedInstance();
		for(int j = 0; j < exploratorySessionIdsVector.size(); j++)
		{
			int id = Integer.parseInt((String)exploratorySessionIdsVector.get(j));
			if(recycled)
			{
				recycleExploratorySessionsResponse = ServiceRegistry.getUpdateManager().updateParentFolder("" + id, "" + GlobalSettings2.recycleBinFolderId);
				if(recycleExploratorySessionsResponse < 0)
					return ApiResponses.resultResponse(recycleExploratorySessionsResponse);
			}
			ServiceRegistry.getInsertManager().insertHistory("35", "" + id, CCalendarUtils.calendarToString(date), "" + session.getAttribute("user_id"), "110", "");
		}
		return ApiResponses.resultResponse(recycleExploratorySessionsResponse);
	}

	public static String deleteExploratorySessions(HttpSession session, String exploratorySessionIds)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIdsParameter("exploratorySessionIds", exploratorySessionIdsVector);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 786);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		Vector ids = exploratorySessionIdsVector;
		int deleteExploratorySessionsResponse = ServiceRegistry.getDeleteManager().deleteExploratorySessions(ids);
		// A result of zero still counts as success here and gets history entries. This differs
		// from the "> 0" tests used elsewhere in this class.
		if(deleteExploratorySessionsResponse >= 0)
		{
			Calendar date = CCalendarUtils.getTimezonedInstance();
			ServiceRegistry.getInsertManager().insertHistories("35", exploratorySessionIdsVector, new Vector<String>(), CCalendarUtils.calendarToString(date), "" + session.getAttribute("user_id"), "110");
		}
		return ApiResponses.resultResponse(deleteExploratorySessionsResponse);
	}

	public static String moveExploratorySessions(HttpSession session, String exploratorySessionIds, String destParentFolderId)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIdsParameter("exploratorySessionIds", exploratorySessionIdsVector);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 785);
		if(response != null)
			return response;
		int moveExploratorySessionsResponse = -1;
		// Moves stop at the first failure. Sessions moved before it stay in the destination folder
		// with their history entries written.
		for(int j = 0; j < exploratorySessionIdsVector.size(); j++)
		{
			int id = Integer.parseInt((String)exploratorySessionIdsVector.get(j));
			moveExploratorySessionsResponse = ServiceRegistry.getUpdateManager().updateParentFolder("" + id, destParentFolderId);
			if(moveExploratorySessionsResponse < 0)
				return ApiResponses.resultResponse(moveExploratorySessionsResponse);
			Calendar date = CCalendarUtils.getTimezonedInstance();
			ServiceRegistry.getInsertManager().insertHistory("35", "" + id, CCalendarUtils.calendarToString(date), "" + session.getAttribute("user_id"), "90", ExportScope.getLabelFromString((short) 3, destParentFolderId));
		}
		return ApiResponses.resultResponse(moveExploratorySessionsResponse);
	}

	public static String copyExploratorySessions(HttpSession session, String exploratorySessionIds, String exploratorySessionNames, String parentFolderId)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		Vector exploratorySessionNamesVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionNames, ",", true);
		String response = ApiResponses.checkIdsAndNamesParameters("exploratorySession", exploratorySessionIdsVector, exploratorySessionNamesVector);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 785);
		if(response != null)
			return response;
		int currentId;
		String currentName;
		int copyExploratorySessionsResponse;
		Vector<Integer> insertedIds = new Vector<Integer>();
		// Ids and names are paired by index. Copying stops at the first failure, and the ids of
		// copies already made are not returned in that case.
		for(int j = 0; j < exploratorySessionIdsVector.size(); j++)
		{
			currentId = Integer.parseInt((String) exploratorySessionIdsVector.get(j));
			currentName = (String) exploratorySessionNamesVector.get(j);
			CTraceUtils.trace((short) 2, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "copying exploratorySession " + currentId + " " + currentName + "...");
			copyExploratorySessionsResponse = ItemCopier.copyItem(session, (short) 35, currentId, currentName, (short) 3, Integer.parseInt(parentFolderId), true, true);
			if(copyExploratorySessionsResponse > 0)
				insertedIds.add(copyExploratorySessionsResponse);
			else
				return ApiResponses.resultResponse(copyExploratorySessionsResponse);
		}
		return ApiResponses.idsResponse(insertedIds);
	}

	public static String createSchedule(HttpSession httpsession, HttpServletRequest httpservletrequest, String campaignId, String sutId, String parentFailedRule, String parentUnknownRule, String monitoringAgentId, String monitoringConfigurationId, String pick)
	{
		String response = ApiResponses.checkRight(httpsession, 750);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("campaignId", campaignId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		response = checkSutNotInRecycleBinWithError(httpsession, sutId, "error.content.Schedule_sut_in_recycle_bin");
		if(response != null)
			return response;
		// Absent optional parameters fall back to defaults: parentFailedRule "3",
		// parentUnknownRule "1", pick "0", and the literal string "NULL" for both monitoring ids.
		if(parentFailedRule != null)
		{
			response = ApiResponses.checkIdParameter("parentFailedRule", parentFailedRule);
			if(response != null)
				return response;
		}
		else
		{
			parentFailedRule = "3";
		}
		if(parentUnknownRule != null)
		{
			response = ApiResponses.checkIdParameter("parentUnknownRule", parentUnknownRule);
			if(response != null)
				return response;
		}
		else
		{
			parentUnknownRule = "1";
		}
		if(monitoringAgentId != null)
		{
			response = ApiResponses.checkIdParameter("monitoringAgentId", monitoringAgentId);
			if(response != null)
				return response;
		}
		else
		{
			monitoringAgentId = "NULL";
		}
		if(monitoringConfigurationId != null)
		{
			response = ApiResponses.checkIdParameter("monitoringConfigurationId", monitoringConfigurationId);
			if(response != null)
				return response;
		}
		else
		{
			monitoringConfigurationId = "NULL";
		}
		if(pick != null)
		{
			response = ApiResponses.checkIdParameter("pick", pick);
			if(response != null)
				return response;
		}
		else
		{
			pick = "0";
		}
		// The request body supplies the name at position 0, an optional description at 1 and the
		// start date at 10.
		String namesAndValues = ApiResponses.readNamesAndValues(httpservletrequest);
		String name = ApiResponses.getValue(namesAndValues, 0);
		String description = ApiResponses.getOptionalValue(namesAndValues, 1);
		String startDate = ApiResponses.getValue(namesAndValues, 10);
		String recurrenceNum		= ApiResponses.getValue(namesAndValues, 11);
		String recurrenceUnit		= ApiResponses.getValue(namesAndValues, 12);
		// The date passed to insertSchedule after the description is the next occurrence computed
		// from the recurrence at positions 11 and 12, not the current time. The history entry
		// below uses the current time.
		Calendar creationDate = CCalendarUtils.computeNextOccurence(recurrenceNum, recurrenceUnit);
		String creationDateString	= CCalendarUtils.calendarToString(creationDate);
		int createScheduleResponse = ServiceRegistry.getInsertManager().insertSchedule(name, description, creationDateString, campaignId, (String) httpsession.getAttribute("user_id"), startDate, recurrenceNum, recurrenceUnit, sutId, parentFailedRule, parentUnknownRule, monitoringAgentId, monitoringConfigurationId, pick);
		if(createScheduleResponse > 0)
		{
			Calendar date				= CCalendarUtils.getTimezonedInstance();
			ServiceRegistry.getInsertManager().insertHistory("25", createScheduleResponse+"", CCalendarUtils.calendarToString(date), httpsession.getAttribute("user_id")+"", "1", ExportScope.getLabel((short) 25, createScheduleResponse)+" "+name);
		}
		else
		{
			return  ApiResponses.errorCodeResponse(createScheduleResponse, "Couldn't create the schedule");
		}
		return "{\"result\":\"success\",\"id\":"+createScheduleResponse+",\"campaignId\":"+campaignId+"}";
	}
}
