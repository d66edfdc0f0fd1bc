/*
 * Builds one string of formItem elements for each requirement connector and one for each
 * bug-tracking connector. Each string lists a settings choice, a username, a password, filters and
 * custom fields. A constructor picks the preferences source: either the shared
 * AppContext.userPreferencesProps, or a CUserPreferencesConfProperties loaded through
 * ServiceLocator for the session's user. It then sizes both public arrays from the connector
 * counts in AppContext and calls buildForms. buildForms fills each slot from the stored
 * preferences when they cover that connector, and otherwise from a default form with empty values.
 * The two form families share one layout and differ in choice id, password label and localization
 * keys.
 */
package acme;

import com.zenrano.xcommon.conf_properties.CUserPreferencesConfProperties;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.servlet.http.HttpSession;

/**
 * The form arrays are filled during construction; calling buildForms again rebuilds every slot
 * from the current preferences object.
 */
public class UserSettingsForm implements ReportExportable {

	/**
	 * Source of every value shown in the filled forms. It is assigned by each constructor before
	 * buildForms reads it, and buildForms dereferences it with no null check, so it must be set
	 * first.
	 */
	private CUserPreferencesConfProperties preferences = null;
	
	/**
	 * One form string per requirement connector, indexed like the connectors and sized to
	 * AppContext.requirementPropsAlt.nbConnectors; buildForms writes every slot.
	 */
	public String[] requirementForms  = null;
	/**
	 * One form string per bug-tracking connector, sized to
	 * AppContext.bugTrackingPropsAlt.nbConnectors and filled the same way.
	 */
	public String[] bugTrackingForms  = null;

	/**
	 * Returns the requirement form used when the stored preferences do not cover a connector. The
	 * choice is preset to "Server only", separator items (type separator, id 0) set off the
	 * credentials group and the filter group, and every value is empty. Help strings come from
	 * AppContext.localization under the Requirement_conf keys and pass through
	 * CTextUtils.escapeAttributeString before going between the attribute quotes. Item ids and
	 * order match the filled form in buildForms, so a connector's layout is the same with or
	 * without preferences.
	 */
	private String defaultRequirementForm () {
		// The result has no enclosing element: items are simply placed side by side, and the
		// trailing empty literal adds nothing, so the string ends with the last item's "/>".
		return
			"<formItem " +
				"type=\"string_choice\"   " +
				"id=\"121\" " +
				"name=\"Settings\"                   " +
				"value=\"Server only (settings below will be ignored)\" " +
				"readOnly=\"false\" " +
				"lineBreak=\"true\">   " +
				"<choice " +
					"value=\"Server only (settings below will be ignored)\" " +
					"enable=\"\" " +
					"disable=\"\"/>   " +
				"<choice " +
					"value=\"Server + user (non-empty settings below will override the server settings)\" " +
					"enable=\"\" " +
					"disable=\"\"/></formItem>" +
			"<formItem " +
				"type=\"separator\" " +
				"id=\"0\" " +
				"name=\"\" " +
				"value=\"\" " +
				"readOnly=\"false\"" +
				"/>" + 
			"<formItem " +
				"type=\"string\"              " +
				"id=\"7\"  " +
				"name=\"username\"                " +
				"value=\"\" " +
				"readOnly=\"false\" " +
				"lineBreak=\"true\" " +
				"mandatory=\"true\"" +
				"/>" +
			"<formItem " +
				"type=\"password_single\"     " +
				"id=\"8\"  " +
				"name=\"password\"                " +
				"value=\"\" " +
				"readOnly=\"false\" " +
				"lineBreak=\"true\"" + 
				" mandatory=\"true\" " +
				"helpString=\"" + 
					CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_password")) +
				"\"/>" +
			"<formItem " +
				"type=\"separator\" " +
				"id=\"0\" " +
				"name=\"\" " +
				"value=\"\" " +
				"readOnly=\"false\"" +
				"/>" + 
			"<formItem " +
				"type=\"string\"              " +
				"id=\"12\" " +
				"name=\"filter projects\"         " +
				"value=\"\" " +
				"readOnly=\"false\" " +
				"lineBreak=\"true\" " +
				"mandatory=\"false\" " +
				"helpString=\"" +
					CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_projects")) +
				"\"" +
				"/>" +
			"<formItem " +
				"type=\"string\"              " +
				"id=\"13\" " +
				"name=\"filter issue types\"      " +
				"value=\"\" " +
				"readOnly=\"false\" " +
				"lineBreak=\"true\" " +
				"mandatory=\"false\" " + 
				"helpString=\"" +
					CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_issue_types")) +
				"\"" +
				"/>" +
			"<formItem " +
				"type=\"string\"              " +
				"id=\"14\" " +
				"name=\"filter status\"           " +
				"value=\"\" " +
				"readOnly=\"false\" " +
				"lineBreak=\"true\" " +
				"mandatory=\"false\" " +
				"helpString=\"" +
					CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_status")) +
				"\"" +
				"/>" + 
			"<formItem " +
				"type=\"unrestricted_string\" " +
				"id=\"328\" " +
				"name=\"filter custom argument\" " +
				"value=\"\" " +
				"readOnly=\"false\" " +
				"mandatory=\"false\" " + 
				"lineBreak=\"true\" " + 
				"helpString=\"" +
					CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_custom_argument")) +
				"\"" +
			"/>" +
			"<formItem " +
				"type=\"separator\" " +
				"id=\"0\" " +
				"name=\"\" " +
				"value=\"\" " +
				"readOnly=\"false\"" +
				"/>" + 
			"<formItem " +
				"type=\"string\"              " +
				"id=\"329\" " +
				"name=\"custom fields\"          " +
				"value=\"\" " +
				"readOnly=\"false\" " +
				"mandatory=\"false\" " +
				"lineBreak=\"true\" " +
				"helpString=\"" +
					CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_custom_fields")) +
				"\"" +
				"/>" + 
			""
		;
	}

	/**
	 * Returns the bug-tracking counterpart of defaultRequirementForm, again with empty values. It
	 * differs in the choice id 122, the password label "password (or API token)" and the
	 * Bugtracking_conf localization keys, and keeps the same items in the same order as the filled
	 * bug-tracking form.
	 */
	private String defaultBugTrackingForm () {
		// Each help string is looked up on every call, so the text follows whatever
		// AppContext.localization holds at that moment.
		return
		"<formItem " +
			"type=\"string_choice\"   " +
			"id=\"122\" " +
			"name=\"Settings\"                           " +
			"value=\"Server only (settings below will be ignored)\" " +
			"readOnly=\"false\" " +
			"lineBreak=\"true\">   " +
			"<choice value=\"Server only (settings below will be ignored)\" " +
			"enable=\"\" " +
			"disable=\"\"/>   " +
			"<choice value=\"Server + user (non-empty settings below will override the server settings)\" " +
			"enable=\"\" " +
			"disable=\"\"/></formItem>" +
		"<formItem " +
			"type=\"separator\" " +
			"id=\"0\" " +
			"name=\"\" " +
			"value=\"\" " +
			"readOnly=\"false\"" +
			"/>" + 
		"<formItem " +
			"type=\"string\"              " +
			"id=\"7\"  " +
			"name=\"username\"                        " +
			"value=\"\" " +
			"readOnly=\"false\" " +
			"lineBreak=\"true\" " +
			"mandatory=\"true\"" +
			"/>" +
		"<formItem " +
			"type=\"password_single\"     " +
			"id=\"8\"  " +
			"name=\"password (or API token)\"         " +
			"value=\"\" " +
			"readOnly=\"false\" " +
			"lineBreak=\"true\" " +
			"mandatory=\"true\" " +
			"helpString=\"" + 
				CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_password")) +
			"\"/>" +
		"<formItem " +
			"type=\"separator\" " +
			"id=\"0\" " +
			"name=\"\" " +
			"value=\"\" " +
			"readOnly=\"false\"" +
			"/>" + 
		"<formItem " +
			"type=\"string\"              " +
			"id=\"12\" " +
			"name=\"filter projects\"                 " +
			"value=\"\" " +
			"readOnly=\"false\" " +
			"lineBreak=\"true\" " +
			"mandatory=\"false\" " +
			"helpString=\"" +
				CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_projects")) +
			"\"" +
			"/>" +
		"<formItem " +
			"type=\"string\"              " +
			"id=\"13\" " +
			"name=\"filter issue types\"              " +
			"value=\"\" " +
			"readOnly=\"false\" " +
			"lineBreak=\"true\" " +
			"mandatory=\"false\" " + 
			"helpString=\"" +
				CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_issue_types")) +
			"\"" +
			"/>" +
		"<formItem " +
			"type=\"string\"              " +
			"id=\"14\" " +
			"name=\"filter status\"                   " +
			"value=\"\" " +
			"readOnly=\"false\" " +
			"lineBreak=\"true\" " +
			"mandatory=\"false\" " +
			"helpString=\"" +
				CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_status")) +
			"\"" +
			"/>" + 
		"<formItem " +
			"type=\"unrestricted_string\" " +
			"id=\"328\" " +
			"name=\"filter custom argument\" " +
			"value=\"\" " +
			"readOnly=\"false\" " +
			"mandatory=\"false\" " + 
			"lineBreak=\"true\" " + 
			"helpString=\"" +
				CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_custom_argument")) +
			"\"" +
		"/>" +
		"<formItem " +
			"type=\"separator\" " +
			"id=\"0\" " +
			"name=\"\" " +
			"value=\"\" " +
			"readOnly=\"false\"" +
			"/>" + 
		"<formItem " +
			"type=\"string\"              " +
			"id=\"329\" " +
			"name=\"custom fields\"          " +
			"value=\"\" " +
			"readOnly=\"false\" " +
			"mandatory=\"false\" " +
			"lineBreak=\"true\" " +
			"helpString=\"" +
				CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_custom_fields")) +
			"\"" +
			"/>" + 
		""
		;
	}

	/**
	 * Builds the forms from the application-wide preferences. With zero connectors both arrays are
	 * empty and no form is built.
	 */
	public UserSettingsForm () {
		// The shared object is referenced, not copied, so changes made to it later show up if
		// buildForms runs again.
		preferences = AppContext.userPreferencesProps;
		requirementForms = new String[AppContext.requirementPropsAlt.nbConnectors];
		bugTrackingForms = new String[AppContext.bugTrackingPropsAlt.nbConnectors];
		// Must run last, because it reads preferences and writes into both arrays without creating
		// them.
		buildForms();
	}
	
	/**
	 * Builds the forms for the user whose login id is stored in the session under "user_id".
	 */
	public UserSettingsForm (HttpSession session) {
		// The attribute is cast to String: a missing attribute gives a null login id, and a value
		// of another type throws ClassCastException.
		String loginId = (String) session.getAttribute("user_id");
		// Fallback kept when nothing usable is stored: the same constructor called with an empty
		// string in place of stored text.
		preferences = new CUserPreferencesConfProperties(loginId, "");
		// Stored preferences arrive as text from the select engine for this login id.
		String buf2 = ServiceLocator.getSelectEngine().getUserPreferences(loginId);
		if (buf2 != null) {
			buf2 = buf2.trim();
			// Only text that is non-empty after trimming replaces the fallback, so null or
			// whitespace-only results leave the empty-string preferences in place.
			if (buf2.length() > 0) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "user " + loginId + "'s preferences loaded");
				preferences = new CUserPreferencesConfProperties(loginId, buf2);
			}
		}
		// Sizes come from the same connector counts as in the no-session constructor, so both
		// constructors give arrays of equal length for the same AppContext.
		requirementForms = new String[AppContext.requirementPropsAlt.nbConnectors];
		bugTrackingForms = new String[AppContext.bugTrackingPropsAlt.nbConnectors];
		// As in the other constructor, this runs after the arrays exist and after the preferences
		// are settled.
		buildForms();
	}

	/**
	 * Fills requirementForms and then bugTrackingForms, one pass per connector family. For slot i,
	 * the filled form is used only when the matching UserBasedSettingsEnabled array is non-null
	 * and reaches index i; otherwise the default form goes in. The username, filter,
	 * custom-argument and custom-field arrays are read at the same index with no length check of
	 * their own, so each must be at least as long as the enabled array for the slots it covers.
	 */
	public void buildForms() {

		if (	preferences.thirdPartyRequirementUserBasedSettingsEnabled != null &&
				(	preferences.thirdPartyRequirementUserBasedSettingsEnabled.length >= 
					AppContext.requirementPropsAlt.nbConnectors ||
					preferences.thirdPartyRequirementUserBasedSettingsEnabled.length < 
					AppContext.requirementPropsAlt.nbConnectors
				)
			)
			;

		// One pass per requirement connector, so every slot gets a string, filled or default. In a
		// filled form the choice value is the "Server + user" label when the flag at i is true and
		// the "Server only" label when it is false. The password comes from
		// getThirdPartyRequirementPassword(i) rather than from a field array.
		for (int i=0; i<AppContext.requirementPropsAlt.nbConnectors; i++) {
			// Because i stays below nbConnectors, the first half of the disjunction implies the
			// second, so the test reduces to "array present and i within it". Worked case: with
			// three connectors and an enabled array of length 2, slots 0 and 1 are built from
			// preferences and slot 2 gets defaultRequirementForm; with a null array, all three get
			// the default.
			if (	preferences.thirdPartyRequirementUserBasedSettingsEnabled != null &&
					(	preferences.thirdPartyRequirementUserBasedSettingsEnabled.length >= 
						AppContext.requirementPropsAlt.nbConnectors ||
						i < preferences.thirdPartyRequirementUserBasedSettingsEnabled.length
					)
				)
				requirementForms[i] = 
					"<formItem " +
						"type=\"string_choice\"   " +
						"id=\"121\" " +
						"name=\"Settings\"                   " +
						"value=\"" + 
							(preferences.thirdPartyRequirementUserBasedSettingsEnabled[i] ? 
								"Server + user (non-empty settings below will override the server settings)" :
								"Server only (settings below will be ignored)") +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\">   " +
						"<choice " +
							"value=\"Server only (settings below will be ignored)\" " +
								"enable=\"\" " +
								"disable=\"\"/>   " +
						"<choice " +
							"value=\"Server + user (non-empty settings below will override the server settings)\" " +
								"enable=\"\" " +
								"disable=\"\"/></formItem>" +
					"<formItem " +
						"type=\"separator\" " +
						"id=\"0\" " +
						"name=\"\" " +
						"value=\"\" " +
						"readOnly=\"false\"" +
						"/>" + 
					"<formItem " +
						"type=\"string\"              " +
						"id=\"7\"  " +
						"name=\"username\"                " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyRequirementUsername[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"true\"" +
						"/>" +
					"<formItem " +
						"type=\"password_single\"     " +
						"id=\"8\"  " +
						"name=\"password\"                " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.getThirdPartyRequirementPassword(i)) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"true\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_password")) +
						"\"/>" +
					"<formItem " +
						"type=\"separator\" " +
						"id=\"0\" " +
						"name=\"\" " +
						"value=\"\" " +
						"readOnly=\"false\"" +
						"/>" + 
					"<formItem " +
						"type=\"string\"              " +
						"id=\"12\" " +
						"name=\"filter projects\"         " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyRequirementFilterProjects[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"false\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_projects")) +
						"\"/>" +
					"<formItem " +
						"type=\"string\"              " +
						"id=\"13\" " +
						"name=\"filter issue types\"      " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyRequirementFilterIssueTypes[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"false\" " + 
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_issue_types")) +
						"\"/>" +
					"<formItem " +
						"type=\"string\"              " +
						"id=\"14\" " +
						"name=\"filter status\"           " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyRequirementFilterStatus[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"false\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_status")) +
						"\"/>" + 
					"<formItem " +
						"type=\"unrestricted_string\" " +
						"id=\"328\" " +
						"name=\"filter custom argument\" " +
						"value=\"" +
							CTextUtils.escapeAttributeString(
							preferences.thirdPartyRequirementFilterCustomArgument[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"mandatory=\"false\" " + 
						"lineBreak=\"true\" " + 
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_custom_argument")) +
						"\"" +
					"/>" +
					"<formItem " +
						"type=\"separator\" " +
						"id=\"0\" " +
						"name=\"\" " +
						"value=\"\" " +
						"readOnly=\"false\"" +
						"/>" + 
					"<formItem " +
						"type=\"string\"              " +
						"id=\"329\" " +
						"name=\"custom fields\"          " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyRequirementCustomFields[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"mandatory=\"false\" " +
						"lineBreak=\"true\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_custom_fields")) +
						"\"" +
					"/>" +
					""
				;
			else requirementForms[i] = defaultRequirementForm();
		}

		// The same pass for bug-tracking connectors. It uses the thirdPartyBugTracking arrays,
		// getThirdPartyBugTrackingPassword(i), choice id 122, the Bugtracking_conf help keys and
		// defaultBugTrackingForm as the fallback. The choice value follows the enabled flag at i
		// in the same way.
		for (int i=0; i<AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
			// Reduces to a non-null enabled array that reaches index i. For example, with two
			// bug-tracking connectors and an enabled array of length 5, both slots are filled and
			// the extra entries are never read.
			if (	preferences.thirdPartyBugTrackingUserBasedSettingsEnabled != null &&
					(	preferences.thirdPartyBugTrackingUserBasedSettingsEnabled.length >= 
						AppContext.bugTrackingPropsAlt.nbConnectors ||
						i < preferences.thirdPartyBugTrackingUserBasedSettingsEnabled.length
					)
				)
				bugTrackingForms[i] = 
					"<formItem " +
						"type=\"string_choice\"   " +
						"id=\"122\" " +
						"name=\"Settings\"                           " +
						"value=\"" + 
							(preferences.thirdPartyBugTrackingUserBasedSettingsEnabled[i] ? 
								"Server + user (non-empty settings below will override the server settings)" :
								"Server only (settings below will be ignored)") +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\">   " +
						"<choice " +
							"value=\"Server only (settings below will be ignored)\" " +
								"enable=\"\" " +
								"disable=\"\"/>   " +
						"<choice " +
							"value=\"Server + user (non-empty settings below will override the server settings)\" " +
								"enable=\"\" " +
								"disable=\"\"/></formItem>" +
					"<formItem " +
						"type=\"separator\" " +
						"id=\"0\" " +
						"name=\"\" " +
						"value=\"\" " +
						"readOnly=\"false\"" +
						"/>" + 
					"<formItem " +
						"type=\"string\"              " +
						"id=\"7\"  " +
						"name=\"username\"                        " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyBugTrackingUsername[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"true\"" +
						"/>" +
					"<formItem " +
						"type=\"password_single\"     " +
						"id=\"8\"  " +
						"name=\"password (or API token)\"         " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.getThirdPartyBugTrackingPassword(i)) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"true\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_password")) +
						"\"/>" +
					"<formItem " +
						"type=\"separator\" " +
						"id=\"0\" " +
						"name=\"\" " +
						"value=\"\" " +
						"readOnly=\"false\"" +
						"/>" + 
					"<formItem " +
						"type=\"string\"              " +
						"id=\"12\" " +
						"name=\"filter projects\"                 " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyBugTrackingFilterProjects[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"false\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_projects")) +
						"\"/>" +
					"<formItem " +
						"type=\"string\"              " +
						"id=\"13\" " +
						"name=\"filter issue types\"              " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyBugTrackingFilterIssueTypes[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"false\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_issue_types")) +
						"\"/>" +
					"<formItem " +
						"type=\"string\"              " +
						"id=\"14\" " +
						"name=\"filter status\"                   " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyBugTrackingFilterStatus[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"lineBreak=\"true\" " +
						"mandatory=\"false\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_status")) +
						"\"/>" + 
					"<formItem " +
						"type=\"unrestricted_string\" " +
						"id=\"328\" " +
						"name=\"filter custom argument\"         " +
						"value=\"" +
							CTextUtils.escapeAttributeString(
							preferences.thirdPartyBugTrackingFilterCustomArgument[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"mandatory=\"false\" " + 
						"lineBreak=\"true\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_custom_argument")) +
						"\"" +
					"/>" +
					"<formItem " +
						"type=\"separator\" " +
						"id=\"0\" " +
						"name=\"\" " +
						"value=\"\" " +
						"readOnly=\"false\"" +
						"/>" + 
					"<formItem " +
						"type=\"string\"              " +
						"id=\"329\" " +
						"name=\"custom fields\"                  " +
						"value=\"" + CTextUtils.escapeAttributeString(preferences.thirdPartyBugTrackingCustomFields[i]) +
						"\" " +
						"readOnly=\"false\" " +
						"mandatory=\"false\" " +
						"lineBreak=\"true\" " +
						"helpString=\"" +
							CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_custom_fields")) +
						"\"" +
					"/>" + 
					""
				;
			else bugTrackingForms[i] = defaultBugTrackingForm();
		}
	}

}
