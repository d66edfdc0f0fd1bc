/*
 * Wraps a single mutable name in a descriptor object.
 */
package com.zenrano.xcommon.type.descriptor;

public class CNameDescriptor extends CDescriptor
{
	public String name;

	public CNameDescriptor(String name)
	{
		this.name = name;
	}
}
