package com.zenrano.xlauncher.junit;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Runs one JUnit test class or method per run in a separate JVM, then turns its console trace into
 * execution steps.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {
    private String testRootPath;
    private String additionalClasspath;
    private String javaInstallPath;
    private String junitJarPath;
    private String junitVersion;
    private String junitTestType;
    final static String TRACE_HEADER = "{junit         }  ";
    private String junitInterpreter;
    private File workingDir;
    File jUnitTraceFile; // (usually launched from the testRootPath folder)
    private static final String JUNIT3_RUNNER_CLASS = "junit.textui.TestRunner";
    private static final String JUNIT4_RUNNER_CLASS = "org.junit.runner.JUnitCore";
    private static final String JAVA_INTERPRETER_EXE = CUtils.getExecutableName("java");
    private static final char CLASSPATH_DELIMITER = CUtils.getClasspathDelimiterChar();
    
    public CLauncherImpl() {
        super(TRACE_HEADER);
    }

    // trace levels: 3 = debug, 1 = error; step/status values: 1 = succeeded, 2 = failed, 8 = information
    public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {
        setSutDetails(sutId, sutName, sutVersion);
        traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
        printConfiguration();

        // check inputs and store relevant parameters
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        try {
            // get generic parameters under the "General" category
            testRootPath = getStringParamValue("General", "Test root path");
            additionalClasspath = getStringParamValue("General", "Additional classpath");

            // get specific parameters under the "JUnit" category
            junitVersion = getStringParamValue("JUnit", "JUnit version");
            javaInstallPath = getStringParamValue("JUnit", "Java install path");
            junitJarPath =  getStringParamValue("JUnit", "JUnit jar path");
            junitTestType =  getStringParamValue("JUnit", "Test level");
            // build the command for calling JUnit
            // junit3: java -classpath junit.jar;additionalClasspath;testRootPath junit.textui.TestRunner package.testClassName
            // junit4: java -classpath junit.jar;additionalClasspath;testRootPath org.junit.runner.JUnitCore package.testClassName
            // junit5: java -jar <console launcher jar> (selectors and class path are appended at run time)
            if (junitVersion.equalsIgnoreCase("JUnit3")) {
                // Order on the class path is JUnit jar, additional classpath, then test root,
                // quoted as a single argument. The trailing space lets run append the test class
                // name directly.
                junitInterpreter = CFileUtils.quoteFilePath(javaInstallPath + "/bin/" + JAVA_INTERPRETER_EXE) + " -classpath " +
                    CFileUtils.quoteFilePath(junitJarPath + CLASSPATH_DELIMITER + additionalClasspath + CLASSPATH_DELIMITER + testRootPath) + " " + JUNIT3_RUNNER_CLASS + " ";
            } else if (junitVersion.equalsIgnoreCase("JUnit4")) {
                junitInterpreter = CFileUtils.quoteFilePath(javaInstallPath + "/bin/" + JAVA_INTERPRETER_EXE) + " -classpath " +
                CFileUtils.quoteFilePath(junitJarPath + CLASSPATH_DELIMITER + additionalClasspath + CLASSPATH_DELIMITER + testRootPath) + " " + JUNIT4_RUNNER_CLASS + " ";
            } else if (junitVersion.equalsIgnoreCase("JUnit5")) {
                // For JUnit5 the jar is launched with -jar as the console launcher; the class path
                // and the selector are appended per test in run.
                junitInterpreter = CFileUtils.quoteFilePath(javaInstallPath + "/bin/" + JAVA_INTERPRETER_EXE) + " -jar " + CFileUtils.quoteFilePath(junitJarPath) + " ";
            }
        } catch (CParamParsingException e) {
            traceln((short) 1, "parsing error during initialization");
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + e.getMessage()));
            CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.",
                    "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)", 0);
            return new CReturnStatus((short) 2, executionSteps);
        }
        return new CReturnStatus((short) 1, executionSteps);
    }

    /**
     * Does no preparation and always succeeds.
     */
    public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testcaseAttributes,
            String params) {
        traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        return new CReturnStatus((short) 1, executionSteps);
    }

    public CReturnStatus run(int testId, String testPackage, String testClass, int index, int testcaseId, String testName,
            Vector<CTestcaseParam> currentParamValuesTable, String currentParamFileName) {
        traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPackage + "/" + testClass + " testcaseIndex="
                + testcaseId + "...");
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

        // check and reset the existence of the trace file to be run
        workingDir = new File(testRootPath);
        // The trace file is recreated for every run, so output from a previous test is never
        // parsed as this test's result.
        jUnitTraceFile = new File(testRootPath + "/junit_traces.txt");
        // remove if existing and create new empty
        CFileUtils.deleteAndTouchFile(jUnitTraceFile);

        // run the test through a command line
        CRunner cr = null;
        // junitVersion must be JUnit3, JUnit4 or JUnit5 (any case), otherwise the run fails below.
        if (junitVersion.equalsIgnoreCase("JUnit3") || junitVersion.equalsIgnoreCase("JUnit4")) {
            // Packages arrive with "/" separators: "com/acme/tests" and "MyTest" give
            // "com.acme.tests.MyTest"; an empty package gives the bare class name.
            cr = new CRunner("[" + testId + "] " + testPackage + "." + testClass, junitInterpreter.toString() +
                (testPackage.length() > 0 ? testPackage.replaceAll("/", ".") + "." : "") + testClass, workingDir);
        } else if (junitVersion.equalsIgnoreCase("JUnit5")) {
            if ((junitTestType != null) && (junitTestType.equals("Testcase (method)"))) {
                // Method selection takes the form "com.acme.tests.MyTest#testFoo". The additional
                // classpath, when set, and the test root are passed as separate --class-path options,
                // and XML reports go to testRootPath/reports.
                cr = new CRunner("[" + testId + "] " + testPackage + "." + testClass, junitInterpreter.toString() + "--select-method " +
                        (testPackage.length() > 0 ? testPackage.replaceAll("/", ".") + "." : "") + testClass + "#" + testName +
                        ((additionalClasspath != null && additionalClasspath.length() > 0) ? " --class-path " + CFileUtils.quoteFilePath(additionalClasspath) : "") +
                        " --class-path " + CFileUtils.quoteFilePath(testRootPath) + " --reports-dir " + CFileUtils.quoteFilePath(testRootPath + "/reports"), workingDir);
            } else {
                cr = new CRunner("[" + testId + "] " + testPackage + "." + testClass, junitInterpreter.toString() + "--select-class " +
                        (testPackage.length() > 0 ? testPackage.replaceAll("/", ".") + "." : "") + testClass +
                        ((additionalClasspath != null && additionalClasspath.length() > 0) ? " --class-path " + CFileUtils.quoteFilePath(additionalClasspath) : "") +
                        " --class-path " + CFileUtils.quoteFilePath(testRootPath) + " --reports-dir " + CFileUtils.quoteFilePath(testRootPath + "/reports"), workingDir);
            }
        }

        if (cr == null) {
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "unknown JUnit version: " + junitVersion));
            return new CReturnStatus((short) 2, executionSteps);
        }

        // run the test through the CRunner class
        short ret = cr.requestAction((short) 0, (short) -2, jUnitTraceFile);
        addTestcaseMessageAttachment(jUnitTraceFile);
        
        // These are the per-engine report files written under the --reports-dir given in run.
        if (junitVersion.equalsIgnoreCase("JUnit5")) {
            // attach additional XML results
            addTestcaseMessageAttachment(new File(testRootPath + "/reports/TEST-junit-jupiter.xml"));
            addTestcaseMessageAttachment(new File(testRootPath + "/reports/TEST-junit-platform-suite.xml"));
            addTestcaseMessageAttachment(new File(testRootPath + "/reports/TEST-junit-vintage.xml"));
        }

        // A failed process still parses the trace so its steps are reported, but the failed status
        // is returned whatever the trace says.
        if (ret == 2) {
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "execution process failed"));
            parseResultFile(executionSteps);
            return new CReturnStatus((short) 2, executionSteps);
        }
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "execution process succeeded"));

        // parse the result file and return the description
        // or return success if no error has been detected
        return parseResultFile(executionSteps);
    }

    /**
     * Always succeeds.
     */
    public CReturnStatus postRun(int testId, String testPath, String testName) {
        traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
        return new CReturnStatus((short) 1, executionSteps);
    }

    public CReturnStatus terminate() {
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
        return new CReturnStatus((short) 1, executionSteps);
    }
    
    /*
     * indicates whether this launcher can scan the test root path in order to detect the physical existing tests
     */
    @Override
    public boolean canScanPhysicalTests() {
        // Always true; scanPhysicalTests looks for .class files under the test root path.
        return true;
    }
    
    /*
     * scans the physical test root path to find the existing tests
     * returns a vector of CScannedTest items
     */
    @Override
    public Vector<CScannedTest> scanPhysicalTests() {
        Vector<CScannedTest> physicalTests = new Vector<CScannedTest>();
        File file = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
        // A missing or non-directory root yields an empty vector rather than null. The scan
        // matches every folder and files ending in ".class" (\x2e is "."), starting from package
        // ".".
        if (file==null || !file.exists() || !file.isDirectory()) {
            traceln((short) 1, "Test root path does not exist or is not a directory!");
            return physicalTests;
        }
        // scan root folder for tests (*.class files)
        recursivelyScanFolderForTests(physicalTests, file, "^.*$", "^.*\\x2eclass$", true,
                //at start, the current package is the test path (and will then be updated) 
                ".", "");
        return physicalTests;
    }
    
    /**
     * Appends to the caller's steps. The result is failed if the trace file is missing, if any
     * error line is found, or if reading throws; otherwise it is succeeded.
     */
    private CReturnStatus parseResultFile(Vector<CExecutionStep> executionSteps) {
        // check if the result file is present
        if (!jUnitTraceFile.exists()) {
            traceln((short) 1, "Result file not found!");
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
            return new CReturnStatus((short) 2, executionSteps);
        } else {
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));
        }
        // parse the result file to get the cause and return it
        boolean statusError = false;
        // set a default reason
        String reason = "";
        String inputLine;
        // Tracks the next expected failure number, starting at 1 as JUnit3/4 print it.
        int failureId = 1;
        // start to analyze the trace
        try {
            FileInputStream inputStream = new FileInputStream(jUnitTraceFile);
            BufferedReader dataInputStream = new BufferedReader(
                    new InputStreamReader(inputStream));
            while ((inputLine = dataInputStream.readLine()) != null) {
                // Trimmed so that prefix checks ignore indentation.
                String line = inputLine.trim();
                // analyze the line for junit5 specific case
                if (junitVersion.equalsIgnoreCase("JUnit5")) {
                    // replace colors and any other special character
                    line = line.replaceAll("\\u001B\\[[;\\d]*[ -/]*[@-~]","").replaceAll("[\\|\\'\\+\\-]","");
                    if (line.length() > 5) {
                        line = line.replaceAll("\\[36m", "");
                        int fromIndex = line.indexOf("[");
                        // Only lines with a bracket past the first few characters become steps; an
                        // exact "[OK]" suffix is succeeded and any other bracketed status is
                        // failed. These JUnit5 lines never set statusError, so for JUnit5 the
                        // returned status stays succeeded unless reading the file throws.
                        if (fromIndex > 2) {
                            if (line.substring(fromIndex).equalsIgnoreCase("[OK]")) {
                                executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, line));
                            } else {
                                executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, line));
                            }
                        }
                    }
                    // JUnit5 lines never reach the JUnit3/4 checks below.
                    continue;
                }
                System.out.println(">"+line);
                if (line.startsWith("JUnit version ")) {
                    // JUnit version 4.10
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, line));
                } else if (line.startsWith("Could not find class")) {
                    // case of specific exception before execution
                    // Could not find class: net.sourceforge.junittemplate.TestNotFound
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, line));
                    statusError = true;
                } else if (line.startsWith("Exception in thread \"main\"")) {
                    // case where the class is not found
                    // Exception in thread "main" java.lang.ClassNotFoundException:
                    // net.sourceforge.junittemplate.Testunittest 
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, line));
                    statusError = true;
                } else if (line.startsWith("Time: ")) {
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, line));
                } else if ((line.startsWith("There was") && line.endsWith("failure:")) ||
                        (line.startsWith("There were") && line.endsWith("failures:"))) {
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, line));
                    statusError = true;
                } else if (line.startsWith((failureId + ")"))) {
                    // it could be a failed assertion or an exception not managed during execution
                    statusError = true;

                    // get the complete line indicating the cause
                    reason = line.substring((failureId + ")").length() + 1, line.length());
                    // get the following line indicating the trace
                    line = dataInputStream.readLine();
                    if (line != null) {
                        reason += line;
                    }
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, reason));
                    // move to the next failureId
                    failureId++;
                } else if (line.startsWith("OK ")) {
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, line));
                } else if (line.startsWith("Tests run")) {
                    // Tests run: 2,  Failures: 1
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, line));
                } else if (line.indexOf("[Success]") >= 0) {
                    // skip the "[Success]" prefix
                    try {
                        // 10 is "[Success]" (9 characters) plus one space, which assumes the tag
                        // starts the line. If the line is shorter, the exception is swallowed and
                        // reason keeps the text from an earlier line.
                        reason = line.substring(10, line.length());
                    } catch (Exception ignored) {
                    }
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, reason));
                } else if (line.indexOf("[Failure]") >= 0) {
                    // skip the "[Failure]" prefix
                    try {
                        // 10 is "[Failure]" (9 characters) plus one space; a too-short line keeps
                        // the previous reason.
                        reason = line.substring(10, line.length());
                    } catch (Exception ignored) {
                    }
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, reason));
                    statusError = true;
                } else if (line.indexOf("[Log]") >= 0) {
                    // skip the "[Log]" prefix
                    try {
                        // 6 is "[Log]" (5 characters) plus one space; a too-short line keeps the
                        // previous reason.
                        reason = line.substring(6, line.length());
                    } catch (Exception ignored) {
                    }
                    executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, reason));
                }

            }
            // Streams are closed only when the whole file has been read without an exception.
            dataInputStream.close();
            inputStream.close();
        } catch (Exception e) {
            traceln((short) 1, "exception while parsing the result file: " + e);
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception while parsing the result file: " + e));
            statusError = true;
        }

        // return the state depending on the fact that an failure has been detected or not
        if (statusError == true) {
            return new CReturnStatus((short) 2, executionSteps);
        }
        return new CReturnStatus((short) 1, executionSteps);
    }
}
