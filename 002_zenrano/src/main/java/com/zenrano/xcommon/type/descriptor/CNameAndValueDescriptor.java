/*
 * A mutable name and value pair; toString gives, for example, "host = srv".
 */
package com.zenrano.xcommon.type.descriptor;

public class CNameAndValueDescriptor extends CDescriptor
{
	public String name;
	public String value;

	public CNameAndValueDescriptor(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String toString()	{return(this.name + " = " + this.value);}
}
