/*
 * Connects the issue-report framework to a GitLab server through GitLabRestClient's JSON REST
 * calls. loadProjects picks the projects in one of three ways: by the filter keys, by the
 * session's access-rights list, or by paging every member project. loadIssues then pages each
 * project's issues into two shared caches: projectIds (Integer id to ProjectInfo) and
 * issuesByProject (string project id to a table of issue id to IssueRecord). Most readers either
 * reload those caches or load them when they are empty before searching, so callers need not call
 * loadIssues first. Single-issue details and issue creation use side maps from the global issue id
 * to its project id and per-project iid, because GitLab's per-project endpoints address issues by
 * iid.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every GitLab request goes through restClient. Per-project requests use relative "projects/..."
 * paths, while project searches and the global issues query are prefixed with baseUrl.
 */
public class GitLabIssueEngine extends AbstractIssueReport {

	/**
	 * Built last in the constructor from the projects URL and the chosen password. It is the only
	 * object that talks to the server; get returns the raw JSON text, or null or empty on failure.
	 */
	public final GitLabRestClient restClient;

	/**
	 * Prefix for the project listing, project search and global issues URLs. A slash is inserted
	 * only when the trimmed value is non-blank, so a blank value yields bare relative paths such
	 * as "projects?...".
	 */
	private final String baseUrl;

	private final Vector filterProjectKeys; 		// list of projects to filter issues (empty for all other available projects). The user cannot overwrite the project filtering.
	private final String filterStatus;   		// status by which to filter issues (empty if none is to be used).
	private final String filterIssueTypes;	 		// issue types by which to filter issues (empty if none is to be used).
	private final String filterCustomArgument; 		// custom (raw) argument by which to filter issues (empty if none is to be used).

	// project/item data
	private Vector issueTypes;

	// issue id -> iid and issue id -> project id
	private final Hashtable issueIids = new Hashtable();
	/**
	 * Both maps are keyed by the global GitLab issue id and are filled by loadIssues and
	 * getExternalIssue. getSessionValue needs them to build the per-project
	 * "projects/{projectId}/issues/{iid}" URL. Neither map is reset in loadIssues, so entries from
	 * earlier loads stay.
	 */
	private final Hashtable issueProjectIds = new Hashtable();

	/**
	 * Uses AppContext.loginPassword as password only when the connector authenticates with the
	 * user's own credentials, that text is set, and no per-user username is in effect. Otherwise
	 * the stored connector password is used.
	 */
	public GitLabIssueEngine(int index) {
		// Delegates with the connector's settings taken from the per-connector arrays at this
		// index. The password expression picks between the session login text and the stored
		// connector password, as described above.
		this(
			index,
			AppContext.bugTrackingPropsAlt.urlXmlRpcServer[index],
			AppContext.bugTrackingPropsAlt.urlXmlRpcServerPostfixIssues[index],
			"", // unused
			AppContext.bugTrackingPropsAlt.authentication[index].equals("User's login credentials (XStudio or LDAP/Active Directory)")
			&& AppContext.loginPassword != null
			&& (
					!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[index]
					|| AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[index] == null
					|| AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[index].trim().length() <= 0
			)
			? AppContext.loginPassword
			: AppContext.bugTrackingPropsAlt.getPassword(index),
			AppContext.bugTrackingPropsAlt.filterProjects[index],
			AppContext.bugTrackingPropsAlt.filterStatus[index],
			AppContext.bugTrackingPropsAlt.filterIssueTypes[index],
			AppContext.bugTrackingPropsAlt.filterCustomArgument[index]
		);
	}

	public GitLabIssueEngine(
		int index,
		String urlProjects,
		String urlIssues,
		String user, // unused
		String pass,
		String filterProjectList,
		String filterStatus,
		String filterIssueTypeList,
		String filterCustomArgument
	)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the GitLab engine "+urlProjects+"...");

		// Stores the connector index. Later code uses it to index urlPattern and to look up the
		// session's folder access rights, so it must match the index the settings arrays were read
		// with.
		this.refreshCount = index;

		// The issues URL becomes the base for searches and global queries, while the projects URL
		// is handed to the REST client below.
		this.baseUrl = urlIssues;

		// The filters can be overwritten on the fly when running from the REST API server.
		this.filterProjectKeys = CConversionUtils.delimitedStringToStringVector(filterProjectList, ";");
		this.filterStatus = filterStatus;
		this.filterIssueTypes = filterIssueTypeList;
		this.filterCustomArgument = filterCustomArgument;

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> url                           = "+urlProjects+".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterProjectKeyVector = "+this.filterProjectKeys+".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterStatusVector     = "+this.filterStatus+".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterIssueTypes       = "+this.filterIssueTypes+".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "If running from the REST API server, the filters can be overwritten on the fly");

		/* REST client */
		this.restClient = new GitLabRestClient(index, urlProjects, pass);
	}
	
	/**
	 * Counts the connection as working only when at least one project is returned. No projects, or
	 * any Throwable, yields STATUS_WARNING; only the empty case also reports a configuration error
	 * to the user. The loaded map replaces projectIds as a side effect, and loading uses no
	 * session, so no per-session access rights are supplied.
	 */
	public short checkConnection() {
		try {
			this.projectIds = loadProjects();
			if (this.projectIds == null || this.projectIds.size() == 0) {
				// the url did not work at all
				DatabaseSetup.reportConfigError(
					AppContext.localization.getTerm("error.title.Sql_error"),                 // messageTitle
					AppContext.localization.getTerm("error.content._Invalid_connection"),     // messageContent
					AppContext.localization.getTerm("error.resolution.Check_your_connection_settings") // messageResolution
				);
				return DatabaseSetup.STATUS_WARNING;
			}
		} catch (Throwable t) { t.printStackTrace(); return DatabaseSetup.STATUS_WARNING; }
		return DatabaseSetup.STATUS_OK;
	}

	/**
	 * Appends comma-separated JSON objects without enclosing brackets, so the caller owns the
	 * outer array. Each project that has at least one issue becomes a "fl" folder object whose
	 * "childs" hold its "d" defect records. The caches are fully reloaded first, with the
	 * session's status override.
	 */
	@Override
	public synchronized void writeReport(HttpSession session, int refreshCount, short connectorId, String cId, StringBuffer targetHashtableJSON, HashMap connectorLinkedTestsGroupedByDefect)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting defect tree (API)...");
		this.ready = true;
		loadIssues(session);

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Projects actually accessible: "+this.projectIds);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Project Issues actually accessible: "+this.issuesByProject);

		// After loadIssues both caches hold the same project ids, with projectIds keyed by Integer
		// and issuesByProject keyed by the id's string form. That is why the issue table is looked
		// up with projectItem.id+"".
		if (this.projectIds != null && this.projectIds.size() > 0)
		{
			boolean firstFolderObjAlreadyProcessed = false;
			// Folders are emitted in the order given by CUtils.sortMapByValue over the ProjectInfo
			// values, not in hashtable order.
			for (Iterator it = CUtils.sortMapByValue(this.projectIds).entrySet().iterator(); it.hasNext();)
			{
				Map.Entry pair = (Map.Entry)it.next();
				int projectId = ((Integer) pair.getKey()).intValue();
				ProjectInfo projectItem = (ProjectInfo) pair.getValue();
				java.util.Hashtable issueHashtable = (java.util.Hashtable) this.issuesByProject.get(projectItem.id+"");

				// Projects with no issues emit nothing at all, so a separating comma is only
				// written before the second and later emitted folders.
				if (issueHashtable.size() == 0) continue;

				if (firstFolderObjAlreadyProcessed) targetHashtableJSON.append(",");
				else                                firstFolderObjAlreadyProcessed = true;
				targetHashtableJSON.append("{\"type\":\"fl\",");
				targetHashtableJSON.append("\"cId\":"+connectorId+",");                       // connector id
				targetHashtableJSON.append("\"cIndex\":"+refreshCount+",");                   // connector index
				targetHashtableJSON.append("\"id\":"+projectId+",");
				targetHashtableJSON.append("\"name\":\""+CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(projectItem.name))+"\",");
				targetHashtableJSON.append("\"key\":\""+CTextUtils.escapeJsonValue(projectItem.key)+"\",");
				targetHashtableJSON.append("\"childs\":[");

				// Add the defects of this folder, highest id first
				Integer[] myIssueKeys = (Integer[]) issueHashtable.keySet().toArray(new Integer [0]);
				// Keys are sorted ascending and then walked from the end, giving highest id first.
				// For example, keys 7, 3 and 12 sort to 3, 7, 12 and are emitted as 12, 7, 3.
				Arrays.sort(myIssueKeys);

				for (int bugIndex = myIssueKeys.length - 1; bugIndex >= 0; bugIndex--)
				{
					IssueRecord currentIssue = (IssueRecord) issueHashtable.get(myIssueKeys[bugIndex]);

					// connectorLinkedTestsGroupedByDefect maps a defect id to the CIdArrayDescriptor of its linked tests
					CIdArrayDescriptor descriptor = (CIdArrayDescriptor) connectorLinkedTestsGroupedByDefect.get(currentIssue.id);
					String linkArrayStr = descriptor == null? "[]" : descriptor.idArray.toString();

					if (!this.ready && currentIssue.status == 50) continue; // when not ready, closed issues (status 50) are left out
					// Status and severity are emitted both as numeric weights (from
					// getStatusWeight and getMediumWeight) and as the raw GitLab text. Priority is
					// always the fixed "-" placeholder set in loadIssues. Names pass through HTML
					// escaping before JSON escaping.
					targetHashtableJSON.append("{\"type\":\"d\",\"cId\":"+connectorId+",\"cIndex\":"+refreshCount+",\"id\":"+currentIssue.id+",\"key\":\""+CTextUtils.escapeJsonValue(currentIssue.key)+"\",\"name\":\""+CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(currentIssue.name))+"\",\"status\":\""+currentIssue.status+"\",\"statusStr\":\""+CTextUtils.escapeJsonValue(currentIssue.statusName)+"\",\"severity\":\""+currentIssue.severity+"\",\"severityStr\":\""+CTextUtils.escapeJsonValue(currentIssue.severityName)+"\",\"priority\":\""+currentIssue.priority+"\",\"priorityStr\":\""+CTextUtils.escapeJsonValue(currentIssue.priorityName)+"\",\"nbD\":1,\"T\":"+linkArrayStr+"}");
					// A comma follows every record except the one at index 0. If that last record
					// is skipped, a dangling comma is left for the check below.
					if (bugIndex > 0) targetHashtableJSON.append(",");
				}
				// Removes the trailing comma left when the final record was skipped. An empty
				// child list ends with '[' and is left untouched.
				if (targetHashtableJSON.charAt(targetHashtableJSON.length() - 1) == ',')
					targetHashtableJSON.deleteCharAt(targetHashtableJSON.length() - 1);

				targetHashtableJSON.append("]}");
			}
		}
	}

	/**
	 * Uses a null session, so session filter overrides do not apply. Every call reloads all
	 * projects and issues before returning this project's table.
	 */
	@Override
	public synchronized Hashtable getIssuesForProject(String project)
	{
		return fetchIssues((HttpSession)null, project);
	}

	/**
	 * Reloads everything, then returns the table for the given project. The key must be the
	 * project id's decimal string, as stored by loadIssues; any other string returns null.
	 */
	@Override
	public synchronized Hashtable fetchIssues(HttpSession session, String project)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all GitLab issues in project "+project+"...");
		loadIssues(session);
		return (Hashtable) this.issuesByProject.get(project);
	}

	/**
	 * Session-less variant used by checkConnection.
	 */
	private synchronized Hashtable loadProjects()
	{
		return loadProjects((HttpSession) null);
	}

	/**
	 * Three modes. With project filter keys, each key is searched and only exact last-segment
	 * matches are kept, further limited to the access-rights list when that list is not null.
	 * Without keys, a null access-rights list pages in every visible project and a non-empty list
	 * fetches each listed id on its own. A non-null empty list yields no projects at all.
	 */
	synchronized Hashtable loadProjects(HttpSession session)
	{
		// Never returns null. When every request fails, the result is an empty table.
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting all projects...");

		// Create a list of all projects
		Hashtable projects = new java.util.Hashtable();

		// Get connectorFolderAccessRights (to filter requested projects)
		java.util.Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, refreshCount);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "connectorFolderAccessRights = "+connectorFolderAccessRights);

		// Filter keys take precedence over the unrestricted listing. With keys present, only
		// projects whose last path segment equals a key can appear, and the access-rights list
		// narrows them further.
		if (this.filterProjectKeys.size() > 0)
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "original filtered project (server + user pref) = "+this.filterProjectKeys);

			for(int i=0; i<this.filterProjectKeys.size(); i++)
			{
				String keyWords = (String) this.filterProjectKeys.get(i);

				// Each key is a separate search request, and only the first page of results is
				// read for it.
				String responseDataStringObj = this.restClient.get(this.baseUrl+((this.baseUrl.trim().length() > 0)?("/"):(""))+"projects?include_subgroups=true&membership=true&simple=true&search="+keyWords);

				// A failed request skips only this key; the remaining keys are still searched.
				if (responseDataStringObj == null || responseDataStringObj.length() == 0)
				{
					/* Probable case: invalid/untrusted certificate */
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
				}
				else
				{
					// A malformed body throws JSONException out of loadProjects, which ends the
					// whole load.
					JSONArray listObj = new JSONArray(responseDataStringObj);

					if (listObj != null)
					{
						if (listObj.length() > 0)
						{
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are "+listObj.length()+" projects matching \""+keyWords+"\"");

							for (int p=0; p<listObj.length(); p++)
							{
								JSONObject projectObj = (JSONObject)listObj.get(p);
								int projectId = projectObj.getInt("id");
								String pathWithNamespace = projectObj.getString("path_with_namespace");

								// Takes the text after the last slash. For example,
								// "team/sub/java7" gives "java7", which does not equal the key
								// "java", so that project is dropped.
								int loclastslash = pathWithNamespace.lastIndexOf('/');
								String lastNameSegment = loclastslash != -1 ? pathWithNamespace.substring(loclastslash+1) : pathWithNamespace;

								// match the exact project name, since the search also returns similar ones (e.g. 'java' and 'java7')
								if (lastNameSegment.equals(keyWords))
								{
									// restrict to the projects allowed by the connector/folder access rights, if any
									if (connectorFolderAccessRights != null)
									{
										// The int is boxed to Integer for the lookup, so the list
										// must hold Integer ids.
										if (connectorFolderAccessRights.contains(projectId))
										{
											CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "adding "+pathWithNamespace+"...");

											// The search key becomes the ProjectInfo key, and the
											// full path, after forbidden-character replacement,
											// becomes its name. If the same project matches
											// several keys, the later key overwrites it.
											projects.put(
												projectId,
												new ProjectInfo(
													keyWords, // (key)
													CTextUtils.replaceForbiddenCharacters(pathWithNamespace),
													projectId
												)
											);
										}
									}
									else
									{
										CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "adding "+pathWithNamespace+"...");

										projects.put(
											projectId,
											new ProjectInfo(
												keyWords, // (key)
												CTextUtils.replaceForbiddenCharacters(pathWithNamespace),
												projectId
											)
										);
									}
								}
							}
						}
					}
				}
			}
		}
		else // get default projects or filtered based on the "Test/Defect connector/folder access rights" restriction settings from "Users/Groups > Permissions"
		{
			// Pages through every member project that is not archived. Each page is requested with
			// per_page and page arguments.
			if (connectorFolderAccessRights == null) // case when no access restriction to projects, return all of them
			{
				int pageIndex = 1;    // changes from 1...2...3 etc if nbProjects > pageSize
				int pageSize = 100;

				while (true) // pagination
				{
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving projects (pageIndex="+pageIndex+" pageSize="+pageSize+")...");

					// For example, 250 projects give pages of 100, 100 and 50; the short third
					// page ends the loop. Exactly 200 projects need a third, empty request, which
					// ends through the else branch.
					String paginationPassedArguments = "&per_page="+pageSize+"&page="+pageIndex;

					// The failure check below sits outside the page-size check, so a failed
					// request on any page keeps the projects already collected.
					String responseDataStringObj = this.restClient.get(this.baseUrl+((this.baseUrl.trim().length() > 0)?("/"):(""))+"projects?include_subgroups=true&membership=true&simple=true&archived=false"+paginationPassedArguments);

					if (responseDataStringObj == null || responseDataStringObj.length() == 0)
					{
						/* Probable case: invalid/untrusted certificate */
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
						break;
					}

					JSONArray listObj = new JSONArray(responseDataStringObj);

					if (listObj != null && listObj.length() > 0)
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are "+listObj.length()+" projects");

						for (int p=0; p<listObj.length(); p++)
						{
							JSONObject projectObj = (JSONObject) listObj.get(p);

							int projectId = projectObj.getInt("id");
							// In this branch the key is the project's own path, not a search
							// keyword.
							String shortName = projectObj.getString("path");
							String pathWithNamespace = projectObj.getString("path_with_namespace");

							// In addition to the server-side archived=false filter, any path
							// containing "archive" in any letter case is skipped. For example,
							// "team/Archive-2" is dropped.
							if (pathWithNamespace.toLowerCase().contains("archive"))
							{
								// skip archived projects
								continue;
							}

							projects.put(
								projectId,
								new ProjectInfo(
									shortName, // (key)
									CTextUtils.replaceForbiddenCharacters(pathWithNamespace),
									projectId
								)
							);
						}

						if (listObj.length() < pageSize) break; // break when last page is processed
						else                             pageIndex++; // go to the next page
					}
					else
					{
						break; // break when no more projects are available
					}
				}
			}
			else if (connectorFolderAccessRights.size() > 0)
			{
				for(int i=0; i<connectorFolderAccessRights.size(); i++)
				{
					// only the projects allowed by the connector/folder access rights
					int projectId = (Integer)connectorFolderAccessRights.get(i);

					// This request is relative to the REST client's URL, without the baseUrl
					// prefix used by the listing and search requests.
					String responseDataStringObj = this.restClient.get("projects/"+projectId);

					if (responseDataStringObj == null || responseDataStringObj.length() == 0)
					{
						/* Probable case: invalid/untrusted certificate */
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
					}
					else
					{
						// The body is parsed as a single project object, unlike the array
						// responses of the listing and search requests.
						JSONObject projectObj = new JSONObject(responseDataStringObj);

						if (projectObj != null)
						{
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "project "+projectId+" found");

							String shortName = projectObj.getString("path");
							String pathWithNamespace = projectObj.getString("path_with_namespace");

							// As in the listing branch, the key is the short path and the name is
							// the sanitized full path.
							projects.put(
								projectId,
								new ProjectInfo(
									shortName, // (key)
									CTextUtils.replaceForbiddenCharacters(pathWithNamespace),
									projectId
								)
							);
						}
					}
				}
			}
		}

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are "+projects.size()+" projects");
		return projects;
	}

	@Override
	public void refreshIssues()
	{
		// Drops any session, so the status override read in loadIssues does not apply.
		loadIssues((HttpSession) null);
	}

	/**
	 * Retrieves the accessible projects and all of their issues.
	 */
	public synchronized void loadIssues(HttpSession session)
	{
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all GitLab issues...");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");

		// early clear in case of errors
		this.projectIds = new Hashtable();
		this.issuesByProject = new Hashtable();

		// Rights are evaluated per session here. A session-less reload therefore passes null
		// rights to AuthSessionUtils.
		Hashtable projects = loadProjects(session);

		if (projects == null) return;

		// status filter, possibly overwritten by the session
		String finalFilterStatus = this.filterStatus;

		// A non-blank "thirdparty.bugtracking.filter.status" session attribute replaces the
		// configured status filter for this load only.
		if (session != null &&  session.getAttribute("thirdparty.bugtracking.filter.status") != null &&  ((String)session.getAttribute("thirdparty.bugtracking.filter.status")).trim().length() > 0)  finalFilterStatus = (String)session.getAttribute("thirdparty.bugtracking.filter.status");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "overwritten filterStatus  (server + user pref) = "+finalFilterStatus);

		String status_filter = "";
		if (finalFilterStatus != null && finalFilterStatus.trim().length() > 0)
		{
			// For example, a filter of " opened " becomes "&state=opened".
			status_filter = "&state="+finalFilterStatus.trim();
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "filtering status criteria \""+status_filter+"\"");
		}

		String custom_filter = "";
		if (this.filterCustomArgument != null && this.filterCustomArgument.trim().length() > 0)
		{
			// The configured raw argument is appended verbatim after trimming. For example,
			// "labels=bug" becomes "&labels=bug". It is never taken from the session.
			custom_filter = "&"+this.filterCustomArgument.trim();
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "filtering custom argument criteria \""+custom_filter+"\"");
		}

		for (Enumeration e = projects.keys(); e.hasMoreElements();)
		{
			int projectId = ((Integer) e.nextElement()).intValue();
			ProjectInfo project = (ProjectInfo) projects.get(projectId);
			if (project != null)
			{
				// A project is added to projectIds only once it is being processed, so both caches
				// grow together. Each project gets an empty table even if it has no issues.
				this.projectIds.put(projectId, project);
				this.issuesByProject.put(projectId+"", new Hashtable()); // will get filled in with issue objects

				int pageIndex = 1;    // changes from 1...2...3 etc if nbIssues > pageSize
				int pageSize = 100;

				while (true) // pagination
				{
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving issues (pageIndex="+pageIndex+" pageSize="+pageSize+")...");

					String paginationPassedArguments = "&per_page="+pageSize+"&page="+pageIndex;

					// The issues URL is relative, and it carries the pagination, custom and status
					// arguments in that order.
					String responseDataStringObj = this.restClient.get("projects/"+projectId+"/issues?simple=true"+paginationPassedArguments+custom_filter+status_filter);

					if (responseDataStringObj == null || responseDataStringObj.length() == 0)
					{
						/* Probable case: invalid/untrusted certificate */
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
						break;
					}

					JSONArray listObj = new JSONArray(responseDataStringObj);

					if (listObj != null && listObj.length() > 0)
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are "+listObj.length()+" issues to retrieve");

						for (int i=0; i<listObj.length(); i++)
						{
							JSONObject issueObj = (JSONObject) listObj.get(i);

							int id = issueObj.getInt("id");
							String projectName = project.name;

							// Entries with an id of zero or less are ignored and recorded in none
							// of the maps.
							if (id > 0)
							{
								String state = issueObj.getString("state");
								String card_name = issueObj.getString("title");
								int   card_number = issueObj.getInt("iid"); // issue number within the project
								String card_description = "";
								// When reading the description throws JSONException, it stays the
								// empty string.
								try
								{
									card_description = issueObj.getString("description");
								}
								catch(JSONException je)
								{
								}
								String severity = issueObj.getString("severity");

								String reporter = "";
						        JSONObject authorObj = issueObj.getJSONObject("author");
								if (authorObj != null)
								{
						        	 reporter = authorObj.getString("name");
								}

								// Assignee names are joined with ", ". For example, two assignees
								// "x" and "y" give "x, y", and none gives an empty string.
								StringBuffer assignees = new StringBuffer();
								JSONArray assigneesArr = issueObj.getJSONArray("assignees");
								if (assigneesArr != null && assigneesArr.length() > 0)
								{
									for (int j=0; j<assigneesArr.length(); j++)
									{
										String assignee = ((JSONObject)assigneesArr.get(j)).getString("name");

										assignees.append(assignee);

										if (j<assigneesArr.length()-1) assignees.append(", ");
									}
								}

								/* add to hashtable */
								IssueRecord newIssueRecord
								 = new IssueRecord(
									card_number+"", // key
									id,
									card_name,
									card_description,
									reporter,
									assignees.toString(),
									getStatusWeight(state),
									state,
									getMediumWeight(severity),
									severity,
									getHighWeight("-"), // priority string is unused for Gitlab
									"-",                // priority string is unused for Gitlab
									card_number+"",
									projectName
								);

								 // "this.issuesByProject" is a Hashtable of hashtables where key=project id, value=issue ID Hashtable
								 ((java.util.Hashtable)this.issuesByProject.get(projectId+"")).put(id, newIssueRecord);

								/* add to additional hashtable in order to track the external id across multiple projects */
								this.issueProjectIds.put(id, projectId);
								this.issueIids.put(id, card_number);
							}
						}

						// Same page-size stop rule as the project listing. A full final page costs
						// one extra, empty request.
						if (listObj.length() < pageSize) break; // break when last page is processed
						else                             pageIndex++; // go to the next page
					}
					else
					{
						break; // break when no more issues are available
					}
				}
			}
		}
	}

	/**
	 * Returns the issue's key, which is its iid as text, not its title. Issues are loaded only
	 * when the cache is empty. Returns "not found" when no loaded project holds the id.
	 */
	@Override
	public String getIssueTitle(int localId)
	{
		/* 1 - get all issues (unless they are already present) */
		if (this.issuesByProject == null || this.issuesByProject.size() == 0) refreshIssues();

		/* 2 - find issue title */
		for (Enumeration e = this.projectIds.keys(); e.hasMoreElements();)
		{
			// Project ids are turned into strings to match the key form of issuesByProject.
			String connectorAndProjectId = ""+e.nextElement();

			java.util.Hashtable issueHashtable = (java.util.Hashtable) this.issuesByProject.get(connectorAndProjectId);

			// localId is boxed to Integer, matching the global ids used as keys in loadIssues.
			if (issueHashtable.containsKey(localId))
			{
				IssueRecord issueObj = (IssueRecord) issueHashtable.get(localId);
				String cardDetail = issueObj.key;
				return cardDetail;
			}
		}

		return "not found";
	}

	/**
	 * Returns the sanitized full path of the project holding the global issue id, or null when
	 * none holds it. Issues are loaded only when the cache is empty.
	 */
	public String getProjectName(int localId)
	{
		/* 1 - get all issues (unless they are already present) */
		if (this.issuesByProject == null || this.issuesByProject.size() == 0) refreshIssues();

		/* 2 - find the project holding the issue */
		for (Enumeration e = this.projectIds.keys(); e.hasMoreElements();)
		{
			int projectId = ((Integer) e.nextElement()).intValue();

			java.util.Hashtable issueHashtable = (java.util.Hashtable) this.issuesByProject.get(projectId+"");

			if (issueHashtable.containsKey(localId))
			{
				String projectName = ((ProjectInfo)this.projectIds.get(projectId)).name;
				return projectName;
			}
		}

		return null;
	}

	/**
	 * Always reloads without a session, then lists each project's id and attribute-escaped name as
	 * XML in hashtable order.
	 */
	@Override
	public String getTitle()
	{
		refreshIssues();
		StringBuffer buffer=new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+"<list>");

		for (Enumeration e = this.projectIds.keys(); e.hasMoreElements();)
		{
			int projectId = ((Integer) e.nextElement()).intValue();
			buffer.append("<project id=\""+projectId+"\" name=\""+CTextUtils.escapeAttributeString(((ProjectInfo) this.projectIds.get(projectId)).name)+"\"/>");
		}
		buffer.append("</list>");

		return buffer.toString();
	}


	/**
	 * Returns the project cache itself (id to ProjectInfo), loading it only when it is empty.
	 */
	@Override
	public Hashtable getProjectIssues()
	{
		if (this.projectIds == null || this.projectIds.size() == 0) refreshIssues();
		return this.projectIds;
	}

	@Override
	public String getSessionValue(HttpSession session, String id)
	{
		String finalFilterIssueTypes = this.filterIssueTypes;
		if (session != null && session.getAttribute("thirdparty.bugtracking.filter.issuetypes") != null && ((String)session.getAttribute("thirdparty.bugtracking.filter.issuetypes")).trim().length() > 0) finalFilterIssueTypes = (String)session.getAttribute("thirdparty.bugtracking.filter.issuetypes");

		// The id must already be recorded by loadIssues or getExternalIssue. The lookups are
		// unboxed to int, so an unknown id ends in a NullPointerException rather than an empty
		// form.
		int projectId = (Integer) this.issueProjectIds.get(Integer.parseInt(id));
		int iid = (Integer) this.issueIids.get(Integer.parseInt(id));
		String projectName = ((ProjectInfo)this.projectIds.get(projectId)).name;

		// Fetches the issue fresh from the server instead of using the cached IssueRecord, so the
		// form shows current data.
		String responseDataStringObj = this.restClient.get("projects/"+projectId+"/issues/"+iid);

		if (responseDataStringObj == null || responseDataStringObj.length() == 0)
		{
			/* Probable case: invalid/untrusted certificate */
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
			// A failed request returns an empty form, not null.
			return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+"<form></form>";
		}

		JSONObject issueObj = new JSONObject(responseDataStringObj);
		int issueId = issueObj.getInt("id");

		if (issueId > 0)
		{
			String state = issueObj.getString("state");
			String card_name = issueObj.getString("title");
			int   card_number = issueObj.getInt("iid");
			String card_description = "";
			try
			{
				card_description = issueObj.getString("description");
			}
			catch(JSONException je)
			{
			}
			String severity = issueObj.getString("severity");

			String reporter = "";
	        JSONObject authorObj = issueObj.getJSONObject("author");
			if (authorObj != null)
			{
	        	 reporter = authorObj.getString("name");
			}

			StringBuffer assignees = new StringBuffer();
			JSONArray assigneesArr = issueObj.getJSONArray("assignees");
			if (assigneesArr != null && assigneesArr.length() > 0)
			{
				for (int j=0; j<assigneesArr.length(); j++)
				{
					String assignee = ((JSONObject)assigneesArr.get(j)).getString("name");

					assignees.append(assignee);

					if (j<assigneesArr.length()-1) assignees.append(", ");
				}
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+"<form>");
			buffer.append("<formItem type=\"string\"   id=\"2\"  name=\""+AppContext.localization.getTerm("label.External_identifier")+"\" value=\""+issueId+"\" readOnly=\"true\"/>");
			// Builds the link from urlPattern by regex replacement: "project_id" becomes the
			// project's sanitized path and "bug_id" becomes the iid. For example, a pattern ending
			// "/project_id/-/issues/bug_id" with path "grp/app" and iid 42 ends
			// "/grp/app/-/issues/42".
			buffer.append("<formItem type=\"url_link\" id=\"1\"  name=\""+AppContext.localization.getTerm("label.Url")+"\" value=\""+CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[this.refreshCount].replaceAll("project_id", projectName).replaceAll("bug_id", iid+""))+"\" readOnly=\"true\"/>");

			buffer.append("<formItem type=\"string\"   id=\"3\"  name=\""+AppContext.localization.getTerm("label.Reporter")+"\" value=\""+CTextUtils.escapeAttributeString(reporter)+"\" readOnly=\"true\"/>");
			buffer.append("<formItem type=\"string\"   id=\"4\"  name=\""+AppContext.localization.getTerm("label.Assigned_to")+"\" value=\""+CTextUtils.escapeAttributeString(assignees.toString())+"\" readOnly=\"true\"/>");

			buffer.append("<formItem type=\"string\"   id=\"6\"  name=\""+AppContext.localization.getTerm("label.Severity")+"\" value=\""+CTextUtils.escapeAttributeString(severity)+"\" readOnly=\"true\"/>");
			buffer.append("<formItem type=\"string\"   id=\"7\"  name=\""+AppContext.localization.getTerm("label.Status")+"\" value=\""+CTextUtils.escapeAttributeString(state)+"\" readOnly=\"true\"/>");
			buffer.append("<formItem type=\"string\"   id=\"9\"  name=\""+AppContext.localization.getTerm("label.Summary")+"\" value=\""+CTextUtils.escapeAttributeString(card_name)+"\" readOnly=\"true\"/>");

			buffer.append("<formItem type=\"html\"     id=\"10\" name=\""+AppContext.localization.getTerm("label.Description")+"\" readOnly=\"true\">");
			// Besides null, a literal "null" description text also gives an empty CDATA block.
			// Otherwise the description is formatted with mode 16 and escaped for CDATA.
			buffer.append("<![CDATA["+(card_description!=null && !card_description.equals("null") ? CTextUtils.escapeStringForCDATA(DescriptionFormatter.format((short) 16, card_description)) : "")+"]]>");
			buffer.append("</formItem>");

			buffer.append("</form>");
			return buffer.toString();
		}
		else
		{
			// Reached when the fetched issue's id is zero or less.
			return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+"<form></form>";
		}
	}

	/**
	 * Candidate projects come from the session's access rights when not null. Otherwise they come
	 * from the cached projects, which are loaded first when none are cached. Returns null when no
	 * candidate holds the id.
	 */
	@Override
	public CDefectDescriptor getDefectDescriptor(HttpSession session, int cIndex, int id)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getIssueDetailsFromId_API()");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Projects actually accessible: "+this.projectIds);

		if (this.issuesByProject != null && this.issuesByProject.size() > 0)
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: size="+this.issuesByProject.size());
		else   CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: "+this.issuesByProject);

		// Candidate projects follow the priority described above. A non-null but empty rights list
		// gives no candidates and so a null result.
		java.util.Vector v = (java.util.Vector) AuthSessionUtils.getDefectFolderAccessRights(session, cIndex);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "["+ApiResponses.getSessionLabel(session)+"] connectorFolderAccessRights="+v);

		java.util.Vector candidateProjectVector = new Vector();
		if (v != null)
		{
			candidateProjectVector = new Vector(v);
		}
		else if (this.projectIds != null && this.projectIds.size() > 0)
		{
			// A copy is taken so that reloads during the search do not change the list being
			// walked.
			candidateProjectVector = new Vector(this.projectIds.keySet()); // copy of the project ids
		}
		else if (this.projectIds == null || this.projectIds.size() == 0)
		{
			refreshIssues();
			candidateProjectVector = new Vector(this.projectIds.keySet());
		}

		boolean defectsLoadedAlready = false;

		// search the candidate projects for the issue
		for (int j=0; j<candidateProjectVector.size(); j++)
		{
			int projectId = (Integer)candidateProjectVector.get(j);

			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+ApiResponses.getSessionLabel(session)+"] searching in project "+projectId);

			java.util.Hashtable projectIssueHashtable = (java.util.Hashtable) this.issuesByProject.get(projectId+"");

			// load once if the project's issues are not cached yet
			if (projectIssueHashtable == null && !defectsLoadedAlready)
			{
				loadProjectIssues(session, projectId);

				projectIssueHashtable = (java.util.Hashtable) this.issuesByProject.get(projectId+"");
				defectsLoadedAlready = true;
			}

			if (projectIssueHashtable != null)
			{
				// Scans every record and compares its id field, rather than looking the id up by
				// key.
				Integer[] keySetOfissueHashtable = (Integer[]) projectIssueHashtable.keySet().toArray(new Integer[0]);
				for(int k=0; k<keySetOfissueHashtable.length; k++)
				{
					IssueRecord currentIssueObj = (IssueRecord)projectIssueHashtable.get(keySetOfissueHashtable[k]);
					if (currentIssueObj.id == id)
					{
						// The project name comes from projectIds, so a project taken from the
						// session's rights must also be in that cache.
						String projectName = ((ProjectInfo)this.projectIds.get(projectId)).name;
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "bug details found for "+currentIssueObj.id);
						// Unlike getSessionValue, this link uses literal replace, and bug_id is
						// replaced with the URI-escaped key (the iid text).
						return new CDefectDescriptor(currentIssueObj.id, currentIssueObj.key, currentIssueObj.name, currentIssueObj.status, currentIssueObj.severity, currentIssueObj.priority, projectId, "", AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replace("project_id", projectName).replace("bug_id", CTextUtils.escapeURIString(currentIssueObj.key)));
					}
				}

			}
			else
			{
				continue;
			}
		}

		return null;
	}

	@Override
	public void disconnect()
	{
		// Reloads the caches instead of closing anything.
		refreshIssues();
	}

	@Override
	public java.util.Vector getClosedStatuses()
	{
		// "closed" is the same state text that getStatusWeight maps to 50.
		Vector v = new Vector(1);
		String statusId = "closed";
		v.add(statusId);
		return v;
	}

	@Override
	public String getEmptyFormXml(String requiredForm)
	{
		StringBuffer buffer;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting create issue form...");

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "container="+requiredForm);

		// The form argument is a project name and must equal a cached project's sanitized full
		// path. An unmatched name gives -1 and a null form.
		int projectId = findProjectId(requiredForm);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId="+projectId);

		if (projectId >= 0)
		{
			this.loadIssueTypes(projectId);

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issueTypeVector: "+this.issueTypes);

			buffer=new StringBuffer();
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			buffer.append("<form>");
			// Field ids 50, 1 and 2 are the ones getExternalIssue reads back from the submitted
			// form. The type choices come from loadIssueTypes.
			buffer.append("<formItem type=\"string_choice\"  id=\"50\" name=\""+AppContext.localization.getTerm("label.Type")+"\" value=\"\" readOnly=\"false\">");
			for (Iterator i=this.issueTypes.iterator(); i.hasNext(); )
			{
				String issueTypeStr = (String)i.next();
				buffer.append("<choice value=\""+issueTypeStr+"\"/>");
			}
			buffer.append("</formItem>");
			buffer.append("<formItem type=\"string\"         id=\"1\"  name=\""+AppContext.localization.getTerm("label.Name")+"\" value=\"\" readOnly=\"false\" mandatory=\"true\" maxLength=\"128\"/>");

			buffer.append("<formItem type=\"html\"           id=\"2\"  name=\""+AppContext.localization.getTerm("label.Description")+"\" width=\"450\" height=\"110\" value=\"\" readOnly=\"false\" mode=\"edit\"/>");
			buffer.append("</form>");
			return buffer.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Replaces issueTypes with the same two fixed types on every call, whatever the project id.
	 */
	private Vector loadIssueTypes(int projectId)
	{
		this.issueTypes = new Vector();

		String statusId = "issue";
		this.issueTypes.add(statusId);

		statusId = "incident";
		this.issueTypes.add(statusId);

		return this.issueTypes;
	}

	@Override
	public CExternalIssueDescriptor getExternalIssue(String requiredForm, String form)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "container="+requiredForm);

		int projectId = findProjectId(requiredForm);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId="+projectId);

		if (form == null || form.length() == 0)
		{
			/* Probable case: invalid/untrusted certificate */
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
			return null;
		}

		loadIssueTypes(projectId);

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issueTypeHashMap: "+this.issueTypes);

		// Reads the values of fields 50 (type), 1 (name) and 2 (description) of the form built by
		// getEmptyFormXml.
		String issueType                    = ApiResponses.getFieldValue(form,  50);       // issue type
		String defectName        = ApiResponses.getFieldValue(form,  1);    // name
		String defectDescription = ApiResponses.getTextFieldValue(form,   2);    // description

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "projectId              = "+projectId);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issueTypeStr           = "+issueType);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "defectName        = "+defectName);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "defectDescription = "+defectDescription);

		String formattedDefectName        = (String)defectName;
		String formattedDefectDescription = (String)defectDescription;

		/* ensure the data sent is not HTML-based */
		if (defectName != null)
			formattedDefectName = CConversionUtils.pseudoHtmlToPlainTextFormatting(defectName);
		if (defectDescription != null)
		{
			formattedDefectDescription = DescriptionFormatter.formatForSubmit((short) 16, defectDescription);
		}

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "formattedDefectName                           = "+formattedDefectName);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "formattedDefectDescriptionAndStepsToReproduce = "+formattedDefectDescription);

		try
		{
			// Title and description travel as URI-escaped query parameters, while the request body
			// is an empty JSON object.
			String responseDataStringObj = this.restClient.post("projects/"+projectId+"/issues?issue_type="+issueType+"&title="+CTextUtils.escapeURIString(formattedDefectName)+"&description="+CTextUtils.escapeURIString(formattedDefectDescription), "{}");

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "new jsonContent="+responseDataStringObj);

			if (responseDataStringObj == null || responseDataStringObj.length() == 0)
			{
				/* Probable case: invalid/untrusted certificate */
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
				return null;
			}

			JSONObject issueObj = new JSONObject(responseDataStringObj);

			if (issueObj == null) return null;

			int issueId = issueObj.getInt("id");
			int iid     = issueObj.getInt("iid");

			/* add to additional hashtable in order to track the external id across multiple projects */
			this.issueProjectIds.put(issueId, projectId);
			this.issueIids.put(issueId, iid);

			try
			{
				// The descriptor carries the original form name and description text, not the
				// formatted text that was sent.
				return new CExternalIssueDescriptor(
					issueId,
					iid+"", // externalId
					issueType,
					"",
					"20",
					defectName,
					defectDescription
				);
			}
			catch(java.lang.Exception e)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't convert "+issueId+" to integer");
				return null;
			}
		}
		catch(java.lang.Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while creating issue...");
			return null;
		}
	}

	/**
	 * Returns true when an issue in a cached project was updated, or else created, after the given
	 * time. Only projects already in projectIds count.
	 */
	@Override
	public boolean isAllowed(HttpSession session, long lastRefreshTimeMs)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "changesOccurredSince_API("+CCalendarUtils.millisTimeUTCToDateString(lastRefreshTimeMs)+")");

		// The time is sent in ISO 8601 form. The created_after query runs only when the
		// updated_after query finds nothing.
		if (hasRecentIssues("&updated_after="+CCalendarUtils.millisTimeUTCToIso8601String(lastRefreshTimeMs)))
		{
			return true;
		}
		else if (hasRecentIssues("&created_after="+CCalendarUtils.millisTimeUTCToIso8601String(lastRefreshTimeMs)))
		{
			return true;
		}

		return false;
	}

	// Cf. changesOccurredSince_API(...)
	// Pass the alternate argument to be added to the URL.
	private boolean hasRecentIssues(String keyValueStringToPass)
	{
		int pageIndex = 1;
		int pageSize = 20;

		while (true) // pagination
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving recently created issues (pageIndex="+pageIndex+" pageSize="+pageSize+")...");

			String paginationPassedArguments = "&per_page="+pageSize+"&page="+pageIndex;

			String responseDataStringObj = this.restClient.get(this.baseUrl+((this.baseUrl.trim().length() > 0)?("/"):(""))+"issues?simple=true&scope=all"+paginationPassedArguments+keyValueStringToPass);

			if (responseDataStringObj == null || responseDataStringObj.length() == 0)
			{
				/* Probable case: invalid/untrusted certificate */
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
				// A failed request counts as "no changes" rather than raising an error.
				return false;
			}

			JSONArray recentlyCreatedIssuesListObj = new JSONArray(responseDataStringObj);

			if (recentlyCreatedIssuesListObj != null)
			{
				if (recentlyCreatedIssuesListObj.length() > 0)
				{
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are "+recentlyCreatedIssuesListObj.length()+" updated issues to retrieve");

					for (int i=0; i<recentlyCreatedIssuesListObj.length(); i++)
					{
						JSONObject issueObj = (JSONObject) recentlyCreatedIssuesListObj.get(i);
						int projectId = issueObj.getInt("project_id");

						// With an empty project cache this never matches, so every page is read
						// and the result is false.
						if (this.projectIds.containsKey(projectId)) return true;
					}

					if (recentlyCreatedIssuesListObj.length() < pageSize) return false; // last page is processed
					else                             pageIndex++; // go to the next page
				}
				else
				{
					return false; // no more issues are available
				}
			}
			else
			{
				return false; // no more issues are available
			}
		}
	}

	@Override
	public short getStatusWeight(String stateStr)
	{
		// Matching ignores case. "opened" and any unrecognized state both give 10; only "closed"
		// gives 50, which writeReport treats as closed.
		if      (stateStr.equalsIgnoreCase("opened")) return 10;
		else if (stateStr.equalsIgnoreCase("closed")) return 50;
		else                                          return 10;
	}

	@Override
	public short getMediumWeight(String severityStr)
	{
		// Severity names map to weights 10 (most severe) through 40. For example, "critical" gives
		// 10 and "low" gives 30. Any other text, such as "Other", gives 50.
		if      (severityStr.equalsIgnoreCase("Blocker")  || severityStr.equalsIgnoreCase("Critical") || severityStr.equalsIgnoreCase("Highest")) return 10;
		else if (severityStr.equalsIgnoreCase("Major")    || severityStr.equalsIgnoreCase("High"))    return 20;
		else if (severityStr.equalsIgnoreCase("Minor")    || severityStr.equalsIgnoreCase("Medium")   || severityStr.equalsIgnoreCase("Low"))     return 30;
		else if (severityStr.equalsIgnoreCase("Trivial")  || severityStr.equalsIgnoreCase("Lowest"))  return 40;
		else 	return 50;
	}

	// returns -1 when no project has this name
	private int findProjectId(String projectName)
	{
		// Compares against the sanitized full path held in ProjectInfo.name, case-sensitively. If
		// several projects share a name, the first one met in hashtable order wins.
		for(Enumeration e=this.projectIds.keys(); e.hasMoreElements();)
		{
			int projectId = ((Integer)e.nextElement()).intValue();
			if ((((ProjectInfo)this.projectIds.get(projectId)).name).equals(projectName)) return projectId;
		}
		
		return -1;
	}
}
