/*
 * Loads, in the constructor only, what an agent instance needs to run a session's tests, and
 * exposes it through getters. For each category, in the given order, it fetches the session's
 * tests as JSON and builds a CTestExecution per test with its testcases. Results are filed both
 * per category and in flat vectors that follow category order, then test order. After the loop it
 * fetches session-wide attachments, assets, custom fields and texts, and a parse failure there
 * leaves the map empty. The getters return the internal collections themselves, so every caller
 * shares them.
 */
package acme;

import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CConversionUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Node;

/**
 * The tests an agent instance runs in a session, read from the server: the tests of each category
 * with their testcases, the launcher configurations, and the attachments, assets and custom fields
 * the launchers are given.
 */
public class ExecutionData {

    /**
     * Tests are appended category by category, so the order follows categoryIds.
     */
    private final Vector testExecutionVector = new Vector();
    private final Vector testcaseExecutionVector = new Vector();
    private final Vector testIdVector = new Vector();
    private final Vector testcaseIdVector = new Vector();
    /**
     * Holds one entry per category at the same index as in categoryIds, null for a category
     * without configuration XML.
     */
    private final Vector configurationVector = new Vector();
    /**
     * Keyed by Integer category id. The values are Vectors of CTestExecution, test ids and
     * testcase ids respectively.
     */
    private final HashMap testExecutionsByCategory = new HashMap();
    private final HashMap testIdsByCategory = new HashMap();
    private final HashMap testcaseIdsByCategory = new HashMap();
    /**
     * Maps test id to category id. A test listed under two categories keeps the last one.
     */
    private final HashMap testIdCategoryIdMap = new HashMap();
    /**
     * Maps test id to the Vector of its testcase ids, in the answer's order.
     */
    private final HashMap testIdTestcaseIdVectorHashmap = new HashMap();
    /**
     * Filled after the category loop from answers covering the whole session. A parse that throws
     * a RuntimeException leaves an empty Hashtable rather than null.
     */
    private final Hashtable testAttachments, testAssets, testcaseAttachments;
    private final Hashtable testBooleanCustomFields, testIntegerCustomFields, testStringCustomFields, testHtmlCustomFields, testStringChoiceCustomFields;
    private final Hashtable testcaseBooleanCustomFields, testcaseIntegerCustomFields, testcaseStringCustomFields, testcaseHtmlCustomFields, testcaseStringChoiceCustomFields;
    /**
     * Keyed by Integer test or testcase id, in the order the answer lists them. Parsing stops at
     * the first failure and keeps the entries already put.
     */
    private final LinkedHashMap testPrerequisites = new LinkedHashMap(), testDescriptions = new LinkedHashMap();
    private final LinkedHashMap testcaseDescriptions = new LinkedHashMap(), testcaseSteps = new LinkedHashMap(), testcaseEditorTypes = new LinkedHashMap();

    /** categoryIds and configurations (launcher configuration XML) are paired by index */
    public ExecutionData(int sessionId, Vector categoryIds, Vector configurations, boolean scheduled) {
        String session = "" + sessionId;
        // configurations must have at least as many entries as categoryIds, since both are read at
        // the same index.
        for (int i = 0; i < categoryIds.size(); i++) {
            Integer categoryId = (Integer) categoryIds.get(i);
            String xml = (String) configurations.get(i);
            // Keeps the first child of the parsed configuration document.
            configurationVector.add(xml == null || xml.length() == 0 ? null : CXmlDocumentFactory.createXMLDoc(xml).getFirstChild());
            Vector tests = new Vector(), testIds = new Vector(), testcaseIds = new Vector();
            // scheduled is passed as "true" or "false". elements gathers every "test" entry found
            // at any depth of the answer.
            JSONArray elements = elements(SqlQueryEngine.getTestsFromSessionAndCategory(session, "" + categoryId, "" + scheduled), "test");
            for (int j = 0; j < elements.length(); j++) {
                JSONObject test = elements.getJSONObject(j);
                CTestExecution testExecution = new CTestExecution(test.getInt("id"), test.optString("name"), test.optString("treePath"));
                // A null array is treated as a test with no testcases.
                JSONArray testcases = CConversionUtils.jsonConvertToArrayIfNeeded(test.opt("testcase"));
                Vector ids = new Vector();
                for (int k = 0; testcases != null && k < testcases.length(); k++) {
                    JSONObject testcase = testcases.getJSONObject(k);
                    // A missing index defaults to the position plus one, so the third testcase
                    // without an index gets 3. Missing completion flags count as completed.
                    testExecution.addTestcaseExecution(testcase.getInt("id"), testcase.optString("name"), testcase.optInt("index", k + 1),
                            testcase.optBoolean("devCompleted", true), testcase.optBoolean("authCompleted", true));
                    ids.add(testcase.getInt("id"));
                }
                Hashtable canonicalPath = new Hashtable(), additionalInfo = new Hashtable();
                // The canonical path falls back to the test name when the answer has none.
                canonicalPath.put(testExecution.getId(), test.optString("canonicalPath", testExecution.getName()));
                additionalInfo.put(testExecution.getId(), test.optString("additionalInfos"));
                Hashtable testcaseAdditionalInfos = new Hashtable();
                // ids grows only inside the loop over testcases, so testcases is non-null whenever
                // this loop runs, and k indexes both in step.
                for (int k = 0; k < ids.size(); k++) testcaseAdditionalInfos.put(ids.get(k), testcases.getJSONObject(k).optString("additionalInfos"));
                testExecution.updateAdditionalInfos(canonicalPath, additionalInfo, testcaseAdditionalInfos);
                tests.add(testExecution);
                testIds.add(testExecution.getId());
                testcaseIds.addAll(ids);
                testIdCategoryIdMap.put(testExecution.getId(), categoryId);
                testIdTestcaseIdVectorHashmap.put(testExecution.getId(), ids);
            }
            // The three vectors are new for each category. Each category's map entry keeps its own
            // vectors, while the flat vectors receive their elements.
            testExecutionsByCategory.put(categoryId, tests);
            testIdsByCategory.put(categoryId, testIds);
            testcaseIdsByCategory.put(categoryId, testcaseIds);
            testExecutionVector.addAll(tests);
            testIdVector.addAll(testIds);
            testcaseIdVector.addAll(testcaseIds);
        }
        testAttachments = idAndNames(SqlQueryEngine.getSessionTestAttachments(session));
        testAssets = idAndNames(SqlQueryEngine.getSessionTestAssets(session));
        testcaseAttachments = idAndNames(SqlQueryEngine.getSessionTestcaseAttachments(session));
        testBooleanCustomFields = nameAndValues(SqlQueryEngine.getSessionTestsBooleanCustomFields(session));
        testIntegerCustomFields = nameAndValues(SqlQueryEngine.getSessionTestsIntegerCustomFields(session));
        testStringCustomFields = nameAndValues(SqlQueryEngine.getSessionTestsStringCustomFields(session));
        testHtmlCustomFields = nameAndValues(SqlQueryEngine.getSessionTestsHtmlCustomFields(session));
        testStringChoiceCustomFields = nameAndValues(SqlQueryEngine.getSessionTestsStringChoiceCustomFields(session));
        testcaseBooleanCustomFields = nameAndValues(SqlQueryEngine.getSessionTestcasesBooleanCustomFields(session));
        testcaseIntegerCustomFields = nameAndValues(SqlQueryEngine.getSessionTestcasesIntegerCustomFields(session));
        testcaseStringCustomFields = nameAndValues(SqlQueryEngine.getSessionTestcasesStringCustomFields(session));
        testcaseHtmlCustomFields = nameAndValues(SqlQueryEngine.getSessionTestcasesHtmlCustomFields(session));
        testcaseStringChoiceCustomFields = nameAndValues(SqlQueryEngine.getSessionTestcasesStringChoiceCustomFields(session));
        // names[i] pairs with maps[i]: prerequisites and description come from one answer and fill
        // two maps.
        putTexts(SqlQueryEngine.getSessionTestPrerequisitesAndDescriptions(session), new String[] {"prerequisites", "description"}, testPrerequisites, testDescriptions);
        putTexts(SqlQueryEngine.getSessionTestcaseDescriptionsAndStepsAndEditorTypes(session), new String[] {"description", "steps", "editorType"}, testcaseDescriptions, testcaseSteps, testcaseEditorTypes);
    }

    /** id -> text of each name of an answer of the form {"12":{name: text, ..}} into the map of that name (editor types as Short); an answer of another form gives none */
    private static void putTexts(String json, String[] names, LinkedHashMap... maps) {
        // Each key must parse as an integer. editorType is stored as a Short, 0 when missing;
        // other names are stored as strings, "" when missing.
        try {
            JSONObject items = new JSONObject(json);
            for (String id : items.keySet())
                for (int i = 0; i < names.length; i++)
                    maps[i].put(Integer.valueOf(id), names[i].equals("editorType") ? (Object) (short) items.getJSONObject(id).optInt(names[i]) : items.getJSONObject(id).optString(names[i]));
        } catch (RuntimeException e) {
        }
    }

    /** the elements named tag of a JSON answer (none for an empty, info or error answer) */
    private static JSONArray elements(String json, String tag) {
        JSONArray found = new JSONArray();
        // A null answer, or one not starting with an object brace, gives an empty array without
        // parsing. A malformed object still throws from nextValue out of the constructor.
        if (json != null && json.trim().startsWith("{")) collect(new JSONTokener(json).nextValue(), tag, found);
        return found;
    }

    private static void collect(Object node, String tag, JSONArray found) {
        // Walks objects depth first. A key equal to tag contributes its items, a single object
        // counting as one, and is not searched further. Other keys are searched recursively, but
        // values inside arrays are not entered.
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (String key : object.keySet()) {
                if (key.equals(tag)) {
                    JSONArray items = CConversionUtils.jsonConvertToArrayIfNeeded(object.get(key));
                    for (int i = 0; items != null && i < items.length(); i++) found.put(items.get(i));
                } else {
                    collect(object.get(key), tag, found);
                }
            }
        }
    }

    /** test id -> values of an answer of the form {"12":[..]}; an answer of another form gives none */
    private static Hashtable idAndNames(String json) {
        try {
            // A RuntimeException while converting yields an empty table instead.
            return CConversionUtils.jsonHashtableToIntegerCIdAndNameHashtable(json);
        } catch (RuntimeException e) {
            return new Hashtable();
        }
    }

    private static Hashtable nameAndValues(String json) {
        try {
            return CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(json);
        } catch (RuntimeException e) {
            return new Hashtable();
        }
    }

    public Vector getTestExecutionVector() { return testExecutionVector; }
    /**
     * Returns the same vector as getTestExecutionVector, already in category order, then test
     * order.
     */
    public Vector getOrderedTestExecutionVector() { return testExecutionVector; }
    public Vector getTestcaseExecutionVector() { return testcaseExecutionVector; }
    public Vector getTestIdVector() { return testIdVector; }
    public Vector getTestcaseIdVector() { return testcaseIdVector; }
    /**
     * Returns the first category's configuration, which may be null. Throws when categoryIds was
     * empty.
     */
    public Node getConfiguration() { return (Node) configurationVector.get(0); }
    public Vector getConfigurationVector() { return configurationVector; }
    public HashMap getTestExecutionsByCategory() { return testExecutionsByCategory; }
    public HashMap getTestIdsByCategory() { return testIdsByCategory; }
    public HashMap getTestcaseIdsByCategory() { return testcaseIdsByCategory; }
    public HashMap getTestIdCategoryIdMap() { return testIdCategoryIdMap; }
    public HashMap getTestIdTestcaseIdVectorHashmap() { return testIdTestcaseIdVectorHashmap; }
    public Hashtable getTestAttachments() { return testAttachments; }
    public Hashtable getTestAssets() { return testAssets; }
    public Hashtable getTestcaseAttachments() { return testcaseAttachments; }
    /** the defects of the tests per bug-tracking connector (none read by the agent) */
    public Hashtable getTestDefectsInOtherSessions(int connector) { return new Hashtable(); }
    /**
     * Each call returns a new empty table, so changes to it are not kept.
     */
    public Hashtable getTestDefectsInCurrentSession(int connector) { return new Hashtable(); }
    public LinkedHashMap getTestPrerequisites() { return testPrerequisites; }
    public LinkedHashMap getTestDescriptions() { return testDescriptions; }
    public LinkedHashMap getTestcaseDescriptions() { return testcaseDescriptions; }
    public LinkedHashMap getTestcaseSteps() { return testcaseSteps; }
    public LinkedHashMap getTestcaseEditorTypes() { return testcaseEditorTypes; }
    public Hashtable getTestBooleanCustomFields() { return testBooleanCustomFields; }
    public Hashtable getTestIntegerCustomFields() { return testIntegerCustomFields; }
    public Hashtable getTestStringCustomFields() { return testStringCustomFields; }
    public Hashtable getTestHtmlCustomFields() { return testHtmlCustomFields; }
    public Hashtable getTestStringChoiceCustomFields() { return testStringChoiceCustomFields; }
    public Hashtable getTestcaseBooleanCustomFields() { return testcaseBooleanCustomFields; }
    public Hashtable getTestcaseIntegerCustomFields() { return testcaseIntegerCustomFields; }
    public Hashtable getTestcaseStringCustomFields() { return testcaseStringCustomFields; }
    public Hashtable getTestcaseHtmlCustomFields() { return testcaseHtmlCustomFields; }
    public Hashtable getTestcaseStringChoiceCustomFields() { return testcaseStringChoiceCustomFields; }
}
