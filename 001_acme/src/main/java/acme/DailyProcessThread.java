/*
 * Runs the daily process as a Swing background worker. start creates a DailyProcessWorker bound to
 * this object and executes it, stop asks that worker to cancel, and waitForFinish blocks its
 * caller until the shared volatile finished flag turns true. start must run before stop, because
 * the worker is only created in start.
 */
package acme;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.Calendar;

import javax.swing.SwingWorker;

public class DailyProcessThread extends CThread implements ReportExportable, ShortSamples, IConstantsThread
{
    private SwingWorker worker;
    public Calendar calendar;
    /**
     * Polled by waitForFinish; volatile so a write from another thread becomes visible to the
     * polling thread.
     */
    public volatile boolean finished;
    
    @Override
    public void stop ()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread alive  #  ", "stopping process daily thread...");
        // Passing false sets the cancelled state without interrupting a worker that is already
        // running.
        worker.cancel(false);
    }
    
    @Override
    public void start ()     
    {    
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "| DAILY PROCESS THREAD STARTED");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "+----------------------------------------------------+");
        worker = new DailyProcessWorker(this);
        worker.execute();
    }

    public DailyProcessThread ()
    {
    }
    
    public void waitForFinish ()
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread alive  #  ", "waiting thread to gently finish...");
        // Polls every 500 ms and prints one mark per poll; it returns only after finished is set
        // to true somewhere else, and loops forever if that never happens.
        while (finished == false)
        {
            System.out.print("#");
            CUtils.sleep(500);
        }
        
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread alive  #  ", "thread finished!");
    }

}
