package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An item with name, status and its progress (completed out of total).
 */
public class NameStatusProgressDescriptor extends CDescriptor
{
	public String name;
	public short status;
	public double completed;
	public double total;

	public NameStatusProgressDescriptor(String name, short status, double completed, double total)
	{
		this.name = name;
		this.status = status;
		this.completed = completed;
		this.total = total;
	}
}
