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
package acme;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequirementTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {

    private int treeDepth;
    private int limit;
    private short defectSeverity;
    private short defectPriority;

    /**
     * Same as the five-argument overload with projectAndFolder false, so every descriptor gets
     * folder id -1 and a null folder name.
     */
    public static HashMap<Integer, RequirementDescriptor> requirementsFromJson(HttpSession session, int connIndex, String text, Vector reqIds) {
        return requirementsFromJson(session, connIndex, text, reqIds, false);
    }

    /**
     * The map is created before parsing, so this never returns null. If the top-level parse fails
     * the map is empty. If a later level fails, the map holds whatever was added before the
     * failure.
     */
    public static HashMap<Integer, RequirementDescriptor> requirementsFromJson(HttpSession session, int connIndex, String text, Vector reqIds, boolean projectAndFolder) {
        CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "[thread utils  ]  ", "jsonTreeToRequirementHashtable(" + connIndex + ", " + reqIds + ", fetchProjectDetails=" + projectAndFolder + ")");
        HashMap<Integer, RequirementDescriptor> map = new HashMap<Integer, RequirementDescriptor>();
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
    private static void addRequirementsFromJson(HttpSession session, int connIndex, HashMap<Integer, RequirementDescriptor> map, JSONArray jArray, Vector reqIds,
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
                    RequirementDescriptor reqDescriptor = null;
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
                    switch (GlobalSettings2.requirementSourceTypes[connIndex]) {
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
                        // thirdparty.requirement.engine.<connIndex>, the engine ServiceRegistry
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
                            status = ServiceRegistry.getRequirementEngine(connIndex).toStatus(item.getString("status"));
                            priority = ServiceRegistry.getRequirementEngine(connIndex).toPriority(item.getString("priority"));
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
                    reqDescriptor = new RequirementDescriptor(id, name, key, status, priority, estimated, risk, (short) 0, (short) 0, coverage, folderId, folderName, annotation);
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
        CTraceUtils.trace((short) 3, GlobalSettings2.traceLevel, true, "[thread utils  ]  ", "jsonTreeToDefectHashtable(" + intDefIds + ", fetchProjectDetails=" + projectAndFolder + ")");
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
                    switch (GlobalSettings2.bugTrackingSourceTypes[connIndex]) {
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
                        // session, or no stored engine, falls back to the engine ServiceRegistry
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
                            status = ServiceRegistry.getBugTrackingEngine(connIndex).toStatus(item.getString("status"));
                            priority = ServiceRegistry.getBugTrackingEngine(connIndex).toPriority(item.getString("priority"));
                            severity = ServiceRegistry.getBugTrackingEngine(connIndex).toSeverity(item.getString("severity"));
                        }
                        break;
                    default:
                        break;
                    }
                    // Unlike RequirementDescriptor, CDefectDescriptor takes key before name, and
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
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        // #sort_clause# is replaced by orderClause, which sorts rows by folder and SUT name. The
        // walk reads this map's idArray as the SUT ids of each folder.
        HashMap<Integer, CNameAndIdArrayDescriptor> sutFolderMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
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
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> fileFolderMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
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
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> fileFolderMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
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
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> allTestFoldersWithIdToArrayMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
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
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> allCampaignFoldersWithIdToArrayMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService()
                .query(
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
        HashMap<Integer, CNameAndIdArrayDescriptor> allFoldersWithIdToNameMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService().query(
                (short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
        HashMap<Integer, CNameAndIdArrayDescriptor> allDefectFoldersWithIdToArrayMap = (HashMap<Integer, CNameAndIdArrayDescriptor>)ServiceRegistry.getTuService()
                .query(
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
        if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            // The placeholders are replaced in order: first the link condition from SqlConditions,
            // then the IN clause built from reqIds, then the connection index. replaceAll and
            // replaceFirst treat $ and backslash in the replacement text as group references and
            // escapes.
            requirementFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE #requirement_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# ORDER BY requirement_id, specification_id"
                            .replaceAll("#condition_current_link_req_spec#", SqlConditions.currentLinkReqSpec("10"))
                            .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, reqIds, "requirement_id", false))
                            .replaceFirst("#conn_index#", "" + connIndex));
        } else {
            requirementFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE #requirement_ids# AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                            .replaceAll("#condition_current_link_req_test#", SqlConditions.currentLinkReqTest("10"))
                            .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, reqIds, "requirement_id", false))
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
        if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            specifictationFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE #specification_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# ORDER BY requirement_id, specification_id"
                            .replaceAll("#condition_current_link_req_spec#", SqlConditions.currentLinkReqSpec("10"))
                            .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, specIds, "specification_id", false))
                            .replaceFirst("#conn_index#", "" + connIndex));
        } else {
            specifictationFrameworkLinks = queryMap((short) 1002,
                    "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE #test_ids# AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                            .replaceAll("#condition_current_link_req_test#", SqlConditions.currentLinkReqTest("10"))
                            .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, specIds, "test_id", false))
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
                        .replaceAll("#condition_current_link_spec_test#", SqlConditions.currentLinkSpecTest("10"))
                        .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, specIds, "specification_id", false)));
        return specificationTestLinks;
    }

    // Specification/test links for the given tests
    public HashMap specTestLinksByTest(Vector testIds) {
        // Same query as specTestLinksBySpecification with the IN clause on test_id, so it returns
        // the specification/test pairs that involve the given tests.
        HashMap specificationTestLinks = queryMap((short) 1002,
                "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #test_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
                        .replaceAll("#condition_current_link_spec_test#", SqlConditions.currentLinkSpecTest("10"))
                        .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, testIds, "test_id", false)));
        return specificationTestLinks;
    }
}
