package acme;

/**
 * Weights of a test in the coverage computation when the tests' priority, status and
 * executability are used (setting coverage.test_status_and_executability_enabled).
 */
public class CoverageMath
{
	/** tests share the priority codes (10 high, 20 normal, 30 low) and weights of specifications */
	public static short getPriorityWeight(short priority)
	{
		return SpecificationStatusUtils.getPriorityWeight(priority);
	}

	public static short getStatusCoveragePercent(short status)
	{
		switch (status)
		{
		case 10:
			return (short) AppContext.applicationPropsAlt.getCoverageTestStatusNewPercent();
		case 20:
			return (short) AppContext.applicationPropsAlt.getCoverageTestStatusAckPercent();
		default:
			return (short) AppContext.applicationPropsAlt.getCoverageTestStatusApprovedPercent();
		}
	}

	/** executability 0 = not executable */
	public static short getExecutabilityCoveragePercent(short executability)
	{
		return (short) (executability == 0 ? 0 : 100);
	}
}
