/*
 * Timer callback that polls the database for the state of the held session and, once that state
 * reads "4", detaches itself from the monitoring timer, stops the timer and stops the session.
 * Until that state appears, each tick performs only the query.
 */
package acme;

import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

//--------------------------------------CLASS--------------------------------------
public class SessionStopListener implements LauncherContract, IConstantsThread, ActionListener {

    private final SessionHolder sessionHolder;
    private final Timer monitorTimer;


    //------------------------------------------------------------------------
    public SessionStopListener(SessionHolder sessionHolder, Timer monitorTimer) {
        this.sessionHolder = sessionHolder;
        this.monitorTimer = monitorTimer;
    }

    //------------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent ev) {

        // The session is fetched from the holder on every tick, so it always reflects the holder's
        // current session.
        ActiveSession session = sessionHolder.getSession();

        // The state comparison ignores case, and "4" is the value that the trace below treats as a
        // terminated session.
        if (SqlQueryEngine.getSessionState(session.getId()).equalsIgnoreCase( "4")) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "SESSION TERMINATED ! STOPPING MONITORING....");
            // The listener is removed before the timer is stopped, so a later tick cannot call
            // this method again after the session is stopped.
            while (monitorTimer.isRunning()) {
                monitorTimer.removeActionListener(this);
                monitorTimer.stop();
            }

            session.stop();
        }
    }

}
