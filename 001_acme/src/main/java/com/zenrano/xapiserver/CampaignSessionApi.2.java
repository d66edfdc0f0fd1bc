package com.zenrano.xapiserver;

import acme.GlobalSettings2;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceRegistry;
import acme.ShortSamples;
import acme.XStudioUtilities;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each method is a static entry point that returns a String. It is either the error string from an
 * ApiResponses check, returned unchanged, or the service result converted to JSON. Checks run in
 * declaration order, and the first failing one decides the response.
 */
public class CampaignSessionApi implements PresetValues,
                                           ReportExportable,
                                           ShortSamples,
                                           IConstants,
                                           IConstantsStyle,
                                           IConstantsThread {

    private static final Object lock = new Object();

    public static String campaignRequirementsCoverage ( HttpSession session, int requirementClassificationId, String campaignId ) {

        // Validation runs before any service call, so an invalid campaign id never reaches
        // getCampaignContent.
        String err = ApiResponses.checkIdParam (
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

        String retVal = ServiceRegistry.getSuService().getCampaignContent (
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

        String nFully = ServiceRegistry.getSuService().getFullyCoveredRequirements (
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

        String nPartially = ServiceRegistry.getSuService().getPartiallyCoveredRequirements (
            requirementClassificationId,
            involvedSpecificationIds
        );

        System.err.println ( " ============= requirement partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // Unlike the coverage queries, the full requirement list is fetched with the HTTP session
        // and the classification id, not the campaign's id list.
        String allSv = ServiceRegistry.getSuService().getAllRequirements (
            session,
            requirementClassificationId
        );

        System.err.println ( " ============= all requirements = " + allSv );

        Document allSvDoc = CXmlDocumentFactory.createXMLDoc  ( allSv );

        Node allSvNode = allSvDoc.getFirstChild ();

        // The full list goes first, followed by the fully and partially covered lists. Entries are
        // matched as object elements keyed on their id attribute, so all three documents must use
        // that element and attribute name.
        String all = CXmlDocumentFactory.diffFlatNodes (
            allSvNode, nFullyNode, nPartiallyNode, "object", "id"
        );

        // The diff result is an XML string and is converted as a whole, including everything
        // before its root.
        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( all );

        return totFullyAllinOneDocJson;
    }

    public static String campaignRequirementsMerged ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParam (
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

        String retVal = ServiceRegistry.getSuService().getCampaignContent (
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

        String nFully = ServiceRegistry.getSuService().getFullyCoveredRequirementsForSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= requirement fully covered = " + nFully );

        Document nFullyDoc = CXmlDocumentFactory.createXMLDoc  ( nFully );

        Node nFullyNode = nFullyDoc.getFirstChild ();

        // NOTE: partially covered spec related to given campaign

        String nPartially = ServiceRegistry.getSuService().getPartiallyCoveredRequirementsForSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= requirement partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // This merge passes cIndex as well as id as key names, while specificationCoverageMerged
        // passes id alone. The argument lists differ, so the two calls are not interchangeable.
        String merged = CXmlDocumentFactory.mergeFlatNodes (
            nFullyNode, nPartiallyNode,
            "object", "cIndex", "id"
        );

        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( merged );

        return totFullyAllinOneDocJson;
    }

    public static String campaignRequirementDetails ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParam (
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

        String retVal = ServiceRegistry.getSuService().getCampaignContent (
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

        String fullRequirements = ServiceRegistry.getSuService().getFullyCoveredSpecifications (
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

        String err = ApiResponses.checkIdParam (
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

        String retVal = ServiceRegistry.getSuService().getCampaignContent (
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

        String fullRequirements = ServiceRegistry.getSuService().getPartiallyCoveredSpecifications (
            involvedSpecificationIds
        );

        Document fullRequirementsDoc = CXmlDocumentFactory.createXMLDoc  ( fullRequirements );

        Node fullRequirementsNode = fullRequirementsDoc.getFirstChild ();

        // As in campaignRequirementDetails, only the first child of the document is converted.
        String nJson = CConversionUtils.xmlToJson ( fullRequirementsNode );

        return nJson;
    }

    public static String specificationCoverageDiff ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParam (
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

        String retVal = ServiceRegistry.getSuService().getCampaignContent (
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

        String nFully = ServiceRegistry.getSuService().getFullyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification fully covered = " + nFully );

        Document nFullyDoc = CXmlDocumentFactory.createXMLDoc  ( nFully );

        Node nFullyNode = nFullyDoc.getFirstChild ();

        // NOTE: partially covered spec related to given campaign

        String nPartially = ServiceRegistry.getSuService().getPartiallyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // NOTE: all specifications

        String allSv = ServiceRegistry.getSuService().getAllSpecifications (
        );

        System.err.println ( " ============= all specifications = " + allSv );

        Document allSvDoc = CXmlDocumentFactory.createXMLDoc  ( allSv );

        Node allSvNode = allSvDoc.getFirstChild ();

        // NOTE: diff of all specifications against the covered ones

        String all = CXmlDocumentFactory.diffFlatNodes (
            allSvNode, nFullyNode, nPartiallyNode,
            "object", "id"
        );

        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( all );

        return totFullyAllinOneDocJson;
    }

    public static String specificationCoverageMerged ( HttpSession session, String campaignId ) {

        String err = ApiResponses.checkIdParam (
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

        String retVal = ServiceRegistry.getSuService().getCampaignContent (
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

        String nFully = ServiceRegistry.getSuService().getFullyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification fully covered = " + nFully );

        Document nFullyDoc = CXmlDocumentFactory.createXMLDoc  ( nFully );

        Node nFullyNode = nFullyDoc.getFirstChild ();

        String nPartially = ServiceRegistry.getSuService().getPartiallyCoveredSpecifications (
            involvedSpecificationIds
        );

        System.err.println ( " ============= specification partially covered = " + nPartially );

        Document nPartiallyDoc = CXmlDocumentFactory.createXMLDoc  ( nPartially );

        Node nPartiallyNode = nPartiallyDoc.getFirstChild ();

        // Entries are keyed on the id attribute of object elements only.
        String merged = CXmlDocumentFactory.mergeFlatNodes (
            nFullyNode, nPartiallyNode, "object", "id"
        );

        String totFullyAllinOneDocJson = CConversionUtils.xmlToJson ( merged );

        return totFullyAllinOneDocJson;
    }

    public static String sessionsByKey ( HttpSession session,
                                         String id, String key ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // A null key returns all session objects. Any non-null key, including an empty one, goes
        // to the keyed lookup.
        return CConversionUtils.xmlToJson (

            key != null

            ? ServiceRegistry
                .getSuService()
                .getSessionObjectsByKey ( id, key )

            : ServiceRegistry
                .getSuService()
                .getSessionObjects ( id )
        );
    }

    public static String terminateAgentSessions ( HttpSession session,
                                                  String agentId ) {

        String err = ApiResponses.checkIdParam (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String limitedIds = ServiceRegistry.getSuService().getAgentSessionsToTerminate (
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
                GlobalSettings2.logLevel,
                true, "{STANDARD      }  ",
                "-> session to reset as TERMINATED for agent " + agentId + ": " + sesId
            );

            // status 4: terminated
            ServiceRegistry.getMhService().setSessionStatus (
                Integer.parseInt ( sesId ), agentId, (short) 4
            );
        }

        // The count is the number of object nodes found, not a tally of confirmed updates. It is
        // only reached if every setSessionStatus call in the loop returned normally.
        return ApiResponses.countResponse (
            nl.getLength (), "number of sessions updated"
        );
    }

    public static String initializeAgentSessions ( HttpSession session,
                                                   String agentId ) {

        String err = ApiResponses.checkIdParam (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String limitedIds = ServiceRegistry.getSuService().getAgentSessionsToInitialize (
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
                GlobalSettings2.logLevel,
                true, "{STANDARD      }  ",
                "-> session to reset as INITIALIZED for agent " + agentId + ": " + sesId
            );

            // status 1: initialized
            ServiceRegistry.getMhService().setSessionStatus (
                Integer.parseInt ( sesId ), agentId, (short) 1
            );
        }

        // The count is the number of object nodes matched by the query, reported after the loop
        // completes.
        return ApiResponses.countResponse (
            nl.getLength (), "number of sessions updated"
        );
    }

    public static String testResultStatus ( HttpSession session,
                                            String sesId, String instance, String testcaseId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "instanceId", instance
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "testId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        // -------------------------------------
        // on success, we go on with the code
        // -------------------------------------

        String val = ServiceRegistry.getSuService().getTestResult (
            testcaseId, sesId, instance
        );

        // Short.parseShort is not guarded here. A null, non-numeric or out-of-range value (outside
        // -32768..32767) throws NumberFormatException out of this method rather than producing a
        // response.
        return ApiResponses.shortResponse (
            Short.parseShort ( val ), "testResult"
        );
    }

    public static String sessionInfo ( HttpSession session, String sessionId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String sesInfo = ServiceRegistry.getSuService().getSessionInfo (
            sessionId
        );

        // The service result is converted as a whole; no XPath or node selection is applied here.
        String sesInfoXmlAsJson = CConversionUtils.xmlToJson ( sesInfo );

        return sesInfoXmlAsJson;
    }

    public static String sessionTestcaseCount ( HttpSession session,
                                                String sessionId, String testcaseId, String key) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "testcaseId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "instanceId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String ses = ServiceRegistry.getSuService().getTestcaseCount (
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

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "testcaseId", testcaseId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "instanceIndex", instance
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String ses = ServiceRegistry.getSuService().getExecutionId (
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

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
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

        err = ApiResponses.checkIdParam (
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

        err = ApiResponses.checkIdParam (
            "instanceIndex", instance
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String execId = ServiceRegistry.getSuService().getExecutionId (
            sessionId, testcaseId, agentId, instance
        );

        // execId goes to getExecution unchecked. Unlike testcaseExecutionTable, there is no
        // empty-result path when no execution is found.
        String exeXml = ServiceRegistry.getSuService().getExecution (
            execId
        );

        String exeJson = CConversionUtils.xmlToJson ( exeXml );

        return exeJson;
    }

    public static String testcaseExecutionTable ( HttpSession session,
                                                  String sessionId, String testcaseId,
                                                  String agentId, String instance ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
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

        err = ApiResponses.checkIdParam (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // A missing instance becomes "0" before validation, as in testcaseExecutionsByInstance.
        if ( instance == null ) {

            instance = "0";
        }

        err = ApiResponses.checkIdParam (
            "instanceIndex", instance
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String execId = ServiceRegistry.getSuService().getExecutionId (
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

        String exeXml = ServiceRegistry.getSuService().getExecutionTable (
            "table_exec", "testcase_exec", execId
        );

        String json = CConversionUtils.xmlToJson ( exeXml );

        return json;
    }

    public static String sessionTestcaseStatuses ( HttpSession session,
                                                   String sessionId, String categoryId,
                                                   String testType, String status ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "categoryId", categoryId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "instanceId", testType
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkShortParam (
            "status", status
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String ses = ServiceRegistry.getSuService().getSessionObjectsByStatus (
            sessionId, categoryId, testType, Short.parseShort ( status )
        );

        String sesT = CConversionUtils.xmlToJson ( ses );

        return sesT;
    }

    public static String monitoringAgentStatus ( HttpSession session,
                                                 String sessionId, String agentId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "agentId", agentId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String active = ServiceRegistry.getSuService().getMonitoringAgentFlag (
            sessionId, agentId
        );

        // Only the exact string "1" gives true; any other text, including "true" or "1" with
        // spaces, gives false. A null flag throws NullPointerException here because equals is
        // called on it.
        boolean b = active.equals ( "1" );

        return ApiResponses.booleanResponse (
            b, "monitoringAgent"
        );
    }

    public static String monitoredServerCount ( HttpSession session,
                                                String sessionId, String monitoredServerId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "monitoredServerId", monitoredServerId
        );

        if ( err != null ) {

            return err;
        }

        // -----------------------------
        // On success, go on
        // -----------------------------

        String val = ServiceRegistry.getSuService().getMonitoredServerCount (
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

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String scs = ServiceRegistry.getSuService().getSessionCategories (
            sesId
        );

        String scsJson = CConversionUtils.xmlToJson ( scs );

        return scsJson;
    }

    public static String sessionStatus ( HttpSession session,
                                         String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceRegistry.getSuService().getSessionStatus (
            sesId
        );

        // The raw string from the service becomes the value of the named field, with no parsing or
        // null handling in this method.
        return ApiResponses.valueResponse (
            val, "status"
        );
    }

    public static String agentStatus ( HttpSession session,
                                       String sesId, String agentId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "agentId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceRegistry.getSuService().getAgentStatus (
            sesId, agentId
        );

        return ApiResponses.valueResponse (
            val, "status"
        );
    }

    public static String sessionName ( HttpSession session,
                                       String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceRegistry.getSuService().getSessionName (
            sesId
        );

        return ApiResponses.valueResponse (
            val, "name"
        );
    }

    public static String sessionContext ( HttpSession session,
                                          String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceRegistry.getSuService().getSessionContext (
            sesId
        );

        return ApiResponses.valueResponse (
            val, "context"
        );
    }

    public static String sessionIntroduction ( HttpSession session,
                                               String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceRegistry.getSuService().getSessionIntroduction (
            sesId
        );

        return ApiResponses.valueResponse (
            val, "introduction"
        );
    }

    public static String sessionConclusion ( HttpSession session,
                                             String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String val = ServiceRegistry.getSuService().getSessionConclusion (
            sesId
        );

        return ApiResponses.valueResponse (
            val, "conclusion"
        );
    }

    public static String sessionSummary ( HttpSession session,
                                          String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String sum = ServiceRegistry.getSuService().getSessionSummary (
            sesId
        );

        String sumJSON = CConversionUtils.xmlToJson ( sum );

        return sumJSON;
    }

    public static String agentSessions ( HttpSession session,
                                         String sesId, String filter ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        err = ApiResponses.checkIdParam (
            "agentId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // The filter is passed through unvalidated and may be null.
        String sesT = ServiceRegistry.getSuService().getAgentSessions (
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

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // The list is checked only after sessionId has passed, so a bad session id is reported
        // first.
        err = ApiResponses.checkIdListParam (
            "testcaseIds", v
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------------------
        // on success we can now access the data
        // ------------------------------------------

        String sesT = ServiceRegistry.getSuService().getTestcaseExecutions (
            CConversionUtils.delimitedStringToIntegerVector (
                testcaseIds, ","
            ),
            sesId
        );

        return CConversionUtils.xmlToJson ( sesT );
    }

    public static String sessionItems ( HttpSession session,
                                        String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        String sesT = ServiceRegistry.getSuService().getSessionItems (
            sesId
        );

        return CConversionUtils.xmlToJson ( sesT );
    }

    public static String operatorName  ( HttpSession session,
                                          String id ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        String scsT = ServiceRegistry.getSuService().getOperatorName (
            id
        );

        return ApiResponses.valueResponse (
            scsT, "operatorName"
        );
    }

    public static String operatorEmail  ( HttpSession session,
                                          String id ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        String scsT = ServiceRegistry.getSuService().getOperatorEmail (
            id
        );

        return ApiResponses.valueResponse (
            scsT, "operatorEmail"
        );
    }

    public static String sessionDetailsXml  ( HttpSession session,
                                              String id ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        String scsT = ServiceRegistry.getSuService().getSessionDetails (
            id
        );

        return CConversionUtils.xmlToJson ( scsT );
    }

    public static String sessionObjectList ( HttpSession session,
                                             String id ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // The access check runs after parameter validation. A malformed session id therefore
        // returns the parameter error even to a caller without access.
        String avlErr = ApiResponses.checkAccess (
            session, 895
        );

        if ( avlErr != null ) {

            return avlErr;
        }

        // Prefixing with an empty string turns id into a String and turns a null id into "null".
        // Here it runs only after checkIdParam has accepted the id.
        String ses = ServiceRegistry.getSuService().getSessionObjectList (
            "" + id
        );

        String v1 = CConversionUtils.xmlToJson ( ses );

        return v1;
    }

    public static String sessionObjectTree ( HttpSession session,
                                             String id ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // The order is the same as in sessionObjectList: parameter validation first, then the
        // access check.
        String avlErr = ApiResponses.checkAccess (
            session, 896
        );

        if ( avlErr != null ) {

            return avlErr;
        }

        String sesV = ServiceRegistry.getSuService().getSessionObjectTree (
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

        String err = ApiResponses.checkIdParam (
            "sessionId", id
        );

        if ( err != null ) {

            return err;
        }

        // The access check runs before the localization attribute is read, so a rejected caller
        // never touches session state.
        String avlErr = ApiResponses.checkAccess (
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

        String err = ApiResponses.checkIdParam (
            "sessionId", sessionId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String recording = ServiceRegistry.getSuService().getRecording (
            sessionId
        );

        // Both null and an empty string count as not recording. Any non-empty value, whatever its
        // content, gives true.
        boolean b = recording != null
                    && recording.length () > 0;

        String schedules = ServiceRegistry.getSuService().getSessionsWithFlag (
            sessionId, b
        );

        String schedulesJson = CConversionUtils.xmlToJson (
            schedules
        );

        return schedulesJson;
    }

    public static String sessionFlagged ( HttpSession session,
                                          String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String sRecording = ServiceRegistry.getSuService().getRecording (
            sesId
        );

        // The rule is the same as in sessionsWithFlag: the flag is true only for a non-null,
        // non-empty recording value.
        boolean b = sRecording != null
                    && sRecording.length () > 0;

        String sessionXml = ServiceRegistry.getSuService().getFlaggedSession (
            sesId, b
        );

        String sessionJson = CConversionUtils.xmlToJson (
            sessionXml
        );

        return sessionJson;
    }

    public static String categoriesForSession ( HttpSession session,
                                                String sesId ) {

        String err = ApiResponses.checkIdParam (
            "sessionId", sesId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on ...
        // ------------------------------

        String sRecording = ServiceRegistry.getSuService().getRecording (
            sesId
        );

        // The flag is true only for a non-null, non-empty recording value, and it selects which
        // active categories are returned.
        boolean b = sRecording != null
                    && sRecording.length () > 0;

        String activeCats = ServiceRegistry.getSuService().getActiveCategories (
            sesId, b
        );

        Document activeCategoriesDoc = CXmlDocumentFactory.createXMLDoc  ( activeCats );

        NodeList activeCategoriesNodeList = CXmlDocumentFactory.getNodeObjListFromXPath (
            activeCategoriesDoc, "//category"
        );

        // Ids are collected from every category element, at any depth, in the active-categories
        // document. That set bounds the category content fetched next.
        Vector existingActiveCategories = XStudioUtilities.collectIdIntegers (
            activeCategoriesNodeList
        );

        // The category content is requested for the collected ids only. If no category elements
        // matched, an empty vector is passed.
        String sessions = ServiceRegistry.getSuService().getCategoryContent (
            sesId, existingActiveCategories
        );

        String sessionsJson = CConversionUtils.xmlToJson (
            sessions
        );

        return sessionsJson;
    }

    public static String scheduleDetails ( HttpSession session,
                                           String scheduleId ) {

        String err = ApiResponses.checkIdParam (
            "scheduleId", scheduleId
        );

        if ( err != null ) {

            return err;
        }

        // ------------------------------
        // on success, go on
        // ------------------------------

        String sDetails = ServiceRegistry.getSuService().getScheduleDetails (
            scheduleId
        );

        String sDetailsJson = CConversionUtils.xmlToJson (
            sDetails
        );

        return sDetailsJson;
    }
}
