package acme;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * GitLab as a requirement connector: the projects and their issues are read (and created) through
 * the GitLab bug engine, built on this connector's requirement settings; open issues are new
 * requirements and closed ones done. GitLab issues have no priority: every requirement gets 20.
 */
public class GitLabRequirementEngine extends RequirementEngine
{
	public GitLabRequirementEngine(int connectorIndex)
	{
		this(connectorIndex, AppContext.requirementPropsAlt.urlXmlRpcServer[connectorIndex], AppContext.requirementPropsAlt.urlXmlRpcServerPostfixIssues[connectorIndex],
				"", requirementPassword(connectorIndex), AppContext.requirementPropsAlt.filterProjects[connectorIndex],
				AppContext.requirementPropsAlt.filterStatus[connectorIndex], AppContext.requirementPropsAlt.filterIssueTypes[connectorIndex],
				AppContext.requirementPropsAlt.filterCustomArgument[connectorIndex]);
	}

	public GitLabRequirementEngine(int connectorNr, String urlProjects, String urlIssues, String user, String token, String filterProjectList, String filterStatus,
			String filterIssueTypeList, String filterCustomArgument)
	{
		this.connectorNr = connectorNr;
		this.tracker = new GitLabIssueEngine(connectorNr, urlProjects, urlIssues, user, token, filterProjectList, filterStatus, filterIssueTypeList, filterCustomArgument);
	}

	@Override
	protected Hashtable loadProjects(HttpSession session)
	{
		return tracker.projectIds = ((GitLabIssueEngine) tracker).loadProjects((HttpSession) null);
	}

	/** opened 10, closed 30, any other state 10. */
	@Override
	public short getCategoryId(String state)
	{
		return state.equalsIgnoreCase("closed") ? (short) 30 : (short) 10;
	}

	@Override
	public short getSubcategoryId(String priority)
	{
		return 20;
	}
}
