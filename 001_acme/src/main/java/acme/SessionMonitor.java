/*
 * Reacts to each Swing timer tick while a test session runs and closes the session once its work
 * is done. actionPerformed refreshes the agent's last-work time about once a minute. For
 * non-sequential sessions only, it applies manual stop, pause and resume from the database to the
 * local category and agent threads. It then updates progress statistics and checks whether every
 * category thread has reached state 4. Once the categories and all responsive agents are done, it
 * stops the timer, closes the session, tallies testcase results and starts an EmailSender with an
 * XML summary. After that, emailSent makes later ticks do nothing.
 */
package acme;

import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.thread.CThreadUtils;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionMonitor implements LauncherContract, IConstantsThread, ActionListener
{
    /**
     * Starts far above the per-minute threshold of 80 or 120 ticks, so the very first tick already
     * records the agent's last work time.
     */
    private int idleTicks = 1000;

    private final RefreshScheduler sessionGroup;
    private final Timer timer;

    private String sessionId;
    private String sessionName;
    private String startDate;
    private String stopDate;
    
    /**
     * One-shot flags. emailSent turns every later tick into a no-op, sessionEnded makes the
     * agent-state 4 write happen once, and allTerminatedLogged makes the log line and the session
     * thread-state notification happen once.
     */
    boolean             emailSent = false;
    boolean             sessionEnded = false;
    boolean             allTerminatedLogged = false;
    /**
     * Remembers whether a pause read from the database has already been applied, so pause and
     * resume each reach the categories only once per change.
     */
    private boolean     paused = false;
    
    RunSettings session;
    int                 sessionNumber;
    int                 categoryCount;
    Vector              categories;
    CThreadState        sessionState;
    
    /**
     * Maps an agent id (Integer) to the time in milliseconds when that agent was first seen
     * without a numeric state. Entries are never removed, so its timeout is measured from that
     * first sighting.
     */
    HashMap             agentTimes;

    /**
     * Caches the scheduler's run settings together with the session number, category count,
     * category vector and thread state, all read once here and reused on every tick.
     */
    public SessionMonitor(RefreshScheduler refreshScheduler, Timer timer)
    {
        this.sessionGroup = refreshScheduler;
        this.timer = timer;

        session = this.sessionGroup.getSettings();
        sessionNumber = session.getSessionId();
        categoryCount = session.getCategoryCount();
        categories = session.getCategoryThreads();
        sessionState = session.getThreadState(); 
        
        agentTimes = new HashMap();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
         // Once the summary email has been started, every later tick returns without doing
         // anything.
         if (!emailSent)
        {
            // one tick per timer event (500ms or 750ms)
            idleTicks += 1;

            // number of ticks in one minute
            int ticksEvery1Min = 60000 / (this.session.isSequential() ? 500 : 750);

            if (idleTicks >= ticksEvery1Min)
            {
                // we have to do this every minute during a session!
                idleTicks = 1;

                // After the reset to 1, the next update fires when the counter climbs back to the
                // threshold, roughly a minute later.
                long now = CCalendarUtils.getCurrentTimeMillis();

                short updated = SqlQueryEngine.updateAgentLastWork(AppContext.agentId, "" + now);
                    if (updated > 0)
                    {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "working agent successful (" + updated + ")");
                    }
            }
            
            String sessionStartDate = "";
            String sessionStopDate = "";
            
            // first of all, we analyze the current state of the session
            String sessionState;
            // Only non-sequential sessions react to manual stop, pause and resume. The String
            // local sessionState hides the CThreadState field of the same name, so the field is
            // reached through this.sessionState.
            if(!this.session.isSequential())
            {
                // State 10 is acknowledged by writing 11, so later ticks no longer see 10 and the
                // stop runs once. The stop terminates every local thread of every agent in every
                // category.
                sessionState = SqlQueryEngine.getSessionAgentState("" + sessionNumber, this.session.getFolderPath());

                // if session is manually stopped by the XStudio
                if(sessionState.equalsIgnoreCase("10"))
                {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "SESSION HAS BEEN MANUALLY STOPPED FROM XSTUDIO!");
                    SqlQueryEngine.updateSessionAgentState("" + sessionNumber, this.session.getFolderPath(), "11");
                    
                    for (int i = 0; i < categoryCount; i++)
                    {
                        Vector agentVector = ((CategoryWorker) categories.get(i)).getAgentThreads();
                        
                        // terminate the local threads of every agent
                        for(int j=0; j<agentVector.size(); j++)
                        {
                            Vector localVector = ((AgentThread)agentVector.get(j)).getLocalThreads();
                            
                            for(int k=0; k<localVector.size(); k++)
                            {
                                LocalThreadHandle localThreadHandle = (LocalThreadHandle)localVector.get(k);
                                localThreadHandle.terminate();
                            }
                        }
                    }
                }
                
                // we get the current state of the session
                sessionState = SqlQueryEngine.getSessionState("" + sessionNumber);

                // The session-level state is read again after the stop check. A value of 3 pauses
                // and 2 resumes, and each acts only when the paused flag shows a change.
                if(sessionState.equalsIgnoreCase("3")) // PAUSED
                {
                    if(!paused)
                    {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "SESSION HAS BEEN MANUALLY PAUSED FROM XSTUDIO!");
                        
                        for (int i = 0; i < categoryCount; i++)
                        {
                            CategoryWorker categoryWorker = (CategoryWorker) categories.get(i);
                            categoryWorker.pause();
                        }
                        
                        // and the session is marked as "paused", through its thread state
                        synchronized(this.sessionState)
                        {
                            // Setting the state and calling notify wakes a thread waiting on this
                            // state object; notify must be called while holding its monitor, hence
                            // the synchronized block.
                            this.sessionState.setState ((short) 3);
                            this.sessionState.notify();
                        }
                        
                        paused = true;
                    }
                }

                if(sessionState.equalsIgnoreCase("2"))// RUNNING
                {
                    if(paused) // manually resumed from XStudio
                    {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "SESSION HAS BEEN MANUALLY RESUMED FROM XSTUDIO!");
                        
                        for (int i = 0; i < categoryCount; i++)
                        {
                            CategoryWorker categoryWorker = (CategoryWorker) categories.get(i);
                            categoryWorker.resume();
                        }
    
                        // and the session is marked as "resumed", through its thread state
                        synchronized(this.sessionState)
                        {
                            this.sessionState.setState ((short) 2);
                            this.sessionState.notify();
                        }
                        
                        paused = false;
                    }
                }
            }
            else
            {
                // Sequential sessions skip manual control but still need the session state for the
                // agent checks further down.
                sessionState = SqlQueryEngine.getSessionState("" + sessionNumber);
            }

            // progress update of the category sessions
            Calendar now = CCalendarUtils.getTimezonedInstance();
            // Every category session's statistics are updated with the same timestamp, taken once
            // for this tick.
            Vector categorySessions = sessionGroup.getSettings().getCategorySessions();
            for (int k = 0; k < categorySessions.size(); k++)
            {
                ((SessionStatistics) categorySessions.get(k)).update(now.getTimeInMillis());
            }

            boolean allTerminated = true;

            // if any of the categories is NOT terminated yet, we do NOT launch the report and finish
            for (int i = 0; i < categories.size(); i++)
            {
                // Each category's state is read under that state object's lock. The loop stops at
                // the first category not in state 4, so a single unfinished category keeps the
                // session open.
                synchronized (((CategoryWorker) categories.get(i)).getThreadState())
                {
                    if (((CategoryWorker) categories.get(i)).getThreadState().getState() != 4)
                    {
                        allTerminated = false;
                        break;
                    }
                }
            }

            if (allTerminated == true)
            {
                if (allTerminatedLogged == false)
                {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "<ALL LOCAL CATEGORIES TERMINATED !>");

                    // Sets the whole session's thread state to 4 and notifies waiters, only on the
                    // first tick on which all categories are done.
                    synchronized (session.getThreadState())
                    {
                        session.getThreadState().setState((short) 4);
                        session.getThreadState().notify();
                    }
                    
                    allTerminatedLogged = true;
                }

                if(sessionEnded == false)
                {
                    // Writes state 4 for this session and folder once; later ticks skip the write.
                    SqlQueryEngine.updateSessionAgentState("" + sessionNumber, this.session.getFolderPath(), "4");
                    sessionEnded = true;
                }
                
                String agentId;
                int pendingAgent = 0;
                int notRespondingAgent = 0;
                String agentState;
                
                short st;
                Long lastMachTime;
                Long machTimeDelta;

                // Counts each agent whose state is not 4 as pending. Among those, an agent whose
                // state is not a number, and has stayed that way for more than 30 s, also counts
                // as not responding. Agents of a queued session (state 5) or with a numeric state
                // count only as pending.
                for(int i=0; i<session.getAgentIds().size(); i++)
                {
                    agentId = ""+session.getAgentIds().get(i);
                    
                    agentState = SqlQueryEngine.getSessionAgentState("" + sessionNumber, agentId);
                    if(!agentState.equals("4"))
                    {
                        if(!sessionState.equals("5"))
                        {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "[Active Session] the session has been really started by the agent - not in the queue anymore: " + sessionNumber);
                            
                            try
                            {
                                // A numeric state means the agent is still at work, so it stays
                                // pending and never counts as not responding.
                                st = Short.parseShort(agentState);
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "agent " + agentId + " has not yet finished its job (status: " + CThreadUtils.stateToString(st) + ")");
                            }
                            catch(NumberFormatException e1)
                            {
                                // the agent has no status yet:
                                // we check how long it has been in this situation
                                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "agent " + agentId + " has no status yet at " + CCalendarUtils.getCurrentTime());
                                if(agentTimes.get(session.getAgentIds().get(i)) == null)
                                {
                                    // if this is the first time, we just store the date
                                    agentTimes.put((Integer)session.getAgentIds().get(i), CCalendarUtils.getCurrentTimeMillis());
                                }
                                else
                                {
                                    // if not the first time, we compare the dates
                                    lastMachTime = (Long)agentTimes.get(session.getAgentIds().get(i));
                                    // Example: an agent first seen at 10000 ms and checked at
                                    // 41000 ms gives a delta of 31000. That is over the 30000
                                    // limit, so it counts as not responding on this tick.
                                    machTimeDelta = CCalendarUtils.getCurrentTimeMillis() - lastMachTime;

                                    // if he has not responded for 30s, then we consider him not responding...
                                    if(machTimeDelta > 30000)
                                    {
                                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#cat ses thread#  ", "agent "+agentId+" is not responding (timeout="+machTimeDelta+"ms)!");
                                        notRespondingAgent++;
                                    }
                                }
                            }
                            
                            
                        }
                        else
                        {
                           CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "[Inactive Session] the session is still in a queue: " + sessionNumber);
                        }
                        
                        pendingAgent++;
                    }

                }
                
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "Agent (not terminated/not responding): "+pendingAgent+"/"+notRespondingAgent);
                
                // Finishing needs every pending agent to be unresponsive. For example, three
                // agents with one done and two silent for over 30 s give 2/2 and finish, while one
                // of them reporting a numeric state gives 2/1 and waits. A session with no agents
                // also finishes.
                if(pendingAgent == 0 || pendingAgent==notRespondingAgent)
                {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#cat ses thread#  ", "ALL (available) agents terminated their jobs");
                    
                    Toolkit.getDefaultToolkit().beep();

                    // Removes this listener and stops the timer, repeating until the timer no
                    // longer reports itself running.
                    while (timer.isRunning())
                    {
                            timer.removeActionListener(this);
                            timer.stop();
                    }

                    // Batch sessions remove their self-service entry; other sessions are marked
                    // with state 4 instead.
                    if(session.isBatchMode() == true)
                    {
                        SqlQueryEngine.deleteSelfService("" + sessionNumber, AppContext.agentId, AppContext.agentInfo);
                    }
                    else
                    {
                        SqlQueryEngine.updateSessionState("" + sessionNumber, "4");
                    }

                    stopDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
                    System.out.println("- - - - sessionStopDate = " + stopDate);

                    // The locally computed stop date is written first. stopDate is then replaced
                    // by item 4 of the session details read back below.
                    SqlQueryEngine.setDate(""+sessionNumber, stopDate, "table_sess", "campaign_session_id", "campaign_session_stopDate");

                    String jsonContentSessionDetails = SqlQueryEngine.getSessionDetails("" + sessionNumber);
                    System.out.println("- - - - - jsonContentSessionDetails = " + jsonContentSessionDetails);

                    // Items 0, 1, 2 and 4 of the session details supply the id, name, start date
                    // and stop date used in the summary.
                    sessionId = CConversionUtils.getJsonformItemValue(jsonContentSessionDetails, 0);
                    sessionName = CConversionUtils.getJsonformItemValue(jsonContentSessionDetails, 1);
                    startDate = CConversionUtils.getJsonformItemValue(jsonContentSessionDetails, 2);
                    stopDate = CConversionUtils.getJsonformItemValue(jsonContentSessionDetails, 4);

                    System.out.println("- - - - - sessionId        = " + sessionId);
                    System.out.println("- - - - - sessionName      = " + sessionName);
                    System.out.println("- - - - - sessionStartDate = " + startDate);
                    System.out.println("- - - - - sessionStopDate  = " + stopDate);

                    String operatorEmail = SqlQueryEngine.getSessionOperatorEmail("" + sessionNumber);
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- operator email: " + operatorEmail);

                    String jsonContentSessionFollowerEmails = SqlQueryEngine.getSessionFollowerEmails("" + sessionNumber);
                    Vector<String> followerEmails = CConversionUtils.jsonListToStringVector(jsonContentSessionFollowerEmails, "user", "email");
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "- followers email: " + followerEmails);

                    String jsonContentSessionTestcasesResults = SqlQueryEngine.getSessionTestcasesResults("" + sessionNumber);
                    System.out.println("- - - - - jsonContentSessionTestcasesResults = " + jsonContentSessionTestcasesResults);

                    int nbSuccess = 0;
                    int nbFailure = 0;
                    int nbIndefinite = 0;
                    int nbNotExecuted = 0;
                    int nbNotExecutable = 0;
                    int nbTotal;

                    try
                    {
                        // Expects a list object whose testcase value goes through
                        // jsonConvertToArrayIfNeeded; a null result is only logged and leaves
                        // every count at zero.
                        JSONObject json = new JSONObject(jsonContentSessionTestcasesResults);
            
                        Object jsonObject = ((json.get("list")));

                        // When list is not an object this only logs. The cast below then throws
                        // ClassCastException, which the generic catch handles, so every count
                        // stays at zero.
                        if (!(jsonObject instanceof JSONObject))
                        {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "'list' does not exist");
                        }

                        JSONObject objStepList = (JSONObject) jsonObject;

                        JSONArray arrayStep = CConversionUtils.jsonConvertToArrayIfNeeded(objStepList.get("testcase"));
                        
                        if(arrayStep == null)
                        {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "'testcase array' does not exist");
                        }
                        else
                        {
                            JSONObject objStep;
                            String status;
                            short newStatus;

                            // count the results of the testcases
                            for (int i = 0; i < arrayStep.length(); i++)
                            {
                                objStep = (JSONObject) arrayStep.getJSONObject(i);

                                status = objStep.getString("status");
                                newStatus = Short.parseShort(status);
                                // Status codes 0 to 4 feed not executed, success, failure,
                                // indefinite and not executable. Other values are printed and left
                                // out of every count.
                                switch (newStatus)
                                {
                                    case 0:
                                        nbNotExecuted++;
                                        break;

                                    case 1:
                                        nbSuccess++;
                                        break;

                                    case 2:
                                        nbFailure++;
                                        break;

                                    case 3:
                                        nbIndefinite++;
                                        break;
                                        
                                    case 4:
                                        nbNotExecutable++;
                                        break;

                                    default:
                                        System.out.println("- - - - unknown result: " + newStatus);
                                        break;
                                }
                            }
                        }
                    }
                    catch (JSONException e1)
                    {
                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sess fact     ]  ", "JSONException occured!");
                    }
                    catch (Exception e1)
                    {
                        // A non-numeric status also ends up here through NumberFormatException.
                        // Counts gathered before the error are kept and the remaining testcases
                        // are skipped.
                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sess fact     ]  ", "JSONException occured!");
                    }

                    // nbTotal covers only recognised statuses, so unknown ones never affect the
                    // percentages.
                    nbTotal = nbSuccess + nbFailure + nbIndefinite + nbNotExecuted + nbNotExecutable;

                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sess fact     ]  ", "sending email with the statistics: \n- Success       : " + nbSuccess + "\n- Failure       : " + nbFailure + "\n- Indefinite    : " + nbIndefinite + "\n- Not Executed  : " + nbNotExecuted + "\n- Not Executable: " + nbNotExecutable);

                    StringBuffer sb = new StringBuffer();

                    sb.append("<id>CS_" + sessionId + "</id>");
                    sb.append("<name>" + CTextUtils.escapeAttributeString(sessionName) + "</name>");
                    sb.append("<startDate>" + startDate + "</startDate>");
                    sb.append("<stopDate>" + stopDate + "</stopDate>");
                    sb.append("<sutName>" + CTextUtils.escapeAttributeString(session.getSutName()) + "</sutName>");
                    sb.append("<sutVersion>" + CTextUtils.escapeAttributeString(session.getSutVersion()) + "</sutVersion>");
                    // Executed means every status except 0, so not-executable results count as
                    // executed. For example, 10 testcases with 2 not executed give 8.
                    sb.append("<nbTestcasesExecuted>" + (nbTotal-nbNotExecuted) + "</nbTestcasesExecuted>");
                    sb.append("<nbTestcases>" + nbTotal + "</nbTestcases>");
                    sb.append("<nbSuccess>" + nbSuccess + "</nbSuccess>");
                    sb.append("<nbFailure>" + nbFailure + "</nbFailure>");
                    sb.append("<nbIndefinite>" + nbIndefinite + "</nbIndefinite>");
                    sb.append("<nbNotExecuted>" + nbNotExecuted + "</nbNotExecuted>");
                    sb.append("<nbNotExecutable>" + nbNotExecutable + "</nbNotExecutable>");
                    sb.append("<nbTotal>" + nbTotal + "</nbTotal>");
                    // Each ratio is passed as a fraction with 2 as the precision argument, e.g. 3
                    // successes out of 4 gives 0.75. With no testcases at all, 0.0/0.0 yields NaN.
                    sb.append("<percentageSuccess>" + CConversionUtils.roundPercentageToString((double) nbSuccess / (double) nbTotal, 2) + "</percentageSuccess>");
                    sb.append("<percentageFailure>" + CConversionUtils.roundPercentageToString((double) nbFailure / (double) nbTotal, 2) + "</percentageFailure>");
                    sb.append("<percentageIndefinite>" + CConversionUtils.roundPercentageToString((double) nbIndefinite / (double) nbTotal, 2) + "</percentageIndefinite>");
                    sb.append("<percentageNotExecuted>" + CConversionUtils.roundPercentageToString((double) nbNotExecuted / (double) nbTotal, 2) + "</percentageNotExecuted>");
                    sb.append("<percentageNotExecutable>" + CConversionUtils.roundPercentageToString((double) nbNotExecutable / (double) nbTotal, 2) + "</percentageNotExecutable>");

                    // The operator address, follower addresses, sequential flag and summary go to
                    // an EmailSender that is started here. emailSent is set straight after,
                    // without waiting for the send.
                    EmailSender recipient = new EmailSender(operatorEmail, followerEmails, this.session.isSequential(), sb.toString());
                    recipient.start();

                    emailSent = true;
                }
            }
        }
    }

}
