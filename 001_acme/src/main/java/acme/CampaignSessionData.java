/*
 * Holds session-wide figures in counters inherited from RunStatsBase. Each add method increments
 * exactly one of those counters and then calls updatePercentages, so the derived percentages match
 * the counters after every single call.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CTraceUtils;

public class CampaignSessionData extends RunStatsBase implements IConstantsResults {

    private final int sessionId;

    public CampaignSessionData(int sessionId) {
        // Tracing happens before the id is stored; the counters themselves come from RunStatsBase,
        // not from this constructor.
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[cat sess data ]  ", ">>> Instanciating the global session data...");
        this.sessionId = sessionId;
    }

    /**
     * Each add method recomputes percentages at once, so many small calls each pay for a full
     * recomputation.
     */
    public void addCount(int count) {
        failureCount.increment(count);
        updatePercentages();
    }

    public void addDuration(long duration) {
        notExecutedCount.increment(duration);
        updatePercentages();
    }

    public void addWaitTime(long waitTime) {
        notExecutableCount.increment(waitTime);
        updatePercentages();
    }

    public void addHits(int hits) {
        indefiniteCount.increment(hits);
        updatePercentages();
    }

    public void addFailures(int failures) {
        successCount.increment(failures);
        updatePercentages();
    }
}
