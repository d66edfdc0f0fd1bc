package acme;

import com.zenrano.xapiserver.CServer;
import com.zenrano.xcommon.CLocalization;

import java.util.Vector;

/** gives back the spare capacity a working list keeps after elements were removed from it; test status and type names */
public class CacheReleaser
{
	public static void release(Vector list)
	{
		list.trimToSize();
	}

	/** drops the cached trees of every team, so the next reads see the test's changed testcases */
	public static void releaseCache(String testId)
	{
		synchronized (CServer.treeCaches)
		{
			CServer.treeCaches.clear();
			CServer.treeCacheTimes.clear();
		}
	}

	public static String getStatusName(short status)
	{
		return getStatusName(status, AppContext.localization);
	}

	/** test statuses 10 New, 20 Acknowledged, 30 Approved; a configured name (terminology settings) comes first */
	public static String getStatusName(short status, CLocalization localization)
	{
		String[] terms = {AppContext.applicationPropsAlt.terminologyTestStatusNew, AppContext.applicationPropsAlt.terminologyTestStatusAck, AppContext.applicationPropsAlt.terminologyTestStatusApproved};
		String[] keys = {"report.status.New", "report.status.Acknowledged", "report.status.Approved"};
		if (status % 10 != 0 || status < 10 || status > 30)
			return "()";
		String term = terms[status / 10 - 1];
		return (term != null && term.trim().length() > 0) ? term.trim() : localization.getTerm(keys[status / 10 - 1]);
	}

	/** the localized name of a test type, "()" when the type does not exist */
	public static String getTypeName(int type, CLocalization localization)
	{
		String name = ServiceLocator.getSelectEngine().getTestTypeName(type);
		return name.length() == 0 ? "()" : localization.getTerm(name, true);
	}
}
