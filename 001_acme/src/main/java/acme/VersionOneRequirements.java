package acme;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * VersionOne as a requirement connector: the scopes (projects) and their assets of the type named in
 * the issue-type filter (e.g. "Story") are read through the VersionOne bug engine, built on this
 * connector's requirement settings, and their status and priority names are put on the requirement
 * scale (10, 20, 30).
 */
public class VersionOneRequirements extends RequirementEngine
{
	public VersionOneRequirements(int connectorIndex)
	{
		this(connectorIndex, AppContext.requirementPropsAlt.urlXmlRpcServer[connectorIndex], requirementUsername(connectorIndex), requirementPassword(connectorIndex),
				AppContext.requirementPropsAlt.filterProjects[connectorIndex], AppContext.requirementPropsAlt.filterStatus[connectorIndex],
				AppContext.requirementPropsAlt.filterIssueTypes[connectorIndex], AppContext.requirementPropsAlt.filterCustomArgument[connectorIndex]);
	}

	public VersionOneRequirements(int connectorNr, String url, String username, String password, String filterProjects, String filterStatus, String filterIssueTypes,
			String filterCustomArgument)
	{
		this.connectorNr = connectorNr;
		this.tracker = new VersionOneEngine(connectorNr, url, username, password, filterProjects, filterStatus, filterIssueTypes, filterCustomArgument);
	}

	@Override
	protected Hashtable loadProjects(HttpSession session)
	{
		return ((VersionOneEngine) tracker).loadProjects((HttpSession) null);
	}

	/** Future (or none) 10, Accepted and In Progress 20, Done 30, any other status 10. */
	@Override
	public short getCategoryId(String status)
	{
		if (status.equalsIgnoreCase("Accepted") || status.equalsIgnoreCase("In Progress"))
			return 20;
		else if (status.equalsIgnoreCase("Done"))
			return 30;
		return 10;
	}

	/** High 10, Medium 20, Low 30, any other priority 20. */
	@Override
	public short getSubcategoryId(String priority)
	{
		if (priority.equalsIgnoreCase("High"))
			return 10;
		else if (priority.equalsIgnoreCase("Low"))
			return 30;
		return 20;
	}
}
