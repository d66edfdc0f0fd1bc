/*
 * Exposes test-management operations as MCP tools. registerTools appends one JSON-schema tool
 * definition per tool to the caller's array, and invokeTool matches a tool name to a private
 * handler. Each handler reads its arguments through McpToolHelper and returns errorResult on a
 * missing or malformed value. Otherwise it calls a TestApiHandler method with the session and
 * wraps the return in toResult. The write tools build a body with FormBuilder or a split ID list
 * and attach it to the request with withBody. create and update testcase both turn step arrays
 * into procedure XML through buildProcedureText, and the class holds no state of its own.
 */
package com.zenrano.xmcpserver;

import acme.ObjectXml;
import acme.StepOperator;

import com.zenrano.xapiserver.TestApiHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers and invokes the zenrano_* MCP tools.
 */
public class ZenraNoToolRegistry
{
	/**
	 * JSON schema for one procedure step ({action, checks[]}), shared by
	 * zenrano_create_testcase and zenrano_update_testcase_procedure.
	 */
	private static JSONObject buildStepSchema()
	{
		// Item schema for each element of the checks array, so a schema-aware client sends checks
		// as plain strings; buildProcedureText enforces the same rule at run time.
		JSONObject stringSchema = new JSONObject();

		stringSchema.put("type", "string");

		JSONObject stepSchema = new JSONObject();

		stepSchema.put("action", McpToolHelper.stringProperty("The action performed in this step."));
		// Only action is listed as required at 35, which matches buildProcedureText: a missing or
		// empty checks array yields a step with an empty checks block, while a missing action is
		// rejected.
		stepSchema.put("checks", McpToolHelper.arrayOf("Optional verification(s) for this step, ANDed together. Omit or leave empty for a step with no check.", stringSchema));

		// Each call builds new JSON objects, so the two tools that embed this schema each get
		// their own instance.
		return McpToolHelper.objectSchema(stepSchema, new String[]
		{
			"action"
		});
	}

	/**
	 * Registers the 16 zenrano_* tool definitions.
	 */
	public static void registerTools(JSONArray toolsArray)
	{
		// The tree tool passes null instead of a required list at 49, so treeFilter may be left
		// out entirely and getTestsTree forwards whatever McpToolHelper.getString yields for it.
		JSONObject tdProps = new JSONObject();

		tdProps.put("treeFilter", McpToolHelper.stringProperty("Optional tree-node filter string restricting the returned tests tree."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_tests_tree", "Get the tree of tests, scoped by the caller's own visibility rights.", tdProps, null));

		JSONObject tId = new JSONObject();

		tId.put("testId", McpToolHelper.stringProperty("Numeric test ID."));
		// frozen is declared only on tools whose handler reads it with getBoolean; adding it here
		// without reading it in the handler would advertise an argument that is ignored.
		tId.put("frozen", McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_test_details", "Fetch a test's full details by numeric test ID.", tId, new String[]
		{
			"testId"
		}));

		JSONObject tdsIdsProps = new JSONObject();

		// The linked-SUT, linked-requirement and linked-specification tools take the same single
		// comma-separated testIds argument, and each handler rejects it only when null or empty.
		tdsIdsProps.put("testIds", McpToolHelper.stringProperty("Comma-separated list of numeric test IDs."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_test_linked_suts", "Get the SUTs (Systems Under Test) linked to one or more tests.", tdsIdsProps, new String[]
		{
			"testIds"
		}));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_test_linked_requirements", "Get the requirements linked to one or more tests.", tdsIdsProps, new String[]
		{
			"testIds"
		}));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_test_linked_specifications", "Get the specifications linked to one or more tests.", tdsIdsProps, new String[]
		{
			"testIds"
		}));

		// No frozen property here, because getTestResultsTestcases, getTestResultsSteps and
		// getTestChanges pass only the ID to TestApiHandler.
		JSONObject testIdOnly = new JSONObject();

		testIdOnly.put("testId", McpToolHelper.stringProperty("Numeric test ID."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_test_results_testcases", "Get the testcase-level results grid for a test.", testIdOnly, new String[]
		{
			"testId"
		}));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_test_results_steps", "Get the step-level results for a test. Note: the underlying ZenraNo REST endpoint this mirrors currently returns the same testcase-level results as zenrano_get_test_results_testcases rather than true step-level data (a pre-existing server-side behavior, not specific to this MCP tool).", testIdOnly, new String[]
		{
			"testId"
		}));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_test_changes", "Get the change/audit history log for a test.", testIdOnly, new String[]
		{
			"testId"
		}));

		// Shared by the testcase details and procedure tools, whose handlers both read frozen and
		// default it to false.
		JSONObject tsIdProps = new JSONObject();

		tsIdProps.put("testcaseId", McpToolHelper.stringProperty("Numeric testcase ID."));
		tsIdProps.put("frozen", McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_testcase_details", "Fetch a standard testcase's full details by numeric testcase ID.", tsIdProps, new String[]
		{
			"testcaseId"
		}));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_testcase_procedure", "Get a testcase's step-by-step procedure/test plan content.", tsIdProps, new String[]
		{
			"testcaseId"
		}));

		// Unlike tsIdProps this carries no frozen flag, matching getTestcaseResultsSteps, which
		// passes only the ID.
		JSONObject tsIdOnly = new JSONObject();

		tsIdOnly.put("testcaseId", McpToolHelper.stringProperty("Numeric testcase ID."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_get_testcase_results_steps", "Get the results for a testcase. Note: despite the tool name, the underlying ZenraNo REST endpoint this mirrors returns the same results grid as a testcase-level query, not true step-level data (a pre-existing server-side behavior, not specific to this MCP tool).", tsIdOnly, new String[]
		{
			"testcaseId"
		}));

		// The required list at 128 names exactly the two arguments createTest checks before
		// building its body. The defaults stated in the status, priority and type descriptions
		// must stay equal to the getInt defaults in createTest, or the schema and the behaviour
		// drift apart.
		JSONObject createTestProps = new JSONObject();

		createTestProps.put("parentFolderId", McpToolHelper.stringProperty("Numeric ID of the parent folder to create the test under."));
		createTestProps.put("testName", McpToolHelper.stringProperty("Test name."));
		createTestProps.put("testStatus", McpToolHelper.stringProperty("Optional numeric status: 10=New, 20=Acknowledged, 30=Approved. Default 10."));
		createTestProps.put("testPriority", McpToolHelper.stringProperty("Optional numeric priority, 0 (highest) to 10 (lowest). Default 5."));
		createTestProps.put("testType", McpToolHelper.stringProperty("Optional numeric test type. 1=Undefined (default); other values are this server's own configured test types (see the web UI's test-creation form for the exact list)."));
		createTestProps.put("testCanonicalPath", McpToolHelper.stringProperty("Optional folder-like canonical path string for the test. Default empty (root)."));
		createTestProps.put("additionalInfo", McpToolHelper.stringProperty("Optional free-text additional info."));
		createTestProps.put("relatedUrl", McpToolHelper.stringProperty("Optional related URL."));
		createTestProps.put("averageTime", McpToolHelper.stringProperty("Optional average execution duration, e.g. \"00:05:00\". Defaults to 1 second if omitted or unparseable."));
		createTestProps.put("testPrerequisites", McpToolHelper.stringProperty("Optional prerequisites text."));
		createTestProps.put("testDescription", McpToolHelper.stringProperty("Optional test description."));
		createTestProps.put("gherkinEnabled", McpToolHelper.booleanProperty("Whether this test uses a Gherkin (Given/When/Then) template. Default false."));
		createTestProps.put("gherkinTemplate", McpToolHelper.stringProperty("Optional Gherkin template text, used only when gherkinEnabled is true."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_create_test", "Create a new test. The author and developer are always set to the calling (session) user.", createTestProps, new String[]
		{
			"parentFolderId", "testName"
		}));

		JSONObject createTestcaseProps = new JSONObject();

		createTestcaseProps.put("testId", McpToolHelper.stringProperty("Numeric ID of the parent test to create the testcase under."));
		createTestcaseProps.put("testcaseName", McpToolHelper.stringProperty("Testcase name."));
		// The index is checked in createTestcase with Integer.parseInt, so a value such as "1a" is
		// refused before any request is built.
		createTestcaseProps.put("testcaseIndex", McpToolHelper.stringProperty("Numeric index/order of the testcase within its parent test (e.g. \"1\"). Required - the server parses this directly as an integer with no auto-assignment fallback for a plain (non-parameterized) testcase; check zenrano_get_test_details or the web UI to pick an index not already used under this test."));
		createTestcaseProps.put("testcaseDescription", McpToolHelper.stringProperty("Optional testcase description (HTML allowed)."));
		createTestcaseProps.put("additionalInfo", McpToolHelper.stringProperty("Optional free-text additional info."));
		createTestcaseProps.put("testcaseDevCompleted", McpToolHelper.booleanProperty("Whether development of this testcase is marked completed. Default false."));
		createTestcaseProps.put("testcaseAuthCompleted", McpToolHelper.booleanProperty("Whether authoring of this testcase is marked completed. Default false."));
		// The step schema here is the same one used by zenrano_update_testcase_procedure, so both
		// tools accept identical step objects.
		createTestcaseProps.put("steps", McpToolHelper.arrayOf("Optional ordered list of procedure steps to create together with the testcase (each with an action and zero or more checks, ANDed together). Omit to create the testcase with an empty procedure.", buildStepSchema()));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_create_testcase", "Create a new, single, non-parameterized testcase under a test, optionally with its full procedure (steps). Creating multiple parameterized testcases from a data table at once is not exposed by this tool - use the web UI for that.", createTestcaseProps, new String[]
		{
			"testId", "testcaseName", "testcaseIndex"
		}));

		JSONObject linkReqProps = new JSONObject();

		linkReqProps.put("testId", McpToolHelper.stringProperty("Numeric test ID."));
		// Listed as required, yet linkTestToRequirements rejects only a missing value, so an empty
		// string still reaches splitIds and replaces the link set.
		linkReqProps.put("requirementIds", McpToolHelper.stringProperty("Comma-separated list of numeric requirement IDs to link the test to (may be empty to unlink all)."));
		linkReqProps.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_link_test_to_requirements", "Set the requirements linked to a test. This replaces the full set of linked IDs for that connector/relation - any previously linked ID not included here is unlinked.", linkReqProps, new String[]
		{
			"testId", "requirementIds"
		}));

		JSONObject linkSpecProps = new JSONObject();

		linkSpecProps.put("testId", McpToolHelper.stringProperty("Numeric test ID."));
		linkSpecProps.put("specificationIds", McpToolHelper.stringProperty("Comma-separated list of numeric specification IDs to link the test to (may be empty to unlink all)."));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_link_test_to_specifications", "Set the specifications linked to a test. This replaces the full set of linked IDs for that connector/relation - any previously linked ID not included here is unlinked.", linkSpecProps, new String[]
		{
			"testId", "specificationIds"
		}));

		JSONObject updateProcProps = new JSONObject();

		// steps is required here and the tool replaces the procedure, whereas
		// zenrano_create_testcase accepts the same step objects but makes them optional.
		updateProcProps.put("testcaseId", McpToolHelper.stringProperty("Numeric testcase ID."));
		updateProcProps.put("steps", McpToolHelper.arrayOf("The full ordered list of procedure steps. This REPLACES the testcase's entire existing procedure.", buildStepSchema()));
		toolsArray.put(McpToolHelper.toolDefinition("zenrano_update_testcase_procedure", "Set a testcase's step-by-step procedure: an ordered list of steps, each with an action and zero or more verifications (checks, ANDed together). This REPLACES the testcase's full existing procedure.", updateProcProps, new String[]
		{
			"testcaseId", "steps"
		}));
	}

	/**
	 * Invokes one zenrano_* tool. Returns null if toolName is not an zenrano_*
	 * tool.
	 */
	public static JSONObject invokeTool(HttpSession session, HttpServletRequest httpRequest, String toolName, JSONObject toolArguments)
	{
		// Comparing from the literal side means a null toolName matches nothing and falls through
		// to the null return. Every name tested here must equal a name registered in
		// registerTools, so a new tool needs both an entry there and a branch here.
		if ("zenrano_get_tests_tree".equals(toolName))
		{
			return getTestsTree(session, toolArguments);
		}

		if ("zenrano_get_test_details".equals(toolName))
		{
			return getTestDetails(session, toolArguments);
		}

		if ("zenrano_get_test_linked_suts".equals(toolName))
		{
			return getTestLinkedSuts(session, toolArguments);
		}

		if ("zenrano_get_test_linked_requirements".equals(toolName))
		{
			return getTestLinkedRequirements(session, toolArguments);
		}

		if ("zenrano_get_test_linked_specifications".equals(toolName))
		{
			return getTestLinkedSpecifications(session, toolArguments);
		}

		if ("zenrano_get_test_results_testcases".equals(toolName))
		{
			return getTestResultsTestcases(session, toolArguments);
		}

		if ("zenrano_get_test_results_steps".equals(toolName))
		{
			return getTestResultsSteps(session, toolArguments);
		}

		if ("zenrano_get_test_changes".equals(toolName))
		{
			return getTestChanges(session, toolArguments);
		}

		if ("zenrano_get_testcase_details".equals(toolName))
		{
			return getTestcaseDetails(session, toolArguments);
		}

		if ("zenrano_get_testcase_procedure".equals(toolName))
		{
			return getTestcaseProcedure(session, toolArguments);
		}

		if ("zenrano_get_testcase_results_steps".equals(toolName))
		{
			return getTestcaseResultsSteps(session, toolArguments);
		}

		if ("zenrano_create_test".equals(toolName))
		{
			return createTest(session, httpRequest, toolArguments);
		}

		if ("zenrano_create_testcase".equals(toolName))
		{
			return createTestcase(session, httpRequest, toolArguments);
		}

		if ("zenrano_link_test_to_requirements".equals(toolName))
		{
			return linkTestToRequirements(session, httpRequest, toolArguments);
		}

		if ("zenrano_link_test_to_specifications".equals(toolName))
		{
			return linkTestToSpecifications(session, httpRequest, toolArguments);
		}

		if ("zenrano_update_testcase_procedure".equals(toolName))
		{
			return updateTestcaseProcedure(session, httpRequest, toolArguments);
		}

		// null, not an error result, tells the caller that the name is outside this registry's
		// set.
		return null;
	}

	private static JSONObject getTestsTree(HttpSession session, JSONObject toolArguments)
	{
		// treeFilter is forwarded unvalidated; the two trailing arguments of getTestTree are
		// always null from this tool.
		return McpToolHelper.toResult(TestApiHandler.getTestTree(session, McpToolHelper.getString(toolArguments, "treeFilter"), null, null));
	}

	private static JSONObject getTestDetails(HttpSession session, JSONObject toolArguments)
	{
		String testId = McpToolHelper.getString(toolArguments, "testId");

		if (testId == null || testId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testId");
		}

		// A missing frozen argument gives false, so the latest revision is returned unless the
		// caller asks otherwise.
		boolean frozen = McpToolHelper.getBoolean(toolArguments, "frozen", false);

		return McpToolHelper.toResult(TestApiHandler.getTestDetails(session, testId, frozen));
	}

	private static JSONObject getTestLinkedSuts(HttpSession session, JSONObject toolArguments)
	{
		// Only presence is checked; the comma-separated string goes to getTestsByIdsA unchanged,
		// with no splitting or numeric check in this class.
		String testIds = McpToolHelper.getString(toolArguments, "testIds");

		if (testIds == null || testIds.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testIds");
		}

		return McpToolHelper.toResult(TestApiHandler.getTestsByIdsA(session, testIds));
	}

	private static JSONObject getTestLinkedRequirements(HttpSession session, JSONObject toolArguments)
	{
		// Same validation as the SUT tool, but the string is passed to getTestsByIdsB.
		String testIds = McpToolHelper.getString(toolArguments, "testIds");

		if (testIds == null || testIds.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testIds");
		}

		return McpToolHelper.toResult(TestApiHandler.getTestsByIdsB(session, testIds));
	}

	private static JSONObject getTestLinkedSpecifications(HttpSession session, JSONObject toolArguments)
	{
		// Same validation again, with the string passed to getTestsInfoList.
		String testIds = McpToolHelper.getString(toolArguments, "testIds");

		if (testIds == null || testIds.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testIds");
		}

		return McpToolHelper.toResult(TestApiHandler.getTestsInfoList(session, testIds));
	}

	/**
	 * Despite the tool name, this calls the same endpoint as
	 * getTestResultsTestcases and returns the testcase-level results.
	 */
	private static JSONObject getTestResultsSteps(HttpSession session, JSONObject toolArguments)
	{
		String testId = McpToolHelper.getString(toolArguments, "testId");

		if (testId == null || testId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testId");
		}

		return McpToolHelper.toResult(TestApiHandler.getTestLinks(session, testId));
	}

	private static JSONObject getTestResultsTestcases(HttpSession session, JSONObject toolArguments)
	{
		String testId = McpToolHelper.getString(toolArguments, "testId");

		if (testId == null || testId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testId");
		}

		return McpToolHelper.toResult(TestApiHandler.getTestLinks(session, testId));
	}

	private static JSONObject getTestChanges(HttpSession session, JSONObject toolArguments)
	{
		// The change-history tool is served by getTestByType with the raw testId.
		String testId = McpToolHelper.getString(toolArguments, "testId");

		if (testId == null || testId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testId");
		}

		return McpToolHelper.toResult(TestApiHandler.getTestByType(session, testId));
	}

	private static JSONObject getTestcaseDetails(HttpSession session, JSONObject toolArguments)
	{
		// testcaseId is not parsed as a number here; any non-empty string reaches
		// getTestcaseDetail along with the frozen flag.
		String testcaseId = McpToolHelper.getString(toolArguments, "testcaseId");

		if (testcaseId == null || testcaseId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testcaseId");
		}

		boolean frozen = McpToolHelper.getBoolean(toolArguments, "frozen", false);

		return McpToolHelper.toResult(TestApiHandler.getTestcaseDetail(session, testcaseId, frozen));
	}

	private static JSONObject getTestcaseProcedure(HttpSession session, JSONObject toolArguments)
	{
		String testcaseId = McpToolHelper.getString(toolArguments, "testcaseId");

		if (testcaseId == null || testcaseId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testcaseId");
		}

		// The procedure tool reads frozen too, which is why it shares tsIdProps with the details
		// tool.
		boolean frozen = McpToolHelper.getBoolean(toolArguments, "frozen", false);

		return McpToolHelper.toResult(TestApiHandler.getTestcaseProcedure(session, testcaseId, frozen));
	}

	private static JSONObject getTestcaseResultsSteps(HttpSession session, JSONObject toolArguments)
	{
		String testcaseId = McpToolHelper.getString(toolArguments, "testcaseId");

		if (testcaseId == null || testcaseId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testcaseId");
		}

		// Only the ID is passed, so this tool cannot return a frozen revision.
		return McpToolHelper.toResult(TestApiHandler.getTestcaseLinks(session, testcaseId));
	}

	private static JSONObject createTest(HttpSession session, HttpServletRequest httpRequest, JSONObject toolArguments)
	{
		String parentId = McpToolHelper.getString(toolArguments, "parentFolderId");

		if (parentId == null || parentId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: parentFolderId");
		}

		String testName = McpToolHelper.getString(toolArguments, "testName");

		if (testName == null || testName.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testName");
		}

		// Omitted values take the defaults 10, 5 and 1. For example, a call with only
		// parentFolderId and testName sends status 10, priority 5 and type 1.
		int testStatus = McpToolHelper.getInt(toolArguments, "testStatus", 10);
		int testPriority = McpToolHelper.getInt(toolArguments, "testPriority", 5);
		int testType = McpToolHelper.getInt(toolArguments, "testType", 1);
		// optBoolean returns false both when the key is absent and when its value is neither a
		// boolean nor a "true"/"false" string, so "yes" yields false.
		boolean gherkinEnabled = toolArguments.has("gherkinEnabled") ? toolArguments.optBoolean("gherkinEnabled", false) : false;
		FormBuilder requestBody = new FormBuilder();

		// Numeric field indexes of the test creation request
		requestBody.addTextItem(0, testName);
		requestBody.addNumberItem(10, testStatus);
		requestBody.addNumberItem(1, testPriority);
		requestBody.addNumberItem(13, testType);
		// The optional text fields are added whatever getString returns for them; no empty or
		// missing check is made at this level.
		requestBody.addTextItem(2, McpToolHelper.getString(toolArguments, "testCanonicalPath"));
		requestBody.addTextItem(3, McpToolHelper.getString(toolArguments, "additionalInfo"));
		requestBody.addTextItem(8, McpToolHelper.getString(toolArguments, "relatedUrl"));
		requestBody.addBooleanItem(30, gherkinEnabled);
		requestBody.addTextItem(31, McpToolHelper.getString(toolArguments, "gherkinTemplate"));
		requestBody.addTextItem(4, McpToolHelper.getString(toolArguments, "averageTime"));
		requestBody.addTextItem(20, McpToolHelper.getString(toolArguments, "testPrerequisites"));
		requestBody.addTextItem(21, McpToolHelper.getString(toolArguments, "testDescription"));

		// The JSON form replaces the body of the original request through withBody, while the
		// parent folder ID travels as a separate argument to createTest.
		return McpToolHelper.toResult(TestApiHandler.createTest(session, McpToolHelper.withBody(httpRequest, requestBody.toJson()), parentId));
	}

	/**
	 * Builds a procedure-step XML string from a JSON array of {action,
	 * checks[]} steps. Throws IllegalArgumentException on a step missing its
	 * required "action".
	 */
	private static String buildProcedureText(JSONArray stepsRequest)
	{
		// Any exception thrown below discards the partial builder, so callers never see a
		// half-built procedure.
		StringBuilder procBuilder = new StringBuilder();

		// Each open tag written here and at 464–465 must be matched by the close tags at 489, 490
		// and 493 in reverse order. An empty steps array therefore yields only the root open and
		// close tags, not null.
		procBuilder.append(ObjectXml.rootOpenTag());

		for (int i = 0; i < stepsRequest.length(); i++)
		{
			// A step that is not a JSON object is treated as a step without an action.
			JSONObject stepObject = stepsRequest.optJSONObject(i);
			// optString turns a non-string value into its string form, so an action of 5 becomes
			// "5"; a JSON null or missing action becomes "".
			String action = (stepObject == null) ? "" : stepObject.optString("action", "");

			if (action.isEmpty())
			{
				// Step numbers in messages are one-based. With steps
				// [{"action":"a"},{"action":"b"},{}], the third element fails with "(step 3)".
				throw new IllegalArgumentException("Each step requires a non-empty \"action\" (step " + (i + 1) + ")");
			}

			procBuilder.append(ObjectXml.stepObject(action));
			// The checks container is written for every step, even one with no checks, so a step
			// without verifications still carries an empty block.
			procBuilder.append(ObjectXml.checksOpenTag());

			// stepObject is non-null here because a null object would have produced an empty
			// action and thrown above. A checks value that is not an array gives null and is
			// treated as no checks.
			JSONArray checksArray = stepObject.optJSONArray("checks");

			// The operator wrapper is written only when at least one check exists. For checks
			// ["A","B"] the output is operator(0), check A, check B, operator close.
			if ((checksArray != null) && (checksArray.length() > 0))
			{
				// Checks are ANDed together (operator 0)
				procBuilder.append(ObjectXml.operatorObject(new StepOperator((short) 0)));

				for (int j = 0; j < checksArray.length(); j++)
				{
					Object check = checksArray.opt(j);

					// Only real strings pass: a number such as 5 or a nested object is rejected,
					// while an empty string "" is accepted as a check.
					if (!(check instanceof String))
					{
						throw new IllegalArgumentException("Each check must be a string (step " + (i + 1) + ")");
					}

					procBuilder.append(ObjectXml.checkObject((String) check));
				}

				procBuilder.append(ObjectXml.operatorCloseTag());
			}

			procBuilder.append(ObjectXml.checksCloseTag());
			procBuilder.append(ObjectXml.stepCloseTag());
		}

		procBuilder.append(ObjectXml.rootCloseTag());

		return procBuilder.toString();
	}

	private static JSONObject createTestcase(HttpSession session, HttpServletRequest httpRequest, JSONObject toolArguments)
	{
		String testId = McpToolHelper.getString(toolArguments, "testId");

		if (testId == null || testId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testId");
		}

		String testcaseName = McpToolHelper.getString(toolArguments, "testcaseName");

		if (testcaseName == null || testcaseName.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testcaseName");
		}

		String testcaseIndex = McpToolHelper.getString(toolArguments, "testcaseIndex");

		if (testcaseIndex == null || testcaseIndex.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testcaseIndex");
		}

		// The index is only validated here; it is still sent as the given string
		try
		{
			Integer.parseInt(testcaseIndex.trim());
		}
		catch (NumberFormatException e)
		{
			return McpToolHelper.errorResult("testcaseIndex must be an integer");
		}

		// Both completion flags follow the same rule as gherkinEnabled in createTest: absent or
		// unreadable values become false.
		boolean devCompleted = toolArguments.has("testcaseDevCompleted") ? toolArguments.optBoolean("testcaseDevCompleted", false) : false;
		boolean authCompleted = toolArguments.has("testcaseAuthCompleted") ? toolArguments.optBoolean("testcaseAuthCompleted", false) : false;
		// Stays null when no steps are given
		String procedure = null;

		// A missing steps key and an explicit JSON null both leave procedure null; only a present,
		// non-null value is parsed.
		if (toolArguments.has("steps") && !toolArguments.isNull("steps"))
		{
			JSONArray stepsRequest;

			try
			{
				// getJSONArray throws for a string, object or number, so "steps":"abc" ends as the
				// "steps must be an array" result.
				stepsRequest = toolArguments.getJSONArray("steps");
			}
			catch (Exception e)
			{
				return McpToolHelper.errorResult("steps must be an array");
			}

			try
			{
				// An empty array still produces root tags, so [] creates the testcase with an
				// empty procedure document, while omitting steps sends null.
				procedure = buildProcedureText(stepsRequest);
			}
			catch (IllegalArgumentException e)
			{
				return McpToolHelper.errorResult(e.getMessage());
			}
		}

		FormBuilder requestBody = new FormBuilder();

		// The index goes as text, not through addNumberItem, which is why the earlier parse only
		// validates it.
		requestBody.addTextItem(0, testcaseIndex);
		requestBody.addTextItem(1, testcaseName);
		requestBody.addBooleanItem(2, devCompleted);
		requestBody.addBooleanItem(5, authCompleted);
		requestBody.addTextItem(3, McpToolHelper.getString(toolArguments, "testcaseDescription"));
		requestBody.addTextItem(4, McpToolHelper.getString(toolArguments, "additionalInfo"));
		// The optional variant receives null when no steps were given, whereas
		// updateTestcaseProcedure always has a procedure and uses addTextItem.
		requestBody.addOptionalTextItem(50, procedure);

		// The parent test ID is passed outside the body to createTestcases; the body carries the
		// testcase fields and the procedure.
		return McpToolHelper.toResult(TestApiHandler.createTestcases(session, McpToolHelper.withBody(httpRequest, requestBody.toJson()), testId));
	}

	/**
	 * Replaces the requirements linked to a test for the given connector.
	 */
	private static JSONObject linkTestToRequirements(HttpSession session, HttpServletRequest httpRequest, JSONObject toolArguments)
	{
		String testId = McpToolHelper.getString(toolArguments, "testId");

		if (testId == null || testId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testId");
		}

		String requirementIds = McpToolHelper.getString(toolArguments, "requirementIds");

		// Only null is refused, so "" is passed to splitIds, which matches the schema's statement
		// that an empty list unlinks all.
		if (requirementIds == null)
		{
			return McpToolHelper.errorResult("Missing required argument: requirementIds");
		}

		// connectorIndex is optional and forwarded as given, including when getString returns
		// nothing for it.
		String connectorIndex = McpToolHelper.getString(toolArguments, "connectorIndex");

		// The ID string is split, serialised to JSON and set as the request body; connectorIndex
		// precedes testId in the handler's argument order.
		return McpToolHelper.toResult(TestApiHandler.linkTestToRequirements(session, McpToolHelper.withBody(httpRequest, McpToolHelper.toJsonString(McpToolHelper.splitIds(requirementIds))), connectorIndex, testId));
	}

	/**
	 * Replaces the specifications linked to a test.
	 */
	private static JSONObject linkTestToSpecifications(HttpSession session, HttpServletRequest httpRequest, JSONObject toolArguments)
	{
		String testId = McpToolHelper.getString(toolArguments, "testId");

		if (testId == null || testId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testId");
		}

		String specificationIds = McpToolHelper.getString(toolArguments, "specificationIds");

		// As with requirements, an empty string is allowed through so that every linked
		// specification can be removed.
		if (specificationIds == null)
		{
			return McpToolHelper.errorResult("Missing required argument: specificationIds");
		}

		// This call takes no connector argument, unlike linkTestToRequirements.
		return McpToolHelper.toResult(TestApiHandler.linkTestToSpecifications(session, McpToolHelper.withBody(httpRequest, McpToolHelper.toJsonString(McpToolHelper.splitIds(specificationIds))), testId));
	}

	private static JSONObject updateTestcaseProcedure(HttpSession session, HttpServletRequest httpRequest, JSONObject toolArguments)
	{
		String testcaseId = McpToolHelper.getString(toolArguments, "testcaseId");

		if (testcaseId == null || testcaseId.isEmpty())
		{
			return McpToolHelper.errorResult("Missing required argument: testcaseId");
		}

		// Unlike createTestcase, a missing or null steps value is an error here, because the
		// update always writes a full procedure.
		if (!toolArguments.has("steps") || toolArguments.isNull("steps"))
		{
			return McpToolHelper.errorResult("Missing required argument: steps");
		}

		JSONArray stepsRequest;

		try
		{
			stepsRequest = toolArguments.getJSONArray("steps");
		}
		catch (Exception e)
		{
			// Any failure to read steps as an array is reported as the same message used by
			// createTestcase.
			return McpToolHelper.errorResult("steps must be an array");
		}

		String procedure;

		try
		{
			// buildProcedureText's IllegalArgumentException text, such as "Each check must be a
			// string (step 2)", becomes the error result unchanged.
			procedure = buildProcedureText(stepsRequest);
		}
		catch (IllegalArgumentException e)
		{
			return McpToolHelper.errorResult(e.getMessage());
		}

		FormBuilder requestBody = new FormBuilder();

		// The procedure goes under the same field index 50 that createTestcase uses for its
		// optional procedure.
		requestBody.addTextItem(50, procedure);

		// The body holds only the procedure, and the testcase ID is passed separately to
		// updateProcedure.
		return McpToolHelper.toResult(TestApiHandler.updateProcedure(session, McpToolHelper.withBody(httpRequest, requestBody.toJson()), testcaseId));
	}
}
