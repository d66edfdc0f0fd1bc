package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An item with name, priority and its progress (completed out of total).
 */
public class NamePriorityProgressDescriptor extends CDescriptor
{
	public String name;
	public short priority;
	public double completed;
	public double total;

	public NamePriorityProgressDescriptor(String name, short priority, double completed, double total)
	{
		this.name = name;
		this.priority = priority;
		this.completed = completed;
		this.total = total;
	}
}
