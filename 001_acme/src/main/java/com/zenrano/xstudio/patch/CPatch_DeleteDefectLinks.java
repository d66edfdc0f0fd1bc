/*
 * Removes every row of table_test_exec_def through the select engine and returns what executeQuery
 * reports: a negative value on failure, otherwise the engine's own result. setThread does nothing,
 * and apply needs no earlier call.
 */
package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

public class CPatch_DeleteDefectLinks implements ReportExportable {

  public static final String _DELETE_DEFECT_RELATIONSHIPS =
    "DELETE FROM table_test_exec_def";

  public CPatch_DeleteDefectLinks() {}

  public void setThread(CThread aThread) {}

  public int apply() {

    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      "deleting the defects relationships...");

    int returnValue = 0;

    // delete 'test_exec_id-defect_id' relationships
    int result =
      ServiceLocator.getSelectEngine().executeQuery(
        (short) 4,
        _DELETE_DEFECT_RELATIONSHIPS, null);

    if (result < 0) {
      return result;
    }

    // deleted OK
    return result;
  }
}
