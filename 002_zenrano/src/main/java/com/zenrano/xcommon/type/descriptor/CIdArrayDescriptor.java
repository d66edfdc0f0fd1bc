/*
 * Holds the given list itself, so later changes to that list show through.
 */
package com.zenrano.xcommon.type.descriptor;

import java.util.ArrayList;

public class CIdArrayDescriptor extends CDescriptor
{
	public ArrayList<Integer> idArray;

	public CIdArrayDescriptor(ArrayList<Integer> idArray)
	{
		this.idArray = idArray;
	}
}
