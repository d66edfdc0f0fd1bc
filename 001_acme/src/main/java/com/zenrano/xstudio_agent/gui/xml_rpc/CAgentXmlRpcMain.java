/*
 * Entry point for the sub-agent mode: it sets the mode flag, puts the listening port into
 * GlobalSettings.count (default 8282, overridable by --port), traces it and starts the inherited
 * main_agent. XmlRpcServerStarter opens its WebServer on that same field, so the port must be set
 * before main_agent is called.
 */
package com.zenrano.xstudio_agent.gui.xml_rpc;

import acme.AgentLauncher;
import acme.GlobalSettings;
import acme.AppContext;
import acme.LauncherContract;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * The <b>CAgentXmlRpcMain</b> is the main object allowing you to start the subagent embedding a XML-RPC server.
 */

public class CAgentXmlRpcMain extends AgentLauncher implements LauncherContract, IConstants, IConstantsThread
{
   public static void main(String[] args)
   //======================================
   {
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "constructing subagent main...");

      // mode: subagent
      GlobalSettings.mode = 2;
      GlobalSettings.count = 8282; // by default listening port = 8282

      try
      {
         // parses arguments
         for (int j = 0; j < args.length; j = j + 2)
         {
            // Only --port is recognised; other options are skipped with their following token. A
            // repeated --port keeps the last value, e.g. ["--port","9000","--port","9100"] gives
            // 9100.
            if (args[j].equals("--port"))
            {
               CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "> reading port...");
               // The value is parsed without a local catch, so "abc" raises NumberFormatException
               // and ends the process with exit code 1; no range check is made here.
               GlobalSettings.count = Integer.parseInt(args[j + 1]);
            }
         }
      }
      catch (NumberFormatException e)
      {
         CTraceUtils.trace((short)1, AppContext.logLevel, true, "[main          ]  ", "value is not an integer");
         printUsage();
         System.exit(1);
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         // Triggered when --port is the last token, as in ["--port"].
         CTraceUtils.trace((short)1, AppContext.logLevel, true, "[main          ]  ", "incorrect number of arguments");
         printUsage();
         System.exit(1);
      }
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "port: " + GlobalSettings.count);
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "------------------------------------------------");

      // starts the subagent
      main_agent(args);
   }

   /**
    * Usage text printed before exiting on a parsing failure.
    */
   private static void printUsage()
   //==============================
   {
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "Usage: XSubAgent.exe");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "Option:");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "  [--port <listening port>]");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "");
      CTraceUtils.trace((short)3, AppContext.logLevel, true, "[main          ]  ", "(by default, the listening port is set to 8282)");
   }

}
