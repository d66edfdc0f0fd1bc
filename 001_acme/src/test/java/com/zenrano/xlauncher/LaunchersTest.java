package com.zenrano.xlauncher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each launcher driven as the agent drives it, on a passing and a failing test, through its tool or its stand-in. */
class LaunchersTest
{
	/**
	 * Resolved against the working directory when the class loads; the tool paths in the
	 * configurations below point into it.
	 */
	static final String STUBS = new File("../stubs").getAbsolutePath();
	/**
	 * Shared by every test in the class; set by startSaasStub and ended by stopSaasStub.
	 */
	static Process saasStub;
	static int saasPort;
	/**
	 * JUnit gives each test method its own empty folder and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/** Items "Form|Name|type|value" → the configuration XML the agent hands to setConfiguration. */
	static String conf(String... items)
	{
		// Items of one form must be adjacent: a new form element opens whenever the first field
		// differs from the previous item's form.
		StringBuilder xml = new StringBuilder("<conf>");
		String form = null;
		// For example "General|A|string|x", "General|B|integer|1", "Python|C|string|y" gives two
		// formItems with ids 0 and 1 in form General, then id 2 in form Python; ids count across
		// all items, not per form.
		for (int i = 0; i < items.length; i++)
		{
			// The -1 limit keeps a trailing empty value, so "General|Additional classpath|string|"
			// still yields four fields instead of three.
			String[] f = items[i].split("\\|", -1);
			if (!f[0].equals(form))
				xml.append(form == null ? "" : "</form>").append("<form name=\"").append(form = f[0]).append("\">");
			// Values go into the attribute as they are, so they must not contain quotes, < or &.
			xml.append("<formItem type=\"").append(f[2]).append("\" id=\"").append(i).append("\" name=\"").append(f[1])
					.append("\" value=\"").append(f[3]).append("\" readOnly=\"false\"/>");
		}
		// Needs at least one item, because this closes the form that the first item opened.
		return xml.append("</form></conf>").toString();
	}

	/** initialize, then per testcase preRun, run, postRun; then terminate. Returns the run results. */
	static short[] drive(CLauncher launcher, String conf, String testPath, String testName, Vector<CTestAttribute> attributes, String... testcases)
	{
		// The first child of the parsed document is the conf element itself.
		launcher.setConfiguration(CXmlDocumentFactory.createXMLDoc(conf).getFirstChild());
		// A result other than 1 from initialize fails the test before any testcase runs.
		assertEquals(1, launcher.initialize(1, "sut", "1.0").getResult());
		short[] results = new short[testcases.length];
		for (int i = 0; i < testcases.length; i++)
		{
			// Testcase i gets id and rank i + 1, so the first testcase is 1; lynqa's step map
			// below is keyed by these ids.
			launcher.preRun(1, testPath, testName, attributes, "");
			// Only run's result is kept; preRun and postRun are called for their side effects
			// around each testcase.
			results[i] = launcher.run(1, testPath, testName, i + 1, i + 1, testcases[i], new Vector<CTestcaseParam>(), "").getResult();
			launcher.postRun(1, testPath, testName);
		}
		launcher.terminate();
		return results;
	}

	/**
	 * Creates any missing parent folders, so names with subfolders such as "demo/CalcTest.java" or
	 * "my lib/Calc.dll" work; returns the written path.
	 */
	Path write(String name, String content) throws Exception
	{
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	@BeforeAll
	static void startSaasStub() throws Exception
	{
		// Binding port 0 makes the system choose a free port; the socket is closed at once so the
		// stub process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) { saasPort = socket.getLocalPort(); }
		// Runs the single source file through the java launcher of the JDK running the tests, with
		// the port as its argument; inheritIO sends its output to the test log.
		saasStub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", STUBS + "/saas/SaasStub.java", "" + saasPort).inheritIO().start();
		// Waits until a connection succeeds, trying up to 100 times at 200 ms intervals (about 20
		// seconds); if none succeeds the method still returns, and the SaaS test fails later.
		for (int i = 0; i < 100; i++)
		{
			try (Socket s = new Socket("127.0.0.1", saasPort)) { return; } catch (Exception notYet) { Thread.sleep(200); }
		}
	}

	@AfterAll
	static void stopSaasStub()
	{
		saasStub.destroy();
	}

	@Test
	void pytestRunsScansAndPostProcesses() throws Exception
	{
		// One passing and one failing pytest function in the same file.
		write("test_calc.py", "def test_ok():\n    assert 1 + 1 == 2\n\ndef test_ko():\n    assert 1 + 1 == 3\n");
		// Local server on a free port that serves the post-processing script the launcher is
		// configured to download.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] script = ("#!/bin/sh\ntouch " + dir + "/post_done\n").getBytes(StandardCharsets.UTF_8);
		// Each request gets the same bytes, with their exact length declared before the body is
		// written.
		http.createContext("/post.sh", ex -> { ex.sendResponseHeaders(200, script.length); ex.getResponseBody().write(script); ex.close(); });
		http.start();
		try
		{
			String conf = conf("General|Test root path|string|" + dir, "General|Asynchronous timeout (in seconds)|integer|120",
					"Python|Python install path|string|/usr/bin/python3", "Post-processing|enabled|boolean|1", "Post-processing|report factory|string|JUnit",
					"Post-processing|script http url|url|http://127.0.0.1:" + http.getAddress().getPort() + "/post.sh");
			com.zenrano.xlauncher.pytest.CLauncherImpl launcher = new com.zenrano.xlauncher.pytest.CLauncherImpl();
			// The execution list describes test_calc with its two testcases and is handed to the
			// launcher before it is driven.
			CTestExecution execution = new CTestExecution(1, "test_calc", "");
			execution.addTestcaseExecution(1, "test_ok", 1, true, true);
			execution.addTestcaseExecution(2, "test_ko", 2, true, true);
			launcher.setTestExecutionVector(new Vector<CTestExecution>(java.util.List.of(execution)));
			// test_ok must give 1 and test_ko 2.
			assertArrayEquals(new short[] {1, 2}, drive(launcher, conf, "", "test_calc", new Vector<CTestAttribute>(), "test_ok", "test_ko"));
			assertTrue(new File(dir + "/post_done").exists(), "post-processing script downloaded and run");
			// The session report in the system temporary folder must mention the test after the
			// run.
			assertTrue(Files.readString(Path.of(System.getProperty("java.io.tmpdir"), "xstudio_session_report_-1.xml")).contains("test_calc"));
			// After the run, scanning the test root finds exactly one test, the single Python
			// file.
			Vector<CScannedTest> scanned = launcher.scanPhysicalTests();
			assertEquals(1, scanned.size());
			assertTrue(scanned.get(0).toString().contains("test_calc"), scanned.toString());
		}
		finally
		{
			// Stops the script server at once, whether or not the assertions passed.
			http.stop(0);
		}
	}

	@Test
	void junitThroughTheConsoleLauncher() throws Exception
	{
		// The folders or jars holding the JUnit API and console launcher are found from the
		// classes' code sources, so the launcher uses the same JUnit as this test run.
		File api = new File(org.junit.jupiter.api.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File console = new File(org.junit.platform.console.ConsoleLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path source = write("demo/CalcTest.java", "package demo;\nimport org.junit.jupiter.api.*;\npublic class CalcTest {\n"
				+ "@Test public void ok() { Assertions.assertEquals(2, 1 + 1); }\n@Test public void ko() { Assertions.assertEquals(3, 1 + 1); }\n}\n");
		// With no -d option the class file is written next to the source, in dir/demo, which is
		// why the additional classpath below is dir; 0 means compilation succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api.toString(), source.toString()));
		String conf = conf("General|Test root path|string|" + dir, "General|Additional classpath|string|" + dir, "JUnit|JUnit version|string|JUnit5",
				"JUnit|Java install path|string|" + System.getProperty("java.home"), "JUnit|JUnit jar path|string|" + console, "JUnit|Test level|string|Testcase (method)");
		assertArrayEquals(new short[] {1, 2}, drive(new com.zenrano.xlauncher.junit.CLauncherImpl(), conf, "demo", "CalcTest", new Vector<CTestAttribute>(), "ok", "ko"));
		// An unknown JUnit version must make the run fail with 2 rather than throw.
		String unknown = conf.replace("JUnit5", "JUnit9");
		assertArrayEquals(new short[] {2}, drive(new com.zenrano.xlauncher.junit.CLauncherImpl(), unknown, "demo", "CalcTest", new Vector<CTestAttribute>(), "ok"));
	}

	@Test
	void junitOnARootWithASpaceAndNoAdditionalClasspath() throws Exception
	{
		File api = new File(org.junit.jupiter.api.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File console = new File(org.junit.platform.console.ConsoleLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The test root has a space in its name and the additional classpath is empty, so the
		// launcher must build its classpath from the root path alone.
		Path source = write("my tests/demo/OkTest.java", "package demo;\nimport org.junit.jupiter.api.*;\npublic class OkTest {\n@Test public void ok() { Assertions.assertEquals(2, 1 + 1); }\n}\n");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api.toString(), source.toString()));
		String conf = conf("General|Test root path|string|" + dir + "/my tests", "General|Additional classpath|string|", "JUnit|JUnit version|string|JUnit5",
				"JUnit|Java install path|string|" + System.getProperty("java.home"), "JUnit|JUnit jar path|string|" + console, "JUnit|Test level|string|Testcase (method)");
		assertArrayEquals(new short[] {1}, drive(new com.zenrano.xlauncher.junit.CLauncherImpl(), conf, "demo", "OkTest", new Vector<CTestAttribute>(), "ok"));
		// The same test run at class level instead of method level must also pass.
		String classLevel = conf.replace("Testcase (method)", "Test (class)");
		assertArrayEquals(new short[] {1}, drive(new com.zenrano.xlauncher.junit.CLauncherImpl(), classLevel, "demo", "OkTest", new Vector<CTestAttribute>(), "ok"));
	}

	@Test
	void mavenAsynchronousRunReportsABuildFailure() throws Exception
	{
		write("bin/mvn", "#!/bin/sh\necho '[INFO] BUILD FAILURE'\n").toFile().setExecutable(true);
		// Synchronous execution is off, so the launcher runs Maven asynchronously with a 30 second
		// limit; the printed failure must still give 2.
		String conf = conf("General|Project root path|string|" + dir, "General|Synchronous execution|boolean|0", "General|Asynchronous execution (in seconds)|integer|30",
				"General|Maven location|string|" + dir + "/bin", "General|Command Executor|string|");
		assertArrayEquals(new short[] {2}, drive(new com.zenrano.xlauncher.maven.CLauncherImpl(), conf, "", "build", new Vector<CTestAttribute>(), "CalcTest#ko"));
	}

	@Test
	void mavenOnASmallProject() throws Exception
	{
		// A real Maven project with one passing and one failing JUnit 5 test, with plugin versions
		// pinned in the pom.
		write("proj/pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>demo</groupId><artifactId>demo</artifactId><version>1</version>"
				+ "<properties><maven.compiler.release>17</maven.compiler.release><project.build.sourceEncoding>UTF-8</project.build.sourceEncoding></properties>"
				+ "<dependencies><dependency><groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId><version>5.14.5</version><scope>test</scope></dependency></dependencies>"
				+ "<build><plugins><plugin><artifactId>maven-resources-plugin</artifactId><version>3.3.1</version></plugin><plugin><artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version></plugin>"
				+ "<plugin><artifactId>maven-surefire-plugin</artifactId><version>3.5.2</version></plugin></plugins></build></project>");
		write("proj/src/test/java/CalcTest.java", "import org.junit.jupiter.api.*;\npublic class CalcTest {\n"
				+ "@Test public void ok() { Assertions.assertEquals(2, 1 + 1); }\n@Test public void ko() { Assertions.assertEquals(3, 1 + 1); }\n}\n");
		// Maven is located from the maven.home system property, or /usr/share/maven when it is not
		// set.
		String conf = conf("General|Project root path|string|" + dir, "General|Synchronous execution|boolean|1", "General|Asynchronous execution (in seconds)|integer|300",
				"General|Maven location|string|" + new File(System.getProperty("maven.home", "/usr/share/maven"), "bin"), "General|Command Executor|string|");
		Vector<CTestAttribute> attributes = new Vector<CTestAttribute>();
		// -o runs Maven offline and -B in batch mode, so every dependency and plugin must already
		// be in the local repository.
		attributes.add(new CTestAttribute((short) 3, "com.zenrano.maven.opts", "-o -B", true));
		com.zenrano.xlauncher.maven.CLauncherImpl launcher = new com.zenrano.xlauncher.maven.CLauncherImpl();
		launcher.setConfiguration(CXmlDocumentFactory.createXMLDoc(conf).getFirstChild());
		launcher.initialize(1, "sut", "1.0");
		// The launcher is driven by hand here because each run needs the goal parameter; postRun
		// and terminate are not called.
		launcher.preRun(1, "proj", "build", attributes, "");
		Vector<CTestcaseParam> goal = new Vector<CTestcaseParam>();
		// The testcase parameter selects the Maven goal that is run.
		goal.add(new CTestcaseParam("com.zenrano.maven.goal", "test"));
		// The testcase names select a single method, CalcTest#ok and CalcTest#ko.
		assertEquals(1, launcher.run(1, "proj", "build", 1, 1, "CalcTest#ok", goal, "").getResult());
		assertEquals(2, launcher.run(1, "proj", "build", 2, 2, "CalcTest#ko", goal, "").getResult());
	}

	@Test
	void offlineGenericReadsResultFiles() throws Exception
	{
		// JUnit XML result with ok passing and ko carrying a failure.
		Path junit = write("junit.xml", "<testsuites><testsuite name=\"calc\" tests=\"2\"><testcase classname=\"calc\" name=\"ok\" time=\"0.1\"/>"
				+ "<testcase classname=\"calc\" name=\"ko\" time=\"0.1\"><failure message=\"3 expected\"/></testcase></testsuite></testsuites>");
		// The Mockito format is read from a folder of TEST-*.xml files, so its path below is the
		// folder, not a file.
		write("mockito/TEST-calc.xml", "<testsuite name=\"calc\" tests=\"2\" errors=\"0\" skipped=\"0\" failures=\"1\" timestamp=\"2024-01-01T10:00:00\">"
				+ "<testcase name=\"ok\"/><testcase name=\"ko\"><failure message=\"3 expected\"/></testcase></testsuite>");
		// One line per testcase: test name, testcase name, result.
		Path tabular = write("tabular.txt", "calc ok PASS\ncalc ko FAIL\n");
		String[][] formats = {{junit.toString(), "JUnit"}, {dir + "/mockito", "Mockito"}, {tabular.toString(), "Tabular (test-testcase-result)"}};
		for (String[] format : formats)
		{
			// No script is given, so the launcher only reads the existing result file.
			String conf = conf("General|Script path (opt.)|string|", "General|Result file path|string|" + format[0], "General|Result file format|string|" + format[1]);
			com.zenrano.xlauncher.offline_generic.CLauncherImpl launcher = new com.zenrano.xlauncher.offline_generic.CLauncherImpl();
			// Each launcher gets an empty context before it is driven.
			launcher.setContext("");
			// The format name is the assertion message, so a failure shows which format broke.
			assertArrayEquals(new short[] {1, 2}, drive(launcher, conf, "", "calc", new Vector<CTestAttribute>(), "ok", "ko"), format[1]);
		}
	}

	@Test
	void offlineGenericReadsElementsWithoutAMessage() throws Exception
	{
		// Here the failure text is the element's content instead of a message attribute, and the
		// second testcase holds only a skipped element.
		write("mockito/TEST-calc.xml", "<testsuite name=\"calc\" tests=\"2\" errors=\"0\" skipped=\"1\" failures=\"1\" timestamp=\"2024-01-01T10:00:00\">"
				+ "<testcase name=\"ko\"><failure>3 expected</failure></testcase><testcase name=\"later\"><skipped/></testcase></testsuite>");
		String conf = conf("General|Script path (opt.)|string|", "General|Result file path|string|" + dir + "/mockito", "General|Result file format|string|Mockito");
		com.zenrano.xlauncher.offline_generic.CLauncherImpl launcher = new com.zenrano.xlauncher.offline_generic.CLauncherImpl();
		launcher.setContext("");
		// The failed testcase must give 2 and the skipped one 4.
		assertArrayEquals(new short[] {2, 4}, drive(launcher, conf, "", "calc", new Vector<CTestAttribute>(), "ko", "later"));
	}

	@Test
	void pytestFailsARunWithAnError() throws Exception
	{
		// test_err asks for a fixture that does not exist, so pytest reports an error for it while
		// test_ok passes.
		write("test_mixed.py", "def test_ok():\n    assert True\n\ndef test_err(missing_fixture):\n    pass\n");
		String conf = conf("General|Test root path|string|" + dir, "General|Asynchronous timeout (in seconds)|integer|120", "Python|Python install path|string|/usr/bin/python3");
		// Running the whole file as the single testcase "default" must give 2, because of that
		// error.
		assertArrayEquals(new short[] {2}, drive(new com.zenrano.xlauncher.pytest.CLauncherImpl(), conf, "", "test_mixed", new Vector<CTestAttribute>(), "default"));
	}

	@Test
	void cypressJavaScriptSpecWithAFailureBeforeAPass() throws Exception
	{
		// The failing it comes before the passing one in the same spec.
		write("mixed.cy.js", "describe('mixed', () => {\n  it('breaks FAIL', () => {})\n  it('works', () => {})\n})\n");
		String cypress = conf("General|Test root path|string|" + dir, "Cypress|Language|string|JavaScript", "Cypress|Node.js install path|string|" + STUBS + "/cypress",
				"Cypress|Command options|string|");
		com.zenrano.xlauncher.cypress.CLauncherImpl launcher = new com.zenrano.xlauncher.cypress.CLauncherImpl();
		// Running the testcase works still gives 2, because the spec also holds a failing test.
		assertArrayEquals(new short[] {2}, drive(launcher, cypress, "", "mixed", new Vector<CTestAttribute>(), "works"));
		// Scanning the test root finds the one spec file.
		assertEquals(1, launcher.scanPhysicalTests().size());
	}

	@Test
	void visualStudioLibraryAndResultsInAFolderWithASpace() throws Exception
	{
		// Both the library and the results file are in a folder whose name has a space.
		Path library = write("my lib/Calc.dll", "Calc.ok\n");
		String vs = conf("General|Test root path|string|" + dir, "General|Library name|string|" + library, "VisualStudio|Runner path|string|" + STUBS + "/visualstudio/mstest",
				"VisualStudio|Results file path|string|" + dir + "/my lib/results.trx");
		// The test path is the class name and the test name the method.
		assertArrayEquals(new short[] {1}, drive(new com.zenrano.xlauncher.visualstudio.CLauncherImpl(), vs, "Calc", "ok", new Vector<CTestAttribute>(), "ok"));
	}

	@Test
	void toolsThroughTheirStandIns() throws Exception
	{
		// Each tool is given one passing and one failing test; every drive uses a new launcher.
		Vector<CTestAttribute> none = new Vector<CTestAttribute>();
		write("login.cy.js", "describe('login', () => {\n  it('works', () => {})\n})\n");
		write("logout.cy.js", "describe('logout', () => {\n  it('breaks FAIL', () => {})\n})\n");
		String cypress = conf("General|Test root path|string|" + dir, "Cypress|Language|string|JavaScript", "Cypress|Node.js install path|string|" + STUBS + "/cypress",
				"Cypress|Command options|string|");
		assertArrayEquals(new short[] {1}, drive(new com.zenrano.xlauncher.cypress.CLauncherImpl(), cypress, "", "login", none, "works"));
		assertArrayEquals(new short[] {2}, drive(new com.zenrano.xlauncher.cypress.CLauncherImpl(), cypress, "", "logout", none, "breaks"));

		write("suite_a/tst_login/test.py", "def main():\n    test.verify(True)\n");
		write("suite_a/tst_logout/test.py", "def main():\n    test.fail('FAIL')\n");
		// Every setting of the Squish launcher is listed, with all forced process kills turned
		// off.
		String squish = conf("General|Test root path|string|" + dir, "Squish|Squish install path|string|" + STUBS + "/squish", "Squish|Squish libraries path|string|" + dir,
				"Advanced|Snooze factor|integer|100", "Advanced|Squish server opt. arguments|string|", "Advanced|Squish runner opt. arguments|string|",
				"Advanced|Force kill squish squishrunner/_squishrunner processes after each testcase|boolean|0",
				"Advanced|Force kill squish squishserver/_squishserver processes after each test|boolean|0",
				"Advanced|Force kill squish webhook/_webhook processes after each testcase (Squish for web)|boolean|0",
				"Advanced|Force kill iexplore process after each testcase (Squish for web)|boolean|0",
				"Advanced|Force kill ieuser process after each testcase (Squish for web)|boolean|0");
		assertArrayEquals(new short[] {1}, drive(new com.zenrano.xlauncher.squish.CLauncherImpl(), squish, "suite_a", "login", none, "login"));
		assertArrayEquals(new short[] {2}, drive(new com.zenrano.xlauncher.squish.CLauncherImpl(), squish, "suite_a", "logout", none, "logout"));

		write("scripts/login.t", "testcase login ()\n  Verify (TRUE, TRUE)\n");
		write("scripts/logout.t", "testcase logout ()\n  LogError (\"FAIL\")\n");
		String silk = conf("General|Test Root Path|string|" + dir, "SilkTest|SilkTest Install Path|string|" + STUBS + "/silktest", "SilkTest|Options (Opt.)|string|",
				"SilkTest|Additional arguments (Opt.)|string|");
		// Each SilkTest script is driven by its own launcher, and only the first run result of
		// each is compared.
		assertArrayEquals(new short[] {1, 2}, new short[] {drive(new com.zenrano.xlauncher.silktest.CLauncherImpl(), silk, "scripts", "login", none, "login")[0],
				drive(new com.zenrano.xlauncher.silktest.CLauncherImpl(), silk, "scripts", "logout", none, "logout")[0]});

		Path library = write("Calc.dll", "Calc.ok\nCalc.ko FAIL\n");
		String vs = conf("General|Test root path|string|" + dir, "General|Library name|string|" + library, "VisualStudio|Runner path|string|" + STUBS + "/visualstudio/mstest",
				"VisualStudio|Results file path|string|" + dir + "/results.trx");
		// The same library file holds both tests; ok must pass and ko fail.
		assertArrayEquals(new short[] {1, 2}, new short[] {drive(new com.zenrano.xlauncher.visualstudio.CLauncherImpl(), vs, "Calc", "ok", none, "ok")[0],
				drive(new com.zenrano.xlauncher.visualstudio.CLauncherImpl(), vs, "Calc", "ko", none, "ko")[0]});
	}

	@Test
	void jmeterSqlOnMariaDb() throws Exception
	{
		write("ok.sql", "SELECT COUNT(*) FROM calc;\n");
		write("ko.sql", "SELECT * FROM missing;\n");
		// A failure rate of 0 is accepted, so a single failing query fails the run.
		String conf = jmeterConf("0");
		// The database exists only inside this block; the jmeter configuration points at it by
		// name, with the same TEST_DB_SUFFIX applied.
		try (acme.TestDatabase database = new acme.TestDatabase("jmeter"))
		{
			database.execute("CREATE TABLE calc (n INT)");
			// COUNT on the created table gives 1; selecting from a table that does not exist gives
			// 2.
			assertArrayEquals(new short[] {1, 2}, new short[] {drive(new com.zenrano.xlauncher.jmeter_sql.CLauncherImpl(), conf, "", "ok", new Vector<CTestAttribute>(), "ok")[0],
					drive(new com.zenrano.xlauncher.jmeter_sql.CLauncherImpl(), conf, "", "ko", new Vector<CTestAttribute>(), "ko")[0]});
		}
		// The launcher leaves its trace file in the working directory, so it is deleted after the
		// test.
		new File("jmeter_server_traces.txt").delete();
	}

	@Test
	void jmeterSqlCountsEveryQuery() throws Exception
	{
		// No trailing semicolon, and the only query fails.
		write("last.sql", "SELECT * FROM missing");
		write("mixed.sql", "SELECT * FROM missing;\nSELECT COUNT(*) FROM calc;\n");
		// A failure rate of 50 % is accepted, so one failing query out of two still passes.
		String conf = jmeterConf("50");
		try (acme.TestDatabase database = new acme.TestDatabase("jmeter"))
		{
			database.execute("CREATE TABLE calc (n INT)");
			// last fails every query it has and gives 2, while mixed fails one of two, which is
			// within 50 %, and gives 1.
			assertArrayEquals(new short[] {2, 1}, new short[] {drive(new com.zenrano.xlauncher.jmeter_sql.CLauncherImpl(), conf, "", "last", new Vector<CTestAttribute>(), "last")[0],
					drive(new com.zenrano.xlauncher.jmeter_sql.CLauncherImpl(), conf, "", "mixed", new Vector<CTestAttribute>(), "mixed")[0]});
		}
		new File("jmeter_server_traces.txt").delete();
	}

	/** the JMeter SQL launcher's settings on the test database, with the failure rate it accepts */
	private String jmeterConf(String acceptableFailureRate) throws Exception
	{
		// The temporary folder named in the settings is created before any launcher uses it.
		Files.createDirectories(dir.resolve("tmp"));
		return conf("General|Java install path|string|" + System.getProperty("java.home"), "General|Test root path|string|" + dir,
				"General|Request timeout (seconds)|integer|30", "General|Acceptable failure rate (%)|string|" + acceptableFailureRate, "General|Nb simulated users|integer|2",
				"General|Time to reach max load (seconds)|integer|0", "General|Nb requests per user|integer|1", "General|Nb values to compute max time|integer|1",
				"JMeter|Temporary folder|string|" + dir + "/tmp", "JMeter|JMeter install directory|string|" + STUBS + "/jmeter", "Database|Server type|string|MySQL",
				"Database|Server name|string|127.0.0.1", "Database|Port|string|3306", "Database|Database name|string|test_jmeter" + System.getenv().getOrDefault("TEST_DB_SUFFIX", ""), "Database|User name|string|root",
				"Database|Password|string|");
	}

	@Test
	void saasServicesThroughTheirStandIn()
	{
		Vector<CTestAttribute> none = new Vector<CTestAttribute>();
		String testim = conf("Testim|Testim URL|url|http://127.0.0.1:" + saasPort + "/testim", "Testim|API Key|string|key", "Testim|Grid name|string|grid",
				"Testim|JSON options|string|");
		// login must pass and login_fail must fail.
		assertArrayEquals(new short[] {1, 2}, drive(new com.zenrano.xlauncher.testim.CLauncherImpl(), testim, "web", "login", none, "login", "login_fail"));

		String lynqa = conf("REST Connection|Base URL|url|http://127.0.0.1:" + saasPort + "/lynqa", "REST Connection|API Key|string|key", "Target|Base URL|url|http://127.0.0.1/app");
		com.zenrano.xlauncher.lynqa.CLauncherImpl launcher = new com.zenrano.xlauncher.lynqa.CLauncherImpl();
		// Steps are keyed by testcase id, 1 and 2, matching the ids drive gives the two testcases.
		LinkedHashMap<Integer, String> steps = new LinkedHashMap<Integer, String>();
		steps.put(1, "<object type='root'><object type='step' description='open the page'><object type='check' description='the title shows'/></object></object>");
		// Same step shape as testcase 1, but the check's description contains FAIL; the assertion
		// below expects this testcase to give 2.
		steps.put(2, "<object type='root'><object type='step' description='open the page'><object type='check' description='FAIL shows'/></object></object>");
		launcher.setTestcaseStepsLinkedHashMap(steps);
		// No testcase has attachments, but an empty table is still set before driving.
		launcher.setTestcaseAttachmentsHashtable(new Hashtable<>());
		assertArrayEquals(new short[] {1, 2}, drive(launcher, lynqa, "web", "login", none, "login", "logout"));
	}
}
