/*
 * Entry point for the agent mode: it sets the mode flag, reads the command line as option/value
 * pairs into the shared AppContext and GlobalSettings fields, traces the resulting settings and
 * then hands the untouched argument array to the inherited main_agent. Parsing finishes before
 * main_agent is called, so the parsed values are already in place when it starts. A trailing
 * recognised option with no value ends the process with exit code 1 after the usage text is
 * printed.
 */
package com.zenrano.xstudio_agent.gui.standard;

import acme.AgentLauncher;
import acme.GlobalSettings;
import acme.AppContext;
import acme.LauncherContract;
import acme.ShortSamples;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * The <b>CAgentStandardMain</b> is the entry point of the standard agent.
 */
public class CAgentStandardMain extends AgentLauncher
      implements LauncherContract, ShortSamples, IConstants, IConstantsThread
{
   public static void main(String[] args)
   //======================================
   {
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "constructing agent main...");

      // mode: agent
      GlobalSettings.mode = 1;

      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "parsing arguments...");

      int i = 0;
      try
      {
         // displays arguments
         for (i = 0; i < args.length; i++)
         {
            CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "> arg[" + i + "]: " + args[i]);
         }

         // parses arguments
         for (int j = 0; j < args.length; j = j + 2)
         {
            // Options are read in pairs from even positions, so
            // ["--alias","a1","--headless","true"] checks indexes 0 and 2. A stray extra token
            // shifts every later pair, and an unknown option is skipped together with the token
            // after it.
            if (args[j].equals("--alias"))
            {
               // An empty string, or "none" or "-" in any case, means keep the current value, so
               // the option can be given as a placeholder.
               if (args[j + 1] != null && args[j + 1].length() > 0 && !args[j + 1].equalsIgnoreCase("none") &&
                   !args[j + 1].equalsIgnoreCase("-"))
               {
                  CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "> reading alias...");
                  // The alias is stored in AppContext.textBr, which the summary trace below prints
                  // as alias.
                  AppContext.textBr = args[j + 1];
               }
            }
            if (args[j].equals("--poolDelay"))
            {
               if (args[j + 1] != null && args[j + 1].length() > 0 && !args[j + 1].equalsIgnoreCase("none") &&
                   !args[j + 1].equalsIgnoreCase("-"))
               {
                  CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "> reading poolDelay...");
                  try
                  {
                     // A non-numeric delay is swallowed by the inner catch and the previous
                     // timeoutSeconds is kept, so this option never reaches the outer
                     // NumberFormatException handler.
                     GlobalSettings.timeoutSeconds = Integer.parseInt(args[j + 1]);
                  }
                  catch (Exception _ex)
                  {
                  }
               }
            }
            if (args[j].equals("--headless"))
            {
               if (args[j + 1] != null && args[j + 1].length() > 0 && !args[j + 1].equalsIgnoreCase("none") &&
                   !args[j + 1].equalsIgnoreCase("-"))
               {
                  CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "> reading headless...");
                  // Only "1" or "true" (case-sensitive) set the flag; "false" or any other value
                  // leaves GlobalSettings.enabled as it was. The log methods of the sub-agent
                  // classes send messages to console traces when this flag is set and to the data
                  // service otherwise.
                  if (args[j + 1].equals("1") || args[j + 1].equals("true"))
                  {
                     GlobalSettings.enabled = true;
                  }
               }
            }
         }
      }
      catch (NumberFormatException _ex)
      {
         CTraceUtils.trace((short)1, AppContext.logLevel, true, "[main          ]  ", "value is not an integer");
         printUsage();
         System.exit(1);
      }
      catch (ArrayIndexOutOfBoundsException _ex)
      {
         // Reached only when the last token is one of the three recognised options with no value
         // after it, e.g. ["--alias"]. An unknown trailing token such as ["--x"] is never indexed
         // past and passes.
         CTraceUtils.trace((short)1, AppContext.logLevel, true, "[main          ]  ", "incorrect number of arguments");
         printUsage();
         System.exit(1);
      }
      // The summary is traced after parsing, so it shows the values in effect, including values
      // left untouched by "none", "-" or a bad delay.
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "alias     : " + AppContext.textBr);
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "poolDelay : " + GlobalSettings.timeoutSeconds);
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "headless  : " + GlobalSettings.enabled);
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------");

      // starts the agent
      main_agent(args);
   }

   /**
    * Prints the usage text through the trace facility at level 3 and is called only on a parsing
    * failure, just before exit. Of the listed options, main in this class reads only --alias,
    * --poolDelay and --headless.
    */
   private static void printUsage()
   //==============================
   {
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "Usage: XAgent.exe");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "Option:");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--alias      <alias>]");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--poolDelay  <delay>] (given in seconds)");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--headless   true/false]");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--login      <username>:<password>]");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--forceIpv4  true/false]");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--overrideLf <look and feel classname>]");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--options    <java VM options>]");
   }
}
