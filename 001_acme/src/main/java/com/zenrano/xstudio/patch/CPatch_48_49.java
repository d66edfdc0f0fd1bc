package com.zenrano.xstudio.patch;

import acme.ReportExportable;
import acme.AppContext;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * This class implements a dabase upgrade for a version 48 to version 49
 * 
 * All embedded images are moved to the root folder
 *
 */
public class CPatch_48_49 implements ReportExportable {
	
	/**
	 * This is kept only to hand it to the image move. It stays null if setThread is never called.
	 */
	CThread thread;
	
    /* (non-Javadoc)
     * @see acme.ReportExportable#setThread(com.zenrano.xcommon.thread.CThread)
     */
    public void setThread(CThread pCThread){
   	 this.thread = pCThread;
    }	
	
	public int apply(){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch 48-49...");

		CPatch_MoveAllEmbeddedImagesToRootFolder aCPatch_MoveAllEmbeddedImagesToRootFolder = new CPatch_MoveAllEmbeddedImagesToRootFolder();
		// The thread is passed on before apply so the image move runs with this patch's thread.
		aCPatch_MoveAllEmbeddedImagesToRootFolder.setThread(thread);
		return aCPatch_MoveAllEmbeddedImagesToRootFolder.apply();
	}
}
