/*
 * Checks every 500 ms on the Swing event thread through a SessionTerminationMonitor, which
 * receives this object and the timer; each start() call creates and starts a new timer.
 */
package acme;

import javax.swing.Timer;

public class RefreshTimer2
{
	private final AgentThread owner;
	private SessionTerminationMonitor listener;
	private Timer timer;

	public RefreshTimer2(AgentThread owner)
	{
		this.owner = owner;
	}

	public void start()
	{
		timer = new Timer(500, null);
		listener = new SessionTerminationMonitor(this, timer);
		timer.addActionListener(listener);
		timer.start();
	}

	public AgentThread getOwner()
	{
		return owner;
	}
}
