package com.zenrano.xcommon.type;

/** A test attribute: a typed value like a testcase parameter (1 string, 2 integer, 3 boolean) that may be editable. */
public class CTestAttribute extends CTestcaseParam
{
	private final boolean editable;

	public CTestAttribute(short type, String name, Object value, boolean editable)
	{
		super(type, name, value);
		this.editable = editable;
	}

	public boolean isEditable()	{return(this.editable);}
}
