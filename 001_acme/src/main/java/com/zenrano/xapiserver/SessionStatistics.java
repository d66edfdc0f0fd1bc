/*
 * Builds one campaign session's result statistics as JSON. The select engine supplies counts
 * indexed by result code, and the loop pairs each code from 0 to 4 with a label and its count.
 */
package com.zenrano.xapiserver;

import java.util.Vector;

import acme.ServiceLocator;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CTextUtils;

/**
 * The testcase results of a campaign session counted by result, with the localized label of each result.
 */
public class SessionStatistics
{
	private static final String[] LABELS = {"label.Not_executed", "label.Success", "label.Failure", "label.Indefinite", "label.Not_executable"};

	public static String buildStatisticsJson(String sessionId, CLocalization localization)
	{
		Vector counts = ServiceLocator.getSelectEngine().getSessionResultCounts(sessionId);
		StringBuffer json = new StringBuffer("{\"sessionId\":" + sessionId + ",\"statistics\":[");
		// The count vector needs at least five entries, because code n reads counts.get(n). With
		// no localization, the raw label keys are emitted.
		for (short result = 0; result < LABELS.length; result++)
		{
			String label = localization == null ? LABELS[result] : localization.getTerm(LABELS[result]);
			json.append((result == 0 ? "" : ",") + "{\"result\":" + result + ",\"label\":\"" + CTextUtils.escapeJsonValue(label) + "\",\"count\":" + counts.get(result) + "}");
		}
		return json.append("]}").toString();
	}
}
