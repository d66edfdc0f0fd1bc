/*
 * A form item whose fields are set once in the constructor and never change.
 */
package com.zenrano.xcommon.type;

/** One item of a launcher configuration form (a formItem of the configuration XML). */
public class CParam
{
	private final String type;
	private final int id;
	private final String name;
	private final String value;
	private final boolean readOnly;

	public CParam(String type, int id, String name, String value, boolean readOnly)
	{
		this.type = type;
		this.id = id;
		this.name = name;
		this.value = value;
		this.readOnly = readOnly;
	}

	public String getType()		{return(this.type);}
	public String getName()		{return(this.name);}
	public String getValue()	{return(this.value);}

	/**
	 * For example, ("text", 3, "host", "srv", true) prints "(text, read-only) 3 host = srv"; id
	 * and readOnly have no getters and appear only here.
	 */
	public String toString()	{return("(" + this.type + (this.readOnly ? ", read-only" : "") + ") " + this.id + " " + this.name + " = " + this.value);}
}
