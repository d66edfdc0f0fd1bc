/*
 * Checks how CSqlUtils expands the #LOOP_START#…#LOOP_STOP# block of a SQL template into one row
 * per value, filling placeholders from fixed strings, vectors, hashtables or per-agent instance
 * counts, splitting rows over several statements past MAX_ROWS_PER_STATEMENT, quoting text, and
 * writing date literals by database type.
 */
package com.zenrano.xcommon.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class CSqlUtilsTest
{
	@Test
	void loopIsRepeatedPerValueWithSeparator()
	{
		Vector<String> sqls = CSqlUtils.computeMultipleStatement("INSERT INTO t VALUES #LOOP_START#(#g#, #id#)#LOOP_STOP#",
			"#g#", "7", "#id#", new Vector<Integer>(java.util.List.of(1, 2)), ",");
		// Two ids give the loop body twice, joined by ","; the fixed "7" fills #g# in each row,
		// and everything comes back as a single statement.
		assertEquals(java.util.List.of("INSERT INTO t VALUES (7, 1),(7, 2)"), sqls);
		sqls = CSqlUtils.computeMultipleStatement("INSERT INTO t #LOOP_START#SELECT #a#, #b# #LOOP_STOP#",
			"#a#", new Vector<Integer>(java.util.List.of(1, 2)), "#b#", new Vector<Integer>(java.util.List.of(3)), "UNION ALL ");
		// #b# has one value and #a# has two, yet two rows come out, both using 3 for #b#.
		assertEquals("INSERT INTO t SELECT 1, 3 UNION ALL SELECT 2, 3 ", sqls.get(0));
	}

	@Test
	void longLoopsAreSplitAndTextIsQuoted()
	{
		Vector<Integer> ids = new Vector<Integer>();
		for (int i = 0; i < CSqlUtils.MAX_ROWS_PER_STATEMENT + 1; i++)
			ids.add(i);
		// One id past the limit is enough to give a second statement.
		assertEquals(2, CSqlUtils.computeMultipleStatement("INSERT ALL #LOOP_START#INTO t VALUES (#id#)#LOOP_STOP# SELECT * FROM dual", "#id#", ids, " ").size());
		Hashtable<String, String> messages = new Hashtable<String, String>();
		messages.put("5", "it's");
		assertEquals("INSERT INTO t VALUES (5, 'it''s')",
			CSqlUtils.computeMultipleStatement("INSERT INTO t VALUES #LOOP_START#(#id#, #m#)#LOOP_STOP#", "#id#", "#m#", messages, ",", (short) 2).get(0));
	}

	@Test
	void sessionAgentsGetOneRowPerInstance()
	{
		Hashtable<Integer, Integer> nb = new Hashtable<Integer, Integer>();
		nb.put(3, 2);
		Hashtable<Integer, Short> sync = new Hashtable<Integer, Short>();
		sync.put(3, (short) 1);
		// Agent 3 has 2 instances, so there are rows for instance 0 and instance 1; sync 1 and the
		// true flag, written as 1, fill the rest of each row.
		assertEquals("VALUES (9, 3, 0, 1, 1),(9, 3, 1, 1, 1)", CSqlUtils.computeMultipleStatementToAffectSessionAgents(
			"VALUES #LOOP_START#(#s#, #a#, #i#, #y#, #any#)#LOOP_STOP#", "#s#", "9", "#a#", "#i#", nb, "#y#", sync, "#any#", true, ",").get(0));
	}

	@Test
	void datesFollowTheDatabaseType()
	{
		String d = "2024-01-02 03:04:05";
		assertEquals("'" + d + "'", CSqlUtils.dateTime(d, (short) 1));
		assertEquals("'" + d + "'", CSqlUtils.dateTime(d, (short) 4));
		assertEquals("TO_DATE('" + d + "', 'YYYY-MM-DD HH24:MI:SS')", CSqlUtils.dateTime(d, (short) 2));
		assertEquals("CONVERT(datetime, '" + d + "', 120)", CSqlUtils.dateTime(d, (short) 3));
	}
}
