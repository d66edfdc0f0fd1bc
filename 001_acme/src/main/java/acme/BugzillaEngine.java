/*
 * Connects to a Bugzilla server over XML-RPC and mirrors its products and bugs into caches
 * inherited from AbstractIssueReport. projectIds maps Integer product ids to ProjectInfo, and
 * issuesByProject maps each product id, as a String, to a table of IssueRecord keyed by Integer
 * bug id. The constructor builds the client and the Product and Bug proxies; if the URL is
 * malformed those proxies stay null and the refresh and report paths skip their work.
 * refreshAllIssues loads the products and then runs one bug search per product. writeReport always
 * refreshes first, while getIssueTitle and getDefectDescriptor refresh only when their cache is
 * empty. The weight methods turn Bugzilla status, severity and priority names into sortable
 * numbers stored in each IssueRecord.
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
import com.zenrano.xstudio.sql.external_bugtracking.bugzilla_xmlrpc_3_x.dynamic_proxy.Bug;
import com.zenrano.xstudio.sql.external_bugtracking.bugzilla_xmlrpc_3_x.dynamic_proxy.Bugzilla;
import com.zenrano.xstudio.sql.external_bugtracking.bugzilla_xmlrpc_3_x.dynamic_proxy.Product;
import com.zenrano.xstudio.sql.external_bugtracking.bugzilla_xmlrpc_3_x.dynamic_proxy.User;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

public class BugzillaEngine
  extends AbstractIssueReport
{
  /**
   * Sent both as HTTP basic credentials on every call and as the login pair in checkConnection.
   */
  private final String username;
  private final String password;
  
  private XmlRpcClientConfigImpl config;
  /**
   * Package-private so code in the same package can reach the configured client;
   * ServerTransportFactory also receives it at construction.
   */
  XmlRpcClient client;
  private XmlRpcTransportFactory transportFactory;
  private XmlRpcProxyFactory proxyFactory;
  /**
   * Product names parsed from a ";"-separated setting; loadProjects keeps only exact,
   * case-sensitive matches, and an empty vector keeps every product.
   */
  private final Vector projectFilter;
  /**
   * Status names parsed from a ";"-separated setting and sent as the bug_status search criterion;
   * when empty, no status criterion is sent.
   */
  private final Vector statusFilter;
  /**
   * Stays null when the URL cannot be parsed; writeReport and refreshAllIssues test this before
   * any network call.
   */
  private Product productProxy;
  private Bug bugProxy;
  
  public BugzillaEngine(int refreshCount)
  {
    // Credentials come from AppContext.loginUsername and loginPassword only when authentication is the
    // user's-login-credentials option, that value is non-null, and per-user settings are off or
    // hold a blank username. Otherwise the configured username and password for this index are
    // used. refreshCount selects the entry in every per-connector settings array.
    this(
        refreshCount, 
        AppContext.bugTrackingPropsAlt.urlXmlRpcServer[refreshCount], 
        ((AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals("User's login credentials (XStudio or LDAP/Active Directory)")) && (AppContext.loginUsername != null) && ((!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount]) || (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount] == null) || (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length() <= 0)) ? AppContext.loginUsername : AppContext.bugTrackingPropsAlt.username[refreshCount]), 
        ((AppContext.bugTrackingPropsAlt.authentication[refreshCount].equals("User's login credentials (XStudio or LDAP/Active Directory)")) && (AppContext.loginPassword != null) && ((!AppContext.userPreferencesProps.thirdPartyBugTrackingUserBasedSettingsEnabled[refreshCount]) || (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount] == null) || (AppContext.userPreferencesProps.thirdPartyBugTrackingUsername[refreshCount].trim().length() <= 0)) ? AppContext.loginPassword : AppContext.bugTrackingPropsAlt.getPassword(refreshCount)), 
        AppContext.bugTrackingPropsAlt.filterProjects[refreshCount], 
        AppContext.bugTrackingPropsAlt.filterStatus[refreshCount], 
        AppContext.bugTrackingPropsAlt.filterIssueTypes[refreshCount]);
  }
  
  /**
   * Builds the whole client stack in one pass; the issueFilter argument is accepted but not read
   * in this constructor.
   */
  public BugzillaEngine(int refreshCount, String url, String username, String password, String projectFilter, String statusFilter, String issueFilter)
  {
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the BUGZILLA engine " + url + "...");
    
    this.refreshCount = refreshCount;
    this.username = username;
    this.password = password;
    // For example "Alpha;Beta" becomes the vector [Alpha, Beta].
    this.projectFilter = CConversionUtils.delimitedStringToStringVector(projectFilter, ";");
    this.statusFilter = CConversionUtils.delimitedStringToStringVector(statusFilter, ";");
    
    // Explicit nulls so that a MalformedURLException thrown at setServerURL leaves these fields,
    // and the proxies after them, unset rather than half-built.
    this.config = ((XmlRpcClientConfigImpl)null);
    this.client = ((XmlRpcClient)null);
    this.proxyFactory = ((XmlRpcProxyFactory)null);
    try
    {
      this.config = new XmlRpcClientConfigImpl();
      this.config.setServerURL(new URL(url));
      this.config.setBasicUserName(username); 
      this.config.setBasicPassword(password); 
      this.config.setEncoding("UTF-8");
      // Apache XML-RPC takes milliseconds here: 30 seconds to connect and 5 minutes to wait for a
      // reply, since searches over large products can be slow.
      this.config.setConnectionTimeout(30000);
      this.config.setReplyTimeout(300000);
      this.client = new XmlRpcClient();
      this.client.setConfig(this.config);
      this.proxyFactory = new XmlRpcProxyFactory(this.client);
      // The transport factory is given this engine as well as the client, so requests go through
      // ServerTransportFactory instead of the default transport.
      this.transportFactory = new ServerTransportFactory(this, this.client);
      this.client.setTransportFactory(this.transportFactory);
      this.productProxy = ((Product)this.proxyFactory.newInstance(Product.class));
      this.bugProxy = ((Bug)this.proxyFactory.newInstance(Bug.class));
    }
    catch (MalformedURLException ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Tests the settings by logging in through User.login and then reading the server version; any
   * Throwable, including a null proxy factory, is reported as a configuration error and yields
   * STATUS_WARNING instead of STATUS_OK.
   */
  public short checkConnection()
  {
    try
    {
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "logging in BUGZILLA...");
      
      Hashtable params = new Hashtable();
      params.put("login", this.username);
      params.put("password", this.password);
      params.put("remember", Boolean.valueOf(true));
      
      HashMap results = ((User)this.proxyFactory.newInstance(User.class)).login(params);
      
      String sessionName = results.get("session_name") + "=" + results.get("sessid"); 
      // A second call after login, so the check passes only if an authenticated request also
      // succeeds.
      String version = (String)((Bugzilla)this.proxyFactory.newInstance(Bugzilla.class)).version().get("version");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "Bugzilla version: " + version);
      
      return DatabaseSetup.STATUS_OK;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      DatabaseSetup.reportConfigError(
          AppContext.localization.getTerm("error.title.Sql_error"),
          AppContext.localization.getTerm("error.content._Invalid_connection"),
          AppContext.localization.getTerm("error.resolution.Check_your_connection_settings")); 
    }
    return DatabaseSetup.STATUS_WARNING;
  }
  
  /**
   * Appends a JSON array body of folder objects, one per visible product, each holding its bugs as
   * "d" children; the caller supplies the surrounding brackets and the defect-to-test id arrays.
   */
  @Override
  public synchronized void writeReport(HttpSession session, int connectorIndex, short connectorId, String folderName, StringBuffer xmlData, HashMap mapCidArrayDescriptorForC)
  {
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "getting defect tree (API)...");
    
    // Must be set before refreshAllIssues below, because fetchIssues drops RESOLVED bugs while
    // ready is false; from now on reports include them.
    this.ready = true;
    
    Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, connectorIndex);
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);

    // Without proxies nothing is appended, so the caller receives an empty list for this
    // connector.
    if ((this.productProxy == null) || (this.bugProxy == null)) {
      return;
    }
    refreshAllIssues(session);
    
    // Despite its name, this flag becomes true after the first folder is written, so a comma is
    // prepended to every folder except the first.
    boolean firstChild = false;
    // Folders come out in the order CUtils.sortMapByValue gives for the ProjectInfo values, not in
    // hash order.
    Set<Map.Entry> sortedEntries = (Set<Map.Entry>) CUtils.sortMapByValue(projectIds).entrySet();
    Iterator<Map.Entry> entries = sortedEntries.iterator();
    while (entries.hasNext())
    {
      Map.Entry entry = entries.next();
      
      int productId = ((Integer)entry.getKey()).intValue();
      ProjectInfo projectInfo = (ProjectInfo)entry.getValue();
      
      // A null rights vector means no restriction; an empty vector hides every product.
      if ((connectorFolderAccessRights == null) || 
        (connectorFolderAccessRights.contains(Integer.valueOf(productId))))
      {
        if (firstChild) {
          xmlData.append(",");
        } else {
          firstChild = true;
        }
        xmlData.append("{\"type\":\"fl\",");
        
        xmlData.append("\"cId\":" + connectorId + ",");
        xmlData.append("\"cIndex\":" + connectorIndex + ",");
        xmlData.append("\"id\":" + productId + ",");
        xmlData.append("\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(projectInfo.name)) + "\",");
        xmlData.append("\"childs\":[");
        
        // The lookup always finds a table here, because the refresh just above stores one for
        // every key of projectIds, even when the search failed.
        Hashtable issues = (Hashtable)issuesByProject.get("" + productId);
        Integer[] issueIds = (Integer[])issues.keySet().toArray(new Integer[0]);
        // Ascending sort followed by the reverse loop emits, for ids 3, 7 and 5, the order 7, 5,
        // 3.
        Arrays.sort(issueIds);
        // newest issues first
        for (int i = issueIds.length - 1; i >= 0; i--)
        {
          IssueRecord information = (IssueRecord)issues.get(issueIds[i]);
          // mapCidArrayDescriptorForC is keyed by bug id; a bug with no entry gets an empty "T"
          // array.
          CIdArrayDescriptor idArrayDescriptor = (CIdArrayDescriptor)mapCidArrayDescriptorForC.get(Integer.valueOf(information.id));
          String idArray = idArrayDescriptor == null ? "[]" : idArrayDescriptor.idArray.toString();
          
          // Names are HTML-escaped before JSON escaping; status, severity and priority carry the
          // numeric weights, with the Bugzilla text in the Str fields, and nbD is fixed at 1 per
          // bug.
          xmlData
            .append("{\"type\":\"d\",\"cId\":" + connectorId + ",\"cIndex\":" + connectorIndex + ",\"id\":" + information.id + ",\"key\":\"" + information.id + "\",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(information.name)) + "\",\"status\":\"" + information.status + "\",\"statusStr\":\"" + CTextUtils.escapeJsonValue(information.statusName) + "\",\"severity\":\"" + information.severity + "\",\"severityStr\":\"" + CTextUtils.escapeJsonValue(information.severityName) + "\",\"priority\":\"" + information.priority + "\",\"priorityStr\":\"" + CTextUtils.escapeJsonValue(information.priorityName) + "\",\"nbD\":1,\"T\":" + idArray + "}");
          // Separator only between bugs, so the last one is followed directly by the closing
          // bracket.
          if (i > 0) {
            xmlData.append(",");
          }
        }
        if (xmlData.charAt(xmlData.length() - 1) == ',') {
          xmlData.deleteCharAt(xmlData.length() - 1);
        }
        xmlData.append("]}");
      }
    }
  }
  
  private synchronized Hashtable getProjects()
  {
    return loadProjects(null);
  }
  
  /**
   * Reads every product the login can access, fetches their names in one call, and keeps those
   * passing projectFilter; the session argument is not read.
   */
  private synchronized Hashtable loadProjects(HttpSession session)
  {
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "getting all projects...");
    Hashtable result = new Hashtable();
    
    // This call sits outside the try, so a failure here propagates to the caller, while failures
    // below are printed and return whatever was collected so far.
    Vector tmpVector = toIntegerVector((Object[])((HashMap)this.productProxy.get_accessible_products()).get("ids"));
    try
    {
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "" + tmpVector.size() + " products available");
      Hashtable params = new Hashtable();
      // Ids are sent as strings, so 12 becomes "12".
      params.put("ids", CConversionUtils.vectorIntToVectorString(tmpVector));
      Object[] products = (Object[])this.productProxy.get(params).get("products");
      for (int i = 0; i < products.length; i++)
      {
        int id = ((Integer)((HashMap)products[i]).get("id")).intValue();
        String name = (String)((HashMap)products[i]).get("name");
        
        // The filter is checked against the raw Bugzilla name, before replaceForbiddenCharacters
        // alters it for storage.
        if ((this.projectFilter.contains(name)) || (this.projectFilter.isEmpty())) {
          result.put(Integer.valueOf(id), new ProjectInfo(id + "", CTextUtils.replaceForbiddenCharacters(name)));
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  @Override
  public synchronized Hashtable getIssuesForProject(String id)
  {
    return fetchIssues(null, id);
  }
  
  /**
   * Searches one product by name and returns its bugs keyed by Integer bug id; any exception, such
   * as a non-numeric id or a product missing from projectIds, yields an empty or partly filled
   * table.
   */
  @Override
  public synchronized Hashtable fetchIssues(HttpSession session, String id)
  {
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all BUGZILLA issues in project " + id + "...");
    Hashtable projectIssues = new Hashtable();
    
    Hashtable params = new Hashtable();
    try
    {
      int productId = Integer.parseInt(id);
      
      // Requires projectIds to be loaded already, since the search is by product name, not id.
      String productName = ((ProjectInfo)this.projectIds.get(Integer.valueOf(productId))).name;
      
      if (!this.statusFilter.isEmpty())
      {
        // The filter is copied into a fresh vector before being passed to the request.
        Vector tmpVector = new Vector();
        for (Iterator i = this.statusFilter.iterator(); i.hasNext();) {
          tmpVector.addElement(i.next());
        }
        params.put("bug_status", tmpVector);
      }
      params.put("product", productName);
      // include_fields limits the reply to the eight fields read below.
      Vector outputFields = new Vector();
      
      outputFields.addElement("id");
      outputFields.addElement("summary");
      outputFields.addElement("description");
      outputFields.addElement("creator");
      outputFields.addElement("assigned_to");
      outputFields.addElement("priority");
      outputFields.addElement("severity");
      outputFields.addElement("status");
      params.put("include_fields", outputFields);
      
      Object[] resultBugs = (Object[])this.bugProxy.search(params).get("bugs");
      for (int i = 0; i < resultBugs.length; i++)
      {
        HashMap resultBug = (HashMap)resultBugs[i];
        int bugId = ((Integer)resultBug.get("id")).intValue();
        String bugSummary = (String)resultBug.get("summary");
        String bugDescription = (String)resultBug.get("description");
        String bugCreator = (String)resultBug.get("creator");
        String bugAssignedTo = (String)resultBug.get("assigned_to");
        String tmp = (String)resultBug.get("priority");
        String bugPriority = tmp;
        tmp = (String)resultBug.get("severity");
        String bugSeverity = tmp;
        tmp = (String)resultBug.get("status");
        String bugStatus = tmp;
        // Example: with ready false, a bug in status "resolved" is skipped while a CLOSED or
        // VERIFIED bug is kept; once writeReport has set ready, every returned bug is kept.
        if ((!bugStatus.equalsIgnoreCase("RESOLVED")) || (this.ready))
        {
          String bugKey = "" + bugId;
          
          // The key is the decimal bug id, the three weights come from the methods below, and the
          // owning product id is stored as the final argument.
          IssueRecord bug = new IssueRecord(bugKey, bugId, bugSummary, bugDescription, bugCreator, bugAssignedTo, 
            getStatusWeight(bugStatus), bugStatus, 
            getMediumWeight(bugSeverity), bugSeverity, 
            getHighWeight(bugPriority), bugPriority, "-", id);
            
          projectIssues.put(Integer.valueOf(bugId), bug);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return projectIssues;
  }
  
  @Override
  public void refreshIssues()
  {
    refreshAllIssues(null);
  }
  
  /**
   * Replaces both caches wholesale, loading products first because fetchIssues looks up each
   * product's name in projectIds; with null proxies the old caches are left untouched.
   */
  public synchronized void refreshAllIssues(HttpSession session)
  {
    CTraceUtils.trace((short)4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
    CTraceUtils.trace((short)4, AppContext.logLevel, true, "[sql query eng ]  ", "Retrieving/refreshing all bugzilla issues...");
    CTraceUtils.trace((short)4, AppContext.logLevel, true, "[sql query eng ]  ", "-------------------------------------------------------");
    if ((this.productProxy != null) && (this.bugProxy != null))
    {
      this.projectIds = loadProjects(session);
      this.issuesByProject = new Hashtable();
      
      Enumeration projectIssuesId = this.projectIds.keys();
      while (projectIssuesId.hasMoreElements())
      {
        int id = ((Integer)projectIssuesId.nextElement()).intValue();
        // Goes through getIssuesForProject, so the session is not passed on to the search.
        Hashtable tmpHashtable = getIssuesForProject(id + "");
        this.issuesByProject.put(id + "", tmpHashtable);
      }
    }
  }
  
  /**
   * Returns the cached key for a bug id, which is its decimal id, so 42 found in any product
   * yields "42"; "not found" when no product holds it.
   */
  @Override
  public synchronized String getIssueTitle(int issueId)
  {
    if ((this.issuesByProject == null) || (this.issuesByProject.size() == 0)) {
      refreshIssues();
    }
    Enumeration eProjectIssuesId = this.projectIds.keys();
    while (eProjectIssuesId.hasMoreElements())
    {
      int id = ((Integer)eProjectIssuesId.nextElement()).intValue();
      // Assumes every product in projectIds has a table in issuesByProject, which refreshAllIssues
      // guarantees.
      Hashtable tmpHashtable = (Hashtable)this.issuesByProject.get(id + "");
      if (tmpHashtable.containsKey(Integer.valueOf(issueId)))
      {
        IssueRecord temp = (IssueRecord)tmpHashtable.get(Integer.valueOf(issueId));
        return temp != null ? temp.key : "";
      }
    }
    return "not found";
  }
  
  /**
   * Builds an XML list of product ids and escaped names from a fresh product query, not from the
   * cached projectIds.
   */
  @Override
  public String getTitle()
  {
    StringBuffer listTitle = new StringBuffer();
    listTitle.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");
    
    Hashtable allProjectIssues = getProjects();
    Enumeration iter = allProjectIssues.keys();
    String value = "";
    while (iter.hasMoreElements())
    {
      int id = ((Integer)iter.nextElement()).intValue();
      ProjectInfo info = (ProjectInfo)allProjectIssues.get(Integer.valueOf(id));
      value = CTextUtils.escapeAttributeString(info.toString());
      
      listTitle.append("<project id=\"" + id + "\" name=\"" + value + "\"/>");
    }
    listTitle.append("</list>");
    return listTitle.toString();
  }
  
  /**
   * Returns the live product cache itself, so later refreshes replace what the caller holds only
   * if it asks again.
   */
  @Override
  public Hashtable getProjectIssues()
  {
    return this.projectIds;
  }
  
  /**
   * Fetches one bug by key and renders it as an XML form; the id and URL items are always present,
   * the rest only when AppContext.acceptsCode(808) is true.
   */
  @Override
  public String getSessionValue(HttpSession session, String issueKey)
  {
    StringBuffer formData = new StringBuffer();
    
    Hashtable params = new Hashtable();
    Vector idsVector = new Vector();
    idsVector.addElement(issueKey);
    params.put("ids", idsVector);
    Vector outputFields = new Vector();
    
    outputFields.addElement("summary");
    outputFields.addElement("description");
    outputFields.addElement("creator");
    outputFields.addElement("assigned_to");
    outputFields.addElement("priority");
    outputFields.addElement("severity");
    outputFields.addElement("status");
    params.put("include_fields", outputFields);
    
    Object[] results = (Object[])this.bugProxy.get(params).get("bugs");
    
    // Only the first returned bug is used, since exactly one id was requested.
    HashMap resultBug = (HashMap)results[0];
    if (resultBug != null)
    {
      String bugSummary = (String)resultBug.get("summary");
      String bugDescription = (String)resultBug.get("description");
      String bugCreator = (String)resultBug.get("creator");
      String bugAssignedTo = (String)resultBug.get("assigned_to");
      String tmp = (String)resultBug.get("priority");
      String bugPriority = tmp;
      tmp = (String)resultBug.get("severity");
      String bugSeverity = tmp;
      tmp = (String)resultBug.get("status");
      String bugStatus = tmp;
      
      formData.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");
      formData.append("<formItem type=\"integer\"  id=\"2\" name=\"" + AppContext.localization.getTerm("label.External_identifier") + "\" value=\"" + issueKey + "\" readOnly=\"true\"/>");
      // String.replace swaps every literal "bug_id" in the configured pattern for the URL-escaped
      // key, so key "42" fills each placeholder with 42.
      formData.append("<formItem type=\"url_link\" id=\"1\" name=\"" + AppContext.localization.getTerm("label.Url") + "\" value=\"" + CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[this.refreshCount].replace("bug_id", CTextUtils.escapeURLString(issueKey))) + "\" readOnly=\"true\"/>");
      if (AppContext.acceptsCode(808))
      {
        formData.append("<formItem type=\"string\"   id=\"9\" name=\"" + AppContext.localization.getTerm("label.Name") + "\" value=\"" + CTextUtils.escapeAttributeString(bugSummary) + "\" readOnly=\"true\"/>");
        formData.append("<formItem type=\"string\"   id=\"3\" name=\"" + AppContext.localization.getTerm("label.Reporter") + "\" value=\"" + CTextUtils.escapeAttributeString(bugCreator) + "\" readOnly=\"true\"/>");
        formData.append("<formItem type=\"string\"   id=\"4\" name=\"" + AppContext.localization.getTerm("label.Assigned_to") + "\" value=\"" + CTextUtils.escapeAttributeString(bugAssignedTo) + "\" readOnly=\"true\"/>");
        formData.append("<formItem type=\"string\"   id=\"5\" name=\"" + AppContext.localization.getTerm("label.Priority") + "\" value=\"" + CTextUtils.escapeAttributeString(bugPriority) + "\" readOnly=\"true\"/>");
        formData.append("<formItem type=\"string\"   id=\"6\" name=\"" + AppContext.localization.getTerm("label.Severity") + "\" value=\"" + CTextUtils.escapeAttributeString(bugSeverity) + "\" readOnly=\"true\"/>");
        formData.append("<formItem type=\"string\"   id=\"7\" name=\"" + AppContext.localization.getTerm("label.Status") + "\" value=\"" + CTextUtils.escapeAttributeString(bugStatus) + "\" readOnly=\"true\"/>");
        formData.append("<formItem type=\"html\"     id=\"10\" name=\"" + AppContext.localization.getTerm("label.Description") + "\" readOnly=\"true\">");
        // A description that is null or the literal text "null" gives an empty CDATA block;
        // otherwise it is formatted and escaped so it cannot close the CDATA section early.
        formData.append("<![CDATA[" + ((bugDescription != null) && (!bugDescription.equals("null")) ? CTextUtils.escapeStringForCDATA(DescriptionFormatter.format((short)12, bugDescription)) : "") + "]]>");
        formData.append("</formItem>");
      }
      formData.append("</form>");
    }
    return formData.toString();
  }
  
  /**
   * Looks up a bug in the cached per-product tables and returns a descriptor with its weights and
   * a browse URL; returns null when no searched product holds the id.
   */
  @Override
  public CDefectDescriptor getDefectDescriptor(HttpSession session, int thirdParyBugTrackingIndex, int issueId)
  {
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "getIssueDetailsFromId_API()");
    
    CTraceUtils.trace((short)4, AppContext.logLevel, true, "[sql query eng ]  ", "- Projects actually accessible: " + this.projectIds);
    if ((this.issuesByProject == null) || (this.issuesByProject.size() <= 0))
    {
      CTraceUtils.trace((short)4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: " + this.issuesByProject);
    }
    else
    {
      CTraceUtils.trace((short)4, AppContext.logLevel, true, "[sql query eng ]  ", "- Project Issues actually accessible: size=" + this.issuesByProject.size());
    }
    Vector connectorFolderAccessRights = AuthSessionUtils.getDefectFolderAccessRights(session, thirdParyBugTrackingIndex);
    CTraceUtils.trace((short)4, AppContext.logLevel, true, "[sql query eng ]  ", "[" + ApiResponses.getSessionLabel(session) + "] connectorFolderAccessRights=" + connectorFolderAccessRights);
    
    // Projects are searched in this order of preference: the session's rights when not null, then
    // the cached ids, then ids from a fresh refresh. As in writeReport, an empty rights vector
    // here means search nothing.
    Vector searchProjects = new Vector();
    if (connectorFolderAccessRights != null) {
      searchProjects = new Vector(connectorFolderAccessRights);
    } else if ((this.projectIds != null) && (this.projectIds.size() > 0)) {
      searchProjects = new Vector(this.projectIds.keySet());
    } else if ((this.projectIds == null) || (this.projectIds.size() == 0)) {
      refreshIssues();
      searchProjects = new Vector(this.projectIds.keySet());
    }
    for (int i = 0; i < searchProjects.size(); i++)
    {
      int projectId = ((Integer)searchProjects.get(i)).intValue();
      
      CTraceUtils.trace((short)4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + ApiResponses.getSessionLabel(session) + "] searching in project " + projectId);
      
      Hashtable tmp = (Hashtable)this.issuesByProject.get(projectId + "");
      if (tmp == null)
      {
        // loadProjectIssues is expected to fill issuesByProject for this product; if it still has
        // no table, the product is skipped.
        loadProjectIssues(session, projectId);
        tmp = (Hashtable)this.issuesByProject.get(projectId + "");
      }
      if (tmp != null)
      {
        Integer[] keys = (Integer[])tmp.keySet().toArray(new Integer[0]);
        for (int j = 0; j < keys.length; j++)
        {
          IssueRecord desc = (IssueRecord)tmp.get(keys[j]);
          // Linear scan by IssueRecord.id rather than a keyed get, matching on the stored id
          // field.
          if (desc.id == issueId)
          {
            CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "bug details found for " + desc.id);
            // Unlike getSessionValue, the id is put into the URL pattern without URL escaping;
            // being all digits, it needs none.
            return new CDefectDescriptor(desc.id, desc.key, desc.name, desc.status, desc.severity, desc.priority, projectId, "", AppContext.bugTrackingPropsAlt.urlPattern[this.refreshCount].replace("bug_id", desc.id + ""));
          }
        }
      }
    }
    return null;
  }
  
  @Override
  public void disconnect()
  {
    // Reloads both caches through refreshIssues; no connection or session state is released here.
    refreshIssues();
  }
  
  // statuses regarded as closed
  @Override
  public Vector getClosedStatuses()
  {
    // RESOLVED is also the one status fetchIssues can drop before writeReport has run; CLOSED bugs
    // are never dropped there.
    Vector result = new Vector(4);
    result.add("RESOLVED");
    result.add("CLOSED");
    return result;
  }
  
  /**
   * Lower weight means earlier in the lifecycle; matching ignores case, and any unlisted status
   * gets 20, the same as ASSIGNED.
   */
  @Override
  public short getStatusWeight(String bugStatus)
  {
    if ((bugStatus.equalsIgnoreCase("UNCONFIRMED")) || (bugStatus.equalsIgnoreCase("NEW"))) {
      return 10;
    }
    if ((bugStatus.equalsIgnoreCase("ASSIGNED")) || (bugStatus.equalsIgnoreCase("REOPENED"))) {
      return 20;
    }
    if (bugStatus.equalsIgnoreCase("RESOLVED")) {
      return 40;
    }
    if ((bugStatus.equalsIgnoreCase("VERIFIED")) || (bugStatus.equalsIgnoreCase("CLOSED"))) {
      return 50;
    }
    return 20;
  }
  
  /**
   * Severity weights run from 10 for blocker or critical to 40 for trivial; any other value, such
   * as "enhancement", gets 50 and so sorts after all known severities.
   */
  @Override
  public short getMediumWeight(String bugSeverity)
  {
    if ((bugSeverity.equalsIgnoreCase("blocker")) || (bugSeverity.equalsIgnoreCase("critical"))) {
      return 10;
    }
    if (bugSeverity.equalsIgnoreCase("major")) {
      return 20;
    }
    if ((bugSeverity.equalsIgnoreCase("normal")) || (bugSeverity.equalsIgnoreCase("minor"))) {
      return 30;
    }
    if (bugSeverity.equalsIgnoreCase("trivial")) {
      return 40;
    }
    return 50;
  }
  
  /**
   * Priority weights: Highest or High 10, Normal 20, Low or Lowest 30; unlisted values such as
   * "P1" fall back to 20.
   */
  @Override
  public short getHighWeight(String bugPriority)
  {
    if ((bugPriority.equalsIgnoreCase("Highest")) || (bugPriority.equalsIgnoreCase("High"))) {
      return 10;
    }
    if (bugPriority.equalsIgnoreCase("Normal")) {
      return 20;
    }
    if ((bugPriority.equalsIgnoreCase("Lowest")) || (bugPriority.equalsIgnoreCase("Low"))) {
      return 30;
    }
    return 20;
  }
  
  /**
   * Casts each element to Integer; the first non-Integer stops the loop and keeps what was added,
   * so [1, 2, "x", 4] gives [1, 2], and a null array gives an empty vector.
   */
  private static Vector toIntegerVector(Object[] inputTable) {
    Vector outputVector = new Vector();
    try{
      for(int idx=0; idx<inputTable.length; idx++) {
        outputVector.add((Integer)inputTable[idx]);
      }
    }
    catch(Exception ex) {
      System.err.println("- - - cast error in bugzillaHashToVectorInteger: " +ex.toString());
    }
    return outputVector;
  }
}
