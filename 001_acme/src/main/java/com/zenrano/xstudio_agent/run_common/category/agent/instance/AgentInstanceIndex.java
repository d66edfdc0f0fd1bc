/*
 * Reports an instance's numeric value together with the total instance count.
 */
package com.zenrano.xstudio_agent.run_common.category.agent.instance;

public interface AgentInstanceIndex {
    public int getValue();

    public int getInstanceCount();
}
