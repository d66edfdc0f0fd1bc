package com.zenrano.xcommon.thread;

import javax.swing.SwingUtilities;

/**
 * The old SwingWorker API: start() runs construct() in a worker thread, then finished() on the
 * event dispatch thread.
 */
public abstract class COldSwingWorker
{
	public abstract Object construct();

	public void finished()
	{
	}

	public void start()
	{
		new Thread(() -> {
			construct();
			SwingUtilities.invokeLater(this::finished);
		}).start();
	}
}
