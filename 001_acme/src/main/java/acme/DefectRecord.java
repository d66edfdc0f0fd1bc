package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A defect with name, status, priority, severity and its progress (completed out of total).
 */
public class DefectRecord extends CDescriptor
{
	public String name;
	public short status;
	public short priority;
	public short severity;
	public double completed;
	public double total;

	public DefectRecord(String name, short status, short priority, short severity, double completed, double total)
	{
		this.name = name;
		this.status = status;
		this.priority = priority;
		this.severity = severity;
		this.completed = completed;
		this.total = total;
	}
}
