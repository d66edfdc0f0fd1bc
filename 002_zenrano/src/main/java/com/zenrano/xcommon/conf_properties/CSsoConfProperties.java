/*
 * Reads the single sign-on connector settings straight from CConfProperties rather than from the
 * connector base, so it reads its own count and passes it to each getStrings call. The selection,
 * identity-provider URL, key and secret are arrays filled once in the constructor. The
 * self-registration settings are looked up per connector index on each call, each with its own
 * default.
 */
package com.zenrano.xcommon.conf_properties;

/**
 * The single sign-on connectors (sso.conf): "nb_connectors", then per connector i "selection.i"
 * ("OpenID Connect", "Google", "LinkedIn"), "url_idp.i", "key.i", "secret.i" and the
 * self-registration settings "self_registration_*.i".
 */
public class CSsoConfProperties extends CConfProperties
{
	public int nbConnectors;
	public String[] ssoSelection, urlIdp, key, secret;

	public CSsoConfProperties(String fileName)
	{
		super(fileName);
		// A missing or unreadable count gives 0 and empty arrays.
		nbConnectors = getInt("nb_connectors", 0);
		ssoSelection = getStrings("selection", nbConnectors, "OpenID Connect");
		urlIdp = getStrings("url_idp", nbConnectors, "");
		key = getStrings("key", nbConnectors, "");
		secret = getStrings("secret", nbConnectors, "");
	}

	public boolean isSelfRegistrationEnabled(int i) { return getBoolean("self_registration_enabled." + i); }
	public String getSelfRegistrationFolderId(int i) { return getString("self_registration_folder_id." + i, "31"); }
	public String getSelfRegistrationPosition(int i) { return getString("self_registration_position." + i, "Tester"); }
	public String getSelfRegistrationLanguage(int i) { return getString("self_registration_language." + i, "English"); }
	public String getSelfRegistrationLocation(int i) { return getString("self_registration_location." + i, "United States"); }
	public String getSelfRegistrationProfile(int i) { return getString("self_registration_profile." + i, "Viewer"); }
	public String getSelfRegistrationTeamId(int i) { return getString("self_registration_team_id." + i, "10"); }
	public String getSelfRegistrationNameFormat(int i) { return getString("self_registration_name_format." + i, "Email address"); }
	/**
	 * Unlike the other flags, a missing key here reads as enabled.
	 */
	public boolean isSelfRegistrationUserEnabled(int i) { return getBoolean("self_registration_user_enabled." + i, true); }
}
