/*
 * Reads a campaign session's settings from SqlQueryEngine: its name and texts, the SUT id, name
 * and version, execution options, operator and follower emails, SUT custom fields, attachments and
 * assets. The constructor issues these queries, converts the JSON replies, and builds parallel
 * vectors of SessionStatistics and CategoryWorker objects. start() then reads the session state
 * from the database (batch mode skips this) and either starts or resumes every worker. It also
 * moves the shared CThreadState to 2 and notifies a waiting thread. The getters hand out the
 * loaded values and the live collections.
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
 * Builds a whole campaign session from database records: one SessionStatistics and one CategoryWorker
 * per agent descriptor, all sharing one CampaignSessionData. The constructor only creates the
 * workers; start() decides whether they start or resume.
 */
public class RunSettings implements SessionRunnable, LauncherContract, IConstants, IConstantsThread {

    /**
     * One instance is given to every SessionStatistics, so all categories add to the same totals.
     */
    private final CampaignSessionData sessionData;
    private final int sessionId;
    private final String sessionName;
    private final String sessionContext;
    private final String sessionIntroduction;
    private final String sessionConclusion;
    /**
     * Not final because setters may replace the SUT values that were parsed from the database.
     */
    private int sutId;
    private String sutName;
    private String sutVersion;
    private final boolean sequential;
    private final boolean ordered;
    private final boolean stopOnError;
    /**
     * Equals agentDescriptors.size(); categoryOptions is matched to the descriptors by index and
     * must hold at least this many entries.
     */
    private final int categoryCount;
    /**
     * Starts at zero; addTime grows it afterwards, but it is copied into sessionData's elapsed
     * time only once, in the constructor.
     */
    private long accumulatedTime;
    private boolean started;
    /**
     * Both parent options arrive as strings in the execution-options JSON and are parsed to int.
     */
    private final int parentFailedOption;
    private final int parentUnknownOption;
    /**
     * Parsed with Short.parseShort, so a value outside -32768..32767 or a non-numeric one throws
     * NumberFormatException.
     */
    private final short pick;
    private final String operatorName;
    private final String operatorEmail;
    private final Vector followerEmails;
    private final String folderPath;
    /**
     * Monitor shared with the workers; it starts in state 1, and start() moves it to 2 under its
     * lock.
     */
    private final CThreadState threadState;
    /**
     * Parallel to categorySessions: index i in both vectors belongs to the same category, with the
     * CategoryWorker here and its SessionStatistics there.
     */
    private final Vector categoryThreads;
    private final Vector categorySessions;
    /**
     * Assigned at the end of the constructor, so getAgentIds returns null to any code that calls
     * it while the workers are being built.
     */
    private Vector agentIds;
    /**
     * Each SUT custom-field vector is the Hashtable entry under sutId. The int is autoboxed to
     * Integer for the lookup, so a reply with no matching key leaves the field null.
     */
    private final Vector sutBooleanCustomFields;
    private final Vector sutIntegerCustomFields;
    private final Vector sutStringCustomFields;
    private final Vector sutHtmlCustomFields;
    private final Vector sutStringChoiceCustomFields;
    private final Vector attachments;
    private final Vector assets;
    private boolean batchMode = false;
    /**
     * Passed unchanged to every SessionStatistics; the constructor argument replaces this initial
     * empty Vector.
     */
    private Vector extraParams = new Vector();
    public boolean enabled = false;
    
    /**
     * Every query and parse runs inside the constructor. Any JSONException or
     * NumberFormatException therefore escapes to the caller, and no instance is created.
     */
    public RunSettings(int sessionId, Vector agentDescriptors, Vector categoryOptions,
                       boolean sequential, boolean ordered, boolean stopOnError, String folderPath,
                       boolean batchMode, Vector extraParams, boolean enabled
    ) {
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "instantiating global session...");

        // Created before the category loop because each SessionStatistics built there receives
        // this same object.
        sessionData = new CampaignSessionData(sessionId);
        this.sessionId  = sessionId;
        this.ordered   = ordered;
        this.stopOnError = stopOnError;
        this.started = false;
        this.batchMode = batchMode;
        this.extraParams = extraParams;
        this.enabled = enabled;

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- session id  : " + this.sessionId);

        // getting session's name from database
        //
        sessionName = SqlQueryEngine.getSessionName("" + sessionId);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- session name: " + sessionName);

        // getting session's context from database
        //
        sessionContext = SqlQueryEngine.getSessionContext("" + sessionId);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- session context: " + sessionContext);

        // getting session's introduction from database
        //
        sessionIntroduction = SqlQueryEngine.getSessionIntroduction("" + sessionId);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- session introduction: " + sessionIntroduction);

        // getting session's conclusion from database
        //
        sessionConclusion = SqlQueryEngine.getSessionConclusion("" + sessionId);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- session conclusion: " + sessionConclusion);

        // getting SUT details from database
        //
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "getting session " + sessionId + " sut details...");
        // Expects JSON with a "sut" object; for example
        // {"sut":{"id":"12","name":"N","version":"1.0"}} yields sutId 12, sutName "N" and
        // sutVersion "1.0".
        String sutDetails = SqlQueryEngine.getSessionSutDetails("" + sessionId);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- SUT details : " + sutDetails);

        JSONObject sutJson = new JSONObject(sutDetails).getJSONObject("sut");

        // The id is read as a string and then parsed, so a non-numeric id throws
        // NumberFormatException here.
        this.sutId = Integer.parseInt(sutJson.getString("id"));
        sutName = sutJson.getString("name");
        sutVersion = sutJson.getString("version");

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- sutId       : " + sutId);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- sutName     : " + sutName);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- sutVersion  : " + sutVersion);

        // getting the following options from database:
        //     - onParentFailed
        //     - onParentUnknown
        //     - pick
        //
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "getting execution options details...");
        String executionOptions = SqlQueryEngine.getSessionExecutionOptions("" + sessionId);
        System.out.println("- - - Execution options = " + executionOptions);

        // The options sit under object.option. For example
        // {"object":{"option":{"onParentFailed":"1","onParentUnknown":"0","pick":"2"}}} gives 1, 0
        // and 2 for the three fields.
        JSONObject optionsJson = new JSONObject(executionOptions).getJSONObject("object").getJSONObject("option");

        this.parentFailedOption = Integer.parseInt(optionsJson.getString("onParentFailed"));
        this.parentUnknownOption = Integer.parseInt(optionsJson.getString("onParentUnknown"));
        this.pick = Short.parseShort(optionsJson.getString("pick"));

        System.out.println("- - - parentFailedOption = " + parentFailedOption);
        System.out.println("- - - parentUnknownOption = " + parentUnknownOption);
        System.out.println("- - - pick = " + pick);

        this.sequential = sequential;

        this.folderPath = folderPath;

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "getting operator name...");
        // In batch mode the operator name and email come from AppContext, but follower emails are
        // still read from the database.
        operatorName = batchMode ? AppContext.operatorName : SqlQueryEngine.getSessionOperatorName("" + sessionId);
        System.out.println("- - - operatorName = " + operatorName);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- operator: " + operatorName);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "getting emails details...");
        operatorEmail = batchMode ? AppContext.operatorEmail : SqlQueryEngine.getSessionOperatorEmail("" + sessionId);
        System.out.println("- - - operatorEmail = " + operatorEmail);
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "- to email: " + operatorEmail);

        String followerEmailsJson = SqlQueryEngine.getSessionFollowerEmails("" + sessionId);
        System.out.println("- - - follower emails = " + followerEmailsJson);
        // The "user" and "email" keys passed here select which JSON fields become the follower
        // list.
        followerEmails = CConversionUtils.jsonListToStringVector(followerEmailsJson, "user", "email");

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's boolean custom fields...");
        // The five custom-field blocks follow one pattern: query by sutId, convert the reply to a
        // Hashtable, then take the Vector stored under sutId.
        String sutBooleanCustomFieldsPerSutIdJson = SqlQueryEngine.getSutBooleanCustomFields("" + sutId);
        Hashtable sutBooleanCustomFieldsPerSutIdHashtable = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(sutBooleanCustomFieldsPerSutIdJson);
        sutBooleanCustomFields = (Vector) sutBooleanCustomFieldsPerSutIdHashtable.get(sutId);
        System.out.println("- - - sutBooleanCustomFieldsVector = " + sutBooleanCustomFields);

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's integer custom fields...");
        String sutIntegerCustomFieldsPerSutIdJson = SqlQueryEngine.getSutIntegerCustomFields("" + sutId);
        Hashtable sutIntegerCustomFieldsPerSutIdHashtable = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(sutIntegerCustomFieldsPerSutIdJson);
        sutIntegerCustomFields = (Vector) sutIntegerCustomFieldsPerSutIdHashtable.get(sutId);
        System.out.println("- - - sutIntegerCustomFieldsVector = " + sutIntegerCustomFields);

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's string custom fields...");
        String sutStringCustomFieldsPerSutIdJson = SqlQueryEngine.getSutStringCustomFields("" + sutId);
        Hashtable sutStringCustomFieldsPerSutIdHashtable = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(sutStringCustomFieldsPerSutIdJson);
        sutStringCustomFields = (Vector) sutStringCustomFieldsPerSutIdHashtable.get(sutId);
        System.out.println("- - - sutStringCustomFieldsVector = " + sutStringCustomFields);
        
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's html custom fields...");
        String sutHtmlCustomFieldsPerSutIdJson = SqlQueryEngine.getSutHtmlCustomFields("" + sutId);
        Hashtable sutHtmlCustomFieldsPerSutIdHashtable = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(sutHtmlCustomFieldsPerSutIdJson);
        sutHtmlCustomFields = (Vector) sutHtmlCustomFieldsPerSutIdHashtable.get(sutId);
        System.out.println("- - - sutHtmlCustomFieldsVector = " + sutHtmlCustomFields);

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "adding SUT's string choice custom fields...");
        String sutStringChoiceCustomFieldsPerSutIdJson = SqlQueryEngine.getSutStringChoiceCustomFields("" + sutId);
        Hashtable sutStringChoiceCustomFieldsPerSutIdHashtable = CConversionUtils.jsonHashtableToIntegerCNameAndValueHashtable(sutStringChoiceCustomFieldsPerSutIdJson);
        sutStringChoiceCustomFields = (Vector) sutStringChoiceCustomFieldsPerSutIdHashtable.get(sutId);
        System.out.println("- - - sutStringChoiceCustomFieldsVector = " + sutStringChoiceCustomFields);

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "adding session's attachments...");
        // Attachments are converted straight into a Vector, with no keyed lookup, unlike the
        // custom fields and the assets.
        String attachmentsJson = SqlQueryEngine.getSessionAttachments("" + sessionId);
        System.out.println("- - - session atachments = " + attachmentsJson);
        attachments = CConversionUtils.jsonObjectsToIdAndNameVector(attachmentsJson);

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "adding session's assets...");
        String assetsJson = SqlQueryEngine.getSessionAssets("" + sessionId);
        System.out.println("- - - session assets = " + assetsJson);
        // Assets are keyed by sessionId rather than sutId, so the lookup below uses the session
        // id.
        Hashtable sessionAssets = CConversionUtils.jsonHashtableToIntegerCIdAndNameHashtable(assetsJson);
        assets = (Vector) sessionAssets.get(sessionId);
        System.out.println("- - - campaignSessionAssets = " + assets);

        // preparing the folder path
        //
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "preparing folder path...");
        // Called with no arguments, so the folderPath value passed to this constructor is not
        // handed to it here.
        FolderPathBuilder.prepare();

        // creating the category sessions and their threads
        //
        // note: the threads are started later, in start()
        //
        accumulatedTime = 0;

        // The loop below reads categoryOptions.get(i) for each descriptor. A shorter
        // categoryOptions Vector throws ArrayIndexOutOfBoundsException, and an element of the
        // wrong type throws ClassCastException.
        categoryCount = agentDescriptors.size();
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "building category sessions...");

        // Both vectors are presized to the category count because exactly one element is added to
        // each per descriptor.
        categorySessions = new Vector(categoryCount);
        categoryThreads = new Vector(categoryCount);

        for (int i=0; i<categoryCount; i++) {
            AgentDescriptor agent = (AgentDescriptor) agentDescriptors.get(i);
            CategoryOptions categoryOption = (CategoryOptions) categoryOptions.get(i);
            // Each category's statistics object receives the shared sessionData plus the same
            // session-wide flags and extraParams.
            SessionStatistics timeListener = new SessionStatistics(
                    agent, categoryOption, sessionData, sessionId, sessionName, ordered, stopOnError, batchMode, extraParams, enabled);
            // The worker gets a reference back to this RunSettings and can reach its getters and
            // threadState.
            CategoryWorker categoryWorker = new CategoryWorker(this, timeListener);
            // Both adds happen in the same iteration, which keeps index i aligned across
            // categorySessions and categoryThreads.
            categorySessions.add(timeListener);
            categoryThreads.add(categoryWorker);
        }

        // accumulatedTime is still 0 at this point, so the shared elapsed time always starts at
        // zero.
        sessionData.getElapsedTime().setValue(accumulatedTime);

        // State 1 until start() sets it to 2. In batch mode and for unknown database states, it
        // stays at 1.
        threadState = new CThreadState("category thread", (short)1);

        ///////////
        // AGENT //
        ///////////

        if (batchMode) {
            // Batch mode uses exactly one agent, whose id comes from AppContext.agentId; a
            // non-numeric id throws NumberFormatException.
            agentIds = new Vector();
            agentIds.add(Integer.parseInt(AppContext.agentId));
        } else {
            String agentIdsJson = SqlQueryEngine.getSessionAgents("" + sessionId);
            // Outside batch mode, the agent ids are read from the "object" list in the database
            // reply.
            agentIds = CConversionUtils.jsonIdListToIntegerVector(agentIdsJson, "object");         
        }
    }

    /**
     * Call once after construction, since the workers are only created, not started, by the
     * constructor.
     */
    @Override
    public void start() {
        // Batch mode starts every worker without reading or writing the session state. It also
        // never changes threadState or notifies it.
        if (batchMode) {
            for (int i=0; i<categoryCount; i++) {
                ((CategoryWorker) categoryThreads.get(i)).startSession();
            }
        } else {
            // The state is a string code. "5" means a first start, "2" means joining a running
            // campaign, "3" means resume and "4" means restart; any other value starts nothing.
            String state = SqlQueryEngine.getSessionState("" + sessionId);

            // state 5: the first agent starts the campaign
            //
            if (state.equals("5")) {
                CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "starting test campaign (first agent)...");

                // set session start date time...
                String currentTime = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());

                // The current timezoned time is passed as the session start date, with the table,
                // key column and date column named explicitly. Only this first-start branch writes
                // a date.
                SqlQueryEngine.setDateIfNull("" + sessionId, currentTime, "table_sess", "campaign_session_id", "campaign_session_startDate");

                // running: the next agents take the "2" branch
                SqlQueryEngine.updateSessionState("" + sessionId, "2");

                // starting threads
                //
                for (int i=0; i<categoryCount; i++) {
                    ((CategoryWorker) categoryThreads.get(i)).startSession();
                }
                
                // The workers are started first, then the state becomes 2. notify() wakes only one
                // thread waiting on this monitor, and it must be called while holding the lock.
                synchronized(threadState) {
                    threadState.setState((short)2);
                    threadState.notify();
                }

            // state 2: next agent(s) join the campaign
            //
            } else if (state.equals("2")) {
                // Joining agents neither write a start date nor change the database state, because
                // the first agent already set it to 2.
                CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "starting test campaign (next agent(s))...");

                // starting threads
                //
                for (int i=0; i<categoryCount; i++) {
                    ((CategoryWorker) categoryThreads.get(i)).startSession();
                }

                synchronized(threadState) {
                    threadState.setState((short)2);
                    threadState.notify();
                }
                
            // state 3: resuming the campaign
            //
            } else if (state.equals("3")) {
                // The only branch that calls resumeSession instead of startSession. It first sets
                // the database state back to 2 so later agents take the join branch.
                CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "resuming test campaign...");

                // setting the session state back to 2
                SqlQueryEngine.updateSessionState("" + sessionId, "2");

                // resuming threads
                //
                for (int i=0; i<categoryCount; i++) {
                    ((CategoryWorker) categoryThreads.get(i)).resumeSession();
                }

                synchronized(threadState) {
                    threadState.setState((short)2);
                    threadState.notify();
                }
                
            // state 4: restarting the campaign
            //
            } else if (state.equals("4")) {
                // Like the first-start branch, but it writes no start date; only the state is
                // reset to 2 before the workers start again.
                CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sess fact     ]  ", "restarting test campaign...");

                // setting the session state back to 2
                SqlQueryEngine.updateSessionState("" + sessionId, "2");

                // starting threads
                //
                for (int i=0; i<categoryCount; i++) {
                    ((CategoryWorker) categoryThreads.get(i)).startSession();
                }

                synchronized(threadState) {
                    threadState.setState((short)2);
                    threadState.notify();
                }
                
            } else {
                // Logs at level 2 and returns without starting any worker, so threadState stays at
                // 1.
                CTraceUtils.trace((short)2, AppContext.logLevel, true, "[sess fact     ]  ", "couldn't start a test campaign: currently in " + state + " state)...");
            }
        }
    }

    // - - -
    // G E T T E R S
    // - - -

    public Vector getCategoryThreads() {
        // Returns the live Vector, so changes a caller makes to it also change this object's
        // worker list.
        return categoryThreads;
    }

    public Vector getCategorySessions() {
        return categorySessions;
    }

    public int getSutId() {
        return sutId;
    }

    public String getSutName() {
        return sutName;
    }

    public String getSutVersion() {
        return sutVersion;
    }

    public int getParentFailedOption() {
        return parentFailedOption;
    }

    public int getParentUnknownOption() {
        return parentUnknownOption;
    }

    public boolean isSequential() {
        return sequential;
    }

    public boolean isOrdered() {
        return ordered;
    }

    /**
     * This is the same monitor that start() notifies; waiters must synchronize on it before
     * calling wait().
     */
    public CThreadState getThreadState() {
        return threadState;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    @Override
    public int getSessionId() {
        return sessionId;
    }

    public String getSessionContext() {
        return sessionContext;
    }

    public String getSessionIntroduction() {
        return sessionIntroduction;
    }

    public String getSessionConclusion() {
        return sessionConclusion;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getOperatorEmail() {
        return operatorEmail;
    }

    public Vector getFollowerEmails() {
        return followerEmails;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public Vector getAgentIds() {
        return agentIds;
    }

    /**
     * May be null when the custom-field reply has no entry for sutId; the other SUT field getters
     * share this rule.
     */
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

    public Vector getAttachments() {
        return attachments;
    }

    public Vector getAssets() {
        return  assets;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    // - - -
    // S E T T E R S
    // - - -

    public void setSutId(int sutId) {
        // Changes only the stored id; the custom-field vectors loaded for the earlier id are not
        // reloaded.
        this.sutId = sutId;
    }

    public void setSutName(String sutName) {
        this.sutName = sutName;
    }

    public void setSutVersion(String sutVersion) {
        this.sutVersion = sutVersion;
    }

    // - - -
    // U T I L I T Y
    // - - -

    public void addTime(long time) {
        // Updates only this field; sessionData's elapsed time, set once in the constructor, does
        // not change here.
        accumulatedTime += time;
    }
}
