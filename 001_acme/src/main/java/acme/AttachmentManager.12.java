package acme;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes test results, defect links, statistics and channel, page and content rows. Each SQL text
 * is picked by GlobalSettings2.shortSettingBh: 1 and 4 take the MySQL-style form, 2 the Oracle
 * form and 3 the UNION ALL form.
 */
public class AttachmentManager implements ReportExportable {

  // List of test results and comments
  public int insertTestcaseResults(int sessionId, Vector caseIds, HashMap caseMessages, int instanceId, short result, long timestamp) {

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting some testcase results and comments on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + "...");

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
    if (GlobalSettings2.shortSettingBh == 1 || GlobalSettings2.shortSettingBh == 4) {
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
                                GlobalSettings2.shortSettingBh) ;
    }
    // multiple statement for Oracle (with a separator)
    else if (GlobalSettings2.shortSettingBh == 2) {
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
                                GlobalSettings2.shortSettingBh) ;
    }
    // multiple statement joined with UNION ALL (with a separator)
    else if (GlobalSettings2.shortSettingBh == 3) {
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
                                GlobalSettings2.shortSettingBh) ;
    }

    // If shortSettingBh matches none of the branches, querysList is still the empty Vector created
    // above when it is passed here.
    return executeStatements((short) 2, querysList);
  }

  // Generic results
  public int insertTestResultsOnAllInstances(int sessionId, Vector testIds, short result, long timestamp) {

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting some test results on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");

    if (testIds.size() == 0) {
      return 1 ;
    }

    // The inner query crosses the campaign's tests with every instance of the session, and
    // DISTINCT drops repeated pairs. With 3 matching tests and 2 instances this inserts 6 rows.
    return executeStatementFlagged((short) 1,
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
                                  new String[][] { { "#campaign_session_id#", "" + sessionId}, { "#test_exec_result#", "" + result }, { "#timestamp#", "" + timestamp}, { "#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, testIds, "test_id", false) }
                                  }
      ),
      null,
      false
    );
  }

  // Generic results
  public int insertTestResultsOnInstance(int sessionId, Vector testIds, short result, long timestamp, int instanceId) {

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting some test results on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + " on instance " + instanceId + "...");

    if (testIds.size() == 0) {
      return 1 ;
    }

    // Same as the all-instances variant, except only the test ids are distinct and the given
    // instance id is written on every row. With 3 tests that is 3 rows.
    return executeStatementFlagged((short) 1,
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
                                  new String[][] { { "#campaign_session_id#", "" + sessionId}, { "#test_exec_result#", "" + result }, { "#timestamp#", "" + timestamp}, { "#instance_id#", "" + instanceId}, { "#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, testIds, "test_id", false) }
                                  }
      ),
      null,
      false
    );
  }

  // Generic results
  public int insertTestResultsForAgents(int sessionId, Vector testIds, Vector agentIds, short result, long timestamp) {

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting some test results on campaign session " + sessionId + " to " + CUtils.resultToString(result) + " at " + timestamp + " on all instances...");

    if (testIds.size() == 0) {
      return 1 ;
    }

    // Like the all-instances insert, but the agent_id IN clause narrows the rows. The agent vector
    // is not checked for emptiness the way the test vector is.
    return executeStatementFlagged((short) 1,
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
                                  new String[][] { { "#campaign_session_id#", "" + sessionId}, { "#test_exec_result#", "" + result }, { "#timestamp#", "" + timestamp}, { "#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, testIds, "test_id", false) }, { "#agent_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, agentIds, "agent_id", false) }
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

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying defects from test " + previousTestId + " instance " + instanceId + " to new test execution " + newTestId + "...");

    // All three ids are reduced to plain numeric text before being inlined into SQL. A non-numeric
    // id throws NumberFormatException before any statement runs.
    previousTestId = numericLiteral(previousTestId) ;
    instanceId = numericLiteral(instanceId) ;
    newTestId = numericLiteral(newTestId) ;

    // MySQL-style queries
    if (GlobalSettings2.shortSettingBh == 1 || GlobalSettings2.shortSettingBh == 4) {
      // INSERT IGNORE skips rows that already exist, so copying twice does not duplicate links.
      return executeStatementFlagged((short) 1,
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
    if (GlobalSettings2.shortSettingBh == 2) {
      // MERGE with WHEN NOT MATCHED gives Oracle the same skip-existing behaviour as INSERT
      // IGNORE.
      return executeStatementFlagged((short) 1,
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
    if (GlobalSettings2.shortSettingBh == 3) {
      Vector testIds = new Vector() ;
      // This form lists defects through the service layer instead of a subselect, so the ids go
      // back into single-element vectors.
      testIds.add(Integer.valueOf(Integer.parseInt(previousTestId))) ;

      Vector instanceIds = new Vector() ;
      instanceIds.add(Integer.valueOf(Integer.parseInt(instanceId))) ;

      int resultCodes = 0 ;
      int nbConnectors = GlobalSettings2.bugTrackingPropsAlt.nbConnectors ;
      for (int i = 0 ; i < nbConnectors ; i++) {
        int connIndex = i ;

        // The result is XML whose "object" children each carry an "id" attribute holding a defect
        // id.
        Node tmpNode = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSuService().getTestDefectsXml(testIds, instanceIds)).getFirstChild() ;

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
          resultCodes += executeStatementsFlagged((short) 2,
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
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "copying defects from test " + previousTestId + " instances " + instanceIds + " to new test execution " + newTestId + "...");

    // The instance ids go into the IN clause as a vector, so only the two scalar ids need
    // normalising here.
    previousTestId = numericLiteral(previousTestId) ;
    newTestId = numericLiteral(newTestId) ;

    // MySQL-style queries
    if (GlobalSettings2.shortSettingBh == 1 || GlobalSettings2.shortSettingBh == 4) {
      return executeStatementFlagged((short) 1,
        CSqlUtils.computeStatement("INSERT IGNORE INTO table_test_exec_def (" +
                                      "    SELECT defect_id, '#test_exec_id#' AS test_exec_id, conn_index" +
                                      "    FROM table_test_exec, table_test_exec_def" +
                                      "    WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id" +
                                      "    AND test_id=#test_id#" +
                                      "    AND #instance_ids#" +
                                    " )",
                                    new String[][] { { "#test_id#", previousTestId }, { "#instance_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, instanceIds, "instance_id", false) }, { "#test_exec_id#", newTestId }
                                    }
        ),
        null,
        false
      );
    }

    // Oracle queries
    if (GlobalSettings2.shortSettingBh == 2) {
      return executeStatementFlagged((short) 1,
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
                                    new String[][] { { "#test_id#", previousTestId }, { "#instance_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, instanceIds, "instance_id", false) }, { "#test_exec_id#", newTestId }
                                    }
        ),
        null,
        false
      );
    }

    // UNION ALL based queries
    if (GlobalSettings2.shortSettingBh == 3) {
      Vector testIds = new Vector() ;
      testIds.add(Integer.valueOf(Integer.parseInt(previousTestId))) ;

      int resultCodes = 0 ;
      int nbConnectors = GlobalSettings2.bugTrackingPropsAlt.nbConnectors ;
      for (int i = 0 ; i < nbConnectors ; i++) {
        int connIndex = i ;

        // All given instances are passed at once, so defects from every instance are merged into
        // one batch per connector.
        Node tmpNode = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getSuService().getTestDefectsXml(testIds, instanceIds)).getFirstChild() ;

        Vector defectIds = new Vector() ;
        NodeList objNodes = CXmlDocumentFactory.getNodeObjListFromXPath(tmpNode, "object") ;
        for (int j = 0 ; j < objNodes.getLength() ; j++) {
          Node objNode = objNodes.item(j) ;
          defectIds.add(Integer.valueOf(Integer.parseInt(objNode.getAttributes().getNamedItem("id").getNodeValue()))) ;
        }

        // Insert defects
        if (defectIds.size() > 0) {
          resultCodes += executeStatementsFlagged((short) 2,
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

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting defect container stats for folder " + parentId + "...");

    // The date is formatted per dialect by CSqlUtils.dateTime. Stat is the only free text, and it
    // is escaped and quoted.
    return executeStatement((short) 1, CSqlUtils.computeStatement(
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
      new String[][] { { "#conn_index#", "" + connIndex }, { "#type#", "" + type }, { "#folder_id#", "" + parentId }, { "#date_submitted#", CSqlUtils.dateTime(dateSubmitted, GlobalSettings2.shortSettingBh) }, { "#stat#", "'" + SqlEscaper.escape(stat) + "'" }
      }
    ), "entry_id") ;
  }

  public int insertSutContainerStats(short type, int parentId, String dateSubmitted, String stat) {

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting SUT container stats for type " + type + " source=" + parentId + "...");

    // This mirrors insertDefectContainerStats without a connector index. The source id goes into
    // the "id" column.
    return executeStatement((short) 1, CSqlUtils.computeStatement(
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
      new String[][] { { "#type#", "" + type }, { "#id#", "" + parentId }, { "#date_submitted#", CSqlUtils.dateTime(dateSubmitted, GlobalSettings2.shortSettingBh) }, { "#stat#", "'" + SqlEscaper.escape(stat) + "'" }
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

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "linking defects (" + type + ") " + id + " to SUTs " + values + "...");

    // When deleteFirst is true, a failed delete aborts with -1 before any insert. When it is
    // false, existing links are kept and only new pairs are added.
    if (deleteFirst && ServiceRegistry.getDjService().deleteDefectSuts(type, id) == -1) {
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't delete defect suts...");
      return -1 ;
    }

    // The id is parsed only when there is something to link. An empty list therefore never fails
    // on a non-numeric id and ends with 0.
    if (values.size() > 0) {
      id = numericLiteral(id) ;
    }

    if (values.size() > 0) {
      // MySQL-style queries
      if (GlobalSettings2.shortSettingBh == 1 || GlobalSettings2.shortSettingBh == 4) {
        // The type is fixed before expansion and the defect id is constant per row. Each SUT id
        // adds one tuple, and rows that already exist are ignored.
        return executeStatements((short) 2,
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
      if (GlobalSettings2.shortSettingBh == 2) {
        // Oracle gets one MERGE per SUT id instead of a single batched statement.
        int result = 0 ;
        for (int i = 0 ; i < values.size() ; i++) {
          int tmpResult = executeStatement((short) 1,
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
      if (GlobalSettings2.shortSettingBh == 3) {
        Vector defectIds = new Vector() ;
        defectIds.add(Integer.valueOf(Integer.parseInt(id))) ;
        Vector types = new Vector() ;
        types.add(Integer.valueOf(type)) ;

        // The UNION ALL insert below has no duplicate skipping, unlike INSERT IGNORE and MERGE.
        // This call runs before it with the same vectors, and its result is not checked.
        ServiceRegistry.getDjService().removeExistingDefectSuts(types, defectIds, values) ;

        return executeStatements((short) 2,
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

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "linking defects " + id + " to exploratory sessions " + values + "...");

    // Same delete-then-insert contract as the SUT links, scoped to one connector index.
    if (deleteFirst && ServiceRegistry.getDjService().deleteDefectExploratorySessions(connIndex, id) == -1) {
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't delete defect exploratory sessions...");
      return -1 ;
    }

    if (values.size() > 0) {
      // As with the SUT links, the id is parsed only when values is non-empty.
      id = numericLiteral(id) ;
    }

    if (values.size() > 0) {
      // MySQL-style queries
      if (GlobalSettings2.shortSettingBh == 1 || GlobalSettings2.shortSettingBh == 4) {
        return executeStatements((short) 2,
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
      if (GlobalSettings2.shortSettingBh == 2) {
        int result = 0 ;
        for (int i = 0 ; i < values.size() ; i++) {
          // One MERGE per exploratory session id. The connector index is substituted into each
          // statement.
          int tmpResult = executeStatement((short) 1,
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
      if (GlobalSettings2.shortSettingBh == 3) {
        Vector defectIds = new Vector() ;
        defectIds.add(Integer.valueOf(Integer.parseInt(id))) ;

        // Runs before the plain UNION ALL insert, which does not skip duplicates. Its result is
        // not checked.
        ServiceRegistry.getDjService().removeExistingDefectExploratorySessions(connIndex, defectIds, values) ;

        return executeStatements((short) 2,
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

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting channel " + channelName + "...");

    return executeStatement((short) 1, CSqlUtils.computeStatement(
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

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting page " + pageName + "...");

    return executeStatement((short) 1, CSqlUtils.computeStatement(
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

    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting content " + contentName + "...");

    return executeStatement((short) 1, CSqlUtils.computeStatement(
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

}
