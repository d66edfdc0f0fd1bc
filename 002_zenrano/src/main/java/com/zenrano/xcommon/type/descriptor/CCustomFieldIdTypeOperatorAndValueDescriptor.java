/*
 * A mutable record of a custom field id, type code, operator and value; every field is public and
 * unchecked.
 */
package com.zenrano.xcommon.type.descriptor;

public class CCustomFieldIdTypeOperatorAndValueDescriptor extends CDescriptor
{
	public int id;
	public short type;
	public String operator;
	public String value;

	public CCustomFieldIdTypeOperatorAndValueDescriptor(int id, short type, String operator, String value)
	{
		this.id = id;
		this.type = type;
		this.operator = operator;
		this.value = value;
	}
}
