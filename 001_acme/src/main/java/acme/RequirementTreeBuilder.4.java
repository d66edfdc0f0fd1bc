/*
 * Turns id-keyed maps filled by SQL queries into nested JSON tree strings: one family of methods
 * builds folder trees whose leaves are defect nodes ("d"), and another builds company, folder,
 * user group and user trees. A root-level method writes each visible root folder node and passes
 * the shared StringBuffer to a recursive method, which writes the subfolders and then that
 * folder's leaf items before the caller closes the node with "]}". A folder is visible when the
 * rights vector holds 10, when the user id is "10", or when its id is in folderAccessRights. Each
 * level keeps its own first-item flag, so commas are written only between siblings.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class RequirementTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults{

		private int treeDepth;
		private int limit;

		/**
		 * Writes a comma-separated list of root folder nodes and, when allowed, one recycle-bin
		 * node, without the surrounding brackets. The caller must already have opened the array.
		 * When it calls appendFolderContents2, it passes its maps shifted by one place: the
		 * callee's ufol is this method's fold2, its fold2 is defe2, its defe2 is defe1, and its
		 * defe1 is cids.
		 */
		private void appendRootFolders(final HttpSession session, final int type, final short seed, final String name, final Vector folderAccessRights, final HashMap ufol, final HashMap fold2, final HashMap defe2, final HashMap defe1, final HashMap cids, final StringBuffer buffer, final Vector companyAccessRights, final String userId) {
		  // Becomes true after the first node is written, so every later sibling is preceded by a
		  // comma and the list never starts with one.
		  boolean childs = false;
		  final Set <Integer> itu = ufol.keySet();
		  for (final int rootFolderId : itu) {
		    // Ids of 13 and below are never emitted as roots here. The recycle-bin id is also
		    // skipped so it appears only once, as the "rb" node added after the loop.
		    if (rootFolderId > 13 && rootFolderId != GlobalSettings2.intSettingG) {
		      // Holding right 10 in companyAccessRights, or having user id "10", bypasses the
		      // per-folder check. Everyone else sees only root folders listed in
		      // folderAccessRights.
		      if (!companyAccessRights.contains(10) && !userId.equals("10") && !folderAccessRights.contains(rootFolderId)) {
		        continue;
		      }
		      final CNameAndIdArrayDescriptor rootFolder = (CNameAndIdArrayDescriptor)fold2.get(rootFolderId);
		      // A root id in the key set with no descriptor in fold2 is skipped, and nothing is
		      // written for it, not even a comma.
		      if (rootFolder == null) {
		        continue;
		      }
		      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolder);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      // The node is opened with an unclosed "childs" array. The recursive call fills it,
		      // and the append after the call closes it. The name is HTML-escaped before it is
		      // JSON-escaped.
		      buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + rootFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
		      appendFolderContents2(session, type, seed, name, folderAccessRights, fold2, defe2, defe1, cids, rootFolderId, rootFolder, buffer, companyAccessRights, userId);
		      buffer.append("]}");
		    }
		  }
		  // The recycle-bin node is written only for a non-null session that holds right 2006.
		  // When the session is null, no bin node is written and no localization lookup happens.
		  if (session != null && ApiResponses.hasRight(session, 2006)) {
		    if (childs) {
		      // The comma is needed only when at least one root folder was written before the bin
		      // node.
		      buffer.append(",");
		    }
		    buffer.append("{\"type\":\"rb\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + GlobalSettings2.intSettingG + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");
		    // The bin's descriptor may be null. In that case appendFolderContents2 skips the
		    // subfolder loop but still looks up the bin's id for leaf items.
		    appendFolderContents2(session, type, seed, name, folderAccessRights, fold2, defe2, defe1, cids, GlobalSettings2.intSettingG, (CNameAndIdArrayDescriptor) fold2.get(GlobalSettings2.intSettingG), buffer, companyAccessRights, userId);
		    buffer.append("]}");
		  }
		}

		/**
		 * Writes the children of one folder into an already open "childs" array. Accessible
		 * subfolders come first, each filled by recursion, followed by the folder's defect leaves.
		 * Subfolder descriptors and names come from ufol, the defect id list comes from fold2,
		 * defect data from defe2, and test ids from defe1.
		 */
		private void appendFolderContents2(final HttpSession session, final int type, final short seed, final String name, final Vector folderAccessRights, final HashMap ufol, final HashMap fold2, final HashMap defe2, final HashMap defe1, final int currentFolderId, final CNameAndIdArrayDescriptor item1, final StringBuffer buffer, final Vector companyAccessRights, final String userId) {
		  boolean childs = false;
		  // A null descriptor or null idArray means there are no subfolders. The method then goes
		  // straight to the leaf items.
		  if (item1 != null && item1.idArray != null) {
		    for (final int subFolderId : (ArrayList<Integer>) item1.idArray) {
		      // This is the same bypass rule as at the root, applied to each subfolder. A hidden
		      // subfolder is dropped together with its whole subtree.
		      if (companyAccessRights.contains(10) || userId.equals("10") || folderAccessRights.contains(subFolderId)) {
		        if (childs) {
		          buffer.append(",");
		        } else {
		          childs = true;
		        }
		        buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(((CNameAndIdArrayDescriptor) ufol.get(subFolderId)).name)) + "\",\"childs\":[");
		        final CNameAndIdArrayDescriptor subFolder = (CNameAndIdArrayDescriptor)ufol.get(subFolderId);
		        // Recursion only descends when the subfolder has a descriptor. The node written
		        // above is closed either way, so the JSON stays balanced.
		        if (subFolder != null) {
		          appendFolderContents2(session, type, seed, name, folderAccessRights, ufol, fold2, defe2, defe1, subFolderId, subFolder, buffer, companyAccessRights, userId);
		        }
		        buffer.append("]}");
		      }
		    }
		  }
		  // Leaf items are looked up by the current folder's id in a separate map. A folder with
		  // no entry there gets subfolders only.
		  final CNameAndIdArrayDescriptor currentFolder = (CNameAndIdArrayDescriptor)fold2.get(currentFolderId);
		  if (currentFolder == null) {
		    return;
		  }
		  CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder);
		  Descriptor item2;
		  // childs carries over from the subfolder loop, so the first defect after a subfolder is
		  // still preceded by a comma.
		  for (final int defectId : (ArrayList<Integer>) currentFolder.idArray) {
		    item2 = (Descriptor)defe2.get(defectId);
		    // A defect id that is listed in the folder but absent from defe2 is logged and left
		    // out of the output.
		    if (item2 == null) {
		      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered defect data " + defectId);
		      continue;
		    }
		    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         integrated defect: " + item2);
		    CIdArrayDescriptor itea = (CIdArrayDescriptor)defe1.get(defectId);
		    // ArrayList.toString produces a bracketed, comma-separated list that is valid JSON.
		    // For example, test ids 4 and 7 give "[4, 7]". A defect with no entry gets an empty
		    // array.
		    final String itid = (itea == null) ? "[]" : itea.idArray.toString();
		    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         tests: " + itea);
		    if (childs) {
		      buffer.append(",");
		    } else {
		      childs = true;
		    }
		    // Numeric fields are concatenated unquoted, so they must print as JSON numbers or
		    // booleans. nbD is always 1 for a single defect leaf.
		    buffer.append("{\"type\":\"d\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + defectId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(item2.name)) + "\",\"status\":" + item2.status + ",\"severity\":" + item2.severity + ",\"priority\":" + item2.priority + ",\"freeze\":" + item2.freeze + ",\"reporterId\":" + item2.reporterId + ",\"assignedToId\": " + item2.assignedToId + ",\"nbD\":1,\"T\":" + itid + "}");
		  }
		}

		/**
		 * Works like appendRootFolders but has no recycle-bin exclusion and no bin node, and it
		 * writes the closing "]" of the list itself. The opening bracket is not written here. The
		 * maps are shifted into appendGenericFolderContents2 in the same way as in
		 * appendRootFolders.
		 */
		private void appendGenericRootFolders(final HttpSession session, final int type, final short seed, final String name, final Vector folderAccessRights, final HashMap ufol, final HashMap fold2, final HashMap defe2, final HashMap defe1, final HashMap cids, final StringBuffer buffer, final Vector companyAccessRights, final String userId) {
		  boolean childs = false;
		  final Set <Integer> itu = ufol.keySet();
		  for (final int rootFolderId : itu) {
		    // Only ids above 13 are treated as roots. Unlike appendRootFolders, the recycle-bin id
		    // is not excluded here.
		    if (rootFolderId > 13) {
		      if (!companyAccessRights.contains(10) && !userId.equals("10") && !folderAccessRights.contains(rootFolderId)) {
		        continue;
		      }
		      final CNameAndIdArrayDescriptor rootFolder = (CNameAndIdArrayDescriptor)fold2.get(rootFolderId);
		      if (rootFolder == null) {
		        continue;
		      }
		      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolder);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + rootFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
		      // The callee receives fold2 as its subfolder map, defe2 as its defect-id map, defe1
		      // as its defect data, and cids as its test map.
		      appendGenericFolderContents2(session, type, seed, name, folderAccessRights, fold2, defe2, defe1, cids, rootFolderId, rootFolder, buffer, companyAccessRights, userId);
		      buffer.append("]}");
		    }
		  }
		  // Closes a list whose opening bracket the caller must already have written.
		  buffer.append("]");
		}

		/**
		 * Has the same traversal and access rules as appendFolderContents2, but the leaf values
		 * are CIdDescriptor objects that carry only an id.
		 */
		private void appendGenericFolderContents2(final HttpSession session, final int type, final short seed, final String name, final Vector folderAccessRights, final HashMap ufol, final HashMap fold2, final HashMap defe2, final HashMap defe1, final int currentFolderId, final CNameAndIdArrayDescriptor item1, final StringBuffer buffer, final Vector companyAccessRights, final String userId) {
		  boolean childs = false;
		  if (item1 != null && item1.idArray != null) {
		    for (final int subFolderId : (ArrayList<Integer>) item1.idArray) {
		      if (companyAccessRights.contains(10) || userId.equals("10") || folderAccessRights.contains(subFolderId)) {
		        if (childs) {
		          buffer.append(",");
		        } else {
		          childs = true;
		        }
		        buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(((CNameAndIdArrayDescriptor) ufol.get(subFolderId)).name)) + "\",\"childs\":[");
		        final CNameAndIdArrayDescriptor subFolder = (CNameAndIdArrayDescriptor)ufol.get(subFolderId);
		        if (subFolder != null) {
		          appendGenericFolderContents2(session, type, seed, name, folderAccessRights, ufol, fold2, defe2, defe1, subFolderId, subFolder, buffer, companyAccessRights, userId);
		        }
		        buffer.append("]}");
		      }
		    }
		  }
		  // A folder without an entry here contributes subfolders only.
		  final CNameAndIdArrayDescriptor currentFolder = (CNameAndIdArrayDescriptor)fold2.get(currentFolderId);
		  if (currentFolder == null) {
		    return;
		  }
		  CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder);
		  for (final int defectId : (ArrayList<Integer>) currentFolder.idArray) {
		    // Defect data here is cast to CIdDescriptor, so this method needs different map values
		    // than appendFolderContents2.
		    final CIdDescriptor item2 = (CIdDescriptor)defe2.get(defectId);
		    if (item2 == null) {
		      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered defect data " + defectId);
		      continue;
		    }
		    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         generic defect: " + item2);
		    final CIdArrayDescriptor itea = (CIdArrayDescriptor)defe1.get(defectId);
		    // This gives the same "[]" default as the integrated variant when a defect has no test
		    // list.
		    final String itid = (itea == null) ? "[]" : itea.idArray.toString();
		    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         tests: " + itea);
		    if (childs) {
		      buffer.append(",");
		    } else {
		      childs = true;
		    }
		    // With no name data, the id is shown in braces as the name. For example, defect 42
		    // gets the name "{42}". Status, severity and priority are written as the fixed values
		    // 30, 20 and 20, and no freeze, reporter or assignee fields are written.
		    buffer.append("{\"type\":\"d\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + defectId + ",\"name\":\"{" + item2.id + "}\",\"status\":30,\"severity\":20,\"priority\":20,\"nbD\":1,\"T\":" + itid + "}");
		  }
		}

		// Builds the JSON tree of companies, folders, user groups and users visible to the session.
		public String buildUserTree(final HttpSession session) {
		  final StringBuffer buffer = new StringBuffer();
		  CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getUserTree_API()...");
		  final Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
		  final Vector companyAccessRights = AuthSessionUtils.getCompanyAccessRights(session);
		  CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);
		  CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] companyAccessRights=" + companyAccessRights);
		  // The filtered team ids take precedence. The method falls back to "team_ids" when the
		  // filtered vector is missing or empty.
		  Vector teamIds = (Vector)session.getAttribute("filtered_team_ids");
		  if (teamIds == null || teamIds.isEmpty()) {
		    teamIds = (Vector)session.getAttribute("team_ids");
		  }
		  final String userId = (String)session.getAttribute("user_id");
		  CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "teamIds = " + teamIds);
		  CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "userId = " + userId);
		  // The default orders users and groups by name. A shortSettingQ of 1 switches both to id
		  // order, and folder_id stays the first key so rows are grouped by folder.
		  String orderBy = "ORDER BY folder_id, user_name";
		  String orderBy2 = "ORDER BY folder_id, usergroup_name";
		  if (GlobalSettings2.shortSettingQ == 1) {
		    orderBy = "ORDER BY folder_id, user_id";
		    orderBy2 = "ORDER BY folder_id, usergroup_id";
		  }
		  CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting user tree in main thread...");
		  HashMap companiesHashMap = null;
		  // Team right 10 or user id "10" lists every company. Otherwise the query is limited by a
		  // condition built from companyAccessRights on company_id.
		  if (teamIds.contains(10) || userId.equals("10")) {
		    companiesHashMap = queryMap((short) 1001, "SELECT table_company.company_id, company_name FROM table_company ORDER BY company_name");
		  } else {
		    final String query = "SELECT table_company.company_id, company_name FROM table_company WHERE #company_ids# ORDER BY company_name".replaceFirst("#company_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, companyAccessRights, "company_id", false));
		    companiesHashMap = queryMap((short) 1001, query);
		  }
		  HashMap item3 = null;
		  if (teamIds.contains(10) || userId.equals("10")) {
		    // Only top-level folders are selected here: those whose parent column folder_id_2 is
		    // 1, grouped under their company and ordered by folder name. Users without the bypass
		    // also get a filter from folderAccessRights.
		    item3 = queryMap((short) 1002, "SELECT table_company.company_id, folder_id FROM table_company, table_folder WHERE table_company.company_id=table_folder.company_id AND folder_id_2=#root_folder_id# ORDER BY table_company.company_id, folder_name".replaceFirst("#root_folder_id#", "1"));
		  } else {
		    final String query = "SELECT table_company.company_id, folder_id FROM table_company, table_folder WHERE table_company.company_id=table_folder.company_id AND folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY table_company.company_id, folder_name".replaceFirst("#root_folder_id#", "1").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, folderAccessRights, "folder_id", false));
		    item3 = queryMap((short) 1002, query);
		  }
		  // The self-join maps each folder id to its name and its child folder ids ordered by
		  // name. Its left join also keeps folders that have no children.
		  final HashMap foldHashMap = queryMap((short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
		  // This maps folder id to the users it holds. The following query does the same for user
		  // groups. Each uses the ordering chosen above.
		  final HashMap usrsHashMap = queryMap((short) 1003, "SELECT table_folder.folder_id, table_folder.folder_name, user_id, user_name FROM table_user, table_folder WHERE table_user.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderBy));
		  final HashMap ugrsHashMap = queryMap((short) 1003, "SELECT table_folder.folder_id, table_folder.folder_name, usergroup_id, usergroup_name FROM table_usergroup, table_folder WHERE table_usergroup.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderBy2));
		  // These per-id lookups supply the leaf details: user name, enabled flag, LDAP flag and
		  // e-mail, plus the user group name.
		  final HashMap uusrHashMap = queryMap((short) 1020, "SELECT user_id, user_name, user_enabled, ldap, user_email FROM table_user");
		  final HashMap ugrpHashMap = queryMap((short) 1001, "SELECT usergroup_id, usergroup_name FROM table_usergroup");
		  // The order of these arguments sets the roles in appendCompanyNodes: folder tree, users
		  // per folder, groups per folder, user details, group details.
		  appendCompanyNodes(session, folderAccessRights, companiesHashMap, item3, foldHashMap, usrsHashMap, ugrsHashMap, uusrHashMap, ugrpHashMap, buffer, teamIds, userId);
		  return buffer.toString();
		}

		/**
		 * Writes the complete bracketed array of company nodes, each holding its accessible root
		 * folders, which appendFolderMembers fills.
		 */
		private void appendCompanyNodes(final HttpSession session, final Vector folderAccessRights, final HashMap comp, final HashMap cids, final HashMap ufol, final HashMap fol2, final HashMap fol3, final HashMap usr1, final HashMap ugr1, final StringBuffer buffer, final Vector teamIds, final String userId) {
		  buffer.append("[");
		  boolean companies = false;
		  final Set <Integer> itc = comp.keySet();
		  for (final int companyId : itc) {
		    // Company ids of 1 and below are not emitted.
		    if (companyId > 1) {
		      final String companyName = ((CNameDescriptor) comp.get(companyId)).name;
		      if (companies) {
		        buffer.append(",");
		      } else {
		        companies = true;
		      }
		      // A company node is written even when it has no visible root folders. Its "childs"
		      // array is then closed empty at the end of the company branch.
		      buffer.append("{\"type\":\"cm\",\"id\":" + companyId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(companyName)) + "\",\"childs\":[");
		      final CIdArrayDescriptor itea = (CIdArrayDescriptor)cids.get(companyId);
		      // A company with no root-folder entry in cids still gets its node, with no children.
		      if (itea != null) {
		        CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "company: " + companyName);
		        boolean rootFolders = false;
		        for (final int rootFolderId : (ArrayList<Integer>) itea.idArray) {
		          // Here the bypass reads teamIds rather than a company rights vector, and only
		          // ids above 13 qualify as roots.
		          if (rootFolderId > 13 && (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderId))) {
		            final CNameAndIdArrayDescriptor rootFolder = (CNameAndIdArrayDescriptor)ufol.get(rootFolderId);
		            if (rootFolder == null) {
		              continue;
		            }
		            CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolder);
		            if (rootFolders) {
		              buffer.append(",");
		            } else {
		              rootFolders = true;
		            }
		            buffer.append("{\"type\":\"fl\",\"id\":" + rootFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
		            // fol2 supplies the users and fol3 the user groups for each folder in this
		            // subtree.
		            appendFolderMembers(session, folderAccessRights, ufol, fol2, fol3, usr1, ugr1, rootFolderId, rootFolder, buffer, teamIds, userId);
		            buffer.append("]}");
		          }
		        }
		      }
		      // This closes the company's "childs" array and object whether or not any root folder
		      // was written.
		      buffer.append("]}");
		    }
		  }
		  buffer.append("]");
		}

		/**
		 * Fills an open "childs" array in a fixed order: accessible subfolders by recursion, then
		 * user groups ("ug"), then users ("us"). All three share one childs flag, so commas fall
		 * correctly across the kinds.
		 */
		private void appendFolderMembers(final HttpSession session, final Vector folderAccessRights, final HashMap ufol, final HashMap fol2, final HashMap fol3, final HashMap usr1, final HashMap ugr1, final int currentFolderId, final CNameAndIdArrayDescriptor folder, final StringBuffer buffer, final Vector teamIds, final String userId) {
		  boolean childs = false;
		  if (folder != null && folder.idArray != null) {
		    for (final int subFolderId : (ArrayList<Integer>) folder.idArray) {
		      // A subfolder the user may not see is omitted together with everything below it.
		      if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(subFolderId)) {
		        if (childs) {
		          buffer.append(",");
		        } else {
		          childs = true;
		        }
		        buffer.append("{\"type\":\"fl\", \"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(((CNameAndIdArrayDescriptor) ufol.get(subFolderId)).name)) + "\",\"childs\":[");
		        final CNameAndIdArrayDescriptor item1 = (CNameAndIdArrayDescriptor)ufol.get(subFolderId);
		        if (item1 != null) {
		          appendFolderMembers(session, folderAccessRights, ufol, fol2, fol3, usr1, ugr1, subFolderId, item1, buffer, teamIds, userId);
		        }
		        buffer.append("]}");
		      }
		    }
		  }
		  // Group ids come from fol3 by folder, and group names from ugr1. An id with no name
		  // entry is logged and skipped.
		  final CNameAndIdArrayDescriptor currentFolder = (CNameAndIdArrayDescriptor)fol3.get(currentFolderId);
		  if (currentFolder != null) {
		    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder);
		    for (final int user2Id : (ArrayList<Integer>) currentFolder.idArray) {
		      final CNameDescriptor userGroup = (CNameDescriptor)ugr1.get(user2Id);
		      if (userGroup == null) {
		        CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered user data " + user2Id);
		        continue;
		      }
		      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         user group : " + userGroup);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      buffer.append("{\"type\":\"ug\",\"id\":" + user2Id + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(userGroup.name)) + "\",\"nbUg\":1}");
		    }
		  }
		  // User ids come from fol2 by folder, and details from usr1. A user without details is
		  // logged and skipped.
		  final CNameAndIdArrayDescriptor currentFolder2 = (CNameAndIdArrayDescriptor)fol2.get(currentFolderId);
		  if (currentFolder2 != null) {
		    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder2);
		    for (final int user3Id : (ArrayList<Integer>) currentFolder2.idArray) {
		      final UserDescriptor user3 = (UserDescriptor)usr1.get(user3Id);
		      if (user3 == null) {
		        CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered user data " + user3Id);
		        continue;
		      }
		      CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         user       : " + user3);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      // enabled and ldap are written unquoted, while name and e-mail are escaped and
		      // quoted. nbUs is always 1 for a single user leaf.
		      buffer.append("{\"type\":\"us\",\"id\":" + user3Id + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(user3.name)) + "\",\"enabled\":" + user3.enabled + ",\"ldap\":" + user3.ldap + ",\"email\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(user3.email)) + "\",\"nbUs\":1}");
		    }
		  }
		}
}
