/*
 * Builds JSON arrays for a user's dashboard: folders, timetags with work left, campaign sessions
 * with test cases pending, and defects, plus folder-hierarchy lookups. Each writer puts a numeric
 * user id into an SQL template, runs it through a ServiceRegistry service or queryMap, and appends
 * one object per row to a caller-supplied StringBuffer. A first-element flag places commas only
 * between elements. Names are HTML-escaped and then JSON-escaped before being embedded. The folder
 * helpers load the whole folder table on each call and derive descendant lists recursively,
 * keeping no state between calls.
 */
package acme;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SpecificationTreeBuilder
  implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults
{
    private int primaryId;
    private int secondaryId;
    private short primaryType;
    private short secondaryType;

    public void writeFoldersJson(String userId, StringBuffer buf, String sqlTpl) {
        // userIdLiteral throws NumberFormatException for non-numeric ids, so no query runs for
        // them.
        String sql = sqlTpl.replaceFirst("#user_id#", userIdLiteral(userId));
        Vector rows = ServiceRegistry.getTuService().loadNodes((short) 900, sql);
        // Rows are filtered for the user after loading, so the JSON holds only the nodes that
        // filterForUser leaves in the vector.
        ServiceRegistry.getSuService().filterForUser(rows, userId);
        appendTreeNodesJson(rows, buf);
    }

    public void appendTreeNodesJson(Vector nodes, StringBuffer buf) {
        buf.append("[");
        // first stays false until one node is written, and every later node gets a leading comma,
        // so an empty vector yields just [].
        boolean first = false;
        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
            ExportScope node = (ExportScope) it.next();
            if (!first) {
                first = true;
            } else {
                buf.append(",");
            }
            // The name is HTML-escaped first and then JSON-escaped, so quotes and backslashes in
            // it cannot end the JSON string early.
            buf.append("{\"type\":\"" + ExportScope.typeCode(node.getType())+ 
                "\",\"id\":" + node.getId()+ 
                ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlUtilities.escapeHtml(node.getName())) + "\"}");
        }
        buf.append("]");
    }

    public void writeTimetagsJson(String userId, StringBuffer buf, String sqlTpl) {
        // #current_timetag_id# is replaced at every occurrence with the thread index, while
        // #user_id# is replaced only at its first occurrence.
        String sql = sqlTpl
            .replaceAll("#current_timetag_id#", "" + GlobalSettings2.getThreadIndex())
            .replaceFirst("#user_id#", userIdLiteral(userId));
        HashMap map = queryMap((short) 1011, sql);
        buf.append("[");
        boolean first = false;
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            TimetagSummary s = (TimetagSummary) map.get(id);
            String name = s.name;
            short status = s.status;
            short priority = s.priority;
            double completed = s.completed;
            double total = s.total;
            // only timetags that still have work left
            if (!(total > 0 && completed < total)) {
                continue;
            }
            if (!first) {
                first = true;
            } else {
                buf.append(",");
            }
            buf.append("{\"type\":\"t\",\"id\":" + id+ 
                ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlUtilities.escapeHtml(name)) + "\"" + 
                ",\"status\":" + status+ 
                ",\"priority\":" + priority+ 
                ",\"completed\":" + completed+ 
                ",\"total\":" + total + "}");
        }
        buf.append("]");
    }

    public void writeCampaignSessionsJson(String userId, StringBuffer buf) {
        String sql = "SELECT tid, campaign_session_name, campaign_session_status,        SUM(success), SUM(failure), SUM(indefinite), SUM(notExecuted), SUM(notExecutable) FROM    (   SELECT table_sess.campaign_session_id AS tid, campaign_session_name, campaign_session_status,           SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success,           SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure,           SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite,           SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notExecuted,           SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notExecutable    FROM table_sess LEFT JOIN table_exec ON table_sess.campaign_session_id = table_exec.campaign_session_id \t\t\t\t    LEFT JOIN table_case ON table_exec.case_id = table_case.case_id \t\t\t\t    LEFT JOIN table_test ON table_case.test_id = table_test.test_id    WHERE user_id=#user_id#    AND (campaign_session_stopDate IS NULL         OR table_sess.campaign_session_id IN (             SELECT DISTINCT campaign_session_id             FROM table_exec             WHERE testcase_exec_result = 0    ))    GROUP BY table_sess.campaign_session_id, campaign_session_name, campaign_session_status    ) tmp2 GROUP BY tid, campaign_session_name, campaign_session_status"
                .replaceFirst("#user_id#", userIdLiteral(userId));

        // A positive maximum age swaps in the campaignSessionSql template, bounded by a start
        // date; zero or less keeps the inline query above.
        if (GlobalSettings2.applicationPropsAlt.getMaxAgeCompletedItemsInDashboard() > 0 ) {
            Calendar startCal = CCalendarUtils.getTimezonedInstance();
            // Adding a negative amount to DAY_OF_WEEK moves the calendar back that many days, so a
            // setting of 7 gives one week before now.
            startCal.add(Calendar.DAY_OF_WEEK, -1 * GlobalSettings2.applicationPropsAlt.getMaxAgeCompletedItemsInDashboard());

            sql = SpecificationTreeBuilder.campaignSessionSql
                    .replaceFirst("#user_id#", userIdLiteral(userId))
                    .replaceFirst("#start_date#", CCalendarUtils.calendarToSimpleString(startCal));
        }

        HashMap<Integer, CampaignSessionRecord> map = queryMap((short) 1016, sql);
        buf.append("[");
        boolean first = false;
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            CampaignSessionRecord cs = map.get(id);
            String name = cs.name;
            short status = cs.status;
            int success = cs.results.success;
            int failure = cs.results.failure;
            int indefinite = cs.results.indefinite;
            int notExecuted = cs.results.notExecuted;
            int notExecutable = cs.results.notExecutable;
            System.err.println("CS_" + id + " - - > " + success + "/" + failure + "/" + indefinite + "/" + notExecuted + "/" + notExecutable);
            // notExecuted counts toward total but not toward completed, so 3 success, 1 failure
            // and 2 notExecuted give completed 4 of total 6, and the session is written.
            int total = success + failure + indefinite + notExecutable + notExecuted;
            int completed = success + failure + indefinite + notExecutable;
            // sessions without results or with test cases still to run
            if (total == 0 || (total > 0 && completed < total)) {
                if (!first) {
                    first = true;
                } else {
                    buf.append(",");
                }
                buf.append("{\"type\":\"cs\",\"id\":" + id+ 
                    ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlUtilities.escapeHtml(name)) + "\"" + 
                    ",\"status\":" + status+ 
                    ",\"completed\":" + completed+ 
                    ",\"total\":" + total + "}");
            }
        }
        buf.append("]");
    }

    public void writeDefectsJson(String userId, StringBuffer buf, String sqlTpl) {
        // A negative connector id means no integrated connector; the method then writes an empty
        // array and runs no query.
        if (GlobalSettings2.integratedConnectorId < 0) {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, 
                "#thread import #  ", "Could import if there is no Integrated connector configured!");
            buf.append("[]");
            return;
        }
        String clause = "";
        // Any sorting value other than the two known ones replaces #sort_clause# with an empty
        // string, so the query gets no ORDER BY.
        if (GlobalSettings2.applicationPropsAlt.getDashboardBugToFixSorting().equals("Per id")) {
            clause = "ORDER BY table_def_int.defect_id DESC";
        } else if (GlobalSettings2.applicationPropsAlt.getDashboardBugToFixSorting().equals("Per priority then status")) {
            clause = "ORDER BY priority ASC, status DESC";
        }

        String sql = sqlTpl
            .replaceAll("#condition_current_revision_defint#", SqlEscaper.currentRevisionCondition("" + GlobalSettings2.getThreadIndex()))
            .replaceFirst("#user_id#", userIdLiteral(userId))
            .replaceFirst("#sort_clause#", clause);
        HashMap<Integer, DefectRecord> map = queryMap((short) 1012, sql);
        buf.append("[");
        boolean first = false;
        // Unlike the timetag and session writers, this one writes every defect row, with no
        // completion filter.
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            DefectRecord d = map.get(id);
            String name = d.name;
            short status = d.status;
            short severity = d.severity;
            short priority = d.priority;
            double completed = d.completed;
            double total = d.total;
            if (!first) {
                first = true;
            } else {
                buf.append(",");
            }
            buf.append("{\"type\":\"d\",\"id\":" + id+ 
                ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlUtilities.escapeHtml(name)) + "\"" + 
                ",\"status\":" + status+ 
                ",\"severity\":" + severity+ 
                ",\"priority\":" + priority+ 
                ",\"completed\":" + completed+ 
                ",\"total\":" + total + "}");
        }
        buf.append("]");
    }

    private static String userIdLiteral(String userId) {
        // Trimming and converting through long leaves plain decimal digits, so " 007 " becomes
        // "7"; blank or non-numeric input throws NumberFormatException.
        return String.valueOf(Long.parseLong(userId.trim()));
    }

    public ArrayList getDescendantIds(int folderId) {
        // The whole descendant map is rebuilt on each call. A folder missing from table_folder
        // returns null, while a folder with no children returns an empty list.
        return (ArrayList) buildDescendantMap().get(folderId);
    }

    public Vector getSelfAndDescendantIds(int folderId) {
        Vector result = new Vector();
        // The requested folder always comes first, followed by its descendants in the order they
        // were collected.
        result.add(Integer.valueOf(folderId));
        ArrayList descendants = getDescendantIds(folderId);
        if (descendants != null) {
            result.addAll(descendants);
        }
        return result;
    }

    // maps each folder id to the ids of all folders below it
    public HashMap buildDescendantMap() {
        // Keys are folder_id and values are folder_id_2, which collectDescendants reads as the
        // parent id.
        HashMap parentMap = queryIntMap((short) 1000, "SELECT folder_id, folder_id_2 FROM table_folder");
        HashMap descendantMap = new HashMap();
        for (Iterator it = parentMap.keySet().iterator(); it.hasNext(); ) {
            int folderId = ((Integer) it.next()).intValue();
            ArrayList descendants = new ArrayList();
            // Every visited folder triggers a full scan of the map, so the cost grows roughly with
            // the square of the folder count.
            collectDescendants(folderId, parentMap, descendants);
            descendantMap.put(Integer.valueOf(folderId), descendants);
        }
        return descendantMap;
    }

    /**
     * Depth-first: each child of folderId is appended and then its own children, so parents {1:1,
     * 2:1, 3:2} give [2, 3] for folder 1.
     */
    private static void collectDescendants(int folderId, HashMap parentMap, ArrayList descendants) {
        for (Iterator it = parentMap.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            int parentId = ((Integer) parentMap.get(Integer.valueOf(id))).intValue();
            // parentId != id skips folders that are their own parent, and the contains check stops
            // a cycle from recursing forever.
            if (parentId == folderId && parentId != id && !descendants.contains(Integer.valueOf(id))) {
                descendants.add(Integer.valueOf(id));
                collectDescendants(id, parentMap, descendants);
            }
        }
    }

}
