/*
 * Walks a folder tree held in id-keyed maps to gather the ids attached to each folder, and builds
 * and runs a per-sut result statistics query. The two collect methods recurse depth-first through
 * idToFolderMap and append the ids found in one or two lookup maps to Vectors the caller owns, so
 * repeated calls keep extending the same lists. buildSutStatistics reads shared static settings in
 * GlobalSettings2 to pick one of four SQL texts, fills its placeholders and hands it to the
 * registry's query service. boxNumbers is a separate helper that packs one short into a
 * three-element array.
 */
package acme;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SpecificationTreeBuilder implements QueryProvider, ReportSource, TreeStatisticsSource, CampaignQueries,IConstants,IConstantsResults {
    private int treeDepth;

    /**
     * Post-order walk: every child found in idToFolderMap is fully processed before the ids mapped
     * to fatherId are appended. For example, folder 1 with children [2, 3] and idToFolderIdsMap
     * {2: [20], 1: [10, 11]} yields [20, 10, 11], with 3 adding nothing. Children missing from
     * idToFolderMap are skipped, and duplicates are kept. No visited set is kept, so the maps must
     * form a tree; a child pointing back to an ancestor would recurse until the stack overflows.
     */
    public void collectFolderIds(HttpSession session, HashMap idToFolderMap, HashMap idToFolderIdsMap, int fatherId, CNameAndIdArrayDescriptor fatherFolder, Vector collectedIds) {
        // A null child list means no recursion; only the folder's own ids are collected.
        if (fatherFolder.idArray!=null) {
            for (int childId : (ArrayList<Integer>) fatherFolder.idArray) {
                CNameAndIdArrayDescriptor childFolder = (CNameAndIdArrayDescriptor)idToFolderMap.get(childId);
                if (childFolder!=null) {
                    collectFolderIds(session, idToFolderMap, idToFolderIdsMap, childId, childFolder, collectedIds);
                }
            }
        }
        // The lookup uses fatherId, not fatherFolder, so the caller must pass the id under which
        // fatherFolder is stored in idToFolderMap.
        CNameAndIdArrayDescriptor folderInSutHierarchy = (CNameAndIdArrayDescriptor)idToFolderIdsMap.get(fatherId);
        if (folderInSutHierarchy!=null) {
            // Logged at trace level 4, filtered against the configured logLevel.
            CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + folderInSutHierarchy);
            for (int id : (ArrayList<Integer>) folderInSutHierarchy.idArray) {
                collectedIds.add(id);
            }
        }
    }

    /**
     * Same post-order walk as collectFolderIds, but it fills two lists in one traversal. Ids from
     * idToFolderIdsMap1 go to collectedIds1 and ids from idToFolderIdsMap2 go to collectedIds2,
     * independently. A folder may therefore add to one list, both or neither.
     */
    public void collectFolderIdsPair(HttpSession session, HashMap idToFolderMap, HashMap idToFolderIdsMap1, HashMap idToFolderIdsMap2, int fatherId, CNameAndIdArrayDescriptor fatherFolder, Vector collectedIds1, Vector collectedIds2) {
        if (fatherFolder.idArray!=null) {
            for (int childId : (ArrayList<Integer>) fatherFolder.idArray) {
                CNameAndIdArrayDescriptor childFolder = (CNameAndIdArrayDescriptor)idToFolderMap.get(childId);
                if (childFolder!=null) {
                    collectFolderIdsPair(session, idToFolderMap, idToFolderIdsMap1, idToFolderIdsMap2, childId, childFolder, collectedIds1, collectedIds2);
                }
            }
        }
        CNameAndIdArrayDescriptor folderInSutHierarchy1 = (CNameAndIdArrayDescriptor)idToFolderIdsMap1.get(fatherId);
        if (folderInSutHierarchy1!=null) {
            CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + folderInSutHierarchy1);
            for (int id : (ArrayList<Integer>) folderInSutHierarchy1.idArray) {
                collectedIds1.add(id);
            }
        }
        // Checked whether or not the first map had an entry, so the two lists are built without
        // affecting each other.
        CNameAndIdArrayDescriptor folderInSutHierarchy2 = (CNameAndIdArrayDescriptor)idToFolderIdsMap2.get(fatherId);
        if (folderInSutHierarchy2!=null) {
            CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + folderInSutHierarchy2);
            for (int id : (ArrayList<Integer>) folderInSutHierarchy2.idArray) {
                collectedIds2.add(id);
            }
        }
    }


    /**
     * Returns the query service's map, or null when tableBH has no ZENRANO_ALM entry or
     * shortSettingBh is not 1 to 4. The query sums, for the given sut, five 0/1 flags over its
     * covering test cases: success, failure, indefinite, not executed and not executable. Each
     * case contributes the flag of its latest qualifying result.
     */
    public HashMap buildSutStatistics(String sut_id) {
        if (GlobalSettings2.tableBH.get("ZENRANO_ALM") != null) {
            int bh = GlobalSettings2.shortSettingBh;
            String cmd = null;
            // Parsing as a long and printing it back normalises the id, so " 007 " becomes "7" and
            // only a plain decimal number is placed in the SQL. Null or non-numeric input throws
            // before any query is built.
            sut_id = String.valueOf(Long.parseLong(sut_id.trim()));

            // Values 1 and 4 use the form that turns comparisons directly into 0/1 columns and
            // uses IF. Values 2 and 3 use CASE WHEN expressions with the same meaning.
            if (bh == 1 || bh == 4) {
                // With specifications in the lifecycle, coverage runs from sut to requirement,
                // then to specification, then to test, through table_req_spec, table_spec_test and
                // their tag tables. Otherwise requirements link to tests directly through
                // table_req_test.
                if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                    // coveringSut lists each distinct test case reachable from the sut.
                    // resultsOnSut keeps, for each sut and case, the execution at the latest
                    // timestamp among rows passing the filters. The LEFT JOIN keeps covering cases
                    // that have no such execution, and their NULL result counts as notexecuted.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       testcase_exec_result=1 AS success,  \t       testcase_exec_result=2 AS failure,  \t       testcase_exec_result=3 AS indefinite,  \t       IF (testcase_exec_result=0 OR testcase_exec_result IS NULL, 1, 0) AS notexecuted, \t       testcase_exec_result=4 AS notexecutable  \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_spec, table_spec_test,                table_sut_req_tag, table_req_spec_tag, table_spec_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_spec_test# \t\t   AND table_spec_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    // replaceAll reads its replacement as a regex replacement string, so a '$' or
                    // '\' in the generated condition is interpreted rather than copied.
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_spec_test#", SqlEscaper.conditionCurrentLinkSutReqSpecTest(GlobalSettings2.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    // Executions with result 0 are never taken as the latest result, so a later
                    // unexecuted entry does not hide an earlier real outcome.
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    // This decides whether result 4 may count as the latest result. A case run
                    // first with 2 and later with 4 counts as a failure when the setting is off,
                    // because the 4 row is filtered out, and as not executable when it is on.
                    if (GlobalSettings2.applicationPropsAlt!=null && GlobalSettings2.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
                else {
                    // Same statistics with coverage taken straight from table_req_test, so only
                    // requirement-to-test links count.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       testcase_exec_result=1 AS success,  \t       testcase_exec_result=2 AS failure,  \t       testcase_exec_result=3 AS indefinite,  \t       IF (testcase_exec_result=0 OR testcase_exec_result IS NULL, 1, 0) AS notexecuted, \t       testcase_exec_result=4 AS notexecutable  \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_test,                table_sut_req_tag, table_req_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_test# \t\t   AND table_req_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_test#", SqlEscaper.conditionCurrentLinkSutReqTest(GlobalSettings2.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    if (GlobalSettings2.applicationPropsAlt!=null && GlobalSettings2.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
            }

            else if (bh == 2 || bh == 3) {
                if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                    // The CASE WHEN columns give the same 0/1 flags as the first branch, so the
                    // five sums mean the same across both forms.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       (CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) As success, \t       (CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure, \t       (CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite, \t       (CASE WHEN testcase_exec_result=0 OR testcase_exec_result IS NULL THEN 1 ELSE 0 END) AS notexecuted, \t       (CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_spec, table_spec_test,                table_sut_req_tag, table_req_spec_tag, table_spec_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_spec_test# \t\t   AND table_spec_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_spec_test#", SqlEscaper.conditionCurrentLinkSutReqSpecTest(GlobalSettings2.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    if (GlobalSettings2.applicationPropsAlt!=null && GlobalSettings2.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
                else {
                    // The CASE WHEN form combined with direct requirement-to-test coverage.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       (CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) As success, \t       (CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure, \t       (CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite, \t       (CASE WHEN testcase_exec_result=0 OR testcase_exec_result IS NULL THEN 1 ELSE 0 END) AS notexecuted, \t       (CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_test,                table_sut_req_tag, table_req_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_test# \t\t   AND table_req_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_test#", SqlEscaper.conditionCurrentLinkSutReqTest(GlobalSettings2.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    if (GlobalSettings2.applicationPropsAlt!=null && GlobalSettings2.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
            }

            // Any other bh leaves cmd null, so the query runs only for the four known values and
            // the method otherwise falls through to return null.
            if ((bh == 1) || (bh == 2) || (bh == 3) || (bh == 4)) {
                QueryService queryService = ServiceRegistry.getQueryService();
                ServiceRegistry.getQueryService();
                // 1031 is passed as runMapQuery's first argument, and the map it returns is handed
                // back unchanged.
                return queryService.runMapQuery((short) 1031, cmd);
            }
        }
        return null;
    }

    /**
     * The first element is always 1L, whatever the input. It is followed by value widened to
     * double and value boxed as a Short, so 5 gives {1L, 5.0, (short) 5}. Callers must cast the
     * elements to Long, Double and Short; casting the last one to Integer fails.
     */
    public static Object[] boxNumbers(short value) {
        long longValue = 0L;
        double doubleValue = 0.0;
        int intValue = 0;
        return new Object[] {1L, (double)value, value};
    }
}
