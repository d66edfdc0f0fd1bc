/*
 * Runs one instance's campaign session from start to finish inside the constructor. A first pass
 * over the categories loads each category's launcher and caches it by category id, hands it the
 * session and test data, and presets tests lacking required assets as NOT_EXECUTABLE. When
 * autoStart is set it keeps only testcases whose stored status is 0, then initializes each
 * launcher that still has tests. A second pass walks the ordered test executions, using
 * shouldRunTest to apply the parent-dependency options and driving preRun, run and postRun, whose
 * return codes can store results, skip, or jump back to an earlier test or testcase. Pause and
 * stop come from the shared thread-state object, which is used both as a lock and as a wait/notify
 * signal. Every exit path ends in finishSession, which sets state 4 and notifies.
 */
package acme;

import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.type.CResultsStats;
import com.zenrano.xcommon.type.descriptor.CIdAndNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Node;

/**
 * Keeps no state of its own beyond the shared instance: the launcher cache, the status vectors,
 * categoryMap and the thread-state lock all live on that object, so results are read there after
 * the constructor returns.
 */
class InstanceSessionRunner {

	/**
	 * Its context's thread state is the lock and signal object for pause and stop, and finalized
	 * is set true on each path that returns normally.
	 */
	final CategorySessionThread instance;

	/**
	 * The whole session runs here, so creating the object blocks until every test has been
	 * executed, skipped or preset, or until a launcher fails to load or initialize.
	 */
	InstanceSessionRunner(CategorySessionThread instance) {
		this.instance = instance;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "==> CInstanceSessionThread (serial) running from EDT: " + SwingUtilities.isEventDispatchThread());
		// Session details are read once. registerSut may later replace the stored SUT id, name and
		// version, but these locals, which are handed to every launcher and to initialize, keep
		// the values read now.
		int sutId = instance.context.getCategory().getSessionData().getSessionDetails().getSutId();
		String sutName = instance.context.getCategory().getSessionData().getSessionDetails().getSutName();
		String sutVersion = instance.context.getCategory().getSessionData().getSessionDetails().getSutVersion();
		String operatorName = instance.context.getCategory().getSessionData().getSessionDetails().getOperatorName();
		String operatorEmail = instance.context.getCategory().getSessionData().getSessionDetails().getOperatorEmail();
		Vector ccEmailVector = instance.context.getCategory().getSessionData().getSessionDetails().getFollowerEmails();
		// Values come from the scheduled-session queries when running is true and from the plain
		// session queries otherwise. Attribute values are looked up by test id and parameter
		// values by testcase id, and both maps are shared by all launchers.
		HashMap testAttributeValuesHashMap = CConversionUtils.jsonToHashmapTestAttributes(
				instance.running
					? SqlQueryEngine.getScheduledSessionTestAttributeValues("" + instance.campaignId)
					: SqlQueryEngine.getSessionTestAttributeValues("" + instance.campaignId));
		HashMap testcaseParamValuesHashMap = CConversionUtils.jsonToHashmapTestcaseParams(
				instance.running
					? SqlQueryEngine.getScheduledSessionTestcaseParamValues("" + instance.campaignId)
					: SqlQueryEngine.getSessionTestcaseParamValues("" + instance.campaignId));
		HashMap testcaseAssetHashMap = new HashMap();
		HashMap rulesHashMap = new HashMap();
		// Asset requirements and rules are queried only when the session has test ids; otherwise
		// both maps stay empty.
		if (instance.context.getCategory().getSessionData().getTestData().getTestIdVector().size() > 0) {
			testcaseAssetHashMap = CConversionUtils.jsonToHashmapIdIdArray(SqlQueryEngine.getTestAssets(CConversionUtils.vectorToDelimitedString(instance.context.getCategory().getSessionData().getTestData().getTestIdVector()))); //tests with their required assets
			rulesHashMap = CConversionUtils.jsonToHashmapIdId(SqlQueryEngine.getTestAssetRule(CConversionUtils.vectorToDelimitedString(instance.context.getCategory().getSessionData().getTestData().getTestIdVector()))); //tests with their rules
		}
		// The session asset list comes back keyed by campaign id. Only the asset ids are kept in
		// instance.categories, which the asset check compares against each test's required assets;
		// with no entry for the campaign the list stays empty.
		Vector sessionAssets = (Vector) CConversionUtils.jsonHashtableToIntegerCIdAndNameHashtable(SqlQueryEngine.getSessionAssets("" + instance.campaignId)).get(instance.campaignId); //campaign session assets
		instance.categories = new Vector();
		if (sessionAssets != null)
			for (CIdAndNameDescriptor asset: (Vector <CIdAndNameDescriptor>) sessionAssets)
				instance.categories.add(asset.id);
		instance.rows = new Vector(); // tests preset as NOT_EXECUTABLE
		instance.items = new Vector(); // testcases set as NOT_EXECUTABLE
		instance.filters = new Vector();
		// Replaced per category, when autoStart is set, by the ids of testcases whose stored
		// status is 0.
		instance.entries = new Vector();
		// Once set to 1 it stays 1, because the initialize check below ORs in its previous value,
		// so a single missing or failing launcher sends the whole session down the abort path
		// after the loop.
		int launchFailed = 0; //none
		boolean hasTests = false;
		// First pass, one iteration per category: load and configure its launcher, preset tests
		// that cannot run, optionally keep only pending testcases, and initialize the launcher if
		// anything is left. No testcase is executed in this loop.
		for (int i = 0; i < instance.categoryIds.size(); i ++) {
			int categoryId = instance.categoryIds.get(i);
			String requiredLauncherFilename = instance.idToNameMap.get(categoryId);

			//G E T   T H E   L A U N C H E R
			instance.categoryMap = new HashMap();		//test statuses of this category
			CLauncher launcher = TestResultPresetter.loadLauncher(requiredLauncherFilename, null);
			// A missing launcher sets the shared thread state to 4, the same stop value
			// finishSession sets, and notifies one waiter. The loop still continues with the other
			// categories, loading and caching their launchers, which the abort path then
			// terminates.
			if (launcher == null) {
				synchronized (instance.context.getThreadState()) {
					instance.context.getThreadState().setState((short) 4);
					instance.context.getThreadState().notify();
				}
				instance.finalized = true;
				launchFailed = 1; //failed
				CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Operation_impossible"), "launcher <b>" + requiredLauncherFilename + "</b> not found", 2);
			}
			if (launcher != null) {
				// Cached before any configuration, so the later loops, which look launchers up by
				// category id, find it even if it ends up with no tests.
				instance.cache.put(categoryId, launcher);
				launcher.setXAgentInstanceThread(instance);
				launcher.setContext(instance.categoryInfo.getSessionContext());
				launcher.setIntroduction(instance.categoryInfo.getSessionIntroduction());
				launcher.setConclusion(instance.categoryInfo.getSessionConclusion());
				launcher.setMaxSizeAttachments(AppContext.applicationPropsAlt.getAttachmentsTestExecutionAttachmentMaxSize());
				// The configuration node is taken by loop index i, so the configuration vector
				// must be in the same order as categoryIds.
				launcher.setConfiguration((Node) instance.context.getCategory().getSessionData().getTestData().getConfigurationVector().get(i));
				launcher.setCampaignSessionAndInstanceId(instance.campaignId, instance.campaignName, instance.sessionTypeId);
				launcher.setSutId(sutId);
				launcher.setSutName(sutName);
				launcher.setSutVersion(sutVersion);
				launcher.setOperatorName(operatorName);
				launcher.setOperatorEmail(operatorEmail);
				launcher.setCcEmailVector(ccEmailVector);
				launcher.setRequirementType(AppContext.requirementConnectorTypes);
				launcher.setBugtrackingType(AppContext.bugTrackingConnectorTypes);
				launcher.setCampaignSessionAttachments(instance.context.getCategory().getSessionData().getSessionDetails().getAttachments());
				launcher.setCampaignSessionAssets(instance.context.getCategory().getSessionData().getSessionDetails().getCampaignSessionAssets());

				//C O N V E R T   T H E   T E S T S   T O   T E S T C A S E   L I S T
				Vector testExecutionVector = (Vector) instance.context.getCategory().getSessionData().getTestData().getTestExecutionsByCategory().get(categoryId);
				// The filtered testcase list feeds the progress total and is appended to the
				// session-wide testcase vector, while the launcher receives the unfiltered test
				// executions.
				Vector testcaseExecutionVector = TestResultPresetter.filterTestExecutions(testExecutionVector, launcher, requiredLauncherFilename, instance.context);
				instance.sessionInfo.getProgress().addTestcaseCount(testcaseExecutionVector.size());
				instance.context.getCategory().getSessionData().getTestData().getTestcaseExecutionVector().addAll(testcaseExecutionVector);
				launcher.setTestExecutionVector(testExecutionVector);

				//I N I T I A L I Z E   L A U N C H E R   S U B   S E T S
				launcher.setTestIdVector((Vector) instance.context.getCategory().getSessionData().getTestData().getTestIdsByCategory().get(categoryId));
				launcher.setTestcaseIdVector((Vector) instance.context.getCategory().getSessionData().getTestData().getTestcaseIdsByCategory().get(categoryId));
				launcher.setTestIdTestcaseIdVectorHashmap(instance.context.getCategory().getSessionData().getTestData().getTestIdTestcaseIdVectorHashmap());
				launcher.setTestAttachmentsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestAttachments());
				launcher.setTestAssetsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestAssets());
				// Defect tables are set once per bug-tracking connector, indexed 0 to
				// nbConnectors-1; with no connectors none are set.
				for (int n = 0; n < AppContext.bugTrackingPropsAlt.nbConnectors; n ++) {
					launcher.setTestDefectsInOtherSessionsHashtable(n, instance.context.getCategory().getSessionData().getTestData().getTestDefectsInOtherSessions(n));
					launcher.setTestDefectsInCurrentSessionHashtable(n, instance.context.getCategory().getSessionData().getTestData().getTestDefectsInCurrentSession(n));
				}
				launcher.setTestcaseAttachmentsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestcaseAttachments());
				launcher.setTestcaseMessageAttachmentsHashtable(instance.sessionInfo.getAttachments());
				launcher.setTestPrerequisiteLinkedHashMap(instance.context.getCategory().getSessionData().getTestData().getTestPrerequisites());
				launcher.setTestDescriptionLinkedHashMap(instance.context.getCategory().getSessionData().getTestData().getTestDescriptions());
				launcher.setTestcaseDescriptionLinkedHashMap(instance.context.getCategory().getSessionData().getTestData().getTestcaseDescriptions());
				launcher.setTestcaseStepsLinkedHashMap(instance.context.getCategory().getSessionData().getTestData().getTestcaseSteps());
				launcher.setTestcaseEditorTypeLinkedHashMap(instance.context.getCategory().getSessionData().getTestData().getTestcaseEditorTypes());
				launcher.setTestBooleanCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestBooleanCustomFields());
				launcher.setTestIntegerCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestIntegerCustomFields());
				launcher.setTestStringCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestStringCustomFields());
				launcher.setTestHtmlCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestHtmlCustomFields());
				launcher.setTestStringChoiceCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestStringChoiceCustomFields());
				launcher.setTestcaseBooleanCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestcaseBooleanCustomFields());
				launcher.setTestcaseIntegerCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestcaseIntegerCustomFields());
				launcher.setTestcaseStringCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestcaseStringCustomFields());
				launcher.setTestcaseHtmlCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestcaseHtmlCustomFields());
				launcher.setTestcaseStringChoiceCustomFieldsHashtable(instance.context.getCategory().getSessionData().getTestData().getTestcaseStringChoiceCustomFields());
				launcher.setSutBooleanCustomFieldsVector(instance.categoryInfo.getSutBooleanCustomFields());
				launcher.setSutIntegerCustomFieldsVector(instance.categoryInfo.getSutIntegerCustomFields());
				launcher.setSutStringCustomFieldsVector(instance.categoryInfo.getSutStringCustomFields());
				launcher.setSutHtmlCustomFieldsVector(instance.categoryInfo.getSutHtmlCustomFields());
				launcher.setSutStringChoiceCustomFieldsVector(instance.categoryInfo.getSutStringChoiceCustomFields());
				launcher.setTestAttributeValuesHashMap(testAttributeValuesHashMap);
				launcher.setTestcaseParamValuesHashMap(testcaseParamValuesHashMap);

				//C H E C K   N O T   E X E C U T A B L E   T E S T C A S E S
				instance.items.addAll(CConversionUtils.jsonIdListToIntegerVector(SqlQueryEngine.getSessionTestcasesWithStatus("" + instance.campaignId, "" + categoryId, "" + instance.sessionTypeId, "4")));
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "Testcases currently set as NOT_EXECUTABLE (before checking the asset rules): " + instance.items);
				launcher.setNotExecutableTestcaseIdVector(instance.items);

				//R U N   A S S E T   L E V E L   C H E C K S
				for (int i2 = 0; i2 < testExecutionVector.size(); i2 ++) {
					boolean hasExecutableTestcase = false;
					CTestExecution testExecution = (CTestExecution) testExecutionVector.get(i2);
					int testId = testExecution.getId();
					Vector testcaseExecutionVector2 = testExecution.getTestcaseExecutionVector();
					CTraceUtils.trace((short) 4, AppContext.logLevel, true, "#cat ses thread#  ", "checking if test " + testId + " is executable in regards to asset rules...");
					CIdArrayDescriptor descriptor = (CIdArrayDescriptor) testcaseAssetHashMap.get(testId);
					if (!TestResultPresetter.hasRequiredAssets(descriptor != null ? descriptor.idArray : new ArrayList(), new ArrayList(instance.categories), (short) ((CIdDescriptor) rulesHashMap.get(testId)).id)) {
						CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "presetting the test " + testId + " as NOT_EXECUTABLE (missing required assets)...");
						instance.rows.add(testId);
						for (int n = 0; n < testcaseExecutionVector2.size(); n ++) {
							int testcaseId2 = ((CTestcaseExecution) testcaseExecutionVector2.get(n)).getId();
							CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "presetting the testcase " + testcaseId2 + " as NOT_EXECUTABLE (missing required assets)...");
							instance.items.add(testcaseId2);
							Vector stepVector2 = new Vector();
							stepVector2.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 4, "Not executable because the test or the session is [b]missing some required assets[/b])."));
							TestResultPresetter.presetTestcaseResult(instance.campaignId, instance.sessionTypeId, new CReturnStatus((short) 4, stepVector2), testcaseId2, CCalendarUtils.getTimezonedInstance().getTimeInMillis());
						}
						CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "consolidating presets at test " + testId + " level...");
						TestResultPresetter.consolidateTestResult(instance.campaignId, instance.sessionTypeId, CCalendarUtils.getTimezonedInstance().getTimeInMillis(), testId, instance.categoryMap); //record a preset at the test level
					} //S T A T U S   -   N O T   E X E C U T A B L E
				} //E X E C U T I O N   V E C T O R
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "Testcases currently set as NOT_EXECUTABLE (after checking the asset rules): " + instance.items);

                // Example: a test with testcases 11, 12 and 13 where only 12 has status 0 keeps
                // just [12]. A test none of whose testcases has status 0 is removed from
                // testExecutionVector altogether.
                if (instance.categoryInfo.autoStart) { // keep only the testcases with status 0
                    instance.entries = CConversionUtils.jsonIdListToIntegerVector(SqlQueryEngine.getSessionTestcasesWithStatus("" + instance.campaignId, "" + categoryId, "" + instance.sessionTypeId, "0"));
                    for (int i2 = 0; i2 < testExecutionVector.size(); i2 ++) {
						boolean hasExecutableTestcase = false;
                        CTestExecution testExecution = (CTestExecution) testExecutionVector.get(i2);
                        Vector testcaseExecutionVector2 = testExecution.getTestcaseExecutionVector();
                        for (int n = 0; n < testcaseExecutionVector2.size(); n ++) {
                            int testcaseId2 = ((CTestcaseExecution) testcaseExecutionVector2.get(n)).getId();
                            if (instance.entries.contains(testcaseId2)) {
								hasExecutableTestcase = true;
							}
                            else {
                            	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "removing testcase " + testcaseId2 + " from execution vector");
                                // After remove(n) the next element shifts into index n, so n is
                                // decremented to visit it on the next pass; without this, the
                                // element following each removed one would be skipped.
                                testcaseExecutionVector2.remove(n);
                                n --;
                            }
                        }
                        if (!hasExecutableTestcase) {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "removing parent test from execution vector");
                            // Same index correction as for testcases: the next test has shifted
                            // into position i2.
                            testExecutionVector.remove(i2);
                            i2 --;
                        }
                    }
                }
				//B E F O R E   L A U N C H I N G   T E S T S   E X E C U T I O N
				if (testExecutionVector.size() > 0) {
					hasTests = true;
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "clearing session message attachments...");
					// Session message attachments are cleared before initialize; they are read
					// back, uploaded and deleted after terminate at the end of the session.
					launcher.clearSessionMessageAttachments();
					if (launcher.initialize(sutId, sutName, sutVersion).getResult() != 1 || launchFailed != 0)
						launchFailed = 1;
				}
				else {
					// Clears only the local reference; the launcher stays in instance.cache and is
					// still terminated at the end.
					launcher = null;
				}
			}
		} //for each launcher (category)
		if (launchFailed != 0) { // a launcher is missing or failed to initialize: close all launchers
			for (int i = 0; i < instance.categoryIds.size(); i ++) {
				int categoryId = instance.categoryIds.get(i);
				CLauncher launcher = instance.cache.get(categoryId);
				// On the abort path each category's results are finalized with the same
				// categoryMap. Then its launcher, if one was loaded, is terminated and its session
				// attachments are uploaded and deleted.
				Vector testExecutionVector = (Vector) instance.context.getCategory().getSessionData().getTestData().getTestExecutionsByCategory().get(categoryId);
				TestResultPresetter.finalizeSessionResults(instance.campaignId, instance.sessionTypeId, testExecutionVector, instance.categoryMap);
				if (launcher != null)
					launcher.terminate();

				//G E T  AND  U P L O A D   S E S S I O N   L E V E L   A T T A C H M E N T S
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting session message attachments...");
				Vector vector = launcher != null ? launcher.getSessionMessageAttachments() : null;
				if (vector != null && vector.size() > 0) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "uploading attachments to campaign session id " + instance.campaignId + "...");
					TestResultPresetter.uploadSessionAttachments(vector, instance.campaignId);
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "deleting attachments...");
					launcher.deleteSessionMessageAttachments();
				}
				launcher = null;
			}
			instance.finalized = true;
			// Deletes the instance's synchronization data for this session type; the returned
			// count is only logged.
			int nb = SqlQueryEngine.deleteInstanceSyncId("" + instance.sessionTypeId, "0");
			if (nb > 0) CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "" + nb + " deleted synchronization data");
			finishSession();
			return;
		}
		// hasTests is only set when some category still had tests after filtering, so here every
		// category ended up empty; monitored sessions show a message before finishing.
		if (!hasTests) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "-----------------------------------------------------------------");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "THERE IS NO TEST TO RUN IN THIS SESSION/CATEGORY/AGENT/INSTANCE !");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "-----------------------------------------------------------------");
			if (instance.monitored)
				CUtils.showErrorMessage(null, "Execution of the testcases not yet executed", "GOOD NEWS !", "There is no more testcases to run in this session", 2);
			instance.finalized = true;
			finishSession();
			return;
		}
		boolean observerNeedsToWarnTester = false;
		for (int i = 0; i < instance.categoryIds.size(); i ++) {
			int categoryId = instance.categoryIds.get(i);
			CLauncher launcher = instance.cache.get(categoryId);
			// Every cached launcher is asked whether a new SUT must be created; if so, registerSut
			// records it in the session details.
			if (launcher.getSutMustBeCreated())
				registerSut(launcher, sutId);
		}
		// Test dependencies go into instance.testcaseMap, which shouldRunTest reads to find each
		// test's parents.
		instance.testcaseMap = CConversionUtils.jsonToHashmapIdIdArray(SqlQueryEngine.getTestDependencies());
		// The run order spans all categories; each test's launcher is found through its category
		// id.
		Vector testExecutionVector = instance.context.getCategory().getSessionData().getTestData().getOrderedTestExecutionVector();
		if (testExecutionVector.size() > 0) {
		    // The first position is written as synchronization data: with sessionStatus 1 it is
		    // the first test id; with 2 it is the first testcase id of the first test, or 0 when
		    // that test has no testcases.
		    if (instance.sessionStatus == 1) {
                int testId = ((CTestExecution) testExecutionVector.get(0)).getId();
				SqlQueryEngine.insertInstanceCategorySyncId("" + instance.sessionTypeId, "0", "" + testId);
			}
			else if (instance.sessionStatus == 2) {
		        if (((CTestExecution) testExecutionVector.get(0)).getTestcaseExecutionVector().size() > 0) {
		            int testcaseId = ((CTestcaseExecution) ((CTestExecution) testExecutionVector.get(0)).getTestcaseExecutionVector().get(0)).getId();
					SqlQueryEngine.insertInstanceCategorySyncId("" + instance.sessionTypeId, "0", "" + testcaseId);
				}
		        else
		            SqlQueryEngine.insertInstanceCategorySyncId("" + instance.sessionTypeId, "0", "" + 0);
			}
		}
		TestResultPresetter.updateInstanceInfo(instance.context.getThreadState(), instance.sessionStatus, instance.campaignId, 0, instance.sessionTypeId);
		// Main loop over tests. Return code 10 moves z backwards: setting it to max(z-2,-1) before
		// the loop's z++ lands on the previous test, e.g. z=3 becomes 1 and then 2, and z=0
		// becomes -1 and then 0, which reruns the first test. The two clamps keep z inside the
		// vector.
		for (int z = 0; z < testExecutionVector.size(); z ++) {
			if (z < 0) z = 0;
			if (z >= testExecutionVector.size()) z = testExecutionVector.size() - 1;
			// Marks the start of this test; the estimated-time update below measures the test's
			// duration from here.
			Calendar _now = CCalendarUtils.getTimezonedInstance();
			CTestExecution testExecution = (CTestExecution) testExecutionVector.get(z);
			int testId = testExecution.getId(); // Test ID
			String testCanonicalPath = testExecution.getCanonicalPath();
			String testName = testExecution.getName();
			String testMessage = testExecution.getAdditionalInfo();
            // Each test id must have an entry in the test-to-category map; the launcher and its
            // filename are chosen by that category.
            int categoryId = (Integer) instance.context.getCategory().getSessionData().getTestData().getTestIdCategoryIdMap().get(testId); // category of the test
			CLauncher launcher = instance.cache.get(categoryId); // take corresponding launcher
			String requiredLauncherFilename = instance.idToNameMap.get(categoryId);
			// Tests preset by the asset check are skipped without advancing the progress cursor.
			if (instance.rows.contains(testId)) CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "skipping test " + testId + " (already set as NOT_EXECUTABLE)...");
			else {
				// When returning false, shouldRunTest may already have stored a failed or status-6
				// result for the test; either way the cursor advances.
				if (shouldRunTest(testId, testExecution, launcher)) {
					// Tests of these three manual launchers are not driven here; only the progress
					// cursor moves.
					if (!requiredLauncherFilename.equals("tabular_manual.jar") && !requiredLauncherFilename.equals("tabular_step_manual.jar") && !requiredLauncherFilename.equals("tree_step_manual.jar")) {
						TestResultPresetter.updateRunningTest(instance.context.getThreadState(), instance.sessionStatus, instance.campaignId, 0, testId, instance.nbCategories);
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "clearing test message attachments...");
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "==> executing test " + testId + ":" + testCanonicalPath + ":" + testName + "...");
						Vector testcaseExecutionVector = testExecution.getTestcaseExecutionVector();
						int nbExecutableTestcases = testcaseExecutionVector.size();
						// preRun gets the test's attribute values, or an empty vector when the
						// test has none. A result of 1 runs the testcases; 10, 15, 13, 2 and any
						// other value are handled in the else branch below.
						CReturnStatus structure = launcher.preRun(testId, testCanonicalPath, testName, testAttributeValuesHashMap.get(testId) != null ? (Vector) testAttributeValuesHashMap.get(testId) : new Vector(), testMessage);
						if (structure.getResult() == 1) {
							new CReturnStatus((short) 0);
							if (nbExecutableTestcases > 0) {
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "" + nbExecutableTestcases + " testcase(s) to execute !");
								// Testcase loop. Run results 11 and 12 move i2 backwards, and the
								// two clamps keep it within 0 to nbExecutableTestcases-1.
								for (int i2 = 0; i2 < nbExecutableTestcases; i2 ++) {
									if (i2 < 0) i2 = 0;
									if (i2 >= nbExecutableTestcases) i2 = nbExecutableTestcases - 1;
									CTestcaseExecution testcaseExecution = (CTestcaseExecution) testcaseExecutionVector.elementAt(i2);
									int testcaseId = testcaseExecution.getId();
									int testcaseIndex = testcaseExecution.getIndex();
									String testcaseName = testcaseExecution.getName();
									String testcaseMessage = testcaseExecution.getAdditionalInfo();
									// Testcases already in items are skipped without advancing
									// testcase progress.
									if (instance.items.contains(testcaseId)) CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "skipping testcase " + testcaseId + " (already set as NOT_EXECUTABLE)...");
									else {
										TestResultPresetter.updateRunningTestcase(instance.context.getThreadState(), instance.sessionStatus, instance.campaignId, 0, testcaseId, instance.nbCategories);
										CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "==> executing testcase index " + testcaseIndex + " (id=" + testcaseId + ")...");
										// The manual and simple manual launchers never block here.
										// For the others, a state of 3 makes this thread wait on
										// the thread-state object, releasing its lock until
										// another thread calls notify on it.
										if (!requiredLauncherFilename.equals("tabular_manual.jar") && !requiredLauncherFilename.equals("tabular_step_manual.jar") && !requiredLauncherFilename.equals("tree_step_manual.jar") && !requiredLauncherFilename.equals("manual.jar") && !requiredLauncherFilename.equals("simple_manual.jar")) {
											synchronized (instance.context.getThreadState()) {
												if (instance.context.getThreadState().getState() == 3) {
													CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "waiting for test execution to be unpaused...");
													try {instance.context.getThreadState().wait();} // release lock for pause
													catch (InterruptedException e) {CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "exception during wait()...");}
												}
											}
										}
										// The state is re-read after a possible wait: 4 leaves the
										// testcase loop at once, 2 runs the testcase, and any
										// other value skips the run but still advances testcase
										// progress.
										short state;
										synchronized (instance.context.getThreadState()) {
											state = instance.context.getThreadState().getState();
										}
										if (state == 4) {
											CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "skipping testcase execution (user stopped the campaign session)");
											break;
										}
										if (state == 2) {
											CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "clearing testcase message attachments...");
											launcher.clearTestcaseMessageAttachments();
											Vector testcaseParamValuesVector = testcaseParamValuesHashMap.get(testcaseId) != null ? (Vector) testcaseParamValuesHashMap.get(testcaseId) : new Vector();
											// run returns a code that steers the loop: 10 jumps
											// back to the previous test, 11 to the previous
											// testcase, and 12 repeats this one. 15 advances
											// progress and leaves the testcase loop, 14 stores
											// nothing, 13 only logs a pause, and every other code
											// is stored as the testcase result.
											CReturnStatus structure2 = launcher.run(testId, testCanonicalPath, testName, testcaseId, testcaseIndex, testcaseName, testcaseParamValuesVector, testcaseMessage);
											if (structure2.getResult() == 10) {
												// z-2 followed by the outer z++ gives the previous
												// test. break leaves the testcase loop, and this
												// test still gets postRun and its attachment upload
												// below.
												z = Math.max(z - 2, -1);
												break;
											}
											if (structure2.getResult() == 11) {
												// Example: at i2=4 this gives 2, and the loop's i2++
												// makes it 3, the previous testcase; at i2=0 it
												// gives -1 and then 0. continue skips the progress
												// update at the end of the body.
												i2 = Math.max(i2 - 2, -1);
												continue;
											}
											if (structure2.getResult() == 12) {
												// i2-1 followed by i2++ runs the same testcase
												// again; continue skips the progress update.
												i2 = Math.max(i2 - 1, -1);
												continue;
											}
											if (structure2.getResult() != 14) {
												if (structure2.getResult() == 15) {
													TestResultPresetter.advanceTestcaseProgress(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z, testcaseExecutionVector, i2);
													break;
												}
												if (structure2.getResult() == 13)
													CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "pause result received !");
												else {
													// A notification is sent only for result 2 and only
													// when the per-failed-testcase option is enabled.
													// The mail carries the launcher's testcase
													// attachments and a message built from the run
													// result and the parameter values.
													if (AppContext.applicationPropsAlt.isEmailNotificationPerFailedTestcaseEnabled() && structure2.getResult() == 2) {
														Vector messageVector = launcher.getTestcaseMessageAttachments();	// attachments
														String text = TestResultPresetter.buildFailureMessage(	// message
																launcher, testcaseId, testcaseIndex, testcaseName, testcaseMessage,
																instance.categoryInfo.getSessionName(), testcaseParamValuesVector, structure2);
														new FailureNotifier(instance.categoryInfo.getOperatorEmail(), instance.categoryInfo.getFollowerEmails(), messageVector, text).send();
													}
													CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "run() updating this testcase's result with " + CUtils.resultToString(structure2.getResult()) + "...");
													TestResultPresetter.storeTestcaseResult(instance.campaignId, instance.sessionTypeId, launcher, structure2, CCalendarUtils.getTimezonedInstance().getTimeInMillis(), testId, testcaseId, true, instance.categoryMap); // record the status in the campaign session
												}
											}
										}
										// Reached for stored results, for 14 and 13, and for
										// states other than 2 and 4; codes 10, 11, 12 and 15 leave
										// the body before this point.
										TestResultPresetter.advanceTestcaseProgress(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z, testcaseExecutionVector, i2);
									}
								}
							}
							else {
								CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "no testcase to execute !");
							}

							// After the testcases, a stop request (state 4) still gets postRun and
							// the test attachment upload, then ends the test loop, so later tests
							// are not visited.
							short state;
							synchronized (instance.context.getThreadState()) {
								state = instance.context.getThreadState().getState();
							}
							if (state == 4) {
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "skipping test execution (user stopped the campaign session)");
								launcher.postRun(testId, testCanonicalPath, testName);
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
								TestResultPresetter.uploadTestAttachments(launcher, instance.campaignId, testId, instance.sessionTypeId);
								break;
							}
						}
						else {
							// preRun result 10 goes back to the previous test, as in the testcase
							// loop, after closing this one with postRun and uploading its
							// attachments.
							if (structure.getResult() == 10) {
								z = Math.max(z - 2, -1);
								launcher.postRun(testId, testCanonicalPath, testName);
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
								TestResultPresetter.uploadTestAttachments(launcher, instance.campaignId, testId, instance.sessionTypeId);
								continue;
							}
							else if (structure.getResult() == 15) {
								launcher.postRun(testId, testCanonicalPath, testName);
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
								TestResultPresetter.uploadTestAttachments(launcher, instance.campaignId, testId, instance.sessionTypeId);
								TestResultPresetter.markTestcasesDone(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z);
								TestResultPresetter.advanceTestProgress(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z);
								continue;
							}
							else if (structure.getResult() == 13)
								CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "pause result received !");
							else if (structure.getResult() == 2) {
								_now = CCalendarUtils.getTimezonedInstance();
								structure.setResult((short) 2);
								CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "prerun() failed. updating all testcase's results with FAILURE...");
								for (int i2 = 0; i2 < nbExecutableTestcases; i2 ++) {
									int testcaseId = ((CTestcaseExecution) testcaseExecutionVector.elementAt(i2)).getId();
									TestResultPresetter.storeTestcaseResult(instance.campaignId, instance.sessionTypeId, launcher, structure, _now.getTimeInMillis() + i2 * 10, testId, testcaseId, false, instance.categoryMap); // record the status in the campaign session
								}
								launcher.postRun(testId, testCanonicalPath, testName);
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
								TestResultPresetter.uploadTestAttachments(launcher, instance.campaignId, testId, instance.sessionTypeId);
								TestResultPresetter.markTestcasesDone(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z);
								TestResultPresetter.advanceTestProgress(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z);
								continue;
							}
							// Result 13 and any unlisted code fall through. Non-manual launchers
							// wait here while the state is 3, and then postRun runs below as for a
							// successful preRun.
							if (!requiredLauncherFilename.equals("tabular_manual.jar") && !requiredLauncherFilename.equals("tabular_step_manual.jar") && !requiredLauncherFilename.equals("tree_step_manual.jar") && !requiredLauncherFilename.equals("manual.jar") && !requiredLauncherFilename.equals("simple_manual.jar")) {
								synchronized (instance.context.getThreadState()) {
									if (instance.context.getThreadState().getState() == 3) {
										CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "waiting for test execution to be unpaused...");
										try {instance.context.getThreadState().wait();} // release lock for pause
										catch (InterruptedException e) {CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "exception during wait()...");}
									}
								}
							}
							synchronized (instance.context.getThreadState()) {
								instance.context.getThreadState().getState();
							}
						}
						launcher.postRun(testId, testCanonicalPath, testName);
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
						TestResultPresetter.uploadTestAttachments(launcher, instance.campaignId, testId, instance.sessionTypeId);

						// update estimated time
						if (structure.getResult() == 1 || structure.getResult() == 2) {
							// Measured from _now at the start of this test iteration to after
							// postRun and the attachment upload.
							long actualEstimatedTime = CCalendarUtils.getTimezonedInstance().getTimeInMillis() - _now.getTimeInMillis();
							long storedEstimatedTime = SqlQueryEngine.getTestEstimatedTime("" + testId);
							System.out.println("- - - - storedEstimatedTime = " + storedEstimatedTime);
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "test duration - stored=" + storedEstimatedTime + " measured=" + actualEstimatedTime);
							if (storedEstimatedTime > 0) { // weighted average: the stored value counts 4 times
								// Example: a stored 10000 ms and a measured 5000 ms give
								// (4*10000+5000)/5 = 9000 ms. With no stored value (0 or less),
								// the measurement is stored as is.
								long newEstimatedTime = (4 * storedEstimatedTime + actualEstimatedTime) / 5;
								SqlQueryEngine.updateTestEstimatedTime("" + testId, newEstimatedTime);
							}
							else
								SqlQueryEngine.updateTestEstimatedTime("" + testId, actualEstimatedTime);
						}
						TestResultPresetter.advanceTestProgress(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z);
					}
					else { // manual tests
						TestResultPresetter.advanceTestProgress(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z); // skip this test but update the cursor
					}
				}
				else { // not executed because of the parent tests
					TestResultPresetter.advanceTestProgress(instance.sessionStatus, instance.sessionTypeId, 0, testExecutionVector, z); // skip this test but update the cursor
				}
			}
		}
		// recompute test results
		TestResultPresetter.finalizeSessionResults(instance.campaignId, instance.sessionTypeId, testExecutionVector, instance.categoryMap);
		// Results are recomputed over the whole ordered vector with the final categoryMap before
		// the launchers are terminated; finishSession sets finalized again.
		instance.finalized = true;

		// Every category has a cached launcher here, since a missing one would have taken the
		// abort path. Each is terminated before its session attachments are read, uploaded and
		// deleted.
		for (int i = 0; i < instance.categoryIds.size(); i ++) {
			int categoryId = instance.categoryIds.get(i);
			CLauncher launcher = instance.cache.get(categoryId); // take the corresponding launcher
			launcher.terminate();

			//G E T  AND  U P L O A D    S E S S I O N   L E V E L   A T T A C H M E N T S
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting session message attachments...");
			Vector vector = launcher.getSessionMessageAttachments();
			if (vector != null && vector.size() > 0) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "uploading attachments to campaign session id " + instance.campaignId + "...");
				TestResultPresetter.uploadSessionAttachments(vector, instance.campaignId);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "deleting attachments...");
				launcher.deleteSessionMessageAttachments();
			}
			launcher = null;
		}
		// Removes the synchronization data written before the test loop; the count is only logged.
		int nb = SqlQueryEngine.deleteInstanceSyncId("" + instance.sessionTypeId, "0");
		if (nb > 0)
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "" + nb + " deleted synchronization data");

		//N O T   I M P L E M E N T E D   T E S T C A S E S   N O T I F I C A T I O N
		if (AppContext.applicationPropsAlt.isNotImplementedTestcaseNotificationEnabled() && observerNeedsToWarnTester) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "at least one testcase was declared as not ready for manual/automated run !");
			CUtils.showErrorMessage(
					null, 
					AppContext.localization.getTerm("warning.title.Not_ready_testcases"), 
					AppContext.localization.getTerm("warning.content.Not_ready_testcases"), 
					2);
		}

		// S E T   T H E    S E S S I O N    S T A T U S
		TestResultPresetter.updateSessionView(instance.sessionStatus, instance.sessionMode, 0, instance.context.getCategory().getSessionDescriptor());
		// The last step on the normal path: it sets the stop state, notifies, and records
		// statistics for unmonitored sessions.
		finishSession();
	}

	/**
	 * Only a positive id from updateSessionGeneratedSut replaces the session's SUT id, name and
	 * version; 0 or a negative value leaves the details unchanged. It is called for each launcher
	 * that reports getSutMustBeCreated, so a later launcher's SUT overwrites an earlier one's.
	 */
	private void registerSut(CLauncher launcher, int sutId) {
		int newSutId = SqlQueryEngine.updateSessionGeneratedSut("" + instance.campaignId, "" + sutId, launcher.getSutName(), launcher.getSutVersion());
		if (newSutId > 0) {
			instance.context.getCategory().getSessionData().getSessionDetails().setSutId(newSutId);
			instance.context.getCategory().getSessionData().getSessionDetails().setSutName(launcher.getSutName());
			instance.context.getCategory().getSessionData().getSessionDetails().setSutVersion(launcher.getSutVersion());
		}
	}

	/**
	 * Shared end of all three exit paths of the constructor. It resets progress to 0 and records
	 * statistics when the session is not monitored. It then sets state 4 and calls notify while
	 * holding the thread-state lock, which wakes one thread waiting on that object; the garbage
	 * collection request comes last.
	 */
	private void finishSession() {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "ending test execution...");
		instance.sessionInfo.getProgress().setValue(0L);
		if (!instance.monitored) recordStatistics();
		synchronized (instance.context.getThreadState()) {
			instance.context.getThreadState().setState((short) 4);
			instance.context.getThreadState().notify();
		}
		instance.finalized = true;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "*** forced garbage collection ***");
		System.gc();
	}
	
	private void recordStatistics() {
		// One statistics query per category, keyed by campaign, category, agent and session mode;
		// a session with three categories calls addResultsStats three times.
		for (int i = 0; i < instance.categoryIds.size(); i ++) {
			int categoryId = instance.categoryIds.get(i);
			CResultsStats statsComplement = CConversionUtils.jsonToResultsStats((SqlQueryEngine.getInstanceTestcasesStats("" + instance.campaignId, "" + categoryId, "" + instance.agentId, "" + instance.sessionMode)));
			instance.sessionInfo.addResultsStats(statsComplement);
	    }
	}

	// returns true when the test must be executed; otherwise the test gets the status chosen by the parent failed/unknown options
	private boolean shouldRunTest(int testId, CTestExecution testExecution, CLauncher launcher) {
		boolean observerNeedsToWarnTester = false;
		ArrayList parentTests = new ArrayList();
		// Parents come from instance.testcaseMap through fillParentTests. Each parent's status is
		// looked up in categoryMap; when the entry is missing, unboxing null throws, the exception
		// is swallowed, and the status stays at the default 1.
		TestResultPresetter.fillParentTests(instance.testcaseMap, parentTests, testId);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "parents of " + testId + " are " + parentTests);
		for (int i = 0; i < parentTests.size(); i ++) {
			int parentId = (Integer) parentTests.get(i);
			short parentTestStatus = 1;
			try {parentTestStatus = (Short) instance.categoryMap.get(parentId);}
			catch (Exception e) {}
			// The first failed parent decides at once using nbAttempts: 1 runs the test, 2 presets
			// it as failed (2), 3 presets it as status 6, and any other value runs it. Later
			// parents are not checked.
			if (parentTestStatus == 2) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "at least one of the parent tests (" + parentId + ") has failed");
				switch (instance.nbAttempts) {
					case 1:
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent failed option: executing test " + testId);
						return true;
					case 2:
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent failed option: set as failed test " + testId);
						TestResultPresetter.presetTestResult(instance.campaignId, instance.sessionTypeId, testId, (short) 2, testExecution, launcher, instance.categoryMap);
						return false;
					case 3:
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent failed option: set as unknown test " + testId);
						TestResultPresetter.presetTestResult(instance.campaignId, instance.sessionTypeId, testId, (short) 6, testExecution, launcher, instance.categoryMap);
						return false;
					default:
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "impossible to use the parent failed option");
						return true;
				}
			} else if (parentTestStatus == 6) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "at least one of the parent tests (" + parentId + ") has the status unknown");
				observerNeedsToWarnTester = true;
			}
		}
		// With an unknown parent and no failed one, nbRetries picks the outcome the same way: 1 or
		// any unlisted value runs the test, 2 presets it as failed, and 3 presets it as status 6.
		if (observerNeedsToWarnTester) {
			switch (instance.nbRetries) {
				case 1:
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent unknown option: executing test " + testId);
					return true;
				case 2:
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent unknown option: set as failed test " + testId);
					TestResultPresetter.presetTestResult(instance.campaignId, instance.sessionTypeId, testId, (short) 2, testExecution, launcher, instance.categoryMap);
					return false;
				case 3:
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent unknown option: set as not executed test " + testId);
					TestResultPresetter.presetTestResult(instance.campaignId, instance.sessionTypeId, testId, (short) 6, testExecution, launcher, instance.categoryMap);
					return false;
				default:
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "impossible to use the parent unknown option");
					return true;
			}
		}
		// No parents, or only parents with statuses other than 2 and 6, means the test runs.
		return true;
	}
}
