/*
 * Converts specification-based links into direct requirement-to-test links. apply first inserts a
 * table_req_test row for each requirement and test that share a specification through links tagged
 * 10. It then empties table_req_test_tag and tags every table_req_test row with '10', and zeroes
 * the coverage of requirement data tagged 10. Finally it runs CPatch_AutoCorrectCoverage with
 * false. The four SQL steps run in that order, and the first negative engine result is returned at
 * once, skipping the rest.
 */
package com.zenrano.xstudio.patch;

import acme.ReportExportable;
import acme.AppContext;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

public class CPatch_DisableSpecificationTree implements ReportExportable
{

	//							-------------------------------------------------------------------------------------------------------------------
	//							*** Constants Management
	//							-------------------------------------------------------------------------------------------------------------------

	public static final String _CREATE_RELATIONSHIPS =
			"INSERT INTO table_req_test (requirement_id, test_id, conn_index) " +

			"SELECT DISTINCT requirement_id, test_id, conn_index " +
			"FROM table_req_spec, table_req_spec_tag, table_spec_test, table_spec_test_tag " +
			"WHERE table_req_spec.link_id = table_req_spec_tag.link_id " +
			"AND table_req_spec_tag.tag_id = 10 " +
			"AND table_spec_test.link_id = table_spec_test_tag.link_id " +
			"AND table_spec_test_tag.tag_id = 10 " +
			"AND table_req_spec.specification_id = table_spec_test.specification_id";


	/**
	 * Removes every tag row, so the insert below leaves exactly one tag row for each row of
	 * table_req_test.
	 */
	public static final String _CLEAR_LINK_VERSIONS =
			"DELETE FROM table_req_test_tag";

	public static final String _SET_LINK_VERSIONS =
			"INSERT INTO table_req_test_tag " +

			"SELECT table_req_test.link_id, '10' " +
			"FROM table_req_test";


	public static final String _CLEAR_COVERAGE =
			"UPDATE table_req_int_data " +
			" SET coverage=0 WHERE data_id IN" +
			"   ( " +
			" \tSELECT DISTINCT data_id" +
			" \tFROM table_req_int_data_tag" +
			" \tWHERE tag_id = 10 " +
			" )";

	//											-------------------------------------------------------------------------------------------------------------------
	//											//************************//
	//											 public  Implementation
	//											//************************//
	//											-------------------------------------------------------------------------------------------------------------------

	public CPatch_DisableSpecificationTree()
	{
	}


	/**
	 * The thread is ignored because the patch keeps no thread state.
	 */
	public void setThread (CThread thread)
	{
	}


	public int apply()
	{
		int ret  =  0;

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "creating the relationships...");

		ret =  ServiceLocator.getSelectEngine().executeQuery((short) 2, _CREATE_RELATIONSHIPS, null);
		if(ret  <  0) return ret;

		// Link creation must run before tagging, because otherwise the rows it inserts would stay
		// untagged.
		ret =  ServiceLocator.getSelectEngine().executeQuery((short) 4, _CLEAR_LINK_VERSIONS, null);
		if(ret  <  0) return ret;

		ret =  ServiceLocator.getSelectEngine().executeQuery((short) 2, _SET_LINK_VERSIONS, null);
		if(ret  <  0) return ret;

		ret =  ServiceLocator.getSelectEngine().executeQuery((short) 3, _CLEAR_COVERAGE, null);
		if(ret  <  0) return ret;

		// The coverage patch's result becomes this patch's return value.
		ret =  (new CPatch_AutoCorrectCoverage(false)).apply();

		return ret;
	}
}
