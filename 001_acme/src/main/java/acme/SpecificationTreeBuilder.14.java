/*
 * Finds which defects are linked to which tests through test executions for one conn_index,
 * starting from either test ids or defect ids. Each method fills placeholders in the same SQL join
 * and passes the text to queryMap, with rows sorted by test_id then defect_id.
 */
package acme;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CConversionUtils;
import java.util.HashMap;
import java.util.Vector;

public class SpecificationTreeBuilder implements PresetValues,ReportExportable, ReportQueries,
ShortSamples,IConstants,IConstantsResults
{

	private int limit;

	/**
	 * DISTINCT collapses repeats: if tests 5 and 7 each ran twice with defect 9 linked, only the
	 * pairs (5,9) and (7,9) come back.
	 */
	public HashMap findTestDefectPairsByTestIds(int conn_index, Vector testids){

		String sql =
			 "SELECT DISTINCT test_id, defect_id FROM table_test_exec, table_test_exec_def" +
			" WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id"+
			" AND #test_ids#"+
			" AND conn_index=#conn_index#"+	
			" ORDER BY test_id, defect_id";
		

		// the test ids become one or more IN clauses on test_id
		sql = sql.replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, testids, "test_id", false));
		// An int renders as digits and an optional minus sign, so replaceFirst finds no $ or
		// backslash in the replacement text.
		sql = sql.replaceFirst("#conn_index#", conn_index + "");

		return queryMap((short) 1002, sql);
	}

	/**
	 * Same join as above, filtered on defect_id instead of test_id.
	 */
	public HashMap findTestDefectPairsByDefectIds(int conn_index, Vector defectids){

		String sql =
			 "SELECT DISTINCT test_id, defect_id FROM table_test_exec, table_test_exec_def" +
			" WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id"+
			" AND #defect_ids#"+
			" AND conn_index=#conn_index#"+	
			" ORDER BY test_id, defect_id";
			

		// the defect ids become one or more IN clauses on defect_id
		sql = sql.replaceFirst("#defect_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.shortSettingBh, defectids, "defect_id", false));
		sql = sql.replaceFirst("#conn_index#", conn_index + "");

		return queryMap((short) 1002, sql);
	}

}
