package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A task: name, estimated duration and subtask flag.
 */
public class TaskDescriptor extends CDescriptor
{
	public String name;
	public double estimatedDuration;
	public boolean subtask;

	public TaskDescriptor(String name, double estimatedDuration, boolean subtask)
	{
		this.name = name;
		this.estimatedDuration = estimatedDuration;
		this.subtask = subtask;
	}
}
