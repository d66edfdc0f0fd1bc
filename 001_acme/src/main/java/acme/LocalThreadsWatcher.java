/*
 * A Swing timer calls this on each tick. A tick returns at the first instance not yet finished, so
 * only a tick where every instance passes goes on to stop the timer. Setting the category's state
 * to 4 and notifying wakes whatever waits on it. An empty instance list counts as finished on the
 * first tick.
 */
package acme;

import com.zenrano.xcommon.utils.CTraceUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Timer listener of a CategoryDef: once every instance session is terminated (state 4) and its run
 * finalized, the category is marked terminated and the timer stopped.
 */
public class LocalThreadsWatcher implements ActionListener {

    private final RefreshTimer owner;
    private final Timer timer;

    public LocalThreadsWatcher(RefreshTimer owner, Timer timer) {
        this.owner = owner;
        this.timer = timer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Vector instances = owner.getOwner().getInstanceSessions();
        for (int i = 0; i < instances.size(); i++) {
            CategorySession2 instance = (CategorySession2) instances.get(i);
            synchronized (instance.getThreadState()) {
                // The state is read under the instance's own monitor, the one its changes are made
                // under.
                if (instance.getThreadState().getState() != 4) return;
            }
            // An instance with no runner counts as finalized once it is terminated.
            if (instance.getRunner() != null && !instance.getRunner().isFinalizationCompleted()) return;
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "<ALL LOCAL INSTANCES TERMINATED !>");
        // Removing the listener and stopping the timer means the category is marked terminated
        // only once.
        timer.removeActionListener(this);
        timer.stop();
        synchronized (owner.getOwner().getThreadState()) {
            owner.getOwner().getThreadState().setState((short) 4);
            owner.getOwner().getThreadState().notifyAll();
        }
    }
}
