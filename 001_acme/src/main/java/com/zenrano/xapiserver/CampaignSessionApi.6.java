package com.zenrano.xapiserver;
import acme.CacheReleaser;
import acme.DefectXmlFormatter;
import acme.ExportScope;
import acme.GenerateTestsRunnable;
import acme.GlobalSettings2;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceRegistry;
import acme.ShortSamples;
import acme.XStudioUtilities;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Web API handlers for campaign sessions, campaigns and their tests; they return JSON text.
public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {

   private static final Object LOCK = new Object();

   /**
    * Returns the session list of a connector for a given session
    *
    * @param session   The user's session object
    * @param connector The connector index
    * @param sessionId The session id
    * @return the result in JSON format
    */
   public static String fetchSessionListByConnector(HttpSession session, int connector, String sessionId)
   {
       // Each handler returns the checkIdParam message as the response when the id is rejected,
       // before any query is run.
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getSessionList(connector, buildSessionTestFilter(sessionId), sessionId));
   }

   /**
    * Returns the session count of a connector for a given session
    *
    * @param session   The user's session object
    * @param connector The connector index
    * @param sessionId The session id
    * @return the result in JSON format
    */
   public static String fetchSessionCountByConnector(HttpSession session, int connector, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getSessionCount(connector, buildSessionTestFilter(sessionId), sessionId));
   }

   public static String getBugsInOtherSessions(HttpSession session, String sessionId, String testId, String filter, String bugRepository, String projectId)
   {
       String listeBugs = "other";
       CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- - - - - getSessionTestBugsInOtherSessions");

       if(filter == null) {
           filter = ServiceRegistry.getQueryService().getBugFilter(sessionId, bugRepository, projectId);
       }

       // testId is not checked with checkIdParam. A non-numeric value makes Integer.parseInt throw
       // here, outside the try below, before any connector is called.
       String bugFilter = "test_id=" + Integer.parseInt(testId);
       // There is one slot per bug-tracking connector, indexed like connectorTypes. A slot stays
       // null when its connector fails.
       Hashtable[] bugsHashList = new Hashtable[GlobalSettings2.bugTrackingPropsAlt.nbConnectors];
       String output = "<" + listeBugs + "Sessions>";
       //call the bug trackers
       for(int i = 0; i < GlobalSettings2.bugTrackingPropsAlt.nbConnectors; i++) {
           // The failure of one connector is printed and does not stop the other connectors from
           // being queried.
           try 
           {
                String bugListStr = ServiceRegistry.getQueryService().getBugsInOtherSessions(i, bugFilter, filter);
                bugsHashList[i] = XStudioUtilities.parseBugsHashtable(i, bugListStr, session);
           }
           catch(Exception e) 
           {
               System.err.println("testDefectsInOtherSessionsHashtable Exception = " + e);
           }
       }

       for (int i = 0; i < GlobalSettings2.bugTrackingPropsAlt.nbConnectors; i++)  
       {
           // skip the connectors whose bugs could not be fetched
           if (bugsHashList[i] == null) {
               continue;
           }
           // The table is keyed by the Integer test id, so the parsed int is boxed for the lookup.
           // Connectors with no defects for this test add nothing.
           Vector ligne = (Vector) bugsHashList[i].get(Integer.parseInt(testId));
           if (ligne != null && ligne.size() > 0) {
               output += (DefectXmlFormatter.formatDefects(GlobalSettings2.connectorTypes[i], i, ligne));
           }
       }
       // The wrapper tag is built from listeBugs, giving "<otherSessions>...</otherSessions>".
       output = output + "</" + listeBugs + "Sessions>";
       return output;
   }

    public static String getBugsInCurrentSessions(HttpSession session, String sessionId, String testId, String filter, String bugRepository, String projectId)
    {
        String listeBugs = "current";
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- - - - - getSessionTestBugsInCurrentSessions");

        // A null filter is replaced by the filter the query service builds from the session,
        // repository and project. This is the same rule as in getBugsInOtherSessions.
        if(filter == null) {
            filter = ServiceRegistry.getQueryService().getBugFilter(sessionId, bugRepository, projectId);
        }

        //call the bug trackers
        String bugFilter = "test_id=" + Integer.parseInt(testId);
        Hashtable[] bugsHashList = new Hashtable[GlobalSettings2.bugTrackingPropsAlt.nbConnectors];
        for(int i = 0; i < GlobalSettings2.bugTrackingPropsAlt.nbConnectors; i++)  
        {
            try 
            {
                String oneResult = ServiceRegistry.getQueryService().getBugsInCurrentSession(i, bugFilter, filter);
                bugsHashList[i] = XStudioUtilities.parseBugsHashtable(i, oneResult, session);
            }
            catch(Exception e) 
            {
                System.err.println("testDefectsInCurrentSessionHashtable Exception = " + e);
            }
        }

        // The wrapper tag is singular here, "<currentSession>...</currentSession>", unlike the
        // "Sessions" tag of getBugsInOtherSessions.
        String output = "<" + listeBugs + "Session>";
        for(int i = 0; i < GlobalSettings2.bugTrackingPropsAlt.nbConnectors; i++) 
        {
            // skip the connectors whose bugs could not be fetched
            if (bugsHashList[i] == null) {
                continue;
            }
            Vector ligne = (Vector) bugsHashList[i].get(Integer.parseInt(testId));
            if (ligne != null && ligne.size() > 0) {
                output = output + (DefectXmlFormatter.formatDefects(GlobalSettings2.connectorTypes[i], i, ligne));
            }
        }
        output += "</" + listeBugs + "Session>";
        return output;
    }

    public static String getSessionTestBugs(HttpSession session, String sessionId, String testId, String filter, String bugRepository, String projectId)
    {
        // Builds "<defects>" holding the other-session block and then the current-session block,
        // and converts the result to JSON.
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- - - - - getSessionTestBugs");

        String output = "<defects>";

        //refresh the bug tree
        if((filter != null) || (bugRepository != null)) 
        {
            System.out.println("- - ->>> refreshing the bugs = " + sessionId);
            BugTrackingApi.getBugTree(session, "", "false", "smart", null);
        }

        //Bugs in other Sessions and in current sessions
        if((filter != null) || (bugRepository != null)) 
        {
            output = output + getBugsInOtherSessions(session, sessionId, testId, filter, bugRepository, projectId);
            output = output + getBugsInCurrentSessions(session, sessionId, testId, filter, bugRepository,projectId);
        }

        output += "</defects>";
        System.out.println("*** getSessionTestBugs XML output=" + output + "\n\n\n");

        return CConversionUtils.xmlToJson(output);
   }

   /**
    * Returns the list of test cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignTestCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getTestCases(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test statuses belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignStatusCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getStatuses(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test executions belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignExecutionCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getExecutions(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test results belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignResultCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getResults(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test instances belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignInstanceCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getInstances(buildSessionTestFilter(sessionId)));
   }

   /**
    * sessionId is placed into the SQL text as is. Every caller shown passes it through
    * checkIdParam first. The outer column is qualified as table_case.case_id.
    */
   private static String buildCampaignCaseFilter(String sessionId)
   {
       return "table_case.case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE campaign_session_id="
               + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id AND table_test_camp.test_id=table_case.test_id) ";
   }

   /**
    * Same subquery as buildCampaignCaseFilter, but with the outer case_id unqualified. Only
    * getCampaignCaseByCase uses it.
    */
   private static String buildCaseFilter(String sessionId)
   {
       return "case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE campaign_session_id=" + sessionId
               + " AND table_sess.campaign_id=table_test_camp.campaign_id AND table_test_camp.test_id=table_case.test_id) ";
   }

   /**
    * Returns the tests of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseTests(HttpSession session, String sessionId)
   {
        String missing = ApiResponses.checkIdParam("sessionId", sessionId);
        if (missing != null) {
            return missing;
        }
        return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseTests(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the parameters of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseParams(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseParams(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the results of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseResults(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseResults(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseByCase(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCases(buildCaseFilter(sessionId)));
   }

   /**
    * Returns the history of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseHistory(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseHistory(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the links of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseLinks(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseLinks(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the notes of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseNotes(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseNotes(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the attachments of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseAttachments(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseAttachments(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the comments of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseComments(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCaseComments(buildCampaignCaseFilter(sessionId)));
   }

   public static String getTestAttributes(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestAttributesToJson(ServiceRegistry.getQueryService().getTestAttributes(sessionId));
   }

   public static String getTestAttributesExtended(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestAttributesToJson(ServiceRegistry.getQueryService().getTestAttributesExtended(sessionId));
   }

   public static String getTestcaseParams(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestcaseParamsToJson(ServiceRegistry.getQueryService().getTestcaseParams(sessionId));
   }

   public static String getTestcaseParamsExtended(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParam("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestcaseParamsToJson(ServiceRegistry.getQueryService().getTestcaseParamsExtended(sessionId));
   }

   /**
    * Tells whether a session is ready for a given category and instance
    *
    * @param session     The user's session object
    * @param sessionId   The session id
    * @param categoryId  The category id
    * @param instanceId  The instance id
    * @return a json string indicating whether the session is ready
    */
   public static String isSessionReady(HttpSession session, String sessionId, String categoryId, String instanceId)
   {
       // The checks run in parameter order and the first failure is returned. The ids are parsed
       // only after all three pass.
       String check1 = ApiResponses.checkIdParam("sessionId", sessionId);
       if(check1 != null) {
           return check1;
       }

       String check2 = ApiResponses.checkIdParam("categoryId", categoryId);
       if(check2 != null) {
           return check2;
       }

       String check3 = ApiResponses.checkIdParam("instanceId", instanceId);
       if(check3 != null) {
           return check3;
       }

       int sessionIdLoad = ServiceRegistry.getQueryService().getSessionLoad(Integer.parseInt(sessionId), Integer.parseInt(categoryId), Integer.parseInt(instanceId));
       // A load of 0 or more counts as ready. A negative load means not ready.
       return ApiResponses.booleanResult(sessionIdLoad >= 0, "ready");
   }

   /**
    * Tells whether a session is ready for a given category and test
    *
    * @param session          the user's session object
    * @param sessionId        the session id
    * @param categoryId       the category id
    * @param testId           the test id
    * @param totalNbInstances the total number of instances
    * @return a json string indicating whether the session is ready
    */
   public static String isSessionReadyForTest(HttpSession session, String sessionId, String categoryId, String testId, String totalNbInstances)
   {
       String check1 = ApiResponses.checkIdParam("sessionId", sessionId);
       if(check1 != null) {
           return check1;
       }

       String check2 = ApiResponses.checkIdParam("categoryId", categoryId);
       if(check2 != null) {
           return check2;
       }

       String check3 = ApiResponses.checkIdParam("testId", testId);
       if(check3 != null) {
           return check3;
       }

       // totalNbInstances goes through the same id check as the real ids before it is parsed.
       String check4 = ApiResponses.checkIdParam("totalNbInstances", totalNbInstances);
       if(check4 != null) {
           return check4;
       }

       int sessionIdLoad = ServiceRegistry.getQueryService().getSessionLoadForTest(Integer.parseInt(sessionId), Integer.parseInt(categoryId), Integer.parseInt(testId), Integer.parseInt(totalNbInstances));
       // As in isSessionReady, a load of 0 or more means ready.
       return ApiResponses.booleanResult(sessionIdLoad >= 0, "ready");
   }

   /**
    * Returns the details of a campaign
    *
    * @param session    the user's session object
    * @param campaignId the campaign id
    * @return the campaign details in JSON format
    */
   public static String getCampaignTable(HttpSession session, String campaignId)
   {
       String missing = ApiResponses.checkIdParam("campaignId", campaignId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getObject("table_camp", "campaign", campaignId));
   }

   /**
    * Returns the names of a campaign
    *
    * @param session    the user's session object
    * @param campaignId the campaign id
    * @return the names in JSON format
    */
   public static String getCampaignNames(HttpSession session, String campaignId)
   {
       String missing = ApiResponses.checkIdParam("campaignId", campaignId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceRegistry.getQueryService().getCampaignNames(campaignId));
   }

   /**
    * Creates a new campaign with the values from the request body
    *
    * @param session        the session
    * @param request        the request
    * @param parentFolderId the parent folder id
    * @return the id of the campaign created in the response
    */
   public static String createCampaign(HttpSession session, HttpServletRequest request, String parentFolderId)
   {
       String check = ApiResponses.checkIdParam("parentFolderId", parentFolderId);
       if (check != null) {
           return check;
       }

       String securityMsg = ApiResponses.checkRight(session, 702);
       if (securityMsg != null) {
           return securityMsg;
       }
       CLocalization loc = (CLocalization)session.getAttribute("localization");
       String reqBody = ApiResponses.readBody(request);
       String name = ApiResponses.getField(reqBody, 0);
       String desc = ApiResponses.getTextField(reqBody, 1);
       String isParallelStr = ApiResponses.getField(reqBody, 2);
       // The parallel flag is "1" only when field 2 equals the localized "In parallel" label
       // exactly. A null field or any other text gives "0". The label must therefore be in the
       // user's language.
       String isParallel = (isParallelStr == null || !isParallelStr.equals(loc.getTerm("label.In_parallel"))) ? "0" : "1";

       int id = ServiceRegistry.getInsertService().createCampaign(name, "" + parentFolderId, desc, isParallel);
       // An id of 0 or less is returned to the caller as the error code, and no history is
       // written.
       if (id <= 0) {
           return ApiResponses.errorResult(id, "Couldn't create the campaign");
       }

       // history management
       Calendar cal = CCalendarUtils.getTimezonedInstance();
       // A history entry is written only after the campaign exists. Its text is the formatted
       // object id followed by the name.
       String idString = ExportScope.formatObjectId((short) 8, id);
       ServiceRegistry.getInsertService().addHistory("8", "" + id, CCalendarUtils.calendarToString(cal), "" + session.getAttribute("user_id"), "1", idString + " " + name);

       // parentFolderId is placed into the JSON unquoted. It has already passed checkIdParam
       // above.
       return "{\"result\":\"success\",\"id\":" + id + ",\"parentFolderId\":" + parentFolderId + "}";
   }

   /**
    * Creates a residual campaign
    *
    * @param session         The current session object
    * @param request         The request containing attributes
    * @param parentFolderId  The id of the parent destination folder
    * @param srcCampaigns    The source session ids, comma separated
    * @param residualRules   The residual rules mask
    * @return  the id of the campaign created in the response
    */
   public static String createResidualCampaign(HttpSession session, HttpServletRequest request, String parentFolderId, String srcCampaigns, String residualRules)
   {
       // srcCampaigns is split before validation, so checkIdsParam sees every comma-separated
       // session id.
       Vector srcCampaignsV = CConversionUtils.delimitedStringToStringVector(srcCampaigns, ",");
       String missing = ApiResponses.checkIdParam("destParentFolderId", parentFolderId);
       if(missing != null) return missing;

       missing = ApiResponses.checkIdsParam("srcSessionIds", srcCampaignsV);
       if(missing != null) return missing;

       // rulesMask must pass checkShortParam before Short.parseShort reads it below.
       missing = ApiResponses.checkShortParam("rulesMask", residualRules);
       if(missing != null) return missing;

       String securityMsg = ApiResponses.checkRight(session, 702);
       if (securityMsg != null) return securityMsg;

       String reqBody = ApiResponses.readBody(request);
       String name = ApiResponses.getField(reqBody, 0);
       String desc = ApiResponses.getTextField(reqBody, 1);

       int id = GenerateTestsRunnable.createResidualCampaign(name, desc, Integer.parseInt(parentFolderId), srcCampaignsV, Short.parseShort(residualRules));
       // A non-positive id is reported with the localized empty-residual-campaign message and the
       // code returned.
       if(id <= 0) {
           CLocalization loc = (CLocalization)session.getAttribute("localization");
           return ApiResponses.errorResult(id, loc.getTerm("error.content.Empty_residual_campaign") + "<br/>" + loc.getTerm("error.resolution.Change_residual_rules_or_cancel"));
       }

       Calendar cal = CCalendarUtils.getTimezonedInstance();
      //history management
      String userId = "" + session.getAttribute("user_id");
      String idString = ExportScope.formatObjectId((short) 8, id);
       ServiceRegistry.getInsertService().addHistory("8", "" + id, CCalendarUtils.calendarToString(cal), userId, "1", idString + " " + name);

       return "{\"result\":\"success\",\"id\":" + id + ",\"parentFolderId\":" + parentFolderId + "}";
   }

   /**
    * Updates an existing campaign with the values from the request body
    *
    * @param session the session
    * @param request the request
    * @return the result of the operation
    */
   public static String renameCampaign(HttpSession session, HttpServletRequest request)
   {
       String securityMsg = ApiResponses.checkRight(session, 704);
       if (securityMsg != null) {
           return securityMsg;
       }

       String oldName = "";
       String oldDescription = "";

       String reqBody = ApiResponses.readBody(request);
       // Field layout in the body: 0 is the campaign id, 1 the name, 2 the description, 4 the
       // parallel label. This differs from createCampaign, where the name is field 0.
       int campaignId = ApiResponses.getIntField(reqBody, 0);
       if (campaignId < 0) {
           return ApiResponses.failureResult("Couldn't retrieve campaign id");
       }

       // The stored names and values of the campaign are fetched in the same field format as the
       // request, so the two tables can be compared.
       String oldNamesValues = getSessionAttributesForCampaign(session, "" + campaignId, "0");
       Hashtable oldTable = ApiResponses.parseFields(oldNamesValues);
       if (oldTable == null) {
           return ApiResponses.failureResult("Wrong format in old names and values");
       }

       Hashtable newTable = ApiResponses.parseFields(reqBody);
       if (newTable == null) {
           return ApiResponses.failureResult("Wrong format in new names and values");
       }

       // only update when the values have changed
       if (!ApiResponses.sameFields(oldTable, newTable)) {
           CLocalization loc = (CLocalization)session.getAttribute("localization");
           String isParallelStr = ApiResponses.getField(reqBody, 4);
           String name = ApiResponses.getField(reqBody, 1);
           String desc = ApiResponses.getTextField(reqBody, 2);
           String isParallel = (isParallelStr == null || !isParallelStr.equals(loc.getTerm("label.In_parallel"))) ? "0" : "1";

           int result = ServiceRegistry.getUpdateService().updateCampaign("" + campaignId, name, desc, isParallel);

           // Only a negative result is an error here, unlike the creation methods, which also
           // reject 0.
           if (result < 0) {
               return ApiResponses.errorResult(result, "Couldn't rename the campaign");
           }

           Calendar cal = CCalendarUtils.getTimezonedInstance();
           //history management
           String userId = "" + session.getAttribute("user_id");
           ServiceRegistry.getInsertService().addHistory("8", "" + campaignId, CCalendarUtils.calendarToString(cal), userId, "10", "");
       }
       return ApiResponses.result(1, "", oldName, oldDescription);
   }

   /**
    * Assigns the tests listed in the request body to a campaign, keeping the former order of the tests already assigned
    *
    * @param session      the user session object
    * @param request      the request containing the test ids
    * @param campaignId   the campaign id
    * @return the result of the operation
    */
   public static String assignTestsToCampaign(HttpSession session, HttpServletRequest request, String campaignId)
    {
        // get test ids
        String xmlBody = ApiResponses.readBody(request);
        // The body must be a JSON array of integers. A non-numeric element makes getInt throw
        // JSONException, which is answered as an invalid body, not as a bad id.
        Vector testIds = new Vector();
        try {
            JSONArray testIdsJSON = new JSONArray(xmlBody);
            for (int i = 0; i < testIdsJSON.length(); i++) {
                testIds.add("" + testIdsJSON.getInt(i));
            }
        } catch (JSONException e) {
            return ApiResponses.failureResult("Invalid testIds JSON content in the request body");
        }

        // An empty array gets the localized missing-selection message. This check runs before
        // campaignId is validated, so an empty body with a bad campaignId still reports the
        // missing selection.
        if (testIds.size() == 0) {
            CLocalization loc = (CLocalization) session.getAttribute("localization");
            String out = "{\"result\":\"failure\",\"message\":\"" + loc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>" + loc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
            return out;
        }

        String missing = ApiResponses.checkIdParam("campaignId", campaignId);
        if(missing != null) return missing;

        missing = ApiResponses.checkIdsParam("testIds", testIds);
        if (missing != null) return missing;

        String securityMsg = ApiResponses.checkRight(session, 706);
        if (securityMsg != null) return securityMsg;

        Vector testIdsV2 = CConversionUtils.vectorStringToVectorInt(testIds);
        // get the tests currently assigned to the campaign
        Document xmlDoc = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getQueryService().getCampaignTests(campaignId));
        Node node = xmlDoc.getFirstChild();
        NodeList nodeL = CXmlDocumentFactory.getNodeObjListFromXPath(node, "//object/@id");

        Vector formerOrderedTestsV = new Vector();
        for(int i = 0; i < nodeL.getLength(); i++)
            formerOrderedTestsV.add(Integer.valueOf(Integer.parseInt(nodeL.item(i).getNodeValue())));

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "former ordered list of tests: " + formerOrderedTestsV);
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "new list of tests: " + testIds);
        // This difference is only traced. Tests missing from the request are dropped simply
        // because they never enter orderedTestsV.
        Vector unassignedOldTestsV = CUtils.vectorMinus(formerOrderedTestsV, testIdsV2);
        // Step 1 walks the former order and keeps only ids still requested, so requested tests
        // already in the campaign keep their previous positions. For example, former [5, 3, 9] and
        // request [9, 7, 5] give [5, 9] here, leaving [7] for step 2, for a final order of [5, 9,
        // 7].
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "-> old tests that are not present anymore: " + unassignedOldTestsV);

        // 1st part: tests previously there and still declared, with their former order
        Vector orderedTestsV = new Vector();

        if(formerOrderedTestsV != null) {
            for(int i = 0; i < formerOrderedTestsV.size(); i++) {
                int intId = ((Integer)formerOrderedTestsV.get(i)).intValue();
                if(testIdsV2.contains(intId)) {
                    // The contains check keeps a test that appears twice in the former list from
                    // being copied twice.
                    if (!orderedTestsV.contains(intId)) orderedTestsV.add(Integer.valueOf(intId));
                    // Vector.removeElement takes an Object, so intId is boxed and removed by
                    // value, not by index. Only the first occurrence goes. A duplicate id in the
                    // request therefore stays in testIdsV2 and is filtered out by the contains
                    // check in step 2.
                    testIdsV2.removeElement(intId);
                }
            }
        }

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "-> step1: copy the former tests with their original order: " + orderedTestsV);
        CacheReleaser.release(testIdsV2);

        // 2nd part, adding the remaining new tests
        for(int i = 0; i < testIdsV2.size(); i++) {
            int intId = ((Integer)testIdsV2.get(i)).intValue();
            if(!orderedTestsV.contains(intId)) {
                orderedTestsV.add(Integer.valueOf(intId));
            }
        }

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "-> step2: add the newly added tests: " + orderedTestsV);
        // The full ordered list is passed, including tests already linked, so this call sees the
        // whole new set in its final order.
        int linkAdded = ServiceRegistry.getInsertService().assignTests(orderedTestsV, campaignId);


        if (linkAdded <= 0) {
            return ApiResponses.errorResult(linkAdded, "Couldn't assign tests to the campaign");
        }

        // Stored results of the campaign are deleted only after the assignment reported at least
        // one link. A failed assignment returns before this point and leaves them in place.
        int resultsDeleted = ServiceRegistry.getDeleteService().deleteCampaignResults("" + campaignId);
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", resultsDeleted + " results deleted");

        return "{\"result\":\"success\",\"id\":" + campaignId + ",\"nbTestsInserted\":" + linkAdded + "}";
    }

   /**
    * Adds tests to a campaign, after the tests it already holds
    *
    * @param session     the user session object
    * @param campaignId  the campaign id
    * @param csvTestIds  the test ids, comma separated
    * @return the result of the operation
    */
   public static String addTestsToCampaign(HttpSession session, String campaignId, String csvTestIds)
   {
    // A null or blank list is rejected before splitting, with the same localized message as
    // assignTestsToCampaign.
    if (csvTestIds == null || csvTestIds.trim().length() == 0) {
           CLocalization loc = (CLocalization)session.getAttribute("localization");
           String out = "{\"result\":\"failure\",\"message\":\"" + loc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>" + loc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
           return out;
       }
       Vector testIds = CConversionUtils.delimitedStringToStringVector(csvTestIds, ",");

       String missing = ApiResponses.checkIdParam("campaignId", campaignId);
       if(missing != null) return missing;

       missing = ApiResponses.checkIdsParam("testIds", testIds);
       if (missing != null) return missing;

       String securityMsg = ApiResponses.checkRight(session, 706);
       if (securityMsg != null) return securityMsg;

       Vector testIdsV2 = CConversionUtils.vectorStringToVectorInt(testIds);
       CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "Tests to add: " + testIdsV2);

       String response = ServiceRegistry.getQueryService().getCampaignTests(campaignId);
       Node root = CXmlDocumentFactory.createXMLDoc(response).getFirstChild();
       NodeList nodeL = CXmlDocumentFactory.getNodeObjListFromXPath(root, "//object/@id");
       Vector existingIds = new Vector();
       for(int i = 0; i < nodeL.getLength(); i++) 
       {
            existingIds.add(Integer.valueOf(Integer.parseInt(nodeL.item(i).getNodeValue())));
       }
       CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "Current tests: " + existingIds);

       // Only ids not yet linked are appended. For example, current [4, 6] and csv "6,8" add [8]
       // only.
       Vector notYetAssociated = CUtils.vectorMinus(testIdsV2, existingIds);

       CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "New tests to add: " + notYetAssociated);
       int linkAdded = 0;
       // When every requested test is already linked, nothing is inserted, and success is still
       // returned with nbTestsInserted 0.
       if(notYetAssociated.size() > 0) 
       {
            // the new links are added at the end of the list
            int firstPositionEmpty = 0;
            // If the max position cannot be read or parsed, the failure is only traced and
            // firstPositionEmpty stays 0.
            try
            {
                firstPositionEmpty = Integer.parseInt(ServiceRegistry.getQueryService().getMaxTestPosition(campaignId));
            }
            catch(Exception e)
            {
                CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "Couldn't get the max position!");
            }

            linkAdded = ServiceRegistry.getInsertService().appendTests(notYetAssociated, campaignId, firstPositionEmpty);

            if (linkAdded <= 0) {
                return ApiResponses.errorResult(linkAdded, "Couldn't assign tests to the campaign");
            }
        }

       return "{\"result\":\"success\",\"id\":" + campaignId + ",\"nbTestsInserted\":" + linkAdded + "}";
   }


}
