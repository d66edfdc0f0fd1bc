package com.zenrano.xapiserver;
import acme.GlobalSettings2;
import acme.ItemCopier;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceRegistry;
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
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {
    private static final Object lock = new Object();

    public static String getSessionIdsByConnector(HttpSession session, HttpServletRequest req, String connectorIndex, String sessionId, String agentId, String instanceIndex, String sessionNames) {
        Vector sessionNamesVector = CConversionUtils.delimitedStringToStringVector(sessionNames, ",");
        String response = ApiHelper.checkId("sessionId", sessionId);
        if (response != null) {
            return response;
        }
        short connIndex = 0;
        if (connectorIndex != null && connectorIndex.trim().length() > 0) {
            response = ApiHelper.checkId("connectorIndex", connectorIndex);
            if (response != null) {
                return response;
            }
            connIndex = Short.parseShort(connectorIndex);
        }
        if (agentId == null) {
            agentId = String.valueOf(getDefaultAgentId(session));
        }
        response = ApiHelper.checkId("agentId", agentId);
        if (response != null) {
            return response;
        }
        if (instanceIndex == null) {
            instanceIndex = String.valueOf(0);
        }
        response = ApiHelper.checkId("instanceIndex", instanceIndex);
        if (response != null) {
            return response;
        }
        response = ApiHelper.checkIdListWithFlag("testId", sessionNamesVector, true);
        if (response != null) {
            return response;
        }
        int permission = 806;
        response = ApiHelper.checkRight(session, permission);
        if (response != null) {
            return response;
        }
        Vector sessionIdsToFetch = CConversionUtils.vectorStringToVectorInt(sessionNamesVector);
        Vector xXml = ApiHelper.parseBody(ApiHelper.readBody(req));
        Document sessionDocument = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getReadDao().getTestsXml(sessionId, sessionIdsToFetch, agentId, instanceIndex));
        Vector sessionIds = new Vector();
        NodeList list = CXmlDocumentFactory.getNodeObjListFromXPath(sessionDocument, "list/object/@id");
        for (int i = 0; i < list.getLength(); i++) {
            sessionIds.add(Integer.parseInt(list.item(i).getNodeValue()));
        }
        int ret = ServiceRegistry.getWriteDao().runTests(connIndex, xXml, sessionIds);
        return ApiHelper.formatResult(ret);
    }

    public static String getExploratorySession(HttpSession session, HttpServletRequest req, String connectorIndex, String testId) {
        String response = ApiHelper.checkId("exploratorySessionId", testId);
        if (response != null) {
            return response;
        }
        short connIndex = 0;
        if (connectorIndex != null && connectorIndex.trim().length() > 0) {
            response = ApiHelper.checkId("connectorIndex", connectorIndex);
            if (response != null) {
                return response;
            }
            connIndex = Short.parseShort(connectorIndex);
        }
        int permission = 806;
        response = ApiHelper.checkRight(session, permission);
        if (response != null) {
            return response;
        }
        Vector xXml = ApiHelper.parseBody(ApiHelper.readBody(req));
        Vector sessionIdsToFetch = new Vector();
        sessionIdsToFetch.add(Integer.parseInt(testId));
        int ret = ServiceRegistry.getWriteDao().runExploratorySessions(connIndex, xXml, sessionIdsToFetch);
        return ApiHelper.formatResult(ret);
    }

    public static String startSessions(HttpSession session, String sessionIds) {
        Vector de = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        String dx = ApiHelper.checkIdList("sessionIds", de);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 773);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
        Vector succeeds = new Vector();
        Iterator it = de.iterator();
        // sessions not in a startable state are taken out and reported back
        while (it.hasNext()) {
            String currentSesId = (String) it.next();
            String currentState = ServiceRegistry.getReadDao().getSessionState(currentSesId);
            if ((!currentState.equalsIgnoreCase("4")) && (!currentState.equalsIgnoreCase("1")) && (!currentState.equalsIgnoreCase("5"))) {
                succeeds.add(currentSesId);
                it.remove();
            }
        }
        if (de.size() > 0) {
            int startSessions = -1;
            for (int i = 0; i < de.size(); i++) {
                String sessionId = "" + Integer.parseInt((String) de.get(i));
                startSessions = ServiceRegistry.getStateDao().startSession(sessionId, "" + GlobalSettings2.startParameter);
                if (startSessions < 0) {
                    return ApiHelper.formatResult(startSessions);
                }
                ServiceRegistry.getWriteDao().addHistory("9", sessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110", "");
            }
            return ApiHelper.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
        }
        return ApiHelper.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
    }

    public static String activateSessions(HttpSession session, String sessionIds) {
        Vector de = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        String dx = ApiHelper.checkIdList("sessionIds", de);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 773);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        Vector succeeds = new Vector();
        Iterator it = de.iterator();
        // sessions not in a startable state are taken out and reported back
        while (it.hasNext()) {
            String currentSesId = (String) it.next();
            String currentState = ServiceRegistry.getReadDao().getSessionState(currentSesId);
            if ((!currentState.equalsIgnoreCase("4")) && (!currentState.equalsIgnoreCase("1")) && (!currentState.equalsIgnoreCase("5"))) {
                succeeds.add(currentSesId);
                it.remove();
            }
        }
        if (de.size() > 0) {
            int startSessions = ServiceRegistry.getBatchDao().activateSessions(de);
            if (startSessions >= 0) {
                Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
                ServiceRegistry.getWriteDao().addHistories("9", de, new Vector(), CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110");
            }
            return ApiHelper.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
        }
        return ApiHelper.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
    }

    public static String startSchedules(HttpSession session, String scheduleIds) {
        int rc = -1;
        Vector ds = CConversionUtils.delimitedStringToStringVector(scheduleIds, ",");
        String dx = ApiHelper.checkIdList("scheduleIds", ds);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 775);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
        for (int i = 0; i < ds.size(); i++) {
            String initTcId = "" + Integer.parseInt((String) ds.get(i));
            rc = ServiceRegistry.getStateDao().startSchedule(initTcId, "" + GlobalSettings2.startParameter);
            if (rc < 0) {
                return ApiHelper.formatResult(rc);
            }
            ServiceRegistry.getWriteDao().addHistory("25", initTcId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110", "");
        }
        return ApiHelper.formatResult(rc);
    }

    public static String activateSchedules(HttpSession session, String scheduleIds) {
        Vector ds = CConversionUtils.delimitedStringToStringVector(scheduleIds, ",");
        String dx = ApiHelper.checkIdList("scheduleIds", ds);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 775);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        int startSchedules = ServiceRegistry.getBatchDao().activateSchedules(ds);
        if (startSchedules >= 0) {
            Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
            ServiceRegistry.getWriteDao().addHistories("25", ds, new Vector(), CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110");
        }
        return ApiHelper.formatResult(startSchedules);
    }

    public static String copySessions(HttpSession session, String sessionIds, String destCategoryId, String sessionsNewNames, String adaptationData) {
        Vector ds = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        Vector namesStringsVec = CConversionUtils.delimitedStringToStringVector(sessionsNewNames, ",",true);
        String dx = ApiHelper.checkIdsAndNames("sessions", ds, namesStringsVec);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkId("destCampaignId", destCategoryId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 720);
        if (dx != null) {
            return dx;
        }
        Vector vecAdaptationIds = new Vector();
        if ((adaptationData != null) && (!adaptationData.trim().isEmpty())) {
            vecAdaptationIds = CConversionUtils.delimitedStringToIntegerVector(adaptationData, ",");
        }
        System.out.println("- - - - - - - Results to retain: " + vecAdaptationIds);
        int id = -1;
        Vector ids = new Vector();
        for (int i = 0; i < ds.size(); i++) {
            int idOfSourceSession = Integer.parseInt((String) ds.get(i));
            String nameOfNewSession = (String) namesStringsVec.get(i);
            CTraceUtils.trace((short) 2, GlobalSettings2.traceChannel, true, "{STANDARD      }  ", "copying Session " + idOfSourceSession + " " + nameOfNewSession + "...");
            id = ItemCopier.copyItemRetaining(session, (short) 9, idOfSourceSession, nameOfNewSession, (short) 8, Integer.parseInt(destCategoryId), true, vecAdaptationIds);
            if (id <= 0) {
                return ApiHelper.formatResult(id);
            }
            ids.add(id);
        }
        return ApiHelper.formatIdList(ids);
    }

    public static String copySchedules(HttpSession session, String schedulesIdS, String destCampaignId, String sessNames) {
        Vector ds = CConversionUtils.delimitedStringToStringVector(schedulesIdS, ",");
        Vector takeExisting = CConversionUtils.delimitedStringToStringVector(sessNames, ",",true);
        String dx = ApiHelper.checkIdsAndNames("sessions", ds, takeExisting);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkId("campaignId", destCampaignId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 750);
        if (dx != null) {
            return dx;
        }
        int id = -1;
        Vector ids = new Vector();
        for (int i = 0; i < ds.size(); i++) {
            int idOfSourceSchedule = Integer.parseInt((String) ds.get(i));
            String nameOfNewSchedule =  (String ) takeExisting.get(i)   ;
            CTraceUtils.trace((short) 2, GlobalSettings2.traceChannel, true, "{STANDARD      }  ", "copying schedule " + idOfSourceSchedule + " " + nameOfNewSchedule + "...");
            id = ItemCopier.copyItem(session, (short) 25, idOfSourceSchedule, nameOfNewSchedule, (short) 8, Integer.parseInt(destCampaignId), true);
            if (id <= 0) {
                return ApiHelper.formatResult(id);
            }
            ids.add(id);
        }
        return ApiHelper.formatIdList(ids);
    }

    public static String enableCampaignSession(HttpSession session, String campaignSessionId) {
        String dx = ApiHelper.checkId("campaignSessionId", campaignSessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 736);
        if (dx != null) {
            return dx;
        }
        int ret = ServiceRegistry.getStateDao().setColumn("table_sess", "campaign_session_id", campaignSessionId, "1");
        if (ret > 0) {
            Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
            ServiceRegistry.getWriteDao().addHistory("9", campaignSessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "94", "");
        }
        return ApiHelper.formatResult(ret);
    }

    public static String disableCampaignSession(HttpSession session, String campaignSessionId) {
        String dx = ApiHelper.checkId("campaignSessionId", campaignSessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 748);
        if (dx != null) {
            return dx;
        }
        int ret = ServiceRegistry.getStateDao().setColumn("table_sess", "campaign_session_id", campaignSessionId, "0");
        if (ret > 0) {
            Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
            ServiceRegistry.getWriteDao().addHistory("9", campaignSessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "95", "");
        }
        return ApiHelper.formatResult(ret);
    }

    public static String updateCampaignSession(HttpSession session, String sessionId, String attributes, String values) {
        String dx = ApiHelper.checkId("campaignSessionId", sessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 749);
        if (dx != null) {
            return dx;
        }
        String ret = AdminApiHandler.updateAttributes(session, (short) 9, sessionId, attributes, values);
        if (ApiHelper.isSuccess(ret)) {
            int test = ServiceRegistry.getStateDao().setColumn("table_sess", "campaign_session_id", sessionId, "2");
            if (test > 0) {
                Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
                ServiceRegistry.getWriteDao().addHistory("9", sessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "96", values);
            }
        }
        return ret;
    }

    public static String fetchSessionState(HttpSession session, String sessionId) {
        String dx = ApiHelper.checkId("sessionId", sessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 749);
        if (dx != null) {
            return dx;
        }
        return AdminApiHandler.formatOperationResult(session, (short) 9, sessionId);
    }

    public static String createConfiguration(HttpSession session, HttpServletRequest request, String categoryId, String name) {
        String dx = ApiHelper.checkId("categoryId", categoryId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkName("configurationName", name);
        if (dx != null) {
            return dx;
        }
        String jarName = ServiceRegistry.getReadDao().getJarNameForCategory(categoryId);
        if (jarName != null && jarName.length() > 0 && jarName.indexOf(".") > 0) {
            dx = ApiHelper.checkRight(session, 725);
            if (dx != null) {
                return dx;
            }
            String xXml = ApiHelper.readBody(request);
            if (ServiceRegistry.getReadDao().countMatching("table_conf", "conf_name", name, "jar_name", jarName) > 0) {
                return ApiHelper.formatErrorMessage("Configuration name already exists!");
            }
            int confIdNum = ServiceRegistry.getWriteDao().createConfiguration(jarName, name, xXml);
            if (confIdNum <= 0) {
                return ApiHelper.formatError(confIdNum, "Couldn't create the configuration");
            }
            return ApiHelper.formatId(confIdNum);
        }
        return ApiHelper.formatErrorMessage("Invalid jar name!");
    }

    public static String deleteConfigurations(HttpSession session, String configIds) {
        Vector vec = CConversionUtils.delimitedStringToStringVector(configIds, ",");
        String dx = ApiHelper.checkIdList("configurationIds", vec);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 745);
        if (dx != null) {
            return dx;
        }
        int ret = ServiceRegistry.getBatchDao().deleteConfigurations(vec);
        return ApiHelper.formatResult(ret);
    }

    public static String createConfigurationFromId(HttpSession session, HttpServletRequest request, String categoryId, String name) {
        String dx = ApiHelper.checkId("configurationId", categoryId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkName("configurationName", name);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkRight(session, 725);
        if (dx != null) {
            return dx;
        }
        String jarName = ServiceRegistry.getReadDao().getJarNameForConfiguration(categoryId);
        if (jarName != null && jarName.length() > 0 && jarName.indexOf(".") > 0) {
            if (ServiceRegistry.getReadDao().countMatching("table_conf", "conf_name", name, "jar_name", jarName) > 0) {
                return ApiHelper.formatErrorMessage("Configuration name already exists!");
            }
            String xXml = ServiceRegistry.getReadDao().getConfigurationContent(categoryId);
            int confIdNum = ServiceRegistry.getWriteDao().createConfiguration(jarName, name, xXml);
            if (confIdNum <= 0) {
                return ApiHelper.formatError(confIdNum, "Couldn't create the configuration");
            }
            return ApiHelper.formatId(confIdNum);
        }
        return ApiHelper.formatErrorMessage("Invalid jar name!");
    }

    public static String syncCategory(HttpSession session, String instanceId, String categoryId, String synchronisationId) {
        String dx = ApiHelper.checkId("instanceId", instanceId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkId("categoryId", categoryId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkId("syncId", synchronisationId);
        if (dx != null) {
            return dx;
        }
        ServiceRegistry.getWriteDao().synchronize(instanceId, categoryId, synchronisationId);
        return ApiHelper.formatOk();
    }

    public static String getDeleteCount(HttpSession session, String instanceId, String categoryId) {
        String dx = ApiHelper.checkId("instanceId", instanceId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkId("categoryId", categoryId);
        if (dx != null) {
            return dx;
        }
        String rc = ServiceRegistry.getBatchDao().countDeletions(instanceId, categoryId);
        return ApiHelper.formatValue(rc, "nbDelete");
    }

    public static String getUserSessionStatus(HttpSession session, String sessionId, String campaignSessionId, String userId) {
        String dx = ApiHelper.checkId("sessionId", sessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkId("agentId", campaignSessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiHelper.checkId("userId", userId);
        if (dx != null) {
            return dx;
        }
        String drs = ServiceRegistry.getBatchDao().getUserSessionStatus(sessionId, campaignSessionId, userId);
        return ApiHelper.formatText(drs);
    }

}
