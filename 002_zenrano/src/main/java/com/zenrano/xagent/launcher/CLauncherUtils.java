package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.CCoverageStats;
import com.zenrano.xcommon.type.CParam;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class CLauncherUtils
{

	//============================================================= UTILITY METHODS (INTERNAL)
	/** decode raw formitem node. */
	public static CParam decodeFormItem(Node domNode)
	{
		// type, id, name and readOnly must be present; only value is optional and defaults to an
		// empty string. readOnly is true only for "true", ignoring case.
		String type = domNode.getAttributes().getNamedItem("type").getNodeValue();
		int id = Integer.parseInt(domNode.getAttributes().getNamedItem("id").getNodeValue());
		String name = domNode.getAttributes().getNamedItem("name").getNodeValue();
		Node valueNode = domNode.getAttributes().getNamedItem("value");
		String value = "";
		if(valueNode != null)
		{
			value = valueNode.getNodeValue();
		}
		boolean readOnly;
		if(domNode.getAttributes().getNamedItem("readOnly").getNodeValue().equalsIgnoreCase("true"))
			readOnly = true;
		else
			readOnly = false;
		return new CParam(type, id, name, value, readOnly);
	}

	/** function wrapper: allows conversion of a vector of CExecutionStep to voc (=vector of contents) */
	public static short stepsResultsToTestcaseResult(Vector<CExecutionStep> vect, boolean naInStepConv)
	{
		// Results are copied in step order so the iterator overload sees the same sequence.
		Vector<Short> voc = new Vector<Short>();
		Iterator<CExecutionStep> it = (Iterator<CExecutionStep>)vect.iterator();
		while(it.hasNext())
		{
			CExecutionStep step =  (CExecutionStep)it.next();
			voc.add(Short.valueOf(step.getResult()));
		}
		return stepsResultsToTestcaseResult(voc.iterator(), naInStepConv);
	}

	/** simple function to convert a vector of contents of step results into a single testcase result. */
	public static short stepsResultsToTestcaseResult(Iterator<Short> partialsIt, boolean naInStepConv)
	{
        // Codes are 0 not executed, 1 success, 2 failure and 4 N/A, and any other code ends as
        // indefinite (3). The checks run in the order not executed, N/A, failure, success.
        // Examples: empty input gives 0; {1,0} gives 3; {1,2} gives 2; {4,4} gives 4, but 0 when
        // naInStepConv is false because every step is skipped.
        short shortStepResult;
        boolean allStepsPassed = true;
        boolean allStepsNotExecuted = true;
        boolean allStepsIgnored = true;
        boolean someFailed = false;
        while (partialsIt.hasNext())
        {
            try
            {
            	shortStepResult = partialsIt.next().shortValue();

            	// if strict mode, skip/ignore NA step results...
            	if(!naInStepConv && (shortStepResult == 4))
            	{
					System.out.println("skipping/ignoring NA step result...");// DEBUG
            		continue;
            	}
            	
                if (shortStepResult != 1)
                    allStepsPassed = false;

                if (shortStepResult != 0)
                    allStepsNotExecuted = false;

                if (shortStepResult != 4)
                    allStepsIgnored = false;

                // a failed step settles the result, no need to look further
                if (shortStepResult == 2)
                {
                    // By the time a 2 is seen, all three flags are already false, so stopping
                    // early cannot change the outcome.
                    someFailed = true;
                    break;
                }
            }
	        catch(Exception e)
	        {
				// A null element fails to unbox and is skipped without touching any flag.
				System.out.println("skipping/ignoring null step result...");// DEBUG
	        }
        }
        short testcaseResult;
        // not executed when no step was executed
        if (allStepsNotExecuted)
            testcaseResult = 0;
        // N/A when all steps were ignored
        else if (allStepsIgnored)
            testcaseResult = 4;
        // failure as soon as one step failed
        else if (someFailed)
            testcaseResult = 2;
        // total success if total step success
        else if (allStepsPassed)
            testcaseResult = 1;
        // indefinite by default
        else
            testcaseResult = 3;
        return testcaseResult;
	}
	
	/**
	 * function which allows conversion of a vector of IConstantsResults values (=vector of contents) into a single test result.
	 * <p>this function is similar to stepsResultsToTestcaseResult...
	 *  
	 * @param partialsIt
	 * @param naInTcConv
	 * @return the converted test result following calculation rules.
	 */
	public static short testcasesResultsToTestResult(Iterator<Short> partialsIt, boolean naInTcConv)
	{
        // Same rules as the step version, but the fallback is 6 instead of 3; for example, {1,3}
        // gives 6.
        short shortTestcaseResult;
        boolean allTestcasesPassed = true;
        boolean allTestcasesNotExecuted = true;
        boolean allTestcasesIgnored = true;
        boolean someFailed = false;
        while (partialsIt.hasNext())
        {
            try
            {
            	shortTestcaseResult = ((Short)partialsIt.next()).shortValue();

            	// if strict mode, skip/ignore NA testcase results...
            	if(!naInTcConv && (shortTestcaseResult == 4))
            	{
					System.out.println("skipping/ignoring NA testcase result...");// DEBUG
            		continue;
            	}
            	
		        if (shortTestcaseResult != 1)
		            allTestcasesPassed = false;

		        if (shortTestcaseResult != 0)
		            allTestcasesNotExecuted = false;

		        if (shortTestcaseResult != 4)
		            allTestcasesIgnored = false;

		        // a failed testcase settles the result, no need to look further
		        if (shortTestcaseResult == 2)
		        {
		            someFailed = true;
		            break;
		        }
            }
	        catch(Exception e)
	        {
				System.out.println("skipping/ignoring null testcase result...");// DEBUG
	        }
        }
        short testResult;
        // not executed when no testcase was executed
        if (allTestcasesNotExecuted)
            testResult = 0;
        // N/A when all testcases were ignored
        else if (allTestcasesIgnored)
            testResult = 4;
        // failure as soon as one testcase failed
        else if (someFailed)
            testResult = 2;
        // total success if total testcase success
        else if (allTestcasesPassed)
            testResult = 1;
        // default
        else
            testResult = 6;
        return testResult;
	}

	/**
	 * surcharged function which allows conversion of an object representing run context for a test (such as CCoverageStats) into a single test result.
	 * <p>this function is similar to stepsResultsToTestcaseResult...
	 *  
	 * @param cvs
	 * @param naInTcConv
	 * @return the converted test result following calculation rules.
	 */
	public static short testcasesResultsToTestResult(CCoverageStats cvs, boolean naInTcConv)
	{
        // The counts take the roles of the iterator codes: nbNotExecuted acts as 0 and
        // nbNotExecutable as 4.
        int nbTestcaseOK = cvs.nbSuccess;
        int nbTestcaseKO = cvs.nbFailure;
        int nbTestcaseIndef = cvs.nbIndefinite;
        int nbTestcaseNA = cvs.nbNotExecuted;
        int nbTestcaseNAEx = cvs.nbNotExecutable;
        if(!naInTcConv)
        {
        	// if strict mode, skip/ignore NA testcase results...
			System.out.println("skipping/ignoring NA testcase result...");// DEBUG
        	// Strict mode drops not-executable testcases. For example, 3 successes and 2 not
        	// executable give 1 instead of 6.
        	nbTestcaseNAEx = 0;
        }
        boolean allTestcasesPassed = true;
        boolean allTestcasesNotExecuted = true;
        boolean allTestcasesIgnored = true;
        boolean someFailed = false;
        if (nbTestcaseKO > 0 || nbTestcaseIndef > 0 || nbTestcaseNA > 0 || nbTestcaseNAEx > 0)
            allTestcasesPassed = false;

        if (nbTestcaseOK > 0 || nbTestcaseKO > 0 || nbTestcaseIndef > 0 || nbTestcaseNAEx > 0)
            allTestcasesNotExecuted = false;

        if (nbTestcaseOK > 0 || nbTestcaseKO > 0 || nbTestcaseIndef > 0 || nbTestcaseNA > 0)
            allTestcasesIgnored = false;

        if (nbTestcaseKO > 0)
        {
            someFailed = true;
        }
        // All counts at zero give 0; only not-executable testcases give 4, or 0 in strict mode.
        short testResult;
        // not executed when no testcase was executed
        if (allTestcasesNotExecuted)
            testResult = 0;
        // N/A when all testcases were ignored
        else if (allTestcasesIgnored)
            testResult = 4;
        // failure as soon as one testcase failed
        else if (someFailed)
            testResult = 2;
        // total success if total testcase success
        else if (allTestcasesPassed)
            testResult = 1;
        // default
        else
            testResult = 6;
        return testResult;
	}
	

}
