/*
 * Runs one remote test execution over REST for each test case it is given, and reports the outcome
 * as a status plus a log of execution steps. initialize reads the service URL, API key, grid name
 * and extra JSON options from configuration and builds the REST backend. run looks up the remote
 * test by name, starts it with a JSON body, and then polls its status once per pass until the
 * execution leaves the queued or running state. run relies on the backend that initialize creates
 * and terminate clears, so initialize must succeed before run, and again after terminate.
 */
package com.zenrano.xlauncher.testim;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CLauncherImpl extends CLauncher implements IConstantsResults
{
    static final String                     TRACE_HEADER =               "{testim        }  ";

    /**
     * Filled from the configuration in initialize and read by run; jsonOptions is spliced into the
     * run request body as raw text.
     */
    private String                          restBaseUrl;
    private String                          restAPIKey;
    private String                          gridName;
    private String                          jsonOptions;

    /**
     * Set only when all four settings are read without error, and cleared by terminate; run uses
     * it without a null check.
     */
    private CLauncherRestBackend            restBackend;


    // -------------------------------------------------------------------------
    // initialize
    // -------------------------------------------------------------------------

    public CLauncherImpl()
    {
    	super(TRACE_HEADER);
    }

    public CReturnStatus initialize(int sutId, String sutName, String sutPath)
    {
    	setSutDetails(sutId, sutName, sutPath);
    	
        System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - ");
        System.out.println("- - - - - - - - - - - V1 - - - - - - - - - - -  ");
        System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - ");
        
        traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");
        
        printConfiguration();

        Vector<CExecutionStep> executionLog = new Vector<CExecutionStep>();
        
        try
        {
             // All four lookups share one try, so a parse error on any of them stops
             // initialization before the backend is built.
             restBaseUrl       = getStringParamValue("Testim", "Testim URL");
             restAPIKey        = getStringParamValue("Testim", "API Key");
             gridName          = getStringParamValue("Testim", "Grid name");
             jsonOptions       = getStringParamValue("Testim", "JSON options");
        }
        catch (CParamParsingException e)
        {
        	traceln((short) 1, "parsing error during initialization");
        	executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                    RESULT_2_FAILED,
                    "Exception during initialize: " + e.getMessage()));

        	// The dialog comes on top of the failed status; restBackend is left unset on this
        	// path, so run must not follow it.
        	CUtils.showErrorMessage(
        			null,
                    "Error: Outdated configuration",
                    "At least one launcher is requiring some missing configuration parameters." +
                        "<br/>This may happen when a launcher is updated and needs new or modified parameters.",
                    "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
                        "<br/>(and of course select this new configuration)",
                    0);
        	return new CReturnStatus(RESULT_2_FAILED, executionLog);
        }

        // The connection manager chooses http or https once, from restBaseUrl, and every request
        // of this launcher uses that choice.
        CLauncherRestConnectionManager connMgr = new CLauncherRestConnectionManager(restBaseUrl, restAPIKey);
        restBackend = new CLauncherRestBackend(connMgr);

        return new CReturnStatus(RESULT_1_OK, executionLog);
    }

    /**
     * Only traces the call and returns OK with no steps; no per-test setup happens before run.
     */
    public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String extraInfo)
    {
        traceln((short) 3, "preRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
        return new CReturnStatus(RESULT_1_OK);
    }


    // -------------------------------------------------------------------------
    // run
    // -------------------------------------------------------------------------
    
    public CReturnStatus run(int testId, String testPath, String testName,
                             int testcaseId, int testcaseIndex, String searchName,
                             Vector<CTestcaseParam> testcaseParams,
                             String extraInfo
    )
    {
        // There are three phases: resolve the remote test id, start an execution, then poll until
        // it ends. Each failure returns at once with the steps logged so far, and testId, testPath
        // and testName appear only in traces and messages.
        traceln((short) 3, "run testId="+testId+" testPath="+testPath+"/"+testName+" testcaseIndex="+testcaseIndex+"...");
        
        // Becomes true only when a poll reports Passed; every other way out of the loop gives a
        // failed status.
        boolean testPassed = false;
        
        Vector<CExecutionStep> executionLog = new Vector<CExecutionStep>();
        
        // ------ 1- getTestId
        
        System.out.println("- - - - - getTestId()");
        // The lookup uses searchName, not testName; a null reply means the request failed in the
        // backend.
        String jsonContent = restBackend.getTestId(searchName);
        System.out.println("- - - - - getTestId: jsonContent = "+jsonContent);

        if (jsonContent == null)
        {
            executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                                                RESULT_2_FAILED,
                                                "run: Could not fetch testId"));
            return new CReturnStatus(RESULT_2_FAILED, executionLog);
        }

        String testId2 = null;
        try
        {
            JSONObject jsonObject = new JSONObject(jsonContent);
            JSONArray testsArray = jsonObject.getJSONArray("tests");
            // An empty tests array is a failure. Several matches only add a debug step, and the
            // first element is used: three matches give one debug step and the id of element 0.
            if (testsArray.length() == 0)
            {
	            executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
	                                                RESULT_2_FAILED,
	                                                "run: No test found with name "+testName));
	            return new CReturnStatus(RESULT_2_FAILED, executionLog);
            }
            else if (testsArray.length() > 1)
            {
                executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                        RESULT_8_DEBUG,
                        "run: "+testsArray.length()+" tests found with name "+testName));
            }

        	JSONObject testObject = testsArray.optJSONObject(0);
        	testId2 = testObject.getString("id");
            System.out.println("- - - - - testId="+testId2);
        }
        catch (JSONException e)
        {
            executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                                                RESULT_2_FAILED,
                                                "run: Could parse output from getTestId()"));
            return new CReturnStatus(RESULT_2_FAILED, executionLog);
        }

        if (testId2 == null)
        {
			executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
			                                    RESULT_2_FAILED,
			                                    "run: testId is null"));
			return new CReturnStatus(RESULT_2_FAILED, executionLog);
        }


        // ------ 2- runs

        System.out.println("- - - - - runs()");

        // The grid name is escaped as a JSON string, while jsonOptions goes in unchanged, so it
        // must hold zero or more comma-separated members with no braces. With grid G1 and options
        // "a": 1, the body is {"grid": "G1","a": 1}; with blank options it is {"grid": "G1"}.
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
            buffer.append("\"grid\": \""+CTextUtils.escapeJsonValue(gridName)+"\"");
            // The comma is added only for non-blank options; whitespace-only options are still
            // appended, and the object stays valid.
            if (jsonOptions.trim().length() > 0)
            {
            	buffer.append(",");
            }
            buffer.append(jsonOptions);
        buffer.append("}");

        System.out.println("- - - - - json for execution: " + buffer.toString());

        jsonContent = restBackend.runs(testId2, buffer.toString());
        System.out.println("- - - - - runs: jsonContent = "+jsonContent);

        String executionId = null;
        try
        {
            JSONObject jsonObject = new JSONObject(jsonContent);
            executionId = jsonObject.getString("executionId");
        }
        catch (JSONException | NullPointerException e)
        {
			executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
			                                    RESULT_2_FAILED,
			                                    "run: Could parse output from runs()"));
			return new CReturnStatus(RESULT_2_FAILED, executionLog);
        }

        // getString can return an empty id, and that case is rejected here.
        if (executionId == null || executionId.isEmpty())
        {
			executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
			                                    RESULT_2_FAILED,
			                                    "run: executionId is null or empty"));
			return new CReturnStatus(RESULT_2_FAILED, executionLog);
        }


        // ------ 3- waitEndOfExecution
        
        System.out.println("- - - - - waitEndOfExecution()");

        // The counter counts loop passes, not clock seconds, because each pass polls and then
        // sleeps 1000 ms. It is raised before the check, so the pass where it reaches 3600 fails
        // without polling, which allows at most 3599 polls.
        int maxWait = 3600;
        int nbSecondsDuringWait = 0;
        // Starting at Queued forces at least one pass, so executionJson is always set whenever the
        // loop ends without returning.
        String executionResult = "Queued";
        JSONObject executionJson = null;
    	// Passed, Failed, Aborted and Timeout, matched without regard to case, each log a step and
    	// break. Any other value except Queued or Running logs nothing, sleeps once, and then ends
    	// the loop with a failed result.
    	while (executionResult.equalsIgnoreCase("Queued") || executionResult.equalsIgnoreCase("Running"))
    	{
            nbSecondsDuringWait++;
            System.out.println("====> Wait #"+nbSecondsDuringWait);
            if (nbSecondsDuringWait >= maxWait)
            {
                executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                        RESULT_2_FAILED,
                                                    "Timeout while starting TC_"+testcaseId+" ("+nbSecondsDuringWait+" seconds)"));
                return new CReturnStatus(RESULT_2_FAILED, executionLog);
            }

			// A reply that cannot be parsed, or that has no executionResult, fails the run at once
			// and is not retried.
			jsonContent = restBackend.getExecutionStatus(executionId);
	        try
	        {
	            JSONObject jsonObject = new JSONObject(jsonContent);
	            executionJson = jsonObject;
	            executionResult = jsonObject.getString("executionResult");

	        	if (executionResult.equalsIgnoreCase("Passed"))
                {
                    executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                            RESULT_1_OK,
                                          "result: Passed"));

                    testPassed = true;
                    break;
                }

                if (executionResult.equalsIgnoreCase("Failed"))
                {
                    executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                            RESULT_2_FAILED,
                                          "result: Failed"));
                    break;
                }

                if (executionResult.equalsIgnoreCase("Aborted"))
                {
                    executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                                                        RESULT_2_FAILED,
                            "result: Aborted"));
                    break;
                }

                if (executionResult.equalsIgnoreCase("Timeout"))
                {
                    executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                            RESULT_2_FAILED,
                            "result: Timeout"));
                    break;
                }
	        }
	        catch (JSONException | NullPointerException e)
	        {
	            executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),
                                                RESULT_2_FAILED,
                                                "run: Could parse output from getExecutionStatus()"));
	            return new CReturnStatus(RESULT_2_FAILED, executionLog);
	        }

    		CUtils.sleep(1000);
        }

        // executionJson is the last polled response. Missing startTime, browser or duration read as
        // empty text, and non-string values are logged as their text form.
        String startTime = executionJson.optString("startTime");
        String browser = executionJson.optString("browser");
        String duration = executionJson.optString("duration");

        executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_8_DEBUG, "start time: "+startTime));
        executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_8_DEBUG, "browser   : "+browser));
        executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_8_DEBUG, "duration  : "+duration));

        // OK only for Passed; the log ends with the result step followed by the three debug detail
        // steps.
        return new CReturnStatus(testPassed ? RESULT_1_OK : RESULT_2_FAILED, executionLog);
    }


	/**
	 * Does no cleanup; it returns OK with a single debug step.
	 */
	public CReturnStatus postRun(int testId, String testPath, String testName)
	{
        traceln((short) 3, "postRun testId="+testId+" testPath="+testPath+":"+testName+"...");
        Vector<CExecutionStep> executionLog = new Vector<CExecutionStep>();
        executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_8_DEBUG, "postRun: succeeded"));
        return new CReturnStatus(RESULT_1_OK, executionLog);
	}

	/**
	 * After this, run fails on the missing backend until initialize is called again.
	 */
	public CReturnStatus terminate()
	{
        Vector<CExecutionStep> executionLog = new Vector<CExecutionStep>();
        executionLog.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_8_DEBUG, "Terminate"));
        restBackend = null;
        return new CReturnStatus(RESULT_1_OK, executionLog);
	}


    /**
     * Always false, and scanPhysicalTests returns an empty list, so this launcher never
     * contributes scanned tests.
     */
    public boolean canScanPhysicalTests()
    {
        return false;
    }


    public Vector<CScannedTest> scanPhysicalTests()
    {
        return new Vector<CScannedTest>();
    }
}
