/*
 * Holds SQL templates whose #name# markers are placeholders that the caller replaces with literal
 * text before running them. Markers inside quotes take strings; bare ones take numbers,
 * identifiers or whole conditions. Every constant is built from AppContext when the interface is
 * first initialized, so AppContext.applicationPropsAlt and AppContext.databaseType must be set by
 * then, and later changes to them do not reach these strings. Date markers are wrapped by
 * CSqlUtils.dateTime for the configured database type.
 */
package acme;

import com.zenrano.xcommon.utils.CSqlUtils;

public interface SqlQueries
{
	/**
	 * A COLLATE clause follows the compared literal only when the configured sort collation is
	 * non-blank after trimming: with collation X the condition ends ='#field_value#' COLLATE X,
	 * and with a blank setting nothing is added and the database default comparison applies.
	 */
	public static final String queryByField = 
		"SELECT * FROM #table_name# WHERE #field_name#='#field_value#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "");

	/**
	 * The optional COLLATE is appended after each equality separately, and the trailing space
	 * keeps the following AND apart whether or not COLLATE is emitted.
	 */
	public static final String queryByTwoFields = 
		"SELECT * FROM #table_name# WHERE #field_name_1#='#field_value_1#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "")
		+ "AND #field_name_2#='#field_value_2#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "");

	/**
	 * Three equalities under the same collation rule, all of which must hold.
	 */
	public static final String queryByThreeFields = 
		"SELECT * FROM #table_name# WHERE #field_name_1#='#field_value_1#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "")
		+ "AND #field_name_2#='#field_value_2#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "")
		+ "AND #field_name_3#='#field_value_3#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "");
	
	/**
	 * Returns rows equal to the first value and different from the second; a NULL in the second
	 * field never passes, since != against NULL is not true in SQL.
	 */
	public static final String queryByFieldNotEqual = 
		"SELECT * FROM #table_name# WHERE #field_name_1#='#field_value_1#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "")
		+ "AND #field_name_2#!='#field_value_2#' "
		+ (AppContext.applicationPropsAlt.getMysqlSortCollation().trim().length() > 0 ? 
				"COLLATE "+ AppContext.applicationPropsAlt.getMysqlSortCollation().trim() + " ": "");

	/**
	 * Lower bound only and no ORDER BY, so rows at or after #current_date# come back in no
	 * guaranteed order.
	 */
	public final static String categoryStatSince =
		"SELECT date_submitted FROM table_category_stat WHERE category_id=#category_id# " +
		"AND date_submitted >= " + CSqlUtils.dateTime("#current_date#", AppContext.databaseType);

	/**
	 * Inclusive on both ends and ordered by date_submitted, giving a time series of the three case
	 * counts.
	 */
	public final static String categoryStatBetween =
		"SELECT date_submitted, nb_cases, nb_cases_developed, nb_cases_authored "
		+ "FROM table_category_stat WHERE category_id=#category_id# " 	
		+ "AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "ORDER BY date_submitted";

	/**
	 * Counts distinct ids, so several changes sharing an id add only one; #type# is unquoted and
	 * so must be numeric.
	 */
	public final static String changeCountDistinctSince =
		"SELECT COUNT(DISTINCT id) FROM table_change WHERE "
		+ "TYPE=#type# AND date_submitted >= " 
		+ CSqlUtils.dateTime("#start_date#", AppContext.databaseType);

	/**
	 * Counts per session start date the executions with test_exec_result 1, 2, 6 and 4 into
	 * columns aliased success, failure, unknown and notexecutable. One branch reaches the campaign
	 * through the session's schedule in table_sch, the other through table_sess.campaign_id; UNION
	 * ALL keeps both, and the outer query adds their sums into one row per date. Example: three
	 * results of 1 in the first branch and two in the second on one date give success 5.
	 */
	public final static String testExecStatsByCampaign =
		"SELECT  campaign_session_startDate, SUM(success), "
		+ "SUM(failure), "
		+ "SUM(unknown), "
		+ "SUM(notexecutable) FROM ( "

		+ "      SELECT campaign_session_startDate, "
		+ "SUM(CASE WHEN test_exec_result=1 THEN 1 ELSE 0 END) AS success, "
		+ "                                         SUM(CASE WHEN test_exec_result=2 THEN 1 ELSE 0 END) AS failure, "
		+ "                                         SUM(CASE WHEN test_exec_result=6 THEN 1 ELSE 0 END) AS unknown, "
		+ "                                         SUM(CASE WHEN test_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable "
		+ "      FROM table_test_exec, table_sess, table_sch "
		+ "      WHERE (table_test_exec.campaign_session_id=table_sess.campaign_session_id "
		+ "             AND table_sess.schedule_id=table_sch.schedule_id "
		+ "             AND campaign_session_startDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "             AND campaign_session_startDate <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "             AND table_sch.campaign_id=#campaign_id#) "
		+ "      GROUP BY campaign_session_startdate "
		+ "      UNION ALL "
		+ "      SELECT campaign_session_startDate, SUM(CASE WHEN test_exec_result=1 THEN 1 ELSE 0 END) AS success, "
		+ "                                         SUM(CASE WHEN test_exec_result=2 THEN 1 ELSE 0 END) AS failure, "
		+ "                                         SUM(CASE WHEN test_exec_result=6 THEN 1 ELSE 0 END) AS unknown, "
		+ "                                         SUM(CASE WHEN test_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable "
		+ "      FROM table_test_exec, table_sess "
		+ "      WHERE (table_test_exec.campaign_session_id=table_sess.campaign_session_id "
		+ "             AND campaign_session_startDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "             AND campaign_session_startDate <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "             AND table_sess.campaign_id=#campaign_id#) "
		+ "      GROUP BY campaign_session_startDate "
		+ "     ) tmp GROUP BY campaign_session_startDate ORDER BY campaign_session_startDate";

	/**
	 * SUM over a comparison counts the rows where it is true, relying on the database treating
	 * true as 1. The second OR branch matches by table_sess.campaign_id yet still has table_sch in
	 * FROM, so it pins table_sch to its lowest schedule_id row; otherwise each execution would
	 * repeat once per schedule. With table_sch empty the join yields nothing. Results are grouped
	 * by date but not ordered.
	 */
	public final static String execStatsByCampaign = 
		"SELECT campaign_session_startDate, SUM(testcase_exec_result=1), "
		+ "                                   SUM(testcase_exec_result=2), " 
		+ "                                    SUM(testcase_exec_result=3), "
		+ "                                    SUM(testcase_exec_result=0), "
		+ "                                   SUM(testcase_exec_result=4) "
		+ "FROM table_exec, table_sess, table_sch "
		+ "WHERE (table_exec.campaign_session_id=table_sess.campaign_session_id "
		+ "       AND table_sess.schedule_id=table_sch.schedule_id "
		+ "       AND campaign_session_startDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "       AND campaign_session_startDate <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "       AND table_sch.campaign_id=#campaign_id# "
		+ "       ) "
		+ "OR (table_exec.campaign_session_id=table_sess.campaign_session_id "
		+ "    AND campaign_session_startDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "    AND campaign_session_startDate <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "    AND table_sess.campaign_id=#campaign_id# "
		+ "    AND table_sch.schedule_id=(SELECT MIN(schedule_id) FROM table_sch) "
		+ "    ) GROUP BY campaign_session_startDate";

	/**
	 * Same UNION ALL shape as testExecStatsByCampaign, over table_exec, with five CASE columns for
	 * testcase_exec_result 1, 2, 3, 0 and 4. The direct branch omits table_sch, so no rows repeat
	 * there.
	 */
	public final static String testcaseExecStatsByCampaign = 
		"SELECT  campaign_session_startDate, SUM(success), "
		+ "SUM(failure), "
		+ "SUM(indefinite), "
		+ "SUM(notexecuted), "
		+ "SUM(notexecutable) FROM ( "

		+ "      SELECT campaign_session_startDate, "
		+ "SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notexecuted, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable "
		+ "      FROM table_exec, table_sess, table_sch "
		+ "      WHERE (table_exec.campaign_session_id=table_sess.campaign_session_id "
		+ "             AND table_sess.schedule_id=table_sch.schedule_id "
		+ "             AND campaign_session_startDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "             AND campaign_session_startDate <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "             AND table_sch.campaign_id=#campaign_id#) "
		+ "      GROUP BY campaign_session_startdate "
		+ "      UNION ALL "
		+ "      SELECT campaign_session_startDate, SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notexecuted, "
		+ "                                         SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable "
		+ "      FROM table_exec, table_sess "
		+ "      WHERE (table_exec.campaign_session_id=table_sess.campaign_session_id "
		+ "             AND campaign_session_startDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "             AND campaign_session_startDate <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "             AND table_sess.campaign_id=#campaign_id#) "
		+ "      GROUP BY campaign_session_startDate "
		+ "     ) tmp GROUP BY campaign_session_startDate ORDER BY campaign_session_startDate";

	
	/**
	 * #container# is quoted and the type markers are not; the inclusive range and ORDER BY return
	 * the stats in date order.
	 */
	public static final String defStatByContainer =
		"SELECT date_submitted, stat FROM table_def_stat " +
		"WHERE database_type=#database_type# AND container_type=#container_type# " +
		"AND type=#type# AND container='#container#' " +
		"AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " " +
		"ORDER BY date_submitted";	

	/**
	 * Matches rows with no container through container IS NULL; an empty #container# in
	 * defStatByContainer would not find them, because neither ='' nor = NULL matches a NULL
	 * column.
	 */
	public static final String defStatWithoutContainer =
		"SELECT date_submitted, stat FROM table_def_stat " +
		"WHERE database_type=#database_type# AND container_type=#container_type# " +
		"AND type=#type# AND container IS NULL " +
		"AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " " +
		"ORDER BY date_submitted";	

	/**
	 * MySQL expressions that cut date_submitted back to the start of its week, month, quarter and
	 * year, in that order; the Oracle and SQL Server arrays list the same periods in the same
	 * order. DAYOFWEEK counts Sunday as 1, so a Wednesday (4) moves back three days to Sunday. The
	 * quarter form adds QUARTER-1 quarters to day 1 of the year, so an August date (quarter 3)
	 * lands on the first day of the third quarter.
	 */
	public static final String[] dateTruncMySql = { 
			"DATE(DATE_SUB(date_submitted, INTERVAL (DAYOFWEEK(date_submitted)-1) DAY))",
			"DATE(DATE_SUB(date_submitted, INTERVAL (DAYOFMONTH(date_submitted)-1) DAY))", 
			"MAKEDATE(YEAR(date_submitted), 1) + INTERVAL (QUARTER(date_submitted)-1) QUARTER",
			"MAKEDATE(YEAR(date_submitted), 1)"
	};

	/**
	 * 'IW' truncates to the Monday that opens the ISO week, so Oracle week buckets start on Monday
	 * while the MySQL ones start on Sunday.
	 */
	public static final String[] dateTruncOracle = { 
			"TRUNC(date_submitted, 'IW')", "TRUNC(date_submitted, 'MM')", 
			"TRUNC(date_submitted, 'Q')", "TRUNC(date_submitted, 'Y')"
	};

	/**
	 * DATEDIFF counts whole periods from day 0 to date_submitted, and DATEADD adds that count back
	 * to day 0, dropping the time of day and the elapsed part of the period.
	 */
	public static final String[] dateTruncSqlServer  = { 
			"DATEADD(week, DATEDIFF(week, 0, date_submitted), 0)", 
			"DATEADD(month, DATEDIFF(month, 0, date_submitted), 0)", 	
			"DATEADD(quarter, DATEDIFF(quarter, 0, date_submitted), 0)",
			"DATEADD(year, DATEDIFF(year, 0, date_submitted), 0)"
	};

	/**
	 * Returns one folder's history for a connection and statistic type over an inclusive range,
	 * oldest first.
	 */
	public static final String defHistByFolder =
		"SELECT date_submitted, stat FROM table_def_hist " +
		"WHERE conn_index=#conn_index# AND type=#type# AND folder_id='#folder_id#' " +
		"AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " " +
		"ORDER BY date_submitted";
	
	/**
	 * Keeps, for each period of #tag#, the row with the latest date_submitted. #tag# must be an
	 * expression over date_submitted, such as those in the dateTrunc arrays. The inner query takes
	 * MAX(date_submitted) per period, and the outer query joins back on that timestamp. The outer
	 * WHERE repeats the filters because the join is on the date alone, and another folder or type
	 * may share that timestamp. Rows tied at the latest time all come back.
	 */
	public static final String defHistLatestPerWeek =
		"SELECT _def.date_submitted, _def.stat FROM table_def_hist _def " +
		"INNER JOIN ( " +
		"   SELECT MAX(date_submitted) AS last_date, " +
		"          #tag# AS week_start " + 
		"  FROM table_def_hist " +
		"   WHERE conn_index=#conn_index# " +
		"   AND type=#type# " +
		"   AND folder_id='#folder_id#' " +
		"   AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"   AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " " +
		"   GROUP BY #tag# " +
		") _week ON _def.date_submitted = _week.last_date " +
		"WHERE conn_index=#conn_index# " +
		"AND type=#type# " +
		"AND folder_id='#folder_id#' " +
		"ORDER BY _def.date_submitted";

	/**
	 * #folder_ids# is a whole condition with no column or quotes around it, so the caller supplies
	 * the full test; rows from all matched folders come back interleaved by date.
	 */
	public static final String defHistByFolderIds =
		"SELECT date_submitted, stat FROM table_def_hist " +
		"WHERE conn_index=#conn_index# AND type=#type# AND #folder_ids# " +
		"AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " " +
		"ORDER BY date_submitted";
	
	/**
	 * The latest timestamp is taken per period across all matched folders together, not per
	 * folder. A folder whose last entry in a period is earlier than another folder's gets no row
	 * for that period. The outer #folder_ids# serves the same purpose as the repeated filters in
	 * defHistLatestPerWeek.
	 */
	public static final String defHistLatestPerWeekFolderIds =
		"SELECT _def.date_submitted, _def.stat FROM table_def_hist _def " +
		"INNER JOIN ( " +
		"   SELECT MAX(date_submitted) AS last_date, " +
		"          #tag# AS week_start " +
		"   FROM table_def_hist " +
		"   WHERE conn_index=#conn_index# " +
		"   AND type=#type# " +
		"   AND #folder_ids# " +
		"   AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"   AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " " +
		"   GROUP BY #tag# " +
		") _week ON _def.date_submitted = _week.last_date " +
		"WHERE conn_index=#conn_index# " +
		"AND type=#type# " +
		"AND #folder_ids# " +
		"ORDER BY _def.date_submitted";

	/**
	 * Bounded on both ends and ordered by date; #id# is quoted and #type# is not.
	 */
	public final static String sutStatSince =
		"SELECT date_submitted, stat FROM table_sut_stat " + 
		"WHERE type=#type# AND id='#id#' " + 			
		"AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " "
		+ "AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "ORDER BY date_submitted";

	/**
	 * Same range and order, also filtered on #database_type#, with #sut_id# quoted.
	 */
	public static final String sutDefStatSince =
		"SELECT date_submitted, stat FROM table_sut_def_stat " +
		"WHERE database_type=#database_type# AND type=#type# AND sut_id='#sut_id#' "
		+ "AND date_submitted >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"AND date_submitted <= " + CSqlUtils.dateTime("#stop_date#", AppContext.databaseType) + " "
		+ "ORDER BY date_submitted";
	
	/**
	 * Finds the user's absences that touch the requested days; #start_date# and #stop_date# must
	 * be date-only, since 00:00:00 and 23:59:59 are appended to cover whole days. An absence
	 * matches if it starts inside the range, ends inside it, or spans it: for days 3 to 5, one
	 * running from day 1 to day 10 fails both BETWEEN tests but passes the third.
	 */
	public final static String absenceOverlapping =
		"SELECT * FROM table_absence WHERE user_id=#user_id# " + 
			"AND ( " + 
				"(start_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
				+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
				"OR (stop_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
				+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
				"OR (start_date < " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
				+ "AND stop_date > " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " +
			")";
	
	/**
	 * Same overlap test, leaving out the row with #absence_id#, so an existing absence checked
	 * against the table does not match itself.
	 */
	public final static String absenceOverlappingExcluding =
		"SELECT * FROM table_absence WHERE user_id=#user_id# " + 
			"AND ( " + 
			"(start_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
					+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
					"OR (stop_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
					+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
					"OR (start_date < " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
					+ "AND stop_date > " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " +
			") " +
			"AND absence_id!=#absence_id#";
	
	/**
	 * Same three-way overlap test for the holidays of one country, with #country_id# quoted.
	 */
	public final static String holidayOverlapping =
		"SELECT * FROM table_holiday WHERE country_id='#country_id#' " + 
			"AND ( " + 
				"(start_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
				+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
				"OR (stop_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
				+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
				"OR (start_date < " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
				+ "AND stop_date > " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " +
			")";
	
	/**
	 * Holiday counterpart that leaves out the row with #holiday_id#.
	 */
	public final static String holidayOverlappingExcluding =
		"SELECT * FROM table_holiday WHERE country_id='#country_id#' " + 
			"AND ( " + 
			"(start_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
					+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
					"OR (stop_date BETWEEN " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
					+ "AND " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " + 
					"OR (start_date < " + CSqlUtils.dateTime("#start_date# 00:00:00", AppContext.databaseType) + " "
					+ "AND stop_date > " + CSqlUtils.dateTime("#stop_date# 23:59:59", AppContext.databaseType) + ") " +
			") " +
			"AND holiday_id!=#holiday_id#";
	
	/**
	 * #types# is pasted inside IN ( ), so it must be a non-empty comma-separated list; an empty
	 * one leaves IN (), which standard SQL rejects.
	 */
	public final static String changeCountByTypes =
		"SELECT COUNT(*) FROM table_change " +
		"WHERE type IN (#types#) " +
		"AND date_submitted >= " + CSqlUtils.dateTime("#cache_date_time#", AppContext.databaseType);
	
	/**
	 * Counts every change of any type submitted at or after #cache_date_time#.
	 */
	public final static String changeCountSince =
		"SELECT COUNT(*) FROM table_change " +
		"WHERE date_submitted >= " + CSqlUtils.dateTime("#cache_date_time#", AppContext.databaseType);
}
