/*
 * Removes duplicate statistics rows as a database upgrade step: the constructor picks one of two
 * sets of four per-type SELECT queries from AppContext.databaseType, apply runs each through
 * collectDuplicateIds, and the ids those scans gather in the shared duplicateIds vector are
 * deleted with a single DELETE. apply must run after construction, since the queries are chosen
 * only there.
 */
package com.zenrano.xstudio.patch;

import acme.ReportExportable;
import acme.AppContext;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This class implements a dabase upgrade for a version 44 to version 45
 * 
 * It will remove any duplicate stats entries
 */
public class CPatch_44_45 implements ReportExportable {
	
	
	/**
	 * The four queries differ only in the type filter, so duplicates are found within one type at
	 * a time; DATE() reduces each timestamp to its day and ORDER BY puts rows of the same day next
	 * to each other, which the scan in collectDuplicateIds needs.
	 */
	public final static String _44_45_MYSQL_GET_ALL_STATS_1 = "SELECT entry_id, DATE(date_submitted) " + 
															  "AS dateSubmitted " +
															  "FROM table_def_stat " +
															  "WHERE type=1 " + 
															  "ORDER BY dateSubmitted";
	
	public final static String _44_45_MYSQL_GET_ALL_STATS_2 = "SELECT entry_id, DATE(date_submitted) " + 
															  "AS dateSubmitted " +
															  "FROM table_def_stat " +
															  "WHERE type=2 " + 
											  				  "ORDER BY dateSubmitted";
	
	public final static String _44_45_MYSQL_GET_ALL_STATS_3 = "SELECT entry_id, DATE(date_submitted) " + 
	  														  "AS dateSubmitted " +
	  														  "FROM table_def_stat " +
	  														  "WHERE type=3 " + 
	  														  "ORDER BY dateSubmitted";
	
	public final static String _44_45_MYSQL_GET_ALL_STATS_4 = "SELECT entry_id, DATE(date_submitted) " + 
	  														  "AS dateSubmitted " +
	  														  "FROM table_def_stat " +
	  														  "WHERE type=4 " + 
	  														  "ORDER BY dateSubmitted";
	
																
	/**
	 * The Oracle variants apply to_date to date_submitted with an explicit format; column 2 is
	 * still read back as a string and compared as text.
	 */
	public final static String _44_45_ORACLE_GET_ALL_STATS_1 = "SELECT entry_id, to_date(date_submitted, 'yyyy-mm-dd hh24:mi:ss') " +
			  													"AS dateSubmitted " +
															    "FROM table_def_stat " +
															    "WHERE type=1 " + 
  															    "ORDER BY dateSubmitted";
	
	public final static String _44_45_ORACLE_GET_ALL_STATS_2 = "SELECT entry_id, to_date(date_submitted, 'yyyy-mm-dd hh24:mi:ss') " + 
															   "AS dateSubmitted " +
															   "FROM table_def_stat " +
															   "WHERE type=2 " + 
											  				   "ORDER BY dateSubmitted";
	
	public final static String _44_45_ORACLE_GET_ALL_STATS_3 = "SELECT entry_id, to_date(date_submitted, 'yyyy-mm-dd hh24:mi:ss') " + 
	  														   "AS dateSubmitted " +
	  														   "FROM table_def_stat " +
	  														   "WHERE type=3 " + 
	  														   "ORDER BY dateSubmitted";
	
	public final static String _44_45_ORACLE_GET_ALL_STATS_4 = "SELECT entry_id, to_date(date_submitted, 'yyyy-mm-dd hh24:mi:ss') " + 
	  														   "AS dateSubmitted " +
	  														   "FROM table_def_stat " +
	  														   "WHERE type=4 " + 
	  														   "ORDER BY dateSubmitted";
																
	/*
	 * Delete Queries
	 */
	public final static String _44_45_DROP_DUPLICATE	  = "DELETE FROM table_def_stat WHERE entry_id IN (#list#)";
	
	/**
	 * Set by the constructor: database types 1 and 4 get the MYSQL queries, type 2 the ORACLE
	 * ones, and any other type leaves all four null.
	 */
	String statsQuery1 = null;
	String statsQuery2 = null;
	String statsQuery3 = null;
	String statsQuery4 = null;
	/**
	 * Accumulator shared by the four collectDuplicateIds calls of one apply run; it holds Integer
	 * entry ids.
	 */
	Vector duplicateIds;

	public CPatch_44_45(){
		if( (AppContext.databaseType == 1)
	     || (AppContext.databaseType == 4)   ){
			statsQuery1 = _44_45_MYSQL_GET_ALL_STATS_1;
			statsQuery2 = _44_45_MYSQL_GET_ALL_STATS_2;
			statsQuery3 = _44_45_MYSQL_GET_ALL_STATS_3;
			statsQuery4 = _44_45_MYSQL_GET_ALL_STATS_4;
		}
		else if(AppContext.databaseType == 2){
			statsQuery1 = _44_45_ORACLE_GET_ALL_STATS_1;
			statsQuery2 = _44_45_ORACLE_GET_ALL_STATS_2;
			statsQuery3 = _44_45_ORACLE_GET_ALL_STATS_3;
			statsQuery4 = _44_45_ORACLE_GET_ALL_STATS_4;
		}

		
	}
	
	/**
	 * The thread is not kept; this patch does not use it.
	 */
	public void setThread(CThread pCThread) {
	}
	
	/**
	 * Returns the result of the DELETE from the select engine, or 0 when no duplicates were found.
	 */
	public int  apply(){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch 44-45...");
		
		// Must be created before the collect calls, which add to it; a new vector on each run
		// keeps ids from an earlier run out of the DELETE.
		duplicateIds = new Vector();
		collectDuplicateIds(statsQuery1);
		collectDuplicateIds(statsQuery2);
		collectDuplicateIds(statsQuery3);
		collectDuplicateIds(statsQuery4);
		
		// Skipping the DELETE on an empty vector avoids issuing an IN clause with an empty list.
		if(duplicateIds.size() > 0 ){
			// All ids go into one statement: the vector is turned into a delimited string that
			// replaces the #list# placeholder.
			return ServiceLocator.getSelectEngine().executeQuery((short) 3, _44_45_DROP_DUPLICATE.replace("#list#", CConversionUtils.vectorToDelimitedString(duplicateIds)), null);
		}
		else{
			return 0;
		}
	}
	
	
	/**
	 * Scans the rows of one query in date order and adds to duplicateIds every entry whose date
	 * text matches the row just before it, so the first row of each day survives.
	 */
	private void collectDuplicateIds(String inQuery){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query " + inQuery);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int entry_id;
		String dateValue;
		String dateValuePrec = "";
		int entry_id_prec = -1;

		/*
		 * Execute the query
		 */
		try {
			conn = AppContext.connectionFactory.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(inQuery);

			while (rs.next()) {
				entry_id = rs.getInt(1);
				dateValue   = rs.getString(2);
				
				// For rows A, B and C on one day followed by D on the next, B and C match their
				// predecessor and are added, while A and D are kept.
				if(dateValue.equalsIgnoreCase(dateValuePrec)){
					duplicateIds.add(Integer.valueOf(entry_id));
				}
				
				dateValuePrec = dateValue;
			}
			
		} catch (SQLException e) {
			// Ids added before the failure stay in duplicateIds, so apply still deletes them.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + inQuery);
			e.printStackTrace();
		}catch (Exception e) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
		}finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
				}
			}
		}

		// The result set and statement are closed in the finally block before the connection goes
		// back to the factory.
		AppContext.connectionFactory.freeConnection(conn);
	}
}
