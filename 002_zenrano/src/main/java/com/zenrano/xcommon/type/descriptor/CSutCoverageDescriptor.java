/*
 * Three mutable coverage figures; the no-argument constructor sets all three to 0.
 */
package com.zenrano.xcommon.type.descriptor;

public class CSutCoverageDescriptor extends CDescriptor
{
	public double n1;
	public double n2;
	public double n3;

	public CSutCoverageDescriptor()
	{
		this(0, 0, 0);
	}

	public CSutCoverageDescriptor(double n1, double n2, double n3)
	{
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
	}
}
