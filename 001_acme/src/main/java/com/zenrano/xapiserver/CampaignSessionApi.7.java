package com.zenrano.xapiserver;
import acme.ItemCopier;
import acme.PresetValues;
import acme.ExportScope;
import acme.ReportExportable;
import acme.GlobalSettings2;
import acme.ServiceLocator;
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

import org.json.JSONArray;
import org.json.JSONException;

public class CampaignSessionApi
	implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread
{
	private static final Object LOCK = new Object();

	public static String removeTestsFromCampaign(HttpSession session, String campaignId, String testIds)
	{
		if (testIds == null || testIds.trim().length() == 0) {
			CLocalization myLoc = (CLocalization)session.getAttribute("localization");
			String tout = "{\"result\":\"failure\",\"message\":\""
					+ myLoc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>"
					+ myLoc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
			return tout;
		}
		
		// convert request parameters
		Vector vTestIds = CConversionUtils.delimitedStringToStringVector(testIds, ",");
				
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkIdListParameter("testIds", vTestIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 706);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// convert request parameters
		Vector vTestIdsInt = CConversionUtils.vectorStringToVectorInt(vTestIds);
		int result = ServiceLocator.getWriter().removeTestsFromCampaign(vTestIdsInt, campaignId);
		if (result < 0) 
			return ApiHelper.toJsonResultWithMessage(result, "Couldn't remove tests to the campaign");
		
		return "{\"result\":\"success\",\"id\":" + campaignId + "}";
	}

	public static String updateSession(HttpSession session, HttpServletRequest request, String campaignId)
	{
		// Reconstruct Json-formatted array data
		String requestBodyData = ApiHelper.readRequestBody(request);
		Vector vTestIds = new Vector();
		try {
			JSONArray jArr = new JSONArray(requestBodyData);
			for (int i = 0; i < jArr.length(); i++) {
				vTestIds.add("" + jArr.getInt(i));
			}
		} catch (JSONException e) {
			return ApiHelper.jsonBadRequest("Invalid testIds JSON content in the request body");
		}

		if (vTestIds.size() == 0) {
			CLocalization myLoc = (CLocalization)session.getAttribute("localization");
			String tout = "{\"result\":\"failure\",\"message\":\""
					+ myLoc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>"
					+ myLoc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
			return tout;
		}
		
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkIdListParameter("testIds", vTestIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 706);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// convert request parameters
		Hashtable ht = new Hashtable();
		for (int i = 0; i < vTestIds.size(); i++) {
			int key = Integer.parseInt((String)vTestIds.get(i));
			String val = (i+1) + "";
			ht.put(key, val);
		}
		
		return ServiceLocator.getSorter().setTestOrder(ht, campaignId);
	}

	public static String deleteCampaigns(HttpSession session, String campaignIds)
	{
		return deleteCampaignsChecked(session, campaignIds, true);
	}
	
	public static String deleteCampaignsChecked(HttpSession session, String campaignIds, boolean checkInSessionRecycleBinFlag)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");		
		
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdListParameter("campaignIds", vCampaignIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 771);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		Calendar cal = CCalendarUtils.getTimezonedInstance();
		int j = -1;	
		
		// keep the reserved campaign from deletion
		if (vCampaignIds.contains("" + GlobalSettings2.intSettingO)) {
			vCampaignIds.remove("" + GlobalSettings2.intSettingO);
			if (vCampaignIds.size() == 0) {
				return ApiHelper.jsonNothingToDo();
			}
		}
		
		for (int i = 0; i < vCampaignIds.size(); i++) {
			int campaignId = Integer.parseInt((String)vCampaignIds.get(i));

			if (checkInSessionRecycleBinFlag) {
				j = ServiceLocator.getUpdater().moveToFolder("" + campaignId, "" + GlobalSettings2.recycleBinFolderId);
				if (j < 0) {
					resultErrorMsg = ApiHelper.toJsonResult(j);
					return resultErrorMsg;
				}
			}

			ServiceLocator.getWriter().addHistory("8", campaignId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "110", "");
		}

		return ApiHelper.toJsonResult(j);
	}

	public static String purgeCampaigns(HttpSession session, String campaignIds)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");		
		
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdListParameter("campaignIds", vCampaignIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 771);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		// keep the reserved campaign from deletion
		if (vCampaignIds.contains("" + GlobalSettings2.intSettingO)) {
			vCampaignIds.remove("" + GlobalSettings2.intSettingO);
			if (vCampaignIds.size() == 0) {
				return ApiHelper.jsonNothingToDo();
			}
		}
		
		int j = ServiceLocator.getDeleter().purgeCampaigns(vCampaignIds);

		if (j >= 0) {
			Calendar cal = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getWriter().addHistoryBatch("8", vCampaignIds, new Vector(), CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "110");
		}

		return ApiHelper.toJsonResult(j);
	}

	public static String moveCampaignsToFolder(HttpSession session, String campaignIds, String destParentFolderId)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");		
		
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdListParameter("campaignId", vCampaignIds);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		resultErrorMsg = ApiHelper.checkIdParameter("destParentFolderId", destParentFolderId);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 702);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		Calendar cal;
		int j = -1;	
		for (int i = 0; i < vCampaignIds.size(); i++) {
			int id = Integer.parseInt((String)vCampaignIds.get(i));
			j = ServiceLocator.getUpdater().moveToFolder("" + id, destParentFolderId);
	
			if (j < 0) {
				resultErrorMsg = ApiHelper.toJsonResult(j);
				return resultErrorMsg;
			} else {
				cal = CCalendarUtils.getTimezonedInstance();
				ServiceLocator.getWriter().addHistory("8", id + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "90", ExportScope.getObjectLabel((short)3, destParentFolderId));
			}
		}

		return ApiHelper.toJsonResult(j);
	}

	public static String copyCampaigns(HttpSession session, String campaignIds, String newNames, String parentFolderId)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");		
		Vector vNewNames = CConversionUtils.delimitedStringToStringVector(newNames, ",", true);		
		
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdsAndNames("campaign", vCampaignIds, vNewNames);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkIdParameter("parentFolderId", parentFolderId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 702);
		if (resultErrorMsg != null) return resultErrorMsg;

		Vector newIds = new Vector();
		
		for (int i = 0; i < vCampaignIds.size(); i++) {
			int campaignId = Integer.parseInt((String)vCampaignIds.get(i));
			String newName = (String)vNewNames.get(i);
			CTraceUtils.trace((short)2, GlobalSettings2.traceSource, true, "{STANDARD      }  ",
					"copying campaign " + campaignId + " " + newName + "...");
			Vector vObjectIds = XStudioUtilities.collectIdIntegers(
					CXmlDocumentFactory.getNodeObjListFromXPath(
							CXmlDocumentFactory.createXMLDoc(
									ServiceLocator.getReader().getCampaignObjects(campaignId + "")),
									"//object"));
			int newCampaignId = -1;
			newCampaignId = ItemCopier.copyCampaign(session, (short)8, campaignId, newName, (short)3, Integer.parseInt(parentFolderId), vObjectIds, true);

			if (newCampaignId <= 0) {
				resultErrorMsg = ApiHelper.toJsonResult(newCampaignId);
				return resultErrorMsg;
			}
			
			newIds.add(newCampaignId);
		}
		
		return ApiHelper.toJsonIdList(newIds);
	}

	public static String deleteCampaignResults(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		int nbDeletedRecords = ServiceLocator.getDeleter().deleteCampaignResults(campaignId + "");
		CTraceUtils.trace((short)3, GlobalSettings2.traceSource, true, "{STANDARD      }  ", nbDeletedRecords + " results deleted");

		return ApiHelper.jsonSuccess();
	}

	public static String deleteAllResults(HttpSession session)
	{
		int nbDeletedRecords = ServiceLocator.getDeleter().deleteAllResults();
		CTraceUtils.trace((short)3, GlobalSettings2.traceSource, true, "{STANDARD      }  ", nbDeletedRecords + " results deleted");

		return ApiHelper.jsonSuccess();
	}

	public static String activateCampaign(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 707);
		if (resultErrorMsg != null) return resultErrorMsg;

		int j = ServiceLocator.getUpdater().setFieldValue("table_camp", "campaign_id", campaignId, "1");
		
		if (j > 0) {
			Calendar cal = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getWriter().addHistory("8", campaignId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "94", "");
		}

		return ApiHelper.toJsonResult(j);
	}

	public static String deactivateCampaign(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 708);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		int j = ServiceLocator.getUpdater().setFieldValue("table_camp", "campaign_id", campaignId, "0");
		
		if (j > 0) {
			Calendar cal = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getWriter().addHistory("8", campaignId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "95", "");
		}

		return ApiHelper.toJsonResult(j);
	}

	public static String setCampaignState(HttpSession session, String campaignId, String state, String comment)
	{
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String resultErrorMsg = null;
		// the operation requires the ZENRANO_REG license entry
		if (GlobalSettings2.extensionElements.get("ZENRANO_REG") == null) {
			return ApiHelper.jsonFailure(myLoc.getTerm("error.title.Operation_forbidden_by_current_license"));
		}

		// check mandatory parameters
		resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 709);
		if (resultErrorMsg != null) return resultErrorMsg;

		String result2 = null;	
		result2 = AdminApiHandler.setObjectState(session, (short)8, campaignId, state, comment);
		
		if (ApiHelper.isSuccess(result2)) {
			int j = ServiceLocator.getUpdater().setFieldValue("table_camp", "campaign_id", campaignId, "2");
		
			if (j > 0) {
				Calendar cal = CCalendarUtils.getTimezonedInstance();
				ServiceLocator.getWriter().addHistory("8", campaignId + "",
						CCalendarUtils.calendarToString(cal),
						session.getAttribute("user_id") + "", "96", comment);
			}
		}
	
		return result2;
	}

	public static String launchCampaign(HttpSession session, String campaignId)
	{
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		// the operation requires the ZENRANO_REG license entry
		if (GlobalSettings2.extensionElements.get("ZENRANO_REG") == null) {
			return ApiHelper.jsonFailure(myLoc.getTerm("error.title.Operation_forbidden_by_current_license"));
		}

		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 709);
		if (resultErrorMsg != null) return resultErrorMsg;

		String result2 = null;	
		result2 = AdminApiHandler.launchObject(session, (short)8, campaignId);
		

		return result2;
	}

	public static String getCampaign(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");
		String out = ServiceLocator.getReader().getCampaign(campaignId, myLoc);

		return CConversionUtils.xmlToJson(out);
	}

	public static String listCampaigns(HttpSession session)
	{
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");
		String out = ServiceLocator.getReader().getCampaignList(myLoc);

		return CConversionUtils.xmlToJson(out);
	}
	
	public static String getSessionDetails2(HttpSession session, String sessionId, String result_record_by)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkBooleanParameter("frozen", result_record_by);
		if (resultErrorMsg != null) return resultErrorMsg;

		boolean isFrozen = Boolean.parseBoolean(result_record_by);
		boolean removeUnusedTags = false;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getReader().getSessionDetails(sessionId, isFrozen, removeUnusedTags, myLoc);
		out = CConversionUtils.xmlToJson(out, GlobalSettings2.isNotDefaultThread());

		return out;
	}

	public static String getScheduleDetails(HttpSession session, String scheduleId, String result_record_by)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkBooleanParameter("frozen", result_record_by);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		boolean isFrozen = Boolean.parseBoolean(result_record_by);
		boolean removeUnusedTags = false;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getReader().getScheduleDetails(scheduleId, isFrozen, removeUnusedTags, myLoc);
		out = CConversionUtils.xmlToJson(out, GlobalSettings2.isNotDefaultThread());

		return out;
	}

	public static String getScheduleSummary(HttpSession session, String scheduleId, String result_record_by)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkBooleanParameter("frozen", result_record_by);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		boolean isFrozen = Boolean.parseBoolean(result_record_by);
		boolean removeUnusedTags = false;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getReader().getScheduleSummary(scheduleId, isFrozen, removeUnusedTags, myLoc);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionInfo(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getReader().getSessionInfo(sessionId, myLoc);

		return out;
	}

	public static String getSessionRecords(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getSessionRecords(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionLog(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getSessionLog(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getScheduleRuns(HttpSession session, String scheduleId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getScheduleRuns(scheduleId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionTests(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getSessionTests(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getScheduleTests(HttpSession session, String scheduleId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getScheduleTests(scheduleId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionInstances(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check that related sut is not in recycle bin
		String preSessionId = ServiceLocator.getReader().getSessionSutId(sessionId);
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";
		if (SutChecker.canAccessSut(preSessionId)) {
			return CConversionUtils.xmlToJson(result);
		}

		String out = ServiceLocator.getReader().getSessionInstances(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	private static String checkSutNotInRecycleBin(HttpSession session, String sutId)
	{
		return checkSutNotInRecycleBinWithError(session, sutId, "error.content.Session_sut_in_recycle_bin");
	}

	private static String checkSutNotInRecycleBinWithError(HttpSession session, String sutId, String errorId)
	{
		// check that related sut is not in recycle bin
		if (SutChecker.canAccessSut(sutId)) {
			CLocalization myLoc = (CLocalization)session.getAttribute("localization");
			// Operation failed: sut is in the recycle bin
			String tout = myLoc.getTerm(errorId);
			
			return ApiHelper.jsonFailure(tout);
		}
		
		return null;
	}

	private static String checkSessionRecycled(HttpSession session, String sessionId)
	{
		// check that related sut is not in recycle bin
		String preSessionId = ServiceLocator.getReader().getSessionSutId(sessionId);

		return checkSutNotInRecycleBin(session, preSessionId);
	}
	
	public static String getScheduleInstances(HttpSession session, String scheduleId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// check that related sut is not in recycle bin
		String preScheduleId = ServiceLocator.getReader().getScheduleSutId(scheduleId);
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";
		if (SutChecker.canAccessSut(preScheduleId)) {
			return CConversionUtils.xmlToJson(result);
		}
		
		String out = ServiceLocator.getReader().getScheduleInstances(scheduleId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionHistory(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getSessionHistory(sessionId);

		return CConversionUtils.xmlToJson(out);
	}


	public static String getSessionData(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getSessionData(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String listSessionTests(HttpSession session, String sessionId, String defaultAgentId, String instanceId, String testIds)
	{
		// convert request parameters
		Vector vTestIds = CConversionUtils.delimitedStringToStringVector(testIds, ",");
		
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;
		if (defaultAgentId == null) defaultAgentId = "" + getDefaultAgentId(session);
		resultErrorMsg = ApiHelper.checkIdParameter("agentId", defaultAgentId);
		if (resultErrorMsg != null) return resultErrorMsg;
		if (instanceId == null) instanceId = "0";
		resultErrorMsg = ApiHelper.checkIdParameter("instanceIndex", instanceId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkIdListParameterWithFlag("testId", vTestIds, true);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// check user permission
		resultErrorMsg = ApiHelper.checkPermission(session, 805);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		Vector vTestIdsInt = CConversionUtils.vectorStringToVectorInt(vTestIds);
		
		int sessionIdInt = Integer.parseInt(sessionId);
		int agentIdInt = Integer.parseInt(defaultAgentId);
		int instanceIdInt = Integer.parseInt(instanceId);
		int realInstanceIdInt = findInstanceId(session, sessionIdInt, agentIdInt, instanceIdInt);
		
		Vector vRealInstanceIdsInt = new Vector();
		vRealInstanceIdsInt.add(realInstanceIdInt);
		String out = ServiceLocator.getReader().getTestsOfInstances(vTestIdsInt, vRealInstanceIdsInt);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getCampaignSessions(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiHelper.checkIdParameter("sessionId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getReader().getChildObjects("table_sess", "campaign_session", campaignId);

		return CConversionUtils.xmlToJson(out);
	}
	
	public static String createSession(HttpSession session, HttpServletRequest request, String campaignId, String sutId, String scheduleId, String parentFailedRuleId, String parentUnknownRuleId, String monitoringAgentId, String monitoringConfigurationId, String pick)
	{
		// check user permission
		String resultErrorMsg = ApiHelper.checkPermission(session, 720);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check mandatory parameters
		resultErrorMsg = ApiHelper.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiHelper.checkIdParameter("sutId", sutId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check that related sut is not in recycle bin
		resultErrorMsg = checkSutNotInRecycleBin(session, sutId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check non-mandatory parameters
		if (scheduleId != null) {
			resultErrorMsg = ApiHelper.checkIdParameter("scheduleId", scheduleId);
			if (resultErrorMsg != null) return resultErrorMsg;
		}
		if (parentFailedRuleId != null) {
			resultErrorMsg = ApiHelper.checkIdParameter("parentFailedRule", parentFailedRuleId);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			parentFailedRuleId = "3";
		}
		if (parentUnknownRuleId != null) {
			resultErrorMsg = ApiHelper.checkIdParameter("parentUnknownRule", parentUnknownRuleId);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			parentUnknownRuleId = "1";
		}
		if (monitoringAgentId != null) {
			resultErrorMsg = ApiHelper.checkIdParameter("monitoringAgentId", monitoringAgentId);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			monitoringAgentId = "NULL";
		}
		if (monitoringConfigurationId != null) {
			resultErrorMsg = ApiHelper.checkIdParameter("monitoringConfigurationId", monitoringConfigurationId);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			monitoringConfigurationId = "NULL";
		}
		if (pick != null) {
			resultErrorMsg = ApiHelper.checkIdParameter("pick", pick);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			pick = "0";
		}
		

		String rawDefaultAgentId = ApiHelper.readRequestBody(request);
		String defaultAgentId = ApiHelper.bodyValueOrDefault(rawDefaultAgentId, 0);
		
		int newSessionId = insertSession(session, defaultAgentId, campaignId, sutId, scheduleId, parentFailedRuleId, parentUnknownRuleId, monitoringAgentId, monitoringConfigurationId, pick);
		
		if (newSessionId <= 0) {
			return ApiHelper.toJsonResultWithMessage(newSessionId, "Couldn't create the session");
		}
		
		return "{\"result\":\"success\",\"id\":" + newSessionId + ",\"campaignId\":" + campaignId + "}";
	}

	private static int insertSession(HttpSession session, String defaultAgentId, String campaignId, String sutId, String scheduleId, String parentFailedRuleId, String parentUnknownRuleId, String monitoringAgentId, String monitoringConfigurationId, String pick)
	{
		Calendar cal;

		int newSessionId = ServiceLocator.getWriter().createSession(defaultAgentId, campaignId, (String)session.getAttribute("user_id"), sutId, scheduleId, parentFailedRuleId, parentUnknownRuleId, monitoringAgentId, monitoringConfigurationId, pick);
		if (newSessionId <= 0) {
			return newSessionId;
		}

		cal = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getWriter().addHistory("9", newSessionId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "1", ExportScope.getObjectLabelById((short)9, newSessionId) + " " + defaultAgentId);
		
		return newSessionId;
	}


}
