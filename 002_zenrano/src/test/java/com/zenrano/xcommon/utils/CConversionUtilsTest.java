/*
 * Checks XML to JSON conversion that keeps attribute values as strings and repeated elements as
 * arrays, IN clauses split by database type, and a database time string kept unchanged under
 * another default time zone.
 */
package com.zenrano.xcommon.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CConversionUtilsTest
{
	@Test
	void xmlToJsonKeepsStringsAndRepeatsAsArrays()
	{
		String json = CConversionUtils.xmlToJson("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list><object id=\"1\" name=\"a\"/><object id=\"2\" name=\"b\"/></list>");
		JSONObject first = new JSONObject(json).getJSONObject("list").getJSONArray("object").getJSONObject(0);
		assertEquals("1", first.getString("id"));
		assertEquals("[1, 2]", CConversionUtils.jsonIdListToIntegerVector(json, "object").toString());
		// With the extra true flag, readOnly="false" comes out as "true".
		assertEquals("true", new JSONObject(CConversionUtils.xmlToJson("<form><formItem id=\"1\" readOnly=\"false\"/></form>", true))
			.getJSONObject("form").getJSONObject("formItem").getString("readOnly"));
	}

	@Test
	void inClauseIsSplitForOracleOnly()
	{
		Vector<Integer> ids = new Vector<Integer>();
		for (int i = 1; i <= 1001; i++)
			ids.add(i);
		// Type 2 splits 1001 ids into two IN lists joined by OR, the first ending at 1000; type 4
		// keeps a single list.
		String oracle = CConversionUtils.splitVectorIntegerToMultipleInClause((short) 2, ids, "c", false);
		assertEquals(2, oracle.split(" IN \\(").length - 1);
		assertEquals(true, oracle.contains(",1000) OR c IN (1001))"));
		assertEquals(1, CConversionUtils.splitVectorIntegerToMultipleInClause((short) 4, ids, "c", false).split(" IN \\(").length - 1);
		// The true flag turns the clause into NOT IN, and an empty list gives the always-false
		// 1=0.
		assertEquals("(c NOT IN (1,2))", CConversionUtils.splitVectorIntegerToMultipleInClause((short) 1, new Vector<Integer>(java.util.List.of(1, 2)), "c", true));
		assertEquals("1=0", CConversionUtils.splitVectorIntegerToMultipleInClause((short) 1, new Vector<Integer>(), "c"));
	}

	@Test
	void databaseTimeStringKeepsItsTimeWhateverTheDefaultTimezone()
	{
		String zone = CCalendarUtils.DEFAULT_TIMEZONE;
		// Picks a zone whose raw offset differs from the JVM default, UTC when the default is nine
		// hours ahead and Asia/Tokyo otherwise, and restores the shared static afterwards.
		CCalendarUtils.DEFAULT_TIMEZONE = java.util.TimeZone.getDefault().getRawOffset() == 9 * 3600000 ? "UTC" : "Asia/Tokyo";
		try
		{
			assertEquals("2024-03-05 10:20:30", CCalendarUtils.databaseTimeStringToString("2024-03-05 10:20:30"));
		}
		finally
		{
			CCalendarUtils.DEFAULT_TIMEZONE = zone;
		}
	}
}
