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

	/**
	 * The items the test covers through a current link (specifications, or requirements when
	 * specifications are not in the lifecycle) are covered: their latest content gets coverage 100.
	 */
	public static void updateCoverage(String testId)
	{
		String[] item = AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() ? new String[] {"table_spec_data", "table_spec_test", "specification_id"}
				: new String[] {"table_req_int_data", "table_req_test", "requirement_id"};
		ServiceLocator.getThreadUtils().executePreparedUpdate("UPDATE " + item[0] + " d, " + item[0] + "_tag dt, " + item[1] + " l, " + item[1] + "_tag lt SET d.coverage = 100"
				+ " WHERE l.test_id = ? AND l.link_id = lt.link_id AND lt.tag_id = 10 AND d." + item[2] + " = l." + item[2] + " AND d.data_id = dt.data_id AND dt.tag_id = 10 AND d.coverage = 0", testId);
	}

	/** executability 0 = not executable */
	public static short getExecutabilityCoveragePercent(short executability)
	{
		return (short) (executability == 0 ? 0 : 100);
	}
}
