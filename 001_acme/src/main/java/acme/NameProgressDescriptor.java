package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An item with name and its progress (completed out of total).
 */
public class NameProgressDescriptor extends CDescriptor
{
	public String name;
	public double completed;
	public double total;

	public NameProgressDescriptor(String name, double completed, double total)
	{
		this.name = name;
		this.completed = completed;
		this.total = total;
	}
}
