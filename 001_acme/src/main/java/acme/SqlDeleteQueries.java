/*
 * Builds and runs the SQL statements that remove objects, their links and their dependent rows
 * from the application database. Most methods fill a template below by swapping its #...# tags for
 * a table, columns and caller values. They pass the result to executeDeleteStatement, or pass a
 * Vector of statements to executeDeleteStatements; both borrow a connection from
 * AppContext.connectionFactory and return the affected row count or -1. unlinkRequirements and
 * restoreBugs bind their ids as ? parameters through executePreparedUpdate instead.
 * hardEmptyFolder reads a folder's content as XML and calls the per-type deletes on the instance
 * ServiceLocator returns, recursing through deleteFolder into subfolders when
 * AppContext.databaseType is 3.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SqlDeleteQueries implements ReportExportable {

    // trace levels and tags
    private static final short TRACE_ERROR_LEVEL = 1;
    /**
     * Levels are passed as the first argument of CTraceUtils.trace together with
     * AppContext.logLevel. Errors use 1, warnings 2, progress messages 3, and each executed
     * statement and its result use 4.
     */
    private static final short TRACE_WARNING_LEVEL = 2;
    private static final short TRACE_NORMAL_LEVEL = 3;
    private static final short TRACE_PRIORITY_LEVEL = 4;
    /**
     * Prefixes for trace lines. TAG_THREAD starts progress and error messages; TAG_SQL_ENGINE
     * starts the traces that show the query text about to run.
     */
    private static final String TAG_THREAD = "[thread utils  ]  ";
    private static final String TAG_SQL_ENGINE = "[sql query eng ]  ";
    /**
     * Separator handed to CSqlUtils.computeMultipleStatement together with the id Vector when a
     * looping template is expanded.
     */
    private static final String SEPARATOR_LIST = ",";

    // attachment storage locations
    private static final short ATTACHMENT_LOCATION_DATABASE = 1;
    /**
     * Compared with AppContext.attachmentStorage in deleteAttachments. Value 1 deletes only
     * database rows. Value 2 first removes each file through AppContext.smbFactory and then
     * deletes the rows of the files that went.
     */
    private static final short ATTACHMENT_LOCATION_SMB = 2;

    // query function types
    private static final short FUNCTION_DELETE = 1;

    // xpath used to find the objects of a folder
    private static final String XPATH_OBJECT_OF_TYPE = "//object[@type='";
    private static final String TYPE_FOLDER = "folder";
    private static final String TYPE_USER = "user";
    private static final String TYPE_USERGROUP = "usergroup";
    private static final String TYPE_SUT = "sut";
    private static final String TYPE_DOCUMENT = "attachment";
    private static final String TYPE_REQUIREMENT = "requirement";
    private static final String TYPE_SPECIFICATION = "specification";
    private static final String TYPE_TEST = "test";
    private static final String TYPE_CAMPAIGN = "campaign";
    private static final String TYPE_SCHEDULE = "schedule";
    private static final String TYPE_EXPLORATORY_SESSION = "exploratorysession";
    private static final String TYPE_DEFECT = "defect";
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_REUSABLE_TESTCASE = "reusabletestcase";
    private static final String TYPE_AGENT = "agent";
    private static final String TYPE_SQL_REPORT = "sql_report";

    // tags
    private static final String TABLE_NAME_TAG = "#table_name#";
    /**
     * Each #...# tag is a placeholder in the templates below and is swapped for a table name, a
     * column name or a value. Singular VALUE tags stand for one value, mostly inside single
     * quotes. VALUES tags stand for a delimited list inside IN (...). No tag is a prefix of
     * another, so replacing one never touches part of a longer tag.
     */
    private static final String REFERENCE_FIELD_NAME_TAG = "#reference_field_name#";
    private static final String REFERENCE_FIELD_VALUE_TAG = "#reference_field_value#";
    private static final String REFERENCE_FIELD_VALUES_TAG = "#reference_field_values#";
    private static final String REFERENCE_FIELD_1_NAME_TAG = "#reference_field1_name#";
    private static final String REFERENCE_FIELD_1_VALUE_TAG = "#reference_field1_value#";
    private static final String REFERENCE_FIELD_1_VALUES_TAG = "#reference_field1_values#";
    private static final String REFERENCE_FIELD_2_NAME_TAG = "#reference_field2_name#";
    private static final String REFERENCE_FIELD_2_VALUE_TAG = "#reference_field2_value#";
    private static final String REFERENCE_FIELD_2_VALUES_TAG = "#reference_field2_values#";
    private static final String REFERENCE_FIELD_3_NAME_TAG = "#reference_field3_name#";
    private static final String REFERENCE_FIELD_3_VALUE_TAG = "#reference_field3_value#";
    private static final String REFERENCE_FIELD_3_VALUES_TAG = "#reference_field3_values#";
    private static final String INDEX_FIELD_NAME_TAG = "#index_field_name#";
    private static final String INDEX_FIELD_VALUE_TAG = "#index_field_value#";
    private static final String INDEX_1_FIELD_NAME_TAG = "#index1_field_name#";
    private static final String INDEX_1_FIELD_VALUE_TAG = "#index1_field_value#";
    private static final String INDEX_2_FIELD_NAME_TAG = "#index2_field_name#";
    private static final String INDEX_2_FIELD_VALUE_TAG = "#index2_field_value#";
    private static final String CASE_ID_TAG = "#case_id#";
    private static final String RCASE_ID_TAG = "#rcase_id#";
    private static final String USER_ID_TAG = "#user_id#";
    private static final String TEST_ID_TAG = "#test_id#";
    private static final String CAMPAIGN_ID_TAG = "#campaign_id#";
    private static final String DEFINITION_ID_TAG = "#definition_id#";
    private static final String BOOLEAN_ATTRIBUTE_ID_TAG = "#attr_boolean_id#";
    private static final String INTEGER_ATTRIBUTE_ID_TAG = "#attr_integer_id#";
    private static final String STRING_ATTRIBUTE_ID_TAG = "#attr_string_id#";
    private static final String BOOLEAN_PARAM_ID_TAG = "#param_boolean_id#";
    private static final String INTEGER_PARAM_ID_TAG = "#param_integer_id#";
    private static final String STRING_PARAM_ID_TAG = "#param_string_id#";
    private static final String ID_NAME_TAG = "#id_name#";
    private static final String CUST_ID_TAG = "#cust_id#";
    private static final String ATTACHMENT_ID_TAG = "#attachment_id#";
    private static final String CUSTOM_FIELD_TYPE_TAG = "#type#";

    /**
     * Appears only in trace messages of the timetag deletes; no statement uses it.
     */
    private static final String TAG_VALUE_LATEST = "LATEST";

    // queries
    private static final String DELETE_BY_REFERENCE_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field_name# = '#reference_field_value#'";
    /**
     * This template and the one-reference template above compare every field with a quoted value.
     * For example, DELETE_BY_REFERENCE_QUERY filled with table_tag, tag_id and 7 reads DELETE FROM
     * table_tag WHERE tag_id = '7'. Both conditions must hold here, so a row matching only one
     * field stays.
     */
    private static final String DELETE_BY_2_REFERENCES_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# = '#reference_field1_value#' AND #reference_field2_name# = '#reference_field2_value#'";
    private static final String DELETE_BY_3_REFERENCES_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# = '#reference_field1_value#' AND #reference_field2_name# = '#reference_field2_value#' AND #reference_field3_name# = '#reference_field3_value#'";
    /**
     * Deletes the rows that match field 1 but differ from the value in field 2. Filled with
     * session 5 and agent 3, it removes every table_instance row of session 5 except those of
     * agent 3.
     */
    private static final String DELETE_BY_2_REFERENCES_UNEQUAL_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# = '#reference_field1_value#' AND #reference_field2_name# != '#reference_field2_value#'";
    /**
     * List templates: each field is tested with IN (...), and the caller supplies the already
     * delimited list. With several list fields each IN is independent, so every combination of
     * listed values is deleted, not only matching pairs.
     */
    private static final String DELETE_ALL_BY_REFERENCES_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field_name# IN (#reference_field_values#)";
    /**
     * This template, DELETE_BY_2_REFERENCES_MULTIPLE_QUERY and
     * DELETE_ALL_CONTENT_BY_REFERENCES_QUERY hold the same text. They differ only in name, so a
     * change to one does not carry over to the others.
     */
    private static final String DELETE_ALL_BY_2_REFERENCES_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# IN (#reference_field1_values#) AND #reference_field2_name# IN (#reference_field2_values#)";
    private static final String DELETE_BY_2_REFERENCES_MULTIPLE_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# IN (#reference_field1_values#) AND #reference_field2_name# IN (#reference_field2_values#)";
    private static final String DELETE_ALL_CONTENT_BY_REFERENCES_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# IN (#reference_field1_values#) AND #reference_field2_name# IN (#reference_field2_values#)";
    private static final String DELETE_ALL_BY_3_REFERENCES_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# IN (#reference_field1_values#) AND #reference_field2_name# IN (#reference_field2_values#) AND #reference_field3_name# IN (#reference_field3_values#)";
    /**
     * Here the single value is not quoted. It must be a number or bring its own quotes, while the
     * second field takes a list.
     */
    private static final String DELETE_BY_REFERENCE_AND_MULTIPLE_QUERY
        = "DELETE FROM #table_name# WHERE #reference_field1_name# = #reference_field1_value# AND #reference_field2_name# IN (#reference_field2_values#)";
    /**
     * The tagged templates delete from the companion table named #table_name#_tag and touch only
     * rows with tag_id 10. The inner join on link_id picks the link rows of the base table that
     * match the filters. #table_name# appears six times, so a single replaceFirst would not fill
     * it; callers use CSqlUtils.computeStatement. The nested derived table tmp turns the link_id
     * list into its own result set before the outer delete reads it.
     */
    private static final String DELETE_BY_TWO_INDEXES_QUERY
        = "DELETE FROM #table_name#_tag WHERE link_id IN (    SELECT tmp.lid    FROM (          SELECT DISTINCT #table_name#.link_id AS lid         FROM #table_name#, #table_name#_tag          WHERE #table_name#.link_id = #table_name#_tag.link_id          AND #reference_field_name# = #reference_field_value#          AND #index1_field_name# = #index1_field_value#          AND #index2_field_name# = #index2_field_value#          AND tag_id = 10         ) tmp ) AND tag_id = 10";
    private static final String DELETE_BY_INDEX_QUERY
        = "DELETE FROM #table_name#_tag WHERE link_id IN (    SELECT tmp.lid    FROM (          SELECT DISTINCT #table_name#.link_id AS lid         FROM #table_name#, #table_name#_tag          WHERE #table_name#.link_id = #table_name#_tag.link_id          AND #reference_field_name# = #reference_field_value#          AND #index_field_name# = #index_field_value#          AND tag_id = 10         ) tmp ) AND tag_id = 10";
    private static final String DELETE_BY_REFERENCE_TAGGED_QUERY
        = "DELETE FROM #table_name#_tag WHERE link_id IN (    SELECT tmp.lid    FROM (          SELECT DISTINCT #table_name#.link_id AS lid         FROM #table_name#, #table_name#_tag          WHERE #table_name#.link_id = #table_name#_tag.link_id          AND #reference_field_name# = #reference_field_value#          AND tag_id = 10         ) tmp ) AND tag_id = 10";
    /**
     * For a table name X this reads X_data_tag and X_data. It removes the tag_id 10 rows of every
     * data row whose reference column equals the unquoted value.
     */
    private static final String DELETE_LATEST_BY_REFERENCE_QUERY
        = "DELETE FROM #table_name#_data_tag WHERE data_id IN (     SELECT data_id     FROM #table_name#_data     WHERE #reference_field_name# = #reference_field_value# ) AND tag_id = 10";
    /**
     * Fixed-table forms of the template above, for testcases and reusable testcases. Only the case
     * or rcase id is filled in, unquoted.
     */
    private static final String DELETE_LATEST_BY_CASE_ID_QUERY
        = "DELETE FROM table_case_data_tag WHERE data_id IN (     SELECT data_id     FROM table_case_case_data     WHERE case_id = #case_id# ) AND tag_id = 10";
    private static final String DELETE_LATEST_BY_RCASE_ID_QUERY
        = "DELETE FROM table_rcase_data_tag WHERE data_id IN (     SELECT data_id     FROM table_rcase_rcase_data     WHERE rcase_id = #rcase_id# ) AND tag_id = 10";
    /**
     * Removes only the notifications of one user whose type column is 0; the user id goes in
     * unquoted.
     */
    private static final String DELETE_DIRECT_NOTIFICATIONS_QUERY
        = "DELETE FROM table_comment_notif WHERE user_id=#user_id# AND type=0";
    /**
     * Looping templates. CSqlUtils.computeMultipleStatement repeats the quoted id between
     * #LOOP_START# and #LOOP_STOP# for the ids it is given, using SEPARATOR_LIST, and returns the
     * Vector of statements that executeDeleteStatements runs.
     */
    private static final String DELETE_DEFINITIONS_QUERY
        = "DELETE FROM table_definition WHERE definition_id IN (#LOOP_START#'#definition_id#'#LOOP_STOP#)";
    private static final String DELETE_BOOLEAN_ATTRIBUTE_BY_IDS
        = "DELETE FROM table_attr_boolean WHERE attr_boolean_id IN (#LOOP_START#'#attr_boolean_id#'#LOOP_STOP#)";
    private static final String DELETE_INTEGER_ATTRIBUTE_BY_IDS
        = "DELETE FROM table_attr_integer WHERE attr_integer_id IN (#LOOP_START#'#attr_integer_id#'#LOOP_STOP#)";
    private static final String DELETE_STRING_ATTRIBUTE_BY_IDS
        = "DELETE FROM table_attr_string WHERE attr_string_id IN (#LOOP_START#'#attr_string_id#'#LOOP_STOP#)";
    private static final String DELETE_BOOLEAN_PARAM_BY_IDS
        = "DELETE FROM table_param_boolean WHERE param_boolean_id IN (#LOOP_START#'#param_boolean_id#'#LOOP_STOP#)";
    private static final String DELETE_INTEGER_PARAM_BY_IDS
        = "DELETE FROM table_param_integer WHERE param_integer_id IN (#LOOP_START#'#param_integer_id#'#LOOP_STOP#)";
    private static final String DELETE_STRING_PARAM_BY_IDS
        = "DELETE FROM table_param_string WHERE param_string_id IN (#LOOP_START#'#param_string_id#'#LOOP_STOP#)";
    /**
     * Both the table and the id column are tags here. deleteCustomFieldsByIds fills them with
     * String.replace before the id loop is expanded.
     */
    private static final String DELETE_CUSTOMS_FIELDS_BY_IDS
        = "DELETE FROM #table_name# WHERE #id_name# IN (#LOOP_START#'#cust_id#'#LOOP_STOP#)";
    /**
     * The attachment table is the entity table name plus _attach. For example, table_test gives
     * table_test_attach.
     */
    private static final String DELETE_DOCUMENT_BY_IDS
        = "DELETE FROM #table_name#_attach WHERE attachment_id IN (#LOOP_START#'#attachment_id#'#LOOP_STOP#)";
    /**
     * Removes the executions of every testcase that belongs to one test; the test id is compared
     * unquoted inside the subquery.
     */
    private static final String DELETE_TESTCASE_EXECUTIONS_OF_TEST_QUERY
        = "DELETE FROM table_exec WHERE case_id IN (    SELECT case_id     FROM table_case     WHERE test_id = #test_id#     ) ";
    /**
     * tmp1 lists every execution recorded in a session of the campaign. tmp2 lists the executions
     * whose testcase still belongs to a test of that campaign. The LEFT JOIN keeps all tmp1 rows,
     * and WHERE tmp2.testcase_exec_result IS NULL keeps those with no tmp2 partner, which are then
     * deleted. The IS NULL test also matches a partnered row whose own result column is NULL.
     * #campaign_id# appears twice, which is why the caller uses replaceAll.
     */
    private static final String DELETE_DEPRECATED_RESULTS_OF_CAMPAIGN_QUERY
        = "DELETE FROM table_exec WHERE testcase_exec_id IN (    SELECT tmp1.testcase_exec_id    FROM (      SELECT DISTINCT table_exec.testcase_exec_id, table_exec.testcase_exec_result      FROM table_test_camp, table_sess, table_exec      WHERE table_test_camp.campaign_id = table_sess.campaign_id      AND table_sess.campaign_session_id = table_exec.campaign_session_id      AND table_test_camp.campaign_id = #campaign_id#    ) tmp1 LEFT JOIN (      SELECT DISTINCT table_exec.testcase_exec_id, table_exec.testcase_exec_result      FROM table_test_camp, table_sess, table_case, table_exec      WHERE table_test_camp.campaign_id = table_sess.campaign_id      AND table_sess.campaign_session_id = table_exec.campaign_session_id      AND table_test_camp.test_id = table_case.test_id      AND table_case.case_id = table_exec.case_id      AND table_test_camp.campaign_id = #campaign_id#    ) tmp2    ON tmp1.testcase_exec_id = tmp2.testcase_exec_id    WHERE tmp2.testcase_exec_result IS NULL )";
    /**
     * Same selection as the campaign template above without the campaign filter, so stale
     * executions of every campaign are removed in one statement.
     */
    private static final String DELETE_ALL_DEPRECATED_RESULTS_QUERY
        = "DELETE FROM table_exec WHERE testcase_exec_id IN (    SELECT tmp1.testcase_exec_id    FROM (      SELECT DISTINCT table_exec.testcase_exec_id, table_exec.testcase_exec_result      FROM table_test_camp, table_sess, table_exec      WHERE table_test_camp.campaign_id = table_sess.campaign_id      AND table_sess.campaign_session_id = table_exec.campaign_session_id    ) tmp1 LEFT JOIN (      SELECT DISTINCT table_exec.testcase_exec_id, table_exec.testcase_exec_result      FROM table_test_camp, table_sess, table_case, table_exec      WHERE table_test_camp.campaign_id = table_sess.campaign_id      AND table_sess.campaign_session_id = table_exec.campaign_session_id      AND table_test_camp.test_id = table_case.test_id      AND table_case.case_id = table_exec.case_id    ) tmp2    ON tmp1.testcase_exec_id = tmp2.testcase_exec_id    WHERE tmp2.testcase_exec_result IS NULL )";

    // table names
    private static final String TABLE_NAME_SUT_REQUIREMENT = "table_sut_req";
    /**
     * Physical table names substituted for #table_name#. Link tables join two object ids; some
     * also carry conn_index columns.
     */
    private static final String TABLE_NAME_REQUIREMENT_SPECIFICATION = "table_req_spec";
    private static final String TABLE_NAME_REQUIREMENT_TEST = "table_req_test";
    private static final String TABLE_NAME_REQUIREMENT_REQUIREMENT = "table_req_req";
    private static final String TABLE_NAME_REQ_FOLDER_USERGROUP = "table_usergroup_req_folder";
    private static final String TABLE_NAME_TEST_EXECUTION_DEFECT = "table_test_exec_def";
    private static final String TABLE_NAME_DEFECT_EXPLORATORY = "table_def_expl";
    private static final String TABLE_NAME_DEFECT_FOLDER_USERGROUP = "table_usergroup_def_folder";
    private static final String TABLE_NAME_HISTORY_DEFECT_INTEGRATED = "table_def_hist";
    private static final String TABLE_NAME_TIMETAG = "table_tag";
    private static final String TABLE_NAME_NOTIFICATION = "table_comment_notif";
    private static final String TABLE_NAME_BEARER_TOKEN = "table_bearer_token";
    private static final String TABLE_NAME_FILTER_TREE = "table_filter_tree";
    private static final String TABLE_NAME_CATEGORY = "table_category";
    private static final String TABLE_NAME_COMPANY = "table_company";
    private static final String TABLE_NAME_FOLDER = "table_folder";
    private static final String TABLE_NAME_USER = "table_user";
    private static final String TABLE_NAME_USERGROUP = "table_usergroup";
    private static final String TABLE_NAME_USER_ROLE = "table_user_role";
    private static final String TABLE_NAME_USERPROFILE = "table_userprofile";
    private static final String TABLE_NAME_REQUIREMENT_TYPE = "table_req_type";
    private static final String TABLE_NAME_TEST_TYPE = "table_test_type";
    private static final String TABLE_NAME_ASSET_TYPE = "table_asset_type";
    private static final String TABLE_NAME_ABSENCE_TYPE = "table_absence_type";
    private static final String TABLE_NAME_SUT = "table_sut";
    private static final String TABLE_NAME_AGENT = "table_agent";
    private static final String TABLE_NAME_SQL_REPORT = "table_sqlreport";
    private static final String TABLE_NAME_ASSET = "table_asset";
    private static final String TABLE_NAME_FOLDER_ATTACHMENT = "table_folder_attach";
    private static final String TABLE_NAME_REQUIREMENT = "table_req_int";
    private static final String TABLE_NAME_REQUIREMENT_GENERIC = "table_req_generic";
    private static final String TABLE_NAME_SPECIFICATION = "table_spec";
    private static final String TABLE_NAME_TEST = "table_test";
    private static final String TABLE_NAME_CASE = "table_case";
    private static final String TABLE_NAME_CASE_DATA = "table_case_case_data";
    private static final String TABLE_NAME_RCASE = "table_rcase";
    private static final String TABLE_NAME_CAMPAIGN = "table_camp";
    private static final String TABLE_NAME_EXPL = "table_expl";
    private static final String TABLE_NAME_SCHEDULE = "table_sch";
    private static final String TABLE_NAME_SESSION = "table_sess";
    private static final String TABLE_NAME_SELF_SERVICE = "table_ss";
    private static final String TABLE_NAME_SYNCHRO = "table_sync";
    private static final String TABLE_NAME_DEFECT_INTEGRATED = "table_def_int";
    private static final String TABLE_NAME_DEFECT_GENERIC = "table_def_generic";
    private static final String TABLE_NAME_EXECUTION = "table_exec";
    private static final String TABLE_NAME_DATALINK = "table_def_int_sut";
    /**
     * Contains its own #type# tag. deleteCustomFieldValue fills it first, so type string gives
     * table_cust_string_value.
     */
    private static final String TABLE_NAME_PREFIX_CUSTOM_FIELD_VALUE = "table_cust_#type#_value";
    private static final String TABLE_NAME_BOOLEAN_ATTRIBUTE_TEST = "table_test_attr_boolean";
    private static final String TABLE_NAME_INTEGER_ATTRIBUTE_TEST = "table_test_attr_integer";
    private static final String TABLE_NAME_STRING_ATTRIBUTE_TEST = "table_test_attr_string";
    private static final String TABLE_NAME_BOOLEAN_ATTRIBUTE_EXPLORATORY_SESSION = "table_expl_attr_boolean";
    private static final String TABLE_NAME_INTEGER_ATTRIBUTE_EXPLORATORY_SESSION = "table_expl_attr_integer";
    private static final String TABLE_NAME_STRING_ATTRIBUTE_EXPLORATORY_SESSION = "table_expl_attr_string";
    private static final String TABLE_NAME_BOOLEAN_PARAM_TESTCASE = "table_case_param_boolean";
    private static final String TABLE_NAME_INTEGER_PARAM_TESTCASE = "table_case_param_integer";
    private static final String TABLE_NAME_STRING_PARAM_TESTCASE = "table_case_param_string";
    private static final String TABLE_NAME_INSTANCE = "table_instance";
    private static final String TABLE_NAME_SESSION_AGENT_STATUS = "table_sess_agent_status";
    private static final String TABLE_NAME_SCHEDULE_AGENT = "table_sch_agent";
    private static final String TABLE_NAME_SCHEDULE_CONFIGURATION = "table_sch_conf";
    private static final String TABLE_NAME_BOOLEAN_ATTRIBUTE_SCHEDULE = "table_sch_attr_boolean";
    private static final String TABLE_NAME_INTEGER_ATTRIBUTE_SCHEDULE = "table_sch_attr_integer";
    private static final String TABLE_NAME_STRING_ATTRIBUTE_SCHEDULE = "table_sch_attr_string";
    private static final String TABLE_NAME_BOOLEAN_PARAM_SCHEDULE = "table_sch_param_boolean";
    private static final String TABLE_NAME_INTEGER_PARAM_SCHEDULE = "table_sch_param_integer";
    private static final String TABLE_NAME_STRING_PARAM_SCHEDULE = "table_sch_param_string";
    private static final String TABLE_NAME_SESSION_CONFIGURATION = "table_sess_conf";
    private static final String TABLE_NAME_BOOLEAN_ATTRIBUTE_SESSION = "table_sess_attr_boolean";
    private static final String TABLE_NAME_INTEGER_ATTRIBUTE_SESSION = "table_sess_attr_integer";
    private static final String TABLE_NAME_STRING_ATTRIBUTE_SESSION = "table_sess_attr_string";
    private static final String TABLE_NAME_BOOLEAN_PARAM_SESSION = "table_sess_param_boolean";
    private static final String TABLE_NAME_INTEGER_PARAM_SESSION = "table_sess_param_integer";
    private static final String TABLE_NAME_STRING_PARAM_SESSION = "table_sess_param_string";
    private static final String TABLE_NAME_MONITORED_SERVER = "table_monitor";
    private static final String TABLE_NAME_CONFIGURATION = "table_conf";
    private static final String TABLE_NAME_FOLDER_USERGROUP = "table_usergroup_folder";
    private static final String TABLE_NAME_USERGROUP_COMPANY = "table_usergroup_company";
    private static final String TABLE_NAME_USERGROUP_CATEGORY = "table_usergroup_category";
    private static final String TABLE_NAME_CCEMAILS_SCHEDULE = "table_sch_ccemails";
    private static final String TABLE_NAME_CCEMAILS_SESSION = "table_sess_ccemails";
    private static final String TABLE_NAME_CCEMAILS_TEST = "table_test_ccemails";
    private static final String TABLE_NAME_CCEMAILS_DEFECT = "table_def_int_ccemails";
    private static final String TABLE_NAME_TEST_TEST_DEPENDENCY = "table_test_dependencies";
    private static final String TABLE_NAME_ASSIGNED_TO_DEFECT = "table_def_int_assigned_to";
    private static final String TABLE_NAME_TEST_CAMPAIGN = "table_test_camp";
    private static final String TABLE_NAME_TEST_EXECUTION = "table_test_exec";
    private static final String TABLE_NAME_TEST_ASSET = "table_test_asset";
    private static final String TABLE_NAME_SELF_SERVICE_TEST = "table_ss_test";
    private static final String TABLE_NAME_TEST_STATEMENT = "table_test_statement";
    private static final String TABLE_NAME_CHANNEL = "table_channel";
    private static final String TABLE_NAME_PAGE = "table_page";
    private static final String TABLE_NAME_CONTENT = "table_content";
    private static final String TABLE_NAME_PAGE_CONTENT = "table_page_content";
    private static final String TABLE_NAME_STATEMENT = "table_statement";

    // field names
    private static final String REFERENCE_FIELD_CONN_INDEX = "conn_index";
    /**
     * Column names substituted for the reference tags. conn_index and conn_index2 hold connector
     * indexes; table_req_req has both because each end of its link can have one.
     */
    private static final String REFERENCE_FIELD_CONN_INDEX_2 = "conn_index2";
    private static final String REFERENCE_FIELD_TAG_ID = "tag_id";
    private static final String REFERENCE_FIELD_TYPE = "type";
    private static final String REFERENCE_FIELD_ID = "id";
    private static final String REFERENCE_FIELD_USER_ID = "user_id";
    private static final String REFERENCE_FIELD_BEARER_TOKEN_ID = "bearer_token_id";
    private static final String REFERENCE_FIELD_FILTER_ID = "filter_id";
    private static final String REFERENCE_FIELD_CATEGORY_ID = "category_id";
    private static final String REFERENCE_FIELD_COMPANY_ID = "company_id";
    private static final String REFERENCE_FIELD_FOLDER_ID = "folder_id";
    private static final String REFERENCE_FIELD_USERGROUP_ID = "usergroup_id";
    private static final String REFERENCE_FIELD_USERPROFILE_ID = "userprofile_id";
    private static final String REFERENCE_FIELD_REQUIREMENT_TYPE_ID = "req_type_id";
    private static final String REFERENCE_FIELD_TEST_TYPE_ID = "test_type_id";
    /**
     * The asset type table's key column is type_id, not asset_type_id.
     */
    private static final String REFERENCE_FIELD_ASSET_TYPE_ID = "type_id";
    private static final String REFERENCE_FIELD_ABSENCE_TYPE_ID = "absence_type_id";
    private static final String REFERENCE_FIELD_SUT_ID = "sut_id";
    private static final String REFERENCE_FIELD_AGENT_ID = "agent_id";
    private static final String REFERENCE_FIELD_SQL_REPORT_ID = "sqlreport_id";
    private static final String REFERENCE_FIELD_ASSET_ID = "asset_id";
    private static final String REFERENCE_FIELD_ATTACHMENT_ID = "attachment_id";
    private static final String REFERENCE_FIELD_REQUIREMENT_ID = "requirement_id";
    private static final String REFERENCE_FIELD_REQUIREMENT_ID_2 = "requirement_id2";
    private static final String REFERENCE_FIELD_SPECIFICATION_ID = "specification_id";
    private static final String REFERENCE_FIELD_TEST_ID = "test_id";
    private static final String REFERENCE_FIELD_CASE_ID = "case_id";
    private static final String REFERENCE_FIELD_RCASE_ID = "rcase_id";
    private static final String REFERENCE_FIELD_REUSABLE = "reusable";
    private static final String REFERENCE_FIELD_CAMPAIGN_ID = "campaign_id";
    private static final String REFERENCE_FIELD_EXPL_ID = "expl_id";
    private static final String REFERENCE_FIELD_SCHEDULE_ID = "schedule_id";
    private static final String REFERENCE_FIELD_CAMPAIGN_SESSION_ID = "campaign_session_id";
    private static final String REFERENCE_FIELD_INSTANCE_ID = "instance_id";
    private static final String REFERENCE_FIELD_DEFECT_ID = "defect_id";
    private static final String REFERENCE_FIELD_TEST_EXEC_ID = "test_exec_id";
    /**
     * deleteCustomFieldValue builds the column as cust_ plus the field type plus _id, so type
     * integer gives cust_integer_id.
     */
    private static final String REFERENCE_FIELD_PREFIX_CUSTOM_FIELD_ID = "cust_";
    private static final String REFERENCE_FIELD_SOURCE_ID = "source_id";
    private static final String REFERENCE_FIELD_ATTRIBUTE_BOOLEAN_ID = "attr_boolean_id";
    private static final String REFERENCE_FIELD_ATTRIBUTE_INTEGER_ID = "attr_integer_id";
    private static final String REFERENCE_FIELD_ATTRIBUTE_STRING_ID = "attr_string_id";
    private static final String REFERENCE_FIELD_PARAM_BOOLEAN_ID = "param_boolean_id";
    private static final String REFERENCE_FIELD_PARAM_INTEGER_ID = "param_integer_id";
    private static final String REFERENCE_FIELD_PARAM_STRING_ID = "param_string_id";
    private static final String REFERENCE_FIELD_CONFIGURATION_ID = "conf_id";
    /**
     * Column holding the test another test depends on. deleteTestChilds and deleteTestInnerLinks
     * match it against the given test id.
     */
    private static final String REFERENCE_FIELD_DEPENDS_FROM_TEST_ID = "dependsFromTest_id";
    private static final String REFERENCE_FIELD_CHANNEL_ID = "channel_id";
    private static final String REFERENCE_FIELD_PAGE_ID = "page_id";
    private static final String REFERENCE_FIELD_CONTENT_ID = "content_id";
    private static final String REFERENCE_FIELD_STATEMENT_ID = "statement_id";

    /**
     * Removes every requirement link stored under one connector index from six tables and returns
     * the sum of the six counts. table_req_req is cleared twice, once on conn_index and once on
     * conn_index2, so a row matching either column goes. With index 2 the first statement reads
     * DELETE FROM table_sut_req WHERE conn_index = '2'.
     */
    public int deleteRequirementLinksByConnector(int p_connector_index) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all requirement links associated to connecteur index " + p_connector_index + "..."
        );

        // Tags are filled in template order. replaceFirst reads each tag as a regular expression,
        // which matches it literally because the tags hold only letters, digits, underscores and
        // #.
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SUT_REQUIREMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_SPECIFICATION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_REQUIREMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        // Same table as the step above but the second connector column, so links whose other end
        // lies on this connector are also removed.
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_REQUIREMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX_2
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        // Also drops the external requirement folder assignments of user groups kept for this
        // connector.
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQ_FOLDER_USERGROUP
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );

        // Sum of the six executeDeleteStatement results, the number of rows removed when every
        // statement succeeds.
        return r_result;
    }
    /**
     * Defect counterpart of deleteRequirementLinksByConnector. It clears the rows of one connector
     * index from the test-execution/defect, defect/exploratory-session, usergroup defect folder
     * and defect history tables, and returns the summed counts.
     */
    public int deleteBugLinksByConnector(int p_connector_index) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all bug links associated to connecteur index " + p_connector_index + "..."
        );

        // With connector 3 this runs DELETE FROM table_test_exec_def WHERE conn_index = '3'.
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_EXECUTION_DEFECT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_EXPLORATORY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_FOLDER_USERGROUP
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_HISTORY_DEFECT_INTEGRATED
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        
        return r_result;
    }
    /**
     * Deletes the tag_id 10 rows of p_table_name_tag for the links in p_table_name that match the
     * reference column and both index columns. The values go into the template without quotes, so
     * they must be numeric or carry their own quotes. Returns the row count or -1.
     */
    public int deleteTaggedLinksByTwoIndexes(
        String p_index_field_1_name, String p_index_field_1_value,
        String p_index_field_2_name, String p_index_field_2_value,
        String p_table_name,
        String p_reference_field_name, String p_reference_field_value
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all links attached to " + p_reference_field_name + "=" + p_reference_field_value + "..."
        );

        // computeStatement fills every tag of the template from the tag/value pairs. For table
        // table_req_test the statement deletes from table_req_test_tag, using link_ids read from
        // table_req_test joined to table_req_test_tag.
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeStatement(
                SqlDeleteQueries.DELETE_BY_TWO_INDEXES_QUERY,
                new String[][] {
                    { 
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        p_table_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        p_reference_field_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                        p_reference_field_value
                    },
                    {
                        SqlDeleteQueries.INDEX_1_FIELD_NAME_TAG,
                        p_index_field_1_name
                    },
                    {
                        SqlDeleteQueries.INDEX_1_FIELD_VALUE_TAG,
                        p_index_field_1_value
                    },
                    {
                        SqlDeleteQueries.INDEX_2_FIELD_NAME_TAG,
                        p_index_field_2_name
                    },
                    {
                        SqlDeleteQueries.INDEX_2_FIELD_VALUE_TAG,
                        p_index_field_2_value
                    }
                }
            )
        );
        
        return r_result;
    }
    
    /**
     * One-index form of deleteTaggedLinksByTwoIndexes. It removes tag_id 10 rows of the _tag table
     * for links matching the reference column and one index column; values are not quoted.
     */
    public int deleteTaggedLinksByIndex(
        String p_index_field_name, String p_index_field_value,
        String p_table_name,
        String p_reference_field_name, String p_reference_field_value
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all links attached to " + p_reference_field_name + "=" + p_reference_field_value + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeStatement(
                SqlDeleteQueries.DELETE_BY_INDEX_QUERY,
                new String[][] {
                    { 
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        p_table_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        p_reference_field_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                        p_reference_field_value
                    },
                    {
                        SqlDeleteQueries.INDEX_FIELD_NAME_TAG,
                        p_index_field_name
                    },
                    {
                        SqlDeleteQueries.INDEX_FIELD_VALUE_TAG,
                        p_index_field_value
                    }
                }
            )
        );
        
        return r_result;
    }
    
    /**
     * Removes the tag_id 10 rows of p_table_name_tag for every link of p_table_name whose
     * reference column equals the unquoted value, with no index filter.
     */
    public int deleteTaggedLinksByReference(
        String p_table_name,
        String p_reference_field_name, String p_reference_field_value
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all links attached to " + p_reference_field_name + "=" + p_reference_field_value + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeStatement(
                SqlDeleteQueries.DELETE_BY_REFERENCE_TAGGED_QUERY,
                new String[][] {
                    { 
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        p_table_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        p_reference_field_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                        p_reference_field_value
                    }
                }
            )
        );
        
        return r_result;
    }
    
    /**
     * Removes the tag_id 10 rows of p_table_name_data_tag whose data_id belongs to a row of
     * p_table_name_data matching the reference. Example: table X, column case_id, value 4 targets
     * X_data_tag and X_data with case_id = 4.
     */
    public int deleteLatestTimetagDataByReference(
        String p_table_name,
        String p_reference_field_name, String p_reference_field_value
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting timetag " + SqlDeleteQueries.TAG_VALUE_LATEST + " from "
            + p_reference_field_name + "=" + p_reference_field_value + "..."
        );

        // DELETE_LATEST_BY_REFERENCE_QUERY builds both table names from the one #table_name# tag
        // by adding _data_tag and _data.
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeStatement(
                SqlDeleteQueries.DELETE_LATEST_BY_REFERENCE_QUERY,
                new String[][] {
                    { 
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        p_table_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        p_reference_field_name
                    },
                    {
                        SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                        p_reference_field_value
                    }
                }
            )
        );
        
        return r_result;
    }
    
    /**
     * Fixed-table version of deleteLatestTimetagDataByReference for testcases. It removes tag_id
     * 10 rows of table_case_data_tag whose data_id belongs to the case in table_case_case_data. Id
     * 12 gives WHERE case_id = 12 inside the subquery.
     */
    public int deleteLatestTimetagsByCaseId(String p_case_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting timetag " + SqlDeleteQueries.TAG_VALUE_LATEST + " from case_id=" + p_case_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeStatement(
                SqlDeleteQueries.DELETE_LATEST_BY_CASE_ID_QUERY,
                new String[][] {
                    {
                        SqlDeleteQueries.CASE_ID_TAG,
                        p_case_id
                    }
                }
            )
        );
        
        return r_result;
    }

    /**
     * Same as deleteLatestTimetagsByCaseId for reusable testcases, reading table_rcase_rcase_data
     * and deleting from table_rcase_data_tag.
     */
    public int deleteLatestTimetagsByRcaseId(String p_rcase_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting timetag " + SqlDeleteQueries.TAG_VALUE_LATEST + " from rcase_id=" + p_rcase_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeStatement(
                SqlDeleteQueries.DELETE_LATEST_BY_RCASE_ID_QUERY,
                new String[][] {
                    {
                        SqlDeleteQueries.RCASE_ID_TAG,
                        p_rcase_id
                    }
                }
            )
        );
        
        return r_result;
    }

    /**
     * Deletes one timetag row from table_tag by tag_id. The id is quoted, so 7 gives DELETE FROM
     * table_tag WHERE tag_id = '7'.
     */
    public int deleteTimetag(String p_timetag_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting timetag " + p_timetag_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TIMETAG
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TAG_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_timetag_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the notification rows of one user for one discussed item, matched on type, id and
     * user_id together. The type and id are parsed with Short.parseShort and Integer.parseInt
     * while the trace text is built, so non-numeric input throws NumberFormatException before any
     * delete.
     */
    public int deleteDiscussionNotification(
        String p_notification_type, String p_notification_id, String p_user_id
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting discussion notification for " + ExportScope.describeItem(
                Short.parseShort(p_notification_type),
                Integer.parseInt(p_notification_id)
            ) + " for user " + p_user_id + "..."
        );

        // Type 2, id 15 and user 3 give DELETE FROM table_comment_notif WHERE type = '2' AND id =
        // '15' AND user_id = '3'.
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_NOTIFICATION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TYPE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_notification_type
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_notification_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUE_TAG,
                    p_user_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes a bearer token only when both its id and its user_id match, so a token id paired
     * with another user deletes nothing and the method returns 0.
     */
    public int deleteBearerToken(String p_token_id, String p_user_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting bearer token " + p_token_id + " for user " + p_user_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BEARER_TOKEN
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_BEARER_TOKEN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_token_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_user_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Matches the token id alone, so the row goes whichever user owns it.
     */
    public int deleteBearerTokenAsAdmin(String p_token_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting bearer token " + p_token_id + " (admin override)..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BEARER_TOKEN
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_BEARER_TOKEN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_token_id
                )
        );
        
        return r_result;
    }

    /**
     * Only #user_id# is replaced; type=0 is fixed in the template, and the user id is not quoted.
     */
    public int deleteDirectMessageNotifications(String p_user_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all direct message notifications for user " + p_user_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            DELETE_DIRECT_NOTIFICATIONS_QUERY
                .replaceFirst(
                    SqlDeleteQueries.USER_ID_TAG,
                    p_user_id
                )
        );

        return r_result;
    }

    /**
     * Deletes table_definition rows by id. The ids are expanded through the looping template into
     * a Vector of statements, and executeDeleteStatements returns their summed count or -1.
     */
    public int deleteDefinitions(Vector p_definition_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting definitons " + p_definition_ids + "..."
        );
        
        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_DEFINITIONS_QUERY,
                SqlDeleteQueries.DEFINITION_ID_TAG, p_definition_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }
    
    /**
     * Deletes table_filter_tree rows whose filter_id is in the list. vectorToDelimitedString
     * renders the Vector as the text inside IN (...), and one statement removes all rows.
     */
    public int deleteTreeFilters(Vector p_filter_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting tree filters " + p_filter_ids + "..."
        );
        
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_FILTER_TREE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_FILTER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_filter_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Same list delete on table_category by category_id, returning the row count or -1.
     */
    public int deleteCategories(Vector p_category_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting categories " + p_category_ids + "..."
        );
        
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CATEGORY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CATEGORY_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_category_ids)
                )
        );
        
        return r_result;
    }

    /**
     * List delete on table_company by company_id.
     */
    public int deleteCompanies(Vector p_company_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting companies " + p_company_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_COMPANY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_COMPANY_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_company_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes several folders, with the steps chosen by AppContext.databaseType. The result is the
     * folder row count, or -1 on failure or for a database type this method does not handle.
     */
    public int deleteFolders(Vector p_folder_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting folder " + p_folder_ids + "..."
        );

        // For database types 1, 2 and 4 only the folder rows are deleted here.
        if((AppContext.databaseType == 1) ||
            (AppContext.databaseType == 4) ||
            (AppContext.databaseType == 2)
        ) {
            r_result += this.executeDeleteStatement(
                SqlDeleteQueries.FUNCTION_DELETE,
                SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                    .replaceFirst(
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        SqlDeleteQueries.TABLE_NAME_FOLDER
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        SqlDeleteQueries.REFERENCE_FIELD_FOLDER_ID
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                        CConversionUtils.vectorToDelimitedString(p_folder_ids)
                    )
            );
        } else if(AppContext.databaseType == 3) {
            // the folders' contents are destroyed before the folders themselves
            this.hardEmptyFolders(p_folder_ids);
            // Plain assignment: the result is the folder delete count whatever hardEmptyFolders
            // returned for the contents.
            r_result = this.executeDeleteStatement(
                SqlDeleteQueries.FUNCTION_DELETE,
                SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                    .replaceFirst(
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        SqlDeleteQueries.TABLE_NAME_FOLDER
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        SqlDeleteQueries.REFERENCE_FIELD_FOLDER_ID
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                        CConversionUtils.vectorToDelimitedString(p_folder_ids)
                    )
            );
        } else {
            // Any database type other than 1 to 4 returns -1 without touching the database.
            r_result = -1;
        }
        
        return r_result;
    }
    
    /**
     * Single-folder form of deleteFolders with the same database-type branches. On type 3 the
     * folder is hard-emptied before its row is deleted. Because hardEmptyFolder calls deleteFolder
     * for child folders, deletion on type 3 walks the whole subtree.
     */
    public int deleteFolder(String p_folder_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting folder " + p_folder_id + "..."
        );

        if((AppContext.databaseType == 1) ||
            (AppContext.databaseType == 4) ||
            (AppContext.databaseType == 2)
        ) {
            // For id 12 this runs DELETE FROM table_folder WHERE folder_id = '12'.
            r_result += this.executeDeleteStatement(
                SqlDeleteQueries.FUNCTION_DELETE,
                SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                    .replaceFirst(
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        SqlDeleteQueries.TABLE_NAME_FOLDER
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        SqlDeleteQueries.REFERENCE_FIELD_FOLDER_ID
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                        p_folder_id
                    )
            );
        } else if(AppContext.databaseType == 3) {
            // the folder's content is destroyed before the folder itself
            this.hardEmptyFolder(p_folder_id);
            // The count of the folder delete alone is returned; the result of emptying is not
            // added.
            r_result = this.executeDeleteStatement(
                SqlDeleteQueries.FUNCTION_DELETE,
                SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                    .replaceFirst(
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        SqlDeleteQueries.TABLE_NAME_FOLDER
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        SqlDeleteQueries.REFERENCE_FIELD_FOLDER_ID
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                        p_folder_id
                    )
            );
        } else {
            r_result = -1;
        }
        
        return r_result;
    }
    
    /**
     * Hard-empties each folder in turn and returns 1 if all succeeded, or -1 if any
     * hardEmptyFolder call returned a negative value. Every folder is processed even after a
     * failure. Elements must be Strings because of the cast.
     */
    public int hardEmptyFolders(Vector p_folders_id) {
        int r_result = 0;
        int r_rank = 0;
        boolean boo_error = false;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true, 
            SqlDeleteQueries.TAG_THREAD,
            "hard emptying folders " + p_folders_id + "..."
        );
        
        for(r_rank=0; r_rank<p_folders_id.size(); r_rank++) {
            // r_result only holds the latest folder's result; the outcome across folders is
            // tracked in boo_error.
            r_result = this.hardEmptyFolder(
                (String)p_folders_id.get(r_rank)
            );
            if(r_result < 0) {
                boo_error = true;
            }
        }
        
        if(boo_error) {
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL,
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "error while hard emptying folders " + p_folders_id + "..."
            );
            r_result = -1;
        } else {
            // Success is reported as 1, not as a row count.
            r_result = 1;
        }
        
        return r_result;
    }
    
    public int hardEmptyFolder(String p_folder_id) {
        // we delete almost each object of the folder, except kernel protected objects
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "hard emptying folder " + p_folder_id + "..."
        );
        
        // first, we get the content of the folder
        String str_xml = null;
        Document doc_of_object = null;
        int r_index = 0;
        boolean boo_error = false;
        // selectFolderContent returns XML whose object elements carry type and id attributes. It
        // is parsed once, and every object type below queries the same Document.
        str_xml = ServiceLocator.getSelectEngine().selectFolderContent(p_folder_id + "");
        doc_of_object = CXmlDocumentFactory.createXMLDoc(
            str_xml
        );
        
        // folders
        int r_nb_of_folders = 0;
        NodeList lo_folder_nodes = null;
        String str_child_id = null;
        // Selects //object[@type='folder'], the subfolders listed in the content.
        lo_folder_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_FOLDER+"']"
        );
        // Types are processed in a fixed order: subfolders, users, usergroups, suts, documents,
        // requirements, specifications, tests, campaigns, schedules, exploratory sessions,
        // defects, assets, reusable testcases, agents and sql reports. A failing type only raises
        // boo_error, and the later types still run.
        r_nb_of_folders = lo_folder_nodes.getLength();
        if(r_nb_of_folders>0) {
            for(r_index=0; r_index<r_nb_of_folders; r_index++) {
                // is this child a default folder?
                str_child_id
                    = lo_folder_nodes
                    .item(r_index)
                    .getAttributes()
                    .getNamedItem("id").getNodeValue();
                // Child folders with id 29 or 30 are left in place. Every other child goes through
                // deleteFolder on the ServiceLocator instance, which on database type 3
                // hard-empties it first. parseInt throws NumberFormatException on a non-numeric
                // id.
                if(
                    (Integer.parseInt(str_child_id) != 29) &&
                    (Integer.parseInt(str_child_id) != 30)
                ) {
                    // A negative result only sets the error flag; the loop continues with the next
                    // child.
                    if(ServiceLocator.getSqlDeleteQueries().deleteFolder(str_child_id) < 0) boo_error = true;
                }
            }
        }
        
        // users
        int r_nb_of_users = 0;
        NodeList lo_user_nodes = null;
        lo_user_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_USER+"']"
        );
        // The id Vector is rebuilt for each type, so each per-type delete receives only ids of its
        // own type.
        Vector lv_ids_to_remove = new Vector();
        String str_id = null;
        r_nb_of_users = lo_user_nodes.getLength();
        if(r_nb_of_users>0) {
            for(r_index=0; r_index<r_nb_of_users; r_index++) {
                str_id = lo_user_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                // default user is preserved
                if(Integer.parseInt(str_id) != 10) {
                    lv_ids_to_remove.add(str_id);
                }
            }
            // Called whenever at least one user node exists, even when the only one was id 10 and
            // the Vector is therefore empty.
            if(ServiceLocator.getSqlDeleteQueries().deleteUsers(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting users " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // usergroups
        int r_nb_of_usergroups = 0;
        NodeList lo_ug_nodes = null;
        lo_ug_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_USERGROUP+"']"
        );
        // Fresh Vector so no user ids carry over into the usergroup delete.
        lv_ids_to_remove = new Vector();
        r_nb_of_usergroups = lo_ug_nodes.getLength();
        if(r_nb_of_usergroups>0) {
            for(r_index=0; r_index<r_nb_of_usergroups; r_index++) {
                str_id = lo_ug_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                // default usergroup is preserved
                if(Integer.parseInt(str_id) != 10) {
                    lv_ids_to_remove.add(str_id);
                }
            }
            // Usergroup id 10 was skipped above, in the same way as user id 10.
            if(ServiceLocator.getSqlDeleteQueries().deleteUserGroups(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting usergroups " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // suts
        int r_nb_of_suts = 0;
        NodeList lo_sut_nodes = null;
        lo_sut_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_SUT+"']"
        );
        // Suts, and every type after them, have no excluded ids; every node found is deleted.
        lv_ids_to_remove = new Vector();
        r_nb_of_suts = lo_sut_nodes.getLength();
        if(r_nb_of_suts>0) {
            for(r_index=0; r_index<r_nb_of_suts; r_index++) {
                str_id = lo_sut_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            if(ServiceLocator.getSqlDeleteQueries().deleteSuts(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting suts " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // documents
        int r_nb_of_documents = 0;
        NodeList lo_document_nodes = null;
        lo_document_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_DOCUMENT+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_documents = lo_document_nodes.getLength();
        if(r_nb_of_documents>0) {
            for(r_index=0; r_index<r_nb_of_documents; r_index++) {
                str_id = lo_document_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            // deleteDocuments removes the ids from table_folder_attach only; it neither looks up
            // nor deletes files.
            if(ServiceLocator.getSqlDeleteQueries().deleteDocuments(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting documents " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // requirements
        int r_nb_of_requirements = 0;
        NodeList lo_requirement_nodes = null;
        lo_requirement_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_REQUIREMENT+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_requirements = lo_requirement_nodes.getLength();
        if(r_nb_of_requirements>0) {
            for(r_index=0; r_index<r_nb_of_requirements; r_index++) {
                str_id = lo_requirement_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            // deleteRequirements works on table_req_int; rows of table_req_generic are not touched
            // here.
            if(ServiceLocator.getSqlDeleteQueries().deleteRequirements(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting requirements " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // specifications
        int r_nb_of_specifications = 0;
        NodeList lo_specification_nodes = null;
        lo_specification_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_SPECIFICATION+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_specifications = lo_specification_nodes.getLength();
        if(r_nb_of_specifications>0) {
            for(r_index=0; r_index<r_nb_of_specifications; r_index++) {
                str_id = lo_specification_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            if(ServiceLocator.getSqlDeleteQueries().deleteSpecifications(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting specifications " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // tests
        int r_nb_of_tests = 0;
        NodeList lo_test_nodes = null;
        lo_test_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_TEST+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_tests = lo_test_nodes.getLength();
        if(r_nb_of_tests>0) {
            for(r_index=0; r_index<r_nb_of_tests; r_index++) {
                str_id = lo_test_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            if(ServiceLocator.getSqlDeleteQueries().deleteTests(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting tests " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // campaigns
        int r_nb_of_campaigns = 0;
        NodeList lo_campaign_nodes = null;
        lo_campaign_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_CAMPAIGN+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_campaigns = lo_campaign_nodes.getLength();
        if(r_nb_of_campaigns>0) {
            for(r_index=0; r_index<r_nb_of_campaigns; r_index++) {
                str_id = lo_campaign_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            if(ServiceLocator.getSqlDeleteQueries().deleteCampaigns(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting campaigns " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // schedules
        int r_nb_of_schedules = 0;
        NodeList lo_schedule_nodes = null;
        lo_schedule_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_SCHEDULE+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_schedules = lo_schedule_nodes.getLength();
        if(r_nb_of_schedules>0) {
            for(r_index=0; r_index<r_nb_of_schedules; r_index++) {
                str_id = lo_schedule_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            // Schedule failures are logged with the same text as campaign failures.
            if(ServiceLocator.getSqlDeleteQueries().deleteSchedules(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting campaigns " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // exploratory sessions
        int r_nb_of_sessions = 0;
        NodeList lo_session_nodes = null;
        lo_session_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_EXPLORATORY_SESSION+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_sessions = lo_session_nodes.getLength();
        if(r_nb_of_sessions>0) {
            for(r_index=0; r_index<r_nb_of_sessions; r_index++) {
                str_id = lo_session_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            // Nodes of type exploratorysession go to deleteExploratorySessions, which deletes from
            // table_expl.
            if(ServiceLocator.getSqlDeleteQueries().deleteExploratorySessions(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting campaigns " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // bugs
        int r_nb_of_bugs = 0;
        NodeList lo_bug_nodes = null;
        lo_bug_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_DEFECT+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_bugs = lo_bug_nodes.getLength();
        if(r_nb_of_bugs>0) {
            for(r_index=0; r_index<r_nb_of_bugs; r_index++) {
                str_id = lo_bug_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            // Nodes of type defect are deleted from table_def_int through deleteIntegratedDefects;
            // the generic defect table is not touched.
            if(ServiceLocator.getSqlDeleteQueries().deleteIntegratedDefects(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting bugs " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // assets
        int r_nb_of_assets = 0;
        NodeList lo_asset_nodes = null;
        lo_asset_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_ASSET+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_assets = lo_asset_nodes.getLength();
        if(r_nb_of_assets>0) {
            for(r_index=0; r_index<r_nb_of_assets; r_index++) {
                str_id = lo_asset_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            if(ServiceLocator.getSqlDeleteQueries().deleteAssets(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting asset " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }

        // reusable testcases
        int r_nb_of_rcases = 0;
        NodeList lo_rcase_nodes = null;
        lo_rcase_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_REUSABLE_TESTCASE+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_rcases = lo_rcase_nodes.getLength();
        if(r_nb_of_rcases>0) {
            for(r_index=0; r_index<r_nb_of_rcases; r_index++) {
                str_id = lo_rcase_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            // deleteReusableTestcases also removes the reusable copies in table_case, as well as
            // the table_rcase rows.
            if(ServiceLocator.getSqlDeleteQueries().deleteReusableTestcases(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting reusable testcase " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // agents
        int r_nb_of_agents = 0;
        NodeList lo_agent_nodes = null;
        lo_agent_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_AGENT+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_agents = lo_agent_nodes.getLength();
        if(r_nb_of_agents>0) {
            for(r_index=0; r_index<r_nb_of_agents; r_index++) {
                str_id = lo_agent_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            if(ServiceLocator.getSqlDeleteQueries().deleteAgents(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting agents " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }

        // sql reports
        int r_nb_of_sql_reports = 0;
        NodeList lo_sql_report_nodes = null;
        lo_sql_report_nodes = CXmlDocumentFactory.getNodeObjListFromXPath(
            doc_of_object,
            SqlDeleteQueries.XPATH_OBJECT_OF_TYPE+SqlDeleteQueries.TYPE_SQL_REPORT+"']"
        );
        lv_ids_to_remove = new Vector();
        r_nb_of_sql_reports = lo_sql_report_nodes.getLength();
        if(r_nb_of_sql_reports>0) {
            for(r_index=0; r_index<r_nb_of_sql_reports; r_index++) {
                str_id = lo_sql_report_nodes.item(r_index).getAttributes().getNamedItem("id").getNodeValue();
                lv_ids_to_remove.add(str_id);
            }
            if(ServiceLocator.getSqlDeleteQueries().deleteSqlReports(lv_ids_to_remove) < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true, 
                    SqlDeleteQueries.TAG_THREAD,
                    "error while deleting sql reports " + lv_ids_to_remove + "..."
                );
                boo_error = true;
            }
        }
        
        // The result is 1 when every step succeeded and -1 when any step failed; partial deletions
        // already made are not undone here.
        if(boo_error) {
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL,
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "error while emptying folder " + p_folder_id + "..."
            );
            r_result = -1;
        } else {
            r_result = 1;
        }
        
        return r_result;
    }
    
    /**
     * List delete on table_user by user_id; the linked role rows are not touched here.
     */
    public int deleteUsers(Vector p_user_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting users " + p_user_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_USER
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_user_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_usergroup by usergroup_id.
     */
    public int deleteUserGroups(Vector p_usergroup_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting user groups " + p_usergroup_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_USERGROUP
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_usergroup_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the one table_user_role row where user, profile and usergroup all match. User 3,
     * profile 2 and group 5 give WHERE user_id = '3' AND userprofile_id = '2' AND usergroup_id =
     * '5'.
     */
    public int deleteUserRoleForProfile(String p_user_id, String p_profil_id, String p_usergroup_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "delete user " + p_user_id + " role as profile " + p_profil_id + " for usergroup " + p_usergroup_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_USER_ROLE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_user_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERPROFILE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_profil_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUE_TAG,
                    p_usergroup_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes every role of the user across all profiles and usergroups, matched on user_id alone.
     */
    public int deleteUserRoles(String p_user_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "delete user " + p_user_id + " roles..."
        );
        
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_USER_ROLE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_user_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the table_userprofile row with this userprofile_id; roles using the profile are not
     * touched.
     */
    public int deleteUserProfile(String p_profile_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting user profile " + p_profile_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_USERPROFILE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERPROFILE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_profile_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes one row of table_req_type by req_type_id, with the id quoted.
     */
    public int deleteRequirementType(String p_type_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting requirement type " + p_type_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_TYPE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_REQUIREMENT_TYPE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_type_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes one row of table_test_type by test_type_id.
     */
    public int deleteTestType(String p_type_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test type " + p_type_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_TYPE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_TYPE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_type_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes one row of table_asset_type; the key column there is type_id.
     */
    public int deleteAssetType(String p_type_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting asset type " + p_type_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_ASSET_TYPE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ASSET_TYPE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_type_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes one row of table_absence_type by absence_type_id.
     */
    public int deleteAbsenceType(String p_type_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting absence type " + p_type_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_ABSENCE_TYPE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ABSENCE_TYPE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_type_id
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_sut by sut_id; used by hardEmptyFolder for the suts of a folder.
     */
    public int deleteSuts(Vector p_sut_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting suts " + p_sut_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SUT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SUT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_sut_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_agent by agent_id.
     */
    public int deleteAgents(Vector p_agent_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting agents " + p_agent_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_AGENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_AGENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_agent_ids)
                )
        );
        
        return r_result;
    }

    /**
     * List delete on table_sqlreport by sqlreport_id.
     */
    public int deleteSqlReports(Vector p_sql_report_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting sql reports " + p_sql_report_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SQL_REPORT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SQL_REPORT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_sql_report_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_asset by asset_id.
     */
    public int deleteAssets(Vector p_asset_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting assets " + p_asset_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_ASSET
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ASSET_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_asset_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes table_folder_attach rows by attachment_id; no stored file is looked up, unlike
     * deleteAttachments.
     */
    public int deleteDocuments(Vector p_attachment_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting documents " + p_attachment_ids + "..."
        );
        
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_FOLDER_ATTACHMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ATTACHMENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_attachment_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_req_int by requirement_id.
     */
    public int deleteRequirements(Vector p_requirement_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting requirements " + p_requirement_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_REQUIREMENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_requirement_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Same column as deleteRequirements but on table_req_generic, so it removes generic
     * requirement rows only.
     */
    public int deleteGenericRequirements(Vector p_requirement_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting requirements generic " + p_requirement_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_GENERIC
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_REQUIREMENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_requirement_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_spec by specification_id.
     */
    public int deleteSpecifications(Vector p_specification_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting specifications " + p_specification_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SPECIFICATION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SPECIFICATION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_specification_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_test by test_id; executions, attributes and links of the tests have
     * their own methods.
     */
    public int deleteTests(Vector p_test_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting tests " + p_test_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_test_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_case by case_id, including reusable copies if their ids are passed.
     */
    public int deleteTestcases(Vector p_case_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting testcases " + p_case_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_case_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the rows linking one testcase to its data in table_case_case_data. The single id is
     * put into the IN list unchanged, so 12 gives WHERE case_id IN (12).
     */
    public int unlinkTestcaseContents(String p_case_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "unlinking testcase " + p_case_id + " from its contents..."
        );
        
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CASE_DATA
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    p_case_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes reusable testcases in two steps: their table_rcase rows, then the table_case rows
     * flagged reusable that refer to them.
     */
    public int deleteReusableTestcases(Vector p_rcase_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting reusable testcases " + p_rcase_ids + "..."
        );

        // delete from table_rcase
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_RCASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_RCASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_rcase_ids)
                )
        );
        // A failure of the first delete is only logged; the second still runs, and only its result
        // is returned.
        if(r_result < 0) {
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL,
                AppContext.logLevel,
                true,
                SqlDeleteQueries.TAG_THREAD,
                "couldn't delete reusable testcases " + p_rcase_ids + "..."
            );
        }

        // delete the reusable entries of table_case
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_REUSABLE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    "1"
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_RCASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_rcase_ids)
                )
        );

        // The second statement reads DELETE FROM table_case WHERE reusable IN (1) AND rcase_id IN
        // (...), so non-reusable testcases are never removed by this method.
        return r_result;
    }

    /**
     * List delete on table_camp by campaign_id; the campaign's test links are left to
     * deleteCampaignTests.
     */
    public int deleteCampaigns(Vector p_campaign_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting campaigns " + p_campaign_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CAMPAIGN
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_campaign_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_expl by expl_id.
     */
    public int deleteExploratorySessions(Vector p_exploratory_session_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting exploratory sessions " + p_exploratory_session_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_EXPL
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_EXPL_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_exploratory_session_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_sch by schedule_id.
     */
    public int deleteSchedules(Vector p_schedule_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting schedules " + p_schedule_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_schedule_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_sess by campaign_session_id.
     */
    public int deleteCampaignSessions(Vector p_session_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting campaign sessions " + p_session_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_session_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes a table_ss row only when session, agent and user all match the quoted values.
     */
    public int deleteSelfServiceSession(
        String p_session_id, String p_agent_id, String p_user_id
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting self-service session " + p_session_id + " agent "
            + p_agent_id + " user "  + p_user_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SELF_SERVICE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_AGENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_agent_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUE_TAG,
                    p_user_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the table_sync row for one instance and category pair.
     */
    public int deleteSynchronization(
        String p_instance_id, String p_category_id
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting synchronization from instance " + p_instance_id + " category "
            + p_category_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SYNCHRO
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_INSTANCE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_instance_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CATEGORY_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_category_id
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_def_int by defect_id.
     */
    public int deleteIntegratedDefects(Vector p_defect_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting defects integrated " + p_defect_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_INTEGRATED
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_defect_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_def_generic by defect_id.
     */
    public int deleteGenericDefects(Vector p_defect_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting defects generic " + p_defect_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_GENERIC
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_defect_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the test-execution/defect links of the listed executions, limited to one connector
     * index. The connector fills an IN list alone, so index 2 gives conn_index IN (2).
     */
    public int deleteDefectsLinkedToTestExecutions(
        int p_connector_index,
        Vector p_test_execution_ids
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting defects linked to test executions " + p_test_execution_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_EXECUTION_DEFECT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_EXEC_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_test_execution_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    p_connector_index + ""
                )
        );
        
        return r_result;
    }
    
    /**
     * Same as deleteDefectsLinkedToTestExecutions for exploratory sessions, matching expl_id in
     * table_def_expl.
     */
    public int deleteDefectsLinkedToExplSessions(
        int p_connector_index,
        Vector p_session_ids
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting defects linked to exploratory sessions " + p_session_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_EXPLORATORY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_EXPL_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_session_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    p_connector_index + ""
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes links whose execution id is in one list, defect id in the other and connector equal
     * to the given index. The IN clauses are independent: executions 1 and 2 with defects 5 and 6
     * remove any of the pairs 1-5, 1-6, 2-5 and 2-6 present.
     */
    public int deleteTestExecDefectLinks(
        int p_connector_index,
        Vector p_test_exec_ids,
        Vector p_defect_ids
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting links between test executions " + p_test_exec_ids + " and defects " + p_defect_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_EXECUTION_DEFECT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_EXEC_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_test_exec_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_defect_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUES_TAG,
                    p_connector_index + ""
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes table_exec rows whose session, case and instance ids each appear in their list. As
     * with the other three-list deletes, all combinations match.
     */
    public int deleteCampaignSessionExecLinks(
        Vector p_session_ids, Vector p_testcase_ids, Vector p_instance_ids
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting links between campaign sessions " + p_session_ids + " and testcases " + p_testcase_ids + " and instances " + p_instance_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_EXECUTION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_session_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_testcase_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_INSTANCE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_instance_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * The parameters arrive as types, defects, suts, but the statement fills field 1 with sut_id,
     * field 2 with defect_id and field 3 with type. Each list still goes to its own column.
     */
    public int deleteDefectTypeSutLinks(
        Vector p_type_ids,
        Vector p_defect_ids,
        Vector p_sut_ids
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting links between types " + p_type_ids + " and defects " + p_defect_ids + " and suts " + p_sut_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DATALINK
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SUT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_sut_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_defect_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TYPE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_type_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes defect/exploratory-session links for the listed defects and sessions on one
     * connector; the connector fills an IN list by itself.
     */
    public int deleteDefectExplLinks(
        int p_connector_index,
        Vector p_defect_ids,
        Vector p_exploratory_session_ids
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting links between defects " + p_defect_ids + " and exploratory sessions " + p_exploratory_session_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_EXPLORATORY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_EXPL_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_exploratory_session_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_defect_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUES_TAG,
                    p_connector_index + ""
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes one custom field value row. The table and id column are built from the field type,
     * and the reusable flag becomes '1' or '0'. Type string, id 12, source 40 and false give
     * DELETE FROM table_cust_string_value WHERE cust_string_id = '12' AND source_id = '40' AND
     * reusable = '0'.
     */
    public int deleteCustomFieldValue(
        String p_cust_field_type, String p_cust_field_id, String p_source_id, boolean p_cust_field_is_re
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true, 
            SqlDeleteQueries.TAG_THREAD,
            "deleting custom field type " + p_cust_field_type + " id=" + p_cust_field_id + " sourceId=" + p_source_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_3_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_PREFIX_CUSTOM_FIELD_VALUE
                        .replaceFirst(
                            SqlDeleteQueries.CUSTOM_FIELD_TYPE_TAG,
                            p_cust_field_type
                        )
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_PREFIX_CUSTOM_FIELD_ID
                        + p_cust_field_type + "_id"
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_cust_field_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SOURCE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_source_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_REUSABLE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_3_VALUE_TAG,
                    p_cust_field_is_re ? "1" : "0"
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes all boolean attribute rows of one test from table_test_attr_boolean.
     */
    public int deleteBooleanAttributesOfTest(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting boolean attributes of test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_ATTRIBUTE_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes all integer attribute rows of one test.
     */
    public int deleteIntegerAttributesOfTest(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting integer attributes of test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_ATTRIBUTE_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes all string attribute rows of one test.
     */
    public int deleteStringAttributesOfTest(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting string attributes of test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_ATTRIBUTE_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes the single boolean attribute row where both test_id and attr_boolean_id match; other
     * attributes of the test stay.
     */
    public int deleteBooleanAttributeOfTest(String p_test_id, String p_attribute_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting boolean attribute " + p_attribute_id + " of test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_ATTRIBUTE_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_test_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ATTRIBUTE_BOOLEAN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_attribute_id
                )
        );
        
        return r_result;
    }

    /**
     * Integer form: test_id and attr_integer_id must both match.
     */
    public int deleteIntegerAttributeOfTest(String p_test_id, String p_attribute_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting integer attribute " + p_attribute_id + " of test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_ATTRIBUTE_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_test_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ATTRIBUTE_INTEGER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_attribute_id
                )
        );
        
        return r_result;
    }

    /**
     * String form: test_id and attr_string_id must both match.
     */
    public int deleteStringAttributeOfTest(String p_test_id, String p_attribute_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting string attribute " + p_attribute_id + " of test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_ATTRIBUTE_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_test_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ATTRIBUTE_STRING_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_attribute_id
                )
        );
        
        return r_result;
    }

    /**
     * Despite the session name it works on table_expl_attr_boolean and matches the exploratory
     * session by expl_id.
     */
    public int deleteBooleanAttributeOfSession(String p_session_id, String p_attribute_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting boolean attribute " + p_attribute_id + " of exploratory session " + p_session_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_ATTRIBUTE_EXPLORATORY_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_EXPL_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ATTRIBUTE_BOOLEAN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_attribute_id
                )
        );
        
        return r_result;
    }

    /**
     * Integer attribute of an exploratory session, matched on expl_id and attr_integer_id.
     */
    public int deleteIntegerAttributeOfSession(String p_session_id, String p_attribute_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting integer attribute " + p_attribute_id + " of exploratory session " + p_session_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_ATTRIBUTE_EXPLORATORY_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_EXPL_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ATTRIBUTE_INTEGER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_attribute_id
                )
        );
        
        return r_result;
    }

    /**
     * String attribute of an exploratory session, matched on expl_id and attr_string_id.
     */
    public int deleteStringAttributeOfSession(String p_session_id, String p_attribute_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting string attribute " + p_attribute_id + " of exploratory session " + p_session_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_ATTRIBUTE_EXPLORATORY_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_EXPL_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_ATTRIBUTE_STRING_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_attribute_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes every boolean parameter row of one testcase from table_case_param_boolean.
     */
    public int deleteBooleanParamsOfTestcase(String p_case_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true, 
            SqlDeleteQueries.TAG_THREAD,
            "deleting boolean params of testcase " + p_case_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_PARAM_TESTCASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_case_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes every integer parameter row of one testcase.
     */
    public int deleteIntegerParamsOfTestcase(String p_case_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true, 
            SqlDeleteQueries.TAG_THREAD,
            "deleting integer params of testcase " + p_case_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_PARAM_TESTCASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_case_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes every string parameter row of one testcase.
     */
    public int deleteStringParamsOfTestcase(String p_case_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true, 
            SqlDeleteQueries.TAG_THREAD,
            "deleting string params of testcase " + p_case_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_PARAM_TESTCASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_case_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes one boolean parameter of a testcase, requiring case_id and param_boolean_id to
     * match.
     */
    public int deleteBooleanParamOfTestcase(String p_case_id, String p_param_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting boolean param " + p_param_id + " of testcase " + p_case_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_PARAM_TESTCASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_case_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_PARAM_BOOLEAN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_param_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes one integer parameter of a testcase by case_id and param_integer_id.
     */
    public int deleteIntegerParamOfTestcase(String p_case_id, String p_param_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting integer param " + p_param_id + " of testcase " + p_case_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_PARAM_TESTCASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_case_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_PARAM_INTEGER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_param_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes one string parameter of a testcase by case_id and param_string_id.
     */
    public int deleteStringParamOfTestcase(String p_case_id, String p_param_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting string param " + p_param_id + " of testcase " + p_case_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_PARAM_TESTCASE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_case_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_PARAM_STRING_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_param_id
                )
        );
        
        return r_result;
    }

    /**
     * Removes every table_instance row of the campaign session, whatever its agent.
     */
    public int deleteAgentsFromSession(String p_session_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting agents from session " + p_session_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INSTANCE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        
        return r_result;
    }

    /**
     * Keeps only the picked agent of a session. It deletes the session's instance rows and agent
     * status rows whose agent_id differs from p_agent_id.
     */
    public int deleteNotPickedAgentsFromSession(String p_session_id, String p_agent_id) {
        int r_result = 0;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting not picked agents from session " + p_session_id + "..."
        );
        
        // Session 5 and agent 3 give DELETE FROM table_instance WHERE campaign_session_id = '5'
        // AND agent_id != '3'.
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_UNEQUAL_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INSTANCE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_AGENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_agent_id
                )
        );
        // A failure here is only logged; the status rows are still deleted, and only that second
        // result is returned.
        if(r_result < 0) {
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL,
                AppContext.logLevel,
                true,
                SqlDeleteQueries.TAG_THREAD,
                "couldn't delete instances for session " + p_session_id + " and agents different than " + p_agent_id + "..."
            );
        }

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_UNEQUAL_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SESSION_AGENT_STATUS
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_AGENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_agent_id
                )
        );
        
        return r_result;
    }

    /**
     * Removes the listed agents from one session in table_instance and then in
     * table_sess_agent_status; the first failure is only logged.
     */
    public int deleteAgentsOfSession(String p_session_id, Vector p_agent_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting agents " + p_agent_ids + " from session " + p_session_id + "..."
        );

        // The session id fills an IN list by itself, so a single id gives campaign_session_id IN
        // (5).
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_MULTIPLE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INSTANCE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_AGENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_agent_ids)
                )
        );
        if(r_result < 0) {
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL,
                AppContext.logLevel,
                true,
                SqlDeleteQueries.TAG_THREAD,
                "couldn't delete instances for session " + p_session_id + " and agents " + p_agent_ids + "..."
            );
        }

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_MULTIPLE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SESSION_AGENT_STATUS
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_AGENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_agent_ids)
                )
        );

        // Only the status table result is returned.
        return r_result;
    }

    /**
     * Deletes every table_sch_agent row of the schedule.
     */
    public int deleteAgentsFromSchedule(String p_schedule_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting agents from schedule " + p_schedule_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SCHEDULE_AGENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        
        return r_result;
    }

    /**
     * Deletes every table_sch_conf row of the schedule.
     */
    public int deleteConfigurationsFromSchedule(String p_schedule_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting configurations from schedule " + p_schedule_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SCHEDULE_CONFIGURATION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        
        return r_result;
    }

    /**
     * Clears the boolean, integer and string attribute tables of a schedule in that order. It
     * stops at the first negative result and returns it, so the later tables are left untouched.
     */
    public int deleteAttributesFromSchedule(String p_schedule_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting attributes from schedule " + p_schedule_id + "..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_ATTRIBUTE_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_ATTRIBUTE_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_ATTRIBUTE_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        
        // When all three deletes succeed the method returns 123, not a row count, so callers can
        // only rely on the sign.
        return 123;
    }

    /**
     * Same three-step, stop-on-failure pattern as deleteAttributesFromSchedule, on the schedule
     * parameter tables.
     */
    public int deleteParamsFromSchedule(String p_schedule_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting params from schedule " + p_schedule_id + "..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_PARAM_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_PARAM_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_PARAM_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        
        // Success again returns the fixed value 123 instead of the summed counts.
        return 123;
    }

    /**
     * Deletes every table_sess_conf row of the campaign session.
     */
    public int deleteConfigurationsFromSession(String p_session_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting configurations from session " + p_session_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SESSION_CONFIGURATION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        
        return r_result;
    }

    /**
     * Clears the boolean, integer and string attribute tables of a campaign session. It returns
     * the first negative result, or 123 when all three succeed.
     */
    public int deleteAttributesFromSession(String p_session_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting attributes from session " + p_session_id + "..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_ATTRIBUTE_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_ATTRIBUTE_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_ATTRIBUTE_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        
        return 123;
    }

    /**
     * Clears the three parameter tables of a campaign session, with the same early return on
     * failure and 123 on success.
     */
    public int deleteParamsFromSession(String p_session_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting params from session " + p_session_id + "..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_BOOLEAN_PARAM_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_INTEGER_PARAM_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STRING_PARAM_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        if(r_result < 0) {
            return r_result;
        }
        
        return 123;
    }

    /**
     * Deletes every table_monitor row of the campaign session.
     */
    public int deleteMonitoredServersFromSession(String p_session_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting monitored servers from session " + p_session_id + "..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_MONITORED_SERVER
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        
        return r_result;
    }

    /**
     * Removes the table_def_int_sut rows of one defect and link type. The short type is turned
     * into text by concatenation, so type 1 becomes '1'.
     */
    public int deleteSutsOfDefect(short p_type, String p_defect_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting SUTs of defect " + p_defect_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DATALINK
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TYPE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_type + ""
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_defect_id
                )
        );
        
        return r_result;
    }
    /**
     * Removes the defect/exploratory-session links of one defect on one connector.
     */
    public int deleteExplSessionsOfDefect(int p_connector_index, String p_defect_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting exploratory sessions of defect " + p_defect_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_EXPLORATORY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_defect_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_connector_index + ""
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_conf by conf_id.
     */
    public int deleteConfigurations(Vector p_configuration_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting configuration " + p_configuration_ids + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CONFIGURATION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONFIGURATION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_configuration_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes only the usergroup's assignment rows in table_usergroup_folder; table_folder itself
     * is not touched.
     */
    public int deleteFoldersOfUserGroup(String p_usergroup_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all folders affected to user group " + p_usergroup_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_FOLDER_USERGROUP
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_usergroup_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the usergroup's external requirement folder assignments for one connector. Here the
     * connector index arrives as a String and is quoted in the statement.
     */
    public int deleteRequirementExternalFoldersOfUserGroup(
        String p_usergroup_id, String p_connector_index
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all requirement external folders affected to user group " + p_usergroup_id + " on connectorIndex " + p_connector_index + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQ_FOLDER_USERGROUP
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_usergroup_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_connector_index
                )
        );
        
        return r_result;
    }
    
    /**
     * Defect counterpart of deleteRequirementExternalFoldersOfUserGroup, on
     * table_usergroup_def_folder.
     */
    public int deleteDefectExternalFoldersOfUserGroup(
        String p_usergroup_id, String p_connector_index
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true, 
            SqlDeleteQueries.TAG_THREAD,
            "deleting all defect external folders affected to user group " + p_usergroup_id + " on connectorIndex " + p_connector_index + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_FOLDER_USERGROUP
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_usergroup_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_connector_index
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the usergroup's rows in table_usergroup_company.
     */
    public int deleteCompaniesOfUserGroup(String p_usergroup_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all companies affected to user group " + p_usergroup_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_USERGROUP_COMPANY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_usergroup_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the usergroup's rows in table_usergroup_category.
     */
    public int deleteCategoriesOfUserGroup(String p_usergroup_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all categories affected to user group " + p_usergroup_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_USERGROUP_CATEGORY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_usergroup_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes every cc email row of one schedule.
     */
    public int deleteCcEmailsOfSchedule(String p_schedule_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to schedule " + p_schedule_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_schedule_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes every cc email row of one campaign session.
     */
    public int deleteCcEmailsOfSession(String p_session_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to campaign session " + p_session_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_session_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes every cc email row of one test.
     */
    public int deleteCcEmailsOfTest(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes every cc email row of one defect.
     */
    public int deleteCcEmailsOfDefect(String p_defect_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to defect " + p_defect_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_DEFECT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_defect_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes only the listed users from the cc emails of one schedule. The schedule id is
     * unquoted, so schedule 4 with users 2 and 3 gives WHERE schedule_id = 4 AND user_id IN (...).
     */
    public int deleteCcEmailUsersOfSchedule(Vector p_user_ids, String p_schedule_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to schedule " + p_schedule_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_AND_MULTIPLE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_SCHEDULE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_SCHEDULE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_schedule_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_user_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the listed users from the cc emails of one campaign session, matching
     * campaign_session_id unquoted.
     */
    public int deleteCcEmailUsersOfSession(Vector p_user_ids, String p_session_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to session " + p_session_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_AND_MULTIPLE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_SESSION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_SESSION_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_session_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_user_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the listed users from the cc emails of one test.
     */
    public int deleteCcEmailUsersOfTest(Vector p_user_ids, String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to test " + p_test_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_AND_MULTIPLE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_test_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_user_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the listed users from the cc emails of one defect.
     */
    public int deleteCcEmailUsersOfDefect(Vector p_user_ids, String p_defect_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all cc emails affected to bug " + p_defect_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_AND_MULTIPLE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CCEMAILS_DEFECT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_defect_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USER_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_user_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the dependency rows whose test_id is this test, that is the rows recording what this
     * test depends on.
     */
    public int deleteTestParents(String p_test_id) {
        int r_result = 0;
        
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all test parents of " + p_test_id + "..."
        );

        // we delete all the source parents
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_TEST_DEPENDENCY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the dependency rows whose dependsFromTest_id is this test, so other tests no longer
     * depend on it.
     */
    public int deleteTestChilds(String p_test_id) {
        int r_result = 0;
        
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true, 
            SqlDeleteQueries.TAG_THREAD,
            "deleting all test childs of " + p_test_id + "..."
        );

        // we delete all the tests depending on this one
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_TEST_DEPENDENCY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEPENDS_FROM_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes all assignee rows of one defect from table_def_int_assigned_to.
     */
    public int deleteAssignedToOfDefect(String p_defect_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all assigned to of defect " + p_defect_id + "..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_ASSIGNED_TO_DEFECT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_defect_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes table_attr_boolean rows by id through the looping template. The summed count of the
     * generated statements is returned, or -1 on failure.
     */
    public int deleteBooleanAttributeRows(Vector p_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting attributes " + p_ids + "..."
        );

        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_BOOLEAN_ATTRIBUTE_BY_IDS,
                SqlDeleteQueries.BOOLEAN_ATTRIBUTE_ID_TAG, p_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }
    
    /**
     * Same id-loop delete on table_attr_integer.
     */
    public int deleteIntegerAttributeRows(Vector p_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting attributes " + p_ids + "..."
        );

        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_INTEGER_ATTRIBUTE_BY_IDS,
                SqlDeleteQueries.INTEGER_ATTRIBUTE_ID_TAG, p_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }
    
    /**
     * Same id-loop delete on table_attr_string.
     */
    public int deleteStringAttributeRows(Vector p_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting attributes " + p_ids + "..."
        );

        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_STRING_ATTRIBUTE_BY_IDS,
                SqlDeleteQueries.STRING_ATTRIBUTE_ID_TAG, p_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }
    
    /**
     * Same id-loop delete on table_param_boolean.
     */
    public int deleteBooleanParamRows(Vector p_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting params " + p_ids + "..."
        );

        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_BOOLEAN_PARAM_BY_IDS,
                SqlDeleteQueries.BOOLEAN_PARAM_ID_TAG, p_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }
    
    /**
     * Same id-loop delete on table_param_integer.
     */
    public int deleteIntegerParamRows(Vector p_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting params " + p_ids + "..."
        );

        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_INTEGER_PARAM_BY_IDS,
                SqlDeleteQueries.INTEGER_PARAM_ID_TAG, p_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }
    
    /**
     * Same id-loop delete on table_param_string.
     */
    public int deleteStringParamRows(Vector p_ids) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting params " + p_ids + "..."
        );

        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_STRING_PARAM_BY_IDS,
                SqlDeleteQueries.STRING_PARAM_ID_TAG, p_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }

    /**
     * Deletes rows of any custom field table by id. The caller chooses both the table and its id
     * column.
     */
    public int deleteCustomFieldsByIds(
        String p_table_name, String p_id_name, Vector p_ids
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting custom fields " + p_ids + "..."
        );

        // String.replace substitutes literally and at every occurrence, unlike replaceFirst
        // elsewhere. Only #cust_id# is left for computeMultipleStatement to expand with the ids.
        r_result += this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_CUSTOMS_FIELDS_BY_IDS
                    .replace(
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        p_table_name
                    )
                    .replace(
                        SqlDeleteQueries.ID_NAME_TAG,
                        p_id_name
                    ),
                SqlDeleteQueries.CUST_ID_TAG, p_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        
        return r_result;
    }
    
    /**
     * Deletes attachments of one entity table. With database storage the rows are deleted
     * directly. With SMB storage the files are removed first, and only the rows of successfully
     * removed files are deleted.
     */
    public int deleteAttachments(Vector p_attachment_ids, String p_entity_type) {
        int r_result = 0;
        String str_smb_attachment_string = null;
        Vector lv_smb_attachment_filenames = null;
        Vector lv_attachment_ids_to_delete = null;
        
        Vector lv_concerned_smb_attachment_ids = null;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting attachment " + p_attachment_ids + " from the database..."
        );

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "searching for attachments  " + p_attachment_ids + "..."
        );
        // we search for attachment ids, in case we have a SMB cleaning
        if(AppContext.attachmentStorage != SqlDeleteQueries.ATTACHMENT_LOCATION_DATABASE) {
            // For file storage the attachment rows are read before anything is deleted, so the
            // file names are known. ExportScope.getTypeFromTableName derives the type argument
            // from the entity table name.
            str_smb_attachment_string
                = ServiceLocator.getSelectEngine().selectAttachments(
                    ExportScope.getTypeFromTableName(p_entity_type),
                    p_entity_type,
                    p_attachment_ids,
                    AppContext.attachmentStorage+""
                );
            // File names and ids come from the same XML in the same order, so index r_rank of both
            // Vectors refers to the same attachment.
            lv_smb_attachment_filenames
                = CConversionUtils.xmlListToStringVector(
                    str_smb_attachment_string, "filename"
                );
            lv_attachment_ids_to_delete
                = CConversionUtils.xmlListToIntegerVector(
                    str_smb_attachment_string, "id"
                );
            // Collects the ids of attachments whose file was actually removed; only these rows are
            // deleted later.
            lv_concerned_smb_attachment_ids = new Vector();
        } else {
            // Database storage: the rows are deleted straight away, for example from
            // table_test_attach when p_entity_type is table_test, and the method returns here.
            r_result = this.executeDeleteStatements(
                SqlDeleteQueries.FUNCTION_DELETE,
                CSqlUtils.computeMultipleStatement(
                    SqlDeleteQueries.DELETE_DOCUMENT_BY_IDS
                        .replace(
                            SqlDeleteQueries.TABLE_NAME_TAG,
                            p_entity_type
                        ),
                    SqlDeleteQueries.ATTACHMENT_ID_TAG, p_attachment_ids, SqlDeleteQueries.SEPARATOR_LIST
                )
            );
            if(r_result < 0) {
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_ERROR_LEVEL,
                    AppContext.logLevel,
                    true,
                    SqlDeleteQueries.TAG_THREAD,
                    "couldn't delete attachment " + p_attachment_ids + "..."
                );
            }
            return r_result;
        }
        // Only SMB storage (2) has a case. Any other value reaches the default, leaving r_result
        // 0, with the lookup done but no file or row deleted.
        switch(AppContext.attachmentStorage) {
            case SqlDeleteQueries.ATTACHMENT_LOCATION_SMB : {
                int r_rank = 0;
                boolean b_can_delete = false;
                String str_filename = null;
                Integer id_attachment = null;
                CTraceUtils.trace(
                    SqlDeleteQueries.TRACE_NORMAL_LEVEL,
                    AppContext.logLevel,
                    true,
                    SqlDeleteQueries.TAG_THREAD,
                    "deleting attachments " + lv_smb_attachment_filenames + " in the SMB file system..."
                );
                for(r_rank=0; r_rank<lv_smb_attachment_filenames.size(); r_rank++) {
                    str_filename = (String)lv_smb_attachment_filenames.get(r_rank);
                    // The cast requires xmlListToIntegerVector to have produced Integer elements.
                    id_attachment = (Integer)lv_attachment_ids_to_delete.get(r_rank);
                    // Without an smbFactory the file is not removed and its id is not collected,
                    // so the row stays in the database.
                    if(AppContext.smbFactory != null) {
                        // deleteFile must return exactly 1 for the file to count as removed.
                        b_can_delete
                            = AppContext.smbFactory.deleteFile(str_filename)==1;
                        if(b_can_delete) {
                            lv_concerned_smb_attachment_ids.add(id_attachment);
                        }
                    } else {
                        CTraceUtils.trace(
                            SqlDeleteQueries.TRACE_WARNING_LEVEL,
                            AppContext.logLevel,
                            true,
                            SqlDeleteQueries.TAG_THREAD,
                            "Null samba factory!"
                        );
                    }
                }
                // Any file not removed makes the two sizes differ, and a localized configuration
                // error is shown. The rows of the files that were removed are still deleted just
                // below.
                if(lv_concerned_smb_attachment_ids.size() != lv_attachment_ids_to_delete.size()) {
                    DatabaseSetup.reportConfigError(
                        AppContext.localization.getTerm(
                            "error.title.Operation_impossible"
                        ),
                        AppContext.localization.getTerm(
                            "error.content.Smb_delete_failed"
                        ),
                        AppContext.localization.getTerm(
                            "error.content.Smb_file_system_not_available"
                        )        
                    );
                }
                // now we delete in database
                r_result
                    = this.executeDeleteStatements(
                    SqlDeleteQueries.FUNCTION_DELETE,
                    CSqlUtils.computeMultipleStatement(
                        SqlDeleteQueries.DELETE_DOCUMENT_BY_IDS
                            .replace(
                                SqlDeleteQueries.TABLE_NAME_TAG,
                                p_entity_type
                            ),
                        SqlDeleteQueries.ATTACHMENT_ID_TAG, lv_concerned_smb_attachment_ids, SqlDeleteQueries.SEPARATOR_LIST
                    )
                );
                break;
            }
            default : break;
        }
        // Logged as a failure to unreference, with the original requested ids.
        if(r_result < 0) {
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL,
                AppContext.logLevel,
                true,
                SqlDeleteQueries.TAG_THREAD,
                "couldn't unreference attachment " + p_attachment_ids + "..."
            );
        }
        return r_result;
    }
    
    /**
     * Deletes the _attach rows of the given ids whatever AppContext.attachmentStorage says; stored
     * files are never looked up or removed.
     */
    public int unreferenceAttachments(Vector p_attachment_ids, String p_entity_type) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting attachment " + p_attachment_ids + " from the database..."
        );
        r_result = this.executeDeleteStatements(
            SqlDeleteQueries.FUNCTION_DELETE,
            CSqlUtils.computeMultipleStatement(
                SqlDeleteQueries.DELETE_DOCUMENT_BY_IDS
                    .replace(
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        p_entity_type
                    ),
                SqlDeleteQueries.ATTACHMENT_ID_TAG, p_attachment_ids, SqlDeleteQueries.SEPARATOR_LIST
            )
        );
        if(r_result < 0) {
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL,
                AppContext.logLevel,
                true,
                SqlDeleteQueries.TAG_THREAD,
                "couldn't unreference attachment " + p_attachment_ids + "..."
            );
        }
        return r_result;
    }
    
    /**
     * Removes every test link of one campaign from table_test_camp; the tests themselves stay.
     */
    public int deleteCampaignTests(String p_campaign_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting campaign " + p_campaign_id + " tests..."
        );
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_CAMPAIGN
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_campaign_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the listed tests from one campaign. The campaign id is unquoted, while the tests
     * fill an IN list.
     */
    public int deleteTestsFromCampaign(Vector p_test_ids, String p_campaign_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting tests " + p_test_ids + " from campaign " + p_campaign_id + "..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_AND_MULTIPLE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_CAMPAIGN
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CAMPAIGN_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_campaign_id
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_test_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes one test from every campaign by deleting its table_test_camp rows.
     */
    public int deleteTestFromAllCampaigns(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + " from all campaigns..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_CAMPAIGN
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes both directions of a test's dependencies, rows where it depends on another test and
     * rows where another depends on it. The two counts are added, so 2 and 1 rows give 3.
     */
    public int deleteTestInnerLinks(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + " inner links..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_TEST_DEPENDENCY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_TEST_DEPENDENCY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEPENDS_FROM_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the table_test_exec rows of one test.
     */
    public int deleteTestFromAllExecutions(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + " from all test executions..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_EXECUTION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the table_exec rows of every testcase that belongs to the test, found through
     * table_case. Test 8 gives a subquery with test_id = 8.
     */
    public int deleteTestcasesOfTestFromExecutions(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + "'s testcases from all testcase executions..."
        );
        
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_TESTCASE_EXECUTIONS_OF_TEST_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TEST_ID_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the table_test_asset rows of one test.
     */
    public int deleteTestFromAllAssets(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel, 
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + " from all assets..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_ASSET
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the table_ss_test rows of one test.
     */
    public int deleteTestFromAllSelfServices(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + " from all self services..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_SELF_SERVICE_TEST
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the table_test_statement rows of one test, giving the same statement as
     * deleteTestStatements.
     */
    public int deleteTestFromAllStatements(String p_test_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + " from all statements..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_STATEMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes every table_exec row of one testcase.
     */
    public int deleteTestcaseFromAllExecutions(String p_case_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting testcase " + p_case_id + " from all testcase executions..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_EXECUTION
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CASE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_case_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes one defect from every test execution on one connector, matching conn_index and
     * defect_id.
     */
    public int deleteDefectFromAllTestExecutions(
        int p_connector_index,
        String p_defect_id
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting defect " + p_defect_id + " from all test executions..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_EXECUTION_DEFECT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_connector_index + ""
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_defect_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes one defect from every exploratory session on one connector.
     */
    public int deleteDefectFromAllExplSessions(
        int p_connector_index,
        String p_defect_id
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting defect " + p_defect_id + " from all exploratory sessions..."
        );

        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_DEFECT_EXPLORATORY
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_connector_index + ""
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_DEFECT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_defect_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes the requirement's table_req_req links from both ends. The first statement matches
     * conn_index and requirement_id, the second conn_index2 and requirement_id2, and the counts
     * are added.
     */
    public int deleteRequirementInnerLinks(
        int p_connector_index,
        String p_requirement_id
    ) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting requirement " + p_requirement_id + " inner links..."
        );

        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_REQUIREMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_connector_index + ""
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_REQUIREMENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_requirement_id
                )
        );
        r_result += this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_2_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_REQUIREMENT_REQUIREMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONN_INDEX_2
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUE_TAG,
                    p_connector_index + ""
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_REQUIREMENT_ID_2
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUE_TAG,
                    p_requirement_id
                )
        );
        
        return r_result;
    }
    
    // unlinks the requirements from their SUTs, specifications, tests and requirements (the latest tag of each link, on every connector)
    public int unlinkRequirements(Vector p_requirement_ids) {
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "unlinking requirements " + p_requirement_ids + "..."
        );
        // One ? per id, so three ids give ?,?,?. An empty Vector gives an empty IN ().
        String placeholders = String.join(",", java.util.Collections.nCopies(p_requirement_ids.size(), "?"));
        // Each pair names a link table and the column holding the requirement id. table_req_req
        // appears twice so both of its requirement columns are covered.
        String[][] links = {{"table_sut_req", "requirement_id"}, {"table_req_spec", "requirement_id"}, {"table_req_test", "requirement_id"},
            {"table_req_req", "requirement_id"}, {"table_req_req", "requirement_id2"}};
        int r_result = 0;
        for (String[] link : links) {
            // For the first pair this runs DELETE FROM table_sut_req_tag WHERE tag_id = 10 AND
            // link_id IN (SELECT link_id FROM table_sut_req WHERE requirement_id IN (?,?)). The
            // ids are bound in Vector order.
            int deleted = ServiceLocator.getThreadUtils().executePreparedUpdate("DELETE FROM " + link[0] + "_tag WHERE tag_id = 10 AND link_id IN (SELECT link_id FROM "
                + link[0] + " WHERE " + link[1] + " IN (" + placeholders + "))", p_requirement_ids.toArray());
            // The loop stops at the first failure and returns -1. Deletes already run on earlier
            // tables are not undone here.
            if (deleted < 0) {
                return -1;
            }
            // On success the result is the total of tag rows removed across the five tables.
            r_result += deleted;
        }
        return r_result;
    }

    // moves the defects out of the recycle bin back to the root folder of the defects (7)
    public int restoreBugs(Vector p_defect_ids) {
        // The defects are moved only if their folder_id currently equals AppContext.intSettingG;
        // others in the list are left untouched.
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "restoring defects " + p_defect_ids + "..."
        );
        // The ids are copied into a new Vector, so inserting the extra parameter does not alter
        // the caller's Vector.
        Vector params = new Vector(p_defect_ids);
        // Placed at index 0 so it binds the first ?, the folder_id = ? condition, ahead of the
        // defect ids.
        params.add(0, AppContext.intSettingG);
        // Defects 3 and 8 give ... WHERE folder_id = ? AND defect_id IN (?,?) with parameters
        // intSettingG, 3, 8. The updated row count or the executor's error value is returned
        // directly.
        return ServiceLocator.getThreadUtils().executePreparedUpdate("UPDATE table_def_int SET folder_id = 7 WHERE folder_id = ? AND defect_id IN ("
            + String.join(",", java.util.Collections.nCopies(p_defect_ids.size(), "?")) + ")", params.toArray());
    }

    /**
     * Deletes the executions of one campaign that no longer match a testcase of a test in that
     * campaign. Returns the deleted row count or -1.
     */
    public int deleteDeprecatedResultsOfCampaign(String p_campaign_id) {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting deprecated results from campaign " + p_campaign_id + "..."
        );
        
        // replaceAll is used because #campaign_id# appears twice, in tmp1 and in tmp2;
        // replaceFirst would leave the second one unfilled.
        r_result
            = this.executeDeleteStatement(
                SqlDeleteQueries.FUNCTION_DELETE,
                SqlDeleteQueries.DELETE_DEPRECATED_RESULTS_OF_CAMPAIGN_QUERY
                    .replaceAll(
                        CAMPAIGN_ID_TAG,
                        p_campaign_id
                    )
            );
        
        return r_result;
    }
    
    /**
     * Runs the same deprecated-result cleanup over all campaigns at once; the template has no tags
     * to fill.
     */
    public int deleteAllDeprecatedResults() {
        int r_result = 0;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting all deprecated results in the database..."
        );
        r_result
            = this.executeDeleteStatement(
                SqlDeleteQueries.FUNCTION_DELETE,
                SqlDeleteQueries.DELETE_ALL_DEPRECATED_RESULTS_QUERY
            );
        
        return r_result;
    }
    
    /**
     * List delete on table_channel by channel_id.
     */
    public int deleteChannels(Vector p_ids) {
        int r_result = 0;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting channels " + p_ids + "..."
        );
        
        r_result
            = this.executeDeleteStatement(
                SqlDeleteQueries.FUNCTION_DELETE,
                SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                    .replaceFirst(
                        SqlDeleteQueries.TABLE_NAME_TAG,
                        SqlDeleteQueries.TABLE_NAME_CHANNEL
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                        SqlDeleteQueries.REFERENCE_FIELD_CHANNEL_ID
                    )
                    .replaceFirst(
                        SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                        CConversionUtils.vectorToDelimitedString(p_ids)
                    )
            );
        
        return r_result;
    }
    
    /**
     * List delete on table_page by page_id; the page-to-content links are removed by
     * deletePageContents.
     */
    public int deletePages(Vector p_ids) {
        int r_result = 0;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting pages " + p_ids + "..."
        );
        
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_PAGE
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_PAGE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Deletes the listed contents only where they belong to the given usergroup, which fills the
     * second IN list by itself.
     */
    public int deleteContents(String p_usergroup_id, Vector p_ids) {
        int r_result = 0;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting contents " + p_ids + "..."
        );
        
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_CONTENT_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_CONTENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_CONTENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_1_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_ids)
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_USERGROUP_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_2_VALUES_TAG,
                    p_usergroup_id
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes every table_page_content row of one page; the contents themselves stay.
     */
    public int deletePageContents(String p_page_id) {
        int r_result = 0;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting page " + p_page_id + " contents..."
        );
        
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_PAGE_CONTENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_PAGE_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_page_id
                )
        );
        
        return r_result;
    }
    
    /**
     * List delete on table_statement by statement_id.
     */
    public int deleteStatements(Vector p_ids) {
        int r_result = 0;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting statements " + p_ids + "..."
        );
        
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_ALL_BY_REFERENCES_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_STATEMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_STATEMENT_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUES_TAG,
                    CConversionUtils.vectorToDelimitedString(p_ids)
                )
        );
        
        return r_result;
    }
    
    /**
     * Removes every table_test_statement row of one test.
     */
    public int deleteTestStatements(String p_test_id) {
        int r_result = 0;

        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_NORMAL_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "deleting test " + p_test_id + " statements..."
        );
        
        r_result = this.executeDeleteStatement(
            SqlDeleteQueries.FUNCTION_DELETE,
            SqlDeleteQueries.DELETE_BY_REFERENCE_QUERY
                .replaceFirst(
                    SqlDeleteQueries.TABLE_NAME_TAG,
                    SqlDeleteQueries.TABLE_NAME_TEST_STATEMENT
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_NAME_TAG,
                    SqlDeleteQueries.REFERENCE_FIELD_TEST_ID
                )
                .replaceFirst(
                    SqlDeleteQueries.REFERENCE_FIELD_VALUE_TAG,
                    p_test_id
                )
        );
        
        return r_result;
    }
    
    // runs one delete query; returns the number of deleted rows or -1 on error
    public int executeDeleteStatement(short p_function_type, String p_query) {
        int r_result = 0;
        Connection lo_connection = null;
        Statement lo_statement = null;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_PRIORITY_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_SQL_ENGINE,
            "executing query " + p_query
        );
        try {
            // The connection comes from the shared factory. It is handed back by freeConnection
            // after the try on both the success and the caught-failure paths.
            lo_connection = AppContext.connectionFactory.getConnection();
            lo_statement = lo_connection.createStatement();

            // Only FUNCTION_DELETE runs anything; any other function type leaves r_result 0
            // without sending the query.
            switch (p_function_type) {
                case SqlDeleteQueries.FUNCTION_DELETE : {
                    CTraceUtils.trace(
                        SqlDeleteQueries.TRACE_PRIORITY_LEVEL,
                        AppContext.logLevel,
                        true,
                        SqlDeleteQueries.TAG_SQL_ENGINE,
                        "executing query FUNCTION_DELETE..."
                    );
                    // executeUpdate returns the number of rows affected, so a delete that matches
                    // nothing returns 0 and still counts as success.
                    r_result = lo_statement.executeUpdate(p_query);
                    break;
                }
            }
            // A failure while closing turns the result into -1 and prompts a restart even though
            // the delete itself already ran.
            if(lo_statement != null) {
                try {
                    lo_statement.close();
                } catch (SQLException e) {
                    r_result = -1;
                    CTraceUtils.trace(
                        SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                        AppContext.logLevel,
                        true, 
                        SqlDeleteQueries.TAG_THREAD,
                        "SQLException: " + e.getMessage()
                    );
                    ConnectionRecovery.promptRestartOnSqlError();
                
                }
            }
        } catch (SQLException e) {
            // SQL errors are logged with the failing query text and give -1, without the restart
            // prompt.
            r_result = -1;
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "SQLException: " + e.getMessage()
            );
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "Query: " + p_query
            );
        } catch (Exception e) {
            // Any other exception, such as one raised while obtaining the connection, is treated
            // as a lost connection. The stack trace is printed and a restart is prompted.
            r_result = -1;
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "sql connection lost"
            );
            e.printStackTrace();
            ConnectionRecovery.promptRestartOnSqlError();
        } finally {
            // Closes the statement on every path, including after an exception; closing an already
            // closed JDBC Statement has no effect.
            if(lo_statement != null) {
                try {
                    lo_statement.close();
                } catch (SQLException e) {
                    r_result = -1;
                    CTraceUtils.trace(
                        SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                        AppContext.logLevel,
                        true, 
                        SqlDeleteQueries.TAG_THREAD,
                        "SQLException: " + e.getMessage()
                    );
                    ConnectionRecovery.promptRestartOnSqlError();
                }
            }
        }
        // If getConnection threw, lo_connection is still null when handed back here.
        AppContext.connectionFactory.freeConnection(lo_connection);
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_PRIORITY_LEVEL, 
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "result (id inserted, nb of rows inserted etc.): " + r_result
        );
        // Rows deleted, 0 for no match or an unhandled function type, or -1 on any error.
        return r_result;
    }
    
    // runs several delete queries on one statement; returns the total of deleted rows or -1 on error
    public int executeDeleteStatements(short p_function_type, Vector p_queries) {
        int r_result = 0;
        Connection lo_connection = null;
        Statement lo_statement = null;
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_PRIORITY_LEVEL,
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_SQL_ENGINE,
            "executing query " + p_queries
        );
        try {
            // One connection and one Statement serve every query in the Vector.
            lo_connection = AppContext.connectionFactory.getConnection();
            lo_statement = lo_connection.createStatement();

            switch (p_function_type) {
                case SqlDeleteQueries.FUNCTION_DELETE : {
                    CTraceUtils.trace(
                        SqlDeleteQueries.TRACE_PRIORITY_LEVEL,
                        AppContext.logLevel,
                        true,
                        SqlDeleteQueries.TAG_SQL_ENGINE,
                        "executing query FUNCTION_DELETE..."
                    );
                    // The queries run in Vector order and their counts are added. If a later one
                    // throws, the earlier ones have already been sent and the method reports -1
                    // instead of a partial total.
                    for(int i=0; i<p_queries.size(); i++) {
                        r_result += lo_statement.executeUpdate((String)p_queries.get(i));
                    }
                    break;
                }
            }
            // As in executeDeleteStatement, a close failure overrides the total with -1 and
            // prompts a restart.
            if(lo_statement != null) {
                try {
                    lo_statement.close();
                } catch (SQLException e) {
                    r_result = -1;
                    CTraceUtils.trace(
                        SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                        AppContext.logLevel,
                        true, 
                        SqlDeleteQueries.TAG_THREAD,
                        "SQLException: " + e.getMessage()
                    );
                    ConnectionRecovery.promptRestartOnSqlError();
                
                }
            }
        } catch (SQLException e) {
            // The whole Vector of queries is logged, since the failing one is not singled out.
            r_result = -1;
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "SQLException: " + e.getMessage()
            );
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "Query: " + p_queries
            );
        } catch (Exception e) {
            // Non-SQL exceptions are treated as a lost connection, as in the single-query method.
            r_result = -1;
            CTraceUtils.trace(
                SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                AppContext.logLevel,
                true, 
                SqlDeleteQueries.TAG_THREAD,
                "sql connection lost"
            );
            e.printStackTrace();
            ConnectionRecovery.promptRestartOnSqlError();
        } finally {
            // Closes again on every path; a second close of a JDBC Statement does nothing.
            if(lo_statement != null) {
                try {
                    lo_statement.close();
                } catch (SQLException e) {
                    r_result = -1;
                    CTraceUtils.trace(
                        SqlDeleteQueries.TRACE_ERROR_LEVEL, 
                        AppContext.logLevel,
                        true, 
                        SqlDeleteQueries.TAG_THREAD,
                        "SQLException: " + e.getMessage()
                    );
                    ConnectionRecovery.promptRestartOnSqlError();
                }
            }
        }
        // Hands back the connection obtained above, or null if obtaining it failed.
        AppContext.connectionFactory.freeConnection(lo_connection);
        CTraceUtils.trace(
            SqlDeleteQueries.TRACE_PRIORITY_LEVEL, 
            AppContext.logLevel,
            true,
            SqlDeleteQueries.TAG_THREAD,
            "result (id inserted, nb of rows inserted etc.): " + r_result
        );
        // Total rows deleted by all queries, 0 for an empty Vector or an unhandled function type,
        // or -1 on any error.
        return r_result;
    }
    
}
