package acme;

/**
 * Result counters of a session level (session, agent, instance) with their percentages, the
 * executed count, the estimated completion and the elapsed and total times. A level built with a
 * parent forwards its deltas to it.
 */
public class RunStatsBase {

    /** one result counter and its share of all results */
    public class ResultCounter {
        private long resultNumber;
        private double percentage;

        public void increment(long delta) {
            resultNumber += delta;
        }

        public long getResultNumber() {
            return resultNumber;
        }

        public void setResultNumber(long resultNumber) {
            this.resultNumber = resultNumber;
        }
    }

    /** completed results against the expected count, for the remaining-time estimate */
    public class TimeEstimator {
        private long completedCount;

        public void updateCompletedCount(long completedCount) {
            this.completedCount = completedCount;
        }
    }

    /** a time value in milliseconds */
    public class ElapsedTime {
        private long value;

        public void setValue(long value) {
            this.value = value;
        }
    }

    /** the testcases to run and how far the run is */
    public class Progress {
        private long testCount;
        private long value;

        public void setTestCount(int count) {
            testCount = count;
        }

        public void addTestcaseCount(int count) {
            testCount += count;
        }

        public void setValue(long value) {
            this.value = value;
        }
    }

    protected final RunStatsBase parent;
    private final Progress progress = new Progress();

    protected final ResultCounter successCount = new ResultCounter();
    protected final ResultCounter failureCount = new ResultCounter();
    protected final ResultCounter indefiniteCount = new ResultCounter();
    protected final ResultCounter notExecutedCount = new ResultCounter();
    protected final ResultCounter notExecutableCount = new ResultCounter();
    protected final TimeEstimator timeEstimator = new TimeEstimator();

    private final ElapsedTime elapsedTime = new ElapsedTime();
    private long executedCount;
    private long lastActivity;
    private long startTime = -1;
    private long totalTime;
    private long lastUpdateTime = System.currentTimeMillis();

    public RunStatsBase() {
        this(null);
    }

    public RunStatsBase(RunStatsBase parent) {
        this.parent = parent;
    }

    public void updatePercentages() {
        ResultCounter[] counters = {successCount, failureCount, indefiniteCount, notExecutedCount, notExecutableCount};
        long total = 0;
        for (ResultCounter counter : counters) total += counter.resultNumber;
        for (ResultCounter counter : counters) counter.percentage = total == 0 ? 0 : 100.0 * counter.resultNumber / total;
    }

    public Progress getProgress() {
        return progress;
    }

    public ElapsedTime getElapsedTime() {
        return elapsedTime;
    }

    public void addExecutedCount(int count) {
        executedCount += count;
    }

    public void setLastActivity(long time) {
        lastActivity = time;
    }

    /** the time since the first update */
    public void updateElapsedTime(long now) {
        if (startTime < 0) startTime = now;
        elapsedTime.setValue(now - startTime);
    }

    public void addTotalTime(long time) {
        totalTime += time;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }
}
