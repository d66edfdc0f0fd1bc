package com.zenrano.xtrigger;

import com.zenrano.xcommon.IConstantsResults;

/**
 * What a trigger handler answers: its result code, RESULT_1_OK unless the handler sets another.
 */
public class CTriggerStatus implements IConstantsResults
{
	private int result = RESULT_1_OK;

	public int getResult()
	{
		return result;
	}

	public void setResult(int result)
	{
		this.result = result;
	}
}
