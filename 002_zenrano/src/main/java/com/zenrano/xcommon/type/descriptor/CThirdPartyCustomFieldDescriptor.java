/*
 * Describes one custom field: its id, name, allowed values, default value and value type, all
 * public and set by the constructor. toString prints them on one line.
 */
package com.zenrano.xcommon.type.descriptor;

import java.util.Vector;

public class CThirdPartyCustomFieldDescriptor
{
	public int customFieldId;
	public String customFieldName;
	public Vector<String> customFieldAllowedValues;
	public String customFieldDefaultValue;
	public String customFieldValueType;

	public CThirdPartyCustomFieldDescriptor(int customFieldId, String customFieldName, Vector<String> customFieldAllowedValues, String customFieldDefaultValue, String customFieldValueType)
	{
		super();

		this.customFieldId = customFieldId;
		this.customFieldName = customFieldName;
		// The caller's vector is stored by reference, so later changes to it show up here.
		this.customFieldAllowedValues = customFieldAllowedValues;
		this.customFieldDefaultValue = customFieldDefaultValue;
		this.customFieldValueType = customFieldValueType;
	}

 	public String toString()							{return("" + this.customFieldId + "/" + this.customFieldName + "/" + this.customFieldValueType + "  options:" + this.customFieldAllowedValues + "  default:" + this.customFieldDefaultValue);};	
}
