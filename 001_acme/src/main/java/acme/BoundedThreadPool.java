package acme;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The server's worker pool. Each task runs with the thread index of the thread that handed it in,
 * so work done in the background reads the same timetag as the request that started it.
 */
public class BoundedThreadPool extends ThreadPoolExecutor
{
	public BoundedThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	public void execute(Runnable command)
	{
		super.execute(new ContextRunnable(this, AppContext.getThreadIndex(), command));
	}
}
