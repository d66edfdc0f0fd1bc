package com.zenrano.xapiserver;

import acme.DescriptionFormatter;
import acme.GlobalSettings2;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceRegistry;
import acme.ShortSamples;
import acme.TestcaseParamUtils;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTestcaseProcedureUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Builds the session tree, session records, session results and the bug and testcase report texts.
// Members declared with the rest of this class and used here:
//   private static String checkSessionRecycled(HttpSession session, String sessionId)
//   public static int getDefaultAgentId(HttpSession session)
//   int findInstanceId(HttpSession session, int sessionId, int agentId, int instanceIndex)
//   String buildSessionJson(HttpSession session, String treeFilter, String sessionId, boolean, boolean)
public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples,
		IConstants, IConstantsStyle, IConstantsThread {
	private static final Object lock = new Object();
	/**
	 * params holds the session id. The id, the tree filter and the recycled-session check run in
	 * this order, and the first error found is returned.
	 */
	public static String getSessionTree(HttpSession curSession, String externalFormat, String params, String getAllfromTreeArg) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", params);
		if (retour != null) return retour;
		
		retour = ApiResponses.checkTreeFilterParameter("treeFilter", externalFormat);
		if (retour != null) return retour;

		retour = checkSessionRecycled(curSession, params);
		if (retour != null) return retour;
		
		/* ===============================
		 * ====== PARSE PARAMETERS =======
		 * =============================== */

		if (externalFormat==null) externalFormat="";
		
		boolean lGetAllfromTree = true;
		// An absent argument means true, and any value other than "true" in any case means false.
		if(getAllfromTreeArg!=null) lGetAllfromTree=(getAllfromTreeArg.equalsIgnoreCase("true"));
		
		return buildSessionJson(curSession, externalFormat, params, true, lGetAllfromTree);
				
	}
	
	public static String getSessionRecords(HttpSession httpSession, String params, String getAllfromTreeArg) {
		String retour;
		
		retour = ApiResponses.checkIdParameter("sessionId", params);
		if (retour != null) return retour;

		retour = checkSessionRecycled(httpSession, params);
		if (retour != null) return retour;
		
		boolean lGetAllfromTree = true;
		if(getAllfromTreeArg!=null) lGetAllfromTree=(getAllfromTreeArg.equalsIgnoreCase("true"));

		// Same path as getSessionTree, but without a tree filter and with false as the fourth
		// flag.
		return buildSessionJson(httpSession, "", params, false, lGetAllfromTree);
		
	}

	/**
	 * Builds the results tree for one session, agent and instance. Each test lists its testcases
	 * with their current results and defect counts, and the session element carries the duration
	 * figures.
	 */
	private static String buildSessionResultsJson(HttpSession curSession, String p_sessionId, String p_agentId, String p_instanceIndex){
		org.w3c.dom.NodeList list;
		int agentId=-1;

		final String sessionIdString = p_sessionId;
		final String agentIdString = p_agentId;
		final String instanceIndexString = p_instanceIndex;
		CLocalization localization = (CLocalization)curSession.getAttribute("localization");
	
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"{STANDARD      }  ", "_getSessionForResults() (SESSION > RESULTS > TREEVIEW)");
	
		// *******************
		if (agentIdString != null && agentIdString.length() != 0)
			agentId = Integer.parseInt(agentIdString);
		else {
			// With no agent given, the default agent is used. A result of zero or less means none
			// was found, and an error is returned before any session data is read.
			agentId = getDefaultAgentId(curSession);
			if (agentId <= 0) {
				return  ApiResponses.errorResponse("couldn't find [Web Client] agent!");
				
			}
		}
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"{STANDARD      }  ", "- agentId: " + agentId);
		// *******************
		final int sessionId = Integer.parseInt(sessionIdString);
		int instanceId = findInstanceId(curSession, sessionId, agentId, Integer.parseInt(instanceIndexString));
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"{STANDARD      }  ", "- instanceId: " + instanceId);
	
		boolean isScheduled = false;
		// A non-empty schedule date marks the session as scheduled. That flag chooses the
		// categories query at 124 and the parameter source at 257.
		String schDate = ServiceRegistry.getSuService().getSessionScheduleDate(sessionIdString);
		if (schDate != null && schDate.length() > 0){
			isScheduled = true;
		}
	
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"{STANDARD      }  ", "getting session details...");
		
		final Document xmlFields = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSuService().getSessionForm(
		  "" + sessionIdString, false, false, localization));
		final Document xmlCategories = CXmlDocumentFactory
		  .createXMLDoc(ServiceRegistry.getSuService().getSessionCategories("" + sessionIdString, isScheduled));
		final Node xmlRootCategories = xmlCategories.getFirstChild();
		final NodeList listLevel0 = CXmlDocumentFactory.getNodeObjListFromXPath(
		  xmlRootCategories, "test");
	
		// Folder paths are prepared only when the session has at least one test.
		if (listLevel0.getLength() > 0) {
			System.err.println("preparing folder path...");
			ServiceRegistry.getTuService().prepareFolderPaths();
		}
	
		final Vector vecListOfTestsIds = new Vector();
		final Vector vecListOfTestcasesIds = new Vector();
	
		final HashMap hashmapTestsTestcases = new HashMap();
		final HashMap hashmapTestsNames = new HashMap();
		final HashMap hashmapTestsStatus = new HashMap();
		final HashMap hashmapTestsPriorities = new HashMap();
		final LinkedHashMap hashmapTestsResults = new LinkedHashMap();
		final HashMap hashmapTestcasesNames = new HashMap();
		final HashMap hashmapTestcasesIndex = new HashMap();
		final HashMap hashmapTestDevCompleted = new HashMap();
		final HashMap hashmapTestAuthCompleted = new HashMap();
		final LinkedHashMap hashmapTestcasesResults = new LinkedHashMap();
	
		// Request tree
		for (int i = 0; i < listLevel0.getLength(); i++) {
			final Node node = listLevel0.item(i);
			final int idLevel1 = Integer.parseInt(node.getAttributes()
					.getNamedItem("id").getNodeValue());
			final String testName = node.getAttributes().getNamedItem(
					"name").getNodeValue();
			final int testStatus = Integer.parseInt(node.getAttributes()
					.getNamedItem("status").getNodeValue());
			final int testPriority = Integer.parseInt(node.getAttributes()
					.getNamedItem("priority").getNodeValue());
			vecListOfTestsIds.add(idLevel1);

			// The null checks keep the first name, status and priority seen for a test id. A test
			// id listed twice is still added twice to vecListOfTestsIds, so the loop at 304 writes
			// it once per occurrence. Both copies share the one testcase vector.
			if (hashmapTestsTestcases.get(idLevel1) == null)
				hashmapTestsTestcases.put(idLevel1, new Vector());

			if (hashmapTestsResults.get(idLevel1) == null)
				hashmapTestsResults.put(idLevel1, (short) 0);

			if (hashmapTestsNames.get(idLevel1) == null)
				hashmapTestsNames.put(idLevel1, testName);

			if (hashmapTestsStatus.get(idLevel1) == null)
				hashmapTestsStatus.put(idLevel1, testStatus);

			if (hashmapTestsPriorities.get(idLevel1) == null)
				hashmapTestsPriorities.put(idLevel1, testPriority);
			
			
			final NodeList listChildNodes2 = node.getChildNodes();
			for (int j = 0; j < listChildNodes2.getLength(); j++) {
				final Node subNode = listChildNodes2.item(j);
				final int idLevel2 = Integer.parseInt(subNode.getAttributes()
						.getNamedItem("id").getNodeValue());
				final String testcaseName = subNode.getAttributes()
						.getNamedItem("name").getNodeValue();
				final int testcaseIndex = Integer.parseInt(subNode
						.getAttributes().getNamedItem("index")
						.getNodeValue());

				final String devCompleted = subNode.getAttributes()
						.getNamedItem("devCompleted").getNodeValue();
				final String authCompleted = subNode.getAttributes()
						.getNamedItem("authCompleted").getNodeValue();

				vecListOfTestcasesIds.add(idLevel2);
				((Vector) hashmapTestsTestcases.get(idLevel1)).add(idLevel2);

				if (hashmapTestcasesResults.get(idLevel2) == null)
					hashmapTestcasesResults.put(idLevel2, (short) 0);

				if (hashmapTestcasesNames.get(idLevel2) == null)
					hashmapTestcasesNames.put(idLevel2, testcaseName);

				if (hashmapTestcasesIndex.get(idLevel2) == null)
					hashmapTestcasesIndex.put(idLevel2, testcaseIndex);

				if (hashmapTestDevCompleted.get(idLevel2) == null)
					hashmapTestDevCompleted.put(idLevel2, devCompleted.equalsIgnoreCase("true") || devCompleted.equals("1") ? Boolean.TRUE : Boolean.FALSE);

				if (hashmapTestAuthCompleted.get(idLevel2) == null)
					hashmapTestAuthCompleted.put(idLevel2, authCompleted.equalsIgnoreCase("true") || authCompleted.equals("1") ? Boolean.TRUE : Boolean.FALSE);
			}
		}
	
		// sessionIdString is inserted into the filter text as is. getSessionResults runs
		// checkIdParameter on it before calling this method.
		String requestFilter = "test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id"
				+ "="
				+ sessionIdString
				+ " AND table_sess.campaign_id=table_test_camp.campaign_id) ";
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"{STANDARD      }  ", "\n\n********* NB BUGS *******");
		final HashMap hashmapTestsNbDefects = ServiceRegistry.getSuService().getTestsDefectCounts(
				requestFilter, instanceId + "");
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"{STANDARD      }  ", "hashmapTestsNbDefects = "
						+ hashmapTestsNbDefects);
		// *******************
	
		requestFilter = "table_test_exec."
				+ "test_id"
				+ " IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id"
				+ "="
				+ sessionIdString
				+ " AND table_sess.campaign_id=table_test_camp.campaign_id) ";
		Document tempXmlDoc = CXmlDocumentFactory
				.createXMLDoc(ServiceRegistry.getSuService().getTestExecutions("" + sessionIdString,
						"" + agentId, requestFilter));
		NodeList list2 = CXmlDocumentFactory.getNodeObjListFromXPath(tempXmlDoc,
				"//test");
	
		for (int compteurReponses = 0; compteurReponses < list2.getLength(); compteurReponses++) {
			NamedNodeMap nodeMap = list2.item(compteurReponses).getAttributes();
			// An execution entry that can't be parsed is logged and skipped, so its test keeps its
			// earlier result. When a test has several entries, the last one wins. Putting an
			// existing key into the LinkedHashMap keeps its place in the order.
			try {
				int idTestFromResultSet = Integer.parseInt(nodeMap.getNamedItem(
						"id").getNodeValue());
				short result = Short.parseShort(nodeMap.getNamedItem("status").getNodeValue());
				hashmapTestsResults.put(idTestFromResultSet, result);
			}
			catch (Exception e) {
				CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
				  "{STANDARD      }  ", "Exception reading test execution: " + e);
			}
		}
	
		HashMap allTestsAndTestcases = new HashMap();
				
		if (isScheduled){
		  allTestsAndTestcases = ServiceRegistry.getSuService().getScheduledSessionTestcaseParams(sessionIdString);
		}
		else {
		  allTestsAndTestcases = ServiceRegistry.getSuService().getSessionTestcaseParams(sessionIdString);
		}
	
		// *******************
		requestFilter = "table_exec."
				+ "case_id"
				+ " IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE "
				+ "campaign_session_id"
				+ "="
				+ sessionIdString
				+ " AND table_sess.campaign_id=table_test_camp.campaign_id AND table_test_camp."
				+ "test_id" + "=table_case." + "test_id" + ") ";
		Document tcXmlDoc = CXmlDocumentFactory
				.createXMLDoc(ServiceRegistry.getSuService().getTestcaseExecutions("" + sessionIdString,
						"" + agentId, requestFilter));
		list = CXmlDocumentFactory.getNodeObjListFromXPath(tcXmlDoc,
				"//testcase");
	
		for (int h = 0; h < list.getLength(); h++) {
			NamedNodeMap n = list.item(h).getAttributes();
			try {
				int testcaseId = Integer.parseInt(n.getNamedItem("id")
						.getNodeValue());
				short result = Short.parseShort(n.getNamedItem("status")
						.getNodeValue());
	
				CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
						"{STANDARD      }  ", "getSessionForExecution >> testcase="
								+ testcaseId + ": " + "result="
								+ CUtils.resultToString(result));
				hashmapTestcasesResults.put(testcaseId, result);
			}
			catch (Exception e) {
				CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
						"{STANDARD      }  ", "Exception reading testcase messages: "
								+ e);
			}
		}
	
		// The tree nests each testcase as a childs element under its test element. The per-test
		// shares collected here feed getRemainingDuration.
		StringBuffer treeBuff = new StringBuffer();
		HashMap hashmapTestsAndRemainingTestcase = new HashMap();
		
		treeBuff.append("<tests>");
		for(Integer testId: (Vector<Integer>) vecListOfTestsIds){
		  int nbTestcaseDefects=0;
		  int remainingTestcase = 0;
		  double currentTestFailedCalc = 0;
		  try{
		    // The count sits in the descriptor's id field. A test with no entry makes the field
		    // access throw, and the catch leaves the count at 0.
		    nbTestcaseDefects=((CIdDescriptor) hashmapTestsNbDefects.get(testId)).id;
		  }
		  catch(Exception e){
		    // Nothing
		  }
		  treeBuff.append("<test type=\"t\" nbTc=\"" + ((Vector)hashmapTestsTestcases.get(testId)).size() + "\" id=\""+testId+"\" name=\""+CTextUtils.escapeAttributeString((String)hashmapTestsNames.get(testId))+"\" status=\""+hashmapTestsStatus.get(testId)+"\" priority=\""+hashmapTestsPriorities.get(testId)+"\" result=\""+hashmapTestsResults.get(testId)+"\" nbDefects=\""+nbTestcaseDefects+"\">");
		  int remainingTestcases = 0;
		  if(((Vector)hashmapTestsTestcases.get(testId)) != null && ((Vector)hashmapTestsTestcases.get(testId)).size()>0){
		    for(Integer testcaseId: (Vector<Integer>)hashmapTestsTestcases.get(testId)){
		      treeBuff.append("<childs type=\"tc\" id=\""+testcaseId+"\" parentTest=\""+testId+
		          	"\" name=\"" + CTextUtils.escapeAttributeString(((String) hashmapTestcasesNames.get(testcaseId)))+
		          	"\" index=\""+hashmapTestcasesIndex.get(testcaseId)+
		          	"\" devCompleted=\""+hashmapTestDevCompleted.get(testcaseId)+
		          	"\" authCompleted=\""+hashmapTestAuthCompleted.get(testcaseId)+
		          	"\" status=\""+hashmapTestcasesResults.get(testcaseId)+"\" />");
		      remainingTestcases++;
		      // Every testcase id in the tree was seeded with (short) 0 at 197, so this unboxing
		      // never meets null. Results read at 291 replace the seed, and a testcase still at 0
		      // is counted as remaining.
		      if(((Short)hashmapTestcasesResults.get(testcaseId)).shortValue() == 0) remainingTestcase++;
		    }
		  }
		  // Share of this test's testcases whose result is no longer 0. remainingTestcases counts
		  // every testcase and remainingTestcase counts those still at 0, so 4 testcases with 1 at
		  // 0 give (4 - 1) / 4 = 0.75. A test without testcases keeps 0, which avoids a division
		  // by zero. getRemainingDuration receives this share for each test.
		  if(remainingTestcases > 0) currentTestFailedCalc = (double) (remainingTestcases - remainingTestcase) / remainingTestcases;

		  hashmapTestsAndRemainingTestcase.put(testId, currentTestFailedCalc);
		  
		    
		  treeBuff.append("</test>");
		}
		treeBuff.append("</tests>");
	
		Long timeToEndSession = (long)0;
		Long estimatedTime = ServiceRegistry.getSuService().getEstimatedDuration(vecListOfTestsIds);
		Long timeToRemaining = (long)0;
		timeToRemaining = ServiceRegistry.getSuService().getRemainingDuration(vecListOfTestsIds, hashmapTestsAndRemainingTestcase);
		String timeToEndSessionString = CCalendarUtils.millisTimeToDurationString(timeToRemaining, false, true);
		
		final StringBuffer finalBuff = new StringBuffer();
		finalBuff.append("<session isScheduled=\""+isScheduled+"\"");
		// These session attributes come from the form fetched at 122.
		finalBuff.append(" id=\""+CXmlDocumentFactory.getNodeIntegerValueFromXPath(xmlFields, "/form/formItem[@id='0']/@value")+"\"");
		finalBuff.append(" name=\""+CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(xmlFields, "/form/formItem[@id='1']/@value"))+"\" ");
		finalBuff.append(" startDate=\""+CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(xmlFields, "/form/formItem[@id='2']/@value"))+"\" ");
		finalBuff.append(" endDate=\""+CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(xmlFields, "/form/formItem[@id='4']/@value"))+"\" ");		
		finalBuff.append(" agentId=\""+agentId+"\" ");
		finalBuff.append(" instanceId=\""+instanceId+"\" ");
		finalBuff.append(" estimatedRemainingTime=\""+timeToEndSessionString+"\" ");
		finalBuff.append(" totalEstimatedDuration=\""+estimatedTime+"\" ");
		// Executed equals total minus remaining, in the same millisecond unit that 341 formats.
		// For example, 600000 estimated with 150000 remaining gives 450000.
		finalBuff.append(" executedEstimatedDuration=\""+(estimatedTime-timeToRemaining)+"\" ");
		finalBuff.append(">");
		finalBuff.append(treeBuff.toString());
		finalBuff.append("</session>");
	
		// The XML is built by string concatenation. Names and dates pass through
		// escapeAttributeString so that quotes in them can't break the markup before the JSON
		// conversion. The other values are numbers or booleans.
		String finalResult = CConversionUtils.xmlToJson(finalBuff.toString());
	  return finalResult;
	}

	public static String getSessionResults(HttpSession curSession, String params, String getAllfromTreeArg, String instanceIndexString){
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", params);
		if (retour != null) return retour;
		return buildSessionResultsJson(curSession, params, getAllfromTreeArg, instanceIndexString);
	}
	
	public static String getBugReport(HttpSession curSession, String p_sessionId,
			String p_testcaseId,
			String p_externalFormat) {
		CLocalization localization = (CLocalization)curSession.getAttribute("localization");
		return formatBugReport(p_sessionId,
				p_testcaseId,
				p_externalFormat, 
				localization);
	}
	
	public static String formatBugReport(String p_sessionId,
			String p_testcaseId,
			String p_externalFormat, CLocalization localization) {
		return ApiResponses.textResponse(buildBugReport(p_sessionId,
				p_testcaseId,
				p_externalFormat, 
				localization));
	}

	public static String buildBugReport(String p_sessionId,
			String p_testcaseId,
			String p_externalFormat, CLocalization localization) {
		String retour;
		
		retour = ApiResponses.checkIdParameter("sessionId", p_sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("testId", p_testcaseId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("externalFormat", p_externalFormat);
		if (retour != null) return retour;
		
		final int testId = Integer.parseInt(p_testcaseId);
		
		String sSession=p_sessionId;
		
		LinkedHashMap lHmTitle = new LinkedHashMap();
		LinkedHashMap lHmDescription = new LinkedHashMap();
		LinkedHashMap lHmStatus = new LinkedHashMap();
		LinkedHashMap lHmDat = new LinkedHashMap();

		// The maps are seeded with this test id. If the fill call leaves the id untouched, the
		// report gets an empty title and description instead of null.
		lHmTitle.put(testId,"");
		lHmDescription.put(testId, "");
		lHmStatus.put(testId,"0");
		lHmDat.put(testId,"");
		
		String requestFilter = "test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
			+ "campaign_session_id"
			+ "="
			+ sSession
			+ " AND table_sess.campaign_id=table_test_camp.campaign_id) ";

		ServiceRegistry.getSuService().fillTestDescriptions(requestFilter, lHmTitle, lHmDescription, lHmStatus, lHmDat);

		
		String title=(String)lHmTitle.get(testId);
		String description=(String)lHmDescription.get(testId);

		String s = "";
		
		// ***** Description *****
		s += "[b][u]"+localization.getTerm("label.bug_generation_template.description")+"[/u][/b]:";
		s += "\n";
		s += description;
		
		// checkBooleanParameter has already accepted the value, and only "true" in any case
		// selects the external format.
		if (Boolean.parseBoolean(p_externalFormat)) {
			return DescriptionFormatter.format((short) 16, s);
		}
		else {
			return s;
		}
	}

	public static String getTestcaseReport(HttpSession curSession, String p_sessionId, String p_testcaseId, String p_externalFormat) {
		CLocalization localization = (CLocalization)curSession.getAttribute("localization");
		return formatTestcaseReport(p_sessionId, p_testcaseId, p_externalFormat, localization);
	}

	public static String formatTestcaseReport(String p_sessionId, String p_testcaseId, String p_externalFormat, CLocalization localization) {
		return ApiResponses.textResponse(buildTestcaseReport(p_sessionId, p_testcaseId, p_externalFormat, localization));
	}

	public static String buildTestcaseReport(String p_sessionId, String p_testcaseId, String p_externalFormat, CLocalization localization) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", p_sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("testcaseId", p_testcaseId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("externalFormat", p_externalFormat);
		if (retour != null) return retour;
		
		final int testcaseId = Integer.parseInt(p_testcaseId);
		
		String sSession=p_sessionId;
		
		LinkedHashMap lHmTitle = new LinkedHashMap();
		LinkedHashMap lHmDescription = new LinkedHashMap();
		LinkedHashMap lHmStatus = new LinkedHashMap();

		lHmTitle.put(testcaseId,"");
		lHmDescription.put(testcaseId, "");
		// The testcase report seeds its status with (short) -1, while the bug report seeds a "0"
		// string.
		lHmStatus.put(testcaseId, (short)-1);
		
		String requestFilter = "table_case."
			+ "case_id"
			+ " = "+testcaseId+" ";

		ServiceRegistry.getSuService().fillTestcaseDescriptions(requestFilter, lHmTitle, lHmDescription, lHmStatus);

		HashMap lHmDefects = new HashMap();
		
		Vector bugIds = new Vector();
		String schDate = ServiceRegistry.getSuService().getSessionScheduleDate(sSession);
		// A non-empty schedule date selects the scheduled source of testcase parameters, as at
		// 257.
		if (schDate != null && schDate.length() > 0) lHmDefects = ServiceRegistry.getSuService().getScheduledSessionTestcaseParams(sSession);
		else lHmDefects = ServiceRegistry.getSuService().getSessionTestcaseParams(sSession);
		
		// bugIds stays an empty Vector when the session has no entry for this testcase.
		if(lHmDefects.get(testcaseId)!=null) bugIds=((Vector)lHmDefects.get(testcaseId));
				
		String s = "";
		
		// ***** Description *****
		String description = ServiceRegistry.getSuService().getTestcaseDetails(""+testcaseId);		
		int isGherkin = 0;
		String gherkinJsonSteps = null;

		//test operation
		Node nDetails=ServiceRegistry.getSuService().getTestcaseForm(description, false,localization,"10");
		
		// gherkin exists ? 
		try{
			// Any failure while reading items 30 or 31 leaves isGherkin at 0, or leaves
			// gherkinJsonSteps null. In both cases 514 falls back to the classic procedure.
			String sCner = CXmlDocumentFactory.getNodeFromXPath(nDetails, "/form/formItem[@id='30']/@value").getNodeValue();
			// "1" and "true" in any case both count as set, the same as the completion flags at
			// 206.
			isGherkin = sCner.equals("1") || sCner.equalsIgnoreCase(Boolean.TRUE.toString()) ? 1 : 0;
			gherkinJsonSteps = CXmlDocumentFactory.getNodeFromXPath(nDetails, "/form/formItem[@id='31']/@value").getNodeValue();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		String procedure = null;
		String descriptionFormatted = TestcaseParamUtils.replaceTestcaseParams((String)lHmTitle.get(testcaseId), bugIds);
				
		if (isGherkin==1 && gherkinJsonSteps!=null){
			Document paramsToTypeId = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSuService().getParameterObjects());
			Hashtable typeAndIdToDescriptionHashtable = new Hashtable();
			NodeList objectsList = CXmlDocumentFactory.getNodeObjListFromXPath(paramsToTypeId, "//object");
			for (int k=0; k<objectsList.getLength(); k++){
				Node objectNode = objectsList.item(k);
				String typeAttr = objectNode.getAttributes().getNamedItem("typeAttr").getNodeValue();
				String id = objectNode.getAttributes().getNamedItem("id").getNodeValue();
				String objectDescription = objectNode.getAttributes().getNamedItem("description").getNodeValue();
				// The key joins type and id with an underscore. A typeAttr of "3" and an id of
				// "12" give "3_12".
				typeAndIdToDescriptionHashtable.put(""+typeAttr+"_"+id, objectDescription);
			}
			
			procedure = CTestcaseProcedureUtils.testGherkinJsonToHtml(gherkinJsonSteps, typeAndIdToDescriptionHashtable);
		}
		// testcases with classic procedure
		else {
			String dummyIPSteps = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			// The procedure text goes into a CDATA section so the grid converter parses it as one
			// text node.
			dummyIPSteps += "<testcase name=\"Operating pressure\"><![CDATA["
			+ lHmDescription.get(testcaseId)
			+ "]]></testcase>";
			
			procedure = CTestcaseProcedureUtils.testcaseGridProcedureXmlToHtml(dummyIPSteps);
			// Testcase parameters are replaced after the grid is converted to HTML. The Gherkin
			// branch applies no such replacement to the procedure.
			procedure = TestcaseParamUtils.replaceTestcaseParams(procedure, bugIds);
		}
		
		// ***** Description *****
		s += "[b][u]"+localization.getTerm("label.bug_generation_template.description")+"[/u][/b]:";
		s += "\n";
		s += descriptionFormatted;
		s += "\n\n";
		// ***** Procedure *****
		s += "[b][u]"+localization.getTerm("label.bug_generation_template.procedure")+"[/u][/b]:";
		s += "\n";
		s += procedure;
		
		
		if (Boolean.parseBoolean(p_externalFormat)) {
			return DescriptionFormatter.format((short) 16, s);
		}
		else {
			return s;
		}
	}
	
	public static String getSessionDetails(HttpSession curSession, String p_sessionId, String p_isScheduled){
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", p_sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("isScheduled", p_isScheduled);
		if (retour != null) return retour;
		
		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getSessionCategories(p_sessionId, Boolean.parseBoolean(p_isScheduled)));
	}
	
	public static String getCategoryTests(HttpSession curSession, String sessionId, String categoryId, String isScheduled){
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("categoryId", categoryId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("isScheduled", isScheduled);
		if (retour != null) return retour;
		
		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().listCategoryTests(sessionId, categoryId, Boolean.parseBoolean(isScheduled)));
	}
	
	public static String getResultsStats(HttpSession curSession, String sessionId, String categoryIdsString, String agentIdString, String instanceIndexString){
		// The list is split before validation so that each id can be checked. The service still
		// receives the original comma-separated string.
		Vector categoryIds=CConversionUtils.delimitedStringToStringVector(categoryIdsString,",");
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdListParameter("categoryIds", categoryIds);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("agentId", agentIdString);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("instanceIndex", instanceIndexString);
		if (retour != null) return retour;
		
		return CConversionUtils.resultsStatsToJson(ServiceRegistry.getSuService().getCategoryResults(sessionId, categoryIdsString, agentIdString, instanceIndexString));
	}
	
	/* --- SESSION TEST VIEW ---------------------------------------------------- */
	private static String buildSessionTestFilter(String sessionId) {
		// The session id is concatenated into the filter, so every caller checks it with
		// checkIdParameter first. The filter limits the results to tests of the campaign this
		// session belongs to.
		return "test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE " + "campaign_session_id"
				+ "=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id) ";
	}

	public static String getSessionTestList(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().listTests(buildSessionTestFilter(sessionId)));
	}
	
	public static String getSessionTestCases(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().listTestcases(buildSessionTestFilter(sessionId)));
	}
	
	public static String getSessionTestResults(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().listTestResults(buildSessionTestFilter(sessionId)));
	}
	
	public static String getSessionTestDefects(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().listTestDefects(buildSessionTestFilter(sessionId)));
	}
}
