/*
 * Works out test and testcase results from result files that already exist on disk, or that an
 * optional initialization script writes, instead of running tests itself. initialize reads three
 * configuration parameters, may run the script, and checks that the result path exists. For each
 * test, preRun clears a per-test map, run is called once per testcase and picks a parser by the
 * configured format, and postRun folds that test's testcase results into one test result. The
 * results go into three insertion-ordered maps, and terminate passes the two session-wide maps to
 * a post-processing script when post-processing is enabled. Each parser appends execution steps to
 * the caller's vector and returns them in a CReturnStatus with the result code.
 */
package com.zenrano.xlauncher.offline_generic;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CLauncherUtils;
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
import com.zenrano.xlauncher.CLauncherCommonParsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	
	//
	// constants
	//
	
	static final String TRACE_HEADER = "{off. generic  }  ";
	
	/**
	 * Accepted values of the "Result file format" parameter. run compares the parameter with each
	 * of them using equalsIgnoreCase, so "junit" picks the same branch as "JUnit". A value that
	 * matches none of them makes every testcase end with code 2 and an "Unknown result file
	 * format" step.
	 */
	static final String FORMAT_JUNIT         = "JUnit";
	static final String FORMAT_TESTNG        = "TestNg";
	static final String FORMAT_MOCKITO       = "Mockito";
	static final String FORMAT_EASYMOCK      = "EasyMock";
	/**
	 * The three GitLab variants find a testcase in different ways. alt.1 needs the XML testcase
	 * name to equal test[testcase]. alt.2 needs the name to end with [test_testcase]. alt.3 reads
	 * a JSON report and matches the classname and name fields.
	 */
	static final String FORMAT_GITLAB_ALT1   = "GitLab (alt.1)";
	static final String FORMAT_GITLAB_ALT2   = "GitLab (alt.2)";
	static final String FORMAT_GITLAB_ALT3   = "GitLab (alt.3 - json)";
	/**
	 * The tabular formats read a text file with one line per test or per testcase, split on
	 * non-word characters. The "result" variants hold a result word in the last column. The
	 * "error#" variants hold an integer error count there.
	 */
	static final String FORMAT_TABULAR_TEST_RESULT              = "Tabular (test-result)";
	static final String FORMAT_TABULAR_TEST_TESTCASE_RESULT     = "Tabular (test-testcase-result)";
	static final String FORMAT_TABULAR_TEST_ERRORCOUNT          = "Tabular (test-error#)";
	static final String FORMAT_TABULAR_TEST_TESTCASE_ERRORCOUNT = "Tabular (test-testcase-error#)";
	
	
	//
	// fields
	//
	
	private String scriptPath;
	/**
	 * Trimmed in initialize and turned into resultFile. For Mockito and EasyMock it must name a
	 * folder. For every other format it must name a regular file.
	 */
	private String resultFilePath;
	/**
	 * Picks the parser branch in run. It is read once in initialize and not changed afterwards.
	 */
	private String resultFileFormat;	
	/**
	 * Set in initialize before its existence check, which must pass for initialize to return 1.
	 * run uses it without building it again.
	 */
	private File   resultFile;
	
	/**
	 * postRun fills this with one aggregated result per test. It is kept for the whole session so
	 * terminate can hand it to post-processing.
	 */
	LinkedHashMap<Integer,Short> hashmapTestStatus;   // LinkedHashMap <testId     ,result>
	/**
	 * run writes to this for every testcase it parses or rejects for an unknown format. A later
	 * run with the same testcaseId overwrites the earlier entry, while keeping its original
	 * position in the insertion order.
	 */
	LinkedHashMap<Integer,Short> hashmapTestcaseStatus; // LinkedHashMap <testcaseId ,result>
	/**
	 * Holds only the testcases of the test that is between preRun and postRun. The constructor
	 * leaves it null and preRun replaces it with a fresh map, so run and postRun depend on preRun
	 * having been called for the current test.
	 */
	LinkedHashMap<Integer,Short> hashmapCurrentTestcaseStatus; 
	
	
	//
	// constructor
	//
	
	public CLauncherImpl() {
		 super( TRACE_HEADER );
		 // The two session-wide maps are created once here, unlike the per-test map that preRun
		 // creates again for each test.
		 hashmapTestStatus     = new LinkedHashMap<Integer,Short>();
		 hashmapTestcaseStatus = new LinkedHashMap<Integer,Short>();
	}
	
	
	//
	// methods
	//
	
	//-------------------------------------------------------------------------
	//          CLauncher overriden methods 
	//-------------------------------------------------------------------------
	public CReturnStatus initialize(int testResourceId, String sessionFolder, String context) {
		CExecutionStep    step;
		Vector<CExecutionStep> steps;
		File              scriptFile;
		String            scriptArguments;

		short             rc;
		
		// 
		// 1. initialization
		setSutDetails(testResourceId, sessionFolder, context);
		// Sets up a session in stages: record the resource details, read the configuration, run
		// the optional script, check the result path. Each failing stage returns code 2 with one
		// step that explains it. Success returns code 1 with no steps.
		steps  = new Vector<CExecutionStep>();
		traceln((short)3,"launcher executing in "+ CUtils.getCurrentLocation() +"...");
		printConfiguration();
		// Inherited from CLauncher. terminate later checks postProcessingEnabled, which is not
		// declared in this class.
		readPostProcessingParameters();
		
		// 
		// 2. context field => script arguments
		context = getContext();
		// context was reread through getContext after setSutDetails, so the value used here is the
		// one CLauncher now holds, not necessarily the raw argument.
		traceln((short)3,"context field: " + context);
		// Only the text between the script_arg tags is given to the script. A context without both
		// tags gives an empty argument string, and the script then runs with no arguments.
		scriptArguments = extractScriptArguments(context);
		traceln((short)3,"script args: " + scriptArguments);
		
		try {
			
			// 
			// 3. configuration parameters
			scriptPath      = getStringParamValue("General", "Script path (opt.)");
			// All three parameters come from the "General" category. If any one cannot be read,
			// CParamParsingException ends initialization before the script or result path is
			// looked at.
			resultFilePath  = getStringParamValue("General", "Result file path");
			resultFileFormat= getStringParamValue("General", "Result file format");
			
		} catch (CParamParsingException exc) {
			
			traceln((short)1,"parsing error during initialization");
			step = new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Exception during initialize: "+exc.getMessage() );
			steps.add(step);
			// Shows the user a dialog saying the configuration is outdated. The method then
			// returns code 2 with the exception message as its only step.
			CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters.<br/>This may happen when a launcher is updated and needs new or modified parameters.", "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)", 0);
			return new CReturnStatus( (short)2, steps );
		}

		// 	
		// 4. actions
		scriptPath = scriptPath.trim();
		// The trim above runs before the length and existence checks, so a path made only of
		// spaces counts as empty and the script is skipped without error.
		scriptFile = new File(scriptPath);
		if ((scriptPath.length() > 0) && scriptFile.exists() && scriptFile.isFile()) {
			// The command line is the quoted script path, one space, then the extracted arguments.
			// Example: script run.sh with context "<script_arg>-v fast</script_arg>" gives the
			// quoted path followed by " -v fast". The script's parent folder is passed to CRunner
			// as well.
			CRunner runner = new CRunner("Initialization script",CFileUtils.quoteFilePath(scriptPath) + " " + scriptArguments, scriptFile.getParentFile());
			rc = runner.requestAction((short)0, (short)-2);
			traceln((short)3,"result="+rc);
			// Only code 2 from requestAction stops initialization; the trace message links it to a
			// script exit code above zero. Any other value goes on to the result-path check.
			if (rc == 2) {
				traceln((short)3,"The script execution returned an error code > 0 which very likely indicates it failed to execute properly!");
				step = new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Failed to execute script");
				steps.add(step);
				return new CReturnStatus( (short)2, steps );
			} 
		}

		// 5. result file validation
		resultFilePath = resultFilePath.trim();		
		// The result path is checked only after the script has run, so a script that produces the
		// results can create the file or folder first.
		resultFile = new File( resultFilePath);
		// exists() accepts both files and folders here. run then applies the file-or-folder check
		// that its format needs.
		if (!resultFile.exists()) {
			traceln((short)3,"The result folder/file \"" + resultFilePath + "\" couldn't be found!");
			step = new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find a result folder/file");
			steps.add(step);
			return new CReturnStatus( (short)2, steps );
		}

		//
		// 6. results
		return new CReturnStatus( (short)1 );
		
	}
	
	
	/**
	 * Starts a test by giving it an empty per-testcase map. It reads no file and returns code 1
	 * with an empty step list.
	 */
	public CReturnStatus preRun(int testId, String additionalInfo, String context, Vector<CTestAttribute> testAttributes,String info2) {
		
		traceln((short)3,"preRun testId=" + testId + " testPath=" + additionalInfo + " [" + context + "]...");
		hashmapCurrentTestcaseStatus = new LinkedHashMap<Integer,Short>();

		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		return new CReturnStatus((short)1,steps);
	}
	
	public CReturnStatus postRun(int testId, String additionalInfo, String context) {
		
		traceln((short)3,"postRun testId=" + testId + " testPath=" + additionalInfo + ":" + context + "...");

		// Combines the results that run recorded for this test's testcases, in insertion order,
		// using CLauncherUtils.testcasesResultsToTestResult, and stores the combined value under
		// testId. A testcase whose run returned early because the result file or folder was
		// missing was never recorded, so it plays no part here.
		hashmapTestStatus.put(testId,CLauncherUtils.testcasesResultsToTestResult(hashmapCurrentTestcaseStatus.values().iterator(),true));
		
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)1, "postRun: succeeded" ));
		return new CReturnStatus((short)1,steps);
	}
	
	/**
	 * Resolves one testcase. The configured format picks a branch. That branch checks the result
	 * path, calls the matching parser, records the parser's result under testcaseId in both the
	 * per-test map and the session map, and returns the parser's status unchanged. The early
	 * returns for a missing file or folder record nothing.
	 */
	public CReturnStatus run(int testId, String additionalInfo, String context,int testcaseId,int testcaseIndex, String testcaseLabel, Vector<CTestcaseParam> testcaseParams,String info2) {
		
		traceln((short)3,"run testId=" + testId+" testPath="+additionalInfo+"/"+context+" testcaseIndex="+testcaseIndex+" testcaseName="+testcaseLabel+" additionalInfo="+info2);
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		CReturnStatus returnStatus = null;
		
		// The JUnit case calls the shared CLauncherCommonParsers.parseJUnitXmlFile with
		// testcaseLabel as the testcase to find and null as its second argument.
		if (resultFileFormat.equalsIgnoreCase(FORMAT_JUNIT)) {
			//
			// analysis of the JUnit result file
			//
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the JUnit result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			returnStatus = CLauncherCommonParsers.parseJUnitXmlFile(resultFile, null, testcaseLabel, steps); 
			// The per-test map feeds postRun for this test. The session map feeds terminate.
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
						
		} else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_TESTNG)) {
			//
			// analysis of the TestNg result file
			//
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the TestNg result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// context selects the TestNG test element by name, and testcaseLabel selects the
			// test-method inside it.
			returnStatus = parseTestNgResultFile(resultFile,steps,context,testcaseLabel); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
						
		} else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_MOCKITO) || 
		    resultFileFormat.equalsIgnoreCase(FORMAT_EASYMOCK)   ) {
			//
			// analysis of the Mockito/EasyMock result folder/file
			//
			
			System.err.println("- - - - MOCKITO: folder="+resultFile);
			// For Mockito and EasyMock the configured path is a folder that holds one report file
			// per test, and the test's context names the file.
			if (!resultFile.isDirectory()) {
				traceln((short)3,"The result folder \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the Mockito/EasyMock result folder: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// Example: a context of LoginTest makes the code look for TEST-LoginTest.xml directly
			// inside the result folder.
			File mockitoEasyMockResultFile = new File(resultFile,"TEST-" + context+ ".xml");
			System.err.println("- - - - MOCKITO: result file ="+mockitoEasyMockResultFile);
			if (!mockitoEasyMockResultFile.exists() || !mockitoEasyMockResultFile.isFile()) {
				traceln((short)3,"The result file \"" + mockitoEasyMockResultFile + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the Mockito/EasyMock result file: " + mockitoEasyMockResultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// context is also passed as the suite name to match inside that file, with
			// testcaseLabel as the testcase name.
			returnStatus = parseMockitoEasyMockResultFile(mockitoEasyMockResultFile,steps,context,testcaseLabel); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
						
		} else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_GITLAB_ALT1)) {
			//
			// analysis of the GitLab result file
			//
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the GitLab (alt.1) result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// context is the test name and testcaseLabel the testcase. The parser joins them as
			// context[testcaseLabel] to find the testcase element.
			returnStatus = parseGitLabAlt1ResultFile(resultFile,steps,context,testcaseLabel); 

			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
			
		} else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_GITLAB_ALT2)) {
			//
			// analysis of the GitLab result file
			//
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the GitLab (alt.2) result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// Here the parser looks for a testcase name ending with [context_testcaseLabel].
			returnStatus = parseGitLabAlt2ResultFile(resultFile,steps,context,testcaseLabel); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
			
		} else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_GITLAB_ALT3)) {
			//
			// analysis of the GitLab result file
			//
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the GitLab (alt.3 - json) result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// Only this format uses additionalInfo. It is placed in front of context, with a dot
			// between them, to form the JSON classname to match.
			returnStatus = parseGitLabAlt3ResultFile(resultFile,steps,additionalInfo,context,testcaseLabel); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
			
		} 
		else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_TABULAR_TEST_RESULT)) {
			//
			// analysis of the tabular result file
			//
			
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the TestNg result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// This is a test-level format: only context is matched, so every testcase of the test
			// gets the result from the same line.
			returnStatus = parseTabularTestResultResultFile(resultFile,steps,context); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
			
		} 
		else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_TABULAR_TEST_TESTCASE_RESULT)) {
			//
			// analysis of the tabular result file
			//
			
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the TestNg result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// Both context and testcaseLabel must match the first two columns of a line.
			returnStatus = parseTabularTestTestcaseResultResultFile(resultFile,steps,context,testcaseLabel); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
			
		} 
		else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_TABULAR_TEST_ERRORCOUNT)) {
			//
			// analysis of the tabular result file
			//
			
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the TestNg result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// Works like the test-level result format, but the second column is an error count.
			// Every testcase of the test gets the same outcome.
			returnStatus = parseTabularTestErrorCountResultFile(resultFile,steps,context); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
			
		} 
		else
		if (resultFileFormat.equalsIgnoreCase(FORMAT_TABULAR_TEST_TESTCASE_ERRORCOUNT)) {
			//
			// analysis of the tabular result file
			//
			
			if (!resultFile.isFile()) {
				traceln((short)3,"The result file \"" + resultFilePath + "\" couldn't be found!");
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the TestNg result file: " + resultFile));
				
				return new CReturnStatus( (short)2, steps );
			}

			// Lines need three columns: test, testcase and error count.
			returnStatus = parseTabularTestTestcaseErrorCountResultFile(resultFile,steps,context,testcaseLabel); 
			hashmapCurrentTestcaseStatus.put(testcaseId,returnStatus.getResult());
			hashmapTestcaseStatus.put(testcaseId,returnStatus.getResult());
			return returnStatus;
			
		} 
		//	
		// unsupported result file format
		else{
				// An unknown format is the only case with no parser that is still recorded in both
				// maps, with code 2, so postRun and terminate see it.
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Unknown result file format"));
				hashmapCurrentTestcaseStatus.put(testcaseId,(short)2);
				hashmapTestcaseStatus.put(testcaseId,(short)2);
				return new CReturnStatus((short)2,steps);
		}		
	}
	
	public CReturnStatus terminate() {
		
		// Ends the session. When the inherited flag is set, the two session maps go to
		// downloadAndRunPostProcessingScript from CLauncher, along with a new empty map and two
		// empty strings. The method returns code 1 whether or not post-processing ran.
		if( postProcessingEnabled ) {
			traceln((short)3,"post-processing required");
			// These null guards make sure the post-processing call always gets maps, even if they
			// are empty.
			if( hashmapTestStatus==null) hashmapTestStatus = new LinkedHashMap<Integer,Short>();
			if(    hashmapTestcaseStatus==null) hashmapTestcaseStatus = new LinkedHashMap<Integer,Short>();
			downloadAndRunPostProcessingScript(hashmapTestStatus,hashmapTestcaseStatus,new LinkedHashMap<>(),"","");
		} else {
			traceln((short)3,"no post-processing required");
		}

		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)1, "Terminate"));

		return new CReturnStatus((short)1,steps);
		
	}
	
	/**
	 * This launcher does not discover tests on disk, and scanPhysicalTests matches that by
	 * returning an empty vector.
	 */
	public boolean canScanPhysicalTests() {
		
		return false;
	}
	
	public Vector<CScannedTest> scanPhysicalTests() {
		
		return new Vector<CScannedTest>();
	}
	

	
	//-------------------------------------------------------------------------
	//          file analysis methods
	//-------------------------------------------------------------------------
	
	private String extractScriptArguments(String context) {
		// context field format:  <script_arg>...</script_arg>

		String args = "";
		// Returns the text between the first <script_arg> and the first </script_arg>, keeping the
		// spaces inside the tags. If either tag is missing the result is empty. Example: "x
		// <script_arg>-v a</script_arg> y" gives "-v a".
		int pos1 = context.indexOf("<script_arg>");
		int pos2 = context.indexOf("</script_arg>");
		if (pos1>=0 && pos2>=0) {
			args = context.substring(pos1 + "<script_arg>".length(), pos2);
		}
		
		return args ;
	}
	
	// builds an XPath string literal, also when the value contains quotes
	private static String xpathLiteral(String value) {
		// A value with no single quote is wrapped in single quotes. A value with a single quote
		// but no double quote is wrapped in double quotes; for example, O'Brien gives "O'Brien".
		if (value == null || value.indexOf('\'') < 0) return "'" + value + "'";
		if (value.indexOf('"') < 0) return "\"" + value + "\"";
		// When both kinds of quote appear, each single quote is moved into its own double-quoted
		// piece, and the pieces are joined with concat. Example: a'b"c gives
		// concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	/**
	 * Finds a TestNG test-method by test name and method name, and maps its status attribute to a
	 * result code. PASS gives 1. FAIL gives 2 and adds the exception class and message to the
	 * step. SKIP gives 0. Any other status gives 2. Each step takes its time from the method's
	 * started-at attribute.
	 */
	private CReturnStatus parseTestNgResultFile(File resultFile,Vector<CExecutionStep> steps,String instanceType,String instanceJid) {
		Node          rootNode,currentNode;
		String        status,startedAt,name;
		String        durationMs,exceptionClass,exceptionMessage;
		short         rc;
		
        // The first child of the parsed document is used as the context node. The XPath below
        // starts with //, so it searches the whole document anyway.
        rootNode = CXmlDocumentFactory.createXMLDoc(resultFile).getFirstChild(); 
						
        if( rootNode==null) {
			traceln((short)1,"Invalid result file!");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: invalid result file!" ) );
			return new CReturnStatus((short)2,steps);
        }

        // retrieve the Node matching the path
        currentNode = CXmlDocumentFactory.getNodeFromXPath(rootNode,"//test[@name=" + xpathLiteral(instanceType)+"]/*/test-method[@name=" + xpathLiteral(instanceJid) + "]");
        if (currentNode == null) {
        	steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Couldn't find the testcase in the result file"));
			return new CReturnStatus((short)2, steps);
        }
        
        // retrieve the testcase status
        status         = currentNode.getAttributes().getNamedItem("status"     ).getNodeValue();
        // Like status above, these attributes are read without a null check, so the matched
        // test-method must carry started-at, name and duration-ms.
        startedAt      = currentNode.getAttributes().getNamedItem("started-at" ).getNodeValue();
        name           = currentNode.getAttributes().getNamedItem("name"       ).getNodeValue();
        durationMs     = currentNode.getAttributes().getNamedItem("duration-ms").getNodeValue();
        
        // retrieve the exception information (if any)
        exceptionClass   = CXmlDocumentFactory.getNodeStringValueFromXPath(currentNode,"exception/@class");
        // The exception part is optional. exceptionClass and exceptionMessage appear only in the
        // FAIL step.
        exceptionMessage = CXmlDocumentFactory.getNodeTextOrCDataContent(CXmlDocumentFactory.getNodeFromXPath(currentNode,"exception/message"));
       
        // The comparison is case-sensitive, so "pass" falls through to the last branch and gives
        // 2.
        if (status.equals("PASS")) {
        	steps.add(new CExecutionStep(startedAt, (short)8,"[" + status + "] " + name + " (" + durationMs + "ms)"));
        	rc = 1;
        } else
        if (status.equals("FAIL")) {
        	steps.add(new CExecutionStep(startedAt, (short)8,"[" + status + "] " + name + ": " + exceptionClass + "\n" + exceptionMessage + "\n(" + durationMs + "ms)"));
        	rc = 2;
        } else
        if (status.equals("SKIP")) {
        	steps.add(new CExecutionStep(startedAt, (short)8,"[" + status + "] " + name + " (" + durationMs + "ms)"));
        	// SKIP gives 0 here. The XML and JSON parsers further down give 4 for skipped
        	// testcases.
        	rc = 0;
        } else {
        	steps.add(new CExecutionStep(startedAt, (short)8,"[" + status + "] " + name + " (" + durationMs + "ms)"));
        	rc = 2;
        }
        
        return new CReturnStatus(rc,steps);		
	}
	
	/**
	 * Test-level tabular parser. It reads lines of the form "<test> <result>" and returns the
	 * result from the first line whose first token equals instanceType, converted by
	 * CUtils.resultUserStringToShort.
	 */
	private CReturnStatus parseTabularTestResultResultFile(File resultFile,Vector<CExecutionStep> steps,String instanceType) {
		String        str="";
		short         resultTest = -1;
		boolean resultFound          = false;
		try{
			//  file of the form (one line per test):
			//   <test> <result>
			
			FileInputStream inputFile    = new FileInputStream(resultFile);
			BufferedReader infile        = new BufferedReader(new InputStreamReader(inputFile));
					
			while((str = infile.readLine()) != null){
				String [] tab;
				str=str.trim();
				System.out.println( ">"+str);
				// Splitting on \W+ treats any run of non-word characters as one separator, so
				// tabs, commas or semicolons work as well as spaces. Example: "Smoke ; passed"
				// gives [Smoke, passed]. A test name with a dot or hyphen splits into extra
				// tokens, so that line no longer has exactly two tokens and never matches.
				tab = str.split("\\W+");
				if ( tab.length==2 ){ 
					if( tab[0].equals(instanceType)){
						resultTest = CUtils.resultUserStringToShort(tab[1]);
						resultFound = true;
						// The first matching line wins, and later lines for the same test are not
						// read.
						break;
					}	
				}
			}
						
			infile.close();
			inputFile.close();
		}catch(Exception e) {
			traceln((short)1,"exception while parsing the result file: " + e);
		    steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2,"Exception while parsing the result file: "+e));
		    // An I/O failure leaves resultFound false unless a match was already made, so the
		    // method then ends in the "No valid status found" branch below with code 2.
		    resultTest = 2;
		}
		// Without a matching line the result is 2, whatever resultTest holds.
		if ( !resultFound ) {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "No valid status found"));
			return new CReturnStatus( (short)2, steps );
		}
		
		return new CReturnStatus(resultTest,steps);		
	}
	
	/**
	 * Testcase-level tabular parser. It reads lines of the form "<test> <testcase> <result>", and
	 * the first two tokens must equal instanceType and instanceJid. Example: "Smoke login failed"
	 * matches test Smoke and testcase login, and "failed" is converted to the result.
	 */
	private CReturnStatus parseTabularTestTestcaseResultResultFile(File resultFile,Vector<CExecutionStep> steps,String instanceType,String instanceJid) {
		String        str="";
		short         resultTest = -1;
		boolean resultFound          = false;
		try{
			//  file of the form (one line per testcase):
			//   <test> <testcase> <result>
			
			FileInputStream inputFile    = new FileInputStream(resultFile);
			BufferedReader infile        = new BufferedReader(new InputStreamReader(inputFile));
					
			while((str = infile.readLine()) != null){
				String [] tab;
				str=str.trim();
				System.out.println( ">"+str);
				tab = str.split("\\W+");
				// Lines with fewer or more than three tokens are skipped, including blank lines
				// and headers with extra words.
				if( tab.length==3){ 
					if( tab[0].equals(instanceType) && tab[1].equals(instanceJid)) {
						resultTest = CUtils.resultUserStringToShort(tab[2]);
						resultFound = true;
						break;
					}	
				}
			}
						
			infile.close();
			inputFile.close();
		}catch(Exception e) {
			traceln((short)1,"exception while parsing the result file: " + e);
		    steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2,"Exception while parsing the result file: "+e));
		    resultTest = 2;
		}
		if ( !resultFound ) {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "No valid status found"));
			return new CReturnStatus( (short)2, steps );
		}
		
		return new CReturnStatus(resultTest,steps);		
	}
	
	/**
	 * Reads lines of the form "<test> <error count>". A count of zero gives 1 and any other
	 * integer gives 2. Example: "Smoke 0" gives 1 and "Smoke 3" gives 2.
	 */
	private CReturnStatus parseTabularTestErrorCountResultFile(File resultFile,Vector<CExecutionStep> steps,String instanceType) {
		String        str="";
		int           resultTest = -1;
		boolean resultFound          = false;
		try{
			//  file of the form (one line per test):
			//   <test> <error count>
			
			FileInputStream inputFile    = new FileInputStream(resultFile);
			BufferedReader infile        = new BufferedReader(new InputStreamReader(inputFile));
					
			while((str = infile.readLine()) != null){
				String [] tab;
				str=str.trim();
				System.out.println( ">"+str);
				tab = str.split("\\W+");
				if ( tab.length==2 ){ 
					if( tab[0].equals(instanceType) ){
						String strErrorCount = tab[1];
						try{
							// A count that is not an integer adds "No valid error count" but
							// leaves resultFound false. The method then also adds "No valid status
							// found" and returns 2. Either way the loop stops at this line.
							int nbError = Integer.parseInt(strErrorCount);
							if ( nbError==0 ) {
								resultTest = 1;
							}else {
								resultTest = 2;
							}	
							resultFound = true;
						}catch( Exception e ){
							steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "No valid error count"));
							resultTest = 2;
						}	
						break;
					}	
				}
			}
						
			infile.close();
			inputFile.close();
		}catch(Exception e) {
			traceln((short)1,"exception while parsing the result file: " + e);
		    steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2,"Exception while parsing the result file: "+e));
		    resultTest = 2;
		}
		if ( !resultFound ) {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "No valid status found"));
			return new CReturnStatus( (short)2, steps );
		}
		
		// resultTest is an int here and is narrowed to short. Only 1 or 2 can reach this line.
		return new CReturnStatus((short)resultTest,steps);		
	}
	
	/**
	 * Same as the test-level error-count parser, but each line has three tokens and both test and
	 * testcase must match. Example: "Smoke login 0" gives 1 for testcase login.
	 */
	private CReturnStatus parseTabularTestTestcaseErrorCountResultFile(File resultFile,Vector<CExecutionStep> steps,String instanceType,String instanceJid) {
		String        str="";
		int           resultTest = -1;
		boolean resultFound          = false;
		try{
			//  file of the form (one line per testcase):
			//   <test> <testcase> <error count>
			
			FileInputStream inputFile    = new FileInputStream(resultFile);
			BufferedReader infile        = new BufferedReader(new InputStreamReader(inputFile));
					
			while((str = infile.readLine()) != null){
				String [] tab;
				str=str.trim();
				System.out.println( ">"+str);
				tab = str.split("\\W+");
				// A line where the test matches but the testcase does not is passed over, and the
				// search goes on to later lines.
				if( tab.length==3){ 
					if( tab[0].equals(instanceType) && tab[1].equals(instanceJid)){
						String strErrorCount = tab[2];
						try{
							int nbError = Integer.parseInt(strErrorCount);
							if ( nbError==0 ) {
								resultTest = 1;
							}else {
								resultTest = 2;
							}	
							resultFound = true;
						}catch( Exception e ){
							steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "No valid error count"));
							resultTest = 2;
						}	
						break;
					}	
				}
			}
						
			infile.close();
			inputFile.close();
		}catch(Exception e) {
			traceln((short)1,"exception while parsing the result file: " + e);
		    steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2,"Exception while parsing the result file: "+e));
		    resultTest = 2;
		}
		if ( !resultFound ) {
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "No valid status found"));
			return new CReturnStatus( (short)2, steps );
		}
		
		return new CReturnStatus((short)resultTest,steps);		
	}

	/**
	 * Reads one suite report and finds a testcase by suite name and testcase name. The result
	 * starts at 1. It becomes 2 when a failure or error child exists, and 4 when a skipped child
	 * exists. Each part found adds steps with its message attribute and its text.
	 */
	private CReturnStatus parseMockitoEasyMockResultFile(File resultFile,Vector<CExecutionStep> steps,String instanceType,String instanceJid)  {
		Node          root,testcaseNode,currentNode;
		String        timestamp;
		String        testcasePath;
		short         rc;
		int           nbTestcases,nbError,nbSkipped,nbFailure;
		
        // An unreadable or empty document gives a null root, which ends the method with code 2
        // before any XPath is run.
        root = CXmlDocumentFactory.createXMLDoc(resultFile).getFirstChild(); 
						
        if (root==null) {
			traceln((short)1,"Invalid result file!");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: invalid result file!" ) );
			return new CReturnStatus((short)2,steps);
        }

        // result stats
        nbTestcases = CXmlDocumentFactory.getNodeIntegerValueFromXPath(root,"/testsuite/@tests");
        nbError     = CXmlDocumentFactory.getNodeIntegerValueFromXPath(root,"/testsuite/@errors");
        nbSkipped   = CXmlDocumentFactory.getNodeIntegerValueFromXPath(root,"/testsuite/@skipped");
        nbFailure   = CXmlDocumentFactory.getNodeIntegerValueFromXPath(root,"/testsuite/@failures");
        timestamp   = CXmlDocumentFactory.getNodeStringValueFromXPath (root,"/testsuite/@timestamp");
        System.err.println("- nbTestcases = "+nbTestcases);
        System.err.println("- nbError     = "+nbError);
        System.err.println("- nbSkipped   = "+nbSkipped);
        System.err.println("- nbFailure   = "+nbFailure);
        System.err.println("- timestamp   = "+timestamp);
        // The checks run in the order error, failure, skipped. With 1 error and 2 failures, only
        // the error message is added.
        if (nbError>0) {
        	steps.add( new CExecutionStep((short)8,"at least one testcase in this test reported with an error"));
        } else
        if (nbFailure>0) {
        	steps.add( new CExecutionStep((short)8,"at least one testcase in this test reported as failed"));
        } else
        if (nbSkipped>0) {
        	steps.add( new CExecutionStep((short)8,"at least one testcase in this test reported as skipped"));
        } else {
        	steps.add( new CExecutionStep((short)8,"All testcases reported as succeeded"));
        }
        
        // retrieve the Node matching the path
        testcasePath = "/testsuite[@name=" + xpathLiteral(instanceType) + "]/testcase[@name=" + xpathLiteral(instanceJid) + "]";
        // Example: context LoginTest and label valid give
        // /testsuite[@name='LoginTest']/testcase[@name='valid'], which only matches when the suite
        // element is the document root.
        testcaseNode = CXmlDocumentFactory.getNodeFromXPath(root,testcasePath);
        if (testcaseNode == null) {
        	steps.add(new CExecutionStep(timestamp, (short)2, "Couldn't find the test or the testcase in the result file"));
			return new CReturnStatus((short)2, steps);
        }

        //	
        // retrieve the failure part (if any)
        //
        rc = 1;
        // The failure and error lookups start again from the root with the full testcase path,
        // which reaches the same children as a lookup relative to testcaseNode.
        currentNode = CXmlDocumentFactory.getNodeFromXPath(root,testcasePath + "/failure");
        if( currentNode!=null) {
        	String message;
        	
        	rc = 2;
        	// The message attribute may be missing. The empty catch skips just that step, and the
        	// text step below is still tried.
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase failed: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase failed: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //	
        // retrieve the error part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(root,testcasePath + "/error");
        if( currentNode!=null) {
        	String message;
        	
        	rc = 2;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase errored: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {    
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase errored: output="+message ));
        	}
        	catch(Exception exc) {
        	}
        }
        
        //
        // retrieve the skipped part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"skipped");
        // The skipped check runs after the failure and error checks, so a testcase with a failure
        // and a skipped child ends with 4.
        if( currentNode!=null) {
        	String message;
        	
        	rc = 4;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)4, "Testcase skipped: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)4, "Testcase skipped: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //	
        // retrieve the 'system-out' part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(root,testcasePath + "/system-out");
        if( currentNode!=null) {
        	String message;
        	
        	try {     
        		// system-out adds an informational step but does not change rc.
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)8, "System output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        return new CReturnStatus(rc,steps);
        		
     }
	
    /**
     * Finds, among /testsuites/testsuite/testcase elements, the one whose name is exactly
     * test[testcase], and adds its time as a step. rc is worked out as in the Mockito parser: 1 by
     * default, 2 for a failure or error, 4 for skipped, with skipped checked last.
     */
    private CReturnStatus parseGitLabAlt1ResultFile(File resultFile,Vector<CExecutionStep> steps,String testName,String testcase) {
		Node          firstChild, testcaseNode, currentNode;
		String        executionTime;
		String        timestamp;
		short         rc;
		int           nbTestcases,nbError,nbSkipped,nbFailure;

        // The file is read into a string and any byte-order mark is removed before parsing, so a
        // leading BOM does not reach the XML parser.
        firstChild = CXmlDocumentFactory.createXMLDoc(CXmlDocumentFactory.removeBOMIfAnyFromXmlContent(CFileUtils.FileToString(resultFile))).getFirstChild(); 
						
        if( firstChild==null) {
			traceln((short)1,"Invalid result file!");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: invalid result file!" ) );
			return new CReturnStatus((short)2,steps);
        }

        // get the stats (just for log purposes)
        nbTestcases = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@tests");
        // These counts are only printed. rc comes from the testcase's own child elements below.
        nbFailure   = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@failures");
        nbError     = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@errors");
        nbSkipped   = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@skipped");
        timestamp   = CXmlDocumentFactory.getNodeStringValueFromXPath (firstChild,"/testsuites/testsuite/@timestamp");
        System.err.println("- nbTestcases = "+nbTestcases);
        System.err.println("- nbError     = "+nbError);
        System.err.println("- nbSkipped   = "+nbSkipped);
        System.err.println("- nbFailure   = "+nbFailure);
        System.err.println("- timestamp   = "+timestamp);
        
        // find the 'testcase' node which name is <testName>[<testcase>]
        NodeList testcases;
        
        testcaseNode=null;
        testcases = CXmlDocumentFactory.getNodeObjListFromXPath(firstChild,"/testsuites/testsuite/testcase");
        for(int i=0;i< testcases.getLength();i++) {
        	Node candidate = testcases.item(i);
        	// Example: testName Smoke and testcase login match only a testcase named exactly
        	// Smoke[login]. Every candidate must carry a name attribute, because it is read
        	// without a null check. The first match in document order is used.
        	if( candidate.getAttributes().getNamedItem("name").getNodeValue().equals(testName+"["+testcase+"]")) {
        		testcaseNode = candidate;
            	System.out.println("found "+testcase);
            	break;
        	}
        }
        if (testcaseNode == null) {
        	System.err.println("did not find "+testcase);
        	steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: couldn't find this testcase ["+testName+"_"+testcase+"] in the XML") );
			return new CReturnStatus((short)2,steps);
        }

        //	
        // retrieve the 'time' part (if any)
        //
        executionTime = CXmlDocumentFactory.getNodeStringValueFromXPath(testcaseNode,"@time");
        // time is optional, and whatever is returned for a missing attribute is logged and added
        // to the step as is.
        System.out.println("executionTime "+executionTime);
        steps.add( new CExecutionStep(timestamp, (short)8, "execution time: "+executionTime));

        //	
        // retrieve the failure part (if any)
        //
        rc = 1;
        // From here on the lookups are relative to testcaseNode, so failure, error, skipped and
        // system-out must be direct children of the matched testcase.
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"failure");
        if( currentNode!=null) {
        	String message;
        	
        	rc = 2;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase failed: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase failed: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //	
        // retrieve the error part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"error");
        if( currentNode!=null) {
        	String message;
        	
        	rc = 2;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase errored: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase errored: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //
        // retrieve the skipped part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"skipped");
        // Checked last among the result parts, so its 4 replaces a 2 set by a failure or error
        // above.
        if( currentNode!=null) {
        	String message;
        	
        	rc = 4;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)4, "Testcase skipped: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)4, "Testcase skipped: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //	
        // retrieve the 'system-out' part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"system-out");
        if( currentNode!=null) {
        	String message;
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)8, "System output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        return new CReturnStatus(rc,steps);
        		
	}
    
	
	/**
	 * Same as the alt.1 parser except for how the testcase is found: its name must end with
	 * [testName_testcase]. Example: "suite run [Smoke_login]" matches testName Smoke and testcase
	 * login, and any text may come before the bracket.
	 */
	private CReturnStatus parseGitLabAlt2ResultFile(File resultFile,Vector<CExecutionStep> steps,String testName,String testcase) {
		Node          firstChild, testcaseNode, currentNode;
		String        executionTime;
		String        timestamp;
		short         rc;
		int           nbTestcases,nbError,nbSkipped,nbFailure;

        // As in alt.1, the file content goes through BOM removal before it is parsed from a
        // string.
        firstChild = CXmlDocumentFactory.createXMLDoc(CXmlDocumentFactory.removeBOMIfAnyFromXmlContent(CFileUtils.FileToString(resultFile))).getFirstChild(); 
						
        if (firstChild==null) {
			traceln((short)1,"Invalid result file!");
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: invalid result file!" ) );
			return new CReturnStatus((short)2,steps);
        }

        // get the stats (just for log purposes)
        nbTestcases = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@tests");
        nbFailure   = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@failures");
        nbError     = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@errors");
        nbSkipped   = CXmlDocumentFactory.getNodeIntegerValueFromXPath(firstChild,"/testsuites/testsuite/@skipped");
        timestamp   = CXmlDocumentFactory.getNodeStringValueFromXPath (firstChild,"/testsuites/testsuite/@timestamp");
        System.err.println("- nbTestcases = "+nbTestcases);
        System.err.println("- nbError     = "+nbError);
        System.err.println("- nbSkipped   = "+nbSkipped);
        System.err.println("- nbFailure   = "+nbFailure);
        System.err.println("- timestamp   = "+timestamp);
        
        // find the 'testcase' node which name ends with [<testName>_<testcase>]
        NodeList testcases;
        
        testcaseNode=null;
        testcases = CXmlDocumentFactory.getNodeObjListFromXPath(firstChild,"/testsuites/testsuite/testcase");
        for(int i=0;i< testcases.getLength();i++) {
        	Node candidate = testcases.item(i);
        	// Because endsWith allows any prefix, two testcases sharing the same bracketed suffix
        	// would both qualify, and the first in document order is used.
        	if( candidate.getAttributes().getNamedItem("name").getNodeValue().endsWith("["+testName+"_"+testcase+"]")) {
        		testcaseNode = candidate;
            	System.out.println("found "+testcase);
            	break;
        	}
        }
        if (testcaseNode == null) {
        	System.err.println("did not find "+testcase);
        	steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: couldn't find this testcase ["+testName+"_"+testcase+"] in the XML") );
			return new CReturnStatus((short)2,steps);
        }

        //	
        // retrieve the 'time' part (if any)
        //
        executionTime = CXmlDocumentFactory.getNodeStringValueFromXPath(testcaseNode,"@time");
        System.out.println("executionTime "+executionTime);
        steps.add( new CExecutionStep(timestamp, (short)8, "execution time: "+executionTime));

        //	
        // retrieve the failure part (if any)
        //
        rc = 1;
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"failure");
        if( currentNode!=null) {
        	String message;
        	
        	rc = 2;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase failed: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase failed: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //	
        // retrieve the error part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"error");
        if( currentNode!=null) {
        	String message;
        	
        	rc = 2;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase errored: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)2, "Testcase errored: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //
        // retrieve the skipped part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"skipped");
        if( currentNode!=null) {
        	String message;
        	
        	rc = 4;
        	try {
        		message = currentNode.getAttributes().getNamedItem("message").getNodeValue();
            	steps.add(new CExecutionStep(timestamp, (short)4, "Testcase skipped: message="+message ));
        	}
        	catch(Exception exc) {
        	}
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)4, "Testcase skipped: output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        //	
        // retrieve the 'system-out' part (if any)
        //
        currentNode = CXmlDocumentFactory.getNodeFromXPath(testcaseNode,"system-out");
        if( currentNode!=null) {
        	String message;
        	
        	try {     
        		message = CXmlDocumentFactory.getNodeTextOrCDataContent(currentNode);
            	steps.add(new CExecutionStep(timestamp, (short)8, "System output="+message ));
            	
        	}
        	catch(Exception exc) {
        	}
        }
        
        return new CReturnStatus(rc,steps);
        		
	}
	
	/**
	 * Reads a JSON report with a test_suites array, each suite holding a test_cases array. It
	 * returns the status of the first test case whose classname equals testPath.testName and whose
	 * name equals testcase. Example: testPath pkg.sub, testName LoginTest and testcase valid match
	 * classname "pkg.sub.LoginTest" with name "valid".
	 */
	private CReturnStatus parseGitLabAlt3ResultFile(File resultFile,Vector<CExecutionStep> steps,String testPath,String testName,String testcase) {
		File    file = resultFile;
		JSONArray   array;
		JSONObject  jsonObj;
		int         i,j;
		double    executionTime;
		
		System.out.println("--------------------------------");
        // org.json getters throw JSONException when a key is missing or has the wrong type.
        // test_suites, test_cases, classname, name, status and execution_time are read this way
        // without a catch, so such an exception leaves run.
        jsonObj  = new JSONObject(CFileUtils.FileToString(file));
        array    = jsonObj.getJSONArray("test_suites");
        for(i=0;i<array.length();i++) {
        	JSONArray   array2 = ((JSONObject)array.get(i)).getJSONArray("test_cases");
        	for(j=0;j<array2.length();j++) {
        		JSONObject jsonParamsObj = (JSONObject)array2.get(j);
        		String name_ = jsonParamsObj.getString("classname");
        		String name  = jsonParamsObj.getString("name");
        	
        		// Both fields are matched exactly and case-sensitively, and the first match
        		// returns straight away without looking at later suites.
        		if( name_.equals(testPath+"."+testName) && name.equals(testcase) ) {
        			System.out.println("testcase found: "+testcase);
        			String status = jsonParamsObj.getString       ("status");
        			System.out.println("  - status "+status);
        			executionTime = jsonParamsObj.getDouble ("execution_time");
        			System.out.println("  - executionTime "+executionTime);
        			steps.add(new CExecutionStep((short)8, "execution time: "+executionTime));
        			
        			boolean certain = true;
        			int retCode;
        			String out;
        			// Status words are compared ignoring case. failed and errored give 2, skipped
        			// gives 4, and any other value, such as success, gives 1.
        			if(status.equalsIgnoreCase("failed")) {
        				System.out.println("  ==> failed = RESULT_FAILURE");
        				retCode = 2;

                		// system_output is tried two ways: first as a plain string, then as an
                		// object with a message field. Whichever attempt throws is ignored, so a
                		// plain string or an object with a message both lead to a step.
                		try {  
                			out = jsonParamsObj.getString("system_output");
                			steps.add(new CExecutionStep((short)2, "Testcase FAILED: output="+out ));
                		}
                		catch(Exception exc) {
                		}
                		try {  
                			out = ((JSONObject)jsonParamsObj.get("system_output")).getString("message");
                			steps.add(new CExecutionStep((short)2, "Testcase FAILED: message="+out ));
                		}
                		catch(Exception exc) {
                		}
        			} else
        			if(status.equalsIgnoreCase("errored")) {
        				System.out.println("  ==> errored = RESULT_FAILURE");
        				retCode = 2;

                		try {     
                			out = jsonParamsObj.getString("system_output");
                			steps.add(new CExecutionStep((short)2, "Testcase ERRORED: output="+out ));               			
                		}
                		catch(Exception exc) {
                		}
                		try {  
                			out = ((JSONObject)jsonParamsObj.get("system_output")).getString("message");
                			steps.add(new CExecutionStep((short)2, "Testcase ERRORED: message="+out ));
                		}
                		catch(Exception exc) {
                		}
    				} else
        			if(status.equalsIgnoreCase("skipped")) {
        				System.out.println("  ==> skipped = RESULT_NOT_EXECUTABLE");
        				// Skipped maps to 4, as in the XML parsers. Its output steps still use
        				// step kind 2, like the failure branches.
        				retCode = 4;
                		
                		try {     
                			out = jsonParamsObj.getString("system_output");
                			steps.add(new CExecutionStep((short)2, "Testcase SKIPPED: output="+out ));
                		}
                		catch(Exception exc) {
                		}
                		try {  
                			out = ((JSONObject)jsonParamsObj.get("system_output")).getString("message");
                			steps.add(new CExecutionStep((short)2, "Testcase SKIPPED: message="+out ));
                		}
                		catch(Exception exc) {
                		}
        			} else {
        				System.out.println("  ==> "+status+" = RESULT_SUCCESS");
        				// Every status not matched above counts as success, and its output steps
        				// are also added with step kind 2.
        				retCode = 1;

                		try {     
                			out = jsonParamsObj.getString("system_output");
                			steps.add(new CExecutionStep((short)2, "Testcase SUCCESS: output="+out ));
        				}
                		catch(Exception exc) {
                		}
                		try {  
                			out = ((JSONObject)jsonParamsObj.get("system_output")).getString("message");
                			steps.add(new CExecutionStep((short)2, "Testcase SUCCESS: message="+out ));
                		}
                		catch(Exception exc) {
                		}
        			}
        			
        			System.out.println("");
        			// retCode is an int narrowed to short. Only 1, 2 or 4 can reach this line.
        			return new CReturnStatus((short)retCode,steps);
        		}
          	}
        }
        
        // Reached only when no test case in any suite matched, or when the suites array is empty.
        // The result is 2.
        steps.add(new CExecutionStep((short)2, "Testcase not found!"));
        return new CReturnStatus((short)2,steps);
   }
	
	/**
	 * Manual check of extractScriptArguments. Both calls should print "The arguments to be
	 * passed", once with text around the tags and once with only the tags.
	 */
	public static void main(String[] args) {
		CLauncherImpl l = new CLauncherImpl();
		
		System.out.println("- - - args = "+l.extractScriptArguments("some arbitary text <script_arg>The arguments to be passed</script_arg> some arbitrary text"));
		System.out.println("- - - args = "+l.extractScriptArguments("<script_arg>The arguments to be passed</script_arg>"         ));
		
		
	}

}
