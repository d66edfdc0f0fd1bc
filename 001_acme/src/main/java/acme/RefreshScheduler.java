/*
 * Starts a repeating Swing timer whose ticks go to a SessionMonitor built from this scheduler and
 * the timer.
 */
package acme;

import javax.swing.Timer;

public class RefreshScheduler implements Startable {

	private final RunSettings settings;
	private SessionMonitor listener;
	private Timer timer;

	public RefreshScheduler(RunSettings runSettings) {
		settings = runSettings;
	}

	@Override
	public void start() {
		// Sequential runs poll every 500 ms, others every 750 ms.
		int pollIntervalMs = settings.isSequential() ? 500 : 750;
		timer = new javax.swing.Timer(pollIntervalMs, null);
		listener = new SessionMonitor(this, timer);
		timer.addActionListener(listener);
		timer.start();
	}

	public RunSettings getSettings() {
		return settings;
	}

}
