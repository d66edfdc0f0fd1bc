/*
 * Runs one agent instance's share of a campaign session from setup to cleanup, entirely inside the
 * InstanceSessionThread constructor. It reads the run configuration and the stored attribute,
 * parameter and asset data, then hands all of it to a CLauncher loaded for context.projectName.
 * Tests whose asset rule fails are preset as NOT_EXECUTABLE, and the run can optionally be trimmed
 * to testcases not yet executed. After initialize, each test goes through preRun, then run for
 * each testcase, then postRun, and result codes can move back or forward through the test and
 * testcase lists while TestResultPresetter stores results. Other threads share state through the
 * CampaignSessionThread context fields and the thread state monitor, which this thread waits on
 * while the state is 3 and sets to 4 with notify at the end.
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
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Holds nothing but the shared context; the constructor performs the whole run on the calling
 * thread, so creating an instance blocks until this instance's part of the session has ended.
 */
class InstanceSessionThread {

    /**
     * Shared session object that supplies the configuration and ids and receives the
     * not-executable and executed id vectors, the immediate results map, the parent map and the
     * finalizationCompleted flag written throughout the run.
     */
    final CampaignSessionThread context;

    /**
     * Expects a context whose runConfig, sessionContext, instanceContext, ids and projectName are
     * already set, because they are dereferenced from the first statements on without checks.
     */
    InstanceSessionThread(CampaignSessionThread fi) {
        context = fi;

        // Logs whether this work runs on the Swing event dispatch thread; the loops further down
        // sleep and wait on a monitor, which would block the GUI if done on that thread.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "==> CInstanceSessionThread (parallel) running from EDT: " + SwingUtilities.isEventDispatchThread());

        // -------------------------------------------------------------------------------------------------------------
        // get the sut id, name and version
        // -------------------------------------------------------------------------------------------------------------
        int sut_id = context.runConfig.getSutId();
        String sut_name = context.runConfig.getSutName();
        String sut_version = context.runConfig.getSutVersion();

        // get the operator name and email
        String operatorName = context.runConfig.getOperatorName();
        String operatorEmail = context.runConfig.getOperatorEmail();
        Vector ccEmails = context.runConfig.getFollowerEmails();

        // get the json representation of the attributes of the campaign session
        String jsonAttributesStr = context.paused ? SqlQueryEngine.getScheduledSessionTestAttributeValues("" + context.campaignSessionId) : SqlQueryEngine.getSessionTestAttributeValues("" + context.campaignSessionId);
        // Attribute values come from the scheduled-session query when context.paused is true and
        // from the regular session query otherwise; the resulting map is read by test id when
        // preRun is called.
        HashMap attributesHashMap = CConversionUtils.jsonToHashmapTestAttributes(jsonAttributesStr);

        // get the json representation of the testcase params values of the campaign session
        String jsonParamsStr = context.paused ? SqlQueryEngine.getScheduledSessionTestcaseParamValues("" + context.campaignSessionId) : SqlQueryEngine.getSessionTestcaseParamValues("" + context.campaignSessionId);
        // Parameter values follow the same paused switch, and this map is read by testcase id just
        // before each run call, replacing the test attributes held in paramsForThisTest.
        HashMap paramsHashMap = CConversionUtils.jsonToHashmapTestcaseParams(jsonParamsStr);

        // get the json representation of the testcase assets tables of the campaign session
        HashMap assetsHashMap = new HashMap();
        HashMap minAssetsHashMap = new HashMap();
        // Both asset maps start empty and are filled only when the campaign has at least one test
        // id, with the id vector joined into one delimited string for each of the two queries.
        if (context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestIdVector().size() > 0) {
            // assetsHashMap maps a test id to a CIdArrayDescriptor whose idArray lists required
            // asset ids, and minAssetsHashMap maps a test id to a CIdDescriptor whose id is passed
            // as the minimum asset count in the asset check.
            assetsHashMap = CConversionUtils.jsonToHashmapIdIdArray(SqlQueryEngine.getTestAssets(CConversionUtils.vectorToDelimitedString(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestIdVector())));
            minAssetsHashMap = CConversionUtils.jsonToHashmapIdId(SqlQueryEngine.getTestAssetRule(CConversionUtils.vectorToDelimitedString(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestIdVector())));
        }

        // get the json string of the assets of the campaign session
        String jsonStrAssetsOfCategory = SqlQueryEngine.getSessionAssets("" + context.campaignSessionId);
        // The session asset map is looked up with context.campaignSessionId; when that entry is
        // absent, assetsOfCategory stays null and categoryAssetIds ends up empty.
        Map assetsOfCategoryHashMap = CConversionUtils.jsonHashtableToIntegerCIdAndNameHashtable(jsonStrAssetsOfCategory);
        Vector assetsOfCategory = (Vector) assetsOfCategoryHashMap.get(context.campaignSessionId);

        context.categoryAssetIds = new Vector();
        if (assetsOfCategory != null) {
            for (Object assetOfCategory : assetsOfCategory) {
                CIdAndNameDescriptor myAssetOfCategoryDescriptor = (CIdAndNameDescriptor) assetOfCategory;
                context.categoryAssetIds.add(myAssetOfCategoryDescriptor.id);
            }
        }

        // initialize the vector of tests set as NOT_EXECUTABLE
        context.notExecutableTestIds = new Vector();

        // initialize the testcase id vectors
        context.notExecutableTestcaseIds = new Vector();
        // These vectors are replaced with new objects, not cleared, so the ones built here are
        // what the asset check, the filter and the main loop below work on.
        context.executedTestcaseIds = new Vector();
        context.notExecutedTestcaseIds = new Vector();

        // clear the hastable of immediate test results
        context.immediateTestResults = new HashMap();

        // A null result means no launcher was found for context.projectName; the thread state is
        // then set to 4 and notified, finalizationCompleted is set and an error dialog shown, and
        // the constructor returns without calling endExecution.
        CLauncher launcher = TestResultPresetter.loadLauncher(context.projectName, null);
        if (launcher == null) {
            // The state change and notify happen while holding the thread state monitor, which
            // Object.notify requires; without it an IllegalMonitorStateException would be thrown.
            synchronized (context.sessionContext.getThreadState()) {
                context.sessionContext.getThreadState().setState((short) 4);
                context.sessionContext.getThreadState().notify();
            }

            context.finalizationCompleted = true;

            CUtils.showErrorMessage(null, "couldn't run the session", "launcher <b>" + context.projectName + "</b> not found", 2);

            return;
        }

        // initialize the xagent<->agent instance communication
        launcher.setXAgentInstanceThread(context);

        // initialize the launcher with the necessary data
        launcher.setContext(context.runConfig.getSessionContext());
        launcher.setIntroduction(context.runConfig.getSessionIntroduction());
        launcher.setConclusion(context.runConfig.getSessionConclusion());
        launcher.setMaxSizeAttachments(AppContext.applicationPropsAlt.getAttachmentsTestExecutionAttachmentMaxSize());
        launcher.setConfiguration(context.sessionContext.getSessionData().getCampaign().getExecutionData().getConfiguration());
        launcher.setCampaignSessionAndInstanceId(context.campaignSessionId, context.runConfig.getSessionName(), context.instanceId);
        launcher.setSutId(sut_id);
        launcher.setSutName(sut_name);
        launcher.setSutVersion(sut_version);
        launcher.setOperatorName(operatorName);
        launcher.setOperatorEmail(operatorEmail);
        launcher.setCcEmailVector(ccEmails);
        launcher.setRequirementType(AppContext.requirementConnectorTypes);
        launcher.setBugtrackingType(AppContext.bugTrackingConnectorTypes);
        launcher.setCampaignSessionAttachments(context.runConfig.getAttachments());
        launcher.setCampaignSessionAssets(context.runConfig.getAssets());

        // save and filter the test execution vector
        Vector testExecutionVector = context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestExecutionVector();
        // filterTestExecutions returns the tests kept for this launcher; their count becomes the
        // progress bar's test count and they are appended to the campaign's testcase execution
        // vector.
        Vector keptTestExecutionVector = TestResultPresetter.filterTestExecutions(testExecutionVector, launcher, context.projectName, context.sessionContext);
        context.instanceContext.getProgress().setTestCount(keptTestExecutionVector.size());
        // The launcher itself is then given testExecutionVector, the same vector that the asset
        // check, the not-yet-executed filter and the main test loop below go through, rather than
        // the kept vector.
        context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseExecutionVector().addAll(keptTestExecutionVector);

        // pass the test execution vector to the launcher
        launcher.setTestExecutionVector(testExecutionVector);

        // initialize the list of vectors of test ids and testcases ids to run
        launcher.setTestIdVector(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestIdVector());
        launcher.setTestcaseIdVector(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseIdVector());
        launcher.setTestIdTestcaseIdVectorHashmap(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestIdTestcaseIdVectorHashmap());
        launcher.setTestAttachmentsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestAttachments());
        launcher.setTestAssetsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestAssets());

        // set the different defect tables (current session versus other sessions)
        for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
            // Defect tables for other sessions and for the current session are set once per
            // bug-tracking connector index, from 0 to nbConnectors minus 1; with no connectors
            // nothing is set.
            launcher.setTestDefectsInOtherSessionsHashtable(i, context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestDefectsInOtherSessions(i));
            launcher.setTestDefectsInCurrentSessionHashtable(i, context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestDefectsInCurrentSession(i));
        }

        // initialize the list of hashtables
        launcher.setTestcaseAttachmentsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseAttachments());
        // Testcase message attachments come from the instance context, while the other tables in
        // this block come from the campaign execution data.
        launcher.setTestcaseMessageAttachmentsHashtable(context.instanceContext.getAttachments());

        // prerequisites, descriptions, steps and editor types
        launcher.setTestPrerequisiteLinkedHashMap(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestPrerequisites());
        launcher.setTestDescriptionLinkedHashMap(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestDescriptions());
        launcher.setTestcaseDescriptionLinkedHashMap(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseDescriptions());
        launcher.setTestcaseStepsLinkedHashMap(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseSteps());
        launcher.setTestcaseEditorTypeLinkedHashMap(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseEditorTypes());

        // custom fields
        launcher.setTestBooleanCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestBooleanCustomFields());
        launcher.setTestIntegerCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestIntegerCustomFields());
        launcher.setTestStringCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestStringCustomFields());
        launcher.setTestHtmlCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestHtmlCustomFields());
        launcher.setTestStringChoiceCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestStringChoiceCustomFields());

        launcher.setTestcaseBooleanCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseBooleanCustomFields());
        launcher.setTestcaseIntegerCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseIntegerCustomFields());
        launcher.setTestcaseStringCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseStringCustomFields());
        launcher.setTestcaseHtmlCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseHtmlCustomFields());
        launcher.setTestcaseStringChoiceCustomFieldsHashtable(context.sessionContext.getSessionData().getCampaign().getExecutionData().getTestcaseStringChoiceCustomFields());

        // SUT custom fields are read from runConfig, unlike the test and testcase custom fields
        // above, which come from the campaign execution data.
        launcher.setSutBooleanCustomFieldsVector(context.runConfig.getSutBooleanCustomFields());
        launcher.setSutIntegerCustomFieldsVector(context.runConfig.getSutIntegerCustomFields());
        launcher.setSutStringCustomFieldsVector(context.runConfig.getSutStringCustomFields());
        launcher.setSutHtmlCustomFieldsVector(context.runConfig.getSutHtmlCustomFields());
        launcher.setSutStringChoiceCustomFieldsVector(context.runConfig.getSutStringChoiceCustomFields());

        // attributes and param values
        launcher.setTestAttributeValuesHashMap(attributesHashMap);
        launcher.setTestcaseParamValuesHashMap(paramsHashMap);

        // get the list of testcases already set as NOT_EXECUTABLE
        String strJsonTestcaseIdVector = SqlQueryEngine.getSessionTestcasesWithStatus("" + context.campaignSessionId, "" + context.projectId, "" + context.instanceId, "4");
        // Status "4" selects the testcases already stored as NOT_EXECUTABLE for this session,
        // project and instance; this query result replaces the vector created above, and the asset
        // check adds to the same object after it is handed to the launcher.
        context.notExecutableTestcaseIds = CConversionUtils.jsonIdListToIntegerVector(strJsonTestcaseIdVector);
        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "Testcases currently set as NOT_EXECUTABLE (before checking the asset rules): " + context.notExecutableTestcaseIds);

        // pass the list of not executable testcases to the launcher
        launcher.setNotExecutableTestcaseIdVector(context.notExecutableTestcaseIds);

        // check the assets required by the campaign session
        for (int j = 0; j < testExecutionVector.size(); j++) {
            boolean atLeastOneTestcaseToExecute = false;

            // Every test is checked here, including any that the not-yet-executed filter may
            // remove later, so asset-rule presets are written before that filter runs.
            CTestExecution te = (CTestExecution) testExecutionVector.get(j);
            int test_id = te.getId();
            Vector testcaseExecutionVector = te.getTestcaseExecutionVector();

            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "#cat ses thread#  ", "checking if test " + test_id + " is executable in regards to asset rules...");

            // check if the mustHave assets are there
            ArrayList requiredAssets = new ArrayList();
            // A test absent from assetsHashMap keeps the empty list, so only the session assets
            // and the minimum count decide its outcome.
            CIdArrayDescriptor oAsset = (CIdArrayDescriptor) assetsHashMap.get(test_id);
            if (oAsset != null) {
                requiredAssets = oAsset.idArray;
            }
            // A new list is built from categoryAssetIds for each test, so hasRequiredAssets gets
            // its own list of the session's asset ids instead of the shared vector.
            ArrayList myAssetsForSession = new ArrayList(context.categoryAssetIds);
            short minAssetsRequired = (short) ((CIdDescriptor) minAssetsHashMap.get(test_id)).id;

            // When the rule fails, the test id goes into notExecutableTestIds, which the main loop
            // uses to skip the test, and each of its testcases is added to
            // notExecutableTestcaseIds and preset with status 4 and one explanatory execution
            // step.
            if (TestResultPresetter.hasRequiredAssets(requiredAssets, myAssetsForSession, minAssetsRequired) == false) {
                // preset the test as NOT_EXECUTABLE
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "presetting the test " + test_id + " as NOT_EXECUTABLE (missing required assets)...");
                context.notExecutableTestIds.add(test_id);

                for (int k = 0; k < testcaseExecutionVector.size(); k++) {
                    CTestcaseExecution tce = (CTestcaseExecution) testcaseExecutionVector.get(k);

                    int testcase_id = tce.getId();

                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "presetting the testcase " + testcase_id + " as NOT_EXECUTABLE (missing required assets)...");
                    context.notExecutableTestcaseIds.add(testcase_id);

                    Vector executionSteps = new Vector();
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 4, "Not executable because the test or the session is [b]missing some required assets[/b])."));
                    // Each testcase preset reads the current timezoned time anew, so testcases
                    // preset in sequence get their own timestamps.
                    TestResultPresetter.presetTestcaseResult(context.campaignSessionId, context.instanceId, new CReturnStatus((short) 4, executionSteps), testcase_id, CCalendarUtils.getTimezonedInstance().getTimeInMillis());
                }

                // consolidate presets at test level
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "consolidating presets at test " + test_id + " level...");
                // Consolidation runs only after all testcases of the test were preset, and it
                // receives immediateTestResults, the map that shouldExecuteTest later reads for
                // parent results.
                TestResultPresetter.consolidateTestResult(context.campaignSessionId, context.instanceId, CCalendarUtils.getTimezonedInstance().getTimeInMillis(), test_id, context.immediateTestResults);
            }
        }

        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "Testcases currently set as NOT_EXECUTABLE (after checking the asset rules): " + context.notExecutableTestcaseIds);

        // keep only the testcases not yet executed if asked so
        if (context.runConfig.enabled) {
            // get the list of testcases not yet executed
            String strJsonTestcaseIdVector2 = SqlQueryEngine.getSessionTestcasesWithStatus("" + context.campaignSessionId, "" + context.projectId, "" + context.instanceId, "0");
            // Status "0" selects the testcases not yet executed; any testcase not in this list is
            // removed from its test below, and tests left empty are removed too.
            context.notExecutedTestcaseIds = CConversionUtils.jsonIdListToIntegerVector(strJsonTestcaseIdVector2);

            // filter the test execution vector
            for (int j = 0; j < testExecutionVector.size(); j++) {
                // check if there is at least one testcase to execute
                boolean atLeastOneTestcaseToExecute = false;

                CTestExecution te = (CTestExecution) testExecutionVector.get(j);
                Vector testcaseExecutionVector = te.getTestcaseExecutionVector();

                for (int k = 0; k < testcaseExecutionVector.size(); k++) {
                    CTestcaseExecution tce = (CTestcaseExecution) testcaseExecutionVector.get(k);
                    int testcaseId = tce.getId();

                    // if the testcase doesn't appear in the list of testcases to run
                    if (!context.notExecutedTestcaseIds.contains(testcaseId)) {
                        // remove the testcase from the execution vector
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "removing testcase " + testcaseId + " from execution vector");
                        // Removing at k shifts the next testcase into slot k, so k is stepped back
                        // and the loop's increment returns to the same slot; for example, removing
                        // index 2 sets k to 1, and the next pass reads the item now at index 2.
                        testcaseExecutionVector.remove(k);
                        k--;
                    } else {
                        atLeastOneTestcaseToExecute = true;
                    }
                }

                // if there is no testcase left to execute
                if (atLeastOneTestcaseToExecute == false) {
                    // remove the test from the execution vector
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "removing parent test from execution vector");
                    // A test whose testcases were all removed, or that had none, is removed the
                    // same way, and stepping j back keeps the following test from being skipped.
                    testExecutionVector.remove(j);
                    j--;
                }
            }
        }

        // Reached when the campaign had no tests or the filter removed all of them; the launcher
        // is never initialized on this path, and endExecution still runs so the state becomes 4.
        if (testExecutionVector.size() == 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "-----------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "THERE IS NO TEST TO RUN IN THIS SESSION/CATEGORY/AGENT/INSTANCE !");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "-----------------------------------------------------------------");

            // display the message only when the session is ran manually, not when it's started automatically
            if (context.stopOnFailure) {
                // This dialog is shown only when context.stopOnFailure is true; either way the
                // session is then marked finalized.
                CUtils.showErrorMessage(null, "Execution of the testcases not yet executed",
                        "GOOD NEWS !",
                        "There is no more testcases to run" +
                        " with the launcher <b>" + context.projectName +
                        "</b> in this session", 2);
            }

            // set the session as terminated
            context.finalizationCompleted = true;

            keptTestExecutionVector = null;
            endExecution();

            return;
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "clearing session message attachments...");
        // Session message attachments are cleared before initialize, and on every exit path below
        // they are read after terminate, uploaded, then deleted.
        launcher.clearSessionMessageAttachments();

        // initialize the launcher
        CReturnStatus aCRS = launcher.initialize(sut_id, sut_name, sut_version);
        // Only an initialize result of 1 lets the run go on; any other result takes a closing
        // sequence: results finalized, sync rows deleted, launcher terminated, session attachments
        // uploaded and deleted, then endExecution.
        if (aCRS.getResult() == 1) {
        } else if (aCRS != null) {
            TestResultPresetter.finalizeSessionResults(context.campaignSessionId, context.instanceId, testExecutionVector, context.immediateTestResults);
            context.finalizationCompleted = true;

            // delete the entries in the synchro table generated for this campaign session
            int res = SqlQueryEngine.deleteInstanceSyncId("" + context.instanceId, "" + context.projectId);
            if (res > 0) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "" + res + " deleted synchronization data");
            }

            launcher.terminate();

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting session message attachments...");
            // Attachments are read only after terminate and are deleted only after a non-empty
            // vector has been uploaded to the campaign session.
            Vector sessionMessageAttachmentVector = launcher.getSessionMessageAttachments();
            if (sessionMessageAttachmentVector != null && sessionMessageAttachmentVector.size() > 0) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "uploading attachments to campaign session id " + context.campaignSessionId + "...");
                TestResultPresetter.uploadSessionAttachments(sessionMessageAttachmentVector, context.campaignSessionId);

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "deleting attachments...");
                launcher.deleteSessionMessageAttachments();
            }

            testExecutionVector = null;
            keptTestExecutionVector = null;

            endExecution();

            return;
        }

        // the tabular and tree step manual launchers handle the GUI themselves
        if (context.projectName.equals("tabular_manual.jar") || context.projectName.equals("tabular_step_manual.jar") || context.projectName.equals("tree_step_manual.jar")) {
            launcher.displayGui();

            while (launcher.isReadyToBeFinalized() == false) {
                CUtils.sleep(400);
            }

            TestResultPresetter.finalizeSessionResults(context.campaignSessionId, context.instanceId, testExecutionVector, context.immediateTestResults);
            context.finalizationCompleted = true;

            launcher.terminate();

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting session message attachments...");
            Vector sessionMessageAttachmentVector = launcher.getSessionMessageAttachments();
            if (sessionMessageAttachmentVector != null && sessionMessageAttachmentVector.size() > 0) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "uploading attachments to campaign session id " + context.campaignSessionId + "...");
                TestResultPresetter.uploadSessionAttachments(sessionMessageAttachmentVector, context.campaignSessionId);

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "deleting attachments...");
                launcher.deleteSessionMessageAttachments();
            }

            testExecutionVector = null;
            keptTestExecutionVector = null;

            endExecution();

            return;
        }

        // if the context launcher warned that it doesn't provide an SUT and that one must be automatically created
        boolean notReady = false;
        // When the launcher says a SUT must be created, saveSutInfo stores the launcher's SUT name
        // and version for the session; this is done after initialize has returned 1.
        if (launcher.getSutMustBeCreated()) {
            saveSutInfo(launcher, sut_id);
        }

        // get the map between a test execution ID and all the IDs of its parent(s)
        context.parentTestsMap = CConversionUtils.jsonToHashmapIdIdArray(SqlQueryEngine.getTestDependencies());

        // log the first test that is going to run
        if (testExecutionVector.size() > 0) {
            // With instanceFlags 1 the sync row records the first test id; with 2 it records the
            // first testcase id of the first test, or "0" when that test has no testcases; other
            // values insert no row.
            if (context.instanceFlags == 1) {
                int firstTestIdInformationRelatedToFirst = ((CTestExecution) testExecutionVector.get(0)).getId();
                SqlQueryEngine.insertInstanceCategorySyncId("" + context.instanceId, "" + context.projectId, "" + firstTestIdInformationRelatedToFirst);
            } else if (context.instanceFlags == 2) {
                if (((CTestExecution) testExecutionVector.get(0)).getTestcaseExecutionVector().size() > 0) {
                    int firstTestcaseIdInformationRelatedToFirst = ((CTestcaseExecution) ((CTestExecution) testExecutionVector.get(0)).getTestcaseExecutionVector().get(0)).getId();
                    SqlQueryEngine.insertInstanceCategorySyncId("" + context.instanceId, "" + context.projectId, "" + firstTestcaseIdInformationRelatedToFirst);
                } else {
                    SqlQueryEngine.insertInstanceCategorySyncId("" + context.instanceId, "" + context.projectId, "0");
                }
            }
        }

        // update the information about the agent instance running the test
        TestResultPresetter.updateInstanceInfo(context.sessionContext.getThreadState(), context.instanceFlags, context.campaignSessionId, context.projectId, context.instanceId);

        // iterate through the test execution vector
        for (int j = 0; j < testExecutionVector.size(); j++) {
            // These guards keep j between 0 and size minus 1 before get(j); the go-back branches
            // never set j below -1, which the loop's increment turns into 0.
            if (j < 0) {
                j = 0;
            }
            if (j >= testExecutionVector.size()) {
                j = testExecutionVector.size() - 1;
            }

            // Taken at the start of the test iteration, so the measured duration below covers
            // preRun, all testcases, postRun and the attachment upload.
            Calendar lStartTime = CCalendarUtils.getTimezonedInstance();

            // get all the test info
            CTestExecution currentTestExecution = (CTestExecution) testExecutionVector.get(j);
            int test_id = currentTestExecution.getId();
            String test_can = currentTestExecution.getCanonicalPath();
            String test_nam = currentTestExecution.getName();
            String test_adi = currentTestExecution.getAdditionalInfo();

            // if the test must be skipped because it was pre-set
            if (context.notExecutableTestIds.contains(test_id)) {
                // A test preset by the asset check is only traced on this branch; no preRun,
                // postRun or progress advance happens for it.
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "skipping test " + test_id + " (already set as NOT_EXECUTABLE)...");
            } else if (shouldExecuteTest(test_id, currentTestExecution, launcher) == false) {
                // shouldExecuteTest returns false only after it has stored a preset result for the
                // test, so only the progress needs advancing here.
                TestResultPresetter.advanceTestProgress(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j);
            } else {
                // The running test is recorded together with the current number of local threads
                // in the session data.
                TestResultPresetter.updateRunningTest(context.sessionContext.getThreadState(), context.instanceFlags, context.campaignSessionId, context.projectId, test_id, context.sessionContext.getSessionData().getLocalThreads().size());

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "clearing test message attachments...");

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "==> executing test " + test_id + ":" + test_can + ":" + test_nam + "...");

                Vector testcaseExecutionVector = currentTestExecution.getTestcaseExecutionVector();
                int n_testcase = testcaseExecutionVector.size();

                // pre-run, call the "prerun()"
                Vector paramsForThisTest = (attributesHashMap.get(test_id) != null ? (Vector) attributesHashMap.get(test_id) : new Vector());
                CReturnStatus crs = launcher.preRun(test_id, test_can, test_nam, paramsForThisTest, test_adi);

                // if prerun is successful, call "run()" method
                CReturnStatus crs2;
                // A preRun result of 1 runs the testcases; any other result goes to the else
                // branch further down. crs2 starts at 0 and then holds only the latest run()
                // result.
                if (crs.getResult() == 1) {
                    crs2 = new CReturnStatus((short) 0);
                    if (n_testcase > 0) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "" + n_testcase + " testcase(s) to execute !");

                        for (int k = 0; k < n_testcase; k++) {
                            // Result 11 at the first testcase leaves k at -2; the increment after
                            // continue gives -1, and this guard resets it to 0, so the first
                            // testcase runs again.
                            if (k < 0) {
                                k = 0;
                            }
                            if (k >= n_testcase) {
                                k = n_testcase - 1;
                            }

                            CTestcaseExecution currentTestcaseExecution = (CTestcaseExecution) testcaseExecutionVector.elementAt(k);

                            int testcase_id = currentTestcaseExecution.getId();
                            int testcase_index = currentTestcaseExecution.getIndex();
                            String testcase_nam = currentTestcaseExecution.getName();
                            String testcase_adi = currentTestcaseExecution.getAdditionalInfo();

                            // skip testcases set as NOT_EXECUTABLE
                            if (context.notExecutableTestcaseIds.contains(testcase_id)) {
                                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "skipping testcase " + testcase_id + " (already set as NOT_EXECUTABLE)...");
                            } else {
                                TestResultPresetter.updateRunningTestcase(context.sessionContext.getThreadState(), context.instanceFlags, context.campaignSessionId, context.projectId, testcase_id, context.sessionContext.getSessionData().getLocalThreads().size());

                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "==> executing testcase index " + testcase_index + " (id=" + testcase_id + ")...");

                                // pause the test execution if the state requires so
                                if (context.projectName.equals("tabular_manual.jar") || context.projectName.equals("tabular_step_manual.jar") || context.projectName.equals("tree_step_manual.jar") || context.projectName.equals("manual.jar") || context.projectName.equals("simple_manual.jar")) {
                                } // do not pause with manual launcher
                                else {
                                    // For launchers outside the manual list, state 3 makes this
                                    // thread wait on the thread state monitor until another thread
                                    // notifies it; an interrupt is only traced, and the state is
                                    // read again just below.
                                    synchronized (context.sessionContext.getThreadState()) {
                                        if (context.sessionContext.getThreadState().getState() == 3) {
                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "waiting for test execution to be unpaused...");
                                            try {
                                                context.sessionContext.getThreadState().wait();
                                            } catch (InterruptedException ex) {
                                                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "exception during wait()...");
                                            }
                                        }
                                    }
                                }

                                // The state is copied once under the monitor, so the checks that
                                // follow all work from the same value.
                                short localState;
                                synchronized (context.sessionContext.getThreadState()) {
                                    localState = context.sessionContext.getThreadState().getState();
                                }

                                // stop the session if the user asked so
                                if (localState == 4) {
                                    // State 4 leaves the testcase loop; the state is then read
                                    // again after the loop, and if it is still 4, the test loop
                                    // ends as well.
                                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "skipping testcase execution (user stopped the campaign session)");
                                    break;
                                }

                                // The testcase is run only in state 2; in any other state except 4
                                // it is not run, but its progress is still advanced at the end of
                                // the iteration.
                                if (2 == localState) {
                                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "clearing testcase message attachments...");
                                    // clear the content of the testcase message attachments
                                    launcher.clearTestcaseMessageAttachments();

                                    // paramsForThisTest now holds this testcase's parameter values
                                    // instead of the test attributes, and the failure e-mail below
                                    // reports these same values.
                                    paramsForThisTest = (paramsHashMap.get(testcase_id) != null ? (Vector) paramsHashMap.get(testcase_id) : new Vector());

                                    // run the testcase
                                    crs2 = launcher.run(test_id, test_can, test_nam, testcase_id, testcase_index, testcase_nam, paramsForThisTest, testcase_adi);

                                    // Results 10, 11, 12 and 15 are navigation requests and are
                                    // not stored; 13 is only traced, 14 is ignored, and every
                                    // other result is stored right away.
                                    if (crs2.getResult() == 10) {
                                        // go back to the previous test
                                        if (j >= 0) {
                                            // Result 10 asks for the previous test. j drops by 2
                                            // here, the testcase loop is left, and the outer
                                            // loop's j++ leaves a net step of -1. From the first
                                            // test, j becomes -1, then 0 after the increment, so
                                            // the first test runs again.
                                            j = Math.max(j - 2, -1);
                                        }
                                        break;
                                    } else if (crs2.getResult() == 11) {
                                        // go back to the previous testcase
                                        if (k >= 0) {
                                            // k minus 2 plus the increment after continue gives a
                                            // net step of -1, so the previous testcase runs; from
                                            // k=3 the next pass uses k=2. The continue also skips
                                            // this iteration's progress update.
                                            k = k - 2;
                                        }
                                        continue;
                                    } else if (crs2.getResult() == 12) {
                                        // run the same testcase again
                                        if (k >= 0) {
                                            // k minus 1 plus the increment after continue gives
                                            // the same k, so this testcase runs again, again
                                            // without a progress update.
                                            k = k - 1;
                                        }
                                        continue;
                                    } else if (crs2.getResult() == 15) {
                                        // move on to the next test
                                        TestResultPresetter.advanceTestcaseProgress(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j, testcaseExecutionVector, k);
                                        // Progress is advanced for the current testcase before
                                        // leaving the loop, and the remaining testcases of this
                                        // test are not run; the test still gets the state check
                                        // and postRun below.
                                        break;
                                    } else if (crs2.getResult() == 13) {
                                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "pause result received !");
                                    } else if (crs2.getResult() != 14) {

                                        // after each failure, send an email
                                        if (AppContext.applicationPropsAlt.isEmailNotificationPerFailedTestcaseEnabled() && crs2.getResult() == 2) {
                                            Vector messageAttachments = launcher.getTestcaseMessageAttachments();
                                            String failureMessage = TestResultPresetter.buildFailureMessage(launcher, testcase_id, testcase_index, testcase_nam, testcase_adi, context.runConfig.getSessionName(), paramsForThisTest, crs2);
                                            FailureNotifier fn = new FailureNotifier(context.runConfig.getOperatorEmail(), context.runConfig.getFollowerEmails(), messageAttachments, failureMessage);
                                            fn.send();
                                        }

                                        // immediatly store the testcase's result
                                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "run() updating this testcase's result with " + CUtils.resultToString(crs2.getResult()) + "...");
                                        // The result is stored with the flag true, where the
                                        // preRun failure path passes false, and with
                                        // immediateTestResults, the map that shouldExecuteTest
                                        // reads for parent results.
                                        TestResultPresetter.storeTestcaseResult(context.campaignSessionId, context.instanceId, launcher, crs2, CCalendarUtils.getTimezonedInstance().getTimeInMillis(), test_id, testcase_id, true, context.immediateTestResults);
                                    }
                                }

                               // Reached for each testcase that is not NOT_EXECUTABLE and did not
                               // break or continue, including testcases not run because the state
                               // was not 2.
                               TestResultPresetter.advanceTestcaseProgress(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j, testcaseExecutionVector, k);
                            }
                        }
                    } else {
                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "no testcase to execute !");
                    }

                        // The state is read again after the testcases; on 4 this branch calls
                        // postRun and uploads the test attachments itself, because break leaves
                        // the test loop before the common postRun further down.
                        short localState;
                        synchronized (context.sessionContext.getThreadState()) {
                            localState = context.sessionContext.getThreadState().getState();
                        }

                        if (4 == localState) {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "skipping test execution (user stopped the campaign session)");
                            launcher.postRun(test_id, test_can, test_nam);
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
                            TestResultPresetter.uploadTestAttachments(launcher, context.campaignSessionId, test_id, context.instanceId);
                            break;
                        }
                } // otherwise handle the prerun result
                else {
                    // preRun result 10 steps back one test like the run() case: j minus 2 plus the
                    // loop increment gives j minus 1, and from the first test j becomes -1, then
                    // 0. postRun and the attachment upload still happen for the test being left.
                    if (crs.getResult() == 10) {
                        // go back to the previous test
                        j = Math.max(j - 2, -1);

                        launcher.postRun(test_id, test_can, test_nam);
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
                        TestResultPresetter.uploadTestAttachments(launcher, context.campaignSessionId, test_id, context.instanceId);
                        continue;
                    } else if (crs.getResult() == 15) {
                        // skip the test execution
                        launcher.postRun(test_id, test_can, test_nam);
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
                        TestResultPresetter.uploadTestAttachments(launcher, context.campaignSessionId, test_id, context.instanceId);
                        // Result 15 skips the test: its testcases go through markTestcasesDone and
                        // progress is advanced, with no result stored and no run call made.
                        TestResultPresetter.markTestcasesDone(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j);
                        TestResultPresetter.advanceTestProgress(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j);
                        continue;
                    } else if (crs.getResult() == 13) {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "pause result received !");
                    } // normal failure
                    else if (crs.getResult() == 2) {
                        long time = CCalendarUtils.getTimezonedInstance().getTimeInMillis();
                        crs.setResult((short) 2);

                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "prerun() failed. updating all testcase's results with FAILURE...");
                        // set all the testcases' results to FAILURE
                        for (int index_testcase = 0; index_testcase < n_testcase; index_testcase++) {
                            int testcase_id = ((CTestcaseExecution) testcaseExecutionVector.elementAt(index_testcase)).getId();

                            // Every testcase of a failed preRun is stored as 2 from one base time
                            // plus 10 ms per index, so three testcases get time, time+10 and
                            // time+20 as distinct timestamps.
                            TestResultPresetter.storeTestcaseResult(context.campaignSessionId, context.instanceId, launcher, crs, time + 10 * index_testcase, test_id, testcase_id, false, context.immediateTestResults);
                        }

                        launcher.postRun(test_id, test_can, test_nam);
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
                        TestResultPresetter.uploadTestAttachments(launcher, context.campaignSessionId, test_id, context.instanceId);
                        TestResultPresetter.markTestcasesDone(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j);
                        TestResultPresetter.advanceTestProgress(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j);
                        continue;
                    }

                    if (context.projectName.equals("tabular_manual.jar") || context.projectName.equals("tabular_step_manual.jar") || context.projectName.equals("tree_step_manual.jar") || context.projectName.equals("manual.jar") || context.projectName.equals("simple_manual.jar")) {
                    } // do not pause with manual launcher
                    else {
                        // Result 13 and any other preRun result not handled above fall through to
                        // this pause wait, then to the common postRun and progress update.
                        synchronized (context.sessionContext.getThreadState()) {
                            if (context.sessionContext.getThreadState().getState() == 3) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "waiting for test execution to be unpaused...");
                                try {
                                    context.sessionContext.getThreadState().wait();
                                } catch (InterruptedException ex) {
                                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "exception during wait()...");
                                }
                            }
                        }
                    }

                    // read the state (the value is not used)
                    synchronized (context.sessionContext.getThreadState()) {
                        context.sessionContext.getThreadState().getState();
                    }
                }

                // Common postRun for tests whose preRun returned 1 and that were not stopped, and
                // for preRun results that fell through; the go-back, skip and failure branches
                // call postRun themselves and continue before this point.
                launcher.postRun(test_id, test_can, test_nam);

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting test message attachments...");
                // after test execution, retrieve the contents of the test message attachments
                TestResultPresetter.uploadTestAttachments(launcher, context.campaignSessionId, test_id, context.instanceId);

                // update the estimated time of the test
                long duration = 0;
                // The duration is measured and the estimate updated only when crs holds 1 or 2.
                if (crs.getResult() == 1 || crs.getResult() == 2) {
                    long stopTime = CCalendarUtils.getTimezonedInstance().getTimeInMillis();
                    duration = stopTime - lStartTime.getTimeInMillis();
                    long lastEstimateTime = SqlQueryEngine.getTestEstimatedTime("" + test_id);

                    System.out.println("- - - - storedEstimatedTime = " + lastEstimateTime);

                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "test duration - stored=" + lastEstimateTime + " measured=" + duration);
                    if (lastEstimateTime > 0) {
                        // The stored estimate is blended with the new duration at weights 4 to 1;
                        // a stored 1000 ms and a measured 2000 ms give (4000 + 2000) / 5 = 1200
                        // ms. A stored value of 0 or less is replaced by the measured duration.
                        lastEstimateTime = (4 * lastEstimateTime + duration) / 5;
                        SqlQueryEngine.updateTestEstimatedTime("" + test_id, lastEstimateTime);
                    } else {
                        SqlQueryEngine.updateTestEstimatedTime("" + test_id, duration);
                    }
                }

               // Progress is advanced once for each test that reached the end of this branch.
               TestResultPresetter.advanceTestProgress(context.instanceFlags, context.instanceId, context.projectId, testExecutionVector, j);
            }
        }

        // Normal end of the run: results are finalized over the whole test execution vector before
        // finalizationCompleted is set and the launcher is terminated; the session attachments are
        // read only after that.
        TestResultPresetter.finalizeSessionResults(context.campaignSessionId, context.instanceId, testExecutionVector, context.immediateTestResults);
        context.finalizationCompleted = true;

        launcher.terminate();

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "getting session message attachments...");
        Vector sessionMessageAttachmentVector = launcher.getSessionMessageAttachments();
        if (sessionMessageAttachmentVector != null && sessionMessageAttachmentVector.size() > 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "uploading attachments to campaign session id " + context.campaignSessionId + "...");
            TestResultPresetter.uploadSessionAttachments(sessionMessageAttachmentVector, context.campaignSessionId);

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "deleting attachments...");
            launcher.deleteSessionMessageAttachments();
        }

        testExecutionVector = null;
        keptTestExecutionVector = null;

        // delete the entries in the synchro table generated for this campaign session
        int res = SqlQueryEngine.deleteInstanceSyncId("" + context.instanceId, "" + context.projectId);
        if (res > 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "" + res + " deleted synchronization data");
        }

        if (AppContext.applicationPropsAlt.isNotImplementedTestcaseNotificationEnabled() && notReady == true) {
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "at least one testcase was declared as not ready for manual/automated run !");

            CUtils.showErrorMessage(
                    null,
                    AppContext.localization.getTerm("warning.title.Not_ready_testcases"),
                    AppContext.localization.getTerm("warning.content.Not_ready_testcases"),
                    2);
        }

        TestResultPresetter.updateSessionView(context.instanceFlags, context.instanceStatus, context.projectId, context.runConfig);

        endExecution();
    }

    /**
     * Saves the launcher's SUT name and version as the session's generated SUT; runConfig is
     * updated only when the returned id is positive, so 0 or less leaves the configured SUT
     * unchanged.
     */
    private void saveSutInfo(CLauncher launcher, int sut_id) {
        int generatedSutId = SqlQueryEngine.updateSessionGeneratedSut("" + context.campaignSessionId, "" + sut_id, launcher.getSutName(), launcher.getSutVersion());
        if (generatedSutId > 0) {
            // store the generated sut in the current session
            context.runConfig.setSutId(generatedSutId);
            context.runConfig.setSutName(launcher.getSutName());
            context.runConfig.setSutVersion(launcher.getSutVersion());
        }
    }

    // method called when the execution of the session ends
    private void endExecution() {
        // Shared by every exit path after the launcher was loaded: resets the progress value to 0,
        // saves statistics when stopOnFailure is false, sets state 4 with notify, marks
        // finalization done and requests garbage collection.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "ending test execution...");

        // reset the progression bar
        context.instanceContext.getProgress().setValue(0L);

        // save the statistics if the session was not started manually
        if (context.stopOnFailure == false) {
            saveStatistics();
        }

        synchronized (context.sessionContext.getThreadState()) {
            // Object.notify wakes at most one thread waiting on the thread state monitor, and only
            // after this block releases the monitor.
            context.sessionContext.getThreadState().setState((short) 4);
            context.sessionContext.getThreadState().notify();
        }

        // set the session as terminated
        context.finalizationCompleted = true;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "*** forced garbage collection ***");
        // System.gc only asks the JVM to collect and gives no guarantee of when or whether
        // collection happens.
        System.gc();
    }

    /**
     * Statistics are queried by session, project, agent and instance status, converted from JSON
     * into a CResultsStats, and written into the instance context's result counts.
     */
    private void saveStatistics() {
        // get the statistics of the session and store them
        CResultsStats sraw = CConversionUtils.jsonToResultsStats(SqlQueryEngine.getInstanceTestcasesStats("" + context.campaignSessionId, "" + context.projectId, "" + context.agentId, "" + context.instanceStatus));
        context.instanceContext.updateResultCounts(sraw);
    }

    /**
     * Decides from parent results in immediateTestResults whether a test runs. The first parent
     * found with status 2 decides at once through context.maxRetries: 1 runs the test, 2 presets
     * status 2, 3 presets status 6, and any other value runs it. Parents with status 6 only set a
     * flag, which is handled after the loop through context.timeoutSeconds in the same way.
     */
    private boolean shouldExecuteTest(int test_id, CTestExecution te, CLauncher launcher) {
        // list of parent tests
        ArrayList parentList = new ArrayList();

        // fill up the list of parent tests
        TestResultPresetter.fillParentTests(context.parentTestsMap, parentList, test_id);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "parents of " + test_id + " are " + parentList);

        boolean oneParentTestWithUnknownStatus = false;

        // Example: with parents [5, 7], where 5 has status 6 and 7 has status 2, and maxRetries 2,
        // the test is preset as 2, because the failed parent returns before the unknown flag is
        // looked at.
        for (int l = 0; l < parentList.size(); l++) {
            int parentTestId = (Integer) parentList.get(l);
            // A parent with no entry yields null, and unboxing that to short throws
            // NullPointerException; the empty catch leaves status at 1, so such a parent counts as
            // neither failed nor unknown.
            short status = 1;
            try {
                status = (Short) context.immediateTestResults.get(parentTestId);
            } catch (Exception e) {
            }

            if (status == 2) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "at least one of the parent tests (" + parentTestId + ") has failed");

                switch (context.maxRetries) {
                    case 1:
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent failed option: executing test " + test_id);
                        return true;

                    case 2:
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent failed option: set as failed test " + test_id);
                        TestResultPresetter.presetTestResult(context.campaignSessionId, context.instanceId, test_id, (short) 2, te, launcher, context.immediateTestResults);
                        return false;

                    case 3:
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent failed option: set as unknown test " + test_id);
                        TestResultPresetter.presetTestResult(context.campaignSessionId, context.instanceId, test_id, (short) 6, te, launcher, context.immediateTestResults);
                        return false;

                    default:
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "impossible to use the parent failed option");
                        return true;
                }
            } else if (status == 6) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "at least one of the parent tests (" + parentTestId + ") has the status unknown");
                oneParentTestWithUnknownStatus = true;
            }
        }

        // Reached only when no parent had status 2, since that case always returns inside the
        // loop.
        if (oneParentTestWithUnknownStatus) {
            switch (context.timeoutSeconds) {
                case 1:
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent unknown option: executing test " + test_id);
                    return true;

                case 2:
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent unknown option: set as failed test " + test_id);
                    TestResultPresetter.presetTestResult(context.campaignSessionId, context.instanceId, test_id, (short) 2, te, launcher, context.immediateTestResults);
                    return false;

                case 3:
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "using the parent unknown option: set as not executed test " + test_id);
                    TestResultPresetter.presetTestResult(context.campaignSessionId, context.instanceId, test_id, (short) 6, te, launcher, context.immediateTestResults);
                    return false;

                default:
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#cat ses thread#  ", "impossible to use the parent unknown option");
                    return true;
            }
        }

        // With no parents, or none at status 2 or 6, the test runs.
        return true;
    }
}
