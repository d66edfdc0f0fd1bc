package com.zenrano.xcommon.type.descriptor;

/** Result counters, in the order of the SQL columns: success, failure, indefinite, not executed, not executable. */
public class CResultsDescriptor extends CDescriptor
{
	public int nbSuccess;
	public int nbFailure;
	public int nbIndefinite;
	public int nbNotExecuted;
	public int nbNotExecutable;

	public CResultsDescriptor(int nbSuccess, int nbFailure, int nbIndefinite, int nbNotExecuted, int nbNotExecutable)
	{
		this.nbSuccess = nbSuccess;
		this.nbFailure = nbFailure;
		this.nbIndefinite = nbIndefinite;
		this.nbNotExecuted = nbNotExecuted;
		this.nbNotExecutable = nbNotExecutable;
	}
}
