package com.zenrano.xapiserver;

import acme.AgentDescriptor;
import acme.ExportScope;
import acme.GlobalSettings2;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ResultDefaults;
import acme.ServiceRegistry;
import acme.ShortSamples;
import acme.SqlFilterBuilder;
import acme.TestResultPresetter;
import acme.XStudioUtilities;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CampaignSessionApi
	implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread
	{
	// ----------------------------------------------------------------------------------------------------------------
	private static final Object lock = new Object();

	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Builds the JSON description of a session for its execution by the web client agent.
	 */
	private static String buildSessionJson(HttpSession session, String filter, String sessionId, boolean getChildren,
		boolean getExtra)
		{
		// ~~~~~~~~~~~~
		// filtering
		Object t = null;
		Object messagesChecked = null;
		Object binaryMessagesChecked = null;

		System.out.println("- - - - - FILTER=" + filter);
		filter = filter.trim();

		Vector testResultSelected = new Vector();
		Vector testcaseResultSelected = new Vector();

		while((filter != null) && (filter.length() > 0))
			{
			StringBuffer key = null;
			StringBuffer operator = null;
			StringBuffer value = null;

			key = new StringBuffer();
			operator = new StringBuffer();
			value = new StringBuffer();

			filter = SqlFilterBuilder.parseExpressionParts(filter, key, operator, value);

			String keyword = key.toString();
			String keywordOperator = operator.toString();
			String keywordValue = value.toString();

			System.out.println("- - - - APPLYING FILTER: " + keyword + " / " + keywordOperator + " / " + keywordValue);

			if(keyword.equalsIgnoreCase("test_result"))
				{
				String valueToFind = keywordValue;

				System.out.println("test_result: " + keywordOperator + " " + valueToFind);
				testResultSelected.addAll(CConversionUtils.delimitedStringToIntegerVector(valueToFind));
				}
			else if(keyword.equalsIgnoreCase("testcase_result"))
				{
				String valueToFind = keywordValue;

				System.out.println("testcase_result: " + keywordOperator + " " + valueToFind);
				testcaseResultSelected.addAll(CConversionUtils.delimitedStringToIntegerVector(valueToFind));
				}
		}

		// ~~~~~~~~~~~~
		// xml description
		CLocalization localization = (CLocalization)session.getAttribute("localization");

		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
			"_getSessionForExecution() (SESSION)");

		Hashtable hashtableAgentIdMorinOpId = new Hashtable();
		Hashtable hashtableAgentIdFmilyStateId = new Hashtable();
		LinkedHashMap xmlMap_caseId_caseXmlDescription = new LinkedHashMap();
		LinkedHashMap xmlMap_caseId_caseXmlProcedure = new LinkedHashMap();
		LinkedHashMap xmlMap_caseId_caseXmlX = new LinkedHashMap();

		StringBuffer sbXmlDocumentToBuild = new StringBuffer();

		// agentId
		int agentId = getDefaultAgentId(session);

		if(agentId <= 0)
			return ApiResponses.error("couldn't find [Web Client] agent!");

		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- agentId: " + agentId);

		int instanceId = -1;

		// session pick
		String pick = ServiceRegistry.getSessionService().getPick(sessionId);
		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
			"session pick: " + pick + " (0=PICK_ANY_AGENT, 1=PICK_ALL_AGENTS_IN_THE_POOL, 2=PICK_FIRST_AVAILABLE_AGENT)");

		// agents assigned to the session
		Document documentCampaignSession = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getAssignedAgents(
			sessionId));

		NodeList listAgentTargets =
			CXmlDocumentFactory.getNodeObjListFromXPath(documentCampaignSession, "/list/object");

		// if no agent is affected to this session then take it 
		if(listAgentTargets.getLength() == 0)
			{
			CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "no agent affected to this session ! need to affect the current agent to the session!");

			// set the 'pick' XML parameter
			ServiceRegistry.getSessionUpdateService().setPick(sessionId, "0");

			hashtableAgentIdMorinOpId.put(agentId, 1);
			hashtableAgentIdFmilyStateId.put(agentId, (short)0);

			// agent assignment
			int nbRows =
				ServiceRegistry.getExecutionService().assignAgents(sessionId, hashtableAgentIdMorinOpId, hashtableAgentIdFmilyStateId, false, false);

			if(nbRows == -1)
				CTraceUtils.trace((short)1, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
					"SQL error: check SQL access to the database !");
			else
				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
					"agents affected: " + hashtableAgentIdMorinOpId);

			instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);

			CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
				"instanceId: " + instanceId);
			}
		else
			{
			CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
				"looking if [Web_client] agent is in the original assignment of this session");

			boolean found = false;

			// 0=PICK_ANY_AGENT, 
			if(pick.equals("0"))
				{
				if(listAgentTargets.getLength() != 1)
					for(int i = 0; i < listAgentTargets.getLength(); i++)
						{
						int agentIdAssociatedWithTheSession =
							Integer.parseInt((listAgentTargets.item(i).getAttributes().getNamedItem("id")).getNodeValue());

						CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
							"[PICK_ANY_AGENT] parsing affected agent: " + agentIdAssociatedWithTheSession + "...");

						if(agentIdAssociatedWithTheSession == agentId)
							{
							CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
								"[PICK_ANY_AGENT] [Web_client] is already in the original assignment of this session");

							// get instance id
							instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
							CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
								"[PICK_ANY_AGENT] instanceId: " + instanceId);

							found = true;
							break;
							}
						}
				else // single agent in the assignment
					{
					int firstAgentIdAssociatedWithTheSession =
						Integer.parseInt((listAgentTargets.item(0).getAttributes().getNamedItem("id")).getNodeValue());

					if(firstAgentIdAssociatedWithTheSession == agentId)
						{
						CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
							"[PICK_ANY_AGENT] [Web_client] is already the originally assigned agent in this session: nothing to be done");
						}
					else
						{
						CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
							"[PICK_ANY_AGENT] [Web_client] is not the originally assigned agent in this session: switching the session to the [Web_client] agent without loosing any result...");

						// switch the session to the web client agent
						if(ServiceRegistry.getSessionUpdateService().switchAgent(sessionId + "", agentId + "") >= 0)
							{
							// log event
							Calendar calendar = CCalendarUtils.getTimezonedInstance();

							ServiceRegistry.getExecutionService().logEvent("9", sessionId + "",
								CCalendarUtils.calendarToString(calendar), session.getAttribute("user_id") + "",
								"67", ExportScope.formatId((short)24, agentId));
							}
						else
							CTraceUtils.trace((short)1, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
								"[PICK_ANY_AGENT] Couldn't switch the agent!");
						}

					// get instance id
					instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
					CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
						"[PICK_ANY_AGENT] instanceId: " + instanceId);

					found = true;
					}
				}
			else
				{
				// 1=PICK_ALL_AGENTS_IN_THE_POOL
				if(pick.equals("1"))
					{
					for(int i = 0; i < listAgentTargets.getLength(); i++)
						{
						int agentIdAssociatedWithTheSession =
							Integer.parseInt((listAgentTargets.item(i).getAttributes().getNamedItem("id")).getNodeValue());

						CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
							"[PICK_ALL_AGENTS_IN_THE_POOL] parsing affected agent: " + agentIdAssociatedWithTheSession + "...");

						if(agentIdAssociatedWithTheSession == agentId)
							{
							CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
								"[PICK_ALL_AGENTS_IN_THE_POOL] [Web_client] is already among the originally assigned agents in this session");

							// get instance id
							instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
							CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
								"[PICK_ALL_AGENTS_IN_THE_POOL] instanceId: " + instanceId);

							found = true;
							break;
							}
						}
					}
				else
					{
					// 2=PICK_FIRST_AVAILABLE_AGENT
					if(pick.equals("2"))
						{
						// build the list of agents to display if the session can't be executed on the web client
						StringBuffer list = new StringBuffer();

						for(int i = 0; i < listAgentTargets.getLength(); i++)
							{
							int agentIdAssociatedWithTheSession =
								Integer.parseInt((listAgentTargets.item(i).getAttributes().getNamedItem("id")).getNodeValue());
							String agentName = listAgentTargets.item(i).getAttributes().getNamedItem("name").getNodeValue();

							list.append(CTextUtils.escapeJsonValue(ExportScope.formatId((short)24, agentIdAssociatedWithTheSession) + " " + agentName));

							if(i < listAgentTargets.getLength() - 1)
								list.append(", ");

							CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
								"[PICK_FIRST_AVAILABLE_AGENT] parsing affected agent: " + agentIdAssociatedWithTheSession + "..."); 

							if(agentIdAssociatedWithTheSession == agentId)
								{
								CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] [Web_client] is already among the originally assigned agents in this session");

								// get instance id
								instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
								CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] instanceId: " + instanceId);

								// change POOL to PICK_ALL_AGENTS_IN_THE_POOL in this case
								CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] changing the pick type to PICK_ALL_AGENTS_IN_THE_POOL...");

								// set the 'pick' XML parameter
								ServiceRegistry.getSessionUpdateService().setPick(sessionId, "1");
								pick = "1";

								// delete all other instances
								CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] deleting all other instances...");

								int nbRows = ServiceRegistry.getInstanceService().deleteOtherInstances(sessionId, agentId + "");

								if(nbRows == -1)
									{
									CTraceUtils.trace((short)1, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
										"SQL error: check SQL access to the database !");
									}

								found = true;
								break;
								}
							}

						if(found == false)
							{
							return ApiResponses.error(localization.getTerm(
								"warning.content._session_not_executable_on_web_client", list.toString()));
							}
						}
					}
				}
			// if [Web_client] is not in the session assignment then add it
			if(found == false)
				{
				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
					"[Web_client] instance MUST be added");

				// try to add agent [Web_client] to the session assignment
				hashtableAgentIdMorinOpId.put(agentId, 1);
				hashtableAgentIdFmilyStateId.put(agentId, (short)0);

				// agent assignment
				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
					"creating new instance for [Web_client]...");

				int nbRows = 0;

				nbRows = ServiceRegistry.getExecutionService().addAgents(sessionId, hashtableAgentIdMorinOpId,
					hashtableAgentIdFmilyStateId, pick.equals("0"));

				if(nbRows == -1)
					{
					CTraceUtils.trace((short)1, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
						"SQL error: check SQL access to the database !");
					}
				else
					CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
						"agents affected: " + hashtableAgentIdMorinOpId);

				// get instance id
				instanceId =
					findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);

				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "instanceId: "
					+ instanceId);

				// /////////////////////////
				// PRESET TEST CASES & TEST //
				// //////////////////////////

				// campaign id
				String campaignId = ServiceRegistry.getSessionService().getCampaignId(sessionId);
				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "campaignId: "
					+ campaignId);

				// categories
				Vector categoriesDescriptors = new Vector();

				// list of categories
				Document docCategories =
					CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getCategories(campaignId));

				NodeList nodeListCategories = CXmlDocumentFactory.getNodeObjListFromXPath(docCategories, "//object");

				for(int i = 0; i < nodeListCategories.getLength(); i++)
					{
					Node node = nodeListCategories.item(i);

					int categoryId = Integer.parseInt((node.getAttributes().getNamedItem("id")).getNodeValue());
					String categoryName = node.getAttributes().getNamedItem("name").getNodeValue();
					String jarFileName = node.getAttributes().getNamedItem("jarName").getNodeValue();

					categoriesDescriptors.add(new AgentDescriptor(categoryId, categoryName, jarFileName));
					}

				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "categories: "
					+ categoriesDescriptors);

				// preset the results of all tests and testcases
				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
					"presetting testcases and tests results (from 'ready for' flags and assets)...");

				TestResultPresetter.presetResults(Integer.parseInt(sessionId), categoriesDescriptors, new Vector(),
					new Vector(), ResultDefaults.DEFAULT, new HashMap(), instanceId);

				found = true;
				}
			}

		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- instanceId: " + instanceId);

		// session status
		String dateTime = ServiceRegistry.getSessionService().getScheduleDate(sessionId);
		boolean isScheduledCampaign = (dateTime != null) && (dateTime.length() > 0);

		// session details
		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "getting session details...");
		Document documentSession =
			CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getSessionForm("" + sessionId, false,
				false, localization));

		// get follower emails
		NodeList nodeListCcjEmails =
			CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getFollowers(
				"" + sessionId)).getFirstChild(), "user");

		Vector followerEmails = new Vector();

		if(nodeListCcjEmails.getLength() == 0)
			CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- no cc email");
		else
			{
			for(int i = 0; i < nodeListCcjEmails.getLength(); i++)
				{
				String email = nodeListCcjEmails.item(i).getAttributes().getNamedItem("email").getNodeValue();

				if(email.length() > 0)
					{
					CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- cc email: "
						+ email);
					followerEmails.add(email);
					}
				else
					CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "- empty cc email");
				}
			}

		// sut
		// get SUT details
		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "getting sut details...");
		Document documentSut = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getSut("" + sessionId));

		// get sut id
		int sutId = CXmlDocumentFactory.getNodeIntegerValueFromXPath(documentSut, "/sut/@id");

		Document documentTests =
			CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getTests("" + sessionId, isScheduledCampaign));

		// tests
		NodeList listXmlTests =
			CXmlDocumentFactory.getNodeObjListFromXPath(documentTests.getFirstChild(), "test");

		// prepare the folder paths
		if(listXmlTests.getLength() > 0)
			{
			System.err.println("preparing folder path...");
			ServiceRegistry.getFolderService().prepareFolderPaths();
			}

		System.out.println("- - - - - - testResultSelected = " + testResultSelected);
		System.out.println("- - - - - - testcaseResultSelected = " + testcaseResultSelected);

		Vector xmlTestId = new Vector();

		HashMap hashmapTestId_testXmlTestcaseVectorChild = new HashMap();
		HashMap hashmapTestId_testName = new HashMap();
		HashMap hashmapTestId_testStatus = new HashMap();
		HashMap hashmapTestId_testPriority = new HashMap();
		HashMap hashmapTestId_testPath = new HashMap();
		LinkedHashMap hashmapTestId_testResult = new LinkedHashMap();

		HashMap hashmapTestcaseId_testcaseName = new HashMap();
		HashMap hashmapTestcaseId_testcaseIndex = new HashMap();
		HashMap hashmapTestcaseId_testcaseDevCompleted = new HashMap();
		HashMap hashmapTestcaseId_testcaseAuthCompleted = new HashMap();
		LinkedHashMap hashmapTestcaseId_testcaseStatus = new LinkedHashMap();
		LinkedHashMap xmlMap_testcaseId_testcaseXmlExtra = new LinkedHashMap();

		for(int i = 0; i < listXmlTests.getLength(); i++)
			{
			Node testNode = listXmlTests.item(i);

			// test id
			int testId = Integer.parseInt((testNode.getAttributes().getNamedItem("id")).getNodeValue());

			// name
			String testName = testNode.getAttributes().getNamedItem("name").getNodeValue();

			// status
			int testStatus = Integer.parseInt((testNode.getAttributes().getNamedItem("status")).getNodeValue());

			// priority
			int testPriority = Integer.parseInt((testNode.getAttributes().getNamedItem("priority")).getNodeValue());

			// folder path
			int folderId = Integer.parseInt((testNode.getAttributes().getNamedItem("folderId")).getNodeValue());
			String folderPath = ServiceRegistry.getFolderService().getFolderPath(folderId);

			// test id
			xmlTestId.add(testId);

			// initialize the maps indexed on the test id			
			if(hashmapTestId_testXmlTestcaseVectorChild.get(testId) == null)
				hashmapTestId_testXmlTestcaseVectorChild.put(testId, new Vector());

			// init result
			if(hashmapTestId_testResult.get(testId) == null)
				hashmapTestId_testResult.put(testId, (short)0);

			// name
			if(hashmapTestId_testName.get(testId) == null)
				hashmapTestId_testName.put(testId, testName);

			// test status
			if(hashmapTestId_testStatus.get(testId) == null)
				hashmapTestId_testStatus.put(testId, testStatus);

			// priority
			if(hashmapTestId_testPriority.get(testId) == null)
				hashmapTestId_testPriority.put(testId, testPriority);

			// folder path
			if(hashmapTestId_testPath.get(testId) == null)
				hashmapTestId_testPath.put(testId, folderPath);

			// parse the testcases for the current selected test
			NodeList testcaseList = testNode.getChildNodes();

			for(int j = 0; j < testcaseList.getLength(); j++)
				{
				Node testcaseNode = testcaseList.item(j);

				// test case id
				int testcaseId = Integer.parseInt((testcaseNode.getAttributes().getNamedItem("id")).getNodeValue());

				// name
				String testcaseName = testcaseNode.getAttributes().getNamedItem("name").getNodeValue();

				// index
				int testcaseIndex =
					Integer.parseInt((testcaseNode.getAttributes().getNamedItem("index")).getNodeValue());

				// devCompleted
				String testcaseDevCompleted =
					testcaseNode.getAttributes().getNamedItem("devCompleted").getNodeValue();

				// authCompleted
				String testcaseAuthCompleted = testcaseNode.getAttributes().getNamedItem("authCompleted").getNodeValue();

				// initialize the general map of all test cases belonging to this session
				if(hashmapTestcaseId_testcaseStatus.get(testcaseId) == null)
					hashmapTestcaseId_testcaseStatus.put(testcaseId, (short)0);

				// store this test case as child of the current test in the vector of test cases
				((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).add(testcaseId);

				// name
				if(hashmapTestcaseId_testcaseName.get(testcaseId) == null)
					hashmapTestcaseId_testcaseName.put(testcaseId, testcaseName);

				// index
				if(hashmapTestcaseId_testcaseIndex.get(testcaseId) == null)
					hashmapTestcaseId_testcaseIndex.put(testcaseId, testcaseIndex);

				// devCompleted
				if(hashmapTestcaseId_testcaseDevCompleted.get(testcaseId) == null)
					hashmapTestcaseId_testcaseDevCompleted.put(testcaseId, (testcaseDevCompleted.equalsIgnoreCase("true") || testcaseDevCompleted.equals("1")));

				// authCompleted
				if(hashmapTestcaseId_testcaseAuthCompleted.get(testcaseId) == null)
					hashmapTestcaseId_testcaseAuthCompleted.put(testcaseId, (testcaseAuthCompleted.equalsIgnoreCase("true") || testcaseAuthCompleted.equals("1")));
				}
			}

		CTraceUtils.trace((short)4, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "testIdVector("
			+ xmlTestId.size() + ") = " + xmlTestId);
		CTraceUtils.trace((short)4, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "testIdTestcaseIdVectorHashmap("
			+ hashmapTestId_testXmlTestcaseVectorChild.size() + ") = "
			+ hashmapTestId_testXmlTestcaseVectorChild);

		// bugs reading
		String filterBugsOnTests =
			"test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id) ";

		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
			"\n\n********* NB BUGS IN CURRENT SESSION *******");
		HashMap hashmapTestsNbDefects =
			ServiceRegistry.getSessionService().getNbDefects(filterBugsOnTests, instanceId + "");
		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "hashmapTestsNbDefects = "
			+ hashmapTestsNbDefects);

		// prerequisites, descriptions and gherkin
		LinkedHashMap xmlMap_testId_hashmapTestIdXmlPrerequisites, xmlMap_testId_hashmapTestIdXmlDescription,
			hashmapTestId_hashmapTestIdGherkinEnabled, hashmapTestId_hashmapTestIdGherkin;

		xmlMap_testId_hashmapTestIdXmlPrerequisites = new LinkedHashMap();
		xmlMap_testId_hashmapTestIdXmlDescription = new LinkedHashMap();
		hashmapTestId_hashmapTestIdGherkinEnabled = new LinkedHashMap();
		hashmapTestId_hashmapTestIdGherkin = new LinkedHashMap();

		ServiceRegistry.getSessionService().getTestTexts(filterBugsOnTests, xmlMap_testId_hashmapTestIdXmlPrerequisites, xmlMap_testId_hashmapTestIdXmlDescription, hashmapTestId_hashmapTestIdGherkinEnabled, hashmapTestId_hashmapTestIdGherkin);

		// read test execution state
		String sqlReadTestExecAboutState =
			"table_test_exec.test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id) ";

		// execution report, get the xml xm_testList
		Document documentTestExecutionReport =
			CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getTestExecutions("" + sessionId,
				"" + agentId, sqlReadTestExecAboutState));

		// parse the xml received about tests
		NodeList nodeListTestsExec =
			CXmlDocumentFactory.getNodeObjListFromXPath(documentTestExecutionReport, "//test");

		System.out.println("\n\n- - - - - - - - - > ORIGINAL testIdVector = " + xmlTestId);
		System.out.println("- - - - - - - - - > hashmapTestInitialStatus = " + hashmapTestId_testResult + "\n\n");

		// parse the XML containing the test results to update
		for(int i = 0; i < nodeListTestsExec.getLength(); i++)
			{
			NamedNodeMap testExecAttributes = nodeListTestsExec.item(i).getAttributes();

			try
				{
				int testId = Integer.parseInt(testExecAttributes.getNamedItem("id").getNodeValue());
				short testResult = Short.parseShort(testExecAttributes.getNamedItem("status").getNodeValue());
				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "1) testId="
					+ testId + "     testStatus=" + CUtils.resultToString(testResult));

				// update hashmap
				hashmapTestId_testResult.put(testId, testResult);

				// filtering
				if((testResultSelected != null) && (testResultSelected.size() > 0)
					&& (testResultSelected.contains((int)testResult) == false))
					{
					CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "--> filtered out!");
					xmlTestId.removeElement(testId);
					}
				}
			catch(Exception e)
				{
				CTraceUtils.trace((short)1, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
					"Exception reading test execution: " + e);
				}
			}

		// retrieve tests without results
		if((testResultSelected != null) && (testResultSelected.size() > 0))
			for(int i = xmlTestId.size() - 1; i >= 0; i--)
				{
				// test id
				int testId = (Integer)xmlTestId.get(i);

				CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "2) testId="
					+ testId + "     testStatus=" + CUtils.resultToString(((Short)hashmapTestId_testResult.get(testId)).shortValue()));

				// parse the XML containing the test results to update
				boolean found = false;

				for(int j = 0; j < nodeListTestsExec.getLength(); j++)
					try
						{
						NamedNodeMap testExecAttributes = nodeListTestsExec.item(j).getAttributes();

						int localTestId = Integer.parseInt(testExecAttributes.getNamedItem("id").getNodeValue());

						if(localTestId == testId)
							{
							found = true;
							break;
							}
						}
					catch(Exception e)
						{
						}

				// filtering
				if((found == false) && (testResultSelected.contains(0) == false))
					{
					CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "--> filtered out!");
					xmlTestId.removeElementAt(i);
					}
				}

		System.out.println("\n\n- - - - - - - - - > testIdVector = " + xmlTestId);
		System.out.println("- - - - - - - - - > hashmapTestInitialStatus = " + hashmapTestId_testResult + "\n\n");

		// ~~~~~~~~~~~~~~~
		// testcase
		HashMap testcaseFieldsTestcase = new HashMap();

		if(getChildren == true)
			{
			testcaseFieldsTestcase =
				isScheduledCampaign ? ServiceRegistry.getSessionService().getScheduledTestcaseParams(sessionId)
				: ServiceRegistry.getSessionService().getTestcaseParams(sessionId);

			String filterQueryTestCases =
				"table_case.case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE "
					+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id "
					+ "AND table_test_camp.test_id=table_case.test_id) ";

			ServiceRegistry.getSessionService().getTestcaseTexts(filterQueryTestCases, xmlMap_caseId_caseXmlDescription, xmlMap_caseId_caseXmlProcedure, xmlMap_caseId_caseXmlX);

			String xmlListTestcaseCustomFieldsDefinition =
				ServiceRegistry.getSessionService().getCustomFields((short)16, false, 0, 0);

			// get back a list of dom nodes = in this case the list of custom fields
			Document documentTestCaseCustomFields = CXmlDocumentFactory.createXMLDoc(xmlListTestcaseCustomFieldsDefinition);

			// get the list of the custom fields
			Node contextNode = CXmlDocumentFactory.getNode(documentTestCaseCustomFields, "list");

			Hashtable hashtableCustomFieldName_customFieldDefaultValue = new Hashtable();
			Hashtable hashtableCustomFieldName_customFieldPosition = new Hashtable();
			Hashtable hashtableCustomFieldName_customFieldPossibleValues = new Hashtable();
			Hashtable hashtableCustomFieldName_customFieldIsMandatory = new Hashtable();

			if(contextNode.getChildNodes().getLength() > 0)
				{
				Hashtable hashtableCustomFieldName_customFieldType = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "typeCustomField");
				hashtableCustomFieldName_customFieldDefaultValue = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "defaultValue");
				hashtableCustomFieldName_customFieldPosition = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "position");
				hashtableCustomFieldName_customFieldPossibleValues = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "possibleValues");
				hashtableCustomFieldName_customFieldIsMandatory = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "mandatory");
				}

			// ~~~~~~~~~~~~~~~
			// filter
			String sqlReadTestcaseExecAboutState =
				"table_exec.case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE "
					+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id "
					+ "AND table_test_camp.test_id=table_case.test_id) ";

			// execution report, get the xml xm_testList
			// ~~~~~~~~~~~~~~~~				
			Document documentTestcaseListExecutionReport =
				CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSessionService().getTestcaseExecutions("" + sessionId,
					"" + agentId, sqlReadTestcaseExecAboutState));

			// parse the xml received about test cases 
			NodeList nodeListTestcaseExecDoc =
				CXmlDocumentFactory.getNodeObjListFromXPath(documentTestcaseListExecutionReport, "//testcase");

			System.out.println("\n\n- - - - - - - - - > ORIGINAL testIdTestcaseIdVectorHashmap = "
				+ hashmapTestId_testXmlTestcaseVectorChild);
			System.out.println("- - - - - - - - - > hashmapTestcaseInitialStatus = "
				+ hashmapTestcaseId_testcaseStatus + "\n\n");

			// first parsing of the results
			for(int j = 0; j < nodeListTestcaseExecDoc.getLength(); j++)
				{
				NamedNodeMap testcaseExecAttributes = nodeListTestcaseExecDoc.item(j).getAttributes();

				try
					{
					// testcase id
					int testcaseId = Integer.parseInt((testcaseExecAttributes.getNamedItem("id")).getNodeValue());

					// testcase_result
					short testcaseResult =
						Short.parseShort((testcaseExecAttributes.getNamedItem("status")).getNodeValue());

					// test id
					int testId =
						Integer.parseInt((testcaseExecAttributes.getNamedItem("testId")).getNodeValue());

					CTraceUtils.trace((short)4, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "3) testcaseId="
						+ testcaseId + "      testcaseStatus=" + CUtils.resultToString(testcaseResult));

					// update of the hashmap
					hashmapTestcaseId_testcaseStatus.put(testcaseId, testcaseResult);

					// delete the testcases that are not the current testcase status (filtering)
					if((testcaseResultSelected != null) && (testcaseResultSelected.size() > 0)
						&& (testcaseResultSelected.contains((int)testcaseResult) == false))
						{
						CTraceUtils.trace((short)4, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
							"testcase " + testcaseId + "--> filtered out!");
						// delete the testcase from the vector related to this test
						((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).removeElement(testcaseId);
						}
					}
				catch(Exception e)
					{
					CTraceUtils.trace((short)1, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
						"Exception reading testcase messages: " + e);
					}
				}

			// retrieve testcases without results
			if((testcaseResultSelected != null) && (testcaseResultSelected.size() > 0))
				{
				Iterator iterEntry = hashmapTestId_testXmlTestcaseVectorChild.keySet().iterator();

				while(iterEntry.hasNext())
					{
					// current test
					int testId = (Integer)(iterEntry.next());

					// get the testcases of the current test
					Vector testcases = (Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId);

					for(int i = testcases.size() - 1; i >= 0; i--)
						{
						// testcase id
						int testcaseId = (Integer)testcases.get(i);

						CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
							"3) testcaseId=" + testcaseId + "      testcaseStatus="
								+ hashmapTestcaseId_testcaseStatus.get(testcaseId));

						// parse the XML containing the test results to update
						boolean found = false;

						for(int j = 0; j < nodeListTestcaseExecDoc.getLength(); j++)
							try
								{
								NamedNodeMap testExecAttributes = nodeListTestcaseExecDoc.item(j).getAttributes();

								int localTestcaseId =
									Integer.parseInt(testExecAttributes.getNamedItem("id").getNodeValue());

								if(localTestcaseId == testcaseId)
									{
									found = true;
									break;
									}
								}
							catch(Exception e)
								{
								}

						// filtering
						if((found == false) && (testcaseResultSelected.contains(0) == false))
							{
							CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "{STANDARD      }  ",
								"--> filtered out!");
							((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).removeElement(testcaseId);
							}
						}
					}
				}
			}

		// ~~~~~~~~~~~~~~~~~~~~~~~~~
		// XML
		sbXmlDocumentToBuild = new StringBuffer();
		sbXmlDocumentToBuild.append("<session " + "isScheduled=\"" + isScheduledCampaign + "\"" + " id=\""
			+ CXmlDocumentFactory.getNodeIntegerValueFromXPath(documentSession, "/form/formItem[@id='0']/@value") + "\"" + " name=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSession,
				"/form/formItem[@id='1']/@value")) + "\" " + " startDate=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSession,
				"/form/formItem[@id='2']/@value")) + "\" " + " endDate=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSession,
				"/form/formItem[@id='4']/@value")) + "\" " + " agentId=\"" + agentId + "\" " + " instanceId=\""
			+ instanceId + "\" " + ">");

		sbXmlDocumentToBuild.append("<context><![CDATA["
			+ CXmlDocumentFactory.getNodeTextOrCDataContent(documentSession, "/form/formItem[@id='10']")
			+ "]]></context>");
		sbXmlDocumentToBuild.append("<introduction><![CDATA["
			+ CXmlDocumentFactory.getNodeTextOrCDataContent(documentSession, "/form/formItem[@id='6']")
			+ "]]></introduction>");
		sbXmlDocumentToBuild.append("<conclusion><![CDATA["
			+ CXmlDocumentFactory.getNodeTextOrCDataContent(documentSession, "/form/formItem[@id='7']")
			+ "]]></conclusion>");

		// followerEmails
		if(followerEmails != null && followerEmails.size() > 0)
		    {
			sbXmlDocumentToBuild.append("<followers>");
	
	        for (Iterator iterator = followerEmails.iterator(); iterator.hasNext(); )
	            {
				String email = (String) iterator.next();
	
				sbXmlDocumentToBuild.append("<follower email=\"" + email + "\"/>");
	            }
	
			sbXmlDocumentToBuild.append("</followers>");
            }

		sbXmlDocumentToBuild.append("<sut id=\"" + sutId + "\"" + " name=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSut,
				"/sut/@name")) + "\" " + " version=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSut,
				"/sut/@version")) + "\">");
		sbXmlDocumentToBuild.append("</sut>");

		// tests
		sbXmlDocumentToBuild.append("<tests>");

		// tests
		for(int i = 0; i < xmlTestId.size(); i++)
			{
			// test id
			int testId = (Integer)xmlTestId.get(i);
			int bugs = 0;

			try
				{
				bugs = ((CIdDescriptor)hashmapTestsNbDefects.get(testId)).id;
				}
			catch(Exception e)
				{
				}

			sbXmlDocumentToBuild.append("<test type=\"t\"" + " nbTc=\""
				+ ((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).size() + "\"" + " id=\"" + testId
				+ "\"" + " name=\""
				+ CTextUtils.escapeAttributeString((String)hashmapTestId_testName.get(testId))
				+ "\"" + " status=\"" + hashmapTestId_testStatus.get(testId) + "\"" + " priority=\""
				+ hashmapTestId_testPriority.get(testId) + "\"" + " result=\""
				+ hashmapTestId_testResult.get(testId) + "\""
				+ " path=\"" + CTextUtils.escapeAttributeString((String) hashmapTestId_testPath.get(testId)) + "\""
			+ " nbDefects=\"" + bugs + "\">");

			// prerequisites and descriptions
			sbXmlDocumentToBuild.append(
				"<prerequisites><![CDATA[" + xmlMap_testId_hashmapTestIdXmlPrerequisites.get(testId)
					+ "]]></prerequisites>");
			sbXmlDocumentToBuild.append(
				"<description><![CDATA[" + xmlMap_testId_hashmapTestIdXmlDescription.get(testId)
					+ "]]></description>");

			sbXmlDocumentToBuild
				.append("<gherkinEnabled>" + hashmapTestId_hashmapTestIdGherkinEnabled.get(testId)
					+ "</gherkinEnabled>");

			if(hashmapTestId_hashmapTestIdGherkinEnabled.get(testId).equals("1"))
				{
				sbXmlDocumentToBuild
					.append("<gherkin>"
						+ CTextUtils.escapeAttributeString((String)hashmapTestId_hashmapTestIdGherkin.get(testId))
						+ "</gherkin>");
				}

			// test cases
			if((hashmapTestId_testXmlTestcaseVectorChild.get(testId) != null)
				&& (((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).size() > 0))
				for(Iterator iterTestcase = ((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).iterator(); iterTestcase.hasNext();)
					{
					// testcase id
					int testcaseId = (Integer)iterTestcase.next();

					// testcase parameters
					if(getChildren == true)
						{
						Vector fieldsTc;

						if(testcaseFieldsTestcase.get(testcaseId) != null)
							fieldsTc = (Vector)testcaseFieldsTestcase.get(testcaseId);
						else
							fieldsTc = new Vector();

						String description =
							XStudioUtilities.replaceTestcaseParams(
								(String)xmlMap_caseId_caseXmlDescription.get(testcaseId), fieldsTc);

						sbXmlDocumentToBuild
							.append("<childs type=\"tc\"" + " id=\"" + testcaseId + "\""
								+ " parentTest=\"" + testId + "\"" + " name=\""
								+ CTextUtils.escapeAttributeString((String)hashmapTestcaseId_testcaseName
									.get(testcaseId)) + "\"" + " index=\""
								+ hashmapTestcaseId_testcaseIndex.get(testcaseId) + "\""
								+ " devCompleted=\""
								+ hashmapTestcaseId_testcaseDevCompleted.get(testcaseId) + "\""
								+ " authCompleted=\""
								+ hashmapTestcaseId_testcaseAuthCompleted.get(testcaseId) + "\""
								+ " status=\"" + hashmapTestcaseId_testcaseStatus.get(testcaseId)
								+ "\"" + " editor=\""
								+ xmlMap_caseId_caseXmlX
									.get(testcaseId) + "\">");
						sbXmlDocumentToBuild.append("<description>"
							+ CTextUtils.escapeAttributeString(description) + "</description>");
						sbXmlDocumentToBuild.append("<procedure>#xmlProcedure_tc" + testcaseId
							+ "#</procedure>");

						if(getExtra == true)
							if(xmlMap_testcaseId_testcaseXmlExtra.get(testcaseId) != null)
								{
							sbXmlDocumentToBuild.append((String)xmlMap_testcaseId_testcaseXmlExtra.get(testcaseId));
								}
	
						sbXmlDocumentToBuild.append("</childs>");
						}
					else
						{
						sbXmlDocumentToBuild
							.append("<childs type=\"tc\"" + " id=\"" + testcaseId + "\""
								+ " parentTest=\"" + testId + "\"" + " name=\""
								+ CTextUtils.escapeAttributeString((String)hashmapTestcaseId_testcaseName
									.get(testcaseId)) + "\"" + " index=\""
								+ hashmapTestcaseId_testcaseIndex.get(testcaseId) + "\""
								+ " devCompleted=\""
								+ hashmapTestcaseId_testcaseDevCompleted.get(testcaseId) + "\""
								+ " authCompleted=\""
								+ hashmapTestcaseId_testcaseAuthCompleted.get(testcaseId) + "\""
								+ " status=\"" + hashmapTestcaseId_testcaseStatus.get(testcaseId)
								+ "\"" + " editor=\""
								+ xmlMap_caseId_caseXmlX
									.get(testcaseId) + "\">");
						sbXmlDocumentToBuild.append("</childs>");
						}
					}

			sbXmlDocumentToBuild.append("</test>");
			}

		sbXmlDocumentToBuild.append("</tests>");
		sbXmlDocumentToBuild.append("</session>");

		// ~~~~~~~~~~~~~~~
		// convert
		String dataToJson = CConversionUtils.xmlToJson(sbXmlDocumentToBuild.toString());

		if(getChildren == true)
			{
			for(int i = 0; i < xmlTestId.size(); i++)
				{
				// test id
				int testId = (Integer)xmlTestId.get(i);

				// test cases
				if((hashmapTestId_testXmlTestcaseVectorChild.get(testId) != null)
					&& (((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).size() > 0))
				for(Iterator iterTestcase = ((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).iterator(); iterTestcase.hasNext();)
					{
					// testcase id
					int testcaseId = (Integer)iterTestcase.next();

					// testcase parameters
					Vector fieldsTc =
						(testcaseFieldsTestcase.get(testcaseId) != null) ? (Vector)testcaseFieldsTestcase.get(testcaseId)
							: new Vector();

					String procedure =
						(String)xmlMap_caseId_caseXmlProcedure.get(testcaseId);
					procedure = XStudioUtilities.replaceTestcaseParams(procedure, fieldsTc);

					String toBeReplaced = null;
					String replacement = null;

					toBeReplaced = "#xmlProcedure_tc" + testcaseId + "#";
					replacement = CTextUtils.escapeJsonValue(procedure);

					dataToJson = dataToJson.replace(toBeReplaced, replacement);
					}
				}
			}

		// ~~~~~~~~~~~~~~~
		// final JSON
		return dataToJson;
		}
	}
