/*
 * Deletes each test execution result in table_exec whose test case no longer belongs to the
 * campaign of its session, using one SQL statement. apply logs the executeQuery result and returns
 * it; a negative value means failure.
 */
package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * Deletes the test results whose test case is no longer part of the
 * campaign of their session.
 */
public class CPatch_DeleteDeprecatedResults implements ReportExportable {

  /**
   * Subquery tmp1 lists every result reachable through campaign and session. Subquery tmp2 keeps
   * only those whose case_id also belongs to a test still linked to that campaign. The LEFT JOIN
   * with IS NULL selects results that are in tmp1 but not in tmp2. For example, a result for a
   * case of test 3 is deleted once the campaign no longer holds test 3. A result whose session
   * joins no campaign is not in tmp1, so it is kept.
   */
  public static final String DELETE_ALL_DEPRECATED_RESULTS =
    "DELETE FROM table_exec WHERE testcase_exec_id IN ("
    + "    SELECT tmp1.testcase_exec_id"
    + "    FROM ("
    + "      SELECT DISTINCT table_exec.testcase_exec_id, table_exec.testcase_exec_result"
    + "      FROM table_test_camp, table_sess, table_exec"
    + "      WHERE table_test_camp.campaign_id = table_sess.campaign_id"
    + "      AND table_sess.campaign_session_id = table_exec.campaign_session_id"
    + "    ) tmp1 LEFT JOIN ("
    + "      SELECT DISTINCT table_exec.testcase_exec_id, table_exec.testcase_exec_result"
    + "      FROM table_test_camp, table_sess, table_case, table_exec"
    + "      WHERE table_test_camp.campaign_id = table_sess.campaign_id"
    + "      AND table_sess.campaign_session_id = table_exec.campaign_session_id"
    + "      AND table_test_camp.test_id = table_case.test_id"
    + "      AND table_case.case_id = table_exec.case_id"
    + "    ) tmp2"
    + "    ON tmp1.testcase_exec_id = tmp2.testcase_exec_id"
    + "    WHERE tmp2.testcase_exec_id IS NULL )";

  public CPatch_DeleteDeprecatedResults() {}

  public void setThread(CThread aThread) {}

  public int apply() {

    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      "deleting the deprecated results...");

    int returnValue = 0;

    // delete 'table_exec' results
    int result =
      ServiceLocator.getSelectEngine().executeQuery(
        (short) 4, DELETE_ALL_DEPRECATED_RESULTS, null);

    // The count is logged before the sign check, so a failed statement shows up in the trace as a
    // negative number of deleted results.
    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      (result + " results deleted"));

    if (result < 0) {
      return result;
    }

    // deleted OK
    return result;
  }
}
