package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A schedule: name and its recurrence pattern.
 */
public class ScheduleDescriptor extends CDescriptor
{
	public String name;
	public String pattern;

	public ScheduleDescriptor(String name, String pattern)
	{
		this.name = name;
		this.pattern = pattern;
	}
}
