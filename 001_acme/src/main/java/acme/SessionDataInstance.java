/*
 * Keeps per-instance execution state for an agent session and passes result changes up to the
 * parent session. The constructor copies id, count and status from the InstanceInfo, stores the
 * thread count, and loads testcase message attachments only when the session statistics list some.
 * updateResultCounts takes new absolute totals and works out how far each counter moved. It stores
 * the totals, refreshes the time estimate and percentages, then pushes each non-zero change to the
 * parent. addResultsStats turns an increment into totals and reuses that path.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CResultsStats;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.AgentInstanceIndex;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.InstanceInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class SessionDataInstance
 * session data for an instance: its id, count, status, thread count, result counters
 * and testcase message attachments.
 *
 */

public class SessionDataInstance extends RunStatsBase implements ResultSink, IConstantsResults, AgentInstanceIndex {

  private final int                instanceId;
  private final int                instanceCount;
  private final short                status;

  private final int          threadCount;

  // testcase message attachments, by id and name
  private final Hashtable attachments;

  /*
   * Constructor SessionDataInstance 
   * @param InstanceInfo  the instance details (id, count, status)
   * @param AgentSessionData parent session data
   */ // Constructors
  public SessionDataInstance( InstanceInfo p_instance_info, AgentSessionData p_agent_session_data, int p_thread_count, boolean p_sandbox_run_context)  {
		super(p_agent_session_data);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[cat sess data ]  " , ">>> Instanciating an instance session data for instance " + p_instance_info.getInstanceCount() + "...");
    this.instanceId     				= p_instance_info.getInstanceId();
    this.instanceCount  			= p_instance_info.getInstanceCount();
    this.status         					= p_instance_info.getStatus();
    this.threadCount    			= p_thread_count;
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[cat sess data ]  " , "adding testcase message attachments to the testcase execution vector...");
    // The attachment ids are joined into one delimited string for a single query; with no ids the
    // query is skipped and an empty table is kept.
    Vector attachments = p_agent_session_data.getSessionStatistics().getAttachmentIds();
    if (attachments.size() > 0) {
    	this.attachments = CConversionUtils.jsonHashtableToIntegerCIdAndNameHashtable(SqlQueryEngine.getSessionTestcaseExecutionAttachments(p_agent_session_data.getAgentIndex() + "", CConversionUtils.vectorToDelimitedString(attachments)));
    } else {
    	this.attachments = new Hashtable();
    }
 }

 	public void updateResultCounts(CResultsStats obj_stats) {
  	
  		// Deltas must be taken before the setters below overwrite the counters; a stored failure
  		// count of 3 and new stats with 5 failures give flr = 2.
  		int flr = (int) (obj_stats.getNbFailure() - failureCount.getResultNumber());
  		int nc  = (int) (obj_stats.getNbNotExecutable() - notExecutableCount.getResultNumber());
  		int nn  = (int) (obj_stats.getNbNotExecuted() - notExecutedCount.getResultNumber());
  		int inc = (int) (obj_stats.getNbIndefinite() - indefiniteCount.getResultNumber());
  		int pr  = (int) (obj_stats.getNbSuccess() - successCount.getResultNumber());
  	
  		//update local
  		failureCount.setResultNumber(obj_stats.getNbFailure());
  		notExecutableCount.setResultNumber(obj_stats.getNbNotExecutable());
  		notExecutedCount.setResultNumber(obj_stats.getNbNotExecuted());
  		indefiniteCount.setResultNumber(obj_stats.getNbIndefinite());
  		successCount.setResultNumber(obj_stats.getNbSuccess());

  		//update of the TimeRemaining
  		timeEstimator.updateCompletedCount(failureCount.getResultNumber() + indefiniteCount.getResultNumber() + successCount.getResultNumber());

  		//update percent
  		updatePercentages();
  	
  		//update in parent
  		if ( flr != 0 ) {
  			((AgentSessionData) parent).addSentCount(flr);
  		}
  		// Zero deltas are skipped, so unchanged counters cause no parent update.
  		if ( nc  != 0 ) {
  			((AgentSessionData) parent).addReceivedBytes((long) nc );
  		}
  		if ( nn  != 0 ) {
  			((AgentSessionData) parent).addSentBytes((long) nn );
  		}
  		if ( inc != 0 ) {
  			((AgentSessionData) parent).addReceivedCount(inc );
  		}
  		if ( pr  != 0 ) {
  			((AgentSessionData) parent).addErrorCount(pr );
  		}
  	
  		// The executed total counts the same three kinds as the time estimate: deltas of 2
  		// failures, 0 indefinite and 1 success add 3.
  		if ( flr + inc + pr != 0 ) {
  			((AgentSessionData) parent).addExecutedCount(flr + inc + pr);
  		}
  }

 	/** adds the results of one more category to the instance's */
 	public void addResultsStats(CResultsStats obj_stats) {
 		// Adds the increment to the current totals, so updateResultCounts sees deltas equal to
 		// obj_stats itself; the arguments follow the order success, failure, indefinite, not
 		// executed, not executable.
 		updateResultCounts(new CResultsStats((int) successCount.getResultNumber() + obj_stats.getNbSuccess(), (int) failureCount.getResultNumber() + obj_stats.getNbFailure(),
 				(int) indefiniteCount.getResultNumber() + obj_stats.getNbIndefinite(), (int) notExecutedCount.getResultNumber() + obj_stats.getNbNotExecuted(),
 				(int) notExecutableCount.getResultNumber() + obj_stats.getNbNotExecutable()));
 	}

  /*
   * getValue 
   * @return int the instance Id.
   */
 	@Override
  public int getValue() {
    return instanceId;
  }
	
	/* (non-Javadoc)
	 * @see AgentInstanceIndex#getInstanceCount()
	 */
	@Override
	public int getInstanceCount() {
	  return instanceCount;
	}

	public short getStatus() {
    return status;
  }
  

  /**
   * Returns the inherited parent cast to AgentSessionData, the same cast updateResultCounts relies
   * on.
   */
  public AgentSessionData getExecutionSession() {
    return (AgentSessionData) parent;
  }


	/**
	 * @return the attachments
	 */
	public Hashtable getAttachments() {
		return attachments;
	}



} // Class SessionDataInstance
