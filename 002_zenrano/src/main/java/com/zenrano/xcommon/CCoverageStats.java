/*
 * Five outcome counters inherited from CResultsDescriptor that can be summed. addStats adds each
 * counter of another instance into this one, leaving the argument unchanged.
 */
package com.zenrano.xcommon;

import com.zenrano.xcommon.type.descriptor.CResultsDescriptor;

public class CCoverageStats extends CResultsDescriptor
{
	public CCoverageStats(int nbSuccess, int nbFailure, int nbIndefinite, int nbNotExecuted, int nbNotExecutable)
	{
		super(nbSuccess, nbFailure, nbIndefinite, nbNotExecuted, nbNotExecutable);
	}

	/**
	 * A null argument throws NullPointerException.
	 */
	public void addStats(CCoverageStats stats)
	{
		this.nbSuccess += stats.nbSuccess;
		this.nbFailure += stats.nbFailure;
		this.nbIndefinite += stats.nbIndefinite;
		this.nbNotExecuted += stats.nbNotExecuted;
		this.nbNotExecutable += stats.nbNotExecutable;
	}
}
