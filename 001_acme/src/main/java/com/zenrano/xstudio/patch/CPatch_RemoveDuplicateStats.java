/*
 * Deletes extra statistics entries so that each stat type keeps one entry per day. The constructor
 * picks four per-type queries in the date syntax of AppContext.databaseType. apply clears
 * duplicateIds and runs collectDuplicates once for each type. collectDuplicates walks rows sorted
 * by day and adds to duplicateIds the id of every row whose day equals the previous row's day. If
 * any ids were collected, apply removes them with a single DELETE and returns the engine's result;
 * otherwise it returns 0. Each run of apply starts from an empty list, so ids from an earlier run
 * are not deleted twice.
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

public class CPatch_RemoveDuplicateStats implements ReportExportable
{
	/**
	 * There is one query for each stat type from 1 to 4. Each returns entry ids with
	 * date_submitted cut to the day and sorted by that day, so entries of the same day come out
	 * next to each other.
	 */
	public static final String _MYSQL_GET_ALL_STATS_1   =    "SELECT entry_id, DATE(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=1 ORDER BY dateSubmitted"       ;
	public static final String _MYSQL_GET_ALL_STATS_2   =    "SELECT entry_id, DATE(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=2 ORDER BY dateSubmitted"       ;
	public static final String _MYSQL_GET_ALL_STATS_3   =    "SELECT entry_id, DATE(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=3 ORDER BY dateSubmitted"       ;
	public static final String _MYSQL_GET_ALL_STATS_4   =    "SELECT entry_id, DATE(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=4 ORDER BY dateSubmitted"       ;

	/**
	 * These are the same four queries, using TRUNC to cut off the time.
	 */
	public static final String _ORACLE_GET_ALL_STATS_1  =    "SELECT entry_id, TRUNC(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=1 ORDER BY dateSubmitted"     ;
	public static final String _ORACLE_GET_ALL_STATS_2  =    "SELECT entry_id, TRUNC(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=2 ORDER BY dateSubmitted"     ;
	public static final String _ORACLE_GET_ALL_STATS_3  =    "SELECT entry_id, TRUNC(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=3 ORDER BY dateSubmitted"     ;
	public static final String _ORACLE_GET_ALL_STATS_4  =    "SELECT entry_id, TRUNC(date_submitted) AS dateSubmitted FROM table_def_stat WHERE type=4 ORDER BY dateSubmitted"     ;

	/**
	 * These are the same four queries; DATEDIFF in days from day 0 followed by DATEADD back drops
	 * the time part.
	 */
	public static final String _MSSQL_GET_ALL_STATS_1   =    "SELECT entry_id, DATEADD(dd, 0, DATEDIFF(dd, 0, date_submitted)) AS dateSubmitted FROM table_def_stat WHERE type=1 ORDER BY dateSubmitted";
	public static final String _MSSQL_GET_ALL_STATS_2   =    "SELECT entry_id, DATEADD(dd, 0, DATEDIFF(dd, 0, date_submitted)) AS dateSubmitted FROM table_def_stat WHERE type=2 ORDER BY dateSubmitted";
	public static final String _MSSQL_GET_ALL_STATS_3   =    "SELECT entry_id, DATEADD(dd, 0, DATEDIFF(dd, 0, date_submitted)) AS dateSubmitted FROM table_def_stat WHERE type=3 ORDER BY dateSubmitted";
	public static final String _MSSQL_GET_ALL_STATS_4   =    "SELECT entry_id, DATEADD(dd, 0, DATEDIFF(dd, 0, date_submitted)) AS dateSubmitted FROM table_def_stat WHERE type=4 ORDER BY dateSubmitted";


	//									 		-------------------------------------------------------------------------------------------------------------------
	public static final String _DROP_DUPLICATE =
			"DELETE FROM table_def_stat WHERE entry_id IN (#list#)";

	/**
	 * Holds the ids to delete. It is shared by the four collectDuplicates calls of one apply run
	 * and reset at the start of each run.
	 */
	Vector duplicateIds   =  null;

	/**
	 * The per-type queries chosen by the constructor; each is null if the database type is not 1
	 * to 4.
	 */
	String statQuery1;
	String statQuery2;
	String statQuery3;
	String statQuery4;



	//											-------------------------------------------------------------------------------------------------------------------
	//											//********************//
	//											 public Implementation
	//											//********************//
	//											-------------------------------------------------------------------------------------------------------------------
	public CPatch_RemoveDuplicateStats()
	{
		// Any database type other than 1 to 4 leaves all four queries null.
		statQuery1 = null;
		statQuery2 = null;
		statQuery3 = null;
		statQuery4 = null;

		// driver types 1 and 4 use the MySQL date syntax, 2 the Oracle one, 3 the SQL Server one
		if(AppContext.databaseType == 1 || AppContext.databaseType == 4)
		{
			statQuery1    =  _MYSQL_GET_ALL_STATS_1;
			statQuery2    =  _MYSQL_GET_ALL_STATS_2;
			statQuery3    =  _MYSQL_GET_ALL_STATS_3;
			statQuery4    =  _MYSQL_GET_ALL_STATS_4;
		}
		else
		if(AppContext.databaseType == 2)
		{
			statQuery1        =  _ORACLE_GET_ALL_STATS_1;
			statQuery2        =  _ORACLE_GET_ALL_STATS_2;
			statQuery3        =  _ORACLE_GET_ALL_STATS_3;
			statQuery4        =  _ORACLE_GET_ALL_STATS_4;
		}
		else
		if(AppContext.databaseType == 3)
		{
			statQuery1        =  _MSSQL_GET_ALL_STATS_1;
			statQuery2        =  _MSSQL_GET_ALL_STATS_2;
			statQuery3        =  _MSSQL_GET_ALL_STATS_3;
			statQuery4        =  _MSSQL_GET_ALL_STATS_4;
		}
	}



	/**
	 * The thread is ignored because the patch keeps no thread state.
	 */
	public void setThread (CThread thread)
	{
	}


	public int apply()
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch CPatch_RemoveDuplicateStats...");

		duplicateIds     =  new Vector();

		// Each type is scanned on its own, so entries of different types on the same day never
		// count as duplicates of each other.
		collectDuplicates(statQuery1);
		collectDuplicates(statQuery2);
		collectDuplicates(statQuery3);
		collectDuplicates(statQuery4);

		if(duplicateIds.size()  >  0)
		{
			// All duplicates of every type are removed in one DELETE. Its IN list is the vector
			// joined by CConversionUtils.vectorToDelimitedString.
			return ServiceLocator.getSelectEngine().executeQuery((short) 3, _DROP_DUPLICATE.replace("#list#", CConversionUtils.vectorToDelimitedString(duplicateIds)), null);
		}
		else
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "no duplicate detected");
		}

		return 0;
	}



	private void collectDuplicates(String query)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query " + query);

		Connection connection        =  null;
		Statement statement          =  null;
		ResultSet resultSet          =  null;

		int    rnId      = 0;
		String currentDate = null;
		// Starting from "" means a first row with a non-empty day never matches, so the earliest
		// entry of each day is kept.
		String previousDate = "";
		String statGuid = "";

		try
		{
			connection        = AppContext.connectionFactory.getConnection();
			statement          = connection.createStatement();
			resultSet          = statement.executeQuery(query);
			previousDate           = "";
			statGuid                    = "";
			int previousId          = -1;


			// rows are ordered by day: every further entry of the same day is a duplicate
			while (resultSet.next())
			{
				rnId                = resultSet.getInt(1);
				currentDate          = resultSet.getString(2);

				// Days are compared as strings, ignoring case. For example, ids 7, 9, 12 with days
				// A, A, B: 7 is compared with "" and kept, 9 matches A and is added, 12 differs
				// and is kept.
				if(currentDate.equalsIgnoreCase(previousDate))
				{
					duplicateIds.add(new Integer(rnId));
				}

				// Only the day of the row just read is remembered, so this detects repeats only
				// because the query sorts rows by day.
				previousDate = currentDate;
				currentDate = "";
			}

			if (resultSet  !=  null ) {try{ resultSet.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}
			if (statement  !=  null ) {try{ statement.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}

		}
		catch(SQLException e)
		{
			// An SQL error is only traced. Ids added before it stay in duplicateIds, and apply
			// still deletes them.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
		}
		finally
		{
			if (resultSet  !=  null ) {try{ resultSet.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}
			if (statement  !=  null ) {try{ statement.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}
		}
		// The connection is freed after the finally block, whether the scan succeeded or not.
		AppContext.connectionFactory.freeConnection(connection    );
	}
}
