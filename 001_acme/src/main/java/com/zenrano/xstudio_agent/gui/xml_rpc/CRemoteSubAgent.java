/*
 * Serves the remote sub-agent calls by loading a launcher class from a jar, configuring it, and
 * forwarding each lifecycle call to it. instanciateLauncher must succeed first: it fills the
 * launcher, loader and configuration fields. initialize, preRun, run, postRun and terminate then
 * use launcher and store their CReturnStatus in returnStatus, which getExecutionSteps turns into
 * XML. freeLauncher drops the launcher and closes its class loader. XmlRpcServerStarter gives
 * every request the same instance, so this state carries across separate XML-RPC calls.
 */
package com.zenrano.xstudio_agent.gui.xml_rpc;

import acme.GlobalSettings;
import acme.SqlQueryEngine;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsLog;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xlauncher.proxy.IRemoteSubAgent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <b>CRemoteSubAgent</b> implements the remote interface of the sub agent.
 * <p>
 * It delegates the calls to a <b>CLauncher</b> object loaded from a launcher
 * jar and configured by the Sub Agent.
 */
public class CRemoteSubAgent implements IConstantsLog, IConstantsResults, IRemoteSubAgent
{
   // launcher & return status
   Document document;
   /**
    * Root node of the parsed launcher configuration, passed to the launcher in
    * instanciateLauncher.
    */
   Node configNode;
   /**
    * Set only when instanciateLauncher returns 1. The lifecycle methods dereference it, so calling
    * them before that, or after freeLauncher, throws NullPointerException.
    */
   CLauncher launcher;
   /**
    * Status of the most recent lifecycle call. getExecutionSteps reads its steps, so the result
    * reflects whichever of initialize, preRun, run, postRun or terminate ran last.
    */
   CReturnStatus returnStatus;
   /**
    * Loader for the launcher jar, kept so freeLauncher can close it and release the jar file.
    */
   URLClassLoader loader;

   /**
    * Returns 1 when a CLauncher was loaded and configured, and 2 on any failure along the way. The
    * failures are: jar not found in either directory, bad URL, no main class name, class not
    * loadable or not instantiable, or an object that is not a CLauncher.
    */
   @Override
   public int instanciateLauncher(String jarName, String configurationName)
   //======================
   {
      File file;
      URL url;
      String mainName;
      Class mainClass;
      Object mainObject;

      log("------------------------------------------------------------------------");
      log("> instanciate jarName=" + jarName + " configurationName=" + configurationName + "...");
      
      // gets the configuration content
      String configurationStringNode = new org.json.JSONObject(SqlQueryEngine.getLauncherConfiguration(jarName, configurationName)).optString("configurationContent");
            
      System.out.println("***** configuration content: " + configurationStringNode);

      // The XML text comes from the configurationContent key of the JSON returned by
      // SqlQueryEngine; org.json's optString gives an empty string when that key is absent.
      document = CXmlDocumentFactory.createXMLDoc(configurationStringNode);
      // The first child of the document is taken as the configuration node handed to
      // setConfiguration.
      configNode = document.getFirstChild();

      // 1. gets the launcher jar
      log(". getting the launcher jar...");
      file = null;

      // Check in local launchers directory
      traceln((short)3, "looking locally for " + "launchers/" + jarName);
      // Paths are relative to the process working directory: launchers/<jarName> is tried first,
      // then dist/tmp/xstudio/launchers/<jarName>.
      file = new File("launchers/" + jarName);
      if (file.exists())
      {
         log("launcher file found in " + file);
      }
      else
      {
         file = new File("dist/tmp/xstudio/launchers/" + jarName);
         if (file.exists())
         {
            log("launcher file found in " + file);
         }
         else
         {
            log("launcher file not found");
            return 2;
         }
      }

      // 2. gets the url
      log(". getting the url...");
      try
      {
         url = file.toURI().toURL();
      }
      catch (MalformedURLException e)
      {
         log("invalid url");
         return 2;
      }

      // 3. gets the class loader
      log(". getting the class loader from " + url + "...");
      // The parent is this class's own loader, so CLauncher resolves to the same class inside and
      // outside the jar and the instanceof check below can succeed.
      loader = URLClassLoader.newInstance(new URL[]
      {
         url
      }, getClass().getClassLoader());

      // 4. gets the mainClass name
      log(". getting main class name...");
      // The main class name is read from the jar through CUtils.getMainClassName; null ends the
      // call with 2.
      mainName = CUtils.getMainClassName(url);
      if (mainName == null)
      {
         traceln((short)3, "couldn't get main");
         return 2;
      }

      // 5. loads the main class
      log(". loading main class " + mainName + "...");
      try
      {
         mainClass = loader.loadClass(mainName);
      }
      catch (ClassNotFoundException e)
      {
         e.printStackTrace();
         traceln((short)3, "couldn't load main");
         return 2;
      }

      // 6. instanciates the main class
      log(". instanciating main class...");
      try
      {
         // Class.newInstance needs an accessible no-argument constructor; without one, one of the
         // two exceptions caught below is thrown.
         mainObject = mainClass.newInstance();
      }
      catch (InstantiationException e)
      {
         e.printStackTrace();
         log("couldn't instanciate main");
         traceln((short)3, "couldn't instanciate main");
         return 2;
      }
      catch (IllegalAccessException e)
      {
         e.printStackTrace();
         log("couldn't instanciate main");
         traceln((short)3, "couldn't instanciate main");
         return 2;
      }

      // 7. checks if it is a launcher
      log(". checking if it is a launcher...");
      // Only a CLauncher subclass is accepted; any other main class returns 2 and leaves the
      // launcher field unchanged.
      if (mainObject instanceof CLauncher)
      {
         log("valid launcher");
         launcher = (CLauncher)mainObject;
         launcher.setConfiguration(configNode);
         // no session context comes through XML-RPC
         launcher.setContext("");
         return 1;
      }
      return 2;
   }

   /**
    * Always returns 1, and can be called repeatedly because the loader is closed only while still
    * present. Closing the loader releases the jar; System.gc only requests a collection.
    */
   @Override
   public int freeLauncher()
   //======================
   {
      log("> freeing launcher...");
      launcher = null;
      if (loader != null)
      {
         try
         {
            loader.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
         loader = null;
      }
      System.gc();
      return 1;
   }

   @Override
   public int initialize(int sutId, String sutName, String sutVersion)
   //================================================================
   {
      log("> initialize sutId=" + sutId + " sutName=" + sutName + " sutVersion=" + sutVersion + "...");
      // Each lifecycle method has the same shape: log the call, forward it to the launcher, keep
      // the returned status for getExecutionSteps, and return its integer result.
      returnStatus = launcher.initialize(sutId, sutName, sutVersion);
      log("  returning " + CUtils.resultToString(returnStatus.getResult()) + "...");
      return returnStatus.getResult();
   }

   @Override
   public int preRun(int testId, String testPath, String testName, Object[] attributes, String sutClass)
   //====================================================================================
   {
      log("  > preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
      // The untyped attribute array arriving over XML-RPC is reduced to its CTestAttribute items
      // before the launcher sees it.
      returnStatus = launcher.preRun(testId, testPath, testName, toTestAttributes(attributes), sutClass);
      log("    returning " + CUtils.resultToString(returnStatus.getResult()) + "...");
      return returnStatus.getResult();
   }

   @Override
   public int run(int executionTestId, String testPath, String testName, int testIterationIndex, int stepIndex, String callingTestpath, Object[] testcaseParams,
                         String parentTestSelenKey)
   //====================================================================================================================================================
   {
      log("    > run testId=" + executionTestId + " testPath=" + testPath + " [" + testName + "] testcaseIndex=" + stepIndex + "...");
      // Testcase parameters are likewise reduced to CTestcaseParam items; the log line above
      // labels stepIndex as testcaseIndex.
      returnStatus = launcher.run(executionTestId, testPath, testName, testIterationIndex, stepIndex, callingTestpath, toTestcaseParams(testcaseParams), parentTestSelenKey);
      log("      returning " + CUtils.resultToString(returnStatus.getResult()) + "...");
      return returnStatus.getResult();
   }

   @Override
   public int postRun(int testId, String testPath, String testName)
   //===================================
   {
      log("  > postRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
      returnStatus = launcher.postRun(testId, testPath, testName);
      log("    returning " + CUtils.resultToString(returnStatus.getResult()) + "...");
      return returnStatus.getResult();
   }

   @Override
   public int terminate()
   //====================
   {
      log("> terminate...");
      returnStatus = launcher.terminate();
      log("  returning " + CUtils.resultToString(returnStatus.getResult()) + "...");
      return returnStatus.getResult();
   }

   private void log(String message)
   //==============================
   {
      // When GlobalSettings.enabled is unset, messages go to the shared data service; when it is
      // set, for example by --headless true, they go to the console through traceln.
      if(!GlobalSettings.enabled)
      {
         GlobalSettings.dataService.displayMessage(message);
      }
      else
      {
         traceln((short)3, message);
      }
   }

   @Override
   public Node getExecutionSteps()
   //======================
   {
      Vector vector;
      Document document;
      Node node;
      Element executionStepElement;
      CExecutionStep executionStep;

      // Reads the steps of the last stored status; if no lifecycle call has run yet, returnStatus
      // is null and this throws NullPointerException.
      vector = returnStatus.getExecutionSteps();

      // create a XML Document
      document = CXmlDocumentFactory.createXMLDoc("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<object type=\"root\"/>");
      // A fresh document is built for each call, separate from the configuration document field,
      // and its root <object type="root"/> is what gets returned.
      node = document.getFirstChild();

      // populate the document
      if (vector != null)
      {
         for (int index = 0; index < vector.size(); index++)
         {
            executionStep = (CExecutionStep)vector.get(index);
            executionStepElement = document.createElement("executionStep");
            // Each step becomes one executionStep child with escaped timeStamp and message
            // attributes and the result as a decimal string. Two steps give a root with two
            // children, and a null vector gives an empty root.
            executionStepElement.setAttribute("timeStamp", CTextUtils.escapeAttributeString(executionStep.getTimestamp()));
            executionStepElement.setAttribute("result", executionStep.getResult() + "");
            executionStepElement.setAttribute("message", CTextUtils.escapeAttributeString(executionStep.getMessage()));
            node.appendChild(executionStepElement);
         }
      }

      return node;
   }

   /**
    * Keeps only the CTestAttribute entries, in order, and drops anything else: [attrA, "x", attrB]
    * gives a vector of two. A null array throws NullPointerException.
    */
   private static Vector toTestAttributes(Object[] objects)
   //======================================================
   {
      Vector vector;
      int i;

      vector = new Vector();
      for (i = 0; i < objects.length; i++)
      {
         if (objects[i] instanceof CTestAttribute)
         {
            vector.add((CTestAttribute)objects[i]);
         }
      }
      return vector;
   }

   /**
    * Same filtering as toTestAttributes, for CTestcaseParam entries.
    */
   private static Vector toTestcaseParams(Object[] objects)
   //======================================================
   {
      Vector vector;
      int i;

      vector = new Vector();
      for (i = 0; i < objects.length; i++)
      {
         if (objects[i] instanceof CTestcaseParam)
         {
            vector.add((CTestcaseParam)objects[i]);
         }
      }
      return vector;
   }

   /**
    * Level 1 goes to standard error with the "!!! " prefix and every other level goes to standard
    * output. No newline is added here, so traceln appends one; trace((short)2, "x") prints "***
    * {subagent impl.}  x".
    */
   public void trace(short pLevel, String pString)
   //=============================================
   {
      if (pLevel == 1)
      {
         System.err.print(levelPrefix(pLevel) + "{subagent impl.}  " + pString);
      }
      else
      {
         System.out.print(levelPrefix(pLevel) + "{subagent impl.}  " + pString);
      }
   }

   public void traceln(short pLevel, String pString)
   //===============================================
   {
      trace(pLevel, pString + "\n");
   }

   /**
    * Maps 1 to "!!! ", 2 to "*** " and any other level to four spaces, so messages stay aligned.
    */
   private static String levelPrefix(short pLevel)
   //=============================================
   {
      switch (pLevel)
      {
         case 1:
            return "!!! ";
         case 2:
            return "*** ";
         default:
            return "    ";
      }
   }

}
