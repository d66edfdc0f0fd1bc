/*
 * Carries the identifiers, status, severity and priority codes and project data of one defect as
 * public fields. Each shorter constructor fills its missing arguments and delegates down to the
 * eleven-argument one, and toString joins the main fields into one line.
 */
package com.zenrano.xcommon.type.descriptor;

public class CDefectDescriptor extends CDescriptor
{
	public int id;
	public int externalId;
	public String name;
	public String key;
	public short status;
	public short severity;
	public short priority;
	public int projectId;
	public String projectKey;
	public String projectName;
	public String url;
	
	public CDefectDescriptor()
	{
		// Every number starts at -1 and every string at "", and externalId copies the id, so it is
		// -1 too.
		this(-1, "", "", (short)-1, (short)-1, (short)-1, -1, "", "");
	}

	public CDefectDescriptor(int id, String name, short status, short severity, short priority)
	{
		// The key defaults to the id as text, so id 42 gives key "42".
		this(id, "" + id, name, status, severity, priority, -1, "", "");
	}

	public CDefectDescriptor(int id, String name, short status, short severity, short priority, int projectId, String projectName, String url)
	{
		this(id, "" + id, name, status, severity, priority, projectId, projectName, url);
	}

	public CDefectDescriptor(int id, String key, String name, short status, short severity, short priority, int projectId, String projectName, String url)
	{
		// externalId repeats the id, and projectKey starts empty.
		this(id, id, key, name, status, severity, priority, projectId, "", projectName, url);
	}

	public CDefectDescriptor(int id, int externalId, String key,  String name, short status, short severity, short priority, int projectId, String projectKey, String projectName, String url)
	{
		this.id = id;
		this.externalId = externalId;
		this.key = key;
		this.name = name;
		this.status = status;
		this.severity = severity;
		this.priority = priority;
		this.projectId = projectId;
		this.projectKey = projectKey;
		this.projectName = projectName;
		this.url = url;	
	}
	
 	/**
 	 * Example: id 42, key "42", name "crash", codes 1, 2, 3 and url "u" print as "42:42:crash
 	 * (1/2/3) - u".
 	 */
 	public String toString()							{return("" + this.id + ":" + this.key + ":" + this.name + " (" + this.status+ "/" + this.severity+ "/" + this.priority+ ")" + " - " + this.url);};	

}
