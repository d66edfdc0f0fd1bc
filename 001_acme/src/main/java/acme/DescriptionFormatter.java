package acme;

import com.zenrano.xcommon.utils.CConversionUtils;

/**
 * Converts issue descriptions between a tracker's text and the rich text (pseudo-HTML) of the
 * forms. The connector type selects the tracker's markup (10 Jira, 13 Redmine, 16 GitLab).
 */
public class DescriptionFormatter
{
	/** tracker text or markup to rich text for display, HTML escaped */
	public static String format(short connectorType, String text)
	{
		if (text == null)
			return "";
		switch (connectorType)
		{
		case 10:
			return CConversionUtils.jiraToPseudoHtmlFormating(text, true);
		case 13:
			return CConversionUtils.redmineToPseudoHtmlFormating(text, true);
		case 16:
			return CConversionUtils.gitlabToPseudoHtmlFormating(text, true);
		default:
			return ConnectionRecovery.escapeHtml(text).replace("\r\n", "\n").replace("\n", "<br/>");
		}
	}

	/** rich text of a form to the tracker's text or markup */
	public static String formatForSubmit(short connectorType, String html)
	{
		if (html == null)
			return "";
		switch (connectorType)
		{
		case 10:
			return CConversionUtils.pseudoHtmlToJiraFormatting(html);
		case 13:
			return CConversionUtils.pseudoHtmlToRedmineFormatting(html);
		case 16:
			return CConversionUtils.pseudoHtmlToGitlabFormatting(html);
		default:
			return CConversionUtils.pseudoHtmlToPlainTextFormatting(html);
		}
	}

	/** the tracker type of a bug-tracking connector (index 0: first connector) */
	public static short getConnectorId(int connector)
	{
		return AppContext.bugTrackingConnectorTypes[connector];
	}

	/** the configured tracker name of a bug-tracking connector */
	public static String getConnectorName(int connector)
	{
		return AppContext.bugTrackingPropsAlt.bugTrackingSelection[connector];
	}
}
