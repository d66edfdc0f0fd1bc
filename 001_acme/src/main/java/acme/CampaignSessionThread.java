/*
 * Session thread for one campaign run on one agent instance. The constructor reads campaign,
 * project, agent and instance values from the given LocalThreadHandle once and keeps them in
 * fields, most of them final. start() does not run the campaign itself: it hands this object to a
 * new ReportWorker and starts that worker. isFinalizationCompleted() reports a flag that starts
 * false.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.IInstanceSessionThread;

import java.util.HashMap;
import java.util.Vector;

/**
 * Session thread of a test campaign run on an agent instance. stop() does nothing;
 * start() hands the run over to a ReportWorker.
 */
public class CampaignSessionThread extends CThread implements LauncherContract, IConstantsResults, IConstantsThread, IInstanceSessionThread
{
	final LocalThreadHandle sessionContext;
	final SessionDataInstance instanceContext;
	final RunSettings runConfig;
	final int campaignSessionId;
	final boolean stopOnFailure;
	final int maxRetries;
	final int timeoutSeconds;
	final int projectId;
	final String projectName;
	final String agentName;
	final int agentId;
	final int testcaseCount;
	final int instanceId;
	final int instanceType;
	final int instanceStatus;
	final short instanceFlags;
	HashMap immediateTestResults;
	HashMap parentTestsMap;
	Vector categoryAssetIds;
	Vector notExecutableTestIds;
	Vector notExecutableTestcaseIds;
	Vector executedTestcaseIds;
	Vector notExecutedTestcaseIds;
	private final String threadLabel;
	boolean finalizationCompleted = false;
	boolean paused = false;

	public CampaignSessionThread(LocalThreadHandle sessionContext)
	{
		this.sessionContext = sessionContext;
		// Label used only in trace output, built as project label, agent id and instance count
		// joined by " -> ", for example "Demo -> 4 -> 2".
		threadLabel = sessionContext.getSessionData().getCampaign().getProject().getProjectLabel() + " -> " + sessionContext.getSessionData().getAgentInfo().getId() + " -> " + sessionContext.getInstanceHandle().getInstanceCount();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", ">>> Instanciating a new thread for " + threadLabel);
		this.runConfig = sessionContext.getSessionData().getCampaign().getCampaignSession();
		this.campaignSessionId = runConfig.getSessionId();
		this.stopOnFailure = sessionContext.getSessionData().getCampaign().getCampaignSession().isSequential();
		// The paused flag is overwritten here from the session's ordered setting, replacing its
		// false default.
		this.paused = sessionContext.getSessionData().getCampaign().getCampaignSession().isOrdered();
		this.maxRetries = sessionContext.getSessionData().getCampaign().getCampaignSession().getParentFailedOption();
		this.timeoutSeconds = sessionContext.getSessionData().getCampaign().getCampaignSession().getParentUnknownOption();
		this.projectId = sessionContext.getSessionData().getCampaign().getProject().getProjectId();
		this.projectName = sessionContext.getSessionData().getCampaign().getProject().getProjectName();
		this.agentName = sessionContext.getSessionData().getCampaign().getProject().getAgentName();
		this.agentId = sessionContext.getSessionData().getCampaign().getProject().getAgentId();
		// Taken once at construction as an int, so later changes to the session's test case list
		// do not change this count.
		this.testcaseCount = sessionContext.getSessionData().getTestcases().size();
		this.instanceContext = sessionContext.getInstanceHandle();
		this.instanceId = instanceContext.getValue();
		this.instanceType = instanceContext.getValue();
		this.instanceStatus = instanceContext.getInstanceCount();
		this.instanceFlags = instanceContext.getStatus();
	}

	@Override
	public byte[] getTestcaseAttachmentContent(int testcaseId)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "- - - - -  GET TESTCASE ATTACHMENT CONTENT " + testcaseId);
		// The id is passed as its decimal string, for example 42 becomes "42".
		return SqlQueryEngine.downloadAttachment("" + testcaseId);
	}
	
	@Override
	public void stop()
	{
	}

	@Override
	public void start()
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "starting test campaign thread...");
		// Returns at once; the campaign runs in the ReportWorker, which receives this object and
		// so can reach all of its fields.
		new ReportWorker(this).start();
	}

	@Override
	public boolean isFinalizationCompleted()
	{
		return finalizationCompleted;
	}
}
