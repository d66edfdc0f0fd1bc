/*
 * Carries a defect's name and its status, priority, severity and type codes as public short
 * fields, each stored unchanged from the constructor argument of the same name.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A defect: name, status, priority, severity and type.
 */
public class NameStatusSeverityPriorityDescriptor extends CDescriptor
{
	public String name;
	public short status;
	public short priority;
	public short severity;
	public short type;

	public NameStatusSeverityPriorityDescriptor(String name, short status, short priority, short severity, short type)
	{
		this.name = name;
		this.status = status;
		this.priority = priority;
		this.severity = severity;
		this.type = type;
	}
}
