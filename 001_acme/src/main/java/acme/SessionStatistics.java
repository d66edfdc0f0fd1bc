/*
 * Keeps the per-category counters of one campaign session on top of RunStatsBase and forwards
 * every change to the parent CampaignSessionData passed to the constructor. Each add method
 * increments one inherited counter by the delta, recomputes the percentages, then adds the same
 * delta to the parent, so the category and session totals move together. The project getters read
 * the AgentDescriptor, while the agent name and id come from the global AppContext.
 */
package acme;

import java.util.Vector;

/**
 * Statistics of one category of a campaign session (one per agent descriptor): its launcher, its
 * configuration and the results of the agents running it, forwarded to the session-wide
 * CampaignSessionData.
 */
public class SessionStatistics extends RunStatsBase {

    private final AgentDescriptor agent;
    private final CategoryOptions categoryOption;
    private final int sessionId;
    private final String sessionName;
    private final Vector attachmentIds = new Vector();
    private long timeSamples;

    public SessionStatistics(AgentDescriptor agent, CategoryOptions categoryOption, CampaignSessionData sessionData, int sessionId, String sessionName,
                             boolean ordered, boolean stopOnError, boolean batchMode, Vector extraParams, boolean enabled) {
        // The session data becomes the base class's parent, which every add method casts back to
        // CampaignSessionData.
        super(sessionData);
        this.agent = agent;
        this.categoryOption = categoryOption;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
    }

    public void addSentCount(int delta) {
        failureCount.increment(delta);
        updatePercentages();
        ((CampaignSessionData) parent).addCount(delta);
    }

    public void addSentBytes(long delta) {
        notExecutedCount.increment(delta);
        updatePercentages();
        ((CampaignSessionData) parent).addDuration(delta);
    }

    public void addReceivedBytes(long delta) {
        notExecutableCount.increment(delta);
        updatePercentages();
        ((CampaignSessionData) parent).addWaitTime(delta);
    }

    public void addReceivedCount(int delta) {
        indefiniteCount.increment(delta);
        updatePercentages();
        ((CampaignSessionData) parent).addHits(delta);
    }

    public void addErrorCount(int delta) {
        successCount.increment(delta);
        updatePercentages();
        ((CampaignSessionData) parent).addFailures(delta);
    }

    /** executed results, for the completion estimate */
    public void addTimeSample(long delta) {
        // timeSamples is a running total, and the estimator receives that total rather than the
        // delta: deltas of 3 then 2 pass 3 and then 5.
        timeSamples += delta;
        timeEstimator.updateCompletedCount(timeSamples);
    }

    /** ids of the testcase executions whose message attachments the instances load */
    public Vector getAttachmentIds() {
        return attachmentIds;
    }

    /**
     * Elapsed time is computed from now before now is stored as the last update time.
     */
    public void update(long now) {
        updateElapsedTime(now);
        setLastUpdateTime(now);
    }

    public String getProjectLabel() {
        return agent.getCategoryName();
    }

    public int getProjectId() {
        return agent.getId();
    }

    public String getProjectName() {
        return agent.getJarName();
    }

    public String getAgentName() {
        return AppContext.textBq;
    }

    public int getAgentId() {
        // The id is parsed on each call, so an agent id that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(AppContext.agentId);
    }

    public CategoryOptions getCategoryOption() {
        return categoryOption;
    }

    public int getSessionId() {
        return sessionId;
    }
}
