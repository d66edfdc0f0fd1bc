/*
 * Wraps a single mutable id in a descriptor object.
 */
package com.zenrano.xcommon.type.descriptor;

public class CIdDescriptor extends CDescriptor
{
	public int id;

	public CIdDescriptor(int id)
	{
		this.id = id;
	}
}
