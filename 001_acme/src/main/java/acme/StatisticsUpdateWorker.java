/*
 * Recomputes statistics history in the background for a StatisticsThread. It updates the defect
 * root folder first, then each connector and every folder id cached for it, then one SUT per id in
 * context.ids. Between SUTs it reads the shared context.state under its lock to skip or stop, and
 * it reports through context.progressValue and context.message. At the end it sets the state to 4
 * and notifies a thread waiting on that object.
 */
package acme;

import com.zenrano.xapiserver.AdminApiHandler;
import com.zenrano.xapiserver.BugTrackingApi;
import com.zenrano.xapiserver.CServer;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.ArrayList;

import javax.swing.SwingWorker;

class StatisticsUpdateWorker extends SwingWorker {
	
	final StatisticsThread context;
	
	StatisticsUpdateWorker(StatisticsThread context) {
		super();
		this.context = context;
	}
	
	@Override
	public Object doInBackground() {
		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"updating categories statistics...");

		// Becomes true at the first captured SUT. From then on, a state of 1 ends the loop instead
		// of only skipping the SUT.
		boolean started = false;

		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"----------------------------------------------------");
		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"PART#2 ==> DEFECT'S FOLDER STATS (XSTUDIO.WEB");
		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"----------------------------------------------------");

		// compute the root nodes
		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"updating defect root folder history...");
		BugTrackingApi.updateDefectRootFolderHistory2(null);

		// get all the folders to update for each connector
		for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
			
			// display a message
			CTraceUtils
					.trace((short) 3, AppContext.logLevel,
							true,
							"[thread stats  ]  ",
							">>> CONNECTOR[" + i
									+ "]: "
									+ DescriptionFormatter
											.getConnectorName(i));

			// updating the history of the current connector
			CTraceUtils
					.trace((short) 3, AppContext.logLevel,
							true,
							"[thread stats  ]  ",
							"\n updating connector " + i
							+ " history...");
			
			BugTrackingApi.updateDefectConnectorHistory2(
					null, "" + i);

			// for each folder
			final ArrayList connectorFolderList = (ArrayList) context.cache.get(i);

			for (int j = 0; j < connectorFolderList.size(); j++) {
				
				// current folder id
				final int folderId = (int) ((Integer) connectorFolderList.get(j));

				// display a message
				CTraceUtils
						.trace((short) 3, AppContext.logLevel,
								true,
								"[thread stats  ]  ",
								"> Folder: " + folderId);

				// updating the folder history
				CTraceUtils
						.trace((short) 3, AppContext.logLevel,
								true,
								"[thread stats  ]  ",
								"\n updating connector " + i
										+ " folder " + folderId
								+ " history...");
				BugTrackingApi.updateDefectFolderHistory2(
						null, "" + i, "" + folderId);
			}
		}

		// update the SUTs statistics
		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"----------------------------------------------------");
		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"PART#3 ==> SUT'S STATS");
		CTraceUtils
				.trace((short) 3, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"----------------------------------------------------");
		
		// timestamp
		final String timestamp = CCalendarUtils
				.calendarToString(CCalendarUtils.getTimezonedInstance());

		// The timestamp is taken once before this loop, so every SUT updated in this run gets the
		// same time.
		for (int i = 0; i < context.ids.size(); i++) {
			
			AppContext.startTimeMillis = CCalendarUtils
					.getCurrentTimeMillis();

			CTraceUtils
					.trace((short) 3, AppContext.logLevel,
							true,
							"[thread stats  ]  ",
							"- SUT: "
							+ context.ids.get(i));

			// get the worker status
			short status = 1;

			// stop if the task is finished or no longer running
			if (context.state != null) {
				synchronized (context.state) {
					status = context.state.getState();
				}
				
				// Suppose the state reads 1, 2, 2, 1 for four ids. The first SUT is skipped
				// without stopping, since nothing has started; the second and third are captured;
				// the loop breaks at the fourth. A 4 breaks at once, and any other value only
				// skips.
				if (status == 4
						|| ( started
								&& status == 1))
					break;
			}

			// capture when there is no task or the task is running
			if ( context.state == null
					|| status == 2) {
				// mark as started
				started = true;

				// update the progress
				context.progressValue = context.progressValue + 1;

				// updating the message
				context.message =
						"<html>"
								+ "<body>"
								+ "Capturing "
								+ ExportScope
										.getActionLabel((short) 11)
								+ " "
								+ context.ids.get(i)
								+ "<br/>This operation can be cancelled"
								+ "</body>" + "</html>";

				// The same code 11 is passed to the label above and to this update. progressValue
				// counts only the SUTs that reach this call.
				StatsActions.updateSutStats(null,
						(short) 11, ((Integer) context.ids
								.get(i)).intValue(), timestamp);
			}
		}

		// This is set after the loop however it ended, an early break included.
		context.message = "update completed";

		// check if a server restart is scheduled
		try {

			CTraceUtils
					.trace((short) 3, AppContext.logLevel,
							true,
							"[thread stats  ]  ",
							"----------------------------------------------------");
			CTraceUtils
					.trace((short) 3, AppContext.logLevel,
							true,
							"[thread stats  ]  ",
							"PART#4 ==> CHECK IF A SERVER RESTART IS SCHEDULED");
			CTraceUtils
					.trace((short) 3, AppContext.logLevel,
							true,
							"[thread stats  ]  ",
							"----------------------------------------------------");

			// The watchdog wait happens only when the server is both running and closing. Any
			// exception is caught so that the final state update below still runs.
			if (CServer.serverRunning && CServer.serverClosing) {
				AdminApiHandler.awaitWatchdogRestart();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// flag the task as finished
		if (context.state != null) {
			synchronized (context.state) {
				// notify needs the state's monitor, hence this block; it wakes one thread waiting
				// on the state object.
				context.state.setState((short) 4);
				context.state.notify();
			}
		}
		
		return null;
	}
	
	@Override
	public void done() {
		CTraceUtils
				.trace((short) 2, AppContext.logLevel,
						true,
						"[thread stats  ]  ",
						"CTaskUpdateStatistics thread finished");
		// get() rethrows a failure from doInBackground wrapped in an ExecutionException, so it is
		// printed here rather than kept inside the worker.
		try {
			get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
