package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An item with a name and a type code; a campaign also carries its number of sessions and its
 * freeze state.
 */
public class NameTypeDescriptor extends CDescriptor
{
	public String name;
	public short type;
	public int sessionCount;
	public short frozen;

	public NameTypeDescriptor(String name, short type)
	{
		this.name = name;
		this.type = type;
	}

	public NameTypeDescriptor(String name, int sessionCount, short frozen)
	{
		this.name = name;
		this.sessionCount = sessionCount;
		this.frozen = frozen;
	}
}
