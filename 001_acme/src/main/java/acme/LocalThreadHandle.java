/*
 * The state lives in a CThreadState that also serves as the monitor. Every change goes through
 * setState, which wakes the threads waiting on it so they read the new state. getExecutionThread
 * is null until start has run, and start creates a new CampaignSessionThread on each call.
 */
package acme;

import com.zenrano.xcommon.thread.CThreadState;

/**
 * One agent instance of a category run: its state (1 ready, 2 running, 3 paused, 4 terminated), its
 * counters and the campaign session thread that runs its tests.
 */
public class LocalThreadHandle {

    private final AgentThread sessionData;
    private final SessionDataInstance instanceHandle;
    private final CThreadState threadState;
    private CampaignSessionThread executionThread;
    private boolean initialized = false;

    public LocalThreadHandle(AgentThread sessionData, SessionDataInstance instanceHandle) {
        this.sessionData = sessionData;
        this.instanceHandle = instanceHandle;
        // Starts ready (1), named after the instance count.
        this.threadState = new CThreadState("instance " + instanceHandle.getInstanceCount(), (short) 1);
    }

    public void start() {
        setState((short) 2);
        executionThread = new CampaignSessionThread(this);
        // Set before the thread starts, so code in that thread sees it as true.
        initialized = true;
        executionThread.start();
    }

    public void pause() {
        synchronized (threadState) {
            // Pause acts only from running and resume only from paused; a paused call on a
            // terminated (4) instance leaves it at 4.
            if (threadState.getState() == 2) setState((short) 3);
        }
    }

    public void resume() {
        synchronized (threadState) {
            if (threadState.getState() == 3) setState((short) 2);
        }
    }

    public void terminate() {
        // No check: any state, paused included, goes to 4, and the waiters are woken.
        setState((short) 4);
    }

    private void setState(short state) {
        synchronized (threadState) {
            // notifyAll must be called while holding the monitor, which the synchronized block
            // provides.
            threadState.setState(state);
            threadState.notifyAll();
        }
    }

    public CThreadState getThreadState() {
        return threadState;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public CampaignSessionThread getExecutionThread() {
        return executionThread;
    }

    public AgentThread getSessionData() {
        return sessionData;
    }

    public SessionDataInstance getInstanceHandle() {
        return instanceHandle;
    }
}
