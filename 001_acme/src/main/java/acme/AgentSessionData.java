/*
 * Accumulates one agent's counters on top of the statistics base and mirrors each change into the
 * whole-session statistics given as parent. Every add method increments a counter kept by the base
 * class, recomputes the percentages, then forwards the same delta to the parent. The sent,
 * received and error count methods also record that delta as a time sample on the parent; the byte
 * methods do not.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CTraceUtils;

public class AgentSessionData
    extends RunStatsBase
    implements
    IConstantsResults
{
  private final String agentName;
  private final int agentId;
  private final int agentIndex;
  private long categorySessionId;

  /**
   * Creates the session data of an agent.
   *
   * @param agent      the agent
   * @param parent     the statistics of the whole session
   * @param agentIndex index of the agent
   * @param s          NA
   */
  public AgentSessionData(
     AgentInfo agent, SessionStatistics parent, int agentIndex, boolean s
  )
  {
    // The session statistics become the base class's parent, which the add methods and
    // getSessionStatistics cast back to SessionStatistics.
    super(parent);
    CTraceUtils.trace(
      (short) 3,
      AppContext.logLevel,
      true,
      "[cat sess data ]  ",
      ">>> Instanciating an agent session data for agent " +
      agent.getName() + "..."
    );

    this.agentName     = agent.getName();
    this.agentId       = agent.getId();
    this.agentIndex    = agentIndex;
  }

  /**
   * The delta lands in the base's failureCount, then reaches the session twice, as a sent count
   * and as a time sample, e.g. 3 adds 3 to both.
   */
  public void addSentCount(int deltaSent)
  {
    failureCount.increment(deltaSent);
    updatePercentages();

    ( (SessionStatistics) parent).addSentCount(deltaSent);
    ( (SessionStatistics) parent).addTimeSample((long) deltaSent);
  }

  /**
   * Byte deltas are long and go to notExecutedCount and the session's sent bytes, with no time
   * sample.
   */
  public void addSentBytes(long deltaSentBytes)
  {
    notExecutedCount.increment(deltaSentBytes);
    updatePercentages();
    ( (SessionStatistics) parent).addSentBytes(deltaSentBytes);
  }

  public void addReceivedBytes(long deltaReceivedBytes)
  {
    notExecutableCount.increment(deltaReceivedBytes);
    updatePercentages();

    ( (SessionStatistics) parent).addReceivedBytes(deltaReceivedBytes);
  }

  public void addReceivedCount(int deltaReceived)
  {
    // Received counts use the base's indefiniteCount counter before being forwarded like sent
    // counts.
    indefiniteCount.increment(deltaReceived);
    updatePercentages();

    ( (SessionStatistics) parent).addReceivedCount(deltaReceived);
    ( (SessionStatistics) parent).addTimeSample((long) deltaReceived);
  }

  public void addErrorCount(int deltaError)
  {
    successCount.increment(deltaError);
    updatePercentages();

    ( (SessionStatistics) parent).addErrorCount(deltaError);
    ( (SessionStatistics) parent).addTimeSample((long) deltaError);
  }

  public String getAgentName()
  {
    return agentName;
  }

  public int getAgentId()
  {
    return agentId;
  }

  public SessionStatistics getSessionStatistics()
  {
    return (SessionStatistics)parent;
  }

  public void setCategorySessionId(long categorySessionId)
  {
    this.categorySessionId = categorySessionId;
  }

  public int getAgentIndex()
  {
    return agentIndex;
  }
}
