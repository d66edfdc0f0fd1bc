package acme;

import java.util.ArrayList;
import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * The holiday entries (HolidayCalendarEntry) of one calendar.
 */
public class UserHolidayCalendarsDescriptor extends CDescriptor
{
	public ArrayList entries;

	public UserHolidayCalendarsDescriptor(ArrayList entries)
	{
		this.entries = entries;
	}
}
