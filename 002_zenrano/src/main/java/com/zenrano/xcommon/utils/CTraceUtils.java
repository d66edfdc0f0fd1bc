package com.zenrano.xcommon.utils;

/**
 * Log output. Priorities: 1 error, 2 warning, 3 info, 4 debug. A message is printed only when its
 * priority is at or below the threshold (the configured log level); errors go to System.err, the
 * rest to System.out.
 */
public class CTraceUtils
{
	public static void trace(short priority, short threshold, boolean showTime, String header, String message)
	{
		if (priority > threshold) return;

		String line = (showTime ? CCalendarUtils.getCurrentLogTime() + " " : "") + header + message;
		if (priority == 1) System.err.println(line);
		else System.out.println(line);
	}
}
