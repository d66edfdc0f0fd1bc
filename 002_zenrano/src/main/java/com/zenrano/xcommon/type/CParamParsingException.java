/*
 * A checked exception that carries only a message.
 */
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception
{
	public CParamParsingException(String message)
	{
		super(message);
	}
}
