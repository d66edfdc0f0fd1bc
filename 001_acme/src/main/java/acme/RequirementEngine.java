package acme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;

/**
 * Base of the third-party requirement engines. An engine is built for one connector of the
 * requirement settings (connectorNr is its index there), keeps the tracker's projects in
 * issueInfoById (Integer id to ProjectInfo) and their requirements in projectIssues (project id as a
 * String to a Hashtable of Integer id to IssueRecord).
 */
public abstract class RequirementEngine
{
	public int connectorNr;
	public Hashtable issueInfoById;
	public Hashtable projectIssues = new Hashtable();

	/** Checks the tracker can be reached; answers a DatabaseSetup.STATUS_* code. */
	public abstract short checkConnection();

	/** Appends the connector's projects and requirements to the requirement tree (JSON). */
	public abstract void appendIssueXml(HttpSession session, int connectorIndex, short connectorType, String connectorName, StringBuffer tree);

	public abstract Hashtable loadIssuesByProject(String projectId);

	public abstract Hashtable queryIssuesByProject(HttpSession session, String projectId);

	public abstract void refreshIssueCache();

	public abstract String getIssueName(int issueId);

	public abstract Hashtable loadIssueInfos();

	/** The detail form (XML) of one requirement. */
	public abstract String executeQuery(HttpSession session, String issueId);

	public abstract String getEmptyFormXml(String projectName);

	public abstract CExternalIssueDescriptor createRequirement(String projectName, String form);

	/** Whether requirements changed since the given time. */
	public abstract boolean hasAccess(HttpSession session, long sinceMillis);

	public abstract short getCategoryId(String status);

	public abstract short getSubcategoryId(String priority);

	public short toStatus(String status)
	{
		return getCategoryId(status);
	}

	public short toPriority(String priority)
	{
		return getSubcategoryId(priority);
	}

	/** The project as the root folder: id to name and (no) sub-folders. */
	public HashMap getIssueDescriptor(HttpSession session, int projectId)
	{
		HashMap folders = new HashMap();
		ProjectInfo project = (ProjectInfo) loadIssueInfos().get(projectId);
		if (project != null)
			folders.put(projectId, new CNameAndIdArrayDescriptor(project.name, new ArrayList<Integer>()));
		return folders;
	}

	/** The project folder: id to name and the ids of its requirements. */
	public HashMap getProjectIssueDescriptors(HttpSession session, int projectId)
	{
		HashMap folders = new HashMap();
		ProjectInfo project = (ProjectInfo) loadIssueInfos().get(projectId);
		if (project != null)
			folders.put(projectId, new CNameAndIdArrayDescriptor(project.name, new ArrayList<Integer>(queryIssuesByProject(session, "" + projectId).keySet())));
		return folders;
	}

	/** The requirements of the project: id to name, description, status and priority. */
	public HashMap getProjectIssueDetails(HttpSession session, int projectId)
	{
		HashMap details = new HashMap();
		Hashtable issues = queryIssuesByProject(session, "" + projectId);
		for (Object id : issues.keySet())
		{
			IssueRecord issue = (IssueRecord) issues.get(id);
			details.put(id, new NameDescriptionStatusPriorityDescriptor(issue.name, issue.description, issue.status, issue.priority));
		}
		return details;
	}
}
