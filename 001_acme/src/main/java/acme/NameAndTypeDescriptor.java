package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An item with a name and a type code.
 */
public class NameAndTypeDescriptor extends CDescriptor
{
	public String name;
	public short type;

	public NameAndTypeDescriptor(String name, short type)
	{
		this.name = name;
		this.type = type;
	}
}
