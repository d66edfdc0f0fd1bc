/*
 * Reads tickets from a Trac server over XML-RPC through a ticket proxy and groups them into
 * projects by milestone, for display as a defect tree, project lists, forms and defect
 * descriptors. The constructor turns the ";" filters into a query fragment and builds the client
 * and proxy. refreshIssues(session, includeClosed) rebuilds the shared caches: projectIds maps an
 * Integer project number to its ProjectInfo, and issuesByProject maps the string form of that
 * number to a table of IssueRecords keyed by ticket id. The other methods read these caches, and
 * several of them refresh first. Project numbers follow the order in which milestones first appear
 * in the query result, so they can change between refreshes.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xstudio.sql.external_bugtracking.trac_0_11_x.dynamic_proxy.ticket;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 *  Issue engine reading tickets from a TRAC server through XML-RPC.
 *  Milestones are used as projects.
 */
public class TracQueryEngine extends AbstractIssueReport
{
  /**
   * config, client, proxyFactory and ticketProxy stay null when setup fails; the methods that
   * query Trac check ticketProxy first.
   */
  private XmlRpcClientConfigImpl config;
  private XmlRpcClient client;
  private XmlRpcProxyFactory proxyFactory;
  private ticket ticketProxy;
  /**
   * Query fragments such as "&milestone=M1|M2", or empty when no filter is set; refreshIssues
   * appends them after "max=0".
   */
  private final String milestoneFilter;
  private final String statusFilter;
  private final String issueTypeFilter;

  /**
   * Reads the settings of connector refreshCount. In the login-credentials authentication mode,
   * the logged-in user name and password are used when they are non-null and per-user third-party
   * settings are disabled or carry a blank or null user name. Otherwise the connector's configured
   * user name and password are used.
   */
  public TracQueryEngine(int refreshCount)
  {
    this(
      refreshCount,
      /*URL*/
      AppContext.bugTrackingPropsAlt.urlXmlRpcServer[refreshCount],
      /*USERNAME*/
      (
        !AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals(
          "User's login credentials (XStudio or LDAP/Active Directory)"
        )?
        AppContext.bugTrackingPropsAlt.username[refreshCount]:
        (
          AppContext.loginUsername!=null && (
            !AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount] ||
            AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount]==null ||
            AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length()<=0
          )?
            AppContext.loginUsername:
            AppContext.bugTrackingPropsAlt.username[refreshCount]

        )
      ),
      /*PASSWORD*/
      (
        !AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals(
          "User's login credentials (XStudio or LDAP/Active Directory)"
        )?
        AppContext.bugTrackingPropsAlt.getPassword(refreshCount):
        (
          AppContext.loginPassword!=null && (
            !AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount] ||
            AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount]==null ||
            AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length()<=0
          )?
            AppContext.loginPassword:
            AppContext.bugTrackingPropsAlt.getPassword(refreshCount)
        )
      ),
      /*PROJECTS*/
      AppContext.bugTrackingPropsAlt.filterProjects[refreshCount],
      /*STATUS*/
      AppContext.bugTrackingPropsAlt.filterStatus[refreshCount],
      /*ISSUE TYPE*/
      AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount]

    );
  }

  /**
   *  Constructor for the TracQueryEngine object
   *
   * @param  refreshCount         index of the bug-tracking connector
   * @param  url                  XML-RPC server URL
   * @param  username             basic authentication user name
   * @param  password             basic authentication password
   * @param  filterProjectsString ";"-separated milestones
   * @param  filterStatusString   ";"-separated statuses
   * @param  filterIssueTypes     ";"-separated issue types
   */
  public TracQueryEngine(
      int refreshCount, String url, String username, String password,
      String filterProjectsString, String filterStatusString,
      String filterIssueTypes
  )
  {
    super();

    CTraceUtils.trace(
      (short) 3,
      AppContext.logLevel,
      true,
      "[sql query eng ]  ",
      "instantiate the TRAC engine "+url+"..."
    );

    // The base-class index is kept for the URL pattern lookups in getSessionValue and
    // getDefectDescriptor. In the filters below, ";" becomes Trac's "|" alternative, e.g. "M1;M2"
    // gives "&milestone=M1|M2". A blank string adds nothing, and a null string throws
    // NullPointerException.
    this.refreshCount = refreshCount;

    /*filterProjects=*/
    milestoneFilter = filterProjectsString.trim().equals("")?"":
      "&milestone="+filterProjectsString.replaceAll(";","|");

    /*filterStatus=*/
    statusFilter = filterStatusString.trim().equals("")?"":
      "&status="+filterStatusString.replaceAll(";","|");

    /*filterIssueTypes=*/
    issueTypeFilter = filterIssueTypes.trim().equals("")?"":
      "&type="+filterIssueTypes.replaceAll(";","|");

    // The fields are reset so that a failed setup leaves ticketProxy null, which the query methods
    // treat as having no connection.
    config = null;
    client = null;
    proxyFactory = null;
    ticketProxy = null;

    try
    {
      config = new XmlRpcClientConfigImpl();
      // A malformed URL throws here, so the client and proxy are never created.
      config.setServerURL( new URL( url ) );
      config.setBasicUserName( username );
      config.setBasicPassword( password );

      config.setEncoding( "UTF-8" );
      config.setConnectionTimeout( 30000 );    // 30 seconds
      config.setReplyTimeout( 300000 );        // 5 minutes

      client = new XmlRpcClient();
      client.setConfig( config );

      proxyFactory = new XmlRpcProxyFactory( client );
      // Creates the proxy whose query and get calls reach the server.
      ticketProxy = (ticket) proxyFactory.newInstance( ticket.class );

    }
    catch( MalformedURLException e )
    {
      // Setup errors are only printed; the engine is still returned, with a null proxy.
      e.printStackTrace();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

  }





  /**
   *  Checks that at least one project can be retrieved from the server
   *
   * @return    the check status
   */
  public short checkConnection()
  {
    try
    {
      // Rebuilds both caches. A null proxy or a failed query leaves them empty, and this counts as
      // a failure below.
      refreshIssues();


      // A server that answers but matches no ticket also yields no project, and so gives a
      // warning.
      if(projectIds==null || projectIds.size()==0)
      {
        DatabaseSetup.reportConfigError(
          AppContext.localization.getTerm(
            "error.title.Sql_error"
          ),
          AppContext.localization.getTerm(
            "error.content._Invalid_connection"
          ),
          AppContext.localization.getTerm(
            "error.resolution.Check_your_connection_settings"
          )
        );

        return( DatabaseSetup.STATUS_WARNING );
      }
    }
    catch( Throwable e )
    {
      // Errors thrown during the refresh end up here, e.g. a failing ticketProxy.get for one
      // ticket, and report the same warning.
      e.printStackTrace();
      DatabaseSetup.reportConfigError(
        AppContext.localization.getTerm(
          "error.title.Sql_error"
        ),
        AppContext.localization.getTerm(
          "error.content._Invalid_connection"
        ),
        AppContext.localization.getTerm(
          "error.resolution.Check_your_connection_settings"
        )
      );

      return( DatabaseSetup.STATUS_WARNING );

    }
    return( DatabaseSetup.STATUS_OK );
  }

  /**
   *  Write the defect tree in JSON format:
   *  Use a CDefectDescriptor to populate the description (cf defect view tooltip)
   *
   * @param  sessionAl      current session
   * @param  cIndex         connector index
   * @param  cId            connector id
   * @param  folderName     NA
   * @param  writer         output buffer
   * @param  defectDescMap  test ids per defect id
   */
  @Override
  public synchronized void writeReport(
          HttpSession sessionAl,
          int cIndex,
          short cId,
          String folderName,
          StringBuffer writer,
          HashMap defectDescMap
  )
  {

    CTraceUtils.trace(
      (short) 3,
      AppContext.logLevel,
      true,
      "[sql query eng ]  ",
      "getting defect tree (API)..."
    );

    // The base field ready is set to true and then passed as includeClosedIssues, so closed
    // tickets are part of the tree.
    ready = true;
    Vector connectorFolderAccessRights
      = AuthSessionUtils.getDefectFolderAccessRights(
        sessionAl, cIndex
      );

    CTraceUtils.trace(
            (short) 3,
            AppContext.logLevel,
            true,
            "[thread utils  ]  ",
            "["+ApiResponses.getSessionLabel(sessionAl)+"] "+
            "connectorFolderAccessRights="+
            connectorFolderAccessRights
    );

    // With no proxy, nothing is appended and writer is left unchanged.
    if(ticketProxy!=null)
    {
      // Reloads every ticket on each call, so project numbers match the current query result.
      refreshIssues(
        sessionAl,
        ready
      );




      // Becomes true after the first project object, so each later project is preceded by a comma.
      boolean firstProject = false;

      if( projectIds!=null && projectIds.size()>0 )
      {
        // Projects are written in the order that CUtils.sortMapByValue gives their ProjectInfo
        // values. The keys are the Integer project numbers.
        for( Map.Entry entry1 : (Set<Map.Entry>) CUtils.sortMapByValue( projectIds ).entrySet() )
        {
          int projectId   = (Integer) entry1.getKey();
          ProjectInfo projectInfo  = (ProjectInfo) entry1.getValue();

          // Skip the projects the current user may not access
          // (no access list means no restriction)
          if( connectorFolderAccessRights!=null &&
             ! connectorFolderAccessRights.contains(projectId)
          )continue;


          String nameProjectInfo = projectInfo.name;

          // A name holding "&" or "=" is written as an empty folder whose name ends with a skipped
          // note, e.g. "A&B" gives the note "<skipped: invalid char & in name>". None of its
          // tickets are written.
          String detectedInvalidChars = "";
          if( nameProjectInfo.indexOf( "&" )>=0 )detectedInvalidChars += " &";
          if( nameProjectInfo.indexOf( "=" )>=0 )detectedInvalidChars += " =";
          if( detectedInvalidChars.length()>0 )
          {
            if( firstProject )writer.append( "," );
            else firstProject = true;

            writer.append( "{\"type\":\"fl\"," );
            writer.append( "\"cId\":"+cId+"," );
            writer.append( "\"cIndex\":"+cIndex+"," );

            writer.append( "\"id\":"+projectId+"," );
            // The name is HTML-escaped, then cleaned of forbidden characters, then the note is
            // added, and the result is JSON-escaped.
            writer.append( "\"name\":\""+ CTextUtils.escapeJsonValue( CTextUtils.replaceForbiddenCharacters( ConnectionRecovery.escapeHtml( nameProjectInfo ) )+"<skipped: invalid char"+
                          detectedInvalidChars+" in name>" )+"\"," );
            writer.append( "\"childs\":[]" );
            writer.append( "}" );
          }
          else
          {
            if( firstProject )writer.append( "," );
            else firstProject = true;


            writer.append( "{\"type\":\"fl\"," );
            writer.append( "\"cId\":"+cId+"," );
            writer.append( "\"cIndex\":"+cIndex+"," );
            writer.append( "\"id\":"+projectId+"," );
            writer.append( "\"name\":\""+ CTextUtils.escapeJsonValue( CTextUtils.replaceForbiddenCharacters( ConnectionRecovery.escapeHtml( nameProjectInfo  ) )  )+"\"," );
            writer.append( "\"childs\":[" );

            // refreshIssues creates every project's table together with its ProjectInfo, so this
            // lookup finds a table after the refresh above.
            Hashtable issuesForCrtProject = (Hashtable) issuesByProject.get( ""+projectId );
            {
              // The ticket ids are Integer keys, so sorting them numerically lets the backward
              // loop emit them from the highest id to the lowest.
              Integer[] projectIssueIdsArray=(Integer[])issuesForCrtProject.keySet().toArray(new Integer[0]);
              Arrays.sort(projectIssueIdsArray);

              // newest issues first
              for(int k=projectIssueIdsArray.length-1;k>=0;k--)
              {
                IssueRecord issueRecord = (IssueRecord) issuesForCrtProject.get(projectIssueIdsArray[k]);

                // Looked up by the numeric ticket id. A missing entry writes an empty test list,
                // "T":[].
                CIdArrayDescriptor crtDefectDescriptor = (CIdArrayDescriptor)defectDescMap.get(issueRecord.id);
                String tableIds;
                if(crtDefectDescriptor==null)tableIds = "[]";
                else tableIds = crtDefectDescriptor.idArray.toString();

                // Each ticket becomes a "d" object with nbD 1. id and key both carry the ticket
                // number, and only the name and the *Str labels are JSON-escaped.
                writer.append( "{\"type\":\"d\",\"cId\":"+cId+",\"cIndex\":"+cIndex+",\"id\":"+issueRecord.id+",\"key\":\""+issueRecord.id+"\",\"name\":\""+ CTextUtils.escapeJsonValue( ConnectionRecovery.escapeHtml( issueRecord.name )  )+
                "\",\"status\":\""+issueRecord.status+"\",\"statusStr\":\""+CTextUtils.escapeJsonValue( issueRecord.statusName )+
                "\",\"severity\":\""+issueRecord.severity+"\",\"severityStr\":\""+CTextUtils.escapeJsonValue( issueRecord.severityName  )  +
                "\",\"priority\":\""+issueRecord.priority+"\",\"priorityStr\":\""+CTextUtils.escapeJsonValue( issueRecord.priorityName  )  +"\",\"nbD\":1,\"T\":"+tableIds+"}" );

                // Commas go only between tickets; k>0 skips one after the last ticket written.
                if(k>0)writer.append( "," );
              }
            }

            // Removes any trailing comma so that the childs array closes cleanly.
            if( writer.charAt(writer.length()-1)==',' )
            {
              writer.deleteCharAt(writer.length()-1);
            }

            writer.append( "]}" );

          }

        }
      }

    }
  }

  /**
   *  get all issues related to project
   *
   * @param  projectName project name
   * @return             the issues of the project
   */
  @Override
  public synchronized Hashtable getIssuesForProject(
      String projectName
  )
  {
    // Passes a null session, so the lookup starts with a full refresh that includes closed
    // tickets.
    return fetchIssues((HttpSession) null,projectName);
  }

  /**
   *  get all issues related to project
   *
   * @param  projectName project name
   * @param sessionAl    current session
   * @return             the issues of the project
   */
  @Override
  public Hashtable fetchIssues(
      HttpSession sessionAl,
      String projectName
  )
  {
    // Reloads every ticket from the server before each lookup.
    refreshWithSession(sessionAl);

    // An unknown name gives -1. No table is stored under "-1", so the method returns null.
    int projectId = findProjectId( projectName );

    return (Hashtable) issuesByProject.get( ""+projectId );
  }

  /**
   *  (re)populates the projects and their issues
   */
  @Override
  public void refreshIssues()
  {
    // Includes closed tickets.
    refreshWithSession( (HttpSession)null );
  }

  /**
   *  (re)populates the projects and their issues
   */
  public void refreshWithSession(HttpSession sessionAl)
  {
    // Closed tickets are always included on this path.
    refreshIssues(
      sessionAl,
      true
    );

  }

  /**
   *  (re)populates the projects and their issues
   */
  public synchronized void refreshIssues(
    HttpSession sessionAl,
    boolean includeClosedIssues
  )
  {
    CTraceUtils.trace(
      (short) 4,
      AppContext.logLevel,
      true,
      "[sql query eng ]  ",
      "-------------------------------------------------------"
    );

    CTraceUtils.trace(
      (short) 4,
      AppContext.logLevel,
      true,
      "[sql query eng ]  ",
      "Retrieving/refreshing all trac issues..."
    );

    CTraceUtils.trace(
      (short) 4,
      AppContext.logLevel,
      true,
      "[sql query eng ]  ",
      "-------------------------------------------------------"
    );

    // New tables replace the shared caches before the query, so a failed query leaves both empty
    // rather than holding old data.
    projectIds = new Hashtable();
    issuesByProject = new Hashtable();

    // nbKeys numbers milestones 1, 2, ... in the order they are first met, and keyValues2nbs maps
    // each milestone to its number.
    int nbKeys=0;
    Vector allKeyValues = new Vector();
    Hashtable keyValues2nbs = new Hashtable();

    StringBuffer issuesSearchQuery;

    {
      // "max=0" returns all the matching tickets
      issuesSearchQuery =
          new StringBuffer(
            "max=0"+milestoneFilter+statusFilter+issueTypeFilter
          );
    }

    // Without a proxy, the caches stay empty.
    if(ticketProxy!=null)
    {
      Vector tickets=null;
      try
      {
        tickets = ticketProxy.query( issuesSearchQuery.toString() );
      }
      catch( Exception e )
      {
        // On a failed query, the trace is printed and the method returns with empty caches.
        e.printStackTrace();
        return;
      }

      int projectId=0;

      // Each ticket id costs one more server call through ticketProxy.get.
      for(int i=0;i<tickets.size();i++)
      {
        int ticketId = (Integer)tickets.get(i);

        Vector ticketContent = ticketProxy.get(ticketId);
        // index 3 holds the ticket attributes
        HashMap ticket = (HashMap)ticketContent.get(3);
        String milestone=(String)ticket.get("milestone");
        // Tickets with no milestone or an empty one share the project "[no milestone]".
        if(milestone==null || milestone.length()==0)milestone="[no milestone]";

        // For example, milestones M1, M2, M1 give M1 → 1 and M2 → 2, with tables "1" and "2".
        // issuesByProject is keyed by the String form of the number, and projectIds by the
        // Integer.
        if(!allKeyValues.contains(milestone))
        {
          nbKeys++;
          allKeyValues.add(milestone);
          keyValues2nbs.put(milestone,nbKeys);
          projectIds.put( nbKeys, new ProjectInfo(milestone, milestone, nbKeys) );
          {
            issuesByProject.put(""+nbKeys,new Hashtable());
          }
        }

        // A milestone is registered before the closed check, so a milestone whose tickets are all
        // skipped still appears as an empty project. A null status throws NullPointerException.
        String status=(String)ticket.get("status");

        if(!status.equalsIgnoreCase("closed") || includeClosedIssues)
        {
          projectId = (Integer)keyValues2nbs.get(milestone);
          {
            // Severity is fixed to "-" with getMediumWeight("-"). The priority text comes from the
            // ticket and is weighted by getHighWeight, which throws on a null priority.
            IssueRecord issueRecord= new IssueRecord(
              ""+ticketId,
              ticketId,
              (String)ticket.get("summary"),
              (String)ticket.get("description"),
              (String)ticket.get("reporter"),
              (String)ticket.get("owner"),
              getStatusWeight(status),
              status,

              getMediumWeight("-" ),
              "-",

              getHighWeight((String)ticket.get("priority")),
              (String)ticket.get("priority"),

              "-",
              milestone
            );

            Hashtable v=(Hashtable)issuesByProject.get( ""+projectId );
            // Keyed by the Integer ticket id, so a repeated id replaces the earlier record.
            v.put(ticketId,issueRecord);
          }
        }
      }
    }
  }

  @Override
  public synchronized String getIssueTitle(int issueId)
  {
    // Loads the caches only when they are empty; otherwise it answers from the last refresh.
    if(issuesByProject==null || issuesByProject.size()==0)refreshIssues();

    Enumeration e = projectIds.keys();
    Hashtable v;
    while(e.hasMoreElements())
    {
      // Scans each project table in turn and returns the key of the first record stored under
      // issueId, or "not found" when no table holds it.
      int projectId = (Integer) e.nextElement();
      v=(Hashtable)issuesByProject.get( ""+projectId );
      if(v.containsKey(issueId))
      {
        IssueRecord issue = (IssueRecord)v.get(issueId);
        return issue!=null?issue.key:"";
      }
    }
    return "not found";
  }

  /**
   *  Lists the projects in XML format
   *
   * @return    the XML list of projects
   */
  @Override
  public String getTitle()
  {
    StringBuffer json = new StringBuffer();

    json.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>" );

    // Refreshes on every call, so the list reflects the current query result.
    refreshIssues();


    Enumeration e = projectIds.keys();
    while(e.hasMoreElements())
    {
      int projectId = (Integer) e.nextElement();
      // The int id autoboxes to the Integer key. The name is the ProjectInfo's toString value,
      // escaped for the attribute.
      json.append( "<project id=\""+projectId+"\" name=\""+ CTextUtils.escapeAttributeString(projectIds.get(projectId).toString())+"\"/>" );
    }
    json.append( "</list>" );

    return json.toString();
  }

  /**
   *  Returns the projects by id
   *
   * @return    the projects by id
   */
  @Override
  public Hashtable getProjectIssues()
  {
    // Returns the cache table itself. The next refresh assigns a new table, so a reference held by
    // a caller keeps the old content.
    return projectIds;
  }

  /**
   *  Return the details of an issue as an XML form
   *
   * @param issueId   issue id
   * @param sessionAl current session
   * @return the XML form
   */
  @Override
  public String getSessionValue(
      HttpSession sessionAl,
      String issueId
  )
  {
    StringBuffer html = new StringBuffer();

    // Without a proxy, an empty form is returned.
    if(ticketProxy==null)return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form></form>";
    // Reads the ticket from the server, not from the cache. A non-numeric issueId throws
    // NumberFormatException.
    Vector ticketContent = ticketProxy.get(Integer.parseInt(issueId));
    HashMap ticket = (HashMap)ticketContent.get(3);

    html.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>" );

    html.append( "<formItem type=\"integer\"  id=\"2\" name=\""+AppContext.localization.getTerm( "label.External_identifier" )+"\" value=\""+issueId+"\" readOnly=\"true\"/>" );
    // The text "bug_id" in the connector's pattern is replaced by the URL-escaped id, e.g. pattern
    // "t/bug_id" with id "42" gives "t/42".
    html.append( "<formItem type=\"url_link\" id=\"1\" name=\""+AppContext.localization.getTerm( "label.Url" )+"\" value=\""+ CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replace( "bug_id", CTextUtils.escapeURLString(issueId))  )+"\" readOnly=\"true\"/>" );
    // The detail fields are added only when AppContext.acceptsCode(808) is true; otherwise the
    // form holds just the id and the URL.
    if(AppContext.acceptsCode(808))
    {

      html.append( "<formItem type=\"string\"   id=\"3\" name=\""+AppContext.localization.getTerm( "label.Reporter" )+"\" value=\""+ CTextUtils.escapeAttributeString((String)ticket.get("reporter"))  +"\" readOnly=\"true\"/>" );
      html.append( "<formItem type=\"string\"   id=\"4\" name=\""+AppContext.localization.getTerm( "label.Assigned_to" )+"\" value=\""+ CTextUtils.escapeAttributeString((String)ticket.get("owner"))     +"\" readOnly=\"true\"/>" );
      html.append( "<formItem type=\"string\"   id=\"5\" name=\""+AppContext.localization.getTerm( "label.Priority" )+"\" value=\""+ CTextUtils.escapeAttributeString((String)ticket.get("priority"))+"\" readOnly=\"true\"/>" );
      html.append( "<formItem type=\"string\"   id=\"7\" name=\""+AppContext.localization.getTerm( "label.Status" )+"\" value=\""+ CTextUtils.escapeAttributeString((String)ticket.get("status"))  +"\" readOnly=\"true\"/>" );
      html.append( "<formItem type=\"string\"   id=\"9\" name=\""+AppContext.localization.getTerm( "label.Summary" )+"\" value=\""+ CTextUtils.escapeAttributeString((String)ticket.get("summary"))+"\" readOnly=\"true\"/>" );
      html.append( "<formItem type=\"html\"     id=\"10\" name=\""+AppContext.localization.getTerm( "label.Description" )+"\" readOnly=\"true\">" );
      // The description is left empty when it is missing or is the text "null". Otherwise it is
      // formatted and escaped for CDATA.
      html.append("<![CDATA["+
        (
          ticket.get("description")!=null &&
          !((String)ticket.get("description")).equals("null")?
          CTextUtils.escapeStringForCDATA( DescriptionFormatter.format( (short)5, (String)ticket.get("description") )   )
          :""
        )+
      "]]>");
      html.append("</formItem>");
    }

    html.append( "</form>" );
    return html.toString();
  }

  /**
   *  Gets the defectDescriptor property
   *
   * @param  projectId       connector index used for the access rights
   * @param  issueId         issue id
   * @param sessionAl        current session
   * @return                 the descriptor, or null if the issue is not found
   */
  @Override
  public CDefectDescriptor getDefectDescriptor(
      HttpSession sessionAl,
      int projectId,
      int issueId
  )
  {
    CTraceUtils.trace(
      (short) 3,
      AppContext.logLevel,
      true,
      "[sql query eng ]  ",
      "getIssueDetailsFromId_API()"
    );

    CTraceUtils.trace(
      (short) 4,
      AppContext.logLevel,
      true,
      "[sql query eng ]  ",
      "- Projects actually accessible: "+
      projectIds
    );

        if(issuesByProject!=null && issuesByProject.size()>0)
        {
          CTraceUtils.trace(
            (short) 4,
            AppContext.logLevel,
            true,
            "[sql query eng ]  ",
            "- Project Issues actually accessible: size="+issuesByProject.size()
          );
        }
        else
        {
          CTraceUtils.trace(
            (short) 4,
            AppContext.logLevel,
            true,
            "[sql query eng ]  ",
            "- Project Issues actually accessible: "+
            issuesByProject
          );
        }

    Vector connectorFolderAccessRights
      = AuthSessionUtils.getDefectFolderAccessRights(
        sessionAl, projectId
      );

    CTraceUtils.trace(
            (short) 4,
            AppContext.logLevel,
            true,
            "[sql query eng ]  ",
            "[" + ApiResponses.getSessionLabel(
                    sessionAl
            ) + "] "+
                    "connectorFolderAccessRights="+
                    connectorFolderAccessRights
    );

    // With no access list (null), every cached project is searched, and the cache is reloaded first
    // when empty. Otherwise only the listed project ids are searched, none for an empty list.
    Vector userAccesibleProjectIds = new Vector();
    {
      if(
          connectorFolderAccessRights==null
      )
      {
        if(projectIds!=null && projectIds.size()>0)
        {
          userAccesibleProjectIds =
            new Vector(
              projectIds.keySet()
            );
        }
        else if(projectIds==null || projectIds.size()==0)
        {
          refreshIssues();

          userAccesibleProjectIds =
            new Vector(
              projectIds.keySet()
            );
        }
      }
      else
      {
        userAccesibleProjectIds.addAll(
          connectorFolderAccessRights
        );
      }
    }

    // Limits loadProjectIssues to the first searched project whose table is missing. Any later
    // project without a table is skipped.
    boolean alreadyLoaded = false;
    for(int i=0;i<userAccesibleProjectIds.size();i++)
    {
      int prjId = (Integer)userAccesibleProjectIds.get(i);
      CTraceUtils.trace(
              (short) 4,
              AppContext.logLevel,
              true,
              "[thread utils  ]  ",
              "["+ApiResponses.getSessionLabel(sessionAl)+"] "+
              "searching in project "+prjId
      );
      // Ids from an access list may name projects that are not in the cache, which is why the
      // table can be null here.
      Hashtable issueHashtable = (Hashtable) issuesByProject.get( "" + prjId );
      if(issueHashtable==null && !alreadyLoaded)
      {
        loadProjectIssues(sessionAl, prjId);
        issueHashtable = (Hashtable) issuesByProject.get( "" + prjId );
        alreadyLoaded=true;
      }
      if (issueHashtable != null)
      {
          Integer[] k2=(Integer[])issueHashtable.keySet().toArray(new Integer[0]);

          // A linear search over the project's tickets that returns on the first record whose int
          // id equals issueId, with prjId as the project.
          for(int k=0;k<k2.length;k++)
          {
              IssueRecord issue=(IssueRecord)issueHashtable.get(k2[k]);

              if(issue.id == issueId)
              {
              CTraceUtils.trace(
                (short) 3,
                AppContext.logLevel,
                true,
                "[sql query eng ]  ",
                "bug details found for "+issue.id
              );

              // Unlike getSessionValue, the id is inserted into the URL pattern without URL
              // escaping.
              return new CDefectDescriptor(
                issue.id,
                issue.key,
                issue.name,
                issue.status,
                issue.severity,
                issue.priority,
                prjId,
                "",
                AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replace( "bug_id", ""+issue.id  )
              );
          }
        }
      }
    }

    // Reached when no searched project holds the ticket, including when the access list is empty.
    return null;
  }

  /**
   *  Refreshes the cached projects and issues
   */
  @Override
  public void disconnect()
  {
    // Reloads the caches and keeps the client and proxy in place.
    refreshIssues();
  }

  @Override
  public Vector getClosedStatuses()
  {
    // Only "closed" is reported as a closed status; the capacity of 4 is just the initial size.
    Vector closedStatuses = new Vector(4);
    closedStatuses.add("closed");
    return closedStatuses;
  }

  @Override
  public short getStatusWeight(String status)
  {
    // Matching ignores case: new and rejected weigh 10; reopened, assigned, accepted and any
    // unknown status weigh 20; closed weighs 50, so "Closed" gives 50.
    if(
      status.equalsIgnoreCase("new") ||
      status.equalsIgnoreCase("rejected")
    )return 10;
    if( status.equalsIgnoreCase( "reopened" )||
              status.equalsIgnoreCase( "assigned" )||
              status.equalsIgnoreCase( "accepted" )
    )return 20;

    if( status.equalsIgnoreCase( "closed" ))return 50;

    return 20;
  }

  @Override
  public short getHighWeight(String priority)
  {
    // Matching ignores case: blocker and critical give 10, major gives 20, minor and trivial give
    // 30, and any other value gives 20. A null priority throws NullPointerException.
    if(
      priority.equalsIgnoreCase( "blocker" )||
        priority.equalsIgnoreCase("critical")
    )return 10;
    else if( priority.equalsIgnoreCase( "major" ))return 20;
    else if( priority.equalsIgnoreCase( "minor" )||
             priority.equalsIgnoreCase( "trivial" )
    )return 30;
    else return 20;
  }

  private int findProjectId( String projectName )
  {
    // Compares each ProjectInfo's toString value exactly with projectName and returns the first
    // match in Hashtable enumeration order, or -1 when none matches.
    Enumeration e = projectIds.keys();
    while( e.hasMoreElements() )
    {
      int projectId = (Integer) e.nextElement();
      if( ((ProjectInfo) projectIds.get( projectId )).toString().equals( projectName )
    )
    return projectId;
    }

    return -1;
  }

}
