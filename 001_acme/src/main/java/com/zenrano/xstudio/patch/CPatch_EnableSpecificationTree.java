/*
 * Rebuilds specification-to-test links from the direct requirement-to-test links of one connector.
 * apply picks the first connector whose type is 1 and fills its index and a tag condition into
 * _GET_REQ_TEST. queryGroupedTests turns that query's rows into a map from the first column to the
 * list of second-column values. apply then reads the "content" array of an ApiQueries request. For
 * each entry whose "r" value has a group, it passes that group and the entry's "s" value to
 * insertSpecificationTestLinks. It ends by running CPatch_AutoCorrectCoverage with true.
 */
package com.zenrano.xstudio.patch;

import acme.ReportExportable;
import acme.AppContext;
import acme.ServiceLocator;
import acme.SqlEscaper;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.ApiQueries;
import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CPatch_EnableSpecificationTree implements ReportExportable
{

	//							-------------------------------------------------------------------------------------------------------------------
	//							*** Constants Management
	//							-------------------------------------------------------------------------------------------------------------------

	public static final String _GET_REQ_TEST =
			"SELECT requirement_id, test_id " +

			" FROM table_req_test, table_req_test_tag" +

			" WHERE conn_index=#conn_index# #condition_current_link_req_test#" +

			" ORDER BY requirement_id";


	public static final String _CLEAR_COVERAGE =
			"UPDATE table_spec_data " +
			" SET coverage=0 WHERE data_id IN" +
			"   ( " +
			" \tSELECT DISTINCT data_id" +
			" \tFROM table_spec_data_tag" +
			" \tWHERE tag_id = 10 " +
			" )";

	//											-------------------------------------------------------------------------------------------------------------------
	//											//************************//
	//											 public  Implementation
	//											//************************//
	//											-------------------------------------------------------------------------------------------------------------------

	public CPatch_EnableSpecificationTree()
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

		///////////////////////////////////////////////////
		// *** Look for the valid connector
		//
		int index = -1;
		// Only the first match is used. If no connector has type 1, index stays -1 and that value
		// is written into the query as is.
		for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; ++i)
		{
			if (AppContext.requirementConnectorTypes[i] == 1) {index = i; break;}
		}


		///////////////////////////////////////////////////
		// *** Process the link between spec and test
		//
		Hashtable groupedTests = new Hashtable();
		// The tag condition comes from SqlEscaper.getCurrentTestLinkCondition("10"); the template
		// itself adds no join between its two tables.
		String strQueryReqTest = _GET_REQ_TEST.replaceFirst("#conn_index#", "" + index);
		strQueryReqTest = strQueryReqTest.replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition("10"));
		groupedTests = queryGroupedTests(strQueryReqTest);
		// A null map means the SQL read failed, so the patch stops with -1 before making the API
		// request.
		if(groupedTests == null) return -1;


		///////////////////////////////////////////////////
		// *** Rebuild the relationship...
		//

		String jsonStr = "";
		JSONArray ticketsJSON;
		JSONObject ticketJSON;

		//-------------------------------------
		jsonStr = ApiQueries.request("4", "3", "3", "4", "true", "true"  );
		if(!ApiResponses.isSuccess(jsonStr)) return -1;

		JSONObject jiraJSON = new JSONObject(jsonStr);

		// Each element of "content" is read as an object with integer fields "r" and "s".
		ticketsJSON = (JSONArray ) jiraJSON.getJSONArray("content");

		//-------------------------------------

		int    req            =   0;
		int    test           =   0;
		Vector requirementIDs =  null;

		for (int i = 0; i < ticketsJSON.length(); ++i)
		{
			ticketJSON   = (JSONObject)ticketsJSON.get(i);
			req          = ticketJSON.getInt("r");
			test         = ticketJSON.getInt("s");
			// The map's keys are the first column, requirement_id, so "r" is matched against it.
			// The list holds that requirement's test_id values. An entry whose "r" has no group,
			// or an empty group, is skipped.
			requirementIDs  = (Vector)groupedTests.get(req);
			if(requirementIDs  !=  null)
			{
				if(requirementIDs.size()  >  0)
				{
					ret           =  ServiceLocator.getAttachmentManager().insertSpecificationTestLinks(requirementIDs, test          + "");
					// A result of zero or less is only traced. It does not stop the loop, and ret
					// is overwritten by the coverage patch below.
					if(ret <= 0)
					{
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel gen spec]  ", "coudn't link specification with new tests");
					}
				}
			}
		}

		///////////////////////////////////////////////////
		// *** Process the coverage if required...
		//
		ret =  (new CPatch_AutoCorrectCoverage(true)).apply();

		// The return value is the coverage patch's result alone.
		return ret;
	}



	/**
	 * Groups the second column under the first column's value, in row order. On an SQL error it
	 * returns null.
	 */
	private Hashtable queryGroupedTests(String query)
	{
		Connection connection =  null;
		Statement statement   =  null;
		ResultSet resultSet   =  null;
		int   requirementIndex;
		int   specificationIndex;


		Hashtable groupedTests = new Hashtable();


		try
		{
			connection          = AppContext.connectionFactory.getConnection();
			statement           = connection.createStatement();
			resultSet           = statement.executeQuery(query);

			while(resultSet.next())
			{
				requirementIndex   =  resultSet.getInt(1);
				specificationIndex =  resultSet.getInt(2);
				// The first row seen for a key creates its list. For example, rows (3,7), (3,9),
				// (5,2) give {3:[7,9], 5:[2]}, with each list in row order.
				if(groupedTests.get(requirementIndex) == null)
				{
					groupedTests.put(requirementIndex, new Vector() );
				}
				((Vector)groupedTests.get(requirementIndex)).add(new Integer(specificationIndex));
			}

			if (resultSet  !=  null ) {try{ resultSet.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}
			if (statement  !=  null ) {try{ statement.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}
		}
		catch(SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
			// Null tells apply to stop with -1.
			groupedTests = null;
		}
		catch (Exception e)
		{
			// Any other exception is traced, and the map built so far is still returned.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
		}
		finally
		{
			if (resultSet  !=  null ) {try{ resultSet.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}
			if (statement  !=  null ) {try{ statement.close();} catch( SQLException e){CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage()); }}
		}
		// The connection is freed after the finally block, on success and on error alike.
		AppContext.connectionFactory.freeConnection(connection);

		return groupedTests;
	}
}
