/*
 * Reconciles stored coverage values with the current links for specifications, requirements and
 * SUTs, checked in that order. apply calls the three check methods one after another and returns
 * -1 as soon as one reports a negative code, so later groups are then skipped. Each check method
 * runs two passes. The first finds data rows tagged 10 that have a qualifying link but coverage 0
 * and sets them to 100; the second finds rows whose owner has no qualifying link but coverage
 * above 0 and sets them to 0. The specificationsEnabled flag, fixed at construction, decides
 * whether specifications are checked at all and which link table requirements are measured
 * against.
 */
package com.zenrano.xstudio.patch;

import acme.SqlEscaper;
import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Vector;

/**
 *	The goal of this patch is to automatically fix all coverage values.
 */
public class CPatch_AutoCorrectCoverage implements ReportExportable {
	/**
	 * Read by checkAllSpecificationsCoverage and checkAllRequirementsCoverage. When false,
	 * specifications are skipped entirely and requirement coverage is judged by test links instead
	 * of specification links.
	 */
	private boolean specificationsEnabled = false;
	
	/**
	 * Selects distinct spec data ids whose specification has a row in table_spec_test that also
	 * passes the fragment from SqlEscaper.currentLinkSpecTestCondition, limited to data tagged 10
	 * with coverage 0. Because the field is static final but built from a method call, the
	 * fragment is computed once, when the class is initialised.
	 */
	public static final String _GET_COVERED_SPECIFICATIONS_WITH_ZEROED_VALUE = "SELECT DISTINCT table_spec_data.data_id " +
									"      FROM table_spec_test, table_spec_data, " +
									"           table_spec_test_tag, table_spec_data_tag " +
									"      WHERE table_spec_test.specification_id=table_spec_data.specification_id       " +
		            SqlEscaper.currentLinkSpecTestCondition("10") +
									"       AND table_spec_data.data_id=table_spec_data_tag.data_id " +
									"      AND table_spec_data_tag.tag_id=10 " +
									"      AND coverage=0";
	
	/**
	 * Same shape as the specification query, but for requirement data linked through
	 * table_req_spec; used only when specifications are enabled.
	 */
	public static final String _GET_COVERED_REQUIREMENTS1_WITH_ZEROED_VALUE = "SELECT DISTINCT table_req_int_data.data_id " +
									"      FROM table_req_spec, table_req_int_data, " +
									"           table_req_spec_tag, table_req_int_data_tag " +
									"      WHERE table_req_spec.requirement_id=table_req_int_data.requirement_id       " +
									SqlEscaper.getCurrentSpecificationLinkCondition("10") + 
									"       AND table_req_int_data.data_id=table_req_int_data_tag.data_id " +
									"      AND table_req_int_data_tag.tag_id=10 " +
									"      AND coverage=0";
	
	/**
	 * Requirement data linked through table_req_test instead; used only when specifications are
	 * disabled.
	 */
	public static final String _GET_COVERED_REQUIREMENTS2_WITH_ZEROED_VALUE = "SELECT DISTINCT table_req_int_data.data_id " +
									"      FROM table_req_test, table_req_int_data, " +
									"           table_req_test_tag, table_req_int_data_tag " +
									"      WHERE table_req_test.requirement_id=table_req_int_data.requirement_id       " +
									SqlEscaper.getCurrentTestLinkCondition("10") + 
									"       AND table_req_int_data.data_id=table_req_int_data_tag.data_id " +
									"      AND table_req_int_data_tag.tag_id=10 " +
									"      AND coverage=0";
	
	/**
	 * SUT data linked through table_sut_req; used whatever the flag says.
	 */
	public static final String _GET_COVERED_SUTS_WITH_ZEROED_VALUE = "SELECT DISTINCT table_sut_data.data_id " +
									"      FROM table_sut_req, table_sut_data, " +
									"           table_sut_req_tag, table_sut_data_tag " +
									"      WHERE table_sut_req.sut_id=table_sut_data.sut_id       " +
									SqlEscaper.currentLinkSutReqCondition("10") + 
									"       AND table_sut_data.data_id=table_sut_data_tag.data_id " +
									"      AND table_sut_data_tag.tag_id=10 " +
									"      AND coverage=0";
	
	/**
	 * The inner LEFT JOIN pairs every specification with the set of linked specification ids, and
	 * IS NULL keeps those with no match. Example: specification 5 with no qualifying
	 * table_spec_test row yields NULL, so its tagged data rows with coverage 50 are returned and
	 * later set to 0.
	 */
	public static final String _GET_NOTCOVERED_SPECIFICATIONS_WITH_POSITIVE_VALUE = "SELECT DISTINCT table_spec_data.data_id FROM table_spec_data, table_spec_data_tag, " +
									"     ( " +
									"\t       SELECT table_spec.specification_id " +
									"\t       FROM table_spec " +
									"          LEFT JOIN ( " +
									"                     SELECT specification_id " +
									"                     FROM table_spec_test, table_spec_test_tag " +
									"                     WHERE 1=1                      " +
									SqlEscaper.currentLinkSpecTestCondition("10") + 
									"                     ) tmpCurrentLinks " +
									"          ON table_spec.specification_id = tmpCurrentLinks.specification_id " +
									"\t       WHERE tmpCurrentLinks.specification_id IS NULL " +
									"     ) notCovered " + 
									"WHERE table_spec_data.specification_id=notCovered.specification_id " +
									"AND table_spec_data.data_id=table_spec_data_tag.data_id " +
									"AND table_spec_data_tag.tag_id=10 " +
									"AND coverage>0";
	
	/**
	 * Uncovered counterpart for requirements, with links read from table_req_spec; paired with the
	 * REQUIREMENTS1 zeroed query when specifications are enabled.
	 */
	public static final String _GET_NOTCOVERED_REQUIREMENTS1_WITH_POSITIVE_VALUE = "SELECT DISTINCT table_req_int_data.data_id FROM table_req_int_data, table_req_int_data_tag, " +
									"     ( " +
									"\t       SELECT table_req_int.requirement_id " +
									"\t       FROM table_req_int " +
									"          LEFT JOIN ( " +
									"                     SELECT requirement_id " +
									"                     FROM table_req_spec, table_req_spec_tag " +
									"                     WHERE 1=1                      " +
									SqlEscaper.getCurrentSpecificationLinkCondition("10") + 
									"                     ) tmpCurrentLinks " +
									"          ON table_req_int.requirement_id = tmpCurrentLinks.requirement_id " +
									"\t       WHERE tmpCurrentLinks.requirement_id IS NULL " +
									"     ) notCovered " + 
									"WHERE table_req_int_data.requirement_id=notCovered.requirement_id " +
									"AND table_req_int_data.data_id=table_req_int_data_tag.data_id " +
									"AND table_req_int_data_tag.tag_id=10 " +
									"AND coverage>0";
	
	/**
	 * Uncovered counterpart for requirements, with links read from table_req_test; paired with the
	 * REQUIREMENTS2 zeroed query when specifications are disabled.
	 */
	public static final String _GET_NOTCOVERED_REQUIREMENTS2_WITH_POSITIVE_VALUE = "SELECT DISTINCT table_req_int_data.data_id FROM table_req_int_data, table_req_int_data_tag, " +
									"     ( " +
									"\t       SELECT table_req_int.requirement_id " +
									"\t       FROM table_req_int " +
									"          LEFT JOIN ( " +
									"                     SELECT requirement_id " +
									"                     FROM table_req_test, table_req_test_tag " +
									"                     WHERE 1=1                      " +
									SqlEscaper.getCurrentTestLinkCondition("10") +
									"                     ) tmpCurrentLinks " +
									"          ON table_req_int.requirement_id = tmpCurrentLinks.requirement_id " +
									"\t       WHERE tmpCurrentLinks.requirement_id IS NULL " +
									"     ) notCovered " + 
									"WHERE table_req_int_data.requirement_id=notCovered.requirement_id " +
									"AND table_req_int_data.data_id=table_req_int_data_tag.data_id " +
									"AND table_req_int_data_tag.tag_id=10 " +
									"AND coverage>0";
	
	/**
	 * Uncovered counterpart for SUTs, with links read from table_sut_req.
	 */
	public static final String _GET_NOTCOVERED_SUTS_WITH_POSITIVE_VALUE = "SELECT DISTINCT table_sut_data.data_id FROM table_sut_data, table_sut_data_tag, " +
									"     ( " +
									"\t       SELECT table_sut.sut_id " +
									"\t       FROM table_sut " +
									"          LEFT JOIN ( " +
									"                     SELECT sut_id " +
									"                     FROM table_sut_req, table_sut_req_tag " +
									"                     WHERE 1=1                      " +
									SqlEscaper.currentLinkSutReqCondition("10") +
									"                     ) tmpCurrentLinks " +
									"          ON table_sut.sut_id = tmpCurrentLinks.sut_id " +
									"\t       WHERE tmpCurrentLinks.sut_id IS NULL " +
									"     ) notCovered " + 
									"WHERE table_sut_data.sut_id=notCovered.sut_id " +
									"AND table_sut_data.data_id=table_sut_data_tag.data_id " +
									"AND table_sut_data_tag.tag_id=10 " +
									"AND coverage>0";
	
	/**
	 * Template filled with String.replaceAll before execution: #coverage# gets "100" or "0", and
	 * #data_ids# gets the text CConversionUtils.vectorToDelimitedString produces from the selected
	 * ids.
	 */
	public static final String _UPDATE_SPECIFICATION_COVERAGE = "UPDATE table_spec_data SET coverage=#coverage# WHERE data_id IN (#data_ids#)";
	
	/**
	 * Shared by both requirement branches, since either way the rows live in table_req_int_data.
	 */
	public static final String _UPDATE_REQUIREMENT_COVERAGE = "UPDATE table_req_int_data SET coverage=#coverage# WHERE data_id IN (#data_ids#)";
	
	/**
	 * Filled the same way as the other templates, for SUT data rows.
	 */
	public static final String _UPDATE_SUT_COVERAGE = "UPDATE table_sut_data SET coverage=#coverage# WHERE data_id IN (#data_ids#)";
	
	
    //************************************************************************//
	
    /**
     * constructor(s)
     */
    public CPatch_AutoCorrectCoverage() {
    	// Reads the setting from AppContext.applicationPropsAlt only once, here, so a later change
    	// of that setting does not affect an existing instance.
    	this(AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled());
    }
    
    /**
     * Lets the caller fix the flag directly instead of taking it from the application properties.
     */
    public CPatch_AutoCorrectCoverage(boolean specificationsEnabled) {
    	this.specificationsEnabled = specificationsEnabled;
    }
    
	/**
	 * The argument is ignored; none of the methods here use a thread.
	 */
	public void setThread(CThread thread) {}
	
	/**
	 * checks and corrects the coverage values of the specifications, the requirements and the suts.
	 */
	public int apply() {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying CPatch_AutoCorrectCoverage...");
		
		// Holds only the result of the latest check; any negative value from a check is reported
		// as -1.
		int errorCode = 0;
		
		// check the spec coverages...
		errorCode = checkAllSpecificationsCoverage();
		// A failure here stops the run before requirements and SUTs are checked.
		if(errorCode < 0) return -1;
		
		// check the req coverages...
		errorCode = checkAllRequirementsCoverage();
		if(errorCode < 0) return -1;
		
		// check the sut coverages...
		errorCode = checkAllSutsCoverage();
		if(errorCode < 0) return -1;
		
		// Reached only when all three checks returned a non-negative code.
		return 0;
	}
	
	//************************************************************************//
	
	/**
	 * checks all specification coverages and corrects them when needed.
	 * it only works if specifications are enabled.
	 */
	public int checkAllSpecificationsCoverage() {
		// Keeps the latest executeQuery result, so the method returns 0 when the flag is off or no
		// update ran, and otherwise the code of the last update.
		int errorCode = 0;
		
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking specs...");
		
		// When disabled, nothing is queried, the tree state is left unchanged and 0 is returned.
		if(specificationsEnabled == true) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "(specifications are enabled)");
			
			Vector specificationsToUpdate = null;
			
			// check covered specifications with zeroed coverage //
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking covered specifications...");
			
			// An empty result skips the update for this pass.
			specificationsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_COVERED_SPECIFICATIONS_WITH_ZEROED_VALUE);
			
			if(specificationsToUpdate.size() > 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting covered specifications with zeroed coverage: " + specificationsToUpdate + "...");
				
				String query = _UPDATE_SPECIFICATION_COVERAGE;
				// Example: with coverage "100" the template becomes SET coverage=100, and
				// #data_ids# is then replaced with the delimited ids just selected.
				query = query.replaceAll("#coverage#", "100");
				query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(specificationsToUpdate));
				errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
				// A negative result returns at once, before the second pass and before the tree
				// flag is set.
				if(errorCode < 0) return errorCode;
			}
			
			
			// check not covered specifications with positive coverage //
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking not covered specifications...");
			
			// The two passes select disjoint rows: a row set to 100 above has a link, and this
			// query keeps only rows without one, so the pass order does not change the outcome.
			specificationsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_NOTCOVERED_SPECIFICATIONS_WITH_POSITIVE_VALUE);
			
			if(specificationsToUpdate.size() > 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting not covered specifications with positive coverage: " + specificationsToUpdate + "...");
				
				String query = _UPDATE_SPECIFICATION_COVERAGE;
				query = query.replaceAll("#coverage#", "0");
				query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(specificationsToUpdate));
				errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
				if(errorCode < 0) return errorCode;
			}
			
			// flag the Specification tree for refresh
			try {
				// Set only after both passes succeed; the catch only logs a trace.
				AppContext.specificationTreeState = 1;
			} catch (Exception ex) {
				CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't refresh the Specification tree..");
			}
		}
		
		return errorCode;
	}
	
	/**
	 * checks all requirement coverages and corrects them when needed.
	 * requirements are covered by specifications when specifications are enabled,
	 * by tests otherwise.
	 */
	public int checkAllRequirementsCoverage() {
		// Stays 0 when no update runs in the chosen branch.
		int errorCode = 0;
		Vector requirementsToUpdate = null;
		
		// The flag picks the link table: table_req_spec when enabled, table_req_test when
		// disabled. Both branches write to table_req_int_data through the same update template.
		if(specificationsEnabled == true) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "(specifications are enabled)");
			
			// check covered requirements with zeroed coverage //
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking covered requirements...");
			
			requirementsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_COVERED_REQUIREMENTS1_WITH_ZEROED_VALUE);
			
			if(requirementsToUpdate.size() > 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting covered requirements with zeroed coverage: " + requirementsToUpdate + "...");
				
				String query = _UPDATE_REQUIREMENT_COVERAGE;
				query = query.replaceAll("#coverage#", "100");
				query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(requirementsToUpdate));
				errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
				// A negative result returns before the uncovered pass and before the requirement
				// tree flag is set.
				if(errorCode < 0) return errorCode;
			}
			
			// check not covered requirements with positive coverage //
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking not covered requirements...");
			
			requirementsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_NOTCOVERED_REQUIREMENTS1_WITH_POSITIVE_VALUE);
			
			if(requirementsToUpdate.size() > 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting not covered requirements with positive coverage: " + requirementsToUpdate + "...");
				
				String query = _UPDATE_REQUIREMENT_COVERAGE;
				query = query.replaceAll("#coverage#", "0");
				query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(requirementsToUpdate));
				errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
				// Same early return for the uncovered pass of the specification branch.
				if(errorCode < 0) return errorCode;
			}
		}else{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "(specifications are disabled)");
			
			// check covered requirements with zeroed coverage //
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking covered requirements...");
			
			// Coverage in this branch depends on table_req_test links.
			requirementsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_COVERED_REQUIREMENTS2_WITH_ZEROED_VALUE);
			
			if(requirementsToUpdate.size() > 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting covered requirements with zeroed coverage: " + requirementsToUpdate + "...");
				
				String query = _UPDATE_REQUIREMENT_COVERAGE;
				query = query.replaceAll("#coverage#", "100");
				query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(requirementsToUpdate));
				errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
				// A negative result returns before the uncovered pass of the test-link branch.
				if(errorCode < 0) return errorCode;
			}
			
			// check not covered requirements with positive coverage //
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking covered requirements...");
			
			// Finds requirements with no qualifying test link but coverage above 0.
			requirementsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_NOTCOVERED_REQUIREMENTS2_WITH_POSITIVE_VALUE);
			
			if(requirementsToUpdate.size() > 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting not covered requirements with positive coverage: " + requirementsToUpdate + "...");
				
				String query = _UPDATE_REQUIREMENT_COVERAGE;
				query = query.replaceAll("#coverage#", "0");
				query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(requirementsToUpdate));
				errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
				// Same early return for the uncovered pass of the test-link branch.
				if(errorCode < 0) return errorCode;
			}
		}
		
		
		// flag the Requirement tree for refresh
		try {
			// Unlike the specification method, this runs in both branches, once all updates in the
			// chosen branch have succeeded.
			AppContext.requirementTreeState = 1;
		} catch (Exception ex) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't refresh the Requirement tree..");
		}
		
		// Returns the code of the last update run, or 0 if nothing needed correcting.
		return errorCode;
	}
	
	/**
	 * checks all sut coverages and corrects them when needed.
	 */
	public int checkAllSutsCoverage() {
		// The SUT check does not depend on the specification flag.
		int errorCode = 0;
		Vector sutsToUpdate = null;
		
		// check covered suts with zeroed coverage //
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking covered suts...");
		
		// Selects SUT data rows with a qualifying table_sut_req link but coverage 0.
		sutsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_COVERED_SUTS_WITH_ZEROED_VALUE);
		
		if(sutsToUpdate.size() > 0) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting covered suts with zeroed coverage: " + sutsToUpdate + "...");
			
			String query = _UPDATE_SUT_COVERAGE;
			query = query.replaceAll("#coverage#", "100");
			query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(sutsToUpdate));
			errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
			// A negative result returns before the uncovered pass and before the SUT tree flag is
			// set.
			if(errorCode < 0) return errorCode;
		}
		
		// check not covered suts with positive coverage //
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking not covered suts...");
		
		// Selects SUT data rows with no qualifying link but coverage above 0; disjoint from the
		// rows set to 100 above.
		sutsToUpdate = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_NOTCOVERED_SUTS_WITH_POSITIVE_VALUE);
		
		if(sutsToUpdate.size() > 0) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "correcting not covered suts with positive coverage: " + sutsToUpdate + "...");
			
			String query = _UPDATE_SUT_COVERAGE;
			query = query.replaceAll("#coverage#", "0");
			query = query.replaceAll("#data_ids#", CConversionUtils.vectorToDelimitedString(sutsToUpdate));
			errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 3, query, null);
			// Same early return for the uncovered pass.
			if(errorCode < 0) return errorCode;
		}
		
		
		// flag the Sut tree for refresh
		try {
			// Reached only after both SUT passes succeed.
			AppContext.sutTreeState = 1;
		} catch (Exception ex) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't refresh the SUT tree..");
		}
		
		// The last check in apply's sequence, so its code decides whether apply returns 0 or -1
		// once the earlier checks have passed.
		return errorCode;
	}
}
