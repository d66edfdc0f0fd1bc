/*
 * Connects to a Jira server through JiraRestClient, reads its projects and issues, and hands them
 * to callers as tree JSON, XML forms, descriptors and a yes/no change check. Loading goes
 * loadProjects first, then fetchIssues for each project. fetchIssues builds JQL from the project
 * id, the status, issue type and custom filters, then pages through search/jql; refreshIssues
 * caches the results in the inherited projectIds and issuesByProject tables, which getIssueTitle
 * and getDefectDescriptor read. The first search reply for a project also caches that project's
 * custom field definitions, which the detail form, the create form and the create request body
 * reuse. Creating an issue takes two calls: getEmptyFormXml offers types, priorities and custom
 * fields, and getExternalIssue reads the same item ids back and posts the new issue.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CThirdPartyCustomFieldDescriptor;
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

/**
 * Connector that reads projects and issues from a Jira server over REST and turns them into tree
 * JSON, XML forms and descriptors. projectIds holds ProjectInfo by Integer project id.
 * issuesByProject holds, per project id as a String, a Hashtable of IssueRecord by Integer issue id.
 * customFieldsByProject holds custom field descriptors by Integer project id.
 */
public class JiraRestEngine extends AbstractIssueReport {
    /**
     * Makes every HTTP call for the engine. get and post take a path such as project, issue/{id},
     * priority or search/jql and return the reply text. Every caller here treats a null or empty
     * reply as no data and stops early.
     */
    public final JiraRestClient restClient;
    /**
     * Project keys from configuration, matched exactly against each project's key in loadProjects.
     * An empty vector keeps every project the server returns.
     */
    private final Vector filterProjects;
    /**
     * Configured status names, kept as a vector so fetchIssues can rebuild the status clause on
     * each search with that call's keepClosed flag when a session is given.
     */
    private final Vector filterStatuses;
    /**
     * Configured issue type names. They give the default type clause and are not read again after
     * the constructor builds issueTypeFilterQuery.
     */
    private final Vector filterIssueTypes;
    /**
     * Raw JQL placed between the type clause and ORDER BY in every fetchIssues search, with a
     * space on each side. It has to read as a continuation of the query, for example starting with
     * AND. isAllowed's change query does not include it.
     */
    private final String customFilter;
    /**
     * Custom field numbers requested in each search. When the vector is non-empty, customfield_N
     * names join the fields list and the request also asks for expand names.
     */
    private final Vector customFieldIds;
    /**
     * Vector of CThirdPartyCustomFieldDescriptor per Integer project id. loadCustomFields fills it
     * and no code here removes entries. The detail form, the create form and the create body all
     * add nothing for a project that has no entry yet.
     */
    private final Hashtable customFieldsByProject;
    /**
     * Status clause built by the constructor with closed-like statuses kept. fetchIssues starts
     * from it, and it is traced at construction.
     */
    private String statusFilterQuery = "";
    private String issueTypeFilterQuery = "";
    /**
     * Name to id maps shared by all projects. loadIssueTypes and loadPriorities replace them on
     * each call, and getIssueTypeId and getPriorityId read them, so a lookup reflects whichever
     * project was loaded most recently.
     */
    private HashMap issueTypeMap;
    private HashMap priorityMap;
    private final String displayNameKey = "displayName";

    public JiraRestEngine(int connectorIndex) {
        // Reads each setting for connector connectorIndex from AppContext.bugTrackingPropsAlt. The
        // login username is used in place of the stored one when both hold: authentication is set
        // to the user's login credentials mode, and the user has no personal third-party username
        // (user-based settings off, or that username null or blank). The password is chosen by a
        // separate test, so a null loginPassword falls back to getPassword even when the username
        // came from the login.
        this(connectorIndex, AppContext.bugTrackingPropsAlt.urlXmlRpcServer[connectorIndex], AppContext.bugTrackingPropsAlt.authentication[connectorIndex].equals("User's login credentials (XStudio or LDAP/Active Directory)") && AppContext.loginUsername != null && (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[connectorIndex] || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex] == null || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex].trim().length() <= 0) ? AppContext.loginUsername : AppContext.bugTrackingPropsAlt.username[connectorIndex], AppContext.bugTrackingPropsAlt.authentication[connectorIndex].equals("User's login credentials (XStudio or LDAP/Active Directory)") && AppContext.loginPassword != null && (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[connectorIndex] || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex] == null || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex].trim().length() <= 0) ? AppContext.loginPassword : AppContext.bugTrackingPropsAlt.getPassword(connectorIndex), AppContext.bugTrackingPropsAlt.filterProjects[connectorIndex], AppContext.bugTrackingPropsAlt.filterStatus[connectorIndex], AppContext.bugTrackingPropsAlt.filterIssueTypes[connectorIndex], AppContext.bugTrackingPropsAlt.filterCustomArgument[connectorIndex], AppContext.bugTrackingPropsAlt.customFields[connectorIndex]);
    }

    /**
     * url is the server URL, username and password the credentials. projectKeys, statuses and
     * issueTypes are semicolon-separated project keys, statuses and issue types, customJql is raw
     * JQL appended to every search, and customFields holds semicolon-separated custom field numbers.
     */
    public JiraRestEngine(int connectorIndex, String url, String username, String password, String projectKeys, String statuses, String issueTypes, String customJql, String customFields) {
        // Parses the filters and prebuilds the JQL clauses before creating the client. The trace
        // lines print the URL, username and clauses, but not the password.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the Bug-Tracking JIRA REST engine " + url + "...");
        // refreshCount holds the connector index. Later code uses it to index
        // AppContext.bugTrackingPropsAlt arrays such as filterStatus, filterIssueTypes and
        // urlPattern, so each engine reads its own connector's settings.
        refreshCount = connectorIndex;
        filterProjects = CConversionUtils.delimitedStringToStringVector(projectKeys, ";");
        filterStatuses = CConversionUtils.delimitedStringToStringVector(statuses, ";");
        filterIssueTypes = CConversionUtils.delimitedStringToStringVector(issueTypes, ";");
        customFilter = customJql;
        // Custom field numbers are parsed to Integer here, once. buildCustomFieldList then turns
        // them into customfield_N names for each search.
        customFieldIds = CConversionUtils.delimitedStringToIntegerVector(customFields, ";");
        customFieldsByProject = new Hashtable();
        // The constructor's status clause keeps closed-like statuses (keepClosed true). The type
        // clause has no such option and is built from every listed type.
        statusFilterQuery = buildStatusFilter(filterStatuses, true);
        issueTypeFilterQuery = buildIssueTypeFilter(filterIssueTypes);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> url                           = " + url + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> username                      = " + username + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterProjectKeyVector = " + filterProjects + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server statusFilterQuery      = " + statusFilterQuery + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server issueTypeFilterQuery   = " + issueTypeFilterQuery + ".");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "If running from the REST API server, the filters can be overwritten on the fly");
        restClient = new JiraRestClient(connectorIndex, url, username, password);
    }

    // Closed-like statuses are only kept in the filter when keepClosed is set
    private String buildStatusFilter(Vector statuses, boolean keepClosed) {
        // Returns a JQL fragment with a leading AND and a trailing space, ready to follow the
        // project clause. An empty list gives "", so no status condition is added. Example:
        // Open;In Progress;Done with keepClosed false gives AND status in (Open,'In Progress') .
        if (!statuses.isEmpty()) {
            // Builds the clause in one buffer. A comma follows each kept status and the last one
            // is removed after the loop, because a status dropped by the closed test gives no way
            // to know ahead of time which item is last.
            StringBuffer filter = new StringBuffer();
            filter.append("AND status in (");
            for (int i = 0; i < statuses.size(); i++) {
                // Each single quote becomes a backslash and a quote (the regex replacement \\\\'
                // yields \'). Example: Won't Fix becomes 'Won\'t Fix' once quoted below. The later
                // JSON escaping of the whole JQL doubles that backslash for transport.
                String status = ((String) statuses.get(i)).replaceAll("'", "\\\\'");
                // Closed, Done, Terminé(e) and Annulé, in any case, are dropped unless keepClosed is
                // true. getStatusWeight maps the same four names to 50.
                if (!status.equalsIgnoreCase("Closed") && !status.equalsIgnoreCase("Done") && !status.equalsIgnoreCase("Terminé(e)") && !status.equalsIgnoreCase("Annulé") || keepClosed) {
                    // Only names containing a space are quoted. The space test runs before trim,
                    // so " Open" with a leading space is written as 'Open', quoted but with the
                    // space removed.
                    if (status.contains(" ")) {
                        filter.append("'" + status.trim() + "',");
                    } else {
                        filter.append(status.trim() + ",");
                    }
                }
            }

            // Removes the comma left after the last kept status. When no status was kept, the last
            // character is the opening parenthesis and nothing is removed.
            if (filter.charAt(filter.length() - 1) == ',') {
                filter.deleteCharAt(filter.length() - 1);
            }
            // The trailing space lets the issue type clause or the custom filter follow directly
            // without a separator.
            filter.append(") ");
            return filter.toString();
        } else {
            return "";
        }
    }

    /**
     * Builds AND Type in (...) with the same escaping and quoting as buildStatusFilter, with no
     * closed-type exclusion. Commas go between items while looping, since every item is kept.
     * Example: Bug;New Feature gives AND Type in (Bug,'New Feature') with a trailing space. An
     * empty vector gives "", which adds no type condition.
     */
    private String buildIssueTypeFilter(Vector issueTypes) {
        if (!issueTypes.isEmpty()) {
            StringBuffer filter = new StringBuffer();
            filter.append("AND Type in (");
            for (int i = 0; i < issueTypes.size(); i++) {
                String issueType = ((String) issueTypes.get(i)).replaceAll("'", "\\\\'");
                if (issueType.contains(" ")) {
                    filter.append("'" + issueType.trim() + "'");
                } else {
                    filter.append(issueType.trim());
                }
                if (i < issueTypes.size() - 1) {
                    filter.append(",");
                }
            }

            filter.append(") ");
            return filter.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns STATUS_OK only when at least one project passes the key filter. A null result (empty
     * reply or failure) or an empty table reports the configuration error and returns
     * STATUS_WARNING.
     */
    public short checkConnection() {
        try {
            // The result is stored in projectIds, so a passing check also fills the project cache
            // that getProjectId, getIssueTitle, isAllowed and getProjectIssues read.
            projectIds = fetchProjects();
            if (projectIds == null || projectIds.size() == 0) {
                DatabaseSetup.reportConfigError(AppContext.localization.getTerm("error.title.Sql_error"), AppContext.localization.getTerm("error.content._Invalid_connection"), AppContext.localization.getTerm("error.resolution.Check_your_connection_settings"));
                return DatabaseSetup.STATUS_WARNING;
            } else {
                return DatabaseSetup.STATUS_OK;
            }
        } catch (Throwable throwable) {
            // A throwable here skips the configuration error report and still returns
            // STATUS_WARNING, so callers see the same status as for an empty project list.
            throwable.printStackTrace();
        }
        return DatabaseSetup.STATUS_WARNING;
    }

    /**
     * Appends one folder object per accessible project to tree, each with its issues as children;
     * enclosing brackets are left to the caller. connectorIndex and connectorId are written into
     * every node. linkedTests maps issue ids to the CIdArrayDescriptor whose idArray becomes "T".
     */
    @Override
    public void writeReport(HttpSession httpsession, int connectorIndex, short connectorId, String connectorName, StringBuffer tree, HashMap linkedTests) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting defect tree (API)...");
        ready = true;
        // A null folderRights means no restriction. A non-null vector of Integer project ids, even
        // an empty one, limits both the refresh and the output to the ids it lists.
        Vector folderRights = AuthSessionUtils.getDefectFolderAccessRights(httpsession, connectorIndex);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(httpsession) + "] connectorFolderAccessRights=" + folderRights);
        // Issues are fetched again from the server on every call, limited to the projects in
        // folderRights.
        refreshIssues(httpsession, folderRights, ready);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Projects actually accessible: " + projectIds);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Project Issues actually accessible: " + issuesByProject);
        // After a failed project load projectIds is null and nothing is appended, so tree receives
        // no folders at all, not even empty ones.
        if (projectIds != null && projectIds.size() > 0) {
            boolean afterFirst = false;
            // Projects come out in the order CUtils.sortMapByValue gives over the ProjectInfo
            // values. afterFirst puts a comma before every folder except the first.
            for (Iterator iterator = CUtils.sortMapByValue(projectIds).entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                int projectId = ((Integer) entry.getKey()).intValue();
                ProjectInfo projectinfo = (ProjectInfo) entry.getValue();
                // The rights are checked again because projectIds lists every project that passes
                // the key filter, while issuesByProject can still hold older tables for projects
                // outside the rights.
                if (folderRights == null || folderRights.contains(Integer.valueOf(projectId))) {
                    if (afterFirst) {
                        tree.append(",");
                    } else {
                        afterFirst = true;
                    }
                    // Each folder object is opened here and closed by the "]}" after its children,
                    // so every branch below must leave the childs array open and let that line
                    // close it.
                    tree.append("{\"type\":\"fl\",");
                    tree.append("\"cId\":" + connectorId + ",");
                    tree.append("\"cIndex\":" + connectorIndex + ",");
                    tree.append("\"id\":" + projectId + ",");
                    // The key is JSON-escaped. The name is HTML-escaped first and then
                    // JSON-escaped, so a character such as < reaches the client as an entity.
                    tree.append("\"key\":\"" + CTextUtils.escapeJsonValue(projectinfo.key) + "\",");
                    tree.append("\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(projectinfo.name)) + "\",");
                    tree.append("\"childs\":[");
                    // issuesByProject is keyed by the project id as a String, unlike projectIds,
                    // which uses Integer keys. Every lookup must build the same "" + id form or it
                    // finds nothing.
                    Hashtable issues = (Hashtable) issuesByProject.get("" + projectId);
                    if (issues != null && issues.size() > 0) {
                        // Ids are sorted ascending and walked from the end, so issues appear by
                        // descending numeric id. Example: ids 7, 12 and 3 come out as 12, 7, 3.
                        Integer issueIds[] = (Integer[]) issues.keySet().toArray(new Integer[0]);
                        Arrays.sort(issueIds);
                        int issueCount = issueIds.length;
                        for (int index = issueCount - 1; index >= 0; index--) {
                            IssueRecord issue = (IssueRecord) issues.get(issueIds[index]);
                            // Issues without an entry in linkedTests get "[]" for T. Otherwise the
                            // idArray's toString text is inserted without escaping, so it must
                            // already read as a JSON array.
                            CIdArrayDescriptor linkedTestIds = (CIdArrayDescriptor) linkedTests.get(issue.id);
                            String testIds = "[]";
                            if (linkedTestIds != null) {
                                testIds = linkedTestIds.idArray.toString();
                            }
                            if (!ready && issue.status == 50) {
                                ;
                            } else {
                                // Each issue node carries nbD 1, plus the numeric status, severity
                                // and priority weights as strings next to their names. iconUrl is
                                // written without JSON escaping, unlike the key, name and the
                                // three names.
                                tree.append("{\"type\":\"d\",\"cId\":" + connectorId + ",\"cIndex\":" + connectorIndex + ",\"id\":" + issue.id + ",\"key\":\"" + CTextUtils.escapeJsonValue(issue.key) + "\",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(issue.name)) + "\",\"status\":\"" + issue.status + "\",\"statusStr\":\"" + CTextUtils.escapeJsonValue(issue.statusName) + "\",\"severity\":\"" + issue.severity + "\",\"severityStr\":\"" + CTextUtils.escapeJsonValue(issue.severityName) + "\",\"priority\":\"" + issue.priority + "\",\"priorityStr\":\"" + CTextUtils.escapeJsonValue(issue.priorityName) + "\",\"issueType\":\"" + issue.issueType + "\",\"iconUrl\":\"" + issue.iconUrl + "\",\"nbD\":1,\"T\":" + testIds + "}");
                                if (index > 0) {
                                    tree.append(",");
                                }
                            }
                        }

                        // A comma is written after every issue with index > 0. If the issue at
                        // index == 0 was not written, the trailing comma is removed here before the
                        // array closes.
                        if (tree.charAt(tree.length() - 1) == ',') {
                            tree.deleteCharAt(tree.length() - 1);
                        }
                    }
                    tree.append("]}");
                }
            }

        }
    }

    /**
     * Loads projects without a session. loadProjects does not read its session argument, so every
     * path filters projects only by the configured keys.
     */
    private synchronized Hashtable fetchProjects() {
        return loadProjects(null);
    }

    /**
     * Sends GET project and expects a JSON array of objects with key, id and name. Returns
     * ProjectInfo by Integer id for each project that passes the key filter. Returns null for an
     * empty reply or any failure, including one entry lacking any of the three fields, so a single
     * bad entry drops the whole list.
     */
    private synchronized Hashtable loadProjects(HttpSession httpsession) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting all projects...");
        Hashtable projects = new Hashtable();
        Vector projectKeys = new Vector(filterProjects);
        try {
            String reply = restClient.get("project");
            if (reply == null || reply.length() == 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONArray projectList = new JSONArray(reply);
            if (projectList != null) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + projectList.length() + " projects");
                for (int i = 0; i < projectList.length(); i++) {
                    JSONObject project = (JSONObject) projectList.get(i);
                    String key = project.getString("key");
                    String id = project.getString("id");
                    String name = project.getString("name");
                    // Matching uses Vector.contains, so keys must match exactly, case included.
                    // Example: filter PROJ skips a project keyed proj.
                    if (projectKeys.contains(key) || projectKeys.isEmpty()) {
                        Integer projectId = Integer.parseInt(id);
                        // Names pass through replaceForbiddenCharacters before they are stored, so
                        // getProjectId has to be given the stored form of a name, not the server's
                        // raw name.
                        projects.put(projectId, new ProjectInfo(key, CTextUtils.replaceForbiddenCharacters(name), Integer.parseInt(id)));
                    }
                }
            }
        } catch (Exception exception) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get project list: " + exception);
            return null;
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + projects.size() + " filtered projects");
        return projects;
    }

    @Override
    public synchronized Hashtable getIssuesForProject(String projectId) {
        return fetchIssues(null, projectId);
    }

    @Override
    public synchronized Hashtable fetchIssues(HttpSession httpsession, String projectId) {
        return fetchIssues(httpsession, projectId, true);
    }

    /**
     * Searches all issues of project projectId, a numeric id given as a string, following
     * nextPageToken pages. Returns IssueRecord by Integer issue id. keepClosed decides whether
     * closed-like statuses stay in the status clause.
     */
    public synchronized Hashtable fetchIssues(HttpSession httpsession, String projectId, boolean keepClosed) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all JIRA issues in project id " + projectId + "...");
        Hashtable issues = new Hashtable();
        // These start as the constructor's clauses. Every branch below rebuilds the status clause,
        // while the type clause keeps this default unless a non-blank session value replaces it.
        String statusFilter = statusFilterQuery;
        String issueTypeFilter = issueTypeFilterQuery;
        if (httpsession != null) {
            String sessionStatuses;
            String sessionIssueTypes;
            // A non-blank session status list overrides the configured one. Otherwise the
            // constructor's list is rebuilt with this call's keepClosed.
            if (httpsession.getAttribute("thirdparty.bugtracking.filter.status") != null && ((String) httpsession.getAttribute("thirdparty.bugtracking.filter.status")).trim().length() > 0) {
                sessionStatuses = (String) httpsession.getAttribute("thirdparty.bugtracking.filter.status");
                statusFilter = buildStatusFilter(CConversionUtils.delimitedStringToStringVector(sessionStatuses, ";"), keepClosed);
            } else {
                statusFilter = buildStatusFilter(filterStatuses, keepClosed);
            }
            // A non-blank session type list replaces the configured one. Each session attribute
            // must be a String, or the cast throws.
            if (httpsession.getAttribute("thirdparty.bugtracking.filter.issuetypes") != null && ((String) httpsession.getAttribute("thirdparty.bugtracking.filter.issuetypes")).trim().length() > 0) {
                sessionIssueTypes = (String) httpsession.getAttribute("thirdparty.bugtracking.filter.issuetypes");
                issueTypeFilter = buildIssueTypeFilter(CConversionUtils.delimitedStringToStringVector(sessionIssueTypes, ";"));
            }
        } else {
            // Without a session the status list is read again from AppContext.bugTrackingPropsAlt
            // for this connector, so a changed setting takes effect on the next search. The type
            // clause stays the constructor's.
            statusFilter = buildStatusFilter(CConversionUtils.delimitedStringToStringVector(AppContext.bugTrackingPropsAlt.filterStatus[refreshCount], ";"), keepClosed);
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "overwrittenFilterStatus = " + statusFilter);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "overwrittenFilterIssueType = " + issueTypeFilter);
        // Example: project 10000, status clause "AND status in (Open) ", no type clause and custom
        // filter "AND labels=x" give project=10000 AND status in (Open)  AND labels=x ORDER BY
        // priority ASC.
        String jql = "project=" + projectId + " " + statusFilter + issueTypeFilter;
        jql = jql + " " + customFilter;
        jql = jql + " ORDER BY priority ASC";
        StringBuffer body = new StringBuffer();
        body.append("{");
        // The whole JQL is JSON-escaped here, once, so the backslashes added by the filter
        // builders are doubled in the body and reach Jira as single backslashes.
        body.append("\"jql\": \"" + CTextUtils.escapeJsonValue(jql) + "\",");
        // Each branch leaves the body object without its closing brace, so each page can add the
        // token, or just the brace, before sending. With custom fields, the customfield_N names
        // follow issuetype and names are expanded.
        if (customFieldIds != null && customFieldIds.size() > 0) {
            body.append("\"fields\": [\"id\",\"key\",\"summary\",\"description\",\"status\",\"priority\",\"creator\",\"assignee\",\"issuetype\"" + buildCustomFieldList(customFieldIds) + "],");
            body.append("\"expand\": \"names\"");
        } else
            body.append("\"fields\": [\"id\",\"key\",\"summary\",\"description\",\"status\",\"priority\",\"creator\",\"assignee\",\"issuetype\"]");
        // lastPage is tested at the top of each pass, so an isLast of true in one reply stops the
        // loop before another request is sent.
        boolean lastPage = false;
        String nextPageToken = null;
        // Pages through the search results using nextPageToken until the last page
        do {
            if (lastPage)
                break;
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving issues (nextPageToken=" + nextPageToken + ")...");
            String pagedJsonBody = "";
            // The first request closes the body as built. Later requests add nextPageToken as a
            // JSON string, inserted as received and not escaped.
            if (nextPageToken == null)
                pagedJsonBody = body.toString() + "}";
            else
                pagedJsonBody = body.toString() + ", \"nextPageToken\": \"" + nextPageToken + "\"" + "}";
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "pagedJsonBody = " + pagedJsonBody);
            String summary, key;
            String description;
            String status, assignee, creator, priority, issueType, image;
            int issId;
            JSONObject page, fields;
            try {
                String reply = restClient.post("search/jql", pagedJsonBody);
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "JSON RETURNED = " + reply);
                // An empty reply returns the issues gathered from earlier pages, if any.
                if (reply == null || reply.length() == 0) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                    return issues;
                }
                page = new JSONObject(reply);
                if (page != null) {
                    // getJSONArray throws when the reply has no issues key. The catch below then
                    // returns whatever earlier pages gathered.
                    JSONArray issueList = page.getJSONArray("issues");
                    if (issueList != null) {
                        JSONObject issueJson = null;
                        fields = null;
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + issueList.length() + " issues to retrieve");
                        // Custom field definitions are loaded on the first reply for a project
                        // that has an issues array, even an empty one, and before the empty check
                        // below. If that load caches nothing, the next search tries again. A
                        // non-numeric projectId makes parseInt throw into the catch below.
                        int numericProjectId = Integer.parseInt(projectId);
                        if (customFieldsByProject.get(numericProjectId) == null)
                            loadCustomFields(numericProjectId);
                        // An empty issues array ends the search at once and returns the table,
                        // even if a token was present.
                        if (issueList.length() == 0)
                            return issues;
                        else
                            for (int j = 0; j < issueList.length(); j++) {
                                issueJson = (JSONObject) issueList.get(j);
                                key = issueJson.getString("key");
                                issId = issueJson.getInt("id");
                                fields = issueJson.getJSONObject("fields");
                                // The summary is read with no fallback. An issue without one
                                // throws into the outer catch, which returns what earlier pages
                                // gathered and drops the rest of this page.
                                summary = fields.getString("summary");
                                description = "";
                                try {
                                    // The description falls back to "" when it is absent or can't
                                    // be read as a string. The fields below fall back in the same
                                    // way, each in its own try.
                                    description = fields.getString("description");
                                } catch (JSONException jsonexception) {
                                    description = "";
                                }
                                // Priority, status, creator and assignee each default to [Unknown]
                                // when the object or its name is missing. Example: an unassigned
                                // issue, whose assignee is null, gets [Unknown], which
                                // getHighWeight and getStatusWeight then map to 20.
                                priority = "[Unknown]";
                                try {
                                    priority = fields.getJSONObject("priority").getString("name");
                                } catch (JSONException jsonexception1) {
                                    priority = "[Unknown]";
                                }
                                status = "[Unknown]";
                                try {
                                    status = fields.getJSONObject("status").getString("name");
                                } catch (JSONException jsonexception2) {
                                    status = "[Unknown]";
                                }
                                creator = "[Unknown]";
                                try {
                                    creator = fields.getJSONObject("creator").getString("displayName");
                                } catch (JSONException jsonexception3) {
                                    creator = "[Unknown]";
                                }
                                assignee = "[Unknown]";
                                try {
                                    assignee = fields.getJSONObject("assignee").getString("displayName");
                                } catch (JSONException jsonexception4) {
                                    assignee = "[Unknown]";
                                }
                                issueType = "";
                                image = "";
                                try {
                                    // The type name and the icon URL share one try, so a type
                                    // without an iconUrl also loses its name and both become "".
                                    JSONObject issueTypeJson = fields.getJSONObject("issuetype");
                                    issueType = issueTypeJson.getString("name");
                                    image = issueTypeJson.getString("iconUrl");
                                } catch (JSONException jsonexception5) {
                                    issueType = "";
                                    image = "";
                                }
                                // Entries are keyed by numeric issue id, so an issue returned on
                                // two pages is stored once and the later copy wins.
                                // Status and priority names become weights here. Severity has no
                                // Jira source and is always "-".
                                issues.put(issId, new IssueRecord(key, issId, summary, description, creator, assignee, getStatusWeight(status), status, getMediumWeight("-"), "-", getHighWeight(priority), priority, "-", projectId, issueType, image));
                            }

                    }
                }
            } catch (Exception exception) {
                // Any failure on a page, from the request to the parsing, ends the whole search
                // and returns the issues gathered from earlier pages.
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving bugs (nextPageToken=" + nextPageToken + ")...");
                exception.printStackTrace();
                return issues;
            }
            try {
                // getString throws when the reply has no nextPageToken, and the catch only traces
                // it, so the previous token stays in place for the next request.
                nextPageToken = page.getString("nextPageToken");
            } catch (Exception exception3) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "No next page token");
            }
            // The loop ends only when a reply carries isLast=true, an empty issues array, an empty
            // reply, or an error. If a reply has no nextPageToken, the token from the page before is
            // kept.
            try {
                lastPage = page.getBoolean("isLast");
            } catch (Exception exception2) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Not the last page");
            }
        } while (true);

        return issues;
    }

    @Override
    public void refreshIssues() {
        refreshAllIssues(null);
    }

    /**
     * Like refreshIssues() but applies the session's status and type overrides. There is still no
     * folder restriction.
     */
    public void refreshAllIssues(HttpSession httpsession) {
        refreshIssues(httpsession, null, true);
    }

    /**
     * Reloads projectIds and replaces the issue table of each project allowed by folderRights
     * (null means all). Projects not allowed keep whatever table they already had.
     */
    public void refreshIssues(HttpSession httpsession, Vector folderRights, boolean keepClosed) {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all JIRA issues...");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        // projectIds is replaced first. On failure it becomes null and no project is searched,
        // while issuesByProject keeps its earlier tables.
        projectIds = loadProjects(httpsession);
        if (projectIds != null && projectIds.size() > 0) {
            for (Enumeration enumeration = projectIds.keys(); enumeration.hasMoreElements(); ) {
                int projectId = ((Integer) enumeration.nextElement()).intValue();
                if (folderRights == null || folderRights.contains(Integer.valueOf(projectId))) {
                    // Each project's table is replaced as a whole, so issues removed on the server
                    // or now filtered out leave the cache. A search that fails partway stores its
                    // partial table.
                    Hashtable issues = fetchIssues(httpsession, "" + projectId, keepClosed);
                    issuesByProject.put("" + projectId, issues);
                }
            }

        }
    }

    @Override
    public String getIssueTitle(int issueId) {
        // Returns the issue's key, not its summary. An empty cache triggers a full refresh first.
        // The search walks projectIds, so issues cached for projects that are no longer listed are
        // not found.
        if (issuesByProject == null || issuesByProject.size() == 0)
            refreshIssues();
        if (projectIds == null)
            return "not found";
        for (Enumeration enumeration = projectIds.keys(); enumeration.hasMoreElements(); ) {
            int projectId = ((Integer) enumeration.nextElement()).intValue();
            Hashtable issues = (Hashtable) issuesByProject.get("" + projectId);
            if (issues != null && issues.containsKey(Integer.valueOf(issueId))) {
                IssueRecord issue = (IssueRecord) issues.get(Integer.valueOf(issueId));
                if (issue != null)
                    return issue.key;
                else
                    return "";
            }
        }

        return "not found";
    }

    @Override
    public String getTitle() {
        // Builds an XML list of project ids, each with its ProjectInfo toString text escaped as
        // the name. Projects are fetched again on every call and projectIds is not updated. A
        // failed fetch gives an empty list.
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");
        Hashtable projects = fetchProjects();
        if (projects == null)
            projects = new Hashtable();
        for (Enumeration enumeration = projects.keys(); enumeration.hasMoreElements(); ) {
            int projectId = ((Integer) enumeration.nextElement()).intValue();
            xml.append("<project id=\"" + projectId + "\" name=\"" + CTextUtils.escapeAttributeString(((ProjectInfo) projects.get(Integer.valueOf(projectId))).toString()) + "\"/>");
        }

        xml.append("</list>");
        return xml.toString();
    }

    @Override
    public Hashtable getProjectIssues() {
        // Returns the cached project table, ProjectInfo by Integer id. When the table is missing
        // or empty, checkConnection fills it first. The result can still be null or empty if that
        // load fails.
        if (projectIds == null || projectIds.size() == 0)
            checkConnection();
        return projectIds;
    }

    /**
     * Builds the read-only detail form for issue issueId as XML. Returns null on an empty reply. On
     * any other failure it returns whatever had been built, which is "" if the failure came before
     * the form header.
     */
    @Override
    public String getSessionValue(HttpSession httpsession, String issueId) {
        StringBuffer form = new StringBuffer();
        try {
            // Requests issue/{issueId} with no fields list. The reply is parsed below, including
            // its comment block and any custom fields.
            String reply = restClient.get("issue/" + issueId);
            if (reply == null || reply.length() == 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONObject issue = new JSONObject(reply);
            if (issue != null) {
                String key = issue.getString("key");
                // The id value is not kept, but getInt throws when the reply has no integer id. In
                // that case nothing has been appended yet and the method returns "".
                issue.getInt("id");
                JSONObject fields = issue.getJSONObject("fields");
                String summary = fields.getString("summary");
                String description = "";
                try {
                    description = fields.getString("description");
                } catch (JSONException jsonexception) {
                    description = "";
                }
                String priority = "[Unknown]";
                try {
                    priority = fields.getJSONObject("priority").getString("name");
                } catch (JSONException jsonexception1) {
                    priority = "[Unknown]";
                }
                String status = "[Unknown]";
                try {
                    status = fields.getJSONObject("status").getString("name");
                } catch (JSONException jsonexception2) {
                    status = "[Unknown]";
                }
                String creator = "[Unknown]";
                try {
                    creator = fields.getJSONObject("creator").getString("displayName");
                } catch (JSONException jsonexception3) {
                    creator = "[Unknown]";
                }
                String assignee = "[Unknown]";
                try {
                    assignee = fields.getJSONObject("assignee").getString("displayName");
                } catch (JSONException jsonexception4) {
                    assignee = "[Unknown]";
                }
                String issueType = "";
                try {
                    issueType = fields.getJSONObject("issuetype").getString("name");
                } catch (JSONException jsonexception5) {
                    issueType = "";
                }
                // projectId stays -1 when the issue has no project object. No custom field cache
                // entry exists for -1, so no custom items are added.
                int projectId = -1;
                try {
                    projectId = fields.getJSONObject("project").getInt("id");
                } catch (JSONException jsonexception6) {
                    projectId = -1;
                }
                form.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
                // The identifier item shows the issueId argument as given, without escaping. Items
                // 2, 20 and 1 are written whatever the acceptsCode test below returns.
                form.append("<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + issueId + "\" readOnly=\"true\"/>");
                form.append("<formItem type=\"string\"   id=\"20\" name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"" + CTextUtils.escapeAttributeString(issueType) + "\" readOnly=\"true\"/>");
                // Every bug_id in the connector's urlPattern is replaced with the issue key
                // through a regex replaceAll. Example: .../browse/bug_id with key PRJ-12 gives
                // .../browse/PRJ-12.
                form.append("<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replaceAll("bug_id", key)) + "\" readOnly=\"true\"/>");
                // Reporter, assignee, priority, status, summary, description and custom fields are
                // added only when AppContext.acceptsCode(808) returns true. Otherwise the form
                // holds the identifier, type and URL, then the comments.
                if (AppContext.acceptsCode(808)) {
                    form.append("<formItem type=\"string\"   id=\"3\"  name=\"" + AppContext.localization.getTerm("label.Reporter") + "\" value=\"" + CTextUtils.escapeAttributeString(creator) + "\" readOnly=\"true\"/>");
                    form.append("<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(assignee) + "\" readOnly=\"true\"/>");
                    form.append("<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(priority) + "\" readOnly=\"true\"/>");
                    form.append("<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(status) + "\" readOnly=\"true\"/>");
                    form.append("<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm("label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString(summary) + "\" readOnly=\"true\"/>");
                    form.append("<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
                    // A null description, or the text null, gives an empty CDATA block. Any other
                    // description is formatted by DescriptionFormatter and then escaped for CDATA.
                    form.append("<![CDATA[" + (description == null || description.equals("null") ? "" : CTextUtils.escapeStringForCDATA(DescriptionFormatter.format((short) 10, description))) + "]]>");
                    form.append("</formItem>");
                    // Custom fields appear only when definitions for project projectId are cached, which
                    // an earlier search of that project loads.
                    form.append(getCustomFieldsForDetails(fields, projectId, true));
                }
                // Comment form items are numbered from 100 on
                int itemId = 100;
                try {
                    // A missing comment block, or a comment without an author object or a body,
                    // throws JSONException and stops adding comments. Items already added stay,
                    // and the form still gets its closing tag.
                    JSONObject commentBlock = fields.getJSONObject("comment");
                    if (issue != null) {
                        JSONObject comment = null;
                        JSONArray comments = commentBlock.getJSONArray("comments");
                        if (comments != null) {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + comments.length() + " comments to retrieve");
                            for (int k = 0; k < comments.length(); k++) {
                                comment = (JSONObject) comments.get(k);
                                JSONObject author = comment.getJSONObject("author");
                                String authorName = "[Unknown]";
                                if (author != null)
                                    authorName = author.getString("displayName");
                                String body = comment.getString("body");
                                // Only the first comment item carries the Comments label; later
                                // items have an empty name. Each item's value is the author's
                                // display name, a colon and the body. Example: three comments give
                                // items 100, 101 and 102.
                                if (k <= 0)
                                    form.append("<formItem type=\"html\" id=\"" + itemId++ + "\"  name=\"" + AppContext.localization.getTerm("label.Comments") + "\" value=\"" + CTextUtils.escapeAttributeString(authorName + ": " + body) + "\" readOnly=\"true\"/>");
                                else
                                    form.append("<formItem type=\"html\" id=\"" + itemId++ + "\"  name=\"\" value=\"" + CTextUtils.escapeAttributeString(authorName + ": " + body) + "\" readOnly=\"true\"/>");
                            }

                        }
                    }
                } catch (JSONException jsonexception7) {
                    ;
                }
                form.append("</form>");
            }
        } catch (Exception exception) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving bug details...");
            exception.printStackTrace();
        }
        return form.toString();
    }

    /**
     * Finds issue issueId among the cached issues and returns its descriptor with the browse URL;
     * connectorIndex is the connector index used for access rights. Returns null when no searched project holds the
     * issue.
     */
    @Override
    public CDefectDescriptor getDefectDescriptor(HttpSession httpsession, int connectorIndex, int issueId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "[" + ApiResponses.getSessionLabel(httpsession) + "] getIssueDetailsFromId_API2(" + issueId + ") on connector " + connectorIndex);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "[" + ApiResponses.getSessionLabel(httpsession) + "] - Projects actually accessible: " + projectIds);
        if (issuesByProject != null && issuesByProject.size() > 0)
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: size=" + issuesByProject.size());
        else
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: " + issuesByProject);
        Vector folderRights = AuthSessionUtils.getDefectFolderAccessRights(httpsession, connectorIndex);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "[" + ApiResponses.getSessionLabel(httpsession) + "] connectorFolderAccessRights=" + folderRights);
        // Projects searched are the user's accessible folders when there is a list (none for an
        // empty one), else all cached projects, else all projects after a full refresh.
        Vector searchedProjects = null;
        // A non-null rights vector is used even when it is empty, and then the loop searches
        // nothing and null is returned. A full refresh happens only when the rights are null and
        // no project is cached.
        if (folderRights != null)
            searchedProjects = new Vector(folderRights);
        else if (projectIds != null && projectIds.size() > 0)
            searchedProjects = new Vector(projectIds.keySet());
        else if (projectIds == null || projectIds.size() == 0) {
            refreshIssues();
            if (projectIds == null)
                return null;
            searchedProjects = new Vector(projectIds.keySet());
        }
        for (Iterator iterator = searchedProjects.iterator(); iterator.hasNext(); ) {
            int projectId = ((Integer) iterator.next()).intValue();
            IssueRecord issue = null;
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(httpsession) + "] searching in project " + projectId);
            // A project with no cached table is loaded through loadProjectIssues and then read
            // again. If it still has none, the project is skipped.
            Hashtable issues = (Hashtable) issuesByProject.get("" + projectId);
            if (issues == null) {
                loadProjectIssues(httpsession, projectId);
                issues = (Hashtable) issuesByProject.get("" + projectId);
            }
            if (issues != null) {
                Integer issueIds[] = (Integer[]) issues.keySet().toArray(new Integer[0]);
                // Each table is scanned by comparing every record's id with issueId. The first
                // match in search order is returned.
                for (int index = 0; index < issueIds.length; index++) {
                    issue = (IssueRecord) issues.get(issueIds[index]);
                    if (issue.id == issueId) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "bug details found for " + issue.id);
                        // The browse URL uses a plain String.replace of bug_id with the
                        // URI-escaped key. getSessionValue builds its link with a regex replaceAll
                        // and an unescaped key instead.
                        return new CDefectDescriptor(issue.id, issue.key, issue.name, issue.status, issue.severity, issue.priority, projectId, "", AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replace("bug_id", CTextUtils.escapeURIString(issue.key)));
                    }
                }

            }
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "bug details NOT found but we actually refresh the engine with issues for projects " + searchedProjects);
        return null;
    }

    @Override
    public void disconnect() {
        // Does not close or release the client. It reloads every project and all of its issues,
        // exactly as refreshIssues() does.
        refreshIssues();
    }

    @Override
    public Vector getClosedStatuses() {
        // Returns seven names; the capacity of 4 only sizes the vector at first. The list is wider
        // than the four names buildStatusFilter drops: Resolved, Fermé and Résolu count as closed
        // here but stay in the filter. getStatusWeight gives Resolved and Résolu 40, and Fermé the
        // default 20.
        Vector closedStatuses = new Vector(4);
        closedStatuses.add("Done");
        closedStatuses.add("Resolved");
        closedStatuses.add("Closed");
        closedStatuses.add("Fermé");
        closedStatuses.add("Terminé(e)");
        closedStatuses.add("Résolu");
        closedStatuses.add("Annulé");
        return closedStatuses;
    }

    /**
     * Builds the create-issue form for the project named projectName. Returns null when the name is
     * not in projectIds or when no issue type or priority could be loaded. Item ids 50, 5, 1 and 2
     * are the ones getExternalIssue reads back, so both methods must change together.
     */
    @Override
    public String getEmptyFormXml(String projectName) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting create issue form...");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "container=" + projectName);
        // getProjectId reads projectIds, which has to be loaded before this form is requested. A
        // name not found gives -1, and the form is then not built.
        int projectId = getProjectId(projectName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId=" + projectId);
        if (projectId < 0)
            return null;
        // Types and priorities are fetched from the server on every call. Both replace the shared
        // maps that getExternalIssue later loads again.
        loadIssueTypes(projectId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issueTypeHashMap: " + issueTypeMap);
        if (issueTypeMap == null || issueTypeMap.size() == 0)
            return null;
        loadPriorities(projectId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "priorityHashMap: " + priorityMap);
        if (priorityMap == null || priorityMap.size() == 0) {
            return null;
        } else {
            StringBuffer form = new StringBuffer();
            form.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            form.append("<form>");
            form.append("<formItem type=\"string_choice\"  id=\"50\" name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"\" readOnly=\"false\">");
            // HashMap key order decides the choice order, so it is not fixed. The item value is
            // empty, so the form has no default type or priority.
            Iterator issueTypeNames = issueTypeMap.keySet().iterator();
            do {
                if (!issueTypeNames.hasNext())
                    break;
                Object issueTypeName = issueTypeNames.next();
                form.append("<choice value=\"" + CTextUtils.escapeAttributeString(issueTypeName.toString()) + "\"/>");
            } while (true);
            form.append("</formItem>");
            form.append("<formItem type=\"string_choice\"  id=\"5\" name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"\" readOnly=\"false\">");
            Iterator priorityNames = priorityMap.keySet().iterator();
            do {
                if (!priorityNames.hasNext())
                    break;
                Object priorityName = priorityNames.next();
                form.append("<choice value=\"" + CTextUtils.escapeAttributeString(priorityName.toString()) + "\"/>");
            } while (true);
            form.append("</formItem>");
            // The form marks the name as mandatory and caps it at 128 characters. getExternalIssue
            // does not check either limit when the form comes back.
            form.append("<formItem type=\"string\"         id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Name") + "\" value=\"\" readOnly=\"false\" mandatory=\"true\" maxLength=\"128\"/>");
            form.append("<formItem type=\"html\"           id=\"2\"  name=\"" + AppContext.localization.getTerm("label.Description") + "\" width=\"450\" height=\"110\" value=\"\" readOnly=\"false\" mode=\"edit\"/>");
            // Defaults come from the custom field cache; without this project's definitions from
            // an earlier search, no custom fields are shown.
            form.append(getCustomFieldsForCreateForm(projectId, false));
            form.append("</form>");
            return form.toString();
        }
    }

    /**
     * Fills issueTypeMap with name to id for creatable types of project projectId, skipping
     * sub-tasks and any type named Epic in any case. Callers read the field rather than the return value. A null
     * return still leaves the field holding whatever was added before the failure.
     */
    private HashMap loadIssueTypes(int projectId) {
        // A fresh map is assigned before the request, so getIssueTypeId never sees types from a
        // previous project, even when this load fails.
        issueTypeMap = new HashMap();
        try {
            String reply = restClient.get("issue/createmeta?projectIds=" + projectId);
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "jsonContent1=" + reply);
            // A non-empty first reply always ends this block with a return, so the fallback
            // request runs only when the first reply is null or empty.
            if (reply != null && reply.length() > 0) {
                JSONObject root = new JSONObject(reply);
                if (root != null) {
                    JSONArray projects = root.getJSONArray("projects");
                    if (projects != null) {
                        // Only the first project in the reply is read; projectIds=projectId
                        // narrows the reply to that project.
                        JSONObject project = (JSONObject) projects.get(0);
                        if (project != null) {
                            JSONArray issueTypes = project.getJSONArray("issuetypes");
                            if (issueTypes != null) {
                                for (int j = 0; j < issueTypes.length(); j++) {
                                    JSONObject issueType = (JSONObject) issueTypes.get(j);
                                    if (issueType != null) {
                                        String id = issueType.getString("id");
                                        String name = issueType.getString("name");
                                        // Sub-tasks and types named Epic are skipped. The
                                        // configured type string is searched as raw text, so a
                                        // type named Bug passes a filter of Bugfix;Task.
                                        if (!issueType.getBoolean("subtask") && !name.equalsIgnoreCase("Epic"))
                                            if (AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].indexOf(name) >= 0 || AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].trim().length() == 0)
                                                issueTypeMap.put(name, Integer.parseInt(id));
                                    } else {
                                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"issue type\"...");
                                        return null;
                                    }
                                }

                            } else {
                                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"issue types\"...");
                                return null;
                            }
                        } else {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"project\"...");
                            return null;
                        }
                    } else {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"projects\"...");
                        return null;
                    }
                } else {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"root\"...");
                    return null;
                }
                return issueTypeMap;
            }

            // The per-project issue type endpoint is only used when the first call returns nothing
            String fallbackReply = restClient.get("issue/createmeta/" + projectId + "/issuetypes");
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "jsonContent2=" + fallbackReply);
            if (fallbackReply != null && fallbackReply.length() > 0) {
                JSONObject root = new JSONObject(fallbackReply);
                if (root != null) {
                    // The fallback reply lists types under values, or else under issueTypes. When
                    // neither is present, the method returns null and the map stays empty.
                    JSONArray issueTypes = root.optJSONArray("values");
                    if (issueTypes == null) {
                        issueTypes = root.optJSONArray("issueTypes");
                        if (issueTypes == null) {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"issue types\"...");
                            return null;
                        }
                    }
                    for (int k = 0; k < issueTypes.length(); k++) {
                        JSONObject issueType = (JSONObject) issueTypes.get(k);
                        if (issueType != null) {
                            String id = issueType.getString("id");
                            String name = issueType.getString("name");
                            if (!issueType.getBoolean("subtask") && !name.equalsIgnoreCase("Epic"))
                                if (AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].indexOf(name) >= 0 || AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].trim().length() == 0)
                                    issueTypeMap.put(name, Integer.parseInt(id));
                        } else {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"issue type\"...");
                            return null;
                        }
                    }

                } else {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"root\"...");
                    return null;
                }
            }
        } catch (Exception exception1) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while getting issue types...");
            // The dialog appears only when a display is available, so a headless server only
            // traces the failure. The map keeps any entries added before the failure, and it is
            // returned below.
            if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "<html><body>An error has been detected while retrieving issue types from the Jira server<br/>A network failure has occured</body></html>", "Connection Error", 1);
        }
        return issueTypeMap;
    }

    /**
     * name must be one loaded by the last loadIssueTypes call. An unknown name unboxes null and
     * throws NullPointerException.
     */
    public int getIssueTypeId(String name) {
        return ((Integer) issueTypeMap.get(name)).intValue();
    }

    /**
     * Loads the server-wide priority list as name to id; projectId is not read. Return value, field and
     * dialog behave as in loadIssueTypes.
     */
    private HashMap loadPriorities(int projectId) {
        priorityMap = new HashMap();
        try {
            // The priority list does not depend on projectId, so every project's form and create
            // request use the same names and ids.
            String reply = restClient.get("priority");
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "jsonContent=" + reply);
            if (reply == null || reply.length() == 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONArray priorities = new JSONArray(reply);
            if (priorities != null) {
                for (int j = 0; j < priorities.length(); j++) {
                    JSONObject priority = (JSONObject) priorities.get(j);
                    if (priority != null) {
                        String id = priority.getString("id");
                        String name = priority.getString("name");
                        // Names are keys, so a repeated name keeps the id of its later entry.
                        priorityMap.put(name, Integer.parseInt(id));
                    } else {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"priority\"...");
                        return null;
                    }
                }

            } else {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing \"root\"...");
                return null;
            }
        } catch (Exception exception) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while getting priorities...");
            if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "<html><body>An error has been detected while retrieving priorities from the Jira server<br/>A network failure has occured</body></html>", "Connection Error", 1);
        }
        return priorityMap;
    }

    /**
     * name must be one loaded by the last loadPriorities call. An unknown name unboxes null and
     * throws NullPointerException.
     */
    public int getPriorityId(String name) {
        return ((Integer) priorityMap.get(name)).intValue();
    }

    /**
     * Creates an issue in the project named projectName from the submitted form (JSON holding
     * form.formItem) and returns its descriptor. Returns null when types or priorities can't be
     * loaded, the reply is empty, or the request or its parsing fails. An unknown type or priority
     * name throws from getIssueTypeId or getPriorityId, and a malformed form throws from the
     * JSONObject constructor; neither is caught here.
     */
    @Override
    public CExternalIssueDescriptor getExternalIssue(String projectName, String form) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "container=" + projectName);
        // A name not found gives -1, and this method does not check it. The -1 goes on to the
        // createmeta request, the custom field lookup and the project id in the body.
        int projectId = getProjectId(projectName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId=" + projectId);
        if (form == null || form.length() == 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
            return null;
        }
        // The maps are reloaded before getIssueTypeId and getPriorityId read them, so the names
        // from the form resolve against current server data for this project.
        loadIssueTypes(projectId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issueTypeHashMap: " + issueTypeMap);
        if (issueTypeMap == null || issueTypeMap.size() == 0)
            return null;
        loadPriorities(projectId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "priorityHashMap: " + priorityMap);
        if (priorityMap == null || priorityMap.size() == 0)
            return null;
        // Item 50 holds the type name and item 5 the priority name, matching getEmptyFormXml. Item
        // 1 is the summary and item 2 the description, which is read with getTextFieldValue.
        String issueTypeName = ApiResponses.getFieldValue(form, 50);
        int issueTypeId = getIssueTypeId(issueTypeName);
        String priorityName = ApiResponses.getFieldValue(form, 5);
        int priorityId = getPriorityId(priorityName);
        String defectName = ApiResponses.getFieldValue(form, 1);
        String defectDescription = ApiResponses.getTextFieldValue(form, 2);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "projectId                            = " + projectId);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "issueTypeStr                         = " + issueTypeName);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "issueType                            = " + issueTypeId);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "priorityStr                          = " + priorityName);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "priority                             = " + priorityId);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "defectName                           = " + defectName);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "defectDescriptionAndStepsToReproduce = " + defectDescription);
        String formattedDefectName = defectName;
        String formattedDefectDescription = defectDescription;
        // The summary is converted from the form's pseudo-HTML to plain text. The description is
        // formatted for submit with the same code 10 that getSessionValue uses to display it. The
        // descriptor returned below keeps the raw values.
        if (defectName != null)
            formattedDefectName = CConversionUtils.pseudoHtmlToPlainTextFormatting(defectName);
        if (defectDescription != null)
            formattedDefectDescription = DescriptionFormatter.formatForSubmit((short) 10, defectDescription);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "formattedDefectName                           = " + formattedDefectName);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "formattedDefectDescriptionAndStepsToReproduce = " + formattedDefectDescription);
        StringBuffer body = new StringBuffer();
        body.append("{");
        body.append("   \"fields\": {");
        body.append("      \"project\": {");
        body.append("         \"id\": \"" + projectId + "\"");
        body.append("      },");
        body.append("      \"summary\": \"" + CTextUtils.escapeJsonValue(formattedDefectName) + "\",");
        body.append("      \"description\": \"" + CTextUtils.escapeJsonValue(formattedDefectDescription) + "\",");
        body.append("      \"issuetype\": {");
        body.append("        \"id\": \"" + issueTypeId + "\"");
        body.append("      },");
        body.append("      \"priority\": {");
        body.append("        \"id\": \"" + priorityId + "\"");
        body.append("      }");
        // Each custom field entry starts with its own comma after the priority object, so an empty
        // result still leaves valid JSON. The submitted form text is parsed again here as a
        // JSONObject.
        body.append(getCustomFieldsJsonBody(projectId, new JSONObject(form)));
        body.append("   }");
        body.append("}");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "postData=" + body.toString());
        try {
            String reply = restClient.post("issue/", body.toString());
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "new jsonContent=" + reply);
            if (reply == null || reply.length() == 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }
            JSONObject created = new JSONObject(reply);
            // The reply's id and key are read as strings. The id is parsed to int for the
            // descriptor, and the descriptor gets the raw name and description, not the formatted
            // ones.
            String newId = created.getString("id");
            String newKey = created.getString("key");
            try {
                return new CExternalIssueDescriptor(Integer.parseInt(newId), newKey, issueTypeName, priorityName, "20", defectName, defectDescription);
            } catch (Exception exception1) {
                // When the new id isn't an integer, the issue already exists on the server, but
                // this path ends by returning null.
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't convert " + newId + " to integer");
            }
        } catch (Exception exception) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while creating issue...");
            return null;
        }
        return null;
    }

    /**
     * Returns true when at least one issue in the filtered projects was created or updated since
     * sinceMillis (UTC milliseconds). Only the first page is requested. An empty reply, no issues or any
     * failure all return false, so an error reads the same as "no change".
     */
    @Override
    public boolean isAllowed(HttpSession httpsession, long sinceMillis) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "changesOccurredSince_API(" + CCalendarUtils.millisTimeUTCToDateString(sinceMillis) + ")");
        // Only the type clause filters this query. The status filters and customFilter are not
        // added, so changes to issues in any status count.
        String issueTypeFilter = issueTypeFilterQuery;
        if (httpsession != null && httpsession.getAttribute("thirdparty.bugtracking.filter.issuetypes") != null && ((String) httpsession.getAttribute("thirdparty.bugtracking.filter.issuetypes")).trim().length() > 0) {
            String sessionIssueTypes = (String) httpsession.getAttribute("thirdparty.bugtracking.filter.issuetypes");
            issueTypeFilter = buildIssueTypeFilter(CConversionUtils.delimitedStringToStringVector(sessionIssueTypes, ";"));
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "overwrittenFilterIssueType = " + issueTypeFilter);
        Vector projectKeys = new Vector();
        // projectIds is loaded and kept when it is missing or empty. All cached project keys go
        // into the query, whatever the session's folder rights are.
        if (projectIds == null || projectIds.size() == 0)
            projectIds = fetchProjects();
        if (projectIds == null)
            return false;
        for (Iterator iterator = projectIds.values().iterator(); iterator.hasNext(); ) {
            ProjectInfo projectinfo = (ProjectInfo) iterator.next();
            projectKeys.add(projectinfo.key);
        }

        // Elapsed whole minutes plus one, so a partial minute is still covered. Example: sinceMillis
        // 150 seconds ago gives 150000 / 1000 / 60 = 2, plus 1 = 3, searched as -3m.
        long minutes = (CCalendarUtils.getCurrentTimeMillis() - sinceMillis) / 1000L / 60L + 1L;
        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "searching for changed issues in the last " + minutes + " minutes...");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving CHANGED issues (first page only)...");
        try {
            // With 3 minutes the time part reads (created >= -3m OR updated >= -3m). The keys come
            // from projectIds' ProjectInfo values, joined by vectorToDelimitedString.
            String jql = "project IN (" + CConversionUtils.vectorToDelimitedString(projectKeys) + ") AND (created >= -" + minutes + "m OR updated >= -" + minutes + "m) " + issueTypeFilter;
            StringBuffer body = new StringBuffer();
            body.append("{");
            // No fields or page settings are sent. The result depends only on whether the first
            // page's issues array is non-empty.
            body.append("\"jql\": \"" + CTextUtils.escapeJsonValue(jql) + "\"");
            body.append("}");
            String reply = restClient.post("search/jql", body.toString());
            if (reply == null || reply.length() == 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return false;
            }
            JSONObject result = new JSONObject(reply);
            // getJSONArray throws when the reply has no issues key. The catch turns that into
            // false and, when a display exists, shows a dialog.
            JSONArray issues = result.getJSONArray("issues");
            if (issues == null)
                return false;
            if (issues.length() <= 0)
                return false;
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there have been at least " + issues.length() + " issues updated or created");
            return true;
        } catch (Exception exception) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving defects (first page only)...");
            exception.printStackTrace();
            if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "<html><body>An error has been detected while retrieving some defects from the Jira server<br/>A network failure has occured</body></html>", "Connection Error", 1);
            return false;
        }
    }

    @Override
    public short getStatusWeight(String status) {
        // Names are compared without regard to case. Open, Reopened, To Do and their French forms
        // give 20. In Progress, In Review and En Cours give 30. Resolved and Résolu give 40.
        if (status.equalsIgnoreCase("Open") || status.equalsIgnoreCase("Reopened") || status.equalsIgnoreCase("To Do") || status.equalsIgnoreCase("Ouvert") || status.equalsIgnoreCase("Rouvert") || status.equalsIgnoreCase("À faire"))
            return 20;
        if (status.equalsIgnoreCase("In Progress") || status.equalsIgnoreCase("In Review") || status.equalsIgnoreCase("En Cours"))
            return 30;
        if (status.equalsIgnoreCase("Resolved") || status.equalsIgnoreCase("Résolu"))
            return 40;
        // Any name not matched above ends here. Closed, Done, Terminé(e) and Annulé give 50, and
        // all other names, such as Backlog or Fermé, give 20.
        return (short) (!status.equalsIgnoreCase("Closed") && !status.equalsIgnoreCase("Done") && !status.equalsIgnoreCase("Terminé(e)") && !status.equalsIgnoreCase("Annulé") ? 20 : 50);
    }

    @Override
    public short getHighWeight(String priority) {
        // Case-insensitive. Blocker, Critical and Highest give 10. Major, High and Medium give 20.
        // Minor, Low, Trivial and Lowest give 30. Any other name, including [Unknown], gives 20.
        if (priority.equalsIgnoreCase("Blocker") || priority.equalsIgnoreCase("Critical") || priority.equalsIgnoreCase("Highest"))
            return 10;
        if (priority.equalsIgnoreCase("Major") || priority.equalsIgnoreCase("High") || priority.equalsIgnoreCase("Medium"))
            return 20;
        return (short) (!priority.equalsIgnoreCase("Minor") && !priority.equalsIgnoreCase("Low") && !priority.equalsIgnoreCase("Trivial") && !priority.equalsIgnoreCase("Lowest") ? 20 : 30);
    }

    /**
     * Returns the id of the first cached project whose stored name equals projectName exactly, or
     * -1. Order follows the Hashtable enumeration, so with duplicate names the result is not
     * fixed. projectIds must be non-null.
     */
    private int getProjectId(String projectName) {
        for (Enumeration enumeration = projectIds.keys(); enumeration.hasMoreElements(); ) {
            int projectId = ((Integer) enumeration.nextElement()).intValue();
            if (((ProjectInfo) projectIds.get(Integer.valueOf(projectId))).name.equals(projectName))
                return projectId;
        }

        return -1;
    }

    /**
     * Each entry begins with a comma so the list can follow issuetype directly in the fields
     * array. Example: ids 10010 and 10020 give ,"customfield_10010","customfield_10020". An empty
     * vector gives "".
     */
    private String buildCustomFieldList(Vector fieldIds) {
        StringBuffer list = new StringBuffer();
        for (Iterator iterator = fieldIds.iterator(); iterator.hasNext(); ) {
            int fieldId = ((Integer) iterator.next()).intValue();
            list.append(",\"customfield_" + fieldId + "\"");
        }

        return list.toString();
    }

    /**
     * Reads custom field definitions for project projectId from create metadata with expanded
     * fields and caches them in customFieldsByProject. Only the first project in the reply is
     * read, across all its issue types. A field listed by several types is kept once, from the
     * first type that lists it.
     */
    private void loadCustomFields(int projectId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getAllCustomFieldsData(" + projectId + ")");
        try {
            // The expand parameter makes each issue type in the reply carry its field definitions,
            // which the loop below walks for customfield_ keys.
            String reply = restClient.get("issue/createmeta?projectIds=" + projectId + "&expand=projects.issuetypes.fields");
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "JSON ALL CUSTOM FIELDS RETURNED = " + reply);
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "getAllCustomFieldsData = " + reply);
            if (reply == null || reply.length() == 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return;
            }
            JSONObject root = new JSONObject(reply);
            if (root != null) {
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "getting custom fields data...");
                Vector descriptors = new Vector();
                Hashtable valueTypes = new Hashtable();
                try {
                    Vector seenIds = new Vector();
                    // An empty projects array, or a type without fields, throws here. The inner
                    // catch then lets the put below store whatever descriptors were gathered,
                    // possibly none, so the project is not loaded again.
                    JSONArray issueTypes = root.getJSONArray("projects").getJSONObject(0).getJSONArray("issuetypes");
                    for (int typeIndex = 0; typeIndex < issueTypes.length(); typeIndex++) {
                        JSONObject fields = issueTypes.getJSONObject(typeIndex).getJSONObject("fields");
                        Iterator fieldKeys = fields.keys();
                        do {
                            if (!fieldKeys.hasNext())
                                break;
                            String fieldKey = (String) fieldKeys.next();
                            if (fieldKey.startsWith("customfield_")) {
                                // The number is the key text after the prefix. Example:
                                // customfield_10010 gives 10010, which becomes both the descriptor
                                // id and the form item id.
                                int fieldId = Integer.parseInt(fieldKey.replace("customfield_", ""));
                                if (!seenIds.contains(Integer.valueOf(fieldId))) {
                                    seenIds.add(Integer.valueOf(fieldId));
                                    JSONObject field = fields.getJSONObject(fieldKey);
                                    String name = field.getString("name");
                                    JSONArray allowedValueList = null;
                                    Vector allowedValues = null;
                                    try {
                                        // allowedValues stays null when the field lists none or
                                        // the list can't be read. An entry without a value string
                                        // is skipped and only its stack trace is printed.
                                        allowedValueList = field.getJSONArray("allowedValues");
                                        if (allowedValueList != null) {
                                            allowedValues = new Vector();
                                            for (int k = 0; k < allowedValueList.length(); k++) {
                                                JSONObject allowedValue = allowedValueList.getJSONObject(k);
                                                try {
                                                    allowedValues.add(allowedValue.getString("value"));
                                                } catch (Exception exception1) {
                                                    exception1.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (Exception exception2) {
                                        allowedValues = null;
                                    }
                                    String valueType;
                                    try {
                                        JSONObject schema = field.getJSONObject("schema");
                                        String type = schema.getString("type");
                                        valueType = null;
                                        // Only these schema types are kept. Any other type leaves
                                        // valueType null and the field is dropped from the cache.
                                        if (type.equals("string") || type.equals("date") || type.equals("datetime") || type.equals("option") || type.equals("option-with-child"))
                                            valueType = type;
                                        else if (type.equals("number"))
                                            valueType = type;
                                        else if (type.equals("boolean"))
                                            valueType = type;
                                        else if (type.equals("group") || type.equals("version") || type.equals("resolution") || type.equals("component"))
                                            valueType = type;
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                        valueType = null;
                                    }
                                    if (valueType != null) {
                                        String defaultValue = null;
                                        try {
                                            // getBoolean throws when hasDefaultValue is absent.
                                            // The catch then leaves defaultValue null, so the
                                            // create form shows the field empty.
                                            boolean hasDefault = field.getBoolean("hasDefaultValue");
                                            // Defaults are read in the shape each type uses. A
                                            // missing or differently shaped default leaves
                                            // defaultValue null.
                                            if (hasDefault)
                                                if (valueType.equals("string")) {
                                                    try {
                                                        defaultValue = "" + field.getString("defaultValue");
                                                    } catch (Exception exception3) {
                                                        exception3.printStackTrace();
                                                    }
                                                } else if (valueType.equals("date")) {
                                                    try {
                                                        defaultValue = "" + field.getString("defaultValue");
                                                    } catch (Exception exception4) {
                                                        exception4.printStackTrace();
                                                    }
                                                } else if (valueType.equals("datetime")) {
                                                    try {
                                                        defaultValue = "" + field.getString("defaultValue");
                                                    } catch (Exception exception5) {
                                                        exception5.printStackTrace();
                                                    }
                                                } else if (valueType.equals("option")) {
                                                    try {
                                                        defaultValue = "" + field.getJSONObject("defaultValue").getString("value");
                                                    } catch (Exception exception6) {
                                                        exception6.printStackTrace();
                                                    }
                                                } else if (valueType.equals("option-with-child")) {
                                                    try {
                                                        defaultValue = "" + field.getJSONObject("defaultValue").getString("value");
                                                    } catch (Exception exception7) {
                                                        exception7.printStackTrace();
                                                    }
                                                } else if (valueType.equals("number")) {
                                                    try {
                                                        defaultValue = "" + field.getInt("defaultValue");
                                                    } catch (Exception exception8) {
                                                        exception8.printStackTrace();
                                                    }
                                                } else if (valueType.equals("boolean")) {
                                                    try {
                                                        defaultValue = "" + field.getBoolean("defaultValue");
                                                    } catch (Exception exception9) {
                                                        exception9.printStackTrace();
                                                    }
                                                } else if (valueType.equals("group")) {
                                                    try {
                                                        defaultValue = "" + field.getJSONObject("defaultValue").getString("name");
                                                    } catch (Exception exception10) {
                                                        exception10.printStackTrace();
                                                    }
                                                } else if (valueType.equals("version")) {
                                                    // Version defaults are tried in three shapes: an
                                                    // object with name, then an array of such objects,
                                                    // then the array's first element as text. The first
                                                    // shape that works wins. Component defaults use the
                                                    // same order.
                                                    try {
                                                        defaultValue = "" + field.getJSONObject("defaultValue").getString("name");
                                                    } catch (Exception exception11) {
                                                        defaultValue = null;
                                                    }
                                                    if (defaultValue == null)
                                                        try {
                                                            defaultValue = "" + field.getJSONArray("defaultValue").getJSONObject(0).getString("name");
                                                        } catch (Exception exception12) {
                                                            defaultValue = null;
                                                        }
                                                    if (defaultValue == null)
                                                        try {
                                                            defaultValue = "" + field.getJSONArray("defaultValue").get(0);
                                                        } catch (Exception exception13) {
                                                            exception13.printStackTrace();
                                                        }
                                                } else if (valueType.equals("resolution"))
                                                    try {
                                                        defaultValue = "" + field.getJSONObject("defaultValue").getString("name");
                                                    } catch (Exception exception14) {
                                                        exception14.printStackTrace();
                                                    }
                                                else if (valueType.equals("component")) {
                                                    try {
                                                        defaultValue = "" + field.getJSONObject("defaultValue").getString("name");
                                                    } catch (Exception exception15) {
                                                        defaultValue = null;
                                                    }
                                                    if (defaultValue == null)
                                                        try {
                                                            defaultValue = "" + field.getJSONArray("defaultValue").getJSONObject(0).getString("name");
                                                        } catch (Exception exception16) {
                                                            defaultValue = null;
                                                        }
                                                    if (defaultValue == null)
                                                        try {
                                                            defaultValue = "" + field.getJSONArray("defaultValue").get(0);
                                                        } catch (Exception exception17) {
                                                            exception17.printStackTrace();
                                                        }
                                                }
                                        } catch (Exception exception18) {
                                            exception18.printStackTrace();
                                        }
                                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "+ " + name);
                                        descriptors.add(new CThirdPartyCustomFieldDescriptor(fieldId, name, allowedValues, defaultValue, valueType));
                                        valueTypes.put(fieldId, valueType);
                                    }
                                }
                            }
                        } while (true);
                    }

                } catch (Exception exception) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't parse custom field structure!");
                }
                // The vector is stored even when parsing stopped partway, so the project keeps
                // that partial list until the engine is rebuilt.
                customFieldsByProject.put(projectId, descriptors);
            }
        } catch (Exception exception19) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving custom fields data...");
            exception19.printStackTrace();
        }
    }

    /**
     * Builds custom field form items for an issue from its fields object, using the cached
     * definitions of project projectId; readOnly is written into every item. Each item id is the
     * custom field number.
     */
    private String getCustomFieldsForDetails(JSONObject fields, int projectId, boolean readOnly) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getCustomFieldsForIssueDetailsForm(" + projectId + "," + readOnly + ")");
        // Without a cached vector for projectId no items are written; nothing is loaded here.
        Vector descriptors = (Vector) customFieldsByProject.get(projectId);
        if (descriptors == null)
            return "";
        StringBuffer items = new StringBuffer();
        for (Iterator iterator = descriptors.iterator(); iterator.hasNext(); ) {
            CThirdPartyCustomFieldDescriptor descriptor = (CThirdPartyCustomFieldDescriptor) iterator.next();
            int fieldId = descriptor.customFieldId;
            String name = descriptor.customFieldName;
            Vector allowedValues = descriptor.customFieldAllowedValues;
            String valueType = descriptor.customFieldValueType;
            // Values are read per type in the same shapes loadCustomFields uses for defaults. An
            // absent field leaves value null, and it is then shown as empty.
            String value = null;
            // Each type test is a separate if, but a descriptor has one type, so at most one read
            // runs per field. A read that fails leaves value null.
            if (valueType.equals("string"))
                try {
                    value = "" + fields.getString("customfield_" + fieldId);
                } catch (Exception exception) {
                    ;
                }
            if (valueType.equals("date"))
                try {
                    value = "" + fields.getString("customfield_" + fieldId);
                } catch (Exception exception1) {
                    ;
                }
            if (valueType.equals("datetime"))
                try {
                    value = "" + fields.getString("customfield_" + fieldId);
                } catch (Exception exception2) {
                    ;
                }
            if (valueType.equals("option"))
                try {
                    value = "" + fields.getJSONObject("customfield_" + fieldId).getString("value");
                } catch (Exception exception3) {
                    ;
                }
            if (valueType.equals("option-with-child"))
                try {
                    value = "" + fields.getJSONObject("customfield_" + fieldId).getString("value");
                } catch (Exception exception4) {
                    ;
                }
            if (valueType.equals("number"))
                try {
                    value = "" + fields.getInt("customfield_" + fieldId);
                } catch (Exception exception5) {
                    ;
                }
            if (valueType.equals("boolean"))
                try {
                    value = "" + fields.getBoolean("customfield_" + fieldId);
                } catch (Exception exception6) {
                    ;
                }
            if (valueType.equals("group"))
                try {
                    value = "" + fields.getJSONObject("customfield_" + fieldId).getString("name");
                } catch (Exception exception7) {
                    ;
                }
            if (valueType.equals("version")) {
                try {
                    value = "" + fields.getJSONObject("customfield_" + fieldId).getString("name");
                } catch (Exception exception8) {
                    value = null;
                }
                if (value == null)
                    try {
                        value = "" + fields.getJSONArray("customfield_" + fieldId).getJSONObject(0).getString("name");
                    } catch (Exception exception9) {
                        value = null;
                    }
                if (value == null)
                    try {
                        value = "" + fields.getJSONArray("customfield_" + fieldId).get(0);
                    } catch (Exception exception10) {
                        ;
                    }
            }
            if (valueType.equals("resolution"))
                try {
                    value = "" + fields.getJSONObject("customfield_" + fieldId).getString("name");
                } catch (Exception exception11) {
                    ;
                }
            if (valueType.equals("component")) {
                try {
                    value = "" + fields.getJSONObject("customfield_" + fieldId).getString("name");
                } catch (Exception exception12) {
                    value = null;
                }
                if (value == null)
                    try {
                        value = "" + fields.getJSONArray("customfield_" + fieldId).getJSONObject(0).getString("name");
                    } catch (Exception exception13) {
                        value = null;
                    }
                if (value == null)
                    try {
                        value = "" + fields.getJSONArray("customfield_" + fieldId).get(0);
                    } catch (Exception exception14) {
                        ;
                    }
            }
            if (value == null)
                value = "";
            // Numbers become integer items and booleans become boolean items. Other types become
            // string_choice items when allowed values exist, one choice per value, and plain
            // string items otherwise. Item ids are the custom field numbers, which
            // getCustomFieldsJsonBody matches later.
            if (valueType.equals("number"))
                items.append("<formItem type=\"integer\"            id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + CTextUtils.escapeAttributeString(value) + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\"/>");
            else if (valueType.equals("boolean")) {
                items.append("<formItem type=\"boolean\"            id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + CTextUtils.escapeAttributeString(value) + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\"/>");
            } else
            if (allowedValues != null && allowedValues.size() != 0) {
                items.append("<formItem type=\"string_choice\"  id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + CTextUtils.escapeAttributeString(value) + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\">");
                String choice;
                // The loop's update clause appends each choice after the body has read it, so
                // every allowed value gives exactly one choice element.
                for (Iterator choices = allowedValues.iterator(); choices.hasNext(); items.append("<choice value=\"" + CTextUtils.escapeAttributeString(choice) + "\"/>"))
                    choice = (String) choices.next();

                items.append("</formItem>");
            } else
                items.append("<formItem type=\"string\"         id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + CTextUtils.escapeAttributeString(value) + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\"/>");
        }

        return items.toString();
    }

    /**
     * Uses the same item layout as getCustomFieldsForDetails, but values come from each
     * descriptor's cached default and are empty when it is null. getEmptyFormXml passes readOnly
     * false, so the items can be edited.
     */
    private String getCustomFieldsForCreateForm(int projectId, boolean readOnly) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getCustomFieldsForCreateIssueForm(" + projectId + "," + readOnly + ")");
        Vector descriptors = (Vector) customFieldsByProject.get(projectId);
        if (descriptors == null)
            return "";
        StringBuffer items = new StringBuffer();
        for (Iterator iterator = descriptors.iterator(); iterator.hasNext(); ) {
            CThirdPartyCustomFieldDescriptor descriptor = (CThirdPartyCustomFieldDescriptor) iterator.next();
            int fieldId = descriptor.customFieldId;
            String name = descriptor.customFieldName;
            Vector allowedValues = descriptor.customFieldAllowedValues;
            String defaultValue = descriptor.customFieldDefaultValue;
            String valueType = descriptor.customFieldValueType;
            if (valueType.equals("number"))
                items.append("<formItem type=\"integer\"            id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + (defaultValue != null ? CTextUtils.escapeAttributeString(defaultValue) : "") + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\"/>");
            else if (valueType.equals("boolean")) {
                items.append("<formItem type=\"boolean\"            id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + (defaultValue != null ? CTextUtils.escapeAttributeString(defaultValue) : "") + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\"/>");
            } else
            if (allowedValues != null && allowedValues.size() != 0) {
                items.append("<formItem type=\"string_choice\"  id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + (defaultValue != null ? CTextUtils.escapeAttributeString(defaultValue) : "") + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\">");
                String choice;
                for (Iterator choices = allowedValues.iterator(); choices.hasNext(); items.append("<choice value=\"" + CTextUtils.escapeAttributeString(choice) + "\"/>"))
                    choice = (String) choices.next();

                items.append("</formItem>");
            } else
                items.append("<formItem type=\"string\"         id=\"" + fieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + (defaultValue != null ? CTextUtils.escapeAttributeString(defaultValue) : "") + "\" readOnly=\"" + (readOnly ? "true" : "false") + "\"/>");
        }

        return items.toString();
    }

    /**
     * Builds the custom field part of the create body from the submitted form parsed into
     * submitted. Returns "" when submitted is null.
     */
    private String getCustomFieldsJsonBody(int projectId, JSONObject submitted) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getCustomFieldsForCreateIssueJsonBody()");
        StringBuffer body = new StringBuffer();
        Vector descriptors = (Vector) customFieldsByProject.get(projectId);
        if (submitted == null || descriptors == null)
            return body.toString();
        // For each cached field, every submitted item is scanned for a matching id, so a field
        // missing from the form adds nothing to the body.
        for (Iterator iterator = descriptors.iterator(); iterator.hasNext(); ) {
            CThirdPartyCustomFieldDescriptor descriptor = (CThirdPartyCustomFieldDescriptor) iterator.next();
            int fieldId = descriptor.customFieldId;
            String name = descriptor.customFieldName;
            Vector allowedValues = descriptor.customFieldAllowedValues;
            String defaultValue = descriptor.customFieldDefaultValue;
            String valueType = descriptor.customFieldValueType;
            try {
                // Reading form, formItem or an item's id can throw. The catch is per descriptor,
                // so a failure skips only the rest of that field's scan and the next field is
                // still tried.
                JSONObject form = submitted.getJSONObject("form");
                if (form != null) {
                    JSONArray formItems = form.getJSONArray("formItem");
                    for (int k = 0; k < formItems.length(); k++) {
                        JSONObject formItem = formItems.getJSONObject(k);
                        if (fieldId == formItem.getInt("id")) {
                            // String, date and datetime values are sent as JSON strings, and
                            // skipped when blank. Options are sent as an object with value, and
                            // group, version, resolution and component as an object with name.
                            // Example: option field 10010 set to High adds ,"customfield_10010":
                            // {"value": "High"}.
                            if (valueType.equals("string")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                }
                            } else
                            if (valueType.equals("date")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                }
                            } else
                            if (valueType.equals("datetime")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                }
                            } else
                            if (valueType.equals("option")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": {");
                                    body.append("        \"value\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                    body.append("      }");
                                }
                            } else
                            if (valueType.equals("option-with-child")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": {");
                                    body.append("        \"value\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                    body.append("      }");
                                }
                            } else
                            if (valueType.equals("number")) {
                                // Number and boolean fields are sent once matched, with no blank
                                // check. A blank or non-numeric number makes getInt throw, and the
                                // catch then drops that field from the body.
                                int numberValue = formItem.getInt("value");
                                body.append("      ,");
                                body.append("      \"customfield_" + fieldId + "\": " + numberValue);
                            } else
                            if (valueType.equals("boolean")) {
                                boolean booleanValue = formItem.getBoolean("value");
                                body.append("      ,");
                                body.append("      \"customfield_" + fieldId + "\": " + booleanValue);
                            } else
                            if (valueType.equals("group")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": {");
                                    body.append("        \"name\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                    body.append("      }");
                                }
                            } else
                            if (valueType.equals("version")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": {");
                                    body.append("        \"name\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                    body.append("      }");
                                }
                            } else
                            if (valueType.equals("resolution")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": {");
                                    body.append("        \"name\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                    body.append("      }");
                                }
                            } else
                            if (valueType.equals("component")) {
                                String value = formItem.getString("value");
                                if (value != null && value.trim().length() > 0) {
                                    body.append("      ,");
                                    body.append("      \"customfield_" + fieldId + "\": {");
                                    body.append("        \"name\": \"" + CTextUtils.escapeJsonValue(value) + "\"");
                                    body.append("      }");
                                }
                            }
                        }
                    }

                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return body.toString();
    }
}
