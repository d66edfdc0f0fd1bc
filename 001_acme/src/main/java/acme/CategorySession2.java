/*
 * Wraps one category and one agent instance in a session whose run state lives in a CThreadState
 * object that serves as a shared monitor. The constructor links the category and the agent's
 * execution session to the category's session id and then creates that state object. start, pause,
 * resume and stop change its numeric state while holding the monitor's lock, and each notifies one
 * waiting thread. Only start creates a worker: a CategorySessionThread that receives this object,
 * created only when start's agentActive argument is true.
 */
package acme;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.AgentInstanceHolder;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.AgentInstanceIndex;

public class CategorySession2 implements
		ThreadStateProvider,
		LauncherContract,
		IConstants,
		IConstantsThread,
        AgentInstanceHolder
{
	private final CategoryDef category;
	private final SessionDataInstance agent;
	private final long sessionId;
	private final CThreadState thread;
	private CategorySessionThread runner;
	private final String label;
	private final boolean agentActive;
	
	public CategorySession2(
			CategoryDef category,
			SessionDataInstance agent,
            boolean agentActive
	){	
		CTraceUtils.trace(
				(short) 3, 
				AppContext.logLevel, 
				true, 
				"[sess fact     ]  ",
				"instantiating instance session..."
		);
		this.category = category;
		this.agent = agent;
        this.agentActive = agentActive;
		// Example: a parent category named Web and an agent named Agent1 give "[all categories] ->
		// Web -> Agent1", and the thread state below takes its name from this label.
		label = "[all categories] -> " + category.getParentCategory().getName() + " -> " + agent.getExecutionSession().getAgentName();
		this.sessionId = category.getSession().getId();
		// The session id is written back into the category and into the agent's execution session,
		// so both point to this session.
		category.setSessionId(this.sessionId);
		agent.getExecutionSession().setCategorySessionId(sessionId);
        //instance thread
		thread = new CThreadState(
				"thread " + label, 
				(short) 1
		);
	}
	
	public void start(boolean agentActive){
        CTraceUtils.trace(
            (short) 3, 
            AppContext.logLevel, 
            true, 
            "[cat sess      ]  ",
            "starting instance " + label + " (agentActive=" + agentActive + ")..."
		);
        // notify must be called while holding the thread object's lock, or it throws
        // IllegalMonitorStateException; it wakes one thread waiting on that monitor.
        synchronized(thread){
			thread.setState((short) 2);
			thread.notify();
		}
		// This tests the argument, not the agentActive field, so runner stays null whenever the
		// argument is false.
		if(agentActive) {
			//create and start the thread
			runner = new CategorySessionThread(this);
			runner.start();
		}
	}

	public void pause(){
		CTraceUtils.trace(
            (short) 3, 
            AppContext.logLevel, 
            true, 
            "[cat sess      ]  ",
            "pausing instance " + label + "..."
		);
        synchronized(thread){
			// Only state 2 moves to 3; in any other state pause neither changes the state nor
			// notifies.
			if(thread.getState() == 2){
				thread.setState((short) 3);
				thread.notify();
			}
		}
	}
	
	public void resume(){
		CTraceUtils.trace(
            (short) 3, 
            AppContext.logLevel, 
            true, 
            "[cat sess      ]  ",
            "resuming instance " + label + "..."
		);
        synchronized(thread){
			if(thread.getState() == 3){
				thread.setState((short) 2);
				thread.notify();
			}
		}
	}

	public void stop(){
		CTraceUtils.trace(
            (short) 3, 
            AppContext.logLevel, 
            true, 
            "[cat sess      ]  ",
            "stopping instance " + label + "..."
		);
        synchronized(thread){
			// Any state other than 4 moves to 4, so a second stop neither changes the state nor
			// notifies again.
			if(thread.getState() != 4){
				thread.setState((short) 4);
				thread.notify();
			}
		}
	}

	public CategoryDef getCategory() {
		return category;
	}

	public SessionDataInstance getAgent() {
		return agent;
	}

	@Override
	public CThreadState getThreadState(){ return thread; }

	public CategorySessionThread getRunner() {
		return runner;
	}

	public boolean isAgentActive() {
		return agentActive;
	}

	/**
	 * The agent instance serves as the AgentInstanceIndex, and the category serves as the
	 * CategoryHandle below.
	 */
	@Override
	public AgentInstanceIndex getInstanceIndex() {
		return getAgent();
	}

	@Override
	public CategoryHandle getHandle() {
		return getCategory();
	}
}
