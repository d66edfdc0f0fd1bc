/*
 * An id with a name; toString gives, for example, "3 Login".
 */
package com.zenrano.xcommon.type.descriptor;

public class CIdAndNameDescriptor extends CDescriptor
{
	public int id;
	public String name;

	public CIdAndNameDescriptor(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String toString()	{return(this.id + " " + this.name);}
}
