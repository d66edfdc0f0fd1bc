package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 *	The goal of this patch is to automatically fix all possible custom field default value matches in data values.
 */
public class CPatch_AutoCorrectCustomFieldDefaultValues implements ReportExportable {
	
	/**
	 * Inserts one value row per custom field of the given type and per data row of the given
	 * table, using the field's default value. Rows that would duplicate an existing key are
	 * skipped, so running it again leaves existing values unchanged.
	 */
	public static final String _47_48_MYSQL_ADD_AUTO_DEFAULT_VALUE =
		"INSERT IGNORE INTO table_cust_#type#_value (cust_#type#_id, source_id, value) "+
		"   ( "+
		"    SELECT cust_#type#_id, data_id, cust_#type#_default_value " +
		"    FROM table_cust_#type#, table_#table#_data "+
		"    WHERE cust_#type#_source_type=#src_type#"+
		"    )";
	
	/**
	 * Same insertion written as MERGE: a row is added only when no value exists for that field id
	 * and source id.
	 */
	public static final String _47_48_ORACLE_ADD_AUTO_DEFAULT_VALUE =
		"MERGE INTO table_cust_#type#_value ttarget USING ("+
		"        SELECT cust_#type#_id AS cid, data_id AS did, cust_#type#_default_value AS cdv" +
		"        FROM table_cust_#type#, table_#table#_data" +
		"        WHERE cust_#type#_source_type=#src_type#" +
		"       ) tsource ON (tsource.cid = ttarget.cust_#type#_id " +
		"     AND tsource.did = ttarget.source_id) " +
		"WHEN NOT MATCHED THEN "+
		"\tINSERT (cust_#type#_id, source_id, value) VALUES (tsource.cid, tsource.did, tsource.cdv)";
	
	
    //************************************************************************//
	String sqlTemplate = null;
	
    /**
     * constructor
     */
    public CPatch_AutoCorrectCustomFieldDefaultValues() {
    	// INSERT IGNORE syntax for database types 1 and 4, MERGE syntax for database type 2
    	if(
    		(AppContext.databaseType == 1) ||
    		(AppContext.databaseType == 4)
    	) {
	    	sqlTemplate = _47_48_MYSQL_ADD_AUTO_DEFAULT_VALUE;
    	}else
    	if(AppContext.databaseType == 2) {
    		sqlTemplate = _47_48_ORACLE_ADD_AUTO_DEFAULT_VALUE;
    	}
    }
	
	public void setThread(CThread thread) {}
	
	/**
	 * inserts the default value of each custom field for every data item
	 * of the matching source type that has no value yet.
	 */
	public int apply() {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying patch CPatch_AutoCorrectCustomFieldDefaultValues...");
		
		String[] types = {"string", "integer", "html", "choice", "boolean"};
		String[] tables = {"sut", "req_int", "spec", "case", "def_int"};
		// Paired by index with tables: sut with 11, req_int with 4, spec with 5, case with 7,
		// def_int with 10. Both arrays must keep the same length and order.
		String[] srcTypes = {"11", "4", "5", "7", "10"};
		
		// process each type... 
		for(int i = 0; i < types.length; i++) {
			for(int j = 0; j < tables.length; j++) {
				String type = types[i];
				String table = tables[j];
				String srcType = srcTypes[j];
				
				// For string and sut this targets table_cust_string_value, reads table_sut_data
				// and uses source type 11. #src_type# occurs once in each template, hence
				// replaceFirst.
				String sql = sqlTemplate.replaceAll("#type#", type).replaceAll("#table#", table).replaceFirst("#src_type#", srcType);
				
				// The result is not checked; all 25 combinations are attempted and apply returns
				// 0.
				ServiceLocator.getSelectEngine().executeQuery((short) 2, sql, null);
			}
		}
		
		return 0;
	}
}
