package com.zenrano.xstudio.patch;

import acme.GherkinConverter;
import acme.AppContext;
import acme.ReportExportable;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * Fixes the Gherkin statement escaping of the stored steps.
 */
public class CPatch_100_101 implements ReportExportable
{
	public void setThread(CThread thread)
	{
	}

	/**
	 * Always returns 0. A failure of the repair is only traced and swallowed, so it never blocks
	 * the upgrade. The thread is ignored, so no progress is reported.
	 */
	public int apply()
	{
	    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch CPatch_100_101 (fixing Gherkin statement escaping)...");
	    
		try {
			int repaired = GherkinConverter.repairDescriptions();
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "CPatch_100_101: fixed " + repaired + " statement(s)");
		}
		catch (Exception e) {
			// non blocking: the failure is only traced and the upgrade goes on
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "CPatch_100_101 failed, continuing anyway: " + e);
			e.printStackTrace();
		}
		
		return 0;
	}
}
