/*
 * Builds three JSON folder trees for the current HttpSession: assets with reusable testcases,
 * agents, and SQL reports. Each public getter reads folder access rights, team ids and user id
 * from the session and runs queryMap over several SELECT statements. It then hands the resulting
 * maps to a root appender, which opens a JSON array, writes each permitted second-level folder,
 * and adds a recycle-bin node last when the session holds the matching right. Recursive appenders
 * write a folder's child folders first and then its leaf items, all into one shared StringBuffer.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Every call builds its maps and StringBuffer as locals, so separate calls share only
 * GlobalSettings2 values and what each session holds.
 */
public class SpecificationTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {

	@SuppressWarnings ("unused")
	private int treeDepth;
	@SuppressWarnings ("unused")
	private int limit;

	// ------------------------------------------------------------------------

	@SuppressWarnings ("unchecked")
	public String getAssetTree(HttpSession session) {

		StringBuffer jsonString;
		Vector folderAccessRights;
		HashMap<Integer, CNameAndIdArrayDescriptor> folderTable;
		// Read below as folder id to descriptor, whose idArray lists the ids of that folder's
		// direct child folders.
		HashMap<Integer, CNameAndIdArrayDescriptor> folderTree;
		// Read below as folder id to descriptor, whose idArray lists the asset ids stored in that
		// folder.
		HashMap<Integer, CNameAndIdArrayDescriptor> assetFolderTable;
		HashMap<Integer, CNameAndIdArrayDescriptor> rcaseFolderTable;	// [Reusables]
		// Asset id to name and type, limited to rows passing the current-revision condition; an
		// asset missing here is never emitted.
		HashMap<Integer, NameAndTypeDescriptor> assetTable;
		HashMap<Integer, ReusableTestcaseData> rcaseTable;				// [Reusables]
		String folderSql;
		String folderTreeSql;
		String assetSql;
		String rcaseSql;
		String udfSql;

		String queryAssetsInFolders;
		String queryRCasesInFolders;	// [Reusables]
		String querySecondLevelFolders;

		Vector teamIds;
		String userId;

		// Sorting by folder_id first keeps each folder's rows together, and sorting by name second
		// sets the order of items within one folder.
		String orderBy = "ORDER BY folder_id, asset_name";
		String orderBy2 = "ORDER BY folder_id, rcase_name";	// for Reusables

		// dependencies: none
		jsonString = new StringBuffer();

		// log the function call
		CTraceUtils.trace((short) (3), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getAssetTree_API()...");

		// dependencies: session
		folderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);

		// Filtered team ids take precedence; the full team list is used only when the filtered
		// attribute is absent or empty.
		teamIds = (Vector) session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty()) {
			teamIds = (Vector) session.getAttribute("team_ids");
		}
		// The user id is held as a String and compared with "10" in every access test below.
		userId = (String) session.getAttribute("user_id");
		
		// prepare the SQL statements
		querySecondLevelFolders = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name";
		// The LEFT JOIN returns one row per parent and child pair, ordered by parent id and then
		// child name, and also keeps folders that have no children.
		folderTreeSql = "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name";
		// The #sort_clause# placeholder is replaced with orderBy before the query runs, so the
		// template itself is never sent as is.
		queryAssetsInFolders = "SELECT table_folder.folder_id, table_folder.folder_name, asset_id, asset_name FROM table_asset, table_folder WHERE table_asset.folder_id=table_folder.folder_id #sort_clause#";
		queryRCasesInFolders = "SELECT table_folder.folder_id, table_folder.folder_name, rcase_id FROM table_rcase, table_folder WHERE table_rcase.folder_id=table_folder.folder_id #sort_clause#";
		// The #condition_current_revision_asset# placeholder is filled from the session's
		// timetag_id before this statement runs.
		udfSql = "SELECT table_asset.asset_id, asset_name, asset_type_id FROM table_asset, table_asset_data, table_asset_data_tag WHERE 1=1 #condition_current_revision_asset#";

		// fetch the table from the database
		CTraceUtils.trace((short) (3), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting asset tree in main thread...");

		// Team 10 or user "10" gets every child of folder 13 with no folder filter; anyone else
		// gets only the children whose ids appear in folderAccessRights. The same three-way test
		// is repeated at every level of the walk.
		if (teamIds.contains(10) || userId.equals("10")) {
			folderSql = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "13");
			folderTable = queryMap((short) 1001, folderSql);
		} else {

			folderSql = querySecondLevelFolders.replaceFirst("#root_folder_id#", "13");
			// The folder_id restriction is built from the rights vector for the configured
			// database type and replaces #folder_ids#.
			folderSql = folderSql.replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, folderAccessRights, "folder_id", false));
			folderTable = queryMap((short) 1001, folderSql);
		}

		// The folder tree is fetched for all folders without a rights filter, because rights are
		// checked child by child during the recursive walk.
		folderTree = queryMap((short) 1003, folderTreeSql);

		assetSql = queryAssetsInFolders.replaceFirst("#sort_clause#", orderBy);
		assetFolderTable = queryMap((short) 1003, assetSql);

		// [Reusables]
		rcaseSql = queryRCasesInFolders.replaceFirst("#sort_clause#", orderBy2);
		rcaseFolderTable = queryMap((short) 1003, rcaseSql);

		// The "" + concatenation turns the timetag_id attribute into a String before it is passed
		// to the condition builder.
		udfSql = udfSql.replaceAll("#condition_current_revision_asset#", SqlEscaper.buildCurrentRevisionAssetCondition("" + session.getAttribute("timetag_id")));
		// Only assets present in this map are written out; the recursion skips ids that are
		// absent.
		assetTable = queryMap((short) 1004, udfSql);

		// [Reusables]
		rcaseTable = queryMap((short) 1084, "SELECT rcase_id, '0', rcase_name, rcase_dev_completed, rcase_auth_completed, '0' FROM table_rcase");

		// The parameter order maps folderTree, assetFolderTable and rcaseFolderTable onto
		// folders1, folders2 and folders3 of the appender.
		this.appendAssetRoots(session, folderAccessRights, folderTable, folderTree, assetFolderTable, rcaseFolderTable, assetTable, rcaseTable, jsonString, teamIds, userId);

		// The result is a JSON array text, which is "[]" when no root is permitted and the
		// recycle-bin right is missing.
		return jsonString.toString();
	}

	/**
	 * Writes the whole top-level array. folderTable supplies the candidate roots, while folders1
	 * supplies each root's descriptor and children. folders2 and folders3 are only passed down to
	 * the per-folder recursion.
	 */
	private void appendAssetRoots(HttpSession session, Vector folderAccessRights, HashMap<Integer, CNameAndIdArrayDescriptor> folderTable, HashMap<Integer, CNameAndIdArrayDescriptor> folders1, HashMap<Integer, CNameAndIdArrayDescriptor> folders2, HashMap<Integer, CNameAndIdArrayDescriptor> folders3, HashMap<Integer, NameAndTypeDescriptor> assetTable, HashMap<Integer, ReusableTestcaseData> rcaseTable, StringBuffer jsonString, Vector teamIds, String userId) {

		CNameAndIdArrayDescriptor rootFolderDescriptor;
		boolean isFirstRoot;
		Iterator<Integer> rootFolderKeys;
		Integer rootFolderKey;

		jsonString.append("[");

		isFirstRoot = true;
		rootFolderKeys = folderTable.keySet().iterator();

		while (rootFolderKeys.hasNext()) {

			rootFolderKey = rootFolderKeys.next();

			// do not show the first level of the folder tree (the recycle bin is added below)
			if (rootFolderKey.intValue() > 13) {

				// The recycle bin is left out here so that it appears exactly once, as the last
				// node.
				if (rootFolderKey.intValue() != GlobalSettings2.assetRecycleBinFolderId) {

					// access rights at the second level
					if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderKey)) {

						// dependencies: folders1
						rootFolderDescriptor = folders1.get(rootFolderKey);

						// A root id with no entry in folders1 is skipped entirely, so no empty
						// node is written for it.
						if (rootFolderDescriptor != null) {

							CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolderDescriptor);

							// A comma is written before every root except the first written one,
							// so skipped roots never leave a stray separator.
							if (isFirstRoot) {
								isFirstRoot = false;
							} else {
								jsonString.append(",");
							}

							// {"type":"fl","id":15,"name":"New root folder","childs":[...]},
							jsonString.append("{\"type\":\"fl\",\"id\":" + (int) rootFolderKey + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolderDescriptor.name)) + "\",\"childs\":[");

							// recursively append the folder children
							this.appendAssetFolder(session, folderAccessRights, folders1, folders2, folders3, assetTable, rcaseTable, (int) rootFolderKey, rootFolderDescriptor, jsonString, teamIds, userId);

							// Closes the childs array and the root object opened above, after the
							// recursion has filled it.
							jsonString.append("]}");
						}
					}
				}
			}
		}

		// special case for the recycle bin folder
		// prepare the contents only if the user has the appropriate rights
		if ((session != null) && com.zenrano.xapiserver.SetupAO_BL.hasRight(session, 2009)) {

			// The comma depends on whether any root was written. With no roots the output is just
			// "[" followed by the recycle-bin object and "]".
			if (!isFirstRoot) {
				jsonString.append(",");
			}

			// The label comes from the session's CLocalization object under the key
			// label.Recycle_bin.
			jsonString.append("{\"type\":\"rb\",\"id\":" + GlobalSettings2.assetRecycleBinFolderId + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");

			// recursively append the folder children
			appendAssetFolder(session, folderAccessRights, folders1, folders2, folders3, assetTable, rcaseTable, GlobalSettings2.assetRecycleBinFolderId, folders1.get(GlobalSettings2.assetRecycleBinFolderId), jsonString, teamIds, userId);
			jsonString.append("]}");
		}

		// Closes the top-level array opened at the start of this method.
		jsonString.append("]");
	}

	// self-call!!!
	private void appendAssetFolder(HttpSession session, Vector folderAccessRights, HashMap<Integer, CNameAndIdArrayDescriptor> folderTable, HashMap<Integer, CNameAndIdArrayDescriptor> folders2, HashMap<Integer, CNameAndIdArrayDescriptor> folders3, HashMap<Integer, NameAndTypeDescriptor> assetTable, HashMap<Integer, ReusableTestcaseData> rcaseTable, int startFolderKey, CNameAndIdArrayDescriptor startFolderDescriptor, StringBuffer jsonString, Vector teamIds, String userId) {

		// One flag covers all three sections (child folders, assets, reusables), so a single
		// childs array gets commas between every pair of entries, whichever section they come
		// from.
		boolean isFirstRecord;
		ArrayList<Integer> childFolderIds;
		Iterator<Integer> assetIds;
		Iterator<Integer> rcaseIds;
		Integer folderId;
		NameAndTypeDescriptor assetDescriptor;
		ReusableTestcaseData rcaseDescriptor;

		isFirstRecord = true;

		// append the descendant folders first

		// dependencies: none
		if (startFolderDescriptor != null && startFolderDescriptor.idArray != null) {

			// The child folder ids are visited in list order, which the folder tree query sorts by
			// folder name.
			childFolderIds = (ArrayList<Integer>) startFolderDescriptor.idArray;

			// for each child in the startFolder append the folder details
			for (int i = 0; i < childFolderIds.size(); i++) {

				// dependencies: folderIds
				folderId = (Integer) childFolderIds.get(i);
				// A denied child is dropped together with its whole subtree, even when some of its
				// descendants are in folderAccessRights, because the recursion is never entered
				// for it.
				if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(folderId)) {

					if (isFirstRecord) {
						isFirstRecord = false;
					} else {
						jsonString.append(",");
					}

					// append the structure for the child
					jsonString.append("{\"type\":\"fl\", \"id\":" + (int) folderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(folderTable.get(folderId).name)) + "\",\"childs\":[");
					// startFolderDescriptor is reused as a working variable; the folder being
					// processed is still identified by startFolderKey, which the asset and
					// reusable lookups below rely on.
					startFolderDescriptor = folderTable.get(folderId);
					if (startFolderDescriptor != null) {

						// self call!!!
						appendAssetFolder(session, folderAccessRights, folderTable, folders2, folders3, assetTable, rcaseTable, folderId.intValue(), startFolderDescriptor, jsonString, teamIds, userId);
					}

					// Closes the child node whether or not it had any content, so an empty folder
					// becomes "childs":[].
					jsonString.append("]}");
				}
			}
		}

		// next append the assets

		// dependencies: folders2
		// fetch the child assets for the folder
		startFolderDescriptor = folders2.get(startFolderKey);

		// A folder with no asset rows has no entry in folders2, so the asset section is skipped.
		if (startFolderDescriptor != null) {

			CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + startFolderDescriptor);

			assetIds = ((ArrayList<Integer>) startFolderDescriptor.idArray).iterator();

			while (assetIds.hasNext()) {

				Integer assetId = assetIds.next();

				// dependencies: assetTable
				assetDescriptor = assetTable.get(assetId);
				// Assets filtered out by the revision condition, or otherwise absent, are only
				// logged. The comma logic comes after this check, so skipped items never produce
				// an empty slot.
				if (assetDescriptor == null) {
					CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered asset data " + assetId.intValue());
					continue;
				}

				CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         asset: " + assetDescriptor);

				// For example, a folder with child folder 20 and asset 4 yields {"type":"fl",
				// "id":20,...},{"type":"a","id":4,...}, with the comma written only before the
				// asset.
				if (isFirstRecord) {
					isFirstRecord = false;
				} else {
					jsonString.append(",");
				}

				// {"type":"a","id":4,"atype":"TTT","name":"name of the asset"}
				jsonString.append("{\"type\":\"a\",\"id\":" + assetId.intValue() + ",\"atype\":\"" + assetDescriptor.type + "\",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(assetDescriptor.name)) + "\"}");
			}
		}

		// next append the reusables ( [Reusables] )

		// dependencies: folders3

		// fetch the child reusables for the folder
		startFolderDescriptor = folders3.get(startFolderKey);

		// Reusables are written after the assets, in the same childs array and with the same comma
		// flag.
		if (startFolderDescriptor != null) {

			CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + startFolderDescriptor);

			rcaseIds = ((ArrayList<Integer>) startFolderDescriptor.idArray).iterator();

			while (rcaseIds.hasNext()) {

				Integer rcaseId = rcaseIds.next();

				// dependencies: rcaseTable
				rcaseDescriptor = rcaseTable.get(rcaseId);
				// A reusable id listed in the folder but absent from rcaseTable is logged and
				// skipped.
				if (rcaseDescriptor == null) {
					CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered reusable testcase data " + rcaseId.intValue());
					continue;
				}

				CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         reusable testcase: " + rcaseDescriptor);

				// The flag may already be false from folders or assets, in which case the first
				// reusable is preceded by a comma.
				if (isFirstRecord) {
					isFirstRecord = false;
				} else {
					jsonString.append(",");
				}

				// {"type":"rt","id":4,"name":"name of the reusable testcase"}
				jsonString.append("{\"type\":\"rt\",\"id\":" + rcaseId.intValue() + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rcaseDescriptor.name)) + "\"}");
			}
		}
	}

	// ------------------------------------------------------------------------

	@SuppressWarnings ("unchecked")
	public String getAgentTree(HttpSession session) {

		StringBuffer jsonString;
		Vector folderAccessRights;
		HashMap<Integer, CNameAndIdArrayDescriptor> folderTable;
		HashMap<Integer, CNameAndIdArrayDescriptor> folderTree;
		HashMap<Integer, CNameAndIdArrayDescriptor> agentFolderTable;
		// Agent id to descriptor carrying name, os and status, as read by appendAgentFolder.
		HashMap<Integer, AgentDescriptor2> agentTable;
		String sqlStatement;

		String queryFolderToAgentsMapping;
		String querySecondLevelFolders;

		Vector teamIds;
		String userId;

		String orderBy;

		orderBy = "ORDER BY folder_id, agent_name, agent_os";
		// Sort mode 1 lists agents by id within each folder; any other value sorts them by name
		// and then os.
		if (GlobalSettings2.agentTreeSortMode == 1) {
			orderBy = "ORDER BY folder_id, agent_id";
		}

		// dependencies: none
		jsonString = new StringBuffer();

		// log the function call
		CTraceUtils.trace((short) (3), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getAgentTree_API()...");

		// dependencies: session
		folderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);

		teamIds = (Vector) session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty()) {
			teamIds = (Vector) session.getAttribute("team_ids");
		}
		userId = (String) session.getAttribute("user_id");

		// prepare the SQL statements
		queryFolderToAgentsMapping = "SELECT table_folder.folder_id, table_folder.folder_name, agent_id, agent_name FROM table_agent, table_folder WHERE table_agent.folder_id=table_folder.folder_id #sort_clause#";
		querySecondLevelFolders = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name";

		// fetch the information we need

		CTraceUtils.trace((short) (3), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting agent tree in main thread...");

		// Same access split as the asset tree, but the second-level folders are read under parent
		// 8.
		if (teamIds.contains(10) || userId.equals("10")) {
			sqlStatement = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "8");
			folderTable = queryMap((short) 1001, sqlStatement);
		} else {
			sqlStatement = querySecondLevelFolders.replaceFirst("#root_folder_id#", "8");
			sqlStatement = sqlStatement.replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, folderAccessRights, "folder_id", false));
			folderTable = queryMap((short) 1001, sqlStatement);

		}

		// Unfiltered parent and child folder map, with rights applied during the walk as in the
		// asset tree.
		folderTree = queryMap((short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

		sqlStatement = queryFolderToAgentsMapping.replaceFirst("#sort_clause#", orderBy);
		agentFolderTable = queryMap((short) 1003, sqlStatement);

		// This queryMap call also receives the session, unlike the other calls in this method.
		agentTable = queryMap((short) 1037, "SELECT agent_id, agent_name, agent_os, last_keepalive, last_work FROM table_agent", session);

		// select the root folders and request the children for each of them

		appendAgentRoots(session, folderAccessRights, folderTable, folderTree, agentFolderTable, agentTable, jsonString, teamIds, userId);

		return jsonString.toString();
	}

	/**
	 * Same structure as appendAssetRoots, but with a single leaf map: folders2 maps folder ids to
	 * agent ids and agentTable holds the agent details.
	 */
	private void appendAgentRoots(HttpSession session, Vector folderAccessRights, HashMap<Integer, CNameAndIdArrayDescriptor> folderTable, HashMap<Integer, CNameAndIdArrayDescriptor> folders1, HashMap<Integer, CNameAndIdArrayDescriptor> folders2, HashMap<Integer, AgentDescriptor2> agentTable, StringBuffer jsonString, Vector teamIds, String userId) {

		CNameAndIdArrayDescriptor rootFolderDescriptor;
		boolean isFirstRoot;
		Iterator<Integer> rootFolderKeys;
		Integer rootFolderKey;

		jsonString.append("[");

		isFirstRoot = true;
		rootFolderKeys = folderTable.keySet().iterator();

		while (rootFolderKeys.hasNext()) {

			rootFolderKey = rootFolderKeys.next();

			// Only keys above 13 become roots here, just as in the asset and report trees.
			if (rootFolderKey.intValue() > 13) {

				// The agent recycle bin is excluded from the loop and emitted once, after all
				// other roots.
				if (rootFolderKey.intValue() != GlobalSettings2.agentRecycleBinFolderId) {

					// access rights at the second level
					if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderKey)) {

						// dependencies: folders1
						rootFolderDescriptor = folders1.get(rootFolderKey);

						if (rootFolderDescriptor != null) {

							CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolderDescriptor);

							// {"type":"fl","id":15,"name":"New root folder","childs":[...]}
							if (isFirstRoot) {
								isFirstRoot = false;
							} else {
								jsonString.append(",");
							}

							jsonString.append("{\"type\":\"fl\",\"id\":" + (int) rootFolderKey + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolderDescriptor.name)) + "\",\"childs\":[");

							// recursively append the folder children
							appendAgentFolder(session, folderAccessRights, folders1, folders2, agentTable, (int) rootFolderKey, rootFolderDescriptor, jsonString, teamIds, userId);

							jsonString.append("]}");
						}
					}
				}
			}
		}

		// special case for the recycle bin folder
		// prepare the contents only if the user has the appropriate rights
		if ((session != null) && com.zenrano.xapiserver.SetupAO_BL.hasRight(session, 2010)) {

			// The comma is needed only if at least one root object has already been written.
			if (!isFirstRoot) {
				jsonString.append(",");
			}

			// The agent recycle-bin node uses type "rb" and the same localized label as the asset
			// tree.
			jsonString.append("{\"type\":\"rb\",\"id\":" + GlobalSettings2.agentRecycleBinFolderId + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");

			// recursively append the folder children
			appendAgentFolder(session, folderAccessRights, folders1, folders2, agentTable, GlobalSettings2.agentRecycleBinFolderId, folders1.get(GlobalSettings2.agentRecycleBinFolderId), jsonString, teamIds, userId);
			jsonString.append("]}");
		}

		// Closes the array, giving "[]" when nothing was permitted.
		jsonString.append("]");
	}

	/**
	 * Writes a folder's child folders and then its agents into the open childs array, recursing
	 * through folderTable. There is no reusable section in this tree.
	 */
	@SuppressWarnings ("boxing")
	private void appendAgentFolder(HttpSession session, Vector folderAccessRights, HashMap<Integer, CNameAndIdArrayDescriptor> folderTable, HashMap<Integer, CNameAndIdArrayDescriptor> folders2, HashMap<Integer, AgentDescriptor2> agentTable, int startFolderKey, CNameAndIdArrayDescriptor startFolderDescriptor, StringBuffer jsonString, Vector teamIds, String userId) {

		boolean isFirstRecord;
		ArrayList<Integer> childFolderIds;
		Iterator<Integer> agentIds;
		Integer folderId;
		AgentDescriptor2 agentDescriptor;

		isFirstRecord = true;

		// dependencies: none
		if (startFolderDescriptor != null && startFolderDescriptor.idArray != null) {

			childFolderIds = (ArrayList<Integer>) startFolderDescriptor.idArray;

			// for each child in the startFolder append the folder details
			for (int i = 0; i < childFolderIds.size(); i++) {
				// dependencies: folderIds
				folderId = (Integer) childFolderIds.get(i);
				// The same bypass for team 10 or user "10" applies; otherwise a child folder and
				// its entire subtree appear only if its id is in folderAccessRights.
				if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(folderId)) {
					// separate the records with a comma
					if (isFirstRecord) {
						isFirstRecord = false;
					} else {
						jsonString.append(",");
					}

					// append the structure for the child
					jsonString.append("{\"type\":\"fl\", \"id\":" + (int) folderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(folderTable.get(folderId).name)) + "\",\"childs\":[");

					// The descriptor variable is replaced with the child's entry before recursing;
					// the agent lookup below uses startFolderKey, so it still targets the current
					// folder.
					startFolderDescriptor = folderTable.get(folderId);
					if (startFolderDescriptor != null) {
						appendAgentFolder(session, folderAccessRights, folderTable, folders2, agentTable, folderId.intValue(), startFolderDescriptor, jsonString, teamIds, userId);
					}
					jsonString.append("]}");
				}
			}
		}

		// next append the agents

		// dependencies: folders2
		// fetch the child agents for the folder
		startFolderDescriptor = folders2.get(startFolderKey);

		// A folder with no agents has no entry in folders2, so only its child folders are listed.
		if (startFolderDescriptor != null) {

			CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "      folder: " + startFolderDescriptor);

			agentIds = ((ArrayList<Integer>) startFolderDescriptor.idArray).iterator();

			while (agentIds.hasNext()) {

				Integer agentId = agentIds.next();

				// dependencies: agentTable
				agentDescriptor = agentTable.get(agentId);
				// Agent ids missing from agentTable are logged and skipped before any separator is
				// written.
				if (agentDescriptor == null) {
					CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "missing or filtered agent data " + agentId.intValue());
					continue;
				}

				CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "         agent       : " + agentDescriptor);

				// The flag is shared with the child folder loop, so agents that follow folders are
				// separated from them by a comma.
				if (isFirstRecord) {
					isFirstRecord = false;
				} else {
					jsonString.append(",");
				}

				// {"type":"ag","id":4,"name":"name of the agent","os":"","status":1,"nbAg":1}
				jsonString.append("{\"type\":\"ag\",\"id\":" + agentId.intValue() + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(agentDescriptor.name)) + "\",\"os\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(agentDescriptor.os)) + "\",\"status\":" + agentDescriptor.status + ",\"nbAg\":1}");
			}
		}
	}

	// ------------------------------------------------------------------------

	@SuppressWarnings ("unchecked")
	public String getSqlReportTree(HttpSession session) {

		StringBuffer jsonString;
		Vector folderAccessRights;
		HashMap<Integer, CNameAndIdArrayDescriptor> folderTable;
		HashMap<Integer, CNameAndIdArrayDescriptor> folderTree;
		HashMap<Integer, CNameAndIdArrayDescriptor> reportFolderTable;
		// SQL report id to report name.
		HashMap<Integer, String> reportTable;
		String sqlStatement;
		String querySecondLevelFolders;
		String queryTeamMappingToReports;

		Vector teamIds;
		String userId;

		// Groups report rows by folder and sorts them by report name within each folder.
		String orderBy = "ORDER BY folder_id, sqlreport_name";

		// dependencies: none
		jsonString = new StringBuffer();

		// log the function call
		CTraceUtils.trace((short) (3), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getSqlReportTree_API()...");

		// dependencies: session
		folderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);

		teamIds = (Vector) session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty()) {
			teamIds = (Vector) session.getAttribute("team_ids");
		}
		userId = (String) session.getAttribute("user_id");
		
		// prepare the SQL statements
		querySecondLevelFolders = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name";
		// Each row pairs a report with the folder that holds it; the folder id and folder name
		// come first in every row.
		queryTeamMappingToReports = "SELECT table_folder.folder_id, table_folder.folder_name, sqlreport_id, sqlreport_name FROM table_sqlreport, table_folder WHERE table_sqlreport.folder_id=table_folder.folder_id #sort_clause#";

		// fetch the information we need
		CTraceUtils.trace((short) (3), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting SQL report tree in main thread...");

		// Second-level report folders are read under parent 12, with the same team and user bypass
		// as the other trees.
		if (teamIds.contains(10) || userId.equals("10")) {
			sqlStatement = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "12");
			folderTable = queryMap((short) 1001, sqlStatement);
		} else {
			sqlStatement = querySecondLevelFolders.replaceFirst("#root_folder_id#", "12");
			sqlStatement = sqlStatement.replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, folderAccessRights, "folder_id", false));
			folderTable = queryMap((short) 1001, sqlStatement);
		}

		folderTree = queryMap((short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

		// The #sort_clause# placeholder is replaced with orderBy before the query runs.
		queryTeamMappingToReports = queryTeamMappingToReports.replaceFirst("#sort_clause#", orderBy);
		reportFolderTable = queryMap((short) 1003, queryTeamMappingToReports);

		// Unlike the other trees, this map stores plain names rather than descriptor objects.
		reportTable = queryMap((short) 1001, "SELECT sqlreport_id, sqlreport_name FROM table_sqlreport");

		// select the root folders and request the children for each of them
		appendSqlReportRoots(session, folderAccessRights, folderTable, folderTree, reportFolderTable, reportTable, jsonString, teamIds, userId);

		return jsonString.toString();
	}

	/**
	 * Opens the report tree array and writes each permitted root. Each root's subtree is delegated
	 * to appendFolderAndReports, which receives the folder tree, the folder-to-report map and the
	 * report names.
	 */
	private void appendSqlReportRoots(HttpSession session, Vector folderAccessRights, HashMap<Integer, CNameAndIdArrayDescriptor> folderTable, HashMap<Integer, CNameAndIdArrayDescriptor> folders1, HashMap<Integer, CNameAndIdArrayDescriptor> folders2, HashMap<Integer, String> reportTable, StringBuffer jsonString, Vector teamIds, String userId) {

		CNameAndIdArrayDescriptor rootFolderDescriptor;
		boolean isFirstRoot;
		Iterator<Integer> rootFolderKeys;
		Integer rootFolderKey;

		jsonString.append("[");

		isFirstRoot = true;
		rootFolderKeys = folderTable.keySet().iterator();

		while (rootFolderKeys.hasNext()) {

			rootFolderKey = rootFolderKeys.next();

			// do not show the first level of the folder tree
			if (rootFolderKey.intValue() > 13) {

				// The SQL report recycle bin is excluded here and emitted after the loop.
				if ((rootFolderKey.intValue() != GlobalSettings2.sqlReportRecycleBinFolderId)) {

					if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderKey)) {

						// dependencies: folders1
						rootFolderDescriptor = folders1.get(rootFolderKey);

						// A root without an entry in folders1 is skipped, so no empty node is
						// written for it.
						if (rootFolderDescriptor != null) {
							CTraceUtils.trace((short) (4), GlobalSettings2.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolderDescriptor);
							// {"type":"fl","id":15,"name":"New root folder","childs":[...]}
							if (isFirstRoot) {
								isFirstRoot = false;
							} else {
								jsonString.append(",");
							}

							// append the structure for the child
							jsonString.append("{\"type\":\"fl\",\"id\":" + (int) rootFolderKey + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolderDescriptor.name)) + "\",\"childs\":[");

							// recursively append the folder children
							appendFolderAndReports(session, folderAccessRights, folders1, folders2, reportTable, (int) rootFolderKey, rootFolderDescriptor, jsonString, teamIds, userId);

							jsonString.append("]}");
						}
					}
				}
			}
		}
		// special case for the recycle bin folder
		// prepare the contents only if the user has the appropriate rights
		if ((session != null) && com.zenrano.xapiserver.SetupAO_BL.hasRight(session, 2012)) {

			// A comma is added only after at least one root, keeping the array valid JSON.
			if (!isFirstRoot) {
				jsonString.append(",");
			}

			// The report recycle-bin node carries the id from
			// GlobalSettings2.sqlReportRecycleBinFolderId and the localized label.
			jsonString.append("{\"type\":\"rb\",\"id\":" + GlobalSettings2.sqlReportRecycleBinFolderId + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");

			// recursively append the folder children
			appendFolderAndReports(session, folderAccessRights, folders1, folders2, reportTable, GlobalSettings2.sqlReportRecycleBinFolderId, folders1.get(GlobalSettings2.sqlReportRecycleBinFolderId), jsonString, teamIds, userId);
			jsonString.append("]}");
		}

		// Closes the top-level array, which is "[]" when no root is permitted and the recycle-bin
		// right is missing.
		jsonString.append("]");
	}



}
