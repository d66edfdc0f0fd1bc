package acme;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.CXmlDocumentFactory;
import org.w3c.dom.NodeList;
import java.util.List;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.utils.CUtils;
import java.util.HashMap;
import org.w3c.dom.Node;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.LongTask;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CFileUtils;
import java.io.File;
import org.w3c.dom.Document;
import com.zenrano.xapiserver.CXMLUtils;
import com.zenrano.xapiserver.CampaignSessionApi;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.io.InputStream;
import java.sql.PreparedStatement;
import javax.servlet.http.Part;
import java.io.FileInputStream;

/**
 * database helpers inserting rows and copying campaign session and schedule rows
 * 
 */
public class AttachmentManager implements ReportExportable {
    public int insertAiPurchase(String userId, String purchaseDate, String licenseKey, String packageId, String packageName, long nbCredits, long creditsBefore, long creditsAfter) {
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#, #field4_name#, #field5_name#, #field6_name#, #field7_name#, #field8_name#) VALUES (#field1_value#, #field2_value#, #field3_value#, #field4_value#, #field5_value#, #field6_value#, #field7_value#, #field8_value#)", new String[][] {{"#table_name#", SqlEscaper.escape("table_ai_purchase")},{"#field1_name#", "user_id"},{"#field2_name#", "date_purchase"},{"#field3_name#", "license_key"},{"#field4_name#", "package_id"},{"#field5_name#", "package_name"},{"#field6_name#", "nb_credits"},{"#field7_name#", "credits_before"},{"#field8_name#", "credits_after"},{"#field1_value#", sqlNumber(userId)},{"#field2_value#", "'" + SqlEscaper.escape(purchaseDate) + "'"},{"#field3_value#", "'" + SqlEscaper.escape(licenseKey) + "'"},{"#field4_value#", "'" + SqlEscaper.escape(packageId) + "'"},{"#field5_value#", "'" + SqlEscaper.escape(packageName) + "'"},{"#field6_value#", "" + nbCredits},{"#field7_value#", "" + creditsBefore},{"#field8_value#", "" + creditsAfter}});
        return executeSQLQuery((short) 1, statement, "ai_purchase_id");
    }

    /**
     * inserts the ai credit row
     * @param credits the value stored in the credits column
     */
    public int insertAiCredit(String credits) {
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name# (#field1_name#, #field2_name#) VALUES (#field1_value#, #field2_value#)", new String[][] {{"#table_name#", SqlEscaper.escape("table_ai_credit")},{"#field1_name#", "ai_credit_id"},{"#field2_name#", "credits"},{"#field1_value#", "1"},{"#field2_value#", "'" + SqlEscaper.escape(credits) + "'"}});
        return executeSQLQuery((short) 1, statement, "ai_credit_id");
    }

    /**
     * generic function to copy a row into the same table under another ID
     * 
     * @param tableName
     *            the name of the table the row to be copied is located into
     * @param sqlRequestClause
     *            the columns to copy
     * @param idSeedName
     *            the name of column corresponding to the ID
     * @param sourceId
     *            the ID corresponding to the row to be copied
     * @param targetId
     *            the ID written into the ID column of the copy
     * @return the result of the insertion, -1 on failure
     */
    public int copyEntry(String tableName, String sqlRequestClause, String idSeedName, int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying entry from " + tableName + " with id " + sourceId + " to " + targetId + "...");
        return this.executeSQLQuery((short) 1, "INSERT INTO " + tableName + "(" + sqlRequestClause + ") SELECT " + sqlRequestClause.replace(idSeedName, "'" + targetId + "'") + " FROM " + tableName + " WHERE " + idSeedName + " = " + sourceId, null);
    }

    /**
     * generic function to copy a row into the same table under another ID, replacing one more column
     * 
     * @param tableName
     *            the name of the table the row to be copied is located into
     * @param sqlRequestClause
     *            the columns to copy
     * @param idSeedName
     *            the name of column corresponding to the ID
     * @param sourceId
     *            the ID corresponding to the row to be copied
     * @param targetId
     *            the ID written into the ID column of the copy
     * @param nameSeedName
     *            the column whose value is replaced in the copy
     * @param nameSeedReplacement
     *            the value written into that column
     * @return the result of the insertion, -1 on failure
     */
    public int copyEntryReplacing(String tableName, String sqlRequestClause, String idSeedName, int sourceId, int targetId, String nameSeedName, String nameSeedReplacement) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying entry from " + tableName + " with id " + sourceId + " to " + targetId + "...");
        return this.executeSQLQuery((short) 1, "INSERT INTO " + tableName + "(" + sqlRequestClause + ") SELECT " + sqlRequestClause.replace(idSeedName, "'" + targetId + "'").replace(nameSeedName, nameSeedReplacement) + " FROM " + tableName + " WHERE " + idSeedName + " = " + sourceId, null);
    }

    public int copyEntryWithSeeds(String tableName, String sqlRequestClause, String idSeedName, int sourceId, Hashtable seedsAndReplacements, String fieldWhereToInsert) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying entry from " + tableName + " with id " + sourceId + "...");
        String selectStatement = "SELECT " + sqlRequestClause;
        for (String seed : (Set<String>) seedsAndReplacements.keySet()) {
            // whole column names only: the seed "status" must not replace a part of "campaign_session_status"
            selectStatement = selectStatement.replaceAll("\\b" + java.util.regex.Pattern.quote(seed) + "\\b", java.util.regex.Matcher.quoteReplacement((String) seedsAndReplacements.get(seed)));
        }
        return this.executeSQLQuery((short) 1, "INSERT INTO " + tableName + "(" + sqlRequestClause + ") " + selectStatement + " FROM " + tableName + " WHERE " + idSeedName + " = " + sourceId, fieldWhereToInsert);
    }

    /**
     * copies a row from table_sess table
     * 
     * @param sourceId
     *            the ID of the row to be copied
     * @param seedsAndReplacements
     *            replacements to be performed on the SQL request for each seed
     * @return the result of the insertion, -1 otherwise
     */
    public int copyCampaignSession(int sourceId, Hashtable seedsAndReplacements) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying campaign session details from " + sourceId + "...");
        int targetId = ServiceLocator.getAttachmentManager().copyEntryWithSeeds("table_sess", "user_id, campaign_id, sut_id, campaign_session_name, campaign_session_startDate, campaign_session_stopDate, campaign_session_status, schedule_id, introduction, conclusion, on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick, locked, context", "campaign_session_id", sourceId, seedsAndReplacements, "campaign_session_id");
        if (targetId == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return targetId;
    }

    /**
     * copies the agents of a campaign session, with their status set to 1
     * @param sourceId
     * @param targetId
     */
    public int copySessionAgents(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying agents from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntryReplacing("table_sess_agent_status", "campaign_session_id, agent_id, campaign_session_agent_status", "campaign_session_id", sourceId, targetId, "campaign_session_agent_status", "1");
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionConfigurations(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying configuration from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_conf", "campaign_session_id, conf_id, category_id", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionBooleanAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying boolean attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_attr_boolean", "campaign_session_id, test_id, attr_boolean_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionIntegerAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying integer attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_attr_integer", "campaign_session_id, test_id, attr_integer_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionStringAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying string attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_attr_string", "campaign_session_id, test_id, attr_string_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionBooleanParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying boolean params from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_param_boolean", "campaign_session_id, param_boolean_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionIntegerParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying integer params from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_param_integer", "campaign_session_id, param_integer_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionStringParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying string params from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_param_string", "campaign_session_id, param_string_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionAssets(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying assets from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_asset", "campaign_session_id, asset_id", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionCcEmails(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying ccemails from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sess_ccemails", "campaign_session_id, user_id", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyTestDefects(int sourceCampaign, int targetCampaign, int targetTestInstance, Vector resultIdsToImport) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying test defects from " + sourceCampaign + " to " + targetCampaign + " (instance " + targetTestInstance + ")...");
        int result = executeSQLQuery((short) 1, ("INSERT INTO table_test_exec_def (defect_id, test_exec_id, conn_index) SELECT DISTINCT table_test_exec_def.defect_id, dst_exec.test_exec_id, table_test_exec_def.conn_index FROM table_test_exec_def, table_test_exec src_exec, table_test_exec dst_exec WHERE src_exec.campaign_session_id=#source_campaign_session_id# AND src_exec.test_exec_id=table_test_exec_def.test_exec_id AND dst_exec.campaign_session_id=#destination_campaign_session_id# AND dst_exec.instance_id=#target_instance_id# AND dst_exec.test_id=src_exec.test_id AND src_exec.test_id IN (     SELECT table_case.test_id     FROM table_exec, table_instance, table_case     WHERE table_exec.campaign_session_id=#source_campaign_session_id#     AND table_exec.instance_id=table_instance.instance_id     AND instance_index=0     AND table_exec.case_id=table_case.case_id     AND #results_to_keep#     )").replaceAll("#source_campaign_session_id#", "" + sourceCampaign).replaceFirst("#destination_campaign_session_id#", "" + targetCampaign).replaceFirst("#target_instance_id#", "" + targetTestInstance).replaceFirst("#results_to_keep#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType,
                resultIdsToImport, "testcase_exec_result")), null);
        
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    /**
     * copies a row from table_sch table
     * 
     * @param sourceId
     *            the ID of the row to be copied
     * @param seedsAndReplacements
     *            replacements to be performed on the SQL request for each seed
     * @return the result of the insertion, -1 otherwise
     */
    public int copySchedule(int sourceId, Hashtable seedsAndReplacements) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying schedule details from " + sourceId + "...");
        int targetId = ServiceLocator.getAttachmentManager().copyEntryWithSeeds("table_sch", "user_id, campaign_id, sut_id, schedule_name, schedule_description, schedule_nextStartDate, schedule_enabled, schedule_every, schedule_at, on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick", "schedule_id", sourceId, seedsAndReplacements, "schedule_id");
        if (targetId == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return targetId;
    }

    public int copyScheduleConfigurations(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying configuration from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_conf", "schedule_id, conf_id, category_id", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleBooleanAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying boolean attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_attr_boolean", "schedule_id, test_id, attr_boolean_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleIntegerAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying integer attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_attr_integer", "schedule_id, test_id, attr_integer_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleStringAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying string attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_attr_string", "schedule_id, test_id, attr_string_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleBooleanParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying boolean params from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_param_boolean", "schedule_id, param_boolean_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleIntegerParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying integer params from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_param_integer", "schedule_id, param_integer_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleStringParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying string params from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_param_string", "schedule_id, param_string_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleCcEmails(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying ccemails from " + sourceId + " to " + targetId + "...");
        int result = ServiceLocator.getAttachmentManager().copyEntry("table_sch_ccemails", "schedule_id, user_id", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    /**
     * inserts a new tree filter
     * 
     * @param filterDescription
     *            the description for the filter to be generated
     * @param filterData
     *            the filter data
     * @param treeType
     *            the type of tree the filter applies to
     * @param scope
     *            the scope of the filter
     * @param userGroupId
     *            the id of the user group
     * @param userId
     *            the id of the user
     */
    public int insertTreeFilter(String filterDescription, String filterData, String treeType, String scope, String userGroupId, String userId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting tree filter " + filterDescription + "...");
        String statement = CSqlUtils.computeStatement("INSERT INTO table_filter_tree (filter_description, filter_data, tree_type, scope, usergroup_id, user_id) VALUES (#filter_description#, #filter_data#, #tree_type#, #scope#, #usergroup_id#, #user_id#)", new String[][] {{"#filter_description#", "'" + SqlEscaper.escape(filterDescription) + "'"},{"#filter_data#", "'" + SqlEscaper.escape(filterData) + "'"},{"#tree_type#", sqlNumber(treeType)},{"#scope#", sqlNumber(scope)},{"#usergroup_id#", sqlNumber(userGroupId)},{"#user_id#", sqlNumber(userId)}});
        return executeSQLQuery((short) 1, statement, "filter_id");
    }

    /**
     * inserts a tag in the table_tag table, dated now
     * 
     * @param tagName
     *            the value of the tag
     * @param userId
     *            the id of the user submitting the tag
     */
    public int insertTag(String tagName, String userId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting timetag " + tagName + "...");
        Calendar now = CCalendarUtils.getTimezonedInstance();
        String statement = CSqlUtils.computeStatement("INSERT INTO table_tag (tag_name, creation_date, submitter_id) VALUES (#tag_name#, #creation_date#, #submitter_id#)", new String[][] {{"#tag_name#", "'" + SqlEscaper.escape(tagName) + "'"},{"#creation_date#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(now), AppContext.databaseType)},{"#submitter_id#", sqlNumber(userId)}});
        return executeSQLQuery((short) 1, statement, "tag_id");
    }

    /**
     * applies the given tag to every content and link row carrying the latest tag
     * 
     * @param tagId
     *            the id of the tag to apply
     * @return true if successful, false otherwise
     */
    public boolean applyTagToLatest(String tagId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "applying timetag " + tagId + " to all the latest contents and links...");
        // for each tagged table, duplicates the rows carrying the latest tag (id 10) with the given tag
        String[][] tableToTagArray = {{"table_sut_data_tag", "data_id"},{"table_req_int_data_tag", "data_id"},{"table_spec_data_tag", "data_id"},{"table_test_data_tag", "data_id"},{"table_case_data_tag", "data_id"},{"table_rcase_data_tag", "data_id"},{"table_def_int_data_tag", "data_id"},{"table_expl_data_tag", "data_id"},{"table_sqlreport_data_tag", "data_id"},{"table_asset_data_tag", "data_id"},{"table_camp_attach_data_tag", "data_id"},{"table_case_attach_data_tag", "data_id"},{"table_exec_attach_data_tag", "data_id"},{"table_category_attach_data_tag", "data_id"},{"table_company_attach_data_tag", "data_id"},{"table_def_int_attach_data_tag", "data_id"},{"table_expl_attach_data_tag", "data_id"},{"table_folder_attach_data_tag", "data_id"},{"table_project_attach_data_tag", "data_id"},{"table_req_int_attach_data_tag", "data_id"},{"table_sess_attach_data_tag", "data_id"},{"table_spec_attach_data_tag", "data_id"},{"table_sprint_attach_data_tag", "data_id"},{"table_sut_attach_data_tag", "data_id"},{"table_task_attach_data_tag", "data_id"},{"table_test_attach_data_tag", "data_id"},{"table_asset_attach_data_tag", "data_id"},{"table_sut_req_tag", "link_id"},{"table_req_spec_tag", "link_id"},{"table_req_test_tag", "link_id"},{"table_spec_test_tag", "link_id"},{"table_req_req_tag", "link_id"},{"table_spec_spec_tag", "link_id"},{"table_test_asset_tag", "link_id"},{"table_sess_asset_tag", "link_id"}};
        String statement;
        for (String[] element : tableToTagArray) {
            statement = CSqlUtils.computeStatement("INSERT INTO #table_name# (#field_name#, tag_id) SELECT #field_name#, #tag_id# FROM #table_name# WHERE tag_id=#latest_tag_id#", new String[][] { {"#table_name#", element[0]},{"#field_name#", element[1]},{"#tag_id#", sqlNumber(tagId)},{"#latest_tag_id#", "10"} });
            if (executeSQLQuery((short) 1, statement, null) < 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't apply timetag " + tagId + " on " + element[0]);
                return false;
            }
        }
        return true;
    }

    /**
     * links the selected timetag to the given attachment revision
     * 
     * @param tableName
     *            the prefix of the attachment tables
     * @param currentAttachmentId
     *            the id associated to that attachment
     * @param revisionNumber
     *            the revision number of the attachment
     * @param tagId
     *            the id of the tag to associate to the attachment
     */
    public int insertAttachmentTag(String tableName, String currentAttachmentId, String revisionNumber, String tagId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting timetag " + (String) AppContext.tagNames.get(Integer.valueOf(Integer.parseInt(tagId))) + " to the attachment " + currentAttachmentId + " revision " + revisionNumber + "...");
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name#_attach_data_tag (data_id, tag_id) SELECT data_id, #tag_id# FROM #table_name#_attach_data WHERE attachment_id=#attachment_id# AND revision=#revision#", new String[][] { {"#table_name#", tableName}, {"#attachment_id#", sqlNumber(currentAttachmentId)}, {"#revision#", sqlNumber(revisionNumber)}, {"#tag_id#", sqlNumber(tagId)}});
        return executeSQLQuery((short) 1, statement, null);
    }

    /**
     * links the selected timetag to the given data id
     * 
     * @param tableName
     *            the prefix of the data tag table
     * @param dataId
     *            the id associated to that data
     * @param tagId
     *            the id of the tag to associate to the data id
     */
    public int insertDataTag(String tableName, String dataId, String tagId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting timetag " + (String) AppContext.tagNames.get(Integer.valueOf(Integer.parseInt(tagId))) + " to data_id=" + dataId + " on " + tableName + "...");
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name#_data_tag (data_id, tag_id) VALUES (#data_id#, #tag_id#)", new String[][] { {"#table_name#", tableName}, {"#data_id#", sqlNumber(dataId)}, {"#tag_id#", sqlNumber(tagId)}});
        return executeSQLQuery((short) 1, statement, null);
    }

    /**
     * renders a numeric value as an SQL literal, NULL when absent
     */
    private static String sqlNumber(String value) {
        if (value == null || value.trim().equalsIgnoreCase("null")) {
            return "NULL";
        }
        return String.valueOf(Long.parseLong(value.trim()));
    }

    /**
     * INSERT TIME TAGS
     *------------------------------------------------------------*
     * Description :    Attaches a timetag to a data record.
     */

    public int insertTimetag(String tableName,
                             String recordId,
                             String tagId) {

        //   Trace
        CTraceUtils.trace((short) 3,
                AppContext.logLevel,true,
                "[thread utils  ]  ",
                "inserting timetag " +
                (String)AppContext.tagNames.get(Integer.parseInt(tagId)) +
                " to data_id="+recordId+" on "+tableName+"...");
        
        String statement = CSqlUtils.computeStatement(
                "INSERT INTO #table_name#_data_tag " +
                "(data_id, tag_id) " +
                "VALUES " +
                "(#data_id#, #tag_id#)",
                new String[][]{
                    {"#table_name#", tableName},
                    {"#data_id#", recordId},
                    {"#tag_id#", tagId}
                });
        return executeSQLQuery((short) 1, statement, null, true, true);
    }

    //   -   Handlers

    public int linkSut(String recordId,
                       String tagId) {
        return insertDataTag("table_sut", recordId, tagId);
    }

    public int linkRequirement(String recordId,
                               String tagId) {
        return insertDataTag("table_req_int", recordId, tagId);
    }

    public int linkSpec(String recordId,
                        String tagId) {
        return insertDataTag("table_spec", recordId, tagId);
    }

    public int linkTest(String recordId,
                        String tagId) {
        return insertDataTag("table_test", recordId, tagId);
    }

    public int linkDefect(String recordId,
                          String tagId) {
        return insertDataTag("table_def_int", recordId, tagId);
    }

    public int linkExpl(String recordId,
                        String tagId) {
        return insertDataTag("table_expl", recordId, tagId);
    }

    public int linkSqlReport(String recordId,
                             String tagId) {
        return insertDataTag("table_sqlreport", recordId, tagId);
    }

    public int linkAsset(String recordId,
                         String tagId) {
        return insertDataTag("table_asset", recordId, tagId);
    }

    public int linkCase(String recordId,
                        String tagId) {
        return insertTimetag("table_case", recordId, tagId);
    }

    public int linkRcase(String recordId,
                         String tagId) {
        return insertTimetag("table_rcase", recordId, tagId);
    }

    /**
     * MOVE TIME TAGS
     *------------------------------------------------------------*
     * Description :    Moves the LATEST timetag (tag 10) to another data record.
     */

    /**
     * Description : Clears the LATEST timetag from the records of the given identity
     * and puts it on the given data record.
     * @param tableName
     * @param idFieldName name of the identity column
     * @param recordId value of the identity column
     * @param dataId data record receiving the timetag
     */
    public int moveTimetag(String tableName, String idFieldName, String recordId, String dataId) {

        //   Trace
        CTraceUtils.trace((short) 3,
                AppContext.logLevel,true,
                "[thread utils  ]  ",
                "moving timetag LATEST to data_id="+dataId+" for "+idFieldName+"="+recordId+"...");

        //   Clear the LATEST timetag of this identity.
        ServiceLocator.getSqlDeleteQueries().deleteLatestTimetagDataByReference(tableName, idFieldName, recordId);
        
        //   Mark the data record with the LATEST timetag.
        return insertDataTag(tableName, dataId, "10");
    }

    //   -   Handlers

    public int moveSutTimetag(String recordId,
                              String dataId) {
        return moveTimetag("table_sut", "sut_id", recordId, dataId);
    }
    public int moveRequirementTimetag(String recordId,
                                      String dataId) {
        return moveTimetag("table_req_int", "requirement_id", recordId, dataId);
    }

    public int moveSpecTimetag(String recordId,
                               String dataId) {
        return moveTimetag("table_spec", "specification_id", recordId, dataId);
    }

    public int moveTestTimetag(String recordId,
                               String dataId) {
        return moveTimetag("table_test", "test_id", recordId, dataId);
    }

    public int moveDefectTimetag(String recordId,
                                 String dataId) {
        return moveTimetag("table_def_int", "defect_id", recordId, dataId);
    }

    public int moveExplTimetag(String recordId,
                               String dataId) {
        return moveTimetag("table_expl", "expl_id", recordId, dataId);
    }

    public int moveSqlReportTimetag(String recordId,
                                    String dataId) {
        return moveTimetag("table_sqlreport", "sqlreport_id", recordId, dataId);
    }

    public int moveAssetTimetag(String recordId,
                                String dataId) {
        return moveTimetag("table_asset", "asset_id", recordId, dataId);
    }

    public int moveCaseTimetag(String caseId, String dataId) {

        //   Trace
        CTraceUtils.trace((short) 3,
                AppContext.logLevel,true,
                "[thread utils  ]  ",
                "moving timetag LATEST to data_id="+dataId+" for case_id="+caseId+"...");

        //   Clear the LATEST timetag of this case.
        ServiceLocator.getSqlDeleteQueries().deleteLatestTimetagsByCaseId(caseId);
        
        //   Mark the data record with the LATEST timetag.
        return insertDataTag("table_case", dataId, "10");
    }

    public int moveRcaseTimetag(String rcaseId, String dataId) {

        //   Trace
        CTraceUtils.trace((short) 3,
                AppContext.logLevel,true,
                "[thread utils  ]  ",
                "moving timetag LATEST to data_id="+dataId+" for rcase_id="+rcaseId+"...");

        //   Clear the LATEST timetag of this rcase.
        ServiceLocator.getSqlDeleteQueries().deleteLatestTimetagsByRcaseId(rcaseId);
        
        //   Mark the data record with the LATEST timetag.
        return insertDataTag("table_rcase", dataId, "10");
    }

    /**
     *------------------------------------------------------------
     *                      LINK
     *------------------------------------------------------------
     * Description :    Links target ids to a reference record, skipping existing links,
     *                  and tags the links as LATEST.
     */
    public int addLinks(String linkTableName,
                        String targetTableName,
                        String referenceFieldName,
                        String referenceFieldValue,
                        String targetFieldName,
                        Vector targetFieldsValue) {

        //   With a target table the ids are filtered through it; without one they are inserted as literals
        if (targetTableName != null) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
            int insert_result = -1;
            if (targetFieldsValue.size() > 0) {

                String statement = CSqlUtils.computeStatement(
                    "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#) " +
                    "SELECT #reference_field_value#, lid " +
                    "FROM (       SELECT #target_field_name# AS lid      FROM #target_table_name#       WHERE #target_fields_value#      ) tmp_left      " +
                    "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#      ) tmp_right      " +
                    "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL",
                    new String[][]{
                        {"#link_table_name#", linkTableName},
                        {"#target_table_name#", targetTableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", referenceFieldValue},
                        {"#target_field_name#", targetFieldName},
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, targetFieldsValue, targetFieldName, false)}
                    }
                );
                
                Vector statements = new Vector();
                statements.add(statement);
                insert_result = executeSQLBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
                }
                if (insert_result < 0) return insert_result;

                //   Tag the links as LATEST.
                String statement2 = CSqlUtils.computeStatement(
                    "INSERT INTO #link_table_name#_tag " +
                    "(link_id, tag_id) " +
                    "SELECT " +
                    "link_id, " +
                    "10 " +
                    "FROM " +
                    "#link_table_name# " +
                    "WHERE " +
                    "#reference_field_name# = #reference_field_value# " +
                    "AND " + 
                    "#target_fields_value#",
                    new String[][]{
                        {"#link_table_name#", linkTableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", referenceFieldValue},
                        {"#target_field_name#", targetFieldName},
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, targetFieldsValue, targetFieldName, false)}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement2);
                insert_result = executeSQLBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
                }
            }
            return targetFieldsValue.size();
        }
        else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
            int insert_result = -1;
            if (targetFieldsValue.size() > 0) {
            Vector statements = new Vector();

            //   Apply a different insert statement based on the database type
                if (AppContext.databaseType != 1 && AppContext.databaseType != 4) {
                    if (AppContext.databaseType == 2) {
                        statements = CSqlUtils.computeMultipleStatement(
                            ("INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#) " +
                            "SELECT #reference_field_value#, lid " +
                            "FROM ( #LOOP_START# SELECT #target_fields_value# AS lid FROM DUAL #LOOP_STOP#     ) tmp_left      " +
                            "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#      ) tmp_right      " +
                            "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL")
                                .replaceAll("#link_table_name#", linkTableName)
                                .replaceAll("#reference_field_name#", referenceFieldName)
                                .replaceAll("#target_field_name#", targetFieldName)
                                .replaceAll("#reference_field_value#", referenceFieldValue),
                            "#target_fields_value#",
                            targetFieldsValue,
                            "UNION ALL"
                        );
                    }
                    else if (AppContext.databaseType == 3) {
                        statements = CSqlUtils.computeMultipleStatement(
                            ("INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#) " +
                            "SELECT #reference_field_value#, lid " +
                            "FROM ( #LOOP_START# SELECT #target_fields_value# AS lid #LOOP_STOP#     ) tmp_left      " +
                            "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#      ) tmp_right      " +
                            "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL")
                                .replaceAll("#link_table_name#", linkTableName)
                                .replaceAll("#reference_field_name#", referenceFieldName)
                                .replaceAll("#target_field_name#", targetFieldName)
                                .replaceAll("#reference_field_value#", referenceFieldValue),
                            "#target_fields_value#",
                            targetFieldsValue,
                            "UNION ALL"
                        );
                    }
                }
                else {
                    statements = CSqlUtils.computeMultipleStatement(
                        ("INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#) " +
                        "SELECT #reference_field_value#, lid " +
                        "FROM ( #LOOP_START# SELECT #target_fields_value# AS lid #LOOP_STOP#     ) tmp_left      " +
                        "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#      ) tmp_right      " +
                        "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL")
                            .replaceAll("#link_table_name#", linkTableName)
                            .replaceAll("#reference_field_name#", referenceFieldName)
                            .replaceAll("#target_field_name#", targetFieldName)
                            .replaceAll("#reference_field_value#", referenceFieldValue),
                        "#target_fields_value#",
                        targetFieldsValue,
                        "UNION"
                    );
                }
                insert_result = executeSQLBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
                }
                if (insert_result < 0) return insert_result;

                //   Tag the links as LATEST.
                String statement = CSqlUtils.computeStatement(
                    "INSERT INTO #link_table_name#_tag " +
                    "(link_id, tag_id) " +
                    "SELECT " +
                    "link_id, " +
                    "10 " +
                    "FROM " +
                    "#link_table_name# " +
                    "WHERE " +
                    "#reference_field_name# = #reference_field_value# " +
                    "AND " + 
                    "#target_fields_value#",
                    new String[][]{
                        {"#link_table_name#", linkTableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", referenceFieldValue},
                        {"#target_field_name#", targetFieldName},
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, targetFieldsValue, targetFieldName, false)}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement);
                insert_result = executeSQLBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
                }
            }
            return targetFieldsValue.size();
        }
    }


    /**
     *------------------------------------------------------------
     *                      ADD INDEXED LINKS
     *------------------------------------------------------------
     * Description :    Same as addLinks, with an extra index column that is set on the
     *                  new links and part of the duplicate check.
     */
    public int addIndexedLinks(String indexFieldName,
                               String indexFieldValue,
                               String linkTableName,
                               String targetTableName,
                               String referenceFieldName,
                               String referenceFieldValue,
                               String targetFieldName,
                               Vector targetFieldsValue) {

        //   With a target table the ids are filtered through it; without one they are inserted as literals
        if (targetTableName != null) {
            CTraceUtils.trace((short) 3,AppContext.logLevel, true, "[thread utils  ]  ", "affecting add "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
            int insert_result = -1;
            if (targetFieldsValue.size() > 0) {

                String statement = CSqlUtils.computeStatement(
                    "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name#) " +
                    "SELECT #reference_field_value#, lid, #index_field_value# " +
                    "FROM (       SELECT #target_field_name# AS lid      FROM #target_table_name#       WHERE #target_fields_value#      ) tmp_left      " +
                    "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#       AND #index_field_name# = #index_field_value#      ) tmp_right      " +
                    "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL",
                    new String[][]{
                        {"#link_table_name#", linkTableName},
                        {"#target_table_name#", targetTableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", referenceFieldValue},
                        {"#target_field_name#", targetFieldName},
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, targetFieldsValue, targetFieldName, false)},
                        {"#index_field_name#", indexFieldName},
                        {"#index_field_value#", indexFieldValue}
                    }
                );
                Vector statements = new Vector();
                statements.add(statement);
                insert_result = executeSQLBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
                }
                if (insert_result < 0) return insert_result;

                //   Tag the links as LATEST.
                String statement2 = CSqlUtils.computeStatement(
                    "INSERT INTO #link_table_name#_tag " +
                    "(link_id, tag_id) " +
                    "SELECT " +
                    "link_id, " +
                    "10 " +
                    "FROM " +
                    "#link_table_name# " +
                    "WHERE " +
                    "#reference_field_name# = #reference_field_value# " +
                    "AND " +
                    "#index_field_name# = #index_field_value# " +
                    "AND " + 
                    "#target_fields_value#",
                    new String[][]{
                        {"#link_table_name#", linkTableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", referenceFieldValue},
                        {"#target_field_name#", targetFieldName},
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, targetFieldsValue, targetFieldName, false)},
                        {"#index_field_name#", indexFieldName},
                        {"#index_field_value#", indexFieldValue}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement2);
                insert_result = executeSQLBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
                }
            }
            return targetFieldsValue.size();
        }
        else {
            CTraceUtils.trace((short) 3,AppContext.logLevel, true, "[thread utils  ]  ", "affecting add external "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
            int insert_result = -1;
            if (targetFieldsValue.size() > 0) {
            Vector statements = new Vector();

            //   Apply a different insert statement based on the database type
                if (AppContext.databaseType != 1 && AppContext.databaseType != 4) {
                    if (AppContext.databaseType == 2) {
                        statements = CSqlUtils.computeMultipleStatement(
                            ("INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name#) " +
                            "SELECT #reference_field_value#, lid, #index_field_value# " +
                            "FROM ( #LOOP_START# SELECT #target_fields_value# AS lid FROM DUAL #LOOP_STOP#     ) tmp_left      " +
                            "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#       AND #index_field_name# = #index_field_value#      ) tmp_right      " +
                            "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL")
                                .replaceAll("#link_table_name#", linkTableName)
                                .replaceAll("#reference_field_name#", referenceFieldName)
                                .replaceAll("#target_field_name#", targetFieldName)
                                .replaceAll("#reference_field_value#", referenceFieldValue)
                                .replaceAll("#index_field_name#", indexFieldName)
                                .replaceAll("#index_field_value#", indexFieldValue),
                            "#target_fields_value#",
                            targetFieldsValue,
                            "UNION ALL"
                        );
                    }
                    else if (AppContext.databaseType == 3) {
                        statements = CSqlUtils.computeMultipleStatement(
                            ("INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name#) " +
                            "SELECT #reference_field_value#, lid, #index_field_value# " +
                            "FROM ( #LOOP_START# SELECT #target_fields_value# AS lid #LOOP_STOP#     ) tmp_left      " +
                            "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#       AND #index_field_name# = #index_field_value#      ) tmp_right      " +
                            "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL")
                                .replaceAll("#link_table_name#", linkTableName)
                                .replaceAll("#reference_field_name#", referenceFieldName)
                                .replaceAll("#target_field_name#", targetFieldName)
                                .replaceAll("#reference_field_value#", referenceFieldValue)
                                .replaceAll("#index_field_name#", indexFieldName)
                                .replaceAll("#index_field_value#", indexFieldValue),
                            "#target_fields_value#",
                            targetFieldsValue,
                            "UNION ALL"
                        );
                    }
                }
                else {
                    statements = CSqlUtils.computeMultipleStatement(
                        ("INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name#) " +
                        "SELECT #reference_field_value#, lid, #index_field_value# " +
                        "FROM ( #LOOP_START# SELECT #target_fields_value# AS lid #LOOP_STOP#     ) tmp_left      " +
                        "LEFT JOIN      (       SELECT #target_field_name# AS rid      FROM #link_table_name#       WHERE #reference_field_name# = #reference_field_value#       AND #index_field_name# = #index_field_value#      ) tmp_right      " +
                        "ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL")
                            .replaceAll("#link_table_name#", linkTableName)
                            .replaceAll("#reference_field_name#", referenceFieldName)
                            .replaceAll("#target_field_name#", targetFieldName)
                            .replaceAll("#reference_field_value#", referenceFieldValue)
                            .replaceAll("#index_field_name#", indexFieldName)
                            .replaceAll("#index_field_value#", indexFieldValue),
                        "#target_fields_value#",
                        targetFieldsValue,
                        "UNION"
                    );
                }
                insert_result = executeSQLBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
                }
                if (insert_result < 0) return insert_result;

                //   Tag the links as LATEST.
                String statement = CSqlUtils.computeStatement(
                    "INSERT INTO #link_table_name#_tag " +
                    "(link_id, tag_id) " +
                    "SELECT " +
                    "link_id, " +
                    "10 " +
                    "FROM " +
                    "#link_table_name# " +
                    "WHERE " +
                    "#reference_field_name# = #reference_field_value# " +
                    "AND " +
                    "#index_field_name# = #index_field_value# " +
                    "AND " + 
                    "#target_fields_value#",
                    new String[][]{
                        {"#link_table_name#", linkTableName},
                        {"#reference_field_name#", referenceFieldName},
                        {"#reference_field_value#", referenceFieldValue},
                        {"#target_field_name#", targetFieldName},
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, targetFieldsValue, targetFieldName, false)},
                        {"#index_field_name#", indexFieldName},
                        {"#index_field_value#", indexFieldValue}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement);
                insert_result = executeSQLBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
                }
            }
            return targetFieldsValue.size();
        }
    }

	
	public int insertLinks(String index_field_name1, String index_field_value1, String index_field_name2, String index_field_value2, 
			String link_table_name, String target_table_name, 
			String reference_field_name, String reference_field_value, 
			String target_field_name, Vector target_fields_value)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add "+target_field_name+"="+target_fields_value+" to "+reference_field_name+"="+reference_field_value+"...");
		int result_sql = -1;
		if (target_fields_value.size() > 0)
		{
			if (target_table_name != null)
			{
				Vector sql_instructions = new Vector();
				// only the links that do not exist yet are inserted
				String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
				"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
				"FROM (" +
				"       SELECT #target_field_name# AS lid" +
				"      FROM #target_table_name#" +
				"       WHERE #target_fields_value#" +
				"      ) tmp_left" +
				"      LEFT JOIN" +
				"      (" +
				"       SELECT #target_field_name# AS rid" +
				"      FROM #link_table_name#" +
				"       WHERE #reference_field_name# = #reference_field_value#" +
				"       AND #index_field_name1# = #index_field_value1#" +
				"       AND #index_field_name2# = #index_field_value2#" +
				"      ) tmp_right" +
				"      ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
				sql_instruction = CSqlUtils.computeStatement(sql_instruction, new String[][]{
						{"#link_table_name#", link_table_name},
						{"#target_table_name#", target_table_name},
						{"#reference_field_name#", reference_field_name},
						{"#reference_field_value#", reference_field_value},
						{"#target_field_name#", target_field_name},
						{"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, target_fields_value, target_field_name, false)},
						{"#index_field_name1#", index_field_name1},
						{"#index_field_value1#", index_field_value1},
						{"#index_field_name2#", index_field_name2},
						{"#index_field_value2#", index_field_value2}
				});
				sql_instructions.add(sql_instruction);
				result_sql = executeSQLBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = "+result_sql);
				}
				if (result_sql < 0)
					return result_sql;
				sql_instruction = "INSERT INTO #link_table_name#_tag (link_id, tag_id) " +
				"SELECT link_id, 10 " +
				"FROM #link_table_name# " +
				"WHERE #reference_field_name# = #reference_field_value# " +
				"AND #target_fields_value#";
				sql_instruction = CSqlUtils.computeStatement(sql_instruction, new String[][]{
						{"#link_table_name#", link_table_name},
						{"#reference_field_name#", reference_field_name},
						{"#reference_field_value#", reference_field_value},
						{"#target_field_name#", target_field_name},
						{"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, target_fields_value, target_field_name, false)}
				});
				sql_instructions = new Vector();
				sql_instructions.add(sql_instruction);
				result_sql = executeSQLBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = "+result_sql);
				}
			}
			else
			{
				Vector sql_instructions = new Vector();
				// the target ids are listed as one SELECT each, merged in the dialect of the database
				if ((AppContext.databaseType != 1) && (AppContext.databaseType != 4))
				{
					if (AppContext.databaseType == 2)
					{
						String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
						"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
						"FROM ( #LOOP_START# " +
						"SELECT #target_fields_value# AS lid " +
						"FROM DUAL #LOOP_STOP#" +
						"     ) tmp_left " +
						"     LEFT JOIN " +
						"     ( " +
						"      SELECT #target_field_name# AS rid " +
						"     FROM #link_table_name# " +
						"      WHERE #reference_field_name# = #reference_field_value# " +
						"      AND #index_field_name1# = #index_field_value1# " +
						"      AND #index_field_name2# = #index_field_value2# " +
						"     ) tmp_right " +
						"     ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
						sql_instruction = sql_instruction.replaceAll("#link_table_name#", link_table_name);
						sql_instruction = sql_instruction.replaceAll("#reference_field_name#", reference_field_name);
						sql_instruction = sql_instruction.replaceAll("#target_field_name#", target_field_name);
						sql_instruction = sql_instruction.replaceAll("#reference_field_value#", reference_field_value);
						sql_instruction = sql_instruction.replaceAll("#index_field_name1#", index_field_name1);
						sql_instruction = sql_instruction.replaceAll("#index_field_value1#", index_field_value1);
						sql_instruction = sql_instruction.replaceAll("#index_field_name2#", index_field_name2);
						sql_instruction = sql_instruction.replaceAll("#index_field_value2#", index_field_value2);
						sql_instructions = CSqlUtils.computeMultipleStatement(sql_instruction, "#target_fields_value#", target_fields_value, "UNION ALL");
					}
					else
						if (AppContext.databaseType == 3)
						{
							String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
							"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
							"FROM ( #LOOP_START# " +
							"SELECT #target_fields_value# AS lid #LOOP_STOP#" +
							"     ) tmp_left " +
							"     LEFT JOIN " +
							"     ( " +
							"      SELECT #target_field_name# AS rid " +
							"     FROM #link_table_name# " +
							"      WHERE #reference_field_name# = #reference_field_value# " +
							"      AND #index_field_name1# = #index_field_value1# " +
							"      AND #index_field_name2# = #index_field_value2# " +
							"     ) tmp_right " +
							"     ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
							sql_instruction = sql_instruction.replaceAll("#link_table_name#", link_table_name);
							sql_instruction = sql_instruction.replaceAll("#reference_field_name#", reference_field_name);
							sql_instruction = sql_instruction.replaceAll("#target_field_name#", target_field_name);
							sql_instruction = sql_instruction.replaceAll("#reference_field_value#", reference_field_value);
							sql_instruction = sql_instruction.replaceAll("#index_field_name1#", index_field_name1);
							sql_instruction = sql_instruction.replaceAll("#index_field_value1#", index_field_value1);
							sql_instruction = sql_instruction.replaceAll("#index_field_name2#", index_field_name2);
							sql_instruction = sql_instruction.replaceAll("#index_field_value2#", index_field_value2);
							sql_instructions = CSqlUtils.computeMultipleStatement(sql_instruction, "#target_fields_value#", target_fields_value, "UNION ALL");
						}
				}
				else
				{
					String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
					"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
					"FROM ( #LOOP_START# " +
					"SELECT #target_fields_value# AS lid #LOOP_STOP#" +
					"     ) tmp_left " +
					"     LEFT JOIN " +
					"     ( " +
					"      SELECT #target_field_name# AS rid " +
					"     FROM #link_table_name# " +
					"      WHERE #reference_field_name# = #reference_field_value# " +
					"      AND #index_field_name1# = #index_field_value1# " +
					"      AND #index_field_name2# = #index_field_value2# " +
					"     ) tmp_right " +
					"     ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
					sql_instruction = sql_instruction.replaceAll("#link_table_name#", link_table_name);
					sql_instruction = sql_instruction.replaceAll("#reference_field_name#", reference_field_name);
					sql_instruction = sql_instruction.replaceAll("#target_field_name#", target_field_name);
					sql_instruction = sql_instruction.replaceAll("#reference_field_value#", reference_field_value);
					sql_instruction = sql_instruction.replaceAll("#index_field_name1#", index_field_name1);
					sql_instruction = sql_instruction.replaceAll("#index_field_value1#", index_field_value1);
					sql_instruction = sql_instruction.replaceAll("#index_field_name2#", index_field_name2);
					sql_instruction = sql_instruction.replaceAll("#index_field_value2#", index_field_value2);
					sql_instructions = CSqlUtils.computeMultipleStatement(sql_instruction, "#target_fields_value#", target_fields_value, "UNION");
				}
				result_sql = executeSQLBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = "+result_sql);
				}
				if (result_sql < 0)
					return result_sql;
				String sql_instruction = "INSERT INTO #link_table_name#_tag (link_id, tag_id) " +
				"SELECT link_id, 10 " +
				"FROM #link_table_name# " +
				"WHERE #reference_field_name# = #reference_field_value# " +
				"AND #target_fields_value#";
				sql_instruction = CSqlUtils.computeStatement(sql_instruction, new String[][]{
						{"#link_table_name#", link_table_name},
						{"#reference_field_name#", reference_field_name},
						{"#reference_field_value#", reference_field_value},
						{"#target_field_name#", target_field_name},
						{"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, target_fields_value, target_field_name, false)}
				});
				sql_instructions = new Vector();
				sql_instructions.add(sql_instruction);
				result_sql = executeSQLBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = "+result_sql);
				}
			}
		}
		return target_fields_value.size();
	}

	public int linkTestsToSpecification(Vector test_id, String specification_id)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting tests "+test_id+" to specification "+specification_id+"...");
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByReference("table_spec_test", "specification_id", specification_id);
		return insertSpecificationTestLinks(test_id, specification_id);
	}

	public int linkSpecificationsToTest(Vector specification_id, String test_id)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting specifications "+specification_id+" to test "+test_id+"...");
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByReference("table_spec_test", "test_id", test_id);
		return insertTestSpecificationLinks(specification_id, test_id);
	}

	public int linkSpecificationRelationships(Vector specification_id, String specification_id2)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting relationships "+specification_id+" to specification "+specification_id2+"...");
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByReference("table_spec_spec", "specification_id", specification_id2);
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByReference("table_spec_spec", "specification_id2", specification_id2);
		return insertSpecificationRelationships(specification_id, specification_id2);
	}

	public int linkRequirementsToSut(int conn_index, Vector requirement_id, String sut_id)
	{
		return (AppContext.requirementConnectorTypes[conn_index] == 1)?
		addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", "table_req_int", "sut_id", sut_id, "requirement_id", requirement_id):
			(AppContext.requirementConnectorTypes[conn_index] == 2)?addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", "table_req_generic", "sut_id", sut_id, "requirement_id", requirement_id):
				addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", null, "sut_id", sut_id, "requirement_id", requirement_id);
	}

	public int linkSpecificationsToRequirement(int conn_index, Vector specification_id, String requirement_id)
	{
		return addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", "table_spec", "requirement_id", requirement_id, "specification_id", specification_id);
	}

	public int insertSpecificationTestLinks(Vector test_id, String specification_id)
	{
		return addLinks("table_spec_test", "table_test", "specification_id", specification_id, "test_id", test_id);
	}

	public int linkTestsToRequirement(int conn_index, Vector test_id, String requirement_id)
	{
		return addIndexedLinks("conn_index", ""+conn_index, "table_req_test", "table_test", "requirement_id", requirement_id, "test_id", test_id);
	}

	public int insertTestSpecificationLinks(Vector specification_id, String test_id)
	{
		return addLinks("table_spec_test", "table_spec", "test_id", test_id, "specification_id", specification_id);
	}

	public int linkRequirementsToSpecification(int conn_index, Vector requirement_id, String specification_id)
	{
		return (AppContext.requirementConnectorTypes[conn_index] == 1)?
		addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", "table_req_int", "specification_id", specification_id, "requirement_id", requirement_id):
			(AppContext.requirementConnectorTypes[conn_index] == 2)?addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", "table_req_generic", "specification_id", specification_id, "requirement_id", requirement_id):
				addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", null, "specification_id", specification_id, "requirement_id", requirement_id);
	}

	public int linkRequirementsToTest(int conn_index, Vector requirement_id, String test_id)
	{
		return (AppContext.requirementConnectorTypes[conn_index] == 1)?
		addIndexedLinks("conn_index", ""+conn_index, "table_req_test", "table_req_int", "test_id", test_id, "requirement_id", requirement_id):
			(AppContext.requirementConnectorTypes[conn_index] == 2)?addIndexedLinks("conn_index", ""+conn_index, "table_req_test", "table_req_generic", "test_id", test_id, "requirement_id", requirement_id):
				addIndexedLinks("conn_index", ""+conn_index, "table_req_test", null, "test_id", test_id, "requirement_id", requirement_id);
	}

	public int linkSutsToRequirement(int conn_index, Vector sut_id, String requirement_id)
	{
		return addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", "table_sut", "requirement_id", requirement_id, "sut_id", sut_id);
	}

	public int linkRequirementRelationships(int conn_index, int conn_index2, Vector requirement_id2, String requirement_id)
	{
		return insertLinks("conn_index", ""+conn_index, "conn_index2", ""+conn_index2, "table_req_req", null, "requirement_id", requirement_id, "requirement_id2", requirement_id2);
	}

	public int insertSpecificationRelationships(Vector specification_id, String specification_id2)
	{
		return addLinks("table_spec_spec", null, "specification_id", specification_id2, "specification_id2", specification_id);
	}

	public int insertScanningJob(String scanning_job_category_id, String scanning_job_conf_id, String scanning_job_send_to_id)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting scanning job on category "+scanning_job_category_id+"...");
		String statement = "INSERT INTO table_scanning_job (category_id, conf_id, agent_id, scanning_job_status) " +
		"VALUES (" +
		"#category_id#" +
		", #conf_id#" +
		", #agent_id#" +
		", 5" + 
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#category_id#", scanning_job_category_id},
					{"#conf_id#", scanning_job_conf_id},
					{"#agent_id#", scanning_job_send_to_id}
		});
		return executeSQLQuery((short) 1, statement, "scanning_job_id");
	}

	public int insertCompany(String company_name)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting company "+company_name+"...");
		String statement = "INSERT INTO table_company (company_name) " +
		"VALUES (" +
		"#company_name#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#company_name#", "'"+SqlEscaper.escape(company_name)+"'"}
		});
		return executeSQLQuery((short) 1, statement, "company_id");
	}
	public int insertCategory(String category_name, String category_description, String category_launcher)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting category "+category_name+"...");
		String statement = "INSERT INTO table_category (category_name, category_envDesc, category_jarName) " +
		"VALUES (" +
		"#category_name#" +
		", #category_description#" +
		", #category_launcher#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#category_name#", "'"+SqlEscaper.escape(category_name)+"'"},
					{"#category_description#", "'"+SqlEscaper.escape(category_description)+"'"},
					{"#category_launcher#", "'"+SqlEscaper.escape(category_launcher)+"'"}
		});
		return executeSQLQuery((short) 1, statement, "category_id");
	}
	public int insertRequirementType(String requirement_type_name, boolean requirement_type_enabled)
	{
		int requirementTypeId = ServiceLocator.getSelectEngine().getMaxRequirementTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting requirement type "+requirement_type_name+"...");
		String statement = "INSERT INTO table_req_type (req_type_id, localized_name, enabled) " +
		"VALUES (" +
		"#req_type_id#" +
		", #localized_name#" +
		", #enabled#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#req_type_id#", ""+requirementTypeId},
					{"#localized_name#", "'"+SqlEscaper.escape(requirement_type_name)+"'"},
					{"#enabled#", requirement_type_enabled?"1":"0"}
		});
		executeSQLQuery((short) 1, statement, null);
		return requirementTypeId;
	}

	public int insertTestType(String test_type_name, String test_type_alias, String test_type_color, String test_type_index, boolean test_type_enabled)
	{
		int testTypeId = ServiceLocator.getSelectEngine().getMaxTestTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting test type "+test_type_name+"...");
		String statement = "INSERT INTO table_test_type (test_type_id, localized_name, localized_alias, color, test_type_index, enabled) " +
		"VALUES (" +
		"#test_type_id#" +
		", #localized_name#" +
		", #localized_alias#" +
		", #color#" +
		", #test_type_index#" +
		", #enabled#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#test_type_id#", ""+testTypeId},
					{"#localized_name#", "'"+SqlEscaper.escape(test_type_name)+"'"},
					{"#localized_alias#", "'"+SqlEscaper.escape(test_type_alias)+"'"},
					{"#color#", "'"+SqlEscaper.escape(test_type_color)+"'"},
					{"#test_type_index#", test_type_index},
					{"#enabled#", test_type_enabled?"1":"0"}
		});
		executeSQLQuery((short) 1, statement, null);
		return testTypeId;
	}

	public int insertAssetType(String asset_type_name, String asset_type_icon)
	{
		int assetTypeId = ServiceLocator.getSelectEngine().getMaxAssetTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting asset type "+asset_type_name+"...");
		String statement = "INSERT INTO table_asset_type (type_id, type_name, type_icon) " +
		"VALUES (" +
		"#type_id#" +
		", #type_name#" +
		", #type_icon#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#type_id#", ""+assetTypeId},
					{"#type_name#", "'"+SqlEscaper.escape(asset_type_name)+"'"},
					{"#type_icon#", "'"+SqlEscaper.escape(asset_type_icon)+"'"}
		});
		executeSQLQuery((short) 1, statement, null);
		return assetTypeId;
	}

	public int insertAbsenceType(String asset_absence_name)
	{
		int absenceTypeId = ServiceLocator.getSelectEngine().getMaxAbsenceTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting absence type "+asset_absence_name+"...");
		String statement = "INSERT INTO table_absence_type (absence_type_id, absence_type_name) " +
		"VALUES (" +
		"#absence_type_id#" +
		", #absence_type_name#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#absence_type_id#", ""+absenceTypeId},
					{"#absence_type_name#", "'"+SqlEscaper.escape(asset_absence_name)+"'"}
		});
		executeSQLQuery((short) 1, statement, null);
		return absenceTypeId;
	}

	public int insertUser(String folder_id, String user_name, String user_password, String user_local, String user_email, 
			String title_id, String user_enabled, String country_id, String ldap, String ldap_dn)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting user "+user_name+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_user (user_name, folder_id, user_password, user_local, user_email, title_id, user_enabled, country_id, ldap, ldap_dn, preferences) " +
		"VALUES (" +
		"#user_name#" +
		", #folder_id#" +
		", #user_password#" +
		", #user_local#" +
		", #user_email#" +
		", #title_id#" +
		", #user_enabled#" +
		", #country_id#" +
		", #ldap#" +
		", #ldap_dn#" +
		", ''" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#user_name#", "'"+SqlEscaper.escape(user_name)+"'"},
					{"#user_password#", "'"+SqlEscaper.escape(user_password)+"'"},
					{"#folder_id#", folder_id},
					{"#user_local#", "'"+SqlEscaper.escape(user_local)+"'"},
					{"#user_email#", "'"+SqlEscaper.escape(user_email)+"'"},
					{"#title_id#", "'"+SqlEscaper.escape(title_id)+"'"},
					{"#user_enabled#", user_enabled},
					{"#country_id#", "'"+SqlEscaper.escape(country_id)+"'"},
					{"#ldap#", ldap},
					{"#ldap_dn#", "'"+SqlEscaper.escape(ldap_dn)+"'"}
		});
		return executeSQLQuery((short) 1, statement, "user_id");
	}

	public int insertBearerToken(String user_id, String bearer_token, String expiration_date)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting a bearer token for user "+user_id+"...");
		String statement = "INSERT INTO table_bearer_token (user_id, token, expiration_date) " +
		"VALUES (" +
		"#user_id#" +
		", #token#" +
		", #expiration_date#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#user_id#", user_id},
					{"#token#", "'"+SqlEscaper.escape(bearer_token)+"'"},
					{"#expiration_date#", CSqlUtils.dateTime(expiration_date, AppContext.databaseType)}
		});
		return executeSQLQuery((short) 1, statement, "bearer_token_id");
	}

	public int insertUserProfile(String userprofile_name, String rights)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting user profile "+userprofile_name+"...");
		String statement = "INSERT INTO table_userprofile (userprofile_name, rights) " +
		"VALUES (" +
		"#userprofile_name#" +
		", #rights#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#userprofile_name#", "'"+SqlEscaper.escape(userprofile_name)+"'"},
					{"#rights#", "'"+SqlEscaper.escape(rights)+"'"}
		});
		return executeSQLQuery((short) 1, statement, "userprofile_id");
	}

	public int insertUserGroup(String folder_id, String usergroup_name)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting user group "+usergroup_name+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_usergroup (usergroup_name, folder_id)" +
		"VALUES (" +
		"#usergroup_name#" +
		", #folder_id#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#usergroup_name#", "'"+SqlEscaper.escape(usergroup_name)+"'"},
					{"#folder_id#", folder_id}
		});
		return executeSQLQuery((short) 1, statement, "usergroup_id");
	}

	public int insertSut(String folder_id, String sut_name)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting sut "+sut_name+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_sut (sut_name, folder_id) " +
		"VALUES (" +
		"#sut_name#" +
		", #folder_id#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#sut_name#", "'"+SqlEscaper.escape(sut_name)+"'"},
					{"#folder_id#", folder_id}
		});
		return executeSQLQuery((short) 1, statement, "sut_id");
	}

	public int insertSutContent(String sut_id, String sut_version, String sut_start_date, String sut_stop_date, 
			String sut_description, String introduction, String conclusion, 
			String revision, String coverage)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting sut content for sut "+sut_id+"...");
		System.out.println("- - - - sutStartDate = "+CSqlUtils.dateTime(sut_start_date, AppContext.databaseType));
		System.out.println("- - - - sutStopDate = "+CSqlUtils.dateTime(sut_stop_date, AppContext.databaseType));
		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		String statement = "INSERT INTO table_sut_data (sut_id, sut_version, start_date, stop_date, " +
		"sut_description, date_submitted, revision, coverage, introduction, conclusion) " +
		"VALUES (" +
		"#sut_id#" +
		", #sut_version#" +
		", #sut_start_date#" +
		", #sut_stop_date#" +
		", #sut_description#" +
		", #date_submitted#" +
		", #revision#" +
		", #coverage#" +
		", #introduction#" +
		", #conclusion#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#sut_id#", sut_id},
					{"#sut_version#", "'"+SqlEscaper.escape(sut_version)+"'"},
					{"#sut_start_date#", CSqlUtils.dateTime(sut_start_date, AppContext.databaseType)},
					{"#sut_stop_date#", CSqlUtils.dateTime(sut_stop_date, AppContext.databaseType)},
					{"#sut_description#", "'"+SqlEscaper.escape(sut_description)+"'"},
					{"#introduction#", "'"+SqlEscaper.escape(introduction)+"'"},
					{"#conclusion#", "'"+SqlEscaper.escape(conclusion)+"'"},
					{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
					{"#revision#", revision},
					{"#coverage#", coverage}
		});
		return executeSQLQuery((short) 1, statement, "data_id");
	}

	public int insertAgent(String folder_id, String agent_name, String agent_os, String agent_description)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting agent "+agent_name+" "+agent_os+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_agent (agent_name, agent_os, agent_description, folder_id) " +
		"VALUES (" +
		"#agent_name#" +
		", #agent_os#" +
		", #agent_description#" +
		", #folder_id#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#agent_name#", "'"+SqlEscaper.escape(agent_name)+"'"},
					{"#agent_os#", "'"+SqlEscaper.escape(agent_os)+"'"},
					{"#agent_description#", "'"+SqlEscaper.escape(agent_description)+"'"},
					{"#folder_id#", folder_id}
		});
		return executeSQLQuery((short) 1, statement, "agent_id");
	}

	public int insertDefinition(String definition_name, String definition_description)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting definition "+definition_name+"...");
		String statement = "INSERT INTO table_definition (definition_name, definition_description) " +
		"VALUES (" +
		"#definition_name#" +
		", #definition_description#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#definition_name#", "'"+SqlEscaper.escape(definition_name)+"'"},
					{"#definition_description#", "'"+SqlEscaper.escape(definition_description)+"'"}
		});
		return executeSQLQuery((short) 1, statement, "definition_id");
	}

    public int insertSqlReport(String id, String sqlreport_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting sql report " + sqlreport_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_sqlreport (sqlreport_name, folder_id) VALUES (#sqlreport_name#, #folder_id#)", new String[][]{
                    {"#sqlreport_name#", "'" + SqlEscaper.escape(sqlreport_name) + "'"},
                    {"#folder_id#", id}
                });

        int sqlReportId = executeSQLQuery((short) 1, stmt, "sqlreport_id");
        return sqlReportId;
    }

    public int insertSqlReportContent(String sqlReportId, String query, String rev) {
        String stmt = null;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting sql report content for sql report " + sqlReportId + "...");

        Calendar calendar = CCalendarUtils.getTimezonedInstance();

        stmt = CSqlUtils.computeStatement("INSERT INTO table_sqlreport_data "
                + "(sqlreport_id, query, date_submitted, revision) "
                + "VALUES "
                + "(#sqlreport_id#, #query#, #date_submitted#, #revision#)", new String[][]{
                    {"#sqlreport_id#", sqlReportId},
                    {"#query#", "'" + SqlEscaper.escape(query) + "'"},
                    {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
                    {"#revision#", rev}
                });

        int sqlReportContentId = executeSQLQuery((short) 1, stmt, "data_id");
        return sqlReportContentId;
    }

    public int insertAsset(String id, String asset_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting asset " + asset_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_asset (asset_name, folder_id) VALUES (#asset_name#, #folder_id#)", new String[][]{
                    {"#asset_name#", "'" + SqlEscaper.escape(asset_name) + "'"},
                    {"#folder_id#", id}
                });

        int assetId = executeSQLQuery((short) 1, stmt, "asset_id");
        return assetId;
    }

    public int insertAssetContent(String assetId, String assetTypeId, String assetDescription, String cost, String costUnit, String rev) {
        String stmt = null;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting asset content for asset " + assetId + "...");

        Calendar calendar = CCalendarUtils.getTimezonedInstance();

        stmt = CSqlUtils.computeStatement("INSERT INTO table_asset_data "
                + "(asset_id, asset_type_id, asset_description, cost, cost_unit, date_submitted, revision) "
                + "VALUES "
                + "(#asset_id#, #asset_type_id#, #asset_description#, #cost#, #cost_unit#, #date_submitted#, #revision#)", new String[][]{
                    {"#asset_id#", assetId},
                    {"#asset_type_id#", assetTypeId},
                    {"#asset_description#", "'" + SqlEscaper.escape(assetDescription) + "'"},
                    {"#cost#", cost},
                    {"#cost_unit#", costUnit},
                    {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
                    {"#revision#", rev}
                });

        int assetContentId = executeSQLQuery((short) 1, stmt, "data_id");
        return assetContentId;
    }

    public int insertGenericRequirement(String reqLink, String id) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting requirement " + reqLink + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_req_generic (folder_id, external_id) VALUES (#folder_id#, #external_id#)", new String[][]{
                    {"#external_id#", "'" + SqlEscaper.escape(reqLink) + "'"},
                    {"#folder_id#", id}
                });

        int requirementId = executeSQLQuery((short) 1, stmt, "requirement_id");
        return requirementId;
    }

    public int insertIntRequirement(String id, String requirement_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting requirement " + requirement_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_req_int (folder_id, requirement_name) VALUES (#folder_id#, #requirement_name#)", new String[][]{
                    {"#requirement_name#", "'" + SqlEscaper.escape(requirement_name) + "'"},
                    {"#folder_id#", id}
                });

        int requirementId = executeSQLQuery((short) 1, stmt, "requirement_id");
        return requirementId;
    }

    public int insertRequirementWithZeroedFields(String requirementId, String requirementDescription, String type, String priority, String status, String coverage, String revision) {
        return insertRequirementContent(requirementId, requirementDescription, type, priority, status, coverage,
                "0", "0", "0", "0", "0",
                "0", "0", "0", "0", "0", "0",
                "0", "0", "0", "0", "0", "0", "0",
                revision);
    }

    public int insertRequirementPartial(String requirementId, String requirementDescription, String type, String priority, String status, String coverage, String risk_usage, String risk_complexity, String risk_maturity, String risk_impact, String risk, String revision) {
        return insertRequirementContent(requirementId, requirementDescription, type, priority, status, coverage,
                risk_usage, risk_complexity, risk_maturity, risk_impact, risk,
                "0", "0", "0", "0", "0", "0",
                "0", "0", "0", "0", "0", "0", "0",
                revision);
    }

    public int insertRequirementContent(String requirementId, String requirementDescription, String type, String priority, String status, String coverage, String risk_usage, String risk_complexity, String risk_maturity, String risk_impact, String risk, String smart_s, String smart_m, String smart_a, String smart_r, String smart_t, String smart, String invest_i, String invest_n, String invest_v, String invest_e, String invest_s, String invest_t, String invest, String rev) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting requirement content for requirement " + requirementId + "...");

        Calendar calendar = CCalendarUtils.getTimezonedInstance();

        if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
            stmt = CSqlUtils.computeStatement(
                    "INSERT INTO table_req_int_data "
                    + "(requirement_id, requirement_description, type, priority, status, date_submitted, revision, coverage, risk_usage, risk_complexity, risk_maturity, risk_impact, risk, smart_s, smart_m, smart_a, smart_r, smart_t, smart, invest_i, invest_n, invest_v, invest_e, invest_s, invest_t, invest) "
                    + "VALUES "
                    + "(#requirement_id#, #requirement_description#, #type#, #priority#, #status#, #date_submitted#, #revision#, #coverage#, #risk_usage#, #risk_complexity#, #risk_maturity#, #risk_impact#, #risk#, #smart_s#, #smart_m#, #smart_a#, #smart_r#, #smart_t#, #smart#, #invest_i#, #invest_n#, #invest_v#, #invest_e#, #invest_s#, #invest_t#, #invest#)", new String[][]{
                        {"#requirement_id#", requirementId},
                        {"#requirement_description#", "'" + SqlEscaper.escape(requirementDescription) + "'"},
                        {"#type#", type},
                        {"#priority#", priority},
                        {"#status#", status},
                        {"#coverage#", coverage},
                        {"#risk_usage#", risk_usage},
                        {"#risk_complexity#", risk_complexity},
                        {"#risk_maturity#", risk_maturity},
                        {"#risk_impact#", risk_impact},
                        {"#risk#", risk},
                        {"#smart_s#", smart_s},
                        {"#smart_m#", smart_m},
                        {"#smart_a#", smart_a},
                        {"#smart_r#", smart_r},
                        {"#smart_t#", smart_t},
                        {"#smart#", smart},
                        {"#invest_i#", invest_i},
                        {"#invest_n#", invest_n},
                        {"#invest_v#", invest_v},
                        {"#invest_e#", invest_e},
                        {"#invest_s#", invest_s},
                        {"#invest_t#", invest_t},
                        {"#invest#", invest},
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
                        {"#revision#", rev},});
        } else if (AppContext.databaseType == 2) {
            // the description is bound separately as the statement's parameter
            stmt = CSqlUtils.computeStatement(
                    "INSERT INTO table_req_int_data "
                    + "(requirement_id, requirement_description, type, priority, status, date_submitted, revision, coverage, risk_usage, risk_complexity, risk_maturity, risk_impact, risk, smart_s, smart_m, smart_a, smart_r, smart_t, smart, invest_i, invest_n, invest_v, invest_e, invest_s, invest_t, invest) "
                    + "VALUES "
                    + "(#requirement_id#, ?, #type#, #priority#, #status#, #date_submitted#, #revision#, #coverage#, #risk_usage#, #risk_complexity#, #risk_maturity#, #risk_impact#, #risk#, #smart_s#, #smart_m#, #smart_a#, #smart_r#, #smart_t#, #smart#, #invest_i#, #invest_n#, #invest_v#, #invest_e#, #invest_s#, #invest_t#, #invest#)", new String[][]{
                        {"#requirement_id#", requirementId},
                        {"#type#", type},
                        {"#priority#", priority},
                        {"#status#", status},
                        {"#coverage#", coverage},
                        {"#risk_usage#", risk_usage},
                        {"#risk_complexity#", risk_complexity},
                        {"#risk_maturity#", risk_maturity},
                        {"#risk_impact#", risk_impact},
                        {"#risk#", risk},
                        {"#smart_s#", smart_s},
                        {"#smart_m#", smart_m},
                        {"#smart_a#", smart_a},
                        {"#smart_r#", smart_r},
                        {"#smart_t#", smart_t},
                        {"#smart#", smart},
                        {"#invest_i#", invest_i},
                        {"#invest_n#", invest_n},
                        {"#invest_v#", invest_v},
                        {"#invest_e#", invest_e},
                        {"#invest_s#", invest_s},
                        {"#invest_t#", invest_t},
                        {"#invest#", invest},
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
                        {"#revision#", rev},});
        } else {
            return -1;
        }

        int requirementContentId;

        if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
            requirementContentId = executeSQLQuery((short) 1, stmt, "data_id");
        } else {
            requirementContentId = executeInsertWithClob((short) 1, stmt, "data_id", CTextUtils.removeInvisibleCharacters(requirementDescription));
        }

        return requirementContentId;
    }

    public int insertSpecification(String id, String specification_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting specification " + specification_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_spec (folder_id, specification_name) VALUES (#folder_id#, #specification_name#)", new String[][]{
                    {"#specification_name#", "'" + SqlEscaper.escape(specification_name) + "'"},
                    {"#folder_id#", id}
                });

        int specificationId = executeSQLQuery((short) 1, stmt, "specification_id");
        return specificationId;
    }

    public int insertSpecificationWithZeroedFields(String specificationId, String specification_isFormal, String specification_description, String priority, String status, String revision, String coverage) {
        return insertSpecificationContent(specificationId, specification_isFormal, specification_description,
                priority, status,
                "0", "0", "0", "0", "0", "0",
                "0", "0", "0", "0", "0", "0",
                "0", revision, coverage);
    }

    public int insertSpecificationContent(String specificationId, String specification_isFormal, String specification_description, String priority, String status, String smart_s, String smart_m, String smart_a, String smart_r, String smart_t, String smart, String invest_i, String invest_n, String invest_v, String invest_e, String invest_s, String invest_t, String invest, String rev, String coverage) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting specification content for specification " + specificationId + "...");

        Calendar calendar = CCalendarUtils.getTimezonedInstance();

        if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
            stmt = CSqlUtils.computeStatement(
                    "INSERT INTO table_spec_data "
                    + "(specification_id, specification_isFormal, specification_description, priority, status, date_submitted, revision, coverage, smart_s, smart_m, smart_a, smart_r, smart_t, smart, invest_i, invest_n, invest_v, invest_e, invest_s, invest_t, invest) "
                    + "VALUES "
                    + "(#specification_id#, #specification_isFormal#, #specification_description#, #priority#, #status#, #date_submitted#, #revision#, #coverage#, #smart_s#, #smart_m#, #smart_a#, #smart_r#, #smart_t#, #smart#, #invest_i#, #invest_n#, #invest_v#, #invest_e#, #invest_s#, #invest_t#, #invest#)", new String[][]{
                        {"#specification_id#", specificationId},
                        {"#specification_description#", "'" + SqlEscaper.escape(specification_description) + "'"},
                        {"#specification_isFormal#", specification_isFormal},
                        {"#priority#", priority},
                        {"#status#", status},
                        {"#smart_s#", smart_s},
                        {"#smart_m#", smart_m},
                        {"#smart_a#", smart_a},
                        {"#smart_r#", smart_r},
                        {"#smart_t#", smart_t},
                        {"#smart#", smart},
                        {"#invest_i#", invest_i},
                        {"#invest_n#", invest_n},
                        {"#invest_v#", invest_v},
                        {"#invest_e#", invest_e},
                        {"#invest_s#", invest_s},
                        {"#invest_t#", invest_t},
                        {"#invest#", invest},
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
                        {"#revision#", rev},
                        {"#coverage#", coverage}
                    });
        } else if (AppContext.databaseType == 2) {
            // the description is bound separately as the statement's parameter
            stmt = CSqlUtils.computeStatement(
                    "INSERT INTO table_spec_data "
                    + "(specification_id, specification_isFormal, specification_description, priority, status, date_submitted, revision, coverage, smart_s, smart_m, smart_a, smart_r, smart_t, smart, invest_i, invest_n, invest_v, invest_e, invest_s, invest_t, invest) "
                    + "VALUES "
                    + "(#specification_id#, #specification_isFormal#, ? , #priority#, #status#, #date_submitted#, #revision#, #coverage#, #smart_s#, #smart_m#, #smart_a#, #smart_r#, #smart_t#, #smart#, #invest_i#, #invest_n#, #invest_v#, #invest_e#, #invest_s#, #invest_t#, #invest#)", new String[][]{
                        {"#specification_id#", specificationId},
                        {"#specification_isFormal#", specification_isFormal},
                        {"#priority#", priority},
                        {"#status#", status},
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
                        {"#revision#", rev},
                        {"#coverage#", coverage}
                    });
        } else {
            return -1;
        }

        int specificationContentId;

        if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
            specificationContentId = executeSQLQuery((short) 1, stmt, "data_id");
        } else {
            specificationContentId = executeInsertWithClob((short) 1, stmt, "data_id", CTextUtils.removeInvisibleCharacters(specification_description));
        }

        return specificationContentId;
    }

    public int insertBooleanAttribute(String tableName, String name, String dynamic) {
        String stmt = null;

        String id_column = "";
        String name_column = "";
        String dynamic_column = "";

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting attribute " + name + "...");

        if (tableName.contains("boolean")) {
            id_column = "attr_boolean_id";
            name_column = "attr_boolean_name";
            dynamic_column = "dynamic";
        }

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO #table_name# (#field1_name#, #field2_name#) VALUES (#field1_value#, #field2_value#)",
                new String[][]{
                    {"#table_name#", SqlEscaper.escape(tableName)},
                    {"#field1_name#", name_column},
                    {"#field2_name#", dynamic_column},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_value#", dynamic}
                });

        int intAttributeId = executeSQLQuery((short) 1, stmt, id_column);
        return intAttributeId;
    }

    public int insertTypedAttribute(String tableName, String name, String dynamic, String normalValue) {
        String stmt = null;

        String id_column = "";
        String name_column = "";
        String dynamic_column = "";
        String normal_value_column = "";

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting attribute " + name + "...");

        if (tableName.contains("integer")) {
            id_column = "attr_integer_id";
            name_column = "attr_integer_name";
            dynamic_column = "dynamic";
            normal_value_column = "attr_integer_normal_values";
        } else if (tableName.contains("string")) {
            id_column = "attr_string_id";
            name_column = "attr_string_name";
            dynamic_column = "dynamic";
            normal_value_column = "attr_string_normal_values";
        }

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#) VALUES (#field1_value#, #field2_value#, #field3_value#)",
                new String[][]{
                    {"#table_name#", SqlEscaper.escape(tableName)},
                    {"#field1_name#", name_column},
                    {"#field2_name#", dynamic_column},
                    {"#field3_name#", normal_value_column},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_value#", dynamic},
                    {"#field3_value#", "'" + SqlEscaper.escape(normalValue) + "'"}
                });

        int intAttributeId = executeSQLQuery((short) 1, stmt, id_column);
        return intAttributeId;
    }

    public int insertBooleanParam(String tableName, String name) {
        String stmt = null;

        String id_column = "";
        String name_column = "";

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting param " + name + "...");

        if (tableName.contains("boolean")) {
            id_column = "param_boolean_id";
            name_column = "param_boolean_name";
        }

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO #table_name# (#field1_name#) VALUES (#field1_value#)",
                new String[][]{
                    {"#table_name#", SqlEscaper.escape(tableName)},
                    {"#field1_name#", name_column},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"}
                });

        int paramId = executeSQLQuery((short) 1, stmt, id_column);
        return paramId;
    }

    public int insertTypedParam(String tableName, String name, String normalValues, String invalidValues) {
        String stmt = null;

        String id_column = "";
        String name_column = "";
        String normal_values_column = "";
        String invalid_values_column = "";

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting param " + name + "...");

        if (tableName.contains("boolean")) {
            id_column = "param_boolean_id";
            name_column = "param_boolean_name";
            normal_values_column = "param_boolean_normal_values";
            invalid_values_column = "param_boolean_invalid_values";
        } else if (tableName.contains("integer")) {
            id_column = "param_integer_id";
            name_column = "param_integer_name";
            normal_values_column = "param_integer_normal_values";
            invalid_values_column = "param_integer_invalid_values";
        } else if (tableName.contains("string")) {
            id_column = "param_string_id";
            name_column = "param_string_name";
            normal_values_column = "param_string_normal_values";
            invalid_values_column = "param_string_invalid_values";
        }

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#) VALUES (#field1_value#, #field2_value#, #field3_value#)",
                new String[][]{
                    {"#table_name#", SqlEscaper.escape(tableName)},
                    {"#field1_name#", name_column},
                    {"#field2_name#", normal_values_column},
                    {"#field3_name#", invalid_values_column},
                    {"#field1_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field2_value#", "'" + SqlEscaper.escape(normalValues) + "'"},
                    {"#field3_value#", "'" + SqlEscaper.escape(invalidValues) + "'"}
                });

        int paramId = executeSQLQuery((short) 1, stmt, id_column);
        return paramId;
    }

    public int insertBooleanCustomField(String tableName, String sourceType, String name, String defaultValue, String position) {
        String stmt = null;

        String id_column = "";
        String source_type_column = "";
        String name_column = "";
        String default_value_column = "";
        String position_column = "";

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting custom field " + name + "...");

        if (tableName.contains("boolean")) {
            id_column = "cust_boolean_id";
            source_type_column = "cust_boolean_source_type";
            name_column = "cust_boolean_name";
            default_value_column = "cust_boolean_default_value";
            position_column = "position";
        }

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#, #field4_name#) VALUES (#field1_value#, #field2_value#, #field3_value#, #field4_value#)",
                new String[][]{
                    {"#table_name#", SqlEscaper.escape(tableName)},
                    {"#field1_name#", source_type_column},
                    {"#field2_name#", name_column},
                    {"#field3_name#", default_value_column},
                    {"#field4_name#", position_column},
                    {"#field1_value#", sourceType},
                    {"#field2_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field3_value#", "'" + SqlEscaper.escape(defaultValue) + "'"},
                    {"#field4_value#", position}
                });

        int paramId = executeSQLQuery((short) 1, stmt, id_column);
        return paramId;
    }

    public int insertCustomField(String tableName, String sourceType, String name, String isMandatory, String defaultValue, String position) {
        String stmt = null;

        String id_column = "";
        String source_type_column = "";
        String name_column = "";
        String isMandatory_column = "";
        String default_value_column = "";
        String position_column = "";

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting custom field " + name + "...");

        if (tableName.contains("html")) {
            id_column = "cust_html_id";
            source_type_column = "cust_html_source_type";
            name_column = "cust_html_name";
            isMandatory_column = "cust_html_mandatory";
            default_value_column = "cust_html_default_value";
            position_column = "position";
        } else if (tableName.contains("integer")) {
            id_column = "cust_integer_id";
            source_type_column = "cust_integer_source_type";
            name_column = "cust_integer_name";
            isMandatory_column = "cust_integer_mandatory";
            default_value_column = "cust_integer_default_value";
            position_column = "position";
        } else if (tableName.contains("string")) {
            id_column = "cust_string_id";
            source_type_column = "cust_string_source_type";
            name_column = "cust_string_name";
            isMandatory_column = "cust_string_mandatory";
            default_value_column = "cust_string_default_value";
            position_column = "position";
        } else if (tableName.contains("date")) {
            id_column = "cust_date_id";
            source_type_column = "cust_date_source_type";
            name_column = "cust_date_name";
            isMandatory_column = "cust_date_mandatory";
            default_value_column = "cust_date_default_value";
            position_column = "position";
        }

        String defaultValue_string = "";

        if (tableName.contains("date")) {
            defaultValue_string = CSqlUtils.dateTime(defaultValue, AppContext.databaseType);
        } else {
            defaultValue_string = "'" + SqlEscaper.escape(defaultValue) + "'";
        }

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#, #field4_name#, #field5_name#) VALUES (#field1_value#, #field2_value#, #field3_value#, #field4_value#, #field5_value#)",
                new String[][]{
                    {"#table_name#", SqlEscaper.escape(tableName)},
                    {"#field1_name#", source_type_column},
                    {"#field2_name#", name_column},
                    {"#field3_name#", isMandatory_column},
                    {"#field4_name#", default_value_column},
                    {"#field5_name#", position_column},
                    {"#field1_value#", sourceType},
                    {"#field2_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field3_value#", isMandatory},
                    {"#field4_value#", defaultValue_string},
                    {"#field5_value#", position}
                });

        int paramId = executeSQLQuery((short) 1, stmt, id_column);
        return paramId;
    }

    public int insertUserCustomField(String tableName, String sourceType, String name, String isMandatory, String isMultipleChoice, String position) {
        String stmt = null;

        String id_column = "";
        String source_type_column = "";
        String name_column = "";
        String isMandatory_column = "";
        String isMultipleChoice_column = "";
        String position_column = "";

        CTraceUtils.trace((short) 3,
                AppContext.logLevel, true, "[thread utils  ]  ", "inserting custom field " + name + "...");

        if (tableName.equals("table_cust_usergroup")) {
            id_column = "cust_usergroup_id";
            source_type_column = "cust_usergroup_source_type";
            name_column = "cust_usergroup_name";
            isMandatory_column = "cust_usergroup_mandatory";
            isMultipleChoice_column = "cust_usergroup_multiple_choice";
            position_column = "position";
        } else if (tableName.equals("table_cust_user")) {
            id_column = "cust_user_id";
            source_type_column = "cust_user_source_type";
            name_column = "cust_user_name";
            isMandatory_column = "cust_user_mandatory";
            isMultipleChoice_column = "cust_user_multiple_choices";
            position_column = "position";
        }

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#, #field4_name#, #field5_name#) VALUES (#field1_value#, #field2_value#, #field3_value#, #field4_value#, #field5_value#)",
                new String[][]{
                    {"#table_name#", SqlEscaper.escape(tableName)},
                    {"#field1_name#", source_type_column},
                    {"#field2_name#", name_column},
                    {"#field3_name#", isMandatory_column},
                    {"#field4_name#", isMultipleChoice_column},
                    {"#field5_name#", position_column},
                    {"#field1_value#", sourceType},
                    {"#field2_value#", "'" + SqlEscaper.escape(name) + "'"},
                    {"#field3_value#", isMandatory},
                    {"#field4_value#", isMultipleChoice},
                    {"#field5_value#", position}
                });

        int paramId = executeSQLQuery((short) 1, stmt, id_column);
        return paramId;
    }

	public int insertChoiceCustomField(String p_cFType, String p_cFSourceType, String p_cFName, String p_cFPossibleValues,
			String p_cFDefaultValue, String p_cFMultipleChoices, String p_cFPosition) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting custom field " + p_cFName + "...");
		
		String v_fieldIdName = "";
		String v_cFSourceTypeName = "";
		String v_cFNameName = "";
		String v_cFPossibleValuesName = "";
		String v_cFDefaultValueName = "";
		String v_cFMultipleChoicesName = "";
		String v_cFPositionName = "";
		
		if (p_cFType.contains("choice")) {
			v_fieldIdName = "cust_choice_id";
			v_cFSourceTypeName = "cust_choice_source_type";
			v_cFNameName = "cust_choice_name";
			v_cFPossibleValuesName = "cust_choice_possible_values";
			v_cFDefaultValueName = "cust_choice_default_value";
			v_cFMultipleChoicesName = "cust_choice_multiple_choices";
			v_cFPositionName = "position";
		}
		
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#, #field4_name#, #field5_name#, #field6_name#) " +
						"VALUES (#field1_value#, #field2_value#, #field3_value#, #field4_value#, #field5_value#, #field6_value#)",
						new String[][] {
							{ "#table_name#", 
								SqlEscaper.escape(p_cFType) },
							{ "#field1_name#", 
								v_cFSourceTypeName },
							{ "#field2_name#", 
								v_cFNameName },
							{ "#field3_name#", 
								v_cFPossibleValuesName },
							{ "#field4_name#", 
								v_cFDefaultValueName },
							{ "#field5_name#", 
								v_cFMultipleChoicesName },
							{ "#field6_name#", 
								v_cFPositionName },
							{ "#field1_value#", 
								p_cFSourceType },
							{ "#field2_value#", 
								"'" + SqlEscaper.escape(p_cFName) + "'" },
							{ "#field3_value#", 
								"'" + SqlEscaper.escape(p_cFPossibleValues) + "'" },
							{ "#field4_value#", 
								"'" + SqlEscaper.escape(p_cFDefaultValue) + "'" },
							{ "#field5_value#", 
								p_cFMultipleChoices },
							{ "#field6_value#", p_cFPosition }
						}),
				v_fieldIdName);
	}

	public int addCustomFieldDefaultValue(String p_cFType, String p_typeId, String p_cFId, String p_cFDefaultValue,
			boolean p_reusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting custom field " + p_cFId + " default value to all objects with value " + p_cFDefaultValue
						+ "...");
		String v_cFDefaultValue = p_cFType.equals("date") ? CSqlUtils.dateTime(p_cFDefaultValue, AppContext.databaseType)
				: "'" + SqlEscaper.escape(p_cFDefaultValue) + "'";
		
		return executeSQLQuery((short) 1, ("INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable) "
				+ "   (" + "     SELECT #cust_id#, data_id, #cust_default_value#, #reusable#" + "     FROM table_#table#_data"
				+ "    )").replaceAll("#type#", p_cFType).replaceFirst("#cust_id#", p_cFId).replaceFirst("#cust_default_value#", v_cFDefaultValue)
						.replaceFirst("#table#", p_typeId).replaceFirst("#reusable#", p_reusable ? "1" : "0"),
				null);
	}

	public int insertCustomFieldValue(String p_cFType, int p_cFId, String p_srcId, String p_cFValue,
			boolean p_reusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting custom field " + p_cFId + " of type " + p_cFType + " to source " + p_srcId
						+ " with value " + p_cFValue + " (resusable=" + p_reusable + ")...");
		String v_query = "";
		if (AppContext.databaseType == 2) {
			v_query = ("MERGE INTO table_cust_#type#_value ttarget USING ("
					+ " \t     SELECT #cust_id# AS custid, #source_id# AS sourceid, #value# AS val, #reusable# AS rusable"
					+ "        FROM dual" + "       ) tsource ON (tsource.custid = ttarget.cust_#type#_id AND tsource.sourceid = ttarget.source_id AND tsource.rusable = ttarget.reusable) WHEN MATCHED THEN"
					+ "   UPDATE SET value = #value# WHEN NOT MATCHED THEN"
					+ "   INSERT (cust_#type#_id, source_id, value, reusable) VALUES (tsource.custid, tsource.sourceid, tsource.val, tsource.rusable)").replaceFirst("#reusable#", p_reusable ? "1" : "0");
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = "INSERT INTO table_cust_#type#_value VALUES (#cust_id#, #source_id#, #value#, #reusable#) ON DUPLICATE KEY UPDATE value=VALUES(value)".replaceFirst("#reusable#", p_reusable ? "1" : "0");
		} else if (AppContext.databaseType == 3) {
			//cannot merge, first delete and then insert
			ServiceLocator.getSqlDeleteQueries().deleteCustomFieldValue(p_cFType, "" + p_cFId, p_srcId, p_reusable);
			v_query = "INSERT INTO table_cust_#type#_value VALUES (#cust_id#, #source_id#, #value#, #reusable#)".replaceFirst("#reusable#", p_reusable ? "1" : "0");
		}
		
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(v_query.replaceAll("#type#", p_cFType),
						new String[][] { { "#cust_id#", "" + p_cFId }, { "#source_id#", p_srcId },
								{ "#value#", p_cFType.equals("date") ? CSqlUtils.dateTime(p_cFValue, AppContext.databaseType)
										: "'" + SqlEscaper.escape(p_cFValue) + "'" } }),
				null);
		
	}
	
	public int replaceCustomFieldValues(String p_cFType, int p_cFId, String p_srcId, String p_cFValues, boolean p_reusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"replacing custom field " + p_cFId + " of type " + p_cFType + " values on source " + p_srcId
						+ " with values " + p_cFValues + " (reusable=" + p_reusable + ")...");

		ServiceLocator.getSqlDeleteQueries().deleteCustomFieldValue(p_cFType, "" + p_cFId, p_srcId, p_reusable);
		if (p_cFValues == null || p_cFValues.trim().length() == 0) {
			return 1;
		}
		int v_returnValue = 1;
		// one row per ';'-separated value
		for (String value: p_cFValues.split(";")) {
			String v_cFValue = value.trim();
			if (v_cFValue.length() == 0) continue;
			if (executeSQLQuery((short) 1,
					CSqlUtils.computeStatement(
							"INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable) VALUES (#cust_id#, #source_id#, #value#, #reusable#)".replaceAll("#type#", p_cFType),
							new String[][] { { "#cust_id#", "" + p_cFId }, { "#source_id#", p_srcId },
								{ "#value#", p_cFType.equals("date") ? CSqlUtils.dateTime(v_cFValue, AppContext.databaseType)
										: "'" + SqlEscaper.escape(v_cFValue) + "'" },
								{ "#reusable#", p_reusable ? "1" : "0" }}),
					null) < 0)
			{
				v_returnValue = -1;
			}
		}
		return v_returnValue;
	}
	
	public int copyCustomFieldValues(String p_cFSourceType, String p_cFType, String p_srcId, String p_dstId,
			boolean p_srcReusable, boolean p_dstReusable) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"copying custom field values of type " + p_cFType + " from data " + p_srcId + " (reusable="
						+ p_srcReusable + ") to " + p_dstId + " (reusable=" + p_dstReusable + ")...");
		String v_query = "";
		if (AppContext.databaseType == 2) {
			if (!p_cFType.equals("user") && !p_cFType.equals("usergroup")) {
				v_query = "MERGE INTO table_cust_#type#_value ttarget USING ("
						+ "     SELECT table_cust_#type#_value.cust_#type#_id AS custid, #copy_data_id# AS sourceid, table_cust_#type#_value.value AS val, #copy_reusable# AS rusable"
						+ "     FROM table_cust_#type#, table_cust_#type#_value"
						+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id"
						+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
						+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
						+ "     AND table_cust_#type#_value.reusable = #source_reusable#" 
						+ "    ) tsource ON (tsource.custid = ttarget.cust_#type#_id AND tsource.sourceid = ttarget.source_id AND tsource.rusable = ttarget.reusable) WHEN MATCHED THEN" 
						+ "   UPDATE SET value = tsource.val WHEN NOT MATCHED THEN"
						+ "   INSERT (cust_#type#_id, source_id, value, reusable) VALUES (tsource.custid, tsource.sourceid, tsource.val, tsource.rusable)";
			} else {
				v_query = "MERGE INTO table_cust_#type#_value ttarget USING ("
						+ "     SELECT table_cust_#type#_value.cust_#type#_id AS custid, #copy_data_id# AS sourceid, table_cust_#type#_value.value AS val, #copy_reusable# AS rusable"
						+ "     FROM table_cust_#type#, table_cust_#type#_value"
						+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id" 
						+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
						+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
						+ "     AND table_cust_#type#_value.reusable = #source_reusable#"
						+ "    ) tsource ON (tsource.custid = ttarget.cust_#type#_id AND tsource.sourceid = ttarget.source_id AND tsource.val = ttarget.value AND tsource.rusable = ttarget.reusable) WHEN NOT MATCHED THEN"
						+ "   INSERT (cust_#type#_id, source_id, value, reusable) VALUES (tsource.custid, tsource.sourceid, tsource.val, tsource.rusable)";
			}

		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = "INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable)"
					+ "    (" + "     SELECT table_cust_#type#_value.cust_#type#_id, #copy_data_id#, table_cust_#type#_value.value, #copy_reusable#"
					+ "     FROM table_cust_#type#, table_cust_#type#_value"
					+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id"
					+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
					+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
					+ "     AND table_cust_#type#_value.reusable = #source_reusable#"
					+ "    ) ON DUPLICATE KEY UPDATE value=VALUES(value)";
		} else if (AppContext.databaseType == 3) {
			v_query = "INSERT INTO table_cust_#type#_value (cust_#type#_id, source_id, value, reusable)"
					+ "     SELECT table_cust_#type#_value.cust_#type#_id, #copy_data_id#, table_cust_#type#_value.value, #copy_reusable#"
					+ "     FROM table_cust_#type#, table_cust_#type#_value"
					+ "     WHERE table_cust_#type#.cust_#type#_id = table_cust_#type#_value.cust_#type#_id"
					+ "     AND table_cust_#type#.cust_#type#_source_type = #source_type#"
					+ "     AND table_cust_#type#_value.source_id = #source_data_id#"
					+ "     AND table_cust_#type#_value.reusable = #source_reusable# ";
		}
		return executeSQLQuery((short) 1,
				v_query.replaceAll("#type#", p_cFType).replaceAll("#source_type#", p_cFSourceType)
						.replaceAll("#copy_data_id#", p_dstId).replaceAll("#source_data_id#", p_srcId)
						.replaceAll("#source_reusable#", p_srcReusable ? "1" : "0")
						.replaceAll("#copy_reusable#", p_dstReusable ? "1" : "0"),
				null);
	}

	public int insertTest(String p_testName, String p_estimatedTime, String p_userId, String p_devId,
			String p_folderId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting test " + p_testName + " in folder " + p_folderId + "...");
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_test (author_id, folder_id, test_name, test_estimatedTime, developer_id)"
								+ " VALUES (#author_id#, #folder_id#, #test_name#, #test_estimatedTime#, #developer_id#)",
						new String[][] { { "#test_name#", "'" + SqlEscaper.escape(p_testName) + "'" },
								{ "#test_estimatedTime#", "'" + p_estimatedTime + "'" }, { "#author_id#", p_userId },
								{ "#developer_id#", p_devId }, { "#folder_id#", p_folderId } }),
				"test_id");
	}

	public int insertTestContent(String p_testId, String p_status, String p_executability, String p_testTypeId, String p_testPriority,
			String p_testCanonicalPath, String p_testDescription, String p_testPrerequisites, String p_additionalInfo, String p_assetRule, String p_testGherkinEnabled, String p_testGherkinTemplate, String p_revision) {
		String v_query = "";
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting test content for test " + p_testId + "...");
		Calendar today = CCalendarUtils.getTimezonedInstance();
		if (AppContext.databaseType == 2) {
			// large texts are passed as bound parameters
			v_query = "INSERT INTO table_test_data (test_id, test_description, test_priority, test_canonicalPath,"
					+ " test_prerequisites, additional_info, date_submitted, " +
					"revision, asset_rule, status, executability, test_type_id, gherkin_enabled, gherkin_template) "
					+ "VALUES (#test_id#, "
					+ "? , #test_priority#, "
					+ "#test_canonicalPath#, ? , "
					+ "? , #date_submitted#, #revision#, #asset_rule#, #status#, #executability#, #test_type_id#, #gherkin_enabled#, ?)";
			return insertWithFourClobs(
					(short) 1, CSqlUtils.computeStatement(v_query,
							new String[][] { { "#test_id#", p_testId }, { "#test_priority#", p_testPriority },
									{ "#test_canonicalPath#", "'" + SqlEscaper.escape(p_testCanonicalPath) + "'" },  
									{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) },
									{ "#asset_rule#", p_assetRule }, { "#status#", p_status }, { "#executability#", p_executability }, { "#test_type_id#", p_testTypeId }, {"#gherkin_enabled#", p_testGherkinEnabled }, { "#revision#", p_revision }}), 
							           "data_id", CTextUtils.removeInvisibleCharacters(p_testDescription), CTextUtils.removeInvisibleCharacters(p_testPrerequisites), CTextUtils.removeInvisibleCharacters(p_additionalInfo), CTextUtils.removeInvisibleCharacters(p_testGherkinTemplate));
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
			v_query = "INSERT INTO table_test_data (test_id, test_description, test_priority, test_canonicalPath,"
					+ " test_prerequisites, additional_info, date_submitted, revision, " +
					"asset_rule, status, executability, test_type_id, gherkin_enabled, gherkin_template) "
					+ "VALUES (#test_id#, "
					+ "#test_description#, #test_priority#, "
					+ "#test_canonicalPath#, #test_prerequisites#, "
					+ "#additional_info#, #date_submitted#, #revision#, " +
					"#asset_rule#, #status#, #executability#, #test_type_id#, #gherkin_enabled#, #gherkin_template#)";
			return executeSQLQuery(
					(short) 1, CSqlUtils.computeStatement(v_query,
							new String[][] { { "#test_id#", p_testId }, { "#test_priority#", p_testPriority },
							        { "#test_canonicalPath#", "'" + SqlEscaper.escape(p_testCanonicalPath) + "'" }, { "#test_description#", "'" + SqlEscaper.escape(p_testDescription) + "'" },
									{ "#test_prerequisites#", "'" + SqlEscaper.escape(p_testPrerequisites) + "'" }, 
									{ "#additional_info#", "'" + SqlEscaper.escape(p_additionalInfo) + "'" }, 
									{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, { "#asset_rule#", p_assetRule },
									{ "#status#", p_status }, { "#executability#", p_executability }, {"#test_type_id#", p_testTypeId }, {"#gherkin_enabled#", p_testGherkinEnabled }, { "#gherkin_template#", "'" + SqlEscaper.escape(p_testGherkinTemplate) + "'" }, { "#revision#", p_revision } }), 
							           "data_id");
		} 
		return -1;
	}

	public int insertTestUrl(String p_testDataId, String p_url) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting test related url for test content " + p_testDataId + "...");
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_test_url (test_data_id, url)"
								+ " VALUES (#test_data_id#, #url#)",
						new String[][] { { "#test_data_id#", p_testDataId }, { "#url#", "'" + SqlEscaper.escape(p_url) + "'" }}),
				"url_id");
	}
	
	public int insertTestCase(String p_testCaseIndex, String p_testCaseName, String p_testCaseDevCompleted,
			String p_testCaseAuthCompleted, String p_testId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting testcase " + p_testCaseName + " in test " + p_testId + "...");
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_case (test_id, testcase_index, testcase_name, testcase_dev_completed, testcase_auth_completed, reusable, rcase_id)"
								+ " VALUES (#test_id#, #testcase_index#, #testcase_name#, #testcase_dev_completed#, #testcase_auth_completed#, 0, 0)",
						new String[][] { { "#testcase_index#", p_testCaseIndex },
								{ "#testcase_name#", "'" + SqlEscaper.escape(p_testCaseName) + "'" },
								{ "#testcase_dev_completed#", p_testCaseDevCompleted },
								{ "#testcase_auth_completed#", p_testCaseAuthCompleted }, { "#test_id#", p_testId } }),
				"case_id");
	}

	public int insertLinkedTestCase(String p_testCaseIndex, String p_testCaseName, String p_testCaseDevCompleted,
			String p_testCaseAuthCompleted, String p_testId, String p_rcaseId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting testcase " + p_testCaseName + " in test " + p_testId + " linked to reusable testcase "
						+ p_rcaseId + "...");
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_case (test_id, testcase_index, testcase_name, testcase_dev_completed, testcase_auth_completed, reusable, rcase_id)"
								+ " VALUES (#test_id#, #testcase_index#, #testcase_name#, #testcase_dev_completed#, #testcase_auth_completed#, 1, #rcase_id#)",
						new String[][] { { "#testcase_index#", p_testCaseIndex },
								{ "#testcase_name#", "'" + SqlEscaper.escape(p_testCaseName) + "'" },
								{ "#testcase_dev_completed#", p_testCaseDevCompleted },
								{ "#testcase_auth_completed#", p_testCaseAuthCompleted }, { "#test_id#", p_testId },
								{ "#rcase_id#", p_rcaseId } }),
				"case_id");
	}

	public int insertReusableTestCase(String p_rcaseFolderId, String p_rcaseName, String p_rcaseDevCompleted, String p_rcaseAuthCompleted) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting reusbale testcase " + p_rcaseName + "...");
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_rcase (folder_id, rcase_name, rcase_dev_completed, rcase_auth_completed)"
								+ " VALUES (#folder_id#, #rcase_name#, #rcase_dev_completed#, #rcase_auth_completed#)",
						new String[][] { { "#folder_id#", p_rcaseFolderId },
								{ "#rcase_name#", "'" + SqlEscaper.escape(p_rcaseName) + "'" },
								{ "#rcase_dev_completed#", p_rcaseDevCompleted },
								{ "#rcase_auth_completed#", p_rcaseAuthCompleted } }),
				"rcase_id");
	}

	public int insertTestCaseContent(String p_tableName, String p_testCaseSteps, String p_testCaseDescription,
			String p_additionalInfo, String p_editorType, String p_revision) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting testcase content...");
		String v_query = "";
		Calendar today = CCalendarUtils.getTimezonedInstance();
		if (AppContext.databaseType == 2) {
			v_query = "INSERT INTO #table_name# (testcase_steps, testcase_description, additional_info, editor_type,"
					+ " date_submitted, revision) VALUES (? , ? , ? , #editor_type#, #date_submitted#, #revision#)";
			return insertWithThreeClobs((short) 1, CSqlUtils.computeStatement(v_query.replace("#table_name#", p_tableName), 
					new String[][] {
							{ "#editor_type#", p_editorType }, { "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, { "#revision#", p_revision } }), 
					"data_id", CTextUtils.removeInvisibleCharacters(p_testCaseSteps), CTextUtils.removeInvisibleCharacters(p_testCaseDescription), CTextUtils.removeInvisibleCharacters(p_additionalInfo));
		} else if (AppContext.databaseType == 3) {
			v_query = "INSERT INTO #table_name# (testcase_steps, testcase_description, additional_info, editor_type,"
					+ " date_submitted, revision) VALUES (#testcase_steps#, #testcase_description#, #additional_info#, #editor_type#, #date_submitted#, #revision#)";
			return executeSQLQuery((short) 1, CSqlUtils.computeStatement(v_query.replace("#table_name#", p_tableName), 
					new String[][] { { "#testcase_steps#", "'" + SqlEscaper.escape(p_testCaseSteps) + "'" }, 
					{ "#testcase_description#", "'" + SqlEscaper.escape(p_testCaseDescription) + "'" }, 
					{ "#additional_info#", "'" + SqlEscaper.escape(p_additionalInfo) + "'" }, 
					{ "#editor_type#", p_editorType }, 
					{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, 
					{ "#revision#", p_revision } }), 
					"data_id");
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = "INSERT INTO #table_name# (testcase_steps, testcase_description, additional_info, editor_type, date_submitted, revision)"
					+ " VALUES (#testcase_steps#, #testcase_description#, #additional_info#, #editor_type#, #date_submitted#, #revision#) ON DUPLICATE KEY UPDATE testcase_description=VALUES(testcase_description)";
		} else {
			return -1;
		}
		return executeSQLQuery((short) 1, CSqlUtils.computeStatement(v_query.replace("#table_name#", p_tableName), 
				new String[][] { { "#testcase_steps#", "'" + SqlEscaper.escape(p_testCaseSteps) + "'" }, 
				{ "#testcase_description#", "'" + SqlEscaper.escape(p_testCaseDescription) + "'" }, 
				{ "#additional_info#", "'" + SqlEscaper.escape(p_additionalInfo) + "'" }, 
				{ "#editor_type#", p_editorType }, 
				{ "#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(today), AppContext.databaseType) }, 
				{ "#revision#", p_revision } }), 
				"data_id");
	}

	public int affectTestCaseContent(String p_testCaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"affecting testcase content " + p_dataId + " to testcase " + p_testCaseId + "...");
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_case_case_data VALUES (#case_id#, #data_id#)",
						new String[][] { { "#data_id#", p_dataId }, { "#case_id#", p_testCaseId } }),
				"case_id");
	}
	
	public int affectReusableTestCaseContent(String p_rcaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"affecting reusable testcase content " + p_dataId + " to reusable testcase " + p_rcaseId + "...");
		return executeSQLQuery((short) 1,
				CSqlUtils.computeStatement(
						"INSERT INTO table_rcase_rcase_data VALUES (#rcase_id#, #data_id#)",
						new String[][] { { "#data_id#", p_dataId }, { "#rcase_id#", p_rcaseId } }),
				"rcase_id");
	}
	
	public int reaffectTestCaseContent(String p_testCaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"reaffecting testcase content " + p_dataId + " to testcase " + p_testCaseId + "...");

		NodeList v_linkedTcIdsNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
				CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectListXml(p_testCaseId)), "//object/@id");
		
		Vector<Integer> v_refreshCaseIds = new Vector<Integer>();
		
		for (int i = 0; i < v_linkedTcIdsNodes.getLength(); i++) {
			int v_tcId = Integer.parseInt(v_linkedTcIdsNodes.item(i).getNodeValue());
			v_refreshCaseIds.add(Integer.valueOf(v_tcId));
		}
		
		int v_caseId = Integer.parseInt(p_testCaseId);
		if (!v_refreshCaseIds.contains(v_caseId)) {
			v_refreshCaseIds.add(Integer.valueOf(v_caseId));
		}
		
		Vector v_query = new Vector<>();
		if (AppContext.databaseType == 2) {
			v_query = CSqlUtils.computeMultipleStatement("INSERT ALL #LOOP_START#INTO table_case_case_data VALUES (#case_id#, #data_id#)#LOOP_STOP# SELECT * FROM dual",
	        		"#data_id#", p_dataId, "#case_id#", v_refreshCaseIds, " ");
		} else if (AppContext.databaseType == 3) {
			v_query = CSqlUtils.computeMultipleStatement("INSERT INTO table_case_case_data #LOOP_START#SELECT #case_id#, #data_id# #LOOP_STOP#",
	        		"#data_id#", p_dataId, "#case_id#", v_refreshCaseIds, "UNION ALL ");
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			v_query = CSqlUtils.computeMultipleStatement("INSERT INTO table_case_case_data VALUES #LOOP_START#(#case_id#, #data_id#)#LOOP_STOP#",
	        		"#data_id#", p_dataId, "#case_id#", v_refreshCaseIds, ",");
		}
		return executeSQLBatch((short) 2, v_query);
	}

/**
 * Inserts rows and link records using SQL templates whose #name# tokens are replaced through
 * CSqlUtils, with the syntax chosen by AppContext.databaseType. Ids go into the SQL unquoted, so methods
 * return -1 when one fails isNumeric. Text values are escaped and wrapped in single quotes.
 */
	
	public int reaffectReusableContent(String p_rcaseId, String p_dataId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "reaffecting reusable testcase content " + p_dataId + " to testcase " + p_rcaseId + "...");
		Vector l_casesId = new Vector();
		// p_rcaseId is parsed here before any check, so it must be a plain integer string or this
		// throws NumberFormatException. Only p_dataId goes through isNumeric.
		l_casesId.add(Integer.valueOf(Integer.parseInt(p_rcaseId)));
		if (!isNumeric(p_dataId)) {
			return -1;
		}
		Vector l_queries = new Vector();
		// Each dialect needs its own multi-row form, and the separator passed last must fit it.
		// The forms are a comma between value tuples, a space between INTO clauses closed by
		// SELECT * FROM dual, or UNION ALL between SELECT rows.
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_rcase_rcase_data VALUES #LOOP_START#(#rcase_id#, #data_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#data_id#", p_dataId, "#rcase_id#", l_casesId, ",");
		}
		else if (AppContext.databaseType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL #LOOP_START#INTO table_rcase_rcase_data VALUES (#rcase_id#, #data_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#data_id#", p_dataId, "#rcase_id#", l_casesId, " ");
		}
		else if (AppContext.databaseType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_rcase_rcase_data #LOOP_START#SELECT #rcase_id#, #data_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#data_id#", p_dataId, "#rcase_id#", l_casesId, "UNION ALL ");
		}
		return this.executeSQLBatch((short) 2, l_queries);
	}

	
	public int affectStringParam(String p_caseId, String p_paramId, String p_paramValue) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting testcase to string param " + p_paramId + " with value \"" + p_paramValue + "\"...");
		if (!isNumeric(p_caseId, p_paramId)) {
			return -1;
		}
		// The ids are inserted unquoted and are checked above. The value is escaped and always
		// sent as a quoted string literal.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_case_param_string VALUES (#case_id#, #param_id#, #param_value#)",
			new String[][]{{"#case_id#", p_caseId}, 
									{"#param_id#", p_paramId}, 
									{"#param_value#", "'" + SqlEscaper.escape(p_paramValue) + "'"}});
		return this.executeSQLQuery((short) 1, l_statement, "case_id");
	}
	
	
	public int affectIntegerParam(String p_caseId, String p_paramId, String p_paramValue) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting testcase to integer param " + p_paramId + " with value \"" + p_paramValue + "\"...");
		if (!isNumeric(p_caseId, p_paramId)) {
			return -1;
		}
		// The value is not checked as a number here. Like the string variant, it is sent as an
		// escaped, quoted literal.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_case_param_integer VALUES (#case_id#, #param_id#, #param_value#)",
			new String[][]{{"#case_id#", p_caseId}, 
									{"#param_id#", p_paramId}, 
									{"#param_value#", "'" + SqlEscaper.escape(p_paramValue) + "'"}});
		return this.executeSQLQuery((short) 1, l_statement, "case_id");
	}
	
	
	public int affectBooleanParam(String p_caseId, String p_paramId, String p_paramValue) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting testcase to boolean param " + p_paramId + " with value \"" + p_paramValue + "\"...");
		if (!isNumeric(p_caseId, p_paramId)) {
			return -1;
		}
		String l_value = "0";
		// Only a case-insensitive "true" maps to 1. "TRUE" becomes 1, while "yes", "1" or ""
		// become 0. A null value throws NullPointerException here.
		if (p_paramValue.equalsIgnoreCase("true")) {
			l_value = "1";
		}
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_case_param_boolean VALUES (#case_id#, #param_id#, #param_value#)",
			new String[][]{{"#case_id#", p_caseId}, 
									{"#param_id#", p_paramId}, 
									{"#param_value#", "'" + SqlEscaper.escape(l_value) + "'"}});
		return this.executeSQLQuery((short) 1, l_statement, "case_id");
	}
	
	
	public int insertExplSession(String p_explName, String p_sutId, String p_testerId, String p_folderId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting exploratory session " + p_explName + " in folder " + p_folderId + "...");
		if (!isNumeric(p_sutId, p_testerId, p_folderId)) {
			return -1;
		}
		// The status column is always inserted as 1. Only the three ids are checked; the name is
		// escaped and quoted.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_expl (expl_name, folder_id, sut_id, tester_id, status) VALUES (#expl_name#, #folder_id#, #sut_id#, #tester_id#, 1)",
			new String[][]{{"#expl_name#", "'" + SqlEscaper.escape(p_explName) + "'"}, 
									{"#sut_id#", p_sutId}, 
									{"#tester_id#", p_testerId}, 
									{"#folder_id#", p_folderId}});
		return this.executeSQLQuery((short) 1, l_statement, "expl_id");
	}
	
	
	public int insertExplContent(String p_explId, String p_priorityId, String p_charter, String p_notes, String p_percentSetup, String p_percentExec, String p_percentReport, String p_percentOther, String p_cumulRuntime, String p_revision) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting expl content for expl " + p_explId + "...");
		// The priority, percentages, runtime and revision go into the SQL unquoted, so each must
		// pass isNumeric. Charter and notes are not checked.
		if (!isNumeric(p_explId, p_priorityId, p_percentSetup, p_percentExec, p_percentReport, p_percentOther, p_cumulRuntime, p_revision)) {
			return -1;
		}
		// A single calendar reading supplies date_submitted, which CSqlUtils.dateTime formats for
		// the current dbType.
		Calendar l_cal = CCalendarUtils.getTimezonedInstance(); 
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
			String l_realStatement = CSqlUtils.computeStatement("INSERT INTO table_expl_data (expl_id, priority, charter, notes, percent_setup, percent_exec, percent_report, percent_other, cumul_runtime, date_submitted, revision) VALUES (#expl_id#, #priority#, #charter#, #notes#, #percent_setup#, #percent_exec#, #percent_report#, #percent_other#, #cumul_runtime#, #date_submitted#, #revision#)",
				new String[][]{{"#expl_id#", p_explId}, 
									{"#priority#", p_priorityId}, 
									{"#charter#", "'" + SqlEscaper.escape(p_charter) + "'"}, 
									{"#notes#", "'" + SqlEscaper.escape(p_notes) + "'"}, 
									{"#percent_setup#", p_percentSetup}, 
									{"#percent_exec#", p_percentExec}, 
									{"#percent_report#", p_percentReport}, 
									{"#percent_other#", p_percentOther}, 
									{"#cumul_runtime#", p_cumulRuntime}, 
									{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(l_cal), AppContext.databaseType)}, 
									{"#revision#", p_revision}});
			return this.executeSQLQuery((short) 1, l_realStatement, "data_id");
		}
		else if (AppContext.databaseType == 2) {
			// charter and notes are bound to the two placeholders
			String l_realStatement = CSqlUtils.computeStatement("INSERT INTO table_expl_data (expl_id, priority, charter, notes, percent_setup, percent_exec, percent_report, percent_other, cumul_runtime, date_submitted, revision) VALUES (#expl_id#, #priority#, ? , ? , #percent_setup#, #percent_exec#, #percent_report#, #percent_other#, #cumul_runtime#, #date_submitted#, #revision#)",
				new String[][]{{"#expl_id#", p_explId}, 
									{"#priority#", p_priorityId}, 
									{"#percent_setup#", p_percentSetup}, 
									{"#percent_exec#", p_percentExec}, 
									{"#percent_report#", p_percentReport}, 
									{"#percent_other#", p_percentOther}, 
									{"#cumul_runtime#", p_cumulRuntime}, 
									{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(l_cal), AppContext.databaseType)}, 
									{"#revision#", p_revision}});
			// Charter and notes are passed in the order of the two ? placeholders, charter first,
			// with invisible characters removed. In this branch they are not escaped and quoted
			// into the SQL text as in the other branch.
			return this.executeInsertWithClob((short) 1, l_realStatement, "data_id", CTextUtils.removeInvisibleCharacters(p_charter), CTextUtils.removeInvisibleCharacters(p_notes));
		}
		// Any other dbType inserts nothing and returns -1.
		return -1;
	}
	
	public int insertFolderInFolder(String p_folderName, String p_folderId2, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting folder " + p_folderName + " in folder " + p_folderId2 + "...");
		if (!isNumeric(p_folderId2)) {
			return -1;
		}
		// Only the parent folder id is checked and inserted unquoted. The name and description are
		// escaped and quoted, and the category, company and project columns are fixed at 1.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, 1, 1, 1, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlEscaper.escape(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#folder_description#", "'" + SqlEscaper.escape(p_description) + "'"}});
		return this.executeSQLQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertFolderInCategory(String p_folderName, String p_folderId2, String p_categoryId, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting folder " + p_folderName + " in category " + p_categoryId + "...");
		if (!isNumeric(p_folderId2, p_categoryId)) {
			return -1;
		}
		// Same as insertFolderInFolder, except the category id comes from the caller and must be
		// numeric.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, #category_id#, 1, 1, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlEscaper.escape(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#category_id#", p_categoryId}, 
									{"#folder_description#", "'" + SqlEscaper.escape(p_description) + "'"}});
		return this.executeSQLQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertFolderInCompany(String p_folderName, String p_folderId2, String p_companyId, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting folder " + p_folderName + " in company " + p_companyId + "...");
		if (!isNumeric(p_folderId2, p_companyId)) {
			return -1;
		}
		// Same as insertFolderInFolder, except the company id comes from the caller and must be
		// numeric.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, 1, #company_id#, 1, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlEscaper.escape(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#company_id#", p_companyId}, 
									{"#folder_description#", "'" + SqlEscaper.escape(p_description) + "'"}});
		return this.executeSQLQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertProjectFolder(String p_folderName, String p_folderId2, String p_projectId, String p_description) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting project (" + p_projectId + ") folder " + p_folderName + " in folder " + p_folderId2 + "...");
		if (!isNumeric(p_folderId2, p_projectId)) {
			return -1;
		}
		// Same as insertFolderInFolder, except the project id comes from the caller and must be
		// numeric.
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#folder_id#, #folder_name#, 1, 1, #project_id#, #folder_description#)",
			new String[][]{{"#folder_name#", "'" + SqlEscaper.escape(p_folderName) + "'"}, 
									{"#folder_id#", p_folderId2}, 
									{"#project_id#", p_projectId}, 
									{"#folder_description#", "'" + SqlEscaper.escape(p_description) + "'"}});
		return this.executeSQLQuery((short) 1, l_statement, "folder_id");
	}
	
	
	public int insertCampaign(String p_campaignName, String p_folderId, String p_campDescr, String p_parallelExec) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting campaign " + p_campaignName + " in folder " + p_folderId + "...");
		// p_parallelExec is inserted unquoted, so like the folder id it must be numeric.
		if (!isNumeric(p_folderId, p_parallelExec)) {
			return -1;
		}
		String l_statement = CSqlUtils.computeStatement("INSERT INTO table_camp (folder_id, campaign_name, campaign_description, parallel_execution) VALUES (#folder_id#, #campaign_name#, #campaign_description#, #parallel_execution#)",
			new String[][]{{"#campaign_name#", "'" + SqlEscaper.escape(p_campaignName) + "'"}, 
									{"#folder_id#", p_folderId}, 
									{"#campaign_description#", "'" + SqlEscaper.escape(p_campDescr) + "'"}, 
									{"#parallel_execution#", p_parallelExec}});
		return this.executeSQLQuery((short) 1, l_statement, "campaign_id");
	}
	
	public int insertCampaignSessionAgent(String p_campSessionId, String p_agent) {
		
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting campaign session " + p_campSessionId + " agent " + p_agent + "...");
		if (!isNumeric(p_campSessionId, p_agent)) {
			return -1;
		}
		String l_statement = "";
		// Each dialect avoids a second row for the same session and agent. This branch uses INSERT
		// IGNORE, the next uses MERGE with WHEN NOT MATCHED, and the last does a lookup first and
		// returns 0 if a status already exists. The status column gets the table default here and
		// 1 in the other two branches.
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			l_statement = "INSERT IGNORE INTO table_sess_agent_status VALUES (#campaign_session_id#, #agent_id#, DEFAULT)"; 
		}
		else if (AppContext.databaseType == 2) {
			l_statement = "MERGE INTO table_sess_agent_status ttarget " +
									  "USING (" +
									  "     SELECT #campaign_session_id# AS csid, #agent_id# AS aid, 1 AS st" +
									  "     FROM dual" +
									  "     ) tsource " +
									  "ON (tsource.csid = ttarget.campaign_session_id AND tsource.aid = ttarget.agent_id) " +
									  "WHEN NOT MATCHED THEN " +
									  "   INSERT (campaign_session_id, agent_id, campaign_session_agent_status) VALUES (tsource.csid, tsource.aid, tsource.st)";
		}
		else if (AppContext.databaseType == 3) {
			// the agent is already registered for this session
			if (ServiceLocator.getSelectEngine().getCampaignSessionAgentStatus(p_campSessionId, p_agent).length() != 0) {
				return 0;
			}
			l_statement = "INSERT INTO table_sess_agent_status VALUES (#campaign_session_id#, #agent_id#, 1)";
		}
		String l_realStatement = CSqlUtils.computeStatement(l_statement, 
			new String[][]{{"#campaign_session_id#", p_campSessionId}, 
										{"#agent_id#", p_agent}});
		return this.executeSQLQuery((short) 1, l_realStatement, null);
	}
	
	
	public int affectCampaignTests(Vector p_testsId, String p_campaignId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting campaign tests " + p_testsId + " to user group " + p_campaignId + "...");
		// This replaces the campaign's tests. All existing links are deleted first, and if that
		// reports -1 nothing is inserted.
		if (ServiceLocator.getSqlDeleteQueries().deleteCampaignTests(p_campaignId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		else {
			return this.insertCampaignTests(p_testsId, p_campaignId);
		}
	}
	
	
	public int insertCampaignTests(Vector p_testsId, String p_campaignId) {
		return this.insertCampaignTestsFrom(p_testsId, p_campaignId, 0);
	}

	
	public int insertCampaignTestsFrom(Vector p_testsId, String p_campaignId, int p_fromRk) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting campaing tests " + p_testsId + " in campaign " + p_campaignId + "...");
		if (!isNumeric(p_campaignId)) {
			return -1;
		}
		// test id -> position in the campaign
		Hashtable l_multipleValues = new Hashtable();
		// Positions count up from p_fromRk in list order, so starting from 3 with tests [10, 11]
		// gives 10→3 and 11→4. The table is keyed by test id, so a repeated id keeps only its last
		// position: [10, 11, 10] from 0 yields 10→2 and 11→1, and position 0 is unused. Each
		// element must be an Integer, and a null element throws because Hashtable rejects null
		// keys. Hashtable order is unrelated to list order, so only the position value carries the
		// sequence.
		for(int i = 0; i < p_testsId.size(); i++) {
			l_multipleValues.put((Integer) p_testsId.get(i), (p_fromRk + i));
		}
		Vector l_queries = new Vector();
		// Same three multi-row forms as in reaffectReusableContent, here with three columns per
		// row.
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			String l_multipleRplStatement = 
				"INSERT INTO table_test_camp  (campaign_id, test_id, position) VALUES #LOOP_START#(#campaign_id#, #test_id#, #position#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_id#", p_campaignId, "#test_id#", "#position#", l_multipleValues, ",");
		}
		else if (AppContext.databaseType == 2) {
			String l_multipleRplStatement = 
				"INSERT ALL  #LOOP_START#INTO table_test_camp VALUES (#campaign_id#, #test_id#, #position#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_id#", p_campaignId, "#test_id#", "#position#", l_multipleValues, " ");
		}
		else if (AppContext.databaseType == 3) {
			String l_multipleRplStatement = 
				"INSERT INTO table_test_camp (campaign_id, test_id, position) #LOOP_START#SELECT #campaign_id#, #test_id#, #position# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_id#", p_campaignId, "#test_id#", "#position#", l_multipleValues, "UNION ALL ");
		}
		else {
			return -1;
		}
		return this.executeSQLBatch((short) 2, l_queries);
	}
	
	
	public int removeCampaignTests(Vector p_testsId, String p_campaignId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "removing campaing tests " + p_testsId + " from campaign " + p_campaignId + "...");
		// The result is 0 whenever the delete service does not report -1.
		if (ServiceLocator.getSqlDeleteQueries().deleteTestsFromCampaign(p_testsId, p_campaignId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		return 0;
	}
	
	
	public int insertMonitoringResults(List p_results, String p_monitorId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting monitoring results for monitor " + p_monitorId + "...");
		if (!isNumeric(p_monitorId)) {
			return -1;
		}
		// An empty result list returns 0 without touching the database.
		if (p_results.size() > 0) {
			// The timestamp and monitor id are replaced in the template before the loop is
			// expanded. Every row of the batch therefore carries this one epoch-millisecond value,
			// which does not depend on the calendar's time zone.
			Calendar l_timestamp = CCalendarUtils.getTimezonedInstance();
			Vector l_queries = new Vector();
			if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
				String l_multipleRplStatement = 
					"INSERT INTO table_monitored_results VALUES #LOOP_START#(#monitor_id#, #timestamp#, #class#, #subclass#, #value#)#LOOP_STOP#".replace("#timestamp#", l_timestamp.getTimeInMillis() + "").replace("#monitor_id#", p_monitorId);
				l_queries = CSqlUtils.computeMultipleStatementMonitoring(l_multipleRplStatement, p_results, ",");
			}
			else if (AppContext.databaseType == 2) {
				String l_multipleRplStatement = 
					"INSERT ALL #LOOP_START#INTO table_monitored_results VALUES (#monitor_id#, #timestamp#, #class#, #subclass#, #value#)#LOOP_STOP# SELECT * FROM dual".replace("#timestamp#", l_timestamp.getTimeInMillis() + "").replace("#monitor_id#", p_monitorId);
				l_queries = CSqlUtils.computeMultipleStatementMonitoring(l_multipleRplStatement, p_results, " ");
			}
			else if (AppContext.databaseType == 3) {
				String l_multipleRplStatement = 
					"INSERT INTO table_monitored_results (monitor_id, timestamp, class, subclass, value) #LOOP_START#SELECT #monitor_id#, #timestamp#, #class#, #subclass#, #value# #LOOP_STOP#".replace("#timestamp#", l_timestamp.getTimeInMillis() + "").replace("#monitor_id#", p_monitorId);
				l_queries = CSqlUtils.computeMultipleStatementMonitoring(l_multipleRplStatement, p_results, "UNION ALL ");
			}
			return this.executeSQLBatch((short) 2, l_queries);
		}
		else {
			return 0;
		}
	}
	

	public int affectCcEmailsToCampaignSession(Vector p_ccemails, String p_campSessId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting cc emails " + p_ccemails + " to campaign session " + p_campSessId + "...");
		if (ServiceLocator.getSqlDeleteQueries().deleteCcEmailsOfSession(p_campSessId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}
		else if (p_ccemails.size() > 0) {
			return this.insertCcEmailsToCampaignSession(p_ccemails, p_campSessId);
		}
		else {
			return 0;
		}
	}

	
	public int insertCcEmailsToCampaignSession(Vector p_ccemails, String p_campSessId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting ccemails " + p_ccemails + " in campaign session " + p_campSessId + "...");
		// The whole batch is rejected if the session id or any single user id fails isNumeric. An
		// empty list passes this check.
		if (!isNumeric(p_campSessId) || !isNumeric(p_ccemails.toArray())) {
			return -1;
		}
		Vector l_queries = new Vector();
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_sess_ccemails VALUES #LOOP_START#(#campaign_session_id#, #user_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campSessId, "#user_id#", p_ccemails, ",");
		}
		else if (AppContext.databaseType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL #LOOP_START#INTO table_sess_ccemails VALUES (#campaign_session_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campSessId, "#user_id#", p_ccemails, " ");
		}
		else if (AppContext.databaseType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_sess_ccemails #LOOP_START#SELECT #campaign_session_id#, #user_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campSessId, "#user_id#", p_ccemails, "UNION ALL ");
		}
		return this.executeSQLBatch((short) 2, l_queries);
	}
	

	public int affectCcEmailsToSchedule(Vector p_ccemails, String p_scheduleId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting cc emails " + p_ccemails + " to schedule " + p_scheduleId + "...");
		if (ServiceLocator.getSqlDeleteQueries().deleteCcEmailsOfSchedule(p_scheduleId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}
		else {
			// Unlike the campaign session variant, this calls the insert even when the list is
			// empty.
			return this.insertCcEmailsToSchedule(p_ccemails, p_scheduleId);
		}
	}

	
	public int insertCcEmailsToSchedule(Vector p_ccemails, String p_scheduleId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting ccemails " + p_ccemails + " to schedule " + p_scheduleId + "...");
		// The whole batch is rejected if the schedule id or any single user id fails isNumeric.
		if (!isNumeric(p_scheduleId) || !isNumeric(p_ccemails.toArray())) {
			return -1;
		}
		Vector l_queries = new Vector();
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_sch_ccemails VALUES #LOOP_START#(#schedule_id#, #user_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#schedule_id#", p_scheduleId, "#user_id#", p_ccemails, ",");
		}
		else if (AppContext.databaseType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL #LOOP_START#INTO table_sch_ccemails VALUES (#schedule_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#schedule_id#", p_scheduleId, "#user_id#", p_ccemails, " ");
		}
		else if (AppContext.databaseType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_sch_ccemails #LOOP_START#SELECT #schedule_id#, #user_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#schedule_id#", p_scheduleId, "#user_id#", p_ccemails, "UNION ALL ");
		}
		return this.executeSQLBatch((short) 2, l_queries);
	}
	

	public int affectCcEmailsToDefect(Vector p_ccemails, String p_defectId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting cc emails " + p_ccemails + " to defect " + p_defectId + "...");
		if (ServiceLocator.getSqlDeleteQueries().deleteCcEmailsOfDefect(p_defectId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}
		else {
			// The insert is called even when the list is empty, as for schedules.
			return this.insertCcEmailsToDefect(p_ccemails, p_defectId);
		}
	}

	
	public int insertCcEmailsToDefect(Vector p_ccemails, String p_defectId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting ccemails " + p_ccemails + " to defect " + p_defectId + "...");
		// The whole batch is rejected if the defect id or any single user id fails isNumeric.
		if (!isNumeric(p_defectId) || !isNumeric(p_ccemails.toArray())) {
			return -1;
		}
		Vector l_queries = new Vector();
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
			String l_multipleRplStatement =
				"INSERT INTO table_def_int_ccemails VALUES #LOOP_START#(#defect_id#, #user_id#)#LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#defect_id#", p_defectId, "#user_id#", p_ccemails, ",");
		}
		else if (AppContext.databaseType == 2) {
			String l_multipleRplStatement =
				"INSERT ALL  #LOOP_START#INTO table_def_int_ccemails VALUES (#defect_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#defect_id#", p_defectId, "#user_id#", p_ccemails, " ");
		}
		else if (AppContext.databaseType == 3) {
			String l_multipleRplStatement =
				"INSERT INTO table_def_int_ccemails #LOOP_START#SELECT #defect_id#, #user_id# #LOOP_STOP#";
			l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#defect_id#", p_defectId, "#user_id#", p_ccemails, "UNION ALL ");
		}
		return this.executeSQLBatch((short) 2, l_queries);
	}
	
	
	public int insertConfigurations(Hashtable p_configs, String p_campaignSessId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting configurations " + p_configs + " in campaign session " + p_campaignSessId + "...");
		if (!isNumeric(p_campaignSessId)) {
			return -1;
		}
		// An empty configuration map returns 0 without touching the database. Only the session id
		// is checked here, not the map's contents.
		if (p_configs.size() > 0) {
			Vector l_queries = new Vector();
			if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
				String l_multipleRplStatement =
					"INSERT INTO table_sess_conf VALUES #LOOP_START#(#campaign_session_id#, #conf_id#, #category_id#)#LOOP_STOP#";
				l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campaignSessId, "#category_id#", "#conf_id#", p_configs, ",");
			}
			else if (AppContext.databaseType == 2) {
				String l_multipleRplStatement =
					"INSERT ALL #LOOP_START#INTO table_sess_conf VALUES (#campaign_session_id#, #conf_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual";
				l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campaignSessId, "#category_id#", "#conf_id#", p_configs, " ");
			}
			else if (AppContext.databaseType == 3) {
				String l_multipleRplStatement =
					"INSERT INTO table_sess_conf #LOOP_START#SELECT #campaign_session_id#, #conf_id#, #category_id# #LOOP_STOP#";
				l_queries = CSqlUtils.computeMultipleStatement(l_multipleRplStatement, "#campaign_session_id#", p_campaignSessId, "#category_id#", "#conf_id#", p_configs, "UNION ALL ");
			}
			return this.executeSQLBatch((short) 2, l_queries);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Accepts an optional minus sign and an optional decimal part after trimming. For example,
	 * "-4", " 12 " and "3.5" pass, while "", "1e3" and null fail. With no arguments, as from an
	 * empty Vector's toArray(), it returns true.
	 */
	private static boolean isNumeric(Object... p_values) {
		for (Object l_value : p_values) {
			if (l_value == null || !String.valueOf(l_value).trim().matches("-?\\d+(\\.\\d+)?")) {
				return false;
			}
		}
		return true;
	}
	

	public int insertSessionBooleanAttributes(Hashtable sessionAttributes, String campaign_session_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting boolean attributes " + sessionAttributes + " in campaign session " + campaign_session_id
						+ "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_boolean VALUES #LOOP_START#(#campaign_session_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, ",");
		else if (AppContext.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_attr_boolean VALUES (#campaign_session_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, " ");
		else if (AppContext.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_boolean #LOOP_START#SELECT #campaign_session_id#, #test_id#, #attribute_id#, #attribute_value# #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertSessionIntegerAttributes(Hashtable sessionAttributes, String campaign_session_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting integer attributes " + sessionAttributes + " in campaign session " + campaign_session_id
						+ "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_integer VALUES #LOOP_START#(#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, ",");
		else if (AppContext.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_attr_integer VALUES (#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, " ");
		else if (AppContext.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_integer #LOOP_START#SELECT #campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertSessionStringAttributes(Hashtable sessionAttributes, String campaign_session_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting string attributes " + sessionAttributes + " in campaign session " + campaign_session_id
						+ "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_string VALUES #LOOP_START#(#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, ",");
		else if (AppContext.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_attr_string VALUES (#campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, " ");
		else if (AppContext.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sess_attr_string #LOOP_START#SELECT #campaign_session_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					sessionAttributes, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertScheduleBooleanAttributes(Hashtable scheduleAttributes, String schedule_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting boolean attributes " + scheduleAttributes + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_boolean VALUES #LOOP_START#(#schedule_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, ",");
		else if (AppContext.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_attr_boolean VALUES (#schedule_id#, #test_id#, #attribute_id#, #attribute_value#)#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, " ");
		else if (AppContext.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_boolean #LOOP_START#SELECT #schedule_id#, #test_id#, #attribute_id#, #attribute_value# #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertScheduleIntegerAttributes(Hashtable scheduleAttributes, String schedule_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting integer attributes " + scheduleAttributes + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_integer VALUES #LOOP_START#(#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, ",");
		else if (AppContext.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_attr_integer VALUES (#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, " ");
		else if (AppContext.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_integer #LOOP_START#SELECT #schedule_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertScheduleStringAttributes(Hashtable scheduleAttributes, String schedule_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting string attributes " + scheduleAttributes + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_string VALUES #LOOP_START#(#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, ",");
		else if (AppContext.databaseType == 2)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_attr_string VALUES (#schedule_id#, #test_id#, #attribute_id#, '#attribute_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, " ");
		else if (AppContext.databaseType == 3)
			queries = SqlEscaper.buildLoopStatement(
					"INSERT INTO table_sch_attr_string #LOOP_START#SELECT #schedule_id#, #test_id#, #attribute_id#, '#attribute_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#test_id#", "#attribute_id#", "#attribute_value#",
					scheduleAttributes, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertSessionBooleanParams(Hashtable sessionParams, String campaign_session_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting boolean params " + sessionParams + " in campaign session " + campaign_session_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sess_param_boolean VALUES #LOOP_START#(#campaign_session_id#, #param_id#, #param_value#)#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, ",");
		else if (AppContext.databaseType == 2)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_param_boolean VALUES (#campaign_session_id#, #param_id#, #param_value#)#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, " ");
		else if (AppContext.databaseType == 3)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sess_param_boolean #LOOP_START#SELECT #campaign_session_id#, #param_id#, #param_value# #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams,
					"UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertSessionIntegerParams(Hashtable sessionParams, String campaign_session_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting integer params " + sessionParams + " in campaign session " + campaign_session_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sess_param_integer VALUES #LOOP_START#(#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, ",");
		else if (AppContext.databaseType == 2)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_param_integer VALUES (#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, " ");
		else if (AppContext.databaseType == 3)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sess_param_integer #LOOP_START#SELECT #campaign_session_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams,
					"UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertSessionStringParams(Hashtable sessionParams, String campaign_session_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting string params " + sessionParams + " in campaign session " + campaign_session_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sess_param_string VALUES #LOOP_START#(#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, ",");
		else if (AppContext.databaseType == 2)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT ALL #LOOP_START#INTO table_sess_param_string VALUES (#campaign_session_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams, " ");
		else if (AppContext.databaseType == 3)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sess_param_string #LOOP_START#SELECT #campaign_session_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#campaign_session_id#", campaign_session_id, "#param_id#", "#param_value#", sessionParams,
					"UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertScheduleBooleanParams(Hashtable scheduleParams, String schedule_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting boolean params " + scheduleParams + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_param_boolean VALUES #LOOP_START#(#schedule_id#, #param_id#, #param_value#)#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, ",");
		else if (AppContext.databaseType == 2)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_param_boolean VALUES (#schedule_id#, #param_id#, #param_value#)#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, " ");
		else if (AppContext.databaseType == 3)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_param_boolean #LOOP_START#SELECT #schedule_id#, #param_id#, #param_value# #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertScheduleIntegerParams(Hashtable scheduleParams, String schedule_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting integer params " + scheduleParams + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_param_integer VALUES #LOOP_START#(#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, ",");
		else if (AppContext.databaseType == 2)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_param_integer VALUES (#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, " ");
		else if (AppContext.databaseType == 3)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_param_integer #LOOP_START#SELECT #schedule_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertScheduleStringParams(Hashtable scheduleParams, String schedule_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting string params " + scheduleParams + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_param_string VALUES #LOOP_START#(#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, ",");
		else if (AppContext.databaseType == 2)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_param_string VALUES (#schedule_id#, #param_id#, '#param_value#')#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, " ");
		else if (AppContext.databaseType == 3)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_param_string #LOOP_START#SELECT #schedule_id#, #param_id#, '#param_value#' #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#param_id#", "#param_value#", scheduleParams, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	public int insertScheduleConfigurations(Hashtable scheduleConf, String schedule_id) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting configurations " + scheduleConf + " in schedule " + schedule_id + "...");
		Vector queries = new Vector();
		if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4))
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_conf VALUES #LOOP_START#(#schedule_id#, #conf_id#, #category_id#)#LOOP_STOP#",
					"#schedule_id#", schedule_id, "#category_id#", "#conf_id#", scheduleConf, ",");
		else if (AppContext.databaseType == 2)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT ALL #LOOP_START#INTO table_sch_conf VALUES (#schedule_id#, #conf_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual",
					"#schedule_id#", schedule_id, "#category_id#", "#conf_id#", scheduleConf, " ");
		else if (AppContext.databaseType == 3)
			queries = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_sch_conf #LOOP_START#SELECT #schedule_id#, #conf_id#, #category_id# #LOOP_STOP#",
					"#schedule_id#", schedule_id, "#category_id#", "#conf_id#", scheduleConf, "UNION ALL ");
		return executeSQLBatch((short) 2, queries);
	}

	// comment methods
	public int insertComment(String type, String id, String date_submitted, String user_id, String message) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting message on " + type + " " + id + "...");
		if (message == null)
			message = "";
		else if (message.length() >= 8192)
			message = CTextUtils.left(message, 8192);
		String[][] sqlValues = { { "#type#", type }, { "#id#", id },
				{ "#date_submitted#", CSqlUtils.dateTime(date_submitted, AppContext.databaseType) },
				{ "#user_id#", user_id }, { "#message#", "'" + SqlEscaper.escape(message) + "'" } };
		String sqlStatement = "INSERT INTO table_comment (type, id, date_submitted, user_id, message)"
				+ "VALUES (#type#, #id#, #date_submitted#, #user_id#, #message#)";
		return executeSQLQuery((short) 1, CSqlUtils.computeStatement(sqlStatement, sqlValues), "id");
	}

	public int insertMessages(String type, Vector ids, String date_submitted, String user_id, String message) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				"inserting message on " + type + " " + ids + "...");
		if (message == null)
			message = "";
		else if (message.length() >= 8192)
			message = CTextUtils.left(message, 8192);

		if ((ids != null) && (ids.size() > 0)) {
			Vector queries = new Vector();

			if ((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {
				String queryTemplate = "INSERT INTO table_comment (type, id, date_submitted, user_id, message) VALUES #LOOP_START#(#type#, #id#, #date_submitted#, #user_id#, #message#)#LOOP_STOP#";
				queries = CSqlUtils.computeMultipleStatement(queryTemplate.replaceAll("#type#", type).replaceAll(
						"#date_submitted#", CSqlUtils.dateTime(date_submitted, AppContext.databaseType))
						.replaceAll("#user_id#", user_id).replaceAll("#message#", "'" + SqlEscaper.escape(message)
								+ "'"), "#id#", ids, ",");
			} else if (AppContext.databaseType == 2) {
				String queryTemplate = "INSERT ALL #LOOP_START#INTO table_comment (type, id, date_submitted, user_id, message) VALUES (#type#, #id#, #date_submitted#, #user_id#, #message#)#LOOP_STOP# SELECT * FROM dual";
				queries = CSqlUtils.computeMultipleStatement(queryTemplate.replaceAll("#type#", type).replaceAll(
						"#date_submitted#", CSqlUtils.dateTime(date_submitted, AppContext.databaseType))
						.replaceAll("#user_id#", user_id).replaceAll("#message#", "'" + SqlEscaper.escape(message)
								+ "'"), "#id#", ids, " ");
			} else if (AppContext.databaseType == 3) {
				String queryTemplate = "INSERT INTO table_comment (type, id, date_submitted, user_id, message) #LOOP_START#SELECT #type#, #id#, #date_submitted#, #user_id#, #message# #LOOP_STOP#";
				queries = CSqlUtils.computeMultipleStatement(queryTemplate.replaceAll("#type#", type).replaceAll(
						"#date_submitted#", CSqlUtils.dateTime(date_submitted, AppContext.databaseType))
						.replaceAll("#user_id#", user_id).replaceAll("#message#", "'" + SqlEscaper.escape(message)
								+ "'"), "#id#", ids, "UNION ALL ");
			}

			return executeSQLBatch((short) 2, queries);
		} else
			return 0;
	}

	// change methods
	public int insertChange(String type, String id, String date_submitted, String user_id, String action,
			String information) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting change on "
				+ type + " " + id + "...");
		if (information == null)
			information = "";
		else if (information.length() >= 254)
			information = CTextUtils.left(information, 254);
		String[][] sqlValues = { { "#type#", type }, { "#id#", id },
				{ "#date_submitted#", CSqlUtils.dateTime(date_submitted, AppContext.databaseType) },
				{ "#user_id#", user_id }, { "#action#", action },
				{ "#information#", "'" + SqlEscaper.escape(information) + "'" } };
		String sqlStatement = "INSERT INTO table_change (type, id, date_submitted, user_id, action, information)"
				+ "VALUES (#type#, #id#, #date_submitted#, #user_id#, #action#, #information#)";
		return executeSQLQuery((short) 1, CSqlUtils.computeStatement(sqlStatement, sqlValues), "id");
	}

// Builds and runs the SQL that inserts change records, configurations and user roles, and that
// links folders, companies and categories to user groups.
// AppContext.databaseType selects the SQL form: 1 and 4 use a multi-row VALUES list,
// 2 uses INSERT ALL ... SELECT * FROM dual, 3 uses SELECT ... UNION ALL.
  public int insertChanges (String type, Vector ids, String dateSubmitted, String userId, String action, String information) 
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting change on "+type+" "+ids+"...");
    String cutInformation;
    if (information==null) cutInformation="";
    else
    if (information.length()>=254) cutInformation=CTextUtils.left(information, 254);
    else cutInformation=information;
        
    if (ids!=null && ids.size()>0)
    {
      Vector sqls = new Vector();
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_change (type, id, date_submitted, user_id, action, information) VALUES #LOOP_START#(#type#, #id#, #date_submitted#, #user_id#, #action#, #information#)#LOOP_STOP#"
                .replaceAll("#type#", type)
                .replaceAll("#date_submitted#", CSqlUtils.dateTime(dateSubmitted,AppContext.databaseType))
                .replaceAll("#user_id#", userId)
                .replaceAll("#action#", action)
                .replaceAll("#information#", "'"+SqlEscaper.escape(cutInformation)+"'")                                              
                , "#id#", ids, ",");
      else if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_change (type, id, date_submitted, user_id, action, information) VALUES (#type#, #id#, #date_submitted#, #user_id#, #action#, #information#)#LOOP_STOP# SELECT * FROM dual"
                .replaceAll("#type#", type)
                .replaceAll("#date_submitted#", CSqlUtils.dateTime(dateSubmitted,AppContext.databaseType))
                .replaceAll("#user_id#", userId)
                .replaceAll("#action#", action)
                .replaceAll("#information#", "'"+SqlEscaper.escape(cutInformation)+"'")                              
                , "#id#", ids, " ");
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_change (type, id, date_submitted, user_id, action, information) #LOOP_START#SELECT #type#, #id#, #date_submitted#, #user_id#, #action#, #information# #LOOP_STOP#"
                .replaceAll("#type#", type)
                .replaceAll("#date_submitted#", CSqlUtils.dateTime(dateSubmitted,AppContext.databaseType))
                .replaceAll("#user_id#", userId)
                .replaceAll("#action#", action)
                .replaceAll("#information#", "'"+SqlEscaper.escape(cutInformation)+"'")                              
                , "#id#", ids, "UNION ALL ");
      return executeSQLBatch ((short) 2, sqls);
    }
    else return 0;
  }
  
  public int insertChangesWithInfos (String type, Vector ids, Vector infos, String dateSubmitted, String userId, String action) 
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", 
            "inserting change on type="+type+" ids="+ids+" infos="+infos+" ...");
    int inserted = 0;
    if (ids!=null)
    {
      for (int i=0; i<ids.size(); ++i)
      {
        String id=(String)ids.get(i);
        String cutInformation = "";        
        try
        {
          String information = (String)infos.get(i);
          if (information==null) cutInformation="";
          else
          if (information.length()>=254) cutInformation=CTextUtils.left(information, 254);
          else cutInformation=information;
        }
        catch (ArrayIndexOutOfBoundsException e) {}

        inserted += insertChange(type, id, dateSubmitted, userId, action, cutInformation);
      }  
    }
    return inserted;
  }
  
  public int insertConfiguration (String jarName, String confName, String confData) 
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting configuration on "+jarName+" "+confName+"...");
    return executeSQLQuery ((short) 1, CSqlUtils.computeStatement(
            "INSERT INTO table_conf (jar_name, conf_name, conf_data) VALUES (#jar_name#, #conf_name#, #conf_data#)",            
            new String [][] 
            {
              {"#jar_name#", "'"+SqlEscaper.escape(jarName)+"'"}, 
              {"#conf_name#", "'"+SqlEscaper.escape(confName)+"'"},
              {"#conf_data#", "'"+SqlEscaper.escape(confData)+"'"}
            }
            ), "conf_id");
  }  
  
  public int insertUserRole (String userId, String userProfileId, String userGroupId) 
  {    
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting user "+userId+" role as profile "+userProfileId+" on team "+userGroupId+"...");
    return executeSQLQuery ((short) 1, CSqlUtils.computeStatement(
            "INSERT INTO table_user_role (user_id, usergroup_id, userprofile_id) VALUES (#user_id#, #usergroup_id#, #userprofile_id#)",            
            new String [][] 
            {
              {"#user_id#", "'"+SqlEscaper.escape(userId)+"'"}, 
              {"#userprofile_id#", "'"+SqlEscaper.escape(userProfileId)+"'"}, 
              {"#usergroup_id#", "'"+SqlEscaper.escape(userGroupId)+"'"}
            }
            ), null);
  }
  
  public int insertUserRoles (Vector userIds, String userProfileId, String userGroupId) 
  {
    CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting users "+userIds+" role with profile "+userProfileId+" on team "+userGroupId+"...");
    Vector sqls = new Vector();
    if (AppContext.databaseType==1 || AppContext.databaseType==4) 
      sqls=CSqlUtils.computeMultipleStatement (
              "INSERT INTO table_user_role VALUES #LOOP_START#(#user_id#, #usergroup_id#, #userprofile_id#)#LOOP_STOP#"                                    
              .replaceFirst ("#usergroup_id#", userGroupId)
              .replaceFirst ("#userprofile_id#", userProfileId)
              , "#user_id#", userIds, ",");
    else
    if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
              "INSERT ALL #LOOP_START#INTO table_user_role VALUES (#user_id#, #usergroup_id#, #userprofile_id#)#LOOP_STOP# SELECT * FROM dual"                                    
              .replaceFirst ("#usergroup_id#", userGroupId)
              .replaceFirst ("#userprofile_id#", userProfileId)
              , "#user_id#", userIds, " ");
    else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_user_role #LOOP_START#SELECT #user_id#, #usergroup_id#, #userprofile_id# #LOOP_STOP#"
                .replaceFirst ("#usergroup_id#", userGroupId)
                .replaceFirst ("#userprofile_id#", userProfileId)
                , "#user_id#", userIds, "UNION ALL ");    
    return executeSQLBatch ((short) 2, sqls);
  }
  
  // ------------ table_usergroup_folder ----------------------------------------------
  
  public int replaceUserGroupFolders (Vector folderIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting folders "+folderIds+" to user group "+userGroupId+"...");
    int deleted = ServiceLocator.getSqlDeleteQueries().deleteFoldersOfUserGroup (userGroupId);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete folders...");
      return -1;
    }
    return addFoldersToUserGroup  (folderIds, userGroupId);
  }
  
  public int replaceRequirementExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting requirement external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    int deleted = ServiceLocator.getSqlDeleteQueries().deleteRequirementExternalFoldersOfUserGroup (userGroupId, connectorIndex);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete folders...");
      return -1;
    }
    return addRequirementExternalFolders  (folderIds, userGroupId, connectorIndex);
  }
  
  public int replaceBugExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting bug external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    int deleted = ServiceLocator.getSqlDeleteQueries().deleteDefectExternalFoldersOfUserGroup (userGroupId, connectorIndex);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete folders...");
      return -1;
    }
    return addDefectExternalFolders (folderIds, userGroupId, connectorIndex);
  }

  public int addFoldersToUserGroup (Vector folderIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add folders "+folderIds+" to user group "+userGroupId+"...");
    if (folderIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder VALUES #LOOP_START#(#usergroup_id#, #folder_id#)#LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_folder VALUES (#usergroup_id#, #folder_id#)#LOOP_STOP# SELECT * FROM dual",
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, " ");            
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder #LOOP_START#SELECT #usergroup_id#, #folder_id# #LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  public int addRequirementExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add requirement external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    if (folderIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_req_folder VALUES #LOOP_START#(#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_req_folder VALUES (#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP# SELECT * FROM dual"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, " ");            
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_req_folder #LOOP_START#SELECT #usergroup_id#, #conn_index#, #folder_id# #LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  public int addDefectExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add defect external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    if (folderIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_def_folder VALUES #LOOP_START#(#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_def_folder VALUES (#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP# SELECT * FROM dual"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, " ");            
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_def_folder #LOOP_START#SELECT #usergroup_id#, #conn_index#, #folder_id# #LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
    
  public int addUserGroupsToFolder (Vector userGroupIds, String folderId)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add user group "+userGroupIds+" to folder "+folderId+"...");
    if (userGroupIds.size()>0)
    {
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder VALUES #LOOP_START#(#usergroup_id#, #folder_id#)#LOOP_STOP#",
                "#folder_id#", folderId, "#usergroup_id#", userGroupIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_folder VALUES (#usergroup_id#, #folder_id#)#LOOP_STOP# SELECT * FROM dual",
                "#folder_id#", folderId, "#usergroup_id#", userGroupIds, " ");            
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder #LOOP_START#SELECT #usergroup_id#, #folder_id# #LOOP_STOP#",
                 "#folder_id#", folderId, "#usergroup_id#", userGroupIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  
  public int copyUserGroupsFromParentFolder (String parentFolderId, String folderId)
  {
    CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", 
            "affecting add user group from parent folder "+parentFolderId+" to folder "+folderId+"...");
    return executeSQLQuery ((short) 1,
            "INSERT INTO table_usergroup_folder(usergroup_id, folder_id) SELECT usergroup_id, #folder_id# FROM table_usergroup_folder WHERE folder_id=#parent_folder_id#"
            .replaceFirst("#folder_id#", folderId)
            .replaceFirst("#parent_folder_id#", parentFolderId), null);
  }
          
  
  // ------------ table_usergroup_company -------------------------------------------------------
  
  public int copyUserGroupsFromCompany (String companyId, String folderId)
  {
    CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", 
            "affecting add user group from company "+companyId+" to folder "+folderId+"...");
    return executeSQLQuery ((short) 1,
            "INSERT INTO table_usergroup_folder(usergroup_id, folder_id) SELECT usergroup_id, #folder_id# FROM table_usergroup_company WHERE company_id=#company_id#"
            .replaceFirst("#folder_id#", folderId)
            .replaceFirst("#company_id#", companyId), null);
  }
  
  /**
   * replaces the companies of a user group
   */
  public int replaceCompanies (Vector companyIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting companies "+companyIds+" to user group "+userGroupId+"...");
    int deleted = ServiceLocator.getSqlDeleteQueries().deleteCompaniesOfUserGroup (userGroupId);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete companies...");
      return -1;
    }
    return addCompaniesToUserGroup (companyIds, userGroupId);
  }
  
  public int addCompaniesToUserGroup (Vector companyIds, String userGroupId)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add companies "+companyIds+" to user group "+userGroupId+"...");
    if (companyIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company VALUES #LOOP_START#(#usergroup_id#, #company_id#)#LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#company_id#", companyIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_company VALUES (#usergroup_id#, #company_id#)#LOOP_STOP# SELECT * FROM dual",
                "#usergroup_id#", userGroupId, "#company_id#", companyIds, " ");            
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company #LOOP_START#SELECT #usergroup_id#, #company_id# #LOOP_STOP#",
                 "#usergroup_id#", userGroupId, "#company_id#", companyIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  public int addUserGroupsToCompany (Vector userGroupIds, String companyId)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add user group "+userGroupIds+" to company "+companyId+"...");
    if (userGroupIds.size()>0)
    {
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company VALUES #LOOP_START#(#usergroup_id#, #company_id#)#LOOP_STOP#",
                "#company_id#", companyId, "#usergroup_id#", userGroupIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_company VALUES (#usergroup_id#, #company_id#)#LOOP_STOP# SELECT * FROM dual",
                "#company_id#", companyId, "#usergroup_id#", userGroupIds, " ");            
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company #LOOP_START#SELECT #usergroup_id#, #company_id# #LOOP_STOP#",
                 "#company_id#", companyId, "#usergroup_id#", userGroupIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
    
  // ------------ table_usergroup_category -------------------------------------------------------
  
  public int copyUserGroupsFromCategory (String categoryId, String folderId)
  {
    CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", 
            "affecting add user group from categoryId "+categoryId+" to folder "+folderId+"...");
    return executeSQLQuery ((short) 1,
            "INSERT INTO table_usergroup_folder(usergroup_id, folder_id) SELECT usergroup_id, #folder_id# FROM table_usergroup_category WHERE category_id=#category_id#"
            .replaceFirst("#folder_id#", folderId)
            .replaceFirst("#category_id#", categoryId), null);
  }
  
  /**
   * replaces the categories of a user group
   */
  public int replaceCategories (Vector categoryIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting categories "+categoryIds+" to user group "+userGroupId+"...");
    int deleted = ServiceLocator.getSqlDeleteQueries().deleteCategoriesOfUserGroup (userGroupId);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete categories...");
      return -1;
    }
    return addCategoriesToUserGroup (categoryIds, userGroupId);
  }
  
  public int addCategoriesToUserGroup (Vector categoryIds, String userGroupId)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add categories "+categoryIds+" to user group "+userGroupId+"...");
    if (categoryIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category VALUES #LOOP_START#(#usergroup_id#, #category_id#)#LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#category_id#", categoryIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_category VALUES (#usergroup_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual",
                "#usergroup_id#", userGroupId, "#category_id#", categoryIds, " ");                        
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category #LOOP_START#SELECT #usergroup_id#, #category_id# #LOOP_STOP#",
                 "#usergroup_id#", userGroupId, "#category_id#", categoryIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  
  public int addUserGroupsToCategory (Vector userGroupIds, String categoryId)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add user group "+userGroupIds+" to category "+categoryId+"...");
    if (userGroupIds.size()>0)
    {
      Vector sqls = new Vector();          
      if (AppContext.databaseType==1 || AppContext.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category VALUES #LOOP_START#(#usergroup_id#, #category_id#)#LOOP_STOP#",
                "#category_id#", categoryId, "#usergroup_id#", userGroupIds, ",");                        
      else
      if (AppContext.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_category VALUES (#usergroup_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual",
                "#category_id#", categoryId, "#usergroup_id#", userGroupIds, " ");                        
      else if (AppContext.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category #LOOP_START#SELECT #usergroup_id#, #category_id# #LOOP_STOP#",
                 "#category_id#", categoryId, "#usergroup_id#", userGroupIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSQLBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }

  

	public int linkTestExecutionsToDefect (int connIndex, Vector sxVIT, String defectId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add test execution " + sxVIT + " to defect " + defectId + "...");

		if (sxVIT.size () > 0)
		{
			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				return executeSQLBatch ((short) 2, CSqlUtils.computeMultipleStatement ("INSERT IGNORE INTO table_test_exec_def VALUES #LOOP_START#(#defect_id#, #test_exec_id#, #conn_index#)#LOOP_STOP#".replaceFirst ("#conn_index#", "" + connIndex), "#defect_id#", defectId, "#test_exec_id#", sxVIT, ","));

			if (AppContext.databaseType == 2)
			{
				// one MERGE per link, so existing links are skipped
				int nbErrors = 0;
				for (int ie = 0 ; ie < sxVIT.size () ; ie++)
					if (executeSQLQuery ((short) 1, "MERGE INTO table_test_exec_def ttarget USING (     SELECT #defect_id# AS did, #test_exec_id# AS teid     FROM dual     ) tsource ON (tsource.did = ttarget.defect_id AND tsource.teid = ttarget.test_exec_id) WHEN NOT MATCHED THEN    INSERT (defect_id, test_exec_id, conn_index) VALUES (tsource.did, tsource.teid, #conn_index#)".replaceAll ("#defect_id#", defectId).replaceAll ("#test_exec_id#", "" + sxVIT.get (ie)).replaceFirst ("#conn_index#", "" + connIndex), null) < 0)
						nbErrors++;
				return nbErrors == 0 ? sxVIT.size () : -1;
			}

			if (AppContext.databaseType == 3)
			{
				Vector sxVDe = new Vector ();
				sxVDe.add (Integer.valueOf (Integer.parseInt (defectId)));
				ServiceLocator.getSqlDeleteQueries ().deleteTestExecDefectLinks (connIndex, sxVIT, sxVDe);
				return executeSQLBatch ((short) 2, CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_exec_def #LOOP_START#SELECT #defect_id#, #test_exec_id#, #conn_index# #LOOP_STOP#".replaceFirst ("#conn_index#", "" + connIndex), "#defect_id#", defectId, "#test_exec_id#", sxVIT, "UNION ALL "));
			}

			return -1;
		}
		else
			return 0;
	}

	public int replaceDefectAssignees (Vector sxVAt, String defectId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting users " + sxVAt + " as assignedTo of defect " + defectId + "...");

		if (ServiceLocator.getSqlDeleteQueries ().deleteAssignedToOfDefect (defectId) == -1)
		{
			CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete assignedTo...");
			return -1;
		}
		else
		{
			return insertDefectAssignees (sxVAt, defectId);
		}
	}

	public int insertDefectAssignees (Vector sxVAt, String defectId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting users " + sxVAt + " as assignedTo of defect " + defectId + "...");

		if (sxVAt.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_def_int_assigned_to VALUES #LOOP_START#(#defect_id#, #assigned_to#)#LOOP_STOP#", "#defect_id#", defectId, "#assigned_to#", sxVAt, ",");

			if (AppContext.databaseType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_def_int_assigned_to VALUES (#defect_id#, #assigned_to#)#LOOP_STOP# SELECT * FROM dual", "#defect_id#", defectId, "#assigned_to#", sxVAt, " ");

			if (AppContext.databaseType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_def_int_assigned_to #LOOP_START#SELECT #defect_id#, #assigned_to# #LOOP_STOP#", "#defect_id#", defectId, "#assigned_to#", sxVAt, "UNION ALL ");

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int unassignUsers (Vector sxVAt, String defectId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "removing users " + sxVAt + " from assignedTo of defect " + defectId + "...");

		Vector params = new Vector (sxVAt);
		params.add (0, defectId);
		return ServiceLocator.getThreadUtils ().executePreparedUpdate ("DELETE FROM table_def_int_assigned_to WHERE defect_id = ? AND assigned_to IN ("
			+ String.join (",", java.util.Collections.nCopies (sxVAt.size (), "?")) + ")", params.toArray ());
	}

	public int insertCommentNotifications (Vector sxVAt, String discussType, String discussId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting users " + sxVAt + " to be notified on discussion " + ExportScope.describeItem (Short.parseShort (discussType), Integer.parseInt (discussId)) + "...");

		if (sxVAt.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_comment_notif (type, id, user_id) VALUES #LOOP_START#(#type#, #id#, #user_ids#)#LOOP_STOP#".replace ("#type#", discussType).replace ("#id#", discussId), "#user_ids#", sxVAt, ",");

			if (AppContext.databaseType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_comment_notif (type, id, user_id) VALUES (#type#, #id#, #user_ids#)#LOOP_STOP# SELECT * FROM dual".replace ("#type#", discussType).replace ("#id#", discussId), "#user_ids#", sxVAt, " ");

			if (AppContext.databaseType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_comment_notif (type, id, user_id) #LOOP_START#SELECT #type#, #id#, #user_ids# #LOOP_STOP#".replace ("#type#", discussType).replace ("#id#", discussId), "#user_ids#", sxVAt, "UNION ALL ");

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int replaceTestParents (Vector sxVCt, String testFrom)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting tests " + sxVCt + " as parents of test " + testFrom + "...");

		if (ServiceLocator.getSqlDeleteQueries ().deleteTestParents (testFrom) == -1)
		{
			CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		else
		{
			return insertTestParents (sxVCt, testFrom);
		}
	}

	public int insertTestParents (Vector sxVCt, String testFrom)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add tests " + sxVCt + " as parents of test " + testFrom + "...");

		if (sxVCt.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES #LOOP_START#(#test_id#, #tests_id#)#LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCt, ",");

			if (AppContext.databaseType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES (#test_id#, #tests_id#) #LOOP_STOP# SELECT * FROM dual", "#test_id#", testFrom, "#tests_id#", sxVCt, " ");

			if (AppContext.databaseType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id) #LOOP_START#SELECT #test_id#, #tests_id# #LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCt, "UNION ALL ");

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int replaceTestChildren (Vector sxVCh, String testFrom)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting tests " + sxVCh + " as childs of test " + testFrom + "...");

		if (ServiceLocator.getSqlDeleteQueries ().deleteTestChilds (testFrom) == -1)
		{
			CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete tests...");
			return -1;
		}
		else
			return insertTestChildren (sxVCh, testFrom);
	}

	public int insertTestChildren (Vector sxVCh, String testFrom)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add tests " + sxVCh + " as childs of test " + testFrom + "...");

		if (sxVCh.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES #LOOP_START#(#tests_id#, #test_id#)#LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCh, ",");

			if (AppContext.databaseType == 2)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_test_dependencies (test_id, dependsFromTest_id) VALUES (#tests_id#, #test_id#)#LOOP_STOP# SELECT * FROM dual", "#test_id#", testFrom, "#tests_id#", sxVCh, " ");

			if (AppContext.databaseType == 3)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_dependencies (test_id, dependsFromTest_id)#LOOP_START#SELECT #tests_id#, #test_id# #LOOP_STOP#", "#test_id#", testFrom, "#tests_id#", sxVCh, "UNION ALL ");

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}


	public int linkDefectsToTestExecutions (int connIndex, Vector sxVDe, Vector sxVIT)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "linking defects " + sxVDe + " to test execution " + sxVIT + " (index=" + connIndex + ")...");

		if (sxVIT.size () > 0)
		{
			if (ServiceLocator.getSqlDeleteQueries ().deleteDefectsLinkedToTestExecutions (connIndex, sxVIT) == -1)
			{
				CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete test execution defects...");
				return -1;
			}
		}

		if (sxVDe.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT IGNORE INTO table_test_exec_def VALUES #LOOP_START#(#defect_id#, #test_exec_id#, #conn_index#)#LOOP_STOP#".replaceFirst ("#conn_index#", "" + connIndex), "#test_exec_id#", sxVIT, "#defect_id#", sxVDe, ",");

			else if (AppContext.databaseType == 2)
			{
				// one MERGE per link, so existing links are skipped
				int nbErrors = 0;
				for (int id = 0 ; id < sxVDe.size () ; id++)
					for (int ie = 0 ; ie < sxVIT.size () ; ie++)
						if (executeSQLQuery ((short) 1, "MERGE INTO table_test_exec_def ttarget USING (     SELECT #defect_id# AS did, #test_exec_id# AS teid     FROM dual     ) tsource ON (tsource.did = ttarget.defect_id AND tsource.teid = ttarget.test_exec_id) WHEN NOT MATCHED THEN    INSERT (defect_id, test_exec_id, conn_index) VALUES (tsource.did, tsource.teid, #conn_index#)".replaceAll("#test_exec_id#", ""+sxVIT.get (ie)).replaceAll("#defect_id#", ""+sxVDe.get (id)).replaceFirst("#conn_index#", ""+connIndex), null) < 0)
							nbErrors++;
				return nbErrors == 0 ? sxVDe.size ()*sxVIT.size () : -1;
			}

			else if (AppContext.databaseType == 3)
			{
				ServiceLocator.getSqlDeleteQueries ().deleteTestExecDefectLinks (connIndex, sxVIT, sxVDe);
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_exec_def #LOOP_START#SELECT #defect_id#, #test_exec_id#, #conn_index# #LOOP_STOP#".replaceFirst("#conn_index#", ""+connIndex), "#test_exec_id#", sxVIT, "#defect_id#", sxVDe, "UNION ALL ");
			}

			else
				return -1;

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int linkDefectsToExploratorySessions (int connIndex, Vector sxVDe, Vector sxEI)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "linking defects " + sxVDe + " to exploratory session " + sxEI + "...");

		if (ServiceLocator.getSqlDeleteQueries ().deleteDefectsLinkedToExplSessions (connIndex, sxEI) == -1)
		{
			CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete exploratory sessions defects...");
			return -1;
		}

		if (sxVDe.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT IGNORE INTO table_def_expl VALUES #LOOP_START#(#defect_id#, #expl_id#, #conn_index#)#LOOP_STOP#".replaceFirst("#conn_index#", ""+connIndex), "#expl_id#", sxEI, "#defect_id#", sxVDe, ",");

			else if (AppContext.databaseType == 2)
			{
				// one MERGE per link, so existing links are skipped
				int nbErrors = 0;
				for (int id = 0 ; id < sxVDe.size () ; id++)
					for (int ie = 0 ; ie < sxEI.size () ; ie++)
						if (executeSQLQuery ((short) 1, "MERGE INTO table_def_expl ttarget USING (     SELECT #defect_id# AS did, #expl_id# AS eid, #conn_index# AS iid     FROM dual     ) tsource ON (tsource.did = ttarget.defect_id AND tsource.eid = ttarget.expl_id AND tsource.iid = ttarget.conn_index) WHEN NOT MATCHED THEN    INSERT (defect_id, expl_id, conn_index) VALUES (tsource.did, tsource.eid, tsource.iid)".replaceAll("#expl_id#", ""+sxEI.get (ie)).replaceAll("#defect_id#", ""+sxVDe.get (id)).replaceFirst("#conn_index#", "" + connIndex), null) < 0)
							nbErrors++;
				return nbErrors == 0 ? sxVDe.size ()*sxEI.size () : -1;
			}

			else if (AppContext.databaseType == 3)
			{
				ServiceLocator.getSqlDeleteQueries ().deleteDefectExplLinks (connIndex, sxVDe, sxEI);
				sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_def_expl #LOOP_START#SELECT #defect_id#, #expl_id#, #conn_index# #LOOP_STOP#".replaceFirst("#conn_index#", ""+connIndex), "#expl_id#", sxEI, "#defect_id#", sxVDe, "UNION ALL ");
			}

			else
				return -1;

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public int replaceTestCcEmails (Vector sxVCC, String testId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting cc emails " + sxVCC + " to test " + testId + "...");

		if (ServiceLocator.getSqlDeleteQueries ().deleteCcEmailsOfTest (testId) == -1)
		{
			CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete ccemails...");
			return -1;
		}

		if (sxVCC.size () > 0)
			return insertTestCcEmails (sxVCC, testId);
		else
			return 0;
	}

	public int insertTestCcEmails (Vector sxVCC, String testId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting ccemails " + sxVCC + " in test " + testId + "...");

		Vector sxVSq = new Vector ();

		if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
			sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_ccemails VALUES #LOOP_START#(#test_id#, #user_id#)#LOOP_STOP#", "#test_id#", testId, "#user_id#", sxVCC, ",");

		if (AppContext.databaseType == 2)
			sxVSq = CSqlUtils.computeMultipleStatement ("INSERT ALL #LOOP_START#INTO table_test_ccemails VALUES (#test_id#, #user_id#)#LOOP_STOP# SELECT * FROM dual", "#test_id#", testId, "#user_id#", sxVCC, " ");

		if (AppContext.databaseType == 3)
			sxVSq = CSqlUtils.computeMultipleStatement ("INSERT INTO table_test_ccemails #LOOP_START#SELECT #test_id#, #user_id# #LOOP_STOP#", "#test_id#", testId, "#user_id#", sxVCC, "UNION ALL ");

		return executeSQLBatch ((short) 2, sxVSq);
	}


	public int replaceCampaignSessionAgents (String campSesId, Hashtable siVAg, Hashtable siVIn, boolean proxy, boolean recursiveOnParents)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting agents " + siVAg + " to campaign session " + campSesId + "...");

		if (recursiveOnParents)
		{
			// parent status is fixed at 0, so this never returns
			int parentStatus = 0;
			if (parentStatus != 0)
			{
				if (parentStatus == 1)
					return -2;
				if (parentStatus == -1)
					return -2;
				return -2;
			}
		}

		if (ServiceLocator.getSqlDeleteQueries ().deleteAgentsFromSession (campSesId) == -1)
		{
			CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete session agents...");
			return -1;
		}
		else
		{
			return insertCampaignSessionAgents (campSesId, siVAg, siVIn, proxy);
		}
	}

	public int deleteCampaignSessionAgents (String campSesId, Vector sxVAg, boolean recursiveOnParents)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "deleting agents " + sxVAg + " from campaign session " + campSesId + "...");

		int nbAgent = sxVAg.size ();

		if (nbAgent > 0)
		{
			if (recursiveOnParents)
			{
				// parent status is fixed at 0, so this never returns
				int parentStatus = 0;
				if (parentStatus != 0)
				{
					if (parentStatus == 1)
						return -2;
					if (parentStatus == -1)
						return -2;
					return -2;
				}
			}

			if (ServiceLocator.getSqlDeleteQueries ().deleteAgentsOfSession (campSesId, sxVAg) < 0)
			{
				CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete all session agents");
				return -1;
			}
			else
				return sxVAg.size ();
		}
		else
			return 0;
	}

	public int insertCampaignSessionAgents (String campSesId, Hashtable siVAg, Hashtable siVIn, boolean proxy)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "adding agents " + siVAg + " to campaign session " + campSesId + "...");

		if (siVAg.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectSessionAgents ("INSERT INTO table_instance (campaign_session_id, agent_id, instance_index, sync_type, any_agent) VALUES #LOOP_START#(#campaign_session_id#, #agent_id#, #instance_index#, #sync_type#, #any_agent#)#LOOP_STOP#", "#campaign_session_id#", campSesId, "#agent_id#", "#instance_index#", siVAg, "#sync_type#", siVIn, "#any_agent#", proxy, ",");

			if (AppContext.databaseType == 2)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectSessionAgents ("INSERT ALL #LOOP_START#INTO table_instance (campaign_session_id, agent_id, instance_index, sync_type, any_agent) VALUES (#campaign_session_id#, #agent_id#, #instance_index#, #sync_type#, #any_agent#)#LOOP_STOP# SELECT * FROM dual", "#campaign_session_id#", campSesId, "#agent_id#", "#instance_index#", siVAg, "#sync_type#", siVIn, "#any_agent#", proxy, " ");

			if (AppContext.databaseType == 3)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectSessionAgents ("INSERT INTO table_instance (campaign_session_id, agent_id, instance_index, sync_type, any_agent) #LOOP_START#SELECT #campaign_session_id#, #agent_id#, #instance_index#, #sync_type#, #any_agent# #LOOP_STOP#", "#campaign_session_id#", campSesId, "#agent_id#", "#instance_index#", siVAg, "#sync_type#", siVIn, "#any_agent#", proxy, "UNION ALL ");

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}


	public int replaceScheduleAgents (String schChildId, Hashtable sxVAg, Hashtable sxVIn, boolean proxyFlag)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting agents " + sxVAg + " to schedule " + schChildId + "...");

		if (ServiceLocator.getSqlDeleteQueries ().deleteAgentsFromSchedule (schChildId) == -1)
		{
			CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete schedule agents...");
			return -1;
		}

		if (sxVAg.size () > 0)
		{
			Vector sxVSq = new Vector ();

			if (AppContext.databaseType == 1 || AppContext.databaseType == 4)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectScheduleAgents ("INSERT INTO table_sch_agent VALUES #LOOP_START#(#schedule_id#, #agent_id#, #nb_instance#, #sync_type#, #any_agent#)#LOOP_STOP#", "#schedule_id#", schChildId, "#agent_id#", "#nb_instance#", sxVAg, "#sync_type#", sxVIn, "#any_agent#", proxyFlag, ",");

			if (AppContext.databaseType == 2)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectScheduleAgents ("INSERT ALL #LOOP_START#INTO table_sch_agent VALUES (#schedule_id#, #agent_id#, #nb_instance#, #sync_type#, #any_agent#)#LOOP_STOP# SELECT * FROM dual", "#schedule_id#", schChildId, "#agent_id#", "#nb_instance#", sxVAg, "#sync_type#", sxVIn, "#any_agent#", proxyFlag, " ");

			if (AppContext.databaseType == 3)
				sxVSq = CSqlUtils.computeMultipleStatementToAffectScheduleAgents ("INSERT INTO table_sch_agent #LOOP_START#SELECT #schedule_id#, #agent_id#, #nb_instance#, #sync_type#, #any_agent# #LOOP_STOP#", "#schedule_id#", schChildId, "#agent_id#", "#nb_instance#", sxVAg, "#sync_type#", sxVIn, "#any_agent#", proxyFlag, "UNION ALL ");

			return executeSQLBatch ((short) 2, sxVSq);
		}
		else
			return 0;
	}

	public synchronized int updateInstanceSyncId (String nodeIndex, String categoryId, String newSyncId)
	{
		CTraceUtils.trace ((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "update instance " + nodeIndex + " category " + categoryId + " to sync id " + newSyncId + "...");

		return executeSQLQuery ((short) 1, CSqlUtils.computeStatement ("INSERT INTO table_sync VALUES (#instance_id#, #category_id#, #sync_id#)", new String [][] {{"#instance_id#", nodeIndex}, {"#category_id#", categoryId}, {"#sync_id#", newSyncId}}), "instance_id", true, true);
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		monitored servers
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects monitored servers to a campaign session
	public int addMonitoredServers(String campaignSessionId, Vector monitoredServers) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting monitored servers " + monitoredServers + " to campaign session " + campaignSessionId + "...");

		//deletes the session monitored servers
		if (ServiceLocator.getSqlDeleteQueries().deleteMonitoredServersFromSession(campaignSessionId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete session monitored servers...");
			return -1;
		}

		//affects the monitored servers to the session
		if (monitoredServers.size() > 0) {

			//for all monitored servers
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_monitor (campaign_session_id, monitored_id) VALUES " +
				"#LOOP_START#(#campaign_session_id#, #monitored_id#)#LOOP_STOP#", "#campaign_session_id#", campaignSessionId, "#monitored_id#", monitoredServers, ",");
			}
			//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_monitor (campaign_session_id, monitored_id) VALUES " +
					"(#campaign_session_id#, #monitored_id#)" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#campaign_session_id#", campaignSessionId, "#monitored_id#", monitoredServers, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_monitor (campaign_session_id, monitored_id) " +
					"#LOOP_START#SELECT #campaign_session_id#, #monitored_id# " +
					"#LOOP_STOP#", "#campaign_session_id#", campaignSessionId, "#monitored_id#", monitoredServers, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSQLBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		test attributes/parameters
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects boolean attributes to a test
	public int addTestBooleanAttrs(Hashtable attributes, String testId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting boolean attributes " + attributes + " to test " + testId + "...");

		//deletes the test boolean attr
		if (ServiceLocator.getSqlDeleteQueries().deleteBooleanAttributesOfTest(testId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete boolean attr...");
			return -1;
		}

		//affects boolean attr to the test
		if (attributes.size() > 0) {

			//for all attributes
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_test_attr_boolean VALUES " +
				"#LOOP_START#(#test_id#, #attr_boolean_id#, #test_attr_boolean#)#LOOP_STOP#", "#test_id#", testId, "#attr_boolean_id#", "#test_attr_boolean#", attributes, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_test_attr_boolean VALUES " +
					"(#test_id#, #attr_boolean_id#, #test_attr_boolean#)" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#test_id#", testId, "#attr_boolean_id#", "#test_attr_boolean#", attributes, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_test_attr_boolean " +
					"#LOOP_START#SELECT #test_id#, #attr_boolean_id#, #test_attr_boolean# " +
					"#LOOP_STOP#", "#test_id#", testId, "#attr_boolean_id#", "#test_attr_boolean#", attributes, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSQLBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects integer attributes to a test
	public int addTestIntegerAttrs(Hashtable attributes, String testId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting integer attributes " + attributes + " to test " + testId + "...");

		//deletes the test integer attr
		if (ServiceLocator.getSqlDeleteQueries().deleteIntegerAttributesOfTest(testId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete integer attr...");
			return -1;
		}

		//affects integer attr to the test
		if (attributes.size() > 0) {

			//for all attributes
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_test_attr_integer VALUES " +
				"#LOOP_START#(#test_id#, #attr_integer_id#, '#test_attr_integer#')#LOOP_STOP#", "#test_id#", testId, "#attr_integer_id#", "#test_attr_integer#", attributes, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_test_attr_integer VALUES " +
					"(#test_id#, #attr_integer_id#, '#test_attr_integer#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#test_id#", testId, "#attr_integer_id#", "#test_attr_integer#", attributes, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_test_attr_integer " +
					"#LOOP_START#SELECT #test_id#, #attr_integer_id#, '#test_attr_integer#' " +
					"#LOOP_STOP#", "#test_id#", testId, "#attr_integer_id#", "#test_attr_integer#", attributes, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSQLBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects string attributes to a test
	public int addTestStringAttrs(Hashtable attributes, String testId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting string attributes " + attributes + " to test " + testId + "...");

		//deletes the test string attr
		if (ServiceLocator.getSqlDeleteQueries().deleteStringAttributesOfTest(testId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete string attr...");
			return -1;
		}

		//affects string attr to the test
		if (attributes.size() > 0) {

			//for all attributes
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_test_attr_string VALUES " +
				"#LOOP_START#(#test_id#, #attr_string_id#, '#test_attr_string#')#LOOP_STOP#", "#test_id#", testId, "#attr_string_id#", "#test_attr_string#", attributes, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_test_attr_string VALUES " +
					"(#test_id#, #attr_string_id#, '#test_attr_string#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual", "#test_id#", testId, "#attr_string_id#", "#test_attr_string#", attributes, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_test_attr_string " +
					"#LOOP_START#SELECT #test_id#, #attr_string_id#, '#test_attr_string#' " +
					"#LOOP_STOP#", "#test_id#", testId, "#attr_string_id#", "#test_attr_string#", attributes, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSQLBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects a test attribute to a string attribute
	public int addTestStringAttribute(String testId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting test to string attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the test string attr to the test
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_test_attr_string VALUES (#test_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#test_id#",testId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlEscaper.escape(attributeValue) + "'"}}),
		"test_id");
	}

	//affects a test attribute to a integer attribute
	public int addTestIntegerAttribute(String testId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting test to integer attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the test integer attr to the test
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_test_attr_integer VALUES (#test_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#test_id#",testId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlEscaper.escape(attributeValue) + "'"}}),
		"test_id");
	}

	//affects a test attribute to a boolean attribute
	public int addTestBooleanAttribute(String testId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting test to boolean attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//boolean stored as 0 or 1
		attributeValue = (attributeValue.equalsIgnoreCase("true")) ? "1" : "0";

		//affects the test boolean attr to the test
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_test_attr_boolean VALUES (#test_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#test_id#",testId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlEscaper.escape(attributeValue) + "'"}}),
		"test_id");
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		exploratory session attributes
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects a exploratory session attribute to a string attribute
	public int addExplStringAttribute(String explId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting exploratory session to string attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the expl attr to the exploratory session
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_expl_attr_string VALUES (#expl_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#expl_id#",explId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlEscaper.escape(attributeValue) + "'"}}),
		"expl_id");
	}

	//affects a exploratory session attribute to a integer attribute
	public int addExplIntegerAttribute(String explId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting exploratory session to integer attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//affects the expl attr to the exploratory session
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_expl_attr_integer VALUES (#expl_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#expl_id#",explId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlEscaper.escape(attributeValue) + "'"}}),
		"expl_id");
	}

	//affects a exploratory session attribute to a boolean attribute
	public int addExplBooleanAttribute(String explId,String attributeId,String attributeValue) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting exploratory session to boolean attribute " + attributeId + " with value \"" + attributeValue + "\"...");

		//boolean stored as 0 or 1
		attributeValue = (attributeValue.equalsIgnoreCase("true")) ? "1" : "0";

		//affects the expl attr to the exploratory session
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_expl_attr_boolean VALUES (#expl_id#, #attribute_id#, #attribute_value#)",
		new String[][]{
		{"#expl_id#",explId},
		{"#attribute_id#",attributeId},
		{"#attribute_value#","'" + SqlEscaper.escape(attributeValue) + "'"}}),
		"expl_id");
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		testcases parameters
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//affects boolean parameters to a testcase
	public int addCaseBooleanParams(Hashtable params, String caseId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting boolean params " + params + " to testcase " + caseId + "...");

		//deletes the testcase boolean param
		if (ServiceLocator.getSqlDeleteQueries().deleteBooleanParamsOfTestcase(caseId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete boolean param...");
			return -1;
		}

		//affects boolean param to the testcase
		if (params.size() > 0) {

			//for all parameters
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_case_param_boolean VALUES " +
				"#LOOP_START#(#case_id#, #param_boolean_id#, #testcase_param_boolean#)#LOOP_STOP#",
				"#case_id#", caseId, "#param_boolean_id#", "#testcase_param_boolean#", params, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_case_param_boolean VALUES " +
					"(#case_id#, #param_boolean_id#, #testcase_param_boolean#)" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual",
					"#case_id#", caseId, "#param_boolean_id#", "#testcase_param_boolean#", params, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_case_param_boolean " +
					"#LOOP_START#SELECT #case_id#, #param_boolean_id#, #testcase_param_boolean# " +
					"#LOOP_STOP#",
					"#case_id#", caseId, "#param_boolean_id#", "#testcase_param_boolean#", params, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSQLBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects integer parameters to a testcase
	public int addCaseIntegerParams(Hashtable params, String caseId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting integer params " + params + " to testcase " + caseId + "...");

		//deletes the testcase integer param
		if (ServiceLocator.getSqlDeleteQueries().deleteIntegerParamsOfTestcase(caseId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete integer param...");
			return -1;
		}

		//affects integer param to the testcase
		if (params.size() > 0) {

			//for all parameters
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_case_param_integer VALUES " +
				"#LOOP_START#(#case_id#, #param_integer_id#, '#testcase_param_integer#')#LOOP_STOP#",
				"#case_id#", caseId, "#param_integer_id#", "#testcase_param_integer#", params, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_case_param_integer VALUES " +
					"(#case_id#, #param_integer_id#, '#testcase_param_integer#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual",
					"#case_id#", caseId, "#param_integer_id#", "#testcase_param_integer#", params, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_case_param_integer " +
					"#LOOP_START#SELECT #case_id#, #param_integer_id#, '#testcase_param_integer#' " +
					"#LOOP_STOP#",
					"#case_id#", caseId, "#param_integer_id#", "#testcase_param_integer#", params, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSQLBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//affects string parameters to a testcase
	public int addCaseStringParams(Hashtable params, String caseId) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting string params " + params + " to testcase " + caseId + "...");

		//deletes the testcase string param
		if (ServiceLocator.getSqlDeleteQueries().deleteStringParamsOfTestcase(caseId) == -1) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete string param...");
			return -1;
		}

		//affects string param to the testcase
		if (params.size() > 0) {

			//for all parameters
			Vector statements = new Vector();

			//direct or cst sql syntax
			if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

				//computed statements
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_case_param_string VALUES " +
				"#LOOP_START#(#case_id#, #param_string_id#, '#testcase_param_string#')#LOOP_STOP#",
				"#case_id#", caseId, "#param_string_id#", "#testcase_param_string#", params, ",");
			}//multiple insert syntax
			else {

				//computed statements
				if(AppContext.databaseType == 2) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT ALL " +
					"#LOOP_START#INTO table_case_param_string VALUES " +
					"(#case_id#, #param_string_id#, '#testcase_param_string#')" +
					"#LOOP_STOP# " +
					"SELECT * FROM dual",
					"#case_id#", caseId, "#param_string_id#", "#testcase_param_string#", params, " ");
				}

				//computed statements
				else if(AppContext.databaseType == 3) {
					statements = CSqlUtils.computeMultipleStatement(
					"INSERT INTO table_case_param_string " +
					"#LOOP_START#SELECT #case_id#, #param_string_id#, '#testcase_param_string#' " +
					"#LOOP_STOP#",
					"#case_id#", caseId, "#param_string_id#", "#testcase_param_string#", params, "UNION ALL ");
				}
			}

			//execute sql statements
			return executeSQLBatch((short) 2,statements);
		}
		else
			return 0;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//		miscellaneous
	//
	//---------------------------------------------------------------------------------------------------------------------------------------------------

	//inserts a campaign session in database
	public int insertCampaignSession(String name, String campaignId, String userId, String sutId, String scheduleId,
									 String parentFailedOption, String parentUnknownOption,
									 String monitoringAgentId, String monitoringConfId, String pick) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting campaing session " + name + "...");

		//creates a campaign session
		int sessionId = -1;

		//without schedule
		if (scheduleId == null) {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting campaing session in campaign id " + campaignId + "...");

			//inserts the session
			sessionId = executeSQLQuery((short) 1,
			CSqlUtils.computeStatement(
			"INSERT INTO table_sess (user_id, campaign_id, sut_id, campaign_session_name," +
			"                         campaign_session_startDate, campaign_session_stopDate, campaign_session_status, schedule_id, introduction, conclusion," +
			"                         on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick) VALUES " +
			"(#user_id#, #campaign_id#, #sut_id#, #campaign_session_name#," +
			"         NULL, NULL, #campaign_session_status#, NULL, NULL, NULL," +
			"         #parent_failed_option#, #parent_unknown_option#, #monitoring_agent_id#, #monitoring_conf_id#, #pick#)",
			new String[][]{
			{"#campaign_session_name#","'" + SqlEscaper.escape(name) + "'"},
			{"#campaign_id#",campaignId},
			{"#user_id#",userId},
			{"#sut_id#",sutId},
			{"#campaign_session_status#","'1'"},
			{"#parent_failed_option#",parentFailedOption},
			{"#parent_unknown_option#",parentUnknownOption},
			{"#monitoring_agent_id#",monitoringAgentId},
			{"#monitoring_conf_id#",monitoringConfId},
			{"#pick#",pick}}),
			"campaign_session_id");
		}//with a schedule
		else {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting campaing session in schedule id " + scheduleId + "...");

			//inserts the session
			sessionId = executeSQLQuery((short) 1,
			CSqlUtils.computeStatement(
			"INSERT INTO table_sess (user_id, campaign_id, sut_id, campaign_session_name," +
			"                         campaign_session_startDate, campaign_session_stopDate, campaign_session_status, schedule_id, introduction, conclusion," +
			"                         on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick) VALUES " +
			"(#user_id#, #campaign_id#, #sut_id#,  #campaign_session_name#," +
			"         NULL, NULL, #campaign_session_status#, #schedule_id#, NULL, NULL," +
			"         #parent_failed_option#, #parent_unknown_option#, #monitoring_agent_id#, #monitoring_conf_id#, #pick#)",
			new String[][]{
			{"#campaign_session_name#","'" + SqlEscaper.escape(name) + "'"},
			{"#campaign_id#",campaignId},
			{"#schedule_id#",scheduleId},
			{"#user_id#",userId},
			{"#sut_id#",sutId},
			{"#campaign_session_status#","'1'"},
			{"#parent_failed_option#",parentFailedOption},
			{"#parent_unknown_option#",parentUnknownOption},
			{"#monitoring_agent_id#",monitoringAgentId},
			{"#monitoring_conf_id#",monitoringConfId},
			{"#pick#",pick}}),
			"campaign_session_id");
		}

		//ok
		return sessionId;
	}

	//inserts a schedule in database
	public int insertSchedule(String name, String description, String startDate, String campaignId, String userId, String enabled,
							  String every, String at, String sutId,
							  String parentFailedOption, String parentUnknownOption,
							  String monitoringAgentId, String monitoringConfId, String pick) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting schedule " + name + " in campaign " + campaignId + "...");

		//inserts the schedule
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_sch (" +
		"schedule_name, schedule_description, schedule_nextStartDate," +
		"                        campaign_id, user_id, schedule_enabled, schedule_every," +
		"                        schedule_at, sut_id," +
		"                        on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick) VALUES " +
		"(#schedule_name#, #schedule_description#, #schedule_nextStartDate#," +
		"         #campaign_id#, #user_id#, #schedule_enabled#, #schedule_every#," +
		"         #schedule_at#, #sut_id#," +
		"         #parent_failed_option#, #parent_unknown_option#, #monitoring_agent_id#, #monitoring_conf_id#, #pick#)",
		new String[][]{
		{"#schedule_name#","'" + SqlEscaper.escape(name) + "'"},
		{"#schedule_description#","'" + SqlEscaper.escape(description) + "'"},
		{"#schedule_nextStartDate#",CSqlUtils.dateTime(startDate, AppContext.databaseType)},
		{"#schedule_enabled#",enabled},
		{"#schedule_every#","'" + SqlEscaper.escape(every) + "'"},
		{"#schedule_at#","'" + SqlEscaper.escape(at) + "'"},
		{"#campaign_id#",campaignId},
		{"#user_id#",userId},
		{"#sut_id#",sutId},
		{"#parent_failed_option#",parentFailedOption},
		{"#parent_unknown_option#",parentUnknownOption},
		{"#monitoring_agent_id#",monitoringAgentId},
		{"#monitoring_conf_id#",monitoringConfId},
		{"#pick#",pick}}),
		"schedule_id");
	}

	//inserts a generic defect referencing an external id and returns its id
	public int insertDefect(String externalId, String folderId) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting defect " + externalId + " in folder " + folderId + "...");

		//inserts the defect
		return executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_def_generic (folder_id, external_id) VALUES (#folder_id#, #external_id#)",
		new String[][]{
		{"#external_id#","'" + SqlEscaper.escape(externalId) + "'"},
		{"#folder_id#",folderId}}),
		"defect_id");
	}

	//inserts a new defect and its assignees in sql db and returns its id
	public int insertDefectWithAssignees(String name, String folderId, String reporter, Vector assignees) {

		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "inserting defect " + name + " in folder " + folderId + "...");

		//inserts a defect in sql db
		int defectId = executeSQLQuery((short) 1,
		CSqlUtils.computeStatement(
		"INSERT INTO table_def_int (folder_id, defect_name, reporter) VALUES (#folder_id#, #defect_name#, #reporter#)",
		new String[][]{
		{"#defect_name#","'" + SqlEscaper.escape(name) + "'"},
		{"#folder_id#",folderId},
		{"#reporter#",reporter}}),
		"defect_id");
		if (defectId < 0) {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "couldn't create defect...");
			return -1;
		}

		//affects assigned to to the defect
		Vector statements = new Vector();
		if((AppContext.databaseType == 1) || (AppContext.databaseType == 4)) {

			//computed statements
			statements = CSqlUtils.computeMultipleStatement(
			"INSERT INTO table_def_int_assigned_to VALUES " +
			"#LOOP_START#(#defect_id#, #assigned_to#)#LOOP_STOP#", "#defect_id#", "" + defectId, "#assigned_to#", assignees, ",");
		}//multiple insert syntax
		else {
			if(AppContext.databaseType == 2) {
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT ALL " +
				"#LOOP_START#INTO table_def_int_assigned_to VALUES " +
				"(#defect_id#, #assigned_to#)" +
				"#LOOP_STOP# " +
				"SELECT * FROM dual", "#defect_id#", "" + defectId, "#assigned_to#", assignees, " ");
			}
			else if(AppContext.databaseType == 3) {
				statements = CSqlUtils.computeMultipleStatement(
				"INSERT INTO table_def_int_assigned_to " +
				"#LOOP_START#SELECT #defect_id#, #assigned_to# " +
				"#LOOP_STOP#", "#defect_id#", "" + defectId, "#assigned_to#", assignees, "UNION ALL ");
			}
		}
		if (executeSQLBatch((short) 2,statements) < 0) {
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[thread utils  ]  ",  "couldn't associate assigned to to the defect...");
			return -1;
		}

		//ok
		return defectId;
	}

 

	public int insertDefectContent (String defect_id,
									String defect_description,
									String priority,
									String severity,
									String status,
									String step_to_reproduce,
									String reproducibility,
									String platform_id,
									String os_id,
									String fix_target_date,
									String fix_target_version,
									String completion_percentage,
									String fix_type,
									String fix_description,
									String fix_patches,
									String revision) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting defect content for defect " + defect_id + "...");
		int ret = -1;

		// prepare the insert
		Calendar ca = CCalendarUtils.getTimezonedInstance();
		if (AppContext.databaseType == 2) {
		
			// the long texts are passed apart, bound to the '?' placeholders
			String toInsertDescription = CTextUtils.removeInvisibleCharacters(defect_description);
			String toInsertStepToReproduce = CTextUtils.removeInvisibleCharacters(step_to_reproduce);
			String toInsertFixDescription = CTextUtils.removeInvisibleCharacters(fix_description);
			
			String statement = "INSERT INTO table_def_int_data (defect_id, defect_description, priority, severity, status,                                 step_to_reproduce, reproducibility, platform_id, os_id, fix_target_date, fix_target_version, completion_percentage,                                 fix_type, fix_description, fix_patches, date_submitted, revision) VALUES (#defect_id#, ? , #priority#, #severity#, #status#,         ? , #reproducibility#, #platform_id#, #os_id#, #fix_target_date#, #fix_target_version#, #completion#,         #fix_type#, ? , #fix_patches#, #date_submitted#, #revision#)";

			String[][] substitutions = new String[][] {
				{"#defect_id#", defect_id},																		//  1
				{"#priority#", priority},																		//  3
				{"#severity#", severity},																		//  4
				{"#status#", status},																			//  5
				{"#reproducibility#", reproducibility},															//	7
				{"#platform_id#", platform_id},																	//  8
				{"#os_id#", os_id},																				//  9
				{"#fix_target_date#", (fix_target_date == null || (fix_target_date != null && fix_target_date.equals("NULL"))) ? "NULL" : CSqlUtils.dateTime(fix_target_date, AppContext.databaseType)},	// 10
				{"#fix_target_version#", "'" + SqlEscaper.escape(fix_target_version) + "'"},							// 11
				{"#completion#", completion_percentage},															// 12
				{"#fix_type#", "'" + (fix_type == null ? null : SqlEscaper.escape(fix_type)) + "'"},				// 13
				{"#fix_patches#", "'" + SqlEscaper.escape(fix_patches) + "'"},										// 15
				{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(ca), AppContext.databaseType)},							// 16
				{"#revision#", revision}																		// 17
										   };

			
			statement = CSqlUtils.computeStatement(statement, substitutions);
			
			ret = insertWithThreeClobs((short) 1, statement, "data_id", toInsertDescription, toInsertStepToReproduce, toInsertFixDescription);
		
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3) {
		
			String toInsertDescription = "'" + SqlEscaper.escape(defect_description) + "'";
			String toInsertStepToReproduce = "'" + SqlEscaper.escape(step_to_reproduce) + "'";
			String toInsertFixDescription = "'" + SqlEscaper.escape(fix_description) + "'";
			
			String statement = "INSERT INTO table_def_int_data (defect_id, defect_description, priority, severity, status,                                 step_to_reproduce, reproducibility, platform_id, os_id, fix_target_date, fix_target_version, completion_percentage,                                 fix_type, fix_description, fix_patches, date_submitted, revision) VALUES (#defect_id#, #defect_description#, #priority#, #severity#, #status#,         #step_to_reproduce#, #reproducibility#, #platform_id#, #os_id#, #fix_target_date#, #fix_target_version#, #completion#,         #fix_type#, #fix_description#, #fix_patches#, #date_submitted#, #revision#)";

			String[][] substitutions = new String[][] {
				{"#defect_id#", defect_id},																						//  1
				{"#defect_description#", toInsertDescription},																	//  2
				{"#priority#", priority},																						//  3
				{"#severity#", severity},																						//  4
				{"#status#", status},																							//  5
				{"#step_to_reproduce#", toInsertStepToReproduce},																//	6
				{"#reproducibility#", reproducibility},																			//	7
				{"#platform_id#", platform_id},																					//  8
				{"#os_id#", os_id},																								//  9
				{"#fix_target_date#", (fix_target_date == null || (fix_target_date != null && fix_target_date.equals("NULL"))) ? "NULL" : CSqlUtils.dateTime(fix_target_date, AppContext.databaseType)},	// 10
				{"#fix_target_version#", "'" + SqlEscaper.escape(fix_target_version) + "'"},											// 11
				{"#completion#", completion_percentage},																			// 12
				{"#fix_type#", "'" + (fix_type == null ? null : SqlEscaper.escape(fix_type)) + "'"},								// 13
				{"#fix_description#", toInsertFixDescription},																	// 14
				{"#fix_patches#", "'" + SqlEscaper.escape(fix_patches) + "'"},														// 15
				{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(ca), AppContext.databaseType)},			// 16
				{"#revision#", revision}																						// 17
										   };

			
			statement = CSqlUtils.computeStatement(statement, substitutions);
			
			ret = executeSQLQuery((short) 1, statement, "data_id");
		
		}
		
		return ret;

	}


	
	public synchronized int insertExecutionStatus (int campaign_session_id,
								   				    Vector testcase_ids,
								   				    int instance_id,
								   				    long timestamp,
								   				    short result,
								   				    boolean replaceParams,
								   				    String agent_id) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "insert status " + CUtils.resultToUserString(result) + " for campaign session " + campaign_session_id + " testcases " + testcase_ids + " instance " + instance_id + " at " + timestamp + " from " + agent_id + "...");
		int ret = -1;

		String oracleHeader = "";
		Vector preparedParameters = new Vector();
		
		if (replaceParams) {
			
			// existing rows also get their message reset
			if (AppContext.databaseType == 2) {

				for (int i = 0; i < testcase_ids.size(); i++) {
				
					String statement = "MERGE INTO table_exec ttarget USING ( \t    SELECT #campaign_session_id# AS csid, #case_id# AS cid, #instance_id# AS iid        FROM dual       ) tsource ON (tsource.csid = ttarget.campaign_session_id AND tsource.cid = ttarget.case_id AND tsource.iid = ttarget.instance_id) WHEN MATCHED THEN   UPDATE SET ttarget.testcase_exec_result = #testcase_exec_result#,              ttarget.testcase_exec_message = '<message></message>',              ttarget.timestamp = #timestamp#,              ttarget.executor_id = #executor_id# WHEN NOT MATCHED THEN   INSERT (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)";

					String[][] substitutions = new String[][] {
						{"#campaign_session_id#", "" + campaign_session_id},
						{"#timestamp#", "" + timestamp},
						{"#instance_id#", "" + instance_id},
						{"#testcase_exec_result#", "" + result},
						{"#executor_id#", agent_id},
						{"#case_id#", "" + testcase_ids.get(i)}
												   };

					statement = CSqlUtils.computeStatement(statement, substitutions);
					executeSQLQuery((short) 1, statement, null);
						
				}
		
			} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
				
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES #LOOP_START#(#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)#LOOP_STOP# ON DUPLICATE KEY UPDATE testcase_exec_result=VALUES(testcase_exec_result),                         testcase_exec_message=VALUES(testcase_exec_message),                         timestamp=VALUES(timestamp),                         executor_id=VALUES(executor_id)";
												
				statement = statement.replace("#campaign_session_id#", "" + campaign_session_id).
										replace("#timestamp#", "" + timestamp).
										replace("#instance_id#", "" + instance_id).
										replace("#testcase_exec_result#", "" + result).
										replace("#executor_id#", agent_id);
				
				Vector statements = CSqlUtils.computeMultipleStatement(statement, "#case_id#", testcase_ids, ",");
				ret = executeSQLBatch((short) 2, statements);
		
			} else if (AppContext.databaseType == 3) {

				// the existing rows are removed before all rows are inserted again
				Vector campaignSessionIds = new Vector();
				campaignSessionIds.add(Integer.valueOf(campaign_session_id));
				Vector instanceIds = new Vector();
				instanceIds.add(Integer.valueOf(instance_id));
				ServiceLocator.getSqlDeleteQueries().deleteCampaignSessionExecLinks(campaignSessionIds, testcase_ids, instanceIds);

				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) #LOOP_START#SELECT #campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id# #LOOP_STOP#";

				statement = statement.replace("#campaign_session_id#", "" + campaign_session_id).
										replace("#timestamp#", "" + timestamp).
										replace("#instance_id#", "" + instance_id).
										replace("#testcase_exec_result#", "" + result).
										replace("#executor_id#", agent_id);

				Vector statements = CSqlUtils.computeMultipleStatement(statement, "#case_id#", testcase_ids, "UNION ALL ");
				ret = executeSQLBatch((short) 2, statements);

			}
			
		} else {
			
			// existing rows keep their message
			if (AppContext.databaseType == 2) {

				for (int i = 0; i < testcase_ids.size(); i++) {
		
					String statement = "MERGE INTO table_exec ttarget USING ( \t    SELECT #campaign_session_id# AS csid, #case_id# AS cid, #instance_id# AS iid        FROM dual       ) tsource ON (tsource.csid = ttarget.campaign_session_id AND tsource.cid = ttarget.case_id AND tsource.iid = ttarget.instance_id) WHEN MATCHED THEN   UPDATE SET ttarget.testcase_exec_result = #testcase_exec_result#,              ttarget.timestamp = #timestamp#,              ttarget.executor_id = #executor_id# WHEN NOT MATCHED THEN   INSERT (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)";

					String[][] substitutions = new String[][] {
						{"#campaign_session_id#", "" + campaign_session_id},
						{"#timestamp#", "" + timestamp},
						{"#instance_id#", "" + instance_id},
						{"#testcase_exec_result#", "" + result},
						{"#executor_id#", agent_id},
						{"#case_id#", "" + testcase_ids.get(i)}
												   };

					statement = CSqlUtils.computeStatement(statement, substitutions);
					executeSQLQuery((short) 1, statement, null);
				
				}
		
			} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
		
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES #LOOP_START#(#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)#LOOP_STOP# ON DUPLICATE KEY UPDATE testcase_exec_result=VALUES(testcase_exec_result),                         timestamp=VALUES(timestamp),                         executor_id=VALUES(executor_id)";
		
				statement = statement.replace("#campaign_session_id#", "" + campaign_session_id).
										replace("#timestamp#", "" + timestamp).
										replace("#instance_id#", "" + instance_id).
										replace("#testcase_exec_result#", "" + result).
										replace("#executor_id#", agent_id);
		
				Vector statements = CSqlUtils.computeMultipleStatement(statement, "#case_id#", testcase_ids, ",");
				ret = executeSQLBatch((short) 2, statements);
		
			} else if (AppContext.databaseType == 3) {

				for (int i = 0; i < testcase_ids.size(); i++) {
		
					int testcase_id = (Integer) testcase_ids.get(i);

					if (ServiceLocator.getSelectEngine().getTestcaseExecId("" + campaign_session_id, "" + testcase_id, "" + instance_id).length() == 0) {

						// the row does not exist, so it has to be created
						String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, '<message></message>', #timestamp#, #instance_id#, #executor_id#)";

						String[][] substitutions = new String[][] {
							{"#campaign_session_id#", "" + campaign_session_id},
							{"#timestamp#", "" + timestamp},
							{"#instance_id#", "" + instance_id},
							{"#testcase_exec_result#", "" + result},
							{"#executor_id#", agent_id},
							{"#case_id#", "" + testcase_ids.get(i)}
													   };

						statement = CSqlUtils.computeStatement(statement, substitutions);
						executeSQLQuery((short) 1, statement, null);

					} else {

						ServiceLocator.getThreadUtils().updateCampaignTestcaseInstanceResult("" + campaign_session_id, "" + testcase_id, "" + instance_id, "" + result, "" + timestamp, agent_id);

					}
				
				}

			}			
			
		}
			
		return ret;
		
	}
	
	public synchronized int recordTestcaseResult (int campaign_session_id,
								   int testcase_id,
								   int instance_id,
								   CReturnStatus result,
								   long timestamp,
								   String agent_id) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting campaign session " + campaign_session_id + " testcase " + testcase_id + " instance " + instance_id + " result to " + CUtils.resultToString(result.getResult()) + " at " + timestamp + " from " + agent_id + "...");
		int ret = -1;
		
		// prepare the XML of the results...
		Vector allExecutionSteps = result.getExecutionSteps();
		StringBuffer sb = new StringBuffer();
		
		// header...
		sb.append(ExecutionMessageBuilder.getHeader());
		
		// ...inner parts...
		for (int i = 0; i < allExecutionSteps.size(); i++) {
			
			CExecutionStep nextExecutionStep = (CExecutionStep) allExecutionSteps.elementAt(i);
			sb.append(ExecutionMessageBuilder.getStepXml(nextExecutionStep));
		
		}
		
		// ..and footer
		sb.append(ExecutionMessageBuilder.getFooter());
		
		if (AppContext.databaseType == 1 || AppContext.databaseType == 4 ||
			AppContext.databaseType == 3) {
			
			String idOfExistingRow = ServiceLocator.getSelectEngine().getTestcaseExecId("" + campaign_session_id, "" + testcase_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;
			
			if (mustBeUpdated) {

				// if the row already exists, simply update the result, the message and the timestamp			
				ServiceLocator.getThreadUtils().updateTestcaseExecutionResult(idOfExistingRow, "" + sb.toString(), "" + result.getResult(), "" + timestamp, agent_id);
				
				ret = (Integer.parseInt(idOfExistingRow));
				
			} else {
				
				String additionalThingToInsertMessageOnly = "";
		
				if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
					additionalThingToInsertMessageOnly = " ON DUPLICATE KEY UPDATE testcase_exec_result=VALUES(testcase_exec_result),                         testcase_exec_message=VALUES(testcase_exec_message),                         timestamp=VALUES(timestamp),                         executor_id=VALUES(executor_id)";
				} 
	
		
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, #instance_id#, #executor_id#)" + additionalThingToInsertMessageOnly;
		
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},						//	1
					{"#case_id#", "" + testcase_id},											//	2
					{"#testcase_exec_message#", "'" + SqlEscaper.escape(sb.toString()) + "'"},		//	3
					{"#testcase_exec_result#", "" + result.getResult()},						//	4
					{"#timestamp#", "" + timestamp},											//	5
					{"#instance_id#", "" + instance_id},										//	6
					{"#executor_id#", agent_id}													//	7
											   };

					
				statement = CSqlUtils.computeStatement(statement, substitutions);
			
				ret = executeSQLQuery((short) 1, statement, "testcase_exec_id", false);
			}
		
		} else if (AppContext.databaseType == 2) {
			
			String idOfExistingRow = ServiceLocator.getSelectEngine().getTestcaseExecId("" + campaign_session_id, "" + testcase_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;
			
			if (mustBeUpdated) {

				// if the row already exists, simply update the result, the message and the timestamp			
				ServiceLocator.getThreadUtils().updateTestcaseExecutionResult(idOfExistingRow, "" + sb.toString(), "" + result.getResult(), "" + timestamp, agent_id);
				
				ret = (Integer.parseInt(idOfExistingRow));
				
			} else {
				
				// the message is passed apart, bound to the '?' placeholder
				String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id, executor_id) VALUES (#campaign_session_id#, #case_id#, #testcase_exec_result#, ?, #timestamp#, #instance_id#, #executor_id#)";
		
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},						//	1
					{"#case_id#", "" + testcase_id},											//	2
					{"#testcase_exec_result#", "" + result.getResult()},						//	3
					{"#timestamp#", "" + timestamp},											//	5
					{"#instance_id#", "" + instance_id},										//	6
					{"#executor_id#", agent_id}													//	7
											   };

					
				statement = CSqlUtils.computeStatement(statement, substitutions);
			
				ret = executeInsertWithClob((short) 1, statement, "testcase_exec_id", false, CTextUtils.removeInvisibleCharacters(sb.toString()));
			}


		}

		return ret;
	
	}


	public synchronized int recordTestResult (int campaign_session_id,
								   			   int test_id,
								   			   int instance_id,
								   			   short result,
								   			   long timestamp) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting campaign session " + campaign_session_id + " test " + test_id + " instance " + instance_id + " result to " + CUtils.resultToString(result) + " at " + timestamp + "...");

		int ret = -1;

		if (AppContext.databaseType == 2 ||
			AppContext.databaseType == 3) {
			
			String idOfExistingRow = ServiceLocator.getSelectEngine().getTestExecId("" + campaign_session_id, "" + test_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;
			
			if (mustBeUpdated) {

				// if the row already exists, simply update the result and the timestamp			
				ServiceLocator.getThreadUtils().updateTestExecutionResult(idOfExistingRow, "" + result, "" + timestamp);
					
				ret = (Integer.parseInt(idOfExistingRow));

			} else {
				
				// the row does not exist, so it has to be created
				
				// prepare the statement
				String statement = "INSERT INTO table_test_exec (campaign_session_id, test_id, test_exec_result, timestamp, instance_id) VALUES (#campaign_session_id#, #test_id#, #test_exec_result#, #timestamp#, #instance_id#)";
		
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},		//	1
					{"#test_id#", "" + test_id},								//	2
					{"#test_exec_result#", "" + result},						//	3
					{"#timestamp#", "" + timestamp},							//	4
					{"#instance_id#", "" + instance_id}							//	5
											   };


				statement = CSqlUtils.computeStatement(statement, substitutions);
		
				// insert the record
				ret = executeInsertReturningId((short) 1, statement, "test_exec_id", false);
			
			}
		
		} else if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {

			String idOfExistingRow = ServiceLocator.getSelectEngine().getTestExecId("" + campaign_session_id, "" + test_id, "" + instance_id);
			boolean mustBeUpdated = idOfExistingRow.length() > 0 ? true : false;

			if (mustBeUpdated) {

				// if the row already exists, simply update the result and the timestamp
				ServiceLocator.getThreadUtils().updateTestExecutionResult(idOfExistingRow, "" + result, "" + timestamp);

				ret = (Integer.parseInt(idOfExistingRow));

			} else {

				// prepare the statement
				String statement = "INSERT INTO table_test_exec (campaign_session_id, test_id, test_exec_result, timestamp, instance_id) VALUES (#campaign_session_id#, #test_id#, #test_exec_result#, #timestamp#, #instance_id#) ON DUPLICATE KEY UPDATE test_exec_result=VALUES(test_exec_result),                         timestamp=VALUES(timestamp)";
				
				String[][] substitutions = new String[][] {
					{"#campaign_session_id#", "" + campaign_session_id},		//	1
					{"#test_id#", "" + test_id},								//	2
					{"#test_exec_result#", "" + result},						//	3
					{"#timestamp#", "" + timestamp},							//	4
					{"#instance_id#", "" + instance_id}							//	5
											   };


				statement = CSqlUtils.computeStatement(statement, substitutions);
		
				// insert the record (and replace it if already present)
				ret = executeSQLQuery((short) 1, statement, "test_exec_id", false);

			}
			
		}
			
		return ret;
			
	}

	public int insertTestcaseResultsOnAllInstances (int campaign_session_id,
										   	  Vector testcase_ids,
										   	  short result,
										   	  String message,
										  	  long timestamp) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some testcase results on campaign session " + campaign_session_id + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");
		int ret = -1;

		// if no test cases have been specified, stop right here!
		if (testcase_ids.size() == 0) {
			return 1;
		}
		
		String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id) SELECT #campaign_session_id#, cid, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, iid FROM (       SELECT DISTINCT case_id AS cid, instance_id AS iid       FROM table_sess, table_test_camp, table_case, table_instance       WHERE table_sess.campaign_session_id=#campaign_session_id#       AND table_sess.campaign_id=table_test_camp.campaign_id       AND table_test_camp.test_id=table_case.test_id       AND table_instance.campaign_session_id=#campaign_session_id#       AND #case_ids#      ) tmp";

		String[][] substitutions = new String[][] {
			{"#campaign_session_id#", "" + campaign_session_id},
			{"#testcase_exec_result#", "" + result},
			{"#testcase_exec_message#", "'" + SqlEscaper.escape(message) + "'"},
			{"#timestamp#", "" + timestamp},
			{"#case_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testcase_ids, "case_id", false)}
									   };

		statement = CSqlUtils.computeStatement(statement, substitutions);
		
		ret = executeSQLQuery((short) 1, statement, null, false, true);
		
		return ret;
		
	}


	public int insertTestcaseResultsOnInstance (int campaign_session_id,
										   	  Vector testcase_ids,
										   	  short result,
										   	  String message,
										  	  long timestamp,
										  	  int instance_id) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some testcase results on campaign session " + campaign_session_id + " to " + CUtils.resultToString(result) + " at " + timestamp + " on instance " + instance_id + " ...");
		int ret = -1;

		// if no test cases have been specified, stop right here!
		if (testcase_ids.size() == 0) {
			return 1;
		}
		
		String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id) SELECT #campaign_session_id#, cid, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, #instance_id# FROM (       SELECT DISTINCT case_id AS cid       FROM table_sess, table_test_camp, table_case       WHERE table_sess.campaign_session_id=#campaign_session_id#       AND table_sess.campaign_id=table_test_camp.campaign_id       AND table_test_camp.test_id=table_case.test_id       AND #case_ids#      ) tmp";

		String[][] substitutions = new String[][] {
			{"#campaign_session_id#", "" + campaign_session_id},
			{"#testcase_exec_result#", "" + result},
			{"#testcase_exec_message#", "'" + SqlEscaper.escape(message) + "'"},
			{"#timestamp#", "" + timestamp},
			{"#instance_id#", "" + instance_id},
			{"#case_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testcase_ids, "case_id", false)}
									   };

		statement = CSqlUtils.computeStatement(statement, substitutions);
			
		ret = executeSQLQuery((short) 1, statement, null, false, true);
		
		return ret;
		
	}
	
	public int insertTestcaseResultsOnAgentInstances (int campaign_session_id,
													   Vector testcase_ids,
													   Vector agent_ids,
										   	  		   short result,
										   	  		   String message,
										  	  		   long timestamp) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some testcase results on campaign session " + campaign_session_id + " on agents " + agent_ids + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");
		int ret = -1;

		// if no test cases have been specified, stop right here!
		if (testcase_ids.size() == 0) {
			return 1;
		}
		
		String statement = "INSERT INTO table_exec (campaign_session_id, case_id, testcase_exec_result, testcase_exec_message, timestamp, instance_id) SELECT #campaign_session_id#, cid, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, iid FROM (       SELECT DISTINCT case_id AS cid, instance_id AS iid       FROM table_sess, table_test_camp, table_case, table_instance       WHERE table_sess.campaign_session_id=#campaign_session_id#       AND table_sess.campaign_id=table_test_camp.campaign_id       AND table_test_camp.test_id=table_case.test_id       AND table_instance.campaign_session_id=#campaign_session_id#       AND #case_ids#       AND #agent_ids#      ) tmp";

		String[][] substitutions = new String[][] {
			{"#campaign_session_id#", "" + campaign_session_id},
			{"#testcase_exec_result#", "" + result},
			{"#testcase_exec_message#", "'" + SqlEscaper.escape(message) + "'"},
			{"#timestamp#", "" + timestamp},
			{"#case_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testcase_ids, "case_id", false)},
			{"#agent_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, agent_ids, "agent_id", false)}
									   };

		statement = CSqlUtils.computeStatement(statement, substitutions);
			
		ret = executeSQLQuery((short) 1, statement, null, false, true);
		
		return ret;
		
	}


	

/**
 * Writes test results, defect links, statistics and channel, page and content rows. Each SQL text
 * is picked by AppContext.databaseType: 1 and 4 take the MySQL-style form, 2 the Oracle
 * form and 3 the UNION ALL form.
 */
  // List of test results and comments
  public int insertTestcaseResults(int sessionId, Vector caseIds, HashMap caseMessages, int instanceId, short result, long timestamp) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some testcase results and comments on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + "...");

    // An empty case list returns 1 before any SQL is built.
    if (caseIds.size() == 0) {
      return 1 ;
    }

    Vector querysList = new Vector() ;

    Hashtable messages = new Hashtable() ;
    // The unchecked cast means every element must be an Integer, or the loop throws
    // ClassCastException.
    for (Integer caseid : (Vector<Integer>)caseIds) {
       int i = caseid.intValue();

      // get(i) autoboxes to Integer, so caseMessages must be keyed by Integer. A missing key gives
      // null, and Hashtable.put then throws NullPointerException.
      String message = (String)caseMessages.get(i);
      // Keys become decimal strings, so a case id listed twice yields a single row.
      messages.put("" + i, message) ;
    }

    String separator = "" ;
    // single statement line for MySQL-style databases
    if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
      // The loop body is repeated once per case and joined with ",", giving one statement with
      // many value tuples. For cases 5 and 7 that is "VALUES (...5...),(...7...)".
      querysList = CSqlUtils.computeMultipleStatement(
                                  CSqlUtils.computeStatement(
                                    "INSERT INTO table_exec (" +
                                      "campaign_session_id, " +
                                      "case_id, " +
                                      "testcase_exec_result, " +
                                      "testcase_exec_message, " +
                                      "timestamp, " +
                                      "instance_id" +
                                    ") " +
                                    "VALUES " +
                                    "#LOOP_START#" +
                                    "(" +
                                      "#campaign_session_id#, " +
                                      "#case_id#, " +
                                      "#testcase_exec_result#, " +
                                      "#testcase_exec_message#, " +
                                      "#timestamp#, " +
                                      "#instance_id#" +
                                    ")" +
                                    "#LOOP_STOP#",
                                    new String[][] { { "#campaign_session_id#", "" + sessionId }, { "#testcase_exec_result#", "" + result }, { "#timestamp#", "" + timestamp }, { "#instance_id#", "" + instanceId }
                                    }
                                ),
                                "#case_id#",
                                "#testcase_exec_message#",
                                messages,
                                ",",
                                AppContext.databaseType) ;
    }
    // multiple statement for Oracle (with a separator)
    else if (AppContext.databaseType == 2) {
      // The INTO clauses are joined with a space inside one INSERT ALL. The trailing SELECT from
      // dual is what makes the multi-table insert a complete statement.
      querysList = CSqlUtils.computeMultipleStatement(
                                  CSqlUtils.computeStatement(
                                    "INSERT ALL " +
                                    "#LOOP_START#" +
                                    "INTO table_exec (" +
                                      "campaign_session_id, " +
                                      "case_id, " +
                                      "testcase_exec_result, " +
                                      "testcase_exec_message, " +
                                      "timestamp, " +
                                      "instance_id" +
                                    ") " +
                                    "VALUES (" +
                                      "#campaign_session_id#, " +
                                      "#case_id#, " +
                                      "#testcase_exec_result#, " +
                                      "#testcase_exec_message#, " +
                                      "#timestamp#, " +
                                      "#instance_id#" +
                                    ")" +
                                    "#LOOP_STOP#" +
                                    " SELECT * FROM dual",
                                    new String[][] { { "#campaign_session_id#", "" + sessionId }, { "#testcase_exec_result#", "" + result }, { "#timestamp#", "" + timestamp }, { "#instance_id#", "" + instanceId }
                                    }
                                ),
                                "#case_id#",
                                "#testcase_exec_message#",
                                messages,
                                " ",
                                AppContext.databaseType) ;
    }
    // multiple statement joined with UNION ALL (with a separator)
    else if (AppContext.databaseType == 3) {
      // Each case becomes one SELECT row, and the rows are chained with "UNION ALL " under a
      // single INSERT.
      querysList = CSqlUtils.computeMultipleStatement(
                                  CSqlUtils.computeStatement(
                                    "INSERT INTO table_exec (" +
                                      "campaign_session_id, " +
                                      "case_id, " +
                                      "testcase_exec_result, " +
                                      "testcase_exec_message, " +
                                      "timestamp, " +
                                      "instance_id" +
                                    ") " +
                                    "#LOOP_START#" +
                                    "SELECT #campaign_session_id#, #case_id#, #testcase_exec_result#, #testcase_exec_message#, #timestamp#, #instance_id# " +
                                    "#LOOP_STOP#",
                                    new String[][] { { "#campaign_session_id#", "" + sessionId }, { "#testcase_exec_result#", "" + result }, { "#timestamp#", "" + timestamp }, { "#instance_id#", "" + instanceId }
                                    }
                                ),
                                "#case_id#",
                                "#testcase_exec_message#",
                                messages,
                                "UNION ALL ",
                                AppContext.databaseType) ;
    }

    // If databaseType matches none of the branches, querysList is still the empty Vector created
    // above when it is passed here.
    return executeSQLBatch((short) 2, querysList);
  }

  // Generic results
  public int insertTestResultsOnAllInstances(int sessionId, Vector testIds, short result, long timestamp) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some test results on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");

    if (testIds.size() == 0) {
      return 1 ;
    }

    // The inner query crosses the campaign's tests with every instance of the session, and
    // DISTINCT drops repeated pairs. With 3 matching tests and 2 instances this inserts 6 rows.
    return executeSQLQuery((short) 1,
      CSqlUtils.computeStatement("INSERT INTO table_test_exec (" +
                                  "campaign_session_id, " +
                                  "test_id, " +
                                  "test_exec_result, " +
                                  "timestamp, " +
                                  "instance_id" +
                                 ") " +
                                 "SELECT #campaign_session_id#, tid, #test_exec_result#, #timestamp#, iid " +
                                 "FROM (" +
                                    "       SELECT DISTINCT test_id AS tid, instance_id AS iid" +
                                    "       FROM table_sess, table_test_camp, table_instance" +
                                    "       WHERE table_sess.campaign_session_id=#campaign_session_id#" +
                                    "       AND table_sess.campaign_id=table_test_camp.campaign_id" +
                                    "       AND table_instance.campaign_session_id=#campaign_session_id#" +
                                    "       AND #test_ids#" +
                                    "      ) tmp",
                                  new String[][] { { "#campaign_session_id#", "" + sessionId}, { "#test_exec_result#", "" + result }, { "#timestamp#", "" + timestamp}, { "#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "test_id", false) }
                                  }
      ),
      null,
      false
    );
  }

  // Generic results
  public int insertTestResultsOnInstance(int sessionId, Vector testIds, short result, long timestamp, int instanceId) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some test results on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + " on instance " + instanceId + "...");

    if (testIds.size() == 0) {
      return 1 ;
    }

    // Same as the all-instances variant, except only the test ids are distinct and the given
    // instance id is written on every row. With 3 tests that is 3 rows.
    return executeSQLQuery((short) 1,
      CSqlUtils.computeStatement("INSERT INTO table_test_exec (" +
                                  "campaign_session_id, " +
                                  "test_id, " +
                                  "test_exec_result, " +
                                  "timestamp, " +
                                  "instance_id" +
                                 ") " +
                                 "SELECT #campaign_session_id#, tid, #test_exec_result#, #timestamp#, #instance_id# " +
                                 "FROM (" +
                                    "       SELECT DISTINCT test_id AS tid" +
                                    "       FROM table_sess, table_test_camp" +
                                    "       WHERE table_sess.campaign_session_id=#campaign_session_id#" +
                                    "       AND table_sess.campaign_id=table_test_camp.campaign_id" +
                                    "       AND #test_ids#" +
                                    "      ) tmp",
                                  new String[][] { { "#campaign_session_id#", "" + sessionId}, { "#test_exec_result#", "" + result }, { "#timestamp#", "" + timestamp}, { "#instance_id#", "" + instanceId}, { "#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "test_id", false) }
                                  }
      ),
      null,
      false
    );
  }

  // Generic results
  public int insertTestResultsForAgents(int sessionId, Vector testIds, Vector agentIds, short result, long timestamp) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting some test results on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");

    if (testIds.size() == 0) {
      return 1 ;
    }

    // Like the all-instances insert, but the agent_id IN clause narrows the rows. The agent vector
    // is not checked for emptiness the way the test vector is.
    return executeSQLQuery((short) 1,
      CSqlUtils.computeStatement("INSERT INTO table_test_exec (" +
                                  "campaign_session_id, " +
                                  "test_id, " +
                                  "test_exec_result, " +
                                  "timestamp, " +
                                  "instance_id" +
                                 ") " +
                                 "SELECT #campaign_session_id#, tid, #test_exec_result#, #timestamp#, iid " +
                                 "FROM (" +
                                    "       SELECT DISTINCT test_id AS tid, instance_id AS iid" +
                                    "       FROM table_sess, table_test_camp, table_instance" +
                                    "       WHERE table_sess.campaign_session_id=#campaign_session_id#" +
                                    "       AND table_sess.campaign_id=table_test_camp.campaign_id" +
                                    "       AND table_instance.campaign_session_id=#campaign_session_id#" +
                                    "       AND #test_ids#" +
                                    "       AND #agent_ids#" +
                                    "      ) tmp",
                                  new String[][] { { "#campaign_session_id#", "" + sessionId}, { "#test_exec_result#", "" + result }, { "#timestamp#", "" + timestamp}, { "#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "test_id", false) }, { "#agent_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, agentIds, "agent_id", false) }
                                  }
      ),
      null,
      false
    );
  }

  /**
   * Copies the defect links of an earlier test execution on one instance onto a new execution. It
   * returns -1 when the dialect is not recognised.
   */
  public int copyDefectsToTestExecution(String previousTestId, String instanceId, String newTestId) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying defects from test " + previousTestId + " instance " + instanceId + " to new test execution " + newTestId + "...");

    // All three ids are reduced to plain numeric text before being inlined into SQL. A non-numeric
    // id throws NumberFormatException before any statement runs.
    previousTestId = numericLiteral(previousTestId) ;
    instanceId = numericLiteral(instanceId) ;
    newTestId = numericLiteral(newTestId) ;

    // MySQL-style queries
    if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
      // INSERT IGNORE skips rows that already exist, so copying twice does not duplicate links.
      return executeSQLQuery((short) 1,
        CSqlUtils.computeStatement("INSERT IGNORE INTO table_test_exec_def (" +
                                      "    SELECT defect_id, '#test_exec_id#' AS test_exec_id, conn_index" +
                                      "    FROM table_test_exec, table_test_exec_def" +
                                      "    WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id" +
                                      "    AND test_id=#test_id#" +
                                      "    AND instance_id=#instance_id#" +
                                    " )",
                                    new String[][] { { "#test_id#", previousTestId }, { "#instance_id#", instanceId }, { "#test_exec_id#", newTestId }
                                    }
        ),
        null,
        false
      );
    }

    // Oracle queries
    if (AppContext.databaseType == 2) {
      // MERGE with WHEN NOT MATCHED gives Oracle the same skip-existing behaviour as INSERT
      // IGNORE.
      return executeSQLQuery((short) 1,
        CSqlUtils.computeStatement("MERGE INTO table_test_exec_def ttarget " +
                                      "USING (" +
                                      "        SELECT defect_id AS did, '#test_exec_id#' AS teid, conn_index AS iid" +
                                      "        FROM table_test_exec, table_test_exec_def" +
                                      "        WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id" +
                                      "        AND test_id=#test_id#" +
                                      "        AND instance_id=#instance_id#" +
                                      "        ) tsource " +
                                      "ON (tsource.did = ttarget.defect_id AND tsource.teid = ttarget.test_exec_id AND tsource.iid = ttarget.conn_index) " +
                                      "WHEN NOT MATCHED THEN " +
                                      "   INSERT (defect_id, test_exec_id, conn_index) VALUES (tsource.did, tsource.teid, tsource.iid)",
                                    new String[][] { { "#test_id#", previousTestId }, { "#instance_id#", instanceId }, { "#test_exec_id#", newTestId }
                                    }
        ),
        null,
        false
      );
    }

    // UNION ALL based queries
    if (AppContext.databaseType == 3) {
      Vector testIds = new Vector() ;
      // This form lists defects through the service layer instead of a subselect, so the ids go
      // back into single-element vectors.
      testIds.add(Integer.valueOf(Integer.parseInt(previousTestId))) ;

      Vector instanceIds = new Vector() ;
      instanceIds.add(Integer.valueOf(Integer.parseInt(instanceId))) ;

      int resultCodes = 0 ;
      int nbConnectors = AppContext.bugTrackingPropsAlt.nbConnectors ;
      for (int i = 0 ; i < nbConnectors ; i++) {
        int connIndex = i ;

        // The result is XML whose "object" children each carry an "id" attribute holding a defect
        // id.
        Node tmpNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestDefectsXml(testIds, instanceIds)).getFirstChild() ;

        Vector defectIds = new Vector() ;
        NodeList objNodes = CXmlDocumentFactory.getNodeObjListFromXPath(tmpNode, "object") ;
        for (int j = 0 ; j < objNodes.getLength() ; j++) {
          Node objNode = objNodes.item(j) ;
          // A missing "id" attribute makes getNamedItem return null and this line throw. A
          // non-numeric id throws NumberFormatException.
          defectIds.add(Integer.valueOf(Integer.parseInt(objNode.getAttributes().getNamedItem("id").getNodeValue()))) ;
        }

        // Insert defects
        if (defectIds.size() > 0) {
          // The connector index is fixed in the template before expansion. Only #defect_id# varies
          // per row, and the new execution id stays constant across rows.
          resultCodes += executeSQLBatch((short) 2,
                          CSqlUtils.computeMultipleStatement(
                            ("INSERT INTO table_test_exec_def (defect_id, test_exec_id, conn_index) " +
                                              "#LOOP_START#SELECT #defect_id#, #test_exec_id#, #conn_index# " +
                                              "#LOOP_STOP#").replaceFirst("#conn_index#", "" + connIndex),
                            "#test_exec_id#",
                            newTestId,
                            "#defect_id#",
                            defectIds,
                            "UNION ALL "
                          ),
                          false
          ) ;
        }
      }
      // This is the sum of the per-connector batch results. It is 0 when nbConnectors is 0 or no
      // connector yields defects.
      return resultCodes ;
    }
    return -1 ;
  }

  // Generic function to copy defects
  public int copyDefectsToTestExecutionInstances(String previousTestId, Vector instanceIds, String newTestId) {

    // Same as the single-instance copy, but the source rows may come from any of the given
    // instances through an IN clause.
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying defects from test " + previousTestId + " instances " + instanceIds + " to new test execution " + newTestId + "...");

    // The instance ids go into the IN clause as a vector, so only the two scalar ids need
    // normalising here.
    previousTestId = numericLiteral(previousTestId) ;
    newTestId = numericLiteral(newTestId) ;

    // MySQL-style queries
    if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
      return executeSQLQuery((short) 1,
        CSqlUtils.computeStatement("INSERT IGNORE INTO table_test_exec_def (" +
                                      "    SELECT defect_id, '#test_exec_id#' AS test_exec_id, conn_index" +
                                      "    FROM table_test_exec, table_test_exec_def" +
                                      "    WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id" +
                                      "    AND test_id=#test_id#" +
                                      "    AND #instance_ids#" +
                                    " )",
                                    new String[][] { { "#test_id#", previousTestId }, { "#instance_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, instanceIds, "instance_id", false) }, { "#test_exec_id#", newTestId }
                                    }
        ),
        null,
        false
      );
    }

    // Oracle queries
    if (AppContext.databaseType == 2) {
      return executeSQLQuery((short) 1,
        CSqlUtils.computeStatement("MERGE INTO table_test_exec_def ttarget " +
                                      "USING (" +
                                      "        SELECT defect_id AS did, '#test_exec_id#' AS teid, conn_index AS iid" +
                                      "        FROM table_test_exec, table_test_exec_def" +
                                      "        WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id" +
                                      "        AND test_id=#test_id#" +
                                      "        AND #instance_ids#" +
                                      "        ) tsource " +
                                      "ON (tsource.did = ttarget.defect_id AND tsource.teid = ttarget.test_exec_id AND tsource.iid = ttarget.conn_index) " +
                                      "WHEN NOT MATCHED THEN " +
                                      "   INSERT (defect_id, test_exec_id, conn_index) VALUES (tsource.did, tsource.teid, tsource.iid)",
                                    new String[][] { { "#test_id#", previousTestId }, { "#instance_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, instanceIds, "instance_id", false) }, { "#test_exec_id#", newTestId }
                                    }
        ),
        null,
        false
      );
    }

    // UNION ALL based queries
    if (AppContext.databaseType == 3) {
      Vector testIds = new Vector() ;
      testIds.add(Integer.valueOf(Integer.parseInt(previousTestId))) ;

      int resultCodes = 0 ;
      int nbConnectors = AppContext.bugTrackingPropsAlt.nbConnectors ;
      for (int i = 0 ; i < nbConnectors ; i++) {
        int connIndex = i ;

        // All given instances are passed at once, so defects from every instance are merged into
        // one batch per connector.
        Node tmpNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestDefectsXml(testIds, instanceIds)).getFirstChild() ;

        Vector defectIds = new Vector() ;
        NodeList objNodes = CXmlDocumentFactory.getNodeObjListFromXPath(tmpNode, "object") ;
        for (int j = 0 ; j < objNodes.getLength() ; j++) {
          Node objNode = objNodes.item(j) ;
          defectIds.add(Integer.valueOf(Integer.parseInt(objNode.getAttributes().getNamedItem("id").getNodeValue()))) ;
        }

        // Insert defects
        if (defectIds.size() > 0) {
          resultCodes += executeSQLBatch((short) 2,
                          CSqlUtils.computeMultipleStatement(
                            ("INSERT INTO table_test_exec_def (defect_id, test_exec_id, conn_index) " +
                                              "#LOOP_START#SELECT #defect_id#, #test_exec_id#, #conn_index# " +
                                              "#LOOP_STOP#").replaceFirst("#conn_index#", "" + connIndex),
                            "#test_exec_id#",
                            newTestId,
                            "#defect_id#",
                            defectIds,
                            "UNION ALL "
                          ),
                          false
          ) ;
        }
      }
      // Like the single-instance copy, this is the sum of the per-connector results, or 0 when
      // nothing was inserted.
      return resultCodes ;
    }
    return -1 ;
  }

  public int insertDefectContainerStats(int connIndex, short type, int parentId, String dateSubmitted, String stat) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting defect container stats for folder " + parentId + "...");

    // The date is formatted per dialect by CSqlUtils.dateTime. Stat is the only free text, and it
    // is escaped and quoted.
    return executeSQLQuery((short) 1, CSqlUtils.computeStatement(
      "INSERT INTO table_def_hist (" +
        "conn_index, " +
        "type, " +
        "folder_id, " +
        "date_submitted, " +
        "stat" +
      ") " +
      "VALUES " +
      "(" +
        "#conn_index#, " +
        "#type#, " +
        "#folder_id#, " +
        "#date_submitted#, " +
        "#stat#" +
      ")",
      new String[][] { { "#conn_index#", "" + connIndex }, { "#type#", "" + type }, { "#folder_id#", "" + parentId }, { "#date_submitted#", CSqlUtils.dateTime(dateSubmitted, AppContext.databaseType) }, { "#stat#", "'" + SqlEscaper.escape(stat) + "'" }
      }
    ), "entry_id") ;
  }

  public int insertSutContainerStats(short type, int parentId, String dateSubmitted, String stat) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting SUT container stats for type " + type + " source=" + parentId + "...");

    // This mirrors insertDefectContainerStats without a connector index. The source id goes into
    // the "id" column.
    return executeSQLQuery((short) 1, CSqlUtils.computeStatement(
      "INSERT INTO table_sut_stat (" +
        "type, " +
        "id, " +
        "date_submitted, " +
        "stat" +
      ") " +
      "VALUES " +
      "(" +
        "#type#, " +
        "#id#, " +
        "#date_submitted#, " +
        "#stat#" +
      ")",
      new String[][] { { "#type#", "" + type }, { "#id#", "" + parentId }, { "#date_submitted#", CSqlUtils.dateTime(dateSubmitted, AppContext.databaseType) }, { "#stat#", "'" + SqlEscaper.escape(stat) + "'" }
      }
    ), "entry_id") ;
  }

  // Generic function to link defect to Suts
  public int linkDefectToSuts(short type, String id, Vector values) {
    // Replaces a defect's SUT links, so existing links are deleted before the new ones are added.
    return linkDefectToSutsChecked(type, id, values, true) ;
  }

  // Generic function to link defect to Suts
  public int linkDefectToSutsChecked(short type, String id, Vector values, boolean deleteFirst) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "linking defects (" + type + ") " + id + " to SUTs " + values + "...");

    // When deleteFirst is true, a failed delete aborts with -1 before any insert. When it is
    // false, existing links are kept and only new pairs are added.
    if (deleteFirst && ServiceLocator.getSqlDeleteQueries().deleteSutsOfDefect(type, id) == -1) {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete defect suts...");
      return -1 ;
    }

    // The id is parsed only when there is something to link. An empty list therefore never fails
    // on a non-numeric id and ends with 0.
    if (values.size() > 0) {
      id = numericLiteral(id) ;
    }

    if (values.size() > 0) {
      // MySQL-style queries
      if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
        // The type is fixed before expansion and the defect id is constant per row. Each SUT id
        // adds one tuple, and rows that already exist are ignored.
        return executeSQLBatch((short) 2,
          CSqlUtils.computeMultipleStatement(
            ("INSERT IGNORE INTO table_def_int_sut " +
            "VALUES " +
            "#LOOP_START#" +
            "(" +
            "#type#, " +
            "#defect_id#, " +
            "#sut_id#" +
            ")" +
            "#LOOP_STOP#").replace("#type#", "" + type),
            "#defect_id#",
            id,
            "#sut_id#",
            values,
            ","
          )
        ) ;
      }

      // Oracle queries
      if (AppContext.databaseType == 2) {
        // Oracle gets one MERGE per SUT id instead of a single batched statement.
        int result = 0 ;
        for (int i = 0 ; i < values.size() ; i++) {
          int tmpResult = executeSQLQuery((short) 1,
          ("MERGE INTO table_def_int_sut ttarget " +
          "USING (" +
          "     SELECT #type# AS tid, #defect_id# AS did, #sut_id# AS sid" +
          "     FROM dual" +
          "     ) tsource " +
          "ON (tsource.tid = ttarget.type AND tsource.did = ttarget.defect_id AND tsource.sid = ttarget.sut_id) " +
          "WHEN NOT MATCHED THEN " +
          "   INSERT (type, defect_id, sut_id) VALUES (tsource.tid, tsource.did, tsource.sid)").replaceAll("#type#", "" + type).replaceAll("#defect_id#", id).replaceAll("#sut_id#", "" + values.get(i)),
          null
        ) ;
          // A failure is remembered, but the remaining SUT ids are still attempted.
          if (tmpResult < 0) {
            result = -1 ;
          }
        }
        // On success this returns the number of SUT ids attempted, not the rows actually inserted.
        // Three ids that all already exist still return 3.
        return result == -1 ? -1 : values.size() ;
      }

      // UNION ALL based queries
      if (AppContext.databaseType == 3) {
        Vector defectIds = new Vector() ;
        defectIds.add(Integer.valueOf(Integer.parseInt(id))) ;
        Vector types = new Vector() ;
        types.add(Integer.valueOf(type)) ;

        // The UNION ALL insert below has no duplicate skipping, unlike INSERT IGNORE and MERGE.
        // This call runs before it with the same vectors, and its result is not checked.
        ServiceLocator.getSqlDeleteQueries().deleteDefectTypeSutLinks(types, defectIds, values) ;

        return executeSQLBatch((short) 2,
          CSqlUtils.computeMultipleStatement(
            ("INSERT INTO table_def_int_sut " +
            "#LOOP_START#" +
            "SELECT #type#, #defect_id#, #sut_id# " +
            "#LOOP_STOP#").replace("#type#", "" + type),
            "#defect_id#",
            id,
            "#sut_id#",
            values,
            "UNION ALL "
          )
        ) ;
      }
      // A values list is present, but the dialect is not recognised.
      return -1 ;
    }
    // Reached when values is empty, after the optional delete has succeeded.
    return 0 ;
  }

  // Generic function to link defect to exploratory sessions
  public int linkDefectToExploratorySessions(int connIndex, String id, Vector values, boolean deleteFirst) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "linking defects " + id + " to exploratory sessions " + values + "...");

    // Same delete-then-insert contract as the SUT links, scoped to one connector index.
    if (deleteFirst && ServiceLocator.getSqlDeleteQueries().deleteExplSessionsOfDefect(connIndex, id) == -1) {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't delete defect exploratory sessions...");
      return -1 ;
    }

    if (values.size() > 0) {
      // As with the SUT links, the id is parsed only when values is non-empty.
      id = numericLiteral(id) ;
    }

    if (values.size() > 0) {
      // MySQL-style queries
      if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
        return executeSQLBatch((short) 2,
          CSqlUtils.computeMultipleStatement(
            ("INSERT IGNORE INTO table_def_expl " +
            "VALUES " +
            "#LOOP_START#" +
            "(" +
            "#defect_id#, " +
            "#expl_id#, " +
            "#conn_index#" +
            ")" +
            "#LOOP_STOP#").replaceFirst("#conn_index#", "" + connIndex),
            "#defect_id#",
            id,
            "#expl_id#",
            values,
            ","
          )
        ) ;
      }

      // Oracle queries
      if (AppContext.databaseType == 2) {
        int result = 0 ;
        for (int i = 0 ; i < values.size() ; i++) {
          // One MERGE per exploratory session id. The connector index is substituted into each
          // statement.
          int tmpResult = executeSQLQuery((short) 1,
            ("MERGE INTO table_def_expl ttarget " +
            "USING (" +
            "     SELECT #defect_id# AS did, #expl_id# AS eid, #conn_index# AS iid" +
            "     FROM dual" +
            "     ) tsource " +
            "ON (tsource.did = ttarget.defect_id AND tsource.eid = ttarget.expl_id AND tsource.iid = ttarget.conn_index) " +
            "WHEN NOT MATCHED THEN " +
            "   INSERT (defect_id, expl_id, conn_index) VALUES (tsource.did, tsource.eid, tsource.iid)").replaceAll("#defect_id#", id).replaceAll("#expl_id#", "" + values.get(i)).replaceFirst("#conn_index#", "" + connIndex),
            null
          ) ;
          // The failure is kept while the loop goes on, so a single bad id makes the whole call
          // return -1.
          if (tmpResult < 0) {
            result = -1 ;
          }
        }
        return result == -1 ? -1 : values.size() ;
      }

      // UNION ALL based queries
      if (AppContext.databaseType == 3) {
        Vector defectIds = new Vector() ;
        defectIds.add(Integer.valueOf(Integer.parseInt(id))) ;

        // Runs before the plain UNION ALL insert, which does not skip duplicates. Its result is
        // not checked.
        ServiceLocator.getSqlDeleteQueries().deleteDefectExplLinks(connIndex, defectIds, values) ;

        return executeSQLBatch((short) 2,
          CSqlUtils.computeMultipleStatement(
            ("INSERT INTO table_def_expl " +
            "#LOOP_START#" +
            "SELECT #defect_id#, #expl_id#, #conn_index# " +
            "#LOOP_STOP#").replaceFirst("#conn_index#", "" + connIndex),
            "#defect_id#",
            id,
            "#expl_id#",
            values,
            "UNION ALL "
          )
        ) ;
      }
      return -1 ;
    }
    return 0 ;
  }

  /**
   * Enabled must parse as a number and is inlined unquoted. The other three values are escaped and
   * quoted as strings.
   */
  public int insertChannel(String usergroupId, String channelName, String channelDescription, String enabled) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting channel " + channelName + "...");

    return executeSQLQuery((short) 1, CSqlUtils.computeStatement(
      "INSERT INTO table_channel (" +
        "usergroup_id, " +
        "channel_name, " +
        "channel_description, " +
        "enabled" +
      ") " +
      "VALUES " +
      "(" +
        "#usergroup_id#, " +
        "#channel_name#, " +
        "#channel_description#, " +
        "#enabled#" +
      ")",
      new String[][] { { "#usergroup_id#", "'" + SqlEscaper.escape(usergroupId) + "'" }, { "#channel_name#", "'" + SqlEscaper.escape(channelName) + "'" }, { "#channel_description#", "'" + SqlEscaper.escape(channelDescription) + "'" }, { "#enabled#", numericLiteral(enabled) } }
    ), "channel_id") ;
  }

  /**
   * Every value, including the id, index and duration, is escaped and inserted as a quoted string
   * literal.
   */
  public int insertPage(String channelId, String pageName, String pageTitle, String pageIndex, String duration) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting page " + pageName + "...");

    return executeSQLQuery((short) 1, CSqlUtils.computeStatement(
      "INSERT INTO table_page (" +
        "channel_id, " +
        "page_name, " +
        "page_title, " +
        "page_index, " +
        "duration" +
      ") " +
      "VALUES " +
      "(" +
        "#channel_id#, " +
        "#page_name#, " +
        "#page_title#, " +
        "#page_index#, " +
        "#duration#" +
      ")",
      new String[][] { { "#channel_id#", "'" + SqlEscaper.escape(channelId) + "'" }, { "#page_name#", "'" + SqlEscaper.escape(pageName) + "'" }, { "#page_title#", "'" + SqlEscaper.escape(pageTitle) + "'" }, { "#page_index#", "'" + SqlEscaper.escape(pageIndex) + "'" }, { "#duration#", "'" + SqlEscaper.escape(duration) + "'" }
      }
    ), "page_id") ;
  }

  public int insertContent(String usergroupId, String contentName, String contentTitle, String configuration) {

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting content " + contentName + "...");

    return executeSQLQuery((short) 1, CSqlUtils.computeStatement(
      "INSERT INTO table_content (" +
        "usergroup_id, " +
        "content_name, " +
        "content_title, " +
        "configuration" +
      ") " +
      "VALUES " +
      "(" +
        "#usergroup_id#, " +
        "#content_name#, " +
        "#content_title#, " +
        "#configuration#" +
      ")",
      new String[][] { { "#usergroup_id#", "'" + SqlEscaper.escape(usergroupId) + "'" }, { "#content_name#", "'" + SqlEscaper.escape(contentName) + "'" }, { "#content_title#", "'" + SqlEscaper.escape(contentTitle) + "'" }, { "#configuration#", "'" + SqlEscaper.escape(configuration) + "'" }
      }
    ), "content_id") ;
  }

  /**
   * Normalises a numeric id for inlining into SQL: " 42 " becomes "42" and "007" becomes "7".
   * Anything that is not a long throws NumberFormatException, and null throws
   * NullPointerException.
   */
  private static String numericLiteral(String value) {
    return String.valueOf(Long.parseLong(value.trim())) ;
  }

	//insert the given page into page content table
	public int insertPageContents(String pageId, Vector contentIds, 
												Vector xs, Vector ys,
												Vector ws, Vector hs)
	{
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","inserting page "+pageId+" contents "+contentIds+"...");		

		try
		{
			// All ids and coordinates are converted before any SQL is built, so one non-numeric
			// value aborts the whole insert with -1 and nothing reaches the database.
			pageId = toNumericLiteral(pageId);
			contentIds = toNumericLiterals(contentIds);
			xs = toNumericLiterals(xs);
			ys = toNumericLiterals(ys);
			ws = toNumericLiterals(ws);
			hs = toNumericLiterals(hs);
		}
		catch(NumberFormatException e)
		{
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","invalid numeric value: "+e.getMessage());
			return -1;
		}

		Vector sqls = new Vector();
		// Each dialect gets its own multi-row form: comma-joined VALUES tuples for types 1 and 4,
		// INSERT ALL ending in SELECT * FROM dual for type 2, and SELECT rows joined by UNION ALL
		// for type 3. Any other type leaves sqls empty, so the batch runs nothing and 0 is
		// returned.
		if(AppContext.databaseType==1 || AppContext.databaseType==4)
			sqls = CSqlUtils.computeMultipleStatement(
												"INSERT INTO table_page_content VALUES #LOOP_START#(#page_id#, #content_id#, #x#, #y#, #w#, #h#)#LOOP_STOP#",
												"#page_id#",pageId,																								
												"#content_id#",contentIds,
												"#x#",xs,
												"#y#",ys,
												"#w#",ws,
												"#h#",hs,
												","); //mysql
		else if(AppContext.databaseType == 2)
			sqls = CSqlUtils.computeMultipleStatement(
												"INSERT ALL "+
												"#LOOP_START#"+
												"INTO table_page_content VALUES (#page_id#, #content_id#, #x#, #y#, #w#, #h#)"+
												"#LOOP_STOP#"+
												" SELECT * FROM dual",
												"#page_id#",pageId,																								
												"#content_id#",contentIds,
												"#x#",xs,
												"#y#",ys,
												"#w#",ws,
												"#h#",hs,
												" "); //oracle
		else if(AppContext.databaseType == 3)
			sqls = CSqlUtils.computeMultipleStatement(
			"INSERT INTO table_page_content "+
			"#LOOP_START#"+
			"SELECT #page_id#, #content_id#, #x#, #y#, #w#, #h# "+
			"#LOOP_STOP#",
			"#page_id#",pageId,																								
			"#content_id#",contentIds,
			"#x#",xs,
			"#y#",ys,
			"#w#",ws,
			"#h#",hs,
			"UNION ALL "); //mssql

		// Returns the total number of rows inserted, or -1 on failure.
		return executeSQLBatch((short)2,sqls); 
	}

	//affect contents given a page id
	public int replacePageContents(String pageId, Vector contentIds,
													Vector xs, Vector ys, 
													Vector ws, Vector hs)
	{
		// The old contents are cleared before the insert so the page ends up with the given list
		// rather than old and new together.
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","affecting contents "+contentIds+" to page "+pageId+"...");		

		//clear the old contents
		ServiceLocator.getSqlDeleteQueries().deletePageContents(pageId);

		//insert the list
		return insertPageContents(pageId,contentIds,xs,ys,ws,hs);
	}

	//insert the given statement and return its id
	public int insertStatement(String statementType, String statementDescription, String statementHelp)
	{
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","inserting statement "+statementType+" "+statementDescription+" ("+statementHelp+")...");		

		try
		{
			statementType = toNumericLiteral(statementType);
		}
		catch(NumberFormatException e)
		{
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","invalid numeric value: "+e.getMessage());
			return -1;
		}

		// Only the description and help are quoted after escaping. The type goes in bare because
		// it has already been reduced to a numeric literal or NULL.
		String[][] cache = {{"#statement_type#",""+statementType},
									{"#statement_description#","'"+SqlEscaper.escape(statementDescription)+"'"},
									{"#statement_help#","'"+SqlEscaper.escape(statementHelp)+"'"}
									};

		String sql = CSqlUtils.computeStatement(
			"INSERT INTO table_statement (statement_type, statement_description, statement_help) "+
			"VALUES (#statement_type#, #statement_description#, #statement_help#)",
			cache
		);

		// Returns the generated statement_id, 0 if nothing was inserted, or -1 on error.
		return executeSQLQuery((short)1,sql,"statement_id");
	}

	//affect statements given a test id 
	public int replaceTestStatements(Vector statementIdList, String testId)
	{
		// If deleting the old statements fails, the insert is skipped and -1 is returned, so the
		// previous list stays in place.
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","affecting statements "+statementIdList+" to test "+testId+"...");		

		//clear the old statements
		if(ServiceLocator.getSqlDeleteQueries().deleteTestStatements(testId)==-1)
		{
			CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","couldn't delete statements...");		
			return -1;
		}

		//insert the list
		return insertTestStatements(statementIdList,testId);
	}

	//insert statements given a test id
	public int insertTestStatements(Vector statementIdList, String testId)
	{
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","inserting statements "+statementIdList+" in test "+testId+"...");		

		try
		{
			testId = toNumericLiteral(testId);
			statementIdList = toNumericLiterals(statementIdList);
		}
		catch(NumberFormatException e)
		{
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","invalid numeric value: "+e.getMessage());
			return -1;
		}

		Vector sqls = new Vector();

		// Unlike insertPageContents, an unknown dbType returns -1 here instead of 0.
		if(AppContext.databaseType==1 || AppContext.databaseType==4) //mysql
		{
			sqls = CSqlUtils.computeMultipleStatement(
												"INSERT INTO table_test_statement (test_id, statement_id) VALUES #LOOP_START#(#test_id#, #statement_id#)#LOOP_STOP#",
																				"#test_id#",testId,
																				"#statement_id#",statementIdList,
																				","); 
			return executeSQLBatch((short)2,sqls);
		} 
		else if(AppContext.databaseType==3) //mssql
		{
			sqls = CSqlUtils.computeMultipleStatement(
			"INSERT INTO table_test_statement (test_id, statement_id) "+
			"#LOOP_START#"+
			"SELECT #test_id#, #statement_id# "+
			"#LOOP_STOP#",
			"#test_id#",testId,
			"#statement_id#",statementIdList,
			"UNION ALL "); 
			return executeSQLBatch((short)2,sqls);
		}
		else if(AppContext.databaseType == 2) //oracle
		{
			// Oracle's INSERT ALL needs a closing subquery, so the rows end with SELECT * FROM
			// dual and are separated by spaces.
			sqls = CSqlUtils.computeMultipleStatement(
			"INSERT ALL "+
			" "+
			"#LOOP_START#"+
			"INTO table_test_statement VALUES (#test_id#, #statement_id#)"+
			"#LOOP_STOP#"+
			" SELECT * FROM dual",
			"#test_id#",testId,
			"#statement_id#",statementIdList,
			" "); 
			return executeSQLBatch((short)2,sqls);
		}
		else
			return -1;
	}

	//executes a non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLQuery(short queryType, String query, String PkName)
	{
		// Defaults to edit mode on and duplicates not ignored.
		return executeSQLQuery(queryType,query,PkName,true);
	}

	//executes a non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLQuery(short queryType, String query, String PkName, boolean isEdit)
	{
		return executeSQLQuery(queryType,query,PkName,isEdit,false);
	}

	//executes a non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLQuery(	short queryType, 
																String query, 
																String PkName,
																boolean isEdit,
																boolean ignoreDuplicateException)	
	{
		// Result is the new id when a key name is given, a fixed positive value when not, 0 when
		// nothing was inserted or queryType is not 1, and -1 on any error.
		int result = 0;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
        OracleCallableStatement callableStatement = null;

        try
        {
			connection = AppContext.connectionFactory.getConnection();
			
			switch (queryType)
			{
				case 1:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERT...");					
					
					if(AppContext.databaseType==2) //oracle
					{
						// The \x28 regex escape matches an opening parenthesis, so only the first
						// "(DEFAULT" becomes "(NULL". Later DEFAULT keywords are left as they are.
						query = query.replaceFirst("\\x28DEFAULT","(NULL");

						if(PkName!=null)
						{
							// Wrapping the insert in a PL/SQL block lets RETURNING hand the new
							// key back through out parameter 1.
							query = "BEGIN "+query+" RETURNING "+PkName+" INTO ?; END;";
													
							callableStatement = (OracleCallableStatement)connection.prepareCall(query);
							callableStatement.registerOutParameter(1,OracleTypes.NUMBER);
							callableStatement.execute();	
																				
							result =  callableStatement.getInt(1);
						}
						else
						{
							statement = connection.createStatement();
							statement.executeUpdate(query);
							
							// Without a key name, success is reported as a fixed positive value
							// rather than an id, so callers can only test it for > 0.
							result = 123456;
						}
					}
					else if(AppContext.databaseType==1 || AppContext.databaseType==4) //mysql
					{
						statement = connection.createStatement();
						int i = statement.executeUpdate(query);
						CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","inserted: "+i);

						// When no row was inserted, result stays 0 and the query is logged.
						if(i<1)
						{
							CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
						}
						else if(PkName!=null)
						{
							// LAST_INSERT_ID is kept per connection, so it has to run on this same
							// connection right after the insert.
							resultSet = statement.executeQuery("SELECT LAST_INSERT_ID();");
							if(resultSet.next()) result =  resultSet.getInt(1);
						}
						else result = 123;
					}
					else if(AppContext.databaseType == 3) //mssql
					{
						query = query.replaceFirst("\\x28DEFAULT","(NULL");

						statement = connection.createStatement();
						{
							int i = statement.executeUpdate(query);

							if(i<1)
							{
								CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
							}
							else if(PkName!=null)
							{
								// The identity is read through the same statement, right after the
								// insert reported at least one row.
								resultSet = statement.executeQuery("SELECT SCOPE_IDENTITY();");
								if(resultSet.next()) result =  resultSet.getInt(1);
							}
							else result = 123;
						}
					}

					break;
				}
				default:
					break;
			}

			// Resources are closed here and again in finally. Closing an already closed JDBC
			// object has no effect, so the second pass only matters when an exception skipped this
			// one. A failed close turns an otherwise successful result into -1.
			if (resultSet != null)
            {
                try 
				{ 
					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (callableStatement != null)
            {
                try 
				{ 
					callableStatement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        catch(SQLException e) 
		{
			result = -1;

			//probably a duplicate, ignore
			if(PkName==null && ignoreDuplicateException)
			{
				CTraceUtils.trace((short)2,AppContext.logLevel,true, "[thread utils  ]  ","Ignoring SQLException (probably a duplicate)...");					
				result = 123;
			}
			else
			{
				CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException1: "+e.getMessage());					
				CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
				
				// Integrity violations are logged without a stack trace; other SQL errors print
				// one. Neither prompts a restart here.
				if(e instanceof SQLIntegrityConstraintViolationException) 
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
				else
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","printing stack trace...");
					e.printStackTrace(); 
				}
			}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","finally() executeSQLQuery() 1");					

			if (resultSet != null)
            {
                try 
				{ 
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","closing resultset...");					

					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException2: "+e.getMessage());					

					// A close failure in finally releases the pool's free connections instead of
					// prompting a restart.
					AppContext.connectionFactory.getPool().releaseAllFreeConnections();
				}
            }
			CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","finally() executeSQLQuery() 2");					

			if (callableStatement != null)
            {
                try 
				{ 
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","closing connection 1...");					

					callableStatement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException3: "+e.getMessage());					

					AppContext.connectionFactory.getPool().releaseAllFreeConnections();
				}
            }
			CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","finally() executeSQLQuery() 3");					

			if (statement != null)
            {
                try 
				{ 
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","closing connection 2...");					

					statement.close(); 
				}
                catch (SQLException e) 
				{					
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException4: "+e.getMessage());					

					AppContext.connectionFactory.getPool().releaseAllFreeConnections();
				}
            }
        }

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","cleanup() executeSQLQuery()");					
		// The connection is given back after finally on every path where no Error escapes, since
		// the catches do not rethrow.
		AppContext.connectionFactory.freeConnection(connection);

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);
		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","executeSQLQuery() returning "+result);
		return result;
	}

	//executes a batch of non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLBatch(short queryType, Vector queryList)
	{
		return executeSQLBatch(queryType,queryList,true);
	}

	//executes a batch of non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLBatch(short queryType, Vector queryList, boolean isEdit)	
	{
		int result = 0;
		Connection connection = null;
		Statement statement = null;
        
        try
        {	
			connection = AppContext.connectionFactory.getConnection();
			statement = connection.createStatement();

			switch (queryType)
			{
				case 2:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERTMULTIPLE...");					
					
					// Statements run one after another on one Statement, and each adds its own
					// update count. So three rows split over any number of statements still sum to
					// 3. A failure mid-loop returns -1, and earlier statements are not undone
					// here.
					for(int i=0; i<queryList.size();i++)
					{
						String query = (String)queryList.get(i);
						result+=statement.executeUpdate(query);
					}
					break;
				}
				default:
					break;
			}

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        catch(SQLException e) 
		{
			// getMessage can be null or blank, so the log falls back to toString, which at least
			// names the exception class.
			String SQLExceptionMessage = e.getMessage() == null ? "" : e.getMessage().trim();
			if(SQLExceptionMessage.length()==0) SQLExceptionMessage = e.toString();

			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+SQLExceptionMessage);					
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+queryList);
						
			// Integrity violations skip the restart prompt. Any other SQLException prints the
			// stack and prompts.
			if(e instanceof SQLIntegrityConstraintViolationException) CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
			else { e.printStackTrace(); ConnectionRecovery.promptRestartOnSqlError();}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        
		AppContext.connectionFactory.freeConnection(connection);
		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);

		return result;
	}

	//executes a INSERT query while retrieving its PK
	public int executeInsertReturningId(short queryType, String query, String PkName, boolean isEdit)
	{
		int result = 0;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
        
        try
        {
			connection = AppContext.connectionFactory.getConnection();
			
			switch (queryType)
			{
				case 1:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERT...");					
					
						statement = connection.createStatement();
						// If nothing was inserted, the id is not read and 0 is returned.
						if(statement.executeUpdate(query)<1) break;
						
						// PkName is used here as an Oracle sequence name. currval is per session,
						// so it only works on this connection after the insert has drawn nextval
						// from that sequence.
						resultSet = statement.executeQuery("SELECT "+PkName+".currval AS val FROM DUAL");	
						if(resultSet.next()) result =  resultSet.getInt(1);
					break;
				}
				default:
					break;
			}

			if (resultSet != null)
            {
                try 
				{ 
					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());

					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }			
        catch(SQLException e) 
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());			
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
						
			if(e instanceof SQLIntegrityConstraintViolationException) CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
			else { e.printStackTrace(); ConnectionRecovery.promptRestartOnSqlError();}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			if (resultSet != null)
            {
                try 
				{ 
					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }

		AppContext.connectionFactory.freeConnection(connection);

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);
		return result;
	}

	//executes an INSERT query binding a CLOB as first parameter
	public int executeInsertWithClob(short queryType, String query, String PkName, String clobContent)
	{
		return executeInsertWithClob(queryType, query, PkName, true, clobContent);
	}

	//executes an INSERT query binding a CLOB as first parameter
	public int executeInsertWithClob(short queryType, String query, String PkName, boolean isEdit, String clobContent)
	{
		int result = 0;
		Connection connection = null;
		OracleCallableStatement callableStatement = null;
        
        try
        {
			connection = AppContext.connectionFactory.getConnection();
			
			switch (queryType)
			{
				case 1:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERT...");					
					
					// This is the same first-"(DEFAULT" rewrite as the Oracle path of
					// executeSQLQuery. This method always uses Oracle callable statements,
					// whatever dbType is.
					query = query.replaceFirst("\\x28DEFAULT","(NULL");

					if(PkName!=null)
					{
						// The CLOB is bound as parameter 1 and the key comes back as parameter 2,
						// so the incoming query must hold exactly one placeholder, for the CLOB.
						query = "BEGIN "+query+" RETURNING "+PkName+" INTO ?; END;";
												
						callableStatement = (OracleCallableStatement)connection.prepareCall(query);
						callableStatement.registerOutParameter(2,OracleTypes.NUMBER);
						callableStatement.setClob(1,SqlEscaper.toClob(connection,clobContent));
						callableStatement.execute();	
																			
						result =  callableStatement.getInt(2);
					}
					else
					{
						callableStatement = (OracleCallableStatement)connection.prepareCall(query);
						callableStatement.setClob(1,SqlEscaper.toClob(connection,clobContent));
						callableStatement.executeUpdate(query);
						
						result = 123456;
					}

					break;
				}
				default:
					break;
			}

			if (callableStatement != null)
            {
                try 
				{ 
					callableStatement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        catch(SQLException e) 
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
						
			if(e instanceof SQLIntegrityConstraintViolationException) CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
			else { e.printStackTrace(); ConnectionRecovery.promptRestartOnSqlError();}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			if (callableStatement != null)
            {
                try 
				{ 
					callableStatement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        
		AppContext.connectionFactory.freeConnection(connection);

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);
		return result;
	}

	//executes an INSERT query binding two CLOBs
	public int executeInsertWithClob(short queryType, String query, String PkName, String clob1Content, String clob2Content)
	{
		return insertWithTwoClobs(queryType, query, PkName, true, clob1Content, clob2Content);
	}

	//renders a value as a plain SQL numeric literal
	private static String toNumericLiteral(Object value)
	{
		// A null value becomes the SQL keyword NULL, not the text "null".
		if(value == null) return "NULL";
		// BigDecimal rejects anything that is not a plain number with a NumberFormatException.
		// toPlainString drops exponent notation, so " 1E+3 " becomes "1000", and the result can go
		// into SQL text unquoted.
		return new BigDecimal(value.toString().trim()).toPlainString();
	}

	//renders every value of a list as a plain SQL numeric literal
	private static Vector toNumericLiterals(Vector values)
	{
		// A null list stays null rather than becoming empty. Every element is converted, so one
		// bad element makes the whole call throw.
		if(values == null) return null;
		Vector literals = new Vector();
		for(Object value : values) literals.add(toNumericLiteral(value));
		return literals;
	}

/**
 * Database insert helpers binding CLOB values, and the entry point for importing uploaded files.
 */
	/**
	 * Execute an insert in the database with 2 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param autoCommit
	 *            not used by this method
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithTwoClobs(short queryType, String query, String idFieldToReturn, boolean autoCommit, String clob1, String clob2)
	{
		int returnValue = 0;
		Connection conn = null;
		OracleCallableStatement callableStatement = null;

		try
		{
			conn = AppContext.connectionFactory.getConnection();
			// Only queryType 1 is handled. Any other value executes nothing and returns 0,
			// although a connection is still taken and then handed back.
			switch (queryType)
			{
			case 1:
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_INSERT...");
				
				// In the regex, \x28 matches a literal opening parenthesis, so only the first
				// "(DEFAULT" in the text becomes "(NULL". Later DEFAULT values are left unchanged,
				// and so are spellings such as "( DEFAULT" or "(default".
				query = query.replaceFirst("\\x28DEFAULT", "(NULL");
				
				if(idFieldToReturn != null)
				{
					// The insert is wrapped in an anonymous PL/SQL block so that RETURNING ...
					// INTO can hand the new id back through a bind parameter. idFieldToReturn is
					// pasted into the SQL text as it stands, so it must be a plain column name.
					query = "BEGIN " + query + " RETURNING " + idFieldToReturn + " INTO ?; END;";
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					// The id takes the placeholder that follows the CLOB ones, so the query must
					// hold exactly two ? before RETURNING. For example, VALUES (?, ?) gives
					// indexes 1 and 2 to the CLOBs and 3 to the id. The out parameter has to be
					// registered before execute so getInt can read it back.
					callableStatement.registerOutParameter(3, java.sql.Types.NUMERIC);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.execute();
					returnValue = callableStatement.getInt(3);
				}
				else
				{
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.executeUpdate();
					// With no id field there is nothing to read back, so the fixed value 123456 is
					// returned to mark success. Treat it as a success marker, not as a row id.
					returnValue = 123456;
				}
				
				break;
			}
			// The statement is closed here and again in finally. A failure of either close sets
			// the result to -1 even when the insert itself went through.
			if(callableStatement != null)
			{
				try		
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		catch (SQLException sqlExcp)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			// A constraint violation is only logged, with no restart prompt. Every other
			// SQLException prints its stack trace and prompts for a restart. Both cases return -1.
			if (sqlExcp instanceof SQLIntegrityConstraintViolationException)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore");
			}
			else
			{
				sqlExcp.printStackTrace();
				ConnectionRecovery.promptRestartOnSqlError();
			}
		}
		catch (Exception e)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
		}
		finally
		{
			if (callableStatement != null)
			{
				try
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		// This runs after every caught failure as well, so the connection taken at the start is
		// always handed back. conn is still null here when getConnection itself threw.
		AppContext.connectionFactory.freeConnection(conn);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + returnValue);
		return returnValue;
	}

	/**
	 * Execute an insert in the database with 3 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithThreeClobs(short queryType, String query, String idFieldToReturn, String clob1, String clob2, String clob3)
	{
		// This is the flagged variant with autoCommit set to true, a flag that variant does not
		// use.
		return insertWithThreeClobsFlagged(queryType,query,idFieldToReturn,true,clob1,clob2,clob3); 
	}
	
	
	/**
	 * Execute an insert in the database with 3 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param autoCommit
	 *            not used by this method
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithThreeClobsFlagged(short queryType, String query, String idFieldToReturn, boolean autoCommit, String clob1, String clob2, String clob3)
	{
		int returnValue = 0;
		Connection conn = null;
		OracleCallableStatement callableStatement = null;

		try
		{
			conn = AppContext.connectionFactory.getConnection();
			switch (queryType)
			{
			case 1:
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_INSERT...");
				
				// Same rewrite as in the two-CLOB insert: only the first "(DEFAULT" becomes
				// "(NULL".
				query = query.replaceFirst("\\x28DEFAULT", "(NULL");
				
				if(idFieldToReturn != null)
				{
					query = "BEGIN " + query + " RETURNING " + idFieldToReturn + " INTO ?; END;";
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					// Index 4 follows the three CLOB placeholders, which must all come before
					// RETURNING in the query.
					callableStatement.registerOutParameter(4, java.sql.Types.NUMERIC);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.execute();
					returnValue = callableStatement.getInt(4);
				}
				else
				{
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.executeUpdate();
					// Same success marker as in the two-CLOB insert.
					returnValue = 123456;
				}
				
				break;
			}
			if(callableStatement != null)
			{
				try		
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		catch (SQLException sqlExcp)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			if (sqlExcp instanceof SQLIntegrityConstraintViolationException)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore");
			}
			else
			{
				sqlExcp.printStackTrace();
				ConnectionRecovery.promptRestartOnSqlError();
			}
		}
		catch (Exception e)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
		}
		finally
		{
			if (callableStatement != null)
			{
				try
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		AppContext.connectionFactory.freeConnection(conn);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + returnValue);
		return returnValue;
	}

	/**
	 * Execute an insert in the database with 4 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @param clob4
	 *            value bound to the fourth parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithFourClobs(short queryType, String query, String idFieldToReturn, String clob1, String clob2, String clob3, String clob4)
	{
		// This is the flagged variant with autoCommit set to true, a flag that variant does not
		// use.
		return insertWithFourClobsFlagged(queryType, query, idFieldToReturn, true, clob1, clob2, clob3, clob4);
	}

	/**
	 * Execute an insert in the database with 4 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param autoCommit
	 *            not used by this method
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @param clob4
	 *            value bound to the fourth parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithFourClobsFlagged(short queryType, String query, String idFieldToReturn, boolean autoCommit, String clob1, String clob2, String clob3, String clob4)
	{
		int returnValue = 0;
		Connection conn = null;
		OracleCallableStatement callableStatement = null;

		try
		{
			conn = AppContext.connectionFactory.getConnection();
			switch (queryType)
			{
			case 1:
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_INSERT...");
				
				query = query.replaceFirst("\\x28DEFAULT", "(NULL");
				
				if(idFieldToReturn != null)
				{
					query = "BEGIN " + query + " RETURNING " + idFieldToReturn + " INTO ?; END;";
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					// Index 5 follows the four CLOB placeholders, which must all come before
					// RETURNING in the query.
					callableStatement.registerOutParameter(5, java.sql.Types.NUMERIC);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.setClob(4, SqlEscaper.toClob(conn, clob4));
					callableStatement.execute();
					returnValue = callableStatement.getInt(5);
				}
				else
				{
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.setClob(4, SqlEscaper.toClob(conn, clob4));
					callableStatement.executeUpdate();
					// Same success marker as in the two-CLOB insert.
					returnValue = 123456;
				}
				
				break;
			}
			if(callableStatement != null)
			{
				try		
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		catch (SQLException sqlExcp)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			if (sqlExcp instanceof SQLIntegrityConstraintViolationException)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore");
			}
			else
			{
				sqlExcp.printStackTrace();
				ConnectionRecovery.promptRestartOnSqlError();
			}
		}
		catch (Exception e)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
		}
		finally
		{
			if (callableStatement != null)
			{
				try
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		AppContext.connectionFactory.freeConnection(conn);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + returnValue);
		return returnValue;
	}

    /**
     * Imports a data file uploaded with the request into the given campaign.
     */
    public String importDataFile(HttpSession session, HttpServletRequest request, int campaignID, String excelFileName, int spreadsheetNumber, short format)
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
            "[thread utils  ]  ",
            "uploading data file name=" + excelFileName + " size=" + spreadsheetNumber +
            " format=" + format + "...");

        if(AppContext.localFileFactoryAlt.uploadFile_API(request, excelFileName) != 1)
        {
            AppContext.localFileFactoryAlt.deleteFile(excelFileName);
            return CXMLUtils.buildError(
                "Couldn't upload the excel file");
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
            "[thread utils  ]  ", "destination file upload OK");

        File destinationFile = AppContext.localFileFactoryAlt.getFile(
            excelFileName);

        // import the package on the server
        if (format == 1)
        {

            CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "starting import from Excel...");

            int rows = ExcelSheetCounter.countRows(destinationFile, 0);

            String userID = "" + CampaignSessionApi.getDefaultAgentId(session);

            DataFileImporter dataFileImp = new DataFileImporter(campaignID,
                destinationFile,
                0, rows, (String)session.getAttribute("user_id"),
                userID, (CLocalization)session.getAttribute("localization"),
                "10");

            dataFileImp.importRows();

            CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ",
                "returning " + CXMLUtils
                .buildImportResult(dataFileImp.insertedCount,
                dataFileImp.failedCount,
                0,
                0));

            // delete the files
            AppContext.localFileFactoryAlt.deleteFile(excelFileName);

            return CXMLUtils.buildImportResult(
                dataFileImp.insertedCount,
                dataFileImp.failedCount,
                0,
                0);

        } else
        {
            return CXMLUtils.buildError(
                "Wrong import format: " + format);
        }
    }

    // return: 'attachment ID'
    public int uploadAttachmentFromRequest(HttpSession session, HttpServletRequest servletRequest, String objectType, String sObjID_Name, String sObjID, String filePath, int fileSize, boolean internal)
    {
        // insert the attachment header in the "objectType_attach" table
        // with the file name in 'attachment_name', then store its content

        String strLockedBy = "NULL";

        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
            "[thread utils  ]  ",
            "uploading " + objectType + " " + sObjID + " attachment \"" + filePath + "\"...");

        if (!isSqlIdentifier(objectType) || !isSqlIdentifier(sObjID_Name) || !isNumericId(sObjID))
        {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                "[thread utils  ]  ",
                "invalid attachment object reference!");
            return -1;
        }

        int storage = -1;
        int attachmentID = -1;
        int revision = -1;
        Calendar submitDate_ = CCalendarUtils.getTimezonedInstance();

        switch (AppContext.attachmentStorage)
        {
            case 2:
                {
                    if (AppContext.smbFactory != null)
                    {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                            "[thread utils  ]  ",
                            "creating attachment in the SMB file system...");

                        // insert with return generated key
                        String strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach"},
                                {
                                    "#id_name#",
                                    sObjID_Name},
                                {
                                    "#id#",
                                    sObjID},
                                {
                                    "#attachment_name#",
                                    "'" + SqlEscaper.escape(filePath) + "'"},
                                {
                                    "#locked_by#",
                                    strLockedBy},
                                {
                                    "#hidden#",
                                    internal ? "1" : "0"}});

                        attachmentID = executeSQLQuery((short)1, strSql, "attachment_id");

                        if (attachmentID <= 0)
                        {
                            return -1;
                        }

                        // stream uploading to the SMB file system
                        if (AppContext.smbFactory.uploadFile_API(servletRequest,
                                ExportScope.attachmentFolder(objectType) + attachmentID +
                                "_" + filePath +
                                "_r1") == 1)
                        {
                            // attachment uploaded
                        } else
                        {
                            Vector v = new Vector();
                            v.add(Integer.valueOf(attachmentID));
                            ServiceLocator.getSqlDeleteQueries().
                                deleteAttachments(v, objectType);

                            // not uploaded for some reason
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                                "[thread utils  ]  ",
                                "attachment not uploaded because of some networking issue!");
                            return -1;
                        }

                        String userId = "" + String.valueOf(session.getAttribute("user_id"));
                        strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, '', #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach_data"},
                                {
                                    "#attachment_id#",
                                    "" + attachmentID},
                                {
                                    "#date_submitted#",
                                    CSqlUtils.dateTime(CCalendarUtils
                                    .calendarToString(submitDate_), AppContext.databaseType)},
                                {
                                    "#size_data#",
                                    "" + fileSize},
                                {
                                    "#author_id#",
                                    userId},
                                {
                                    "#revision#",
                                    "1"},
                                {
                                    "#storage#",
                                    "" + AppContext.attachmentStorage}});

                        if (executeSQLQuery((short)1,
                                strSql, "attachment_id") <= 0)
                        {
                            return -1;
                        }

                        break;

                    } else
                    {
                        CTraceUtils.trace((short) 2, AppContext.logLevel, true,
                            "[thread utils  ]  ",
                            "Null samba factory!");
                    }
                }

                break;

            default:
                {
                    // insert with return generated key
                    String strSql = CSqlUtils.computeStatement(
                        "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                        new String[][]
                        {
                            {
                                "#table_name#",
                                objectType + "_attach"},
                            {
                                "#id_name#",
                                sObjID_Name},
                            {
                                "#id#",
                                sObjID},
                            {
                                "#attachment_name#",
                                "'" + SqlEscaper.escape(filePath) + "'"},
                            {
                                "#locked_by#",
                                strLockedBy},
                            {
                                "#hidden#",
                                internal ? "1" : "0"}});

                    attachmentID = executeSQLQuery((short)1, strSql, "attachment_id");

                    if (attachmentID <= 0)
                    {
                        return -1;
                    }

                    String userId = "" + String.valueOf(session.getAttribute("user_id"));
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                        "[thread utils  ]  ",
                        "creating attachment " + attachmentID + " in the database...");

                    Connection connection = null;

                    try
                    {
                        strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, ?, #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach_data"},
                                {
                                    "#attachment_id#",
                                    "" + attachmentID},
                                {
                                    "#date_submitted#",
                                    CSqlUtils.dateTime(CCalendarUtils.calendarToString(submitDate_),
                                    AppContext.databaseType)},
                                {
                                    "#size_data#",
                                    "" + fileSize},
                                {
                                    "#author_id#",
                                    userId},
                                {
                                    "#revision#",
                                    "1"},
                                {
                                    "#storage#",
                                    "" + AppContext.attachmentStorage}});

                        connection = AppContext.connectionFactory.getConnection();
                        // stream uploading
                        if (executeUploadStatement(connection.prepareStatement(strSql), servletRequest, fileSize) < 0)
                        {
                            AppContext.connectionFactory.freeConnection(connection);
                            return -1;
                        }
                    } catch (Exception e)
                    {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                            "[thread utils  ]  ", "Exception: " + e.getMessage());
                        AppContext.connectionFactory.freeConnection(connection);
                        return -1;
                    }
                    AppContext.connectionFactory.freeConnection(connection);
                }

                break;
        }

        // create revision 1 of the attachment
        int retCode = ServiceLocator.getAttachmentManager().insertAttachmentTag(
            objectType, "" + attachmentID, "1", "10");

        if (retCode < 0)
        {
            return retCode;
        }

        return attachmentID;
    }


    // upload a file as new attachment
    public int uploadAttachmentFile(String objectType, String sObjIDName, String sObjID, File file, boolean internal)
    {
        String strLockedBy = "NULL";

        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
            "[thread utils  ]  ",
            "uploading " + objectType + " " + sObjID + " attachment " + file + "...");

        if (!isSqlIdentifier(objectType) || !isSqlIdentifier(sObjIDName) || !isNumericId(sObjID))
        {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                "[thread utils  ]  ",
                "invalid attachment object reference!");
            return -1;
        }

        String strSql;

        int iRet = -1;
        int attachmentID = -1;
        int revision = -1;

        // check attached file size
        if (AppContext.applicationPropsAlt
            .getAttachmentsStandardAttachmentMaxSize() != 0 &&
            file.length() >
            AppContext.applicationPropsAlt
            .getAttachmentsStandardAttachmentMaxSize())
        {
            DatabaseSetup.reportConfigError(AppContext.localization.getTerm(
                "error.title.Operation_forbidden"),
                AppContext.localization.getTerm("error.content.File_too_big"),
                AppContext.localization.getTerm(
                "error.resolution.Select_smaller_file_or_increase_the_limit"));

            CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                "[thread utils  ]  ",
                "attachment not uploaded because it exceeds the limit set by the server configuration: " +
                file.length() + " > " +
                AppContext.applicationPropsAlt
                .getAttachmentsStandardAttachmentMaxSize() + " (bytes)");
        } else if (file.exists())
        {
            Calendar submitDate_ = CCalendarUtils.getTimezonedInstance();

            switch (AppContext.attachmentStorage)
            {
                case 2:
                    {
                        if (AppContext.smbFactory != null)
                        {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                                "[thread utils  ]  ",
                                "creating attachment in the SMB file system...");

                            // insert with return generated key
                            strSql = CSqlUtils.computeStatement(
                                "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                                new String[][]
                                {
                                    {
                                        "#table_name#",
                                        objectType + "_attach"},
                                    {
                                        "#id_name#",
                                        sObjIDName},
                                    {
                                        "#id#",
                                        sObjID},
                                    {
                                        "#attachment_name#",
                                        "'" + SqlEscaper.escape(file.getName()) +
                                        "'"},
                                    {
                                        "#locked_by#",
                                        strLockedBy},
                                    {
                                        "#hidden#",
                                        internal ? "1" : "0"}});

                            attachmentID = executeSQLQuery((short)1, strSql,
                                "attachment_id");

                            if (attachmentID <= 0)
                            {
                                return -1;
                            }

                            if (AppContext.smbFactory.uploadFile(file,
                                    ExportScope.attachmentFolder(objectType) +
                                    attachmentID + "_" + file.getName() +
                                    "_r1") == 1)
                            {
                                // attachment uploaded
                            } else
                            {
                                DatabaseSetup.reportConfigError(
                                    AppContext.localization.getTerm(
                                    "error.title.Operation_impossible"),
                                    AppContext.localization.getTerm(
                                    "error.content.Smb_upload_failed"),
                                    AppContext.localization.getTerm(
                                    "error.content.Smb_file_system_not_available"));

                                Vector v = new Vector();
                                v.add(Integer.valueOf(attachmentID));
                                ServiceLocator.getSqlDeleteQueries().
                                    deleteAttachments(v, objectType);

                                // not uploaded for some reason
                                CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                                    "[thread utils  ]  ",
                                    "attachment not uploaded because of some networking issue!");
                                return -1;
                            }

                            String userId = "10";
                            if (AppContext.defaultAuthorId != null &&
                                AppContext.defaultAuthorId.length() > 0)
                            {
                                userId = AppContext.defaultAuthorId;
                            }

                            strSql = CSqlUtils.computeStatement(
                                "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, '', #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                                new String[][]
                                {
                                    {
                                        "#table_name#",
                                        objectType + "_attach_data"},
                                    {
                                        "#attachment_id#",
                                        "" + attachmentID},
                                    {
                                        "#date_submitted#",
                                        CSqlUtils.dateTime(CCalendarUtils
                                        .calendarToString(submitDate_), AppContext.databaseType)},
                                    {
                                        "#size_data#",
                                        "" + file.length()},
                                    {
                                        "#author_id#",
                                        userId},
                                    {
                                        "#revision#",
                                        "1"},
                                    {
                                        "#storage#",
                                        "" + AppContext.attachmentStorage}});

                            if (executeSQLQuery((short)1, strSql,
                                "attachment_id") <= 0)
                            {
                                return -1;
                            }

                            break;

                        } else
                        {
                            CTraceUtils.trace((short) 2, AppContext.logLevel, true,
                                "[thread utils  ]  ",
                                "Null samba factory!");
                        }
                    }

                    break;

                default:
                    {
                        // insert with return generated key
                        strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach"},
                                {
                                    "#id_name#",
                                    sObjIDName},
                                {
                                    "#id#",
                                    sObjID},
                                {
                                    "#attachment_name#",
                                    "'" + SqlEscaper.escape(file.getName()) + "'"},
                                {
                                    "#locked_by#",
                                    strLockedBy},
                                {
                                    "#hidden#",
                                    internal ? "1" : "0"}});

                        attachmentID = executeSQLQuery((short)1, strSql,
                            "attachment_id");

                        if (attachmentID <= 0)
                        {
                            return -1;
                        }

                        String userId = "10";
                        if (AppContext.defaultAuthorId != null &&
                            AppContext.defaultAuthorId.length() > 0)
                        {
                            userId = AppContext.defaultAuthorId;
                        }

                        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                            "[thread utils  ]  ",
                            "creating attachment " + attachmentID +
                            " in the database...");

                        Connection connection = null;

                        try
                        {
                            strSql = CSqlUtils.computeStatement(
                                "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, ?, #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                                new String[][]
                                {
                                    {
                                        "#table_name#",
                                        objectType + "_attach_data"},
                                    {
                                        "#attachment_id#",
                                        "" + attachmentID},
                                    {
                                        "#date_submitted#",
                                        CSqlUtils.dateTime(CCalendarUtils
                                        .calendarToString(submitDate_), AppContext.databaseType)},
                                    {
                                        "#size_data#",
                                        "" + file.length()},
                                    {
                                        "#author_id#",
                                        userId},
                                    {
                                        "#revision#",
                                        "1"},
                                    {
                                        "#storage#",
                                        "" + AppContext.attachmentStorage}});

                            connection = AppContext.connectionFactory.getConnection();
                            int previousIsolationLevel = connection.getTransactionIsolation();
                            if (previousIsolationLevel != Connection.TRANSACTION_READ_COMMITTED)
                            {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                                    "[thread utils  ]  ",
                                    "current isolation level: " + previousIsolationLevel +
                                    " (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)");
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                                    "[thread utils  ]  ",
                                    "setting isolation level to READ_COMMITTED...");
                                connection.setTransactionIsolation(
                                    Connection.TRANSACTION_READ_COMMITTED);
                            }

                            uploadAttachment(connection.prepareStatement(strSql), file);

                            if (previousIsolationLevel !=
                                Connection.TRANSACTION_READ_COMMITTED)
                            {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                                    "[thread utils  ]  ",
                                    "setting back isolation level to " +
                                    previousIsolationLevel +
                                    " (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)...");
                                connection.setTransactionIsolation(previousIsolationLevel);
                            }

                        } catch (Exception e)
                        {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                                "[thread utils  ]  ",
                                "Exception: " + e.getMessage());
                            AppContext.connectionFactory.freeConnection(connection);
                            return -1;
                        }
                        AppContext.connectionFactory.freeConnection(connection);
                    }

                    break;
            }

            // create revision 1 of the attachment
            iRet = ServiceLocator.getAttachmentManager().insertAttachmentTag(
                objectType, "" + attachmentID, "1", "10");

        } else
        {
            CTraceUtils.trace((short) 2, AppContext.logLevel, true,
                "[thread utils  ]  ",
                "attachment " + file + " does not exist or empty");
        }

        if (iRet < 0)
        {
            return iRet;
        }

        return attachmentID;
    }

    private static boolean isSqlIdentifier(String s)
    {
        return s != null && s.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    private static boolean isNumericId(String s)
    {
        if (s == null)
        {
            return false;
        }
        try
        {
            Long.parseLong(s.trim());
            return true;
        } catch (NumberFormatException e)
        {
            return false;
        }
    }

	/**
	 * Handles the uploading of an attachment, either in the SMB file system or in the database.
	 */
	public int storeAttachment(HttpSession session, HttpServletRequest request, String tableName, String id, String attachmentName, int size, String revision){

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "committing " + tableName + " attachment " + id + "...");
		String queryString = "";
		String currentDate = CSqlUtils.dateTime(CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), AppContext.databaseType);
		int executionReturnedValue = -1;

		if (AppContext.applicationPropsAlt.getAttachmentsStandardAttachmentMaxSize() != 0 && size > AppContext.applicationPropsAlt.getAttachmentsStandardAttachmentMaxSize()){
			CTraceUtils.trace((short) 1,
					AppContext.logLevel,
					true,
					"[thread utils  ]  ",
					"attachment not uploaded because it exceeds the limit set by the server configuration: " +
							size +
							" > " +
							AppContext.applicationPropsAlt.getAttachmentsStandardAttachmentMaxSize() +
							" (bytes)");
			return executionReturnedValue;
		}

		switch (AppContext.attachmentStorage){

			// SMB FILE SYSTEM
			case 2: {
				if (AppContext.smbFactory != null) {

					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "updating attachment " + id + " in the SMB file system...");
					int errorCode = AppContext.smbFactory.uploadFile_API(request, ExportScope.attachmentFolder(tableName) + id + "_" + attachmentName + "_r" + revision);
					if (errorCode == 1) {

						// uploading succeeded
						String authorId = "" + session.getAttribute("user_id");

						String executionQuery = CSqlUtils.computeStatement(
								"INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
										+ " VALUES (#attachment_id#, '', #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
								new String[][]{
										{"#table_name#", tableName + "_attach_data"},
										{"#attachment_id#", "" + id},
										{"#date_submitted#", currentDate},
										{"#size_data#", "" + size},
										{"#author_id#", authorId},
										{"#revision#", revision},
										{"#storage#", "" + AppContext.attachmentStorage}
								});

						executionReturnedValue = executeSQLQuery((short) 1, executionQuery, "attachment_id");
						if (executionReturnedValue <= 0) {
							return -1;
						}
					} else {

						//upload failed because of file connection issues

						// removing attachment from DB
						Vector<Integer> integers = new Vector<Integer>();
						integers.add(Integer.parseInt(id));
						ServiceLocator.getSqlDeleteQueries().deleteAttachments(integers, tableName);

						CTraceUtils.trace((short) 1,
								AppContext.logLevel,
								true,
								"[thread utils  ]  ",
								"attachment not uploaded because of some networking issue!");
						return -1;
					}
				} else {
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "Null samba factory!");
				}
				break;
			}

			// DEFAULT: DATABASE
			default: {

				// DATABASE
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "updating attachment " + id + " in the database...");
				String authorId = "" + session.getAttribute("user_id");
				Connection connection = null;
				PreparedStatement preparedStatement = null;

				try {

					queryString =
							CSqlUtils.computeStatement(
									"INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
											+ " VALUES (#attachment_id#, ?, #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
									new String[][]{
											{"#table_name#", tableName + "_attach_data"},
											{"#attachment_id#", "" + id},
											{"#date_submitted#", currentDate},
											{"#size_data#", "" + size},
											{"#author_id#", authorId},
											{"#revision#", revision},
											{"#storage#", "" + AppContext.attachmentStorage}
									});

					connection = AppContext.connectionFactory.getConnection();

					int currentTransactionIsolationLevel = connection.getTransactionIsolation();
					if (currentTransactionIsolationLevel != Connection.TRANSACTION_READ_COMMITTED) {
						CTraceUtils.trace((short) 3,
								AppContext.logLevel,
								true,
								"[thread utils  ]  ",
								"current isolation level: " +
										currentTransactionIsolationLevel +
										" (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)");
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting isolation level to READ_COMMITTED...");
						connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					}

					preparedStatement = connection.prepareStatement(queryString);
					executionReturnedValue = executeUploadStatement(preparedStatement, request, size);

					if (currentTransactionIsolationLevel != Connection.TRANSACTION_READ_COMMITTED) {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting back isolation level to " +
												currentTransactionIsolationLevel +
												" (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)...");
						connection.setTransactionIsolation(currentTransactionIsolationLevel);
					}

					if (executionReturnedValue < 0) {
						AppContext.connectionFactory.freeConnection(connection);
						return -1;
					}
				} catch(Exception e){
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Exception: " + e.getMessage());
					AppContext.connectionFactory.freeConnection(connection);
					return -1;
				}

				AppContext.connectionFactory.freeConnection(connection);
				break;
			}
		}

		// attachment uploading succeeded

		// clearing the LATEST timetag of the previous revisions
		ServiceLocator.getSqlDeleteQueries().deleteLatestTimetagDataByReference(tableName + "_attach", "attachment_id", "" + id);

		// marking as latest revision
		executionReturnedValue = ServiceLocator.getAttachmentManager().insertAttachmentTag(tableName, "" + id, revision, "10");
		if (executionReturnedValue < 0) {
			return executionReturnedValue;
		}

		return Integer.parseInt(id);
	}
	
	/**
	 * Copies the record of an attachment, given its id, to the given parent. The insert depends on the database type.
	 */
	public int copyAttachment(String tableName, String idName, String parentId, String id){

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying attachment " + id + "...");

		String queryString = null;
		int executionReturnedValue = -1;

		if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3){
			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach (#id_name#, attachment_name, locked_by, hidden)"
							+ "    SELECT #parent_id#, attachment_name, locked_by, hidden"
							+ "    FROM #table_name#_attach"
							+ "    WHERE attachment_id=#attachment_id#",
					new String[][]{
							{"#table_name#", tableName},
							{"#id_name#", idName},
							{"#attachment_id#", id},
							{"#parent_id#", parentId}
					});
			executionReturnedValue = executeSQLQuery((short) 1, queryString, "attachment_id");
		}
		else if (AppContext.databaseType == 2){
			String sequenceName = tableName.substring(tableName.indexOf("_") + 1) + "_attach";

			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach (#id_name#, attachment_name, locked_by, hidden)"
							+ "    SELECT #parent_id#, attachment_name, locked_by, hidden"
							+ "    FROM #table_name#_attach"
							+ "    WHERE attachment_id=#attachment_id#",
					new String[][]{
							{"#table_name#", tableName},
							{"#id_name#", idName},
							{"#attachment_id#", id},
							{"#parent_id#", parentId}
					});
			executionReturnedValue = executeInsertReturningId((short) 1, queryString, "SEQ_" + sequenceName, false);
		}

		return executionReturnedValue;
	}

	/**
	 * Copies the current contents of an attachment, given its id, to another attachment as its first revision.
	 * Attachments stored in the SMB file system are copied there as well.
	 */
	public int copyAttachmentContents(String tableName, String copiedAttachmentId, String attachmentId){

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying attachment contents of attachment " + attachmentId + "...");

		int dataId = -1;
		String queryString = null;

		if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 3){

			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach_data (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
							+ "    SELECT #copied_attachment_id#, attachment_data, date_submitted, size_data, author_id, '1', storage"
							+ "    FROM #table_name#_attach_data, #table_name#_attach_data_tag"
							+ "    WHERE #table_name#_attach_data.data_id = #table_name#_attach_data_tag.data_id"
							+ "    AND attachment_id=#attachment_id#"
							+ "    AND tag_id = 10",
					new String[][]{
							{"#table_name#", tableName},
							{"#attachment_id#", attachmentId},
							{"#copied_attachment_id#", copiedAttachmentId}
					});
			dataId = executeSQLQuery((short) 1, queryString, "data_id");
		}
		else if (AppContext.databaseType == 2){

			String sequenceName = tableName.substring(tableName.indexOf("_") + 1) + "_attach_data";
			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach_data (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
							+ "    SELECT #copied_attachment_id#, attachment_data, date_submitted, size_data, author_id, '1', storage"
							+ "    FROM #table_name#_attach_data, #table_name#_attach_data_tag"
							+ "    WHERE #table_name#_attach_data.data_id = #table_name#_attach_data_tag.data_id"
							+ "    AND attachment_id=#attachment_id#"
							+ "    AND tag_id = 10",
					new String[][]{
							{"#table_name#", tableName},
							{"#attachment_id#", attachmentId},
							{"#copied_attachment_id#", copiedAttachmentId}
					});
			dataId = executeInsertReturningId((short) 1, queryString, "SEQ_" + sequenceName, false);
		}

		if (dataId < 0) {
			ConnectionRecovery.showSqlAccessError();
			return -1;
		}

		// if attachments are stored in the SMB file system, they must be also copied there
		String currentRevision = "1";

		queryString = "SELECT attachment_name, revision, storage FROM #table_name#_attach, #table_name#_attach_data, #table_name#_attach_data_tag WHERE #table_name#_attach.attachment_id=#attachment_id# AND #table_name#_attach.attachment_id=#table_name#_attach_data.attachment_id AND #table_name#_attach_data.data_id=#table_name#_attach_data_tag.data_id AND #table_name#_attach_data_tag.tag_id=#current_timetag_id#".replaceAll("#current_timetag_id#", "10");
		queryString = CSqlUtils.computeStatement(
				queryString,
				new String[][]{
						{"#table_name#", tableName},
						{"#attachment_id#", attachmentId}
				});

		// retrieving attachment's location
		queryString = ServiceLocator.getSelectEngine().executeXmlQuery((short) 570, queryString, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><objects>", "</objects>");

		// building chunk document
		Document document = CXmlDocumentFactory.createXMLDoc(queryString);
		String attachmentName = CXmlDocumentFactory.getNodeStringValueFromXPath(document, "//object/@name");
		int revision = CXmlDocumentFactory.getNodeIntegerValueFromXPath(document, "//object/@revision");
		int attachmentLocationId = CXmlDocumentFactory.getNodeIntegerValueFromXPath(document, "//object/@storage");

		// copying in the SMB file system
		if (attachmentLocationId == 2){
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "downloading " + tableName + " attachment " + attachmentId + " from the SMB file system...");
			if (AppContext.smbFactory != null){
				int errorCode = 0;
				String originFile = ExportScope.attachmentFolder(tableName) + attachmentId + "_" + attachmentName + "_r" + revision;
				String targetFile = ExportScope.attachmentFolder(tableName) + copiedAttachmentId + "_" + attachmentName + "_r" + currentRevision;
				try {
					errorCode = AppContext.smbFactory.copyFile(originFile, targetFile);
					if (errorCode != 1){
						// copying failed
						return -1;
					}
				} catch (Exception e) {
					return -1;
				}
			}
			else{
				CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "Null samba factory!");
			}
		}

		// marking as latest revision
		if (ServiceLocator.getAttachmentManager().insertAttachmentTag(tableName, copiedAttachmentId, currentRevision, "10") <= 0) {
			ConnectionRecovery.showSqlAccessError();
			return -1;
		}

		// everything went OK
		return dataId;
	}

	// Streams the uploaded "file" part into the statement's first parameter, executes the statement and closes it.
	public int executeUploadStatement(PreparedStatement preparedStatement, HttpServletRequest request, int size) {

		int result = -1;
		InputStream inputStream = null;

		try {

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "executing prepared statement for uploading attachment...");
			Part attachmentPart = request.getPart("file");
			if (attachmentPart != null){
				String introString = attachmentPart.getHeader("content-disposition");
				try {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment name           : " + introString.substring(introString.indexOf("filename=\"")).split("\"")[1]);
				}
				catch (Exception e){
				}
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment size (passed)  : " + size);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment size (measured): " + attachmentPart.getSize());
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment type           : " + attachmentPart.getContentType());
			}

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting part's stream...");
			inputStream = attachmentPart.getInputStream();

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting stream's as binary...");
			preparedStatement.setBinaryStream(1, inputStream, attachmentPart.getSize());

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "executing prepared statement...");
			result = preparedStatement.executeUpdate();

		} catch (SQLException e) {

			result = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException !!!");
			CTraceUtils.trace((short) 1,
					AppContext.logLevel,
					true,
					"[thread utils  ]  ",
					"> CreateEngine: executeSQLPreparedStatement_API(PreparedStatement preparedStatement, HttpServletRequest request, int size)");

			// socket write error
			if (e.getMessage().indexOf("socket write error") >= 0 ||
					e.getMessage().indexOf("Connection reset by peer") >= 0)
			{
				CTraceUtils.trace((short) 1,
						AppContext.logLevel,
						true,
						"[thread utils  ]  ",
						"attachment not uploaded because it exceeds the limit set by the database server configuration > [check the database server]");
			}
			else if (e instanceof SQLIntegrityConstraintViolationException){
				CTraceUtils.trace((short) 1,
						AppContext.logLevel,
						true,
						"[thread utils  ]  ",
						"the item being edited very likely does not exist anymore");
			}
			else {
				e.printStackTrace();
				ConnectionRecovery.promptRestartOnSqlError();
			}

		} catch (Exception e) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();

		} finally {

			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					result = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
				}
			}

			if (preparedStatement != null){
				try{
					preparedStatement.close();
				}
				catch (SQLException e){
					result = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
				}
			}
		}

		return result;
	}

	public int uploadAttachment ( PreparedStatement preparedStatement, File file )
	{
		FileInputStream fis = null;
		
		int result = -1;
		
		try
		{
			CTraceUtils.trace ( (short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "executing prepared statement for uploading attachment..." );
			CTraceUtils.trace ( (short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment name: " + file.getName() );
			CTraceUtils.trace ( (short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment size: " + file.length() );
				
			fis = new FileInputStream(file);
		    
		    CTraceUtils.trace ( (short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting stream's as binary..." );
		    
		    CTraceUtils.trace ( (short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment size: " + fis.available() );
		    preparedStatement.setBinaryStream(1, fis, fis.available() );
		   
		    CTraceUtils.trace ( (short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "executing prepared statement..." );
		    
		    result = preparedStatement.executeUpdate();
		}
		catch (SQLException e) 
		{
		    CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException !!!" );
		    
		    CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "> CreateEngine: executeSQLPreparedStatement(PreparedStatement preparedStatement, File file)" );
		    
		    if ( e.getMessage().indexOf ( "socket write error" ) >= 0 || e.getMessage().indexOf ( "Connection reset by peer" ) >= 0 )
		    {
		    	ConnectionRecovery.showSqlSelectSmallerFileError();
		    	
		    	CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "file not uploaded because it exceeds the limit set by the database server configuration: " + file.length() + " > [check the database server]" );
		    	
		    	result = -1;
		    } else {
		    	if ( e instanceof SQLIntegrityConstraintViolationException )
		    	{
		    		CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore" );
		    		
		    		result = -1;
		    	}
		    	else
		    	{
		    		e.printStackTrace();
		    		
		    		ConnectionRecovery.promptRestartOnSqlError();
		    		
		    		result = -1;
		    	}
		    }
		}
		catch (Exception e) {
		    CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost" );
		    
		    e.printStackTrace();
		    
		    ConnectionRecovery.promptRestartOnSqlError();
		    
		    result = -1;
		}
		finally {
			
			if ( fis != null )
			{
				try {
					fis.close();
				} catch (IOException e) {
					CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					ConnectionRecovery.promptRestartOnSqlError();
					
					result = -1;
				}
			}
			
			if ( preparedStatement != null )
			{
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					ConnectionRecovery.promptRestartOnSqlError();
					
					result = -1;
				}
			}
			
		}
		
		return result;
	}
	
	public int uploadAttachmentPair ( PreparedStatement preparedStatement, File file1, File file2 )
	{
		FileInputStream fis = null;
		FileInputStream fis2 = null;
		
		int result = -1;
		
		try
		{
			CTraceUtils.trace ( (short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "executing prepared statement for uploading attachment..." );
				
			fis = new FileInputStream(file1);
		    preparedStatement.setBinaryStream(1, fis, fis.available() );
		    
		    fis2 = new FileInputStream(file2);
		    preparedStatement.setBinaryStream(2, fis2, fis2.available() );
		   
		    result = preparedStatement.executeUpdate();
		}
		catch (SQLException e) 
		{
		    CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException !!!" );
		    
		    CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "> CreateEngine: executeSQLPreparedStatement2(PreparedStatement preparedStatement, File file1, File file2)" );
		    
		    if ( e.getMessage().indexOf ( "socket write error" ) >= 0 || e.getMessage().indexOf ( "Connection reset by peer" ) >= 0 )
		    {
		    	ConnectionRecovery.showSqlSelectSmallerFileError();
		    	
		    	CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "file not uploaded because it exceeds the limit set by the database server configuration: " + file1.length() + "/" + file2.length() + " > [check the database server]" );
		    	
		    	result = -1;
		    } else {
		    	if ( e instanceof SQLIntegrityConstraintViolationException )
		    	{
		    		CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore" );
		    		
		    		result = -1;
		    	}
		    	else
		    	{
		    		e.printStackTrace();
		    		
		    		ConnectionRecovery.promptRestartOnSqlError();
		    		
		    		result = -1;
		    	}
		    }
		}
		catch (Exception e) {
		    CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost" );
		    
		    e.printStackTrace();
		    
		    ConnectionRecovery.promptRestartOnSqlError();
		    
		    result = -1;
		}
		finally {
			
			if ( fis != null )
			{
				try {
					fis.close();
				} catch (IOException e) {
					CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					ConnectionRecovery.promptRestartOnSqlError();
					
					result = -1;
				}
			}
			
			if ( fis2 != null )
			{
				try {
					fis2.close();
				} catch (IOException e) {
					CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					ConnectionRecovery.promptRestartOnSqlError();
					
					result = -1;
				}
			}
			
			if ( preparedStatement != null )
			{
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					ConnectionRecovery.promptRestartOnSqlError();
					
					result = -1;
				}
			}
			
		}
		
		return result;
	}
	
	public int insertSignature ( short version, String type, String id, String dateSubmitted, String userID, String userName, String shortPath, String parsedSHA1, File blobToken, String consentName, String empowermentNames, String details, String mediumPath, String adpMappings, File encToken )
	{
		int result = -1;
		
		CTraceUtils.trace ( (short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "creating signature on " + ExportScope.describeItem ( Short.parseShort ( type ), Integer.parseInt ( id ) ) + " ..." );
		
		String insert = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, ?, #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		String insert2 = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, '', #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		
		Connection c = null;
		PreparedStatement preparedStatement2TryCatchBlock = null;
		
		try 
		{
			String user_name = "'" + SqlEscaper.escape ( userName ) + "'";
			String title_name = "'" + SqlEscaper.escape ( shortPath ) + "'";
			String details2 = "'" + SqlEscaper.escape ( details ) + "'";
			String consent_name = "'" + SqlEscaper.escape ( consentName ) + "'";
			String usergroup_names = "'" + SqlEscaper.escape ( empowermentNames ) + "'";
			String text_token = "'" + SqlEscaper.escape ( parsedSHA1 ) + "'";
			
			String digest = "'" + SqlEscaper.escape ( adpMappings ) + "'";
			
			String revision = "'" + SqlEscaper.escape ( mediumPath ) + "'";
			
			userID = String.valueOf ( Integer.parseInt ( userID.trim() ) );
			
			if ( blobToken != null )
			{
				insert = CSqlUtils.computeStatement ( insert, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, AppContext.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = AppContext.connectionFactory.getConnection();
					
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert );
					
				result = uploadAttachmentPair ( preparedStatement2TryCatchBlock, blobToken, encToken );
			} else {
				insert2 = CSqlUtils.computeStatement ( insert2, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, AppContext.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = AppContext.connectionFactory.getConnection();
				
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert2 );
				
				result = uploadAttachment ( preparedStatement2TryCatchBlock, encToken );
			}
		} catch (Exception e) {
			
			CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Exception: " + e.getMessage() );
			
			AppContext.connectionFactory.freeConnection ( c );
			
			result = -1;
			
			return result;
		}
		
		AppContext.connectionFactory.freeConnection ( c );
		
		return result;
	}
	
	public int insertEncodedSignature ( short version, String type, String id, String dateSubmitted, String userID, String userName, String shortPath, String parsedSHA1, File blobToken, String consentName, String empowermentNames, String details, String mediumPath, String adpMappings, File encToken )
	{
		int result = -1;
		
		CTraceUtils.trace ( (short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "creating signature on " + ExportScope.describeItem ( Short.parseShort ( type ), Integer.parseInt ( id ) ) + " ..." );
		
		String insert = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, ?, #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		String insert2 = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, '', #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		
		Connection c = null;
		PreparedStatement preparedStatement2TryCatchBlock = null;
		
		try 
		{
			String user_name = "'" + SqlEscaper.escape ( userName ) + "'";
			String title_name = "'" + SqlEscaper.escape ( shortPath ) + "'";
			String details2 = "'" + SqlEscaper.escape ( details ) + "'";
			String consent_name = "'" + SqlEscaper.escape ( consentName ) + "'";
			String usergroup_names = "'" + SqlEscaper.escape ( empowermentNames ) + "'";
			// the text token is stored as a byte array string
			String text_token = "'" + SqlEscaper.escape ( CConversionUtils.byteArrayToByteArrayString ( ByteConverter.toBytes ( parsedSHA1 ) ) ) + "'";
			
			String digest = "'" + SqlEscaper.escape ( adpMappings ) + "'";
			
			String revision = "'" + SqlEscaper.escape ( mediumPath ) + "'";
			
			userID = String.valueOf ( Integer.parseInt ( userID.trim() ) );
			
			if ( blobToken != null )
			{
				insert = CSqlUtils.computeStatement ( insert, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, AppContext.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = AppContext.connectionFactory.getConnection();
					
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert );
					
				result = uploadAttachmentPair ( preparedStatement2TryCatchBlock, blobToken, encToken );
			} else {
				insert2 = CSqlUtils.computeStatement ( insert2, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, AppContext.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = AppContext.connectionFactory.getConnection();
				
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert2 );
				
				result = uploadAttachment ( preparedStatement2TryCatchBlock, encToken );
			}
		} catch (Exception e) {
			
			CTraceUtils.trace ( (short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Exception: " + e.getMessage() );
			
			AppContext.connectionFactory.freeConnection ( c );
			
			result = -1;
			
			return result;
		}
		
		AppContext.connectionFactory.freeConnection ( c );
		
		return result;
	}
}
