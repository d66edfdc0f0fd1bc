/*
 * Two mutable coverage figures, both 0 when built with no arguments.
 */
package com.zenrano.xcommon.type.descriptor;

public class CRequirementCoverageDescriptor extends CDescriptor
{
	public double n1;
	public double n2;

	public CRequirementCoverageDescriptor()
	{
		this(0, 0);
	}

	public CRequirementCoverageDescriptor(double n1, double n2)
	{
		this.n1 = n1;
		this.n2 = n2;
	}
}
