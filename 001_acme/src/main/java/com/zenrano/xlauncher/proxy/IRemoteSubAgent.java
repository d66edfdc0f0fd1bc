package com.zenrano.xlauncher.proxy;

import org.w3c.dom.Node;

/**
 * Remote interface of a sub-agent, served over XML-RPC by the sub-agent and called by the proxy launcher.
 */
public interface IRemoteSubAgent
{
	public int instanciateLauncher(String jarName, String configurationName);

	public int freeLauncher();

	public int initialize(int sutId, String sutName, String sutVersion);

	public int preRun(int testId, String testPath, String testName, Object[] attributes, String testAdditionalInfo);

	public int run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Object[] testcaseParams, String testcaseAdditionalInfo);

	public int postRun(int testId, String testPath, String testName);

	public int terminate();

	public Node getExecutionSteps();
}
