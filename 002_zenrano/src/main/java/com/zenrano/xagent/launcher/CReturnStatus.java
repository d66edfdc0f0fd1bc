/*
 * Holds a short result code together with a vector of CExecutionStep entries. The result can be
 * replaced later through setResult, but the step vector reference is fixed at construction.
 */
package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.IConstantsResults;

import java.util.Vector;

/**
 * This class provides an updated representation of test run results (at each step)
 **/
public class CReturnStatus implements IConstantsResults
{
	private short result;
	private final Vector<CExecutionStep> executionSteps;

	public CReturnStatus(short result, Vector<CExecutionStep> executionSteps)
	{
		this.result = result;
		// The given vector is stored as passed, not copied, so later changes made by the caller
		// are seen here.
		this.executionSteps = executionSteps;
	}

	public CReturnStatus(short result)
	{
		this(result, new Vector<CExecutionStep>());
	}
	
	public CReturnStatus()
	{
		// With no arguments, the result starts at 0 and the step list starts empty.
		this((short) 0, new Vector<CExecutionStep>());
	}
	
	
	public short getResult()
	{
		return result;
	}
	
	public void setResult(short result)
	{
		this.result = result;
	}
	
	public Vector<CExecutionStep> getExecutionSteps()
	{
		// Returns the live vector, so steps added to it become part of this status.
		return executionSteps;
	}
	
	@Override
	public String toString()
	{
		// The steps part uses Vector's own toString, which lists each step's toString between
		// brackets.
		return "{result=" + result + " steps=" + executionSteps + "}";
	}
	
}
