package com.zenrano.xstudio.patch;

import acme.ReportExportable;
import acme.AppContext;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * This class implements a dabase upgrade for a version 47 to version 48
 * 
 *  The upgrade does 2 operations:
 *    
 *  1. add a basic "Only cpu" monitoring conf (Oracle only)
 *	2. Auto correct Custom field default value  
 *
 */
public class CPatch_47_48 implements ReportExportable {
	
	
	/**
	 * The lookup and the insert use the same fixed id 10.
	 */
	public static final String _47_48_ORACLE_GET_DEFAULT_MONITORING_CONF =  "SELECT * FROM table_monitoring_conf WHERE monitoring_conf_id=10";
	public static final String _47_48_ORACLE_ADD_DEFAULT_MONITORING_CONF =  "INSERT INTO table_monitoring_conf VALUES (10, 'Only cpu', '<object type=\"root\"><feature name=\"cpu\"/></object>')";
	
	
    /* (non-Javadoc)
     * @see acme.ReportExportable#setThread(com.zenrano.xcommon.thread.CThread)
     */
    public void setThread(CThread pCThread){
    }	
	
	public int apply(){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch 47-48...");

		// Only databaseType 2 gets the default monitoring conf. Other databases go straight to the
		// custom field correction.
		if(AppContext.databaseType == 2){
			/*
			 * The below code add a basic "Only cpu" monitoring conf to be used as default if any. id conf already exists, not do anything
			 */
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking if a default monitoring conf exists....");
			// The row is inserted only when no conf with id 10 exists, so a rerun does not add a
			// second one.
			if(ServiceLocator.getSelectEngine().queryVector((short) 10, _47_48_ORACLE_GET_DEFAULT_MONITORING_CONF).size() ==  0){
				ServiceLocator.getSelectEngine().executeQuery((short) 1, _47_48_ORACLE_ADD_DEFAULT_MONITORING_CONF, null);
			}
		}
		
		// This runs for every database type. Only its result is returned, not the insert's.
		return new CPatch_AutoCorrectCustomFieldDefaultValues().apply();

	}
}
