/*
 * Holds one mutable coverage figure set at construction.
 */
package com.zenrano.xcommon.type.descriptor;

public class CSpecificationCoverageDescriptor extends CDescriptor
{
	public double n1;

	public CSpecificationCoverageDescriptor(double n1)
	{
		this.n1 = n1;
	}
}
