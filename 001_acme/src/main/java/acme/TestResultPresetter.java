package acme;

import java.util.HashMap;
import java.util.Vector;

import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import org.json.JSONArray;
import org.json.JSONObject;
import java.net.URLClassLoader;

/**
 * Presets the results of a session before its execution: the tests whose latest version is not
 * ready for execution (executability 0) get the default result on each instance, with their
 * testcases.
 */
public class TestResultPresetter
{
	/** presets the tests of one instance */
	public static void presetResults(int sessionId, Vector categories, Vector presetResults, Vector agentIds, ResultDefaults defaults, HashMap messages, int instanceId)
	{
		Vector instanceIds = new Vector();
		instanceIds.add(Integer.valueOf(instanceId));
		presetInstances(sessionId, instanceIds, defaults, presetResults);
	}

	/** presets the tests on the instances of the agents just added to the session */
	public static void presetTestcasesAndTestsResultFromReadyForFlagsAndAssets(int sessionId, Vector categories, Vector presetResults, Vector agentIds)
	{
		presetInstances(sessionId, ServiceLocator.getSelectEngine().getInstanceIdsOfAgents(sessionId, agentIds), ResultDefaults.DEFAULT, presetResults);
	}

	public static void setTestResult(int sessionId, int instanceId, short result, int testId, long timestamp)
	{
		ServiceLocator.getAttachmentManager().recordTestResult(sessionId, testId, instanceId, result, timestamp);
	}

	private static void presetInstances(int sessionId, Vector instanceIds, ResultDefaults defaults, Vector presetResults)
	{
		long now = System.currentTimeMillis();
		Vector notReady = ServiceLocator.getSelectEngine().getNotReadyTestcases(sessionId);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "presetting " + notReady.size() + " testcases of session " + sessionId + " on instances " + instanceIds);
		for (int i = 0; i < instanceIds.size(); i++)
		{
			int instanceId = ((Integer) instanceIds.get(i)).intValue();
			Vector testcases = new Vector();
			int testId = -1;
			for (int j = 0; j <= notReady.size(); j++)
			{
				int[] row = j < notReady.size() ? (int[]) notReady.get(j) : null;
				if (testId != -1 && (row == null || row[0] != testId))
				{
					if (testcases.size() > 0)
						ServiceLocator.getAttachmentManager().insertExecutionStatus(sessionId, testcases, instanceId, now, defaults.notReadyResult, false, "NULL");
					setTestResult(sessionId, instanceId, defaults.notReadyResult, testId, now);
					presetResults.add(Integer.valueOf(testId));
					testcases = new Vector();
				}
				if (row == null)
					break;
				testId = row[0];
				if (row[1] > 0)
					testcases.add(Integer.valueOf(row[1]));
			}
		}
	}

	/**
	 * Agent side: loads the launcher jar from launchers/ (or dist/tmp/xstudio/launchers/), builds the
	 * class its manifest names and hands it the configuration; null when the jar or class is missing.
	 */
	public static CLauncher loadLauncher(String jarName, String configurationXml)
	{
		File file = new File("launchers/" + jarName);
		if (!file.exists())
			file = new File("dist/tmp/xstudio/launchers/" + jarName);
		try
		{
			URL url = file.toURI().toURL();
			String mainName = CUtils.getMainClassName(url);
			if (!file.exists() || mainName == null)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[launcher      ]  ", "launcher " + jarName + " not found");
				return null;
			}
			Object mainObject = URLClassLoader.newInstance(new URL[] {url}, TestResultPresetter.class.getClassLoader()).loadClass(mainName).getDeclaredConstructor().newInstance();
			if (!(mainObject instanceof CLauncher))
				return null;
			CLauncher launcher = (CLauncher) mainObject;
			if (configurationXml != null && configurationXml.length() > 0)
				launcher.setConfiguration(CXmlDocumentFactory.createXMLDoc(configurationXml).getFirstChild());
			return launcher;
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[launcher      ]  ", "couldn't load launcher " + jarName + ": " + e);
			return null;
		}
	}

	// ---------------------------------------------------------------- agent side, over REST

	/** the testcases of the tests to run, in order */
	public static Vector filterTestExecutions(Vector testExecutionVector, CLauncher launcher, String launcherName, Object session)
	{
		Vector testcases = new Vector();
		for (int i = 0; i < testExecutionVector.size(); i++)
			testcases.addAll(((CTestExecution) testExecutionVector.get(i)).getTestcaseExecutionVector());
		return testcases;
	}

	/** true when at least minRequired of the required assets (all of them when minRequired is 0) are available */
	public static boolean hasRequiredAssets(ArrayList requiredAssets, ArrayList availableAssets, short minRequired)
	{
		int found = 0;
		for (int i = 0; i < requiredAssets.size(); i++)
			if (availableAssets.contains(requiredAssets.get(i)))
				found++;
		return minRequired <= 0 ? found == requiredAssets.size() : found >= minRequired;
	}

	/** sends a testcase result with its steps */
	public static void presetTestcaseResult(int sessionId, int instanceId, CReturnStatus status, int testcaseId, long time)
	{
		JSONArray steps = new JSONArray();
		Vector<CExecutionStep> executionSteps = status.getExecutionSteps();
		for (int i = 0; executionSteps != null && i < executionSteps.size(); i++)
		{
			CExecutionStep step = executionSteps.get(i);
			JSONObject json = new JSONObject().put("timestamp", step.getTimestamp()).put("status", step.getResult()).put("comments", step.getMessage() == null ? "" : step.getMessage());
			if (step.getStep() != null)
				json.put("stepDescription", step.getStep()).put("checkDescription", step.getCheck() == null ? "" : step.getCheck());
			steps.put(json);
		}
		SqlQueryEngine.insertSessionTestcaseResult("" + sessionId, "" + testcaseId, "" + instanceId, "" + status.getResult(), new JSONObject().put("step", steps).toString(), "" + time);
	}

	/** sends a testcase result, then (immediate) the consolidated result of its test */
	public static void storeTestcaseResult(int sessionId, int instanceId, CLauncher launcher, CReturnStatus status, long time, int testId, int testcaseId, boolean immediate, HashMap immediateTestResults)
	{
		presetTestcaseResult(sessionId, instanceId, status, testcaseId, time);
		if (immediate)
			consolidateTestResult(sessionId, instanceId, time, testId, immediateTestResults);
	}

	/** records the test result the server consolidates from its testcases */
	public static void consolidateTestResult(int sessionId, int instanceId, long time, int testId, HashMap immediateTestResults)
	{
		short result = SqlQueryEngine.getSessionTestConsolidationStatus("" + sessionId, "" + instanceId, "" + testId);
		immediateTestResults.put(testId, result);
		SqlQueryEngine.insertSessionTestResult("" + sessionId, "" + testId, "" + instanceId, "" + result, "" + time);
	}

	/** consolidates the results of every test of the session */
	public static void finalizeSessionResults(int sessionId, int instanceId, Vector testExecutionVector, HashMap immediateTestResults)
	{
		for (int i = 0; testExecutionVector != null && i < testExecutionVector.size(); i++)
			consolidateTestResult(sessionId, instanceId, System.currentTimeMillis(), ((CTestExecution) testExecutionVector.get(i)).getId(), immediateTestResults);
	}

	/** gives a test and its testcases a result decided from its parents */
	public static void presetTestResult(int sessionId, int instanceId, int testId, short result, CTestExecution test, CLauncher launcher, HashMap immediateTestResults)
	{
		long now = System.currentTimeMillis();
		Vector testcases = test.getTestcaseExecutionVector();
		for (int i = 0; i < testcases.size(); i++)
		{
			Vector steps = new Vector();
			steps.add(new CExecutionStep(com.zenrano.xcommon.utils.CCalendarUtils.getCurrentTime(), result, "Result set from the result of a parent test."));
			presetTestcaseResult(sessionId, instanceId, new CReturnStatus(result, steps), ((CTestcaseExecution) testcases.get(i)).getId(), now);
		}
		SqlQueryEngine.insertSessionTestResult("" + sessionId, "" + testId, "" + instanceId, "" + result, "" + now);
		immediateTestResults.put(testId, result);
	}

	/** adds every ancestor of the test in the parent map */
	public static void fillParentTests(HashMap parentTestsMap, ArrayList parentList, int testId)
	{
		CIdArrayDescriptor parents = (CIdArrayDescriptor) parentTestsMap.get(testId);
		for (int i = 0; parents != null && i < parents.idArray.size(); i++)
		{
			Object parentId = parents.idArray.get(i);
			if (!parentList.contains(parentId))
			{
				parentList.add(parentId);
				fillParentTests(parentTestsMap, parentList, ((Integer) parentId).intValue());
			}
		}
	}

	public static void uploadSessionAttachments(Vector files, int sessionId)
	{
		for (int i = 0; i < files.size(); i++)
			SqlQueryEngine.uploadAttachmentToNode9("" + sessionId, (File) files.get(i));
	}

	/** uploads the attachments the launcher gathered for the test, then forgets them */
	public static void uploadTestAttachments(CLauncher launcher, int sessionId, int testId, int instanceId)
	{
		Vector files = launcher.getAttachments();
		for (int i = 0; files != null && i < files.size(); i++)
			SqlQueryEngine.uploadAttachmentToNode50("" + testId, (File) files.get(i));
		launcher.deleteAttachments();
	}

	public static String buildFailureMessage(CLauncher launcher, int testcaseId, int testcaseIndex, String testcaseName, String testcaseAdditionalInfo, String sessionName, Vector params, CReturnStatus status)
	{
		StringBuffer message = new StringBuffer("Session: " + sessionName + "\nTestcase " + testcaseIndex + " (id " + testcaseId + "): " + testcaseName + "\n");
		if (testcaseAdditionalInfo != null && testcaseAdditionalInfo.length() > 0)
			message.append("Additional info: " + testcaseAdditionalInfo + "\n");
		if (params != null && params.size() > 0)
			message.append("Parameters: " + params + "\n");
		Vector<CExecutionStep> steps = status.getExecutionSteps();
		for (int i = 0; steps != null && i < steps.size(); i++)
			message.append("[" + CUtils.resultToString(steps.get(i).getResult()) + "] " + steps.get(i).getMessage() + "\n");
		return message.toString();
	}

	// synchronization of the instances (level 1 per test, 2 per testcase, 0 none): each instance
	// records the id it is at and waits, before running a test or testcase, for all to reach it

	/** waits until the server holds the instance's synchronization entry */
	public static void updateInstanceInfo(CThreadState state, short syncLevel, int sessionId, int categoryId, int instanceId)
	{
		while (syncLevel != 0 && state.getState() != 4 && !SqlQueryEngine.isInstanceCategoryReady("" + sessionId, "" + categoryId, "" + instanceId))
			CUtils.sleep(1000);
	}

	public static void updateRunningTest(CThreadState state, short syncLevel, int sessionId, int categoryId, int testId, int instanceCount)
	{
		while (syncLevel == 1 && state.getState() != 4 && !SqlQueryEngine.areAllInstanceCategoryReady("" + sessionId, "" + categoryId, "" + testId, "" + instanceCount))
			CUtils.sleep(1000);
	}

	public static void updateRunningTestcase(CThreadState state, short syncLevel, int sessionId, int categoryId, int testcaseId, int instanceCount)
	{
		while (syncLevel == 2 && state.getState() != 4 && !SqlQueryEngine.areAllInstanceCategoryReady("" + sessionId, "" + categoryId, "" + testcaseId, "" + instanceCount))
			CUtils.sleep(1000);
	}

	/** level 1: the instance moves on to the next test */
	public static void advanceTestProgress(short syncLevel, int instanceId, int categoryId, Vector testExecutionVector, int index)
	{
		if (syncLevel == 1 && index + 1 < testExecutionVector.size())
			SqlQueryEngine.insertInstanceCategorySyncId("" + instanceId, "" + categoryId, "" + ((CTestExecution) testExecutionVector.get(index + 1)).getId());
	}

	/** level 2: the instance moves on to the next testcase (the first of the next test after the last) */
	public static void advanceTestcaseProgress(short syncLevel, int instanceId, int categoryId, Vector testExecutionVector, int index, Vector testcaseExecutionVector, int testcaseIndex)
	{
		if (syncLevel == 2 && testcaseIndex + 1 < testcaseExecutionVector.size())
			SqlQueryEngine.insertInstanceCategorySyncId("" + instanceId, "" + categoryId, "" + ((CTestcaseExecution) testcaseExecutionVector.get(testcaseIndex + 1)).getId());
		else
			markTestcasesDone(syncLevel, instanceId, categoryId, testExecutionVector, index);
	}

	/** level 2: the testcases of the test are done, the instance moves on to the next test's first testcase */
	public static void markTestcasesDone(short syncLevel, int instanceId, int categoryId, Vector testExecutionVector, int index)
	{
		for (int i = index + 1; syncLevel == 2 && i < testExecutionVector.size(); i++)
		{
			Vector testcases = ((CTestExecution) testExecutionVector.get(i)).getTestcaseExecutionVector();
			if (testcases.size() > 0)
			{
				SqlQueryEngine.insertInstanceCategorySyncId("" + instanceId, "" + categoryId, "" + ((CTestcaseExecution) testcases.get(0)).getId());
				return;
			}
		}
	}

	public static void updateSessionView(short syncLevel, int instance, int categoryId, Object session)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "instance " + instance + " of category " + categoryId + " done");
	}
}
