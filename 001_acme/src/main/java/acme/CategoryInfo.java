/*
 * Gathers everything one campaign session run needs, then launches it. The constructor reads the
 * session's texts, system-under-test details, execution options, operator and follower emails,
 * custom fields, attachments and assets through SqlQueryEngine. It parses the JSON replies with
 * org.json and CConversionUtils, then wraps all categories in one CategorySession driven by one
 * SessionRunner. start either launches that runner directly for the first agent, or reads the
 * stored session state to start, resume or restart it, writes state "2" where needed and notifies
 * categoryThreadState. Most other members expose the loaded values.
 */
package acme;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * This class implements SessionRunnable
 * to contain all the data relative to a campaign session.
 */
public class CategoryInfo
        implements SessionRunnable, LauncherContract, IConstants, IConstantsThread
{
    /**
     * Built from the session id and handed to the CategorySession; its elapsed-time value is
     * seeded from elapsedTime near the end of the constructor.
     */
    private final CampaignSessionData engine;

    /**
     * Also the key of every per-session query, sent as its decimal string, so id 42 is queried as
     * "42".
     */
    private final int sessionId;

    /**
     * Filled once from the database in the constructor. The operator fields come from
     * AppContext instead when firstAgent is true.
     */
    private final String
    sessionName,
    sessionContext,
    sessionIntroduction,
    sessionConclusion,
    operatorName,
    folderPath,
    operatorEmail;

    /**
     * Not final, unlike most loaded values: parsed from the SUT JSON in the constructor and
     * replaceable through setSutId, setSutName and setSutVersion. A later setSutId does not reload
     * the custom fields, which stay those fetched with the original id.
     */
    private int sutId;
    private String sutName;
    private String sutVersion;

    private final boolean
    debugMode,
    verbose,
    logging;

    /**
     * Size of the categories vector at construction; it does not follow later changes to that
     * vector.
     */
    private final int categoryCount;

    /**
     * Starts at 0 and changes only through addElapsedTime, in whatever unit its callers pass.
     */
    private long elapsedTime;

    private boolean ready;

    /**
     * Parsed from the onParentFailed and onParentUnknown execution options and kept as stored,
     * with no range check here.
     */
    private final int parentFailedOption;
    private final int parentUnknownOption;

    /**
     * Read with Short.parseShort, so a value outside -32768 to 32767 throws NumberFormatException
     * like a non-number does.
     */
    private final short pick;


    /**
     * Each is filled once in the constructor. The five SUT custom-field vectors and
     * campaignSessionAssets come from a Hashtable lookup and are null when the reply holds no
     * entry for the key.
     */
    private final Vector
    followerEmails,
    sessionRunners,
    categorySessions,
    agentIds,
    sutBooleanCustomFields,
    sutIntegerCustomFields,
    sutStringCustomFields,
    sutHtmlCustomFields,
    sutStringChoiceCustomFields,
        attachments, 
        campaignSessionAssets;


    /**
     * Monitor shared with other threads: start sets its state to 2 and calls notify inside a
     * synchronized block on it.
     */
    private final CThreadState categoryThreadState;


    /**
     * When true, the operator name, email and agent list come from AppContext instead of queries,
     * and start skips the stored-state check.
     */
    private boolean firstAgent = false;

    private Vector extras = new Vector();

    /**
     * Public and mutable, but its value was already copied into the CategorySession by the
     * constructor, so later changes here do not reach that session.
     */
    public boolean autoStart = false;

    /**
     * Constructor.
     *
     * @param id - the campaign session id.
     * @param categories - the categories of the session.
     * @param categoryConfigs - the category configurations.
     * @param debugMode - true in debug mode.
     * @param verbose - true if verbose.
     * @param logging - true if logging.
     * @param folderPath - the folder path.
     * @param firstAgent - the first agent flag.
     * @param extras - the extras
     * @param autoStart - true if auto start
     */
    public CategoryInfo(

    int id,
    final Vector categories,
    final Vector categoryConfigs,

    final boolean debugMode,
    final boolean verbose,
    final boolean logging,
    final String folderPath,
    final boolean firstAgent,
    final Vector extras,
    final boolean autoStart
    )
    {
        // The steps keep a fixed order: sutId must be parsed before the five custom-field queries
        // that use it, and the engine and id must exist before the session and runner are built.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "instantiating global session...");

        // the campaign session data
        engine = new CampaignSessionData(id);

        
        sessionId = id;
        this.verbose = verbose;
        this.logging = logging;
        ready = false;
        this.firstAgent = firstAgent;
        this.extras = extras;
        this.autoStart = autoStart;



        // session id
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- session id  : " + sessionId);

        // session name
        sessionName = SqlQueryEngine.getSessionName("" + id);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- session name: " + sessionName);

        // session context
        sessionContext = SqlQueryEngine.getSessionContext("" + id);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- session context: " + sessionContext);

        // introduction
        sessionIntroduction = SqlQueryEngine.getSessionIntroduction("" + id);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- session introduction: " + sessionIntroduction);

        // conclusion
        sessionConclusion = SqlQueryEngine.getSessionConclusion("" + id);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- session conclusion: " + sessionConclusion);

        // sut details
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "getting session sut details...");
        // The reply must be a JSON object holding a "sut" object with string fields id, name and
        // version.
        String response = SqlQueryEngine.getSessionSutDetails("" + id);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- SUT details : " + response);
        JSONObject responseJsonObject = new JSONObject(response);
        // A missing key makes org.json throw JSONException, and a non-numeric id such as "abc"
        // makes parseInt throw NumberFormatException; either aborts construction. "17" becomes 17.
        JSONObject object = responseJsonObject.getJSONObject("sut");

        // session sut id
        sutId = Integer.parseInt(object.getString("id"));
        // session sut name
        sutName = object.getString("name");
        // session sut version
        sutVersion = object.getString("version");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- sutId       : " + sutId);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- sutName     : " + sutName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- sutVersion  : " + sutVersion);

        // execution options
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "getting execution options details...");
        // The options sit two levels down, under "object" then "option", each as a numeric string
        // such as "1".
        response = SqlQueryEngine.getSessionExecutionOptions("" + id);
        System.out.println("- - - Execution options = " + response);
        responseJsonObject = new JSONObject(response);
        JSONObject options = responseJsonObject.getJSONObject("object").getJSONObject("option");

        parentFailedOption = Integer.parseInt(options.getString("onParentFailed"));
        parentUnknownOption = Integer.parseInt(options.getString("onParentUnknown"));
        pick = Short.parseShort(options.getString("pick"));


        System.out.println("- - - parentFailedOption = " + parentFailedOption);
        System.out.println("- - - parentUnknownOption = " + parentUnknownOption);
        System.out.println("- - - pick = " + pick);

        this.debugMode = debugMode;
        this.folderPath = folderPath;



        // operator's name
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "getting operator name...");

        // This ternary and the email one below pick their source by firstAgent: AppContext values
        // when true, with no query made, and per-session queries otherwise.
        operatorName = firstAgent?AppContext.operatorName:SqlQueryEngine.getSessionOperatorName("" + id);
        System.out.println("- - - operatorName = " + operatorName);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- operator: " + operatorName);

        // emails
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "getting emails details...");

        operatorEmail = firstAgent?AppContext.operatorEmail:SqlQueryEngine.getSessionOperatorEmail("" + id);
        System.out.println("- - - operatorEmail = " + operatorEmail);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- to email: " + operatorEmail);

        response = SqlQueryEngine.getSessionFollowerEmails("" + id);
        System.out.println("- - - follower emails = " + response);
        // Collects the email field of each user entry in the JSON reply into a vector of strings.
        followerEmails = CConversionUtils.jsonListToStringVector(response, "user", "email");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's boolean custom fields...");
        // Converts the reply into a Hashtable and keeps only the entry for this SUT. get(sutId)
        // autoboxes the int to an Integer key and returns null when there is no such entry. The
        // four blocks below repeat this for the other field types.
        Hashtable table = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(SqlQueryEngine.getSutBooleanCustomFields("" + sutId));
        sutBooleanCustomFields = (Vector) (table.get(sutId));
        System.out.println("- - - sutBooleanCustomFieldsVector = " + sutBooleanCustomFields);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's integer custom fields...");
        table = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(
                SqlQueryEngine.getSutIntegerCustomFields("" + sutId));
        sutIntegerCustomFields = (Vector) (table.get(sutId));
        System.out.println("- - - sutIntegerCustomFieldsVector = " + sutIntegerCustomFields);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's string custom fields...");
        table = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(
                SqlQueryEngine.getSutStringCustomFields("" + sutId));
        sutStringCustomFields = (Vector) (table.get(sutId));
        System.out.println("- - - sutStringCustomFieldsVector = " + sutStringCustomFields);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's html custom fields...");
        table = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(
                SqlQueryEngine.getSutHtmlCustomFields("" + sutId));
        sutHtmlCustomFields = (Vector) (table.get(sutId));
        System.out.println("- - - sutHtmlCustomFieldsVector = " + sutHtmlCustomFields);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's string choice custom fields...");
        table = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(
                SqlQueryEngine.getSutStringChoiceCustomFields("" + sutId));
        sutStringChoiceCustomFields = (Vector) (table.get(sutId));
        System.out.println("- - - sutStringChoiceCustomFieldsVector = " + sutStringChoiceCustomFields);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "adding session's attachments...");
        response = SqlQueryEngine.getSessionAttachments("" + id);
        System.out.println("- - - session atachments = " + response);
        // Unlike the custom fields and assets, attachments go straight into an id-and-name vector
        // with no keyed lookup.
        attachments = CConversionUtils.jsonObjectsToIdAndNameVector(response);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "adding session's assets...");
        response = SqlQueryEngine.getSessionAssets("" + id);
        System.out.println("- - - session assets = " + response);
        table = CConversionUtils.jsonHashtableToIntegerCIdAndNameHashtable(response);
        // Assets are keyed by the session id rather than the SUT id.
        campaignSessionAssets = (Vector) (table.get(id));
        System.out.println("- - - campaignSessionAssets = " + campaignSessionAssets);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "preparing folder path...");
        // Called with no arguments, so it does not receive this instance's folderPath.
        FolderPathBuilder.prepare();



        elapsedTime = 0;



        categoryCount = categories.size();

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "building category sessions...");
        // Exactly one session and one runner are stored. start relies on this by always
        // taking index 0.
        categorySessions = new Vector(1);
        sessionRunners = new Vector(1);

        // The session gets the engine, the categories and copies of the flags; the runner gets
        // both this instance and the session.
        final CategorySession session = new CategorySession(categories, categoryConfigs, engine, sessionId, sessionName, verbose, firstAgent, extras, autoStart);
        final SessionRunner runner = new SessionRunner(this, session);

        categorySessions.add(session);
        sessionRunners.add(runner);

        // Seeds the engine with 0; addElapsedTime later changes only the field, not this engine
        // value.
        engine.getElapsedTime().setValue(elapsedTime);

        categoryThreadState = new CThreadState("category thread", (short) 1);

        // The first agent's list holds only its own id, parsed from AppContext.agentId.
        if (firstAgent) {
            this.agentIds = new Vector();
            // For example, an agentId of "7" gives the single-element list [7]; a non-numeric
            // value throws NumberFormatException.
            this.agentIds.add(Integer.parseInt(AppContext.agentId));
        } else {
            // Other agents read every agent id of the session from the "object" list of the JSON
            // reply, as Integer values.
            this.agentIds = CConversionUtils.jsonIdListToIntegerVector(SqlQueryEngine.getSessionAgents("" + sessionId), "object"); 
        }
    }

    /** 
     * Implements SessionRunnable's method.
     * Starts a test campaign.
     */
    @Override
    public void start()
    {
        // The first agent starts its runner at once: no state query, no start-date write, no state
        // update and no notify.
        if (firstAgent) {
            final SessionRunner runner = (SessionRunner) (sessionRunners.get(0));
            runner.startSession();
        
        } else {
            // The stored state string selects the branch. Only "5", "2", "3" and "4" start
            // anything, and any other value is only traced.
            final String state = SqlQueryEngine.getSessionState("" + sessionId);
            if (state.equals("5")) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "starting test campaign (first agent)...");
                // Current time from a timezoned calendar, turned into a string for the start-date
                // write below.
                final String venueTime = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());

                SqlQueryEngine.setDateIfNull("" + sessionId, venueTime, "table_sess", "campaign_session_id", "campaign_session_startDate");

                // running: the next agents take the "2" branch
                SqlQueryEngine.updateSessionState("" + sessionId, "2");

                final SessionRunner runner = (SessionRunner) (sessionRunners.get(0));
                runner.startSession();

                // notify must be called while holding the object's monitor, or Java throws
                // IllegalMonitorStateException; it wakes at most one thread waiting on
                // categoryThreadState.
                synchronized (categoryThreadState) {
                    categoryThreadState.setState((short) 2);
                    categoryThreadState.notify();
                }

            } else if (state.equals("2")) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "starting test campaign (next agent(s))...");
                // Joins a session already in state "2": no state write, only starting the runner
                // and notifying.
                final SessionRunner runner = (SessionRunner) (sessionRunners.get(0));
                runner.startSession();

                synchronized (categoryThreadState) {
                    categoryThreadState.setState((short) 2);
                    categoryThreadState.notify();
                }

            } else if (state.equals("3")) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "resuming test campaign...");

                // The state goes back to "2" before resumeSession; this is the only branch that
                // resumes instead of starting.
                SqlQueryEngine.updateSessionState("" + sessionId, "2");

                final SessionRunner runner = (SessionRunner) (sessionRunners.get(0));
                runner.resumeSession();

                synchronized (categoryThreadState) {
                    categoryThreadState.setState((short) 2);
                    categoryThreadState.notify();
                }

            } else if (state.equals("4")) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "restarting test campaign...");

                // Resets the state to "2" and starts the runner again; unlike the "5" branch, no
                // start date is written.
                SqlQueryEngine.updateSessionState("" + sessionId, "2");

                final SessionRunner runner = (SessionRunner) (sessionRunners.get(0));
                runner.startSession();

                synchronized (categoryThreadState) {
                    categoryThreadState.setState((short) 2);
                    categoryThreadState.notify();
                }

            } else {
                // Logged at level 2 rather than 3; the runner is not started and
                // categoryThreadState is not changed.
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sess fact     ]  ", "couldn't start a test campaign: currently in " + state + " state)...");
            }
        }
    }

    // ... access methods
    public Vector getSessionRunners()
    {
        // Returns the vector itself, which holds exactly one runner; a caller that alters it
        // changes what start reads at index 0.
        return sessionRunners;
    }

    public Vector getCategorySessions()
    {
        return categorySessions;
    }

    public int getSutId()
    {
        return sutId;
    }

    public String getSutName()
    {
        return sutName;
    }

    public String getSutVersion()
    {
        return sutVersion;
    }

    public int getParentFailedOption()
    {
        return parentFailedOption;
    }

    public int getParentUnknownOption()
    {
        return parentUnknownOption;
    }

    public boolean isDebugMode()
    {
        return debugMode;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public CThreadState getCategoryThreadState()
    {
        return categoryThreadState;
    }

    public int getCategoryCount()
    {
        return categoryCount;
    }

    @Override
    public int getSessionId()
    {
        return sessionId;
    }

    public String getSessionContext()
    {
        return sessionContext;
    }
    public String getSessionIntroduction()
    {
        return sessionIntroduction;
    }
    public String getSessionConclusion()
    {
        return sessionConclusion;
    }

    public String getOperatorName()
    {
        return operatorName;
    }

    public String getOperatorEmail()
    {
        return operatorEmail;
    }



    public Vector getFollowerEmails()
    {
        return followerEmails;
    }

    public String getSessionName()
    {
        return sessionName;
    }


    public String getFolderPath()
    {
        return folderPath;
    }

    public Vector getAgentIds()
    {
        // Holds Integer values; for the first agent it is only its own id.
        return agentIds;
    }


    public Vector getSutBooleanCustomFields() {
        return sutBooleanCustomFields;
    }

    public Vector getSutIntegerCustomFields() {
        return sutIntegerCustomFields;
    }

    public Vector getSutStringCustomFields() {
        return sutStringCustomFields;
    }

    public Vector getSutHtmlCustomFields() {
        return sutHtmlCustomFields;
    }

    public Vector getSutStringChoiceCustomFields() {
        return sutStringChoiceCustomFields;
    }

    public Vector getAttachments()
    {
        return attachments;
    }

    public Vector getCampaignSessionAssets()
    {
        return campaignSessionAssets;
    }

    /**
     * Returns the value of the "firstAgent" boolean member.
     *
     * @return the value of the "firstAgent" flag.
     */
    public boolean isFirstAgent()
    {
        return firstAgent;
    }


    public void setSutId(int id)
    {
        sutId = id;
    }

    public void setSutName(String s)
    {
        sutName = s;
    }
    public void setSutVersion(String s)
    {
        sutVersion = s;
    }

    public void addElapsedTime(long time)
    {
        // Adds to the running total with no bound: starting from 0, adding 1500 then 500 gives
        // 2000. A sum past Long.MAX_VALUE would wrap to a negative value.
        elapsedTime += time;
    }
}
