/*
 * Plain data holder: the constructor copies both arguments into public fields, which callers may
 * later overwrite.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A sprint: name and status.
 */
public class SprintDescriptor extends CDescriptor
{
	public String name;
	public short status;

	public SprintDescriptor(String name, short status)
	{
		this.name = name;
		this.status = status;
	}
}
