package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CCustomFieldTypeAndNameAndValueDescriptor;

import java.util.Vector;

/** encapsulates execution steps in xagent launcher. */
public class CExecutionStep implements IConstantsResults
{
	//===================================================== INSTANCE ATTRIBUTES
	/** timestamp of step if available. */
	private final String timestamp;
	
	/** result of step. */
	private final short result;

	/** <code>step</code> tag xml - step description message or step number or empty. */
	private final String step;
	
	/** <code>checkInfo</code> tag xml - check info or empty. */
	private final String check;
	
	/** message string. */
	private final String message;
	
	/** Vector of all testresult custom fields affected to this step. */
	private final Vector<CCustomFieldTypeAndNameAndValueDescriptor> customFields;
	
	
	//===================================================== CONSTRUCTORS
	/** constructor without timestamp, step and check. */
	public CExecutionStep(short result, String message)
	{
		// The timestamp defaults to an empty string, while step and check default to null, so
		// consumers must accept both.
		this("", result, message);
	}

	/** constructor without step and check. */
	public CExecutionStep(String timestamp, short result, String message)
	{
		this(timestamp, result, null, null, message);
	}

	/** standard constructor. */
	public CExecutionStep(String timestamp, short result, String step, String check, String message)
	{
		// Each step gets its own empty vector, so steps never share custom fields.
		this(timestamp, result, step, check, message, new Vector<CCustomFieldTypeAndNameAndValueDescriptor>());
	}

	/** completed constructor. */
	public CExecutionStep(String timestamp, short result, String step, String check, String message, Vector<CCustomFieldTypeAndNameAndValueDescriptor> customFields)
	{
		this.timestamp = timestamp;
		this.result = result;
		this.step = step;
		this.check = check;
		this.message = message;
		// The supplied vector is kept by reference and handed out unchanged by getCustomFields.
		this.customFields = customFields;
	}


	//===================================================== GETTERS
	public String getTimestamp()
	{
		return timestamp;
	}
	
	public short getResult()
	{
		return result;
	}
	
	public String getStep()
	{
		return step;
	}

	public String getCheck()
	{
		return check;
	}

	public String getMessage()
	{
		return message;
	}

	public Vector<CCustomFieldTypeAndNameAndValueDescriptor> getCustomFields()
	{
		return customFields;
	}

	public String toString()
	{
		return "ExecutionStep[timestamp=\""+timestamp+"\" result=\""+result+"\" step=\""+step+"\" check=\""+check+"\" message=\""+message+"\" customFields=\""+customFields+"\"]";
	}
	
}
