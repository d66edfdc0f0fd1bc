/*
 * Runs one test case on a remote REST test-execution service and turns the service's report into
 * execution steps and attached screenshots. initialize must run first: it reads the connection and
 * target settings and builds the REST backend that run then uses. run turns the test case's step
 * and check descriptions, plus any attachments, into a JSON procedure, submits it, and gets back a
 * run id. It then polls the run status until the status is terminal. At that point
 * addDoneStepsToExecutionSteps converts the full report into execution steps and collects
 * screenshot ids, which downloadScreenshot then fetches and attaches.
 */
package com.zenrano.xlauncher.lynqa;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.type.descriptor.CIdAndNameDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.IInstanceSessionThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs tests through the REST backend and converts what it returns into CReturnStatus objects. It
 * reports no physical tests of its own to scan.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults{

    /**
     * Passed to the parent constructor; the fixed width keeps this launcher's trace prefix
     * aligned.
     */
    static final String TRACE_HEADER = "{lynqa         }  ";

    /**
     * Set by initialize from the "REST Connection" section and handed to the connection manager
     * together with restApiKey.
     */
    private String restBaseUrl;
    private String restApiKey;
    /**
     * Sent unescaped as the "url" field of every procedure that run builds.
     */
    private String targetBaseUrl;

    /**
     * Null until initialize succeeds and again after terminate; run, downloadScreenshot and the
     * polling loop all call through it.
     */
    private CLauncherRestBackend restBackend;

    
    public CLauncherImpl(){
        super(TRACE_HEADER);
    }
    
    
    /**
     * Returns 2 and leaves restBackend unset if any configuration parameter fails to parse;
     * otherwise it builds the backend and returns 1. The steps vector is only filled on the error
     * path.
     */
    public CReturnStatus initialize(int sutId, String sutName, String sutPath){
    	// call parent
    	setSutDetails(sutId, sutName, sutPath);
    	

    	// trace
        System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - "          );
        System.out.println("- - - - - - - - - - - V5 - - - - - - - - - - -  "          );
        System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - "          );
        
    	// Logs where the launcher is running from, followed by the full configuration, before any
    	// parameter is read, so an outdated configuration is still visible in the log.
    	traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");

    	
    	// print the configuration parameters
    	printConfiguration();
    	

        // use parameters
        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
        // All three values are read inside one try, so a single missing parameter aborts
        // initialization before the backend is created.
        try{
        	this.restBaseUrl = getStringParamValue("REST Connection", "Base URL");
        	this.restApiKey = getStringParamValue("REST Connection", "API Key");
        	this.targetBaseUrl = getStringParamValue("Target", "Base URL");
            
        }
        catch(CParamParsingException e){
        	
        	// trace
            traceln((short) 1, "parsing error during initialization");
            
            // display error message
            steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: "+e.getMessage()));
            // Besides the error step, the user is shown a dialog telling them to create a new
            // configuration, since the stored one lacks parameters this launcher needs.
            CUtils.showErrorMessage(null, 
            		                "Error: Outdated configuration", 
            		                "At least one launcher is requiring some missing configuration parameters.<br/>"+
            		                "This may happen when a launcher is updated and needs new or modified parameters.", 
            		                "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"+
            		                "(and of course select this new configuration)", 
                                    0);
            return new CReturnStatus((short) 2, steps);
        }
        
        
        
        // start the REST connector
    	CLauncherRestConnectionManager restConnectionManager = new CLauncherRestConnectionManager(this.restBaseUrl, this.restApiKey);
    	// The backend is built only after all parameters have parsed, so it never holds a
    	// partially read connection setup.
    	restBackend = new CLauncherRestBackend(restConnectionManager);

    	
    	
        // return OK
        return new CReturnStatus((short) 1, steps);
    }


    /**
     * Only writes traces; nothing needs preparing per test, so it always returns 1.
     */
    public CReturnStatus preRun(int testId, String testSpaceName, String testStageName, Vector<CTestAttribute> testAttributes, String testInformation){

        // traces
        traceln((short) 3, "===============================================");
        traceln((short) 3, "preRun testId="+testId+" testPath="+testSpaceName+" ["+testStageName+"]...");
        
        // normal exit
        return new CReturnStatus((short) 1);
        
    }


    /**
     * Builds the JSON procedure, submits it, then polls until the run reaches a terminal status.
     * The returned status is 1 only for "success"; failures, errors, timeouts and unexpected
     * states return 2 along with the collected steps.
     */
    public CReturnStatus run(int testId, String testSpaceName, String testStageName, int testcaseIndex, int testcaseDataItemIndex, String testcaseName, Vector<CTestcaseParam> params, String runtimeProperties){

        // traces
        traceln((short) 3, "-----------------------------------------------");
        traceln((short) 3, "run testId="+testId+" testPath="+testSpaceName+"/"+testStageName+" testcaseIndex="+testcaseDataItemIndex+"...");
        
        
        // initialize
        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

        
        // print the parameters
        printParams(params);


        
        // txt format proc
        StringBuffer procedure = new StringBuffer();

        
        // proc format lynqa
        procedure.append("{");
        procedure.append("\"url\": \""+targetBaseUrl+"\",");
        procedure.append("\"name\": \""+CTextUtils.escapeJsonValue(testcaseName)+"\",");
        procedure.append("\"steps\": [");
        

        // get the testcase steps
        LinkedHashMap<?, ?> testcaseStepsLinkedHashMap = getTestcaseStepsLinkedHashMap();    
        // The step XML is looked up with testcaseIndex, boxed to an Integer key;
        // testcaseDataItemIndex is not used for this lookup.
        String testcaseStepsXml = (String) testcaseStepsLinkedHashMap.get(testcaseIndex);
        traceln((short) 3, "xmlContent = " + testcaseStepsXml);
        Document testcaseStepsXmlDocument = CXmlDocumentFactory.createXMLDoc(testcaseStepsXml);
        
        // get the steps
        String xPath = "//object[@type='step']";
        // The absolute XPath finds every step object anywhere in the document, in document order,
        // and that order becomes the order of the JSON "steps" array.
        NodeList testcaseStepsNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(testcaseStepsXmlDocument, xPath);


		// for each step
	    for (int i = 0; i < testcaseStepsNodeList.getLength(); i++) {
	    	
	    	// open json object
	        procedure.append("{");
	    	
		    // get the step node
		    Node testcaseStepNode = testcaseStepsNodeList.item(i);

		    // get the action
	        String rawText = CXmlDocumentFactory.getNodeStringValueFromXPath(testcaseStepNode, "@description");
		    // Each description is unescaped from its attribute form, then has test case parameters
		    // substituted, and is only then converted from pseudo-HTML to plain text. Substitution
		    // therefore runs on the raw text before the formatting is stripped.
		    String convertedText = CTextUtils.unescapeAttributeString(rawText).trim();
	        convertedText = replaceTestcaseParams(convertedText, params);
	        convertedText = CConversionUtils.pseudoHtmlToPlainTextFormatting(convertedText);
	        procedure.append("\"action\": \""+CTextUtils.escapeJsonValue(convertedText)+"\",");
	       	
	        // get the check nodes
	 	    StringBuffer checkDescr = new StringBuffer();
	        // The leading dot makes this search relative to the current step, so only checks
	        // nested under that step are collected.
	        String xPath2 = ".//object[@type='check']";
	        NodeList checkNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(testcaseStepNode, xPath2);
	        
		    // Checks are joined with ", " and no separator follows the last one. For example,
		    // checks "Title shown" and "Button enabled" give "Title shown, Button enabled". A step
		    // with no checks gets an empty expectedResult.
		    for (int j = 0; j < checkNodeList.getLength(); j++) {
			    Node checkNode = checkNodeList.item(j);
		        String rawText2 = CXmlDocumentFactory.getNodeStringValueFromXPath(checkNode, "@description");
			    String convertedText2 = CTextUtils.unescapeAttributeString(rawText2).trim();
		        convertedText2 = replaceTestcaseParams(convertedText2, params);
		        convertedText2 = CConversionUtils.pseudoHtmlToPlainTextFormatting(convertedText2);
		        checkDescr.append(convertedText2);
		        if(j < (checkNodeList.getLength() - 1)){
		        	checkDescr.append(", ");
		        }
		    }

	        procedure.append("\"expectedResult\": \""+CTextUtils.escapeJsonValue(checkDescr.toString())+"\"");
	 	    
	        // close json object
	        procedure.append("}");
	        
		    // add comma
		    if(i < (testcaseStepsNodeList.getLength() - 1)){
		    	// Step objects are comma-separated with no trailing comma: for three steps, commas
		    	// follow indexes 0 and 1 only.
		    	procedure.append(",");
		    }
		    
	    }
	    // The steps array is closed with no trailing comma, so the attachments block below starts
	    // with its own comma.
	    procedure.append("]");

	    
	    // process the attachments
	    System.out.println("- - - - - LAUNCHER FETCHING THE ATTACHMENT CONTENTS FOR TESTCASE " + testcaseIndex);
	    Vector<CIdAndNameDescriptor> testcaseAttachments =  getTestcaseAttachments(testcaseIndex);
	    // The "attachments" key is added only when the test case has at least one attachment
	    // descriptor; otherwise the procedure has just url, name and steps.
	    if(testcaseAttachments != null && testcaseAttachments.size() > 0){
	     	System.out.println("- - - - - NB ATTACHMENTS: " + testcaseAttachments.size());
	    
	        procedure.append(",\"attachments\": [");
        
	        // Tracks whether an attachment object has been written yet. Skipped attachments (no
	        // session thread, empty content or an exception) add no object and leave no dangling
	        // comma.
	        boolean first = true;
	        for(CIdAndNameDescriptor oneAttachment : testcaseAttachments){
	        	System.out.println("- - - - - - -> ATTACHMENT: " + oneAttachment.id + " / " + oneAttachment.name);
	        	try {
	        	    // Attachment bytes come from the agent session thread. When it is null the
	        	    // attachment is silently skipped.
	        	    IInstanceSessionThread xAgentInstanceSessionThread = getXAgentInstanceSessionThread();
	        	    System.out.println("- - - - - - -> XAGENT CALLER: " + xAgentInstanceSessionThread);
	        	    if(xAgentInstanceSessionThread != null){
	        	    	System.out.println("- - - - - - -> BEFORE");
	                    byte[] attachmentContent = xAgentInstanceSessionThread.getTestcaseAttachmentContent(oneAttachment.id);
	        	    	System.out.println("- - - - - - -> AFTER");
	                    if(attachmentContent != null && attachmentContent.length > 0){
	                    	System.out.println("- - - - - - -> SIZE: " + attachmentContent.length);
	                        // The base64 text is printed in full to stdout, so large attachments
	                        // produce long log lines.
	                        String base64 = Base64.getEncoder().encodeToString(attachmentContent);
	                    	System.out.println("- - - - - - -> BASE64: " + base64);
		        
	                    	// Unknown extensions fall back to application/octet-stream inside
	                    	// getMimeType.
	                    	String mimeType = getMimeType(oneAttachment.name);
	                    	System.out.println("- - - - - - -> MIME: " + mimeType);
		                
	                    	if(first == false){
				                procedure.append(",");
	                    	}
	                    	
	                    	
	                    	procedure.append("{");
	                    	procedure.append("\"name\": \""+CTextUtils.escapeJsonValue(oneAttachment.name)+"\",");
	    			        // Sent as a data URL, for example "data:image/png;base64,iVBOR..." for
	    			        // a file named shot.png.
	    			        procedure.append("\"data\": \"data:"+mimeType+";base64,"+base64+"\"");
	                    	procedure.append("}");
	                    	
	                       	first = false;
		                }
	        	    }	
	          	}
	        	catch (Exception ee) {
		    		// A failure on one attachment is logged and the loop goes on with the next
		    		// one, so the procedure is still sent without it.
		    		System.err.println("Could not process attachment " +  oneAttachment.name + ": " + ee);
	        	}
	        }
	        // If every attachment was skipped, this yields an empty "attachments" array rather
	        // than leaving the key out.
	        procedure.append("]");   	    
	    }
	    
	    
	    // close the procedure
	    procedure.append("}");

	    	

        // start running the testcase
        System.out.println("- - - - running testcase "+testcaseIndex+" : "+testcaseName);
        System.out.println("- - - - procedure in lynqa format "+procedure.toString());
        // The response body is expected to be the run id, possibly quoted and padded. It is
        // trimmed and stripped of every double-quote character before use. Null means the backend
        // did not get an accepted status code.
        String response = restBackend.run(procedure.toString());
        System.out.println("- - - - testcaseRunId="+response+".");
        if(response != null){
            response = response.trim();
            System.out.println("- - - - testcaseRunId (trimmed)="+response+".");
            // The regex \" matches a literal double quote. A body such as "abc123" becomes abc123,
            // and {"error":"no more credits"} becomes {error:no more credits}, which is what the
            // comparison below matches against.
            response = response.replaceAll("\\\"", "");
            System.out.println("- - - - testcaseRunId (cleaned)="+response+".");
        }

        
        // check result (quotes have been removed from the response)
        if(response == null){
        	// Without a run id there is nothing to poll, so the test fails at once.
        	steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Not a 200 or 201 or 403 status code, check your configuration!"));
        	return new CReturnStatus((short) 2, steps);
        }
        else if(response.equals("{error:no more credits}")){
        	// The credit-exhausted error arrives in place of a run id and is recognised only in
        	// its quote-stripped form.
        	steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "No more credits! Please contact your Smartesting representative"));
        	return new CReturnStatus((short) 2, steps);
        }


        // initial wait
        System.out.println("=========== INITIAL WAIT =============");
        // Waits 6 seconds before the first status request; later polls are spaced 5 seconds apart.
        CUtils.sleep(6000L);
        
        // Filled by addDoneStepsToExecutionSteps and then read by downloadScreenshot, so the
        // report must be processed before the screenshots are fetched.
        Vector<String> screenshotIds = new Vector<String>();
        // Counts status polls, not seconds. The loop gives up on the 3600th pass, after 3599 polls
        // with 5-second sleeps in between.
        int l = 0;
        // Starts as "running" so the loop body runs at least once. start stays "" unless a
        // terminal status supplies it, and that empty string then becomes the timestamp of the
        // final step.
        String status = "running";
        String start = "";
        String end = "";
        
        // The loop goes on only while the status is running or waiting. Any other non-terminal
        // value is logged in the else branch below, and the loop then ends with the "Exited the
        // loop" error.
        while(status.equalsIgnoreCase("running") || status.equalsIgnoreCase("waiting")){
        	l++;

        	// check the timeout
        	if(l >= 3600){
                steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Timeout while starting TC_"+testcaseIndex + " ("+l+" seconds)"));
                return new CReturnStatus((short) 2, steps);
        	}

        	// get the status
        	String statusResponse = restBackend.getStatus(response);
            // A null status response fails the test at once rather than retrying.
            if(statusResponse == null){
                steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Not a 200 or 201 or 403 status code. Please check Lynqa's log:"));
                return new CReturnStatus((short) 2, steps);
            }
            
            // parse the response
            JSONObject statusObj = new JSONObject(statusResponse);
            try {
                // The five terminal branches below share the same sequence: fetch the full status,
                // read the optional start and end, convert the report, download screenshots, then
                // add a final step. Only "success" returns 1.
                status = statusObj.getString("status");
                
                // run succeeded: exit
                if (status.equalsIgnoreCase("success")) {
                	// trace
            		System.out.println("");
            		System.out.println("+-------------------------+");
            		System.out.println("| SUCCESS ("+l+")");
            		System.out.println("+-------------------------+");
            		
                    // get full status
            		String fullStatusResponse = restBackend.getFullStatus(response);
            		// The full status carries the per-step report; the short status object
            		// supplies only status, start and end.
            		System.out.println("- - - - fullStatusResponse "+fullStatusResponse);
            		
            		// get run start and end
                    try {
                		// start and end are optional in the status response. A missing field
                		// leaves the previous value, which is initially "", and end is only
                		// logged.
                		start = statusObj.getString("start");
            		}
                    catch(Exception e1){
                    }
                    try {
                		end = statusObj.getString("end");
            		}
                    catch(Exception e2){
                    }
                	System.out.println("- - - - start "+start);
                	System.out.println("- - - - end "+end);
                	
            		// add steps execution steps
            		JSONObject obj = new JSONObject(fullStatusResponse);
            		// Must run before downloadScreenshot because it is what fills screenshotIds.
            		addDoneStepsToExecutionSteps(obj, steps, screenshotIds);
            		
                    // get screenshots
                    downloadScreenshot(response, steps, screenshotIds);
            		
            		// finish
                    steps.add(new CExecutionStep(start, (short) 1, "TC_"+testcaseIndex + ": SUCCESS"));
                    // The final summary step is timestamped with the run start reported by the
                    // service, not the local clock.
                    return new CReturnStatus((short) 1, steps);
                }
                
                // run failed: exit
                else if (status.equalsIgnoreCase("failed")) {
                	// trace
            		System.out.println("");
            		System.out.println("+-------------------------+");
            		System.out.println("| FAILURE ("+l+")");
            		System.out.println("+-------------------------+");
            		
                    // get full status
            		String fullStatusResponse = restBackend.getFullStatus(response);
            		System.out.println("- - - - fullStatusResponse "+fullStatusResponse);
            		
            		// get run start and end
                    try {
                		start = statusObj.getString("start");
            		}
                    catch(Exception e1){
                    }
                    try {
                		end = statusObj.getString("end");
            		}
                    catch(Exception e2){
                    }
                	System.out.println("- - - - start "+start);
                	System.out.println("- - - - end "+end);
                	
            		// add steps execution steps
            		JSONObject obj = new JSONObject(fullStatusResponse);
            		addDoneStepsToExecutionSteps(obj, steps, screenshotIds);
            		
                    // get screenshots
                    downloadScreenshot(response, steps, screenshotIds);
            		
            		// finish
                    steps.add(new CExecutionStep(start, (short) 2, "TC_"+testcaseIndex + ": FAILURE"));
                    // Failed runs still carry their full step report and screenshots before
                    // returning 2.
                    return new CReturnStatus((short) 2, steps);
                }
                
                // run errored: exit
                else if (status.equalsIgnoreCase("error")) {
                	// trace
            		System.out.println("");
            		System.out.println("+-------------------------+");
            		System.out.println("| ERROR ("+l+")");
            		System.out.println("+-------------------------+");
            		
                    // get full status
            		String fullStatusResponse = restBackend.getFullStatus(response);
            		System.out.println("- - - - fullStatusResponse "+fullStatusResponse);
            		
            		// get run start and end
                    try {
                		start = statusObj.getString("start");
            		}
                    catch(Exception e1){
                    }
                    try {
                		end = statusObj.getString("end");
            		}
                    catch(Exception e2){
                    }
                	System.out.println("- - - - start "+start);
                	System.out.println("- - - - end "+end);
                	
            		// add steps execution steps
            		JSONObject obj = new JSONObject(fullStatusResponse);
            		addDoneStepsToExecutionSteps(obj, steps, screenshotIds);
            		
                    // get screenshots
                    downloadScreenshot(response, steps, screenshotIds);
            		
            		// finish
                    steps.add(new CExecutionStep(start, (short) 2, "TC_"+testcaseIndex + ": ERROR (test cannot terminate properly due to an internal error)"));
                    // An "error" status means the run could not end properly; its partial report
                    // is still recorded.
                    return new CReturnStatus((short) 2, steps);
                }
                
                // run not run exit
                else if (status.equalsIgnoreCase("not_run")) {
                	// trace
            		System.out.println("");
            		System.out.println("+-------------------------+");
            		System.out.println("| NOT_RUN ("+l+")");
            		System.out.println("+-------------------------+");
            		
                    // get full status
            		String fullStatusResponse = restBackend.getFullStatus(response);
            		System.out.println("- - - - fullStatusResponse "+fullStatusResponse);
            		
            		// get run start and end
                    try {
                		start = statusObj.getString("start");
            		}
                    catch(Exception e1){
                    }
                    try {
                		end = statusObj.getString("end");
            		}
                    catch(Exception e2){
                    }
                	System.out.println("- - - - start "+start);
                	System.out.println("- - - - end "+end);
                	
            		// add steps execution steps
            		JSONObject obj = new JSONObject(fullStatusResponse);
            		addDoneStepsToExecutionSteps(obj, steps, screenshotIds);
            		
                    // get screenshots
                    downloadScreenshot(response, steps, screenshotIds);
            		
            		// finish
                    steps.add(new CExecutionStep(start, (short) 2, "TC_"+testcaseIndex + ": NOT RUN (test will not be executed)"));
                    // "not_run" is treated as terminal and returns 2 with whatever report exists.
                    return new CReturnStatus((short) 2, steps);
                }
                
                // run stopped exit
                else if (status.equalsIgnoreCase("stopped")) {
                	// trace
            		System.out.println("");
            		System.out.println("+-------------------------+");
            		System.out.println("| STOPPED ("+l+")");
            		System.out.println("+-------------------------+");
            		
                    // get full status
            		String fullStatusResponse = restBackend.getFullStatus(response);
            		System.out.println("- - - - fullStatusResponse "+fullStatusResponse);
            		
            		// get run start and end
                    try {
                		start = statusObj.getString("start");
            		}
                    catch(Exception e1){
                    }
                    try {
                		end = statusObj.getString("end");
            		}
                    catch(Exception e2){
                    }
                	System.out.println("- - - - start "+start);
                	System.out.println("- - - - end "+end);
                	
            		// add steps execution steps
            		JSONObject obj = new JSONObject(fullStatusResponse);
            		addDoneStepsToExecutionSteps(obj, steps, screenshotIds);
            		
                    // get screenshots
                    downloadScreenshot(response, steps, screenshotIds);
            		
            		// finish
                    steps.add(new CExecutionStep(start, (short) 2, "TC_"+testcaseIndex + ": STOPPED (by user)"));
                    // A stopped run returns 2, like the other non-success terminal statuses.
                    return new CReturnStatus((short) 2, steps);
                }
                
                // run not ended: wait again
                else {
                	// Only traces are written here. For any status other than waiting or running,
                	// the while condition ends the loop after the sleep below.
                	if (status.equalsIgnoreCase("waiting")) {
                		System.out.println("");
                		System.out.println("+-------------------------+");
                		System.out.println("| WAITING ("+l+")");
                		System.out.println("+-------------------------+");
                	}
                	else if (status.equalsIgnoreCase("running")) {
                		System.out.println("");
                		System.out.println("+-------------------------+");
                		System.out.println("| STILL RUNNING ("+l+")");
                		System.out.println("+-------------------------+");
                	}
                	else {
                		System.out.println("");
                		System.out.println("+-------------------------+");
                		System.out.println("| "+status.toUpperCase() + "("+l+")");
                		System.out.println("+-------------------------+");
                	}
                }
            } 
            catch (JSONException e) {
                    // A JSON field lookup failure, such as a missing "status", ends polling with
                    // an error step that names the run id.
                    steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Error while getting status of testcase run "+response+"!"));
                    return new CReturnStatus((short) 2, steps);
            }
            
            
            // system wait: 5 seconds
            CUtils.sleep(5000L);
        	
        } // while running or waiting...
        
        // unexpected status: exit with an error
        steps.add(new CExecutionStep(start, (short) 2, "TC_"+testcaseIndex + ": Exited the loop"));
        // Reached only when the status becomes something other than the listed terminal values,
        // running or waiting.
        return new CReturnStatus((short) 2, steps);
        
    }
    
    
    
    /**
     * Expects the full status to hold parallel arrays "steps" and "stepStatuses", with entry h of
     * each describing the same step. It appends per-step execution steps and records every
     * screenshot id in order: a step's command screenshots, then its assertions screenshot.
     */
    private void addDoneStepsToExecutionSteps(JSONObject statusObj, Vector<CExecutionStep> steps, Vector<String> screenshotIds) {

    	System.out.println("\n- - - - addDoneStepsToExecutionSteps() statusObj="+statusObj.toString());

     	// One try covers the whole conversion. A missing required field stops processing at that
     	// point, but steps already added are kept, as are screenshot ids already collected.
     	try {
     		// get data
 			JSONArray statusSteps = statusObj.getJSONArray("steps");
			// The loop runs over stepStatuses, so steps the service has not reported a status for
			// are not shown.
			JSONArray stepStatuses = statusObj.getJSONArray("stepStatuses");

			// show each step
			for (int h = 0; h < stepStatuses.length(); h++) {
				
				
				// trace
				System.out.println("\n- - - - ****************STEP "+h+" *********************");

				// step
				JSONObject statusStep = statusSteps.getJSONObject(h);
				// action and expectedResult echo what run sent in the procedure, which places the
				// original wording next to the service's results.
				String action = statusStep.getString("action");
				String expectedResults = statusStep.getString("expectedResult");

				// trace
				System.out.println("- - - - action          : "+action);
				System.out.println("- - - - expectedResults : "+expectedResults);
				
				// step status
				JSONObject stepStatus = stepStatuses.getJSONObject(h);
				String status = stepStatus.getString("status");
				String stepStart = stepStatus.getString("start");
				String stepEnd = stepStatus.getString("end");
				
				// trace
				System.out.println("- - - - status    : "+status);
				System.out.println("- - - - stepStart : "+stepStart);
				System.out.println("- - - - stepEnd   : "+stepEnd);

				// step header
				long t0 = CCalendarUtils.Iso8601StringToMillisTime(stepStart);
				// Both ISO 8601 timestamps are converted to milliseconds and subtracted. For
				// example, a start of 10:00:00.000 and an end of 10:00:02.500 give a duration of
				// 2500.
				long t2 = CCalendarUtils.Iso8601StringToMillisTime(stepEnd);
				long duration = (t2-t0);

				// Step numbers shown to the user are 1-based, while h is 0-based.
				steps.add(new CExecutionStep(stepStart, (short) 8, "Step " + (h + 1) + " " + "(duration: " + CCalendarUtils.millisTimeToDurationString(duration) + ")"));

				// show action
				steps.add(new CExecutionStep(stepStart, (short) 8, "[b][u]Action:[/u] "+ action+"[/b]"));

				
				// commands
 				System.out.println("- - - - commands :");
				// Every command requires "name" and "screenshot"; only "htmlElement" is optional.
				JSONArray commands = stepStatus.getJSONArray("commands");
				
				for (int j = 0; j < commands.length(); j++) {
					JSONObject command = commands.getJSONObject(j);
					String name = command.getString("name");
					String screenshot = command.getString("screenshot");
					// The id is recorded even before the step text is built, so downloadScreenshot
					// fetches one image per command.
					screenshotIds.add(screenshot);
					String webElement = null;
					// When htmlElement is absent, webElement stays null and the "> element" suffix
					// is left out of the command line.
					try{
						webElement = command.getString("htmlElement");
					}
					catch(Exception e){
					}					
					
					// trace
					System.out.println("\n- - - - - - - name "+name);
					System.out.println("- - - - - - - htmlElement "+webElement);
					System.out.println("- - - - - - - screenshotId "+screenshot);
					
					// create step
					steps.add(new CExecutionStep(stepStart, statusToResult(status), "- command " + (j + 1)+ ": [b]" + name + "[/b] "+(webElement == null ? "" : "> "+webElement)));
					// Commands take the step's overall result through statusToResult, not a
					// per-command result.
					steps.add(new CExecutionStep(stepStart, statusToResult(status), "  [img]OTF_" + screenshot + ".png[/img]"));
				}

				// Show expected results
	        	steps.add(new CExecutionStep(stepStart, (short) 8, "[b][u]Expected Results:[/u] "+ expectedResults+"[/b]"));
	        	
				// assertions
 				System.out.println("- - - - assertions :");
				// assertionsReport and its screenshot are required for every step; a missing one
				// ends processing through the outer catch.
				JSONObject assertionsReport = stepStatus.getJSONObject("assertionsReport");
				String assertionsScreenshot = assertionsReport.getString("screenshot");
				screenshotIds.add(assertionsScreenshot);

				// assertions header
            	steps.add(new CExecutionStep(stepStart, statusToResult(status), "[b][u]Assertions:[/u][/b]"));

				// Each assertion
				JSONArray assertions = assertionsReport.getJSONArray("assertions");
				// Each assertion gets its own result from its "checked" flag: 1 when true and 2
				// when false, regardless of the step status.
				for (int k = 0; k < assertions.length(); k++) {
					JSONObject assertion = assertions.getJSONObject(k);
					String assert_str = assertion.getString("assertion");
					boolean checked = assertion.getBoolean("checked");

					// trace
					System.out.println("- - - - - - - assertion "+assert_str);
					System.out.println("- - - - - - - checked "+checked);
					
					// create step
					steps.add(new CExecutionStep(stepStart, checked ? (short) 1 : (short) 2, "- assertion " + (k + 1)+ ": " + assert_str + ": [b]" + checked+ "[/b]"));
				}

				// The assertions screenshot is placed after the last assertion line of its step.
				steps.add(new CExecutionStep(stepStart, statusToResult(status), "  [img]OTF_" + assertionsScreenshot + ".png[/img]"));
				
			}
		} 
     	catch (Exception e) {
 			// The exception is swallowed, so run still downloads the screenshots collected so far
 			// and reports the run's terminal status.
 			System.out.println("- - -  couldn't retrieve doneSteps");
 		}
    }

    
    
    /**
     * Fetches each collected screenshot in order, decodes its base64 "data" field to a PNG in the
     * system temp directory, and attaches the file to the test case result. Failures are handled
     * per screenshot, so one bad id does not stop the others.
     */
    private void downloadScreenshot(String restRunId, Vector<CExecutionStep> steps, Vector<String> screenshotIds){
    	
        System.out.println("=========== FETCHING THE SCREENSHOTS =============");
        

        for (String id : screenshotIds) {
        	System.out.println("           -> downloading the screenshot "+id+"...");
        	
        	// A duplicate id in screenshotIds leads to a second fetch and a second write of the
        	// same file.
        	String screenshotResponse = restBackend.getScreenshot(restRunId, id);
        	

        	// error
        	try {
        		// Only a null response produces a failed execution step; decode or JSON problems
        		// are logged without one.
        		if(screenshotResponse == null){
            		System.out.println("              null response while fetching the screenshot "+id+"!");

        			// send an error if the screenshot couldn't be retrieved
            		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "could not fetch the screenshot "+id+"!"));
        		}
        		else{
            		System.out.println("              screenshotResponse size = "+screenshotResponse.length());
            		
                    JSONObject obj = new JSONObject(screenshotResponse);
                    // A response without a "data" field throws a JSONException, which the outer
                    // catch logs for this id.
                    String base64 = obj.getString("data");
                 	
        	        
        	        try {
        	        	// write the base 64 decoded image to a png file
                        byte[] decodedBytes = Base64.getDecoder().decode(base64);
                        File tempDir = new File(System.getProperty("java.io.tmpdir"));
                        // The file is named after the screenshot id with a .png extension.
                        File temp = new File(System.getProperty("java.io.tmpdir")+"/"+id+".png");
                        // Comparing canonical paths keeps the file inside the temp directory. An
                        // id such as "../x" resolves outside it and is rejected with an
                        // IOException, which is handled by the catch below like a decode failure.
                        if(!temp.getCanonicalFile().toPath().startsWith(tempDir.getCanonicalFile().toPath())){
                            throw new IOException("Invalid screenshot id "+id);
                        }
                        // try-with-resources closes the stream before the file is attached, so the
                        // attachment sees the complete file.
                        try (OutputStream stream = new FileOutputStream(temp)) {
                            stream.write(decodedBytes);
                        }
                        System.out.println("              image created on disk in "+temp.getAbsolutePath()+"!");
                        
                        // attach the image to the testcase result
                        addTestcaseMessageAttachment(temp);
                    } catch (IOException e) {
                    	// Reached for write failures and rejected ids alike, so the message does
                    	// not separate the two.
                    	System.out.println("              Couldn't decode image!");
            			e.printStackTrace();
        			}
        		}    			
			} 
        	catch (JSONException e) {
				System.out.println("              Problem fetching the screenshot "+id);
			}
        }
        
        
    }
    
    
    
    /**
     * Only adds one informational step and returns 1; run has already done all the result work.
     */
    public CReturnStatus postRun(int testId, String testSpaceName, String testStageName){

        // traces
        traceln((short) 3, "postRun testId="+testId+" testPath="+testSpaceName+":"+testStageName+"...");
        
        // initialize
        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
        steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "postRun: succeeded"));

        // normal exit
        return new CReturnStatus((short) 1, steps);
    }


    
    /**
     * Dropping the backend means run cannot be called again until initialize builds a new one.
     */
    public CReturnStatus terminate(){

        // initialize
        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
        steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "Terminate"));
        
        // release the backend
        restBackend = null;

        // normal exit
        return new CReturnStatus((short) 1, steps);
    }

    
    
    /**
     * Guesses the type from the file name's extension only. For example, "shot.png" gives
     * "image/png", and a name the JDK table does not know gives application/octet-stream.
     */
    private String getMimeType(String fileName) {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        return mimeType != null ? mimeType : "application/octet-stream";
    }
    
    
    /**
     * Maps a step status string, ignoring case, to a result code: "success" gives 1, "failed"
     * gives 2, and anything else (null excepted) gives 8.
     */
    private short statusToResult(String status) {
        if (status.equalsIgnoreCase("success")) {
            return 1;
        } 
        else if (status.equalsIgnoreCase("failed")) {
            return 2;
        } 
        else {
            return 8;
        }
    }
    
    
    /**
     * This launcher has no physical tests of its own to scan; scanPhysicalTests matches this by
     * returning an empty vector.
     */
    @Override
    public boolean canScanPhysicalTests(){
        return false;
    }

    @Override
    public Vector<CScannedTest> scanPhysicalTests(){
        return new Vector<CScannedTest>();
    }


}
