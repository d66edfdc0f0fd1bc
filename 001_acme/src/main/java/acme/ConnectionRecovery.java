/*
 * Static helpers that turn numeric codes into localized labels and back, parse XML and JSON
 * id/name listings into maps, and push custom-field values and change-history rows through
 * ServiceLocator's attachment manager. They also count execution statuses into coverage
 * statistics, check user-license limits, validate integer input and build the TLS keystore. Many
 * methods read shared state from AppContext, and some write to it: the defect status tables, the
 * license user count, the keystore file and the SSL socket factory. The keystore steps depend on
 * call order: createTmpKeystore must run before importConfigCertificates, which adds certificates,
 * builds a trust manager from the same file and installs it process-wide. Coverage figures flow
 * from collectStatusMap with suffixed keys, through mergeWorstStatusPerId, into
 * computeCoverageStats, as computeRequirementCoverageStats shows.
 */
package acme;

import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xcommon.CCoverageStats;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CNetworkInfo;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.filter.CJarFilter;
import com.zenrano.xcommon.type.CMutableBoolean;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xstudio.sql.tree.descriptor.CRequirementDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xtrigger.CPropertyChange;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers with no instance state. They read localization, log level and configuration from
 * AppContext, and the unqualified tempFolder comes from ReportExportable.
 */
public class ConnectionRecovery implements ReportExportable, IConstants {

    /**
     * Returns the OWASP HTML-encoded form of text. The catch takes Throwable rather than
     * Exception, so it also covers linkage errors raised when the encoder class can't be loaded at
     * run time. In that case the input is returned exactly as it came and only a level-4 trace is
     * written.
     */
    public static String escapeHtml(String text) {
        String s = text;
        try {
            // Encode.forHtml escapes characters such as <, >, & and quotes, so "a<b" becomes
            // "a&lt;b".
            s = Encode.forHtml(text);
        } catch (Throwable t) {
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "OWASP is not necessary in JNLP mode");
        }
        return s;
    }

    /**
     * Maps execution status codes 0 to 4, 6 and 8 to localized labels. The codes 5 and 7, and any
     * other value, give the literal "???", which parseExecutionStatus would turn back into -1.
     */
    public static String getExecutionStatusLabel(short status) {
        switch (status) {
            case 0:
                return AppContext.localization.getTerm("label.Not_executed");
            case 1:
                return AppContext.localization.getTerm("label.Success");
            case 2:
                return AppContext.localization.getTerm("label.Failure");
            case 3:
                return AppContext.localization.getTerm("label.Indefinite");
            case 4:
                return AppContext.localization.getTerm("label.Not_executable");
            case 6:
                return AppContext.localization.getTerm("label.Unknown");
            case 8:
                return AppContext.localization.getTerm("label.Info");
            default:
                return "???";
        }
    }

    /**
     * Converts a localized execution status label to its short value (-1 if unknown).
     */
    public static short parseExecutionStatus(String status) {
        // Comparisons ignore case and run in the order below, so if two labels were translated to
        // the same text, the first match would win. A null status throws NullPointerException
        // before any comparison.
        if (status.equalsIgnoreCase(AppContext.localization.getTerm("label.Success"))) {
            return 1;
        } else if (status.equalsIgnoreCase(AppContext.localization.getTerm("label.Failure"))) {
            return 2;
        } else if (status.equalsIgnoreCase(AppContext.localization.getTerm("label.Indefinite"))) {
            return 3;
        } else if (status.equalsIgnoreCase(AppContext.localization.getTerm("label.Not_executed"))) {
            return 0;
        } else if (status.equalsIgnoreCase(AppContext.localization.getTerm("label.Not_executable"))) {
            return 4;
        } else if (status.equalsIgnoreCase(AppContext.localization.getTerm("label.Unknown"))) {
            return 6;
        } else if (status.equalsIgnoreCase(AppContext.localization.getTerm("label.Info"))) {
            return 8;
        } else {
            return -1;
        }
    }

    /**
     * Same mapping as parseExecutionStatus, but it uses the caller's localization instead of
     * AppContext's, so a label in another language can be decoded. Unknown text gives -1.
     */
    public static short parseExecutionStatusLocalized(CLocalization localization, String status) {
        if (status.equalsIgnoreCase(localization.getTerm("label.Success"))) {
            return 1;
        } else if (status.equalsIgnoreCase(localization.getTerm("label.Failure"))) {
            return 2;
        } else if (status.equalsIgnoreCase(localization.getTerm("label.Indefinite"))) {
            return 3;
        } else if (status.equalsIgnoreCase(localization.getTerm("label.Not_executed"))) {
            return 0;
        } else if (status.equalsIgnoreCase(localization.getTerm("label.Not_executable"))) {
            return 4;
        } else if (status.equalsIgnoreCase(localization.getTerm("label.Unknown"))) {
            return 6;
        } else if (status.equalsIgnoreCase(localization.getTerm("label.Info"))) {
            return 8;
        } else {
            return -1;
        }
    }

    /**
     * Shows the standard SQL error dialog with a single continue button and advice to check SQL
     * access. The dialog's return value is not used.
     */
    public static void showSqlAccessError() {
        CUtils.showSqlErrorMessage(AppContext.localization.getTerm("error.title.Sql_error"), AppContext.localization.getTerm("error.content.Sql_error"), AppContext.localization.getTerm("error.resolution.Check_sql_access"), new String[]{AppContext.localization.getTerm("button.continue")});
    }

    /**
     * Same SQL error dialog as showSqlAccessError, but the advice asks for a smaller file or a
     * database server update.
     */
    public static void showSqlSelectSmallerFileError() {
        CUtils.showSqlErrorMessage(AppContext.localization.getTerm("error.title.Sql_error"), AppContext.localization.getTerm("error.content.Sql_error"), AppContext.localization.getTerm("error.resolution.Select_smaller_file_or_update_db_server"), new String[]{AppContext.localization.getTerm("button.continue")});
    }

    /**
     * Does nothing unless AppContext.enabled is set. Option index 0 (continue) releases the pool's
     * free connections, and so does any return value outside 0 and 1. Index 1 (close) only writes
     * a trace in this method.
     */
    public static void promptRestartOnSqlError() {
        if (AppContext.enabled) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "prompting user to restart the program");
            String[] options = {AppContext.localization.getTerm("button.continue"), AppContext.localization.getTerm("button.close")};
            // showSqlErrorMessage's result is matched against the positions of the options array
            // above: 0 is continue and 1 is close.
            switch (CUtils.showSqlErrorMessage(AppContext.localization.getTerm("error.title.Sql_error"), AppContext.localization.getTerm("error.content.Sql_error"), AppContext.localization.getTerm("error.resolution.Restart_the_program"), options)) {
                case 0:
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "user chose to ignore");
                    AppContext.connectionFactory.getPool().releaseAllFreeConnections();
                    break;
                case 1:
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "user chose to exit the program");
                    break;
                default:
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "user chose to ignore");
                    AppContext.connectionFactory.getPool().releaseAllFreeConnections();
            }
        }
    }

    /**
     * Maps a custom-field type code to its internal name. Code 1 and every unmapped code fall
     * through to "string". Example: getTypeName(5) gives "choice" and getTypeName(9) gives
     * "string".
     */
    public static String getTypeName(short type) {
        switch (type) {
            case 2:
                return "integer";
            case 3:
                return "boolean";
            case 4:
                return "html";
            case 5:
                return "choice";
            case 6:
                return "date";
            case 7:
                return "user";
            case 8:
                return "usergroup";
            default:
                return "string";
        }
    }

    /**
     * Decodes a localized type label, ignoring case, to the codes 1 to 5. Labels for date, user or
     * usergroup, and any unknown text, give -1.
     */
    public static short parseTypeLocalized(CLocalization localization, String type) {
        if (type.equalsIgnoreCase(localization.getTerm("type.boolean"))) {
            return 3;
        } else if (type.equalsIgnoreCase(localization.getTerm("type.integer"))) {
            return 2;
        } else if (type.equalsIgnoreCase(localization.getTerm("type.string"))) {
            return 1;
        } else if (type.equalsIgnoreCase(localization.getTerm("type.formatted_string"))) {
            return 4;
        } else if (type.equalsIgnoreCase(localization.getTerm("type.dropdown_menu"))) {
            return 5;
        } else {
            return -1;
        }
    }

    /**
     * Converts an internal type name to its code, ignoring case. Only the five names below are
     * accepted: "string_choice" maps to 5, while "choice" (what getTypeName(5) returns), "date",
     * "user" and "usergroup" all give -1, the same as an unknown name.
     */
    public static short parseTypeName(String name) {
        if (name.equalsIgnoreCase("boolean")) {
            return 3;
        } else if (name.equalsIgnoreCase("integer")) {
            return 2;
        } else if (name.equalsIgnoreCase("string")) {
            return 1;
        } else if (name.equalsIgnoreCase("html")) {
            return 4;
        } else if (name.equalsIgnoreCase("string_choice")) {
            return 5;
        } else {
            return -1;
        }
    }

    /**
     * Returns the English object-type name for a code. The codes 13 to 16, 0, negative numbers and
     * anything above 17 give "?".
     */
    public static String getObjectTypeName(short objectType) {
        switch (objectType) {
            case 1:
                return "User";
            case 2:
                return "SUT";
            case 3:
                return "Agent";
            case 4:
                return "Requirement";
            case 5:
                return "Specification";
            case 6:
                return "Project";
            case 7:
                return "Test";
            case 8:
                return "Campaign";
            case 9:
                return "Defect";
            case 10:
                return "Document";
            case 11:
                return "SqlReport";
            case 12:
                return "Asset";
            case 17:
                return "Dashboard";
            default:
                return "?";
        }
    }

    /**
     * Decodes a localized scope label by exact, case-sensitive matching. The label.My_team term
     * gives 1 and label.Only_me gives 2. Null or any other text gives 0.
     */
    public static short parseNotifiedPeopleScope(String scope, CLocalization localization) {
        if (scope == null) {
            return 0;
        }
        if (scope.equals(localization.getTerm("label.My_team"))) {
            return 1;
        }
        if (scope.equals(localization.getTerm("label.Only_me"))) {
            return 2;
        }
        return 0;
    }

    /**
     * Convenience form that always removes the current user from the result.
     */
    public static Vector getNotifiedPeople(short scope, int objectId, CLocalization localization, int currentUserId) {
        return getNotifiedPeopleFiltered(scope, objectId, localization, currentUserId, true);
    }

    /**
     * Returns the users to notify, without the current user if removeMe is set.
     */
    public static Vector getNotifiedPeopleFiltered(short scope, int objectId, CLocalization localization, int currentUserId, boolean removeMe) {
        // The list comes from MailNotifier and is changed in place before being returned, so the
        // caller receives that same Vector, which may be null. currentUserId is boxed to Integer
        // for contains and removeElement, so it only matches Integer elements, and removeElement
        // drops only the first occurrence.
        Vector v = MailNotifier.getPeopleToNotify(scope, objectId, localization);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "people to be notified:" + v);
        if (v != null && v.size() > 0 && removeMe && v.contains(currentUserId)) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{STANDARD      }  ", "removing myself (" + currentUserId + ") to the list of people to be notified...");
            v.removeElement(currentUserId);
        }
        return v;
    }

    /**
     * Registers the local machine as an agent. It looks up a folder named "My Company" whose
     * parent column folder_id_2 is 8, creates that folder when the lookup returns 0 or less, then
     * inserts an agent named after the host, with the OS type from CNetworkInfo. Returns the new
     * agent id as text, or null when the insert fails or no host name can be found.
     */
    public static String registerLocalHost() {
        InetAddress address = null;

        // The OS type is read before anything else, so the host-name path and the environment
        // fallback both record the same value.
        short osType = new CNetworkInfo().getOsType();
        // Converted once up front because both the normal path and the UnknownHostException
        // fallback may need it to grant user groups access to a newly created folder.
        Vector _tagList = CConversionUtils.vectorStringToVectorInt(AppContext.tagList);

        try {
            // getLocalHost throws UnknownHostException when the local name can't be resolved,
            // which sends control to the environment fallback below.
            address = InetAddress.getLocalHost();
            String hostname = address.getHostName();

            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[utilities     ]  ", "Creating " + hostname + "...");

            // A result of 0 or less is treated as "folder not found".
            int folderId = ServiceLocator.getSelectEngine().findIdByNameInParent("table_folder", "folder_name", "My Company", "folder_id_2", "8");
            if (folderId <= 0) {
                // The new folder is created under parent 8 with a fixed description, and its
                // returned id replaces the failed lookup result.
                folderId = ServiceLocator.getAttachmentManager().insertFolderInFolder("My Company", "8", "[automatically generated while adding an agent]");
                if (_tagList.size() > 0) {
                    // Access rights are added only when the folder was created here; an existing
                    // folder keeps its rights. A count that differs from the tag list size is
                    // traced at level 1 but does not stop the registration.
                    int nbToken = ServiceLocator.getAttachmentManager().addUserGroupsToFolder(_tagList, "" + folderId);
                    if (nbToken != _tagList.size()) {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt sess]  ", "number of inserted access rights: " + nbToken + " - should be " + _tagList.size() + " !!!");
                    }
                }
            }

            // The folder id is passed as a string. The agent's description is the host name plus a
            // fixed note, and the OS name is derived from the type read above.
            int id = ServiceLocator.getAttachmentManager().insertAgent("" + folderId,
                    hostname,
                    CNetworkInfo.osTypeToString(osType),
                    hostname + " automatically generated - to update");
            // A non-positive id from insertAgent is reported as null rather than as a number.
            if (id > 0) {
                return "" + id;
            } else {
                return null;
            }
        } catch (UnknownHostException e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't retrieve the local address: " + e.getMessage() + " (maybe you system is badly configured or your DNS settings are a bit exotic)");

            // try the local computer name from the environment
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Let's try to retrieve the local computername / hostname...");
            // Runs when the local host name can't be resolved. COMPUTERNAME is tried first, then
            // HOSTNAME. If both are unset, nothing is registered and null is returned after the
            // trace below.
            String computerName = System.getenv("COMPUTERNAME");
            if (computerName == null) {
                computerName = System.getenv("HOSTNAME");
            }
            if (computerName != null) {
                // Same folder lookup, creation and access-right steps as the main path, repeated
                // with the name taken from the environment.
                int folderId = ServiceLocator.getSelectEngine().findIdByNameInParent("table_folder", "folder_name", "My Company", "folder_id_2", "8");
                if (folderId <= 0) {
                    folderId = ServiceLocator.getAttachmentManager().insertFolderInFolder("My Company", "8", "[automatically generated while adding an agent]");
                    if (_tagList.size() > 0) {
                        int nbToken = ServiceLocator.getAttachmentManager().addUserGroupsToFolder(_tagList, "" + folderId);
                        if (nbToken != _tagList.size()) {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt sess]  ", "number of inserted access rights: " + nbToken + " - should be " + _tagList.size() + " !!!");
                        }
                    }
                }

                int id = ServiceLocator.getAttachmentManager().insertAgent("" + folderId,
                        computerName,
                        CNetworkInfo.osTypeToString(osType),
                        computerName + " automatically generated - to update");
                if (id > 0) {
                    return "" + id;
                } else {
                    return null;
                }
            }
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't retrieve the local computername / hostname");
        }
        return null;
    }

    /**
     * Maps a change-history action code to its localized label. Codes not listed give "???": 0,
     * 56, 103 to 109, 113, 114, 116 to 119, 122 to 124, negative numbers and anything above 127.
     * recordFieldChanges and recordKeyChanges store codes from this list as strings, for example
     * "15" for a name change.
     */
    public static String getActionLabel(short actionId, CLocalization localization) {
        switch (actionId) {
            case 1:
                return localization.getTerm("action.Creation");
            case 2:
                return localization.getTerm("action.Creation_profile");
            case 3:
                return localization.getTerm("action.Generate_from_requirements_ai");
            case 4:
                return localization.getTerm("action.Generate_from_specifications_ai");
            case 5:
                return localization.getTerm("action.Update_score_ai");
            case 6:
                return localization.getTerm("action.Update_score");
            case 7:
                return localization.getTerm("action.Modification_profile");
            case 8:
                return localization.getTerm("action.Modification_introduction");
            case 9:
                return localization.getTerm("action.Modification_conclusion");
            case 10:
                return localization.getTerm("action.Modification_details");
            case 11:
                return localization.getTerm("action.Modification_custom_field");
            case 12:
                return localization.getTerm("action.Modification_charter");
            case 13:
                return localization.getTerm("action.Modification_notes");
            case 14:
                return localization.getTerm("action.Modification_version");
            case 15:
                return localization.getTerm("action.Modification_name");
            case 16:
                return localization.getTerm("action.Modification_description");
            case 17:
                return localization.getTerm("action.Modification_index");
            case 18:
                return localization.getTerm("action.Modification_implemented");
            case 19:
                return localization.getTerm("action.Modification_authored");
            case 20:
                return localization.getTerm("action.Modification_specifications");
            case 21:
                return localization.getTerm("action.Modification_step_to_reproduce");
            case 22:
                return localization.getTerm("action.Modification_sql_query");
            case 23:
                return localization.getTerm("action.Modification_time_spent_percent");
            case 24:
                return localization.getTerm("action.Modification_tester");
            case 25:
                return localization.getTerm("action.Modification_managers");
            case 26:
                return localization.getTerm("action.Modification_groupmembers");
            case 27:
                return localization.getTerm("action.Modification_usergroups");
            case 28:
                return localization.getTerm("action.Modification_coverage");
            case 29:
                return localization.getTerm("action.Modification_asset_rule");
            case 30:
                return localization.getTerm("action.Modification_requirements");
            case 31:
                return localization.getTerm("action.Modification_cost");
            case 32:
                return localization.getTerm("action.Modification_cost_unit");
            case 33:
                return localization.getTerm("action.Modification_relationship");
            case 34:
                return localization.getTerm("action.Modification_risk");
            case 35:
                return localization.getTerm("action.Modification_time_spent");
            case 36:
                return localization.getTerm("action.Modification_enabled");
            case 37:
                return localization.getTerm("action.Modification_preferred_language");
            case 38:
                return localization.getTerm("action.Modification_email");
            case 39:
                return localization.getTerm("action.Modification_title");
            case 40:
                return localization.getTerm("action.Modification_tests");
            case 41:
                return localization.getTerm("action.Modification_suts");
            case 42:
                return localization.getTerm("action.Modification_password");
            case 43:
                return localization.getTerm("action.Modification_resources");
            case 44:
                return localization.getTerm("action.Modification_backlog");
            case 45:
                return localization.getTerm("action.Modification_ldap_dn");
            case 46:
                return localization.getTerm("action.Modification_country");
            case 47:
                return localization.getTerm("action.Modification_canonical_path");
            case 48:
                return localization.getTerm("action.Modification_additional_info");
            case 49:
                return localization.getTerm("action.Modification_prerequisites");
            case 50:
                return localization.getTerm("action.Modification_testplan");
            case 51:
                return localization.getTerm("action.Modification_testplan_check");
            case 52:
                return localization.getTerm("action.Modification_testplan_expression");
            case 53:
                return localization.getTerm("action.Modification_testplan_operator");
            case 54:
                return localization.getTerm("action.Modification_testplan_parameter");
            case 55:
                return localization.getTerm("action.Modification_testplan_step");
            case 57:
                return localization.getTerm("action.Modification_is_formal");
            case 58:
                return localization.getTerm("action.Modification_related_url");
            case 59:
                return localization.getTerm("action.Modification_operator");
            case 60:
                return localization.getTerm("action.Modification_dependencies");
            case 61:
                return localization.getTerm("action.Modification_fix_target_date");
            case 62:
                return localization.getTerm("action.Modification_fix_target_version");
            case 63:
                return localization.getTerm("action.Modification_completion");
            case 64:
                return localization.getTerm("action.Modification_fix_type");
            case 65:
                return localization.getTerm("action.Modification_fix_description");
            case 66:
                return localization.getTerm("action.Modification_fix_patches");
            case 67:
                return localization.getTerm("action.Modification_agents");
            case 68:
                return localization.getTerm("action.Modification_sut");
            case 69:
                return localization.getTerm("action.Modification_estimated_time");
            case 70:
                return localization.getTerm("action.Modification_attributes");
            case 71:
                return localization.getTerm("action.Modification_params");
            case 72:
                return localization.getTerm("action.Modification_server_settings");
            case 73:
                return localization.getTerm("action.Modification_user_preferences");
            case 74:
                return localization.getTerm("action.Modification_found_in");
            case 75:
                return localization.getTerm("action.Modification_fixed_in");
            case 76:
                return localization.getTerm("action.Modification_SMART");
            case 77:
                return localization.getTerm("action.Modification_INVEST");
            case 78:
                return localization.getTerm("action.Generate_gherkin_from_requirements_ai");
            case 79:
                return localization.getTerm("action.Modification_developer");
            case 80:
                return localization.getTerm("action.Modification_author");
            case 81:
                return localization.getTerm("action.Modification_reporter");
            case 82:
                return localization.getTerm("action.Modification_assignedto");
            case 83:
                return localization.getTerm("action.Modification_status");
            case 84:
                return localization.getTerm("action.Modification_severity");
            case 85:
                return localization.getTerm("action.Modification_priority");
            case 86:
                return localization.getTerm("action.Modification_reproducibility");
            case 87:
                return localization.getTerm("action.Modification_platform");
            case 88:
                return localization.getTerm("action.Modification_os");
            case 89:
                return localization.getTerm("action.Modification_type");
            case 90:
                return localization.getTerm("action.Moving");
            case 91:
                return localization.getTerm("action.Adding_attachment");
            case 92:
                return localization.getTerm("action.Deletion_attachment");
            case 93:
                return localization.getTerm("action.Update_attachment");
            case 94:
                return localization.getTerm("action.Freeze");
            case 95:
                return localization.getTerm("action.Unfreeze");
            case 96:
                return localization.getTerm("action.Sign");
            case 97:
                return localization.getTerm("action.Modification_start_date");
            case 98:
                return localization.getTerm("action.Modification_stop_date");
            case 99:
                return localization.getTerm("action.Generate_gherkin_from_specifications_ai");
            case 100:
                return localization.getTerm("action.Copy");
            case 101:
                return localization.getTerm("action.Generation_gherkin_from_requirements");
            case 102:
                return localization.getTerm("action.Generation_gherkin_from_specifications");
            case 110:
                return localization.getTerm("action.Deletion");
            case 111:
                return localization.getTerm("action.Lock");
            case 112:
                return localization.getTerm("action.Unlock");
            case 115:
                return localization.getTerm("action.Create_message");
            case 120:
                return localization.getTerm("action.Generation_from_requirements");
            // Codes 120 and 121 return the same term.
            case 121:
                return localization.getTerm("action.Generation_from_requirements");
            case 125:
                return localization.getTerm("action.Login");
            case 126:
                return localization.getTerm("action.Logout");
            case 127:
                return localization.getTerm("action.Linking_to_reusable_testcase");
            default:
                return "???";
        }
    }

    /**
     * Reads every object element in the document and maps its integer id attribute to its name.
     * The XPath starts with //, so the search is not limited to the first child. The TreeMap sorts
     * keys in ascending order, and a repeated id keeps the last name. A missing attribute throws
     * NullPointerException and a non-numeric id throws NumberFormatException.
     */
    public static TreeMap parseIdToNameTreeMap(String xml) {
        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        NodeList tableNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "//object");
        TreeMap map = new TreeMap();
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Node item = tableNodes.item(i);
            NamedNodeMap attributes = item.getAttributes();
            String name = attributes.getNamedItem("name").getNodeValue();
            map.put(Integer.parseInt(attributes.getNamedItem("id").getNodeValue()), name);
        }
        return map;
    }

    /**
     * Same scan, keyed the other way. Names are sorted in String order, which is case-sensitive
     * ("Zeta" sorts before "alpha"), and a repeated name keeps the last id.
     */
    public static TreeMap parseNameToIdTreeMap(String xml) {
        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        NodeList tableNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "//object");
        TreeMap map = new TreeMap();
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Node item = tableNodes.item(i);
            NamedNodeMap attributes = item.getAttributes();
            map.put(attributes.getNamedItem("name").getNodeValue(), Integer.parseInt(attributes.getNamedItem("id").getNodeValue()));
        }
        return map;
    }
    
    /**
     * Expects {"objects": {"object": ...}}, where object is either an array or a single object.
     * The JSONObject is built outside the try, so malformed text throws to the caller. Inside the
     * try, getJSONArray throws JSONException when object is a single object, and the catch reads
     * it as one entry. Example: {"objects":{"object":{"id":3,"name":"A"}}} gives {3=A}.
     */
    public static TreeMap parseJsonIdToNameTreeMap(String json) {
    	TreeMap map = new TreeMap();
    	JSONObject jsonObject = new JSONObject(json);
    	try {
	    	JSONObject jsonObjects = jsonObject.getJSONObject("objects");
			JSONArray jsonArray = jsonObjects.getJSONArray("object");
		    for (int i = 0; i < jsonArray.length(); i++) {
		        JSONObject jsonDataObject = jsonArray.getJSONObject(i);
		        String name = jsonDataObject.getString("name");
		        map.put(jsonDataObject.getInt("id"), name);
		    }
    	} catch (JSONException e) {
    		//se non esiste il json array sotto "objects" esiste solo l'oggetto
    		JSONObject jsonDataObject = jsonObject.getJSONObject("objects").getJSONObject("object");
	        String name = jsonDataObject.getString("name");
	        map.put(jsonDataObject.getInt("id"), name);
    	}
        return map;
    }

    /**
     * JSON counterpart of parseNameToIdTreeMap, with the same array-or-single-object handling as
     * parseJsonIdToNameTreeMap.
     */
    public static TreeMap parseJsonNameToIdTreeMap(String json) {
    	TreeMap map = new TreeMap();
    	JSONObject jsonObject = new JSONObject(json);
    	try {
	    	JSONObject jsonObjects = jsonObject.getJSONObject("objects");
			JSONArray jsonArray = jsonObjects.getJSONArray("object");
		    for (int i = 0; i < jsonArray.length(); i++) {
		        JSONObject jsonDataObject = jsonArray.getJSONObject(i);
		        map.put(jsonDataObject.getString("name"), jsonDataObject.getInt("id"));
		    }
    	} catch (JSONException e) {
    		//se non esiste il json array sotto "objects" esiste solo l'oggetto
    		JSONObject jsonDataObject = jsonObject.getJSONObject("objects").getJSONObject("object");
	        map.put(jsonDataObject.getString("name"), jsonDataObject.getInt("id"));
    	}
        return map;
    }

    /**
     * Replaces AppContext's four status tables with new empty ones before parsing, so earlier
     * statuses are discarded even if parsing then fails. Each top-level JSON key is a numeric
     * status id, and its value holds a name, an alias and a hex color without a prefix.
     */
    public static void loadDefectStatusesAndColors(String json) {
        AppContext.statusIds = new Vector();
        AppContext.statusNames = new java.util.Hashtable();
        AppContext.statusAliases = new java.util.Hashtable();
        AppContext.statusColors = new java.util.Hashtable();
    	
        JSONObject jsonObject = new JSONObject(json);
        try {
                // statusIds follows the JSONObject's key iteration order, which org.json does not
                // keep equal to the order in the text.
                Iterator iterator = jsonObject.keys();
                
                while(iterator.hasNext()) {
                    String key = (String) iterator.next();
                    AppContext.statusIds.add(Integer.parseInt(key));
                    JSONObject jsonDataObject = jsonObject.getJSONObject(key);
                    String name = jsonDataObject.getString("name");
                    String alias = jsonDataObject.getString("alias");
                    String colorStr = jsonDataObject.getString("color");
                    // Color.decode needs a radix prefix, so "0x" is prepended. For example,
                    // "FF8000" becomes 0xFF8000: red 255, green 128, blue 0. Invalid hex throws
                    // NumberFormatException, which is caught below.
                    Color color = Color.decode("0x"+colorStr);
                    
                    AppContext.statusNames.put(Integer.parseInt(key), name);
                    AppContext.statusAliases.put(Integer.parseInt(key), alias);
                    AppContext.statusColors.put(Integer.parseInt(key), color);
                }
            	
        } catch (JSONException e) {
        	// A JSON or number error ends parsing; entries read before it stay in the tables.
        	System.err.println("===> exception1 "+e);
        } catch (NumberFormatException e) {
        	System.err.println("===> exception2 "+e);
        }
    }

    /**
     * Shortcut for parseXmlObjectMap with the usual id and name attributes.
     */
    public static LinkedHashMap parseIdNameLinkedMap(String xml) {
        return (parseXmlObjectMap(xml, "id", "name"));
    }

    /**
     * Like parseIdToNameTreeMap, but with caller-chosen attribute names and a LinkedHashMap, so
     * entries keep document order. A repeated id keeps its first position but takes the last
     * value.
     */
    public static LinkedHashMap parseXmlObjectMap(String xml, String idAttName, String valueAttName) {
        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        NodeList tableNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "//object");
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Node item = tableNodes.item(i);
            NamedNodeMap attributes = item.getAttributes();
            String name = attributes.getNamedItem(valueAttName).getNodeValue();
            int id = Integer.parseInt(attributes.getNamedItem(idAttName).getNodeValue());
            map.put(id, name);
        }
        return map;
    }

    /**
     * Shortcut for parseXmlObjectHashtable with the id and name attributes.
     */
    public static Hashtable parseIdNameHashtable(String xml) {
        return (parseXmlObjectHashtable(xml, "id", "name"));
    }

    /**
     * Same scan into a Hashtable, which has no defined iteration order; parseXmlObjectMap is the
     * variant that keeps document order.
     */
    public static Hashtable parseXmlObjectHashtable(String xml, String idAttName, String valueAttName) {
        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        NodeList tableNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "//object");
        Hashtable map = new Hashtable();
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Node item = tableNodes.item(i);
            NamedNodeMap attributes = item.getAttributes();
            String name = attributes.getNamedItem(valueAttName).getNodeValue();
            int id = Integer.parseInt(attributes.getNamedItem(idAttName).getNodeValue());
            map.put(id, name);
        }
        return map;
    }

    /**
     * Shortcut that reads the id and name attributes and puts idPrefix in front of each id string.
     */
    public static Hashtable parseXmlPrefixedIdHashtable(String xml, String idPrefix) {
        return (parseXmlKeyedHashtable(xml, "id", "name", idPrefix));
    }

    /**
     * Keys are strings made of idPrefix followed by the raw id attribute, with no number parsing.
     * For example, prefix "r" and id "12" give the key "r12", and id "012" stays "r012". A null
     * prefix produces keys that start with "null".
     */
    public static Hashtable parseXmlKeyedHashtable(String xml, String idAttName, String valueAttName, String idPrefix) {
        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        NodeList tableNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "//object");
        Hashtable map = new Hashtable();
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Node item = tableNodes.item(i);
            NamedNodeMap attributes = item.getAttributes();
            String name = attributes.getNamedItem(valueAttName).getNodeValue();
            String id = idPrefix + attributes.getNamedItem(idAttName).getNodeValue();
            map.put(id, name);
        }
        return map;
    }

    /**
     * Maps each integer id to the Vector that CConversionUtils builds from the name attribute,
     * which holds a delimited list of integers.
     */
    public static Hashtable parseXmlIdToDelimitedIntegers(String xml) {
        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        NodeList tableNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc.getFirstChild(), "//object");
        Hashtable map = new Hashtable();
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Node item = tableNodes.item(i);
            NamedNodeMap attributes = item.getAttributes();
            String name = attributes.getNamedItem("name").getNodeValue();
            Vector v = CConversionUtils.delimitedStringToIntegerVector(name);
            map.put(Integer.parseInt(attributes.getNamedItem("id").getNodeValue()), v);
        }
        return map;
    }

    /**
     * Lists launcher jar file names. It looks first under AppContext.prefix/xstudio/launchers and,
     * only if that gives none, in the relative dist/tmp/xstudio/launchers folder, which depends on
     * the working directory. Only file names are returned, not paths.
     */
    public static Vector listLauncherJars() {
        Vector s = new Vector();

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "looking locally for launchers....");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "servlet container path: " + AppContext.prefix);
        File file = new File(AppContext.prefix + "/xstudio/launchers");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "looking for directory " + file.getAbsolutePath());
        if (file.exists()) {
            // CJarFilter decides which directory entries count as launchers.
            File[] files = file.listFiles(new CJarFilter());
            for (int i = 0; i < files.length; i++) {
                s.add(files[i].getName());
            }
        }

        if (s.size() == 0) {
            // The second folder is searched only when the first gave nothing, so results from the
            // two folders are never mixed.
            file = new File("dist/tmp/xstudio/launchers");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "looking for directory " + file.getAbsolutePath() + " (developers)");
            if (file.exists()) {
                File[] files = file.listFiles(new CJarFilter());
                for (int i = 0; i < files.length; i++) {
                    s.add(files[i].getName());
                }
            }
        }
        // Sorting makes the result independent of the order in which listFiles returns entries,
        // which is unspecified.
        Collections.sort(s);
        return s;
    }

    /**
     * Writes a 1-based index attribute on each step object, in document order. The XPath begins
     * with //, so it selects every step object in the whole document that stepsNodes belongs to,
     * not only its descendants.
     */
    public static void indexStepNodes(Node stepsNodes) {
        if (stepsNodes == null) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "NULL STEPS NODE!");
            return;
        }
        NodeList steps = CXmlDocumentFactory.getNodeObjListFromXPath(stepsNodes, "//object[@type='step']");
        for (int i = 0; i < steps.getLength(); i++) {
            Node step = steps.item(i);
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[utilities     ]  ", "STEP NODE INDEX: " + i + ": " + CXmlDocumentFactory.nodeToString(step));
            ((Element) step).setAttribute("index", "" + (i + 1));
        }
    }

    /**
     * Passes text and parameters unchanged to CLauncher.replaceTestcaseParams and returns its
     * result.
     */
    public static String replaceTestcaseParams(String text, Vector parameters) {
        return CLauncher.replaceTestcaseParams(text, parameters);
    }

    /**
     * Prepares ReportExportable.tempFolder by emptying it or creating it, then removes leftover
     * report folders next to it. Failures are only traced, so callers go on even when the folder
     * could not be emptied, created or cleaned.
     */
    public static void initTempFolder() {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "initializing temp folder " + ReportExportable.tempFolder + "...");

        File folder = new File(ReportExportable.tempFolder);
        // An existing folder is emptied rather than deleted, so the same path stays in place.
        if (folder.exists()) {
            if (!CFileUtils.emptyFolder(folder)) {
            	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't empty temporary folder " + folder);
            }
        } else {
            if (!folder.mkdirs()) {
            	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't create temporary folder " + folder);
            }
        }

        // Cleanup works on the siblings of the temp folder, inside its parent directory.
        File parentFolder = folder.getParentFile();

        String[] children = parentFolder.list();
        if (children == null) {
            // Either dir does not exist or is not a directory
            return;
        } else {
            boolean success = true;
            for (int i = 0; i < children.length; i++) {
                // Get filename of file or directory
                File file = new File(parentFolder, children[i]);

                String name = file.getName();

                // && binds tighter than ||, so a folder qualifies if its name starts with
                // "_xstudio_rpt_", or if its name is all digits and it holds an export subfolder.
                // Example: "_xstudio_rpt_7" and "1234" with export/ inside are deleted; "1234"
                // without export/ and "tmp" are kept.
                boolean tmpFolderToDelete = (name.startsWith("_xstudio_rpt_") || name.matches("\\d+") && (new File(file, "export")).isDirectory());

                // Only directories are deleted; a plain file with a matching name is left alone.
                // success is reset for each entry and only controls the trace.
                if (file.isDirectory() && tmpFolderToDelete) {
                    success = CFileUtils.deleteFile(file);
                    if (!success) {
                    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't delete folder " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Starts the scan at character 0 with a fresh list of downloaded ids. Returns whatever
     * downloadAttachment produced for each distinct id, in the order the tags appear.
     */
    public static Vector collectImageAttachments(String html) {
        Vector attachments = new Vector();

        Vector alreadyImported = new Vector();

        collectImageAttachments(html, attachments, 0, alreadyImported);

        return attachments;
    }

    /**
     * Limits the set of downloads to only once per attachment id
     */
    public static void collectImageAttachments(String html, Vector attachments, int currentCharIndex, Vector downloadedOnce) {
        // Looks for [img]...[/img] pairs whose content starts with a numeric attachment id
        // followed by an underscore, such as [img]42_chart.png[/img]. Each distinct id is
        // downloaded into tempFolder once, and the method then recurses past the closing tag.
        String tagHead = "[img]";
        String tagTail = "[/img]";

        if (html == null || html.length() == 0) {
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[utilities     ]  ", "No standard image can be found in a null html input!");
            return;
        }

        // Both tags are searched from the same start position, so if a closing tag comes before
        // the next opening tag, the check below ends the scan.
        int from = html.indexOf(tagHead, currentCharIndex);
        int to = html.indexOf(tagTail, currentCharIndex);

        // from >= to - 4 rejects a closing tag that starts before the 5-character opening tag
        // could end. "[img][/img]" passes with from 0 and to 5, which gives an empty name that is
        // skipped below.
        if (from < 0 || to < 0 || from >= to - 4) {
            return;
        }

        String import_name = html.substring(from + tagHead.length(), to);

        String id = "";
        // Only the text before the first underscore is treated as the id. Content without an
        // underscore is skipped without a trace.
        int i = import_name.indexOf("_");
        if (i >= 0) {
            id = import_name.substring(0, i);
            try {
                int importId = Integer.parseInt(id);
                if (!downloadedOnce.contains(importId)) {
                    // The attachment is saved under tempFolder with the id and an underscore as
                    // the file prefix. The id is recorded as downloaded only after the download
                    // call returns.
                    attachments.add(ServiceLocator.getSelectEngine().downloadAttachment("table_folder", id, false, tempFolder, id + "_", new CMutableBoolean(true)));
                    downloadedOnce.add(importId);
                } else {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "downloading of attachment " + id + " skipped (already downloaded)");
                }
            } catch (NumberFormatException e) {
                // A non-numeric prefix, such as [img]new_pic.png[/img], is reported and skipped,
                // and scanning goes on with the next tag.
                System.err.println("invalid or on-the-fly image reference: " + import_name);
            }
        }

        // Trace for "[img]42_chart.png[/img]" (length 23): from is 0 and to is 17, so 22 < 22 is
        // false and the scan stops. The recursion restarts at to+4, which is past the start of the
        // closing tag, so the same pair can't match again. Each further tag adds one stack frame.
        if (to + 5 < html.length() - 1) {
            collectImageAttachments(html, attachments, to + 4, downloadedOnce);
        }
    }

    /**
     * Reads the formItem children of a form and keeps only those whose id attribute is 1000 or
     * more. Each is stored under its sourceId in one table per type, so a repeated sourceId keeps
     * the last value. Values are then inserted type by type: integer, string, boolean, html,
     * choice. The first negative insert result is returned at once, with earlier inserts left in
     * place; 1 means all succeeded.
     */
    public static int pushCustomFieldsFromForm(Node formNodeObj, String targetId, boolean cleanExistingFieldsFirst) {
        Hashtable itContainer = new Hashtable();
        Hashtable ibContainer = new Hashtable();
        Hashtable blContainer = new Hashtable();
        Hashtable bbContainer = new Hashtable();
        Hashtable bsContainer = new Hashtable();

        NodeList customFieldNodes = CXmlDocumentFactory.getNodeObjListFromXPath(formNodeObj, "formItem");
        if (customFieldNodes != null) {
            for (int i = 0; i < customFieldNodes.getLength(); i++) {
                Node node = customFieldNodes.item(i);
                if (node != null) {
                    // Items below 1000 are not handled here. For the rest, sourceId, not id,
                    // becomes the field key.
                    if (Integer.parseInt(node.getAttributes().getNamedItem("id").getNodeValue()) >= 1000) {

                        int fieldId = Integer.parseInt(node.getAttributes().getNamedItem("sourceId").getNodeValue());
                        String type_ = node.getAttributes().getNamedItem("type").getNodeValue();
                        if (type_.equalsIgnoreCase("integer")) {
                            String value = node.getAttributes().getNamedItem("value").getNodeValue();
                            // An integer item with a non-numeric value throws
                            // NumberFormatException out of the method before anything is inserted.
                            itContainer.put(fieldId, Integer.parseInt(value));
                        } else if (type_.equalsIgnoreCase("string")) {
                            String value = node.getAttributes().getNamedItem("value").getNodeValue();
                            ibContainer.put(fieldId, value);
                        } else if (type_.equalsIgnoreCase("boolean")) {
                            String value = node.getAttributes().getNamedItem("value").getNodeValue();
                            bbContainer.put(fieldId, value);
                        } else if (type_.equalsIgnoreCase("html")) {
                            // html values come from the element's text or CDATA body, not from a
                            // value attribute.
                            String value = CXmlDocumentFactory.getNodeTextOrCDataContent(node);
                            blContainer.put(fieldId, value);
                        } else if (type_.equalsIgnoreCase("string_choice")) {
                            String value = node.getAttributes().getNamedItem("value").getNodeValue();
                            // string_choice items are inserted later under the type name "choice".
                            bsContainer.put(fieldId, value);
                        } else {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Unknown type");
                        }
                    }
                }
            }
        }

        int customValueId = -1;

        // Hashtable key order is unspecified, so within one type the insert order can vary between
        // runs; only the order of the type groups is fixed.
        for (Enumeration e = itContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            int value = (Integer) itContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("integer", vid, targetId, value + "", cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }

        for (Enumeration e = ibContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) ibContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("string", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }

        for (Enumeration e = bbContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) bbContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("boolean", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }

        for (Enumeration e = blContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) blContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("html", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }

        for (Enumeration e = bsContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) bsContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("choice", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }

        return 1;
    }

    /**
     * List-based variant. Each node carries a name and a value, or body text instead of the value.
     * The name is looked up in customFieldIds (name to id, as a String) and customFieldTypes (name
     * to localized type label). Nodes that can't be read, unknown names and failed inserts are
     * traced and skipped, and the method returns 1 in every case.
     */
    public static int pushCustomFieldsFromList(NodeList customFieldNodes, Hashtable customFieldIds, Hashtable customFieldTypes, String targetId, boolean cleanExistingFieldsFirst) {
        Hashtable itContainer = new Hashtable();
        Hashtable ibContainer = new Hashtable();
        Hashtable blContainer = new Hashtable();
        Hashtable bbContainer = new Hashtable();
        Hashtable bsContainer = new Hashtable();

        for (int i = 0; i < customFieldNodes.getLength(); i++) {
            Node node = customFieldNodes.item(i);

            String name;
            String value;
            try {
                // Both name and value go through replaceForbiddenCharacters before use, so the
                // lookup below uses the cleaned name. A node without a name attribute throws here
                // and is skipped.
                name = CTextUtils.replaceForbiddenCharacters(node.getAttributes().getNamedItem("name").getNodeValue());
                if (node.getAttributes().getNamedItem("value") != null) {
                    value = CTextUtils.replaceForbiddenCharacters(node.getAttributes().getNamedItem("value").getNodeValue());
                } else {
                    value = CTextUtils.replaceForbiddenCharacters(CXmlDocumentFactory.getNodeTextOrCDataContent(node));
                }
            } catch (Exception e) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't find type, name and value attributes in the custom field node!");
                continue;
            }
            int customFieldId;
            String type;
            try {
                // An unknown name makes get return null, and Integer.parseInt(null) throws
                // NumberFormatException, so the node is skipped. Both tables must hold the same
                // names: a name found in customFieldIds but not in customFieldTypes leaves type
                // null for the comparison below.
                customFieldId = Integer.parseInt((String) customFieldIds.get(name));
                type = (String) customFieldTypes.get(name);
            } catch (NumberFormatException e) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't find custom field " + name + " in the database!");
                continue;
            }

            // Types are compared with the localized labels from AppContext, so customFieldTypes
            // must hold labels in the server's language, not internal names such as "integer".
            if (type.equalsIgnoreCase(AppContext.localization.getTerm("type.integer"))) {
                int val = 0;
                try {
                    // A non-numeric value is traced and stored as 0 rather than skipped; for
                    // example, "abc" becomes 0.
                    val = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Invalid integer type");

                }
                itContainer.put(customFieldId, val);
            } else if (type.equalsIgnoreCase(AppContext.localization.getTerm("type.string"))) {
                ibContainer.put(customFieldId, value);
            } else if (type.equalsIgnoreCase(AppContext.localization.getTerm("type.boolean"))) {
                bbContainer.put(customFieldId, value);
            } else if (type.equalsIgnoreCase(AppContext.localization.getTerm("type.formatted_string"))) {
                blContainer.put(customFieldId, value);
            } else if (type.equalsIgnoreCase(AppContext.localization.getTerm("type.dropdown_menu"))) {
                bsContainer.put(customFieldId, value);
            } else {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Unknown type");
            }
        }

        int customValueId = -1;
        // Same order of type groups as pushCustomFieldsFromForm. Here a negative result only
        // produces a trace naming the field id.
        for (Enumeration e = itContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            int value = (Integer) itContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("integer", vid, targetId, value + "", cleanExistingFieldsFirst);
            if (customValueId < 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "custom field skipped: " + vid);
            }
        }
        for (Enumeration e = ibContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) ibContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("string", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "custom field skipped: " + vid);
            }
        }
        for (Enumeration e = bbContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) bbContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("boolean", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "custom field skipped: " + vid);
            }
        }
        for (Enumeration e = blContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) blContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("html", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "custom field skipped: " + vid);
            }
        }
        for (Enumeration e = bsContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) bsContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("choice", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "custom field skipped: " + vid);
            }
        }

        return 1;
    }

    /**
     * Inserts String values that are already parsed, one table per type. blContainer values are
     * stored as "boolean" and blContainerFORMATTED_STRING values as "html", which matches slots 2
     * and 3 of the type list in insertCustomFieldsFromXml. Stops at the first negative result and
     * returns it, with earlier inserts left in place; returns 1 on success.
     */
    public static int insertCustomFieldValues(Hashtable itContainer, Hashtable ibContainer, Hashtable blContainer, Hashtable blContainerFORMATTED_STRING, Hashtable bsContainerCHOICE, Hashtable bdContainer, String targetId, boolean cleanExistingFieldsFirst) {
        int customValueId = -1;
        for (Enumeration e = itContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            // Values must be Strings here, unlike the boxed Integers in pushCustomFieldsFromForm;
            // an Integer value would throw ClassCastException at this cast.
            String value = (String) itContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("integer", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }
        for (Enumeration e = ibContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) ibContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("string", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }
        for (Enumeration e = blContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) blContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("boolean", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }
        for (Enumeration e = blContainerFORMATTED_STRING.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) blContainerFORMATTED_STRING.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("html", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }
        for (Enumeration e = bsContainerCHOICE.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) bsContainerCHOICE.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("choice", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }
        for (Enumeration e = bdContainer.keys(); e.hasMoreElements();) {
            int vid = (Integer) e.nextElement();
            String value = (String) bdContainer.get(vid);
            customValueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue("date", vid, targetId, value, cleanExistingFieldsFirst);
            if (customValueId < 0) {
                return customValueId;
            }
        }
        return 1;
    }

    /**
     * Validates the XML with ApiResponses, extracts one table per custom-field type, inserts the
     * first six types through insertCustomFieldValues, then inserts the user and usergroup tables.
     * Returns null on success, or an ApiResponses error string at the first failure. This method
     * itself undoes none of the inserts already made.
     */
    public static String insertCustomFieldsFromXml(String xml, String targetId, boolean cleanExistingFirst) {
        // A null from validateFieldTypes means a type and a value don't fit together. The check
        // runs before any table is built.
        if (ApiResponses.validateFieldTypes(xml) == null) {
            return ApiResponses.error("At least one of the custom fields has a type and a value which are incompatible");
        }

        // The array order decides which table goes to which insertCustomFieldValues parameter.
        // Indices 0 to 5 are integer, string, boolean, html, string_choice and date; the last two
        // are handled in the loop below.
        String[] customFieldTypeList = {"integer", "string", "boolean", "html", "string_choice", "date", "user", "usergroup"};
        Hashtable[] customFields = new Hashtable[customFieldTypeList.length];
        for (int i = 0; i < customFieldTypeList.length; i++) {
            // A null table for any type stops the method before anything is inserted, and the
            // error names that type.
            Hashtable customFieldHashtable = ApiResponses.getCustomFieldsOfType(xml, customFieldTypeList[i]);
            if (customFieldHashtable == null) {
                return ApiResponses.error("Wrong format in new custom fields " + customFieldTypeList[i] + " names and values");
            }
            customFields[i] = customFieldHashtable;
        }

        // Only customFields[0] to customFields[5] are passed here; user and usergroup are inserted
        // next.
        int result = ConnectionRecovery.insertCustomFieldValues(customFields[0], customFields[1], customFields[2], customFields[3], customFields[4], customFields[5], targetId, cleanExistingFirst);
        if (result < 0) {
            return ApiResponses.errorWithCode(result, "Couldn't insert custom fields");
        }

        String[] customUserFieldTypeList = {"user", "usergroup"};
        for (int i = 0; i < customUserFieldTypeList.length; i++) {
            // The index arithmetic picks the last two slots: 8 - 2 + i gives 6 for user and 7 for
            // usergroup. Both lists must therefore end with these two types in the same order.
            Hashtable customFieldHashtable = customFields[customFieldTypeList.length - customUserFieldTypeList.length + i];
            if (customFieldHashtable != null) {
                for (Enumeration f = customFieldHashtable.keys(); f.hasMoreElements();) {
                    int customFieldId = (Integer) f.nextElement();
                    String userOrUsergroupIds = (String) customFieldHashtable.get(customFieldId);
                    // Commas become semicolons before the insert, so "3,7,9" is written as
                    // "3;7;9".
                    userOrUsergroupIds = userOrUsergroupIds.replace(',', ';');

                    int cvalueId = ServiceLocator.getAttachmentManager().insertCustomFieldValue(customUserFieldTypeList[i], customFieldId, targetId, userOrUsergroupIds, cleanExistingFirst);
                    if (cvalueId < 0) {
                        return ApiResponses.errorWithCode(cvalueId, "Couldn't insert " + customUserFieldTypeList[i] + " custom fields");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the form items having a position attribute to that position.
     */
    public static void reorderFormItems(Node form) {
        // Works on the form's direct formItem children. Items without a position attribute keep
        // their relative order in desordered. Items with a position are then taken in ascending
        // position and inserted before the unpositioned item at that index, and desordered grows
        // so that later positions also count the inserted items.
        NodeList items = CXmlDocumentFactory.getNodeObjListFromXPath(form, "formItem");
        Vector desordered = new Vector();
        Hashtable orderedMap = new Hashtable();

        // Stays at Integer.MAX_VALUE unless a tab item appears after the first item; it then caps
        // where positioned items may go. Every item after the first must have a type attribute,
        // otherwise getNamedItem returns null and the check below throws.
        int nbItemNodesAfterCurrentTab = Integer.MAX_VALUE;
        int index;
        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            if (i > 0) {
                if (item.getAttributes().getNamedItem("type").getNodeValue().equalsIgnoreCase("tab")) {
                    // A later tab overwrites the cap, so only the last tab counts; for example, a
                    // tab at index 5 sets the cap to 3.
                    nbItemNodesAfterCurrentTab = i - 1 - 1;
                }
            }

            Node position = item.getAttributes().getNamedItem("position");
            if (position != null) {
                // Positions are shifted by one, so position "0" becomes key 1. Two items with the
                // same position share a key: the later one replaces the earlier in orderedMap, and
                // the earlier one stays where it is and is not counted in desordered.
                orderedMap.put(Integer.parseInt(position.getNodeValue()) + 1, item);
            } else {
                desordered.add(item);
            }
        }

        // Hashtable order is arbitrary, so the keys are sorted before any item is moved.
        Map sortedMap = CUtils.sortMapByKey(orderedMap);

        for (Iterator it = sortedMap.keySet().iterator(); it.hasNext();) {

            index = (Integer) it.next();

            int index2;
            // The target index is the smaller of the key and the cap. Trace: children B (position
            // 0), A and C. desordered is [A, C], B gets key 1 and is inserted before C, which
            // gives A, B, C.
            if (index <= nbItemNodesAfterCurrentTab) {
                index2 = index;
            } else {
                index2 = nbItemNodesAfterCurrentTab;
            }

            Node item = (Node) sortedMap.get(index);
            // removeChild requires the item to be a direct child of form, which holds because the
            // items came from the child-only formItem XPath.
            item = form.removeChild(item);
            try {
                // Vector.get throws ArrayIndexOutOfBoundsException when index2 is at or past the
                // end. The catch then appends the item at the end of the form, and desordered is
                // not extended.
                form.insertBefore(item, (Node) desordered.get(index2));
                desordered.add(index2, item);
                if (nbItemNodesAfterCurrentTab < Integer.MAX_VALUE) {
                    nbItemNodesAfterCurrentTab++; // an item node has been added
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                form.appendChild(item);
            }
        }
    }

    /**
     * Both tables are expected to have the same keys.
     */
    public static Vector buildChangeDescriptions(
            Hashtable previousValues, Hashtable currentValues,
            String objectType,
            CLocalization localization) {

        Vector changeDescriptions = new Vector(); // vector of String

        String previousValue;
        String currentValue;

        // Builds one HTML change line for each field whose values differ once line breaks and
        // spaces are removed. For status, severity, priority, type and fix target date it first
        // rewrites the values in both tables into readable text, so callers see the converted
        // values afterwards. Replacing the value of an existing key is not a structural change, so
        // the iteration over the entry set keeps working.
        Set previousSet = previousValues.entrySet();
        for (Iterator it = previousSet.iterator(); it.hasNext();) {
            String previousField = (String) ((Map.Entry) it.next()).getKey();

            previousValue = (String) previousValues.get(previousField);
            currentValue = (String) currentValues.get(previousField);

            // line breaks and spaces are ignored in the comparison
            if (!CTextUtils.removeCrLfAndSpaceCharacters(previousValue).equals(CTextUtils.removeCrLfAndSpaceCharacters(currentValue))) {
                // special cases:
                if (previousField.equals(localization.getTerm("label.Status"))) {
                    // Status codes are decoded per object-type string. Types other than "4", "5",
                    // "6", "9" and "10" keep the raw numbers. If either value is not a number,
                    // both values stay as they were.
                    try {
                        short previousStatus = Short.parseShort(previousValue);
                        short currentStatus = Short.parseShort(currentValue);
                        if (objectType.equals("4")) {
                            previousValues.put(previousField, RequirementFormatter.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, RequirementFormatter.getStatusName(currentStatus, localization));
                        } else if (objectType.equals("5")) {
                            previousValues.put(previousField, SpecificationStatusUtils.getLocalizedStatusText(previousStatus, localization));
                            currentValues.put(previousField, SpecificationStatusUtils.getLocalizedStatusText(currentStatus, localization));
                        } else if (objectType.equals("6")) {
                            previousValues.put(previousField, CacheReleaser.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, CacheReleaser.getStatusName(currentStatus, localization));
                        } else if (objectType.equals("9")) {
                            previousValues.put(previousField, SessionStatusMap.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, SessionStatusMap.getStatusName(currentStatus, localization));
                        } else if (objectType.equals("10")) {
                            previousValues.put(previousField, DescriptionFormatter.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, DescriptionFormatter.getStatusName(currentStatus, localization));
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid status!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Severity"))) {
                    try {
                        // Severity names come from DescriptionFormatter for every object type.
                        short previousSeverity = Short.parseShort(previousValue);
                        short currentSeverity = Short.parseShort(currentValue);
                        previousValues.put(previousField, DescriptionFormatter.getSeverityName(previousSeverity, localization));
                        currentValues.put(previousField, DescriptionFormatter.getSeverityName(currentSeverity, localization));
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid severity!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Priority"))) {
                    try {
                        short previousPriority = Short.parseShort(previousValue);
                        short currentPriority = Short.parseShort(currentValue);
                        if (objectType.equals("4")) {
                            previousValues.put(previousField, RequirementFormatter.getPriorityName(previousPriority, localization));
                            currentValues.put(previousField, RequirementFormatter.getPriorityName(currentPriority, localization));
                        } else if (objectType.equals("5")) {
                            previousValues.put(previousField, SpecificationStatusUtils.getLocalizedPriorityText(previousPriority, localization));
                            currentValues.put(previousField, SpecificationStatusUtils.getLocalizedPriorityText(currentPriority, localization));
                        } else if (objectType.equals("6")) {
                            // For object type "6", priorities stay numbers and are only stored
                            // back as text.
                            previousValues.put(previousField, previousPriority + "");
                            currentValues.put(previousField, currentPriority + "");
                        } else if (objectType.equals("10")) {
                            previousValues.put(previousField, DescriptionFormatter.getPriorityName(previousPriority, localization));
                            currentValues.put(previousField, DescriptionFormatter.getPriorityName(currentPriority, localization));
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid priority!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Type"))) {
                    try {
                        int previousType = Integer.parseInt(previousValue);
                        int currentType = Integer.parseInt(currentValue);
                        if (objectType.equals("4")) {
                            previousValues.put(previousField, RequirementFormatter.getRequirementTypeName(previousType, localization));
                            currentValues.put(previousField, RequirementFormatter.getRequirementTypeName(currentType, localization));
                        } else if (objectType.equals("6")) {
                            previousValues.put(previousField, CacheReleaser.getTypeName(previousType, localization));
                            currentValues.put(previousField, CacheReleaser.getTypeName(currentType, localization));
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid types!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Fix_target_date"))) {
                    try {
                        // Both date-time values are reduced to dates with CCalendarUtils before
                        // they are shown.
                        String previousSeverity = CCalendarUtils.dateTimetoDate((String) previousValue);
                        String currentSeverity = CCalendarUtils.dateTimetoDate((String) currentValue);
                        previousValues.put(previousField, previousSeverity);
                        currentValues.put(previousField, currentSeverity);
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid date!");
                    }
                }

                if (previousField != null) {
                    // Description and steps to reproduce get a pointer to the revisions instead of
                    // the old and new text. Other fields show "old --> new" cut by CTextUtils.left
                    // to 255 characters; for example, a field Risk going from "1" to "2" gives
                    // "<b>Risk</b>: 1 --> 2".
                    if (previousField.equals(localization.getTerm("label.Description")) || previousField.equals(localization.getTerm("label.Steps_to_reproduce"))) {
                        changeDescriptions.add("<b>" + previousField + "</b>: <i>" + localization.getTerm("label.see_details_in_revisions") + "</i>");
                    } else {
                        changeDescriptions.add("<b>" + previousField + "</b>: " + CTextUtils.left((String) previousValues.get(previousField) + " --> " + (String) currentValues.get(previousField), 255));
                    }
                }
            }
        }

        return changeDescriptions;
    }

    /**
     * Both tables are expected to have the same keys.
     */
    public static int recordFieldChanges(Hashtable previousValues, Hashtable currentValues,
            Calendar now, String objectType, String objectId, String userId,
            CLocalization localization) {
        String previousValue;
        String currentValue;

        // For each field that differs, ignoring line breaks and spaces, picks the action code that
        // getActionLabel renders (label.Name gives "15", Modification_name). Coded values are
        // converted the same way as in buildChangeDescriptions, and one change row is written.
        // Fields with no matching label get no row. The first negative insertChange result is
        // returned immediately, with earlier rows left written; 1 means all rows were recorded.
        Set previousSet = previousValues.entrySet();
        for (Iterator it = previousSet.iterator(); it.hasNext();) {
            String previousField = (String) ((Map.Entry) it.next()).getKey();

            previousValue = (String) previousValues.get(previousField);
            currentValue = (String) currentValues.get(previousField);

            // line breaks and spaces are ignored in the comparison
            if (!CTextUtils.removeCrLfAndSpaceCharacters(previousValue).equals(CTextUtils.removeCrLfAndSpaceCharacters(currentValue))) {
                // Stays null for fields not listed below, which are then skipped.
                String actionId = null;
                if (previousField.equals(localization.getTerm("label.Name"))) {
                    actionId = "15";
                } else if (previousField.equals(localization.getTerm("label.Description"))) {
                    actionId = "16";
                } else if (previousField.equals(localization.getTerm("label.Prerequisites"))) {
                    actionId = "49";
                } else if (previousField.equals(localization.getTerm("label.Index"))) {
                    actionId = "17";
                } else if (previousField.equals(localization.getTerm("label.Status"))) {
                    actionId = "83";
                    try {
                        short previousStatus = Short.parseShort(previousValue);
                        short currentStatus = Short.parseShort(currentValue);
                        if (objectType.equals("4")) {
                            previousValues.put(previousField, RequirementFormatter.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, RequirementFormatter.getStatusName(currentStatus, localization));
                        } else if (objectType.equals("5")) {
                            previousValues.put(previousField, SpecificationStatusUtils.getLocalizedStatusText(previousStatus, localization));
                            currentValues.put(previousField, SpecificationStatusUtils.getLocalizedStatusText(currentStatus, localization));
                        } else if (objectType.equals("6")) {
                            previousValues.put(previousField, CacheReleaser.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, CacheReleaser.getStatusName(currentStatus, localization));
                        } else if (objectType.equals("9")) {
                            previousValues.put(previousField, SessionStatusMap.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, SessionStatusMap.getStatusName(currentStatus, localization));
                        } else if (objectType.equals("10")) {
                            previousValues.put(previousField, DescriptionFormatter.getStatusName(previousStatus, localization));
                            currentValues.put(previousField, DescriptionFormatter.getStatusName(currentStatus, localization));
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid status!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Severity"))) {
                    actionId = "84";
                    try {
                        short previousSeverity = Short.parseShort(previousValue);
                        short currentSeverity = Short.parseShort(currentValue);
                        previousValues.put(previousField, DescriptionFormatter.getSeverityName(previousSeverity, localization));
                        currentValues.put(previousField, DescriptionFormatter.getSeverityName(currentSeverity, localization));
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid severity!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Priority"))) {
                    actionId = "85";
                    try {
                        short previousPriority = Short.parseShort(previousValue);
                        short currentPriority = Short.parseShort(currentValue);
                        if (objectType.equals("4")) {
                            previousValues.put(previousField, RequirementFormatter.getPriorityName(previousPriority, localization));
                            currentValues.put(previousField, RequirementFormatter.getPriorityName(currentPriority, localization));
                        } else if (objectType.equals("5")) {
                            previousValues.put(previousField, SpecificationStatusUtils.getLocalizedPriorityText(previousPriority, localization));
                            currentValues.put(previousField, SpecificationStatusUtils.getLocalizedPriorityText(currentPriority, localization));
                        } else if (objectType.equals("6")) {
                            previousValues.put(previousField, previousPriority + "");
                            currentValues.put(previousField, currentPriority + "");
                        } else if (objectType.equals("10")) {
                            previousValues.put(previousField, DescriptionFormatter.getPriorityName(previousPriority, localization));
                            currentValues.put(previousField, DescriptionFormatter.getPriorityName(currentPriority, localization));
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid priority!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Type"))) {
                    actionId = "89";
                    try {
                        int previousType = Integer.parseInt(previousValue);
                        int currentType = Integer.parseInt(currentValue);
                        if (objectType.equals("4")) {
                            previousValues.put(previousField, RequirementFormatter.getRequirementTypeName(previousType, localization));
                            currentValues.put(previousField, RequirementFormatter.getRequirementTypeName(currentType, localization));
                        } else if (objectType.equals("6")) {
                            previousValues.put(previousField, CacheReleaser.getTypeName(previousType, localization));
                            currentValues.put(previousField, CacheReleaser.getTypeName(currentType, localization));
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("- - - - - invalid types!");
                    }
                } else if (previousField.equals(localization.getTerm("label.Ready_for_manual_run"))) {
                    actionId = "19";
                } else if (previousField.equals(localization.getTerm("label.Ready_for_automated_run"))) {
                    actionId = "18";
                } else if (previousField.equals(localization.getTerm("label.Coverage_by_reqs"))
                        || previousField.equals(localization.getTerm("label.Coverage_by_specs"))
                        || previousField.equals(localization.getTerm("label.Coverage_by_tests"))) {
                    // The three coverage labels share code 28 (Modification_coverage).
                    actionId = "28";
                } else if (previousField.equals(localization.getTerm("label.Canonical_path"))) {
                    actionId = "47";
                } else if (previousField.equals(localization.getTerm("label.Additional_info"))) {
                    actionId = "48";
                } else if (previousField.equals(localization.getTerm("label.Estimated_Time"))) {
                    actionId = "69";
                } else if (previousField.equals(localization.getTerm("label.Related_url"))) {
                    actionId = "58";
                } else if (previousField.equals(localization.getTerm("label.Risk"))) {
                    actionId = "34";
                } else if (previousField.equals(localization.getTerm("label.Steps_to_reproduce"))) {
                    actionId = "21";
                } else if (previousField.equals(localization.getTerm("label.Reproducibility"))) {
                    actionId = "86";
                } else if (previousField.equals(localization.getTerm("label.Platform"))) {
                    actionId = "87";
                } else if (previousField.equals(localization.getTerm("label.Os"))) {
                    actionId = "88";
                } else if (previousField.equals(localization.getTerm("label.Fix_target_date"))) {
                    actionId = "61";
                    // Both values are reduced to dates before the row is written.
                    String previousSeverity = CCalendarUtils.dateTimetoDate((String) previousValue);
                    String currentSeverity = CCalendarUtils.dateTimetoDate((String) currentValue);
                    previousValues.put(previousField, previousSeverity);
                    currentValues.put(previousField, currentSeverity);
                } else if (previousField.equals(localization.getTerm("label.Fix_target_version"))) {
                    actionId = "62";
                } else if (previousField.equals(localization.getTerm("label.Fix_type"))) {
                    actionId = "64";
                } else if (previousField.equals(localization.getTerm("label.Fix_description"))) {
                    actionId = "65";
                } else if (previousField.equals(localization.getTerm("label.Completion"))) {
                    actionId = "63";
                } else if (previousField.equals(localization.getTerm("label.Fix_patches"))) {
                    actionId = "66";
                }

                if (actionId != null) {
                    int result;
                    if (previousField.equals(localization.getTerm("label.Description")) || previousField.equals(localization.getTerm("label.Steps_to_reproduce"))) {
                        // The time of each row comes from CCalendarUtils.getCurrentTime() when the
                        // row is inserted. Long text fields are recorded as a pointer to the
                        // revisions; other fields as "old --> new", cut to 255 characters.
                        result = ServiceLocator.getAttachmentManager().insertChange(objectType, objectId, CCalendarUtils.getCurrentTime(), userId, actionId, previousField.trim() + ": " + localization.getTerm("label.see_details_in_revisions"));
                    } else {
                        result = ServiceLocator.getAttachmentManager().insertChange(objectType, objectId, CCalendarUtils.getCurrentTime(), userId, actionId, CTextUtils.left((String) previousValues.get(previousField) + " --> " + (String) currentValues.get(previousField), 255));
                    }
                    if (result < 0) {
                        return result;
                    }
                }
            }
        }

        return 1;
    }

    public static int recordStatusChange(String actionId, String oldStatus, String newStatus,
            Calendar now, String objectType, String objectId, String userId,
            CLocalization localization) {
        // Writes one change row with "old --> new" cut to 255 characters when actionId is not
        // null. A null actionId writes nothing and returns 1, as does a successful insert; a
        // negative insert result is returned as is.
        if (actionId != null) {
            int result = ServiceLocator.getAttachmentManager().insertChange(objectType, objectId, CCalendarUtils.getCurrentTime(), userId, actionId, CTextUtils.left(oldStatus + " --> " + newStatus, 255));
            if (result < 0) {
                return result;
            }
        }
        return 1;
    }

    /**
     * Records a custom field change for each key whose value differs.
     */
    public static int recordKeyChanges(Hashtable previousValues, Hashtable currentValues, Calendar now, String objectType, String objectId, String userId) {
        // Unlike recordFieldChanges, values are compared with plain equals, so a difference in
        // spaces or line breaks counts as a change, and a null previous value throws
        // NullPointerException. Every change is recorded with code 11, which getActionLabel shows
        // as Modification_custom_field, and the text is "key: old --> new" cut to 255 characters.
        String previousValue;
        String currentValue;
        //expecting hastables having same size
        Set set = previousValues.entrySet();
        for (Iterator it = set.iterator(); it.hasNext();) {
            String key = (String) ((Map.Entry) it.next()).getKey();
            previousValue = (String) previousValues.get(key);
            currentValue = (String) currentValues.get(key);
            if (!previousValue.equals(currentValue)) {
                String actionId = null;
                actionId = "11";
                int result = ServiceLocator.getAttachmentManager().insertChange(objectType, objectId, CCalendarUtils.getCurrentTime(), userId, actionId,
                        CTextUtils.left(key + ": " + previousValue + " --> " + currentValue, 255));
                if (result < 0) {
                    return result;
                }
            }
        }
        return 1;
    }

    /**
     * Both tables are expected to have the same keys.
     */
    public static Vector buildPropertyChanges(Hashtable previousValues, Hashtable currentValues) {
        // Produces a CPropertyChange for every key whose value differs after line breaks and
        // spaces are removed. The stripped forms are what gets stored, so "a b" and "ab" count as
        // equal, and a change from "x 1" to "x2" is reported as "x1" to "x2".
        Vector propertyChanges = new Vector();

        String previousValue;
        String currentValue;

        Set previousSet = previousValues.entrySet();
        for (Iterator it = previousSet.iterator(); it.hasNext();) {
            String previousField = (String) ((Map.Entry) it.next()).getKey();

            previousValue = (String) previousValues.get(previousField);
            currentValue = (String) currentValues.get(previousField);

            // line breaks and spaces are ignored
            previousValue = CTextUtils.removeCrLfAndSpaceCharacters(previousValue);
            currentValue = CTextUtils.removeCrLfAndSpaceCharacters(currentValue);

            if (!previousValue.equals(currentValue)) {
                propertyChanges.add(new CPropertyChange(previousField, previousValue, currentValue));
            }
        }
        return propertyChanges;
    }

    /**
     * Collects the id attribute of each node as a String, in list order. A node without an id
     * throws NullPointerException.
     */
    public static Vector collectIdStrings(NodeList nodes) {
        Vector keys = new Vector();
        for (int k = 0; k < nodes.getLength(); k++) {
            keys.add(nodes.item(k).getAttributes().getNamedItem("id").getNodeValue());
        }
        return keys;
    }

    /**
     * Same as collectIdStrings, but each id is parsed to an Integer, which is the form
     * computeRequirementCoverageStats uses for its pairs.
     */
    public static Vector collectIdIntegers(NodeList nodes) {
        Vector keys = new Vector();
        for (int k = 0; k < nodes.getLength(); k++) {
            keys.add(Integer.parseInt(nodes.item(k).getAttributes().getNamedItem("id").getNodeValue()));
        }
        return keys;
    }

    /**
     * ArrayList variant of collectIdIntegers; every element must be a DOM Node.
     */
    public static Vector collectIdIntegersFromNodes(ArrayList nodes) {
        Vector keys = new Vector();
        for (int k = 0; k < nodes.size(); k++) {
            keys.add(Integer.parseInt(((Node) nodes.get(k)).getAttributes().getNamedItem("id").getNodeValue()));
        }
        return keys;
    }

    /**
     * When idIsKeyOn is set, the keys are suffixed with "_" and the node index.
     */
    public static HashMap collectStatusMap(NodeList nodes, boolean idIsKeyOn) {
        // With idIsKeyOn, each node gets a unique key: two runs of id 12 at positions 0 and 3
        // become "12_0" and "12_3", so repeated ids are all kept. Without it, a repeated id keeps
        // only the last status. countMatchingStatus and mergeWorstStatusPerId cut keys at the
        // first underscore, so they need the suffixed form.
        HashMap map = new HashMap();
        for (int k = 0; k < nodes.getLength(); k++) {
            Node node = nodes.item(k);
            String id = node.getAttributes().getNamedItem("id").getNodeValue();
            String status = node.getAttributes().getNamedItem("status").getNodeValue();
            if (idIsKeyOn) {
                map.put(id + "_" + k, status);
            } else {
                map.put(id, status);
            }
        }
        return map;
    }

    /**
     * Counts the map entries whose status string equals targetCode and whose id part, the text
     * before the first underscore, is contained in pairs. That id part is a String, so pairs must
     * hold Strings (as from collectIdStrings) to match. Example: "5_0"→"2", "5_1"→"1" and
     * "7_2"→"2" with pairs ["5"] and targetCode "2" give 1.
     */
    public static int countMatchingStatus(Vector pairs, HashMap executionStatusHashtable, String targetCode) {
        Set set2 = executionStatusHashtable.keySet();
        int k = 0;
        for (Iterator it = set2.iterator(); it.hasNext();) {
            String keyId = (String) it.next(); // id + "_" + status position
            if (pairs.contains(keyId.substring(0, keyId.indexOf("_")))) {
                String code = (String) executionStatusHashtable.get(keyId);
                if (code.equals(targetCode)) {
                    k++;
                }
            }
        }
        return k;
    }

    /**
     * Count number of status occurences without any tracability with objects
     */
    public static int countStatusOccurrences(HashMap executionStatusHashtable, String targetCode) {
        // Counts every entry with the given status string, whatever its id, so each run counts
        // once. Status values must be non-null Strings.
        Set set2 = executionStatusHashtable.keySet();
        int k = 0;
        for (Iterator it = set2.iterator(); it.hasNext();) {
            String keyId = (String) it.next(); // id + "_" + status position
            String code = (String) executionStatusHashtable.get(keyId);
            if (code.equals(targetCode)) {
                k++;
            }
        }
        return k;
    }

    /**
     * Collapses the per-run statuses into one Short per Integer id. A new code replaces the stored
     * one when it is 2 and the stored one isn't, or when the stored one is 1 and the new one
     * isn't. So 2 beats everything and 1 loses to everything: "5_0"→"1", then "5_1"→"3" gives 3,
     * then "5_2"→"2" gives 2. Between two other codes, such as 3 and 4, whichever is seen first
     * stays, and HashMap iteration order is unspecified.
     */
    public static HashMap mergeWorstStatusPerId(HashMap executionStatusHashtable) {
        Set set2 = executionStatusHashtable.keySet();
        HashMap map = new HashMap();
        for (Iterator it = set2.iterator(); it.hasNext();) {
            String keyId = (String) it.next(); // id + "_" + status position
            int idKey = Integer.parseInt(keyId.substring(0, keyId.indexOf("_")));
            short codeValue = Short.parseShort((String) executionStatusHashtable.get(keyId));
            if (map.get(idKey) != null) {
                short otherCode = (Short) map.get(idKey);
                if ((codeValue == 2 && otherCode != 2)
                        || (codeValue != 1 && otherCode == 1)) {
                    map.put(idKey, codeValue);
                }
            } else {
                map.put(idKey, codeValue);
            }
        }
        return map;
    }

    /**
     * For each connector k and each pair id in pairs[k], counts the run statuses of every id
     * listed in that pair's descriptor. descriptors must have at least as many entries as pairs.
     * The status map must be keyed by Integer with Short values, as mergeWorstStatusPerId returns
     * it. A pair without a descriptor gets all zeros.
     */
    public static Hashtable[] computeCoverageStats(Vector[] pairs, HashMap[] descriptors, HashMap executionStatusHashtable) {
        Hashtable[] stats = new Hashtable[pairs.length];
        int positive, negative, indefinite, other, notExecutable;
        for (int k = 0; k < pairs.length; k++) {
            Hashtable stat = new Hashtable();
            for (Iterator it = pairs[k].iterator(); it.hasNext();) {
                int pairId = (Integer) it.next();
                // descriptors[k] is looked up with pairId boxed to Integer.
                CIdArrayDescriptor descriptor = (CIdArrayDescriptor) descriptors[k].get(pairId);
                positive = 0;
                negative = 0;
                indefinite = 0;
                notExecutable = 0;
                other = 0;

                if (descriptor != null) {
                    for (Iterator f = descriptor.idArray.iterator(); f.hasNext();) {
                        int index = (Integer) f.next();
                        short status = 0;
                        try {
                            // A missing status makes the unboxing of null throw; the empty catch
                            // leaves status at 0, so the run counts as other. Codes 1 to 4 go to
                            // positive, negative, indefinite and not executable; anything else
                            // also goes to other.
                            status = (Short) executionStatusHashtable.get(index);
                        } catch (Exception e) {
                        }
                        switch (status) {
                            case 1:
                                positive++;
                                break;
                            case 2:
                                negative++;
                                break;
                            case 3:
                                indefinite++;
                                break;
                            case 4:
                                notExecutable++;
                                break;
                            default:
                                other++;
                        }
                    }
                }
                // Every pair id gets an entry, even one without a descriptor, so callers can look
                // up any listed id.
                stat.put(pairId, new CCoverageStats(positive, negative, indefinite, other, notExecutable));
            }
            stats[k] = stat;
        }
        return stats;
    }

    /**
     * Single-connector form of computeCoverageStats, with the same counting rules.
     */
    public static Hashtable computeCoverageStatsSingle(Vector pairs, HashMap descriptors, HashMap executionStatusHashtable) {
        Hashtable stat = new Hashtable();
        int positive, negative, indefinite, other, notExecutable;
        for (Iterator it = pairs.iterator(); it.hasNext();) {
            int pairId = (Integer) it.next();
            CIdArrayDescriptor descriptor = (CIdArrayDescriptor) descriptors.get(pairId);
            positive = 0;
            negative = 0;
            indefinite = 0;
            notExecutable = 0;
            other = 0;

            if (descriptor != null) {
                for (Iterator f = descriptor.idArray.iterator(); f.hasNext();) {
                    int index = (Integer) f.next();
                    short status = 0;
                    try {
                        status = (Short) executionStatusHashtable.get(index);
                    } catch (Exception e) {
                    }
                    switch (status) {
                        case 1:
                            positive++;
                            break;
                        case 2:
                            negative++;
                            break;
                        case 3:
                            indefinite++;
                            break;
                        case 4:
                            notExecutable++;
                            break;
                        default:
                            other++;
                    }
                }
            }
            stat.put(pairId, new CCoverageStats(positive, negative, indefinite, other, notExecutable));
        }
        return stat;
    }

    /**
     * Returns {enabled users, licensed maximum}. The maximum comes from the first plugin name in
     * AppContext.enabledPlugins that matches the license names checked below and whose
     * license.plugin.<name> property parses; if none does, it stays 0. enabledPlugins must not be
     * null here. Hashtable key order is unspecified, so with several matching licenses, which one
     * is used is not fixed.
     */
    public static int[] getUserLicenseLimits() {
        int[] result = {0, 0};

        // count users
        int nbEnabledUsers = (int) ServiceLocator.getSelectEngine().getNbEnabledUsers();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "nbEnabledUsers = " + nbEnabledUsers);

        result[0] = nbEnabledUsers;

        Enumeration e = AppContext.enabledPlugins.keys();
        String licenseName;

        while (e.hasMoreElements()) {
            licenseName = (String) e.nextElement();

            if (licenseName.startsWith("SUPPORT_") || licenseName.startsWith("ZENRANO_") || licenseName.equals("QALMED")) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "a license exists: " + licenseName);

                // count users
                AppContext.enabledUserCount = (int) ServiceLocator.getSelectEngine().getNbEnabledUsers();

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "currently enabled users: " + AppContext.enabledUserCount);

                String propName = "license.plugin." + licenseName;

                try {
                    // A missing property makes trim throw NullPointerException, and a non-numeric
                    // maximum throws NumberFormatException. Both are swallowed, and the next
                    // plugin name is tried.
                    String licenseStr = AppContext.pluginProps.getProperties().getProperty(propName).trim();
                    LicenseRecord licenseRecord = new LicenseRecord(licenseStr);

                    int maxUsers = Integer.parseInt(licenseRecord.getLicenseProperties().getMaxUsers());
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "max users supported: " + maxUsers);
                    result[1] = maxUsers;
                    return result;
                } catch (NumberFormatException nfe) {
                } catch (NullPointerException npe) {
                }
            }
        }
        return result;
    }

    /**
     * Returns a localized warning when the enabled users plus nbAddedUsers would exceed the
     * allowed maximum, otherwise an empty string. Without enabled plugins the maximum is 4: with 3
     * enabled users, adding 1 gives 4 and no warning, while adding 2 gives 5 and the warning.
     */
    public static String getLicenseWarning(int nbAddedUsers, CLocalization localization) {
        if (AppContext.enabledPlugins == null) {
            // count users
            int nbEnabledUsers = (int) ServiceLocator.getSelectEngine().getNbEnabledUsers();
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "currently enabled users: " + nbEnabledUsers);

            int maxUsers = 4; // maximum number of users without a license

            if (maxUsers < nbEnabledUsers + nbAddedUsers) {
                return localization.getTerm("warning.resolution.contact_sales_now_to_extend_your_license");
            } else {
                return "";
            }
        }

        Enumeration e = AppContext.enabledPlugins.keys();
        String licenseName;

        while (e.hasMoreElements()) {
            licenseName = (String) e.nextElement();

            // Same license lookup as getUserLicenseLimits: the first matching license that parses
            // decides the answer. If none parses, the result is an empty string, the same as
            // within limits.
            if (licenseName.startsWith("SUPPORT_") || licenseName.startsWith("ZENRANO_") || licenseName.equals("QALMED")) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "a license exists: " + licenseName);

                // count users
                int nbEnabledUsers = (int) ServiceLocator.getSelectEngine().getNbEnabledUsers();
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "currently enabled users: " + nbEnabledUsers);

                String propName = "license.plugin." + licenseName;

                try {
                    String licenseStr = AppContext.pluginProps.getProperties().getProperty(propName).trim();
                    LicenseRecord licenseRecord = new LicenseRecord(licenseStr);

                    int maxUsers = Integer.parseInt(licenseRecord.getLicenseProperties().getMaxUsers());
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "max users supported: " + maxUsers);
                    if (maxUsers < nbEnabledUsers + nbAddedUsers) {
                        return localization.getTerm("warning.resolution.contact_sales_now_to_extend_your_license");
                    } else {
                        return "";
                    }
                } catch (NumberFormatException nfe) {
                } catch (NullPointerException npe) {
                }
            }
        }

        return "";
    }

    /**
     * Accepts any text Integer.parseInt accepts, such as "-12" or "+7", but not "" or " 7". In GUI
     * mode a failure also opens an error dialog, with a different message for empty input. A null
     * val throws NullPointerException.
     */
    public static boolean isValidInteger(String val) {
        if (val.length() > 0) {
            try {
                Integer.parseInt(val);
                return true;
            } catch (Exception e) {
                if (AppContext.guiMode) {
                    CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.Invalid_integer"), AppContext.localization.getTerm("error.resolution.Set_valid_number"), 0);
                }
                return false;
            }
        } else {
            if (AppContext.guiMode) {
                CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.No_default_value_provided"), AppContext.localization.getTerm("error.resolution.Set_a_default_value"), 0);
            }
            return false;
        }
    }

    /**
     * Checks a semicolon-separated list of integers. String.split drops trailing empty parts, so
     * "1;2;" is valid and ";" alone also passes, while ";1" gives an empty first part that fails
     * to parse. Empty input is valid unless isRequired is set. In GUI mode, failures also show an
     * error dialog.
     */
    public static boolean isValidIntegerList(String val, boolean isRequired) {
        if (val.length() > 0) {
            String[] tabVal = val.split(";");
            if (tabVal != null && tabVal.length > 0) {
                try {
                    for (int i = 0; i < tabVal.length; i++) {
                        Integer.parseInt((String) tabVal[i]);
                    }
                } catch (Exception e) {
                    if (AppContext.guiMode) {
                        CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.Invalid_integer_list"), AppContext.localization.getTerm("error.resolution.Set_valid_number"), 0);
                    }
                    return false;
                }
            }
            return true;
        } else if (isRequired) {
            if (AppContext.guiMode) {
                CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.No_normal_values_provided"), AppContext.localization.getTerm("error.resolution.Set_at_least_one_normal_value"), 0);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks val the same way as isValidIntegerList, then checks val2 when it is not empty. val2
     * is not examined when val is empty, so emptiness is judged on val alone.
     */
    public static boolean areValidIntegerLists(String val, String val2, boolean isRequired) {
        if (val.length() > 0) {
            String[] tabVal = val.split(";");
            if (tabVal != null && tabVal.length > 0) {
                try {
                    for (int i = 0; i < tabVal.length; i++) {
                        Integer.parseInt((String) tabVal[i]);
                    }
                } catch (Exception e) {
                    if (AppContext.guiMode) {
                        CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.Invalid_integer_list"), AppContext.localization.getTerm("error.resolution.Set_valid_number"), 0);
                    }
                    return false;
                }
            }
            if (val2 != null && val2.length() > 0) {
                String[] tabVal2 = val2.split(";");
                if (tabVal2 != null && tabVal2.length > 0) {
                    try {
                        for (int i = 0; i < tabVal2.length; i++) {
                            Integer.parseInt((String) tabVal2[i]);
                        }
                    } catch (Exception e) {
                        if (AppContext.guiMode) {
                            CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.Invalid_integer_list"), AppContext.localization.getTerm("error.resolution.Set_valid_number"), 0);
                        }
                        return false;
                    }
                }
            }
            return true;
        } else if (isRequired) {
            if (AppContext.guiMode) {
                CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.No_normal_values_provided"), AppContext.localization.getTerm("error.resolution.Set_at_least_one_normal_value"), 0);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only checks that splitting gives at least one part; the parts are not parsed. So "a;b"
     * returns true, while ";" gives no parts (split drops empty trailing pieces) and returns false
     * without a dialog.
     */
    public static boolean isNonEmptyIntegerList(String val, boolean isRequired) {
        if (val.length() > 0) {
            String[] tabVal = val.split(";");
            if (tabVal != null && tabVal.length > 0) {
                return true;
            } else {
                return false;
            }
        } else if (isRequired) {
            if (AppContext.guiMode) {
                CUtils.showErrorMessage(null, AppContext.localization.getTerm("error.title.Invalid_format"), AppContext.localization.getTerm("error.content.No_normal_values_provided"), AppContext.localization.getTerm("error.resolution.Set_at_least_one_normal_value"), 0);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pairs the two vectors by index: the i-th agent descriptor's id maps to the i-th category
     * option value, and a null at either index skips that pair. categoryValues must be at least as
     * long as agentDescriptors, and a repeated id keeps the last value.
     */
    public static Hashtable buildHashtableFromDescriptors(Vector agentDescriptors, Vector categoryValues) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < agentDescriptors.size(); i++) {
            if (agentDescriptors.get(i) != null && categoryValues.get(i) != null) {
                table.put(((AgentDescriptor) agentDescriptors.get(i)).getId(), ((CategoryOptions) categoryValues.get(i)).getValue());
            }
        }
        return table;
    }

    /**
     * check missing form items
     */
    public static String checkFormsAgainstTemplate(String jarName, String categoryName, String configXML) {
        // Compares a launcher's XML template with a category's configuration. Returns an HTML <li>
        // list of the form items the configuration lacks, "" when none are missing, or null when
        // jarName is blank or no template file is found.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "checking configuration against lancher template for " + jarName);
        String content = null;
        StringBuffer errors = new StringBuffer();
        // A blank jar name returns null before any file access.
        if (jarName.trim().length() == 0) {
            return null;
        }
        // Every ".jar" in the name is replaced, so "web.jar" gives "web.xml". The template is
        // looked up in launchers/ and then in dist/tmp/xstudio/launchers/, both relative to the
        // working directory.
        String fileName = jarName.replaceAll("\\.jar", ".xml");

        File file;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "looking locally for conf file launchers/" + fileName);
        file = new File("launchers/" + fileName);
        if (file.exists()) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "conf file found in " + file);
        } else {
            file = new File("dist/tmp/xstudio/launchers/" + fileName);
            if (file.exists()) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[utilities     ]  ", "conf file found in " + file);
            } else {
                return null;
            }
        }

        if (file.exists()) {
            // The template is read as UTF-8.
            content = CFileUtils.FileToString(file, "UTF-8");
        } else {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        // The file content is wrapped in ObjectXml's root tags before parsing, so the file may
        // hold several top-level forms.
        buf.append(ObjectXml.rootOpenTag());
        buf.append(content);
        buf.append(ObjectXml.rootCloseTag());
        String c = buf.toString();
        // Apostrophes in the template become "_" so that names can sit inside the single-quoted
        // XPath literals built below without ending them.
        c = c.replaceAll("'", "_");
        Document document = CXmlDocumentFactory.createXMLDoc(c);

        // The config carries apostrophes as the &#039; entity. Turning them into "_" mirrors the
        // template, so both sides compare equal.
        String xml = configXML.replaceAll("&#039;", "_");
        Document configDocument = CXmlDocumentFactory.createXMLDoc(xml);

        // Forms are read from the template; each item of a mandatory form must exist in the
        // configuration under a form with the same name.
        NodeList templateFormNodes = CXmlDocumentFactory.getNodeObjListFromXPath(document, "//form");
        for (int i = 0; i < templateFormNodes.getLength(); i++) {
            String formName = templateFormNodes.item(i).getAttributes().getNamedItem("name").getNodeValue();

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "> reading form " + formName + "...");

            try {
                // A form is skipped only when optional is "true" or "1", ignoring case. A missing
                // attribute makes getNamedItem return null; the resulting NullPointerException
                // lands in the catch, and the form is treated as mandatory.
                String isOptionnal = templateFormNodes.item(i).getAttributes().getNamedItem("optional").getNodeValue();
                if (isOptionnal.equalsIgnoreCase("true") || isOptionnal.equalsIgnoreCase("1")) {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "the form " + formName + " is optional. Let's skip this verification...");
                    continue;
                }
            } catch (Exception e) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "the form " + formName + " is mandatory");
            }

            NodeList templateFormItemNodes = CXmlDocumentFactory.getNodeObjListFromXPath(templateFormNodes.item(i), "formItem");

            for (int j = 0; j < templateFormItemNodes.getLength(); j++) {
                NamedNodeMap attributes = templateFormItemNodes.item(j).getAttributes();
                String fieldName = attributes.getNamedItem("name").getNodeValue();
                String fieldType = attributes.getNamedItem("type").getNodeValue();
                String fieldId = attributes.getNamedItem("id").getNodeValue();

                // Types containing "string", such as "string" and "string_choice", are matched by
                // name and id only, and their type attribute is not compared. All other types must
                // also match on type.
                if (fieldType.indexOf("string") < 0) {
                    // The field name goes through escapeStringForDatabase before it is placed in
                    // the XPath; formName, fieldType and fieldId are inserted as they are.
                    Node currentNode = CXmlDocumentFactory.getNodeFromXPath(configDocument, "//form[@name='" + formName + "']/formItem[@name='" + CTextUtils.escapeStringForDatabase(fieldName) + "' and "
                            + " @type='" + fieldType + "' and "
                            + " @id='" + fieldId + "']");

                    if (currentNode == null) {
                        // Each item not found adds one "form &gt; field" list entry.
                        errors.append("<li>" + formName + " &gt; " + fieldName + "</li>");
                    }
                } else {
                    Node currentNode = CXmlDocumentFactory.getNodeFromXPath(configDocument, "//form[@name='" + formName + "']/formItem[@name='" + CTextUtils.escapeStringForDatabase(fieldName) + "' and "
                            + " @id='" + fieldId + "']");

                    if (currentNode == null) {
                        errors.append("<li>" + formName + " &gt; " + fieldName + "</li>");
                    }
                }
            }
        }
        // An empty string means every mandatory item was found.
        return errors.toString();
    }

    /**
     * Lists, per agent category, the form items missing from its configuration.
     */
    public static String checkAllTemplates(Vector agentDescriptors, Vector categoryValues) {
        // Runs checkFormsAgainstTemplate for each agent with the category values at the same
        // index. Each non-empty result is wrapped in an HTML block headed by the category name.
        StringBuffer errors = new StringBuffer();
        for (int i = 0; i < agentDescriptors.size(); i++) {
            String jarName = ((AgentDescriptor) agentDescriptors.get(i)).getJarName();
            String categoryName = ((AgentDescriptor) agentDescriptors.get(i)).getCategoryName();
            String error = checkFormsAgainstTemplate(jarName, categoryName, ((CategoryOptions) categoryValues.get(i)).getConfigXml());
            // Both null (no template) and "" (nothing missing) add no block.
            if (error != null && error.length() > 0) {
                errors.append("<br/>Category <b>" + categoryName + "</b>:<ul>" + error + "</ul>");
            }
        }
        return errors.toString();
    }

    /**
     * Creates a random temporary file, records it in AppContext.tempDirectory and writes a
     * keystore into it. Its password is the fixed one that importConfigCertificates and the
     * trust-store properties use later, so this must run before importConfigCertificates.
     */
    public static void createTmpKeystore() {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "creating a temporary local and private keystore...");
        AppContext.tempDirectory = CFileUtils.createTmpRandomFile(".xstudio_ks_");
        createKeystore(AppContext.tempDirectory, "xkspwd");
    }

    /**
     * Writes a keystore of the JVM's default type to keystoreFile, protected by ksPassword, and
     * overwrites the file. Load, seed and store failures are only traced, so the file may be left
     * unwritten.
     */
    public static void createKeystore(File keystoreFile, String ksPassword) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "creating keystore...");
        if (keystoreFile == null) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "null keystore file!");
            return;
        }

        try {
            // Every keystore method here uses this same default type, so the file can be reopened
            // by the others.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

            // Seed the keystore with the JDK's default CA certificates; if they can't be loaded,
            // start from an empty keystore instead.
            int seededCount = 0;
            // Built from java.home, so the path points at the cacerts file of the running Java
            // runtime.
            String cacertsPath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
            try (FileInputStream in = new FileInputStream(cacertsPath)) {
                ks.load(in, "changeit".toCharArray()); // "changeit" = JDK default trust store password
                // Only counts the loaded entries for the trace; the entries stay in ks and are
                // written to the new file.
                Enumeration aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    seededCount++;
                    aliases.nextElement();
                }
            } catch (Exception loadEx) {
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[ssl trust     ]  ", "couldn't load the JDK cacerts (" + cacertsPath + "), falling back to a keystore seeded only with Acme's own pinned certificates: " + loadEx);
                // initialize an empty keystore from scratch
                ks.load(null, "".toCharArray());
            }

            // seededCount stays 0 when the fallback path was taken.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[ssl trust     ]  ", "seeded the Acme keystore with " + seededCount + " public CA certificate(s) from " + cacertsPath);

            try (OutputStream outputStream = new FileOutputStream(keystoreFile)) {
                // Storing writes every loaded entry under ksPassword.
                ks.store(outputStream, ksPassword.toCharArray());
            }
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't create keystore: " + e);
        }

        // This trace prints AppContext.tempDirectory rather than keystoreFile.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- KeyStore: " + AppContext.tempDirectory);
    }

    /**
     * Fills the keystore at AppContext.tempDirectory with certificates from the application, SMTP
     * and LDAP settings, four embedded root certificates, and one chain per requirement and
     * bug-tracking connector. It then reads the keystore back to trace its aliases and builds a
     * TLS SSLContext whose trust manager comes from the same file. The socket factory goes into
     * AppContext.sslFactory, and the javax.net.ssl trust-store properties are pointed at the file.
     */
    public static void importConfigCertificates() {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "---------------------------------------------------------");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "importing all configuration's certificates in keystore...");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "---------------------------------------------------------");

        // AWS Root Certificates
        String amazonRootCa1 = "-----BEGIN CERTIFICATE-----\n"
                + "MIIDQTCCAimgAwIBAgITBmyfz5m/jAo54vB4ikPmljZbyjANBgkqhkiG9w0BAQsF\n"
                + "ADA5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6\n"
                + "b24gUm9vdCBDQSAxMB4XDTE1MDUyNjAwMDAwMFoXDTM4MDExNzAwMDAwMFowOTEL\n"
                + "MAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJv\n"
                + "b3QgQ0EgMTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALJ4gHHKeNXj\n"
                + "ca9HgFB0fW7Y14h29Jlo91ghYPl0hAEvrAIthtOgQ3pOsqTQNroBvo3bSMgHFzZM\n"
                + "9O6II8c+6zf1tRn4SWiw3te5djgdYZ6k/oI2peVKVuRF4fn9tBb6dNqcmzU5L/qw\n"
                + "IFAGbHrQgLKm+a/sRxmPUDgH3KKHOVj4utWp+UhnMJbulHheb4mjUcAwhmahRWa6\n"
                + "VOujw5H5SNz/0egwLX0tdHA114gk957EWW67c4cX8jJGKLhD+rcdqsq08p8kDi1L\n"
                + "93FcXmn/6pUCyziKrlA4b9v7LWIbxcceVOF34GfID5yHI9Y/QCB/IIDEgEw+OyQm\n"
                + "jgSubJrIqg0CAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMC\n"
                + "AYYwHQYDVR0OBBYEFIQYzIU07LwMlJQuCFmcx7IQTgoIMA0GCSqGSIb3DQEBCwUA\n"
                + "A4IBAQCY8jdaQZChGsV2USggNiMOruYou6r4lK5IpDB/G/wkjUu0yKGX9rbxenDI\n"
                + "U5PMCCjjmCXPI6T53iHTfIUJrU6adTrCC2qJeHZERxhlbI1Bjjt/msv0tadQ1wUs\n"
                + "N+gDS63pYaACbvXy8MWy7Vu33PqUXHeeE6V/Uq2V8viTO96LXFvKWlJbYK8U90vv\n"
                + "o/ufQJVtMVT8QtPHRh8jrdkPSHCa2XV4cdFyQzR1bldZwgJcJmApzyMZFo6IQ6XU\n"
                + "5MsI+yMRQ+hDKXJioaldXgjUkK642M4UwtBV8ob2xJNDd2ZhwLnoQdeXeGADbkpy\n"
                + "rqXRfboQnoZsG4q5WTP468SQvvG5\n"
                + "-----END CERTIFICATE-----\n";

        // Each embedded PEM block is passed through importCertificateChain in the same way as a
        // configured chain.
        String amazonRootCa2 = "-----BEGIN CERTIFICATE-----\n"
                + "MIIFQTCCAymgAwIBAgITBmyf0pY1hp8KD+WGePhbJruKNzANBgkqhkiG9w0BAQwF\n"
                + "ADA5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6\n"
                + "b24gUm9vdCBDQSAyMB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFowOTEL\n"
                + "MAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJv\n"
                + "b3QgQ0EgMjCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK2Wny2cSkxK\n"
                + "gXlRmeyKy2tgURO8TW0G/LAIjd0ZEGrHJgw12MBvIITplLGbhQPDW9tK6Mj4kHbZ\n"
                + "W0/jTOgGNk3Mmqw9DJArktQGGWCsN0R5hYGCrVo34A3MnaZMUnbqQ523BNFQ9lXg\n"
                + "1dKmSYXpN+nKfq5clU1Imj+uIFptiJXZNLhSGkOQsL9sBbm2eLfq0OQ6PBJTYv9K\n"
                + "8nu+NQWpEjTj82R0Yiw9AElaKP4yRLuH3WUnAnE72kr3H9rN9yFVkE8P7K6C4Z9r\n"
                + "2UXTu/Bfh+08LDmG2j/e7HJV63mjrdvdfLC6HM783k81ds8P+HgfajZRRidhW+me\n"
                + "z/CiVX18JYpvL7TFz4QuK/0NURBs+18bvBt+xa47mAExkv8LV/SasrlX6avvDXbR\n"
                + "8O70zoan4G7ptGmh32n2M8ZpLpcTnqWHsFcQgTfJU7O7f/aS0ZzQGPSSbtqDT6Zj\n"
                + "mUyl+17vIWR6IF9sZIUVyzfpYgwLKhbcAS4y2j5L9Z469hdAlO+ekQiG+r5jqFoz\n"
                + "7Mt0Q5X5bGlSNscpb/xVA1wf+5+9R+vnSUeVC06JIglJ4PVhHvG/LopyboBZ/1c6\n"
                + "+XUyo05f7O0oYtlNc/LMgRdg7c3r3NunysV+Ar3yVAhU/bQtCSwXVEqY0VThUWcI\n"
                + "0u1ufm8/0i2BWSlmy5A5lREedCf+3euvAgMBAAGjQjBAMA8GA1UdEwEB/wQFMAMB\n"
                + "Af8wDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBSwDPBMMPQFWAJI/TPlUq9LhONm\n"
                + "UjANBgkqhkiG9w0BAQwFAAOCAgEAqqiAjw54o+Ci1M3m9Zh6O+oAA7CXDpO8Wqj2\n"
                + "LIxyh6mx/H9z/WNxeKWHWc8w4Q0QshNabYL1auaAn6AFC2jkR2vHat+2/XcycuUY\n"
                + "+gn0oJMsXdKMdYV2ZZAMA3m3MSNjrXiDCYZohMr/+c8mmpJ5581LxedhpxfL86kS\n"
                + "k5Nrp+gvU5LEYFiwzAJRGFuFjWJZY7attN6a+yb3ACfAXVU3dJnJUH/jWS5E4ywl\n"
                + "7uxMMne0nxrpS10gxdr9HIcWxkPo1LsmmkVwXqkLN1PiRnsn/eBG8om3zEK2yygm\n"
                + "btmlyTrIQRNg91CMFa6ybRoVGld45pIq2WWQgj9sAq+uEjonljYE1x2igGOpm/Hl\n"
                + "urR8FLBOybEfdF849lHqm/osohHUqS0nGkWxr7JOcQ3AWEbWaQbLU8uz/mtBzUF+\n"
                + "fUwPfHJ5elnNXkoOrJupmHN5fLT0zLm4BwyydFy4x2+IoZCn9Kr5v2c69BoVYh63\n"
                + "n749sSmvZ6ES8lgQGVMDMBu4Gon2nL2XA46jCfMdiyHxtN/kHNGfZQIG6lzWE7OE\n"
                + "76KlXIx3KadowGuuQNKotOrN8I1LOJwZmhsoVLiJkO/KdYE+HvJkJMcYr07/R54H\n"
                + "9jVlpNMKVv/1F2Rs76giJUmTtt8AF9pYfl3uxRuw0dFfIRDH+fO6AgonB8Xx1sfT\n"
                + "4PsJYGw=\n"
                + "-----END CERTIFICATE-----\n";

        String amazonRootCa3 = "-----BEGIN CERTIFICATE-----\n"
                + "MIIBtjCCAVugAwIBAgITBmyf1XSXNmY/Owua2eiedgPySjAKBggqhkjOPQQDAjA5\n"
                + "MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6b24g\n"
                + "Um9vdCBDQSAzMB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFowOTELMAkG\n"
                + "A1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJvb3Qg\n"
                + "Q0EgMzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCmXp8ZBf8ANm+gBG1bG8lKl\n"
                + "ui2yEujSLtf6ycXYqm0fc4E7O5hrOXwzpcVOho6AF2hiRVd9RFgdszflZwjrZt6j\n"
                + "QjBAMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBSr\n"
                + "ttvXBp43rDCGB5Fwx5zEGbF4wDAKBggqhkjOPQQDAgNJADBGAiEA4IWSoxe3jfkr\n"
                + "BqWTrBqYaGFy+uGh0PsceGCmQ5nFuMQCIQCcAu/xlJyzlvnrxir4tiz+OpAUFteM\n"
                + "YyRIHN8wfdVoOw==\n"
                + "-----END CERTIFICATE-----\n";

        String amazonRootCa4 = "-----BEGIN CERTIFICATE-----\n"
                + "MIIB8jCCAXigAwIBAgITBmyf18G7EEwpQ+Vxe3ssyBrBDjAKBggqhkjOPQQDAzA5\n"
                + "MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6b24g\n"
                + "Um9vdCBDQSA0MB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFowOTELMAkG\n"
                + "A1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJvb3Qg\n"
                + "Q0EgNDB2MBAGByqGSM49AgEGBSuBBAAiA2IABNKrijdPo1MN/sGKe0uoe0ZLY7Bi\n"
                + "9i0b2whxIdIA6GO9mif78DluXeo9pcmBqqNbIJhFXRbb/egQbeOc4OO9X4Ri83Bk\n"
                + "M6DLJC9wuoihKqB1+IGuYgbEgds5bimwHvouXKNCMEAwDwYDVR0TAQH/BAUwAwEB\n"
                + "/zAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0OBBYEFNPsxzplbszh2naaVvuc84ZtV+WB\n"
                + "MAoGCCqGSM49BAMDA2gAMGUCMDqLIfG9fhGt0O9Yli/W651+kI0rz2ZVwyzjKKlw\n"
                + "CkcO8DdZEv8tmZQoTipPNU0zWgIxAOp1AE47xDqUEpHJWEadIRNyp4iciuRMStuW\n"
                + "1KyLa2tJElMzrdfkviT8tQp21KW8EA==\n"
                + "-----END CERTIFICATE-----\n";

        // Each call loads, updates and rewrites the whole keystore file. A chain of n certificates
        // is stored under the alias followed by 0 to n-1, such as xstudio_db_cert0. Empty or short
        // settings are ignored by importCertificateChain.
        importCertificateChain(AppContext.tempDirectory, "xkspwd", "xstudio_db_cert", AppContext.applicationPropsAlt.getCertificate());
        importCertificateChain(AppContext.tempDirectory, "xkspwd", "xstudio_smtp_cert", AppContext.applicationPropsAlt.getSmtpCertificate());
        importCertificateChain(AppContext.tempDirectory, "xkspwd", "xstudio_ldap_cert", AppContext.applicationPropsAlt.getLdapCertificate());

        // static AWS certificates
        importCertificateChain(AppContext.tempDirectory, "xkspwd", "amazon-root-ca1", amazonRootCa1);
        importCertificateChain(AppContext.tempDirectory, "xkspwd", "amazon-root-ca2", amazonRootCa2);
        importCertificateChain(AppContext.tempDirectory, "xkspwd", "amazon-root-ca3", amazonRootCa3);
        importCertificateChain(AppContext.tempDirectory, "xkspwd", "amazon-root-ca4", amazonRootCa4);

        // dynamic certificates (connectors)
        for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
            // The connector index becomes part of the alias, so the first certificate of connector
            // 2 is stored as xstudio_req_cert_20.
            importCertificateChain(AppContext.tempDirectory, "xkspwd", "xstudio_req_cert_" + i, AppContext.requirementPropsAlt.getCertificate(i));
        }

        for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
            importCertificateChain(AppContext.tempDirectory, "xkspwd", "xstudio_bug_cert_" + i, AppContext.bugTrackingPropsAlt.getCertificate(i));
        }

        // Logs of certificates
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // The file is read back only to trace its aliases; every exception in this block is
            // swallowed.
            try (FileInputStream in = new FileInputStream(AppContext.tempDirectory)) {
                ks.load(in, "xkspwd".toCharArray());
            }
            StringBuffer sb = new StringBuffer();
            // Alias names are printed in the keystore's enumeration order.
            for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                sb.append("[" + e.nextElement() + "] ");
            }
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "------------------------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Imported certificates: " + sb);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "------------------------------------------------------------------------------");
        } catch (java.security.cert.CertificateException ce) {

        } catch (Exception e) {
        }

        // Configuring trust managers
        X509TrustManager trustManager = getX509TrustManager(AppContext.tempDirectory, "xkspwd");
        TrustManager[] trustManagers = new TrustManager[]{trustManager};
        SSLContext sc;
        try {
            // Any failure here leaves AppContext.sslFactory unchanged.
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, null);
            AppContext.sslFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        // Also use this keystore as the process-wide default trust store for outbound HTTPS connections.
        System.setProperty("javax.net.ssl.trustStore", AppContext.tempDirectory.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "xkspwd");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[ssl trust     ]  ", "installed the Acme keystore (" + AppContext.tempDirectory.getAbsolutePath() + ") as the process-wide default javax.net.ssl trust store for every outbound HTTPS call - it contains both the JDK's public CA certificates and Acme's own pinned DB/SMTP/LDAP/requirement/bugtracking/AWS certificates (see createKeyStore())");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- Trust Managers#: " + trustManagers.length);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- SSL Factory    : " + AppContext.sslFactory);
    }

    /**
     * Splits a PEM text into certificates and writes them under alias0, alias1 and so on into the
     * keystore file, replacing any entry with the same alias. Text that is null, or 50 characters
     * or shorter after trimming, is ignored.
     */
    public static void importCertificateChain(File keystoreFile, String ksPassword, String alias, String chainPem) {

        if (chainPem != null && chainPem.trim().length() > 50) {
            // The trace shows only a short slice near the end of the text.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "trying to import [" + alias + "] with " + CTextUtils.middle(chainPem, chainPem.trim().length() - 50, 23) + " (last bytes)");
            String cert = chainPem.trim();

            Vector certs = new Vector();
            // indexOf > 1 requires BEGIN CERTIFICATE to come after the leading dashes, which a
            // normal PEM has at index 5. Text without it leaves certs empty, and the keystore is
            // rewritten unchanged.
            if (cert.indexOf("BEGIN CERTIFICATE") > 1) {
                // Splitting on END CERTIFICATE gives one piece per certificate plus a trailing
                // "-----" piece, hence length - 1. Each piece is cut from its -----BEGIN
                // CERTIFICATE and completed with the END line. From the second certificate on, a
                // piece starts with the previous certificate's closing dashes, which the substring
                // drops.
                String[] certAndTail = cert.split("END CERTIFICATE");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "nb certificates in the chain: " + (certAndTail.length - 1));
                for (int i = 0; i < certAndTail.length - 1; i++) {
                    String certAndText = certAndTail[i];
                    certs.add(certAndText.substring(certAndText.indexOf("-----BEGIN CERTIFICATE"), certAndText.length()) + "END CERTIFICATE-----");
                }
            }

            int k = 0;
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                try (FileInputStream stream = new FileInputStream(keystoreFile)) {
                    ks.load(stream, ksPassword.toCharArray());
                }

                for (Iterator c = certs.iterator(); c.hasNext();) {
                    cert = (String) c.next();
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "trying to import [" + alias + k + "] with " + CTextUtils.middle(cert, cert.length() - 50, 23) + " (last bytes)");

                    // An existing alias is deleted and imported again, so running the import again
                    // refreshes entries. A certificate that fails to parse is traced, and k still
                    // advances, so later certificates keep their numbers.
                    if (!ks.containsAlias(alias + k)) {
                        try {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- alias [" + alias + k + "] (does NOT already exists)");

                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- importing alias [" + alias + k + "] certificate...");

                            Certificate certificate = CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(cert.getBytes()));

                            ks.setCertificateEntry(alias + k, certificate);
                        } catch (Exception e) {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "- Error: Couldn't import alias [" + alias + k + "] certificate! " + e);
                        }
                    } else {
                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "- alias [" + alias + k + "] already exists! replacing it...");

                        try {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- deleting alias [" + alias + k + "] ...");
                            // Deleting first also clears a key entry under that alias, which
                            // setCertificateEntry alone would refuse to overwrite.
                            ks.deleteEntry(alias + k);

                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- importing alias [" + alias + k + "] certificate...");

                            Certificate certificate = CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(cert.getBytes()));

                            ks.setCertificateEntry(alias + k, certificate);
                        } catch (Exception e) {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- Error: Couldn't replace alias [" + alias + k + "] certificate!");
                        }
                    }
                    k++;
                }
                // All certificates are written back in one store call after the loop. If loading
                // the keystore fails, nothing is written.
                try (OutputStream out = new FileOutputStream(keystoreFile)) {
                    ks.store(out, ksPassword.toCharArray());
                }
            } catch (Exception e) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Couldn't import alias [" + alias + k + "] certificate: " + e);
            }
        }
    }

    /**
     * Loads the keystore with ksPassword, initializes a TrustManagerFactory of the platform's
     * default algorithm with it, and returns the first X509TrustManager. Returns null for a null
     * file, for a load or init failure, or when the factory offers no X509 manager.
     */
    public static X509TrustManager getX509TrustManager(File keystoreFile, String ksPassword) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting X.509 Trust Manager from keystore...");
        if (keystoreFile == null) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "null keystore file!");
            return null;
        }
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream stream = new FileInputStream(keystoreFile)) {
                ks.load(stream, ksPassword.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            TrustManager tms[] = tmf.getTrustManagers();

            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) {
                    return (X509TrustManager) tms[i];
                }
            }

            return null;
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't get X.509 Trust Manager from keystore: " + e);
            return null;
        }
    }

    // defect
    public static Hashtable parseBugsHashtable(int j, String xml, HttpSession session) {
        // Parses <hashtable> XML in which each child is an item with an id and its defect nodes,
        // and returns item id → Vector of CDefectDescriptor. Connector types 1 and 2 read the
        // defect fields from the attributes. The external types listed fetch each defect by id
        // through an issue report engine. Other connector types leave each item's Vector empty.
        Hashtable hashtable = new Hashtable();
        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        Node hashtableNode = CXmlDocumentFactory.getNode(doc, "hashtable");
        NodeList nodes = hashtableNode.getChildNodes();
        if (nodes == null || nodes.getLength() == 0) {
            // nothing to parse
            return hashtable;
        }
        AbstractIssueReport issueTracker = null;
        // For the external types, the engine is taken from the session attribute for connector j
        // when present, otherwise from ServiceLocator; this happens once, before the loop.
        switch (AppContext.bugTrackingConnectorTypes[j]) {
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (session != null) {
                    // The attribute name ends with the connector index, so each connector keeps
                    // its own engine in the session.
                    issueTracker = (AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + j);
                }
                if (issueTracker == null) {
                    issueTracker = ServiceLocator.getIssueReport(j);
                }
                break;
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node defectLevelNode = nodes.item(i);
            // Each item node needs an integer id attribute; its child nodes are its defects.
            int itemId = Integer.parseInt(defectLevelNode.getAttributes().getNamedItem("id").getNodeValue());

            Vector v = new Vector();
            NodeList historyNodes = defectLevelNode.getChildNodes();
            if (historyNodes == null) { // empty Vector
                hashtable.put(itemId, v);
            } else {
                for (int k = 0; k < historyNodes.getLength(); k++) {
                    NamedNodeMap attributes = historyNodes.item(k).getAttributes();

                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "- issue #" + (k + 1) + "/" + historyNodes.getLength() + "\n");
                    switch (AppContext.bugTrackingConnectorTypes[j]) {
                        // <object id="4" name="Update" status="1" severity="2" priority="0"/>
                        case 1:
                        case 2:
                            int defectId = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
                            String itemName = attributes.getNamedItem("name").getNodeValue();
                            short status = Short.parseShort(attributes.getNamedItem("status").getNodeValue());
                            short severity = Short.parseShort(attributes.getNamedItem("severity").getNodeValue());
                            short priority = Short.parseShort(attributes.getNamedItem("priority").getNodeValue());
                            // The last three arguments are fixed: -1 and two empty strings.
                            v.add(new CDefectDescriptor(defectId, itemName, status, severity, priority, -1, "", ""));
                            break;

                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            int issueId = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
                            // Defects the engine doesn't return are traced and left out, so the
                            // Vector can be shorter than the number of child nodes.
                            CDefectDescriptor dbugReqDescriptor = issueTracker.getDefectDescriptor(session, j, issueId);
                            if (dbugReqDescriptor != null) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "issue " + issueId + " found :)");
                                v.add(dbugReqDescriptor);
                            } else {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "issue " + issueId + " NOT found ! maybe this issue is not visible but the current user...");
                            }
                            break;
                    }
                }
                hashtable.put(itemId, v);
            }
        }
        return hashtable;
    }

    /**
     * Collects defect ids from the <list> XML, fetches their descriptors through
     * SpecificationTreeBuilder.defectsFromJson, and gives each descriptor a URL built from the
     * connector's urlPattern. Connector types not listed in the first switch contribute no ids,
     * and types missing from the URL switch get an empty URL.
     */
    public static Vector convertBugListToDescriptors(int j, String xml, String rootname, HttpSession session, boolean includeRequirementLink) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "converting list of bugs in descriptors...");

        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        Node listNode = CXmlDocumentFactory.getNode(doc, "list");
        NodeList nodes = listNode.getChildNodes();
        if (nodes == null || nodes.getLength() == 0) {
            // nothing to convert
            return new Vector();
        }
        Vector defectIdVector = new Vector();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            NamedNodeMap map = node.getAttributes();
            switch (AppContext.bugTrackingConnectorTypes[j]) {
                case 1:
                case 2:
                    // <object id="4" name="Update" status="1" severity="2" priority="0"/>
                    defectIdVector.add(Integer.parseInt(map.getNamedItem("id").getNodeValue()));
                    break;

                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    defectIdVector.add(Integer.parseInt(map.getNamedItem("id").getNodeValue()));
                    break;
            }
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "defectIdVector = " + defectIdVector);

        HashMap hashMapDefects = SpecificationTreeBuilder.defectsFromJson(session, j, rootname, defectIdVector, true);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "hashMapDefects = " + hashMapDefects);

        Vector defects = new Vector();
        Set set = hashMapDefects.entrySet();
        for (Iterator f = set.iterator(); f.hasNext();) {
            Map.Entry map = (Map.Entry) f.next();
            CDefectDescriptor defectDescriptor = (CDefectDescriptor) map.getValue();
            String defectUrl = "";
            switch (AppContext.bugTrackingConnectorTypes[j]) {
                case 5:
                case 8:
                case 12:
                case 13:
                case 14:
                    // The pattern's bug_id placeholder gets the numeric descriptor id; for
                    // example, the pattern "view/bug_id" with id 42 gives "view/42".
                    defectUrl = AppContext.bugTrackingPropsAlt.urlPattern[j].replaceAll("bug_id", defectDescriptor.id + "");
                    break;
                case 7:
                    // Type 7 fills project_id with the project key and bug_id with the external id
                    // instead of the descriptor id.
                    defectUrl = AppContext.bugTrackingPropsAlt.urlPattern[j].replace("project_id", defectDescriptor.projectKey).replaceAll("bug_id", defectDescriptor.externalId + "");
                    break;
                case 10:
                case 15:
                    // These types put the URL-escaped key in place of bug_id.
                    defectUrl = AppContext.bugTrackingPropsAlt.urlPattern[j].replaceAll("bug_id", CTextUtils.escapeURLString(defectDescriptor.key));
                    break;
                case 16:
                    defectUrl = AppContext.bugTrackingPropsAlt.urlPattern[j].replace("project_id", defectDescriptor.projectName).replaceAll("bug_id", CTextUtils.escapeURLString(defectDescriptor.key));
                    break;
            }

            // The URL is written into the descriptor object itself before it is added.
            defectDescriptor.url = defectUrl;
            defects.add(defectDescriptor);
        }

        return defects;
    }

    /**
     * JSON counterpart of parseBugsHashtable for input shaped
     * {"hashtable":{"key":[{"id":…,"value":[…]}]}}. key and value may each be a single object,
     * which jsonConvertToArrayIfNeeded handles. External connector types get descriptors holding
     * only the id, with -1 for status, severity and priority, and no remote lookup. Any exception
     * ends parsing and returns what was built so far.
     */
    public static Hashtable parseJsonBugsHashtable(int j, String json) {
        Hashtable hashtable = new Hashtable();

        try {
			JSONObject jsonObject = new JSONObject(json);
			Object linkedTreeMap = jsonObject.get("hashtable");

			// A missing hashtable key throws and lands in the catch below; a value that is not an
			// object returns the empty table here.
			if (!(linkedTreeMap instanceof JSONObject)) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "'hashtable' does not exist");
				return hashtable;
			}
			JSONObject jsonBugs = (JSONObject)linkedTreeMap;
			Object jsonObjectBug = jsonBugs.get("key");

			JSONArray jsonArrayBugs = CConversionUtils.jsonConvertToArrayIfNeeded(jsonObjectBug);

			if (jsonArrayBugs == null) {
				return hashtable;
			}
			for (int i=0; i<jsonArrayBugs.length(); i++) {
				JSONObject objBugs = jsonArrayBugs.getJSONObject(i);
				int itemId = objBugs.getInt("id");

				Vector v = new Vector();
				Object jsonObjectBugList = objBugs.get("value");
				JSONArray liBugs = CConversionUtils.jsonConvertToArrayIfNeeded(jsonObjectBugList);
				
				if (liBugs == null) { // empty Vector
					hashtable.put(itemId, v);
				} else {
					for (int k = 0; k < liBugs.length(); k++) {
						JSONObject attributes = liBugs.getJSONObject(k);

						switch (AppContext.bugTrackingConnectorTypes[j]) {
							case 1:
							case 2:
								int id = attributes.getInt("id");
								String name = attributes.getString("name");
								// Values are read as int and cast to short, so values above 32767
								// wrap around.
								short status = (short) attributes.getInt("status");
								short severity = (short) attributes.getInt("severity");
								short priority = (short) attributes.getInt("priority");
								v.add(new CDefectDescriptor(id, name, status, severity, priority));
								break;

							case 5:
							case 7:
							case 8:
							case 10:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
								id = attributes.getInt("id");
								CDefectDescriptor d = new CDefectDescriptor(id, "", (short)-1, (short)-1, (short)-1);

								if (d != null) {
									v.add(d);
								}
								break;
						}
					}
					hashtable.put(itemId, v);
				}
			}
		} catch (org.json.JSONException e) {
        } catch (Exception ee) {
        }
        return hashtable;
    }

    //Requirement
    public static Vector convertRequirementListToDescriptors(int j, String xml, String rootname, HttpSession session) {
        // Requirement counterpart of convertBugListToDescriptors. Ids are collected for connector
        // types 1, 2, 8, 10, 13 and 16, and descriptors come from
        // SpecificationTreeBuilder.requirementsFromJson. The URL is set for types 8, 10, 13 and
        // 16; others get "".
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "converting list of requirements in descriptors...");

        Document doc = CXmlDocumentFactory.createXMLDoc(xml);
        Node listNode = CXmlDocumentFactory.getNode(doc, "list");
        NodeList nodes = listNode.getChildNodes();
        if (nodes == null || nodes.getLength() == 0) {
            // no requirements in the repository
            return new Vector();
        }
        Vector requirementIdVector = new Vector();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            NamedNodeMap map = node.getAttributes();
            switch (AppContext.requirementConnectorTypes[j]) {
                case 1:
                case 2:
                    requirementIdVector.add(Integer.parseInt(map.getNamedItem("id").getNodeValue()));
                    break;

                case 8:
                case 10:
                case 13:
                case 16:
                    requirementIdVector.add(Integer.parseInt(map.getNamedItem("id").getNodeValue()));
                    break;
            }
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "requirementIdVector = " + requirementIdVector);

        HashMap hashMapRequirements = SpecificationTreeBuilder.requirementsFromJson(session, j, rootname, requirementIdVector, true);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "hashMapRequirements = " + hashMapRequirements);

        Vector requirements = new Vector();
        Set set = hashMapRequirements.entrySet();
        for (Iterator f = set.iterator(); f.hasNext();) {
            Map.Entry map = (Map.Entry) f.next();
            CRequirementDescriptor requirementDescriptor = (CRequirementDescriptor) map.getValue();
            String requirementUrl = "";
            switch (AppContext.requirementConnectorTypes[j]) {
                case 8:
                case 13:
                    // requirement_id is replaced by the numeric id for these types.
                    requirementUrl = AppContext.requirementPropsAlt.urlPattern[j].replaceAll("requirement_id", "" + requirementDescriptor.id);
                    break;

                case 10:
                    requirementUrl = AppContext.requirementPropsAlt.urlPattern[j].replaceAll("requirement_id", CTextUtils.escapeURLString(requirementDescriptor.key));
                    break;

                case 16:
                    // Type 16 uses plain replace for both placeholders, so the project name and
                    // the escaped key are inserted literally.
                    requirementUrl = AppContext.requirementPropsAlt.urlPattern[j].replace("project_id", requirementDescriptor.projectName).replace("requirement_id", CTextUtils.escapeURLString(requirementDescriptor.key));
                    break;
            }
            requirementDescriptor.url = requirementUrl;
            requirements.add(requirementDescriptor);
        }

        return requirements;
    }

    /**
     * Computes the coverage statistics of the object for each requirement connector.
     */
    public static Hashtable[] computeRequirementCoverageStats(String objectId, HashMap executionStatuses, String rootName) {
        // Wraps objectId in a one-element list and, for each requirement connector i, reads the
        // requirements linked to it and their coverage descriptors. executionStatuses must use the
        // id_position keys that collectStatusMap builds with idIsKeyOn. The result has one table
        // per connector, each mapping requirement id to CCoverageStats.
        Vector objectIds = new Vector();
        objectIds.add(objectId);
        Vector[] pairs = new Vector[AppContext.requirementPropsAlt.nbConnectors];
        HashMap[] descriptors = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
        for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
            // getRequirementsBySutIds returns XML whose object elements carry the requirement ids;
            // collectIdIntegers turns those ids into Integers for the coverage lookup.
            pairs[i] = collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine()
                    .getRequirementsBySutIds(i, objectIds, rootName)), "//object"));
            descriptors[i] = ServiceLocator.getSelectEngine().getRequirementCoverage(i, pairs[i], rootName);
        }
        // mergeWorstStatusPerId turns the string-keyed run statuses into the Integer→Short form
        // that computeCoverageStats looks up.
        return computeCoverageStats(pairs, descriptors, mergeWorstStatusPerId(executionStatuses));
    }

    /**
     * Formats a number of days as years and days.
     */
    public static String formatDayCount(long days, CLocalization localization) {
        // Zero days gives the localized "today" term. Other values are split into whole 365-day
        // years and the remaining days. Example: 400 gives 1 followed by label.y, a space, then 35
        // followed by label.d; 365 gives only the years part. Negative input matches neither
        // branch and returns an empty string.
        if (days == 0L) {
            return localization.getTerm("label.calendar.Today");
        }
        StringBuffer buffer = new StringBuffer();
        if (days / 365L > 0L) {
            buffer.append(days / 365L + localization.getTerm("label.y"));
            days %= 365L;
        }
        if (days > 0L) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append(days + localization.getTerm("label.d"));
        }
        return buffer.toString();
    }

    /**
     * Chooses the chart scale from the length of the period.
     */
    public static short getChartScale(Calendar start, Calendar end) {
        // Picks the smallest scale that keeps the span under 60 buckets. Under 60 days gives -1
        // (daily), under 420 days 0 (weekly), under 1800 days 1 (monthly), under 5400 days 2
        // (quarterly), and anything longer 3. Example: a 100-day span gives 0. An end before the
        // start gives a negative duration and -1.
        long duration = end.getTimeInMillis() - start.getTimeInMillis();
        long pointCount = 60L;
        // 60 × 24 × 60 × 60 × 1000 is 5,184,000,000 ms, which fits only because every factor is a
        // long.
        if (duration < pointCount * 24L * 60L * 60L * 1000L) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "Chart scale: daily");
            return -1;
        }
        if (duration < pointCount * 7L * 24L * 60L * 60L * 1000L) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "Chart scale: weekly");
            return 0;
        }
        if (duration < pointCount * 30L * 24L * 60L * 60L * 1000L) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "Chart scale: monthly");
            return 1;
        }
        if (duration < pointCount * 90L * 24L * 60L * 60L * 1000L) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "Chart scale: quarterly");
            return 2;
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "Chart scale: quarterly");
        return 3;
    }
}
