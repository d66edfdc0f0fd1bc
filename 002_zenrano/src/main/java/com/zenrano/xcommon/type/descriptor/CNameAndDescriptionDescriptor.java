/*
 * A mutable name and description pair, with no checks on either value.
 */
package com.zenrano.xcommon.type.descriptor;

public class CNameAndDescriptionDescriptor extends CDescriptor
{
	public String name;
	public String description;

	public CNameAndDescriptionDescriptor(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
}
