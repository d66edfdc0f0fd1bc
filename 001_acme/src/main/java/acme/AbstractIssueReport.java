package acme;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;

/**
 * Base of the third-party bug-tracker engines. An engine is built for one connector of the
 * bug-tracking settings (refreshCount is its index there), keeps the tracker's projects in
 * projectIds (Integer id to ProjectInfo) and their issues in issuesByProject (project id as a String
 * to a Hashtable of Integer id to IssueRecord).
 */
public abstract class AbstractIssueReport
{
	public int refreshCount;
	public Hashtable projectIds;
	public Hashtable issuesByProject = new Hashtable();
	public boolean ready;

	/** Checks the tracker can be reached; answers a DatabaseSetup.STATUS_* code. */
	public abstract short checkConnection();

	/** Appends the connector's projects and issues to the defect tree (JSON). */
	public abstract void writeReport(HttpSession session, int connectorIndex, short connectorType, String connectorName, StringBuffer tree,
			HashMap linkedTests);

	public abstract Hashtable getIssuesForProject(String projectId);

	public abstract Hashtable fetchIssues(HttpSession session, String projectId);

	public abstract void refreshIssues();

	public abstract String getIssueTitle(int issueId);

	/** The projects as XML: list of project elements with id and name. */
	public abstract String getTitle();

	public abstract Hashtable getProjectIssues();

	/** The detail form (XML) of one issue. */
	public abstract String getSessionValue(HttpSession session, String issueId);

	public abstract CDefectDescriptor getDefectDescriptor(HttpSession session, int connectorIndex, int issueId);

	public abstract void disconnect();

	/** The names of the closed statuses. */
	public abstract Vector getClosedStatuses();

	public abstract short getStatusWeight(String status);

	public short getMediumWeight(String severity)
	{
		return 20;
	}

	public short getHighWeight(String priority)
	{
		return 20;
	}

	public String getEmptyFormXml(String projectName)
	{
		return null;
	}

	public CExternalIssueDescriptor getExternalIssue(String projectName, String form)
	{
		return null;
	}

	/** Whether issues changed since the given time; without a way to ask, always true. */
	public boolean isAllowed(HttpSession session, long sinceMillis)
	{
		return true;
	}

	public void flush()
	{
	}

	/** Loads the issues of one project into issuesByProject, when the tracker answers. */
	public void loadProjectIssues(HttpSession session, int projectId)
	{
		Hashtable issues = fetchIssues(session, "" + projectId);
		if (issues != null)
			issuesByProject.put("" + projectId, issues);
	}

	public short toStatus(String status)
	{
		return getStatusWeight(status);
	}

	public short toPriority(String priority)
	{
		return getHighWeight(priority);
	}

	public short toSeverity(String severity)
	{
		return getMediumWeight(severity);
	}

	/**
	 * The defect history of one project (the folder id is the project id) from its loaded issues, in the form of
	 * SelectEngine.computeDefectHistory: user (the assignee for types 1, 2, the reporter for types 3, 4), status, then
	 * severity (types 1, 3) or priority (types 2, 4) with its number of issues.
	 */
	public String computeConnectorDefectHistory(int connectorIndex, short historyType, int folderId)
	{
		String level = historyType % 2 == 1 ? "severity" : "priority";
		TreeMap<String, TreeMap<Short, TreeMap<Short, Integer>>> counts = new TreeMap<String, TreeMap<Short, TreeMap<Short, Integer>>>();
		Hashtable issues = (Hashtable) issuesByProject.get("" + folderId);
		if (issues != null)
			for (Object value : issues.values())
			{
				IssueRecord issue = (IssueRecord) value;
				String user = historyType <= 2 ? issue.assignee : issue.reporter;
				counts.computeIfAbsent(user == null ? "" : user, u -> new TreeMap<Short, TreeMap<Short, Integer>>()).computeIfAbsent(issue.status, s -> new TreeMap<Short, Integer>())
						.merge(historyType % 2 == 1 ? issue.severity : issue.priority, 1, Integer::sum);
			}
		StringBuffer xml = new StringBuffer();
		for (Map.Entry<String, TreeMap<Short, TreeMap<Short, Integer>>> user : counts.entrySet())
		{
			xml.append("<user name=\"" + CTextUtils.escapeAttributeString(user.getKey()) + "\">");
			for (Map.Entry<Short, TreeMap<Short, Integer>> status : user.getValue().entrySet())
			{
				xml.append("<status name=\"" + status.getKey() + "\">");
				for (Map.Entry<Short, Integer> count : status.getValue().entrySet())
					xml.append("<" + level + " name=\"" + count.getKey() + "\" nb=\"" + count.getValue() + "\"/>");
				xml.append("</status>");
			}
			xml.append("</user>");
		}
		return xml.toString();
	}
}
