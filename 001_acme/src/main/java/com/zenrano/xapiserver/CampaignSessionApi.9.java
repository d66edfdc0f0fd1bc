package com.zenrano.xapiserver;

import com.zenrano.xapiserver.CampaignServiceLocator;
import acme.GenerateTestsRunnable;
import acme.GlobalSettings2;
import acme.MessageText;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ShortSamples;
import com.zenrano.xagent.launcher.CLauncherUtils;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an API (aka Proxy to SQL calls).
 */
@SuppressWarnings({"unchecked"})
public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {

    /* SQL methods */

    private static final Object lock = new Object();

    // mode = 1,2,3,4
    public static String mergeCampaignSessions(HttpSession session, HttpServletRequest request, String strSessionIds, String strDestParentFolderId, String strMergeType) {
        // Merges the given sessions into one new session and answers {"result":"success","id":N}.
        // N is the value mergeSessions returns: the new session id, or -1 on failure. Sessions
        // from several campaigns need a destination folder, where a new campaign is created.
        // Sessions that all belong to one campaign get the new session inside that campaign.
        String strReturn = ParameterChecker.checkAccess(session, 720);
        if (strReturn != null) {
            return strReturn;
        }

        Vector vecSessionIds = CConversionUtils.delimitedStringToStringVector(strSessionIds, ",");
        strReturn = ParameterChecker.checkIdList("sessionIds", vecSessionIds);
        if (strReturn != null) {
            return strReturn;
        }
        strReturn = ParameterChecker.checkShortParameter("mergeType", strMergeType);
        if (strReturn != null) {
            return strReturn;
        }

        // Concatenation turns a missing attribute into the text "null" rather than failing.
        String strUserId = "" + session.getAttribute("user_id");
        CLocalization localization = (CLocalization) session.getAttribute("localization");

        Vector vecCampaignIds = CConversionUtils.xmlListToIntegerVector(CampaignServiceLocator.getSelectApi().getCampaignIdsOfSessions(vecSessionIds), "id");

        int mergedCampaignId = -1;
        int parentFolderId = -1;
        int campaignId = -1;

        // When no campaign is found, neither branch runs and the answer still reports success with
        // id -1.
        if (vecCampaignIds.size() > 1) {
            strReturn = ParameterChecker.checkIntParameter("destParentFolderId", strDestParentFolderId);
            if (strReturn != null) {
                return strReturn;
            }

            parentFolderId = Integer.parseInt(strDestParentFolderId);
            campaignId = -1;
            mergedCampaignId = mergeSessions(parentFolderId, campaignId, vecSessionIds, vecCampaignIds, Short.parseShort(strMergeType), strUserId, localization);
        } else if (vecCampaignIds.size() == 1) {
            campaignId = ((Integer) vecCampaignIds.get(0)).intValue();
            parentFolderId = -1;
            mergedCampaignId = mergeSessions(parentFolderId, campaignId, vecSessionIds, vecCampaignIds, Short.parseShort(strMergeType), strUserId, localization);
        }

        StringBuffer strbReturn = new StringBuffer();
        strbReturn.append('{');
        strbReturn.append("\"result\"").append(':').append("\"success\"").append(',');
        strbReturn.append("\"id\"").append(':').append(mergedCampaignId);
        strbReturn.append('}');

        return strbReturn.toString();
    }

    // Returns the merged session id, or -1 on any failure. Rows inserted before a failure are left
    // in place. The caller passes either a positive folder with campaign -1, which creates a new
    // campaign there, or folder -1 with an existing campaign id. mergeType 1 keeps everything; 2
    // keeps the latest executed status, 3 the best and 4 the worst.
    private static int mergeSessions(int mergedCampaignIdParentFolder, int mergedCampaignId, Vector vecSessionIds, Vector vecCampaignIds, short mergeType, String strUserId, CLocalization localization) {
        int sutId = -1;
        if (mergedCampaignIdParentFolder > 0 && mergedCampaignId < 0 && vecCampaignIds.size() > 1) {
            // OK
        } else if (mergedCampaignIdParentFolder < 0 && mergedCampaignId > 0 && vecCampaignIds.size() == 1) {
            // OK
        } else {
            // ERROR
        }

        Vector vecSutIdsFromSessions = new Vector();
        // Distinct SUT ids are kept in order of first appearance. Only the first is used, so
        // sessions run on other SUTs are merged under it.
        for (int i = 0; i < vecSessionIds.size(); i++) {
            int sutIdFromSession = Integer.parseInt(CampaignServiceLocator.getSelectApi().getSessionSutId((String) vecSessionIds.get(i)));
            if (!vecSutIdsFromSessions.contains(sutIdFromSession)) {
                vecSutIdsFromSessions.add(sutIdFromSession);
            }
        }

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "SUTs identified from all the source sessions: " + vecSutIdsFromSessions);
        // the first SUT found is used for the merged session
        sutId = (Integer) vecSutIdsFromSessions.get(0);
        // A negative SUT id stops the merge before anything is inserted.
        if (sutId < 0) {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "couldn't select a SUT");
            return -1;
        }

        int mergedTestcaseExecutionId = -1;
        // create mergedCampaignId
        if (mergedCampaignId < 0) {
            // The new campaign gets the objects of every source campaign. An id present in several
            // campaigns is added once per campaign.
            Vector objectIds = new Vector();
            for (int i = 0; i < vecCampaignIds.size(); i++) {
                Document doc = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getCampaignObjects("" + vecCampaignIds.get(i)));
                NodeList listObjects = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "object/@id");
                for (int j = 0; j < listObjects.getLength(); j++) {
                    objectIds.add(Integer.valueOf(listObjects.item(j).getNodeValue()));
                }
            }
            // Vector.toString gives names like "merged [3, 7]", cut to 128 characters.
            String strCampaignName = CTextUtils.left("merged " + vecCampaignIds, 128);
            if (CampaignServiceLocator.getSelectApi().countRecords("table_camp", "campaign_name", strCampaignName, "folder_id", "" + mergedCampaignIdParentFolder) > 0) {
                // A name already taken in the destination folder is replaced by one from
                // getUniqueName, based on the first 113 characters.
                String strOffName = CTextUtils.left(strCampaignName, 113);
                strCampaignName = CampaignServiceLocator.getSelectApi().getUniqueName("table_camp", "campaign_name", "folder_id", strOffName, mergedCampaignIdParentFolder);
            }
            mergedCampaignId = CampaignServiceLocator.getInsertApi().insertCampaign(strCampaignName, "" + mergedCampaignIdParentFolder, "Campaign automatically merged from campaigns " + vecCampaignIds, "1");
            if (mergedCampaignId <= 0) {
                CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "couldn't create campaign: " + mergedCampaignId);
                return -1;
            }

            // Only a count of zero or less aborts; a partial insert still goes on.
            int insertedCount = CampaignServiceLocator.getInsertApi().insertCampaignObjects(objectIds, "" + mergedCampaignId);
            if (insertedCount <= 0) {
                CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "number of inserted rows: " + insertedCount + " - should be " + objectIds.size() + " !!!");
                return -1;
            }
        }

        // The session name is built the same way, such as "merged [12, 15]", cut to 128
        // characters.
        String strCampaignSessionName = CTextUtils.left("merged " + vecSessionIds, 128);

        // create the merged campaign session (needs to be tracked to create the new results)
        int mergedCampaignSessionId = CampaignServiceLocator.getInsertApi().insertCampaignSession(strCampaignSessionName, "" + mergedCampaignId, strUserId, "" + sutId, null, "3", "1", "NULL", "NULL", "1");

        if (mergedCampaignSessionId > 0) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "inserted campaign session id: " + mergedCampaignSessionId);
        } else {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "SQL error: check SQL access to the database !");
            return -1;
        }

        Calendar calMin = null;
        Calendar calMax = null;

        for (int i = 0; i < vecSessionIds.size(); i++) {
            Calendar calStart = CCalendarUtils.stringToCalendar(CampaignServiceLocator.getSelectApi().getSessionStartDate("" + vecSessionIds.get(i)));
            Calendar calStop = CCalendarUtils.stringToCalendar(CampaignServiceLocator.getSelectApi().getSessionStopDate("" + vecSessionIds.get(i)));
            // This keeps the earliest start and the latest stop across all sources, skipping null
            // dates. If every date is null, the field keeps the value given at insert. For
            // example, starts 10:00 and 09:00 with stops 11:00 and 12:00 give 09:00 to 12:00.
            if ((calMin == null && calStart != null) || (calMin != null && calStart != null && calStart.before(calMin))) {
                calMin = calStart;
            }
            if ((calMax == null && calStop != null) || (calMax != null && calStop != null && calStop.after(calMax))) {
                calMax = calStop;
            }
        }

        if (calMin != null) {
            CampaignServiceLocator.getUpdateApi().updateStartDate(mergedCampaignSessionId, CCalendarUtils.calendarToString(calMin), "table_sess", "campaign_session_id", "campaign_session_startDate");
        }
        if (calMax != null) {
            CampaignServiceLocator.getUpdateApi().updateStopDate(mergedCampaignSessionId, CCalendarUtils.calendarToString(calMax), "table_sess", "campaign_session_id", "campaign_session_stopDate");
        }

        CampaignServiceLocator.getUpdateApi().updateSessionStatus(mergedCampaignSessionId, (short) 4);

        Vector vecObjectsFromSessions = new Vector(); // must be equal in size to vecSessionIds and each element must itself be a vector of object ids
        Vector vecObjectsSynchronizationFromSessions = new Vector();
        Vector vecObjectsInstanceCountFromSessions = new Vector();

        Vector vecObjectInstancesFromSessions = new Vector();
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getSessionObjects((String) vecSessionIds.get(i)));
            NodeList listObjects = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "object");

            Vector vecObjectIdsFromCurrentSession = new Vector();
            Vector vecObjectsSynchronizationInCurrentSession = new Vector();
            Vector vecObjectsInstanceCountInCurrentSession = new Vector();

            // The three per-session vectors are parallel: index j in each describes the same
            // object. A missing id, synchronization or nbInstances attribute throws.
            for (int j = 0; j < listObjects.getLength(); j++) {
                Node nodeTemp = listObjects.item(j);
                int objectId = Integer.parseInt(nodeTemp.getAttributes().getNamedItem("id").getNodeValue());
                short objectSynch = Short.parseShort(nodeTemp.getAttributes().getNamedItem("synchronization").getNodeValue());
                int objectInstanceCount = Integer.parseInt(nodeTemp.getAttributes().getNamedItem("nbInstances").getNodeValue());
                vecObjectIdsFromCurrentSession.add(objectId);
                vecObjectsSynchronizationInCurrentSession.add(objectSynch);
                vecObjectsInstanceCountInCurrentSession.add(objectInstanceCount);
            }

            vecObjectsFromSessions.add(vecObjectIdsFromCurrentSession);
            vecObjectsInstanceCountFromSessions.add(vecObjectsInstanceCountInCurrentSession);
            vecObjectsSynchronizationFromSessions.add(vecObjectsSynchronizationInCurrentSession);
        }

        // vecObjectInstancesFromSessions.get(i).get(j) holds the instance ids of object j of
        // session i, parallel to vecObjectsFromSessions.
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Vector vecObjectInstancesFromCurrentSession = new Vector();
            for (int j = 0; j < ((Vector) vecObjectsFromSessions.get(i)).size(); j++) {
                int objectId = ((Integer) ((Vector) vecObjectsFromSessions.get(i)).get(j)).intValue();
                Document docInstances = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getSessionObjectInstances((String) vecSessionIds.get(i), "" + objectId));
                NodeList listInstances = CXmlDocumentFactory.getNodeObjListFromXPath(docInstances.getFirstChild(), "instance");
                Vector vecInstancesFromCurrentObject = new Vector();
                for (int k = 0; k < listInstances.getLength(); k++) {
                    Node nodeTempInstance = listInstances.item(k);
                    int instanceId = Integer.parseInt(nodeTempInstance.getAttributes().getNamedItem("id").getNodeValue());
                    vecInstancesFromCurrentObject.add(instanceId);
                }
                vecObjectInstancesFromCurrentSession.add(vecInstancesFromCurrentObject);
            }
            vecObjectInstancesFromSessions.add(vecObjectInstancesFromCurrentSession);
        }

        /* merge vecObjectsFromSessions and vecObjectInstancesFromSessions */
        Hashtable mapCurrentIdsToMergedIds = new Hashtable();
        Hashtable mapCurrentNamesToMergedNames = new Hashtable();
        Hashtable mapCurrentInstanceNamesToMergedInstanceNames = new Hashtable();
        Hashtable mapCurrentInstanceIdsToMergedInstanceIds = new Hashtable();
        
        // Any value other than 1 to 4 returns -1 here, after the merged session has already been
        // inserted, dated and given a status.
        switch (mergeType) {
            case 1: // keep everything
                if (!GenerateTestsRunnable.copyObjectsAndInstances(vecSessionIds, mergedCampaignSessionId, vecObjectsFromSessions, vecObjectsSynchronizationFromSessions, vecObjectsInstanceCountFromSessions, vecObjectInstancesFromSessions, mapCurrentIdsToMergedIds, mapCurrentNamesToMergedNames, mapCurrentInstanceNamesToMergedInstanceNames, mapCurrentInstanceIdsToMergedInstanceIds)) {
                    return -1;
                }
                break;
            case 2: // single status
            case 3: // best status
            case 4: // worst status
                if (!GenerateTestsRunnable.mergeObjectsAndInstances(vecSessionIds, mergedCampaignSessionId, vecObjectsFromSessions, vecObjectsSynchronizationFromSessions, vecObjectsInstanceCountFromSessions, vecObjectInstancesFromSessions, mapCurrentIdsToMergedIds, mapCurrentNamesToMergedNames, mapCurrentInstanceNamesToMergedInstanceNames, mapCurrentInstanceIdsToMergedInstanceIds, true)) {
                    return -1;
                }
                break;
            default:
                return -1;
        }

        Hashtable mapMergedCategoryIdsToConfigIds = new Hashtable();
        boolean bTmpConflict = false;
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getSessionConfigurations((String) vecSessionIds.get(i)));
            NodeList listConfigurations = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "configuration");
            for (int j = 0; j < listConfigurations.getLength(); j++) {
                Node nodeTempConfig = listConfigurations.item(j);
                int categoryId = Integer.parseInt(nodeTempConfig.getAttributes().getNamedItem("categoryId").getNodeValue());
                int tmpConfigId = Integer.parseInt(nodeTempConfig.getAttributes().getNamedItem("id").getNodeValue());
                // The first session that sets a category decides its configuration. A later
                // different one is only reported on stderr and does not change the map.
                if (mapMergedCategoryIdsToConfigIds.get(categoryId) != null) {
                    if (((Integer) mapMergedCategoryIdsToConfigIds.get(categoryId)).intValue() != tmpConfigId) {
                        System.err.println("Conflict: for category " + categoryId + " different configurations were used in different sessions (i.e. " + mapMergedCategoryIdsToConfigIds.get(categoryId) + " vs " + tmpConfigId + ")");
                        bTmpConflict = true;
                    }
                } else {
                    mapMergedCategoryIdsToConfigIds.put(categoryId, tmpConfigId);
                }
            }
        }

        int insertedCount = CampaignServiceLocator.getInsertApi().insertSessionConfigurations(mapMergedCategoryIdsToConfigIds, "" + mergedCampaignSessionId);
        // Exactly one row per category must be inserted; with no configurations the expected count
        // is 0.
        if (insertedCount == mapMergedCategoryIdsToConfigIds.size()) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "category configurations: " + mapMergedCategoryIdsToConfigIds);
        } else {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "number of inserted configurations: " + insertedCount + " - should be " + mapMergedCategoryIdsToConfigIds.size() + " !!!");
            return -1;
        }

        Vector ccemails = new Vector();
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getSessionCcUsers((String) vecSessionIds.get(i)));
            NodeList listUsers = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "user");
            for (int j = 0; j < listUsers.getLength(); j++) {
                Node nodeTempUser = listUsers.item(j);
                int userId = Integer.parseInt(nodeTempUser.getAttributes().getNamedItem("id").getNodeValue());
                // Users are deduplicated across sessions in order of first appearance. The insert
                // is skipped when none are found; otherwise its count must match exactly.
                if (!ccemails.contains(userId)) {
                    ccemails.add(userId);
                }
            }
        }

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", ccemails.size() + " cc emails to insert");
        if (ccemails.size() > 0) {
            insertedCount = CampaignServiceLocator.getInsertApi().insertSessionCcUsers(ccemails, "" + mergedCampaignSessionId);
            if (insertedCount == ccemails.size()) {
                CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "ccemails affected: " + ccemails);
            } else {
                CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "SQL error: check SQL access to the database !");
                CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "number of inserted cc emails: " + insertedCount + " - should be " + ccemails.size() + " !!!");
                return -1;
            }
        }

        Hashtable mapAllStatusesFromSessions = new Hashtable();
        Hashtable mapAllTimestampsFromSessions = new Hashtable();
        Hashtable mapAllNewTCExecIdsFromSessions = new Hashtable();
        
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getSessionTestcaseResults((String) vecSessionIds.get(i)));
            NodeList listTestcaseResults = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "testcase");
            for (int j = 0; j < listTestcaseResults.getLength(); j++) {
                Node nodeTempTestcaseResult = listTestcaseResults.item(j);
                int testcaseId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("id").getNodeValue());
                short statusCode = Short.parseShort(nodeTempTestcaseResult.getAttributes().getNamedItem("status").getNodeValue());
                // Each stored result gets this timestamp minus 1000, so 5000 is written as 4000.
                // The status and timestamp maps keep the unshifted value.
                long statusTimestamp = Long.parseLong(nodeTempTestcaseResult.getAttributes().getNamedItem("timestamp").getNodeValue());
                // The result text is the first child of the testcase element, and an element with
                // no child node throws here.
                String strTestcaseResultText = nodeTempTestcaseResult.getFirstChild().getNodeValue();
                int testcaseExecutionId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("testcaseExecutionId").getNodeValue());
                CReturnStatus oCurrentRS = new CReturnStatus(statusCode, MessageText.fromText(strTestcaseResultText));
                
                // Statuses and timestamps are grouped by "mergedTestId_newInstanceId" and then by
                // testcase id. mapAllNewTCExecIdsFromSessions is keyed by
                // "testcaseId_newInstanceId" instead.
                int mergedTestId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("testId").getNodeValue());

                int oldInstanceId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("instanceId").getNodeValue());
                // Every instance id a source result refers to must be in the map filled by the
                // copy or merge step. For a missing one, get returns null and intValue throws.
                int newInstanceId = ((Integer) mapCurrentInstanceIdsToMergedInstanceIds.get(oldInstanceId)).intValue();
                
                // let's see if the testcase status is better or worse, if the statusCode exists... if not, just create the status/testcasestatus
                int out = -1;
                // Modes 2 to 4 keep one result per testcase and merged instance, choosing between
                // the stored one and the current one.
                if (mergeType != 1) {
                    Document docResults = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getTestcaseResult("" + mergedCampaignSessionId, "" + testcaseId, "" + newInstanceId));
                    Node nodeTestcaseFromDB = (Node) docResults.getFirstChild();
                    try {
                        short resultStatusCode = Short.parseShort(CXmlDocumentFactory.getNodeStringValueFromXPath(nodeTestcaseFromDB, "//testcase/@status"));
                        long resultTimestamp = Long.parseLong(CXmlDocumentFactory.getNodeStringValueFromXPath(nodeTestcaseFromDB, "//testcase/@timestamp"));

                        switch (mergeType) {
                            case 2: // single status -> take the latest if status is not a notExecuted

                                // Ties go to the session read later, and a stored status of 0 is
                                // always replaced. A current status of 0 never replaces anything.
                                if (statusTimestamp >= resultTimestamp || resultStatusCode == 0) {
                                    // current one is more up to date, or the stored one was not executed
                                    if (statusCode != 0) {
                                        // update result
                                        CampaignServiceLocator.getInsertApi().insertTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                                        // The execution id was recorded when this testcase and
                                        // instance were first inserted in the catch below, and the
                                        // new result reuses it. Clearing before adding keeps
                                        // exactly one status and one timestamp per testcase, which
                                        // the test status step further down relies on.
                                        mergedTestcaseExecutionId = ((Integer) mapAllNewTCExecIdsFromSessions.get(testcaseId+"_"+newInstanceId)).intValue();
                                        out = mergedTestcaseExecutionId;
                                        GenerateTestsRunnable.clearStatuses(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                        GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                                        GenerateTestsRunnable.clearTimestamps(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                        GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                                        GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, true);
                                    }
                                }
                                break;
                            case 3: // best status
                                if (CUtils.isTestcaseStatusBetter(resultStatusCode, statusCode, resultTimestamp, statusTimestamp)) {
                                    // update result
                                    CampaignServiceLocator.getInsertApi().insertTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                                    mergedTestcaseExecutionId = ((Integer) mapAllNewTCExecIdsFromSessions.get(testcaseId+"_"+newInstanceId)).intValue();
                                    out = mergedTestcaseExecutionId;
                                    GenerateTestsRunnable.clearStatuses(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                                    GenerateTestsRunnable.clearTimestamps(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                                    GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, true);
                                }
                                break;
                            case 4: // worst status
                                if (CUtils.isTestcaseStatusWorst(resultStatusCode, statusCode, resultTimestamp, statusTimestamp)) {
                                    // update result
                                    CampaignServiceLocator.getInsertApi().insertTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                                    mergedTestcaseExecutionId = ((Integer) mapAllNewTCExecIdsFromSessions.get(testcaseId+"_"+newInstanceId)).intValue();
                                    out = mergedTestcaseExecutionId;
                                    GenerateTestsRunnable.clearStatuses(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                                    GenerateTestsRunnable.clearTimestamps(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                                    GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, true);
                                }
                                break;
                            default:
                                System.err.println("SEVERE: error in merge!");
                                return -1;
                        }
                    } catch (Exception e) {
                        // This catch is also the normal path for the first result of a testcase
                        // and merged instance. With no stored result yet, parsing the looked-up
                        // status fails and control lands here. The result is inserted and its
                        // execution id is recorded under "testcaseId_newInstanceId" so later
                        // sessions can overwrite it. Any other exception inside the try also leads
                        // here and inserts a further result.
                        out = CampaignServiceLocator.getInsertApi().insertTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                        mergedTestcaseExecutionId = out;
                        //insert new status
                        GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                        GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                        mapAllNewTCExecIdsFromSessions.put(testcaseId+"_"+newInstanceId, mergedTestcaseExecutionId);
                        GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, false);
                    }
                } else { // keep all
                    out = CampaignServiceLocator.getInsertApi().insertTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                    mergedTestcaseExecutionId = out;
                    GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                    GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                    GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, false);
                }
                
                // out stays -1 when the stored result was kept, so this trace marks no change, not
                // a failure.
                if (out <= 0) {
                    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "mergedTestcaseExecutionId already exists and no change is required");  
                }
            }
        }

        // store the test results
        if (mergeType == 1) {
            // Mode 1 copies every test result as is and links it through the source instance id.
            for (int i = 0; i < vecSessionIds.size(); i++) {
                Document doc = CXmlDocumentFactory.createXMLDoc(CampaignServiceLocator.getSelectApi().getSessionTestResults((String) vecSessionIds.get(i)));
                NodeList listTestResults = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "test");
                for (int j = 0; j < listTestResults.getLength(); j++) {
                    Node nodeTempTestResult = listTestResults.item(j);
                    int testId = Integer.parseInt(nodeTempTestResult.getAttributes().getNamedItem("id").getNodeValue());
                    short statusCode = Short.parseShort(nodeTempTestResult.getAttributes().getNamedItem("status").getNodeValue());
                    long statusTimestamp = Long.parseLong(nodeTempTestResult.getAttributes().getNamedItem("timestamp").getNodeValue());
                    int oldInstanceId = Integer.parseInt(nodeTempTestResult.getAttributes().getNamedItem("instanceId").getNodeValue());
                    int newInstanceId = ((Integer) mapCurrentInstanceIdsToMergedInstanceIds.get(oldInstanceId)).intValue();

                    int insertedTestResultId = CampaignServiceLocator.getInsertApi().insertTestResult(mergedCampaignSessionId, testId, newInstanceId, statusCode, statusTimestamp);
                    if (insertedTestResultId > 0) {
                        GenerateTestsRunnable.linkTestResult("" + testId, "" + oldInstanceId, "" + insertedTestResultId);
                    } else {
                        CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "couldn't store the test result in SQL !!!");
                    }
                }
            }
        } else { // compute the status of the test
            Vector vecSimilarInstances = CConversionUtils.hashtableKeysToVector(mapCurrentInstanceIdsToMergedInstanceIds);
            // Every computed test result is stored under this one merged instance id and then
            // linked to all source instance ids. Hashtable order is not specified, so with several
            // merged instances the one taken is not fixed. An empty map throws
            // NoSuchElementException here.
            int mergedSimilarInstanceId = ((Integer) mapCurrentInstanceIdsToMergedInstanceIds.values().iterator().next()).intValue();
            for (Enumeration eTests = mapAllStatusesFromSessions.keys(); eTests.hasMoreElements();) {
                String testForWhichToProcessAllTestcases = (String) eTests.nextElement();

                Vector vecAllStatuses = new Vector();
                long statusTimestamp = 0;
                for (Enumeration eTestcases = ((Hashtable) mapAllStatusesFromSessions.get(testForWhichToProcessAllTestcases)).keys(); eTestcases.hasMoreElements();) {
                    String testcaseId = (String) eTestcases.nextElement();
                    Vector vecStatuses = (Vector) ((Hashtable) mapAllStatusesFromSessions.get(testForWhichToProcessAllTestcases)).get(testcaseId);
                    Vector vecTimestamps = (Vector) ((Hashtable) mapAllTimestampsFromSessions.get(testForWhichToProcessAllTestcases)).get(testcaseId);
                    // Modes 2 to 4 leave one status per testcase. A testcase holding more is only
                    // traced and is left out of the test status.
                    if (vecStatuses.size() > 1 || vecTimestamps.size() > 1) {
                        CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "when using one of the merge types, the vector should only contain 1 element");
                    } else {
                        vecAllStatuses.add(Short.parseShort("" + vecStatuses.get(0)));
                        statusTimestamp = Math.max(statusTimestamp, Long.parseLong("" + vecTimestamps.get(0)));
                    }
                }

                // One test status is built from all testcase statuses under the key and dated by
                // the latest of their timestamps. For example, timestamps 4000 and 9000 give 9000.
                short statusCode = CLauncherUtils.testcasesResultsToTestResult(vecAllStatuses.iterator(), GlobalSettings2.applicationPropsAlt.notExecutableSignificantResultInTestcases);
                // Keys have the form "testId_instanceId", so "12_5" gives test "12".
                String[] tab = testForWhichToProcessAllTestcases.split("_");
                String mergedTestForWhichToProcessAllTestcases = tab[0];
                String tmpOldInstanceId = tab[1];
                int insertedTestResultId = CampaignServiceLocator.getInsertApi().insertTestResult(mergedCampaignSessionId, Integer.parseInt(mergedTestForWhichToProcessAllTestcases), mergedSimilarInstanceId, statusCode, statusTimestamp);
                if (insertedTestResultId > 0) {
                    GenerateTestsRunnable.linkTestResultToInstances(mergedTestForWhichToProcessAllTestcases, vecSimilarInstances, "" + insertedTestResultId);
                } else {
                    CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "couldn't store the testcase result in SQL !!!");
                }
            }
        }
        return mergedCampaignSessionId;
    }

}
