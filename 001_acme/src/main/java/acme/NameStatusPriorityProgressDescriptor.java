package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An item with name, status, priority and its progress (completed out of total).
 */
public class NameStatusPriorityProgressDescriptor extends CDescriptor
{
	public String name;
	public short status;
	public short priority;
	public double completed;
	public double total;

	public NameStatusPriorityProgressDescriptor(String name, short status, short priority, double completed, double total)
	{
		this.name = name;
		this.status = status;
		this.priority = priority;
		this.completed = completed;
		this.total = total;
	}
}
