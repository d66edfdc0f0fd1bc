/*
 * Runs the daily statistics reset once the due time shared through DailyProcessThread has passed,
 * then moves that time 24 hours on. Each pass notes the time, sleeps a minute and compares. When
 * due, it calls StatsActions.cleanAndStartStats and waits about 23 hours, otherwise about another
 * minute, in short slices that check for cancellation. Every exit marks the thread finished.
 */
package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DailyProcessWorker extends SwingWorker {

	final DailyProcessThread dailyThread;

	DailyProcessWorker(DailyProcessThread dailyprocessthread) {
		
		super();
		dailyThread = dailyprocessthread;
	}

	@Override
	public Object doInBackground() {

		try {
		while (!isCancelled()) {

			// Read before the one-minute sleep, so the due check uses a time up to a minute old; a
			// miss means roughly two minutes until the next check.
			java.util.Calendar current = CCalendarUtils.getTimezonedInstance();

			CUtils.sleep(1 * 60 * 1000);

			if (current.after(dailyThread.calendar)) {

				CTraceUtils.trace((short) 3, acme.AppContext.logLevel, true,
						"[thread stats  ]  ", "+----------------------------------------------------+");
				CTraceUtils.trace((short) 3, acme.AppContext.logLevel, true,
						"[thread stats  ]  ", "| >>> RUNNING DAILY PROCESS...                       |");
				CTraceUtils.trace((short) 3, acme.AppContext.logLevel, true,
						"[thread stats  ]  ", "+----------------------------------------------------+");
						
				acme.StatsActions.cleanAndStartStats();

				// Advances the due time, not the current time: a run due at 02:00 that starts at
				// 02:01 makes the next one due at 02:00 next day.
				dailyThread.calendar.add(Calendar.HOUR, 24);

				CTraceUtils.trace((short) 3, acme.AppContext.logLevel, true,
						"[thread stats  ]  ", "Next occurence: " + CCalendarUtils.calendarToString(dailyThread.calendar));

				for (int i = 0; i < 10000; i++) {

					if (isCancelled()) {
						dailyThread.finished = true;
						return null;
					}


					// about 23 hours in total
					CUtils.sleep(8280L);
				}
			}
			else {
				for (int i = 0; i < 10; i++) {

					if (isCancelled()) {
						dailyThread.finished = true;
						
						return null;
					}
					// one minute in total
					CUtils.sleep(6000L);
				}
			}

		}

		dailyThread.finished = true;
		
		return null;
		}
		finally {
			dailyThread.finished = true;
		}
	}

	@Override
	public void done() {

		CTraceUtils.trace((short) 3, acme.AppContext.logLevel, true, "#thread alive  #  ", "free process daily thread done!");

		// get() rethrows a failure from doInBackground; an ExecutionException is unwrapped to its
		// cause and rethrown unchecked.
		try {
			get();
		}
		catch (InterruptedException interruptedexception) {
			throw new RuntimeException(interruptedexception);
		}
		catch (ExecutionException executionexception) {
			throw new RuntimeException(executionexception.getCause());
		}
	}


}
