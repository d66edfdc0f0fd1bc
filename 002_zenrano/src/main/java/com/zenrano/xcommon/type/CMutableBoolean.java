package com.zenrano.xcommon.type;

/** A boolean a method can set for its caller. */
public class CMutableBoolean
{
	public boolean value;

	public CMutableBoolean(boolean value)
	{
		this.value = value;
	}
}
