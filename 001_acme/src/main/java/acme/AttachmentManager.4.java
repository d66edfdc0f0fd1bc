package acme;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;

public class AttachmentManager implements ReportExportable {

    public int insertSqlReport(String id, String sqlreport_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting sql report " + sqlreport_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_sqlreport (sqlreport_name, folder_id) VALUES (#sqlreport_name#, #folder_id#)", new String[][]{
                    {"#sqlreport_name#", "'" + SqlEscaper.escape(sqlreport_name) + "'"},
                    {"#folder_id#", id}
                });

        int sqlReportId = executeSqlQuery((short) 1, stmt, "sqlreport_id");
        return sqlReportId;
    }

    public int insertSqlReportContent(String sqlReportId, String query, String rev) {
        String stmt = null;

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting sql report content for sql report " + sqlReportId + "...");

        Calendar calendar = CCalendarUtils.getTimezonedInstance();

        stmt = CSqlUtils.computeStatement("INSERT INTO table_sqlreport_data "
                + "(sqlreport_id, query, date_submitted, revision) "
                + "VALUES "
                + "(#sqlreport_id#, #query#, #date_submitted#, #revision#)", new String[][]{
                    {"#sqlreport_id#", sqlReportId},
                    {"#query#", "'" + SqlEscaper.escape(query) + "'"},
                    {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), GlobalSettings2.databaseType)},
                    {"#revision#", rev}
                });

        int sqlReportContentId = executeSqlQuery((short) 1, stmt, "data_id");
        return sqlReportContentId;
    }

    public int insertAsset(String id, String asset_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting asset " + asset_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_asset (asset_name, folder_id) VALUES (#asset_name#, #folder_id#)", new String[][]{
                    {"#asset_name#", "'" + SqlEscaper.escape(asset_name) + "'"},
                    {"#folder_id#", id}
                });

        int assetId = executeSqlQuery((short) 1, stmt, "asset_id");
        return assetId;
    }

    public int insertAssetContent(String assetId, String assetTypeId, String assetDescription, String cost, String costUnit, String rev) {
        String stmt = null;

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting asset content for asset " + assetId + "...");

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
                    {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), GlobalSettings2.databaseType)},
                    {"#revision#", rev}
                });

        int assetContentId = executeSqlQuery((short) 1, stmt, "data_id");
        return assetContentId;
    }

    public int insertGenericRequirement(String reqLink, String id) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting requirement " + reqLink + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_req_generic (folder_id, external_id) VALUES (#folder_id#, #external_id#)", new String[][]{
                    {"#external_id#", "'" + SqlEscaper.escape(reqLink) + "'"},
                    {"#folder_id#", id}
                });

        int requirementId = executeSqlQuery((short) 1, stmt, "requirement_id");
        return requirementId;
    }

    public int insertIntRequirement(String id, String requirement_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting requirement " + requirement_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_req_int (folder_id, requirement_name) VALUES (#folder_id#, #requirement_name#)", new String[][]{
                    {"#requirement_name#", "'" + SqlEscaper.escape(requirement_name) + "'"},
                    {"#folder_id#", id}
                });

        int requirementId = executeSqlQuery((short) 1, stmt, "requirement_id");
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
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting requirement content for requirement " + requirementId + "...");

        Calendar calendar = CCalendarUtils.getTimezonedInstance();

        if (GlobalSettings2.databaseType == 1 || GlobalSettings2.databaseType == 4 || GlobalSettings2.databaseType == 3) {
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
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), GlobalSettings2.databaseType)},
                        {"#revision#", rev},});
        } else if (GlobalSettings2.databaseType == 2) {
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
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), GlobalSettings2.databaseType)},
                        {"#revision#", rev},});
        } else {
            return -1;
        }

        int requirementContentId;

        if (GlobalSettings2.databaseType == 1 || GlobalSettings2.databaseType == 4 || GlobalSettings2.databaseType == 3) {
            requirementContentId = executeSqlQuery((short) 1, stmt, "data_id");
        } else {
            requirementContentId = executeInsertWithClob((short) 1, stmt, "data_id", CTextUtils.removeInvisibleCharacters(requirementDescription));
        }

        return requirementContentId;
    }

    public int insertSpecification(String id, String specification_name) {
        String stmt = null;

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting specification " + specification_name + " in folder " + id + "...");

        stmt = CSqlUtils.computeStatement(
                "INSERT INTO table_spec (folder_id, specification_name) VALUES (#folder_id#, #specification_name#)", new String[][]{
                    {"#specification_name#", "'" + SqlEscaper.escape(specification_name) + "'"},
                    {"#folder_id#", id}
                });

        int specificationId = executeSqlQuery((short) 1, stmt, "specification_id");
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
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting specification content for specification " + specificationId + "...");

        Calendar calendar = CCalendarUtils.getTimezonedInstance();

        if (GlobalSettings2.databaseType == 1 || GlobalSettings2.databaseType == 4 || GlobalSettings2.databaseType == 3) {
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
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), GlobalSettings2.databaseType)},
                        {"#revision#", rev},
                        {"#coverage#", coverage}
                    });
        } else if (GlobalSettings2.databaseType == 2) {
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
                        {"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), GlobalSettings2.databaseType)},
                        {"#revision#", rev},
                        {"#coverage#", coverage}
                    });
        } else {
            return -1;
        }

        int specificationContentId;

        if (GlobalSettings2.databaseType == 1 || GlobalSettings2.databaseType == 4 || GlobalSettings2.databaseType == 3) {
            specificationContentId = executeSqlQuery((short) 1, stmt, "data_id");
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
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting attribute " + name + "...");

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

        int intAttributeId = executeSqlQuery((short) 1, stmt, id_column);
        return intAttributeId;
    }

    public int insertTypedAttribute(String tableName, String name, String dynamic, String normalValue) {
        String stmt = null;

        String id_column = "";
        String name_column = "";
        String dynamic_column = "";
        String normal_value_column = "";

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting attribute " + name + "...");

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

        int intAttributeId = executeSqlQuery((short) 1, stmt, id_column);
        return intAttributeId;
    }

    public int insertBooleanParam(String tableName, String name) {
        String stmt = null;

        String id_column = "";
        String name_column = "";

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting param " + name + "...");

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

        int paramId = executeSqlQuery((short) 1, stmt, id_column);
        return paramId;
    }

    public int insertTypedParam(String tableName, String name, String normalValues, String invalidValues) {
        String stmt = null;

        String id_column = "";
        String name_column = "";
        String normal_values_column = "";
        String invalid_values_column = "";

        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting param " + name + "...");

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

        int paramId = executeSqlQuery((short) 1, stmt, id_column);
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
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting custom field " + name + "...");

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

        int paramId = executeSqlQuery((short) 1, stmt, id_column);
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
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting custom field " + name + "...");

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
            defaultValue_string = CSqlUtils.dateTime(defaultValue, GlobalSettings2.databaseType);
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

        int paramId = executeSqlQuery((short) 1, stmt, id_column);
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
                GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting custom field " + name + "...");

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

        int paramId = executeSqlQuery((short) 1, stmt, id_column);
        return paramId;
    }
}
