package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A campaign session: name and status.
 */
public class SessionRow extends CDescriptor
{
	public String name;
	public short status;

	public SessionRow(String name, short status)
	{
		this.name = name;
		this.status = status;
	}
}
