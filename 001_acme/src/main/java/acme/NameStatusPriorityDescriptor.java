/*
 * Holds a named item's status and priority codes in public fields, set by the constructor and read
 * directly by callers.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An item with name, status and priority.
 */
public class NameStatusPriorityDescriptor extends CDescriptor
{
	public String name;
	public short status;
	public short priority;

	public NameStatusPriorityDescriptor(String name, short status, short priority)
	{
		this.name = name;
		this.status = status;
		this.priority = priority;
	}
}
