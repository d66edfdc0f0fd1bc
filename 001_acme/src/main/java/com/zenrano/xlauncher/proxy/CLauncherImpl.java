/*
 * Spreads each launcher call over several remote sub-agents through XML-RPC and merges their
 * answers into one status. initialize reads every "SubAgent" form into four parallel vectors, then
 * builds one client configuration, client, factory and proxy per entry, and asks each proxy to set
 * up and initialize its remote launcher. preRun, run, postRun and terminate each start one
 * SwingWorker per sub-agent; the worker calls the remote method and converts the returned XML
 * execution steps. consolidateResults then waits on every worker and folds the results into one
 * global code. Index i means the same sub-agent in every vector, so initialize must have finished
 * before the other calls, which loop over the URL vector and index the proxy vector with that same
 * i.
 */
package com.zenrano.xlauncher.proxy;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingWorker;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	/**
	 * Passed to the CLauncher constructor below.
	 */
	static final String TRACE_HEADER	 =  "{proxy         }  ";
	/**
	 * Filled by initialize in step with xmlRpcServerUrlVector, so index i in each of these four
	 * vectors refers to the same sub-agent.
	 */
	private final Vector<XmlRpcClientConfigImpl> xmlRpcClientConfigVector	  = new Vector<XmlRpcClientConfigImpl>();
	private final Vector<XmlRpcClient>			 xmlRpcClientVector			  = new Vector<XmlRpcClient>();
	private final Vector<ClientFactory>			 factoryVector				  = new Vector<ClientFactory>();
	private final Vector<IRemoteSubAgent>		 remoteSubAgentVector		  = new Vector<IRemoteSubAgent>();
	/**
	 * Null until initialize runs, and replaced with fresh empty vectors on each call to
	 * initialize; its size drives the loops in preRun, run, postRun and terminate.
	 */
	private		  Vector<String>  			     xmlRpcServerUrlVector;
	private		  Vector<String>  			     jarNameVector;
	private		  Vector<String>  			     confVector;
	private		  Vector<String>  			     postFixVector;
	

	public CLauncherImpl() {
		super(TRACE_HEADER);
	}
	// -------------------------------------------------------------------------
    // Abstract Launcher interface implementation
	// -------------------------------------------------------------------------
	@Override
	/**
	 * initialize the launcher: reads the configuration of every SubAgent form,
	 * connects to each sub-agent through XML-RPC and initializes its launcher.
	 * @return status of the initialization, with the collected execution steps.
	 */
	public CReturnStatus initialize(int sutId, String sutName, String sutDescription) {		
		setSutDetails(sutId, sutName, sutDescription);
		traceln((short)3, "launcher executing in "+CUtils.getCurrentLocation()+"...");
		printConfiguration();
		
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();		
		
		// The four vectors are appended to in the same order inside the loop below, so they stay
		// parallel.
		xmlRpcServerUrlVector	= new Vector<String>();
		jarNameVector			= new Vector<String>();
		confVector				= new Vector<String>();
		postFixVector			= new Vector<String>();
		
		try {
			// getting information based on the related subAgent form
			final String SUB_AGENT = "SubAgent";
			// With zero forms every vector stays empty and initialize returns 1 with no steps; the
			// later calls then start no workers, and consolidateResults also returns 1 because
			// globalOK is never cleared.
			int nbSubAgents = getNbFormsWithName(SUB_AGENT);
			traceln((short)3, "Number of sub-agents: "+nbSubAgents);
			for (int i=0; i<nbSubAgents; i++) {
				traceln((short)3, "----------------------------------");
				traceln((short)3, "SubAgent #"+i);
				traceln((short)3, "----------------------------------");
	
				String xmlrpcServerFullUrl = getStringParamValue(SUB_AGENT, "XML-RPC URL", i);
				String jarName			   = getStringParamValue(SUB_AGENT, "Launcher", i);
				String configurationName   = getStringParamValue(SUB_AGENT, "Configuration", i);
				String scriptPostFix	   = getStringParamValue(SUB_AGENT, "Script postfix", i);
				traceln((short)3, "- xmlrpc server url  = "+xmlrpcServerFullUrl);
				traceln((short)3, "- jar name           = "+jarName);
				traceln((short)3, "- configuration name = "+configurationName);
				traceln((short)3, "- script postFix     = "+scriptPostFix);	
				
				xmlRpcServerUrlVector.add(xmlrpcServerFullUrl);
				jarNameVector	     .add(jarName);
				confVector			 .add(configurationName);
				postFixVector		 .add(scriptPostFix);
			}
		}
		catch (CParamParsingException paramParsingException) {
			traceln((short)1, "parsing error during initialization");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Exception during initialize: "+paramParsingException.getMessage()));
			CUtils.showErrorMessage(null, "Error: Outdated configuration", 
					"At least one launcher is requiring some missing configuration parameters.<br/>" +
					"This may happen when a launcher is updated and needs new or modified parameters.",
			    	"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)", 0);
			return new CReturnStatus((short)2, executionSteps); 
		}
		
		// The second pass connects in form order and stops at the first failing sub-agent;
		// sub-agents set up before it stay initialized.
		for (int i=0; i<xmlRpcServerUrlVector.size(); i++) {
			try {
				xmlRpcClientConfigVector.add(new XmlRpcClientConfigImpl());
				xmlRpcClientConfigVector.get(i).setServerURL(new URL(xmlRpcServerUrlVector.get(i)));
				xmlRpcClientConfigVector.get(i).setEncoding("UTF-8");
				// Apache XML-RPC extensions let values outside the base XML-RPC types, such as the
				// DOM Node returned by getExecutionSteps, pass over the connection.
				xmlRpcClientConfigVector.get(i).setEnabledForExtensions(true);
				// The timeout is given in milliseconds, so this is 30 seconds.
				xmlRpcClientConfigVector.get(i).setConnectionTimeout(30 * 1000);
				xmlRpcClientVector.add(new XmlRpcClient());
				xmlRpcClientVector.get(i).setConfig(xmlRpcClientConfigVector.get(i));
				factoryVector.add(new ClientFactory(xmlRpcClientVector.get(i)));
			} catch (MalformedURLException malformedUrlexception) {
				malformedUrlexception.printStackTrace();
				CUtils.showErrorMessage(null, "Error: Operation impossible", "The SubAgent "+xmlRpcServerUrlVector.get(i)+" cannot be reached", 
				    					  "Please, check that the SubAgent is up and running and listening on the right port", 0);
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "subagent wrong url: "+malformedUrlexception.getMessage()));
				return new CReturnStatus((short)2, executionSteps); 
			}
			// No network traffic happens here; the proxy sends each method call as an XML-RPC
			// request to this sub-agent's server, so connection failures show up in the next try
			// block.
			remoteSubAgentVector.add((IRemoteSubAgent)factoryVector.get(i).newInstance(IRemoteSubAgent.class));
			try {
				// The remote launcher is named by jar and configuration first, and then
				// initialized with the same SUT details this method received.
				remoteSubAgentVector.get(i).instanciateLauncher(jarNameVector.get(i), confVector.get(i));
				remoteSubAgentVector.get(i).initialize(sutId, sutName, sutDescription);
			}
			catch (Exception exception) {
				exception.printStackTrace();
				CUtils.showErrorMessage(null, "Error: Operation impossible", "The SubAgent "+xmlRpcServerUrlVector.get(i)+" cannot be reached", 
				  					  "Please, check that the SubAgent is up and running and listening on the right port", 0);
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "cannot contact subagent: "+exception.getMessage()));
				return new CReturnStatus((short)2, executionSteps);
			}
		}
		return new CReturnStatus((short)1, executionSteps); 
	}


	@Override	
	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> attributes, String testData) {
		traceln((short)3, "preRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
		// Every worker is started before any result is awaited, so the remote preRun calls run at
		// the same time, and consolidateResults then waits on them in index order.
		Vector<CPreRunSwingWorker> workerVector = new Vector<CPreRunSwingWorker>();
		for (int i=0; i < xmlRpcServerUrlVector.size(); i++) {
			workerVector.add(new CPreRunSwingWorker(testId, testPath, testName, attributeVectorToObjectArray(attributes), testData, remoteSubAgentVector.get(i), "[SubAgent#"+i+"] ", postFixVector.get(i)));
			workerVector.get(i).execute();
		}
		return consolidateResults(workerVector, false);
    }
  

	@Override	
	public CReturnStatus run(int testId, String testPath, String testName, int testCaseId, int testCaseIndex, String testCaseName, Vector<CTestcaseParam> testcaseParamVector, String testCaseData) {
		traceln((short)3, "run testId="+testId+" testPath="+testPath+" ["+testName+"] testcaseIndex="+testCaseIndex+"...");
		Vector<CRunSwingWorker> workerVector = new Vector<CRunSwingWorker>();
		for (int i=0; i < xmlRpcServerUrlVector.size(); i++) {
			workerVector.add(new CRunSwingWorker(testId, testPath, testName, testCaseId, testCaseIndex, testCaseName, paramVectorToObjectArray(testcaseParamVector), testCaseData, remoteSubAgentVector.get(i), "[SubAgent#"+i+"] ", postFixVector.get(i)));
			workerVector.get(i).execute();
		}
		// Passing true lets consolidateResults produce 0 when every sub-agent returns 0, and makes
		// 3 the result when the outcomes are mixed.
		return consolidateResults(workerVector, true);
	}
	

	@Override	
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		Vector<CPostRunSwingWorker> workerVector = new Vector<CPostRunSwingWorker>();
		for (int i=0; i < xmlRpcServerUrlVector.size(); i++) {
			workerVector.add(new CPostRunSwingWorker(testId, testPath, testName, remoteSubAgentVector.get(i), "[SubAgent#"+i+"] ", postFixVector.get(i)));				
			workerVector.get(i).execute();
		}
		return consolidateResults(workerVector, false); 
	}
	

	/**
	 * Each terminate worker also frees its remote launcher, so the sub-agents need a new
	 * initialize before they can run tests again.
	 */
	public CReturnStatus terminate() {
		Vector<CTerminateSwingWorker> workerVector = new Vector<CTerminateSwingWorker>();
		for (int i=0; i < xmlRpcServerUrlVector.size(); i++) {
			workerVector.add(new CTerminateSwingWorker(remoteSubAgentVector.get(i), "[SubAgent#"+i+"] "));				
			workerVector.get(i).execute();
		}
		return consolidateResults(workerVector, false); 
	}
	

	/**
	 * This launcher never scans physical tests; scanPhysicalTests accordingly returns an empty
	 * vector.
	 */
	@Override
	public boolean canScanPhysicalTests() {
		return false;
	}


	@Override
	public Vector<CScannedTest> scanPhysicalTests() {
		return new Vector<CScannedTest>();
	}

	
	/**
	 * Holds its own final copies of the arguments so the background thread reads only fields that
	 * cannot change; the CReturnStatus is returned typed as Object and cast back in
	 * consolidateResults.
	 */
	public class CPreRunSwingWorker extends SwingWorker<Object, Void> {
		private final int testId;
		private final String testPath;
		private final String testName;
		private final Object[] attributes; 
		private final String testData;
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;
		private final String scriptPostfix;

		CPreRunSwingWorker(int testId, String testPath, String testName, Object[] attributes, String testData, IRemoteSubAgent remoteSubAgent, String logPrefix, String scriptPostfix) {
			this.testId = testId;
			this.testPath = testPath;
			this.testName = testName;
			this.attributes = attributes;
			this.testData = testData;
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
			this.scriptPostfix = scriptPostfix;
		}

		@Override
		public Object doInBackground() {
			// The sub-agent's script postfix is appended to the test name, so "login" with postfix
			// "_a" is sent as "login_a"; the int result is narrowed to short.
			int result = remoteSubAgent.preRun(testId, testPath, testName+scriptPostfix, attributes, testData);
			// The execution steps are fetched by a second remote call made after preRun has
			// returned.
			Node executionStepsNode = remoteSubAgent.getExecutionSteps();
			Vector<CExecutionStep> executionSteps = nodeToExecutionStepVector(executionStepsNode, logPrefix);
			return new CReturnStatus((short)result, executionSteps);   
		}

		/**
		 * Runs on the Swing event thread; it is left empty because results are collected through
		 * get() in consolidateResults.
		 */
		@Override
		public void done() {
			// nothing to do here
		}
    }
	
	public class CRunSwingWorker extends SwingWorker<Object, Void> {
		private final int testId;
		private final String testPath;
		private final String testName;
		private final int testCaseId;
		private final int testCaseIndex;
		private final String testCaseName;
		private final Object[] params;
		private final String testData;
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;
		private final String scriptPostfix;

		CRunSwingWorker(int testId, String testPath, String testName, int testCaseId, int testCaseIndex, String testCaseName, Object[] params, String testData, IRemoteSubAgent remoteSubAgent, String logPrefix, String scriptPostfix) {
			this.testId = testId;
			this.testPath = testPath;
			this.testName = testName;
			this.testCaseId = testCaseId;
			this.testCaseIndex = testCaseIndex;
			this.testCaseName = testCaseName;
			this.params = params;
			this.testData = testData;
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
			this.scriptPostfix = scriptPostfix;
		}

		@Override
		public Object doInBackground() {
			// Same postfix rule as in preRun; params is the Object array built by
			// paramVectorToObjectArray.
			int result = remoteSubAgent.run(testId, testPath, testName+scriptPostfix, testCaseId, testCaseIndex, testCaseName, params, testData);
			Node executionStepsNode = remoteSubAgent.getExecutionSteps();
			Vector<CExecutionStep> executionSteps = nodeToExecutionStepVector(executionStepsNode, logPrefix);
			return new CReturnStatus((short)result, executionSteps);   
		}

		@Override
		public void done() {
			// nothing to do here
		}
    }
    
	
	public class CPostRunSwingWorker extends SwingWorker<Object, Void> {
		private final int testId;
		private final String testPath;
		private final String testName;
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;
		private final String scriptPostfix;

		CPostRunSwingWorker(int testId, String testPath, String testName, IRemoteSubAgent remoteSubAgent, String logPrefix, String scriptPostfix) {
			this.testId = testId;
			this.testPath = testPath;
			this.testName = testName;
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
			this.scriptPostfix = scriptPostfix;
		}

		@Override
		public Object doInBackground() {
			// Same postfix rule as in preRun and run.
			int result = remoteSubAgent.postRun(testId, testPath, testName+scriptPostfix);
			Node executionStepsNode = remoteSubAgent.getExecutionSteps();
			Vector<CExecutionStep> executionSteps = nodeToExecutionStepVector(executionStepsNode, logPrefix);
			return new CReturnStatus((short)result, executionSteps);   
		}

		@Override
		public void done() {
			// nothing to do here
		}
    }
	
	
	/**
	 * Carries no test details and applies no script postfix, because the remote terminate takes no
	 * arguments.
	 */
	public class CTerminateSwingWorker extends SwingWorker<Object, Void> {
		private final IRemoteSubAgent remoteSubAgent;
		private final String logPrefix;

		CTerminateSwingWorker(IRemoteSubAgent remoteSubAgent, String logPrefix) {
			this.remoteSubAgent = remoteSubAgent;
			this.logPrefix = logPrefix;
		}

		@Override
		public Object doInBackground() {
			int result = remoteSubAgent.terminate();
			Node executionStepsNode = remoteSubAgent.getExecutionSteps(); 
			Vector<CExecutionStep> executionSteps = nodeToExecutionStepVector(executionStepsNode, logPrefix);
			// freeLauncher is only called after the steps have been fetched; its own outcome is
			// not part of the returned status.
			remoteSubAgent.freeLauncher();
			return new CReturnStatus((short)result, executionSteps);   
		}

		@Override
		public void done() {
			// nothing to do here
		}
    }
    
	
	/**
	 * convert an attribute vector into an object array (for xmlrpc)
	 * @param attributeVector
	 * @return object array of attributes
	 */
	public static Object[] attributeVectorToObjectArray(Vector<CTestAttribute> attributeVector) {
		// Passing a null vector throws NullPointerException; the array holds the same
		// CTestAttribute objects as the vector.
		return attributeVector.toArray();
	}

	
	/**
	 * Same conversion as attributeVectorToObjectArray, used by run for its testcase parameters.
	 */
	public static Object[] paramVectorToObjectArray(Vector<CTestcaseParam> paramVector) {
		return paramVector.toArray();
	}
    	
	
	/**
	 * Codes used: 1 when every sub-result is 1; for run only, 0 when every sub-result is 0;
	 * otherwise 2 if any sub-result is 2; otherwise 3 for run or 6 for the other phases. For
	 * example, run with [1,0] gives 3, run with [0,0] gives 0, preRun with [1,2] gives 2, preRun
	 * with [1,0] gives 6, and an empty list gives 1.
	 */
	private CReturnStatus consolidateResults(Object workerList, boolean runType) {
		boolean globalOK  = true;
		boolean globalNOK = true;
		boolean oneError  = false;
		Vector<?> workerVector = (Vector<?>)workerList;
		Vector<CExecutionStep> consolidatedExecutionSteps = new Vector<CExecutionStep>();

		// retrieve all CReturnStatus
		for (Enumeration<?> e=workerVector.elements(); e.hasMoreElements();) {
			CReturnStatus subReturnStatus;
			try {
				// get() blocks until that worker finishes; an exception thrown inside
				// doInBackground, such as a remote failure, arrives here wrapped in an
				// ExecutionException.
				subReturnStatus = (CReturnStatus)((SwingWorker<?, ?>)e.nextElement()).get();
			} catch (Exception ex) {
				Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "couldn't retrieve the result from the thread: "+ex));
				// A worker whose result cannot be read counts as an error (2) and adds a single
				// step that describes the exception.
				subReturnStatus = new CReturnStatus((short)2, executionSteps);
			}
			
			short subResult = subReturnStatus.getResult();
			
			if (subResult != 1) {
				globalOK = false;
			}
			
			// globalNOK is only tracked for run, so for the other phases it never leads to result
			// 0.
			if (runType && subResult != 0) {
				globalNOK = false;
			}

			if (subResult == 2) {
				oneError = true;				
			}
			
			// Steps are added worker by worker in sub-agent order, so sub-agent 0's steps come
			// first.
			consolidatedExecutionSteps.addAll(subReturnStatus.getExecutionSteps());
		}
		
		// compute global result (default when results are mixed without any error)
		short result;
		if (runType) {
			result = 3;
		}
		else {
			result = 6;
		}
		// The checks are made in order of precedence: all 1 wins first, then all 0 for run, then
		// any error.
		if (globalOK == true) {
			result = 1;
		}
		else if (runType == true && globalNOK == true) {
			result = 0;
		}
		else if (oneError == true) {
			result = 2;
		}

		// build consolidated CReturnStatus corresponding to all the results
		return new CReturnStatus(result, consolidatedExecutionSteps);   
	}

	/**
	 * A null or non-Node value gives an empty vector, so a sub-agent that returns no steps adds
	 * nothing.
	 */
	private Vector<CExecutionStep> nodeToExecutionStepVector(Object executionStepsNode, String logPrefix) {
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// if sub-node is not null and is indeed a Node ==> convert all the
		// sub-execution steps
		if (executionStepsNode != null && executionStepsNode instanceof Node) {
			// In XPath, an expression starting with // selects matching elements anywhere in the
			// document that holds the node.
			NodeList executionStepsNodeList = CXmlDocumentFactory.getNodeObjListFromXPath((Node) executionStepsNode, "//executionStep");
			for (int j=0; j < executionStepsNodeList.getLength(); j++) {
				Node executionStepNode = executionStepsNodeList.item(j);
				// Each step needs timeStamp, result and message attributes. A missing attribute
				// makes getNamedItem return null and throws NullPointerException, and a
				// non-numeric result throws NumberFormatException; in both cases the exception
				// leaves doInBackground and consolidateResults turns it into status 2.
				String  timeStamp = executionStepNode.getAttributes().getNamedItem("timeStamp").getNodeValue();
				short   result = Short.parseShort(executionStepNode.getAttributes().getNamedItem("result").getNodeValue());
				String  message = executionStepNode.getAttributes().getNamedItem("message").getNodeValue();
				// The prefix marks the step's source; for example "[SubAgent#1] " with message
				// "done" gives "[SubAgent#1] done".
				executionSteps.add(new CExecutionStep(timeStamp, result, logPrefix+message));
			}
		}
		
		return executionSteps;
	}
	
}
