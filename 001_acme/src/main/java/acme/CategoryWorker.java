/*
 * Runs one category of a campaign session on this agent. startSession builds the category's
 * ExecutionData and reads this agent's instances of the session from the server. It hands them to
 * a single AgentThread, which it records in agentThreads along with one AgentSessionData in
 * sessionDataList. The thread state goes from 1 to 2 just before that thread starts, and a 500 ms
 * Swing timer then checks for termination. pause and resume reach every local thread of the
 * recorded agent threads.
 */
package acme;

import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.InstanceInfo;

import java.util.Vector;

import javax.swing.Timer;

/**
 * One category of a campaign session run by this agent: its tests, read from the server, are run by
 * one local thread per agent instance of the session; the category is terminated (state 4) once the
 * agent's threads are (AgentTerminationChecker).
 */
public class CategoryWorker implements AgentSession {

    private final RunSettings campaignSession;
    private final SessionStatistics project;
    private final CThreadState threadState;
    private final Vector agentThreads = new Vector();
    private final Vector sessionDataList = new Vector();
    private ExecutionData executionData;

    public CategoryWorker(RunSettings campaignSession, SessionStatistics project) {
        this.campaignSession = campaignSession;
        this.project = project;
        // The state stays at 1 until startSession sets it to 2.
        this.threadState = new CThreadState("category " + project.getProjectLabel(), (short) 1);
    }

    public void startSession() {
        int sessionId = campaignSession.getSessionId();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[cat sess      ]  ", "starting category " + project.getProjectLabel() + " of session " + sessionId + "...");
        Vector categoryIds = new Vector();
        categoryIds.add(project.getProjectId());
        Vector configurations = new Vector();
        configurations.add(project.getCategoryOption().getConfigXml());
        // The lists given to ExecutionData each have one element, so it covers only this category;
        // batch mode comes from the run settings.
        executionData = new ExecutionData(sessionId, categoryIds, configurations, campaignSession.isBatchMode());

        String instances = SqlQueryEngine.getSessionInstances("" + sessionId, AppContext.agentId);
        // Ids and indexes are read separately from the same JSON list and paired by position. For
        // example, ids [7, 9] and indexes [0, 1] give InstanceInfo(7, 0) and InstanceInfo(9, 1). A
        // value that is not a number makes parseInt throw.
        Vector<String> ids = CConversionUtils.jsonListToStringVector(instances, "instance", "id");
        Vector<String> indexes = CConversionUtils.jsonListToStringVector(instances, "instance", "index");
        Vector instanceInfos = new Vector();
        for (int i = 0; i < ids.size(); i++) {
            instanceInfos.add(new InstanceInfo(Integer.parseInt(ids.get(i)), Integer.parseInt(indexes.get(i)), (short) 0));
        }
        AgentInfo agentInfo = new AgentInfo(project.getAgentId(), project.getAgentName());
        AgentSessionData agentSessionData = new AgentSessionData(agentInfo, project, sessionId, false);
        sessionDataList.add(agentSessionData);
        AgentThread agentThread = new AgentThread(this, agentInfo, agentSessionData, instanceInfos);
        agentThreads.add(agentThread);

        // State 2 is set and all waiters on threadState are woken before the agent thread starts.
        synchronized (threadState) {
            threadState.setState((short) 2);
            threadState.notifyAll();
        }
        agentThread.start();
        // The timer has no listener until AgentTerminationChecker is added. It fires every 500 ms,
        // and the checker is given the timer itself.
        Timer timer = new Timer(500, null);
        timer.addActionListener(new AgentTerminationChecker(this, timer));
        timer.start();
    }

    /** a paused session taken up again by this agent: its instances run what is left */
    public void resumeSession() {
        // Each call runs startSession again, so it adds one more AgentThread and one more session
        // data entry to the lists.
        startSession();
    }

    public void pause() {
        // Only agent threads recorded by startSession are reached; before the first start the list
        // is empty and nothing is paused.
        for (int i = 0; i < agentThreads.size(); i++) {
            Vector localThreads = ((AgentThread) agentThreads.get(i)).getLocalThreads();
            for (int j = 0; j < localThreads.size(); j++) ((LocalThreadHandle) localThreads.get(j)).pause();
        }
    }

    public void resume() {
        for (int i = 0; i < agentThreads.size(); i++) {
            Vector localThreads = ((AgentThread) agentThreads.get(i)).getLocalThreads();
            for (int j = 0; j < localThreads.size(); j++) ((LocalThreadHandle) localThreads.get(j)).resume();
        }
    }

    @Override
    public CategoryWorker getRegistry() {
        return this;
    }

    public Vector getAgentThreads() {
        return agentThreads;
    }

    public Vector getSessionDataList() {
        return sessionDataList;
    }

    public CThreadState getThreadState() {
        return threadState;
    }

    public RunSettings getCampaignSession() {
        return campaignSession;
    }

    public SessionStatistics getProject() {
        return project;
    }

    public ExecutionData getExecutionData() {
        return executionData;
    }
}
