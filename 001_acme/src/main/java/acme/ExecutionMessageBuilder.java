package acme;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xcommon.utils.CTextUtils;

/**
 * Builds the message stored with a testcase result: &lt;message&gt; holding one
 * &lt;executionStep timeStamp result step check message/&gt; per step of the run.
 */
public class ExecutionMessageBuilder implements ReportExportable
{
	public static String getHeader()
	{
		return "<message>";
	}

	public static String getStepXml(CExecutionStep step)
	{
		return "<executionStep timeStamp=\"" + attribute(step.getTimestamp()) + "\" result=\"" + step.getResult() + "\" step=\"" + attribute(step.getStep())
				+ "\" check=\"" + attribute(step.getCheck()) + "\" message=\"" + attribute(step.getMessage()) + "\"/>";
	}

	public static String getFooter()
	{
		return "</message>";
	}

	private static String attribute(String value)
	{
		return value == null ? "" : CTextUtils.escapeAttributeString(value);
	}
}
