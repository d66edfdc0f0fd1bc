/*
 * On each tick, collects the instance sessions of every runner's category and relays a server-side
 * stop, pause or resume to them. Once every category thread reports state 4, it stops the timer,
 * wakes threads waiting on the category thread state and reports this agent as finished. The
 * session itself is closed only when every listed agent is in state 4 or 11.
 */
package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Timer listener of a CategoryInfo session: passes a stop (agent state 10), pause (session state 3)
 * or resume (2) set on the server to the instance sessions, and once they have all ended marks this
 * agent done (4) and, when no other agent is still running, the session ended (4) with its stop date.
 */
public class TimerTick implements ActionListener {

    private final SessionTimer owner;
    private final Timer timer;
    /**
     * Starts false and flips only when the server state disagrees with it, so pause() or resume()
     * is sent once per change rather than on every tick.
     */
    private boolean paused = false;

    public TimerTick(SessionTimer owner, Timer timer) {
        this.owner = owner;
        this.timer = timer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CategoryInfo session = owner.getSessionConfig();
        String sessionId = "" + session.getSessionId();
        Vector instances = new Vector();
        boolean allTerminated = true;
        for (int i = 0; i < session.getSessionRunners().size(); i++) {
            CategoryDef category = ((SessionRunner) session.getSessionRunners().get(i)).getCategory();
            // A runner without a category ends this tick early, before any stop, pause or
            // completion handling; the next tick checks again.
            if (category == null) return;
            instances.addAll(category.getInstanceSessions());
            allTerminated &= category.getThreadState().getState() == 4;
        }
        if (SqlQueryEngine.getSessionAgentState(sessionId, session.getFolderPath()).equals("10")) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "SESSION HAS BEEN MANUALLY STOPPED FROM XSTUDIO!");
            // Writing agent state 11 right away keeps the next tick from seeing 10 again and
            // stopping the instances a second time.
            SqlQueryEngine.updateSessionAgentState(sessionId, session.getFolderPath(), "11");
            for (int i = 0; i < instances.size(); i++) ((CategorySession2) instances.get(i)).stop();
        }
        String state = SqlQueryEngine.getSessionState(sessionId);
        // Example: server state "3" while not paused pauses every instance and sets paused;
        // further "3" ticks do nothing; a later "2" resumes them.
        if (state.equals("3") && !paused || state.equals("2") && paused) {
            paused = !paused;
            for (int i = 0; i < instances.size(); i++) {
                if (paused) ((CategorySession2) instances.get(i)).pause();
                else ((CategorySession2) instances.get(i)).resume();
            }
        }
        if (!allTerminated) return;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "<ALL LOCAL CATEGORIES TERMINATED !>");
        // Detaching and stopping the timer first keeps this completion block from running on later
        // ticks.
        timer.removeActionListener(this);
        timer.stop();
        // The state change and notifyAll share this object's monitor, so threads waiting on it
        // wake and see state 4.
        synchronized (session.getCategoryThreadState()) {
            session.getCategoryThreadState().setState((short) 4);
            session.getCategoryThreadState().notifyAll();
        }
        SqlQueryEngine.updateSessionAgentState(sessionId, session.getFolderPath(), "4");
        for (int i = 0; i < session.getAgentIds().size(); i++) {
            String agentState = SqlQueryEngine.getSessionAgentState(sessionId, "" + session.getAgentIds().get(i));
            // Returning here leaves the session state and stop date untouched.
            if (!agentState.equals("4") && !agentState.equals("11")) return;
        }
        // The first agent removes its self-service entry instead of setting session state 4; both
        // branches then record the stop date.
        if (session.isFirstAgent()) {
            SqlQueryEngine.deleteSelfService(sessionId, AppContext.agentId, AppContext.agentInfo);
        } else {
            SqlQueryEngine.updateSessionState(sessionId, "4");
        }
        SqlQueryEngine.setDate(sessionId, CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), "table_sess", "campaign_session_id", "campaign_session_stopDate");
    }
}
