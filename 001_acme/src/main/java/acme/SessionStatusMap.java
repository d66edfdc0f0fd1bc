/*
 * Turns a campaign session status code into a display name, preferring the configured terminology
 * and falling back to the localized report term.
 */
package acme;

import com.zenrano.xcommon.CLocalization;

/** campaign session status names: 10 New, 20 Acknowledged, 30 Approved; a configured name (terminology settings) comes first */
public class SessionStatusMap
{
	public static String getStatusName(short status, CLocalization localization)
	{
		String[] terms = {AppContext.applicationPropsAlt.terminologyCampaignSessionStatusNew, AppContext.applicationPropsAlt.terminologyCampaignSessionStatusAck,
				AppContext.applicationPropsAlt.terminologyCampaignSessionStatusApproved};
		String[] keys = {"report.status.New", "report.status.Acknowledged", "report.status.Approved"};
		// Only 10, 20 and 30 are accepted. For example, 20 maps to index 1, giving the trimmed Ack
		// term, or report.status.Acknowledged when that term is null or blank.
		if (status % 10 != 0 || status < 10 || status > 30)
			return "()";
		String term = terms[status / 10 - 1];
		return (term != null && term.trim().length() > 0) ? term.trim() : localization.getTerm(keys[status / 10 - 1]);
	}
}
