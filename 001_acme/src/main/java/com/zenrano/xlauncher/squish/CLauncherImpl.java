package com.zenrano.xlauncher.squish;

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
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements a Launcher which executes SQUISH testcases. This class specializes class com.zenrano.xagent.launcher.CLauncher.
<p/>
<b>Description:</b>
	For each test, the execution sequence is as follow:
<ul>
<li>    1. preRun: launch process "squishserver" if it is not already running</li>
<li>    2. run: launch process "squishrunner" and wait for it</li>
<li>    3. run: open file _tmp.xml and parse results</li>
<li>    4. postRun: kill process "squishserver" if configured</li>
</ul>
<p/>
 @see com.zenrano.xagent.launcher.CLauncher
 */

public class CLauncherImpl extends CLauncher implements IConstantsResults {

	final static String TRACE_HEADER = "{squish        }  ";

    private String testRootPath;            //general: test root path
    private String squishInstallPath;       //squish: squish install path
    private String squishBinPath;           //squish: squish install path + /bin
    private String squishLibPath;           //squish: squish lib path
    private String squishServerArgs;        //advanced: optional squish server arguments
    private String squishRunnerArgs;        //advanced: optional squish runner arguments
    private int squishSnoozeFactor;         //advanced: snooze factor
    private double fractionSquishSnoozeFactor; //squishSnoozeFactor divided by 100
    private boolean killWebhook;            //advanced: kill webhook after each testcase boolean
    private boolean killServer;             //advanced: kill squishserver after each test boolean
    private boolean killRunner;             //advanced: kill runner after each testcase boolean
    private boolean killIExplore;           //advanced: kill iexplore process after each testcase (Squish for web)
    private boolean killIEUser;             //advanced: kill ieuser process after each testcase (Squish for web)
    private File squishServer;
    private File workingDir;
    private Hashtable<String,String> environmentHashtable;

    private static final String SQUISH_SERVER_EXE = CUtils.getExecutableName("squishserver"); //executable name
    private static final String SQUISH_RUNNER_EXE = CUtils.getExecutableName("squishrunner"); //executable name
    /**
     * Given without an executable suffix, unlike SQUISH_SERVER_EXE. It is used both for the
     * running check in preRun and for the kills.
     */
    private static final String SQUISH_SERVER_PROCESS_NAME = "squishserver"; //process name, this is what is used by the task killer
    private static final String SQUISH_RUNNER_PROCESS_NAME = "squishrunner"; //process name of the runner
    private static final String SQUISH_WEBHOOK_PROCESS_NAME = "webhook"; //process name, for Squish for web
    private static final String IEXPLORE_PROCESS_NAME = "iexplore"; //process name, for Squish for web
    private static final String IEUSER_PROCESS_NAME = "ieuser"; //process name, for Squish for web

    /** Constructor */
    public CLauncherImpl() {
        super(TRACE_HEADER);
    }


	/**
	 * Initialize the launcher. This method should be called immediately after the launcher is instantiated.
	 * @param sutId the sut id
	 * @param sutName the sut name
	 * @param sutVersion the sut version
     * @return the return status representing a sequence of events.
	 */
	public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {

		setSutDetails(sutId, sutName, sutVersion);

		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");

		printConfiguration();

        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

        try {
            //retrieve the config parameters
            testRootPath = getStringParamValue("General", "Test root path");
            squishInstallPath = getStringParamValue("Squish", "Squish install path");
            squishLibPath = getStringParamValue("Squish", "Squish libraries path");
            squishSnoozeFactor = getIntegerParamValue("Advanced", "Snooze factor");
            squishServerArgs = getStringParamValue("Advanced", "Squish server opt. arguments");
            squishRunnerArgs = getStringParamValue("Advanced", "Squish runner opt. arguments");
            killRunner = getBooleanParamValue("Advanced", "Force kill squish squishrunner/_squishrunner processes after each testcase");
            killServer = getBooleanParamValue("Advanced", "Force kill squish squishserver/_squishserver processes after each test");
            killWebhook = getBooleanParamValue("Advanced", "Force kill squish webhook/_webhook processes after each testcase (Squish for web)");
            killIExplore = getBooleanParamValue("Advanced", "Force kill iexplore process after each testcase (Squish for web)");
            killIEUser = getBooleanParamValue("Advanced", "Force kill ieuser process after each testcase (Squish for web)");

            squishBinPath = squishInstallPath + "/bin";

            //compute the fraction of squish snooze factor
            fractionSquishSnoozeFactor = ((double) squishSnoozeFactor) / 100.;

            workingDir = new File(squishBinPath);

        } catch (CParamParsingException e) {
            traceln((short) 1, "parsing error during initialization");
            // This path returns before any process is killed and before the environment table is
            // built.
            steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + e.getMessage()));

            //show an error message and exit
            String title = "Error: Outdated configuration";
            String heading = "At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.";
            String line1 = "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)";
            CUtils.showErrorMessage(null, title, heading, line1, 0);

            return new CReturnStatus((short) 2, steps);
        }

        // Leftover runner and server processes are killed once up front. This lets the first
        // preRun find no server and start one with the current arguments. The one-second sleep
        // gives them time to exit.
        killSquishRunner("initialize()");
        killSquishServer("initialize()");

        CUtils.sleep(1000);

        environmentHashtable = new Hashtable<String,String>();

        // Passed to squishrunner's environment so test scripts can locate the shared libraries.
        environmentHashtable.put("SQUISH_SCRIPT_DIR", squishLibPath);

        steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Initialize"));
        return new CReturnStatus((short) 1, steps);
    }

    /**
     * Launch the squishserver if it is not already running.
     * @param testId the testcase id
     * @param testPath the test path
     * @param testName the test name
     * @param attributes the test attributes (may be null)
     * @param options the testcase options
     * @return the return status representing a sequence of events.
     */
    public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> attributes, String options) {

        traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");

        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

        // The check goes by process name only. Any squishserver already running is reused,
        // whatever arguments it was started with.
        if(!CUtils.isProcessRunning(SQUISH_SERVER_PROCESS_NAME)) {
            traceln((short) 2, "running squishserver...");
            // squishServer holds the whole command line, including the optional arguments, not
            // only a file path. It is a field so the anonymous thread can read it.
            squishServer = new File(squishBinPath + "/" + SQUISH_SERVER_EXE + ((squishServerArgs.length() > 0)?(" "+squishServerArgs):("")));

            // The server is started on its own thread so preRun can return while squishserver
            // keeps running. Its outcome is never checked.
            new Thread() {
                public void run() {
                    new CRunner("Prerun", squishServer.toString())
                            .requestAction((short) 0, (short) -2);
                }
            }.start();

            // This pause gives the server time to start before run() launches squishrunner.
            // Nothing confirms that the server really came up.
            CUtils.sleep(500);

            steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "preRun: squishserver launched!"));
            traceln((short) 3, "squishserver launched successfully");

        }
        else {
            traceln((short) 2, "squish server already running");
            //if squishserver.bat / squishserver exe is running, assume it is the proper one.
        }
        return new CReturnStatus((short) 1, steps);
    }


    /**
     * Run a Squish testcase with squishrunner and parse its results.
     * @param testId the testcase id
     * @param testPath the test path
     * @param testName the test name
     * @param repeat how many times the testcase should be repeated
     * @param sutArgs the arguments to send to the SUT  (may be null, depending on the type of launcher)
     * @param testcaseParams the testcase parameters (may be null)
     * @param extra extra param or any other parameter like url. if not used, put empty string
     * @param testcaseIndex the testcase index (when there are several values for the same param)
     * @return the return status representing a sequence of events.
     */
    public CReturnStatus run(int testId, String testPath, String testName, int repeat, int testcaseIndex, String sutArgs, Vector<CTestcaseParam> testcaseParams, String extra) {

        traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + testPath + "/tst_" + testName + " testcaseIndex=" + testcaseIndex + "...");

        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

        // With an empty testPath the trace file sits directly under the test root. For example,
        // root "C:/tests" and testPath "suite_a" give C:/tests/suite_a/squish_traces.txt.
        File traceSquishFile = new File(testRootPath + "/" + ((testPath.length() > 0)?(testPath+"/"):("")) + "squish_traces.txt");

        // The file is recreated for each run, so the attachment holds only this testcase's output.
        CFileUtils.deleteAndTouchFile(traceSquishFile);

        // The command looks like: squishrunner [runner args] --testsuite "<root>/<testPath>"
        // --testcase tst_<testName> --snoozeFactor 1.5 --reportgen xml,_tmp.xml. The tst_ prefix
        // is added here, so testName must not already carry it.
        CRunner runner = new CRunner("[" + testId + "] " + testPath + ":" + testName + "." + testcaseIndex,
                CFileUtils.quoteFilePath(squishBinPath+"/"+SQUISH_RUNNER_EXE) + " " +
                ((squishRunnerArgs.length() > 0)?(squishRunnerArgs+" "):(""))+
                "--testsuite " + CFileUtils.quoteFilePath(testRootPath + ((testPath.length() > 0)?("/"+testPath):(""))) +
                " --testcase tst_" + testName +
                " --snoozeFactor " + fractionSquishSnoozeFactor + " --reportgen xml,_tmp.xml",
                environmentHashtable, workingDir);

        //even though we don't validate the ASCII output, we capture it in traceSquishFile, to get a trace when system errors occur
        int result = runner.requestAction((short) 0, (short) -2, traceSquishFile);

        //add trace file as an attachment to the testcase message
        addTestcaseMessageAttachment(traceSquishFile);

        // Any result other than 1 counts as a runner failure. Every exit from run() calls
        // cleanupAfterTest() before returning.
        if (result != 1) {
            traceln((short) 1, "SquishRunner execution failed!");
            steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: squishRunner execution failed!"));
            cleanupAfterTest();
            return new CReturnStatus((short) 2, steps);
        }

        steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: squishRunner execution succeeded!"));

        //now, open _tmp.xml
        File resultFile = new File(testRootPath + ((testPath.length() > 0)?("/"+testPath):("")) + "/_tmp.xml");
        // The result file is read from the test suite folder, not from the working directory.
        if (!resultFile.exists()) {
            traceln((short) 1, "Result file not found!");
            steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
            cleanupAfterTest();
            return new CReturnStatus((short) 2, steps);
        }
        steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));

        //add result file as an attachment to the testcase message
        addTestcaseMessageAttachment(resultFile);

        // Cleanup runs before parsing because parseResultXml() returns directly. Cleanup therefore
        // happens whatever the parse outcome.
        cleanupAfterTest();
        //parse the results
        return parseResultXml(resultFile, steps);
    }

    /**
     * Kill the squishserver after the test if configured.
     * @param testId the testcase id
     * @param testPath the test path
     * @param testName the test name
     * @return the return status representing a sequence of events.
     */
    public CReturnStatus postRun(int testId, String testPath, String testName) {

        traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");

        //kill the Squish server if needed
        if(killServer) {
            // Only the server is handled here. Per-testcase processes are killed in
            // cleanupAfterTest().
            killSquishServer("postRun()");
        }

        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
        steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
        return new CReturnStatus((short) 1, null); //no steps at this point
    }

    /**
     * Kill the remaining Squish processes.
     * @return the return status representing a sequence of events.
     */
    public CReturnStatus terminate() {

        // Termination kills the Squish processes regardless of the kill options.
        killSquishRunner("terminate()");
        killSquishServer("terminate()");

        Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
        steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
        return new CReturnStatus((short) 1, steps);
    }

    /**
     * Tell whether this launcher can scan physical tests.
     *
     * @return true, the test root path is scanned for tst_ folders.
     */
    public boolean canScanPhysicalTests() {
        return true;
    }

    /**
     * Scan the test root path for Squish testcase folders matching ^tst_.*$.
     *
     * @return a Vector of CScannedTest objects discovered during the scan process.
     * @see com.zenrano.xagent.CScannedTest
     */
    public Vector<CScannedTest> scanPhysicalTests() {
        Vector<CScannedTest> scannedTests = new Vector<CScannedTest>();
        File rootFile = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        if(rootFile != null && rootFile.exists() && rootFile.isDirectory()) {
            // Only folders whose names start with tst_ are collected, the same prefix run() adds
            // to the testcase name.
            recursivelyScanFolderForTests(scannedTests, rootFile, "^tst_.*$", null, false, "/", "");
        } else {
            // A missing or non-directory root gives an empty vector rather than an error.
            traceln((short) 1, "Test root path does not exist or is not a directory!");
        }
        return scannedTests;
    }

    //----------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------
    /**
     * Parse the result file
     * @param resultFile result file
     * @param steps the vector containing a sequence of execution steps
     * @return a CReturnStatus object
     */
    private CReturnStatus parseResultXml(File resultFile, Vector<CExecutionStep> steps) {

        //open the file
        Document doc = CXmlDocumentFactory.createXMLDoc(resultFile);

        //get access to the root node
        Node current = doc.getFirstChild();

        int errors = 0, failsAndFatals = 0, passes = 0;
        try {
            errors = CXmlDocumentFactory.getNodeIntegerValueFromXPath(current, "summary/@errors");
            // Fails and fatals are treated alike. For example, fails=1 and fatals=2 give 3.
            failsAndFatals = CXmlDocumentFactory.getNodeIntegerValueFromXPath(current, "summary/@fails") + CXmlDocumentFactory.getNodeIntegerValueFromXPath(current, "summary/@fatals");
            passes = CXmlDocumentFactory.getNodeIntegerValueFromXPath(current, "summary/@passes");
        } catch (NumberFormatException e) {
            traceln((short) 1, "result file parsing failed !");
            // Steps gathered so far are kept, but no testresult entries are added.
            return new CReturnStatus((short) 2, steps);
        }

        //any fail, fatal or error means error; no result at all means inconclusive
        int returnValue = 2;
        // For example, passes=5 with no fails, fatals or errors gives 1. All four at zero gives 0.
        // Any nonzero fails, fatals or errors gives 2, whatever the pass count.
        if (failsAndFatals == 0 && errors == 0 && passes > 0) {
            returnValue = 1;
        } else if (failsAndFatals == 0 && errors == 0 && passes == 0) {
            returnValue = 0;
        }

        //get access to the results
        NodeList objNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(current, "testresult");
        for (int i = 0; i < objNodeList.getLength(); i++) {
            Node node = objNodeList.item(i);
            // Each testresult element must carry message, result and time attributes. Otherwise
            // getNamedItem() returns null and the call throws.
            String messageType = node.getAttributes().getNamedItem("message").getNodeValue();
            String result = node.getAttributes().getNamedItem("result").getNodeValue();
            String time = node.getAttributes().getNamedItem("time").getNodeValue();
            String content = node.getTextContent();
            // LOG entries and unknown result types are recorded with status 6 and prefixed with
            // the message type. PASS and FAIL keep only the text content.
            if (result.equalsIgnoreCase("LOG")) {
                steps.add(new CExecutionStep(time, (short) 6, messageType + ":" + content));
            } else if (result.equalsIgnoreCase("PASS")) {
                steps.add(new CExecutionStep(time, (short) 1, content));
            } else if (result.equalsIgnoreCase("FAIL")) {
                steps.add(new CExecutionStep(time, (short) 2, content));
            } else if (result.equalsIgnoreCase("ERROR") || result.equalsIgnoreCase("FATAL")) {
                steps.add(new CExecutionStep(time, (short) 2, messageType + ":" + content));
            } else {
                steps.add(new CExecutionStep(time, (short) 6, messageType + ":" + content));
            }
        }
        //return the result or an error
        return new CReturnStatus((short) returnValue, steps);
    }

    /**
     * Cleanup after a test.
     */
    private void cleanupAfterTest() {

        // Waits three seconds before killing anything. Each kill below runs only when its advanced
        // option is set.
        CUtils.sleep(3000);

        if(killIExplore) CUtils.killIfNeeded(IEXPLORE_PROCESS_NAME);
        if(killIEUser) CUtils.killIfNeeded(IEUSER_PROCESS_NAME);
        if(killWebhook) { //also kill the underscore-prefixed process name
            CUtils.killIfNeeded(SQUISH_WEBHOOK_PROCESS_NAME);
            CUtils.killIfNeeded("_" + SQUISH_WEBHOOK_PROCESS_NAME);
        }
        if(killRunner) { //also kill the underscore-prefixed process name
            CUtils.killIfNeeded(SQUISH_RUNNER_PROCESS_NAME);
            CUtils.killIfNeeded("_" + SQUISH_RUNNER_PROCESS_NAME);
        }
    }

    /**
     * Kill any running squishrunner / _squishrunner process
     * @param caller string to identify caller
     */
    private void killSquishRunner(String caller) {
        //also kill the underscore-prefixed process name
        CUtils.killIfNeeded(SQUISH_RUNNER_PROCESS_NAME);
        CUtils.killIfNeeded("_" + SQUISH_RUNNER_PROCESS_NAME);
    }

    /**
     * Kill any running Squish server
     * @param caller string to identify caller
     */
    private void killSquishServer(String caller) {
        //also kill the underscore-prefixed process name
        CUtils.killIfNeeded(SQUISH_SERVER_PROCESS_NAME);
        CUtils.killIfNeeded("_" + SQUISH_SERVER_PROCESS_NAME);
    }
}
