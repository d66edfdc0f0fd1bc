/*
 * Carries one exploratory session's name, status code and start and stop dates as public fields,
 * set by the constructor and read directly.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An exploratory session: name, status, start and stop dates.
 */
public class ExploratorySessionDescriptor extends CDescriptor
{
	public String name;
	public short status;
	public String startDate;
	public String stopDate;

	public ExploratorySessionDescriptor(String name, short status, String startDate, String stopDate)
	{
		this.name = name;
		this.status = status;
		this.startDate = startDate;
		this.stopDate = stopDate;
	}
}
