package com.zenrano.xstudio.patch;

import acme.ReportExportable;
import acme.AppContext;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * This class implements a dabase upgrade for a version 45 to version 46
 * 
 * coverage is auto-corrected
 */
public class CPatch_45_46 implements ReportExportable {
	
	public CPatch_45_46(){
	}
	
	public void setThread(CThread pCThread) {
	}
	
	public int  apply(){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch 45-46...");

		// All the work is done by the coverage correction, and its result is returned as this
		// patch's result.
		return new CPatch_AutoCorrectCoverage().apply();
	}

}
