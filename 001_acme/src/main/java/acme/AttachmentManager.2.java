package acme;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Vector;

public class AttachmentManager implements ReportExportable {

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
                GlobalSettings2.logLevel,true,
                "[thread utils  ]  ",
                "inserting timetag " +
                (String)GlobalSettings2.timetagNames.get(Integer.parseInt(tagId)) +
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
        return executeSqlQuery((short) 1, statement, null, true, true);
    }

    //   -   Handlers

    public int linkSut(String recordId,
                       String tagId) {
        return tagData("table_sut", recordId, tagId);
    }

    public int linkRequirement(String recordId,
                               String tagId) {
        return tagData("table_req_int", recordId, tagId);
    }

    public int linkSpec(String recordId,
                        String tagId) {
        return tagData("table_spec", recordId, tagId);
    }

    public int linkTest(String recordId,
                        String tagId) {
        return tagData("table_test", recordId, tagId);
    }

    public int linkDefect(String recordId,
                          String tagId) {
        return tagData("table_def_int", recordId, tagId);
    }

    public int linkExpl(String recordId,
                        String tagId) {
        return tagData("table_expl", recordId, tagId);
    }

    public int linkSqlReport(String recordId,
                             String tagId) {
        return tagData("table_sqlreport", recordId, tagId);
    }

    public int linkAsset(String recordId,
                         String tagId) {
        return tagData("table_asset", recordId, tagId);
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
                GlobalSettings2.logLevel,true,
                "[thread utils  ]  ",
                "moving timetag LATEST to data_id="+dataId+" for "+idFieldName+"="+recordId+"...");

        //   Clear the LATEST timetag of this identity.
        ServiceRegistry.getDjService().clearLatestTimetag(tableName, idFieldName, recordId);
        
        //   Mark the data record with the LATEST timetag.
        return tagData(tableName, dataId, "10");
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
                GlobalSettings2.logLevel,true,
                "[thread utils  ]  ",
                "moving timetag LATEST to data_id="+dataId+" for case_id="+caseId+"...");

        //   Clear the LATEST timetag of this case.
        ServiceRegistry.getDjService().clearCaseLatestTimetag(caseId);
        
        //   Mark the data record with the LATEST timetag.
        return tagData("table_case", dataId, "10");
    }

    public int moveRcaseTimetag(String rcaseId, String dataId) {

        //   Trace
        CTraceUtils.trace((short) 3,
                GlobalSettings2.logLevel,true,
                "[thread utils  ]  ",
                "moving timetag LATEST to data_id="+dataId+" for rcase_id="+rcaseId+"...");

        //   Clear the LATEST timetag of this rcase.
        ServiceRegistry.getDjService().clearRcaseLatestTimetag(rcaseId);
        
        //   Mark the data record with the LATEST timetag.
        return tagData("table_rcase", dataId, "10");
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
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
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
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, targetFieldsValue, targetFieldName, false)}
                    }
                );
                
                Vector statements = new Vector();
                statements.add(statement);
                insert_result = executeSqlBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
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
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, targetFieldsValue, targetFieldName, false)}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement2);
                insert_result = executeSqlBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
                }
            }
            return targetFieldsValue.size();
        }
        else {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
            int insert_result = -1;
            if (targetFieldsValue.size() > 0) {
            Vector statements = new Vector();

            //   Apply a different insert statement based on the database type
                if (GlobalSettings2.databaseType != 1 && GlobalSettings2.databaseType != 4) {
                    if (GlobalSettings2.databaseType == 2) {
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
                    else if (GlobalSettings2.databaseType == 3) {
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
                insert_result = executeSqlBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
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
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, targetFieldsValue, targetFieldName, false)}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement);
                insert_result = executeSqlBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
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
            CTraceUtils.trace((short) 3,GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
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
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, targetFieldsValue, targetFieldName, false)},
                        {"#index_field_name#", indexFieldName},
                        {"#index_field_value#", indexFieldValue}
                    }
                );
                Vector statements = new Vector();
                statements.add(statement);
                insert_result = executeSqlBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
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
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, targetFieldsValue, targetFieldName, false)},
                        {"#index_field_name#", indexFieldName},
                        {"#index_field_value#", indexFieldValue}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement2);
                insert_result = executeSqlBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
                }
            }
            return targetFieldsValue.size();
        }
        else {
            CTraceUtils.trace((short) 3,GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add external "+targetFieldName+"="+targetFieldsValue+" to "+referenceFieldName+"="+referenceFieldValue+"...");
            int insert_result = -1;
            if (targetFieldsValue.size() > 0) {
            Vector statements = new Vector();

            //   Apply a different insert statement based on the database type
                if (GlobalSettings2.databaseType != 1 && GlobalSettings2.databaseType != 4) {
                    if (GlobalSettings2.databaseType == 2) {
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
                    else if (GlobalSettings2.databaseType == 3) {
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
                insert_result = executeSqlBatch((short) 2, statements);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "insert result = " + insert_result);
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
                        {"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, targetFieldsValue, targetFieldName, false)},
                        {"#index_field_name#", indexFieldName},
                        {"#index_field_value#", indexFieldValue}
                    }
                );
                Vector statements2 = new Vector();
                statements2.add(statement);
                insert_result = executeSqlBatch((short) 2, statements2);
                if (insert_result != targetFieldsValue.size()) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "tag result = " + insert_result);
                }
            }
            return targetFieldsValue.size();
        }
    }

}
