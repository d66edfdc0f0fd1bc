/*
 * Adds getters over the five counters of CResultsDescriptor; the counters stay public fields, so
 * callers can still change them directly. jsonToResultsStats builds one from JSON.
 */
package com.zenrano.xcommon.type;

import com.zenrano.xcommon.type.descriptor.CResultsDescriptor;

public class CResultsStats extends CResultsDescriptor
{
	public CResultsStats(int nbSuccess, int nbFailure, int nbIndefinite, int nbNotExecuted, int nbNotExecutable)
	{
		super(nbSuccess, nbFailure, nbIndefinite, nbNotExecuted, nbNotExecutable);
	}

	public int getNbSuccess()		{return(this.nbSuccess);}
	public int getNbFailure()		{return(this.nbFailure);}
	public int getNbIndefinite()	{return(this.nbIndefinite);}
	public int getNbNotExecuted()	{return(this.nbNotExecuted);}
	public int getNbNotExecutable()	{return(this.nbNotExecutable);}
}
