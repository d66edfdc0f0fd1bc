/*
 * Runs SilkTest `.t` scripts through the "partner" executable and turns the text report each run
 * writes into a return status. `initialize` reads the test root, install path, options and extra
 * arguments from the configuration, and `run` builds its paths and command line from them. For
 * each test case, `run` deletes old output files, starts the runner, waits for the `.txt` report,
 * attaches the outputs and hands the report to `parseResultFile`, which classifies it line by
 * line. `scanPhysicalTests` walks the same test root for files ending in `.t`. The four `File`
 * fields hold the current test's output paths and are overwritten on every `run` call.
 */
package com.zenrano.xlauncher.silktest;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xlauncher.CTimeoutListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This class implements the SilkTest launcher
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {

    // ==========================================================================
    // = CONSTANTS
    // ==========================================================================

    static final String TRACE_HEADER = "{silk_test     }  ";

    // ==========================================================================
    // = ATTRIBUTES
    // ==========================================================================

    private String testRootPath;

    /**
     * Folder holding the partner executable; `run` joins it with "/" and the platform executable
     * name from `CUtils.getExecutableName`, then quotes the result.
     */
    private String silkTestInstallPath;

    /**
     * Pasted into the command line before "-resexport -resextract"; an empty value only leaves an
     * extra space.
     */
    private String silkTestOption;

    /**
     * Pasted after "-resexport -resextract" and before "-r", unquoted, so it may carry several
     * arguments.
     */
    private String silkTestArgs;

    /**
     * Number of seconds `run` waits for the `.txt` report; the same value appears in the timeout
     * message.
     */
    private final int TIMEOUT = 600; // default is 10 minutes

    /**
     * The four output files share the base path of the test script and differ only by extension;
     * `run` recomputes them for each test case.
     */
    File resFile;

    File rexFile;

    File toFile;

    File txtFile;

    // ==========================================================================
    // = CONSTRUCTORS
    // ==========================================================================

    public CLauncherImpl() {
        // The header is handed to the base launcher, which uses it to prefix this launcher's trace
        // output.
        super(TRACE_HEADER);
    }

    // ==========================================================================
    // = REDEFINED ABSTRACT METHODS
    // ==========================================================================

    public CReturnStatus initialize(final int sutId, final String sutName, final String sutVersion) {
        setSutDetails(sutId, sutName, sutVersion);

        // ---
        traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
        printConfiguration();

        // ---
        try {
            // All four parameters are read in one `try`; if one is missing, those read before it
            // keep their new values and the rest keep their previous ones.
            testRootPath = getStringParamValue("General", "Test Root Path");
            silkTestInstallPath = getStringParamValue("SilkTest", "SilkTest Install Path");
            silkTestOption = getStringParamValue("SilkTest", "Options (Opt.)");
            silkTestArgs = getStringParamValue("SilkTest", "Additional arguments (Opt.)");
        } catch (final CParamParsingException e) {
            traceln((short) 1, "parsing error during initialization");
            final Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, e.getMessage()));

            CUtils.showErrorMessage(
                null,
                "Error: Outdated configuration",
                "At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.",
                "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)",
                0);
            // The parsing message becomes the only execution step, under status 2, the code this
            // class uses on every failure path.
            return new CReturnStatus((short) 2, executionSteps);
        }

        // ---
        return new CReturnStatus((short) 1, null);
    }

    public CReturnStatus preRun(final int testId, final String testPath, final String testName,
        final Vector<CTestAttribute> testAttributes, final String testScript) {
        traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
        // `preRun` only traces the test and its attributes; no per-test setup happens here.
        printAttributes(testAttributes);

        // ---
        return new CReturnStatus((short) 1);
    }

    public CReturnStatus run(final int testId, final String testPath, final String testName,
        final int testcaseId, final int testcaseIndex, final String testcaseName,
        final Vector<CTestcaseParam> testcaseParams, final String testcaseScript) {
        traceln((short) 3, "run testId=" + testId + " testPath=" + testPath + ":" + testName + " testcaseIndex=" +
            testcaseIndex + "...");
        final Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

        // ---
        resFile =
            new File(testRootPath + (testPath.length() > 0 ? ("/" + testPath) : "") + "/" + testName + ".res");
        // Each path is `testRootPath`, then "/" plus `testPath` only when `testPath` is non-empty,
        // then "/" plus `testName` and the extension; for example, root "C:/tests" with an empty
        // path and name "login" gives "C:/tests/login.rex".
        rexFile =
            new File(testRootPath + (testPath.length() > 0 ? ("/" + testPath) : "") + "/" + testName + ".rex");
        toFile = new File(testRootPath + (testPath.length() > 0 ? ("/" + testPath) : "") + "/" + testName + ".to");
        txtFile =
            new File(testRootPath + (testPath.length() > 0 ? ("/" + testPath) : "") + "/" + testName + ".txt");
        // Old outputs are removed first, so the wait on `txtFile` below cannot be satisfied by a
        // report left from an earlier run.
        CFileUtils.deleteFile(resFile);
        CFileUtils.deleteFile(rexFile);
        CFileUtils.deleteFile(toFile);
        CFileUtils.deleteFile(txtFile);

        // ---
        final File testFile =
            new File(
                testRootPath + (testPath.length() > 0 ? ("/" + testPath) : "") + "/" + testName + ".t");
        // A missing script fails the test case before anything is launched; the old outputs are
        // already deleted at this point.
        if (!testFile.exists()) {
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "test file " +
                testFile + " does not exist"));
            return new CReturnStatus((short) 2, executionSteps);
        }
        // The runner label is "[id] path:name.index". The command is: quoted partner path,
        // options, "-resexport -resextract", extra arguments, "-r" and the quoted absolute script
        // path.
        final CRunner silkTestRunner = new CRunner("[" + testId + "] " + testPath + ":" + testName + "." +
            testcaseIndex, CFileUtils.quoteFilePath(silkTestInstallPath + "/" +
            CUtils.getExecutableName("partner")) +
            " " +
            silkTestOption +
            " -resexport -resextract " +
            silkTestArgs +
            " -r " +
            CFileUtils.quoteFilePath(testFile.getAbsolutePath()));
        // Only a result of 2 stops here; any other value goes on to wait for the report.
        final int silkTestRunResult = silkTestRunner.requestAction((short) 0, (short) -1);
        if (silkTestRunResult == 2) {
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
                "script interpretation failed"));
            return new CReturnStatus((short) 2, executionSteps);
        }

        // ---
        if (CTimeoutListener.waitForFile(txtFile, TIMEOUT) != 1) {
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
                "timeout of " + TIMEOUT + " seconds to execute the test case expired"));
            return new CReturnStatus((short) 2, executionSteps);
        } else {
            // add the remaining attachments if they exist
            addTestcaseMessageAttachment(resFile);
            addTestcaseMessageAttachment(rexFile);
            addTestcaseMessageAttachment(toFile);
            addTestcaseMessageAttachment(txtFile);
        }

        // parse the result file and create the appropriate return status
        return parseResultFile(txtFile, executionSteps);
    }

    public CReturnStatus postRun(final int testId, final String testPath, final String testName) {
        traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" +
            testName + "...");

        // ---
        return new CReturnStatus((short) 1);
    }

    /**
     * Nothing is held between runs, so termination has nothing to release.
     */
    public CReturnStatus terminate() {
        return new CReturnStatus((short) 1);
    }

    public boolean canScanPhysicalTests() {
        // Returning `true` lets callers use `scanPhysicalTests`.
        return true;
    }

    public Vector<CScannedTest> scanPhysicalTests() {
        final Vector<CScannedTest> scannedTestList = new Vector<CScannedTest>();
        final File testRootFolder =
            new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        // This relies on `testRootPath` from `initialize`; a missing root, or one that is not a
        // folder, yields an empty list rather than an error.
        if (testRootFolder == null || !testRootFolder.exists() || !testRootFolder.isDirectory()) {
            traceln((short) 1, "Test root path does not exist or is not a directory!");
            return scannedTestList;
        }

        // ---
        recursivelyScanFolderForTests(scannedTestList, testRootFolder, "^.*$", "^.*\\x2et$", true, "/", "");

        // The list is filled by the recursive scan, which accepts any folder name and file names
        // matching "^.*\x2et$", meaning names that end in ".t".
        return scannedTestList;
    }

    /**
     * Parse the result file and extract the test case result.
     */
    private CReturnStatus parseResultFile(final File resultFile,
        final Vector<CExecutionStep> executionSteps) {
        String lineRead;
        boolean error = false;
        FileInputStream fstream = null;

        try {
            fstream = new FileInputStream(resultFile);
            final BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            // Checks are case-sensitive and in order, so "Passed" wins: a line with both "Passed"
            // and "Failed" is a status-1 step and does not set `error`. For example, "*** Error:
            // x" contains neither "Failed" nor lowercase "error", so it becomes a status-6 step.
            while ((lineRead = br.readLine()) != null) {
                lineRead = lineRead.trim();
                // Each trimmed line is echoed to standard output with a ">" prefix, besides being
                // recorded as a step.
                System.out.println(">" + lineRead);
                if (lineRead.indexOf("Passed") >= 0) {
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,
                        lineRead));
                } else if (lineRead.indexOf("Failed") >= 0 || lineRead.indexOf("error") >= 0) {
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
                        lineRead));
                    error = true;
                } else {
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6,
                        lineRead));
                }
            }
            br.close();
            fstream.close();
        } catch (Exception e) {
            traceln((short) 1, "exception while parsing the result file: " + e);
            // parsing exception -> mark as error
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,
                "Exception whle parsing the result file: " + e));
            // Any exception, including a report file that cannot be opened, adds a status-2 step
            // and forces a failing verdict.
            error = true;
        } finally {
            // The `finally` block closes the stream on the exception path, where the `close` calls
            // inside the `try` were skipped.
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (final IOException e) {
                    traceln((short) 1, "exception while closing the result file: " + e);
                }
            }
        }

        // The result is status 1 only if no line matched "Failed" or "error" and no exception
        // occurred; an empty report gives status 1 with no steps.
        return (error == false ? new CReturnStatus((short) 1, executionSteps) : new CReturnStatus((short) 2,
            executionSteps));
    }

}
