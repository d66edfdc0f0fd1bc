/*
 * Holds five testcase counts, one per result. The constructor sets them once, and all the fields
 * stay public and mutable.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * The testcase results of a campaign session, counted per result.
 */
public class TestCaseResultsDescriptor extends CDescriptor
{
	public int success;
	public int failure;
	public int indefinite;
	public int notExecuted;
	public int notExecutable;

	/**
	 * All five parameters are int, so a caller passing the counts in the wrong order still
	 * compiles without error.
	 */
	public TestCaseResultsDescriptor(int success, int failure, int indefinite, int notExecuted, int notExecutable)
	{
		this.success = success;
		this.failure = failure;
		this.indefinite = indefinite;
		this.notExecuted = notExecuted;
		this.notExecutable = notExecutable;
	}
}
