package com.zenrano.xapiserver;

import acme.AppContext;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceLocator;
import acme.ShortSamples;
import acme.ConnectionRecovery;
import com.zenrano.xagent.launcher.CLauncherUtils;
import com.zenrano.xcommon.CCoverageStats;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.zenrano.xcommon.utils.CFileUtils;
import java.io.File;
import org.w3c.dom.NamedNodeMap;
import acme.AgentDescriptor;
import acme.ExportScope;
import acme.ResultDefaults;
import acme.SqlFilterBuilder;
import acme.TestResultPresetter;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.Calendar;
import java.util.Iterator;
import acme.DescriptionFormatter;
import acme.ConnectionRecovery;
import com.zenrano.xcommon.utils.CTestcaseProcedureUtils;
import acme.CacheReleaser;
import acme.DefectXmlFormatter;
import acme.GenerateTestsRunnable;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import acme.ItemCopier;
import acme.ServiceLocator;
import acme.ServiceLocator;
import acme.MessageText;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.thread.CThreadUtils;
import acme.PrefixedIdList;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xcommon.type.descriptor.CCustomFieldTypeAndNameAndValueDescriptor;
import java.util.List;
import org.json.JSONObject;

@SuppressWarnings({"unchecked"})
public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread
{

       public static String getPieChartData(HttpSession session, String campaignIds) {
    	        if (campaignIds == null || campaignIds.trim().length() == 0) {
    	            final CLocalization localization = (CLocalization)session.getAttribute("localization");
    	            return "{\"result\":\"failure\",\"message\":\"" + localization.getTerm("error.content._Missing_selection", "element.campaign") + "<br/><br/>" + localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns") + "\"}";
    	        }

    	        final Vector campaigns = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

    	        final String campaignIdsError = ApiResponses.checkIntegerList("campaignIds", campaigns);
    	        if (campaignIdsError != null) {
    	            return campaignIdsError;
    	        }

    	        // Verify user's session
    	        // Case 1 : User is not logged
    	        // Case 2 : User session has expired
    	        final String sessionError = ApiResponses.checkRight(session, 712);
    	        if (sessionError != null) {
    	            return sessionError;
    	        }

    	        final String timetagId = "" + session.getAttribute("timetag_id");
    	        final CLocalization localization = (CLocalization)session.getAttribute("localization");

    	        final HashMap campaignsVector = ConnectionRecovery.collectStatusMap(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcasesXml(campaigns)), "//testcase"), true);
    	        final HashMap campaignsTable = ConnectionRecovery.mergeWorstStatusPerId(campaignsVector);


    	        int nbSuccess = 0;
    	        int nbFailure = 0;
    	        int nbNotTested = 0;
    	        int nbNotExe = 0;
    	        int nbIndefinite = 0;
    	        int NbPartiallyTested = 0;
    	        
    	        Vector[] vectResultExpect = new Vector[AppContext.requirementPropsAlt.nbConnectors]; // id results expectations
    	        HashMap[] tableSuccessfulResultId = new HashMap[AppContext.requirementPropsAlt.nbConnectors]; // id results probes reported
    	        Hashtable[] hashResultExpect = new Hashtable[AppContext.requirementPropsAlt.nbConnectors];
    	        
    	        for (int cIndex = 0; cIndex < AppContext.requirementPropsAlt.nbConnectors; cIndex = cIndex + 1) {
    	            vectResultExpect[cIndex] = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsXml(cIndex, campaigns)), "//object"));
    	            tableSuccessfulResultId[cIndex] = ServiceLocator.getSelectEngine().getSuccessfulResults(cIndex, vectResultExpect[cIndex], timetagId);
    	            hashResultExpect[cIndex] = ConnectionRecovery.computeCoverageStatsSingle(vectResultExpect[cIndex], tableSuccessfulResultId[cIndex], campaignsTable);
    	            try {Enumeration keys = hashResultExpect[cIndex].keys();
    	                while (keys.hasMoreElements()) {
    	                    final int objectId = ((Integer)keys.nextElement()).intValue();
    	                    switch(CLauncherUtils.testcasesResultsToTestResult((CCoverageStats)hashResultExpect[cIndex].get(Integer.valueOf(objectId)), AppContext.applicationPropsAlt.isNotExecutableSignificantResultInTestcases())) {
    	                    
    	                    
    	                    case 1:nbSuccess = nbSuccess + 1;break;
    	                    
    	                    case 2:nbFailure = nbFailure + 1;break;
    	                    
    	                    case 0:nbNotTested = nbNotTested + 1;break;
    	                    
    	                    case 4:nbNotExe = nbNotExe + 1;break;
    	                    				                  
    	                    default:NbPartiallyTested = NbPartiallyTested + 1;break;}}

    	            } catch(Exception e) {CTraceUtils.trace((short)3,AppContext.logLevel,true,"{STANDARD      }  ","exception retrieving data from the hashtable to feed the piechart: " + e);e.printStackTrace();}}

    	        final int nbResult;
    	        if (AppContext.applicationPropsAlt != null && AppContext.applicationPropsAlt.doesIgnoreNotExecutableInProgressAndQuality()) {
    	            //	we ignore the not exe data
    	            nbResult = nbSuccess + nbFailure + nbNotTested + NbPartiallyTested;
    	        } else {
    	            nbResult = nbSuccess + nbFailure + nbNotTested + nbNotExe + NbPartiallyTested;
    	        }

    	        final int percentSuccess = (int)(nbResult > 0 ? Math.round(100 * nbSuccess / nbResult) : 0);


    	        final StringBuffer explaination = new StringBuffer();
    	        explaination.append(localization.getTerm("label.Test_or_testcase_results_information_no_sut", "element.the_tests") + " ");
    	        explaination.append(localization.getTerm("label.Requirement_or_specification_results_information", "" + nbSuccess, "for_future_quality", "" + nbFailure, "" + nbNotTested, "" + nbNotExe, "" + NbPartiallyTested, "element.requirements") + "<br/>");

    	        explaination.append(localization.getTerm("label.Test_or_testcase_or_step_results_success_percentage", "" + percentSuccess, "element.requirements") + "<br/>");


    	        final StringBuffer flashPieChartData = new StringBuffer();
    	        flashPieChartData.append("{\"explaination\": \"" + CTextUtils.escapeJsonValue(explaination.toString()) + "\",");
    	        flashPieChartData.append("\"dataProvider\": [");


    	        String elemLabel = localization.getTerm("label.Success");
    	        String elemColor = "#17d903";
    	        flashPieChartData.append("{\"category\":\"" + CTextUtils.escapeJsonValue(elemLabel) +
    	                "\", \"value\":" + nbSuccess + ",\"label\":\"" + CTextUtils.escapeJsonValue(elemLabel) + "\",\"color\":\"" + elemColor + "\"},");

    	        elemLabel = localization.getTerm("label.Failure");
    	        elemColor = "#fd0909";
    	        flashPieChartData.append("{\"category\":\"" + CTextUtils.escapeJsonValue(elemLabel) +
    	                "\", \"value\":" + nbFailure + ",\"label\":\"" + CTextUtils.escapeJsonValue(elemLabel) + "\",\"color\":\"" + elemColor + "\"},");

    	        elemLabel = localization.getTerm("label.Not_tested");
    	        elemColor = "#dfdfdf";
    	        flashPieChartData.append("{\"category\":\"" + CTextUtils.escapeJsonValue(elemLabel) +
    	                "\", \"value\":" + nbNotTested + ",\"label\":\"" + CTextUtils.escapeJsonValue(elemLabel) + "\",\"color\":\"" + elemColor + "\"},");

    	        elemLabel = localization.getTerm("label.Not_testable");
    	        elemColor = "#bbbbbb";
    	        flashPieChartData.append("{\"category\":\"" + CTextUtils.escapeJsonValue(elemLabel) +
    	                "\", \"value\":" + nbNotExe + ",\"label\":\"" + CTextUtils.escapeJsonValue(elemLabel) + "\",\"color\":\"" + elemColor + "\"},");

    	        elemLabel = localization.getTerm("label.Partially_tested");
    	        elemColor = "#ff7f01";
    	        flashPieChartData.append("{\"category\":\"" + CTextUtils.escapeJsonValue(elemLabel) +
    	                "\", \"value\":" + NbPartiallyTested + ",\"label\":\"" + CTextUtils.escapeJsonValue(elemLabel) + "\",\"color\":\"" + elemColor + "\"}");

    	        flashPieChartData.append("]}");

    	        return flashPieChartData.toString();
    	    }

    	    /**
    	     * Gets the coverage stats for each object at each sut in the specified campaigns.
    	     * @param session user session
    	     * @param campaignIds coma-separated list of campaign ids
    	     * @return coverage stats for each object in the campaigns <br/>
    	     * when client in error<br/>
    	     * {"result":"failure","message":"[ERROR MESSAGE]"}<br/>
    	     * when everything goes ok<br/>
    	     * {"columns_labels":[...],"objects":{"object":[{"cIndex":"0","id":"0","columns":[0,0,0,118,2]},...
    	     */
    	    public static String getObjectsCoverageJson(HttpSession session, String campaignIds){
    	        return getObjectsCoverage(session, campaignIds);
    	    }


    	    public static String getObjectsCoverageForRequest(HttpSession session, String campaignIds) {
    	        campaignIds = ServiceLocator.getSelectEngine().filterCampaignIds(campaignIds);
    	        if(campaignIds.trim().length() == 0)
    	            return "{}";
    	        return getObjectsCoverage(session, campaignIds);
    	    }

    	   public static String getObjectsCoverage(HttpSession session, String campaignIds) {
    	        if (campaignIds == null || campaignIds.trim().length() == 0) {
    	            final CLocalization localization = (CLocalization)session.getAttribute("localization");
    	            return "{\"result\":\"failure\",\"message\":\"" + localization.getTerm("error.content._Missing_selection", "element.campaign") + "<br/><br/>" + localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns") + "\"}";
    	        }

    	        final Vector campaigns = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

    	        final String campaignIdsError = ApiResponses.checkIntegerList("campaignIds", campaigns);
    	        if (campaignIdsError != null) {
    	            return campaignIdsError;
    	        }

    	        // Verify user's session
    	        // Case 1 : User is not logged
    	        // Case 2 : User session has expired
    	        final String sessionError = ApiResponses.checkRight(session, 712);
    	        if (sessionError != null) {
    	            return sessionError;
    	        }

    	        final String timetagId = "" + session.getAttribute("timetag_id");
    	        final CLocalization localization = (CLocalization)session.getAttribute("localization");

    	        final HashMap campaignsVector = ConnectionRecovery.collectStatusMap(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcasesXml(campaigns)), "//testcase"), true);
    	        final HashMap campaignsTable = ConnectionRecovery.mergeWorstStatusPerId(campaignsVector);


    	        Vector[] vectResultExpect = new Vector[AppContext.requirementPropsAlt.nbConnectors]; // id results expectations
    	        HashMap[] tableSuccessfulResultId = new HashMap[AppContext.requirementPropsAlt.nbConnectors]; // id results probes reported
    	        Hashtable[] hashResultExpect = new Hashtable[AppContext.requirementPropsAlt.nbConnectors];
    	        NodeList resultExpect;
    	        final String requirementsTree2Json = RequirementApi.getRequirementsTree2(session, "", "false", "true", null);
    	        for (int cIndex = 0; cIndex < AppContext.requirementPropsAlt.nbConnectors; cIndex = cIndex + 1) {
    	            resultExpect = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsXml(cIndex, campaigns)), "//object");

    	            // keep only the objects that appear in the requirements tree
    	            ArrayList alResultExpect = new ArrayList();
    	            for(int i = 0; i < resultExpect.getLength(); i++) {
    	                alResultExpect.add(resultExpect.item(i));
    	            }

    	            for (int i = alResultExpect.size() - 1; i >=  0; i--) {
    	                Node currentNode = (Node)alResultExpect.get(i);
    	                final int currentObjectId = Integer.parseInt(currentNode.getAttributes().getNamedItem("id").getNodeValue());

    	                boolean isObjectFound = requirementsTree2Json.contains("\"cIndex\":" + cIndex + ",\"id\":" + currentObjectId);

    	                if (isObjectFound == false) {
    	                    alResultExpect.remove(i);
    	                }
    	            }

    	            vectResultExpect[cIndex] = ConnectionRecovery.collectIdIntegersFromNodes(alResultExpect);

    	            tableSuccessfulResultId[cIndex] = ServiceLocator.getSelectEngine().getSuccessfulResults(cIndex, vectResultExpect[cIndex], timetagId);
    	            hashResultExpect[cIndex] = ConnectionRecovery.computeCoverageStatsSingle(vectResultExpect[cIndex], tableSuccessfulResultId[cIndex], campaignsTable);
    	        }

    	        final StringBuffer flashPieChartData = new StringBuffer();
    	        flashPieChartData.append("{");
    	        flashPieChartData.append("\"columns_labels\":[");
    	        flashPieChartData.append("\"" + localization.getTerm("label.Success")       + "\",");
    	        flashPieChartData.append("\"" + localization.getTerm("label.Failure")       + "\",");
    	        flashPieChartData.append("\"" + localization.getTerm("label.Indefinite")    + "\",");
    	        flashPieChartData.append("\"" + localization.getTerm("label.Not_executed")  + "\",");
    	        flashPieChartData.append("\"" + localization.getTerm("label.Not_executable")+ "\"");
    	        flashPieChartData.append("],");
    	        flashPieChartData.append("\"objects\": {");
    	        flashPieChartData.append("\"object\":[");
    	        boolean isFirst = true;
    	        for (int cIndex = 0; cIndex < AppContext.requirementPropsAlt.nbConnectors; cIndex = cIndex + 1) {
    	            final Hashtable hashTableObjectStatus = hashResultExpect[cIndex];
    	            final Set<Map.Entry<Integer, CCoverageStats>> entrySet = hashTableObjectStatus.entrySet();
    	            for (Map.Entry<Integer, CCoverageStats> entry : entrySet) {
    	                final int objectId = entry.getKey();
    	                final CCoverageStats exeCounters = entry.getValue();

    	                if (isFirst != true) {
    	                    flashPieChartData.append(",");
    	                } else {
    	                    isFirst = false;
    	                }
    	                flashPieChartData.append("{");
    	                flashPieChartData.append("\"cIndex\":\"" + cIndex + "\",");
    	                flashPieChartData.append("\"id\":\"" + objectId + "\",");
    	                flashPieChartData.append("\"columns\": [" + exeCounters.nbSuccess +
    	                        "," + exeCounters.nbFailure +
    	                        "," +exeCounters.nbIndefinite +
    	                        "," + exeCounters.nbNotExecuted +
    	                        "," +exeCounters.nbNotExecutable +
    	                        "]");
    	                flashPieChartData.append("}");
    	            }
    	        }
    	        flashPieChartData.append("]}}");

    	        return flashPieChartData.toString();
    	    }





    //FOR MATRICE OBJECT/SUT ------------------------------------------------------------------------------------

    /**
     * Gets the coverage at each sut for each object in the spec <br/>
     * Matrice columns are the SUT(s) and lignes are the objects used by the campaign <br/>
     * @param session user session
     * @param campaignIds list of campaign ids
     * @return coverage at each sut for each object in the spec <br/>
     * when client in error<br/>
     * {"result":"failure","message":"[ERROR MESSAGE]"}<br/>
     * when everything goes ok<br/>
     * {"columns_labels":["CS_0","CS_1","CS_2","CS_-1"],"objects":{"object":[{"id":"0","columns":[2,1,0,0]},{"id":"1","columns":[0,0,0,0]},{"id":"2","columns":[0,0,0,0]},{"id":"3","columns":[0,0,0,0]}]}}
     */
    public static String getSutCoverageJson(HttpSession session, String campaignIds){
        return getSutCoverageMatrix(session, campaignIds);
    }

    public static String getSutCoverageForRequest(HttpSession session, String campaignIds) {
        campaignIds = ServiceLocator.getSelectEngine().filterCampaignIds(campaignIds);
        if(campaignIds.trim().length() == 0)
            return "{}";
        return getSutCoverageMatrix(session, campaignIds);
    }

    public static String getSutCoverageMatrix(HttpSession session, String campaignIds)
    {

        if(campaignIds==null || campaignIds.trim().length()==0)
        {
            CLocalization localization=(CLocalization)session.getAttribute("localization");
            return "{\"result\":\"failure\",\"message\":\"" + localization.getTerm("error.content._Missing_selection", "element.campaign") + "<br/><br/>" + localization.getTerm("error.resolution._Select_item", "element.some_campaigns","element.campaigns") + "\"}";
        }

        Vector<String> campaignIdsVector = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

        final String campaignIdsError = ApiResponses.checkIntegerList("campaignIds", campaignIdsVector);
        if (campaignIdsError != null) {
            return campaignIdsError;
        }

        // Verify user's session
        // Case 1 : User is not logged
        // Case 2 : User session has expired
        final String sessionError = ApiResponses.checkRight(session, 893);
        if (sessionError != null) {
            return sessionError;
        }

        Vector<Integer> campaign_ids = CConversionUtils.vectorStringToVectorInt(campaignIdsVector);

        // sut and campaign ids / names
        LinkedHashMap<Integer, String> selectedSystemsMap = ConnectionRecovery.parseIdNameLinkedMap(ServiceLocator.getSelectEngine().getSelectedSutsXml(CConversionUtils.vectorIntToVectorString(campaign_ids)));
        Vector<Integer> suts_ids_v = new Vector<Integer>(selectedSystemsMap.keySet());
        
        // object ids
        NodeList resultsIdsNodes  = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getCampaignObjectsXml(campaign_ids)), "//object");
        Vector<Integer> objects_ids_v = ConnectionRecovery.collectIdIntegers(resultsIdsNodes);
        
        Document pairsObjectAttributives = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectSutCoverageXml(objects_ids_v, suts_ids_v));
        
        pairsObjectAttributives.getFirstChild();

        // build datastructure to be able to iterate and create the JSON string
        LinkedHashMap<Integer, LinkedHashMap<Integer, Short>> sutsCoverage = new LinkedHashMap<Integer, LinkedHashMap<Integer, Short>>();
        NodeList sutNodes = CXmlDocumentFactory.getNodeObjListFromXPath(pairsObjectAttributives, "/list/test");
        for(int nodeIndex = 0; nodeIndex < sutNodes.getLength(); nodeIndex++) {
            Node currentSut = sutNodes.item(nodeIndex);
            int objectId = Integer.parseInt(currentSut.getAttributes().getNamedItem("id").getNodeValue());
            
            NodeList coverageNodes = currentSut.getChildNodes();
            LinkedHashMap<Integer, Short> coverageByCampaignId = new LinkedHashMap<Integer, Short>();
            for(int coverageNodeIndex = 0; coverageNodeIndex < coverageNodes.getLength(); coverageNodeIndex++) {
           
                Node currentCoverageNode = coverageNodes.item(coverageNodeIndex);
                
                if (currentCoverageNode == null || currentCoverageNode.getNodeType() != Node.ELEMENT_NODE) {     // skip text nodes
                    continue;
                }
                int campaignId = Integer.parseInt(currentCoverageNode.getAttributes().getNamedItem("id").getNodeValue());

                NodeList coverageByStatus = currentCoverageNode.getChildNodes();
                for(int coverageByStatusIndex = 0; coverageByStatusIndex < coverageByStatus.getLength();coverageByStatusIndex++) {
                	
                	Node currentStatusCoverage = coverageByStatus.item(coverageByStatusIndex);

                	if ((currentStatusCoverage != null) && (currentStatusCoverage.getNodeType() == Node.ELEMENT_NODE) && currentStatusCoverage.getNodeName().equals("test"))
                	{
                		short value = Short.parseShort(currentStatusCoverage.getAttributes().getNamedItem("status").getNodeValue());
                		
                		coverageByCampaignId.put(campaignId, value);
                	}
                }
            }
            sutsCoverage.put(objectId, coverageByCampaignId);
        } // end objects iteration
        // fill sut with no testcase coverage (status = 0) if it has not been returned by the backend.
        LinkedHashMap<Integer, Short> defaultCoverage = null;
        for(Integer objectIdIter : objects_ids_v) {
            int objectId = objectIdIter;
            LinkedHashMap<Integer, Short> currentCampaigns = sutsCoverage.get(objectId);
            if (currentCampaigns == null) {
                defaultCoverage = new  LinkedHashMap<Integer, Short>();
                for(Integer sutIdIter : suts_ids_v) {
                    defaultCoverage.put(sutIdIter, (short) 0);
                }
                
                sutsCoverage.put(objectId, defaultCoverage);
                continue;
            }

            for(Integer sutIdIter : suts_ids_v) {
                int sutId = sutIdIter;
                Short sutStatus = currentCampaigns.get(sutId);
                if (sutStatus == null) {
                    currentCampaigns.put(sutId, (short) 0);
                }
            }
        }

        // final building path
        boolean isFirst = true;
        StringBuffer sutsCoverageBuffer = new StringBuffer();
        sutsCoverageBuffer.append("{");
        sutsCoverageBuffer.append("\"columns_labels\":[");
        for(Integer sutIdIter : suts_ids_v) {
            int sutId = sutIdIter;
            
            if (isFirst) {
                isFirst = false;
                sutsCoverageBuffer.append("\"CS_" + sutId + "\"");
            } else {
                sutsCoverageBuffer.append(",\"CS_" + sutId + "\"");
            }
        }
        sutsCoverageBuffer.append("],");
        
        isFirst = true;
        sutsCoverageBuffer.append("\"objects\":{");
        sutsCoverageBuffer.append("\"object\":[");

        for(Integer objectIdIter : objects_ids_v) {
            int objectId = objectIdIter;
                LinkedHashMap<Integer, Short> currentCampaigns = sutsCoverage.get(objectId);

                boolean isInnerFirst = true;
                if (isFirst) {
                    isFirst = false;
                } else {
                    sutsCoverageBuffer.append(",");
                }

                sutsCoverageBuffer.append("{");
                sutsCoverageBuffer.append("\"id\":\"" + objectId + "\",");
                sutsCoverageBuffer.append("\"columns\": [");
                for(Integer sutIdIter : suts_ids_v) {
                    int sutId = sutIdIter;
                    Short status = currentCampaigns.get(sutId);
                    if (isInnerFirst) {
                        isInnerFirst = false;
                        sutsCoverageBuffer.append("" + status);
                    } else {
                        sutsCoverageBuffer.append("," + status);
                    }
                }
                sutsCoverageBuffer.append("]}");
        } // End object iteration
        sutsCoverageBuffer.append("]}}");
        
        return sutsCoverageBuffer.toString();
    }








     public static String getFullyCoveredSuts(HttpSession session, String campaignId){
     		
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParameter("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}

             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             String parameters=ServiceLocator.getSelectEngine().getFullyCoveredSutsXml(objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();

            return CConversionUtils.xmlToJson(root);
     }

     public static String getPartiallyCoveredSuts(HttpSession session, String campaignId){
  		
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParameter("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}

             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             String parameters=ServiceLocator.getSelectEngine().getPartiallyCoveredSutsXml(objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();

            return CConversionUtils.xmlToJson(root);
     }

     public static String getSutCoverageDiff(HttpSession session, String campaignId){
    	 
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParameter("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             // fully covered suts
             String parametersFull=ServiceLocator.getSelectEngine().getFullyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut fully covered = "+parametersFull);
             Node rootFull=CXmlDocumentFactory.createXMLDoc(parametersFull).getFirstChild();

             // partially covered suts
             String parametersPartial=ServiceLocator.getSelectEngine().getPartiallyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut partially covered = "+parametersPartial);
             Node rootPartial=CXmlDocumentFactory.createXMLDoc(parametersPartial).getFirstChild();

             // all suts
             String parametersAll=ServiceLocator.getSelectEngine().getAllSutsXml();
             System.err.println(" ============= all suts = "+parametersAll);

             
             return CConversionUtils.xmlToJson(CXmlDocumentFactory.diffFlatNodes(CXmlDocumentFactory.createXMLDoc(parametersAll).getFirstChild(), rootFull, rootPartial, "object", "id"));
               
     }
     
     public static String getSutCoverageMerged(HttpSession session, String campaignId){
    	 
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParameter("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             // fully covered suts
             String parametersFull=ServiceLocator.getSelectEngine().getFullyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut fully covered = "+parametersFull);
             Node rootFull=CXmlDocumentFactory.createXMLDoc(parametersFull).getFirstChild();

             // partially covered suts
             String parametersPartial=ServiceLocator.getSelectEngine().getPartiallyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut partially covered = "+parametersPartial);
             Node rootPartial=CXmlDocumentFactory.createXMLDoc(parametersPartial).getFirstChild();

             return CConversionUtils.xmlToJson(CXmlDocumentFactory.mergeFlatNodes(rootFull, rootPartial, "object", "id"));
               
     }




     public static String getFullyCoveredObjects(HttpSession session, int objectAttributive, String campaignId){
  		
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParameter("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }

             String parameters=ServiceLocator.getSelectEngine().getFullyCoveredObjectsXml(objectAttributive, objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();
            return CConversionUtils.xmlToJson(root);
     }



     
     
     public static String getPartiallyCoveredObjects(HttpSession session, int objectAttributive, String campaignId){
  		
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParameter("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }

             String parameters=ServiceLocator.getSelectEngine().getPartiallyCoveredObjectsXml(objectAttributive, objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();
            return CConversionUtils.xmlToJson(root);
     }
     
     

/**
 * Each method is a static entry point that returns a String. It is either the error string from an
 * ApiResponses check, returned unchanged, or the service result converted to JSON. Checks run in
 * declaration order, and the first failing one decides the response.
 */
    public static String campaignRequirementsCoverage ( HttpSession session, int requirementClassificationId, String campaignId ) {

        // Validation runs before any service call, so an invalid campaign id never reaches
        // getCampaignContent.
        String err = ApiResponses.checkIdParameter (
            "campaignId", campaignId
        );

        // --------------------------------------
        // check error responses, if present
        // --------------------------------------

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        // NOTE: campaign contents

        String retVal = ServiceLocator.getSelectEngine().getCampaignContent (
            "" + campaignId
        );

        Document campaignContents = CXmlDocumentFactory.createXMLDoc  ( retVal );

        // Ids are stored as the String values of the id attributes, in document order. Duplicates
        // are kept, because //object/@id returns every matching attribute. A campaign with no
        // objects passes an empty vector to the coverage queries.
        Vector involvedSpecificationIds = new Vector ();

        NodeList specificationNodeList  = CXmlDocumentFactory.getNodeObjListFromXPath (
            campaignContents , "//object/@id"
        );

        for ( int i = 0; i < specificationNodeList.getLength (); i ++ ) {

            Node idN = specificationNodeList.item ( i );

            involvedSpecificationIds.add (
                idN.getNodeValue ()
            );
        }

        // NOTE: fully covered requirements related to given campaign

        String nFully = ServiceLocator.getSelectEngine().getFullyCoveredRequirements (
            requirementClassificationId,
            involvedSpecificationIds
        );

        System.err.println ( " ============= requirement fully covered = " + nFully );

        Document nFullyDoc = CXmlDocumentFactory.createXMLDoc  ( nFully );

        // getFirstChild on a Document is the root element only when nothing precedes it. A
        // comment, processing instruction or DOCTYPE before the root would be returned instead.
        // The diff below relies on receiving the root of each list.
        Node nFullyNode = nFullyDoc.getFirstChild ();

        // NOTE: partially covered requirements related to given campaign

        String nPartially = ServiceLocator.getSelectEngine().getPartiallyCoveredRequirements (
            requirementClassificationId,
            involvedSpecificationIds
        );

        System.err.println ( " ============= requirement partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // Unlike the coverage queries, the full requirement list is fetched with the HTTP session
        // and the classification id, not the campaign's id list.
        String allSv = ServiceLocator.getSelectEngine().getAllRequirements (
            session,
            requirementClassificationId
        );

        System.err.println ( " ============= all requirements = " + allSv );

        Document allSvDoc = CXmlDocumentFactory.createXMLDoc  ( allSv );

        Node allSvNode = allSvDoc.getFirstChild ();

        // The full list goes first, followed by the fully and partially covered lists. Entries are
        // matched as object elements keyed on their id attribute, so all three documents must use
        // that element and attribute name.
        Node all = CXmlDocumentFactory.diffFlatNodes (
            allSvNode, nFullyNode, nPartiallyNode, "object", "id"
        );

        // The diff result is converted as a whole, including everything
        // before its root.
        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( all );

        return totFullyAllinOneDocJson;
    }

    public static String campaignRequirementsMerged ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParameter (
            "campaignId", campaignId
        );

        // --------------------------------------
        // check error responses, if present
        // --------------------------------------

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        // NOTE: campaign contents

        String retVal = ServiceLocator.getSelectEngine().getCampaignContent (
            "" + campaignId
        );

        Document campaignContents = CXmlDocumentFactory.createXMLDoc  ( retVal );

        // This builds the same id list as in campaignRequirementsCoverage, as attribute strings in
        // document order.
        Vector involvedSpecificationIds = new Vector ();

        NodeList specificationNodeList  = CXmlDocumentFactory.getNodeObjListFromXPath (
            campaignContents, "//object/@id"
        );

        for ( int i = 0; i < specificationNodeList.getLength (); i ++ ) {

            Node idN = specificationNodeList.item ( i );

            involvedSpecificationIds.add (
                idN.getNodeValue ()
            );
        }

        // NOTE: fully covered spec related to given campaign

        String nFully = ServiceLocator.getSelectEngine().getFullyCoveredRequirementsForSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= requirement fully covered = " + nFully );

        Document nFullyDoc = CXmlDocumentFactory.createXMLDoc  ( nFully );

        Node nFullyNode = nFullyDoc.getFirstChild ();

        // NOTE: partially covered spec related to given campaign

        String nPartially = ServiceLocator.getSelectEngine().getPartiallyCoveredRequirementsForSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= requirement partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // This merge passes cIndex as well as id as key names, while specificationCoverageMerged
        // passes id alone. The argument lists differ, so the two calls are not interchangeable.
        Node merged = CXmlDocumentFactory.mergeFlatNodes (
            nFullyNode, nPartiallyNode,
            "object", "cIndex", "id"
        );

        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( merged );

        return totFullyAllinOneDocJson;
    }

    public static String campaignRequirementDetails ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParameter (
            "campaignId", campaignId
        );

        // --------------------------------------
        // check error responses, if present
        // --------------------------------------

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        // NOTE: campaign contents

        String retVal = ServiceLocator.getSelectEngine().getCampaignContent (
            "" + campaignId
        );

        Document campaignContents = CXmlDocumentFactory.createXMLDoc  ( retVal );

        // This builds the same id list as in campaignRequirementsCoverage, as attribute strings in
        // document order.
        Vector involvedSpecificationIds = new Vector ();

        NodeList specificationNodeList  = CXmlDocumentFactory.getNodeObjListFromXPath (
            campaignContents , "//object/@id"
        );

        for ( int i = 0; i < specificationNodeList.getLength (); i ++ ) {

            Node idN = specificationNodeList.item ( i );

            involvedSpecificationIds.add (
                idN.getNodeValue ()
            );
        }

        // NOTE: fully covered spec related to given campaign

        String fullRequirements = ServiceLocator.getSelectEngine().getFullyCoveredSpecifications (
            involvedSpecificationIds
        );

        Document fullRequirementsDoc = CXmlDocumentFactory.createXMLDoc  ( fullRequirements );

        Node fullRequirementsNode = fullRequirementsDoc.getFirstChild ();

        // Here the root node is converted rather than the whole XML string. Any node that precedes
        // the root in the returned document is not part of the JSON.
        String nJson = CConversionUtils.xmlToJson ( fullRequirementsNode );

        return nJson;
    }

    public static String campaignPartialRequirementDetails ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParameter (
            "campaignId", campaignId
        );

        // --------------------------------------
        // check error responses, if present
        // --------------------------------------

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        // NOTE: campaign contents

        String retVal = ServiceLocator.getSelectEngine().getCampaignContent (
            "" + campaignId
        );

        Document campaignContents = CXmlDocumentFactory.createXMLDoc  ( retVal );

        // This builds the same id list as in campaignRequirementsCoverage, as attribute strings in
        // document order.
        Vector involvedSpecificationIds = new Vector ();

        NodeList specificationNodeList  = CXmlDocumentFactory.getNodeObjListFromXPath (
            campaignContents , "//object/@id"
        );

        for ( int i = 0; i < specificationNodeList.getLength (); i ++ ) {

            Node idN = specificationNodeList.item ( i );

            involvedSpecificationIds.add (
                idN.getNodeValue ()
            );
        }

        // NOTE: partially covered spec related to given campaign

        String fullRequirements = ServiceLocator.getSelectEngine().getPartiallyCoveredSpecifications (
            involvedSpecificationIds
        );

        Document fullRequirementsDoc = CXmlDocumentFactory.createXMLDoc  ( fullRequirements );

        Node fullRequirementsNode = fullRequirementsDoc.getFirstChild ();

        // As in campaignRequirementDetails, only the first child of the document is converted.
        String nJson = CConversionUtils.xmlToJson ( fullRequirementsNode );

        return nJson;
    }

    public static String specificationCoverageDiff ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParameter (
            "campaignId", campaignId
        );

        // --------------------------------------
        // check error responses, if present
        // --------------------------------------

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        // NOTE: campaign contents

        String retVal = ServiceLocator.getSelectEngine().getCampaignContent (
            "" + campaignId
        );

        Document campaignContents = CXmlDocumentFactory.createXMLDoc  ( retVal );

        // This builds the same id list as in campaignRequirementsCoverage, as attribute strings in
        // document order.
        Vector involvedSpecificationIds = new Vector ();

        NodeList specificationNodeList  = CXmlDocumentFactory.getNodeObjListFromXPath (
            campaignContents, "//object/@id"
        );

        for ( int i = 0; i < specificationNodeList.getLength (); i ++ ) {

            Node idN = specificationNodeList.item ( i );

            involvedSpecificationIds.add (
                idN.getNodeValue ()
            );
        }

        // NOTE: fully covered spec related to given campaign

        String nFully = ServiceLocator.getSelectEngine().getFullyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification fully covered = " + nFully );

        Document nFullyDoc = CXmlDocumentFactory.createXMLDoc  ( nFully );

        Node nFullyNode = nFullyDoc.getFirstChild ();

        // NOTE: partially covered spec related to given campaign

        String nPartially = ServiceLocator.getSelectEngine().getPartiallyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // NOTE: all specifications

        String allSv = ServiceLocator.getSelectEngine().getAllSpecifications (
        );

        System.err.println ( " ============= all specifications = " + allSv );

        Document allSvDoc = CXmlDocumentFactory.createXMLDoc  ( allSv );

        Node allSvNode = allSvDoc.getFirstChild ();

        // NOTE: diff of all specifications against the covered ones

        Node all = CXmlDocumentFactory.diffFlatNodes (
            allSvNode, nFullyNode, nPartiallyNode,
            "object", "id"
        );

        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( all );

        return totFullyAllinOneDocJson;
    }

    public static String specificationCoverageMerged ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParameter (
            "campaignId", campaignId
        );

        // --------------------------------------
        // check error responses, if present
        // --------------------------------------

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        // NOTE: campaign contents

        String retVal = ServiceLocator.getSelectEngine().getCampaignContent (
            "" + campaignId
        );

        Document campaignContents = CXmlDocumentFactory.createXMLDoc  ( retVal );

        // This builds the same id list as in campaignRequirementsCoverage, as attribute strings in
        // document order.
        Vector involvedSpecificationIds = new Vector ();

        NodeList specificationNodeList  = CXmlDocumentFactory.getNodeObjListFromXPath (
            campaignContents, "//object/@id"
        );

        for ( int i = 0; i < specificationNodeList.getLength (); i ++ ) {

            Node idN = specificationNodeList.item ( i );

            involvedSpecificationIds.add (
                idN.getNodeValue ()
            );
        }

        String nFully = ServiceLocator.getSelectEngine().getFullyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification fully covered = " + nFully );

        Document nFullyDoc = CXmlDocumentFactory.createXMLDoc  ( nFully );

        Node nFullyNode = nFullyDoc.getFirstChild ();

        String nPartially = ServiceLocator.getSelectEngine().getPartiallyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // Entries are keyed on the id attribute of object elements only.
        Node merged = CXmlDocumentFactory.mergeFlatNodes (
            nFullyNode, nPartiallyNode, "object", "id"
        );

        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( merged );

        return totFullyAllinOneDocJson;
    }

    public static String sessionsByKey ( HttpSession session,
                                         String id, String key ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // A null key returns all session objects. Any non-null key, including an empty one, goes
        // to the keyed lookup.
        return CConversionUtils.xmlToJson (

            key != null

            ? ServiceLocator
                .getSelectEngine()
                .getSessionObjectsByKey ( id, key )

            : ServiceLocator
                .getSelectEngine()
                .getSessionObjects ( id )
        );
    }

    public static String terminateAgentSessions ( HttpSession session,
                                                  String agentId ) {

        String err = ApiResponses.checkIdParameter (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String limitedIds = ServiceLocator.getSelectEngine().getAgentSessionsToTerminate (
            agentId
        );

        Document agentSessions = CXmlDocumentFactory.createXMLDoc  ( limitedIds );

        NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath (
            agentSessions, "//object"
        );

        for ( int i = 0; i < nl.getLength (); i ++ ) {

            Node node = nl.item ( i );

            // Every matched object must carry an id attribute. getNamedItem returns null when it
            // is absent, and getNodeValue then throws NullPointerException, ending the loop
            // partway through.
            String sesId = node.getAttributes ().getNamedItem ( "id" ).getNodeValue ();

            CTraceUtils.trace (
                (short) 3,
                AppContext.logLevel,
                true, "{STANDARD      }  ",
                "-> session to reset as TERMINATED for agent " + agentId + ": " + sesId
            );

            // status 4: terminated
            ServiceLocator.getThreadUtils().setCampaignSessionAgentStatus (
                Integer.parseInt ( sesId ), agentId, (short) 4
            );
        }

        // The count is the number of object nodes found, not a tally of confirmed updates. It is
        // only reached if every setSessionStatus call in the loop returned normally.
        return ApiResponses.valueResponse (
            nl.getLength (), "number of sessions updated"
        );
    }

    public static String initializeAgentSessions ( HttpSession session,
                                                   String agentId ) {

        String err = ApiResponses.checkIdParameter (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String limitedIds = ServiceLocator.getSelectEngine().getAgentSessionsToInitialize (
            agentId
        );

        Document agentSessions = CXmlDocumentFactory.createXMLDoc  ( limitedIds );

        NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath (
            agentSessions, "//object"
        );

        for ( int i = 0; i < nl.getLength (); i ++ ) {

            Node node = nl.item ( i );

            // The same rules apply as in terminateAgentSessions: each object needs a numeric id
            // attribute, and a failure stops the loop with earlier sessions already updated.
            String sesId = node.getAttributes ().getNamedItem ( "id" ).getNodeValue ();

            CTraceUtils.trace (
                (short) 3,
                AppContext.logLevel,
                true, "{STANDARD      }  ",
                "-> session to reset as INITIALIZED for agent " + agentId + ": " + sesId
            );

            // status 1: initialized
            ServiceLocator.getThreadUtils().setCampaignSessionAgentStatus (
                Integer.parseInt ( sesId ), agentId, (short) 1
            );
        }

        // The count is the number of object nodes matched by the query, reported after the loop
        // completes.
        return ApiResponses.valueResponse (
            nl.getLength (), "number of sessions updated"
        );
    }

    public static String testResultStatus ( HttpSession session,
                                            String sessionId, String instanceId, String testId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "instanceId", instanceId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "testId", testId
        );

        if ( err != null ) {

            return err;
        }

        // -------------------------------------
        // on success, we go on with the code
        // -------------------------------------

        String val = ServiceLocator.getSelectEngine().getTestResult (
            testId, sessionId, instanceId
        );

        // Short.parseShort is not guarded here. A null, non-numeric or out-of-range value (outside
        // -32768..32767) throws NumberFormatException out of this method rather than producing a
        // response.
        return ApiResponses.valueResponse (
            Short.parseShort ( val ), "testResult"
        );
    }

    public static String sessionInfo ( HttpSession session, String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String sesInfo = ServiceLocator.getSelectEngine().getSessionInfo (
            sessionId
        );

        // The service result is converted as a whole; no XPath or node selection is applied here.
        String sesInfoXmlAsJson = CConversionUtils.xmlToJson ( sesInfo );

        return sesInfoXmlAsJson;
    }

    public static String sessionTestcaseCount ( HttpSession session,
                                                String sessionId, String testcaseId, String key) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "testcaseId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "instanceId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String ses = ServiceLocator.getSelectEngine().getTestcaseCount (
            sessionId, testcaseId, key
        );

        int sesT = -1;

        try {

            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text. Both cases leave sesT at -1, which is the not-found value returned below.
            sesT = Integer.parseInt ( ses );
        }
        catch ( NumberFormatException nfe ) {

        }

        // ------------------------------------------------
        // On not found, returns value -1 ( as integer )
        // ------------------------------------------------

        return ApiResponses.intResponse (
            sesT
        );
    }

    public static String instanceExecutionCount ( HttpSession session,
                                                  String sessionId, String testcaseId,
                                                  String agentId, String instance) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "testcaseId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "instanceIndex", instance
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String ses = ServiceLocator.getSelectEngine().getExecutionId (
            sessionId, testcaseId, agentId, instance
        );

        int sesT = -1;

        try {

            // As in sessionTestcaseCount, a null or non-numeric execution id from the service
            // leaves sesT at -1 instead of failing the request.
            sesT = Integer.parseInt ( ses );
        }
        catch ( NumberFormatException nfe ) {

        }

        // ------------------------------------------------
        // On not found, returns value -1 ( as integer )
        // ------------------------------------------------

        return ApiResponses.intResponse (
            sesT
        );
    }

    public static String testcaseExecutionsByInstance ( HttpSession session,
                                                        String sessionId, String testcaseId,
                                                        String agentId, String instance ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "testcaseId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        // A missing agent id is replaced by the session's default before validation. The
        // substituted value therefore goes through the same checkIdParam as a supplied one.
        if ( agentId == null ) {

            agentId = "" + getDefaultAgentId ( session );
        }

        err = ApiResponses.checkIdParameter (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // A missing instance becomes "0" and is still passed to checkIdParam. Whether "0" is
        // accepted depends on that check.
        if ( instance == null ) {

            instance = "0";
        }

        err = ApiResponses.checkIdParameter (
            "instanceIndex", instance
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String execId = ServiceLocator.getSelectEngine().getExecutionId (
            sessionId, testcaseId, agentId, instance
        );

        // execId goes to getExecution unchecked. Unlike testcaseExecutionTable, there is no
        // empty-result path when no execution is found.
        String exeXml = ServiceLocator.getSelectEngine().getExecution (
            execId
        );

        String exeJson = CConversionUtils.xmlToJson ( exeXml );

        return exeJson;
    }

    public static String testcaseExecutionTable ( HttpSession session,
                                                  String sessionId, String testcaseId,
                                                  String agentId, String instance ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "testcaseId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        // The same defaulting as testcaseExecutionsByInstance applies: the session's default agent
        // is used, then validated.
        if ( agentId == null ) {

            agentId = "" + getDefaultAgentId ( session );
        }

        err = ApiResponses.checkIdParameter (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // A missing instance becomes "0" before validation, as in testcaseExecutionsByInstance.
        if ( instance == null ) {

            instance = "0";
        }

        err = ApiResponses.checkIdParameter (
            "instanceIndex", instance
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String execId = ServiceLocator.getSelectEngine().getExecutionId (
            sessionId, testcaseId, agentId, instance
        );

        // no execution found: return an empty object list
        try {

            // The parsed value is discarded. The parse only tests whether getExecutionId returned
            // a numeric id, so getExecutionTable is reached only with an id that parses as an int.
            // A null or non-numeric result returns the empty objects list below instead.
            Integer.parseInt ( execId );
        }
        catch ( NumberFormatException nfe ) {

            // This is an XML document with an empty objects root, passed through the same
            // xmlToJson conversion as real results. Callers therefore get the usual JSON shape
            // with no entries, not a separate error form.
            return CConversionUtils.xmlToJson (

                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><objects></objects>"
            );
        }

        String exeXml = ServiceLocator.getSelectEngine().getExecutionTable (
            "table_exec", "testcase_exec", execId
        );

        String json = CConversionUtils.xmlToJson ( exeXml );

        return json;
    }

    public static String sessionTestcaseStatuses ( HttpSession session,
                                                   String sessionId, String categoryId,
                                                   String instanceId, String status ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "categoryId", categoryId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "instanceId", instanceId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkShort (
            "status", status
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String ses = ServiceLocator.getSelectEngine().getSessionObjectsByStatus (
            sessionId, categoryId, instanceId, Short.parseShort ( status )
        );

        String sesT = CConversionUtils.xmlToJson ( ses );

        return sesT;
    }

    public static String monitoringAgentStatus ( HttpSession session,
                                                 String sessionId, String agentId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String active = ServiceLocator.getSelectEngine().getMonitoringAgentFlag (
            sessionId, agentId
        );

        // Only the exact string "1" gives true; any other text, including "true" or "1" with
        // spaces, gives false. A null flag throws NullPointerException here because equals is
        // called on it.
        boolean b = active.equals ( "1" );

        return ApiResponses.valueResponse (
            b, "monitoringAgent"
        );
    }

    public static String monitoredServerCount ( HttpSession session,
                                                String sessionId, String monitoredServerId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "monitoredServerId", monitoredServerId
        );

        if ( err != null ) {

            return err;
        }

        // -----------------------------
        // On success, go on
        // -----------------------------

        String val = ServiceLocator.getSelectEngine().getMonitoredServerCount (
            sessionId, monitoredServerId
        );

        // Integer.parseInt is not guarded here, unlike the count methods above. A null or
        // non-numeric count throws NumberFormatException out of this method.
        return ApiResponses.intResponse (
            Integer.parseInt ( val )
        );
    }

    public static String sessionCategories ( HttpSession session,
                                             String sesId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String scs = ServiceLocator.getSelectEngine().getSessionCategories (
            sesId
        );

        String scsJson = CConversionUtils.xmlToJson ( scs );

        return scsJson;
    }

    public static String sessionStatus ( HttpSession session,
                                         String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceLocator.getSelectEngine().getSessionStatus (
            sessionId
        );

        // The raw string from the service becomes the value of the named field, with no parsing or
        // null handling in this method.
        return ApiResponses.valueResponse (
            val, "status"
        );
    }

    public static String agentStatus ( HttpSession session,
                                       String sessionId, String agentId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "agentId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceLocator.getSelectEngine().getAgentStatus (
            sessionId, agentId
        );

        return ApiResponses.valueResponse (
            val, "status"
        );
    }

    public static String sessionName ( HttpSession session,
                                       String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceLocator.getSelectEngine().getSessionName (
            sessionId
        );

        return ApiResponses.valueResponse (
            val, "name"
        );
    }

    public static String sessionContext ( HttpSession session,
                                          String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceLocator.getSelectEngine().getSessionContext (
            sessionId
        );

        return ApiResponses.valueResponse (
            val, "context"
        );
    }

    public static String sessionIntroduction ( HttpSession session,
                                               String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceLocator.getSelectEngine().getSessionIntroduction (
            sessionId
        );

        return ApiResponses.valueResponse (
            val, "introduction"
        );
    }

    public static String sessionConclusion ( HttpSession session,
                                             String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceLocator.getSelectEngine().getSessionConclusion (
            sessionId
        );

        return ApiResponses.valueResponse (
            val, "conclusion"
        );
    }

    public static String sessionSummary ( HttpSession session,
                                          String sesId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String sum = ServiceLocator.getSelectEngine().getSessionSummary (
            sesId
        );

        String sumJSON = CConversionUtils.xmlToJson ( sum );

        return sumJSON;
    }

    public static String agentSessions ( HttpSession session,
                                         String sesId, String filter ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParameter (
            "agentId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // The filter is passed through unvalidated and may be null.
        String sesT = ServiceLocator.getSelectEngine().getAgentSessions (
            sesId, filter
        );

        return CConversionUtils.xmlToJson ( sesT );
    }

    public static String testcaseExecutionsByIds ( HttpSession session,
                                                   String sesId, String testcaseIds ) {

        // ----------------------
        // listing params
        // ----------------------

        Vector v = CConversionUtils.delimitedStringToStringVector (
            testcaseIds, ","
        );

        // --------------------------------------
        // check error responses, if present
        // --------------------------------------

        String err = ApiResponses.checkIdParameter (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // The list is checked only after sessionId has passed, so a bad session id is reported
        // first.
        err = ApiResponses.checkIntegerList (
            "testcaseIds", v
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        String sesT = ServiceLocator.getSelectEngine().getTestcaseExecutions (
            CConversionUtils.delimitedStringToIntegerVector (
                testcaseIds, ","
            ),
            sesId
        );

        return CConversionUtils.xmlToJson ( sesT );
    }

    public static String sessionItems ( HttpSession session,
                                        String sesId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String sesT = ServiceLocator.getSelectEngine().getSessionItems (
            sesId
        );

        return CConversionUtils.xmlToJson ( sesT );
    }

    public static String operatorName  ( HttpSession session,
                                          String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String scsT = ServiceLocator.getSelectEngine().getOperatorName (
            sessionId
        );

        return ApiResponses.valueResponse (
            scsT, "operatorName"
        );
    }

    public static String operatorEmail  ( HttpSession session,
                                          String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        String scsT = ServiceLocator.getSelectEngine().getOperatorEmail (
            sessionId
        );

        return ApiResponses.valueResponse (
            scsT, "operatorEmail"
        );
    }

    public static String sessionDetailsXml  ( HttpSession session,
                                              String id ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        String scsT = ServiceLocator.getSelectEngine().getSessionDetails (
            id
        );

        return CConversionUtils.xmlToJson ( scsT );
    }

    public static String sessionObjectList ( HttpSession session,
                                             String id ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // The access check runs after parameter validation. A malformed session id therefore
        // returns the parameter error even to a caller without access.
        String avlErr = ApiResponses.checkRight (
            session, 895
        );

        if ( avlErr != null ) {

            return avlErr;
        }

        // Prefixing with an empty string turns id into a String and turns a null id into "null".
        // Here it runs only after checkIdParam has accepted the id.
        String ses = ServiceLocator.getSelectEngine().getSessionObjectList (
            "" + id
        );

        String v1 = CConversionUtils.xmlToJson ( ses );

        return v1;
    }

    public static String sessionObjectTree ( HttpSession session,
                                             String id ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // The order is the same as in sessionObjectList: parameter validation first, then the
        // access check.
        String avlErr = ApiResponses.checkRight (
            session, 896
        );

        if ( avlErr != null ) {

            return avlErr;
        }

        String sesV = ServiceLocator.getSelectEngine().getSessionObjectTree (
            "" + id
        );

        String sesV2 = CConversionUtils.xmlToJson ( sesV );

        return sesV2;
    }

    /*
     * session localized messages
     */
    public static String sessionLocalizedMessage ( HttpSession session,
                                                   String id ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // The access check runs before the localization attribute is read, so a rejected caller
        // never touches session state.
        String avlErr = ApiResponses.checkRight (
            session, 724
        );

        if ( avlErr != null ) {

            return avlErr;
        }

        // The localization attribute is cast without a check. A value of another type throws
        // ClassCastException. When the attribute is absent, null is passed on.
        String sesString = SessionStatistics.buildStatisticsJson (
            id,
            (CLocalization) session.getAttribute ( "localization" )
        );

        return sesString;
    }

    public static String sessionsWithFlag ( HttpSession session,
                                            String sessionId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String recording = ServiceLocator.getSelectEngine().getRecording (
            sessionId
        );

        // Both null and an empty string count as not recording. Any non-empty value, whatever its
        // content, gives true.
        boolean b = recording != null
                    && recording.length () > 0;

        String schedules = ServiceLocator.getSelectEngine().getSessionsWithFlag (
            sessionId, b
        );

        String schedulesJson = CConversionUtils.xmlToJson (
            schedules
        );

        return schedulesJson;
    }

    public static String sessionFlagged ( HttpSession session,
                                          String sesId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String sRecording = ServiceLocator.getSelectEngine().getRecording (
            sesId
        );

        // The rule is the same as in sessionsWithFlag: the flag is true only for a non-null,
        // non-empty recording value.
        boolean b = sRecording != null
                    && sRecording.length () > 0;

        String sessionXml = ServiceLocator.getSelectEngine().getFlaggedSession (
            sesId, b
        );

        String sessionJson = CConversionUtils.xmlToJson (
            sessionXml
        );

        return sessionJson;
    }

    public static String categoriesForSession ( HttpSession session,
                                                String sesId ) {

        String err = ApiResponses.checkIdParameter (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String sRecording = ServiceLocator.getSelectEngine().getRecording (
            sesId
        );

        // The flag is true only for a non-null, non-empty recording value, and it selects which
        // active categories are returned.
        boolean b = sRecording != null
                    && sRecording.length () > 0;

        String activeCats = ServiceLocator.getSelectEngine().getActiveCategories (
            sesId, b
        );

        Document activeCategoriesDoc = CXmlDocumentFactory.createXMLDoc  ( activeCats );

        NodeList activeCategoriesNodeList = CXmlDocumentFactory.getNodeObjListFromXPath (
            activeCategoriesDoc, "//category"
        );

        // Ids are collected from every category element, at any depth, in the active-categories
        // document. That set bounds the category content fetched next.
        Vector existingActiveCategories = ConnectionRecovery.collectIdIntegers (
            activeCategoriesNodeList
        );

        // The category content is requested for the collected ids only. If no category elements
        // matched, an empty vector is passed.
        String sessions = ServiceLocator.getSelectEngine().getCategoryContent (
            sesId, existingActiveCategories
        );

        String sessionsJson = CConversionUtils.xmlToJson (
            sessions
        );

        return sessionsJson;
    }

    public static String scheduleDetails ( HttpSession session,
                                           String scheduleId ) {

        String err = ApiResponses.checkIdParameter (
            "scheduleId", scheduleId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on
        // ------------------------------

        String sDetails = ServiceLocator.getSelectEngine().getScheduleDetails (
            scheduleId
        );

        String sDetailsJson = CConversionUtils.xmlToJson (
            sDetails
        );

        return sDetailsJson;
    }

/**
 * Static endpoints for campaign categories, launcher configuration, the default web agent and
 * session instances. Each returns a JSON string, and a failed parameter check returns the
 * ApiResponses error text instead.
 */
	
	public static String getCategories(HttpSession session, String campaignId) {
				
		String strError = ApiResponses.checkIdParameter("campaignId", campaignId);
		if(strError != null) return strError;
		
		NodeList nl1 = CXmlDocumentFactory.getNodeObjListFromXPath(
			CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getCampaignCategories(campaignId)),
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

	public static String getLauncherConfiguration(HttpSession session, String categoryId) {
		
		String strError = ApiResponses.checkIdParameter("categoryId", categoryId);
		if(strError != null) return strError;

		// 1. - get jar name to which a category belongs
		String strJarName = ServiceLocator.getSelectEngine().getCategoryJarName(categoryId);
		// The dot must exist and not be the first character, so the base name taken before it
		// later is never empty. For example, "foo.jar" gives the configuration "foo.xml" and the
		// template folder "foo".
		if(strJarName != null && strJarName.length() > 0 && strJarName.indexOf(".") > 0) {
			
			// make the jar name an XML name by replacing .jar by .xml
			String strConfigurationFileName = strJarName.replaceAll("\\.jar", ".xml");
			
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", 
			"configuration file name: " + strConfigurationFileName);

			// 2. - get configuration file
			String strFile = AppContext.prefix + "/xstudio/launchers/" + strConfigurationFileName;
			
			File file1 = new File(strFile);
			// The installed launcher folder under the prefix takes precedence. The template folder
			// is only tried when this file is absent.
			if(file1.exists()) {
				
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", 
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
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", 
				"NOT RUNNING ON A REAL SERVER: CONFIGURATION TEMPLATE: " + file2.getAbsolutePath());
				
				String strXml = CFileUtils.FileToString(file2, "UTF-8");
				strXml = "<forms>" + strXml + "</forms>";
				return CConversionUtils.xmlToJson(strXml);
			}
			
			return ApiResponses.error("Couldn't find configuration file for launcher " + strJarName + "!");
		}
		else {
			return ApiResponses.error("Invalid jar name!");
		}		
		
	}	

	public static String getConfigurationContent(HttpSession session, String confId) {
		
		String returnValue = ServiceLocator.getSelectEngine().getConfigurationContent(confId);
		return ApiResponses.valueResponse(returnValue, "configurationContent");
	}

	/** the configuration XML of a launcher by jar and configuration name, for the sub-agent (which has no database) */
	public static String getLauncherConfigurationContent(HttpSession session, String jarName, String confName) {
		return ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getLauncherConfiguration(jarName, confName), "configurationContent");
	}

	public static String getSessionConfigurations(HttpSession session, String sessionId) {
		
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		if(strError != null) return strError;
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSessionConfigurations(sessionId));
	}

	public static String getCategoryJarName(HttpSession session, String categoryId) {
		
		String strError = ApiResponses.checkIdParameter("categoryId", categoryId);
		if(strError != null) return strError;
		return ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getCategoryJarName(categoryId), "jarName");
	}

	public static String getJarXml(HttpSession session, String jarName) {
		
		String strError = ApiResponses.checkNotEmpty("jarName", jarName);
		if(strError != null) return strError;
		
		String strXml = ServiceLocator.getSelectEngine().getJarXml(jarName);
		return CConversionUtils.xmlToJson(strXml);
	}

	public static String getCategoryXml(HttpSession session, String category) {
		
		String strError = ApiResponses.checkIdParameter("category", category);
		if(strError != null) return strError;		
		
		String strXml = ServiceLocator.getSelectEngine().getCategoryListXml(category);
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
			String strAgentId = ServiceLocator.getSelectEngine().findAgentId(strAgentName, strAgentIP);
			if(strAgentId != null && strAgentId.length() != 0) {
				
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", 
				"default [Web client] agent already exists: " + strAgentId);
				// This assumes the query service returns a numeric id string.
				intAgentId = Integer.parseInt(strAgentId);
			}
			else {
				
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", 
				"default \"[Web client]\" agent does not exist yet!");
				
				// 2. - get default company
				int intCompanyId = ServiceLocator.getSelectEngine().findIdByNameInParent("table_folder", "folder_name", "My Company", "folder_id_2", "8");
				// A non-positive id means the company was not found.
				if(intCompanyId <= 0) {
					
					//default company wasn't found. Therefore as a 'plan B' add a default company.
					
					intCompanyId = ServiceLocator.getAttachmentManager().insertFolderInFolder(
					 "My Company",
					 "8",
					 "[automatically generated while adding an agent]"
					);
					
					// When a company has to be created, the session must hold a "team_ids" Vector.
					Vector vectTeamIds = (Vector)session.getAttribute("team_ids");
					
					// give the session's teams access rights to the newly created company
					
					if(vectTeamIds.size() > 0) {
						
						int intAddUserAccessRightsResult = ServiceLocator.getAttachmentManager().addUserGroupsToFolder(vectTeamIds,  "" + intCompanyId);
						// A mismatch in the number of inserted rights is only logged and does not
						// stop the agent from being added.
						if(intAddUserAccessRightsResult != vectTeamIds.size()) {
							CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", 
							"number of inserted access rights: " + intAddUserAccessRightsResult + " - should be " + vectTeamIds.size() + " !!!");
						}
					}
				}
					
				// 3. - add this agent. Note that we use the default company's id as a foreign key
				intAgentId = ServiceLocator.getAttachmentManager().insertAgent(""+intCompanyId, strAgentName,  "-",  strAgentName + " automatically generated from XStudio.web");
				
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", 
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
			
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", 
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
		String strAgentName = ServiceLocator.getSelectEngine().getAgentName(""+intAgentId);
		
		// The id is numeric and left unquoted, while the name is escaped.
		String ret = "{\"object\":{\"id\":"+intAgentId+",\"name\":\""+ CTextUtils.escapeJsonValue(strAgentName)+"\"}}";
		
		return ret;
	}

	// agents (the agent's own commands: acme.SqlQueryEngine)

	/** answers once the server and its database are up: the schema is checked when the server starts */
	public static String checkDatabaseSchemaCompatibility(HttpSession session) {
		return ApiResponses.result(1);
	}

	/** {"objects":{"object":[{"id","name"}..]}}: every timetag */
	public static String getAllTimetags(HttpSession session) {
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAllTimetagsXml());
	}

	public static String getAgentId(HttpSession session, String name) {
		String strError = ApiResponses.checkNotEmpty("name", name);
		if(strError != null) return strError;
		String strAgentId = ServiceLocator.getSelectEngine().findAgentId(name, "");
		return ApiResponses.intResponse(strAgentId.length() == 0 ? -1 : Integer.parseInt(strAgentId));
	}

	public static String getAgentName(HttpSession session, String agentId) {
		String strError = ApiResponses.checkIdParameter("agentId", agentId);
		if(strError != null) return strError;
		return ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getAgentName(agentId), "agentName");
	}

	/** adds an agent that registers itself, in the default company "My Company" */
	public static String createAgentAuto(HttpSession session, String name, String os) {
		String strError = ApiResponses.checkNotEmpty("name", name, 255);
		if(strError != null) return strError;
		int intCompanyId = ServiceLocator.getSelectEngine().findIdByNameInParent("table_folder", "folder_name", "My Company", "folder_id_2", "8");
		if(intCompanyId <= 0)
			intCompanyId = ServiceLocator.getAttachmentManager().insertFolderInFolder("My Company", "8", "[automatically generated while adding an agent]");
		return ApiResponses.intResponse(ServiceLocator.getAttachmentManager().insertAgent("" + intCompanyId, name, os == null ? "" : os, name + " automatically registered"));
	}

	public static String updateAgentLastKeepalive(HttpSession session, String agentId, String lastKeepaliveDateTime) {
		String strError = ApiResponses.checkIdParameter("agentId", agentId);
		if(strError != null) return strError;
		strError = ApiResponses.checkTimestamp("lastKeepaliveDateTime", lastKeepaliveDateTime);
		if(strError != null) return strError;
		return ApiResponses.result(ServiceLocator.getThreadUtils().updateAgentLastKeepalive(agentId, agentDateTime(lastKeepaliveDateTime)));
	}

	public static String updateAgentLastWork(HttpSession session, String agentId, String lastWorkDateTime) {
		String strError = ApiResponses.checkIdParameter("agentId", agentId);
		if(strError != null) return strError;
		strError = ApiResponses.checkTimestamp("lastWorkDateTime", lastWorkDateTime);
		if(strError != null) return strError;
		return ApiResponses.result(ServiceLocator.getThreadUtils().updateAgentLastWork(agentId, agentDateTime(lastWorkDateTime)));
	}

	/** the agent sends its clock in milliseconds: as a date of the database */
	private static String agentDateTime(String strMillis) {
		Calendar cal = CCalendarUtils.getTimezonedInstance();
		cal.setTimeInMillis(Long.parseLong(strMillis));
		return com.zenrano.xcommon.utils.CSqlUtils.dateTime(CCalendarUtils.calendarToString(cal), AppContext.databaseType);
	}

	public static String getSessionFreezeStatus(HttpSession session, String sessionId) {
		
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		if(strError != null) return strError;
		
		int intFreezeStatus = ServiceLocator.getSelectEngine().getSessionFreezeStatus(sessionId);
		return ApiResponses.valueResponse(intFreezeStatus, "freezeStatus");
	}

	private static int findInstanceId(HttpSession session, int intSessionId, int intAgentId, int intInstanceIndex) {
		
		int intInstanceId = -1;
		// This selects the instance whose index attribute matches. For example, index 0 gives
		// /list/instance[@index='0']/@id.
		String strXPath = "/list/instance[@index='"+intInstanceIndex+"']/@id";
		intInstanceId = CXmlDocumentFactory.getNodeIntegerValueFromXPath(
			CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionInstances(""+intSessionId, ""+intAgentId)),
			strXPath);
		return intInstanceId;
	}

	public static String getInstance(HttpSession session, String sessionId, String agentId, String instanceIndex) {
		
		String sessionIdError = ApiResponses.checkIdParameter("sessionId", sessionId);
		if(sessionIdError != null) return sessionIdError;
		
		System.out.println("- - - - zzz");
		
		// A missing agent id falls back to the session's default agent, and the result is
		// validated like a supplied one.
		if(agentId == null)
			agentId = "" + getDefaultAgentId(session);
		
		System.out.println("- - - - agentId = " + agentId);		
		String agentIdError = ApiResponses.checkIdParameter("agentId", agentId);
		if(agentIdError != null) return agentIdError;
		
		// A missing index means the first instance, 0.
		if(instanceIndex == null) {
			instanceIndex = "0";
		}
		String instanceIndexError = ApiResponses.checkIdParameter("instanceIndex", instanceIndex);		
		if(instanceIndexError != null) return instanceIndexError;
				
		// The three values are parsed only after all checks have passed.
		int intInstanceId = findInstanceId(session, Integer.parseInt(sessionId), Integer.parseInt(agentId), Integer.parseInt(instanceIndex));
		return ApiResponses.intResponse(intInstanceId);		
	}
	
	private static int findDefaultInstanceId(HttpSession session, int intSessionId) {
		
		int intAgentId = getDefaultAgentId(session);
		// A non-positive default agent id returns -1 without querying instances.
		if(intAgentId <= 0) return -1;
		return findInstanceId(session, intSessionId, intAgentId, 0);
	}
	
	public static String getInstanceResponse(HttpSession session, String sessionId) {
		
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		if(strError != null) return strError;
		
		int intInstanceId = findDefaultInstanceId(session, Integer.parseInt(sessionId));
		return ApiResponses.intResponse(intInstanceId);		
	}

	// ----------------------------------------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Builds the JSON description of a session for its execution by the web client agent.
	 */
	private static String buildSessionJson(HttpSession session, String filter, String sessionId, boolean getChildren,
		boolean getExtra)
		{
		// ~~~~~~~~~~~~
		// filtering
		Object t = null;
		Object messagesChecked = null;
		Object binaryMessagesChecked = null;

		System.out.println("- - - - - FILTER=" + filter);
		filter = filter.trim();

		Vector testResultSelected = new Vector();
		Vector testcaseResultSelected = new Vector();

		while((filter != null) && (filter.length() > 0))
			{
			StringBuffer key = null;
			StringBuffer operator = null;
			StringBuffer value = null;

			key = new StringBuffer();
			operator = new StringBuffer();
			value = new StringBuffer();

			filter = SqlFilterBuilder.parseExpressionParts(filter, key, operator, value);

			String keyword = key.toString();
			String keywordOperator = operator.toString();
			String keywordValue = value.toString();

			System.out.println("- - - - APPLYING FILTER: " + keyword + " / " + keywordOperator + " / " + keywordValue);

			if(keyword.equalsIgnoreCase("test_result"))
				{
				String valueToFind = keywordValue;

				System.out.println("test_result: " + keywordOperator + " " + valueToFind);
				testResultSelected.addAll(CConversionUtils.delimitedStringToIntegerVector(valueToFind));
				}
			else if(keyword.equalsIgnoreCase("testcase_result"))
				{
				String valueToFind = keywordValue;

				System.out.println("testcase_result: " + keywordOperator + " " + valueToFind);
				testcaseResultSelected.addAll(CConversionUtils.delimitedStringToIntegerVector(valueToFind));
				}
		}

		// ~~~~~~~~~~~~
		// xml description
		CLocalization localization = (CLocalization)session.getAttribute("localization");

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
			"_getSessionForExecution() (SESSION)");

		Hashtable hashtableAgentIdMorinOpId = new Hashtable();
		Hashtable hashtableAgentIdFmilyStateId = new Hashtable();
		LinkedHashMap xmlMap_caseId_caseXmlDescription = new LinkedHashMap();
		LinkedHashMap xmlMap_caseId_caseXmlProcedure = new LinkedHashMap();
		LinkedHashMap xmlMap_caseId_caseXmlX = new LinkedHashMap();

		StringBuffer sbXmlDocumentToBuild = new StringBuffer();

		// agentId
		int agentId = getDefaultAgentId(session);

		if(agentId <= 0)
			return ApiResponses.error("couldn't find [Web Client] agent!");

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "- agentId: " + agentId);

		int instanceId = -1;

		// session pick
		String pick = ServiceLocator.getSelectEngine().getPick(sessionId);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
			"session pick: " + pick + " (0=PICK_ANY_AGENT, 1=PICK_ALL_AGENTS_IN_THE_POOL, 2=PICK_FIRST_AVAILABLE_AGENT)");

		// agents assigned to the session
		Document documentCampaignSession = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getAssignedAgents(
			sessionId));

		NodeList listAgentTargets =
			CXmlDocumentFactory.getNodeObjListFromXPath(documentCampaignSession, "/list/object");

		// if no agent is affected to this session then take it 
		if(listAgentTargets.getLength() == 0)
			{
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "no agent affected to this session ! need to affect the current agent to the session!");

			// set the 'pick' XML parameter
			ServiceLocator.getThreadUtils().updateCampaignSessionPick(sessionId, "0");

			hashtableAgentIdMorinOpId.put(agentId, 1);
			hashtableAgentIdFmilyStateId.put(agentId, (short)0);

			// agent assignment
			int nbRows =
				ServiceLocator.getAttachmentManager().replaceCampaignSessionAgents(sessionId, hashtableAgentIdMorinOpId, hashtableAgentIdFmilyStateId, false, false);

			if(nbRows == -1)
				CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
					"SQL error: check SQL access to the database !");
			else
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
					"agents affected: " + hashtableAgentIdMorinOpId);

			instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);

			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
				"instanceId: " + instanceId);
			}
		else
			{
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
				"looking if [Web_client] agent is in the original assignment of this session");

			boolean found = false;

			// 0=PICK_ANY_AGENT, 
			if(pick.equals("0"))
				{
				if(listAgentTargets.getLength() != 1)
					for(int i = 0; i < listAgentTargets.getLength(); i++)
						{
						int agentIdAssociatedWithTheSession =
							Integer.parseInt((listAgentTargets.item(i).getAttributes().getNamedItem("id")).getNodeValue());

						CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
							"[PICK_ANY_AGENT] parsing affected agent: " + agentIdAssociatedWithTheSession + "...");

						if(agentIdAssociatedWithTheSession == agentId)
							{
							CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
								"[PICK_ANY_AGENT] [Web_client] is already in the original assignment of this session");

							// get instance id
							instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
							CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
								"[PICK_ANY_AGENT] instanceId: " + instanceId);

							found = true;
							break;
							}
						}
				else // single agent in the assignment
					{
					int firstAgentIdAssociatedWithTheSession =
						Integer.parseInt((listAgentTargets.item(0).getAttributes().getNamedItem("id")).getNodeValue());

					if(firstAgentIdAssociatedWithTheSession == agentId)
						{
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
							"[PICK_ANY_AGENT] [Web_client] is already the originally assigned agent in this session: nothing to be done");
						}
					else
						{
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
							"[PICK_ANY_AGENT] [Web_client] is not the originally assigned agent in this session: switching the session to the [Web_client] agent without loosing any result...");

						// switch the session to the web client agent
						if(ServiceLocator.getThreadUtils().switchCampaignSessionAgent(sessionId + "", agentId + "") >= 0)
							{
							// log event
							Calendar calendar = CCalendarUtils.getTimezonedInstance();

							ServiceLocator.getAttachmentManager().insertChange("9", sessionId + "",
								CCalendarUtils.calendarToString(calendar), session.getAttribute("user_id") + "",
								"67", ExportScope.formatId((short)24, agentId));
							}
						else
							CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
								"[PICK_ANY_AGENT] Couldn't switch the agent!");
						}

					// get instance id
					instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
						"[PICK_ANY_AGENT] instanceId: " + instanceId);

					found = true;
					}
				}
			else
				{
				// 1=PICK_ALL_AGENTS_IN_THE_POOL
				if(pick.equals("1"))
					{
					for(int i = 0; i < listAgentTargets.getLength(); i++)
						{
						int agentIdAssociatedWithTheSession =
							Integer.parseInt((listAgentTargets.item(i).getAttributes().getNamedItem("id")).getNodeValue());

						CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
							"[PICK_ALL_AGENTS_IN_THE_POOL] parsing affected agent: " + agentIdAssociatedWithTheSession + "...");

						if(agentIdAssociatedWithTheSession == agentId)
							{
							CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
								"[PICK_ALL_AGENTS_IN_THE_POOL] [Web_client] is already among the originally assigned agents in this session");

							// get instance id
							instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
							CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
								"[PICK_ALL_AGENTS_IN_THE_POOL] instanceId: " + instanceId);

							found = true;
							break;
							}
						}
					}
				else
					{
					// 2=PICK_FIRST_AVAILABLE_AGENT
					if(pick.equals("2"))
						{
						// build the list of agents to display if the session can't be executed on the web client
						StringBuffer list = new StringBuffer();

						for(int i = 0; i < listAgentTargets.getLength(); i++)
							{
							int agentIdAssociatedWithTheSession =
								Integer.parseInt((listAgentTargets.item(i).getAttributes().getNamedItem("id")).getNodeValue());
							String agentName = listAgentTargets.item(i).getAttributes().getNamedItem("name").getNodeValue();

							list.append(CTextUtils.escapeJsonValue(ExportScope.formatId((short)24, agentIdAssociatedWithTheSession) + " " + agentName));

							if(i < listAgentTargets.getLength() - 1)
								list.append(", ");

							CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
								"[PICK_FIRST_AVAILABLE_AGENT] parsing affected agent: " + agentIdAssociatedWithTheSession + "..."); 

							if(agentIdAssociatedWithTheSession == agentId)
								{
								CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] [Web_client] is already among the originally assigned agents in this session");

								// get instance id
								instanceId = findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);
								CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] instanceId: " + instanceId);

								// change POOL to PICK_ALL_AGENTS_IN_THE_POOL in this case
								CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] changing the pick type to PICK_ALL_AGENTS_IN_THE_POOL...");

								// set the 'pick' XML parameter
								ServiceLocator.getThreadUtils().updateCampaignSessionPick(sessionId, "1");
								pick = "1";

								// delete all other instances
								CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
									"[PICK_FIRST_AVAILABLE_AGENT] deleting all other instances...");

								int nbRows = ServiceLocator.getSqlDeleteQueries().deleteNotPickedAgentsFromSession(sessionId, agentId + "");

								if(nbRows == -1)
									{
									CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
										"SQL error: check SQL access to the database !");
									}

								found = true;
								break;
								}
							}

						if(found == false)
							{
							return ApiResponses.error(localization.getTerm(
								"warning.content._session_not_executable_on_web_client", list.toString()));
							}
						}
					}
				}
			// if [Web_client] is not in the session assignment then add it
			if(found == false)
				{
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
					"[Web_client] instance MUST be added");

				// try to add agent [Web_client] to the session assignment
				hashtableAgentIdMorinOpId.put(agentId, 1);
				hashtableAgentIdFmilyStateId.put(agentId, (short)0);

				// agent assignment
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
					"creating new instance for [Web_client]...");

				int nbRows = 0;

				nbRows = ServiceLocator.getAttachmentManager().insertCampaignSessionAgents(sessionId, hashtableAgentIdMorinOpId,
					hashtableAgentIdFmilyStateId, pick.equals("0"));

				if(nbRows == -1)
					{
					CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
						"SQL error: check SQL access to the database !");
					}
				else
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
						"agents affected: " + hashtableAgentIdMorinOpId);

				// get instance id
				instanceId =
					findInstanceId(session, Integer.parseInt(sessionId), agentId, 0);

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "instanceId: "
					+ instanceId);

				// /////////////////////////
				// PRESET TEST CASES & TEST //
				// //////////////////////////

				// campaign id
				String campaignId = ServiceLocator.getSelectEngine().getCampaignIdOfSession(sessionId);
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "campaignId: "
					+ campaignId);

				// categories
				Vector categoriesDescriptors = new Vector();

				// list of categories
				Document docCategories =
					CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getCampaignCategoriesXml(campaignId));

				NodeList nodeListCategories = CXmlDocumentFactory.getNodeObjListFromXPath(docCategories, "//object");

				for(int i = 0; i < nodeListCategories.getLength(); i++)
					{
					Node node = nodeListCategories.item(i);

					int categoryId = Integer.parseInt((node.getAttributes().getNamedItem("id")).getNodeValue());
					String categoryName = node.getAttributes().getNamedItem("name").getNodeValue();
					String jarFileName = node.getAttributes().getNamedItem("jarName").getNodeValue();

					categoriesDescriptors.add(new AgentDescriptor(categoryId, categoryName, jarFileName));
					}

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "categories: "
					+ categoriesDescriptors);

				// preset the results of all tests and testcases
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
					"presetting testcases and tests results (from 'ready for' flags and assets)...");

				TestResultPresetter.presetResults(Integer.parseInt(sessionId), categoriesDescriptors, new Vector(),
					new Vector(), ResultDefaults.DEFAULT, new HashMap(), instanceId);

				found = true;
				}
			}

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "- instanceId: " + instanceId);

		// session status
		String dateTime = ServiceLocator.getSelectEngine().getScheduleDate(sessionId);
		boolean isScheduledCampaign = (dateTime != null) && (dateTime.length() > 0);

		// session details
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "getting session details...");
		Document documentSession =
			CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionForm("" + sessionId, false,
				false, localization));

		// get follower emails
		NodeList nodeListCcjEmails =
			CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFollowers(
				"" + sessionId)).getFirstChild(), "user");

		Vector followerEmails = new Vector();

		if(nodeListCcjEmails.getLength() == 0)
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "- no cc email");
		else
			{
			for(int i = 0; i < nodeListCcjEmails.getLength(); i++)
				{
				String email = nodeListCcjEmails.item(i).getAttributes().getNamedItem("email").getNodeValue();

				if(email.length() > 0)
					{
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "- cc email: "
						+ email);
					followerEmails.add(email);
					}
				else
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "- empty cc email");
				}
			}

		// sut
		// get SUT details
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "getting sut details...");
		Document documentSut = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSut("" + sessionId));

		// get sut id
		int sutId = CXmlDocumentFactory.getNodeIntegerValueFromXPath(documentSut, "/sut/@id");

		Document documentTests =
			CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTests("" + sessionId, isScheduledCampaign));

		// tests
		NodeList listXmlTests =
			CXmlDocumentFactory.getNodeObjListFromXPath(documentTests.getFirstChild(), "test");

		// prepare the folder paths
		if(listXmlTests.getLength() > 0)
			{
			System.err.println("preparing folder path...");
			ServiceLocator.getTuService().loadFolderMaps();
			}

		System.out.println("- - - - - - testResultSelected = " + testResultSelected);
		System.out.println("- - - - - - testcaseResultSelected = " + testcaseResultSelected);

		Vector xmlTestId = new Vector();

		HashMap hashmapTestId_testXmlTestcaseVectorChild = new HashMap();
		HashMap hashmapTestId_testName = new HashMap();
		HashMap hashmapTestId_testStatus = new HashMap();
		HashMap hashmapTestId_testPriority = new HashMap();
		HashMap hashmapTestId_testPath = new HashMap();
		LinkedHashMap hashmapTestId_testResult = new LinkedHashMap();

		HashMap hashmapTestcaseId_testcaseName = new HashMap();
		HashMap hashmapTestcaseId_testcaseIndex = new HashMap();
		HashMap hashmapTestcaseId_testcaseDevCompleted = new HashMap();
		HashMap hashmapTestcaseId_testcaseAuthCompleted = new HashMap();
		LinkedHashMap hashmapTestcaseId_testcaseStatus = new LinkedHashMap();
		LinkedHashMap xmlMap_testcaseId_testcaseXmlExtra = new LinkedHashMap();

		for(int i = 0; i < listXmlTests.getLength(); i++)
			{
			Node testNode = listXmlTests.item(i);

			// test id
			int testId = Integer.parseInt((testNode.getAttributes().getNamedItem("id")).getNodeValue());

			// name
			String testName = testNode.getAttributes().getNamedItem("name").getNodeValue();

			// status
			int testStatus = Integer.parseInt((testNode.getAttributes().getNamedItem("status")).getNodeValue());

			// priority
			int testPriority = Integer.parseInt((testNode.getAttributes().getNamedItem("priority")).getNodeValue());

			// folder path
			int folderId = Integer.parseInt((testNode.getAttributes().getNamedItem("folderId")).getNodeValue());
			String folderPath = ServiceLocator.getTuService().getFolderPath(folderId);

			// test id
			xmlTestId.add(testId);

			// initialize the maps indexed on the test id			
			if(hashmapTestId_testXmlTestcaseVectorChild.get(testId) == null)
				hashmapTestId_testXmlTestcaseVectorChild.put(testId, new Vector());

			// init result
			if(hashmapTestId_testResult.get(testId) == null)
				hashmapTestId_testResult.put(testId, (short)0);

			// name
			if(hashmapTestId_testName.get(testId) == null)
				hashmapTestId_testName.put(testId, testName);

			// test status
			if(hashmapTestId_testStatus.get(testId) == null)
				hashmapTestId_testStatus.put(testId, testStatus);

			// priority
			if(hashmapTestId_testPriority.get(testId) == null)
				hashmapTestId_testPriority.put(testId, testPriority);

			// folder path
			if(hashmapTestId_testPath.get(testId) == null)
				hashmapTestId_testPath.put(testId, folderPath);

			// parse the testcases for the current selected test
			NodeList testcaseList = testNode.getChildNodes();

			for(int j = 0; j < testcaseList.getLength(); j++)
				{
				Node testcaseNode = testcaseList.item(j);

				// test case id
				int testcaseId = Integer.parseInt((testcaseNode.getAttributes().getNamedItem("id")).getNodeValue());

				// name
				String testcaseName = testcaseNode.getAttributes().getNamedItem("name").getNodeValue();

				// index
				int testcaseIndex =
					Integer.parseInt((testcaseNode.getAttributes().getNamedItem("index")).getNodeValue());

				// devCompleted
				String testcaseDevCompleted =
					testcaseNode.getAttributes().getNamedItem("devCompleted").getNodeValue();

				// authCompleted
				String testcaseAuthCompleted = testcaseNode.getAttributes().getNamedItem("authCompleted").getNodeValue();

				// initialize the general map of all test cases belonging to this session
				if(hashmapTestcaseId_testcaseStatus.get(testcaseId) == null)
					hashmapTestcaseId_testcaseStatus.put(testcaseId, (short)0);

				// store this test case as child of the current test in the vector of test cases
				((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).add(testcaseId);

				// name
				if(hashmapTestcaseId_testcaseName.get(testcaseId) == null)
					hashmapTestcaseId_testcaseName.put(testcaseId, testcaseName);

				// index
				if(hashmapTestcaseId_testcaseIndex.get(testcaseId) == null)
					hashmapTestcaseId_testcaseIndex.put(testcaseId, testcaseIndex);

				// devCompleted
				if(hashmapTestcaseId_testcaseDevCompleted.get(testcaseId) == null)
					hashmapTestcaseId_testcaseDevCompleted.put(testcaseId, (testcaseDevCompleted.equalsIgnoreCase("true") || testcaseDevCompleted.equals("1")));

				// authCompleted
				if(hashmapTestcaseId_testcaseAuthCompleted.get(testcaseId) == null)
					hashmapTestcaseId_testcaseAuthCompleted.put(testcaseId, (testcaseAuthCompleted.equalsIgnoreCase("true") || testcaseAuthCompleted.equals("1")));
				}
			}

		CTraceUtils.trace((short)4, AppContext.logLevel, true, "{STANDARD      }  ", "testIdVector("
			+ xmlTestId.size() + ") = " + xmlTestId);
		CTraceUtils.trace((short)4, AppContext.logLevel, true, "{STANDARD      }  ", "testIdTestcaseIdVectorHashmap("
			+ hashmapTestId_testXmlTestcaseVectorChild.size() + ") = "
			+ hashmapTestId_testXmlTestcaseVectorChild);

		// bugs reading
		String filterBugsOnTests =
			"test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id) ";

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
			"\n\n********* NB BUGS IN CURRENT SESSION *******");
		HashMap hashmapTestsNbDefects =
			ServiceLocator.getSelectEngine().getNbDefects(filterBugsOnTests, instanceId + "");
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "hashmapTestsNbDefects = "
			+ hashmapTestsNbDefects);

		// prerequisites, descriptions and gherkin
		LinkedHashMap xmlMap_testId_hashmapTestIdXmlPrerequisites, xmlMap_testId_hashmapTestIdXmlDescription,
			hashmapTestId_hashmapTestIdGherkinEnabled, hashmapTestId_hashmapTestIdGherkin;

		xmlMap_testId_hashmapTestIdXmlPrerequisites = new LinkedHashMap();
		xmlMap_testId_hashmapTestIdXmlDescription = new LinkedHashMap();
		hashmapTestId_hashmapTestIdGherkinEnabled = new LinkedHashMap();
		hashmapTestId_hashmapTestIdGherkin = new LinkedHashMap();

		ServiceLocator.getSelectEngine().getTestTexts(filterBugsOnTests, xmlMap_testId_hashmapTestIdXmlPrerequisites, xmlMap_testId_hashmapTestIdXmlDescription, hashmapTestId_hashmapTestIdGherkinEnabled, hashmapTestId_hashmapTestIdGherkin);

		// read test execution state
		String sqlReadTestExecAboutState =
			"table_test_exec.test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id) ";

		// execution report, get the xml xm_testList
		Document documentTestExecutionReport =
			CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestExecutions("" + sessionId,
				"" + agentId, sqlReadTestExecAboutState));

		// parse the xml received about tests
		NodeList nodeListTestsExec =
			CXmlDocumentFactory.getNodeObjListFromXPath(documentTestExecutionReport, "//test");

		System.out.println("\n\n- - - - - - - - - > ORIGINAL testIdVector = " + xmlTestId);
		System.out.println("- - - - - - - - - > hashmapTestInitialStatus = " + hashmapTestId_testResult + "\n\n");

		// parse the XML containing the test results to update
		for(int i = 0; i < nodeListTestsExec.getLength(); i++)
			{
			NamedNodeMap testExecAttributes = nodeListTestsExec.item(i).getAttributes();

			try
				{
				int testId = Integer.parseInt(testExecAttributes.getNamedItem("id").getNodeValue());
				short testResult = Short.parseShort(testExecAttributes.getNamedItem("status").getNodeValue());
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "1) testId="
					+ testId + "     testStatus=" + CUtils.resultToString(testResult));

				// update hashmap
				hashmapTestId_testResult.put(testId, testResult);

				// filtering
				if((testResultSelected != null) && (testResultSelected.size() > 0)
					&& (testResultSelected.contains((int)testResult) == false))
					{
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "--> filtered out!");
					xmlTestId.removeElement(testId);
					}
				}
			catch(Exception e)
				{
				CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
					"Exception reading test execution: " + e);
				}
			}

		// retrieve tests without results
		if((testResultSelected != null) && (testResultSelected.size() > 0))
			for(int i = xmlTestId.size() - 1; i >= 0; i--)
				{
				// test id
				int testId = (Integer)xmlTestId.get(i);

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "2) testId="
					+ testId + "     testStatus=" + CUtils.resultToString(((Short)hashmapTestId_testResult.get(testId)).shortValue()));

				// parse the XML containing the test results to update
				boolean found = false;

				for(int j = 0; j < nodeListTestsExec.getLength(); j++)
					try
						{
						NamedNodeMap testExecAttributes = nodeListTestsExec.item(j).getAttributes();

						int localTestId = Integer.parseInt(testExecAttributes.getNamedItem("id").getNodeValue());

						if(localTestId == testId)
							{
							found = true;
							break;
							}
						}
					catch(Exception e)
						{
						}

				// filtering
				if((found == false) && (testResultSelected.contains(0) == false))
					{
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", "--> filtered out!");
					xmlTestId.removeElementAt(i);
					}
				}

		System.out.println("\n\n- - - - - - - - - > testIdVector = " + xmlTestId);
		System.out.println("- - - - - - - - - > hashmapTestInitialStatus = " + hashmapTestId_testResult + "\n\n");

		// ~~~~~~~~~~~~~~~
		// testcase
		HashMap testcaseFieldsTestcase = new HashMap();

		if(getChildren == true)
			{
			testcaseFieldsTestcase =
				isScheduledCampaign ? ServiceLocator.getSelectEngine().getScheduledTestcaseParams(sessionId)
				: ServiceLocator.getSelectEngine().getTestcaseParams(sessionId);

			String filterQueryTestCases =
				"table_case.case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE "
					+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id "
					+ "AND table_test_camp.test_id=table_case.test_id) ";

			ServiceLocator.getSelectEngine().getTestcaseTexts(filterQueryTestCases, xmlMap_caseId_caseXmlDescription, xmlMap_caseId_caseXmlProcedure, xmlMap_caseId_caseXmlX);

			String xmlListTestcaseCustomFieldsDefinition =
				ServiceLocator.getSelectEngine().getCustomFields((short)16, false, 0, 0);

			// get back a list of dom nodes = in this case the list of custom fields
			Document documentTestCaseCustomFields = CXmlDocumentFactory.createXMLDoc(xmlListTestcaseCustomFieldsDefinition);

			// get the list of the custom fields
			Node contextNode = CXmlDocumentFactory.getNode(documentTestCaseCustomFields, "list");

			Hashtable hashtableCustomFieldName_customFieldDefaultValue = new Hashtable();
			Hashtable hashtableCustomFieldName_customFieldPosition = new Hashtable();
			Hashtable hashtableCustomFieldName_customFieldPossibleValues = new Hashtable();
			Hashtable hashtableCustomFieldName_customFieldIsMandatory = new Hashtable();

			if(contextNode.getChildNodes().getLength() > 0)
				{
				Hashtable hashtableCustomFieldName_customFieldType = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "typeCustomField");
				hashtableCustomFieldName_customFieldDefaultValue = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "defaultValue");
				hashtableCustomFieldName_customFieldPosition = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "position");
				hashtableCustomFieldName_customFieldPossibleValues = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "possibleValues");
				hashtableCustomFieldName_customFieldIsMandatory = CConversionUtils.xmlListToStringStringHashtable(xmlListTestcaseCustomFieldsDefinition, "name", "mandatory");
				}

			// ~~~~~~~~~~~~~~~
			// filter
			String sqlReadTestcaseExecAboutState =
				"table_exec.case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE "
					+ "campaign_session_id=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id "
					+ "AND table_test_camp.test_id=table_case.test_id) ";

			// execution report, get the xml xm_testList
			// ~~~~~~~~~~~~~~~~				
			Document documentTestcaseListExecutionReport =
				CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseExecutions("" + sessionId,
					"" + agentId, sqlReadTestcaseExecAboutState));

			// parse the xml received about test cases 
			NodeList nodeListTestcaseExecDoc =
				CXmlDocumentFactory.getNodeObjListFromXPath(documentTestcaseListExecutionReport, "//testcase");

			System.out.println("\n\n- - - - - - - - - > ORIGINAL testIdTestcaseIdVectorHashmap = "
				+ hashmapTestId_testXmlTestcaseVectorChild);
			System.out.println("- - - - - - - - - > hashmapTestcaseInitialStatus = "
				+ hashmapTestcaseId_testcaseStatus + "\n\n");

			// first parsing of the results
			for(int j = 0; j < nodeListTestcaseExecDoc.getLength(); j++)
				{
				NamedNodeMap testcaseExecAttributes = nodeListTestcaseExecDoc.item(j).getAttributes();

				try
					{
					// testcase id
					int testcaseId = Integer.parseInt((testcaseExecAttributes.getNamedItem("id")).getNodeValue());

					// testcase_result
					short testcaseResult =
						Short.parseShort((testcaseExecAttributes.getNamedItem("status")).getNodeValue());

					// test id
					int testId =
						Integer.parseInt((testcaseExecAttributes.getNamedItem("testId")).getNodeValue());

					CTraceUtils.trace((short)4, AppContext.logLevel, true, "{STANDARD      }  ", "3) testcaseId="
						+ testcaseId + "      testcaseStatus=" + CUtils.resultToString(testcaseResult));

					// update of the hashmap
					hashmapTestcaseId_testcaseStatus.put(testcaseId, testcaseResult);

					// delete the testcases that are not the current testcase status (filtering)
					if((testcaseResultSelected != null) && (testcaseResultSelected.size() > 0)
						&& (testcaseResultSelected.contains((int)testcaseResult) == false))
						{
						CTraceUtils.trace((short)4, AppContext.logLevel, true, "{STANDARD      }  ",
							"testcase " + testcaseId + "--> filtered out!");
						// delete the testcase from the vector related to this test
						((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).removeElement(testcaseId);
						}
					}
				catch(Exception e)
					{
					CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
						"Exception reading testcase messages: " + e);
					}
				}

			// retrieve testcases without results
			if((testcaseResultSelected != null) && (testcaseResultSelected.size() > 0))
				{
				Iterator iterEntry = hashmapTestId_testXmlTestcaseVectorChild.keySet().iterator();

				while(iterEntry.hasNext())
					{
					// current test
					int testId = (Integer)(iterEntry.next());

					// get the testcases of the current test
					Vector testcases = (Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId);

					for(int i = testcases.size() - 1; i >= 0; i--)
						{
						// testcase id
						int testcaseId = (Integer)testcases.get(i);

						CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
							"3) testcaseId=" + testcaseId + "      testcaseStatus="
								+ hashmapTestcaseId_testcaseStatus.get(testcaseId));

						// parse the XML containing the test results to update
						boolean found = false;

						for(int j = 0; j < nodeListTestcaseExecDoc.getLength(); j++)
							try
								{
								NamedNodeMap testExecAttributes = nodeListTestcaseExecDoc.item(j).getAttributes();

								int localTestcaseId =
									Integer.parseInt(testExecAttributes.getNamedItem("id").getNodeValue());

								if(localTestcaseId == testcaseId)
									{
									found = true;
									break;
									}
								}
							catch(Exception e)
								{
								}

						// filtering
						if((found == false) && (testcaseResultSelected.contains(0) == false))
							{
							CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ",
								"--> filtered out!");
							((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).removeElement(testcaseId);
							}
						}
					}
				}
			}

		// ~~~~~~~~~~~~~~~~~~~~~~~~~
		// XML
		sbXmlDocumentToBuild = new StringBuffer();
		sbXmlDocumentToBuild.append("<session " + "isScheduled=\"" + isScheduledCampaign + "\"" + " id=\""
			+ CXmlDocumentFactory.getNodeIntegerValueFromXPath(documentSession, "/form/formItem[@id='0']/@value") + "\"" + " name=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSession,
				"/form/formItem[@id='1']/@value")) + "\" " + " startDate=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSession,
				"/form/formItem[@id='2']/@value")) + "\" " + " endDate=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSession,
				"/form/formItem[@id='4']/@value")) + "\" " + " agentId=\"" + agentId + "\" " + " instanceId=\""
			+ instanceId + "\" " + ">");

		sbXmlDocumentToBuild.append("<context><![CDATA["
			+ CXmlDocumentFactory.getNodeTextOrCDataContent(documentSession, "/form/formItem[@id='10']")
			+ "]]></context>");
		sbXmlDocumentToBuild.append("<introduction><![CDATA["
			+ CXmlDocumentFactory.getNodeTextOrCDataContent(documentSession, "/form/formItem[@id='6']")
			+ "]]></introduction>");
		sbXmlDocumentToBuild.append("<conclusion><![CDATA["
			+ CXmlDocumentFactory.getNodeTextOrCDataContent(documentSession, "/form/formItem[@id='7']")
			+ "]]></conclusion>");

		// followerEmails
		if(followerEmails != null && followerEmails.size() > 0)
		    {
			sbXmlDocumentToBuild.append("<followers>");
	
	        for (Iterator iterator = followerEmails.iterator(); iterator.hasNext(); )
	            {
				String email = (String) iterator.next();
	
				sbXmlDocumentToBuild.append("<follower email=\"" + email + "\"/>");
	            }
	
			sbXmlDocumentToBuild.append("</followers>");
            }

		sbXmlDocumentToBuild.append("<sut id=\"" + sutId + "\"" + " name=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSut,
				"/sut/@name")) + "\" " + " version=\""
			+ CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(documentSut,
				"/sut/@version")) + "\">");
		sbXmlDocumentToBuild.append("</sut>");

		// tests
		sbXmlDocumentToBuild.append("<tests>");

		// tests
		for(int i = 0; i < xmlTestId.size(); i++)
			{
			// test id
			int testId = (Integer)xmlTestId.get(i);
			int bugs = 0;

			try
				{
				bugs = ((CIdDescriptor)hashmapTestsNbDefects.get(testId)).id;
				}
			catch(Exception e)
				{
				}

			sbXmlDocumentToBuild.append("<test type=\"t\"" + " nbTc=\""
				+ ((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).size() + "\"" + " id=\"" + testId
				+ "\"" + " name=\""
				+ CTextUtils.escapeAttributeString((String)hashmapTestId_testName.get(testId))
				+ "\"" + " status=\"" + hashmapTestId_testStatus.get(testId) + "\"" + " priority=\""
				+ hashmapTestId_testPriority.get(testId) + "\"" + " result=\""
				+ hashmapTestId_testResult.get(testId) + "\""
				+ " path=\"" + CTextUtils.escapeAttributeString((String) hashmapTestId_testPath.get(testId)) + "\""
			+ " nbDefects=\"" + bugs + "\">");

			// prerequisites and descriptions
			sbXmlDocumentToBuild.append(
				"<prerequisites><![CDATA[" + xmlMap_testId_hashmapTestIdXmlPrerequisites.get(testId)
					+ "]]></prerequisites>");
			sbXmlDocumentToBuild.append(
				"<description><![CDATA[" + xmlMap_testId_hashmapTestIdXmlDescription.get(testId)
					+ "]]></description>");

			sbXmlDocumentToBuild
				.append("<gherkinEnabled>" + hashmapTestId_hashmapTestIdGherkinEnabled.get(testId)
					+ "</gherkinEnabled>");

			if(hashmapTestId_hashmapTestIdGherkinEnabled.get(testId).equals("1"))
				{
				sbXmlDocumentToBuild
					.append("<gherkin>"
						+ CTextUtils.escapeAttributeString((String)hashmapTestId_hashmapTestIdGherkin.get(testId))
						+ "</gherkin>");
				}

			// test cases
			if((hashmapTestId_testXmlTestcaseVectorChild.get(testId) != null)
				&& (((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).size() > 0))
				for(Iterator iterTestcase = ((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).iterator(); iterTestcase.hasNext();)
					{
					// testcase id
					int testcaseId = (Integer)iterTestcase.next();

					// testcase parameters
					if(getChildren == true)
						{
						Vector fieldsTc;

						if(testcaseFieldsTestcase.get(testcaseId) != null)
							fieldsTc = (Vector)testcaseFieldsTestcase.get(testcaseId);
						else
							fieldsTc = new Vector();

						String description =
							ConnectionRecovery.replaceTestcaseParams(
								(String)xmlMap_caseId_caseXmlDescription.get(testcaseId), fieldsTc);

						sbXmlDocumentToBuild
							.append("<childs type=\"tc\"" + " id=\"" + testcaseId + "\""
								+ " parentTest=\"" + testId + "\"" + " name=\""
								+ CTextUtils.escapeAttributeString((String)hashmapTestcaseId_testcaseName
									.get(testcaseId)) + "\"" + " index=\""
								+ hashmapTestcaseId_testcaseIndex.get(testcaseId) + "\""
								+ " devCompleted=\""
								+ hashmapTestcaseId_testcaseDevCompleted.get(testcaseId) + "\""
								+ " authCompleted=\""
								+ hashmapTestcaseId_testcaseAuthCompleted.get(testcaseId) + "\""
								+ " status=\"" + hashmapTestcaseId_testcaseStatus.get(testcaseId)
								+ "\"" + " editor=\""
								+ xmlMap_caseId_caseXmlX
									.get(testcaseId) + "\">");
						sbXmlDocumentToBuild.append("<description>"
							+ CTextUtils.escapeAttributeString(description) + "</description>");
						sbXmlDocumentToBuild.append("<procedure>#xmlProcedure_tc" + testcaseId
							+ "#</procedure>");

						if(getExtra == true)
							if(xmlMap_testcaseId_testcaseXmlExtra.get(testcaseId) != null)
								{
							sbXmlDocumentToBuild.append((String)xmlMap_testcaseId_testcaseXmlExtra.get(testcaseId));
								}
	
						sbXmlDocumentToBuild.append("</childs>");
						}
					else
						{
						sbXmlDocumentToBuild
							.append("<childs type=\"tc\"" + " id=\"" + testcaseId + "\""
								+ " parentTest=\"" + testId + "\"" + " name=\""
								+ CTextUtils.escapeAttributeString((String)hashmapTestcaseId_testcaseName
									.get(testcaseId)) + "\"" + " index=\""
								+ hashmapTestcaseId_testcaseIndex.get(testcaseId) + "\""
								+ " devCompleted=\""
								+ hashmapTestcaseId_testcaseDevCompleted.get(testcaseId) + "\""
								+ " authCompleted=\""
								+ hashmapTestcaseId_testcaseAuthCompleted.get(testcaseId) + "\""
								+ " status=\"" + hashmapTestcaseId_testcaseStatus.get(testcaseId)
								+ "\"" + " editor=\""
								+ xmlMap_caseId_caseXmlX
									.get(testcaseId) + "\">");
						sbXmlDocumentToBuild.append("</childs>");
						}
					}

			sbXmlDocumentToBuild.append("</test>");
			}

		sbXmlDocumentToBuild.append("</tests>");
		sbXmlDocumentToBuild.append("</session>");

		// ~~~~~~~~~~~~~~~
		// convert
		String dataToJson = CConversionUtils.xmlToJson(sbXmlDocumentToBuild.toString());

		if(getChildren == true)
			{
			for(int i = 0; i < xmlTestId.size(); i++)
				{
				// test id
				int testId = (Integer)xmlTestId.get(i);

				// test cases
				if((hashmapTestId_testXmlTestcaseVectorChild.get(testId) != null)
					&& (((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).size() > 0))
				for(Iterator iterTestcase = ((Vector)hashmapTestId_testXmlTestcaseVectorChild.get(testId)).iterator(); iterTestcase.hasNext();)
					{
					// testcase id
					int testcaseId = (Integer)iterTestcase.next();

					// testcase parameters
					Vector fieldsTc =
						(testcaseFieldsTestcase.get(testcaseId) != null) ? (Vector)testcaseFieldsTestcase.get(testcaseId)
							: new Vector();

					String procedure =
						(String)xmlMap_caseId_caseXmlProcedure.get(testcaseId);
					procedure = ConnectionRecovery.replaceTestcaseParams(procedure, fieldsTc);

					String toBeReplaced = null;
					String replacement = null;

					toBeReplaced = "#xmlProcedure_tc" + testcaseId + "#";
					replacement = CTextUtils.escapeJsonValue(procedure);

					dataToJson = dataToJson.replace(toBeReplaced, replacement);
					}
				}
			}

		// ~~~~~~~~~~~~~~~
		// final JSON
		return dataToJson;
		}
	

// Builds the session tree, session records, session results and the bug and testcase report texts.
// Members declared with the rest of this class and used here:
//   private static String checkSessionRecycled(HttpSession session, String sessionId)
//   public static int getDefaultAgentId(HttpSession session)
//   int findInstanceId(HttpSession session, int sessionId, int agentId, int instanceIndex)
//   String buildSessionJson(HttpSession session, String treeFilter, String sessionId, boolean, boolean)
	/**
	 * The session id, the tree filter and the recycled-session check run in
	 * this order, and the first error found is returned.
	 */
	public static String getSessionTree(HttpSession curSession, String treeFilter, String sessionId, String getAllfromTreeArg) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;
		
		retour = ApiResponses.checkTreeFilter("treeFilter", treeFilter);
		if (retour != null) return retour;

		retour = checkSessionRecycled(curSession, sessionId);
		if (retour != null) return retour;
		
		/* ===============================
		 * ====== PARSE PARAMETERS =======
		 * =============================== */

		if (treeFilter==null) treeFilter="";
		
		boolean lGetAllfromTree = true;
		// An absent argument means true, and any value other than "true" in any case means false.
		if(getAllfromTreeArg!=null) lGetAllfromTree=(getAllfromTreeArg.equalsIgnoreCase("true"));
		
		return buildSessionJson(curSession, treeFilter, sessionId, true, lGetAllfromTree);
				
	}
	
	public static String getSessionRecords(HttpSession httpSession, String sessionId, String getAllfromTreeArg) {
		String retour;
		
		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		retour = checkSessionRecycled(httpSession, sessionId);
		if (retour != null) return retour;
		
		boolean lGetAllfromTree = true;
		if(getAllfromTreeArg!=null) lGetAllfromTree=(getAllfromTreeArg.equalsIgnoreCase("true"));

		// Same path as getSessionTree, but without a tree filter and with false as the fourth
		// flag.
		return buildSessionJson(httpSession, "", sessionId, false, lGetAllfromTree);
		
	}

	/**
	 * Builds the results tree for one session, agent and instance. Each test lists its testcases
	 * with their current results and defect counts, and the session element carries the duration
	 * figures.
	 */
	private static String buildSessionResultsJson(HttpSession curSession, String p_sessionId, String p_agentId, String p_instanceIndex){
		org.w3c.dom.NodeList list;
		int agentId=-1;

		final String sessionIdString = p_sessionId;
		final String agentIdString = p_agentId;
		final String instanceIndexString = p_instanceIndex;
		CLocalization localization = (CLocalization)curSession.getAttribute("localization");
	
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"{STANDARD      }  ", "_getSessionForResults() (SESSION > RESULTS > TREEVIEW)");
	
		// *******************
		if (agentIdString != null && agentIdString.length() != 0)
			agentId = Integer.parseInt(agentIdString);
		else {
			// With no agent given, the default agent is used. A result of zero or less means none
			// was found, and an error is returned before any session data is read.
			agentId = getDefaultAgentId(curSession);
			if (agentId <= 0) {
				return  ApiResponses.error("couldn't find [Web Client] agent!");
				
			}
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"{STANDARD      }  ", "- agentId: " + agentId);
		// *******************
		final int sessionId = Integer.parseInt(sessionIdString);
		int instanceId = findInstanceId(curSession, sessionId, agentId, Integer.parseInt(instanceIndexString));
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"{STANDARD      }  ", "- instanceId: " + instanceId);
	
		boolean isScheduled = false;
		// A non-empty schedule date marks the session as scheduled. That flag chooses the
		// categories query at 124 and the parameter source at 257.
		String schDate = ServiceLocator.getSelectEngine().getSessionScheduleDate(sessionIdString);
		if (schDate != null && schDate.length() > 0){
			isScheduled = true;
		}
	
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"{STANDARD      }  ", "getting session details...");
		
		final Document xmlFields = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionForm(
		  "" + sessionIdString, false, false, localization));
		final Document xmlCategories = CXmlDocumentFactory
		  .createXMLDoc(ServiceLocator.getSelectEngine().getSessionCategories("" + sessionIdString, isScheduled));
		final Node xmlRootCategories = xmlCategories.getFirstChild();
		final NodeList listLevel0 = CXmlDocumentFactory.getNodeObjListFromXPath(
		  xmlRootCategories, "test");
	
		// Folder paths are prepared only when the session has at least one test.
		if (listLevel0.getLength() > 0) {
			System.err.println("preparing folder path...");
			ServiceLocator.getTuService().loadFolderMaps();
		}
	
		final Vector vecListOfTestsIds = new Vector();
		final Vector vecListOfTestcasesIds = new Vector();
	
		final HashMap hashmapTestsTestcases = new HashMap();
		final HashMap hashmapTestsNames = new HashMap();
		final HashMap hashmapTestsStatus = new HashMap();
		final HashMap hashmapTestsPriorities = new HashMap();
		final LinkedHashMap hashmapTestsResults = new LinkedHashMap();
		final HashMap hashmapTestcasesNames = new HashMap();
		final HashMap hashmapTestcasesIndex = new HashMap();
		final HashMap hashmapTestDevCompleted = new HashMap();
		final HashMap hashmapTestAuthCompleted = new HashMap();
		final LinkedHashMap hashmapTestcasesResults = new LinkedHashMap();
	
		// Request tree
		for (int i = 0; i < listLevel0.getLength(); i++) {
			final Node node = listLevel0.item(i);
			final int idLevel1 = Integer.parseInt(node.getAttributes()
					.getNamedItem("id").getNodeValue());
			final String testName = node.getAttributes().getNamedItem(
					"name").getNodeValue();
			final int testStatus = Integer.parseInt(node.getAttributes()
					.getNamedItem("status").getNodeValue());
			final int testPriority = Integer.parseInt(node.getAttributes()
					.getNamedItem("priority").getNodeValue());
			vecListOfTestsIds.add(idLevel1);

			// The null checks keep the first name, status and priority seen for a test id. A test
			// id listed twice is still added twice to vecListOfTestsIds, so the loop at 304 writes
			// it once per occurrence. Both copies share the one testcase vector.
			if (hashmapTestsTestcases.get(idLevel1) == null)
				hashmapTestsTestcases.put(idLevel1, new Vector());

			if (hashmapTestsResults.get(idLevel1) == null)
				hashmapTestsResults.put(idLevel1, (short) 0);

			if (hashmapTestsNames.get(idLevel1) == null)
				hashmapTestsNames.put(idLevel1, testName);

			if (hashmapTestsStatus.get(idLevel1) == null)
				hashmapTestsStatus.put(idLevel1, testStatus);

			if (hashmapTestsPriorities.get(idLevel1) == null)
				hashmapTestsPriorities.put(idLevel1, testPriority);
			
			
			final NodeList listChildNodes2 = node.getChildNodes();
			for (int j = 0; j < listChildNodes2.getLength(); j++) {
				final Node subNode = listChildNodes2.item(j);
				final int idLevel2 = Integer.parseInt(subNode.getAttributes()
						.getNamedItem("id").getNodeValue());
				final String testcaseName = subNode.getAttributes()
						.getNamedItem("name").getNodeValue();
				final int testcaseIndex = Integer.parseInt(subNode
						.getAttributes().getNamedItem("index")
						.getNodeValue());

				final String devCompleted = subNode.getAttributes()
						.getNamedItem("devCompleted").getNodeValue();
				final String authCompleted = subNode.getAttributes()
						.getNamedItem("authCompleted").getNodeValue();

				vecListOfTestcasesIds.add(idLevel2);
				((Vector) hashmapTestsTestcases.get(idLevel1)).add(idLevel2);

				if (hashmapTestcasesResults.get(idLevel2) == null)
					hashmapTestcasesResults.put(idLevel2, (short) 0);

				if (hashmapTestcasesNames.get(idLevel2) == null)
					hashmapTestcasesNames.put(idLevel2, testcaseName);

				if (hashmapTestcasesIndex.get(idLevel2) == null)
					hashmapTestcasesIndex.put(idLevel2, testcaseIndex);

				if (hashmapTestDevCompleted.get(idLevel2) == null)
					hashmapTestDevCompleted.put(idLevel2, devCompleted.equalsIgnoreCase("true") || devCompleted.equals("1") ? Boolean.TRUE : Boolean.FALSE);

				if (hashmapTestAuthCompleted.get(idLevel2) == null)
					hashmapTestAuthCompleted.put(idLevel2, authCompleted.equalsIgnoreCase("true") || authCompleted.equals("1") ? Boolean.TRUE : Boolean.FALSE);
			}
		}
	
		// sessionIdString is inserted into the filter text as is. getSessionResults runs
		// checkIdParameter on it before calling this method.
		String requestFilter = "test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id"
				+ "="
				+ sessionIdString
				+ " AND table_sess.campaign_id=table_test_camp.campaign_id) ";
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"{STANDARD      }  ", "\n\n********* NB BUGS *******");
		final HashMap hashmapTestsNbDefects = ServiceLocator.getSelectEngine().getTestsDefectCounts(
				requestFilter, instanceId + "");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"{STANDARD      }  ", "hashmapTestsNbDefects = "
						+ hashmapTestsNbDefects);
		// *******************
	
		requestFilter = "table_test_exec."
				+ "test_id"
				+ " IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
				+ "campaign_session_id"
				+ "="
				+ sessionIdString
				+ " AND table_sess.campaign_id=table_test_camp.campaign_id) ";
		Document tempXmlDoc = CXmlDocumentFactory
				.createXMLDoc(ServiceLocator.getSelectEngine().getTestExecutions("" + sessionIdString,
						"" + agentId, requestFilter));
		NodeList list2 = CXmlDocumentFactory.getNodeObjListFromXPath(tempXmlDoc,
				"//test");
	
		for (int compteurReponses = 0; compteurReponses < list2.getLength(); compteurReponses++) {
			NamedNodeMap nodeMap = list2.item(compteurReponses).getAttributes();
			// An execution entry that can't be parsed is logged and skipped, so its test keeps its
			// earlier result. When a test has several entries, the last one wins. Putting an
			// existing key into the LinkedHashMap keeps its place in the order.
			try {
				int idTestFromResultSet = Integer.parseInt(nodeMap.getNamedItem(
						"id").getNodeValue());
				short result = Short.parseShort(nodeMap.getNamedItem("status").getNodeValue());
				hashmapTestsResults.put(idTestFromResultSet, result);
			}
			catch (Exception e) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
				  "{STANDARD      }  ", "Exception reading test execution: " + e);
			}
		}
	
		HashMap allTestsAndTestcases = new HashMap();
				
		if (isScheduled){
		  allTestsAndTestcases = ServiceLocator.getSelectEngine().getScheduledSessionTestcaseParams(sessionIdString);
		}
		else {
		  allTestsAndTestcases = ServiceLocator.getSelectEngine().getSessionTestcaseParams(sessionIdString);
		}
	
		// *******************
		requestFilter = "table_exec."
				+ "case_id"
				+ " IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE "
				+ "campaign_session_id"
				+ "="
				+ sessionIdString
				+ " AND table_sess.campaign_id=table_test_camp.campaign_id AND table_test_camp."
				+ "test_id" + "=table_case." + "test_id" + ") ";
		Document tcXmlDoc = CXmlDocumentFactory
				.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseExecutions("" + sessionIdString,
						"" + agentId, requestFilter));
		list = CXmlDocumentFactory.getNodeObjListFromXPath(tcXmlDoc,
				"//testcase");
	
		for (int h = 0; h < list.getLength(); h++) {
			NamedNodeMap n = list.item(h).getAttributes();
			try {
				int testcaseId = Integer.parseInt(n.getNamedItem("id")
						.getNodeValue());
				short result = Short.parseShort(n.getNamedItem("status")
						.getNodeValue());
	
				CTraceUtils.trace((short) 4, AppContext.logLevel, true,
						"{STANDARD      }  ", "getSessionForExecution >> testcase="
								+ testcaseId + ": " + "result="
								+ CUtils.resultToString(result));
				hashmapTestcasesResults.put(testcaseId, result);
			}
			catch (Exception e) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
						"{STANDARD      }  ", "Exception reading testcase messages: "
								+ e);
			}
		}
	
		// The tree nests each testcase as a childs element under its test element. The per-test
		// shares collected here feed getRemainingDuration.
		StringBuffer treeBuff = new StringBuffer();
		HashMap hashmapTestsAndRemainingTestcase = new HashMap();
		
		treeBuff.append("<tests>");
		for(Integer testId: (Vector<Integer>) vecListOfTestsIds){
		  int nbTestcaseDefects=0;
		  int remainingTestcase = 0;
		  double currentTestFailedCalc = 0;
		  try{
		    // The count sits in the descriptor's id field. A test with no entry makes the field
		    // access throw, and the catch leaves the count at 0.
		    nbTestcaseDefects=((CIdDescriptor) hashmapTestsNbDefects.get(testId)).id;
		  }
		  catch(Exception e){
		    // Nothing
		  }
		  treeBuff.append("<test type=\"t\" nbTc=\"" + ((Vector)hashmapTestsTestcases.get(testId)).size() + "\" id=\""+testId+"\" name=\""+CTextUtils.escapeAttributeString((String)hashmapTestsNames.get(testId))+"\" status=\""+hashmapTestsStatus.get(testId)+"\" priority=\""+hashmapTestsPriorities.get(testId)+"\" result=\""+hashmapTestsResults.get(testId)+"\" nbDefects=\""+nbTestcaseDefects+"\">");
		  int remainingTestcases = 0;
		  if(((Vector)hashmapTestsTestcases.get(testId)) != null && ((Vector)hashmapTestsTestcases.get(testId)).size()>0){
		    for(Integer testcaseId: (Vector<Integer>)hashmapTestsTestcases.get(testId)){
		      treeBuff.append("<childs type=\"tc\" id=\""+testcaseId+"\" parentTest=\""+testId+
		          	"\" name=\"" + CTextUtils.escapeAttributeString(((String) hashmapTestcasesNames.get(testcaseId)))+
		          	"\" index=\""+hashmapTestcasesIndex.get(testcaseId)+
		          	"\" devCompleted=\""+hashmapTestDevCompleted.get(testcaseId)+
		          	"\" authCompleted=\""+hashmapTestAuthCompleted.get(testcaseId)+
		          	"\" status=\""+hashmapTestcasesResults.get(testcaseId)+"\" />");
		      remainingTestcases++;
		      // Every testcase id in the tree was seeded with (short) 0 at 197, so this unboxing
		      // never meets null. Results read at 291 replace the seed, and a testcase still at 0
		      // is counted as remaining.
		      if(((Short)hashmapTestcasesResults.get(testcaseId)).shortValue() == 0) remainingTestcase++;
		    }
		  }
		  // Share of this test's testcases whose result is no longer 0. remainingTestcases counts
		  // every testcase and remainingTestcase counts those still at 0, so 4 testcases with 1 at
		  // 0 give (4 - 1) / 4 = 0.75. A test without testcases keeps 0, which avoids a division
		  // by zero. getRemainingDuration receives this share for each test.
		  if(remainingTestcases > 0) currentTestFailedCalc = (double) (remainingTestcases - remainingTestcase) / remainingTestcases;

		  hashmapTestsAndRemainingTestcase.put(testId, currentTestFailedCalc);
		  
		    
		  treeBuff.append("</test>");
		}
		treeBuff.append("</tests>");
	
		Long timeToEndSession = (long)0;
		Long estimatedTime = ServiceLocator.getSelectEngine().getEstimatedDuration(vecListOfTestsIds);
		Long timeToRemaining = (long)0;
		timeToRemaining = ServiceLocator.getSelectEngine().getRemainingDuration(vecListOfTestsIds, hashmapTestsAndRemainingTestcase);
		String timeToEndSessionString = CCalendarUtils.millisTimeToDurationString(timeToRemaining, false, true);
		
		final StringBuffer finalBuff = new StringBuffer();
		finalBuff.append("<session isScheduled=\""+isScheduled+"\"");
		// These session attributes come from the form fetched at 122.
		finalBuff.append(" id=\""+CXmlDocumentFactory.getNodeIntegerValueFromXPath(xmlFields, "/form/formItem[@id='0']/@value")+"\"");
		finalBuff.append(" name=\""+CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(xmlFields, "/form/formItem[@id='1']/@value"))+"\" ");
		finalBuff.append(" startDate=\""+CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(xmlFields, "/form/formItem[@id='2']/@value"))+"\" ");
		finalBuff.append(" endDate=\""+CTextUtils.escapeAttributeString(CXmlDocumentFactory.getNodeStringValueFromXPath(xmlFields, "/form/formItem[@id='4']/@value"))+"\" ");		
		finalBuff.append(" agentId=\""+agentId+"\" ");
		finalBuff.append(" instanceId=\""+instanceId+"\" ");
		finalBuff.append(" estimatedRemainingTime=\""+timeToEndSessionString+"\" ");
		finalBuff.append(" totalEstimatedDuration=\""+estimatedTime+"\" ");
		// Executed equals total minus remaining, in the same millisecond unit that 341 formats.
		// For example, 600000 estimated with 150000 remaining gives 450000.
		finalBuff.append(" executedEstimatedDuration=\""+(estimatedTime-timeToRemaining)+"\" ");
		finalBuff.append(">");
		finalBuff.append(treeBuff.toString());
		finalBuff.append("</session>");
	
		// The XML is built by string concatenation. Names and dates pass through
		// escapeAttributeString so that quotes in them can't break the markup before the JSON
		// conversion. The other values are numbers or booleans.
		String finalResult = CConversionUtils.xmlToJson(finalBuff.toString());
	  return finalResult;
	}

	public static String getSessionResults(HttpSession curSession, String sessionId, String getAllfromTreeArg, String instanceIndexString){
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;
		return buildSessionResultsJson(curSession, sessionId, null, instanceIndexString);
	}
	
	public static String getBugReport(HttpSession curSession, String sessionId,
			String testId,
			String externalFormat) {
		CLocalization localization = (CLocalization)curSession.getAttribute("localization");
		return formatBugReport(sessionId,
				testId,
				externalFormat, 
				localization);
	}
	
	public static String formatBugReport(String p_sessionId,
			String p_testcaseId,
			String p_externalFormat, CLocalization localization) {
		return ApiResponses.textResponse(buildBugReport(p_sessionId,
				p_testcaseId,
				p_externalFormat, 
				localization));
	}

	public static String buildBugReport(String p_sessionId,
			String p_testcaseId,
			String p_externalFormat, CLocalization localization) {
		String retour;
		
		retour = ApiResponses.checkIdParameter("sessionId", p_sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("testId", p_testcaseId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("externalFormat", p_externalFormat);
		if (retour != null) return retour;
		
		final int testId = Integer.parseInt(p_testcaseId);
		
		String sSession=p_sessionId;
		
		LinkedHashMap lHmTitle = new LinkedHashMap();
		LinkedHashMap lHmDescription = new LinkedHashMap();
		LinkedHashMap lHmStatus = new LinkedHashMap();
		LinkedHashMap lHmDat = new LinkedHashMap();

		// The maps are seeded with this test id. If the fill call leaves the id untouched, the
		// report gets an empty title and description instead of null.
		lHmTitle.put(testId,"");
		lHmDescription.put(testId, "");
		lHmStatus.put(testId,"0");
		lHmDat.put(testId,"");
		
		String requestFilter = "test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE "
			+ "campaign_session_id"
			+ "="
			+ sSession
			+ " AND table_sess.campaign_id=table_test_camp.campaign_id) ";

		ServiceLocator.getSelectEngine().fillTestDescriptions(requestFilter, lHmTitle, lHmDescription, lHmStatus, lHmDat);

		
		String title=(String)lHmTitle.get(testId);
		String description=(String)lHmDescription.get(testId);

		String s = "";
		
		// ***** Description *****
		s += "[b][u]"+localization.getTerm("label.bug_generation_template.description")+"[/u][/b]:";
		s += "\n";
		s += description;
		
		// checkBooleanParameter has already accepted the value, and only "true" in any case
		// selects the external format.
		if (Boolean.parseBoolean(p_externalFormat)) {
			return DescriptionFormatter.format((short) 16, s);
		}
		else {
			return s;
		}
	}

	public static String getTestcaseReport(HttpSession curSession, String sessionId, String testcaseId, String externalFormat) {
		CLocalization localization = (CLocalization)curSession.getAttribute("localization");
		return formatTestcaseReport(sessionId, testcaseId, externalFormat, localization);
	}

	public static String formatTestcaseReport(String p_sessionId, String p_testcaseId, String p_externalFormat, CLocalization localization) {
		return ApiResponses.textResponse(buildTestcaseReport(p_sessionId, p_testcaseId, p_externalFormat, localization));
	}

	public static String buildTestcaseReport(String p_sessionId, String p_testcaseId, String p_externalFormat, CLocalization localization) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", p_sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("testcaseId", p_testcaseId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("externalFormat", p_externalFormat);
		if (retour != null) return retour;
		
		final int testcaseId = Integer.parseInt(p_testcaseId);
		
		String sSession=p_sessionId;
		
		LinkedHashMap lHmTitle = new LinkedHashMap();
		LinkedHashMap lHmDescription = new LinkedHashMap();
		LinkedHashMap lHmStatus = new LinkedHashMap();

		lHmTitle.put(testcaseId,"");
		lHmDescription.put(testcaseId, "");
		// The testcase report seeds its status with (short) -1, while the bug report seeds a "0"
		// string.
		lHmStatus.put(testcaseId, (short)-1);
		
		String requestFilter = "table_case."
			+ "case_id"
			+ " = "+testcaseId+" ";

		ServiceLocator.getSelectEngine().fillTestcaseDescriptions(requestFilter, lHmTitle, lHmDescription, lHmStatus);

		HashMap lHmDefects = new HashMap();
		
		Vector bugIds = new Vector();
		String schDate = ServiceLocator.getSelectEngine().getSessionScheduleDate(sSession);
		// A non-empty schedule date selects the scheduled source of testcase parameters, as at
		// 257.
		if (schDate != null && schDate.length() > 0) lHmDefects = ServiceLocator.getSelectEngine().getScheduledSessionTestcaseParams(sSession);
		else lHmDefects = ServiceLocator.getSelectEngine().getSessionTestcaseParams(sSession);
		
		// bugIds stays an empty Vector when the session has no entry for this testcase.
		if(lHmDefects.get(testcaseId)!=null) bugIds=((Vector)lHmDefects.get(testcaseId));
				
		String s = "";
		
		// ***** Description *****
		String description = ServiceLocator.getSelectEngine().getTestcaseDetails(""+testcaseId);		
		int isGherkin = 0;
		String gherkinJsonSteps = null;

		//test operation
		Node nDetails=ServiceLocator.getSelectEngine().getTestcaseForm(description, false,localization,"10");
		
		// gherkin exists ? 
		try{
			// Any failure while reading items 30 or 31 leaves isGherkin at 0, or leaves
			// gherkinJsonSteps null. In both cases 514 falls back to the classic procedure.
			String sCner = CXmlDocumentFactory.getNodeFromXPath(nDetails, "/form/formItem[@id='30']/@value").getNodeValue();
			// "1" and "true" in any case both count as set, the same as the completion flags at
			// 206.
			isGherkin = sCner.equals("1") || sCner.equalsIgnoreCase(Boolean.TRUE.toString()) ? 1 : 0;
			gherkinJsonSteps = CXmlDocumentFactory.getNodeFromXPath(nDetails, "/form/formItem[@id='31']/@value").getNodeValue();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		String procedure = null;
		String descriptionFormatted = ConnectionRecovery.replaceTestcaseParams((String)lHmTitle.get(testcaseId), bugIds);
				
		if (isGherkin==1 && gherkinJsonSteps!=null){
			Document paramsToTypeId = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getParameterObjects());
			Hashtable typeAndIdToDescriptionHashtable = new Hashtable();
			NodeList objectsList = CXmlDocumentFactory.getNodeObjListFromXPath(paramsToTypeId, "//object");
			for (int k=0; k<objectsList.getLength(); k++){
				Node objectNode = objectsList.item(k);
				String typeAttr = objectNode.getAttributes().getNamedItem("typeAttr").getNodeValue();
				String id = objectNode.getAttributes().getNamedItem("id").getNodeValue();
				String objectDescription = objectNode.getAttributes().getNamedItem("description").getNodeValue();
				// The key joins type and id with an underscore. A typeAttr of "3" and an id of
				// "12" give "3_12".
				typeAndIdToDescriptionHashtable.put(""+typeAttr+"_"+id, objectDescription);
			}
			
			procedure = CTestcaseProcedureUtils.testGherkinJsonToHtml(gherkinJsonSteps, typeAndIdToDescriptionHashtable);
		}
		// testcases with classic procedure
		else {
			String dummyIPSteps = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			// The procedure text goes into a CDATA section so the grid converter parses it as one
			// text node.
			dummyIPSteps += "<testcase name=\"Operating pressure\"><![CDATA["
			+ lHmDescription.get(testcaseId)
			+ "]]></testcase>";
			
			procedure = CTestcaseProcedureUtils.testcaseGridProcedureXmlToHtml(dummyIPSteps);
			// Testcase parameters are replaced after the grid is converted to HTML. The Gherkin
			// branch applies no such replacement to the procedure.
			procedure = ConnectionRecovery.replaceTestcaseParams(procedure, bugIds);
		}
		
		// ***** Description *****
		s += "[b][u]"+localization.getTerm("label.bug_generation_template.description")+"[/u][/b]:";
		s += "\n";
		s += descriptionFormatted;
		s += "\n\n";
		// ***** Procedure *****
		s += "[b][u]"+localization.getTerm("label.bug_generation_template.procedure")+"[/u][/b]:";
		s += "\n";
		s += procedure;
		
		
		if (Boolean.parseBoolean(p_externalFormat)) {
			return DescriptionFormatter.format((short) 16, s);
		}
		else {
			return s;
		}
	}
	
	public static String getSessionDetails(HttpSession curSession, String sessionId, String isScheduled){
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("isScheduled", isScheduled);
		if (retour != null) return retour;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSessionCategories(sessionId, Boolean.parseBoolean(isScheduled)));
	}
	
	public static String getCategoryTests(HttpSession curSession, String sessionId, String categoryId, String isScheduled){
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("categoryId", categoryId);
		if (retour != null) return retour;

		retour = ApiResponses.checkBooleanParameter("isScheduled", isScheduled);
		if (retour != null) return retour;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().listCategoryTests(sessionId, categoryId, Boolean.parseBoolean(isScheduled)));
	}
	
	public static String getResultsStats(HttpSession curSession, String sessionId, String categoryIds, String agentId, String instanceIndex){
		// The list is split before validation so that each id can be checked. The service still
		// receives the original comma-separated string.
		Vector categoryIdsVector=CConversionUtils.delimitedStringToStringVector(categoryIds,",");
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIntegerList("categoryIds", categoryIdsVector);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("agentId", agentId);
		if (retour != null) return retour;

		retour = ApiResponses.checkIdParameter("instanceIndex", instanceIndex);
		if (retour != null) return retour;
		
		return CConversionUtils.resultsStatsToJson(ServiceLocator.getSelectEngine().getCategoryResults(sessionId, categoryIds, agentId, instanceIndex));
	}
	
	/* --- SESSION TEST VIEW ---------------------------------------------------- */
	private static String buildSessionTestFilter(String sessionId) {
		// The session id is concatenated into the filter, so every caller checks it with
		// checkIdParameter first. The filter limits the results to tests of the campaign this
		// session belongs to.
		return "test_id IN (SELECT test_id FROM table_sess, table_test_camp WHERE " + "campaign_session_id"
				+ "=" + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id) ";
	}

	public static String getSessionTestList(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().listTests(buildSessionTestFilter(sessionId)));
	}
	
	public static String getSessionTestCases(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().listTestcases(buildSessionTestFilter(sessionId)));
	}
	
	public static String getSessionTestResults(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().listTestResults(buildSessionTestFilter(sessionId)));
	}
	
	public static String getSessionTestDefects(HttpSession curSession, String sessionId) {
		String retour;

		retour = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (retour != null) return retour;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().listTestDefects(buildSessionTestFilter(sessionId)));
	}

// Web API handlers for campaign sessions, campaigns and their tests; they return JSON text.
   /**
    * Returns the session list of a connector for a given session
    *
    * @param session   The user's session object
    * @param connector The connector index
    * @param sessionId The session id
    * @return the result in JSON format
    */
   public static String fetchSessionListByConnector(HttpSession session, int connector, String sessionId)
   {
       // Each handler returns the checkIdParam message as the response when the id is rejected,
       // before any query is run.
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSessionList(connector, buildSessionTestFilter(sessionId), sessionId));
   }

   /**
    * Returns the session count of a connector for a given session
    *
    * @param session   The user's session object
    * @param connector The connector index
    * @param sessionId The session id
    * @return the result in JSON format
    */
   public static String fetchSessionCountByConnector(HttpSession session, int connector, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSessionCount(connector, buildSessionTestFilter(sessionId), sessionId));
   }

   public static String getBugsInOtherSessions(HttpSession session, String sessionId, String testId, String filter, String bugRepository, String projectId)
   {
       String listeBugs = "other";
       CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "- - - - - getSessionTestBugsInOtherSessions");

       if(filter == null) {
           filter = ServiceLocator.getSelectEngine().getBugFilter(sessionId, bugRepository, projectId);
       }

       // testId is not checked with checkIdParam. A non-numeric value makes Integer.parseInt throw
       // here, outside the try below, before any connector is called.
       String bugFilter = "test_id=" + Integer.parseInt(testId);
       // There is one slot per bug-tracking connector, indexed like connectorTypes. A slot stays
       // null when its connector fails.
       Hashtable[] bugsHashList = new Hashtable[AppContext.bugTrackingPropsAlt.nbConnectors];
       String output = "<" + listeBugs + "Sessions>";
       //call the bug trackers
       for(int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
           // The failure of one connector is printed and does not stop the other connectors from
           // being queried.
           try 
           {
                String bugListStr = ServiceLocator.getSelectEngine().getBugsInOtherSessions(i, bugFilter, filter);
                bugsHashList[i] = ConnectionRecovery.parseBugsHashtable(i, bugListStr, session);
           }
           catch(Exception e) 
           {
               System.err.println("testDefectsInOtherSessionsHashtable Exception = " + e);
           }
       }

       for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++)  
       {
           // skip the connectors whose bugs could not be fetched
           if (bugsHashList[i] == null) {
               continue;
           }
           // The table is keyed by the Integer test id, so the parsed int is boxed for the lookup.
           // Connectors with no defects for this test add nothing.
           Vector ligne = (Vector) bugsHashList[i].get(Integer.parseInt(testId));
           if (ligne != null && ligne.size() > 0) {
               output += (DefectXmlFormatter.formatDefects(AppContext.bugTrackingConnectorTypes[i], i, ligne));
           }
       }
       // The wrapper tag is built from listeBugs, giving "<otherSessions>...</otherSessions>".
       output = output + "</" + listeBugs + "Sessions>";
       return output;
   }

    public static String getBugsInCurrentSessions(HttpSession session, String sessionId, String testId, String filter, String bugRepository, String projectId)
    {
        String listeBugs = "current";
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "- - - - - getSessionTestBugsInCurrentSessions");

        // A null filter is replaced by the filter the query service builds from the session,
        // repository and project. This is the same rule as in getBugsInOtherSessions.
        if(filter == null) {
            filter = ServiceLocator.getSelectEngine().getBugFilter(sessionId, bugRepository, projectId);
        }

        //call the bug trackers
        String bugFilter = "test_id=" + Integer.parseInt(testId);
        Hashtable[] bugsHashList = new Hashtable[AppContext.bugTrackingPropsAlt.nbConnectors];
        for(int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++)  
        {
            try 
            {
                String oneResult = ServiceLocator.getSelectEngine().getBugsInCurrentSession(i, bugFilter, filter);
                bugsHashList[i] = ConnectionRecovery.parseBugsHashtable(i, oneResult, session);
            }
            catch(Exception e) 
            {
                System.err.println("testDefectsInCurrentSessionHashtable Exception = " + e);
            }
        }

        // The wrapper tag is singular here, "<currentSession>...</currentSession>", unlike the
        // "Sessions" tag of getBugsInOtherSessions.
        String output = "<" + listeBugs + "Session>";
        for(int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) 
        {
            // skip the connectors whose bugs could not be fetched
            if (bugsHashList[i] == null) {
                continue;
            }
            Vector ligne = (Vector) bugsHashList[i].get(Integer.parseInt(testId));
            if (ligne != null && ligne.size() > 0) {
                output = output + (DefectXmlFormatter.formatDefects(AppContext.bugTrackingConnectorTypes[i], i, ligne));
            }
        }
        output += "</" + listeBugs + "Session>";
        return output;
    }

    public static String getSessionTestBugs(HttpSession session, String sessionId, String testId, String filter, String bugRepository, String projectId)
    {
        // Builds "<defects>" holding the other-session block and then the current-session block,
        // and converts the result to JSON.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "- - - - - getSessionTestBugs");

        String output = "<defects>";

        //refresh the bug tree
        if((filter != null) || (bugRepository != null)) 
        {
            System.out.println("- - ->>> refreshing the bugs = " + sessionId);
            BugTrackingApi.getBugTree(session, "", "false", "smart", null);
        }

        //Bugs in other Sessions and in current sessions
        if((filter != null) || (bugRepository != null)) 
        {
            output = output + getBugsInOtherSessions(session, sessionId, testId, filter, bugRepository, projectId);
            output = output + getBugsInCurrentSessions(session, sessionId, testId, filter, bugRepository,projectId);
        }

        output += "</defects>";
        System.out.println("*** getSessionTestBugs XML output=" + output + "\n\n\n");

        return CConversionUtils.xmlToJson(output);
   }

   /**
    * Returns the list of test cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignTestCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTestCases(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test statuses belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignStatusCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getStatuses(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test executions belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignExecutionCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExecutions(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test results belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignResultCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getResults(buildSessionTestFilter(sessionId)));
   }

   /**
    * Returns the list of test instances belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignInstanceCases(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getInstances(buildSessionTestFilter(sessionId)));
   }

   /**
    * sessionId is placed into the SQL text as is. Every caller shown passes it through
    * checkIdParam first. The outer column is qualified as table_case.case_id.
    */
   private static String buildCampaignCaseFilter(String sessionId)
   {
       return "table_case.case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE campaign_session_id="
               + sessionId + " AND table_sess.campaign_id=table_test_camp.campaign_id AND table_test_camp.test_id=table_case.test_id) ";
   }

   /**
    * Same subquery as buildCampaignCaseFilter, but with the outer case_id unqualified. Only
    * getCampaignCaseByCase uses it.
    */
   private static String buildCaseFilter(String sessionId)
   {
       return "case_id IN (SELECT case_id FROM table_sess, table_test_camp, table_case WHERE campaign_session_id=" + sessionId
               + " AND table_sess.campaign_id=table_test_camp.campaign_id AND table_test_camp.test_id=table_case.test_id) ";
   }

   /**
    * Returns the tests of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseTests(HttpSession session, String sessionId)
   {
        String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (missing != null) {
            return missing;
        }
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseTests(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the parameters of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseParams(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseParams(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the results of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseResults(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseResults(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseByCase(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCases(buildCaseFilter(sessionId)));
   }

   /**
    * Returns the history of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseHistory(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseHistory(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the links of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseLinks(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseLinks(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the notes of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseNotes(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseNotes(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the attachments of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseAttachments(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseAttachments(buildCampaignCaseFilter(sessionId)));
   }

   /**
    * Returns the comments of the cases belonging to the campaign session
    *
    * @param session   The user's session object
    * @param sessionId The session id
    * @return the list in JSON format
    */
   public static String getCampaignCaseComments(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCaseComments(buildCampaignCaseFilter(sessionId)));
   }

   public static String getTestAttributes(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestAttributesToJson(ServiceLocator.getSelectEngine().getTestAttributes(sessionId));
   }

   public static String getTestAttributesExtended(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestAttributesToJson(ServiceLocator.getSelectEngine().getTestAttributesExtended(sessionId));
   }

   public static String getTestcaseParams(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestcaseParamsToJson(ServiceLocator.getSelectEngine().getTestcaseParams(sessionId));
   }

   public static String getTestcaseParamsExtended(HttpSession session, String sessionId)
   {
       String missing = ApiResponses.checkIdParameter("sessionId", sessionId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.hashmapTestcaseParamsToJson(ServiceLocator.getSelectEngine().getTestcaseParamsExtended(sessionId));
   }

   /**
    * Tells whether a session is ready for a given category and instance
    *
    * @param session     The user's session object
    * @param sessionId   The session id
    * @param categoryId  The category id
    * @param instanceId  The instance id
    * @return a json string indicating whether the session is ready
    */
   public static String isSessionReady(HttpSession session, String sessionId, String categoryId, String instanceId)
   {
       // The checks run in parameter order and the first failure is returned. The ids are parsed
       // only after all three pass.
       String check1 = ApiResponses.checkIdParameter("sessionId", sessionId);
       if(check1 != null) {
           return check1;
       }

       String check2 = ApiResponses.checkIdParameter("categoryId", categoryId);
       if(check2 != null) {
           return check2;
       }

       String check3 = ApiResponses.checkIdParameter("instanceId", instanceId);
       if(check3 != null) {
           return check3;
       }

       int sessionIdLoad = ServiceLocator.getSelectEngine().getSessionLoad(Integer.parseInt(sessionId), Integer.parseInt(categoryId), Integer.parseInt(instanceId));
       // A load of 0 or more counts as ready. A negative load means not ready.
       return ApiResponses.valueResponse(sessionIdLoad >= 0, "ready");
   }

   /**
    * Tells whether a session is ready for a given category and test
    *
    * @param session          the user's session object
    * @param sessionId        the session id
    * @param categoryId       the category id
    * @param testId           the test id
    * @param totalNbInstances the total number of instances
    * @return a json string indicating whether the session is ready
    */
   public static String isSessionReadyForTest(HttpSession session, String sessionId, String categoryId, String testId, String totalNbInstances)
   {
       String check1 = ApiResponses.checkIdParameter("sessionId", sessionId);
       if(check1 != null) {
           return check1;
       }

       String check2 = ApiResponses.checkIdParameter("categoryId", categoryId);
       if(check2 != null) {
           return check2;
       }

       String check3 = ApiResponses.checkIdParameter("testId", testId);
       if(check3 != null) {
           return check3;
       }

       // totalNbInstances goes through the same id check as the real ids before it is parsed.
       String check4 = ApiResponses.checkIdParameter("totalNbInstances", totalNbInstances);
       if(check4 != null) {
           return check4;
       }

       int sessionIdLoad = ServiceLocator.getSelectEngine().getSessionLoadForTest(Integer.parseInt(sessionId), Integer.parseInt(categoryId), Integer.parseInt(testId), Integer.parseInt(totalNbInstances));
       // As in isSessionReady, a load of 0 or more means ready.
       return ApiResponses.valueResponse(sessionIdLoad >= 0, "ready");
   }

   /**
    * Returns the details of a campaign
    *
    * @param session    the user's session object
    * @param campaignId the campaign id
    * @return the campaign details in JSON format
    */
   public static String getCampaignTable(HttpSession session, String campaignId)
   {
       String missing = ApiResponses.checkIdParameter("campaignId", campaignId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getObject("table_camp", "campaign", campaignId));
   }

   /**
    * Returns the names of a campaign
    *
    * @param session    the user's session object
    * @param campaignId the campaign id
    * @return the names in JSON format
    */
   public static String getCampaignNames(HttpSession session, String campaignId)
   {
       String missing = ApiResponses.checkIdParameter("campaignId", campaignId);
       if (missing != null) {
           return missing;
       }
       return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCampaignNames(campaignId));
   }

   /**
    * Creates a new campaign with the values from the request body
    *
    * @param session        the session
    * @param request        the request
    * @param parentFolderId the parent folder id
    * @return the id of the campaign created in the response
    */
   public static String createCampaign(HttpSession session, HttpServletRequest request, String parentFolderId)
   {
       String check = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
       if (check != null) {
           return check;
       }

       String securityMsg = ApiResponses.checkRight(session, 702);
       if (securityMsg != null) {
           return securityMsg;
       }
       CLocalization loc = (CLocalization)session.getAttribute("localization");
       String reqBody = ApiResponses.readBody(request);
       String name = ApiResponses.getFieldValue(reqBody, 0);
       String desc = ApiResponses.getTextFieldValue(reqBody, 1);
       String isParallelStr = ApiResponses.getFieldValue(reqBody, 2);
       // The parallel flag is "1" only when field 2 equals the localized "In parallel" label
       // exactly. A null field or any other text gives "0". The label must therefore be in the
       // user's language.
       String isParallel = (isParallelStr == null || !isParallelStr.equals(loc.getTerm("label.In_parallel"))) ? "0" : "1";

       int id = ServiceLocator.getAttachmentManager().insertCampaign(name, "" + parentFolderId, desc, isParallel);
       // An id of 0 or less is returned to the caller as the error code, and no history is
       // written.
       if (id <= 0) {
           return ApiResponses.errorWithCode(id, "Couldn't create the campaign");
       }

       // history management
       Calendar cal = CCalendarUtils.getTimezonedInstance();
       // A history entry is written only after the campaign exists. Its text is the formatted
       // object id followed by the name.
       String idString = ExportScope.formatId((short) 8, id);
       ServiceLocator.getAttachmentManager().insertChange("8", "" + id, CCalendarUtils.calendarToString(cal), "" + session.getAttribute("user_id"), "1", idString + " " + name);

       // parentFolderId is placed into the JSON unquoted. It has already passed checkIdParam
       // above.
       return "{\"result\":\"success\",\"id\":" + id + ",\"parentFolderId\":" + parentFolderId + "}";
   }

   /**
    * Creates a residual campaign
    *
    * @param session         The current session object
    * @param request         The request containing attributes
    * @param destParentFolderId  The id of the parent destination folder
    * @param srcSessionIds    The source session ids, comma separated
    * @param rulesMask   The residual rules mask
    * @return  the id of the campaign created in the response
    */
   public static String createResidualCampaign(HttpSession session, HttpServletRequest request, String destParentFolderId, String srcSessionIds, String rulesMask)
   {
       // srcSessionIds is split before validation, so checkIdsParam sees every comma-separated
       // session id.
       Vector srcCampaignsV = CConversionUtils.delimitedStringToStringVector(srcSessionIds, ",");
       String missing = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
       if(missing != null) return missing;

       missing = ApiResponses.checkIntegerList("srcSessionIds", srcCampaignsV);
       if(missing != null) return missing;

       // rulesMask must pass checkShortParam before Short.parseShort reads it below.
       missing = ApiResponses.checkShort("rulesMask", rulesMask);
       if(missing != null) return missing;

       String securityMsg = ApiResponses.checkRight(session, 702);
       if (securityMsg != null) return securityMsg;

       String reqBody = ApiResponses.readBody(request);
       String name = ApiResponses.getFieldValue(reqBody, 0);
       String desc = ApiResponses.getTextFieldValue(reqBody, 1);

       int id = GenerateTestsRunnable.createResidualCampaign(name, desc, Integer.parseInt(destParentFolderId), srcCampaignsV, Short.parseShort(rulesMask));
       // A non-positive id is reported with the localized empty-residual-campaign message and the
       // code returned.
       if(id <= 0) {
           CLocalization loc = (CLocalization)session.getAttribute("localization");
           return ApiResponses.errorWithCode(id, loc.getTerm("error.content.Empty_residual_campaign") + "<br/>" + loc.getTerm("error.resolution.Change_residual_rules_or_cancel"));
       }

       Calendar cal = CCalendarUtils.getTimezonedInstance();
      //history management
      String userId = "" + session.getAttribute("user_id");
      String idString = ExportScope.formatId((short) 8, id);
       ServiceLocator.getAttachmentManager().insertChange("8", "" + id, CCalendarUtils.calendarToString(cal), userId, "1", idString + " " + name);

       return "{\"result\":\"success\",\"id\":" + id + ",\"parentFolderId\":" + destParentFolderId + "}";
   }

   /**
    * Updates an existing campaign with the values from the request body
    *
    * @param session the session
    * @param request the request
    * @return the result of the operation
    */
   public static String renameCampaign(HttpSession session, HttpServletRequest request)
   {
       String securityMsg = ApiResponses.checkRight(session, 704);
       if (securityMsg != null) {
           return securityMsg;
       }

       String oldName = "";
       String oldDescription = "";

       String reqBody = ApiResponses.readBody(request);
       // Field layout in the body: 0 is the campaign id, 1 the name, 2 the description, 4 the
       // parallel label. This differs from createCampaign, where the name is field 0.
       int campaignId = ApiResponses.getIntFieldValue(reqBody, 0);
       if (campaignId < 0) {
           return ApiResponses.error("Couldn't retrieve campaign id");
       }

       // The stored names and values of the campaign are fetched in the same field format as the
       // request, so the two tables can be compared.
       String oldNamesValues = getFrozenCampaign(session, "" + campaignId, "false");
       Hashtable oldTable = ApiResponses.parseNamesAndValues(oldNamesValues);
       if (oldTable == null) {
           return ApiResponses.error("Wrong format in old names and values");
       }

       Hashtable newTable = ApiResponses.parseNamesAndValues(reqBody);
       if (newTable == null) {
           return ApiResponses.error("Wrong format in new names and values");
       }

       // only update when the values have changed
       if (!ApiResponses.sameNamesAndValues(oldTable, newTable)) {
           CLocalization loc = (CLocalization)session.getAttribute("localization");
           String isParallelStr = ApiResponses.getFieldValue(reqBody, 4);
           String name = ApiResponses.getFieldValue(reqBody, 1);
           String desc = ApiResponses.getTextFieldValue(reqBody, 2);
           String isParallel = (isParallelStr == null || !isParallelStr.equals(loc.getTerm("label.In_parallel"))) ? "0" : "1";

           int result = ServiceLocator.getThreadUtils().updateCampaignDetails("" + campaignId, name, desc, isParallel);

           // Only a negative result is an error here, unlike the creation methods, which also
           // reject 0.
           if (result < 0) {
               return ApiResponses.errorWithCode(result, "Couldn't rename the campaign");
           }

           Calendar cal = CCalendarUtils.getTimezonedInstance();
           //history management
           String userId = "" + session.getAttribute("user_id");
           ServiceLocator.getAttachmentManager().insertChange("8", "" + campaignId, CCalendarUtils.calendarToString(cal), userId, "10", "");
       }
       return ApiResponses.statusWithDetails(1, "", oldName, oldDescription);
   }

   /**
    * Assigns the tests listed in the request body to a campaign, keeping the former order of the tests already assigned
    *
    * @param session      the user session object
    * @param request      the request containing the test ids
    * @param campaignId   the campaign id
    * @return the result of the operation
    */
   public static String assignTestsToCampaign(HttpSession session, HttpServletRequest request, String campaignId)
    {
        // get test ids
        String xmlBody = ApiResponses.readBody(request);
        // The body must be a JSON array of integers. A non-numeric element makes getInt throw
        // JSONException, which is answered as an invalid body, not as a bad id.
        Vector testIds = new Vector();
        try {
            JSONArray testIdsJSON = new JSONArray(xmlBody);
            for (int i = 0; i < testIdsJSON.length(); i++) {
                testIds.add("" + testIdsJSON.getInt(i));
            }
        } catch (JSONException e) {
            return ApiResponses.error("Invalid testIds JSON content in the request body");
        }

        // An empty array gets the localized missing-selection message. This check runs before
        // campaignId is validated, so an empty body with a bad campaignId still reports the
        // missing selection.
        if (testIds.size() == 0) {
            CLocalization loc = (CLocalization) session.getAttribute("localization");
            String out = "{\"result\":\"failure\",\"message\":\"" + loc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>" + loc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
            return out;
        }

        String missing = ApiResponses.checkIdParameter("campaignId", campaignId);
        if(missing != null) return missing;

        missing = ApiResponses.checkIntegerList("testIds", testIds);
        if (missing != null) return missing;

        String securityMsg = ApiResponses.checkRight(session, 706);
        if (securityMsg != null) return securityMsg;

        Vector testIdsV2 = CConversionUtils.vectorStringToVectorInt(testIds);
        // get the tests currently assigned to the campaign
        Document xmlDoc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getCampaignTests(campaignId));
        Node node = xmlDoc.getFirstChild();
        NodeList nodeL = CXmlDocumentFactory.getNodeObjListFromXPath(node, "//object/@id");

        Vector formerOrderedTestsV = new Vector();
        for(int i = 0; i < nodeL.getLength(); i++)
            formerOrderedTestsV.add(Integer.valueOf(Integer.parseInt(nodeL.item(i).getNodeValue())));

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "former ordered list of tests: " + formerOrderedTestsV);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "new list of tests: " + testIds);
        // This difference is only traced. Tests missing from the request are dropped simply
        // because they never enter orderedTestsV.
        Vector unassignedOldTestsV = CUtils.vectorMinus(formerOrderedTestsV, testIdsV2);
        // Step 1 walks the former order and keeps only ids still requested, so requested tests
        // already in the campaign keep their previous positions. For example, former [5, 3, 9] and
        // request [9, 7, 5] give [5, 9] here, leaving [7] for step 2, for a final order of [5, 9,
        // 7].
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "-> old tests that are not present anymore: " + unassignedOldTestsV);

        // 1st part: tests previously there and still declared, with their former order
        Vector orderedTestsV = new Vector();

        if(formerOrderedTestsV != null) {
            for(int i = 0; i < formerOrderedTestsV.size(); i++) {
                int intId = ((Integer)formerOrderedTestsV.get(i)).intValue();
                if(testIdsV2.contains(intId)) {
                    // The contains check keeps a test that appears twice in the former list from
                    // being copied twice.
                    if (!orderedTestsV.contains(intId)) orderedTestsV.add(Integer.valueOf(intId));
                    // Vector.removeElement takes an Object, so intId is boxed and removed by
                    // value, not by index. Only the first occurrence goes. A duplicate id in the
                    // request therefore stays in testIdsV2 and is filtered out by the contains
                    // check in step 2.
                    testIdsV2.removeElement(intId);
                }
            }
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "-> step1: copy the former tests with their original order: " + orderedTestsV);
        CacheReleaser.release(testIdsV2);

        // 2nd part, adding the remaining new tests
        for(int i = 0; i < testIdsV2.size(); i++) {
            int intId = ((Integer)testIdsV2.get(i)).intValue();
            if(!orderedTestsV.contains(intId)) {
                orderedTestsV.add(Integer.valueOf(intId));
            }
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "-> step2: add the newly added tests: " + orderedTestsV);
        // The full ordered list is passed, including tests already linked, so this call sees the
        // whole new set in its final order.
        int linkAdded = ServiceLocator.getAttachmentManager().affectCampaignTests(orderedTestsV, campaignId);


        if (linkAdded <= 0) {
            return ApiResponses.errorWithCode(linkAdded, "Couldn't assign tests to the campaign");
        }

        // Stored results of the campaign are deleted only after the assignment reported at least
        // one link. A failed assignment returns before this point and leaves them in place.
        int resultsDeleted = ServiceLocator.getSqlDeleteQueries().deleteDeprecatedResultsOfCampaign("" + campaignId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", resultsDeleted + " results deleted");

        return "{\"result\":\"success\",\"id\":" + campaignId + ",\"nbTestsInserted\":" + linkAdded + "}";
    }

   /**
    * Adds tests to a campaign, after the tests it already holds
    *
    * @param session     the user session object
    * @param campaignId  the campaign id
    * @param csvTestIds  the test ids, comma separated
    * @return the result of the operation
    */
   public static String addTestsToCampaign(HttpSession session, String campaignId, String csvTestIds)
   {
    // A null or blank list is rejected before splitting, with the same localized message as
    // assignTestsToCampaign.
    if (csvTestIds == null || csvTestIds.trim().length() == 0) {
           CLocalization loc = (CLocalization)session.getAttribute("localization");
           String out = "{\"result\":\"failure\",\"message\":\"" + loc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>" + loc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
           return out;
       }
       Vector testIds = CConversionUtils.delimitedStringToStringVector(csvTestIds, ",");

       String missing = ApiResponses.checkIdParameter("campaignId", campaignId);
       if(missing != null) return missing;

       missing = ApiResponses.checkIntegerList("testIds", testIds);
       if (missing != null) return missing;

       String securityMsg = ApiResponses.checkRight(session, 706);
       if (securityMsg != null) return securityMsg;

       Vector testIdsV2 = CConversionUtils.vectorStringToVectorInt(testIds);
       CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "Tests to add: " + testIdsV2);

       String response = ServiceLocator.getSelectEngine().getCampaignTests(campaignId);
       Node root = CXmlDocumentFactory.createXMLDoc(response).getFirstChild();
       NodeList nodeL = CXmlDocumentFactory.getNodeObjListFromXPath(root, "//object/@id");
       Vector existingIds = new Vector();
       for(int i = 0; i < nodeL.getLength(); i++) 
       {
            existingIds.add(Integer.valueOf(Integer.parseInt(nodeL.item(i).getNodeValue())));
       }
       CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "Current tests: " + existingIds);

       // Only ids not yet linked are appended. For example, current [4, 6] and csv "6,8" add [8]
       // only.
       Vector notYetAssociated = CUtils.vectorMinus(testIdsV2, existingIds);

       CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "New tests to add: " + notYetAssociated);
       int linkAdded = 0;
       // When every requested test is already linked, nothing is inserted, and success is still
       // returned with nbTestsInserted 0.
       if(notYetAssociated.size() > 0) 
       {
            // the new links are added at the end of the list
            int firstPositionEmpty = 0;
            // If the max position cannot be read or parsed, the failure is only traced and
            // firstPositionEmpty stays 0.
            try
            {
                firstPositionEmpty = Integer.parseInt(ServiceLocator.getSelectEngine().getMaxTestPosition(campaignId));
            }
            catch(Exception e)
            {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Couldn't get the max position!");
            }

            linkAdded = ServiceLocator.getAttachmentManager().insertCampaignTestsFrom(notYetAssociated, campaignId, firstPositionEmpty);

            if (linkAdded <= 0) {
                return ApiResponses.errorWithCode(linkAdded, "Couldn't assign tests to the campaign");
            }
        }

       return "{\"result\":\"success\",\"id\":" + campaignId + ",\"nbTestsInserted\":" + linkAdded + "}";
   }

	public static String removeTestsFromCampaign(HttpSession session, String campaignId, String testIds)
	{
		if (testIds == null || testIds.trim().length() == 0) {
			CLocalization myLoc = (CLocalization)session.getAttribute("localization");
			String tout = "{\"result\":\"failure\",\"message\":\""
					+ myLoc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>"
					+ myLoc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
			return tout;
		}
		
		// convert request parameters
		Vector vTestIds = CConversionUtils.delimitedStringToStringVector(testIds, ",");
				
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkIntegerList("testIds", vTestIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 706);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// convert request parameters
		Vector vTestIdsInt = CConversionUtils.vectorStringToVectorInt(vTestIds);
		int result = ServiceLocator.getAttachmentManager().removeCampaignTests(vTestIdsInt, campaignId);
		if (result < 0) 
			return ApiResponses.errorWithCode(result, "Couldn't remove tests to the campaign");
		
		return "{\"result\":\"success\",\"id\":" + campaignId + "}";
	}

	public static String updateSession(HttpSession session, HttpServletRequest request, String campaignId)
	{
		// Reconstruct Json-formatted array data
		String requestBodyData = ApiResponses.readBody(request);
		Vector vTestIds = new Vector();
		try {
			JSONArray jArr = new JSONArray(requestBodyData);
			for (int i = 0; i < jArr.length(); i++) {
				vTestIds.add("" + jArr.getInt(i));
			}
		} catch (JSONException e) {
			return ApiResponses.invalidRequest("Invalid testIds JSON content in the request body");
		}

		if (vTestIds.size() == 0) {
			CLocalization myLoc = (CLocalization)session.getAttribute("localization");
			String tout = "{\"result\":\"failure\",\"message\":\""
					+ myLoc.getTerm("error.content._Missing_selection", "element.test") + "<br/><br/>"
					+ myLoc.getTerm("error.resolution._Select_item", "element.some_tests", "element.tests") + "\"}";
			return tout;
		}
		
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkIntegerList("testIds", vTestIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 706);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// convert request parameters
		Hashtable ht = new Hashtable();
		for (int i = 0; i < vTestIds.size(); i++) {
			int key = Integer.parseInt((String)vTestIds.get(i));
			String val = (i+1) + "";
			ht.put(key, val);
		}
		
		return ServiceLocator.getCampaignSessionTransactions().affectCampaignTestsOrders(ht, campaignId);
	}

	public static String deleteCampaigns(HttpSession session, String campaignIds)
	{
		return deleteCampaignsChecked(session, campaignIds, true);
	}
	
	public static String deleteCampaignsChecked(HttpSession session, String campaignIds, boolean checkInSessionRecycleBinFlag)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");		
		
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIntegerList("campaignIds", vCampaignIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 771);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		Calendar cal = CCalendarUtils.getTimezonedInstance();
		int j = -1;	
		
		// keep the reserved campaign from deletion
		if (vCampaignIds.contains("" + AppContext.intSettingO)) {
			vCampaignIds.remove("" + AppContext.intSettingO);
			if (vCampaignIds.size() == 0) {
				return ApiResponses.jsonNothingToDo();
			}
		}
		
		for (int i = 0; i < vCampaignIds.size(); i++) {
			int campaignId = Integer.parseInt((String)vCampaignIds.get(i));

			if (checkInSessionRecycleBinFlag) {
				j = ServiceLocator.getThreadUtils().moveCampaignToFolder("" + campaignId, "" + AppContext.intSettingF);
				if (j < 0) {
					resultErrorMsg = ApiResponses.result(j);
					return resultErrorMsg;
				}
			}

			ServiceLocator.getAttachmentManager().insertChange("8", campaignId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "110", "");
		}

		return ApiResponses.result(j);
	}

	public static String purgeCampaigns(HttpSession session, String campaignIds)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");		
		
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIntegerList("campaignIds", vCampaignIds);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 771);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		// keep the reserved campaign from deletion
		if (vCampaignIds.contains("" + AppContext.intSettingO)) {
			vCampaignIds.remove("" + AppContext.intSettingO);
			if (vCampaignIds.size() == 0) {
				return ApiResponses.jsonNothingToDo();
			}
		}
		
		int j = ServiceLocator.getSqlDeleteQueries().deleteCampaigns(vCampaignIds);

		if (j >= 0) {
			Calendar cal = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChangesWithInfos("8", vCampaignIds, new Vector(), CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "110");
		}

		return ApiResponses.result(j);
	}

	public static String moveCampaignsToFolder(HttpSession session, String campaignId, String destParentFolderId)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignId, ",");		
		
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIntegerList("campaignId", vCampaignIds);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		resultErrorMsg = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 702);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		Calendar cal;
		int j = -1;	
		for (int i = 0; i < vCampaignIds.size(); i++) {
			int id = Integer.parseInt((String)vCampaignIds.get(i));
			j = ServiceLocator.getThreadUtils().moveCampaignToFolder("" + id, destParentFolderId);
	
			if (j < 0) {
				resultErrorMsg = ApiResponses.result(j);
				return resultErrorMsg;
			} else {
				cal = CCalendarUtils.getTimezonedInstance();
				ServiceLocator.getAttachmentManager().insertChange("8", id + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "90", ExportScope.describeItem((short)3, destParentFolderId));
			}
		}

		return ApiResponses.result(j);
	}

	public static String copyCampaigns(HttpSession session, String campaignIds, String newNames, String parentFolderId)
	{
		// convert request parameters
		Vector vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");		
		Vector vNewNames = CConversionUtils.delimitedStringToStringVector(newNames, ",", true);		
		
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdsAndNames("campaign", vCampaignIds, vNewNames);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 702);
		if (resultErrorMsg != null) return resultErrorMsg;

		Vector newIds = new Vector();
		
		for (int i = 0; i < vCampaignIds.size(); i++) {
			int campaignId = Integer.parseInt((String)vCampaignIds.get(i));
			String newName = (String)vNewNames.get(i);
			CTraceUtils.trace((short)2, AppContext.logLevel, true, "{STANDARD      }  ",
					"copying campaign " + campaignId + " " + newName + "...");
			Vector vObjectIds = ConnectionRecovery.collectIdIntegers(
					CXmlDocumentFactory.getNodeObjListFromXPath(
							CXmlDocumentFactory.createXMLDoc(
									ServiceLocator.getSelectEngine().getCampaignObjects(campaignId + "")),
									"//object"));
			int newCampaignId = -1;
			newCampaignId = ItemCopier.copyCampaign(session, (short)8, campaignId, newName, (short)3, Integer.parseInt(parentFolderId), vObjectIds, true);

			if (newCampaignId <= 0) {
				resultErrorMsg = ApiResponses.result(newCampaignId);
				return resultErrorMsg;
			}
			
			newIds.add(newCampaignId);
		}
		
		return ApiResponses.formatIdList(newIds);
	}

	public static String deleteCampaignResults(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		int nbDeletedRecords = ServiceLocator.getSqlDeleteQueries().deleteDeprecatedResultsOfCampaign(campaignId + "");
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", nbDeletedRecords + " results deleted");

		return ApiResponses.successResponse();
	}

	public static String deleteAllResults(HttpSession session)
	{
		int nbDeletedRecords = ServiceLocator.getSqlDeleteQueries().deleteAllDeprecatedResults();
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{STANDARD      }  ", nbDeletedRecords + " results deleted");

		return ApiResponses.successResponse();
	}

	public static String activateCampaign(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 707);
		if (resultErrorMsg != null) return resultErrorMsg;

		int j = ServiceLocator.getThreadUtils().updateFreezeStatus("table_camp", "campaign_id", campaignId, "1");
		
		if (j > 0) {
			Calendar cal = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("8", campaignId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "94", "");
		}

		return ApiResponses.result(j);
	}

	public static String deactivateCampaign(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 708);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		int j = ServiceLocator.getThreadUtils().updateFreezeStatus("table_camp", "campaign_id", campaignId, "0");
		
		if (j > 0) {
			Calendar cal = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("8", campaignId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "95", "");
		}

		return ApiResponses.result(j);
	}

	public static String setCampaignState(HttpSession session, String campaignId, String state, String comment)
	{
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String resultErrorMsg = null;
		// the operation requires the ZENRANO_REG license entry
		if (AppContext.enabledPlugins.get("ZENRANO_REG") == null) {
			return ApiResponses.error(myLoc.getTerm("error.title.Operation_forbidden_by_current_license"));
		}

		// check mandatory parameters
		resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 709);
		if (resultErrorMsg != null) return resultErrorMsg;

		String result2 = null;	
		result2 = AdminApiHandler.setObjectState(session, (short)8, campaignId, state, comment);
		
		if (ApiResponses.isSuccess(result2)) {
			int j = ServiceLocator.getThreadUtils().updateFreezeStatus("table_camp", "campaign_id", campaignId, "2");
		
			if (j > 0) {
				Calendar cal = CCalendarUtils.getTimezonedInstance();
				ServiceLocator.getAttachmentManager().insertChange("8", campaignId + "",
						CCalendarUtils.calendarToString(cal),
						session.getAttribute("user_id") + "", "96", comment);
			}
		}
	
		return result2;
	}

	public static String launchCampaign(HttpSession session, String campaignId)
	{
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		// the operation requires the ZENRANO_REG license entry
		if (AppContext.enabledPlugins.get("ZENRANO_REG") == null) {
			return ApiResponses.error(myLoc.getTerm("error.title.Operation_forbidden_by_current_license"));
		}

		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 709);
		if (resultErrorMsg != null) return resultErrorMsg;

		String result2 = null;	
		result2 = AdminApiHandler.launchObject(session, (short)8, campaignId);
		

		return result2;
	}

	public static String getCampaign(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");
		String out = ServiceLocator.getSelectEngine().getCampaign(campaignId, myLoc);

		return CConversionUtils.xmlToJson(out);
	}

	public static String listCampaigns(HttpSession session)
	{
		CLocalization myLoc = (CLocalization)session.getAttribute("localization");
		String out = ServiceLocator.getSelectEngine().getCampaignList(myLoc);

		return CConversionUtils.xmlToJson(out);
	}
	
	public static String getSessionDetails2(HttpSession session, String sessionId, String frozen)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkBooleanParameter("frozen", frozen);
		if (resultErrorMsg != null) return resultErrorMsg;

		boolean isFrozen = Boolean.parseBoolean(frozen);
		boolean removeUnusedTags = false;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getSelectEngine().getSessionDetails(sessionId, isFrozen, removeUnusedTags, myLoc);
		out = CConversionUtils.xmlToJson(out, AppContext.isNotDefaultThread());

		return out;
	}

	public static String getScheduleDetails(HttpSession session, String scheduleId, String frozen)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkBooleanParameter("frozen", frozen);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		boolean isFrozen = Boolean.parseBoolean(frozen);
		boolean removeUnusedTags = false;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getSelectEngine().getScheduleDetails(scheduleId, isFrozen, removeUnusedTags, myLoc);
		out = CConversionUtils.xmlToJson(out, AppContext.isNotDefaultThread());

		return out;
	}

	public static String getScheduleSummary(HttpSession session, String scheduleId, String frozen)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkBooleanParameter("frozen", frozen);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		boolean isFrozen = Boolean.parseBoolean(frozen);
		boolean removeUnusedTags = false;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getSelectEngine().getScheduleSummary(scheduleId, isFrozen, removeUnusedTags, myLoc);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionInfo(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		CLocalization myLoc = (CLocalization)session.getAttribute("localization");

		String out = ServiceLocator.getSelectEngine().getSessionInfo(sessionId, myLoc);

		return out;
	}

	public static String getSessionRecords(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getSessionRecords(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionLog(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getSessionLog(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getScheduleRuns(HttpSession session, String scheduleId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getScheduleRuns(scheduleId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionTests(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getSessionTests(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getScheduleTests(HttpSession session, String scheduleId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getScheduleTests(scheduleId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionInstances(HttpSession session, String sessionId)
	{
		return getSessionInstances(session, sessionId, null);
	}

	/** the agent (when given) reads only its own instances */
	public static String getSessionInstances(HttpSession session, String sessionId, String agentId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check that related sut is not in recycle bin
		String preSessionId = ServiceLocator.getSelectEngine().getSessionSutId(sessionId);
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";
		if (SutApiHandler.canAccessSut(preSessionId)) {
			return CConversionUtils.xmlToJson(result);
		}

		String out = agentId == null ? ServiceLocator.getSelectEngine().getSessionInstances(sessionId) : ServiceLocator.getSelectEngine().getSessionInstances(sessionId, agentId);

		return CConversionUtils.xmlToJson(out);
	}

	private static String checkSutNotInRecycleBin(HttpSession session, String sutId)
	{
		return checkSutNotInRecycleBinWithError(session, sutId, "error.content.Session_sut_in_recycle_bin");
	}

	private static String checkSutNotInRecycleBinWithError(HttpSession session, String sutId, String errorId)
	{
		// check that related sut is not in recycle bin
		if (SutApiHandler.canAccessSut(sutId)) {
			CLocalization myLoc = (CLocalization)session.getAttribute("localization");
			// Operation failed: sut is in the recycle bin
			String tout = myLoc.getTerm(errorId);
			
			return ApiResponses.error(tout);
		}
		
		return null;
	}

	private static String checkSessionRecycled(HttpSession session, String sessionId)
	{
		// check that related sut is not in recycle bin
		String preSessionId = ServiceLocator.getSelectEngine().getSessionSutId(sessionId);

		return checkSutNotInRecycleBin(session, preSessionId);
	}
	
	public static String getScheduleInstances(HttpSession session, String scheduleId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("scheduleId", scheduleId);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// check that related sut is not in recycle bin
		String preScheduleId = ServiceLocator.getSelectEngine().getScheduleSutId(scheduleId);
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";
		if (SutApiHandler.canAccessSut(preScheduleId)) {
			return CConversionUtils.xmlToJson(result);
		}
		
		String out = ServiceLocator.getSelectEngine().getScheduleInstances(scheduleId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getSessionHistory(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getSessionHistory(sessionId);

		return CConversionUtils.xmlToJson(out);
	}


	public static String getSessionData(HttpSession session, String sessionId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getSessionData(sessionId);

		return CConversionUtils.xmlToJson(out);
	}

	public static String listSessionTests(HttpSession session, String sessionId, String agentId, String instanceIndex, String testId)
	{
		// convert request parameters
		Vector vTestIds = CConversionUtils.delimitedStringToStringVector(testId, ",");
		
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", sessionId);
		if (resultErrorMsg != null) return resultErrorMsg;
		if (agentId == null) agentId = "" + getDefaultAgentId(session);
		resultErrorMsg = ApiResponses.checkIdParameter("agentId", agentId);
		if (resultErrorMsg != null) return resultErrorMsg;
		if (instanceIndex == null) instanceIndex = "0";
		resultErrorMsg = ApiResponses.checkIdParameter("instanceIndex", instanceIndex);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkIntegerList("testId", vTestIds, true);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		// check user permission
		resultErrorMsg = ApiResponses.checkRight(session, 805);
		if (resultErrorMsg != null) return resultErrorMsg;
		
		Vector vTestIdsInt = CConversionUtils.vectorStringToVectorInt(vTestIds);
		
		int sessionIdInt = Integer.parseInt(sessionId);
		int agentIdInt = Integer.parseInt(agentId);
		int instanceIdInt = Integer.parseInt(instanceIndex);
		int realInstanceIdInt = findInstanceId(session, sessionIdInt, agentIdInt, instanceIdInt);
		
		Vector vRealInstanceIdsInt = new Vector();
		vRealInstanceIdsInt.add(realInstanceIdInt);
		String out = ServiceLocator.getSelectEngine().getTestsOfInstances(vTestIdsInt, vRealInstanceIdsInt);

		return CConversionUtils.xmlToJson(out);
	}

	public static String getCampaignSessions(HttpSession session, String campaignId)
	{
		// check mandatory parameters
		String resultErrorMsg = ApiResponses.checkIdParameter("sessionId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;

		String out = ServiceLocator.getSelectEngine().getChildObjects("table_sess", "campaign_session", campaignId);

		return CConversionUtils.xmlToJson(out);
	}
	
	public static String createSession(HttpSession session, HttpServletRequest request, String campaignId, String sutId, String scheduleId, String parentFailedRule, String parentUnknownRule, String monitoringAgentId, String monitoringConfigurationId, String pick)
	{
		// check user permission
		String resultErrorMsg = ApiResponses.checkRight(session, 720);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check mandatory parameters
		resultErrorMsg = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (resultErrorMsg != null) return resultErrorMsg;
		resultErrorMsg = ApiResponses.checkIdParameter("sutId", sutId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check that related sut is not in recycle bin
		resultErrorMsg = checkSutNotInRecycleBin(session, sutId);
		if (resultErrorMsg != null) return resultErrorMsg;

		// check non-mandatory parameters
		if (scheduleId != null) {
			resultErrorMsg = ApiResponses.checkIdParameter("scheduleId", scheduleId);
			if (resultErrorMsg != null) return resultErrorMsg;
		}
		if (parentFailedRule != null) {
			resultErrorMsg = ApiResponses.checkIdParameter("parentFailedRule", parentFailedRule);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			parentFailedRule = "3";
		}
		if (parentUnknownRule != null) {
			resultErrorMsg = ApiResponses.checkIdParameter("parentUnknownRule", parentUnknownRule);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			parentUnknownRule = "1";
		}
		if (monitoringAgentId != null) {
			resultErrorMsg = ApiResponses.checkIdParameter("monitoringAgentId", monitoringAgentId);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			monitoringAgentId = "NULL";
		}
		if (monitoringConfigurationId != null) {
			resultErrorMsg = ApiResponses.checkIdParameter("monitoringConfigurationId", monitoringConfigurationId);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			monitoringConfigurationId = "NULL";
		}
		if (pick != null) {
			resultErrorMsg = ApiResponses.checkIdParameter("pick", pick);
			if (resultErrorMsg != null) return resultErrorMsg;
		} else {
			pick = "0";
		}
		

		String rawDefaultAgentId = ApiResponses.readBody(request);
		String defaultAgentId = ApiResponses.bodyValueOrDefault(rawDefaultAgentId, 0);
		
		int newSessionId = insertSession(session, defaultAgentId, campaignId, sutId, scheduleId, parentFailedRule, parentUnknownRule, monitoringAgentId, monitoringConfigurationId, pick);
		
		if (newSessionId <= 0) {
			return ApiResponses.errorWithCode(newSessionId, "Couldn't create the session");
		}
		
		return "{\"result\":\"success\",\"id\":" + newSessionId + ",\"campaignId\":" + campaignId + "}";
	}

	private static int insertSession(HttpSession session, String defaultAgentId, String campaignId, String sutId, String scheduleId, String parentFailedRuleId, String parentUnknownRuleId, String monitoringAgentId, String monitoringConfigurationId, String pick)
	{
		Calendar cal;

		int newSessionId = ServiceLocator.getAttachmentManager().insertCampaignSession(defaultAgentId, campaignId, (String)session.getAttribute("user_id"), sutId, scheduleId, parentFailedRuleId, parentUnknownRuleId, monitoringAgentId, monitoringConfigurationId, pick);
		if (newSessionId <= 0) {
			return newSessionId;
		}

		cal = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange("9", newSessionId + "", CCalendarUtils.calendarToString(cal), session.getAttribute("user_id") + "", "1", ExportScope.describeItem((short)9, newSessionId) + " " + defaultAgentId);
		
		return newSessionId;
	}

/**
 * Static entry points that each return a JSON string. Parameters and rights are validated first,
 * and the first failing check's response is returned before any data is read or written.
 */
	/**
	 * Shared by every createCampaignSession call so the lookup by name and the insert that follows
	 * cannot interleave between threads. Without it, two concurrent calls with the same name could
	 * both miss the lookup and both create a session. Being private, it is used only in this
	 * class, and only by that method.
	 */
	private static final Object lock = new Object();

	public static String createCampaignSession(HttpSession httpsession, String campaignId, String sessionName, String sutId, String configurationId, String agentId)
	{
		String response = ApiResponses.checkIdParameter("campaignId", campaignId);
		if(response != null)
			return response;
		response = ApiResponses.checkNotEmpty("sessionName", sessionName, 384);
		if(response != null)
			return response;
		// This is checked after the 384 length check, so a name made only of whitespace passes
		// that check but is rejected here.
		if(sessionName.trim().length() == 0)
			return ApiResponses.invalidRequest("sessionName must be not-empty!");
		// The trimmed name is used both for the lookup and for the insert. For example, " Nightly
		// " and "Nightly" resolve to the same session.
		sessionName = sessionName.trim();
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		if(configurationId != null)
		{
			response = ApiResponses.checkIdParameter("configurationId", configurationId);
			if(response != null)
				return response;
		}
		if(agentId != null)
		{
			response = ApiResponses.checkIdParameter("agentId", agentId);
			if(response != null)
				return response;
		}
		synchronized(lock)
		{
			// a session with the same name in the campaign is returned instead of being created again
			int sessionId = ServiceLocator.getSelectEngine().findIdByNameInParent("table_sess", "campaign_session_name", sessionName, "campaign_id", campaignId);
			if(sessionId > 0)
				return "{\"result\":\"success\",\"id\":" + sessionId + ",\"created\":false}";
			// Right 720 is checked only when a new session would be created. A name that already
			// exists in the campaign returns its id before this check.
			response = ApiResponses.checkRight(httpsession, 720);
			if(response != null)
				return response;
			response = checkSutNotInRecycleBin(httpsession, sutId);
			if(response != null)
				return response;
			String testId = null;
			if(configurationId != null)
			{
				String launcherJarName = ServiceLocator.getSelectEngine().getConfigurationLauncher(configurationId);
				// An empty launcher name is treated the same as a configuration that does not
				// exist.
				if(launcherJarName == null || launcherJarName.length() == 0)
					return ApiResponses.invalidRequest("configuration " + configurationId + " does not exist!");
				String xmlCampaign = ServiceLocator.getSelectEngine().getCampaignXml(campaignId);
				NodeList testsList = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xmlCampaign), "//object");
				// Only the first test whose jarName equals the launcher of the configuration is
				// used, because the loop stops once testId is set. Later tests with the same
				// launcher are never bound.
				for(int i = 0; i < testsList.getLength() && testId == null; i++)
				{
					NamedNodeMap attributes = testsList.item(i).getAttributes();
					if(launcherJarName.equals(attributes.getNamedItem("jarName").getNodeValue()))
						testId = attributes.getNamedItem("id").getNodeValue();
				}
				if(testId == null)
					return ApiResponses.invalidRequest("campaign " + campaignId + " contains no test using the launcher of configuration " + configurationId + " (" + launcherJarName + ")!");
			}
			// A positive result is the new session id. Anything else is an error code, which is
			// passed to errorCodeResponse as is.
			sessionId = insertSession(httpsession, sessionName, campaignId, sutId, null, "3", "1", "NULL", "NULL", "1");
			if(sessionId > 0)
			{
				if(configurationId != null)
				{
					// Configurations and agents are attached only after the session row exists. If
					// either step fails, its error is returned and the inserted session stays. A
					// later call with the same name then finds that session and returns it with
					// "created":false.
					String reponse = replaceSessionConfigurations(httpsession, null, "" + sessionId, testId, configurationId);
					if(!reponse.startsWith("{\"result\":\"success\""))
						return reponse;
				}
				// With no agentId given, the default agent of the calling user is bound, so a
				// created session always has an agent update attempted.
				if(agentId == null)
					agentId = "" + getDefaultAgentId(httpsession);
				response = updateSessionAgents(httpsession, "" + sessionId, agentId, null, null, "1");
				if(!response.startsWith("{\"result\":\"success\""))
					return response;
				return "{\"result\":\"success\",\"id\":" + sessionId + ",\"created\":true}";
			}
			else
			{
				return ApiResponses.errorWithCode(sessionId, "Couldn't create the session");
			}
		}
	}

	/**
	 * The right is checked before the parameters, unlike in createCampaignSession. The request
	 * body supplies the name at position 0, the content at 1 and an optional comment at 2.
	 */
	public static String createExploratorySession(HttpSession session, HttpServletRequest request, String parentFolderId, String assignedToId, String sutId)
	{
		String response = ApiResponses.checkRight(session, 785);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("assignedToId", assignedToId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		response = checkSutNotInRecycleBin(session, sutId);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		int createExploratorySessionResponse = -1;
		String newNamesAndValues = ApiResponses.readBody(request);
		String sessionName = ApiResponses.getFieldValue(newNamesAndValues, 0);
		String content = ApiResponses.getFieldValue(newNamesAndValues, 1);
		String comment = ApiResponses.getOptionalValue(newNamesAndValues, 2);
		String resultVerdict = "25";
		String riskVerdict = "25";
		String taskVerdict = "25";
		String endGameStatus = "25";
		// Three inserts are chained: the session, its first content version (the trailing "1" is
		// the version number) and a timetag on that version. Each step runs only if the previous
		// one returned a positive id. Rows inserted before a failing step are not removed.
		int newSessionId = ServiceLocator.getAttachmentManager().insertExplSession(sessionName, sutId, assignedToId, parentFolderId);
		if(newSessionId > 0)
		{
			int exploratorySessionVersionId = ServiceLocator.getAttachmentManager().insertExplContent("" + newSessionId, content, comment, "", resultVerdict, riskVerdict, taskVerdict, endGameStatus, "0", "1");
			if(exploratorySessionVersionId > 0)
			{
				createExploratorySessionResponse = ServiceLocator.getAttachmentManager().linkExpl("" + exploratorySessionVersionId, "10");
				if(createExploratorySessionResponse > 0)
				{
					Calendar creationDate = CCalendarUtils.getTimezonedInstance();
					String creationDateString = CCalendarUtils.calendarToString(creationDate);
					String userId = session.getAttribute("user_id") + "";
					// History is written only after all three inserts succeeded.
					ServiceLocator.getAttachmentManager().insertChange("35", "" + newSessionId, creationDateString, userId, "1", ExportScope.describeItem((short) 35, newSessionId) + " " + sessionName);
				}
				else
					return ApiResponses.errorWithCode(newSessionId, "Couldn't associate timetag id");
			}
			else
				return ApiResponses.errorWithCode(newSessionId, "Couldn't create the exploratory session content");
		}
		else
			return ApiResponses.errorWithCode(newSessionId, "Couldn't create the exploratory session");
		return "{\"result\":\"success\",\"id\":" + newSessionId + "}";
	}

	public static String updateExploratorySession(HttpSession session, HttpServletRequest request)
	{
		String response = ApiResponses.checkRight(session, 780);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		int updateExploratorySessionResponse = -1;
		String oldName = "";
		String newName = "";
		String newNamesAndValues = ApiResponses.readBody(request);
		// Position 0 of the request body holds the exploratory session id. A negative value stops
		// the update before anything is read or written.
		int exploratorySessionId = ApiResponses.getIntFieldValue(newNamesAndValues, 0);
		if(exploratorySessionId < 0)
			return ApiResponses.error("Couldn't retrieve exploratory session id");
		String oldData = getExploratoryData(session, "" + exploratorySessionId);
		Hashtable oldNamesAndValues = ApiResponses.parseNamesAndValues(oldData);
		if(oldNamesAndValues == null)
			return ApiResponses.error("Wrong format in old names and values");
		Hashtable currentNamesAndValues = ApiResponses.parseNamesAndValues(newNamesAndValues);
		if(currentNamesAndValues == null)
			return ApiResponses.error("Wrong format in new names and values");
		if(!ApiResponses.getFieldValue(oldData, 1).equals(ApiResponses.getFieldValue(newNamesAndValues, 1)))
		{
			updateExploratorySessionResponse = ServiceLocator.getThreadUtils().updateExploratorySessionName("" + exploratorySessionId, ApiResponses.getFieldValue(newNamesAndValues, 1));
			if(updateExploratorySessionResponse < 0)
				return ApiResponses.errorWithCode(updateExploratorySessionResponse, "Couldn't rename the exploratory session");
		}
		// A new content version, a LATEST pointer move and a change history are written only when
		// some name/value pair differs. Renaming alone, at position 1, never creates a version.
		if(!ApiResponses.sameNamesAndValues(oldNamesAndValues, currentNamesAndValues))
		{
			// If the latest version cannot be parsed as a number, versionNumber stays 1 and the
			// new content is stored as version 2. A latest version of "4" gives version 5.
			int versionNumber = 1;
			try
			{
				String lastVersion = ServiceLocator.getSelectEngine().getExploratoryLatestVersion("" + exploratorySessionId);
				versionNumber = Integer.parseInt(lastVersion);
			}
			catch(NumberFormatException exception)
			{
			}
			String resultVerdict = "25";
			String riskVerdict = "25";
			String taskVerdict = "25";
			String endGameStatus = "25";
			// The execution time is read from position 16 of the request body, and a space is
			// appended before it is converted to seconds.
			String execTimeString = ApiResponses.getFieldValue(newNamesAndValues, 16) + ' ';
			String tmpExecTime = "" + CCalendarUtils.durationStringToSecondTime(execTimeString);
			int versionId = ServiceLocator.getAttachmentManager().insertExplContent("" + exploratorySessionId, ApiResponses.getFieldValue(newNamesAndValues, 3), ApiResponses.getOptionalValue(newNamesAndValues, 4), ApiResponses.getOptionalValue(newNamesAndValues, 5), resultVerdict, riskVerdict, taskVerdict, endGameStatus, tmpExecTime, "" + (versionNumber + 1));
			if(versionId < 0)
				return ApiResponses.errorWithCode(updateExploratorySessionResponse, "Couldn't add a new version on the exploratory session");
			// The version row must exist before LATEST can point to it, so this order cannot be
			// swapped.
			if(ServiceLocator.getAttachmentManager().moveExplTimetag("" + exploratorySessionId, "" + versionId) <= 0)
				return ApiResponses.errorWithCode(updateExploratorySessionResponse, "Couldn't associate LATEST");
			Calendar creationDate = CCalendarUtils.getTimezonedInstance();
			String userId = "" + session.getAttribute("user_id");
			int actionResponse = ConnectionRecovery.recordFieldChanges(oldNamesAndValues, currentNamesAndValues, creationDate, "35", "" + exploratorySessionId, userId, localization);
			if(actionResponse < 0)
				return ApiResponses.errorWithCode(actionResponse, "Couldn't insert changes on the exploratory session");
		}
		// oldName and newName are never assigned after their initialisation, so this always passes
		// two empty strings.
		return ApiResponses.statusWithDetails(1, "", oldName, newName);
	}

	/**
	 * Despite its name, this stamps the current time as startDate on the exploratory session. It
	 * refuses when the session's SUT is in the recycle bin.
	 */
	public static String getStartDate(HttpSession session, String exploratorySessionId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 787);
		if(response != null)
			return response;
		String sutId = ServiceLocator.getSelectEngine().getSutId(exploratorySessionId);
		response = checkSutNotInRecycleBin(session, sutId);
		if(response != null)
			return response;
		String startDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
		int startDateResponse = ServiceLocator.getThreadUtils().setDate(Integer.parseInt(exploratorySessionId), startDate, "table_expl", "expl_id", "startDate");
		return ApiResponses.result(startDateResponse);
	}

	/**
	 * Stamps the current time as stopDate. Unlike getStartDate, it does not check the SUT.
	 */
	public static String getStopDate(HttpSession session, String exploratorySessionId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 787);
		if(response != null)
			return response;
		String stopDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
		int stopDateResponse = ServiceLocator.getThreadUtils().setDate(Integer.parseInt(exploratorySessionId), stopDate, "table_expl", "expl_id", "stopDate");
		return ApiResponses.result(stopDateResponse);
	}

	public static String changeAttribute(HttpSession session, String exploratorySessionId, String attributeType, String attributeId, String attributeValue)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkAttributeTypeParameter("attributeType", attributeType);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("attributeId", attributeId);
		if(response != null)
			return response;
		response = ApiResponses.checkNotEmpty("attributeValue", attributeValue);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 793);
		if(response != null)
			return response;
		short code = ConnectionRecovery.parseTypeName(attributeType);
		int changeAttributeResponse = -1;
		// Only codes 1, 2 and 3 are handled. Any other code leaves -1, which is what
		// resultResponse receives.
		switch(code)
		{
			case 1:
				changeAttributeResponse = ServiceLocator.getAttachmentManager().addExplStringAttribute(exploratorySessionId, attributeId, attributeValue);
			break;
			case 2:
				changeAttributeResponse = ServiceLocator.getAttachmentManager().addExplIntegerAttribute(exploratorySessionId, attributeId, attributeValue);
			break;
			case 3:
				changeAttributeResponse = ServiceLocator.getAttachmentManager().addExplBooleanAttribute(exploratorySessionId, attributeId, attributeValue);
			break;
		}
		return ApiResponses.result(changeAttributeResponse);
	}

	public static String removeAttribute(HttpSession session, String exploratorySessionId, String attributeType, String attributeId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkAttributeTypeParameter("attributeType", attributeType);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("attributeId", attributeId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 793);
		if(response != null)
			return response;
		short code = ConnectionRecovery.parseTypeName(attributeType);
		int removeAttributeResponse = -1;
		// Same mapping as changeAttribute. An unhandled code passes -1 to resultResponse.
		switch(code)
		{
			case 1:
				removeAttributeResponse = ServiceLocator.getSqlDeleteQueries().deleteStringAttributeOfSession(exploratorySessionId, attributeId);
			break;
			case 2:
				removeAttributeResponse = ServiceLocator.getSqlDeleteQueries().deleteIntegerAttributeOfSession(exploratorySessionId, attributeId);
			break;
			case 3:
				removeAttributeResponse = ServiceLocator.getSqlDeleteQueries().deleteBooleanAttributeOfSession(exploratorySessionId, attributeId);
		}
		return ApiResponses.result(removeAttributeResponse);
	}

	public static String changeOwner(HttpSession session, String exploratorySessionId, String userId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("userId", userId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 789);
		if(response != null)
			return response;
		String actionSessionId = exploratorySessionId;
		String actionUserId = session.getAttribute("user_id") + "";
		String oldUser = "";
		String newUser = "";
		try
		{
			// The previous owner is read before the update so the history can record "old -->
			// new". An owner id that is not a number or is not positive leaves the old name empty,
			// so the entry starts with " --> ".
			int tmpId = Integer.parseInt(ServiceLocator.getSelectEngine().getOwnerId(actionSessionId));
			if(tmpId > 0)
				oldUser = ServiceLocator.getSelectEngine().getUserName(tmpId + "");
		}
		catch(NumberFormatException exception)
		{
		}
		int changeOwnerResponse = ServiceLocator.getThreadUtils().updateExploratorySessionTester(exploratorySessionId, userId);
		if(changeOwnerResponse > 0)
		{
			newUser = ServiceLocator.getSelectEngine().getUserName(userId);
			Calendar creationDate = CCalendarUtils.getTimezonedInstance();
			String creationDateString = CCalendarUtils.calendarToString(creationDate);
			ServiceLocator.getAttachmentManager().insertChange("35", "" + actionSessionId, creationDateString, actionUserId, "82", oldUser + " --> " + newUser);
		}
		return ApiResponses.result(changeOwnerResponse);
	}

	public static String changeOwnerOfSessions(HttpSession session, String exploratorySessionIds, String userId)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIntegerList("exploratorySessionIds", exploratorySessionIdsVector, true);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("userId", userId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 789);
		if(response != null)
			return response;
		String creationDateString;
		String actionSessionId;
		String actionUserId;
		int changeOwnerResponse;
		boolean error = false;
		// Every id is attempted even after a failure. A single failure yields failureResponse, yet
		// the sessions already changed keep their new owner and their history. The history here
		// records only the new user name.
		for(String exploratorySessionId : (Vector<String>) exploratorySessionIdsVector)
		{
			changeOwnerResponse = ServiceLocator.getThreadUtils().updateExploratorySessionTester(exploratorySessionId, userId);
			if(changeOwnerResponse > 0)
			{
				String newUser = ServiceLocator.getSelectEngine().getUserName(userId);
				Calendar creationDate = CCalendarUtils.getTimezonedInstance();
				creationDateString = CCalendarUtils.calendarToString(creationDate);
				actionSessionId = exploratorySessionId;
				actionUserId = session.getAttribute("user_id") + "";
				ServiceLocator.getAttachmentManager().insertChange("35", "" + actionSessionId, creationDateString, actionUserId, "82", newUser);
			}
			else
				error = true;
		}
		if(error)
			return ApiResponses.genericErrorResponse();
		else
			return ApiResponses.successResponse();
	}

	public static String changeSut(HttpSession session, String exploratorySessionId, String sutId)
	{
		String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 791);
		if(response != null)
			return response;
		response = checkSutNotInRecycleBin(session, sutId);
		if(response != null)
			return response;
		String actionExploratorySessionId = exploratorySessionId;
		// The old SUT is read before updateSut so the history entry can label both the old and the
		// new SUT.
		int oldSutId = Integer.parseInt(ServiceLocator.getSelectEngine().getSutId(actionExploratorySessionId));
		int changeSutResponse = ServiceLocator.getThreadUtils().updateExploratorySessionSut(actionExploratorySessionId, sutId);
		if(changeSutResponse > 0)
		{
			Calendar creationDate = CCalendarUtils.getTimezonedInstance();
			String creationDateString = CCalendarUtils.calendarToString(creationDate);
			String userId = session.getAttribute("user_id") + "";
			ServiceLocator.getAttachmentManager().insertChange("35", "" + actionExploratorySessionId, creationDateString, userId, "68", ExportScope.describeItem((short) 11, oldSutId) + " --> " + ExportScope.describeItem((short) 11, sutId));
		}
		return ApiResponses.result(changeSutResponse);
	}

	public static String recycleExploratorySessions(HttpSession session, String exploratorySessionIds)
	{
		return recycleExploratorySessionsOptionally(session, exploratorySessionIds, true);
	}

	/**
	 * With recycled false, nothing is moved, but a history entry with action "110" is still
	 * written for every id and the response stays -1. With recycled true, the loop stops at the
	 * first failed move. Sessions moved before it stay in the recycle bin folder.
	 */
	public static String recycleExploratorySessionsOptionally(HttpSession session, String exploratorySessionIds, boolean recycled)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIntegerList("exploratorySessionIds", exploratorySessionIdsVector);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 786);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		int recycleExploratorySessionsResponse = -1;
		// One timestamp is taken for the whole batch, so every history entry carries the same
		// date.
		Calendar date = CCalendarUtils.getTimezonedInstance();
		for(int j = 0; j < exploratorySessionIdsVector.size(); j++)
		{
			int id = Integer.parseInt((String)exploratorySessionIdsVector.get(j));
			if(recycled)
			{
				recycleExploratorySessionsResponse = ServiceLocator.getThreadUtils().moveExploratorySessionToFolder("" + id, "" + AppContext.intSettingF);
				if(recycleExploratorySessionsResponse < 0)
					return ApiResponses.result(recycleExploratorySessionsResponse);
			}
			ServiceLocator.getAttachmentManager().insertChange("35", "" + id, CCalendarUtils.calendarToString(date), "" + session.getAttribute("user_id"), "110", "");
		}
		return ApiResponses.result(recycleExploratorySessionsResponse);
	}

	public static String deleteExploratorySessions(HttpSession session, String exploratorySessionIds)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIntegerList("exploratorySessionIds", exploratorySessionIdsVector);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 786);
		if(response != null)
			return response;
		CLocalization localization	= (CLocalization) session.getAttribute("localization");
		Vector ids = exploratorySessionIdsVector;
		int deleteExploratorySessionsResponse = ServiceLocator.getSqlDeleteQueries().deleteExploratorySessions(ids);
		// A result of zero still counts as success here and gets history entries. This differs
		// from the "> 0" tests used elsewhere in this class.
		if(deleteExploratorySessionsResponse >= 0)
		{
			Calendar date = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChangesWithInfos("35", exploratorySessionIdsVector, new Vector<String>(), CCalendarUtils.calendarToString(date), "" + session.getAttribute("user_id"), "110");
		}
		return ApiResponses.result(deleteExploratorySessionsResponse);
	}

	public static String moveExploratorySessions(HttpSession session, String exploratorySessionIds, String destParentFolderId)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		String response = ApiResponses.checkIntegerList("exploratorySessionIds", exploratorySessionIdsVector);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 785);
		if(response != null)
			return response;
		int moveExploratorySessionsResponse = -1;
		// Moves stop at the first failure. Sessions moved before it stay in the destination folder
		// with their history entries written.
		for(int j = 0; j < exploratorySessionIdsVector.size(); j++)
		{
			int id = Integer.parseInt((String)exploratorySessionIdsVector.get(j));
			moveExploratorySessionsResponse = ServiceLocator.getThreadUtils().moveExploratorySessionToFolder("" + id, destParentFolderId);
			if(moveExploratorySessionsResponse < 0)
				return ApiResponses.result(moveExploratorySessionsResponse);
			Calendar date = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("35", "" + id, CCalendarUtils.calendarToString(date), "" + session.getAttribute("user_id"), "90", ExportScope.describeItem((short) 3, destParentFolderId));
		}
		return ApiResponses.result(moveExploratorySessionsResponse);
	}

	public static String copyExploratorySessions(HttpSession session, String exploratorySessionIds, String exploratorySessionNames, String parentFolderId)
	{
		Vector exploratorySessionIdsVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionIds, ",");
		Vector exploratorySessionNamesVector = CConversionUtils.delimitedStringToStringVector(exploratorySessionNames, ",", true);
		String response = ApiResponses.checkIdsAndNames("exploratorySession", exploratorySessionIdsVector, exploratorySessionNamesVector);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(response != null)
			return response;
		response = ApiResponses.checkRight(session, 785);
		if(response != null)
			return response;
		int currentId;
		String currentName;
		int copyExploratorySessionsResponse;
		Vector<Integer> insertedIds = new Vector<Integer>();
		// Ids and names are paired by index. Copying stops at the first failure, and the ids of
		// copies already made are not returned in that case.
		for(int j = 0; j < exploratorySessionIdsVector.size(); j++)
		{
			currentId = Integer.parseInt((String) exploratorySessionIdsVector.get(j));
			currentName = (String) exploratorySessionNamesVector.get(j);
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ", "copying exploratorySession " + currentId + " " + currentName + "...");
			copyExploratorySessionsResponse = ItemCopier.copyExploration(session, (short) 35, currentId, currentName, (short) 3, Integer.parseInt(parentFolderId), true, true);
			if(copyExploratorySessionsResponse > 0)
				insertedIds.add(copyExploratorySessionsResponse);
			else
				return ApiResponses.result(copyExploratorySessionsResponse);
		}
		return ApiResponses.formatIdList(insertedIds);
	}

	public static String createSchedule(HttpSession httpsession, HttpServletRequest httpservletrequest, String campaignId, String sutId, String parentFailedRule, String parentUnknownRule, String monitoringAgentId, String monitoringConfigurationId, String pick)
	{
		String response = ApiResponses.checkRight(httpsession, 750);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("campaignId", campaignId);
		if(response != null)
			return response;
		response = ApiResponses.checkIdParameter("sutId", sutId);
		if(response != null)
			return response;
		response = checkSutNotInRecycleBinWithError(httpsession, sutId, "error.content.Schedule_sut_in_recycle_bin");
		if(response != null)
			return response;
		// Absent optional parameters fall back to defaults: parentFailedRule "3",
		// parentUnknownRule "1", pick "0", and the literal string "NULL" for both monitoring ids.
		if(parentFailedRule != null)
		{
			response = ApiResponses.checkIdParameter("parentFailedRule", parentFailedRule);
			if(response != null)
				return response;
		}
		else
		{
			parentFailedRule = "3";
		}
		if(parentUnknownRule != null)
		{
			response = ApiResponses.checkIdParameter("parentUnknownRule", parentUnknownRule);
			if(response != null)
				return response;
		}
		else
		{
			parentUnknownRule = "1";
		}
		if(monitoringAgentId != null)
		{
			response = ApiResponses.checkIdParameter("monitoringAgentId", monitoringAgentId);
			if(response != null)
				return response;
		}
		else
		{
			monitoringAgentId = "NULL";
		}
		if(monitoringConfigurationId != null)
		{
			response = ApiResponses.checkIdParameter("monitoringConfigurationId", monitoringConfigurationId);
			if(response != null)
				return response;
		}
		else
		{
			monitoringConfigurationId = "NULL";
		}
		if(pick != null)
		{
			response = ApiResponses.checkIdParameter("pick", pick);
			if(response != null)
				return response;
		}
		else
		{
			pick = "0";
		}
		// The request body supplies the name at position 0, an optional description at 1 and the
		// start date at 10.
		String namesAndValues = ApiResponses.readBody(httpservletrequest);
		String name = ApiResponses.getFieldValue(namesAndValues, 0);
		String description = ApiResponses.getOptionalValue(namesAndValues, 1);
		String startDate = ApiResponses.getFieldValue(namesAndValues, 10);
		String recurrenceNum		= ApiResponses.getFieldValue(namesAndValues, 11);
		String recurrenceUnit		= ApiResponses.getFieldValue(namesAndValues, 12);
		// The date passed to insertSchedule after the description is the next occurrence computed
		// from the recurrence at positions 11 and 12, not the current time. The history entry
		// below uses the current time.
		Calendar creationDate = CCalendarUtils.computeNextOccurence(recurrenceNum, recurrenceUnit);
		String creationDateString	= CCalendarUtils.calendarToString(creationDate);
		int createScheduleResponse = ServiceLocator.getAttachmentManager().insertSchedule(name, description, creationDateString, campaignId, (String) httpsession.getAttribute("user_id"), startDate, recurrenceNum, recurrenceUnit, sutId, parentFailedRule, parentUnknownRule, monitoringAgentId, monitoringConfigurationId, pick);
		if(createScheduleResponse > 0)
		{
			Calendar date				= CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("25", createScheduleResponse+"", CCalendarUtils.calendarToString(date), httpsession.getAttribute("user_id")+"", "1", ExportScope.describeItem((short) 25, createScheduleResponse)+" "+name);
		}
		else
		{
			return  ApiResponses.errorWithCode(createScheduleResponse, "Couldn't create the schedule");
		}
		return "{\"result\":\"success\",\"id\":"+createScheduleResponse+",\"campaignId\":"+campaignId+"}";
	}

/**
 * This is an API (aka Proxy to SQL calls).
 */
    /* SQL methods */


    // mode = 1,2,3,4
    public static String mergeCampaignSessions(HttpSession session, HttpServletRequest request, String sessionIds, String destParentFolderId, String mergeType) {
        // Merges the given sessions into one new session and answers {"result":"success","id":N}.
        // N is the value mergeSessions returns: the new session id, or -1 on failure. Sessions
        // from several campaigns need a destination folder, where a new campaign is created.
        // Sessions that all belong to one campaign get the new session inside that campaign.
        String strReturn = ApiResponses.checkRight(session, 720);
        if (strReturn != null) {
            return strReturn;
        }

        Vector vecSessionIds = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        strReturn = ApiResponses.checkIntegerList("sessionIds", vecSessionIds);
        if (strReturn != null) {
            return strReturn;
        }
        strReturn = ApiResponses.checkShort("mergeType", mergeType);
        if (strReturn != null) {
            return strReturn;
        }

        // Concatenation turns a missing attribute into the text "null" rather than failing.
        String strUserId = "" + session.getAttribute("user_id");
        CLocalization localization = (CLocalization) session.getAttribute("localization");

        Vector vecCampaignIds = CConversionUtils.xmlListToIntegerVector(ServiceLocator.getSelectEngine().getCampaignIdsOfSessions(vecSessionIds), "id");

        int mergedCampaignId = -1;
        int parentFolderId = -1;
        int campaignId = -1;

        // When no campaign is found, neither branch runs and the answer still reports success with
        // id -1.
        if (vecCampaignIds.size() > 1) {
            strReturn = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
            if (strReturn != null) {
                return strReturn;
            }

            parentFolderId = Integer.parseInt(destParentFolderId);
            campaignId = -1;
            mergedCampaignId = mergeSessions(parentFolderId, campaignId, vecSessionIds, vecCampaignIds, Short.parseShort(mergeType), strUserId, localization);
        } else if (vecCampaignIds.size() == 1) {
            campaignId = ((Integer) vecCampaignIds.get(0)).intValue();
            parentFolderId = -1;
            mergedCampaignId = mergeSessions(parentFolderId, campaignId, vecSessionIds, vecCampaignIds, Short.parseShort(mergeType), strUserId, localization);
        }

        StringBuffer strbReturn = new StringBuffer();
        strbReturn.append('{');
        strbReturn.append("\"result\"").append(':').append("\"success\"").append(',');
        strbReturn.append("\"id\"").append(':').append(mergedCampaignId);
        strbReturn.append('}');

        return strbReturn.toString();
    }

    // Returns the merged session id, or -1 on any failure. Rows inserted before a failure are left
    // in place. The caller passes either a positive folder with campaign -1, which creates a new
    // campaign there, or folder -1 with an existing campaign id. mergeType 1 keeps everything; 2
    // keeps the latest executed status, 3 the best and 4 the worst.
    private static int mergeSessions(int mergedCampaignIdParentFolder, int mergedCampaignId, Vector vecSessionIds, Vector vecCampaignIds, short mergeType, String strUserId, CLocalization localization) {
        int sutId = -1;
        if (mergedCampaignIdParentFolder > 0 && mergedCampaignId < 0 && vecCampaignIds.size() > 1) {
            // OK
        } else if (mergedCampaignIdParentFolder < 0 && mergedCampaignId > 0 && vecCampaignIds.size() == 1) {
            // OK
        } else {
            // ERROR
        }

        Vector vecSutIdsFromSessions = new Vector();
        // Distinct SUT ids are kept in order of first appearance. Only the first is used, so
        // sessions run on other SUTs are merged under it.
        for (int i = 0; i < vecSessionIds.size(); i++) {
            int sutIdFromSession = Integer.parseInt(ServiceLocator.getSelectEngine().getSessionSutId((String) vecSessionIds.get(i)));
            if (!vecSutIdsFromSessions.contains(sutIdFromSession)) {
                vecSutIdsFromSessions.add(sutIdFromSession);
            }
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "SUTs identified from all the source sessions: " + vecSutIdsFromSessions);
        // the first SUT found is used for the merged session
        sutId = (Integer) vecSutIdsFromSessions.get(0);
        // A negative SUT id stops the merge before anything is inserted.
        if (sutId < 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "couldn't select a SUT");
            return -1;
        }

        int mergedTestcaseExecutionId = -1;
        // create mergedCampaignId
        if (mergedCampaignId < 0) {
            // The new campaign gets the objects of every source campaign. An id present in several
            // campaigns is added once per campaign.
            Vector objectIds = new Vector();
            for (int i = 0; i < vecCampaignIds.size(); i++) {
                Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getCampaignObjects("" + vecCampaignIds.get(i)));
                NodeList listObjects = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "object/@id");
                for (int j = 0; j < listObjects.getLength(); j++) {
                    objectIds.add(Integer.valueOf(listObjects.item(j).getNodeValue()));
                }
            }
            // Vector.toString gives names like "merged [3, 7]", cut to 128 characters.
            String strCampaignName = CTextUtils.left("merged " + vecCampaignIds, 128);
            if (ServiceLocator.getSelectEngine().countRecords("table_camp", "campaign_name", strCampaignName, "folder_id", "" + mergedCampaignIdParentFolder) > 0) {
                // A name already taken in the destination folder is replaced by one from
                // getUniqueName, based on the first 113 characters.
                String strOffName = CTextUtils.left(strCampaignName, 113);
                strCampaignName = ServiceLocator.getSelectEngine().getUniqueName("table_camp", "campaign_name", "folder_id", strOffName, mergedCampaignIdParentFolder);
            }
            mergedCampaignId = ServiceLocator.getAttachmentManager().insertCampaign(strCampaignName, "" + mergedCampaignIdParentFolder, "Campaign automatically merged from campaigns " + vecCampaignIds, "1");
            if (mergedCampaignId <= 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "couldn't create campaign: " + mergedCampaignId);
                return -1;
            }

            // Only a count of zero or less aborts; a partial insert still goes on.
            int insertedCount = ServiceLocator.getAttachmentManager().insertCampaignTests(objectIds, "" + mergedCampaignId);
            if (insertedCount <= 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "number of inserted rows: " + insertedCount + " - should be " + objectIds.size() + " !!!");
                return -1;
            }
        }

        // The session name is built the same way, such as "merged [12, 15]", cut to 128
        // characters.
        String strCampaignSessionName = CTextUtils.left("merged " + vecSessionIds, 128);

        // create the merged campaign session (needs to be tracked to create the new results)
        int mergedCampaignSessionId = ServiceLocator.getAttachmentManager().insertCampaignSession(strCampaignSessionName, "" + mergedCampaignId, strUserId, "" + sutId, null, "3", "1", "NULL", "NULL", "1");

        if (mergedCampaignSessionId > 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "inserted campaign session id: " + mergedCampaignSessionId);
        } else {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "SQL error: check SQL access to the database !");
            return -1;
        }

        Calendar calMin = null;
        Calendar calMax = null;

        for (int i = 0; i < vecSessionIds.size(); i++) {
            Calendar calStart = CCalendarUtils.stringToCalendar(ServiceLocator.getSelectEngine().getSessionStartDate("" + vecSessionIds.get(i)));
            Calendar calStop = CCalendarUtils.stringToCalendar(ServiceLocator.getSelectEngine().getSessionStopDate("" + vecSessionIds.get(i)));
            // This keeps the earliest start and the latest stop across all sources, skipping null
            // dates. If every date is null, the field keeps the value given at insert. For
            // example, starts 10:00 and 09:00 with stops 11:00 and 12:00 give 09:00 to 12:00.
            if ((calMin == null && calStart != null) || (calMin != null && calStart != null && calStart.before(calMin))) {
                calMin = calStart;
            }
            if ((calMax == null && calStop != null) || (calMax != null && calStop != null && calStop.after(calMax))) {
                calMax = calStop;
            }
        }

        if (calMin != null) {
            ServiceLocator.getThreadUtils().setDate(mergedCampaignSessionId, CCalendarUtils.calendarToString(calMin), "table_sess", "campaign_session_id", "campaign_session_startDate");
        }
        if (calMax != null) {
            ServiceLocator.getThreadUtils().setDate(mergedCampaignSessionId, CCalendarUtils.calendarToString(calMax), "table_sess", "campaign_session_id", "campaign_session_stopDate");
        }

        ServiceLocator.getThreadUtils().setCampaignSessionStatus(mergedCampaignSessionId, (short) 4);

        Vector vecObjectsFromSessions = new Vector(); // must be equal in size to vecSessionIds and each element must itself be a vector of object ids
        Vector vecObjectsSynchronizationFromSessions = new Vector();
        Vector vecObjectsInstanceCountFromSessions = new Vector();

        Vector vecObjectInstancesFromSessions = new Vector();
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionObjects((String) vecSessionIds.get(i)));
            NodeList listObjects = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "object");

            Vector vecObjectIdsFromCurrentSession = new Vector();
            Vector vecObjectsSynchronizationInCurrentSession = new Vector();
            Vector vecObjectsInstanceCountInCurrentSession = new Vector();

            // The three per-session vectors are parallel: index j in each describes the same
            // object. A missing id, synchronization or nbInstances attribute throws.
            for (int j = 0; j < listObjects.getLength(); j++) {
                Node nodeTemp = listObjects.item(j);
                int objectId = Integer.parseInt(nodeTemp.getAttributes().getNamedItem("id").getNodeValue());
                short objectSynch = Short.parseShort(nodeTemp.getAttributes().getNamedItem("synchronization").getNodeValue());
                int objectInstanceCount = Integer.parseInt(nodeTemp.getAttributes().getNamedItem("nbInstances").getNodeValue());
                vecObjectIdsFromCurrentSession.add(objectId);
                vecObjectsSynchronizationInCurrentSession.add(objectSynch);
                vecObjectsInstanceCountInCurrentSession.add(objectInstanceCount);
            }

            vecObjectsFromSessions.add(vecObjectIdsFromCurrentSession);
            vecObjectsInstanceCountFromSessions.add(vecObjectsInstanceCountInCurrentSession);
            vecObjectsSynchronizationFromSessions.add(vecObjectsSynchronizationInCurrentSession);
        }

        // vecObjectInstancesFromSessions.get(i).get(j) holds the instance ids of object j of
        // session i, parallel to vecObjectsFromSessions.
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Vector vecObjectInstancesFromCurrentSession = new Vector();
            for (int j = 0; j < ((Vector) vecObjectsFromSessions.get(i)).size(); j++) {
                int objectId = ((Integer) ((Vector) vecObjectsFromSessions.get(i)).get(j)).intValue();
                Document docInstances = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionObjectInstances((String) vecSessionIds.get(i), "" + objectId));
                NodeList listInstances = CXmlDocumentFactory.getNodeObjListFromXPath(docInstances.getFirstChild(), "instance");
                Vector vecInstancesFromCurrentObject = new Vector();
                for (int k = 0; k < listInstances.getLength(); k++) {
                    Node nodeTempInstance = listInstances.item(k);
                    int instanceId = Integer.parseInt(nodeTempInstance.getAttributes().getNamedItem("id").getNodeValue());
                    vecInstancesFromCurrentObject.add(instanceId);
                }
                vecObjectInstancesFromCurrentSession.add(vecInstancesFromCurrentObject);
            }
            vecObjectInstancesFromSessions.add(vecObjectInstancesFromCurrentSession);
        }

        /* merge vecObjectsFromSessions and vecObjectInstancesFromSessions */
        Hashtable mapCurrentIdsToMergedIds = new Hashtable();
        Hashtable mapCurrentNamesToMergedNames = new Hashtable();
        Hashtable mapCurrentInstanceNamesToMergedInstanceNames = new Hashtable();
        Hashtable mapCurrentInstanceIdsToMergedInstanceIds = new Hashtable();
        
        // Any value other than 1 to 4 returns -1 here, after the merged session has already been
        // inserted, dated and given a status.
        switch (mergeType) {
            case 1: // keep everything
                if (!GenerateTestsRunnable.copyObjectsAndInstances(vecSessionIds, mergedCampaignSessionId, vecObjectsFromSessions, vecObjectsSynchronizationFromSessions, vecObjectsInstanceCountFromSessions, vecObjectInstancesFromSessions, mapCurrentIdsToMergedIds, mapCurrentNamesToMergedNames, mapCurrentInstanceNamesToMergedInstanceNames, mapCurrentInstanceIdsToMergedInstanceIds)) {
                    return -1;
                }
                break;
            case 2: // single status
            case 3: // best status
            case 4: // worst status
                if (!GenerateTestsRunnable.mergeObjectsAndInstances(vecSessionIds, mergedCampaignSessionId, vecObjectsFromSessions, vecObjectsSynchronizationFromSessions, vecObjectsInstanceCountFromSessions, vecObjectInstancesFromSessions, mapCurrentIdsToMergedIds, mapCurrentNamesToMergedNames, mapCurrentInstanceNamesToMergedInstanceNames, mapCurrentInstanceIdsToMergedInstanceIds, true)) {
                    return -1;
                }
                break;
            default:
                return -1;
        }

        Hashtable mapMergedCategoryIdsToConfigIds = new Hashtable();
        boolean bTmpConflict = false;
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionConfigurations((String) vecSessionIds.get(i)));
            NodeList listConfigurations = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "configuration");
            for (int j = 0; j < listConfigurations.getLength(); j++) {
                Node nodeTempConfig = listConfigurations.item(j);
                int categoryId = Integer.parseInt(nodeTempConfig.getAttributes().getNamedItem("categoryId").getNodeValue());
                int tmpConfigId = Integer.parseInt(nodeTempConfig.getAttributes().getNamedItem("id").getNodeValue());
                // The first session that sets a category decides its configuration. A later
                // different one is only reported on stderr and does not change the map.
                if (mapMergedCategoryIdsToConfigIds.get(categoryId) != null) {
                    if (((Integer) mapMergedCategoryIdsToConfigIds.get(categoryId)).intValue() != tmpConfigId) {
                        System.err.println("Conflict: for category " + categoryId + " different configurations were used in different sessions (i.e. " + mapMergedCategoryIdsToConfigIds.get(categoryId) + " vs " + tmpConfigId + ")");
                        bTmpConflict = true;
                    }
                } else {
                    mapMergedCategoryIdsToConfigIds.put(categoryId, tmpConfigId);
                }
            }
        }

        int insertedCount = ServiceLocator.getAttachmentManager().insertConfigurations(mapMergedCategoryIdsToConfigIds, "" + mergedCampaignSessionId);
        // Exactly one row per category must be inserted; with no configurations the expected count
        // is 0.
        if (insertedCount == mapMergedCategoryIdsToConfigIds.size()) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "category configurations: " + mapMergedCategoryIdsToConfigIds);
        } else {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "number of inserted configurations: " + insertedCount + " - should be " + mapMergedCategoryIdsToConfigIds.size() + " !!!");
            return -1;
        }

        Vector ccemails = new Vector();
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionCcUsers((String) vecSessionIds.get(i)));
            NodeList listUsers = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "user");
            for (int j = 0; j < listUsers.getLength(); j++) {
                Node nodeTempUser = listUsers.item(j);
                int userId = Integer.parseInt(nodeTempUser.getAttributes().getNamedItem("id").getNodeValue());
                // Users are deduplicated across sessions in order of first appearance. The insert
                // is skipped when none are found; otherwise its count must match exactly.
                if (!ccemails.contains(userId)) {
                    ccemails.add(userId);
                }
            }
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", ccemails.size() + " cc emails to insert");
        if (ccemails.size() > 0) {
            insertedCount = ServiceLocator.getAttachmentManager().insertCcEmailsToCampaignSession(ccemails, "" + mergedCampaignSessionId);
            if (insertedCount == ccemails.size()) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "ccemails affected: " + ccemails);
            } else {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "SQL error: check SQL access to the database !");
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "number of inserted cc emails: " + insertedCount + " - should be " + ccemails.size() + " !!!");
                return -1;
            }
        }

        Hashtable mapAllStatusesFromSessions = new Hashtable();
        Hashtable mapAllTimestampsFromSessions = new Hashtable();
        Hashtable mapAllNewTCExecIdsFromSessions = new Hashtable();
        
        for (int i = 0; i < vecSessionIds.size(); i++) {
            Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionTestcaseResults((String) vecSessionIds.get(i)));
            NodeList listTestcaseResults = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "testcase");
            for (int j = 0; j < listTestcaseResults.getLength(); j++) {
                Node nodeTempTestcaseResult = listTestcaseResults.item(j);
                int testcaseId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("id").getNodeValue());
                short statusCode = Short.parseShort(nodeTempTestcaseResult.getAttributes().getNamedItem("status").getNodeValue());
                // Each stored result gets this timestamp minus 1000, so 5000 is written as 4000.
                // The status and timestamp maps keep the unshifted value.
                long statusTimestamp = Long.parseLong(nodeTempTestcaseResult.getAttributes().getNamedItem("timestamp").getNodeValue());
                // The result text is the first child of the testcase element, and an element with
                // no child node throws here.
                String strTestcaseResultText = nodeTempTestcaseResult.getFirstChild().getNodeValue();
                int testcaseExecutionId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("testcaseExecutionId").getNodeValue());
                CReturnStatus oCurrentRS = new CReturnStatus(statusCode, MessageText.fromText(strTestcaseResultText));
                
                // Statuses and timestamps are grouped by "mergedTestId_newInstanceId" and then by
                // testcase id. mapAllNewTCExecIdsFromSessions is keyed by
                // "testcaseId_newInstanceId" instead.
                int mergedTestId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("testId").getNodeValue());

                int oldInstanceId = Integer.parseInt(nodeTempTestcaseResult.getAttributes().getNamedItem("instanceId").getNodeValue());
                // Every instance id a source result refers to must be in the map filled by the
                // copy or merge step. For a missing one, get returns null and intValue throws.
                int newInstanceId = ((Integer) mapCurrentInstanceIdsToMergedInstanceIds.get(oldInstanceId)).intValue();
                
                // let's see if the testcase status is better or worse, if the statusCode exists... if not, just create the status/testcasestatus
                int out = -1;
                // Modes 2 to 4 keep one result per testcase and merged instance, choosing between
                // the stored one and the current one.
                if (mergeType != 1) {
                    Document docResults = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseResult("" + mergedCampaignSessionId, "" + testcaseId, "" + newInstanceId));
                    Node nodeTestcaseFromDB = (Node) docResults.getFirstChild();
                    try {
                        short resultStatusCode = Short.parseShort(CXmlDocumentFactory.getNodeStringValueFromXPath(nodeTestcaseFromDB, "//testcase/@status"));
                        long resultTimestamp = Long.parseLong(CXmlDocumentFactory.getNodeStringValueFromXPath(nodeTestcaseFromDB, "//testcase/@timestamp"));

                        switch (mergeType) {
                            case 2: // single status -> take the latest if status is not a notExecuted

                                // Ties go to the session read later, and a stored status of 0 is
                                // always replaced. A current status of 0 never replaces anything.
                                if (statusTimestamp >= resultTimestamp || resultStatusCode == 0) {
                                    // current one is more up to date, or the stored one was not executed
                                    if (statusCode != 0) {
                                        // update result
                                        ServiceLocator.getAttachmentManager().recordTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                                        // The execution id was recorded when this testcase and
                                        // instance were first inserted in the catch below, and the
                                        // new result reuses it. Clearing before adding keeps
                                        // exactly one status and one timestamp per testcase, which
                                        // the test status step further down relies on.
                                        mergedTestcaseExecutionId = ((Integer) mapAllNewTCExecIdsFromSessions.get(testcaseId+"_"+newInstanceId)).intValue();
                                        out = mergedTestcaseExecutionId;
                                        GenerateTestsRunnable.clearStatuses(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                        GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                                        GenerateTestsRunnable.clearTimestamps(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                        GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                                        GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, true);
                                    }
                                }
                                break;
                            case 3: // best status
                                if (CUtils.isTestcaseStatusBetter(resultStatusCode, statusCode, resultTimestamp, statusTimestamp)) {
                                    // update result
                                    ServiceLocator.getAttachmentManager().recordTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                                    mergedTestcaseExecutionId = ((Integer) mapAllNewTCExecIdsFromSessions.get(testcaseId+"_"+newInstanceId)).intValue();
                                    out = mergedTestcaseExecutionId;
                                    GenerateTestsRunnable.clearStatuses(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                                    GenerateTestsRunnable.clearTimestamps(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                                    GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, true);
                                }
                                break;
                            case 4: // worst status
                                if (CUtils.isTestcaseStatusWorst(resultStatusCode, statusCode, resultTimestamp, statusTimestamp)) {
                                    // update result
                                    ServiceLocator.getAttachmentManager().recordTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                                    mergedTestcaseExecutionId = ((Integer) mapAllNewTCExecIdsFromSessions.get(testcaseId+"_"+newInstanceId)).intValue();
                                    out = mergedTestcaseExecutionId;
                                    GenerateTestsRunnable.clearStatuses(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                                    GenerateTestsRunnable.clearTimestamps(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId);
                                    GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                                    GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, true);
                                }
                                break;
                            default:
                                System.err.println("SEVERE: error in merge!");
                                return -1;
                        }
                    } catch (Exception e) {
                        // This catch is also the normal path for the first result of a testcase
                        // and merged instance. With no stored result yet, parsing the looked-up
                        // status fails and control lands here. The result is inserted and its
                        // execution id is recorded under "testcaseId_newInstanceId" so later
                        // sessions can overwrite it. Any other exception inside the try also leads
                        // here and inserts a further result.
                        out = ServiceLocator.getAttachmentManager().recordTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                        mergedTestcaseExecutionId = out;
                        //insert new status
                        GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                        GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                        mapAllNewTCExecIdsFromSessions.put(testcaseId+"_"+newInstanceId, mergedTestcaseExecutionId);
                        GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, false);
                    }
                } else { // keep all
                    out = ServiceLocator.getAttachmentManager().recordTestcaseResult(mergedCampaignSessionId, testcaseId, newInstanceId, oCurrentRS, statusTimestamp - 1000, strUserId);
                    mergedTestcaseExecutionId = out;
                    GenerateTestsRunnable.addStatus(mapAllStatusesFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusCode);
                    GenerateTestsRunnable.addTimestamp(mapAllTimestampsFromSessions, mergedTestId+"_"+newInstanceId, ""+testcaseId, statusTimestamp);
                    GenerateTestsRunnable.copyTestcaseExecution(testcaseExecutionId, mergedTestcaseExecutionId, false);
                }
                
                // out stays -1 when the stored result was kept, so this trace marks no change, not
                // a failure.
                if (out <= 0) {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "mergedTestcaseExecutionId already exists and no change is required");  
                }
            }
        }

        // store the test results
        if (mergeType == 1) {
            // Mode 1 copies every test result as is and links it through the source instance id.
            for (int i = 0; i < vecSessionIds.size(); i++) {
                Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionTestResults((String) vecSessionIds.get(i)));
                NodeList listTestResults = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "test");
                for (int j = 0; j < listTestResults.getLength(); j++) {
                    Node nodeTempTestResult = listTestResults.item(j);
                    int testId = Integer.parseInt(nodeTempTestResult.getAttributes().getNamedItem("id").getNodeValue());
                    short statusCode = Short.parseShort(nodeTempTestResult.getAttributes().getNamedItem("status").getNodeValue());
                    long statusTimestamp = Long.parseLong(nodeTempTestResult.getAttributes().getNamedItem("timestamp").getNodeValue());
                    int oldInstanceId = Integer.parseInt(nodeTempTestResult.getAttributes().getNamedItem("instanceId").getNodeValue());
                    int newInstanceId = ((Integer) mapCurrentInstanceIdsToMergedInstanceIds.get(oldInstanceId)).intValue();

                    int insertedTestResultId = ServiceLocator.getAttachmentManager().recordTestResult(mergedCampaignSessionId, testId, newInstanceId, statusCode, statusTimestamp);
                    if (insertedTestResultId > 0) {
                        GenerateTestsRunnable.linkTestResult("" + testId, "" + oldInstanceId, "" + insertedTestResultId);
                    } else {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "couldn't store the test result in SQL !!!");
                    }
                }
            }
        } else { // compute the status of the test
            Vector vecSimilarInstances = CConversionUtils.hashtableKeysToVector(mapCurrentInstanceIdsToMergedInstanceIds);
            // Every computed test result is stored under this one merged instance id and then
            // linked to all source instance ids. Hashtable order is not specified, so with several
            // merged instances the one taken is not fixed. An empty map throws
            // NoSuchElementException here.
            int mergedSimilarInstanceId = ((Integer) mapCurrentInstanceIdsToMergedInstanceIds.values().iterator().next()).intValue();
            for (Enumeration eTests = mapAllStatusesFromSessions.keys(); eTests.hasMoreElements();) {
                String testForWhichToProcessAllTestcases = (String) eTests.nextElement();

                Vector vecAllStatuses = new Vector();
                long statusTimestamp = 0;
                for (Enumeration eTestcases = ((Hashtable) mapAllStatusesFromSessions.get(testForWhichToProcessAllTestcases)).keys(); eTestcases.hasMoreElements();) {
                    String testcaseId = (String) eTestcases.nextElement();
                    Vector vecStatuses = (Vector) ((Hashtable) mapAllStatusesFromSessions.get(testForWhichToProcessAllTestcases)).get(testcaseId);
                    Vector vecTimestamps = (Vector) ((Hashtable) mapAllTimestampsFromSessions.get(testForWhichToProcessAllTestcases)).get(testcaseId);
                    // Modes 2 to 4 leave one status per testcase. A testcase holding more is only
                    // traced and is left out of the test status.
                    if (vecStatuses.size() > 1 || vecTimestamps.size() > 1) {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "when using one of the merge types, the vector should only contain 1 element");
                    } else {
                        vecAllStatuses.add(Short.parseShort("" + vecStatuses.get(0)));
                        statusTimestamp = Math.max(statusTimestamp, Long.parseLong("" + vecTimestamps.get(0)));
                    }
                }

                // One test status is built from all testcase statuses under the key and dated by
                // the latest of their timestamps. For example, timestamps 4000 and 9000 give 9000.
                short statusCode = CLauncherUtils.testcasesResultsToTestResult(vecAllStatuses.iterator(), AppContext.applicationPropsAlt.isNotExecutableSignificantResultInTestcases());
                // Keys have the form "testId_instanceId", so "12_5" gives test "12".
                String[] tab = testForWhichToProcessAllTestcases.split("_");
                String mergedTestForWhichToProcessAllTestcases = tab[0];
                String tmpOldInstanceId = tab[1];
                int insertedTestResultId = ServiceLocator.getAttachmentManager().recordTestResult(mergedCampaignSessionId, Integer.parseInt(mergedTestForWhichToProcessAllTestcases), mergedSimilarInstanceId, statusCode, statusTimestamp);
                if (insertedTestResultId > 0) {
                    GenerateTestsRunnable.linkTestResultToInstances(mergedTestForWhichToProcessAllTestcases, vecSimilarInstances, "" + insertedTestResultId);
                } else {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "couldn't store the testcase result in SQL !!!");
                }
            }
        }
        return mergedCampaignSessionId;
    }

/**
 * Static request handlers for campaign sessions and schedules. Each returns a response string from
 * ApiResponses. Input is validated and the session's permission checked before any read or write
 * of stored data, except updateSession and updateSchedule, which check the permission first.
 */
    public static String updateSession(HttpSession session, HttpServletRequest servletRequest) {
        // The permission is checked before the request body is read, so an unauthorised call never
        // touches the body or the database.
        String validationError = ApiResponses.checkRight(session, 722);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = -1;
        String returnUrl = "";
        String errorMessage = "";
        String requestBody = ApiResponses.readBody(servletRequest);
        // The session id is field 0 of the body. A negative value is rejected before the current
        // details are looked up.
        int sessionId = ApiResponses.getIntFieldValue(requestBody, 0);
        if (sessionId < 0) {
            return ApiResponses.error("Couldn't retrieve session id");
        }
        // The current details are fetched in the same name/value text form as the request body, so
        // both parse into tables that sameNamesAndValues can compare.
        Hashtable oldSessionDetails = ApiResponses.parseNamesAndValues(getSessionDetails2(session, "" + sessionId, "0"));
        if (oldSessionDetails == null) {
            return ApiResponses.error("Wrong format in old names and values");
        }
        Hashtable newSessionDetails = ApiResponses.parseNamesAndValues(requestBody);
        if (newSessionDetails == null) {
            return ApiResponses.error("Wrong format in new names and values");
        }
        // The update and the history entry run only when the parsed body differs from the current
        // details. An identical body returns success without any write.
        if (!ApiResponses.sameNamesAndValues(oldSessionDetails, newSessionDetails)) {
            // Body fields 1, 6, 7 and 10 are passed as text. Field 8 is read as an int and turned
            // back into a string.
            updateStatus = ServiceLocator.getThreadUtils().updateCampaignSessionDetails("" + sessionId, ApiResponses.getFieldValue(requestBody, 1), ApiResponses.getTextFieldValue(requestBody, 6), ApiResponses.getTextFieldValue(requestBody, 7), ApiResponses.getTextFieldValue(requestBody, 10), "" + ApiResponses.getIntFieldValue(requestBody, 8));
            Calendar updateTimestamp = CCalendarUtils.getTimezonedInstance();
            ServiceLocator.getAttachmentManager().insertChange("9", "" + sessionId, CCalendarUtils.calendarToString(updateTimestamp), "" + session.getAttribute("user_id"), "10", "");
            if (updateStatus < 0) {
                return ApiResponses.errorWithCode(updateStatus, "Couldn't update the session's details");
            }
        }
        return ApiResponses.statusWithDetails(1, "", returnUrl, errorMessage);
    }

    public static String updateSchedule(HttpSession session, HttpServletRequest servletRequest) {
        String validationError = ApiResponses.checkRight(session, 751);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = -1;
        String returnUrl = "";
        String errorMessage = "";
        String requestBody = ApiResponses.readBody(servletRequest);
        // The schedule id is field 0 of the body. A negative value stops the request before any
        // lookup.
        int scheduleId = ApiResponses.getIntFieldValue(requestBody, 0);
        if (scheduleId < 0) {
            return ApiResponses.error("Couldn't retrieve session id");
        }
        Hashtable oldScheduleDetails = ApiResponses.parseNamesAndValues(getScheduleDetails(session, "" + scheduleId, "0"));
        if (oldScheduleDetails == null) {
            return ApiResponses.error("Wrong format in old names and values");
        }
        Hashtable newScheduleDetails = ApiResponses.parseNamesAndValues(requestBody);
        if (newScheduleDetails == null) {
            return ApiResponses.error("Wrong format in new names and values");
        }
        // Only a body that differs from the stored details leads to the update and the history
        // entry. Otherwise success is returned with no write.
        if (!ApiResponses.sameNamesAndValues(oldScheduleDetails, newScheduleDetails)) {
            int updateStatus1 = ServiceLocator.getThreadUtils().updateScheduleDetails("" + scheduleId, ApiResponses.getFieldValue(requestBody, 1), ApiResponses.getTextFieldValue(requestBody, 2));
            if (updateStatus1 < 0) {
                return ApiResponses.errorWithCode(updateStatus1, "Couldn't update the schedule's details");
            }
            Calendar logTimestamp = CCalendarUtils.getTimezonedInstance();
            // The history entry is written only after the schedule update has succeeded.
            ServiceLocator.getAttachmentManager().insertChange("25", "" + scheduleId, CCalendarUtils.calendarToString(logTimestamp), "" + session.getAttribute("user_id"), "10", "");
        }
        return ApiResponses.statusWithDetails(1, "", returnUrl, errorMessage);
    }

    public static String refreshScheduleNextStart(HttpSession session, HttpServletRequest servletRequest, String scheduleId) {
        String nullCheckMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String validationError = ApiResponses.checkRight(session, 753);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = -1;
        String returnUrl = "";
        String errorMessage = "";
        // The comparison baseline comes from getScheduleSummary, not getScheduleDetails as in
        // updateSchedule. The request body must match that summary's names and values to skip the
        // scheduling update.
        Hashtable oldScheduleDetails = ApiResponses.parseNamesAndValues(getScheduleSummary(session, "" + scheduleId, "0"));
        if (oldScheduleDetails == null) {
            return ApiResponses.error("Wrong format in old names and values");
        }
        String requestBody = ApiResponses.readBody(servletRequest);
        Hashtable newScheduleDetails = ApiResponses.parseNamesAndValues(requestBody);
        if (newScheduleDetails == null) {
            return ApiResponses.error("Wrong format in new names and values");
        }
        // These three fields are read before the comparison because fields 11 and 12 are still
        // needed for the next-start computation when nothing changed.
        String param2 = ApiResponses.getFieldValue(requestBody, 10);
        String param3 = ApiResponses.getFieldValue(requestBody, 11);
        String param4 = ApiResponses.getFieldValue(requestBody, 12);
        // The scheduling update is skipped when the body matches the stored summary, but the next
        // start date below is still rewritten.
        if (!ApiResponses.sameNamesAndValues(oldScheduleDetails, newScheduleDetails)) {
            int scheduleUpdateStatus = ServiceLocator.getThreadUtils().updateScheduleConf("" + scheduleId, param2, param3, param4);
            if (scheduleUpdateStatus < 0) {
                return ApiResponses.errorWithCode(scheduleUpdateStatus, "Couldn't update the schedule's scheduling");
            }
        }
        // The next start date is recomputed and written on every call, even when the scheduling
        // fields match the stored ones. It is derived from fields 11 and 12 of the request body,
        // not from the stored schedule.
        Calendar nextOccurenceCalendar = CCalendarUtils.computeNextOccurence(param3, param4);
        String nextOccurenceDate = CCalendarUtils.calendarToString(nextOccurenceCalendar);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp sch conf ]  ", "updating schedule next start date: " + nextOccurenceDate + "...");
        // scheduleId has passed validateId above, so it is parsed here as the schedule row key for the
        // date column update.
        int nextOccurenceUpdateStatus = ServiceLocator.getThreadUtils().setDate(Integer.parseInt(scheduleId), nextOccurenceDate, "table_sch", "schedule_id", "schedule_nextStartDate");
        if (nextOccurenceUpdateStatus < 0) {
            return ApiResponses.errorWithCode(nextOccurenceUpdateStatus, "Couldn't update the next start date");
        }
        return ApiResponses.statusWithDetails(1, "", returnUrl, errorMessage);
    }

    public static String replaceSessionConfigurations(HttpSession session, HttpServletRequest servletRequest, String sessionId, String categoryIds, String configurationIds) {
        // Ids and lists are validated before the permission check. A malformed request is reported
        // as such even for a user who lacks the permission.
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector categoryVector = CConversionUtils.delimitedStringToStringVector(categoryIds, ",");
        // Both lists are validated separately, each under its own name, so the error says which
        // list is malformed.
        String categoryCheckMessage = ApiResponses.checkIntegerList("categoryIds", categoryVector);
        if (categoryCheckMessage != null) {
            return categoryCheckMessage;
        }
        Vector configurationVector = CConversionUtils.delimitedStringToStringVector(configurationIds, ",");
        String configurationCheckMessage = ApiResponses.checkIntegerList("configurationIds", configurationVector);
        if (configurationCheckMessage != null) {
            return configurationCheckMessage;
        }
        String validationError = ApiResponses.checkRight(session, 725);
        if (validationError != null) {
            return validationError;
        }
        // Pairing by position needs equal counts. With "3,7" and "10" the request is rejected
        // before anything is deleted.
        if (categoryVector.size() != configurationVector.size()) {
            return ApiResponses.error("category and configuration numbers are not the same");
        }
        // Categories are paired with configurations by position. For example, categoryIds "3,7"
        // with configurationIds "10,12" gives 3→10 and 7→12. Because the table is keyed by
        // category, a repeated category keeps its last configuration: "3,3" with "10,12" gives
        // only 3→12.
        Hashtable assignmentHashtable = new Hashtable<>();
        for (int index = 0; index < categoryVector.size(); index++) {
            assignmentHashtable.put(Integer.parseInt((String) categoryVector.get(index)), Integer.parseInt((String) configurationVector.get(index)));
        }
        // Existing configurations are cleared first, so the inserted set replaces them rather than
        // adding to them. A failed delete is only logged, and insertion still goes ahead.
        if (ServiceLocator.getSqlDeleteQueries().deleteConfigurationsFromSession(sessionId) < 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Couldn't delete configurations !");
        }
        // The response carries the count returned by the insert call under
        // "insertedConfigurations".
        return ApiResponses.valueResponse(ServiceLocator.getAttachmentManager().insertConfigurations(assignmentHashtable, sessionId), "insertedConfigurations");
    }

    public static String replaceScheduleConfigurations(HttpSession session, HttpServletRequest servletRequest, String scheduleId, String categoryIds, String configurationIds) {
        String nullCheckMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector categoryVector = CConversionUtils.delimitedStringToStringVector(categoryIds, ",");
        String categoryCheckMessage = ApiResponses.checkIntegerList("categoryIds", categoryVector);
        if (categoryCheckMessage != null) {
            return categoryCheckMessage;
        }
        Vector configurationVector = CConversionUtils.delimitedStringToStringVector(configurationIds, ",");
        String configurationCheckMessage = ApiResponses.checkIntegerList("configurationIds", configurationVector);
        if (configurationCheckMessage != null) {
            return configurationCheckMessage;
        }
        String validationError = ApiResponses.checkRight(session, 761);
        if (validationError != null) {
            return validationError;
        }
        if (categoryVector.size() != configurationVector.size()) {
            return ApiResponses.error("category and configuration numbers are not the same");
        }
        // Same positional pairing as in replaceSessionConfigurations. A repeated category keeps
        // its last configuration.
        Hashtable assignmentHashtable = new Hashtable<>();
        for (int index = 0; index < categoryVector.size(); index++) {
            assignmentHashtable.put(Integer.parseInt((String) categoryVector.get(index)), Integer.parseInt((String) configurationVector.get(index)));
        }
        // As for sessions, a failed delete is only logged, and the new set is inserted anyway.
        if (ServiceLocator.getSqlDeleteQueries().deleteConfigurationsFromSchedule(scheduleId) < 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Couldn't delete configurations !");
        }
        return ApiResponses.valueResponse(ServiceLocator.getAttachmentManager().insertScheduleConfigurations(assignmentHashtable, scheduleId), "insertedConfigurations");
    }

    public static String assignSessionOperator(HttpSession session, String sessionId, String operatorId) {
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("operatorId", operatorId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 742);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = ServiceLocator.getThreadUtils().updateCampaignSessionOperator(sessionId, operatorId);
        return ApiResponses.result(updateStatus);
    }

    public static String assignScheduleOperator(HttpSession session, String scheduleId, String operatorId) {
        String nullCheckMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("operatorId", operatorId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 757);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = ServiceLocator.getThreadUtils().updateScheduleOperator(scheduleId, operatorId);
        return ApiResponses.result(updateStatus);
    }

    public static String linkSutToSession(HttpSession session, String sessionId, String sutId) {
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("sutId", sutId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 735);
        if (validationError != null) {
            return validationError;
        }
        // A SUT in the recycle bin cannot be linked to a session. This is checked after the
        // permission check and before any update.
        String sutRecycleCheck = checkSutNotInRecycleBin(session, sutId);
        if (sutRecycleCheck != null) {
            return sutRecycleCheck;
        }
        int updateStatus = ServiceLocator.getThreadUtils().updateCampaignSessionSut(sessionId, sutId);
        return ApiResponses.result(updateStatus);
    }

    public static String linkSutToSchedule(HttpSession session, String scheduleId, String sutId) {
        String nullCheckMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("sutId", sutId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 759);
        if (validationError != null) {
            return validationError;
        }
        // The schedule variant passes its own error key, so the refusal message names schedules
        // rather than sessions.
        String sutRecycleCheck = checkSutNotInRecycleBinWithError(session, sutId, "error.content.Schedule_sut_in_recycle_bin");
        if (sutRecycleCheck != null) {
            return sutRecycleCheck;
        }
        int updateStatus = ServiceLocator.getThreadUtils().updateScheduleSut(scheduleId, sutId);
        return ApiResponses.result(updateStatus);
    }

    public static String changeSessionState(HttpSession session, String sessionId, String state) {
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("state", state);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // The requested state has passed validateId, but the stored state is parsed as returned. A
        // null or non-numeric value makes Short.parseShort throw NumberFormatException before any
        // check or update.
        short previousState = Short.parseShort(ServiceLocator.getSelectEngine().getSessionState(sessionId));
        short requestedState = Short.parseShort(state);
        // The recycle-bin check runs only when moving to state 5, or to state 2 from state 1 or 4.
        // All other transitions skip it. It runs before the transition table, so a refusal leaves
        // the stored state unchanged.
        if (requestedState == 5 || (requestedState == 2 && (previousState == 1 || previousState == 4))) {
            String sessionRecycleCheck = checkSessionRecycled(session, sessionId);
            if (sessionRecycleCheck != null) {
                return sessionRecycleCheck;
            }
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "update the session [CS_" + sessionId + "] state: " + CThreadUtils.stateToString(previousState) + " --> " + CThreadUtils.stateToString(requestedState));
        // Allowed moves are: from 1 to 2, 3, 4 or 5; from 2 to 3 or 4; from 3 to 1, 2 or 4; from 4
        // to 2, 3 or 5; from 5 to 2 or 4. Asking for the current state again (for example 2 to 2)
        // matches no case. So does any stored state outside 1..5. Both fall through to the
        // rejection below, with nothing written.
        int updateStatus = -1;
        // only the listed state transitions are allowed
        switch (previousState) {
            case 1:
                switch (requestedState) {
                    case 2:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 2);
                        return ApiResponses.result(updateStatus);
                    case 3:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 3);
                        return ApiResponses.result(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 4);
                        return ApiResponses.result(updateStatus);
                    case 5:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 5);
                        return ApiResponses.result(updateStatus);
                }
                break;
            case 2:
                switch (requestedState) {
                    case 3:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 3);
                        return ApiResponses.result(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 4);
                        return ApiResponses.result(updateStatus);
                }
                break;
            case 3:
                switch (requestedState) {
                    case 1:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 1);
                        return ApiResponses.result(updateStatus);
                    case 2:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 2);
                        return ApiResponses.result(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 4);
                        return ApiResponses.result(updateStatus);
                }
                break;
            case 4:
                switch (requestedState) {
                    case 2:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 2);
                        return ApiResponses.result(updateStatus);
                    case 3:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 3);
                        return ApiResponses.result(updateStatus);
                    case 5:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 5);
                        return ApiResponses.result(updateStatus);
                }
                break;
            case 5:
                switch (requestedState) {
                    case 2:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 2);
                        return ApiResponses.result(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionStatus(Integer.parseInt(sessionId), (short) 4);
                        return ApiResponses.result(updateStatus);
                }
                break;
        }
        // Reached only when no case returned above, that is, when the transition is not in the
        // table. The database is not touched.
        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ", "Couldn't update session state from " + previousState + " -> " + requestedState);
        return ApiResponses.invalidRequest("Invalid state requested");
    }

    public static String setSessionAgent(HttpSession session, String sessionId, String agentId, String state) {
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("agentId", agentId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        // The state must pass validateShort before Short.parseShort below is reached. This handler
        // is guarded by the same permission as changeSessionState.
        String unsignedShortCheckMessage = ApiResponses.checkShort("state", state);
        if (unsignedShortCheckMessage != null) {
            return unsignedShortCheckMessage;
        }
        String validationError = ApiResponses.checkRight(session, 721);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = ServiceLocator.getThreadUtils().setCampaignSessionAgentStatus(Integer.parseInt(sessionId), agentId, Short.parseShort(state));
        return ApiResponses.result(updateStatus);
    }

    public static String createSut(HttpSession session, String sessionId, String originalSutId, String sutName, String sutVersion) {
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("originalSutId", originalSutId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String nameCheckMessage = ApiResponses.checkNotEmpty("sutName", sutName);
        if (nameCheckMessage != null) {
            return nameCheckMessage;
        }
        String versionCheckMessage = ApiResponses.checkNotEmpty("sutVersion", sutVersion);
        if (versionCheckMessage != null) {
            return versionCheckMessage;
        }
        String validationError = ApiResponses.checkRight(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // The new SUT goes into the folder of the original SUT. The duplicate check matches name,
        // version and that folder together, so the same name and version in another folder does
        // not block creation.
        String targetFolder = ServiceLocator.getSelectEngine().getSutFolderId(originalSutId);
        // The count is taken before any insert. A positive count refuses the request and creates
        // nothing.
        int existingSutCount = ServiceLocator.getSelectEngine().countSutRows("table_sut", "sut_name", sutName, "sut_version", sutVersion, "folder_id", targetFolder);
        if (existingSutCount > 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "SUT " + sutName + "/" + sutVersion + "already exists...");
            return ApiResponses.error("SUT already exists!");
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "creating SUT " + sutName + "/" + sutVersion + "...");
        // Each step needs the id produced by the one before: the SUT and its version must exist
        // before they can be linked. Only then is the new SUT attached to the session.
        int newSutId = ServiceLocator.getAttachmentManager().insertSut(targetFolder, sutName);
        int newVersionId = ServiceLocator.getAttachmentManager().insertSutContent("" + newSutId, sutVersion, "", "", "", "", "", "1", "0");
        ServiceLocator.getAttachmentManager().linkSut("" + newVersionId, "10");
        ServiceLocator.getThreadUtils().setCampaignSessionSut(sessionId, "" + newSutId);
        return ApiResponses.intResponse(newSutId);
    }

    public static String startSession(HttpSession session, String sessionId) {
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String validationError = ApiResponses.checkRight(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // A start date counts as set only when its trimmed text is longer than 15 characters. A
        // null, blank or shorter value is overwritten with the current time. Once set, repeated
        // starts return OK and keep the first date.
        String startDate = ServiceLocator.getSelectEngine().getSessionStartDate(sessionId);
        // a start date is already set
        if (startDate != null && startDate.trim().length() > 15) {
            return ApiResponses.successResponse();
        }
        String nowDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
        // The start date is written to the session row identified by sessionId, using the timezoned
        // current time in the project's calendar string format.
        int updateStatus = ServiceLocator.getThreadUtils().setDate(Integer.parseInt(sessionId), nowDate, "table_sess", "campaign_session_id", "campaign_session_startDate");
        return ApiResponses.result(updateStatus);
    }

    public static String stopSession(HttpSession session, String sessionId) {
        String nullCheckMessage = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String validationError = ApiResponses.checkRight(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // Unlike startSession, this always writes the current time, so the last stop call wins.
        String nowDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
        int updateStatus = ServiceLocator.getThreadUtils().setDate(Integer.parseInt(sessionId), nowDate, "table_sess", "campaign_session_id", "campaign_session_stopDate");
        return ApiResponses.result(updateStatus);
    }

    public static String addSessionFollowers(HttpSession session, String sessionIds, String followerIds) {
        Vector sessionIdVector = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        // Both lists must pass validation before the permission check and before any insert.
        String nullCheckMessage = ApiResponses.checkIntegerList("sessionIds", sessionIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector userIdVector = CConversionUtils.delimitedStringToStringVector(followerIds, ",");
        String nullCheckMessage1 = ApiResponses.checkIntegerList("followerIds", userIdVector);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 733);
        if (validationError != null) {
            return validationError;
        }
        boolean hasError = false;
        // Every session receives the whole follower list. A failure on one session does not stop
        // the remaining sessions, but it turns the overall response into a failure.
        for (String sessionId : (Vector<String>) sessionIdVector) {
            int updateStatus = ServiceLocator.getAttachmentManager().insertCcEmailsToCampaignSession(CConversionUtils.vectorStringToVectorInt(userIdVector), sessionId);
            if (updateStatus < 0) {
                hasError = true;
            }
        }
        if (hasError) {
            return ApiResponses.genericErrorResponse();
        }
        return ApiResponses.successResponse();
    }

    public static String addSessionFollower(HttpSession session, String sessionIds, String followerId) {
        Vector sessionIdVector = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        String nullCheckMessage = ApiResponses.checkIntegerList("sessionIds", sessionIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("followerId", followerId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 733);
        if (validationError != null) {
            return validationError;
        }
        // A one-element vector is built so that the single follower goes through the same
        // list-based insert call.
        Vector userIdVector = new Vector<>();
        // The follower id is passed as an Integer, matching the integer vector that
        // addSessionFollowers builds.
        userIdVector.add(Integer.parseInt(followerId));
        boolean hasError = false;
        for (String sessionId : (Vector<String>) sessionIdVector) {
            ServiceLocator.getAttachmentManager().insertCcEmailsToCampaignSession(userIdVector, sessionId);
        }
        if (hasError) {
            return ApiResponses.genericErrorResponse();
        }
        return ApiResponses.successResponse();
    }

    public static String removeSessionFollower(HttpSession session, String sessionIds, String followerId) {
        Vector sessionIdVector = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        String nullCheckMessage = ApiResponses.checkIntegerList("sessionIds", sessionIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("followerId", followerId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 733);
        if (validationError != null) {
            return validationError;
        }
        Vector userIdVector = new Vector<>();
        // For removal, the follower id is passed as the original String, not converted to an
        // Integer as in the add methods.
        userIdVector.add(followerId);
        boolean hasError = false;
        for (String sessionId : (Vector<String>) sessionIdVector) {
            ServiceLocator.getSqlDeleteQueries().deleteCcEmailUsersOfSession(userIdVector, sessionId);
        }
        if (hasError) {
            return ApiResponses.genericErrorResponse();
        }
        return ApiResponses.successResponse();
    }

    public static String addScheduleFollowers(HttpSession session, String scheduleIds, String followerIds) {
        Vector scheduleIdVector = CConversionUtils.delimitedStringToStringVector(scheduleIds, ",");
        String nullCheckMessage = ApiResponses.checkIntegerList("scheduleIds", scheduleIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector userIdVector = CConversionUtils.delimitedStringToStringVector(followerIds, ",");
        String nullCheckMessage1 = ApiResponses.checkIntegerList("followerIds", userIdVector);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 763);
        if (validationError != null) {
            return validationError;
        }
        boolean hasError = false;
        // Every schedule receives the whole follower list. A failure on one schedule does not stop
        // the others, but the response reports failure.
        for (String scheduleId : (Vector<String>) scheduleIdVector) {
            int updateStatus = ServiceLocator.getAttachmentManager().insertCcEmailsToSchedule(CConversionUtils.vectorStringToVectorInt(userIdVector), scheduleId);
            if (updateStatus < 0) {
                hasError = true;
            }
        }
        if (hasError) {
            return ApiResponses.genericErrorResponse();
        }
        return ApiResponses.successResponse();
    }

    public static String addScheduleFollower(HttpSession session, String scheduleIds, String followerId) {
        Vector scheduleIdVector = CConversionUtils.delimitedStringToStringVector(scheduleIds, ",");
        String nullCheckMessage = ApiResponses.checkIntegerList("scheduleIds", scheduleIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("followerId", followerId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 763);
        if (validationError != null) {
            return validationError;
        }
        Vector userIdVector = new Vector<>();
        // Same as addSessionFollower: the single follower id is wrapped as an Integer in a
        // one-element vector.
        userIdVector.add(Integer.parseInt(followerId));
        boolean hasError = false;
        for (String scheduleId : (Vector<String>) scheduleIdVector) {
            ServiceLocator.getAttachmentManager().insertCcEmailsToSchedule(userIdVector, scheduleId);
        }
        if (hasError) {
            return ApiResponses.genericErrorResponse();
        }
        return ApiResponses.successResponse();
    }

    public static String removeScheduleFollower(HttpSession session, String scheduleIds, String followerId) {
        Vector scheduleIdVector = CConversionUtils.delimitedStringToStringVector(scheduleIds, ",");
        String nullCheckMessage = ApiResponses.checkIntegerList("scheduleIds", scheduleIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.checkIdParameter("followerId", followerId);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkRight(session, 763);
        if (validationError != null) {
            return validationError;
        }
        Vector userIdVector = new Vector<>();
        // As with session followers, removal passes the id as a String.
        userIdVector.add(followerId);
        boolean hasError = false;
        for (String scheduleId : (Vector<String>) scheduleIdVector) {
            ServiceLocator.getSqlDeleteQueries().deleteCcEmailUsersOfSchedule(userIdVector, scheduleId);
        }
        if (hasError) {
            return ApiResponses.genericErrorResponse();
        }
        return ApiResponses.successResponse();
    }

/**
 * Executes API actions on campaign sessions and schedules: agents, monitored servers and test/testcase results.
 */
  /**
   * Updates the agents of a campaign session.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session id 
   * @param agentIds list of agent ids (comma-separated list of ids if this parameter is in the form of a string)
   * @param nbInstances list of numbers of instances of previous agent ids (comma-separated list of numbers if this parameter is in the form of a string)
   * @param synchronizations list of synchronization values (comma-separated list of values if this parameter is in the form of a string)
   * @param pick (optional, defaults to the session's current pick mode)
   */
  public static String updateSessionAgents(HttpSession session, String sessionId, String agentIds, String nbInstances, String synchronizations, String anyAgent) {
    System.out.println("- - - -> sessionId        = " + sessionId);
    System.out.println("- - - -> agentIds         = " + agentIds);
    System.out.println("- - - -> nbInstances      = " + nbInstances);
    System.out.println("- - - -> synchronizations = " + synchronizations);
    System.out.println("- - - -> _pick            = " + anyAgent);
    
    String ret = ApiResponses.checkIdParameter("sessionId", sessionId);
    if (ret != null) return ret;
    
    if (anyAgent != null) {
      ret =  ApiResponses.checkIdParameter("pick", anyAgent);
      if (ret != null) return ret; 
    }
    String _pick    = (anyAgent != null) ? anyAgent    : ServiceLocator.getSelectEngine().getSessionPick(sessionId);
    
    System.out.println("- - - - pick: " + _pick);
    
    // <acl>
    ret = ApiResponses.checkRight(session, 743);
    if (ret != null) return ret;
    // </acl>

    Vector agentIds_v            = new Vector();
    Vector agentIdsNb_v          = null;
    Vector nbSyncronization_v    = null;
    
    Hashtable agentIdNbInstancesHashtable = null;    
    Hashtable agentIdSynchronizationHashtable = null;
    
    
    // agentIds can be null ONLY if autopick=0
    Vector newAgents = new Vector();
    if (!_pick.equals("0")) {   
      agentIds_v  = CConversionUtils.delimitedStringToStringVector(agentIds);      
      ret = ApiResponses.checkIntegerList("agentIds", agentIds_v);
      if (ret != null) return ret;
      
      newAgents = CConversionUtils.delimitedStringToIntegerVector(agentIds);
      System.out.println("- - - - newAgents: " + newAgents);
    }
      
    // insert nbInstances for agents 
    if (nbInstances != null) { 
      agentIdsNb_v     = CConversionUtils.delimitedStringToStringVector(nbInstances);
      
      if (agentIdsNb_v.size() != agentIds_v.size()) 
        return ApiResponses.error("nbInstances param must have the same size as agentIds!");
      
      ret = ApiResponses.checkIntegerList("nbInstances", agentIdsNb_v);
      if (ret != null) return ret;
      
      Vector newNbInstances  = CConversionUtils.delimitedStringToIntegerVector(nbInstances);
      agentIdNbInstancesHashtable = new Hashtable();
      int newAgentsSize = newAgents.size();

      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdNbInstancesHashtable.put((Integer)newAgents.get(i),  // key
                                        (Integer)newNbInstances.get(i));  // value
    }
    System.out.println("- - - - agentIdNbInstancesHashtable: " + agentIdNbInstancesHashtable);
    
    // insert synchronization values for agents 
    if (synchronizations != null) {
      nbSyncronization_v   = 
      CConversionUtils.delimitedStringToStringVector(synchronizations, ",");

      if (nbSyncronization_v.size() != agentIds_v.size()) 
          return ApiResponses.error("nbSyncronization param must have the same size as agentIds!");

      ret = ApiResponses.checkIntegerList("synchronizations", nbSyncronization_v);
      if (ret != null) return ret;

      Vector newSynchronizations = 
      CConversionUtils.delimitedStringToShortVector(synchronizations);

      System.out.println("- - - - newSynchronizations: " + newSynchronizations);      
      
      int newAgentsSize = newAgents.size();
      agentIdSynchronizationHashtable = new Hashtable();
      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdSynchronizationHashtable.put(
            (Integer)newAgents.get(i),  /* key */
            (Short)newSynchronizations.get(i));  /* value */
    }      
    System.out.println("- - - - agentIdSynchronizationHashtable: " + agentIdSynchronizationHashtable);      
    
    String campaignId  = ServiceLocator.getSelectEngine().getCampaignIdOfSession(sessionId);
    System.out.println("- - - - campaignId: " + campaignId);
    
    Vector categories   = new Vector();
    Vector presetResults = new Vector();
    String xmlCategories = ServiceLocator.getSelectEngine().getCampaignCategoriesXml(campaignId);
    System.out.println("- - - - xmlContent: " + xmlCategories);
    NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xmlCategories), "//object");
    for(int i=0; i<nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      int id = Integer.parseInt(node.getAttributes().getNamedItem("id").getNodeValue());
      String label = node.getAttributes().getNamedItem("name").getNodeValue();
      String xmlAgentDescriptor = node.getAttributes().getNamedItem("jarName").getNodeValue();

      categories.add(new AgentDescriptor(id, label, xmlAgentDescriptor));
    }
    System.out.println("- - - - categories: " + categories);
    
    Vector formerAgents = new Vector();
    NodeList nodeList2 = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getSessionAgentsXml(sessionId)), "/list/object");
    for(int i=0; i<nodeList2.getLength(); i++) {
      Node node = nodeList2.item(i);
      int id = Integer.parseInt(node.getAttributes().getNamedItem("id").getNodeValue());
      formerAgents.add(Integer.valueOf(id));
    }

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "***** Former selected agent: " + formerAgents);
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "***** new selected agent   : " + newAgents);
    
    Vector commonAgents  = CUtils.vectorIntersection(formerAgents, newAgents);
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "***** commonAgents         : " + commonAgents);
    
    Vector deletedAgents = CUtils.vectorMinus(formerAgents, newAgents);
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "***** deletedAgents        : " + deletedAgents);
    
    Vector addedAgents   = CUtils.vectorMinus(newAgents, formerAgents); 
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "***** addedAgents          : " + addedAgents);

    // ==> delete deselected Agents
    if (deletedAgents.size() > 0) {    
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "==> deleting agents: " + deletedAgents + " from session " + sessionId + "...");
      int ret_ = ServiceLocator.getAttachmentManager().deleteCampaignSessionAgents(sessionId, deletedAgents, false);

      if (ret_ < 0) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "    deletion FAILED!");
        return ApiResponses.error("Error deleting agents from session!");
      }
      else 
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "    deletion succeeded");
    }
    
    // ==> add newly selected Agents
    if (addedAgents.size() > 0) {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "==> adding agents: " + addedAgents + " to session " + sessionId + "...");
      Hashtable agentIdNbInstancesHashtable_ = new Hashtable();
      Hashtable agentIdSynchronizationHashtable_ = new Hashtable();      
      for(Iterator iter = addedAgents.iterator(); iter.hasNext();) {
        Integer agentId = (Integer)iter.next();
        agentIdNbInstancesHashtable_.put(agentId, agentIdNbInstancesHashtable != null ? (Integer)agentIdNbInstancesHashtable.get(agentId) : 1);
        agentIdSynchronizationHashtable_.put(agentId, agentIdSynchronizationHashtable != null ? (Short)agentIdSynchronizationHashtable.get(agentId) : (short) 0);
      }
      
      // insert the default agent if none
      if (commonAgents.size() == 0 && agentIdNbInstancesHashtable_.size() == 0) {
    	int defaultAgentId = getDefaultAgentId(session);
        agentIdNbInstancesHashtable_.put(defaultAgentId, 1);
        agentIdSynchronizationHashtable_.put(defaultAgentId, (short) 0);
      }
    
      int ret_ = ServiceLocator.getAttachmentManager().insertCampaignSessionAgents(sessionId, agentIdNbInstancesHashtable_, agentIdSynchronizationHashtable_, _pick.equals("0"));
      if (ret_ < 0) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "    adding FAILED!");
        return ApiResponses.error("Error adding agents to session!");
      }
      else 
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "    adding succeeded");
      
      // ==> preset results for just added agents
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "    pre-settings results on the newly added agents...");
      System.out.println("- - - - - - - - presetTestcasesAndTestsResultFromReadyForFlagsAndAssets - - - - - - - - -");
      TestResultPresetter.presetTestcasesAndTestsResultFromReadyForFlagsAndAssets(Integer.parseInt(sessionId), categories, presetResults, addedAgents);
      System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
    }
    ServiceLocator.getThreadUtils().updateCampaignSessionPick(sessionId, _pick);
    
    Calendar now = CCalendarUtils.getTimezonedInstance();
    ServiceLocator.getAttachmentManager().insertChange("9", sessionId, CCalendarUtils.calendarToString(now), String.valueOf(session.getAttribute("user_id")), "67", (new PrefixedIdList((short) 24, newAgents)).format());
    
    
    return ApiResponses.successResponse();
  }

  
  
  /**
   * Adds agents to a campaign schedule.
   * 
   * @param session HttpSession object
   * @param scheduleId campaign schedule id 
   * @param agentIds list of agent ids (comma-separated list of ids if this parameter is in the form of a string)
   * @param nbInstances list of numbers of instances of previous agent ids (comma-separated list of numbers if this parameter is in the form of a string)
   * @param synchronizations list of synchronization values (comma-separated list of values if this parameter is in the form of a string)
   * @param pick (optional, defaults to the schedule's current pick mode)
   */
  public static String addAgentsToSchedule(HttpSession session, String scheduleId, String agentIds, String nbInstances, String synchronizations, String pick) {
    
    String ret = ApiResponses.checkIdParameter("scheduleId", scheduleId);
    if (ret != null) return ret;
    
    if (pick != null) {
      ret =  ApiResponses.checkIdParameter("pick", pick);
      if (ret != null) return ret; 
    }
    String _pick    = (pick != null) ? pick    : ServiceLocator.getSelectEngine().getSchedulePick(scheduleId);
    
    // <acl>
    ret = ApiResponses.checkRight(session, 755);
    if (ret != null) return ret;
    // </acl>

    Vector agentIds_v             = new Vector();
    Vector nbInstances_v          = null;
    Vector nbSyncronization_v     = null;
    Hashtable agentIdNbInstancesHashtable      = null;    
    Hashtable agentIdSynchronizationHashtable  = null;
    
    
    // agentIds can be null ONLY if autopick=0
    Vector newAgents = new Vector();
    if (!_pick.equals("0")) {   
      agentIds_v  = CConversionUtils.delimitedStringToStringVector(agentIds);      
      ret = ApiResponses.checkIntegerList("agentIds", agentIds_v);
      if (ret != null) return ret;
      newAgents   = CConversionUtils.delimitedStringToIntegerVector(agentIds);
    }
      
    // insert nbInstances for agents 
    if (nbInstances != null) { 
      nbInstances_v     = CConversionUtils.delimitedStringToStringVector(nbInstances);
      
      if (nbInstances_v.size() != agentIds_v.size()) 
        return ApiResponses.error("nbInstances param must have the same size as agentIds!");
      
      ret = ApiResponses.checkIntegerList("nbInstances", nbInstances_v);
      if (ret != null) return ret;
      
      Vector newNbInstances = CConversionUtils.delimitedStringToIntegerVector(nbInstances);
      agentIdNbInstancesHashtable = new Hashtable();
      int newAgentsSize = newAgents.size();

      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdNbInstancesHashtable.put((Integer)newAgents.get(i),  // key
                                        (Integer)newNbInstances.get(i));  // value
    }
    
    // insert synchronization values for agents 
    if (synchronizations != null) {
      nbSyncronization_v   = CConversionUtils.delimitedStringToStringVector(synchronizations, ",");

      if (nbSyncronization_v.size() != agentIds_v.size()) 
          return ApiResponses.error("nbSyncronization param must have the same size as agentIds!");

      ret = ApiResponses.checkIntegerList("synchronizations", nbSyncronization_v);
      if (ret != null) return ret;

      Vector newSynchronizations = CConversionUtils.delimitedStringToShortVector(synchronizations);
      
      int newAgentsSize = newAgents.size();
      agentIdSynchronizationHashtable = new Hashtable();
      for (int i=0; i < newAgentsSize; i++)  // for each agent id in list
        agentIdSynchronizationHashtable.put(
            (Integer)newAgents.get(i),  /* key */
            (Short)newSynchronizations.get(i));  /* value */
    }      
    
    // ==> add Agents
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "==> adding agents: " + newAgents + " to schedule " + scheduleId + "...");
    Hashtable agentIdNbInstancesHashtable_ = new Hashtable();
    Hashtable agentIdSynchronizationHashtable_ = new Hashtable();      
    for(Iterator iter = newAgents.iterator(); iter.hasNext();) {
      Integer agentId = (Integer)iter.next();
      agentIdNbInstancesHashtable_.put(agentId, agentIdNbInstancesHashtable != null ? (Integer)agentIdNbInstancesHashtable.get(agentId) : 1);
      agentIdSynchronizationHashtable_.put(agentId, agentIdSynchronizationHashtable != null ? (Short)agentIdSynchronizationHashtable.get(agentId) : (short) 0);
    }

    // insert the default agent if none
    if (newAgents.size() == 0) {
      int defaultAgentId = getDefaultAgentId(session);
      agentIdNbInstancesHashtable_.put(defaultAgentId, 1);
      agentIdSynchronizationHashtable_.put(defaultAgentId, (short) 0);
    }

    int addResult = ServiceLocator.getAttachmentManager().replaceScheduleAgents(scheduleId, agentIdNbInstancesHashtable_, agentIdSynchronizationHashtable_, _pick.equals("0"));
    
    if (addResult >= 0) {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "==> adding succeeded");
    
      ServiceLocator.getThreadUtils().updateSchedulePick(scheduleId, _pick);

      Calendar now = CCalendarUtils.getTimezonedInstance();
      ServiceLocator.getAttachmentManager().insertChange("25", scheduleId, CCalendarUtils.calendarToString(now), String.valueOf(session.getAttribute("user_id")), "67", (new PrefixedIdList((short) 24, newAgents)).format());

      
      return ApiResponses.result(addResult);
    }
    else {
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "==> adding FAILED!");
      return ApiResponses.error("Error adding agents to schedule!");
    }
  }
  
  
  

  /**
   * Gets agent info in this session.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session id 
   * @param agentId agent id 
   */
  public static String getSessionAgentInfo(HttpSession session, String sessionId, String agentId) {
    String ret = ApiResponses.checkIdParameter("sessionId", sessionId);
    if (ret != null) return ret;

    ret = ApiResponses.checkIdParameter("agentId", agentId);
    if (ret != null) return ret;

    // <acl>
    ret = ApiResponses.checkRight(session, 743);
    if (ret != null) return ret;
    // </acl>
    
    return ApiResponses.result(ServiceLocator.getAttachmentManager().insertCampaignSessionAgent(sessionId, agentId));
  }  
  
  
  
  /**
   * Sets the monitored servers of a session.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session id 
   * @param monitoredServerIds list of monitored server ids (comma-separated list of ids if this parameter is in the form of a string)
   */
  public static String setMonitoredServers(HttpSession session, String sessionId, String monitoredServerIds) {
    String ret = ApiResponses.checkIdParameter("sessionId", sessionId);
    if (ret != null) return ret;
    
    Vector monitoredServerIds_v = CConversionUtils.delimitedStringToStringVector(monitoredServerIds);      
    ret = ApiResponses.checkIntegerList("monitoredServerIds", monitoredServerIds_v, true);
    if (ret != null) return ret;
    
    return ApiResponses.result(ServiceLocator.getAttachmentManager().addMonitoredServers(sessionId, 
                                                           CConversionUtils.delimitedStringToIntegerVector(monitoredServerIds)));
  }  
  
  
  
  
  /**
   * Inserts SNMP results read from the JSON body of the request.
   *
   * @param session HttpSession object
   * @param request HttpServletRequest object 
   * @param monitorId monitor (same campaign session) id to insert samples into
   */
  public static String insertSnmpResults(HttpSession session, HttpServletRequest request, String monitorId) {
    String ret = ApiResponses.checkIdParameter("monitorId", monitorId);
    if (ret != null) return ret;
    
    String json = ApiResponses.readBody(request);
    
    List bindings = CConversionUtils.jsonToSnmpResultBinding(json);
    
    return ApiResponses.valueResponse(ServiceLocator.getAttachmentManager().insertMonitoringResults(bindings, monitorId), "nbResultsInserted");
  }  
  
  
  
  
  /**
   * Sets a test result in this campaign session monitor.
   * 
   * @param session HttpSession object
   * @param sessionId campaign session (same monitor) id
   * @param instanceId monitor instance id
   * @param testId test id to set result into
   * @param result result value as string
   */
  public static String setTestResult(HttpSession session, String sessionId, String instanceId, String testId, String result) {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting test " + testId + " results on session " + sessionId + "/instanceId " + instanceId);
    
    String ret = ApiResponses.checkIdParameter("sessionId", sessionId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkIdParameter("instanceId", instanceId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkIdParameter("testId", testId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkResultValue("result", result);
    if (ret != null) return ret;
    
    TestResultPresetter.setTestResult(Integer.parseInt(sessionId),
        Integer.parseInt(instanceId),
        Short.parseShort(result),
        Integer.parseInt(testId),
        CCalendarUtils.getTimezonedInstance().getTimeInMillis());

    return ApiResponses.result(1);
  }  
  
  
  
  
  /**
   * Sets a testcase (and dependent test) result in this campaign session monitor.
   * The request body holds a JSON object whose "step" array lists the step results
   * (timestamp, status, comments and, optionally, stepDescription, checkDescription and custom fields).
   * 
   * @param session HttpSession object
   * @param request HttpServletRequest object 
   * @param sessionId campaign session (same monitor) id
   * @param instanceId monitor instance id
   * @param testcaseId testcase id to set result into
   */
  public static String setTestcaseResult(HttpSession session, HttpServletRequest request, String sessionId, String instanceId, String testcaseId) {
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting testcase " + testcaseId + " results on session " + sessionId + "/instanceId " + instanceId);
    
    String ret = ApiResponses.checkIdParameter("sessionId", sessionId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkIdParameter("instanceId", instanceId);
    if (ret != null) return ret;
    
    ret = ApiResponses.checkIdParameter("testcaseId", testcaseId);
    if (ret != null) return ret;
    
    String json = ApiResponses.readBody(request);
    
    Vector results = new Vector();
    Vector stepResults = new Vector();
    String testId = ServiceLocator.getSelectEngine().getTestIdOfTestcase(testcaseId);
    try {
      results = new Vector();
      
      JSONObject jo = new JSONObject(json);
      JSONArray steps = jo.getJSONArray("step");
      
      int stepsNb = steps.length();
      
      stepResults = new Vector();
      for (int i=0; i<stepsNb; i++) {
        JSONObject step = steps.getJSONObject(i);
    
        String timestamp = step.getString("timestamp");
        short status = (short)step.getInt("status");
        String comments = step.getString("comments");
        
        String stepDescription = null;
        String checkDescription = null;
        try {
          stepDescription = step.getString("stepDescription");
          checkDescription    = step.getString("checkDescription");
        } catch (JSONException jsone_) {
          CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "no procedure for this testcase");
        }
        
        Vector customFields = new Vector();
        try {
          JSONArray cf = step.getJSONArray("field");
          
          int cfLen = cf.length();
          for (int j=0; j<cfLen; j++) {
            JSONObject cfi = cf.getJSONObject(j);
        
            String type = cfi.getString("type");
            String name = cfi.getString("name");
            
            String value = "";
            if (type.compareTo("integer") == 0) {
              value = "" + cfi.getInt("value");              
            }
            else if (type.compareTo("boolean") == 0) {
              value = (cfi.getInt("value") == 1) ? "true" : "false";
            }
            else if (type.compareTo("string") == 0) {
              value = cfi.getString("value");              
            }
            else if (type.compareTo("string_choice") == 0) {
              value = cfi.getString("value");              
            }
            else if (type.compareTo("html") == 0) {
              try {
                value = cfi.getString("content");              
              } catch (Exception e_) {}
            }
              
            customFields.add(new CCustomFieldTypeAndNameAndValueDescriptor(type, name, value));
          }
        } catch (JSONException jsone_) {
          CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "no custom fields for this testcase");
        }
        
        if (stepDescription != null && checkDescription != null)
          results.add(new CExecutionStep(timestamp, status, stepDescription, checkDescription, comments, customFields));
        else
          results.add(new CExecutionStep(timestamp, status, comments));
        
        stepResults.add(status); 
      }
      
    } catch (JSONException jsone) {
      CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Error parsing the steps json structure: " + json + "!");
      return ApiResponses.error("Error parsing the steps json structure: " + json);
    }
 
    
    short stepsResultsToTestcaseResult = CLauncherUtils.stepsResultsToTestcaseResult(stepResults.iterator(), AppContext.applicationPropsAlt.isNotExecutableSignificantResultInSteps());
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "testcaseResult: " + stepsResultsToTestcaseResult);
    
    int maxAttempts = 100;
    int testcaseExecutionId = 0;
    for(int i=0; i<maxAttempts; i++) {
      System.out.println("\n\n"); 
      System.out.println("------------------------------------------------------------------");
      System.out.println("- - - - insertCampaignSessionTestcaseResult() - try#" + (i+1) + " sessionId=" + sessionId + " testcaseId=" + testcaseId + " instanceId=" + instanceId + " testcaseResult=" + stepsResultsToTestcaseResult); 
    
      testcaseExecutionId = 
      ServiceLocator.getAttachmentManager().recordTestcaseResult(Integer.parseInt(sessionId),
                                                             Integer.parseInt(testcaseId),
                                                             Integer.parseInt(instanceId),
                                                             new CReturnStatus(stepsResultsToTestcaseResult, results),
                                                             CCalendarUtils.getTimezonedInstance().getTimeInMillis(),
                                                             String.valueOf(session.getAttribute("user_id")));

      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "==> testcaseExecutionId=" + testcaseExecutionId);
      System.out.println();
      System.out.println("- - - - testcaseExecutionId=" + testcaseExecutionId); 
      if (testcaseExecutionId > 0) break;
      CUtils.sleep((long)20);
    } // for loop
    
    if (testcaseExecutionId <= 0) {
      CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Error inserting/updating testcase result!");
      return ApiResponses.error("Couldn't fetch the testcase execution id or testcase does not exist anymore: deadlock ?");
    }
 
    
    // consolidate the test result from the results of its testcases
    String tta_s = ServiceLocator.getSelectEngine().getConsolidatedTestResult(testId, sessionId, instanceId);
    System.err.println("- - - - consolidatedTestResult = " + tta_s);
     
    short tta = Short.parseShort(tta_s);

    if (tta != -1) {  
      CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "updating test result to " + CUtils.resultToString(tta) + "...");
      
      int nbCols = 0;
      for(int i=0; i<maxAttempts; i++) {
        nbCols = ServiceLocator.getAttachmentManager().recordTestResult(Integer.parseInt(sessionId),  
                                                                Integer.parseInt(testId),
                                                                Integer.parseInt(instanceId),
                                                                tta,
                                                                CCalendarUtils.getTimezonedInstance().getTimeInMillis());
        if (nbCols > 0) break;
        CUtils.sleep((long)20);
      } // for loop

      if (nbCols <0) {
        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Error inserting/updating test result!");
        return ApiResponses.error("Error updating test result!");
      }
    }
        
    return  "{\"result\":\"success\", " +
            "\"sessionId\":" + sessionId + ", " +
            "\"testId\":" + testId + "," +
            "\"testResult\":" + tta + ", " +
            "\"testcaseId\":" + testcaseId + "," +
            "\"testcaseResult\":" + stepsResultsToTestcaseResult + "}";
  }  

  
  

/**
 * Static handlers for campaign session and schedule requests. Each takes its arguments as strings
 * and returns the first failing ApiResponses check as the response. Only then does it parse the
 * values and call a service obtained from ServiceLocator. Every result is a string ready to send.
 */
    // ── results and import ────────────────────────────────────────────────────

    public static String setTestcasesResults(HttpSession session, HttpServletRequest request, String sessionId, String testcaseIds, String instanceId,
        String result, String timestamp, String clearComments) {

        // Writes one result for a list of testcases of a session instance and answers with the
        // change count under the name nbChanges. This service call takes the timestamp before the
        // result, whereas setTestResult passes the result first; keep each call's argument order
        // as it is.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting testcases " + testcaseIds + " results on session " + sessionId + "/instanceId " + instanceId);
        // The id list is split twice from the same testcaseIds: once here into strings so
        // checkIdList can validate every entry, and once into integers for the service call. Both
        // splits must treat the delimiters the same way, or the validated list and the written
        // list can differ.
        Vector<String> testcaseIdsVector = CConversionUtils.delimitedStringToStringVector(testcaseIds);

        // validate inputs
        String errorMessage;
        // The checks run in this order, and the first failure is returned as the response, so a
        // request with several bad arguments reports only the earliest one. Parsing below happens
        // only after every check has returned null.
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkIntegerList("testcaseIds", testcaseIdsVector)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("instanceId", instanceId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkShort("result", result)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkTimestamp("timestamp", timestamp)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkBooleanParameter("clearComments", clearComments)) != null) return errorMessage;

        // execute query
        return ApiResponses.valueResponse(ServiceLocator.getAttachmentManager().insertExecutionStatus(Integer.parseInt(sessionId), CConversionUtils.delimitedStringToIntegerVector(testcaseIds), Integer.parseInt(instanceId), Long.parseLong(timestamp),
            Short.parseShort(result), Boolean.parseBoolean(clearComments), "" + session.getAttribute("user_id")), "nbChanges");

    }// setTestcasesResults#setTestcasesResults


    /**
     * Writes a single test result and answers with the value the service returns. Unlike the
     * testcase variants, it passes no user id and reads no request body.
     */
    public static String setTestResult(HttpSession session, HttpServletRequest request, String sessionId, String testId, String instanceId, String result,
        String timestamp) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting test " + testId + " results on session " + sessionId + "/instanceId " + instanceId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("instanceId", instanceId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("testId", testId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkShort("result", result)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkTimestamp("timestamp", timestamp)) != null) return errorMessage;

        // execute query
        return ApiResponses.intResponse(ServiceLocator.getAttachmentManager().recordTestResult(Integer.parseInt(sessionId), Integer.parseInt(testId), Integer.parseInt(instanceId), Short.parseShort(result), Long.parseLong(timestamp)));

    }// setTestResult#setTestResult


    /**
     * Writes one testcase result together with its execution steps, read from the JSON request
     * body, and answers with the testcase execution id. The user id comes from the session
     * attribute user_id; when that attribute is absent, the concatenation sends the text "null".
     */
    public static String setTestcaseResult(HttpSession session, HttpServletRequest request, String sessionId, String testcaseId, String instanceId, String result,
                                            String timestamp) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting testcase " + testcaseId + " results on session " + sessionId + "/instanceId " + instanceId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("instanceId", instanceId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("testcaseId", testcaseId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkShort("result", result)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkTimestamp("timestamp", timestamp)) != null) return errorMessage;

        // read steps from JSON
        String stepsJsonStructure = ApiResponses.readBody(request);
        Vector<CExecutionStep> executionStepsVector = null;
        // The body must be a JSON object holding a "step" array, and every entry needs timestamp,
        // status and comments. A missing key or a malformed body anywhere aborts the whole request
        // before any result is written, and the error response echoes the full body. An empty
        // array is accepted and yields an empty step vector.
        try {
            executionStepsVector = new Vector<CExecutionStep>();
            JSONObject StepsJsonObject = new JSONObject(stepsJsonStructure);
            JSONArray JsonArray = StepsJsonObject.getJSONArray("step");
            for (int i = 0; i < JsonArray.length(); i++) {
                JSONObject JsonObject = JsonArray.getJSONObject(i);
                String step_timestamp = JsonObject.getString("timestamp");
                // getInt followed by a cast to short keeps only the low 16 bits. An out-of-range
                // status such as 65537 arrives as 1, and 32768 arrives as -32768, with no error.
                short step_status = (short) JsonObject.getInt("status");
                String step_comments = JsonObject.getString("comments");
                String step_stepDescription = null;
                String step_checkDescription = null;
                // The two descriptions are read in one try block. If stepDescription is present
                // but checkDescription is missing, the first value stays in its variable, but the
                // branch below still sees a null and builds the three-argument step.
                try {
                    step_stepDescription = JsonObject.getString("stepDescription");
                    step_checkDescription = JsonObject.getString("checkDescription");
                } catch (JSONException jex) {
                    // no procedure for this testcase
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "no procedure for this testcase");
                }

                if (step_stepDescription == null || step_checkDescription == null)
                    executionStepsVector.add(new CExecutionStep(step_timestamp, step_status, step_comments));
                else
                    executionStepsVector.add(new CExecutionStep(step_timestamp, step_status, step_stepDescription, step_checkDescription, step_comments));
            }// for
        } catch (JSONException e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Error parsing the steps json structure: " + stepsJsonStructure + "!");
            return ApiResponses.error("Error parsing the steps json structure: " + stepsJsonStructure);
        }// catch

        int testcaseExecutionId = 0, count = 0;
        // Retries the write while the service returns an id of zero or less. count is tested
        // before it is incremented, so values 0 through 99 pass and the loop runs at most 100
        // times. Every failed attempt sleeps 20 ms, the last one included, so a write that never
        // succeeds spends 100 × 20 = 2000 ms in sleeps alone, on top of the service calls. Every
        // attempt sends the same parsed arguments and step vector, wrapped in a new CReturnStatus.
        while (testcaseExecutionId <= 0 && count++ < 100) {

            // execute query
            testcaseExecutionId = ServiceLocator.getAttachmentManager().recordTestcaseResult(Integer.parseInt(sessionId), Integer.parseInt(testcaseId), Integer.parseInt(instanceId),
                new CReturnStatus(Short.parseShort(result), executionStepsVector), Long.parseLong(timestamp), "" + session.getAttribute("user_id"));

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "==> testcaseExecutionId=" + testcaseExecutionId);

            // testcaseExecutionId sometimes <= 0 (deadlock?)
            if (testcaseExecutionId > 0) break;
            else CUtils.sleep(20L);
        }

        // Only a positive id counts as success. Zero or a negative value after the last attempt
        // becomes an error response, and the caller cannot tell how many attempts were made.
        if (testcaseExecutionId <= 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "Error inserting/updating testcase result!");
            return ApiResponses.error("Couldn't fetch the testcase execution id or testcase does not exist anymore: deadlock ?");
        } else {
            return ApiResponses.intResponse(testcaseExecutionId);
        }

    }// setTestcaseResult#setTestcaseResult


    /**
     * Passes the request, body included, to the execution service for import. Here all checks run
     * before anything is traced. On success the service's string is returned as is, without
     * ApiResponses wrapping. Any exception, a parse failure included, becomes the generic
     * "Couldn't import file!" error, with the stack trace on standard error.
     */
    public static String importFile(HttpSession session, HttpServletRequest request, String sessionId, String filename, String importFormat) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkFilename("filename", filename)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkImportFormat("importFormat", importFormat)) != null) return errorMessage;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "session id         : " + sessionId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "filename           : " + filename);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "import format      : " + importFormat);
        // getContentLength returns -1 when the length is unknown, and that value is passed on
        // unchanged as the file size.
        int importFileSize = request.getContentLength();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "import file size: " + importFileSize + " bytes");

        // execute query
        String goToResult = "";
        try {
            goToResult = ServiceLocator.getAttachmentManager().importDataFile(session, request, Integer.parseInt(sessionId), filename, importFileSize, Short.parseShort(importFormat));
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "couldn't import file");
            e.printStackTrace();
            return ApiResponses.error("Couldn't import file!");
        }

        return goToResult;

    }// importFile#importFile

    // ── attributes, parameters and data ───────────────────────────────────────

    public static String deleteSessionAttributes(HttpSession session, String sessionId) {

        // The delete methods pass the id on as text and wrap the deletion service's answer with
        // ApiResponses.status.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "deleting attributes on session " + sessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;

        // execute query
        return ApiResponses.result(ServiceLocator.getSqlDeleteQueries().deleteAttributesFromSession(sessionId));

    }// deleteSessionAttributes#deleteSessionAttributes


    /**
     * Splits the JSON body into boolean, integer and string tables and writes each non-empty table
     * to the session. A count mismatch is only traced at level 1. The response is ok in every
     * case, including when no table received entries and nothing was written.
     */
    public static String setSessionAttributes(HttpSession session, HttpServletRequest request, String sessionId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting attributes on session " + sessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;

        // create attributes vectors from the JSON structure
        Hashtable booleanAttributes = new Hashtable<>();
        Hashtable integerAttributes = new Hashtable<>();
        Hashtable stringAttributes = new Hashtable<>();
        String attributesJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionAttributes(attributesJsonStructure, booleanAttributes, integerAttributes, stringAttributes);

        // insert attributes
        int setAttributeResult = 0;

        if (booleanAttributes.size() > 0) {
            setAttributeResult = ServiceLocator.getAttachmentManager().insertSessionBooleanAttributes(booleanAttributes, sessionId);
            // For attributes, the expected count comes from CUtils.countNumberOfEntries rather
            // than size(); the params methods compare against size().
            if (setAttributeResult != CUtils.countNumberOfEntries(booleanAttributes)) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted boolean attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(booleanAttributes) + " !!!");
        }

        if (integerAttributes.size() > 0) {
            setAttributeResult = ServiceLocator.getAttachmentManager().insertSessionIntegerAttributes(integerAttributes, sessionId);
            if (setAttributeResult != CUtils.countNumberOfEntries(integerAttributes)) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted integer attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(integerAttributes) + " !!!");
        }

        if (stringAttributes.size() > 0) {
            setAttributeResult = ServiceLocator.getAttachmentManager().insertSessionStringAttributes(stringAttributes, sessionId);
            if (setAttributeResult != CUtils.countNumberOfEntries(stringAttributes)) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted string attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(stringAttributes) + " !!!");
        }

        // return
        return ApiResponses.successResponse();

    }// setSessionAttributes#setSessionAttributes


    public static String deleteScheduleAttributes(HttpSession session, String scheduleId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "deleting attributes on schedule " + scheduleId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query
        return ApiResponses.result(ServiceLocator.getSqlDeleteQueries().deleteAttributesFromSchedule(scheduleId));

    }// deleteScheduleAttributes#deleteScheduleAttributes


    /**
     * Same flow as setSessionAttributes. The body is read with the session attribute parser, so
     * schedules accept the same JSON layout as sessions.
     */
    public static String setScheduleAttributes(HttpSession session, HttpServletRequest request, String scheduleId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting attributes on schedule " + scheduleId);

        // validations
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // create attributes vectors from the JSON structure
        Hashtable booleanAttributes = new Hashtable<>();
        Hashtable integerAttributes = new Hashtable<>();
        Hashtable stringAttributes = new Hashtable<>();
        String attributesJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionAttributes(attributesJsonStructure, booleanAttributes, integerAttributes, stringAttributes);

        // insert attributes
        int setAttributeResult = 0;

        if (booleanAttributes.size() > 0) {
            setAttributeResult = ServiceLocator.getAttachmentManager().insertScheduleBooleanAttributes(booleanAttributes, scheduleId);
            if (setAttributeResult != CUtils.countNumberOfEntries(booleanAttributes)) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted boolean attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(booleanAttributes) + " !!!");
        }

        if (integerAttributes.size() > 0) {
            setAttributeResult = ServiceLocator.getAttachmentManager().insertScheduleIntegerAttributes(integerAttributes, scheduleId);
            if (setAttributeResult != CUtils.countNumberOfEntries(integerAttributes)) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted integer attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(integerAttributes) + " !!!");
        }

        if (stringAttributes.size() > 0) {
            setAttributeResult = ServiceLocator.getAttachmentManager().insertScheduleStringAttributes(stringAttributes, scheduleId);
            if (setAttributeResult != CUtils.countNumberOfEntries(stringAttributes)) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted string attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(stringAttributes) + " !!!");
        }

        // return
        return ApiResponses.successResponse();

    }// setScheduleAttributes#setScheduleAttributes


    public static String deleteSessionParams(HttpSession session, String sessionId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "deleting parameters on session " + sessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;

        // execute query
        return ApiResponses.result(ServiceLocator.getSqlDeleteQueries().deleteParamsFromSession(sessionId));

    }// deleteSessionParams#deleteSessionParams


    /**
     * Same pattern as setSessionAttributes, but the body goes through jsonToSessionParams. Each
     * non-empty table is written, a count mismatch is only traced, and the reply is always ok.
     */
    public static String setSessionParams(HttpSession session, HttpServletRequest request, String sessionId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting params on session " + sessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;

        // create parameters vectors from the JSON structure
        Hashtable booleanParams = new Hashtable<>();
        Hashtable integerParams = new Hashtable<>();
        Hashtable stringParams = new Hashtable<>();
        String paramsJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionParams(paramsJsonStructure, booleanParams, integerParams, stringParams);

        // insert parameters
        int setParamResult = 0;

        if (booleanParams.size() > 0) {
            setParamResult = ServiceLocator.getAttachmentManager().insertSessionBooleanParams(booleanParams, sessionId);
            if (setParamResult != booleanParams.size()) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted boolean params: " + setParamResult + " - should be " + booleanParams.size() + " !!!");
        }

        if (integerParams.size() > 0) {
            setParamResult = ServiceLocator.getAttachmentManager().insertSessionIntegerParams(integerParams, sessionId);
            if (setParamResult != integerParams.size()) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted integer params: " + setParamResult + " - should be " + integerParams.size() + " !!!");
        }

        if (stringParams.size() > 0) {
            setParamResult = ServiceLocator.getAttachmentManager().insertSessionStringParams(stringParams, sessionId);
            if (setParamResult != stringParams.size()) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted string params: " + setParamResult + " - should be " + stringParams.size() + " !!!");
        }

        // return
        return ApiResponses.successResponse();

    }// setSessionParams#setSessionParams


    public static String deleteScheduleParams(HttpSession session, String scheduleId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "deleting parameters on schedule " + scheduleId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query
        return ApiResponses.result(ServiceLocator.getSqlDeleteQueries().deleteParamsFromSchedule(scheduleId));

    }// deleteScheduleParams#deleteScheduleParams


    /**
     * Schedule counterpart of setSessionParams, again using the session params parser for the
     * body.
     */
    public static String setScheduleParams(HttpSession session, HttpServletRequest request, String scheduleId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "setting params on schedule " + scheduleId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // create parameters vectors from the JSON structure
        Hashtable booleanParams = new Hashtable<>();
        Hashtable integerParams = new Hashtable<>();
        Hashtable stringParams = new Hashtable<>();
        String paramsJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionParams(paramsJsonStructure, booleanParams, integerParams, stringParams);

        // insert parameters
        int setParamResult = 0;

        if (booleanParams.size() > 0) {
            setParamResult = ServiceLocator.getAttachmentManager().insertScheduleBooleanParams(booleanParams, scheduleId);
            if (setParamResult != booleanParams.size()) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted boolean params: " + setParamResult + " - should be " + booleanParams.size() + " !!!");
        }

        if (integerParams.size() > 0) {
            setParamResult = ServiceLocator.getAttachmentManager().insertScheduleIntegerParams(integerParams, scheduleId);
            if (setParamResult != integerParams.size()) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted integer params: " + setParamResult + " - should be " + integerParams.size() + " !!!");
        }

        if (stringParams.size() > 0) {
            setParamResult = ServiceLocator.getAttachmentManager().insertScheduleStringParams(stringParams, scheduleId);
            if (setParamResult != stringParams.size()) CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ",
                "number of inserted string params: " + setParamResult + " - should be " + stringParams.size() + " !!!");
        }

        // return
        return ApiResponses.successResponse();

    }// setScheduleParams#setScheduleParams


    /**
     * The getters from here on check only that the id is valid. They pass it on as text without
     * parsing and convert the XML returned by the data service to JSON.
     */
    public static String getScheduleConfig(HttpSession session, String scheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleConfig(scheduleId));

    }// getScheduleConfig#getScheduleConfig


    public static String getScheduleProperties(HttpSession session, String scheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleProperties(scheduleId));

    }// getScheduleProperties#getScheduleProperties


    public static String getScheduleSteps(HttpSession session, String scheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleSteps(scheduleId));

    }// getScheduleSteps#getScheduleSteps


    public static String getScheduleParameters(HttpSession session, String scheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleParameters(scheduleId));

    }// getScheduleParameters#getScheduleParameters


    public static String getScheduleExecutions(HttpSession session, String scheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleExecutions(scheduleId));

    }// getScheduleExecutions#getScheduleExecutions


    public static String getCampaignConfig(HttpSession session, String campaignId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("campaignId", campaignId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCampaignConfig(campaignId));

    }// getCampaignConfig#getCampaignConfig


    /**
     * Merges the session's data attributes into the campaign configuration through
     * overwriteFlatNodes and returns the result as JSON. campaignId is already a string, so the ""
     * + only turns a null into the text "null" before it reaches getCampaignConfig.
     */
    public static String getSessionCampaignData(HttpSession session, String sessionId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;

        // get campaignId from sessionId
        String campaignId = ServiceLocator.getSelectEngine().getCampaignIdOfSession(sessionId);
        System.err.println("- - - campaignId = " + campaignId);

        // get data from campaign
        String dataCampaignAttributeContent = ServiceLocator.getSelectEngine().getCampaignConfig("" + campaignId);
        // getFirstChild on the parsed document returns its first child node. That is the root
        // element unless another node, such as a comment, precedes it.
        Node dataCampaignAttributeNode = CXmlDocumentFactory.createXMLDoc(dataCampaignAttributeContent).getFirstChild();

        // get data from session
        String dataSessionAttributeContent = ServiceLocator.getSelectEngine().getSessionDataAttributes(sessionId);
        Node dataSessionAttributeNode = CXmlDocumentFactory.createXMLDoc(dataSessionAttributeContent).getFirstChild();

        // merge data
        Vector<String> attributeValues = new Vector<String>();
        attributeValues.add("typeAttr");
        attributeValues.add("id");
        attributeValues.add("testId");
        // The campaign node goes first and the session node second. The remaining arguments are
        // the element name "object" and the three attribute names typeAttr, id and testId.
        // getScheduleCampaignData uses the same call shape.
        Node mergedNode = CXmlDocumentFactory.overwriteFlatNodes(dataCampaignAttributeNode, dataSessionAttributeNode, "object", attributeValues);
        System.err.println("- - - mergedNode = " + CXmlDocumentFactory.nodeToString(mergedNode));

        // return result
        return CConversionUtils.xmlToJson(mergedNode);

    }// getSessionCampaignData#getSessionCampaignData


    /**
     * Schedule counterpart of getSessionCampaignData. It merges the schedule's data attributes
     * into the campaign configuration with the same argument order.
     */
    public static String getScheduleCampaignData(HttpSession session, String scheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // get campaignId from scheduleId
        String campaignId = ServiceLocator.getSelectEngine().getScheduleCampaignId(scheduleId);
        System.err.println("- - - campaignId = " + campaignId);

        // get data from campaign
        String dataCampaignAttributeContent = ServiceLocator.getSelectEngine().getCampaignConfig("" + campaignId);
        Node dataCampaignAttributeNode = CXmlDocumentFactory.createXMLDoc(dataCampaignAttributeContent).getFirstChild();
        System.err.println("- - - dataCampaignAttributeContent = " + dataCampaignAttributeContent);

        // get data from schedule
        String dataScheduleAttributeContent = ServiceLocator.getSelectEngine().getScheduleDataAttributes(scheduleId);
        Node dataScheduleAttributeNode = CXmlDocumentFactory.createXMLDoc(dataScheduleAttributeContent).getFirstChild();
        System.err.println("- - - dataScheduleAttributeContent = " + dataScheduleAttributeContent);

        // merge data
        Vector<String> attributeValues = new Vector<String>();
        attributeValues.add("typeAttr");
        attributeValues.add("id");
        attributeValues.add("testId");
        Node mergedNode = CXmlDocumentFactory.overwriteFlatNodes(dataCampaignAttributeNode, dataScheduleAttributeNode, "object", attributeValues);
        System.err.println("- - - mergedNode = " + CXmlDocumentFactory.nodeToString(mergedNode));

        // return result
        return CConversionUtils.xmlToJson(mergedNode);

    }// getScheduleCampaignData#getScheduleCampaignData


    /**
     * Takes no id, so nothing is validated before the query.
     */
    public static String getAllData(HttpSession session) {

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAllData());

    }// getAllData#getAllData


    public static String getSessionDetails(HttpSession session, String sessionId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("sessionId", sessionId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSessionDetails(sessionId));

    }// getSessionDetails#getSessionDetails


    public static String getScheduleDetails(HttpSession session, String scheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("scheduleId", scheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleDetails(scheduleId));

    }// getScheduleDetails#getScheduleDetails

    // ── agents ────────────────────────────────────────────────────────────────

    /** the agent's reads of the session it runs */
    public static String getSessionSutDetails(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionSutJson(sessionId);
    }

    public static String getSessionExecutionOptions(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionExecutionOptionsJson(sessionId);
    }

    public static String getSessionFollowerEmails(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionFollowerEmailsJson(sessionId);
    }

    public static String getSessionAttachments(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionAttachmentsJson(sessionId);
    }

    public static String getSessionAssets(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionAssetsJson(sessionId);
    }

    public static String getSessionAgents(HttpSession session, String sessionId) {
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSessionAgentsXml(sessionId));
    }

    public static String getSessionTestAttributeValues(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionTestAttributeValuesJson(sessionId, false);
    }

    public static String getScheduledSessionTestAttributeValues(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionTestAttributeValuesJson(sessionId, true);
    }

    public static String getSessionTestcaseParamValues(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionTestcaseParamValuesJson(sessionId, false);
    }

    public static String getScheduledSessionTestcaseParamValues(HttpSession session, String sessionId) {
        return ServiceLocator.getSelectEngine().getSessionTestcaseParamValuesJson(sessionId, true);
    }

    public static String getTestAssets(HttpSession session, String testIds) {
        return ServiceLocator.getSelectEngine().getTestAssetsJson(CConversionUtils.delimitedStringToStringVector(testIds, ","));
    }

    public static String getTestAssetRule(HttpSession session, String testIds) {
        return ServiceLocator.getSelectEngine().getTestAssetRuleJson(CConversionUtils.delimitedStringToStringVector(testIds, ","));
    }

    public static String getTestDependencies(HttpSession session) {
        return ServiceLocator.getSelectEngine().getTestDependenciesJson();
    }

    public static String getTestEstimatedTime(HttpSession session, String testId) {
        return "{\"result\":\"success\",\"estimatedTime\":" + ServiceLocator.getSelectEngine().getTestEstimatedTime(testId) + "}";
    }

    public static String updateTestEstimatedTime(HttpSession session, String testId, String estimatedTime) {
        return ApiResponses.result(ServiceLocator.getThreadUtils().setTestEstimatedTime(testId, Long.parseLong(estimatedTime)));
    }

    /** the agent's reads of a due schedule it turns into a session */
    public static String getScheduleExecutionOptions(HttpSession session, String scheduleId) {
        return ServiceLocator.getSelectEngine().getScheduleExecutionOptionsJson(scheduleId);
    }

    public static String getScheduleAttributes(HttpSession session, String scheduleId) {
        return ServiceLocator.getSelectEngine().getScheduleAttributesJson(scheduleId);
    }

    public static String getScheduleParams(HttpSession session, String scheduleId) {
        return ServiceLocator.getSelectEngine().getScheduleParamsJson(scheduleId);
    }

    public static String getScheduleFollowerEmails(HttpSession session, String scheduleId) {
        return ServiceLocator.getSelectEngine().getScheduleFollowerEmailsJson(scheduleId);
    }

    /** the SUT's custom fields of the kind: {"sutId":[{"name","value"}]} ({"sutId":[]} when it has none) */
    private static String sutCustomFields(String sutId, String kind) {
        JSONObject fields = new JSONObject(ServiceLocator.getSelectEngine().getSutCustomFieldsJson(sutId, kind));
        return (fields.has(sutId) ? fields : fields.put(sutId, new org.json.JSONArray())).toString();
    }

    public static String _getSutBooleanCustomFields(HttpSession session, String sutId) { return sutCustomFields(sutId, "boolean"); }
    public static String _getSutIntegerCustomFields(HttpSession session, String sutId) { return sutCustomFields(sutId, "integer"); }
    public static String _getSutStringCustomFields(HttpSession session, String sutId) { return sutCustomFields(sutId, "string"); }
    public static String _getSutHtmlCustomFields(HttpSession session, String sutId) { return sutCustomFields(sutId, "html"); }
    public static String _getSutStringChoiceCustomFields(HttpSession session, String sutId) { return sutCustomFields(sutId, "choice"); }

    public static String _setDateIfNull(HttpSession session, String id, String date, String tableName, String idFieldName, String dateFieldName) {
        return ApiResponses.result(ServiceLocator.getThreadUtils().setDateIfNotSet(Integer.parseInt(id), date, tableName, idFieldName, dateFieldName));
    }

    public static String _setDate(HttpSession session, String id, String date, String tableName, String idFieldName, String dateFieldName) {
        return ApiResponses.result(ServiceLocator.getThreadUtils().setDate(Integer.parseInt(id), date, tableName, idFieldName, dateFieldName));
    }

    /** the test types the agent loads at start: {"id":{"name","alias","color"}} */
    public static String getTestTypes(HttpSession session) {
        return ServiceLocator.getSelectEngine().getTestTypes();
    }

    public static String runAllArmedSessions(HttpSession session, String agentId) {

        // Returns the agent service's string unchanged, without ApiResponses wrapping.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "running all standard armed session on agent " + agentId + "...");

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("agentId", agentId)) != null) return errorMessage;

        // execute query
        return ServiceLocator.getCampaignSessionTransactions().runArmedSessionsAndDeleteOtherAgents(agentId);

    }// runAllArmedSessions#runAllArmedSessions


    /**
     * Asks the agent service for the first schedule the agent can run. Depending on
     * SutApiHandler.canAccessSut for the schedule's sutId, the answer may be replaced by a "no
     * candidate session available yet" status.
     */
    public static String detectFirstAvailableSchedule(HttpSession session, String agentId) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "detecting first available schedule on agent " + agentId + "...");

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkIdParameter("agentId", agentId)) != null) return errorMessage;

        // execute query and skip the schedule if its SUT is in the recycle bin
        String result = "";
        result = ServiceLocator.getCampaignSessionTransactions().detectFirstAvailableSchedule(agentId);
        // A reply that is not a JSON object, or has no scheduleId, is returned exactly as the
        // agent service produced it. If scheduleId is present but sutId is missing, getString
        // throws, and the catch also returns the unchanged reply.
        try {
            JSONObject JSONobj = new JSONObject(result);
            if (JSONobj.has("scheduleId")) {
                if (SutApiHandler.canAccessSut(JSONobj.getString("sutId"))) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ",
                        "schedule [SC_" + JSONobj.getString("scheduleId") + "] skipped: its SUT [SUT_" + JSONobj.getString("sutId") + "] has been deleted (it is in the recycle bin)");
                    return ApiResponses.info("no candidate session available yet");
                }
            }
            return result;
        } catch (JSONException e) {
            return result;
        }
    }// detectFirstAvailableSchedule#detectFirstAvailableSchedule

    public static String getSessionIdsByConnector(HttpSession session, HttpServletRequest req, String connectorIndex, String sessionId, String agentId, String instanceIndex, String sessionNames) {
        Vector sessionNamesVector = CConversionUtils.delimitedStringToStringVector(sessionNames, ",");
        String response = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (response != null) {
            return response;
        }
        short connIndex = 0;
        if (connectorIndex != null && connectorIndex.trim().length() > 0) {
            response = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);
            if (response != null) {
                return response;
            }
            connIndex = Short.parseShort(connectorIndex);
        }
        if (agentId == null) {
            agentId = String.valueOf(getDefaultAgentId(session));
        }
        response = ApiResponses.checkIdParameter("agentId", agentId);
        if (response != null) {
            return response;
        }
        if (instanceIndex == null) {
            instanceIndex = String.valueOf(0);
        }
        response = ApiResponses.checkIdParameter("instanceIndex", instanceIndex);
        if (response != null) {
            return response;
        }
        response = ApiResponses.checkIntegerList("testId", sessionNamesVector, true);
        if (response != null) {
            return response;
        }
        int permission = 806;
        response = ApiResponses.checkRight(session, permission);
        if (response != null) {
            return response;
        }
        Vector sessionIdsToFetch = CConversionUtils.vectorStringToVectorInt(sessionNamesVector);
        Vector xXml = ApiResponses.parseIntegerList(ApiResponses.readBody(req));
        Document sessionDocument = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestsXml(sessionId, sessionIdsToFetch, agentId, instanceIndex));
        Vector sessionIds = new Vector();
        NodeList list = CXmlDocumentFactory.getNodeObjListFromXPath(sessionDocument, "list/object/@id");
        for (int i = 0; i < list.getLength(); i++) {
            sessionIds.add(Integer.parseInt(list.item(i).getNodeValue()));
        }
        int ret = ServiceLocator.getAttachmentManager().linkDefectsToTestExecutions(connIndex, xXml, sessionIds);
        return ApiResponses.result(ret);
    }

    public static String getExploratorySession(HttpSession session, HttpServletRequest req, String connectorIndex, String exploratorySessionId) {
        String response = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
        if (response != null) {
            return response;
        }
        short connIndex = 0;
        if (connectorIndex != null && connectorIndex.trim().length() > 0) {
            response = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);
            if (response != null) {
                return response;
            }
            connIndex = Short.parseShort(connectorIndex);
        }
        int permission = 806;
        response = ApiResponses.checkRight(session, permission);
        if (response != null) {
            return response;
        }
        Vector xXml = ApiResponses.parseIntegerList(ApiResponses.readBody(req));
        Vector sessionIdsToFetch = new Vector();
        sessionIdsToFetch.add(Integer.parseInt(exploratorySessionId));
        int ret = ServiceLocator.getAttachmentManager().linkDefectsToExploratorySessions(connIndex, xXml, sessionIdsToFetch);
        return ApiResponses.result(ret);
    }

    public static String startSessions(HttpSession session, String sessionIds) {
        Vector de = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        String dx = ApiResponses.checkIntegerList("sessionIds", de);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 773);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
        Vector succeeds = new Vector();
        Iterator it = de.iterator();
        // sessions not in a startable state are taken out and reported back
        while (it.hasNext()) {
            String currentSesId = (String) it.next();
            String currentState = ServiceLocator.getSelectEngine().getSessionState(currentSesId);
            if ((!currentState.equalsIgnoreCase("4")) && (!currentState.equalsIgnoreCase("1")) && (!currentState.equalsIgnoreCase("5"))) {
                succeeds.add(currentSesId);
                it.remove();
            }
        }
        if (de.size() > 0) {
            int startSessions = -1;
            for (int i = 0; i < de.size(); i++) {
                String sessionId = "" + Integer.parseInt((String) de.get(i));
                startSessions = ServiceLocator.getThreadUtils().updateCampaignSessionStatus(sessionId, "" + AppContext.startParameter);
                if (startSessions < 0) {
                    return ApiResponses.result(startSessions);
                }
                ServiceLocator.getAttachmentManager().insertChange("9", sessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110", "");
            }
            return ApiResponses.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
        }
        return ApiResponses.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
    }

    public static String activateSessions(HttpSession session, String sessionIds) {
        Vector de = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        String dx = ApiResponses.checkIntegerList("sessionIds", de);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 773);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        Vector succeeds = new Vector();
        Iterator it = de.iterator();
        // sessions not in a startable state are taken out and reported back
        while (it.hasNext()) {
            String currentSesId = (String) it.next();
            String currentState = ServiceLocator.getSelectEngine().getSessionState(currentSesId);
            if ((!currentState.equalsIgnoreCase("4")) && (!currentState.equalsIgnoreCase("1")) && (!currentState.equalsIgnoreCase("5"))) {
                succeeds.add(currentSesId);
                it.remove();
            }
        }
        if (de.size() > 0) {
            int startSessions = ServiceLocator.getThreadUtils().activateSessions(de);
            if (startSessions >= 0) {
                Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
                ServiceLocator.getAttachmentManager().insertChangesWithInfos("9", de, new Vector(), CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110");
            }
            return ApiResponses.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
        }
        return ApiResponses.formatIdList(CConversionUtils.vectorStringToVectorInt(succeeds));
    }

    public static String startSchedules(HttpSession session, String scheduleIds) {
        int rc = -1;
        Vector ds = CConversionUtils.delimitedStringToStringVector(scheduleIds, ",");
        String dx = ApiResponses.checkIntegerList("scheduleIds", ds);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 775);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
        for (int i = 0; i < ds.size(); i++) {
            String initTcId = "" + Integer.parseInt((String) ds.get(i));
            rc = ServiceLocator.getThreadUtils().startSchedule(initTcId, "" + AppContext.startParameter);
            if (rc < 0) {
                return ApiResponses.result(rc);
            }
            ServiceLocator.getAttachmentManager().insertChange("25", initTcId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110", "");
        }
        return ApiResponses.result(rc);
    }

    public static String activateSchedules(HttpSession session, String scheduleIds) {
        Vector ds = CConversionUtils.delimitedStringToStringVector(scheduleIds, ",");
        String dx = ApiResponses.checkIntegerList("scheduleIds", ds);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 775);
        if (dx != null) {
            return dx;
        }
        CLocalization cs = (CLocalization) session.getAttribute("localization");
        int startSchedules = ServiceLocator.getThreadUtils().activateSchedules(ds);
        if (startSchedules >= 0) {
            Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
            ServiceLocator.getAttachmentManager().insertChangesWithInfos("25", ds, new Vector(), CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "110");
        }
        return ApiResponses.result(startSchedules);
    }

    public static String copySessions(HttpSession session, String sessionIds, String destCampaignId, String sessionsNewNames, String adaptationData) {
        Vector ds = CConversionUtils.delimitedStringToStringVector(sessionIds, ",");
        Vector namesStringsVec = CConversionUtils.delimitedStringToStringVector(sessionsNewNames, ",",true);
        String dx = ApiResponses.checkIdsAndNames("sessions", ds, namesStringsVec);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkIdParameter("destCampaignId", destCampaignId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 720);
        if (dx != null) {
            return dx;
        }
        Vector vecAdaptationIds = new Vector();
        if ((adaptationData != null) && (!adaptationData.trim().isEmpty())) {
            vecAdaptationIds = CConversionUtils.delimitedStringToIntegerVector(adaptationData, ",");
        }
        System.out.println("- - - - - - - Results to retain: " + vecAdaptationIds);
        int id = -1;
        Vector ids = new Vector();
        for (int i = 0; i < ds.size(); i++) {
            int idOfSourceSession = Integer.parseInt((String) ds.get(i));
            String nameOfNewSession = (String) namesStringsVec.get(i);
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ", "copying Session " + idOfSourceSession + " " + nameOfNewSession + "...");
            id = ItemCopier.copyCampaignSession(session, (short) 9, idOfSourceSession, nameOfNewSession, (short) 8, Integer.parseInt(destCampaignId), true, vecAdaptationIds);
            if (id <= 0) {
                return ApiResponses.result(id);
            }
            ids.add(id);
        }
        return ApiResponses.formatIdList(ids);
    }

    public static String copySchedules(HttpSession session, String schedulesIdS, String campaignId, String sessNames) {
        Vector ds = CConversionUtils.delimitedStringToStringVector(schedulesIdS, ",");
        Vector takeExisting = CConversionUtils.delimitedStringToStringVector(sessNames, ",",true);
        String dx = ApiResponses.checkIdsAndNames("sessions", ds, takeExisting);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkIdParameter("campaignId", campaignId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 750);
        if (dx != null) {
            return dx;
        }
        int id = -1;
        Vector ids = new Vector();
        for (int i = 0; i < ds.size(); i++) {
            int idOfSourceSchedule = Integer.parseInt((String) ds.get(i));
            String nameOfNewSchedule =  (String ) takeExisting.get(i)   ;
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ", "copying schedule " + idOfSourceSchedule + " " + nameOfNewSchedule + "...");
            id = ItemCopier.copySchedule(session, (short) 25, idOfSourceSchedule, nameOfNewSchedule, (short) 8, Integer.parseInt(campaignId), true);
            if (id <= 0) {
                return ApiResponses.result(id);
            }
            ids.add(id);
        }
        return ApiResponses.formatIdList(ids);
    }

    public static String enableCampaignSession(HttpSession session, String campaignSessionId) {
        String dx = ApiResponses.checkIdParameter("campaignSessionId", campaignSessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 736);
        if (dx != null) {
            return dx;
        }
        int ret = ServiceLocator.getThreadUtils().updateFreezeStatus("table_sess", "campaign_session_id", campaignSessionId, "1");
        if (ret > 0) {
            Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
            ServiceLocator.getAttachmentManager().insertChange("9", campaignSessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "94", "");
        }
        return ApiResponses.result(ret);
    }

    public static String disableCampaignSession(HttpSession session, String campaignSessionId) {
        String dx = ApiResponses.checkIdParameter("campaignSessionId", campaignSessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 748);
        if (dx != null) {
            return dx;
        }
        int ret = ServiceLocator.getThreadUtils().updateFreezeStatus("table_sess", "campaign_session_id", campaignSessionId, "0");
        if (ret > 0) {
            Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
            ServiceLocator.getAttachmentManager().insertChange("9", campaignSessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "95", "");
        }
        return ApiResponses.result(ret);
    }

    public static String updateCampaignSession(HttpSession session, String campaignSessionId, String attributes, String values) {
        String dx = ApiResponses.checkIdParameter("campaignSessionId", campaignSessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 749);
        if (dx != null) {
            return dx;
        }
        String ret = AdminApiHandler.updateAttributes(session, (short) 9, campaignSessionId, attributes, values);
        if (ApiResponses.isSuccess(ret)) {
            int test = ServiceLocator.getThreadUtils().updateFreezeStatus("table_sess", "campaign_session_id", campaignSessionId, "2");
            if (test > 0) {
                Calendar nowGMT = CCalendarUtils.getTimezonedInstance();
                ServiceLocator.getAttachmentManager().insertChange("9", campaignSessionId, CCalendarUtils.calendarToString(nowGMT), "" + session.getAttribute("user_id"), "96", values);
            }
        }
        return ret;
    }

    public static String fetchSessionState(HttpSession session, String sessionId) {
        String dx = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 749);
        if (dx != null) {
            return dx;
        }
        return AdminApiHandler.formatOperationResult(session, (short) 9, sessionId);
    }

    public static String createConfiguration(HttpSession session, HttpServletRequest request, String categoryId, String configurationName) {
        String dx = ApiResponses.checkIdParameter("categoryId", categoryId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkNotEmpty("configurationName", configurationName);
        if (dx != null) {
            return dx;
        }
        String jarName = ServiceLocator.getSelectEngine().getJarNameForCategory(categoryId);
        if (jarName != null && jarName.length() > 0 && jarName.indexOf(".") > 0) {
            dx = ApiResponses.checkRight(session, 725);
            if (dx != null) {
                return dx;
            }
            String xXml = ApiResponses.readBody(request);
            if (ServiceLocator.getSelectEngine().countMatching("table_conf", "conf_name", configurationName, "jar_name", jarName) > 0) {
                return ApiResponses.error("Configuration name already exists!");
            }
            int confIdNum = ServiceLocator.getAttachmentManager().insertConfiguration(jarName, configurationName, xXml);
            if (confIdNum <= 0) {
                return ApiResponses.errorWithCode(confIdNum, "Couldn't create the configuration");
            }
            return ApiResponses.intResponse(confIdNum);
        }
        return ApiResponses.error("Invalid jar name!");
    }

    public static String deleteConfigurations(HttpSession session, String configurationIds) {
        Vector vec = CConversionUtils.delimitedStringToStringVector(configurationIds, ",");
        String dx = ApiResponses.checkIntegerList("configurationIds", vec);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 745);
        if (dx != null) {
            return dx;
        }
        int ret = ServiceLocator.getSqlDeleteQueries().deleteConfigurations(vec);
        return ApiResponses.result(ret);
    }

    public static String createConfigurationFromId(HttpSession session, HttpServletRequest request, String configurationId, String configurationName) {
        String dx = ApiResponses.checkIdParameter("configurationId", configurationId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkNotEmpty("configurationName", configurationName);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkRight(session, 725);
        if (dx != null) {
            return dx;
        }
        String jarName = ServiceLocator.getSelectEngine().getJarNameForConfiguration(configurationId);
        if (jarName != null && jarName.length() > 0 && jarName.indexOf(".") > 0) {
            if (ServiceLocator.getSelectEngine().countMatching("table_conf", "conf_name", configurationName, "jar_name", jarName) > 0) {
                return ApiResponses.error("Configuration name already exists!");
            }
            String xXml = ServiceLocator.getSelectEngine().getConfigurationContent(configurationId);
            int confIdNum = ServiceLocator.getAttachmentManager().insertConfiguration(jarName, configurationName, xXml);
            if (confIdNum <= 0) {
                return ApiResponses.errorWithCode(confIdNum, "Couldn't create the configuration");
            }
            return ApiResponses.intResponse(confIdNum);
        }
        return ApiResponses.error("Invalid jar name!");
    }

    public static String syncCategory(HttpSession session, String instanceId, String categoryId, String syncId) {
        String dx = ApiResponses.checkIdParameter("instanceId", instanceId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkIdParameter("categoryId", categoryId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkIdParameter("syncId", syncId);
        if (dx != null) {
            return dx;
        }
        ServiceLocator.getAttachmentManager().updateInstanceSyncId(instanceId, categoryId, syncId);
        return ApiResponses.successResponse();
    }

    public static String getDeleteCount(HttpSession session, String instanceId, String categoryId) {
        String dx = ApiResponses.checkIdParameter("instanceId", instanceId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkIdParameter("categoryId", categoryId);
        if (dx != null) {
            return dx;
        }
        String rc = "" + ServiceLocator.getSqlDeleteQueries().deleteSynchronization(instanceId, categoryId);
        return ApiResponses.valueResponse(rc, "nbDelete");
    }

    public static String getUserSessionStatus(HttpSession session, String sessionId, String campaignSessionId, String userId) {
        String dx = ApiResponses.checkIdParameter("sessionId", sessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkIdParameter("agentId", campaignSessionId);
        if (dx != null) {
            return dx;
        }
        dx = ApiResponses.checkIdParameter("userId", userId);
        if (dx != null) {
            return dx;
        }
        String drs = ServiceLocator.getSelectEngine().getUserSessionStatus(sessionId, campaignSessionId, userId);
        return ApiResponses.textResponse(drs);
    }

	public static String getCampaignTree (HttpSession session, String treeFilter, String cached, String date) {
		long timeTag_start = CCalendarUtils.getCurrentTimeMillis();

		String strJSON = ApiResponses.checkRight(session, 600);
		if (strJSON != null)
			return strJSON;

		// Checking prohibited keywords...
		strJSON = ApiResponses.checkTreeFilter("treeFilter", treeFilter);
		if (strJSON != null)
			return strJSON;

		if (treeFilter == null)
			treeFilter = "";
		
		long timeTag_cache = 0;
		try {
			if (date != null)
				timeTag_cache = Long.parseLong(date);
		} catch (Exception e) {
			// not a number: handled as if the client had no cache
		}
		if (cached != null && cached.equalsIgnoreCase(Boolean.TRUE.toString())) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
					"Fetching the campaign tree from the server cache...");

			strJSON = AuthSessionUtils.getTreeCache2(session, treeFilter, "8"); 

			if (strJSON != null) {
				long timeTag_return = CCalendarUtils.getCurrentTimeMillis();
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
						"-------------------------------------------");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
						"TIME TO RETURN STRAIGHT CAMPAIGN CACHE: " + CCalendarUtils.millisTimeToDurationString(timeTag_return - timeTag_start));
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
						"-------------------------------------------");
				return strJSON;
			}
		} else {
			if (cached != null && cached.equalsIgnoreCase("smart")) {
				// smart caching mode
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
						"Fetching the campaign tree from the smart cache...");
				
				// if the client has a cache, we check there are some changes on the server
				if (timeTag_cache > 0) {
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ",
							"The client has a cache dated from " + CCalendarUtils.millisTimeToDateString(timeTag_cache));

					if (!isCacheStale(session, timeTag_cache))
						return ApiResponses.info("Please use cache client side (no changes have been detected since the cache date you provided");
				} else
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
							"The client has no cache -> elligible to cache server-side");

				// we check there is a cache
				long time_tag2 = AuthSessionUtils.getTreeCacheTime2(session, treeFilter, "8"); 
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
						"- now (UTC)        = " + CCalendarUtils.getCurrentTimeUTC());

				// we check the cache is younger than the changes
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
						"- cache time (UTC) = " + CCalendarUtils.millisTimeUTCToDateString(time_tag2));
				if (time_tag2 > 0 && !isCacheStale(session, (long)time_tag2)) {
					// THE CACHE CAN BE USED -> IS IT IN DB? IN SESSION?
					if (strJSON == null)
						strJSON = AuthSessionUtils.getTreeCache2(session, treeFilter, "8"); 
					
					if (strJSON != null) {
						long timeTag_return = CCalendarUtils.getCurrentTimeMillis();
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
								"-------------------------------------------");
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
								"TIME TO RETURN SMART CAMPAIGN CACHE: " + CCalendarUtils.millisTimeToDurationString(timeTag_return - timeTag_start));
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
								"-------------------------------------------");

						// we update the cache time before passing the cache to the client
						long time_tag = CCalendarUtils.getCurrentTimeMillisUTC();
						if (AuthSessionUtils.updateTreeCacheTimeInMillis2(session, "8", time_tag))
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
									"Updated the cache time to " + CCalendarUtils.millisTimeToCalendar(time_tag));
						else
							CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ",
									"Couldn't update the cache time!");
						
						return strJSON;
					}
				}
			}
		}

		// fetch data from scratch
		strJSON = ServiceLocator.getSpecificationTreeBuilder().getCampaignTree(session, treeFilter);

		// the data is fetched fresh and goes to the standard cache
		if (treeFilter == null || treeFilter.trim().length() == 0)
			AuthSessionUtils.insertTreeCache2(session, "8", CCalendarUtils.getCurrentTimeMillisUTC(), strJSON);

		long timeTag_return = CCalendarUtils.getCurrentTimeMillis();

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
				"-------------------------------------------");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
				"TIME TO RETURN FRESH CAMPAIGN TREE: "
						+ CCalendarUtils.millisTimeToDurationString(timeTag_return - timeTag_start));
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ",
				"-------------------------------------------");

		return strJSON;
	}
	
	private static boolean isCacheStale (HttpSession session, long time_tag2) {
		// we check the cache is younger than the changes
		Vector modules = new Vector();
		modules.add("8");
		modules.add("9");
		modules.add("25");
		modules.add("35");
		
		String strCache_latest_date_fr = CCalendarUtils.millisTimeToDateString(time_tag2);
		
		boolean changed = !ServiceLocator.getSelectEngine().countChangesSince(modules, strCache_latest_date_fr).equals("0");
		if (!changed) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
					">>> no change detected on leaves");
			// we check there is no structural change either
			long lServerCacheTime = 0;
			try {
				lServerCacheTime = ((Long)CServer.treeStructureLastChanges.get((short) 8));
			} catch (Exception e) {
				// no structure change time recorded
			}
			if (time_tag2 < lServerCacheTime) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
						">>> change(s) detected on tree structure");
				changed = true;
			} else
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
						">>> no change detected on tree structure");
		} else
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
					">>> change(s) detected on leaves");
		
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
				">>> Changes occurred since the cache was captured: " + changed);

		// we check the client rights were not modified already
		if (!changed) {
			Vector<Integer> team_ids = (Vector)session.getAttribute("filtered_team_ids");
			if (team_ids == null || team_ids.isEmpty())
				team_ids = (Vector)session.getAttribute("team_ids");
			int team_id = team_ids.get(0);

			long lTeamCacheTime = 0;
			try {
				lTeamCacheTime = ((Long)CServer.lastAccessRightsChanges.get(team_id));
			} catch (Exception e) {
				// no rights change time recorded for this team
			}
			if (lTeamCacheTime > 0 && time_tag2 < lTeamCacheTime) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
						">>> change(s) detected on access rights");
				changed = true;
			} else
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
						">>> no change detected on access rights");
		}
		
		if (changed) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
					"Changes occurred since the cache was captured");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
		} else {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", 
					"No change detected");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
		}

		return changed;
	}

	public static String getTreeJson (HttpSession session) {
    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTreeXml((CLocalization)session.getAttribute("localization")));
	}

	public static String getExploratoryData (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine()
    			.getExploratorySessionXml(exploratorySessionId, localization, "" + session.getAttribute("timetag_id")));
	}

	public static String getExploratoryDataFiltered (HttpSession session, String exploratorySessionId, String filter) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExploratorySessionFilteredXml(exploratorySessionId, filter, localization));
	}

	public static String getExploratoryRows (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExploratoryRowsXml(exploratorySessionId));
	}

	public static String getExploratoryListOrEmpty (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

		int sut_id = ServiceLocator.getSelectEngine().getExploratorySutId(exploratorySessionId);
		if (SutApiHandler.canAccessSut("" + sut_id))
			return CConversionUtils.xmlToJson("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>" + "</list>");
		
    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExploratoryListXml(exploratorySessionId));
	}

	public static String getExploratoryRecords (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExploratoryRecordsXml(session, exploratorySessionId));
	}

	public static String getTableExplJson (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTableXml("table_expl", "expl", exploratorySessionId));
	}

	public static String getRecordsAt (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExploratoryInfoXml(exploratorySessionId));
	}

	public static String getAgData (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExploratoryItemsXml(exploratorySessionId));
	}

	public static String getExploratoryByType35(HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine()
    			.getTypedExploratoryXml("35", exploratorySessionId, localization));
	}
	
	public static String getBnData (HttpSession session, String exploratorySessionId) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getExploratoryEntriesXml(exploratorySessionId));
	}

	public static String getFreezeStatus (HttpSession session, String campaignId) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (strJSON != null)
			return strJSON;
		
		return ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getFreezeStatus(campaignId), "freezeStatus");
	}
	
	public static String getAccessTreeJson (HttpSession session) {
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAccessTreeXml((CLocalization)session.getAttribute("localization")));
	}
	
	public static String getFrozenCampaign (HttpSession session, String campaignId, String frozen) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkBooleanParameter("frozen", frozen);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().setCampaignFrozen(
				campaignId, Boolean.parseBoolean(frozen), (CLocalization)session.getAttribute("localization")), AppContext.isNotDefaultThread());
	}

	public static String getCampaignWithLocalization (HttpSession session, String campaignId) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (strJSON != null)
			return strJSON;

		return ServiceLocator.getSelectEngine().getCampaignWithLocalization(campaignId, (CLocalization)session.getAttribute("localization"));
	}

	public static String getCampaignInfoJson (HttpSession session, String campaignId) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCampaignInfoXml(campaignId));
	}
	
	public static String getCampaignTreeFiltered (HttpSession session, String campaignId, String treeFilter) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaignId);
		if (strJSON != null)
			return strJSON;
		// Checking prohibited keywords...
		strJSON = ApiResponses.checkTreeFilter("treeFilter", treeFilter);
		if (strJSON != null)
			return strJSON;
		
		if (treeFilter == null)
			treeFilter = "";
		
    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCampaignTreeXml(campaignId, treeFilter));
	}
	
	public static String getScheduleTree (HttpSession session, String scheduleId, String treeFilter) {
		String strJSON = ApiResponses.checkIdParameter("scheduleId", scheduleId);
		if (strJSON != null)
			return strJSON;
		// Checking prohibited keywords...
		strJSON = ApiResponses.checkTreeFilter("treeFilter", treeFilter);
		if (strJSON != null)
			return strJSON;
		
		if (treeFilter == null)
			treeFilter = "";
		
    	return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleTreeXml(scheduleId, treeFilter));
	}

	public static String getCampaignsForDates (HttpSession session, String campaignIds, String startDate, String stopDate) {
		return getCampaignsForDatesByIds(session, campaignIds, startDate, stopDate);
	}

	public static String getCampaignsForDatesQuery (HttpSession session, String hql_query, String startDate, String stopDate) {
		String campaign_ids = ServiceLocator.getSpecificationTreeBuilder().campaignIdsInFolder(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsForDatesByIds(session, campaign_ids, startDate, stopDate);
	}

	public static String getCampaignsForDatesByIds (HttpSession session, String campaignIds, String startDate, String stopDate) {
		if (campaignIds == null || campaignIds.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

		String strJSON = ApiResponses.checkIntegerList("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDate("startDate", startDate);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDate("stopDate", stopDate);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkRight(session, 717);
		if (strJSON != null)
			return strJSON;

		// the period covers whole days
		Calendar calBegin = CCalendarUtils.stringToCalendar(startDate);
		calBegin.set(Calendar.HOUR_OF_DAY, 0);
		calBegin.set(Calendar.MINUTE, 0);
		calBegin.set(Calendar.SECOND, 0);
		calBegin.set(Calendar.MILLISECOND, 1);

		Calendar calStop = CCalendarUtils.stringToCalendar(stopDate);
		calStop.set(Calendar.HOUR_OF_DAY, 23);
		calStop.set(Calendar.MINUTE, 59);
		calStop.set(Calendar.SECOND, 59);
		calStop.set(Calendar.MILLISECOND, 999);
		
		return ServiceLocator.getSelectEngine().getCampaignsForDates(calBegin, calStop, vCampaignIds, -1);
	}

	public static String getCampaignsBetweenDates (HttpSession session, String campaignIds, String startDate, String stopDate) {
		return getCampaignsBetweenByIds(session, campaignIds, startDate, stopDate);
	}

	public static String getCampaignsBetweenDatesQuery (HttpSession session, String hql_query, String startDate, String stopDate) {
		String campaign_ids = ServiceLocator.getSpecificationTreeBuilder().campaignIdsInFolder(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsBetweenByIds(session, campaign_ids, startDate, stopDate);
	}

	public static String getCampaignsBetweenByIds (HttpSession session, String campaignIds, String startDate, String stopDate) {
		if (campaignIds == null || campaignIds.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");
		
		String strJSON = ApiResponses.checkIntegerList("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDate("startDate", startDate);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDate("stopDate", stopDate);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkRight(session, 717);
		if (strJSON != null)
			return strJSON;

		// the period covers whole days
		Calendar calBegin = CCalendarUtils.stringToCalendar(startDate);
		calBegin.set(Calendar.HOUR_OF_DAY, 0);
		calBegin.set(Calendar.MINUTE, 0);
		calBegin.set(Calendar.SECOND, 0);
		calBegin.set(Calendar.MILLISECOND, 1);

		Calendar calStop = CCalendarUtils.stringToCalendar(stopDate);
		calStop.set(Calendar.HOUR_OF_DAY, 23);
		calStop.set(Calendar.MINUTE, 59);
		calStop.set(Calendar.SECOND, 59);
		calStop.set(Calendar.MILLISECOND, 999);
		
		return ServiceLocator.getSelectEngine().getCampaignsBetweenDates(calBegin, calStop, vCampaignIds, -1);
	}
	
	public static String getCampaignsByIds (HttpSession session, String campaignIds) {
		return getCampaignsByIdsJson(session, campaignIds);
	}

	public static String getCampaignsByIdsQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceLocator.getSpecificationTreeBuilder().campaignIdsInFolder(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsByIdsJson(session, campaign_ids);
	}

	public static String getCampaignsByIdsJson (HttpSession session, String campaignIds) {
		if (campaignIds == null || campaignIds.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

		String strJSON = ApiResponses.checkIntegerList("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkRight(session, 714);
		if (strJSON != null)
			return strJSON;
		
		return  CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCampaignInfosXml(vCampaignIds));
	}
	
	public static String getCampaignsSummary (HttpSession session, String campaignIds) {
		return getCampaignsSummaryJson(session, campaignIds);
	}

	public static String getCampaignsSummaryQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceLocator.getSpecificationTreeBuilder().campaignIdsInFolder(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsSummaryJson(session, campaign_ids);
	}

	public static String getCampaignsSummaryJson (HttpSession session, String campaignIds) {
		if (campaignIds == null || campaignIds.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

		String strJSON = ApiResponses.checkIntegerList("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkRight(session, 715);
		if (strJSON != null)
			return strJSON;
		
		return  CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCampaignSummariesXml(vCampaignIds));
	}
	
	public static String getCampaignsDetail (HttpSession session, String campaignIds) {
		return getCampaignsDetailJson(session, campaignIds);
	}

	public static String getCampaignsDetailQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceLocator.getSpecificationTreeBuilder().campaignIdsInFolder(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsDetailJson(session, campaign_ids);
	}

	public static String getCampaignsDetailJson (HttpSession session, String campaignIds) {
		if (campaignIds == null || campaignIds.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

		String strJSON = ApiResponses.checkIntegerList("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkRight(session, 894);
		if (strJSON != null)
			return strJSON;
		
		LinkedHashMap hmCampaigns = ConnectionRecovery.parseIdNameLinkedMap(ServiceLocator.getSelectEngine().getCampaignIdNames(vCampaignIds));

		return AdminApiHandler.buildResultsJson(AdminApiHandler.getCampaignSessionCondition(new Vector<String>(hmCampaigns.keySet())));
	}
	
	public static String getCampaignsExtra (HttpSession session, String campaignIds) {
		return getPieChartData(session, campaignIds);
	}

	public static String getCampaignsExtraQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceLocator.getSpecificationTreeBuilder().campaignIdsInFolder(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getPieChartData(session, campaign_ids);
	}

	// ============================================================
	// the agent's commands (acme.SqlQueryEngine): the tests and testcases of a session, scanning jobs,
	// attachments, self-service sessions, folders and monitoring
	// ============================================================

	/** {"testId":[{"id","name"}]} */
	public static String getSessionTestAttachments(HttpSession session, String sessionId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionTestAttachmentsJson(sessionId);
	}

	/** {"testId":[{"id","name"}]} */
	public static String getSessionTestAssets(HttpSession session, String sessionId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionTestAssetsJson(sessionId);
	}

	/** {"testcaseId":[{"id","name"}]} */
	public static String _getSessionTestcaseAttachments(HttpSession session, String sessionId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionTestcaseAttachmentsJson(sessionId);
	}

	/** {"testId":[{"name","value"}]} ({"testcaseId":..} when testcases) */
	private static String sessionCustomFields(String sessionId, String kind, boolean testcases) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionCustomFieldsJson(sessionId, kind, testcases);
	}

	public static String _getSessionTestsBooleanCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "boolean", false); }
	public static String _getSessionTestsIntegerCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "integer", false); }
	public static String _getSessionTestsStringCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "string", false); }
	public static String _getSessionTestsHtmlCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "html", false); }
	public static String _getSessionTestsStringChoiceCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "choice", false); }
	public static String _getSessionTestcasesBooleanCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "boolean", true); }
	public static String _getSessionTestcasesIntegerCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "integer", true); }
	public static String _getSessionTestcasesStringCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "string", true); }
	public static String _getSessionTestcasesHtmlCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "html", true); }
	public static String _getSessionTestcasesStringChoiceCustomFields(HttpSession session, String sessionId) { return sessionCustomFields(sessionId, "choice", true); }

	/** {"id":{names..}}: texts of the latest content of the session's tests (testcases when testcases) */
	private static String sessionTexts(String sessionId, boolean testcases, String[] names, String columns) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionTextsJson(sessionId, testcases, names, columns);
	}

	public static String getSessionTestPrerequisitesAndDescriptions(HttpSession session, String sessionId) {
		return sessionTexts(sessionId, false, new String[] {"prerequisites", "description"}, "d.test_prerequisites, d.test_description");
	}

	public static String getSessionTestCanonicalPathsAndAdditionalInfos(HttpSession session, String sessionId) {
		return sessionTexts(sessionId, false, new String[] {"canonicalPath", "additionalInfo"}, "d.test_canonicalPath, d.additional_info");
	}

	public static String getSessionTestcaseAdditionalInfos(HttpSession session, String sessionId) {
		return sessionTexts(sessionId, true, new String[] {"additionalInfo"}, "d.additional_info");
	}

	public static String getSessionTestcaseDescriptionsAndStepsAndEditorTypes(HttpSession session, String sessionId) {
		return sessionTexts(sessionId, true, new String[] {"description", "steps", "editorType"}, "d.testcase_description, d.testcase_steps, d.editor_type");
	}

	/** {"list":{"testcase":[{"id","instanceId","status"}]}}: what the agent counts when the session ends */
	public static String getSessionTestcasesResults(HttpSession session, String sessionId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionTestcasesResultsJson(sessionId);
	}

	public static String getSessionTestcaseExecutionId(HttpSession session, String sessionId, String testcaseId, String instanceId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		if(strError == null) strError = ApiResponses.checkIdParameter("testcaseId", testcaseId);
		if(strError == null) strError = ApiResponses.checkIdParameter("instanceId", instanceId);
		if(strError != null) return strError;
		String strExecutionId = ServiceLocator.getSelectEngine().getTestcaseExecutionId(sessionId, testcaseId, instanceId);
		return ApiResponses.intResponse(strExecutionId.length() == 0 ? -1 : Integer.parseInt(strExecutionId));
	}

	/** {"testcaseExecutionId":[{"id","name"}]}: the attachments of the testcase executions (comma list) */
	public static String getSessionTestcaseExecutionAttachments(HttpSession session, String testcaseIds) {
		Vector vIds = CConversionUtils.delimitedStringToStringVector(testcaseIds, ",");
		String strError = ApiResponses.checkIntegerList("testcaseIds", vIds);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getTestcaseExecutionAttachmentsJson(vIds);
	}

	/** {"scanningJobId","categoryId","confId","additionalScanningJobAvailable"} of the agent's first armed scanning job, else an info */
	public static String getFirstAvailableArmedScanningJob(HttpSession session, String agentId) {
		String strError = ApiResponses.checkIdParameter("agentId", agentId);
		return strError != null ? strError : ServiceLocator.getCampaignSessionTransactions().getAllArmedScanningJobs(agentId);
	}

	/** the status of the scanning job; the body is its output */
	public static String _updateScanningJob(HttpSession session, HttpServletRequest request, String scanningJobId, String scanningJobStatus) {
		String strError = ApiResponses.checkIdParameter("scanningJobId", scanningJobId);
		if(strError == null) strError = ApiResponses.checkIdParameter("scanningJobStatus", scanningJobStatus);
		if(strError != null) return strError;
		return ApiResponses.result(ServiceLocator.getThreadUtils().updateScanningJob(scanningJobId, scanningJobStatus, ApiResponses.readBody(request)));
	}

	/**
	 * A test the agent scanned (testId: its canonical path; body {"name","description","testcases":"[index name, ...]"}): created in the
	 * first folder of the running scanning job's category when no test has that path, then given the testcases it lacks. Answers the test's id.
	 */
	public static String createTestcase(HttpSession session, HttpServletRequest request, String testId) {
		String strError = ApiResponses.checkNotEmpty("testId", testId, 255);
		if(strError != null) return strError;
		JSONObject scanned;
		try {
			scanned = new JSONObject(ApiResponses.readBody(request));
		} catch(JSONException | NullPointerException e) {
			scanned = new JSONObject(); // a body that cannot be read names nothing: the test keeps its path as name
		}
		String strTestId = ServiceLocator.getSelectEngine().getTestIdByCanonicalPath(testId);
		if(strTestId.length() == 0) {
			String strFolderId = ServiceLocator.getSelectEngine().getRunningScanningJobFolderId();
			if(strFolderId.length() == 0) return ApiResponses.error("No running scanning job to create the test " + testId + " in");
			String userId = "" + session.getAttribute("user_id");
			int intTestId = ServiceLocator.getAttachmentManager().insertTest(scanned.optString("name", testId), "0", userId, userId, strFolderId);
			int dataId = intTestId <= 0 ? -1 : ServiceLocator.getAttachmentManager().insertTestContent("" + intTestId, "10", "1", "1", "5", testId, scanned.optString("description"), "", "", "0", "0", "", "1");
			if(dataId <= 0 || ServiceLocator.getAttachmentManager().moveTestTimetag("" + intTestId, "" + dataId) < 0)
				return ApiResponses.errorWithCode(-1, "Couldn't create the test " + testId);
			strTestId = "" + intTestId;
		}
		Vector names = ServiceLocator.getSelectEngine().getTestcaseNames(strTestId);
		String testcases = scanned.optString("testcases", "[]").trim();
		String[] items = testcases.length() <= 2 ? new String[0] : testcases.substring(1, testcases.length() - 1).split(", ");
		for(int i = 0; i < items.length; i++) {
			String name = items[i].substring(items[i].indexOf(' ') + 1);
			if(names.contains(name)) continue;
			int caseId = ServiceLocator.getAttachmentManager().insertTestCase("" + (names.size() + 1), name, "1", "1", strTestId);
			int caseDataId = caseId <= 0 ? -1 : ServiceLocator.getAttachmentManager().insertTestCaseContent("table_case_data", "", "", "", "0", "1");
			if(caseDataId <= 0 || ServiceLocator.getAttachmentManager().affectTestCaseContent("" + caseId, "" + caseDataId) < 0
					|| ServiceLocator.getAttachmentManager().linkCase("" + caseDataId, "10") < 0)
				return ApiResponses.errorWithCode(-1, "Couldn't create the testcase " + name);
			names.add(name);
		}
		return ApiResponses.intResponse(Integer.parseInt(strTestId));
	}

	/** ends the agent's self-service entry of the session */
	public static String deleteSelfService(HttpSession session, String sessionId, String agentId, String userId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		if(strError == null) strError = ApiResponses.checkIdParameter("agentId", agentId);
		if(strError == null) strError = ApiResponses.checkIdParameter("userId", userId);
		if(strError != null) return strError;
		return ApiResponses.result(ServiceLocator.getSqlDeleteQueries().deleteSelfServiceSession(sessionId, agentId, userId));
	}

	/** the attachment table and its id column of a node type: 50 the test the agent ran (it sends the test's id), else ExportScope's */
	private static String[] agentAttachmentTable(String nodeType) {
		if("50".equals(nodeType)) return new String[] {"table_test", "test_id"};
		return new String[] {ExportScope.getTypeName(Short.parseShort(nodeType)), ExportScope.getObjectTypeName(Short.parseShort(nodeType))};
	}

	/** the file of the multipart body "file" as a new attachment of the node; answers the attachment's id */
	public static String uploadAttachment(HttpSession session, HttpServletRequest request, String treeType, String attachmentName, String nodeType, String nodeId) {
		String strError = ApiResponses.checkIdParameter("nodeType", nodeType);
		if(strError == null) strError = ApiResponses.checkIdParameter("nodeId", nodeId);
		if(strError == null) strError = ApiResponses.checkNotEmpty("attachmentName", attachmentName, 255);
		if(strError != null) return strError;
		String[] table = agentAttachmentTable(nodeType);
		if(table[0] == null) return ApiResponses.error("No attachments for node type " + nodeType);
		int size = -1;
		try { size = (int) request.getPart("file").getSize(); } catch(Exception e) { }
		return ApiResponses.intResponse(ServiceLocator.getAttachmentManager().uploadAttachmentFromRequest(session, request, table[0], table[1], nodeId, attachmentName, size, false));
	}

	/** the latest content of the attachment (of the node type's table, 7: testcase) as the response body; 404 when there is none */
	public static String downloadAttachment(HttpSession session, javax.servlet.http.HttpServletResponse response, String treeType, String nodeType, String attachmentId) {
		String strError = ApiResponses.checkIdParameter("nodeType", nodeType);
		if(strError == null) strError = ApiResponses.checkIdParameter("attachmentId", attachmentId);
		if(strError != null) return strError;
		String table = agentAttachmentTable(nodeType)[0];
		if(table == null) return ApiResponses.error("No attachments for node type " + nodeType);
		File file = ServiceLocator.getSelectEngine().downloadAttachment(table, attachmentId, false, System.getProperty("java.io.tmpdir") + File.separator + "attachments",
				java.util.UUID.randomUUID() + "_", new com.zenrano.xcommon.type.CMutableBoolean(false));
		try {
			if(file == null) {
				response.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_FOUND);
				return null;
			}
			response.setContentType("application/octet-stream");
			response.getOutputStream().write(java.nio.file.Files.readAllBytes(file.toPath()));
			response.flushBuffer();
		}
		catch(java.io.IOException e) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "couldn't send attachment " + attachmentId + ": " + e);
		}
		finally {
			if(file != null) file.delete();
		}
		return null;
	}

	/** {"test":[{"id","name","canonicalPath"}]}: the tests of the category */
	public static String getCategoryTestsWithCanonicalPath(HttpSession session, String categoryId) {
		String strError = ApiResponses.checkIdParameter("categoryId", categoryId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getCategoryTestsWithCanonicalPathJson(categoryId);
	}

	/** {"folders":{"folder":[{"id","name","parentId","categoryId"}]}} */
	public static String getFolderTreeStructure(HttpSession session) {
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getFolderTreeStructureXml());
	}

	/** {"list":{"object":[{"id","monitoredId"}]}} */
	public static String getSessionMonitoredServers(HttpSession session, String sessionId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSessionMonitoredServersXml(sessionId));
	}

	/** {"list":{"object":{"monitoringId","monitoringConfigurationId","configuration"}}} */
	public static String getScheduleMonitoringConfiguration(HttpSession session, String scheduleId) {
		String strError = ApiResponses.checkIdParameter("scheduleId", scheduleId);
		return strError != null ? strError : CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getScheduleMonitoringConfigurationXml(scheduleId));
	}

	/** {"testId":[{"id","name","connectorIndex"}]}: defects of the session's tests found in this session */
	public static String getSessionTestBugsInCurrentSession(HttpSession session, String sessionId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionTestDefectsJson(sessionId, false);
	}

	/** the same, found in the other sessions */
	public static String getSessionTestBugsInOtherSessions(HttpSession session, String sessionId) {
		String strError = ApiResponses.checkIdParameter("sessionId", sessionId);
		return strError != null ? strError : ServiceLocator.getSelectEngine().getSessionTestDefectsJson(sessionId, true);
	}
}
