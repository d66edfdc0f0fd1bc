/*
 * A checked exception that carries only a message, with no cause.
 */
package com.zenrano.xagent.launcher;

public class CAttributeParsingException extends Exception
{
	public CAttributeParsingException(String message)
	{
		super(message);
	}
}
