package acme;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * database helpers inserting rows and copying campaign session and schedule rows
 * 
 */
public class AttachmentManager implements ReportExportable {
    public int insertAiPurchase(String userId, String purchaseDate, String licenseKey, String packageId, String packageName, long nbCredits, long creditsBefore, long creditsAfter) {
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name# (#field1_name#, #field2_name#, #field3_name#, #field4_name#, #field5_name#, #field6_name#, #field7_name#, #field8_name#) VALUES (#field1_value#, #field2_value#, #field3_value#, #field4_value#, #field5_value#, #field6_value#, #field7_value#, #field8_value#)", new String[][] {{"#table_name#", SqlEscaper.escape("table_ai_purchase")},{"#field1_name#", "user_id"},{"#field2_name#", "date_purchase"},{"#field3_name#", "license_key"},{"#field4_name#", "package_id"},{"#field5_name#", "package_name"},{"#field6_name#", "nb_credits"},{"#field7_name#", "credits_before"},{"#field8_name#", "credits_after"},{"#field1_value#", sqlNumber(userId)},{"#field2_value#", "'" + SqlEscaper.escape(purchaseDate) + "'"},{"#field3_value#", "'" + SqlEscaper.escape(licenseKey) + "'"},{"#field4_value#", "'" + SqlEscaper.escape(packageId) + "'"},{"#field5_value#", "'" + SqlEscaper.escape(packageName) + "'"},{"#field6_value#", "" + nbCredits},{"#field7_value#", "" + creditsBefore},{"#field8_value#", "" + creditsAfter}});
        return executeInsert((short) 1, statement, "ai_purchase_id");
    }

    /**
     * inserts the ai credit row
     * @param credits the value stored in the credits column
     */
    public int insertAiCredit(String credits) {
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name# (#field1_name#, #field2_name#) VALUES (#field1_value#, #field2_value#)", new String[][] {{"#table_name#", SqlEscaper.escape("table_ai_credit")},{"#field1_name#", "ai_credit_id"},{"#field2_name#", "credits"},{"#field1_value#", "1"},{"#field2_value#", "'" + SqlEscaper.escape(credits) + "'"}});
        return executeInsert((short) 1, statement, "ai_credit_id");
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying entry from " + tableName + " with id " + sourceId + " to " + targetId + "...");
        return this.executeInsert((short) 1, "INSERT INTO " + tableName + "(" + sqlRequestClause + ") SELECT " + sqlRequestClause.replace(idSeedName, "'" + targetId + "'") + " FROM " + tableName + " WHERE " + idSeedName + " = " + sourceId, null);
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying entry from " + tableName + " with id " + sourceId + " to " + targetId + "...");
        return this.executeInsert((short) 1, "INSERT INTO " + tableName + "(" + sqlRequestClause + ") SELECT " + sqlRequestClause.replace(idSeedName, "'" + targetId + "'").replace(nameSeedName, nameSeedReplacement) + " FROM " + tableName + " WHERE " + idSeedName + " = " + sourceId, null);
    }

    public int copyEntryWithSeeds(String tableName, String sqlRequestClause, String idSeedName, int sourceId, Hashtable seedsAndReplacements, String fieldWhereToInsert) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying entry from " + tableName + " with id " + sourceId + "...");
        String selectStatement = "SELECT " + sqlRequestClause;
        for (String seed : (Set<String>) seedsAndReplacements.keySet()) {
            selectStatement = selectStatement.replace(seed, (CharSequence) seedsAndReplacements.get(seed));
        }
        return this.executeInsert((short) 1, "INSERT INTO " + tableName + "(" + sqlRequestClause + ") " + selectStatement + " FROM " + tableName + " WHERE " + idSeedName + " = " + sourceId, fieldWhereToInsert);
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying campaign session details from " + sourceId + "...");
        int targetId = ServiceRegistry.getGfService().copyEntryWithSeeds("table_sess", "user_id, campaign_id, sut_id, campaign_session_name, campaign_session_startDate, campaign_session_stopDate, campaign_session_status, schedule_id, introduction, conclusion, on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick, locked, context", "campaign_session_id", sourceId, seedsAndReplacements, "campaign_session_id");
        if (targetId == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying agents from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntryReplacing("table_sess_agent_status", "campaign_session_id, agent_id, campaign_session_agent_status", "campaign_session_id", sourceId, targetId, "campaign_session_agent_status", "1");
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionConfigurations(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying configuration from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_conf", "campaign_session_id, conf_id, category_id", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionBooleanAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying boolean attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_attr_boolean", "campaign_session_id, test_id, attr_boolean_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionIntegerAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying integer attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_attr_integer", "campaign_session_id, test_id, attr_integer_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionStringAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying string attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_attr_string", "campaign_session_id, test_id, attr_string_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionBooleanParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying boolean params from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_param_boolean", "campaign_session_id, param_boolean_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionIntegerParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying integer params from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_param_integer", "campaign_session_id, param_integer_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionStringParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying string params from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_param_string", "campaign_session_id, param_string_id, value", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionAssets(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying assets from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_asset", "campaign_session_id, asset_id", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copySessionCcEmails(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying ccemails from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sess_ccemails", "campaign_session_id, user_id", "campaign_session_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyTestDefects(int sourceCampaign, int targetCampaign, int targetTestInstance, Vector resultIdsToImport) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying test defects from " + sourceCampaign + " to " + targetCampaign + " (instance " + targetTestInstance + ")...");
        int result = executeInsert((short) 1, ("INSERT INTO table_test_exec_def (defect_id, test_exec_id, conn_index) SELECT DISTINCT table_test_exec_def.defect_id, dst_exec.test_exec_id, table_test_exec_def.conn_index FROM table_test_exec_def, table_test_exec src_exec, table_test_exec dst_exec WHERE src_exec.campaign_session_id=#source_campaign_session_id# AND src_exec.test_exec_id=table_test_exec_def.test_exec_id AND dst_exec.campaign_session_id=#destination_campaign_session_id# AND dst_exec.instance_id=#target_instance_id# AND dst_exec.test_id=src_exec.test_id AND src_exec.test_id IN (     SELECT table_case.test_id     FROM table_exec, table_instance, table_case     WHERE table_exec.campaign_session_id=#source_campaign_session_id#     AND table_exec.instance_id=table_instance.instance_id     AND instance_index=0     AND table_exec.case_id=table_case.case_id     AND #results_to_keep#     )").replaceAll("#source_campaign_session_id#", "" + sourceCampaign).replaceFirst("#destination_campaign_session_id#", "" + targetCampaign).replaceFirst("#target_instance_id#", "" + targetTestInstance).replaceFirst("#results_to_keep#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType,
                resultIdsToImport, "testcase_exec_result")), null);
        
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying schedule details from " + sourceId + "...");
        int targetId = ServiceRegistry.getGfService().copyEntryWithSeeds("table_sch", "user_id, campaign_id, sut_id, schedule_name, schedule_description, schedule_nextStartDate, schedule_enabled, schedule_every, schedule_at, on_parent_failed, on_parent_unknown, monitoring_id, monitoring_conf_id, pick", "schedule_id", sourceId, seedsAndReplacements, "schedule_id");
        if (targetId == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return targetId;
    }

    public int copyScheduleConfigurations(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying configuration from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_conf", "schedule_id, conf_id, category_id", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleBooleanAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying boolean attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_attr_boolean", "schedule_id, test_id, attr_boolean_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleIntegerAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying integer attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_attr_integer", "schedule_id, test_id, attr_integer_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleStringAttributes(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying string attributes from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_attr_string", "schedule_id, test_id, attr_string_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleBooleanParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying boolean params from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_param_boolean", "schedule_id, param_boolean_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleIntegerParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying integer params from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_param_integer", "schedule_id, param_integer_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleStringParams(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying string params from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_param_string", "schedule_id, param_string_id, value", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
            return -1;
        }
        return result;
    }

    public int copyScheduleCcEmails(int sourceId, int targetId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying ccemails from " + sourceId + " to " + targetId + "...");
        int result = ServiceRegistry.getGfService().copyEntry("table_sch_ccemails", "schedule_id, user_id", "schedule_id", sourceId, targetId);
        if (result == -1) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't copy entry in table...");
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting tree filter " + filterDescription + "...");
        String statement = CSqlUtils.computeStatement("INSERT INTO table_filter_tree (filter_description, filter_data, tree_type, scope, usergroup_id, user_id) VALUES (#filter_description#, #filter_data#, #tree_type#, #scope#, #usergroup_id#, #user_id#)", new String[][] {{"#filter_description#", "'" + SqlEscaper.escape(filterDescription) + "'"},{"#filter_data#", "'" + SqlEscaper.escape(filterData) + "'"},{"#tree_type#", sqlNumber(treeType)},{"#scope#", sqlNumber(scope)},{"#usergroup_id#", sqlNumber(userGroupId)},{"#user_id#", sqlNumber(userId)}});
        return executeInsert((short) 1, statement, "filter_id");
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting timetag " + tagName + "...");
        Calendar now = CCalendarUtils.getTimezonedInstance();
        String statement = CSqlUtils.computeStatement("INSERT INTO table_tag (tag_name, creation_date, submitter_id) VALUES (#tag_name#, #creation_date#, #submitter_id#)", new String[][] {{"#tag_name#", "'" + SqlEscaper.escape(tagName) + "'"},{"#creation_date#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(now), GlobalSettings2.databaseType)},{"#submitter_id#", sqlNumber(userId)}});
        return executeInsert((short) 1, statement, "tag_id");
    }

    /**
     * applies the given tag to every content and link row carrying the latest tag
     * 
     * @param tagId
     *            the id of the tag to apply
     * @return true if successful, false otherwise
     */
    public boolean applyTagToLatest(String tagId) {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "applying timetag " + tagId + " to all the latest contents and links...");
        // for each tagged table, duplicates the rows carrying the latest tag (id 10) with the given tag
        String[][] tableToTagArray = {{"table_sut_data_tag", "data_id"},{"table_req_int_data_tag", "data_id"},{"table_spec_data_tag", "data_id"},{"table_test_data_tag", "data_id"},{"table_case_data_tag", "data_id"},{"table_rcase_data_tag", "data_id"},{"table_def_int_data_tag", "data_id"},{"table_expl_data_tag", "data_id"},{"table_sqlreport_data_tag", "data_id"},{"table_asset_data_tag", "data_id"},{"table_camp_attach_data_tag", "data_id"},{"table_case_attach_data_tag", "data_id"},{"table_exec_attach_data_tag", "data_id"},{"table_category_attach_data_tag", "data_id"},{"table_company_attach_data_tag", "data_id"},{"table_def_int_attach_data_tag", "data_id"},{"table_expl_attach_data_tag", "data_id"},{"table_folder_attach_data_tag", "data_id"},{"table_project_attach_data_tag", "data_id"},{"table_req_int_attach_data_tag", "data_id"},{"table_sess_attach_data_tag", "data_id"},{"table_spec_attach_data_tag", "data_id"},{"table_sprint_attach_data_tag", "data_id"},{"table_sut_attach_data_tag", "data_id"},{"table_task_attach_data_tag", "data_id"},{"table_test_attach_data_tag", "data_id"},{"table_asset_attach_data_tag", "data_id"},{"table_sut_req_tag", "link_id"},{"table_req_spec_tag", "link_id"},{"table_req_test_tag", "link_id"},{"table_spec_test_tag", "link_id"},{"table_req_req_tag", "link_id"},{"table_spec_spec_tag", "link_id"},{"table_test_asset_tag", "link_id"},{"table_sess_asset_tag", "link_id"}};
        String statement;
        for (String[] element : tableToTagArray) {
            statement = CSqlUtils.computeStatement("INSERT INTO #table_name# (#field_name#, tag_id) SELECT #field_name#, #tag_id# FROM #table_name# WHERE tag_id=#latest_tag_id#", new String[][] { {"#table_name#", element[0]},{"#field_name#", element[1]},{"#tag_id#", sqlNumber(tagId)},{"#latest_tag_id#", "10"} });
            if (executeInsert((short) 1, statement, null) < 0) {
                CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't apply timetag " + tagId + " on " + element[0]);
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting timetag " + (String) GlobalSettings2.tagNames.get(Integer.valueOf(Integer.parseInt(tagId))) + " to the attachment " + currentAttachmentId + " revision " + revisionNumber + "...");
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name#_attach_data_tag (data_id, tag_id) SELECT data_id, #tag_id# FROM #table_name#_attach_data WHERE attachment_id=#attachment_id# AND revision=#revision#", new String[][] { {"#table_name#", tableName}, {"#attachment_id#", sqlNumber(currentAttachmentId)}, {"#revision#", sqlNumber(revisionNumber)}, {"#tag_id#", sqlNumber(tagId)}});
        return executeInsert((short) 1, statement, null);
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
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting timetag " + (String) GlobalSettings2.tagNames.get(Integer.valueOf(Integer.parseInt(tagId))) + " to data_id=" + dataId + " on " + tableName + "...");
        String statement = CSqlUtils.computeStatement("INSERT INTO #table_name#_data_tag (data_id, tag_id) VALUES (#data_id#, #tag_id#)", new String[][] { {"#table_name#", tableName}, {"#data_id#", sqlNumber(dataId)}, {"#tag_id#", sqlNumber(tagId)}});
        return executeInsert((short) 1, statement, null);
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
}
