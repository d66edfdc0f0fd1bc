package acme;

/**
 * Per-thread index read by AppContext.getThreadIndex. A thread that never set one holds 10, the
 * default thread.
 */
class ThreadIndexHolder extends ThreadLocal
{
	@Override
	protected Object initialValue()
	{
		return Integer.valueOf(10);
	}
}
