package com.zenrano.xlauncher;

import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTextUtils;

import java.util.HashMap;
import java.util.Vector;

public class CReportJUnitFactory implements IReportFactory, IConstantsResults
{
	/**
	 * Header in every trace of the launcher to reduce ambiguity and improve visibility.
	 */
	static final String TRACE_HEADER = "    {junit factory }  ";

	/**
	 * The launcher where the data come from.
	 */
	private final CLauncher launcher;

	/**
	 * The results for each test compared to its expected result.
	 */
	private final HashMap<Integer, Short> testResults;

	/**
	 * the results for each testcase.
	 */
	private final HashMap<Integer, Short> testcaseResults;

	/**
	 * The failure messages for each testcase.
	 */
	private final HashMap<Integer, String> testcaseMessages;

	/**
	 * The list of the test executions.
	 */
	private final Vector<CTestExecution> testExecutionVector;

	/**
	 * Default creator of a JUnit report.
	 * 
	 * @param launcher
	 *            the launcher where to take the data from.
	 * @param testResults
	 *            The results for each test compared to its expected result.
	 * @param testcaseResults
	 *            The results for each testcase of each test.
	 * @param testcaseMessages
	 *            The messages associated to any failure on a test or any testcase of a test.
	 * @param reportName the name given to this report
	 * @param destinationFolder
	 *            the folder where to store the file after its generation.
	 */
	public CReportJUnitFactory(CLauncher launcher, HashMap<Integer, Short> testResults,
			HashMap<Integer, Short> testcaseResults,
			HashMap<Integer, String> testcaseMessages, String reportName, String destinationFolder)
	{
		this.launcher = launcher;
		this.testResults = testResults;
		this.testcaseResults = testcaseResults;
		this.testcaseMessages = testcaseMessages;
		testExecutionVector = launcher.testExecutionVector;
		// debug
		System.err.println("- - -  test results     : " + testResults);
		System.err.println("- - -  testcase results : " + testcaseResults);
		System.err.println("- - -  testcase messages: " + testcaseMessages);
		System.err.println("- - -  test attributes  : " + launcher.testAttributeValuesHashMap);
		System.err.println("- - -  testcase params  : " + launcher.testcaseParamValuesHashMap);
	}

	/**
	 * Generates the report in the JUnit XML format: every testcase not executable is reported as
	 * an error, every failed testcase as a failure and every testcase not executed as skipped.
	 * 
	 * @return the String XML containing the code to be stored in a file.
	 */
	@Override
	public String generateReport()
	{
		StringBuffer report = new StringBuffer();

		// For testsuite node
		StringBuffer testsSSB = new StringBuffer();
		String testName; // The test name

		report.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		report.append("<testsuites>\n");

		// Build each testsuite node.
		for (int i = 0; i < testExecutionVector.size(); i++)
		{
			CTestExecution testExecution = testExecutionVector.get(i);
			Vector<CTestcaseExecution> testcaseExecutionVector = testExecution
					.getTestcaseExecutionVector();
			int testId = testExecution.getId();
			testName = testExecution.getName();
			String testClassname = testExecution.getTreePath()
					+ (testExecution.getTreePath().length() > 0 ? "/" : "") + testExecution.getName();
			Short testResult = testResults.get(testId);
			if (testResult == null)
				testResult = (short) 0;
			// Counters of the testsuite
			int errorNb = 0;
			int failureNb = 0;
			int skippedNb = 0;
			String status = "";
			testsSSB = new StringBuffer();
			// Get testcase data.
			for (int ii = 0; ii < testcaseExecutionVector.size(); ii++)
			{
				CTestcaseExecution testcaseExecution = testcaseExecutionVector.get(ii);
				int testcaseId = testcaseExecution.getId();
				int testcaseIndex = testcaseExecution.getIndex();
				String testcaseName = testcaseExecution.getName();
				Short testcaseResult = testcaseResults.get(testcaseId);
				if (testcaseResult == null)
					testcaseResult = (short) 0;
				switch (testcaseResult)
				{
					case 0 :
						status = "Not executed";
						skippedNb++;
						break;
					case 1 :
						status = "Success";
						break;
					case 3 :
						status = "Indefinite";
						break;
					case 2 :
						status = "Failed";
						failureNb++;
						break;
					default :
						status = "Not executable";
						errorNb++;
						break;
				}

				// Build "testcase" node.
				testsSSB.append("      <testcase classname=\""
						+ CTextUtils.escapeAttributeString(testClassname + ":" + testcaseName)
						+ "\"" + " name=\"" + CTextUtils.escapeAttributeString(testcaseName)
						+ "\" status=\"" + status + "\" time=\"0.001\">\n");
				// Build potential child node "skipped".
				if (testcaseResult.shortValue() == 0)
					testsSSB.append("         <skipped/>\n");
				// Build potential child node "error".
				if (testcaseResult.shortValue() == 4)
					testsSSB.append("         <error message=\"" + "" + "\" type=\"" + ""
							+ "\"/>\n");
				// Build potential child node "failure".
				if (testcaseResult.shortValue() == 2)
					testsSSB.append("         <failure message=\"" + "" + "\" type=\"" + ""
							+ "\"/>\n");
				// Build child node "system-out".
				testsSSB.append("         <system-out>\n");
				testsSSB.append("         </system-out>\n");
				// Build child node "system-err".
				testsSSB.append("         <system-err>\n");
				testsSSB.append("         </system-err>\n");
				testsSSB.append("      </testcase>\n");
			}

			// Build "testsuite" node.
			report.append("   <testsuite tests=\"" + testcaseExecutionVector.size() + "\""
					+ " errors=\"" + errorNb + "\"" + " failures=\"" + failureNb + "\""
					+ " skipped=\"" + skippedNb + "\""
					+ " id=\"" + testId + "\" name=\""
					+ CTextUtils.escapeAttributeString(testName) + "\""
					+ " time=\"0.001\"" + " timestamp=\""
					+ CCalendarUtils.getCurrentTime() + "\">\n");
			report.append(testsSSB.toString());
			report.append("   </testsuite>\n");
		}
		report.append("</testsuites>");
		// Debug
		System.out.println("---------------------------------");
		System.out.println("report: " + report.toString());
		System.out.println("---------------------------------");
		return report.toString();
	}
}
