package com.zenrano.xapiserver;
import acme.GlobalSettings2;
import acme.ServiceRegistry;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static endpoints for campaign categories, launcher configuration, the default web agent and
 * session instances. Each returns a JSON string, and a failed parameter check returns the
 * ApiResponses error text instead.
 */
public class CampaignSessionApi implements  
acme.PresetValues,
acme.ReportExportable,
acme.ShortSamples,
com.zenrano.xcommon.IConstants,
com.zenrano.xcommon.IConstantsStyle,
com.zenrano.xcommon.thread.IConstantsThread {

	private static final Object lock = new Object();

	
	public static String getCategories(HttpSession session, String strCampaignId) {
				
		String strError = ApiResponses.checkIdParameter("campaignId", strCampaignId);
		if(strError != null) return strError;
		
		NodeList nl1 = CXmlDocumentFactory.getNodeObjListFromXPath(
			CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getQueryService().getCampaignCategories(strCampaignId)),
			"//object");
		
		StringBuffer sb = new StringBuffer();
		sb.append("{\"list\":{\"category\":[");
		// With no nodes, the result is {"list":{"category":[]}}.
		if(nl1.getLength() > 0) {
			
			for(int indx=0; indx<nl1.getLength(); indx++) {
				
				Node node = nl1.item(indx);
				NamedNodeMap nnm = node.getAttributes();
				
				// The comma is left off after the last element so the array has no trailing comma.
				String strEndOfLineComma = ",";
				if(indx == nl1.getLength()-1)
					strEndOfLineComma = "";
								
				sb.append("{");
					
					// Every object node must carry id, name and jarName attributes, since
					// getNamedItem is dereferenced directly.
					sb.append(
						"\"categoryId\":\"" + 
						CTextUtils.escapeJsonValue( nnm.getNamedItem("id").getNodeValue() ) + "\"" +
						","
					);
					sb.append(
						"\"categoryName\":\"" + 
						CTextUtils.escapeJsonValue( nnm.getNamedItem("name").getNodeValue() ) + "\"" +
						","
					);
					sb.append(
						"\"jarName\":\"" + 
						CTextUtils.escapeJsonValue( nnm.getNamedItem("jarName").getNodeValue() ) + "\""
					);
				
				sb.append("}");	
				
				sb.append(strEndOfLineComma);
				
			}
		}
		sb.append("]}}");
		
		return sb.toString();
	}

	public static String getLauncherConfiguration(HttpSession session, String strCategoryId) {
		
		String strError = ApiResponses.checkIdParameter("categoryId", strCategoryId);
		if(strError != null) return strError;

		// 1. - get jar name to which a category belongs
		String strJarName = ServiceRegistry.getQueryService().getCategoryJarName(strCategoryId);
		// The dot must exist and not be the first character, so the base name taken before it
		// later is never empty. For example, "foo.jar" gives the configuration "foo.xml" and the
		// template folder "foo".
		if(strJarName != null && strJarName.length() > 0 && strJarName.indexOf(".") > 0) {
			
			// make the jar name an XML name by replacing .jar by .xml
			String strConfigurationFileName = strJarName.replaceAll(".jar", ".xml");
			
			CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
			"configuration file name: " + strConfigurationFileName);

			// 2. - get configuration file
			String strFile = GlobalSettings2.prefix + "/xstudio/launchers/" + strConfigurationFileName;
			
			File file1 = new File(strFile);
			// The installed launcher folder under the prefix takes precedence. The template folder
			// is only tried when this file is absent.
			if(file1.exists()) {
				
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
				"configuration file exists in " + file1.getAbsolutePath());
				
				String strXml = CFileUtils.FileToString(file1, "UTF-8");
				// The file is wrapped in <forms> so that content with several top-level elements
				// still forms one XML root before conversion.
				strXml = "<forms>" + strXml + "</forms>";
				
				// 3. - send it as JSON
				return CConversionUtils.xmlToJson(strXml);
			}
			
			// local development: configuration template from the launcher's source tree
			String strTemplateFile = "Y:\\XStudio\\src\\com\\xqual\\xlauncher\\" + strJarName.substring(0, strJarName.indexOf(".")) + "\\" + strConfigurationFileName;
			// This is the second and last location tried. If neither file exists, the caller gets
			// an error naming the jar.
			File file2 = new File(strTemplateFile);
			if(file2.exists()) {
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
				"NOT RUNNING ON A REAL SERVER: CONFIGURATION TEMPLATE: " + file2.getAbsolutePath());
				
				String strXml = CFileUtils.FileToString(file2, "UTF-8");
				strXml = "<forms>" + strXml + "</forms>";
				return CConversionUtils.xmlToJson(strXml);
			}
			
			return ApiResponses.errorResponse("Couldn't find configuration file for launcher " + strJarName + "!");
		}
		else {
			return ApiResponses.errorResponse("Invalid jar name!");
		}		
		
	}	

	public static String getConfigurationContent(HttpSession session, String strConfigId) {
		
		String returnValue = ServiceRegistry.getQueryService().getConfigurationContent(strConfigId);
		return ApiResponses.namedStringResponse(returnValue, "configurationContent");
	}

	public static String getJarXml(HttpSession session, String strJarName) {
		
		String strError = ApiResponses.checkStringParameter("jarName", strJarName);
		if(strError != null) return strError;
		
		String strXml = ServiceRegistry.getQueryService().getJarXml(strJarName);
		return CConversionUtils.xmlToJson(strXml);
	}

	public static String getCategoryXml(HttpSession session, String strCategory) {
		
		String strError = ApiResponses.checkIdParameter("category", strCategory);
		if(strError != null) return strError;		
		
		String strXml = ServiceRegistry.getQueryService().getCategoryListXml(strCategory);
		String strJson = CConversionUtils.xmlToJson(strXml);
		
		// fall back to an empty list
		if(strJson == null) {
			// If conversion yields null, the result falls back to an empty list.
			strJson = CConversionUtils.xmlToJson("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<list>" + "</list>");
		}
		
		return strJson;
	}
	
	// We have to get the default agent which has the name as '[Web Client]'.
	// It is intended for web client's behalf.
	
	public static int getDefaultAgentId(HttpSession session) {
		
		int intAgentId = -1;
		
		// The agent id is cached in the session, so the lookup or creation runs only on the first
		// call per session.
		if(session.getAttribute("agent_id") == null) {
			final String strAgentName = "[Web Client]";
			final String strAgentIP = "";

			// 1. - search if it already exist
			String strAgentId = ServiceRegistry.getQueryService().findAgentId(strAgentName, strAgentIP);
			if(strAgentId != null && strAgentId.length() != 0) {
				
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
				"default [Web client] agent already exists: " + strAgentId);
				// This assumes the query service returns a numeric id string.
				intAgentId = Integer.parseInt(strAgentId);
			}
			else {
				
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
				"default \"[Web client]\" agent does not exist yet!");
				
				// 2. - get default company
				int intCompanyId = ServiceRegistry.getQueryService().findRecordId("table_folder", "folder_name", "My Company", "folder_id_2", "8");
				// A non-positive id means the company was not found.
				if(intCompanyId <= 0) {
					
					//default company wasn't found. Therefore as a 'plan B' add a default company.
					
					intCompanyId = ServiceRegistry.getUpdateService().addCompany(
					 "My Company",
					 "8",
					 "[automatically generated while adding an agent]"
					);
					
					// When a company has to be created, the session must hold a "team_ids" Vector.
					Vector vectTeamIds = (Vector)session.getAttribute("team_ids");
					
					// give the session's teams access rights to the newly created company
					
					if(vectTeamIds.size() > 0) {
						
						int intAddUserAccessRightsResult = ServiceRegistry.getUpdateService().addUserAccessRights(vectTeamIds,  "" + intCompanyId);
						// A mismatch in the number of inserted rights is only logged and does not
						// stop the agent from being added.
						if(intAddUserAccessRightsResult != vectTeamIds.size()) {
							CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
							"number of inserted access rights: " + intAddUserAccessRightsResult + " - should be " + vectTeamIds.size() + " !!!");
						}
					}
				}
					
				// 3. - add this agent. Note that we use the default company's id as a foreign key
				intAgentId = ServiceRegistry.getUpdateService().addAgent(""+intCompanyId, strAgentName,  "-",  strAgentName + " automatically generated from XStudio.web");
				
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
				"default [Web client] agent created: " + intAgentId);
			}
			
			// 4. - save it to the session
			synchronized(session) {
				// The int is stored boxed and read back later with an Integer cast.
				session.setAttribute("agent_id", intAgentId);
			}
		}
		else {
			// retrieve the existing session variable	
			intAgentId = (Integer) session.getAttribute("agent_id");
			
			CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", 
			"default [Web client] agent saved in this session: " + intAgentId);
		}					
		return intAgentId;			
	}

	public static String getDefaultAgentResponse(HttpSession session) {
		
		int intAgentId = getDefaultAgentId(session);
		return ApiResponses.intResponse(intAgentId);
	}
	
	public static String getDefaultAgentObject(HttpSession session) {
		
		int intAgentId = getDefaultAgentId(session);
		String strAgentName = ServiceRegistry.getQueryService().getAgentName(""+intAgentId);
		
		// The id is numeric and left unquoted, while the name is escaped.
		String ret = "{\"object\":{\"id\":"+intAgentId+",\"name\":\""+ CTextUtils.escapeJsonValue(strAgentName)+"\"}}";
		
		return ret;
	}

	public static String getSessionFreezeStatus(HttpSession session, String strSessionId) {
		
		String strError = ApiResponses.checkIdParameter("sessionId", strSessionId);
		if(strError != null) return strError;
		
		int intFreezeStatus = ServiceRegistry.getQueryService().getSessionFreezeStatus(strSessionId);
		return ApiResponses.namedIntResponse(intFreezeStatus, "freezeStatus");
	}

	private static int findInstanceId(HttpSession session, int intSessionId, int intAgentId, int intInstanceIndex) {
		
		int intInstanceId = -1;
		// This selects the instance whose index attribute matches. For example, index 0 gives
		// /list/instance[@index='0']/@id.
		String strXPath = "/list/instance[@index='"+intInstanceIndex+"']/@id";
		intInstanceId = CXmlDocumentFactory.getNodeIntegerValueFromXPath(
			CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getQueryService().getSessionInstances(""+intSessionId, ""+intAgentId)),
			strXPath);
		return intInstanceId;
	}

	public static String getInstance(HttpSession session, String strSessionId, String strAgentId, String strInstanceIndex) {
		
		String sessionIdError = ApiResponses.checkIdParameter("sessionId", strSessionId);
		if(sessionIdError != null) return sessionIdError;
		
		System.out.println("- - - - zzz");
		
		// A missing agent id falls back to the session's default agent, and the result is
		// validated like a supplied one.
		if(strAgentId == null)
			strAgentId = "" + getDefaultAgentId(session);
		
		System.out.println("- - - - agentId = " + strAgentId);		
		String agentIdError = ApiResponses.checkIdParameter("agentId", strAgentId);
		if(agentIdError != null) return agentIdError;
		
		// A missing index means the first instance, 0.
		if(strInstanceIndex == null) {
			strInstanceIndex = "0";
		}
		String instanceIndexError = ApiResponses.checkIdParameter("instanceIndex", strInstanceIndex);		
		if(instanceIndexError != null) return instanceIndexError;
				
		// The three values are parsed only after all checks have passed.
		int intInstanceId = findInstanceId(session, Integer.parseInt(strSessionId), Integer.parseInt(strAgentId), Integer.parseInt(strInstanceIndex));
		return ApiResponses.intResponse(intInstanceId);		
	}
	
	private static int findDefaultInstanceId(HttpSession session, int intSessionId) {
		
		int intAgentId = getDefaultAgentId(session);
		// A non-positive default agent id returns -1 without querying instances.
		if(intAgentId <= 0) return -1;
		return findInstanceId(session, intSessionId, intAgentId, 0);
	}
	
	public static String getInstanceResponse(HttpSession session, String strSessionId) {
		
		String strError = ApiResponses.checkIdParameter("sessionId", strSessionId);
		if(strError != null) return strError;
		
		int intInstanceId = findDefaultInstanceId(session, Integer.parseInt(strSessionId));
		return ApiResponses.intResponse(intInstanceId);		
	}
}
