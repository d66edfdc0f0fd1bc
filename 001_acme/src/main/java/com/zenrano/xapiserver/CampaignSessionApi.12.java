package com.zenrano.xapiserver;
import acme.PresetValues;
import acme.ReportExportable;
import acme.GlobalSettings2;
import acme.ServiceRegistry;
import acme.ShortSamples;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Static handlers for campaign session and schedule requests. Each takes its arguments as strings
 * and returns the first failing ApiResponses check as the response. Only then does it parse the
 * values and call a service obtained from ServiceRegistry. Every result is a string ready to send.
 */
public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {

    private static final Object lock = new Object();

    // ── results and import ────────────────────────────────────────────────────

    public static String setTestcasesResults(HttpSession session, HttpServletRequest request, String argSessionId, String argTestcaseIds, String argInstanceId,
        String argResult, String argTimestamp, String argClearComments) {

        // Writes one result for a list of testcases of a session instance and answers with the
        // change count under the name nbChanges. This service call takes the timestamp before the
        // result, whereas setTestResult passes the result first; keep each call's argument order
        // as it is.
        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "setting testcases " + argTestcaseIds + " results on session " + argSessionId + "/instanceId " + argInstanceId);
        // The id list is split twice from the same argTestcaseIds: once here into strings so
        // checkIdList can validate every entry, and once into integers for the service call. Both
        // splits must treat the delimiters the same way, or the validated list and the written
        // list can differ.
        Vector<String> testcaseIdsVector = CConversionUtils.delimitedStringToStringVector(argTestcaseIds);

        // validate inputs
        String errorMessage;
        // The checks run in this order, and the first failure is returned as the response, so a
        // request with several bad arguments reports only the earliest one. Parsing below happens
        // only after every check has returned null.
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkIdList("testcaseIds", testcaseIdsVector)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkId("instanceId", argInstanceId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkShort("result", argResult)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkTimestamp("timestamp", argTimestamp)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkBoolean("clearComments", argClearComments)) != null) return errorMessage;

        // execute query
        return ApiResponses.namedValue(ServiceRegistry.executionService().setTestcasesResults(Integer.parseInt(argSessionId), CConversionUtils.delimitedStringToIntegerVector(argTestcaseIds), Integer.parseInt(argInstanceId), Long.parseLong(argTimestamp),
            Short.parseShort(argResult), Boolean.parseBoolean(argClearComments), "" + session.getAttribute("user_id")), "nbChanges");

    }// setTestcasesResults#setTestcasesResults


    /**
     * Writes a single test result and answers with the value the service returns. Unlike the
     * testcase variants, it passes no user id and reads no request body.
     */
    public static String setTestResult(HttpSession session, HttpServletRequest request, String argSessionId, String argTestId, String argInstanceId, String argResult,
        String argTimestamp) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "setting test " + argTestId + " results on session " + argSessionId + "/instanceId " + argInstanceId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkId("instanceId", argInstanceId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkId("testId", argTestId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkShort("result", argResult)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkTimestamp("timestamp", argTimestamp)) != null) return errorMessage;

        // execute query
        return ApiResponses.value(ServiceRegistry.executionService().setTestResult(Integer.parseInt(argSessionId), Integer.parseInt(argTestId), Integer.parseInt(argInstanceId), Short.parseShort(argResult), Long.parseLong(argTimestamp)));

    }// setTestResult#setTestResult


    /**
     * Writes one testcase result together with its execution steps, read from the JSON request
     * body, and answers with the testcase execution id. The user id comes from the session
     * attribute user_id; when that attribute is absent, the concatenation sends the text "null".
     */
    public static String setTestcaseResult(HttpSession session, HttpServletRequest request, String argSessionId, String argTestcaseId, String argInstanceId, String argResult,
                                            String argTimestamp) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "setting testcase " + argTestcaseId + " results on session " + argSessionId + "/instanceId " + argInstanceId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkId("instanceId", argInstanceId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkId("testcaseId", argTestcaseId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkShort("result", argResult)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkTimestamp("timestamp", argTimestamp)) != null) return errorMessage;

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
                    CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "no procedure for this testcase");
                }

                if (step_stepDescription == null || step_checkDescription == null)
                    executionStepsVector.add(new CExecutionStep(step_timestamp, step_status, step_comments));
                else
                    executionStepsVector.add(new CExecutionStep(step_timestamp, step_status, step_stepDescription, step_checkDescription, step_comments));
            }// for
        } catch (JSONException e) {
            CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "Error parsing the steps json structure: " + stepsJsonStructure + "!");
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
            testcaseExecutionId = ServiceRegistry.executionService().setTestcaseResult(Integer.parseInt(argSessionId), Integer.parseInt(argTestcaseId), Integer.parseInt(argInstanceId),
                new CReturnStatus(Short.parseShort(argResult), executionStepsVector), Long.parseLong(argTimestamp), "" + session.getAttribute("user_id"));

            CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "==> testcaseExecutionId=" + testcaseExecutionId);

            // testcaseExecutionId sometimes <= 0 (deadlock?)
            if (testcaseExecutionId > 0) break;
            else CUtils.sleep(20L);
        }

        // Only a positive id counts as success. Zero or a negative value after the last attempt
        // becomes an error response, and the caller cannot tell how many attempts were made.
        if (testcaseExecutionId <= 0) {
            CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "Error inserting/updating testcase result!");
            return ApiResponses.error("Couldn't fetch the testcase execution id or testcase does not exist anymore: deadlock ?");
        } else {
            return ApiResponses.value(testcaseExecutionId);
        }

    }// setTestcaseResult#setTestcaseResult


    /**
     * Passes the request, body included, to the execution service for import. Here all checks run
     * before anything is traced. On success the service's string is returned as is, without
     * ApiResponses wrapping. Any exception, a parse failure included, becomes the generic
     * "Couldn't import file!" error, with the stack trace on standard error.
     */
    public static String importFile(HttpSession session, HttpServletRequest request, String argSessionId, String argFilename, String argImportFormat) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkFilename("filename", argFilename)) != null) return errorMessage;
        if ((errorMessage = ApiResponses.checkImportFormat("importFormat", argImportFormat)) != null) return errorMessage;

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "session id         : " + argSessionId);
        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "filename           : " + argFilename);
        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "import format      : " + argImportFormat);
        // getContentLength returns -1 when the length is unknown, and that value is passed on
        // unchanged as the file size.
        int importFileSize = request.getContentLength();
        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "import file size: " + importFileSize + " bytes");

        // execute query
        String goToResult = "";
        try {
            goToResult = ServiceRegistry.executionService().importFile(session, request, Integer.parseInt(argSessionId), argFilename, importFileSize, Short.parseShort(argImportFormat));
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "couldn't import file");
            e.printStackTrace();
            return ApiResponses.error("Couldn't import file!");
        }

        return goToResult;

    }// importFile#importFile

    // ── attributes, parameters and data ───────────────────────────────────────

    public static String deleteSessionAttributes(HttpSession session, String argSessionId) {

        // The delete methods pass the id on as text and wrap the deletion service's answer with
        // ApiResponses.status.
        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "deleting attributes on session " + argSessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;

        // execute query
        return ApiResponses.status(ServiceRegistry.deletionService().deleteSessionAttributes(argSessionId));

    }// deleteSessionAttributes#deleteSessionAttributes


    /**
     * Splits the JSON body into boolean, integer and string tables and writes each non-empty table
     * to the session. A count mismatch is only traced at level 1. The response is ok in every
     * case, including when no table received entries and nothing was written.
     */
    public static String setSessionAttributes(HttpSession session, HttpServletRequest request, String argSessionId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "setting attributes on session " + argSessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;

        // create attributes vectors from the JSON structure
        Hashtable booleanAttributes = new Hashtable<>();
        Hashtable integerAttributes = new Hashtable<>();
        Hashtable stringAttributes = new Hashtable<>();
        String attributesJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionAttributes(attributesJsonStructure, booleanAttributes, integerAttributes, stringAttributes);

        // insert attributes
        int setAttributeResult = 0;

        if (booleanAttributes.size() > 0) {
            setAttributeResult = ServiceRegistry.executionService().setSessionBooleanAttributes(booleanAttributes, argSessionId);
            // For attributes, the expected count comes from CUtils.countNumberOfEntries rather
            // than size(); the params methods compare against size().
            if (setAttributeResult != CUtils.countNumberOfEntries(booleanAttributes)) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted boolean attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(booleanAttributes) + " !!!");
        }

        if (integerAttributes.size() > 0) {
            setAttributeResult = ServiceRegistry.executionService().setSessionIntegerAttributes(integerAttributes, argSessionId);
            if (setAttributeResult != CUtils.countNumberOfEntries(integerAttributes)) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted integer attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(integerAttributes) + " !!!");
        }

        if (stringAttributes.size() > 0) {
            setAttributeResult = ServiceRegistry.executionService().setSessionStringAttributes(stringAttributes, argSessionId);
            if (setAttributeResult != CUtils.countNumberOfEntries(stringAttributes)) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted string attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(stringAttributes) + " !!!");
        }

        // return
        return ApiResponses.ok();

    }// setSessionAttributes#setSessionAttributes


    public static String deleteScheduleAttributes(HttpSession session, String argScheduleId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "deleting attributes on schedule " + argScheduleId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query
        return ApiResponses.status(ServiceRegistry.deletionService().deleteScheduleAttributes(argScheduleId));

    }// deleteScheduleAttributes#deleteScheduleAttributes


    /**
     * Same flow as setSessionAttributes. The body is read with the session attribute parser, so
     * schedules accept the same JSON layout as sessions.
     */
    public static String setScheduleAttributes(HttpSession session, HttpServletRequest request, String argScheduleId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "setting attributes on schedule " + argScheduleId);

        // validations
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // create attributes vectors from the JSON structure
        Hashtable booleanAttributes = new Hashtable<>();
        Hashtable integerAttributes = new Hashtable<>();
        Hashtable stringAttributes = new Hashtable<>();
        String attributesJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionAttributes(attributesJsonStructure, booleanAttributes, integerAttributes, stringAttributes);

        // insert attributes
        int setAttributeResult = 0;

        if (booleanAttributes.size() > 0) {
            setAttributeResult = ServiceRegistry.executionService().setScheduleBooleanAttributes(booleanAttributes, argScheduleId);
            if (setAttributeResult != CUtils.countNumberOfEntries(booleanAttributes)) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted boolean attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(booleanAttributes) + " !!!");
        }

        if (integerAttributes.size() > 0) {
            setAttributeResult = ServiceRegistry.executionService().setScheduleIntegerAttributes(integerAttributes, argScheduleId);
            if (setAttributeResult != CUtils.countNumberOfEntries(integerAttributes)) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted integer attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(integerAttributes) + " !!!");
        }

        if (stringAttributes.size() > 0) {
            setAttributeResult = ServiceRegistry.executionService().setScheduleStringAttributes(stringAttributes, argScheduleId);
            if (setAttributeResult != CUtils.countNumberOfEntries(stringAttributes)) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted string attributes: " + setAttributeResult + " - should be " + CUtils.countNumberOfEntries(stringAttributes) + " !!!");
        }

        // return
        return ApiResponses.ok();

    }// setScheduleAttributes#setScheduleAttributes


    public static String deleteSessionParams(HttpSession session, String argSessionId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "deleting parameters on session " + argSessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;

        // execute query
        return ApiResponses.status(ServiceRegistry.deletionService().deleteSessionParams(argSessionId));

    }// deleteSessionParams#deleteSessionParams


    /**
     * Same pattern as setSessionAttributes, but the body goes through jsonToSessionParams. Each
     * non-empty table is written, a count mismatch is only traced, and the reply is always ok.
     */
    public static String setSessionParams(HttpSession session, HttpServletRequest request, String argSessionId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "setting params on session " + argSessionId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;

        // create parameters vectors from the JSON structure
        Hashtable booleanParams = new Hashtable<>();
        Hashtable integerParams = new Hashtable<>();
        Hashtable stringParams = new Hashtable<>();
        String paramsJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionParams(paramsJsonStructure, booleanParams, integerParams, stringParams);

        // insert parameters
        int setParamResult = 0;

        if (booleanParams.size() > 0) {
            setParamResult = ServiceRegistry.executionService().setSessionBooleanParams(booleanParams, argSessionId);
            if (setParamResult != booleanParams.size()) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted boolean params: " + setParamResult + " - should be " + booleanParams.size() + " !!!");
        }

        if (integerParams.size() > 0) {
            setParamResult = ServiceRegistry.executionService().setSessionIntegerParams(integerParams, argSessionId);
            if (setParamResult != integerParams.size()) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted integer params: " + setParamResult + " - should be " + integerParams.size() + " !!!");
        }

        if (stringParams.size() > 0) {
            setParamResult = ServiceRegistry.executionService().setSessionStringParams(stringParams, argSessionId);
            if (setParamResult != stringParams.size()) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted string params: " + setParamResult + " - should be " + stringParams.size() + " !!!");
        }

        // return
        return ApiResponses.ok();

    }// setSessionParams#setSessionParams


    public static String deleteScheduleParams(HttpSession session, String argScheduleId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "deleting parameters on schedule " + argScheduleId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query
        return ApiResponses.status(ServiceRegistry.deletionService().deleteScheduleParams(argScheduleId));

    }// deleteScheduleParams#deleteScheduleParams


    /**
     * Schedule counterpart of setSessionParams, again using the session params parser for the
     * body.
     */
    public static String setScheduleParams(HttpSession session, HttpServletRequest request, String argScheduleId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "setting params on schedule " + argScheduleId);

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // create parameters vectors from the JSON structure
        Hashtable booleanParams = new Hashtable<>();
        Hashtable integerParams = new Hashtable<>();
        Hashtable stringParams = new Hashtable<>();
        String paramsJsonStructure = ApiResponses.readBody(request);
        CConversionUtils.jsonToSessionParams(paramsJsonStructure, booleanParams, integerParams, stringParams);

        // insert parameters
        int setParamResult = 0;

        if (booleanParams.size() > 0) {
            setParamResult = ServiceRegistry.executionService().setScheduleBooleanParams(booleanParams, argScheduleId);
            if (setParamResult != booleanParams.size()) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted boolean params: " + setParamResult + " - should be " + booleanParams.size() + " !!!");
        }

        if (integerParams.size() > 0) {
            setParamResult = ServiceRegistry.executionService().setScheduleIntegerParams(integerParams, argScheduleId);
            if (setParamResult != integerParams.size()) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted integer params: " + setParamResult + " - should be " + integerParams.size() + " !!!");
        }

        if (stringParams.size() > 0) {
            setParamResult = ServiceRegistry.executionService().setScheduleStringParams(stringParams, argScheduleId);
            if (setParamResult != stringParams.size()) CTraceUtils.trace((short) 1, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                "number of inserted string params: " + setParamResult + " - should be " + stringParams.size() + " !!!");
        }

        // return
        return ApiResponses.ok();

    }// setScheduleParams#setScheduleParams


    /**
     * The getters from here on check only that the id is valid. They pass it on as text without
     * parsing and convert the XML returned by the data service to JSON.
     */
    public static String getScheduleConfig(HttpSession session, String argScheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getScheduleConfig(argScheduleId));

    }// getScheduleConfig#getScheduleConfig


    public static String getScheduleProperties(HttpSession session, String argScheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getScheduleProperties(argScheduleId));

    }// getScheduleProperties#getScheduleProperties


    public static String getScheduleSteps(HttpSession session, String argScheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getScheduleSteps(argScheduleId));

    }// getScheduleSteps#getScheduleSteps


    public static String getScheduleParameters(HttpSession session, String argScheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getScheduleParameters(argScheduleId));

    }// getScheduleParameters#getScheduleParameters


    public static String getScheduleExecutions(HttpSession session, String argScheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getScheduleExecutions(argScheduleId));

    }// getScheduleExecutions#getScheduleExecutions


    public static String getCampaignConfig(HttpSession session, String argCampaignId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("campaignId", argCampaignId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getCampaignConfig(argCampaignId));

    }// getCampaignConfig#getCampaignConfig


    /**
     * Merges the session's data attributes into the campaign configuration through
     * overwriteFlatNodes and returns the result as JSON. campaignId is already a string, so the ""
     * + only turns a null into the text "null" before it reaches getCampaignConfig.
     */
    public static String getSessionCampaignData(HttpSession session, String argSessionId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;

        // get campaignId from sessionId
        String campaignId = ServiceRegistry.dataService().getSessionCampaignId(argSessionId);
        System.err.println("- - - campaignId = " + campaignId);

        // get data from campaign
        String dataCampaignAttributeContent = ServiceRegistry.dataService().getCampaignConfig("" + campaignId);
        // getFirstChild on the parsed document returns its first child node. That is the root
        // element unless another node, such as a comment, precedes it.
        Node dataCampaignAttributeNode = CXmlDocumentFactory.createXMLDoc(dataCampaignAttributeContent).getFirstChild();

        // get data from session
        String dataSessionAttributeContent = ServiceRegistry.dataService().getSessionDataAttributes(argSessionId);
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
    public static String getScheduleCampaignData(HttpSession session, String argScheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // get campaignId from scheduleId
        String campaignId = ServiceRegistry.dataService().getScheduleCampaignId(argScheduleId);
        System.err.println("- - - campaignId = " + campaignId);

        // get data from campaign
        String dataCampaignAttributeContent = ServiceRegistry.dataService().getCampaignConfig("" + campaignId);
        Node dataCampaignAttributeNode = CXmlDocumentFactory.createXMLDoc(dataCampaignAttributeContent).getFirstChild();
        System.err.println("- - - dataCampaignAttributeContent = " + dataCampaignAttributeContent);

        // get data from schedule
        String dataScheduleAttributeContent = ServiceRegistry.dataService().getScheduleDataAttributes(argScheduleId);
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
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getAllData());

    }// getAllData#getAllData


    public static String getSessionDetails(HttpSession session, String argSessionId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("sessionId", argSessionId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getSessionDetails(argSessionId));

    }// getSessionDetails#getSessionDetails


    public static String getScheduleDetails(HttpSession session, String argScheduleId) {

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("scheduleId", argScheduleId)) != null) return errorMessage;

        // execute query and convert return value to JSON format
        return CConversionUtils.xmlToJson(ServiceRegistry.dataService().getScheduleDetails(argScheduleId));

    }// getScheduleDetails#getScheduleDetails

    // ── agents ────────────────────────────────────────────────────────────────

    public static String runAllArmedSessions(HttpSession session, String argAgentId) {

        // Returns the agent service's string unchanged, without ApiResponses wrapping.
        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "running all standard armed session on agent " + argAgentId + "...");

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("agentId", argAgentId)) != null) return errorMessage;

        // execute query
        return ServiceRegistry.agentService().runAllArmedSessions(argAgentId);

    }// runAllArmedSessions#runAllArmedSessions


    /**
     * Asks the agent service for the first schedule the agent can run. Depending on
     * SutApiHandler.canAccessSut for the schedule's sutId, the answer may be replaced by a "no
     * candidate session available yet" status.
     */
    public static String detectFirstAvailableSchedule(HttpSession session, String argAgentId) {

        CTraceUtils.trace((short) 3, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ", "detecting first available schedule on agent " + argAgentId + "...");

        // validate inputs
        String errorMessage;
        if ((errorMessage = ApiResponses.checkId("agentId", argAgentId)) != null) return errorMessage;

        // execute query and skip the schedule if its SUT is in the recycle bin
        String result = "";
        result = ServiceRegistry.agentService().detectFirstAvailableSchedule(argAgentId);
        // A reply that is not a JSON object, or has no scheduleId, is returned exactly as the
        // agent service produced it. If scheduleId is present but sutId is missing, getString
        // throws, and the catch also returns the unchanged reply.
        try {
            JSONObject JSONobj = new JSONObject(result);
            if (JSONobj.has("scheduleId")) {
                if (SutApiHandler.canAccessSut(JSONobj.getString("sutId"))) {
                    CTraceUtils.trace((short) 2, GlobalSettings2.accessLogLevel, true, "{STANDARD      }  ",
                        "schedule [SC_" + JSONobj.getString("scheduleId") + "] skipped: its SUT [SUT_" + JSONobj.getString("sutId") + "] has been deleted (it is in the recycle bin)");
                    return ApiResponses.status("no candidate session available yet");
                }
            }
            return result;
        } catch (JSONException e) {
            return result;
        }
    }// detectFirstAvailableSchedule#detectFirstAvailableSchedule

}
