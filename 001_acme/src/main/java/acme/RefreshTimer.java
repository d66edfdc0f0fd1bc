/*
 * Holds a CategoryDef and, once startTimer is called, runs a Swing timer that fires every 500 ms
 * and passes each tick to a LocalThreadsWatcher built with this object and the timer.
 */
package acme;

import javax.swing.Timer;

public class RefreshTimer {

	private final CategoryDef owner;
	private LocalThreadsWatcher listener;
	private Timer timer;


	public RefreshTimer(final CategoryDef o) {
		owner = o;
	}

	public void startTimer() {
		timer = new javax.swing.Timer(500, null);

		// ActionListener to listen for refresh tick
		listener = new LocalThreadsWatcher(this, timer);
		timer.addActionListener(listener);

		timer.start();
	}


	public CategoryDef getOwner() {
		return owner;
	}
}
