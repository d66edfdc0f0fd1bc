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
   * shortArrayBl entry is 2.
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
   * connector when flagBk is false, therefore still appears with an empty childs array. Every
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
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[-] calling getReqTree_API()...");
    // The access-right ids are copied into a new Vector and passed down. They matter only where an
    // access test reaches its third clause.
    rightIdArray = new Vector(ServiceRegistry.getGlobalEngine().getFolderAccessRights(3));
    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[-] folderAccessRights=" + rightIdArray);
    String SQL1_cond = "10";
    // ORDER_BY is declared outside the loop and never reset. Once a connector with shortArrayBl
    // entry 2 switches it to requirement_id order, every later connector keeps that order, even
    // when flagBk is false.
    String ORDER_BY = "ORDER BY folder_id, requirement_name";
    boolean first = false;
    // SQL1_cond is the literal "10" and this Vector always holds 10. Every access test in the
    // append methods therefore passes on its first clause, and rightIdArray is never consulted for
    // calls made from here.
    Vector folderAdministratorIdArray = new Vector();
    folderAdministratorIdArray.add(Integer.valueOf(10));
    tree.append("[");
    for (int requirementConnectorIndex = 0; requirementConnectorIndex < GlobalSettings2.requirementPropsAlt.nbConnectors; requirementConnectorIndex++) {
      short requirementConnectorType = RequirementFormatter.getConnectorType(requirementConnectorIndex);
      String requirementConnectorName = RequirementFormatter.getConnectorName(requirementConnectorIndex);
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[-] +------------------------------------------------+");
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[-] | Requirement connector #" + requirementConnectorIndex + ": " + requirementConnectorType + "/" + requirementConnectorName);
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[-] +------------------------------------------------+");
      // first starts false and is set after the first connector is opened, so a comma precedes
      // every connector node but the first: three connectors give [{…},{…},{…}].
      if (first) {
        tree.append(",");
      }
      // The connector node id is the index minus 1000, so index 2 gives -998, apart from the
      // folder ids above 13 written as root folders. Names are HTML-escaped first and then
      // JSON-escaped, so the client receives HTML entities inside a valid JSON string.
      tree.append("{\"type\":\"fl\",\"cType\":\"r\",\"cId\":" + requirementConnectorType + ",\"cIndex\":" + requirementConnectorIndex + ",\"cName\":\"" + CTextUtils.escapeJsonValue(HtmlEscaper.escapeHtml(requirementConnectorName)) + "\",\"id\":" + (requirementConnectorIndex - 1000) + ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlEscaper.escapeHtml(requirementConnectorName)) + "\",\"childs\":[");
      first = true;
      if (GlobalSettings2.shortArrayBl[requirementConnectorIndex] == 2) {
        ORDER_BY = "ORDER BY folder_id, requirement_id";
      }
      if (GlobalSettings2.flagBk) {
        // Cases 8, 10, 13 and 16 delegate to the connector's own builder, while 1 and 2 query the
        // local tables and walk the resulting maps.
        switch (GlobalSettings2.shortArrayBl[requirementConnectorIndex]) {
          case 8:
          case 10:
          case 13:
          case 16:
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting external requirement tree in main thread...");
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");
            appendConnectorTree(null, requirementConnectorIndex, requirementConnectorType, requirementConnectorName, tree);
            break;
          case 1:
            this.defectSeverity = 2;
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting requirement tree in main thread...");
            // Root folders are those whose parent column equals 3. The keys of the resulting
            // folders map are where the walk starts.
            folders = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "3"));
            folderReconciliation = queryMap((short) 1003, SQL3);
            requirements = queryMap((short) 1003, SQL4.replaceFirst("#sort_clause#", ORDER_BY));
            // connection maps requirement id to RequirementData, which supplies the status,
            // priority, coverage, risk, lock flag and scores written on each requirement node.
            connection = queryMap((short) 1032, SQL5.replaceAll("#condition_current_revision_reqint#", SqlEscaper.getCurrentRevisionCondition(SQL1_cond)));
            if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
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
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting generic requirement tree in main thread...");
            folders = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "3"));
            folderReconciliation = queryMap((short) 1003, SQL3);
            requirements = queryMap((short) 1003, SQL8);
            custom = queryMap((short) 1000, SQL9.replaceFirst("#sort_clause#", ORDER_BY));
            if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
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

  /**
   * Delegates the whole subtree to the object ServiceRegistry.getWim returns for this rank, which
   * appends directly into aTree. The call from buildTreeJson passes a null session.
   */
  public void appendConnectorTree(HttpSession aSession, int aConnectorRank, short aConnectorType, String aConnectorName, StringBuffer aTree) {
    ServiceRegistry.getWim(aConnectorRank).appendConnectorTree(aSession, aConnectorRank, aConnectorType, aConnectorName, aTree);
  }

  /**
   * Writes the root folders of a local connector as the first level under the connector node. A
   * folder is written only if its id is above 13, it is not intSettingC (the id the recycle-bin
   * node uses), it passes the access test and foldersRecon has an entry for it. A folder failing
   * any of these checks is dropped together with its whole subtree.
   */
  private void appendFolderChildren(HttpSession aSession, int aConnectorRank, short aConnectorType, String aConnectorName, Vector rightIdArray, HashMap folders, HashMap foldersRecon, HashMap requirements, HashMap connection, HashMap moreScopeLinks, StringBuffer tree, Vector folderAdministratorIdArray, String SQL1_cond) {
    boolean has_next_child = false;
    for (Iterator it = folders.keySet().iterator(); it.hasNext(); ) {
      int theFolderId = ((Integer) it.next()).intValue();
      if (theFolderId > 13 && theFolderId != GlobalSettings2.intSettingC && (folderAdministratorIdArray.contains(Integer.valueOf(10)) || SQL1_cond.equals("10") || rightIdArray.contains(Integer.valueOf(theFolderId)))) {
        CNameAndIdArrayDescriptor reconItem = (CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(theFolderId));
        if (reconItem != null) {
          CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + reconItem);
          // has_next_child records whether a sibling was already written at this level, so commas
          // go only between siblings.
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          tree.append("{\"type\":\"fl\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + theFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlEscaper.escapeHtml(reconItem.name)) + "\",\"childs\":[");
          appendFolderContents(aSession, aConnectorRank, aConnectorType, aConnectorName, rightIdArray, foldersRecon, requirements, connection, moreScopeLinks, theFolderId, reconItem, tree, folderAdministratorIdArray, SQL1_cond);
          tree.append("]}");
        }
      }
    }
    // The recycle-bin node is written only when a session holds right 2002. Its label comes from
    // the session's localization, and its contents are read through the same foldersRecon and
    // requirements maps as ordinary folders.
    if (aSession != null && ApiResponses.hasRight(aSession, 2002)) {
      if (has_next_child) {
        tree.append(",");
      }
      tree.append("{\"type\":\"rb\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + GlobalSettings2.intSettingC + ",\"name\":\"" + ((CLocalization) aSession.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");
      appendFolderContents(aSession, aConnectorRank, aConnectorType, aConnectorName, rightIdArray, foldersRecon, requirements, connection, moreScopeLinks, GlobalSettings2.intSettingC, (CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(GlobalSettings2.intSettingC)), tree, folderAdministratorIdArray, SQL1_cond);
      tree.append("]}");
    }
  }

  /**
   * Recursively writes one folder's children: first every permitted subfolder from folder.idArray,
   * each with its own contents, then the requirements filed under folderId. Because both loops
   * share has_next_child, a comma separates the last subfolder from the first requirement.
   * Recursion depth follows the folder hierarchy held in foldersRecon.
   */
  private void appendFolderContents(HttpSession aSession, int aConnectorRank, short aConnectorType, String aConnectorName, Vector rightIdArray, HashMap foldersRecon, HashMap requirements, HashMap connection, HashMap moreScopeLinks, int folderId, CNameAndIdArrayDescriptor folder, StringBuffer tree, Vector folderAdministratorIdArray, String SQL1_cond) {
    boolean has_next_child = false;
    if (folder != null && folder.idArray != null) {
      for (Iterator it = folder.idArray.iterator(); it.hasNext(); ) {
        int currentFolderId = ((Integer) it.next()).intValue();
        if (folderAdministratorIdArray.contains(Integer.valueOf(10)) || SQL1_cond.equals("10") || rightIdArray.contains(Integer.valueOf(currentFolderId))) {
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          tree.append("{\"type\":\"fl\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + currentFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlEscaper.escapeHtml(((CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(currentFolderId))).name)) + "\",\"childs\":[");
          CNameAndIdArrayDescriptor reconItem = (CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(currentFolderId));
          if (reconItem != null) {
            appendFolderContents(aSession, aConnectorRank, aConnectorType, aConnectorName, rightIdArray, foldersRecon, requirements, connection, moreScopeLinks, currentFolderId, reconItem, tree, folderAdministratorIdArray, SQL1_cond);
          }
          tree.append("]}");
        }
      }
    }
    // requirements is keyed by folder id, so a folder with no entry gets no requirement nodes.
    CNameAndIdArrayDescriptor folderItem = (CNameAndIdArrayDescriptor) requirements.get(Integer.valueOf(folderId));
    if (folderItem != null) {
      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + folderItem);
      for (Iterator it = folderItem.idArray.iterator(); it.hasNext(); ) {
        int currentRequirementId = ((Integer) it.next()).intValue();
        RequirementData reqItem = (RequirementData) connection.get(Integer.valueOf(currentRequirementId));
        // A requirement listed in the folder but absent from connection, for example filtered out
        // by SQL5's revision condition, is skipped with only a trace and uses no comma.
        if (reqItem == null) CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered requirement data " + currentRequirementId); else {
          CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         requirement: " + reqItem);
          CIdArrayDescriptor scopeArray = (CIdArrayDescriptor) moreScopeLinks.get(Integer.valueOf(currentRequirementId));
          // A requirement with no links gets the literal []. Otherwise the list's toString is
          // written unquoted, which for a java.util list of Integers is already a JSON array such
          // as [4, 9].
          String specOrTestIdArray = scopeArray == null ? "[]" : scopeArray.idArray.toString();
          CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         specifications or tests: " + scopeArray);
          // Coverage is passed in the nbDef slot, so it reappears as n1 and, multiplied by the
          // priority weight, as pcn1.
          Object[] scopeProps = countRequirementLinks(reqItem.priority, reqItem.coverage, scopeArray);
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          short sc = 0;
          // qual follows the configured scoring type: smartScore for SMART, investScore for INVEST
          // and 0 for any other setting.
          if (GlobalSettings2.applicationPropsAlt.requirementScoringType.equals("SMART")) sc = reqItem.smartScore; else if (GlobalSettings2.applicationPropsAlt.requirementScoringType.equals("INVEST")) sc = reqItem.investScore;
          // nbR is always 1 because each node is one requirement. nbS and nbT come from
          // countRequirementLinks, so at most one of them is non-zero.
          tree.append("{\"type\":\"r\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + currentRequirementId + ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlEscaper.escapeHtml(reqItem.name)) + "\",\"status\":" + reqItem.status + ",\"priority\":" + reqItem.priority + ",\"risk\":" + reqItem.risk + ",\"qual\":" + sc + ",\"freeze\":" + reqItem.locked + ",\"nbR\":" + 1 + ",\"nbS\":" + scopeProps[0] + ",\"nbT\":" + scopeProps[1] + ",\"pn1\":" + scopeProps[2] + ",\"pcn1\":" + scopeProps[3] + ",\"n1\":" + scopeProps[4] + ",\"ST\":" + specOrTestIdArray + "}");
        }
      }
    }
  }

  /**
   * Generic counterpart of appendFolderChildren with the same above-13 and access checks. It does
   * not exclude intSettingC and never writes a recycle-bin node. Its folder nodes use the key cid
   * and omit cIndex, unlike the nodes appendFolderChildren writes.
   */
  private void appendGenericFolderChildren(HttpSession aSession, int aConnectorRank, short aConnectorType, String aConnectorName, Vector rightIdArray, HashMap folders, HashMap foldersRecon, HashMap requirements, HashMap custom, HashMap moreScopeLinks, StringBuffer tree, Vector folderAdministratorIdArray, String SQL1_cond) {
    boolean has_next_child = false;
    for (Iterator it = folders.keySet().iterator(); it.hasNext(); ) {
      int theFolderId = ((Integer) it.next()).intValue();
      if (theFolderId > 13 && (folderAdministratorIdArray.contains(Integer.valueOf(10)) || SQL1_cond.equals("10") || rightIdArray.contains(Integer.valueOf(theFolderId)))) {
        CNameAndIdArrayDescriptor reconItem = (CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(theFolderId));
        if (reconItem != null) {
          CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + reconItem);
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          tree.append("{\"type\":\"fl\",\"cid\":" + aConnectorType + ",\"id\":" + theFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlEscaper.escapeHtml(reconItem.name)) + "\",\"childs\":[");
          appendGenericFolderContents(aSession, aConnectorRank, aConnectorType, aConnectorName, rightIdArray, foldersRecon, requirements, custom, moreScopeLinks, theFolderId, reconItem, tree, folderAdministratorIdArray, SQL1_cond);
          tree.append("]}");
        }
      }
    }
  }

  /**
   * Same two-phase walk as appendFolderContents, subfolders first and then requirements, over the
   * generic maps. Requirements are looked up in custom instead of connection and are given fixed
   * attribute values.
   */
  private void appendGenericFolderContents(HttpSession aSession, int aConnectorRank, short aConnectorType, String aConnectorName, Vector rightIdArray, HashMap foldersRecon, HashMap requirements, HashMap custom, HashMap moreScopeLinks, int folderId, CNameAndIdArrayDescriptor folder, StringBuffer tree, Vector folderAdministratorIdArray, String SQL1_cond) {
    boolean has_next_child = false;
    if (folder != null && folder.idArray != null) {
      for (Iterator it = folder.idArray.iterator(); it.hasNext(); ) {
        int currentFolderId = ((Integer) it.next()).intValue();
        if (folderAdministratorIdArray.contains(Integer.valueOf(10)) || SQL1_cond.equals("10") || rightIdArray.contains(Integer.valueOf(currentFolderId))) {
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          tree.append("{\"type\":\"fl\",\"cid\":" + aConnectorType + ",\"id\":" + currentFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(HtmlEscaper.escapeHtml(((CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(currentFolderId))).name)) + "\",\"childs\":[");
          CNameAndIdArrayDescriptor reconItem = (CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(currentFolderId));
          if (reconItem != null) {
            appendGenericFolderContents(aSession, aConnectorRank, aConnectorType, aConnectorName, rightIdArray, foldersRecon, requirements, custom, moreScopeLinks, currentFolderId, reconItem, tree, folderAdministratorIdArray, SQL1_cond);
          }
          tree.append("]}");
        }
      }
    }
    CNameAndIdArrayDescriptor folderItem = (CNameAndIdArrayDescriptor) requirements.get(Integer.valueOf(folderId));
    if (folderItem != null) {
      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + folderItem);
      for (Iterator it = folderItem.idArray.iterator(); it.hasNext(); ) {
        int currentRequirementId = ((Integer) it.next()).intValue();
        CIdDescriptor reqItem = (CIdDescriptor) custom.get(Integer.valueOf(currentRequirementId));
        if (reqItem == null) CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered requirement data " + currentRequirementId); else {
          CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         requirement: " + reqItem);
          CIdArrayDescriptor scopeArray = (CIdArrayDescriptor) moreScopeLinks.get(Integer.valueOf(currentRequirementId));
          String specOrTestIdArray = scopeArray == null ? "[]" : scopeArray.idArray.toString();
          CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         specifications or tests: " + scopeArray);
          ArrayList scoreFieldValues = new ArrayList();
          int nbDefects = 0;
          // Coverage is all or nothing: 100 when the requirement has at least one link, else 0.
          // With three linked tests and specifications off, countRequirementLinks returns nbT 3,
          // n1 100 and pcn1 equal to 100 times the weight for priority 20.
          if (scopeArray != null && scopeArray.idArray.size() > 0) nbDefects = 100;
          Object[] scopeProps = countRequirementLinks((short) 20, (short) nbDefects, scopeArray);
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          // Status and priority are fixed at 20, risk at 50 and freeze at 0, and no qual key is
          // written. The name is the custom entry's id wrapped in braces, for example {17}.
          tree.append("{\"type\":\"r\",\"cId\":" + aConnectorType + ",\"id\":" + currentRequirementId + ",\"name\":\"{" + reqItem.id + "}\",\"status\":" + 20 + ",\"priority\":" + 20 + ",\"risk\":" + 50 + ",\"freeze\":" + 0 + ",\"nbR\":" + 1 + ",\"nbS\":" + scopeProps[0] + ",\"nbT\":" + scopeProps[1] + ",\"pn1\":" + scopeProps[2] + ",\"pcn1\":" + scopeProps[3] + ",\"n1\":" + scopeProps[4] + ",\"ST\":" + specOrTestIdArray + "}");
        }
      }
    }
  }

  // Returns {nbSpecifications, nbTests, priority weight, weighted coverage, coverage}
  public static Object[] countRequirementLinks(short rp, short nbDef, CIdArrayDescriptor scopeArray) {
    // A null scopeArray or idArray leaves both counts at 0. Otherwise all ids count as
    // specifications when the lifecycle flag is on and as tests when it is off, never split
    // between the two.
    int nbSpecifications = 0;
    int nbTests = 0;
    if (scopeArray != null && scopeArray.idArray != null && GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
      nbSpecifications = scopeArray == null ? 0 : scopeArray.idArray.size();
    } else if (scopeArray != null && scopeArray.idArray != null) {
      nbTests = scopeArray.idArray.size();
    }

    // The weight comes from RequirementFormatter for the given priority and is fetched again on
    // the next line for the weighted coverage.
    long priorityWeight = RequirementFormatter.getPriorityCoverageWeight(rp);
    // The array holds boxed Integer, Integer, Long, Double and Short values in that order. Callers
    // concatenate them into JSON, so the weighted coverage prints with a decimal: nbDef 100 with a
    // weight of 3 gives 300.0.
    Object[] scopeProps = new Object[]{nbSpecifications, nbTests, priorityWeight, (double) nbDef * RequirementFormatter.getPriorityCoverageWeight(rp), nbDef};
    return scopeProps;
  }
}
