package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A testcase: test id, name, development and authoring completion flags and priority.
 */
public class ReusableTestcaseData extends CDescriptor
{
	public int testId;
	public String name;
	public int devCompleted;
	public int authCompleted;
	public short priority;

	public ReusableTestcaseData(int testId, String name, int devCompleted, int authCompleted, short priority)
	{
		this.testId = testId;
		this.name = name;
		this.devCompleted = devCompleted;
		this.authCompleted = authCompleted;
		this.priority = priority;
	}
}
