/*
 * A mutable record of a custom field's type, name and value, all three kept as text.
 */
package com.zenrano.xcommon.type.descriptor;

public class CCustomFieldTypeAndNameAndValueDescriptor extends CDescriptor
{
	public String type;
	public String name;
	public String value;

	public CCustomFieldTypeAndNameAndValueDescriptor(String type, String name, String value)
	{
		this.type = type;
		this.name = name;
		this.value = value;
	}
}
