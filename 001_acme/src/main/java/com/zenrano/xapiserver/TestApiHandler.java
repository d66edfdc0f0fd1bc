/*
 * Serves the test and testcase endpoints as static methods returning JSON strings: validate
 * parameters, check the session's right, call the select engine or attachment manager, and return
 * the first failing check's message as is. Reads convert the engine's XML to JSON, by id list
 * through getLinked or by single id through getTestData. Test creation and updates both write a
 * content revision through insertTestContent, which also collects the statement ids of a JSON
 * Gherkin template. getFrozenTests and updateTest use the same form field ids as createTest.
 * Testcase writes add content rows and link or move their timetag, and generateTests registers a
 * LongTask and submits it to the worker pool.
 */
package com.zenrano.xapiserver;

import acme.AppContext;
import acme.ExportScope;
import acme.ServiceLocator;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API operations on tests and testcases.
 */
public class TestApiHandler {

	/**
	 * Returns the test tree
	 * @param session the session
	 * @param treeFilter the tree filter
	 * @param cache not used: the test tree is always built
	 * @param cacheTime not used
	 * @return test tree
	 */
	public static String getTestTree(HttpSession session, String treeFilter, String cache, String cacheTime) {
		// Right 600 is checked before the filter is validated.
		String msg = ApiResponses.checkRight(session, 600);
		if (msg != null) return msg;
		if ((msg = ApiResponses.checkTreeFilter("treeFilter", treeFilter)) != null) return msg;
		// A null filter reaches the tree builder as an empty string.
		return ServiceLocator.getSpecificationTreeBuilder().getTestTree(session, treeFilter == null ? "" : treeFilter);
	}

	/**
	 * Get test details, at the session's timetag when frozen, else the latest revision
	 */
	public static String getTestDetails(HttpSession session, String testId, boolean frozen) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testId", testId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 600)) != null) return msg;
		// Frozen reads pass the session's timetag attribute as text; other reads pass the fixed
		// value "10".
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTestDetails(testId, frozen ? "" + session.getAttribute("timetag_id") : "10"));
	}

	/** the SUTs linked (through requirements) to some tests */
	public static String getTestsByIdsA(HttpSession session, String testIds) {
		return getLinked(session, testIds, "suts");
	}

	/** the requirements linked to some tests */
	public static String getTestsByIdsB(HttpSession session, String testIds) {
		return getLinked(session, testIds, "requirements");
	}

	/** the specifications linked to some tests */
	public static String getTestsInfoList(HttpSession session, String testIds) {
		return getLinked(session, testIds, "specifications");
	}

	private static String getLinked(HttpSession session, String ids, String kind) {
		// Ids come comma-separated, e.g. "4,12" gives ["4","12"]. The list is checked as integers
		// before right 605, which all three link readers share.
		Vector vTestIds = CConversionUtils.delimitedStringToStringVector(ids, ",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("testIds", vTestIds)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 605)) != null) return msg;
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTestLinks(kind, vTestIds, "" + session.getAttribute("timetag_id")));
	}

	/** the testcase results of a test */
	public static String getTestLinks(HttpSession session, String testId) {
		return getTestData(session, testId, "testcaseResults");
	}

	/** the change history of a test */
	public static String getTestByType(HttpSession session, String testId) {
		return getTestData(session, testId, "changes");
	}

	private static String getTestData(HttpSession session, String testId, String kind) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testId", testId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 600)) != null) return msg;
		// The single id is wrapped in a one-element vector so getTestLinks serves it as well,
		// always at the session's timetag.
		Vector vTestIds = new Vector();
		vTestIds.add(testId);
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTestLinks(kind, vTestIds, "" + session.getAttribute("timetag_id")));
	}

	/** the details of a testcase (latest, or at the session's timetag when frozen) */
	public static String getTestcaseDetail(HttpSession session, String testcaseId, boolean frozen) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testcaseId", testcaseId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 600)) != null) return msg;
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTestcaseDetails(testcaseId, frozen ? "" + session.getAttribute("timetag_id") : "10"));
	}

	/** the procedure (steps) of a testcase */
	public static String getTestcaseProcedure(HttpSession session, String testcaseId, boolean frozen) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testcaseId", testcaseId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 600)) != null) return msg;
		String steps = ServiceLocator.getSelectEngine().getTestcaseSteps(testcaseId, frozen ? "" + session.getAttribute("timetag_id") : "10");
		// An answer that starts with "<" after trimming is converted from XML. Anything else, such
		// as a plain-text procedure, is wrapped by valueResponse under the key "procedure".
		return steps.trim().startsWith("<") ? CConversionUtils.xmlToJson(steps) : ApiResponses.valueResponse(steps, "procedure");
	}

	/** the step results of the executions of a testcase */
	public static String getTestcaseLinks(HttpSession session, String testcaseId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testcaseId", testcaseId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 600)) != null) return msg;
		// Executions are read without any timetag.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTestcaseExecutions(testcaseId));
	}

	/**
	 * Create a test from the form [0 name, 10 status, 1 priority, 13 type, 2 canonical path, 3 additional info,
	 * 8 url, 30 gherkin enabled, 31 gherkin template, 4 average time, 20 prerequisites, 21 description]
	 */
	public static String createTest(HttpSession session, HttpServletRequest request, String parentFolderId) {
		String msg = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(msg != null) return msg;
		if((msg = ApiResponses.checkRight(session, 601)) != null) return msg;
		String form = ApiResponses.readBody(request);
		// The name (field 0) is the only required field, and it is checked before any insert.
		String name = ApiResponses.getFieldValue(form, 0);
		if((msg = ApiResponses.checkNotEmpty("testName", name)) != null) return msg;
		String userId = "" + session.getAttribute("user_id");
		// A blank average time is stored as "0", and the user id is passed twice to insertTest.
		String averageTime = ApiResponses.getOptionalValue(form, 4);
		// A positive return is the new test id; otherwise it is passed on as the error code.
		int testId = ServiceLocator.getAttachmentManager().insertTest(name, averageTime.length() == 0 ? "0" : averageTime, userId, userId, parentFolderId);
		if (testId <= 0)
			return ApiResponses.errorWithCode(testId, "Couldn't create the test");
		// The first content revision is "1". insertTestContent returns a negative value on
		// failure; zero or more counts as success.
		int result = insertTestContent(session, testId, form, "1");
		if (result < 0) return ApiResponses.errorWithCode(result, "Couldn't create the test content");
		// The change record follows the content; its text joins ExportScope's item description
		// with the name.
		ServiceLocator.getAttachmentManager().insertChange("6", "" + testId, CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), userId, "1", (ExportScope.describeItem((short) 6, testId) + " " + name));
		if (AppContext.trigger != null) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt case]  ", "starting trigger " + AppContext.baseName + " - onTestCreated()...");
			// The trigger gets type (field 13), status (field 10) and priority (field 1), parsed
			// again from the form and cast to short; a result other than 1 is only logged.
			if(AppContext.trigger.onTestCreated(testId, name, (short) ApiResponses.getIntFieldValue(form, 13), (short) ApiResponses.getIntFieldValue(form, 10), (short) ApiResponses.getIntFieldValue(form, 1)).getResult() != 1)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", "trigger.onTestCreated() returned a failure!");
		}
		return "{\"result\":\"success\",\"id\":" + testId + ",\"parentFolderId\":" + parentFolderId + "}";
	}

	/** a new content revision of the test from the form, tagged latest, with the statements its Gherkin template uses */
	private static int insertTestContent(HttpSession session, int testId, String form, String revision) {
		String gherkinTemplate = ApiResponses.getOptionalValue(form, 31);
		Vector statementIds = new Vector();
		// Only a template whose trimmed text starts with "{" is parsed; any other template leaves
		// the statement list empty.
		if (gherkinTemplate.trim().startsWith("{")) {
			try {
				// The walk goes Features, then Scenarios, then statements, skipping any missing
				// array. Statements with ids 4, 9 and 4 yield ["4","9"], since each id is kept
				// once in first-seen order.
				JSONArray features = new JSONObject(gherkinTemplate).optJSONArray("Features");
				for (int f = 0; features != null && f < features.length(); f++) {
					JSONArray scenarios = features.getJSONObject(f).optJSONArray("Scenarios");
					for (int s = 0; scenarios != null && s < scenarios.length(); s++) {
						JSONArray statements = scenarios.getJSONObject(s).optJSONArray("statements");
						for (int st = 0; statements != null && st < statements.length(); st++)
							if (!statementIds.contains("" + statements.getJSONObject(st).opt("id"))) statementIds.add("" + statements.getJSONObject(st).opt("id"));
					}
				}
			} catch (JSONException e) {
				// not a JSON template: a text one, which names no statements
				statementIds.clear();
			}
		}
		// Blank status, type and priority fields take the defaults "10", "1" and "5" through
		// valueOrDefault. Field 30 becomes "1" or "0", and the template is stored as sent.
		int dataId = ServiceLocator.getAttachmentManager().insertTestContent("" + testId, valueOrDefault(form, 10, "10"), "1", valueOrDefault(form, 13, "1"),
				valueOrDefault(form, 1, "5"), ApiResponses.getOptionalValue(form, 2), ApiResponses.getOptionalValue(form, 21), ApiResponses.getOptionalValue(form, 20),
				ApiResponses.getOptionalValue(form, 3), "0", ApiResponses.getBooleanField(form, 30) ? "1" : "0", gherkinTemplate, revision);
		// The timetag can move to the new content row only after the row exists. Either failure
		// returns -1 before the URL or statements are written.
		if (dataId <= 0) return -1;
		if (ServiceLocator.getAttachmentManager().moveTestTimetag("" + testId, "" + dataId) < 0) return -1;
		String url = ApiResponses.getOptionalValue(form, 8);
		// A URL is attached to the new content row only when field 8 is not empty.
		if (url.length() > 0) ServiceLocator.getAttachmentManager().insertTestUrl("" + dataId, url);
		// The test's statement list is replaced with the ids found above, which is empty for a
		// text template. Callers test this result for a negative value.
		return ServiceLocator.getAttachmentManager().replaceTestStatements(statementIds, "" + testId);
	}

	private static String valueOrDefault(String form, int id, String defaultValue) {
		// Values are trimmed, e.g. " 3 " gives "3", and a null or blank field gives the default.
		String value = ApiResponses.getFieldValue(form, id);
		return (value == null || value.trim().length() == 0) ? defaultValue : value.trim();
	}

	/**
	 * The form of a test (as createTest reads it), at the session's timetag when frozen is "1", else the latest revision
	 */
	public static String getFrozenTests(HttpSession session, String testId, String frozen) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testId", testId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 600)) != null) return msg;
		// frozen must be exactly "1" to use the session's timetag; any other value, including
		// null, reads with "10".
		Hashtable test = ServiceLocator.getSelectEngine().getTestFormValues(testId, "1".equals(frozen) ? "" + session.getAttribute("timetag_id") : "10");
		// Each pair maps a form field id to the column of the test values it comes from, using the
		// same ids that createTest reads.
		String[][] items = {{"0", "test_name"}, {"10", "status"}, {"1", "test_priority"}, {"13", "test_type_id"}, {"2", "test_canonicalPath"}, {"3", "additional_info"},
				{"30", "gherkin_enabled"}, {"31", "gherkin_template"}, {"4", "test_estimatedTime"}, {"20", "test_prerequisites"}, {"21", "test_description"}, {"8", "url"}};
		JSONArray formItems = new JSONArray();
		for (String[] item : items) {
			// A missing column yields an empty value. Field 30 becomes "true" when the stored
			// value is "1" and "false" otherwise.
			String value = test.get(item[1]) == null ? "" : (String) test.get(item[1]);
			formItems.put(new JSONObject().put("id", Integer.parseInt(item[0])).put("value", item[0].equals("30") ? "" + value.equals("1") : value));
		}
		// The answer has the shape {"form":{"formItem":[{"id":0,"value":...},...]}}, which is the
		// form updateTest accepts.
		return new JSONObject().put("form", new JSONObject().put("formItem", formItems)).toString();
	}

	/**
	 * Store the form (as getFrozenTests returns it) as a new revision of the test
	 */
	public static String updateTest(HttpSession session, int testId, String form) {
		String msg = null;
		// Only the right is checked here; testId arrives as an int and gets no id check.
		if((msg = ApiResponses.checkRight(session, 603)) != null) return msg;
		String name = ApiResponses.getFieldValue(form, 0);
		if (name != null && name.trim().length() > 0) ServiceLocator.getThreadUtils().updateTestName("" + testId, name);
		// The new revision is the current one plus one, e.g. 3 gives "4"; insertTestContent writes
		// that revision and moves the timetag to it.
		int revision = ServiceLocator.getSelectEngine().getTestRevision("" + testId) + 1;
		int result = insertTestContent(session, testId, form, "" + revision);
		if (result < 0) return ApiResponses.errorWithCode(result, "Couldn't update the test");
		// The change record uses kind "2", where createTest uses "1".
		ServiceLocator.getAttachmentManager().insertChange("6", "" + testId, CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), "" + session.getAttribute("user_id"), "2", (ExportScope.describeItem((short) 6, testId) + " " + name));
		return ApiResponses.successResponse();
	}

	/**
	 * Create a testcase in a test from the form [0 index, 1 name, 2 dev completed, 5 auth completed, 3 description,
	 * 4 additional info, 50 procedure]
	 */
	public static String createTestcases(HttpSession session, HttpServletRequest request, String testId) {
		String msg = ApiResponses.checkIdParameter("testId", testId);
		if(msg != null) return msg;
		if((msg = ApiResponses.checkRight(session, 602)) != null) return msg;
		String form = ApiResponses.readBody(request);
		String name = ApiResponses.getFieldValue(form, 1);
		if((msg = ApiResponses.checkNotEmpty("testcaseName", name)) != null) return msg;
		// The testcase index (field 0) must pass the id check, in addition to the name check
		// above.
		if((msg = ApiResponses.checkIdParameter("testcaseIndex", ApiResponses.getFieldValue(form, 0))) != null) return msg;
		int caseId = ServiceLocator.getAttachmentManager().insertTestCase(ApiResponses.getFieldValue(form, 0), name,
				ApiResponses.getBooleanField(form, 2) ? "1" : "0", ApiResponses.getBooleanField(form, 5) ? "1" : "0", testId);
		if (caseId <= 0)
			return ApiResponses.errorWithCode(caseId, "Couldn't create the testcase");
		// The content row takes the procedure (field 50), description (3) and additional info (4),
		// with revision "1".
		int dataId = ServiceLocator.getAttachmentManager().insertTestCaseContent("table_case_data", ApiResponses.getOptionalValue(form, 50),
				ApiResponses.getOptionalValue(form, 3), ApiResponses.getOptionalValue(form, 4), "0", "1");
		// The short-circuit || stops at the first failing step: the content insert, attaching the
		// content to the testcase, then linking it to timetag "10".
		if (dataId <= 0 || ServiceLocator.getAttachmentManager().affectTestCaseContent("" + caseId, "" + dataId) < 0
				|| ServiceLocator.getAttachmentManager().linkCase("" + dataId, "10") < 0)
			return ApiResponses.errorWithCode(-1, "Couldn't create the testcase content");
		// The trigger is called only when one is configured, and a result other than 1 is only
		// logged.
		if (AppContext.trigger != null && AppContext.trigger.onTestcaseCreated(caseId, name, ApiResponses.getOptionalValue(form, 3), false, true, "").getResult() != 1)
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", "trigger.onTestcaseCreated() returned a failure!");
		return "{\"result\":\"success\",\"id\":" + caseId + ",\"testId\":" + testId + "}";
	}

	/**
	 * Store the procedure of the form [50] as a new content revision of the testcase
	 */
	public static String updateProcedure(HttpSession session, HttpServletRequest request, String testcaseId) {
		String msg = ApiResponses.checkIdParameter("testcaseId", testcaseId);
		if(msg != null) return msg;
		if((msg = ApiResponses.checkRight(session, 603)) != null) return msg;
		String form = ApiResponses.readBody(request);
		// The current content supplies the description, additional info, editor type and revision,
		// so only the procedure differs in the new row. An empty table means the testcase is
		// unknown.
		Hashtable current = ServiceLocator.getSelectEngine().getTestcaseContent(testcaseId);
		if (current.isEmpty()) return ApiResponses.error("unknown testcase " + testcaseId);
		int dataId = ServiceLocator.getAttachmentManager().insertTestCaseContent("table_case_data", ApiResponses.getOptionalValue(form, 50),
				"" + current.get("testcase_description"), "" + current.get("additional_info"), "" + current.get("editor_type"),
				"" + (Integer.parseInt("" + current.get("revision")) + 1));
		if (dataId <= 0 || ServiceLocator.getAttachmentManager().affectTestCaseContent(testcaseId, "" + dataId) < 0)
			return ApiResponses.errorWithCode(-1, "Couldn't store the procedure");
		// The timetag moves last, after the new row is attached to the testcase, and the outcome
		// of that move is the answer.
		return ApiResponses.result(ServiceLocator.getAttachmentManager().moveCaseTimetag(testcaseId, "" + dataId));
	}

	/**
	 * Set the requirements (of a connector) linked to a test to the ids of the body
	 */
	public static String linkTestToRequirements(HttpSession session, HttpServletRequest request, String connectorIndex, String testId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testId", testId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 605)) != null) return msg;
		// A blank or missing connector index means 0; a given one passes the id check before it is
		// parsed.
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length() > 0) {
			if((msg = ApiResponses.checkIdParameter("connectorIndex", connectorIndex)) != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		Vector requirementIds = ApiResponses.parseIntegerList(ApiResponses.readBody(request));
		// Links of this connector index are deleted before the body's ids are linked, so the new
		// ids replace the old set; other connector indexes keep their links.
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index", "" + conIndex, "table_req_test", "test_id", testId);
		return ApiResponses.result(ServiceLocator.getAttachmentManager().linkRequirementsToTest(conIndex, requirementIds, testId));
	}

	/**
	 * Set the specifications linked to a test to the ids of the body
	 */
	public static String linkTestToSpecifications(HttpSession session, HttpServletRequest request, String testId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("testId", testId)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 605)) != null) return msg;
		Vector specificationIds = ApiResponses.parseIntegerList(ApiResponses.readBody(request));
		// No links are deleted here first; the answer reflects linkSpecificationsToTest alone.
		return ApiResponses.result(ServiceLocator.getAttachmentManager().linkSpecificationsToTest(specificationIds, testId));
	}

	/**
	 * Start the long task generating tests (and Gherkin definitions) from specifications or requirements
	 * @return the id of the long task (JSON)
	 */
	public static String generateTests(HttpSession session, HttpServletRequest request, String generateTests, String generateGherkin, String typeId,
			String folderId, String mode, String sourceId, String sourceKind, String stepTemplate, String scenarioTemplate, String featureTemplate) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("folderId", folderId)) != null) return msg;
		if((msg = ApiResponses.checkIdParameter("sourceId", sourceId)) != null) return msg;
		if((msg = ApiResponses.checkShort("mode", mode)) != null) return msg;
		if((msg = ApiResponses.checkRight(session, 602)) != null) return msg;
		CLocalization l = (CLocalization)session.getAttribute("localization");
		String longTaskId = UUID.randomUUID().toString();
		// Only sourceKind "4" gives source type 4; any other value, null included, gives 5. The
		// worker still receives the raw kind, e.g. "7" stays "7", or "5" when it is null.
		short sourceType = "4".equals(sourceKind) ? (short) 4 : (short) 5;
		LongTask longTask = new LongTask(longTaskId, "generateTests", l.getTerm("longtask.Generate_tests"),
				sourceType, sourceType, Integer.parseInt(sourceId), (short) 6, (short) 6, Integer.parseInt(folderId));
		// The task is registered before it is submitted so it can be found as soon as its id is
		// returned. An X-Request-ID header is also mapped to the task id.
		AppContext.registry.put(longTaskId, longTask);
		String requestId = request.getHeader("X-Request-ID");
		if (requestId != null) AppContext.sessionMap.put(requestId, longTaskId);
		// The work runs in the pool, so this method returns the task id without waiting.
		AppContext.workerPool.submit(new TestGenerationTask(longTask, generateTests, generateGherkin, session, typeId, folderId, mode,
				sourceId, sourceKind == null ? "5" : sourceKind, stepTemplate, scenarioTemplate, featureTemplate));
		return ApiResponses.longTaskStarted(longTaskId);
	}
}
