package acme;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Redmine as a requirement connector: the projects and their issues (of the trackers named in the
 * issue-type filter) are read through the Redmine bug engine, built on this connector's requirement
 * settings, and their status and priority names are put on the requirement scale (10, 20, 30).
 */
public class RedmineRequirementEngine extends RequirementEngine
{
	public RedmineRequirementEngine(int connectorIndex)
	{
		this(connectorIndex, AppContext.requirementPropsAlt.urlXmlRpcServer[connectorIndex], requirementUsername(connectorIndex), requirementPassword(connectorIndex),
				AppContext.requirementPropsAlt.filterProjects[connectorIndex], AppContext.requirementPropsAlt.filterStatus[connectorIndex],
				AppContext.requirementPropsAlt.filterIssueTypes[connectorIndex], AppContext.requirementPropsAlt.filterCustomArgument[connectorIndex]);
	}

	public RedmineRequirementEngine(int connectorNr, String url, String login, String password, String projectFilter, String statusFilter, String trackerFilter,
			String customArgument)
	{
		this.connectorNr = connectorNr;
		this.tracker = new RedmineBugTracker(true, connectorNr, url, login, password, projectFilter, statusFilter, trackerFilter, customArgument);
	}

	@Override
	protected Hashtable loadProjects(HttpSession session)
	{
		return ((RedmineBugTracker) tracker).loadProjects((HttpSession) null);
	}

	/** New and Feedback 10, In Progress 20, Resolved, Rejected and Closed 30, any other status 10. */
	@Override
	public short getCategoryId(String status)
	{
		if (status.equalsIgnoreCase("In Progress"))
			return 20;
		else if (status.equalsIgnoreCase("Resolved") || status.equalsIgnoreCase("Rejected") || status.equalsIgnoreCase("Closed"))
			return 30;
		return 10;
	}

	/** Immediate, Urgent and High 10, Normal 20, Low 30, any other priority 20. */
	@Override
	public short getSubcategoryId(String priority)
	{
		if (priority.equalsIgnoreCase("Immediate") || priority.equalsIgnoreCase("Urgent") || priority.equalsIgnoreCase("High"))
			return 10;
		else if (priority.equalsIgnoreCase("Low"))
			return 30;
		return 20;
	}
}
