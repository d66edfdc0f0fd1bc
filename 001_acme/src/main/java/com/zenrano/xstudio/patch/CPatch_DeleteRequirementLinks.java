/*
 * Deletes all rows from the SUT-requirement, requirement-specification and requirement-test link
 * tables. It then sets coverage to 0 on the latest revision of every SUT and, when the constructor
 * flag is true, of every requirement. apply runs these steps in that order and returns the first
 * negative executeQuery result it meets; otherwise it returns the last statement's result. Each
 * coverage update is built by putting row values into a template with #name# placeholders.
 */
package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Vector;

public class CPatch_DeleteRequirementLinks implements ReportExportable {

  public static final String _DELETE_SUT_REQ_RELATIONSHIPS =
    "DELETE FROM table_sut_req";

  public static final String _DELETE_REQ_SPEC_RELATIONSHIPS =
    "DELETE FROM table_req_spec";

  public static final String _DELETE_REQ_TEST_RELATIONSHIPS =
    "DELETE FROM table_req_test";

  /**
   * For each SUT, selects the row with its highest revision, whatever its coverage. Column 0 is
   * data_id and column 1 is sut_id, the order apply reads them in.
   */
  public static final String _GET_NOTCOVERED_SUTS =
    "SELECT DISTINCT data_id, table_sut_data.sut_id FROM table_sut_data,      (          SELECT sut_id, MAX(revision) AS rev         FROM table_sut_data          GROUP BY sut_id       ) tmp  WHERE table_sut_data.sut_id=tmp.sut_id AND table_sut_data.revision=tmp.rev";
  /**
   * Same selection for requirements: column 0 is data_id and column 1 is requirement_id of each
   * requirement's highest revision.
   */
  public static final String _GET_NOTCOVERED_REQUIREMENTS
    = "SELECT DISTINCT data_id, table_req_int_data.requirement_id FROM table_req_int_data,      (          SELECT requirement_id, MAX(revision) AS rev         FROM table_req_int_data          GROUP BY requirement_id       ) tmp  WHERE table_req_int_data.requirement_id=tmp.requirement_id AND table_req_int_data.revision=tmp.rev";

  /**
   * The placeholders are replaced with String.replaceFirst. Its pattern argument is a regular
   * expression, but '#' and letters are not metacharacters, so each marker matches literally.
   */
  public static final String _CLEAR_COVERAGE_SUT
    = "UPDATE table_sut_data SET coverage=#coverage# WHERE sut_id=#sut_id# AND data_id=#data_id#";

  public static final String _CLEAR_COVERAGE_REQ
    = "UPDATE table_req_int_data SET coverage=#coverage# WHERE requirement_id=#requirement_id# AND data_id=#data_id#";
  /**
   * When false, apply resets only SUT coverage and leaves requirement coverage untouched.
   */
  private final boolean updateCoverage;

  public CPatch_DeleteRequirementLinks(boolean updateCoverage) {
    this.updateCoverage = updateCoverage;
  }

  public void setThread(CThread aThread)
  {}

  public int apply() {

    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      "deleting the requirements relationships...");

    int returnValue = 0;

    // delete 'sut-requirement' relationships
    int result =
      ServiceLocator.getSelectEngine().executeQuery(
        (short) 4,
          _DELETE_SUT_REQ_RELATIONSHIPS, null);

    // A negative result stops apply at once. The earlier deletes stay done and the later steps are
    // skipped.
    if (result < 0) {
      return result;
    }

    // delete 'requirements-specifications' relationships
    result =
      ServiceLocator.getSelectEngine().executeQuery(
        (short) 4,
          _DELETE_REQ_SPEC_RELATIONSHIPS, null);

    if (result < 0) {
      return result;
    }

    // delete 'test-requirement' relationships
    result =
      ServiceLocator.getSelectEngine().executeQuery(
        (short) 4,
          _DELETE_REQ_TEST_RELATIONSHIPS, null);

    if (result < 0) {
      return result;
    }

    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      "setting all suts as not covered...");
    // Each element is a row Vector whose String entries follow the SELECT column order.
    Vector newsuts = ServiceLocator.getSelectEngine().queryVector(
        (short) 11, _GET_NOTCOVERED_SUTS);
    for (int i = 0; i < newsuts.size(); i++) {
      String dataId = (String) ((Vector)newsuts.get(i)).get(0);
      String sutId = (String) ((Vector)newsuts.get(i)).get(1);
      // For example, dataId "12" and sutId "5" turn the template into UPDATE table_sut_data SET
      // coverage=0 WHERE sut_id=5 AND data_id=12; the values are inserted unquoted.
      CTraceUtils.trace((short) 2, AppContext.logLevel,
                     true, "[sql query eng ]  ",
                     "- sut " + sutId + " needs to be updated with coverage=0...");

      // update coverage for each sut
      result =
        ServiceLocator.getSelectEngine().executeQuery(
          (short) 3,
          _CLEAR_COVERAGE_SUT
            .replaceFirst("#data_id#", dataId).replaceFirst("#sut_id#", sutId)
            .replaceFirst("#coverage#", "0"), null);

      if (result < 0) {
        return result;
      }

    }

    // The SUT loop above runs in every case; this block runs only when the patch was built with
    // updateCoverage true.
    if (updateCoverage) {

      CTraceUtils.trace((short) 3, AppContext.logLevel,
                        true, "[sql query eng ]  ",
                        "setting all requirements as not covered...");
      Vector notcovered = ServiceLocator.getSelectEngine().queryVector(
          (short) 11, _GET_NOTCOVERED_REQUIREMENTS);
      for (int i = 0; i < notcovered.size(); i++) {
        String dataId = (String) ((Vector)notcovered.get(i)).get(0);
        String reqId = (String) ((Vector)notcovered.get(i)).get(1);
        CTraceUtils.trace((short) 2, AppContext.logLevel,
                          true, "[sql query eng ]  ",
                          "- req " + reqId + " needs to be updated with coverage=0...");

        // update coverage for each requirement
        result =
          ServiceLocator.getSelectEngine().executeQuery(
            (short) 3,
            _CLEAR_COVERAGE_REQ
              .replaceFirst("#data_id#", dataId).replaceFirst("#requirement_id#", reqId)
              .replaceFirst("#coverage#", "0"), null);

        if (result < 0) {
          return result;

        }
      }
    }
  // This is the last coverage update's result, or the third delete's result when no coverage
  // update ran.
  return result;
  }



}
