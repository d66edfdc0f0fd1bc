package com.zenrano.xstudio_agent.run_common.category.agent.instance;

/**
 * The details of one agent instance of a session: its id, its count (index) and its status.
 */
public class InstanceInfo {

    private final int instanceId;
    private final int instanceCount;
    private final short status;

    public InstanceInfo(int instanceId, int instanceCount, short status) {
        this.instanceId = instanceId;
        this.instanceCount = instanceCount;
        this.status = status;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public short getStatus() {
        return status;
    }
}
