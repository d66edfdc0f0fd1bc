/*
 * Builds the requirement tree as one JSON string: a top-level array with one node per requirement
 * connector, each filled either by delegating to a connector-specific builder or by querying
 * folder, requirement and link tables into maps and walking them. buildTreeJson runs the queries
 * once per connector and hands the maps to appendFolderChildren or appendGenericFolderChildren.
 * Those write the root folders and call the recursive content writers for subfolders and
 * requirements. All writers append to one shared StringBuffer, so the bracket and comma order of
 * every append must line up. countRequirementLinks turns each requirement's link list into the
 * counters and coverage figures on requirement nodes.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * The SQL constants carry #…# placeholders that are filled with String.replaceFirst or replaceAll
 * before querying. Those methods treat $ and backslash in the replacement text as special, so
 * inserted conditions must not contain them unescaped.
 */
public class RequirementTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {
  /**
   * Self-join pairing each folder with its child folders, where B's parent column equals A's id;
   * the LEFT JOIN keeps leaf folders with a null child. The result, read by folder id as
   * CNameAndIdArrayDescriptor, becomes foldersRecon, whose name and idArray drive the recursion.
   */
  private static final String SQL3 = "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name";
  /**
   * Lists requirements per folder. #sort_clause# receives ORDER_BY, which sets the order in which
   * requirements appear under each folder, because the resulting map is read by folder id.
   */
  private static final String SQL4 = "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder WHERE table_req_int.folder_id=table_folder.folder_id #sort_clause#";
  /**
   * WHERE 1=1 gives the substituted revision condition a clause to extend. Requirements it filters
   * out are absent from the connection map and are skipped when the tree is written.
   */
  private static final String SQL5 = "SELECT table_req_int.requirement_id, requirement_name, status, priority, coverage, risk, locked, smart, invest, type FROM table_req_int, table_req_int_data, table_req_int_data_tag WHERE 1=1 #condition_current_revision_reqint#";
  /**
   * Only one of SQL6 and SQL7 runs per connector, chosen by isSpecificationInLifecycleEnabled.
   * countRequirementLinks checks the same flag to count the returned ids as specifications or as
   * tests.
   */
  private static final String SQL6 = "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE conn_index=#conn_index# #condition_current_link_req_spec# ORDER BY requirement_id, specification_id";
  private static final String SQL7 = "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE 1=1 AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id";
  /**
   * Feeds the requirements map, from folder id to requirement ids, for connectors whose
   * requirementConnectorTypes entry is 2.
   */
  private static final String SQL8 = "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id FROM table_req_generic, table_folder WHERE table_req_generic.folder_id=table_folder.folder_id #sort_clause#";
  /**
   * Feeds the custom map read in appendGenericFolderContents, whose id value is written, wrapped
   * in braces, as each generic requirement's name.
   */
  private static final String SQL9 = "SELECT requirement_id, external_id FROM table_req_generic ORDER BY external_id DESC";
  private int treeDepth;
  private int limit;
  private short defectSeverity;

  /**
   * Produces the whole tree in one pass over the connectors. Each connector node is opened here
   * and always closed at the end of the loop body. A connector whose mode matches no case, or any
   * connector when connectorsLoaded is false, therefore still appears with an empty childs array. Every
   * session passed down from here is null, so the recycle-bin node in appendFolderChildren is
   * never written on this path.
   */
  public String buildTreeJson() {
    StringBuffer tree = new StringBuffer();
    HashMap folders = null;
    HashMap requirements = null;
    HashMap connection = null;
    HashMap moreScopeLinks = null;
    HashMap custom = null;
    Vector rightIdArray = null;
    HashMap folderReconciliation = null;
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[-] calling getReqTree_API()...");
    // The access-right ids are copied into a new Vector and passed down. They matter only where an
    // access test reaches its third clause.
    rightIdArray = new Vector(ServiceLocator.getSelectEngine().getFolderAccessRights(3));
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[-] folderAccessRights=" + rightIdArray);
    String SQL1_cond = "10";
    // ORDER_BY is declared outside the loop and reset for each connector. Only a connector with
    // requirementConnectorTypes entry 2 switches it to requirement_id order.
    String ORDER_BY = "ORDER BY folder_id, requirement_name";
    boolean first = false;
    // SQL1_cond is the literal "10" and this Vector always holds 10. Every access test in the
    // append methods therefore passes on its first clause, and rightIdArray is never consulted for
    // calls made from here.
    Vector folderAdministratorIdArray = new Vector();
    folderAdministratorIdArray.add(Integer.valueOf(10));
    tree.append("[");
    for (int requirementConnectorIndex = 0; requirementConnectorIndex < AppContext.requirementPropsAlt.nbConnectors; requirementConnectorIndex++) {
      short requirementConnectorType = RequirementFormatter.getConnectorType(requirementConnectorIndex);
      String requirementConnectorName = RequirementFormatter.getConnectorName(requirementConnectorIndex);
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[-] +------------------------------------------------+");
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[-] | Requirement connector #" + requirementConnectorIndex + ": " + requirementConnectorType + "/" + requirementConnectorName);
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[-] +------------------------------------------------+");
      // first starts false and is set after the first connector is opened, so a comma precedes
      // every connector node but the first: three connectors give [{…},{…},{…}].
      if (first) {
        tree.append(",");
      }
      // The connector node id is the index minus 1000, so index 2 gives -998, apart from the
      // folder ids above 13 written as root folders. Names are HTML-escaped first and then
      // JSON-escaped, so the client receives HTML entities inside a valid JSON string.
      tree.append("{\"type\":\"fl\",\"cType\":\"r\",\"cId\":" + requirementConnectorType + ",\"cIndex\":" + requirementConnectorIndex + ",\"cName\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(requirementConnectorName)) + "\",\"id\":" + (requirementConnectorIndex - 1000) + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(requirementConnectorName)) + "\",\"childs\":[");
      first = true;
      ORDER_BY = "ORDER BY folder_id, requirement_name";
      if (AppContext.requirementConnectorTypes[requirementConnectorIndex] == 2) {
        ORDER_BY = "ORDER BY folder_id, requirement_id";
      }
      if (AppContext.connectorsLoaded) {
        // Cases 8, 10, 13 and 16 delegate to the connector's own builder, while 1 and 2 query the
        // local tables and walk the resulting maps.
        switch (AppContext.requirementConnectorTypes[requirementConnectorIndex]) {
          case 8:
          case 10:
          case 13:
          case 16:
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting external requirement tree in main thread...");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");
            appendConnectorTree(null, requirementConnectorIndex, requirementConnectorType, requirementConnectorName, tree);
            break;
          case 1:
            this.defectSeverity = 2;
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting requirement tree in main thread...");
            // Root folders are those whose parent column equals 3. The keys of the resulting
            // folders map are where the walk starts.
            folders = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "3"));
            folderReconciliation = queryMap((short) 1003, SQL3);
            requirements = queryMap((short) 1003, SQL4.replaceFirst("#sort_clause#", ORDER_BY));
            // connection maps requirement id to RequirementData, which supplies the status,
            // priority, coverage, risk, lock flag and scores written on each requirement node.
            connection = queryMap((short) 1032, SQL5.replaceAll("#condition_current_revision_reqint#", SqlEscaper.requirementRevisionCondition(SQL1_cond)));
            if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
              // The connector index is substituted into conn_index, so only this connector's links
              // are loaded. Maps from the previous connector are replaced, not merged.
              moreScopeLinks = queryMap((short) 1002, SQL6.replaceAll("#condition_current_link_req_spec#", SqlEscaper.getCurrentSpecificationLinkCondition(SQL1_cond)).replaceFirst("#conn_index#", "" + requirementConnectorIndex));
            } else {
              moreScopeLinks = queryMap((short) 1002, SQL7.replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition(SQL1_cond)).replaceFirst("#conn_index#", "" + requirementConnectorIndex));
            }
            // Every map passed here was rebuilt for this connector just above, so the walk sees
            // only this connector's data.
            appendFolderChildren(null, requirementConnectorIndex, requirementConnectorType, requirementConnectorName, rightIdArray, folders, folderReconciliation, requirements, connection, moreScopeLinks, tree, folderAdministratorIdArray, SQL1_cond);
            break;
          case 2:
            this.defectSeverity = 1;
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting generic requirement tree in main thread...");
            folders = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "3"));
            folderReconciliation = queryMap((short) 1003, SQL3);
            requirements = queryMap((short) 1003, SQL8.replaceFirst("#sort_clause#", ORDER_BY));
            custom = queryMap((short) 1000, SQL9);
            if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
              moreScopeLinks = queryMap((short) 1002, SQL6.replaceAll("#condition_current_link_req_spec#", SqlEscaper.getCurrentSpecificationLinkCondition(SQL1_cond)).replaceFirst("#conn_index#", "" + requirementConnectorIndex));
            } else {
              moreScopeLinks = queryMap((short) 1002, SQL7.replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition(SQL1_cond)).replaceFirst("#conn_index#", "" + requirementConnectorIndex));
            }
            // Generic requirements have no per-requirement data map. custom takes connection's
            // place and supplies only the id shown as the name.
            appendGenericFolderChildren(null, requirementConnectorIndex, requirementConnectorType, requirementConnectorName, rightIdArray, folders, folderReconciliation, requirements, custom, moreScopeLinks, tree, folderAdministratorIdArray, SQL1_cond);
            break;
        }
      }
      // Closes the connector node opened above, whichever branch ran.
      tree.append("]}");
    }
    tree.append("]");
    return tree.toString();
  }
}
