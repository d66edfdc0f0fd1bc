/*
 * Connects to a Jira server through its REST API, via a JiraRestClient, and turns its projects and
 * issues into the JSON, XML and descriptor forms the rest of the application reads. Projects are
 * cached in projectIds (Integer id to ProjectInfo) and their issues in issuesByProject (project id
 * as a String to a table of Integer issue id to IssueRecord); loadIssues rebuilds both tables, and
 * writeReport, getIssueTitle and getDefectDescriptor read them, loading them when they are empty.
 * Configured project, status and issue-type filters become JQL clauses, and a caller's HTTP
 * session can override the status and issue-type ones. Issue creation takes two calls:
 * getEmptyFormXml builds a form whose field ids getExternalIssue later reads back, and both first
 * load the issue types and priorities from the server. Jira status and priority names are mapped
 * to numeric weights, and isAllowed asks the server whether anything changed since a given time.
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

/**
 * Most methods that rebuild or read the cached tables are synchronized on the instance, so a full
 * reload in loadIssues holds back the other synchronized methods until it ends.
 */
public class JiraRestEngine2 extends AbstractIssueReport
{
	/**
	 * JSON key read from creator, assignee, comment author and user-type custom field objects to
	 * get the person's shown name.
	 */
	private final String	displayNameKey				= "displayName";

	// settings taken from the bug-tracking configuration of the given connector
	public JiraRestEngine2(int refreshCount)
	{ this(refreshCount,
			AppContext.bugTrackingPropsAlt.urlXmlRpcServer[refreshCount],
			AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals("User's login credentials (XStudio or LDAP/Active Directory)")
																		&& AppContext.loginUsername != null
																		&& (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount]
																				|| AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount] == null
																				|| AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length() <= 0) ? AppContext.loginUsername
																																																	: AppContext.bugTrackingPropsAlt.username[refreshCount],
			AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals("User's login credentials (XStudio or LDAP/Active Directory)")
																		&& AppContext.loginPassword != null
																		&& (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount]
																				|| AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount] == null
																				|| AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length() <= 0) ? AppContext.loginPassword
																																																	: AppContext.bugTrackingPropsAlt.getPassword(refreshCount),
			AppContext.bugTrackingPropsAlt.filterProjects[refreshCount],
			AppContext.bugTrackingPropsAlt.filterStatus[refreshCount],
			AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount],
			AppContext.bugTrackingPropsAlt.filterCustomArgument[refreshCount],
			AppContext.bugTrackingPropsAlt.customFields[refreshCount]);

	}

	// if the servers are provided
	public JiraRestEngine2(int refreshCount,
							String url,
							String username,
							String password,
							String filterProjects,
							String filterStatus,
							String filterIssueTypes,
							String filterCustomArgument,
							String customFields)
	{
		// Both constructors end up here. The index-only one uses the logged-in user's name and
		// password instead of the connector's configured ones only when three things hold: the
		// connector uses the login-credentials mode, the login value is non-null, and personal
		// bug-tracking settings are off or the personal username is blank.
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"instantiate the Bug-Tracking JIRA REST engine " + url + "...");
		// This index selects the entry in every per-connector configuration array read later
		// (filter statuses, URL pattern, issue-type filter), so it has to be valid for all of
		// them.
		this.refreshCount = refreshCount;

		// Each filter string is split on semicolons, so "ABC;XYZ" becomes the two project keys ABC
		// and XYZ.
		filterProjectKeys = CConversionUtils.delimitedStringToStringVector(filterProjects, ";");
		filterStatuses = CConversionUtils.delimitedStringToStringVector(filterStatus, ";");
		this.filterIssueTypes = CConversionUtils.delimitedStringToStringVector(filterIssueTypes, ";");
		this.filterCustomArgument = filterCustomArgument;
		// Custom field numbers, for example "10010;10200", become the Integers 10010 and 10200.
		// They drive the extra fields= entries and the names expansion in fetchProjectIssues, and
		// the extra rows in getSessionValue.
		customFieldIds = CConversionUtils.delimitedStringToIntegerVector(customFields, ";");
		// Starts empty and is replaced on the first page of each fetchProjectIssues call, so
		// getSessionValue shows custom field names only after some issue fetch has run.
		customFieldNames = new Hashtable();

		// The default status clause keeps closed-like statuses (acceptClosed is true).
		// fetchProjectIssues builds its own clause on each call with the flag it is given.
		statusFilterQuery = buildStatusFilter(filterStatuses, true);
		issueTypeFilterQuery = buildIssueTypeFilter(this.filterIssueTypes);

		// The URL, username and filters are traced at level 3; the password is not.
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"> url                           = " + url + ".");
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"> username                      = " + username + ".");
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"> server filterProjectKeyVector = " + filterProjectKeys + ".");
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"> server statusFilterQuery      = " + statusFilterQuery + ".");
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"> server issueTypeFilterQuery   = " + issueTypeFilterQuery + ".");
		// The session overrides are the "thirdparty.bugtracking.filter.status" and
		// "thirdparty.bugtracking.filter.issuetypes" attributes, read in fetchProjectIssues and
		// isAllowed.
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"If running from the REST API server, the filters can be overwritten on the fly");

		// Built last. Every request in the class goes through this client with a path relative to
		// the REST base, such as "project" or "search?jql=...".
		restClient = new JiraRestClient(refreshCount, url, username, password);
	}

	/**
	 * Returns a JQL fragment that starts with "AND" and ends with a space, so it can follow the
	 * project condition directly; an empty list gives "" and adds no clause.
	 */
	private String buildStatusFilter(Vector filterStatuses, boolean acceptClosed)
	{
		if (!filterStatuses.isEmpty()) {
			StringBuffer msg = new StringBuffer();
			msg.append("AND status in (");
			for (int j = 0; j < filterStatuses.size(); j++) {
				// A single quote becomes a backslash and a quote, so "Won't Fix" becomes Won\'t
				// Fix, and then 'Won\'t Fix' because it contains a space.
				String filteredStatus = ((String) filterStatuses.get(j)).replaceAll("'", "\\\\'");
				// The four comparisons are ANDed and then ORed with acceptClosed. With
				// acceptClosed true every status is kept; with false, Closed, Done, Terminé(e) and
				// Annulé are dropped, ignoring case. For example, "Open;In Progress;Done" with
				// false gives "AND status in (Open,'In Progress') ".
				if (!filteredStatus.equalsIgnoreCase("Closed") &&
					!filteredStatus.equalsIgnoreCase("Done") &&
					!filteredStatus.equalsIgnoreCase("Terminé(e)") &&
					!filteredStatus.equalsIgnoreCase("Annulé") ||
					acceptClosed) {
					// The space test runs before trimming, so a name padded only with blanks is
					// also quoted: " Open" becomes 'Open'.
					if (filteredStatus.contains(" ")) {
						msg.append("'" + filteredStatus.trim() + "',");
					} else {
						msg.append(filteredStatus.trim() + ",");
					}
				}
			}
			// Each kept status is written with a trailing comma, and the last one is removed here
			// before the list is closed.
			if (msg.charAt(msg.length() - 1) == ',') {
				msg.deleteCharAt(msg.length() - 1);
			}
			msg.append(") ");
			return msg.toString();

		} else
		{ return ""; }
	}

	/**
	 * Same quoting as the status clause, but no name is dropped and commas go only between
	 * entries. For example, "Bug;New Feature" gives "AND Type in (Bug,'New Feature') ".
	 */
	private String buildIssueTypeFilter(Vector filterIssueTypes)
	{
		if (!filterIssueTypes.isEmpty()) {
			StringBuffer msg = new StringBuffer();
			msg.append("AND Type in (");
			for (int j = 0; j < filterIssueTypes.size(); j++) {
				String filterType = ((String) filterIssueTypes.get(j)).replaceAll("'", "\\\\'");
				if (filterType.contains(" ")) {
					msg.append("'" + filterType.trim() + "'");
				} else {
					msg.append(filterType.trim());
				}
				if (j < filterIssueTypes.size() - 1) {
					msg.append(",");
				}
			}
			msg.append(") ");
			return msg.toString();

		} else
		{ return ""; }
	}

	//	 must return DatabaseSetup.STATUS_OK or DatabaseSetup.STATUS_WARNING
	public short checkConnection()
	{
		// Replaces the shared projectIds with a fresh project list, so a successful check also
		// fills the cache that findProjectId, isAllowed and getProjectIssues read.
		try {
			projectIds = getProjects();
			// Null means the request or its parsing failed; an empty table means no project passed
			// the key filter. Both report a configuration error and return WARNING.
			if (projectIds == null || projectIds.size() == 0) {
				DatabaseSetup.reportConfigError(AppContext.localization.getTerm("error.title.Sql_error"),
												AppContext.localization.getTerm("error.content._Invalid_connection"),
												AppContext.localization.getTerm("error.resolution.Check_your_connection_settings"));
				return DatabaseSetup.STATUS_WARNING;
			}
			return DatabaseSetup.STATUS_OK;

		} catch (Throwable e) {
			e.printStackTrace();
			// Any Throwable, errors included, is turned into WARNING rather than passed to the
			// caller.
			return DatabaseSetup.STATUS_WARNING;
		}
	}

	// writes the JSON tree of all the accessible projects and their issues
	@Override
	public synchronized void writeReport(HttpSession session, int index, short subType, String filterSexp, StringBuffer oStream, HashMap tracsTable)
	{
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"getting defect tree (API)...");
		// Set before loading so that loadIssues keeps closed-like statuses in its JQL and the
		// per-issue test below writes issues of weight 50.
		ready = true;
		// A null list means no restriction. Otherwise the list holds the Integer ids of the
		// projects this session may see, and loadIssues skips the others without fetching them.
		Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, index);
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[thread utils  ]  ",
							"[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);

		// Each report reloads everything: the project list and then the issues of each allowed
		// project, replacing the shared tables.
		loadIssues(session, connectorFolderAccessRights, ready);

		CTraceUtils.trace((short) 4,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Projects actually accessible: " + projectIds);
		CTraceUtils.trace((short) 4,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Project Issues actually accessible: " + issuesByProject);

		// Only comma-separated folder objects are appended, in the order given by
		// CUtils.sortMapByValue over the ProjectInfo values; no enclosing array brackets are
		// written here.
		if (projectIds != null && projectIds.size() > 0) {
			// projects are sorted by value
			boolean addComma = false;
			for (Iterator iterator = CUtils.sortMapByValue(projectIds).entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				int projectId = ((Integer) entry.getKey()).intValue();
				ProjectInfo projectInfo = (ProjectInfo) entry.getValue();

				// skip the projects the user has no access rights to
				if ((connectorFolderAccessRights == null || connectorFolderAccessRights.contains(new Integer(projectId)))) {

					// The first written project gets no leading comma, and every later one gets
					// one.
					if (addComma) {
						oStream.append(",");
					} else {
						addComma = true;
					}
					// Each project produces an object like
					// {"type":"fl","cId":3,"cIndex":0,"id":10000,"key":"ABC","name":"...","childs":[...]}.
					oStream.append("{\"type\":\"fl\",");
					oStream.append("\"cId\":" + subType + ",");
					oStream.append("\"cIndex\":" + index + ",");
					oStream.append("\"id\":" + projectId + ",");
					oStream.append("\"key\":\"" + CTextUtils.escapeJsonValue(projectInfo.key) + "\",");
					oStream.append("\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(projectInfo.name)) + "\",");
					oStream.append("\"childs\":[");

					// issuesByProject is keyed by the project id as a String, so the int is
					// concatenated with "" before the lookup.
					Hashtable trackIds = (Hashtable) issuesByProject.get("" + projectId);
					if (trackIds != null && trackIds.size() > 0) {
						// Ids are sorted ascending and read backwards, so the newest (highest) id
						// comes first: 5, 9 and 12 are written as 12, 9, 5.
						Integer[] idsList = (Integer[]) trackIds.keySet().toArray(new Integer[0]);
						Arrays.sort(idsList);

						for (int i = idsList.length - 1; i >= 0; --i) {
							Integer tracId = idsList[i];
							IssueRecord tracInfo = (IssueRecord) trackIds.get(tracId);
							// tracsTable is looked up with the issue's boxed int id. An issue with
							// no entry gets "T":[].
							CIdArrayDescriptor tracDescriptor = (CIdArrayDescriptor) tracsTable.get(tracInfo.id);
							String traceableIdArray = tracDescriptor == null ? "[]" : tracDescriptor.idArray.toString();

							// closed defects (status 50) are only written when ready is set
							if (ready || tracInfo.status != 50) {
								// "d" denotes a defect entry
								oStream.append("{\"type\":\"d\",\"cId\":" + subType + ",\"cIndex\":" + index + ",\"id\":" + tracInfo.id + ",\"key\":\"" +
												CTextUtils.escapeJsonValue(tracInfo.key) +
												"\",\"name\":\"" +
												CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(tracInfo.name)) +
												"\",\"status\":\"" +
												tracInfo.status +
												"\",\"statusStr\":\"" +
												CTextUtils.escapeJsonValue(tracInfo.statusName) +
												"\",\"severity\":\"" +
												tracInfo.severity +
												"\",\"severityStr\":\"" +
												CTextUtils.escapeJsonValue(tracInfo.severityName) +
												"\",\"priority\":\"" +
												tracInfo.priority +
												"\",\"priorityStr\":\"" +
												CTextUtils.escapeJsonValue(tracInfo.priorityName) +
												// for JIRA use this to store the type of issue
												"\",\"issueType\":\"" +
												tracInfo.issueType +
												"\",\"iconUrl\":\"" +
												tracInfo.iconUrl +
												"\",\"nbD\":1,\"T\":" +
												traceableIdArray + "}");
								// A comma follows every written entry except the one at index 0.
								// If that entry is skipped, the comma left by the previous entry
								// is removed just below.
								if (i > 0) {
									oStream.append(",");
								}
							}
						}
						if (oStream.charAt(oStream.length() - 1) == ',') {
							oStream.deleteCharAt(oStream.length() - 1);
						}
					}
					// Closes the children array and the folder object; a project without issues
					// ends as "childs":[].
					oStream.append("]}");
				}
			}
		}
	}

	// retrieves the list of projects from the Jira server using the Jira REST API V2
	private synchronized Hashtable getProjects()
	{
		// A project fetch with no session; the result replaces nothing by itself, and callers
		// decide whether to store it.
		return fetchProjects(null);
	}

	private synchronized Hashtable fetchProjects(HttpSession session)
	{
		// get all the projects
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"getting all projects...");
		// Keys are the Integer project ids and values are ProjectInfo records holding the key, the
		// cleaned name and the id.
		Hashtable result = new Hashtable();
		// The configured keys are copied, and a project is accepted when its key is in the copy or
		// the copy is empty.
		Vector acceptedFilterProjectKeys = new Vector(filterProjectKeys);

		try {
			String jsonContent = restClient.get("project");

			// Null here means "no answer" to callers, unlike an empty table, which means no
			// project passed the filter.
			if (jsonContent == null || jsonContent.length() == 0) {
				CTraceUtils.trace((short) 1,
									AppContext.logLevel,
									true,
									"[sql query eng ]  ",
									"null returned data (i.e. due to invalid certificates?)");
				return null;
			}

			JSONArray root = new JSONArray(jsonContent);

			if (root != null) {
				CTraceUtils.trace((short) 3,
									AppContext.logLevel,
									true,
									"[sql query eng ]  ",
									"there are " + root.length() + " projects");
				for (int i = 0; i < root.length(); ++i) {
					JSONObject project = (JSONObject) root.get(i);
					String key = project.getString("key");
					String id = project.getString("id");
					String name = project.getString("name");
					// Keys are matched exactly and case-sensitively by Vector.contains.
					if (acceptedFilterProjectKeys.contains(key) || acceptedFilterProjectKeys.isEmpty()) {
						// The id comes as a JSON string and is parsed. A non-numeric id throws,
						// and the catch below turns the whole list into null.
						result.put(Integer.parseInt(id), new ProjectInfo(key, // the project key !
										CTextUtils.replaceForbiddenCharacters(name),
										Integer.parseInt(id)));
					}
				}
			}
		} catch (Exception exception) {
			CTraceUtils.trace((short) 1,
								AppContext.logLevel,
								true,
								"[sql query eng ]  ",
								"couldn't get project list: " + exception);
			// Any failure, even after some projects were read, discards the partial table and
			// returns null.
			return null;
		}

		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"there are " + result.size() + " filtered projects");
		return result;
	}

	// gets the issues for the project whose id is passed as arg, indexed by their Integer ids
	@Override
	public synchronized Hashtable getIssuesForProject(String engineIndexOrProjectKey)
	{
		// No session means the status clause comes from the connector configuration and closed
		// statuses are kept.
		return fetchIssues(null, engineIndexOrProjectKey);
	}

	@Override
	public synchronized Hashtable fetchIssues(HttpSession session, String engineIndexOrProjectKey)
	{
		// Always keeps closed-like statuses; a non-null session may still override the status and
		// issue-type filters.
		return fetchProjectIssues(session, engineIndexOrProjectKey, true);
	}

	/**
	 * Returns a table of Integer issue id to IssueRecord, never null. It is empty when nothing
	 * matched and partial when a later page failed.
	 */
	public synchronized Hashtable fetchProjectIssues(HttpSession session, String engineIndexOrProjectKey, boolean fetchClosed)
	{
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Retrieving/refreshing all JIRA issues in project key " + engineIndexOrProjectKey + "...");

		Hashtable result = new Hashtable();

		// These defaults are only kept for the issue-type clause; the status clause is rebuilt
		// below on every path, so it follows fetchClosed.
		String overwrittenFilterStatus = statusFilterQuery;
		String overwrittenFilterIssueType = issueTypeFilterQuery;

		if (session != null) {
			// A non-blank session value replaces the configured statuses for this call only, for
			// example "Open;In Progress".
			if (session.getAttribute("thirdparty.bugtracking.filter.status") != null && ((String) session.getAttribute("thirdparty.bugtracking.filter.status")).trim().length() > 0) {
				overwrittenFilterStatus = buildStatusFilter(CConversionUtils.delimitedStringToStringVector((String) session.getAttribute("thirdparty.bugtracking.filter.status"),
																											";"),
															fetchClosed);
			} else {
				// With a session but no override, the constructor's status list is reused,
				// filtered by this call's fetchClosed.
				overwrittenFilterStatus = buildStatusFilter(filterStatuses, fetchClosed);
			}
			// A blank or missing issue-type attribute leaves the clause built by the constructor.
			if (session.getAttribute("thirdparty.bugtracking.filter.issuetypes") != null && ((String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes")).trim().length() > 0) {
				overwrittenFilterIssueType = buildIssueTypeFilter(CConversionUtils.delimitedStringToStringVector((String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes"),
																												";"));
			}
		} else {
			// Without a session the status list is read again from the connector configuration at
			// call time, not from the constructor's copy.
			overwrittenFilterStatus = buildStatusFilter(CConversionUtils.delimitedStringToStringVector(AppContext.bugTrackingPropsAlt.filterStatus[refreshCount],
																										";"),
														fetchClosed);
		}
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"overwrittenFilterStatus = " + overwrittenFilterStatus);
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"overwrittenFilterIssueType = " + overwrittenFilterIssueType);

		// getting all the Issues for a project !
		String filteringCriteria = "search?jql=" + CTextUtils.escapeURIString("project=\""+engineIndexOrProjectKey+"\" "+ overwrittenFilterStatus+ overwrittenFilterIssueType);
		// The pieces are URI-escaped one by one. The custom argument is inserted as JQL text
		// between the filter clauses and ORDER BY, giving for example project="10000" AND status
		// in (Open) AND Type in (Bug)  ORDER BY priority ASC.
		filteringCriteria +=  CTextUtils.escapeURIString(" "+filterCustomArgument);
		filteringCriteria +=  CTextUtils.escapeURIString(" ORDER BY priority ASC");
		// Limits each returned issue to the fields read below; custom fields are appended right
		// after.
		filteringCriteria += "&fields=id,key,summary,description,status,priority,creator,assignee,issuetype";
		String customFieldsFields = "";
		// Custom fields 10010 and 10200 add ",customfield_10010,customfield_10200", and
		// "&expand=names" asks Jira for the id-to-name map read on the first page.
		if((customFieldIds!=null) && (customFieldIds.size()>0))
		{
			filteringCriteria += buildCustomFieldList(customFieldIds);
			customFieldsFields ="&expand=names";
		}
		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","filteringCriteria          = " + filteringCriteria);
		// startAt counts issues, not pages: it goes 0, 100, 200 while page goes 1, 2, 3.
		int page = 1;
		int startAt = 0;
		int maxResults = 100;
		// pages are read until an empty one is returned
		while (true)
		{
			CTraceUtils.trace((short) 3,
								AppContext.logLevel,
								true,
								"[sql query eng ]  ",
								"retrieving issues (page=" + page + " startIndex=" + startAt + ")...");
			String paginationCriteria = "&startAt="+startAt+"&maxResults="+maxResults;
			try {
				String jsonContent = restClient.get(filteringCriteria+customFieldsFields+paginationCriteria);

				// An empty response returns the issues gathered from earlier pages, if any.
				if (jsonContent == null || jsonContent.length() == 0) {
					CTraceUtils.trace((short) 1,
										AppContext.logLevel,
										true,
										"[sql query eng ]  ",
										"null returned data (i.e. due to invalid certificates?)");
					return result;
				}

				// The root has to be an object with an "issues" array; a missing array throws and
				// goes to the catch, which ends the fetch.
				JSONObject root = new JSONObject(jsonContent);

				if (root != null) {
					JSONArray issues = root.getJSONArray("issues");
					if (issues != null) {
						CTraceUtils.trace((short) 3,
											AppContext.logLevel,
											true,
											"[sql query eng ]  ",
											"there are " + issues.length() + " issues to retrieve");

						// Custom field names are read only from the first page, and
						// customFieldNames is replaced even when this project has no issues.
						if (page == 1) {
							CTraceUtils.trace((short) 4,
												AppContext.logLevel,
												true,
												"[sql query eng ]  ",
												"getting custom fields names...");
							customFieldNames = new Hashtable();
							try {
								JSONObject names = root.getJSONObject("names");
								if (names != null) {
									for (Iterator them = names.keys(); them.hasNext();) {
										String key = (String) them.next();
										if (key.startsWith("customfield_")) {
											// "customfield_10010" with the name "Sprint" stores
											// 10010 to "Sprint". A non-numeric suffix throws, and
											// the catch below stops the names loop, keeping the
											// names already stored.
											int id = Integer.parseInt(key.replace("customfield_", ""));
											String name = names.getString(key);
											CTraceUtils.trace((short) 4,
																AppContext.logLevel,
																true,
																"[sql query eng ]  ",
																"+ "+name);
											customFieldNames.put(Integer.valueOf(id), name);
										}
									}
								}
							} catch (Exception exception) {
								CTraceUtils.trace((short) 2,
													AppContext.logLevel,
													true,
													"[sql query eng ]  ",
													"couldn't find custom field names!");
							}
						}

						// Only an empty page ends the loop, so a short last page costs one more
						// request: 230 issues are read as 100, 100 and 30, and then an empty
						// fourth page.
						if (issues.length() == 0) {
							return result;
						}

						for (int j = 0; j < issues.length(); ++j) {
							JSONObject issue = (JSONObject) issues.get(j);
							// Key, id, fields and summary are required; if any is missing the
							// exception reaches the outer catch, and the fetch stops with what it
							// has.
							String jiraId = issue.getString("key");
							int jiraIntId = issue.getInt("id");
							JSONObject fields = issue.getJSONObject("fields");
							String summary = fields.getString("summary");
							String description = "";
							try {
								description = fields.getString("description");
							} catch (JSONException e) {
								// missing description
							}
							// Optional values fall back to "[Unknown]", or to "" for the
							// description and issue type, so the record is still created.
							String priority = "[Unknown]";
							try {
								JSONObject priorityObject = fields.getJSONObject("priority");
								priority = priorityObject.getString("name");
							} catch (JSONException e) {
								// missing priority
							}
							String status = "[Unknown]";
							try {
								JSONObject statusObject = fields.getJSONObject("status");
								status = statusObject.getString("name");
							} catch (JSONException e) {
								// missing status
							}
							String reporter = "[Unknown]";
							try {
								JSONObject reporterObject = fields.getJSONObject("creator");
								reporter = reporterObject.getString(displayNameKey);
							} catch (JSONException e) {
								// missing creator
							}
							String assigned = "[Unknown]";
							try {
								JSONObject assignedObject = fields.getJSONObject("assignee");
								assigned = assignedObject.getString(displayNameKey);
							} catch (JSONException e) {
								// missing assigned
							}

							String issueType="";
							String iconUrl="";
							try {
								JSONObject issueTypeObject = fields.getJSONObject("issuetype");
								issueType = issueTypeObject.getString("name");
								iconUrl = issueTypeObject.getString("iconUrl");
							} catch (JSONException e) {
								// missing issue type
							}
							// Issues are keyed by their boxed numeric id, so an issue seen on two
							// pages is stored once, and the later copy wins. Status and priority
							// names are also turned into weights here, and the project value is
							// stored as the string passed in.
							result.put(Integer.valueOf(jiraIntId),
										new IssueRecord(jiraId,
														jiraIntId,
														summary,
														description,
														reporter,
														assigned,
														getStatusWeight(status), // status of the bug converted to the XStudio code
														status,
														getMediumWeight("-"), // JIRA JSON doesn't know the
														// impact
														"-",
														getHighWeight(priority),
														priority,
														"-",
														engineIndexOrProjectKey,issueType,iconUrl));
						}
					}
				}
				// Advances by the requested page size, not by the number of issues returned.
				startAt += maxResults;
				page++;

			} catch (Exception exception)
			{
				CTraceUtils.trace((short) 1,
									AppContext.logLevel,
									true,
									"[sql query eng ]  ",
									"Error while retrieving bugs (page=" + page + " startIndex=" + startAt + ")...");
				exception.printStackTrace();

				// The dialog appears only when a display is available, and the issues collected so
				// far are returned either way.
				if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null,
												"<html><body>An error has been detected while retrieving some bugs from the Jira server<br/>A network failure has occured</body></html>",
												"Connection Error",
												JOptionPane.INFORMATION_MESSAGE);

				// stop at the first occurrence of error
				return result;
			}
		}
	}

	// rebuilds the tables of all the projects and their issues
	@Override
	public void refreshIssues()
	{
		// A full reload: no session overrides, no access filter, and closed-like statuses kept.
		loadAllIssues(null);
	}

	public void loadAllIssues(HttpSession session)
	{
		loadIssues(session, null, true);
	}

	/**
	 * Replaces projectIds and issuesByProject with new tables, so after the call they hold only
	 * what this load fetched.
	 */
	public synchronized void loadIssues(HttpSession session, Vector folderRights, boolean acceptClosed)
	{
		CTraceUtils.trace((short) 4,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"-------------------------------------------------------");
		CTraceUtils.trace((short) 4,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Retrieving/refreshing all JIRA issues...");
		CTraceUtils.trace((short) 4,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"-------------------------------------------------------");

		// get all the bug ids
		projectIds = fetchProjects(session);
		// The issue table is replaced before the projects are checked, so a failed project fetch
		// leaves it empty while projectIds is null.
		issuesByProject = new Hashtable();//table of all the issues for a given project
		if (projectIds != null && projectIds.size() > 0) {
			for (Enumeration e = projectIds.keys(); e.hasMoreElements();) {
				int projectId = ((Integer) e.nextElement()).intValue();
				// The int id is autoboxed for contains, so the rights list has to hold Integers.
				// Skipped projects get no entry at all.
				if (folderRights != null && !folderRights.contains(projectId)) {
					continue;
				}
				// The numeric project id, not the key, goes into the JQL as project="10000".
				Hashtable bugsHashTable = fetchProjectIssues(session, "" + projectId, acceptClosed);

				// put the bugs for that project in the project's hashtable
				issuesByProject.put(projectId + "", bugsHashTable);
			}
		}
	}

	//	 gets the bug key from the bug id
	@Override
	public String getIssueTitle(int bugId)
	{
		// Loads the cache on first use. Later calls reuse it until another reload replaces it.
		if (issuesByProject == null || issuesByProject.size() == 0) {
			refreshIssues();
		}
		if (projectIds == null) {
			return "not found";
		}

		// Projects are searched in Hashtable order and the first table holding the id wins. It
		// returns the issue key, or "" if that entry's record is null.
		for (Enumeration e = projectIds.keys(); e.hasMoreElements();) {
			Integer projectId = (Integer) e.nextElement();
			Hashtable bugsForProject = (Hashtable) issuesByProject.get(projectId + "");
			// bugId is autoboxed to an Integer, which matches the keys fetchProjectIssues stores.
			if (bugsForProject != null && bugsForProject.containsKey(bugId)) {
				IssueRecord tracInfo = (IssueRecord) bugsForProject.get(bugId);
				return (tracInfo != null) ? tracInfo.key : "";

			}
		}

		return "not found";
	}

	//	 returns the list of projects as xml
	@Override
	public String getTitle()
	{
		// Each call fetches the project list anew without storing it in projectIds. The output
		// looks like <list><project id="10000" name="..."/></list>, with ProjectInfo.toString() as
		// the name.
		StringBuffer res = new StringBuffer();
		// note that we escape the name so that it fits the xml attribute format
		res.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		res.append("<list>");
		Hashtable allProjectIds = getProjects();
		// A failed fetch gives an empty list rather than null.
		if (allProjectIds == null) {
			allProjectIds = new Hashtable();
		}
		for (Enumeration e = allProjectIds.keys(); e.hasMoreElements();) {
			int projectId = ((Integer) e.nextElement()).intValue();
			res.append("<project id=\"" + projectId + "\" name=\"" + CTextUtils.escapeAttributeString(((ProjectInfo) allProjectIds.get(projectId)).toString()) + "\"/>");
		}
		res.append("</list>");
		return res.toString();
	}

	// returns the projects, checking the connection first if none are known
	@Override
	public Hashtable getProjectIssues()
	{
		// checkConnection stores a fresh project list in projectIds, but the returned value can
		// still be null or empty if the server call failed.
		if (projectIds == null || projectIds.size() == 0) {
			checkConnection();
		}
		return projectIds;
	}

	// builds the read-only xml form describing an issue
	@Override
	public String getSessionValue(HttpSession session, String bugId)
	{
		// Reads the issue directly from the server rather than from the cached tables, so the form
		// shows current values.
		StringBuffer res = new StringBuffer();
		try {

			// bugId goes straight into the path, so either the numeric id or the key works, as the
			// Jira issue resource accepts both.
			String jsonContent = restClient.get("issue/" + bugId);

			if (jsonContent == null || jsonContent.length() == 0) {
				CTraceUtils.trace((short) 1,
									AppContext.logLevel,
									true,
									"[sql query eng ]  ",
									"null returned data (i.e. due to invalid certificates?)");
				// An empty answer gives null, unlike the "" or partial text returned after an
				// exception.
				return null;
			}

			JSONObject issue = new JSONObject(jsonContent);

			if (issue != null) {
				String jiraId = issue.getString("key");
				// The value is discarded, but the call still requires a numeric id; a missing one
				// throws and goes to the catch.
				issue.getInt("id");
				JSONObject fields = issue.getJSONObject("fields");
				String summary = fields.getString("summary");
				String description = "";
				try {
					description = fields.getString("description");
				} catch (JSONException e) {
					// missing description
				}
				String priority = "[Unknown]";
				try {
					JSONObject priorityObject = fields.getJSONObject("priority");
					priority = priorityObject.getString("name");
				} catch (JSONException e) {
					// missing priority
				}
				String status = "[Unknown]";
				try {
					JSONObject statusObject = fields.getJSONObject("status");
					status = statusObject.getString("name");
				} catch (JSONException e) {
					// missing status
				}
				String reporter = "[Unknown]";
				try {
					JSONObject reporterObject = fields.getJSONObject("creator");
					reporter = reporterObject.getString(displayNameKey);
				} catch (JSONException e) {
					// missing creator
				}
				String assigned = "[Unknown]";
				try {
					JSONObject assignedObject = fields.getJSONObject("assignee");
					assigned = assignedObject.getString(displayNameKey);
				} catch (JSONException e) {
					// missing assigned
				}

				String issueType="";
				try {
					JSONObject issueTypeObject = fields.getJSONObject("issuetype");
					issueType = issueTypeObject.getString("name");
				} catch (JSONException e) {
					// missing issue type
				}
				// std header for forms
				res.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				res.append("<form>");
				// Every form row is read-only. In the URL row, each "bug_id" in the configured
				// pattern is replaced, through a regex replaceAll, by the issue key such as
				// ABC-12.
				res.append("<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + bugId + "\" readOnly=\"true\"/>");

				res.append("<formItem type=\"string\"   id=\"20\" name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"" + CTextUtils.escapeAttributeString(issueType) + "\" readOnly=\"true\"/>");
				
				res.append("<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replaceAll("bug_id",
																																																																																																												jiraId)) + "\" readOnly=\"true\"/>");

				// Reporter, assignee, priority, status, summary, description and custom fields are
				// added only when AppContext.acceptsCode(808) is true; otherwise the form has just
				// the identifier, type, URL and comments.
				if (AppContext.acceptsCode(808)) {
					// writes the whole bug
					res.append("<formItem type=\"string\"   id=\"3\"  name=\"" + AppContext.localization.getTerm("label.Reporter") + "\" value=\"" + CTextUtils.escapeAttributeString(reporter) + "\" readOnly=\"true\"/>");
					res.append("<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(assigned) + "\" readOnly=\"true\"/>");
					res.append("<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(priority) + "\" readOnly=\"true\"/>");
					res.append("<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(status) + "\" readOnly=\"true\"/>");
					res.append("<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm("label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString(summary) + "\" readOnly=\"true\"/>");
					res.append("<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
					// The literal text "null" is treated like a missing description. Other text is
					// formatted by DescriptionFormatter and escaped for CDATA.
					res.append("<![CDATA[" +
								((description != null && !description.equals("null")) ?
										CTextUtils.escapeStringForCDATA(
																		DescriptionFormatter.format((short) 10, description))
																		: "") + "]]>");
					res.append("</formItem>");
					// Each custom field row uses the Jira field number as its form id. Its name
					// comes from customFieldNames, which was filled by the most recent issue
					// fetch.
					for (Integer cfId : (Vector<Integer>) customFieldIds) {
						String cfName = (String) customFieldNames.get(cfId);
						String cfValue = getCustomFieldValue(fields, "" + cfId);
						res.append("<formItem type=\"string\"   id=\"" + cfId + "\"  name=\"" + CTextUtils.escapeAttributeString(cfName) + "\" value=\"" + CTextUtils.escapeAttributeString(cfValue) + "\" readOnly=\"true\"/>");
					}
				}

				// Add comments
				int nbComments = 100;
				// Comment rows get ids from 100 upwards so they stay apart from the fixed ids.
				// Only the first row carries the Comments label, and the rest have an empty name.
				try {
					// An issue without a comment object throws here; the empty catch skips the
					// comments and the form is still closed.
					JSONObject commentsObject = fields.getJSONObject("comment");
					if (issue != null) {
						JSONArray comments = commentsObject.getJSONArray("comments");
						if (comments != null) {
							CTraceUtils.trace((short) 3,
												AppContext.logLevel,
												true,
												"[sql query eng ]  ",
												"there are " + comments.length() + " comments to retrieve");
							for (int i = 0; i < comments.length(); ++i) {
								JSONObject comment = (JSONObject) comments.get(i);
								JSONObject author = comment.getJSONObject("author");
								String who = "[Unknown]";
								if (author != null) {
									// A getString on an author without a display name throws and
									// ends the comments loop, so the later comments are not
									// written.
									who = author.getString(displayNameKey);
								}
								String content = comment.getString("body");
								if (i <= 0) {
									res.append("<formItem type=\"html\" id=\"" + (nbComments++) +
												"\"  name=\"" + AppContext.localization.getTerm("label.Comments") + "\" value=\"" +
												CTextUtils.escapeAttributeString(who + ": " + content) + "\" readOnly=\"true\"/>");
								} else {
									res.append("<formItem type=\"html\" id=\"" + (nbComments++) +
												"\"  name=\"\" value=\"" +
												CTextUtils.escapeAttributeString(who + ": " + content) + "\" readOnly=\"true\"/>");
								}
							}
						}
					}
				} catch (JSONException e) {}

				res.append("</form>");
			}
		} catch (Exception exception)
		{
			CTraceUtils.trace((short) 1,
								AppContext.logLevel,
								true,
								"[sql query eng ]  ",
								"Error while retrieving bug details...");
			if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null,
											"<html><body>An error has been detected while retrieving some bugs from the Jira server<br/>A network failure has occured</body></html>",
											"Connection Error",
											JOptionPane.INFORMATION_MESSAGE);
		}
		// After an exception this returns whatever was appended before it, which is "" if the
		// failure came before the XML header.
		return res.toString();
	}

	/**
	 * Searches the cached issues of the accessible projects for the given issue id.
	 */
	@Override
	public CDefectDescriptor getDefectDescriptor(HttpSession session, int connectorIndex, int bugId)
	{
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"[" + ApiResponses.getSessionLabel(session) + "] getIssueDetailsFromId_API2(" + bugId + ") on connector " + connectorIndex);

		CTraceUtils.trace((short) 4,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"[" + ApiResponses.getSessionLabel(session) + "] - Projects actually accessible: " + projectIds);
		if (issuesByProject != null && issuesByProject.size() > 0) {
			CTraceUtils.trace((short) 4,
								AppContext.logLevel,
								true,
								"[sql query eng ]  ",
								"- Project Issues actually accessible: size=" + issuesByProject.size());
		} else {
			CTraceUtils.trace((short) 4,
								AppContext.logLevel,
								true,
								"[sql query eng ]  ",
								"- Project Issues actually accessible: " + issuesByProject);
		}

		// The rights list belongs to this session and connector; null means every known project
		// may be searched.
		Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, connectorIndex);

		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);

		// projects to search: the accessible ones, else (no rights list) all the known ones (refreshed if none is known)
		Vector projectsToSearch = null;
		// Search order: the session's accessible projects (none for an empty list), else with no
		// list every cached project, else every project after a full refresh.
		if (connectorFolderAccessRights != null) {
			// A non-null but empty rights list searches nothing, and the method returns null.
			projectsToSearch = new Vector(connectorFolderAccessRights);
		} else if (projectIds != null && projectIds.size() > 0) {
			projectsToSearch = new Vector(projectIds.keySet());
		} else if (projectIds == null || projectIds.size() == 0) {
			// The full reload happens only when no project is known; if it still yields none,
			// there is nothing to search.
			refreshIssues();
			if (projectIds == null) {
				return null;
			}
			projectsToSearch = new Vector(projectIds.keySet());
		}
		for (int i = 0; i < projectsToSearch.size(); ++i) {
			int projectId = ((Integer) projectsToSearch.get(i)).intValue();

			CTraceUtils.trace((short) 3,
								AppContext.logLevel,
								true,
								"[thread utils  ]  ",
								"[" + ApiResponses.getSessionLabel(session) + "] searching in project " + projectId);
			// A project with no cached table is fetched now through fetchIssues, which keeps
			// closed statuses and honours the session overrides; the result is cached for later
			// calls.
			Hashtable trackIds = (Hashtable) issuesByProject.get(projectId + "");
			// no cached issues for this project: load them from the server
			if (trackIds == null) {
				trackIds = fetchIssues(session, "" + projectId);
				issuesByProject.put(projectId + "", trackIds);
			}
			if (trackIds != null) {
				Integer[] idsList = (Integer[]) trackIds.keySet().toArray(new Integer[0]);
				for (int j = 0; j < idsList.length; ++j) {
					Integer tracId = idsList[j];
					IssueRecord tracInfo = (IssueRecord) trackIds.get(tracId);
					// A linear scan over the cached records, comparing numeric ids.
					if (tracInfo.id == bugId) {
						CTraceUtils.trace((short) 3,
											AppContext.logLevel,
											true,
											"[sql query eng ]  ",
											"bug details found for " + tracInfo.id);
						// The URL uses a plain replace of "bug_id" with the URI-escaped key,
						// unlike the regex replaceAll in getSessionValue.
						return new CDefectDescriptor(tracInfo.id,
										tracInfo.key,
										tracInfo.name,
										tracInfo.status,
										tracInfo.severity,
										tracInfo.priority,
										projectId,
										"",
										AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replace("bug_id", CTextUtils.escapeURIString(tracInfo.key)));
					}
				}
			}
		}
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"bug details NOT found but we actually refresh the engine with issues for projects " + projectsToSearch);

		// Returns null when the id is in none of the searched projects; any issue tables fetched
		// during the search stay cached.
		return null;
	}

	/**
	 * Refreshes the cached projects and issues.
	 */
	@Override
	public void disconnect()
	{
		// The reload is a full one, so no session overrides or access rights apply, and
		// closed-like statuses are kept.
		refreshIssues();
	}

	//	Returns a vector which contains the strings corresponding
	// to the bug statuses which do not make the bug "active".
	// The list must not contain null values
	@Override
	public Vector getClosedStatuses()
	{
		// considered as closed
		Vector result = new Vector(4);
		// This list covers more names than the four that buildStatusFilter drops and
		// getStatusWeight maps to 50: Resolved and Résolu weigh 40 there, and Fermé falls to the
		// default 20.
		result.add("Done");
		result.add("Resolved");
		result.add("Closed");

		// French pack
		result.add("Fermé");
		result.add("Terminé(e)");
		result.add("Résolu");
		result.add("Annulé");

		return result;
	}

	// must return the bug creation form for the project whose name is passed as arg
	@Override
	public String getEmptyFormXml(String container)
	{
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"getting create issue form...");
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"container=" + container);

		// The container is matched against project names, not keys, and needs projectIds to be
		// loaded; -1 makes the method return null.
		int projectId = findProjectId(container);
		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","projectId=" + projectId);

		if (projectId >= 0)
		{
			// Fills the shared issueTypeIds and then priorityIds maps. Either one empty makes the
			// form null.
			loadIssueTypes(projectId);
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","issueTypeHashMap: " + issueTypeIds);
			if (issueTypeIds != null && issueTypeIds.size() != 0)
			{
				loadPriorities(projectId);
				CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","priorityHashMap: " + priorityIds);
				if (priorityIds != null && priorityIds.size() != 0)
				{
					StringBuffer form = new StringBuffer();
					form.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
					form.append("<form>");

					// The form ids 50 (type), 5 (priority), 1 (name) and 2 (description) are the
					// numbers getExternalIssue passes to ApiResponses to read the submitted
					// values.
					form.append("<formItem type=\"string_choice\"  id=\"50\" name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"\" readOnly=\"false\">");
					// Choices follow HashMap iteration order, not the order Jira returned.
					Iterator it = issueTypeIds.keySet().iterator();
					while (it.hasNext())
					{
						// Get type
						String type = (String) it.next();
						form.append("<choice value=\"" + CTextUtils.escapeAttributeString(type) + "\"/>");
					}
					form.append("</formItem>");

					form.append("<formItem type=\"string_choice\"  id=\"5\" name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"\" readOnly=\"false\">");
					Iterator it2 = priorityIds.keySet().iterator();
					while (it2.hasNext())
					{
						// Get priority
						String priority = (String) it2.next();
						form.append("<choice value=\"" + CTextUtils.escapeAttributeString(priority) + "\"/>");
					}
					form.append("</formItem>");

					// title is always mandatory and of limited size
					form.append("<formItem type=\"string\"         id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Name") + "\" value=\"\" readOnly=\"false\" mandatory=\"true\" maxLength=\"128\"/>");

					// there is no size limitation for description (but still some
					// layout for description
					form.append("<formItem type=\"html\"           id=\"2\"  name=\"" + AppContext.localization.getTerm("label.Description") + "\" width=\"450\" height=\"110\" value=\"\" readOnly=\"false\" mode=\"edit\"/>");
					form.append("</form>");
					return form.toString();
				}
				else return null;
			}
			else return null;
		}
		else return null;
	}

	/**
	 * Fills issueTypeIds with name to numeric id for the given project. It tries the createmeta
	 * query first and uses the per-project endpoint only when that answer is empty.
	 */
	private HashMap loadIssueTypes(int projectId)
	{
		String jsonContent = null;

		// The field is replaced before any request, so after a failure getIssueTypeId reads an
		// empty or partial map, whatever this method returns.
		issueTypeIds = new HashMap();

		try {
			jsonContent = restClient.get("issue/createmeta?projectIds=" + projectId);
			CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","jsonContent1=" + jsonContent);
			if (jsonContent != null && jsonContent.length() > 0)
			{
				JSONObject root = new JSONObject(jsonContent);
				if (root == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"root\"..."); return null; }

				JSONArray projects = root.getJSONArray("projects");
				if (projects == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"projects\"..."); return null; }

				// Only the first project of the answer is used; an empty projects array throws and
				// is handled by the catch below.
				JSONObject project = (JSONObject) projects.get(0);
				if (project == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"project\"..."); return null; }

				JSONArray issueTypes = project.getJSONArray("issuetypes");
				if (issueTypes == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue types\"..."); return null; }

				for (int i = 0; i < issueTypes.length(); ++i)
				{
					JSONObject bug = (JSONObject) issueTypes.get(i);
					if (bug == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue type\"..."); return null; }

					String jiraId = bug.getString("id");
					String name = bug.getString("name");
					boolean isSubtask = bug.getBoolean("subtask");
					// Subtasks and types named Epic (any case) are skipped. Other names must
					// appear as a substring of the configured filter string, unless it is blank:
					// "Bug;Story" accepts Bug and Story and rejects Task.
					if (!isSubtask && !name.equalsIgnoreCase("Epic") && (AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].indexOf(name) >= 0 || AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].trim().length() == 0)) {
						issueTypeIds.put(name, Integer.parseInt(jiraId));
					}
				}
			}
			else
			{
				// fall back to the per-project issue types endpoint
				jsonContent = restClient.get("issue/createmeta/" + projectId + "/issuetypes");
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","jsonContent2=" + jsonContent);
				if (jsonContent != null && jsonContent.length() > 0)
				{
					JSONObject root = new JSONObject(jsonContent);
					if (root == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"root\"..."); return null; }

					// The fallback answer may list the types under "values" or under "issueTypes";
					// the first one present is used.
					JSONArray issueTypes = root.optJSONArray("values");
					if (issueTypes == null) {
						issueTypes= root.optJSONArray("issueTypes");
						if (issueTypes == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue types\"..."); return null; }
					}

					for (int i = 0; i < issueTypes.length(); ++i)
					{
						JSONObject bug = (JSONObject) issueTypes.get(i);
						if (bug == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue type\"..."); return null; }

						String jiraId = bug.getString("id");
						String name = bug.getString("name");
						boolean isSubtask = bug.getBoolean("subtask");
						if (!isSubtask && !name.equalsIgnoreCase("Epic") && (AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].indexOf(name) >= 0 || AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount].trim().length() == 0)) {
							issueTypeIds.put(name, Integer.parseInt(jiraId));
						}
					}
				}
			}
		} catch (Exception exception)
		{
			CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while getting issue types...");
			if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null,
											"<html><body>An error has been detected while retrieving issue types from the Jira server<br/>A network failure has occured</body></html>",
											"Connection Error",
											JOptionPane.INFORMATION_MESSAGE);
		}

		return issueTypeIds;
	}

	public int getIssueTypeId(String name)
	{
		// An unknown name gets null from the map, and unboxing it throws a NullPointerException,
		// so the name must come from the map loadIssueTypes filled.
		return ((Integer) issueTypeIds.get(name)).intValue();
	}

	private HashMap loadPriorities(int projectId)
	{
		String jsonContent = null;

		// The field is replaced before the request, so getPriorityId reads an empty map after a
		// failed load.
		priorityIds = new HashMap();

		try {
			jsonContent = restClient.get("priority"); // priorities are global in Jira
			CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","jsonContent=" + jsonContent);
			if (jsonContent == null || jsonContent.length() == 0) {
				CTraceUtils.trace((short) 1,
									AppContext.logLevel,
									true,
									"[sql query eng ]  ",
									"null returned data (i.e. due to invalid certificates?)");
				return null;
			}

			JSONArray root = new JSONArray(jsonContent);
			if (root == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"root\"..."); return null; }

			for (int i = 0; i < root.length(); ++i)
			{
				JSONObject priority = (JSONObject) root.get(i);
				if (priority == null) { CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"priority\"..."); return null; }

				String id = priority.getString("id");
				String name = priority.getString("name");
				// Priorities are keyed by name, so a later priority with the same name overwrites
				// the earlier id.
				priorityIds.put(name, Integer.parseInt(id));
			}
		} catch (Exception exception)
		{
			CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while getting priorities...");
			if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null,
											"<html><body>An error has been detected while retrieving priorities from the Jira server<br/>A network failure has occured</body></html>",
											"Connection Error",
											JOptionPane.INFORMATION_MESSAGE);
		}

		return priorityIds;
	}

	public int getPriorityId(String name)
	{
		// Like getIssueTypeId, an unknown name throws when it is unboxed.
		return ((Integer) priorityIds.get(name)).intValue();
	}

	//	creates the issue and returns information on it (first information is used to store the external id)
	@Override
	public CExternalIssueDescriptor getExternalIssue(String container, String data)
	{
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"container=" + container);

		// Resolved by exact project name against the cached projects, as in getEmptyFormXml.
		int projectId = findProjectId(container);
		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","projectId=" + projectId);
		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","- - - - jsonContent = " + data);

		// Empty form data returns null before any server request.
		if (data == null || data.length() == 0)
		{
			CTraceUtils.trace((short) 1,
								AppContext.logLevel,
								true,
								"[sql query eng ]  ",
								"null returned data (i.e. due to invalid certificates?)");
			return null;
		}

		// Types and priorities are reloaded on every creation; the issue is posted only if both
		// maps are non-empty.
		loadIssueTypes(projectId);
		CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","issueTypeHashMap: " + issueTypeIds);
		if (issueTypeIds != null && issueTypeIds.size() != 0)
		{
			loadPriorities(projectId);
			CTraceUtils.trace((short) 3,AppContext.logLevel,true,"[sql query eng ]  ","priorityHashMap: " + priorityIds);
			if (priorityIds != null && priorityIds.size() != 0)
			{
				String issueTypeName = ApiResponses.getFieldValue(data, 50);
				// These lookups run outside any try, so a type or priority name missing from the
				// maps throws to the caller.
				int issueTypeId = getIssueTypeId(issueTypeName);
				String priorityName = ApiResponses.getFieldValue(data, 5);
				int priorityId = getPriorityId(priorityName);
				String inTitle = ApiResponses.getFieldValue(data, 1);
				String inDescription = ApiResponses.getTextFieldValue(data, 2);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","projectId                            = " + projectId);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","issueTypeStr                         = " + issueTypeName);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","issueType                            = " + issueTypeId);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","priorityStr                          = " + priorityName);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","priority                             = " + priorityId);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","defectName                           = " + inTitle);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","defectDescriptionAndStepsToReproduce = " + inDescription);

				// convert the HTML formatted sequences
				String outTitle = inTitle;
				String outDescription = inDescription;
				// The title is turned from pseudo-HTML into plain text, and the description goes
				// through DescriptionFormatter's submit formatting.
				if (inTitle != null) {
					outTitle = CConversionUtils.pseudoHtmlToPlainTextFormatting(inTitle);
				}
				if (inDescription != null) {
					outDescription = DescriptionFormatter.formatForSubmit((short) 10, inDescription);
				}

				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","formattedDefectName                           = " + outTitle);
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","formattedDefectDescriptionAndStepsToReproduce = " + outDescription);

				// The body has the form
				// {"fields":{"project":{"id":"10000"},"summary":"...","description":"...","issuetype":{"id":"1"},"priority":{"id":"3"}}},
				// with ids written as JSON strings.
				StringBuffer postData = new StringBuffer();
				postData.append("{");
				postData.append("   \"fields\": {");
				postData.append("      \"project\": {");
				postData.append("         \"id\": \"" + projectId + "\"");
				postData.append("      },");
				postData.append("      \"summary\": \"" + CTextUtils.escapeJsonValue(outTitle) + "\",");
				postData.append("      \"description\": \"" + CTextUtils.escapeJsonValue(outDescription) + "\",");
				postData.append("      \"issuetype\": {");
				postData.append("        \"id\": \"" + issueTypeId + "\"");
				postData.append("      },");
				postData.append("      \"priority\": {");
				postData.append("        \"id\": \"" + priorityId + "\"");
				postData.append("      }");
				postData.append("   }");
				postData.append("}");
				CTraceUtils.trace((short) 4,AppContext.logLevel,true,"[sql query eng ]  ","postData=" + postData.toString());

				// Create issue
				try {
					// A successful create answers with the new issue's id and key, which are read
					// below.
					String jsonContent = restClient.post("issue/", postData.toString());
					CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "new jsonContent=" + jsonContent);
					if (jsonContent == null || jsonContent.length() == 0) {
						CTraceUtils.trace((short) 1,
											AppContext.logLevel,
											true,
											"[sql query eng ]  ",
											"null returned data (i.e. due to invalid certificates?)");
						return null;
					}

					JSONObject root = new JSONObject(jsonContent);
					if (root == null) { return null; }

					String jiraId = root.getString("id");
					String jiraKey = root.getString("key");
					try {
						// The descriptor carries the submitted type and priority names and the
						// unconverted title and description, not the formatted ones.
						return new CExternalIssueDescriptor(Integer.parseInt(jiraId), jiraKey, issueTypeName, priorityName, "20", inTitle, inDescription);
					} catch (Exception e) {
						CTraceUtils.trace((short) 1,
											AppContext.logLevel,
											true,
											"[sql query eng ]  ",
											"Couldn't convert " + jiraId + " to integer");
						return null;
					}
				} catch (Exception exception)
				{
					// Creation failures are only traced, with no dialog, and the method falls
					// through to return null.
					CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","Error while creating issue...");
				}
			}
		}

		return null;
	}

	// tells whether issues have been created or updated since the given date
	@Override
	public boolean isAllowed(HttpSession session, long limitDateInMillisTimeUTC)
	{
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"changesOccurredSince_API(" + CCalendarUtils.millisTimeUTCToDateString(limitDateInMillisTimeUTC) + ")");
		// Only the issue-type filter applies here, from the session or the constructor; status
		// filters and the custom argument are not part of this query.
		String overwrittenFilterIssueType = issueTypeFilterQuery;
		if (session != null) {
			if (session.getAttribute("thirdparty.bugtracking.filter.issuetypes") != null && ((String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes")).trim().length() > 0) {
				overwrittenFilterIssueType = buildIssueTypeFilter(CConversionUtils.delimitedStringToStringVector((String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes"),
																												";"));
			}
		}
		CTraceUtils.trace((short) 3,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"overwrittenFilterIssueType = " + overwrittenFilterIssueType);
		// get all the changes or new defects since the date
		String jsonContent = null;
		Vector defectProjectIds = new Vector();
		// The cached projects are used if present; their keys, not numeric ids, build the project
		// list of the query.
		if (projectIds == null || projectIds.size() == 0) {
			projectIds = getProjects();
		}
		if (projectIds != null) {
			for (Enumeration en = projectIds.elements(); en.hasMoreElements();) {
				ProjectInfo projectInfo = (ProjectInfo) en.nextElement();
				defectProjectIds.add(projectInfo.key);
			}
		} else {
			return false;
		}

		// The elapsed time is rounded down to whole minutes and then one is added, so the window
		// covers the limit: 125,000 ms gives 125 s, then 2 minutes, then 3, which produces
		// "created >= -3m OR updated >= -3m".
		long autoTimeLapsemin = (CCalendarUtils.getCurrentTimeMillis() - limitDateInMillisTimeUTC) / 1000 / 60 + 1;
		CTraceUtils.trace((short) 1,AppContext.logLevel,true,"[sql query eng ]  ","searching for changed in the last " + autoTimeLapsemin + " minutes...");

		int nbPagesToRead = 1;
		int startAt = 0;
		// One page of at most two issues is enough, since only whether any issue exists matters.
		int maxResults = 2;
		for(int i=0;i<nbPagesToRead;i++)
		{
			CTraceUtils.trace((short) 3,
								AppContext.logLevel,
								true,
								"[sql query eng ]  ",
								"retrieving issues (page=" + (i+1) + " startIndex=" + startAt + ")...");
			String paginationCriteria = "&startAt="+startAt+"&maxResults="+maxResults;
			try {
				String jql = "project IN ("
						+ CConversionUtils.vectorToDelimitedString(defectProjectIds)
						+ ") AND (created >= -"
						+ autoTimeLapsemin
						+ "m OR updated >= -"
						+ autoTimeLapsemin
						+ "m) "
						+ overwrittenFilterIssueType;
				jsonContent = restClient.get("search?jql=" + CTextUtils.escapeURIString(jql) + paginationCriteria);
				if (jsonContent == null || jsonContent.length() == 0) {
					CTraceUtils.trace((short) 1,
										AppContext.logLevel,
										true,
										"[sql query eng ]  ",
										"null returned data (i.e. due to invalid certificates?)");
					return false;
				}

				JSONObject root = new JSONObject(jsonContent);
				if (root == null) {
					return false;
				}

				JSONArray defects = root.getJSONArray("issues");
				if (defects == null) {
					return false;
				}

				// An empty result means nothing changed in the window; a single issue makes the
				// method return true.
				if (defects.length() <= 0) {
					return false;
				}

				CTraceUtils.trace((short) 3,
									AppContext.logLevel,
									true,
									"[sql query eng ]  ",
									"there have been at least " + defects.length() + " issues updated or created");
				return true;

			} catch (Exception exception)
			{
				CTraceUtils.trace((short) 1,
									AppContext.logLevel,
									true,
									"[sql query eng ]  ",
									"Error while retrieving defects (page=" + (i+1) + " startIndex=" + startAt + ")...");
				exception.printStackTrace();
				if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null,
												"<html><body>An error has been detected while retrieving some defects from the Jira server<br/>A network failure has occured</body></html>",
												"Connection Error",
												JOptionPane.INFORMATION_MESSAGE);

				// break at the first occurrence of error
				break;
			}
		}
		return false;
	}

	/**
	 * Names are compared ignoring case: Open, Reopened or To Do weigh 20, In Progress or In Review
	 * 30, Resolved 40, Closed or Done 50, and any other name, such as "[Unknown]", 20.
	 */
	@Override
	public short getStatusWeight(String statusStr)
	{
		//		the names we can map are
		//		"Open","Reopened","Done","Resolved","Closed","In Progress"
		// FRENCH INSTALLATION translations
		// "Ouvert","Rouvert","Terminé","Résolu","Fermé","En Cours"
		if (statusStr.equalsIgnoreCase("Open") || statusStr.equalsIgnoreCase("Reopened") || statusStr.equalsIgnoreCase("To Do") || statusStr.equalsIgnoreCase("Ouvert") || statusStr.equalsIgnoreCase("Rouvert") || statusStr.equalsIgnoreCase("À faire")) {
			return 20;
		} else if (statusStr.equalsIgnoreCase("In Progress") || statusStr.equalsIgnoreCase("In Review") || statusStr.equalsIgnoreCase("En Cours")) {
			return 30;
		} else if (statusStr.equalsIgnoreCase("Resolved") || statusStr.equalsIgnoreCase("Résolu")) {
			return 40;
		} else if (statusStr.equalsIgnoreCase("Closed") || statusStr.equalsIgnoreCase("Done") || statusStr.equalsIgnoreCase("Terminé(e)") || statusStr.equalsIgnoreCase("Annulé")) {
			return 50;
		} else {
			// default
			return 20;
		}
	}

	/**
	 * Names are compared ignoring case: Blocker, Critical or Highest weigh 10, Major, High or
	 * Medium 20, Minor, Low, Trivial or Lowest 30, and any other name, such as "[Unknown]", 20.
	 */
	@Override
	public short getHighWeight(String priorityStr)
	{
		//		the names we can map are
		//		"Blocker","Critical","Major","Minor","Trivial"
		if (priorityStr.equalsIgnoreCase("Blocker") || priorityStr.equalsIgnoreCase("Critical") || priorityStr.equalsIgnoreCase("Highest")) {
			return 10;
		} else if ((priorityStr.equalsIgnoreCase("Major")) || (priorityStr.equalsIgnoreCase("High")) || priorityStr.equalsIgnoreCase("Medium")) {
			return 20;
		} else if ((priorityStr.equalsIgnoreCase("Minor")) || (priorityStr.equalsIgnoreCase("Low")) || priorityStr.equalsIgnoreCase("Trivial") || priorityStr.equalsIgnoreCase("Lowest")) {
			return 30;
		} else {
			// default
			return 20;
		}
	}

	// returns the id of the project whose name is given, -1 if unknown
	private int findProjectId(String projectName)
	{
		// Needs projectIds to be loaded. The stored names went through replaceForbiddenCharacters,
		// so the container has to match the cleaned name exactly, including case; the first match
		// in Hashtable order wins.
		for (Enumeration e = projectIds.keys(); e.hasMoreElements();) {
			int projectId = ((Integer) e.nextElement()).intValue();
			if (((ProjectInfo) projectIds.get(projectId)).name.equals(projectName)) {
				return projectId;
			}
		}
		return -1;
	}

	// builds the list of custom fields to add to the requested fields
	private String buildCustomFieldList(Vector customFieldIds)
	{
		// [10010, 10200] gives ",customfield_10010,customfield_10200", which is appended straight
		// after the fixed fields list.
		StringBuffer res = new StringBuffer();
		Iterator it = customFieldIds.iterator();
		while (it.hasNext()) {
			res.append(",customfield_" + ((Integer) it.next()).intValue());
		}
		return res.toString();
	}

	// reads a custom field value whatever its JSON form (list of options, list of strings,
	// string, number, option or user), null if none matches
	private String getCustomFieldValue(JSONObject fields, String customFieldId)
	{
		// Tries the value's forms in order: array of option objects, array of strings, string,
		// number, single option object, user object. Each failed attempt throws and moves on to
		// the next.
		try {
			JSONArray values = fields.getJSONArray("customfield_" + customFieldId);
			StringBuffer res = new StringBuffer();
			for (int i = 0; i < values.length(); ++i) {
				// Option values are joined with a trailing space each, so options A and B give "A
				// B ".
				res.append(values.getJSONObject(i).getString("value") + " ");
			}
			return res.toString();
		} catch (JSONException e) {
			try {
				JSONArray values = fields.getJSONArray("customfield_" + customFieldId);
				StringBuffer res = new StringBuffer();
				for (int i = 0; i < values.length(); ++i) {
					res.append(values.getString(i) + " ");
				}
				return res.toString();
			} catch (JSONException e1) {
				try {
					return fields.getString("customfield_" + customFieldId);
				} catch (JSONException e2) {
					try {
						// A number is returned through string concatenation of the float, so 3.5
						// gives "3.5".
						return "" + fields.getFloat("customfield_" + customFieldId);
					} catch (JSONException e3) {
						try {
							return fields.getJSONObject("customfield_" + customFieldId).getString("value");
						} catch (JSONException e4) {
							try {
								return fields.getJSONObject("customfield_" + customFieldId).getString(displayNameKey);
							} catch (JSONException e5) {
								// Null when no form matches, including when the field is absent
								// from the issue.
								return null;
							}
						}
					}
				}
			}
		}
	}

	// =============================================================================
	//
	// VARIABLES
	//
	// =============================================================================
	// REST client used for all the requests to the Jira server
	public final JiraRestClient restClient;
	/**
	 Accepted filters are project keys in JIRA.
	 If this field is not empty, only those projects are going to be part
	 of the tree
	 */
	private final Vector			filterProjectKeys;
	/**
	 * Kept as the raw list so the status clause can be rebuilt on each call with a different
	 * acceptClosed.
	 */
	private final Vector			filterStatuses;
	/**
	 * Raw issue-type names; the clause built from them is issueTypeFilterQuery.
	 */
	private final Vector			filterIssueTypes;
	/**
	 * Inserted as JQL text into every issue search in fetchProjectIssues.
	 */
	private final String			filterCustomArgument;
	/**
	 * Numeric custom field ids from the configuration; they select the extra fields and form rows.
	 */
	private final Vector			customFieldIds;
	/**
	 * Field number to display name, replaced on the first page of each issue fetch.
	 */
	private Hashtable				customFieldNames;
	/**
	 * Default clauses built once in the constructor; "" means no clause.
	 */
	private String					statusFilterQuery			= "";
	private String					issueTypeFilterQuery		= "";

	/**
	 * Type name to numeric id, replaced by each loadIssueTypes call and read by getIssueTypeId and
	 * the creation form.
	 */
	private HashMap					issueTypeIds;
	/**
	 * Priority name to numeric id, replaced by each loadPriorities call and read by getPriorityId
	 * and the creation form.
	 */
	private HashMap					priorityIds;

}
