package acme;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.swing.SwingWorker;

/**
 * The agent's keep-alive: a KeepAliveWorker tells the server every minute that this agent is
 * alive, from start until stop.
 */
public class KeepAliveThread extends CThread
{
    private SwingWorker worker;

    @Override
    public void start()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread alive  #  ", "starting keep alive thread...");
        worker = new KeepAliveWorker(this);
        worker.execute();
    }

    @Override
    public void stop()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread alive  #  ", "stopping keep alive thread...");
        worker.cancel(false);
    }
}
