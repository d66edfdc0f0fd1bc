package com.zenrano.xapiserver;

/**
 * Administration handler.
 */
public class AdminApiHandler
{
	/**
	 * Waits, once the server is closing, until it has stopped (the watchdog then starts it again).
	 */
	public static void awaitWatchdogRestart() throws InterruptedException
	{
		while (CServer.serverRunning && CServer.serverClosing)
			Thread.sleep(1000);
	}
}
