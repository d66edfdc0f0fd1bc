/*
 * Carries one specification revision as a CDescriptor with public mutable fields: a name plus
 * short codes for status, priority, coverage, freeze state and the SMART and INVEST scores, all
 * set by the constructor in field order.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A specification revision: name, status, priority, coverage, freeze state and SMART/INVEST scores.
 */
public class SpecificationDescriptor extends CDescriptor
{
	public String name;
	public short status;
	public short priority;
	public short coverage;
	public short freeze;
	public short smartScore;
	public short investScore;

	public SpecificationDescriptor(String name, short status, short priority, short coverage, short freeze, short smartScore, short investScore)
	{
		this.name = name;
		this.status = status;
		this.priority = priority;
		this.coverage = coverage;
		this.freeze = freeze;
		this.smartScore = smartScore;
		this.investScore = investScore;
	}
}
