package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A test revision: name, number of testcases, priority, freeze state, status, executability and type.
 */
public class TestDescriptor extends CDescriptor
{
	public String name;
	public int nbTestcases;
	public short priority;
	public short freeze;
	public short status;
	public short executability;
	public int type;

	public TestDescriptor(String name, int nbTestcases, short priority, short freeze, short status, short executability, int type)
	{
		this.name = name;
		this.nbTestcases = nbTestcases;
		this.priority = priority;
		this.freeze = freeze;
		this.status = status;
		this.executability = executability;
		this.type = type;
	}
}
