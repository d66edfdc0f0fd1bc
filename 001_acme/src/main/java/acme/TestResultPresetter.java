package acme;

import java.util.HashMap;
import java.util.Vector;

import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.net.URL;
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
}
