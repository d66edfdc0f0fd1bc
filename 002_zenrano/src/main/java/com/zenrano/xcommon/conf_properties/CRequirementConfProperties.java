package com.zenrano.xcommon.conf_properties;

/**
 * The requirement connectors (requirement.conf). "selection.i" names the system of connector i
 * ("Integrated", "Generic", "JIRA 6.4+ (REST)", "Redmine (REST)", "GitLab (REST)" …).
 */
public class CRequirementConfProperties extends CConnectorConfProperties
{
	public String[] requirementSelection, urlNewRequirement;

	public CRequirementConfProperties(String fileName)
	{
		super(fileName);
		requirementSelection = getStrings("selection", "Integrated");
		urlNewRequirement = getStrings("url_new_requirement", "");
	}
}
