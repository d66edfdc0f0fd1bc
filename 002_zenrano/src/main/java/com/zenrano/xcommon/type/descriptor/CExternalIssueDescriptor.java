/*
 * A mutable issue record with two constructors; the shorter one takes priority before severity and
 * leaves the status empty.
 */
package com.zenrano.xcommon.type.descriptor;

/** An issue created in an external tracker (bug tracker or requirement tool). */
public class CExternalIssueDescriptor extends CDescriptor
{
	public int id;
	public String key;
	public String type;
	public String status;
	public String severity;
	public String priority;
	public String name;
	public String description;

	public CExternalIssueDescriptor(int id, String key, String type, String priority, String severity, String name, String description)
	{
		// Passes the arguments on in the full constructor's severity-then-priority order, so
		// mixing up the two orders silently swaps priority and severity.
		this(id, key, type, "", severity, priority, name, description);
	}

	public CExternalIssueDescriptor(int id, String key, String type, String status, String severity, String priority, String name, String description)
	{
		this.id = id;
		this.key = key;
		this.type = type;
		this.status = status;
		this.severity = severity;
		this.priority = priority;
		this.name = name;
		this.description = description;
	}
}
