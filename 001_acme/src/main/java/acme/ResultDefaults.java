package acme;

/** the result preset on the tests and testcases that are not ready for execution */
public class ResultDefaults
{
	/** not executable (4) */
	public static final ResultDefaults DEFAULT = new ResultDefaults((short) 4);

	public final short notReadyResult;

	public ResultDefaults(short notReadyResult)
	{
		this.notReadyResult = notReadyResult;
	}
}
