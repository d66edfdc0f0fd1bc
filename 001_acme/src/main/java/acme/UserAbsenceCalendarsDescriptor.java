package acme;

import java.util.ArrayList;
import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * The absence entries (AbsenceCalendarEntry) of one user.
 */
public class UserAbsenceCalendarsDescriptor extends CDescriptor
{
	public ArrayList entries;

	public UserAbsenceCalendarsDescriptor(ArrayList entries)
	{
		this.entries = entries;
	}
}
