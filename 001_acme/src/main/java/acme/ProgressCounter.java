/*
 * Tracks a done count against a total and keeps a localized status message. setDone and addDone
 * rebuild the message from done and total: the running term while done is below total, the
 * terminated term once done reaches or passes it. setTotal and addTotal leave the message
 * unchanged until the next done update.
 */
package acme;

public class ProgressCounter
{
	private long start;
	private long total;
	private long done;

	private String message;

	public ProgressCounter()
	{
		this(0, 100,0,"");
	}

	public ProgressCounter(long start,long total,long done,String message)
	{
		this.start=start;
		this.total=total;
		this.done=done;
		this.message=message;
	}

	@Override
	public String toString()
	{
		return done + "/" + total + " (" + message + ")";
	}

	public void setDone(long done)
	{
		this.done=done;
		if(this.done<total)
		{
			this.message=AppContext.localization.getTerm("thread.message.Running_testcase",""+this.done,""+this.total);
		}
		else
		{
			this.message=AppContext.localization.getTerm("thread.message.Terminated_test_campaign",""+this.done,""+this.total);
		}
	}

	/**
	 * With total 100, two addDone(40) calls give 80 and the running message; a third gives 120 and
	 * the terminated one.
	 */
	public void addDone(long done)
	{
		this.done+=done;
		if(this.done<total)
		{
			this.message=AppContext.localization.getTerm("thread.message.Running_testcase",""+this.done,""+this.total);
		}
		else
		{
			this.message=AppContext.localization.getTerm("thread.message.Terminated_test_campaign",""+this.done,""+this.total);
		}
	}

	public long getTotal()
	{
		return total;
	}

	public long getDone()
	{
		return done;
	}

	public void setTotal(long total)
	{
		this.total=total;
	}

	public void addTotal(int i)
	{
		this.total+=i;
	}

}
