/*
 * Deletes link rows in table_sut_req, table_req_spec and table_req_test whose requirement_id no
 * longer appears in table_req_int. apply runs checkRequirementLinks only when the first entry of
 * AppContext.requirementPropsAlt.requirementSelection equals "Integrated"; otherwise it returns 0
 * without touching the database. checkRequirementLinks handles the three link tables in turn, each
 * by selecting the orphaned requirement ids and then deleting every link row that carries one of
 * them. It stops at the first negative result.
 */
package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Vector;

/**
 * this patch deletes the sut-req, req-spec and req-test links that point
 * to requirements no longer present in table_req_int.
 */
public class CPatch_AutoCorrectLinks implements ReportExportable {
	/**
	 * Example: if table_sut_req holds requirement 12 and table_req_int has no row with id 12, then
	 * 12 is returned once, however many SUTs link to it.
	 */
	public static final String _GET_USELESS_SUT_REQUIREMENT_LINKS = "SELECT DISTINCT requirement_id FROM table_sut_req WHERE requirement_id NOT IN ("+
	                                                                "   SELECT DISTINCT requirement_id"+
																	"   FROM table_req_int " +
																	")";
	/**
	 * Removes every link row for each listed id, not just one row per id.
	 */
	public static final String _DELETE_USELESS_SUT_REQUIREMENT_LINKS = "DELETE FROM table_sut_req WHERE requirement_id IN (#list#)";
	
	
	/**
	 * Same orphan test as for SUT links, applied to table_req_spec.
	 */
	public static final String _GET_USELESS_REQUIREMENT_SPEC_LINKS = "SELECT DISTINCT requirement_id FROM table_req_spec WHERE requirement_id NOT IN ("+
	                                                                "   SELECT DISTINCT requirement_id"+
																	"   FROM table_req_int " +
																	")";
	public static final String _DELETE_USELESS_REQUIREMENT_SPEC_LINKS = "DELETE FROM table_req_spec WHERE requirement_id IN (#list#)";
	
	
	/**
	 * Same orphan test, applied to table_req_test.
	 */
	public static final String _GET_USELESS_REQUIREMENT_TEST_LINKS = "SELECT DISTINCT requirement_id FROM table_req_test WHERE requirement_id NOT IN ("+
	                                                                "   SELECT DISTINCT requirement_id"+
																	"   FROM table_req_int " +
																	")";
	
	public static final String _DELETE_USELESS_REQUIREMENT_TEST_LINKS = "DELETE FROM table_req_test WHERE requirement_id IN (#list#)";
		
	
    //************************************************************************//
	
    /**
     * constructor(s)
     */
    public CPatch_AutoCorrectLinks() {}
    
	/**
	 * The argument is ignored; the patch runs without a thread.
	 */
	public void setThread(CThread thread) {}
	
	/**
	 * only applies if requirements are integrated.
	 */
	public int apply() {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "applying CPatch_AutoCorrectLinks...");
		
		// Stays 0 when the requirement selection is not "Integrated".
		int errorCode = 0;
		
		// check the requirement selection //
		if(
			(AppContext.requirementPropsAlt.requirementSelection[0].equals("Integrated") == true)
		) {
			errorCode = checkRequirementLinks();
			// Any negative code from checkRequirementLinks is reported as -1; a non-negative code
			// is not passed on, and 0 is returned.
			if(errorCode < 0) return -1;
		}
		
		
		return 0;
	}
	
	/**
	 * deletes the links to requirements that are no longer present in table_req_int.
	 */
	public int checkRequirementLinks() {
		// Holds the latest delete result; 0 if no table had orphaned links.
		int errorCode = 0;
		
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking requirement links...");
		
		Vector deletedRequirements = null;
		
		// check the sut-req links //
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking sut-reqs...");
		
		// An empty result skips the delete for this table.
		deletedRequirements = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_USELESS_SUT_REQUIREMENT_LINKS);
		if(deletedRequirements.size() > 0) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "deleting requirements "+deletedRequirements+"...");
			
			// replaceFirst is enough because the template contains #list# only once.
			String query = _DELETE_USELESS_SUT_REQUIREMENT_LINKS.replaceFirst("#list#", CConversionUtils.vectorToDelimitedString(deletedRequirements));
			errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 4, query, null);
			// A negative result returns at once, leaving the req-spec and req-test tables
			// unchecked.
			if(errorCode < 0) return errorCode;
		}
		
		// check the req-spec links //
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking req-specs...");
		
		// Each table is checked against table_req_int on its own, so the earlier delete does not
		// change which ids are found here.
		deletedRequirements = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_USELESS_REQUIREMENT_SPEC_LINKS);
		if(deletedRequirements.size() > 0) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "deleting requirements "+deletedRequirements+"...");
			
			String query = _DELETE_USELESS_REQUIREMENT_SPEC_LINKS.replaceFirst("#list#", CConversionUtils.vectorToDelimitedString(deletedRequirements));
			errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 4, query, null);
			// A negative result returns before the req-test links are checked.
			if(errorCode < 0) return errorCode;
		}
		
		// check the req-test links //
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "checking req-tests...");
		
		// Last of the three tables; orphans are again found only by the absence of the requirement
		// id from table_req_int.
		deletedRequirements = ServiceLocator.getSelectEngine().queryVector((short) 10, _GET_USELESS_REQUIREMENT_TEST_LINKS);
		if(deletedRequirements.size() > 0) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "deleting requirements "+deletedRequirements+"...");
			
			String query = _DELETE_USELESS_REQUIREMENT_TEST_LINKS.replaceFirst("#list#", CConversionUtils.vectorToDelimitedString(deletedRequirements));
			errorCode = ServiceLocator.getSelectEngine().executeQuery((short) 4, query, null);
			if(errorCode < 0) return errorCode;
		}
		
		// Returns the code of the last delete run, or 0 when nothing was deleted.
		return errorCode;
	}
}
