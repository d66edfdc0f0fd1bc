package com.zenrano.xapiserver;

import acme.AgentDescriptor;
import acme.PresetValues;
import acme.TestResultPresetter;
import acme.ReportExportable;
import acme.GlobalSettings2;
import acme.ServiceRegistry;
import acme.PrefixedIdList;
import acme.ShortSamples;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncherUtils;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.type.descriptor.CCustomFieldTypeAndNameAndValueDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Executes API actions on campaign sessions and schedules: agents, monitored servers and test/testcase results.
 */
public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {

  /**
   * Updates the agents of a campaign session.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session id 
   * @param agentIds list of agent ids (comma-separated list of ids if this parameter is in the form of a string)
   * @param nbInstances list of numbers of instances of previous agent ids (comma-separated list of numbers if this parameter is in the form of a string)
   * @param synchronizations list of synchronization values (comma-separated list of values if this parameter is in the form of a string)
   * @param pick (optional, defaults to the session's current pick mode)
   */
  public static String updateSessionAgents(HttpSession session, String sessionId, String agentIds, String nbInstances, String synchronizations, String pick) {
    System.out.println("- - - -> sessionId        = " + sessionId);
    System.out.println("- - - -> agentIds         = " + agentIds);
    System.out.println("- - - -> nbInstances      = " + nbInstances);
    System.out.println("- - - -> synchronizations = " + synchronizations);
    System.out.println("- - - -> _pick            = " + pick);
    
    String ret = ApiResponses.checkId("sessionId", sessionId);
    if (ret != null) return ret;
    
    if (pick != null) {
      ret =  ApiResponses.checkFlag("pick", pick);
      if (ret != null) return ret; 
    }
    String _pick    = (pick != null) ? pick    : ServiceRegistry.getReadService().getSessionPick(sessionId);
    
    System.out.println("- - - - pick: " + _pick);
    
    // <acl>
    ret = ApiResponses.checkRight(session, 743);
    if (ret != null) return ret;
    // </acl>

    Vector agentIds_v            = new Vector();
    Vector agentIdsNb_v          = null;
    Vector nbSyncronization_v    = null;
    
    Hashtable agentIdNbInstancesHashtable = null;    
    Hashtable agentIdSynchronizationHashtable = null;
    
    
    // agentIds can be null ONLY if autopick=0
    Vector newAgents = new Vector();
    if (!_pick.equals("0")) {   
      agentIds_v  = CConversionUtils.delimitedStringToStringVector(agentIds);      
      ret = ApiResponses.checkIds("agentIds", agentIds_v);
      if (ret != null) return ret;
      
      newAgents = CConversionUtils.delimitedStringToIntegerVector(agentIds);
      System.out.println("- - - - newAgents: " + newAgents);
    }
      
    // insert nbInstances for agents 
    if (nbInstances != null) { 
      agentIdsNb_v     = CConversionUtils.delimitedStringToStringVector(nbInstances);
      
      if (agentIdsNb_v.size() != agentIds_v.size()) 
        return ApiResponses.error("nbInstances param must have the same size as agentIds!");
      
      ret = ApiResponses.checkIds("nbInstances", agentIdsNb_v);
      if (ret != null) return ret;
      
      Vector newNbInstances  = CConversionUtils.delimitedStringToIntegerVector(nbInstances);
      agentIdNbInstancesHashtable = new Hashtable();
      int newAgentsSize = newAgents.size();

      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdNbInstancesHashtable.put((Integer)newAgents.get(i),  // key
                                        (Integer)newNbInstances.get(i));  // value
    }
    System.out.println("- - - - agentIdNbInstancesHashtable: " + agentIdNbInstancesHashtable);
    
    // insert synchronization values for agents 
    if (synchronizations != null) {
      nbSyncronization_v   = 
      CConversionUtils.delimitedStringToStringVector(synchronizations, ",");

      if (nbSyncronization_v.size() != agentIds_v.size()) 
          return ApiResponses.error("nbSyncronization param must have the same size as agentIds!");

      ret = ApiResponses.checkIds("synchronizations", nbSyncronization_v);
      if (ret != null) return ret;

      Vector newSynchronizations = 
      CConversionUtils.delimitedStringToShortVector(synchronizations);

      System.out.println("- - - - newSynchronizations: " + newSynchronizations);      
      
      int newAgentsSize = newAgents.size();
      agentIdSynchronizationHashtable = new Hashtable();
      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdSynchronizationHashtable.put(
            (Integer)newAgents.get(i),  /* key */
            (Short)newSynchronizations.get(i));  /* value */
    }      
    System.out.println("- - - - agentIdSynchronizationHashtable: " + agentIdSynchronizationHashtable);      
    
    String campaignId  = ServiceRegistry.getReadService().getCampaignIdOfSession(sessionId);
    System.out.println("- - - - campaignId: " + campaignId);
    
    Vector categories   = new Vector();
    Vector presetResults = new Vector();
    String xmlCategories = ServiceRegistry.getReadService().getCampaignCategoriesXml(campaignId);
    System.out.println("- - - - xmlContent: " + xmlCategories);
    NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xmlCategories), "//object");
    for(int i=0; i<nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      int id = Integer.parseInt(node.getAttributes().getNamedItem("id").getNodeValue());
      String label = node.getAttributes().getNamedItem("name").getNodeValue();
      String xmlAgentDescriptor = node.getAttributes().getNamedItem("jarName").getNodeValue();

      categories.add(new AgentDescriptor(id, label, xmlAgentDescriptor));
    }
    System.out.println("- - - - categories: " + categories);
    
    Vector formerAgents = new Vector();
    NodeList nodeList2 = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getReadService().getSessionAgentsXml(sessionId)), "/list/object");
    for(int i=0; i<nodeList2.getLength(); i++) {
      Node node = nodeList2.item(i);
      int id = Integer.parseInt(node.getAttributes().getNamedItem("id").getNodeValue());
      formerAgents.add(Integer.valueOf(id));
    }

    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "***** Former selected agent: " + formerAgents);
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "***** new selected agent   : " + newAgents);
    
    Vector commonAgents  = CUtils.vectorIntersection(formerAgents, newAgents);
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "***** commonAgents         : " + commonAgents);
    
    Vector deletedAgents = CUtils.vectorMinus(formerAgents, newAgents);
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "***** deletedAgents        : " + deletedAgents);
    
    Vector addedAgents   = CUtils.vectorMinus(newAgents, formerAgents); 
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "***** addedAgents          : " + addedAgents);

    // ==> delete deselected Agents
    if (deletedAgents.size() > 0) {    
      CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "==> deleting agents: " + deletedAgents + " from session " + sessionId + "...");
      int ret_ = ServiceRegistry.getWriteService().deleteSessionAgents(sessionId, deletedAgents, false);

      if (ret_ < 0) {
        CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "    deletion FAILED!");
        return ApiResponses.error("Error deleting agents from session!");
      }
      else 
        CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "    deletion succeeded");
    }
    
    // ==> add newly selected Agents
    if (addedAgents.size() > 0) {
      CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "==> adding agents: " + addedAgents + " to session " + sessionId + "...");
      Hashtable agentIdNbInstancesHashtable_ = new Hashtable();
      Hashtable agentIdSynchronizationHashtable_ = new Hashtable();      
      for(Iterator iter = addedAgents.iterator(); iter.hasNext();) {
        Integer agentId = (Integer)iter.next();
        agentIdNbInstancesHashtable_.put(agentId, agentIdNbInstancesHashtable != null ? (Integer)agentIdNbInstancesHashtable.get(agentId) : 1);
        agentIdSynchronizationHashtable_.put(agentId, agentIdSynchronizationHashtable != null ? (Short)agentIdSynchronizationHashtable.get(agentId) : (short) 0);
      }
      
      // insert the default agent if none
      if (commonAgents.size() == 0 && agentIdNbInstancesHashtable_.size() == 0) {
    	int defaultAgentId = getDefaultAgentId(session);
        agentIdNbInstancesHashtable_.put(defaultAgentId, 1);
        agentIdSynchronizationHashtable_.put(defaultAgentId, (short) 0);
      }
    
      int ret_ = ServiceRegistry.getWriteService().addSessionAgents(sessionId, agentIdNbInstancesHashtable_, agentIdSynchronizationHashtable_, _pick.equals("0"));
      if (ret_ < 0) {
        CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "    adding FAILED!");
        return ApiResponses.error("Error adding agents to session!");
      }
      else 
        CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "    adding succeeded");
      
      // ==> preset results for just added agents
      CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "    pre-settings results on the newly added agents...");
      System.out.println("- - - - - - - - presetTestcasesAndTestsResultFromReadyForFlagsAndAssets - - - - - - - - -");
      TestResultPresetter.presetTestcasesAndTestsResultFromReadyForFlagsAndAssets(Integer.parseInt(sessionId), categories, presetResults, addedAgents);
      System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
    }
    ServiceRegistry.getSettingsService().setSessionPick(sessionId, _pick);
    
    Calendar now = CCalendarUtils.getTimezonedInstance();
    ServiceRegistry.getWriteService().insertEvent("9", sessionId, CCalendarUtils.calendarToString(now), String.valueOf(session.getAttribute("user_id")), "67", (new PrefixedIdList((short) 24, newAgents)).format());
    
    
    return ApiResponses.success();
  }

  
  
  /**
   * Adds agents to a campaign schedule.
   * 
   * @param session HttpSession object
   * @param scheduleId campaign schedule id 
   * @param agentIds list of agent ids (comma-separated list of ids if this parameter is in the form of a string)
   * @param nbInstances list of numbers of instances of previous agent ids (comma-separated list of numbers if this parameter is in the form of a string)
   * @param synchronizations list of synchronization values (comma-separated list of values if this parameter is in the form of a string)
   * @param pick (optional, defaults to the schedule's current pick mode)
   */
  public static String addAgentsToSchedule(HttpSession session, String scheduleId, String agentIds, String nbInstances, String synchronizations, String pick) {
    
    String ret = ApiResponses.checkId("scheduleId", scheduleId);
    if (ret != null) return ret;
    
    if (pick != null) {
      ret =  ApiResponses.checkFlag("pick", pick);
      if (ret != null) return ret; 
    }
    String _pick    = (pick != null) ? pick    : ServiceRegistry.getReadService().getSchedulePick(scheduleId);
    
    // <acl>
    ret = ApiResponses.checkRight(session, 755);
    if (ret != null) return ret;
    // </acl>

    Vector agentIds_v             = new Vector();
    Vector nbInstances_v          = null;
    Vector nbSyncronization_v     = null;
    Hashtable agentIdNbInstancesHashtable      = null;    
    Hashtable agentIdSynchronizationHashtable  = null;
    
    
    // agentIds can be null ONLY if autopick=0
    Vector newAgents = new Vector();
    if (!_pick.equals("0")) {   
      agentIds_v  = CConversionUtils.delimitedStringToStringVector(agentIds);      
      ret = ApiResponses.checkIds("agentIds", agentIds_v);
      if (ret != null) return ret;
      newAgents   = CConversionUtils.delimitedStringToIntegerVector(agentIds);
    }
      
    // insert nbInstances for agents 
    if (nbInstances != null) { 
      nbInstances_v     = CConversionUtils.delimitedStringToStringVector(nbInstances);
      
      if (nbInstances_v.size() != agentIds_v.size()) 
        return ApiResponses.error("nbInstances param must have the same size as agentIds!");
      
      ret = ApiResponses.checkIds("nbInstances", nbInstances_v);
      if (ret != null) return ret;
      
      Vector newNbInstances = CConversionUtils.delimitedStringToIntegerVector(nbInstances);
      agentIdNbInstancesHashtable = new Hashtable();
      int newAgentsSize = newAgents.size();

      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdNbInstancesHashtable.put((Integer)newAgents.get(i),  // key
                                        (Integer)newNbInstances.get(i));  // value
    }
    
    // insert synchronization values for agents 
    if (synchronizations != null) {
      nbSyncronization_v   = CConversionUtils.delimitedStringToStringVector(synchronizations, ",");

      if (nbSyncronization_v.size() != agentIds_v.size()) 
          return ApiResponses.error("nbSyncronization param must have the same size as agentIds!");

      ret = ApiResponses.checkIds("synchronizations", nbSyncronization_v);
      if (ret != null) return ret;

      Vector newSynchronizations = CConversionUtils.delimitedStringToShortVector(synchronizations);
      
      int newAgentsSize = newAgents.size();
      agentIdSynchronizationHashtable = new Hashtable();
      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdSynchronizationHashtable.put(
            (Integer)newAgents.get(i),  /* key */
            (Short)newSynchronizations.get(i));  /* value */
    }      
    
    // ==> add Agents
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "==> adding agents: " + newAgents + " to schedule " + scheduleId + "...");
    Hashtable agentIdNbInstancesHashtable_ = new Hashtable();
    Hashtable agentIdSynchronizationHashtable_ = new Hashtable();      
    for(Iterator iter = newAgents.iterator(); iter.hasNext();) {
      Integer agentId = (Integer)iter.next();
      agentIdNbInstancesHashtable_.put(agentId, agentIdNbInstancesHashtable != null ? (Integer)agentIdNbInstancesHashtable.get(agentId) : 1);
      agentIdSynchronizationHashtable_.put(agentId, agentIdSynchronizationHashtable != null ? (Short)agentIdSynchronizationHashtable.get(agentId) : (short) 0);
    }

    // insert the default agent if none
    if (newAgents.size() == 0) {
      int defaultAgentId = getDefaultAgentId(session);
      agentIdNbInstancesHashtable_.put(defaultAgentId, 1);
      agentIdSynchronizationHashtable_.put(defaultAgentId, (short) 0);
    }

    int addResult = ServiceRegistry.getWriteService().addScheduleAgents(scheduleId, agentIdNbInstancesHashtable_, agentIdSynchronizationHashtable_, _pick.equals("0"));
    
    if (addResult >= 0) {
      CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "==> adding succeeded");
    
      ServiceRegistry.getSettingsService().setSchedulePick(scheduleId, _pick);

      Calendar now = CCalendarUtils.getTimezonedInstance();
      ServiceRegistry.getWriteService().insertEvent("25", scheduleId, CCalendarUtils.calendarToString(now), String.valueOf(session.getAttribute("user_id")), "67", (new PrefixedIdList((short) 24, newAgents)).format());

      
      return ApiResponses.result(addResult);
    }
    else {
      CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "==> adding FAILED!");
      return ApiResponses.error("Error adding agents to schedule!");
    }
  }
  
  
  

  /**
   * Gets agent info in this session.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session id 
   * @param agentId agent id 
   */
  public static String getSessionAgentInfo(HttpSession session, String sessionId, String agentId) {
    String ret = ApiResponses.checkId("sessionId", sessionId);
    if (ret != null) return ret;

    ret = ApiResponses.checkId("agentId", agentId);
    if (ret != null) return ret;

    // <acl>
    ret = ApiResponses.checkRight(session, 743);
    if (ret != null) return ret;
    // </acl>
    
    return ApiResponses.result(ServiceRegistry.getWriteService().getSessionAgentInfo(sessionId, agentId));
  }  
  
  
  
  /**
   * Sets the monitored servers of a session.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session id 
   * @param monitoredServerIds list of monitored server ids (comma-separated list of ids if this parameter is in the form of a string)
   */
  public static String setMonitoredServers(HttpSession session, String sessionId, String monitoredServerIds) {
    String ret = ApiResponses.checkId("sessionId", sessionId);
    if (ret != null) return ret;
    
    Vector monitoredServerIds_v = CConversionUtils.delimitedStringToStringVector(monitoredServerIds);      
    ret = ApiResponses.checkIdVector("monitoredServerIds", monitoredServerIds_v, true);
    if (ret != null) return ret;
    
    return ApiResponses.result(ServiceRegistry.getWriteService().setSessionMonitoredServers(sessionId, 
                                                           CConversionUtils.delimitedStringToIntegerVector(monitoredServerIds)));
  }  
  
  
  
  
  /**
   * Inserts SNMP results read from the JSON body of the request.
   *
   * @param session HttpSession object
   * @param request HttpServletRequest object 
   * @param monitorId monitor (same campaign session) id to insert samples into
   */
  public static String insertSnmpResults(HttpSession session, HttpServletRequest request, String monitorId) {
    String ret = ApiResponses.checkId("monitorId", monitorId);
    if (ret != null) return ret;
    
    String json = ApiResponses.readBody(request);
    
    List bindings = CConversionUtils.jsonToSnmpResultBinding(json);
    
    return ApiResponses.namedResult(ServiceRegistry.getWriteService().insertSnmpResults(bindings, monitorId), "nbResultsInserted");
  }  
  
  
  
  
  /**
   * Sets a test result in this campaign session monitor.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session (same monitor) id
   * @param instanceId monitor instance id
   * @param testId test id to set result into
   * @param result result value as string
   */
  public static String setTestResult(HttpSession session, String sessionId, String instanceId, String testId, String result) {
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "setting test " + testId + " results on session " + sessionId + "/instanceId " + instanceId);
    
    String ret = ApiResponses.checkId("sessionId", sessionId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkId("instanceId", instanceId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkId("testId", testId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkResultValue("result", result);
    if (ret != null) return ret;
    
    TestResultPresetter.setTestResult(Integer.parseInt(sessionId),
        Integer.parseInt(instanceId),
        Short.parseShort(result),
        Integer.parseInt(testId),
        CCalendarUtils.getTimezonedInstance().getTimeInMillis());

    return ApiResponses.result(1);
  }  
  
  
  
  
  /**
   * Sets a testcase (and dependent test) result in this campaign session monitor.
   * The request body holds a JSON object whose "step" array lists the step results
   * (timestamp, status, comments and, optionally, stepDescription, checkDescription and custom fields).
   * 
   * @param session HttpSession object
   * @param request HttpServletRequest object 
   * @param sessionId campaign session (same monitor) id
   * @param instanceId monitor instance id
   * @param testcaseId testcase id to set result into
   */
  public static String setTestcaseResult(HttpSession session, HttpServletRequest request, String sessionId, String instanceId, String testcaseId) {
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "setting testcase " + testcaseId + " results on session " + sessionId + "/instanceId " + instanceId);
    
    String ret = ApiResponses.checkId("sessionId", sessionId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkId("instanceId", instanceId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkId("testcaseId", testcaseId);
    if (ret != null) return ret;
    
    String json = ApiResponses.readBody(request);
    
    Vector results = new Vector();
    Vector stepResults = new Vector();
    String testId = ServiceRegistry.getReadService().getTestIdOfTestcase(testcaseId);
    try {
      results = new Vector();
      
      JSONObject jo = new JSONObject(json);
      JSONArray steps = jo.getJSONArray("step");
      
      int stepsNb = steps.length();
      
      stepResults = new Vector();
      for (int i=0; i<stepsNb; i++) {
        JSONObject step = steps.getJSONObject(i);
    
        String timestamp = step.getString("timestamp");
        short status = (short)step.getInt("status");
        String comments = step.getString("comments");
        
        String stepDescription = null;
        String checkDescription = null;
        try {
          stepDescription = step.getString("stepDescription");
          checkDescription    = step.getString("checkDescription");
        } catch (JSONException jsone_) {
          CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "no procedure for this testcase");
        }
        
        Vector customFields = new Vector();
        try {
          JSONArray cf = step.getJSONArray("field");
          
          int cfLen = cf.length();
          for (int j=0; j<cfLen; j++) {
            JSONObject cfi = cf.getJSONObject(j);
        
            String type = cfi.getString("type");
            String name = cfi.getString("name");
            
            String value = "";
            if (type.compareTo("integer") == 0) {
              value = "" + cfi.getInt("value");              
            }
            else if (type.compareTo("boolean") == 0) {
              value = (cfi.getInt("value") == 1) ? "true" : "false";
            }
            else if (type.compareTo("string") == 0) {
              value = cfi.getString("value");              
            }
            else if (type.compareTo("string_choice") == 0) {
              value = cfi.getString("value");              
            }
            else if (type.compareTo("html") == 0) {
              try {
                value = cfi.getString("content");              
              } catch (Exception e_) {}
            }
              
            customFields.add(new CCustomFieldTypeAndNameAndValueDescriptor(type, name, value));
          }
        } catch (JSONException jsone_) {
          CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "no custom fields for this testcase");
        }
        
        if (stepDescription != null && checkDescription != null)
          results.add(new CExecutionStep(timestamp, status, stepDescription, checkDescription, comments, customFields));
        else
          results.add(new CExecutionStep(timestamp, status, comments));
        
        stepResults.add(status); 
      }
      
    } catch (JSONException jsone) {
      CTraceUtils.trace((short) 1, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "Error parsing the steps json structure: " + json + "!");
      return ApiResponses.error("Error parsing the steps json structure: " + json);
    }
 
    
    short stepsResultsToTestcaseResult = CLauncherUtils.stepsResultsToTestcaseResult(stepResults.iterator(), GlobalSettings2.frameworkSettings.notExecutableSignificantResultInSteps);
    CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "testcaseResult: " + stepsResultsToTestcaseResult);
    
    int maxAttempts = 100;
    int testcaseExecutionId = 0;
    for(int i=0; i<maxAttempts; i++) {
      System.out.println("\n\n"); 
      System.out.println("------------------------------------------------------------------");
      System.out.println("- - - - insertCampaignSessionTestcaseResult() - try#" + (i+1) + " sessionId=" + sessionId + " testcaseId=" + testcaseId + " instanceId=" + instanceId + " testcaseResult=" + stepsResultsToTestcaseResult); 
    
      testcaseExecutionId = 
      ServiceRegistry.getWriteService().insertCampaignSessionTestcaseResult(Integer.parseInt(sessionId),
                                                             Integer.parseInt(testcaseId),
                                                             Integer.parseInt(instanceId),
                                                             new CReturnStatus(stepsResultsToTestcaseResult, results),
                                                             CCalendarUtils.getTimezonedInstance().getTimeInMillis(),
                                                             String.valueOf(session.getAttribute("user_id")));

      CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "==> testcaseExecutionId=" + testcaseExecutionId);
      System.out.println();
      System.out.println("- - - - testcaseExecutionId=" + testcaseExecutionId); 
      if (testcaseExecutionId > 0) break;
      CUtils.sleep((long)20);
    } // for loop
    
    if (testcaseExecutionId <= 0) {
      CTraceUtils.trace((short) 1, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "Error inserting/updating testcase result!");
      return ApiResponses.error("Couldn't fetch the testcase execution id or testcase does not exist anymore: deadlock ?");
    }
 
    
    // consolidate the test result from the results of its testcases
    String tta_s = ServiceRegistry.getReadService().getConsolidatedTestResult(testId, sessionId, instanceId);
    System.err.println("- - - - consolidatedTestResult = " + tta_s);
     
    short tta = Short.parseShort(tta_s);

    if (tta != -1) {  
      CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "updating test result to " + CUtils.resultToString(tta) + "...");
      
      int nbCols = 0;
      for(int i=0; i<maxAttempts; i++) {
        nbCols = ServiceRegistry.getWriteService().updateCampaignSessionTestResult(Integer.parseInt(sessionId),  
                                                                Integer.parseInt(testId),
                                                                Integer.parseInt(instanceId),
                                                                tta,
                                                                CCalendarUtils.getTimezonedInstance().getTimeInMillis());
        if (nbCols > 0) break;
        CUtils.sleep((long)20);
      } // for loop

      if (nbCols <0) {
        CTraceUtils.trace((short) 1, GlobalSettings2.traceLevel, true, "{STANDARD      }  ", "Error inserting/updating test result!");
        return ApiResponses.error("Error updating test result!");
      }
    }
        
    return  "{\"result\":\"success\", " +
            "\"sessionId\":" + sessionId + ", " +
            "\"testId\":" + testId + "," +
            "\"testResult\":" + tta + ", " +
            "\"testcaseId\":" + testcaseId + "," +
            "\"testcaseResult\":" + stepsResultsToTestcaseResult + "}";
  }  

  
  
}
