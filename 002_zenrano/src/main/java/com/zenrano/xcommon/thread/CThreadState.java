package com.zenrano.xcommon.thread;

/**
 * State of a thread (1 idle, 2 running, 3 paused, 4 stopped, 5 armed); callers synchronize on it
 * and wait()/notify() on it to pass state changes.
 */
public class CThreadState
{
	private final String name;
	private volatile short state;

	public CThreadState(String name, short state)
	{
		this.name = name;
		this.state = state;
	}

	public short getState()				{return(this.state);}
	public void setState(short state)	{this.state = state;}

	public String toString()			{return(this.name + " (" + CThreadUtils.stateToString(this.state) + ")");}
}
