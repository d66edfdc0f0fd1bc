/*
 * Runs Maven test cases for a test-management agent and reports each outcome as a list of
 * execution steps plus an overall status. initialize reads the launcher parameters into fields,
 * and preRun takes the Maven options from the test attributes. run then builds a mvn command line
 * from the testcase params, executes it through CRunner in the test's folder and writes the
 * console output to a per-test log file. In synchronous mode the result comes from the
 * surefire/failsafe XML reports written during the run, or from the Maven exit status when there
 * are none. In asynchronous mode it waits for the log and scans its lines instead. Because run
 * reads fields set by initialize and preRun, the calls must come in that order.
 */
package com.zenrano.xlauncher.maven;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CNetworkInfo;
import com.zenrano.xcommon.CXmlDocumentFactory;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLauncherImpl extends CLauncher implements IConstantsResults
{
	/**
	 * Prefix handed to the base class for this launcher's trace lines.
	 */
	final static String TRACE_HEADER	= "{maven    }  ";

	private String	testRootPath;
	private boolean	synchronous;
	/**
	 * Seconds to wait for the log file in asynchronous mode only; initialize overwrites this
	 * default of 600.
	 */
	private int			timeout		= 600;

	private String	mavenLocation;
	/**
	 * Both set at the start of each run call; parseConsoleFile reads mavenTraceFile, so it only
	 * works after run has set it.
	 */
	private File		workingDir;
	private File		mavenTraceFile;

	/**
	 * run calls length() on this, so preRun must have been called on this instance before run.
	 */
	private String	mavenOpts;
	/**
	 * Optional command prefix placed before the Maven executable; an empty value adds nothing.
	 */
	private String	cmdExecutor;

	public CLauncherImpl()
	{
		super(TRACE_HEADER);
	}

	@Override
	public CReturnStatus initialize(int sutId, String sutName, String sutDescription)
	{
		// Any parameter missing from the configuration throws CParamParsingException, which turns
		// the whole call into status 2 with a single step and a user dialog. Fields read before
		// the failing parameter keep their new values, and the rest keep their previous ones.
		setSutDetails(sutId, sutName, sutDescription);
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");
		printConfiguration();

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		try
		{
			// get parameters(=properties)
			testRootPath = getStringParamValue("General", "Project root path");
			synchronous = getBooleanParamValue("General", "Synchronous execution");
			// Read even when execution is synchronous, so the parameter must exist in every
			// configuration.
			timeout = getIntegerParamValue("General", "Asynchronous execution (in seconds)");
			mavenLocation = getStringParamValue("General", "Maven location");
			cmdExecutor = getStringParamValue("General", "Command Executor");
		}
		catch (CParamParsingException e)
		{
			traceln((short) 1, "parsing error during initialization");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: " + e.getMessage()));
			CUtils.showErrorMessage(null,
									"Error: Outdated configuration",
									"At least one launcher is requiring some missing configuration parameters.<br/>"
											+ "This may happen when a launcher is updated and needs new or modified parameters.",
									"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"
											+ "(and of course select this new configuration)",
									0);
			return new CReturnStatus((short) 2, executionSteps);
		}
		return new CReturnStatus((short) 1, executionSteps);
	}

	@Override
	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> testAttributes, String toolVersion)
	{
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// The options are reset for each test, so one test's com.zenrano.maven.opts never carries
		// over to a test that lacks the attribute.
		mavenOpts ="";

		try
		{
			// If the attribute appears more than once, the last occurrence wins, because each
			// match overwrites mavenOpts.
			for (int i = 0; i < testAttributes.size(); i++)
			{
				CTestAttribute attribute = testAttributes.get(i);
				if (attribute.getName().equals("com.zenrano.maven.opts"))
				{
					// we got a Maven options attribute
					mavenOpts = attribute.getValue().toString();
					if (mavenOpts != "" && mavenOpts != null) {
						traceln((short) 3, "Maven options (attribute): " + mavenOpts);
					}
				}
			}
		} catch (Exception e) {
			executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 2, "Exception while retrieving files from the versioning system" ));
			return new CReturnStatus((short) 2, executionSteps);
		}

		return new CReturnStatus((short) 1, executionSteps);
	}

	@Override
	public CReturnStatus run(int testId, String testPath, String testName, int iterationNbr, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String testcaseVersion)
	{
		traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// Folder Maven runs in: with testRootPath "/p" and testPath "mod" it is "/p/mod/", and
		// with an empty testPath it is "/p/".
		String scriptParentFolderPath = testRootPath + ((testPath.length() > 0) ? ("/" + testPath) : "") + "/";
		traceln((short) 3, "scriptParentFolderPath :" + scriptParentFolderPath);

		workingDir = new File(scriptParentFolderPath);
		// Console log path, for example "/p/mod/MyTest.log"; it is cleared and recreated before
		// every run, and both result parsers read it.
		mavenTraceFile = new File(testRootPath + "/" + ((testPath.length() > 0) ? testPath + "/" : "") + testName + ".log");
		CFileUtils.deleteAndTouchFile(mavenTraceFile);

		//defaults
		String mavenGoal = "verify";
		StringBuffer mavenArgs = new StringBuffer();

		traceln((short) 3, "Entering params parsing");
		// These flags decide which report folder is searched after a synchronous run:
		// surefire-reports for -Dtest and failsafe-reports for -Dit.test.
		boolean isTest 	 = false;
		boolean isItTest = false;

		for (int i = 0 ; i < testcaseParams.size() ; i++)
		{
			CTestcaseParam param =  testcaseParams.get(i);
			String name  = param.getName();
			String value = param.getStringValue();

			traceln((short) 3, "parsing params " + i );

			// Matching uses containment, not equality. "com.zenrano.maven.test" is not a substring
			// of "com.zenrano.maven.it.test", so each name reaches only its own branch. Several
			// goal params leave the last one in place, while several test params each append
			// another flag.
			if (name.indexOf("com.zenrano.maven.goal")>=0)
			{
				traceln((short) 3, "Maven goal ('com.zenrano.maven.goal' param): " + value);
				// The goal is padded with spaces because it is concatenated directly into the
				// command line.
				mavenGoal = " " + value + " ";

			}
			else if (name.indexOf("com.zenrano.maven.test")>=0)
			{
				traceln((short) 3, "Maven arguments ('com.zenrano.maven.*' param): " + name + "=" + value);
				isTest = true;
				mavenArgs.append(" -Dtest=" + value +" ");

			}
			else if (name.indexOf("com.zenrano.maven.it.test")>=0)
			{
				traceln((short) 3, "Maven arguments ('com.zenrano.maven.it.test' param): " + name + "=" + value);
				isItTest = true;
				mavenArgs.append(" -Dit.test=" + value +" ");
			}
		}

		// no test selected by a param: run the test case of the same name
		if (!isTest && !isItTest) {
			isTest = true ;
			mavenArgs.append(" -Dtest=" + testcaseName + " ");
		}


		//debug
		traceln((short) 3, "> mavenLocation :  " + mavenLocation );
		traceln((short) 3, "> mavenGoal     :  " + mavenGoal     );
		traceln((short) 3, "> mavenArgs     :  " + mavenArgs     );
		traceln((short) 3, "> mavenOpts     :  " + mavenOpts     );

		String mavenCmd;
		short osType = new CNetworkInfo().getOsType();
		String mavenExe = "mvn.cmd";
		
		// Codes 2 and 3 use "mvn" and codes 1 and 4 use "mvn.cmd". Any other code stops the run
		// with status 2 before Maven is launched.
		switch (osType)
		{

		case 2:
		case 3:
			mavenExe = "mvn";
			break;

		case 1:
		case 4:
			mavenExe = "mvn.cmd";
			break;

		default:
			traceln((short) 1, "OS couldn't be determined!");
			executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 2, "OS couldn't be determined!"));
			return new CReturnStatus((short) 2, executionSteps);
		}

		// Example: an empty cmdExecutor, mavenLocation "/opt/m", no options, the default goal and
		// args " -Dtest=X " give the quoted "/opt/m/mvn" followed by " verify  -Dtest=X  ". The
		// extra spaces are harmless as argument separators.
		mavenCmd = (cmdExecutor.length()>0?cmdExecutor+" ":"") + CFileUtils.quoteFilePath((mavenLocation.length()>0?mavenLocation+"/":"") + mavenExe) +" "+
													(mavenOpts.length()>0?mavenOpts+" " : "")+
													(mavenGoal.length()>0?mavenGoal+" " : "" )+
													(mavenArgs.length()>0?mavenArgs+" ":"");

		// The first argument is only a label, "[id] path:name.index", identifying this execution.
		CRunner runner = new CRunner("["+testId+"] "+testPath+":"+testName+"."+testcaseIndex, mavenCmd, workingDir);

		short status = (short) 2;
		if (synchronous)
		{
			// Recorded before Maven starts. Reports are kept only if modified at or after two
			// seconds earlier than this, so files left by previous runs are skipped but a file
			// with a slightly earlier timestamp is still kept.
			long beginRunTime = System.currentTimeMillis();
			status = runner.requestAction((short) 0, (short) -2, mavenTraceFile);
			// A return of 2 from requestAction is treated as a failed Maven execution; any other
			// value counts as success.
			if (status==2) {
				executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 2, "execution failed"));
			} else {
				executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 1, "execution succeeded"));
			}
			// Called for the steps it adds and to attach the log; its returned status is not used
			// here, because the reports or the exit status decide the result.
			parseConsoleFile( executionSteps );
			Vector<File> reports = new Vector<File>();
			//Tests Regular execution
			if (isTest) {collectReportFiles( workingDir, "surefire-reports", beginRunTime - 2000,reports,0);}
			//IT - Test
			if (isItTest){collectReportFiles( workingDir, "failsafe-reports", beginRunTime - 2000,reports,0);}

			// Without any report from this run, the outcome is the Maven exit status alone: 2
			// stays failed and anything else becomes succeeded.
			if (reports.isEmpty()) {
				traceln((short) 3,"no surefire/failsafe report written by this run: result based on the Maven exit code");
				return new CReturnStatus(status==2? (short) 2:(short) 1, executionSteps);
			} else {
				return parseSureFireFailSafeReport(reports, status, executionSteps);
			}
		}
		else
		{
			// In this mode only a launch failure is detected here; test results come later from
			// the log file.
			status = runner.requestAction((short) 0, (short) -1, mavenTraceFile);
			if ( status==2 )
			{
				executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 2, "execution failed"));
				return new CReturnStatus((short) 2, executionSteps);
			}

			// Any return other than 1 within the timeout counts as an expired wait and fails the
			// test case.
			if ( CTimeoutListener.waitForFile(mavenTraceFile, timeout) != 1)
			{
				executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 2, "timeout of "+timeout+" seconds to execute the test case expired"));
				return new CReturnStatus((short) 2, executionSteps);
			}

			executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 1, "execution succeeded"));
			return parseConsoleFile( executionSteps );
		}
	}

	@Override
	public CReturnStatus postRun(int testId, String testPath, String testName)
	{
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		executionSteps.add( new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 1, "postRun: succeeded") );
		return new CReturnStatus((short) 1, executionSteps);
	}

	@Override
	public CReturnStatus terminate()
	{
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, executionSteps);
	}

	@Override
	public boolean canScanPhysicalTests()
	{
		return true;
	}

	@Override
	public Vector<CScannedTest> scanPhysicalTests()
	{
		Vector<CScannedTest> tests = new Vector<CScannedTest>();
		// An invalid root path yields an empty list rather than an error.
		File rootDir = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
		if ((rootDir==null) || !rootDir.exists() || !rootDir.isDirectory())
		{
			traceln((short) 1, "Test root path does not exist or is not a directory!");
			return tests;
		}

		// Collects as tests the folders under the root whose file names match pom.xml (\x2e is the
		// regex escape for the dot).
		recursivelyScanFolderForTests(tests, rootDir, "^.*$", "^pom\\x2exml$", true, "/", "");
		return tests;
	}


	/**
	 * Collects the surefire/failsafe XML reports produced under target/<reportsFolder>
	 * during this run. It looks in the given folder and recurses, up to
	 * 5 sub-levels, into the sub-folders that hold their own pom.xml.
	 * Result directories (target/) and hidden directories are ignored.
	 *
	 * @param dir parent folder to scan
	 * @param reportsFolder "surefire-reports" or "failsafe-reports"
	 * @param sinceMillis only the reports modified at or after this date are kept (so
	 *                    reports left over from a previous run are ignored)
	 * @param reports the Vector which will contain the collected report files
	 * @param depth current recursion depth
	 */
	private void collectReportFiles(File dir, String reportsFolder, long sinceMillis, Vector<File> reports, int depth)
	{
		// listFiles returns null when target/<reportsFolder> does not exist, which is the usual
		// case for folders without reports.
		File[] files = (new File(dir, "target/" + reportsFolder)).listFiles();
		if (files!=null)
		{
			for (File file : files)
			{
				// Only TEST-*.xml files are taken; other files in the reports folder are not
				// counted.
				if (file.isFile() && file.getName().startsWith("TEST-") && file.getName().endsWith(".xml") && (file.lastModified() >= sinceMillis))
				{
					reports.add(file);
				}
			}
		}

		// The top folder is depth 0, so module folders are searched at most five levels below it.
		if (depth >= 5)
			return;

		File[] dirList = dir.listFiles();
		if (dirList!=null)
		{
			for (File subDir : dirList)
			{
				// Only folders with their own pom.xml are entered, which limits the recursion to
				// Maven modules.
				if (subDir.isDirectory() && !subDir.getName().equals("target") && !subDir.getName().startsWith(".") && (new File(subDir, "pom.xml")).isFile())
				{
					collectReportFiles(subDir, reportsFolder, sinceMillis, reports, depth + 1);
				}
			}
		}
	}


	/**
	 * Parses the surefire/failsafe XML report files collected for this run and
	 * pushes one execution step per test case, then a global summary step.
	 *
	 * @param reports the surefire/failsafe XML report files
	 * @param executeResult result of the Maven execution (requestAction()): used to
	 *                      report that the tests passed but the build failed
	 * @param executionSteps execution steps to fill
	 * @return FAILED if a test failed or was in error, N/A if all the tests were
	 *         skipped, SUCCEEDED otherwise
	 */
	private CReturnStatus parseSureFireFailSafeReport(Vector<File> reports, short executeResult, Vector<CExecutionStep> executionSteps)
	{
		// Totals cover every report in the list. An unparsable report adds one error, so it fails
		// the result even if no testcase was read.
		int totalTests	= 0;
		int totalFailures	= 0;
		int totalErrors	= 0;
		int totalSkipped	= 0;
		for (File report : reports)
		{
			traceln((short) 3,"parsing report " + report.getAbsolutePath() + "...");
			Document xmlDoc = CXmlDocumentFactory.createXMLDoc(report);
			if (xmlDoc==null)
			{
				executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(),
																				(short) 2,
																				"unreadable report: " + report.getName() ));
				++totalErrors;
				continue;
			}
			NodeList testcaseNodeList = CXmlDocumentFactory.getNodeList(xmlDoc, "testcase");
			for (int i=0 ; i<testcaseNodeList.getLength() ; ++i)
			{
				Element testcaseNode = (Element)testcaseNodeList.item(i);
				// Example: classname "a.B", name "t" and time "0.01" give "a.B.t (0.01s)"; an
				// empty classname drops the "a.B." part.
				String testcaseDesc = (testcaseNode.getAttribute("classname").length()>0?testcaseNode.getAttribute("classname")+".":"") +
															testcaseNode.getAttribute("name")+
															" ("+testcaseNode.getAttribute("time")+"s)";
				++totalTests;

				//one of the children can be : <skipped/> <failure/> <error/> when the test did not pass
				Element problemNode = null;
				NodeList children = testcaseNode.getChildNodes();
				// The loop stops at the first failure, error or skipped child, so a testcase is
				// classified only by that first element.
				for (int j=0 ; (j<children.getLength()) && (problemNode==null) ; ++j)
				{
					Node child = children.item(j);
					if ( (child.getNodeType() == Node.ELEMENT_NODE) &&
								(child.getNodeName().equals("failure") || child.getNodeName().equals("error") || child.getNodeName().equals("skipped")) )
					{
						problemNode = (Element)child;
					}
				}
				if (problemNode==null)
					executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 1, "[b]"+testcaseDesc+"[/b]"));
				else
				{
					if (problemNode.getNodeName().equals("skipped"))
					{
						++totalSkipped;
						executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(),
																						(short) 8,
																						"[b]"+testcaseDesc+"[/b]: skipped " + problemNode.getAttribute("message") ));
					}
					else
					{
						if (problemNode.getNodeName().equals("failure"))
							++totalFailures;
						else
							++totalErrors;
						executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(),
																						(short) 2,
																						"[b]"+testcaseDesc+"[/b]: " +
																						problemNode.getNodeName() + " " + problemNode.getAttribute("type") + " " +problemNode.getAttribute("message") ));
					}
				}
			}
		}
		executionSteps.add(new CExecutionStep( CCalendarUtils.getCurrentTime(),
																		(short) 8,
																		"[b]Reports[/b]: Tests run: "+totalTests+", Failures: "+totalFailures+", Errors: "+totalErrors+", Skipped: "+totalSkipped ) );
		// The checks run in order. Any failure or error gives 2. Otherwise, if every test was
		// skipped the result is 0; this also happens with zero testcases, since 0 equals 0.
		// Otherwise the result is 1, even when Maven itself returned 2.
		if (totalFailures + totalErrors > 0)
			return new CReturnStatus((short) 2, executionSteps);
		if (totalTests == totalSkipped)
			return new CReturnStatus((short) 0, executionSteps);
		if (executeResult == 2)
			executionSteps.add( new CExecutionStep( CCalendarUtils.getCurrentTime(), (short) 8, "the Maven build failed but all the selected tests passed (see the attached log)" ) );
		return new CReturnStatus((short) 1, executionSteps);
	}


   /**
    * Attaches the console log to the test case, then turns recognised log lines into steps. The
    * result is 2 only when the log is missing, a line contains "BUILD FAILURE", or reading throws;
    * "expected:" lines add failed steps but do not change the returned status.
    */
   private CReturnStatus parseConsoleFile( Vector<CExecutionStep> executionSteps )
   {
		if (!mavenTraceFile.exists())
		{
			traceln((short) 1, "Result file not found!");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "run: result file not found!"));
			return new CReturnStatus((short) 2, executionSteps);
		}
		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "log file exists"));

		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "run: result file found"));

		// Add the console trace as trace of the test case
		addTestcaseMessageAttachment( mavenTraceFile );

		//Test result parsing
		//--------------------------------------------------------------------------
		String payload = "";

		FileInputStream  fstream = null;
		InputStreamReader reader = null;
		BufferedReader br = null;
		String line;
		//Default step status
		short default_step_status = (short) 1 ;
		try
		{
			fstream 		  = new FileInputStream(mavenTraceFile);
			reader 	 	  = new InputStreamReader(fstream);
			br 		  = new BufferedReader(reader);

			while ((line = br.readLine()) != null)
			{
				line = line.trim();

				// Every log line is echoed to standard output with a ">" prefix.
				System.out.println(">"+line);

				// The branches are exclusive and checked in this order, so a line containing both
				// "Tests run:" and "BUILD FAILURE" only produces the status 8 step.
				if ( line.indexOf("Tests run:") >=0 )
				{
					//Ex: Tests run: 3, Failures: 0, Errors: 0, Skipped: 0
					try
					{
						payload = line.substring(0,line.length());
					}
					catch (Exception e) {; }

					executionSteps.add( new CExecutionStep( CCalendarUtils.getCurrentTime(),
							(short) 8,
							payload));
				}
				else if (line.indexOf("BUILD FAILURE") >=0)
				{
					try
					{
						payload = line.substring(0,line.length());
					}
					catch (Exception e) {; }

					executionSteps.add( new CExecutionStep( CCalendarUtils.getCurrentTime(),
							(short) 2,
							payload));
					// Only this branch or an exception marks the whole test case as failed.
					default_step_status = (short) 2 ;
				}
				else if (line.indexOf("BUILD SUCCESS") >=0)
				{
					try
					{
						payload = line.substring(0,line.length());
					}
					catch (Exception e) {; }

					executionSteps.add( new CExecutionStep( CCalendarUtils.getCurrentTime(),
							(short) 1,
							payload));
				}
				else if (line.indexOf("expected:") >=0)
				{
					try
					{
						payload = line.substring(0,line.length());
					}
					catch (Exception e) {; }

					executionSteps.add( new CExecutionStep( CCalendarUtils.getCurrentTime(),
							(short) 2,
							payload));
				}
			}

			//Close the input stream
			br.close();
			fstream.close();

		}
		catch (Exception e)
		{
			traceln( (short) 1, "exception while parsing the result file: " + e );
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception while parsing the result file: "+e));
			default_step_status = (short) 2 ;
		}
		finally
		{
			if (fstream != null)
			{
				try
				{
					fstream.close();
				}
				catch (IOException e)
				{
					traceln( (short) 1, "exception while closing the result file: " + e );
				}
			}
		}

		// A log with none of the recognised lines still returns 1, so in asynchronous mode a
		// finished log alone counts as success.
		if (default_step_status == 2)
		{
			//end test as FAILED because of a failed step
			return new CReturnStatus((short) 2, executionSteps);
		}
		else
		{
			//end test as SUCCEEDED
			return new CReturnStatus((short) 1, executionSteps);
		}
   }

}
