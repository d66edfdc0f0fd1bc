/*
 * Runs in the background until cancelled, writing the current time as the agent's last keep-alive
 * in the database roughly once a minute. Each pass logs whether the update succeeded. Nothing is
 * published back and done does nothing.
 */
package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import javax.swing.SwingWorker;

//-----------------------------------CLASS-----------------------------------------
class KeepAliveWorker extends SwingWorker {

    final KeepAliveThread owner;

    //------------------------------------------------------------------
    KeepAliveWorker(KeepAliveThread owner) {
        super();
        this.owner = owner;
    }

    //------------------------------------------------------------------
    @Override
    public Object doInBackground() {

        // Short pause before the first update; the argument is in the same unit as the 60*1000
        // pause at the end of each pass.
        CUtils.sleep(1);

        long currentTs;
        short result;
        // Cancellation is checked only at the top of each pass, so a cancel that arrives during
        // the long pause takes effect only after it ends.
        while (!isCancelled()) {

            currentTs = CCalendarUtils.getCurrentTimeMillis();
            // The timestamp is sent as a decimal string of the current millisecond time.
            result = SqlQueryEngine.updateAgentLastKeepalive(AppContext.agentId, ""+currentTs);

            // Only a result of 1 counts as success; any other value is logged at the error level,
            // and the loop continues either way.
            if (result == 1) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread alive  #  ", "keep alive agent successful ("+result+")");
            }
            else {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread alive  #  ", "keep alive agent failed!");
            }

            CUtils.sleep(60*1000);
        }

        return null;

    }

    //------------------------------------------------------------------
    @Override
    public void done() {



    }

}
