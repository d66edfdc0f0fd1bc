/*
 * Runs on each Swing timer tick until every active agent thread of the session reaches thread
 * state 4. Each tick stamps all session data with the current time. It then returns at the first
 * active agent in another state, so the check repeats on the next tick. Once none is left, it
 * traces, detaches and stops the timer, moves the registry's own state from 2 or 3 to 4 and wakes
 * one waiter.
 */
package acme;

import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.thread.IConstantsThread;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

public class AgentTerminationChecker implements LauncherContract, IConstantsThread, ActionListener {
    private final AgentSession session;
    private final Timer timer;
    /**
     * Set only after a tick finds all active agents done, so ticks queued afterwards return at
     * once.
     */
    private boolean finished = false;

    public AgentTerminationChecker(AgentSession session, Timer timer) {
        this.session = session;
        this.timer = timer;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (finished) {
            return;
        }

        Vector threads = session.getRegistry().getAgentThreads();

        long now = com.zenrano.xcommon.utils.CCalendarUtils.getTimezonedInstance().getTimeInMillis();

        // Runs before the scan, so timestamps are refreshed on every tick, even while an agent
        // still runs.
        for (Object item : session.getRegistry().getSessionDataList()) {
            ((AgentSessionData) item).setLastActivity(now);
        }

        boolean allTerminated = true;
        for (int i = 0; i < threads.size(); i++) {
            AgentThread thread = (AgentThread) threads.get(i);
            // Inactive threads are skipped, so with no active agents the first tick ends the wait.
            if (!thread.isActive()) {
                continue;
            }
            synchronized (thread.getThreadState()) {
                if (((AgentThread) threads.get(i)).getThreadState().getState() != 4) {
                    // an active agent is still running: check again on the next tick
                    allTerminated = false;
                    return;
                }
            }
        }

        if (allTerminated == true) {
            com.zenrano.xcommon.utils.CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                    "#cat ses thread#  ",
                    "<ALL LOCAL ACTIVE AGENTS TERMINATED !>");

            while (timer.isRunning()) {
                timer.removeActionListener(this);
                timer.stop();
            }

            // notify needs this object's monitor held; a registry state other than 2 or 3 stays
            // unchanged.
            synchronized (session.getRegistry().getThreadState()) {
                CThreadState sessionState = session.getRegistry().getThreadState();
                if (sessionState.getState() == 2 || sessionState.getState() == 3) {
                    sessionState.setState((short) 4);
                    sessionState.notify();
                }
            }
        }

        finished = true;
    }
}
