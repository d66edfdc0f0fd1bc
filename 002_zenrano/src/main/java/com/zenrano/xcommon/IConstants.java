/*
 * Holds constants that classes pick up by implementing the interface, as CZipWriter does, together
 * with those inherited from IConstantsLogSettings. It covers identity and version strings,
 * configuration file names, and groups of short codes for export formats, import kinds, conflict
 * handling and feature-note categories, plus string names for plugins and launcher jars. Codes are
 * distinct within a group but reused across groups, so FORMAT_XLS and FILE_EXTENSION_XML are both
 * 1, and a value only has meaning next to its group.
 */
package com.zenrano.xcommon;

public interface IConstants extends IConstantsLogSettings {
    public static final String XSTUDIO_INTRO_ID = "15";
    public static final String XSTUDIO_APPLICATION_VERSION = "15sp7 build#48";
    public final static String XSTUDIO_APPLICATION_ID = "15sp7";

    public static final int DATABASE_VERSION = 102;
    /**
     * Bare file names with no directory part; where they are looked up is left to the code that
     * reads them.
     */
    public static final String APPLICATION_CONF_PROPERTIES_FILENAME = "xstudio.conf";
    public static final String CLIENT_APPLICATION_CONF_PROPERTIES_FILENAME = "xstudio_client.conf";
    public static final String BUGTRACKING_CONF_PROPERTIES_FILENAME = "bugtracking.conf";
    public static final String REQUIREMENT_CONF_PROPERTIES_FILENAME = "requirement.conf";
    public static final String SSO_CONF_PROPERTIES_FILENAME = "sso.conf";
    public static final String PLUGIN_CONF_PROPERTIES_FILENAME = "plugin.conf";

    public static final int MODEL_VERSION = 1;
    public static final int FIRST_CONNECTOR_INDEX = 0;
    public static final int ONE_CONNECTOR_LENGTH = 0;

    /**
     * Ends with a slash, so a relative name can be appended directly.
     */
    public static final String NORMAL_WEB_TRACKING_BASEURL = "http://www.vendor.example/update/";
    public static final String DEFAULT_WEB_CLIENT_AGENT = "[Web Client]";

    // ----------------------------------------- Export file types  ---------------------------
    public static final short FILE_EXTENSION_XML = 1;
    /**
     * Together with FILE_EXTENSION_XML above, the export codes run from 1 to 6 without gaps, so a
     * new format needs an unused value.
     */
    public static final short FILE_EXTENSION_PDF = 2;
    public static final short FILE_EXTENSION_ZIPPEDHTML = 3;
    public static final short FILE_EXTENSION_EXCEL = 4;
    public static final short FILE_EXTENSION_WORD = 5;
    public static final short FILE_EXTENSION_CSV = 6;

    /**
     * A fixed run of twenty asterisks, the same whatever the length of the real password.
     */
    public static final String MASKED_PASSWORD = "********************";

    // --------------------- Plugins ---------------
    public static final String PLUGIN_NAME_VOID = "";
    // -----stat
    public static final short FORMAT_XLS = 1;
    /**
     * Here 2 means XML, while among the FILE_EXTENSION codes it means PDF.
     */
    public static final short FORMAT_XML = 2;
    // -----Import -----
    public static final short IMPORT_SUTS = 1;
    /**
     * Import kinds sit in ranges: single item types use 1 to 10, links use 20 to 25, and lone
     * codes use 30, 40 and 50. The numbers in between are unused.
     */
    public static final short IMPORT_REQUIREMENTS = 2;
    public static final short IMPORT_SPECIFICATIONS = 3;
    public static final short IMPORT_TESTS = 4;
    public static final short IMPORT_CAMPAIGNS = 5;
    public static final short IMPORT_BUGS = 6;
    public static final short IMPORT_ASSETS = 7;
    public static final short IMPORT_TERMS = 8;
    public static final short IMPORT_USERS = 9;
    public static final short IMPORT_STEPDEFINITIONS = 10;

    public static final short IMPORT_LINKS_SUTS_REQUIREMENTS = 20;
    public static final short IMPORT_LINKS_REQUIREMENTS_SPECIFICATIONS = 21;
    public static final short IMPORT_LINKS_SPECIFICATIONS_TESTS = 22;
    public static final short IMPORT_LINKS_REQUIREMENTS_TESTS = 23;
    public static final short IMPORT_LINKS_REQUIREMENTS_REQUIREMENTS = 24;
    public static final short IMPORT_LINKS_SPECIFICATIONS_SPECIFICATIONS = 25;

    public static final short IMPORT_QC_EXPORT_FILE = 30;

    public static final short IMPORT_AUTOMATION = 40;

    public static final short IMPORT_AI_TOKENS = 50;

    /**
     * Conflict choices use 1 to 3, a separate code space from the import kinds above.
     */
    public static final short CONFLICT_TYPE_UPDATE = 1;
    public static final short CONFLICT_TYPE_SKIP = 2;
    public static final short CONFLICT_TYPE_RENAME = 3;

    public static final String PLUGIN_NAME_ZENRANO_ALM = "ZENRANO_ALM";
    public static final String PLUGIN_NAME_ZENRANO_REG = "ZENRANO_REG";
    public static final String PLUGIN_NAME_ZENRANO_DOC = "ZENRANO_DOC";
    public static final String PLUGIN_NAME_ZENRANO_SSO = "ZENRANO_SSO";
    public static final String PLUGIN_NAME_NO_AD = "NO_AD";
    public static final String PLUGIN_NAME_SUPPORT_SILVER = "SUPPORT_SILVER";
    public static final String PLUGIN_NAME_SUPPORT_GOLD = "SUPPORT_GOLD";
    public static final String PLUGIN_NAME_SUPPORT_PLATINUM = "SUPPORT_PLATINUM";
    public static final String PLUGIN_NAME_QALMED = "QALMED_LICENSE";

    /**
     * Launcher names are jar file names that include the .jar extension.
     */
    public static final String LAUNCHER_JAR_NAME_MANUAL = "manual.jar";
    public static final String LAUNCHER_JAR_NAME_SIMPLE_MANUAL = "simple_manual.jar";
    public static final String LAUNCHER_JAR_NAME_TABULAR_MANUAL = "tabular_manual.jar";
    public static final String LAUNCHER_JAR_NAME_TABULAR_STEP_MANUAL = "tabular_step_manual.jar";
    public static final String LAUNCHER_JAR_NAME_TREE_STEP_MANUAL = "tree_step_manual.jar";

    /**
     * Domains use 1 to 5 with 100 as the catch-all, leaving 6 to 99 unused; the feature types
     * below follow the same pattern.
     */
    public static final short NEW_FEATURE_DOMAIN_XSTUDIO = 1;
    public static final short NEW_FEATURE_DOMAIN_XSTUDIO_WEB = 2;
    public static final short NEW_FEATURE_DOMAIN_REST_API = 3;
    public static final short NEW_FEATURE_DOMAIN_JIRA_APP = 4;
    public static final short NEW_FEATURE_DOMAIN_COMMON = 5;
    public static final short NEW_FEATURE_DOMAIN_OTHERS = 100;

    public static final short NEW_FEATURE_TYPE_FUNCTIONALITY = 1;
    public static final short NEW_FEATURE_TYPE_BUGFIX = 2;
    public static final short NEW_FEATURE_TYPE_ERGONOMICS = 3;
    public static final short NEW_FEATURE_TYPE_PERFORMANCES = 4;
    public static final short NEW_FEATURE_TYPE_RELIABILITY = 5;
    public static final short NEW_FEATURE_TYPE_OTHERS = 100;

}
