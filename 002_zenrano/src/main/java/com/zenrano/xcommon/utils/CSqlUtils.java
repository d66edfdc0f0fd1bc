package com.zenrano.xcommon.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds SQL text from templates holding #tag# placeholders. The part between #LOOP_START# and
 * #LOOP_STOP# is repeated once per row, the repetitions joined with a separator ("," for
 * MySQL/MariaDB VALUES lists, " " for Oracle INSERT ALL, "UNION ALL " for SQL Server). Rows are
 * cut into several statements of at most MAX_ROWS_PER_STATEMENT rows.
 * Database types: 1 MySQL, 2 Oracle, 3 SQL Server, 4 MariaDB.
 */
public class CSqlUtils
{
	public static final String LOOP_START = "#LOOP_START#";
	public static final String LOOP_STOP = "#LOOP_STOP#";
	public static final int MAX_ROWS_PER_STATEMENT = 500;

	/** replaces every pair[0] of the template by pair[1] */
	public static String computeStatement(String template, String[][] tagValues)
	{
		for (int i = 0; i < tagValues.length; i++)
			template = template.replace(tagValues[i][0], tagValues[i][1] == null ? "NULL" : tagValues[i][1]);
		return template;
	}

	/** one row per value */
	public static Vector<String> computeMultipleStatement(String template, String tag, Vector values, String separator)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (Object value : values)
			rows.add(new String[][] {{tag, "" + value}});
		return expand(template, rows, separator);
	}

	/** tag1 gets value1 in every row, one row per value of the vector */
	public static Vector<String> computeMultipleStatement(String template, String tag1, String value1, String tag, Vector values, String separator)
	{
		return computeMultipleStatement(template.replace(tag1, value1), tag, values, separator);
	}

	/** one row per pair (a, b) of the two vectors (cross product) */
	public static Vector<String> computeMultipleStatement(String template, String tagA, Vector valuesA, String tagB, Vector valuesB, String separator)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (Object a : valuesA)
			for (Object b : valuesB)
				rows.add(new String[][] {{tagA, "" + a}, {tagB, "" + b}});
		return expand(template, rows, separator);
	}

	/** one row per entry: the key goes to keyTag, the value to valueTag as a text literal of the database type */
	public static Vector<String> computeMultipleStatement(String template, String keyTag, String valueTag, Hashtable table, String separator, short dbType)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (Enumeration keys = table.keys(); keys.hasMoreElements();)
		{
			Object key = keys.nextElement();
			rows.add(new String[][] {{keyTag, "" + key}, {valueTag, textLiteral("" + table.get(key), dbType)}});
		}
		return expand(template, rows, separator);
	}

	/** tag1 gets value1 in every row, one row per entry: key to keyTag, value to valueTag */
	public static Vector<String> computeMultipleStatement(String template, String tag1, String value1, String keyTag, String valueTag, Hashtable table, String separator)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (Enumeration keys = table.keys(); keys.hasMoreElements();)
		{
			Object key = keys.nextElement();
			rows.add(new String[][] {{keyTag, "" + key}, {valueTag, "" + table.get(key)}});
		}
		return expand(template.replace(tag1, value1), rows, separator);
	}

	/** tag1 gets value1 in every row, row i takes the i-th value of each of the five vectors */
	public static Vector<String> computeMultipleStatement(String template, String tag1, String value1, String tagA, Vector valuesA,
		String tagB, Vector valuesB, String tagC, Vector valuesC, String tagD, Vector valuesD, String tagE, Vector valuesE, String separator)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (int i = 0; i < valuesA.size(); i++)
			rows.add(new String[][] {{tagA, "" + valuesA.get(i)}, {tagB, "" + valuesB.get(i)}, {tagC, "" + valuesC.get(i)},
				{tagD, "" + valuesD.get(i)}, {tagE, "" + valuesE.get(i)}});
		return expand(template.replace(tag1, value1), rows, separator);
	}

	/** one row per result {class, subclass, value} (see CConversionUtils.jsonToSnmpResultBinding), filling #class#, #subclass#, #value# */
	public static Vector<String> computeMultipleStatementMonitoring(String template, List results, String separator)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (Object result : results)
		{
			String[] binding = (String[]) result;
			rows.add(new String[][] {{"#class#", textLiteral(binding[0], (short) 0)}, {"#subclass#", textLiteral(binding[1], (short) 0)},
				{"#value#", textLiteral(binding[2], (short) 0)}});
		}
		return expand(template, rows, separator);
	}

	/** one row per instance of each agent: agentToNbInstances gives the number of instances, indexed from 0 in instanceTag */
	public static Vector<String> computeMultipleStatementToAffectSessionAgents(String template, String tag1, String value1, String agentTag,
		String instanceTag, Hashtable agentToNbInstances, String syncTag, Hashtable agentToSync, String anyAgentTag, boolean anyAgent, String separator)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (Enumeration agents = agentToNbInstances.keys(); agents.hasMoreElements();)
		{
			Object agent = agents.nextElement();
			int nbInstances = Integer.parseInt("" + agentToNbInstances.get(agent));
			for (int index = 0; index < nbInstances; index++)
				rows.add(agentRow(agent, agentTag, instanceTag, "" + index, syncTag, agentToSync, anyAgentTag, anyAgent));
		}
		return expand(template.replace(tag1, value1), rows, separator);
	}

	/** one row per agent, carrying its number of instances in nbInstancesTag */
	public static Vector<String> computeMultipleStatementToAffectScheduleAgents(String template, String tag1, String value1, String agentTag,
		String nbInstancesTag, Hashtable agentToNbInstances, String syncTag, Hashtable agentToSync, String anyAgentTag, boolean anyAgent, String separator)
	{
		List<String[][]> rows = new ArrayList<String[][]>();
		for (Enumeration agents = agentToNbInstances.keys(); agents.hasMoreElements();)
		{
			Object agent = agents.nextElement();
			rows.add(agentRow(agent, agentTag, nbInstancesTag, "" + agentToNbInstances.get(agent), syncTag, agentToSync, anyAgentTag, anyAgent));
		}
		return expand(template.replace(tag1, value1), rows, separator);
	}

	/** date literal of the database type for a "yyyy-MM-dd HH:mm:ss" string (or a #tag# replaced later) */
	public static String dateTime(String date, short dbType)
	{
		if (date == null || date.length() == 0)
			return "NULL";
		switch (dbType)
		{
			case 2: return "TO_DATE('" + date + "', 'YYYY-MM-DD HH24:MI:SS')";
			case 3: return "CONVERT(datetime, '" + date + "', 120)";
			default: return "'" + date + "'";
		}
	}

	private static String[][] agentRow(Object agent, String agentTag, String countTag, String count, String syncTag, Hashtable agentToSync,
		String anyAgentTag, boolean anyAgent)
	{
		Object sync = agentToSync == null ? null : agentToSync.get(agent);
		return new String[][] {{agentTag, "" + agent}, {countTag, count}, {syncTag, sync == null ? "0" : "" + sync},
			{anyAgentTag, anyAgent ? "1" : "0"}};
	}

	/** quoted text; MySQL/MariaDB also take backslash as escape character */
	private static String textLiteral(String text, short dbType)
	{
		if (text == null)
			return "NULL";
		if (dbType == 1 || dbType == 4)
			text = text.replace("\\", "\\\\");
		return "'" + text.replace("'", "''") + "'";
	}

	private static Vector<String> expand(String template, List<String[][]> rows, String separator)
	{
		Vector<String> statements = new Vector<String>();
		int start = template.indexOf(LOOP_START);
		int stop = template.indexOf(LOOP_STOP);
		if (start < 0 || stop < start)
		{
			statements.add(template);
			return statements;
		}
		String head = template.substring(0, start);
		String body = template.substring(start + LOOP_START.length(), stop);
		String tail = template.substring(stop + LOOP_STOP.length());
		for (int from = 0; from < rows.size(); from += MAX_ROWS_PER_STATEMENT)
		{
			StringBuilder sb = new StringBuilder(head);
			for (int i = from; i < Math.min(rows.size(), from + MAX_ROWS_PER_STATEMENT); i++)
			{
				if (i > from)
					sb.append(separator);
				sb.append(computeStatement(body, rows.get(i)));
			}
			statements.add(sb.append(tail).toString());
		}
		return statements;
	}
}
