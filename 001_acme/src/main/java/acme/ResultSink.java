package acme;

import com.zenrano.xcommon.type.CResultsStats;

/**
 * Takes an instance's latest result statistics.
 */
public interface ResultSink {
    void updateResultCounts(CResultsStats stats);
}
