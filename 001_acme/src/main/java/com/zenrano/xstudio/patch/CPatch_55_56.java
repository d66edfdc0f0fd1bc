package com.zenrano.xstudio.patch;

import acme.ReportExportable;
import acme.AppContext;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * This class implements a dabase upgrade for a version 55 to version 56
 * 
 * Duplicate statistics entries are removed
 * 
 */

public class CPatch_55_56 implements ReportExportable{

    CThread thread;
    
    /* (non-Javadoc)
     * @see acme.ReportExportable#setThread(com.zenrano.xcommon.thread.CThread)
     */
    public void setThread(CThread pCThread){
   	 this.thread = pCThread;
    }


	public int apply(){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch 55-56...");
		// A new remover is made on every apply and given this patch's thread before it runs. Its
		// result is returned unchanged.
		CPatch_RemoveDuplicateStats anPatch_RemoveDuplicateStats = new CPatch_RemoveDuplicateStats();
		anPatch_RemoveDuplicateStats.setThread(thread);
		return anPatch_RemoveDuplicateStats.apply();
	}
}
