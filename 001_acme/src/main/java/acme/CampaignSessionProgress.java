/*
 * Holds the progress of a campaign session as public fields on a CDescriptor: five result counts,
 * the time for each result kind, a status, a run status and a lock value. The longer constructor
 * passes everything else to the shorter one and then sets locked, so the two constructors differ
 * only in that field.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * The progress of a campaign session: name, dates, status, result counts and the time spent per
 * result, run status and freeze state.
 */
public class CampaignSessionProgress extends CDescriptor
{
	public String name;
	public String startDate;
	public String stopDate;
	public short status;
	public int nbSuccess, nbFailure, nbIndefinite, nbNotExecuted, nbNotExecutable;
	/**
	 * Each time matches the count in the same position on the line above, so failureTime goes with
	 * nbFailure and notExecutableTime with nbNotExecutable.
	 */
	public int successTime, failureTime, indefiniteTime, notExecutedTime, notExecutableTime;
	public short runStatus;
	/**
	 * This stays 0, the Java default for a field, when the constructor without a locked argument
	 * is used.
	 */
	public short locked;

	public CampaignSessionProgress(String name, String startDate, String stopDate, short status, int nbSuccess, int nbFailure, int nbIndefinite,
			int nbNotExecuted, int nbNotExecutable, int successTime, int failureTime, int indefiniteTime, int notExecutedTime, int notExecutableTime,
			short runStatus, short locked)
	{
		this(name, startDate, stopDate, status, nbSuccess, nbFailure, nbIndefinite, nbNotExecuted, nbNotExecutable, successTime, failureTime,
				indefiniteTime, notExecutedTime, notExecutableTime, runStatus);
		this.locked = locked;
	}

	public CampaignSessionProgress(String name, String startDate, String stopDate, short status, int nbSuccess, int nbFailure, int nbIndefinite,
			int nbNotExecuted, int nbNotExecutable, int successTime, int failureTime, int indefiniteTime, int notExecutedTime, int notExecutableTime,
			short runStatus)
	{
		this.name = name;
		this.startDate = startDate;
		this.stopDate = stopDate;
		this.status = status;
		this.nbSuccess = nbSuccess;
		this.nbFailure = nbFailure;
		this.nbIndefinite = nbIndefinite;
		this.nbNotExecuted = nbNotExecuted;
		this.nbNotExecutable = nbNotExecutable;
		this.successTime = successTime;
		this.failureTime = failureTime;
		this.indefiniteTime = indefiniteTime;
		this.notExecutedTime = notExecutedTime;
		this.notExecutableTime = notExecutableTime;
		this.runStatus = runStatus;
	}
}
