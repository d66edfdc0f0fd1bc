package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CConversionUtils;

import java.util.Vector;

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

	/** the configured name of the integrated tracker's status (terminology settings), else its localized term */
	public static String getStatusName(short status)
	{
		return getStatusName(status, AppContext.localization);
	}

	/** statuses: 10 New, 20 Assigned, 30 Acknowledged, 40 Resolved, 50 Closed */
	public static String getStatusName(short status, CLocalization localization)
	{
		String[] terms = {AppContext.applicationPropsAlt.terminologyDefectStatusNew, AppContext.applicationPropsAlt.terminologyDefectStatusAssigned,
				AppContext.applicationPropsAlt.terminologyDefectStatusAck, AppContext.applicationPropsAlt.terminologyDefectStatusResolved,
				AppContext.applicationPropsAlt.terminologyDefectStatusClosed};
		String[] keys = {"report.status.New", "report.status.Assigned", "report.status.Acknowledged", "report.status.Resolved", "report.status.Closed"};
		if (status % 10 != 0 || status < 10 || status > 50)
			return "()";
		String term = terms[status / 10 - 1];
		return (term != null && term.trim().length() > 0) ? term.trim() : localization.getTerm(keys[status / 10 - 1]);
	}

	/** severities: 10 Blocking, 20 Major, 30 Minor, 40 Cosmetic, 50 Enhancement */
	public static String getSeverityName(short severity, CLocalization localization)
	{
		String[] keys = {"report.severity.Blocking", "report.severity.Major", "report.severity.Minor", "report.severity.Cosmetic", "report.severity.Enhancement"};
		return (severity % 10 != 0 || severity < 10 || severity > 50) ? "()" : localization.getTerm(keys[severity / 10 - 1]);
	}

	/** priorities: 10 High, 20 Normal, 30 Low */
	public static String getPriorityName(short priority, CLocalization localization)
	{
		String[] keys = {"report.priority.High", "report.priority.Normal", "report.priority.Low"};
		return (priority % 10 != 0 || priority < 10 || priority > 30) ? "()" : localization.getTerm(keys[priority / 10 - 1]);
	}

	/** the statuses of the integrated tracker that count as closed: Resolved and Closed */
	public static Vector getClosedStatuses()
	{
		Vector closedStatuses = new Vector(4);
		closedStatuses.add("40");
		closedStatuses.add("50");
		return closedStatuses;
	}

	/** the localized reproducibility label of a form to its code: 10 Always (also the default), 20 Random, 30 Once */
	public static short parseCodeLabel(String label)
	{
		if (AppContext.localization.getTerm("btd.integrated.reproducibility.Random").equals(label))
			return 20;
		if (AppContext.localization.getTerm("btd.integrated.reproducibility.Once").equals(label))
			return 30;
		return 10;
	}

	/** a yes/no form value to 1 or 0 */
	public static short parseFlagLabel(String label)
	{
		return (short) (label != null && (label.equalsIgnoreCase("true") || label.equals("1") || label.equals(AppContext.localization.getTerm("label.True"))) ? 1 : 0);
	}
}
