package acme;

/**
 * The state of an agent from its last keep-alive and its last work: 0 unreachable (no keep-alive
 * within two refresh periods), 1 idle, 2 working (work within the last refresh period).
 */
public class AgentStatusCalculator
{
	public static short computeStatus(String agentId, String refreshPeriod, long lastKeepAlive, long lastWork)
	{
		long period = Long.parseLong(refreshPeriod) * 1000L;
		long now = System.currentTimeMillis();
		if (now - lastKeepAlive > 2 * period)
			return 0;
		return (short) (now - lastWork <= period ? 2 : 1);
	}
}
