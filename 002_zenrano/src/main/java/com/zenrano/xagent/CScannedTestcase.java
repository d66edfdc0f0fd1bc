/*
 * Holds a scanned testcase's number, name and optional parameters, and renders them as one line.
 */
package com.zenrano.xagent;

/** A testcase found while scanning a test on disk. */
public class CScannedTestcase
{
	private final int id;
	private final String name;
	private final String parameters;

	public CScannedTestcase(int id, String name)
	{
		this(id, name, "");
	}

	public CScannedTestcase(int id, String name, String parameters)
	{
		this.id = id;
		this.name = name;
		this.parameters = parameters;
	}

	public String toString()
	{
		// E.g. id 3, name "login", parameters "a=1" gives "3 login (a=1)"; null or empty
		// parameters give "3 login".
		return(this.id + " " + this.name + ((this.parameters == null || this.parameters.length() == 0) ? "" : " (" + this.parameters + ")"));
	}
}
