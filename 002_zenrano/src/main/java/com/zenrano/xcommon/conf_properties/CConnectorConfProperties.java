/*
 * Loads the settings shared by every connector type and gives subclasses a getStrings that sizes
 * each array by the connector count. The constructor reads nb_connectors before any array, so each
 * array has that many entries. For example, nb_connectors=2 gives username = {username.0,
 * username.1}, with the default wherever a key is missing. Passwords, certificates and flags are
 * looked up per index on each call instead of being stored.
 */
package com.zenrano.xcommon.conf_properties;

/**
 * A settings file of external connectors: "nb_connectors", then each setting of connector i
 * under "name.i" (e.g. "selection.0", "url_xml_rpc_server.0", "password.0").
 */
abstract class CConnectorConfProperties extends CConfProperties
{
	public int nbConnectors;
	public String[] authentication, username, urlXmlRpcServer, urlXmlRpcServerPostfixIssues, urlXmlRpcServerPostfixProjects, urlPattern;
	public String[] filterProjects, filterIssueTypes, filterStatus, filterCustomArgument, customFields, colorsStatus, colorsPriority;

	protected CConnectorConfProperties(String fileName)
	{
		super(fileName);
		// A missing or non-numeric count gives 0, and a negative count also gives empty arrays
		// through the Math.max in getStrings.
		nbConnectors = getInt("nb_connectors", 0);
		authentication = getStrings("authentication", "Standard (see username and password below)");
		username = getStrings("username", "");
		urlXmlRpcServer = getStrings("url_xml_rpc_server", "");
		urlXmlRpcServerPostfixIssues = getStrings("url_xml_rpc_server_postfix_issues", "");
		urlXmlRpcServerPostfixProjects = getStrings("url_xml_rpc_server_postfix_projects", "");
		urlPattern = getStrings("url_pattern", "");
		filterProjects = getStrings("filter_projects", "");
		filterIssueTypes = getStrings("filter_issue_types", "");
		filterStatus = getStrings("filter_status", "");
		filterCustomArgument = getStrings("filter_custom_argument", "");
		customFields = getStrings("custom_fields", "");
		colorsStatus = getStrings("colors_status", "");
		colorsPriority = getStrings("colors_priority", "");
	}

	/**
	 * Uses nbConnectors, so a call made before the count is read returns an empty array.
	 */
	protected String[] getStrings(String name, String defaultValue)
	{
		return getStrings(name, nbConnectors, defaultValue);
	}

	public String getPassword(int i) { return getPassword("password." + i); }
	public String getCertificate(int i) { return getString("certificate." + i, ""); }
	public boolean isAcceptAnyCertificate(int i) { return getBoolean("accept_any_certificate." + i); }
	public boolean isSynchronous(int i) { return getBoolean("synchronous." + i); }
}
