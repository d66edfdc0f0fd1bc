/*
 * Connects the issue-report framework to a Mantis server through its REST API, turning project and
 * issue JSON into ProjectInfo and IssueRecord tables. fetchProjects reads the project list, which
 * getProjectListJson caches for twelve hours. It applies the name filter and session access
 * rights, and records child-to-parent links in subProjectParents. refreshAllIssuesWithClosed then
 * pages through each accepted project's issues with fetchProjectIssues and stores them in
 * issuesByProject under the project id as a string. writeReport serialises that state as JSON tree
 * nodes and getDefectDescriptor searches it, while getSessionValue and isAllowed make their own
 * direct requests.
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

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MantisRestEngine extends AbstractIssueReport {

	/**
	 * Shared HTTP client built by the default constructor from the url and password; every REST
	 * call of this class goes through its get method with a path such as "projects" or
	 * "issues/<id>".
	 */
	public final HttpRestClient rc;

	// ---- REST-API filters (projects and status might be overwritten from the session values) ----
	private final Vector filterProjectKeys;
	/**
	 * Accepted status names; fetchProjectIssues skips an issue whose status name is not listed,
	 * unless the list is empty; a non-blank session attribute replaces it for one call.
	 */
	private final Vector filterStatuses;
	private final Vector filterIssueTypes;
	/**
	 * Appended after trimming, directly after the project_id parameter of the issue query and
	 * after the page parameter in isAllowed, so a non-empty value has to start with '&' to keep
	 * the query string well formed.
	 */
	private final String filterCustomArgument;

	private final String nameKey = "name";

	// cached parent-relationships for narrowing down sub-project finds (<K=projectId, V=parentProjectId>)
	private Hashtable subProjectParents = new Hashtable(); 

	// cached project list (expires after 12 hours)
	private String cachedProjectList = null;
	/**
	 * Millisecond time of the last non-empty project list; together with a null cachedProjectList,
	 * 0 means nothing is cached (see flush).
	 */
	private long cachedProjectListTime = 0;

	// multiple constructor
	public MantisRestEngine(int refreshCount){
		// Resolves per-connector settings by index. In login-credentials mode the user's login
		// password is used, except when none is known or a non-blank per-user password is enabled,
		// in which case the connector's configured password applies; any other mode uses the
		// configured password.
		this(
			refreshCount,
			AppContext.bugTrackingPropsAlt.urlXmlRpcServer[refreshCount],
			(AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals("User's login credentials (XStudio or LDAP/Active Directory)"))?
				(AppContext.loginPassword == null||(AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount] && (AppContext.userPreferencesProps.getThirdPartyBugTrackingPassword(refreshCount) !=null && AppContext.userPreferencesProps.getThirdPartyBugTrackingPassword(refreshCount).trim().length()>0)
				)?AppContext.bugTrackingPropsAlt.getPassword(refreshCount):AppContext.loginPassword):AppContext.bugTrackingPropsAlt.getPassword(refreshCount),
			AppContext.bugTrackingPropsAlt.filterProjects[refreshCount],
			AppContext.bugTrackingPropsAlt.filterStatus[refreshCount],
			AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount],
			AppContext.bugTrackingPropsAlt.filterCustomArgument[refreshCount]
		);			
	}


	// default constructor
	public MantisRestEngine(int refreshCount, String url, String passwd, String filterProjectKey, String filterStatus, String filterIssueTypes, String filterCustomArguments){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the Bug-Tracking MANTIS REST engine " + url + "...");
		// Stored in the inherited field and used as the index into the per-connector AppContext
		// arrays, such as urlPattern, and into the session access rights.
		this.refreshCount = refreshCount;
		// Each filter string is converted with ';' as the delimiter, so "A;B" configures two
		// project names.
		this.filterProjectKeys = CConversionUtils.delimitedStringToStringVector(filterProjectKey, ";");
		this.filterStatuses = CConversionUtils.delimitedStringToStringVector(filterStatus, ";");
		this.filterIssueTypes = CConversionUtils.delimitedStringToStringVector(filterIssueTypes, ";");
		this.filterCustomArgument = filterCustomArguments;


		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> url                           = " + url + ".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterProjectKeyVector = " + filterProjectKeys + ".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterCustomArgument   = " + filterCustomArguments + ".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "If running from the REST API server, the filters can be overwritten on the fly");

		// Built last, so the filters and index are set before any request can be made; passwd may
		// be the login password picked by the other constructor.
		rc = new HttpRestClient(refreshCount, url, passwd);
	}



	// ----------------------------------------------------------------------------------------------------------------
	public short checkConnection() {
		try {
			// Fetching with no session applies only the configured name filter, and it replaces
			// both the engine's project table and subProjectParents as a side effect of the check.
			projectIds = fetchAllProjects();
			// Null means the request or parsing failed, and an empty table means no enabled
			// project passed the filter; both count as a configuration warning rather than a hard
			// failure.
			if (projectIds == null || projectIds.size()==0) {
				DatabaseSetup.reportConfigError(AppContext.localization.getTerm("error.title.Sql_error"), AppContext.localization.getTerm("error.content._Invalid_connection"), AppContext.localization.getTerm("error.resolution.Check_your_connection_settings"));
				return DatabaseSetup.STATUS_WARNING;
			}
			return DatabaseSetup.STATUS_OK;
		} catch (Throwable t) {
			// Any Throwable, runtime errors included, is downgraded to a warning after its stack
			// trace is printed.
			t.printStackTrace();
			return DatabaseSetup.STATUS_WARNING;
		}
	}


	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public void writeReport(HttpSession session, int refreshCount, short connectorId, String user, StringBuffer sb, HashMap validIssueIds){
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting defect tree (API)...");

		// --- actually load the data
		ready = true;
		// Runs a full refresh on every report, and ready is true here so closed issues are
		// included.
		refreshAllIssuesWithClosed(session, ready);

		// display the data
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Projects actually accessible: " + projectIds);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Project Issues actually accessible: " + issuesByProject);

		if (projectIds != null && projectIds.size()>0) {
			// --- display all listed projects
			boolean isFirst = false;

			// Projects are emitted in the order CUtils.sortMapByValue gives for their ProjectInfo
			// values. isFirst starts false and flips after the first project, so a comma precedes
			// every project but the first.
			for (Object pIdObject : CUtils.sortMapByValue(projectIds).entrySet()) {
				int projectId = (int) ((Map.Entry)pIdObject).getKey();
				ProjectInfo project = (ProjectInfo) (((Map.Entry)pIdObject).getValue());

				// --- dump the project representation
				if (isFirst) sb.append(","); else isFirst = true;
				// The JSON is assembled by hand, so each string value must pass through
				// escapeJsonValue; names are HTML-escaped first, then JSON-escaped.
				sb.append("{\"type\":\"fl\",");							
					sb.append("\"cId\":"    + connectorId + ","); 
					sb.append("\"cIndex\":"  + refreshCount   + ",");
					sb.append("\"id\":"     + projectId + ",");
					sb.append("\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(project.name)) + "\",");
					sb.append("\"key\":\""  + CTextUtils.escapeJsonValue(project.key) + "\",");
					sb.append("\"childs\":[");	

					// --- display childs Issues
					Hashtable issuesHtb = (Hashtable)issuesByProject.get(projectId+"");
					if (issuesHtb != null) {
						// Keys are Integer issue ids; sorting ascending and walking backward lists
						// the highest id first, e.g. ids 3, 12, 7 are written as 12, 7, 3.
						Integer[] bugsArray =  (Integer[])issuesHtb.keySet().toArray(new Integer[0]);
						Arrays.sort(bugsArray);
						for (int i=bugsArray.length-1; i>=0; i--) {
							IssueRecord issue = (IssueRecord) issuesHtb.get(bugsArray[i]);

							// validIssueIds is looked up by the boxed issue id; a missing entry
							// writes an empty "T" array.
							CIdArrayDescriptor standardDspt = (CIdArrayDescriptor)validIssueIds.get(issue.id);
							String standardDsptStr = ((standardDspt == null) ? "[]":standardDspt.idArray.toString());

							sb.append("{\"type\":\"d\",");
								sb.append("\"cId\":"              + connectorId + ",");
								sb.append("\"cIndex\":"            + refreshCount   + ",");
								sb.append("\"id\":"               + issue.id + ",");
								sb.append("\"key\":\""            + CTextUtils.escapeJsonValue(issue.key) + "\",");
								sb.append("\"name\":\""           + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(issue.name)) + "\",");
								// status, severity and priority hold the numeric weights from the
								// get*Weight methods, quoted as strings, while the *Str fields
								// carry the server's names.
								sb.append("\"status\":\""         + issue.status + "\",");
								sb.append("\"statusStr\":\""      + CTextUtils.escapeJsonValue(issue.statusName) + "\",");
	
								sb.append("\"severity\":\""       + issue.severity + "\",");
								sb.append("\"severityStr\":\""    + CTextUtils.escapeJsonValue(issue.severityName) + "\",");
	
								sb.append("\"priority\":\""       + issue.priority + "\",");
								sb.append("\"priorityStr\":\""    + CTextUtils.escapeJsonValue(issue.priorityName) + "\",");
	
								// Each issue node counts as exactly one defect.
								sb.append("\"nbD\":1,");
									sb.append("\"T\":" + standardDsptStr + "");
							sb.append("}");
							// The comma is skipped after the last element written (i == 0), which
							// keeps the childs array well formed.
							if (i > 0) sb.append(",");
						}	

						// remove the trailing ","
						if (sb.charAt(sb.length()-1)==',') sb.deleteCharAt(sb.length()-1);
					}
					sb.append("]");///childs
				sb.append("}");// project
			}			
		}
	}

	// --- CACHE MANAGEMENT: return the cached or fresh project list (expires after 12 hours)
	private synchronized String getProjectListJson() {
		final long nowMs = CCalendarUtils.getCurrentTimeMillis();
		// 43200000 ms is 12 h × 3600 s × 1000 ms. The list is refetched when nothing is cached or
		// the entry is at least that old.
		if (cachedProjectList == null || (nowMs - cachedProjectListTime) >= 43200000L) {
			final String fresh = rc.get("projects");
			// Only a non-empty response replaces the cache. After an expiry, a failed fetch
			// returns null or empty to the caller while the old entry and time stay, so the next
			// call tries again instead of serving the stale list.
			if (fresh != null && fresh.length()>0) {
				cachedProjectList = fresh;
				cachedProjectListTime = nowMs;
			}
			return fresh;
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ",
			"using the cached project list (fetched " + ((nowMs - cachedProjectListTime) / 1000L) + "s ago)");
		return cachedProjectList;
	}

	@Override
	public synchronized void flush() {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ",
			"invalidating the cached project list");
		// Clears only the raw project list, forcing the next getProjectListJson to refetch;
		// projectIds, subProjectParents and issuesByProject are left as they are.
		cachedProjectList = null;
		cachedProjectListTime = 0;
	}

	// ----------------------------------------------------------------------------------------------------------------
	private synchronized Hashtable fetchAllProjects() {
		// A null session means no session filter override and no intersection with access rights.
		return fetchProjects(null);
	}

	// ---- collect all accessible projects (filtered by the project filter and the session access rights)
	private synchronized Hashtable fetchProjects(HttpSession session) {
		CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "getting all projects...");

		Hashtable hashtable_Project = new Hashtable();

		// Copied so that a session override never alters the configured filter field.
		Vector overwrittenFilterProject = new Vector(filterProjectKeys);
		// The session value overrides only when it is non-blank; a blank attribute leaves the
		// configured filter in force.
		if (session != null && session.getAttribute("thirdparty.bugtracking.filter.projects") != null && ((String) session.getAttribute("thirdparty.bugtracking.filter.projects")).trim().length() > 0) {
			// override the filter due to session values
			overwrittenFilterProject = CConversionUtils.delimitedStringToStringVector((String) session.getAttribute("thirdparty.bugtracking.filter.projects"), ";");
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> original filterProjectKeyVector = " + filterProjectKeys + ".");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> overwritten filterProjectKeyVector = " + overwrittenFilterProject + ".");

		// --- retrieve the connector accessibility rights and combine them with the filter (intersection operation)
		Vector connectorFolderAccessRights = null;// list of accessible project id 
		// Without a session the rights stay null, which the later match treats as "no
		// restriction".
		if (session != null) {
			connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, this.refreshCount);
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);
		}

		try {
			final String jsonContent = getProjectListJson();
			if (jsonContent == null || jsonContent.length()==0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
				// Null, unlike an empty table, signals a failed fetch; callers store it in
				// projectIds as is.
				return null;
			}

			// parse childs in order to find all parents (subprojects are listed inside their direct parent)
			Hashtable localparent = new Hashtable();  

			final JSONObject jsObject_Root = new JSONObject(jsonContent);
			if (jsObject_Root != null) {
				// A missing "projects" key makes getJSONArray throw, which the outer catch turns
				// into a null result.
				final JSONArray jsArray_Projects = jsObject_Root.getJSONArray("projects");			
				if (jsArray_Projects != null) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + jsArray_Projects.length() + " projects to retrieve");
					for (int i=0; i<jsArray_Projects.length(); i++){
						final JSONObject jsObject_Project = (JSONObject)jsArray_Projects.get(i);
						final int projectId = jsObject_Project.getInt("id");
						final String projectName = jsObject_Project.getString("name");
						final boolean projectEnabled = jsObject_Project.getBoolean("enabled");

						// check if there are childs (subprojects)
						try {
							// A project without "subProjects" throws here and is treated as having
							// no children. Only direct children of top-level entries are recorded,
							// so deeper levels are linked only when those subprojects are
							// themselves entries of the top-level array.
							final JSONArray jsArray_Childs = jsObject_Project.getJSONArray("subProjects");
							for (int j=0;j<jsArray_Childs.length();j++) {
								// parent found
								final int childId = ((JSONObject)jsArray_Childs.get(j)).getInt("id");
								localparent.put(childId, projectId);
							}
						} catch (JSONException jsone) {
							// no childs
						}

						// Kept when the name is in the filter (or the filter is empty) and the id
						// is in the rights (or there are none). Example: filter [Web], rights [4,
						// 7]: project 7 "Web" passes, 4 "API" fails on name, 9 "Web" fails on
						// rights. The rights vector must hold Integer values for contains to
						// match.
						boolean matchesFeatureAccessList =  (((overwrittenFilterProject.contains(projectName) || overwrittenFilterProject.isEmpty()) && (connectorFolderAccessRights == null || connectorFolderAccessRights.contains(projectId))));
						// Disabled projects and non-positive ids are excluded, though their
						// subprojects were already recorded in the parent map above.
						if (projectId>0 && projectName !=null && projectEnabled && matchesFeatureAccessList) {
							System.out.println(" ---> adding project " + projectId + " (" + projectName + ")");
							// The table is keyed by the Integer id, and the ProjectInfo key is the
							// same id as a string; the name passes through
							// replaceForbiddenCharacters.
							hashtable_Project.put(projectId, new ProjectInfo(""+projectId, CTextUtils.replaceForbiddenCharacters(projectName), projectId));
						}
					}
				}
			}
			this.subProjectParents = localparent;
		} catch (Exception eta) {
			// Any exception, such as a missing "id" or "enabled" field, drops the whole list and
			// returns null; subProjectParents then keeps its previous contents.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get project list: " + eta);
			return null;
		}
		return hashtable_Project;
	}

	// ---- find recursively the root parent for a given project/subproject
	public int findRootProject(int projectId) {
		// Follows child-to-parent links until an id has no positive parent. Example: links 12→5
		// and 5→1 with no entry for 1, so findRootProject(12) returns 1.
		Integer parent = (Integer)subProjectParents.get(projectId);
		if (parent == null || parent <=0) {
			return projectId;
		}
		return findRootProject(parent);
	}

	@Override
	public synchronized Hashtable getIssuesForProject(String projectId) {
		// No session means only the configured filters apply, and closed issues are included.
		return fetchIssues(null, projectId);
	}

	// --- retrieve (refresh) issues for a specific project (default behaviour=with Closed issues)
	@Override
	public synchronized Hashtable fetchIssues(HttpSession session, String projectId) {
		return getProjectIssuesFiltered(session, projectId, true);
	}

	// find the nearest accessible project (the project itself or one of its parents), -1 if none is known
	private int findAccessibleProject(int projectId) {
		// Read once into a local, so the walk uses one table even if a refresh replaces projectIds
		// meanwhile.
		Hashtable accessible = this.projectIds;
		if (accessible == null) return -1;
		Set visited = new HashSet();
		int current = projectId;
		// Walks up from the given project to the first id present in projectIds. Example:
		// accessible {1, 8} and links 12→5, 5→1, so 12 gives 1; an id with no accessible ancestor
		// and no further parent gives -1.
		while (current > 0) {
			// The visited set stops a loop in the parent map from running forever.
			if (!visited.add(current)) return -1; // cycle protection: current already seen
			if (accessible.containsKey(current)) return current;
			Integer parent = (Integer) subProjectParents.get(current);
			if (parent == null) return -1; // not accessible - stop walking up
			current = parent;
		}
		return -1;
	}

	public synchronized Hashtable getProjectIssuesFiltered(HttpSession session, String projectId, boolean fetchClosed) {
		// A fresh seen-set means duplicates are suppressed only within this single project fetch.
		return fetchProjectIssues(session, projectId, fetchClosed, new HashSet());
	}

	// --- actually returns all Issues for the requested project (i.e. projectID, using a REST-API)
	private synchronized Hashtable fetchProjectIssues(HttpSession session, String projectId, boolean fetchClosed, Set seenIssueIds) {
		CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all MANTIS issues in project " + projectId + "...");

		Hashtable hashtable_Bug = new Hashtable();

		// special case for the status field which can be overwritten from the session values
		Vector overwrittenFilterStatus = new Vector(filterStatuses);
		// Same override rule as the project filter: only a non-blank session value replaces the
		// configured statuses.
		if (session != null && session.getAttribute("thirdparty.bugtracking.filter.status") != null && ((String) session.getAttribute("thirdparty.bugtracking.filter.status")).trim().length() > 0) {
			overwrittenFilterStatus = CConversionUtils.delimitedStringToStringVector((String) session.getAttribute("thirdparty.bugtracking.filter.status"), ";");
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "overwrittenFilterStatus = " + overwrittenFilterStatus);

		// numeric project id used to reject issues owned by another accessible project
		int filterProjectId = -1;
		try {
			// A non-numeric id leaves -1, which switches off the owner check below.
			filterProjectId = Integer.parseInt(projectId.trim());
		} catch (NumberFormatException e) {
			// non-numeric key -> no numeric filtering
		}

		// retrieve all Issues using pagination (200 results per page)
		int pageNumber = 1;
		final int perPage = 200;
		while (true) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving issues (pageNumber=" + pageNumber + " perPage=" + perPage + ")...");
			try {
				// The custom argument sits between project_id and the field selection; page
				// numbering starts at 1.
				final String projectQuery = "issues?project_id=" + projectId + filterCustomArgument.trim() + "&select=id,project,summary,description,status,severity,priority,reporter,handler&page_size=" + perPage + "&page=" + pageNumber;

				final String pageContent = rc.get(projectQuery);
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", " getAllIssuesInProject jsonContent=" + pageContent);

				// Empty or null content breaks out of the loop, returning whatever earlier pages
				// collected.
				final JSONObject jsonIssues_Root = (pageContent == null || pageContent.length()==0)? null:new JSONObject(pageContent);
				if (jsonIssues_Root == null) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
					break;
				}

				// A missing "issues" key throws JSONException, caught below, which also returns
				// the issues collected so far.
				final JSONArray jsArray_Issues = jsonIssues_Root.getJSONArray("issues");
				if (jsArray_Issues == null) {
					break;
				}

				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "there are " + jsArray_Issues.length() + " issues to retrieve");
				boolean issueAccepted;
				for (int i=0;i<jsArray_Issues.length();i++) {
					final JSONObject jsObject_Issue = (JSONObject) jsArray_Issues.get(i);
					issueAccepted = true;
	
					// getInt throws on a missing id, ending this page through the catch below; the
					// same holds for a missing summary.
					final int issueId = jsObject_Issue.getInt("id");

					// ---- resolve the accessible project owning the issue and reject issues that belong to another accessible project
					try {
						// Maps the issue's project to its nearest accessible project. If that is a
						// different accessible project, the issue is left for that project's own
						// fetch. Example: listing 1, an issue in 12 whose nearest accessible
						// project is 8 is rejected; nearest 1 or -1 keeps it.
						final int ownerProjectId = findAccessibleProject(jsObject_Issue.getJSONObject("project").getInt("id"));
						if (ownerProjectId > 0 && filterProjectId > 0 && ownerProjectId != filterProjectId) {
							issueAccepted = false;
						}
					} catch (JSONException jsone_) {
						// unable to resolve the owning project -> keep the issue
					}
					if (!issueAccepted)
						continue;

					// The seen-set is shared across projects by refreshAllIssuesWithClosed, so an
					// issue returned for several projects is stored only under the first one
					// fetched.
					if (seenIssueIds.contains(issueId)) {
						continue;// already recorded
					}
					String summary = jsObject_Issue.getString("summary");
					String description = "";
					try { description = jsObject_Issue.getString("description"); } catch(JSONException jsone_) {}
					String statusString = "[Unknown]";
					// Skips statuses outside a non-empty filter, and skips "closed" or "fermé"
					// (any case) when fetchClosed is false. A missing status keeps "[Unknown]" and
					// bypasses both checks, because the exception jumps past them.
					try { statusString = jsObject_Issue.getJSONObject("status").getString("name"); if (!overwrittenFilterStatus.contains(statusString) && !overwrittenFilterStatus.isEmpty()) { issueAccepted =false; continue; } if ((statusString.equalsIgnoreCase("closed") || statusString.equalsIgnoreCase("fermé")) && !fetchClosed) { issueAccepted =false; continue; }} catch(JSONException jsone_) {}
					String severityString = "[Unknown]";
					try { severityString = jsObject_Issue.getJSONObject("severity").getString("name"); } catch(JSONException jsone_) {}
					String priorityString = "[Unknown]";
					try { priorityString = jsObject_Issue.getJSONObject("priority").getString("name"); } catch(JSONException jsone_) {}

					String reporterString = "[Unknown]";
					try { reporterString = jsObject_Issue.getJSONObject("reporter").getString("name"); } catch(JSONException jsone_) {}
					String handlerString = "[Unknown]";
					try { handlerString = jsObject_Issue.getJSONObject("handler").getString("name"); } catch(JSONException jsone_) {}

					if (issueId>0 && summary !=null && issueAccepted) {
						String targetRelease = "-";
						// Weights come from the three mapping methods, the target release is fixed
						// to "-", and the record carries the requested projectId rather than the
						// issue's own subproject id.
						hashtable_Bug.put(issueId, new IssueRecord(""+issueId, issueId, summary, description, reporterString, handlerString, getStatusWeight(statusString), statusString, getMediumWeight(severityString), severityString, getHighWeight(priorityString), priorityString, targetRelease, projectId));
						// Marked as seen only once stored, so rejected issues do not block the
						// same id elsewhere.
						seenIssueIds.add(issueId);
					}
				}

				// page completely filled -> there may be more issues to retrieve
				if (jsArray_Issues.length() == perPage) {
					pageNumber++;
					continue;
				}
			} catch (JSONException jsone) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "error parsing issues page " + pageNumber + ": " + jsone.getMessage());
			}

			// Returns after the first non-full page or parse error; only a full page continues the
			// loop.
			return hashtable_Bug;
		}
		// Reached only through the breaks for empty content or a null issues array.
		return hashtable_Bug;
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public void refreshIssues(){
		// No session, so configured filters only and closed issues included.
		refreshAllIssues(null);
	}

	public void refreshAllIssues(HttpSession session){
		refreshAllIssuesWithClosed(session, true);
	}

	public void refreshAllIssuesWithClosed(HttpSession session, boolean fetchClosed){
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all MANTIS issues...");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");

		// --- recompute all accessible projects/subprojects
		projectIds = fetchProjects(session);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "- - - projectHashtable: " + projectIds);

		// Reset before any fetch, so after a failed project fetch it stays empty rather than
		// keeping old issues.
		issuesByProject = new Hashtable();
		if (projectIds != null && projectIds.size()>0) {
			// API-mode retrieve all issues for all projects (one or several requests per project)
			Set seenIssueIds = new HashSet();
			for (Enumeration projectIdElements = projectIds.keys(); projectIdElements.hasMoreElements();){
				// Keys are the Integer ids put by fetchProjects.
				int projectId = (int)projectIdElements.nextElement();

				Hashtable issuesHtb = fetchProjectIssues(session, projectId+"", fetchClosed, seenIssueIds);
				// Stored under the string form of the id, which the report and descriptor lookups
				// use.
				issuesByProject.put(projectId+"", issuesHtb);
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- - - - -> projectIssuesHashtable: " + issuesByProject);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public String getIssueTitle(int issueId){ return ""+issueId; }
	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public String getTitle(){
		// Lists every project passing the configured filter as XML, in hash-table order.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");

		// This fetch replaces subProjectParents but, unlike refreshAllIssuesWithClosed, leaves
		// projectIds untouched.
		Hashtable hashtable_Project = fetchAllProjects();
		if (hashtable_Project != null)
		for (Enumeration projectIdElements = hashtable_Project.keys(); projectIdElements.hasMoreElements();){
			int  projectId = (int)projectIdElements.nextElement();
			// The ProjectInfo's string form is attribute-escaped before it goes into the name
			// attribute.
			sb.append("<project id=\"" + projectId + "\" name=\"" + CTextUtils.escapeAttributeString(((ProjectInfo) hashtable_Project.get(projectId)).toString()) + "\"/>");
		}
		sb.append("</list>");
		return sb.toString();
	}

	@Override
	public Hashtable getProjectIssues(){
		// Returns the live project table last set by a fetch, which may be null.
		return projectIds;
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public String getSessionValue(HttpSession session, String issueId) {
		StringBuffer sb = new StringBuffer();

		try {
			// --- retrieve the issue from REST-API
			final String jsonContent0 = rc.get("issues/" + issueId);
			if (jsonContent0 == null || jsonContent0.length()==0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
				return null;
			}

			final JSONObject jsonObject0 = new JSONObject(jsonContent0);
			if (jsonObject0 != null) {
				// The server wraps the single issue in an "issues" array.
				final JSONArray jsArray = jsonObject0.getJSONArray("issues");
				if (jsArray != null) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issue found");
					// An empty issues array throws here, ending in the catch block below with a
					// null result.
					final JSONObject jsonIssue = (JSONObject)jsArray.get(0);
					if (jsonIssue != null) {
						// The value is discarded; a missing id still throws and the method returns
						// null.
						jsonIssue.getInt("id");
						String summary = jsonIssue.getString("summary");
						String description = "";
						try { description = jsonIssue.getString("description"); } catch(JSONException jsone_) {}
						String statusString = "[Unknown]";
						try { statusString = jsonIssue.getJSONObject("status").getString("name"); } catch(JSONException jsone_) {}
						String severityString = "[Unknown]";
						try { severityString = jsonIssue.getJSONObject("severity").getString("name"); } catch(JSONException jsone_) {}
						String priorityString = "[Unknown]";
						try { priorityString = jsonIssue.getJSONObject("priority").getString("name"); } catch(JSONException jsone_) {}
			
						String reporterString = "[Unknown]";
						try { reporterString = jsonIssue.getJSONObject("reporter").getString("name"); } catch(JSONException jsone_) {}
						String handlerString = "[Unknown]";
						try { handlerString = jsonIssue.getJSONObject("handler").getString("name"); } catch(JSONException jsone_) {}

						sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
						// Identifier and URL are written for every issue; the URL replaces
						// "bug_id" in the connector's urlPattern with the issue id.
						sb.append("<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + issueId + "\" readOnly=\"true\"/>");
						sb.append("<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[this.refreshCount].replaceAll("bug_id", issueId)) + "\" readOnly=\"true\"/>");
						// The remaining fields are emitted only when AppContext.acceptsCode(808)
						// is true.
						if (AppContext.acceptsCode(808)) {
							sb.append("<formItem type=\"string\"   id=\"3\"  name=\"" + AppContext.localization.getTerm("label.Reporter") + "\" value=\"" + CTextUtils.escapeAttributeString(reporterString) +  "\" readOnly=\"true\"/>");
							sb.append("<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(handlerString)  +  "\" readOnly=\"true\"/>");
							sb.append("<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(priorityString) + "\" readOnly=\"true\"/>");
							sb.append("<formItem type=\"string\"   id=\"6\"  name=\"" + AppContext.localization.getTerm("label.Severity") + "\" value=\"" + CTextUtils.escapeAttributeString(severityString) +   "\" readOnly=\"true\"/>");
							sb.append("<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(statusString) +     "\" readOnly=\"true\"/>");
							sb.append("<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm("label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString(summary) +    "\" readOnly=\"true\"/>");
							sb.append("<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
								// The literal string "null" is treated as an absent description;
								// otherwise it is formatted, then escaped for CDATA.
								sb.append("<![CDATA[" + ((description!=null && !description.equals("null"))?CTextUtils.escapeStringForCDATA(DescriptionFormatter.format((short) 14, description)):"") + "]]>");
							sb.append("</formItem>");
						}
						sb.append("</form>");
					}
				}
			}
		} catch (Exception eta) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving bug details...");
			// The dialog is shown only when a display is available; either way the result is null.
			if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(
				null,
				"<html><body>An error has been detected while retrieving some bugs from the Mantis server<br/>A network failure has occured</body></html>",
				"Connection Error",
				JOptionPane.INFORMATION_MESSAGE
			);
			return null;
		}
		return sb.toString();
	}


	// ---- get the descriptor of a given defect id (by searching the accessible projects)
	@Override
	public  CDefectDescriptor getDefectDescriptor(HttpSession session, int baseFolderId, int defectId) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getIssueDetailsFromId_API()");

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Projects actually accessible: " + projectIds);
		if (issuesByProject != null && issuesByProject.size()>0) {
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: size=" + issuesByProject.size());
		} else {
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: " + issuesByProject);
		}

		// ---- retrieve all authorized projectKeyVector
		Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, baseFolderId);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);

		Vector projectKeyVector = new Vector();
		// The project list comes from the session access rights first (none for an empty list), then
		// with no list the cached projects. When none are cached, it comes from a full refresh.
		if (connectorFolderAccessRights  !=null) projectKeyVector = new Vector(connectorFolderAccessRights);
		else if (projectIds != null && projectIds.size()>0) {
			projectKeyVector = new Vector(projectIds.keySet());
		} else if (projectIds == null||projectIds.size()==0) {
			// try to update connector content
			refreshIssues();
			if (projectIds != null) projectKeyVector = new Vector(projectIds.keySet());
		}

		for (int projectId_idx=0; projectId_idx< projectKeyVector.size(); projectId_idx++){// key: project id
			// Elements are cast to Integer, so the rights vector has to hold Integer ids.
			final int projectId = (Integer)projectKeyVector.get(projectId_idx);
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] searching in project " + projectId);

			Hashtable issuesHtb = (Hashtable)issuesByProject.get(projectId+"");
			if (issuesHtb == null) {
				// After loadProjectIssues the table is read again from issuesByProject under the
				// same string key.
				loadProjectIssues(session, projectId);
				issuesHtb = (Hashtable)issuesByProject.get(projectId+"");
			}

			if (issuesHtb != null) {
				Integer[] bugsArray =  (Integer[])issuesHtb.keySet().toArray(new Integer[0]);
				// A linear scan; the first project whose table holds the id wins, and the
				// descriptor's folder is that project.
				for (int i=0; i<bugsArray.length; i++) {
					final IssueRecord issue = (IssueRecord) issuesHtb.get(bugsArray[i]);
	
					if (issue.id == defectId) {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "bug details found for " + issue.id);
						// The URL uses a literal replace of "bug_id" with the issue id.
						return new CDefectDescriptor(issue.id, issue.key, issue.name, issue.status, issue.severity, issue.priority, projectId, "", AppContext.bugTrackingPropsAlt.urlPattern[this.refreshCount].replace("bug_id", "" + issue.id));
					}
				}
			}
		}
		return null;
	}

	@Override
	public void disconnect() {
		// Disconnecting triggers a full refresh with closed issues included.
		refreshIssues();
	}

	@Override
	public Vector getClosedStatuses() {
		// Only "resolved" and "closed" are listed, in lower case, while the fetch's closed check
		// matches "closed" and "fermé".
		Vector closedStatuses = new Vector(4);
			closedStatuses.add("resolved");
			closedStatuses.add("closed");
		return closedStatuses;
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public boolean isAllowed(HttpSession session, long tLong) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "changesOccurredSince_API(" + CCalendarUtils.millisTimeUTCToDateString(tLong) + ")");

		final int pageNumber = 1;
		// Only the first page of three issues is compared against the timestamp.
		final int perPage = 3;

		// ---- query the latest issues and check whether one of them has been updated after the timestamp
		final String query = "issues?page_size=" + perPage + "&page=" + pageNumber + filterCustomArgument.trim() + "&select=id,updated_at";
		try {
			final String jsonContent = rc.get(query);

			if (jsonContent == null || jsonContent.length()==0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't retrieve the latest updated issues (null returned data)");
				return false;
			}

			// --- parse the result and check the update timestamps (ISO 8601 dates)
			final JSONObject jsonContent_Result = new JSONObject(jsonContent);
			final JSONArray issues = jsonContent_Result.getJSONArray("issues");
			for (int i=0; i<issues.length(); i++) {
				final JSONObject issue = issues.getJSONObject(i);
				// Issues without an update date are skipped instead of counting as changes.
				final String updatedAt = issue.optString("updated_at", null);
				if (updatedAt == null) {
					continue;
				}
				try {
					// The ISO-8601 value must carry an offset; it is converted to epoch
					// milliseconds so it compares with tLong in UTC.
					final long updatedAtMillis = OffsetDateTime.parse(updatedAt).toInstant().toEpochMilli();
					// Strictly greater, so an issue updated exactly at tLong is not a change.
					if (updatedAtMillis > tLong) {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "issue " + issue.optInt("id") + " updated at " + updatedAt + " -> changes occurred");
						return true;
					}
				} catch (DateTimeParseException dtpe) {
					// An unparsable date is logged and skipped; the remaining issues are still
					// checked.
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ",
						"couldn't parse the update date \"" + updatedAt + "\": " + dtpe.getMessage());
				}
			}
			return false;
		} catch (JSONException jsone) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ",
				"error parsing the latest updated issues: " + jsone.getMessage());
			// A missing "issues" array or malformed JSON also reports no change.
			return false;
		}
	}

	@Override
	public short getStatusWeight(String state) {
		// Maps status names case-insensitively: new 10; feedback, acknowledged, confirmed,
		// assigned 20; resolved 40; closed 50; anything else, including "[Unknown]", 20. No status
		// gets 30, and state must be non-null.
		if (state.equalsIgnoreCase("new"))	return 10;
		if (state.equalsIgnoreCase("feedback") ||
			state.equalsIgnoreCase("acknowledged") ||
			state.equalsIgnoreCase("confirmed") ||
			state.equalsIgnoreCase("assigned")
		)	return 20;
		if (state.equalsIgnoreCase("resolved"))	return 40;
		if (state.equalsIgnoreCase("closed"))	return 50;
		return 20; // by default
	}

	@Override
	public short getMediumWeight(String state) {
		// Maps severity names case-insensitively: block and crash 10, major 20, minor 30, tweak,
		// text and trivial 40, and any other name, including "[Unknown]", 50.
		if (state.equalsIgnoreCase("block")||state.equalsIgnoreCase("crash"))	return 10;
		if (state.equalsIgnoreCase("major"))	return 20;
		if (state.equalsIgnoreCase("minor"))	return 30;
		if (state.equalsIgnoreCase("tweak")||state.equalsIgnoreCase("text")||state.equalsIgnoreCase("trivial"))	return 40;
		return 50;
	}

	@Override
	public short getHighWeight(String state) {
		// Maps priority names case-insensitively: immediate, urgent and high 10, normal 20, and
		// any other name, including "[Unknown]", 30.
		if (state.equalsIgnoreCase("immediate")||state.equalsIgnoreCase("urgent")||state.equalsIgnoreCase("high"))	return 10;
		if (state.equalsIgnoreCase("normal")) return 20;
		return 30;
	}
}
