/*
 * Connects the requirement engine to an issue tracker's REST API. It lists the filtered projects,
 * pages through each project's issues with a JQL search, renders one issue or an empty creation
 * form as form XML, and posts new issues built from such a form. Filters from the connector
 * settings are turned into JQL fragments once in the constructor, and session attributes may
 * replace them on each call. Custom field descriptors are cached per project id in
 * customFieldsByProject and shared by the read form, the create form and the create request. The
 * issue type and priority name-to-id maps are refilled before each empty-form build and each
 * creation.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CThirdPartyCustomFieldDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One engine serves one connector index. The project and issue loaders, and the methods that fill
 * or read issueTypeIds and priorityIds, are synchronized on the instance, so one call's reload of
 * those maps cannot interleave with another synchronized call that reads them.
 */
public class JiraRequirementEngine extends RequirementEngine
{

  /**
   * Built last in the constructor from the chosen credentials; every server exchange in this class
   * goes through its get or post with short resource paths such as "project", "priority" or
   * "search/jql".
   */
  public final JiraRestClient restClient;
  // filter configuration
  private final Vector filterProjectKeys;
  /**
   * Status names from the connector's ';'-separated setting; they are consumed once by the
   * constructor to build statusFilterQuery.
   */
  private final Vector filterStatuses;
  /**
   * Issue type names from the ';'-separated setting; they are consumed once by the constructor to
   * build issueTypeFilterQuery.
   */
  private final Vector filterIssueTypes;
  /**
   * Appended as-is after the status and type fragments and before the ORDER BY clause of every
   * project search.
   */
  private final String extraJql;
  /**
   * Integer ids parsed from a ';'-separated setting; each one is requested as customfield_<id> in
   * issue searches, and a non-empty list also switches on the "names" expansion.
   */
  final Vector customFieldIds;

  // custom fields
  final Hashtable customFieldsByProject;

  // computed
  private final String statusFilterQuery;
  /**
   * Default issue type fragment, used by buildSearchJql and hasAccess whenever the session carries
   * no issue type override.
   */
  final String issueTypeFilterQuery;

  /**
   * Maps issue type name to Integer id; replaced by each loadIssueTypes call and read by
   * getEmptyFormXml for choices and by issueTypeId for creation.
   */
  private HashMap issueTypeIds;
  /**
   * Maps priority name to Integer id; replaced by each loadPriorities call and read the same way
   * as issueTypeIds.
   */
  private HashMap priorityIds;

  /**
   * JSON key holding the display name of assignees and comment authors.
   */
  private final String TAG_DISPLAY_NAME = "displayName";

  //--------------------------------------------------------------------------
  // CONSTRUCTOR
  //--------------------------------------------------------------------------

  public JiraRequirementEngine(int connectorIndex)
  {
    // The connector's own username and password are replaced by the application's login
    // credentials only when three conditions hold: the authentication mode equals the
    // login-credentials option, the login value is non-null, and per-user settings are either
    // disabled or carry a blank per-user username. The password follows the same rule, but it
    // checks loginPassword in place of loginUsername.
    this( connectorIndex,
          AppContext.requirementPropsAlt.urlXmlRpcServer[connectorIndex] , 
          AppContext.requirementPropsAlt.authentication[connectorIndex].equals("User's login credentials (XStudio or LDAP/Active Directory)")&&AppContext.loginUsername !=null && (!AppContext.userPreferencesProps.thirdPartyRequirementUserBasedSettingsEnabled[connectorIndex] || AppContext.userPreferencesProps.thirdPartyRequirementUsername[connectorIndex] == null || AppContext.userPreferencesProps.thirdPartyRequirementUsername[connectorIndex].trim().length() <= 0)    ? AppContext.loginUsername : AppContext.requirementPropsAlt.username[connectorIndex],
          AppContext.requirementPropsAlt.authentication[connectorIndex].equals("User's login credentials (XStudio or LDAP/Active Directory)")&&AppContext.loginPassword !=null && (!AppContext.userPreferencesProps.thirdPartyRequirementUserBasedSettingsEnabled[connectorIndex] || AppContext.userPreferencesProps.thirdPartyRequirementUsername[connectorIndex] == null || AppContext.userPreferencesProps.thirdPartyRequirementUsername[connectorIndex].trim().length() <= 0)    ? AppContext.loginPassword : AppContext.requirementPropsAlt.getPassword(connectorIndex),
          AppContext.requirementPropsAlt.filterProjects[connectorIndex], 
          AppContext.requirementPropsAlt.filterStatus[connectorIndex], 
          AppContext.requirementPropsAlt.filterIssueTypes[connectorIndex],
          AppContext.requirementPropsAlt.filterCustomArgument[connectorIndex],
          AppContext.requirementPropsAlt.customFields[connectorIndex] );
  }
  
  //--------------------------------------------------------------------------

  public JiraRequirementEngine( int connectorNr,
                                String url, 
                                String username, 
                                String password,
                                String filterProjectNames,
                                String filterStatusNames, 
                                String filterIssueTypeNames,
                                String extraJql,
                                String customFields)
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","instantiate the Requirement JIRA REST engine "+url+"...");
    this.connectorNr = connectorNr;
    // Splits on ';' into a Vector of Strings; loadProjects treats an empty vector as "keep every
    // project".
    this.filterProjectKeys = CConversionUtils.delimitedStringToStringVector(filterProjectNames, ";");
    this.filterStatuses = CConversionUtils.delimitedStringToStringVector(filterStatusNames, ";");
    this.filterIssueTypes = CConversionUtils.delimitedStringToStringVector(filterIssueTypeNames, ";");
    this.extraJql = extraJql;
    // Parsed as Integers so that buildCustomFieldsList can format them as customfield_<id> names.
    this.customFieldIds = CConversionUtils.delimitedStringToIntegerVector(customFields, ";");
    // Starts empty; entries are added lazily per project id by loadCustomFields.
    this.customFieldsByProject = new Hashtable();
    // Must run after filterStatuses is assigned, because the fragment is built from it; an empty
    // filter yields "".
    this.statusFilterQuery = buildStatusFilter(this.filterStatuses);
    this.issueTypeFilterQuery = buildIssueTypeFilter(this.filterIssueTypes);

    // trace
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","> url                           = "+url+".");
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","> username                      = "+username+".");
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","> server filterProjectKeyVector = "+this.filterProjectKeys+".");
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","> server statusFilterQuery      = "+statusFilterQuery+".");
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","> server issueTypeFilterQuery   = "+issueTypeFilterQuery+".");
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","If running from the REST API server, the filters can be overwritten on the fly");

    // new JIRA REST client
    this.restClient = new JiraRestClient( true, connectorNr, url, username, password );
  }

  //--------------------------------------------------------------------------
  // METHODS
  //--------------------------------------------------------------------------
  
  private String buildStatusFilter(Vector filterStatuses)
  {
    // ex: AND status in ('Demo1', 'Demo2', 'Demo3')
    if (!filterStatuses.isEmpty())
    {
      // Builds a JQL fragment. Example: ["Open", " Done"] gives "AND status in ('Open','Done') "
      // once quoteJqlValue has trimmed and quoted each value.
      StringBuffer temp = new StringBuffer();
      temp.append("AND status in (");
      for (int i = 0; i < filterStatuses.size(); i++)
      {
        // Each quoted value is followed by a comma, and the last one is removed below.
        temp.append(quoteJqlValue((String)filterStatuses.get(i)) + ",");
      }
      // Drops the trailing comma. Because the vector is non-empty, at least one value was written
      // and the last character here is always that comma.
      if (temp.charAt(temp.length()-1) == ',') temp.deleteCharAt(temp.length()-1);
      // The trailing space keeps this fragment apart from the issue type fragment, which is
      // concatenated directly after it in buildSearchJql.
      temp.append(") ");
      return temp.toString();
    }
    else
    {
      // An empty filter contributes nothing, so the search covers every status.
      return "";
    }
	}
  
  //--------------------------------------------------------------------------

  String buildIssueTypeFilter(Vector filterOnIssueTypes)
  {
    // ex: AND Type in ('Defect','New Feature')
    if (!filterOnIssueTypes.isEmpty())
    {
      // Example: ["Story", "Bug"] gives "AND Type in ('Story','Bug') ", which has the same shape
      // as the status fragment.
      StringBuffer temp = new StringBuffer();
      temp.append("AND Type in (");
      for (int i = 0; i < filterOnIssueTypes.size(); i++)
      {
        temp.append(quoteJqlValue((String)filterOnIssueTypes.get(i)));
        // A comma is written only between values, so no trailing comma has to be removed here.
        if (i < filterOnIssueTypes.size()-1) temp.append(",");
      }
      temp.append(") ");
      return temp.toString();
    }
    else
    {
      return "";
    }
  }

  //--------------------------------------------------------------------------

  private static String quoteJqlValue(String value)
  {
    // Backslashes are doubled before quotes are escaped. Reversing the order would double the
    // backslash added in front of each quote. Example: " O'Neil " becomes 'O\'Neil'.
    return "'" + value.trim().replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  //--------------------------------------------------------------------------
  
  synchronized Hashtable fetchProjects()
  {
    // Same result as loadProjects with no session; hasAccess uses it to fill the project cache.
    return loadProjects( null ); // without http session
  }
  
  /**
   * Returns project id to ProjectInfo for the projects that pass the key filter. It returns null,
   * not an empty table, when the reply is empty or anything fails, so callers can tell a failure
   * from "no matching projects".
   */
  protected synchronized Hashtable loadProjects( HttpSession session ) // session may be null
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","getting all projects...");
    Hashtable projectInfos = new Hashtable();
    // Works on a copy of the configured keys so the loop never touches the field.
    Vector filterProjectKeyList = new Vector( filterProjectKeys );

    try
    {
      // get the project list
      String jsonContent = restClient.get("project");
      // An empty reply is treated as a failure and returns null before any parsing.
      if ( jsonContent == null || jsonContent.length() == 0 )
      {
        // failed because of invalid certificate ?
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
        return null;
      }
      // The project list is a top-level JSON array; a non-array reply throws and ends in the catch
      // below.
      JSONArray projectsListNode = new JSONArray( jsonContent );
      if (projectsListNode != null)
      {
        CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","there are " + projectsListNode.length() + " projects");
        for (int i = 0; i < projectsListNode.length(); i++)
        {
          JSONObject projectNode = (JSONObject)projectsListNode.get(i);
          String projectKey = projectNode.getString( "key" );
          String projectId = projectNode.getString( "id" );
          String projectName = projectNode.getString( "name" );
          // Keys must match exactly. Example: filter ["ABC"] keeps key "ABC" but not "ABCD", and
          // an empty filter keeps every project.
          if (filterProjectKeyList.contains( projectKey) || filterProjectKeyList.isEmpty())
          {
            // Keyed by the Integer project id. The name goes through replaceForbiddenCharacters,
            // and findProjectId later compares against this cleaned name, not the raw one.
            projectInfos.put(Integer.parseInt(projectId), new ProjectInfo( projectKey, CTextUtils.replaceForbiddenCharacters( projectName), Integer.parseInt(projectId) ));
          }
        }
      }
    }
    catch (Exception je)
    {
      // Any failure, such as a network error, bad JSON, a missing key or a non-numeric id,
      // discards the projects read so far and returns null.
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","couldn't get project list: " + je);
      return null;
    }
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","there are " + projectInfos.size() + " filtered projects");
    return projectInfos;
  }

  //--------------------------------------------------------------------------
  
  @Override
  public synchronized Hashtable queryIssuesByProject(HttpSession session,String projectIdStr)
  {
    // Sends one search per page and collects IssueRecords keyed by issue.id. The loop stops on
    // isLast, on an empty page, on an empty reply or on any exception, and in every case it
    // returns whatever was collected so far.
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","Retrieving/refreshing all JIRA issues in project id "+projectIdStr+"...");
    Hashtable allIssuesPerProjectId = new Hashtable();

    // Applies any session overrides of the status and issue type filters.
    String sqlQuery = buildSearchJql(session, projectIdStr);

    // The JSON body is left unclosed so that each page can append either just "}" or a
    // nextPageToken entry.
    StringBuffer sbJson1 = new StringBuffer();  
    sbJson1.append("{");
    sbJson1.append("\"jql\": \"" + CTextUtils.escapeJsonValue(sqlQuery) + "\",");
    // The nine base fields are always requested. Configured custom fields are appended after
    // issuetype, and only then is "expand": "names" added.
    if ( customFieldIds != null && customFieldIds.size() > 0 )
    {
      sbJson1.append("\"fields\": [\"id\",\"key\",\"summary\",\"description\",\"status\",\"priority\",\"creator\",\"assignee\",\"issuetype\"" + buildCustomFieldsList( customFieldIds )+ "],"); 
      sbJson1.append("\"expand\": \"names\"");
    }
    else
    {
      sbJson1.append("\"fields\": [\"id\",\"key\",\"summary\",\"description\",\"status\",\"priority\",\"creator\",\"assignee\",\"issuetype\"]"); 
    }

    // Page state: a null token means the first page, and the loop runs until the server reports
    // isLast=true.
    String token = null; 
    boolean lastPage = false;
    while (lastPage == false)
    {
      CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","retrieving issues (nextPageToken="+token+")...");
      String sbJson2 = "";
      // Example for a later page: {"jql": "...","fields": [...], "nextPageToken": "abc"}. The
      // token is JSON-escaped like the query.
      if(token == null) sbJson2 = sbJson1.toString() + "}"; else sbJson2 = sbJson1.toString() + ", \"nextPageToken\": \"" + CTextUtils.escapeJsonValue(token) + "\"}";
      
      CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","pagedJsonBody = "+sbJson2);
      try
      {
        // The search endpoint takes the query in the POST body, so the JQL does not have to be
        // URL-encoded.
        String jsonContent = restClient.post( "search/jql", sbJson2 );
        CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","JSON RETURNED = "+jsonContent);
        if ( jsonContent == null || jsonContent.length() == 0 )
        {
          // failed because of invalid certificate ?
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
          // A failed page returns the issues already collected from earlier pages, if any.
          return allIssuesPerProjectId;
        }
        JSONObject issuesListNode = new  JSONObject( jsonContent );
        if (issuesListNode != null)
        {
          // getJSONArray throws when "issues" is absent; the outer catch then returns the issues
          // collected so far.
          JSONArray issuesArrayNode = issuesListNode.getJSONArray("issues");
          if (issuesArrayNode != null)
          {
            CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","there are " + issuesArrayNode.length() + " issues to retrieve");

            // projectIdStr must parse as an int; otherwise the exception ends the loop through the
            // outer catch.
            int projectId = Integer.parseInt(projectIdStr);
            // Custom field descriptors are fetched once per project, on the first page that
            // carries an issues array, and only when no cache entry exists yet.
            if (customFieldsByProject.get( projectId ) == null ) 
            {
              loadCustomFields( projectId );
            }

            // An empty page ends the search at once, even if a token or isLast=false was sent.
            if (issuesArrayNode.length() == 0) {				  
              return allIssuesPerProjectId;
            }else {
              for (int i = 0; i < issuesArrayNode.length(); i++)
              {
                JSONObject issueNode = (JSONObject)issuesArrayNode.get(i);
                // A later issue with the same id replaces an earlier one in the table.
                IssueRecord issue = readIssue(issueNode, projectIdStr);
                allIssuesPerProjectId.put( issue.id, issue );
              }
            }
          }
        }
        try {
            // When the reply has no token, token keeps its previous value.
            token = issuesListNode.getString("nextPageToken");
        } catch (Exception je) {
			CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","No next page token");
        }
        try {
            // When isLast is missing, lastPage stays false and another page is requested with the
            // current token.
            lastPage = issuesListNode.getBoolean("isLast");
        } catch (Exception je) {
			CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","Not the last page");
        }
      }
      catch (Exception je)
      {
        // A failure on any page, including a JSON error inside readIssue, returns the partial
        // table instead of null.
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while retrieving requirements (nextPageToken="+token+")...");
        je.printStackTrace();
        return allIssuesPerProjectId;
      }
    }

    return allIssuesPerProjectId;
  }

  //--------------------------------------------------------------------------

  /** The JQL of one project's requirements, with the session's filter overrides. */
  String buildSearchJql(HttpSession session, String projectIdStr)
  {
    // filter the status and/or issue types if needed
    String overwrittenFilterStatus = this.statusFilterQuery;
    // Each filter defaults to the fragment built in the constructor and is replaced only by a
    // non-blank session attribute.
    String overwrittenFilterIssueType = this.issueTypeFilterQuery;
    if (session != null)
    {
      // The session value uses the same ';'-separated format as the connector setting and goes
      // through the same builder.
      if ((String)session.getAttribute( "thirdparty.requirement.filter.status" ) != null && ((String)session.getAttribute( "thirdparty.requirement.filter.status" )).trim().length() > 0)
      {
        overwrittenFilterStatus = buildStatusFilter( CConversionUtils.delimitedStringToStringVector( (String)session.getAttribute( "thirdparty.requirement.filter.status" ), ";" ) );
      }
      if ((String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" ) != null && ((String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" )).trim().length() > 0)
      {
        overwrittenFilterIssueType = buildIssueTypeFilter( CConversionUtils.delimitedStringToStringVector( (String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" ), ";" ) );
      }
    }
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","overwrittenFilterStatus = "+overwrittenFilterStatus);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","overwrittenFilterIssueType = "+overwrittenFilterIssueType);

    // get the issues for a project
    String sqlQuery = "project=" + projectIdStr + " " + overwrittenFilterStatus + overwrittenFilterIssueType;
    // extraJql is appended as-is after the filters. Example result: "project=10100 AND status in
    // ('Open') AND Type in ('Story')  <extra> ORDER BY priority ASC".
    sqlQuery = sqlQuery  + " " + extraJql;
    // Issues are requested in ascending priority order.
    sqlQuery = sqlQuery + " ORDER BY priority ASC";
    return sqlQuery;
  }

  //--------------------------------------------------------------------------

  /** One requirement of a search reply. */
  IssueRecord readIssue(JSONObject issueNode, String projectIdStr) throws JSONException
  {
    // The key string becomes the record's identifier, and the numeric "id" is kept alongside it.
    String issueId = issueNode.getString("key");
    int issueIdInt = issueNode.getInt( "id" );
    JSONObject fields = issueNode.getJSONObject( "fields" );
    // summary is required; if it is missing, a JSONException reaches queryIssuesByProject and ends
    // the search there.
    String name = fields.getString("summary");
    String description = "";
    String priorityStr="[Unknown]";
    String statusStr="[Unknown]";
    String assignee="[Unknown]";
    String issueTypeStr="";
    String iconUrl="";
    // Each optional field sits in its own try block, so a field that is missing or has the wrong
    // shape keeps its default ("" or "[Unknown]") and the rest are still read.
    try {
        description = fields.getString("description");
    } catch (JSONException je) {
    }           
    try {
        JSONObject priorityNode = fields.getJSONObject("priority");
        priorityStr = priorityNode.getString("name");
    } catch (JSONException je) {
    }
    try {
        JSONObject statusNode = fields.getJSONObject("status");
        statusStr = statusNode.getString("name");
    } catch (JSONException je) {
    }
    try {
        JSONObject assigneeNode = fields.getJSONObject("assignee");
        assignee = assigneeNode.getString(TAG_DISPLAY_NAME);
    } catch (JSONException je) {
    }
    try {
        JSONObject issueTypeNode = fields.getJSONObject("issuetype");
        issueTypeStr = issueTypeNode.getString("name");
        // The icon URL is read after the name, so an issue type with a name but no iconUrl keeps
        // that name and an empty icon.
        iconUrl=issueTypeNode.getString("iconUrl");
    } catch (JSONException je) {
    }
    // Category and subcategory come from getCategoryId(status) and getSubcategoryId(priority). An
    // issue with no status is filed under "[Unknown]", which maps to 10, and one with no priority
    // maps to 20.
    return new IssueRecord(issueId, issueIdInt, name, description, "", assignee, getCategoryId(statusStr), statusStr, (short)-1, "-", getSubcategoryId(priorityStr), priorityStr, "-", projectIdStr, issueTypeStr, iconUrl);
  }

  //--------------------------------------------------------------------------

  @Override
  public String executeQuery(HttpSession session, String issueId)
  {
    // On an exception after parsing, the text appended so far is returned as is, so the caller may
    // receive an unclosed form.
    StringBuffer xmlReturn = new StringBuffer();

    try
    {
      // GET issue/{issueIdOrKey}
      String jsonContent = restClient.get( "issue/"+issueId );
      if ( jsonContent == null || jsonContent.length() == 0 )
      {
        // failed because of invalid certificate ?
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
        // An empty reply gives null, which is distinct from the form string returned on the other
        // paths.
        return null;
      }
      JSONObject issueNode = new JSONObject( jsonContent );
      if (issueNode != null)
      {
        // The key from the reply fills the URL link, while the caller's issueId fills the external
        // identifier item.
        String issueKey = issueNode.getString( "key" );
        int issueIdInt = issueNode.getInt( "id" );
        JSONObject fields = issueNode.getJSONObject( "fields" );
        String name = fields.getString("summary");
        String description = "";
        String priorityStr="[Unknown]";
        String statusStr="[Unknown]";
        String assignee="[Unknown]";
        String issueTypeStr="";
        try {
            description = fields.getString("description");
        } catch (JSONException je) {
        }           
        try {
            JSONObject priorityNode = fields.getJSONObject("priority");
            priorityStr = priorityNode.getString("name");
        } catch (JSONException je) {
        }
        try {
            JSONObject statusNode = fields.getJSONObject("status");
            statusStr = statusNode.getString("name");
        } catch (JSONException je) {
        }
        try {
            JSONObject assigneeNode = fields.getJSONObject("assignee");
            assignee = assigneeNode.getString(TAG_DISPLAY_NAME);
        } catch (JSONException je) {
        }
        try {
            JSONObject issueTypeNode = fields.getJSONObject("issuetype");
            issueTypeStr = issueTypeNode.getString("name");
        } catch (JSONException je) {
        }
        // Stays -1 when the issue has no project node; buildCustomFieldsForm then finds no cached
        // descriptors for -1 and writes no custom fields.
        int projectId = -1;
        try {
            JSONObject projectNode = fields.getJSONObject("project");
			projectId = projectNode.getInt( "id" );
        } catch (JSONException je) {
        }

        //id=2
        xmlReturn.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
        // Fixed ids 2, 20, 1, 4, 5, 7, 9 and 10 mark the standard items, and all of them are
        // read-only.
        xmlReturn.append( "<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + issueId + "\" readOnly=\"true\"/>");

        //id=20
        xmlReturn.append( "<formItem type=\"string\"   id=\"20\" name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"" + CTextUtils.escapeAttributeString(issueTypeStr) + "\" readOnly=\"true\"/>");

        //id=1
        xmlReturn.append( "<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(AppContext.requirementPropsAlt.urlPattern[connectorNr].replaceAll( "requirement_id", CTextUtils.escapeURLString(issueKey) ) ) + "\" readOnly=\"true\"/>");

        //id=4
        xmlReturn.append( "<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(assignee) + "\" readOnly=\"true\"/>");

        //id=5
        xmlReturn.append( "<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(priorityStr) + "\" readOnly=\"true\"/>");
        
        //id=7
        xmlReturn.append( "<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(statusStr) + "\" readOnly=\"true\"/>");
        
        //id=9
        xmlReturn.append( "<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm("label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString(name) + "\" readOnly=\"true\"/>");
        
        //id=10
        xmlReturn.append( "<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
        // A missing description, or one equal to the text "null", gives an empty CDATA section.
        // Any other description is converted from the tracker format and escaped for CDATA.
        xmlReturn.append( "<![CDATA[" + ((description != null && !description.equals("null") ) ? CTextUtils.escapeStringForCDATA(RequirementFormatter.convertFromTrackerFormat( (short)10, description )) : "" ) + "]]>");
        xmlReturn.append( "</formItem>");

        // CUSTOM FIELDS
        xmlReturn.append( buildCustomFieldsForm( fields, projectId, true) );

        // COMMENTS
        int fieldId = 100;
        try {
            JSONObject jsonCommentNode = fields.getJSONObject("comment");
            if (issueNode != null)
            {
              JSONArray commentsListNode = jsonCommentNode.getJSONArray("comments");
              if (commentsListNode != null)
              {
                CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","there are " + commentsListNode.length() + " comments to retrieve");
                for (int c = 0; c < commentsListNode.length(); c++)
                {
                  JSONObject transactionNode = (JSONObject)commentsListNode.get(c);
                  // getJSONObject throws when an author is missing; the JSONException catch below
                  // then skips the remaining comments, and the form is still closed.
                  JSONObject userNode = transactionNode.getJSONObject("author");
                  String user = "[Unknown]";
                  if (userNode != null)
                  {
                    user = userNode.getString( TAG_DISPLAY_NAME );
                  }
                  String comment = transactionNode.getString( "body" );
                  // Only the first comment carries the "Comments" label. Example: three comments
                  // give ids 100, 101 and 102, and only 100 is named.
                  if ( c <= 0 )
                    xmlReturn.append( "<formItem type=\"string\" id=\"" + fieldId++ + "\"  name=\"" + AppContext.localization.getTerm("label.Comments") + "\" value=\"" + CTextUtils.escapeAttributeString(user + ": " + comment) + "\" readOnly=\"true\"/>");
                  else
                    xmlReturn.append( "<formItem type=\"string\" id=\"" + fieldId++ + "\"  name=\"\" value=\"" + CTextUtils.escapeAttributeString(user + ": " + comment) + "\" readOnly=\"true\"/>");
                }
              }
            }
        } catch (JSONException je) {
        }
        // The closing tag is written only when the whole issue was processed without an exception
        // escaping to the outer catch.
        xmlReturn.append("</form>");
      }
    }
    catch (Exception je)
    {
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while retrieving requirement details...");
      je.printStackTrace();
    }
    return xmlReturn.toString();
  }
  
  //--------------------------------------------------------------------------
  
  @Override
  public synchronized String getEmptyFormXml(String container) 
  { 
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","getting create issue form...");
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","container="+container);
    // findProjectId reads the project cache, which must already be loaded. The container is
    // matched against the cleaned project name.
    int projectId = findProjectId( container );
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","projectId="+projectId);
    // An unknown project gives a valid but empty form instead of null.
    if ( projectId < 0 )
    {
      // project name not found
      return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form></form>";
    }

    // load all issue types
    loadIssueTypes( projectId );
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","issueTypeHashMap: " + issueTypeIds);
    if ( issueTypeIds == null || issueTypeIds.size() == 0 )
    {
      return null;
    }
    
    // load all priorities
    loadPriorities( projectId );
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","priorityHashMap: " + priorityIds);
    if ( priorityIds == null || priorityIds.size() == 0 )
    {
      return null;
    }
    
    // fill the issue types
    StringBuffer xmlReturn = new StringBuffer();

    // create the new form
    xmlReturn.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    xmlReturn.append( "<form>");

    // Type
    xmlReturn.append( "<formItem type=\"string_choice\"  id=\"50\" name=\"" + AppContext.localization.getTerm("label.Type") + "\" value=\"\" readOnly=\"false\">");
    // HashMap iteration order is unspecified, so the order of the choices may change from one call
    // to the next.
    Iterator keys = issueTypeIds.keySet().iterator();
    while (keys.hasNext())
    {
      xmlReturn.append("<choice value=\"" + CTextUtils.escapeAttributeString((String)keys.next()) + "\"/>");
    }
    xmlReturn.append( "</formItem>");

    // Priority
    xmlReturn.append( "<formItem type=\"string_choice\"  id=\"5\" name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"\" readOnly=\"false\">");
    keys = priorityIds.keySet().iterator();
    while (keys.hasNext())
    {
      xmlReturn.append("<choice value=\"" + CTextUtils.escapeAttributeString((String)keys.next()) + "\"/>");
    }
    xmlReturn.append( "</formItem>");

    // Name
    xmlReturn.append( "<formItem type=\"string\"         id=\"1\"  name=\"" + AppContext.localization.getTerm("label.Name") + "\" value=\"\" readOnly=\"false\" mandatory=\"true\" maxLength=\"128\"/>");

    // Description
    xmlReturn.append( "<formItem type=\"html\"           id=\"2\"  name=\"" + AppContext.localization.getTerm("label.Description") + "\" width=\"450\" height=\"110\" value=\"\" readOnly=\"false\" mode=\"edit\"/>");
    
    // CUSTOM FIELDS
    xmlReturn.append( buildCreateCustomFieldsForm( projectId, false) );

    xmlReturn.append( "</form>");
    
    return xmlReturn.toString();
  }

  //--------------------------------------------------------------------------
  
  private HashMap loadIssueTypes( int projectId )
  {
    // A fresh map on every call drops entries left over from the previous project. The field, not
    // the return value, is what callers check afterwards.
    issueTypeIds = new HashMap();

    try
    {
      // The first strategy asks for create metadata filtered by project id. A non-empty reply is
      // fully handled in this branch and never reaches the second request.
      String jsonContent = restClient.get("issue/createmeta?projectIds="+projectId);
      CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","jsonContent="+jsonContent);
      if ( jsonContent != null && jsonContent.length() > 0 )
      {
        JSONObject jsonNode = new JSONObject( jsonContent );
        if (jsonNode == null)
        {
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"root\"...");
          return null;
        }
        JSONArray projectsNode = jsonNode.getJSONArray("projects");
        if ( projectsNode == null )
        {
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"projects\"...");
          return null;
        }
        // Only the first project of the reply is read; a reply without projects throws and lands
        // in the catch below.
        JSONObject projectNode = (JSONObject)projectsNode.get( 0);
        if ( projectNode == null )
        {
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"project\"...");
          return null;
        }
        JSONArray issueTypesNode = projectNode.getJSONArray("issuetypes");
        if ( issueTypesNode == null )
        {
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue types\"...");
          return null;
        }
        for (int i = 0; i < issueTypesNode.length(); i++)
        {
          JSONObject issueTypeNode = (JSONObject)issueTypesNode.get(i);
          if ( issueTypeNode == null )
          {
            CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue type\"...");
            return null;
          }
          String id = issueTypeNode.getString( "id" );
          String name = issueTypeNode.getString( "name" );
          boolean subTask = issueTypeNode.getBoolean( "subtask" );
          // Subtask types and any type named Epic, in any letter case, are never offered for
          // creation.
          if ( subTask == true || name.equalsIgnoreCase("Epic") )
             continue;
          // The name is tested against the raw setting string. Example: with "Story;Bug" both
          // Story and Bug pass, and a blank setting lets every remaining type through.
          if (AppContext.requirementPropsAlt.filterIssueTypes[connectorNr].indexOf(name) >= 0 || AppContext.requirementPropsAlt.filterIssueTypes[connectorNr].trim().length() == 0)
          {
            // Later entries with the same name replace earlier ones, and ids must be numeric
            // strings.
            issueTypeIds.put( name, Integer.parseInt(id) );
          }
        }
        return issueTypeIds;
      }

      // the first request returned nothing: use the per-project issue types request instead
      jsonContent = restClient.get("issue/createmeta/"+projectId+"/issuetypes");
      CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","jsonContent2="+jsonContent);
      if ( jsonContent != null && jsonContent.length() > 0 )
      {
        JSONObject jsonNode = new JSONObject( jsonContent );
        if (jsonNode == null)
        {
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"root\"...");
          return null;
        }
        // optJSONArray returns null instead of throwing, so both list names, "values" and then
        // "issueTypes", can be tried.
        JSONArray issueTypesNode = jsonNode.optJSONArray("values");
        if ( issueTypesNode == null )
        {
          issueTypesNode = jsonNode.optJSONArray("issueTypes");
          if ( issueTypesNode == null )
          {
            CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue types\"...");
            return null;
          }
        }
        for (int i = 0; i < issueTypesNode.length(); i++)
        {
          JSONObject issueTypeNode = (JSONObject)issueTypesNode.get(i);
          if ( issueTypeNode == null )
          {
            CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"issue type\"...");
            return null;
          }
          String id = issueTypeNode.getString( "id" );
          String name = issueTypeNode.getString( "name" );
          boolean subTask = issueTypeNode.getBoolean( "subtask" );
          if ( subTask == true || name.equalsIgnoreCase("Epic") )
             continue;
          if (AppContext.requirementPropsAlt.filterIssueTypes[connectorNr].indexOf(name) >= 0 || AppContext.requirementPropsAlt.filterIssueTypes[connectorNr].trim().length() == 0)
          {
            issueTypeIds.put( name, Integer.parseInt(id) );
          }
        }
      }
    }
    catch (Exception e)
    {
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while getting issue types...");
      // The dialog appears only when a display is available; in headless runs the failure is only
      // traced.
      if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "<html><body>An error has been detected while retrieving issue types from the Jira server<br/>A network failure has occured</body></html>", 
                                    "Connection Error", JOptionPane.INFORMATION_MESSAGE);
    }
    // Returns the map as filled up to the failure, which may be empty or partial.
    return issueTypeIds;
  }

  //--------------------------------------------------------------------------

  private int issueTypeId(String name)
  {
    // Precondition: the name must be a key that loadIssueTypes put into issueTypeIds.
    return ((Integer)issueTypeIds.get(name)).intValue();
  }

  //--------------------------------------------------------------------------

  private HashMap loadPriorities( int projectId )
  {
    // Reset on each call; callers inspect this field afterwards, so a null return still leaves the
    // entries added before the failure.
    priorityIds = new HashMap();
    
    // get the priority names and ids
    try
    {
      // Priorities come from one list for the whole server, given as a top-level JSON array.
      String jsonContent = restClient.get("priority");
      CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","jsonContent="+jsonContent);
      if ( jsonContent == null || jsonContent.length() == 0 )
      {
        // failed because of invalid certificate ?
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
        return null;
      }
      JSONArray jsonNode = new JSONArray( jsonContent );
      if (jsonNode == null)
      {
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"root\"...");
        return null;
      }
      for (int i = 0; i < jsonNode.length(); i++)
      {
        JSONObject priorityNode = (JSONObject)jsonNode.get( i );
        if ( priorityNode == null )
        {
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while parsing \"priority\"...");
          return null;
        }
        String id = priorityNode.getString( "id" );
        String name = priorityNode.getString( "name" );
        // Ids must be numeric strings, and a repeated name keeps the last id seen.
        priorityIds.put( name, Integer.parseInt(id) );
      }
    }
    catch (Exception e)
    {
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while getting priorities...");
      if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "<html><body>An error has been detected while retrieving priorities from the Jira server<br/>A network failure has occured</body></html>", 
                                    "Connection Error", JOptionPane.INFORMATION_MESSAGE);
    }

    return priorityIds;
  }

  //--------------------------------------------------------------------------

  private int priorityId(String name)
  {
    // Precondition: the name must be a key that loadPriorities put into priorityIds.
    return ((Integer)priorityIds.get(name)).intValue();
  }

  //--------------------------------------------------------------------------
  
  @Override
  public synchronized CExternalIssueDescriptor createRequirement( String container,
                                                         String xmlContent ) // content created from getEmptyFormXml
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","container="+container);
    // Resolves the container name through the project cache, giving -1 when no project matches.
    int projectId = findProjectId(container);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","projectId="+projectId);

    // An empty submission returns null before any request is sent.
    if ( xmlContent == null || xmlContent.length() == 0 )
    {
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
      return null;
    }

    // load all issue types
    loadIssueTypes( projectId );
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","issueTypeHashMap: " + issueTypeIds);
    if ( issueTypeIds == null || issueTypeIds.size() == 0 )
    {
      return null;
    }
    
    // load all priorities
    loadPriorities( projectId );
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","priorityHashMap: " + priorityIds);
    if ( priorityIds == null || priorityIds.size() == 0 )
    {
      return null;
    }
    
    // extract data to build CExternalIssueDescriptor object
    String issueTypeStr = com.zenrano.xapiserver.ApiResponses.getFieldValue(xmlContent, 50);
    int issueType = issueTypeId(issueTypeStr);

    String priorityStr = com.zenrano.xapiserver.ApiResponses.getFieldValue(xmlContent, 5);
    int priority = priorityId(priorityStr);
    
    String requirementName = com.zenrano.xapiserver.ApiResponses.getFieldValue(xmlContent, 1);

    String requirementDescription = com.zenrano.xapiserver.ApiResponses.getTextFieldValue(xmlContent, 2);

    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","projectId              = "+projectId);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","issueTypeStr           = "+issueTypeStr);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","issueType              = "+issueType);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","priorityStr            = "+priorityStr);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","priority               = "+priority);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","requirementName        = "+requirementName);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","requirementDescription = "+requirementDescription);
    
    // The unformatted name and description are kept for the returned descriptor; only the request
    // body uses the formatted copies.
    String formattedRequirementName = requirementName;
    String formattedRequirementDescription = requirementDescription;
    if(requirementName!=null) formattedRequirementName = CConversionUtils.pseudoHtmlToPlainTextFormatting(requirementName);
    if(requirementDescription!=null) formattedRequirementDescription = RequirementFormatter.convertToTrackerFormat( (short)10, requirementDescription );
    
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","formattedRequirementName        = "+formattedRequirementName);
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","formattedRequirementDescription = "+formattedRequirementDescription);
    
    // POST issue/
    StringBuffer sbJson2 = new StringBuffer();
    sbJson2.append("{");
    sbJson2.append("   \"fields\": {");
    sbJson2.append("      \"project\": {");
    // The project id is sent as a JSON string.
    sbJson2.append("         \"id\": \"" + projectId + "\"");
    sbJson2.append("      },");
    sbJson2.append("      \"summary\": \"" + CTextUtils.escapeJsonValue(formattedRequirementName) + "\","); 
    sbJson2.append("      \"description\": \"" + CTextUtils.escapeJsonValue(formattedRequirementDescription) + "\","); 
    sbJson2.append("      \"issuetype\": {");
    sbJson2.append("        \"id\": \"" + issueType + "\"");
    sbJson2.append("      },");
    sbJson2.append("      \"priority\": {");
    sbJson2.append("        \"id\": \"" + priority + "\"");
    // The priority object ends without a comma, because each custom field entry added next begins
    // with its own comma.
    sbJson2.append("      }");
    // The submitted content is parsed as a JSONObject and passed in; custom field values are taken
    // from its form/formItem entries.
    sbJson2.append(buildCustomFieldsJson( projectId, new JSONObject(xmlContent)) );
    sbJson2.append("   }");
    sbJson2.append("}");
    CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","postData="+sbJson2.toString());
    try
    {
      // POST to issue/ creates the issue, and the reply carries the new numeric id and key.
      String jsonContent = restClient.post( "issue/", sbJson2.toString() );
      CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","new jsonContent="+jsonContent);
      if ( jsonContent == null || jsonContent.length() == 0 )
      {
        // failed because of invalid certificate ?
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
        return null;
      }
      JSONObject jsonNode = new JSONObject( jsonContent );
      if (jsonNode == null)
      {
        return null;
      }
      String newIssueIdStr = jsonNode.getString( "id" );
      String newIssueName = jsonNode.getString( "key" );
      try
      {
        int newIssueId = Integer.parseInt(newIssueIdStr);
        // The new issue's numeric id must parse as an int; otherwise the catch below returns null.
        return new CExternalIssueDescriptor( newIssueId, newIssueName, issueTypeStr, priorityStr, "20", requirementName, requirementDescription);
      }
      catch (Exception e)
      {
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Couldn't convert "+newIssueIdStr+" to integer");
        return null;
      }
    }
    catch (Exception je)
    {
      // Request or parse failures are traced and end in the null return below.
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while creating issue...");
    }
    return null;
  }

  //--------------------------------------------------------------------------

  @Override
  public boolean hasAccess(HttpSession session,
                           long lastExecutionTimeOfJobMillis)
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","changesOccurredSince_API("+CCalendarUtils.millisTimeUTCToDateString(lastExecutionTimeOfJobMillis)+")");

    // filter the issue types if needed
    String overwrittenFilterIssueType = this.issueTypeFilterQuery;
    if (session != null)
    {
      if ((String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" ) != null && ((String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" )).trim().length() > 0)
      {
        overwrittenFilterIssueType = buildIssueTypeFilter( CConversionUtils.delimitedStringToStringVector( (String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" ), ";" ) );
      }
    }
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","overwrittenFilterIssueType = "+overwrittenFilterIssueType);

    // get all the projects that are accessible
    Vector projects = new Vector();
    // The project cache is filled on first use and reused afterwards. A failed load leaves it
    // null, and the method reports no change.
    if ( issueInfoById == null || issueInfoById.size() == 0 ) issueInfoById = fetchProjects();
    if ( issueInfoById == null ) return false;
    Collection c = issueInfoById.values();
    Iterator it = c.iterator();
    while (it.hasNext())
    {
      ProjectInfo projectInfo = (ProjectInfo)it.next();
      // The JQL takes project keys, not the numeric ids used as table keys.
      projects.add( projectInfo.key );
    }
    
    // Integer division rounds down, and the +1 covers the partial minute. Example: 630000 ms since
    // the last run gives 630 s, then 10 min, then 11, so the query looks back 11 minutes.
    long timeInMinutes=(CCalendarUtils.getCurrentTimeMillis()-lastExecutionTimeOfJobMillis)/1000/60+1;
    
    // find if changes occured => AND (created >= -5m OR updated >= -5m)
    CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","searching for changed in the last "+timeInMinutes+" minutes...");

    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","retrieving issues (first page only)...");
    try
    {

      String sqlQuery = "project IN (" + CConversionUtils.vectorToDelimitedString(projects) + ")";
      // Relative times count back from the server's current time, for example "created >= -11m OR
      // updated >= -11m".
      sqlQuery = sqlQuery + " AND (created >= -" + timeInMinutes + "m OR updated >= -" + timeInMinutes + "m)";
      
      // overwrittenFilterIssueType
      sqlQuery = sqlQuery + " " + overwrittenFilterIssueType;
      
      StringBuffer sbJson = new StringBuffer();
      sbJson.append("{");
      sbJson.append("\"jql\": \"" + CTextUtils.escapeJsonValue(sqlQuery) + "\"");
      sbJson.append("}");
      // The body holds only the JQL, with no field list or page token, because one non-empty first
      // page is enough to report a change.
      String jsonContent = restClient.post( "search/jql", sbJson.toString() );
      if ( jsonContent == null || jsonContent.length() == 0 )
      {
         // failed because of invalid certificate ?
         CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
         return false;
      }
      JSONObject jsonNode = new JSONObject( jsonContent );
      if (jsonNode == null)
      {
        return false;
      }
      JSONArray issuesArrayNode = jsonNode.getJSONArray("issues");
      if (issuesArrayNode == null)
      {
        return false;
      }
      // Any issue created or updated in the window gives true; an empty array gives false.
      if (issuesArrayNode.length() <= 0) {				  
        return false;
      }else {
        CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","there have been at least " + issuesArrayNode.length() + " issues updated or created");
        return true;
      }
    }
    catch (Exception je)
    {
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while retrieving requirements (first page only)...");
      je.printStackTrace();
      if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "<html><body>An error has been detected while retrieving some requirements from the Jira server<br/>A network failure has occured</body></html>", 
                                    "Connection Error", JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
  }
  
  //--------------------------------------------------------------------------

  @Override
  public short getCategoryId(String statusName)
  {
      // English and French status names are compared without regard to case. Example: "In Review"
      // gives 20 and "Done" gives 30.
      if (statusName.equalsIgnoreCase("Open") || statusName.equalsIgnoreCase("Reopened") || statusName.equalsIgnoreCase("To Do") || statusName.equalsIgnoreCase("Ouvert") || statusName.equalsIgnoreCase("Rouvert") || statusName.equalsIgnoreCase("\u00c0 faire"))
        return 10;
      else if (statusName.equalsIgnoreCase("In Progress") || statusName.equalsIgnoreCase("In Review") || statusName.equalsIgnoreCase("En Cours"))
        return 20;
      else if (statusName.equalsIgnoreCase("Resolved") || statusName.equalsIgnoreCase("Done") || statusName.equalsIgnoreCase("R\u00e9solu") || statusName.equalsIgnoreCase("Closed") || statusName.equalsIgnoreCase("Termin\u00e9(e)") || statusName.equalsIgnoreCase("Annul\u00e9"))
        return 30;
    // Any other status, including "[Unknown]", falls into 10.
    return 10;
  }

  //--------------------------------------------------------------------------

  @Override
  public short getSubcategoryId(String priorityName)
  {
    // Example: "Highest" gives 10, "Medium" gives 20 and "Lowest" gives 30; any other name, such
    // as "[Unknown]", gives 20.
    if (priorityName.equalsIgnoreCase("Blocker") || priorityName.equalsIgnoreCase("Critical") || priorityName.equalsIgnoreCase("Highest"))
      return 10;
    else if (priorityName.equalsIgnoreCase("Major") || priorityName.equalsIgnoreCase("High") || priorityName.equalsIgnoreCase("Medium"))
      return 20;
    else if (priorityName.equalsIgnoreCase("Minor") || priorityName.equalsIgnoreCase("Low") || priorityName.equalsIgnoreCase("Trivial") || priorityName.equalsIgnoreCase("Lowest"))
      return 30;
    else
      return 20;     
  }

  //--------------------------------------------------------------------------

  private int findProjectId(String projectName)
  {
    // Linear scan of the cached projects, returning the first id whose cleaned name equals
    // projectName exactly. Hashtable order is unspecified, so when two projects share a name
    // either id may be returned.
    Enumeration en = issueInfoById.keys();
    while (en.hasMoreElements())
    {
      int id = ((Integer)en.nextElement()).intValue();
      ProjectInfo projectInfo = (ProjectInfo)issueInfoById.get(id);
      if (projectInfo.name.equals(projectName)) return id;
    }
    return -1;
  }

  //--------------------------------------------------------------------------
  // CUSTOM FIELDS
  //--------------------------------------------------------------------------

  String buildCustomFieldsList(Vector customFieldIds)
  {
    // Each id is written with a leading comma so the result can follow the last base field
    // directly. Example: [10010, 10020] gives ,"customfield_10010","customfield_10020".
    StringBuffer sbJson = new StringBuffer();
    Iterator it = customFieldIds.iterator();
    while (it.hasNext())
    {
      int customFieldId = ((Integer)it.next()).intValue();
      sbJson.append(",\"customfield_" + customFieldId + "\"");
    }
    return sbJson.toString();
  }
  
  //--------------------------------------------------------------------------
  
  void loadCustomFields( int projectId )
  {
    // Builds one descriptor per custom field from the create metadata and stores the list under
    // projectId. It reads all custom fields of the project, not only those listed in
    // customFieldIds.
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","getAllCustomFieldsData("+projectId+")");
    try
    {
      // The expand parameter asks for each issue type's field definitions, which carry the names,
      // schemas, allowed values and defaults used below.
      String jsonContent = restClient.get("issue/createmeta?projectIds="+projectId+"&expand=projects.issuetypes.fields");
      CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","JSON ALL CUSTOM FIELDS RETURNED = "+jsonContent);
      CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","getAllCustomFieldsData = "+jsonContent);
      if ( jsonContent == null || jsonContent.length() == 0 )
      {
        // failed because of invalid certificate ?
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
        return;
      }
      JSONObject jsonNode = new JSONObject( jsonContent );
      if (jsonNode != null)
      {
        CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","getting custom fields data...");
        
        Vector descriptors = new Vector();
        Hashtable descriptorsMap = new Hashtable();
        try
        {
          Vector doneCustomFields = new Vector();
          // Only the first project of the reply is read, and every one of its issue types is
          // scanned.
          JSONObject projectNode = jsonNode.getJSONArray("projects").getJSONObject( 0 );
          JSONArray issueTypesNode = projectNode.getJSONArray("issuetypes");
          for ( int i = 0; i < issueTypesNode.length(); i++ )
          {
            JSONObject issueTypeNode = issueTypesNode.getJSONObject(i); 
            JSONObject fieldsNode2 = issueTypeNode.getJSONObject("fields");

            Iterator it = fieldsNode2.keys();
            while ( it.hasNext() )
            {
              String originalCustomFieldId = (String)it.next();
              // Standard fields such as summary are skipped; only keys named customfield_<n> are
              // kept.
              if ( originalCustomFieldId.startsWith("customfield_") == false )
              {
                continue;
              }
              // The numeric suffix becomes the descriptor id; a non-numeric suffix throws and ends
              // the scan through the catch below.
              int customFieldId = Integer.parseInt(originalCustomFieldId.replace( "customfield_", ""));
              // A field shared by several issue types is described once, from the first issue type
              // that lists it.
              if (doneCustomFields.contains(customFieldId))
                continue;
              doneCustomFields.add(customFieldId);

              JSONObject customFieldNode = fieldsNode2.getJSONObject( originalCustomFieldId );
              String customFieldName = customFieldNode.getString("name");
              
              // get allowed values
              Vector allowedValues = null;
              try
              {
                // A field without allowedValues keeps null, which the form builders render as free
                // text instead of a choice list.
                JSONArray allowedValuesNode = customFieldNode.getJSONArray( "allowedValues" );
                if ( allowedValuesNode != null)
                { 
                  allowedValues = new Vector();
                  for ( int j = 0; j < allowedValuesNode.length(); j++ )
                  {
                    JSONObject allowedValueNode = allowedValuesNode.getJSONObject(j); // whatever the data type
                    try
                    {
                      // Entries without a "value" key are traced and left out of the list.
                      String allowedValue = allowedValueNode.getString( "value" );
                      allowedValues.add( allowedValue );
                    }
                    catch (Exception e)
                    {
                      e.printStackTrace();
                    }
                  }
                }
              }
              catch (Exception je)
              {
              }
              
              // get schema
              String customFieldValueType = null;
              try
              {
                JSONObject schemaNode = customFieldNode.getJSONObject( "schema" );
                String type = schemaNode.getString( "type" );
                // Only the listed schema types produce a descriptor; the value-reading code in the
                // form builders and the JSON builder branches on these same type names.
                if ( type.equals("string") || type.equals("date") || type.equals("datetime") || type.equals("option") || type.equals("option-with-child") ) 
                { 
                  customFieldValueType = type; 
                }
                else if ( type.equals("number") ) { customFieldValueType = type; }
                else if ( type.equals("boolean") ) { customFieldValueType = type; }
                else if ( type.equals("group") || type.equals("version") 
                       || type.equals("resolution") || type.equals("component") ) 
                { 
                  customFieldValueType = type; 
                }
              }
              catch (Exception je)
              {
                je.printStackTrace();
              }
              // A field with an unsupported or missing schema type is skipped entirely.
              if ( customFieldValueType == null ) continue; // unknown field
              
              // get default value
              String defaultValue = null;
              try
              {
                // A missing hasDefaultValue throws into the catch below, and the default stays
                // null.
                if ( customFieldNode.getBoolean( "hasDefaultValue" ) == true )
                {
                  if ( customFieldValueType.equals("string") )
                  {
                    try { defaultValue= ""+customFieldNode.getString("defaultValue"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("date") )
                  {
                    try { defaultValue = ""+customFieldNode.getString("defaultValue"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("datetime") )
                  {
                    try { defaultValue= ""+customFieldNode.getString("defaultValue"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("option") )
                  {
                    try { defaultValue = ""+customFieldNode.getJSONObject("defaultValue").getString("value"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("option-with-child") )
                  {
                    try { defaultValue = ""+customFieldNode.getJSONObject("defaultValue").getString("value"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("number") )
                  {
                    try { defaultValue = ""+customFieldNode.getInt("defaultValue"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("boolean") )
                  {
                    try { defaultValue = ""+customFieldNode.getBoolean("defaultValue"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("group") )
                  {
                    try { defaultValue = ""+customFieldNode.getJSONObject("defaultValue").getString("name"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("version") )
                  {
                    // Version and component defaults are tried three ways: an object's name, then
                    // the first array element's name, then the first array element itself. Each
                    // later attempt runs only while defaultValue is still null.
                    try { defaultValue = ""+customFieldNode.getJSONObject("defaultValue").getString("name"); } catch (Exception ee) {}
                    if ( defaultValue == null )
                    {
                      try { defaultValue = ""+customFieldNode.getJSONArray("defaultValue").getJSONObject(0).getString("name"); } catch (Exception ee) {}
                    }
                    if ( defaultValue == null )
                    {
                      try { defaultValue = ""+customFieldNode.getJSONArray("defaultValue").get(0); }
                      catch (Exception ee) { ee.printStackTrace(); }
                    }
                  }
                  if ( customFieldValueType.equals("resolution") )
                  {
                    try { defaultValue = ""+customFieldNode.getJSONObject("defaultValue").getString("name"); } 
                    catch (Exception ee) { ee.printStackTrace(); }
                  }
                  if ( customFieldValueType.equals("component") )
                  {
                    try { defaultValue = ""+customFieldNode.getJSONObject("defaultValue").getString("name"); } catch (Exception ee) {}
                    if ( defaultValue == null )
                    {
                      try { defaultValue = ""+customFieldNode.getJSONArray("defaultValue").getJSONObject(0).getString("name"); } catch (Exception ee) {}
                    }
                    if ( defaultValue == null )
                    {
                      try { defaultValue = ""+customFieldNode.getJSONArray("defaultValue").get(0); }
                      catch (Exception ee) { ee.printStackTrace(); }
                    }
                  }
                }
              }
              catch (Exception je)
              {
                je.printStackTrace();
              }
              
              CTraceUtils.trace((short)4,AppContext.logLevel,true,"[sql query eng ]  ","+ "+customFieldName);
              // The descriptor keeps the id, name, allowed values (or null), default (or null) and
              // type; this Vector is what the form and JSON builders iterate.
              descriptors.add( new CThirdPartyCustomFieldDescriptor( customFieldId, customFieldName, allowedValues, defaultValue, customFieldValueType ) );
              descriptorsMap.put( customFieldId, customFieldValueType );
            }
          }
        }
        catch (Exception e)
        {
          // A parse failure stops the scan but keeps the descriptors already built, and they are
          // still stored below.
          CTraceUtils.trace((short)2,AppContext.logLevel,true,"[sql query eng ]  ","couldn't parse custom field structure!");
        }
        
        // The list is stored even when empty, so the null checks elsewhere do not trigger another
        // load for this project.
        customFieldsByProject.put( projectId, descriptors );
      }
    }
    catch (Exception je)
    {
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while retrieving custom fields data...");
      je.printStackTrace();
    }
  }
  
  //--------------------------------------------------------------------------
  
  private String buildCustomFieldsForm( JSONObject fieldsNode, int projectId, boolean readOnly )
  {
    // Renders the issue's current custom field values with the cached descriptors and writes no
    // custom fields when the project has none cached.
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","getCustomFieldsForIssueDetailsForm("+projectId+","+readOnly+")");

    // Without a cached descriptor list for projectId no custom fields are written.
    Vector customFieldDescriptors = (Vector)customFieldsByProject.get(projectId);
    if ( customFieldDescriptors == null ) return "";
   
    // fill the custom fields
    StringBuffer xmlReturn = new StringBuffer();
      
    Iterator it = customFieldDescriptors.iterator();
    while (it.hasNext())
    {
      CThirdPartyCustomFieldDescriptor cfd = (CThirdPartyCustomFieldDescriptor)it.next();
      int customFieldId = cfd.customFieldId;
      String customFieldName = cfd.customFieldName;
      Vector customFieldAllowedValues = cfd.customFieldAllowedValues;
      String customFieldValueType = cfd.customFieldValueType;

      // get current value
      String customFieldCurrentValue = null;
      // Each type is read from customfield_<id> in its own shape, and any mismatch or absence
      // leaves the value null.
      if ( customFieldValueType.equals("string") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getString("customfield_" + customFieldId); } 
        catch (Exception ee) {}
      }
      if ( customFieldValueType.equals("date") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getString("customfield_" + customFieldId); } 
        catch (Exception ee) {}
      }
      if ( customFieldValueType.equals("datetime") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getString("customfield_" + customFieldId); } 
        catch (Exception ee) {}
      }
      if ( customFieldValueType.equals("option") ) // text value
      {
        try { customFieldCurrentValue = ""+fieldsNode.getJSONObject("customfield_" + customFieldId).getString("value"); } 
        catch (Exception ee) {}
      }
      if ( customFieldValueType.equals("option-with-child" ))// text value
      {
        try { customFieldCurrentValue = ""+fieldsNode.getJSONObject("customfield_" + customFieldId).getString("value"); } 
        catch (Exception ee) {} 
      }
      if ( customFieldValueType.equals("number") )
      {
        try { customFieldCurrentValue=""+fieldsNode.getInt("customfield_" + customFieldId); } 
        catch (Exception ee) {}
      }
      if ( customFieldValueType.equals("boolean") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getBoolean("customfield_" + customFieldId); } 
        catch (Exception ee) {}
      }
      if ( customFieldValueType.equals("group") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getJSONObject("customfield_" + customFieldId).getString("name"); } 
        catch (Exception ee) {}
      }
      // Version and component values use the same three-step fallback as their defaults in
      // loadCustomFields.
      if ( customFieldValueType.equals("version") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getJSONObject("customfield_" + customFieldId).getString("name"); } 
        catch (Exception ee) {}
        if ( customFieldCurrentValue == null )
        {
          try { customFieldCurrentValue = ""+fieldsNode.getJSONArray("customfield_" + customFieldId).getJSONObject(0).getString("name"); } 
          catch (Exception ee) {}
        }
        if ( customFieldCurrentValue == null )
        {
          try { customFieldCurrentValue = ""+fieldsNode.getJSONArray("customfield_" + customFieldId).get(0); } 
          catch (Exception ee) {}
        }
      }
      if ( customFieldValueType.equals("resolution") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getJSONObject("customfield_" + customFieldId).getString("name"); } 
        catch (Exception ee) {}
      }
      if ( customFieldValueType.equals("component") )
      {
        try { customFieldCurrentValue = ""+fieldsNode.getJSONObject("customfield_" + customFieldId).getString("name"); } 
        catch (Exception ee) {}
        if ( customFieldCurrentValue == null )
        {
          try { customFieldCurrentValue = ""+fieldsNode.getJSONArray("customfield_" + customFieldId).getJSONObject(0).getString("name"); } 
          catch (Exception ee) {}
        }
        if ( customFieldCurrentValue == null )
        {
          try { customFieldCurrentValue = ""+fieldsNode.getJSONArray("customfield_" + customFieldId).get(0); } 
          catch (Exception ee) {}
        }
      }
      // A value that could not be read is shown as empty text.
      if ( customFieldCurrentValue == null )
      {
        customFieldCurrentValue = "";
      }
      
      // Numbers become integer items and booleans become boolean items. Every other type becomes a
      // string item, or a string_choice item when allowed values exist.
      if ( customFieldValueType.equals("number") )
      {
        xmlReturn.append( "<formItem type=\"integer\"            id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + CTextUtils.escapeAttributeString(customFieldCurrentValue) + "\" readOnly=\"" + (readOnly?"true":"false") + "\"/>");
      }
      else if ( customFieldValueType.equals("boolean") )
      {
        xmlReturn.append( "<formItem type=\"boolean\"            id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + CTextUtils.escapeAttributeString(customFieldCurrentValue) + "\" readOnly=\"" + (readOnly?"true":"false") + "\"/>");
      }
      else // other types handled as string
      {
        if ( customFieldAllowedValues == null || customFieldAllowedValues.size() == 0 )
        {
          xmlReturn.append( "<formItem type=\"string\"         id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + CTextUtils.escapeAttributeString(customFieldCurrentValue) + "\" readOnly=\"" + (readOnly?"true":"false") + "\"/>");
        }
        else
        {
          xmlReturn.append( "<formItem type=\"string_choice\"  id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + CTextUtils.escapeAttributeString(customFieldCurrentValue) + "\" readOnly=\"" + (readOnly?"true":"false") + "\">");
          Iterator it2 = customFieldAllowedValues.iterator();
          while (it2.hasNext())
          {
            String customFieldAllowedValue = (String)it2.next();
            xmlReturn.append("<choice value=\"" + CTextUtils.escapeAttributeString(customFieldAllowedValue) + "\"/>");
          }
          xmlReturn.append( "</formItem>");
        }
      }
    }
    
    return xmlReturn.toString();
  }

  //--------------------------------------------------------------------------
  
  private String buildCreateCustomFieldsForm( int projectId, boolean readOnly )
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","getCustomFieldsForCreateIssueForm("+projectId+","+readOnly+")");

    // Unlike the read form, the create form loads the descriptors itself when the project has none
    // cached.
    Vector customFieldDescriptors = (Vector)customFieldsByProject.get(projectId);
    if ( customFieldDescriptors == null )
    {
      loadCustomFields( projectId );
      customFieldDescriptors = (Vector)customFieldsByProject.get(projectId);
      // Still missing after a load attempt means the metadata request failed, so no custom fields
      // are written.
      if ( customFieldDescriptors == null ) return "";
    }
    
    // fill the custom fields
    StringBuffer xmlReturn = new StringBuffer();

    Iterator it = customFieldDescriptors.iterator();
    while (it.hasNext())
    {
      CThirdPartyCustomFieldDescriptor cfd = (CThirdPartyCustomFieldDescriptor)it.next();
      int customFieldId = cfd.customFieldId;
      String customFieldName = cfd.customFieldName;
      Vector customFieldAllowedValues = cfd.customFieldAllowedValues;
      // A null default is written as an empty value in each branch below.
      String customFieldCurrentValue = cfd.customFieldDefaultValue; // the default value is considered as current here
      String customFieldValueType = cfd.customFieldValueType;

      if ( customFieldValueType.equals("number") )
      {
        xmlReturn.append( "<formItem type=\"integer\"            id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + (customFieldCurrentValue != null ? CTextUtils.escapeAttributeString(customFieldCurrentValue) : "") + "\" readOnly=\"" + (readOnly?"true":"false") + "\"/>");
      }
      else if ( customFieldValueType.equals("boolean") )
      {
        xmlReturn.append( "<formItem type=\"boolean\"            id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + (customFieldCurrentValue != null ? CTextUtils.escapeAttributeString(customFieldCurrentValue) : "") + "\" readOnly=\"" + (readOnly?"true":"false") + "\"/>");
      }
      else // other types handled as string
      {
        if ( customFieldAllowedValues == null || customFieldAllowedValues.size() == 0 )
        {
          xmlReturn.append( "<formItem type=\"string\"         id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + (customFieldCurrentValue != null ? CTextUtils.escapeAttributeString(customFieldCurrentValue) : "") + "\" readOnly=\"" + (readOnly?"true":"false") + "\"/>");
        }
        else
        {
          xmlReturn.append( "<formItem type=\"string_choice\"  id=\"" + customFieldId + "\"  name=\"" + CTextUtils.escapeAttributeString(customFieldName) + "\" value=\"" + (customFieldCurrentValue != null ? CTextUtils.escapeAttributeString(customFieldCurrentValue) : "") + "\" readOnly=\"" + (readOnly?"true":"false") + "\">");
          Iterator it2 = customFieldAllowedValues.iterator();
          while (it2.hasNext())
          {
            String customFieldAllowedValue = (String)it2.next();
            xmlReturn.append("<choice value=\"" + CTextUtils.escapeAttributeString(customFieldAllowedValue) + "\"/>");
          }
          xmlReturn.append( "</formItem>");
        }
      }
    }
    
    return xmlReturn.toString();
  }

  //--------------------------------------------------------------------------
  
  private String buildCustomFieldsJson(int projectId, JSONObject xmlDoc)
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","getCustomFieldsForCreateIssueJsonBody()");

    StringBuffer sbJson = new StringBuffer();
    
    // This method never loads descriptors; it relies on getEmptyFormXml or an earlier search
    // having cached them for projectId.
    Vector customFieldDescriptors = (Vector)customFieldsByProject.get(projectId);
    
    if (xmlDoc == null || customFieldDescriptors == null) 
    {
      return sbJson.toString();
    }
    Iterator it = customFieldDescriptors.iterator();
    while (it.hasNext())
    {
    	CThirdPartyCustomFieldDescriptor cfd = (CThirdPartyCustomFieldDescriptor)it.next();
    	int customFieldId = cfd.customFieldId;
    	String customFieldName = cfd.customFieldName;
    	Vector customFieldAllowedValues = cfd.customFieldAllowedValues;
    	String customFieldValueType = cfd.customFieldValueType;

      // <form> node
      try
      {
        // The parsed content must hold a "form" object with a "formItem" array whose entries carry
        // an "id" and a "value".
        JSONObject nodesNode = xmlDoc.getJSONObject("form");
        if (nodesNode == null) return sbJson.toString();
        
        JSONArray nodes = nodesNode.getJSONArray("formItem");
        for (int f = 0; f < nodes.length(); f++)
        {
          JSONObject formItemNode = nodes.getJSONObject(f);
          // Only the form item whose id equals the custom field id is used.
          if (customFieldId != formItemNode.getInt("id")) continue;
          
          if ( customFieldValueType.equals("string") )
          {
            String nodeValue = formItemNode.getString("value");
            // Blank text values are left out, so the server applies its own default for that
            // field.
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
          }
          else if ( customFieldValueType.equals("date") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
          }
          else if ( customFieldValueType.equals("datetime") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
          }
          else if ( customFieldValueType.equals("option") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            // Option values are sent as objects. Example: field 10030 with "Red" gives
            // ,"customfield_10030": { "value": "Red" }.
            sbJson.append("      \"customfield_" + customFieldId + "\": {");
            sbJson.append("        \"value\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
            sbJson.append("      }");
          }
          else if ( customFieldValueType.equals("option-with-child") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": {");
            sbJson.append("        \"value\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
            sbJson.append("      }");
          }
          else if ( customFieldValueType.equals("number") )
          {
            // Numbers and booleans are written unquoted and are never skipped as blank.
            int customFieldValue =  formItemNode.getInt("value");
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": " + customFieldValue + "");
          }
          else if ( customFieldValueType.equals("boolean") )
          {
            boolean customFieldValue = formItemNode.getBoolean("value");
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": " + customFieldValue + "");
          }
          else if ( customFieldValueType.equals("group") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": {");
            // Group, version, resolution and component values are sent as objects keyed by "name".
            sbJson.append("        \"name\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
            sbJson.append("      }");
          }
          else if ( customFieldValueType.equals("version") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": {");
            sbJson.append("        \"name\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
            sbJson.append("      }");
          }
          else if ( customFieldValueType.equals("resolution") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": {");
            sbJson.append("        \"name\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
            sbJson.append("      }");
          }
          else if ( customFieldValueType.equals("component") )
          {
            String nodeValue = formItemNode.getString("value");
            if (nodeValue == null || nodeValue.trim().length() <= 0) continue;
            sbJson.append("      ,");
            sbJson.append("      \"customfield_" + customFieldId + "\": {");
            sbJson.append("        \"name\": \"" + CTextUtils.escapeJsonValue(nodeValue) + "\"");
            sbJson.append("      }");
          }
        }
      }
      catch ( Exception e )
      {
        // A failure for one descriptor is printed and the loop moves on, so the other custom
        // fields are still added.
        e.printStackTrace();
      }          
    }
    
    return sbJson.toString();
  }

}
