package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * One holiday period: from and to.
 */
public class HolidayCalendarEntry extends CDescriptor
{
	public String from;
	public String to;

	public HolidayCalendarEntry(String from, String to)
	{
		this.from = from;
		this.to = to;
	}
}
