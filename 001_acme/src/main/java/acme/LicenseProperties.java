package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The properties a LicenseRecord carries (read as java.util.Properties): plugin_type,
 * license_type (TRIAL or REGISTERED), end_date, servers and databases (";"-separated), version,
 * max_users, registered_to, license_id and serial.
 */
public class LicenseProperties
{
	private static final String[] KEYS = {"plugin_type", "license_type", "end_date", "servers", "databases", "version", "max_users", "registered_to", "license_id", "serial"};

	private final Properties properties = new Properties();

	public LicenseProperties(InputStream in)
	{
		try
		{
			properties.load(in);
		}
		catch (IOException | IllegalArgumentException e)
		{
			properties.clear();
		}
	}

	/** every key present, and an end date that reads as a date */
	public boolean isValid()
	{
		for (int i = 0; i < KEYS.length; i++)
		{
			if (properties.getProperty(KEYS[i]) == null)
				return false;
		}
		try
		{
			return CCalendarUtils.stringToCalendar(getEndDate()) != null;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	private String get(String key)
	{
		return properties.getProperty(key, "").trim();
	}

	public String getPluginType()		{ return get("plugin_type"); }
	public String getLicenseType()		{ return get("license_type"); }
	public String getEndDate()			{ return get("end_date"); }
	public String getServers()			{ return get("servers"); }
	public String getDatabases()		{ return get("databases"); }
	public String getVersion()			{ return get("version"); }
	public String getMaxUsers()			{ return get("max_users"); }
	public String getRegisteredTo()		{ return get("registered_to"); }
	public String getLicenseId()		{ return get("license_id"); }
	public String getSerial()			{ return get("serial"); }

	/** whole days from the time given (millis) to the end date */
	public long getRemainingDays(long time)
	{
		return (CCalendarUtils.stringToCalendar(getEndDate()).getTimeInMillis() - time) / (24L * 60 * 60 * 1000);
	}

	public String getRemainingTime(long time)
	{
		return getRemainingDays(time) + " days";
	}

	/** the properties sorted by key, one "key=value" a line: the text the record's digest is computed on */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		TreeMap sorted = new TreeMap(properties);
		for (Object key : sorted.keySet())
			buffer.append(key).append('=').append(sorted.get(key)).append('\n');
		return buffer.toString();
	}
}
