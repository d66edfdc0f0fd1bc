/*
 * Writes changes to the application's database tables. Most public methods fill an UPDATE template
 * through CSqlUtils.computeStatement, log a trace line and pass the text to executeUpdate, which
 * takes a pooled connection from AppContext.connectionFactory, runs the text and returns the row
 * count or -1. Text values are escaped with SqlEscaper.escape and wrapped in quotes, while ids,
 * flags and timestamps go into the SQL as given. A few paths bind parameters instead:
 * executePreparedUpdate, executeUpdateWithClob for one database type, and uploadAttachment, which
 * streams an uploaded file into a statement the caller prepared. The static classify methods walk
 * parallel id and name vectors, set aside names that clash in the target, move the rest through
 * the move methods and record one change entry per moved folder.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.thread.CThreadUtils;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import oracle.jdbc.OracleCallableStatement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields, so an instance keeps no state between calls; each call reads only static
 * configuration such as AppContext.databaseType, AppContext.logLevel and
 * AppContext.connectionFactory. The static classify methods reach an instance through
 * ServiceLocator.getThreadUtils() rather than through this.
 */
public class ThreadUtils implements ReportExportable {

    /**
     * Builds a small XML record of a version, a random number, the current UTC time, the credit
     * value and a second random number, encodes it with ByteConverter and stores its byte-array
     * string form in table_ai_credit. The select engine's getCredits() picks the path: below zero
     * the record is inserted through the attachment manager, otherwise the row with ai_credit_id 1
     * is overwritten. The result is whatever the chosen call returns.
     */
    public int setCredits(long valueToSet) {
        StringBuffer sb;
        long rnd1;
        long rnd2;
        // Math.random() lies in [0, 1), so after scaling and rounding each value falls between 0
        // and 2147483647, the largest int; both are written as decimal text inside the record.
        rnd1 = Math.round(Math.random() * 2147483647);
        rnd2 = Math.round(Math.random() * 2147483647);
        sb = new StringBuffer();
        sb.append("<cr>");
        sb.append("<ver>1</ver>");
        sb.append("<rnd1>"+rnd1+"</rnd1>");
        // The timestamp is taken at the moment of the call, so each stored record carries the time
        // its value was set.
        sb.append("<dt>"+CCalendarUtils.getCurrentTimeUTC()+"</dt>");
        sb.append("<val>"+valueToSet+"</val>");
        sb.append("<rnd2>"+rnd2+"</rnd2>");
        sb.append("</cr>");
        String credits;
        // Unlike the other text values in this class, the encoded record is placed between quotes
        // without passing through SqlEscaper.escape.
        credits = CConversionUtils.byteArrayToByteArrayString(ByteConverter.encode(sb.toString()));        
        // A negative count from getCredits() selects the insert path; zero or any positive count
        // selects the update of row 1.
        if (ServiceLocator.getSelectEngine().getCredits()<0) {
        	return ServiceLocator.getAttachmentManager().insertAiCredit(credits);
        } else {	        
	        // Single-row update keyed by ai_credit_id = 1; the result is the row count, so 0 means
	        // that row was not there and nothing changed.
	        return executeUpdate((short) 1,
	                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
	                        + " = #reference_field_value#", new String[][]{{"#table_name#", "table_ai_credit"},
	                        {"#reference_field_name#", "ai_credit_id"},
	                        {"#reference_field_value#", "1"},
	                        {"#field_name#", "credits"},
	                        {"#field_value#", "'"+credits+"'"}}));
	        }
    }
    
    /* requirements */

    public int decrementRequirementConnIndex(int connIndex) {
        // Moves every conn_index above connIndex down by one in six passes over the
        // requirement-related tables. Example: rows holding 3, 4 and 5 with connIndex 3 leave 3 as
        // it is and turn 4 and 5 into 3 and 4. table_req_req has two index columns, conn_index and
        // conn_index2, and each gets its own pass.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "decrementing requirement conn_index > " + connIndex
                + "...");
        int result = 0;
        // replaceAll is needed for #field_name# because it occurs three times in the template; the
        // table and index placeholders occur once, so replaceFirst is enough. connIndex is an int,
        // so its text holds only digits and a minus sign, nothing the regex replacement would
        // treat specially.
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_sut_req")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));
        // Same shift on table_req_spec; each pass is a separate statement on its own pooled
        // connection, so passes already run stay applied if a later one fails.
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_req_spec")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_req_test")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_req_req")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));
        // Second pass over table_req_req, this time for conn_index2; the previous pass only
        // changed conn_index.
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_req_req")
                .replaceAll("#field_name#", "conn_index2")
                .replaceFirst("#conn_index#", connIndex + ""));
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_usergroup_req_folder")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));

        // Sum of the six results, e.g. 2 + 0 + 1 + 0 + 0 + 3 = 6 rows changed; a failed pass adds
        // -1 instead of a count.
        return result;
    }

    /* defects */

    public int decrementDefectConnIndex(int connIndex) {
        // Same shift as decrementRequirementConnIndex, applied to the conn_index column of four
        // defect-related tables: table_test_exec_def, table_def_expl, table_usergroup_def_folder
        // and table_def_hist. With connIndex 0 every row whose index is positive moves down by
        // one.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "decrementing bug conn_index > " + connIndex + "...");
        int result = 0;
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_test_exec_def")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_def_expl")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_usergroup_def_folder")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));
        result += executeUpdate((short) 1,
                "UPDATE #table_name# SET #field_name# = #field_name#-1 WHERE #field_name# > #conn_index#"
                .replaceFirst("#table_name#", "table_def_hist")
                .replaceAll("#field_name#", "conn_index")
                .replaceFirst("#conn_index#", connIndex + ""));

        // Total of the four row counts, each failed pass counting as -1.
        return result;
    }

    /* test exec */

    public int setDateIfNotSet(int referenceId, String date, String tableName,
            String referenceFieldName, String fieldName) {
        // Writes the date only into rows whose target column is still NULL, so a date set once
        // survives later calls; table, key column and target column all come from the caller. The
        // NULL test is spelled two ways depending on AppContext.databaseType, and a type outside 1
        // to 4 gets -1 without any SQL being run.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "setting " + referenceId + " date (if not yet set)...");
        // Types 1 and 4 use the one-argument ISNULL(column) function form of the test.
        if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
            // CSqlUtils.dateTime turns the date string into the date literal suited to the
            // configured database type; referenceId is an int, so the key is a bare number.
            return executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                    + " = #reference_field_value# AND ISNULL(#field_name#)",
                    new String[][]{{"#table_name#", tableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", "" + referenceId},
                        {"#field_name#", fieldName},
                        {"#field_value#", CSqlUtils.dateTime(date, AppContext.databaseType)}}));
        } else if (AppContext.databaseType == 2 || AppContext.databaseType == 3) {
            // Types 2 and 3 use the standard IS NULL predicate; the rest of the statement matches
            // the branch above.
            return executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                    + " = #reference_field_value# AND #field_name# IS NULL",
                    new String[][]{{"#table_name#", tableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", "" + referenceId},
                        {"#field_name#", fieldName},
                        {"#field_value#", CSqlUtils.dateTime(date, AppContext.databaseType)}}));
        }

        // Reached only for an unrecognised database type; no statement was executed.
        return -1;
    }

    public int setDate(int referenceId, String date, String tableName,
            String referenceFieldName, String fieldName) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "setting " + referenceId + " date...");
        // Unconditional counterpart of setDateIfNotSet: it overwrites the column whatever it
        // already holds. Returns the row count, or -1 from executeUpdate on failure.
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", tableName},
                    {"#reference_field_name#", referenceFieldName},
                    {"#reference_field_value#", "" + referenceId},
                    {"#field_name#", fieldName},
                    {"#field_value#", CSqlUtils.dateTime(date, AppContext.databaseType)}}));
    }

    public int setReadInfoFeatures(String userId, String readInfoFeatures) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "setting read info features " + readInfoFeatures + " for user " + userId + "...");
        // Stores the escaped, quoted text in table_user.read_info_features for one user; userId
        // goes into the WHERE clause without quotes.
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field_name#", "read_info_features"},
                    {"#field_value#", "'" + SqlEscaper.escape(readInfoFeatures) + "'"}}));
    }

    /* test session exec */

    public int setCampaignSessionSut(String campaignSessionId, String sutId) {
        // Points a session row in table_sess at a SUT by writing sutId, unquoted, into sut_id;
        // updateCampaignSessionSut builds exactly the same statement.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "setting campaign session " + campaignSessionId + " sut...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", campaignSessionId},
                    {"#field_name#", "sut_id"},
                    {"#field_value#", sutId}}));
    }

    /* jobs */

    public int updateTestExecutionResult(String testExecId,
            String result, String timestamp) {
        // Sets result and timestamp of one table_test_exec row. Both values go into the SQL text
        // as they arrive, so the caller passes them already in SQL literal form; only the log line
        // mentions the id.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "updating test execution " + testExecId + " result...");
        // Two columns in one statement, so result and timestamp change together or not at all.
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_test_exec"},
                    {"#reference_field_name#", "test_exec_id"},
                    {"#reference_field_value#", testExecId},
                    {"#field1_name#", "test_exec_result"},
                    {"#field1_value#", result},
                    {"#field2_name#", "timestamp"},
                    {"#field2_value#", timestamp}}));
    }

    public int updateTestcaseExecutionResult(String testcaseExecId,
            String message, String result, String timestamp, String executorId) {
        // Updates one table_exec row by testcase_exec_id. Only the message is escaped and quoted;
        // result, timestamp and executor id are written raw, as in updateTestExecutionResult.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "updating testcase execution " + testcaseExecId + " result...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_exec"},
                    {"#reference_field_name#", "testcase_exec_id"},
                    {"#reference_field_value#", testcaseExecId},
                    {"#field1_name#", "testcase_exec_message"},
                    {"#field1_value#", "'" + SqlEscaper.escape(message) + "'"},
                    {"#field2_name#", "testcase_exec_result"},
                    {"#field2_value#", result},
                    {"#field3_name#", "timestamp"},
                    {"#field3_value#", timestamp},
                    {"#field4_name#", "executor_id"},
                    {"#field4_value#", executorId}}));
    }

    public int updateCampaignTestcaseInstanceResult(String campaignSessionId,
            String caseId, String instanceId, String result, String timestamp,
            String executorId) {
        // Matches table_exec rows on the triple of campaign session, testcase and instance ids
        // rather than on testcase_exec_id. All three must match, so a wrong instance id changes 0
        // rows and returns 0.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "updating campaign session " + campaignSessionId
                + " testcase " + caseId + " instance " + instanceId + " result...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field1_name# = #reference_field1_value#"
                + " AND #reference_field2_name# = #reference_field2_value#"
                + " AND #reference_field3_name# = #reference_field3_value#",
                new String[][]{{"#table_name#", "table_exec"},
                    {"#reference_field1_name#", "campaign_session_id"},
                    {"#reference_field1_value#", campaignSessionId},
                    {"#reference_field2_name#", "case_id"},
                    {"#reference_field2_value#", caseId},
                    {"#reference_field3_name#", "instance_id"},
                    {"#reference_field3_value#", instanceId},
                    {"#field1_name#", "testcase_exec_result"},
                    {"#field1_value#", result},
                    {"#field2_name#", "timestamp"},
                    {"#field2_value#", timestamp},
                    {"#field3_name#", "executor_id"},
                    {"#field3_value#", executorId}}));
    }

    /* tests */

    public int setTestEstimatedTime(String testId, long estimatedTime) {
        // Refuses zero or negative times before touching the database.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "setting test " + testId + " estimated time...");
        // Example: estimatedTime 0 logs a level-1 trace and returns; 1200 goes on to the update.
        if (estimatedTime <= 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                    "[thread utils  ]  ", "couldn't set test " + testId + " estimated time"
                    + " using value " + estimatedTime);
            // The refusal returns 1, which has the same sign as a successful one-row update.
            return 1;
        }

        // The long becomes text and is written unquoted into test_estimatedTime, the column
        // updateTestAverageTime also sets.
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_test"},
                    {"#reference_field_name#", "test_id"},
                    {"#reference_field_value#", testId},
                    {"#field_name#", "test_estimatedTime"},
                    {"#field_value#", "" + estimatedTime}}));
    }

    /* attachments */

    public int lockAttachment(String entityName, String attachmentId,
            String lockedBy) {
        // The table is entityName plus _attach, so table_folder gives table_folder_attach, the
        // table updateDocumentName uses. A null lockedBy becomes SQL NULL and clears the lock; any
        // other value is written unquoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "locking " + entityName + " attachment " + attachmentId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", entityName + "_attach"},
                    {"#reference_field_name#", "attachment_id"},
                    {"#reference_field_value#", attachmentId},
                    {"#field_name#", "locked_by"},
                    {"#field_value#", lockedBy == null ? "NULL" : lockedBy}}));
    }

    /* folders */

    public static void classifyFolderItems(String userId, Vector recursiveList,
            Vector itemsNotMoved, Vector itemIdList, Vector itemNameList, String destinationFolderId, String destinationFolderName) {
        // Sorts each entry of itemIdList into one of three outcomes: its name already exists among
        // folders whose folder_id_2 is the destination, so it goes to recursiveList; moveFolder
        // fails, so it goes to itemsNotMoved; or it moves and a change entry is recorded.
        // itemNameList must match itemIdList index for index and be at least as long. Both output
        // vectors are filled in place.
        int shortResult;
        shortResult = -1;

        // Items are handled one at a time with no rollback: if the third item fails, the first two
        // stay moved.
        for (int i = 0; i < itemIdList.size(); i++) {
            // The name clash check comes first, so a clashing item is never passed to moveFolder.
            if (ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                    "folder_name",
                    (String) itemNameList.get(i), "folder_id_2",
                    destinationFolderId) > 0) {
                recursiveList.add((String) itemIdList.get(i));
            } else if (ServiceLocator.getThreadUtils().moveFolder(
                    (String) itemIdList.get(i),
                    destinationFolderId) < 0) {
                // Only a negative result counts as failure; a move that changed 0 rows still goes
                // on to the change entry.
                itemsNotMoved.add((String) itemIdList.get(i));
            } else {
            	// The entry records the current timezoned time, the acting user, the fixed codes 3
            	// and 90, and a label made of ExportScope.describeItem with code 3 for the
            	// destination id followed by the destination name.
            	Calendar cal;
            	cal = CCalendarUtils.getTimezonedInstance();
            	ServiceLocator.getAttachmentManager().insertChange(
                        "3",
                        (String) itemIdList.get(i),
                        CCalendarUtils.calendarToString(cal),
                        userId,
                        "90",
                        ExportScope.describeItem((short) 3, destinationFolderId) + " " + destinationFolderName);
            }
        }
    }

    /**
     * Same three-way sort as classifyFolderItems, but moves through moveProjectFolder and labels
     * the change with describeItem code 29.
     */
    public static void classifyFolderItemsByFolderId(String userId,
            Vector recursiveList, Vector itemsNotMoved, Vector itemIdList,
            Vector itemNameList, String destinationFolderId,
            String destinationFolderName) {
        int shortResult;
        shortResult = -1;

        for (int i = 0; i < itemIdList.size(); i++) {
            // Looks for the name among folders whose folder_id_2 is the destination folder id, the
            // same test classifyFolderItems uses.
            if (ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                    "folder_name",
                    (String) itemNameList.get(i), "folder_id_2",
                    "" + destinationFolderId) > 0) {
                // A clash puts the id in recursiveList and skips both the move and the change
                // entry.
                recursiveList.add((String) itemIdList.get(i));
            } else if (ServiceLocator.getThreadUtils().moveProjectFolder(
                    (String) itemIdList.get(i),
                    destinationFolderId + "") < 0) {
                itemsNotMoved.add((String) itemIdList.get(i));
            } else {
            	// Change entry written only after moveProjectFolder returned zero or more.
            	Calendar cal;
            	cal = CCalendarUtils.getTimezonedInstance();
            	ServiceLocator.getAttachmentManager().insertChange(
                        "3",
                        (String) itemIdList.get(i),
                        CCalendarUtils.calendarToString(cal),
                        userId,
                        "90",
                        ExportScope.describeItem((short) 29, destinationFolderId) + " " + destinationFolderName);
            }
        }
    }

    /**
     * Category-level version: the clash is looked up among folders with the same root code inside
     * the destination category, and the move goes through moveFolderToCategory.
     */
    public static void classifyFolderItemsByCategory(String userId,
            Vector recursiveList, Vector itemsNotMoved, short folderType,
            Vector itemIdList, Vector itemNameList, String destinationFolderId,
            String destinationFolderName) {
        int shortResult;
        shortResult = -1;

        for (int i = 0; i < itemIdList.size(); i++) {
            // The folder_id_2 searched is folderType mapped as moveFolderToCategory maps it: 4 to
            // 3, 5 to 4, 9 to 7, and anything else to 5, which covers type 7. Example: folderType
            // 9 searches rows with folder_id_2 7 and this category_id.
            if (ServiceLocator.getSelectEngine().countRowsByThreeFields("table_folder",
                    "folder_name", (String)itemNameList.get(i),
                    "folder_id_2", "" + (folderType == 4 ? 3 : folderType == 5 ? 4 : folderType == 9 ? 7 : 5),
                    "category_id", ""+destinationFolderId)
                    > 0) {
                recursiveList.add((String) itemIdList.get(i));
            } else if (ServiceLocator.getThreadUtils().moveFolderToCategory(
                    (String) itemIdList.get(i),
                    destinationFolderId + "",
                            folderType) < 0) {
                // moveFolderToCategory returns -1 for any folderType other than 4, 5, 7 and 9, so
                // such items land here unless a clash was found first.
                itemsNotMoved.add((String) itemIdList.get(i));
            } else {
            	Calendar cal;
            	cal = CCalendarUtils.getTimezonedInstance();
            	// Labelled with describeItem code 2 for the destination category id plus its name.
            	ServiceLocator.getAttachmentManager().insertChange(
                        "3",
                        (String) itemIdList.get(i),
                        CCalendarUtils.calendarToString(cal),
                        userId,
                        "90",
                        ExportScope.describeItem((short) 2, destinationFolderId) + " " + destinationFolderName);
            }
        }
    }

    /**
     * Company-level version: for folder types 1 and 2 the clash is a same-named folder with that
     * root code under the destination company, and the move goes through moveFolderToCompany.
     */
    public static void classifyFolderItemsByCompany(String userId,
            Vector recursiveList, Vector itemsNotMoved, short folderType,
            Vector itemIdList, Vector itemNameList, String destinationFolderId,
            String destinationFolderName) {
        int shortResult;
        shortResult = -1;

        for (int i = 0; i < itemIdList.size(); i++) {
            int existingFolderCount;
            // Starts at 1, so a folderType other than 1 or 2 counts as a clash: such items go to
            // recursiveList and no move is tried.
            existingFolderCount = 1;
            if (folderType == 2) {
                existingFolderCount = ServiceLocator.getSelectEngine().countRowsByThreeFields("table_folder",
                        "folder_name",
                        (String) itemNameList.get(i),
                        "folder_id_2", "2",
                        "company_id", "" + destinationFolderId);
            } else if (folderType == 1) {
                existingFolderCount = ServiceLocator.getSelectEngine().countRowsByThreeFields("table_folder",
                        "folder_name",
                        (String) itemNameList.get(i),
                        "folder_id_2", "1",
                        "company_id", "" + destinationFolderId);
            }
            // Example: folderType 2 with no folder of that name under the company gives a count of
            // 0, so the folder is moved.
            if (existingFolderCount > 0) {
                recursiveList.add((String) itemIdList.get(i));
            } else if (ServiceLocator.getThreadUtils().moveFolderToCompany(
                    (String) itemIdList.get(i),
                    destinationFolderId + "", folderType) < 0) {
                itemsNotMoved.add((String) itemIdList.get(i));
            } else {
            	Calendar cal;
            	cal = CCalendarUtils.getTimezonedInstance();
            	// Labelled with describeItem code 13 for the destination company id plus its name.
            	ServiceLocator.getAttachmentManager().insertChange(
                        "3",
                        (String) itemIdList.get(i),
                        CCalendarUtils.calendarToString(cal),
                        userId,
                        "90",
                        ExportScope.describeItem((short) 13, destinationFolderId) + " " + destinationFolderName);
            }
        }
    }

    /**
     * Project-level version: the clash is looked up among folders with folder_id_2 10 in the
     * destination project, the code moveProjectFolderToProject stores, and the change label uses
     * describeItem code 26.
     */
    public static void classifyFolderItemsByProject(String userId,
            Vector recursiveList, Vector itemsNotMoved, short folderType,
            Vector itemIdList, Vector itemNameList, String destinationFolderId,
            String destinationFolderName) {
        int shortResult;
        shortResult = -1;

        for (int i = 0; i < itemIdList.size(); i++) {
            // Unlike the company variant, this check runs for every folderType, since the code
            // searched is always 10.
            if (ServiceLocator.getSelectEngine().countRowsByThreeFields("table_folder",
                    "folder_name",
                    (String) itemNameList.get(i),
                    "folder_id_2", "10",
                    "project_id", "" + destinationFolderId)
                    > 0) {
                recursiveList.add((String) itemIdList.get(i));
            } else if (ServiceLocator.getThreadUtils().moveProjectFolderToProject(
                    (String) itemIdList.get(i),
                    destinationFolderId + "", folderType) < 0) {
                itemsNotMoved.add((String) itemIdList.get(i));
            } else {
            	Calendar cal;
            	cal = CCalendarUtils.getTimezonedInstance();
            	ServiceLocator.getAttachmentManager().insertChange(
                        "3",
                        (String) itemIdList.get(i),
                        CCalendarUtils.calendarToString(cal),
                        userId,
                        "90",
                        ExportScope.describeItem((short) 26, destinationFolderId) + " " + destinationFolderName);
            }
        }
    }

    /**
     * Root-level version with no destination: each folderType is mapped to the folder_id_2 code
     * moveFolderToRootFolder would store, and any folder of the same name with that code counts as
     * a clash, whatever its category, company or project. The change label is the fixed text root
     * folder.
     */
    public static void classifyFolderItemsByType(String userId,
            Vector recursiveList, Vector itemsNotMoved, short folderType,
            Vector itemIdList, Vector itemNameList) {
        int shortResult;
        shortResult = -1;

        for (int i = 0; i < itemIdList.size(); i++) {
            int existingFolderCount;
            // Starts at 1, so a folderType outside 1 to 12 counts as a clash and is not moved.
            existingFolderCount = 1;
            // folderType to folder_id_2: 1 to 1, 2 to 2, 3 to 8, 4 to 3, 5 to 4, 6 to 9, 7 to 5, 8
            // to 6, 9 to 7, 10 to 11, 11 to 12 and 12 to 13.
            switch (folderType) {
                case 1:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "1");
                    break;
                case 2:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "2");
                    break;
                case 3:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "8");
                    break;
                case 4:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "3");
                    break;
                case 5:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "4");
                    break;
                case 6:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "9");
                    break;
                case 7:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "5");
                    break;
                case 8:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "6");
                    break;
                case 9:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "7");
                    break;
                case 10:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "11");
                    break;
                case 11:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "12");
                    break;
                case 12:
                    existingFolderCount = ServiceLocator.getSelectEngine().countRowsByTwoFields("table_folder",
                            "folder_name",
                            (String) itemNameList.get(i),
                            "folder_id_2", "13");
                    break;
            }
            // Example: folderType 6 with a folder of the same name already at folder_id_2 9 gives
            // a count of 1, so the item goes to recursiveList.
            if (existingFolderCount > 0) {
                recursiveList.add((String) itemIdList.get(i));
            } else if (ServiceLocator.getThreadUtils().moveFolderToRootFolder(
                    (String) itemIdList.get(i),
                    folderType) < 0) {
                // moveFolderToRootFolder has no case for types 1, 2 and 7, so those items reach
                // this list whenever no clash was found.
                itemsNotMoved.add((String) itemIdList.get(i));
            } else {
            	Calendar cal;
            	cal = CCalendarUtils.getTimezonedInstance();
            	// There is no destination id here, so the label is the fixed text instead of a
            	// describeItem call.
            	ServiceLocator.getAttachmentManager().insertChange(
                        "3",
                        (String) itemIdList.get(i),
                        CCalendarUtils.calendarToString(cal),
                        userId,
                        "90",
                        "root folder");
            }
        }
    }

    /**
     * Moves a folder under another folder: folder_id_2 takes the destination id, and category,
     * company and project are copied from the destination. Then the same three values go to the
     * subfolders listed in the moved folder's tree. Returns -1 at the first failed update,
     * otherwise the row count of the last update.
     */
    public int moveFolder(String folderId, String destinationFolderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving folder " + folderId + " to folder " + destinationFolderId + "...");

        Node destinationFolderNode;
        // getFolderDetails returns XML text; the first child of the parsed document is the node
        // the XPath lookups below start from.
        destinationFolderNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderDetails(destinationFolderId)).getFirstChild();
        String categoryId;
        String companyId;
        String projectId;
        // Each id is the value attribute of the object element whose name attribute is category,
        // company or project.
        categoryId = CXmlDocumentFactory.getNodeFromXPath(destinationFolderNode, "object[@name='category']").getAttributes().getNamedItem("value").getNodeValue();
        companyId = CXmlDocumentFactory.getNodeFromXPath(destinationFolderNode, "object[@name='company']").getAttributes().getNamedItem("value").getNodeValue();
        projectId = CXmlDocumentFactory.getNodeFromXPath(destinationFolderNode, "object[@name='project']").getAttributes().getNamedItem("value").getNodeValue();

        int result;
        // The moved folder gets its new parent and the destination's three context ids in one
        // statement; all ids are written unquoted.
        result = executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_folder"},
                    {"#reference_field_name#", "folder_id"},
                    {"#reference_field_value#", folderId + ""},
                    {"#field1_name#", "folder_id_2"},
                    {"#field1_value#", destinationFolderId + ""},
                    {"#field2_name#", "category_id"},
                    {"#field2_value#", categoryId},
                    {"#field3_name#", "company_id"},
                    {"#field3_value#", companyId},
                    {"#field4_name#", "project_id"},
                    {"#field4_value#", projectId}}));

        // Stops before touching subfolders if the folder's own row could not be updated.
        if (result == -1) {
            return result;
        }

        Node folderNode;
        NodeList subFolderNodeList;
        // The tree is read after the parent change. The XPath selects object elements of type
        // folder directly under the tree's root node, and each one's id attribute names a row to
        // update.
        folderNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderTree(folderId, true)).getFirstChild();
        subFolderNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(folderNode, "object[@type='folder']");
        for (int i = 0; i < subFolderNodeList.getLength(); i++) {
            String subFolderId = subFolderNodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();
            // Subfolders keep their own folder_id_2 and only take the new category, company and
            // project, so the hierarchy below the moved folder stays as it was.
            result = executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                    + "     #field2_name# = #field2_value#,"
                    + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                    new String[][]{{"#table_name#", "table_folder"},
                        {"#reference_field_name#", "folder_id"},
                        {"#reference_field_value#", subFolderId + ""},
                        {"#field1_name#", "category_id"},
                        {"#field1_value#", categoryId},
                        {"#field2_name#", "company_id"},
                        {"#field2_value#", companyId},
                        {"#field3_name#", "project_id"},
                        {"#field3_value#", projectId}}));

            // A failure on one subfolder ends the loop; subfolders already updated keep their new
            // values.
            if (result == -1) {
                return result;
            }
        }

        // Row count of the last update: the last subfolder's, or the folder's own when the tree
        // listed none.
        return result;
    }

    /**
     * Variant of moveFolder for project folders: only project_id is read from the destination,
     * while category_id and company_id become 1 on the folder and on each listed subfolder.
     */
    public int moveProjectFolder(String folderId, String destinationFolderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving project folder " + folderId + " to project folder " + destinationFolderId + "...");

        Node destinationFolderNode;
        destinationFolderNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderDetails(destinationFolderId)).getFirstChild();
        String projectId;
        // Only the project value is looked up; the category and company elements of the
        // destination are not read here.
        projectId = CXmlDocumentFactory.getNodeFromXPath(destinationFolderNode, "object[@name='project']").getAttributes().getNamedItem("value").getNodeValue();

        int result;
        // folder_id_2 becomes the destination id, so the folder now sits under the destination
        // folder.
        result = executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_folder"},
                    {"#reference_field_name#", "folder_id"},
                    {"#reference_field_value#", folderId + ""},
                    {"#field1_name#", "folder_id_2"},
                    {"#field1_value#", destinationFolderId + ""},
                    {"#field2_name#", "category_id"},
                    {"#field2_value#", "1"},
                    {"#field3_name#", "company_id"},
                    {"#field3_value#", "1"},
                    {"#field4_name#", "project_id"},
                    {"#field4_value#", projectId}}));

        if (result == -1) {
            return result;
        }

        Node folderNode;
        NodeList subFolderNodeList;
        // Same subfolder walk as moveFolder: direct object children of type folder in the moved
        // folder's tree.
        folderNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderTree(folderId, true)).getFirstChild();
        subFolderNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(folderNode, "object[@type='folder']");
        for (int i = 0; i < subFolderNodeList.getLength(); i++) {
            String subFolderId = subFolderNodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();
            // Each listed subfolder gets category 1, company 1 and the destination's project,
            // keeping its own parent.
            result = executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                    + "     #field2_name# = #field2_value#,"
                    + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                    new String[][]{{"#table_name#", "table_folder"},
                        {"#reference_field_name#", "folder_id"},
                        {"#reference_field_value#", subFolderId + ""},
                        {"#field1_name#", "category_id"},
                        {"#field1_value#", "1"},
                        {"#field2_name#", "company_id"},
                        {"#field2_value#", "1"},
                        {"#field3_name#", "project_id"},
                        {"#field3_value#", projectId}}));

            if (result == -1) {
                return result;
            }
        }

        return result;
    }

    /**
     * Puts a folder directly under a company: folder_id_2 becomes the root code for the folder
     * type, company_id the destination, and category and project become 1. Listed subfolders get
     * the same three context values.
     */
    public int moveFolderToCompany(String folderId,
            String destinationFolderId, short folderType) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving folder " + folderId + " to company " + destinationFolderId + "...");

        short folderTypeId;
        folderTypeId = -1;
        // Only types 1 and 2 are accepted, and each keeps its own number as the stored code.
        switch (folderType) {
            case 1:
                folderTypeId = 1;
                break;
            case 2:
                folderTypeId = 2;
                break;
        }

        // Any other type returns -1 before any SQL runs.
        if (folderTypeId == -1) {
            return -1;
        }

        int result;
        // Example: folderType 2 and destination 7 give folder_id_2 2, category_id 1, company_id 7
        // and project_id 1.
        result = executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_folder"},
                    {"#reference_field_name#", "folder_id"},
                    {"#reference_field_value#", folderId},
                    {"#field1_name#", "folder_id_2"},
                    {"#field1_value#", folderTypeId + ""},
                    {"#field2_name#", "category_id"},
                    {"#field2_value#", "1"},
                    {"#field3_name#", "company_id"},
                    {"#field3_value#", destinationFolderId},
                    {"#field4_name#", "project_id"},
                    {"#field4_value#", "1"}}));

        if (result == -1) {
            return result;
        }

        Node folderNode;
        NodeList subFolderNodeList;
        // Same subfolder walk as moveFolder, run only after the folder's own update succeeded.
        folderNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderTree(folderId, true)).getFirstChild();
        subFolderNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(folderNode, "object[@type='folder']");
        for (int i = 0; i < subFolderNodeList.getLength(); i++) {
            String subFolderId = subFolderNodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();
            // Subfolders take company_id from the destination and category and project 1, keeping
            // their own parent.
            result = executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                    + "     #field2_name# = #field2_value#,"
                    + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                    new String[][]{{"#table_name#", "table_folder"},
                        {"#reference_field_name#", "folder_id"},
                        {"#reference_field_value#", subFolderId + ""},
                        {"#field1_name#", "category_id"},
                        {"#field1_value#", "1"},
                        {"#field2_name#", "company_id"},
                        {"#field2_value#", destinationFolderId},
                        {"#field3_name#", "project_id"},
                        {"#field3_value#", "1"}}));

            if (result == -1) {
                return result;
            }
        }

        return result;
    }

    /**
     * Category counterpart of moveFolderToCompany: category_id takes the destination, company and
     * project become 1, and listed subfolders get the same values.
     */
    public int moveFolderToCategory(String folderId,
            String destinationFolderId, short folderType) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving folder " + folderId + " to category " + destinationFolderId + "...");

        short folderTypeId;
        folderTypeId = -1;
        // Type to code: 4 gives 3, 5 gives 4, 7 gives 5 and 9 gives 7; any other type leaves -1.
        switch (folderType) {
            case 4:
                folderTypeId = 3;
                break;
            case 5:
                folderTypeId = 4;
                break;
            case 7:
                folderTypeId = 5;
                break;
            case 9:
                folderTypeId = 7;
                break;
        }

        // An unmapped type returns -1 with no update.
        if (folderTypeId == -1) {
            return -1;
        }

        int result;
        // Example: folderType 7 and destination 4 give folder_id_2 5, category_id 4, company_id 1
        // and project_id 1.
        result = executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_folder"},
                    {"#reference_field_name#", "folder_id"},
                    {"#reference_field_value#", folderId},
                    {"#field1_name#", "folder_id_2"},
                    {"#field1_value#", folderTypeId + ""},
                    {"#field2_name#", "category_id"},
                    {"#field2_value#", destinationFolderId},
                    {"#field3_name#", "company_id"},
                    {"#field3_value#", "1"},
                    {"#field4_name#", "project_id"},
                    {"#field4_value#", "1"}}));

        if (result == -1) {
            return result;
        }

        Node folderNode;
        NodeList subFolderNodeList;
        folderNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderTree(folderId, true)).getFirstChild();
        subFolderNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(folderNode, "object[@type='folder']");
        for (int i = 0; i < subFolderNodeList.getLength(); i++) {
            String subFolderId = subFolderNodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();
            result = executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                    + "     #field2_name# = #field2_value#,"
                    + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                    new String[][]{{"#table_name#", "table_folder"},
                        {"#reference_field_name#", "folder_id"},
                        {"#reference_field_value#", subFolderId + ""},
                        {"#field1_name#", "category_id"},
                        {"#field1_value#", destinationFolderId},
                        {"#field2_name#", "company_id"},
                        {"#field2_value#", "1"},
                        {"#field3_name#", "project_id"},
                        {"#field3_value#", "1"}}));

            if (result == -1) {
                return result;
            }
        }

        return result;
    }

    /**
     * Places a folder directly under a project: folder_id_2 is always 10 whatever folderType
     * holds, project_id becomes the destination, and category and company become 1. Listed
     * subfolders get the same context values.
     */
    public int moveProjectFolderToProject(String folderId,
            String destinationFolderId, short folderType) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving project folder " + folderId
                + " to project " + destinationFolderId + "...");

        short folderTypeId;
        folderTypeId = 10;

        if (folderTypeId == -1) {
            return -1;
        }

        int result;
        // Example: destination 6 gives folder_id_2 10, category_id 1, company_id 1 and project_id
        // 6.
        result = executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_folder"},
                    {"#reference_field_name#", "folder_id"},
                    {"#reference_field_value#", folderId},
                    {"#field1_name#", "folder_id_2"},
                    {"#field1_value#", folderTypeId + ""},
                    {"#field2_name#", "category_id"},
                    {"#field2_value#", "1"},
                    {"#field3_name#", "company_id"},
                    {"#field3_value#", "1"},
                    {"#field4_name#", "project_id"},
                    {"#field4_value#", destinationFolderId}}));

        if (result == -1) {
            return result;
        }

        Node folderNode;
        NodeList subFolderNodeList;
        folderNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderTree(folderId, true)).getFirstChild();
        subFolderNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(folderNode, "object[@type='folder']");
        for (int i = 0; i < subFolderNodeList.getLength(); i++) {
            String subFolderId = subFolderNodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();
            // Subfolders take project_id from the destination and category and company 1.
            result = executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                    + "     #field2_name# = #field2_value#,"
                    + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                    new String[][]{{"#table_name#", "table_folder"},
                        {"#reference_field_name#", "folder_id"},
                        {"#reference_field_value#", subFolderId + ""},
                        {"#field1_name#", "category_id"},
                        {"#field1_value#", "1"},
                        {"#field2_name#", "company_id"},
                        {"#field2_value#", "1"},
                        {"#field3_name#", "project_id"},
                        {"#field3_value#", destinationFolderId}}));

            if (result == -1) {
                return result;
            }
        }

        return result;
    }

    /**
     * Places a folder at the root of its type: folder_id_2 gets the type's code and category,
     * company and project all become 1. Only the folder's own row is written; unlike the other
     * move methods there is no pass over subfolders.
     */
    public int moveFolderToRootFolder(String folderId, short folderType) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving folder " + folderId + " to root folder...");

        short folderTypeId;
        folderTypeId = -1;
        // Accepted types and codes: 3 to 8, 4 to 3, 5 to 4, 6 to 9, 8 to 6, 9 to 7, 10 to 11, 11
        // to 12 and 12 to 13; types 1, 2, 7 and any other value leave -1.
        switch (folderType) {
            case 3:
                folderTypeId = 8;
                break;
            case 4:
                folderTypeId = 3;
                break;
            case 5:
                folderTypeId = 4;
                break;
            case 6:
                folderTypeId = 9;
                break;
            case 8:
                folderTypeId = 6;
                break;
            case 9:
                folderTypeId = 7;
                break;
            case 10:
                folderTypeId = 11;
                break;
            case 11:
                folderTypeId = 12;
                break;
            case 12:
                folderTypeId = 13;
                break;
        }

        // Unaccepted types return -1 without SQL.
        if (folderTypeId == -1) {
            return -1;
        }

        // Returns the single update's row count, or -1 from executeUpdate.
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_folder"},
                    {"#reference_field_name#", "folder_id"},
                    {"#reference_field_value#", folderId},
                    {"#field1_name#", "folder_id_2"},
                    {"#field1_value#", folderTypeId + ""},
                    {"#field2_name#", "category_id"},
                    {"#field2_value#", "1"},
                    {"#field3_name#", "company_id"},
                    {"#field3_value#", "1"},
                    {"#field4_name#", "project_id"},
                    {"#field4_value#", "1"}}));
    }

    /**
     * Sets table_user.folder_id for one user; both ids are written unquoted.
     */
    public int moveUserToFolder(String userId, String destinationFolderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving user " + userId + " to folder " + destinationFolderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", destinationFolderId}}));
    }

    /**
     * Sets table_usergroup.folder_id for one group, keyed by usergroup_id; both ids are written
     * unquoted.
     */
    public int moveUserGroupToFolder(String userGroupId, String destinationFolderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving user group " + userGroupId + " to folder " + destinationFolderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_usergroup"},
                    {"#reference_field_name#", "usergroup_id"},
                    {"#reference_field_value#", userGroupId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", destinationFolderId}}));
    }

    /* user groups */

    public int updateUserGroupName(String userGroupId, String name) {
        // Renames a user group; the name is escaped and quoted, the id is not.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update user group " + userGroupId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_usergroup"},
                    {"#reference_field_name#", "usergroup_id"},
                    {"#reference_field_value#", userGroupId},
                    {"#field_name#", "usergroup_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* user profiles */

    public int updateUserProfile(String userProfileId, String name,
            String rights) {
        // Overwrites name and rights of a user profile in one statement; both are escaped text, so
        // rights is stored exactly as the caller's string.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update user profile " + userProfileId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,  "
                + "   #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_userprofile"},
                    {"#reference_field_name#", "userprofile_id"},
                    {"#reference_field_value#", userProfileId},
                    {"#field1_name#", "userprofile_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "rights"},
                    {"#field2_value#", "'" + SqlEscaper.escape(rights) + "'"}}));
    }

    /* users */

    public int updateUserDetails(String userId, String name, String local,
            String email, String enabled, String countryId, String titleId) {
        // Rewrites six columns of one user in one statement. Every value, including enabled,
        // country and title ids, is escaped and written as a quoted string.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update user " + userId + " details...");
        // A null enabled flag becomes 1 rather than failing in the escape step or storing NULL.
        if (enabled == null) {
            enabled = "1";
        }
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value#,"
                + "     #field5_name# = #field5_value#,"
                + "     #field6_name# = #field6_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field1_name#", "user_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "user_local"},
                    {"#field2_value#", "'" + SqlEscaper.escape(local) + "'"},
                    {"#field3_name#", "user_email"},
                    {"#field3_value#", "'" + SqlEscaper.escape(email) + "'"},
                    {"#field4_name#", "user_enabled"},
                    {"#field4_value#", "'" + SqlEscaper.escape(enabled) + "'"},
                    {"#field5_name#", "country_id"},
                    {"#field5_value#", "'" + SqlEscaper.escape(countryId) + "'"},
                    {"#field6_name#", "title_id"},
                    {"#field6_value#", "'" + SqlEscaper.escape(titleId) + "'"}}));
    }

    public int updateUserDetailsWithPassword(String userId, String name,
            String password, String local, String email, String enabled,
            String countryId, String titleId, String nowUTC, String lastPasswords) {
        // Same as updateUserDetails plus password, password date and the last-passwords text, all
        // nine columns in one statement so they change together. The password string is written as
        // received, after escaping.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "update user " + userId
                + " details (incl. password)...");
        // Same default for enabled as updateUserDetails.
        if (enabled == null) {
            enabled = "1";
        }
        // password_date comes from nowUTC through CSqlUtils.dateTime, so it is a date literal for
        // the configured database type rather than a quoted string.
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value#,"
                + "     #field5_name# = #field5_value#,"
                + "     #field6_name# = #field6_value#,"
                + "     #field7_name# = #field7_value#,"
                + "     #field8_name# = #field8_value#,"
                + "     #field9_name# = #field9_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field1_name#", "user_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "user_password"},
                    {"#field2_value#", "'" + SqlEscaper.escape(password) + "'"},
                    {"#field3_name#", "user_local"},
                    {"#field3_value#", "'" + SqlEscaper.escape(local) + "'"},
                    {"#field4_name#", "user_email"},
                    {"#field4_value#", "'" + SqlEscaper.escape(email) + "'"},
                    {"#field5_name#", "user_enabled"},
                    {"#field5_value#", "'" + SqlEscaper.escape(enabled) + "'"},
                    {"#field6_name#", "country_id"},
                    {"#field6_value#", "'" + SqlEscaper.escape(countryId) + "'"},
                    {"#field7_name#", "title_id"},
                    {"#field7_value#", "'" + SqlEscaper.escape(titleId) + "'"},
                    {"#field8_name#", "password_date"},
                    {"#field8_value#", CSqlUtils.dateTime(nowUTC, AppContext.databaseType)},
                    {"#field9_name#", "last_passwords"},
                    {"#field9_value#", "'" + SqlEscaper.escape(lastPasswords) + "'"}}));
    }

    /**
     * Stores the escaped, quoted LDAP distinguished name in table_user.ldap_dn.
     */
    public int updateUserLdapDn(String userId, String ldapDn) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update user " + userId + " LDAP dn...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field_name#", "ldap_dn"},
                    {"#field_value#", "'" + SqlEscaper.escape(ldapDn) + "'"}}));
    }

    /**
     * Password-only variant: writes the escaped password, password_date from nowUTC through
     * CSqlUtils.dateTime, and the escaped last_passwords text in one statement.
     */
    public int updateUserPassword(String userId, String password,
            String nowUTC, String lastPasswords) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "update user " + userId + " password...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field1_name#", "user_password"},
                    {"#field1_value#", "'" + SqlEscaper.escape(password) + "'"},
                    {"#field2_name#", "password_date"},
                    {"#field2_value#", CSqlUtils.dateTime(nowUTC, AppContext.databaseType)},
                    {"#field3_name#", "last_passwords"},
                    {"#field3_value#", "'" + SqlEscaper.escape(lastPasswords) + "'"}}));
    }

    /**
     * Streams the request's file part into table_user.icon for one user through uploadAttachment.
     * Returns 0 on success and -1 on failure, not the row count, so an unknown user id also
     * returns 0.
     */
    public int uploadUserPhoto(HttpSession session, HttpServletRequest request,
            String userId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "updating user " + userId + " photo...");
        int result;
        result = -1;

        Connection connection = null;

        try {
            // open connection
            connection = AppContext.connectionFactory.getConnection();

            // upload attachment
            PreparedStatement preparedStatement;
            // The icon value is left as parameter 1 and the user id as parameter 2.
            preparedStatement = connection.prepareStatement(
                    "UPDATE table_user"
                    + " SET icon = ?"
                    + " WHERE user_id = ?");
            // Only the WHERE parameter is bound here; uploadAttachment binds the file stream to
            // parameter 1, runs the statement and closes it.
            preparedStatement.setString(2, userId);
            // The connection stays open during the upload because the statement was prepared on
            // it.
            result = uploadAttachment(preparedStatement, request);
            // A negative result covers every failure uploadAttachment reports; the connection is
            // released before returning.
            if (result < 0) {
                // close connection
                AppContext.connectionFactory.freeConnection(connection);
                return -1;
            }
        } catch (Exception e) {
            // Failures in getting the connection or preparing the statement end here;
            // freeConnection is called on this path as well.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "Exception: " + e.getMessage());
            // close connection
            AppContext.connectionFactory.freeConnection(connection);
            return -1;
        }

        // close connection
        AppContext.connectionFactory.freeConnection(connection);

        // Success is reported as 0 whatever number of rows changed.
        return 0;
    }

    /**
     * Clears the photo by writing SQL NULL into table_user.icon.
     */
    public int deleteUserPhoto(String userId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "delete user " + userId + " photo...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field_name#", "icon"},
                    {"#field_value#", "NULL"}}));
    }

    /**
     * Writes enabled as an escaped, quoted string, as updateUserDetails does, rather than as a
     * bare number.
     */
    public int updateUserEnabled(String userId, String enabled) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update user " + userId + " enabled...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_user"},
                    {"#reference_field_name#", "user_id"},
                    {"#reference_field_value#", userId},
                    {"#field_name#", "user_enabled"},
                    {"#field_value#", "'" + SqlEscaper.escape(enabled) + "'"}}));
    }

    /**
     * Stores the preferences text, choosing by AppContext.databaseType: types 1, 3 and 4 inline it
     * as an escaped string literal, type 2 binds it as a CLOB through executeUpdateWithClob, and
     * any other type returns -1 without SQL.
     */
    public int updateUserPreferences(String userId, String preferences) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "update user " + userId + " preferences...");
        if (AppContext.databaseType == 1
                || AppContext.databaseType == 4
                || AppContext.databaseType == 3) {
            return executeUpdate((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                    + " = #reference_field_value#", new String[][]{{"#table_name#", "table_user"},
                        {"#reference_field_name#", "user_id"},
                        {"#reference_field_value#", userId},
                        {"#field_name#", "preferences"},
                        {"#field_value#", "'" + SqlEscaper.escape(preferences) + "'"}}));
        } else if (AppContext.databaseType == 2) {
            // The template keeps a ? in place of the value; executeUpdateWithClob binds the
            // unescaped preferences to it as parameter 1.
            return executeUpdateWithClob((short) 1,
                    CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = ? WHERE #reference_field_name#"
                    + " = #reference_field_value#", new String[][]{{"#table_name#", "table_user"},
                        {"#reference_field_name#", "user_id"},
                        {"#reference_field_value#", userId},
                        {"#field_name#", "preferences"}}),
                    preferences);
        }

        // Reached only for an unrecognised database type; nothing was written.
        return -1;
    }

    /* sut */

    public int updateSutName(String sutId, String name) {
        // Renames a SUT in table_sut; quoted escaped name, unquoted id.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update sut " + sutId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sut"},
                    {"#reference_field_name#", "sut_id"},
                    {"#reference_field_value#", sutId},
                    {"#field_name#", "sut_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* documents */

    public int updateDocumentName(String attachmentId, String name) {
        // Renames a document, which lives in table_folder_attach keyed by attachment_id.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update document " + attachmentId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_folder_attach"},
                    {"#reference_field_name#", "attachment_id"},
                    {"#reference_field_value#", attachmentId},
                    {"#field_name#", "attachment_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* sql reports */

    public int updateSqlReportName(String sqlReportId, String name) {
        // Renames a SQL report in table_sqlreport; escaped quoted name, unquoted id.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update sql report " + sqlReportId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sqlreport"},
                    {"#reference_field_name#", "sqlreport_id"},
                    {"#reference_field_value#", sqlReportId},
                    {"#field_name#", "sqlreport_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* time tags */

    public int updateTimetagName(String tagId, String name) {
        // Renames a time tag in table_tag; escaped quoted name, unquoted id.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update timetag " + tagId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_tag"},
                    {"#reference_field_name#", "tag_id"},
                    {"#reference_field_value#", tagId},
                    {"#field_name#", "tag_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* agents */

    public int updateAgentDetails(String agentId, String name, String os,
            String description) {
        // Updates name, OS and description of an agent in one statement; all three are escaped and
        // quoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update agent " + agentId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_agent"},
                    {"#reference_field_name#", "agent_id"},
                    {"#reference_field_value#", agentId},
                    {"#field1_name#", "agent_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "agent_os"},
                    {"#field2_value#", "'" + SqlEscaper.escape(os) + "'"},
                    {"#field3_name#", "agent_description"},
                    {"#field3_value#", "'" + SqlEscaper.escape(description) + "'"}}));
    }

    /**
     * Writes lastKeepalive unquoted, so the caller passes it already in SQL literal form.
     */
    public int updateAgentLastKeepalive(String agentId, String lastKeepalive) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update agent " + agentId + " last keepalive...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_agent"},
                    {"#reference_field_name#", "agent_id"},
                    {"#reference_field_value#", agentId},
                    {"#field_name#", "last_keepalive"},
                    {"#field_value#", lastKeepalive}}));
    }

    /**
     * Writes lastWork unquoted into table_agent.last_work, like updateAgentLastKeepalive.
     */
    public int updateAgentLastWork(String agentId, String lastWork) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update agent " + agentId + " last work...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_agent"},
                    {"#reference_field_name#", "agent_id"},
                    {"#reference_field_value#", agentId},
                    {"#field_name#", "last_work"},
                    {"#field_value#", lastWork}}));
    }
    
    /* companies */

    public int updateCompanyName(String companyId, String name) {
        // The log line says details, but only company_name changes.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update company " + companyId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_company"},
                    {"#reference_field_name#", "company_id"},
                    {"#reference_field_value#", companyId},
                    {"#field_name#", "company_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }
    
    /* categories */

    public int updateCategoryDetails(String categoryId, String name, String envDesc, String jarName) {
        // Updates the category's name, environment description and jar name together; all three
        // are escaped and quoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update category " + categoryId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_category"},
                    {"#reference_field_name#", "category_id"},
                    {"#reference_field_value#", categoryId},
                    {"#field1_name#", "category_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "category_envDesc"},
                    {"#field2_value#", "'" + SqlEscaper.escape(envDesc) + "'"},
                    {"#field3_name#", "category_jarName"},
                    {"#field3_value#", "'" + SqlEscaper.escape(jarName) + "'"}}));
    }
    
    /* requirement types */

    public int updateRequirementTypeDetails(String reqTypeId, String localizedName, boolean isEnabled) {
        // isEnabled becomes 1 or 0 in enabled; e.g. false writes 0. The localized name is escaped
        // and quoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update requirement type " + reqTypeId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_req_type"},
                    {"#reference_field_name#", "req_type_id"},
                    {"#reference_field_value#", reqTypeId},
                    {"#field1_name#", "localized_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(localizedName) + "'"},
                    {"#field2_name#", "enabled"},
                    {"#field2_value#", (isEnabled?"1":"0")}}));
    }
    
    /* test types */

    public int updateTestTypeDetails(String testTypeId, String localizedName, String localizedAlias, String color, String testTypeIndex, boolean enabled) {
        // Five columns in one statement: text fields escaped and quoted, test_type_index written
        // raw, and enabled mapped from true to 1 and false to 0.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update test type " + testTypeId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value#,"
                + "     #field5_name# = #field5_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_test_type"},
                    {"#reference_field_name#", "test_type_id"},
                    {"#reference_field_value#", testTypeId},
                    {"#field1_name#", "localized_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(localizedName) + "'"},
                    {"#field2_name#", "localized_alias"},
                    {"#field2_value#", "'" + SqlEscaper.escape(localizedAlias) + "'"},
                    {"#field3_name#", "color"},
                    {"#field3_value#", "'" + SqlEscaper.escape(color) + "'"},
                    {"#field4_name#", "test_type_index"},
                    {"#field4_value#", testTypeIndex},
                    {"#field5_name#", "enabled"},
                    {"#field5_value#", (enabled?"1":"0")}}));
    }

    /* asset types */

    public int updateAssetTypeDetails(String typeId, String name, String icon) {
        // Updates name and icon of an asset type; the icon is stored as escaped text.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update asset type " + typeId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_asset_type"},
                    {"#reference_field_name#", "type_id"},
                    {"#reference_field_value#", typeId},
                    {"#field1_name#", "type_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "type_icon"},
                    {"#field2_value#", "'" + SqlEscaper.escape(icon) + "'"}}));
    }
    
    /* absence types */

    public int updateAbsenceTypeDetails(String absenceTypeId, String name) {
        // Renames an absence type in table_absence_type.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update absence type " + absenceTypeId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_absence_type"},
                    {"#reference_field_name#", "absence_type_id"},
                    {"#reference_field_value#", absenceTypeId},
                    {"#field_name#", "absence_type_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }
    
    /* defect stats */

    public int updateDefectFolderStats(int connIndex, short defType, int folderId,
            String date, String updateDate, String stats) {
        // Finds the stats row by connection index, defect type, folder id and its current
        // submission date, then replaces both that date and the stat text. Because date_submitted
        // is matched and rewritten, a later call for the same row has to pass the previous
        // updateDate as its date.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update defect folder " + folderId + " stats...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field1_name# = #reference_field1_value#"
                + " AND #reference_field2_name# = #reference_field2_value#"
                + " AND #reference_field3_name# = #reference_field3_value#"
                + " AND #reference_field4_name# = #reference_field4_value#",
                new String[][]{{"#table_name#", "table_def_hist"},
                    {"#reference_field1_name#", "conn_index"},
                    {"#reference_field1_value#", "" + connIndex},
                    {"#reference_field2_name#", "type"},
                    {"#reference_field2_value#", "" + defType},
                    {"#reference_field3_name#", "folder_id"},
                    {"#reference_field3_value#", "" + folderId},
                    {"#reference_field4_name#", "date_submitted"},
                    {"#reference_field4_value#", CSqlUtils.dateTime(date, AppContext.databaseType)},
                    {"#field1_name#", "date_submitted"},
                    {"#field1_value#", CSqlUtils.dateTime(updateDate, AppContext.databaseType)},
                    {"#field2_name#", "stat"},
                    {"#field2_value#", "'" + SqlEscaper.escape(stats) + "'"}}));
    }

    /* sut stats */

    public int updateSutContainerStats(short containerType, int containerId,
            String date, String updateDate, String stats) {
        // Same replace-the-key pattern as updateDefectFolderStats on table_sut_stat, matched by
        // container type, container id and current submission date.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update SUT container " + containerId + " stats...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field1_name# = #reference_field1_value#"
                + " AND #reference_field2_name# = #reference_field2_value#"
                + " AND #reference_field3_name# = #reference_field3_value#",
                new String[][]{{"#table_name#", "table_sut_stat"},
                    {"#reference_field1_name#", "type"},
                    {"#reference_field1_value#", "" + containerType},
                    {"#reference_field2_name#", "id"},
                    {"#reference_field2_value#", "" + containerId},
                    {"#reference_field3_name#", "date_submitted"},
                    {"#reference_field3_value#", CSqlUtils.dateTime(date, AppContext.databaseType)},
                    {"#field1_name#", "date_submitted"},
                    {"#field1_value#", CSqlUtils.dateTime(updateDate, AppContext.databaseType)},
                    {"#field2_name#", "stat"},
                    {"#field2_value#", "'" + SqlEscaper.escape(stats) + "'"}}));
    }

    /* schedules */

    public int updateScheduleConf(String scheduleId, String enabled,
            String xml, String nextExecDate) {
        // Rewrites a schedule's enabled state and timing: enabled goes in raw, xml is stored as
        // escaped text in schedule_every, and nextExecDate as a quoted string in schedule_at, not
        // through CSqlUtils.dateTime.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update schedule " + scheduleId + " conf...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_sch"},
                    {"#reference_field_name#", "schedule_id"},
                    {"#reference_field_value#", scheduleId},
                    {"#field1_name#", "schedule_enabled"},
                    {"#field1_value#", enabled},
                    {"#field2_name#", "schedule_every"},
                    {"#field2_value#", "'" + SqlEscaper.escape(xml) + "'"},
                    {"#field3_name#", "schedule_at"},
                    {"#field3_value#", "'" + SqlEscaper.escape(nextExecDate) + "'"}}));
    }

    /**
     * Assigns the operating user of a schedule through table_sch.user_id; the id is written
     * unquoted.
     */
    public int updateScheduleOperator(String scheduleId, String userId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update schedule " + scheduleId + " operator...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sch"},
                    {"#reference_field_name#", "schedule_id"},
                    {"#reference_field_value#", scheduleId},
                    {"#field_name#", "user_id"},
                    {"#field_value#", userId}}));
    }

    /**
     * Sets the SUT of a schedule through table_sch.sut_id.
     */
    public int updateScheduleSut(String scheduleId, String sutId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update schedule " + scheduleId + " sut...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sch"},
                    {"#reference_field_name#", "schedule_id"},
                    {"#reference_field_value#", scheduleId},
                    {"#field_name#", "sut_id"},
                    {"#field_value#", sutId}}));
    }

    /**
     * Renames a specification in table_spec.
     */
    public int updateSpecificationName(String specificationId, String name) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update specification " + specificationId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_spec"},
                    {"#reference_field_name#", "specification_id"},
                    {"#reference_field_value#", specificationId},
                    {"#field_name#", "specification_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* defects */

    public int updateDefectName(String defectId, String name) {
        // Renames a defect in table_def_int.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update defect " + defectId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_def_int"},
                    {"#reference_field_name#", "defect_id"},
                    {"#reference_field_value#", defectId},
                    {"#field_name#", "defect_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /**
     * The closing date is stored as an escaped, quoted string exactly as given, unlike the
     * dateTime conversion used for other dates in this class.
     */
    public int updateDefectClosingDate(String defectId, String closingDate) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update defect " + defectId + " closing date...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_def_int"},
                    {"#reference_field_name#", "defect_id"},
                    {"#reference_field_value#", defectId},
                    {"#field_name#", "closing_date"},
                    {"#field_value#", "'" + SqlEscaper.escape(closingDate) + "'"}}));
    }

    /**
     * Stores the escaped, quoted external id of a defect; setExternalId does the same for any
     * table.
     */
    public int updateDefectExternalId(String defectId, String externalId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update defect " + defectId + " external id...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_def_int"},
                    {"#reference_field_name#", "defect_id"},
                    {"#reference_field_value#", defectId},
                    {"#field_name#", "external_id"},
                    {"#field_value#", "'" + SqlEscaper.escape(externalId) + "'"}}));
    }

    /* assets */

    public int updateAssetName(String assetId, String name) {
        // Renames an asset in table_asset.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update asset " + assetId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_asset"},
                    {"#reference_field_name#", "asset_id"},
                    {"#reference_field_value#", assetId},
                    {"#field_name#", "asset_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* definitions */

    public int updateDefinitionDescription(String definitionId, String description) {
        // Replaces a definition's description with the escaped text.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update definition " + definitionId + " description...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_definition"},
                    {"#reference_field_name#", "definition_id"},
                    {"#reference_field_value#", definitionId},
                    {"#field_name#", "definition_description"},
                    {"#field_value#", "'" + SqlEscaper.escape(description) + "'"}}));
    }

    /* schedules */

    public int updateScheduleDetails(String scheduleId, String name,
            String desc) {
        // Updates name and description of a schedule together.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update schedule " + scheduleId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_sch"},
                    {"#reference_field_name#", "schedule_id"},
                    {"#reference_field_value#", scheduleId},
                    {"#field1_name#", "schedule_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "schedule_description"},
                    {"#field2_value#", "'" + SqlEscaper.escape(desc) + "'"}}));
    }

    /* folders */

    public int updateFolderDetails(String folderId, String name, String desc) {
        // Only name and description change; the folder's position is handled by the move methods.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update folder " + folderId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_folder"},
                    {"#reference_field_name#", "folder_id"},
                    {"#reference_field_value#", folderId},
                    {"#field1_name#", "folder_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "folder_description"},
                    {"#field2_value#", "'" + SqlEscaper.escape(desc) + "'"}}));
    }

    /* tests */

    public int updateTestAuthor(String testId, String authorId) {
        // Sets the author of a test; authorId goes in unquoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update test " + testId + " author...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_test"},
                    {"#reference_field_name#", "test_id"},
                    {"#reference_field_value#", testId},
                    {"#field_name#", "author_id"},
                    {"#field_value#", authorId}}));
    }

    /**
     * Sets the developer of a test; developerId goes in unquoted.
     */
    public int updateTestDeveloper(String testId, String developerId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update test " + testId + " developer...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_test"},
                    {"#reference_field_name#", "test_id"},
                    {"#reference_field_value#", testId},
                    {"#field_name#", "developer_id"},
                    {"#field_value#", developerId}}));
    }

    /**
     * Renames a test in table_test.
     */
    public int updateTestName(String testId, String name) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update test " + testId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_test"},
                    {"#reference_field_name#", "test_id"},
                    {"#reference_field_value#", testId},
                    {"#field_name#", "test_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /**
     * Writes into test_estimatedTime, the column setTestEstimatedTime uses, but the text goes in
     * raw and without the positive-value check.
     */
    public int updateTestAverageTime(String testId, String averageTime) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update test " + testId + " average time...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_test"},
                    {"#reference_field_name#", "test_id"},
                    {"#reference_field_value#", testId},
                    {"#field_name#", "test_estimatedTime"},
                    {"#field_value#", averageTime}}));
    }

    /* jobs */

    public int updateScanningJob(String jobId, String status, String output) {
        // Updates status and output of a scanning job; both are escaped and quoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update scanning job " + jobId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_scanning_job"},
                    {"#reference_field_name#", "scanning_job_id"},
                    {"#reference_field_value#", jobId},
                    {"#field1_name#", "scanning_job_status"},
                    {"#field1_value#", "'" + SqlEscaper.escape(status) + "'"},
                    {"#field2_name#", "scanning_job_output"},
                    {"#field2_value#", "'" + SqlEscaper.escape(output) + "'"}}));
    }

    /* attributes */
    public int updateBooleanAttribute(String attrId, String name, String dynamic) {
        // Renames a boolean attribute and sets its dynamic flag; dynamic goes in unquoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update boolean attribute " + attrId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_attr_boolean"},
                    {"#reference_field_name#", "attr_boolean_id"},
                    {"#reference_field_value#", attrId},
                    {"#field1_name#", "attr_boolean_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "dynamic"},
                    {"#field2_value#", dynamic}}));
    }

    /**
     * The list of normal values is stored as one escaped string; dynamic is written raw.
     */
    public int updateIntegerAttribute(String attrId, String name,
            String dynamic, String values) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update integer attribute " + attrId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_attr_integer"},
                    {"#reference_field_name#", "attr_integer_id"},
                    {"#reference_field_value#", attrId},
                    {"#field1_name#", "attr_integer_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "dynamic"},
                    {"#field2_value#", dynamic},
                    {"#field3_name#", "attr_integer_normal_values"},
                    {"#field3_value#", "'" + SqlEscaper.escape(values) + "'"}}));
    }

    /**
     * String counterpart of updateIntegerAttribute, on table_attr_string.
     */
    public int updateStringAttribute(String attrId, String name,
            String dynamic, String values) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update string attribute " + attrId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_attr_string"},
                    {"#reference_field_name#", "attr_string_id"},
                    {"#reference_field_value#", attrId},
                    {"#field1_name#", "attr_string_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "dynamic"},
                    {"#field2_value#", dynamic},
                    {"#field3_name#", "attr_string_normal_values"},
                    {"#field3_value#", "'" + SqlEscaper.escape(values) + "'"}}));
    }

    /* params */
    public int updateBooleanParam(String paramId, String name) {
        // Renames a boolean parameter; it has no value lists to update.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update boolean param " + paramId + "...");

        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value#"
                + " WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_param_boolean"},
                    {"#reference_field_name#", "param_boolean_id"},
                    {"#reference_field_value#", paramId},
                    {"#field_name#", "param_boolean_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /**
     * values goes to param_integer_normal_values and the argument named expected to
     * param_integer_invalid_values.
     */
    public int updateIntegerParam(String paramId, String name,
                String values, String expected) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update integer param " + paramId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#"
                + " WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_param_integer"},
                    {"#reference_field_name#", "param_integer_id"},
                    {"#reference_field_value#", paramId},
                    {"#field1_name#", "param_integer_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "param_integer_normal_values"},
                    {"#field2_value#", "'" + SqlEscaper.escape(values) + "'"},
                    {"#field3_name#", "param_integer_invalid_values"},
                    {"#field3_value#", "'" + SqlEscaper.escape(expected) + "'"}}));                            
    }

    /**
     * Same mapping as updateIntegerParam on table_param_string: expected is stored as the invalid
     * values.
     */
    public int updateStringParam(String paramId, String name,
            String values, String expected) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "update string param " + paramId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#"
                + " WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_param_string"},
                    {"#reference_field_name#", "param_string_id"},
                    {"#reference_field_value#", paramId},
                    {"#field1_name#", "param_string_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "param_string_normal_values"},
                    {"#field2_value#", "'" + SqlEscaper.escape(values) + "'"},
                    {"#field3_name#", "param_string_invalid_values"},
                    {"#field3_value#", "'" + SqlEscaper.escape(expected) + "'"}}));
    }

    /* custom fields */

    public int updateBooleanCustomField(String fieldId, String name,
            String defValue, String pos) {
        // defValue is stored as a quoted string and position is written raw.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update boolean custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_boolean"},
                    {"#reference_field_name#", "cust_boolean_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_boolean_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_boolean_default_value"},
                    {"#field2_value#", "'" + SqlEscaper.escape(defValue) + "'"},
                    {"#field3_name#", "position"},
                    {"#field3_value#", pos}}));
    }

    /**
     * mandatory and position go in raw; name and default value are escaped and quoted.
     */
    public int updateIntegerCustomField(String fieldId, String name,
            String mandatory, String defValue, String pos) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update integer custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_integer"},
                    {"#reference_field_name#", "cust_integer_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_integer_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_integer_mandatory"},
                    {"#field2_value#", mandatory},
                    {"#field3_name#", "cust_integer_default_value"},
                    {"#field3_value#", "'" + SqlEscaper.escape(defValue) + "'"},
                    {"#field4_name#", "position"},
                    {"#field4_value#", pos}}));
    }

    /**
     * Same column pattern as updateIntegerCustomField, on table_cust_string.
     */
    public int updateStringCustomField(String fieldId, String name,
            String mandatory, String defValue, String pos) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update string custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_string"},
                    {"#reference_field_name#", "cust_string_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_string_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_string_mandatory"},
                    {"#field2_value#", mandatory},
                    {"#field3_name#", "cust_string_default_value"},
                    {"#field3_value#", "'" + SqlEscaper.escape(defValue) + "'"},
                    {"#field4_name#", "position"},
                    {"#field4_value#", pos}}));
    }

    /**
     * Same column pattern as updateIntegerCustomField, on table_cust_html; the HTML default is
     * escaped like any other text.
     */
    public int updateHtmlCustomField(String fieldId, String name,
            String mandatory, String defValue, String pos) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update html custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_html"},
                    {"#reference_field_name#", "cust_html_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_html_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_html_mandatory"},
                    {"#field2_value#", mandatory},
                    {"#field3_name#", "cust_html_default_value"},
                    {"#field3_value#", "'" + SqlEscaper.escape(defValue) + "'"},
                    {"#field4_name#", "position"},
                    {"#field4_value#", pos}}));
    }

    /**
     * Possible values and default are escaped text; the multiple-choice flag and position go in
     * raw.
     */
    public int updateChoiceCustomField(String fieldId, String name,
            String values, String defValue, String multiple, String pos) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update choice custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value#,"
                + "     #field5_name# = #field5_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_choice"},
                    {"#reference_field_name#", "cust_choice_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_choice_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_choice_possible_values"},
                    {"#field2_value#", "'" + SqlEscaper.escape(values) + "'"},
                    {"#field3_name#", "cust_choice_default_value"},
                    {"#field3_value#", "'" + SqlEscaper.escape(defValue) + "'"},
                    {"#field4_name#", "cust_choice_multiple_choices"},
                    {"#field4_value#", multiple},
                    {"#field5_name#", "position"},
                    {"#field5_value#", pos}}));
    }

    /**
     * User custom fields have no default value; mandatory, multiple and position are written raw.
     */
    public int updateUserCustomField(String fieldId, String name,
            String mandatory, String multiple, String pos) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update user custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_user"},
                    {"#reference_field_name#", "cust_user_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_user_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_user_mandatory"},
                    {"#field2_value#", mandatory},
                    {"#field3_name#", "cust_user_multiple_choices"},
                    {"#field3_value#", multiple},
                    {"#field4_name#", "position"},
                    {"#field4_value#", pos}}));
    }

    /**
     * Like updateUserCustomField, but the flag column here is named
     * cust_usergroup_multiple_choice, in the singular.
     */
    public int updateUsergroupCustomField(String fieldId, String name,
            String mandatory, String multiple, String pos) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update usergroup custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_usergroup"},
                    {"#reference_field_name#", "cust_usergroup_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_usergroup_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_usergroup_mandatory"},
                    {"#field2_value#", mandatory},
                    {"#field3_name#", "cust_usergroup_multiple_choice"},
                    {"#field3_value#", multiple},
                    {"#field4_name#", "position"},
                    {"#field4_value#", pos}}));
    }

    /**
     * The default value goes through CSqlUtils.dateTime, unlike the quoted defaults of the other
     * custom field types.
     */
    public int updateDateCustomField(String fieldId, String name,
            String mandatory, String defValue, String pos) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update date custom field " + fieldId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_cust_date"},
                    {"#reference_field_name#", "cust_date_id"},
                    {"#reference_field_value#", fieldId},
                    {"#field1_name#", "cust_date_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "cust_date_mandatory"},
                    {"#field2_value#", mandatory},
                    {"#field3_name#", "cust_date_default_value"},
                    {"#field3_value#", CSqlUtils.dateTime(defValue, AppContext.databaseType)},
                    {"#field4_name#", "position"},
                    {"#field4_value#", pos}}));
    }

    /* requirement details */

    public int updateRequirementName(String requirementId, String name) {
        // Renames a requirement in table_req_int.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update requirement " + requirementId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_req_int"},
                    {"#reference_field_name#", "requirement_id"},
                    {"#reference_field_value#", requirementId},
                    {"#field_name#", "requirement_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /* test data */

    public int updateTestDataExecutability(String testDataId, String value) {
        // Writes the executability value of a test data row unquoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update test data " + testDataId + " executability...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_test_data"},
                    {"#reference_field_name#", "data_id"},
                    {"#reference_field_value#", testDataId},
                    {"#field_name#", "executability"},
                    {"#field_value#", value}}));
    }

    /* testcases */

    public int updateTestcaseName(String caseId, String devCompleted,
            String authCompleted) {
        // Despite its name it changes only the two completion flags of a testcase, both written
        // raw; updateTestcaseDetails is the one that also sets the name.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update testcase " + caseId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_case"},
                    {"#reference_field_name#", "case_id"},
                    {"#reference_field_value#", caseId},
                    {"#field1_name#", "testcase_dev_completed"},
                    {"#field1_value#", devCompleted},
                    {"#field2_name#", "testcase_auth_completed"},
                    {"#field2_value#", authCompleted}}));
    }

    /**
     * Index and completion flags go in raw; only the name is escaped and quoted.
     */
    public int updateTestcaseDetails(String caseId, String caseIndex, String caseName,
            String devCompleted, String authCompleted) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update testcase " + caseId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_case"},
                    {"#reference_field_name#", "case_id"},
                    {"#reference_field_value#", caseId},
                    {"#field1_name#", "testcase_index"},
                    {"#field1_value#", caseIndex},
                    {"#field2_name#", "testcase_name"},
                    {"#field2_value#", "'" + SqlEscaper.escape(caseName) + "'"},
                    {"#field3_name#", "testcase_dev_completed"},
                    {"#field3_value#", devCompleted},
                    {"#field4_name#", "testcase_auth_completed"},
                    {"#field4_value#", authCompleted}}));
    }

    /**
     * Marks a plain testcase as reusable, links it to rcaseId and renames it in one statement. The
     * reusable = 0 condition makes this one-way: a second call, or a call on a testcase already
     * reusable, changes 0 rows and returns 0.
     */
    public int convertTestcaseToReusable(String caseId, String rcaseId, String testcaseName) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                "converting testcase " + caseId + " to a testcase referencing reusable testcase " + rcaseId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE table_case"
                + " SET reusable = 1,"
                + "     rcase_id = #rcase_id#,"
                + "     testcase_name = #testcase_name#"
                + " WHERE case_id = #case_id#"
                + " AND reusable = 0",
                new String[][]{{"#rcase_id#", rcaseId},
                    {"#testcase_name#", "'" + SqlEscaper.escape(testcaseName) + "'"},
                    {"#case_id#", caseId}}));
    }

    /**
     * Updates a reusable testcase's name and completion flags in table_rcase; the flags go in raw.
     */
    public int updateReusableTestcaseName(String rcaseId, String name,
            String devCompleted, String authCompleted) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                "update reusable testcase " + rcaseId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_rcase"},
                    {"#reference_field_name#", "rcase_id"},
                    {"#reference_field_value#", rcaseId},
                    {"#field1_name#", "rcase_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "rcase_dev_completed"},
                    {"#field2_value#", devCompleted},
                    {"#field3_name#", "rcase_auth_completed"},
                    {"#field3_value#", authCompleted}}));
    }

    /**
     * Sets only testcase_auth_completed, written raw.
     */
    public int updateTestcaseAuthCompleted(String caseId, String value) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update testcase authCompleted " + caseId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_case"},
                    {"#reference_field_name#", "case_id"},
                    {"#reference_field_value#", caseId},
                    {"#field_name#", "testcase_auth_completed"},
                    {"#field_value#", value}}));
    }

    /**
     * Sets only testcase_dev_completed, written raw.
     */
    public int updateTestcaseDevCompleted(String caseId, String value) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update testcase devCompleted " + caseId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_case"},
                    {"#reference_field_name#", "case_id"},
                    {"#reference_field_value#", caseId},
                    {"#field_name#", "testcase_dev_completed"},
                    {"#field_value#", value}}));
    }

    /* exploratory session details */

    public int updateExploratorySessionName(String explId, String name) {
        // Renames an exploratory session in table_expl.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update exploratory session " + explId + " name...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_expl"},
                    {"#reference_field_name#", "expl_id"},
                    {"#reference_field_value#", explId},
                    {"#field_name#", "expl_name"},
                    {"#field_value#", "'" + SqlEscaper.escape(name) + "'"}}));
    }

    /**
     * Sets the tester of an exploratory session; testerId goes in unquoted.
     */
    public int updateExploratorySessionTester(String explId, String testerId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update exploratory session " + explId + " tester...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_expl"},
                    {"#reference_field_name#", "expl_id"},
                    {"#reference_field_value#", explId},
                    {"#field_name#", "tester_id"},
                    {"#field_value#", testerId}}));
    }

    /**
     * The second parameter, though named testerId, is written to sut_id.
     */
    public int updateExploratorySessionSut(String explId, String testerId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update exploratory session " + explId + " sut...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_expl"},
                    {"#reference_field_name#", "expl_id"},
                    {"#reference_field_value#", explId},
                    {"#field_name#", "sut_id"},
                    {"#field_value#", testerId}}));
    }

    /* campaign details */

    public int updateCampaignDetails(String campaignId, String name,
    		String desc, String parallel) {
        // Name and description are escaped and quoted; parallel goes into parallel_execution raw.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update campaign " + campaignId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_camp"},
                    {"#reference_field_name#", "campaign_id"},
                    {"#reference_field_value#", campaignId},
                    {"#field1_name#", "campaign_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "campaign_description"},
                    {"#field2_value#", "'" + SqlEscaper.escape(desc) + "'"},
                    {"#field3_name#", "parallel_execution"},
                    {"#field3_value#", parallel}}));
    }
    
    /* campaign test session details */

    public int updateCampaignSessionDetails(String campaignSessionId,
    		String campaignSessionName, String campaignSessionIntroduction,
    		String campaignSessionConclusion, String campaignSessionContext,
    		String campaignSessionStatus) {
        // The four text fields are escaped and quoted while the status goes in raw. This writes
        // the status column; setCampaignSessionStatus writes campaign_session_status instead.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update campaign session " + campaignSessionId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value#,"
                + "     #field4_name# = #field4_value#,"
                + "     #field5_name# = #field5_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", campaignSessionId},
                    {"#field1_name#", "campaign_session_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(campaignSessionName) + "'"},
                    {"#field2_name#", "introduction"},
                    {"#field2_value#", "'" + SqlEscaper.escape(campaignSessionIntroduction) + "'"},
                    {"#field3_name#", "conclusion"},
                    {"#field3_value#", "'" + SqlEscaper.escape(campaignSessionConclusion) + "'"},
                    {"#field4_name#", "context"},
                    {"#field4_value#", "'" + SqlEscaper.escape(campaignSessionContext) + "'"},
                    {"#field5_name#", "status"},
                    {"#field5_value#", campaignSessionStatus}}));
    }

    /**
     * Assigns the operating user of a campaign session.
     */
    public int updateCampaignSessionOperator(String campaignSessionId, String userId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update campaign session " + campaignSessionId + " operator...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", campaignSessionId},
                    {"#field_name#", "user_id"},
                    {"#field_value#", userId}}));
    }

    /**
     * Same statement as setCampaignSessionSut.
     */
    public int updateCampaignSessionSut(String campaignSessionId, String sutId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update campaign session " + campaignSessionId + " sut...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", campaignSessionId},
                    {"#field_name#", "sut_id"},
                    {"#field_value#", sutId}}));
    }

    /**
     * Writes table_sess.status, the column updateCampaignSessionDetails also sets, not
     * campaign_session_status.
     */
    public int updateCampaignSessionStatus(String campaignSessionId, String status) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update campaign session " + campaignSessionId + " status...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", campaignSessionId},
                    {"#field_name#", "status"},
                    {"#field_value#", status}}));
    }

    /**
     * Writes the pick value of a campaign session raw.
     */
    public int updateCampaignSessionPick(String campaignSessionId, String pick) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update campaign session " + campaignSessionId + " pick...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", campaignSessionId},
                    {"#field_name#", "pick"},
                    {"#field_value#", pick}}));
    }

    /**
     * Writes the pick value of a schedule raw.
     */
    public int updateSchedulePick(String schId, String pick) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update schedule " + schId + " pick...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sch"},
                    {"#reference_field_name#", "schedule_id"},
                    {"#reference_field_value#", schId},
                    {"#field_name#", "pick"},
                    {"#field_value#", pick}}));
    }

    /**
     * Stores the short state in campaign_session_status; CThreadUtils.stateToString is used only
     * for the log text.
     */
    public int setCampaignSessionStatus(int campaignSessionId, short status) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "setting campaign session " + campaignSessionId
                + " status to " + CThreadUtils.stateToString(status) + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", "" + campaignSessionId},
                    {"#field_name#", "campaign_session_status"},
                    {"#field_value#", "" + status}}));
    }
    
    /**
     * Addresses one row per session and agent pair in table_sess_agent_status; agentId is
     * concatenated onto an empty string but still goes in unquoted.
     */
    public int setCampaignSessionAgentStatus(int campaignSessionId,
    		String agentId, short status) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "setting campaign session " + campaignSessionId
                + " agent " + agentId + " status to " + CThreadUtils.stateToString(status) + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value#"
                + " WHERE #reference_field1_name# = #reference_field1_value#"
                + " AND #reference_field2_name# = #reference_field2_value#",
                new String[][]{{"#table_name#", "table_sess_agent_status"},
                    {"#reference_field1_name#", "campaign_session_id"},
                    {"#reference_field1_value#", "" + campaignSessionId},
                    {"#reference_field2_name#", "agent_id"},
                    {"#reference_field2_value#", "" + agentId},
                    {"#field_name#", "campaign_session_agent_status"},
                    {"#field_value#", "" + status}}));
    }

    /**
     * Despite the parameter name, instanceId is matched against campaign_session_id in
     * table_instance, so every instance row of that session gets the new agent.
     */
    public int switchCampaignSessionAgent(String instanceId, String agentId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "switching to agent " + agentId + " on campaign session " + instanceId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_instance"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", "" + instanceId},
                    {"#field_name#", "agent_id"},
                    {"#field_value#", agentId}}));
    }

    /**
     * Generic lock switch: table, key column and key value come from the caller, and locked goes
     * in raw.
     */
    public int updateFreezeStatus(String tableName, String referenceFieldName, String referenceFieldValue, String locked) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "update freeze status of " + tableName + "." + referenceFieldName + "=" + referenceFieldValue + " to " + locked + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", tableName},
                    {"#reference_field_name#", referenceFieldName},
                    {"#reference_field_value#", referenceFieldValue},
                    {"#field_name#", "locked"},
                    {"#field_value#", locked}}));
    }

    /** arms the sessions (status 5): agents pick them up */
    public int activateSessions(Vector sessionIds) {
        // Binds every value rather than building it into the text: parameter 1 is the status and
        // one ? per id follows.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "arming campaign sessions " + sessionIds + "...");
        // Copying first leaves the caller's sessionIds vector unchanged when the status is put at
        // index 0.
        Vector params = new Vector(sessionIds);
        // Example: ids 12 and 15 give the parameters 5, 12, 15 and the clause IN (?,?).
        params.add(0, 5);
        // toArray passes the parameters as the varargs array itself, so vector order is binding
        // order.
        return executePreparedUpdate("UPDATE table_sess SET campaign_session_status = ? WHERE campaign_session_id IN ("
                + String.join(",", java.util.Collections.nCopies(sessionIds.size(), "?")) + ")", params.toArray());
    }

    /** sets the enabled state of the schedule */
    public int startSchedule(String scheduleId, String enabled) {
        // Both values are bound through executePreparedUpdate, enabled first for the SET clause
        // and the id second for the WHERE clause.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "update schedule " + scheduleId + " enabled state to " + enabled + "...");
        return executePreparedUpdate("UPDATE table_sch SET schedule_enabled = ? WHERE schedule_id = ?", enabled, scheduleId);
    }

    /** enables the schedules and makes them due now: the first available agent starts them */
    public int activateSchedules(Vector scheduleIds) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "activating schedules " + scheduleIds + "...");
        // Copy made so the caller's vector keeps only the ids.
        Vector params = new Vector(scheduleIds);
        // The current timezoned time is bound first, for schedule_nextStartDate; the schedule ids
        // follow, one per ?.
        params.add(0, CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()));
        return executePreparedUpdate("UPDATE table_sch SET schedule_enabled = 1, schedule_nextStartDate = ? WHERE schedule_id IN ("
                + String.join(",", java.util.Collections.nCopies(scheduleIds.size(), "?")) + ")", params.toArray());
    }

    /** runs one update with its values bound as parameters; returns the number of rows changed or -1 on error */
    public int executePreparedUpdate(String query, Object... params) {
        // Binds each argument with setObject at positions 1, 2 and so on, so the number of ? in
        // query must equal params.length. Any exception gives -1, a trace with the query and a
        // restart prompt from ConnectionRecovery.
        Connection connection = null;
        int result;
        try {
            connection = AppContext.connectionFactory.getConnection();
            // try-with-resources closes the statement whether or not the update throws.
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                for (int i = 0; i < params.length; i++)
                    statement.setObject(i + 1, params[i]);
                // executeUpdate returns the number of rows the statement changed.
                result = statement.executeUpdate();
            }
        } catch (Exception e) {
            result = -1;
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() + " - Query: " + query);
            ConnectionRecovery.promptRestartOnSqlError();
        }
        // Freed after the try so that the failure path also hands the connection back.
        AppContext.connectionFactory.freeConnection(connection);
        // Logged at trace level 4 for every outcome, including -1.
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + result);
        return result;
    }

    /**
     * Generic external id setter: tableName and the key column come from the caller, and
     * external_id takes the escaped, quoted value. itemId is an int, so the key is always a bare
     * number.
     */
    public int setExternalId(String externalId,
            int itemId, String tableName, String fieldName) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "setting external id " + externalId + " to item with id " + itemId + " in table " + tableName + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value#"
                + " WHERE #reference_field_name# = #reference_field_value#", new String[][]{{"#table_name#", tableName},
                    {"#reference_field_name#", fieldName},
                    {"#reference_field_value#", "" + itemId},
                    {"#field_name#", "external_id"},
                    {"#field_value#", "'" + SqlEscaper.escape(externalId) + "'"}}));
    }

    /* move folder items */

    public int moveSutToFolder(String sutId, String folderId) {
        // Moves a SUT by setting table_sut.folder_id; both ids go in unquoted.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving sut " + sutId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sut"},
                    {"#reference_field_name#", "sut_id"},
                    {"#reference_field_value#", sutId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * The parameter named sutId holds the agent id matched against agent_id.
     */
    public int moveAgentToFolder(String sutId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving agent " + sutId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_agent"},
                    {"#reference_field_name#", "agent_id"},
                    {"#reference_field_value#", sutId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves a SQL report by setting table_sqlreport.folder_id.
     */
    public int moveSqlReportToFolder(String sqlReportId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving sql report " + sqlReportId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sqlreport"},
                    {"#reference_field_name#", "sqlreport_id"},
                    {"#reference_field_value#", sqlReportId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves a document by setting folder_id in table_folder_attach.
     */
    public int moveDocumentToFolder(String attachmentId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving document " + attachmentId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_folder_attach"},
                    {"#reference_field_name#", "attachment_id"},
                    {"#reference_field_value#", attachmentId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves an asset by setting table_asset.folder_id.
     */
    public int moveAssetToFolder(String assetId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving asset " + assetId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_asset"},
                    {"#reference_field_name#", "asset_id"},
                    {"#reference_field_value#", assetId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves a requirement by setting folder_id in table_req_int.
     */
    public int moveRequirementToFolder(String requirementId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving requirement " + requirementId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_req_int"},
                    {"#reference_field_name#", "requirement_id"},
                    {"#reference_field_value#", requirementId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Same move for a requirement in table_req_generic instead of table_req_int.
     */
    public int moveRequirementGenericToFolder(String requirementId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving requirement " + requirementId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_req_generic"},
                    {"#reference_field_name#", "requirement_id"},
                    {"#reference_field_value#", requirementId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves a specification by setting table_spec.folder_id.
     */
    public int moveSpecificationToFolder(String specificationId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving specification " + specificationId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_spec"},
                    {"#reference_field_name#", "specification_id"},
                    {"#reference_field_value#", specificationId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves a test by setting table_test.folder_id.
     */
    public int moveTestToFolder(String testId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving test " + testId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_test"},
                    {"#reference_field_name#", "test_id"},
                    {"#reference_field_value#", testId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Gives a testcase a new parent test and its index there in one statement; setIndex goes in
     * raw.
     */
    public int moveTestcaseToTest(String caseId, String testId, String setIndex) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving testcase " + caseId + " to test " + testId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_case"},
                    {"#reference_field_name#", "case_id"},
                    {"#reference_field_value#", caseId},
                    {"#field1_name#", "test_id"},
                    {"#field1_value#", testId},
                    {"#field2_name#", "testcase_index"},
                    {"#field2_value#", setIndex}}));
    }

    /**
     * Moves a reusable testcase by setting table_rcase.folder_id.
     */
    public int moveReusableTestcaseToFolder(String rcaseId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving reusable testcase " + rcaseId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_rcase"},
                    {"#reference_field_name#", "rcase_id"},
                    {"#reference_field_value#", rcaseId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves a campaign by setting table_camp.folder_id.
     */
    public int moveCampaignToFolder(String campaignId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving campaign " + campaignId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_camp"},
                    {"#reference_field_name#", "campaign_id"},
                    {"#reference_field_value#", campaignId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Attaches a session to another campaign by setting table_sess.campaign_id.
     */
    public int moveSessionToCampaign(String sessionId, String campaignId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving session " + sessionId + " to campaign " + campaignId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sess"},
                    {"#reference_field_name#", "campaign_session_id"},
                    {"#reference_field_value#", sessionId},
                    {"#field_name#", "campaign_id"},
                    {"#field_value#", campaignId}}));
    }

    /**
     * Attaches a schedule to another campaign by setting table_sch.campaign_id.
     */
    public int moveScheduleToCampaign(String schId, String campaignId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving schedule " + schId + " to campaign " + campaignId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_sch"},
                    {"#reference_field_name#", "schedule_id"},
                    {"#reference_field_value#", schId},
                    {"#field_name#", "campaign_id"},
                    {"#field_value#", campaignId}}));
    }

    /**
     * Moves an exploratory session by setting table_expl.folder_id.
     */
    public int moveExploratorySessionToFolder(String explId, String folderId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving exploratory session " + explId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_expl"},
                    {"#reference_field_name#", "expl_id"},
                    {"#reference_field_value#", explId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Moves a defect in table_def_int by setting its folder_id.
     */
    public int moveDefectIntegratedToFolder(String defectId, String folderId) {
    	CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving defect integrated " + defectId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_def_int"},
                    {"#reference_field_name#", "defect_id"},
                    {"#reference_field_value#", defectId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Same move for a defect in table_def_generic.
     */
    public int moveDefectGenericToFolder(String defectId, String folderId) {
    	CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "moving defect generic" + defectId + " to folder " + folderId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name#"
                + " = #reference_field_value#", new String[][]{{"#table_name#", "table_def_generic"},
                    {"#reference_field_name#", "defect_id"},
                    {"#reference_field_value#", defectId},
                    {"#field_name#", "folder_id"},
                    {"#field_value#", folderId}}));
    }

    /**
     * Name and description are escaped and quoted; enabled goes in raw.
     */
    public int updateChannelDetails(String channelId, String name, String desc, String enabled) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "update channel " + channelId + " details...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_channel"},
                    {"#reference_field_name#", "channel_id"},
                    {"#reference_field_value#", channelId},
                    {"#field1_name#", "channel_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "channel_description"},
                    {"#field2_value#", "'" + SqlEscaper.escape(desc) + "'"},
                    {"#field3_name#", "enabled"},
                    {"#field3_value#", enabled}}));
    }

    /**
     * All three values, including duration, are stored as escaped, quoted strings.
     */
    public int updatePageDetails(String pageId, String name, String title, String duration) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "update page " + pageId + " details...");        
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_page"},
                    {"#reference_field_name#", "page_id"},
                    {"#reference_field_value#", pageId},
                    {"#field1_name#", "page_name"},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_name#", "page_title"},
                    {"#field2_value#", "'" + SqlEscaper.escape(title) + "'"},
                    {"#field3_name#", "duration"},
                    {"#field3_value#", "'" + SqlEscaper.escape(duration) + "'"}}));
    }

    /**
     * statement_type goes in raw; description and help are escaped and quoted.
     */
    public int updateStatementDetails(String statementId, String statementType, String statementDescription, String statementHelp) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        		"[thread utils  ]  ", "updating statement " + statementId + "...");
        return executeUpdate((short) 1,
                CSqlUtils.computeStatement("UPDATE #table_name# SET #field1_name# = #field1_value#,"
                + "     #field2_name# = #field2_value#,"
                + "     #field3_name# = #field3_value# WHERE #reference_field_name# = #reference_field_value#",
                new String[][]{{"#table_name#", "table_statement"},
                    {"#reference_field_name#", "statement_id"},
                    {"#reference_field_value#", statementId},
                    {"#field1_name#", "statement_type"},
                    {"#field1_value#", statementType},
                    {"#field2_name#", "statement_description"},
                    {"#field2_value#", "'" + SqlEscaper.escape(statementDescription) + "'"},
                    {"#field3_name#", "statement_help"},
                    {"#field3_value#", "'" + SqlEscaper.escape(statementHelp) + "'"}}));
    }

    /**
     * Runs the SQL text with a plain Statement on a pooled connection and returns the row count.
     * Only queryType 1 runs anything; any other value returns 0 without executing. Every failure
     * gives -1, and all but integrity constraint violations also prompt ConnectionRecovery for a
     * restart.
     */
    public int executeUpdate(short queryType, String query) {
        int result;
        result = 0;

        Connection connection;
        connection = null;

        Statement statement;
        statement = null;

        try {
            // open connection
            connection = AppContext.connectionFactory.getConnection();

            // create statement
            statement = connection.createStatement();

            // Every caller in this class passes 1.
            switch (queryType) {
                case 1:
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true,
                            "[sql query eng ]  ", "executing query FUNCTION_UPDATE...");
                    // executeUpdate returns the number of rows changed, e.g. 1 for a single
                    // matching row and 0 for none.
                    result = statement.executeUpdate(query);
                    break;
            }
            // Closes the statement right after use; the finally block closes it again when an
            // exception skipped this, and closing an already closed JDBC Statement has no effect.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // A close failure turns the result into -1 even though the update itself ran.
                    result = -1;
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                            "[thread utils  ]  ", "SQLException: " + e.getMessage());
                    ConnectionRecovery.promptRestartOnSqlError();
                }
            }
        } catch (SQLException e) {
            result = -1;
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "SQLException: " + e.getMessage());
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "Query: " + query);
            // An integrity constraint violation is logged as a likely deleted item, without a
            // stack trace or restart prompt; other SQL errors get both.
            if (e instanceof SQLIntegrityConstraintViolationException) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                        "the item being edited very likely does not exist anymore");
            } else {
                e.printStackTrace();
                ConnectionRecovery.promptRestartOnSqlError();
            }
        } catch (Exception e) {
            // Any non-SQL exception is logged as a lost connection and also prompts a restart.
            result = -1;
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "sql connection lost");
            e.printStackTrace();
            ConnectionRecovery.promptRestartOnSqlError();
        } finally {
            // Runs on every path, so the statement is closed even when the update threw.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    result = -1;
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                            "SQLException: " + e.getMessage());
                    ConnectionRecovery.promptRestartOnSqlError();
                }
            }
        }
        // close connection
        AppContext.connectionFactory.freeConnection(connection);
        // Logged after the connection is returned, so failures show -1 here too.
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + result);

        return result;
    }

    /**
     * Variant of executeUpdate for a statement with one ? that takes a CLOB. The statement comes
     * from prepareCall and is cast to OracleCallableStatement, so it needs a connection from the
     * Oracle JDBC driver. Error handling and return values match executeUpdate.
     */
    public int executeUpdateWithClob(short queryType, String query, String clob) {
        int result;
        result = 0;

        Connection connection;
        connection = null;

        OracleCallableStatement statement;
        statement = null;

        try {
            // open connection
            connection = AppContext.connectionFactory.getConnection();

            // As in executeUpdate, a queryType other than 1 runs nothing and returns 0.
            switch (queryType) {
                case 1:
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true,
                            "[sql query eng ]  ", "executing query FUNCTION_UPDATE...");
                    // The cast fails with ClassCastException on a non-Oracle driver; that ends in
                    // the generic catch and returns -1.
                    statement = (OracleCallableStatement) connection.prepareCall(query);
                    // SqlEscaper.toClob builds the CLOB on the same connection, and it is bound
                    // unescaped at position 1.
                    statement.setClob(1, SqlEscaper.toClob(connection, clob));
                    result = statement.executeUpdate();
                    break;
            }
            // Same early close as executeUpdate; the finally block covers the exception paths.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    result = -1;
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                            "SQLException: " + e.getMessage());
                    ConnectionRecovery.promptRestartOnSqlError();
                }
            }
        } catch (SQLException e) {
            result = -1;
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "SQLException: " + e.getMessage());
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "Query: " + query);
            // Same split as executeUpdate: integrity violations are only logged, other SQL errors
            // print a stack trace and prompt a restart.
            if (e instanceof SQLIntegrityConstraintViolationException) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                        "the item being edited very likely does not exist anymore");
            } else {
                e.printStackTrace();
                ConnectionRecovery.promptRestartOnSqlError();
            }
        } catch (Exception e) {
            result = -1;
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "sql connection lost");
            e.printStackTrace();
            ConnectionRecovery.promptRestartOnSqlError();
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    result = -1;
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                            "SQLException: " + e.getMessage());
                    ConnectionRecovery.promptRestartOnSqlError();
                }
            }
        }
        // close connection
        AppContext.connectionFactory.freeConnection(connection);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + result);

        return result;
    }

    /* executeSQLPreparedStatement_API */

    public int uploadAttachment(PreparedStatement preparedStatement,
            HttpServletRequest request) {
        // Reads the request's part named file, binds its stream as parameter 1 of the caller's
        // prepared statement and runs it. The caller binds the other parameters first, and this
        // method closes both the stream and the statement, so the statement can't be reused
        // afterwards. Returns the row count or -1.
        Part part;
        String contentDispositionHeader;
        int result;
        InputStream inputStream;
        result = -1;
        inputStream = null;

        try {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                    "executing prepared statement for uploading attachment...");

            // request.getPart needs a multipart request, and the part name file is fixed.
            part = request.getPart("file");
            // The part's name, size and type are only traced here; the upload steps follow outside
            // this block.
            if( part != null )
            {
                contentDispositionHeader = part.getHeader("content-disposition");
                try {
                	// Extracts the file name for the log only: from filename=" onward, split on
                	// double quotes, element 1. Example: form-data; name="file"; filename="a.png"
                	// gives a.png. A header without a file name throws, and the empty catch just
                	// skips this log line.
                	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                            "- attachment name           : " + contentDispositionHeader.substring(contentDispositionHeader.indexOf("filename=\"")).split("\"")[1]);
				} catch (Exception e) {
				}
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                        "- attachment size (measured): " + part.getSize());
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                        "- attachment type           : " + part.getContentType());
            }
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting part's stream...");
            // The stream is kept in inputStream so the finally block can close it after the
            // update.
            inputStream = part.getInputStream();
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting stream's as binary...");
            // The length comes from part.getSize(); setBinaryStream with a long length is the JDBC
            // 4 form.
            preparedStatement.setBinaryStream(1, inputStream, part.getSize());

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "executing prepared statement...");
            // The whole stream is sent to the database during this call.
            result = preparedStatement.executeUpdate();
        } catch (SQLException e) {
            result = -1;
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "SQLException !!!");
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "> CreateEngine: executeSQLPreparedStatement_API(PreparedStatement preparedStatement, HttpServletRequest request, int size)");
            // A socket write error or connection reset during the upload is reported as a file
            // bigger than the database server accepts, without a restart prompt.
            if ((e.getMessage().indexOf("socket write error") >= 0)
                    || (e.getMessage().indexOf("Connection reset by peer") >= 0)) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                        "attachment not uploaded because it exceeds the limit set by the database server configuration > [check the database server]");
            } else if (e instanceof SQLIntegrityConstraintViolationException) {
                // Integrity violations are logged as a likely deleted item, as in executeUpdate.
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                        "the item being edited very likely does not exist anymore");
            } else {
                e.printStackTrace();
                ConnectionRecovery.promptRestartOnSqlError();
            }
        } catch (Exception e) {
            // Non-SQL failures log a lost connection and keep the initial -1, with no call to
            // ConnectionRecovery.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                    "sql connection lost");
            e.printStackTrace();
        } finally {
            // The stream is closed before the statement; a close failure sets -1 even after a
            // successful update.
            if(inputStream != null)
            {
                try
                {
                	inputStream.close();
                }
                catch (IOException e)
                {
                    // The message reads SQLException although the caught type is IOException.
                    result = -1;
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                            "SQLException: " + e.getMessage());
                }
            }

            // Closing here means the statement uploadUserPhoto passed in is already closed when
            // this returns.
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    result = -1;
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
                            "SQLException: " + e.getMessage());
                }
            }
        }

        // Row count from executeUpdate, or -1 when any step or close failed.
        return result;
    }

}
