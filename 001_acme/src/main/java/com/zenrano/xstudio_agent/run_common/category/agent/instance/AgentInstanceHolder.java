/*
 * Gives access to an agent instance's index and its InstanceHandle together.
 */
package com.zenrano.xstudio_agent.run_common.category.agent.instance;

import acme.InstanceHandle;

public interface AgentInstanceHolder {

    AgentInstanceIndex getInstanceIndex();

    InstanceHandle getHandle();
}
