/*
 * Runs a task with its thread index set in AppContext, and clears that index in a finally block
 * even when the task throws.
 */
package acme;

class ContextRunnable implements Runnable
{
	final int threadIndex;
	final Runnable runnable;
	final BoundedThreadPool pool;

	ContextRunnable(BoundedThreadPool pool,int threadIndex,Runnable runnable)
	{
		this.pool=pool;
		this.threadIndex=threadIndex;
		this.runnable=runnable;
	}

	@Override
	public void run()
	{
		AppContext.setThreadIndex(this.threadIndex);
		try
		{
			this.runnable.run();
		}
		finally
		{
			AppContext.clearThreadIndex();
		}
	}

}
