/*
 * A plain value holder filled once by its constructor. Its fields stay public and mutable, and
 * status and priority take whatever codes the caller gives, with no range check.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A requirement or specification: name, description, status and priority.
 */
public class NameDescriptionStatusPriorityDescriptor extends CDescriptor
{
	public String name;
	public String description;
	public short status;
	public short priority;

	public NameDescriptionStatusPriorityDescriptor(String name, String description, short status, short priority)
	{
		this.name = name;
		this.description = description;
		this.status = status;
		this.priority = priority;
	}
}
