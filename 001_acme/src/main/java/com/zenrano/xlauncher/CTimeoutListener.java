package com.zenrano.xlauncher;

import java.io.File;

/**
 * Waits for a file written by a test tool running asynchronously.
 */
public class CTimeoutListener
{
	/**
	 * Waits until the file exists and its size no longer changes.
	 * @return 1 if the file is there before the timeout (in seconds), 2 otherwise
	 */
	public static int waitForFile(File file, int timeout)
	{
		long lastLength = -1;
		for (int second = 0; second <= timeout; second++)
		{
			if (file.exists())
			{
				if (file.length() == lastLength)
					return 1;
				lastLength = file.length();
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				return 2;
			}
		}
		return 2;
	}
}
