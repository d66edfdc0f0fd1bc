/*
 * queryIssuesByProject pages through search results into a Hashtable keyed by issue id. hasAccess
 * asks for at most two issues changed since the last job run, to decide whether a refresh is
 * needed. Both use inherited state (restClient, customFieldIds, customFieldsByProject,
 * issueInfoById, issueTypeFilterQuery) and inherited helpers. Every failure is logged and ends
 * with the issues gathered so far or with false, never with an exception.
 */
package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jira 6.4+ as a requirement connector: the same as the Jira 11+ engine, except that requirements
 * are searched with the REST v2 "GET search" (startAt/maxResults pages, read until an empty page).
 */
public class JiraRest64Requirements extends JiraRequirementEngine
{
  public JiraRest64Requirements(int connectorIndex)
  {
    super(connectorIndex);
  }

  public JiraRest64Requirements( int connectorNr, String url, String username, String password, String filterProjectNames,
                                 String filterStatusNames, String filterIssueTypeNames, String extraJql, String customFields)
  {
    super(connectorNr, url, username, password, filterProjectNames, filterStatusNames, filterIssueTypeNames, extraJql, customFields);
  }

  /**
   * Synchronized, so calls on one engine run one at a time over its shared caches.
   */
  @Override
  public synchronized Hashtable queryIssuesByProject(HttpSession session, String projectIdStr)
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","Retrieving/refreshing all JIRA issues in project id "+projectIdStr+"...");
    Hashtable allIssuesPerProjectId = new Hashtable();
    // The fields list limits each answer to what readIssue needs. Custom field ids are added with
    // their quotes removed, and names are expanded only when there is at least one custom field.
    String criteria = "search?jql=" + CTextUtils.escapeURIString(buildSearchJql(session, projectIdStr))
      + "&fields=id,key,summary,description,status,priority,creator,assignee,issuetype" + buildCustomFieldsList(customFieldIds).replace("\"", "")
      + (customFieldIds != null && customFieldIds.size() > 0 ? "&expand=names" : "");
    // Advances by the count actually returned, not by 100: a server that caps pages at 50 is asked
    // for offsets 0, 50, 100 and so on until a page comes back empty.
    int startAt = 0;
    while (true)
    {
      try
      {
        String jsonContent = restClient.get(criteria + "&startAt=" + startAt + "&maxResults=100");
        // A null answer (send failed or non-2xx) or an empty one returns the pages already read.
        if ( jsonContent == null || jsonContent.length() == 0 )
        {
          CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","null returned data (i.e. due to invalid certificates?)");
          return allIssuesPerProjectId;
        }
        JSONArray issuesArrayNode = new JSONObject(jsonContent).getJSONArray("issues");
        // A non-numeric projectIdStr throws here and is caught below, giving back what was
        // gathered.
        int projectId = Integer.parseInt(projectIdStr);
        // Custom field definitions are loaded once per project, before any issue that may use them
        // is read.
        if (customFieldsByProject.get( projectId ) == null)
          loadCustomFields( projectId );
        // An empty page is the only normal end of the loop.
        if (issuesArrayNode.length() == 0)
          return allIssuesPerProjectId;
        for (int i = 0; i < issuesArrayNode.length(); i++)
        {
          IssueRecord issue = readIssue((JSONObject)issuesArrayNode.get(i), projectIdStr);
          // An id that comes back twice keeps the later record.
          allIssuesPerProjectId.put( issue.id, issue );
        }
        startAt += issuesArrayNode.length();
      }
      catch (Exception je)
      {
        CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while retrieving requirements (startAt="+startAt+")...");
        je.printStackTrace();
        // A parse or read error ends paging, keeping the issues already stored.
        return allIssuesPerProjectId;
      }
    }
  }

  @Override
  public boolean hasAccess(HttpSession session, long lastExecutionTimeOfJobMillis)
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[sql query eng ]  ","changesOccurredSince_API("+CCalendarUtils.millisTimeUTCToDateString(lastExecutionTimeOfJobMillis)+")");
    String overwrittenFilterIssueType = this.issueTypeFilterQuery;
    // A non-blank session attribute, ";"-separated, replaces the engine's issue type filter for
    // this check only.
    if (session != null && (String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" ) != null && ((String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" )).trim().length() > 0)
      overwrittenFilterIssueType = buildIssueTypeFilter( CConversionUtils.delimitedStringToStringVector( (String)session.getAttribute( "thirdparty.requirement.filter.issuetypes" ), ";" ) );
    // Projects are fetched only when the cache is empty. A null result means no access, while an
    // empty one gives an empty IN list.
    if ( issueInfoById == null || issueInfoById.size() == 0 ) issueInfoById = fetchProjects();
    if ( issueInfoById == null ) return false;
    Vector projects = new Vector();
    for (Iterator it = issueInfoById.values().iterator(); it.hasNext();)
      projects.add( ((ProjectInfo)it.next()).key );
    // Whole minutes since the last run, plus one: 150000 ms gives 2 + 1 = 3, so the query reads
    // "created >= -3m OR updated >= -3m" and the truncated seconds are still covered.
    long timeInMinutes=(CCalendarUtils.getCurrentTimeMillis()-lastExecutionTimeOfJobMillis)/1000/60+1;
    String jql = "project IN (" + CConversionUtils.vectorToDelimitedString(projects) + ") AND (created >= -" + timeInMinutes + "m OR updated >= -" + timeInMinutes + "m) " + overwrittenFilterIssueType;
    try
    {
      // maxResults=2, since only whether any issue matches is needed.
      String jsonContent = restClient.get( "search?jql=" + CTextUtils.escapeURIString(jql) + "&startAt=0&maxResults=2" );
      return jsonContent != null && jsonContent.length() > 0 && new JSONObject( jsonContent ).getJSONArray("issues").length() > 0;
    }
    catch (Exception je)
    {
      CTraceUtils.trace((short)1,AppContext.logLevel,true,"[sql query eng ]  ","Error while retrieving requirements (first page only)...");
      return false;
    }
  }
}
