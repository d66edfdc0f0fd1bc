/*
 * Holds one named test-case parameter with a type code (1 string, 2 integer, 3 boolean) and an
 * untyped value, and reads that value back in whatever shape the caller asks for. Parameters built
 * by stringValueToObjectValue keep integer and string values as text. getIntegerValues and
 * getStringValues split that text on ";", and getIntegerValue falls back on it when no Integer is
 * stored. The static helpers map type codes to names and raw text to stored values, and equality
 * and hashing look only at type and name.
 */
package com.zenrano.xcommon.type;

import java.util.Vector;

// types: 1 = string, 2 = integer, 3 = boolean
public class CTestcaseParam implements java.io.Serializable
{
	/**
	 * Type code that the list getters check against their own code before splitting the value.
	 */
	private short type;
	private String name;
	private Object value;

	public CTestcaseParam(String name, String value)
	{
		this((short)1, name, value);
	}

	public CTestcaseParam(short type, String name, Object value)
	{
		this.type = type;
		this.name = name;
		this.value = value;
	}
	
	public short getType()					{return(this.type);}
	public String getName()					{return(this.name);}
	public Object getValue()				{return(this.value);}
	/**
	 * A stored Integer is returned directly; otherwise this returns the first number from
	 * getIntegerValues, so "7:10;3" gives 7, and 0 when nothing parses or the type isn't 2.
	 */
	public int getIntegerValue()
	{
		if (this.value instanceof Integer)
			return(((Integer)this.value).intValue());

		Vector<Integer> values = getIntegerValues();
		if (values.size() > 0)
			return (values.get(0));
		return (0);
	}

	/**
	 * The value must be a Boolean, as stringValueToObjectValue builds for type 3; any other value
	 * fails the cast.
	 */
	public boolean getBooleanValue()		{return(((Boolean)this.value).booleanValue());}
	
	/*
	 * Parses a simple set of integers with interval notation and ; delimiters:
	 * e.g. 1;4;7:10;100
	 * Does not support comparison operators!
	 */
	public Vector<Integer> getIntegerValues()
	{
		Vector<Integer> values = new Vector<Integer>();

		// Non-integer parameters give an empty vector; integer parameters must hold a String from
		// here on, since the value is cast.
		if (this.type != 2)
			return(values);
		
		// Example: "1;4;7:10;100" yields 1, 4, 7, 8, 9, 10, 100. Elements that don't parse, ranges
		// whose start exceeds their end and elements such as 1:2:3 add nothing, and duplicates are
		// kept.
		String[] elements = ((String)this.value).split(";");
		for (int i = 0; i < elements.length; i++)
		{
			String filterElement = elements[i];
			String[] singleParts = filterElement.split(":");
			if (singleParts.length == 1)
			{
				try {values.add(Integer.parseInt(filterElement));} catch (NumberFormatException e) {/*ignore for now*/}
			}
			else if (singleParts.length == 2)
			{
				int x1, x2;
				try {x1 = Integer.parseInt(singleParts[0]); x2 = Integer.parseInt(singleParts[1]);} catch (NumberFormatException e) {continue;}
				for (int x = x1; x <= x2; x++)
					try {values.add(x);} catch (NumberFormatException e) {/*ignore for now*/}
			}
		}
		return(values);
	}

	/**
	 * For string parameters this splits the text on ";" in order, so "a;b" gives a and b; other
	 * types give an empty vector.
	 */
	public Vector<String> getStringValues()
	{
		Vector<String> values = new Vector<String>();

		if (this.type != 1)
			return(values);

		String[] elements = ((String)this.value).split(";");
		for (int i = 0; i < elements.length; i++)
			values.add(elements[i]);
		
		return(values);
	}

	public String getStringValue()
	{
		// Booleans come back as "1" or "0", which stringValueToObjectValue turns back into the
		// same Boolean for type 3.
		if (this.value instanceof Boolean)
			return(((Boolean)this.value).booleanValue() ? "1" : "0");
		
		if (this.value instanceof String)
			return((String)this.value);
		
		// Any other value, such as an Integer, gets this fixed text instead.
		return("invalid testcase param type");
	}

	
	public void setType(short type)			{this.type = type;}	
	public void setName(String name)		{this.name = name;}	
	public void setValue(Object value)		{this.value = value;}
	
	public String toString()				{return("(" + CTestcaseParam.typeShortToString(this.type) + ") " + this.name + " = " + this.value);}
	
	static public String typeShortToString(short type)
	{
		switch (type)
		{
			case 1:			return("string");
			case 2:			return("integer");
			case 3:			return("boolean");
			default:
			{
				return("Unknown");
			}
		}
	}
	
	static public short typeStringToShort(String TestcaseParamType)
	{
		// Matching ignores case, and any unrecognised name falls back to 1, the string type.
		if (TestcaseParamType.equalsIgnoreCase("string"))	return((short)1);
		if (TestcaseParamType.equalsIgnoreCase("integer"))	return((short)2);
		if (TestcaseParamType.equalsIgnoreCase("boolean"))	return((short)3);
		
		return((short)1);
	}
	
	static public Object stringValueToObjectValue(short type, String value)
	{
		try
		{
			switch (type)
			{
				// Types 1 and 2 keep the text unchanged, because integer parsing happens later in
				// getIntegerValues. Type 3 is true only for "true" or "1", ignoring case, and
				// unknown types give null.
				case 1:			return((Object)value);
				case 2:			return((Object)value);
				case 3:			return((Object)(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")));	
				default:
				{
					return(null);
				}
			}		
		}
		catch (NumberFormatException e)
		{
			System.out.println("- - - - parsing problem: NumberFormatException");
			return(null);
		}
	}

	public boolean equals(Object other)
	{
		if (this == other)
		  return true;
		if ((other == null) || !(other.getClass() == this.getClass()))
		  return false;
		// object must be a CTestcaseParam at this point
		CTestcaseParam rhs = (CTestcaseParam)other;
		// The value is left out of the comparison, so two parameters with the same type and name
		// are equal whatever they hold; hashCode uses the same two fields to stay consistent with
		// this.
		boolean equal = (this.type == rhs.type) && ((this.name == rhs.name) || (this.name != null && this.name.equals(rhs.name)));
		return equal;
	}

  	public int hashCode() 
	{
		int result = 7;
		result = 31 * result + (int)this.type;
		result = 31 * result + ((this.name == null) ? 0 : this.name.hashCode());
		return(result);
	}
}
