package com.zenrano.xtrigger;

/**
 * One changed field of an item handed to the trigger's on*Updated handlers: its name, old and new value.
 */
public class CPropertyChange
{
	private final String field;
	private final String oldValue;
	private final String newValue;

	public CPropertyChange(String field, String oldValue, String newValue)
	{
		this.field = field;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getField()
	{
		return field;
	}

	public String getOldValue()
	{
		return oldValue;
	}

	public String getNewValue()
	{
		return newValue;
	}

	public String toString()
	{
		return field + ": " + oldValue + " -> " + newValue;
	}
}
