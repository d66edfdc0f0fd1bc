/*
 * Reads the bug-tracking connector settings on top of the ones shared by every connector. The
 * constructor fills one array per setting, each sized by the connector count the parent has
 * already read. The show-field flags are looked up per connector index on each call.
 */
package com.zenrano.xcommon.conf_properties;

/**
 * The bug-tracking connectors (bugtracking.conf). "selection.i" names the system of connector i
 * ("Integrated", "Generic", "Mantis (REST)", "JIRA 6.4+ (REST)", "Redmine (REST)" …).
 */
public class CBugTrackingConfProperties extends CConnectorConfProperties
{
	public String[] bugTrackingSelection, urlNewBug, colorsSeverity, encoding, jarPath, classPath, server, name, template;

	public CBugTrackingConfProperties(String fileName)
	{
		// Must run first: it loads the file and sets nbConnectors, which every getStrings call
		// below uses as the array length.
		super(fileName);
		bugTrackingSelection = getStrings("selection", "Integrated");
		urlNewBug = getStrings("url_new_bug", "");
		colorsSeverity = getStrings("colors_severity", "");
		encoding = getStrings("encoding", "Auto");
		jarPath = getStrings("jar_path", "");
		classPath = getStrings("class_path", "");
		server = getStrings("server", "");
		name = getStrings("name", "");
		template = getStrings("template", "");
	}

	public boolean doesShowPlatformField(int i) { return getBoolean("show_platform_field." + i); }
	public boolean doesShowOsField(int i) { return getBoolean("show_os_field." + i); }
	public boolean doesShowFixTargetDateField(int i) { return getBoolean("show_fix_target_date_field." + i); }
	public boolean doesShowFixTargetVersionField(int i) { return getBoolean("show_fix_target_version_field." + i); }
	public boolean doesShowFixPatchesField(int i) { return getBoolean("show_fix_patches_field." + i); }
}
