/*
 * Parses a user's preferences text into per-connector arrays for bug tracking and for
 * requirements. The text carries no connector count, so countConnectors derives one from the
 * highest index among the keys of each prefix, and every array of that family gets that length.
 * Passwords stay in the arrays as written and are decoded only when their getters are called.
 */
package com.zenrano.xcommon.conf_properties;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * A user's own settings for the bug-tracking and requirement connectors, read from the
 * preferences text stored for the user (java.util.Properties text, one "name.i" key per connector
 * i, e.g. "bug_tracking_user_based_settings_enabled.0=true", "bug_tracking_username.0=jdoe",
 * "requirement_filter_projects.1=DEMO"). Each array covers the connectors the text names.
 */
public class CUserPreferencesConfProperties extends CConfProperties
{
	public boolean[] thirdPartyBugTrackingUserBasedSettingsEnabled, thirdPartyRequirementUserBasedSettingsEnabled;
	public String[] thirdPartyBugTrackingUsername, thirdPartyBugTrackingPassword, thirdPartyBugTrackingFilterProjects,
		thirdPartyBugTrackingFilterIssueTypes, thirdPartyBugTrackingFilterStatus, thirdPartyBugTrackingFilterCustomArgument,
		thirdPartyBugTrackingCustomFields;
	public String[] thirdPartyRequirementUsername, thirdPartyRequirementPassword, thirdPartyRequirementFilterProjects,
		thirdPartyRequirementFilterIssueTypes, thirdPartyRequirementFilterStatus, thirdPartyRequirementFilterCustomArgument,
		thirdPartyRequirementCustomFields;

	public CUserPreferencesConfProperties(String userId, String preferences)
	{
		// Starts from an empty Properties so the getters never see null, even when the text is
		// null or fails to load.
		super(new Properties());
		try {
			properties.load(new StringReader(preferences == null ? "" : preferences));
		} catch (IOException e) {
			System.err.println("cannot read the preferences of user " + userId + ": " + e.getMessage());
		}
		// For example, the keys bug_tracking_username.0 and bug_tracking_filter_status.2 give n =
		// 3; index 1 then reads the defaults (false or an empty string).
		int n = countConnectors("bug_tracking_");
		thirdPartyBugTrackingUserBasedSettingsEnabled = new boolean[n];
		// Only "true" in any case or "1" enables a connector; any other value, or a missing key,
		// gives false.
		for (int i = 0; i < n; i++) thirdPartyBugTrackingUserBasedSettingsEnabled[i] = getBoolean("bug_tracking_user_based_settings_enabled." + i);
		thirdPartyBugTrackingUsername = getStrings("bug_tracking_username", n, "");
		thirdPartyBugTrackingPassword = getStrings("bug_tracking_password", n, "");
		thirdPartyBugTrackingFilterProjects = getStrings("bug_tracking_filter_projects", n, "");
		thirdPartyBugTrackingFilterIssueTypes = getStrings("bug_tracking_filter_issue_types", n, "");
		thirdPartyBugTrackingFilterStatus = getStrings("bug_tracking_filter_status", n, "");
		thirdPartyBugTrackingFilterCustomArgument = getStrings("bug_tracking_filter_custom_argument", n, "");
		thirdPartyBugTrackingCustomFields = getStrings("bug_tracking_custom_fields", n, "");
		// Requirements are counted separately, so the two families can have different lengths.
		n = countConnectors("requirement_");
		thirdPartyRequirementUserBasedSettingsEnabled = new boolean[n];
		for (int i = 0; i < n; i++) thirdPartyRequirementUserBasedSettingsEnabled[i] = getBoolean("requirement_user_based_settings_enabled." + i);
		thirdPartyRequirementUsername = getStrings("requirement_username", n, "");
		thirdPartyRequirementPassword = getStrings("requirement_password", n, "");
		thirdPartyRequirementFilterProjects = getStrings("requirement_filter_projects", n, "");
		thirdPartyRequirementFilterIssueTypes = getStrings("requirement_filter_issue_types", n, "");
		thirdPartyRequirementFilterStatus = getStrings("requirement_filter_status", n, "");
		thirdPartyRequirementFilterCustomArgument = getStrings("requirement_filter_custom_argument", n, "");
		thirdPartyRequirementCustomFields = getStrings("requirement_custom_fields", n, "");
	}

	/**
	 * @return one more than the highest connector index of the keys starting with the prefix
	 */
	private int countConnectors(String prefix)
	{
		int n = 0;
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(prefix)) continue;
			try {
				// Takes the text after the last dot as the index. A key with no numeric suffix, or
				// with no dot (where the whole key is parsed), throws and is skipped; if no key
				// qualifies the result is 0.
				n = Math.max(n, Integer.parseInt(key.substring(key.lastIndexOf('.') + 1)) + 1);
			} catch (NumberFormatException e) {
			}
		}
		return n;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when i is not below the counted connectors. Decoding
	 * uses whatever cipher is installed at the moment of the call.
	 */
	public String getThirdPartyBugTrackingPassword(int i) { return decode(thirdPartyBugTrackingPassword[i]); }
	public String getThirdPartyRequirementPassword(int i) { return decode(thirdPartyRequirementPassword[i]); }
}
