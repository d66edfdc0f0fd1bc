/*
 * Names the state codes that CThreadState.toString shows; any other code gives "unknown (n)".
 */
package com.zenrano.xcommon.thread;

public class CThreadUtils
{
	public static String stateToString(short state)
	{
		switch (state)
		{
			case 1:		return("idle");
			case 2:		return("running");
			case 3:		return("paused");
			case 4:		return("stopped");
			case 5:		return("armed");
			default:	return("unknown (" + state + ")");
		}
	}
}
