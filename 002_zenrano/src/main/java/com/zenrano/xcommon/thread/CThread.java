package com.zenrano.xcommon.thread;

/**
 * Base of the application's background jobs. Not a java.lang.Thread: each job starts and stops its
 * own worker and reports a message and a progress value while it runs.
 */
public abstract class CThread
{
	public String message = "";
	public int progressValue = 0;

	public abstract void start();

	public abstract void stop();

	public void setMessage(String message)			{this.message = message;}
	public void setProgressValue(int progressValue)	{this.progressValue = progressValue;}
}
