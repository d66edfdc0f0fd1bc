/*
 * Polls the server from one background thread and drains three kinds of work each round: armed
 * sessions, then armed scanning jobs, then due schedules. Each run method asks SqlQueryEngine for
 * the first pending item and gets null from answer() when the reply lacks the item's key,
 * returning false. Otherwise it handles the item and returns whether its loop should ask again.
 * Running a session blocks the poll thread until its thread state reaches 4. A schedule only
 * creates a session in state 5, which a later runArmedSession call picks up. Settings and the
 * agent id come from the static GlobalSettings and AppContext.
 */
package com.zenrano.xstudio_agent.gui.standard;

import acme.AgentDescriptor;
import acme.AppContext;
import acme.CategoryInfo;
import acme.CategoryOptions;
import acme.GlobalSettings;
import acme.LauncherContract;
import acme.RefreshScheduler;
import acme.RunSettings;
import acme.SessionTimer;
import acme.SqlQueryEngine;
import acme.TestResultPresetter;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.Vector;

import org.json.JSONObject;

/**
 * The standard agent's pool: every GlobalSettings.timeoutSeconds (--poolDelay) it asks the server
 * for the armed sessions of this agent, the armed scanning jobs and the due schedules, and runs them.
 */
public class StandardServerStarter implements LauncherContract, IConstantsThread
{
   /**
    * Starts the poll loop in its own (non-daemon) thread, which keeps a headless agent alive.
    */
   public void startServer()
   {
      log("polling the server every " + GlobalSettings.timeoutSeconds + " seconds...");
      new Thread(() -> {
         while (true)
         {
            // The try sits inside the endless loop, so an exception only ends the current round.
            // It also skips the remaining kinds of work until after the next sleep.
            try
            {
               while (runArmedSession());
               while (runArmedScanningJob());
               while (runDueSchedule());
            }
            catch (Exception e)
            {
               log("poll failed: " + e);
            }
            // The sleep counts from the end of a drain, so rounds are at least the delay apart,
            // not on a fixed period. The 1000L makes the multiplication long.
            CUtils.sleep(GlobalSettings.timeoutSeconds * 1000L);
         }
      }, "agent pool").start();
   }

   /**
    * Runs the next armed session of this agent: the session's parallel execution picks one worker
    * per category (RunSettings), else all categories in one thread (CategoryInfo). True when the
    * server has another one.
    */
   boolean runArmedSession()
   {
      // An info or error reply, with no sessionId key, counts as no armed session.
      JSONObject armed = answer(SqlQueryEngine.runAllStandardArmedSessions(AppContext.agentId), "sessionId");
      if (armed == null) return false;
      // The id arrives as text, and a non-numeric value throws NumberFormatException up to the
      // poll loop.
      int sessionId = Integer.parseInt(armed.getString("sessionId"));
      log("running session " + sessionId + " (" + armed.optString("sessionName") + ")...");

      Vector categories = new Vector();
      Vector categoryOptions = new Vector();
      String configurations = SqlQueryEngine.getSessionConfigurations("" + sessionId);
      // The three vectors come from the same configuration list and are read by the same index i,
      // so entry i of categories pairs with entry i of categoryOptions.
      Vector<String> categoryIds = CConversionUtils.jsonListToStringVector(configurations, "configuration", "categoryId");
      Vector<String> confIds = CConversionUtils.jsonListToStringVector(configurations, "configuration", "id");
      Vector<String> categoryNames = CConversionUtils.jsonListToStringVector(configurations, "configuration", "categoryName");
      for (int i = 0; i < categoryIds.size(); i++)
      {
         // Each configuration costs two further server calls: one for the category's jar name and
         // one for the configuration's XML content.
         categories.add(new AgentDescriptor(Integer.parseInt(categoryIds.get(i)), categoryNames.get(i), jarName(categoryIds.get(i))));
         categoryOptions.add(new CategoryOptions(Integer.parseInt(confIds.get(i)), configurationXml(confIds.get(i))));
      }

      // Both session types get the same arguments except the fifth boolean, which is true only for
      // RunSettings.
      if (armed.optBoolean("parallelExecution"))
      {
         RunSettings session = new RunSettings(sessionId, categories, categoryOptions, false, true, false, AppContext.agentId, false, new Vector(), GlobalSettings.active);
         new RefreshScheduler(session).start();
         session.start();
         // No other work is polled until the session's state reaches 4.
         waitForTheEnd(session.getThreadState());
      }
      else
      {
         CategoryInfo session = new CategoryInfo(sessionId, categories, categoryOptions, false, false, false, AppContext.agentId, false, new Vector(), GlobalSettings.active);
         new SessionTimer(session).start();
         session.start();
         waitForTheEnd(session.getCategoryThreadState());
      }
      log("session " + sessionId + " done");
      // This value drives the while loop in startServer, so the next armed session is fetched at
      // once.
      return armed.optBoolean("additionalSessionAvailable");
   }

   /**
    * Runs the next armed scanning job of this agent: its category's launcher scans the physical
    * tests and each test found is created on the server with its testcases.
    */
   boolean runArmedScanningJob()
   {
      JSONObject job = answer(SqlQueryEngine.getFirstAvailableArmedScanningJob(AppContext.agentId), "scanningJobId");
      if (job == null) return false;
      String jobId = job.getString("scanningJobId");
      log("running scanning job " + jobId + "...");
      // The job is set to status 2 before its launcher is loaded, and the final status is written
      // afterwards.
      SqlQueryEngine.updateScanningJob(jobId, "2", "");

      CLauncher launcher = TestResultPresetter.loadLauncher(jarName(job.getString("categoryId")), configurationXml(job.getString("confId")));
      // The status stays 4 unless a step fails. It becomes 6 when there is no launcher, when the
      // launcher cannot scan, when any createTestcase returns 0 or less, or when scanning throws.
      // A single failed test marks the job 6, but the later tests are still created.
      String status = "4";
      if (launcher == null || !launcher.canScanPhysicalTests())
      {
         status = "6";
      }
      else try
      {
         Vector<CScannedTest> tests = launcher.scanPhysicalTests();
         for (CScannedTest test : tests)
         {
            // A null description is sent as an empty string. The testcases value is the vector's
            // toString text, a string rather than a JSON array.
            String testcases = new JSONObject().put("name", test.getName()).put("description", test.getDescription() == null ? "" : test.getDescription())
                  .put("testcases", test.getScannedTestcaseVector().toString()).toString();
            if (SqlQueryEngine.createTestcase(test.getCanonicalPath(), testcases) <= 0)
            {
               status = "6";
            }
         }
         log(tests.size() + " physical tests scanned");
      }
      catch (Exception e)
      {
         status = "6";
         log("scanning job " + jobId + " failed: " + e);
      }
      // This update is reached on every path, because the catch does not rethrow.
      SqlQueryEngine.updateScanningJob(jobId, status, "");
      return job.optBoolean("additionalScanningJobAvailable");
   }

   /**
    * Turns the next due schedule into a session: created with the schedule's campaign, SUT, rules
    * and monitoring, given its agents, configurations, attributes, parameters and followers, then
    * armed (state 5) for the agents' next poll.
    */
   boolean runDueSchedule()
   {
      JSONObject schedule = answer(SqlQueryEngine.detectFirstAvailableSchedule(AppContext.agentId), "scheduleId");
      if (schedule == null) return false;
      String scheduleId = schedule.getString("scheduleId");
      log("creating a session from schedule " + scheduleId + " (" + schedule.optString("scheduleName") + ")...");

      JSONObject options = answer(SqlQueryEngine.getScheduleExecutionOptions(scheduleId), "object");
      // With no options reply or no option object, an empty JSONObject stands in, so
      // onParentFailed and onParentUnknown are passed as null.
      JSONObject option = options == null ? new JSONObject() : options.getJSONObject("object").optJSONObject("option");
      if (option == null) option = new JSONObject();
      // When the schedule has a monitoringId, this agent is also passed as the monitoring agent;
      // otherwise both are null.
      String monitoringId = schedule.optString("monitoringId", null);
      int sessionId = SqlQueryEngine.createSession(schedule.getString("campaignId"), schedule.getString("sutId"), AppContext.agentId, scheduleId,
            option.optString("onParentFailed", null), option.optString("onParentUnknown", null), monitoringId == null ? null : AppContext.agentId, monitoringId, schedule.optString("pick", null));
      // On failure the method returns false, so any other due schedules wait for the next round.
      if (sessionId <= 0)
      {
         log("couldn't create the session of schedule " + scheduleId);
         return false;
      }
      String agents = SqlQueryEngine.getScheduleAgents(scheduleId);
      String configurations = SqlQueryEngine.getScheduleConfigurations(scheduleId);
      Vector<String> categoryIds = CConversionUtils.jsonListToStringVector(configurations, "configuration", "categoryId");
      Vector<String> confIds = CConversionUtils.jsonListToStringVector(configurations, "configuration", "id");
      Vector<String> agentIds = CConversionUtils.jsonListToStringVector(agents, "agent", "id");
      // Agent ids, instance counts and synchronizations are flattened into delimited strings in
      // the same list order. Here pick defaults to "1", while createSession received null when
      // pick was absent.
      SqlQueryEngine.updateSessionAgents("" + sessionId, CConversionUtils.vectorToDelimitedString(agentIds), CConversionUtils.vectorToDelimitedString(CConversionUtils.jsonListToStringVector(agents, "agent", "nbInstances")),
            CConversionUtils.vectorToDelimitedString(CConversionUtils.jsonListToStringVector(agents, "agent", "synchronization")), schedule.optString("pick", "1"));
      for (String agentId : agentIds)
      {
         SqlQueryEngine.insertSessionAgent("" + sessionId, agentId);
      }
      // Category and configuration ids are paired by index, as in runArmedSession.
      for (int i = 0; i < categoryIds.size(); i++)
      {
         SqlQueryEngine.updateSessionConfigurations("" + sessionId, categoryIds.get(i), confIds.get(i));
      }
      SqlQueryEngine.insertSessionAttributes("" + sessionId, SqlQueryEngine.getScheduleAttributes(scheduleId));
      SqlQueryEngine.insertSessionParams("" + sessionId, SqlQueryEngine.getScheduleParams(scheduleId));
      Vector<String> followerIds = CConversionUtils.jsonListToStringVector(SqlQueryEngine.getScheduleFollowerEmails(scheduleId), "user", "id");
      // Followers are written only when the schedule has at least one.
      if (followerIds.size() > 0)
      {
         SqlQueryEngine.updateSessionsFollowers("" + sessionId, CConversionUtils.vectorToDelimitedString(followerIds));
      }
      // Arming is the last step, after the agents, configurations, attributes, parameters and
      // followers are stored.
      SqlQueryEngine.updateSessionState("" + sessionId, "5");
      log("session " + sessionId + " created and armed");
      // This always returns true, so the loop stops only when detectFirstAvailableSchedule gives a
      // reply without a scheduleId.
      return true;
   }

   /** a session stays armed or running on the server while it runs: the pool polls again once it has ended (state 4) */
   private static void waitForTheEnd(com.zenrano.xcommon.thread.CThreadState state)
   {
      // The state is checked every 500 ms with no time limit.
      while (state.getState() != 4)
      {
         CUtils.sleep(500);
      }
   }

   /** the server's answer as JSON when it holds key (an info/error answer, or none, gives null) */
   private static JSONObject answer(String response, String key)
   {
      // Leading whitespace is tolerated, and plain-text or null replies give null. A reply that
      // starts with "{" but is not valid JSON makes JSONObject throw.
      if (response == null || !response.trim().startsWith("{")) return null;
      JSONObject json = new JSONObject(response);
      return json.has(key) ? json : null;
   }

   private static String jarName(String categoryId)
   {
      String response = SqlQueryEngine.getCategoryJarName(categoryId);
      // A JSON reply yields its jarName, or an empty string when the key is missing. Any other
      // reply, including null, is returned unchanged as the jar name.
      return response != null && response.trim().startsWith("{") ? new JSONObject(response).optString("jarName") : response;
   }

   private static String configurationXml(String confId)
   {
      String response = SqlQueryEngine.getConfigurationContent(confId);
      // This follows the same rule as jarName: the configurationContent of a JSON reply, otherwise
      // the raw reply.
      return response != null && response.trim().startsWith("{") ? new JSONObject(response).optString("configurationContent") : response;
   }

   private void log(final String message)
   {
      // When GlobalSettings.enabled is false the message goes to dataService; otherwise it is
      // traced at level 3 with the pool's header.
      if (!GlobalSettings.enabled)
      {
         GlobalSettings.dataService.displayMessage(message);
      }
      else
      {
         CTraceUtils.trace((short)3, AppContext.logLevel, true, "[agent pool    ]  ", message);
      }
   }
}
