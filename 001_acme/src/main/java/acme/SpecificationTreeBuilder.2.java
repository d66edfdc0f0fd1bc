/*
 * Builds a JSON tree of companies, folders and SUTs for one HTTP session, and answers whether one
 * folder lies under another. getSutTree parses a filter expression, loads companies, root folders,
 * the folder hierarchy, SUT rows and SUT–requirement links through queryMap, and can drop SUTs by
 * their last change date in memory. It then passes all the maps to appendFolderTree, which writes
 * company nodes and calls the recursive appendFolderNodes for every folder. Team id 10 or user id
 * "10" bypasses the company and folder access lists throughout. isDescendantFolder reloads the
 * same folder hierarchy and searches it depth first.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CCustomFieldIdTypeOperatorAndValueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SpecificationTreeBuilder
	implements QueryProvider, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults
{
	private int treeDepth;
	private int limit;
	
	/**
	 * Returns a JSON array string built from the session's rights and the filters in filtersInfo.
	 * When GlobalSettings2.buildTreesInMainThread is false nothing is appended, so the result is
	 * an empty string. bRestrictSUT is not read here.
	 */
	public String getSutTree(HttpSession session, String filtersInfo, boolean bRestrictSUT)
 {
		StringBuffer tree = new StringBuffer();

		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"[thread utils  ]  ", "[" + session.getId() + "] calling getSutTree_API()...");

		String searchMode = "";
		String search = "";
		Vector freezeList = new Vector();
		Vector coverageName = new Vector();
		Vector coverageValue = new Vector();
		Vector startDateName = new Vector();
		Vector startDateValue = new Vector();
		Vector stopDateName = new Vector();
		Vector stopDateValue = new Vector();
		Vector stredSutName = new Vector();
		Vector stredSutValue = new Vector();
		Vector lastModifiedName = new Vector();
		Vector lastModifiedValue = new Vector();
		Vector vectorFilters = new Vector();

		// Each pass hands the remaining text to parseExpressionParts, which fills the name, mode
		// and value buffers and returns the unparsed rest. The loop ends once that rest is null or
		// empty.
		String filters = filtersInfo.trim();
		while (filters!=null && filters.length()>0) {
			StringBuffer filterName = new StringBuffer();
			StringBuffer filterMode = new StringBuffer();
			StringBuffer filterValue = new StringBuffer();
			filters = SqlFilterBuilder.parseExpressionParts(filters, filterName, filterMode, filterValue);
			String sFilterName = filterName.toString();
			String sFilterMode = filterMode.toString();
			String sFilterValue = filterValue.toString();

			// A later plain_text filter overwrites an earlier one, and only the CONTAINS mode is
			// turned into SQL further down.
			if (sFilterName.equalsIgnoreCase("plain_text")) {
				searchMode = sFilterMode;
				search = sFilterValue;
			} else if (sFilterName.equalsIgnoreCase("freeze_status")) {
				// Freeze values from several freeze_status filters accumulate into one list, which
				// becomes a single IN condition on the locked column.
				freezeList.addAll(CConversionUtils.delimitedStringToIntegerVector(sFilterValue));
			} else if (sFilterName.equalsIgnoreCase("coverage")) {
				// Operator and value are kept in parallel vectors at the same index. A non-numeric
				// coverage value makes parseInt throw NumberFormatException out of the method.
				coverageName.add(sFilterMode);
				coverageValue.add(Integer.parseInt(sFilterValue));
			} else if (sFilterName.equalsIgnoreCase("start_date")) {
				startDateName.add(sFilterMode);
				startDateValue.add(sFilterValue);
			} else if (sFilterName.equalsIgnoreCase("stop_date")) {
				stopDateName.add(sFilterMode);
				stopDateValue.add(sFilterValue);
			} else if (sFilterName.equalsIgnoreCase("version")) {
				stredSutName.add(sFilterMode);
				stredSutValue.add(sFilterValue);
			} else if (sFilterName.equalsIgnoreCase("last_modified")) {
				lastModifiedName.add(sFilterMode);
				lastModifiedValue.add(sFilterValue);
			} else if (sFilterName.startsWith("field_")) {
				int fieldId = -1;
				int type = -1;

				// custom field type codes: 1 string, 2 integer, 3 boolean, 4 html, 5 string choice, 6 date, 7 user, 8 user group
				if (sFilterName.startsWith("field_string_choice_")) {
					type = 5;
					fieldId = Integer.parseInt(sFilterName.substring(20, sFilterName.length()));
				} else if (sFilterName.startsWith("field_string_")) {
					type = 1;
					fieldId = Integer.parseInt(sFilterName.substring(13, sFilterName.length()));
				} else if (sFilterName.startsWith("field_integer_")) {
					type = 2;
					fieldId = Integer.parseInt(sFilterName.substring(14, sFilterName.length()));
				} else if (sFilterName.startsWith("field_boolean_")) {
					type = 3;
					fieldId = Integer.parseInt(sFilterName.substring(14, sFilterName.length()));
				} else if (sFilterName.startsWith("field_html_")) {
					type = 4;
					fieldId = Integer.parseInt(sFilterName.substring(11, sFilterName.length()));
				} else if (sFilterName.startsWith("field_date_")) {
					type = 6;
					fieldId = Integer.parseInt(sFilterName.substring(11, sFilterName.length()));
				} else if (sFilterName.startsWith("field_user_")) {
					type = 7;
					fieldId = Integer.parseInt(sFilterName.substring(11, sFilterName.length()));
				} else if (sFilterName.startsWith("field_usergroup_")) {
					type = 8;
					fieldId = Integer.parseInt(sFilterName.substring(16, sFilterName.length()));
				} else {
					System.err.println("invalid fieldName: " + sFilterName);
					// The filter text has already been advanced past this expression, so continue
					// moves on to the next one.
					continue;
				}

				vectorFilters.add(
						new CCustomFieldIdTypeOperatorAndValueDescriptor(fieldId, (short) type, sFilterMode, sFilterValue));

			} else {
				System.err.println("invalid fieldName: " + sFilterName);
			}
		}

		Vector folderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		Vector companyAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getCompanyAccessRights(session);
		CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
				"[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);
		CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
				"[thread utils  ]  ", "[" + session.getId() + "] companyAccessRights=" + companyAccessRights);

		// A non-empty team selection stored in the session takes precedence over all of the user's
		// teams.
		Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty()) {
			teamIds = (Vector) session.getAttribute("team_ids");
		}
		String userId = (String) session.getAttribute("user_id");

		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"[thread utils  ]  ", "teamIds = " + teamIds);
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
				"[thread utils  ]  ", "userId = " + userId);

		HashMap companies = null;
		HashMap companyRootFolders = null;
		HashMap folderNames = null;
		HashMap sutFiles = null;
		HashMap sutDatas = null;
		HashMap sutReqs = null;

		String sqlOrderBy = "ORDER BY folder_id, sut_name, sut_version";


		if (GlobalSettings2.buildTreesInMainThread) {

			// ----------------------------------------------------------------------------------------------------------------------------
			CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
					"[thread utils  ]  ", "getting sut tree in main thread...");

			// Team 10 or user "10" sees every company. Otherwise the query is limited to the ids
			// in companyAccessRights, expanded by splitVectorIntegerToMultipleInClause into one or
			// more IN clauses.
			if (teamIds.contains(10) || userId.equals("10")) {
				String legacySql = "SELECT table_company.company_id, company_name FROM table_company ORDER BY company_name";
				companies = queryMap((short) 1001, legacySql);
			} else {
				String legacySql = "SELECT table_company.company_id, company_name FROM table_company WHERE #company_ids# ORDER BY company_name";
				legacySql = legacySql.replaceFirst("#company_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(
						GlobalSettings2.inClauseSetting, companyAccessRights, "company_id", false));
				companies = queryMap((short) 1001, legacySql);
			}

			// ROOT FOLDER BY COMPANY: (CompanyRootFolders)
			if (teamIds.contains(10) || userId.equals("10")) {
				String legacySql = "SELECT table_company.company_id, folder_id FROM table_company, table_folder WHERE table_company.company_id=table_folder.company_id AND folder_id_2=#root_folder_id# ORDER BY table_company.company_id, folder_name";
				// Companies' top-level folders are those whose parent column folder_id_2 is folder
				// 2. appendFolderTree reads this map as one CIdArrayDescriptor of folder ids per
				// company.
				legacySql = legacySql.replaceFirst("#root_folder_id#", "2");
				companyRootFolders = queryMap((short) 1002, legacySql);
			} else {
				String legacySql = "SELECT table_company.company_id, folder_id FROM table_company, table_folder WHERE table_company.company_id=table_folder.company_id AND folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY table_company.company_id, folder_name";
				legacySql = legacySql.replaceFirst("#root_folder_id#", "2");
				legacySql = legacySql.replaceFirst("#folder_ids#", CConversionUtils
						.splitVectorIntegerToMultipleInClause(GlobalSettings2.inClauseSetting, folderAccessRights, "folder_id", false));
				companyRootFolders = queryMap((short) 1002, legacySql);
			}

			// FOLDER TREE (include recycle bin GlobalSettings2.recycleBinFolderId)
			folderNames = queryMap((short) 1003, 
					"SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

			StringBuffer filtersQuery = new StringBuffer();

			// Each OR branch matches the escaped search text anywhere in one of four text columns,
			// and the group is parenthesised so it combines as a single condition with the
			// conditions added after it.
			if( search.length() > 0 && searchMode.equalsIgnoreCase("CONTAINS") ) {
				filtersQuery.append("AND (sut_name LIKE '%" + CTextUtils.escapeStringForDatabase(search) + "%' ");
				filtersQuery.append("OR sut_description LIKE '%" + CTextUtils.escapeStringForDatabase(search) + "%' ");
				filtersQuery.append("OR introduction LIKE '%" + CTextUtils.escapeStringForDatabase(search) + "%' ");
				filtersQuery.append("OR conclusion LIKE '%" + CTextUtils.escapeStringForDatabase(search) + "%')\n");
			}
			if (freezeList.size() > 0) {
				SqlFilterBuilder.appendStringInClause(filtersQuery, "locked", freezeList);
			}
			// Each operator/value pair is appended in turn, so two coverage filters yield two
			// separate conditions.
			if (coverageName.size() > 0 && coverageValue.size() > 0) {
				for (int cpt = 0; cpt < coverageName.size(); cpt++) {
					SqlFilterBuilder.appendIntCondition(filtersQuery, "coverage", (String) coverageName.get(cpt),
							((Integer) coverageValue.get(cpt)).intValue());
				}
			}
			if (startDateName.size() > 0 && startDateValue.size() > 0) {
				for (int cpt = 0; cpt < startDateName.size(); cpt++) {
					SqlFilterBuilder.appendDateCondition(filtersQuery, "start_date",
							(String) startDateName.get(cpt),
							(String) startDateValue.get(cpt));
				}
			}
			if (stopDateName.size() > 0 && stopDateValue.size() > 0) {
				for (int cpt = 0; cpt < stopDateName.size(); cpt++) {
					SqlFilterBuilder.appendDateCondition(filtersQuery, "stop_date",
							(String) stopDateName.get(cpt),
							(String) stopDateValue.get(cpt));
				}
			}
			if (stredSutName.size() > 0 && stredSutValue.size() > 0) {
				for (int cpt = 0; cpt < stredSutName.size(); cpt++) {
					SqlFilterBuilder.appendStringCondition(filtersQuery, "sut_version",
							(String) stredSutName.get(cpt),
							(String) stredSutValue.get(cpt));
				}
			}
			// The whole custom field vector is passed once per type code 1 to 8, so each call
			// handles the descriptors of one field type.
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 1, "sut");
			}
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 2, "sut");
			}
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 3, "sut");
			}
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 4, "sut");
			}
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 5, "sut");
			}
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 6, "sut");
			}
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 7, "sut");
			}
			if (vectorFilters.size() > 0) {
				SqlFilterBuilder.appendCustomFieldFilter(filtersQuery, vectorFilters, (short) 8, "sut");
			}
			// The same filter text feeds two queries: strSutQuery loads the SUT details, and sql
			// selects only their ids to serve as the subquery for last-change dates.
			String strFiltersQuery = filtersQuery.toString();

			// all SUT information
			String strSutQuery = "SELECT table_sut.sut_id, sut_name, sut_version, coverage, locked \n"
					+ "FROM table_sut, table_sut_data, table_sut_data_tag \n"
					+ "WHERE 1=1 \n"
					+ "#condition_current_revision_sut# \n"
					+ "#filter# ";
			strSutQuery = strSutQuery.replaceAll("#condition_current_revision_sut#",
					SqlEscaper.currentRevisionSutCondition(session.getAttribute("timetag_id") + ""));
			strSutQuery = strSutQuery.replaceFirst("#filter#", strFiltersQuery);
			String sql = "SELECT table_sut.sut_id \n"
					+ "FROM table_sut, table_sut_data, table_sut_data_tag \n"
					+ "WHERE 1=1 \n"
					+ "#condition_current_revision_sut# \n"
					+ "#filter# ";
			sql = sql.replaceAll("#condition_current_revision_sut#",
					SqlEscaper.currentRevisionSutCondition(session.getAttribute("timetag_id") + ""));
			sql = sql.replaceFirst("#filter#", strFiltersQuery);

			// This folder-to-SUT listing carries no user filters. SUTs removed by a filter are
			// therefore still listed per folder, and appendFolderNodes skips them when they are
			// absent from sutDatas.
			String strCommonSutsQuery = "SELECT DISTINCT table_folder.folder_id, table_folder.folder_name, table_sut.sut_id, sut_name, sut_version FROM table_sut, table_sut_data, table_sut_data_tag, table_folder WHERE 1=1 #condition_current_revision_sut# AND table_sut.folder_id=table_folder.folder_id #sort_clause#";
			strCommonSutsQuery = strCommonSutsQuery.replaceAll("#condition_current_revision_sut#",
					SqlEscaper.currentRevisionSutCondition(session.getAttribute("timetag_id") + ""));
			strCommonSutsQuery = strCommonSutsQuery.replaceFirst("#sort_clause#", sqlOrderBy);
			// SUTS BY FOLDER:
			sutFiles = queryMap((short) 1003, strCommonSutsQuery);

			// Read by appendFolderNodes as SutDescriptor values keyed by sut id. Only SUTs that
			// pass the SQL filters are present.
			sutDatas = queryMap((short) 1030,
					strSutQuery);

			String sqlQuery = "SELECT DISTINCT sut_id, requirement_id FROM table_sut_req, table_sut_req_tag WHERE 1=1 #condition_current_link_sut_req# ORDER BY sut_id, requirement_id";
			sqlQuery = sqlQuery.replaceAll("#condition_current_link_sut_req#",
					SqlEscaper.currentRevisionLinkCondition(session.getAttribute("timetag_id") + ""));
			// One CIdArrayDescriptor per sut id holds the linked requirement ids, taken at the
			// session's timetag.
			sutReqs = queryMap((short) 1002, sqlQuery);

			// Last-modified filters are applied in memory after the SQL filters, because the date
			// comes from the latest table_change row of type 11 for each filtered SUT.
			boolean filterOnLastModified = lastModifiedValue.size() > 0;
			HashMap hmLastChangeDate = new HashMap();
			if (filterOnLastModified) {
				String strQuery = "SELECT sut_id, MAX(date_submitted) FROM "
						+ "(#subQuery#) _sut, table_change WHERE table_change.type=11 AND _sut.sut_id=table_change.id GROUP BY sut_id";
				strQuery = strQuery.replaceFirst("#subQuery#", sql);
				hmLastChangeDate = ServiceLocator.getSuService().queryStringMap(strQuery);

				Iterator iterSutDatas = sutDatas.entrySet().iterator();
				while (iterSutDatas.hasNext()) {
					boolean isToRemove = false;

					Map.Entry e = (Map.Entry) iterSutDatas.next();

					if (filterOnLastModified) {
						// Every last_modified condition must hold, and the first one that fails
						// removes the entry through the iterator, which is the only way to remove
						// entries while iterating this HashMap.
						String sLastChangeDatetime = (String) hmLastChangeDate.get(e.getKey());
						if (sLastChangeDatetime != null) {
							Calendar lastChangeDate = CCalendarUtils.stringToCalendar(sLastChangeDatetime);

							for (int i = 0; i < lastModifiedName.size(); i++) {
								// EQUALS and DIFFERS compare the full Calendar values, so a stored
								// datetime is equal only when every field matches the parsed
								// filter value.
								if (((String) lastModifiedName.get(i)).equalsIgnoreCase("EQUALS")) {
									if (lastChangeDate.compareTo(CCalendarUtils.stringToCalendar(
											(String) lastModifiedValue.get(i), false)) != 0) {
										iterSutDatas.remove();
										isToRemove = true;
										break;
									}
								} else if (((String) lastModifiedName.get(i)).equalsIgnoreCase("DIFFERS")) {
									if (lastChangeDate.compareTo(CCalendarUtils.stringToCalendar(
											(String) lastModifiedValue.get(i), false)) == 0) {
										iterSutDatas.remove();
										isToRemove = true;
										break;
									}
								} else if (((String) lastModifiedName.get(i)).equalsIgnoreCase("GREATER")) {
									if (lastChangeDate.compareTo(CCalendarUtils.stringToCalendar(
											(String) lastModifiedValue.get(i), false)) <= 0) {
										iterSutDatas.remove();
										isToRemove = true;
										break;
									}
								} else if (((String) lastModifiedName.get(i)).equalsIgnoreCase("LOWER")) {
									if (lastChangeDate.compareTo(CCalendarUtils.stringToCalendar(
											(String) lastModifiedValue.get(i), false)) >= 0) {
										iterSutDatas.remove();
										isToRemove = true;
										break;
									}
								} else if (((String) lastModifiedName.get(i)).equalsIgnoreCase("BETWEEN")) {
									String[] tabString = ((String) lastModifiedValue.get(i)).split(",");
									Calendar fromDate = CCalendarUtils.stringToCalendar(tabString[0], false);
									Calendar toDate = CCalendarUtils.stringToCalendar(tabString[1], false);

									if (lastChangeDate.compareTo(fromDate) <=0
											|| lastChangeDate.compareTo(toDate) >=0) {
										iterSutDatas.remove();
										isToRemove = true;
										break;
									}
								}
							}
						} else {
							// no recorded change: the SUT cannot match a last-modified filter
							iterSutDatas.remove();
							isToRemove = true;
							continue;
						}
					}
					if (isToRemove)
						continue;
				}
			}

			// All maps are ready at this point, and the tree is written into the same buffer that
			// is returned.
			appendFolderTree(session, folderAccessRights, companies, companyRootFolders, folderNames, sutFiles, sutDatas, sutReqs,
					tree, teamIds, userId);

			// ----------------------------------------------------------------------------------------------------------------------------
		}

		return tree.toString();
	}

	/**
	 * Writes the outer JSON array: one "cm" node per company with id above 1, then an optional
	 * "rb" recycle bin node. needsComma puts separators only between nodes that are actually
	 * written.
	 */
	private void appendFolderTree(HttpSession session, Vector folderAccessRights, HashMap companies,
			HashMap companyRootFolders, HashMap folderNames, HashMap sutFiles, HashMap sutDatas, HashMap sutReqs,
			StringBuffer tree, Vector teamIds, String userId)
	{
		tree.append("[");

		boolean needsComma = false;

		for (Integer companyId : (Set<Integer>) companies.keySet()) {
			if (companyId > 1) {
				String company = ((CNameDescriptor) companies.get(companyId)).name;

				if (needsComma) {
					tree.append(",");
				} else {
					needsComma = true;
				}

				String sCmID = companyId.toString();
				tree.append("{\"type\":\"cm\",\"id\":" + sCmID + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(company))
						+ "\",\"childs\":[");

				// A company with no root folder entry is still written, with an empty childs
				// array.
				CIdArrayDescriptor folder = (CIdArrayDescriptor) companyRootFolders.get(companyId);
				if (folder != null) {
					CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
							"[thread utils  ]  ", "company: " + company);

					boolean needsVirgule = false;

					for (Integer rootFolderId : (ArrayList<Integer>) folder.idArray) {
						// Root folder ids up to 13 are never shown. The others appear only if the
						// user has the team 10 or user "10" bypass or the id is in
						// folderAccessRights.
						if (rootFolderId > 13) {
							if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderId)) {
								CNameAndIdArrayDescriptor rootFolder = (CNameAndIdArrayDescriptor) folderNames.get(rootFolderId);
								if (rootFolder != null) {
									CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
											"[thread utils  ]  ", "   rootFolder: " + rootFolder);

									if (needsVirgule) {
										tree.append(",");
									} else {
										needsVirgule = true;
									}

									String smRFID = rootFolderId.toString();
									tree.append("{\"type\":\"fl\",\"id\":" + smRFID + ",\"name\":\""
											+ CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
									appendFolderNodes(session, folderAccessRights, folderNames, sutFiles, sutDatas, sutReqs, rootFolderId, rootFolder,
											tree, teamIds, userId);
									tree.append("]}");

								}
							}
						}
					}
				}
				tree.append("]}");

			}
		}

		// The recycle bin node is added only when the session holds right 2001. It is separated by
		// a comma only if a company node came before it.
		if (session!=null && com.zenrano.xapiserver.ApiResponses.hasRight(session, 2001)) {

			if (needsComma) {
				tree.append(",");
			}

			// The recycle bin's children are rendered with the same folder recursion as any other
			// folder.
			tree.append("{\"type\":\"rb\",\"id\":" + GlobalSettings2.recycleBinFolderId + ",\"name\":\""
					+ ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin")
					+ "\",\"childs\":[");
			appendFolderNodes(session, folderAccessRights, folderNames, sutFiles, sutDatas, sutReqs, GlobalSettings2.recycleBinFolderId,
					(CNameAndIdArrayDescriptor) folderNames.get(Integer.valueOf(GlobalSettings2.recycleBinFolderId)), tree, teamIds, userId);
			tree.append("]}");
		}

		tree.append("]");
	}

	/**
	 * Writes the children of folderId into the open childs array: first its accessible subfolders,
	 * recursing into each, then its SUTs. needsComma is shared by both loops, so the first SUT
	 * after a subfolder gets a leading comma.
	 */
	private void appendFolderNodes(HttpSession session, Vector folderAccessRights, HashMap folderNames, HashMap sutFiles, HashMap sutDatas, HashMap sutReqs,
			int folderId, CNameAndIdArrayDescriptor folder, StringBuffer tree, Vector teamIds, String userId)
 {
		boolean needsComma = false;

		if (folder != null && folder.idArray != null) {

			for (Integer subFolderId : ((ArrayList<Integer>) folder.idArray)) {

				// Unless the user has the team 10 or user "10" bypass, a subfolder outside
				// folderAccessRights is skipped together with its whole subtree.
				if (!teamIds.contains(10) && !userId.equals("10")) {
					if (!folderAccessRights.contains(subFolderId))
						continue;
				}

				if (needsComma) {
					tree.append(",");
				} else {
					needsComma = true;
				}

				String sSubFolderID = subFolderId.toString();
				// Names go through HTML escaping first and then JSON escaping, so they can be
				// inserted between the quotes of the JSON string.
				tree.append("{\"type\":\"fl\", \"id\":" + sSubFolderID + ",\"name\":\""
						+ CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(((CNameAndIdArrayDescriptor) folderNames.get(subFolderId)).name))
						+ "\",\"childs\":[");

				CNameAndIdArrayDescriptor subfolder = (CNameAndIdArrayDescriptor) folderNames.get(subFolderId);
				if (subfolder != null) {
					appendFolderNodes(session, folderAccessRights, folderNames, sutFiles, sutDatas, sutReqs, subFolderId, subfolder, tree, teamIds, userId);
				}
				tree.append("]}");
			}
		}

		CNameAndIdArrayDescriptor sutArray = (CNameAndIdArrayDescriptor) sutFiles.get(folderId);

		if (sutArray != null) {
			CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
					"[thread utils  ]  ", "      folder: " + sutArray);

			for (Integer sutDataID : ((ArrayList<Integer>) sutArray.idArray)) {
				SutDescriptor sd = (SutDescriptor) sutDatas.get(sutDataID);
				// A SUT listed in the folder but missing from sutDatas was removed by a filter, or
				// its details were not returned, so no node is written for it.
				if (sd == null) {
					CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
							"[thread utils  ]  ", "missing or filtered sut data " + sutDataID);
					continue;
				}

				CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
						"[thread utils  ]  ", "         sut       : " + sd);

				CIdArrayDescriptor reqs = (CIdArrayDescriptor) sutReqs.get(sutDataID);
				String sReqs = "[]";
				// The requirement list's toString output, such as "[3, 7]", is already a valid
				// JSON array of numbers. With no links, R is the empty array.
				if (reqs != null)
					sReqs = reqs.idArray.toString();

				CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true,
						"[thread utils  ]  ", "         requirements: " + reqs);

				// pn1, pcn1 and n1 below are taken from the first three entries of the array this
				// call returns.
				Object[] ratios = checkAndNormalizeRatios(sd.numbers);

				if (needsComma) {
					tree.append(",");
				} else {
					needsComma = true;
				}

				String sSD = sutDataID.toString();

				tree.append("{\"type\":\"su\",\"id\":" + sSD + ",\"name\":\""
						+ CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(sd.name)) + "\",\"version\":\""
						+ CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(sd.version)) + "\",\"freeze\":\"" + sd.freeze + "\",\"nbSu\":1"
						+ ",\"pn1\":" + ratios[0] + ",\"pcn1\":" + ratios[1] + ",\"n1\":" + ratios[2] + ",\"R\":"
						+ sReqs + "}");
			}
		}
	}

	/**
	 * Returns true when folderA equals folderB or lies anywhere beneath folderB. The folder
	 * hierarchy is reloaded from the database on each call.
	 */
	public boolean isDescendantFolder(int folderA, int folderB)
	{
	    if (folderA == folderB) {
	        return true;
	    }
	    String query = "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name";
	    HashMap folderNames = queryMap((short) 1003, query);

	    return isDescendantFolderIn(folderNames, folderA, folderB);
	}

	/**
	 * Works on an already loaded map, in the same shape as the folder query above, and starts with
	 * an empty visited set for each search.
	 */
	public boolean isDescendantFolderIn(HashMap folderStore, int folderA, int folderB)
	{
	    HashSet visited = new HashSet();

	    // The arguments swap roles here: folderB is where the search starts and folderA is the
	    // target. For example, with 20 containing 21 and 21 containing 22, a call with folderA 22
	    // and folderB 20 walks 20 to 21 to 22 and returns true.
	    return searchFolderPath(folderStore, folderA, folderB, visited);
	}

	// depth-first search from currentFolder down to targetFolder; visited guards against cycles
	private boolean searchFolderPath(HashMap folderStore, int targetFolder, int currentFolder, HashSet visited)
	{
	    if (currentFolder == targetFolder) {
	        return true;
	    }
	    // add returns false for an id seen before, so each folder is expanded at most once and a
	    // cycle in the parent links ends the branch instead of recursing forever.
	    if (!visited.add(currentFolder)) {
	        return false;
	    }

	    CNameAndIdArrayDescriptor folder = (CNameAndIdArrayDescriptor) folderStore.get(currentFolder);
	    // A folder missing from the map, or one without a child list, has nothing to search below
	    // it.
	    if (folder == null || folder.idArray == null) {
	        return false;
	    }

	    for (Integer childId : (ArrayList<Integer>) folder.idArray) {
	        // The first child subtree that reaches the target ends the search immediately.
	        if (searchFolderPath(folderStore, targetFolder, childId.intValue(), visited)) {
	            return true;
	        }
	    }

	    return false;
	}

}
