package com.zenrano.xcommon.conf_properties;

import com.zenrano.xcommon.crypto.CCipherProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A settings file read with java.util.Properties. Keys are "section.name" (per connector
 * "name.index"); a missing key gives the default its getter names.
 */
abstract class CConfProperties
{
	protected Properties properties = null;

	/**
	 * Reads the file; getProperties() stays null when it is missing or unreadable.
	 */
	protected CConfProperties(String fileName)
	{
		File file = new File(fileName);
		if (!file.isFile()) return;
		try (InputStream in = new FileInputStream(file)) {
			Properties props = new Properties();
			props.load(in);
			properties = props;
		} catch (IOException e) {
			System.err.println("cannot read " + fileName + ": " + e.getMessage());
		}
	}

	protected CConfProperties(Properties properties)
	{
		this.properties = properties;
	}

	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * @return false when the file is missing or one of the keys that must be there is absent
	 */
	public boolean isValid()
	{
		if (properties == null) return false;
		for (String key : requiredKeys()) {
			if (properties.getProperty(key) == null) return false;
		}
		return true;
	}

	protected String[] requiredKeys()
	{
		return new String[] {"nb_connectors"};
	}

	protected String getString(String key, String defaultValue)
	{
		String value = properties == null ? null : properties.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	protected boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	protected boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getString(key, "" + defaultValue);
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	protected int getInt(String key, int defaultValue)
	{
		try {
			return Integer.parseInt(getString(key, "" + defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A stored password, decoded by the installed cipher when there is one.
	 */
	protected String getPassword(String key)
	{
		return decode(getString(key, ""));
	}

	protected static String decode(String value)
	{
		if (value == null || value.length() == 0 || CCipherProvider.getInstance() == null) return value;
		return CCipherProvider.getInstance().decrypt(value);
	}

	/**
	 * The values of "name.0" … "name.(n-1)".
	 */
	protected String[] getStrings(String name, int n, String defaultValue)
	{
		String[] values = new String[Math.max(n, 0)];
		for (int i = 0; i < values.length; i++) values[i] = getString(name + "." + i, defaultValue);
		return values;
	}
}
