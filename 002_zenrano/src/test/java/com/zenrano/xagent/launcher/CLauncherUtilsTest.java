/*
 * Checks how CLauncherUtils folds step results into a testcase result, and testcase results or
 * coverage statistics into a test result; the two helpers turn integer lists into the vector or
 * iterator forms those methods take.
 */
package com.zenrano.xagent.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrano.xcommon.CCoverageStats;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class CLauncherUtilsTest
{
	private static short testcase(Integer... results)
	{
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		for (Integer r : results)
			steps.add(new CExecutionStep(r.shortValue(), "step"));
		// Always passes true as the second argument; the last assertion of the first test covers
		// the false case by calling the method directly.
		return CLauncherUtils.stepsResultsToTestcaseResult(steps, true);
	}

	private static short test(boolean naInTcConv, Integer... results)
	{
		Vector<Short> v = new Vector<Short>();
		for (Integer r : results)
			v.add(r.shortValue());
		return CLauncherUtils.testcasesResultsToTestResult(v.iterator(), naInTcConv);
	}

	@Test
	void stepsConsolidateIntoTestcaseResult()
	{
		assertEquals(1, testcase(1, 1));
		assertEquals(2, testcase(1, 2, 3));
		// A not executed step next to a passed one yields 3, not 1.
		assertEquals(3, testcase(1, 0));
		assertEquals(0, testcase());
		assertEquals(4, testcase(4, 4));
		// With the flag false, two not executable steps give 0 instead of the 4 seen with true.
		assertEquals(0, CLauncherUtils.stepsResultsToTestcaseResult(Arrays.asList((short)4, (short)4).iterator(), false));
	}

	@Test
	void testcasesConsolidateIntoTestResult()
	{
		assertEquals(1, test(true, 1, 1));
		assertEquals(6, test(true, 1, 3));
		assertEquals(2, test(true, 1, 2, 3));
		assertEquals(6, test(true, 1, 4));
		// Turning the flag off changes the outcome for results 1 and 4 from 6 to 1, and the
		// coverage test below shows the same split.
		assertEquals(1, test(false, 1, 4));
	}

	@Test
	void coverageStatsConsolidateIntoTestResult()
	{
		CCoverageStats stats = new CCoverageStats(3, 0, 0, 0, 2);
		assertEquals(6, CLauncherUtils.testcasesResultsToTestResult(stats, true));
		assertEquals(1, CLauncherUtils.testcasesResultsToTestResult(stats, false));
		stats.addStats(new CCoverageStats(0, 1, 0, 0, 0));
		assertEquals(2, CLauncherUtils.testcasesResultsToTestResult(stats, true));
		assertEquals(0, CLauncherUtils.testcasesResultsToTestResult(new CCoverageStats(0, 0, 0, 4, 0), true));
	}
}
