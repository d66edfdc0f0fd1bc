/*
 * Links the issue report engine to a VersionOne server through VersionOneClient, and turns the
 * REST data it reads into cached tables, a JSON defect tree, XML fragments and defect descriptors.
 * loadProjects reads every project, keeps those that pass the project filter, and returns a table
 * from Integer id to ProjectInfo. refreshAll stores that table in projectIds, starts a new
 * issuesByProject keyed by the project id as a string, and calls loadProjectIssues for each
 * project. fetchProjectIssues reads one project's issues page by page, using the status,
 * issue-type and custom filters, and a session may override the first two. writeReport,
 * getIssueTitle and getDefectDescriptor read the shared projectIds and issuesByProject caches and
 * reload them first when they are empty or missing. The cache rebuild in refreshAll and
 * loadProjects, and the reads in writeReport and getIssueTitle, are synchronized on the engine.
 */
package acme;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the filters for one connector and the client for its server, and fills the inherited
 * projectIds and issuesByProject caches through loadProjects and refreshAll.
 */
public class VersionOneEngine extends AbstractIssueReport {

    // filters
    private final Vector filterProjectKeys;
    /**
     * Status filter sent to the server as the $myStatus variable; a non-blank session value
     * replaces it in fetchProjectIssues.
     */
    private final String filterStatus;  // can be null
    /**
     * Asset type used as the path segment after rest-1.v1/Data/ when reading issues; a non-blank
     * session value replaces it in fetchProjectIssues and getSessionValue.
     */
    private final String filterIssueTypes;
    /**
     * Appended as is, after trimming, to the query string of every issue request, so it must start
     * with its own separator, e.g. "&..." or ";...".
     */
    private final String customFilter;
    
    /**
     * Maps each kept project name to its string key; it is replaced by a new table at the start of
     * every loadProjects call, even when that call fails.
     */
    private Hashtable projectIdsByName;
    
    /**
     * Sends every HTTP request of this engine; it is built once per engine from the resolved URL
     * and credentials.
     */
    public final VersionOneClient client;

     
    /**
     * Creates the engine from the stored settings of the given connector.
     */
    public VersionOneEngine (int connectorIndex) {

        // Picks the logged-in user's credentials when three things hold: the connector's
        // authentication setting equals the login-credentials label, the login value is non-null,
        // and either per-user settings are off or the per-user username is blank. In every other
        // case the stored connector username and password are used. Username and password are
        // tested on their own, each against its own login value.
        this(
                connectorIndex,
                AppContext.bugTrackingPropsAlt.urlXmlRpcServer[connectorIndex],
                (AppContext.bugTrackingPropsAlt.authentication[connectorIndex].equals("User's login credentials (XStudio or LDAP/Active Directory)") && AppContext.loginUsername!=null && 
        (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[connectorIndex] || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex]==null || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex].trim().length()<=0) ? AppContext.loginUsername :
                AppContext.bugTrackingPropsAlt.username[connectorIndex]),
                (AppContext.bugTrackingPropsAlt.authentication[connectorIndex].equals("User's login credentials (XStudio or LDAP/Active Directory)") && AppContext.loginPassword!=null && 
        (!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[connectorIndex] || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex]==null || AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[connectorIndex].trim().length()<=0) ? AppContext.loginPassword :
                AppContext.bugTrackingPropsAlt.getPassword(connectorIndex)),
                AppContext.bugTrackingPropsAlt.filterProjects[connectorIndex],
                AppContext.bugTrackingPropsAlt.filterStatus[connectorIndex],
                AppContext.bugTrackingPropsAlt.filterIssueTypes[connectorIndex],
                AppContext.bugTrackingPropsAlt.filterCustomArgument[connectorIndex]);
    }


    /**
     * Takes explicit settings so that callers, such as the REST API path, can build an engine
     * without the stored connector properties. refreshCount keeps the connector index, and
     * getSessionValue and getDefectDescriptor later use it to pick the URL pattern.
     */
    public VersionOneEngine (int connectorIndex, String urlString, String username, String password, String filterProjects, String filterStatus, String filterIssueTypes, String filterCustomArgument) {


        // trace
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the VersionOne engine " + urlString + "..." );


        // initializations
        this.refreshCount=connectorIndex;

        
        // split the project filter
        this.filterProjectKeys = com.zenrano.xcommon.utils.CConversionUtils.delimitedStringToStringVector(filterProjects, ";");
        
        // The raw status and type strings are kept as given; fetchProjectIssues reads them on each
        // call and only uses status when it is non-blank.
        this.filterStatus     = filterStatus;
        this.filterIssueTypes = filterIssueTypes;
        this.customFilter     = filterCustomArgument;
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> url                           = " + urlString + ".");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> username                      = " + username + ".");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterProjectKeyVector = " + filterProjectKeys + ".");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterStatusVector     = " + filterStatus + ".");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "> server filterIssueTypes       = " + filterIssueTypes + ".");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "If running from the REST API server, the filters can be overwritten on the fly");
        
        
        // The client is created last, after the filters are set, because the traces above only log
        // settings and need no connection.
        client = new VersionOneClient(connectorIndex, urlString, username, password);
    }


    /**
     *
     * Tests the connection with the data source.
     *
     * @return STATUS_WARNING or STATUS_OK depending on connection status.
     */
    public short checkConnection() {

        // Uses a full project read as the connection probe: it succeeds only if the server answers
        // and at least one project passes the project filter.
        try {
            
            // Also replaces the cached projectIds, so a probe refreshes the project table that
            // getProjectIssues and writeReport use.
            projectIds = loadProjects();
            

            // check that at least one project is available
            if ((projectIds==null) || (projectIds.size()==0)) {
                // A null result (no data, parse error or any exception inside loadProjects) and an
                // empty result get the same configuration error and a warning status.
                DatabaseSetup.reportConfigError(AppContext.localization.getTerm("error.title.Sql_error"),
                        AppContext.localization.getTerm("error.content._Invalid_connection"),
                        AppContext.localization.getTerm("error.resolution.Check_your_connection_settings"));
                return DatabaseSetup.STATUS_WARNING;
            } else {
                return DatabaseSetup.STATUS_OK;
            }
    
    
    
        } catch (Throwable th) {
            // Any error thrown outside loadProjects's own catch is printed, and the method then
            // falls through to the warning return below.
            th.printStackTrace();
        }

        return DatabaseSetup.STATUS_WARNING;
    }


    /**
     *
     * Writes the defect tree of all accessible projects as JSON into the given buffer.
     */
    @Override
    public synchronized void writeReport (HttpSession session, int cId, short globalProjectId, String projectFolderName, StringBuffer fileNameBuff,  HashMap prop_testCaseCountMap) {

        // trace
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting defect tree (API)...");


        // Declared once and reassigned for each defect; it holds the test-case id array linked to
        // the defect, looked up in prop_testCaseCountMap.
        com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor idArrayDescriptorObj;

        // Set before the refresh, so the later skip on status 50 reads this value.
        ready=true;
        
        
        // extract the access rights matrix from the HttpSession
        Vector connectorFolderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getDefectFolderAccessRights(session, cId);
                
        // A null rights vector means no folder restriction; a non-null vector lists the project
        // ids this session may see.
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true,  "[thread utils  ]  ", "["+com.zenrano.xapiserver.ApiResponses.getSessionLabel(session)+"] connectorFolderAccessRights="+connectorFolderAccessRights);

        
        // operate the refresh --> update the content of this permanent object
        refreshAll(session,ready);
        
        // refreshAll has just rebuilt projectIds and issuesByProject, so the tree below always
        // reflects a fresh server read.
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Projects actually accessible: " + projectIds);


        // verify that projects exist

        if ( (projectIds!=null) && (projectIds.size()>0) ) {


            // browse items
            boolean addComa = false;
            int j;
            ProjectInfo p;
            
            
            // sort by value
            Map sortedProjects = com.zenrano.xcommon.utils.CUtils.sortMapByValue(projectIds);
            
            // Walks the projects in the order sortMapByValue gives for their ProjectInfo values,
            // and writes one folder object of type "fl" for each visible project.
            for (Map.Entry e : (Set<Map.Entry>) sortedProjects.entrySet()) {
                // The map key is the Integer project id; it is both the JSON "id" and the value
                // checked against the session's access rights.
                j = (Integer) e.getKey();
                p = (ProjectInfo) e.getValue();
                
                // verify if access is granted to this project
                if (connectorFolderAccessRights!=null && !connectorFolderAccessRights.contains(j))
                    continue;
             
                
                // A comma comes before every project object except the first one written; skipped
                // projects don't count, so no stray comma shows up.
                if (addComa) {
                    fileNameBuff.append(",");
                } else {
                    addComa = true;
                }

                fileNameBuff.append("{\"type\":\"fl\",");
                fileNameBuff.append("\"cId\":" + globalProjectId + ",");
                fileNameBuff.append("\"cIndex\":" + cId + ",");
                fileNameBuff.append("\"id\":" + j + ",");
                // The name is HTML-escaped first and JSON-escaped after, so it fits inside a JSON
                // string that is later shown as HTML.
                fileNameBuff.append("\"name\":\"" + com.zenrano.xcommon.utils.CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(p.name)) + "\",");
                fileNameBuff.append("\"key\":\"" + com.zenrano.xcommon.utils.CTextUtils.escapeJsonValue(p.key) + "\",");
                fileNameBuff.append("\"childs\":[");
 
                // process defects
                Hashtable issues = (Hashtable) issuesByProject.get(p.key);
                // issuesByProject is keyed by the project's string key, the same string
                // loadProjects stored as ProjectInfo.key.
                Object[] issuesKeys = issues.keySet().toArray(new Integer[0]);
                Arrays.sort(issuesKeys);
                IssueRecord defect;
                
                // Sorts the issue ids in ascending order, then walks them from the end, so defects
                // come out in descending id order, e.g. ids 3, 7, 12 are written as 12, 7, 3.
                for (int k=issuesKeys.length-1;k>=0;k--) {

                    defect = (IssueRecord) issues.get(issuesKeys[k]);
                
                    // Defaults to an empty JSON array when no test-case descriptor is mapped to
                    // this defect id.
                    String idArrayString = "[]";
                    idArrayDescriptorObj = (com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor) prop_testCaseCountMap.get(defect.id);
                    if (idArrayDescriptorObj!=null) {
                        idArrayString = idArrayDescriptorObj.idArray.toString();
                    }

                    // Status 50 is the weight getStatusWeight gives to "Done".
                    if (!ready && defect.status == 50)
                        continue;

                    
                    // The displayed name has the form "[key] name": the name is HTML-escaped, then
                    // the whole label is JSON-escaped. Numeric weights and their status, severity
                    // and priority names are written side by side.
                    fileNameBuff.append("{\"type\":\"d\",\"cId\":"+globalProjectId+",\"cIndex\":"+cId+",\"id\":"+defect.id+",\"key\":\""+com.zenrano.xcommon.utils.CTextUtils.escapeJsonValue(defect.key)+"\",\"name\":\""+com.zenrano.xcommon.utils.CTextUtils.escapeJsonValue("["+defect.key+"] "+ConnectionRecovery.escapeHtml(defect.name))+"\",\"status\":\""+defect.status+"\",\"statusStr\":\""+com.zenrano.xcommon.utils.CTextUtils.escapeJsonValue(defect.statusName)+"\",\"severity\":\""+defect.severity+"\",\"severityStr\":\""+com.zenrano.xcommon.utils.CTextUtils.escapeJsonValue(defect.severityName)+"\",\"priority\":\""+defect.priority+"\",\"priorityStr\":\""+com.zenrano.xcommon.utils.CTextUtils.escapeJsonValue(defect.priorityName)+"\",\"nbD\":1,\"T\":"+idArrayString+"}");
                    // A comma follows every defect except the one at index 0, the last one
                    // written.
                    if (k>0) fileNameBuff.append(",");
                }
                // Removes a trailing comma left behind when the defect at index 0 was skipped.
                // With an empty child list the last character is '[', so nothing is removed.
                if ( (fileNameBuff.charAt(fileNameBuff.length()-1)==',')) {
                    fileNameBuff.deleteCharAt(fileNameBuff.length()-1);
                }
                fileNameBuff.append("]}");

            }
        }

    }


    /**
     * Shortcut with no session; checkConnection and getTitle use it.
     */
    private synchronized Hashtable loadProjects() {
        return loadProjects(null);
    }

    /**
     * Package-level entry with allIssues set to true.
     */
    synchronized Hashtable loadProjects(HttpSession session) {
        return loadProjects(session,true);
    }

    /**
     * Returns a table from Integer project id to ProjectInfo, or null when the server returns
     * nothing or any exception occurs. The session and allIssues arguments are passed down from
     * the callers.
     */
    private synchronized Hashtable loadProjects(HttpSession session, boolean allIssues) {


        // trace
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getting all projects...");

        // initializations
        projectIdsByName = new Hashtable();
        Hashtable result = new Hashtable();
        // Copies the filter so that the checks below read a private vector. An empty filter keeps
        // every project.
        Vector projectKeys = new Vector(filterProjectKeys);
        String key, projectName;

        try {

            // get data
            String data = client.fetch("rest-1.v1/Data/Scope?select=Name");
            

            // verify if null and throw error if required
            if (data == null || data.length() == 0) {

                // Empty or null data is logged at level 1 and turned into a null result, the same
                // result as a parse failure.
                com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                return null;
            }

            // parse the XML document
            NodeList projects = com.zenrano.xcommon.CXmlDocumentFactory.getNodeObjListFromXPath(com.zenrano.xcommon.CXmlDocumentFactory.createXMLDoc(data), "//Asset");


            for (int z=0;z<projects.getLength();z++) {
                
                // Takes the asset id attribute and drops its first six characters, the "Scope:"
                // prefix that fetchProjectIssues puts back in its where clause; e.g. "Scope:1005"
                // gives the key "1005".
                key         = projects.item(z).getAttributes().getNamedItem("id").getNodeValue().substring(6);
                
                // A key that is not numeric throws here, and the catch below then makes the whole
                // method return null.
                int projectId = Integer.parseInt(key);

                // keep only the projects matching the filter (or all if no filter)
                if (projectKeys.contains(key) || projectKeys.isEmpty()) {

                    // not filtered, add the project to project list
                    projectName  = com.zenrano.xcommon.CXmlDocumentFactory.getNodeStringValueFromXPath(projects.item(z),"Attribute[@name='Name']");
                    // The result is keyed by the Integer id, while projectIdsByName maps the name
                    // to the string key; both forms of the id are in use.
                    result.put(projectId, new ProjectInfo(key, projectName, projectId));
                    // Two projects with the same name leave only the later key in
                    // projectIdsByName; result keeps both because it is keyed by id.
                    projectIdsByName.put(projectName, key);
                
                }

            }

        } catch (Exception e) {
            // Parse errors, missing attributes and number errors all end up here and make the
            // method return null.
            com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't get project list: " + e);
            return null;
        }

        return result;

    }



    /***
     * Retrieve all VERSIONONEs issues in a single project.
     *
     * @param projectKey  The key of the project (to retrieve issues from) in string format
     * @return the issues of the project, by id
     */
    @Override
    public synchronized Hashtable getIssuesForProject(String projectKey) {

        // Same as fetchIssues with no session, so only the stored filters apply.
        return fetchIssues(null, projectKey);
    }


    @Override
    public synchronized Hashtable fetchIssues(HttpSession session, String projectKey)  {
        // Keeps issues of every status, "Done" included.
        return fetchProjectIssues(session,projectKey,true);
    }


    
    /***
     * Retrieve all VERSIONONE issues in a single project.
     *
     * @param activeIssuesOnly if false, issues with the status "Done" are skipped
     * @return the issues of the project, by id, or null if no data was returned
     */
    public synchronized Hashtable fetchProjectIssues(HttpSession session, String projectKey, boolean activeIssuesOnly)   {


        // trace
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all VERSIONONE issues in project " + projectKey + "...");

        int j;


        // Maps the Integer issue id to its IssueRecord, filled across all pages.
        Hashtable issues = new Hashtable();


        
        // if a dynamic session-based filter is specified, we retrieve it from the session and override the saved filter
        String overwrittenFilterStatus = filterStatus;
        // A session attribute replaces a stored filter only when it is present and non-blank;
        // otherwise the stored value stays.
        String overwrittenFilterIssueType = filterIssueTypes;
        
        if (session != null) {
            if (session.getAttribute("thirdparty.bugtracking.filter.status") != null  && ((String)session.getAttribute("thirdparty.bugtracking.filter.status")).trim().length()>0) {
                overwrittenFilterStatus = (String) session.getAttribute("thirdparty.bugtracking.filter.status");
            }

            if (session.getAttribute("thirdparty.bugtracking.filter.issuetypes") != null  && ((String)session.getAttribute("thirdparty.bugtracking.filter.issuetypes")).trim().length()>0) {
                overwrittenFilterIssueType = (String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes");
            }
        }

        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "overwrittenFilterStatus = " + overwrittenFilterStatus);
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "overwrittenFilterIssueType = " + overwrittenFilterIssueType);
        
        
        // prepare the advanced filtering criterias (without overriding the project filtering criterias!)
        String myFilterParams = "&where=Scope.ParentMeAndUp='Scope:"+projectKey+"'";
        if (overwrittenFilterStatus!=null && overwrittenFilterStatus.trim().length()>0) {
            // The status list is URL-escaped and passed as a query variable. Semicolons are turned
            // into commas, so a ";"-separated list becomes a list of values for $myStatus.
            myFilterParams += ";Status.Name=$myStatus&with=$myStatus="+com.zenrano.xcommon.utils.CTextUtils.escapeURLString(overwrittenFilterStatus).trim().replaceAll(";",",");
            com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "filtering criteria \"" + myFilterParams + "\"");
        }
        // The custom filter is always added after the status part, with no separator of its own.
        myFilterParams += customFilter.trim();
        

        
        // retrieved is the start index of the next page, and page counts pages only for tracing.
        int retrieved=0, page=1;
        // Each request asks for at most 2000 assets.
        int pageSize = 2000;

        // Loops until a page has no assets or a parse error occurs. A null or empty response ends
        // the method with null and drops the pages already read.
        while (true) {
            com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "retrieving issues (page="+page+" startIndex="+retrieved+")...");

            // The page parameter is "size,start", e.g. "&page=2000,0", then "&page=2000,2000".
            String data = client.fetch("rest-1.v1/Data/"+overwrittenFilterIssueType+"?select=Number,Name,Description,Priority.Name,Status.Name,FoundBy,Owners.Nickname" + myFilterParams + "&page="+pageSize+","+retrieved);

              if (data == null || data.length() == 0) {
                  com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null returned data (i.e. due to invalid certificates?)");
                  return null;
              }

              // parse the XML document
              NodeList defects;
              String tmpId="", tmpNumber="", tmpName="", tmpDescription="", tmpPriority="", tmpStatus="", tmpReported="", tmpOwner="";

              try {
                  defects = com.zenrano.xcommon.CXmlDocumentFactory.getNodeObjListFromXPath(com.zenrano.xcommon.CXmlDocumentFactory.createXMLDoc(data), "//Asset");
                  // An empty page is the normal end of paging.
                  if (defects.getLength()==0) break;


                  // browse assets
                  NamedNodeMap nnMap;
                  Node n, currentNode;
                  String currentName;
                  int v;
                  IssueRecord issue;

                  for (v=0;v<defects.getLength();v++) {

                      n = defects.item(v);

                      nnMap  = n.getAttributes();

                      // The id attribute has the form "Type:number"; the part after the first
                      // colon is the numeric issue id, e.g. "X:4321" gives 4321.
                      tmpId     = nnMap.getNamedItem("id").getNodeValue();
                      tmpId     = tmpId.substring(tmpId.indexOf(":")+1);
                      j = Integer.parseInt(tmpId);

                      // The fields are reset for each asset so no value carries over from the one
                      // before when an attribute is absent or empty.
                      tmpNumber = "";
                      tmpName   = "";
                      tmpDescription  = "";
                      tmpPriority    = "";
                      tmpStatus = "";
                      tmpReported    = "";
                      tmpOwner  = "";


                      NodeList nl = n.getChildNodes();
                      // Each child is an Attribute element whose name attribute tells which
                      // selected field it carries. An attribute with no child node leaves its
                      // field empty.
                      for (int q=0;q<nl.getLength();q++) {

                          n            = nl.item(q);
                          nnMap        = n.getAttributes();
                          currentName  = nnMap.getNamedItem("name").getNodeValue();

                          currentNode = n.getFirstChild();
                          if ( currentNode != null ) {
                              // Owners.Nickname holds nested values, so only the text of the first
                              // nested element is taken as the owner.
                              if (currentName.equals("Number"))  tmpNumber   = currentNode.getNodeValue();
                              else if (currentName.equals("Name"))  tmpName  = currentNode.getNodeValue();
                              else if (currentName.equals("Priority.Name"))  tmpPriority   = currentNode.getNodeValue();
                              else if (currentName.equals("Status.Name"))  tmpStatus = currentNode.getNodeValue();
                              else if (currentName.equals("Description"))  tmpDescription   = currentNode.getNodeValue();
                              else if (currentName.equals("FoundBy"))  tmpReported = currentNode.getNodeValue();
                              else if (currentName.equals("Owners.Nickname"))  tmpOwner = currentNode.getFirstChild().getNodeValue();
                          }

                      }
                      
                      // Drops "Done" issues, compared without regard to case, only when
                      // activeIssuesOnly is false.
                      if ( (!activeIssuesOnly) && (tmpStatus.equalsIgnoreCase("Done")) ) continue;

                      // Status and priority are stored both as weights and as names; severity is
                      // fixed to "-" with the weight getMediumWeight gives for it. The issue
                      // number is used as the key.
                      issue = new IssueRecord(tmpNumber, j, tmpName, tmpDescription, tmpReported, tmpOwner, 
                                            getStatusWeight(tmpStatus), tmpStatus, 
                                            getMediumWeight("-"), "-", 
                                            getHighWeight(tmpPriority), tmpPriority, tmpNumber, projectKey);
                      
                      // A repeated id across pages overwrites the earlier record.
                      issues.put(j, issue);
                      
                  }
                }  catch (Exception e) {

                    // A parse or field error stops paging but keeps the issues already collected.
                    com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Error while retrieving bugs (page="+page+" startIndex="+retrieved+")...");
                    e.printStackTrace();

                    // The dialog appears only when a display is available, so headless servers
                    // just log the error.
                    if (!java.awt.GraphicsEnvironment.isHeadless()) javax.swing.JOptionPane.showMessageDialog(null, "<html><body>An error has been detected while retrieving some bugs from the VersionOne server<br/>A network failure has occured</body></html>", "Connection Error", JOptionPane.INFORMATION_MESSAGE);

                    break;
                }

            
                
            // The start index moves forward by one full page size even when the page held fewer
            // assets.
            retrieved+=pageSize;
            page++;
            
        }
        
        
        return issues;

    }




    /***
     * Refreshs all bugs for all projects.
     */
    @Override
    public void refreshIssues() {
        // Full reload with no session, so stored filters apply.
        refreshAll(null);
    }

    

    public void refreshAll(HttpSession session) {
        // Always passes allIssues as true.
        refreshAll(session,true);
    }


    /***
     * Refreshs all bugs for all projects.
     */
    public synchronized void refreshAll(HttpSession session, boolean allIssues) {

        // Rebuilds both caches: projectIds first, then a fresh issuesByProject filled once for
        // each project.
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all versionone issues...");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");

    
        // populate the set of target projects
            projectIds =  loadProjects(session,allIssues);
    

        // Replaced before the loop, so readers never see issues from an earlier refresh mixed with
        // new ones.
        issuesByProject = new Hashtable();

        Enumeration e;
        int j;
        ProjectInfo p;

        // verify that projects exist
        if ( (projectIds!=null) && (projectIds.size()>0) ) {

            e = projectIds.keys();

            // browse items
            while (e.hasMoreElements()) {
                j = (Integer) e.nextElement();
                p = (ProjectInfo) projectIds.get(j);
                // loadProjectIssues fills issuesByProject for project j; the session is passed so
                // session filters can apply.
                loadProjectIssues(session, j);
            }

        }


    }




    /**
     * Finds the key of a bug from its identifier.
     *
     * @param issueId The bug identifier
     * @return the bug key, or "not found"
     */
    @Override
    public synchronized String getIssueTitle(int issueId) {

        // initializations
        Enumeration projectEnum;
        // Returns the IssueRecord key of the issue, or "not found".
        String projectKey;
        Hashtable bugs;

        // load the bugs if required
        if ((issuesByProject==null)||(issuesByProject.size()==0)) refreshIssues();

        // scan all projects to try to find the corresponding bug
        if (projectIds==null) return "not found";
        projectEnum = projectIds.keys();

        while (projectEnum.hasMoreElements()) {

            // projectIds keys are Integers, and issuesByProject is keyed by the string form, so
            // the key is turned into a string.
            projectKey = projectEnum.nextElement()+"";
            bugs = (Hashtable) issuesByProject.get(projectKey);

            if (bugs!=null && bugs.containsKey(issueId)) return ((IssueRecord) bugs.get(issueId)).key;

        }

        return "not found";

    }


    /**
     * Exports the project list as a XML fragment.
     *
     * @return a XML fragment in string format
     */
    @Override
    public String getTitle() {

        // initializations
        Hashtable p =  loadProjects();
        // Makes a fresh server read rather than using projectIds; a failed read gives an empty
        // list. As a side effect it also rebuilds projectIdsByName.
        if (p == null) p = new Hashtable();
        Enumeration e;

        int j;

        StringBuffer content = new StringBuffer();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");

        // Projects come out in Hashtable enumeration order, not sorted, and names are escaped for
        // use as XML attributes.
        for (e = p.keys();e.hasMoreElements();) {
          j      = (Integer) e.nextElement();
          content.append("<project id=\""+j+"\" name=\""+com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(((ProjectInfo) p.get(j)).name)+"\"/>");
        }

        content.append("</list>");

        return(content.toString());

    }

    /**
     * Accessor on the hashtable containing all the projects.
     *
     * @return a Hashtable containing all projects by id.
     */
    @Override
    public Hashtable getProjectIssues() {
        // May be null before any load, or after a failed one.
        return(projectIds);
    }


    /**
     * Retrieves the details of a bug from the bug tracker.
     *
     * @param id The bug identifier in the bug tracker
     * @return the bug details as a XML form fragment
     */
    @Override
    public String getSessionValue(HttpSession session, String id) {


        // The session's issue type replaces the stored one only when it is present and non-blank.
        String overwrittenFilterIssueType = filterIssueTypes;
        if (session != null && session.getAttribute("thirdparty.bugtracking.filter.issuetypes") != null  && ((String)session.getAttribute("thirdparty.bugtracking.filter.issuetypes")).trim().length()>0) {
            overwrittenFilterIssueType = (String) session.getAttribute("thirdparty.bugtracking.filter.issuetypes");
        }

        
        // retrieve the information from the bug tracking system (i.e. Versionone)
        Document md = com.zenrano.xcommon.CXmlDocumentFactory.createXMLDoc(client.fetch("rest-1.v1/Data/"+overwrittenFilterIssueType+"/"+id+"?sel=Number,Name,Description,Priority.Name,Status.Name,FoundBy,Owners.Nickname,Timebox.Name"));

        // extract the target node
        Node node = com.zenrano.xcommon.CXmlDocumentFactory.getNodeFromXPath(md, "//Asset");
        
       
        String tmpNumber="", tmpName="", tmpDescription="", tmpPriority="", tmpStatus="", tmpReported="", tmpTimebox="";
        StringBuffer tmpOwner = new StringBuffer();
        
        // scan all node to retrieve its values
        for (int ipath = 0; node != null && ipath<node.getChildNodes().getLength(); ipath++) {
            
            Node currentNode = node.getChildNodes().item(ipath);
            String currentName  = currentNode.getAttributes().getNamedItem("name").getNodeValue();

            // Moves to the attribute's first child; an attribute without a value is skipped below.
            currentNode = currentNode.getFirstChild();
            
            if ( currentNode != null ) {
                
                if (currentName.equals("Number")) tmpNumber   = currentNode.getNodeValue();
                else if (currentName.equals("Name")) tmpName  = currentNode.getNodeValue();
                else if (currentName.equals("Description")) tmpDescription = currentNode.getNodeValue();
                else if (currentName.equals("Priority.Name")) tmpPriority   = currentNode.getNodeValue();
                else if (currentName.equals("Status.Name")) tmpStatus = currentNode.getNodeValue();
                else if (currentName.equals("FoundBy")) tmpReported = currentNode.getNodeValue();
                else if (currentName.equals("Owners.Nickname")) {
                    // Goes back up to the attribute element and joins the text of all its children
                    // with ", ", e.g. two values "a" and "b" give "a, b".
                    NodeList tmpOwnerNodes = currentNode.getParentNode().getChildNodes();
                    for (int i=0; i<tmpOwnerNodes.getLength(); i++) {
                        tmpOwner.append(tmpOwnerNodes.item(i).getTextContent());
                        if (i<tmpOwnerNodes.getLength()-1) tmpOwner.append(", ");
                    }
                } else if (currentName.equals("Timebox.Name")) tmpTimebox = currentNode.getNodeValue();
                
            }
            
        }

        
        // new xml content
        StringBuffer content = new StringBuffer();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
        content.append("<formItem type=\"string\"   id=\"2\"  name=\""+ AppContext.localization.getTerm("label.External_identifier")+"\" value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(tmpNumber) + "\" readOnly=\"true\"/>");
        // The connector's URL pattern is used with every "bug_id" replaced by the issue id.
        content.append("<formItem type=\"url_link\" id=\"1\"  name=\""+ AppContext.localization.getTerm("label.Url") +"\" value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replaceAll("bug_id", id)) + "\" readOnly=\"true\"/>");

        // The reporter, owner, priority, status, summary and description items are added only when
        // AppContext.acceptsCode(808) is true; the number, URL and sprint items are always added.
        if ( AppContext.acceptsCode(808) ) {
        
            content.append("<formItem type=\"string\"   id=\"3\"  name=\""+AppContext.localization.getTerm("label.Reporter")+"\" value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(tmpReported) + "\" readOnly=\"true\"/>");

            content.append("<formItem type=\"string\"   id=\"4\"  name=\""+AppContext.localization.getTerm("label.Assigned_to")+"\" value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(tmpOwner.toString()) + "\" readOnly=\"true\"/>");
            content.append("<formItem type=\"string\"   id=\"5\"  name=\""+AppContext.localization.getTerm("label.Priority")+"\" value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(tmpPriority) + "\" readOnly=\"true\"/>");
            content.append("<formItem type=\"string\"   id=\"7\"  name=\""+AppContext.localization.getTerm("label.Status")+"\" value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(tmpStatus) + "\" readOnly=\"true\"/>");
            content.append("<formItem type=\"string\"   id=\"9\"  name=\""+AppContext.localization.getTerm("label.Summary")+"\" value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(tmpName) + "\" readOnly=\"true\"/>");
            content.append("<formItem type=\"web\"      id=\"10\" name=\""+AppContext.localization.getTerm("label.Description")+"\" readOnly=\"true\">");
            // A description that is null or the literal text "null" gives an empty CDATA block.
            // Otherwise it is formatted with DescriptionFormatter (mode 8) and escaped for CDATA.
            content.append("<![CDATA[" + (tmpDescription!=null && !tmpDescription.equals("null") ? com.zenrano.xcommon.utils.CTextUtils.escapeStringForCDATA(DescriptionFormatter.format((short) 8, tmpDescription)) : "") + "]]>");
            content.append("</formItem>");
        }

        // The sprint item comes from Timebox.Name and has a fixed label, not a localized one.
        content.append("<formItem type=\"string\"   id=\"102\"  name=\"Sprint\"   value=\"" + com.zenrano.xcommon.utils.CTextUtils.escapeAttributeString(tmpTimebox)+ "\" readOnly=\"true\"/>");
        
        
        content.append("</form>");

        return(content.toString());

    }


    
    @Override
    public com.zenrano.xcommon.type.descriptor.CDefectDescriptor getDefectDescriptor(HttpSession actualSession, int cId, int defectId) {

        // Looks up one defect by id in the cached issues, limited to the projects this session may
        // access, and returns null if it is not found.
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "getIssueDetailsFromId_API()");
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Projects actually accessible: " + projectIds);
        if ( (issuesByProject!=null) && (issuesByProject.size()>0) ) {
            com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: size=" + issuesByProject.size());
        } else
            com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: " + issuesByProject);
        
        
        // extract the access rights matrix from the HttpSession
        Vector connectorFolderAccessRights = com.zenrano.xapiserver.AuthSessionUtils.getDefectFolderAccessRights(actualSession, cId);
                
        com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true,  "[sql query eng ]  ", "["+com.zenrano.xapiserver.ApiResponses.getSessionLabel(actualSession)+"] connectorFolderAccessRights="+connectorFolderAccessRights);

        
        int i, j;
        // The projects to search are, first, the session's access-rights list when it is non-null,
        // even if empty; then the cached project ids; and only when no projects are cached, a full
        // refresh.
        Vector projectsToCheck = new Vector();

        // determine the projects to search in
        if (connectorFolderAccessRights != null) {
            projectsToCheck = new Vector(connectorFolderAccessRights);
        } else if ( (projectIds != null) && (projectIds.size()>0)) {
            projectsToCheck = new Vector( projectIds.keySet() );
        } else if ( (projectIds == null) || (projectIds.size()==0)) {
            refreshIssues();
            if (projectIds != null) projectsToCheck = new Vector( projectIds.keySet() );
        }

        // scan all projects to try to find the corresponding defect
        Hashtable issues;



        for (i=0;i<projectsToCheck.size();i++) {
            // Entries are cast to Integer, so the access-rights vector must hold Integer project
            // ids.
            j = ((Integer) projectsToCheck.get(i)).intValue();

            com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 4, AppContext.logLevel, true,  "[thread utils  ]  ", "["+com.zenrano.xapiserver.ApiResponses.getSessionLabel(actualSession)+"] searching in project " + j);

            // issuesByProject is keyed by the project id as a string.
            issues = (Hashtable) issuesByProject.get(j+"");


            // A project not yet loaded is loaded on demand and then read again; if it is still
            // missing, it is skipped.
            if (issues==null)  {
            	loadProjectIssues(actualSession,j);
                issues = (Hashtable) issuesByProject.get(j+"");
            }
                
            if (issues==null) continue;

            Object[] issuesArray = issues.keySet().toArray(new Integer[0]);

            // A linear scan over the project's issues that compares IssueRecord.id with defectId
            // and returns the first match.
            for (int k=0; k<issuesArray.length;k++) {

                if (((IssueRecord) issues.get(issuesArray[k])).id == defectId) {



                    com.zenrano.xcommon.utils.CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "bug details found for " + ((IssueRecord) issues.get(issuesArray[k])).id);

                    IssueRecord br = ((IssueRecord) issues.get(issuesArray[k]));
                    
                    // The descriptor carries the project id j where the defect was found and a URL
                    // made from the connector's pattern, with "bug_id" replaced by the id.
                    return(new com.zenrano.xcommon.type.descriptor.CDefectDescriptor(br.id, br.key, br.name, br.status, br.severity, br.priority, j, "" ,  AppContext.bugTrackingPropsAlt.urlPattern[refreshCount].replace("bug_id",br.id+"")));

                }

            }

        }

        return null;

    }

    
    /**
     * Reloads all bugs for all projects.
     */
    @Override
    public void disconnect() {
        // Does not close the client; it only runs a full reload through refreshIssues.
        refreshIssues();
    }


    
    /**
     * Lists the status names "Done" and "Accepted".
     *
     * @return a vector of string
     */
    @Override
    public Vector getClosedStatuses() {
        
        // A new vector on each call, so callers may change it without touching later results.
        Vector res = new Vector(2);
        res.add("Done");
        res.add("Accepted");
        
        return res;
    }

    /**
     * Maps status names to weights, ignoring case: empty or "Future" gives 10, "Accepted" or "In
     * Progress" gives 30, "Done" gives 50, and any other name gives 20. A null status throws.
     */
    @Override
    public short getStatusWeight(String status) {
        
        if (status.equalsIgnoreCase(""))
            return 10;
        
        else if (status.equalsIgnoreCase("Future"))
            return 10;
        
        else if (status.equalsIgnoreCase("Accepted"))
            return 30;
        
        else if (status.equalsIgnoreCase("In Progress"))
            return 30;
        
        else if (status.equalsIgnoreCase("Done"))
            return 50;
        
        return 20;
    }

    /**
     * Maps priority names to weights, ignoring case: "High" gives 10, empty or "Medium" gives 20,
     * "Low" gives 30, and any other name gives 20, e.g. "Urgent" gives 20.
     */
    @Override
    public short getHighWeight(String priority) {
        
        if (priority.equalsIgnoreCase("High"))
            return 10;
        
        else if (priority.equalsIgnoreCase(""))
            return 20;
        
        else if (priority.equalsIgnoreCase("Medium"))
            return 20;
        
        else if (priority.equalsIgnoreCase("Low"))
            return 30;
        
        return 20;
    }

}
