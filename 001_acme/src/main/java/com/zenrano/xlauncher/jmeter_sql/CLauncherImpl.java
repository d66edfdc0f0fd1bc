/*
 * Runs SQL load tests through JMeter and turns the results into a verdict, a chart and report
 * attachments. initialize reads the configuration and starts one JMeter server process that is
 * kept for the launcher's lifetime. preRun splits the test's .sql file into queries and writes a
 * JMeter test plan into the temporary folder. run starts a client process on that plan, then
 * parseResults reads the matching .jtl file to compute the average time, a top-N maximum and the
 * failure rate. postRun deletes the per-test files and terminate kills the server.
 * uniqueIdentifier and sqlQueries, set by preRun, are read by run and parseResults, so each test
 * needs preRun before run, all after initialize and before terminate.
 */
package com.zenrano.xlauncher.jmeter_sql;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * <li>Description of the code</li>
 * There's a main jmeter server process running during the whole lifecycle of the launcher,
 * but for each test, we start a dedicated jmeter client process, that shuts down once the test finished running.
 */

public class CLauncherImpl extends CLauncher implements IConstantsResults {
	
	// ------------------------------------------------------------------------
	// ATTRIBUTES
	// ------------------------------------------------------------------------

	final static String TRACE_HEADER = "{jmeter_sql    }  ";

	final static String JAVA_INTERPRETER_EXE = CUtils.getExecutableName("java");
	/**
	 * Passed to the server with -j as a relative name; serverLogFile resolves the same name inside
	 * the install's bin folder, which is also the folder handed to the runners.
	 */
	final static String JMETER_SERVER_LOG_NAME = "jmeter-server.log";
	/** Some JVM params are customized here><br/>
	 * (These settings are useful when running several sub processes, to avoid reaching the java limits
	 */
	final static String JMETER_SERVER_ARGUMENTS 
	= "-XX:+HeapDumpOnOutOfMemoryError -Xms512m -Xmx512m " +
			"-XX:NewSize=128m -XX:MaxNewSize=128m -XX:SurvivorRatio=8 -XX:TargetSurvivorRatio=50 -XX:MaxTenuringThreshold=2 -XX:MaxLiveObjectEvacuationRatio=20 " +
			"-Dsun.rmi.dgc.client.gcInterval=600000 -Dsun.rmi.dgc.server.gcInterval=600000 -XX:PermSize=64m -XX:MaxPermSize=64m "
			+ "-jar \"ApacheJMeter.jar\" -s -j " + JMETER_SERVER_LOG_NAME;
	/**
	 * Client script in the install's bin folder; run invokes it once per test with the quoted .jmx
	 * path as its only argument.
	 */
	final static String JMETER_CLIENT_CMD_NAME = "jmeter-n-r.cmd";
	
	/**
	 * Full server command line: the quoted java executable under javaInstallPath's bin folder
	 * followed by JMETER_SERVER_ARGUMENTS, built in initialize.
	 */
	private String jMeterServerInterpreter;
	private String javaInstallPath;
	private String testRootPath;
	private String serverType;
	private String serverName;
	private String port;
	private String databaseName;
	private String userName;
	private String password;
	/**
	 * In seconds as configured; generateJmxFile writes it into the pool timeout multiplied by
	 * 1000, so 30 becomes 30000.
	 */
	private int timeoutRequest;
	/**
	 * Percentage; run fails the test only when measuredFailureRate is strictly greater, so a rate
	 * equal to it passes.
	 */
	private Float acceptableFailureRate;
	/**
	 * Written as the thread group ramp time of the plan, in seconds.
	 */
	private int timeToReachMaxLoad;
	private int nbSimulatedUsers;
	private int nbRequestsPerUser;
	/**
	 * How many of the largest response times parseResults averages into maximum; zero or less
	 * yields a maximum of 0.
	 */
	private int nbValuesToComputeMaxTime;
	/**
	 * testName and testId joined by an underscore, e.g. "login_42"; it prefixes the .jmx, .jtl,
	 * .log, masked .jmx and chart files of the current test.
	 */
	private String uniqueIdentifier;
	/**
	 * Pieces of the .sql file split on every semicolon, trailing empty piece included;
	 * getNbQueries decides how many of them count as queries.
	 */
	private String[] sqlQueries;
	private File workingDir;
	private File serverLogFile;
	private File execFile;
	private File execDir;
	/**
	 * average, maximum and measuredFailureRate hold the figures of the last parseResults call and
	 * are overwritten on each run.
	 */
	private float average = 0;
	private float maximum = 0;
	private float measuredFailureRate = 0;
	/**
	 * Null until initialize reaches the launch step; terminate dereferences it.
	 */
	private CRunner jmeterServer = null;
	/**
	 * Receives the server's output; each initialize recreates it empty.
	 */
	private File jmeterServerTraceFile;

	
	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------
	
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}
	
	/**
	 * Reads every configuration parameter, prepares the trace file and server log, then starts the
	 * JMeter server. Returns code 1 after the server reports status 1. Returns code 6 on a missing
	 * parameter, an uncreatable trace file or any other launch status, with the steps gathered in
	 * messages.
	 */
	@Override
	public CReturnStatus initialize(int id, String name, String mapping) {
		setSutDetails(id, name, mapping);
		
		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");

		printConfiguration();
		
		// Initialize messages
		Vector<CExecutionStep> messages = new Vector<CExecutionStep>();
		// The first parameter that cannot be read throws CParamParsingException, so fields after
		// it keep their previous values and the server is not started.
		try 
		{
			// Reading configuration parameters
			javaInstallPath = getStringParamValue("General", "Java install path");
			testRootPath = getStringParamValue("General", "Test root path");
			timeoutRequest = getIntegerParamValue("General", "Request timeout (seconds)");
			// The value arrives as text and is parsed as a percentage, e.g. "5" gives 5.0.
			acceptableFailureRate = Float.parseFloat(getStringParamValue("General", "Acceptable failure rate (%)"));
			nbSimulatedUsers = getIntegerParamValue("General", "Nb simulated users");
			timeToReachMaxLoad = getIntegerParamValue("General", "Time to reach max load (seconds)");
			nbRequestsPerUser = getIntegerParamValue("General", "Nb requests per user");
			nbValuesToComputeMaxTime = getIntegerParamValue("General", "Nb values to compute max time");
			workingDir = new File(getStringParamValue("JMeter", "Temporary folder"));
			// execDir, serverLogFile and execFile all sit in the install's bin folder, where the
			// relative jar and log names of the server command are expected.
			execDir = new File(getStringParamValue("JMeter", "JMeter install directory")+"/bin");
			serverLogFile = new File(getStringParamValue("JMeter", "JMeter install directory")+"/bin/"+JMETER_SERVER_LOG_NAME);
			execFile = new File(getStringParamValue("JMeter", "JMeter install directory")+"/bin/"+JMETER_CLIENT_CMD_NAME);
			serverType = getStringParamValue("Database", "Server type");
			
			serverName = getStringParamValue("Database", "Server name");
			port = getStringParamValue("Database", "Port");
			databaseName = getStringParamValue("Database", "Database name");
			userName = getStringParamValue("Database", "User name");
			password = getStringParamValue("Database", "Password");
			
			// Set default jmeter server command file
			jMeterServerInterpreter = CFileUtils.quoteFilePath(javaInstallPath + "/bin/" + JAVA_INTERPRETER_EXE) + " " + JMETER_SERVER_ARGUMENTS;
		}
		catch (CParamParsingException e)
		{
			traceln((short) 1, "parsing error during initialization");
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Exception during initialize: "+e.getMessage()));
			// Shows a dialog asking the user to create a fresh configuration before the code-6
			// status is returned.
			CUtils.showErrorMessage(null, "Error: Outdated configuration", "At least one launcher is requiring some missing configuration parameters.<br/>" +
					"This may happen when a launcher is updated and needs new or modified parameters.", "Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>(and of course select this new configuration)", 0);
			return new CReturnStatus((short) 6, messages);
		}
		
		// Creates trace file for traces output by jmeter server
		jmeterServerTraceFile = new File("jmeter_server_traces.txt");
		// Delete traces file from previous launch
		if (jmeterServerTraceFile.exists()) 
			jmeterServerTraceFile.delete();
		// Create new trace file
		try 
		{
			// The relative name resolves against the launcher's current directory; the delete
			// above means each launch starts with an empty trace file.
			jmeterServerTraceFile.createNewFile();
		} 
		catch (IOException e) 
		{
			traceln((short) 1, "Could not create file " + jmeterServerTraceFile);
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Could not create file " + jmeterServerTraceFile));
			return new CReturnStatus((short) 6, messages);
		}
		
		// Launches jmeter server for the duration of the launcher
		// First, cleanup previous log, if there is one
		if (serverLogFile.exists()){
			// Removes the log of an earlier session before the new server writes to it.
			serverLogFile.delete();
		}
		// Launch jmeter server
		jmeterServer = new CRunner("[JMeter Server] ", jMeterServerInterpreter, execDir);
		// The runner gets the command built above, execDir and the trace file; only status 1 is
		// treated as a successful launch.
		short status = jmeterServer.requestAction((short) 0, (short) -1, jmeterServerTraceFile);
		if (status == 1)
		{
			traceln((short) 3, "jmeter server launched successfully");
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "initialize: jmeter server successfully launched!"));
			// Pauses 3000 ms before returning, so the first preRun begins at least three seconds
			// after the launch.
			CUtils.sleep(3000);
			return new CReturnStatus((short) 1, messages);
		}
		else
		{
			traceln((short) 1, "couldn't run jmeter server!");
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "initialize: couldn't run jmeter server! Maybe a server is already running"));
			return new CReturnStatus((short) 6, messages);
		}
	}
	
	/**
	 * Prepares one test: sets uniqueIdentifier, clears the test's old files from the temporary
	 * folder, splits its .sql file into sqlQueries and writes the plan. Returns code 1 when the
	 * plan is written, and code 6 when writing fails or any exception escapes.
	 */
	@Override
	public CReturnStatus preRun(int testId, String testFolder, String testName, Vector<CTestAttribute> attributes, String reportFullPath) 
	{
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testFolder + " [" + testName + "]...");

		// postRun rebuilds this same name from its own testName and testId, so both must receive
		// the same pair to act on the same files.
		uniqueIdentifier = testName+"_"+testId;
		Vector<CExecutionStep> messages = new Vector<CExecutionStep>();
		
		// Cleanup previous files, if there are some
		if (workingDir.isDirectory())
		{
			// Matching is by substring, so for testName "load" both "load_3.jtl" and
			// "reload_7.png" are deleted; this also removes the charts and masked plans that
			// postRun leaves behind.
			File[] files = workingDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].getName().contains(testName))
				{
					traceln((short) 3, "deleting file " + files[i] + "...");
					files[i].delete();
				}
			}
		}
		
		// Read sql queries from test file
		File file = new File(testRootPath + "/" + testFolder + "/" + testName + ".sql");
		traceln((short) 3, "reading test " + file + "...");
		String content = CFileUtils.FileToString(file);
		// The limit of -1 keeps trailing empty strings: "SELECT 1; SELECT 2;" gives ["SELECT 1", "
		// SELECT 2", ""], and an empty file gives [""], so the array is never empty.
		sqlQueries = content.split(";", -1);
		traceln((short) 3, "sql queries: " + sqlQueries);
		
		// Generate the jmx file
		try 
		{
			// generateJmxFile adds its own steps to messages, which go back with either status.
			if (generateJmxFile(messages))
				return new CReturnStatus((short) 1, messages);
			else
				return new CReturnStatus((short) 6, messages);
		} 
		catch (Exception e) 
		{
			// The caught exception is dropped; only the messages already added go back with code
			// 6.
			return new CReturnStatus((short) 6, messages);
		}
	}

	/**
	 * Runs the prepared plan with the client script and grades the result. It returns code 6 when
	 * the script is missing, the results cannot be read or the runner reports status 2. It returns
	 * code 2 when no .jtl file exists or the failure rate exceeds acceptableFailureRate, and code
	 * 1 otherwise. The verdict relies on average and measuredFailureRate, which parseResults sets
	 * just before.
	 */
	@Override
	public CReturnStatus run(int executionId, String testPath, String testName, int testcaseId, int testcaseIdx, String testcaseCustomizations, Vector<CTestcaseParam> testcaseParams, String reportPath) 
	{
		traceln((short) 3, "run testId="+executionId+" Test:"+testPath+"/"+testName+" testcaseIndex="+testcaseIdx+"...");

		// Cleanup previous log, if there is one
		if (serverLogFile.exists())
		{
			// Clears the server log before the test, so the copy that parseResults attaches can
			// only hold what is written afterwards.
			serverLogFile.delete();
		}

		// The runner command is the quoted client script followed by the quoted path of
		// uniqueIdentifier.jmx, with execDir; its status is read before a 500 ms pause, and
		// parsing follows.
		Vector<CExecutionStep> messages = new Vector<CExecutionStep>();

		// Check if the binary exists
		if (execFile.exists()){
			// Creates a runner that will execute the test
			CRunner runner = new CRunner("["+executionId+"] "+testPath+":"+testName+"."+testcaseIdx, CFileUtils.quoteFilePath(execFile.getPath()) + " " + CFileUtils.quoteFilePath(workingDir.getPath()+"/"+uniqueIdentifier+".jmx"), execDir);
			// Launch the test
			short status = runner.requestAction((short) 0, (short) -2);
			// Slows down a bit
			CUtils.sleep(500);
			// Now parse the result file that has been generated
			try 
			{
				// parseResults records a missing .jtl itself and returns with zero counts, which
				// the existence check below turns into code 2; a read error during parsing lands
				// in the IOException branch.
				parseResults(messages);
			} 
			catch (FileNotFoundException e) 
			{
				traceln((short) 1, "couldn't find the result file");
				messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Couldn't find the result file"));
				return new CReturnStatus((short) 6, messages);
			}
			catch (IOException e) 
			{
				traceln((short) 1, "couldn't read the result file");
				messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Couldn't read the result file"));
				return new CReturnStatus((short) 6, messages);
			}
			if (new File(workingDir.getPath()+"/"+uniqueIdentifier+".jtl").exists()) {
				// A runner status of 2 outranks the failure rate. With acceptableFailureRate 5 and
				// a measured 6, any other status gives code 2 with the exceeded message, while
				// status 2 gives code 6 whatever the rate.
				if (status == 2 || (acceptableFailureRate < measuredFailureRate))
				{
					if (status == 2) {
						messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Execution failed"));
						return new CReturnStatus((short) 6, messages);
					}
					else {
						messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Failure rate exceeded: " + measuredFailureRate +"% - acceptable failure rate: " + acceptableFailureRate + "%"));
						return new CReturnStatus((short) 2, messages);
					}
				}
				else
				{
					// Both figures come from parseResults: the rate is a percentage of planned
					// samples and average is in milliseconds.
					messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Acceptable failure rate: " + measuredFailureRate + "% - average time to execute a request: " + average + "ms"));
					return new CReturnStatus((short) 1, messages);
				}
			}
			else //=> no result file
			{
				// No step is added here, so messages holds only what parseResults recorded, such
				// as its missing-file step.
				return new CReturnStatus((short) 2, messages);
			}
		}
		else
		{
			traceln((short) 1, "Could not find JMeter binary. Please, check it is correctly installed in " + execDir.toString());
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Could not find JMeter binary. Please, check it is correctly installed in " + execDir.toString()));
			return new CReturnStatus((short) 6, messages);
		}
	}
	/**
	 * Deletes the plan, result and log files of the given test from the temporary folder and
	 * returns code 1 with no steps. The masked plan and chart file are left for the next matching
	 * preRun to remove.
	 */
	@Override
	public CReturnStatus postRun(int testId, String testPath, String testName) 
	{
		Vector<CExecutionStep> messages = new Vector<CExecutionStep>();
		
		// Delete files
		File jmxFile = new File(workingDir.getPath()+"/"+testName+"_"+testId+".jmx");
		File jtlFile = new File(workingDir.getPath()+"/"+testName+"_"+testId+".jtl");
		File logFile = new File(workingDir.getPath()+"/"+testName+"_"+testId+".log");
		if (jmxFile != null) {
			if (jmxFile.exists()) 
				CFileUtils.deleteFile(jmxFile);
		}
		if (jtlFile != null) {
			if (jtlFile.exists()) 
				CFileUtils.deleteFile(jtlFile);
		}
		if (logFile != null) {
			if (logFile.exists()) 
				CFileUtils.deleteFile(logFile);
		}

		return new CReturnStatus((short) 1, messages);
		
	}

	@Override
	public CReturnStatus terminate() 
	{
		// Kills server
		traceln((short) 3, "terminate killing jmeter server...");
		// Needs initialize to have reached the launch step, since jmeterServer is null until then.
		jmeterServer.killProcess();
		Vector<CExecutionStep> messages = new Vector<CExecutionStep>();
		messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, "Terminate"));
		return new CReturnStatus((short) 1, messages);
	}

	/**
	 * Physical test scanning is not offered, and scanPhysicalTests accordingly returns an empty
	 * vector.
	 */
	@Override
	public boolean canScanPhysicalTests() 
	{
		return false;
	}

	@Override
	public Vector<CScannedTest> scanPhysicalTests() 
	{
		return new Vector<CScannedTest>();
	}
	
	/** Escapes a text so it can be placed inside an xml element */
	private static String escapeXml(String text) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c", whereas replacing it last would turn "&lt;" into
		// "&amp;lt;". Used for element text.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Number of queries in the test file; an empty text after the last semicolon is not a query */
	private int getNbQueries() {
		// Drops the last piece only when it is blank: "SELECT 1; SELECT 2;" has three pieces and
		// gives 2, "SELECT 1; SELECT 2" also gives 2, and an empty file, split to [""], gives 0.
		// Blank pieces elsewhere, as in "A;;B", still count.
		return sqlQueries.length - (sqlQueries[sqlQueries.length-1].trim().length() == 0 ? 1 : 0);
	}

	/** Generate the jmx file */
	private boolean generateJmxFile(Vector<CExecutionStep> messages) {
		// Database part : different between MSSQL or MySQL
		String database = "";
		// Only the exact, case-sensitive values "MySQL" and "MSSQL" add a URL and driver; any
		// other server type leaves the fragment empty and the pool without them.
		if (serverType.equals("MySQL")) {
			database = "<stringProp name=\"dbUrl\">jdbc:mysql://" + serverName + ":" + port + "/" + 
			databaseName + "</stringProp>" +
			"<stringProp name=\"driver\">com.mysql.jdbc.Driver</stringProp>";
		}
		else if (serverType.equals("MSSQL")) {
			database = "<stringProp name=\"dbUrl\">jdbc:jtds:sqlserver://" + serverName + ":" + port + "/" 
			+ databaseName + "</stringProp>" +
			"<stringProp name=\"driver\">net.sourceforge.jtds.jdbc.Driver</stringProp>";
		}

		// Builds the plan as one string of appended fragments: a test plan holding one thread
		// group, whose tree holds the connection pool, one sampler per query and four result
		// collectors. The method returns true only after the file is written.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<jmeterTestPlan version=\"1.2\" properties=\"2.1\">");
		sb.append("\t<hashTree>");
		sb.append("\t\t<TestPlan guiclass=\"TestPlanGui\" testclass=\"TestPlan\" testname=\"test plan\" enabled=\"true\">");
		sb.append("\t\t\t<stringProp name=\"TestPlan.comments\"/>");
		sb.append("\t\t\t<boolProp name=\"TestPlan.functional_mode\">false</boolProp>");
		sb.append("\t\t\t<boolProp name=\"TestPlan.serialize_threadgroups\">false</boolProp>");
		sb.append("\t\t\t<elementProp name=\"TestPlan.user_defined_variables\" elementType=\"Arguments\" guiclass=\"ArgumentsPanel\" testclass=\"Arguments\" testname=\"Predefined varibales\" enabled=\"true\">");
		sb.append("\t\t\t\t<collectionProp name=\"Arguments.arguments\"/>");
		sb.append("\t\t\t</elementProp>");
		sb.append("\t\t\t<stringProp name=\"TestPlan.user_define_classpath\"/>");
		sb.append("\t\t</TestPlan>");
		sb.append("\t\t<hashTree>");
		sb.append("\t\t\t<ThreadGroup guiclass=\"ThreadGroupGui\" testclass=\"ThreadGroup\" testname=\"DB Users\" enabled=\"true\">");
		sb.append("\t\t\t\t<elementProp name=\"ThreadGroup.main_controller\" elementType=\"LoopController\" guiclass=\"LoopControlPanel\" testclass=\"LoopController\" testname=\"Loop controller\" enabled=\"true\">");
		sb.append("\t\t\t\t\t<boolProp name=\"LoopController.continue_forever\">false</boolProp>");
		// Each simulated user loops this many times over all samplers, which is why parseResults
		// plans users × requests × queries samples.
		sb.append("\t\t\t\t\t<stringProp name=\"LoopController.loops\">" + nbRequestsPerUser + "</stringProp>");
		sb.append("\t\t\t\t</elementProp>");
		// One JMeter thread per simulated user, started over ramp_time seconds.
		sb.append("\t\t\t\t<stringProp name=\"ThreadGroup.num_threads\">" + nbSimulatedUsers + "</stringProp>");
		sb.append("\t\t\t\t<stringProp name=\"ThreadGroup.ramp_time\">" + timeToReachMaxLoad + "</stringProp>");
		sb.append("\t\t\t\t<longProp name=\"ThreadGroup.start_time\">1271079393000</longProp>");
		sb.append("\t\t\t\t<longProp name=\"ThreadGroup.end_time\">1271079393000</longProp>");
		sb.append("\t\t\t\t<boolProp name=\"ThreadGroup.scheduler\">false</boolProp>");
		sb.append("\t\t\t\t<stringProp name=\"ThreadGroup.on_sample_error\">continue</stringProp>");
		sb.append("\t\t\t\t<stringProp name=\"ThreadGroup.duration\"/>");
		sb.append("\t\t\t\t<stringProp name=\"ThreadGroup.delay\"/>");
		sb.append("\t\t\t</ThreadGroup>");
		sb.append("\t\t\t<hashTree>");
		sb.append("\t\t\t\t<JDBCDataSource guiclass=\"TestBeanGUI\" testclass=\"JDBCDataSource\" testname=\"JDBC connection configuration\" enabled=\"true\">");
		sb.append("\t\t\t\t\t<boolProp name=\"autocommit\">true</boolProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"checkQuery\">Select 1</stringProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"connectionAge\">30000</stringProp>");
		// The pool name here must equal the dataSource of every sampler below, which is how each
		// query finds its connections.
		sb.append("\t\t\t\t\t<stringProp name=\"dataSource\">xstudio</stringProp>");
		sb.append(                  database);
		sb.append("\t\t\t\t\t<boolProp name=\"keepAlive\">true</boolProp>");
		// The password is escaped so characters such as & or < keep the XML well formed; this same
		// escaped fragment is what the traces and the attached plan mask.
		sb.append("\t\t\t\t\t<stringProp name=\"password\">" + escapeXml(password) + "</stringProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"poolMax\">10</stringProp>");
		// Seconds converted to milliseconds, e.g. a configured 20 writes 20000.
		sb.append("\t\t\t\t\t<stringProp name=\"timeout\">" + timeoutRequest * 1000 +"</stringProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"trimInterval\">120000</stringProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"username\">" + userName + "</stringProp>");
		sb.append("\t\t\t\t</JDBCDataSource>");
		// Each element is followed by its own hashTree: the one of the previous element opens each iteration
		for (int i=0; i<getNbQueries(); i++) {
			sb.append("\t\t\t<hashTree/>");
			// Samplers are named "SQL Query 0", "SQL Query 1" and so on in file order;
			// getNbQueries is re-evaluated on each pass but stays constant, as sqlQueries does not
			// change here.
			sb.append("\t\t\t\t<JDBCSampler guiclass=\"TestBeanGUI\" testclass=\"JDBCSampler\" testname=\"SQL Query " + i + "\" enabled=\"true\">");
			sb.append("\t\t\t\t\t<stringProp name=\"dataSource\">xstudio</stringProp>");
			// Each query is trimmed of the whitespace and newlines left by the split, then
			// escaped, e.g. "\n SELECT a < 3" becomes "SELECT a &lt; 3".
			sb.append("\t\t\t\t\t<stringProp name=\"query\">" + escapeXml(sqlQueries[i].trim()) + "</stringProp>");
			sb.append("\t\t\t\t\t<stringProp name=\"queryArguments\"/>");
			sb.append("\t\t\t\t\t<stringProp name=\"queryArgumentsTypes\"/>");
			// Every query is sent with the same select statement type whatever its text.
			sb.append("\t\t\t\t\t<stringProp name=\"queryType\">Select Statement</stringProp>");
			sb.append("\t\t\t\t\t<stringProp name=\"variableNames\"/>");
			sb.append("\t\t\t\t</JDBCSampler>");
		}
		// Closes the tree of the last sampler before the collectors; with no queries it follows
		// the pool directly.
		sb.append("\t\t<hashTree/>");
		// Four collectors follow with identical save settings and empty file names; they differ
		// only in visualiser class and name.
		sb.append("\t\t\t\t<ResultCollector guiclass=\"GraphVisualizer\" testclass=\"ResultCollector\" testname=\"Results Chart\" enabled=\"true\">");
		sb.append("\t\t\t\t\t<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
		sb.append("\t\t\t\t\t<objProp>");
		sb.append("\t\t\t\t\t\t<name>saveConfig</name>");
		sb.append("\t\t\t\t\t\t<value class=\"SampleSaveConfiguration\">");
		sb.append("\t\t\t\t\t\t\t<time>true</time>");
		sb.append("\t\t\t\t\t\t\t<latency>true</latency>");
		sb.append("\t\t\t\t\t\t\t<timestamp>true</timestamp>");
		sb.append("\t\t\t\t\t\t\t<success>true</success>");
		sb.append("\t\t\t\t\t\t\t<label>true</label>");
		sb.append("\t\t\t\t\t\t\t<code>true</code>");
		sb.append("\t\t\t\t\t\t\t<message>true</message>");
		sb.append("\t\t\t\t\t\t\t<threadName>true</threadName>");
		sb.append("\t\t\t\t\t\t\t<dataType>true</dataType>");
		sb.append("\t\t\t\t\t\t\t<encoding>false</encoding>");
		sb.append("\t\t\t\t\t\t\t<assertions>true</assertions>");
		sb.append("                           <subresults>true</subresults>");
		sb.append("\t\t\t\t\t\t\t<responseData>false</responseData>");
		sb.append("                           <samplerData>false</samplerData>");
		sb.append("\t\t\t\t\t\t\t<xml>true</xml>");
		sb.append("\t\t\t\t\t\t\t<fieldNames>false</fieldNames>");
		sb.append("\t\t\t\t\t\t\t<responseHeaders>false</responseHeaders>");
		sb.append("\t\t\t\t\t\t\t<requestHeaders>false</requestHeaders>");
		sb.append("\t\t\t\t\t\t\t<responseDataOnError>false</responseDataOnError>");
		sb.append("\t\t\t\t\t\t\t<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
		sb.append("\t\t\t\t\t\t\t<assertionsResultsToSave>0</assertionsResultsToSave>");
		sb.append("\t\t\t\t\t\t\t<bytes>true</bytes>");
		sb.append("\t\t\t\t\t\t</value>");
		sb.append("\t\t\t\t\t</objProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"filename\"/>");
		sb.append("\t\t\t\t</ResultCollector>");
		sb.append("\t\t\t\t<hashTree/>");
		sb.append("\t\t\t\t<ResultCollector guiclass=\"TableVisualizer\" testclass=\"ResultCollector\" testname=\"Results Table\" enabled=\"true\">");
		sb.append("\t\t\t\t\t<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
		sb.append("\t\t\t\t\t<objProp>");
		sb.append("\t\t\t\t\t\t<name>saveConfig</name>");
		sb.append("\t\t\t\t\t\t<value class=\"SampleSaveConfiguration\">");
		sb.append("\t\t\t\t\t\t\t<time>true</time>");
		sb.append("\t\t\t\t\t\t\t<latency>true</latency>");
		sb.append("\t\t\t\t\t\t\t<timestamp>true</timestamp>");
		sb.append("\t\t\t\t\t\t\t<success>true</success>");
		sb.append("\t\t\t\t\t\t\t<label>true</label>");
		sb.append("\t\t\t\t\t\t\t<code>true</code>");
		sb.append("\t\t\t\t\t\t\t<message>true</message>");
		sb.append("\t\t\t\t\t\t\t<threadName>true</threadName>");
		sb.append("\t\t\t\t\t\t\t<dataType>true</dataType>");
		sb.append("\t\t\t\t\t\t\t<encoding>false</encoding>");
		sb.append("\t\t\t\t\t\t\t<assertions>true</assertions>");
		sb.append("\t\t\t\t\t\t\t<subresults>true</subresults>");
		sb.append("\t\t\t\t\t\t\t<responseData>false</responseData>");
		sb.append("\t\t\t\t\t\t\t<samplerData>false</samplerData>");
		sb.append("\t\t\t\t\t\t\t<xml>true</xml>");
		sb.append("\t\t\t\t\t\t\t<fieldNames>false</fieldNames>");
		sb.append("\t\t\t\t\t\t\t<responseHeaders>false</responseHeaders>");
		sb.append("\t\t\t\t\t\t\t<requestHeaders>false</requestHeaders>");
		sb.append("\t\t\t\t\t\t\t<responseDataOnError>false</responseDataOnError>");
		sb.append("\t\t\t\t\t\t\t<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
		sb.append("\t\t\t\t\t\t\t<assertionsResultsToSave>0</assertionsResultsToSave>");
		sb.append("\t\t\t\t\t\t\t<bytes>true</bytes>");
		sb.append("\t\t\t\t\t\t</value>");
		sb.append("\t\t\t\t\t</objProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"filename\"/>");
		sb.append("\t\t\t\t</ResultCollector>");
		sb.append("\t\t\t\t<hashTree/>");
		sb.append("\t\t\t\t<ResultCollector guiclass=\"StatVisualizer\" testclass=\"ResultCollector\" testname=\"Agregated Report\" enabled=\"true\">");
		sb.append("\t\t\t\t\t<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
		sb.append("\t\t\t\t\t<objProp>");
		sb.append("\t\t\t\t\t\t<name>saveConfig</name>");
		sb.append("\t\t\t\t\t\t<value class=\"SampleSaveConfiguration\">");
		sb.append("\t\t\t\t\t\t\t<time>true</time>");
		sb.append("\t\t\t\t\t\t\t<latency>true</latency>");
		sb.append("\t\t\t\t\t\t\t<timestamp>true</timestamp>");
		sb.append("\t\t\t\t\t\t\t<success>true</success>");
		sb.append("\t\t\t\t\t\t\t<label>true</label>");
		sb.append("\t\t\t\t\t\t\t<code>true</code>");
		sb.append("\t\t\t\t\t\t\t<message>true</message>");
		sb.append("\t\t\t\t\t\t\t<threadName>true</threadName>");
		sb.append("\t\t\t\t\t\t\t<dataType>true</dataType>");
		sb.append("\t\t\t\t\t\t\t<encoding>false</encoding>");
		sb.append("\t\t\t\t\t\t\t<assertions>true</assertions>");
		sb.append("\t\t\t\t\t\t\t<subresults>true</subresults>");
		sb.append("\t\t\t\t\t\t\t<responseData>false</responseData>");
		sb.append("\t\t\t\t\t\t\t<samplerData>false</samplerData>");
		sb.append("\t\t\t\t\t\t\t<xml>true</xml>");
		sb.append("\t\t\t\t\t\t\t<fieldNames>false</fieldNames>");
		sb.append("\t\t\t\t\t\t\t<responseHeaders>false</responseHeaders>");
		sb.append("\t\t\t\t\t\t\t<requestHeaders>false</requestHeaders>");
		sb.append("\t\t\t\t\t\t\t<responseDataOnError>false</responseDataOnError>");
		sb.append("\t\t\t\t\t\t\t<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
		sb.append("\t\t\t\t\t\t\t<assertionsResultsToSave>0</assertionsResultsToSave>");
		sb.append("\t\t\t\t\t\t\t<bytes>true</bytes>");
		sb.append("\t\t\t\t\t\t</value>");
		sb.append("\t\t\t\t\t</objProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"filename\"/>");
		sb.append("\t\t\t\t</ResultCollector>");
		sb.append("\t\t\t\t<hashTree/>");
		sb.append("\t\t\t\t<ResultCollector guiclass=\"SummaryReport\" testclass=\"ResultCollector\" testname=\"Consolidated Report\" enabled=\"true\">");
		sb.append("\t\t\t\t\t<boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
		sb.append("\t\t\t\t\t<objProp>");
		sb.append("\t\t\t\t\t\t<name>saveConfig</name>");
		sb.append("\t\t\t\t\t\t<value class=\"SampleSaveConfiguration\">");
		sb.append("\t\t\t\t\t\t\t<time>true</time>");
		sb.append("\t\t\t\t\t\t\t<latency>true</latency>");
		sb.append("\t\t\t\t\t\t\t<timestamp>true</timestamp>");
		sb.append("\t\t\t\t\t\t\t<success>true</success>");
		sb.append("\t\t\t\t\t\t\t<label>true</label>");
		sb.append("\t\t\t\t\t\t\t<code>true</code>");
		sb.append("\t\t\t\t\t\t\t<message>true</message>");
		sb.append("\t\t\t\t\t\t\t<threadName>true</threadName>");
		sb.append("\t\t\t\t\t\t\t<dataType>true</dataType>");
		sb.append("\t\t\t\t\t\t\t<encoding>false</encoding>");
		sb.append("\t\t\t\t\t\t\t<assertions>true</assertions>");
		sb.append("\t\t\t\t\t\t\t<subresults>true</subresults>");
		sb.append("\t\t\t\t\t\t\t<responseData>false</responseData>");
		sb.append("\t\t\t\t\t\t\t<samplerData>false</samplerData>");
		sb.append("\t\t\t\t\t\t\t<xml>true</xml>");
		sb.append("\t\t\t\t\t\t\t<fieldNames>false</fieldNames>");
		sb.append("\t\t\t\t\t\t\t<responseHeaders>false</responseHeaders>");
		sb.append("\t\t\t\t\t\t\t<requestHeaders>false</requestHeaders>");
		sb.append("\t\t\t\t\t\t\t<responseDataOnError>false</responseDataOnError>");
		sb.append("\t\t\t\t\t\t\t<saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
		sb.append("\t\t\t\t\t\t\t<assertionsResultsToSave>0</assertionsResultsToSave>");
		sb.append("\t\t\t\t\t\t\t<bytes>true</bytes>");
		sb.append("\t\t\t\t\t\t</value>");
		sb.append("\t\t\t\t\t</objProp>");
		sb.append("\t\t\t\t\t<stringProp name=\"filename\"/>");
		sb.append("\t\t\t\t</ResultCollector>");
		sb.append("\t\t\t\t<hashTree/>");
		sb.append("\t\t\t</hashTree>");
		sb.append("\t\t</hashTree>");
		sb.append("\t</hashTree>");
		sb.append("</jmeterTestPlan>");
		// The same uniqueIdentifier path that run passes to the client and that parseResults
		// reopens for masking.
		String fileName = workingDir.getPath()+"/"+uniqueIdentifier+".jmx";
		// Writes the xml into a file
		try 
		{
			FileWriter fstream = new FileWriter(fileName);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(sb.toString());
			out.close();
			fstream.close();
			traceln((short) 3, fileName + " successfully generated");
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1, fileName + " successfully generated"));
			// The database password is masked in the traces
			traceln((short) 3, sb.toString().replace("<stringProp name=\"password\">" + escapeXml(password) + "</stringProp>", "<stringProp name=\"password\">*****</stringProp>"));
		}
		catch (Exception e) 
		{
			// Any exception while writing yields a code-6 step and false, which preRun turns into
			// code 6.
			traceln((short) 1, "couldn't write " + fileName);
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "couldn't write " + fileName));
			return false;
		}
		return true;
	}
	
	/** Opens the jtl file and fills a Vector with the values (containing the response time, in ms)<br/>
	 * One jtl line looks like this:<br/>
	 * &lt;httpSample t="1124" lt="1124" ts="1290405060656" s="true" lb="JDBC Request 17" rc="200" rm="OK" tn="DB Users 4-1" dt="text" by="75" sby="75" &gt; */
	private void parseResults(Vector<CExecutionStep> messages) throws FileNotFoundException, IOException {
		// Reads uniqueIdentifier.jtl line by line, then computes maximum, draws and saves the
		// chart, attaches it and the test files to the testcase, and finally sets average and
		// measuredFailureRate. count, badCount and total feed those last figures; with no queries,
		// the planned sample count uses one query.
		int count = 0;
		int badCount = 0;
		int total = 0;
		int timeThreshold = 0; 
		String time;
		Vector<Float> bigTimes = new Vector<Float>();
		// times keeps every response time in file order and averageTimes the running average after
		// each one, so both hold count entries and share indexes in the chart.
		Vector<Double> times = new Vector<Double>();
		Vector<Float> averageTimes = new Vector<Float>();
		// Open the jtl file
		File file = new File(workingDir.getPath()+"/"+uniqueIdentifier+".jtl");
		// Only traces the opening; a missing file is handled by the FileNotFoundException catch
		// below.
		if (file.exists())
			traceln((short) 3, "Result file " + file + " opened");
		FileReader fis = null;
		try 
		{
			fis = new FileReader(file);
			BufferedReader in = new BufferedReader(fis);
			String str;
			// Parse the file
			while ((str = in.readLine()) != null) 
			{
				String s = new String(str.getBytes(),"UTF-8");
				// Only lines holding a sample element are counted; other lines of the file are
				// skipped.
				if (s.contains("<httpSample") || s.contains("<sample"))
				{
					count++;
					// Captures the text of the first rm="..." attribute, OK in the sample line; a
					// line without one is returned whole, which is not "OK", so it is counted as
					// bad.
					if (!s.replaceAll("^.*?rm=\"(.*?)\" .*?$", "$1").equals("OK")) // Groups the response message but only take what is between parenthesis
						badCount++;
					// Captures the value of the first t="..." attribute, 1124 in the sample line,
					// where lt= only comes after it.
					time = s.replaceAll("^.*?t=\"(.*?)\" .*?$", "$1"); // Groups the time, but only takes what is between parenthesis
					if (Double.parseDouble(time)>timeThreshold)
						bigTimes.add(Float.parseFloat(time));
					times.add(Double.parseDouble(time));
					// The time must also parse as an integer for the total.
					total = total+Integer.parseInt(time);
					// Running average after each sample: times 100, 200 and 300 give 100, 150 and
					// 200.
					averageTimes.add((float)total/(float)count);
				}
			}
			// Looks for max. values
			float[] tmp = new float[times.size()];
			for (int i=0; i<times.size(); i++) {
				tmp[i] = times.get(i).floatValue();
			}
			// Sorted ascending, so the largest values sit at the end of tmp.
			Arrays.sort(tmp);
			float maxTimes = 0;
			int limit;
			if (tmp.length > nbValuesToComputeMaxTime) {
				limit = nbValuesToComputeMaxTime;
			}
			else {
				limit = tmp.length;
			}
			// Sums the last limit entries: times 1, 3, 5 and 9 with nbValuesToComputeMaxTime 2
			// give 9 + 5 = 14 and a maximum of 7.
			for (int i=tmp.length-1; i>tmp.length-1-limit; i--) {
				maxTimes = maxTimes + tmp[i];
			}
			// Guards the division: no samples, or a non-positive nbValuesToComputeMaxTime, gives
			// 0.
			maximum = (limit > 0) ? maxTimes/(float)limit : 0;
			traceln((short) 3, "Maximum = " + maximum);
			in.close();
			fis.close();
			// The following part is used to create a timeseries chart
			XYSeries executionTimes = new XYSeries("Execution time per request (1 dot = 1 request)");
			XYSeries averages = new XYSeries("Trend of the average execution time of 1 request");
			for(int i=0; i<times.size();i++) 
			{   
				// Point i is the i-th sample in file order, so the x axis counts requests and the
				// y axis holds milliseconds.
				executionTimes.add(i, times.get(i));
				averages.add(i,averageTimes.get(i));
			}
			XYSeriesCollection data = new XYSeriesCollection();
			// Series order fixes the renderer indexes below: averages is series 0, drawn as a red
			// line without shapes, and executionTimes is series 1, drawn as small blue dots
			// without lines.
			data.addSeries(averages);
			data.addSeries(executionTimes);
			NumberAxis domainAxis = new NumberAxis("Time (ms)");
			NumberAxis rangeAxis = new NumberAxis("Requests (#)");
			StandardXYItemRenderer renderer = new StandardXYItemRenderer();
			XYPlot plot = new XYPlot(data, rangeAxis, domainAxis, renderer);
			plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
			JFreeChart chart = ChartFactory.createXYLineChart("Trend of the duration and averages for the test " + uniqueIdentifier, "Requests #","Time (ms)", data, PlotOrientation.VERTICAL, true, true, true);
			chart.setBackgroundPaint(Color.white);  
			// The annotations and renderer below are applied to the plot the chart itself draws.
			plot = (XYPlot)chart.getPlot();
			XYLineAndShapeRenderer rnd = new XYLineAndShapeRenderer();
			rnd.setSeriesLinesVisible(0,true);
			rnd.setSeriesShapesVisible(0, false);
			rnd.setSeriesPaint(0, Color.red);
			rnd.setSeriesLinesVisible(1, false);
			rnd.setSeriesShape(1, new Ellipse2D.Float(0, 0, 2, 1));
			rnd.setSeriesShapesVisible(1,true);
			rnd.setSeriesPaint(1, Color.blue);
			// avg is the last running average, equal to total divided by count. A string without a
			// dot gets one appended so the integer part can be cut before it, e.g. "152.33334"
			// shows as 152ms and an empty file as 0ms.
			String avg = averageTimes.isEmpty() ? "0" : averageTimes.lastElement().toString();
			if (!avg.contains(".")) avg = avg + ".";
			// Labels sit at 90% of the sample count on the x axis, 10% above the average and 2%
			// above maximum on the y axis.
			plot.addAnnotation(new XYTextAnnotation("Average = " + Integer.parseInt(avg.substring(0,avg.indexOf("."))) + "ms",0.9*count,Float.parseFloat(avg)*1.1));
			plot.addAnnotation(new XYTextAnnotation("Max (" + nbValuesToComputeMaxTime + " biggest values) = " + maximum + "ms",0.9*count,maximum*1.02));
			plot.setBackgroundAlpha(0.1f);
			try 
			{
				// A missing or unreadable image is ignored, leaving the chart without a
				// background.
				chart.setBackgroundImage(ImageIO.read(new File("export/resources/images/thumbnail_jmeter.gif")));
				chart.setBackgroundImageAlpha(0.9f);
				chart.setBackgroundImageAlignment(5);
			}
			catch (Exception e) 
			{
				
			}
			plot.setRenderer(rnd);
			// Rendered at 1024 × 768 pixels.
			BufferedImage image = chart.createBufferedImage(1024, 768); 
			// Save the chart as a .png that will be attached to the report
			Calendar cal = CCalendarUtils.getTimezonedInstance();
			// The timestamp makes chart names differ between runs of the same test; the name
			// contains testName, so the next preRun of that test deletes it.
			String realSavedChartName = uniqueIdentifier + "_" +  CCalendarUtils.calendarToStringForFileName(cal) + ".png";
			File chartFile = null;
			try
			{
				chartFile = new File(workingDir + "/" + realSavedChartName);
				ImageIO.write(image, "png", chartFile);		
				// Attach artifact to report
				this.addTestcaseMessageAttachment(chartFile);
				// Attaches the server log, the masked plan, the .jtl and the client .log alongside
				// the chart; the unmasked plan stays only in the temporary folder.
				this.addTestcaseMessageAttachment(serverLogFile);
				// The attached copy of the plan has the database password masked
				String jmx = CFileUtils.FileToString(new File(workingDir.getPath()+"/"+uniqueIdentifier+".jmx"));
				File maskedJmxFile = new File(workingDir.getPath()+"/"+uniqueIdentifier+"_masked.jmx");
				BufferedWriter jmxOut = new BufferedWriter(new FileWriter(maskedJmxFile));
				// Masking replaces the exact escaped password fragment written by generateJmxFile,
				// so both must build it the same way.
				jmxOut.write(jmx.replace("<stringProp name=\"password\">" + escapeXml(password) + "</stringProp>", "<stringProp name=\"password\">*****</stringProp>"));
				jmxOut.close();
				this.addTestcaseMessageAttachment(maskedJmxFile);
				this.addTestcaseMessageAttachment(new File(workingDir.getPath()+"/"+uniqueIdentifier+".jtl"));
				this.addTestcaseMessageAttachment(new File(workingDir.getPath()+"/"+uniqueIdentifier+".log"));
			}
			catch (Exception e) 
			{
				// Any exception while saving or attaching is recorded as a code-6 step and does
				// not stop the method; the figures below are still computed.
				traceln((short) 1, "Couldn't save " + chartFile);
				messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Couldn't save " + chartFile));
			}
		}
		catch (FileNotFoundException e) 
		{
			// A missing .jtl ends parsing here with a code-6 step. The counts stay 0, so average
			// and measuredFailureRate become 0, and run then reports code 2.
			traceln((short) 1, "Couldn't find " + file);
			messages.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6, "Couldn't find " + file));
		} 
		finally
		{
			// Also runs after a normal pass, where the reader was already closed, and a second
			// close of a FileReader has no effect. When reading fails, the IOException reaches run
			// after this close.
			if (fis != null)
				fis.close();
		}
		
		// Finally compute the average execution time
		if (count > 0) 
			average = (float) total / (float) count;
		else
			average = (float)0;
		// The failure rate is measured against the planned number of samples, users times requests
		// per user times queries, not against the number of lines read. For example, 10 users with
		// 5 requests each, 1 query and 3 responses other than OK give 100 × 3 / 50 = 6%.
		measuredFailureRate = (float)(100.0 * badCount) / (float) (nbRequestsPerUser*nbSimulatedUsers*Math.max(1, getNbQueries())); 
	}
}
