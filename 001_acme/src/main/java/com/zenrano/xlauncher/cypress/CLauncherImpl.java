/*
 * Runs Cypress spec files through npx and turns the JSON reporter output into execution steps for
 * the agent. initialize must come first: it reads the configuration, picks the file extension and
 * builds the static npx command prefix from the OS type. run then composes one command per test,
 * executes it in the test root folder, checks and attaches the report file, and hands off to
 * parseResultFile for the final status. scanPhysicalTests lists files under the same test root
 * whose names end with the configured extension, while preRun, postRun and terminate only report
 * success.
 */
package com.zenrano.xlauncher.cypress;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CNetworkInfo;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
    final static String TRACE_HEADER = "{cypress       }  ";
    /**
     * Static and empty until initialize reaches a known OS type, so all instances share it and the
     * last successful initialize decides the prefix used by every run.
     */
    static String NPX_EXECUTABLE = "";

    private String testRootPath, language, nodeJsInstallPath, commandOptions;
    private File workingDir;
    /**
     * Public so main can point it at a report directly; run replaces it on every call, and
     * parseResultFile reads whatever it currently holds.
     */
    public File reportJSONFile;
    /**
     * Either ".ts" or ".js"; run appends it after ".cy" to build the spec name and
     * scanPhysicalTests uses it for the file pattern, so both need initialize to have set it.
     */
    private String fileExtension;


    public CLauncherImpl() {
        super(TRACE_HEADER);
    }


    /**
     * Returns status 2 with a step when a configuration parameter is missing or the OS type is not
     * recognised, otherwise status 1.
     */
    public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
        setSutDetails(sutId, sutName, sutVersion);
        traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
        printConfiguration();

        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

        // retrieve configuration elements
        try {
            testRootPath = getStringParamValue("General", "Test root path");
            language = getStringParamValue("Cypress", "Language");
            nodeJsInstallPath = getStringParamValue("Cypress", "Node.js install path");
            commandOptions = getStringParamValue("Cypress", "Command options");

            // Any Language value other than TypeScript, ignoring case, falls back to ".js".
            if (language.equalsIgnoreCase("TypeScript")) {
                fileExtension = ".ts";
            } else {
                fileExtension = ".js";
            }
        } catch (CParamParsingException pe) {
            traceln((short) 1, "parsing error during initialization");
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
                    "Exception during initialize: " + pe.getMessage()));
            // Besides the returned status, a dialog tells the user the configuration is outdated,
            // since this exception means a parameter was not found.
            CUtils.showErrorMessage(null,
                    "Error: Outdated configuration",
                    "At least one launcher is requiring some missing configuration parameters.<br/>" +
                            "This may happen when a launcher is updated and needs new or modified parameters.",
                    "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>" +
                            "(and of course select this new configuration)",
                    0);
            return new CReturnStatus((short) 2, executionSteps);
        }


        // determine the OS
        CNetworkInfo networkInfo = new CNetworkInfo();
        // Types 1 and 4 get a backslash path to npx.cmd, types 2 and 3 a forward-slash path to
        // npx; for example, an install path of C:\node gives the quoted C:\node\npx.cmd followed
        // by " cypress".
        switch (networkInfo.getOsType()) {
            case 1:
            case 4:
                NPX_EXECUTABLE = CFileUtils.quoteFilePath(nodeJsInstallPath + "\\npx.cmd") + " cypress";
                break;
            case 2:
            case 3:
                NPX_EXECUTABLE = CFileUtils.quoteFilePath(nodeJsInstallPath + "/npx") + " cypress";
                break;
            default:
                traceln((short) 1, "OS couldn't be determined!");
                executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "OS couldn't be determined!"));
                return new CReturnStatus((short) 2, executionSteps);
        }

        return new CReturnStatus((short) 1, executionSteps);
    }



    public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String suffix) {
        // Does nothing but trace, so it always returns status 1 with no steps.
        traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");

        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

        return new CReturnStatus((short) 1, executionSteps);
    }





    public CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String pluginId, Vector<CTestcaseParam> parameterValues, String suffix) {
        // The trace joins testRootPath into the path for readability only; the command itself uses
        // a spec path relative to the working directory.
        traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");
        String cmd;

        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

        // 1. prepare the working directory and the json report file
        workingDir = new File(testRootPath);
        reportJSONFile = new File(workingDir + "/jsonReport.json");
        // Clearing the file first keeps a report left by an earlier test from being parsed as this
        // test's result; afterwards the file exists but is empty until Cypress writes to it.
        CFileUtils.deleteAndTouchFile(reportJSONFile);   // prepare the json report file (attached and parsed after the run)

        // 2. compose navigation path if needed
        String cypressTestName = testName;
        // A blank or whitespace-only testPath leaves the spec as the test name alone.
        if (testPath.trim().length() > 0)
            cypressTestName = testPath + "/" + testName;

        // 3. generate the command
        String npxTestCommand = CFileUtils.quoteFilePath(cypressTestName + ".cy" + fileExtension);
        cmd = NPX_EXECUTABLE + " run --spec " + npxTestCommand + " ";
        String reporterConfiguration = "--reporter json --reporter-options " + CFileUtils.quoteFilePath("output=" + reportJSONFile.getAbsolutePath()) + " ";
        cmd += reporterConfiguration;
        // Options are appended verbatim; the trailing spaces left by the earlier parts keep them
        // separated.
        cmd += commandOptions;

        // 4. run!
        CRunner runner = new CRunner("[" + testId + "] " + testPath + ":" + testName + "." + testcaseIndex, cmd, workingDir);
        // A code of 2 only adds a status-8 step and the run goes on, so the returned status comes
        // from the report, not the exit code.
        short exitcode = runner.requestAction((short) 0, (short) -2);
        traceln((short) 3, "returned from cypress runner: " + exitcode);

        if (exitcode == 2)
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, "execution returned a code > 0"));
        else
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "execution succeeded"));

        // 5. check the json report
        if (!reportJSONFile.exists()) {
            // A missing report ends the run with status 2 before anything is attached.
            traceln((short) 1, "JSON report file not found!");
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: JSON report file not found!"));
            return new CReturnStatus((short) 2, executionSteps);
        } else
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "JSON report file exists"));

        // Because the file was touched before the run, an empty file means Cypress wrote no
        // report.
        if (reportJSONFile.length() <= 0) { // the report file is empty! this is a problem!
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "JSON report file is empty!"));
            return new CReturnStatus((short) 2, executionSteps);
        } else
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "JSON report file not empty"));

        // attach the cypress result file to the testcase
        addTestcaseMessageAttachment(reportJSONFile);
        // The report is attached before parsing, so it is kept even when parsing fails.
        return parseResultFile(executionSteps);
    }







    public CReturnStatus postRun(int testId, String testPath, String testName) {
        // Only traces and adds a success step; it always returns status 1.
        traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");

        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();


        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
        return new CReturnStatus((short) 1, executionSteps);
    }






    public CReturnStatus terminate() {
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();


        // Always reports success with a single step.
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
        return new CReturnStatus((short) 1, executionSteps);
    }


    /**
     * Parse the json report file
     *
     * @param executionSteps
     * @return
     */
    public CReturnStatus parseResultFile(Vector<CExecutionStep> executionSteps) {
        // Adds four steps per test to the given vector and returns the aggregated status; tests
        // with no usable state or an unparsable report change the outcome as described below.
        traceln((short) 3, "-------------------------------------");
        traceln((short) 3, "Parsing the json report...");
        traceln((short) 3, "-------------------------------------");

        // keeps the last known state when a test reports another state
        int globalStatus = 0;
        try {
            String jsonFileAsString = CFileUtils.FileToString(reportJSONFile);
            JSONObject jsonReport = new JSONObject(jsonFileAsString);

            JSONObject stats = jsonReport.getJSONObject("stats");
            // The suite-wide start and end times are stamped on every test's steps, since per-test
            // times are not read.
            String start = stats.getString("start");
            String end = stats.getString("end");

            JSONArray tests = jsonReport.getJSONArray("tests");
            for (int i = 0; i < tests.length(); i++) {
                System.out.println("- - - test " + i + "\n");
                JSONObject test = tests.getJSONObject(i);

                JSONArray titleJSONArray = test.getJSONArray("title");
                StringBuffer title = new StringBuffer();
                for (int j = 0; j < titleJSONArray.length(); j++) {
                    title.append(titleJSONArray.getString(j));
                    if (j < (titleJSONArray.length() - 1))
                        title.append(" / ");
                }


                String fullTitle = test.getString("fullTitle");
                String file = test.getString("file");
                // A missing fullTitle, file or duration throws into the outer catch and aborts the
                // whole parse.
                int duration = test.getInt("duration");
                String status = "-";
                try {
                    status = test.getString("state");
                    if (status.equalsIgnoreCase("passed")) {
                        System.out.println("- - - passed");
                        if (globalStatus <= 1)
                            globalStatus = 1;
                    } else if (status.equalsIgnoreCase("failed")) {
                        System.out.println("- - - failed");
                        globalStatus = 2;
                    }
                } catch (Exception e) {
                    System.out.println("- - - state is probably null");
                    globalStatus = 4;
                }

                // Each step carries the running status so far, not this test's own state, so a
                // passing test after a failure is logged with status 2.
                executionSteps.add(new CExecutionStep(start, (short) globalStatus, "[b]" + fullTitle + "[/b] started"));
                executionSteps.add(new CExecutionStep(start, (short) globalStatus, "test executed: " + file));
                executionSteps.add(new CExecutionStep(start, (short) globalStatus, "duration     : " + CCalendarUtils.millisTimeToDurationString(duration)));
                executionSteps.add(new CExecutionStep(end, (short) globalStatus, status));
            }

        } catch (Exception e) {
            // Steps already added for earlier tests are kept; the two error steps use the
            // constructor without a timestamp.
            traceln((short) 1, "Couldn't parse the json: " + e);
            globalStatus = 2;
            executionSteps.add(new CExecutionStep((short) 2, "Couldn't parse the json"));
            executionSteps.add(new CExecutionStep((short) 2, "Exception while parsing the json report"));
        }
        return new CReturnStatus((short) globalStatus, executionSteps);
    }





    @Override
    public boolean canScanPhysicalTests() {
        // Always true, so the agent may call scanPhysicalTests.
        return true;
    }





    @Override
    public Vector<CScannedTest> scanPhysicalTests() {
        Vector<CScannedTest> discoveredTests = new Vector<CScannedTest>();
        Vector<CScannedTest> dummyTests = new Vector<CScannedTest>();
        File f = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        if ((f == null) || !f.exists() || !f.isDirectory()) {
            traceln((short) 1, "Test root path does not exist or is not a directory!");
            // An unusable test root gives an empty list rather than an error.
            return discoveredTests;
        }

        final String PATTERN_TEST_FOLDER = "^.*$".toLowerCase();                        // any folder name
        // For ".js" this yields "^.*\.js$", which matches any file with that extension, not only
        // ".cy.js" files.
        final String PATTERN_TEST_FILE = ("^.*\\" + fileExtension + "$").toLowerCase(); // files ending with the configured extension

        // The scan collects files ending in the extension selected by Language.
        recursivelyScanFolderForTests(dummyTests, f, PATTERN_TEST_FOLDER, PATTERN_TEST_FILE, true, "/", "");

        // add paths to test names
        for (CScannedTest t : dummyTests) {
            String testNavigationPath = t.getCanonicalPath();
            String testName = t.getName();
            discoveredTests.add(new CScannedTest(testName, testNavigationPath));
        }
        return discoveredTests;
    }




    public static void main(String args[]) {
        // Parses a report at a fixed local path without initialize or run and prints the resulting
        // steps.
        CLauncherImpl cypress = new CLauncherImpl();

        cypress.reportJSONFile = new File("C:\\_Y_\\XStudio\\src\\com\\xqual\\xlauncher\\cypress\\Sample\\jsonReport.json");
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        cypress.parseResultFile(executionSteps);
        System.err.println("- - - - executionSteps = " + executionSteps);
    }
}
