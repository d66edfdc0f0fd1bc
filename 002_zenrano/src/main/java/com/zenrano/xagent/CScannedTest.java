/*
 * Holds one scanned test file's name, paths and description, and collects its testcases in the
 * order the add methods are called. The testcase Vector is created once, and
 * getScannedTestcaseVector returns that same Vector, so changes made through it show up here.
 * Equality depends only on name and relative path.
 */
package com.zenrano.xagent;

import java.util.Vector;

public class CScannedTest
{
	
	//============================================================ INSTANCE MEMBER
	/** name of the test file (ex. XTESTxxx.xml). */
	private final String name;

	/** absolute file path and name (in filesystem). */
	private final String canonicalPath;

	/** relative path of the test. */
	private final String relativePath;

	/** description of the test. */
	private final String description;

	/** Vector of all <code>ScannedTestcase</code> objects contained in the test. */
	private final Vector<CScannedTestcase> scannedTestcaseVector;
	
	
	//============================================================= CONSTRUCTORS
	public CScannedTest(String name, String relativePath)
	{
		// The relative path also fills the canonical path, and the description is left empty.
		this(name, relativePath, relativePath, "");
	}

	public CScannedTest(String name, String canonicalPath, String relativePath, String description)
	{
		this.name = name;
		this.canonicalPath = canonicalPath;
		this.relativePath = relativePath;
		this.description = description;
		this.scannedTestcaseVector = new Vector<CScannedTestcase>();
	}

	//===================================================== METHODS/OPERATIONS
	public void addScannedTestcase(int id, String canonicalPath)
	{
		// Testcases are appended without checking for an existing id, so the same id can appear
		// twice.
		this.scannedTestcaseVector.add(new CScannedTestcase(id, canonicalPath));
	}	

	public void addScannedTestcase(int id, String canonicalPath, String parameters)
	{
		this.scannedTestcaseVector.add(new CScannedTestcase(id, canonicalPath, parameters));
	}	

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// For relativePath "a/b" and name "T.xml", the header begins "* a/b/T.xml
		// (canonicalPath=".
		sb.append("\n* "+relativePath+"/"+name+" (canonicalPath="+canonicalPath+")\n");
		for(int i=0; i<this.scannedTestcaseVector.size(); i++)
		{
			sb.append("  - "+(CScannedTestcase)this.scannedTestcaseVector.get(i)+"\n");
		}
		return sb.toString();
	}	

	//===================================================== METHODS/OPERATIONS
	public boolean equals(Object obj)
	{
		if(!(obj instanceof CScannedTest))
		{
			return false;
		}	
		// Canonical path, description and testcases are ignored, so two scans of the same file
		// compare equal even if their testcases differ; a null name or relativePath here throws
		// NullPointerException.
		return (((this.name.equals(((CScannedTest)obj).getName())) && (this.relativePath.equals(((CScannedTest)obj).getRelativePath()))) ? true : false);
	}

	
	//===================================================== GETTERS
	public int getNbScannedTestcases()
	{
		return this.scannedTestcaseVector.size();
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getCanonicalPath()
	{
		return this.canonicalPath;
	}

	public String getRelativePath()
	{
		return this.relativePath;
	}

	public String getDescription()
	{
		return this.description;
	}

	public Vector<CScannedTestcase> getScannedTestcaseVector()
	{
		// Returns the internal Vector itself, not a copy.
		return this.scannedTestcaseVector;
	}
	
}
