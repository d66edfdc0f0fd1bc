/*
 * Bundles a testcase id, a CReturnStatus and a long timestamp in final fields that are set once by
 * the constructor and then only read.
 */
package com.zenrano.xagent.launcher;

public class CResultStructure
{
	//1st element
	private final int id; //Testcase ID
	//2nd element
	private final CReturnStatus returnStatus;
	//3rd element
	private final long timestamp;
	
	public CResultStructure( int id, CReturnStatus returnStatus, long phpTimestamp)
	{
		this.id = id;
		this.returnStatus = returnStatus;
		this.timestamp = phpTimestamp;
	}

	@Override
	public CResultStructure clone()
	{
		// The copy is shallow: it shares the same CReturnStatus object, so a setResult call on
		// that status shows through both instances.
		return new CResultStructure(id, returnStatus, timestamp);
	}
	
	//Getters
	public int getId() { return id; }
	public CReturnStatus getReturnStatus() { return returnStatus; }
	public long getTimestamp() { return timestamp; }
	
}
