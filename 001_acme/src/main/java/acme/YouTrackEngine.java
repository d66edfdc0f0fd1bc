/*
 * Connects the application to a YouTrack server over its REST API, sending every GET and POST
 * through a JiraRestClient. fetchProjects lists the projects that pass the project filter into the
 * projectIds table and records their raw server ids in projectIds2. On a refresh,
 * loadFilterBundles then reads each project's type, state and priority values into static maps
 * that every instance shares. fetchIssues turns those values and the configured or session filters
 * into a YouTrack query, pages through the matching issues, and keeps them as IssueRecord objects
 * in issuesByProject, which writeReport, getIssueTitle and getDefectDescriptor read back. The
 * numeric prefixes of the server ids are learned on the first parse into projectDbId and
 * issueDbId, so the methods that rebuild "prefix-number" ids rely on a listing having been parsed
 * first. getEmptyFormXml and getExternalIssue share form field ids to create issues, and
 * getSessionValue renders one issue as an XML form.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTrackEngine extends AbstractIssueReport {

    /**
     * Every request goes through this client with a path relative to the server URL given at
     * construction, for example "admin/projects?..." or "issues/...", and the raw JSON text comes
     * back; the methods here treat a null or empty reply as a failed call.
     */
    public final JiraRestClient client;
    /**
     * Raw server ids of the projects kept by the last fetchProjects call, in the "prefix-number"
     * string form the server returns; loadFilterBundles walks this vector, so it holds only what
     * the most recent listing retained.
     */
    private Vector projectIds2;

    /**
     * The three filter vectors come from ";"-separated setting strings split once in the
     * constructor; an empty project vector means every project is kept, while session attributes
     * can override any of them per call.
     */
    private final Vector filterProjectKeys;
    private final Vector filterIssueTypes;
    private final Vector filterStatuses;
    private final String customFilter;

    /**
     * These static maps hold, per raw project id string, the value lists read from the server;
     * being static they are shared by all engines, and loadFilterBundles replaces all five maps at
     * once, so readers see only the last load.
     */
    private static HashMap typesByProject;
    private static HashMap allStatusesByProject;
    /**
     * The open and closed lists come from one state bundle, split by fetchStatusValues on name
     * prefixes; allStatusesByProject holds the open values followed by the closed ones.
     */
    private static HashMap openStatusesByProject;
    private static HashMap closedStatusesByProject;
    private static HashMap prioritiesByProject;

    /**
     * Both prefixes start at -1 and are set by the first successful parseProjectId or parseIssueId
     * call, then never change; the build methods and the map keys in fetchIssues concatenate them
     * with the numeric part.
     */
    private int projectDbId = -1;
    private int issueDbId = -1;

    /**
     * Picks the credentials before delegating: when the connector uses the user's login
     * credentials and a login name exists, the login name is used unless user-based third-party
     * settings are enabled with a non-blank stored username, in which case the connector's
     * configured username is used; every other case uses the configured username. The password
     * follows the same rule against loginPassword and getPassword.
     */
    public YouTrackEngine(int connectorId) {
        this(connectorId,
            AppContext.bugTrackingPropsAlt.urlXmlRpcServer[connectorId],
            ((AppContext.bugTrackingPropsAlt.authentication[connectorId].equals("User's login credentials (XStudio or LDAP/Active Directory)")) && (AppContext.loginUsername != null)) ? (
            (AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[connectorId] && (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorId] != null) && (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorId].trim().length() > 0)) ? AppContext.bugTrackingPropsAlt.username[connectorId] : AppContext.loginUsername) : AppContext.bugTrackingPropsAlt.username[connectorId],
            ((AppContext.bugTrackingPropsAlt.authentication[connectorId].equals("User's login credentials (XStudio or LDAP/Active Directory)")) && (AppContext.loginPassword != null)) ? (
            (AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[connectorId] && (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorId] != null) && (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorId].trim().length() > 0)) ? AppContext.bugTrackingPropsAlt.getPassword(connectorId) : AppContext.loginPassword) : AppContext.bugTrackingPropsAlt.getPassword(connectorId),
            AppContext.bugTrackingPropsAlt.filterProjects[connectorId], AppContext.bugTrackingPropsAlt.filterStatus[connectorId],
            AppContext.bugTrackingPropsAlt.filterIssueTypes[connectorId], AppContext.bugTrackingPropsAlt.filterCustomArgument[connectorId]);
    }

    public YouTrackEngine(int connectorId, String url, String username, String password,
        String filterProjectKeyList, String filterStatusList, String filterTypeList, String customFilter
    ) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the Bug-Tracking YouTrack REST engine " + url + "...");

        // refreshCount holds the connector index; later code uses it to index the per-connector
        // settings arrays (filterIssueTypes, filterStatus, urlPattern) again, so it must stay
        // equal to connectorId.
        this.refreshCount = connectorId;

        // Each list is split on ";", so "Bug;Feature" becomes a vector of "Bug" and "Feature";
        // only the customFilter string is kept whole and appended to queries as it is.
        filterProjectKeys = CConversionUtils.delimitedStringToStringVector(filterProjectKeyList, ";");
        filterIssueTypes = CConversionUtils.delimitedStringToStringVector(filterTypeList, ";");
        filterStatuses = CConversionUtils.delimitedStringToStringVector(filterStatusList, ";");
        this.customFilter = customFilter;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> url                           = " + url + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> username                      = " + username + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterProjectKeyVector = " + filterProjectKeys + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterTypeVector       = " + filterIssueTypes + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterStatusVector     = " + filterStatuses + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "If running from the REST API server, the filters can be overwritten on the fly");

        // The client is created last and is final, so an engine always talks to the URL and
        // account chosen here; filters can change per session but credentials cannot.
        client = new JiraRestClient(connectorId, url, username, password);
    }

    /**
     * Reports OK only when the project listing succeeds and keeps at least one project; a filter
     * that matches no project therefore also yields the invalid-connection warning.
     */
    public short checkConnection() {
        try {
            // This call does not reload the filter bundles, and it replaces the projectIds table
            // other methods search, so running a check also refreshes the cached project list.
            projectIds = loadProjects(false);
            if ((projectIds != null) && (projectIds.size() != 0)) {
                return DatabaseSetup.STATUS_OK;
            } else {
                DatabaseSetup.reportConfigError(AppContext.localization.getTerm("error.title.Sql_error"), AppContext.localization.getTerm("error.content._Invalid_connection"), AppContext.localization.getTerm("error.resolution.Check_your_connection_settings"));
                return DatabaseSetup.STATUS_WARNING;
            }
        } catch (Throwable t) {
            // Any Throwable, including errors, is printed and turned into a warning status rather
            // than passed on to the caller.
            t.printStackTrace();
        }
        return DatabaseSetup.STATUS_WARNING;
    }

    /**
     * Project listing without a session, so only the constructor's project filter applies.
     */
    private synchronized Hashtable loadProjects(boolean forceRefresh) {
        return fetchProjects((HttpSession) null, forceRefresh);
    }

    /**
     * Retrieves the projects matching the project filter.
     *
     * @param session
     * @param forceRefresh also reload the type, status and priority values of the projects
     * @return the projects by project id, or null on error
     */
    private synchronized Hashtable fetchProjects(HttpSession session, boolean forceRefresh) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting all projects...");
        // The result maps the numeric part of each project id (as an Integer) to its ProjectInfo;
        // callers store it in projectIds and look up issues by the same number.
        Hashtable projectInfoByProjectId = new Hashtable();
        // Works on a copy so the constructor's filter is never changed here; with no session this
        // copy is used as it is.
        Vector filterProjectKeyVector = new Vector(filterProjectKeys);

        // overwrite the filter if this is called from the remote REST API
        String projectKeyStr;
        // A non-blank "thirdparty.bugtracking.filter.projects" attribute replaces the filter for
        // this call, for example "WEB;API" keeps only those short names; a blank or missing
        // attribute falls back to the constructor's list.
        if (session != null) {
            projectKeyStr = (String) session.getAttribute("thirdparty.bugtracking.filter.projects");
            if ((projectKeyStr != null) && (projectKeyStr.trim().length() > 0)) {
                filterProjectKeyVector = CConversionUtils.delimitedStringToStringVector(projectKeyStr, ";");
            } else {
                filterProjectKeyVector = filterProjectKeys;
            }
        }

        // collect the raw ids of the retained projects
        projectIds2 = new Vector();

        // projectIds2 has just been emptied, so after a failed request it holds only the ids added
        // before the failure.
        try {
            // Only id, name and shortName are requested; the filter is matched against shortName
            // while the stored name is the display name.
            String jsonContent = client.get("admin/projects?fields=id,name,shortName");
            if ((jsonContent == null) || (jsonContent.length() == 0)) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONArray root = new JSONArray(jsonContent);
            if (root != null) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + root.length() + " projects to retrieve");
                for (int i = 0; i < root.length(); i++) {
                    JSONObject defectTreeChild = (JSONObject) root.get(i);
                    String projectId = defectTreeChild.getString("id");
                    // The first project parsed sets projectDbId; an id without a dash, or with a
                    // non-numeric part, yields -1 as the table key.
                    int projectIdInt = parseProjectId(projectId);
                    String projectKey = defectTreeChild.getString("shortName");
                    String projectName = defectTreeChild.getString("name");
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "- - - PROJECT key=" + projectKey + "   id=" + projectIdInt + "   name=" + projectName);
                    // An empty filter keeps every project; otherwise the short name must match an
                    // entry exactly, case included.
                    if (filterProjectKeyVector.contains(projectKey) || (filterProjectKeyVector.isEmpty())) {
                        // The stored name has forbidden characters replaced, and that altered name
                        // is what fetchIssues later receives and matches with findProjectId.
                        projectInfoByProjectId.put(projectIdInt,
                            new ProjectInfo(projectKey, CTextUtils.replaceForbiddenCharacters(projectName),
                                projectIdInt));
                        projectIds2.add(projectId);
                    }
                }
            }
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get project list: " + e);
            // Any parse or network error discards the whole listing and returns null, so callers
            // must check for null as well as for an empty table.
            return null;
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "ProjectIdVector = " + projectIds2);

        // The bundle load needs projectIds2 filled by the loop above, so it can only run after the
        // listing succeeds.
        if (forceRefresh) {
            loadFilterBundles();
        }

        return projectInfoByProjectId;
    }

    /**
     * Refreshes all projects and their issues.
     */
    @Override
    public void refreshIssues() {
        // Runs a full refresh with no session, which means the filters come from the connector
        // settings.
        refreshWithSession(null);
    }

    /**
     * Retrieves all projects and their issues.
     *
     * @param session
     */
    public void refreshWithSession(HttpSession session) {
        // Always forces a refresh, so the issues are read with the full list of states.
        refreshAll(session, true);
    }

    /**
     * Retrieves all projects and their issues.
     *
     * @param session
     * @param forceRefresh
     */
    public void refreshAll(HttpSession session, boolean forceRefresh) {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all YouTrack issues (" + forceRefresh + ")...");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        // The listing always reloads the filter bundles, whatever forceRefresh says; forceRefresh
        // only changes which states fetchIssues filters on.
        projectIds = fetchProjects(session, true);
        // The issue cache is replaced before any project is fetched, so if the listing fails the
        // cache ends up empty rather than stale.
        issuesByProject = new Hashtable();
        if ((projectIds != null) && (projectIds.size() > 0)) {
            // select the issues matching the filters
            for (Enumeration e = projectIds.keys(); e.hasMoreElements(); ) {
                int projectId = (Integer) e.nextElement();
                String projectName = ((ProjectInfo) projectIds.get(projectId)).name;

                // get all bugs associated with the selected project
                Hashtable values = fetchIssues(session, projectName, forceRefresh);
                // Keys are the project number as a string, for example "12", while the projectIds
                // table uses Integer keys; every reader converts with "" + projectId.
                issuesByProject.put("" + projectId, values);
            }
        }
    }

    /**
     * Refreshes the cached issues of a single project.
     *
     * @param projectName
     */
    public void refreshContainer(String projectName) {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all YouTrack issues in container " + projectName + "...");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        // Refreshes one project with no session and a forced refresh; the project must already be
        // in projectIds, because findProjectId returns -1 otherwise and the issues are then stored
        // under "-1".
        Hashtable values = getIssuesForProject(projectName);
        int projectId = findProjectId(projectName);
        issuesByProject.put("" + projectId, values);
    }

    /**
     * Returns all issues associated with the specified project.
     *
     * @param projectName
     * @return
     */
    @Override
    public synchronized Hashtable getIssuesForProject(String projectName) {
        // Delegates without a session, so the connector's own filter settings apply.
        return fetchIssues((HttpSession) null, projectName);
    }

    @Override
    public synchronized Hashtable fetchIssues(HttpSession session, String projectName) {
        // Defaults to a forced refresh, which queries with the full state list instead of
        // excluding closed states.
        return fetchIssues(session, projectName, true);
    }

    /**
     * Retrieves the issues of a project, page by page, applying the type, status and custom filters.
     *
     * @param session
     * @param projectName
     * @param forceRefresh
     * @return the issues by issue id
     */
    public synchronized Hashtable fetchIssues(HttpSession session, String projectName, boolean forceRefresh) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all YOUTRACK issues in project " + projectName + "...");
        Hashtable issuesOut = new Hashtable();

        String typeFilterQuery = "";
        String statusFilterQuery = "";

        // Rebuilds the raw server id, for example projectDbId 0 and project number 5 give "0-5",
        // which is the key loadFilterBundles used for the static value maps.
        String projectId = projectDbId + "-" + findProjectId(projectName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId=" + projectId);

        // With a session, a non-blank issue-type or status attribute overrides the constructor
        // filter for this call; without one, the connector settings are read again through
        // refreshCount.
        if (session != null) {
            String t = (String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes");
            if ((t != null) && (t.trim().length() > 0)) {
                typeFilterQuery = buildTypeQuery((Vector) YouTrackEngine.typesByProject.get(projectId), CConversionUtils.delimitedStringToStringVector(t, ";"));
            } else {
                typeFilterQuery = buildTypeQuery((Vector) YouTrackEngine.typesByProject.get(projectId), filterIssueTypes);
            }
            String s = (String) session.getAttribute("thirdparty.bugtracking.filter.status");
            if ((s != null) && (s.trim().length() > 0)) {
                // With forceRefresh every state is valid and buildStateQuery adds no default
                // exclusion; otherwise only open states are valid and, with no state selected, the
                // closed states are excluded, for example "State: -Fixed, -Duplicate".
                if (forceRefresh) {
                    statusFilterQuery = buildStateQuery((Vector) YouTrackEngine.allStatusesByProject.get(projectId), CConversionUtils.delimitedStringToStringVector(s, ";"), (Vector) YouTrackEngine.closedStatusesByProject.get(projectId), forceRefresh);
                } else {
                    statusFilterQuery = buildStateQuery((Vector) YouTrackEngine.openStatusesByProject.get(projectId), CConversionUtils.delimitedStringToStringVector(s, ";"), (Vector) YouTrackEngine.closedStatusesByProject.get(projectId), forceRefresh);
                }
            } else {
                if (forceRefresh) {
                    statusFilterQuery = buildStateQuery((Vector) YouTrackEngine.allStatusesByProject.get(projectId), filterStatuses, (Vector) YouTrackEngine.closedStatusesByProject.get(projectId), forceRefresh);
                } else {
                    statusFilterQuery = buildStateQuery((Vector) YouTrackEngine.openStatusesByProject.get(projectId), filterStatuses, (Vector) YouTrackEngine.closedStatusesByProject.get(projectId), forceRefresh);
                }
            }
        } else {
            // This branch reads the filter settings straight from the connector configuration
            // rather than from the vectors captured by the constructor.
            Vector p = CConversionUtils.delimitedStringToStringVector(AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount], ";");
            typeFilterQuery = buildTypeQuery((Vector) YouTrackEngine.typesByProject.get(projectId), p);
            Vector p1 = CConversionUtils.delimitedStringToStringVector(AppContext.bugTrackingPropsAlt.filterStatus[refreshCount], ";");
            if (forceRefresh) {
                statusFilterQuery = buildStateQuery((Vector) YouTrackEngine.allStatusesByProject.get(projectId), p1, (Vector) YouTrackEngine.closedStatusesByProject.get(projectId), forceRefresh);
            } else {
                statusFilterQuery = buildStateQuery((Vector) YouTrackEngine.openStatusesByProject.get(projectId), p1, (Vector) YouTrackEngine.closedStatusesByProject.get(projectId), forceRefresh);
            }
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "final typeFilterQuery   = " + typeFilterQuery);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "final statusFilterQuery = " + statusFilterQuery);

        // Names with a space are wrapped in braces for the YouTrack query, so "Mobile App" becomes
        // "project: {Mobile App}" while "Web" stays "project: Web".
        String encodedProjectIdStr = projectName.indexOf(" ") >= 0
            ? "project: {" + projectName + "}"
            : "project: " + projectName;

        String encodedTypeFilterQuery = typeFilterQuery;
        String encodedStatusFilterQuery = statusFilterQuery;

        // startIndex is the $skip offset and page only feeds the log; both advance by one page of
        // 1000 per loop.
        int page = 1;
        int startIndex = 0;
        boolean hasMoreItems = false;
        do {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving issues (page=" + page + " startIndex=" + startIndex + ")...");
            // $top caps each page at 1000 issues; a full page is the only signal that another page
            // may follow.
            String chunkFilter = "&$skip=" + startIndex + "&$top=1000";

            try {
                // The fields list asks for the reporter name and for each custom field its name
                // plus value names; each query part is escaped on its own and joined with " and ",
                // so an empty type, state or custom filter adds nothing.
                String url = "issues" + "?fields=id,idReadable,reporter(name),summary,description,customFields(projectCustomField(field(id,name)),value(localizedName,name))"
                    + chunkFilter + "&query=" + CTextUtils.escapeURIString(encodedProjectIdStr)
                    + ((encodedTypeFilterQuery.trim().length() > 0) ? CTextUtils.escapeURIString(" and " + encodedTypeFilterQuery) : "")
                    + ((encodedStatusFilterQuery.trim().length() > 0) ? CTextUtils.escapeURIString(" and " + encodedStatusFilterQuery) : "")
                    + ((customFilter.trim().length() > 0) ? CTextUtils.escapeURIString(" and " + customFilter) : "")
                    ;
                String jsonContent = client.get(url);
                if ((jsonContent == null) || (jsonContent.length() == 0)) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                    // An empty reply ends the read with a new empty table, even when earlier pages
                    // had already been collected.
                    return new Hashtable();
                }
                JSONArray root = new JSONArray(jsonContent);
                if (root != null) {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + root.length() + " issues to retrieve");
                    // An empty page returns what was gathered so far; this stops the loop when the
                    // total is an exact multiple of 1000.
                    if (root.length() == 0) {
                        return issuesOut;
                    }
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject defectTreeChild = (JSONObject) root.get(i);
                        String issueKey = defectTreeChild.getString("idReadable");
                        String issueId = defectTreeChild.getString("id");
                        // The numeric part of the id becomes the table key, so an unparsable id is
                        // stored under -1 and later such issues overwrite each other.
                        int issueIdInt = parseIssueId(issueId);
                        String description;
                        String summary = defectTreeChild.getString("summary");
                        description = "";
                        try {
                            // A missing description keeps the empty string, as the exception is
                            // ignored on purpose.
                            description = defectTreeChild.getString("description");
                        } catch (JSONException e) {
                        }
                        // A missing reporter leaves "[Unknown]" and logs a warning; the issue is
                        // still recorded.
                        String reporterStr = "[Unknown]";
                        try {
                            JSONObject o = defectTreeChild.getJSONObject("reporter");
                            reporterStr = o.getString("name");
                        } catch (JSONException e) {
                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get reporter value! " + e.getMessage());
                        }

                        String typeStr = "Undefined";
                        int typeFlag = 0;
                        String stateStr = "Undefined";
                        int stateFlag = 0;
                        String assigneeStr = "Unassigned";
                        int assigneeFlag = 0;
                        String priorityStr = "Undefined";
                        int priorityFlag = 0;
                        // Each field is matched by name ignoring case, and the loop stops once all
                        // four flags are set; a flag is set before the value is read, so a field
                        // whose value cannot be read keeps its default, such as "Undefined", and
                        // is not looked at again.
                        JSONArray fields = defectTreeChild.getJSONArray("customFields");
                        // stop as soon as the four interesting fields have been seen
                        for (int j = 0; (j < fields.length()) && ((typeFlag == 0) || (stateFlag == 0) || (assigneeFlag == 0) || (priorityFlag == 0)); j++) {
                            JSONObject defectTreeNode = (JSONObject) fields.get(j);
                            try {
                                // Errors reading a field's name are logged at a lower level and
                                // the loop moves on to the next field.
                                JSONObject projectCustomField = (JSONObject) defectTreeNode.get("projectCustomField");
                                JSONObject field = projectCustomField.getJSONObject("field");
                                String fieldName = field.getString("name");
                                if (fieldName.equalsIgnoreCase("Priority") || fieldName.equalsIgnoreCase("Type") || fieldName.equalsIgnoreCase("State") || fieldName.equalsIgnoreCase("Assignee")) {
                                    try {
                                        if (fieldName.equalsIgnoreCase("Priority")) {
                                            priorityFlag = 1;
                                            JSONObject valueObj = null;
                                            try {
                                                // A null or non-object value fails the cast, and
                                                // continue moves on to the next field with the
                                                // default still in place.
                                                valueObj = (JSONObject) defectTreeNode.get("value");
                                            } catch (Exception e) {
                                                continue;
                                            }
                                            priorityStr = valueObj.getString("name");
                                        } else if (fieldName.equalsIgnoreCase("Type")) {
                                            typeFlag = 1;
                                            JSONObject valueObj = null;
                                            try {
                                                valueObj = (JSONObject) defectTreeNode.get("value");
                                            } catch (Exception e) {
                                                continue;
                                            }
                                            typeStr = valueObj.getString("name");
                                        } else if (fieldName.equalsIgnoreCase("State")) {
                                            stateFlag = 1;
                                            JSONObject valueObj = null;
                                            try {
                                                valueObj = (JSONObject) defectTreeNode.get("value");
                                            } catch (Exception e) {
                                                continue;
                                            }
                                            stateStr = valueObj.getString("name");
                                        } else if (fieldName.equalsIgnoreCase("Assignee")) {
                                            assigneeFlag = 1;
                                            // Assignee may come back as an array or a single
                                            // object; for an array only the first name is taken,
                                            // and an empty array keeps "Unassigned".
                                            Object o = defectTreeNode.get("value");
                                            if (o instanceof JSONArray) {
                                                JSONArray arr = (JSONArray) o;
                                                if (arr.length() > 0) {
                                                    JSONObject objValue = arr.getJSONObject(0);
                                                    assigneeStr = objValue.getString("name");
                                                }
                                            } else if (o instanceof JSONObject) {
                                                JSONObject objValue = (JSONObject) o;
                                                assigneeStr = objValue.getString("name");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get a non-null value on a custom field! " + e.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get some information during parsing of the issue's custom fields (this may be normal)! " + e.getMessage());
                            }
                        }

                        // Severity is always "-" with its weight from getMediumWeight, while state
                        // and priority weights come from getStatusWeight and getHighWeight, for
                        // example "In Progress" gives 30 and "Major" gives 10.
                        IssueRecord issue = new IssueRecord(
                            issueKey,
                            issueIdInt,
                            summary,
                            description,
                            reporterStr,
                            assigneeStr,
                            getStatusWeight(stateStr), stateStr, getMediumWeight("-"), "-", getHighWeight(priorityStr), priorityStr,
                            "-",
                            projectName
                        );
                        issuesOut.put(issueIdInt, issue);
                    }
                }
                // test whether we have reached the end of the record pagination
                hasMoreItems = root.length() >= 1000;
                // A page of exactly 1000 issues asks for the next one: 2300 issues are read at
                // skip 0, 1000 and 2000, and the third page of 300 ends the loop.
                if (hasMoreItems) {
                    startIndex += 1000;
                    page++;
                }
            } catch (Exception e) {
                // Any failure ends paging and keeps the issues already read; the dialog appears
                // only when a display is available, so server runs only log.
                hasMoreItems = false;
                CTraceUtils.trace((short) 1,
                    AppContext.logLevel,
                    true,
                    "[sql query eng ]  ",
                    "Error while retrieving bugs (page=" + page + " startIndex=" + startIndex + ")..."
                );
                e.printStackTrace();
                if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(
                    null,
                    "<html><body>An error has been detected while retrieving some bugs from the YouTrack server<br/>A network failure has occured</body></html>",
                    "Connection Error",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        } while (hasMoreItems);

        return issuesOut;
    }

    /**
     * Appends the JSON tree of the accessible projects and their issues to the given buffer.
     *
     * @param session
     * @param folderId
     * @param rootId
     * @param databaseMySQLUniqueKey
     * @param tree
     * @param saveInProgress the test id arrays by issue id
     */
    @Override
    public void writeReport(HttpSession session, int folderId, short rootId, String databaseMySQLUniqueKey, StringBuffer tree, HashMap saveInProgress) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting defect tree (API)...");
        // ready is set before the refresh and passed as forceRefresh, so the tree is built from a
        // full read with every state allowed.
        ready = true;

        Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, folderId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);

        refreshAll(session, ready);

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Projects actually accessible      : " + projectIds);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Project Issues actually accessible: " + issuesByProject);

        // select only the issues we are interested in
        if ((projectIds != null) && (projectIds.size() > 0)) {
            // firstProjectInsertion is really "a project was already written" and controls the
            // comma between project nodes; a null access-rights vector writes every project,
            // otherwise projects whose number is not in it are skipped.
            boolean firstProjectInsertion = false;

            // iterate over the projects sorted by value
            for (Iterator iterator = CUtils.sortMapByValue(projectIds).entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                int projectId = (Integer) entry.getKey();
                ProjectInfo project = (ProjectInfo) entry.getValue();

                // if this user doesn't have access to this project do not write the project node
                if ((connectorFolderAccessRights != null) && !connectorFolderAccessRights.contains(projectId)) {
                    continue;
                }

                if (firstProjectInsertion) {
                    tree.append(",");
                } else {
                    firstProjectInsertion = true;
                }
                tree.append("{\"type\":\"fl\",");
                tree.append("\"cId\":" + rootId + ",");
                tree.append("\"cIndex\":" + folderId + ",");
                tree.append("\"id\":" + projectId + ",");
                tree.append("\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(project.name)) + "\",");
                tree.append("\"key\":\"" + CTextUtils.escapeJsonValue(project.key) + "\",");
                tree.append("\"childs\":[");

                // process the issues related to this project
                Hashtable issues = (Hashtable) issuesByProject.get("" + projectId);
                if (issues != null) {
                    // Issue ids are sorted ascending and written from the highest down, so the
                    // newest numbers come first in each project's childs array.
                    Integer[] idArray = (Integer[]) issues.keySet().toArray(new Integer[0]);
                    Arrays.sort(idArray);

                    for (int j = (idArray.length - 1); j >= 0; j--) {
                        IssueRecord issue = (IssueRecord) issues.get(idArray[j]);
                        // saveInProgress is looked up with the issue number boxed as an Integer;
                        // issues without an entry get an empty "T" array.
                        CIdArrayDescriptor testsSetArrayDescriptor = (CIdArrayDescriptor) saveInProgress.get(issue.id);
                        String s = (testsSetArrayDescriptor == null) ? "[]" : testsSetArrayDescriptor.idArray.toString();

                        tree.append("{\"type\":\"d\","
                            + "\"cId\":" + rootId + ","
                            + "\"cIndex\":" + folderId + ","
                            + "\"id\":" + issue.id + ","
                            + "\"key\":\"" + CTextUtils.escapeJsonValue(issue.key) + "\","
                            + "\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(issue.name)) + "\","
                            + "\"status\":\"" + issue.status + "\","
                            + "\"statusStr\":\"" + CTextUtils.escapeJsonValue(issue.statusName) + "\","
                            + "\"severity\":\"" + issue.severity + "\","
                            + "\"severityStr\":\"" + CTextUtils.escapeJsonValue(issue.severityName) + "\","
                            + "\"priority\":\"" + issue.priority + "\","
                            + "\"priorityStr\":\"" + CTextUtils.escapeJsonValue(issue.priorityName) + "\","
                            + "\"nbD\":" + 1 + ","
                            + "\"T\":" + s
                            + "}");
                        if (j > 0) {
                            tree.append(",");
                        }
                    }
                    // Removes a trailing comma if one is present; when a project has no issues the
                    // buffer ends with "[" and is left as it is.
                    if (tree.charAt(tree.length() - 1) == ',') {
                        tree.deleteCharAt(tree.length() - 1);
                    }
                }
                tree.append("]}");
            }
        }
    }

    /**
     * Returns the readable key of the specified issue.
     *
     * @param issueIdInt
     * @return
     */
    @Override
    public String getIssueTitle(int issueIdInt) {
        // An empty or missing cache triggers a full refresh, so the first lookup may do a network
        // read.
        if ((issuesByProject == null) || (issuesByProject.size() == 0)) {
            refreshIssues();
        }
        // Searches every cached project; a project present in projectIds but absent from the cache
        // would give a null table here.
        for (Enumeration k = projectIds.keys(); k.hasMoreElements(); ) {
            int projectId = (Integer) k.nextElement();
            Hashtable values = (Hashtable) issuesByProject.get("" + projectId);
            if (values.containsKey(issueIdInt)) {
                IssueRecord values2 = (IssueRecord) values.get(issueIdInt);
                // Returns the readable key such as "WEB-17", "" when the entry is null, and "not
                // found" when no project holds the number.
                return (values2 != null) ? values2.key : "";
            }
        }
        return "not found";
    }

    /**
     * Returns the list of projects in XML format.
     *
     * @return
     */
    @Override
    public String getTitle() {
        StringBuffer out = new StringBuffer();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");
        // Lists the projects without reloading bundles, and each name attribute is the escaped
        // ProjectInfo string.
        Hashtable values = loadProjects(false);
        for (Enumeration k = values.keys(); k.hasMoreElements(); ) {
            int projectId = (Integer) k.nextElement();
            out.append("<project id=\"" + projectId + "\" name=\""
                + CTextUtils.escapeAttributeString(((ProjectInfo) values.get(projectId)).toString())
                + "\"" + "/>");
        }
        out.append("</list>");
        return out.toString();
    }

    /**
     * Returns the projects, testing the connection first if none are loaded.
     *
     * @return
     */
    @Override
    public Hashtable getProjectIssues() {
        // Tests the connection only when no projects are cached; the returned table is the shared
        // projectIds, not a copy.
        if ((projectIds == null) || (projectIds.size() == 0)) {
            checkConnection();
        }
        return projectIds;
    }

    /**
     * Returns the issue information in XML.
     *
     * @param session
     * @param issueInternalId
     * @return
     */
    @Override
    public String getSessionValue(HttpSession session, String issueInternalId) {
        StringBuffer out = new StringBuffer();
        try {
            String jsonContent;
            // Turns the internal number back into the server id with the learned issue prefix, for
            // example prefix 2 and 17 give "2-17"; before any issue id has been parsed the prefix
            // is still -1.
            String issueId = buildIssueId(Integer.parseInt(issueInternalId));
            jsonContent = client.get("issues/" + issueId + "?fields=id,idReadable,reporter(name),summary,description,customFields(projectCustomField(field(id,name)),value(localizedName,name))");
            if ((jsonContent == null) || (jsonContent.length() == 0)) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONObject issuesNode = new JSONObject(jsonContent);
            String issueKey = issuesNode.getString("idReadable");
            // Parsing the returned id may set issueDbId if it was still unset.
            issueId = issuesNode.getString("id");
            int issueIdInt = parseIssueId(issueId);
            String description;
            String summary = issuesNode.getString("summary");
            description = "";
            try {
                description = issuesNode.getString("description");
            } catch (JSONException e) {
            }
            String reporterStr = "Undefined";
            try {
                JSONObject o = issuesNode.getJSONObject("reporter");
                reporterStr = o.getString("name");
            } catch (JSONException e2) {
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get reporter value! " + e2.getMessage());
            }

            String typeStr = "Undefined";
            int typeFlag = 0;
            String stateStr = "Undefined";
            int stateFlag = 0;
            String assigneeStr = "Unassigned";
            int assigneeFlag = 0;
            String priorityStr = "Undefined";
            int priorityFlag = 0;
            // Same four-field scan as in fetchIssues, but here Assignee must be an array: a single
            // object fails the cast and is caught by the outer handler, leaving "Unassigned".
            JSONArray fields = issuesNode.getJSONArray("customFields");
            for (int i = 0; (i < fields.length()) && ((typeFlag == 0) || (stateFlag == 0) || (assigneeFlag == 0) || (priorityFlag == 0)); i++) {
                JSONObject defectTreeNode = (JSONObject) fields.get(i);
                try {
                    JSONObject projectCustomField = (JSONObject) defectTreeNode.get("projectCustomField");
                    JSONObject field = projectCustomField.getJSONObject("field");
                    String fieldName = field.getString("name");
                    if (fieldName.equalsIgnoreCase("Priority") || fieldName.equalsIgnoreCase("Type") || fieldName.equalsIgnoreCase("State") || fieldName.equalsIgnoreCase("Assignee")) {
                        try {
                            if (fieldName.equalsIgnoreCase("Priority")) {
                                priorityFlag = 1;
                                JSONObject valueObj = (JSONObject) defectTreeNode.get("value");
                                priorityStr = valueObj.getString("name");
                            } else if (fieldName.equalsIgnoreCase("Type")) {
                                typeFlag = 1;
                                JSONObject valueObj = (JSONObject) defectTreeNode.get("value");
                                typeStr = valueObj.getString("name");
                            } else if (fieldName.equalsIgnoreCase("State")) {
                                stateFlag = 1;
                                JSONObject valueObj = (JSONObject) defectTreeNode.get("value");
                                stateStr = valueObj.getString("name");
                            } else if (fieldName.equalsIgnoreCase("Assignee")) {
                                assigneeFlag = 1;
                                JSONArray arr = (JSONArray) defectTreeNode.get("value");
                                if (arr.length() > 0) {
                                    JSONObject objValue = arr.getJSONObject(0);
                                    assigneeStr = objValue.getString("name");
                                }
                            }
                        } catch (JSONException e2) {
                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get a non-null value on a custom field! " + e2.getMessage());
                        }
                    }
                } catch (Exception e) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get some information during parsing of the issue's custom fields (this may be normal)! " + e.getMessage());
                }
            }

            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
            out.append("<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + issueKey + "\" readOnly=\"true\"/>");
            // The readable key replaces every "bug_id" in the connector's URL pattern, which is
            // treated as a regular expression by replaceAll.
            out.append("<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(
                AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replaceAll("bug_id", issueKey)) + "\" readOnly=\"true\"/>");
            // Only the key and link are always written; the type, people, priority, status,
            // summary and description items appear only when AppContext.acceptsCode(808) is true.
            if (AppContext.acceptsCode(808)) {
                out.append("<formItem type=\"string\"   id=\"100\"  name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"" + CTextUtils.escapeAttributeString(typeStr) + "\" readOnly=\"true\"/>");
                out.append("<formItem type=\"string\"   id=\"3\"  name=\"" + AppContext.localization.getTerm("label.Reporter") + "\" value=\"" + CTextUtils.escapeAttributeString(reporterStr) + "\" readOnly=\"true\"/>");
                out.append("<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(assigneeStr) + "\" readOnly=\"true\"/>");
                out.append("<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(priorityStr) + "\" readOnly=\"true\"/>");
                out.append("<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(stateStr) + "\" readOnly=\"true\"/>");
                out.append("<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm("label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString(summary) + "\" readOnly=\"true\"/>");
                out.append("<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
                // A missing description, or one equal to the text "null", gives an empty CDATA
                // block; otherwise it is formatted and escaped for CDATA.
                out.append(
                    "<![CDATA["
                    + ((description == null || description.equals("null")) ? "" : CTextUtils.escapeStringForCDATA(
                        DescriptionFormatter.format((short) 15, description)
                    ))
                    + "]]>"
                );
                out.append("</formItem>");
            }

            out.append("</form>");
        } catch (Exception e) {
            // On failure the buffer is returned as far as it was written, which may be empty or an
            // unclosed form; only an empty reply gives null.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving bug details...");
            if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(
                null,
                "<html><body>An error has been detected while retrieving some bugs from the YouTrack server<br/>A network failure has occured</body></html>",
                "Connection Error",
                JOptionPane.INFORMATION_MESSAGE
            );
        }

        return out.toString();
    }

    /**
     * Searches the cached issues of the accessible projects for the given defect.
     *
     * @param session
     * @param folderId
     * @param defectId
     * @return the defect descriptor, or null if not found
     */
    @Override
    public CDefectDescriptor getDefectDescriptor(HttpSession session, int folderId, int defectId) {
        // Projects are searched in this order: those in the access rights list (none when it is
        // empty), with no list the cached projects, otherwise everything after a full refresh.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getIssueDetailsFromId_API(" + defectId + ")");

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Projects actually accessible: " + projectIds);
        if ((issuesByProject != null) && (issuesByProject.size() > 0)) {
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: size=" + issuesByProject.size());
        } else {
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: " + issuesByProject);
        }

        Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, folderId);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);

        // This local vector hides the projectIds field, which is still reached through
        // this.projectIds below.
        Vector projectIds = new Vector();
        if (connectorFolderAccessRights != null) {
            // search only the projects the user has access to
            projectIds = new Vector(connectorFolderAccessRights);
        } else {
            if ((this.projectIds != null) && (this.projectIds.size() > 0)) {
                // search all known projects
                projectIds = new Vector(this.projectIds.keySet());
            } else if ((this.projectIds == null) || (this.projectIds.size() == 0)) {
                // reload the projects and their issues first
                refreshIssues();
                projectIds = new Vector(this.projectIds.keySet());
            }
        }

        for (int i = 0; i < projectIds.size(); i++) {
            int projectId = (Integer) projectIds.get(i);
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] searching in project " + projectId);
            // A project with no cached issues is loaded once through loadProjectIssues before the
            // search continues.
            Hashtable issues = (Hashtable) issuesByProject.get("" + projectId);
            if (issues == null) {
                loadProjectIssues(session, projectId);
                issues = (Hashtable) issuesByProject.get("" + projectId);
            }
            if (issues != null) {
                Integer[] idArray = (Integer[]) issues.keySet().toArray(new Integer[0]);
                for (int j = 0; j < idArray.length; j++) {
                    IssueRecord issue = (IssueRecord) issues.get(idArray[j]);
                    // Issues are matched by number with a scan over each project table, and the
                    // first match wins.
                    if (issue.id == defectId) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "bug details found for " + issue.id);
                        // The descriptor carries the project number where the issue was found and
                        // a link with the escaped key put in place of "bug_id" by a plain text
                        // replace.
                        return new CDefectDescriptor(
                            issue.id,
                            issue.key,
                            issue.name,
                            issue.status,
                            issue.severity,
                            issue.priority,
                            projectId,
                           "",
                            AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replace("bug_id", CTextUtils.escapeURLString(issue.key))
                        );
                    }
                }
            }
        }
        return null;
    }

    /**
     * Refreshes all issues.
     */
    @Override
    public void disconnect() {
        // Disconnecting triggers a full refresh without a session, reloading projects, bundles and
        // issues.
        refreshIssues();
    }

    /**
     * Returns the resolution names known for YouTrack issues.
     *
     * @return
     */
    @Override
    public Vector getClosedStatuses() {
        // Initial capacity 7 and eight names added; the Vector grows, so all eight are returned.
        Vector out = new Vector(7);
        out.add("Unresolved");
        out.add("Fixed");
        out.add("Won't fix");
        out.add("Duplicate");
        out.add("Incomplete");
        out.add("Obsolete");
        out.add("Can't reproduce");
        out.add("Termin\u00e9");
        return out;
    }

    /**
     * Returns the XML form used to create an issue in the given project.
     *
     * @param projectName
     * @return the form, or null if the project is unknown
     */
    @Override
    public String getEmptyFormXml(String projectName) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting create issue form...");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "container=" + projectName);
        int projectId = findProjectId(projectName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId=" + projectId);
        // An unknown project name gives -1 and null; a known one needs the static maps already
        // filled for its raw id "prefix-number".
        if (projectId >= 0) {
            StringBuffer out = new StringBuffer();
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            out.append("<form>");
            out.append("<formItem type=\"string_choice\"  id=\"50\" name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"\" readOnly=\"false\">");
            // Type, priority and open-state choices come from the bundle maps, in server order,
            // and closed states are not offered.
            for (Iterator iterator = ((Vector) YouTrackEngine.typesByProject.get(projectDbId + "-" + projectId)).iterator(); iterator.hasNext(); ) {
                String u = (String) iterator.next();
                out.append("<choice value=\"" + CTextUtils.escapeAttributeString(u) + "\"/>");
            }
            out.append("</formItem>");
            out.append("<formItem type=\"string_choice\"  id=\"5\" name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"\" readOnly=\"false\">");
            for (Iterator iterator = ((Vector) YouTrackEngine.prioritiesByProject.get(projectDbId + "-" + projectId)).iterator(); iterator.hasNext(); ) {
                String u = (String) iterator.next();
                out.append("<choice value=\"" + CTextUtils.escapeAttributeString(u) + "\"/>");
            }
            out.append("</formItem>");
            out.append("<formItem type=\"string_choice\"  id=\"10\" name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"\" readOnly=\"false\">");
            for (Iterator iterator = ((Vector) YouTrackEngine.openStatusesByProject.get(projectDbId + "-" + projectId)).iterator(); iterator.hasNext(); ) {
                String u = (String) iterator.next();
                out.append("<choice value=\"" + CTextUtils.escapeAttributeString(u) + "\"/>");
            }
            out.append("</formItem>");
            // The field ids 50, 5, 10, 1 and 2 are the ones getExternalIssue reads back from the
            // submitted form.
            out.append("<formItem type=\"string\"         id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Name") + "\" value=\"\" readOnly=\"false\" mandatory=\"true\" maxLength=\"128\"/>");
            out.append("<formItem type=\"html\"           id=\"2\"  name=\"" + AppContext.localization.getTerm("label.Description") + "\" width=\"450\" height=\"110\" value=\"\" readOnly=\"false\" mode=\"edit\"/>");
            out.append("</form>");
            return out.toString();
        } else {
            return null;
        }
    }

    /**
     * Loads, for every retained project, the type, status and priority values of its custom fields.
     */
    private void loadFilterBundles() {
        // All five static maps are replaced before any project is read, so other engines sharing
        // them see empty maps until this loop fills them.
        YouTrackEngine.typesByProject = new HashMap();
        YouTrackEngine.openStatusesByProject = new HashMap();
        YouTrackEngine.closedStatusesByProject = new HashMap();
        YouTrackEngine.allStatusesByProject = new HashMap();
        YouTrackEngine.prioritiesByProject = new HashMap();
        // Each project needs one request for its custom field list plus up to four value requests,
        // since the state bundle is read twice.
        for (Iterator iterator = projectIds2.iterator(); iterator.hasNext(); ) {
            String projectId = (String) iterator.next();
            String codeType = "";
            String codeState = "";
            String codePriority = "";
            Vector typeValues = new Vector();
            Vector allStatusValues = new Vector();
            Vector openStatusValues;
            Vector closedStatusValues;
            Vector priorityValues = new Vector();
            try {
                // Each entry gives the project-level field id, the field name and a bundle id; the
                // field id is what later value requests use.
                String url = "admin/projects/" + projectId + "/customFields?fields=field(name),id,bundle(id)";
                String jsonContent = client.get(url);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "jsonContent=" + jsonContent);

                if ((jsonContent == null) || (jsonContent.length() == 0)) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                    // An empty reply stops the whole load, so projects later in projectIds2 get no
                    // map entries.
                    return;
                }
                JSONArray root = new JSONArray(jsonContent);
                if (root == null) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"root\"...");
                    return;
                }
                for (int i = 0; i < root.length(); i++) {
                    try {
                        JSONObject defectTreeChild = (JSONObject) root.get(i);
                        JSONObject bundleNode = defectTreeChild.getJSONObject("bundle");
                        JSONObject fieldNode = defectTreeChild.getJSONObject("field");
                        String codeField = defectTreeChild.getString("id");
                        String bundleId = bundleNode.getString("id");
                        String commentField = fieldNode.getString("name");
                        // Fields are picked by lower-cased name prefix: "type", "stat" or "état",
                        // and "priorit", so "Status" and "State" both match; a later matching
                        // field replaces an earlier one, and an entry that fails to parse is
                        // skipped silently.
                        if (commentField.toLowerCase().startsWith("type")) {
                            codeType = codeField;
                        } else if (commentField.toLowerCase().startsWith("stat") || commentField.toLowerCase().startsWith("\u00e9tat")) {
                            codeState = codeField;
                        } else if (commentField.toLowerCase().startsWith("priorit")) {
                            codePriority = codeField;
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while getting custom field id...");
                if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(
                    null,
                    "<html><body>An error has been detected while retrieving issue types from the YouTrack server<br/>A network failure has occured</body></html>",
                    "Connection Error",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }

            // If no matching field was found the code stays the empty string and is still used in
            // the value request.
            typeValues = fetchBundleValues(projectId, codeType, "type");
            openStatusValues = fetchStatusValues(projectId, codeState, "status", false);
            // The same state values are fetched twice, once keeping closed names and once keeping
            // the rest, and combined into the all-states list, open first.
            closedStatusValues = fetchStatusValues(projectId, codeState, "status", true);
            allStatusValues.addAll(openStatusValues);
            allStatusValues.addAll(closedStatusValues);
            priorityValues = fetchBundleValues(projectId, codePriority, "priority");

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving all TYPES for project " + projectId + "...");
            YouTrackEngine.typesByProject.put(projectId, typeValues);

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving all STATUS not closed for project " + projectId + "...");
            YouTrackEngine.openStatusesByProject.put(projectId, openStatusValues);

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving all STATUS closed for project " + projectId + "...");
            YouTrackEngine.closedStatusesByProject.put(projectId, closedStatusValues);

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving all STATUS for project " + projectId + "...");
            YouTrackEngine.allStatusesByProject.put(projectId, allStatusValues);

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving all PRIORITIES for project " + projectId + "...");
            YouTrackEngine.prioritiesByProject.put(projectId, priorityValues);
        }
    }

    /**
     * Returns the status values of a project custom field, either the closed or the not closed ones.
     *
     * @param projectId
     * @param codeField
     * @param typeText
     * @param fetchClosed
     * @return the values, or null on empty data
     */
    private Vector fetchStatusValues(String projectId, String codeField, String typeText, boolean fetchClosed) {
        Vector values2 = new Vector();
        try {
            // Each value name is sorted by lower-cased prefix: "Fixed", "Won't fix" and
            // "Validated" count as closed while "In Progress" or "Verified" count as open, and
            // fetchClosed picks which side is kept.
            String url = "admin/projects/" + projectId + "/customFields/" + codeField + "/bundle/values?fields=id,name";
            String jsonContent = client.get(url);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "jsonContent=" + jsonContent);

            if ((jsonContent == null) || (jsonContent.length() == 0)) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONArray root = new JSONArray(jsonContent);
            if (root == null) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"root\"...");
                return null;
            }
            for (int i = 0; i < root.length(); i++) {
                JSONObject defectTreeChild = (JSONObject) root.get(i);
                String value = defectTreeChild.getString("name");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "- " + typeText + ": " + value);

                // startsWith on the lower-cased name means longer names match too, for example
                // "Done (deployed)" counts as closed.
                if (value.toLowerCase().startsWith("fix")
                    || value.toLowerCase().startsWith("won't fix")
                    || value.toLowerCase().startsWith("dupli")
                    || value.toLowerCase().startsWith("incompl")
                    || value.toLowerCase().startsWith("obsol")
                    || value.toLowerCase().startsWith("can't repro")
                    || value.toLowerCase().startsWith("termi")
                    || value.toLowerCase().startsWith("done")
                    || value.toLowerCase().startsWith("fini")
                    || value.toLowerCase().startsWith("valid")
                ) {
                    if (fetchClosed) {
                        values2.add(value);
                    }
                } else if (!fetchClosed) {
                    values2.add(value);
                }
            }
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while getting priorities...");
            if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(
                null,
                "<html><body>An error has been detected while retrieving issue types from the YouTrack server<br/>A network failure has occured</body></html>",
                "Connection Error",
                JOptionPane.INFORMATION_MESSAGE
            );
        }
        // After a failed request the values read so far are returned, while an empty reply returns
        // null instead.
        return values2;
    }

    /**
     * Returns all values of a project custom field.
     *
     * @param projectId
     * @param codeField
     * @param typeText
     * @return the values, or null on empty data
     */
    private Vector fetchBundleValues(String projectId, String codeField, String typeText) {
        Vector values2 = new Vector();
        try {
            // Returns every value name of the field's bundle in server order, with no open or
            // closed split.
            String url = "admin/projects/" + projectId + "/customFields/" + codeField + "/bundle/values?fields=id,name";
            String jsonContent = client.get(url);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "jsonContent=" + jsonContent);

            if ((jsonContent == null) || (jsonContent.length() == 0)) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONArray root = new JSONArray(jsonContent);
            if (root == null) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"root\"...");
                return null;
            }
            for (int i = 0; i < root.length(); i++) {
                JSONObject defectTreeChild = (JSONObject) root.get(i);
                String value = defectTreeChild.getString("name");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "- " + typeText + ": " + value);
                // Duplicate names are kept as they arrive.
                values2.add(value);
            }
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while getting priorities...");
            if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(
                null,
                "<html><body>An error has been detected while retrieving issue types from the YouTrack server<br/>A network failure has occured</body></html>",
                "Connection Error",
                JOptionPane.INFORMATION_MESSAGE
            );
        }
        return values2;
    }

    /**
     * Creates the issue in the specified project.
     *
     * @param projectName the project where the issue is created
     * @param issueData the form data of the issue
     * @return the descriptor of the newly created issue, or null on error
     */
    @Override
    public CExternalIssueDescriptor getExternalIssue(String projectName, String issueData) {
        int newIssueId = -1;
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "container=" + projectName);
        int projectId = findProjectId(projectName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId=" + projectId);
        if ((issueData == null) || (issueData.length() == 0)) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
            return null;
        }

        // The ids match getEmptyFormXml: 50 type, 5 priority, 10 state, 1 name, and 2 description
        // read as a text field.
        String issueTypeStr = ApiResponses.getFieldValue(issueData, 50);
        String priorityStr = ApiResponses.getFieldValue(issueData, 5);
        String stateStr = ApiResponses.getFieldValue(issueData, 10);
        String defectName = ApiResponses.getFieldValue(issueData, 1);
        String defectDescription = ApiResponses.getTextFieldValue(issueData, 2);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId                                     = " + projectId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issueTypeStr                                  = " + issueTypeStr);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "priorityStr                                   = " + priorityStr);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "stateStr                                      = " + stateStr);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "defectName                                    = " + defectName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "defectDescriptionAndStepsToReproduce          = " + defectDescription);

        String formattedDefectName = defectName;
        String formattedDefectDescriptionAndStepsToReproduce = defectDescription;

        // The name is flattened from pseudo-HTML to plain text and the description is formatted
        // for submission; null values pass through unchanged.
        if (defectName != null) {
            formattedDefectName = CConversionUtils.pseudoHtmlToPlainTextFormatting(defectName);
        }
        if (defectDescription != null) {
            formattedDefectDescriptionAndStepsToReproduce = DescriptionFormatter.formatForSubmit((short) 15, defectDescription);
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "formattedDefectName                           = " + formattedDefectName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "formattedDefectDescriptionAndStepsToReproduce = " + formattedDefectDescriptionAndStepsToReproduce);

        // The project reference rebuilds the raw id from projectDbId and the number found by name;
        // a name not in projectIds gives the number -1.
        StringBuffer postData = new StringBuffer();
        postData.append("{");
        postData.append("   \"project\":{\"id\":\"" + buildProjectId(projectId) + "\"},");
        postData.append("   \"summary\": \"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(formattedDefectName)) + "\",");
        postData.append("   \"description\": \"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(formattedDefectDescriptionAndStepsToReproduce)) + "\",");
        postData.append("   \"customFields\": [");

        postData.append("      {");
        postData.append("         \"name\": \"Type\",");
        postData.append("         \"$type\": \"SingleEnumIssueCustomField\",");
        postData.append("         \"value\": {");
        // A missing form value is written as the quoted text null, while a present one is
        // JSON-escaped; the same holds for priority and state.
        postData.append("            \"name\": \"" + (issueTypeStr == null ? null : CTextUtils.escapeJsonValue(issueTypeStr)) + "\"");
        postData.append("         }");
        postData.append("      },");

        postData.append("      {");
        postData.append("         \"name\": \"Priority\",");
        postData.append("         \"$type\": \"SingleEnumIssueCustomField\",");
        postData.append("         \"value\": {");
        postData.append("           \"name\": \"" + (priorityStr == null ? null : CTextUtils.escapeJsonValue(priorityStr)) + "\"");
        postData.append("         }");
        postData.append("      },");

        postData.append("      {");
        postData.append("         \"name\": \"State\",");
        postData.append("         \"$type\": \"StateIssueCustomField\",");
        postData.append("         \"value\": {");
        postData.append("           \"name\": \"" + (stateStr == null ? null : CTextUtils.escapeJsonValue(stateStr)) + "\"");
        postData.append("         }");
        postData.append("      }");

        postData.append("   ]");
        postData.append("}");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "postData=" + postData.toString());

        try {
            String url = "issues/";
            // The reply is the new issue as JSON, and only its id is read.
            String jsonContent = client.post(url, postData.toString());
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "new jsonContent=" + jsonContent);

            if ((jsonContent == null) || (jsonContent.length() == 0)) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONObject obj = new JSONObject(jsonContent);
            if (obj == null) {
                return null;
            }
            String newIssueIdStr = obj.getString("id");
            // The new number also sets issueDbId if it was still unset.
            newIssueId = parseIssueId(newIssueIdStr);

            // refresh the cache issue list
            refreshContainer(projectName);

            String key = "";
            // The readable key is only known after the project's cache has been refreshed; the
            // lookup passes no session and folder 0, and an empty key is kept when the issue is
            // not found.
            CDefectDescriptor defect = getDefectDescriptor(null, 0, newIssueId);
            if (defect != null) {
                key = defect.key;
            }
            try {
                // The status is fixed to "Open" with weight "20", the value getStatusWeight gives
                // "Open", and the unformatted name and description are returned.
                return new CExternalIssueDescriptor(newIssueId, key, issueTypeStr, "Open", "20", priorityStr, defectName, defectDescription);
            } catch (Exception e) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't convert " + newIssueId + " to integer: " + e.getMessage());

                return null;
            }
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while creating issue...: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tells whether an issue of the first project was created or updated since the given time.
     *
     * @param session
     * @param changesPeriod the time in milliseconds
     * @return
     */
    @Override
    public boolean isAllowed(HttpSession session, long changesPeriod) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "changesOccurredSince_API(" + CCalendarUtils.millisTimeUTCToDateString(changesPeriod) + ")");
        // The listing does not reload the bundles, so the type filter uses value lists from an
        // earlier load.
        projectIds = fetchProjects(session, false);
        if ((projectIds != null) && (projectIds.size() > 0)) {
            Enumeration k = projectIds.keys();
            if (k.hasMoreElements()) {
                // Only the first project from the table's enumeration is checked, in Hashtable
                // order.
                int projectId = (Integer) k.nextElement();
                String projectName = ((ProjectInfo) projectIds.get(projectId)).name;

                String typeFilterQuery = "";
                // A type filter is added only when a session is present; without one every type
                // counts.
                if (session != null) {
                    String t = (String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes");
                    if ((t != null) && (t.trim().length() > 0)) {
                        typeFilterQuery = buildTypeQuery((Vector) YouTrackEngine.typesByProject.get(projectDbId + "-" + projectId), CConversionUtils.delimitedStringToStringVector(t, ";"));
                    } else {
                        typeFilterQuery = buildTypeQuery((Vector) YouTrackEngine.typesByProject.get(projectDbId + "-" + projectId), filterIssueTypes);
                    }
                }
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "final typeFilterQuery   = " + typeFilterQuery);

                // The project query is URL-escaped here, unlike fetchIssues which escapes at the
                // join, and names with a space get braces.
                String encodedProjectIdStr = projectName.indexOf(" ") >= 0
                    ? CTextUtils.escapeURLString("project: {" + projectName + "}")
                    : CTextUtils.escapeURLString("project: " + projectName);

                String encodedTypeFilterQuery = CTextUtils.escapeURLString(typeFilterQuery);

                int page = 1;
                int startIndex = 0;
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving issues (page=" + page + " startIndex=" + startIndex + ")...");
                // Two results at most are asked for, as one match is enough to answer.
                String chunkFilter = "&$skip=" + startIndex + "&$top=2";
                // The filter matches issues created or updated on or after the given time, both
                // dates coming from the same millisecond value.
                String filterDate = "&filter={" + CTextUtils.escapeURIString("created:>=" + CCalendarUtils.millisTimeToDateString(changesPeriod)
                    + " or updated:>=" + CCalendarUtils.millisTimeToDateString(changesPeriod)) + "}";

                try {
                    String url = "issues" + "?fields=id"
                        + chunkFilter + "&query=" + encodedProjectIdStr
                        + filterDate
                        + ((encodedTypeFilterQuery.trim().length() > 0) ? "%20and%20" + encodedTypeFilterQuery : "")
                    ;
                    String jsonContent = client.get(url);
                    if ((jsonContent == null) || (jsonContent.length() == 0)) {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                        return false;
                    }
                    JSONArray root = new JSONArray(jsonContent);
                    if (root == null) {
                        return false;
                    }

                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + root.length() + " issues to retrieve");
                    if (root.length() == 0) {
                        return false;
                    }
                    // a single matching issue is enough
                    for (int i = 0; i < root.length(); i++) {
                        // The first element returns true; an empty array has already returned
                        // false.
                        JSONObject author = (JSONObject) root.get(i);
                        return true;
                    }
                } catch (Exception e) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving bugs (page=" + page + " startIndex=" + startIndex + ")...");
                    e.printStackTrace();
                    if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(
                        null,
                        "<html><body>An error has been detected while retrieving some bugs from the YouTrack server<br/>A network failure has occured</body></html>",
                        "Connection Error",
                        JOptionPane.INFORMATION_MESSAGE
                    );
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public short getStatusWeight(String state) {
        // Names are matched ignoring case: "Submitted" 10, "Open" 20, "To be discussed", "In
        // Progress" and "Reopened" 30, and the closed names 40.
        if (state.equalsIgnoreCase("Submitted")) {
            return 10;
        } else if (state.equalsIgnoreCase("Open")) {
            return 20;
        } else if (state.equalsIgnoreCase("To be discussed") || state.equalsIgnoreCase("In Progress") || state.equalsIgnoreCase("Reopened")) {
            return 30;
        } else if (state.equalsIgnoreCase("Fixed")
            || state.equalsIgnoreCase("Won't fix")
            || state.equalsIgnoreCase("Duplicate")
            || state.equalsIgnoreCase("Incomplete")
            || state.equalsIgnoreCase("Obsolete")
            || state.equalsIgnoreCase("Can't reproduce")
            || state.equalsIgnoreCase("Termin\u00e9")
        ) {
            return 40;
        }
        // Any other name, for example "Verified", gets the same weight as "Open".
        return 20;
    }

    @Override
    public short getHighWeight(String priority) {
        // Show-stopper, Critical and Major all map to 10; Minor, Normal and any other name map to
        // 20.
        if (priority.equalsIgnoreCase("Show-stopper")) {
            return 10;
        } else if (priority.equalsIgnoreCase("Critical")) {
            return 10;
        } else if (priority.equalsIgnoreCase("Major")) {
            return 10;
        } else if (priority.equalsIgnoreCase("Minor")) {
            return 20;
        } else if (priority.equalsIgnoreCase("Normal")) {
            return 20;
        }
        return 20;
    }

    /**
     *
     * @param id in the YouTrack numbering format {issueDbId}-{issueId}
     * @return the id part of the pair
     */
    private int parseIssueId(String id) {
        try {
            // must be a string of type issueDbId-issueId
            int pos = id.indexOf("-");
            // For "2-17" the dash is at 1, so the prefix "2" is stored once and 17 is returned;
            // later ids keep the stored prefix even if theirs differs.
            if (issueDbId < 0) {
                issueDbId = Integer.parseInt(id.substring(0, pos));

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "-----------------------------------");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "YOUTRACK ISSUE DB INSTANCE ID: " + issueDbId);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "-----------------------------------");
            }
            // With the prefix already set, an id without a dash parses whole, so "17" gives 17;
            // any other parse failure gives -1.
            return Integer.parseInt(id.substring(pos + 1));
        } catch (Exception e) {
            return -1;
        }
    }

    private String buildIssueId(int issueId) {
        // Joins the learned prefix and the number, for example 2 and 17 give "2-17".
        try {
            // must be a string of type issueDbId-issueId
            return issueDbId + "-" + issueId;
        } catch (Exception e) {
            return "0-0";
        }
    }

    /**
     *
     * @param id in the YouTrack numbering format {projectDbId}-{projectId}
     * @return the id part of the pair
     */
    private int parseProjectId(String id) {
        try {
            // must be a string of type projectDbId-projectId
            int pos = id.indexOf("-");
            // Same rule as parseIssueId for project ids: "0-5" sets projectDbId to 0 on the first
            // call and returns 5.
            if (projectDbId < 0) {
                projectDbId = Integer.parseInt(id.substring(0, pos));

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "-----------------------------------");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "YOUTRACK PROJECT DB INSTANCE ID: " + projectDbId);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "-----------------------------------");
            }
            return Integer.parseInt(id.substring(pos + 1));
        } catch (Exception e) {
            return -1;
        }
    }

    private String buildProjectId(int issueId) {
        // Joins projectDbId with the given number, for example 0 and 5 give "0-5", the form used
        // in the create request.
        try {
            // must be a string of type projectDbId-projectId
            return projectDbId + "-" + issueId;
        } catch (Exception e) {
            return "0-0";
        }
    }

    private int findProjectId(String projectName) {
        // Looks up a project by its stored name with an exact, case-sensitive match and returns -1
        // when none matches; projectIds must already be loaded.
        for (Enumeration k = projectIds.keys(); k.hasMoreElements(); ) {
            int projectId = (Integer) k.nextElement();
            if (((ProjectInfo) projectIds.get(projectId)).name.equals(projectName)) {
                return projectId;
            }
        }
        return -1;
    }

    /**
     * Builds the YouTrack query part filtering on the states.
     *
     * @param allStates
     * @param selectedStates
     * @param defaultStates states excluded when no state is selected
     * @param forceRefresh
     * @return
     */
    public static String buildStateQuery(Vector allStates, Vector selectedStates, Vector defaultStates, boolean forceRefresh) {
        StringBuffer buffer = new StringBuffer();
        Vector validStates = new Vector();
        // Selected states that are not in allStates are dropped, and their order is kept.
        for (Iterator k = selectedStates.iterator(); k.hasNext(); ) {
            String state = (String) k.next();
            if (allStates.contains(state)) {
                validStates.add(state);
            }
        }
        if (selectedStates.isEmpty()) {
            // With nothing selected, closed states are excluded only when not refreshing: defaults
            // "Fixed" and "Won't fix" give "State: -Fixed, -{Won't fix}"; with forceRefresh the
            // query stays empty.
            if (!forceRefresh && (defaultStates != null) && (defaultStates.size() > 0)) {
                buffer.append("State: ");
                for (int i = 0; i < defaultStates.size(); i++) {
                    String typeRead2 = (String) defaultStates.get(i);
                    if (typeRead2.contains(" ")) {
                        buffer.append("-" + "{" + typeRead2 + "}");
                    } else {
                        buffer.append("-" + typeRead2);
                    }
                    if (i < (defaultStates.size() - 1)) {
                        buffer.append(", ");
                    }
                }
            }
        } else {
            // Kept states are listed, with braces for names that contain a space, for example
            // "State: Open, {In Progress}".
            buffer.append("State: ");
            for (int i = 0; i < validStates.size(); i++) {
                if (((String) validStates.get(i)).contains(" ")) {
                    buffer.append("{" + ((String) validStates.get(i)).trim() + "}");
                } else {
                    buffer.append(((String) validStates.get(i)).trim());
                }
                if (i < (validStates.size() - 1)) {
                    buffer.append(", ");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Builds the YouTrack query part filtering on the types.
     *
     * @param allTypes
     * @param selectedTypes
     * @return
     */
    public static String buildTypeQuery(Vector allTypes, Vector selectedTypes) {
        StringBuffer buffer = new StringBuffer();
        Vector typesValues = new Vector();
        // Types are kept only when present in allTypes, in the order they were selected.
        for (Iterator k = selectedTypes.iterator(); k.hasNext(); ) {
            String type = (String) k.next();
            if (allTypes.contains(type)) {
                typesValues.add(type);
            }
        }
        // A non-empty selection always writes the "Type: " prefix; for all types Bug and
        // "Usability Problem" and a selection of both, the result is "Type: Bug, {Usability
        // Problem}".
        if (!selectedTypes.isEmpty()) {
            buffer.append("Type: ");
            for (int i = 0; i < typesValues.size(); i++) {
                if (((String) typesValues.get(i)).contains(" ")) {
                    buffer.append("{" + ((String) typesValues.get(i)).trim() + "}");
                } else {
                    buffer.append(((String) typesValues.get(i)).trim());
                }
                if (i < (typesValues.size() - 1)) {
                    buffer.append(", ");
                }
            }
        }
        return buffer.toString();
    }

}
