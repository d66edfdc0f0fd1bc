package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A SUT revision: name, version, coverage and freeze state.
 */
public class SutDescriptor extends CDescriptor
{
	public String name;
	public String version;
	public short coverage;
	public short freeze;

	public SutDescriptor(String name, String version, short coverage, short freeze)
	{
		this.name = name;
		this.version = version;
		this.coverage = coverage;
		this.freeze = freeze;
	}
}
