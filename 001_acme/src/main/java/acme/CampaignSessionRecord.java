package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A campaign session: name, status and its testcase results.
 */
public class CampaignSessionRecord extends CDescriptor
{
	public String name;
	public short status;
	public TestCaseResultsDescriptor results;

	public CampaignSessionRecord(String name, short status, TestCaseResultsDescriptor results)
	{
		this.name = name;
		this.status = status;
		this.results = results;
	}
}
