package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.utils.CUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * This class provides a layer of utility functions for the manual launchers.
 */
public abstract class CManualLauncher extends CLauncher
{
	/**
	 * Constructor
	 */
	public CManualLauncher(String sClassCode)
	{
		super(sClassCode);
	}

	/*****************************
	 * Constants
	 *****************************/
	public static final int COMMENT_MINIMUM_LENGTH = 1;	
	
	/***********************************************
	 * Variables related to tests and testcases. 
	 * The purpose is to keep track of initial status (= before any test session)
	 * and already executed testcases (= after at least 1 test session)
	 ***********************************************/

	public LinkedHashMap<Integer, Integer> hashmapTestcaseIdTestId = null;
	
	public LinkedHashMap<Integer, Short> hashmapTestInitialStatus = null;
	public LinkedHashMap<Integer, Short> hashmapTestcaseInitialStatus	= null;
	public LinkedHashMap<Integer, String> hashmapTestcaseInitialMessages = null;
	public HashMap<Integer, Short> hashmapAlreadyExecutedTestResults = null;
	public HashMap<Integer, Short> hashmapAlreadyExecutedTestcaseResults = null;
	public HashMap<Integer, String> hashmapAlreadyExecutedTestcaseComments = null;

	public LinkedHashMap<Integer, JLabel> hashmapTestcaseIdTestDefectsInOtherSessionsLabel = null;
	public LinkedHashMap<Integer, JPanel> hashmapTestcaseIdTestDefectsInOtherSessionsPanel = null;
	public LinkedHashMap<Integer, JLabel> hashmapTestcaseIdTestDefectsInCurrentSessionLabel = null;
	public LinkedHashMap<Integer, JPanel> hashmapTestcaseIdTestDefectsInCurrentSessionPanel = null;
	
	public LinkedHashMap<Integer, JPanel> hashmapTestcaseIdMessageAttachmentsPanel = null;

	/**
	 * Nested maps are keyed by testcase ID, then by step index. The comment checks walk step
	 * indices 0 to size-1 of the result map.
	 */
	public HashMap<Integer, HashMap<Integer, Short>> hashmapAlreadyExecutedTestcaseStepResults = null;
	public HashMap<Integer, HashMap<Integer, String>> hashmapAlreadyExecutedTestcaseStepComments = null;
	public HashMap<Integer, HashMap<Integer, String>> hashmapAlreadyExecutedTestcaseStepTimestamps = null;
	
	/**
	 * Used for tabular approach. We have 1 (and only 1) row per testcase and a single result for the whole testcase (no subrows)
	 **/
	public LinkedHashMap<Integer, JLabel> hashmapTestcaseIdStepLabel = null;
	public LinkedHashMap<Integer, JLabel> hashmapTestcaseIdCheckLabel = null;
	public LinkedHashMap<Integer, JLabel> hashmapTestcaseIdResultLabel = null;
	public JLabel stepLabel;
	public JLabel checkLabel;
	public JLabel resultLabel;
	
	public LinkedHashMap<Integer, JTextPane> hashmapTestcaseIdCommentTextPane = null;

	public LinkedHashMap<Integer, JPanel> hashmapTestcaseIdTestcasePanel = null;
	public JTextPane commentTextPane;
	public JPanel testcasePanel;
	
	
	/************
	 * Used in testcase generate defect
	 *************/	
	public LinkedHashMap<String, JEditorPane> hashmapTestcaseIdStepIndexStepPanel = null;
	public LinkedHashMap<String, JEditorPane> hashmapTestcaseIdStepIndexCheckPanel = null;
	public LinkedHashMap<String, JPanel> hashmapTestcaseIdStepIndexResultPanel = null;
	public LinkedHashMap<String, JTextPane> hashmapTestcaseIdStepIndexCommentTextPane = null;
		
	public LinkedHashMap<Integer, JEditorPane> hashmapStepIndexStepPanel = null;
	public LinkedHashMap<Integer, JEditorPane> hashmapStepIndexCheckPanel = null;
	public LinkedHashMap<Integer, JPanel> hashmapStepIndexResultPanel = null;
	public LinkedHashMap<Integer, JTextPane> hashmapStepIndexCommentTextPane = null;

	public HashMap<Integer, Integer> hashmapTestcaseIdNbSteps; 
	
	public JDialog dialogGenerateBugs;
	
	/**
	 * Checks that a comment is provided for each executed step (or testcase) whose result is neither 0 nor 4,
	 * using the stored testcase comments
	 * @return  Status for success in comment check
	 **/
	protected short checkCommentsForSubmittedResults_FromTreeStepManualLauncher(CLocalization localization)
	{
		traceln((short) 3, "checking if all comments have been provided...");
		
		Vector<String> vInvalidTestcaseIds = new Vector<String>();
		Vector<String> vInvalidTestIds = new Vector<String>();
		
		for (int i = 0; i < testcaseIdVector.size(); i++)
		{
			int iTestcaseId = testcaseIdVector.elementAt(i).intValue();

			// Step results take precedence: once a testcase has a step map, its testcase-level
			// result and comment are not checked. The step comment map must then hold an entry for
			// the same testcase.
			if (hashmapAlreadyExecutedTestcaseStepResults.get(iTestcaseId) != null)
			{
				int iStepNb = hashmapAlreadyExecutedTestcaseStepResults.get(iTestcaseId).size();
				
				// This assumes step results are keyed by contiguous indices 0 to size-1; a gap
				// leaves a step status missing when it is unboxed.
				for (int iStepIndex = 0; iStepIndex < iStepNb; iStepIndex++)
				{
					String comment = hashmapAlreadyExecutedTestcaseStepComments.get(iTestcaseId).get(iStepIndex);
					short iStepStatus = hashmapAlreadyExecutedTestcaseStepResults.get(iTestcaseId).get(iStepIndex);
					
					// Statuses 0 and 4 need no comment; any other submitted status needs at least
					// COMMENT_MINIMUM_LENGTH characters.
					if (iStepStatus != 0 && iStepStatus != 4)	
					{
						if (comment == null || comment.length() < COMMENT_MINIMUM_LENGTH)
						{
							vInvalidTestIds.add(iTestcaseId + "-" + iStepIndex);
						}
					}
				}
			}
			else
			{
				Short iStatus = hashmapAlreadyExecutedTestcaseResults.get(iTestcaseId);
				if (iStatus != null)
				{
					short iTestcaseStatus = iStatus.shortValue();
					String sComment = hashmapAlreadyExecutedTestcaseComments.get(iTestcaseId);
		
					if (iTestcaseStatus != 0 && iTestcaseStatus != 4)	
					{
						if (sComment == null || sComment.length() < COMMENT_MINIMUM_LENGTH)
						{
							vInvalidTestcaseIds.add("" + iTestcaseId);
						}
					}
				}
			}
		}
		
		return showCommentsMissingError(vInvalidTestcaseIds, vInvalidTestIds, localization);
	}

	/**
	 * Checks that a comment is provided for each executed step (or testcase) whose result is neither 0 nor 4,
	 * using the testcase comment text panes
	 * @return  Status for success in comment check
	 **/
	@SuppressWarnings("boxing")
	protected short checkCommentsForSubmittedResults_FromTabularStepManualLaunchers(CLocalization localization)
	{
		traceln((short) 3, "checking if all comments have been provided...");
		
		Vector<String> vInvalidTestcaseIds = new Vector<String>();
		Vector<String> vInvalidTestIds = new Vector<String>();
		
		for (int i=0; i<testcaseIdVector.size(); i++)
		{
			int iTestcaseId = testcaseIdVector.elementAt(i);
System.err.println("* " + iTestcaseId);
			
			if (hashmapAlreadyExecutedTestcaseStepResults.get(iTestcaseId) != null)
			{
				int iStepNb = hashmapAlreadyExecutedTestcaseStepResults.get(iTestcaseId).size();
				
				for (int iStepIndex=0; iStepIndex<iStepNb; iStepIndex++)
				{
					String comment = hashmapAlreadyExecutedTestcaseStepComments.get(iTestcaseId).get(iStepIndex);
					short iStepStatus = hashmapAlreadyExecutedTestcaseStepResults.get(iTestcaseId).get(iStepIndex);
					
					if (iStepStatus != 0 && iStepStatus != 4)	
					{
						if (comment == null || comment.length() < COMMENT_MINIMUM_LENGTH)
						{
							vInvalidTestIds.add(iTestcaseId + "-" + iStepIndex);
						}
					}
				}
			}
			else if (hashmapAlreadyExecutedTestcaseResults.get(iTestcaseId) != null)
			{
				// Unlike the tree variant, the testcase-level comment is read from the text pane,
				// so a pane must exist for every testcase that has a result.
				short iTestcaseStatus = hashmapAlreadyExecutedTestcaseResults.get(iTestcaseId);
				JTextPane jtpCommentTextPane = hashmapTestcaseIdCommentTextPane.get(iTestcaseId);
				String sComment = jtpCommentTextPane.getText();
	
				if (iTestcaseStatus != 0 && iTestcaseStatus != 4)	
				{
					if (sComment == null || sComment.length() < COMMENT_MINIMUM_LENGTH)
					{
						vInvalidTestcaseIds.add("" + iTestcaseId);
					}
				}
			}
		}
		
		return showCommentsMissingError(vInvalidTestcaseIds, vInvalidTestIds, localization);
	}
	
	/**
	 * Checks that a comment is provided for each executed testcase whose result is neither 0 nor 4
	 * (single item rows + single line comments)
	 * @return  Status for success in comment check
	 **/
	@SuppressWarnings("boxing")
	protected short checkCommentsForSubmittedResults_FromTabularManualLaunchers(CLocalization localization)
	{
		traceln((short) 3, "checking if all comments have been provided...");
		
		Vector<String> vInvalidTestcaseIds = new Vector<String>();
		
		for (int i=0; i<testcaseIdVector.size(); i++)
		{
			int iTestcaseId = testcaseIdVector.elementAt(i);

			if (hashmapAlreadyExecutedTestcaseResults.get(iTestcaseId) != null)
			{
				short iTestcaseStatus = hashmapAlreadyExecutedTestcaseResults.get(iTestcaseId);
				JTextPane jtpCommentTextPane = hashmapTestcaseIdCommentTextPane.get(iTestcaseId);
				String sComment = jtpCommentTextPane.getText();
	
				if (iTestcaseStatus != 0 && iTestcaseStatus != 4)	
				{
					if (sComment == null || sComment.length() < COMMENT_MINIMUM_LENGTH)
					{
						vInvalidTestcaseIds.add("" + iTestcaseId);
					}
				}
			}
		}
		
		// This view has no steps, so only testcase-level failures can be reported.
		return showCommentsMissingError(vInvalidTestcaseIds, new Vector<String>(), localization);
	}
	
	private short showCommentsMissingError(Vector<String> vInvalidTestcaseIds, Vector<String> vInvalidTestIds, CLocalization localization)
	{
		// Returns 2 after showing the dialog when any item lacks a comment, and 1 when all
		// comments are present.
		if (vInvalidTestcaseIds.size() + vInvalidTestIds.size() > 0)
		{
			StringBuffer sb = new StringBuffer();
			
			if (vInvalidTestIds.size() > 0)
			{
				sb.append("<table border=\"0\">");
				sb.append("<tr><th align=\"left\">" + localization.getTerm("element.Testcase") + ":</th><th align=\"left\">" + localization.getTerm("element.Step") + ":</th></tr>");
				for (String invalidTest : vInvalidTestIds)
				{
					// Each entry has the form "testcaseId-stepIndex" with a 0-based step index,
					// and the table shows the step 1-based, so "12-0" is listed as [TC_12], step
					// 1.
					String[] cols = invalidTest.split("-");
					sb.append("<tr><td align=\"left\">[TC_" + cols[0] + "]&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td align=\"left\">" + (Integer.parseInt(cols[1]) + 1) + "</td></tr>");
				}
				sb.append("</table>");
			}
			
			if (vInvalidTestcaseIds.size() > 0)
			{
				sb.append("<br/>");
				sb.append("<table border=\"0\">");
				sb.append("<tr><th align=\"left\">" + localization.getTerm("element.Testcase") + ":</th></tr>");
				for (String invalidTestcase : vInvalidTestcaseIds)
				{
					sb.append("<tr><td align=\"left\">[TC_" + invalidTestcase + "]</td></tr>");
				}
				sb.append("</table>");
			}
			CUtils.showSqlErrorMessage(localization.getTerm("error.title.Missing_comments"), localization.getTerm("error.content.Missing_comments") + "<br/>" + sb.toString(), localization.getTerm("error.resolution.Provide_comments_for_items_above") + "<br/>", new String[] {localization.getTerm("button.return")});
			return 2;
		}
		return 1;
	}
	
	/**
	 * Merges the initial test statuses with the results of the already executed tests
	 * 
	 * @return the status of every test
	 */
	protected LinkedHashMap<Integer,Short> getAllTestResults()
	{
		// An empty map is created here so the merge works before any initial status is loaded.
		if (hashmapTestInitialStatus == null)
		{
			hashmapTestInitialStatus = new LinkedHashMap<Integer,Short>();
		}
			
		LinkedHashMap<Integer,Short> hashmapAllTestStatus = new LinkedHashMap<Integer,Short>();
		hashmapAllTestStatus.putAll(hashmapTestInitialStatus);

		if (hashmapAlreadyExecutedTestResults != null)
		{
			// Executed results are added last, so they override the initial status for the same
			// test; tests found only in the executed map are appended after the initial ones.
			hashmapAllTestStatus.putAll(hashmapAlreadyExecutedTestResults);
		}
			
		return hashmapAllTestStatus;
	}
	
	/**
	 * Returns IDs of tests that must be displayed in Generate defects dialog
	 * Returns null if no testcase IDs need to be displayed
	 **/
	protected Vector<Integer> computeTestsToShowInGenerateBugsDialog(LinkedHashMap<Integer, Short> hashAllTestcaseStatus, Hashtable<Integer, Vector<CDefectDescriptor>> hashAllTestcaseBugIds)
	{
		boolean showBugGenerationPrompt = false; //At least one bug is missing: shall we show the prompt for bug generation ?
		Vector<Integer> deltaInTestcasesBugs = new Vector<Integer>(); //List of test IDs for dialog
		
		for (Map.Entry<Integer, Short> entryFutureStatus : hashAllTestcaseStatus.entrySet())
		{
			int iTestcaseId = entryFutureStatus.getKey();
			int iFutureStatus = entryFutureStatus.getValue();
			
			if (iFutureStatus == 2)
			{
				//Are there already defects in bug report ?
				Vector<CDefectDescriptor> vHistoricalBugIds = hashAllTestcaseBugIds.get(iTestcaseId);
				
				if (vHistoricalBugIds == null || vHistoricalBugIds.size() == 0)
				{
					showBugGenerationPrompt = true;
				}
				
				//No condition on already having defects: the dialog gets every test with this status
				deltaInTestcasesBugs.add(iTestcaseId);
			}
		}
		

		// This is all or nothing. If tests 5 and 7 both have status 2 and only 7 has no defect,
		// both are returned; if both already have defects, null is returned. Null is also returned
		// when no test has status 2.
		if (showBugGenerationPrompt)
		{
			return deltaInTestcasesBugs;
		}
		
		return null;
	}
	
	
	public void setTestAttributsValuesHashMap(HashMap<Integer, Vector<CTestAttribute>> testAttributeValuesHashMap)
	{
		// The map reference is stored as is, so later changes made by the caller are seen by the
		// getter.
		this.testAttributeValuesHashMap = testAttributeValuesHashMap;
	}
	@Override
	public HashMap<Integer, Vector<CTestAttribute>> getTestAttributeValuesHashMap()
	{
		return testAttributeValuesHashMap;
	}
	
	public void setTestcaseParamsValuesHashMap(HashMap<Integer, Vector<CTestcaseParam>> testcaseParamValuesHashMap)
	{
		this.testcaseParamValuesHashMap = testcaseParamValuesHashMap;
	}
	@Override
	public HashMap<Integer, Vector<CTestcaseParam>> getTestcaseParamValuesHashMap()
	{
		return testcaseParamValuesHashMap;
	}
	
	
	//Call this method to dispose the generate bugs dialog
	public void disposeGenerateBugs()
	{
		// The dialog must have been created before this is called.
		dialogGenerateBugs.dispose();
	}
}
