/*
 * Builds JSON arrays for a user's dashboard: folders, timetags with work left, campaign sessions
 * with test cases pending, and defects, plus folder-hierarchy lookups. Each writer puts a numeric
 * user id into an SQL template, runs it through a ServiceLocator service or queryMap, and appends
 * one object per row to a caller-supplied StringBuffer. A first-element flag places commas only
 * between elements. Names are HTML-escaped and then JSON-escaped before being embedded. The folder
 * helpers load the whole folder table on each call and derive descendant lists recursively,
 * keeping no state between calls.
 */
package acme;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.type.descriptor.CCustomFieldIdTypeOperatorAndValueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xstudio.sql.tree.descriptor.CRequirementDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpSession;
import com.zenrano.xapiserver.RequirementApi;
import com.zenrano.xcommon.type.descriptor.CSutCoverageDescriptor;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.type.descriptor.CRequirementCoverageDescriptor;
import com.zenrano.xcommon.type.descriptor.CSpecificationCoverageDescriptor;
import com.zenrano.xapiserver.ApiResponses;
import java.util.regex.Matcher;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.descriptor.CNameAndValueDescriptor;
import org.w3c.dom.NodeList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.descriptor.CIdAndNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.type.descriptor.CResultsDescriptor;
import java.util.LinkedHashMap;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecificationTreeBuilder
  implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults
{
    private int primaryId;
    private int secondaryId;
    private short primaryType;
    private short secondaryType;

    public void writeFoldersJson(String userId, StringBuffer buf, String sqlTpl) {
        // userIdLiteral throws NumberFormatException for non-numeric ids, so no query runs for
        // them.
        String sql = sqlTpl.replaceFirst("#user_id#", userIdLiteral(userId));
        Vector rows = ServiceLocator.getTuService().runTreeQuery((short) 900, sql);
        // Rows are filtered for the user after loading, so the JSON holds only the nodes that
        // filterForUser leaves in the vector.
        ServiceLocator.getSelectEngine().filterForUser(rows, userId);
        appendTreeNodesJson(rows, buf);
    }

    public void appendTreeNodesJson(Vector nodes, StringBuffer buf) {
        buf.append("[");
        // first stays false until one node is written, and every later node gets a leading comma,
        // so an empty vector yields just [].
        boolean first = false;
        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
            ExportScope node = (ExportScope) it.next();
            if (!first) {
                first = true;
            } else {
                buf.append(",");
            }
            // The name is HTML-escaped first and then JSON-escaped, so quotes and backslashes in
            // it cannot end the JSON string early.
            buf.append("{\"type\":\"" + ExportScope.typeCode(node.type)+ 
                "\",\"id\":" + node.id+ 
                ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(node.name)) + "\"}");
        }
        buf.append("]");
    }

    public void writeTimetagsJson(String userId, StringBuffer buf, String sqlTpl) {
        // #current_timetag_id# is replaced at every occurrence with the thread index, while
        // #user_id# is replaced only at its first occurrence.
        String sql = sqlTpl
            .replaceAll("#current_timetag_id#", "" + AppContext.getThreadIndex())
            .replaceFirst("#user_id#", userIdLiteral(userId));
        HashMap map = queryMap((short) 1011, sql);
        buf.append("[");
        boolean first = false;
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            NameStatusPriorityProgressDescriptor s = (NameStatusPriorityProgressDescriptor) map.get(id);
            String name = s.name;
            short status = s.status;
            short priority = s.priority;
            double completed = s.completed;
            double total = s.total;
            // only timetags that still have work left
            if (!(total > 0 && completed < total)) {
                continue;
            }
            if (!first) {
                first = true;
            } else {
                buf.append(",");
            }
            buf.append("{\"type\":\"t\",\"id\":" + id+ 
                ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(name)) + "\"" + 
                ",\"status\":" + status+ 
                ",\"priority\":" + priority+ 
                ",\"completed\":" + completed+ 
                ",\"total\":" + total + "}");
        }
        buf.append("]");
    }

    public void writeCampaignSessionsJson(String userId, StringBuffer buf) {
        String sql = "SELECT tid, campaign_session_name, campaign_session_status,        SUM(success), SUM(failure), SUM(indefinite), SUM(notExecuted), SUM(notExecutable) FROM    (   SELECT table_sess.campaign_session_id AS tid, campaign_session_name, campaign_session_status,           SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success,           SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure,           SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite,           SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notExecuted,           SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notExecutable    FROM table_sess LEFT JOIN table_exec ON table_sess.campaign_session_id = table_exec.campaign_session_id \t\t\t\t    LEFT JOIN table_case ON table_exec.case_id = table_case.case_id \t\t\t\t    LEFT JOIN table_test ON table_case.test_id = table_test.test_id    WHERE user_id=#user_id#    AND (campaign_session_stopDate IS NULL         OR table_sess.campaign_session_id IN (             SELECT DISTINCT campaign_session_id             FROM table_exec             WHERE testcase_exec_result = 0    ))    GROUP BY table_sess.campaign_session_id, campaign_session_name, campaign_session_status    ) tmp2 GROUP BY tid, campaign_session_name, campaign_session_status"
                .replaceFirst("#user_id#", userIdLiteral(userId));

        // A positive maximum age swaps in the campaignSessionSql template, bounded by a start
        // date; zero or less keeps the inline query above.
        if (AppContext.applicationPropsAlt.getMaxAgeCompletedItemsInDashboard() > 0 ) {
            Calendar startCal = CCalendarUtils.getTimezonedInstance();
            // Adding a negative amount to DAY_OF_WEEK moves the calendar back that many days, so a
            // setting of 7 gives one week before now.
            startCal.add(Calendar.DAY_OF_WEEK, -1 * AppContext.applicationPropsAlt.getMaxAgeCompletedItemsInDashboard());

            sql = SpecificationTreeBuilder.campaignSessionSql
                    .replaceFirst("#user_id#", userIdLiteral(userId))
                    .replaceFirst("#start_date#", CCalendarUtils.calendarToSimpleString(startCal));
        }

        HashMap<Integer, CampaignSessionRecord> map = queryMap((short) 1016, sql);
        buf.append("[");
        boolean first = false;
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            CampaignSessionRecord cs = map.get(id);
            String name = cs.name;
            short status = cs.status;
            int success = cs.results.success;
            int failure = cs.results.failure;
            int indefinite = cs.results.indefinite;
            int notExecuted = cs.results.notExecuted;
            int notExecutable = cs.results.notExecutable;
            System.err.println("CS_" + id + " - - > " + success + "/" + failure + "/" + indefinite + "/" + notExecuted + "/" + notExecutable);
            // notExecuted counts toward total but not toward completed, so 3 success, 1 failure
            // and 2 notExecuted give completed 4 of total 6, and the session is written.
            int total = success + failure + indefinite + notExecutable + notExecuted;
            int completed = success + failure + indefinite + notExecutable;
            // sessions without results or with test cases still to run
            if (total == 0 || (total > 0 && completed < total)) {
                if (!first) {
                    first = true;
                } else {
                    buf.append(",");
                }
                buf.append("{\"type\":\"cs\",\"id\":" + id+ 
                    ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(name)) + "\"" + 
                    ",\"status\":" + status+ 
                    ",\"completed\":" + completed+ 
                    ",\"total\":" + total + "}");
            }
        }
        buf.append("]");
    }

    public void writeDefectsJson(String userId, StringBuffer buf, String sqlTpl) {
        // A negative connector id means no integrated connector; the method then writes an empty
        // array and runs no query.
        if (AppContext.integratedConnectorIndex < 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, 
                "#thread import #  ", "Could import if there is no Integrated connector configured!");
            buf.append("[]");
            return;
        }
        String clause = "";
        // Any sorting value other than the two known ones replaces #sort_clause# with an empty
        // string, so the query gets no ORDER BY.
        if (AppContext.applicationPropsAlt.getDashboardBugToFixSorting().equals("Per id")) {
            clause = "ORDER BY table_def_int.defect_id DESC";
        } else if (AppContext.applicationPropsAlt.getDashboardBugToFixSorting().equals("Per priority then status")) {
            clause = "ORDER BY priority ASC, status DESC";
        }

        String sql = sqlTpl
            .replaceAll("#condition_current_revision_defint#", SqlEscaper.defectRevisionCondition("" + AppContext.getThreadIndex()))
            .replaceFirst("#user_id#", userIdLiteral(userId))
            .replaceFirst("#sort_clause#", clause);
        HashMap<Integer, DefectRecord> map = queryMap((short) 1012, sql);
        buf.append("[");
        boolean first = false;
        // Unlike the timetag and session writers, this one writes every defect row, with no
        // completion filter.
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            DefectRecord d = map.get(id);
            String name = d.name;
            short status = d.status;
            short severity = d.severity;
            short priority = d.priority;
            double completed = d.completed;
            double total = d.total;
            if (!first) {
                first = true;
            } else {
                buf.append(",");
            }
            buf.append("{\"type\":\"d\",\"id\":" + id+ 
                ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(name)) + "\"" + 
                ",\"status\":" + status+ 
                ",\"severity\":" + severity+ 
                ",\"priority\":" + priority+ 
                ",\"completed\":" + completed+ 
                ",\"total\":" + total + "}");
        }
        buf.append("]");
    }

    private static String userIdLiteral(String userId) {
        // Trimming and converting through long leaves plain decimal digits, so " 007 " becomes
        // "7"; blank or non-numeric input throws NumberFormatException.
        return String.valueOf(Long.parseLong(userId.trim()));
    }

    public ArrayList getDescendantIds(int folderId) {
        // The whole descendant map is rebuilt on each call. A folder missing from table_folder
        // returns null, while a folder with no children returns an empty list.
        return (ArrayList) buildDescendantMap().get(folderId);
    }

    public Vector getSelfAndDescendantIds(int folderId) {
        Vector result = new Vector();
        // The requested folder always comes first, followed by its descendants in the order they
        // were collected.
        result.add(Integer.valueOf(folderId));
        ArrayList descendants = getDescendantIds(folderId);
        if (descendants != null) {
            result.addAll(descendants);
        }
        return result;
    }

    // maps each folder id to the ids of all folders below it
    public HashMap buildDescendantMap() {
        // Keys are folder_id and values are folder_id_2, which collectDescendants reads as the
        // parent id.
        HashMap parentMap = queryIntMap((short) 1000, "SELECT folder_id, folder_id_2 FROM table_folder");
        HashMap descendantMap = new HashMap();
        for (Iterator it = parentMap.keySet().iterator(); it.hasNext(); ) {
            int folderId = ((Integer) it.next()).intValue();
            ArrayList descendants = new ArrayList();
            // Every visited folder triggers a full scan of the map, so the cost grows roughly with
            // the square of the folder count.
            collectDescendants(folderId, parentMap, descendants);
            descendantMap.put(Integer.valueOf(folderId), descendants);
        }
        return descendantMap;
    }

    /**
     * Depth-first: each child of folderId is appended and then its own children, so parents {1:1,
     * 2:1, 3:2} give [2, 3] for folder 1.
     */
    private static void collectDescendants(int folderId, HashMap parentMap, ArrayList descendants) {
        for (Iterator it = parentMap.keySet().iterator(); it.hasNext(); ) {
            int id = ((Integer) it.next()).intValue();
            int parentId = ((Integer) parentMap.get(Integer.valueOf(id))).intValue();
            // parentId != id skips folders that are their own parent, and the contains check stops
            // a cycle from recursing forever.
            if (parentId == folderId && parentId != id && !descendants.contains(Integer.valueOf(id))) {
                descendants.add(Integer.valueOf(id));
                collectDescendants(id, parentMap, descendants);
            }
        }
    }


/*
 * Builds a JSON tree of companies, folders and SUTs for one HTTP session, and answers whether one
 * folder lies under another. getSutTree parses a filter expression, loads companies, root folders,
 * the folder hierarchy, SUT rows and SUT–requirement links through queryMap, and can drop SUTs by
 * their last change date in memory. It then passes all the maps to appendFolderTree, which writes
 * company nodes and calls the recursive appendFolderNodes for every folder. Team id 10 or user id
 * "10" bypasses the company and folder access lists throughout. isDescendantFolder reloads the
 * same folder hierarchy and searches it depth first.
 */
	
	/**
	 * Returns a JSON array string built from the session's rights and the filters in filtersInfo.
	 * When AppContext.buildTreesInMainThread is false nothing is appended, so the result is
	 * an empty string. bRestrictSUT is not read here.
	 */
	public String getSutTree(HttpSession session, String filtersInfo, boolean bRestrictSUT)
 {
		StringBuffer tree = new StringBuffer();

		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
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
		CTraceUtils.trace((short) 4, AppContext.logLevel, true,
				"[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true,
				"[thread utils  ]  ", "[" + session.getId() + "] companyAccessRights=" + companyAccessRights);

		// A non-empty team selection stored in the session takes precedence over all of the user's
		// teams.
		Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty()) {
			teamIds = (Vector) session.getAttribute("team_ids");
		}
		String userId = (String) session.getAttribute("user_id");

		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"[thread utils  ]  ", "teamIds = " + teamIds);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"[thread utils  ]  ", "userId = " + userId);

		HashMap companies = null;
		HashMap companyRootFolders = null;
		HashMap folderNames = null;
		HashMap sutFiles = null;
		HashMap sutDatas = null;
		HashMap sutReqs = null;

		String sqlOrderBy = "ORDER BY folder_id, sut_name, sut_version";


		if (AppContext.buildTreesInMainThread) {

			// ----------------------------------------------------------------------------------------------------------------------------
			CTraceUtils.trace((short) 3, AppContext.logLevel, true,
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
						AppContext.databaseType, companyAccessRights, "company_id", false));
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
						.splitVectorIntegerToMultipleInClause(AppContext.databaseType, folderAccessRights, "folder_id", false));
				companyRootFolders = queryMap((short) 1002, legacySql);
			}

			// FOLDER TREE (include recycle bin AppContext.intSettingB)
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
			strSutQuery = strSutQuery.replaceFirst("#filter#", Matcher.quoteReplacement(strFiltersQuery));
			String sql = "SELECT table_sut.sut_id \n"
					+ "FROM table_sut, table_sut_data, table_sut_data_tag \n"
					+ "WHERE 1=1 \n"
					+ "#condition_current_revision_sut# \n"
					+ "#filter# ";
			sql = sql.replaceAll("#condition_current_revision_sut#",
					SqlEscaper.currentRevisionSutCondition(session.getAttribute("timetag_id") + ""));
			sql = sql.replaceFirst("#filter#", Matcher.quoteReplacement(strFiltersQuery));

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
					SqlEscaper.currentLinkSutReqCondition(session.getAttribute("timetag_id") + ""));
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
				strQuery = strQuery.replaceFirst("#subQuery#", Matcher.quoteReplacement(sql));
				hmLastChangeDate = ServiceLocator.getSelectEngine().queryLatestChangeDates(strQuery);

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
				tree.append("{\"type\":\"cm\",\"id\":" + sCmID + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(company))
						+ "\",\"childs\":[");

				// A company with no root folder entry is still written, with an empty childs
				// array.
				CIdArrayDescriptor folder = (CIdArrayDescriptor) companyRootFolders.get(companyId);
				if (folder != null) {
					CTraceUtils.trace((short) 4, AppContext.logLevel, true,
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
									CTraceUtils.trace((short) 4, AppContext.logLevel, true,
											"[thread utils  ]  ", "   rootFolder: " + rootFolder);

									if (needsVirgule) {
										tree.append(",");
									} else {
										needsVirgule = true;
									}

									String smRFID = rootFolderId.toString();
									tree.append("{\"type\":\"fl\",\"id\":" + smRFID + ",\"name\":\""
											+ CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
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
			tree.append("{\"type\":\"rb\",\"id\":" + AppContext.intSettingB + ",\"name\":\""
					+ ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin")
					+ "\",\"childs\":[");
			appendFolderNodes(session, folderAccessRights, folderNames, sutFiles, sutDatas, sutReqs, AppContext.intSettingB,
					(CNameAndIdArrayDescriptor) folderNames.get(Integer.valueOf(AppContext.intSettingB)), tree, teamIds, userId);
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
						+ CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor) folderNames.get(subFolderId)).name))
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
			CTraceUtils.trace((short) 4, AppContext.logLevel, true,
					"[thread utils  ]  ", "      folder: " + sutArray);

			for (Integer sutDataID : ((ArrayList<Integer>) sutArray.idArray)) {
				SutDescriptor sd = (SutDescriptor) sutDatas.get(sutDataID);
				// A SUT listed in the folder but missing from sutDatas was removed by a filter, or
				// its details were not returned, so no node is written for it.
				if (sd == null) {
					CTraceUtils.trace((short) 4, AppContext.logLevel, true,
							"[thread utils  ]  ", "missing or filtered sut data " + sutDataID);
					continue;
				}

				CTraceUtils.trace((short) 4, AppContext.logLevel, true,
						"[thread utils  ]  ", "         sut       : " + sd);

				CIdArrayDescriptor reqs = (CIdArrayDescriptor) sutReqs.get(sutDataID);
				String sReqs = "[]";
				// The requirement list's toString output, such as "[3, 7]", is already a valid
				// JSON array of numbers. With no links, R is the empty array.
				if (reqs != null)
					sReqs = reqs.idArray.toString();

				CTraceUtils.trace((short) 4, AppContext.logLevel, true,
						"[thread utils  ]  ", "         requirements: " + reqs);

				// pn1, pcn1 and n1 below are taken from the first three entries of the array this
				// call returns.
				Object[] ratios = boxNumbers(sd.coverage);

				if (needsComma) {
					tree.append(",");
				} else {
					needsComma = true;
				}

				String sSD = sutDataID.toString();

				tree.append("{\"type\":\"su\",\"id\":" + sSD + ",\"name\":\""
						+ CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(sd.name)) + "\",\"version\":\""
						+ CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(sd.version)) + "\",\"freeze\":\"" + sd.freeze + "\",\"nbSu\":1"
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

/*
 * Walks a folder tree held in id-keyed maps to gather the ids attached to each folder, and builds
 * and runs a per-sut result statistics query. The two collect methods recurse depth-first through
 * idToFolderMap and append the ids found in one or two lookup maps to Vectors the caller owns, so
 * repeated calls keep extending the same lists. buildSutStatistics reads shared static settings in
 * AppContext to pick one of four SQL texts, fills its placeholders and hands it to the
 * registry's query service. boxNumbers is a separate helper that packs one short into a
 * three-element array.
 */
    /**
     * Post-order walk: every child found in idToFolderMap is fully processed before the ids mapped
     * to fatherId are appended. For example, folder 1 with children [2, 3] and idToFolderIdsMap
     * {2: [20], 1: [10, 11]} yields [20, 10, 11], with 3 adding nothing. Children missing from
     * idToFolderMap are skipped, and duplicates are kept. No visited set is kept, so the maps must
     * form a tree; a child pointing back to an ancestor would recurse until the stack overflows.
     */
    public void collectFolderIds(HttpSession session, HashMap idToFolderMap, HashMap idToFolderIdsMap, int fatherId, CNameAndIdArrayDescriptor fatherFolder, Vector collectedIds) {
        // A null child list means no recursion; only the folder's own ids are collected.
        if (fatherFolder.idArray!=null) {
            for (int childId : (ArrayList<Integer>) fatherFolder.idArray) {
                CNameAndIdArrayDescriptor childFolder = (CNameAndIdArrayDescriptor)idToFolderMap.get(childId);
                if (childFolder!=null) {
                    collectFolderIds(session, idToFolderMap, idToFolderIdsMap, childId, childFolder, collectedIds);
                }
            }
        }
        // The lookup uses fatherId, not fatherFolder, so the caller must pass the id under which
        // fatherFolder is stored in idToFolderMap.
        CNameAndIdArrayDescriptor folderInSutHierarchy = (CNameAndIdArrayDescriptor)idToFolderIdsMap.get(fatherId);
        if (folderInSutHierarchy!=null) {
            // Logged at trace level 4, filtered against the configured logLevel.
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + folderInSutHierarchy);
            for (int id : (ArrayList<Integer>) folderInSutHierarchy.idArray) {
                collectedIds.add(id);
            }
        }
    }

    /**
     * Same post-order walk as collectFolderIds, but it fills two lists in one traversal. Ids from
     * idToFolderIdsMap1 go to collectedIds1 and ids from idToFolderIdsMap2 go to collectedIds2,
     * independently. A folder may therefore add to one list, both or neither.
     */
    public void collectFolderIdsPair(HttpSession session, HashMap idToFolderMap, HashMap idToFolderIdsMap1, HashMap idToFolderIdsMap2, int fatherId, CNameAndIdArrayDescriptor fatherFolder, Vector collectedIds1, Vector collectedIds2) {
        if (fatherFolder.idArray!=null) {
            for (int childId : (ArrayList<Integer>) fatherFolder.idArray) {
                CNameAndIdArrayDescriptor childFolder = (CNameAndIdArrayDescriptor)idToFolderMap.get(childId);
                if (childFolder!=null) {
                    collectFolderIdsPair(session, idToFolderMap, idToFolderIdsMap1, idToFolderIdsMap2, childId, childFolder, collectedIds1, collectedIds2);
                }
            }
        }
        CNameAndIdArrayDescriptor folderInSutHierarchy1 = (CNameAndIdArrayDescriptor)idToFolderIdsMap1.get(fatherId);
        if (folderInSutHierarchy1!=null) {
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + folderInSutHierarchy1);
            for (int id : (ArrayList<Integer>) folderInSutHierarchy1.idArray) {
                collectedIds1.add(id);
            }
        }
        // Checked whether or not the first map had an entry, so the two lists are built without
        // affecting each other.
        CNameAndIdArrayDescriptor folderInSutHierarchy2 = (CNameAndIdArrayDescriptor)idToFolderIdsMap2.get(fatherId);
        if (folderInSutHierarchy2!=null) {
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + folderInSutHierarchy2);
            for (int id : (ArrayList<Integer>) folderInSutHierarchy2.idArray) {
                collectedIds2.add(id);
            }
        }
    }


    /**
     * Returns the query service's map, or null when enabledPlugins has no ZENRANO_ALM entry or
     * databaseType is not 1 to 4. The query sums, for the given sut, five 0/1 flags over its
     * covering test cases: success, failure, indefinite, not executed and not executable. Each
     * case contributes the flag of its latest qualifying result.
     */
    public HashMap buildSutStatistics(String sut_id) {
        if (AppContext.enabledPlugins.get("ZENRANO_ALM") != null) {
            int bh = AppContext.databaseType;
            String cmd = null;
            // Parsing as a long and printing it back normalises the id, so " 007 " becomes "7" and
            // only a plain decimal number is placed in the SQL. Null or non-numeric input throws
            // before any query is built.
            sut_id = String.valueOf(Long.parseLong(sut_id.trim()));

            // Values 1 and 4 use the form that turns comparisons directly into 0/1 columns and
            // uses IF. Values 2 and 3 use CASE WHEN expressions with the same meaning.
            if (bh == 1 || bh == 4) {
                // With specifications in the lifecycle, coverage runs from sut to requirement,
                // then to specification, then to test, through table_req_spec, table_spec_test and
                // their tag tables. Otherwise requirements link to tests directly through
                // table_req_test.
                if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                    // coveringSut lists each distinct test case reachable from the sut.
                    // resultsOnSut keeps, for each sut and case, the execution at the latest
                    // timestamp among rows passing the filters. The LEFT JOIN keeps covering cases
                    // that have no such execution, and their NULL result counts as notexecuted.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       testcase_exec_result=1 AS success,  \t       testcase_exec_result=2 AS failure,  \t       testcase_exec_result=3 AS indefinite,  \t       IF (testcase_exec_result=0 OR testcase_exec_result IS NULL, 1, 0) AS notexecuted, \t       testcase_exec_result=4 AS notexecutable  \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_spec, table_spec_test,                table_sut_req_tag, table_req_spec_tag, table_spec_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_spec_test# \t\t   AND table_spec_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    // replaceAll reads its replacement as a regex replacement string, so a '$' or
                    // '\' in the generated condition is interpreted rather than copied.
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_spec_test#", SqlEscaper.conditionCurrentLinkSutReqSpecTest(AppContext.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    // Executions with result 0 are never taken as the latest result, so a later
                    // unexecuted entry does not hide an earlier real outcome.
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    // This decides whether result 4 may count as the latest result. A case run
                    // first with 2 and later with 4 counts as a failure when the setting is off,
                    // because the 4 row is filtered out, and as not executable when it is on.
                    if (AppContext.applicationPropsAlt!=null && AppContext.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
                else {
                    // Same statistics with coverage taken straight from table_req_test, so only
                    // requirement-to-test links count.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       testcase_exec_result=1 AS success,  \t       testcase_exec_result=2 AS failure,  \t       testcase_exec_result=3 AS indefinite,  \t       IF (testcase_exec_result=0 OR testcase_exec_result IS NULL, 1, 0) AS notexecuted, \t       testcase_exec_result=4 AS notexecutable  \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_test,                table_sut_req_tag, table_req_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_test# \t\t   AND table_req_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_test#", SqlEscaper.conditionCurrentLinkSutReqTest(AppContext.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    if (AppContext.applicationPropsAlt!=null && AppContext.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
            }

            else if (bh == 2 || bh == 3) {
                if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                    // The CASE WHEN columns give the same 0/1 flags as the first branch, so the
                    // five sums mean the same across both forms.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       (CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) As success, \t       (CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure, \t       (CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite, \t       (CASE WHEN testcase_exec_result=0 OR testcase_exec_result IS NULL THEN 1 ELSE 0 END) AS notexecuted, \t       (CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_spec, table_spec_test,                table_sut_req_tag, table_req_spec_tag, table_spec_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_spec_test# \t\t   AND table_spec_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_spec_test#", SqlEscaper.conditionCurrentLinkSutReqSpecTest(AppContext.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    if (AppContext.applicationPropsAlt!=null && AppContext.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
                else {
                    // The CASE WHEN form combined with direct requirement-to-test coverage.
                    cmd = "SELECT sut_id, SUM(success), SUM(failure), SUM(indefinite), SUM(notexecuted), SUM(notexecutable) FROM     ( \tSELECT coveringSut.sut_id, coveringSut.case_id,  \t       (CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) As success, \t       (CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure, \t       (CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite, \t       (CASE WHEN testcase_exec_result=0 OR testcase_exec_result IS NULL THEN 1 ELSE 0 END) AS notexecuted, \t       (CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notexecutable \tFROM  \t    ( \t\t   SELECT DISTINCT sut_id, case_id \t\t   FROM table_sut_req, table_req_test,                table_sut_req_tag, table_req_test_tag,                table_case           WHERE sut_id=#sut_id# #condition_current_link_sut_req_test# \t\t   AND table_req_test.test_id=table_case.test_id \t    ) coveringSut \t    LEFT JOIN  \t    ( \t\tSELECT executedOnSut.sut_id, executedOnSut.case_id, testcase_exec_result \t\tFROM table_sess, \t\t     table_exec, \t\t     ( \t\t\tSELECT sut_id, case_id, MAX(timestamp) AS maxTime \t\t\tFROM table_exec, table_sess \t\t\tWHERE table_sess.campaign_session_id=table_exec.campaign_session_id            #filter_ne#            #filter_na# \t\t\tGROUP BY sut_id, case_id \t\t      ) executedOnSut \t\tWHERE table_sess.campaign_session_id = table_exec.campaign_session_id \t\tAND table_sess.sut_id = executedOnSut.sut_id \t\tAND table_exec.case_id = executedOnSut.case_id \t\tAND table_exec.timestamp = executedOnSut.maxTime \t    ) resultsOnSut \t    ON resultsOnSut.sut_id = coveringSut.sut_id \t    AND resultsOnSut.case_id = coveringSut.case_id     ) stats GROUP BY sut_id";
                    cmd = cmd.replaceAll("#condition_current_link_sut_req_test#", SqlEscaper.conditionCurrentLinkSutReqTest(AppContext.getThreadIndex()+""));
                    cmd = cmd.replaceAll("#sut_id#", sut_id);
                    cmd = cmd.replaceAll("#filter_ne#", "AND testcase_exec_result<>0");
                    if (AppContext.applicationPropsAlt!=null && AppContext.applicationPropsAlt.isNotExecutableSignificantResultInHistory()) {
                        cmd = cmd.replaceAll("#filter_na#", "");
                    } else {
                        cmd = cmd.replaceAll("#filter_na#", "AND testcase_exec_result<>4");
                    }
                }
            }

            // Any other bh leaves cmd null, so the query runs only for the four known values and
            // the method otherwise falls through to return null.
            if ((bh == 1) || (bh == 2) || (bh == 3) || (bh == 4)) {
                // 1031 is passed as queryMap's first argument, and the map it returns is handed
                // back unchanged.
                return queryMap((short) 1031, cmd);
            }
        }
        return null;
    }

    /**
     * The first element is always 1L, whatever the input. It is followed by value widened to
     * double and value boxed as a Short, so 5 gives {1L, 5.0, (short) 5}. Callers must cast the
     * elements to Long, Double and Short; casting the last one to Integer fails.
     */
    public static Object[] boxNumbers(short value) {
        long longValue = 0L;
        double doubleValue = 0.0;
        int intValue = 0;
        return new Object[] {1L, (double)value, value};
    }

/*
 * Computes three weighted coverage ratios for one SUT. It walks, for each connector index, from
 * the SUT to its linked requirements and then either to specifications and their tests or straight
 * to tests, using only revisions and links matching the session's timetag_id. computeSutCoverage
 * first fills per-connector lookup maps from SQL queries and the requirement tree JSON, then gives
 * each test a score. It then rolls the scores upward one level at a time as pairs of maps, an
 * integer total weight and a double weighted covered sum per id. Each pass reads maps built by the
 * pass before it, so their order must be kept.
 */



/**
 * Only computeSutCoverage is defined here. queryMap and the trace helpers it calls come from
 * elsewhere in the type.
 */
    /**
     * Returns (N1, N2, N3). N1 is the ratio over requirement priority weights. N2 is the ratio
     * over specification weights, or over test weights when specifications are not in the
     * lifecycle. N3 is the test-level ratio, and it stays 0 when specifications are off. A
     * non-numeric sutId throws NumberFormatException before any query runs.
     */
    public CSutCoverageDescriptor computeSutCoverage(HttpSession session, String sutId) {
        HashMap hashMapRequirements[] = null;
        HashMap hashMapC[] = null;
        HashMap hashMapSpecifications[] = null;
        HashMap hashMapC0[] = null;
        HashMap hashMapCspec[] = null;
        HashMap hashMapTests[] = null;
        HashMap hashMapC1 = null;
        HashMap hashMapW2 = null;
        HashMap hashMapX2 = null;
        HashMap hashMapY3[] = null;
        HashMap hashMapZ3[] = null;
        HashMap hashMapW3[] = null;
        HashMap hashMapX3[] = null;
        HashMap hashMapY4 = null;
        HashMap hashMapZ4 = null;
        HashMap hashMapW4 = null;
        HashMap hashMapX4 = null;
        HashMap hashMapU4 = null;
        HashMap hashMapV4 = null;

        int nb1 = 0;
        double nb2 = 0;

        int i;
        String sqlQuery;
        Vector requirementIds;
        ArrayList<Integer> linkedRequirementIds;
        ArrayList<Integer> specificationIds;
        ArrayList<Integer> testIds;
        HashMap hashMapSUT;
        String jsonRequirements;
        CRequirementDescriptor hashMapEntry;
        SpecificationDescriptor specificationEntry;
        CIdArrayDescriptor idArrayEntry;
        TestDescriptor testEntry;
        SutDescriptor sutEntry;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] calling getSutN1N2N3_API(session, " + sutId + ")...");
        // The daily statistics run has no session: it reads the latest revisions (timetag 10).
        String timetagId = session == null ? "10" : "" + session.getAttribute("timetag_id");

        // Parsed once and put into every query as a number, so only digits reach the SQL text.
        int sutIdNumber = Integer.parseInt(sutId);

        sqlQuery =
                "SELECT table_sut.sut_id, sut_name, sut_version, coverage, locked "
                        + "FROM table_sut, table_sut_data, table_sut_data_tag "
                        + "WHERE table_sut.sut_id=#sut_id# #condition_current_revision_sut# ";
        // Placeholders are filled with replaceAll and replaceFirst, so each placeholder must
        // appear once and its name must match the template exactly.
        sqlQuery = sqlQuery.replaceAll("#condition_current_revision_sut#", SqlEscaper.currentRevisionSutCondition(timetagId)).replaceFirst("#sut_id#", String.valueOf(sutIdNumber));
        // Values are later cast to SutDescriptor, keyed by Integer sut id. The query filters on
        // the requested id, so the loops over this map below only ever see that SUT.
        hashMapSUT = queryMap((short) 1030, sqlQuery);

        // Every per-connector array has nbConnectors slots. A slot stays null when the SUT has no
        // requirement links on that connector, and each later pass checks for that null.
        hashMapC = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapRequirements = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapC0 = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapSpecifications = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapCspec = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapTests = new HashMap[AppContext.requirementPropsAlt.nbConnectors];

        // Fetched once outside the connector loop and reused for every connector, so the tree is
        // built only one time per call. Without a session it is built whole, past the user's cache.
        jsonRequirements = session == null ? buildRequirementTree(null, "", false) : RequirementApi.getRequirementsTree2(session, "", "false", "smart", null);

        for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "================================ index=" + i + " =======================================");
            sqlQuery =
                    "SELECT DISTINCT sut_id, requirement_id "
                            + "FROM table_sut_req, table_sut_req_tag "
                            + "WHERE sut_id=#sut_id# AND conn_index=#conn_index# #condition_current_link_sut_req# "
                            + "ORDER BY requirement_id";
            // The link condition limits the rows to links current for the session's time tag.
            // conn_index keeps each connector's requirement ids separate.
            sqlQuery = sqlQuery.replaceAll("#condition_current_link_sut_req#", SqlEscaper.currentLinkSutReqCondition(timetagId)).replaceFirst("#sut_id#", String.valueOf(sutIdNumber)).replaceFirst("#conn_index#", i + "");
            // Values are CIdArrayDescriptor keyed by the first selected column, here sut_id, with
            // idArray holding the linked requirement ids.
            hashMapC[i] = queryMap((short) 1002, sqlQuery);
            // The key is boxed to Integer, matching the map's keys. Looking it up with a String
            // would never match.
            idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(Integer.parseInt(sutId));
            // With no links on this connector, every other slot i stays null. That includes
            // hashMapC0[i] and hashMapTests[i], and the later passes rely on the nulls to skip the
            // connector.
            if (idArrayEntry != null) {
                requirementIds = new Vector<>(idArrayEntry.idArray);
                // Read later as requirement id to CRequirementDescriptor, for just the requirement
                // ids linked on this connector.
                hashMapRequirements[i] = requirementsFromJson(session, i, jsonRequirements, requirementIds);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "hashMapRequirements = " + hashMapRequirements);

                // In this branch hashMapC0[i] maps a requirement to its specification ids. In the
                // else branch it maps a requirement to its test ids. Every later pass must read it
                // by the same switch.
                if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                    sqlQuery =
                            "SELECT DISTINCT requirement_id, specification_id "
                                    + "FROM table_req_spec, table_req_spec_tag "
                                    + "WHERE #requirement_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# "
                                    + "ORDER BY requirement_id, specification_id";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_link_req_spec#", SqlEscaper.getCurrentSpecificationLinkCondition(timetagId)).replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, requirementIds, "requirement_id", false)).replaceFirst("#conn_index#", i + "");
                    // One CIdArrayDescriptor per requirement_id, listing that requirement's
                    // specification ids on this connector.
                    hashMapC0[i] = queryMap((short) 1002, sqlQuery);

                    // distinct specifications linked to the requirements
                    Vector allSpecificationsIds = new Vector();
                    // Merges the specification lists of all requirements, dropping duplicates and
                    // keeping first-seen order. For example, [3,5] and [5,7] give [3,5,7].
                    for (Iterator idxEntry = hashMapC0[i].values().iterator(); idxEntry.hasNext(); ) {
                        for (int specificationId : (ArrayList<Integer>) ((CIdArrayDescriptor) idxEntry.next()).idArray) {
                            if (!allSpecificationsIds.contains(specificationId))
                                allSpecificationsIds.add(specificationId);
                        }
                    }

                    sqlQuery =
                            "SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest "
                                    + "FROM table_spec, table_spec_data, table_spec_data_tag "
                                    + "WHERE #specification_ids# #condition_current_revision_spec#";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition(timetagId)).replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, allSpecificationsIds, "table_spec.specification_id", false));
                    // Values are read later as SpecificationDescriptor keyed by specification id,
                    // giving priority, status and coverage.
                    hashMapSpecifications[i] = queryMap((short) 1033, sqlQuery);

                    sqlQuery =
                            "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag "
                                    + "WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition(timetagId)).replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, allSpecificationsIds, "specification_id", false));
                    // Specification to test links. This query has no conn_index filter, so the
                    // tests come only through the specification ids.
                    hashMapCspec[i] = queryMap((short) 1002, sqlQuery);

                    // distinct tests linked to the specifications
                    Vector allTestsIds = new Vector();
                    // Same de-duplication as above, applied to the test ids reached through
                    // specifications.
                    for (Iterator idxEntry = hashMapCspec[i].values().iterator(); idxEntry.hasNext(); ) {
                        for (int testId : (ArrayList<Integer>) ((CIdArrayDescriptor) idxEntry.next()).idArray) {
                            if (!allTestsIds.contains(testId))
                                allTestsIds.add(testId);
                        }
                    }

                    sqlQuery =
                            "SELECT tt.test_id, test_name,"
                                    + "   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), "
                                    + "test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag "
                                    + "WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND "
                                    + "#test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#";
                    // Only the test data tagged with the session's timetag_id is kept. The inner
                    // COUNT(*) adds each test's number of cases to the row.
                    sqlQuery = sqlQuery.replaceAll("#current_timetag_id#", timetagId).replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, allTestsIds, "tt.test_id", false));
                    // Values are read later as TestDescriptor keyed by test id, supplying
                    // priority, status and executability.
                    hashMapTests[i] = queryMap((short) 1071, sqlQuery);
                } else {
                    sqlQuery =
                            "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag "
                                    + "WHERE #requirement_ids# AND conn_index=#conn_index# #condition_current_link_req_test#"
                                    + " ORDER BY requirement_id, test_id";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition(timetagId)).replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, requirementIds, "requirement_id", false)).replaceFirst("#conn_index#", i + "");
                    // Requirements link directly to tests here, filtered by connector and time
                    // tag.
                    hashMapC0[i] = queryMap((short) 1002, sqlQuery);

                    // distinct tests linked to the requirements
                    Vector allTestsIds = new Vector();
                    // Merges the test lists of all requirements on this connector, dropping
                    // duplicates.
                    for (Iterator idxEntry = hashMapC0[i].values().iterator(); idxEntry.hasNext(); ) {
                        for (int testId : (ArrayList<Integer>) ((CIdArrayDescriptor) idxEntry.next()).idArray) {
                            if (!allTestsIds.contains(testId))
                                allTestsIds.add(testId);
                        }
                    }

                    sqlQuery =
                            "SELECT tt.test_id, test_name,"
                                    + "   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), "
                                    + "test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag "
                                    + "WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND "
                                    + "#test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#";
                    sqlQuery = sqlQuery.replaceAll("#current_timetag_id#", timetagId).replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, allTestsIds, "tt.test_id", false));
                    hashMapTests[i] = queryMap((short) 1071, sqlQuery);
                }
            }
        }
        // The roll-up maps are shared across connectors. Because of that, the first connector that
        // yields a test or specification fixes its score, and later connectors reuse it.
        hashMapC1 = new HashMap();
        hashMapW2 = new HashMap();
        hashMapX2 = new HashMap();
        hashMapY4 = new HashMap();
        hashMapZ4 = new HashMap();
        hashMapW4 = new HashMap();
        hashMapX4 = new HashMap();
        hashMapU4 = new HashMap();
        hashMapV4 = new HashMap();
        hashMapY3 = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapZ3 = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapW3 = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        hashMapX3 = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        // Gives each test a score, where 100 means fully counted. With status and executability
        // on, the score is the rounded mean of the two weights. For example, weights 100 and 50
        // give 75.
        for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
            if (hashMapTests[i] != null) {
                for (Iterator idxEntry = hashMapTests[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) idxEntry.next();
                    // A test linked through several connectors is scored once. Its first connector
                    // wins.
                    if (hashMapC1.containsKey(entry.getKey()) == false) {
                        testEntry = (TestDescriptor) entry.getValue();
                        if (AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                            hashMapC1.put((Integer) entry.getKey(), Math.round((CoverageMath.getStatusCoveragePercent(testEntry.status) + CoverageMath.getExecutabilityCoveragePercent(testEntry.executability)) / 2));
                        } else {
                            // With status and executability coverage off, every test counts in
                            // full.
                            hashMapC1.put((Integer) entry.getKey(), 100);
                        }
                    }
                }
            }
        }

        dumpMap("hashMapC1", hashMapC1);

        // Specification-lifecycle roll-up. Tests feed specifications (W2/X2), specifications feed
        // requirements (Y3/Z3 and W3/X3), and these feed the SUT (W4/X4 and U4/V4).
        if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
                if (hashMapSpecifications[i] != null) {
                    for (Iterator idxEntry = hashMapSpecifications[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        // hashMapW2 and hashMapX2 always gain keys together, so one check would
                        // do. Both keep the first connector's totals for a specification.
                        if (hashMapW2.containsKey(entry.getKey()) == false && hashMapX2.containsKey(entry.getKey()) == false) {
                            specificationEntry = (SpecificationDescriptor) entry.getValue();
                            idArrayEntry = (CIdArrayDescriptor) hashMapCspec[i].get(entry.getKey());
                            // A specification with no linked tests gets no W2/X2 entry. Later
                            // lookups of it then throw, and those are swallowed, so its weight and
                            // covered sum are left out.
                            if (idArrayEntry == null)
                                continue;
                            testIds = (ArrayList<Integer>) idArrayEntry.idArray;
                            nb1 = 0;
                            nb2 = 0;
                            for (int testId : testIds) {
                                // With test status off, each linked test adds the specification's
                                // own priority weight, and spec.coverage scaled by 1/100. With it
                                // on, each test adds its own priority weight, scaled by both
                                // coverage and test score over 10000.
                                if (!AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                                    nb1 += SpecificationStatusUtils.getPriorityWeight(specificationEntry.priority);
                                    nb2 += ((double) specificationEntry.coverage) * SpecificationStatusUtils.getPriorityWeight(specificationEntry.priority) / 100.0;
                                } else {
                                    testEntry = (TestDescriptor) hashMapTests[i].get(testId);
                                    if (testEntry != null) {
                                        nb1 += CoverageMath.getPriorityWeight(testEntry.priority);
                                        // Example: coverage 80 with two tests of weight 3 and
                                        // scores 100 and 50 gives nb1=6 and nb2=2.4+1.2=3.6, a
                                        // ratio of 0.6. Tests missing from hashMapTests[i] add
                                        // nothing.
                                        nb2 += ((double) specificationEntry.coverage) * CoverageMath.getPriorityWeight(testEntry.priority) * ((int) hashMapC1.get(testId)) / 10000.0;
                                    }
                                }
                            }
                            // Per specification, the total weight goes to W2 and the weighted
                            // covered sum to X2. X2/W2 is that specification's coverage ratio.
                            hashMapW2.put((Integer) entry.getKey(), nb1);
                            hashMapX2.put((Integer) entry.getKey(), nb2);
                        }
                    }
                }
            }

            dumpMap("hashMapW2", hashMapW2);
            dumpMapEntries("hashMapX2", hashMapX2);

            // Per connector, Y3 holds a requirement's total weight over its specifications and Z3
            // its covered sum. Z3/Y3 is the requirement's own coverage ratio, used as a factor in
            // the next two passes.
            for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
                hashMapY3[i] = new HashMap();
                hashMapZ3[i] = new HashMap();
                if (hashMapRequirements[i] != null) {
                    for (Iterator idxEntry = hashMapRequirements[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        hashMapEntry = (CRequirementDescriptor) entry.getValue();
                        if (hashMapEntry == null)
                            continue;
                        // hashMapC0[i] is non-null here, since it was set in the same branch as
                        // hashMapRequirements[i]. A requirement with no specification links is
                        // skipped, so it gets no Y3/Z3 entry.
                        idArrayEntry = (CIdArrayDescriptor) hashMapC0[i].get(entry.getKey());
                        if (idArrayEntry == null)
                            continue;
                        specificationIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        nb1 = 0;
                        nb2 = 0;
                        for (int specId : specificationIds) {
                            // With specification status off, each linked specification adds the
                            // requirement's priority weight. With it on, each adds its own
                            // priority weight, and its status percent scales the covered part.
                            if (!AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled()) {
                                nb1 += RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority);
                                nb2 += ((double) hashMapEntry.coverage) * RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority) / 100.0;
                            } else {
                                specificationEntry = (SpecificationDescriptor) hashMapSpecifications[i].get(specId);
                                if (specificationEntry != null) {
                                    nb1 += SpecificationStatusUtils.getPriorityWeight(specificationEntry.priority);
                                    // Example: requirement coverage 100 with specifications of
                                    // weight 2 at status 100 and weight 2 at status 50 gives nb1=4
                                    // and nb2=2+1=3, a ratio of 0.75.
                                    nb2 += ((double) hashMapEntry.coverage) * SpecificationStatusUtils.getPriorityWeight(specificationEntry.priority) * SpecificationStatusUtils.getStatusCoveragePercent(specificationEntry.status) / 10000.0;
                                }
                            }
                        }
                        hashMapY3[i].put((Integer) entry.getKey(), nb1);
                        hashMapZ3[i].put((Integer) entry.getKey(), nb2);
                    }
                }

                dumpMap("hashMapY3[" + i + "]", hashMapY3[i]);
                dumpMapEntries("hashMapZ3[" + i + "]", hashMapZ3[i]);
            }

            // Test-level totals per requirement. W3 sums the W2 weights of the requirement's
            // specifications. X3 sums each specification's X2 covered sum, scaled by the
            // requirement's Z3/Y3 ratio.
            for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
                hashMapW3[i] = new HashMap();
                hashMapX3[i] = new HashMap();
                if (hashMapRequirements[i] != null) {
                    for (Iterator idxEntry = hashMapRequirements[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        hashMapEntry = (CRequirementDescriptor) entry.getValue();

                        if (hashMapEntry == null)
                            continue;

                        int requirementId = (int) entry.getKey();

                        idArrayEntry = (CIdArrayDescriptor) hashMapC0[i].get(requirementId);
                        if (idArrayEntry == null)
                            continue;

                        specificationIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        nb1 = 0;
                        nb2 = 0;
                        for (int specId : specificationIds) {
                            try {
                                // A missing W2 or X2 entry makes the unboxing throw, and the catch
                                // then skips that specification. If the weight was already added
                                // when nb2 throws, only the covered part is lost.
                                nb1 += (int) hashMapW2.get(specId);
                                // Example: Z3/Y3 = 0.75 and X2 = 3.6 add 2.7. If Y3 is 0, the
                                // double division gives NaN rather than an exception, and the NaN
                                // spreads up to the final reset.
                                nb2 += ((double) hashMapZ3[i].get(requirementId)) / (int) hashMapY3[i].get(requirementId) * (double) hashMapX2.get(specId);
                            } catch (Exception e) {
                            }
                        }

                        // Every requirement that reaches this point gets an entry, even when all
                        // its specifications were skipped and both totals are 0.
                        hashMapW3[i].put((Integer) entry.getKey(), nb1);
                        hashMapX3[i].put((Integer) entry.getKey(), nb2);
                    }
                }

                dumpMap("hashMapW3[" + i + "]", hashMapW3[i]);
                dumpMapEntries("hashMapX3[" + i + "]", hashMapX3[i]);
            }
        } else {
            // Without specifications, W3/X3 come straight from the requirement's tests. The
            // formulas match the specification pass, using the requirement's coverage and priority
            // in place of the specification's.
            for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
                hashMapW3[i] = new HashMap();
                hashMapX3[i] = new HashMap();
                if (hashMapRequirements[i] != null) {
                    for (Iterator idxEntry = hashMapRequirements[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        hashMapEntry = (CRequirementDescriptor) entry.getValue();

                        if (hashMapEntry == null)
                            continue;

                        int requirementId = (int) entry.getKey();

                        idArrayEntry = (CIdArrayDescriptor) hashMapC0[i].get(requirementId);
                        if (idArrayEntry == null)
                            continue;

                        testIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        nb1 = 0;
                        nb2 = 0;
                        // With test status off, each test adds the requirement's priority weight.
                        // With it on, each test adds its own priority weight, and the test score
                        // from hashMapC1 scales the covered part.
                        for (int testId : testIds) {
                            if (!AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                                nb1 += RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority);
                                nb2 += ((double) hashMapEntry.coverage) * RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority) / 100.0;
                            } else {
                                testEntry = (TestDescriptor) hashMapTests[i].get(testId);
                                if (testEntry != null) {
                                    nb1 += CoverageMath.getPriorityWeight(testEntry.priority);
                                    // Example: coverage 90 with one test of weight 2 and score 50
                                    // gives nb1=2 and nb2=0.9, a ratio of 0.45.
                                    nb2 += ((double) hashMapEntry.coverage) * CoverageMath.getPriorityWeight(testEntry.priority) * ((int) hashMapC1.get(testId)) / 10000.0;
                                }
                            }
                        }

                        hashMapW3[i].put((Integer) entry.getKey(), nb1);
                        hashMapX3[i].put((Integer) entry.getKey(), nb2);
                    }
                }

                dumpMap("hashMapW3[" + i + "]", hashMapW3[i]);
                dumpMapEntries("hashMapX3[" + i + "]", hashMapX3[i]);
            }
        }

        // SUT level from requirement weights. Y4 is the total weight and Z4 the covered sum, so
        // Z4/Y4 becomes N1.
        for (Iterator idxEntry = hashMapSUT.entrySet().iterator(); idxEntry.hasNext(); ) {
            Map.Entry entry = (Map.Entry) idxEntry.next();
            sutEntry = (SutDescriptor) entry.getValue();
            if (sutEntry == null)
                continue;
            nb1 = 0;
            nb2 = 0;
            // Runs over every connector, but a connector with no links for this SUT is skipped
            // without touching the totals.
            for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
                idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(entry.getKey());
                if (idArrayEntry == null)
                    continue;
                linkedRequirementIds = (ArrayList<Integer>) idArrayEntry.idArray;
                if (!AppContext.applicationPropsAlt.isCoverageRequirementStatusEnabled()) {
                    // With requirement status off, the totals are set to 1 and coverage/100
                    // instead of summed. The loop then stops at the first connector that has
                    // links. For example, coverage 90 gives N1 = 0.9.
                    nb1 = 1;
                    nb2 = sutEntry.coverage / 100.0;
                    break;
                }
                for (int requirementId : linkedRequirementIds) {
                    hashMapEntry = (CRequirementDescriptor) hashMapRequirements[i].get(requirementId);
                    if (hashMapEntry != null) {
                        nb1 += RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority);
                        // Example: coverage 90 with requirements of weight 2 at status 100 and
                        // weight 1 at status 50 gives nb1=3 and nb2=1.8+0.45=2.25, so N1=0.75.
                        nb2 += ((double) sutEntry.coverage) * RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority) * RequirementFormatter.getStatusCoveragePercent(hashMapEntry.status) / 10000.0;
                    }
                }
            }
            // Stored even when the totals are 0. N1 then becomes 0/0, which is NaN and is reset to
            // 0 below.
            hashMapY4.put((Integer) entry.getKey(), nb1);
            hashMapZ4.put((Integer) entry.getKey(), nb2);
        }

        dumpMap("hashMapY4", hashMapY4);
        dumpMapEntries("hashMapZ4", hashMapZ4);

        // Specification level for the SUT. W4 sums the requirements' Y3 weights. X4 sums their Z3
        // covered sums, scaled by the SUT ratio Z4/Y4.
        if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            for (Iterator idxEntry = hashMapSUT.entrySet().iterator(); idxEntry.hasNext(); ) {
                Map.Entry entry = (Map.Entry) idxEntry.next();
                nb1 = 0;
                nb2 = 0;
                for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
                    idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(entry.getKey());
                    if (idArrayEntry != null) {
                        linkedRequirementIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        for (int requirementId : linkedRequirementIds) {
                            try {
                                nb1 += (int) hashMapY3[i].get(requirementId);
                                // Example: SUT ratio 0.75 with a requirement of Y3=4 and Z3=3 adds
                                // 4 and 2.25. A requirement missing from Y3 throws here and is
                                // skipped.
                                nb2 += ((double) hashMapZ4.get(entry.getKey())) / (int) hashMapY4.get(entry.getKey()) * (double) hashMapZ3[i].get(requirementId);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                hashMapW4.put((Integer) entry.getKey(), nb1);
                hashMapX4.put((Integer) entry.getKey(), nb2);
            }

            dumpMap("hashMapW4", hashMapW4);
            dumpMapEntries("hashMapX4", hashMapX4);
        }

        // Test level for the SUT. U4 sums the requirements' W3 weights, and V4 sums their X3
        // covered sums scaled by the ratio of the level just above.
        for (Iterator idxEntry = hashMapSUT.entrySet().iterator(); idxEntry.hasNext(); ) {
            Map.Entry entry = (Map.Entry) idxEntry.next();
            nb1 = 0;
            nb2 = 0;
            for (i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
                idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(entry.getKey());
                if (idArrayEntry != null) {
                    linkedRequirementIds = (ArrayList<Integer>) idArrayEntry.idArray;
                    for (int requirementId : linkedRequirementIds) {
                        try {
                            nb1 += (int) hashMapW3[i].get(requirementId);
                            if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                                // With specifications on, the scaling ratio is the
                                // specification-level X4/W4, so each level carries the coverage of
                                // every level above it.
                                nb2 += ((double) hashMapX4.get(entry.getKey())) / (int) hashMapW4.get(entry.getKey()) * (double) hashMapX3[i].get(requirementId);
                            } else {
                                // Without specifications, the test level is scaled straight by the
                                // requirement-level ratio Z4/Y4.
                                nb2 += ((double) hashMapZ4.get(entry.getKey())) / (int) hashMapY4.get(entry.getKey()) * (double) hashMapX3[i].get(requirementId);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // U4/V4 becomes N3 with specifications on, or N2 without them.
            hashMapU4.put((Integer) entry.getKey(), nb1);
            hashMapV4.put((Integer) entry.getKey(), nb2);
        }

        dumpMap("hashMapU4", hashMapU4);
        dumpMapEntries("hashMapV4", hashMapV4);

        // each level's coverage is its weighted sum divided by its total weight
        int sutId1 = Integer.parseInt(sutId);
        // Each ratio starts at 0 and stays 0 when a lookup is missing or unboxing throws, since
        // each division has its own catch.
        double N1 = 0, N2 = 0, N3 = 0;
        try {
            // Dividing a double by an int weight never throws here. A zero weight gives NaN or
            // Infinity, and only NaN is reset below.
            N1 = ((double) hashMapZ4.get(sutId1)) / (int) hashMapY4.get(sutId1);
        } catch (Exception e) {
        }
        // The two modes fill different slots. Specifications on gives N2 = specification level and
        // N3 = test level. Specifications off gives N2 = test level and leaves N3 at 0.
        if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            try {
                N2 = ((double) hashMapX4.get(sutId1)) / (int) hashMapW4.get(sutId1);
            } catch (Exception e) {
            }
            try {
                N3 = ((double) hashMapV4.get(sutId1)) / (int) hashMapU4.get(sutId1);
            } catch (Exception e) {
            }
        } else {
            // Same V4/U4 ratio as the N3 above, but returned as N2 when there is no specification
            // level.
            try {
                N2 = ((double) hashMapV4.get(sutId1)) / (int) hashMapU4.get(sutId1);
            } catch (Exception e) {
            }
        }

        // NaN comes from a level with both totals 0, or from a NaN carried up from a lower level.
        // It is reported as 0 coverage.
        if (Double.isNaN(N1)) N1 = 0;
        if (Double.isNaN(N2)) N2 = 0;
        if (Double.isNaN(N3)) N3 = 0;

        // Written straight to standard error, not through CTraceUtils, so it appears whatever
        // AppContext.logLevel is set to.
        System.err.println(" - - - - " + "N1=" + N1 + "    N2=" + N2 + "    N3=" + N3);

        // The ratios are fractions, where 1.0 means fully covered, not percentages.
        return (new CSutCoverageDescriptor(N1, N2, N3));
    }

/*
 * Computes weighted coverage ratios for one requirement or one specification from the tests and
 * specifications linked to it and their stored priority, status, executability and coverage
 * values. Each public method fetches link rows and data rows through queryMap. The SQL templates
 * have their placeholders filled with IN clauses and with conditions built from the session's
 * timetag_id. The rows are then folded into per-id weight maps and weighted-sum maps in numbered
 * steps, each step reading the maps filled by earlier ones, so the steps must run in order. Flags
 * on AppContext.applicationPropsAlt choose the requirement→specification→test chain or the direct
 * requirement→test chain, and whether test or specification status scales the sums.
 */
  /**
   * Returns two ratios for reqId: with specifications in the lifecycle, result1 is coverage
   * through linked specifications and result2 is coverage carried down to their tests; otherwise
   * result1 is coverage through directly linked tests and result2 stays 0. Any ratio whose maps
   * lack the requirement, or that comes out NaN, is returned as 0.
   */
  public CRequirementCoverageDescriptor getRequirementCoverage(HttpSession session, int legacy, String reqId)
  {
    HashMap hashMapRequirements;
    HashMap hashMapSpecificationChildren=null;
    HashMap hashMapSpecifications=null;
    HashMap hashMapTestChildren;
    HashMap hashMapTestsData;
    // C1 holds one percentage per test id; W2/X2 hold total weight and weighted coverage per
    // specification id; Y3/Z3 the same per requirement over its specifications; W3/X3 the same per
    // requirement over its tests.
    HashMap hashMapC1=null, hashMapW2=null, hashMapX2=null, hashMapY3=null, hashMapZ3=null, hashMapW3=null, hashMapX3=null;

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] calling getRequirementN1N2_API("+reqId+")...");
    Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
    Vector companyAccessRights = AuthSessionUtils.getCompanyAccessRights(session);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] folderAccessRights="+folderAccessRights);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] companyAccessRights="+companyAccessRights);

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting req tree in main thread...");
    // Integer.valueOf throws NumberFormatException for a non-numeric reqId before any query runs.
    Vector requirementIds = new Vector(); requirementIds.add(Integer.valueOf(reqId));
    // The converted tree is restricted to requirementIds; its values are read later as
    // CRequirementDescriptor and may be null, which the steps skip.
    hashMapRequirements = requirementsFromJson(session, legacy, RequirementApi.getRequirementsTree2(session, "", "false", "smart", null), requirementIds);
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "hashMapRequirements = "+hashMapRequirements);
    if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled())
    {
      // Link rows from requirement to specification, limited to the current link condition for the
      // session's timetag_id and to the connection index given by legacy.
      String sql_mm="SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE #requirement_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# ORDER BY requirement_id, specification_id"
        .replaceAll("#condition_current_link_req_spec#", SqlEscaper.getCurrentSpecificationLinkCondition(""+session.getAttribute("timetag_id")))
        .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, requirementIds, "requirement_id", false))
        .replaceFirst("#conn_index#", ""+legacy)
      ;
      // Read as a map from requirement id to a CIdArrayDescriptor whose idArray lists that
      // requirement's specification ids; steps 3 and 4 look it up by requirement id.
      hashMapSpecificationChildren=queryMap((short) 1002, sql_mm);
      Vector specificationIds=new Vector();
      Iterator it;
      // Collects the distinct specification ids in first-seen order; Vector.contains keeps one
      // copy of a specification shared by several requirements.
      for (it=hashMapSpecificationChildren.values().iterator(); it.hasNext();)
      {
        CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
        for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!specificationIds.contains(i)) specificationIds.add(i);
        }
      }
      // A requirement with no linked specification gets (0,0) at once, and no specification or
      // test query runs.
      if (specificationIds.size()==0) return new CRequirementCoverageDescriptor(0.0,0.0);
      
      sql_mm="SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag WHERE #specification_ids# #condition_current_revision_spec#"
              .replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition(""+session.getAttribute("timetag_id")))
              .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specificationIds, "table_spec.specification_id", false))
      ;
      // Keyed by specification id; step 2 casts each value to SpecificationDescriptor and step 3
      // looks up its priority and status.
      hashMapSpecifications=queryMap((short) 1033, sql_mm);
      
      sql_mm="SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
              .replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition(""+session.getAttribute("timetag_id")))
              .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specificationIds, "specification_id", false))
      ;
      // Specification id to the ids of its linked tests, read in step 2 the same way
      // hashMapSpecificationChildren is read in step 3.
      hashMapTestChildren=queryMap((short) 1002, sql_mm);
      Vector testIds=new Vector();
      for (it=hashMapTestChildren.values().iterator(); it.hasNext();)
      {
        CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
        for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!testIds.contains(i)) testIds.add(i);
        }
      }
      // Besides the test's own columns, a subquery counts its rows in table_case; only data tagged
      // with the session's timetag_id is selected.
      sql_mm="SELECT tt.test_id, test_name,  " +
            " (" +
            "    SELECT COUNT(*)" +
            "    FROM table_case" +
            "    WHERE test_id=tt.test_id " +
            "  )," +
            " test_priority, locked, status, executability, test_type_Id" +
            " FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
          .replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id"))
          .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "tt.test_id", false))
      ;
      // Keyed by test id and read as TestDescriptor, whose priority, status and executability
      // feed C1 and the weights.
      hashMapTestsData=queryMap((short) 1071, sql_mm);
    } else
    {
      // Direct requirement-to-test links, used when specifications are not part of the lifecycle.
      String sql_mm="SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE #requirement_ids# AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
        .replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition(""+session.getAttribute("timetag_id")))
        .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, requirementIds, "requirement_id", false))
        .replaceFirst("#conn_index#", ""+legacy)
      ;
      hashMapTestChildren=queryMap((short) 1002, sql_mm);
      Vector testIds=new Vector();
      Iterator it;
      for (it=hashMapTestChildren.values().iterator(); it.hasNext();)
      {
        CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
        for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!testIds.contains(i)) testIds.add(i);
        }
      }
      // With no linked test the requirement scores (0,0) before the test data query.
      if (testIds.size()==0) return new CRequirementCoverageDescriptor(0.0,0.0);

      sql_mm="SELECT tt.test_id, test_name,  " +
            " (" +
           "    SELECT COUNT(*)" +
           "    FROM table_case" +
           "    WHERE test_id=tt.test_id " +
           "  )," +
            " test_priority, locked, status, executability, test_type_Id" +
            " FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
          .replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id"))
          .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "tt.test_id", false))
      ;
      hashMapTestsData=queryMap((short) 1071, sql_mm);
    }
    {
      // All intermediate maps are created in both modes; in the direct mode W2, X2, Y3 and Z3 stay
      // empty because only step 2a runs.
      hashMapW2=new HashMap(); hashMapX2=new HashMap();
      hashMapY3=new HashMap(); hashMapZ3=new HashMap();
      hashMapW3=new HashMap(); hashMapX3=new HashMap();
    }
    {
      hashMapC1=new HashMap();
      for (Iterator it=hashMapTestsData.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        TestDescriptor tcd=(TestDescriptor)me.getValue();
        if (AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
          // The test percentage is the average of its status and executability percentages, e.g.
          // status 80 and executability 60 give 70.
          hashMapC1.put((Integer)me.getKey(), Math.round((CoverageMath.getStatusCoveragePercent(tcd.status)+CoverageMath.getExecutabilityCoveragePercent(tcd.executability))/2));
        } else {
          // A fixed 100 makes C1 neutral: coverage*weight*100/10000 equals coverage*weight/100.
          hashMapC1.put((Integer)me.getKey(), 100);
        }
      }
    }
    dumpMap("hashMapC1", hashMapC1);
    if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled())
    {
      // Step 2 / Fase 2
      for (Iterator it=hashMapSpecifications.entrySet().iterator(); it.hasNext();)
      {
        // For each specification the loop sums a weight (v1) and a weighted coverage (v2) over its
        // tests, so X2/W2 is that specification's coverage ratio.
        Map.Entry me=(Map.Entry)it.next();
        SpecificationDescriptor sd=(SpecificationDescriptor)me.getValue();
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapTestChildren.get(me.getKey());
        // A specification with no linked test gets no W2 or X2 entry, which step 4 must cope with.
        if (cid==null) continue;
        ArrayList<Integer> testIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=testIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled())
          {
            // Without test status every test adds the specification's own weight, so X2/W2 is
            // coverage/100: coverage 80, weight 3, two tests give 6 and 4.8, ratio 0.8.
            v1+=SpecificationStatusUtils.getPriorityWeight(sd.priority);
            v2+=(double)sd.coverage*SpecificationStatusUtils.getPriorityWeight(sd.priority)/100d;
          } else
          {
            TestDescriptor t=(TestDescriptor)hashMapTestsData.get(i);
            if (t!=null)
            {
              v1+=CoverageMath.getPriorityWeight(t.priority);
              // With test status each test adds its own priority weight scaled by its C1
              // percentage: coverage 100, weight 2, C1 70 add 2 to v1 and 100*2*70/10000 = 1.4 to
              // v2, ratio 0.7.
              v2+=(double)sd.coverage*CoverageMath.getPriorityWeight(t.priority)*((Integer)hashMapC1.get(i))/10000d;
            }
          }
        }
        // Entries are keyed by specification id, the key that step 4 uses to read them.
        hashMapW2.put((Integer)me.getKey(), v1);
        hashMapX2.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapW2", hashMapW2);
      dumpMapEntries("hashMapX2", hashMapX2);

      // Step 3 / Fase 3
      for (Iterator it=hashMapRequirements.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        CRequirementDescriptor rd=(CRequirementDescriptor)me.getValue();
        // Requirements with no data or no linked specification get no Y3 or Z3 entry.
        if (rd==null) continue;
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapSpecificationChildren.get(me.getKey());
        if (cid==null) continue;
        ArrayList<Integer> specIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=specIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled())
          {
            // Without specification status each linked specification adds the requirement's own
            // weight, so Z3/Y3 reduces to rd.coverage/100.
            v1+=RequirementFormatter.getPriorityCoverageWeight(rd.priority);
            v2+=(double)rd.coverage*RequirementFormatter.getPriorityCoverageWeight(rd.priority)/100d;
          } else
          {
            SpecificationDescriptor sd=(SpecificationDescriptor)hashMapSpecifications.get(i);
            if (sd!=null)
            {
              v1+=SpecificationStatusUtils.getPriorityWeight(sd.priority);
              // With specification status each specification adds its weight and its status
              // percentage: coverage 90, weight 2, status 50 add 2 and 90*2*50/10000 = 0.9.
              v2+=(double)rd.coverage*SpecificationStatusUtils.getPriorityWeight(sd.priority)*SpecificationStatusUtils.getStatusCoveragePercent(sd.status)/10000d;
            }
          }
        }
        hashMapY3.put((Integer)me.getKey(), v1);
        hashMapZ3.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapY3", hashMapY3);
      dumpMapEntries("hashMapZ3", hashMapZ3);

      // Step 4 / Fase 4
      for (Iterator it=hashMapRequirements.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        CRequirementDescriptor rd=(CRequirementDescriptor)me.getValue();
        if (rd==null) continue;
        // reqId2 is the key for both the link lookup and the Y3/Z3 lookups below.
        int reqId2=(Integer)me.getKey();
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapSpecificationChildren.get(reqId2);
        if (cid==null) continue;
        ArrayList<Integer> specIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=specIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          try {
            // A specification without a W2 entry, because it has no tests, throws on unboxing
            // before either sum changes, so it is left out of both totals.
            v1+=(Integer)hashMapW2.get(i);
            // Each specification's X2 is scaled by the requirement's own ratio Z3/Y3: a ratio of
            // 0.9 and X2 1.4 with W2 2 give X3 1.26 and W3 2, so result2 becomes 0.63.
            v2+=((Double)hashMapZ3.get(reqId2))/(Integer)hashMapY3.get(reqId2)*((Double)hashMapX2.get(i));
          } catch (Exception ex)
          {
          }
        }
        // W3 and X3 end up keyed by requirement id, the key the final division reads.
        hashMapW3.put((Integer)me.getKey(), v1);
        hashMapX3.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapW3", hashMapW3);
      dumpMapEntries("hashMapX3", hashMapX3);
    } else {
      // Step 2a / Fase 2a
      for (Iterator it=hashMapRequirements.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        CRequirementDescriptor rd=(CRequirementDescriptor)me.getValue();
        // Step 2a mirrors step 2 with the requirement in place of a specification, weighting its
        // directly linked tests.
        if (rd==null) continue;
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapTestChildren.get((Integer)me.getKey());
        if (cid==null) continue;
        ArrayList<Integer> testIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=testIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled())
          {
            // Without test status every test adds the requirement's weight from
            // RequirementFormatter, so X3/W3 reduces to rd.coverage/100.
            v1+=RequirementFormatter.getPriorityCoverageWeight(rd.priority);
            v2+=(double)rd.coverage*RequirementFormatter.getPriorityCoverageWeight(rd.priority)/100D;
          } else
          {
            TestDescriptor t=(TestDescriptor)hashMapTestsData.get(i);
            if (t!=null)
            {
              v1+=CoverageMath.getPriorityWeight(t.priority);
              // With test status the test's priority weight and C1 percentage scale the
              // requirement's coverage, as in step 2.
              v2+=(double)rd.coverage*CoverageMath.getPriorityWeight(t.priority)*((Integer)hashMapC1.get(i))/10000d;
            }
          }
        }
        hashMapW3.put((Integer)me.getKey(), v1);
        hashMapX3.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapW3", hashMapW3);
      dumpMapEntries("hashMapX3", hashMapX3);
    }
    // The requested id selects which requirement's totals become the result; the maps may hold
    // others.
    int reqIdInt=Integer.parseInt(reqId);
    double result1 = 0; double result2=0;
    if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled())
    {
      // Requirement coverage through its specifications; a missing Y3 or Z3 entry throws and
      // leaves result1 at 0.
      try {result1=(Double)hashMapZ3.get(reqIdInt)/(Integer)hashMapY3.get(reqIdInt);} catch (Exception ex) {}
      // Coverage carried down to tests, as accumulated in step 4.
      try {result2=(Double)hashMapX3.get(reqIdInt)/(Integer)hashMapW3.get(reqIdInt);} catch (Exception ex) {}
    } else
    {
      // In the direct mode only the test-based ratio from step 2a exists.
      try {result1=(Double)hashMapX3.get(reqIdInt)/(Integer)hashMapW3.get(reqIdInt);} catch (Exception ex) {}
    }
    // A zero sum divided by a zero weight yields NaN, which is reported as 0.
    if (Double.isNaN(result1)) result1=0;
    if (Double.isNaN(result2)) result2=0;
    return new CRequirementCoverageDescriptor(result1, result2);
  }

  /**
   * Returns X2/W2 for specId as computed by step 2 of getRequirementCoverage, or 0 when the
   * specification has no linked test, no entry in the maps, or a NaN ratio.
   */
  public CSpecificationCoverageDescriptor getSpecificationCoverage(HttpSession session, String specId)
  {
    HashMap<Integer, SpecificationDescriptor> hashMapSpecification;
    HashMap hashMapTestChildren;
    HashMap hashMapTestsData;
    HashMap hashMapC1=null, hashMapW2=null, hashMapX2=null;
    String sql_mm;
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] calling getSpecificationN1_API()...");
    Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
    Vector companyAccessRights = AuthSessionUtils.getCompanyAccessRights(session);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] folderAccessRights="+folderAccessRights);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] companyAccessRights="+companyAccessRights);
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting spec tree in main thread...");
    // The single id is wrapped in a Vector because the IN clause builder takes a Vector.
    Vector specIds=new Vector();
    specIds.add(Integer.valueOf(specId));
    sql_mm="SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag WHERE #specification_ids# #condition_current_revision_spec#"
            .replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition(""+session.getAttribute("timetag_id")))
            .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specIds, "table_spec.specification_id", false))
    ;
    // Specification rows keyed by specification id; only specId is requested, so step 2 sees at
    // most that one entry.
    hashMapSpecification=queryMap((short) 1033, sql_mm);
    sql_mm="SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
            .replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition(""+session.getAttribute("timetag_id")))
            .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specIds, "specification_id", false))
    ;
    // Specification id to its linked test ids, flattened below into the distinct ids for the test
    // data query.
    hashMapTestChildren=queryMap((short) 1002, sql_mm);
    Iterator it;
    Vector testIds=new Vector();
    for (it=hashMapTestChildren.values().iterator(); it.hasNext();)
    {
      CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
      for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
        Integer i=it2.next();
        if (!testIds.contains(i)) testIds.add(i);
      }
    }
    // Without any linked test no test data is read and the coverage is 0.
    if (testIds.size()==0) return new CSpecificationCoverageDescriptor(0.0);
    sql_mm="SELECT tt.test_id, test_name,  " +
            " (" +
           "    SELECT COUNT(*)" +
           "    FROM table_case" +
           "    WHERE test_id=tt.test_id " +
           "  )," +
            " test_priority, locked, status, executability, test_type_Id" +
            " FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
           .replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id"))
           .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "tt.test_id", false))
    ;
    hashMapTestsData=queryMap((short) 1071, sql_mm);

    {
      hashMapW2=new HashMap(); hashMapX2=new HashMap();
    }
    {
      // Same per-test percentage as in getRequirementCoverage: the status/executability average,
      // or a neutral 100 when that setting is off.
      hashMapC1=new HashMap();
      for (it=hashMapTestsData.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        TestDescriptor tcd=(TestDescriptor)me.getValue();
        if (AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
          hashMapC1.put((Integer)me.getKey(), Math.round((CoverageMath.getStatusCoveragePercent(tcd.status)+CoverageMath.getExecutabilityCoveragePercent(tcd.executability))/2));
        } else {
          hashMapC1.put((Integer)me.getKey(), 100);
        }
      }
    }
    dumpMap("hashMapC1", hashMapC1);

    // Step 2 / Fase 2
    for (it=hashMapSpecification.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry me=(Map.Entry)it.next();
      SpecificationDescriptor sd=(SpecificationDescriptor)me.getValue();
      // Without a link entry the specification gets no W2/X2 entry and the final division falls to
      // 0.
      CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapTestChildren.get(me.getKey());
      if (cid==null) continue;
      ArrayList<Integer> alTestId=cid.idArray;
      int v1=0; double v2=0;
      for (Iterator<Integer> it2=alTestId.iterator(); it2.hasNext();) {
        Integer i=it2.next();
        if (!AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled())
        {
          // Each test adds the specification's own weight, giving a ratio of coverage/100.
          v1+=SpecificationStatusUtils.getPriorityWeight(sd.priority);
          v2+=(double)sd.coverage*SpecificationStatusUtils.getPriorityWeight(sd.priority)/100d;
        } else
        {
          TestDescriptor t=(TestDescriptor)hashMapTestsData.get(i);
          if (t!=null)
          {
            v1+=CoverageMath.getPriorityWeight(t.priority);
            // Each test adds its own priority weight scaled by its C1 percentage, divided by 10000
            // to undo both percentages.
            v2+=(double)sd.coverage*CoverageMath.getPriorityWeight(t.priority)*((Integer)hashMapC1.get(i))/10000d;
          }
        }
      }
      hashMapW2.put((Integer)me.getKey(), v1);
      hashMapX2.put((Integer)me.getKey(), v2);
    }
    dumpMap("hashMapW2", hashMapW2);
    dumpMapEntries("hashMapX2", hashMapX2);

    // Step 3 / Fase 3
    int specIdInt=Integer.parseInt(specId);
    double result = 0; 
    // A missing entry throws on unboxing and the catch keeps result at 0.
    try {result=(Double)hashMapX2.get(specIdInt)/(Integer)hashMapW2.get(specIdInt);} catch (Exception ex) {}
    // Zero weighted coverage over zero weight gives NaN, reported as 0.
    if (Double.isNaN(result)) result=0;
    return new CSpecificationCoverageDescriptor(result);
  }

  /**
   * Writes a header line and then one line per key and value at trace level 4; the maps are only
   * read, not changed.
   */
  private void dumpMap(String varName, HashMap map)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "-------- "+varName+" ----------");
    for (Iterator it=map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry me=(Map.Entry)it.next();
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", " > "+me.getKey()+" =\t"+me.getValue());
    }
  }

  /**
   * Traces a map's entries at level 4 in the same format as dumpMap; it is called for the maps
   * holding weighted sums.
   */
  private void dumpMapEntries(String varName, HashMap map)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "-------- "+varName+" ----------");
    for (Iterator it=map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry me=(Map.Entry)it.next();
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", " > "+me.getKey()+" =\t"+me.getValue());
    }
  }

    private short defectSeverity;

    /**
     * Builds the requirement tree JSON of every requirement connector, applying the given filter expression.
     */
    public String buildRequirementTree(HttpSession session, String filter, boolean enabledOnly) {
        StringBuffer buffer = new StringBuffer();

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] calling getReqTree_API()...");

        String searchOperator = "";
        String searchText = "";

        Vector statuses = new Vector();
        Vector priorities = new Vector();
        Vector frozenStatuses = new Vector();
        Vector coverageNames = new Vector();
        Vector coverageValues = new Vector();
        Vector types = new Vector();
        Vector risks = new Vector();
        Vector qualities = new Vector();
        Vector linkCountOperators = new Vector();
        Vector linkCounts = new Vector();
        Vector dateOperators = new Vector();
        Vector dateValues = new Vector();
        Vector customFields = new Vector();

        String remaining = filter.trim();
        while (remaining != null && remaining.length() > 0) {
            StringBuffer fieldBuffer = new StringBuffer();
            StringBuffer operatorBuffer = new StringBuffer();
            StringBuffer valueBuffer = new StringBuffer();

            remaining = SqlFilterBuilder.parseExpressionParts(remaining, fieldBuffer, operatorBuffer, valueBuffer);

            String field = fieldBuffer.toString();
            String operator = operatorBuffer.toString();
            String value = valueBuffer.toString();

            if (field.equalsIgnoreCase("plain_text")) {
                searchOperator = operator;
                searchText = value;
            } else if (field.equalsIgnoreCase("status")) {
                statuses.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("priority")) {
                priorities.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("freeze_status")) {
                frozenStatuses.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("coverage")) {
                coverageNames.add(operator);
                coverageValues.add(Integer.parseInt(value));
            } else if (field.equalsIgnoreCase("type")) {
                types.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("risk")) {
                risks.addAll(CConversionUtils.delimitedStringToStringVector(value));
            } else if (field.equalsIgnoreCase("qual")) {
                qualities.addAll(CConversionUtils.delimitedStringToStringVector(value));
            } else if (field.equalsIgnoreCase("nb_links")) {
                linkCountOperators.add(operator);
                linkCounts.add(Integer.parseInt(value));
            } else if (field.equalsIgnoreCase("last_modified")) {
                dateOperators.add(operator);
                dateValues.add(value);
            } else if (field.startsWith("field_")) {
                int fieldType = -1;
                int fieldId = -1;
                if (field.startsWith("field_string_choice_")) {
                    fieldType = 5;
                    fieldId = Integer.parseInt(field.substring(20, field.length()));
                } else if (field.startsWith("field_string_")) {
                    fieldType = 1;
                    fieldId = Integer.parseInt(field.substring(13, field.length()));
                } else if (field.startsWith("field_integer_")) {
                    fieldType = 2;
                    fieldId = Integer.parseInt(field.substring(14, field.length()));
                } else if (field.startsWith("field_boolean_")) {
                    fieldType = 3;
                    fieldId = Integer.parseInt(field.substring(14, field.length()));
                } else if (field.startsWith("field_html_")) {
                    fieldType = 4;
                    fieldId = Integer.parseInt(field.substring(11, field.length()));
                } else if (field.startsWith("field_date_")) {
                    fieldType = 6;
                    fieldId = Integer.parseInt(field.substring(11, field.length()));
                } else if (field.startsWith("field_user_")) {
                    fieldType = 7;
                    fieldId = Integer.parseInt(field.substring(11, field.length()));
                } else if (field.startsWith("field_usergroup_")) {
                    fieldType = 8;
                    fieldId = Integer.parseInt(field.substring(16, field.length()));
                } else {
                    System.err.println("invalid fieldName: " + field);
                    continue;
                }
                customFields.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(
                        fieldId, (short) fieldType, operator, value));
            } else {
                System.err.println("invalid fieldName: " + field);
            }
        }

        Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] folderAccessRights=" + folderAccessRights);

        // Without a session (the daily statistics run) the whole tree is read, as for the administrator
        // (user 10), at the latest revisions (timetag 10).
        Vector teamIds = session == null ? new Vector() : (Vector) session.getAttribute("filtered_team_ids");
        if (session != null && (teamIds == null || teamIds.isEmpty())) {
            teamIds = (Vector) session.getAttribute("team_ids");
        }

        String userId = session == null ? "10" : (String) session.getAttribute("user_id");
        String timetagId = session == null ? "10" : String.valueOf(session.getAttribute("timetag_id"));

        String sortClause = "ORDER BY folder_id, requirement_name";
        boolean emitted = false;

        buffer.append("[");

        for (int connectorIndex = 0; connectorIndex < AppContext.requirementPropsAlt.nbConnectors; connectorIndex++) {
            short connectorType = RequirementFormatter.getConnectorType(connectorIndex);
            String connectorName = RequirementFormatter.getConnectorName(connectorIndex);

            if (!enabledOnly || AppContext.requirementConnectorTypes[connectorIndex] == 1 || AppContext.requirementConnectorTypes[connectorIndex] == 2) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] +------------------------------------------------+");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] | Requirement connector #" + connectorIndex + ": " + connectorType + "/" + connectorName);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] +------------------------------------------------+");

                if (emitted) {
                    buffer.append(",");
                }

                buffer.append("{\"type\":\"fl\",\"cType\":\"r\",\"cId\":" + connectorType
                        + ",\"cIndex\":" + connectorIndex
                        + ",\"cName\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(connectorName)) + "\""
                        + ",\"id\":" + (connectorIndex - 1000)
                        + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(connectorName)) + "\""
                        + ",\"childs\":[");

                emitted = true;

                sortClause = "ORDER BY folder_id, requirement_name";
                if (AppContext.requirementConnectorTypes[connectorIndex] == 2) {
                    sortClause = "ORDER BY folder_id, requirement_id";
                }

                if (AppContext.connectorsLoaded) {
                    switch (AppContext.requirementConnectorTypes[connectorIndex]) {
                        case 1: {
                            defectSeverity = 2;

                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting requirement tree in main thread...");

                            HashMap folders;
                            if (teamIds.contains(10) || userId.equals("10")) {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3"));
                            } else {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3")
                                            .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(
                                                    AppContext.databaseType, folderAccessRights, "folder_id", false)));
                            }

                            HashMap folderPathPairs = queryMap((short) 1003,
                                    "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

                            StringBuffer xsFilter = new StringBuffer();

                            if (searchText.length() > 0 && searchOperator.equalsIgnoreCase("CONTAINS")) {
                                xsFilter.append("AND (requirement_name LIKE '%" + CTextUtils.escapeStringForDatabase(searchText) + "%' ");
                                xsFilter.append("OR requirement_description LIKE '%" + CTextUtils.escapeStringForDatabase(searchText) + "%')\n");
                            }

                            if (statuses.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "status", statuses);
                            }

                            if (priorities.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "priority", priorities);
                            }

                            if (frozenStatuses.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "locked", frozenStatuses);
                            }

                            if (types.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "type", types);
                            }

                            if (risks.size() > 0) {
                                SqlFilterBuilder.appendRiskBandClauses(xsFilter, risks, (CLocalization) session.getAttribute("localization"));
                            }

                            if (qualities.size() > 0) {
                                SqlFilterBuilder.appendQualityBandClauses(xsFilter, qualities, (CLocalization) session.getAttribute("localization"));
                            }

                            if (coverageNames.size() > 0) {
                                for (int coverageIndex = 0; coverageIndex < coverageNames.size(); coverageIndex++) {
                                    String coverageOperator = (String) coverageNames.get(coverageIndex);
                                    int coverageValue = ((Integer) coverageValues.get(coverageIndex)).intValue();
                                    SqlFilterBuilder.appendIntCondition(xsFilter, "coverage", coverageOperator, coverageValue);
                                }
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 1, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 2, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 3, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 4, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 5, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 6, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 7, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 8, "req_int");
                            }

                            String filter2 = xsFilter.toString();

                            System.out.println("\n\n" + "- - - - - query = " + filter2 + "\n\n");

                            String preFilteredRequirementsQuery = "SELECT table_req_int.requirement_id, requirement_name, status, priority, coverage, risk, locked, smart, invest, type FROM table_req_int, table_req_int_data, table_req_int_data_tag WHERE 1=1 #condition_current_revision_reqint# \n#filter# "
                                    .replaceAll("#condition_current_revision_reqint#",
                                    SqlEscaper.requirementRevisionCondition("" + timetagId))
                                    .replaceFirst("#filter#", Matcher.quoteReplacement(filter2));

                            System.out.println("\n\n" + "- - - - - preFilteredRequirementsQuery = " + preFilteredRequirementsQuery + "\n\n");

                            String preFilteredRequirementsQueryOnlyId = "SELECT table_req_int.requirement_id FROM table_req_int, table_req_int_data, table_req_int_data_tag WHERE 1=1 #condition_current_revision_reqint# \n#filter# "
                                    .replaceAll("#condition_current_revision_reqint#",
                                    SqlEscaper.requirementRevisionCondition("" + timetagId))
                                    .replaceFirst("#filter#", Matcher.quoteReplacement(filter2));

                            System.out.println("\n\n" + "- - - - - preFilteredRequirementsQueryOnlyId = " + preFilteredRequirementsQueryOnlyId + "\n\n");

                            HashMap requirements = queryMap((short) 1003,
                                    "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder WHERE table_req_int.folder_id=table_folder.folder_id #sort_clause#"
                                            .replaceFirst("#sort_clause#", sortClause));

                            HashMap preFilteredRequirements = queryMap((short) 1032, preFilteredRequirementsQuery);

                            HashMap linkedTests = AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()
                                    ? queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE conn_index=#conn_index# #condition_current_link_req_spec# ORDER BY requirement_id, specification_id"
                                                    .replaceAll("#condition_current_link_req_spec#",
                                                            SqlEscaper.getCurrentSpecificationLinkCondition("" + timetagId))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex))
                                    : queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE 1=1 AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                                                    .replaceAll("#condition_current_link_req_test#",
                                                            SqlEscaper.getCurrentTestLinkCondition("" + timetagId))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex));

                            boolean filterOnLinkCounts = linkCountOperators.size() > 0;
                            boolean filterOnDates = dateOperators.size() > 0;
                            HashMap submissionDates = new HashMap();

                            if (filterOnDates) {
                                String queryFormat = "SELECT requirement_id, MAX(date_submitted) FROM (#subQuery#) _req, table_change WHERE table_change.type=4 AND _req.requirement_id=table_change.id GROUP BY requirement_id"
                                        .replaceFirst("#subQuery#", Matcher.quoteReplacement(preFilteredRequirementsQueryOnlyId));

                                submissionDates = ServiceLocator.getSelectEngine().queryLatestChangeDates(queryFormat);
                            }

                            if (filterOnLinkCounts || filterOnDates) {
                                Iterator reqIter = preFilteredRequirements.entrySet().iterator();

                                while (reqIter.hasNext()) {
                                    Map.Entry entry = (Map.Entry) reqIter.next();
                                    boolean toRemove = false;

                                    if (filterOnLinkCounts) {
                                        int nbLinks = 0;

                                        try {
                                            nbLinks = ((CIdArrayDescriptor) linkedTests.get(entry.getKey())).idArray.size();
                                        } catch (Exception ex) {
                                        }

                                        for (int i = 0; i < linkCountOperators.size(); i++) {
                                            if (((String) linkCountOperators.get(i)).equalsIgnoreCase("EQUALS")) {
                                                if (nbLinks != ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            } else if (((String) linkCountOperators.get(i)).equalsIgnoreCase("DIFFERS")) {
                                                if (nbLinks == ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            } else if (((String) linkCountOperators.get(i)).equalsIgnoreCase("GREATER")) {
                                                if (nbLinks <= ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            } else if (((String) linkCountOperators.get(i)).equalsIgnoreCase("LOWER")) {
                                                if (nbLinks >= ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (!toRemove && filterOnDates) {
                                        String lastModified = (String) submissionDates.get(entry.getKey());

                                        if (lastModified != null) {
                                            Calendar lmcalendar = CCalendarUtils.stringToCalendar(lastModified);

                                            for (int i = 0; i < dateOperators.size(); i++) {
                                                if (((String) dateOperators.get(i)).equalsIgnoreCase("EQUALS")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) != 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("DIFFERS")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) == 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("GREATER")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) <= 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("LOWER")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) >= 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("BETWEEN")) {
                                                    String[] values = ((String) dateValues.get(i)).split(",");
                                                    Calendar calendar2 = CCalendarUtils.stringToCalendar(values[0], false);
                                                    Calendar calendar3 = CCalendarUtils.stringToCalendar(values[1], false);

                                                    if (lmcalendar.compareTo(calendar2) <= 0 || lmcalendar.compareTo(calendar3) >= 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            reqIter.remove();
                                        }
                                    }
                                }
                            }

                            appendFolderChildren(session, connectorIndex, connectorType, connectorName,
                                    folderAccessRights, folders, folderPathPairs,
                                    requirements, preFilteredRequirements,
                                    linkedTests, buffer, teamIds, userId);

                            break;
                        }
                        case 2: {
                            defectSeverity = 1;

                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting generic requirement tree in main thread...");

                            HashMap folders;
                            if (teamIds.contains(10) || userId.equals("10")) {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3"));

                            } else {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3")
                                            .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(
                                                    AppContext.databaseType, folderAccessRights, "folder_id", false)));
                            }

                            HashMap folderPathPairs = queryMap((short) 1003,
                                    "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

                            HashMap requirements2 = queryMap((short) 1003,
                                    "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id FROM table_req_generic, table_folder WHERE table_req_generic.folder_id=table_folder.folder_id #sort_clause#"
                                            .replaceFirst("#sort_clause#", sortClause));

                            HashMap requirements = queryMap((short) 1000,
                                    "SELECT requirement_id, external_id FROM table_req_generic ORDER BY external_id DESC"
                                            .replaceFirst("#sort_clause#", sortClause));

                            HashMap linkedTests = AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()
                                    ? queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE conn_index=#conn_index# #condition_current_link_req_spec# ORDER BY requirement_id, specification_id"
                                                    .replaceAll("#condition_current_link_req_spec#",
                                                            SqlEscaper.getCurrentSpecificationLinkCondition("" + timetagId))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex))
                                    : queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE 1=1 AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                                                    .replaceAll("#condition_current_link_req_test#",
                                                            SqlEscaper.getCurrentTestLinkCondition("" + timetagId))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex));

                            appendGenericFolderChildren(session, connectorIndex, connectorType, connectorName,
                                    folderAccessRights, folders, folderPathPairs, requirements2, requirements,
                                    linkedTests, buffer, teamIds, userId);

                            break;
                        }
                        case 8:
                        case 10:
                        case 13:
                        case 16: {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                                    "getting external requirement tree in main thread...");

                            RequirementEngine reqReplicated = session == null ? null : (RequirementEngine) session.getAttribute("thirdparty.requirement.engine." + connectorIndex);

                            if (reqReplicated != null) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "REQUIREMENT ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
                                reqReplicated.appendIssueXml(session, connectorIndex, connectorType, connectorName, buffer);
                            } else {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");
                                appendConnectorTree(session, connectorIndex, connectorType, connectorName, buffer);
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
                buffer.append("]}");
            }
        }

        buffer.append("]");

        return buffer.toString();
    }

/*
 * Builds the JSON array a client shows as the specification tree. buildSpecTree parses a
 * newline-separated filter description into criteria and turns most of them into SQL AND-clauses.
 * It then loads folder, specification and spec-to-test maps through queryMap, and removes from the
 * specification map the entries that fail the link-count and last-modified criteria, which are
 * checked in Java. appendFolderTree then walks the accessible root folders and the recycle bin,
 * and appendFolderContents recurses through subfolders before listing each folder's
 * specifications, skipping any that were removed. The three methods write in order into one shared
 * StringBuffer, and computeSpecMetrics supplies the numeric fields of each specification node.
 */



/**
 * Every map built by buildSpecTree is a local that is passed down to the tree writers as
 * parameters, so the methods share data only through their arguments and the output buffer.
 */
    /**
     * Build and return the JSON code for the spec tree.
     *
     * @param session specifies user session to get settings and access rights
     * @param filterDescription specifies the filter description (\n separated expression) to use for this filter
     * @return the JSON code for requested spec tree
     */

	@SuppressWarnings("rawtypes")
	public String buildSpecTree(HttpSession session, String filterDescription) {
        // Receives JSON text despite its name; it is handed to appendFolderTree and its content is
        // what the method returns.
        StringBuffer specTreeHtmlCode = new StringBuffer();

        CTraceUtils.trace((short) 3,
                          AppContext.logLevel,
                          true,
                          "[thread utils  ]  ",
                          "[" + session.getId() + "] calling getSpecTree_API()...");

        // setting filter settings
        String fieldName;
        String option;
        String value;
        String orderByClause;
        StringBuffer currentLine = new StringBuffer();
        StringBuffer firstValue = new StringBuffer();
        StringBuffer secondValue = new StringBuffer();

        // Stays empty unless a plain_text criterion arrives, and an empty value adds no text
        // clause.
        String plainTextCriteriaType = "";
        String plainTextCriteriaValue = "";

        // Criteria collected from the description; coverage, nb_links and last_modified keep
        // operators and operands in two parallel vectors, where index i pairs an operator with its
        // operand.
        @SuppressWarnings("unchecked")
		Vector statusesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector prioritiesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector qualitiesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector freezeStatusesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector coverageCriteriaTypesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector coverageCriteriaValuesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector nbLinksCriteriaTypesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector nbLinksCriteriaValuesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector lastModifiedCriteriaTypesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector lastModifiedCriteriaValuesFilter = new Vector();

        @SuppressWarnings("unchecked")
		Vector customFieldsCriteriaFilter = new Vector();
        // Scratch values for the custom-field branch, reset for each field_ criterion before its
        // prefix is examined.
        int typeFieldsInt = -1;
        int typeFieldsIds = -1;
        int currentIdCF = -1;

        // Analyze criteria (each filtered field is set on its own line, in the form "myFieldName##myOption##myValue##\n")
        filterDescription = filterDescription.trim();
        // Each pass consumes one line through parseExpressionParts, and its return value becomes
        // the remaining description, so the loop ends once nothing is left. For example, the line
        // "nb_links##GREATER##2##" adds GREATER to the operator vector and 2 to the value vector
        // at the same index.
        while (filterDescription != null && filterDescription.length() > 0) {
            fieldName = "";
            option = "";
            value = "";
            // The three buffers are recreated on every pass so that the parser fills empty buffers
            // for each line.
            firstValue = new StringBuffer();

            secondValue = new StringBuffer();
            currentLine = new StringBuffer();
            filterDescription = SqlFilterBuilder.parseExpressionParts(filterDescription, firstValue, secondValue, currentLine);
            fieldName = firstValue.toString();
            option = secondValue.toString();
            value = currentLine.toString();
            // A later plain_text line overwrites an earlier one, so only the last counts; list
            // criteria instead accumulate through addAll.
            if (fieldName.equalsIgnoreCase("plain_text")) {
                plainTextCriteriaType = option;
                plainTextCriteriaValue = value;
            } else if (fieldName.equalsIgnoreCase("status")) {
            	statusesFilter.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (fieldName.equalsIgnoreCase("priority")) {
            	prioritiesFilter.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (fieldName.equalsIgnoreCase("qual")) {
            	qualitiesFilter.addAll(CConversionUtils.delimitedStringToStringVector(value));
            } else if (fieldName.equalsIgnoreCase("freeze_status")) {
            	freezeStatusesFilter.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (fieldName.equalsIgnoreCase("coverage")) {
                coverageCriteriaTypesFilter.add(option);
                // Integer.parseInt throws NumberFormatException on a non-numeric value, and
                // nothing here catches it, so the whole build stops.
                coverageCriteriaValuesFilter.add(Integer.parseInt(value));
            } else if (fieldName.equalsIgnoreCase("nb_links")) {
                nbLinksCriteriaTypesFilter.add(option);
                nbLinksCriteriaValuesFilter.add(Integer.parseInt(value));
            } else if (fieldName.equalsIgnoreCase("last_modified")) {
                lastModifiedCriteriaTypesFilter.add(option);
                lastModifiedCriteriaValuesFilter.add ((String)value);
            } else if (fieldName.startsWith("field_")) {
                typeFieldsInt = -1;
                typeFieldsIds = -1;

                // custom field type is taken from the field name prefix, the id from its suffix
                if (fieldName.startsWith("field_string_choice_")) {
                    typeFieldsInt = 5;
                    currentIdCF = Integer.parseInt(fieldName.substring(20, fieldName.length()));
                } else if (fieldName.startsWith("field_string_")) {
                    typeFieldsInt = 1;
                    currentIdCF = Integer.parseInt(fieldName.substring(13, fieldName.length()));
                } else if (fieldName.startsWith("field_integer_")) {
                    typeFieldsInt = 2;
                    currentIdCF = Integer.parseInt(fieldName.substring(14, fieldName.length()));
                } else if (fieldName.startsWith("field_boolean_")) {
                    typeFieldsInt = 3;
                    currentIdCF = Integer.parseInt(fieldName.substring(14, fieldName.length()));
                } else if (fieldName.startsWith("field_html_")) {
                    typeFieldsInt = 4;
                    currentIdCF = Integer.parseInt(fieldName.substring(11, fieldName.length()));
                } else if (fieldName.startsWith("field_date_")) {
                    typeFieldsInt = 6;
                    currentIdCF = Integer.parseInt(fieldName.substring(11, fieldName.length()));
                } else if (fieldName.startsWith("field_user_")) {
                    typeFieldsInt = 7;
                    currentIdCF = Integer.parseInt(fieldName.substring(11, fieldName.length()));
                } else if (fieldName.startsWith("field_usergroup_")) {
                    typeFieldsInt = 8;
                    currentIdCF = Integer.parseInt(fieldName.substring(16, fieldName.length()));
                } else {
                    // An unknown field_ type is reported and skipped; the description was already
                    // advanced, so continue moves on to the next line.
                    System.err.println("invalid fieldName: " + fieldName);
                    continue;
                }

                // The descriptor keeps id, numeric type code, operator and raw value; the filter
                // passes below each receive the whole list along with one type code.
                customFieldsCriteriaFilter.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(currentIdCF, (short) typeFieldsInt, option, value));
            } else {
                System.err.println("invalid fieldName: " + fieldName);
            }
        }

        // getting access rights
        @SuppressWarnings("rawtypes")
		Vector foldersAccessRights = AuthSessionUtils.getFolderAccessRights(session);
        CTraceUtils.trace((short) 4,
                          AppContext.logLevel,
                          true,
                          "[thread utils  ]  ",
                          "[" + session.getId() + "] folderAccessRights=" + foldersAccessRights);
        // A team selection stored as filtered_team_ids takes precedence; when it is absent or
        // empty, all of the session's team_ids are used.
        @SuppressWarnings("rawtypes")
		Vector currentUsersTeamIds = (Vector) session.getAttribute("filtered_team_ids");
        if (currentUsersTeamIds == null || currentUsersTeamIds.isEmpty()) {
            currentUsersTeamIds = (Vector) session.getAttribute("team_ids");
        }
        String uid = (String)session.getAttribute("user_id");

        /////////////////////////////////////
        // creating data maps
        /////////////////////////////////////

        orderByClause = "ORDER BY folder_id, specification_name";

        CTraceUtils.trace((short) 3,
                          AppContext.logLevel,
                          true,
                          "[thread utils  ]  ",
                          "getting specification tree in main thread...");
        // dados necessarios
        // arvore de pastas, dado usuario - vetor de ids de pastas
        @SuppressWarnings("rawtypes")
		HashMap foldersAndSubfolders = null;
        // Team id 10 or user id "10" skip the folder-id restriction and receive every child of
        // folder 4. Everyone else gets that query limited by an IN clause built from their
        // accessible folder ids.
        if (currentUsersTeamIds.contains(10) || uid.equals("10")) {
            foldersAndSubfolders  = queryMap(
                (short) 1001,
                "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name"
                    .replaceFirst("#root_folder_id#", "4")
                    );
        } else {
            foldersAndSubfolders = queryMap(
                (short) 1001,
                "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name"
                    .replaceFirst("#root_folder_id#", "4")
                    .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, foldersAccessRights, "folder_id", false))
            );
        }

        // arvore de pastas (folder_name, folder_id), por pasta dada - vetor de id/folder de pastas filhas
        @SuppressWarnings("rawtypes")
        HashMap foldersAndSubfoldersIds =
          queryMap(
              (short) 1003,
              "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name"
          );
        // monta filtro
        StringBuffer strFilter = new StringBuffer();
        // Every clause appended to strFilter starts with AND because the queries that receive it
        // begin with WHERE 1=1. Only the CONTAINS option yields a text clause: it matches name or
        // description, with the value escaped for the database and placed between % wildcards.
        if (plainTextCriteriaValue.length() > 0) {
            if (plainTextCriteriaType.equalsIgnoreCase("CONTAINS")) {
                strFilter.append("AND (specification_name LIKE '%" + CTextUtils.escapeStringForDatabase(plainTextCriteriaValue) + "%' ");
                strFilter.append("OR specification_description LIKE '%" + CTextUtils.escapeStringForDatabase(plainTextCriteriaValue) + "%')\n");
            }
        }
        // An empty vector adds nothing, which leaves that column unfiltered.
        if (statusesFilter.size() > 0) {
            SqlFilterBuilder.appendStringInClause(strFilter, "status", statusesFilter);
        }
        if (prioritiesFilter.size() > 0) {
            SqlFilterBuilder.appendStringInClause(strFilter, "priority", prioritiesFilter);
        }
        if (qualitiesFilter.size() > 0) {
            SqlFilterBuilder.appendQualityBandClauses(strFilter, qualitiesFilter, (CLocalization) session.getAttribute("localization"));
        }
        if (freezeStatusesFilter.size() > 0) {
            SqlFilterBuilder.appendStringInClause(strFilter, "locked", freezeStatusesFilter);
        }
        // One condition per coverage criterion, pairing index i of the operator and value vectors.
        if (coverageCriteriaTypesFilter.size() > 0) {
            for (int i = 0 ; i < coverageCriteriaTypesFilter.size() ; i++) {
                SqlFilterBuilder.appendIntCondition(strFilter, "coverage", (String)coverageCriteriaTypesFilter.get(i), ((Integer) coverageCriteriaValuesFilter.get(i)).intValue());
            }
        }
        // custom fields, one pass per field type
        if (customFieldsCriteriaFilter.size() > 0) {
            // Called once for each custom field type code from 1 to 8, matching the codes assigned
            // while parsing, each time with the full criterion list and the spec scope.
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 1,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 2,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 3,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 4,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 5,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 6,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 7,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 8,
                "spec"
                );
        }

        // definicao dos dados da arvore
        String qS1 = "SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag WHERE 1=1 #condition_current_revision_spec# \n#filter# "
                .replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition("" + session.getAttribute("timetag_id")))
                .replaceFirst("#filter#", Matcher.quoteReplacement(strFilter.toString()));
        // Same filter but selecting only ids, so it can serve as the subquery for the
        // last-modified lookup. Matcher.quoteReplacement is needed because replaceFirst treats $
        // and backslash in the replacement as group references and escapes, and the filter text
        // may contain them.
        String query_spec_ids_tree_data = "SELECT table_spec.specification_id FROM table_spec, table_spec_data, table_spec_data_tag WHERE 1=1 #condition_current_revision_spec# \n#filter# "
                .replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition("" + session.getAttribute("timetag_id")))
                .replaceFirst("#filter#", Matcher.quoteReplacement(strFilter.toString()));

        /////////////////////////////////////
        // arvore de pastas * ESPECIFICACAO *
        @SuppressWarnings("rawtypes")
        HashMap foldersAndSpecificationsData  = queryMap(
            (short) 1003,
            "SELECT table_folder.folder_id, table_folder.folder_name, specification_id, specification_name FROM table_spec, table_folder WHERE table_spec.folder_id=table_folder.folder_id #sort_clause#"
                .replaceFirst("#sort_clause#", orderByClause)
        );

        // arvore de specs (dados resumidos para nivel mais raso)
        @SuppressWarnings("rawtypes")
		HashMap allSpecifications =
            queryMap(
                (short) 1033,
                qS1
            );

        // [spec->test]
        @SuppressWarnings("rawtypes")
		HashMap specsAndCurrentLinkedTests =
            queryMap(
                (short) 1002,
                "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE 1=1 #condition_current_link_spec_test# ORDER BY specification_id, test_id"
                    .replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition("" + session.getAttribute("timetag_id")))
            );

        // Link count and last-modified date get no SQL clause; they are checked in Java against
        // maps that are already loaded.
        boolean nbLinksFilterNeeded = false;
        boolean lastModifiedFilterNeeded = false;
        if (nbLinksCriteriaTypesFilter.size() > 0) {
            nbLinksFilterNeeded = true;
        }
        if (lastModifiedCriteriaValuesFilter.size() > 0) {
            lastModifiedFilterNeeded = true;
        }

        // tabela des modif maxima
        @SuppressWarnings({ "rawtypes", "unchecked" })
		HashMap specsAndLastModifiedDate = new HashMap();
        // Loaded only when needed. The subquery limits the dates to specifications that passed the
        // SQL filter, and the result maps each id to its latest date_submitted as a string.
        if(lastModifiedFilterNeeded) {
            String qModifMax = "SELECT specification_id, MAX(date_submitted) FROM (#subQuery#) _spec, table_change WHERE table_change.type=5 AND _spec.specification_id=table_change.id GROUP BY specification_id"
                .replaceFirst("#subQuery#", Matcher.quoteReplacement(query_spec_ids_tree_data));
            specsAndLastModifiedDate = ServiceLocator.getSelectEngine().queryLatestChangeDates(qModifMax);
        }
        // se necessario
        if (nbLinksFilterNeeded || lastModifiedFilterNeeded) {
         // Filtering works by removing entries from allSpecifications through the iterator, the
         // only removal that does not break the iteration; appendFolderContents later skips any
         // spec missing from this map.
         @SuppressWarnings("rawtypes")
		Iterator it = allSpecifications.entrySet().iterator();
         while(it.hasNext()) {
           Map.Entry mPairTc = (Map.Entry)it.next();
           // ok records whether the entry is still present, so the date checks never call
           // it.remove a second time on an entry, which the iterator would reject with
           // IllegalStateException.
           boolean ok = true;
           if (nbLinksFilterNeeded) {
             // numero de links
             int nb = 0;
             // A spec with no linked tests has no map entry; the resulting exception is swallowed
             // and nb stays 0.
             try { nb = ((CIdArrayDescriptor)specsAndCurrentLinkedTests.get(mPairTc.getKey())).idArray.size(); }
             catch(Exception e) {}
             int i = 0;
             // Every criterion must hold, and the first one that fails removes the spec and ends
             // the loop. Example: GREATER 2 keeps a spec with 3 links and removes one with exactly
             // 2.
             for(i=0; i<nbLinksCriteriaTypesFilter.size(); i++) {
               if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("EQUALS")) {
                 if(nb != ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
               else if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("DIFFERS")) {
                 if(nb == ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
               else if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("GREATER")) {
                 if(nb <= ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
               else if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("LOWER")) {
                 if(nb >= ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
             }
           }
           // Date criteria run only for specs that survived the link checks; whenever any date
           // criterion is present, a spec with no recorded change date is removed.
           if (ok && lastModifiedFilterNeeded) {
               // data modificacao
               String lastModifiedDateBD = (String)specsAndLastModifiedDate.get(mPairTc.getKey());
               if (lastModifiedDateBD != null) {
                 Calendar cLastModifiedDateBD = CCalendarUtils.stringToCalendar(lastModifiedDateBD);
                 int i = 0;
                 // Comparisons use Calendar.compareTo, so EQUALS requires the stored date to
                 // compare equal to the parsed criterion date as a whole Calendar value.
                 for(i=0; i<lastModifiedCriteriaTypesFilter.size(); i++) {
                   if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("EQUALS")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) != 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("DIFFERS")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) == 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("GREATER")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) <= 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("LOWER")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) >= 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("BETWEEN")) {
                     // BETWEEN expects two dates separated by a comma and keeps only dates
                     // strictly after the first and strictly before the second; a date equal to
                     // either bound is removed.
                     String s[] = ((String)lastModifiedCriteriaValuesFilter.get(i)).split(",");
                     Calendar cLastModifiedDateBD0 = CCalendarUtils.stringToCalendar(s[0], false);
                     Calendar cLastModifiedDateBD1 = CCalendarUtils.stringToCalendar(s[1], false);
                     if ((cLastModifiedDateBD.compareTo(cLastModifiedDateBD0) <= 0) || (cLastModifiedDateBD.compareTo(cLastModifiedDateBD1) >= 0)) {
                       it.remove();
                       break;
                     }
                   }
                 }
               } else {
                 // se a data de modif nao eh encontrada => spec eliminada
                 it.remove();
               }
             }
         }
        }

        /////////////////////////////////////
        // appending the spec tree
        /////////////////////////////////////

        // appending tree to specTreeHtmlCode
        appendFolderTree(
                   session,
                   foldersAccessRights,
                   foldersAndSubfolders,
                   foldersAndSubfoldersIds,
                   foldersAndSpecificationsData,
                   allSpecifications,
                   specsAndCurrentLinkedTests,
                   specTreeHtmlCode,
                   currentUsersTeamIds,
                   uid
                   );
        // By now appendFolderTree has written one complete JSON array into the buffer.
        return specTreeHtmlCode.toString();
    }

    /**
     * Appends the accessible root folders, their contents and the recycle bin as a JSON array.
     */
    private void appendFolderTree(HttpSession session, @SuppressWarnings("rawtypes") Vector foldersAccessRights, @SuppressWarnings("rawtypes") HashMap foldersAndSubfolders, @SuppressWarnings("rawtypes") HashMap foldersAndSubfoldersIds,  @SuppressWarnings("rawtypes") HashMap foldersAndSpecificationsData, @SuppressWarnings("rawtypes") HashMap specsAndFilteredTests, @SuppressWarnings("rawtypes") HashMap specsAndCurrentLinkedTests, StringBuffer specTreeHtmlCode, @SuppressWarnings("rawtypes") Vector currentUsersTeamIds, String uid) {

        // Tracks whether a sibling was already written, so that a comma precedes every object but
        // the first.
        boolean first = true;

        // starting tree
        specTreeHtmlCode.append("[");

        @SuppressWarnings("rawtypes")
		Iterator it1 = foldersAndSubfolders.keySet().iterator();
        // Root folders come from the keys of foldersAndSubfolders, so their order follows that
        // HashMap's iteration, not the SQL ORDER BY.
        while(it1.hasNext()) {
          Object folderIdObj = it1.next();
          int folderId = ((Integer)folderIdObj).intValue();
          // ignorando pastas iniciais
          boolean ok = true;
          // Ids up to 13 and the recycle bin are left out here; the bin is added separately after
          // the loop.
          if (folderId <= 13 || folderId == AppContext.intSettingD) {
            ok = false;
          }
          // verifica direito
          if (ok) {
            // Unless the team 10 or user "10" bypass applies, a root folder must appear in
            // foldersAccessRights; the Integer key object is looked up as is.
            if(!(currentUsersTeamIds.contains(10) || uid.equals("10")) && !foldersAccessRights.contains(folderIdObj)) {
              ok = false;
            }
          }
          if (ok) {
              // Name and child ids come from the map of every folder; a root folder absent from it
              // produces no output.
              CNameAndIdArrayDescriptor folderAction = (CNameAndIdArrayDescriptor) foldersAndSubfoldersIds.get(folderIdObj);
              if (folderAction!=null){
                CTraceUtils.trace((short) 4,
                                  AppContext.logLevel,
                                  true,
                                  "[thread utils  ]  ",
                                  "   rootFolder: "+folderAction);

                if (!first) specTreeHtmlCode.append(",");
                first = false;

                // Names are HTML-escaped and then JSON-escaped so they fit inside the quoted
                // string; the childs array is filled by the recursive call and closed by "]}".
                specTreeHtmlCode.append("{\"type\":\"fl\",\"id\":" + folderIdObj + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(folderAction.name)) + "\",\"childs\":[");
                appendFolderContents(session, foldersAccessRights, foldersAndSubfoldersIds, foldersAndSpecificationsData, specsAndFilteredTests, specsAndCurrentLinkedTests, ((Integer)folderIdObj).intValue(), folderAction, specTreeHtmlCode, currentUsersTeamIds, uid);
                specTreeHtmlCode.append("]}");
              }
          }
        }

        // and appending recycle bin also
        if (session != null && ApiResponses.hasRight(session, 2003)) {
          if (!first) specTreeHtmlCode.append(",");
          first = false;
          specTreeHtmlCode.append("{\"type\":\"rb\",\"id\":" + AppContext.intSettingD + ",\"name\":\"" + ((CLocalization)(session.getAttribute("localization"))).getTerm("label.Recycle_bin") + "\",\"childs\":[");
          appendFolderContents(session, foldersAccessRights, foldersAndSubfoldersIds, foldersAndSpecificationsData, specsAndFilteredTests, specsAndCurrentLinkedTests, AppContext.intSettingD, (CNameAndIdArrayDescriptor) foldersAndSubfoldersIds.get(Integer.valueOf(AppContext.intSettingD)), specTreeHtmlCode, currentUsersTeamIds, uid);
          specTreeHtmlCode.append("]}");
        }

        // ending tree
        specTreeHtmlCode.append("]");
    }


	/**
     * Recursive function that will append the folder contents.
     */
    private void appendFolderContents(HttpSession session, @SuppressWarnings("rawtypes") Vector foldersAccessRights, @SuppressWarnings("rawtypes") HashMap foldersAndSubfolders, @SuppressWarnings("rawtypes") HashMap foldersAndSpecificationsData, @SuppressWarnings("rawtypes") HashMap specsAndFilteredTests, @SuppressWarnings("rawtypes") HashMap specsAndCurrentLinkedTests, int folderId, CNameAndIdArrayDescriptor folderAction, StringBuffer specTreeHtmlCode, @SuppressWarnings("rawtypes") Vector currentUsersTeamIds, String uid) {

        // adding subfolders to tree node
        boolean first = true;
        // Subfolders are written before specs, each as an fl object whose childs array is filled
        // by a recursive call, so recursion depth follows the folder nesting.
        if (folderAction != null && folderAction.idArray !=null) {
            @SuppressWarnings("rawtypes")
			ArrayList aSubFolders = folderAction.idArray;
            for (Object oSubFolderId : aSubFolders) {
                int subFolderId = ((Integer)oSubFolderId).intValue();
                // A subfolder without access is skipped together with its whole subtree, even when
                // deeper folders would be accessible.
                if(currentUsersTeamIds.contains(10) || uid.equals("10") || foldersAccessRights.contains(Integer.valueOf(subFolderId))) {

                  if (!first) specTreeHtmlCode.append(",");
                  first = false;

                  specTreeHtmlCode.append("{\"type\":\"fl\", \"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor)foldersAndSubfolders.get(Integer.valueOf(subFolderId))).name)) + "\",\"childs\":[");
                    CNameAndIdArrayDescriptor nad = (CNameAndIdArrayDescriptor) foldersAndSubfolders.get(Integer.valueOf(subFolderId));
                    if (nad != null) {
                      appendFolderContents(session, foldersAccessRights, foldersAndSubfolders, foldersAndSpecificationsData, specsAndFilteredTests, specsAndCurrentLinkedTests, subFolderId, nad, specTreeHtmlCode, currentUsersTeamIds, uid);
                    }

                  specTreeHtmlCode.append("]}");
                }
            }
        }

        // adding spec to tree nodes
        CNameAndIdArrayDescriptor folderData = (CNameAndIdArrayDescriptor) foldersAndSpecificationsData.get(folderId);
        // adicionar apenas as spec visiveis
        if (folderData != null){
          CTraceUtils.trace((short) 4,
                            AppContext.logLevel,
                            true,
                            "[thread utils  ]  ",
                            "      folder: "+folderData);

          @SuppressWarnings("rawtypes")
		ArrayList words = folderData.idArray;
          // The folder's id list holds every spec stored in it, including those that filtering
          // removed from specsAndFilteredTests.
          for(Object oSpecId: words){
              int specId = ((Integer) oSpecId).intValue();
              SpecificationDescriptor specAtTop = (SpecificationDescriptor)specsAndFilteredTests.get(Integer.valueOf(specId));
              // A spec absent from specsAndFilteredTests either failed a filter or did not match
              // the current-revision query, so it is left out of the node.
              if (specAtTop == null) {
                CTraceUtils.trace((short) 4,
                                   AppContext.logLevel,
                                   true,
                                   "[thread utils  ]  ",
                                   "missing or filtered specification data " + specId);
                continue;
              }

              CTraceUtils.trace((short) 4,
                                AppContext.logLevel,
                                true,
                                "[thread utils  ]  ",
                                "         specification: "+specAtTop);


              CIdArrayDescriptor linkedTestsIds = (CIdArrayDescriptor)specsAndCurrentLinkedTests.get(specId);
              // The list's toString form, such as [3, 7], serves directly as the JSON T array; a
              // spec without links gets [].
              String linkedTestsIdsAsDecimalStrings = (linkedTestsIds == null ? "[]" : linkedTestsIds.idArray.toString());
              CTraceUtils.trace((short) 4,
                                AppContext.logLevel,
                                true,
                                "[thread utils  ]  ",
                                "         tests: "+linkedTestsIds);

              // calcula nbTests
              Object[] metrics = computeSpecMetrics(specAtTop.priority, specAtTop.coverage, linkedTestsIds);

              // {"type":"s", "id":5, "name":"Customizing_the_online_spec_form_and_spec_categories", "qual":50, "nbS":1, "nbT":4, "n1":4},

              if (!first) specTreeHtmlCode.append(",");
                first = false;

               // computing score
              short score = 0;
               // The qual field carries the SMART or INVEST score according to the global setting,
               // and 0 for any other setting value.
               if (AppContext.applicationPropsAlt.getSpecificationScoringType().equals("SMART"))
                   score = specAtTop.smartScore;
               else if  (AppContext.applicationPropsAlt.getSpecificationScoringType().equals("INVEST"))
                   score = specAtTop.investScore;

               // metrics indexes 0 to 3 map to nbT, pn1, pcn1 and n1, and nbS is always 1 for a
               // single spec.
               specTreeHtmlCode.append("{\"type\":\"s\",\"id\":" + specId +
                                       ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(specAtTop.name)) +
                                       "\",\"status\":" + specAtTop.status +
                                       ",\"priority\":" + specAtTop.priority +
                                       ",\"qual\":" + score +
                                       ",\"freeze\":" + specAtTop.freeze +
                                       ",\"nbS\":1" +
                                       ",\"nbT\":" + metrics[0] +
                                       ",\"pn1\":" + metrics[1] +
                                       ",\"pcn1\":" + metrics[2] +
                                       ",\"n1\":" + metrics[3] +
                                       ",\"T\":" + linkedTestsIdsAsDecimalStrings + "}");
          }
        }
    }

    /**
     * Returns { number of linked tests, priority weight, coverage * priority weight, coverage }.
     */
    public static Object[] computeSpecMetrics(short priority, short coverage, CIdArrayDescriptor linkedTestsIds) {
        // A null descriptor or a null id list counts as zero linked tests.
        int nbLinkedTests = 0;
        if (linkedTestsIds != null && linkedTestsIds.idArray != null) nbLinkedTests = linkedTestsIds.idArray.size();
        long n1 = 0L;
        double q = 0;
        int nbT1 = 0;
        long p = SpecificationStatusUtils.getPriorityWeight(priority);
        // Example: coverage 50 with a priority weight of 3 gives pcn1 150.0 and n1 50.
        double pcn1 = (double) coverage * SpecificationStatusUtils.getPriorityWeight(priority);

        // The values are boxed as Integer, Long, Double and Short, which string concatenation
        // prints as plain numbers in the JSON.
        return new Object[] { Integer.valueOf(nbLinkedTests), Long.valueOf(p), pcn1, coverage };
    }

/*
 * Serializes a project's specification tree into a JSON array held in a caller-supplied
 * StringBuffer, using lookup maps the caller has already filled. writeProjectTree writes one node
 * per category, the permitted root folders under each category, and an optional recycle-bin node.
 * writeFolderChildren then recurses through subfolders and appends each folder's tests, testcases
 * and reusable testcases. Both methods only append to the shared buffer, so every object and its
 * childs array is closed before the next sibling is written. Access filtering uses the allowed-id
 * vector, the channel category vector and the requested category string, which are passed
 * unchanged down every level of recursion.
 */



/*
** Class SpecificationTreeBuilder
*/

    /**
     * Writes the whole tree as one JSON array, so the buffer must sit where a JSON value is
     * expected. Node objects carry a short type tag: ct for a category, fl for a folder and rb for
     * the recycle bin. Every container node ends with a childs array that writeFolderChildren
     * fills. The map parameters are only read here, never modified. For example, categories {1, 2}
     * with root folder 20 under category 2 and no recycle-bin right produce
     * [{"type":"ct","id":2,...,"childs":[{"type":"fl","id":20,...,"childs":[...]}]}].
     */
    private void writeProjectTree (HttpSession http_session,
                                   Vector in_allowed_urid_vector,
                                   HashMap<Integer, CNameAndValueDescriptor> in_category_id_map,
                                   HashMap<Integer, CIdArrayDescriptor> in_category_root_folder_ids_map,
                                   HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_id_map,
                                   HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_test_ids_id_map,
                                   HashMap<Integer, TestDescriptor> in_test_id_map,
                                   HashMap in_folder_tree_id_map,
                                   HashMap in_requirement_id_map,
                                   HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_reusable_tc_ids_id_map,
                                   HashMap<Integer, ReusableTestcaseData> in_reusable_tc_id_map,
                                   HashMap<Integer, CIdArrayDescriptor>[] in_test_documents_ids_maps,
                                   StringBuffer sb_json_project_tree,
                                   Vector in_channel_category_ids_vector,
                                   String in_requested_category_id_string,
                                   String in_param_n)
    {
        // Matched by the closing bracket appended last; every path in between appends whole
        // objects, so the array stays balanced.
        sb_json_project_tree.append("[");

        /* ---------------------------------------------------------------- */
        /* Write categories                                                 */
        /* ---------------------------------------------------------------- */

        boolean append_field_sep = false;

        // Categories are emitted in the map's key iteration order, which HashMap does not tie to
        // insertion order.
        for (int category_id : in_category_id_map.keySet())
        {
            // Ids of 1 or less never become category nodes; with keys {1, 2, 3}, only 2 and 3 are
            // written.
            if (category_id > 1)
            {
                // The key comes from the map's own key set, so a descriptor is found, but a null
                // value stored under that key would fail on the name read below.
                CNameAndValueDescriptor category_descriptor = in_category_id_map.get (category_id);

                String category_name = category_descriptor.name;
                // The descriptor's value field is emitted as the category's launcher attribute.
                String category_launcher = category_descriptor.value;

                // Puts a comma before every category after the first; the same flag is read later
                // to decide whether the recycle-bin node needs a leading comma.
                if (append_field_sep == true)
                {
                    sb_json_project_tree.append (",");
                }
                else
                {
                    append_field_sep = true;
                }

                // Names are HTML-escaped first and then JSON-escaped, so the JSON string holds the
                // HTML-escaped form. The childs array opened here is closed by the append after
                // the root-folder loop.
                sb_json_project_tree.append ("{\"type\":\"ct\",\"id\":" + category_id +
                                             ",\"name\":\"" + CTextUtils.escapeJsonValue (ConnectionRecovery.escapeHtml (category_name)) +
                                             "\",\"launcher\":\"" + CTextUtils.escapeJsonValue (ConnectionRecovery.escapeHtml (category_launcher)) +
                                             "\",\"childs\":[");

                /* ------------------------------------------------------------ */
                /* Write root folders for this category                         */
                /* ------------------------------------------------------------ */

                CIdArrayDescriptor root_folder_ids_descriptor = in_category_root_folder_ids_map.get (category_id);

                // A category with no entry in the root-folder map still gets a node, with an empty
                // childs array.
                if (root_folder_ids_descriptor != null)
                {
                    /* -------------------------------------------------------- */
                    /* Iterate on all root folders of a category                */
                    /* -------------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       AppContext.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "category: " + category_name);

                    // This separator flag is local to one category's childs array, so the first
                    // root folder of each category gets no leading comma.
                    boolean need_field_separator = false;

                    // idArray is cast to ArrayList<Integer> and each element is unboxed to int, so
                    // the list must hold non-null Integer values.
                    for (int root_folder_id : (ArrayList<Integer>) root_folder_ids_descriptor.idArray)
                    {
                        // A root folder is written only if its id exceeds 13 and is not
                        // intSettingE, the recycle-bin id handled after all categories. It must
                        // also satisfy one of three conditions: category 10 is in the channel
                        // vector, "10" was requested, or the id is in the allowed vector. For
                        // example, folder 14 in the allowed vector passes, while folder 13 is
                        // skipped even when allowed. contains boxes to Integer, so the vectors
                        // must hold Integer objects to match.
                        if (root_folder_id > 13 &&
                            root_folder_id  != AppContext.intSettingE &&
                            (in_channel_category_ids_vector.contains (10) ||
                             in_requested_category_id_string.equals ("10") ||
                             in_allowed_urid_vector.contains (root_folder_id)))
                        {
                            // A permitted id with no folder descriptor is skipped without writing
                            // a separator or an empty node.
                            CNameAndIdArrayDescriptor root_folder_descriptor = in_folder_id_map.get (root_folder_id);

                            if (root_folder_descriptor != null)
                            {
                                CTraceUtils.trace ((short) 4,
                                                   AppContext.logLevel,
                                                   true,
                                                   "[thread utils  ]  ",
                                                   "   rootFolder: " + root_folder_descriptor);

                                if (need_field_separator == true)
                                {
                                    sb_json_project_tree.append (",");
                                }
                                else
                                {
                                    need_field_separator = true;
                                }

                                // The root folder node stays open while writeFolderChildren
                                // appends its subfolders and artifacts; the append after the call
                                // closes it.
                                sb_json_project_tree.append ("{\"type\":\"fl\",\"id\":" + root_folder_id +
                                                             ",\"name\":\"" + CTextUtils.escapeJsonValue (ConnectionRecovery.escapeHtml (root_folder_descriptor.name)) +
                                                             "\",\"childs\":[");

                                /* ------------------------------------------------------------ */
                                /* Write folders and tests for this root folder                 */
                                /* ------------------------------------------------------------ */

                                writeFolderChildren (http_session,
                                                     in_allowed_urid_vector,
                                                     in_folder_id_map,
                                                     in_folder_test_ids_id_map,
                                                     in_test_id_map,
                                                     in_folder_tree_id_map,
                                                     in_requirement_id_map,
                                                     in_folder_reusable_tc_ids_id_map,
                                                     in_reusable_tc_id_map,
                                                     in_test_documents_ids_maps,
                                                     root_folder_id,
                                                     root_folder_descriptor,
                                                     sb_json_project_tree,
                                                     in_channel_category_ids_vector,
                                                     in_requested_category_id_string,
                                                     in_param_n);

                                // Closes the childs array and the root folder object opened above.
                                sb_json_project_tree.append ("]}");
                            }
                        }
                    }
                }

                // Closes the category's childs array and object, whether or not any root folder
                // was written.
                sb_json_project_tree.append ("]}");
            }
        }

        /* ---------------------------------------------------------------- */
        /* Add recycle bin if the session is granted access to it           */
        /* ---------------------------------------------------------------- */

        if (http_session != null && ApiResponses.hasRight (http_session, 2004) == true)
        {
            // A comma is added only if at least one category was written; with no category id
            // above 1, the recycle bin becomes the first array element.
            if (append_field_sep == true)
            {
                sb_json_project_tree.append (",");
            }

            // The session must carry a CLocalization under the attribute name localization; its
            // label.Recycle_bin term becomes the node name.
            CLocalization localization = (CLocalization)http_session.getAttribute ("localization");

            // intSettingE serves as both the node id and the folder id whose children are written
            // below, which is why root folders with that id are excluded from categories.
            sb_json_project_tree.append ("{\"type\":\"rb\",\"id\":" + AppContext.intSettingE +
                                         ",\"name\":\"" + localization.getTerm ("label.Recycle_bin") +
                                         "\",\"childs\":[");

            // May be null when no folder descriptor is stored under intSettingE.
            CNameAndIdArrayDescriptor recycle_bin_descriptor = in_folder_id_map.get (AppContext.intSettingE);

            // Called even when the descriptor is null: subfolders are then skipped, but tests and
            // reusable testcases filed under the recycle-bin id are still listed.
            writeFolderChildren (http_session,
                                 in_allowed_urid_vector,
                                 in_folder_id_map,
                                 in_folder_test_ids_id_map,
                                 in_test_id_map,
                                 in_folder_tree_id_map,
                                 in_requirement_id_map,
                                 in_folder_reusable_tc_ids_id_map,
                                 in_reusable_tc_id_map,
                                 in_test_documents_ids_maps,
                                 AppContext.intSettingE,
                                 recycle_bin_descriptor,
                                 sb_json_project_tree,
                                 in_channel_category_ids_vector,
                                 in_requested_category_id_string,
                                 in_param_n);

            // Closes the recycle bin's childs array and object.
            sb_json_project_tree.append ("]}");
        }

        // Closes the top-level array opened at the start.
        sb_json_project_tree.append ("]");
    }

    /* ------------------------------------------------------------ */
    /* Write Folders and Artifacts for the current Folder           */
    /* ------------------------------------------------------------ */

    private void writeFolderChildren (HttpSession http_session,
                                      Vector in_allowed_urid_vector,
                                      HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_id_map,
                                      HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_test_ids_id_map,
                                      HashMap<Integer, TestDescriptor> in_test_id_map,
                                      HashMap in_folder_tree_id_map,
                                      HashMap in_requirement_id_map,
                                      HashMap<Integer, CNameAndIdArrayDescriptor> in_folder_reusable_tc_ids_id_map,
                                      HashMap<Integer, ReusableTestcaseData> in_reusable_tc_id_map,
                                      HashMap<Integer, CIdArrayDescriptor>[] in_test_documents_ids_maps,
                                      int folder_id,
                                      CNameAndIdArrayDescriptor folder_descriptor,
                                      StringBuffer sb_json_project_tree,
                                      Vector in_channel_category_ids_vector,
                                      String in_requested_category_id_string,
                                      String in_param_n)
    {
        // writeFolderChildren appends only the contents of one folder's childs array; the caller
        // opens and closes the surrounding brackets. Entries come in a fixed order: permitted
        // subfolders, each recursing to its leaves, then tests from in_folder_test_ids_id_map,
        // then reusable testcases from in_folder_reusable_tc_ids_id_map. This single flag spans
        // all three groups, so a comma separates the last subfolder from the first test.
        boolean need_field_separator = false;

        /* ------------------------------------------------------------ */
        /* Write folders for this folder                                */
        /* ------------------------------------------------------------ */

        if (folder_descriptor != null && folder_descriptor.idArray != null)
        {
            // Child ids are unboxed from the descriptor's ArrayList, so the list must hold
            // non-null Integers.
            for (int childFolderId : (ArrayList<Integer>) folder_descriptor.idArray)
            {
                // Uses the same access rule as root folders, but without the id above 13 and
                // recycle-bin exclusions. A child passes if category 10 is on the channel, "10"
                // was requested, or the child id is in the allowed vector. A folder that fails is
                // skipped together with its whole subtree, even if a descendant is in the allowed
                // vector.
                if (in_channel_category_ids_vector.contains (10) ||
                    in_requested_category_id_string.equals ("10") ||
                    in_allowed_urid_vector.contains (childFolderId) == true)
                {
                    // The comma-before-all-but-first rule applies within this folder's childs
                    // array only; each recursive call starts its own flag.
                    if (need_field_separator == true)
                    {
                        sb_json_project_tree.append (",");
                    }
                    else
                    {
                        need_field_separator = true;
                    }

                    // The name is read from in_folder_id_map before the null check below, so every
                    // permitted child id needs an entry in that map.
                    sb_json_project_tree.append ("{\"type\":\"fl\", \"id\":" + childFolderId +
                                                 ",\"name\":\"" + CTextUtils.escapeJsonValue (ConnectionRecovery.escapeHtml (in_folder_id_map.get (childFolderId).name)) +
                                                 "\",\"childs\":[");

                    CNameAndIdArrayDescriptor folder_descriptor_recursive = in_folder_id_map.get (childFolderId);

                    // Recurses with the child as the current folder; the child's tests and
                    // reusable testcases are written at the end of that call, inside the child's
                    // childs array.
                    if (folder_descriptor_recursive != null)
                    {
                        /* -------------------------------------------------------- */
                        /* Recursively Iterate folders until all leaves are reached */
                        /* -------------------------------------------------------- */

                        writeFolderChildren (http_session,
                                             in_allowed_urid_vector,
                                             in_folder_id_map,
                                             in_folder_test_ids_id_map,
                                             in_test_id_map,
                                             in_folder_tree_id_map,
                                             in_requirement_id_map,
                                             in_folder_reusable_tc_ids_id_map,
                                             in_reusable_tc_id_map,
                                             in_test_documents_ids_maps,
                                             childFolderId,
                                             folder_descriptor_recursive,
                                             sb_json_project_tree,
                                             in_channel_category_ids_vector,
                                             in_requested_category_id_string,
                                             in_param_n);
                    }

                    // Closes the child folder node once its whole subtree has been appended.
                    sb_json_project_tree.append ("]}");
                }
            }
        }

        // Tests are looked up by the current folder id, regardless of whether the folder
        // descriptor was null.
        CNameAndIdArrayDescriptor test_ids_folder_descriptor = in_folder_test_ids_id_map.get (folder_id);

        if (test_ids_folder_descriptor != null)
        {
            /* -------------------------------------------------------- */
            /* Trace list of test ids in current folder                 */
            /* -------------------------------------------------------- */

            CTraceUtils.trace ((short) 4,
                               AppContext.logLevel,
                               true,
                               "[thread utils  ]  ",
                               "      folder: " + test_ids_folder_descriptor);

            /* -------------------------------------------------------- */
            /* Iterate test ids for current folder                      */
            /* -------------------------------------------------------- */

            for (int tid : (ArrayList<Integer>) test_ids_folder_descriptor.idArray)
            {
                // Looked up before the special-id check, but used only when tid differs from
                // intSettingN.
                TestDescriptor test_descriptor = in_test_id_map.get (tid);

                // The test whose id equals intSettingN is not written as a test. Instead, its
                // testcases are fetched as XML from the su service with in_param_n and written as
                // tc nodes in its place.
                if (tid == AppContext.intSettingN)
                {
                    /* ---------------------------------------------------- */
                    /* Write the testcases read from the XML data           */
                    /* ---------------------------------------------------- */

                    NodeList node_list = CXmlDocumentFactory.getNodeObjListFromXPath (CXmlDocumentFactory.createXMLDoc (ServiceLocator.getSelectEngine ().getTestcaseListXml (tid, in_param_n)), "//object");

                    // Every object element anywhere in the returned document, matched by the
                    // //object XPath, becomes one tc entry in document order.
                    for (int i = 0; i < node_list.getLength (); i++)
                    {
                        // Each object element must carry id, name, authored, developed, freeze and
                        // index attributes. The id must parse as a decimal int, or parseInt throws
                        // NumberFormatException and the whole tree write stops.
                        int test_case_id = Integer.parseInt (node_list.item (i).getAttributes ().
                                             getNamedItem ("id").getNodeValue ());
                        String name = node_list.item (i).getAttributes ().
                                                     getNamedItem ("name").getNodeValue ();
                        String authored = node_list.item (i).getAttributes ().
                                                     getNamedItem ("authored").getNodeValue ();
                        String developed = node_list.item (i).getAttributes ().
                                                     getNamedItem ("developed").getNodeValue ();
                        String freeze = node_list.item (i).getAttributes ().
                                                     getNamedItem ("freeze").getNodeValue ();
                        String index = node_list.item (i).getAttributes ().
                                                     getNamedItem ("index").getNodeValue ();

                        // The flag may already be true from subfolders or earlier entries, so the
                        // first testcase can still need a leading comma.
                        if (need_field_separator == true)
                        {
                            sb_json_project_tree.append (",");
                        }
                        else
                        {
                            need_field_separator = true;
                        }

                        // authored, developed, freeze and index are inserted unquoted, so their
                        // attribute text must already be a valid JSON literal such as a number or
                        // boolean; only the name is escaped.
                        sb_json_project_tree.append ("{\"type\":\"tc\",\"id\":" + test_case_id +
                                                     ",\"name\":\"" + CTextUtils.escapeJsonValue (ConnectionRecovery.escapeHtml (name)) +
                                                     "\",\"authored\":" + authored + ",\"developed\":" + developed +
                                                     ",\"freeze\":" + freeze + ",\"index\":" + index + "}");
                    }

                    // Skips the regular test handling, so no t node is written for this id.
                    continue;
                }

                // A listed test with no descriptor in in_test_id_map writes nothing and is only
                // traced.
                if (test_descriptor != null)
                {
                    /* ---------------------------------------------------- */
                    /* Trace test descriptor                                */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       AppContext.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "         test: " + test_descriptor);

                    /* ---------------------------------------------------- */
                    /* Compute defects attached to this test over all       */
                    /* connectors                                           */
                    /* ---------------------------------------------------- */

                    ArrayList<Integer> defect_ids_list = new ArrayList<> ();

                    // in_test_documents_ids_maps must have at least nbConnectors entries; entry j
                    // maps a test id to the ids collected for connector j.
                    for (int j = 0; j < AppContext.bugTrackingPropsAlt.nbConnectors; j++)
                    {
                        CIdArrayDescriptor connector_test_ids_descriptor = in_test_documents_ids_maps [j].get (tid);

                        if (connector_test_ids_descriptor != null)
                        {
                            // Ids are concatenated without de-duplication, so an id returned by
                            // two connectors counts twice; connectors giving [5, 7] and [7] yield
                            // nbD 3.
                            defect_ids_list.addAll (connector_test_ids_descriptor.idArray);
                        }
                    }

                    /* ---------------------------------------------------- */
                    /* Write test and attributes                            */
                    /* ---------------------------------------------------- */

                    if (need_field_separator == true)
                    {
                        // Same shared separator as for subfolders and testcases, keeping commas
                        // correct across groups.
                        sb_json_project_tree.append (",");
                    }
                    else
                    {
                        need_field_separator = true;
                    }

                    // nbT is always 1 for a test node, nbTc copies testcaseCount, and nbD is the
                    // id count built above. Numeric fields are concatenated directly, so their
                    // Java string form is what the client receives.
                    sb_json_project_tree.append ("{\"type\":\"t\",\"id\":" + tid +
                                                 ",\"name\":\"" + CTextUtils.escapeJsonValue (ConnectionRecovery.escapeHtml (test_descriptor.name)) + "\"" +
                                                 ",\"status\":" + test_descriptor.status +
                                                 ",\"priority\":" + test_descriptor.priority +
                                                 ",\"freeze\":" + test_descriptor.freeze +
                                                 ",\"exec\":" + test_descriptor.executability +
                                                 ",\"ttype\":" + test_descriptor.type +
                                                 ",\"nbT\":1" +
                                                 ",\"nbTc\":" + test_descriptor.nbTestcases +
                                                 ",\"nbD\":" + defect_ids_list.size () +
                                                 "}");
                }
                else
                {
                    /* ---------------------------------------------------- */
                    /* Trace missing or filtered test descriptor            */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       AppContext.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "missing or filtered test data " + tid);
                }
            }
        }

        // Reusable testcases come after all subfolders and tests and still share the same
        // separator flag.
        CNameAndIdArrayDescriptor reusable_tc_folder_descriptor = in_folder_reusable_tc_ids_id_map.get (folder_id);

        if (reusable_tc_folder_descriptor != null)
        {
            /* -------------------------------------------------------- */
            /* Trace list of reusable testcase ids in current folder    */
            /* -------------------------------------------------------- */

            CTraceUtils.trace ((short) 4,
                               AppContext.logLevel,
                               true,
                               "[thread utils  ]  ",
                               "      folder: " + reusable_tc_folder_descriptor);

            /* -------------------------------------------------------- */
            /* Iterate reusable testcase ids for current folder         */
            /* -------------------------------------------------------- */

            for (int rtid : (ArrayList<Integer>) reusable_tc_folder_descriptor.idArray)
            {
                // Each id from the folder's list is resolved against in_reusable_tc_id_map.
                ReusableTestcaseData reusable_tc_descriptor = in_reusable_tc_id_map.get (rtid);

                // Ids with no data in in_reusable_tc_id_map are traced and otherwise skipped.
                if (reusable_tc_descriptor != null)
                {
                    /* ---------------------------------------------------- */
                    /* Trace reusable testcase descriptor                   */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       AppContext.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "         reusable testcase: " + reusable_tc_descriptor);

                    /* ---------------------------------------------------- */
                    /* Write reusable testcase and attributes               */
                    /* ---------------------------------------------------- */

                    if (need_field_separator == true)
                    {
                        // A comma is needed whenever any subfolder, test or earlier reusable
                        // testcase has already been written in this childs array.
                        sb_json_project_tree.append (",");
                    }
                    else
                    {
                        need_field_separator = true;
                    }

                    // An rt node carries only an id, a name and a constant nbRt of 1, with no
                    // childs array.
                    sb_json_project_tree.append ("{\"type\":\"rt\",\"id\":" + rtid +
                                                 ",\"name\":\"" + CTextUtils.escapeJsonValue (ConnectionRecovery.escapeHtml (reusable_tc_descriptor.name)) + "\"" +
                                                 ",\"nbRt\":1}");
                }
                else
                {
                    /* ---------------------------------------------------- */
                    /* Trace missing or filtered reusable testcase data     */
                    /* ---------------------------------------------------- */

                    CTraceUtils.trace ((short) 4,
                                       AppContext.logLevel,
                                       true,
                                       "[thread utils  ]  ",
                                       "missing or filtered reusable testcase data " + rtid);
                }
            }
        }
    }

	private short defectPriority;

	public String getDefectTree(
			HttpSession session, String sqlFilter, boolean keepOnly_stackConnectorDefect) {
		StringBuffer sbResult = new StringBuffer();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
			"[" + session.getId() + "] calling getDefectTree_API()...");
		String StackedMode_plain_text = "";
		String StackedMode_plain_text2 = "";
		Vector StackedMode_assigned_to = new Vector();
		Vector StackedMode_reported_by = new Vector();
		Vector StackedMode_status = new Vector();
		Vector StackedMode_severity = new Vector();
		Vector StackedMode_priority = new Vector();
		Vector StackedMode_freeze_status = new Vector();
		Vector StackedMode_found_in = new Vector();
		Vector StackedMode_fixed_in = new Vector();
		Vector StackedMode_nb_tests_operator = new Vector();
		Vector StackedMode_nb_tests_value = new Vector();
		Vector StackedMode_last_modified_operator = new Vector();
		Vector StackedMode_last_modified_value = new Vector();
		Vector StackedMode_customFields = new Vector();
		sqlFilter = sqlFilter.trim();
		while (sqlFilter != null && sqlFilter.length() > 0) {
			StringBuffer stringBufferA = new StringBuffer();
			StringBuffer stringBufferB = new StringBuffer();
			StringBuffer stringBufferC = new StringBuffer();
			sqlFilter =
				SqlFilterBuilder.parseExpressionParts(
					sqlFilter, stringBufferA, stringBufferB, stringBufferC);
			String name = stringBufferA.toString();
			String operator = stringBufferB.toString();
			String value = stringBufferC.toString();

			int fieldType;
			int fieldId;
			if (name.equalsIgnoreCase("plain_text")) {
				StackedMode_plain_text = operator;
				StackedMode_plain_text2 = value;
			} else if (name.equalsIgnoreCase("assigned_to")) {
				StackedMode_assigned_to.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("reported_by")) {
				StackedMode_reported_by.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("status")) {
				StackedMode_status.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("severity")) {
				StackedMode_severity.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("priority")) {
				StackedMode_priority.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("freeze_status")) {
				StackedMode_freeze_status.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("found_in")) {
				StackedMode_found_in.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("fixed_in")) {
				StackedMode_fixed_in.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("nb_tests")) {
				StackedMode_nb_tests_operator.add(operator);
				StackedMode_nb_tests_value.add(new Integer(Integer.parseInt(value)));
			} else if (name.equalsIgnoreCase("last_modified")) {
				StackedMode_last_modified_operator.add(operator);
				StackedMode_last_modified_value.add(value);
			} else if (name.startsWith("field_")) {
			fieldType = -1;
			fieldId = -1;

				if (name.startsWith("field_string_choice_")) {
				fieldType = 5;
				fieldId = Integer.parseInt(name.substring(20, name.length()));
				} else if (name.startsWith("field_string_")) {
				fieldType = 1;
				fieldId = Integer.parseInt(name.substring(13, name.length()));
				} else if (name.startsWith("field_integer_")) {
				fieldType = 2;
				fieldId = Integer.parseInt(name.substring(14, name.length()));
				} else if (name.startsWith("field_boolean_")) {
				fieldType = 3;
				fieldId = Integer.parseInt(name.substring(14, name.length()));
				} else if (name.startsWith("field_html_")) {
				fieldType = 4;
				fieldId = Integer.parseInt(name.substring(11, name.length()));
			} else if (name.startsWith("field_date_")) {
				fieldType = 6;
				fieldId = Integer.parseInt(name.substring(11, name.length()));
			} else if (name.startsWith("field_user_")) {
				fieldType = 7;
				fieldId = Integer.parseInt(name.substring(11, name.length()));
				} else if (name.startsWith("field_usergroup_")) {
				fieldType = 8;
				fieldId = Integer.parseInt(name.substring(16, name.length()));
				} else {
					System.err.println("invalid fieldName: " + name);
					continue;
				}

				StackedMode_customFields.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(fieldId, (short) fieldType, operator, value));
			} else {
				System.err.println("invalid fieldName: " + name);
			}
		}

		Vector teamIds;
		Vector vFolder_access_rights = AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + vFolder_access_rights);
		teamIds = (Vector)session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty())
			teamIds = (Vector)session.getAttribute("team_ids");
		String user_id = (String)session.getAttribute("user_id");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "teamIds = " + teamIds);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "userId = " + user_id);
		String sqlGetDefectsFull;

		String sqlOrder = "ORDER BY folder_id, defect_name";
		boolean isDefined = false;

		sbResult.append("[");
		for (int i2 = 0; i2 < AppContext.bugTrackingPropsAlt.nbConnectors; i2++) {
			short connectorId = DescriptionFormatter.getConnectorId(i2);
			String connectorName = DescriptionFormatter.getConnectorName(i2);

			if (! keepOnly_stackConnectorDefect || (AppContext.bugTrackingConnectorTypes[i2] == 1) || (AppContext.bugTrackingConnectorTypes[i2] == 2)) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] | BugTracking connector #" + i2 + ": " + connectorId + "/" + connectorName);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");

				if (isDefined) {
					sbResult.append(",");
				}
				sbResult.append("{\"type\":\"fl\",\"cType\":\"d\",\"cId\":" + connectorId + ",\"cIndex\":" + i2 + ",\"cName\":\"" + CTextUtils
					.escapeJsonValue(ConnectionRecovery.escapeHtml(connectorName))
					+ "\",\"id\":" + (i2 - 1000) + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(connectorName))
					+ "\",\"childs\":[");
				isDefined = true;

				if (AppContext.bugTrackingConnectorTypes[i2] == 2) {
					 sqlOrder = "ORDER BY folder_id, defect_id";
				}

				if (AppContext.bugTrackingEnabled) {
					switch (AppContext.bugTrackingConnectorTypes[i2]) {
						case 1:
							defectPriority = 2;
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting defect tree in main thread...");
							Object objectArray = null;
							HashMap defectMap = null;

							// Top-level folders: all of them for team 10 or user 10, else only the accessible ones
							if (teamIds.contains(new Integer(10)) || user_id.equals("10")) {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7"));
							} else {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, vFolder_access_rights, "folder_id", false)));
							}
							HashMap database_subfolders = queryMap((short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

							StringBuffer sbSQLFilter = new StringBuffer();
							if (StackedMode_plain_text2.length() > 0 && StackedMode_plain_text.equalsIgnoreCase("CONTAINS")) {
								sbSQLFilter.append("AND (defect_name LIKE '%" + CTextUtils.escapeStringForDatabase(StackedMode_plain_text2) + "%' ");
								sbSQLFilter.append("OR defect_description LIKE '%" + CTextUtils.escapeStringForDatabase(StackedMode_plain_text2) + "%')\n");
							}
							if (StackedMode_assigned_to.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "table_def_int_assigned_to.assigned_to", StackedMode_assigned_to);
							}
							if (StackedMode_reported_by.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "reporter", StackedMode_reported_by);
							}
							if (StackedMode_status.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "status", StackedMode_status);
							}
							if (StackedMode_severity.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "severity", StackedMode_severity);
							}
							if (StackedMode_priority.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "priority", StackedMode_priority);
							}
							if (StackedMode_freeze_status.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "locked", StackedMode_freeze_status);
							}
							if (StackedMode_found_in.size() > 0) {
								SqlFilterBuilder.appendDefectSutFilter(sbSQLFilter, (short) 1, StackedMode_found_in);
							}
							if (StackedMode_fixed_in.size() > 0) {
								SqlFilterBuilder.appendDefectSutFilter(sbSQLFilter, (short) 2, StackedMode_fixed_in);
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 1, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 2, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 3, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 4, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 5, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 6, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 7, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 8, "def_int");
							}
							String sbSQLFilterValue = sbSQLFilter.toString();

							sqlGetDefectsFull = "SELECT table_def_int.defect_id, defect_name, status, severity, priority, locked, reporter, assigned_to FROM table_def_int_data, table_def_int_data_tag,      table_def_int LEFT JOIN table_def_int_assigned_to      ON table_def_int.defect_id=table_def_int_assigned_to.defect_id WHERE 1=1 #condition_current_revision_defint# #filter# ORDER BY table_def_int.defect_id";
															String DBVERSION = "" + session.getAttribute("timetag_id");
							sqlGetDefectsFull = sqlGetDefectsFull.replaceAll("#condition_current_revision_defint#", SqlEscaper.defectRevisionCondition(DBVERSION));
							sqlGetDefectsFull = sqlGetDefectsFull.replaceFirst("#filter#", Matcher.quoteReplacement(sbSQLFilterValue));

							String sqlGetDefectsIds = "SELECT table_def_int.defect_id FROM table_def_int_data, table_def_int_data_tag,      table_def_int LEFT JOIN table_def_int_assigned_to      ON table_def_int.defect_id=table_def_int_assigned_to.defect_id WHERE 1=1 #condition_current_revision_defint# #filter# ORDER BY table_def_int.defect_id";
														sqlGetDefectsIds = sqlGetDefectsIds.replaceAll("#condition_current_revision_defint#",SqlEscaper.defectRevisionCondition(DBVERSION));
							sqlGetDefectsIds = sqlGetDefectsIds.replaceFirst("#filter#", Matcher.quoteReplacement(sbSQLFilterValue));

							String SQL_GET_DEFECTS_of_FOLDERS_of_ALL_DEFINED_STACKED_CONNECTORS = "SELECT table_folder.folder_id, table_folder.folder_name, defect_id FROM table_def_int, table_folder WHERE table_def_int.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", sqlOrder);

							HashMap defect_database_folders = queryMap((short) 1003, SQL_GET_DEFECTS_of_FOLDERS_of_ALL_DEFINED_STACKED_CONNECTORS);
							HashMap defect_database = queryMap((short) 1010, sqlGetDefectsFull);
							HashMap defect_linked_tests = queryMap((short) 1002, "SELECT DISTINCT defect_id, test_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY defect_id, test_id".replaceFirst("#conn_index#", "" + i2));

							// Filtering defects...
							boolean hasFilterNbTests = StackedMode_nb_tests_operator.size() > 0;
							boolean hasFilterLastModified = StackedMode_last_modified_operator.size() > 0;
							HashMap lastModifiedDatabase = new HashMap();
							if (hasFilterLastModified) {
								String sqlGetDefectsLastModified = "SELECT defect_id, MAX(date_submitted) FROM (#subQuery#) _defect, table_change WHERE table_change.type=10 AND _defect.defect_id=table_change.id GROUP BY defect_id".replaceFirst("#subQuery#", Matcher.quoteReplacement(sqlGetDefectsIds));
								lastModifiedDatabase = ServiceLocator.getSelectEngine().queryLatestChangeDates(sqlGetDefectsLastModified);
							}
							if (hasFilterNbTests || hasFilterLastModified) {
								for (Iterator iterator = defect_database.entrySet().iterator(); iterator.hasNext();) {
									Map.Entry stackedModeFilterEntry = (Map.Entry) iterator.next();

									boolean mustBeRemoved = false;
									if (hasFilterNbTests) {
										int nbTests = 0;
										try {
											nbTests = ((CIdArrayDescriptor) defect_linked_tests.get(stackedModeFilterEntry.getKey())).idArray.size();
										} catch (Exception e) {
										}
										for (int i3 = 0; i3 < StackedMode_nb_tests_operator.size(); i3++) {
											if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("EQUALS") && nbTests != ((Integer) StackedMode_nb_tests_value.get(i3)).intValue()) {
												mustBeRemoved = true;
												break;
											} else
												if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("DIFFERS") && nbTests == ((Integer) StackedMode_nb_tests_value.get(i3)).intValue()) {
													mustBeRemoved = true;
													break;
												} else
													if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("GREATER") == true && nbTests <= ((Integer) StackedMode_nb_tests_value
														.get(i3)).intValue()) {
														mustBeRemoved = true;
														break;
													} else
														if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("LOWER") == true && nbTests >= ((Integer) StackedMode_nb_tests_value
															.get(i3)).intValue()) {
															mustBeRemoved = true;
															break;
														}
										} // end of for(int i3=0; i3<StackedMode_nb_tests_operator.size(); i3++) {
									}
									if (!mustBeRemoved) {
										if (hasFilterLastModified) {
											String sLastModifiedDatabase = (String) lastModifiedDatabase.get(stackedModeFilterEntry.getKey());
											if (sLastModifiedDatabase != null) {
												Calendar calendarLastModifiedDatabase = CCalendarUtils.stringToCalendar(sLastModifiedDatabase);
												for (int i3 = 0; i3 < StackedMode_last_modified_operator.size(); i3++) {
													if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("EQUALS") == true) {
														if (calendarLastModifiedDatabase
															.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) != 0) {
															mustBeRemoved = true;
															break;
														}
													} else
														if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("DIFFERS") == true) {
															if (calendarLastModifiedDatabase
																.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) == 0) {
																mustBeRemoved = true;
																break;
															}
														} else
															if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("GREATER") == true) {
																if (calendarLastModifiedDatabase
																	.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) <= 0) {
																	mustBeRemoved = true;
																	break;
																}
															} else
																if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("LOWER") == true) {
																	if (calendarLastModifiedDatabase
																		.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) >= 0) {
																		mustBeRemoved = true;
																		break;
																	}
																} else
																	if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("BETWEEN") == true) {
																		String betweenValue = (String) StackedMode_last_modified_value.get(i3);	// initial format: <date1>,<date2>
																		String[] betweenValues = betweenValue.split(",");
																		Calendar calendarLastModifiedValue1 = CCalendarUtils.stringToCalendar(betweenValues[0], false);
																		Calendar calendarLastModifiedValue2 = CCalendarUtils.stringToCalendar(betweenValues[1], false);
																		if (calendarLastModifiedDatabase.compareTo(calendarLastModifiedValue1) <= 0
																			|| calendarLastModifiedDatabase.compareTo(calendarLastModifiedValue2) >= 0) {
																			mustBeRemoved = true;
																			break;
																		}
																	}
												} // end of for(int i3=0; i3<StackedMode_last_modified_operator.size(); i3++) {
											} else {
												mustBeRemoved = true;
											}
										}
									}
									if (mustBeRemoved) {
										iterator.remove();
									}
								} // end of for (Iterator iterator=defect_database.entrySet().iterator(); iterator.hasNext(); ) {
							}

							appendRootFolders(session, i2, connectorId, connectorName, vFolder_access_rights, defectMap, database_subfolders, defect_database_folders, defect_database, defect_linked_tests, sbResult, teamIds, user_id);
							break;
						case 2:
							defectPriority = 1;
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting generic defect tree in main thread...");
							objectArray = null;
							defectMap = null;

							// Top-level folders: all of them for team 10 or user 10, else only the accessible ones
							if (teamIds.contains(new Integer(10)) || user_id.equals("10")) {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7"));
							} else {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, vFolder_access_rights, "folder_id", false)));
							}
							database_subfolders = queryMap((short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

							defect_database_folders = queryMap((short) 1003, "SELECT table_folder.folder_id, table_folder.folder_name, defect_id FROM table_def_generic, table_folder WHERE table_def_generic.folder_id=table_folder.folder_id ORDER BY folder_id, defect_id");
							defect_database = queryMap((short) 1000, "SELECT defect_id, external_id FROM table_def_generic ORDER BY external_id DESC");
							defect_linked_tests = queryMap((short) 1002, "SELECT DISTINCT defect_id, test_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY defect_id, test_id".replaceFirst("#conn_index#", "" + i2));

							appendGenericRootFolders(session, i2, connectorId, connectorName, vFolder_access_rights, defectMap, database_subfolders, defect_database_folders, defect_database, defect_linked_tests, sbResult, teamIds, user_id);
							break;
						case 5:
						case 7:
						case 8:
						case 10:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting external defect tree in main thread...");
							HashMap defectLinkedTests = queryMap((short) 1002, "SELECT DISTINCT defect_id, test_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY defect_id, test_id".replaceFirst("#conn_index#", "" + i2));

							AbstractIssueReport mAbstractBugTrackingThreadReport = (AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + i2);
							if (mAbstractBugTrackingThreadReport == null) {
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "NO BUGTRACKING ENGINE IN THE SESSION (GLOBAL ENGINE)");
								appendDefectTree(session, i2, connectorId, connectorName, sbResult, defectLinkedTests);
							} else {
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BUGTRACKING ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
								mAbstractBugTrackingThreadReport.writeReport(session, i2, connectorId, connectorName, sbResult, defectLinkedTests);
							}
							break;
					}
				}

				sbResult.append("]}");
			}
		} // for(int i2=0; i2<AppContext.bugTrackingPropsAlt.nbConnectors; i2++) {

		sbResult.append("]");
		return sbResult.toString();
	}

	public void appendDefectTree(
			HttpSession session, int connId, short connType, 
			String connName, StringBuffer sbResult, HashMap defect_linked_tests) {
		AbstractIssueReport objectGetter = 
			ServiceLocator.getIssueReport(connId);
		objectGetter.writeReport(
			session, connId, connType, connName, sbResult, 
			defect_linked_tests);
	}

/*
 * Builds three JSON folder trees for the current HttpSession: assets with reusable testcases,
 * agents, and SQL reports. Each public getter reads folder access rights, team ids and user id
 * from the session and runs queryMap over several SELECT statements. It then hands the resulting
 * maps to a root appender, which opens a JSON array, writes each permitted second-level folder,
 * and adds a recycle-bin node last when the session holds the matching right. Recursive appenders
 * write a folder's child folders first and then its leaf items, all into one shared StringBuffer.
 */



/**
 * Every call builds its maps and StringBuffer as locals, so separate calls share only
 * AppContext values and what each session holds.
 */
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
		CTraceUtils.trace((short) (3), AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getAssetTree_API()...");

		// dependencies: session
		folderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);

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
		CTraceUtils.trace((short) (3), AppContext.logLevel, true, "[thread utils  ]  ", "getting asset tree in main thread...");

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
			folderSql = folderSql.replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, folderAccessRights, "folder_id", false));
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
				if (rootFolderKey.intValue() != AppContext.assetRecycleBinFolderId) {

					// access rights at the second level
					if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderKey)) {

						// dependencies: folders1
						rootFolderDescriptor = folders1.get(rootFolderKey);

						// A root id with no entry in folders1 is skipped entirely, so no empty
						// node is written for it.
						if (rootFolderDescriptor != null) {

							CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolderDescriptor);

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
		if ((session != null) && ApiResponses.hasRight(session, 2009)) {

			// The comma depends on whether any root was written. With no roots the output is just
			// "[" followed by the recycle-bin object and "]".
			if (!isFirstRoot) {
				jsonString.append(",");
			}

			// The label comes from the session's CLocalization object under the key
			// label.Recycle_bin.
			jsonString.append("{\"type\":\"rb\",\"id\":" + AppContext.assetRecycleBinFolderId + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");

			// recursively append the folder children
			appendAssetFolder(session, folderAccessRights, folders1, folders2, folders3, assetTable, rcaseTable, AppContext.assetRecycleBinFolderId, folders1.get(AppContext.assetRecycleBinFolderId), jsonString, teamIds, userId);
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

			CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + startFolderDescriptor);

			assetIds = ((ArrayList<Integer>) startFolderDescriptor.idArray).iterator();

			while (assetIds.hasNext()) {

				Integer assetId = assetIds.next();

				// dependencies: assetTable
				assetDescriptor = assetTable.get(assetId);
				// Assets filtered out by the revision condition, or otherwise absent, are only
				// logged. The comma logic comes after this check, so skipped items never produce
				// an empty slot.
				if (assetDescriptor == null) {
					CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered asset data " + assetId.intValue());
					continue;
				}

				CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "         asset: " + assetDescriptor);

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

			CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + startFolderDescriptor);

			rcaseIds = ((ArrayList<Integer>) startFolderDescriptor.idArray).iterator();

			while (rcaseIds.hasNext()) {

				Integer rcaseId = rcaseIds.next();

				// dependencies: rcaseTable
				rcaseDescriptor = rcaseTable.get(rcaseId);
				// A reusable id listed in the folder but absent from rcaseTable is logged and
				// skipped.
				if (rcaseDescriptor == null) {
					CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered reusable testcase data " + rcaseId.intValue());
					continue;
				}

				CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "         reusable testcase: " + rcaseDescriptor);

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
		if (AppContext.agentTreeSortMode == 1) {
			orderBy = "ORDER BY folder_id, agent_id";
		}

		// dependencies: none
		jsonString = new StringBuffer();

		// log the function call
		CTraceUtils.trace((short) (3), AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getAgentTree_API()...");

		// dependencies: session
		folderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);

		teamIds = (Vector) session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty()) {
			teamIds = (Vector) session.getAttribute("team_ids");
		}
		userId = (String) session.getAttribute("user_id");

		// prepare the SQL statements
		queryFolderToAgentsMapping = "SELECT table_folder.folder_id, table_folder.folder_name, agent_id, agent_name FROM table_agent, table_folder WHERE table_agent.folder_id=table_folder.folder_id #sort_clause#";
		querySecondLevelFolders = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name";

		// fetch the information we need

		CTraceUtils.trace((short) (3), AppContext.logLevel, true, "[thread utils  ]  ", "getting agent tree in main thread...");

		// Same access split as the asset tree, but the second-level folders are read under parent
		// 8.
		if (teamIds.contains(10) || userId.equals("10")) {
			sqlStatement = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "8");
			folderTable = queryMap((short) 1001, sqlStatement);
		} else {
			sqlStatement = querySecondLevelFolders.replaceFirst("#root_folder_id#", "8");
			sqlStatement = sqlStatement.replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, folderAccessRights, "folder_id", false));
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
				if (rootFolderKey.intValue() != AppContext.agentRecycleBinFolderId) {

					// access rights at the second level
					if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderKey)) {

						// dependencies: folders1
						rootFolderDescriptor = folders1.get(rootFolderKey);

						if (rootFolderDescriptor != null) {

							CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolderDescriptor);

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
		if ((session != null) && ApiResponses.hasRight(session, 2010)) {

			// The comma is needed only if at least one root object has already been written.
			if (!isFirstRoot) {
				jsonString.append(",");
			}

			// The agent recycle-bin node uses type "rb" and the same localized label as the asset
			// tree.
			jsonString.append("{\"type\":\"rb\",\"id\":" + AppContext.agentRecycleBinFolderId + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");

			// recursively append the folder children
			appendAgentFolder(session, folderAccessRights, folders1, folders2, agentTable, AppContext.agentRecycleBinFolderId, folders1.get(AppContext.agentRecycleBinFolderId), jsonString, teamIds, userId);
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

			CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + startFolderDescriptor);

			agentIds = ((ArrayList<Integer>) startFolderDescriptor.idArray).iterator();

			while (agentIds.hasNext()) {

				Integer agentId = agentIds.next();

				// dependencies: agentTable
				agentDescriptor = agentTable.get(agentId);
				// Agent ids missing from agentTable are logged and skipped before any separator is
				// written.
				if (agentDescriptor == null) {
					CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered agent data " + agentId.intValue());
					continue;
				}

				CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "         agent       : " + agentDescriptor);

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
		CTraceUtils.trace((short) (3), AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getSqlReportTree_API()...");

		// dependencies: session
		folderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);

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
		CTraceUtils.trace((short) (3), AppContext.logLevel, true, "[thread utils  ]  ", "getting SQL report tree in main thread...");

		// Second-level report folders are read under parent 12, with the same team and user bypass
		// as the other trees.
		if (teamIds.contains(10) || userId.equals("10")) {
			sqlStatement = "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "12");
			folderTable = queryMap((short) 1001, sqlStatement);
		} else {
			sqlStatement = querySecondLevelFolders.replaceFirst("#root_folder_id#", "12");
			sqlStatement = sqlStatement.replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, folderAccessRights, "folder_id", false));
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
	 * to appendFolderAndSqlReports, which receives the folder tree, the folder-to-report map and the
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
				if ((rootFolderKey.intValue() != AppContext.sqlReportRecycleBinFolderId)) {

					if (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderKey)) {

						// dependencies: folders1
						rootFolderDescriptor = folders1.get(rootFolderKey);

						// A root without an entry in folders1 is skipped, so no empty node is
						// written for it.
						if (rootFolderDescriptor != null) {
							CTraceUtils.trace((short) (4), AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolderDescriptor);
							// {"type":"fl","id":15,"name":"New root folder","childs":[...]}
							if (isFirstRoot) {
								isFirstRoot = false;
							} else {
								jsonString.append(",");
							}

							// append the structure for the child
							jsonString.append("{\"type\":\"fl\",\"id\":" + (int) rootFolderKey + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolderDescriptor.name)) + "\",\"childs\":[");

							// recursively append the folder children
							appendFolderAndSqlReports(session, folderAccessRights, folders1, folders2, reportTable, (int) rootFolderKey, rootFolderDescriptor, jsonString, teamIds, userId);

							jsonString.append("]}");
						}
					}
				}
			}
		}
		// special case for the recycle bin folder
		// prepare the contents only if the user has the appropriate rights
		if ((session != null) && ApiResponses.hasRight(session, 2012)) {

			// A comma is added only after at least one root, keeping the array valid JSON.
			if (!isFirstRoot) {
				jsonString.append(",");
			}

			// The report recycle-bin node carries the id from
			// AppContext.sqlReportRecycleBinFolderId and the localized label.
			jsonString.append("{\"type\":\"rb\",\"id\":" + AppContext.sqlReportRecycleBinFolderId + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");

			// recursively append the folder children
			appendFolderAndSqlReports(session, folderAccessRights, folders1, folders2, reportTable, AppContext.sqlReportRecycleBinFolderId, folders1.get(AppContext.sqlReportRecycleBinFolderId), jsonString, teamIds, userId);
			jsonString.append("]}");
		}

		// Closes the top-level array, which is "[]" when no root is permitted and the recycle-bin
		// right is missing.
		jsonString.append("]");
	}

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
              .append(CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(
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
              .append(CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(cndReport.name))).append("\"");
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
            .replaceFirst("#filter#", Matcher.quoteReplacement(filter));
    String query2 =
        "SELECT attachment_id FROM table_folder_attach LEFT JOIN table_user ON table_folder_attach.locked_by = table_user.user_id WHERE 1=1 #filter# "
            .replaceFirst("#filter#", Matcher.quoteReplacement(filter));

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
              .replaceFirst("#subQuery#", Matcher.quoteReplacement(query2));
      filter_docId_lastChange = ServiceLocator.getSelectEngine().queryLatestChangeDates(query2);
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
      if (folderId == AppContext.intSettingL) {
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
            .append(CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(cnadFolder.name))).append("\"");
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
      if (ApiResponses.hasRight(session, 2011)) {
        folderId = AppContext.intSettingL;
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
            .get(Integer.valueOf(AppContext.intSettingL)),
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
              .append(CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(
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
              .append(CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(cnraNode.name))).append("\"");
          sbf.append(",\"freeze\":").append(cnraNode.freeze);
          sbf.append(",\"lockedById\":").append(cnraNode.lockedById);
          sbf.append(",\"lockedByName\":\"").append(
              CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(cnraNode.lockedByName)))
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
            .append(CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(cuda.name))).append("\"");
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
      ConnectionRecovery.promptRestartOnSqlError();
    } catch (Exception e) {
      CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
      e.printStackTrace();
      ConnectionRecovery.promptRestartOnSqlError();
    } finally {
      // 3- deallocate result set
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: "
              + e.getMessage());
          ConnectionRecovery.promptRestartOnSqlError();
        }
      }
      // 4- deallocate statement
      if (st != null) {
        try {
          st.close();
        } catch (SQLException e) {
          CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: "
              + e.getMessage());
          ConnectionRecovery.promptRestartOnSqlError();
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

/*
 * Turns the rows of an SQL query into an insertion-ordered map from an integer key to a descriptor
 * object, with one branch per numeric function id that fixes which columns are read and which
 * descriptor type is built. A caller passes a function id, a ready query text and, for the agent
 * branch, the HTTP session. The method borrows a connection from the shared connection factory,
 * runs the query on one statement, fills the map and hands the connection back. Most branches map
 * one row to one key, while several fold runs of consecutive rows with the same key into one list
 * or map, so their queries must return rows grouped by key. Two branches also leave the last row's
 * value in the instance fields treeDepth and limit, and errors are logged and routed to the
 * restart prompt rather than thrown, so callers always get a map, possibly empty or partial.
 */



/**
 * Only queryMap is shown here. Its result depends only on its arguments and the database, except
 * that it writes treeDepth and limit as side effects.
 */
    /**
     * Overwritten by the test branch with the depth column of every row, so after that branch it
     * holds the last row's depth. It keeps its previous value if the result set is empty.
     */
    private int treeDepth;
    /**
     * Overwritten by the channel branch with each row's fourth column. The last row's value
     * remains after the call.
     */
    private int limit;
    private short code;

    // Runs the given query and maps each row (keyed by the first column) to the descriptor selected by functionId
    public HashMap queryMap(short functionId, String query, HttpSession session) {
        // Declared outside the try so the finally block can close the result set and statement,
        // and the code after it can free the connection. Each stays null if the step that would
        // set it fails.
        ResultSet r = null;
        Connection c = null;
        Statement s = null;
		// Shared key variable. The grouping branches also use it to remember, across loop
		// iterations, the key of the group currently being built.
		int id=0;

//-- initialization
        HashMap target=null;
        // A LinkedHashMap keeps keys in the order the rows arrive, so the query's ORDER BY decides
        // the iteration order the caller sees. A key seen twice keeps its first position but takes
        // the later value.
        target = new LinkedHashMap();
        String name;
        String filename;
        int projectId=-1;
        int sprintId=-1;
        int userId=-1;
        String userName="";
        String projectName="";
        String specName="";
        ArrayList assignedTo=null;
        int isEvent=-1;
        int isRequirement=-1;
        int isTopic=-1;
        int documentId=-1;
        int testRunId=-1;
        int sutId = -1;
        int suiteId=-1;
        int testId=-1;
        int testCaseId=-1;
        int ancestorId = -1;
        int externalId=-1;
        double progress=-1.0;
        double coverage=-1.0;
        int campaignId=-1;
        int progressId=-1;
        int attachmentId=-1;
        int failed = 0;
        int failedExpectedToPass = 0;
        int unchecked=0;
        int passed=0;
        int excluded=0;
        int level=0;
        int picklistType=0;
        int origPriority=0;
        // Declared once and reused as scratch by several branches. Each branch assigns these
        // before reading them.
        short status;
        short priority;
        short version;
        short depth;
        short type_;

        try
        {

            //-- load from server--//
            c = AppContext.connectionFactory.getConnection();

            // Scroll-insensitive and read-only. The branches below only step forward with next()
            // and write nothing back.
            s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The function id picks a branch. The caller must supply a query whose column order
            // matches that branch's getters, because every value is read by position starting at
            // 1.
            switch (functionId) {
//================================================================//
          case 1000:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_ID...");
            // Column 1 is the key and column 2 the related id. A repeated key keeps only its last
            // row.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                int idObj = r.getInt(2);
                target.put(id, new CIdDescriptor(idObj));
		}
            break;
//================================================================//
          case 1001:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAME...");
            // Column 2 becomes the name. For SQL NULL, getString returns null, so the descriptor
            // holds a null name.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String name2 = r.getString(2);
                target.put(id, new CNameDescriptor(name2));
		}
            break;
//================================================================//
          case 1002:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_IDARRAY...");
            // first2 marks that no group has been opened yet, and hasOcc2 records that at least
            // one row was read. Later grouping branches reuse both and reset them before use.
            boolean first2 = true;
            boolean hasOcc2 = false;
            r = s.executeQuery(query);
            // rows are grouped by id: consecutive rows with the same id are collected into one list
            while (r.next()) {
                // Example: rows (5,10), (5,11), (7,12) open a list [10] for key 5 and extend it to
                // [10,11]. On key 7 the list for 5 is stored and a new list [12] is opened.
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    assignedTo = new ArrayList();
                    assignedTo.add(r.getInt(2));
                    id = r.getInt(1);
                }
                else
                {
                    // Only adjacency matters. Rows (5,10), (7,12), (5,11) store key 5 twice, and
                    // the second list [11] replaces [10] in the map.
                    if (id == r.getInt(1))
                    {
                        assignedTo.add(r.getInt(2));
                    }
                    else
                    {
                        target.put(id, new CIdArrayDescriptor(assignedTo));
                        assignedTo = new ArrayList();
                        assignedTo.add(r.getInt(2));
                        id = r.getInt(1);
                    }
                }
            }
            // The last group is still open when the loop ends, so it is stored here; without this
            // step the final key would be missing. An empty result stores nothing and creates no
            // empty list.
            if (hasOcc2)
            {
                target.put(id, new CIdArrayDescriptor(assignedTo));
            }
            break;
//================================================================//
          case 1003:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDIDARRAY...");
            // Column 2 is read only from the first row of each group, so a different name on a
            // later row with the same key is ignored.
            first2 = true;
            hasOcc2 = false;
            r = s.executeQuery(query);
            while (r.next())
            {
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    assignedTo = new ArrayList();
                    // A NULL third column adds nothing to the list. A key whose rows all hold NULL
                    // therefore maps to an empty list while still keeping its name.
                    if (r.getObject(3)!=null) assignedTo.add(r.getInt(3));
                    id = r.getInt(1);
                    specName = r.getString(2);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        if (r.getObject(3)!=null) assignedTo.add(r.getInt(3));
                    }
                    else
                    {
                        target.put(id, new CNameAndIdArrayDescriptor(specName, assignedTo));
                        assignedTo = new ArrayList();
                        if (r.getObject(3)!=null)  assignedTo.add(r.getInt(3));
                        id = r.getInt(1);
                        specName = r.getString(2);
                     }
                }
            }
            if (hasOcc2)
            {
                target.put(id, new CNameAndIdArrayDescriptor(specName, assignedTo));
            }

            break;
//================================================================//
          case 1004:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDTYPE...");
            // Column 3 is read as a short type code and stored with the name.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String name2 = r.getString(2);
                short type2 = r.getShort(3);
                target.put(id, new NameAndTypeDescriptor(name2,type2));
		}
            break;
//================================================================//
          case 1005:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDVALUE...");
            // Column 3 is skipped and the value comes from column 4, so the query must put the
            // value in the fourth position.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String name2 = r.getString(2);
                String value2 = r.getString(4);
                target.put(id, new CNameAndValueDescriptor(name2, value2));
		}
            break;
//================================================================//
          case 1006:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDPRIORITY...");
            // Columns 3 and 4 are read as short codes for status and priority.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                priority = r.getShort(4);
                target.put(id, new NameStatusPriorityDescriptor(name, status, priority));
		}
            break;
//================================================================//
          case 1008:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEDESCRIPTIONSTATUSANDPRIORITY...");
            // Same layout as the previous branch plus a description in column 3, which shifts
            // status and priority to columns 4 and 5.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				String desc = r.getString(3);
				status = r.getShort(4);
                priority = r.getShort(5);
                target.put(id, new NameDescriptionStatusPriorityDescriptor(name, desc, status, priority));
		}
            break;
//================================================================//
          case 1009:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSSEVERITYANDPRIORITY...");
            // Six columns: name, then short codes for status, priority and severity, and a type
            // code in column 6, passed to the descriptor in that order.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                priority = r.getShort(4);
                short severity = r.getShort(5);
                type_ = r.getShort(6);
                target.put(id, new NameStatusSeverityPriorityDescriptor(name, status, priority, severity, type_));
		}
            break;
//================================================================//
          case 1010:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSSEVERITYPRIORITYREPORTERANDASSIGNEDTO...");
            r = s.executeQuery(query);
            // Holds the key of the current group. Unlike the other grouping branches, this one
            // puts each group's descriptor into the map on the group's first row and then extends
            // it in place.
            int id2 = -1;
            while (r.next())
            {
                int newid = r.getInt(1);
                // A new key reads every column and starts the assignee list with column 8. Later
                // rows with the same key add only column 8, so rows (9,…,3) and (9,…,4) give one
                // descriptor for key 9 with assignees [3,4].
                if (newid!=id2)
                {
                    id2 = newid;
                    String name2 = r.getString(2);
                    short status2 = r.getShort(3);
                    short priority2 = r.getShort(4);
                    short severity = r.getShort(5);
                    short type_2 = r.getShort(6);
                    int reportedBy = r.getInt(7);
                    int assignedTo2 = r.getInt(8);
                    ArrayList assignedIds = new ArrayList();
                    assignedIds.add(assignedTo2);
                    target.put(id2, new NameStatusSeverityPriorityReportedDescriptor(name2, status2, priority2, severity, type_2, reportedBy, assignedIds ));
                }
				else
                {
                    // same id again: only one more assignee
                    NameStatusSeverityPriorityReportedDescriptor descriptor = (NameStatusSeverityPriorityReportedDescriptor)target.get(id2);
                    // Fetches the descriptor stored on the group's first row. Its assignedToIds
                    // list is changed directly, so no second put is needed.
                    descriptor.assignedToIds.add(r.getInt(8));
                }
		    }
		    break;
//================================================================//
          case 1011:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSPRIORITYANDPROGRESS...");
            // Columns 5 and 6 hold coverage and progress as doubles. getDouble yields 0.0 for SQL
            // NULL.
            r = s.executeQuery(query);

            while (r.next()) {
    			id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                priority = r.getShort(4);
                double cov = r.getDouble(5);
                double pro = r.getDouble(6);
                target.put(id, new NameStatusPriorityProgressDescriptor(name, status, priority, cov, pro));
		}
            break;
//================================================================//
          case 1012: {
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSSEVERITYPRIORITYANDPROGRESS_API...");
            // The braces scope the c-prefixed locals to this branch. The row layout is name,
            // status, priority, severity, coverage and progress.
            r = s.executeQuery(query);

            int cprevid = -1;
            while (r.next()) {
                    int cid = r.getInt(1);
                    String cname = r.getString(2);
                    short cstatus = r.getShort(3);
                    short cpriority = r.getShort(4);
                    short cseverity = r.getShort(5);
                    double ccov = r.getDouble(6);
                    double cpro = r.getDouble(7);
                    target.put(cid, new DefectRecord(cname, cstatus, cpriority, cseverity, ccov, cpro));
            }
            break; }
//================================================================//
          case 1013:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDPROGRESS...");
            // Coverage and progress follow directly after the name here, in columns 3 and 4.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
                double cov = r.getDouble(3);
                double pro = r.getDouble(4);
                target.put(id, new NameProgressDescriptor(name, cov, pro));
		}
            break;
//================================================================//
          case 1014:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEPRIORITYANDPROGRESS...");
            // A priority in column 3 shifts coverage and progress to columns 4 and 5.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				short prio = r.getShort(3);
                double cov = r.getDouble(4);
                double pro = r.getDouble(5);
                target.put(id, new NamePriorityProgressDescriptor(name, prio, cov, pro));
		}
            break;
//================================================================//
          case 1015:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDPROGRESS...");
            // Column 3 is a status code, stored where the previous branch stored a priority.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				short state = r.getShort(3);
                double cov = r.getDouble(4);
                double pro = r.getDouble(5);
                target.put(id, new NameStatusProgressDescriptor(name, state, cov, pro));
		}
            break;
//================================================================//
          case 1016:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDTESTCASERESULTS...");
            // Columns 4 to 8 are five result counters in the order passed, unchecked, failed,
            // failed-expected-to-pass and excluded. They are wrapped in one results descriptor
            // nested inside the record.
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
				name = r.getString(2);
				status = r.getShort(3);
                int passed2 = r.getInt(4);
                int unchecked2 = r.getInt(5);
                int failed2 = r.getInt(6);
                int failedExpectedPass2 = r.getInt(7);
                int excluded2 = r.getInt(8);
                target.put(id, new CampaignSessionRecord(name, status, new TestCaseResultsDescriptor(passed2, unchecked2, failed2, failedExpectedPass2, excluded2)));
		}
            break;
//================================================================//
          case 1017:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_IDANDNAME...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               int testNodeId = r.getInt(2);
               String testNodeName = r.getString(3);
               // Rows whose key equals the node id in column 2 are skipped, so no key maps to
               // itself. A skipped key can still be filled by another row.
               if (id != testNodeId) {
				    target.put(id, new CIdAndNameDescriptor(testNodeId, testNodeName));
		        }
             }
            break;
//================================================================//
          case 1020:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USERS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               // Flags are stored as integers and only 1 counts as true, so 0, 2 or a NULL (read
               // as 0) are all false.
               boolean userAdmin = r.getInt(3) == 1;
               boolean userEnabled = r.getInt(4) == 1;
               String userLoginName = r.getString(5);
               target.put(id, new UserDescriptor(name, userAdmin, userEnabled, userLoginName));
            }
            break;
//================================================================//
          case 1022:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USER_ABSENCE_CALENDARS...");
            // Groups absence entries per key like the id-array branch. Columns 2 to 5 are read
            // before the key check because every row, first or not, contributes one entry.
            ArrayList absenceCalendarEntries = null;
            first2 = true;
            hasOcc2 = false;
            r = s.executeQuery(query);
            while (r.next()) {
                short day = r.getShort(2);
                String from2 = r.getString(3);
                String to2 = r.getString(4);
                short isHalfDay = r.getShort(5);
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    absenceCalendarEntries = new ArrayList();
                    absenceCalendarEntries.add(new AbsenceCalendarEntry(day, from2, to2, isHalfDay));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        absenceCalendarEntries.add(new AbsenceCalendarEntry(day, from2, to2, isHalfDay));
                    }
                    else
                    {
                        target.put(id, new UserAbsenceCalendarsDescriptor(absenceCalendarEntries));
                        absenceCalendarEntries = new ArrayList();
                        absenceCalendarEntries.add(new AbsenceCalendarEntry(day, from2, to2, isHalfDay));
                        id = r.getInt(1);
                     }
                }
            }
            // Stores the last open group. An empty result leaves the map empty.
            if (hasOcc2)
            {
                target.put(id, new UserAbsenceCalendarsDescriptor(absenceCalendarEntries));
            }
            break;
//================================================================//
          case 1023:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USER_HOLIDAY_CALENDARS...");
            // Same grouping as the absence branch, with only a from column and a to column per
            // entry.
            ArrayList holidayCalendarEntries = null;
            first2 = true;
            hasOcc2 = false;
            r = s.executeQuery(query);
            while (r.next()) {
                String from2 = r.getString(2);
                String to2 = r.getString(3);
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    holidayCalendarEntries = new ArrayList();
                    holidayCalendarEntries.add(new HolidayCalendarEntry(from2, to2));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        holidayCalendarEntries.add(new HolidayCalendarEntry(from2, to2));
                    }
                    else
                    {
                        target.put(id, new UserHolidayCalendarsDescriptor(holidayCalendarEntries));
                        holidayCalendarEntries = new ArrayList();
                        holidayCalendarEntries.add(new HolidayCalendarEntry(from2, to2));
                        id = r.getInt(1);
                     }
                }
            }
            // Without this step the last user's holiday list would never reach the map.
            if (hasOcc2)
            {
                target.put(id, new UserHolidayCalendarsDescriptor(holidayCalendarEntries));
            }
            break;
//================================================================//
          case 1030:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SUTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               String scFrom = r.getString(3);
               // Column 3 is text, and columns 4 and 5 are short codes passed to the descriptor in
               // that order.
               short coreMwId = r.getShort(4);
               short mworkBuildN = r.getShort(5);
               target.put(id, new SutDescriptor(name, scFrom, coreMwId, mworkBuildN));
            }
            break;
//================================================================//
          case 1031:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SUT_RESULTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               int passed2 = r.getInt(2);
               int unchecked2 = r.getInt(3);
               int failed2 = r.getInt(4);
               int failedExpectedPass2 = r.getInt(5);
               int excluded2 = r.getInt(6);
               // Holds the same five counters as the session-results branch, but in columns 2 to 6
               // and without a name, built as the library's CResultsDescriptor.
               target.put(id, new CResultsDescriptor(passed2, unchecked2, failed2, failedExpectedPass2, excluded2));
            }
            break;
//================================================================//
          case 1032:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_REQUIREMENTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               // The key is read into reqId and also passed into the descriptor, so each entry
               // carries its own key.
               int reqId = r.getInt(1);
               name = r.getString(2);
               status = r.getShort(3);
               priority = r.getShort(4);
               depth = r.getShort(5);
               type_ = r.getShort(6);
               short plainType = r.getShort(7);
               short plainState = r.getShort(8);
               short origType = r.getShort(9);
               // The descriptor receives columns 7 to 9 reordered as plainState, origType,
               // plainType. The slots this branch does not read get fixed values: an empty string,
               // -1 and two empty strings.
               target.put(reqId, new CRequirementDescriptor(reqId, name, "", status, priority, depth, type_, plainState, origType, plainType, -1, "", ""));
            }
            break;
//================================================================//
          case 1033:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SPECIFICATIONS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               short reqCategory = r.getShort(3);
               short state = r.getShort(4);
               depth = r.getShort(5);
               type_ = r.getShort(6);
               short plainType = r.getShort(7);
               short plainState = r.getShort(8);
               // Column 6 (type_) is passed last, after plainType and plainState from columns 7
               // and 8, so the argument order differs from the column order.
               target.put(id, new SpecificationDescriptor(name, reqCategory, state, depth, plainType, plainState, type_));
            }
            break;
//================================================================//
          case 1034: {
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAME...");
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                name = r.getString(2);
                // Reads a name and a short type. It builds the same descriptor class as the next
                // branch through a different constructor.
                short reqType = r.getShort(3);
                target.put(id, new NameTypeDescriptor(name, reqType));
		    }
            break;
          }
//================================================================//
          case 1035: {
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAME...");
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                name = r.getString(2);
                // Here the type is read as an int and a depth follows in column 4, which selects
                // the three-argument constructor.
                int plainType = r.getInt(3);
                short depth2 = r.getShort(4);
                target.put(id, new NameTypeDescriptor(name, plainType, depth2));
		    }
            break;
          }
//================================================================//
          case 1036:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SESSIONS_PROGRESS...");
            r = s.executeQuery(query);

            // Sixteen positional columns: three texts, a status, ten integer totals and a short
            // colour code in column 16, passed to the progress record in exactly that order.
            while (r.next()) {
               id = r.getInt(1);
               String scProject = r.getString(2);
               String scSprint = r.getString(3);
               String scName = r.getString(4);
               status = r.getShort(5);
               int totalPlannedRuns = r.getInt(6);
               int totalReportedRuns = r.getInt(7);
               int totalPlannedTests = r.getInt(8);
               int totalOpenTests = r.getInt(9);;
               int totalReportedTests = r.getInt(10);;
               int totalPlannedForTimeSlot = r.getInt(11);;
               int totalOpenForTimeSlot = r.getInt(12);;
               int totalReportedForTimeSlot = r.getInt(13);;
               int totalZombies = r.getInt(14);
               int totalWrites = r.getInt(15);
               short pBackgroundColor = r.getShort(16);
               target.put(id, new CampaignSessionProgress(scProject, scSprint, scName, status, totalPlannedRuns, totalReportedRuns, totalPlannedTests, totalOpenTests, totalReportedTests, totalPlannedForTimeSlot, totalOpenForTimeSlot, totalReportedForTimeSlot, totalZombies, totalWrites, pBackgroundColor));
            }
            break;
//================================================================//
          case 1037:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_AGENTS...");
            r = s.executeQuery(query);

            while (r.next())
            {
               id = r.getInt(1);
				String url = r.getString(2);
				String hostname = r.getString(3);
				long lastTimeHeardOf = r.getLong(4);
				long registeredAt = r.getLong(5);
                // Status is computed rather than read, from the key column as text, the agent
                // refresh period and the two timestamps from columns 4 and 5.
                short status2 = AgentStatusCalculator.computeStatus(r.getString(1), "" + AppContext.agentRefreshPeriod, lastTimeHeardOf, registeredAt);
                target.put(id, new AgentDescriptor2(url, hostname, status2));
            }
            break;
//================================================================//
          case 1040:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_DOCUMENTS...");
            r = s.executeQuery(query);

            while (r.next()) {
				id = r.getInt(1);
				// Column 2 and column 4 are both file names, and version is read as a short from
				// column 5.
				filename = r.getString(2);
				int docType = r.getInt(3);
				String docFileName = r.getString(4);
				version = r.getShort(5);
                target.put(id, new DocumentDescriptor(filename, docType, docFileName, version));
            }
            break;
//================================================================//
          case 1061:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_PROJECTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               // Same shape as the id-to-name branch: key and name only.
               target.put(id, new CNameDescriptor(name));
            }
            break;
//================================================================//
          case 1063:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SPRINTS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               // The sprint status is read as a short code from column 3.
               status = r.getShort(3);
               target.put(id, new SprintDescriptor(name, status));
            }
            break;
//================================================================//
          case 1064:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TASKS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               name = r.getString(2);
               double estimatedDuration = r.getDouble(3);
               // Column 4 is a flag where only 1 marks a subtask, and column 3 is an estimated
               // duration as a double.
               boolean subtask = r.getInt(4) == 1;
               target.put(id, new TaskDescriptor(name, estimatedDuration, subtask));
            }
            break;
//================================================================//
          case 1071:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TESTS...");
            r = s.executeQuery(query);

            while (r.next()) {
              id = r.getInt(1);
              name = r.getString(2);
             // Assigns the field treeDepth, not a local, so its last value outlives the call. Each
             // descriptor receives the current row's depth.
             treeDepth = r.getInt(3);
              short scType = r.getShort(4);
              short manualError = r.getShort(5);
              short manualSuccess = r.getShort(6);
              short subType0 = r.getShort(7);
              short subType1 = r.getShort(8);
              target.put(id, new TestDescriptor(name,  treeDepth, scType, manualError, manualSuccess, subType0, subType1));
            }
            break;
//================================================================//
          case 1072:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing GET_ALL_TEST_BOOLEAN_ATTRIBUTES...");
            r = s.executeQuery(query);
            // Each key gets its own map from attribute name to CTestAttribute. A name repeated
            // within one key keeps the last row's value.
            HashMap mapTemp=null;
            first2 = true;
            hasOcc2 = false;

            // attribute type 3: boolean
            while (r.next()) {
                name = r.getString(2);
                // Both the value and the editable flag arrive as integers, and only 1 means true.
                boolean value2 = r.getInt(3) == 1;
                boolean editable = r.getInt(4) == 1;
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    mapTemp = new HashMap();
                    mapTemp.put(name, new CTestAttribute((short) 3, name, value2,editable));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        mapTemp.put(name, new CTestAttribute((short) 3, name, value2, editable));
                    }
                    else
                    {
                        // A new key closes the previous key's attribute map and stores it before a
                        // fresh map is started.
                        target.put(id, new AttrDescriptor(mapTemp));
                        mapTemp = new HashMap();
                        mapTemp.put(name, new CTestAttribute((short) 3, name, value2, editable));
                        id = r.getInt(1);
                    }
                }
            }
            // Stores the attribute map of the last key, which the loop leaves open.
            if (hasOcc2)
            {
                target.put(id, new AttrDescriptor(mapTemp));
            }
            break;
//================================================================//
          case 1073:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TEST_STRING_ATTRIBUTES...");
            r = s.executeQuery(query);
            first2 = true;
            hasOcc2 = false;
            mapTemp = null;

            // attribute type 1: string
            while (r.next()) {
                name = r.getString(2);
                // The string value from column 3 is stored as read.
                String value2 = r.getString(3);
                boolean editable = r.getInt(4) == 1;
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    mapTemp = new HashMap();
                    mapTemp.put(name, new CTestAttribute((short) 1,name, value2, editable));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        mapTemp.put(name, new CTestAttribute((short) 1,name, value2, editable));
                    }
                    else
                    {
                        // Same close-and-restart step as in the boolean branch, when the key
                        // changes.
                        target.put(id, new AttrDescriptor(mapTemp));
                        mapTemp = new HashMap();
                        mapTemp.put(name, new CTestAttribute((short) 1,name, value2, editable));
                        id = r.getInt(1);
                    }
                }
            }
            // Without this step the last test's string attributes would be lost.
            if (hasOcc2)
            {
                target.put(id, new AttrDescriptor(mapTemp));
            }
            break;
//================================================================//
          case 1074:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TEST_INTEGER_ATTRIBUTES...");
            r = s.executeQuery(query);
            first2 = true;
            hasOcc2 = false;
            mapTemp = null;

            // attribute type 2: integer
            while (r.next())
            {
                name = r.getString(2);
                // The integer attribute's value is still read with getString, so the attribute
                // keeps it as text.
                String value2 = r.getString(3);
                boolean editable = r.getInt(4) == 1;
                if (first2)
                {
                    hasOcc2 = true;
                    first2 = false;
                    mapTemp = new HashMap();
                    mapTemp.put(name, new CTestAttribute((short) 2,name, value2, editable));
                    id = r.getInt(1);
                }
                else
                {
                    if (id == r.getInt(1))
                    {
                        mapTemp.put(name, new CTestAttribute((short) 2,name, value2, editable));
                    }
                    else
                    {
                        // Same close-and-restart step when the key changes.
                        target.put(id, new AttrDescriptor(mapTemp));
                        mapTemp = new HashMap();
                        mapTemp.put(name, new CTestAttribute((short) 2,name, value2, editable));
                        id = r.getInt(1);
                    }
                }
            }
            if (hasOcc2)
            {
                // Flushes the final open group of integer attributes.
                target.put(id, new AttrDescriptor(mapTemp));
            }
            break;
//================================================================//
          case 1083:
          // Both ids share one branch. The key is the testcase id from column 1, and the test id
          // from column 2 is kept in the value.
          case 1084:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TESTCASES/FUNCTION_GET_ALL_RTESTCASES...");
            r = s.executeQuery(query);

            while (r.next()) {
               testCaseId = r.getInt(1);
			   testId = r.getInt(2);
			   String tcName = r.getString(3);
		       boolean modelCheck2 = r.getBoolean(4);
		       boolean fareLevel12 = r.getBoolean(5);
		     short scPriority = r.getShort(6);
               // The two boolean columns are stored as 1 or 0 rather than as booleans.
               target.put(testCaseId, new ReusableTestcaseData(testId, tcName, modelCheck2 ? 1 : 0, fareLevel12 ? 1 : 0, scPriority));
            }
            break;
//================================================================//
          case 1095:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SCHEDULES...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               String sName = r.getString(2);
               String sPattern = r.getString(3);
               // Name and pattern are both kept as text, unparsed.
               target.put(id, new ScheduleDescriptor(sName, sPattern));
            }
            break;

//================================================================//
          case 1096:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_EXPLORATORYSESSIONS_PROGRESS...");
            r = s.executeQuery(query);

            while (r.next()) {
               id = r.getInt(1);
               String sProject = r.getString(2);
               short status2 = r.getShort(3);
               String plannedForStr = r.getString(4);
               String author = r.getString(5);
               // Column 4 is kept as text, not parsed into a date.
               target.put(id, new ExploratorySessionDescriptor(sProject, status2, plannedForStr, author));
            }
            break;

//================================================================//
          case 1100:
//================================================================//
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_CHANNELS...");
            r = s.executeQuery(query);

            while (r.next()) {
                id = r.getInt(1);
                String cName = r.getString(2);
                boolean default2 = r.getBoolean(3);
                // Assigns the limit field, and the descriptor gets that field's current value, so
                // each channel gets its own row's limit while the field holds the last one
                // afterwards.
                this.limit = r.getInt(4);
                target.put(id, new ChannelDescriptor(cName, default2, limit));
            }
            break;
//================================================================//
            default: CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQL Function Id "+functionId+" not found !");
                    break;
            }

	    }
        catch (SQLException ex)
        {
           // SQL failures are logged together with the query text, then the restart prompt is
           // raised. The exception is not rethrown, so the caller receives whatever rows were
           // mapped before the failure.
           CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + ex.getMessage());
           CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
           ex.printStackTrace();
           ConnectionRecovery.promptRestartOnSqlError();
	    }
	    catch (Exception e)
        {
		   // Any other exception is logged as a lost connection and handled the same way, without
		   // rethrowing.
		   CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
           e.printStackTrace();
           ConnectionRecovery.promptRestartOnSqlError();
	    }
	    finally
        {
           	// The result set is closed before its statement. Each close is guarded on null because
           	// the failure may have happened before the object was created.
           	if (r != null)
           	{
               try
               { r.close(); }
               catch (SQLException ex2)
               { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + ex2.getMessage());
                 ConnectionRecovery.promptRestartOnSqlError();
               }
			}
			// A failed close is logged and raises the restart prompt but is not rethrown, so the
			// method still returns its map.
			if (s != null)
			{
               try
               { s.close(); }
               catch (SQLException ex2)
               { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + ex2.getMessage());
                 ConnectionRecovery.promptRestartOnSqlError();
               }
			}
	    }
        // Runs after the whole try statement, so the connection goes back to the factory both
        // after success and after a caught exception.
        AppContext.connectionFactory.freeConnection(c);
		// The map created at the start is returned on every path handled above, so it is never
		// null.
		return target;
    }

/*
 * Finds which defects are linked to which tests through test executions for one conn_index,
 * starting from either test ids or defect ids. Each method fills placeholders in the same SQL join
 * and passes the text to queryMap, with rows sorted by test_id then defect_id.
 */
	/**
	 * DISTINCT collapses repeats: if tests 5 and 7 each ran twice with defect 9 linked, only the
	 * pairs (5,9) and (7,9) come back.
	 */
	public HashMap findTestDefectPairsByTestIds(int conn_index, Vector testids){

		String sql =
			 "SELECT DISTINCT test_id, defect_id FROM table_test_exec, table_test_exec_def" +
			" WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id"+
			" AND #test_ids#"+
			" AND conn_index=#conn_index#"+	
			" ORDER BY test_id, defect_id";
		

		// the test ids become one or more IN clauses on test_id
		sql = sql.replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testids, "test_id", false));
		// An int renders as digits and an optional minus sign, so replaceFirst finds no $ or
		// backslash in the replacement text.
		sql = sql.replaceFirst("#conn_index#", conn_index + "");

		return queryMap((short) 1002, sql);
	}

	/**
	 * Same join as above, filtered on defect_id instead of test_id.
	 */
	public HashMap findTestDefectPairsByDefectIds(int conn_index, Vector defectids){

		String sql =
			 "SELECT DISTINCT test_id, defect_id FROM table_test_exec, table_test_exec_def" +
			" WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id"+
			" AND #defect_ids#"+
			" AND conn_index=#conn_index#"+	
			" ORDER BY test_id, defect_id";
			

		// the defect ids become one or more IN clauses on defect_id
		sql = sql.replaceFirst("#defect_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, defectids, "defect_id", false));
		sql = sql.replaceFirst("#conn_index#", conn_index + "");

		return queryMap((short) 1002, sql);
	}

  /**
   * Delegates the whole subtree to the object ServiceLocator.getIssueReport returns for this rank, which
   * appends directly into aTree. The call from buildTreeJson passes a null session.
   */
  public void appendConnectorTree(HttpSession aSession, int aConnectorRank, short aConnectorType, String aConnectorName, StringBuffer aTree) {
    ServiceLocator.getReport(aConnectorRank).appendIssueXml(aSession, aConnectorRank, aConnectorType, aConnectorName, aTree);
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
      if (theFolderId > 13 && theFolderId != AppContext.intSettingC && (folderAdministratorIdArray.contains(Integer.valueOf(10)) || SQL1_cond.equals("10") || rightIdArray.contains(Integer.valueOf(theFolderId)))) {
        CNameAndIdArrayDescriptor reconItem = (CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(theFolderId));
        if (reconItem != null) {
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + reconItem);
          // has_next_child records whether a sibling was already written at this level, so commas
          // go only between siblings.
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          tree.append("{\"type\":\"fl\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + theFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(reconItem.name)) + "\",\"childs\":[");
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
      tree.append("{\"type\":\"rb\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + AppContext.intSettingC + ",\"name\":\"" + ((CLocalization) aSession.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");
      appendFolderContents(aSession, aConnectorRank, aConnectorType, aConnectorName, rightIdArray, foldersRecon, requirements, connection, moreScopeLinks, AppContext.intSettingC, (CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(AppContext.intSettingC)), tree, folderAdministratorIdArray, SQL1_cond);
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
          tree.append("{\"type\":\"fl\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + currentFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(currentFolderId))).name)) + "\",\"childs\":[");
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
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + folderItem);
      for (Iterator it = folderItem.idArray.iterator(); it.hasNext(); ) {
        int currentRequirementId = ((Integer) it.next()).intValue();
        CRequirementDescriptor reqItem = (CRequirementDescriptor) connection.get(Integer.valueOf(currentRequirementId));
        // A requirement listed in the folder but absent from connection, for example filtered out
        // by SQL5's revision condition, is skipped with only a trace and uses no comma.
        if (reqItem == null) CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered requirement data " + currentRequirementId); else {
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         requirement: " + reqItem);
          CIdArrayDescriptor scopeArray = (CIdArrayDescriptor) moreScopeLinks.get(Integer.valueOf(currentRequirementId));
          // A requirement with no links gets the literal []. Otherwise the list's toString is
          // written unquoted, which for a java.util list of Integers is already a JSON array such
          // as [4, 9].
          String specOrTestIdArray = scopeArray == null ? "[]" : scopeArray.idArray.toString();
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         specifications or tests: " + scopeArray);
          // Coverage is passed in the nbDef slot, so it reappears as n1 and, multiplied by the
          // priority weight, as pcn1.
          Object[] scopeProps = countRequirementLinks(reqItem.priority, reqItem.coverage, scopeArray);
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          short sc = 0;
          // qual follows the configured scoring type: smart for SMART, invest for INVEST
          // and 0 for any other setting.
          if (AppContext.applicationPropsAlt.getRequirementScoringType().equals("SMART")) sc = reqItem.smart; else if (AppContext.applicationPropsAlt.getRequirementScoringType().equals("INVEST")) sc = reqItem.invest;
          // nbR is always 1 because each node is one requirement. nbS and nbT come from
          // countRequirementLinks, so at most one of them is non-zero.
          tree.append("{\"type\":\"r\",\"cId\":" + aConnectorType + ",\"cIndex\":" + aConnectorRank + ",\"id\":" + currentRequirementId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(reqItem.name)) + "\",\"status\":" + reqItem.status + ",\"priority\":" + reqItem.priority + ",\"risk\":" + reqItem.risk + ",\"qual\":" + sc + ",\"freeze\":" + reqItem.freezeStatus + ",\"nbR\":" + 1 + ",\"nbS\":" + scopeProps[0] + ",\"nbT\":" + scopeProps[1] + ",\"pn1\":" + scopeProps[2] + ",\"pcn1\":" + scopeProps[3] + ",\"n1\":" + scopeProps[4] + ",\"ST\":" + specOrTestIdArray + "}");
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
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + reconItem);
          if (has_next_child) {
            tree.append(",");
          } else {
            has_next_child = true;
          }
          tree.append("{\"type\":\"fl\",\"cid\":" + aConnectorType + ",\"id\":" + theFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(reconItem.name)) + "\",\"childs\":[");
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
          tree.append("{\"type\":\"fl\",\"cid\":" + aConnectorType + ",\"id\":" + currentFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor) foldersRecon.get(Integer.valueOf(currentFolderId))).name)) + "\",\"childs\":[");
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
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + folderItem);
      for (Iterator it = folderItem.idArray.iterator(); it.hasNext(); ) {
        int currentRequirementId = ((Integer) it.next()).intValue();
        CIdDescriptor reqItem = (CIdDescriptor) custom.get(Integer.valueOf(currentRequirementId));
        if (reqItem == null) CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered requirement data " + currentRequirementId); else {
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         requirement: " + reqItem);
          CIdArrayDescriptor scopeArray = (CIdArrayDescriptor) moreScopeLinks.get(Integer.valueOf(currentRequirementId));
          String specOrTestIdArray = scopeArray == null ? "[]" : scopeArray.idArray.toString();
          CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         specifications or tests: " + scopeArray);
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
    if (scopeArray != null && scopeArray.idArray != null && AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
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

    private int treeWidth;
    
    public String getTestTree(
    		HttpSession session,
			String filter)
	{
		StringBuffer tree = new StringBuffer();
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getTestTree_API()...");
		
		System.out.println ("- - - - - FILTER="+filter); 
		
		String txtFilterOp = "";
		String txtFilterValue = "";
		Vector vAuthoredBy = new Vector();
		Vector vStatus2 = new Vector();
		Vector vPriority2 = new Vector();
		Vector vFreezeStatus2 = new Vector();
		Vector vType2 = new Vector();
		Vector vExecutabilityOp = new Vector();	
		Vector vExecutabilityValue = new Vector();	
		Vector vNbTestcasesOp = new Vector();	
		Vector vNbTestcasesValue = new Vector();	
		Vector vLastModifiedOp = new Vector();	
		Vector vLastModifiedValue = new Vector();
		Vector vCustomFieldTypeIdNameOp = new Vector();
		Vector vAttributeTypeIdNameOp = new Vector();
		
		String txtFilterOpTc = "";
		String txtFilterValueTc = "";
		Vector vAuthTcStatus = new Vector();
		Vector vAutomTcStatus = new Vector();
		
		String txtFilterOpRtc = "";
		String txtFilterValueRtc = "";
		Vector vAuthRtcStatus = new Vector();
		Vector vAutomRtcStatus = new Vector();
		
		String remainingFilter = filter.trim();
		while(remainingFilter != null && remainingFilter.length() > 0)
		{
	        StringBuffer name = new StringBuffer();
	        StringBuffer operator = new StringBuffer();
	        StringBuffer value = new StringBuffer();
			remainingFilter = SqlFilterBuilder.parseExpressionParts(remainingFilter, name, operator, value);
			
			String szName = name.toString();
			String szOperator = operator.toString();
			String szValue = value.toString();
			
			//txt
			if (szName.equalsIgnoreCase("plain_text"))
			{
				txtFilterOp = szOperator;
				txtFilterValue = szValue;
			}
			

			//authoredBy
			else if (szName.equalsIgnoreCase("assigned_to"))
			{
				vAuthoredBy.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//status
			else if (szName.equalsIgnoreCase("status"))
			{
				System.out.println ("status: "+szOperator+" "+szValue); 
				vStatus2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//priority
			else if (szName.equalsIgnoreCase("priority"))
			{
				vPriority2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//freezeStatus
			else if (szName.equalsIgnoreCase("freeze_status"))
			{
				vFreezeStatus2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//type
			else if (szName.equalsIgnoreCase("type"))
			{
				vType2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}

			//executability
			else if (szName.equalsIgnoreCase("executability"))
			{
				vExecutabilityOp.add(szOperator);
				vExecutabilityValue.add(Integer.parseInt(szValue));
			}
			
			//nbTestcases
			else if (szName.equalsIgnoreCase("nb_testcases"))
			{
				vNbTestcasesOp.add(szOperator);
				vNbTestcasesValue.add(Integer.parseInt(szValue));
			}
			
			//lastModified
			else if (szName.equalsIgnoreCase("last_modified"))
			{
				vLastModifiedOp.add(szOperator);
				vLastModifiedValue.add(szValue);
			}
			
			//customFields
	        else if (szName.startsWith("field_"))
	        {
	        	int typeId = -1;
	        	int idCustomField = -1;
	        	
				if (szName.startsWith("field_string_choice_"))
				{
		        	typeId = 5;
		        	idCustomField = Integer.parseInt(szName.substring(20, szName.length()));
				}
				else if (szName.startsWith("field_string_"))
				{
		        	typeId = 1;
		        	idCustomField = Integer.parseInt(szName.substring(13, szName.length()));
				}
				else if (szName.startsWith("field_integer_"))
				{
					typeId = 2;
		        	idCustomField = Integer.parseInt(szName.substring(14, szName.length()));
				}
				else if (szName.startsWith("field_boolean_"))
				{
					typeId = 3;
		        	idCustomField = Integer.parseInt(szName.substring(14, szName.length()));
				}
				else if (szName.startsWith("field_html_"))
				{
					typeId = 4;
		        	idCustomField = Integer.parseInt(szName.substring(11, szName.length()));
				}
				else if (szName.startsWith("field_date_"))
				{
					typeId = 6;
		        	idCustomField = Integer.parseInt(szName.substring(11, szName.length()));
				}
				else if (szName.startsWith("field_user_"))
				{
					typeId = 7;
		        	idCustomField = Integer.parseInt(szName.substring(11, szName.length()));
				}
				else if (szName.startsWith("field_usergroup_"))
				{
					typeId = 8;
		        	idCustomField = Integer.parseInt(szName.substring(16, szName.length()));
				}
				else
				{
					System.err.println("invalid fieldName: "+szName);
					continue;
				}
				vCustomFieldTypeIdNameOp.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(idCustomField, (short)typeId, szOperator, szValue));
	        }
			
			//attributes
	        else if (szName.startsWith("attr_"))
	        {
	        	int typeId = -1;
	        	int idAttribute = -1;
	        	
				if (szName.startsWith("attr_string_"))
				{
					typeId = 1;
		        	idAttribute = Integer.parseInt(szName.substring(12, szName.length()));
				}
				else if (szName.startsWith("attr_integer_"))
				{
					typeId = 2;
		        	idAttribute = Integer.parseInt(szName.substring(13, szName.length()));
				}
				else if (szName.startsWith("attr_boolean_"))
				{
					typeId = 3;
		        	idAttribute = Integer.parseInt(szName.substring(13, szName.length()));
				}
				else
				{
					System.err.println("invalid attrName: "+szName);
					continue;
				}
				vAttributeTypeIdNameOp.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(idAttribute, (short)typeId, szOperator, szValue));
	        }
			
			//txtTcFilter
			else if (szName.equalsIgnoreCase("plain_text_tc"))
			{
				System.out.println ("plain_text_tc: "+szOperator+" "+szValue);
				txtFilterOpTc = szOperator;
				txtFilterValueTc = szValue;
			}

			//authTcStatus
			else if (szName.equalsIgnoreCase("authored"))
			{
				System.out.println ("authored: "+szOperator+" "+szValue);
				vAuthTcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//automTcStatus
			else if (szName.equalsIgnoreCase("automated"))
			{
				System.out.println ("automated: "+szOperator+" "+szValue);
				vAutomTcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//txtRTcFilter
			else if (szName.equalsIgnoreCase("plain_text_rtc"))
			{
				txtFilterOpRtc = szOperator;
				txtFilterValueRtc = szValue;
			}

			//authRTcStatus
			else if (szName.equalsIgnoreCase("authored_rtc"))
			{
				vAuthRtcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//automRTcStatus
			else if (szName.equalsIgnoreCase("automated_rtc"))
			{
				vAutomRtcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			else
			{
				System.err.println("invalid fieldName: "+szName);
			}
		}

		Vector vCategoryAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getCategoryAccessRights(session);
		Vector vFolderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short)4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights="+vFolderAccessRights);
		Vector vTeamIds = (Vector)session.getAttribute("filtered_team_ids");
		if(vTeamIds == null || vTeamIds.isEmpty())
		{
			vTeamIds = (Vector)session.getAttribute("team_ids");
		}
		String userId = (String)session.getAttribute("user_id");
		String orderClauseTest = "ORDER BY folder_id, test_name";
		String orderClauseRCase = "ORDER BY folder_id, rcase_name";
		HashMap categoryMap;
		HashMap categoryFolderMap;
		HashMap folderMap;
		HashMap folderTestMap;
		HashMap hashMapTests;
		HashMap rcaseFolderMap;
		HashMap rcaseMap;
		HashMap[] connectorMaps = new HashMap[AppContext.bugTrackingPropsAlt.nbConnectors];

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "getting test tree in main thread...");
			
			if(vTeamIds.contains(10) || userId.equals("10"))
			{
				categoryMap = this.queryMap((short)1005, "SELECT table_category.category_id, category_name, category_envDesc, category_jarName FROM table_category ORDER BY category_name");
				categoryFolderMap = queryMap((short)1002, "SELECT table_category.category_id, folder_id FROM table_category, table_folder WHERE table_category.category_id=table_folder.category_id AND folder_id_2=#root_folder_id# ORDER BY table_category.category_id, folder_name".replaceFirst("#root_folder_id#", "5"));
			}
			else
			{
				categoryMap = this.queryMap((short)1005, "SELECT table_category.category_id, category_name, category_envDesc, category_jarName FROM table_category WHERE #category_ids# ORDER BY category_name".replaceFirst("#category_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, vCategoryAccessRights, "category_id", false)));
				categoryFolderMap = queryMap((short)1002, "SELECT table_category.category_id, folder_id FROM table_category, table_folder WHERE table_category.category_id=table_folder.category_id AND folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY table_category.category_id, folder_name".replaceFirst("#root_folder_id#", "5").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, vFolderAccessRights, "folder_id", false)));
			}
			folderMap = this.queryMap((short)1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
			rcaseFolderMap = this.queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, rcase_id FROM table_rcase, table_folder WHERE table_rcase.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClauseRCase));
			
				boolean filterTests = txtFilterValue.length() > 0 //TXT
				|| vAuthoredBy.size() > 0 //AOS1
				|| vStatus2.size() > 0 //STATUS2
				|| vPriority2.size() > 0 //PRIORITY2
				|| vFreezeStatus2.size() > 0 //FREEZE_STATUS2
				|| vType2.size() > 0 //TYPE2
				|| vExecutabilityOp.size() > 0 //EXECUTABILITY
				|| vNbTestcasesOp.size() > 0 //NB_TESTCASES
				|| vLastModifiedOp.size() > 0 //LAST_MODIFIED
				|| vCustomFieldTypeIdNameOp.size() > 0 //CUSTOM FIELDS
				|| vAttributeTypeIdNameOp.size() > 0 //ATTRIBUTES
				|| txtFilterValueTc.length() > 0 //TEST-TXTTC
				|| vAuthTcStatus.size() > 0 //TEST-AUTHSCRIPT
				|| vAutomTcStatus.size() > 0; //TEST-AUTOMSCRIPT

				boolean filterRCases = txtFilterValueRtc.length() > 0 //TXTRTC
				|| vAuthRtcStatus.size() > 0 //RTC-AUTHSCRIPT
				|| vAutomRtcStatus.size() > 0; //RTC-AUTOMSCRIPT
				
				if (filterRCases)
				{
					StringBuffer filter2 = new StringBuffer();
					
					//TXT RTC
					if (txtFilterValueRtc.length() > 0
							&& txtFilterOpRtc.equalsIgnoreCase("CONTAINS"))
					{
						filter2.append("AND (");
						filter2.append("rcase_name LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append("OR testcase_steps LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append("OR testcase_description LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append("OR table_rcase_data.additional_info LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append(") ");
					}
					
					if (vAuthRtcStatus.size() > 0)
					{
						SqlFilterBuilder.appendNumericInClause(filter2, "rcase_auth_completed", vAuthRtcStatus);
					}
					
					if (vAutomRtcStatus.size() > 0)
					{
						SqlFilterBuilder.appendNumericInClause(filter2, "rcase_dev_completed", vAutomRtcStatus);
					}

					rcaseMap = this.queryMap((short)1084, "SELECT table_rcase.rcase_id, '0', rcase_name, rcase_dev_completed, rcase_auth_completed, '0' FROM table_rcase, table_rcase_rcase_data, table_rcase_data, table_rcase_data_tag WHERE 1=1 #condition_current_revision_rcase# #filterRCase#".replace("#condition_current_revision_rcase#", SqlEscaper.currentRevisionRcaseCondition(""+AppContext.getThreadIndex())).replace("#filterRCase#", filter2.toString()));
				}
				else if (filterTests)
				{
					//don't retrieve any RCase
					rcaseMap = new HashMap();
				}
				else
				{
					//retrieve all RCases
					rcaseMap = this.queryMap((short)1084, "SELECT rcase_id, '0', rcase_name, rcase_dev_completed, rcase_auth_completed, '0' FROM table_rcase");
				}
				
				
				//TXT: statements matching the text
				String testcaseIds = null;
				if (txtFilterValue.length() > 0)
				{
					String xml = ServiceLocator.getSelectEngine().buildStatementXml(txtFilterValue);
					NodeList testcaseIdsVector = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xml), "//object");
					Vector testcaseIdsVector2 = ConnectionRecovery.collectIdIntegers(testcaseIdsVector);
					if (testcaseIdsVector2.size() > 0)
						testcaseIds = CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testcaseIdsVector2, "statement_id");
				}
				
				//TEST								
				StringBuffer testFilter = new StringBuffer();

				//TXT
				if (txtFilterValue.length() > 0
						&& txtFilterOp.equalsIgnoreCase("CONTAINS"))
				{
					testFilter.append("AND (");
					//test
					testFilter.append("test_name LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR test_description LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR test_prerequisites LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR table_test_data.additional_info LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR gherkin_template LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					if (testcaseIds != null)
					{
						testFilter.append("OR tt.test_id IN ( ");
						testFilter.append("  SELECT test_id ");
						testFilter.append("  FROM  table_test_statement ");
						testFilter.append("  WHERE "+testcaseIds+" ");
						testFilter.append(") ");
					}
					testFilter.append(") ");
				}

				if (vAuthoredBy.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "author_id", vAuthoredBy);
				}
				
				if (vStatus2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "status", vStatus2);
				}

				if (vFreezeStatus2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "locked", vFreezeStatus2);
				}
				
				if (vType2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "test_type_id", vType2);
				}

				if (vPriority2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "test_priority", vPriority2);
				}

				if (vExecutabilityOp.size() > 0)
				{
					for (int i=0; i<vExecutabilityOp.size(); i++)
						SqlFilterBuilder.appendIntCondition(testFilter, "executability", (String)vExecutabilityOp.get(i), ((Integer)(vExecutabilityValue.get(i))).intValue());
				}

				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)1, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)2, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)3, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)4, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)5, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)6, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)7, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)8, "test");
				}
				
				if (vAttributeTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendTestAttributeFilter(testFilter, vAttributeTypeIdNameOp, (short)1, "test");
				}
				if (vAttributeTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendTestAttributeFilter(testFilter, vAttributeTypeIdNameOp, (short)2, "test");
				}
				if (vAttributeTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendTestAttributeFilter(testFilter, vAttributeTypeIdNameOp, (short)3, "test");
				}
				
				String argTestFilter = testFilter.toString();
				
				//TESTCASE								
				StringBuffer filter2 = new StringBuffer();

				//TXT TC
				if (txtFilterValueTc.length() > 0
						&& txtFilterOpTc.equalsIgnoreCase("CONTAINS"))
				{
					filter2.append("AND (");
					filter2.append("testcase_name LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append("OR testcase_steps LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append("OR testcase_description LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append("OR #table#_data.additional_info LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append(") ");
				}

				//AUTHSCRIPT
				if (vAuthTcStatus.size() > 0)
				{
					SqlFilterBuilder.appendNumericInClause(filter2, "testcase_auth_completed", vAuthTcStatus);
				}
				
				//AUTOMSCRIPT
				if (vAutomTcStatus.size() > 0)
				{
					SqlFilterBuilder.appendNumericInClause(filter2, "testcase_dev_completed", vAutomTcStatus);
				}
				
				String argTestCaseFilter = filter2.toString();
				
				// without testcase conditions, no need to check the test's content
				boolean noTestcaseCondition = txtFilterValueTc.length() <= 0 && vAuthTcStatus.size() <= 0 && vAutomTcStatus.size() <= 0;
				
				String testsQuery = (noTestcaseCondition
						? "SELECT tt.test_id, test_name,   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ) _tcNumber, test_priority, tt.locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# "
						: "SELECT tt.test_id, test_name, (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id  ) _tcNumber, test_priority, tt.locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# AND (    EXISTS (       SELECT 1       FROM table_case, table_case_case_data, table_case_data, table_case_data_tag       WHERE table_case.test_id = tt.test_id       AND table_case.reusable = 0       #condition_current_revision_case#       #filterCase#    )    OR    EXISTS (       SELECT 1       FROM table_case, table_rcase, table_rcase_rcase_data, table_rcase_data, table_rcase_data_tag       WHERE table_case.test_id = tt.test_id       AND table_case.reusable = 1       AND table_case.rcase_id = table_rcase.rcase_id       #condition_current_revision_rcase#       #filterRCase#    ) ) ")
						.replaceAll("#condition_current_revision_test#", SqlEscaper.currentRevisionTestCondition(""+AppContext.getThreadIndex(), "tt"))
						.replaceAll("#condition_current_revision_case#", SqlEscaper.currentRevisionCaseCondition(""+AppContext.getThreadIndex()))
						.replaceAll("#condition_current_revision_rcase#", SqlEscaper.currentRevisionRcaseCondition(""+AppContext.getThreadIndex()))
						.replaceAll("#filter#", Matcher.quoteReplacement(argTestFilter))
						.replaceAll("#filterCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_case")))
						.replaceAll("#filterRCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_rcase")));
				
				String testIdsQuery = (noTestcaseCondition
						? "SELECT tt.test_id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# "
						: "SELECT tt.test_id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# AND (    EXISTS (       SELECT 1 \t   FROM table_case, table_case_case_data, table_case_data, table_case_data_tag \t   WHERE table_case.test_id = tt.test_id \t   AND table_case.reusable = 0 \t   #condition_current_revision_case# \t   #filterCase#    )    OR    EXISTS ( \t   SELECT 1       FROM table_case, table_rcase, table_rcase_rcase_data, table_rcase_data, table_rcase_data_tag \t   WHERE table_case.test_id = tt.test_id \t   AND table_case.reusable = 1       AND table_case.rcase_id = table_rcase.rcase_id \t   #condition_current_revision_rcase# \t   #filterRCase#    ) ) ")
						.replaceAll("#condition_current_revision_test#", SqlEscaper.currentRevisionTestCondition(""+AppContext.getThreadIndex(), "tt"))
						.replaceAll("#condition_current_revision_case#", SqlEscaper.currentRevisionCaseCondition(""+AppContext.getThreadIndex()))
						.replaceAll("#condition_current_revision_rcase#", SqlEscaper.currentRevisionRcaseCondition(""+AppContext.getThreadIndex()))
						.replaceAll("#filter#", Matcher.quoteReplacement(argTestFilter))
						.replaceAll("#filterCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_case")))
						.replaceAll("#filterRCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_rcase")));

				folderTestMap = queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, test_id FROM table_test, table_folder WHERE table_test.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClauseTest));

				//only the reusable testcases are filtered: no test is retrieved
				hashMapTests = filterRCases && !filterTests ? new HashMap() : this.queryMap((short)1071, testsQuery);
				
				int nbConnectors = AppContext.bugTrackingPropsAlt.nbConnectors;
				for (int i=0; i < nbConnectors; i++)
				{
					String connectorIdString = ""+i;
					connectorMaps[i] = this.queryMap((short)1002, "SELECT DISTINCT test_id, defect_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY test_id, defect_id".replaceFirst("#conn_index#", connectorIdString));
				}

				boolean searchByNbTestcases = vNbTestcasesOp.size() > 0;
				boolean searchByLastModified = vLastModifiedOp.size() > 0;
				HashMap lastModifiedHashMapTest = new HashMap();
				if(searchByLastModified)
				{
					String sql = "SELECT test_id, MAX(date_submitted) FROM (#subQuery#) _test, table_change WHERE table_change.type=6 AND _test.test_id=table_change.id GROUP BY test_id".replaceFirst("#subQuery#", Matcher.quoteReplacement(testIdsQuery));
					lastModifiedHashMapTest = ServiceLocator.getSelectEngine().queryLatestChangeDates(sql);
				}
				if(searchByNbTestcases || searchByLastModified)
				{
					Iterator<Map.Entry<Integer, TestDescriptor>> entries = hashMapTests.entrySet().iterator();
					while (entries.hasNext())
					{
						Map.Entry<Integer, TestDescriptor> entry = entries.next();
						
						boolean removed = false;
						if(searchByNbTestcases)
						{
							int nbTestcases = 0;
							try
							{
								TestDescriptor testDescriptor = (TestDescriptor)hashMapTests.get(entry.getKey());
								nbTestcases = testDescriptor.nbTestcases;
							}
							catch (Exception e)
							{
							}
							
							for(int i=0; i<vNbTestcasesOp.size(); i++)
							{
								if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("EQUALS"))
								{
									if(nbTestcases == ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("DIFFERS"))
								{
									if(nbTestcases == ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("GREATER"))
								{
									if(nbTestcases > ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("LOWER"))
								{
									if(nbTestcases < ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
							}
						}
						
						if(removed || !searchByLastModified)
						{
							continue;
						}
						
						String hashmapDate = (String)lastModifiedHashMapTest.get(entry.getKey());
						if(hashmapDate != null)
						{
							Calendar hashmapCalendar = CCalendarUtils.stringToCalendar(hashmapDate);

							for(int i=0; i<vLastModifiedOp.size(); i++)
							{
								if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("EQUALS"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) == 0)
									{ //hashmapDate==filter
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("DIFFERS"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) == 0)
									{ //hashmapDate==filter
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("GREATER"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) > 0)
									{ //hashmapDate>filter
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("LOWER"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) < 0)
									{ //hashmapDate<filter
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("BETWEEN"))
								{
									String[] strings = ((String)vLastModifiedValue.get(i)).split(",");
									Calendar filterCalendar1 = CCalendarUtils.stringToCalendar(strings[0], false);
									Calendar filterCalendar2 = CCalendarUtils.stringToCalendar(strings[1], false);
									if(hashmapCalendar.compareTo(filterCalendar1) > 0 && hashmapCalendar.compareTo(filterCalendar2) < 0)
									{ //hashmapDate>filter1 && hashmapDate<filter2
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
							}
						}
						else
						{
							//no modification date for this test, we remove it
							entries.remove();
						}
					}
				}	
		
		 System.out.println ("- - - - hashMapTests = "+hashMapTests);
		

		writeProjectTree(session, vFolderAccessRights,
							categoryMap, categoryFolderMap, folderMap, folderTestMap, hashMapTests, null, null,
							rcaseFolderMap, rcaseMap,
							connectorMaps,
							tree, vTeamIds, userId, filter);

		System.out.println ("- - - - TREE = "+tree.toString()); 
		
		return tree.toString();
	}

    

    /**
     * Builds the campaign tree (folders, campaigns, schedules and exploratory sessions) as JSON,
     * restricted by the given filter expression.
     */
    public String getCampaignTree(HttpSession session, String filter) {
    	StringBuffer content = new StringBuffer();

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getCampaignTree_API()...");
        
        String param_plain_text_operator="";
        String param_plain_text="";

        Vector param_nb_sessions_operators = new Vector(); // EQUALS, DIFFERS, GREATER, LOWER
        Vector param_nb_sessions_numbers = new Vector(); 
        //--- campaign sessions --------
        String param_plain_text_cs_operator="";
        String param_plain_text_cs="";

        Vector param_user_uuids_operators_10 =new Vector();
        Vector param_statuses_operators_10 = new Vector();

        Vector param_start_dates_from_10=new Vector();
        Vector param_start_dates_to_10 =new Vector();

        Vector param_stop_dates_from_10=new Vector();
        Vector param_stop_dates_to_10 =new Vector();

        Vector param_sutUuids_operators_10 = new Vector();

        System.out.println("- - - - - FILTER="+filter);
        filter = filter.trim();
        while ((filter!=null) && (filter.length()>0)) {
            StringBuffer part_type=new StringBuffer();
            StringBuffer part_operator=new StringBuffer();
            StringBuffer part_value =new StringBuffer();
            filter=SqlFilterBuilder.parseExpressionParts(filter, part_type, part_operator, part_value);

            if (part_type.toString().equalsIgnoreCase("plain_text")) {
                param_plain_text_operator=part_operator.toString();
                param_plain_text=part_value.toString();
            } else
            if (part_type.toString().equalsIgnoreCase("nb_sessions")) {
                param_nb_sessions_operators.add(part_operator.toString());
                param_nb_sessions_numbers.add(Integer.parseInt(part_value.toString()));
            } else
            if (part_type.toString().equalsIgnoreCase("plain_text_cs")) {
                param_plain_text_cs_operator=part_operator.toString();
                param_plain_text_cs=part_value.toString();
            } else 
            if (part_type.toString().equalsIgnoreCase("operator")) {
            	param_user_uuids_operators_10.addAll(CConversionUtils.delimitedStringToIntegerVector(part_value.toString()));
            } else 
            if (part_type.toString().equalsIgnoreCase("status")) {
            	param_statuses_operators_10.addAll(CConversionUtils.delimitedStringToIntegerVector(part_value.toString()));
            } else
            if (part_type.toString().equalsIgnoreCase("start_date")) {
                param_start_dates_from_10.add(part_operator.toString());
                param_start_dates_to_10.add(part_value.toString());
            } else 
            if (part_type.toString().equalsIgnoreCase("stop_date")) {
                param_stop_dates_from_10.add(part_operator.toString());
                param_stop_dates_to_10.add(part_value.toString());
            } else 
            if (part_type.toString().equalsIgnoreCase("sut")) {
            	param_sutUuids_operators_10.addAll(CConversionUtils.delimitedStringToIntegerVector(part_value.toString()));
            } else {
                    System.err.println ("invalid fieldName: "+part_type.toString());
            }
        }

        //--------------------------------------------------------------

        Vector folder_ids = AuthSessionUtils.getFolderAccessRights(session);
        CTraceUtils.trace((short)4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folder_ids);
        
        Vector team_ids = (Vector) session.getAttribute("filtered_team_ids");
        if( (team_ids==null) || (team_ids.isEmpty()) ) {
            team_ids = (Vector) session.getAttribute("team_ids");
        }

        String user_id = (String)session.getAttribute("user_id");
        String order_clause_f="ORDER BY folder_id, campaign_name";
        String order_clause_e="ORDER BY folder_id, expl_name";
        String order_clause_c="ORDER BY campaign_id, schedule_name";
        String order_clause_s="ORDER BY schedule_id, campaign_session_name, campaign_session_startDate";

        CTraceUtils.trace((short)3, AppContext.logLevel, true,  "[thread utils  ]  ", "getting campaign tree in main thread...");

        // root folders (restricted to the accessible folders unless team or user 10)
        HashMap root_folders;
        if ( (!team_ids.contains(10)) && (!user_id.equals("10"))  ) {
    	    root_folders = queryMap((short)1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name".replaceFirst("#root_folder_id#", "6") .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType,folder_ids,"folder_id",false)   )  ); }
    	else { root_folders = queryMap((short)1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "6" ) ); }

        // all folders with their sub folders
        HashMap folders = queryMap((short)1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

        // campaigns per folder
        HashMap campaign_folders = queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, campaign_id FROM table_camp, table_folder WHERE table_camp.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_f));

        StringBuffer sql_where_camp=new StringBuffer();
        if ((param_plain_text.length()>0) && (param_plain_text_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_camp.append("AND (");
            sql_where_camp.append(     "campaign_name LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' "); 
            sql_where_camp.append("OR campaign_description LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' ");
            sql_where_camp.append(") ");
        }
        String sub_param_camp = sql_where_camp.toString();

        //---------------------
        // campaign session filter
        StringBuffer sql_where_sess=new StringBuffer();
        
        if ((param_plain_text_cs.length()>0) && (param_plain_text_cs_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_sess.append("AND (");
            sql_where_sess.append(     "campaign_session_name LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append("OR introduction LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append("OR conclusion LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append("OR context LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append(") ");
        }

        if (param_user_uuids_operators_10.size()>0)  
        { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sess,
            		"user_id", 
            		param_user_uuids_operators_10); }
        
        if (param_statuses_operators_10.size()>0)  
        { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sess,
            		"campaign_session_status", 
            		param_statuses_operators_10); }
    	
        if ( (param_start_dates_from_10.size()>0) && (param_start_dates_to_10.size()>0) )  { 
        	for(int i=0 ; i<param_start_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_sess,
        				"campaign_session_startDate",  
        				(String) param_start_dates_from_10.get(i), 
        				(String) param_start_dates_to_10.get(i)); }}
    	
        if ( (param_stop_dates_from_10.size()>0) && (param_stop_dates_to_10.size()>0) )  {
        	for(int i=0 ; i<param_stop_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_sess,
        				"campaign_session_stopDate",  
        				(String) param_stop_dates_from_10.get(i), 
        				(String) param_stop_dates_to_10.get(i)); }}
    	
        if (param_sutUuids_operators_10.size()>0)  
        { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sess,
            		"sut_id", 
            		param_sutUuids_operators_10); }
        
        String sub_param_sess = sql_where_sess.toString();

        // campaign data (joined with the sessions only if a session filter is present)
        HashMap campaign_details = queryMap((short)1035, ( ((param_plain_text_cs.length()>0) || (param_user_uuids_operators_10.size()>0) || (param_statuses_operators_10.size()>0) || (param_start_dates_from_10.size()>0) || (param_stop_dates_from_10.size()>0) || (param_sutUuids_operators_10.size()>0)) ?
                "SELECT _camp.campaign_id, campaign_name,   (    SELECT COUNT(*)    FROM table_sess    WHERE campaign_id=_camp.campaign_id   ) _sessNumber, _camp.locked, user_id, status, campaign_session_startDate, campaign_session_stopDate,  sut_id FROM table_camp _camp, table_sess _sess WHERE _camp.campaign_id = _sess.campaign_id #filter# #filterSession#" :
                "SELECT _camp.campaign_id, campaign_name,   (    SELECT COUNT(*)    FROM table_sess    WHERE campaign_id=_camp.campaign_id   ) _sessNumber, _camp.locked FROM table_camp _camp WHERE 1=1 #filter#").replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id")).replaceFirst("#filter#", Matcher.quoteReplacement(sub_param_camp)).replaceFirst("#filterSession#", Matcher.quoteReplacement(sub_param_sess)) );
        
        // filter campaigns on their number of sessions
        if ((param_nb_sessions_operators.size()>0)) {
            for (Iterator it = campaign_details.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    int execTotal = 0;
                    try { execTotal = ((NameTypeDescriptor)campaign_details.get(entry.getKey())).sessionCount;
                    } catch (Exception e) { }
                for(int o=0; o<param_nb_sessions_operators.size() ; o++) {
                    if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("EQUALS")) && (execTotal!=((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    } else if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("DIFFERS")) && (execTotal==((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    } else if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("GREATER")) && (execTotal<=((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    } else if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("LOWER")) && (execTotal>=((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        //------------------
        // exploratory sessions
        HashMap explorations_folders = queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, expl_id FROM table_expl, table_folder WHERE table_expl.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_e));
        
        StringBuffer sql_where_expl=new StringBuffer();
        if ((param_plain_text.length()>0) && (param_plain_text_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_expl.append("AND (");
            sql_where_expl.append(     "expl_name LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' "); 
            sql_where_expl.append("OR charter LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' ");
            sql_where_expl.append("OR notes LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' ");
            sql_where_expl.append(")\n");
        }
        if (param_user_uuids_operators_10.size()>0)  
        { SqlFilterBuilder.appendStringInClause(sql_where_expl,
        		"tester_id", 
        		param_user_uuids_operators_10); }
        
        if ( (param_start_dates_from_10.size()>0) && (param_start_dates_to_10.size()>0) )  { 
        	for(int i=0 ; i<param_start_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_expl,
        				"startDate",  
        				(String) param_start_dates_from_10.get(i), 
        				(String) param_start_dates_to_10.get(i)); }}
    	
        if ( (param_stop_dates_from_10.size()>0) && (param_stop_dates_to_10.size()>0) )  {
        	for(int i=0 ; i<param_stop_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_expl,
        				"stopDate",  
        				(String) param_stop_dates_from_10.get(i), 
        				(String) param_stop_dates_to_10.get(i)); }}
    	
        if (param_sutUuids_operators_10.size()>0)  
        { SqlFilterBuilder.appendStringInClause(sql_where_expl,
        		"sut_id", 
        		param_sutUuids_operators_10); }
        
        HashMap explorations = null;
        String explsPart = sql_where_expl.toString();
        if (explsPart.trim().length()==0) {
            explorations = queryMap((short)1096, "SELECT expl_id, expl_name, status, startDate, stopDate FROM table_expl");
        } else {
        	explorations = queryMap((short)1096, "SELECT table_expl.expl_id, expl_name, status, startDate, stopDate FROM table_expl, table_expl_data, table_expl_data_tag WHERE table_expl.expl_id=table_expl_data.expl_id AND table_expl_data.data_id=table_expl_data_tag.data_id AND table_expl_data_tag.tag_id=#current_timetag_id# \n#filter# ".replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id")).replaceFirst("#filter#", Matcher.quoteReplacement(explsPart)) );
        }

        if (param_nb_sessions_operators.size()>0) {
            explorations = new HashMap();// no exploratory sessions when filtering on the number of sessions
        }

        //------------------
        // schedules

        HashMap schedule_campaigns = queryMap((short)1003, "SELECT table_camp.campaign_id, table_camp.campaign_name, schedule_id FROM table_sch, table_camp WHERE table_sch.campaign_id=table_camp.campaign_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_c));
    	
    	StringBuffer sql_where_sch=new StringBuffer();
        
        if ((param_plain_text.length()>0) && (param_plain_text_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_sch.append("AND (");
            sql_where_sch.append(     "schedule_name LIKE '%" + CTextUtils.escapeStringForDatabase(param_plain_text) + "%' ");
            sql_where_sch.append("OR schedule_description LIKE '%" + CTextUtils.escapeStringForDatabase(param_plain_text) + "%' ");
            sql_where_sch.append(")\n");
        }
        if (param_user_uuids_operators_10.size()>0) { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sch.user_id", param_user_uuids_operators_10);
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sess.user_id", param_user_uuids_operators_10);
        }
        if (param_statuses_operators_10.size()>0)  { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "campaign_session_status", param_statuses_operators_10);
        }
        if ((param_start_dates_from_10.size()>0) && (param_start_dates_to_10.size()>0)) {
            for(int i=0 ; i<param_start_dates_from_10.size() ; i++) {
            	SqlFilterBuilder.appendDateCondition(sql_where_sch, "campaign_session_startDate", (String) param_start_dates_from_10.get(i), (String) param_start_dates_to_10.get(i)); }
        }
        if ((param_stop_dates_from_10.size()>0) && (param_stop_dates_to_10.size()>0))  {
            for(int i=0 ; i<param_stop_dates_from_10.size() ; i++) {
            	SqlFilterBuilder.appendDateCondition(sql_where_sch, "campaign_session_stopDate", (String) param_stop_dates_from_10.get(i), (String) param_stop_dates_to_10.get(i)); }
        }
        if (param_sutUuids_operators_10.size()>0)  { SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sch.sut_id", param_sutUuids_operators_10);
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sess.sut_id", param_sutUuids_operators_10);
        }

        String sql_where_sched_string = sql_where_sch.toString();
        HashMap schedule_details=null;
        if (sql_where_sched_string.trim().length()==0) {
            schedule_details = queryMap((short)1095, "SELECT schedule_id, schedule_name, schedule_nextStartDate FROM table_sch");
        } else {
        	schedule_details = queryMap((short)1095, "SELECT table_sch.schedule_id, schedule_name, schedule_nextStartDate FROM table_sch, table_sess WHERE table_sch.schedule_id = table_sess.schedule_id #filter#".replaceFirst("#filter#", Matcher.quoteReplacement(sql_where_sched_string) ));
        }

        // sessions of each schedule
        HashMap schedule_details_sessions = queryMap((short)1003, "SELECT table_sch.schedule_id, table_sch.schedule_name, campaign_session_id FROM table_sess, table_sch WHERE table_sess.schedule_id=table_sch.schedule_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_s));
        
        appendRootNodes(session, folder_ids, root_folders, folders, campaign_folders, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, content, team_ids, user_id);
        
        return content.toString();
    }
    
    private void appendRootNodes(HttpSession session, Vector folder_ids, HashMap folderNames, HashMap folderLabels, HashMap listFoldersMap, 
    		HashMap campaign_details, HashMap explorations_folders, HashMap explorations, HashMap schedule_campaigns, HashMap schedule_details, HashMap schedule_details_sessions,
    		StringBuffer cacheOut,
    		Vector team_ids, String user_id) {

        cacheOut.append("[");

        boolean folder_displayed = false;
        Iterator itFolder = folderNames.keySet().iterator();
        while (itFolder.hasNext()) {
            int rootKey=(Integer)itFolder.next();

            // skip the reserved folders and the recycle bin, and keep only the accessible folders
            if ((rootKey>13) && (rootKey!=AppContext.intSettingF)
                    && ( team_ids.contains(10) || user_id.equals("10") || (folder_ids.contains(rootKey)) ) ){

                CNameAndIdArrayDescriptor rootFolder = (CNameAndIdArrayDescriptor) folderLabels.get(rootKey);
                if(rootFolder != null) {	
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true,  "[thread utils  ]  ", "   rootFolder: "+ rootFolder);
                                            
                    if (folder_displayed) cacheOut.append(",");
                    else folder_displayed=true;
                    cacheOut.append("{\"type\":\"fl\",\"id\":"+rootKey+",\"name\":\""+CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolder.name))+"\",\"childs\":[");

                    appendFolderNodes(session, folder_ids, folderLabels, listFoldersMap, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, rootKey, rootFolder, cacheOut, team_ids, user_id);
                        
                    cacheOut.append("]}");
                }
            }
        }

        // recycle bin
        if ((session!=null) && ApiResponses.hasRight(session, 2005)) {
	        int rootKey = AppContext.intSettingF;
	        if (folder_displayed) cacheOut.append(",");
	        cacheOut.append("{\"type\":\"rb\",\"id\":"+AppContext.intSettingF+",\"name\":\"" + ((CLocalization)session.getAttribute("localization")).getTerm("label.Recycle_bin")+"\",\"childs\":[");
	        appendFolderNodes(session, folder_ids, folderLabels, listFoldersMap, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, rootKey, (CNameAndIdArrayDescriptor) folderLabels.get(Integer.valueOf(AppContext.intSettingF)), cacheOut, team_ids, user_id);
	        cacheOut.append("]}");
        }
       
        cacheOut.append("]");	
    }
    
  private void appendFolderNodes(HttpSession session, Vector folder_ids, HashMap folderNames, HashMap listFoldersMap, HashMap campaign_details, HashMap explorations_folders, HashMap explorations, HashMap schedule_campaigns, HashMap schedule_details, HashMap schedule_details_sessions, int oFolderID, CNameAndIdArrayDescriptor oFolderData, StringBuffer oChaine, Vector team_ids, String user_id) {
        // Node formats:
        //        {"type":"fl", "id":id_folder, "name":"folder name","childs":[]},
        //        {"type":"c", "id":id_camp, "name":"campaign name","freeze":...,"nbC":x,"nbCs":y,"childs":[]},
        //        {"type":"es", "id":id_es, "name":"session name","startDate":"startDate","stopDate":"stopDate","status":status,"nbEs":x},
        //        {"type":"sc", "id":id_sch, "name":"schedule name","freeze":0,"nbSc":x,"nbCs":y}
    	
    	boolean subfolder_displayed = false;
    	
        // step 1 : accessible sub folders
        if (oFolderData != null && oFolderData.idArray != null) {
            Iterator it = ((ArrayList) oFolderData.idArray).iterator();
            while (it.hasNext()) {
                    int k = (Integer)it.next();

                    if (team_ids.contains(10) || user_id.equals("10") || (folder_ids.contains(k)) ) {                	
    	                	if (subfolder_displayed) oChaine.append(",");
    	                	else subfolder_displayed=true;
    	                	oChaine.append("{\"type\":\"fl\", \"id\":"+k+",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor) folderNames.get(Integer.valueOf(k))).name))+"\",\"childs\":[");
    	                	
    	                	CNameAndIdArrayDescriptor oFolderD = (CNameAndIdArrayDescriptor) folderNames.get(k);
    	                	if(oFolderD != null) appendFolderNodes(session, folder_ids, folderNames, listFoldersMap, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, k, oFolderD, oChaine, team_ids, user_id);
    	                	
    	                	oChaine.append("]}");
                    }
            }            
        }
                
        // step 2 : the campaigns of the folder with their schedules
        CNameAndIdArrayDescriptor oValCampaign = (CNameAndIdArrayDescriptor) listFoldersMap.get((Integer)oFolderID);
        if(oValCampaign != null) {	
            CTraceUtils.trace((short) 4, AppContext.logLevel, true,  "[thread utils  ]  ", "      folder: "+ oValCampaign);
            
            Iterator it3 = ((ArrayList) oValCampaign.idArray).iterator();
            while (it3.hasNext()) {
                    int k2 = (Integer)it3.next();
                    NameTypeDescriptor oVal = (NameTypeDescriptor) campaign_details.get(k2);
                    
                    if(k2 == AppContext.intSettingO) continue;

                    if(oVal == null) {
                    	CTraceUtils.trace((short)4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered campaign data " + k2);
                    	continue;
                    }
                    
                    CTraceUtils.trace((short)4, AppContext.logLevel, true, "[thread utils  ]  ", "         campaign: " + oVal);
                    
                    if (subfolder_displayed) oChaine.append(",");
                	else subfolder_displayed=true;
                	
	                oChaine.append(
	                    "{\"type\":\"c\",\"id\":" + k2 + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(oVal.name)) + "\",\"freeze\":" + oVal.frozen + ",\"nbC\":1,\"nbCs\":"+oVal.sessionCount+", \"childs\":[");

	                CNameAndIdArrayDescriptor oValExecution = (CNameAndIdArrayDescriptor) schedule_campaigns.get(k2);
	                if(oValExecution != null) {	
	                	CTraceUtils.trace((short) 4, AppContext.logLevel, true,  "[thread utils  ]  ", "      campaign schedules: "+ oValExecution);
	                	
	                	boolean exec_displayed=false;
    	            	Iterator it4 = ((ArrayList) oValExecution.idArray).iterator();
    	                while (it4.hasNext()) {
    	                        int k3 = (Integer)it4.next();
    	                        
    	                        ScheduleDescriptor oValSess = (ScheduleDescriptor) schedule_details.get(k3);
    	                        
    	                        if(oValSess == null) {
    	                        	CTraceUtils.trace((short) 4, AppContext.logLevel, true,  "[thread utils  ]  ", "missing or filtered schedule data "+ k3);
    	                        	continue;
    	                        }
    	                        int execTotal = 0;
    	                        CNameAndIdArrayDescriptor oValSession = (CNameAndIdArrayDescriptor) schedule_details_sessions.get(k3);
    	                        if(oValSession != null) execTotal = oValSession.idArray.size();
                                                
    	                        CTraceUtils.trace((short) 4, AppContext.logLevel, true,  "[thread utils  ]  ", "         schedule: "+ oValSess);
    	                        
    	                        if(exec_displayed) oChaine.append(",");
    	                        else exec_displayed=true;
    	                        
    	                        oChaine.append("{\"type\":\"sc\",\"id\":"+ k3 +",\"name\":\""+CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(oValSess.name))+"\",\"freeze\":0,\"nbSc\":1,\"nbCs\":"+execTotal+"}");
    	                }
	            }
	                
                oChaine.append("]}");
            }
        }

        // step 3 : the exploratory sessions of the folder
        CNameAndIdArrayDescriptor oValExplo = (CNameAndIdArrayDescriptor) explorations_folders.get(oFolderID);
        if(oValExplo != null) {	
            CTraceUtils.trace((short) 4, AppContext.logLevel, true,  "[thread utils  ]  ", "      folder exploratory sessions: "+ oValExplo);
            
            Iterator it2 = ((ArrayList) oValExplo.idArray).iterator();
            while (it2.hasNext()) {
                    int k2 = (Integer)it2.next();
                    ExploratorySessionDescriptor oLatestExplo = (ExploratorySessionDescriptor) explorations.get(k2);
                    
                    if(oLatestExplo == null) {
                    	CTraceUtils.trace((short)4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered exploratory session data " + k2);
                    	continue;
                    }
                    
                    CTraceUtils.trace((short)4, AppContext.logLevel, true, "[thread utils  ]  ", "         exploratory session: " + oLatestExplo);
                    
                    if (subfolder_displayed) oChaine.append(",");
                	else subfolder_displayed=true;
                	
	                oChaine.append(
	                    "{\"type\":\"es\",\"id\":" + k2 + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(oLatestExplo.name)) + "\",\"startDate\":\"" + oLatestExplo.startDate + "\",\"stopDate\":\"" + oLatestExplo.stopDate + "\",\"status\":\""+oLatestExplo.status+"\",\"nbEs\":1}");
            }
        }
    }

/*
 * Turns id-keyed maps filled by SQL queries into nested JSON tree strings: one family of methods
 * builds folder trees whose leaves are defect nodes ("d"), and another builds company, folder,
 * user group and user trees. A root-level method writes each visible root folder node and passes
 * the shared StringBuffer to a recursive method, which writes the subfolders and then that
 * folder's leaf items before the caller closes the node with "]}". A folder is visible when the
 * rights vector holds 10, when the user id is "10", or when its id is in folderAccessRights. Each
 * level keeps its own first-item flag, so commas are written only between siblings.
 */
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
		    if (rootFolderId > 13 && rootFolderId != AppContext.intSettingG) {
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
		      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolder);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      // The node is opened with an unclosed "childs" array. The recursive call fills it,
		      // and the append after the call closes it. The name is HTML-escaped before it is
		      // JSON-escaped.
		      buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + rootFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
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
		    buffer.append("{\"type\":\"rb\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + AppContext.intSettingG + ",\"name\":\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Recycle_bin") + "\",\"childs\":[");
		    // The bin's descriptor may be null. In that case appendFolderContents2 skips the
		    // subfolder loop but still looks up the bin's id for leaf items.
		    appendFolderContents2(session, type, seed, name, folderAccessRights, fold2, defe2, defe1, cids, AppContext.intSettingG, (CNameAndIdArrayDescriptor) fold2.get(AppContext.intSettingG), buffer, companyAccessRights, userId);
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
		        buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor) ufol.get(subFolderId)).name)) + "\",\"childs\":[");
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
		  CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder);
		  NameStatusSeverityPriorityReportedDescriptor item2;
		  // childs carries over from the subfolder loop, so the first defect after a subfolder is
		  // still preceded by a comma.
		  for (final int defectId : (ArrayList<Integer>) currentFolder.idArray) {
		    item2 = (NameStatusSeverityPriorityReportedDescriptor)defe2.get(defectId);
		    // A defect id that is listed in the folder but absent from defe2 is logged and left
		    // out of the output.
		    if (item2 == null) {
		      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered defect data " + defectId);
		      continue;
		    }
		    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         integrated defect: " + item2);
		    CIdArrayDescriptor itea = (CIdArrayDescriptor)defe1.get(defectId);
		    // ArrayList.toString produces a bracketed, comma-separated list that is valid JSON.
		    // For example, test ids 4 and 7 give "[4, 7]". A defect with no entry gets an empty
		    // array.
		    final String itid = (itea == null) ? "[]" : itea.idArray.toString();
		    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         tests: " + itea);
		    if (childs) {
		      buffer.append(",");
		    } else {
		      childs = true;
		    }
		    // Numeric fields are concatenated unquoted, so they must print as JSON numbers or
		    // booleans. nbD is always 1 for a single defect leaf.
		    buffer.append("{\"type\":\"d\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + defectId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(item2.name)) + "\",\"status\":" + item2.status + ",\"severity\":" + item2.severity + ",\"priority\":" + item2.priority + ",\"freeze\":" + item2.freeze + ",\"reporterId\":" + item2.reporterId + ",\"assignedToId\": " + item2.assignedToId + ",\"nbD\":1,\"T\":" + itid + "}");
		  }
		}

		/**
		 * Works like appendRootFolders but has no recycle-bin exclusion and no bin node. The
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
		      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolder);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + rootFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
		      // The callee receives fold2 as its subfolder map, defe2 as its defect-id map, defe1
		      // as its defect data, and cids as its test map.
		      appendGenericFolderContents2(session, type, seed, name, folderAccessRights, fold2, defe2, defe1, cids, rootFolderId, rootFolder, buffer, companyAccessRights, userId);
		      buffer.append("]}");
		    }
		  }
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
		        buffer.append("{\"type\":\"fl\",\"cId\":" + seed + ",\"cIndex\":" + type + ",\"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor) ufol.get(subFolderId)).name)) + "\",\"childs\":[");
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
		  CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder);
		  for (final int defectId : (ArrayList<Integer>) currentFolder.idArray) {
		    // Defect data here is cast to CIdDescriptor, so this method needs different map values
		    // than appendFolderContents2.
		    final CIdDescriptor item2 = (CIdDescriptor)defe2.get(defectId);
		    if (item2 == null) {
		      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered defect data " + defectId);
		      continue;
		    }
		    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         generic defect: " + item2);
		    final CIdArrayDescriptor itea = (CIdArrayDescriptor)defe1.get(defectId);
		    // This gives the same "[]" default as the integrated variant when a defect has no test
		    // list.
		    final String itid = (itea == null) ? "[]" : itea.idArray.toString();
		    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         tests: " + itea);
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
		  CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getUserTree_API()...");
		  final Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
		  final Vector companyAccessRights = AuthSessionUtils.getCompanyAccessRights(session);
		  CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);
		  CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] companyAccessRights=" + companyAccessRights);
		  // The filtered team ids take precedence. The method falls back to "team_ids" when the
		  // filtered vector is missing or empty.
		  Vector teamIds = (Vector)session.getAttribute("filtered_team_ids");
		  if (teamIds == null || teamIds.isEmpty()) {
		    teamIds = (Vector)session.getAttribute("team_ids");
		  }
		  final String userId = (String)session.getAttribute("user_id");
		  CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "teamIds = " + teamIds);
		  CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "userId = " + userId);
		  // The default orders users and groups by name. A shortSettingQ of 1 switches both to id
		  // order, and folder_id stays the first key so rows are grouped by folder.
		  String orderBy = "ORDER BY folder_id, user_name";
		  String orderBy2 = "ORDER BY folder_id, usergroup_name";
		  if (AppContext.shortSettingQ == 1) {
		    orderBy = "ORDER BY folder_id, user_id";
		    orderBy2 = "ORDER BY folder_id, usergroup_id";
		  }
		  CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting user tree in main thread...");
		  HashMap companiesHashMap = null;
		  // Team right 10 or user id "10" lists every company. Otherwise the query is limited by a
		  // condition built from companyAccessRights on company_id.
		  if (teamIds.contains(10) || userId.equals("10")) {
		    companiesHashMap = queryMap((short) 1001, "SELECT table_company.company_id, company_name FROM table_company ORDER BY company_name");
		  } else {
		    final String query = "SELECT table_company.company_id, company_name FROM table_company WHERE #company_ids# ORDER BY company_name".replaceFirst("#company_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, companyAccessRights, "company_id", false));
		    companiesHashMap = queryMap((short) 1001, query);
		  }
		  HashMap item3 = null;
		  if (teamIds.contains(10) || userId.equals("10")) {
		    // Only top-level folders are selected here: those whose parent column folder_id_2 is
		    // 1, grouped under their company and ordered by folder name. Users without the bypass
		    // also get a filter from folderAccessRights.
		    item3 = queryMap((short) 1002, "SELECT table_company.company_id, folder_id FROM table_company, table_folder WHERE table_company.company_id=table_folder.company_id AND folder_id_2=#root_folder_id# ORDER BY table_company.company_id, folder_name".replaceFirst("#root_folder_id#", "1"));
		  } else {
		    final String query = "SELECT table_company.company_id, folder_id FROM table_company, table_folder WHERE table_company.company_id=table_folder.company_id AND folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY table_company.company_id, folder_name".replaceFirst("#root_folder_id#", "1").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, folderAccessRights, "folder_id", false));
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
		      buffer.append("{\"type\":\"cm\",\"id\":" + companyId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(companyName)) + "\",\"childs\":[");
		      final CIdArrayDescriptor itea = (CIdArrayDescriptor)cids.get(companyId);
		      // A company with no root-folder entry in cids still gets its node, with no children.
		      if (itea != null) {
		        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "company: " + companyName);
		        boolean rootFolders = false;
		        for (final int rootFolderId : (ArrayList<Integer>) itea.idArray) {
		          // Here the bypass reads teamIds rather than a company rights vector, and only
		          // ids above 13 qualify as roots.
		          if (rootFolderId > 13 && (teamIds.contains(10) || userId.equals("10") || folderAccessRights.contains(rootFolderId))) {
		            final CNameAndIdArrayDescriptor rootFolder = (CNameAndIdArrayDescriptor)ufol.get(rootFolderId);
		            if (rootFolder == null) {
		              continue;
		            }
		            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "   rootFolder: " + rootFolder);
		            if (rootFolders) {
		              buffer.append(",");
		            } else {
		              rootFolders = true;
		            }
		            buffer.append("{\"type\":\"fl\",\"id\":" + rootFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(rootFolder.name)) + "\",\"childs\":[");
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
		        buffer.append("{\"type\":\"fl\", \"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(((CNameAndIdArrayDescriptor) ufol.get(subFolderId)).name)) + "\",\"childs\":[");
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
		    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder);
		    for (final int user2Id : (ArrayList<Integer>) currentFolder.idArray) {
		      final CNameDescriptor userGroup = (CNameDescriptor)ugr1.get(user2Id);
		      if (userGroup == null) {
		        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered user data " + user2Id);
		        continue;
		      }
		      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         user group : " + userGroup);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      buffer.append("{\"type\":\"ug\",\"id\":" + user2Id + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(userGroup.name)) + "\",\"nbUg\":1}");
		    }
		  }
		  // User ids come from fol2 by folder, and details from usr1. A user without details is
		  // logged and skipped.
		  final CNameAndIdArrayDescriptor currentFolder2 = (CNameAndIdArrayDescriptor)fol2.get(currentFolderId);
		  if (currentFolder2 != null) {
		    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "      folder: " + currentFolder2);
		    for (final int user3Id : (ArrayList<Integer>) currentFolder2.idArray) {
		      final UserDescriptor user3 = (UserDescriptor)usr1.get(user3Id);
		      if (user3 == null) {
		        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "missing or filtered user data " + user3Id);
		        continue;
		      }
		      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "         user       : " + user3);
		      if (childs) {
		        buffer.append(",");
		      } else {
		        childs = true;
		      }
		      // enabled and ldap are written unquoted, while name and e-mail are escaped and
		      // quoted. nbUs is always 1 for a single user leaf.
		      buffer.append("{\"type\":\"us\",\"id\":" + user3Id + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(user3.name)) + "\",\"enabled\":" + user3.enabled + ",\"ldap\":" + user3.ldap + ",\"email\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(user3.email)) + "\",\"nbUs\":1}");
		    }
		  }
		}

/*
 * Turns JSON trees from an external source into maps of requirement or defect descriptors keyed by
 * id, lists the SUT, requirement, specification, test, campaign or defect ids under a folder as a
 * comma-separated string, and fetches link pairs between requirements, specifications and tests.
 * Each JSON parser is a static public entry that parses the text and hands the root array to a
 * private recursive walker, which fills one shared map. Each folder method runs two queries, one
 * for the folder tree and one for the items per folder, then a private recursive append method
 * writes ids into one shared StringBuffer. The link methods fill SQL templates by replacing
 * placeholders and pass the text to queryMap.
 */
    /**
     * Same as the five-argument overload with projectAndFolder false, so every descriptor gets
     * folder id -1 and a null folder name.
     */
    public static HashMap<Integer, CRequirementDescriptor> requirementsFromJson(HttpSession session, int connIndex, String text, Vector reqIds) {
        return requirementsFromJson(session, connIndex, text, reqIds, false);
    }

    /**
     * The map is created before parsing, so this never returns null. If the top-level parse fails
     * the map is empty. If a later level fails, the map holds whatever was added before the
     * failure.
     */
    public static HashMap<Integer, CRequirementDescriptor> requirementsFromJson(HttpSession session, int connIndex, String text, Vector reqIds, boolean projectAndFolder) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "jsonTreeToRequirementHashtable(" + connIndex + ", " + reqIds + ", fetchProjectDetails=" + projectAndFolder + ")");
        HashMap<Integer, CRequirementDescriptor> map = new HashMap<Integer, CRequirementDescriptor>();
        try {
            JSONArray jArray = new JSONArray(text);
            // The walk starts with no folder set (-1, null), which lets the first matching folder
            // tag its children when projectAndFolder is true.
            addRequirementsFromJson(session, connIndex, map, jArray, reqIds, projectAndFolder, -1, null);
        } catch (JSONException e) {
            // Callers never see a parse error; only the printed stack trace shows it.
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Adds one descriptor for each node of type r whose id is in reqIds, and descends through the
     * childs array of each node of type fl whose cIndex equals connIndex. The try wraps the whole
     * loop, so a JSONException stops only this array level. Such an exception comes from a missing
     * cIndex, status, n1, risk, freeze or childs, or from a non-object element. The caller's loop
     * then carries on with its next sibling, because each nested call catches its own exception.
     */
    private static void addRequirementsFromJson(HttpSession session, int connIndex, HashMap<Integer, CRequirementDescriptor> map, JSONArray jArray, Vector reqIds,
            boolean projectAndFolder, int folderId, String folderName) {
        try {
            int size = jArray.length();
            for (int j = 0; j < size; j++) {
                JSONObject item = jArray.getJSONObject(j);
                int id = item.getInt("id");
                String type = item.getString("type");
                // cIndex is required on every node, including requirement nodes. It is turned into
                // a string only for the folder test below.
                String cIndex = item.getInt("cIndex") + "";
                // reqIds is a raw Vector, and contains compares it against the boxed Integer id
                // with equals, so only Integer elements match. Requirement nodes are not filtered
                // by cIndex; only folders are. A requirement is therefore reached if it sits at
                // the top level or under folders whose cIndex matches.
                if (type.equals("r") && reqIds.contains(id)) {
                    CRequirementDescriptor reqDescriptor = null;
                    String name = item.getString("name");
                    String key = "";
                    // key is optional: a missing key leaves the empty string instead of ending the
                    // level the way other missing fields do.
                    try {
                        key = item.getString("key");
                    } catch (Exception e) {
                        key = "";
                    }
                    // Defaults kept when the connection's source type is not handled in the
                    // switch. Case 2 keeps status 10 and sets priority to 20 again.
                    short status = 10;
                    short priority = 20;
                    String annotation = "";
                    // The source type configured for connIndex decides where status and priority
                    // come from. Type 1 reads numbers straight from the node. The grouped engine
                    // types convert the node's status and priority strings through a
                    // RequirementEngine. Any other type keeps the defaults.
                    switch (AppContext.requirementConnectorTypes[connIndex]) {
                    case 1:
                        status = (short) item.getInt("status");
                        priority = (short) item.getInt("priority");
                        break;
                    case 2:
                        priority = 20;
                        break;
                    case 8:
                    case 10:
                    case 13:
                    case 16:
                        RequirementEngine akr = null;
                        // A null session skips the session lookup. If no engine is stored under
                        // thirdparty.requirement.engine.<connIndex>, the engine ServiceLocator
                        // returns for this connection does the conversion instead.
                        if (session != null) {
                            akr = (RequirementEngine)session.getAttribute("thirdparty.requirement.engine." + connIndex);
                        }
                        if (akr != null) {
                            status = akr.toStatus(item.getString("status"));
                            priority = akr.toPriority(item.getString("priority"));
                        } else {
                            // if we did not get an engineID we assume it's the
                            // default
                            status = ServiceLocator.getReport(connIndex).toStatus(item.getString("status"));
                            priority = ServiceLocator.getReport(connIndex).toPriority(item.getString("priority"));
                        }
                        break;
                    default:
                        break;
                    }
                    // n1, risk and freeze are required. The short cast keeps only the low 16 bits,
                    // so 70000 becomes 4464.
                    short estimated = (short) item.getInt("n1");
                    short risk = (short) item.getInt("risk");
                    short coverage = (short) item.getInt("freeze");
                    // The two zero shorts and the empty annotation are the same for every
                    // descriptor built here. Coverage takes the freeze value, and the folder
                    // arguments come from the enclosing walk.
                    reqDescriptor = new CRequirementDescriptor(id, name, key, status, priority, estimated, risk, (short) 0, (short) 0, coverage, folderId, folderName, annotation);
                    // A repeated id overwrites the earlier entry, so the last matching node in
                    // walk order wins.
                    map.put(id, reqDescriptor);
                } else if (type.equals("fl") && cIndex.equals("" + connIndex)) {
                    int anotherFolderId = item.getInt("id");
                    String anotherFolderName = item.getString("name");
                    // A folder passes its own id and name down only if projectAndFolder is true,
                    // its id is positive, and no folder is set yet. A folder nested inside a
                    // tagged folder resets its children to -1 and null, and the folder one level
                    // deeper can tag again. Example: top folder 5 tags its direct requirements
                    // with 5; folder 6 inside it gives -1; folder 7 inside 6 tags with 7.
                    if (projectAndFolder && anotherFolderId > 0 && folderId < 0 && folderName == null) {
                        addRequirementsFromJson(session, connIndex, map, item.getJSONArray("childs"), reqIds, projectAndFolder, anotherFolderId,
                                anotherFolderName);
                    } else {
                        addRequirementsFromJson(session, connIndex, map, item.getJSONArray("childs"), reqIds, projectAndFolder, -1, null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the five-argument overload with projectAndFolder false, so every defect gets folder
     * id -1 and a null folder name.
     */
    public static HashMap<Integer, CDefectDescriptor> defectsFromJson(HttpSession session, int connIndex, String text, Vector intDefIds) {
        return defectsFromJson(session, connIndex, text, intDefIds, false);
    }

    /**
     * Works like requirementsFromJson but for defects. A parse failure is caught and printed, and
     * the map that comes back may be empty but is never null.
     */
    public static HashMap<Integer, CDefectDescriptor> defectsFromJson(HttpSession session, int connIndex, String text, Vector intDefIds,
            boolean projectAndFolder) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "jsonTreeToDefectHashtable(" + intDefIds + ", fetchProjectDetails=" + projectAndFolder + ")");
        HashMap<Integer, CDefectDescriptor> map = new HashMap<Integer, CDefectDescriptor>();
        try {
            JSONArray jArray = new JSONArray(text);
            addDefectsFromJson(session, connIndex, map, jArray, intDefIds, projectAndFolder, -1, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Same walk as addRequirementsFromJson, but it picks nodes of type d whose id is in intDefIds,
     * and it reads severity as well as status and priority. Folder tagging, the cIndex filter on
     * folders and the per-level exception handling work the same way.
     */
    private static void addDefectsFromJson(HttpSession session, int connIndex, HashMap<Integer, CDefectDescriptor> map, JSONArray jArray, Vector intDefIds,
            boolean projectAndFolder, int folderId, String folderName) {
        try {
            int size = jArray.length();
            for (int j = 0; j < size; j++) {
                JSONObject item = jArray.getJSONObject(j);
                int id = item.getInt("id");
                String type = item.getString("type");
                String cIndex = item.getInt("cIndex") + "";
                if (type.equals("d") && intDefIds.contains(id)) {
                    CDefectDescriptor defectDescriptor = null;
                    String name = item.getString("name");
                    String key = "";
                    try {
                        key = item.getString("key");
                    } catch (Exception e) {
                        key = "";
                    }
                    // Defaults kept for source types the switch does not list.
                    short status = 10;
                    short severity = 20;
                    short priority = 20;
                    String annotation = "";
                    // Type 1 reads numeric status, priority and severity from the node. The
                    // grouped types convert the node's strings through an AbstractIssueReport. Any
                    // other type keeps the defaults.
                    switch (AppContext.bugTrackingConnectorTypes[connIndex]) {
                    case 1:
                        status = (short) item.getInt("status");
                        priority = (short) item.getInt("priority");
                        severity = (short) item.getInt("severity");
                        break;
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        AbstractIssueReport ai = null;
                        // The session key is thirdparty.bugtracking.engine.<connIndex>. A null
                        // session, or no stored engine, falls back to the engine ServiceLocator
                        // returns for this connection.
                        if (session != null) {
                            ai = (AbstractIssueReport)session.getAttribute("thirdparty.bugtracking.engine." + connIndex);
                        }
                        if (ai != null) {
                            status = ai.toStatus(item.getString("status"));
                            priority = ai.toPriority(item.getString("priority"));
                            severity = ai.toSeverity(item.getString("severity"));
                        } else {
                            // if we did not get an engineID we assume it's the
                            // default
                            status = ServiceLocator.getIssueReport(connIndex).toStatus(item.getString("status"));
                            priority = ServiceLocator.getIssueReport(connIndex).toPriority(item.getString("priority"));
                            severity = ServiceLocator.getIssueReport(connIndex).toSeverity(item.getString("severity"));
                        }
                        break;
                    default:
                        break;
                    }
                    // Unlike CRequirementDescriptor, CDefectDescriptor takes key before name, and
                    // severity sits between status and priority. Swapping either pair would still
                    // compile, since both members of each pair share a type.
                    defectDescriptor = new CDefectDescriptor(id, key, name, status, severity, priority, folderId, folderName, annotation);
                    // A repeated defect id replaces the earlier descriptor.
                    map.put(id, defectDescriptor);
                } else if (type.equals("fl") && cIndex.equals("" + connIndex)) {
                    int anotherFolderId = item.getInt("id");
                    String anotherFolderName = item.getString("name");
                    if (projectAndFolder && anotherFolderId > 0 && folderId < 0 && folderName == null) {
                        addDefectsFromJson(session, connIndex, map, item.getJSONArray("childs"), intDefIds, projectAndFolder, anotherFolderId, anotherFolderName);
                    } else {
                        addDefectsFromJson(session, connIndex, map, item.getJSONArray("childs"), intDefIds, projectAndFolder, -1, null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Comma-separated ids of the SUTs in a folder and its subfolders
    public String sutIdsInFolder(String folder) {
        // folder must be a decimal folder id, or Integer.parseInt throws NumberFormatException. An
        // id missing from the folder map gives an empty string. Both queries load whole tables on
        // every call, and the walk then works only on the in-memory maps.
        StringBuffer rc = new StringBuffer();
        String orderClause = "ORDER BY folder_id, sut_name";
        // The self-join lists each folder beside the folders whose folder_id_2 equals it. The walk
        // reads a folder descriptor's idArray as those child folder ids, and the LEFT JOIN keeps
        // folders that have no children.
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        // #sort_clause# is replaced by orderClause, which sorts rows by folder and SUT name. The
        // walk reads this map's idArray as the SUT ids of each folder.
        HashMap<Integer, CNameAndIdArrayDescriptor> sutFolderMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003,
                "SELECT DISTINCT table_folder.folder_id, table_folder.folder_name, table_sut.sut_id, sut_name FROM table_sut, table_folder WHERE table_sut.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClause));
        CNameAndIdArrayDescriptor folderDescriptor = allFoldersWithIdToNameMap.get(Integer.parseInt(folder));
        if (folderDescriptor != null) {
            appendSutIds(allFoldersWithIdToNameMap, sutFolderMap, Integer.parseInt(folder), folderDescriptor, rc);
        }
        return rc.toString();
    }

    /**
     * Walks depth-first: every subfolder is appended before the folder's own SUTs, in the order of
     * the child id list. Example: folder 10 holds SUT 1 and child 11, which holds SUTs 3 and 4;
     * the result is 3,4,1. A comma is written only when rc already holds text, so the string has
     * no leading or trailing comma.
     */
    private void appendSutIds(HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap, HashMap<Integer, CNameAndIdArrayDescriptor> sutFolderMap,
            int folderID, CNameAndIdArrayDescriptor folderDescriptor, StringBuffer rc) {
        if (folderDescriptor.idArray != null) {
            // The id exclusion applies only to child folders, so passing that id as the starting
            // folder still walks it. A child id with no entry in the folder map is skipped.
            for (int subFolder : (ArrayList<Integer>) folderDescriptor.idArray) {
                // folder 2 is left out of the walk
                if (subFolder != 2) {
                    CNameAndIdArrayDescriptor subFolderDescriptor = allFoldersWithIdToNameMap.get(subFolder);
                    if (subFolderDescriptor != null) {
                        appendSutIds(allFoldersWithIdToNameMap, sutFolderMap, subFolder, subFolderDescriptor, rc);
                    }
                }
            }
        }
        // A folder without SUTs has no entry here and adds nothing.
        CNameAndIdArrayDescriptor sutDescriptor = sutFolderMap.get(folderID);
        if (sutDescriptor != null) {
            for (int sutId : (ArrayList<Integer>) sutDescriptor.idArray) {
                if (rc.length() > 0) {
                    rc.append(",");
                }
                rc.append(sutId);
            }
        }
    }

    /**
     * Same two-query walk as sutIdsInFolder, over the requirement rows of table_req_int. An
     * unknown folder gives an empty string, and non-numeric input throws NumberFormatException.
     */
    public String requirementIdsInFolder(String folder) {
        StringBuffer rc = new StringBuffer();
        String orderClause = "ORDER BY folder_id, requirement_name";
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> fileFolderMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003,
                "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder WHERE table_req_int.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClause));
        CNameAndIdArrayDescriptor folderDescriptor = allFoldersWithIdToNameMap.get(Integer.parseInt(folder));
        if (folderDescriptor != null) {
            appendRequirementIds(allFoldersWithIdToNameMap, fileFolderMap, Integer.parseInt(folder), folderDescriptor, rc);
        }
        return rc.toString();
    }

    /**
     * Children come first, then the folder's own requirement ids. The local sutDescriptor reads
     * requirement rows from fileFolderMap.
     */
    private void appendRequirementIds(HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap, HashMap<Integer, CNameAndIdArrayDescriptor> fileFolderMap,
            int folderID, CNameAndIdArrayDescriptor folderDescriptor, StringBuffer rc) {
        if (folderDescriptor.idArray != null) {
            for (int subFolder : (ArrayList<Integer>) folderDescriptor.idArray) {
                // folder 3 is left out of the walk
                if (subFolder != 3) {
                    CNameAndIdArrayDescriptor subFolderDescriptor = allFoldersWithIdToNameMap.get(subFolder);
                    if (subFolderDescriptor != null) {
                        appendRequirementIds(allFoldersWithIdToNameMap, fileFolderMap, subFolder, subFolderDescriptor, rc);
                    }
                }
            }
        }
        CNameAndIdArrayDescriptor sutDescriptor = fileFolderMap.get(folderID);
        if (sutDescriptor != null) {
            for (int sutId : (ArrayList<Integer>) sutDescriptor.idArray) {
                if (rc.length() > 0) {
                    rc.append(",");
                }
                rc.append(sutId);
            }
        }
    }

    /**
     * Same two-query walk, over specification rows of table_spec sorted by folder and
     * specification name.
     */
    public String specificationIdsInFolder(String folder) {
        StringBuffer rc = new StringBuffer();
        String orderClause = "ORDER BY folder_id, specification_name";
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> fileFolderMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003,
                "SELECT table_folder.folder_id, table_folder.folder_name, specification_id, specification_name FROM table_spec, table_folder WHERE table_spec.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClause));
        CNameAndIdArrayDescriptor folderDescriptor = allFoldersWithIdToNameMap.get(Integer.parseInt(folder));
        if (folderDescriptor != null) {
            appendSpecificationIds(allFoldersWithIdToNameMap, fileFolderMap, Integer.parseInt(folder), folderDescriptor, rc);
        }
        return rc.toString();
    }

    /**
     * Subfolders first, then the folder's specification ids, with the same comma rule as the other
     * append methods.
     */
    private void appendSpecificationIds(HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap, HashMap<Integer, CNameAndIdArrayDescriptor> fileFolderMap,
            int folderID, CNameAndIdArrayDescriptor folderDescriptor, StringBuffer rc) {
        if (folderDescriptor.idArray != null) {
            for (int subFolder : (ArrayList<Integer>) folderDescriptor.idArray) {
                // folder 4 is left out of the walk
                if (subFolder != 4) {
                    CNameAndIdArrayDescriptor subFolderDescriptor = allFoldersWithIdToNameMap.get(subFolder);
                    if (subFolderDescriptor != null) {
                        appendSpecificationIds(allFoldersWithIdToNameMap, fileFolderMap, subFolder, subFolderDescriptor, rc);
                    }
                }
            }
        }
        CNameAndIdArrayDescriptor sutDescriptor = fileFolderMap.get(folderID);
        if (sutDescriptor != null) {
            for (int sutId : (ArrayList<Integer>) sutDescriptor.idArray) {
                if (rc.length() > 0) {
                    rc.append(",");
                }
                rc.append(sutId);
            }
        }
    }

    /**
     * Same walk over table_test. The item query selects only folder id, folder name and test id,
     * and sorts by test name within each folder.
     */
    public String testIdsInFolder(String folder) {
        StringBuffer rc = new StringBuffer();
        String orderClause = "ORDER BY folder_id, test_name";
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> allTestFoldersWithIdToArrayMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003,
                "SELECT table_folder.folder_id, table_folder.folder_name, test_id FROM table_test, table_folder WHERE table_test.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClause));
        CNameAndIdArrayDescriptor folderDescriptor = allFoldersWithIdToNameMap.get(Integer.parseInt(folder));
        if (folderDescriptor != null) {
            appendTestIds(allFoldersWithIdToNameMap, allTestFoldersWithIdToArrayMap, Integer.parseInt(folder), folderDescriptor, rc);
        }
        return rc.toString();
    }

    /**
     * Subfolders first, then the folder's test ids, using the shared comma rule so the ids of all
     * levels form one list.
     */
    private void appendTestIds(HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap, HashMap<Integer, CNameAndIdArrayDescriptor> allTestFoldersWithIdToArrayMap,
            int folderID, CNameAndIdArrayDescriptor folderDescriptor, StringBuffer rc) {
        if (folderDescriptor.idArray != null) {
            for (int subFolder : (ArrayList<Integer>) folderDescriptor.idArray) {
                // folder 5 is left out of the walk
                if (subFolder != 5) {
                    CNameAndIdArrayDescriptor subFolderDescriptor = allFoldersWithIdToNameMap.get(subFolder);
                    if (subFolderDescriptor != null) {
                        appendTestIds(allFoldersWithIdToNameMap, allTestFoldersWithIdToArrayMap, subFolder, subFolderDescriptor, rc);
                    }
                }
            }
        }
        CNameAndIdArrayDescriptor testDescriptor = allTestFoldersWithIdToArrayMap.get(folderID);
        if (testDescriptor != null) {
            for (int testId : (ArrayList<Integer>) testDescriptor.idArray) {
                if (rc.length() > 0) {
                    rc.append(",");
                }
                rc.append(testId);
            }
        }
    }

    /**
     * Same walk over table_camp, with campaign ids sorted by campaign name within each folder.
     */
    public String campaignIdsInFolder(String folder) {
        StringBuffer rc = new StringBuffer();
        String orderClause = "ORDER BY folder_id, campaign_name";
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> allCampaignFoldersWithIdToArrayMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService()
                .runMapQuery(
                        (short) 1003,
                        "SELECT table_folder.folder_id, table_folder.folder_name, campaign_id FROM table_camp, table_folder WHERE table_camp.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClause));
        CNameAndIdArrayDescriptor folderDescriptor = allFoldersWithIdToNameMap.get(Integer.parseInt(folder));
        if (folderDescriptor != null) {
            appendCampaignIds(allFoldersWithIdToNameMap, allCampaignFoldersWithIdToArrayMap, Integer.parseInt(folder), folderDescriptor, rc);
        }
        return rc.toString();
    }

    /**
     * Appends campaign ids depth-first into the shared rc; a child id missing from the folder map
     * is skipped.
     */
    private void appendCampaignIds(HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap,
            HashMap<Integer, CNameAndIdArrayDescriptor> allCampaignFoldersWithIdToArrayMap, int folderID, CNameAndIdArrayDescriptor folderDescriptor, StringBuffer rc) {
        if (folderDescriptor.idArray != null) {
            for (int subFolder : (ArrayList<Integer>) folderDescriptor.idArray) {
                // folder 6 is left out of the walk
                if (subFolder != 6) {
                    CNameAndIdArrayDescriptor subFolderDescriptor = allFoldersWithIdToNameMap.get(subFolder);
                    if (subFolderDescriptor != null) {
                        appendCampaignIds(allFoldersWithIdToNameMap, allCampaignFoldersWithIdToArrayMap, subFolder, subFolderDescriptor, rc);
                    }
                }
            }
        }
        CNameAndIdArrayDescriptor campaignDescriptor = allCampaignFoldersWithIdToArrayMap.get(folderID);
        if (campaignDescriptor != null) {
            for (int campaignId : (ArrayList<Integer>) campaignDescriptor.idArray) {
                if (rc.length() > 0) {
                    rc.append(",");
                }
                rc.append(campaignId);
            }
        }
    }

    /**
     * Same walk over table_def_int, with defect ids sorted by defect name within each folder.
     */
    public String defectIdsInFolder(String folder) {
        StringBuffer rc = new StringBuffer();
        String orderClause = "ORDER BY folder_id, defect_name";
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService().runMapQuery(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> allDefectFoldersWithIdToArrayMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceLocator.getTuService()
                .runMapQuery(
                        (short) 1003,
                        "SELECT table_folder.folder_id, table_folder.folder_name, defect_id FROM table_def_int, table_folder WHERE table_def_int.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClause));
        CNameAndIdArrayDescriptor folderDescriptor = allFoldersWithIdToNameMap.get(Integer.parseInt(folder));
        if (folderDescriptor != null) {
            appendDefectIds(allFoldersWithIdToNameMap, allDefectFoldersWithIdToArrayMap, Integer.parseInt(folder), folderDescriptor, rc);
        }
        return rc.toString();
    }

    /**
     * Appends defect ids depth-first into the shared rc, children before the folder's own ids.
     */
    private void appendDefectIds(HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap, HashMap<Integer, CNameAndIdArrayDescriptor> allDefectFoldersWithIdToArrayMap,
            int folderID, CNameAndIdArrayDescriptor folderDescriptor, StringBuffer rc) {
        if (folderDescriptor.idArray != null) {
            for (int subFolder : (ArrayList<Integer>) folderDescriptor.idArray) {
                // folder 7 is left out of the walk
                if (subFolder != 7) {
                    CNameAndIdArrayDescriptor subFolderDescriptor = allFoldersWithIdToNameMap.get(subFolder);
                    if (subFolderDescriptor != null) {
                        appendDefectIds(allFoldersWithIdToNameMap, allDefectFoldersWithIdToArrayMap, subFolder, subFolderDescriptor, rc);
                    }
                }
            }
        }
        CNameAndIdArrayDescriptor defectDescriptor = allDefectFoldersWithIdToArrayMap.get(folderID);
        if (defectDescriptor != null) {
            for (int defectId : (ArrayList<Integer>) defectDescriptor.idArray) {
                if (rc.length() > 0) {
                    rc.append(",");
                }
                rc.append(defectId);
            }
        }
    }

    /**
     * Returns the HashMap that queryMap builds for query type 1002 from pairs linking the given
     * requirements of connection connIndex. With specification in lifecycle enabled, the pairs are
     * requirement/specification rows from table_req_spec; otherwise they are requirement/test rows
     * from table_req_test.
     */
    public HashMap linksForRequirements(int connIndex, Vector reqIds) {
        HashMap requirementFrameworkLinks = null;
        if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            // The placeholders are replaced in order: first the link condition from SqlEscaper,
            // then the IN clause built from reqIds, then the connection index. replaceAll and
            // replaceFirst treat $ and backslash in the replacement text as group references and
            // escapes.
            requirementFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE #requirement_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# ORDER BY requirement_id, specification_id"
                            .replaceAll("#condition_current_link_req_spec#", SqlEscaper.getCurrentSpecificationLinkCondition("10"))
                            .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, reqIds, "requirement_id", false))
                            .replaceFirst("#conn_index#", "" + connIndex));
        } else {
            requirementFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE #requirement_ids# AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                            .replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition("10"))
                            .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, reqIds, "requirement_id", false))
                            .replaceFirst("#conn_index#", "" + connIndex));
        }
        return requirementFrameworkLinks;
    }

    /**
     * Picks tables the same way as linksForRequirements, but filters on the ids given. When
     * specification in lifecycle is enabled the filter is specification_id; otherwise it is
     * test_id in the requirement/test link tables, and the result is requirement/test pairs for
     * those ids.
     */
    public HashMap linksForSpecifications(int connIndex, Vector specIds) {
        HashMap specifictationFrameworkLinks = null;
        if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            specifictationFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE #specification_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# ORDER BY requirement_id, specification_id"
                            .replaceAll("#condition_current_link_req_spec#", SqlEscaper.getCurrentSpecificationLinkCondition("10"))
                            .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specIds, "specification_id", false))
                            .replaceFirst("#conn_index#", "" + connIndex));
        } else {
            specifictationFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE #test_ids# AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                            .replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition("10"))
                            .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specIds, "test_id", false))
                            .replaceFirst("#conn_index#", "" + connIndex));
        }
        return specifictationFrameworkLinks;
    }

    // Specification/test links for the given specifications
    public HashMap specTestLinksBySpecification(Vector specIds) {
        // Unlike the requirement link queries, this has no conn_index filter. Only the
        // current-link condition and the IN clause on specification_id narrow the rows, which come
        // back ordered by specification and then test.
        HashMap specificationTestLinks = queryMap((short) 1002,
                "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
                        .replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition("10"))
                        .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specIds, "specification_id", false)));
        return specificationTestLinks;
    }

    // Specification/test links for the given tests
    public HashMap specTestLinksByTest(Vector testIds) {
        // Same query as specTestLinksBySpecification with the IN clause on test_id, so it returns
        // the specification/test pairs that involve the given tests.
        HashMap specificationTestLinks = queryMap((short) 1002,
                "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #test_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
                        .replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition("10"))
                        .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "test_id", false)));
        return specificationTestLinks;
    }
}
