package com.zenrano.xapiserver;

import acme.GlobalSettings2;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceRegistry;
import acme.ShortSamples;
import acme.XStudioUtilities;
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

public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread
{
         private static final Object lock=new  Object();

       public static String getPieChartData(HttpSession session, String campaignIds) {
    	        if (campaignIds == null || campaignIds.trim().length() == 0) {
    	            final CLocalization localization = (CLocalization)session.getAttribute("localization");
    	            return "{\"result\":\"failure\",\"message\":\"" + localization.getTerm("error.content._Missing_selection", "element.campaign") + "<br/><br/>" + localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns") + "\"}";
    	        }

    	        final Vector campaigns = CConversionUtils.delimitedStringToStringVector(campaignIds, ",");

    	        final String campaignIdsError = ApiResponses.checkIdsParam("campaignIds", campaigns);
    	        if (campaignIdsError != null) {
    	            return campaignIdsError;
    	        }

    	        // Verify user's session
    	        // Case 1 : User is not logged
    	        // Case 2 : User session has expired
    	        final String sessionError = ApiResponses.checkSession(session, 712);
    	        if (sessionError != null) {
    	            return sessionError;
    	        }

    	        final String timetagId = "" + session.getAttribute("timetag_id");
    	        final CLocalization localization = (CLocalization)session.getAttribute("localization");

    	        final Vector campaignsVector = XStudioUtilities.nodesToTestcaseVector(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getTestcasesXml(campaigns)), "//testcase"), true);
    	        final HashMap campaignsTable = XStudioUtilities.toTestcaseMap(campaignsVector);


    	        int nbSuccess = 0;
    	        int nbFailure = 0;
    	        int nbNotTested = 0;
    	        int nbNotExe = 0;
    	        int nbIndefinite = 0;
    	        int NbPartiallyTested = 0;
    	        
    	        Vector[] vectResultExpect = new Vector[GlobalSettings2.requirementPropsAlt.nbConnectors]; // id results expectations
    	        HashMap[] tableSuccessfulResultId = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors]; // id results probes reported
    	        Hashtable[] hashResultExpect = new Hashtable[GlobalSettings2.requirementPropsAlt.nbConnectors];
    	        
    	        for (int cIndex = 0; cIndex < GlobalSettings2.requirementPropsAlt.nbConnectors; cIndex = cIndex + 1) {
    	            vectResultExpect[cIndex] = XStudioUtilities.nodesToIdVector(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsXml(cIndex, campaigns)), "//object"));
    	            tableSuccessfulResultId[cIndex] = ServiceRegistry.getCoverageService().getSuccessfulResults(cIndex, vectResultExpect[cIndex], timetagId);
    	            hashResultExpect[cIndex] = XStudioUtilities.buildCoverageTable(vectResultExpect[cIndex], tableSuccessfulResultId[cIndex], campaignsTable);
    	            try {Enumeration keys = hashResultExpect[cIndex].keys();
    	                while (keys.hasMoreElements()) {
    	                    final int objectId = ((Integer)keys.nextElement()).intValue();
    	                    switch(CLauncherUtils.testcasesResultsToTestResult((CCoverageStats)hashResultExpect[cIndex].get(Integer.valueOf(objectId)), GlobalSettings2.applicationPropsAlt.notExecutableSignificantResultInTestcases)) {
    	                    
    	                    
    	                    case 1:nbSuccess = nbSuccess + 1;break;
    	                    
    	                    case 2:nbFailure = nbFailure + 1;break;
    	                    
    	                    case 0:nbNotTested = nbNotTested + 1;break;
    	                    
    	                    case 4:nbNotExe = nbNotExe + 1;break;
    	                    				                  
    	                    default:NbPartiallyTested = NbPartiallyTested + 1;break;}}

    	            } catch(Exception e) {CTraceUtils.trace((short)3,GlobalSettings2.traceLevel,true,"{STANDARD      }  ","exception retrieving data from the hashtable to feed the piechart: " + e);e.printStackTrace();}}

    	        final int nbResult;
    	        if (GlobalSettings2.applicationPropsAlt != null && GlobalSettings2.applicationPropsAlt.doesIgnoreNotExecutableInProgressAndQuality()) {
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
    	        campaignIds = ServiceRegistry.getRequestService().filterCampaignIds(campaignIds);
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

    	        final String campaignIdsError = ApiResponses.checkIdsParam("campaignIds", campaigns);
    	        if (campaignIdsError != null) {
    	            return campaignIdsError;
    	        }

    	        // Verify user's session
    	        // Case 1 : User is not logged
    	        // Case 2 : User session has expired
    	        final String sessionError = ApiResponses.checkSession(session, 712);
    	        if (sessionError != null) {
    	            return sessionError;
    	        }

    	        final String timetagId = "" + session.getAttribute("timetag_id");
    	        final CLocalization localization = (CLocalization)session.getAttribute("localization");

    	        final Vector campaignsVector = XStudioUtilities.nodesToTestcaseVector(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getTestcasesXml(campaigns)), "//testcase"), true);
    	        final HashMap campaignsTable = XStudioUtilities.toTestcaseMap(campaignsVector);


    	        Vector[] vectResultExpect = new Vector[GlobalSettings2.requirementPropsAlt.nbConnectors]; // id results expectations
    	        HashMap[] tableSuccessfulResultId = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors]; // id results probes reported
    	        Hashtable[] hashResultExpect = new Hashtable[GlobalSettings2.requirementPropsAlt.nbConnectors];
    	        NodeList resultExpect;
    	        final String requirementsTree2Json = RequirementApi.getRequirementsTree2(session, "", "false", "true", null);
    	        for (int cIndex = 0; cIndex < GlobalSettings2.requirementPropsAlt.nbConnectors; cIndex = cIndex + 1) {
    	            resultExpect = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsXml(cIndex, campaigns)), "//object");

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

    	            vectResultExpect[cIndex] = XStudioUtilities.listToIdVector(alResultExpect);

    	            tableSuccessfulResultId[cIndex] = ServiceRegistry.getCoverageService().getSuccessfulResults(cIndex, vectResultExpect[cIndex], timetagId);
    	            hashResultExpect[cIndex] = XStudioUtilities.buildCoverageTable(vectResultExpect[cIndex], tableSuccessfulResultId[cIndex], campaignsTable);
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
    	        for (int cIndex = 0; cIndex < GlobalSettings2.requirementPropsAlt.nbConnectors; cIndex = cIndex + 1) {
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
     * @param campaignIdsJson list of campaign ids
     * @return coverage at each sut for each object in the spec <br/>
     * when client in error<br/>
     * {"result":"failure","message":"[ERROR MESSAGE]"}<br/>
     * when everything goes ok<br/>
     * {"columns_labels":["CS_0","CS_1","CS_2","CS_-1"],"objects":{"object":[{"id":"0","columns":[2,1,0,0]},{"id":"1","columns":[0,0,0,0]},{"id":"2","columns":[0,0,0,0]},{"id":"3","columns":[0,0,0,0]}]}}
     */
    public static String getSutCoverageJson(HttpSession session, String campaignIdsJson){
        return getSutCoverageMatrix(session, campaignIdsJson);
    }

    public static String getSutCoverageForRequest(HttpSession session, String campaignIds) {
        campaignIds = ServiceRegistry.getRequestService().filterCampaignIds(campaignIds);
        if(campaignIds.trim().length() == 0)
            return "{}";
        return getSutCoverageMatrix(session, campaignIds);
    }

    public static String getSutCoverageMatrix(HttpSession session, String campaignIdsJson)
    {

        if(campaignIdsJson==null || campaignIdsJson.trim().length()==0)
        {
            CLocalization localization=(CLocalization)session.getAttribute("localization");
            return "{\"result\":\"failure\",\"message\":\"" + localization.getTerm("error.content._Missing_selection", "element.campaign") + "<br/><br/>" + localization.getTerm("error.resolution._Select_item", "element.some_campaigns","element.campaigns") + "\"}";
        }

        Vector<String> campaignIdsVector = CConversionUtils.delimitedStringToStringVector(campaignIdsJson, ",");

        final String campaignIdsError = ApiResponses.checkIdsParam("campaignIds", campaignIdsVector);
        if (campaignIdsError != null) {
            return campaignIdsError;
        }

        // Verify user's session
        // Case 1 : User is not logged
        // Case 2 : User session has expired
        final String sessionError = ApiResponses.checkSession(session, 893);
        if (sessionError != null) {
            return sessionError;
        }

        Vector<Integer> campaign_ids = CConversionUtils.vectorStringToVectorInt(campaignIdsVector);

        // sut and campaign ids / names
        LinkedHashMap<Integer, String> selectedSystemsMap = XStudioUtilities.parseIdNameMap(ServiceRegistry.getCoverageService().getSelectedSutsXml(CConversionUtils.vectorIntToVectorString(campaign_ids)));
        Vector<Integer> suts_ids_v = new Vector<Integer>(selectedSystemsMap.keySet());
        
        // object ids
        NodeList resultsIdsNodes  = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getCampaignObjectsXml(campaign_ids)), "//object");
        Vector<Integer> objects_ids_v = XStudioUtilities.nodesToIdVector(resultsIdsNodes);
        
        Document pairsObjectAttributives = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectSutCoverageXml(objects_ids_v, suts_ids_v));
        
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
         	final String campaignIdError = ApiResponses.checkIdParam("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}

             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             String parameters=ServiceRegistry.getCoverageService().getFullyCoveredSutsXml(objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();

            return CConversionUtils.xmlToJson(root);
     }

     public static String getPartiallyCoveredSuts(HttpSession session, String campaignId){
  		
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParam("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}

             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             String parameters=ServiceRegistry.getCoverageService().getPartiallyCoveredSutsXml(objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();

            return CConversionUtils.xmlToJson(root);
     }

     public static String getSutCoverageDiff(HttpSession session, String campaignId){
    	 
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParam("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             // fully covered suts
             String parametersFull=ServiceRegistry.getCoverageService().getFullyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut fully covered = "+parametersFull);
             Node rootFull=CXmlDocumentFactory.createXMLDoc(parametersFull).getFirstChild();

             // partially covered suts
             String parametersPartial=ServiceRegistry.getCoverageService().getPartiallyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut partially covered = "+parametersPartial);
             Node rootPartial=CXmlDocumentFactory.createXMLDoc(parametersPartial).getFirstChild();

             // all suts
             String parametersAll=ServiceRegistry.getCoverageService().getAllSutsXml();
             System.err.println(" ============= all suts = "+parametersAll);

             
             return CConversionUtils.xmlToJson(CXmlDocumentFactory.diffFlatNodes(CXmlDocumentFactory.createXMLDoc(parametersAll).getFirstChild(), rootFull, rootPartial, "object", "id"));
               
     }
     
     public static String getSutCoverageMerged(HttpSession session, String campaignId){
    	 
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParam("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }
             // fully covered suts
             String parametersFull=ServiceRegistry.getCoverageService().getFullyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut fully covered = "+parametersFull);
             Node rootFull=CXmlDocumentFactory.createXMLDoc(parametersFull).getFirstChild();

             // partially covered suts
             String parametersPartial=ServiceRegistry.getCoverageService().getPartiallyCoveredSutsXml(objectIds);
             System.err.println(" ============= sut partially covered = "+parametersPartial);
             Node rootPartial=CXmlDocumentFactory.createXMLDoc(parametersPartial).getFirstChild();

             return CConversionUtils.xmlToJson(CXmlDocumentFactory.mergeFlatNodes(rootFull, rootPartial, "object", "id"));
               
     }




     public static String getFullyCoveredObjects(HttpSession session, int objectAttributive, String campaignId){
  		
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParam("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }

             String parameters=ServiceRegistry.getCoverageService().getFullyCoveredObjectsXml(objectAttributive, objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();
            return CConversionUtils.xmlToJson(root);
     }



     
     
     public static String getPartiallyCoveredObjects(HttpSession session, int objectAttributive, String campaignId){
  		
    	 	// checks param existence
         	final String campaignIdError = ApiResponses.checkIdParam("campaignId", campaignId);
         	if (campaignIdError != null) {
         		return campaignIdError;
         	}
         	
             Document parsedCampaignObjects = CXmlDocumentFactory.createXMLDoc(ServiceRegistry.getCoverageService().getObjectsOfCampaignXml(""+campaignId));
             // object ids of the campaign
             Vector objectIds = new Vector();
             NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(parsedCampaignObjects, "//object/@id");

             for(int i = 0 ; i < nodeList.getLength() ; i++) {
                 objectIds.add(nodeList.item(i).getNodeValue());
             }

             String parameters=ServiceRegistry.getCoverageService().getPartiallyCoveredObjectsXml(objectAttributive, objectIds);
             Node root=CXmlDocumentFactory.createXMLDoc(parameters).getFirstChild();
            return CConversionUtils.xmlToJson(root);
     }
     
     
}
