/*
 * Starts an agent process. main_agent reads option/value arguments into static fields, defaults
 * the IPv4 preference, and loads four configuration files plus the attachment, database, mail and
 * keystore settings into AppContext. In GUI mode (GlobalSettings.enabled false) it then calls
 * createAndShowGUI, which applies the look and feel and shows a splash screen; headless mode skips
 * that. Both modes then run checkApplicationSettings, checkRequirementSettings and
 * checkBugTrackingSettings in a chain, and the chain ends by queuing an ApplicationLoader on the
 * event thread. loadApplication authenticates again, resolves or creates the agent id, resets that
 * agent's sessions, loads lookup data and starts the keepalive thread. It then opens the window or
 * starts the headless worker. Fatal outcomes end the process with System.exit(1).
 */
package acme;

import com.zenrano.xcommon.CMailFactory;
import com.zenrano.xcommon.CNetworkInfo;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.conf_properties.CApplicationConfProperties;
import com.zenrano.xcommon.conf_properties.CBugTrackingConfProperties;
import com.zenrano.xcommon.conf_properties.CRequirementConfProperties;
import com.zenrano.xcommon.conf_properties.CSsoConfProperties;
import com.zenrano.xcommon.crypto.CCipherProvider;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xcommon.utils.network.CLocalFileFactory;
import com.zenrano.xcommon.utils.network.CSmbFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Every member is static, so the class is used only through its static methods. The implemented
 * interfaces are where unqualified constants such as COLOR_PANEL_BACKGROUND and FONT_SMALL_PLAIN
 * come from, because no static imports are present.
 */
public abstract class AgentLauncher implements LauncherContract, ShortSamples, IConstants, IConstantsResults, IConstantsStyle, IConstantsThread {

    /**
     * Set only by createAndShowGUI, so it stays null in headless mode. checkApplicationSettings
     * disposes the splash and nulls this field as soon as authentication returns. loadApplication
     * later passes whatever this field then holds to AgentManager.
     */
    public static SplashScreen splashScreen;
    /**
     * Nothing in this class builds this screen: it is set through the public field or the setter.
     * The check methods only read it, refreshing it on a good connection and writing a trace when
     * it is null.
     */
    public static ApplicationSettingsScreen applicationSettingsScreen;

    /**
     * Assigned by loadApplication in GUI mode or by setRootFrame. In headless mode it stays null,
     * so getRootFrame returns null.
     */
    private static JFrame rootFrame;
    /**
     * Holds the frame's glass pane with the wait cursor already set. Swing keeps a glass pane
     * hidden by default, so the cursor shows only while some caller makes the pane returned by
     * getGlassPane visible.
     */
    private static Component glassPane;
    /**
     * Built on the frame's content pane in loadApplication and also published as
     * GlobalSettings.dataService, so both references point to the same object.
     */
    private static AgentManager overlay;

    /**
     * Filled from --login by main_agent. The empty defaults make authenticate fall back to
     * connectDefault, and they make the startup trace print <guest>.
     */
    private static String argUsername = "";
    private static String argPassword = "";

    /**
     * Look and feel given with --overrideLf, or null when none was applied.
     */
    private static String argLookAndFeel = null;

    /**
     * Sets the look and feel, shows the splash screen and checks the application settings.
     */
    protected static void createAndShowGUI() {
        /*
         * Set the look and feel.
         */
        try {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "setting skin...");
            // If setting the look and feel throws, for example because --overrideLf named a class
            // that cannot be loaded, control jumps to the catch. None of the UIManager.put calls
            // below then run, and startup goes on with whatever look and feel was already
            // installed.
            UIManager.setLookAndFeel(argLookAndFeel != null ? argLookAndFeel : UIManager.getSystemLookAndFeelClassName());
            //
            UIManager.put("Panel.background", COLOR_PANEL_BACKGROUND);
            // UIManager.put writes developer-level defaults. These apply to components created
            // after this point, which includes the splash screen built below.
            UIManager.put("ToolBar.background", COLOR_PANEL_BACKGROUND);
            UIManager.put("Button.background", COLOR_PANEL_BACKGROUND);
            UIManager.put("Label.background", COLOR_PANEL_BACKGROUND);
            UIManager.put("Menu.background", COLOR_PANEL_BACKGROUND);
            UIManager.put("SplitPane.background", COLOR_PANEL_BACKGROUND);
            UIManager.put("SplitPaneDivider.draggingColor", COLOR_PANEL_BACKGROUND);
            UIManager.put("OptionPane.background", COLOR_PANEL_BACKGROUND);
            //
            UIManager.put("Table.selectionBackground", COLOR_DARK_ORANGE);
            UIManager.put("Panel.foreground", COLOR_VERY_DARK_BLUE);
            UIManager.put("TableHeader.foreground", COLOR_VERY_DARK_BLUE);
            UIManager.put("TitledBorder.titleColor", COLOR_VERY_DARK_BLUE);
            UIManager.put("ProgressBar.selectionBackground", COLOR_EXTREMELY_DARK_GREY);
            UIManager.put("ProgressBar.selectionForeground", COLOR_EXTREMELY_DARK_GREY);
            UIManager.put("SplitPane.border", BorderFactory.createEmptyBorder());
            UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder());
            UIManager.put("Panel.font", FONT_SMALL_PLAIN);
            UIManager.put("ToolBar.font", FONT_SMALL_PLAIN);
            UIManager.put("TabbedPane.font", FONT_SMALL_PLAIN);
            UIManager.put("Button.font", FONT_SMALL_PLAIN);
            UIManager.put("ToolTip.font", FONT_SMALL_PLAIN);
            UIManager.put("TableHeader.font", FONT_SMALL_PLAIN);
            UIManager.put("Menu.font", FONT_NORMAL_PLAIN);
            UIManager.put("TitledBorder.font", FONT_NORMAL_PLAIN);
            //
            UIManager.getLookAndFeelDefaults().put("ClassLoader", AgentLauncher.class.getClassLoader());
        } catch (Exception ex) {
            // ignore
        }
        //
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "building splash screen...");
        // The splash is shown before authentication starts. checkApplicationSettings disposes it
        // once a connection status is known.
        splashScreen = new SplashScreen();
        splashScreen.display();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> checking application settings...");
        // The settings chain is called directly here, not through invokeLater, so the whole chain
        // runs on the thread that called main_agent.
        checkApplicationSettings();
    }

    /**
     * Explicit credentials are used only when both parts are non-blank after trimming. For
     * example, "--login bob" sets a username but no password, so this call goes to connectDefault.
     * The returned short is compared with RestConnectionUtils constants in
     * checkApplicationSettings and with DatabaseSetup.STATUS_OK in loadApplication.
     */
    public static short authenticate() {
        short status;
        if (argUsername != null && argUsername.trim().length() > 0 && argPassword != null && argPassword.trim().length() > 0) {
            status = RestConnectionUtils.connect(argUsername, argPassword);
        } else {
            status = RestConnectionUtils.connectDefault();
        }
        return status;
    }

    /**
     * Authenticates first and closes the splash whatever the outcome. Error and warning both end
     * the process with code 1. Ok refreshes a registered settings screen, checks schema
     * compatibility and continues the chain. A status equal to none of the three constants matches
     * no branch, so the method returns without exiting and without continuing the chain.
     */
    public static void checkApplicationSettings() {

        /*
         * Check whether REST connection is fine
         */
        short status = authenticate();
        //
        if (splashScreen != null) {
            // The splash is disposed before the status is examined, so it disappears even when one
            // of the branches below calls System.exit.
            splashScreen.getWindow().dispose();
            splashScreen = null;
        }
        //
        if (status == RestConnectionUtils.error) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Connection failure!");
            System.exit(1);
        } else if (status == RestConnectionUtils.warning) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Connection retry...");
            // The login failed: the chain stops without reaching the requirement checks and, as
            // when loadApplication cannot authenticate, the process ends with exit code 1.
            if (applicationSettingsScreen == null) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "building application settings screen...");
            }
            System.exit(1);
        } else if (status == RestConnectionUtils.ok) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Connection success");
            // Runs only when a screen was registered earlier through setApplicationSettingsScreen
            // or the public field.
            if (applicationSettingsScreen != null) {
                applicationSettingsScreen.refresh();
            }
            // Only a result of 2 stops the process. Any other value lets startup continue to the
            // requirement checks.
            if (SqlQueryEngine.checkDatabaseSchemaCompatibility() == 2) {
                System.exit(1);
            }
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> checking requirement settings...");
            checkRequirementSettings();
        }
    }

    public static void checkRequirementSettings() {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> checking requirement settings...");
        // Error disables requirements via connectorsLoaded and still continues to bug-tracking. Warning
        // keeps the connectors registered and continues as well. Any other status continues normally.
        short status = DatabaseSetup.initRequirementDatabases();
        if (status == DatabaseSetup.STATUS_ERROR) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "disabling temporarily requirements (user needs to fix it afterwards)...");
            // connectorsLoaded is changed only on this error path. On warning or success it keeps
            // whatever value it already had.
            AppContext.connectorsLoaded = false;
            //
            checkBugTrackingSettings();
        } else if (status == DatabaseSetup.STATUS_WARNING) {

            // Only a trace is written here. No screen is created, so applicationSettingsScreen
            // stays as it was before this branch reached it.
            if (applicationSettingsScreen == null) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "building application settings screen...");
            }
            checkBugTrackingSettings();
        } else {
            checkBugTrackingSettings();
        }
    }

    /**
     * Every call queues exactly one ApplicationLoader. The error branch queues it directly, and
     * the block after the if-chain covers warning, success and any other status. In both paths the
     * log level is switched to the configured servlet trace level just before the loader is
     * queued.
     */
    public static void checkBugTrackingSettings() {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> checking bug-tracking settings...");
        short status = DatabaseSetup.initBugTrackingDatabasesWithoutContext();
        // Error disables bug-tracking via bugTrackingEnabled, but the GUI is still started through
        // ApplicationLoader, as on success.
        if (status == DatabaseSetup.STATUS_ERROR) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "disabling temporarily bug-tracking (user needs to fix it afterwards)...");
            AppContext.bugTrackingEnabled = false;
            // From here on, traces are filtered by the configured level. Earlier startup traces
            // used whatever AppContext.logLevel held at that time.
            AppContext.setLogLevel(AppContext.applicationPropsAlt.getServletTraceLevel());
            //
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Create the GUI and run the swing application in the EDT");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------------------");
            // invokeLater only queues the loader on the event dispatch thread and returns at once,
            // so this method finishes before the loader runs.
            SwingUtilities.invokeLater(new ApplicationLoader());

        } else if (status == DatabaseSetup.STATUS_WARNING) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "invalid bug-tracking settings, try again!");

            if (applicationSettingsScreen == null) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "building bug-tracking settings screen...");
            }
        }
        // A warning keeps the connectors registered and starts the GUI as on success.
        if (status != DatabaseSetup.STATUS_ERROR) {
            if (applicationSettingsScreen != null) {
            }
            // Requires bugTrackingSelection to hold at least one non-null element. A first entry
            // of "None", in any letter case, disables bug-tracking even when the database status
            // was good.
            if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[0].equalsIgnoreCase("None")) {
                AppContext.bugTrackingEnabled = false;
            }
            // Same switch of the log level as in the error branch, made just before the loader is
            // queued.
            AppContext.setLogLevel(AppContext.applicationPropsAlt.getServletTraceLevel());
            //
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Create the GUI and run the swing application in the EDT");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------------------");
            SwingUtilities.invokeLater(new ApplicationLoader());
        }
    }

    /**
     * Derives the web base URL by replacing the first whole "/api" path segment in the REST base
     * URL. For example, "srv/api" becomes "srv/xstudio.web", and "srv/apis/api" becomes
     * "srv/apis/xstudio.web". It then resolves or creates this
     * agent's id, resets its session states, loads lookup tables, and opens the window or starts
     * the headless agent.
     */
    public static void loadApplication() {

        //
        AppContext.webBaseUrl = AppContext.applicationPropsAlt.getRestApiBaseUrl().replaceFirst("/api(?=/|$)", "/xstudio.web");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "+-----------------------------------------------------------------------------+");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "| XStudio.web base URL: " + AppContext.webBaseUrl);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "+-----------------------------------------------------------------------------+");

        //
        ConnectionRecovery.initTempFolder();

        //
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> Authenticating...");
        // This is a second authentication, separate from the one in checkApplicationSettings. Here
        // any status other than DatabaseSetup.STATUS_OK ends the process.
        short connexionStatus = authenticate();
        if (connexionStatus != DatabaseSetup.STATUS_OK) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "+----------------------------------------------------------+");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "| COULDN'T AUTHENTICATE TO THE REST API SERVER. EXITING... |");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "+----------------------------------------------------------+");
            System.exit(1);
        } else {
            //
            String agentId = null;
            // A non-empty alias in textBr is looked up and registered under that alias instead of
            // the host name. This branch has no host-name resolution, so it has no exception
            // fallback.
            if (AppContext.textBr != null && AppContext.textBr.length() > 0) {

                /*
                 * May be the agent is already registered in the database, in this case,
                 * there is no need to create a new one
                 */
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> Checking if the aliased agent already exists in the DB...");
                // Concatenating with "" turns whatever getAgentId returns into text. A returned -1
                // therefore becomes "-1", and the test below treats it as "not registered".
                agentId = "" + SqlQueryEngine.getAgentId(AppContext.textBr);
                if (agentId == null || agentId.length() <= 0 || agentId.equals("-1")) {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Creating current agent id...");
                    // get information about the current computer
                    CNetworkInfo networkInfo = new CNetworkInfo();

                    // The operating-system name is stored with the new agent record together with
                    // its name.
                    String tmpOs = CNetworkInfo.osTypeToString(networkInfo.getOsType());

                    /*
                     * Current agent does not exist, create it
                     */
                    agentId = SqlQueryEngine.createAgentAuto(AppContext.textBr, tmpOs);
                }

            } else {

                /*
                 * May be the agent is already registered in the database, in this case,
                 * there is no need to create a new one
                 */
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> Checking if the current agent already exists in the DB...");
                try {
                    // getLocalHost throws UnknownHostException when the local name cannot be
                    // resolved, which sends control to the environment-variable fallback in the
                    // catch block.
                    String localhostName = InetAddress.getLocalHost().getHostName();
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "localHostName = " + localhostName);

                    // Same lookup-then-create steps as the alias branch, keyed by the resolved
                    // host name.
                    agentId = "" + SqlQueryEngine.getAgentId(localhostName);
                    if (agentId == null || agentId.length() <= 0 || agentId.equals("-1")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Creating current agent id...");
                        // get information about the current computer
                        CNetworkInfo networkInfo = new CNetworkInfo();

                        String tmpOs = CNetworkInfo.osTypeToString(networkInfo.getOsType());

                        /*
                         * Current agent does not exist, create it
                         */
                        agentId = SqlQueryEngine.createAgentAuto(localhostName, tmpOs);
                    }
                } catch (UnknownHostException UnknownHostExceptionObject) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't retrieve the local address: " + UnknownHostExceptionObject.getMessage() + " (maybe you system is badly configured or your DNS settings are a bit exotic)");

                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Let's try to retrieve the local computername / hostname...");
                    // Fallback for when the host name cannot be resolved: COMPUTERNAME is set on
                    // Windows and HOSTNAME by many Unix shells. If neither is set, the agent
                    // cannot be identified and the process ends with exit code 1.
                    String tmpLocalHostName = System.getenv("COMPUTERNAME");
                    if (tmpLocalHostName == null) {
                        tmpLocalHostName = System.getenv("HOSTNAME");
                    }
                    //
                    if (tmpLocalHostName != null) {
                        //
                        agentId = "" + SqlQueryEngine.getAgentId(tmpLocalHostName);
                        if (agentId == null || agentId.length() <= 0 || agentId.equals("-1")) {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Creating current agent id...");
                            // get information about the current computer
                            CNetworkInfo networkInfo = new CNetworkInfo();

                            String tmpOs = CNetworkInfo.osTypeToString(networkInfo.getOsType());

                            /*
                             * Current agent does not exist, create it
                             */
                            agentId = SqlQueryEngine.createAgentAuto(tmpLocalHostName, tmpOs);
                        }
                    } else {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't retrieve the local computername / hostname");
                        // Without any usable name no agent id can be looked up or created, so
                        // startup stops here.
                        System.exit(1);
                    }
                }
            }
            // The id is stored before the session resets and lookup-table loads that follow.
            // textBq is read back from the database by id, not copied from the name used in the
            // lookup.
            AppContext.agentId = agentId;
            AppContext.textBq = SqlQueryEngine.getAgentName(agentId);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Current agent id  : " + AppContext.agentId);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Current agent name: " + AppContext.textBq);

            /*
             * Clean up possible RUNNING, PAUSED or TERMINATING session on this agent
             */
            SqlQueryEngine.resetRunningPausedOrTerminatingSessionsAgentStates(agentId);

            /*
             * Clean up possible ARMED session on this agent
             */
            SqlQueryEngine.resetArmedSessionsAgentStates(agentId);

            /*
             * Timetags: id -> name and name -> id
             */
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "retrieving timetags...");
            // One server response feeds both maps, so the two lookups are built from the same
            // data.
            String retVal = SqlQueryEngine.getAllTimetags();
            //
            AppContext.treeMapBL = ConnectionRecovery.parseJsonIdToNameTreeMap(retVal);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", AppContext.treeMapBL.toString());
            //
            AppContext.treeMapBM = ConnectionRecovery.parseJsonNameToIdTreeMap(retVal);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", AppContext.treeMapBM.toString());

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "retrieving testTypeIdTestTypeName/Alias/Color/IndexHashtable hashtable...");
            // The test-type text is handed to loadDefectStatusesAndColors. The four AppContext
            // status collections traced next are read only after that call returns.
            String xml = SqlQueryEngine.getTestTypes();
            ConnectionRecovery.loadDefectStatusesAndColors(xml);
            //
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", AppContext.statusIds.toString());
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", AppContext.statusNames.toString());
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", AppContext.statusAliases.toString());
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", AppContext.statusColors.toString());

            // The null check means a second run of loadApplication does not start another
            // keepalive thread while one is already referenced.
            if (AppContext.messageQueue == null) {
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[main          ]  ", "starting XStudio REST keepalive thread with a timeout of " + AppContext.applicationPropsAlt.getTimeoutKeepaliveApplication() + " seconds...");
                AppContext.messageQueue = new KeepAliveThread();
                AppContext.messageQueue.start();
            }

            // GUI mode builds a window. Headless mode starts an AgentPoolWorker instead, leaving
            // rootFrame, glassPane and overlay null.
            if (!GlobalSettings.enabled) {

                // Mode 1 gives the agent title. Any other mode value gives the sub-agent title.
                String title = GlobalSettings.mode == 1 ? "XAgent v15sp8 build#49" : "XSubAgent v15sp8 build#49";
                /*
                 * Add alias to the title
                 */
                if (AppContext.textBr != null && AppContext.textBr.length() > 0) {
                    // With alias lab1, for example, the title ends with: - alias "lab1".
                    title = title + " - alias \"" + AppContext.textBr + "\"";
                }

                rootFrame = new JFrame(title);

                /*
                 * [1] Manage application icon
                 */
                URL url16 = AgentLauncher.class.getClassLoader().getResource("resources/icons/xagent_icon_16x16.png");
                URL url32 = AgentLauncher.class.getClassLoader().getResource("resources/icons/xagent_icon_32x32.png");
                URL url64 = AgentLauncher.class.getClassLoader().getResource("resources/icons/xagent_icon_64x64.png");
                URL url128 = AgentLauncher.class.getClassLoader().getResource("resources/icons/xagent_icon_128x128.png");

                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "got image icons from URLs:");
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "- " + url16);
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "- " + url32);
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "- " + url64);
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "- " + url128);

                ImageIcon i16 = new ImageIcon(url16);
                ImageIcon i32 = new ImageIcon(url32);
                ImageIcon i64 = new ImageIcon(url64);
                ImageIcon i128 = new ImageIcon(url128);
                //
                Vector<Image> v = new Vector<>();
                v.add(i16.getImage());
                v.add(i32.getImage());
                v.add(i64.getImage());
                v.add(i128.getImage());

                // Passing several sizes lets the platform choose the best-fitting image for each
                // place where the window icon appears.
                rootFrame.setIconImages(v);

                /*
                 * [2] Add an 'hour glass' mouse cursor when refresh operations are performed
                 */
                glassPane = rootFrame.getGlassPane();
                // The wait cursor is set once here, so making the glass pane visible is enough to
                // show it later.
                glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                glassPane.addMouseListener(new GlassPaneMouseListener());

                Container contentPane = rootFrame.getContentPane();

                // pack, further down, sizes the frame to what the content pane holds at that
                // moment, so it must come after this construction.
                overlay = new AgentManager(contentPane);

                try {
                    // A failure here is printed and ignored, so the window still opens.
                    overlay.setSplashScreen(splashScreen);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Other code reaches the same AgentManager through GlobalSettings.dataService.
                GlobalSettings.dataService = overlay;

                // A JFrame only hides on close by default, so what happens when this window closes
                // depends on this listener.
                rootFrame.addWindowListener(new ExitOnCloseListener());
                rootFrame.setResizable(true); // default is true
                rootFrame.pack();
                // Passing null centres the window on the screen. This has to follow pack because
                // centring uses the packed size.
                rootFrame.setLocationRelativeTo(null);
                rootFrame.setVisible(true);
                rootFrame.repaint();
                rootFrame.validate();

            } else {
                // Headless path: no window is built, and the worker is started with a null
                // argument.
                AgentPoolWorker starter = new AgentPoolWorker(null);
                starter.start();

            }
        }

    }

    public static Component getGlassPane() {
        return glassPane;
    }

    public static JFrame getRootFrame() {
        return rootFrame;
    }

    /**
     * Replaces the frame that getRootFrame returns. The glass pane and overlay stored by
     * loadApplication do not change.
     */
    public static void setRootFrame(JFrame rootFrame) {
        AgentLauncher.rootFrame = rootFrame;

    }

    public static ApplicationSettingsScreen getApplicationSettingsScreen() {
        return applicationSettingsScreen;
    }

    /**
     * Registering a screen here makes checkApplicationSettings call refresh on it after a
     * successful connection.
     */
    public static void setApplicationSettingsScreen(ApplicationSettingsScreen applicationSettingsScreen) {
        AgentLauncher.applicationSettingsScreen = applicationSettingsScreen;
    }

    /**
     * Order matters. Arguments are parsed before the IPv4 default is applied, so an explicit
     * --forceIpv4 wins. The cipher is installed before any configuration object is built. All
     * configuration and certificates are loaded before the settings chain authenticates.
     */
    public static void main_agent(String[] args) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "starting XAgent 15sp8 build#49...");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "java.library.path: " + System.getProperty("java.library.path"));
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "current location : " + CUtils.getCurrentLocation());
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "user home dir    : " + System.getProperty("user.home"));

        /*
         * Get/read current OS type
         */
        CNetworkInfo ni = new CNetworkInfo();
        // shortSettingBf keeps the raw OS type code; the trace prints it as a number.
        AppContext.shortSettingBf = ni.getOsType();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "os type          : " + AppContext.shortSettingBf);

        //
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "mode             : Standalone");

        if (!GlobalSettings.enabled) {
            try {
                // Installs the system look and feel early in GUI mode, so the look and feel traced
                // later reflects either this value or an --overrideLf replacement.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", e.toString());
            }
        }

        /*
         * Arguments are read as option/value pairs
         */
        if (args != null && args.length > 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", args.length + " arguments are available:");
            // Arguments are read as option/value pairs, stepping by 2; a last option without a
            // value is ignored. Unknown options are skipped silently.
            for (int i = 0; i + 1 < args.length; i += 2) {

                /*
                 * --login user:password
                 */
                if (args[i].equals("--login") && args[i + 1] != null && args[i + 1].length() > 0) {
                    // A value of "none" or "-", in any letter case, means no credentials. For
                    // example, "--login -" leaves both fields empty, so authenticate uses
                    // connectDefault.
                    if (!args[i + 1].equalsIgnoreCase("none") && !args[i + 1].equalsIgnoreCase("-")) {
                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "entering login credentials...");
                        String login = args[i + 1];
                        /*
                         * Username before the first ':', password after it
                         */
                        int ind = login.indexOf(":");
                        // A value without a ':' is a username without a password. Only the first
                        // ':' splits, so "user:pa:ss" gives username "user" and password "pa:ss".
                        if (ind >= 0) {
                            argUsername = login.substring(0, ind);
                            argPassword = login.substring(ind + 1);
                        } else {
                            argUsername = login;
                        }
                    }
                }

                /*
                 * --forceIpv4
                 */
                if (args[i].equals("--forceIpv4") && args[i + 1] != null && args[i + 1].length() > 0) {
                    // The value is copied as given. For example, "--forceIpv4 false" sets the
                    // property, so the true default applied after the loop is skipped.
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "setting java.net.preferIPv4Stack property...");
                    System.setProperty("java.net.preferIPv4Stack", args[i + 1]);
                }

                /*
                 * --onlyNotExecuted
                 */
                if (args[i].equals("--onlyNotExecuted") && args[i + 1] != null && args[i + 1].length() > 0 && !args[i + 1].equalsIgnoreCase("none") && !args[i + 1].equalsIgnoreCase("-")) {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "> reading onlyNotExecuted...");
                    // Only "1" or a lowercase "true" turn the flag on; "TRUE" or "yes" do not.
                    // Nothing in this loop sets it back to false.
                    if (args[i + 1].equals("1") || args[i + 1].equals("true")) {
                        GlobalSettings.active = true;
                    }
                }

                /*
                 * --overrideLf
                 */
                if (!GlobalSettings.enabled) {
                    if (args[i].equals("--overrideLf") && args[i + 1] != null && args[i + 1].length() > 0 && !args[i + 1].equalsIgnoreCase("none") && !args[i + 1].equalsIgnoreCase("-")) {
                        try {
                            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "overriding look and feel \"" + args[i + 1] + "\"...");
                            // This runs after the system look and feel is set, so it replaces it.
                            // In GUI mode createAndShowGUI applies the same override again
                            // later.
                            UIManager.setLookAndFeel(args[i + 1]);
                            // Recorded only after setLookAndFeel succeeds, so a class name that
                            // fails to load is never reapplied by createAndShowGUI.
                            argLookAndFeel = args[i + 1];
                        } catch (Exception e) {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", e.toString());
                        }
                    }
                }

                /*
                 * --options
                 */
                if (args[i].equals("--options") && args[i + 1] != null && args[i + 1].length() > 0 && !args[i + 1].equalsIgnoreCase("none") && !args[i + 1].equalsIgnoreCase("-")) {
                    /*
                     * Set additional options to the Java Virtual Machine
                     */
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[main          ]  ", "setting additional options \"" + args[i + 1] + "\"...");
                    // The whole value string is passed on in one call; this method does no
                    // splitting of its own.
                    CUtils.setJavaVMProperties(args[i + 1]);
                }
            }
        }

        /*
         * Prefer the IPv4 stack unless set otherwise
         */
        if (System.getProperty("java.net.preferIPv4Stack") == null) {
            // Applied only when nothing set the property earlier, including through --forceIpv4.
            System.setProperty("java.net.preferIPv4Stack", "true");
        }

        // Only the username is traced; the password never appears in the log.
        if (argUsername != null && argUsername.length() > 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "login            : " + argUsername);
        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "login            : <guest>");
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "prefer IPv4 stack: " + System.getProperty("java.net.preferIPv4Stack"));
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "not yet executed : " + GlobalSettings.active);
        if (!GlobalSettings.enabled) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "look'n feel      : " + UIManager.getLookAndFeel());
        }

        AppContext.flagBm = false;

        /*
         * Load the application configuration properties
         */
        Object commonServerProps;
        CUtils.updateConf("xstudio.conf");
        commonServerProps = null;
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Application configuration properties: xstudio.conf");
        // Installed before the configuration objects below are built, so any of them that uses
        // CCipherProvider gets this instance.
        CCipherProvider.setInstance(new DefaultCipher());
        CApplicationConfProperties at = new CApplicationConfProperties("xstudio.conf");
        System.out.println("-------------------------------------------------------------------------");
        // Prints the location of the file to standard output.
        System.out.println(new File("xstudio.conf").getAbsolutePath());
        System.out.println("-------------------------------------------------------------------------");
        //
        AppContext.applicationPropsAlt = at;

        /*
         * Attachments
         */
        if (AppContext.applicationPropsAlt.getAttachmentsStorageType().equals("Database")) {
            // "Database" gives 1 and "Samba file system (SMB)" gives 2. Any other type, including
            // "Local file system", leaves attachmentStorage unchanged. Matching is exact and
            // case-sensitive.
            AppContext.attachmentStorage = 1;
        } else if (AppContext.applicationPropsAlt.getAttachmentsStorageType().equals("Samba file system (SMB)")) {
            AppContext.attachmentStorage = 2;
        }
        // Picks the file factory from the same storage type. "Samba file system (SMB)" builds
        // smbFactory with the path, username and password. "Local file system" builds
        // localFileFactory with the path only. "Database" or any other value builds neither.
        if (AppContext.applicationPropsAlt.getAttachmentsStorageType().equals("Samba file system (SMB)")) {
            AppContext.smbFactory = new CSmbFactory(AppContext.applicationPropsAlt.getAttachmentsFileSystemPath(), AppContext.applicationPropsAlt.getAttachmentsFileSystemUsername(), AppContext.applicationPropsAlt.getAttachmentsFileSystemPassword());
        } else if (AppContext.applicationPropsAlt.getAttachmentsStorageType().equals("Local file system")) {
            AppContext.localFileFactory = new CLocalFileFactory(AppContext.applicationPropsAlt.getAttachmentsFileSystemPath());
        }

        /*
         * Database type (1=MySql, 2=Oracle, 3=SQLServer, 4=MariaDB)
         */
        AppContext.databaseType = 1;
        // Starts from 1 and changes only on an exact, case-sensitive match. For example, "mariadb"
        // or "MySQL" both leave the type at 1.
        if (AppContext.applicationPropsAlt.getDatabaseType().equals("Oracle")) {
            AppContext.databaseType = 2;
        } else if (AppContext.applicationPropsAlt.getDatabaseType().equals("SQLServer")) {
            AppContext.databaseType = 3;
        } else if (AppContext.applicationPropsAlt.getDatabaseType().equals("MariaDB")) {
            AppContext.databaseType = 4;
        }
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Database type: " + AppContext.databaseType + " (1=MySql, 2=Oracle, 3=SQLServer, 4=MariaDB)");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "*** If the service stops there it is because you're using wrong a version of Java (only Java 7, 8, or 9 are supported)!");

        /*
         * Mail
         */
        String smtpHost = at.getSmtpHost();
        String smtpPort = at.getSmtpPort();
        String smtpUsername = at.getSmtpUsername();
        String smtpPassword = at.getSmtpPassword();
        String smtpFrom = at.getSmtpFrom();
        String smtpSecureConnection = at.getSmtpSecureConnection();
        String smtpTlsVersion = at.getSmtpTlsVersion();
        // The connection setting must not be null. Only the exact strings "SSL" or "TLS" set a
        // flag; any other value leaves both false.
        boolean smtpIsSsl = smtpSecureConnection.equals("SSL");
        boolean smtpIsTls = smtpSecureConnection.equals("TLS");
        // The last argument is true when logLevel is 4 or more. That is the level in effect now,
        // before the settings chain replaces it with the configured servlet trace level.
        AppContext.mailFactory = new CMailFactory(null, smtpHost, smtpPort, smtpFrom, smtpUsername, smtpPassword, smtpIsSsl, smtpIsTls, smtpTlsVersion, AppContext.logLevel >= 4);

        /*
         * Requirement configuration properties
         */
        CUtils.updateConf("requirement.conf");
        commonServerProps = null;
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Requirement configuration properties: requirement.conf");
        CRequirementConfProperties rt;
        // Built the same way as the application properties: updateConf runs first, then the object
        // reads the file, then the absolute path is printed.
        rt = new CRequirementConfProperties("requirement.conf");
        System.out.println("-------------------------------------------------------------------------");
        System.out.println(new File("requirement.conf").getAbsolutePath());
        System.out.println("-------------------------------------------------------------------------");
        AppContext.requirementPropsAlt = rt;

        /*
         * Bug-tracking configuration properties
         */
        CUtils.updateConf("bugtracking.conf");
        commonServerProps = null;
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Bug-tracking configuration properties: bugtracking.conf");
        CBugTrackingConfProperties bt;
        // Stored into bugTrackingPropsAlt, whose bugTrackingSelection array
        // checkBugTrackingSettings reads later.
        bt = new CBugTrackingConfProperties("bugtracking.conf");
        System.out.println("-------------------------------------------------------------------------");
        System.out.println(new File("bugtracking.conf").getAbsolutePath());
        System.out.println("-------------------------------------------------------------------------");
        AppContext.bugTrackingPropsAlt = bt;

        /*
         * SSO configuration properties
         */
        CUtils.updateConf("sso.conf");
        commonServerProps = null;
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "SSO configuration properties: sso.conf");
        CSsoConfProperties sso;
        sso = new CSsoConfProperties("sso.conf");
        System.out.println("-------------------------------------------------------------------------");
        System.out.println(new File("sso.conf").getAbsolutePath());
        System.out.println("-------------------------------------------------------------------------");
        AppContext.ssoPropsAlt = sso;

        // The keystore is created before certificates are imported into it. Both steps finish
        // before checkApplicationSettings makes its first REST call.
        ConnectionRecovery.createTmpKeystore();
        //
        ConnectionRecovery.importConfigCertificates();

        /*
         * Create the GUI and run the swing application in the EDT
         */
        if (!GlobalSettings.enabled) {
            // createAndShowGUI ends by calling checkApplicationSettings itself, so both branches
            // reach the same settings chain.
            createAndShowGUI();
        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", ">>> checking application settings...");
            // Headless mode goes straight to the chain with no splash screen, so splashScreen
            // stays null throughout.
            checkApplicationSettings();
        }
    }

    /**
     * Returns the empty string when --login was absent or given as "none" or "-".
     */
    public static String getArgUsername() {
        return argUsername;
    }

    /**
     * Returns the empty string when no password followed a ':' in the --login value.
     */
    public static String getArgPassword() {
        return argPassword;
    }
}
