package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * One absence of a user: day, from, to and half-day flag.
 */
public class AbsenceCalendarEntry extends CDescriptor
{
	public short day;
	public String from;
	public String to;
	public short halfDay;

	public AbsenceCalendarEntry(short day, String from, String to, short halfDay)
	{
		this.day = day;
		this.from = from;
		this.to = to;
		this.halfDay = halfDay;
	}
}
