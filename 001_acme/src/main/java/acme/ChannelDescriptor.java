package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A channel: name, enabled flag and number of pages.
 */
public class ChannelDescriptor extends CDescriptor
{
	public String name;
	public boolean enabled;
	public int pageCount;

	public ChannelDescriptor(String name, boolean enabled, int pageCount)
	{
		this.name = name;
		this.enabled = enabled;
		this.pageCount = pageCount;
	}
}
