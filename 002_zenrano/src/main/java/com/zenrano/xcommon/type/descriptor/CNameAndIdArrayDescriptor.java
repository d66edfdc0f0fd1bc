/*
 * A name with a list of ids; the list is stored as given, not copied.
 */
package com.zenrano.xcommon.type.descriptor;

import java.util.ArrayList;

public class CNameAndIdArrayDescriptor extends CDescriptor
{
	public String name;
	public ArrayList<Integer> idArray;

	public CNameAndIdArrayDescriptor(String name, ArrayList<Integer> idArray)
	{
		this.name = name;
		this.idArray = idArray;
	}
}
