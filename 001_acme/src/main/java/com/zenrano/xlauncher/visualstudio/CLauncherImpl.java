package com.zenrano.xlauncher.visualstudio;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Launcher that runs one test per call through an external runner on a library, then turns the
 * runner's results file into execution steps and a status.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {

	static final String TRACE_HEADER = "{visual studio }  ";
	
	private String testRootPath;
	private String runnerPath;
	private String dllName;
	private String resultsPath;
	
	private File workingDir;
	
    public CLauncherImpl() {
    	super(TRACE_HEADER);
    }
    
    
    /** ===================== **/
    /**        RUN_NEW        **/
    /** ===================== **/
    
    /**
     * Do whatever is required before any tests are executed.
     * @param sutId: id of the application to test
     * @param sutName: name of the application to test
     * @param sutVersion: version of the application to test
     * @return return a success or error status here
     */
    public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
    	setSutDetails(sutId, sutName, sutVersion);
    	traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");
    	printConfiguration();
    	
    	try {
			// All four parameters must be present. Any parsing error aborts initialization with
			// status 2, and fields read before the failing one keep their new values.
			testRootPath = getStringParamValue("General", "Test root path");
			dllName = getStringParamValue("General", "Library name");
			runnerPath = getStringParamValue("VisualStudio", "Runner path");
			resultsPath = getStringParamValue("VisualStudio", "Results file path");
		} catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
			// The parse message becomes the only step of the failed status.
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, e.getMessage()));
			CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters.<br/>"+
					"This may happen when a launcher is updated and needs new or modified parameters.", "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"+
					"(and of course select this new configuration)", 0);
			return new CReturnStatus((short) 2, steps);
		}
    	
    	return new CReturnStatus((short) 1, null);
    }
    
    /**
     * Executed before a test will be run.
     * @param testId unique id of the test
     * @param testPath Path of the test (empty if no directory)
     * @param testName must be a unique name, otherwise results may be unpredictable
     * @param attributes vector of attributes associated with the test
     * @param scriptId id of the script
     * @return return a success or error status here
     */
    public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> attributes, String scriptId) {
    	traceln((short) 3, "preRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
    	printAttributes(attributes);
    	return new CReturnStatus((short) 1, null);
    }
    
    /**
     * Run a test.
     * @param testId unique id of the test
     * @param testPath Path of the test (empty if no directory)
     * @param testName name of the test
     * @param testcaseId id of the testcase
     * @param testcaseIndex index of iteration of the testcase (in relation with a datatable)
     * @param testcaseName name of the testcase
     * @param testcaseParams parameters of the testcase
     * @param eracValue ERAC value
     * @return return a success or error status here
     */
    public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String eracValue) {
    	traceln((short) 3, "run testId="+testId+" testPath="+testPath+":"+testName+" testcaseIndex="+testcaseIndex+"...");
    	short returnStatus;
    	Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
    	
    	// The working directory is rebuilt from the test root path on every run.
    	workingDir = new File(testRootPath);
    	// An empty test path adds no subdirectory, e.g. root "C:/tests" and path "unit" give
    	// "C:/tests/unit/visualstudio_traces.txt".
    	File processOutFile = new File(testRootPath+"/"+(testPath.length() > 0 ? testPath+"/" : "")+"visualstudio_traces.txt");
    	// The trace file is emptied first so its attachment holds only this run's output.
    	CFileUtils.deleteAndTouchFile(processOutFile);
    	// A results file left by an earlier run is removed, so it is never parsed as this run's.
    	CFileUtils.deleteFile(new File(resultsPath));
    	// The runner path and the library and results options are quoted. The test path is joined to the name with a dot, e.g.
    	// path "Ns.Suite" and name "Check" give "/test:Ns.Suite.Check".
    	CRunner runner = new CRunner("["+testId+"] "+testPath+":"+testName+"."+testcaseIndex, CFileUtils.quoteFilePath(runnerPath)+" "+CFileUtils.quoteFilePath("/testcontainer:"+dllName)+" /test:"+(testPath.length() > 0 ? testPath+"." : "")+testName+" "+CFileUtils.quoteFilePath("/resultsfile:"+resultsPath), workingDir);
    	returnStatus = runner.requestAction((short) 0, (short) -2, processOutFile);
		// Both files are attached before the status check, so they are attached whether the
		// process failed or not.
		addTestcaseMessageAttachment(processOutFile);
		addTestcaseMessageAttachment(new File(resultsPath));
		if (returnStatus == 2) {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "execution process failed"));
			// Result steps are still collected on process failure, but the returned status stays 2
			// whatever the parse finds.
			parseResultFile(steps);
			return new CReturnStatus((short) 2, steps);
		}

		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "execution process succeeded"));
		// When the process succeeds, the test outcome comes entirely from the results file.
		return parseResultFile(steps);
    }
	
    /**
     * Executed after a test was run.
     * @param testId unique id of the test
     * @param testPath Path of the test (empty if no directory)
     * @param testName must be a unique name, otherwise results may be unpredictable
     * @return return a success or error status here
     */
    public CReturnStatus postRun(int testId, String testPath, String testName) {
    	traceln((short) 3, "postRun testId="+testId+" testPath="+testPath+":"+testName+"...");
    	return new CReturnStatus((short) 1, null);
    }

    /**
     * Do whatever is required after all tests are executed.
     * @return return a success or error status here
     */
    public CReturnStatus terminate() {
    	return new CReturnStatus((short) 1, null);
    }
    
    
    /** ===================== **/
    /**    PHYSICAL SCANNER   **/
    /** ===================== **/
    
    
    /**
     * Return whether the launcher can scan physical tests or not.
     * @return return whether the launcher can scan physical tests or not
     */
    public boolean canScanPhysicalTests() {
    	// Physical scanning is not offered, and the scan below always returns an empty vector.
    	return false;
    }
    
    /**
     * Scan physical tests.
     * @return vector of scanned tests
     */
    public Vector<CScannedTest> scanPhysicalTests() {
    	Vector<CScannedTest> scannedTests = new Vector<CScannedTest>();
    	return scannedTests;
    }
    
    
    
    /** ===================== **/
    /**        OTHERS         **/
    /** ===================== **/

	private CReturnStatus parseResultFile(Vector<CExecutionStep> steps) {
		// Parse result file
		File file = new File(resultsPath);
		
		// A missing results file is an error. After a process failure this adds a second error
		// step.
		if (!file.exists()) {
			traceln((short) 1, "Result file not found!");	
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
			return new CReturnStatus((short) 2, steps);
		}
		else
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));
		
		// Set to 1 when any of the nine failure-type counters is above zero. Not-executed,
		// in-progress and pending counts never affect the status, e.g. passed=3, notExecuted=1
		// still gives status 1.
		int hasFailures = 0;
		Document doc = CXmlDocumentFactory.createXMLDoc(file);
		int total = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@total");
		int executed = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@executed");
		int notExecuted = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@notExecuted");
		int inProgress = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@inProgress");
		int pending = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@pending");
		int passed = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@passed");			
		int completed = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@completed");
		int error = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@error");
		int failed = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@failed");
		int timeout = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@timeout");
		int aborted = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@aborted");
		int inconclusive = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@inconclusive");
		int passedButRunAborted = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@passedButRunAborted");
		int notRunnable = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@notRunnable");
		int disconnected = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@disconnected");
		int warning = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Counters/@warning");
		// The finish attribute is read as an integer and reported unchanged.
		int finish = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "//Times/@finish");
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "timeToExecute:"+finish));
		
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "nbTests:"+total+" nbTestsExecuted:"+executed+" nbTestsNotExecuted:"+notExecuted+" nbTestsInProgress:"+inProgress+" nbTestsPending:"+pending));
		// Pass counts are reported only when at least one test passed or completed.
		if (passed+completed > 0)
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "nbTestsPassed:"+passed+" nbTestsCompleted:"+completed));
		if (error+failed+timeout+aborted+inconclusive+passedButRunAborted+notRunnable+disconnected+warning > 0) {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "nbTestsError:"+error+" nbTestsFailed:"+failed+" nbTestsTimeout:"+timeout+" nbTestsAborted:"+aborted+" nbTestsInconclusive:"+inconclusive+" nbTestsPassedButRunAborted:"+passedButRunAborted+" nbTestsNotRunnable:"+notRunnable+" nbTestsDisconnected:"+disconnected+" nbTestsWarning:"+warning));
			hasFailures = 1;
		}
		
		// List all manual tests
		NodeList manualTests = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//ManualTest");
		// Manual tests are only listed as steps and never change the returned status.
		for (int i = 0; i < manualTests.getLength(); i++) {
			Node node = manualTests.item(i);
			// Each ManualTest element must carry both id and name attributes, since getNamedItem
			// returns null for a missing one.
			String id = node.getAttributes().getNamedItem("id").getNodeValue();
			String name = node.getAttributes().getNamedItem("name").getNodeValue();
			String description = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "Description");
			// The outcome is matched by inserting the test id between single quotes in the XPath.
			String outCome = CXmlDocumentFactory.getNodeStringValueFromXPath(doc, "//ManualTestResult[@testId='"+id+"']/@outcome");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "id:"+id+" name:"+name+" description:"+description+" result:"+outCome));
		}
		
		if (hasFailures != 0)
			return new CReturnStatus((short) 2, steps);
		return new CReturnStatus((short) 1, steps);
	}
}
