/*
 * Turns the rows of an SQL query into an insertion-ordered map from an integer key to a descriptor
 * object, with one branch per numeric function id that fixes which columns are read and which
 * descriptor type is built. A caller passes a function id, a ready query text and, for the agent
 * branch, the HTTP session. The method borrows a connection from the shared connection factory,
 * runs the query on one statement, fills the map and hands the connection back. Most branches map
 * one row to one key, while several fold runs of consecutive rows with the same key into one list
 * or map, so their queries must return rows grouped by key. Two branches also leave the last row's
 * value in the instance fields treeDepth and limit, and errors are logged and routed to the
 * restart prompt rather than thrown, so callers always get a map, possibly empty or partial.
 */
package acme;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.descriptor.CIdAndNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndValueDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CResultsDescriptor;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpSession;

/**
 * Only queryMap is shown here. Its result depends only on its arguments and the database, except
 * that it writes treeDepth and limit as side effects.
 */
public class SpecificationTreeBuilder implements QueryProvider, ReportSource, SpecificationQueries, CampaignQueries, IConstants, IConstantsResults {
    /**
     * Overwritten by the test branch with the depth column of every row, so after that branch it
     * holds the last row's depth. It keeps its previous value if the result set is empty.
     */
    private int treeDepth;
    /**
     * Overwritten by the channel branch with each row's fourth column. The last row's value
     * remains after the call.
     */
    private int limit;
    private short code;

    // Runs the given query and maps each row (keyed by the first column) to the descriptor selected by functionId
    public HashMap queryMap(short functionId, String query, HttpSession session) {
        // Declared outside the try so the finally block can close the result set and statement,
        // and the code after it can free the connection. Each stays null if the step that would
        // set it fails.
        ResultSet r = null;
        Connection c = null;
        Statement s = null;
		// Shared key variable. The grouping branches also use it to remember, across loop
		// iterations, the key of the group currently being built.
		int id=0;

//-- initialization
        HashMap target=null;
        // A LinkedHashMap keeps keys in the order the rows arrive, so the query's ORDER BY decides
        // the iteration order the caller sees. A key seen twice keeps its first position but takes
        // the later value.
        target = new LinkedHashMap();
        String name;
        String filename;
        int projectId=-1;
        int sprintId=-1;
        int userId=-1;
        String userName="";
        String projectName="";
        String specName="";
        ArrayList assignedTo=null;
        int isEvent=-1;
        int isRequirement=-1;
        int isTopic=-1;
        int documentId=-1;
        int testRunId=-1;
        int sutId = -1;
        int suiteId=-1;
        int testId=-1;
        int testCaseId=-1;
        int ancestorId = -1;
        int externalId=-1;
        double progress=-1.0;
        double coverage=-1.0;
        int campaignId=-1;
        int progressId=-1;
        int attachmentId=-1;
        int failed = 0;
        int failedExpectedToPass = 0;
        int unchecked=0;
        int passed=0;
        int excluded=0;
        int level=0;
        int picklistType=0;
        int origPriority=0;
        // Declared once and reused as scratch by several branches. Each branch assigns these
        // before reading them.
        short status;
        short priority;
        short version;
        short depth;
        short type_;

        try
        {

            //-- load from server--//
            c = AppContext.connectionFactory.getConnection();

            // Scroll-insensitive and read-only. The branches below only step forward with next()
            // and write nothing back.
            s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The function id picks a branch. The caller must supply a query whose column order
            // matches that branch's getters, because every value is read by position starting at
            // 1.
            switch (functionId) {
//================================================================//
          case 1000:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_ID...");
            // Column 1 is the key and column 2 the related id. A repeated key keeps only its last
            // row.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                int idObj = r.getInt(2);
                target.put(id, new CIdDescriptor(idObj));
		}
            break;
//================================================================//
          case 1001:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAME...");
            // Column 2 becomes the name. For SQL NULL, getString returns null, so the descriptor
            // holds a null name.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String name2 = r.getString(2);
                target.put(id, new CNameDescriptor(name2));
		}
            break;
//================================================================//
          case 1002:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_IDARRAY...");
            // first2 marks that no group has been opened yet, and hasOcc2 records that at least
            // one row was read. Later grouping branches reuse both and reset them before use.
            boolean first2 = true;
            boolean hasOcc2 = false;
            r = s.executeQuery(query);
            // rows are grouped by id: consecutive rows with the same id are collected into one list
            while (r.next()) {
                // Example: rows (5,10), (5,11), (7,12) open a list [10] for key 5 and extend it to
                // [10,11]. On key 7 the list for 5 is stored and a new list [12] is opened.
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    assignedTo = new ArrayList();
                    assignedTo.add(r.getInt(2));
                    id = r.getInt(1);
                }
                else
                {
                    // Only adjacency matters. Rows (5,10), (7,12), (5,11) store key 5 twice, and
                    // the second list [11] replaces [10] in the map.
                    if (id == r.getInt(1))
                    {
                        assignedTo.add(r.getInt(2));
                    }
                    else
                    {
                        target.put(id, new CIdArrayDescriptor(assignedTo));
                        assignedTo = new ArrayList();
                        assignedTo.add(r.getInt(2));
                        id = r.getInt(1);
                    }
                }
            }
            // The last group is still open when the loop ends, so it is stored here; without this
            // step the final key would be missing. An empty result stores nothing and creates no
            // empty list.
            if (hasOcc2)
            {
                target.put(id, new CIdArrayDescriptor(assignedTo));
            }
            break;
//================================================================//
          case 1003:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDIDARRAY...");
            // Column 2 is read only from the first row of each group, so a different name on a
            // later row with the same key is ignored.
            first2 = true;
            hasOcc2 = false;
            r = s.executeQuery(query);
            while (r.next())
            {
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    assignedTo = new ArrayList();
                    // A NULL third column adds nothing to the list. A key whose rows all hold NULL
                    // therefore maps to an empty list while still keeping its name.
                    if (r.getObject(3)!=null) assignedTo.add(r.getInt(3));
                    id = r.getInt(1);
                    specName = r.getString(2);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        if (r.getObject(3)!=null) assignedTo.add(r.getInt(3));
                    }
                    else
                    {
                        target.put(id, new CNameAndIdArrayDescriptor(specName, assignedTo));
                        assignedTo = new ArrayList();
                        if (r.getObject(3)!=null)  assignedTo.add(r.getInt(3));
                        id = r.getInt(1);
                        specName = r.getString(2);
                     }
                }
            }
            if (hasOcc2)
            {
                target.put(id, new CNameAndIdArrayDescriptor(specName, assignedTo));
            }

            break;
//================================================================//
          case 1004:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDTYPE...");
            // Column 3 is read as a short type code and stored with the name.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String name2 = r.getString(2);
                short type2 = r.getShort(3);
                target.put(id, new NameAndTypeDescriptor(name2,type2));
		}
            break;
//================================================================//
          case 1005:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDVALUE...");
            // Column 3 is skipped and the value comes from column 4, so the query must put the
            // value in the fourth position.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String name2 = r.getString(2);
                String value2 = r.getString(4);
                target.put(id, new CNameAndValueDescriptor(name2, value2));
		}
            break;
//================================================================//
          case 1006:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDPRIORITY...");
            // Columns 3 and 4 are read as short codes for status and priority.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                priority = r.getShort(4);
                target.put(id, new NameStatusPriorityDescriptor(name, status, priority));
		}
            break;
//================================================================//
          case 1008:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEDESCRIPTIONSTATUSANDPRIORITY...");
            // Same layout as the previous branch plus a description in column 3, which shifts
            // status and priority to columns 4 and 5.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				String desc = r.getString(3);
				status = r.getShort(4);
                priority = r.getShort(5);
                target.put(id, new NameDescriptionStatusPriorityDescriptor(name, desc, status, priority));
		}
            break;
//================================================================//
          case 1009:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSSEVERITYANDPRIORITY...");
            // Six columns: name, then short codes for status, priority and severity, and a type
            // code in column 6, passed to the descriptor in that order.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                priority = r.getShort(4);
                short severity = r.getShort(5);
                type_ = r.getShort(6);
                target.put(id, new NameStatusSeverityPriorityDescriptor(name, status, priority, severity, type_));
		}
            break;
//================================================================//
          case 1010:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSSEVERITYPRIORITYREPORTERANDASSIGNEDTO...");
            r = s.executeQuery(query);
            // Holds the key of the current group. Unlike the other grouping branches, this one
            // puts each group's descriptor into the map on the group's first row and then extends
            // it in place.
            int id2 = -1;
            while (r.next())
            {
                int newid = r.getInt(1);
                // A new key reads every column and starts the assignee list with column 8. Later
                // rows with the same key add only column 8, so rows (9,…,3) and (9,…,4) give one
                // descriptor for key 9 with assignees [3,4].
                if (newid!=id2)
                {
                    id2 = newid;
                    String name2 = r.getString(2);
                    short status2 = r.getShort(3);
                    short priority2 = r.getShort(4);
                    short severity = r.getShort(5);
                    short type_2 = r.getShort(6);
                    int reportedBy = r.getInt(7);
                    int assignedTo2 = r.getInt(8);
                    ArrayList assignedIds = new ArrayList();
                    assignedIds.add(assignedTo2);
                    target.put(id2, new NameStatusSeverityPriorityReportedDescriptor(name2, status2, priority2, severity, type_2, reportedBy, assignedIds ));
                }
				else
                {
                    // same id again: only one more assignee
                    NameStatusSeverityPriorityReportedDescriptor descriptor = (NameStatusSeverityPriorityReportedDescriptor)target.get(id2);
                    // Fetches the descriptor stored on the group's first row. Its assignedToIds
                    // list is changed directly, so no second put is needed.
                    descriptor.assignedToIds.add(r.getInt(8));
                }
		    }
		    break;
//================================================================//
          case 1011:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSPRIORITYANDPROGRESS...");
            // Columns 5 and 6 hold coverage and progress as doubles. getDouble yields 0.0 for SQL
            // NULL.
            r = s.executeQuery(query);

            while (r.next()) {
    			id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                priority = r.getShort(4);
                double cov = r.getDouble(5);
                double pro = r.getDouble(6);
                target.put(id, new NameStatusPriorityProgressDescriptor(name, status, priority, cov, pro));
		}
            break;
//================================================================//
          case 1012: {
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSSEVERITYPRIORITYANDPROGRESS_API...");
            // The braces scope the c-prefixed locals to this branch. The row layout is name,
            // status, priority, severity, coverage and progress.
            r = s.executeQuery(query);

            int cprevid = -1;
            while (r.next()) {
                    int cid = r.getInt(1);
                    String cname = r.getString(2);
                    short cstatus = r.getShort(3);
                    short cpriority = r.getShort(4);
                    short cseverity = r.getShort(5);
                    double ccov = r.getDouble(6);
                    double cpro = r.getDouble(7);
                    target.put(cid, new DefectRecord(cname, cstatus, cpriority, cseverity, ccov, cpro));
            }
            break; }
//================================================================//
          case 1013:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDPROGRESS...");
            // Coverage and progress follow directly after the name here, in columns 3 and 4.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
                double cov = r.getDouble(3);
                double pro = r.getDouble(4);
                target.put(id, new NameProgressDescriptor(name, cov, pro));
		}
            break;
//================================================================//
          case 1014:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEPRIORITYANDPROGRESS...");
            // A priority in column 3 shifts coverage and progress to columns 4 and 5.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				short prio = r.getShort(3);
                double cov = r.getDouble(4);
                double pro = r.getDouble(5);
                target.put(id, new NamePriorityProgressDescriptor(name, prio, cov, pro));
		}
            break;
//================================================================//
          case 1015:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDPROGRESS...");
            // Column 3 is a status code, stored where the previous branch stored a priority.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				short state = r.getShort(3);
                double cov = r.getDouble(4);
                double pro = r.getDouble(5);
                target.put(id, new NameStatusProgressDescriptor(name, state, cov, pro));
		}
            break;
//================================================================//
          case 1016:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDTESTCASERESULTS...");
            // Columns 4 to 8 are five result counters in the order passed, unchecked, failed,
            // failed-expected-to-pass and excluded. They are wrapped in one results descriptor
            // nested inside the record.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                int passed2 = r.getInt(4);
                int unchecked2 = r.getInt(5);
                int failed2 = r.getInt(6);
                int failedExpectedPass2 = r.getInt(7);
                int excluded2 = r.getInt(8);
                target.put(id, new CampaignSessionRecord(name, status, new TestCaseResultsDescriptor(passed2, unchecked2, failed2, failedExpectedPass2, excluded2)));
		}
            break;
//================================================================//
          case 1017:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_IDANDNAME...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               int testNodeId = r.getInt(2);
               String testNodeName = r.getString(3);
               // Rows whose key equals the node id in column 2 are skipped, so no key maps to
               // itself. A skipped key can still be filled by another row.
               if (id != testNodeId) {
				    target.put(id, new CIdAndNameDescriptor(testNodeId, testNodeName));
		        }
             }
            break;
//================================================================//
          case 1020:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USERS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               // Flags are stored as integers and only 1 counts as true, so 0, 2 or a NULL (read
               // as 0) are all false.
               boolean userAdmin = r.getInt(3) == 1;
               boolean userEnabled = r.getInt(4) == 1;
               String userLoginName = r.getString(5);
               target.put(id, new UserDescriptor(name, userAdmin, userEnabled, userLoginName));
            }
            break;
//================================================================//
          case 1022:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USER_ABSENCE_CALENDARS...");
            // Groups absence entries per key like the id-array branch. Columns 2 to 5 are read
            // before the key check because every row, first or not, contributes one entry.
            ArrayList absenceCalendarEntries = null;
            first2 = true;
            hasOcc2 = false;
            r = s.executeQuery(query);
            while (r.next()) {
                short day = r.getShort(2);
                String from2 = r.getString(3);
                String to2 = r.getString(4);
                short isHalfDay = r.getShort(5);
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    absenceCalendarEntries = new ArrayList();
                    absenceCalendarEntries.add(new AbsenceCalendarEntry(day, from2, to2, isHalfDay));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        absenceCalendarEntries.add(new AbsenceCalendarEntry(day, from2, to2, isHalfDay));
                    }
                    else
                    {
                        target.put(id, new UserAbsenceCalendarsDescriptor(absenceCalendarEntries));
                        absenceCalendarEntries = new ArrayList();
                        absenceCalendarEntries.add(new AbsenceCalendarEntry(day, from2, to2, isHalfDay));
                        id = r.getInt(1);
                     }
                }
            }
            // Stores the last open group. An empty result leaves the map empty.
            if (hasOcc2)
            {
                target.put(id, new UserAbsenceCalendarsDescriptor(absenceCalendarEntries));
            }
            break;
//================================================================//
          case 1023:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USER_HOLIDAY_CALENDARS...");
            // Same grouping as the absence branch, with only a from column and a to column per
            // entry.
            ArrayList holidayCalendarEntries = null;
            first2 = true;
            hasOcc2 = false;
            r = s.executeQuery(query);
            while (r.next()) {
                String from2 = r.getString(2);
                String to2 = r.getString(3);
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    holidayCalendarEntries = new ArrayList();
                    holidayCalendarEntries.add(new HolidayCalendarEntry(from2, to2));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        holidayCalendarEntries.add(new HolidayCalendarEntry(from2, to2));
                    }
                    else
                    {
                        target.put(id, new UserHolidayCalendarsDescriptor(holidayCalendarEntries));
                        holidayCalendarEntries = new ArrayList();
                        holidayCalendarEntries.add(new HolidayCalendarEntry(from2, to2));
                        id = r.getInt(1);
                     }
                }
            }
            // Without this step the last user's holiday list would never reach the map.
            if (hasOcc2)
            {
                target.put(id, new UserHolidayCalendarsDescriptor(holidayCalendarEntries));
            }
            break;
//================================================================//
          case 1030:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SUTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               String scFrom = r.getString(3);
               // Column 3 is text, and columns 4 and 5 are short codes passed to the descriptor in
               // that order.
               short coreMwId = r.getShort(4);
               short mworkBuildN = r.getShort(5);
               target.put(id, new SutDescriptor(name, scFrom, coreMwId, mworkBuildN));
            }
            break;
//================================================================//
          case 1031:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SUT_RESULTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               int passed2 = r.getInt(2);
               int unchecked2 = r.getInt(3);
               int failed2 = r.getInt(4);
               int failedExpectedPass2 = r.getInt(5);
               int excluded2 = r.getInt(6);
               // Holds the same five counters as the session-results branch, but in columns 2 to 6
               // and without a name, built as the library's CResultsDescriptor.
               target.put(id, new CResultsDescriptor(passed2, unchecked2, failed2, failedExpectedPass2, excluded2));
            }
            break;
//================================================================//
          case 1032:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_REQUIREMENTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               // The key is read into reqId and also passed into the descriptor, so each entry
               // carries its own key.
               int reqId = r.getInt(1);
               name = r.getString(2);
               status = r.getShort(3);
               priority = r.getShort(4);
               depth = r.getShort(5);
               type_ = r.getShort(6);
               short plainType = r.getShort(7);
               short plainState = r.getShort(8);
               short origType = r.getShort(9);
               // The descriptor receives columns 7 to 9 reordered as plainState, origType,
               // plainType. The slots this branch does not read get fixed values: an empty string,
               // -1 and two empty strings.
               target.put(reqId, new RequirementDescriptor(reqId, name, "", status, priority, depth, type_, plainState, origType, plainType, -1, "", ""));
            }
            break;
//================================================================//
          case 1033:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SPECIFICATIONS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               short reqCategory = r.getShort(3);
               short state = r.getShort(4);
               depth = r.getShort(5);
               type_ = r.getShort(6);
               short plainType = r.getShort(7);
               short plainState = r.getShort(8);
               // Column 6 (type_) is passed last, after plainType and plainState from columns 7
               // and 8, so the argument order differs from the column order.
               target.put(id, new SpecificationDescriptor(name, reqCategory, state, depth, plainType, plainState, type_));
            }
            break;
//================================================================//
          case 1034: {
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAME...");
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                name = r.getString(2);
                // Reads a name and a short type. It builds the same descriptor class as the next
                // branch through a different constructor.
                short reqType = r.getShort(3);
                target.put(id, new NameTypeDescriptor(name, reqType));
		    }
            break;
          }
//================================================================//
          case 1035: {
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAME...");
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                name = r.getString(2);
                // Here the type is read as an int and a depth follows in column 4, which selects
                // the three-argument constructor.
                int plainType = r.getInt(3);
                short depth2 = r.getShort(4);
                target.put(id, new NameTypeDescriptor(name, plainType, depth2));
		    }
            break;
          }
//================================================================//
          case 1036:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SESSIONS_PROGRESS...");
            r = s.executeQuery(query);

            // Sixteen positional columns: three texts, a status, ten integer totals and a short
            // colour code in column 16, passed to the progress record in exactly that order.
            while (r.next()) {
               id = r.getInt(1);
               String scProject = r.getString(2);
               String scSprint = r.getString(3);
               String scName = r.getString(4);
               status = r.getShort(5);
               int totalPlannedRuns = r.getInt(6);
               int totalReportedRuns = r.getInt(7);
               int totalPlannedTests = r.getInt(8);
               int totalOpenTests = r.getInt(9);;
               int totalReportedTests = r.getInt(10);;
               int totalPlannedForTimeSlot = r.getInt(11);;
               int totalOpenForTimeSlot = r.getInt(12);;
               int totalReportedForTimeSlot = r.getInt(13);;
               int totalZombies = r.getInt(14);
               int totalWrites = r.getInt(15);
               short pBackgroundColor = r.getShort(16);
               target.put(id, new CampaignSessionProgress(scProject, scSprint, scName, status, totalPlannedRuns, totalReportedRuns, totalPlannedTests, totalOpenTests, totalReportedTests, totalPlannedForTimeSlot, totalOpenForTimeSlot, totalReportedForTimeSlot, totalZombies, totalWrites, pBackgroundColor));
            }
            break;
//================================================================//
          case 1037:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_AGENTS...");
            r = s.executeQuery(query);

            while (r.next())
            {
               id = r.getInt(1);
				String url = r.getString(2);
				String hostname = r.getString(3);
				long lastTimeHeardOf = r.getLong(4);
				long registeredAt = r.getLong(5);
                // Status is computed rather than read. The key column as text, the session's
                // agent_id attribute as text and the two timestamps from columns 4 and 5 go to
                // AgentUtils.calculateStatus. String.valueOf turns a missing attribute into the
                // text "null". This is the only branch that uses session, so it needs a non-null
                // session.
                short status2 = AgentUtils.calculateStatus(r.getString(1), "" + String.valueOf(session.getAttribute("agent_id")), lastTimeHeardOf, registeredAt);
                target.put(id, new AgentDescriptor2(url, hostname, status2));
            }
            break;
//================================================================//
          case 1040:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_DOCUMENTS...");
            r = s.executeQuery(query);

            while (r.next()) {
				id = r.getInt(1);
				// Column 2 and column 4 are both file names, and version is read as a short from
				// column 5.
				filename = r.getString(2);
				int docType = r.getInt(3);
				String docFileName = r.getString(4);
				version = r.getShort(5);
                target.put(id, new DocumentDescriptor(filename, docType, docFileName, version));
            }
            break;
//================================================================//
          case 1061:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_PROJECTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               // Same shape as the id-to-name branch: key and name only.
               target.put(id, new CNameDescriptor(name));
            }
            break;
//================================================================//
          case 1063:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SPRINTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               // The sprint status is read as a short code from column 3.
               status = r.getShort(3);
               target.put(id, new SprintDescriptor(name, status));
            }
            break;
//================================================================//
          case 1064:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TASKS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               double estimatedDuration = r.getDouble(3);
               // Column 4 is a flag where only 1 marks a subtask, and column 3 is an estimated
               // duration as a double.
               boolean subtask = r.getInt(4) == 1;
               target.put(id, new TaskDescriptor(name, estimatedDuration, subtask));
            }
            break;
//================================================================//
          case 1071:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TESTS...");
            r = s.executeQuery(query);

            while (r.next()) {
              id = r.getInt(1);
              name = r.getString(2);
             // Assigns the field treeDepth, not a local, so its last value outlives the call. Each
             // descriptor receives the current row's depth.
             treeDepth = r.getInt(3);
              short scType = r.getShort(4);
              short manualError = r.getShort(5);
              short manualSuccess = r.getShort(6);
              short subType0 = r.getShort(7);
              short subType1 = r.getShort(8);
              target.put(id, new TestDescriptor(name,  treeDepth, scType, manualError, manualSuccess, subType0, subType1));
            }
            break;
//================================================================//
          case 1072:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing GET_ALL_TEST_BOOLEAN_ATTRIBUTES...");
            r = s.executeQuery(query);
            // Each key gets its own map from attribute name to CTestAttribute. A name repeated
            // within one key keeps the last row's value.
            HashMap mapTemp=null;
            first2 = true;
            hasOcc2 = false;

            // attribute type 3: boolean
            while (r.next()) {
                name = r.getString(2);
                // Both the value and the editable flag arrive as integers, and only 1 means true.
                boolean value2 = r.getInt(3) == 1;
                boolean editable = r.getInt(4) == 1;
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    mapTemp = new HashMap();
                    mapTemp.put(name, new CTestAttribute((short) 3, name, value2,editable));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        mapTemp.put(name, new CTestAttribute((short) 3, name, value2, editable));
                    }
                    else
                    {
                        // A new key closes the previous key's attribute map and stores it before a
                        // fresh map is started.
                        target.put(id, new AttrDescriptor(mapTemp));
                        mapTemp = new HashMap();
                        mapTemp.put(name, new CTestAttribute((short) 3, name, value2, editable));
                        id = r.getInt(1);
                    }
                }
            }
            // Stores the attribute map of the last key, which the loop leaves open.
            if (hasOcc2)
            {
                target.put(id, new AttrDescriptor(mapTemp));
            }
            break;
//================================================================//
          case 1073:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TEST_STRING_ATTRIBUTES...");
            r = s.executeQuery(query);
            first2 = true;
            hasOcc2 = false;
            mapTemp = null;

            // attribute type 1: string
            while (r.next()) {
                name = r.getString(2);
                // The string value from column 3 is stored as read.
                String value2 = r.getString(3);
                boolean editable = r.getInt(4) == 1;
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    mapTemp = new HashMap();
                    mapTemp.put(name, new CTestAttribute((short) 1,name, value2, editable));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        mapTemp.put(name, new CTestAttribute((short) 1,name, value2, editable));
                    }
                    else
                    {
                        // Same close-and-restart step as in the boolean branch, when the key
                        // changes.
                        target.put(id, new AttrDescriptor(mapTemp));
                        mapTemp = new HashMap();
                        mapTemp.put(name, new CTestAttribute((short) 1,name, value2, editable));
                        id = r.getInt(1);
                    }
                }
            }
            // Without this step the last test's string attributes would be lost.
            if (hasOcc2)
            {
                target.put(id, new AttrDescriptor(mapTemp));
            }
            break;
//================================================================//
          case 1074:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TEST_INTEGER_ATTRIBUTES...");
            r = s.executeQuery(query);
            first2 = true;
            hasOcc2 = false;
            mapTemp = null;

            // attribute type 2: integer
            while (r.next())
            {
                name = r.getString(2);
                // The integer attribute's value is still read with getString, so the attribute
                // keeps it as text.
                String value2 = r.getString(3);
                boolean editable = r.getInt(4) == 1;
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    mapTemp = new HashMap();
                    mapTemp.put(name, new CTestAttribute((short) 2,name, value2, editable));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        mapTemp.put(name, new CTestAttribute((short) 2,name, value2, editable));
                    }
                    else
                    {
                        // Same close-and-restart step when the key changes.
                        target.put(id, new AttrDescriptor(mapTemp));
                        mapTemp = new HashMap();
                        mapTemp.put(name, new CTestAttribute((short) 2,name, value2, editable));
                        id = r.getInt(1);
                    }
                }
            }
            if (hasOcc2)
            {
                // Flushes the final open group of integer attributes.
                target.put(id, new AttrDescriptor(mapTemp));
            }
            break;
//================================================================//
          case 1083:
          // Both ids share one branch. The key is the testcase id from column 1, and the test id
          // from column 2 is kept in the value.
          case 1084:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TESTCASES/FUNCTION_GET_ALL_RTESTCASES...");
            r = s.executeQuery(query);

            while (r.next()) {
               testCaseId = r.getInt(1);
			   testId = r.getInt(2);
			   String tcName = r.getString(3);
		       boolean modelCheck2 = r.getBoolean(4);
		       boolean fareLevel12 = r.getBoolean(5);
		     short scPriority = r.getShort(6);
               // The two boolean columns are stored as 1 or 0 rather than as booleans.
               target.put(testCaseId, new ReusableTestcaseData(testId, tcName, modelCheck2 ? 1 : 0, fareLevel12 ? 1 : 0, scPriority));
            }
            break;
//================================================================//
          case 1095:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SCHEDULES...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               String sName = r.getString(2);
               String sPattern = r.getString(3);
               // Name and pattern are both kept as text, unparsed.
               target.put(id, new ScheduleDescriptor(sName, sPattern));
            }
            break;

//================================================================//
          case 1096:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_EXPLORATORYSESSIONS_PROGRESS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               String sProject = r.getString(2);
               short status2 = r.getShort(3);
               String plannedForStr = r.getString(4);
               String author = r.getString(5);
               // Column 4 is kept as text, not parsed into a date.
               target.put(id, new ExploratorySessionDescriptor(sProject, status2, plannedForStr, author));
            }
            break;

//================================================================//
          case 1100:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_CHANNELS...");
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String cName = r.getString(2);
                boolean default2 = r.getBoolean(3);
                // Assigns the limit field, and the descriptor gets that field's current value, so
                // each channel gets its own row's limit while the field holds the last one
                // afterwards.
                this.limit = r.getInt(4);
                target.put(id, new ChannelDescriptor(cName, default2, limit));
            }
            break;
//================================================================//
            default: CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQL Function Id "+functionId+" not found !");
                    break;
            }

	    }
        catch (SQLException ex)
        {
           // SQL failures are logged together with the query text, then the restart prompt is
           // raised. The exception is not rethrown, so the caller receives whatever rows were
           // mapped before the failure.
           CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + ex.getMessage());
           CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
           ex.printStackTrace();
           ConnectionRecovery.promptRestartOnSqlError();
	    }
	    catch (Exception e)
        {
		   // Any other exception is logged as a lost connection and handled the same way, without
		   // rethrowing.
		   CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
           e.printStackTrace();
           ConnectionRecovery.promptRestartOnSqlError();
	    }
	    finally
        {
           	// The result set is closed before its statement. Each close is guarded on null because
           	// the failure may have happened before the object was created.
           	if (r != null)
           	{
               try
               { r.close(); }
               catch (SQLException ex2)
               { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + ex2.getMessage());
                 ConnectionRecovery.promptRestartOnSqlError();
               }
			}
			// A failed close is logged and raises the restart prompt but is not rethrown, so the
			// method still returns its map.
			if (s != null)
			{
               try
               { s.close(); }
               catch (SQLException ex2)
               { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + ex2.getMessage());
                 ConnectionRecovery.promptRestartOnSqlError();
               }
			}
	    }
        // Runs after the whole try statement, so the connection goes back to the factory both
        // after success and after a caught exception.
        AppContext.connectionFactory.freeConnection(c);
		// The map created at the start is returned on every path handled above, so it is never
		// null.
		return target;
    }


}
