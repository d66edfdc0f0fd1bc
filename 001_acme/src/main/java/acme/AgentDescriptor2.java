package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * An agent: name (url), operating system (host name) and computed status.
 */
public class AgentDescriptor2 extends CDescriptor
{
	public String name;
	public String os;
	public short status;

	public AgentDescriptor2(String name, String os, short status)
	{
		this.name = name;
		this.os = os;
		this.status = status;
	}
}
