/*
 * Wraps a REST API server behind static methods. Each public method builds a query string of the
 * form ?command=<name> plus &key=value pairs, URI-escaping most values through CTextUtils, and
 * hands it to one of four private transport helpers that share the static client field. GET
 * helpers return the raw JSON text, or null on any failure. POST helpers send either a body string
 * or a file. Methods that need a scalar pass that text through the parseResult* parsers, which
 * turn null, malformed JSON, or a missing or non-success "result" key into a sentinel (-1, false
 * or status 2), and success into a field value or status 1. connectToRestApi must run first to set
 * client; until then each transport call fails inside its catch block and yields the failure
 * sentinel.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Calls to the REST API server and parsing of their JSON results
 */
public class SqlQueryEngine
  implements ReportExportable, IConstantsResults{
  
  /*
   * REST client
   */
  public  static XStudioRestClient  client;

  /*
   * Get Functions
   */
  public static short checkDatabaseSchemaCompatibility(){
	// Any non-null reply counts as compatible and yields 1, whatever its content. A null from
	// requestGet (failure, exception or no client yet) yields 2, the same 1/2 convention
	// parseResultStatus uses for the POST calls.
	return requestGet("checkDatabaseSchemaCompatibility", "")!=null?(short)1:(short)2;
  }
  public static String getAllTimetags(){
	// Returns the server's JSON text unparsed, or null on any request failure; parsing is left to
	// the caller, as in most getters here.
	return requestGet("getAllTimetags", "");
  }
  public static String getFolderTreeStructure(){
    return requestGet("getFolderTreeStructure", "");
  }
  public static byte[] downloadAttachment(String id){
    System.out.println("- - - - - CALLING REST API TO DOWNLOAD THE ATTACHMENT "+id);
    // The reply is written to a temporary file rather than read as text, so binary attachment
    // content is kept byte for byte; the name handed to CFileUtils is "attach_" followed by the
    // id.
    File tmpFile=CFileUtils.createTmpRandomFile("attach_"+id);
    // sendGetRequest swallows its own exceptions, so a failed download shows up only as a missing
    // or empty file, which the check below detects. treeType and nodeType are fixed in this query.
    sendGetRequest("downloadAttachment", "&treeType=7&nodeType=7&attachmentId="+id , tmpFile);
    // A zero-length file is handled like a failed download. The method returns null rather than an
    // empty array, so callers cannot tell an empty attachment from an error.
    if (tmpFile.exists()&&tmpFile.length()>0){
      try{
        System.out.println("- - - - - READING BYTES...");
        byte[] f=Files.readAllBytes(tmpFile.toPath());
        // The finally block runs on every path out of this try, including this return and a caught
        // IOException. The second delete is harmless, because File.delete on an already removed
        // file just returns false.
        tmpFile.delete();
        return f;
      } catch (IOException e){
        e.printStackTrace();
      }finally{
        tmpFile.delete();
      }
    }
    // Reached when the file is missing or empty, or after an IOException was caught. The delete
    // matters for the first two paths, which never entered the try and so skip its finally.
    tmpFile.delete();
    return null;
  }
  public static String getCategoryJarName(String categoryid){
	return requestGet("getCategoryJarName", "&categoryId="+categoryid);
  }
  public static String getCategoryTestsWithCanonicalPath(String categoryId){
	return requestGet("getCategoryTestsWithCanonicalPath", "&categoryId="+categoryId);
  }
  public static String getConfigurationContent(String id){
	return requestGet("getConfigurationContent", "&confId="+id);
  }
  public static String getLauncherConfiguration(String jarName, String confName){
	return requestGet("getLauncherConfigurationContent", "&jarName="+CTextUtils.escapeURIParameters(jarName)+"&confName="+CTextUtils.escapeURIParameters(confName));
  }
  public static String getSutBooleanCustomFields(String id){
	return requestGet("_getSutBooleanCustomFields", "&sutId="+CTextUtils.escapeURIParameters(id));
  }
  public static String getSutIntegerCustomFields(String id){
	return requestGet("_getSutIntegerCustomFields", "&sutId="+CTextUtils.escapeURIParameters(id));
  }
  public static String getSutStringCustomFields(String id){
	return requestGet("_getSutStringCustomFields", "&sutId="+CTextUtils.escapeURIParameters(id));
  }
  public static String getSutHtmlCustomFields(String id){
	return requestGet("_getSutHtmlCustomFields", "&sutId="+CTextUtils.escapeURIParameters(id));
  }
  public static String getSutStringChoiceCustomFields(String id){
	return requestGet("_getSutStringChoiceCustomFields", "&sutId="+CTextUtils.escapeURIParameters(id));
  }
  static public String getTestTypes(){
	return requestGet("getTestTypes", "");
  }
  public static long getTestEstimatedTime(String canonicalPath){
    // The canonical path is sent as testId. A null reply returns 0, so 0 means both "no estimate"
    // and "request failed". A reply that is not JSON, or that lacks estimatedTime, makes org.json
    // throw JSONException, which is not caught here and reaches the caller.
    String json=requestGet("getTestEstimatedTime", "&testId="+CTextUtils.escapeURIParameters(canonicalPath));
    if (json!=null){
      JSONObject jo=new JSONObject(json);
      long res = jo.getLong("estimatedTime");
      return res;
    }
    return 0;
  }
  public static String getTestDependencies(){
	return requestGet("getTestDependencies", "");
  }
  public static String getTestAssets(String canonicalpath){
	// The single canonical path is sent under the plural key testIds; the reply comes back
	// unparsed.
	return requestGet("getTestAssets", "&testIds="+CTextUtils.escapeURIParameters(canonicalpath));
  }
  public static String getTestAssetRule(String testpath){
	return requestGet("getTestAssetRule", "&testIds="+CTextUtils.escapeURIParameters(testpath));
  }
  public static String getFirstAvailableArmedScanningJob(String agentid){
	// agentid is escaped and sent as agentId. Raw JSON or null comes back, and null covers both no
	// reply and any exception in the transport.
	return requestGet("getFirstAvailableArmedScanningJob", "&agentId="+CTextUtils.escapeURIParameters(agentid));
  }
  public static String runAllStandardArmedSessions(String agentid){
	return requestGet("_runAllStandardArmedSessions", "&agentId="+CTextUtils.escapeURIParameters(agentid));
  }
  public static String detectFirstAvailableSchedule(String agentid){
	return requestGet("_detectFirstAvailableSchedule", "&agentId="+CTextUtils.escapeURIParameters(agentid));
  }
  public static String getSessionDetails(String sessionid){
	// frozen is always sent as false by this method, and the session id is escaped like the other
	// parameters.
	return requestGet("getSessionDetails", "&sessionId="+CTextUtils.escapeURIParameters(sessionid)+"&frozen=false");
  }
  public static String getSessionConfigurations(String sessionid){
	return requestGet("getSessionConfigurations", "&sessionId="+CTextUtils.escapeURIParameters(sessionid));
  }
  public static String getSessionSutDetails(String sessionid){
	return requestGet("getSessionSutDetails", "&sessionId="+CTextUtils.escapeURIParameters(sessionid));
  }
  public static String getSessionMonitoredServers(String sessid){
	return requestGet("getSessionMonitoredServers", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionExecutionOptions(String sessid){
	return requestGet("getSessionExecutionOptions", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionInstances(String sessid, String agentid){
	return requestGet("getSessionInstances", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&agentId="+CTextUtils.escapeURIParameters(agentid));
  }
  public static String getSessionTestcaseExecutionAttachments(String sessid, String tcexecid){
	return requestGet("getSessionTestcaseExecutionAttachments", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&testcaseIds="+CTextUtils.escapeURIParameters(tcexecid));
  }
  public static boolean isSessionMonitoringAgent(String sessid, String agentId){
    boolean res=false;
	// The result defaults to false when the request fails. A reply without a boolean
	// monitoringAgent field throws JSONException out to the caller instead of returning false.
	String json = requestGet("getSessionMonitoring", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&agentId="+CTextUtils.escapeURIParameters(agentId));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getBoolean("monitoringAgent");
    }
	return res;
  }
  public static int getSessionMonitorId(String sessid, String monitorId){
	// parseResultId reads "id" only when result is success. For example,
	// {"result":"success","id":42} gives 42, while {"result":"failure"}, a null reply or invalid
	// JSON give -1.
	return parseResultId(requestGet("getSessionMonitorId", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&monitoredServerId="+CTextUtils.escapeURIParameters(monitorId)));
  }
  public static String getSessionState(String sessid){
	String res=null;
	// Unlike the parseResult* helpers, these single-field session getters never look at the result
	// key. Any non-null reply is parsed, and the named field must be present, or org.json throws
	// JSONException to the caller; null is returned only when the request itself fails.
	String json = requestGet("getSessionState", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("status");
    }
	return res;
  }
  public static String getSessionAgentState(String sessid, String agentId){
	String res=null;
	// requestGet does not trace successful state polls, so a failing poll shows only through its
	// Failure or Exception trace and the null return.
	String json = requestGet("getSessionAgentState", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&agentId="+CTextUtils.escapeURIParameters(agentId));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("status");
    }
	return res;
  }
  public static String getSessionName(String sessid){
	String res=null;
	String json = requestGet("getSessionName", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("name");
    }
	return res;  
  }
  public static String getSessionOperatorName(String sessid){
	String res=null;
	String json = requestGet("getSessionOperatorName", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("operatorName");
    }
	return res;
  }
  public static String getSessionContext(String sessid){
	String res=null;
	String json = requestGet("getSessionContext", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("context");
    }
	return res;
  }
  public static String getSessionIntroduction(String sessionid){
	String res=null;
	String json = requestGet("getSessionIntroduction", "&sessionId="+CTextUtils.escapeURIParameters(sessionid));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("introduction");
    }
	return res;
  }
  public static String getSessionConclusion(String sessid){
	String res=null;
	String json = requestGet("getSessionConclusion", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("conclusion");
    }
	return res;
  }
  public static String getSessionOperatorEmail(String sessid){
	String res=null;
	String json = requestGet("getSessionOperatorEmail", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
	if (json!=null){
      JSONObject jo=new JSONObject(json);
      res=jo.getString("operatorEmail");
    }
	return res;
  }
  public static String getSessionFollowerEmails(String sessid){
	return requestGet("getSessionFollowerEmails", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionAttachments(String sessid){
	return requestGet("getSessionAttachments", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  static public String getSessionAssets(String sessionid){
	return requestGet("getSessionAssets", "&sessionId="+CTextUtils.escapeURIParameters(sessionid));
  }
  public static String getTestsFromSession(String sessid, String scheduled){
	// scheduled is passed through as text under isScheduled, so its format is decided by the
	// caller; the leading underscore is part of the command name.
	return requestGet("_getTestsFromSession", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&isScheduled="+CTextUtils.escapeURIParameters(scheduled));
  }
  public static String getTestsFromSessionAndCategory(String sessionid, String categoryid, String scheduled){
	return requestGet("_getTestsFromSessionAndCategory", "&sessionId="+CTextUtils.escapeURIParameters(sessionid)+"&categoryId="+CTextUtils.escapeURIParameters(categoryid)+"&isScheduled="+CTextUtils.escapeURIParameters(scheduled));
  }
  public static String getInstanceTestcasesStats(String sessid, String categids, String agentid, String instanceIdx){
	// All four values are strings, including instanceIdx, and each is escaped before being added
	// to the query.
	return requestGet("getInstanceTestcasesStats", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&categoryIds="+CTextUtils.escapeURIParameters(categids)+"&agentId="+CTextUtils.escapeURIParameters(agentid)+"&instanceIndex="+CTextUtils.escapeURIParameters(instanceIdx)); 
  }
  public static String getSessionTestPrerequisitesAndDescriptions(String sessid){
	return requestGet("getSessionTestPrerequisitesAndDescriptions", "&sessionId="+CTextUtils.escapeURIParameters(sessid)); 
  }
  public static String getSessionTestCanonicalPathsAndAdditionalInfos(String sessid){
	return requestGet("getSessionTestCanonicalPathsAndAdditionalInfos", "&sessionId="+CTextUtils.escapeURIParameters(sessid)); 
  }
  public static String getSessionTestAttachments(String sessid){
	return requestGet("getSessionTestAttachments", "&sessionId="+CTextUtils.escapeURIParameters(sessid)); 
  }
  public static String getSessionTestAssets(String sessid){
	return requestGet("getSessionTestAssets", "&sessionId="+CTextUtils.escapeURIParameters(sessid)); 
  }
  public static String getSessionTestBugsInOtherSessions(int resultid, String sessid){
	return requestGet("getSessionTestBugsInOtherSessions", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestBugsInCurrentSession(int resultid, String sessid){
	return requestGet("getSessionTestBugsInCurrentSession", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionAgents(String sessionid){
	return requestGet("getSessionAgents", "&sessionId="+CTextUtils.escapeURIParameters(sessionid));
  }
  public static String getSessionAgent(String sessionid, String agentid){
	// Reuses the getSessionAgents command and narrows it with an agentId parameter, so the reply
	// has whatever shape getSessionAgents returns.
	return requestGet("getSessionAgents", "&sessionId="+CTextUtils.escapeURIParameters(sessionid)+"&agentId="+CTextUtils.escapeURIParameters(agentid));
  }
  public static String getSessionTestcasesResults(String sessionid){
	return requestGet("getSessionTestcasesResults", "&sessionId="+CTextUtils.escapeURIParameters(sessionid));
  }
  public static int getSessionTestcaseExecutionId(String sessid, String testcaseid, String instanceid){
	return parseResultId(requestGet("getSessionTestcaseExecutionId", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&testcaseId="+CTextUtils.escapeURIParameters(testcaseid)+"&instanceId="+CTextUtils.escapeURIParameters(instanceid)));
  }
  public static short getSessionTestConsolidationStatus(String sessid, String instanceid, String testid){
	// The consolidated status is read from the testResult field of a success reply. A failed
	// request, invalid JSON or a non-success result all give -1.
	return parseResultCode(requestGet("getSessionTestConsolidationStatus", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&instanceId="+CTextUtils.escapeURIParameters(instanceid)+"&testId="+CTextUtils.escapeURIParameters(testid)), "testResult");
  }
  public static String getSessionTestsBooleanCustomFields(String sessid){
	return requestGet("_getSessionTestsBooleanCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestsIntegerCustomFields(String sessid){
	return requestGet("_getSessionTestsIntegerCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestsStringCustomFields(String sessid){
	return requestGet("_getSessionTestsStringCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestsHtmlCustomFields(String sessid){
	return requestGet("_getSessionTestsHtmlCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestsStringChoiceCustomFields(String sessid){
	return requestGet("_getSessionTestsStringChoiceCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcasesBooleanCustomFields(String sessid){
	return requestGet("_getSessionTestcasesBooleanCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcasesIntegerCustomFields(String sessid){
	return requestGet("_getSessionTestcasesIntegerCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcasesStringCustomFields(String sessid){
	return requestGet("_getSessionTestcasesStringCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcasesHtmlCustomFields(String sessid){
	return requestGet("_getSessionTestcasesHtmlCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcasesStringChoiceCustomFields(String sessid){
	return requestGet("_getSessionTestcasesStringChoiceCustomFields", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcaseDescriptionsAndStepsAndEditorTypes(String sessid){
	return requestGet("getSessionTestcaseDescriptionsAndStepsAndEditorTypes", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcaseAdditionalInfos(String sessionid){
	return requestGet("getSessionTestcaseAdditionalInfos", "&sessionId="+CTextUtils.escapeURIParameters(sessionid));
  }
  public static String getSessionTestcaseAttachments(String sessid){
	return requestGet("_getSessionTestcaseAttachments", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestAttributeValues(String sessid){
	return requestGet("getSessionTestAttributeValues", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getScheduledSessionTestAttributeValues(String sessid){
	return requestGet("getScheduledSessionTestAttributeValues", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getSessionTestcaseParamValues(String sessid){
	return requestGet("getSessionTestcaseParamValues", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getScheduledSessionTestcaseParamValues(String sessid){
	return requestGet("getScheduledSessionTestcaseParamValues", "&sessionId="+CTextUtils.escapeURIParameters(sessid));
  }
  public static String getScheduleConfigurations(String schedid){
	return requestGet("getScheduleConfigurations", "&scheduleId="+CTextUtils.escapeURIParameters(schedid));
  }
  public static String getScheduleExecutionOptions(String schedid){
	return requestGet("getScheduleExecutionOptions", "&scheduleId="+CTextUtils.escapeURIParameters(schedid));
  }
  public static String getScheduleAgents(String schedid){
	return requestGet("getScheduleAgents", "&scheduleId="+CTextUtils.escapeURIParameters(schedid));
  }
  public static String getScheduleMonitoredServers(String scheduleid){
	return requestGet("getScheduleMonitoredServers", "&scheduleId="+CTextUtils.escapeURIParameters(scheduleid));
  }
  public static String getScheduleMonitoringConfiguration(String schedid){
    return requestGet("getScheduleMonitoringConfiguration", "&scheduleId="+CTextUtils.escapeURIParameters(schedid));
  }
  public static String getScheduleAttributes(String scheduleid){
	return requestGet("getScheduleAttributes", "&scheduleId="+CTextUtils.escapeURIParameters(scheduleid));
  }
  public static String getScheduleParams(String schedid){
	return requestGet("getScheduleParams", "&scheduleId="+CTextUtils.escapeURIParameters(schedid));
  }
  public static String getScheduleFollowerEmails(String scheduleid){
	return requestGet("getScheduleFollowerEmails", "&scheduleId="+CTextUtils.escapeURIParameters(scheduleid));
  }
  public static String getSessionTestcasesWithStatus(String sessid, String categid, String instanceid, String status){
    return requestGet("getSessionTestcasesWithStatus", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&categoryId="+CTextUtils.escapeURIParameters(categid)+"&instanceId="+CTextUtils.escapeURIParameters(instanceid)+"&status="+CTextUtils.escapeURIParameters(status));
  }
  public static boolean isInstanceCategoryReady(String sessid, String categid, String instanceid){
	// parseResultBoolean returns false both when the category is not ready and when the request or
	// JSON fails, so a caller cannot tell "not ready" from an error.
	return parseResultBoolean(requestGet("isInstanceCategoryReady", "&sessionId="+CTextUtils.escapeURIParameters(sessid)+"&categoryId="+CTextUtils.escapeURIParameters(categid)+"&instanceId="+CTextUtils.escapeURIParameters(instanceid)),"ready");
  }
  public static boolean areAllInstanceCategoryReady(String sessionid, String categoryId, String testId, String totalNbInstances){
	// totalNbInstances travels as an escaped string parameter, and readiness is read from the same
	// "ready" field as isInstanceCategoryReady.
	return parseResultBoolean(requestGet("areAllInstanceCategoryReady", "&sessionId="+CTextUtils.escapeURIParameters(sessionid)+"&categoryId="+CTextUtils.escapeURIParameters(categoryId)+"&testId="+CTextUtils.escapeURIParameters(testId)+"&totalNbInstances="+CTextUtils.escapeURIParameters(totalNbInstances)),"ready");
  }
  public static int getAgentId(String c){
    // -1 marks "no reply". A reply without an integer id throws JSONException rather than
    // returning -1.
    int i=-1;
    String res=requestGet("getAgentId", "&name="+CTextUtils.escapeURIParameters(c));
    if (res!=null){
      JSONObject ja=new JSONObject(res);
      i=ja.getInt("id");
    }
    return i;
  }
  public static String getAgentName(String c){
    // res is reused: it first holds the raw JSON and is then overwritten with the agentName field.
    // When the request fails, null passes through unchanged.
    String res=requestGet("getAgentName", "&agentId="+CTextUtils.escapeURIParameters(c));
    if (res!=null){
      JSONObject ja=new JSONObject(res);
      res=ja.getString("agentName");
    }
    return res;
  }
  
  /*
   * Connect to the REST API
   */
  public static short connectToRestApi(String url, String user, String pass){
    // The client is replaced on every call, so connecting again with other credentials redirects
    // all later static requests. A null from authenticate() is the failure signal tested below.
    client=new XStudioRestClient(url, user, pass);
    String res=client.authenticate();
    // the login's user id: the user whose self-service entries the agent deletes (deleteSelfService)
    if (res!=null) AppContext.agentInfo=new JSONObject(res).optString("userId", null);
    // The banner is traced at level 1, like the request failure traces further down, and lists the
    // configuration keys the connection depends on.
    if (res==null){
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "+-----------------------------------------------------------+");
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "| IMPOSSIBLE TO CONNECT TO THE REST API SERVER !!!          |");
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "+-----------------------------------------------------------+");
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "| Please check the 4 following parameters in xstudio.conf:  |");
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "| - rest_api.base_url                                       |");
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "| - rest_api.default_username                               |");
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "| - rest_api.default_password                               |");
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "+-----------------------------------------------------------+");
    }
	// A failed connection is reported as a warning, not an error. Callers must test for
	// RestConnectionUtils.ok explicitly.
	return res!=null?RestConnectionUtils.ok:RestConnectionUtils.warning;
  }
  
  /*
   * Post Functions
   */
  public static short uploadAttachmentToNode50(String nodeId, File attachmentFile){
    // Both helpers pass the same tree type and differ only in node type, then forward to
    // uploadAttachment.
    return uploadAttachment("8", "50", nodeId, attachmentFile);
  }
  public static short uploadAttachmentToNode9(String nodeId, File attachmentFile){
    return uploadAttachment("8", "9", nodeId, attachmentFile);
  }
  public static short uploadAttachment(String treeType, String nodeType, String nodeId, File attachmentFile){
	// The attachment name sent to the server is the local file name. attachmentFile is
	// dereferenced before any request is made, so a null file throws NullPointerException here
	// instead of yielding status 2.
	return parseResultStatus(requestPostWithFile("uploadAttachment", "&treeType="+CTextUtils.escapeURIParameters(treeType)+"&attachmentName="+CTextUtils.escapeURIParameters(attachmentFile.getName())+"&nodeType="+CTextUtils.escapeURIParameters(nodeType)+"&nodeId="+CTextUtils.escapeURIParameters(nodeId), attachmentFile));
  }
  public static short updateTestEstimatedTime(String canonicalPath, long estimatedTime){
	// estimatedTime is a long, so its decimal text is added without escaping; the POST body is
	// empty.
	return parseResultStatus(requestPost("updateTestEstimatedTime", "&testId="+CTextUtils.escapeURIParameters(canonicalPath)+"&estimatedTime="+estimatedTime, ""));
  }
  public static int createTestcase(String testId, String parameters){
	// parameters is sent as the POST body. The new testcase id comes back, or -1 on any failure.
	return parseResultId(requestPost("createTestcase", "&testId="+CTextUtils.escapeURIParameters(testId), parameters));
  }
  public static short updateScanningJob(String scanningJobId, String scanningJobStatus, String instanceId){
	// instanceId is sent as the POST body rather than as a query parameter, and the result is the
	// 1/2 status.
	return parseResultStatus(requestPost("_updateScanningJob", "&scanningJobId="+CTextUtils.escapeURIParameters(scanningJobId)+"&scanningJobStatus="+scanningJobStatus, instanceId));
  }
  public static int createSession(String campaignId, String sutId, String sessionBody, String scheduleId, String parentFailedRule, String parentUnknownRule, String monitoringAgentId, String monitoringConfigurationId, String pick){
	// Each optional argument is added only when non-null, so a null leaves its key out entirely
	// instead of sending an empty value. For example, scheduleId "12" and pick "3" with the rest
	// null give &campaignId=...&sutId=...&scheduleId=12&pick=3. sessionBody is posted as the body,
	// and the new session id, or -1, is returned.
	return parseResultId(requestPost("createSession", "&campaignId="+CTextUtils.escapeURIParameters(campaignId)+"&sutId="+CTextUtils.escapeURIParameters(sutId)+(scheduleId!=null?"&scheduleId="+CTextUtils.escapeURIParameters(scheduleId):"")+(parentFailedRule!=null?"&parentFailedRule="+CTextUtils.escapeURIParameters(parentFailedRule):"")+(parentUnknownRule!=null?"&parentUnknownRule="+CTextUtils.escapeURIParameters(parentUnknownRule):"")+(monitoringAgentId!=null?"&monitoringAgentId="+CTextUtils.escapeURIParameters(monitoringAgentId):"")+(monitoringConfigurationId!=null?"&monitoringConfigurationId="+CTextUtils.escapeURIParameters(monitoringConfigurationId):"")+(pick!=null?"&pick="+CTextUtils.escapeURIParameters(pick):""), sessionBody));	    
  }
  public static short updateSessionState(String sessionId, String status){
	// The status comes from parseResultStatus: 1 when result is success in any letter case, 2
	// otherwise.
	return parseResultStatus(requestPost("updateSessionState", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&state="+CTextUtils.escapeURIParameters(status), ""));
  }
  public static short updateSessionAgentState(String sessionId, String agentId, String agentState){
	return parseResultStatus(requestPost("updateSessionAgentState", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&agentId="+CTextUtils.escapeURIParameters(agentId)+"&state="+CTextUtils.escapeURIParameters(agentState), ""));
  }
  public static short resetRunningPausedOrTerminatingSessionsAgentStates(String agentId){
	return parseResultStatus(requestPost("resetRunningPausedOrTerminatingSessionsAgentStates", "&agentId="+CTextUtils.escapeURIParameters(agentId), ""));  
  }
  public static short resetArmedSessionsAgentStates(String agentId){
	return parseResultStatus(requestPost("resetArmedSessionsAgentStates", "&agentId="+CTextUtils.escapeURIParameters(agentId), ""));
  }
  public static int updateSessionGeneratedSut (String sessionId, String sutId, String customColumn, String campaignSutName){
	// Returns the id field of a success reply via parseResultId, or -1 on any failure.
	return parseResultId(requestPost("updateSessionGeneratedSut", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&originalSutId="+CTextUtils.escapeURIParameters(sutId)+"&sutName="+CTextUtils.escapeURIParameters(customColumn)+"&sutVersion="+CTextUtils.escapeURIParameters(campaignSutName), ""));
  }
  public static short insertSessionAgent(String sessionId, String agentId){
	return parseResultStatus(requestPost("insertSessionAgent", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&agentId="+CTextUtils.escapeURIParameters(agentId), ""));
  }
  public static short updateSessionAgents(String sessionId, String agentIdsform, String nbInstances, String categoryIds, String autoDeployReq){
	// categoryIds is sent under the key synchronizations and autoDeployReq under anyAgent. Each
	// value is escaped, and the body is empty.
	return parseResultStatus(requestPost("updateSessionAgents", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&agentIds="+CTextUtils.escapeURIParameters(agentIdsform)+"&nbInstances="+CTextUtils.escapeURIParameters(nbInstances)+"&synchronizations="+CTextUtils.escapeURIParameters(categoryIds)+"&anyAgent="+CTextUtils.escapeURIParameters(autoDeployReq), ""));
  }
  public static int updateSessionConfigurations(String sessionId, String agentId, String categoryId){
	// Returns the insertedConfigurations count from a success reply. A reported 0 is a valid
	// count, distinct from the -1 failure value.
	return parseResultInt(requestPost("updateSessionConfigurations", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&categoryIds="+CTextUtils.escapeURIParameters(agentId)+"&configurationIds="+CTextUtils.escapeURIParameters(categoryId), ""), "insertedConfigurations");
  }
  public static short updateSessionMonitoredServers(String sessionId, String monitoredServerId){
	return parseResultStatus(requestPost("updateSessionMonitoredServers", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&monitoredServerIds="+CTextUtils.escapeURIParameters(monitoredServerId), ""));
  }
  public static int insertMonitoringResults(String monitorId, String comment){
	// comment is sent as the POST body, and the reply's nbResultsInserted is returned, or -1 on
	// failure.
	return parseResultInt(requestPost("insertMonitoringResults", "&monitorId="+CTextUtils.escapeURIParameters(monitorId), comment), "nbResultsInserted");
  }
  public static short updateSessionsFollowers(String sessionIds, String followerEmails){
    return parseResultStatus(requestPost("updateSessionsFollowers", "&sessionIds="+CTextUtils.escapeURIParameters(sessionIds)+"&followerIds="+CTextUtils.escapeURIParameters(followerEmails), ""));
  }
  public static int insertSessionTestcaseResult(String sessionId, String testcaseId, String instanceId, String result, String message, String timestamp){  
	// message travels in the POST body, while every other value, timestamp included, is an escaped
	// query parameter. The new result id comes back, or -1.
	return parseResultId(requestPost("insertSessionTestcaseResult", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&testcaseId="+CTextUtils.escapeURIParameters(testcaseId)+"&instanceId="+CTextUtils.escapeURIParameters(instanceId)+"&result="+CTextUtils.escapeURIParameters(result)+"&timestamp="+CTextUtils.escapeURIParameters(timestamp), message));
  }
  public static int insertSessionTestResult(String sessionid, String testid, String instanceid, String result, String timestamp){
	return parseResultId(requestPost("insertSessionTestResult", "&sessionId="+CTextUtils.escapeURIParameters(sessionid)+"&testId="+CTextUtils.escapeURIParameters(testid)+"&instanceId="+CTextUtils.escapeURIParameters(instanceid)+"&result="+CTextUtils.escapeURIParameters(result)+"&timestamp="+CTextUtils.escapeURIParameters(timestamp), ""));	
  }
  public static short insertSessionAttributes(String sessionId, String parameters){
	return parseResultStatus(requestPost("insertSessionAttributes", "&sessionId="+CTextUtils.escapeURIParameters(sessionId), parameters));
  }
  public static short insertSessionParams(String sessionId, String parameters){
	return parseResultStatus(requestPost("insertSessionParams", "&sessionId="+CTextUtils.escapeURIParameters(sessionId), parameters));
  }
  public static short setDateIfNull(String resultId, String sdate, String tableName, String field, String value){
	// The five strings map in order to id, date, tableName, idFieldName and dateFieldName, so
	// field and value name the two columns involved.
	return parseResultStatus(requestPost("_setDateIfNull", "&id="+CTextUtils.escapeURIParameters(resultId)+"&date="+CTextUtils.escapeURIParameters(sdate)+"&tableName="+CTextUtils.escapeURIParameters(tableName)+"&idFieldName="+CTextUtils.escapeURIParameters(field)+"&dateFieldName="+CTextUtils.escapeURIParameters(value), ""));
  }
  public static short setDate(String resultId, String sdate, String tableName, String field, String value){
	// Same query layout as setDateIfNull; only the command name differs.
	return parseResultStatus(requestPost("_setDate", "&id="+CTextUtils.escapeURIParameters(resultId)+"&date="+CTextUtils.escapeURIParameters(sdate)+"&tableName="+CTextUtils.escapeURIParameters(tableName)+"&idFieldName="+CTextUtils.escapeURIParameters(field)+"&dateFieldName="+CTextUtils.escapeURIParameters(value), ""));
  }
  public static int insertInstanceCategorySyncId(String instanceIndex, String sessionId, String categoryId){ 
	// Declared as int but returns the 1/2 status from parseResultStatus, widened from short, not
	// an id.
	return parseResultStatus(requestPost("insertInstanceCategorySyncId", "&instanceId="+CTextUtils.escapeURIParameters(instanceIndex)+"&categoryId="+CTextUtils.escapeURIParameters(sessionId)+"&syncId="+CTextUtils.escapeURIParameters(categoryId), ""));
  }
  public static int deleteInstanceSyncId(String instanceIndex, String sessionId){
	// Returns nbDelete from a success reply, else -1.
	return parseResultInt(requestPost("deleteInstanceSyncId", "&instanceId="+CTextUtils.escapeURIParameters(instanceIndex)+"&categoryId="+CTextUtils.escapeURIParameters(sessionId), ""), "nbDelete");
  }
  public static int deleteSelfService(String sessionId, String instance_id, String category_id){
	// Like insertInstanceCategorySyncId, the int result is the 1 or 2 status code, not a count.
	return parseResultStatus(requestPost("deleteSelfService", "&sessionId="+CTextUtils.escapeURIParameters(sessionId)+"&agentId="+CTextUtils.escapeURIParameters(instance_id)+"&userId="+CTextUtils.escapeURIParameters(category_id), ""));
  }
  public static String createAgentAuto(String name, String os){
    String id=null;
    // The agent id arrives as a JSON int and is turned into a decimal string. null is returned
    // when the request fails, and a reply without an int id throws JSONException.
    String res=requestPost("createAgentAuto", "&name="+CTextUtils.escapeURIParameters(name)+"&os="+CTextUtils.escapeURIParameters(os), "");
    if (res!=null){
      JSONObject jo=new JSONObject(res);
      id=""+jo.getInt("id");
    }
    return id;
  }
  public static short updateAgentLastKeepalive(String agentid, String time){
    // The command name contains "Keepalive", which requestPost matches case-insensitively, so
    // these updates skip the success traces.
    return parseResultStatus(requestPost("updateAgentLastKeepalive", "&agentId="+CTextUtils.escapeURIParameters(agentid)+"&lastKeepaliveDateTime="+CTextUtils.escapeURIParameters(time), ""));  
  }
  public static short updateAgentLastWork(String agentid, String time){
    return parseResultStatus(requestPost("updateAgentLastWork", "&agentId="+CTextUtils.escapeURIParameters(agentid)+"&lastWorkDateTime="+CTextUtils.escapeURIParameters(time), ""));    
  }
  
  /*
   * HTTP Client
   */
  private static void sendGetRequest(String method, String getParams, File tmpFile){
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/GET ] "+method+"()");
	try{
	  // Writes the response into tmpFile instead of returning text. Exceptions, including a
	  // NullPointerException before connectToRestApi has set client, are traced and swallowed, so
	  // the caller must inspect the file to detect failure.
	  client.getToFile("?command="+method+getParams, tmpFile);
	} catch (Exception e){
	  CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/GET ] "+method+"() Exception: "+e);
	  return;
	}
  }
	
  private static String requestGet(String method, String getParams){
    // state polls are frequent, so they are not traced
    boolean tracing=!method.contains("getSessionAgentState")&&!method.contains("getSessionState");
    // Matching is by substring, so any command containing these names is silenced too. Failures
    // and exceptions below are traced regardless of this flag.
    if (tracing){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/GET ] "+method+"()");
    }
    String jsonString=null;
    try{
      // The command and its parameters ride on the query string. Every builder above passes
      // getParams either empty or starting with "&", which keeps the query well formed.
      jsonString=client.getText("?command="+method+getParams);
      // A null from getText is treated as failure and traced at level 1, even for polls whose
      // success traces are silenced.
      if (jsonString==null){
        CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/GET ] "+method+"() Failure!");
        return null;
      }
      if (tracing){
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/GET ] "+method+"() success: "+jsonString);
      }
    } catch (Exception e){
      // Any exception, including a NullPointerException when client is still unset, is traced and
      // turned into a null result, so callers see a single failure value.
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/GET ] "+method+"() Exception: "+e);
      return null;
    }
	return jsonString;
  }
	
  private static String requestPost(String method, String getParams, String requestBody){
    // keepalive and last work updates are frequent, so they are not traced
    boolean tracing=!method.toLowerCase().contains("keepalive")&&!method.toLowerCase().contains("lastwork");
    // Lower-casing makes the match case-insensitive, so updateAgentLastKeepalive and
    // updateAgentLastWork both end up untraced.
    if (tracing){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"()");
    }
    String jsonString=null;
    try{
      // requestBody is posted through postJson. Many callers pass "" when all their data is in the
      // query.
      jsonString=client.postJson("?command="+method+getParams, requestBody);
      if (jsonString==null){
        CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"() Failure!");
        return null;
      }
      if (tracing){
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"() success: "+jsonString);
      }
    } catch (Exception e){
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"() Exception: "+e);
      return null;
    }
    return jsonString;
  }
	
  private static String requestPostWithFile(String method, String getParams, File requestFile){
    // This check is case-sensitive, unlike requestPost. "uploadAttachment", the command
    // uploadAttachment passes in, contains neither string, so it is traced.
    boolean tracing=!method.contains("KeepAlive")&&!method.contains("LastWork");
    if (tracing){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"()");
    }
    String jsonString=null;
    try{
      // The file content becomes the request body; a null reply or an exception yields null, as in
      // the other helpers.
      jsonString=client.postFile("?command="+method+getParams, requestFile);
      if (jsonString==null){
        CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"() Failure!");
        return null;
      }
      if (tracing){
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"() success: "+jsonString);
      }
    } catch (Exception e){
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> [REST/POST] "+method+"() Exception: "+e);
      return null;
    }
    return jsonString;
  }
  
  /*
   * JSON Result Parsers
   */
  private static short parseResultCode(String json, String codeRes){
    // -1 is the single failure value for a null reply, unparseable JSON, a missing result key, a
    // non-success result, and a missing or non-integer codeRes field.
    if (json==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> null json! return code different than 200 or 201 received!");
      return -1;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> json content: "+json);
    JSONObject jo;
    try{
      jo=new JSONObject(json);
    } catch (JSONException je){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> invalid json!");
      return -1;
    }
    // optString with a null default lets a missing result key be told apart from one that is
    // present.
    String status=jo.optString("result", null);
    if (status==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> no result in json!");
      return -1;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> "+status);
    // The comparison ignores case, so "SUCCESS" and "Success" both pass.
    if (status.equalsIgnoreCase("success")){
      try{
        // The int is narrowed to short, so values outside -32768..32767 wrap around. For example,
        // 70000 becomes 70000 - 65536 = 4464.
        return (short)jo.getInt(codeRes);
      } catch (JSONException e){
        return -1;
      }
    }
    return -1;
  }
  
  /**
   * Same checks as parseResultCode but keeps the full int. -1 is returned on every failure path,
   * so a field whose own value is -1 reads the same as a failure.
   */
  private static int parseResultInt(String json, String fieldName){
    if (json==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> null json! return code different than 200 or 201 received!");
      return -1;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> json content: "+json);
    JSONObject jo;
    try{
      jo=new JSONObject(json);
    } catch (JSONException je){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> invalid json!");
      return -1;
    }
    String status=jo.optString("result", null);
    if (status==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> no result in json!");
      return -1;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> "+status);
    if (status.equalsIgnoreCase("success")){
      try{
        return jo.getInt(fieldName);
      } catch (JSONException e){
        return -1;
      }
    }
    return -1;
  }
  
  /**
   * Same sequence of checks as parseResultInt, with false as the failure value for every path.
   */
  private static boolean parseResultBoolean(String json, String fieldName){
    if (json==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> null json! return code different than 200 or 201 received!");
      return false;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> json content: "+json);
    JSONObject jo;
    try{
      jo=new JSONObject(json);
    } catch (JSONException je){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> invalid json!");
      return false;
    }
    String status=jo.optString("result", null);
    if (status==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> no result in json!");
      return false;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> "+status);
    if (status.equalsIgnoreCase("success")){
      try{
        // getBoolean throws JSONException when the field is absent or not boolean-like; that is
        // caught here and mapped to false.
        return jo.getBoolean(fieldName);
      } catch (JSONException e){
        return false;
      }
    }
    return false;
  }
  
  /**
   * Only the result key is read here. For example, {"result":"success"} gives 1, while
   * {"result":"error"}, {}, invalid text or a null reply give 2.
   */
  private static short parseResultStatus(String json){
    if (json==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> null json! return code different than 200 or 201 received!");
      return 2;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> json content: "+json);
    JSONObject jo;
    try{
      jo=new JSONObject(json);
    } catch (JSONException je){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> invalid json!");
      return 2;
    }
    String status=jo.optString("result", null);
    if (status==null){
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> no result in json!");
      return 2;
    }
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", ">>>>>> "+status);
    if (status.equalsIgnoreCase("success")){
      return 1;
    }
    return 2;
  }
  
  /**
   * Shorthand for the calls whose success reply carries an "id" field; returns that value or -1.
   */
  private static int parseResultId(String json){
    return parseResultInt(json, "id");
  }
  
}
