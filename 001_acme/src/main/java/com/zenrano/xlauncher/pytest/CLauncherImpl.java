package com.zenrano.xlauncher.pytest;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * pytest Launcher Implementation.
 * 
 * <p>
 * Each test is run as a python script through <code>python -m pytest</code>. The output of pytest is written to a log
 * file in the test folder and the testcase result is derived from the pytest summary line found in that file.
 * </p>
 * 
 * <p>
 * The framework calls the methods of {@link CLauncherImpl} as follows: <br>
 * 
 * <li>{@link #initialize(int, String, String)} is called at the beginning of an execution.
 * <li>{@link #preRun(int, String, String, Vector, String)}, {@link #run(int, String, String, int, int, String, Vector, String)}
 * and {@link #postRun(int, String, String)} are called for each testcase.
 * <li>{@link #terminate()} is called at the very end of the execution.
 * <li>{@link #scanPhysicalTests()} is called by the agent to get a complete list of the available tests on the disk.
 * </p>
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {

	// Trace constants
	private static final String TRACE_HEADER = "{pytest        }  ";
	private static final String TRACE_VERSION = "0.6";

	// Patterns et al for parsing result summary
	private static final Pattern STATE_REGEX = Pattern.compile("=* (.*) in ([\\p{Alnum}.]*) *s(.*) =*");
	/**
	 * Summary lines look like "===== 2 passed, 1 failed in 0.12s =====": group 1 is "2 passed, 1
	 * failed", group 2 is "0.12" and group 3 is "". An older summary ending "in 0.12 seconds
	 * =====" also matches, with group 3 holding "econds".
	 */
	private static final String SUCCESS = "passed";
	private static final String FAILED = "failed";
	private static final String NOTESTS = "no tests ran";

	// Launcher implementation specific variables
	private final LinkedHashMap<Integer, Short> fHashmapTestStatus = new LinkedHashMap<Integer, Short>();
	/**
	 * fHashmapTestStatus is keyed by run id, and these two maps are keyed by iteration number. A
	 * repeated key overwrites the earlier entry. All three are handed to post-processing in
	 * terminate.
	 */
	private final LinkedHashMap<Integer, Short> fHashmapTestcaseStatus = new LinkedHashMap<Integer, Short>();
	private final LinkedHashMap<Integer, String> fHashmapTestcaseMessage = new LinkedHashMap<Integer, String>();

	// Launcher configuration parameters
	protected String testRootPath;
	/**
	 * Default in seconds, replaced in initialize. A "timeout" test attribute can override it per
	 * run.
	 */
	protected int timeout = 600;
	protected String pythonInstallPath;

	// In time variables
	protected File workingDir;
	private static final String PYTHON_INTERPRETER_EXE =  CUtils.getExecutableName("python");
	protected String attribs[][]; /* an array which contains test attribute for current execution */
	protected String logfilename = "";


	/**
	 * Instantiates a new instance of {@link CLauncherImpl}.
	 */
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	// ---------------------- Section 'Constructors and Initialization' ----------------------//

	/**
	 * Initializes the test execution context: reads the launcher configuration parameters (test root path, timeout
	 * and python install path) and the post-processing parameters.
	 * 
	 * @param prmSutId
	 *        Id of the application under test (SUT)
	 * 
	 * @param prmSutName
	 *        Name of the application under test
	 * 
	 * @param prmSutDescription
	 *        Description of the application under test
	 * 
	 * @return the {@code CReturnStatus}, which contains the result
	 */
	public CReturnStatus initialize(int prmSutId, String prmSutName, String prmSutDescription) {
		setSutDetails(prmSutId, prmSutName, prmSutDescription);
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
		printConfiguration();
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		try {
			// launcher specific code (variables)
			testRootPath = getStringParamValue("General", "Test root path");
			timeout = getIntegerParamValue("General", "Asynchronous timeout (in seconds)");
			pythonInstallPath = getStringParamValue("Python", "Python install path");
		} catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + e.getMessage()));
			// this exception can be a problem with accessing a configurations key in the configuration file.
			// it can mostly occur when one tries a previous configuration on a launcher that has been improved.
			// The idea is to give some more explanations on the problem in order
			// to guide the user toward a solution.
			CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters." +
					"<br/>This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
					"<br/>(and of course select this new configuration)", 0);
			// Returning here skips readPostProcessingParameters, so post-processing settings stay
			// as they were.
			return new CReturnStatus((short) 2, steps);
		}
		readPostProcessingParameters();
		return new CReturnStatus((short) 1, steps);
	}

	// ---------------------- Section 'Pre- and Post-Run' ----------------------//

	/**
	 * Called after each testcase run.
	 * 
	 * 
	 * @param prmRunId
	 *        id of the test
	 * @param prmOutDir
	 *        path of the test
	 * @param prmTestName
	 *        defines the test name
	 * 
	 * 
	 * @return the {@code CReturnStatus}, which contains the result.
	 */
	public CReturnStatus postRun(int prmRunId, String prmOutDir, String prmTestName) {
		traceln((short) 3, "postRun testId=" + prmRunId + " testPath=" + prmOutDir + ":" + prmTestName + "...");
		Vector<CExecutionStep> vecSteps = new Vector<CExecutionStep>();
		vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded"));
		return new CReturnStatus((short) 1, vecSteps);
	}

	/**
	 * Called once all test executions are completed. Runs the post-processing script if post-processing is enabled.
	 * 
	 * @return the {@code CReturnStatus}, which contains the result.
	 */
	public CReturnStatus terminate() {
		// -------------------- Post processing --------------------//
		if (postProcessingEnabled) {
			traceln((short) 3, "post-processing required");
			// The maps still hold entries from every testcase run in this execution.
			downloadAndRunPostProcessingScript(fHashmapTestStatus, fHashmapTestcaseStatus, fHashmapTestcaseMessage, "", "");
		} else {
			traceln((short) 3, "no post-processing required");
		}
		// -------------------- Post processing --------------------//
		Vector<CExecutionStep> vecSteps = new Vector<CExecutionStep>();
		vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, vecSteps);
	}

	/**
	 * Called before each testcase run. Stores the test attributes so that they can be used by
	 * {@link #run(int, String, String, int, int, String, Vector, String)}.
	 * 
	 * @param prmTestId
	 *        defines the id test
	 * @param prmTestPath
	 *        Folder path contains the file of test
	 * @param prmTestName
	 *        Name of the testcase
	 * @param prmAttributeList
	 *        list of attribute of test
	 * @param prmJobName
	 *        Name of job
	 * 
	 * @return the {@code CReturnStatus}, which contains the result.
	 */
	public CReturnStatus preRun(int prmTestId, String prmTestPath, String prmTestName, Vector<CTestAttribute> prmAttributeList, String prmJobName) {
		traceln((short) 3, "preRun testId=" + prmTestId + " testPath=" + prmTestPath + " [" + prmTestName + "]...");
		int i;
		// attribs is a member variable of the class, so we can access the attributs inside every functions of the launcher
		// Fill an array with the attributes to be passed as argument as test run
		attribs = new String[prmAttributeList.size()][2];
		// attribs is rebuilt for every testcase, so attributes never carry over from a previous
		// one. An empty list gives a zero-length array.
		for (i = 0; i < prmAttributeList.size(); i++) {
			traceln((short) 3, "attribute (" + i + ")" + prmAttributeList.elementAt(i).getName() + " = " + prmAttributeList.elementAt(i).getValue());
			attribs[i][0] = prmAttributeList.elementAt(i).getName();
			// Values are stored as strings. The timeout and "NAME=VALUE" handling later parse
			// these strings.
			attribs[i][1] = prmAttributeList.elementAt(i).getValue().toString();
		}
		Vector<CExecutionStep> vecSteps = new Vector<CExecutionStep>();
		return new CReturnStatus((short) 1, vecSteps);
	}

	// ---------------------- Section 'Test Execution' ----------------------//

	/**
	 * Runs the testcase with pytest and parses the produced log file to get the result.
	 * 
	 * @param prmRunId
	 *        id of the test
	 * @param prmTestPath
	 *        Folder path contains the file of test
	 * @param prmTestName
	 *        Name of test
	 * @param prmCurrentRunIterationNumber
	 *        id of the testcase
	 * @param prmDataSetLineIdentifier
	 *        testcase index, used in the log file name
	 * @param prmDataSetLineName
	 *        Name of the pytest test to run, "default" to run the whole script
	 * @param prmParameterSetValues
	 *        list of parameters and values
	 * @param prmTestResultsOutputFolderPath
	 *        The runID folder used to log test result
	 * 
	 * @return the {@code CReturnStatus}, which contains the result.
	 */
	public CReturnStatus run(int prmRunId, String prmTestPath, String prmTestName, int prmCurrentRunIterationNumber, int prmDataSetLineIdentifier, String prmDataSetLineName,
			Vector<CTestcaseParam> prmParameterSetValues, String prmTestResultsOutputFolderPath) {

		// Handle attribute timeout. If passed as test attribute, timeout must be in seconds, like every other time specified!
		traceln((short) 3, "building attribute list...");
		int varTimeout = timeout;
		String attribList = ""; // To log on which attribute have been used for this test execution
		// attribs must have been filled by preRun for this testcase. Before the first preRun it is
		// null.
		for (int i = 0; i < attribs.length; i++) {
			if (attribs[i][0].equals("timeout")) {
				// Only an attribute named exactly "timeout" overrides the configured value, in
				// seconds. If it appears twice, the last one wins.
				varTimeout = Integer.parseInt(attribs[i][1]);
				traceln((short) 3, "Reset timeout to " + varTimeout);
			}
			// attribList is only used for tracing. The attributes are applied in runPython.
			attribList = attribList.concat(" /" + attribs[i][0] + "=\"" + attribs[i][1] + "\"");
		}
		traceln((short) 3, "attribute list = " + attribList);

		traceln((short) 3, "run testId=" + prmRunId + " testPath=" + testRootPath + (prmTestPath.length() > 0 ? "/" + prmTestPath : "") + "/" + prmTestName + " testcaseIndex="
				+ prmDataSetLineIdentifier + attribList + "...");
		Vector<CExecutionStep> vecSteps = new Vector<CExecutionStep>();
		vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, TRACE_HEADER + "(" + TRACE_VERSION + "): initializing."));
		String workingPath = testRootPath + (prmTestPath.length() > 0 ? "/" + prmTestPath : "") + "/";
		workingDir = new File(workingPath);

		// Example: test "test_add" with data set line identifier 3 logs to "test_add_3.txt" in the
		// working directory.
		logfilename = String.format("%s_%s.txt", prmTestName, prmDataSetLineIdentifier);
		// The message for this iteration is reset to empty before the run.
		fHashmapTestcaseMessage.put(prmCurrentRunIterationNumber, "");
		File resultFile = new File(workingDir + "/" + logfilename);

		// execute test command
		CReturnStatus crs = runPython(prmRunId, prmTestPath, prmTestName, prmCurrentRunIterationNumber, prmDataSetLineIdentifier, prmDataSetLineName, vecSteps, prmParameterSetValues,
				varTimeout, resultFile);
		// runPython returns a non-1 result only when the process could not be started. A non-zero
		// pytest exit code is just recorded as a step, and the testcase status comes from parsing
		// the log.
		if (crs.getResult() != 1) {
			// one precondition failed, exit
			fHashmapTestcaseStatus.put(prmCurrentRunIterationNumber, crs.getResult());
			fHashmapTestStatus.put(prmRunId, crs.getResult());
			return crs;
		}
		// check if result file was found, else we surely have a failed test run
		if (!resultFile.exists()) {
			traceln((short) 1, "Result file not found!");
			vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file " + resultFile.getAbsolutePath() + " not found!"));
			CReturnStatus crsError = new CReturnStatus((short) 2, vecSteps);
			fHashmapTestcaseStatus.put(prmCurrentRunIterationNumber, crsError.getResult());
			fHashmapTestStatus.put(prmRunId, crsError.getResult());

			return crsError;
		}
		vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file " + resultFile.getAbsolutePath() + " found"));
		// add result file as an attachment
		addTestcaseMessageAttachment(resultFile);
		// parse result file and set test result
		CReturnStatus crsParsing = parseResultFile(resultFile, vecSteps);
		// The testcase status is always the parsed one. The test status below is merged across
		// iterations.
		fHashmapTestcaseStatus.put(prmCurrentRunIterationNumber, crsParsing.getResult());
		// a non-passed status already registered for the test is kept
		if ((fHashmapTestStatus.get(prmRunId) == null) || fHashmapTestStatus.get(prmRunId).equals((short) 1)) {
			// Example: iterations that pass, then fail, then pass leave the test status at 2,
			// because only an absent or passed status is overwritten.
			fHashmapTestStatus.put(prmRunId, crsParsing.getResult());
		}
		return crsParsing;
	}

	// ---------------------- (Help methods) ----------------------//

	/** {@inheritDoc} */
	@Override
	public boolean canScanPhysicalTests() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest> results = new Vector<CScannedTest>();
		File baseFolder = new File(CFileUtils.getFilePathWithValidSeparator(this.testRootPath));
		// Folders are scanned recursively and only files ending in ".py" are reported. A missing
		// root yields an empty list.
		if ((baseFolder != null) && baseFolder.exists() && baseFolder.isDirectory()) {
			// Recursive scan from baseFolder
			recursivelyScanFolderForTests(results, baseFolder, "^.*$", "^.*\\x2epy$", true, "/", "");
		} else {
			traceln((short) 1, "Test root path does not exist or is not a directory!");
		}

		return results;
	}

	/**
	 * Splits on single spaces, keeping backslash-escaped spaces. Example: "-k my\ test -v" gives
	 * ["-k", "my test", "-v"].
	 */
	private List<String> splitUserParameters(String parameters) {
		List<String> result = new ArrayList<String>();
		// escaped spaces ("\ ") do not split the parameters
		parameters = parameters.replaceAll("\\\\ ", "<spacereplaced>");
		String parts[] = parameters.split(" ");
		for (String p : parts) {
			result.add(p.replaceAll("<spacereplaced>", " "));
		}
		return result;
	}

	/**
	 * Execute the python test with pytest, writing its output to the result file.
	 * 
	 * @return the {@code CReturnStatus}, failed if the process could not be started.
	 */
	private CReturnStatus runPython(int prmRunId, String prmTestPath, String prmTestName, int prmCurrentRunIterationNumber, int prmDataSetLineIdentifier, String prmDataSetLineName,
			Vector<CExecutionStep> vecSteps, Vector<CTestcaseParam> prmParameterSetValues, int timeout, File resultFile) {

		// Build the command to execute
		String scriptName = prmTestName + ".py";
		// "default" runs the whole script. Any other name produces a pytest node id such as
		// "test_add.py::test_one" that selects a single test.
		if (!prmDataSetLineName.equals("default")) {
			scriptName = scriptName + "::" + prmDataSetLineName;
		}
		// Check if path to python is ok
		String pythonPath = pythonInstallPath;

		// If the configured path is not a file, it is treated as a folder and the interpreter
		// executable name is appended.
		if (!(new File(pythonPath)).isFile()) {
			// could be that the path to a differnt location has been entered, like to a installation base path. try to append the executable name to it
			pythonPath = pythonPath+File.separator+PYTHON_INTERPRETER_EXE;
		}
		// User command line parameters are appended later, so they always come after the script
		// path.
		ProcessBuilder pb = new ProcessBuilder(pythonPath, "-m", "pytest", testRootPath + (prmTestPath.length() > 0 ? File.separator + prmTestPath : "") + File.separator + scriptName);
		
		String sPythonPath = testRootPath;
		// an existing PYTHONPATH is kept and the test root path is appended to it
		if (pb.environment().containsKey("PYTHONPATH")) {
			// Example: an inherited PYTHONPATH "/lib" with test root "/tests" becomes "/lib" +
			// path separator + "/tests".
			sPythonPath = pb.environment().get("PYTHONPATH") + File.pathSeparator + sPythonPath;
		} 
		pb.environment().put("PYTHONPATH", sPythonPath);
		
		// python parameters
		for (CTestcaseParam param : prmParameterSetValues) {
			// Names are matched by prefix, so several parameters such as "cmdline_parameter1" and
			// "cmdline_parameter2" can be given. Testcase parameters are applied before test
			// attributes, so an attribute that sets the same environment variable overrides the
			// parameter.
			if (param.getName().startsWith("cmdline_parameter")) {
				pb.command().addAll(splitUserParameters(param.getValue().toString()));
			} else if (param.getName().startsWith("environment")) {
				if (param.getValue().toString().contains("=")) {
					// The value is expected as "NAME=VALUE". Values without '=' are ignored.
					pb.environment().put(param.getValue().toString().split("=", 2)[0], param.getValue().toString().split("=", 2)[1]);
				}
			}
		}
		int i;
		for (i = 0; i < attribs.length; i++) {
			if (attribs[i][0].startsWith("cmdline_parameter")) {
				pb.command().addAll(splitUserParameters(attribs[i][1]));
			}else if (attribs[i][0].startsWith("environment")) {
				if (attribs[i][1].contains("=")) {
					pb.environment().put(attribs[i][1].split("=", 2)[0], attribs[i][1].split("=", 2)[1]);
				}
			}
			
		}
		// build and configure process
		pb.redirectErrorStream(true); // same as redirection of output stream and error stream
		// pytest runs in the test folder, so relative paths in the tests resolve against it.
		pb.directory(workingDir);
		// stdout and the merged stderr go to the result file, and parseResultFile reads the
		// summary from it. A file left by an earlier run with the same name is overwritten.
		pb.redirectOutput(resultFile);

		String msg = "Launching command: " + Arrays.toString(pb.command().toArray(new String[pb.command().size()]));
		vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8, msg));
		traceln((short) 3, msg);

		// start process
		Process p;
		try {
			p = pb.start();
		} catch (IOException e) {
			vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Process could not be started : " + e.getMessage()));
			return new CReturnStatus((short) 2, vecSteps);
		}

		// wait with timeout, a destroyed process is still waited for until it has ended
		int ret = -1;
		// The remaining time counts down in 50 ms steps. With timeout 600 this is 600000 ms, or
		// about 12000 polls. Once it reaches zero, destroy is called on every pass until the
		// process has exited.
		double timeoutAsMillis = timeout * 1000;
		while (true) {
			try {
				// exitValue throws IllegalThreadStateException while the process is still running,
				// so this polls without blocking.
				ret = p.exitValue();
				traceln((short) 3, "Command had an exit value of: " + ret);
				break;
			} catch (IllegalThreadStateException ie) {
				// thrown when process hasnt ended
			}
			try {
				// sleep to give the thread a chance switch to the monitored thread
				Thread.sleep(50);
				if ((timeoutAsMillis = timeoutAsMillis - 50) <= 0) {
					// timeout
					p.destroy();
				}
			} catch (InterruptedException inte) {
				// An interrupted sleep skips that pass's decrement, and the loop keeps waiting.
				traceln((short) 3, "Thread interrupted during sleep: " + inte.getMessage());
			}
		}

		// process execution result returned by the process
		vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (ret == 0 ? (short) 1 : (short) 2), "Command had an exit value of: " + ret ));

		// no precondition violated
		return new CReturnStatus((short) 1, vecSteps);
	}

	private CReturnStatus parseResultFile(File resultFile, Vector<CExecutionStep> vecSteps) {
		BufferedReader reader = null;

		// status returned when no result summary could be read
		short retCode = 6;
		// If no line matches, including for an empty file or a read error, the initial status 6 is
		// returned.
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile)));

			String line = null;
			Matcher m = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				m = STATE_REGEX.matcher(line);
				if (m.matches() && m.groupCount() == 3) {
					// Any "failed" or "error" in group 1 makes the line failed. Otherwise the line passes
					// only if group 1 contains "passed", so "1 skipped in 0.01s" yields status 2.
					boolean failed = m.group(1).contains(FAILED) || m.group(1).contains(NOTESTS) || m.group(1).contains("error");
					if (!failed) {
						failed = !m.group(1).contains(SUCCESS);
					}
					// matched something, no more file parsing
					retCode = failed ? (short) 2 : (short) 1;
					vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), failed ? (short) 2 : (short) 1, "Found result of test run: "
							+ line));
					// Only the first matching summary line decides the status. Later lines are
					// never read.
					break;
				}
			}
		} catch (Exception e) {
			traceln((short) 1, "exception while parsing the result file: " + e);
			vecSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception while parsing the result file: " + e));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					traceln((short) 1, "exception while closing reader: " + ioe);
					// Nothing we can do about this.
				}
			}
		}
		return new CReturnStatus(retCode, vecSteps);
	}

	/**
	 * Testing parse result.
	 * 
	 * @param argv
	 */
	public static void main(String argv[]) {
		CLauncherImpl l = new CLauncherImpl();
		CReturnStatus r = l.parseResultFile(new File("Y:\\XStudio\\src\\com\\zenrano\\xlauncher\\pytest\\sample\\test_subtraktion_1_success.txt"), new Vector<CExecutionStep>());
		System.out.println("- - - - RESULT test_subtraktion_1_success: " + r);

		r = l.parseResultFile(new File("Y:\\XStudio\\src\\com\\zenrano\\xlauncher\\pytest\\sample\\test_subtraktion_1_success_oldformat.txt"), new Vector<CExecutionStep>());
		System.out.println("- - - - RESULT test_subtraktion_1_success_oldformat: " + r);

		r = l.parseResultFile(new File("Y:\\XStudio\\src\\com\\zenrano\\xlauncher\\pytest\\sample\\test_subtraktion_1_norun.txt"), new Vector<CExecutionStep>());
		System.out.println("- - - - RESULT test_subtraktion_1_norun: " + r);

		r = l.parseResultFile(new File("Y:\\XStudio\\src\\com\\zenrano\\xlauncher\\pytest\\sample\\test_subtraktion_1_failed.txt"), new Vector<CExecutionStep>());
		System.out.println("- - - - RESULT test_subtraktion_1_failed: " + r);

		r = l.parseResultFile(new File("Y:\\XStudio\\src\\com\\zenrano\\xlauncher\\pytest\\sample\\test_subtraktion_1_mix.txt"), new Vector<CExecutionStep>());
		System.out.println("- - - - RESULT test_subtraktion_1_mix: " + r);
	}
}
