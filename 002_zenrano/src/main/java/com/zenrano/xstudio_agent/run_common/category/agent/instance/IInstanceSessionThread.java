/*
 * Defines a thread that can be started and stopped, reports when finalization is done, and returns
 * a testcase's attachment bytes.
 */
package com.zenrano.xstudio_agent.run_common.category.agent.instance;

public interface IInstanceSessionThread {
	public void start();

	public void stop();

	public boolean isFinalizationCompleted();

	public byte[] getTestcaseAttachmentContent(int testcaseId);
}
