package acme;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import javax.swing.SwingWorker;

/**
 * Releases the idle connections of the database pool once a minute, from start until stop.
 * waitUntilFinished blocks until the worker has left its loop (or was cancelled before it ran).
 */
public class FreeConnectionsThread extends CThread
{
    private SwingWorker worker;
    public volatile boolean finished;
    private volatile boolean running;

    @Override
    public void start()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread conn   #  ", "starting free connections thread...");
        finished = false;
        worker = new SwingWorker() {
            @Override
            public Object doInBackground()
            {
                running = true;
                while (!isCancelled()) {
                    for (int i = 0; i < 60 && !isCancelled(); i++) {
                        CUtils.sleep(1000);
                    }
                    if (!isCancelled() && AppContext.connectionFactory != null) {
                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "#thread conn   #  ", "releasing the free connections of the pool...");
                        AppContext.connectionFactory.getPool().releaseAllFreeConnections();
                    }
                }
                finished = true;
                return null;
            }
        };
        worker.execute();
    }

    @Override
    public void stop()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread conn   #  ", "stopping free connections thread...");
        worker.cancel(false);
    }

    public void waitUntilFinished()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread conn   #  ", "waiting thread to gently finish...");
        // a worker cancelled before it ran (every SwingWorker thread busy) never reaches its loop
        while (!finished && (running || !worker.isDone())) {
            CUtils.sleep(500);
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread conn   #  ", "thread finished!");
    }
}
