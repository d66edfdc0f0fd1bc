package acme;

import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xapiserver.RightsUtils;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SpecificationTreeBuilder implements PresetValues,
    ReportExportable, ReportQueries, ShortSamples,
    IConstants, IConstantsResults {

  private int primaryId;
  private int secondaryId;
  private short primaryType;
  private short secondaryType;

  // ---------------------------------------------------------------------------
  // Tree builders
  // ---------------------------------------------------------------------------

  private void appendFolderAndSqlReports(HttpSession session,
      Vector folderAccessRights,
      HashMap appContents,
      HashMap linkContents,
      HashMap linkTexts,
      int folderId,
      CNameAndIdArrayDescriptor cnadFolder,
      StringBuffer sbf,
      Vector team_ids,
      String user_id) {
    CNameAndIdArrayDescriptor cnadChild = null;
    CNameDescriptor cndReport = null;
    int nodeId = -1;
    boolean first = false;
    // sub-folders first
    if (cnadFolder != null && cnadFolder.idArray != null) {
      for (Integer subFolderId : (ArrayList<Integer>) cnadFolder.idArray) {
        int subFolderIdInt = subFolderId.intValue();
        if (team_ids.contains(10) || user_id.equals("10")
            || folderAccessRights.contains(subFolderIdInt)) {
          if (first) {
            sbf.append(",");
          } else {
            first = true;
          }
          sbf.append("{");
          sbf.append("\"type\":\"fl\"");
          sbf.append(", \"id\":").append(subFolderIdInt);
          sbf
              .append(",\"name\":\"")
              .append(CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(
              ((CNameAndIdArrayDescriptor) appContents.get(subFolderIdInt)).name))).append("\"");
          sbf.append(",\"childs\":[");
          CNameAndIdArrayDescriptor subFolder = (CNameAndIdArrayDescriptor) appContents.get(subFolderIdInt);
          if (subFolder != null) {
            appendFolderAndSqlReports(session, folderAccessRights, appContents, linkContents, linkTexts,
                subFolderIdInt, subFolder, sbf, team_ids, user_id);
          }
          sbf.append("]");
          sbf.append("}");
        }
      }
    }
    // then the sql reports of the folder
    cnadChild = (CNameAndIdArrayDescriptor) linkContents.get(folderId);
    if (cnadChild != null) {
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
          "      folder: " + cnadChild);
      for (Integer reportId : (ArrayList<Integer>) cnadChild.idArray) {
        nodeId = reportId;
        cndReport = (CNameDescriptor) linkTexts.get(nodeId);
        if (cndReport == null) {
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
              "missing or filtered sqlReport data " + nodeId);
          continue;
        } else {
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
              "         sqlReport: " + cndReport);
          if (first) {
            sbf.append(",");
          } else {
            first = true;
          }
          sbf.append("{");
          sbf.append("\"type\":\"sr\"");
          sbf.append(",\"id\":").append(nodeId);
          sbf
              .append(",\"name\":\"")
              .append(CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(cndReport.name))).append("\"");
          sbf.append("}");
        }
      }
    }
  }

  public String getDocumentTreeJson(HttpSession session, String filterSettings) {
    StringBuffer sbf = new StringBuffer();

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
        "[" + session.getId() + "] calling getDocumentTree_API()...");

    // Parse filter properties (text, frozen status, last modification)
    String op_plain_text = "";
    String value_plain_text = "";
    Vector value_freeze_status = new Vector();
    Vector op_last_modified = new Vector();
    Vector value_last_modified = new Vector();
    StringBuffer strBufFieldName = null;
    StringBuffer strBufOp = null;
    StringBuffer strBufValue = null;
    String remainingString = filterSettings.trim();
    while (remainingString != null && remainingString.length() > 0) {
      strBufFieldName = new StringBuffer();
      strBufOp = new StringBuffer();
      strBufValue = new StringBuffer();
      remainingString = SqlFilterBuilder.parseExpressionParts(remainingString,
          strBufFieldName, strBufOp, strBufValue);
      String fieldName = strBufFieldName.toString();
      String op = strBufOp.toString();
      String value = strBufValue.toString();
      if (fieldName.equalsIgnoreCase("plain_text")) {
        op_plain_text = op;
        value_plain_text = value;
      } else if (fieldName.equalsIgnoreCase("freeze_status")) {
        value_freeze_status.addAll(CConversionUtils
            .delimitedStringToIntegerVector(value));
      } else if (fieldName.equalsIgnoreCase("last_modified")) {
        op_last_modified.add(op);
        value_last_modified.add(value);
      } else {
        System.err.println("invalid fieldName: " + fieldName);
      }
    }

    // Get root folders access rights
    Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
    CTraceUtils
        .trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId()
            + "] folderAccessRights=" + folderAccessRights);

    // Get team id
    Vector team_ids = (Vector) session.getAttribute("filtered_team_ids");
    if (team_ids == null || team_ids.isEmpty()) {
      team_ids = (Vector) session.getAttribute("team_ids");
    }
    String user_id = (String) session.getAttribute("user_id");

    String sort = "ORDER BY folder_id, attachment_name";

    HashMap map_rootFolderId = null;
    HashMap map_folderId_folderDatas = null;
    HashMap map_folderId_folderChildsId = null;
    HashMap map_folderId_docId_docDatas = null;
    // query #1 : (root folder) Id and datas
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
        "getting document tree in main thread...");

    if (team_ids.contains(10) || user_id.equals("10")) {
      map_rootFolderId =
          queryMap((short) 1001,
              "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name"
                  .replaceFirst("#root_folder_id#", "11"));
    } else {
      map_rootFolderId =
          queryMap((short) 1001,
              "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name"
                  .replaceFirst("#root_folder_id#", "11")
                  .replaceFirst(
                      "#folder_ids#",
                      CConversionUtils.splitVectorIntegerToMultipleInClause(
                          AppContext.databaseType,
                          folderAccessRights,
                          "folder_id",
                          false)));
    }
    // query #2 : all folders and their child folder Ids
    map_folderId_folderDatas =
        queryMap((short) 1003,
            "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

    // Conditions to get docid - docname
    StringBuffer sbfFilter = new StringBuffer();
    if (value_plain_text.length() > 0
        && op_plain_text.equalsIgnoreCase("CONTAINS")) {
      sbfFilter.append("AND (attachment_name LIKE '%"
          + CTextUtils.escapeStringForDatabase(value_plain_text) + "%')\n");
    }
    if (value_freeze_status.size() > 0) {
      SqlFilterBuilder.appendStringInClause(sbfFilter, "locked",
          value_freeze_status);
    }
    String filter = sbfFilter.toString();
    String query1 =
        "SELECT attachment_id, attachment_name, locked_by, user_name, locked FROM table_folder_attach LEFT JOIN table_user ON table_folder_attach.locked_by = table_user.user_id WHERE 1=1 #filter# "
            .replaceFirst("#filter#", filter);
    String query2 =
        "SELECT attachment_id FROM table_folder_attach LEFT JOIN table_user ON table_folder_attach.locked_by = table_user.user_id WHERE 1=1 #filter# "
            .replaceFirst("#filter#", filter);

    // query #3 : document Ids per folder
    map_folderId_folderChildsId =
        queryMap((short) 1003,
            "SELECT table_folder.folder_id, table_folder.folder_name, attachment_id, attachment_name FROM table_folder_attach, table_folder WHERE table_folder_attach.folder_id=table_folder.folder_id #sort_clause#"
                .replaceFirst("#sort_clause#", sort));

    // query #4 : (document) datas, filtered
    map_folderId_docId_docDatas =
            queryMap((short) 1040, query1);

    boolean filterLastModified = (value_last_modified.size() > 0);
    HashMap filter_docId_lastChange = new HashMap();
    if (filterLastModified) {
      query2 =
          "SELECT attachment_id, MAX(date_submitted) FROM (#subQuery#) _doc, table_change WHERE table_change.type=30 AND _doc.attachment_id=table_change.id GROUP BY attachment_id"
              .replaceFirst("#subQuery#", query2);
      filter_docId_lastChange = QueryService.getInstance().queryMapIdDate(query2);
    }

    // Remove the documents whose last change doesn't match the filter
    if (filterLastModified) {
      Iterator it = map_folderId_docId_docDatas.entrySet().iterator();
      Map.Entry pageEntry;
      while (it.hasNext()) {
        pageEntry = (Map.Entry)it.next();

        boolean filtered = false;
        String tmpDate = (String) filter_docId_lastChange.get(pageEntry.getKey());
        if (tmpDate != null) {
          Calendar pageCal = CCalendarUtils.stringToCalendar(tmpDate);
          for (int index=0; index<op_last_modified.size(); index++) {
            if (((String)op_last_modified.get(index)).equalsIgnoreCase("EQUALS"))  {
              if (pageCal.compareTo(CCalendarUtils.stringToCalendar((String)value_last_modified.get(index), false)) != 0) {
                it.remove();
                filtered = true;
                break;
              }
            } else if (((String)op_last_modified.get(index)).equalsIgnoreCase("DIFFERS"))  {
              if (pageCal.compareTo(CCalendarUtils.stringToCalendar((String)value_last_modified.get(index), false)) == 0) {
                it.remove();
                filtered = true;
                break;
              }
            } else if (((String)op_last_modified.get(index)).equalsIgnoreCase("GREATER"))  {
              if (pageCal.compareTo(CCalendarUtils.stringToCalendar((String)value_last_modified.get(index), false)) <= 0) {
                it.remove();
                filtered = true;
                break;
              }
            } else if (((String)op_last_modified.get(index)).equalsIgnoreCase("LOWER"))  {
              if (pageCal.compareTo(CCalendarUtils.stringToCalendar((String)value_last_modified.get(index), false)) >= 0) {
                it.remove();
                filtered = true;
                break;
              }
            } else if (((String)op_last_modified.get(index)).equalsIgnoreCase("BETWEEN"))  {
              String[] tmpdates = ((String)value_last_modified.get(index)).split(",");
              Calendar cal1 = CCalendarUtils.stringToCalendar(tmpdates[0], false);
              Calendar cal2 = CCalendarUtils.stringToCalendar(tmpdates[1], false);
              if (pageCal.compareTo(cal1) <= 0 || pageCal.compareTo(cal2) >= 0) {
                it.remove();
                filtered = true;
                break;
              }
            }
          }
        } else {
          it.remove();
        }
      }
    }

    appendRootTree(session,
        folderAccessRights,
        map_rootFolderId,
        map_folderId_folderDatas,
        map_folderId_folderChildsId,
        map_folderId_docId_docDatas,
        sbf,
        team_ids,
        user_id);

    return sbf.toString();
  }

  private void appendRootTree(HttpSession session,
      Vector folderAccessRights,
      HashMap rootContents,
      HashMap appContents,
      HashMap linkContents,
      HashMap linkTexts,
      StringBuffer sbf,
      Vector team_ids,
      String user_id) {
    CNameAndIdArrayDescriptor cnadFolder = null;
    Integer intFolderInt = null;
    int folderId = -1;
    boolean append_comma = false;
    sbf.append("[");
    Iterator iterRoot = rootContents.keySet().iterator();
    // for each folder in table_folder,
    // display the tree under the category folder
    while (iterRoot.hasNext()) {
      intFolderInt = (Integer) iterRoot.next();
      folderId = intFolderInt.intValue();
      if (folderId <= 13) {
        continue;
      }
      // Skip Recycle Bin
      if (folderId == AppContext.recycleBinFolderId) {
        continue;
      }
      if (!(team_ids.contains(10) || user_id.equals("10"))
          && !folderAccessRights.contains(folderId)) {
        continue;
      }
      cnadFolder = (CNameAndIdArrayDescriptor) appContents.get(folderId);
      if (cnadFolder != null) {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
            "   rootFolder: " + cnadFolder);
        if (append_comma) {
          sbf.append(",");
        } else {
          append_comma = true;
        }
        sbf.append("{");
        sbf.append("\"type\":\"fl\"");
        sbf.append(",\"id\":").append(folderId);
        sbf
            .append(",\"name\":\"")
            .append(CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(cnadFolder.name))).append("\"");
        sbf.append(",\"childs\":[");
        appendFolderAndDocuments(session,
            folderAccessRights,
            appContents,
            linkContents,
            linkTexts,
            folderId,
            cnadFolder,
            sbf,
            team_ids,
            user_id);
        sbf.append("]");
        sbf.append("}");
      }
    }

    // Append Recycle Bin
    if (session != null) {
      if (RightsUtils.isAllowed(session, 2011)) {
        folderId = AppContext.recycleBinFolderId;
        if (append_comma) {
          sbf.append(",");
        }
        sbf.append("{");
        sbf.append("\"type\":\"rb\"");
        sbf.append(",\"id\":").append(folderId);
        sbf.append(",\"name\":\"").append(
            ((CLocalization) (session
                .getAttribute("localization")))
                .getTerm("label.Recycle_bin")).append("\"");
        sbf.append(",\"childs\":[");
        appendFolderAndDocuments(session,
            folderAccessRights,
            appContents,
            linkContents,
            linkTexts,
            folderId,
            (CNameAndIdArrayDescriptor) appContents
            .get(Integer.valueOf(AppContext.recycleBinFolderId)),
            sbf,
            team_ids,
            user_id);
        sbf.append("]");
        sbf.append("}");
      }
    }
    sbf.append("]");
  }

  private void appendFolderAndDocuments(HttpSession session,
      Vector folderAccessRights,
      HashMap appContents,
      HashMap linkContents,
      HashMap linkTexts,
      int folderId,
      CNameAndIdArrayDescriptor cnadFolder,
      StringBuffer sbf,
      Vector team_ids,
      String user_id) {
    CNameAndIdArrayDescriptor cnadChild = null;
    DocumentDescriptor cnraNode = null;
    int nodeId = -1;
    boolean first = false;
// ajoutons les sous-dossiers
    if (cnadFolder != null && cnadFolder.idArray != null) {
      for (Integer subFolderId : (ArrayList<Integer>) cnadFolder.idArray) {

        int subFolderIdInt = subFolderId.intValue();
        if (team_ids.contains(10) || user_id.equals("10")
            || folderAccessRights.contains(subFolderIdInt)) {
          if (first) {
            sbf.append(",");
          } else {
            first = true;
          }
          sbf.append("{");
          sbf.append("\"type\":\"fl\"");
          sbf.append(", \"id\":").append(subFolderIdInt);
          sbf
              .append(",\"name\":\"")
              .append(CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(
              ((CNameAndIdArrayDescriptor) appContents.get(subFolderIdInt)).name))).append("\"");
          sbf.append(",\"childs\":[");
          CNameAndIdArrayDescriptor subFolder = (CNameAndIdArrayDescriptor)appContents.get(subFolderIdInt);
          if (subFolder != null) {
            appendFolderAndDocuments(session, folderAccessRights, appContents, linkContents, linkTexts, subFolderIdInt,
                subFolder, sbf, team_ids, user_id);
          }
          sbf.append("]");
          sbf.append("}");
        }
      }
    }
// ajoutons les documents
    cnadChild = (CNameAndIdArrayDescriptor) linkContents.get(folderId);
    if (cnadChild != null) {
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
          "      folder: " + cnadChild);
      for (Integer docId : (ArrayList<Integer>) cnadChild.idArray) {
        nodeId = docId;
        cnraNode = (DocumentDescriptor) linkTexts.get(nodeId);
        if (cnraNode == null) {
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
              "missing or filtered document data " + nodeId);
          continue;
        } else {
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
              "         document: " + cnraNode);
          if (first) {
            sbf.append(",");
          } else {
            first = true;
          }
          sbf.append("{");
          sbf.append("\"type\":\"do\"");
          sbf.append(",\"id\":").append(nodeId);
          sbf
              .append(",\"name\":\"")
              .append(CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(cnraNode.name))).append("\"");
          sbf.append(",\"freeze\":").append(cnraNode.freeze);
          sbf.append(",\"lockedById\":").append(cnraNode.lockedById);
          sbf.append(",\"lockedByName\":\"").append(
              CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(cnraNode.lockedByName)))
              .append("\"");
          sbf.append(",\"nbDo\":1");
          sbf.append("}");
        }
      }
    }
  }

  public String getChannelTreeJson(HttpSession session) {
    StringBuffer sbf = new StringBuffer();
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
        "[" + session.getId() + "] calling getChannelTree_API()...");

    Vector team_ids = (Vector) session.getAttribute("filtered_team_ids");
    if (team_ids == null || team_ids.isEmpty()) {
      team_ids = (Vector) session.getAttribute("team_ids");
    }
    int userGroupId = ((Integer) team_ids.get(0)).intValue();
    String user_id = (String) session.getAttribute("user_id");

    String sort = "ORDER BY channel_name";

    HashMap map_channelId_channelDatas = null;
    // query #1 : Channel Id and datas
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
        "getting channel tree in main thread...");

    if (team_ids.contains(10) || user_id.equals("10")) {
      map_channelId_channelDatas =
              queryMap((short) 1100,
                  "SELECT channel_id, channel_name, enabled,   (    SELECT COUNT(*)    FROM table_page    WHERE channel_id=tc.channel_id   ) FROM table_channel tc #sort_clause#"
                      .replaceFirst("#sort_clause#", sort));
    } else {
      map_channelId_channelDatas =
              queryMap((short) 1100,
              "SELECT channel_id, channel_name, enabled,   (    SELECT COUNT(*)    FROM table_page    WHERE channel_id=tc.channel_id   ) FROM table_channel tc WHERE usergroup_id=#usergroup_id# #sort_clause#"
                  .replaceFirst("#sort_clause#", sort)
                  .replaceFirst("#usergroup_id#", "" + userGroupId));
    }
    appendChannelList(session, map_channelId_channelDatas, sbf, team_ids, user_id);

    return sbf.toString();
  }

  private void appendChannelList(HttpSession session,
      HashMap appMap,
      StringBuffer sBuf,
      Vector team_ids,
      String user_id) {
    sBuf.append("[");
    appendChannelEntries(session, appMap, sBuf, team_ids, user_id);
    sBuf.append("]");
  }

  private void appendChannelEntries(HttpSession session,
      HashMap appMap,
      StringBuffer sBuf,
      Vector team_ids,
      String user_id) {
    int channelId = -1;
    boolean first = false;
    for (Integer channelIdInt : (Set<Integer>) appMap.keySet()) {
      channelId = channelIdInt;
      ChannelDescriptor cuda =
          (ChannelDescriptor) appMap.get(channelId);
      if (cuda == null) {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
            "missing or filtered channel data " + channelId);
        continue;
      } else {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ",
            "         channel       : " + cuda);
        if (first) {
          sBuf.append(",");
        } else {
          first = true;
        }
        sBuf.append("{");
        sBuf.append("\"type\":\"ch\"");
        sBuf.append(",\"id\":").append(channelId);
        sBuf
            .append(",\"name\":\"")
            .append(CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(cuda.name))).append("\"");
        sBuf.append(",\"enabled\":").append(cuda.enabled);
        sBuf.append(",\"nbP\":").append(cuda.pageCount);
        sBuf.append("}");
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Generic support
  // ---------------------------------------------------------------------------
  public HashMap queryIntMap(short functionEnum,
      String query) {
    ResultSet rs = null;
    Connection con = null;
    Statement st = null;
    HashMap map = new HashMap();
    try {
      // 1- get a connection from the pool
      con = AppContext.connectionFactory.getConnection();
      st = con
          .createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);
      int keyId = -1;
      int valId = -1;
      // 2- execute the SQL query
      switch (functionEnum) {
        case 1000:
          CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ",
              "   > executing FUNCTION_GET_MAP_ID_ID...");
          rs = st.executeQuery(query);
          while (rs.next()) {
            keyId = rs.getInt(1);
            valId = rs.getInt(2);
            map.put(keyId, valId);
          }
          break;

        default:
          CTraceUtils
              .trace(
              (short) 1,
              AppContext.logLevel,
              true,
              "[thread utils  ]  ",
              "SQL Function Id " + functionEnum + " not found !");
          break;
      }
    } catch (SQLException e) {
      CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: "
          + e.getMessage());
      CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
      e.printStackTrace();
      XStudioUtilities.promptRestartOnSqlError();
    } catch (Exception e) {
      CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
      e.printStackTrace();
      XStudioUtilities.promptRestartOnSqlError();
    } finally {
      // 3- deallocate result set
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: "
              + e.getMessage());
          XStudioUtilities.promptRestartOnSqlError();
        }
      }
      // 4- deallocate statement
      if (st != null) {
        try {
          st.close();
        } catch (SQLException e) {
          CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: "
              + e.getMessage());
          XStudioUtilities.promptRestartOnSqlError();
        }
      }
    }
    AppContext.connectionFactory.freeConnection(con);
    return map;
  }

  public HashMap queryMap(short functionEnum,
      String query) {
    return queryMap(functionEnum, query, null);
  }

}
