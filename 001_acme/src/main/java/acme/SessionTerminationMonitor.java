package acme;

import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Classe SessionTerminationMonitor
 * 
 *  Timer listener that updates the instance times and marks the session as terminated
 *  once all the local threads are terminated and their finalization is completed.
 *  
 */
public class SessionTerminationMonitor implements LauncherContract, IConstantsThread, ActionListener {
	private final RefreshTimer2 session;
	private final Timer         			timer;
	private boolean                  stopped 									= false;
	private boolean				allInstancesTerminated						= false; // as long as this one is not true, no need to check if finalization completed
	private boolean				finalizationCompleted						= false;



	public SessionTerminationMonitor(RefreshTimer2 p_session, Timer p_timer) { 
		this.session = p_session;
		this.timer	= p_timer;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent p_e) {
		
		// A tick already queued on the Timer can still arrive after cleanup, so this guard makes
		// that tick do nothing.
		if (stopped) {
			return;
		}

		
		// The thread and instance vectors are read by the same index. Position i in one must match
		// position i in the other, and there must be at least as many threads as instances.
		Vector executives = session.getOwner().getLocalThreads();
		Calendar now = CCalendarUtils.getTimezonedInstance();
		Vector nonThreadedInstances = session.getOwner().getInstanceSessionData();

		// for each local thread
		
		for (int i = 0 ; i < nonThreadedInstances .size(); i++) {
			
			synchronized (((LocalThreadHandle)executives.get(i)).getThreadState()) {
				
				// Only threads not in state 4 accrue elapsed and total time, measured from each
				// instance's last update to now.
				if(((LocalThreadHandle)executives.get(i)).getThreadState().getState() != 4) {
					((SessionDataInstance)nonThreadedInstances .get(i)).updateElapsedTime(now.getTimeInMillis());
					((SessionDataInstance)nonThreadedInstances .get(i)).addTotalTime(now.getTimeInMillis() - ((SessionDataInstance)nonThreadedInstances .get(i)).getLastUpdateTime());
					((SessionDataInstance)nonThreadedInstances .get(i)).setLastUpdateTime(now.getTimeInMillis());
				}
			}
			
		}

		
		
		
		// test termination of all the local threads in the response
		if (!allInstancesTerminated) {
			int i = 0 ;

			// The scan stops at the first uninitialized thread, so only the leading initialized
			// threads are checked. Any of those not in state 4 ends this tick, and the check
			// repeats on the next one.
			while (i < executives.size() && ((LocalThreadHandle)executives.get(i)).isInitialized()) {// stop at the first non set thread
				synchronized (((LocalThreadHandle)executives.get(i)).getThreadState()) {
					if(((LocalThreadHandle)executives.get(i)).getThreadState().getState() == 4) {
						i++;
						continue;
					}
				}
				// as long as all instances had stopped, no need to try it again, else simply return to reprocess later on
				return;
			}
			// The flag is latched, so the scan is not repeated once every checked thread has
			// reached state 4.
			allInstancesTerminated = true;
		}
		
		// finalize
		if (allInstancesTerminated && !finalizationCompleted) {
			int i = 0 ;

			while (i < executives.size() && ((LocalThreadHandle)executives.get(i)).isInitialized()) {// process only the ones that have been set

				// An exception here counts as finalization completed for that thread.
				try {
					if (!((LocalThreadHandle)executives.get(i)).getExecutionThread().isFinalizationCompleted()) {
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "#cat ses thread#  ", "all local threads set as terminated but finalization not completed yet...");
						return;
					}
				} catch (Exception e) {
					// ignored, let's consider it as finalization complete then as the execution does not seem to have started
				}
					
				i++;
			}
			finalizationCompleted = true;
		}

		// cleanup
		if (allInstancesTerminated && finalizationCompleted) {
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "#cat ses thread#  ", "<ALL LOCAL INSTANCES TERMINATED !>");

			// stops the timer
			while (timer.isRunning()) {
				timer.removeActionListener(this);
				timer.stop();
			}
			// batch set as terminated
			synchronized (session.getOwner().getThreadState()) {
				// The owner moves to state 4 only from state 2 or 3. notify wakes one thread
				// waiting on that state object.
				if( session.getOwner().getThreadState().getState() == 2 || 
					session.getOwner().getThreadState().getState() == 3 ) {
					CThreadState    state               				= (CThreadState)session.getOwner().getThreadState();
					state.setState((short)4);
					session.getOwner().getThreadState().notify();
				}
			}

			// Set last, so a tick arriving after cleanup returns at the top.
			stopped = true;

		}
	}
}
