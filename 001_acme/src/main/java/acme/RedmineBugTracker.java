/*
 * Connects the application's defect views to a Redmine server through its JSON REST API, using a
 * JiraRestClient built from per-connector settings. loadProjects pages through projects.json and
 * keeps the projects that pass the name filter. refreshIssues reloads that project table into
 * projectIds and then calls loadIssues once per project, so issuesByProject holds one table of
 * IssueRecord per project. writeReport, getIssueTitle and getDefectDescriptor read these shared
 * caches, and they trigger a full refresh when the caches are empty. isAllowed and getSessionValue
 * query the server directly. Most load and read paths are synchronized on the instance, so
 * refreshes and cache reads do not interleave.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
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
 * Issue-report connector over a Redmine server's JSON API. projectIds caches the filtered projects
 * keyed by Integer id. issuesByProject maps each project's decimal id string to a table of
 * IssueRecord keyed by Integer issue id. The load methods are synchronized on this instance.
 */
public class RedmineBugTracker
extends AbstractIssueReport
{
	/**
	 * REST client that runs every GET in this class. It takes relative API paths such as
	 * "projects.json?offset=0&limit=100" and returns the response body, or null or an empty string
	 * when nothing came back.
	 */
	public final        JiraRestClient client;

	/**
	 * Project names parsed from the ";"-separated filter setting. An empty vector accepts every
	 * project, and otherwise a project is kept only when its exact raw name is in the vector.
	 */
	private final Vector projectFilters;
	/**
	 * Semicolon-separated status ids. loadIssues turns them into a "|"-joined status_id parameter.
	 * When the value is blank, every status ("*") is requested.
	 */
	private final String statusFilter;
 	/**
 	 * Semicolon-separated tracker ids. loadIssues sends them as a "|"-joined tracker_id parameter,
 	 * and containsTrackerIssue compares them against each issue's tracker id.
 	 */
 	private final String trackerFilter;
 	/**
 	 * Extra query text, trimmed and appended verbatim to every project issue URL. It must
 	 * therefore begin with "&" if it adds parameters.
 	 */
 	private final String customArgument;
                 
    // Map project names to ids
    private Hashtable projectNamesToIds;
 
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	public RedmineBugTracker
	(
		int     refreshCount
	)
	{
		// Picks the connector settings at index refreshCount. The username is the application
		// login name only when three things hold: authentication is set to the login-credentials
		// option, a login name exists, and per-user settings are off or carry a blank username.
		// Otherwise the configured username is used. The password follows the same rule but checks
		// for a login password instead.
		this
		(
			refreshCount,
			
            AppContext.bugTrackingPropsAlt.urlXmlRpcServer[refreshCount],
            
			(
				AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals("User's login credentials (XStudio or LDAP/Active Directory)")
				&&
				AppContext.loginUsername != null
				&&
				(
					!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount]
					||
					AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount] == null
					||
					AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length() <= 0
				)
			)
			?
			AppContext.loginUsername
			:
			AppContext.bugTrackingPropsAlt.username[refreshCount],
			
			(
				AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals("User's login credentials (XStudio or LDAP/Active Directory)")
				&&
				AppContext.loginPassword != null
				&&
				(
					!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount]
					||
					AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount] == null
					||
					AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length() <= 0
				)
			)
			?
			AppContext.loginPassword
			:
			AppContext.bugTrackingPropsAlt.getPassword(refreshCount),
			
			
            AppContext.bugTrackingPropsAlt.filterProjects[refreshCount],
            AppContext.bugTrackingPropsAlt.filterStatus[refreshCount],
			AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount],
			AppContext.bugTrackingPropsAlt.filterCustomArgument[refreshCount]
		);
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	public RedmineBugTracker
	(
		int             refreshCount,
		String  	url,
		String  	login,
		String  	password,
		String  	projectFilter,
		String  	statusFilter,
		String  	trackerFilter,
		String  	customArgument
	)
	{
		// Delegates with requirementConnector false, so refreshCount indexes the bug-tracking
		// settings.
		this(false, refreshCount, url, login, password, projectFilter, statusFilter, trackerFilter, customArgument);
	}

	// requirementConnector: built by the Redmine requirement engine, so refreshCount indexes the requirement settings
	public RedmineBugTracker
	(
		boolean         requirementConnector,
		int             refreshCount,
		String  	url,
		String  	login,
		String  	password,
		String  	projectFilter,
		String  	statusFilter,
		String  	trackerFilter,
		String  	customArgument
	)
	{
		// The superclass is initialized before refreshCount is set, because later lookups of
		// urlPattern use this.refreshCount.
		super();
		
		// Logs the target URL at trace level 3 before any network call is made.
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"instantiate the Redmine engine " + url + "..."
		);
		
		// Stored for later indexing into the settings arrays, for example urlPattern in
		// getSessionValue and getDefectDescriptor.
		this.refreshCount = refreshCount;
		
		// Splits the project filter on ";". For example, "Web;Mobile" becomes a vector of the two
		// names "Web" and "Mobile".
		this.projectFilters    = CConversionUtils.delimitedStringToStringVector(projectFilter, ";");
 		// The status, tracker and custom filter strings are kept raw and are only parsed when each
 		// URL is built. A null value would fail at the first trim() call in loadIssues.
 		this.statusFilter      = statusFilter;
 		this.trackerFilter     = trackerFilter;
 		this.customArgument    = customArgument;

    	// Initialise the redmine client
    	this.client = new JiraRestClient
    	(
    		requirementConnector,
    		refreshCount,
			url,
			login,
			password
		);
    }
	
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	public short checkConnection()
	{
		try 
		{
			// Loads the filtered project list and also replaces the shared projectIds cache, so a
			// successful check leaves the projects ready for later calls.
			this.projectIds = fetchProjects();
			// A load that stops on an empty response or an error returns an empty table, so both
			// outcomes are reported as a configuration warning rather than OK.
			if (this.projectIds == null || this.projectIds.size() == 0)
            {
				DatabaseSetup.reportConfigError
				(
					AppContext.localization.getTerm("error.title.Sql_error"),
					AppContext.localization.getTerm("error.content._Invalid_connection"),
					AppContext.localization.getTerm("error.resolution.Check_your_connection_settings")
				);
				
				// A warning is returned, not an exception, so the caller can still save the
				// settings.
				return DatabaseSetup.STATUS_WARNING;
            }
       	
			// OK means at least one project was returned and passed the name filter.
			return DatabaseSetup.STATUS_OK;
		}
		catch (Throwable t) 
		{
			// Any failure, including an unchecked one from the client, is logged and reported as a
			// warning.
			t.printStackTrace();
			return DatabaseSetup.STATUS_WARNING;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized void writeReport
	(
		HttpSession      livelySession,
		int              connectorFolderId,

		short            containerId,
		String           tableId,
		StringBuffer     outputStream,
		HashMap          defectsData
	)
	{
    	// Build the defect tree from the Redmine issues
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"getting defect tree (API)..."
		);
		
		
    	// Marks the connector as ready. The same flag is then passed to refreshIssues as
    	// isUpdatedPendingIssues.
    	this.ready = true;
		
		// get the project access rights for the current user (if any)
		Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights
		(
			livelySession, 
			connectorFolderId
		);
		// The session label is only used to tag trace lines with the current user.
		String userInfo = ApiResponses.getSessionLabel(livelySession);
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel, 
			true,
			"[thread utils  ]  ",
			"[" + userInfo + "] connectorFolderAccessRights=" + connectorFolderAccessRights
		);

        
		// Load all issues
		refreshIssues
		(
			livelySession, 
			this.ready
		);
		// projectIds reflects the refresh just done, so this trace shows the filtered projects
		// before the access-rights check is applied.
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel, 
            true,
			"[sql query eng ]  ",
			"Projects actually accessible: " + this.projectIds
		);

		
		// No project...
		if (this.projectIds == null || this.projectIds.size() == 0)
        {
        }
        
        // One or more projects
		else 
        {
			// Tracks whether a project node has already been written, so that a comma precedes
			// every project node after the first.
			boolean alreadyStarted = false;
			
			// Order the projects
			Map projectsToBeShown = CUtils.sortMapByValue(this.projectIds);
			// Projects are emitted in the order that CUtils.sortMapByValue gives over the
			// ProjectInfo values. Each entry key is the Integer project id.
			for (Iterator iterator=projectsToBeShown.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				int projectId = ((Integer)entry.getKey()).intValue();
				ProjectInfo projectInfo = (ProjectInfo)entry.getValue();
                               
				// If the project is authorized
				if (connectorFolderAccessRights == null || connectorFolderAccessRights.contains(projectId))
				{
					// A null rights vector means no restriction applies, so every project is
					// written. A non-null vector admits only the ids it contains, and an empty
					// vector hides every project.
					if (alreadyStarted)
					outputStream.append(",");
					else
					alreadyStarted = true;

					// Write the JSon node
					outputStream.append("{\"type\":\"fl\",");
					// cId and cIndex tie each node to its container and connector folder, so later
					// requests from the tree can be routed back to this connector.
					outputStream.append("\"cId\":" + containerId + ",");
					outputStream.append("\"cIndex\":" + connectorFolderId + ",");
					outputStream.append("\"id\":" + projectId + ",");
					// The name is HTML-escaped first and then JSON-escaped, so it is inert as
					// markup and valid as a JSON string.
					outputStream.append("\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(projectInfo.name)) + "\",");
					outputStream.append("\"key\":\"" + CTextUtils.escapeJsonValue(projectInfo.key) + "\",");
					// Opens the children array. It is closed by the "]}" appended after the issue
					// loop.
					outputStream.append("\"childs\":[");

					// Add all its issues
					Hashtable redmineIssues = (Hashtable)this.issuesByProject.get(projectInfo.key);

					// Copies the Integer issue ids and sorts them ascending, so the backward loop
					// below writes the newest, highest id first. For example, ids {7, 12, 3} are
					// written as 12, 7, 3.
					Integer[] ids = new Integer[redmineIssues.keySet().size()];
					redmineIssues.keySet().toArray(ids);
					Arrays.sort(ids);
					for (int j=(ids.length-1); j>=0; j--)
					{
						IssueRecord redmineIssue = (IssueRecord)redmineIssues.get(ids[j]);
						
						// defectsData is keyed by the issue id, which is autoboxed to Integer
						// here. An entry supplies the linked id array written as "T", and a
						// missing entry writes "[]".
						CIdArrayDescriptor idArrayDescriptor = (CIdArrayDescriptor)defectsData.get(redmineIssue.id);
						String requirementIdArray = idArrayDescriptor == null ? "[]" : idArrayDescriptor.idArray.toString();

						// Each issue is a leaf node of type "d" with nbD fixed at 1. Numeric
						// weights are written next to their display names, and key is the decimal
						// issue id.
						outputStream.append("{\"type\":\"d\",\"cId\":" + containerId + ",\"cIndex\":" + connectorFolderId + ",\"id\":" + redmineIssue.id + ",\"key\":\"" + redmineIssue.id + "\",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(redmineIssue.name)) + "\",\"status\":\"" + redmineIssue.status + "\",\"statusStr\":\"" + CTextUtils.escapeJsonValue(redmineIssue.statusName) + "\",\"severity\":\"" + redmineIssue.severity + "\",\"severityStr\":\"" + CTextUtils.escapeJsonValue(redmineIssue.severityName) + "\",\"priority\":\"" + redmineIssue.priority + "\",\"priorityStr\":\"" + CTextUtils.escapeJsonValue(redmineIssue.priorityName) + "\",\"nbD\":1,\"T\":"+requirementIdArray+"}");
						// A comma follows every child except the last one written, which is the
						// one at index 0.
						if (j > 0)
							outputStream.append(",");
					}
					// Removes a dangling comma, if one is present, so the children array closes as
					// valid JSON.
					if (outputStream.charAt(outputStream.length()-1) == ',')
						outputStream.deleteCharAt(outputStream.length()-1);

					// Close the JSon node
					outputStream.append("]}");                                 
				}
			}
        } 
	}

    //------------------------------------------------------------------------------------------------------------------
    //
    //------------------------------------------------------------------------------------------------------------------
	private synchronized Hashtable fetchProjects()
	{
        // Loads projects without a session. The result is returned, and callers decide whether to
        // cache it.
        return loadProjects((HttpSession)null);
    }

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	synchronized Hashtable loadProjects
    (
    	HttpSession	livelySession
    )
    {
        // Retrieve projects from Redmine server
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"getting all projects..."
		);

        // Reset the project name to id mapping
		this.projectNamesToIds = new Hashtable();

        // Create a hashtable of projects to be returned
		Hashtable projects = new Hashtable();
		
		// Redmine's project listing endpoint. Paging parameters are added to it on each pass.
		String showListMethod = "projects.json";

        // Pagination parameters
		int perPage = 100;

        // Calculate for each page
		int page = 1;
		// startIndex is the offset of the current page. total counts every project received,
		// including filtered-out ones, so that it can be compared with the server's total_count.
		int startIndex = 0;
		int totalCount = 0;
		int total = 0;
        
		// The loop ends on the first of four events: an empty response, an empty page, total
		// reaching total_count, or any exception. For example, with total_count 250, offsets 0,
		// 100 and 200 are fetched, and the loop stops after the third page when total reaches 250.
		while (true)
		{
        	// Display the last loaded page in the console
			CTraceUtils.trace
			(
				(short)3,
				AppContext.logLevel,
                true,
				"[sql query eng ]  ",
				"retrieving projects (page=" + page + " startIndex=" + startIndex + ")..."
			);
        	
        	// Add pagination parameters to the url
			String paginated = showListMethod + "?offset=" + startIndex + "&limit=" + perPage;
			
			// Retrieve the list of projects
	        String responseData = null;
			try
			{
				// On a failure partway through, the projects gathered from earlier pages are still
				// returned.
				responseData = this.client.get(paginated);

				// An empty body ends paging. Whatever was collected so far is returned.
				if (responseData == null || responseData.length() == 0)
				{
					CTraceUtils.trace
					(
						(short)1,
						AppContext.logLevel,
                        true,
						"[sql query eng ]  ",
						"null returned data (i.e. due to invalid certificates?)"
					);
					break;
				}

				// A body that is not JSON, or one that lacks total_count or projects, throws. The
				// catch below then stops the load.
				JSONObject object = new JSONObject(responseData);
				if (object != null)
				{
					// total_count is re-read from every page, so the stopping test uses the
					// server's latest figure.
					totalCount = object.getInt("total_count");
					
					JSONArray projectsArray = object.getJSONArray("projects");
					if (projectsArray != null)
					{
						CTraceUtils.trace
						(
							(short)3,
							AppContext.logLevel,
                            true,
							"[sql query eng ]  ",
							"there are " + projectsArray.length() + " projects to retrieve"
						);
						
						// An empty page also stops the loop, in case the server reports a
						// total_count that is larger than the number of projects it delivers.
						if (projectsArray.length() == 0)
						break;
							
						for (int j=0; j<projectsArray.length(); j++)
						{
							Object current = projectsArray.get(j);
							JSONObject currentProject = (JSONObject)current;
							
							// The numeric id is turned into its decimal string. That string is the
							// ProjectInfo key, and it is also the key of the project's issue table
							// in issuesByProject.
							String key = ((Integer)currentProject.getInt("id")).toString();
							String name = currentProject.getString("name");
							
							// Apply the project filters
							if (this.projectFilters.contains(name) || projectFilters.isEmpty())
							{
								// The table is keyed by Integer id, and the ProjectInfo carries
								// the decimal key, the cleaned name and the numeric id. A repeated
								// id overwrites the earlier entry.
								projects.put
								(
									Integer.parseInt(key),
									new ProjectInfo
									(
										key,
										CTextUtils.replaceForbiddenCharacters(name),
										Integer.parseInt(key)
									)
								);
								
								// Maps the raw name, not the cleaned one, to the decimal id
								// string. This table is rebuilt from scratch on every load.
								this.projectNamesToIds.put(name, key);
							}
						}
						
						// Count the projects retrieved so far
						total+=projectsArray.length();
						
						// The stopping test uses every project received, so filtered-out projects
						// still count toward total_count.
						if (total>=totalCount)
						break;
					}
				}
			}
			catch (Exception ioe) 
			{
				// handle error...
				CTraceUtils.trace
				(
					(short)1,
					AppContext.logLevel,
                    true,
					"[sql query eng ]  ",
					"Error while retrieving projects (page=" + page + " startIndex=" + startIndex + ")..."
				);
				// A dialog is shown only in a desktop session. Headless servers only log the
				// error.
				ioe.printStackTrace();
				
				// show a dialog and stop retrieving
				if (!java.awt.GraphicsEnvironment.isHeadless()) javax.swing.JOptionPane.showMessageDialog
				(
					null,
					"<html><body>An error has been detected while retrieving some projects from the Redmine server<br/>A network failure has occured</body></html>",
					"Connection Error",
					javax.swing.JOptionPane.INFORMATION_MESSAGE
				);

	            // Stops paging after the first error instead of retrying, and keeps the partial
	            // table.
	            break;
			}
        	// Prepare the next page
        	startIndex += perPage;
        	// The page number is used only in the trace messages, while startIndex drives the
        	// request.
        	page++;
		}

		// Returns an empty table, never null, when nothing was loaded.
		return projects;
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized Hashtable getIssuesForProject
	(
		String  projectKey
	)
	{
        // Fetches a single project's issues without a session. The result is returned and not
        // added to issuesByProject.
        return fetchIssues((HttpSession)null, projectKey);
	}

 
    //------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized Hashtable fetchIssues
	(
        HttpSession livelySession, 
		String  projectKey
	)
	{
        // Always passes refresh=true, so every call fetches from the server again.
        return loadIssues
        (
            (HttpSession)livelySession, 
			projectKey, 
			true
        );
    }
    
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	public synchronized Hashtable loadIssues
	(
		HttpSession  livelySession, 
		String       projectKey, 
		boolean      refresh
	)
	{
		// Retrieve the bugs from Redmine server
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"Retrieving/refreshing all REDMINE issues in project " + projectKey + "..."
		);
		
		// Create a hashtable of issues to be returned
		Hashtable redmineIssues = new Hashtable();

		// The projectKey must be the project's decimal id. It is placed in the path, and it is
		// also parsed as an int to filter issues by project.
		String showListMethod = "projects/" + projectKey + "/issues.json";

        // Pagination parameters
		int perPage = 100;

		// Paging uses offset and limit with 100 issues per page. total counts every issue
		// received, including skipped ones, to compare with total_count.
		int page       = 1;
		int startIndex = 0;
		int totalCount = 0;
		
		int total = 0;
        
		// The loop ends on an empty response, an empty page, total reaching total_count, or any
		// exception. An issue missing its id or subject throws, which ends the load, and the
		// issues from earlier items and pages are kept.
		while (true)
		{
        	// Display the last loaded page in the console
			CTraceUtils.trace
			(
				(short)3,
				AppContext.logLevel,
                true,
				"[sql query eng ]  ",
				"retrieving issues (page=" + page + " startIndex=" + startIndex + ")..."
			);
        	
        	// Add pagination parameters to the url
			String paginated = showListMethod + "?offset=" + startIndex + "&limit=" + perPage;
			
			// Tracker filter
			String tracker_id = "";
    		// Tracker ids are turned from ";" to "|" form. For example, "1;3" becomes
    		// "&tracker_id=1|3".
    		if (this.trackerFilter.trim().length() > 0)
            {
				tracker_id = "&tracker_id=" + this.trackerFilter.replaceAll(";", "|");
            }
			
			// Status filter (all statuses by default)
			String status_id = "&status_id=*";
			// A blank status filter keeps the default "&status_id=*", which asks for issues of
			// every status.
			if (this.statusFilter.trim().length() > 0)
			status_id = "&status_id=" + this.statusFilter.replaceAll(";", "|");
			
			// The custom argument is appended after the status parameter, exactly as configured
			// once trimmed.
			String custom = this.customArgument.trim();
			
			// Retrieve the list of issues
	        String responseData = null;
			try
			{
				// Builds the full query from the paged path, the tracker filter, the status filter
				// and the custom argument. For example:
				// "projects/5/issues.json?offset=0&limit=100&status_id=*".
				responseData = this.client.get(paginated + tracker_id + status_id + custom);

				// An empty body ends paging early. The issues gathered so far are returned.
				if (responseData == null || responseData.length() == 0)
				{
					CTraceUtils.trace
					(
						(short)1,
						AppContext.logLevel,
                        true,
						"[sql query eng ]  ",
						"null returned data (i.e. due to invalid certificates?)"
					);
					break;
				}

				// A body that is not JSON, or one that lacks total_count or issues, throws. The
				// outer catch then stops the load.
				JSONObject object = new JSONObject(responseData);
				if (object != null)
				{
					// total_count is re-read from each response, so the stopping test uses the
					// server's latest count.
					totalCount = object.getInt("total_count");
					
					JSONArray issuesArray = object.getJSONArray("issues");
					if (issuesArray != null)
					{
						// An empty page stops paging, even if total_count claims that more issues
						// exist.
						if (issuesArray.length() == 0)
						break;
							
						// Only subject and id are required fields. The optional fields fall back
						// to placeholders, so one sparse issue does not abort the load.
						for (int j=0; j<issuesArray.length(); j++)
						{
							JSONObject currentIssue = (JSONObject)issuesArray.get(j);
							
							// Skip the issues belonging to another project
							try
							{
								// Skips issues that belong to a different project id. If the
								// project field is missing, the JSONException is ignored and the
								// issue is kept. A non-numeric projectKey throws
								// NumberFormatException here, which ends the load through the
								// outer catch.
								if (currentIssue.getJSONObject("project").getInt("id") != Integer.parseInt(projectKey))
								continue;
							}
							catch (JSONException jsone){}
						
							// Status, priority, author and assignee default to "[Unknown]" when
							// absent. The weight methods then map "[Unknown]" to their default of
							// 20.
							String status = "[Unknown]";
							try
							{
								status = currentIssue.getJSONObject("status").getString("name");
							}
							catch (JSONException jsone){}

							// The numeric id is both the table key and a field of the record. Its
							// decimal form is passed alongside it as idLabel.
							int idAsInt = currentIssue.getInt("id");
							String idLabel = "" + idAsInt;
							
							String subject = currentIssue.getString("subject");
							
							String description = "";
							try
							{
								description = currentIssue.getString("description");
							}
							catch (JSONException jsone){}
							
							String priority = "[Unknown]";
							try
							{
								priority = currentIssue.getJSONObject("priority").getString("name");
							}
							catch (JSONException jsone){}
							
							String author = "[Unknown]";
							try
							{
								author = currentIssue.getJSONObject("author").getString("name");
							}
							catch (JSONException jsone){}

							String assignedTo = "[Unknown]";
							try
							{
								assignedTo = currentIssue.getJSONObject("assigned_to").getString("name");
							}
							catch (JSONException jsone){}

							// Severity is always "-", because this connector reads no severity
							// from Redmine.
							String severity = "-";

							// Keyed by Integer id, so an issue that appears again on a later page
							// replaces the earlier record. Status and priority are stored both as
							// names and as weights.
							redmineIssues.put
							(
								idAsInt,
								new IssueRecord
								(
									idLabel,
									idAsInt,
									subject,
									description,
									author,
									assignedTo,
									getStatusWeight(status),
									status,
									getMediumWeight(severity),
									severity,
									getHighWeight(priority),
									priority,
									"-",
									projectKey
								)
							);
						}
						
						// Count the issues retrieved so far
						total+=issuesArray.length();
						
						// total includes issues skipped for belonging to another project, which
						// keeps the count aligned with the server's total_count.
						if (total>=totalCount)
						break;
					}
				}
			}
			catch (Exception ioe) 
			{
				// handle error...
				CTraceUtils.trace
				(
					(short)1,
					AppContext.logLevel,
                    true,
					"[sql query eng ]  ",
					"Error while retrieving bugs (page=" + page + " startIndex=" + startIndex + ")..."
				);
				// The load stops at the first failure. A dialog is shown only when a display is
				// available.
				ioe.printStackTrace();
				
				// show a dialog and stop retrieving
				if (!java.awt.GraphicsEnvironment.isHeadless()) javax.swing.JOptionPane.showMessageDialog
				(
					null,
					"<html><body>An error has been detected while retrieving some bugs from the Redmine server<br/>A network failure has occured</body></html>",
					"Connection Error",
					javax.swing.JOptionPane.INFORMATION_MESSAGE
				);

	            // Leaves the loop. The issues gathered so far are returned, never null.
	            break;
			}
        	// Prepare the next page
        	startIndex += perPage;
        	page++;
		}

		// The table maps Integer issue id to IssueRecord. It is empty when the first page failed
		// or came back empty.
		return redmineIssues;
	}
                       
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void refreshIssues()
	{
		// Refreshes without a session and, through the next overload, with isUpdatedPendingIssues
		// set to true.
		this.refreshIssues((HttpSession)null);
	}
	 
    //------------------------------------------------------------------------------------------------------------------
    //
    //------------------------------------------------------------------------------------------------------------------
	public void refreshIssues
	(
        HttpSession livelySession
	)
	{
        // Defaults isUpdatedPendingIssues to true for callers that pass only a session.
        this.refreshIssues
		(
            (HttpSession)livelySession, 
			true
        );
    }
	 
    //------------------------------------------------------------------------------------------------------------------
    //
    //------------------------------------------------------------------------------------------------------------------
	public synchronized void refreshIssues
	(
        HttpSession livelySession, 
		boolean     isUpdatedPendingIssues
	)
	{
		// The separator lines frame the refresh in the trace at level 4.
		CTraceUtils.trace
		(
			(short)4,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"-------------------------------------------------------"
		);
		CTraceUtils.trace
		(
			(short)4,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"Retrieving/refreshing all redmine issues..."
		);
		CTraceUtils.trace
		(
			(short)4,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"-------------------------------------------------------"
		);
		
        // Replaces the project cache first, so the issue tables built below always match the
        // current project list.
        this.projectIds = this.loadProjects(livelySession);

		// Initialise the Project Issues
		this.issuesByProject = new Hashtable();
		
		// With no projects, issuesByProject stays as a new empty table.
		if (this.projectIds != null && this.projectIds.size() > 0)
        {
			// One issue load is made per project. The order follows Hashtable enumeration, which
			// has no defined order.
			for (Enumeration enumeration=this.projectIds.keys(); enumeration.hasMoreElements();)
			{
				int projectId = ((Integer)enumeration.nextElement()).intValue();
				// Looked up by the Integer key from the enumeration, which is the same id that
				// ProjectInfo.id carries.
				ProjectInfo projectInfo = (ProjectInfo)this.projectIds.get(projectId);

				// Load the issues of the project
				Hashtable redmineIssues = this.loadIssues(livelySession, "" + projectInfo.id, isUpdatedPendingIssues);
                    
				// Add the issues of the project
				this.issuesByProject.put
				(
					projectInfo.key, 
					redmineIssues
				);
			}
		}
    }

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized String getIssueTitle
	(
		int     issueId
	)
	{
        // Are there projects and issues? 
		if (this.issuesByProject == null || this.issuesByProject.size() == 0)
    	// Load all issues
        this.refreshIssues();

		// Walks the cached project ids and turns each Integer into the decimal string key used by
		// issuesByProject. For example, id 5 becomes "5".
		for (Enumeration e=this.projectIds.keys(); e.hasMoreElements();)
		{
			String projectKey = "" + e.nextElement();
			
			// Each project id is expected to have a table, because refreshIssues fills one per
			// project.
			Hashtable redmineIssues = (Hashtable)this.issuesByProject.get(projectKey);
			// The issue id is autoboxed to Integer, which matches the keys written by loadIssues.
			if (redmineIssues.containsKey(issueId))
			{
				IssueRecord redmineIssue = (IssueRecord)redmineIssues.get(issueId);
				// Returns the record's key field. The first project that contains the id wins.
				return redmineIssue.key;
			}
		}
		// A fixed sentinel string is returned, never null, when no cached project holds the id.
		return "not found";
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public String getTitle()
	{
        // Build the XML list of projects to return
		StringBuffer result = new StringBuffer();
		// Builds an XML list with one project element per filtered project.
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");

		// Fetches the projects from the server on every call and does not touch the projectIds
		// cache.
		Hashtable projects = this.fetchProjects();
        for (Enumeration enumeration=projects.keys(); enumeration.hasMoreElements();)
        {
            // Order follows Hashtable enumeration. The name is the cleaned ProjectInfo name,
            // escaped for use as an XML attribute.
            int id = ((Integer)enumeration.nextElement()).intValue();
            result.append("<project id=\"" + id + "\" name=\"" + CTextUtils.escapeAttributeString(((ProjectInfo)projects.get(Integer.valueOf(id))).name) + "\"/>");
        }

		// With no projects, or after a failed load, the output is an empty list element.
		result.append("</list>");                  
		// The returned document has one project element per entry, with its id and name
		// attributes.
		return result.toString();
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public Hashtable getProjectIssues()
	{
		// Returns the cached project table keyed by Integer id. It holds whatever the last load
		// stored, and no new load is made.
		return this.projectIds;
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public String getSessionValue
	(
        HttpSession livelySession, 
		String id
	)
	{
    	// Create the url with bug id
		String showIssueMethod = "issues/" + id + ".json";
		
		// Retrieve the issue json data 
		String jsonIssueData = this.client.get(showIssueMethod);

		// An empty or null body skips the form entirely and ends in the null return below.
		if (jsonIssueData != null && jsonIssueData.length() != 0)
        {
			try
			{
				// A malformed body, or a missing issue, subject or done_ratio, throws
				// JSONException. The catch then makes the method return an empty form.
				JSONObject object = new JSONObject(jsonIssueData);
				if (object != null)
				{
					JSONObject issue = object.getJSONObject("issue");
					if (issue != null)
					{
						// Status, priority, reporter and assignee fall back to "[Unknown]", and
						// the description falls back to "", when they are absent.
						String status = "[Unknown]";
						try
						{
							status = issue.getJSONObject("status").getString("name");
						}
						catch (JSONException jsone){}

						String subject = issue.getString("subject");
						
						// done_ratio is required. When it is missing, the catch produces an empty
						// form.
						int percentDone = issue.getInt("done_ratio");

						String description = "";
						try
						{
							description = issue.getString("description");
						}
						catch (JSONException jsone){}
						
						String priority = "[Unknown]";
						try
						{
							priority = issue.getJSONObject("priority").getString("name");
						}
						catch (JSONException jsone){}

						String reporter = "[Unknown]";
						try
						{
							reporter = issue.getJSONObject("author").getString("name");
						}
						catch (JSONException jsone){}

						String assignedTo = "[Unknown]";
						try
						{
							assignedTo = issue.getJSONObject("assigned_to").getString("name");
						}
						catch (JSONException jsone){}

						// Assembles a read-only XML form. Items 2 (external id), 1 (URL) and 102
						// (done ratio) are always present.
						StringBuffer result = new StringBuffer();
		
						result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
						
						// The id is written into the value attribute as given, without attribute
						// escaping.
						result.append("<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + id + "\" readOnly=\"true\"/>");
						// The link comes from the configured URL pattern for this connector, with
						// every "bug_id" in it replaced by the issue id. For example,
						// ".../issues/bug_id" with id 42 gives ".../issues/42".
						result.append("<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[this.refreshCount].replaceAll("bug_id", id)) + "\" readOnly=\"true\"/>");

						// The detail items are added only when AppContext.acceptsCode(808) returns
						// true. Otherwise the form shows only the id, the URL and the done ratio.
						if (AppContext.acceptsCode(808))
						{
							result.append("<formItem type=\"string\"   id=\"3\"  name=\"" + AppContext.localization.getTerm("label.Reporter") + "\" value=\"" + CTextUtils.escapeAttributeString(reporter) + "\" readOnly=\"true\"/>");
							result.append("<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(assignedTo) + "\" readOnly=\"true\"/>");
							result.append("<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(priority) + "\" readOnly=\"true\"/>");
							result.append("<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(status) + "\" readOnly=\"true\"/>");
							result.append("<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm("label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString(subject) + "\" readOnly=\"true\"/>");
							result.append("<formItem type=\"html\"      id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
							// A literal "null" description is treated as empty. Any other
							// description is formatted by DescriptionFormatter and then escaped so
							// it fits inside the CDATA section.
							result.append("<![CDATA[" + (description != null && !description.equals("null")?CTextUtils.escapeStringForCDATA(DescriptionFormatter.format((short)13, description)):"") + "]]>");
							result.append("</formItem>");
						}
						
						
						// The done ratio is written as the integer percentage Redmine returned.
						result.append("<formItem type=\"string\"   id=\"102\"  name=\"Done ratio\"   value=\"" + percentDone + "\" readOnly=\"true\"/>");

						result.append("</form>");

						// This return happens only on a full parse. Every other path below yields
						// an empty form or null.
						return result.toString();
					}
				}
			}
			catch (JSONException ioe) 
			{
				// handle error...
				CTraceUtils.trace
				(
					(short)1,
					AppContext.logLevel,
	                true,
					"[sql query eng ]  ",
					"Error while retrieving bug detail..."
				);
				// The error is logged, and a dialog is shown only in a non-headless session,
				// before falling back to an empty form.
				ioe.printStackTrace();
				
				// show a dialog
				if (!java.awt.GraphicsEnvironment.isHeadless()) javax.swing.JOptionPane.showMessageDialog
				(
					null,
					"<html><body>An error has been detected while retrieving some bugs from the Redmine server<br/>A network failure has occured</body></html>",
					"Connection Error",
					javax.swing.JOptionPane.INFORMATION_MESSAGE
				);
			}

			// No details
			StringBuffer result = new StringBuffer();
			
			// The fallback is an empty form, produced when the body was present but could not be
			// read as an issue.
			result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
			result.append("</form>");

			// The caller gets an empty form instead of null, so it can tell a bad body apart from
			// no response at all.
			return result.toString();
		}
		else
        {
			// When no body came back, the method logs the event and returns null.
			CTraceUtils.trace
			(
				(short)1,
				AppContext.logLevel,
                true,
				"[sql query eng ]  ",
				"null returned data (i.e. due to invalid certificates?)"
			);
        }
        
		// null means the request produced no response body.
		return null;
	}
                                                               
    //------------------------------------------------------------------------------------------------------------------
    //
    //------------------------------------------------------------------------------------------------------------------
	@Override
	public CDefectDescriptor getDefectDescriptor
	(
       	HttpSession livelySession, 
		int         connectorFolderId,
		int         targetDefectId
	)                                           
	{
		// Logs the cache sizes before searching. When the issue cache is null or empty, it is
		// printed directly instead of as a size.
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"getIssueDetailsFromId_API()"
		);
		CTraceUtils.trace
		(
			(short)4,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"- Projects actually accessible: " + this.projectIds
		);
		// Only the size of a non-empty cache is logged, which avoids dumping every issue table
		// into the trace.
		if (this.issuesByProject != null && this.issuesByProject.size() > 0)		
		CTraceUtils.trace
		(
			(short)4,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"- Project Issues actually accessible: size=" + this.issuesByProject.size()
		);
		else
		CTraceUtils.trace
		(
			(short)4,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"- Project Issues actually accessible: " + this.issuesByProject
		);
							  
		// get the project access rights for the current user (if any)
		Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights
		(
			livelySession, 
			connectorFolderId
		);
		// The session label is used only to tag trace lines.
		String userInfo = ApiResponses.getSessionLabel(livelySession);
		CTraceUtils.trace
		(
			(short)4,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"[" + userInfo + "] connectorFolderAccessRights=" + connectorFolderAccessRights
		);
		
		// Determine the projects to search in
        Vector actuallyAccessibleProjects = new Vector();
		// Projects to search are the rights list when there is one, else every loaded project,
		// else the projects loaded by a full refresh. A null rights list therefore searches all
		// projects, an empty one none.
		if (connectorFolderAccessRights != null)
		actuallyAccessibleProjects = new Vector(connectorFolderAccessRights);
		else
        if (this.projectIds != null && this.projectIds.size() > 0)
        actuallyAccessibleProjects = new Vector(this.projectIds.keySet());
        else
        if (this.projectIds == null || this.projectIds.size() == 0)
        {
			// Load the projects and issues
			this.refreshIssues();

			actuallyAccessibleProjects = new Vector(this.projectIds.keySet());
        }

		// Remembers the project being searched, so the returned descriptor carries the id of the
		// project where the issue was found.
		int currentSelectedProjectId = -1;
		// Projects are searched in order. The first project with a matching issue wins, and later
		// projects are not searched.
		for (int j=0; j<actuallyAccessibleProjects.size(); j++)
		{
			// Entries are cast to Integer, so the rights vector and the project key sets must hold
			// Integer ids.
			int projectId = ((Integer)actuallyAccessibleProjects.get(j)).intValue();
			currentSelectedProjectId = projectId;

			CTraceUtils.trace
			(
				(short)4,
				AppContext.logLevel,
                true,
				"[thread utils  ]  ",
				"[" + ApiResponses.getSessionLabel(livelySession) + "] searching in project " + projectId
			);

			// Retrieve the project issues from the project id
        	Hashtable redmineIssues = (Hashtable)this.issuesByProject.get("" + projectId);
        	// When a project has no cached table, for example because the rights list names a
        	// project that was not loaded, loadProjectIssues is called and the cache is read
        	// again.
        	if (redmineIssues == null)
            {
            	this.loadProjectIssues(livelySession, projectId);
            	redmineIssues = (Hashtable)this.issuesByProject.get("" + projectId);
            }

        	if (redmineIssues != null)
        	{
				// Scans every cached issue and compares the record's id field with the target,
				// rather than looking it up by key.
				Integer[] ids = new Integer[redmineIssues.keySet().size()];
				redmineIssues.keySet().toArray(ids);
				
				for (int i=0; i<ids.length; i++)
				{
					IssueRecord redmineIssue = (IssueRecord)redmineIssues.get(ids[i]);
					if (redmineIssue.id == targetDefectId) 
                	{
						CTraceUtils.trace
						(
							(short)3,
							AppContext.logLevel,
                            true,
							"[sql query eng ]  ",
							"bug details found for " + redmineIssue.id
						);
						
						// Builds the descriptor from the cached record, using the project id where
						// it was found and an empty string for the remaining text field. The link
						// replaces "bug_id" in the configured pattern with the issue id, for
						// example id 42 gives ".../issues/42".
						return new CDefectDescriptor
						(
							redmineIssue.id, 
							redmineIssue.key, 
							redmineIssue.name, 
							redmineIssue.status, 
							redmineIssue.severity, 
							redmineIssue.priority, 
							currentSelectedProjectId,
							"",
							AppContext.bugTrackingPropsAlt.urlPattern[this.refreshCount].replace("bug_id", ""+redmineIssue.id)
						);
	            	}               
				}
        	}
		}
		// null is returned when no searched project holds the id, or when the rights list is
		// empty.
		return null;
	}
                                   
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void disconnect()
	{
		// Reload all issues
		this.refreshIssues();
	}

	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public Vector getClosedStatuses()
	{
		// Lists the Redmine status names that count as closed. These match the names that
		// getStatusWeight maps to 40 and 50.
		Vector statuses = new Vector(2);
		statuses.add("Resolved");
		statuses.add("Rejected");
		statuses.add("Closed");
		
		return statuses;
	}


	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isAllowed
	(
		HttpSession  livelySession, 
		long    time
	)
	{
		// Checks whether any issue in the filtered projects was updated or created at or after the
		// given time.
		CTraceUtils.trace
		(
			(short)3,
			AppContext.logLevel,
            true,
			"[sql query eng ]  ",
			"changesOccurredSince_API(" + CCalendarUtils.millisTimeUTCToDateString(time) + ")"
		);

		// This local vector shadows the field of the same name. It collects the numeric project
		// ids for the query.
		Vector projectIds = new Vector();

		// Load the projects if needed
		if (this.projectIds == null || this.projectIds.size() == 0)
        this.projectIds = this.fetchProjects();
		
		// With no projects, changes are reported as absent.
		if (this.projectIds == null)
		return false;

		// Gathers ProjectInfo.id values from the cache, so the query covers only the projects that
		// pass the filter.
		for (Iterator iterator = this.projectIds.values().iterator(); iterator.hasNext();)
		{
			ProjectInfo projectInfo = (ProjectInfo)iterator.next();
			projectIds.add(Integer.valueOf(projectInfo.id));
		}
		
		// Search for modified defects
		String xmlRpcIssuesCall = "issues.json?project_id=" + CConversionUtils.vectorToDelimitedString(projectIds) + "&status_id=*" + "&updated_on=%3E%3D" + CCalendarUtils.millisTimeUTCToIso8601String(time);
		// A hit on updated issues is enough, so the creation query is skipped.
		if (containsTrackerIssue(xmlRpcIssuesCall))
		return true;

		// Search for created defects
		xmlRpcIssuesCall = "issues.json?project_id=" + CConversionUtils.vectorToDelimitedString(projectIds) + "&status_id=*" + "&created_on=%3E%3D" + CCalendarUtils.millisTimeUTCToIso8601String(time);
		if (containsTrackerIssue(xmlRpcIssuesCall))
		return true;

		// Neither query found an issue that passes the tracker filter.
		return false;
	}
                 
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	private boolean containsTrackerIssue
	(
		String     xmlRpcIssuesCall
	)
	{
		// Calculate for pagination
		int page = 1;

        // Pagination parameters
		int startIndex = 0;
		// Pages hold 20 issues. Paging stops as soon as one issue matches, so usually only the
		// first page is fetched.
		int perPage = 20;

		int totalCount = 0;				
		int total = 0;
        
		// The loop ends on a match, an empty response, a missing or empty issues array, total
		// reaching total_count, or any exception. Every ending except a match returns false.
		while (true)
		{
			// Display the last loaded page in the console
			CTraceUtils.trace
			(
				(short)3,
				AppContext.logLevel,
                true,
				"[sql query eng ]  ",
				"retrieving issues (page=" + page + " startIndex=" + startIndex + ")..."
			);
        	
    	    // Add pagination parameters to the url
			String paginated = "&offset=" + startIndex + "&limit=" + perPage;
			
			// Retrieve the list of issues
	        String xmlIssuesList = null;
			try
			{
				// Appends paging to the full query. For example:
				// "issues.json?project_id=...&status_id=*&updated_on=%3E%3D...&offset=0&limit=20".
				xmlIssuesList = this.client.get(xmlRpcIssuesCall + paginated);

				// An empty body ends the search with no change detected.
				if (xmlIssuesList == null || xmlIssuesList.length() == 0)
				{
					CTraceUtils.trace
					(
						(short)1,
						AppContext.logLevel,
                        true,
						"[sql query eng ]  ",
						"null returned data (i.e. due to invalid certificates?)"
					);
					break;
				}
		
				JSONObject object = new JSONObject(xmlIssuesList);
				if (object != null)
				{
					// total_count comes from each page and sets when paging stops.
					totalCount = object.getInt("total_count");
					
					JSONArray issuesArray = object.getJSONArray("issues");
					if (issuesArray == null)
					break;

					if (issuesArray.length() == 0)
					break;
						
					for (int j=0; j<issuesArray.length(); j++)
					{
						Object 	current     = issuesArray.get(j);
						JSONObject 		currentIssue = (JSONObject)current;

						// The tracker id is compared with each ";"-separated filter id. An
						// empty filter accepts any issue, and "1;3" accepts trackers with id
						// 1 or 3. A missing tracker is tested as "[Unknown]".
						String tracker = "[Unknown]";
						try
						{
							tracker = "" + currentIssue.getJSONObject("tracker").getInt("id");
						}
						catch (JSONException jsone){}
					
						// Any issue matching the tracker filter counts as a change
						if (this.trackerFilter.trim().length() <= 0 || CConversionUtils.delimitedStringToStringVector(this.trackerFilter, ";").contains(tracker))
						return true;
					}
					
					// Count the issues retrieved so far
					total+=issuesArray.length();
					
					// Every fetched issue has been tested and none matched, so the loop ends once
					// the server's total is reached.
					if (total>=totalCount)
					break;
				}
			}
			catch (Exception ioe) 
			{
				// handle error...
				CTraceUtils.trace
				(
					(short)1,
					AppContext.logLevel,
                    true,
					"[sql query eng ]  ",
					"Error while retrieving defects (page=" + page + " startIndex=" + startIndex + ")..."
				);
				// An error stops the search, and the method reports no change.
				ioe.printStackTrace();
				
				// show a dialog and stop retrieving
				if (!java.awt.GraphicsEnvironment.isHeadless()) javax.swing.JOptionPane.showMessageDialog
				(
					null,
					"<html><body>An error has been detected while retrieving some requirements from the Redmine server<br/>A network failure has occured</body></html>",
					"Connection Error",
					javax.swing.JOptionPane.INFORMATION_MESSAGE
				);

				// Leaves the loop, and the method then returns false.
				break;
			}
        	// Prepare the next page
        	startIndex += perPage;
        	page++;
		}
		return false;
	}
                                          
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public short getStatusWeight
	(
		String  status
	)
	{
		// Maps Redmine status names to weights, ignoring case: New 10, Feedback 20, In Progress
		// 30, Resolved and Rejected 40, Closed 50. Any other name, such as "[Unknown]", gets 20.
		// The status must not be null.
		if (status.equalsIgnoreCase("New"))
        return 10;
		else
		if (status.equalsIgnoreCase("In Progress"))
        return 30;
		else
		if (status.equalsIgnoreCase("Feedback"))
        return 20;
		else
		if (status.equalsIgnoreCase("Resolved") ||
			status.equalsIgnoreCase("Rejected"))
        return 40;
		else
		if (status.equalsIgnoreCase("Closed"))
        return 50;
		else
        return 20;
	}
                     
	//------------------------------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public short getHighWeight
	(
		String  priority
	)
	{
		// Maps priority names to weights, ignoring case: High, Urgent and Immediate 10, Normal 20,
		// Low 30. Any other name, such as "[Unknown]", gets 20, the same as Normal. The priority
		// must not be null.
		if (priority.equalsIgnoreCase("High") ||
			priority.equalsIgnoreCase("Urgent") ||
			priority.equalsIgnoreCase("Immediate"))
        return 10;
		else
		if (priority.equalsIgnoreCase("Normal"))
        return 20;
		else
		if (priority.equalsIgnoreCase("Low"))
        return 30;
		else
        return 20;
	}
}
