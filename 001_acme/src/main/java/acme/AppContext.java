/*
 * Holds the program's shared state as public static fields, which other classes read and write
 * directly: settings, caches, lookup tables, configuration property objects, factories and fonts.
 * Field initializers run at class load, and the static block at the end then fills the
 * localization, the root directory, the start time, several vectors, two bracketed labels and
 * three tree maps. A ThreadLocal keeps a separate integer index for each thread, with methods to
 * set, read and clear it. A few static helpers turn the log level name or the loaded tables into
 * answers, and treat a null table or filter as accepting or as read-only.
 */
package acme;

import com.zenrano.xcommon.CConnectionFactory;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CMailFactory;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.conf_properties.CApplicationConfProperties;
import com.zenrano.xcommon.conf_properties.CBugTrackingConfProperties;
import com.zenrano.xcommon.conf_properties.CPluginConfProperties;
import com.zenrano.xcommon.conf_properties.CRequirementConfProperties;
import com.zenrano.xcommon.conf_properties.CSsoConfProperties;
import com.zenrano.xcommon.conf_properties.CUserPreferencesConfProperties;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.network.CLocalFileFactory;
import com.zenrano.xcommon.utils.network.CSmbFactory;
import com.zenrano.xtrigger.CTrigger;

import java.awt.Font;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

public class AppContext implements ReportExportable {
    /**
     * Uses the same scale that setLogLevel writes: 1 Severe, 2 Warning, 3 Info, 4 Fine, so the
     * default of 3 is the Info level.
     */
    public static short logLevel = 3;
    public static File rootDirectory;
    public static String baseName;
    public static CTrigger trigger;
    public static File configFile;
    public static float highScale = 0.8F;
    public static float lowScale = 0.75F;
    public static boolean enabled = true;
    public static String prefix = "";
    public static short shortSettingJ = 2;
    public static short shortSettingK = 2;
    public static short shortSettingL = 2;
    public static short shortSettingM = 2;
    public static short shortSettingN = 2;
    public static short shortSettingO = 2;
    public static short shortSettingP = 2;
    public static short shortSettingQ = 2;
    public static short shortSettingR = 2;
    public static short shortSettingS = 2;
    public static short shortSettingT = 2;
    public static short shortSettingU = 2;
    public static short shortSettingV = 2;
    /**
     * These interface names are fixed English literals and do not come from the localization
     * object built in the static block.
     */
    public static String stepByStepInterfaceLabel = "Step-by-step sequential interface";
    public static String simpleInterfaceLabel = "Simple sequential interface";
    public static String tabularTestcaseInterfaceLabel = "Tabular interface (results set at testcase level)";
    public static String tabularStepInterfaceLabel = "Tabular interface (results set at step level)";
    public static String treeInterfaceLabel = "Tree interface (results set at step level)";
    public static int intSettingB = 0;
    public static int intSettingC = 0;
    public static int intSettingD = 0;
    public static int intSettingE = 0;
    public static int intSettingF = 0;
    public static int intSettingG = 0;
    public static int intSettingH = 0;
    public static int intSettingI = 0;
    public static int assetRecycleBinFolderId = 0;
    public static int agentRecycleBinFolderId = 0;
    public static int intSettingL = 0;
    public static int sqlReportRecycleBinFolderId = 0;
    public static int intSettingN = 0;
    public static int intSettingO = 0;
    public static short shortSettingPa = 0;
    public static short shortSettingQa = 0;
    public static short shortSettingRa = 0;
    public static short shortSettingSa = 0;
    public static short shortSettingTa = 0;
    public static short shortSettingUa = 0;
    public static short shortSettingVa = 0;
    public static short shortSettingWa = 0;
    public static short shortSettingXa = 0;
    public static short shortSettingYa = 0;
    /**
     * These caches are plain HashMaps shared by every thread, so code on different threads must
     * coordinate its own access, unlike the concurrent maps declared further down.
     */
    public static HashMap cacheZ = new HashMap();
    public static HashMap cacheAa = new HashMap();
    public static HashMap cacheAb = new HashMap();
    public static HashMap cacheAc = new HashMap();
    public static HashMap cacheAd = new HashMap();
    public static HashMap cacheAe = new HashMap();
    public static HashMap cacheAf = new HashMap();
    public static HashMap cacheAg = new HashMap();
    public static HashMap cacheAh = new HashMap();
    public static HashMap cacheAi = new HashMap();
    /**
     * The LinkedBlockingQueue is created without a capacity, so tasks wait in an unbounded queue.
     * The field is final, so the pool itself can never be replaced.
     */
    public static final ExecutorService workerPool = new BoundedThreadPool(10, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    /**
     * These three maps are final ConcurrentHashMaps, which accept concurrent reads and writes
     * without outside locking but reject null keys and null values.
     */
    public static final ConcurrentMap sessionMap = new ConcurrentHashMap();
    public static final Map registry = new ConcurrentHashMap();
    public static final ConcurrentMap listenerMap = new ConcurrentHashMap();
    /**
     * These start as null, and readers must check for null before using them.
     */
    public static File tempDirectory = null;
    public static SSLSocketFactory sslFactory = null;
    public static Vector pendingList = null;
    public static Calendar startCalendar;
    public static Calendar endCalendar;
    public static boolean flagAs = false;
    public static boolean flagAt = false;
    public static boolean flagAu = false;
    public static boolean flagAv = false;
    public static boolean flagAw = false;
    /**
     * Each Hashtable method is synchronized on its own. A Hashtable also throws
     * NullPointerException if given a null key or a null value.
     */
    public static Hashtable tableAx = new Hashtable();
    public static Hashtable tableAy = new Hashtable();
    public static Hashtable tableAz = new Hashtable();
    public static Hashtable tableAa = new Hashtable();
    public static Hashtable tableAb = new Hashtable();
    public static Vector itemListAc;
    public static Vector itemListAd;
    public static String newLabelAe;
    public static Vector itemListAf;
    public static Vector itemListAg;
    public static String newLabelAh;
    public static String vendorName = "Examplesoft";
    public static String copyrightNotice = "(c) copyright Examplesoft";
    /**
     * getThreadIndex unboxes whatever this holder supplies, so a thread that never called
     * setThreadIndex depends on the holder's initial value being a non-null Integer.
     */
    private static final ThreadLocal threadIndex = new ThreadIndexHolder();
    public static String latestVersion = "LATEST";
    public static short attachmentStorage = 1;
    public static String webBaseUrl = null;
    public static CConnectionFactory connectionFactory;
    public static CApplicationConfProperties applicationProps;
    public static CApplicationConfProperties applicationPropsAlt;
    public static CBugTrackingConfProperties bugTrackingProps;
    public static CBugTrackingConfProperties bugTrackingPropsAlt;
    public static CRequirementConfProperties requirementProps;
    public static CRequirementConfProperties requirementPropsAlt;
    public static CSsoConfProperties ssoProps;
    public static CSsoConfProperties ssoPropsAlt;
    public static CUserPreferencesConfProperties userPreferencesProps;
    public static short shortSettingAx = 0;
    public static short shortSettingAy = 0;
    public static CPluginConfProperties pluginProps;
    public static CLocalization localization;
    public static CMailFactory mailFactory;
    public static CSmbFactory smbFactory;
    public static CLocalFileFactory localFileFactory;
    public static CLocalFileFactory localFileFactoryAlt;
    public static long startTimeMillis;
    public static long elapsedMillis;
    public static short databaseType;
    public static boolean bugTrackingEnabled = true;
    public static short[] bugTrackingConnectorTypes;
    public static boolean connectorsLoaded = true;
    public static short[] requirementConnectorTypes;
    public static boolean flagBm = true;
    public static float zoomFactor = 1.0F;
    public static HashMap cacheBo = new HashMap();
    public static String agentId;
    public static String textBq;
    public static String textBr;
    public static String loginUsername;
    public static String loginPassword;
    public static String textBu;
    public static String textBv;
    public static Vector tagList;
    public static CodeFilter codeFilter;
    public static Vector itemListBy;
    /**
     * These collaborators start as null, so code that uses them must expect null until they are
     * assigned.
     */
    public static FreeConnectionsThread preferenceStore = null;
    public static KeepAliveThread messageQueue = null;
    public static ResultFormatter resultFormatter = null;
    public static TreeMap treeMapBC;
    public static TreeMap treeMapBD;
    public static TreeMap treeMapBE;
    /**
     * Unlike the short settings above, which default to 0 or 2, this one starts at -1.
     */
    public static short shortSettingBf = -1;
    public static Hashtable tableBG;
    /**
     * isReadOnlyMode looks this table up by key, and a null table counts as read-only.
     */
    public static Hashtable enabledPlugins;
    public static Hashtable tableBI;
    public static Hashtable tableBJ;
    public static Hashtable tableBK;
    public static TreeMap treeMapBL;
    public static TreeMap treeMapBM;
    public static Vector itemListBN;
    public static Hashtable tableBO;
    public static Vector statusIds;
    /**
     * Both here and in the user and country tables below, Hashtable rejects null keys and null
     * values, so a missing name must be left out, not stored as null.
     */
    public static Hashtable statusNames;
    public static Hashtable statusAliases;
    public static Hashtable statusColors;
    public static Hashtable tableBT;
    public static Hashtable tableBU;
    public static Hashtable tableBV;
    public static Hashtable tableBW;
    public static Hashtable tableBX;
    public static Hashtable tableBY;
    public static Hashtable tableBZ;
    public static Hashtable tableCa;
    public static Hashtable tableCb;
    public static Hashtable tableCc;
    public static Hashtable tableCd;
    public static Hashtable tableCe;
    public static Hashtable tableCf;
    public static HashMap cacheCg;
    public static HashMap cacheCh;
    public static long elapsedCi;
    public static boolean flagCj;
    public static String versionCodeCk = "179";
    public static String versionCodeCl = "269";
    public static String versionCodeCm = "359";
    public static String agentInfo;
    public static String operatorName;
    public static String operatorEmail;
    public static int agentRefreshPeriod;
    public static String defaultAuthorId;
    public static String triggerName;
    public static String startParameter;
    public static boolean guiMode = false;
    public static boolean almLicensed = false;
    public static Hashtable invalidPlugins;
    public static int enabledUserCount;
    /**
     * The connector index of the integrated defect tracker; a negative value means none is
     * configured.
     */
    public static int integratedConnectorIndex = -1;
    public static short defaultRequirementType;
    public static boolean customRequirementTypes;
    public static Vector requirementTypeIds;
    public static Hashtable requirementTypeNames;
    public static Hashtable requirementTypeTable;
    /**
     * Defaults to true and stays true until some code clears it.
     */
    public static boolean buildTreesInMainThread = true;
    public static short sutSortMode;
    public static short requirementSortMode;
    public static short specificationSortMode;
    public static short testSortMode;
    public static short defectSortMode;
    public static short agentTreeSortMode;
    public static short sutTreeState;
    public static short requirementTreeState;
    public static short specificationTreeState;
    public static Hashtable tagNames;
    public static Hashtable costUnitTerms;
    public static Hashtable customChoice1Ids;
    public static Hashtable customChoice2Ids;
    public static Vector userList;
    public static Hashtable userIdUserNameHashtable;
    public static Hashtable userIdCountryIdHashtable;
    public static Hashtable userIdWeekendDaysHashtable;
    public static Hashtable countryIdNameHashtable;
    public static Hashtable countryNameIdHashtable;
    public static Hashtable titleNameIdHashtable;
    public static Hashtable userPositions;
    public static Hashtable userLocations;
    /**
     * Each font field takes its IConstantsStyle constant at class load. Giving one of these fields
     * a new font changes only that field, not the constant.
     */
    public static Font chartLabelFont = IConstantsStyle.FONT_CHART_LABELS;
    public static Font chartBigLabelFont = IConstantsStyle.FONT_CHART_BIG_LABELS;
    public static Font verySmallPlainFont = IConstantsStyle.FONT_VERY_SMALL_PLAIN;
    public static Font verySmallBoldFont = IConstantsStyle.FONT_VERY_SMALL_BOLD;
    public static Font smallPlainFont = IConstantsStyle.FONT_SMALL_PLAIN;
    public static Font smallItalicFont = IConstantsStyle.FONT_SMALL_ITALIC;
    public static Font smallBoldFont = IConstantsStyle.FONT_SMALL_BOLD;
    public static Font normalPlainFont = IConstantsStyle.FONT_NORMAL_PLAIN;
    public static Font normalItalicFont = IConstantsStyle.FONT_NORMAL_ITALIC;
    public static Font normalBoldFont = IConstantsStyle.FONT_NORMAL_BOLD;
    public static Font normalBoldItalicFont = IConstantsStyle.FONT_NORMAL_BOLDITALIC;
    public static Font biggerPlainFont = IConstantsStyle.FONT_BIGGER_PLAIN;
    public static Font bigBoldFont = IConstantsStyle.FONT_BIG_BOLD;
    public static Font veryBigPlainFont = IConstantsStyle.FONT_VERY_BIG_PLAIN;
    public static Font veryBigBoldFont = IConstantsStyle.FONT_VERY_BIG_BOLD;
    public static Font hugePlainFont = IConstantsStyle.FONT_HUGE_PLAIN;
    public static Font hugeBoldFont = IConstantsStyle.FONT_HUGE_BOLD;
    public static Font adsFont = IConstantsStyle.FONT_ADS;
    public static Font descFont = IConstantsStyle.FONT_DESC;
    public static Font normalCodeFont = IConstantsStyle.FONT_NORMAL_CODE;

    /**
     * Each thread reads its own value. For example, after setThreadIndex(3) on one thread, another
     * thread still sees its own value.
     */
    public static int getThreadIndex() {
        return ((Integer)threadIndex.get()).intValue();
    }

    /**
     * The int is autoboxed to an Integer, which is what getThreadIndex casts back to.
     */
    public static void setThreadIndex(int i) {
        threadIndex.set(i);
    }

    /**
     * Compares the current thread's index with 10: after setThreadIndex(3) this returns true, and
     * after setThreadIndex(10) it returns false.
     */
    public static boolean isNotDefaultThread() {
        return getThreadIndex() != 10;
    }

    /**
     * Removing the value makes the next getThreadIndex on this thread fall back to the holder's
     * initial value. A pooled worker thread keeps its ThreadLocal value from one task to the next,
     * so a task can inherit the last task's index unless that value is cleared.
     */
    public static void clearThreadIndex() {
        threadIndex.remove();
    }

    // Unknown tokens fall back to the "Info" level.
    public static void setLogLevel(String token) {
        // The match is exact and case-sensitive: "Fine" gives 4, while "fine" or "Debug" falls to
        // the default of 3. A null token makes the String switch throw NullPointerException.
        switch (token) {
            case "Severe":
                logLevel = 1;
                break;
            case "Warning":
                logLevel = 2;
                break;
            case "Fine":
                logLevel = 4;
                break;
            case "Info":
            default:
                logLevel = 3;
                break;
        }
    }

    // Without the registered licence the server only reads.
    public static boolean isReadOnlyMode() {
        // Also read-only when the plugin table has not been loaded yet, since then enabledPlugins
        // is null.
        return enabledPlugins == null || enabledPlugins.get("ZENRANO_REG") == null;
    }

    public static boolean acceptsCode(int cd) {
        // With no filter installed, every code is accepted. Otherwise the filter decides.
        return codeFilter == null?true:codeFilter.accepts(cd);
    }

    public static boolean containsTenFlag() {
        // A null tag list counts as a match. Otherwise Vector.contains compares with equals, so
        // only the String "10" matches, not the Integer 10.
        return tagList == null?true:tagList.contains("10");
    }

    static {
        // The localization must exist before the two label lines below, which call getTerm on it.
        // This block comes after every field initializer in the class, so it runs last during
        // class initialization.
        localization = new CLocalization("XSTUDIO", "en", "US");
        rootDirectory = new File("/");
        // Records the time at which the class was initialized, and elapsedMillis starts again from
        // zero.
        startTimeMillis = CCalendarUtils.getCurrentTimeMillis();
        elapsedMillis = 0L;
        itemListAc = new Vector();
        itemListAd = new Vector();
        // Wraps the localized term in brackets: a term of "New" gives "[New]". newLabelAh is built
        // the same way.
        newLabelAe = "[" + localization.getTerm("label.New") + "]";
        itemListAf = new Vector();
        itemListAg = new Vector();
        newLabelAh = "[" + localization.getTerm("label.New") + "]";
        // These TreeMaps use natural ordering, so every key put into one must be Comparable with
        // the other keys, and a null key throws NullPointerException.
        treeMapBC = new TreeMap();
        treeMapBD = new TreeMap();
        treeMapBE = new TreeMap();
    }
}
