package com.zenrano.xcommon.conf_properties;

/**
 * The plug-in licence records (plugin.conf), read as they are written.
 */
public class CPluginConfProperties extends CConfProperties
{
	public CPluginConfProperties(String fileName)
	{
		super(fileName);
	}
}
