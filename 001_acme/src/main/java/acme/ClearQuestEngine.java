/*
 * Reads defect records from a ClearQuest OSLC REST service through cqSession and serves them as a
 * JSON tree, XML lists and forms, and defect descriptors. The constructor turns the configured
 * filters into the database list and the state clause. fetchProjects probes each database and
 * numbers the ones that answer. loadAllIssues then fills the inherited tables projectIds (id to
 * ProjectInfo) and issuesByProject (database name to a table of IssueRecord keyed by numeric id)
 * by paging through fetchIssues. writeReport, getIssueTitle, getSessionValue and
 * getDefectDescriptor read those shared tables, and some of them reload the tables first when they
 * are empty.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Project hierachy:
 * Root -> project (database name) -> bug id
 *
 *
 */
public class ClearQuestEngine extends AbstractIssueReport
{
    
    
    // ClearQuest RESTful API session
    public final JiraRestClient cqSession;
    
    /**
     * Database names split from filterProjects on ";". fetchProjects probes each one in this
     * order, and each name that answers becomes a project.
     */
    private final Vector projectNames;
    /**
     * Status names split from filterStatus on ";". The constructor quotes them and joins them into
     * stateList, which then holds the only copy that any query uses.
     */
    private final Vector  statusFilters;
    
    /**
     * Record type placed unquoted after rcm.type= in every record query that fetchIssues builds.
     */
    private final String issueType;
    
    /**
     * Comma-separated, double-quoted state names used inside the cq:State in [...] clause. After
     * the constructor runs it is never empty, because the default states fill it when no filter is
     * given.
     */
    private String stateList ;
    
    /**
     * Builds the engine for connector slot refreshCount, reading the URL, credentials and filters
     * from that slot of AppContext.bugTrackingPropsAlt.
     */
    public ClearQuestEngine (int refreshCount)
    {
        // The login username and login password replace the configured ones only when three things
        // hold: the slot's authentication mode is exactly the login-credentials option, the login
        // value is not null, and either user-based settings are off or the user's third-party
        // username is null or blank. For example, with that mode set and user-based settings on
        // with a non-blank third-party username, the configured username and
        // getPassword(refreshCount) are used.
        this( refreshCount
                        , AppContext.bugTrackingPropsAlt.urlXmlRpcServer[refreshCount]
                        , AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals ("User's login credentials (XStudio or LDAP/Active Directory)")  && AppContext.loginUsername != null && (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount] || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername [refreshCount] == null  || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername [refreshCount].trim ().length () <= 0 ) ? AppContext.loginUsername : AppContext.bugTrackingPropsAlt.username[refreshCount]
                        , AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals ("User's login credentials (XStudio or LDAP/Active Directory)") && AppContext.loginPassword != null && (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount] || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername [refreshCount] == null  || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername [refreshCount].trim ().length () <= 0 ) ? AppContext.loginPassword : AppContext.bugTrackingPropsAlt.getPassword (refreshCount)
                        , AppContext.bugTrackingPropsAlt.filterProjects[refreshCount]
                        , AppContext.bugTrackingPropsAlt.filterStatus[refreshCount]
                        , AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount]
        );
    }
    
    /**
     * Stores the filters, opens the REST client and derives stateList. No request is sent until
     * checkConnection or a load method is called.
     */
    public  ClearQuestEngine ( int refreshCount, String url, String username, String password,  String filterProjects, String filterStatus, String filterIssueTypes)
    {
        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the Clearquest engine " + url + "...");
        // refreshCount is an inherited field, assigned here because the explicit this(...) call
        // passes the slot index along.
        this.refreshCount = refreshCount;
        
        // For example, "DB1;DB2" gives the two names DB1 and DB2, which are probed later as
        // db/DB1/ and db/DB2/.
        projectNames                                                    = CConversionUtils.delimitedStringToStringVector( filterProjects, ";");
        statusFilters                                                   = CConversionUtils.delimitedStringToStringVector( filterStatus, ";");
        this.issueType                                          = filterIssueTypes;
        
        
        // Every HTTP call in this class goes through this single client, which is created with the
        // credentials resolved above.
        cqSession = new JiraRestClient ( refreshCount, url, username, password);
        
        stateList = "";
        
        // Each filter value is wrapped in double quotes and separated by commas. For example,
        // Opened and Assigned become "Opened","Assigned".
        if(  !statusFilters.isEmpty() )
        {
            StringBuffer commaList = new StringBuffer ();
            for( int i = 0; i < statusFilters.size (); i++)
            {
                commaList.append ( "\"" +  (String)statusFilters.get ( i) + "\"");
                // The comma is appended only between items, so the list never ends with a
                // separator.
                if( i < statusFilters.size () -1)
                {
                    commaList.append ( ",");
                }
            }
            stateList = commaList.toString ();
        }
        
        
        // default states when no status filter is configured
        if ( stateList.length () == 0 )
        {
            // These three states stand in when filterStatus yields no names, so the where clause
            // always has at least one state.
            stateList = "\"Submitted\",\"Assigned\",\"Opened\"";
        }
    }
    
    /**
     * Checks the connection by loading the list of accessible projects.
     */
    public short checkConnection ()
    {
        // Connection test: reloading the project table counts as success only if at least one
        // database answered.
        short result;
        try
        {
            // This overwrites the shared projectIds. It becomes null when any probe throws and
            // empty when no database returned a payload.
            projectIds = loadProjects() ;
            if(  projectIds == null || projectIds.size() == 0  )
            {
                // The configuration error is reported and execution then falls through to the
                // warning status below.
                DatabaseSetup.reportConfigError( AppContext.localization.getTerm( "error.title.Sql_error")
                        ,  AppContext.localization.getTerm( "error.content._Invalid_connection") 
                        ,  AppContext.localization.getTerm( "error.resolution.Check_your_connection_settings")
                        );
            }
            else
            {
                return DatabaseSetup.STATUS_OK;
            }
        }
        catch( Throwable x) 
        {
            // Any throwable is printed and turned into STATUS_WARNING rather than passed to the
            // caller.
            x.printStackTrace ( );
        }
        return DatabaseSetup.STATUS_WARNING;
    }
    
    /**
     * Appends the JSON tree of the accessible projects and their issues to <tt>xml</tt>.
     */
    @Override
    public synchronized void writeReport(  HttpSession session, int iFolderId, short folderId,  String sortingAlg,  StringBuffer xml, HashMap issueMapping)
    {
        // Appends comma-separated project nodes, each holding its issue nodes in "childs", to the
        // caller's buffer. No enclosing brackets are written.
        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "getting defect tree (API)...");
        // The inherited ready flag is set before loading starts, whatever the outcome of the load.
        ready = true;
        
        // A null rights vector means no filtering. Otherwise a project is written only if its id
        // is in the vector.
        Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights ( session, iFolderId);
        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel ( session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);
        
        // Each report refetches every project and all of its issues before anything is written, so
        // the output reflects the server at call time.
        loadAllIssues( session);
        
        CTraceUtils.trace ( (short) 1,  AppContext.logLevel, true, "[sql query eng ]  ", "Projects actually accessible: " + projectIds);
        
        
        if( projectIds != null && projectIds.size () > 0  )
        {
            // Tracks whether a project node was already written, so a comma goes before every node
            // except the first one that passes the rights check.
            boolean begun = false;
            // Projects are visited in the order of the map returned by CUtils.sortMapByValue over
            // the ProjectInfo values, not in id order.
            for( Map.Entry entry : (Set<Map.Entry>) CUtils.sortMapByValue(projectIds).entrySet())
            {
                final int projectId = (Integer) entry.getKey();
                final ProjectInfo projectInfo = (ProjectInfo) entry.getValue();
                
                if(  connectorFolderAccessRights == null || connectorFolderAccessRights.contains( projectId)  )
                {
                    if( begun ) xml.append (",");
                    else begun = true;
                    
                    // project header
                    xml.append ( "{\"type\":\"fl\",");
                    // cId carries the short folder id and cIndex the int folder index, and each
                    // issue node below repeats both.
                    xml.append ( "\"cId\":"      +        folderId +         ",");
                    xml.append ( "\"cIndex\":"   +                     iFolderId +   ",");
                    xml.append ( "\"id\":"      +                     projectId +    ",");
                    // The display name is HTML-escaped and then JSON-escaped, while "key" below is
                    // only JSON-escaped.
                    xml.append ( "\"name\":\""     + CTextUtils.escapeJsonValue( ConnectionRecovery.escapeHtml( projectInfo.key )  ) + "\",");
                    xml.append ( "\"key\":\""     + CTextUtils.escapeJsonValue( projectInfo.key ) + "\",");
                    xml.append ( "\"childs\":[");
                    
                    // iterator over the issues
                    Hashtable projectIssues = (Hashtable)issuesByProject.get(projectInfo.key);
                    // The issue ids are copied into an Integer array and sorted ascending, so the
                    // reverse loop that follows emits them in descending order. For example, ids
                    // {5, 12, 7} are written as 12, 7, 5.
                    Integer[] ids;
                    {
                        final Object[] keys = ( projectIssues).keySet ().toArray ();
                        ids = new Integer[ keys.length];
                        for( int i =0; i <keys.length;i++)
                        {
                            ids[ i ] = (Integer) keys[ i];
                        }
                        Arrays.sort ( ids);
                    }
                    for( int iIssue = ids.length -1; iIssue >= 0; iIssue--)
                    {
                        // Each node takes its data from the cached IssueRecord built in
                        // fetchIssues.
                        final IssueRecord rec = (IssueRecord)projectIssues.get ( ids[ iIssue]);
                        
                        // issueMapping is keyed by record id. A CIdArrayDescriptor found there is
                        // rendered through idArray.toString() as the "T" value, and a missing
                        // entry gives an empty JSON array.
                        CIdArrayDescriptor issueLinkSpec = (CIdArrayDescriptor) issueMapping.get( rec.id  );
                        String T;
                        if( issueLinkSpec == null )
                        {
                            T = "[]";
                        }
                        else
                        {
                            T = issueLinkSpec.idArray.toString ();
                        }
                        
                        // status, severity and priority are the numeric weights from the
                        // get*Weight methods. The *Str fields carry the raw ClearQuest names,
                        // JSON-escaped. nbD is always 1.
                        xml.append( "{" 
                                        + "\"type\":\"d\",\"cId\":" +   folderId + "," 
                                        + "\"cIndex\":" +   iFolderId + "," 
                                        + "\"id\":" +   rec.id + "," 
                                        + "\"key\":\""  + CTextUtils.escapeJsonValue( rec.key ) + "\"," 
                                        + "\"name\":\"" + CTextUtils.escapeJsonValue( ConnectionRecovery.escapeHtml( rec.extra ) ) + "\"," 
                                        + "\"status\":\"" + rec.status + "\"," 
                                        + "\"statusStr\":\"" + CTextUtils.escapeJsonValue( rec.statusName ) + "\","  
                                        + "\"severity\":\"" + rec.severity +"\",\"severityStr\":\""+ CTextUtils.escapeJsonValue( rec.severityName ) +"\"," 
                                        + "\"priority\":\"" + rec.priority + "\",\"priorityStr\":\"" + CTextUtils.escapeJsonValue( rec.priorityName ) + "\"," 
                                        + "\"nbD\":1," 
                                        + "\"T\":" +   T  
                                        + "}" 
                         );
                        // A comma follows every issue except the one written last (iIssue 0), so
                        // the array stays valid JSON.
                        if( iIssue > 0 )
                        {
                            xml.append (",");
                        }
                    }
                    
                    // remove a trailing comma
                    if( xml.charAt ( xml.length()-1 ) == ',')
                    {
                        xml.deleteCharAt ( xml.length()-1 );
                    }
                    
                    // Closes the childs array and the project object opened above.
                    xml.append ( "]}");
                }
            }
        }
    }
    
    
    /**
     * Fetches the project table without a session. Only checkConnection uses it.
     */
    private synchronized Hashtable loadProjects() {
        return fetchProjects( null);
    }
    
    
    /**
     * Numbers the accessible databases consecutively from 1 in projectNames order, skipping those
     * that return no payload. For example, with A, B and C where B returns null, the result is A=1
     * and C=2. The ids therefore shift when accessibility changes.
     */
    private synchronized Hashtable fetchProjects( HttpSession session) {
        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "getting all projects...");
        final Hashtable projectList = new Hashtable();
        
        int i = 1;
        // ClearQuest never associates a project to a record
        for ( final String projectName : (Vector<String>) projectNames)
        {
            try
            {
                // Any non-null payload counts as access, and its content is not inspected.
                final String   jsonPayload =  cqSession.get( "db/" + projectName + "/");
                if ( jsonPayload != null )
                {
                    // ProjectInfo receives the database name for both of its arguments, and later
                    // code uses its key as the database path segment.
                    projectList.put( i, new ProjectInfo(projectName, projectName) );
                    i++;
                }
                else
                {
                   CTraceUtils.trace ( (short) 2,  AppContext.logLevel, true, "[sql query eng ]  ", "project " + projectName + " is NOT accessible...");
                }
            }
            catch( Exception e )
            {
                CTraceUtils.trace ( (short) 1,  AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get project list: " + e);
                // A single failing probe discards the databases already found, and the caller
                // receives null instead of a partial table.
                return null;
            }
        }
        
        return projectList;
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////
    // ISSUES LISTING
    /////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Retrieve the issues from a project
     */
    @Override
    public synchronized Hashtable getIssuesForProject( String projectKey) {
        // Same as fetchIssues with no session. loadAllIssues calls it once per project.
        return fetchIssues( null, projectKey);
    }
    
    /**
     * Retrieve the issues from a project, page by page.
     * 
     * Parameters:
     * rcm.type: the type of record being requested.
     * rcm.startIndex: the index of the first record to be returned.
     * oslc.pageSize: the maximum number of records per page.
     */
    @Override
    public synchronized Hashtable fetchIssues( HttpSession session, String projectKey)
    {
        // Pages through db/<project>/record/ with the state and type filter and returns the
        // records keyed by their numeric dcterms:identifier. On any error it returns whatever was
        // collected before the failure.
        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all Clearquest issues in project " + projectKey + "...");
        final Hashtable issueList = new Hashtable();
        int page = 1;
        int startIndex = 1;
        // startIndex moves by pageSize per page, so the pages start at 1, 6001, 12001 and so on.
        final int pageSize = 6000;
        do
        {
            CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "retrieving issues (page=" + page + " startIndex=" + startIndex + ")..." );
            
            // The where clause, the property list and the paging parameters are joined with "&"
            // and passed together through CTextUtils.escapeURLString before being appended to the
            // record URL.
            final String query = "oslc.where="
                    + "cq:State in ["+stateList+"]&rcm.type=" + issueType;
            final String selectedProps = "oslc.properties=dcterms:title,dcterms:description,oslc:shortTitle,oslc_cm:status,dcterms:creator,dcterms:contributor,cq:Severity,cq:Lab_Priority";
            final String paging = "rcm.startIndex="+startIndex+"&oslc.pageSize="+pageSize;
            
            final String apiPayload =  cqSession.get("db/" + projectKey + "/record/?"  + CTextUtils.escapeURLString( query + "&" + selectedProps +"&"+ paging ) );
            
            try
            {
                // The JSONObject constructor throws on a null or unparsable payload. That sends
                // control to the catch below, which stops paging.
                final JSONObject root = new JSONObject ( apiPayload );
                if( root == null )
                {
                    continue;
                }
                else
                {
                    // getJSONArray throws when rdfs:member is absent, so such a page is also
                    // handled by the catch below rather than skipped.
                    final JSONArray rdfsmember = root.getJSONArray ( "rdfs:member" );
                    if(  rdfsmember != null  )
                    {
                        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "there are "  + rdfsmember.length() + " issues to retrieve" );
                        for( int i = 0; i < rdfsmember.length(); i++)
                        {
                            final JSONObject obj = (JSONObject)rdfsmember.get ( i );
                            
                            // The record key is the last path segment of rdf:about. For example, a
                            // value ending in /record/K gives K, which is later used to build the
                            // record URL.
                            final String rdfabout          = obj.getString ( "rdf:about"  );
                            final String key               = rdfabout.substring( rdfabout.lastIndexOf ( "/") + 1  );
                            
                            // oslc:shortTitle, dcterms:identifier, dcterms:title and
                            // dcterms:description are required. Any one of them missing throws,
                            // and the outer catch then stops the whole fetch, keeping only the
                            // records already stored.
                            final String externalId        = obj.getString(  "oslc:shortTitle" );
                            final int id                   = obj.getInt(    "dcterms:identifier" );
                            final String title             = obj.getString( "dcterms:title" );
                            final String description       = obj.getString( "dcterms:description" );
                            
                            // The reporter is the last segment of the creator's rdf:resource. When
                            // the creator is absent it stays empty.
                            String email = "";
                            try
                            {
                                final JSONObject creatorObj = obj.getJSONObject("dcterms:creator");
                                final String s = creatorObj.getString("rdf:resource");
                                
                                email = s.substring( s.lastIndexOf ( "/") + 1  );
                            }
                            catch (JSONException x)
                            {
                                // no creator set
                            }
                            
                            // The assignee is taken the same way from dcterms:contributor. Only a
                            // JSONException is expected here.
                            String assignedTo = "";
                            try
                            {
                                final JSONObject creatorObj = obj.getJSONObject("dcterms:contributor");
                                final String s = creatorObj.getString("rdf:resource");
                                
                                assignedTo = s.substring( s.lastIndexOf ( "/") + 1  );
                            }
                            catch (JSONException x)
                            {
                                // no assignment set
                            }
                            
                            // Each of the three optional fields defaults to an empty string, which
                            // the weight methods below map to their fallback values.
                            String status =  "";
                            try
                            {
                                status = obj.getString( "oslc_cm:status" );
                            }
                            catch (JSONException x)
                            {
                                // no status set
                            }
                            
                            String severity = "";
                            try
                            {
                                severity = obj.getString( "cq:Severity" );
                            }
                            catch (JSONException x)
                            {
                                // no severity set
                            }
                            
                            String priority = "";
                            try
                            {
                                priority = obj.getString( "cq:Lab_Priority" );
                            }
                            catch (JSONException x)
                            {
                                // no priority set
                            }
                            
                            // create the defect record
                            final IssueRecord dRec = new IssueRecord( key, id, title, description, email, assignedTo, this.getStatusWeight( status),  status, this.getMediumWeight( severity), severity, this.getHighWeight( priority), priority, externalId, projectKey );
                            
                            // Add the record into the defect record table
                            issueList.put( id, dRec );
                        }
                    }
                    
                    // getJSONObject throws when oslc:responseInfo is missing, so the catch ends
                    // the loop in that case too.
                    final JSONObject responseInfo = root.getJSONObject( "oslc:responseInfo" );
                    if(  responseInfo == null )
                    {
                        continue;
                    }
                    
                    // The loop ends when no next page exists
                    if ( !responseInfo.has( "oslc:nextPage") )
                    {
                        break;
                    }
                    else
                    {
                        startIndex += pageSize;
                        page++;
                    }
                }
            }
            catch( Exception x )
            {
                // The failure is logged with the page position and printed. A dialog is shown only
                // when a display is available, and the loop is then left, so the caller receives a
                // partial table instead of an exception.
                CTraceUtils.trace ( (short) 1,  AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving bugs (page=" + page + " startIndex=" + startIndex + ")..." );
                x.printStackTrace ();
                if (!java.awt.GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog (null, "<html><body>An error has been detected while retrieving some bugs from the Clearquest server<br/>The number of floatting licenses has probably been reached or a network failure has occured</body></html>", "Connection Error", JOptionPane.INFORMATION_MESSAGE);
                break;
            }
            
        } while( true );
        return issueList;
    }
    
    /**
     * Reloads the shared tables without a session. getIssueTitle, getDefectDescriptor and
     * disconnect call it.
     */
    @Override
    public void refreshIssues()
    {
        loadAllIssues ( null);
    }
    
    
    /**
     * Replaces both shared tables. projectIds is refetched, and issuesByProject becomes a new
     * table filled with one paged fetch per project. When the project fetch fails or finds
     * nothing, issuesByProject is left empty.
     */
    public synchronized void loadAllIssues( HttpSession session)
    {
        CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all clearquest issues..."  );
        CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        
        projectIds = fetchProjects( session);
        this.issuesByProject = new Hashtable();
        if( projectIds != null && projectIds.size () > 0  )
        {
            for( final Enumeration e= projectIds.keys(); e.hasMoreElements();)
            {
                // get the project id
                final int projectId = (Integer)e.nextElement();
                // get the project details
                final ProjectInfo pi = (ProjectInfo)projectIds.get( projectId );
                
                // Get the Issues from the specified project
                final Hashtable projectIssues =                        getIssuesForProject ( pi.key );
                
                // Add the retrieved issues into the home container
                issuesByProject.put ( pi.key, projectIssues );
            }
        }
    }
    
    /**
     * @param issueId the identifier of the ticket
     * @return the key of the ticket, or "not found"
     */
    @Override
    public String getIssueTitle( int issueId)
    {
        // Returns the record key (the last segment of rdf:about) of the first loaded project
        // holding issueId. The caches are reloaded first when no issues are held.
        if( issuesByProject  == null || issuesByProject.size() == 0 )
        {
            refreshIssues ();
        }
        
        for( final Enumeration e= projectIds.keys(); e.hasMoreElements();)
        {
            // get the project id
            final int projectId = (Integer)e.nextElement();
            // get the project details
            final ProjectInfo pi = (ProjectInfo)projectIds.get( projectId );
            
            final Hashtable projectIssues =   (Hashtable)issuesByProject.get(pi.key);
            // The int is autoboxed to Integer, which matches the keys stored by fetchIssues.
            if( projectIssues.containsKey( issueId ))
            {
                return ((IssueRecord)projectIssues.get( issueId )).key;
            }
        }
        // This literal string is returned when no project holds the id.
        return "not found";
    }
    
    
    /**
     * Return the list of projects as XML.
     */
    @Override
    public String getTitle()
    {
        // Builds the XML list from a fresh project fetch rather than the cached projectIds, so the
        // ids match what the next load assigns.
        final StringBuffer xml = new StringBuffer ();
        xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>" );
        
        // get the list of projects
        final Hashtable projects = fetchProjects( null);
        
        for( final Enumeration enumeration = projects.keys(); enumeration.hasMoreElements();)
        {
            // get the project id
            final int projectId = (Integer)enumeration.nextElement();
            // The name attribute is ProjectInfo.toString(), escaped for an XML attribute.
            xml.append( "<project id=\"" + projectId + "\" name=\"" + CTextUtils.escapeAttributeString(((ProjectInfo)projects.get( projectId )).toString ()) + "\"/>" );
        }
        
        xml.append( "</list>" );
        return xml.toString();
    }
    
    
    /**
     * Hands out the shared project table keyed by id, which is the same object that loadAllIssues
     * replaces on each reload.
     */
    @Override
    public Hashtable getProjectIssues()
    {
        return projectIds;
    }
    
    /**
     * Builds the XML form describing an issue: external id, url, reporter,
     * assignee, priority, severity, status, summary and description.
     */
    @Override
    public String getSessionValue( HttpSession session, String sessionKey)
    {
        // sessionKey is read as the numeric bug id.
        final String bugId = sessionKey;
        // The record (its database and its key in the record url) is found among the loaded issues.
        IssueRecord found = null;
        // Every loaded project is searched and the last one holding the id wins. When none holds
        // it, projectKey stays empty and the raw bugId is used as the record key.
        for( final Object projectIssues : issuesByProject.values() )
        {
            if( ((Hashtable)projectIssues).get( Integer.valueOf( bugId ) ) != null ) found = (IssueRecord)((Hashtable)projectIssues).get( Integer.valueOf( bugId ) );
        }
        final String projectKey = found != null ? found.projectKey : "";
        
        // Fetches the single record again to read its fields, instead of using the cached
        // IssueRecord.
        final String apiPayload =  cqSession.get( "db/" + projectKey + "/record/" + CTextUtils.escapeURLString( found != null ? found.key : bugId ) );
        
        
        // idNumerical stays -1 in the error log if parsing fails before the id is parsed.
        int idNumerical = -1;
        String name = "";
        String externalId = "";
        String description = "" ;
        
        String reporter = "" ;
        String assignedTo = "" ;
        
        String status = "";
        String severity = "";
        String priority = "";
        
        // If parsing fails, the form is still built, with empty strings.
        try
        {
            final JSONObject root = new JSONObject ( apiPayload );
            if(  root != null )
            {
                // The id is parsed only once the payload has been read.
                idNumerical = Integer.parseInt( bugId );
                
                // Title, short title and description are required. The first one missing throws to
                // the outer catch, keeping the values already assigned and leaving the rest empty.
                name = root.getString( "dcterms:title" );
                externalId = root.getString( "oslc:shortTitle" );
                
                description = root.getString( "dcterms:description" ) ;
                try
                {
                    final JSONObject creatorObj = root.getJSONObject("dcterms:creator");
                    final String s = creatorObj.getString("rdf:resource");
                    
                    reporter = s.substring( s.lastIndexOf ( "/") + 1  );
                }
                catch (JSONException x)
                {
                    // no creator set
                }
                
                
                try
                {
                    final JSONObject creatorObj = root.getJSONObject("dcterms:contributor");
                    final String s = creatorObj.getString("rdf:resource");
                    
                    assignedTo = s.substring( s.lastIndexOf ( "/") + 1  );
                }
                catch (JSONException x)
                {
                    // no assignment set
                }
                
                try
                {
                    status = root.getString( "oslc_cm:status" );
                }
                catch (JSONException x)
                {
                    // no status set
                }
                
                try
                {
                    severity = root.getString( "cq:Severity" );
                }
                catch (JSONException x)
                {
                    // no severity set
                }
                
                try
                {
                    priority = root.getString( "cq:Lab_Priority" );
                }
                catch (JSONException x)
                {
                    // no priority set
                }
            }
        }
        catch( Exception e )
        {
            // Only a trace is written, and the form below is still produced with whatever values
            // were set.
            CTraceUtils.trace ( (short) 1,  AppContext.logLevel, true, "[sql query eng ]  ", "Error while parsing defect " + idNumerical + "..." );
        }
        
        final StringBuffer xml = new StringBuffer();
        xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>" );
        // The external identifier and the URL are always present, and every item is read-only.
        xml.append( "<formItem type=\"string\"   id=\"2\"  name=\"" + AppContext.localization.getTerm( "label.External_identifier") + "\"" +
                " value=\"" + CTextUtils.escapeAttributeString( externalId  ) + "\" readOnly=\"true\"/>" ) ;
        
        // The url is the session base url followed by /db/<project>/record/<record key>.
        xml.append( "<formItem type=\"url_link\" id=\"1\"  name=\"" + AppContext.localization.getTerm( "label.Url") + "\"" +
                " value=\"" + CTextUtils.escapeAttributeString( cqSession.getBaseUrl() ) + "/db/" + projectKey + "/record/" + CTextUtils.escapeAttributeString( found != null ? found.key : bugId ) + "\" readOnly=\"true\"/>" );
        
        // The reporter, assignee, priority, severity, status, summary and description items are
        // added only when AppContext.acceptsCode(808) is true. Otherwise the form holds just the
        // identifier and the URL.
        if( AppContext.acceptsCode( 808 ) )
        {
            xml.append( "<formItem type=\"string\"   id=\"3\"  name=\"" + AppContext.localization.getTerm( "label.Reporter") + "\" value=\"" + CTextUtils.escapeAttributeString( reporter ) + "\" readOnly=\"true\"/>" );
            xml.append( "<formItem type=\"string\"   id=\"4\"  name=\"" + AppContext.localization.getTerm( "label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString( assignedTo ) + "\" readOnly=\"true\"/>" );
            xml.append( "<formItem type=\"string\"   id=\"5\"  name=\"" + AppContext.localization.getTerm( "label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString( priority ) + "\" readOnly=\"true\"/>" );
            xml.append( "<formItem type=\"string\"   id=\"6\"  name=\"" + AppContext.localization.getTerm( "label.Severity") + "\" value=\"" + CTextUtils.escapeAttributeString( severity ) + "\" readOnly=\"true\"/>" );
            xml.append( "<formItem type=\"string\"   id=\"7\"  name=\"" + AppContext.localization.getTerm( "label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString( status ) + "\" readOnly=\"true\"/>" );
            xml.append( "<formItem type=\"string\"   id=\"9\"  name=\"" + AppContext.localization.getTerm( "label.Summary") + "\" value=\"" + CTextUtils.escapeAttributeString( name ) + "\" readOnly=\"true\"/>" );
            // The literal text "null" is treated like a missing description. Other text is passed
            // through DescriptionFormatter.format with (short) 7 and then escaped for the CDATA
            // section.
            xml.append( "<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm( "label.Description") + "\" readOnly=\"true\">" + "<![CDATA[" + ((description != null) && !description.equals ( "null")  ?  CTextUtils.escapeStringForCDATA( DescriptionFormatter.format( (short) 7, description ) ) : "") + "]]>" + "</formItem>");
        }
        xml.append( "</form>" );
        
        return xml.toString();
    }
    
    
    /**
     * Searches the accessible projects for a bug.
     *
     *   @param folderId the connector index
     *   @param bugId the identifier of the bug to find
     */
    @Override
    public CDefectDescriptor getDefectDescriptor ( HttpSession session, int folderId, int bugId)
    {
        // Finds bugId within the projects the session may see and returns a descriptor whose URL
        // is built as base URL/db/<project>/record/<key>. It returns null when no authorized
        // project holds the id.
        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "getIssueDetailsFromId_API()");
        CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[sql query eng ]  ", "- Projects actually accessible: " + projectIds);
        if( issuesByProject != null && issuesByProject.size () > 0 )
        {
            CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: size=" + issuesByProject.size () );
        }
        else
        {
            CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: " + issuesByProject);
        }
        
        
        // The same per-folder rights lookup as writeReport, but keyed by the folderId argument.
        Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights ( session, folderId);
        CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[sql query eng ]  ", "[" + ApiResponses.getSessionLabel ( session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);
        final Vector authorizedProjectIds = new Vector(); // has the list of project the user can see...
        // A rights list is used as it is, an empty one giving no project. A null one (no filtering)
        // falls back to every loaded project id, and when none are loaded, everything is reloaded first.
        if( connectorFolderAccessRights != null )
        {
            // Ids in the rights list that are not in projectIds are skipped in the loop below.
            authorizedProjectIds.addAll ( connectorFolderAccessRights);
        }
        else
        {
            if( projectIds != null && projectIds.size () > 0 )
            {
                authorizedProjectIds.addAll( projectIds.keySet ());
            }
            else if (projectIds  == null || projectIds.size () == 0 )
            {
                // reload everything
               refreshIssues();
               authorizedProjectIds.addAll( projectIds.keySet ());
            }
        }
        
        
        // Projects are searched in authorization order, and the first match is returned.
        for( int i = 0; i<authorizedProjectIds.size (); i++)
        {
            final int projectId = (Integer)authorizedProjectIds.get ( i);
            
            CTraceUtils.trace ( (short) 4,  AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel ( session) + "] searching in project " + projectId);
            final ProjectInfo projectInfo = (ProjectInfo)projectIds.get( projectId );
            if( projectInfo == null ) continue;
            final String projectKey = projectInfo.key;
            Hashtable projectIssues = (Hashtable)issuesByProject.get( projectKey );
            // A project missing from the issue cache is fetched on demand and stored, so later
            // lookups reuse it.
            if( projectIssues == null )
            {
                issuesByProject.put( projectKey, fetchIssues( session, projectKey ) );
                projectIssues = (Hashtable)issuesByProject.get( projectKey );
            }
            
            // scan the bug database and take the matching defect
            if( projectIssues == null )
            {
                // do nothing
            }
            else
            {
                // The ids are sorted ascending and scanned in order. Since the table is keyed by
                // id, at most one record per project can match.
                Object[] ids;
                {
                    final Object[] keys = ( projectIssues).keySet ().toArray ();
                    ids = new Object[ keys.length];
                    for( int ii =0; ii <keys.length;ii++)
                    {
                        ids[ ii ] = keys[ ii];
                    }
                    Arrays.sort ( ids);
                }
                for( int iIssue = 0; iIssue < ids.length; iIssue++)
                {
                    final IssueRecord rec = (IssueRecord)projectIssues.get ( ids[ iIssue]);
                    // check the id is the one we are looking for...
                    if( rec.id == bugId )
                    {
                        CTraceUtils.trace ( (short) 3,  AppContext.logLevel, true, "[sql query eng ]  ", "bug details found for " + rec.id);
                        // The descriptor takes the cached record's weights for status, severity
                        // and priority, its name field, the project id from the authorized list
                        // and an empty string argument.
                        return new CDefectDescriptor( rec.id,  rec.key,  rec.name,  rec.status,  rec.severity,  rec.priority,  projectId,   "" , cqSession.getBaseUrl() + "/db/" + projectKey + "/record/" + rec.key );
                    
                    }
                }
            }
        }

        // Reached when no authorized project holds the id, including when the authorized list is
        // empty.
        return null; // not found
    }
    
    /**
     * Does not close cqSession; it reloads both shared tables through refreshIssues.
     */
    @Override
    public void disconnect() {
        refreshIssues();
    }
    
    
    /**
     * @return the status names considered as closed
     */
    @Override
    public Vector getClosedStatuses()
    {
        // Six status names are returned. Each of them also gets weight 40 or 50 in
        // getStatusWeight.
        final Vector v = new Vector( 4 );
        v.add ( "Resolved");
        v.add ( "Postponed");
        v.add ( "Verified");
        v.add ( "Rejected");
        v.add ( "Duplicate");
        v.add ( "Closed");
        
        return v;
    }
    
    /**
     * Case-insensitive mapping: New and Submitted give 10, Assigned and Opened give 20, Resolved,
     * Postponed and Verified give 40, and Rejected, Duplicate and Closed give 50. Any other name,
     * including the empty default from fetchIssues, gives 20. For example, "submitted" gives 10.
     */
    @Override
    public short getStatusWeight( String statusName ) {
        if( statusName.equalsIgnoreCase ( "New" ) || statusName.equalsIgnoreCase( "Submitted" ) ) return 10;
       else if( statusName.equalsIgnoreCase ( "Assigned" ) || statusName.equalsIgnoreCase( "Opened" )  ) return 20;
        else if( statusName.equalsIgnoreCase ( "Resolved" ) || statusName.equalsIgnoreCase ( "Postponed" ) || statusName.equalsIgnoreCase( "Verified" ) ) return 40;     
        else if( statusName.equalsIgnoreCase ( "Rejected" ) || statusName.equalsIgnoreCase( "Duplicate" )  || statusName.equalsIgnoreCase( "Closed" ) ) return 50;
        else return 20;
    }
    

    
    /**
     * Severity values: Critical, Major, Minor.
     */
    @Override
    public short getMediumWeight( String severity ) {
        // Case-insensitive: Critical gives 10 and Major gives 20. Minor and every other value,
        // including an empty string, give 30.
        if( severity.equalsIgnoreCase(  "Critical" )  )return 10;
        else if( severity.equalsIgnoreCase(  "Major" ) ) return 20;
        else if( severity.equalsIgnoreCase(  "Minor" ) ) return 30;
        else return 30;
    }
    
    /**
     * Case-insensitive: P0 and P1 give 10, P2 gives 20, and P3 and P4 give 30. Anything else,
     * including an empty string, gives 20, the same as P2.
     */
    @Override
    public short getHighWeight( String priority) {
        if( priority.equalsIgnoreCase(  "P0" ) || priority.equalsIgnoreCase(  "P1" ) ) return 10;
        else if( priority.equalsIgnoreCase(  "P2" ) )return 20;
        else if( priority.equalsIgnoreCase(  "P3" ) || priority.equalsIgnoreCase(  "P4" ) )return 30;
        else return 20;
    }
    
}
