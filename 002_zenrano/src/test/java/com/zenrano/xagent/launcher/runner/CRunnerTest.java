/*
 * Runs real shell commands through CRunner: one test pipes a command's output into a trace file,
 * the other checks the returned codes and the exit value. Both rely on sh being available.
 */
package com.zenrano.xagent.launcher.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CRunnerTest
{
	@Test
	void runsProcessAndPipesItsOutputToAFile(@TempDir File dir) throws Exception
	{
		File trace = new File(dir, "trace.txt");
		CRunner runner = new CRunner("echo", "sh -c 'echo hello from $0' world", dir);
		assertEquals(1, runner.requestAction((short)0, (short)-1, trace));
		assertEquals(0, runner.getProcess().waitFor());
		// The file may still be filling after waitFor returns, so the loop polls up to 50 times at
		// 100 ms, about five seconds, until a newline shows up.
		for (int i = 0; i < 50 && !(trace.exists() && Files.readString(trace.toPath()).contains("\n")); i++)
			Thread.sleep(100);
		assertEquals("hello from world\n", Files.readString(trace.toPath()));
	}

	@Test
	void waitsForTheEndAndReportsTheExitValue()
	{
		assertEquals(1, new CRunner("ok", "sh -c 'exit 0'").requestAction((short)0));
		CRunner failing = new CRunner("ko", "sh -c 'exit 3'");
		assertEquals(2, failing.requestAction((short)0));
		assertEquals(3, failing.getExitValue());
		assertEquals(2, new CRunner("missing", "/nonexistent/command").requestAction((short)0));
	}
}
