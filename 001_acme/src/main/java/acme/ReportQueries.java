package acme;

import com.zenrano.xcommon.utils.CSqlUtils;

/**
 * SQL query templates used to build report data.
 * <p>
 * This interface holds only static final String constants (SQL templates).
 */
public interface ReportQueries {

	/**
	 * SQL query for the user's campaign sessions.
	 * Counts test case executions by result type (success, failure, etc.)
	 * for each campaign session stopped since #start_date#, not stopped,
	 * or still having not executed test cases.
	 */
	public static final String campaignSessionSql =

		"SELECT tid, campaign_session_name, campaign_session_status, " +
		"       SUM(success), SUM(failure), SUM(indefinite), SUM(notExecuted), SUM(notExecutable) " +
		"FROM " +
		"   (" +
		"   SELECT table_sess.campaign_session_id AS tid, campaign_session_name, campaign_session_status, " +
		"          SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success, " +
		"          SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure, " +
		"          SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite, " +
		"          SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notExecuted, " +
		"          SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notExecutable " +
		"   FROM table_sess LEFT JOIN table_exec ON table_sess.campaign_session_id = table_exec.campaign_session_id " +
		"\t\t\t\t    LEFT JOIN table_case ON table_exec.case_id = table_case.case_id " +
		"\t\t\t\t    LEFT JOIN table_test ON table_case.test_id = table_test.test_id " +
		"   WHERE user_id=#user_id# " +
		"   AND (campaign_session_stopDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " " +
		"   OR campaign_session_stopDate IS NULL " +
		"   OR table_sess.campaign_session_id IN ( " +
		"      SELECT DISTINCT campaign_session_id " +
		"      FROM table_exec " +
		"      WHERE testcase_exec_result = 0 " +
		"   )) " +
		"   GROUP BY table_sess.campaign_session_id, campaign_session_name, campaign_session_status " +
		"   ) tmp2 GROUP BY tid, campaign_session_name, campaign_session_status";


	/**
	 * SQL query for the user's exploration sessions
	 * stopped since #start_date# or not stopped.
	 */
	public static final String explorationSql =

		"SELECT expl_id AS eid, expl_name, status, 0, 100 FROM table_expl WHERE tester_id=#user_id# " +
		"AND (stopDate >= " + CSqlUtils.dateTime("#start_date#", AppContext.databaseType) + " OR stopDate IS NULL)";

}
