/*
 * Turns the application, requirement, bug-tracking and SSO settings held in AppContext into XML
 * fragments made of formItem elements. Each settings page gets one public string, and each
 * configured connector gets one array entry. Both constructors capture the same four AppContext
 * properties objects, size the connector arrays from their nbConnectors counts and then call
 * populateForms, which overwrites every form field in one pass. The session constructor also
 * decides whether secrets are masked. Private helpers build the AI model and SSO self-registration
 * choice lists, and toFlag renders every boolean value as 1 or 0, so callers simply read the
 * public fields once construction returns.
 */
package acme;

import com.zenrano.xcommon.conf_properties.CApplicationConfProperties;
import com.zenrano.xcommon.conf_properties.CBugTrackingConfProperties;
import com.zenrano.xcommon.conf_properties.CRequirementConfProperties;
import com.zenrano.xcommon.conf_properties.CSsoConfProperties;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Builds the settings-form XML strings from the configuration properties.
 */
public class SettingsFormBuilder implements ReportExportable {

	/**
	 * Reference to the application properties object, taken from AppContext at construction.
	 * populateForms reads every non-connector setting through this reference, so if the AppContext
	 * field is later pointed at another object, this builder keeps using the one it captured.
	 */
	private final CApplicationConfProperties applicationConfig;
	/**
	 * Requirement connector properties. Its per-connector arrays (requirementSelection,
	 * urlPattern, username, filterProjects, colorsStatus and the others) are indexed from 0 to
	 * nbConnectors-1 in the requirement loop, so each of them must hold at least nbConnectors
	 * entries or that loop throws ArrayIndexOutOfBoundsException.
	 */
	private final CRequirementConfProperties requirementConfig;
	/**
	 * Bug-tracking connector properties, indexed the same way as the requirement ones. The
	 * bug-tracking loop reads more parallel arrays (jarPath, server, name, template, encoding,
	 * colorsSeverity among them), and every one must have at least nbConnectors entries.
	 */
	private final CBugTrackingConfProperties bugTrackingConfig;
	/**
	 * SSO connector properties; they may be null. Before the SSO loop, populateForms tests
	 * AppContext.ssoPropsAlt rather than this field, so the two must still refer to the same
	 * object when the loop runs. Otherwise a null captured here would be dereferenced inside the
	 * loop.
	 */
	private final CSsoConfProperties ssoConfig;

	// forms xml definition
	public String databaseFormXml;
	/**
	 * SMTP settings, then per-event notification flags grouped under Tests, Bugs and Campaign
	 * executions separators. The certificate item at the end gets readOnly from a plugin lookup.
	 * The expression (AppContext.enabledPlugins == null || get(key) == null) concatenates to the
	 * text true unless the plugin map exists and holds an entry for that key, in which case it
	 * gives false. The same expression controls the other certificate items in this class.
	 */
	public String emailFormXml;
	/**
	 * LDAP connection settings. Only the accept-any-certificate flag and the certificate item take
	 * readOnly from the plugin lookup; every other item is written with readOnly false. The ids
	 * here restart at 1 and overlap the database form's ids, so an id is only unique within a
	 * single form string.
	 */
	public String ldapFormXml;
	/**
	 * Two items: the community name, escaped, and a protocol version choice with two fixed values.
	 */
	public String snmpFormXml;
	/**
	 * Three integer weights limited to three characters and three risk limits limited to four
	 * characters. The ranges and defaults quoted in the item names are only label text; nothing in
	 * this class clamps or defaults the configured values.
	 */
	public String riskFormXml;
	/**
	 * A scoring-method choice for requirements and for specifications, each offering SMART and
	 * INVEST. These are followed by SMART weights and limits, then INVEST weights and limits, with
	 * separators between the groups. Weights are limited to three characters and limits to four.
	 */
	public String scoringFormXml;
	/**
	 * AI protocol, credentials, model, proxy and similarity-finder settings. It is assembled after
	 * the protocol selection, the lock state and the two model choice lists have been worked out
	 * in the AI section of populateForms.
	 */
	public String aiFormXml;
	/**
	 * Six plain string items whose stored values are all passed through
	 * CTextUtils.escapeAttributeString before being placed in the value attribute.
	 */
	public String brandingFormXml;
	/**
	 * Preferred-term choices, each of which starts with a '-' choice. These are followed by
	 * free-text custom names for the requirement, specification, test, session, bug and sprint
	 * statuses, separated into groups.
	 */
	public String terminologyFormXml;
	/**
	 * The storage-type choice controls the path, username and password items 71 to 73. Its
	 * Database value disables them and its SMB value enables them. Two size limits with a
	 * three-character maximum follow.
	 */
	public String attachmentsFormXml;
	/**
	 * Defaults for new requirements, specifications, tests, test cases and defects, plus the
	 * logout timeout, a fixed list of reference timezones and the daily schedule time. Every item
	 * in this form is written with readOnly false.
	 */
	public String generalFormXml;
	/**
	 * Trace level, lifecycle and result-counting switches, password rules, downgrade and update
	 * notification policies and coverage settings. The coverage sliders carry their own bounds: 0
	 * to 100 for status percentages and 1 to 5 for priority weights.
	 */
	public String policyFormXml;
	/**
	 * One form string per requirement connector. The constructor sizes the array, and
	 * populateForms fills it by index. If populateForms runs with a smaller count than the one
	 * used for sizing, the remaining entries keep their previous content or stay null.
	 */
	public String[] requirementFormXmls;
	/**
	 * One form string per bug-tracking connector, sized and filled the same way as the requirement
	 * array.
	 */
	public String[] bugTrackingFormXmls;
	/**
	 * One form string per SSO connector. The array has zero length when the SSO properties are
	 * null or report a negative count.
	 */
	public String[] ssoFormXmls;
	/**
	 * Built last in populateForms, after the connector loops. Its three items do not depend on
	 * masking, on securityAccess or on any connector count.
	 */
	public String dashboardFormXml;

	/**
	 * Builds the forms from the default configuration properties, passwords shown in clear.
	 */
	public SettingsFormBuilder() {
		// Captures the four AppContext properties objects. This constructor and the session
		// constructor read exactly the same AppContext fields, so the only difference between them
		// lies in the arguments they pass to populateForms.
		this.applicationConfig = AppContext.applicationPropsAlt;
		this.requirementConfig = AppContext.requirementPropsAlt;
		this.bugTrackingConfig = AppContext.bugTrackingPropsAlt;
		this.ssoConfig = AppContext.ssoPropsAlt;

		// The arrays must exist before populateForms, which assigns into them by index. A null
		// requirement or bug-tracking properties object throws NullPointerException here, and a
		// negative count throws NegativeArraySizeException, because only the SSO case is guarded.
		requirementFormXmls = new String[AppContext.requirementPropsAlt.nbConnectors];
		bugTrackingFormXmls = new String[AppContext.bugTrackingPropsAlt.nbConnectors];
		// The SSO properties may be absent. A null object or a negative count such as -1 both
		// produce a zero-length array, and the SSO loop in populateForms is then skipped by its
		// own guard.
		if (AppContext.ssoPropsAlt == null || AppContext.ssoPropsAlt.nbConnectors < 0) {
			ssoFormXmls = new String[0];
		} else {
			// A count of 0 also produces an empty array, and the SSO loop then runs zero times.
			ssoFormXmls = new String[AppContext.ssoPropsAlt.nbConnectors];
		}

		// Passing false means every password, key and secret item carries the escaped stored value
		// instead of the twenty-asterisk mask.
		populateForms(false, false);
	}

	/**
	 * Builds the forms from the alternate configuration properties; passwords are masked
	 * unless the session's user id is 10.
	 *
	 * @param session the HTTP session carrying the "user_id" attribute
	 */
	public SettingsFormBuilder(HttpSession session) {
		// Same capture as the no-argument constructor. The connector sizing below is also
		// identical; only the masking decision afterwards differs.
		this.applicationConfig = AppContext.applicationPropsAlt;
		this.requirementConfig = AppContext.requirementPropsAlt;
		this.bugTrackingConfig = AppContext.bugTrackingPropsAlt;
		this.ssoConfig = AppContext.ssoPropsAlt;

		requirementFormXmls = new String[AppContext.requirementPropsAlt.nbConnectors];
		bugTrackingFormXmls = new String[AppContext.bugTrackingPropsAlt.nbConnectors];
		if (AppContext.ssoPropsAlt == null || AppContext.ssoPropsAlt.nbConnectors < 0) {
			ssoFormXmls = new String[0];
		} else {
			ssoFormXmls = new String[AppContext.ssoPropsAlt.nbConnectors];
		}

		// Masking is on by default and is switched off only for one exact user id text.
		boolean maskPasswords = true;
		// Concatenating with an empty string turns a missing attribute into the text null and any
		// attribute object into its toString form. So a null attribute keeps masking on, while an
		// attribute whose text is exactly 10, such as a String or Integer of that value, turns it
		// off. A null session throws NullPointerException before any comparison.
		if ((session.getAttribute("user_id") + "").equals("10")) {
			maskPasswords = false;
		}
		// With masking on, each secret item shows twenty asterisks in place of its value. A form
		// sent back unchanged therefore carries the mask text, not the stored secret.
		populateForms(maskPasswords, true);
	}

	/**
	 * Populates every settings-form XML string.
	 *
	 * @param maskPasswords when true, password/key/secret fields are rendered as the 20-asterisk mask;
	 *                      when false they are rendered as the actual value
	 * @param isSystemPath  not used
	 */
	public void populateForms(boolean maskPasswords, boolean isSystemPath) {
		// Value 1 leaves the database items editable, and 0 makes them read-only. The value also
		// feeds the hosted-deployment test in the AI section. Within the database form, the type
		// choice enables or disables items by id: Oracle disables the certificate pair 262 and 263
		// and the collation item 269, and SQL Server disables only 269.
		int securityAccess = 1;
		// All three conditions must hold: the type equals MariaDB exactly, with case significant;
		// the server contains the RDS host suffix; and the REST base URL contains the hosted API
		// path. Because the test is indexOf greater than 0, each substring must start after the
		// first character. A server such as db1 followed by the suffix matches, but a value that
		// begins with the suffix does not. A null databaseType, server or restApiBaseUrl throws
		// NullPointerException.
		if (applicationConfig.databaseType.equals("MariaDB")
				&& applicationConfig.server.indexOf("rds.amazonaws.com") > 0
				&& applicationConfig.restApiBaseUrl.indexOf(".myxqual.com/zenrano/api") > 0) {
			// Only items whose readOnly is computed from securityAccess become locked. The REST
			// API base URL, username and password items (301 to 303) and all separators are
			// written with readOnly false either way.
			securityAccess = 0;	// read only database settings
		}

		// ---------------------------------------------------------------------------
		// Database
		// ---------------------------------------------------------------------------
		databaseFormXml = "" +
			"<formItem type=\"string_choice\"       id=\"33\" name=\"Database server type\"                              value=\"" + applicationConfig.getDatabaseType() + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" lineBreak=\"true\">" +
			"   <choice value=\"MySQL\"   enable=\"33;1;2;3;4;5;6;7;262;263;49;269;210;211;239;212;213;243;214;215\"  disable=\"\"/>" +
			"   <choice value=\"Oracle\"  enable=\"33;1;2;3;4;5;6;7;49;210;211;239;212;213;243;214;215\"              disable=\"262;263;269\"/>" +
			"   <choice value=\"SQLServer\"   enable=\"33;1;2;3;4;5;6;7;262;263;49;210;211;239;212;213;243;214;215\"      disable=\"269\"/>" +
			"   <choice value=\"MariaDB\" enable=\"33;1;2;3;4;5;6;7;262;263;49;269;210;211;239;212;213;243;214;215\"  disable=\"\"/>" +
			"</formItem>" +
			"<formItem type=\"string\"              id=\"1\"  name=\"Driver jar path\"                                   value=\"" + CTextUtils.escapeAttributeString(applicationConfig.jarPath) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"2\"  name=\"Driver class path\"                                 value=\"" + CTextUtils.escapeAttributeString(applicationConfig.classPath) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"3\"  name=\"Database server\"                                   value=\"" + CTextUtils.escapeAttributeString(applicationConfig.server) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"4\"  name=\"Database name\"                                     value=\"" + CTextUtils.escapeAttributeString(applicationConfig.name) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"5\"  name=\"Connection template\"                               value=\"" + CTextUtils.escapeAttributeString(applicationConfig.template) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Xstudio_conf_connection_template")) + "\"/>" +
			"<formItem type=\"string\"              id=\"6\"  name=\"Username\"                                          value=\"" + CTextUtils.escapeAttributeString(applicationConfig.username) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\"     id=\"7\"  name=\"Password\"                                          value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getPassword())) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Xstudio_conf_password")) + "\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string\"              id=\"301\" name=\"REST API base url\"                               value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getRestApiBaseUrl()) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"302\" name=\"REST API default username\"                       value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getRestApiDefaultUsername()) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\"     id=\"303\" name=\"REST API default password\"                       value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getRestApiDefaultPassword())) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"             id=\"262\" name=\"Accept ANY TLS/SSL certificate\"                   value=\"" + toFlag(applicationConfig.isAcceptAnyCertificate()) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" lineBreak=\"true\"/>" +
			"<formItem type=\"certificate\"         id=\"263\" name=\"Certificate (needed only with TLS/SSL enabled)\"   content=\"" + CTextUtils.escapeAttributeString(applicationConfig.getCertificate()) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"integer\"             id=\"49\"  name=\"Max number of connections (default 64)\"           value=\"" + applicationConfig.getMaxNumberConnections() + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"269\" name=\"MySQL/MariaDB collation\"                          value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getMysqlSortCollation()) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"             id=\"210\" name=\"SSH tunneling (secure connection)\"               value=\"" + toFlag(applicationConfig.isSshTunnelingEnabled()) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"211\" name=\"Server\"                                          value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSshTunnelingServer()) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"             id=\"239\" name=\"Use login username/password to connect to ssh server\" value=\"" + toFlag(applicationConfig.isSshTunnelingUseXStudioLoginUsernamePassword()) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"212\" name=\"Username\"                                        value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSshTunnelingUsername()) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\"     id=\"213\" name=\"Password\"                                        value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getSshTunnelingPassword())) + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\"             id=\"243\" name=\"SSH port\"                                        value=\"" + applicationConfig.getSshTunnelingPort() + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\" />" +
			"<formItem type=\"integer\"             id=\"214\" name=\"Source port\"                                     value=\"" + applicationConfig.getSshTunnelingSourcePort() + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\" />" +
			"<formItem type=\"integer\"             id=\"215\" name=\"Destination port\"                                value=\"" + applicationConfig.getSshTunnelingDestinationPort() + "\" readOnly=\"" + (securityAccess == 0 ? "true" : "false") + "\" mandatory=\"false\" lineBreak=\"true\" />";

		// ---------------------------------------------------------------------------
		// Email
		// ---------------------------------------------------------------------------
		emailFormXml = "" +
			"<formItem type=\"string\"          id=\"8\"  name=\"SMTP host\"                                         value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSmtpHost()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\"         id=\"9\"  name=\"SMTP port\"                                         value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSmtpPort()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"10\" name=\"SMTP username (only if auth. required)\"            value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSmtpUsername()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\" id=\"11\" name=\"SMTP password (only if auth. required)\"            value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getSmtpPassword())) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"email_address\"   id=\"12\" name=\"SMTP from address\"                                 value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSmtpFrom()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string_choice\"   id=\"17\" name=\"SMTP secure connection\"                            value=\"" + applicationConfig.getSmtpSecureConnection() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"None\"/>" +
			"   <choice value=\"SSL\"/>" +
			"   <choice value=\"TLS\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"356\" name=\"SMTP TLS version (needed only with TLS secure connection)\"                                 value=\"" + applicationConfig.getSmtpTlsVersion() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"\"/>" +
			"   <choice value=\"TLSv1.0\"/>" +
			"   <choice value=\"TLSv1.1\"/>" +
			"   <choice value=\"TLSv1.2\"/>" +
			"   <choice value=\"TLSv1.3\"/>" +
			"</formItem>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Tests\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"387\" name=\"Send an email when a test is created\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestCreationEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"377\" name=\"Send an email when a test name or other information are updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestOtherInfoChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"378\" name=\"Send an email when a test type is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestTypeChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"379\" name=\"Send an email when a test status is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestStatusChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"380\" name=\"Send an email when a test priority is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestPriorityChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"381\" name=\"Send an email when a test gherkin enabled flag is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestGherkinEnabledChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"382\" name=\"Send an email when a test additional info is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestAdditionalInfoChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"383\" name=\"Send an email when a test assignee is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestAssigneeChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"384\" name=\"Send an email when a test related URL is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestRelatedUrlChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"385\" name=\"Send an email when attributes of a test are updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationTestAttributesChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Bugs\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"386\" name=\"Send an email when a bug is created\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugCreationEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"369\" name=\"Send an email when a bug status is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugStatusChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"370\" name=\"Send an email when a bug priority is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugPriorityChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"371\" name=\"Send an email when a bug severity is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugSeverityChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"372\" name=\"Send an email when a bug name or content is updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugOtherInfoChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"373\" name=\"Send an email when assignees of a bug are updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugAssigneeChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"374\" name=\"Send an email when 'Found in' SUTs of a bug are updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugFoundInChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"375\" name=\"Send an email when 'Fixed in' SUTs of a bug are updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugFixedInChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"376\" name=\"Send an email when followers of a bug are updated\" value=\"" + toFlag(applicationConfig.isEmailNotificationBugFollowersChangeEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Campaign executions\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"21\" name=\"Send email notification each time a testcase is failing (can quickly become preceived as spam)\" value=\"" + toFlag(applicationConfig.isEmailNotificationPerFailedTestcaseEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"certificate\"     id=\"148\" name=\"Certificate (needed only with secure connection)\" content=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSmtpCertificate()) + "\" readOnly=\"" + (AppContext.enabledPlugins == null || AppContext.enabledPlugins.get("ZENRANO_ALM") == null) + "\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// LDAP
		// ---------------------------------------------------------------------------
		ldapFormXml = "" +
			"<formItem type=\"boolean\"             id=\"1\"   name=\"LDAP Enabled\"                                 value=\"" + toFlag(applicationConfig.isLdapEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"2\"   name=\"Server URL\"                                   value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getLdapConnectionUrl()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"3\"   name=\"Root path\"                                    value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getLdapRoot()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"4\"   name=\"User filter\"                                  value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getLdapUserFilter()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"39\"  name=\"User name attribute\"                          value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getLdapNameAttribute()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"5\"   name=\"User email attribute\"                         value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getLdapEmailAttribute()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"              id=\"6\"   name=\"Connection username (only if auth. required)\" value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getLdapConnectionUsername()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\"     id=\"7\"   name=\"Connection password (only if auth. required)\" value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getLdapConnectionPassword())) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"             id=\"68\"  name=\"Follow referral\"                              value=\"" + toFlag(applicationConfig.isLdapFollowReferral()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"             id=\"333\"   name=\"Accept ANY TLS/SSL certificate\"             value=\"" + toFlag(applicationConfig.isLdapAcceptAnyCertificate()) + "\" readOnly=\"" + (AppContext.enabledPlugins == null || AppContext.enabledPlugins.get("ZENRANO_ALM") == null) + "\" lineBreak=\"true\"/>" +
			"<formItem type=\"certificate\"         id=\"129\"   name=\"Certificate (needed only with ldaps URL)\"   content=\"" + CTextUtils.escapeAttributeString(applicationConfig.getLdapCertificate()) + "\" readOnly=\"" + (AppContext.enabledPlugins == null || AppContext.enabledPlugins.get("ZENRANO_ALM") == null) + "\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// SNMP
		// ---------------------------------------------------------------------------
		snmpFormXml = "" +
			"<formItem type=\"string\"         id=\"60\" name=\"SNMP community name\"    value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getSnmpCommunityName()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string_choice\"  id=\"61\" name=\"SNMP protocol version\"  value=\"" + applicationConfig.getSnmpVersion() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Version 1\"/>" +
			"   <choice value=\"Version 2\"/>" +
			"</formItem>";

		// ---------------------------------------------------------------------------
		// Risk
		// ---------------------------------------------------------------------------
		riskFormXml = "" +
			"<formItem type=\"integer\" id=\"77\" name=\"Fw (Frequency Weight) (1-10) - default=2\"  value=\"" + applicationConfig.getRiskProbabilityUsageWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"78\" name=\"Cw (Complexity Weight) (1-10) - default=4\" value=\"" + applicationConfig.getRiskProbabilityComplexityWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"79\" name=\"Mw (Maturity Weight) (1-10) - default=1\"   value=\"" + applicationConfig.getRiskProbabilityMaturityWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"integer\" id=\"80\" name=\"Limit value for Maximum risk (100-2500) - default=2000\"  value=\"" + applicationConfig.getRiskLimitMaximum() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"81\" name=\"Limit value for High risk (100-2500) - default=1400\"  value=\"" + applicationConfig.getRiskLimitHigh() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"82\" name=\"Limit value for Moderate risk (100-2500) - default=600\"  value=\"" + applicationConfig.getRiskLimitModerate() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// Scoring
		// ---------------------------------------------------------------------------
		scoringFormXml = "" +
			"<formItem type=\"string_choice\"   id=\"334\" name=\"Requirement scoring method\"  value=\"" + applicationConfig.getRequirementScoringType() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"SMART\"/>" +
			"   <choice value=\"INVEST\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"335\" name=\"Specification scoring method\"  value=\"" + applicationConfig.getSpecificationScoringType() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"SMART\"/>" +
			"   <choice value=\"INVEST\"/>" +
			"</formItem>" +
			"<formItem type=\"integer\" id=\"339\" name=\"SMART Sw (S Weight) (1-10) - default=2\"  value=\"" + applicationConfig.getSmartSWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"340\" name=\"SMART Mw (M Weight) (1-10) - default=3\"  value=\"" + applicationConfig.getSmartMWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"341\" name=\"SMART Aw (A Weight) (1-10) - default=2\"  value=\"" + applicationConfig.getSmartAWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"342\" name=\"SMART Rw (R Weight) (1-10) - default=3\"  value=\"" + applicationConfig.getSmartRWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"343\" name=\"SMART Tw (T Weight) (1-10) - default=3\"  value=\"" + applicationConfig.getSmartTWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +

			"<formItem type=\"integer\" id=\"344\" name=\"SMART Limit value for Excellent quality (100-500) - default=400\"  value=\"" + applicationConfig.getSmartLimitExcellent() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"345\" name=\"SMART Limit value for Good quality (100-500) - default=300\"  value=\"" + applicationConfig.getSmartLimitGood() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"346\" name=\"SMART Limit value for Acceptable quality (100-500) - default=200\"  value=\"" + applicationConfig.getSmartLimitAcceptable() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +

			"<formItem type=\"integer\" id=\"347\" name=\"INVEST Iw (I Weight) (1-10) - default=2\"  value=\"" + applicationConfig.getInvestIWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"348\" name=\"INVEST Nw (N Weight) (1-10) - default=3\"  value=\"" + applicationConfig.getInvestNWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"349\" name=\"INVEST Vw (V Weight) (1-10) - default=2\"  value=\"" + applicationConfig.getInvestVWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"350\" name=\"INVEST Ew (E Weight) (1-10) - default=3\"  value=\"" + applicationConfig.getInvestEWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"351\" name=\"INVEST Sw (S Weight) (1-10) - default=3\"  value=\"" + applicationConfig.getInvestSWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"352\" name=\"INVEST Tw (T Weight) (1-10) - default=3\"  value=\"" + applicationConfig.getInvestTWeight() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +

			"<formItem type=\"integer\" id=\"353\" name=\"INVEST Limit value for Excellent quality (100-600) - default=400\"  value=\"" + applicationConfig.getInvestLimitExcellent() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"354\" name=\"INVEST Limit value for Good quality (100-600) - default=300\"  value=\"" + applicationConfig.getInvestLimitGood() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"355\" name=\"INVEST Limit value for Acceptable quality (100-600) - default=200\"  value=\"" + applicationConfig.getInvestLimitAcceptable() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// AI
		// ---------------------------------------------------------------------------
		String aiSelection = "";
		// The protocol item's readOnly attribute receives this text directly, so it is always set
		// to exactly true or false in the branches below.
		String aiLockStatus = "";

		// A deployment counts as hosted only when the database settings were locked above and the
		// REST base URL starts with neither the development prefix nor the test prefix. Whenever
		// securityAccess is 1, isSaas is false whatever the URL says, so the stored selection is
		// used.
		boolean isSaas = (securityAccess == 0
			&& !applicationConfig.getRestApiBaseUrl().startsWith("https://zenrano-dev")
			&& !applicationConfig.getRestApiBaseUrl().startsWith("https://zenrano-test"));
		// Both branches log the base URL at trace level 3, so the log shows which of the two paths
		// was taken.
		if (isSaas) {
			// SaaS: default to Bedrock (ZenraNo)
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "Cloud server detected: " + applicationConfig.getRestApiBaseUrl() + "...");
			// On a hosted deployment the stored AI selection is never read. The cloud Bedrock
			// choice is forced, and the protocol item is locked, so the form shows this value even
			// when the stored selection differs.
			aiSelection = "Bedrock (ZenraNo)";
			aiLockStatus = "true";
		} else {
			// The same trace level and tag are used as in the hosted branch; only the message text
			// differs.
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "On-premise or development server detected: " + applicationConfig.getRestApiBaseUrl() + "...");
			// In this case the stored selection is used as it is. It must not be null, because
			// equals is called on it just below. A value that matches none of the protocol
			// branches leaves both model lists at the placeholder.
			aiSelection = applicationConfig.getAiSelection();
			// The protocol item stays editable here, so a user can switch protocols and the
			// choice's enable and disable lists take effect.
			aiLockStatus = "false";
		}

		// Bedrock and OpenAI model choice lists.
		String ai_bedrockModelChoicesXml = "<choice value=\"-\"/>";
		// Both model lists start as a single '-' placeholder choice, and at most one of them is
		// replaced. The model item for the protocol not in use therefore offers only '-'. For
		// example, with the OpenAI selection the Bedrock model item 336 shows just the
		// placeholder.
		String ai_openaiModelChoicesXml = "<choice value=\"-\"/>";
		// The cloud Bedrock selection and the private Bedrock selection both build the list with
		// the cloud flag true.
		if (aiSelection.equals("Bedrock (ZenraNo)") || aiSelection.equals("Private Bedrock")) {
			ai_bedrockModelChoicesXml = bedrockModelChoicesXml(true);
		} else if (aiSelection.equals("Bedrock")) {
			// Only the plain Bedrock selection asks for the list with the cloud flag false.
			ai_bedrockModelChoicesXml = bedrockModelChoicesXml(false);
		} else if (aiSelection.equals("OpenAI")) {
			// The OpenAI list takes no flag. The Bedrock list keeps its placeholder in this case.
			ai_openaiModelChoicesXml = openAiModelChoicesXml();
		}

		// The enable and disable attributes of each protocol choice list item ids of this same
		// form. Worked through: OpenAI enables the URL 359, temperature 338, API key 362, OpenAI
		// model 363 and proxy items 397 to 401, and disables the Bedrock items 336, 337, 360, 361
		// and 364. None disables all fourteen of those ids. Items 402 and 403 appear in no list,
		// so the similarity fields are never toggled by the protocol choice.
		aiFormXml = "" +
			"<formItem type=\"string_choice\"   id=\"358\" name=\"AI Protocol\"  value=\"" + aiSelection + "\" readOnly=\"" + aiLockStatus + "\" lineBreak=\"true\"" + " " +
				"helpString=\"OpenAI is the right protocol choice if you want to access self-hosted servers such as <b>LiteLLM</b>, <b>Ollama</b>, <b>vLLM</b>, <b>Bifrost</b>, <b>LM-Proxy</b> or <b>llm-link</b>.<br/><br/>This will also work with cloud gateways such as <b>Vercel</b>, <b>Braintrust</b>, <b>Portkey</b>, <b>Kong</b> etc.\"" + "  " +
				">" +
			"   <choice value=\"None\" enable=\"\"                                     disable=\"359;338;362;363;336;337;360;361;364;397;398;399;400;401\"/>" +
			"   <choice value=\"Bedrock (ZenraNo)\" enable=\"336;337;338\"                          disable=\"359;360;361;362;363;364;397;398;399;400;401\"/>" +
			"   <choice value=\"OpenAI\" enable=\"359;338;362;363;397;398;399;400;401\"  disable=\"336;337;360;361;364\"/>" +
			"   <choice value=\"Bedrock\" enable=\"336;337;338;360;361;364\"              disable=\"362;359;363;397;398;399;400;401\"/>" +
			"</formItem>" +
			"<formItem type=\"string\"          id=\"359\" name=\"AI Server URL\" value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getAiUrl()) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\" id=\"360\" name=\"Access Key\"    value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getAiAccessKey())) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\" id=\"361\" name=\"Secret Key\"    value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getAiSecretKey())) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\" id=\"362\" name=\"API Key\"       value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getAiKey())) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
			"<formItem type=\"string_choice\"   id=\"364\" name=\"Region\"        value=\"" + applicationConfig.getAiRegionBedrock() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"eu-west-3\"/>" +
			"   <choice value=\"us-east-2\"/>" +
			"   <choice value=\"us-west-1\"/>" +
			"   <choice value=\"ap-south-1\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"336\" name=\"Model\"  value=\"" + applicationConfig.getAiModelBedrock() + "\" readOnly=\"false\" lineBreak=\"true\">" +
				ai_bedrockModelChoicesXml +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"363\" name=\"Model\"  value=\"" + applicationConfig.getAiModelOpenAi() + "\" readOnly=\"false\" lineBreak=\"true\"" + " " +
			"helpString=\"'gpt-4.1-mini' for example. It can be different than an OpenAI model if you're using Gatways/Proxy\"" + ">" +
				ai_openaiModelChoicesXml +
			"</formItem>" +
			"<formItem type=\"integer\" id=\"337\" name=\"Response max credits\"            value=\"" + applicationConfig.getAiResponseMaxCredits() + "\" readOnly=\"false\" maxLength=\"5\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\" id=\"338\" name=\"Temperature percentage (0-100)\"  value=\"" + applicationConfig.getAiTemperature() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"397\" name=\"Proxy enabled\"              value=\"" + toFlag(applicationConfig.isAiProxyEnabled()) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"Only used when AI Protocol is OpenAI. Enable this if reaching the AI Server URL requires going through a proxy.\"/>" +
			"<formItem type=\"string\"          id=\"398\" name=\"Proxy host\"                 value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getAiProxyHost()) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\"         id=\"399\" name=\"Proxy port\"                 value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getAiProxyPort()) + "\" readOnly=\"false\" mandatory=\"false\" maxLength=\"5\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"400\" name=\"Proxy username\"             value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getAiProxyUsername()) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"Only needed if the proxy requires authentication.\"/>" +
			"<formItem type=\"password_single\" id=\"401\" name=\"Proxy password\"             value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getAiProxyPassword())) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Similarity finder\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"integer\"         id=\"402\" name=\"Minimum score for a similarity (%)\"  value=\"" + applicationConfig.getSimilarityMinScorePercent() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\"         id=\"403\" name=\"Maximum number of items in the similarity matrix\"  value=\"" + applicationConfig.getSimilarityMaxMatrixItems() + "\" readOnly=\"false\" maxLength=\"5\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// Branding
		// ---------------------------------------------------------------------------
		brandingFormXml = "" +
			"<formItem type=\"string\"          id=\"42\"  name=\"Company splashscreen\"                                        value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getCompanySplashscreen()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"14\"  name=\"Company report logo (only starting with XStudio Business)\"   value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getCompanyLogo()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"40\"  name=\"Company icon (only starting with XStudio Business)\"          value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getCompanyIcon()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"155\" name=\"Company intro page (only starting with XStudio Business)\"    value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getCompanyIntroPage()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"41\"  name=\"Application title (only starting with XStudio Business)\"     value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getAppTitle()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"128\" name=\"Docx report header (only starting with XStudio Business)\"    value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getReportDocxHeader()) + "\" readOnly=\"false\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// Terminology
		// ---------------------------------------------------------------------------
		terminologyFormXml = "" +
			"<formItem type=\"string_choice\"   id=\"170\" name=\"Preferred terminology for SUT\"             value=\"" + applicationConfig.terminologySut + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"-\"/>" +
			"   <choice value=\"Release\"/>" +
			"   <choice value=\"Product\"/>" +
			"   <choice value=\"Application\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"171\" name=\"Preferred terminology for Requirement\"     value=\"" + applicationConfig.terminologyRequirement + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"-\"/>" +
			"   <choice value=\"User story\"/>" +
			"   <choice value=\"Need\"/>" +
			"   <choice value=\"Task\"/>" +
			"   <choice value=\"Specification\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"172\" name=\"Preferred terminology for Specification\"   value=\"" + applicationConfig.terminologySpecification + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"-\"/>" +
			"   <choice value=\"Design\"/>" +
			"   <choice value=\"Development\"/>" +
			"   <choice value=\"Implementation\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"175\" name=\"Preferred terminology for Bug\"             value=\"" + applicationConfig.terminologyBug + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"-\"/>" +
			"   <choice value=\"Anomaly\"/>" +
			"   <choice value=\"Deficiency\"/>" +
			"   <choice value=\"Defect\"/>" +
			"   <choice value=\"Deviation\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"176\" name=\"Preferred terminology for Agent\"           value=\"" + applicationConfig.terminologyAgent + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"-\"/>" +
			"   <choice value=\"Machine\"/>" +
			"   <choice value=\"Host\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"177\" name=\"Preferred terminology for Comment\"         value=\"" + applicationConfig.terminologyComment + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"-\"/>" +
			"   <choice value=\"Detail\"/>" +
			"   <choice value=\"Precision\"/>" +
			"</formItem>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"272\" name=\"Custom name for requirement status 1 (empty = 'New')\"             value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyRequirementStatusNew) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"273\" name=\"Custom name for requirement status 2 (empty = 'Acknowledged')\"    value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyRequirementStatusAck) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"274\" name=\"Custom name for requirement status 3 (empty = 'Approved')\"        value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyRequirementStatusApproved) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"275\" name=\"Custom name for specification status 1 (empty = 'New')\"           value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologySpecificationStatusNew) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"276\" name=\"Custom name for specification status 2 (empty = 'Acknowledged')\"  value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologySpecificationStatusAck) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"277\" name=\"Custom name for specification status 3 (empty = 'Approved')\"      value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologySpecificationStatusApproved) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"278\" name=\"Custom name for test status 1 (empty = 'New')\"                    value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyTestStatusNew) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"279\" name=\"Custom name for test status 2 (empty = 'Acknowledged')\"           value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyTestStatusAck) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"280\" name=\"Custom name for test status 3 (empty = 'Approved')\"               value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyTestStatusApproved) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"297\" name=\"Custom name for session status 1 (empty = 'New')\"                    value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyCampaignSessionStatusNew) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"298\" name=\"Custom name for session status 2 (empty = 'Acknowledged')\"           value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyCampaignSessionStatusAck) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"299\" name=\"Custom name for session status 3 (empty = 'Approved')\"               value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyCampaignSessionStatusApproved) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"281\" name=\"Custom name for bug status 1 (empty = 'New')\"                     value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyDefectStatusNew) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"282\" name=\"Custom name for bug status 2 (empty = 'Assigned')\"                value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyDefectStatusAssigned) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"283\" name=\"Custom name for bug status 3 (empty = 'Acknowledged')\"            value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyDefectStatusAck) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"284\" name=\"Custom name for bug status 4 (empty = 'Resolved')\"                value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyDefectStatusResolved) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"285\" name=\"Custom name for bug status 5 (empty = 'Closed')\"                  value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologyDefectStatusClosed) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"286\" name=\"Custom name for sprint status 1 (empty = 'New')\"                  value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologySprintStatusNew) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"287\" name=\"Custom name for sprint status 2 (empty = 'Running')\"              value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologySprintStatusRunning) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"288\" name=\"Custom name for sprint status 3 (empty = 'Finished')\"             value=\"" + CTextUtils.escapeAttributeString(applicationConfig.terminologySprintStatusFinished) + "\" readOnly=\"false\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// Attachments
		// ---------------------------------------------------------------------------
		attachmentsFormXml = "" +
			"<formItem type=\"string_choice\"   id=\"70\" name=\"Attachments storage type\"  value=\"" + applicationConfig.getAttachmentsStorageType() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Database\" enable=\"\"           disable=\"71;72;73\"/>" +
			"   <choice value=\"Samba file system (SMB)\" enable=\"71;72;73\"  disable=\"\"/>" +
			"</formItem>" +
			"<formItem type=\"integer\"         id=\"126\" name=\"Test execution attachments max size (in bytes)\"  value=\"" + applicationConfig.getAttachmentsTestExecutionAttachmentMaxSize() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\"         id=\"127\" name=\"Standard item attachments max size (in bytes)\"   value=\"" + applicationConfig.getAttachmentsStandardAttachmentMaxSize() + "\" readOnly=\"false\" maxLength=\"3\" lineBreak=\"true\"/>" +
			"<formItem type=\"string\"          id=\"71\" name=\"Attachments file system path\"  value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getAttachmentsFileSystemPath()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\"       id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string\"          id=\"72\" name=\"Username\" value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getAttachmentsFileSystemUsername()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"password_single\" id=\"73\" name=\"Password\" value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(applicationConfig.getAttachmentsFileSystemPassword())) + "\" readOnly=\"false\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// General
		// ---------------------------------------------------------------------------
		generalFormXml = "" +
			"<formItem type=\"boolean\"         id=\"332\" name=\"Auto-Submit (no 'Submit' or 'Cancel' button in most forms)\"                 value=\"" + toFlag(applicationConfig.isAutoSubmitEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"15\"  name=\"Not implemented testcase notification\"                                      value=\"" + toFlag(applicationConfig.isNotImplementedTestcaseNotificationEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"254\"  name=\"Defect's external id edition enabled\"                                      value=\"" + toFlag(applicationConfig.isDefectExternalIdEditionEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"365\"  name=\"Only one assignee authorized for defects\"                                  value=\"" + toFlag(applicationConfig.isDefectOnlyOneAssigneeAuthorized()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Requirements\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string_choice\"   id=\"388\" name=\"Default status for new requirements\"                                     value=\"" + applicationConfig.getDefaultStatusForNewRequirements() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"   <choice value=\"status 3\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"389\" name=\"Default priority for new requirements\"                                   value=\"" + applicationConfig.getDefaultPriorityForNewRequirements() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"priority 1\"/>" +
			"   <choice value=\"priority 2\"/>" +
			"   <choice value=\"priority 3\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"390\" name=\"Default type for new requirements\"           value=\"" + applicationConfig.getDefaultTypeForNewRequirements() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Functional\"/>" +
			"   <choice value=\"NonFunctional\"/>" +
			"</formItem>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Specifications\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string_choice\"   id=\"391\" name=\"Default status for new specifications\"                                   value=\"" + applicationConfig.getDefaultStatusForNewSpecifications() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"   <choice value=\"status 3\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"392\" name=\"Default priority for new specifications\"                                 value=\"" + applicationConfig.getDefaultPriorityForNewSpecifications() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"priority 1\"/>" +
			"   <choice value=\"priority 2\"/>" +
			"   <choice value=\"priority 3\"/>" +
			"</formItem>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Tests\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string_choice\"   id=\"393\" name=\"Default status for new tests\"                                            value=\"" + applicationConfig.getDefaultStatusForNewTests() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"   <choice value=\"status 3\"/>" +
			"</formItem>" +
			"<formItem type=\"integer\"         id=\"394\" name=\"Default priority for new tests (0-10)\"                                   value=\"" + applicationConfig.getDefaultPriorityForNewTests() + "\" readOnly=\"false\" maxLength=\"2\" lineBreak=\"true\"/>" +
			"<formItem type=\"test_type\"       id=\"395\" name=\"Default type for new tests\"                                              value=\"" + applicationConfig.getDefaultTypeForNewTests() + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"396\" name=\"Default 'Gherkin enabled' value for new tests\"                                value=\"" + toFlag(applicationConfig.isDefaultGherkinEnabledForNewTests()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Test cases\" value=\"Test cases\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"135\" name=\"Default 'Ready for manual run' value for new test cases\"                           value=\"" + toFlag(applicationConfig.isDefaultReadyForManualRun()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"136\" name=\"Default 'Ready for automated run' value for new test cases\"                        value=\"" + toFlag(applicationConfig.isDefaultReadyForAutomatedRun()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"Bugs\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string_choice\"   id=\"366\" name=\"Default status for new defects\"                                           value=\"" + applicationConfig.getDefaultStatusForNewDefects() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"   <choice value=\"status 3\"/>" +
			"   <choice value=\"status 4\"/>" +
			"   <choice value=\"status 5\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"367\" name=\"Default severity for new defects\"                                         value=\"" + applicationConfig.getDefaultSeverityForNewDefects() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"severity 1\"/>" +
			"   <choice value=\"severity 2\"/>" +
			"   <choice value=\"severity 3\"/>" +
			"   <choice value=\"severity 4\"/>" +
			"   <choice value=\"severity 5\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"368\" name=\"Default priority for new defects\"                                         value=\"" + applicationConfig.getDefaultPriorityForNewDefects() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"priority 1\"/>" +
			"   <choice value=\"priority 2\"/>" +
			"   <choice value=\"priority 3\"/>" +
			"</formItem>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"integer\"         id=\"245\" name=\"Automatic logout timeout (in s)\"                                            value=\"" + applicationConfig.getLogoutTimeout() + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string_choice\"   id=\"165\" name=\"Dates reference timezone\"                                                   value=\"" + applicationConfig.getDatesReferenceTimezone() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"GMT-12:00\"/>" +
			"   <choice value=\"GMT-11:00\"/>" +
			"   <choice value=\"GMT-10:00\"/>" +
			"   <choice value=\"GMT-09:30\"/>" +
			"   <choice value=\"GMT-09:00\"/>" +
			"   <choice value=\"GMT-08:00\"/>" +
			"   <choice value=\"GMT-07:00\"/>" +
			"   <choice value=\"GMT-06:00\"/>" +
			"   <choice value=\"GMT-05:00\"/>" +
			"   <choice value=\"GMT-04:00\"/>" +
			"   <choice value=\"GMT-03:30\"/>" +
			"   <choice value=\"GMT-03:00\"/>" +
			"   <choice value=\"GMT-02:30\"/>" +
			"   <choice value=\"GMT-02:00\"/>" +
			"   <choice value=\"GMT-01:00\"/>" +
			"   <choice value=\"GMT\"/>" +
			"   <choice value=\"GMT+01:00\"/>" +
			"   <choice value=\"GMT+02:00\"/>" +
			"   <choice value=\"GMT+02:30\"/>" +
			"   <choice value=\"GMT+03:00\"/>" +
			"   <choice value=\"GMT+03:30\"/>" +
			"   <choice value=\"GMT+04:00\"/>" +
			"   <choice value=\"GMT+04:30\"/>" +
			"   <choice value=\"GMT+05:00\"/>" +
			"   <choice value=\"GMT+05:30\"/>" +
			"   <choice value=\"GMT+05:45\"/>" +
			"   <choice value=\"GMT+06:00\"/>" +
			"   <choice value=\"GMT+06:30\"/>" +
			"   <choice value=\"GMT+07:00\"/>" +
			"   <choice value=\"GMT+08:00\"/>" +
			"   <choice value=\"GMT+08:45\"/>" +
			"   <choice value=\"GMT+09:00\"/>" +
			"   <choice value=\"GMT+09:30\"/>" +
			"   <choice value=\"GMT+10:00\"/>" +
			"   <choice value=\"GMT+10:30\"/>" +
			"   <choice value=\"GMT+11:00\"/>" +
			"   <choice value=\"GMT+12:00\"/>" +
			"   <choice value=\"GMT+12:45\"/>" +
			"   <choice value=\"GMT+13:45\"/>" +
			"</formItem>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"time\"            id=\"236\" name=\"Daily process schedule time\"                                               value=\"" + applicationConfig.getDailyProcessScheduleTime() + "\" readOnly=\"false\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// Policy
		// ---------------------------------------------------------------------------
		policyFormXml = "" +
			"<formItem type=\"string_choice\"       id=\"300\" name=\"Servlet trace level\"  value=\"" + applicationConfig.getServletTraceLevel() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Severe\"/>" +
			"   <choice value=\"Warning\"/>" +
			"   <choice value=\"Info\"/>" +
			"   <choice value=\"Fine\"/>" +
			"</formItem>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"             id=\"24\"  name=\"Include specifications in life-cycle\"                             value=\"" + toFlag(applicationConfig.isSpecificationInLifecycleEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"253\" name=\"Trigger implementation (name of the jar in xstudio/triggers)\"     value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getTriggerImplementation()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"255\" name=\"Models and glossaries repository URL\"                             value=\"" + CTextUtils.escapeAttributeString(applicationConfig.getModelsAndGlossariesRepositoryUrl()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"integer\"         id=\"62\" name=\"Timeout Keep-alive application (in s)\"                                  value=\"" + applicationConfig.getTimeoutKeepaliveApplication() + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"76\" name=\"Not Executable (NA) results are ignored in Progress, Results and Quality statistics\"     value=\"" + toFlag(applicationConfig.doesIgnoreNotExecutableInProgressAndQuality()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"147\" name=\"Not Executable (NA) results are significant for last results\"        value=\"" + toFlag(applicationConfig.isNotExecutableSignificantResultInHistory()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"314\" name=\"Not Executable (NA) results are significant for steps\"               value=\"" + toFlag(applicationConfig.isNotExecutableSignificantResultInSteps()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"315\" name=\"Not Executable (NA) results are significant for testcases\"           value=\"" + toFlag(applicationConfig.isNotExecutableSignificantResultInTestcases()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"             id=\"241\" name=\"Every single step pre-initialized to Not Executed (NE)\"            value=\"" + toFlag(applicationConfig.isEverySingleStepInitializedToNotExecuted()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"             id=\"164\" name=\"Comments are mandatory in manual testing\"                          value=\"" + toFlag(applicationConfig.isCommentsMandatoryWithManualTesting()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"unrestricted_string\" id=\"201\" name=\"Comments template\"                                                 value=\"" + CTextUtils.escapeAttributeString(applicationConfig.commentsTemplate) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"             id=\"238\" name=\"Assistant ensures all failed tests have at least one bug associated\" value=\"" + toFlag(applicationConfig.isBugsMandatoryForFailedTestsWithManualTesting()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"integer\"         id=\"204\" name=\"Max number of failed authentication (0=unlimited)\"                     value=\"" + applicationConfig.getMaxNumberFailedAuthentication() + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"integer\"         id=\"264\" name=\"Min number of characters in user passwords (0=no limit)\"               value=\"" + applicationConfig.getPasswordMinimumCharacterNumber() + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"265\" name=\"User passwords must include uppercase characters\"                      value=\"" + toFlag(applicationConfig.isPasswordMustIncludeUppercaseCharacter()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"266\" name=\"User passwords must include lowercase characters\"                      value=\"" + toFlag(applicationConfig.isPasswordMustIncludeLowercaseCharacter()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"267\" name=\"User passwords must include special characters\"                        value=\"" + toFlag(applicationConfig.isPasswordMustIncludeSpecialCharacter()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"268\" name=\"User passwords must include numbers\"                                   value=\"" + toFlag(applicationConfig.isPasswordMustIncludeNumberCharacter()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string_choice\"   id=\"270\" name=\"Number of non-identical consecutive passwords (0=no verification)\"     value=\"" + applicationConfig.getPasswordNonIdentical() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"0\"/>" +
			"   <choice value=\"1\"/>" +
			"   <choice value=\"2\"/>" +
			"   <choice value=\"3\"/>" +
			"   <choice value=\"4\"/>" +
			"   <choice value=\"5\"/>" +
			"   <choice value=\"6\"/>" +
			"   <choice value=\"7\"/>" +
			"   <choice value=\"8\"/>" +
			"   <choice value=\"9\"/>" +
			"   <choice value=\"10\"/>" +
			"</formItem>" +
			"<formItem type=\"integer\"         id=\"271\" name=\"Password expiration delay (in days) (0=no expiration)\"                 value=\"" + applicationConfig.getPasswordExpirationDelay() + "\" readOnly=\"false\" maxLength=\"4\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"304\" name=\"When a requirement is unapproved notify all its linked specifications\"         value=\"" + toFlag(applicationConfig.getDowngradePolicyReqImpactSpecEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"305\" name=\"When a requirement is unapproved notify all its linked tests\"                  value=\"" + toFlag(applicationConfig.getDowngradePolicyReqImpactTestEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"306\" name=\"When a specification is unapproved notify all its linked tests\"                value=\"" + toFlag(applicationConfig.getDowngradePolicySpecImpactTestEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"322\" name=\"When a test is unapproved notify all its test cases\"                           value=\"" + toFlag(applicationConfig.getDowngradePolicyTestImpactTestcaseEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string_choice\"   id=\"307\" name=\"When a specification is notified, its status is also automatically updated to\" value=\"" + applicationConfig.getDowngradePolicySpecStatusUpdatedTo() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Not updated\"/>" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"308\" name=\"When a test is notified, its status is also automatically updated to\"          value=\"" + applicationConfig.getDowngradePolicyTestStatusUpdatedTo() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Not updated\"/>" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"</formItem>" +
			"<formItem type=\"boolean\"         id=\"323\" name=\"When a testcase is notified, it is set as not ready for manual run anymore\"    value=\"" + toFlag(applicationConfig.getDowngradePolicyTestcaseIsAuthoredDisabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"324\" name=\"When a testcase is notified, it is set as not ready for automated run anymore\" value=\"" + toFlag(applicationConfig.getDowngradePolicyTestcaseIsDevelopedDisabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"309\" name=\"When a requirement is updated notify all its linked specifications\"         value=\"" + toFlag(applicationConfig.getUpdatePolicyReqImpactSpecEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"310\" name=\"When a requirement is updated notify all its linked tests\"                  value=\"" + toFlag(applicationConfig.getUpdatePolicyReqImpactTestEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"311\" name=\"When a specification is updated notify all its linked tests\"                value=\"" + toFlag(applicationConfig.getUpdatePolicySpecImpactTestEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"325\" name=\"When a test is updated notify all its test cases\"                           value=\"" + toFlag(applicationConfig.getUpdatePolicyTestImpactTestcaseEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"string_choice\"   id=\"312\" name=\"When a specification is notified, its status is also automatically updated to\" value=\"" + applicationConfig.getUpdatePolicySpecStatusUpdatedTo() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Not updated\"/>" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"</formItem>" +
			"<formItem type=\"string_choice\"   id=\"313\" name=\"When a test is notified, its status is also automatically updated to\"          value=\"" + applicationConfig.getUpdatePolicyTestStatusUpdatedTo() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Not updated\"/>" +
			"   <choice value=\"status 1\"/>" +
			"   <choice value=\"status 2\"/>" +
			"</formItem>" +
			"<formItem type=\"boolean\"         id=\"326\" name=\"When a testcase is notified, it is set as not ready for manual run anymore\"    value=\"" + toFlag(applicationConfig.getUpdatePolicyTestcaseIsAuthoredDisabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"327\" name=\"When a testcase is notified, it is set as not ready for automated run anymore\" value=\"" + toFlag(applicationConfig.getUpdatePolicyTestcaseIsDevelopedDisabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"216\" name=\"Use requirement's status in the coverage calculation\"                  value=\"" + toFlag(applicationConfig.isCoverageRequirementStatusEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"217\" name=\"New status coverage percentage\"                                        value=\"" + applicationConfig.getCoverageRequirementStatusNewPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"218\" name=\"Ack status coverage percentage\"                                        value=\"" + applicationConfig.getCoverageRequirementStatusAckPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"219\" name=\"Approved status coverage percentage\"                                   value=\"" + applicationConfig.getCoverageRequirementStatusApprovedPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"228\" name=\"Use requirement's priority in the coverage calculation\"                value=\"" + toFlag(applicationConfig.isCoverageRequirementPriorityEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"229\" name=\"Low priority weight\"                                                   value=\"" + applicationConfig.getCoverageRequirementPriorityLowWeight() + "\" min=\"1\" max=\"5\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"230\" name=\"Normal priority weight\"                                                value=\"" + applicationConfig.getCoverageRequirementPriorityNormalWeight() + "\" min=\"1\" max=\"5\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"231\" name=\"High priority weight\"                                                  value=\"" + applicationConfig.getCoverageRequirementPriorityHighWeight() + "\" min=\"1\" max=\"5\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"220\" name=\"Use specification's status in the coverage calculation\"                value=\"" + toFlag(applicationConfig.isCoverageSpecificationStatusEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"221\" name=\"New status coverage percentage\"                                        value=\"" + applicationConfig.getCoverageSpecificationStatusNewPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"222\" name=\"Ack status coverage percentage\"                                        value=\"" + applicationConfig.getCoverageSpecificationStatusAckPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"223\" name=\"Approved status coverage percentage\"                                   value=\"" + applicationConfig.getCoverageSpecificationStatusApprovedPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"boolean\"         id=\"232\" name=\"Use specification's priority in the coverage calculation\"              value=\"" + toFlag(applicationConfig.isCoverageSpecificationPriorityEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"233\" name=\"Low priority weight\"                                                   value=\"" + applicationConfig.getCoverageSpecificationPriorityLowWeight() + "\" min=\"1\" max=\"5\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"234\" name=\"Normal priority weight\"                                                value=\"" + applicationConfig.getCoverageSpecificationPriorityNormalWeight() + "\" min=\"1\" max=\"5\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"235\" name=\"High priority weight\"                                                  value=\"" + applicationConfig.getCoverageSpecificationPriorityHighWeight() + "\" min=\"1\" max=\"5\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"boolean\"         id=\"224\" name=\"Use test's priority, status and executability in the coverage calculation\" value=\"" + toFlag(applicationConfig.isCoverageTestStatusAndExecutabilityEnabled()) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"225\" name=\"New status coverage percentage\"                                        value=\"" + applicationConfig.getCoverageTestStatusNewPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"226\" name=\"Ack status coverage percentage\"                                        value=\"" + applicationConfig.getCoverageTestStatusAckPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"slider\"          id=\"227\" name=\"Approved status coverage percentage\"                                   value=\"" + applicationConfig.getCoverageTestStatusApprovedPercent() + "\" min=\"0\" max=\"100\" readOnly=\"false\" lineBreak=\"true\"/>";

		// ---------------------------------------------------------------------------
		// System connectors / Integrated / Generic (Requirement)
		// ---------------------------------------------------------------------------
		for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
			// The choice list is rebuilt on each pass, and its enable and disable ids refer to
			// items of the connector form assembled just below. For example, Generic enables only
			// the url pattern 9 and the certificate pair 131 and 132, and disables every other
			// connector item. Integrated enables nothing and disables them all, which leaves only
			// the system choice itself active.
			String requirementSystemChoices = "" +
				"   <choice value=\"Integrated\" enable=\"\"                                                     disable=\"137;7;8;9;10;11;12;13;14;131;132;249;250;300;328;329;330;331\"/>" +
				"   <choice value=\"Generic\" enable=\"9;131;132\"                                            disable=\"137;7;8;10;11;12;13;14;249;250;300;328;329;330;331\"/>" +
				"   <choice value=\"JIRA 6.4+ (REST)\" enable=\"137;7;8;9;10;11;12;13;14;131;132;249;250;300;328;329\" disable=\"330;331\"/>" +
				"   <choice value=\"JIRA 11+ (REST)\" enable=\"137;7;8;9;10;11;12;13;14;131;132;249;250;300;328;329\" disable=\"330;331\"/>" +
				"   <choice value=\"VersionOne\" enable=\"137;7;8;9;10;11;12;13;14;131;132;249;250;328\"         disable=\"300;329;330;331\"/>" +
				"   <choice value=\"Redmine (REST)\" enable=\"137;7;8;9;10;11;12;13;14;131;132;249;250;328\"         disable=\"300;329;330;331\"/>" +
				"   <choice value=\"GitLab (REST)\" enable=\"137;7;8;9;10;11;12;14;131;132;249;250;328;300;330\"    disable=\"13;329;331\"/>";

			// The loop bound is read from AppContext.requirementPropsAlt when the loop runs, but
			// the values come from the requirementConfig captured at construction and go into the
			// array sized then. If the AppContext count has grown since, this store throws
			// ArrayIndexOutOfBoundsException. Every value is escaped except the system and
			// authentication choice values. The password uses getPassword(i) and follows the same
			// masking rule as the global forms.
			requirementFormXmls[i] = "" +
				"<formItem type=\"string_choice\"   id=\"1\"       name=\"requirement system\"                           value=\"" + requirementConfig.requirementSelection[i] + "\" readOnly=\"false\" lineBreak=\"true\">" +
					requirementSystemChoices +
				"</formItem>" +
				"<formItem type=\"unrestricted_string\" id=\"11\"  name=\"url server\"                                   value=\"" + CTextUtils.escapeAttributeString(requirementConfig.urlXmlRpcServer[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_url_xmlrpc")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"330\" name=\"url server postfix for issues\"                value=\"" + CTextUtils.escapeAttributeString(requirementConfig.urlXmlRpcServerPostfixIssues[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_url_xmlrpc_postfix_issues")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"331\" name=\"url server postfix for projects\"              value=\"" + CTextUtils.escapeAttributeString(requirementConfig.urlXmlRpcServerPostfixProjects[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_url_xmlrpc_postfix_projects")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"9\"   name=\"url pattern\"                                  value=\"" + CTextUtils.escapeAttributeString(requirementConfig.urlPattern[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_url_pattern")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"10\"  name=\"url new requirement\"                          value=\"" + CTextUtils.escapeAttributeString(requirementConfig.urlNewRequirement[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_url_new_requirement")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string_choice\"       id=\"137\" name=\"authentication\"                               value=\"" + requirementConfig.authentication[i] + "\" readOnly=\"false\" lineBreak=\"true\">" +
				"   <choice value=\"Standard (see username and password below)\" enable=\"7;8\"                        disable=\"\"/>" +
				"   <choice value=\"User's login credentials (XStudio or LDAP/Active Directory)\" enable=\"\"                           disable=\"7;8\"/>" +
				"</formItem>" +
				"<formItem type=\"string\"              id=\"7\"   name=\"username\"                                     value=\"" + CTextUtils.escapeAttributeString(requirementConfig.username[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"password_single\"     id=\"8\"   name=\"password\"                                     value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(requirementConfig.getPassword(i))) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_password")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"boolean\"             id=\"300\" name=\"Synchronous\"                                  value=\"" + toFlag(requirementConfig.isSynchronous(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"12\"  name=\"filter projects\"                              value=\"" + CTextUtils.escapeAttributeString(requirementConfig.filterProjects[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_projects")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"13\"  name=\"filter issue types\"                           value=\"" + CTextUtils.escapeAttributeString(requirementConfig.filterIssueTypes[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_issue_types")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"14\"  name=\"filter status\"                                value=\"" + CTextUtils.escapeAttributeString(requirementConfig.filterStatus[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_status")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"328\" name=\"filter custom argument\"                       value=\"" + CTextUtils.escapeAttributeString(requirementConfig.filterCustomArgument[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_filter_custom_argument")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string\"              id=\"329\" name=\"custom fields\"                                value=\"" + CTextUtils.escapeAttributeString(requirementConfig.customFields[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_custom_fields")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string\"              id=\"249\" name=\"Status colors\"                                value=\"" + CTextUtils.escapeAttributeString(requirementConfig.colorsStatus[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_colors_status")) + "\"/>" +
				"<formItem type=\"string\"              id=\"250\" name=\"Priority colors\"                              value=\"" + CTextUtils.escapeAttributeString(requirementConfig.colorsPriority[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Requirement_conf_colors_priority")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"boolean\"             id=\"131\" name=\"Accept ANY TLS/SSL certificate\"               value=\"" + toFlag(requirementConfig.isAcceptAnyCertificate(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"certificate\"         id=\"132\" name=\"Certificate (needed only with https URL)\"     content=\"" + CTextUtils.escapeAttributeString(requirementConfig.getCertificate(i)) + "\" lineBreak=\"true\" readOnly=\"" + (AppContext.enabledPlugins == null || AppContext.enabledPlugins.get("ZENRANO_ALM") == null) + "\"/>";
		}

		// ---------------------------------------------------------------------------
		// System connectors / Integrated / Generic (BugTracking)
		// ---------------------------------------------------------------------------
		for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
			// Same enable and disable scheme as the requirement connectors, over a wider set of
			// ids. Integrated is the only choice that enables the five field-visibility flags 256
			// to 260. Every one of the twelve choices lists the driver, database and template
			// items 2 to 6 under disable. The remaining choices differ in items such as 13, 242,
			// 300, 328, 329 and 330.
			String bugTrackingSystemChoices = "" +
				"   <choice value=\"Integrated\" enable=\"256;257;258;259;260\"                                       disable=\"2;3;4;5;6;138;7;8;9;10;11;12;13;14;133;134;242;246;247;248;300;328;329;330;331\"/>" +
				"   <choice value=\"Generic\" enable=\"9;133;134\"                                                 disable=\"2;3;4;5;6;138;7;8;10;11;12;13;14;242;246;247;248;256;257;258;259;260;300;328;329;330;331\"/>" +
				"   <choice value=\"Mantis (REST)\" enable=\"138;8;9;10;11;12;14;133;134;242;246;247;248;328\"           disable=\"2;3;4;5;6;7;13;256;257;258;259;260;300;329;330;331\"/>" +
				"   <choice value=\"Bugzilla (XML-RPC)\" enable=\"138;7;8;9;10;11;12;14;133;134;246;247;248\"                 disable=\"2;3;4;5;6;13;242;256;257;258;259;260;300;328;329;330;331\"/>" +
				"   <choice value=\"Trac\" enable=\"138;7;8;9;10;11;12;13;14;246;247;248\"                      disable=\"2;3;4;5;6;133;134;242;256;257;258;259;260;300;328;329;330;331\"/>" +
				"   <choice value=\"JIRA 6.4+ (REST)\" enable=\"138;7;8;9;10;11;12;13;14;133;134;246;247;248;300;328;329\"  disable=\"2;3;4;5;6;242;256;257;258;259;260;330;331\"/>" +
				"   <choice value=\"JIRA 11+ (REST)\" enable=\"138;7;8;9;10;11;12;13;14;133;134;246;247;248;300;328;329\"  disable=\"2;3;4;5;6;242;256;257;258;259;260;330;331\"/>" +
				"   <choice value=\"Clearquest\" enable=\"138;7;8;9;10;11;12;13;14;133;134;246;247;248\"              disable=\"2;3;4;5;6;242;256;257;258;259;260;300;328;329;330;331\"/>" +
				"   <choice value=\"VersionOne\" enable=\"138;7;8;9;10;11;12;13;14;133;134;246;247;248;328\"          disable=\"2;3;4;5;6;242;256;257;258;259;260;300;329;330;331\"/>" +
				"   <choice value=\"Redmine (REST)\" enable=\"138;7;8;9;10;11;12;13;14;133;134;246;247;248;328\"          disable=\"2;3;4;5;6;242;256;257;258;259;260;300;329;330;331\"/>" +
				"   <choice value=\"YouTrack (REST)\" enable=\"138;7;8;9;10;11;12;13;14;133;134;246;247;248;300;328\"      disable=\"2;3;4;5;6;242;256;257;258;259;260;329;330;331\"/>" +
				"   <choice value=\"GitLab (REST)\" enable=\"138;7;8;9;10;11;12;14;133;134;246;247;248;300;328;330\"     disable=\"2;3;4;5;6;13;242;256;257;258;259;260;329;331\"/>";

			// Indexes the bug-tracking arrays (jarPath, classPath, server, name, template,
			// encoding, colorsSeverity and the others) with the same i, so each array must have at
			// least nbConnectors entries. Unlike most choice items, the encoding value is passed
			// through escapeAttributeString. The certificate item 134 takes readOnly from the
			// plugin lookup, while the accept-any flag 133 is always editable.
			bugTrackingFormXmls[i] = "" +
				"<formItem type=\"string_choice\"   id=\"1\"  name=\"bug-tracking system\"                               value=\"" + bugTrackingConfig.bugTrackingSelection[i] + "\" readOnly=\"false\" lineBreak=\"true\">" +
					bugTrackingSystemChoices +
				"</formItem>" +
				"<formItem type=\"unrestricted_string\" id=\"11\" name=\"url server\"                                    value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.urlXmlRpcServer[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_url_xmlrpc")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"330\" name=\"url server postfix for issues\"                value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.urlXmlRpcServerPostfixIssues[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_url_xmlrpc_postfix_issues")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"331\" name=\"url server postfix for projects\"              value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.urlXmlRpcServerPostfixProjects[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_url_xmlrpc_postfix_projects")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"9\"  name=\"url pattern\"                                   value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.urlPattern[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_url_pattern")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"10\" name=\"url new bug\"                                   value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.urlNewBug[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_url_new_bug")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"boolean\"             id=\"256\" name=\"Show the 'platform' field (populated from the table_platform table)\"  value=\"" + toFlag(bugTrackingConfig.doesShowPlatformField(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"boolean\"             id=\"257\" name=\"Show the 'OS' field (populated from the table_os table)\"              value=\"" + toFlag(bugTrackingConfig.doesShowOsField(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"boolean\"             id=\"258\" name=\"Show the 'Fix target date' field\"                                     value=\"" + toFlag(bugTrackingConfig.doesShowFixTargetDateField(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"boolean\"             id=\"259\" name=\"Show the 'Fix target version' field\"                                  value=\"" + toFlag(bugTrackingConfig.doesShowFixTargetVersionField(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"boolean\"             id=\"260\" name=\"Show the 'Fix patches' field\"                                         value=\"" + toFlag(bugTrackingConfig.doesShowFixPatchesField(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string_choice\"       id=\"138\" name=\"authentication\"                               value=\"" + bugTrackingConfig.authentication[i] + "\" readOnly=\"false\" lineBreak=\"true\">" +
				"   <choice value=\"Standard (see username and password below)\" enable=\"7;8\"                        disable=\"\"/>" +
				"   <choice value=\"User's login credentials (XStudio or LDAP/Active Directory)\" enable=\"\"                           disable=\"7;8\"/>" +
				"</formItem>" +
				"<formItem type=\"string\"              id=\"7\"  name=\"username\"                                      value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.username[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"password_single\"     id=\"8\"  name=\"password (or API token)\"                       value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(bugTrackingConfig.getPassword(i))) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_password")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"boolean\"             id=\"300\" name=\"Synchronous\"                                  value=\"" + toFlag(bugTrackingConfig.isSynchronous(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string\"              id=\"2\"  name=\"driver jar path\"                               value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.jarPath[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
				"<formItem type=\"string\"              id=\"3\"  name=\"driver class path\"                             value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.classPath[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
				"<formItem type=\"ipaddress\"           id=\"4\"  name=\"database server\"                               value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.server[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
				"<formItem type=\"string\"              id=\"5\"  name=\"database name\"                                 value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.name[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\"/>" +
				"<formItem type=\"string\"              id=\"6\"  name=\"connection template\"                           value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.template[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_connection_template")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"12\" name=\"filter projects\"                               value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.filterProjects[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_projects")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"13\" name=\"filter issue types\"                            value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.filterIssueTypes[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_issue_types")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"14\" name=\"filter status\"                                 value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.filterStatus[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_status")) + "\"/>" +
				"<formItem type=\"unrestricted_string\" id=\"328\" name=\"filter custom argument\"                       value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.filterCustomArgument[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_filter_custom_argument")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string\"              id=\"329\" name=\"custom fields\"                                value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.customFields[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_custom_fields")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string\"              id=\"246\" name=\"Status colors\"                                value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.colorsStatus[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_colors_status")) + "\"/>" +
				"<formItem type=\"string\"              id=\"247\" name=\"Severity colors\"                              value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.colorsSeverity[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_colors_severity")) + "\"/>" +
				"<formItem type=\"string\"              id=\"248\" name=\"Priority colors\"                              value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.colorsPriority[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Bugtracking_conf_colors_priority")) + "\"/>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"string_choice\"       id=\"242\"  name=\"Encoding\"                                    value=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.encoding[i]) + "\" readOnly=\"false\" mandatory=\"false\" lineBreak=\"true\">" +
				"   <choice value=\"Auto\"/>" +
				"   <choice value=\"UTF-8\"/>" +
				"   <choice value=\"UTF-16\"/>" +
				"   <choice value=\"UTF-16BE\"/>" +
				"   <choice value=\"UTF-16LE\"/>" +
				"   <choice value=\"UTF-32\"/>" +
				"   <choice value=\"UTF-32BE\"/>" +
				"   <choice value=\"UTF-32LE\"/>" +
				"   <choice value=\"ISO-8859-1\"/>" +
				"   <choice value=\"ISO-8859-2\"/>" +
				"   <choice value=\"ISO-8859-4\"/>" +
				"   <choice value=\"ISO-8859-5\"/>" +
				"   <choice value=\"ISO-8859-7\"/>" +
				"   <choice value=\"ISO-8859-9\"/>" +
				"   <choice value=\"ISO-8859-13\"/>" +
				"   <choice value=\"ISO-8859-15\"/>" +
				"   <choice value=\"Cp1250\"/>" +
				"   <choice value=\"Cp1251\"/>" +
				"   <choice value=\"Cp1252\"/>" +
				"   <choice value=\"Cp1253\"/>" +
				"   <choice value=\"Cp1254\"/>" +
				"   <choice value=\"Cp1257\"/>" +
				"</formItem>" +
				"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
				"<formItem type=\"boolean\"             id=\"133\" name=\"Accept ANY TLS/SSL certificate\"               value=\"" + toFlag(bugTrackingConfig.isAcceptAnyCertificate(i)) + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
				"<formItem type=\"certificate\"         id=\"134\" name=\"Certificate (needed only with https URL)\"     content=\"" + CTextUtils.escapeAttributeString(bugTrackingConfig.getCertificate(i)) + "\" readOnly=\"" + (AppContext.enabledPlugins == null || AppContext.enabledPlugins.get("ZENRANO_ALM") == null) + "\" lineBreak=\"true\"/>";
		}

		// ---------------------------------------------------------------------------
		// System connectors / SSO
		// ---------------------------------------------------------------------------
		if (AppContext.ssoPropsAlt != null && AppContext.ssoPropsAlt.nbConnectors >= 0) {
			// The loop bound comes from AppContext.ssoPropsAlt at call time, while the target
			// array was sized from the same count at construction. A null object or a count of 0
			// writes nothing, and the array then remains empty or keeps its earlier entries.
			for (int i = 0; i < AppContext.ssoPropsAlt.nbConnectors; i++) {
				// Each connector form ends with the self-registration items built from that
				// connector's own settings. selfRegistrationFormXml rebuilds every choice list and
				// queries the profile list on each call, so N connectors mean N profile lookups.
				// The secret uses the twenty-asterisk mask although its item type is
				// unrestricted_string. The second and third choices carry readOnlyValues that pin
				// item 9 to a fixed IDP URL.
				ssoFormXmls[i] = "" +
					"<formItem type=\"string_choice\"   id=\"1\"  name=\"SSO\" value=\"" + ssoConfig.ssoSelection[i] + "\" readOnly=\"false\" lineBreak=\"true\">" +
					"   <choice value=\"OpenID Connect\" enable=\"9;10;11\"    disable=\"\"/>" +
					"   <choice value=\"Google\" enable=\"9;10;11\"    disable=\"\" readOnlyValues=\"9:https://accounts.google.com\"/>" +
					"   <choice value=\"LinkedIn\" enable=\"9;10;11\"    disable=\"\" readOnlyValues=\"9:https://www.linkedin.com/oauth\"/>" +
					"</formItem>" +
					"<formItem type=\"unrestricted_string\" id=\"9\"   name=\"url IDP\"      value=\"" + CTextUtils.escapeAttributeString(ssoConfig.urlIdp[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Sso_conf_url_idp")) + "\"/>" +
					"<formItem type=\"unrestricted_string\" id=\"10\"  name=\"key/id\"       value=\"" + CTextUtils.escapeAttributeString(ssoConfig.key[i]) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Sso_conf_key")) + "\"/>" +
					"<formItem type=\"unrestricted_string\" id=\"11\"  name=\"secret\"       value=\"" + (maskPasswords ? "********************" : CTextUtils.escapeAttributeString(ssoConfig.secret[i])) + "\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Sso_conf_secret")) + "\"/>" +
					selfRegistrationFormXml(ssoConfig.isSelfRegistrationEnabled(i),
						ssoConfig.getSelfRegistrationFolderId(i),
						ssoConfig.getSelfRegistrationPosition(i),
						ssoConfig.getSelfRegistrationLanguage(i),
						ssoConfig.getSelfRegistrationLocation(i),
						ssoConfig.getSelfRegistrationProfile(i),
						ssoConfig.getSelfRegistrationTeamId(i),
						ssoConfig.getSelfRegistrationNameFormat(i),
						ssoConfig.isSelfRegistrationUserEnabled(i));
			}
		}

		// ---------------------------------------------------------------------------
		// General > Dashboard
		// ---------------------------------------------------------------------------
		dashboardFormXml = "" +
			"<formItem type=\"integer\"         id=\"47\" name=\"Max age (in days) of completed items in the dashboard (0 = show only active items)\"          value=\"" + applicationConfig.getMaxAgeCompletedItemsInDashboard() + "\" readOnly=\"false\" lineBreak=\"true\"/>" +
			"<formItem type=\"separator\" id=\"0\" name=\"\" value=\"\" readOnly=\"false\"/>" +
			"<formItem type=\"string_choice\"   id=\"251\" name=\"Dashboard's bugs to fix sorting\"                                                            value=\"" + applicationConfig.getDashboardBugToFixSorting() + "\" readOnly=\"false\" lineBreak=\"true\">" +
			"   <choice value=\"Per priority then status\"/>" +
			"   <choice value=\"Per id\"/>" +
			"</formItem>" +
			"<formItem type=\"boolean\"         id=\"357\" name=\"Client debugging\"                                                                           value=\"" + toFlag(applicationConfig.isClientDebugging()) + "\" readOnly=\"false\" lineBreak=\"true\"/>";

	}

	/**
	 * Builds an empty SSO connector form with default self-registration settings.
	 */
	public static String buildSsoForm() {
		// Static and independent of any instance. Every SSO value is empty and the secret is
		// simply blank, and unlike the instance forms the items are wrapped in a form element. It
		// still reads AppContext.localization and, through selfRegistrationFormXml, the title and
		// country tables and the live profile list, so all of these must be ready before it is
		// called. The defaults are self-registration off, folder 31, team 10, an email-address
		// username and new accounts enabled at once.
		return "<form>"
				+ "<formItem type=\"string_choice\"   id=\"1\"  name=\"SSO\" value=\"\" readOnly=\"false\" lineBreak=\"true\">"
				+ "   <choice value=\"OpenID Connect\" enable=\"9;10;11\"    disable=\"\"/>"
				+ "   <choice value=\"Google\" enable=\"9;10;11\"    disable=\"\" readOnlyValues=\"9:https://accounts.google.com\"/>"
				+ "   <choice value=\"LinkedIn\" enable=\"9;10;11\"    disable=\"\" readOnlyValues=\"9:https://www.linkedin.com/oauth\"/>"
				+ "</formItem>"
				+ "<formItem type=\"unrestricted_string\" id=\"9\"   name=\"url IDP\"      value=\"\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Sso_conf_url_idp")) + "\"/>"
				+ "<formItem type=\"unrestricted_string\" id=\"10\"  name=\"key/id\"       value=\"\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Sso_conf_key")) + "\"/>"
				+ "<formItem type=\"unrestricted_string\" id=\"11\"  name=\"secret\"       value=\"\" readOnly=\"false\" mandatory=\"true\" lineBreak=\"true\" helpString=\"" + CTextUtils.escapeAttributeString(AppContext.localization.getTerm("info.content.Sso_conf_secret")) + "\"/>"
				+ selfRegistrationFormXml(false, "31", "Tester", "English", "United States", "Viewer", "10", "Email address", true)
				+ "</form>";
	}

	/**
	 * Builds the nine self-registration items, ids 12 to 20, of an SSO form from the given values.
	 * Every string value, including the folder and team ids passed as strings, goes through
	 * escapeAttributeString, and the two booleans go through toFlag. The four choice lists are
	 * rebuilt from scratch on each call, so the result reflects the tables and the profile list as
	 * they are at that moment.
	 */
	private static String selfRegistrationFormXml(boolean enabled, String folderId, String position,
			String language, String location, String profile, String teamId, String nameFormat,
			boolean userEnabled) {

		// choice lists for language, position, location and profile
		StringBuilder languageChoices = new StringBuilder();
		// Languages keep the order of ReportExportable.LANGUAGE_NAMES. Unlike the three lists
		// below, they are not passed through CUtils.sortEnumeration.
		for (String displayName : ReportExportable.LANGUAGE_NAMES) {
			// Each display name is passed through CTextUtils.escapeAttributeString, the same
			// treatment every stored value in this class receives before it goes into an
			// attribute.
			languageChoices.append("<choice value=\"")
				.append(CTextUtils.escapeAttributeString(displayName)).append("\"/>");
		}
		StringBuilder positionChoices = new StringBuilder();
		// Positions are the keys of AppContext.titleNameIdHashtable, handed to
		// CUtils.sortEnumeration before iteration. An empty table gives an empty choice list, so
		// the position item then has no choices.
		Enumeration<String> positions = CUtils.sortEnumeration(AppContext.titleNameIdHashtable.keys());
		while (positions.hasMoreElements()) {
			// nextElement is called once per successful hasMoreElements check, so each key is
			// appended exactly once.
			positionChoices.append("<choice value=\"")
				.append(CTextUtils.escapeAttributeString(positions.nextElement())).append("\"/>");
		}
		StringBuilder locationChoices = new StringBuilder();
		// Locations are built the same way from the keys of AppContext.countryNameIdHashtable,
		// also passed through CUtils.sortEnumeration.
		Enumeration<String> locations = CUtils.sortEnumeration(AppContext.countryNameIdHashtable.keys());
		while (locations.hasMoreElements()) {
			locationChoices.append("<choice value=\"")
				.append(CTextUtils.escapeAttributeString(locations.nextElement())).append("\"/>");
		}
		StringBuilder profileChoices = new StringBuilder();
		// Profiles differ from positions and locations. The table returned by
		// ConnectionRecovery.parseIdNameHashtable is read through elements(), which yields its
		// values rather than its keys. The raw list is fetched through
		// ServiceLocator.getSelectEngine() on every call, so a failure there surfaces from
		// populateForms and from buildSsoForm alike.
		Enumeration<String> profiles = CUtils.sortEnumeration(ConnectionRecovery.parseIdNameHashtable(ServiceLocator.getSelectEngine().listProfiles()).elements());
		while (profiles.hasMoreElements()) {
			profileChoices.append("<choice value=\"")
				.append(CTextUtils.escapeAttributeString(profiles.nextElement())).append("\"/>");
		}

		// Ids 12 to 20 follow the SSO items 1 and 9 to 11 without overlap. This keeps the SSO
		// choice's enable list 9;10;11 pointing only at the URL, key and secret. The username item
		// offers two fixed formats, and nameFormat is written as the selected value whether or not
		// it matches one of them.
		return "<formItem type=\"boolean\"             id=\"12\" name=\"Self-registration enabled\"       value=\"" + toFlag(enabled) + "\" readOnly=\"false\" lineBreak=\"true\" helpString=\"If enabled, a user authenticating via this SSO connector with no matching ZenraNo account is automatically created using the settings below.\"/>"
			+ "<formItem type=\"integer\"             id=\"13\" name=\"User folder id\"                  value=\"" + CTextUtils.escapeAttributeString(folderId) + "\" readOnly=\"false\" lineBreak=\"true\"/>"
			+ "<formItem type=\"string_choice\"       id=\"14\" name=\"User position\"                   value=\"" + CTextUtils.escapeAttributeString(position) + "\" readOnly=\"false\" lineBreak=\"true\">" + positionChoices.toString() + "</formItem>"
			+ "<formItem type=\"string_choice\"       id=\"15\" name=\"User language\"                   value=\"" + CTextUtils.escapeAttributeString(language) + "\" readOnly=\"false\" lineBreak=\"true\">" + languageChoices.toString() + "</formItem>"
			+ "<formItem type=\"string_choice\"       id=\"16\" name=\"User location\"                   value=\"" + CTextUtils.escapeAttributeString(location) + "\" readOnly=\"false\" lineBreak=\"true\">" + locationChoices.toString() + "</formItem>"
			+ "<formItem type=\"string_choice\"       id=\"17\" name=\"Profile\"                         value=\"" + CTextUtils.escapeAttributeString(profile) + "\" readOnly=\"false\" lineBreak=\"true\">" + profileChoices.toString() + "</formItem>"
			+ "<formItem type=\"integer\"             id=\"18\" name=\"Team id\"                         value=\"" + CTextUtils.escapeAttributeString(teamId) + "\" readOnly=\"false\" lineBreak=\"true\"/>"
			+ "<formItem type=\"string_choice\"       id=\"19\" name=\"Username\"                        value=\"" + CTextUtils.escapeAttributeString(nameFormat) + "\" readOnly=\"false\" lineBreak=\"true\">"
			+ "   <choice value=\"Email address\"/>"
			+ "   <choice value=\"Email prefix\"/>"
			+ "</formItem>"
			+ "<formItem type=\"boolean\"             id=\"20\" name=\"Enable new accounts immediately\" value=\"" + toFlag(userEnabled) + "\" readOnly=\"false\" lineBreak=\"true\" helpString=\"If disabled, self-registered accounts are created disabled and the user is told an administrator must approve the request.\"/>";
	}

	/**
	 * Every boolean formItem value in this class passes through here: true becomes 1 and false
	 * becomes 0. The texts true and false appear only in readOnly attributes.
	 */
	private static String toFlag(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * Builds the "Model" choices for the Bedrock connectors.
	 *
	 * @param zenranoCloud true for the ZenraNo cloud, false for a private Bedrock.
	 */
	private String bedrockModelChoicesXml(boolean zenranoCloud) {

		// Logs the cloud flag at trace level 3, so the log shows which catalog the list was built
		// from.
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel gen test]  ", "\nbuildAiModelChoicesXmlBedrock() - zenranoCloud=" + zenranoCloud);

		// The catalog result is copied into a new ArrayList, so inserting the configured model
		// below never changes the list the catalog returned.
		List<String> models = new ArrayList<>(BedrockModelCatalog.getModelIds(zenranoCloud));

		// keep the configured model selectable even if it is not in the list
		String configured = applicationConfig.getAiModelBedrock();
		// A null or empty configured model adds nothing, and a model already in the list is not
		// added twice. Example: catalog [m1, m2] with configured m3 gives [m3, m1, m2], so the
		// stored model stays selectable; with configured m2 the list stays [m1, m2].
		if (configured != null && !configured.isEmpty() && !models.contains(configured)) {
			// Index 0 places the configured model ahead of every catalog entry.
			models.add(0, configured);
		}

		// An empty catalog with no configured model produces an empty string. The model item then
		// has no choices at all, not even the '-' placeholder.
		return choicesXml(models);
	}

	/**
	 * Builds the "Model" choices for the OpenAI connectors.
	 */
	private String openAiModelChoicesXml() {

		// Logged at the same trace level as the Bedrock builder.
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel gen test]  ", "\nbuildAiModelChoicesXmlOpenAi()");

		// Uses the same copy-then-prepend scheme as the Bedrock list, but the configured value is
		// the OpenAI model and the catalog takes no flag.
		List<String> models = new ArrayList<>(OpenAiModelList.getModelIds());

		// keep the configured model selectable even if it is not in the list
		String configured = applicationConfig.getAiModelOpenAi();
		// The same rules apply as for Bedrock: null or empty adds nothing, and an id already
		// listed is not repeated.
		if (configured != null && !configured.isEmpty() && !models.contains(configured)) {
			models.add(0, configured);
		}

		// The result replaces the OpenAI placeholder only when the selection is OpenAI.
		return choicesXml(models);
	}

	/**
	 * Joins the values into choice elements in list order. Each element is indented with three
	 * spaces, like the literal choices elsewhere, and an empty list gives an empty string.
	 */
	private String choicesXml(List<String> values) {
		StringBuilder xml = new StringBuilder();
		for (String value : values) {
			// Values are written without passing through CTextUtils.escapeAttributeString. A null
			// element appears as the text null, as StringBuilder.append does.
			xml.append("   <choice value=\"").append(value).append("\"/>");
		}
		return xml.toString();
	}
}
