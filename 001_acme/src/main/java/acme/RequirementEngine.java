package acme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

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
	/** The bug engine the requirements are read and created through, for the engines built on one. */
	public AbstractIssueReport tracker;

  /**
   * Maps requirement ids to their coverage descriptors. It is replaced wholesale in
   * appendIssueXml.
   */
  private HashMap uhId2CIdArrayDescriptor = new HashMap();

	/** The tracker's projects (Integer id to ProjectInfo), or null when it cannot be read. */
	protected abstract Hashtable loadProjects(HttpSession session);

	/** Checks the tracker can be reached; answers a DatabaseSetup.STATUS_* code. */
  public short checkConnection()
  {
    try
    {
      // Also fills the project cache as a side effect. Any throwable gives a warning status
      // instead of propagating.
      issueInfoById = loadProjects( null );
      if ( issueInfoById == null || issueInfoById.size() == 0 )
      {
        DatabaseSetup.reportConfigError( AppContext.localization.getTerm("error.title.Sql_error"), 
                                         AppContext.localization.getTerm("error.content._Invalid_connection"), 
                                         AppContext.localization.getTerm("error.resolution.Check_your_connection_settings"));
        return DatabaseSetup.STATUS_WARNING;
      }
      else
      {
        return DatabaseSetup.STATUS_OK;
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      return DatabaseSetup.STATUS_WARNING;        
    }
  }

  /** Appends the connector's projects and requirements to the requirement tree (JSON). */
  public void appendIssueXml( HttpSession session,
                              int connectorNr,
                              short connectorType, 
                              String basePath, 
                              StringBuffer strBuff)
  {
    // Refreshes every accessible project's issues synchronously before writing. The output is JSON
    // folder and requirement nodes, not XML.
    Vector connectorFolderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getRequirementFolderAccessRights( session, connectorNr); // null if no filtering
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[thread utils  ]  ","["+com.zenrano.xapiserver.ApiResponses.getSessionLabel(session)+"] connectorFolderAccessRights="+connectorFolderAccessRights);
    refreshIssuesForProjects(session, connectorFolderAccessRights);
    // The coverage map (the tests or specifications linked to each requirement read) is replaced
    // on every call, so the ST lists emitted below reflect the coverage at the time of the request.
    Vector requirementIds = new Vector();
    for (Object issues : projectIssues.values())
      requirementIds.addAll(((Hashtable) issues).keySet());
    HashMap coverage = ServiceLocator.getSpecificationTreeBuilder().linksForRequirements(connectorNr, requirementIds);
    synchronized (this) {
      uhId2CIdArrayDescriptor = coverage;
    }
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","Projects actually accessible: " + issueInfoById);
    if (issueInfoById != null && issueInfoById.size() > 0)
    {
      boolean continueLoop=false;
      // Projects are emitted in the order produced by CUtils.sortMapByValue over the ProjectInfo
      // values.
      Set sortedProjects = CUtils.sortMapByValue( issueInfoById ).entrySet();
      Iterator entries = sortedProjects.iterator();
      while (entries.hasNext())
      {
        Map.Entry entry = (Map.Entry) entries.next();
        int projectId = (Integer)entry.getKey();
        ProjectInfo projectInfo = (ProjectInfo)entry.getValue();
        // A null access-rights vector means no filtering. Otherwise a project is emitted only if
        // its Integer id is in the vector.
        if (connectorFolderAccessRights != null && connectorFolderAccessRights.contains( projectId) == false)
          continue;
        // A flag is used instead of the loop index because skipped projects must not produce a
        // separating comma.
        if (continueLoop == true)
          strBuff.append(",");
        else
          continueLoop = true;
        strBuff.append("{\"type\":\"fl\",");
        strBuff.append("\"cId\":" + connectorType + ",");
        strBuff.append("\"cIndex\":" + connectorNr + ",");
        strBuff.append("\"id\":" + projectId + ",");
        strBuff.append("\"name\":\"" + CTextUtils.escapeJsonValue( ConnectionRecovery.escapeHtml( projectInfo.name ) ) + "\",");
        strBuff.append("\"key\":\"" + CTextUtils.escapeJsonValue( projectInfo.key ) + "\",");
        strBuff.append("\"childs\":[");
        
        // The outer cache is keyed by the project id as a String, and each inner table by the
        // Integer issue id.
        Hashtable issueDataByIssueId = (Hashtable)projectIssues.get("" + projectId);
        if (issueDataByIssueId != null && issueDataByIssueId.size() > 0)
        {
          // Keys are sorted ascending and walked backwards, so children are emitted from highest
          // issue id to lowest.
          Integer[] keys = (Integer[]) issueDataByIssueId.keySet().toArray(new Integer[0]);
          Arrays.sort(keys);
          for ( int i=keys.length-1; i >= 0; i--)
          {
            int id = keys[i];
            IssueRecord ji = (IssueRecord)issueDataByIssueId.get( id );
   
            CIdArrayDescriptor uhIdArrayDescriptor = (CIdArrayDescriptor)coverage.get(ji.id);            
            // Without coverage the ST value is the empty JSON array "[]". Otherwise it is the text
            // form of the coverage id list.
            String uhTSs=uhIdArrayDescriptor==null?"[]":uhIdArrayDescriptor.idArray.toString();
           
            ArrayList enhancementIds = new ArrayList();
       	    int tmpTreeId = 0;
       	    
       	    // The tree id is 100 when the requirement has at least one coverage entry and 0
       	    // otherwise. It is passed to countRequirementLinks to select how links are counted.
       	    if(uhIdArrayDescriptor!=null && uhIdArrayDescriptor.idArray.size()>0)
       	    	tmpTreeId=100;
           
       	    //count links
            Object[] coveragesValues = SpecificationTreeBuilder.countRequirementLinks( (short)20, (short)tmpTreeId, uhIdArrayDescriptor );
            
            strBuff.append("{\"type\":\"r\",\"cId\":" + connectorType + ",\"cIndex\":" + connectorNr + ",\"id\":" + ji.id + ",\"key\":\"" + CTextUtils.escapeJsonValue(ji.key) 
        	+ "\",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(ji.name)) 
        	+ "\",\"status\":\"" + ji.status + "\",\"statusStr\":\"" + CTextUtils.escapeJsonValue(ji.statusName) + "\",\"priority\":\"" + ji.priority + "\",\"priorityStr\":\"" 
        	+ CTextUtils.escapeJsonValue(ji.priorityName) + "\",\"issueType\":\""+ ji.issueType +"\",\"iconUrl\":\""+ ji.iconUrl
        	+ "\",\"risk\":0,\"freeze\":0,\"nbR\":1,\"nbS\":" + coveragesValues[0] + ",\"nbT\":" + coveragesValues[1] 
        	+ ",\"pn1\":" + coveragesValues[2] + ",\"pcn1\":" + coveragesValues[3] + ",\"n1\":" + coveragesValues[4] 
            + ",\"ST\":" + uhTSs 
        	+ ",\"cntS\":[]"
        	+ ",\"cntP\":[]"
        	+ ",\"cntR\":[]}");
           
        	// Iteration runs down to index 0, so the element with i == 0 is the last one written
        	// and gets no comma.
        	if(i>0) strBuff.append(","); 
          }
          // Strips a trailing comma if one is still present before the child array is closed.
          if ( strBuff.charAt(strBuff.length()-1) == ',' ) strBuff.deleteCharAt(strBuff.length()-1);
        }
        strBuff.append("]}");
      }
      
    }

  } // appendIssueXml

  public synchronized Hashtable loadIssuesByProject(String projectIdStr)
  {
    return queryIssuesByProject((HttpSession)null,projectIdStr);
  }

	public Hashtable queryIssuesByProject(HttpSession session, String projectId)
	{
		return toRequirements(tracker.fetchIssues((HttpSession) null, projectId));
	}

  public void refreshIssueCache()
  {
    refreshAllIssues(null);
  }
  
  public void refreshAllIssues(HttpSession session)
  {
    // Passes null for both arguments, so neither access-rights filtering nor session filter
    // overrides apply.
    refreshIssuesForProjects(null, null); // no filtering based on access rights
  }

  public void refreshIssuesForProjects(HttpSession session,
                                       Vector projectFilter ) // may be null
  {
    CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","-------------------------------------------------------");
    CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","Retrieving/refreshing all requirements...");
    CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","-------------------------------------------------------");
 
    // Both caches are replaced. While the loop runs, projectIssues holds only the projects done so
    // far, and filtered-out projects get no entry at all.
    issueInfoById = loadProjects( session );
    projectIssues = new Hashtable();

    if (issueInfoById != null && issueInfoById.size() > 0)
    {
      Enumeration en = issueInfoById.keys();
      while (en.hasMoreElements())
      {
        int id = ((Integer)en.nextElement()).intValue();
        if (projectFilter != null && projectFilter.contains(id) == false)
          continue;
        Hashtable allIssuesPerProjectId = queryIssuesByProject( session,""+id );
        projectIssues.put("" + id, allIssuesPerProjectId);
      }
    }
  }

  public String getIssueName(int issueId)
  {
    // Refreshes at most once when the cache is empty. Returns "" if it is still empty afterwards,
    // and "not found" when no project holds the id. The returned value is the issue key.
    if (projectIssues == null || projectIssues.size() == 0) refreshIssueCache();
    if (projectIssues == null || projectIssues.size() == 0) return "";
    Enumeration en = issueInfoById.keys();
    while (en.hasMoreElements())
    {
      int projectId= ((Integer)en.nextElement()).intValue();
      Hashtable allIssuesPerProjectId = (Hashtable)projectIssues.get("" + projectId);
      if (allIssuesPerProjectId != null && allIssuesPerProjectId.containsKey(issueId))
      {
        IssueRecord issue = (IssueRecord)allIssuesPerProjectId.get(issueId);
        return issue != null ? issue.key : "";
      }
    }
    return "not found";
  }

  public Hashtable loadIssueInfos()
  {
    // An empty cache triggers testConnection, which also reports a configuration error when no
    // project is found.
    if ( issueInfoById == null || issueInfoById.size() == 0 ) 
    {
      checkConnection();
    }
    return issueInfoById;
  }

	/** The detail form (XML) of one requirement, from the requirements last read (read again when missing). */
	public String executeQuery(HttpSession session, String issueId)
	{
		IssueRecord issue = null;
		for (int pass = 0; pass < 2 && issue == null; pass++)
		{
			if (pass > 0)
				refreshIssueCache();
			for (Object issues : projectIssues.values())
				if (issue == null)
					issue = (IssueRecord) ((Hashtable) issues).get(Integer.valueOf(issueId));
		}
		if (issue == null)
			return null;
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
		xml.append("<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + CTextUtils.escapeAttributeString(issue.key) + "\" readOnly=\"true\"/>");
		xml.append("<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(AppContext.requirementPropsAlt.urlPattern[connectorNr].replaceAll("requirement_id", CTextUtils.escapeURLString(issue.key))) + "\" readOnly=\"true\"/>");
		xml.append("<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(issue.assignee) + "\" readOnly=\"true\"/>");
		xml.append("<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(issue.priorityName) + "\" readOnly=\"true\"/>");
		xml.append("<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(issue.statusName) + "\" readOnly=\"true\"/>");
		xml.append("<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm("label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString(issue.name) + "\" readOnly=\"true\"/>");
		xml.append("<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
		xml.append("<![CDATA[" + (issue.description != null && !issue.description.equals("null") ? CTextUtils.escapeStringForCDATA(RequirementFormatter.convertFromTrackerFormat(AppContext.requirementConnectorTypes[connectorNr], issue.description)) : "") + "]]>");
		return xml.append("</formItem></form>").toString();
	}

	/** Issues read through a bug engine, with their status and priority on this engine's scale. */
	protected Hashtable toRequirements(Hashtable issues)
	{
		Hashtable requirements = new Hashtable();
		if (issues != null)
			for (Object value : issues.values())
			{
				IssueRecord issue = (IssueRecord) value;
				issue.status = getCategoryId(issue.statusName);
				issue.priority = getSubcategoryId(issue.priorityName);
				requirements.put(issue.id, issue);
			}
		return requirements;
	}

	/** Whether connector i signs in with the user's login credentials (no personal requirement username set). */
	private static boolean usesLoginCredentials(int i)
	{
		return AppContext.requirementPropsAlt.authentication[i].equals("User's login credentials (XStudio or LDAP/Active Directory)")
				&& (!AppContext.userPreferencesProps.thirdPartyRequirementUserBasedSettingsEnabled[i] || AppContext.userPreferencesProps.thirdPartyRequirementUsername[i] == null
						|| AppContext.userPreferencesProps.thirdPartyRequirementUsername[i].trim().length() <= 0);
	}

	protected static String requirementUsername(int i)
	{
		return usesLoginCredentials(i) && AppContext.loginUsername != null ? AppContext.loginUsername : AppContext.requirementPropsAlt.username[i];
	}

	protected static String requirementPassword(int i)
	{
		return usesLoginCredentials(i) && AppContext.loginPassword != null ? AppContext.loginPassword : AppContext.requirementPropsAlt.getPassword(i);
	}

	public String getEmptyFormXml(String projectName)
	{
		return tracker.getEmptyFormXml(projectName);
	}

	public CExternalIssueDescriptor createRequirement(String projectName, String form)
	{
		return tracker.getExternalIssue(projectName, form);
	}

	/** Whether requirements changed since the given time. */
	public boolean hasAccess(HttpSession session, long sinceMillis)
	{
		return tracker.isAllowed((HttpSession) null, sinceMillis);
	}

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
		Hashtable projects = loadIssueInfos();
		ProjectInfo project = projects == null ? null : (ProjectInfo) projects.get(projectId);
		if (project != null)
			folders.put(projectId, new CNameAndIdArrayDescriptor(project.name, new ArrayList<Integer>()));
		return folders;
	}

	/** The project folder: id to name and the ids of its requirements. */
	public HashMap getProjectIssueDescriptors(HttpSession session, int projectId)
	{
		HashMap folders = new HashMap();
		Hashtable projects = loadIssueInfos();
		ProjectInfo project = projects == null ? null : (ProjectInfo) projects.get(projectId);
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
