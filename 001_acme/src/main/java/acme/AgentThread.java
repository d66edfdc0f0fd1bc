/*
 * Groups one agent's part of a category run: the constructor builds one SessionDataInstance and
 * one LocalThreadHandle per instance info, so both lists hold the instances in the same order.
 * start() moves the shared CThreadState from 1 to 2 under that object's lock and wakes its
 * waiters, then starts every handle and a RefreshTimer2 that watches this object.
 */
package acme;

import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.InstanceInfo;

import java.util.Vector;

/**
 * This agent's part of a category run: one local thread per agent instance of the session; it is
 * terminated (state 4) once all of them are (RefreshTimer2).
 */
public class AgentThread {

    private final CategoryWorker campaign;
    private final AgentInfo agentInfo;
    private final CThreadState threadState;
    private final Vector localThreads = new Vector();
    private final Vector instanceSessionData = new Vector();

    public AgentThread(CategoryWorker campaign, AgentInfo agentInfo, AgentSessionData agentSessionData, Vector instanceInfos) {
        this.campaign = campaign;
        this.agentInfo = agentInfo;
        this.threadState = new CThreadState("agent " + agentInfo.getName(), (short) 1);
        for (int i = 0; i < instanceInfos.size(); i++) {
            SessionDataInstance instance = new SessionDataInstance((InstanceInfo) instanceInfos.get(i), agentSessionData, 1, false);
            instanceSessionData.add(instance);
            localThreads.add(new LocalThreadHandle(this, instance));
        }
    }

    public void start() {
        // The state is changed and waiters are woken before any handle starts, so a thread that
        // checks for state 2 sees it from its first check.
        synchronized (threadState) {
            threadState.setState((short) 2);
            threadState.notifyAll();
        }
        for (int i = 0; i < localThreads.size(); i++) {
            ((LocalThreadHandle) localThreads.get(i)).start();
        }
        new RefreshTimer2(this).start();
    }

    /**
     * An empty instanceInfos vector leaves no handles, and the agent then counts as inactive.
     */
    public boolean isActive() {
        return localThreads.size() > 0;
    }

    public CThreadState getThreadState() {
        return threadState;
    }

    public Vector getLocalThreads() {
        return localThreads;
    }

    public Vector getInstanceSessionData() {
        return instanceSessionData;
    }

    public CategoryWorker getCampaign() {
        return campaign;
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public Vector getTestcases() {
        return campaign.getExecutionData().getTestcaseIdVector();
    }
}
