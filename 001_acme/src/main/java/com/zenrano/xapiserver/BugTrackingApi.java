/*
 * Serves the bug-tracking part of the server API: each public static method takes the HTTP session
 * plus raw string parameters, runs ApiResponses checks in a fixed order and returns the first
 * error string unchanged, then asks engines obtained from ServiceLocator for XML and turns it into
 * a JSON string. Most readers default a blank connector index to 0 and choose behaviour from
 * AppContext.bugTrackingConnectorTypes at that index. The defect tree goes through a per-session
 * cache whose freshness hasChangesSince decides by checking every connector and the access-rights
 * timestamps. Statistics methods fetch XML snapshots and build JSON by hand through shared private
 * builders. Write methods insert the main row first and then add versions, links, change records,
 * notification threads and trigger calls. Shared state comes from AppContext static fields and
 * from the session attributes "localization", "user_id", the team id vectors and the per-connector
 * engine attributes.
 */
package com.zenrano.xapiserver;

import acme.AbstractIssueReport;
import acme.BugUpdateRequest;
import acme.DescriptionFormatter;
import acme.EmailBodyThread;
import acme.ExportScope;
import acme.AppContext;
import acme.MoreLikeThisIndex;
import acme.PresetValues;
import acme.PrefixedIdList;
import acme.ReportExportable;
import acme.ServiceLocator;
import acme.ShortSamples;
import acme.SimilarItem;
import acme.StatsActions;
import acme.ConnectionRecovery;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static request handlers; it implements the constant interfaces only to reach
 * their constants, and its single own field is the array whose length bounds the history-update
 * loops.
 */
@SuppressWarnings("unchecked")
public class BugTrackingApi implements
	PresetValues,
	ReportExportable,
	ShortSamples,
	IConstants,
	IConstantsStyle,
	IConstantsThread
{
	/** the defect history types: severity and priority by assignee (1, 2), by reporter (3, 4) */
	private static final short[] STATS_ACTION_IDS = {1, 2, 3, 4};

	/**
	 * Returns the defect tree as a string. clientTree picks the strategy: "true" returns the
	 * session cache when present, "smart" reuses that cache only when no connector reports a
	 * change since it was stored, and any other value, or a cache miss, rebuilds the tree through
	 * the tree builder. A rebuild with a blank filter is stored back into the session cache for
	 * later calls.
	 */
	public static String getBugTree(HttpSession session, String treeFilter, String clientTreeVersion, String clientTree, String clientTreeRefreshTime)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "null or empty tree filter (no filter or filter with criteria only client side)");

		// Start time is used only to report how long each return path took in the trace output.
		long start = CCalendarUtils.getCurrentTimeMillis();

		// The right is checked before any parameter is looked at, so a caller without right 800
		// gets the rights error even when the filter is malformed.
		String result = ApiResponses.checkRight(session, 800);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkTreeFilter("treeFilter", treeFilter);

		if (result != null)
		{
			return result;
		}

		// A missing filter is normalised to the empty string so that the cache lookups and the
		// final emptiness test see one value for both "absent" and "empty".
		if (treeFilter == null)
		{
			treeFilter = "";
		}

		// A refresh time that is missing or not a number stays 0, and 0 disables the client-side
		// cache path in the smart branch, which requires a positive value.
		long clientTreeRefreshTime_l = 0;
		if (clientTreeRefreshTime != null)
		{
			try
			{
				clientTreeRefreshTime_l = Long.parseLong(clientTreeRefreshTime);
			}
			catch (Exception e) {}
		}

		// Boolean.parseBoolean returns true only for "true" in any case and false for anything
		// else, including null; the flag becomes part of every cache key, e.g. "9_true" or
		// "9_false".
		boolean clientTreeShowConsolidatedState = false;
		if (clientTreeVersion != null)
		{
			try
			{
				clientTreeShowConsolidatedState = Boolean.parseBoolean(clientTreeVersion);
			}
			catch (Exception e) {}
		}

		// A plain "false" request for the non-consolidated tree flushes every connector's project
		// cache first, so the rebuild below reads current connector data instead of stale project
		// lists.
		if (
				(clientTree != null)
				&&
				(
						clientTree.equalsIgnoreCase("false")
						&&
						!clientTreeShowConsolidatedState
				)
		)
		{
			invalidateProjectCaches(session);
		}

		// Stays null unless a cache read below finds content; the rebuild at the end of the method
		// is reached only when it is still unset.
		String issueTreeXmlContent = null;

		if (
				(clientTree != null)
				&&
				clientTree.equalsIgnoreCase("true")
		)
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the bug tree from the server cache...");

			// The cache is looked up by the session, the filter text and the key "9_" plus the
			// consolidated flag, so the consolidated and plain trees are cached separately.
			issueTreeXmlContent = AuthSessionUtils.getTreeCache2(
					session,
					treeFilter,
					"9_" + clientTreeShowConsolidatedState
			);

			// On a miss this branch does not return; control falls through to the fresh build at
			// the end of the method.
			if (issueTreeXmlContent != null)
			{
				long t1 = CCalendarUtils.getCurrentTimeMillis();

				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN STRAIGHT BUG CACHE: " + CCalendarUtils.millisTimeToDurationString(t1 - start));
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");

				return issueTreeXmlContent;
			}
		}
		else
		{
			// Only the exact word "smart", in any case, enables the change-aware cache; other
			// values skip straight to a fresh build.
			if (
					(clientTree != null)
					&&
					clientTree.equalsIgnoreCase("smart")
			)
			{
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the bug tree from the smart cache...");

				// Set when at least one connector of the listed types has an engine stored in the
				// session, meaning that connector answers with the current user's own credentials
				// and the shared cache cannot stand for it.
				boolean userPresent = false;
				// Walks the connectors in index order and stops at the first one whose type is in
				// the case list and has a session engine under "thirdparty.bugtracking.engine."
				// plus its index; nothing is found while bug tracking is disabled.
				for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++)
				{
					if (AppContext.bugTrackingEnabled)
					{
						switch (AppContext.bugTrackingConnectorTypes[i])
						{
						case 5:
						case 7:
						case 8:
						case 10:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						{
							if (
									(AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + i)
									!=
									null
							)
							{
								CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "user-based bugtracking engine detected on connector " + i);

								userPresent = true; // stop evaluation, we already found an impacted connector
							}

							break;
						}
						default:
							break;
						}
					}

					// Breaking here keeps later connectors from being inspected once one session
					// engine has been seen.
					if (userPresent)
					{
						break;
					}
				}

				// With a per-user engine and a positive client refresh time, the server cache is
				// not used at all: the client either receives a freshly built tree or an info
				// message telling it to keep its own copy.
				if (
						userPresent
						&&
						(clientTreeRefreshTime_l > 0)
				)
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "The user is using some user-preferences possibly impacting the content of the tree or uses its XStudio credentials to connect. The cache must be client side.");

					// Change detection runs from the client's own refresh time, e.g. a client
					// cached at time 1000 gets a rebuild only when some connector or access-rights
					// timestamp is later than 1000.
					if (hasChangesSince(session, clientTreeRefreshTime_l))
					{
						result = ServiceLocator.getSpecificationTreeBuilder().getDefectTree(session, treeFilter, clientTreeShowConsolidatedState);

						long t1 = CCalendarUtils.getCurrentTimeMillis();
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN FRESH BUG TREE: " + CCalendarUtils.millisTimeToDurationString(t1 - start));
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");

						return result;
					}
					else
					{
						// This reply carries no tree; the client is expected to display what it
						// already holds.
						return ApiResponses.info("Please use cache client side (no changes have been detected since the cache date you provided");
					}
				}

				// Reached when no session engine was found or the client sent no usable refresh
				// time, so the server-side cache may be trusted for this session.
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "The user is NOT using some user-preferences possibly impacting the content of the tree OR is just getting the requirements tree for the first time in this session -> elligible to cache server-side");

				// check if the bug tree cache in session is present and still valid or not

				long sessionBugTreeCacheTime = AuthSessionUtils.getTreeCacheTime2(
						session,
						treeFilter,
						"9_" + clientTreeShowConsolidatedState
				);

				// A cache time of 0 or less means no cache entry exists for this filter and key,
				// and the test below then refuses the cache.
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- now (UTC)        = " + CCalendarUtils.getCurrentTimeUTC());
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- cache time (UTC) = " + CCalendarUtils.millisTimeUTCToDateString(sessionBugTreeCacheTime));

				// The cache is served only when it exists and no connector reports a change after
				// the moment it was stored.
				if (
						(sessionBugTreeCacheTime > 0)
						&&
						!hasChangesSince(session, sessionBugTreeCacheTime)
				)
				{
					// On the smart path nothing has read the cache yet, so the content is fetched
					// here; a null result still leads to the fresh build below.
					if (issueTreeXmlContent == null)
					{
						issueTreeXmlContent = AuthSessionUtils.getTreeCache2(
								session,
								treeFilter,
								"9_" + clientTreeShowConsolidatedState
						);
					}

					if (issueTreeXmlContent != null)
					{
						long t1 = CCalendarUtils.getCurrentTimeMillis();

						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN SMART BUG CACHE: " + CCalendarUtils.millisTimeToDurationString(t1 - start));
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");

						// The stored time is advanced to now after serving, so the next smart
						// request measures changes from this serve and not from the original
						// build.
						long now = CCalendarUtils.getCurrentTimeMillisUTC();

						// The outcome of the timestamp update only changes what is traced; the
						// cached tree is returned either way.
						if (
								AuthSessionUtils.updateTreeCacheTimeInMillis2(
										session,
										"9_" + clientTreeShowConsolidatedState,
										now
								)
						)
						{
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Updated the cache time to " + CCalendarUtils.millisTimeToCalendar(now));
						}
						else
						{
							CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Couldn't update the cache time!");
						}

						return issueTreeXmlContent;
					}
				}
			}
		}

		// Fresh build used by every path that did not return earlier, including a "true" request
		// that found no cache.
		result = ServiceLocator.getSpecificationTreeBuilder().getDefectTree(session, treeFilter, clientTreeShowConsolidatedState);

		// Only trees built without a filter are cached, so filtered requests are rebuilt on every
		// call and never overwrite the shared entry.
		if (
				(treeFilter == null)
				||
				(treeFilter.trim().length() == 0)
		)
		{
			// The cache entry is stamped with the current UTC time, which later smart requests
			// compare against change and access-rights timestamps.
			AuthSessionUtils.insertTreeCache2(session, "9_" + clientTreeShowConsolidatedState, CCalendarUtils.getCurrentTimeMillisUTC(), result);
		}

		long t1 = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN FRESH BUG TREE: " + CCalendarUtils.millisTimeToDurationString(t1 - start));
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");

		return result;
	}

	/**
	 * Flushes cached project data of every connector: the engine stored in the session for that
	 * index is preferred, otherwise the global engine from ServiceLocator is used, and a failure
	 * on one connector is logged without stopping the others.
	 */
	private static void invalidateProjectCaches(HttpSession session)
	{
		// With bug tracking disabled there are no connector engines to flush, so the method
		// returns at once.
		if (AppContext.bugTrackingEnabled == false)
		{
			return; // nothing to do
		}

		for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++)
		{
			try
			{
				AbstractIssueReport iI = (AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + i);

				if (iI == null)
				{
					iI = ServiceLocator.getIssueReport(i);
				}

				if (iI != null)
				{
					iI.flush();
				}
			}
			catch (Exception e)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "couldn't invalidate the projects cache of connector " + i + ": " + e);
			}
		}
	}

	/**
	 * Decides whether anything that shapes the defect tree changed after time t: for each
	 * connector it checks item changes and tree structure (types 1 and 2) or asks the engine (the
	 * listed external types), then checks the access-rights timestamp of the session's first team.
	 * The loop stops at the first connector that reports true and returns that value.
	 */
	private static boolean hasChangesSince(
			HttpSession session,
			long t
	)
	{
		// The result is only carried into the next iteration while it is false, because a true
		// value ends the loop.
		boolean result = false;

		for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++)
		{
			short connectorId = DescriptionFormatter.getConnectorId(i);

			String connectorName = DescriptionFormatter.getConnectorName(i);

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] | BugTracking connector #" + i + ": " + connectorId + "/" + connectorName);
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "checking if there have been some changes since " + CCalendarUtils.millisTimeUTCToDateString(t) + " (UTC)...");

			// When bug tracking is disabled the connector query is skipped, but the access-rights
			// check below still runs for this connector.
			if (AppContext.bugTrackingEnabled == false)
			{
				// continue, check access rights in next step
			}
			else
			{
				switch (AppContext.bugTrackingConnectorTypes[i])
				{
				case 1:
				case 2: {
					// The change count is requested for a vector holding the single string "10"
					// and for t formatted as a date string.
					Vector test_ids = new Vector();
					test_ids.add("10");

					String count = ServiceLocator.getSelectEngine().countChangedItems(
							test_ids,
							CCalendarUtils.millisTimeToDateString(t)
					);

					// The count comes back as text; any value other than exactly "0" is taken as a
					// change on the bug leaves.
					result = !count.equals("0");

					if (result == false)
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on bug leaves");

						long lastTableBugTreeStructureActualTimetagInMillis = 0;
						try
						{
							// The structure timestamp for key 9 is read from the server-wide map;
							// a missing entry or a failed cast leaves 0, which no positive t can
							// be below, so no structure change is reported.
							lastTableBugTreeStructureActualTimetagInMillis = (Long) CServer.treeStructureLastChanges.get((short) 9);
						}
						catch (Exception e) {}

						// Example: cache stored at t = 5000 and structure changed at 7000 gives
						// true; a structure change at 4000 gives false.
						if (t < lastTableBugTreeStructureActualTimetagInMillis)
						{
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on bug tree structure");

							result = true;
						}
						else
						{
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on bug tree structure");
						}
					}
					else
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on bug leaves");
					}

					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> Bug changes occurred since the cache was captured: " + result);
					break;
				}
				case 5:
				case 7:
				case 8:
				case 10:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				{
					// use the engine in session if present (user's credentials)

					AbstractIssueReport iI = (AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + i);

					// A session engine uses the current user's credentials, so its view of changes
					// may differ from the global engine's; isAllowed answers the question for time
					// t.
					if (iI != null)
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BUG ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");

						result = iI.isAllowed(session, t);
					}
					else
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "NO BUG ENGINE IN THE SESSION (GLOBAL ENGINE)");

						result = ServiceLocator.getIssueReport(i).isAllowed(session, t);
					}

					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> Bug changes occurred since the cache was captured: " + result);
					break;
				}
				default:
					break;
				}
			}

			// Even when no data change was found, a change of access rights after t invalidates
			// the tree, because the set of visible bugs may differ.
			if (result == false)
			{
				// check if access rights are not out of date

				Vector active_team_ids = (Vector) session.getAttribute("filtered_team_ids");

				// The filtered team list is preferred; the full team list from the session is used
				// when the filtered one is absent or empty.
				if (
						(active_team_ids == null)
						||
						active_team_ids.isEmpty()
				)
				{
					active_team_ids = (Vector) session.getAttribute("team_ids");
				}

				// Only the first team id in the list is consulted for the access-rights timestamp.
				int t0 = (Integer) active_team_ids.get(0);

				long lastTableAccessRightsActualTimetagInMillis = 0;
				try
				{
					// A missing entry or a failed cast keeps the timestamp at 0, which the test
					// below treats as "no access-rights change".
					lastTableAccessRightsActualTimetagInMillis = (Long) CServer.lastAccessRightsChanges.get(t0);
				}
				catch (Exception e) {}

				// Both conditions must hold: the stamp exists (greater than 0) and is later than
				// t, e.g. t = 1000 with a stamp of 1500 reports a change, a stamp of 800 does not.
				if (
						(lastTableAccessRightsActualTimetagInMillis > 0)
						&&
						(t < lastTableAccessRightsActualTimetagInMillis)
				)
				{
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on access rights");

					result = true;
				}
				else
				{
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on access rights");
				}
			}

			// With no change on this connector the loop moves to the next index; after the last
			// one false is returned.
			if (result == false)
			{
				// we need to check the next connector

				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "No change detected");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");

				continue;
			}

			// no need to continue, a change has been detected

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Changes occurred on " + connectorName + " since the cache was captured");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "So we don't need to continue checking the other connectors...");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");

			// A detected change ends the scan, so later connectors are never queried once one has
			// answered true.
			break;
		}

		return result;
	}

	/**
	 * Validates the bug id and wraps the engine's freeze status in a single-value response under
	 * the key "freezeStatus".
	 */
	public static String getBugFrozenStatus(HttpSession session, String bugId)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getBugFreezeStatus(bugId), "freezeStatus");
	}

	/**
	 * Chooses which execution details to fetch: a session plus test case gives test-case details,
	 * otherwise a session plus test gives test details, otherwise default details; the literal
	 * text "null" counts as an absent value. The XML node is converted to JSON.
	 */
	public static String getTestRunDetails(HttpSession session, String sessionId, String testId, String testcaseId)
	{
		Node node = null;

		// The test-case branch is tried first, so when both a test id and a test case id are
		// supplied, the test id is ignored.
		if (
				(sessionId != null)
				&&
				!sessionId.equalsIgnoreCase("null")
				&&
				(testcaseId != null)
				&&
				!testcaseId.equalsIgnoreCase("null")
		)
		{
			String result = ApiResponses.checkIdParameter("sessionId", sessionId);

			if (result != null)
			{
				return result;
			}

			result = ApiResponses.checkIdParameter("testcaseId", testcaseId);

			if (result != null)
			{
				return result;
			}

			node = ServiceLocator.getSelectEngine().getTestCaseExecutionDetails(sessionId, testcaseId, (CLocalization) session.getAttribute("localization"));
		}
		else if (
				(sessionId != null)
				&&
				!sessionId.equalsIgnoreCase("null")
				&&
				(testId != null)
				&&
				!testId.equalsIgnoreCase("null")
		)
		{
			String result = ApiResponses.checkIdParameter("sessionId", sessionId);

			if (result != null)
			{
				return result;
			}

			result = ApiResponses.checkIdParameter("testId", testId);

			if (result != null)
			{
				return result;
			}

			node = ServiceLocator.getSelectEngine().getTestExecutionDetails(sessionId, testId, (CLocalization) session.getAttribute("localization"));
		}
		else
		{
			// Default details need no ids, so no parameter validation happens on this path.
			node = ServiceLocator.getSelectEngine().getDefaultExecutionDetails((CLocalization) session.getAttribute("localization"));
		}

		return CConversionUtils.xmlToJson(node);
	}

	/**
	 * Returns the bug creation form, localised with the session's localization, as JSON.
	 */
	public static String getBugFormFields(HttpSession session)
	{
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugCreationForm((CLocalization) session.getAttribute("localization")));
	}

	/**
	 * Builds a form XML by hand with one string_choice item whose preselected value is the first
	 * selection entry and one choice per connector carrying its selection label, connector id and
	 * index, then converts it to JSON.
	 */
	public static String getBugTrackingSelectionForm(HttpSession session)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		StringBuffer result = new StringBuffer();

		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><form>");

		result.append("<formItem type=\"string_choice\" id=\"1\" name=\"" + localization.getTerm("label.Type") + "\" value=\"" + AppContext.bugTrackingPropsAlt.bugTrackingSelection[0] + "\" readOnly=\"false\">");
		// One choice per configured connector, e.g. two connectors give choices with cIndex 0 and
		// 1.
		for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++)
		{
			result.append("<choice value=\"" + AppContext.bugTrackingPropsAlt.bugTrackingSelection[i] + "\" cId=\"" + DescriptionFormatter.getConnectorId(i) + "\" cIndex=\"" + i + "\"/>");
		}
		result.append("</formItem>");

		result.append("</form>");

		return CConversionUtils.xmlToJson(result.toString());
	}

	/**
	 * Fetches the configuration form of one connector; a blank index means connector 0, and a
	 * non-blank index must pass the id check before it is parsed as a short. A null form gives a
	 * localised error.
	 */
	public static String getConnectorForm(HttpSession session, String connectorIndex)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			// The index is validated before Short.parseShort so that non-numeric input returns an
			// error string instead of reaching the parse.
			String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		Node n = ServiceLocator.getSelectEngine().getConnectorForm(session, cIndex, (CLocalization) session.getAttribute("localization"));

		if (n == null)
		{
			return ApiResponses.error(localization.getTerm("error.content.Cannot_get_form_from_connector"));
		}

		return CConversionUtils.xmlToJson(n);
	}

	/**
	 * Same as the connector form but for a named project; the project name must be non-empty and
	 * is checked before the connector index.
	 */
	public static String getProjectForm(HttpSession session, String connectorIndex, String projectName)
	{
		String result = ApiResponses.checkNotEmpty("projectName", projectName);

		if (result != null)
		{
			return result;
		}

		CLocalization localization = (CLocalization) session.getAttribute("localization");

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		Node n = ServiceLocator.getSelectEngine().getProjectForm(session, cIndex, projectName, (CLocalization) session.getAttribute("localization"));

		if (n == null)
		{
			return ApiResponses.error(localization.getTerm("error.content.Cannot_get_form_from_connector"));
		}

		return CConversionUtils.xmlToJson(n);
	}

	/**
	 * Reads one bug through the connector at the given index (0 when blank) and returns it as
	 * JSON. The connector type picks the source: type 1 reads the internal bug with the frozen
	 * flag, type 2 parses an external bug XML, the listed types ask the session engine or the
	 * global engine, and any other type leaves the node null, which yields the "error fetching
	 * data" error.
	 */
	public static String getBugFromConnector(
			HttpSession session,
			String connectorIndex,
			String bugId,
			String frozen
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		// frozen is validated as a boolean before use; the parsed value is used only by the type 1
		// branch.
		result = ApiResponses.checkBooleanParameter("frozen", frozen);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		Node n = null;

		// The type array is indexed with the requested connector index, so the index must be
		// within the configured connectors.
		switch (AppContext.bugTrackingConnectorTypes[cIndex])
		{
		case 1:
			n = ServiceLocator.getSelectEngine().getBug(
					bugId,
					Boolean.parseBoolean(frozen), // frozen mode
					(CLocalization) session.getAttribute("localization"),
					AppContext.applicationPropsAlt.isDefectExternalIdEditionEnabled()
			);
			break;

		case 2: {
			// The engine returns XML text; it is parsed and its first child becomes the node to
			// convert.
			n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getExternalBugXml(
					bugId,
					(CLocalization) session.getAttribute("localization")
			)).getFirstChild();
			break;
		}

		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		{
			AbstractIssueReport iI = null;

			// The session null test only matters here because the session engine lookup needs it;
			// the global engine for the index is used whenever no session engine is stored.
			if (session != null)
			{
				iI = (AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + cIndex);
			}

			n = CXmlDocumentFactory.createXMLDoc(
					(iI != null)
					? iI.getSessionValue(session, bugId)
							: ServiceLocator.getIssueReport(cIndex).getSessionValue(session, bugId)
			).getFirstChild();

			break;
		}

		default:
			break;
		}

		if (n == null)
		{
			return ApiResponses.error("error fetching data");
		}
		else
		{
			return CConversionUtils.xmlToJson(n);
		}
	}

	/**
	 * Returns the description text of a bug; only connector type 1 produces one, every other type
	 * returns an empty string after validation succeeds.
	 */
	public static String getBugDescription(HttpSession session, String connectorIndex, String bugId)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		// Starts empty so that connector types without a description source answer with "" rather
		// than null.
		result = "";

		switch (AppContext.bugTrackingConnectorTypes[cIndex])
		{
		case 1:

			result = ServiceLocator.getSelectEngine().getBugDescription(
					bugId,
					(CLocalization) session.getAttribute("localization")
			);
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Returns the bug summary XML as JSON after validating the id.
	 */
	public static String getBugSummary(
			HttpSession session,
			String bugId
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugSummary(bugId));
	}

	/**
	 * Returns the bug history XML as JSON after validating the id.
	 */
	public static String getBugHistory(
			HttpSession session,
			String bugId
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugHistory(bugId));
	}

	/**
	 * Returns the bug links XML as JSON after validating the id.
	 */
	public static String getBugLinks(
			HttpSession session,
			String bugId
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugLinks(bugId));
	}

	/**
	 * Returns the assignee XML of the bug as JSON after validating the id.
	 */
	public static String getBugAssignedTo(
			HttpSession session,
			String bugId
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugAssignedTo(bugId));
	}

	/**
	 * Thin wrapper: requirements are served by the shared linked-item reader under right 813.
	 */
	public static String getBugLinkedRequirements(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		return getBugLinkedItems(session, connectorIndex, bugId, 813, "requirements");
	}

	/**
	 * Thin wrapper: specifications are served by the shared linked-item reader under right 814.
	 */
	public static String getBugLinkedSpecifications(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		return getBugLinkedItems(session, connectorIndex, bugId, 814, "specifications");
	}

	/** the requirements or specifications of the tests whose executions the bug is linked to */
	private static String getBugLinkedItems(
			HttpSession session,
			String connectorIndex,
			String bugId,
			int rightId,
			String kind
	)
	{
		// Order of checks: right first, then the bug id, then the optional connector index, so a
		// caller lacking the right learns nothing about parameter validity.
		String result = ApiResponses.checkRight(session, rightId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex != null)
				&&
				(connectorIndex.trim().length() > 0)
		)
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		// The timetag id comes from the session; string concatenation turns a missing attribute
		// into the text "null" before it is passed on.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugLinkedItems(
				kind,
				cIndex,
				bugId,
				"" + session.getAttribute("timetag_id")
		));
	}

	/**
	 * Returns the timetags of the bug as JSON after validating the id.
	 */
	public static String getBugTimeTags(
			HttpSession session,
			String bugId
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugTimeTags(bugId));
	}

	/**
	 * Returns the tests linked to a bug on one connector; note the order here: right 815, then the
	 * connector index, then the bug id.
	 */
	public static String getConnectorBugTests(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		String result = ApiResponses.checkRight(session, 815);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getConnectorBugTests(
				cIndex,
				bugId
		));
	}

	/**
	 * Returns a bug's relations on one connector; right 813 is checked, then the bug id, then the
	 * optional connector index (0 when blank).
	 */
	public static String getConnectorBugRelations(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		String result = ApiResponses.checkRight(session, 813);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getConnectorBugRelations(
				cIndex,
				bugId
		));
	}

	/**
	 * Lists bugs similar to an existing bug using the similarity index, then builds JSON by hand
	 * with id, escaped name and score per item plus the configured minimum score percent. Example
	 * with two hits: {"similarItems": [{"id":4, ...},{"id":9, ...}], "minScore": N}.
	 */
	public static String getSimilarBugs(
			HttpSession session,
			String bugId
	)
	{
		// The id is validated before Integer.parseInt below, so the parse only sees values the id
		// check accepted.
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 800);

		if (result != null)
		{
			return result;
		}

		MoreLikeThisIndex mlt = MoreLikeThisIndex.getInstance();

		List similarItems = mlt.findSimilarById(Integer.parseInt(bugId));

		StringBuffer jsonResult = new StringBuffer();
		jsonResult.append("{\"similarItems\": [");

		for (int i = 0; i < similarItems.size(); ++i)
		{
			SimilarItem si = (SimilarItem) similarItems.get(i);

			// A comma is written before every item except the first, which keeps the array valid
			// without trimming afterwards.
			if (i > 0)
			{
				jsonResult.append(",");
			}
			jsonResult.append("{\"id\":" + si.id + ", \"name\":\"" + CTextUtils.escapeJsonValue(si.name) + "\", \"score\":" + si.score + "}");
		}

		jsonResult.append("], \"minScore\": " + AppContext.applicationPropsAlt.getSimilarityMinScorePercent() + "}");

		return jsonResult.toString();
	}

	/**
	 * Same similarity search as by id but from free text; the name is required, right 802 is
	 * checked, and missing description or comments are replaced by "" before the index is queried.
	 */
	public static String getSimilarBugsByName(
			HttpSession session,
			String bugName,
			String bugDescription,
			String bugComments
	)
	{
		String result = ApiResponses.checkNotEmpty("name", bugName);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 802);

		if (result != null)
		{
			return result;
		}

		MoreLikeThisIndex mlt = MoreLikeThisIndex.getInstance();

		if (bugDescription == null)
		{
			bugDescription = "";
		}

		if (bugComments == null)
		{
			bugComments = "";
		}

		List similarItems = mlt.findSimilarByText(bugName, bugDescription, bugComments);

		StringBuffer jsonResult = new StringBuffer();
		jsonResult.append("{\"similarItems\": [");

		for (int i = 0; i < similarItems.size(); ++i)
		{
			SimilarItem si = (SimilarItem) similarItems.get(i);

			if (i > 0)
			{
				jsonResult.append(",");
			}
			jsonResult.append("{\"id\":" + si.id + ", \"name\":\"" + CTextUtils.escapeJsonValue(si.name) + "\", \"score\":" + si.score + "}");
		}

		jsonResult.append("], \"minScore\": " + AppContext.applicationPropsAlt.getSimilarityMinScorePercent() + "}");

		return jsonResult.toString();
	}

	/**
	 * Returns one bug's details on a connector as JSON; right 814 is checked first, then the bug
	 * id, then the optional connector index.
	 */
	public static String getConnectorBugDetails(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		String result = ApiResponses.checkRight(session, 814);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getConnectorBugDetails(
				cIndex,
				bugId
		));
	}

	/**
	 * Fetches several bugs at once: the comma-separated id list is split, validated as integers,
	 * checked against right 805, and passed with the connector index to the engine.
	 */
	public static String getBugsByIdList(
			HttpSession session,
			String connectorIndex,
			String bugIds
	)
	{
		Vector idList = CConversionUtils.delimitedStringToStringVector(bugIds, ",");

		String result = ApiResponses.checkIntegerList("bugIds", idList, true);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 805);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		result = CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugsByIds(
				cIndex,
				idList
		));

		return result;
	}

	/**
	 * Builds a matrix of test statuses for the tests and campaign sessions linked to one bug. Rows
	 * are the bug's tests and columns its campaign sessions; cells missing from the status XML are
	 * filled with 0. Example: tests [5, 6], sessions [11, 12] and a single status 3 for test 5 in
	 * session 11 give columns_labels ["CS_11","CS_12"], row 5 = [3,0] and row 6 = [0,0].
	 */
	public static String getBugTestMatrix(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		String result = ApiResponses.checkRight(session, 805);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		// Campaign session ids come from the id attributes of every campaign_session element in
		// the engine's XML, collected as integers.
		Vector campaignSessionIds = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getBugCampaignSessions(cIndex, bugId)), "//campaign_session"));

		// Test ids are collected the same way from every test element; their order decides the row
		// order of the output.
		Vector testIds = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getBugTests(cIndex, bugId)), "//test"));

		Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestStatusesPerSession(testIds, campaignSessionIds));

		doc.getFirstChild();

		// Insertion-ordered map from test id to a map of session id to status, filled from the
		// status XML before the padding step.
		Map d = new LinkedHashMap();

		NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "/list/test");

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node testNode = nl.item(i);

			int currentTestId = Integer.parseInt(testNode.getAttributes().getNamedItem("id").getNodeValue());

			NodeList statusNodeList = testNode.getChildNodes();

			// Per test, each element child carries a session id, and each nested "test" element
			// under it supplies the status; if several are nested, the last one read wins for that
			// session.
			Map sessionIdStatusMap = new LinkedHashMap();

			for (int j = 0; j < statusNodeList.getLength(); j++)
			{
				Node statusNode = statusNodeList.item(j);

				if (
						(statusNode != null)
						&&
						(statusNode.getNodeType() == Node.ELEMENT_NODE)
				)
				{
					int sessionId = Integer.parseInt(statusNode.getAttributes().getNamedItem("id").getNodeValue());

					NodeList childNodes = statusNode.getChildNodes();

					for (int k = 0; k < childNodes.getLength(); k++)
					{
						Node childNode = childNodes.item(k);

						if (
								(childNode != null)
								&&
								(childNode.getNodeType() == Node.ELEMENT_NODE)
								&&
								(childNode.getNodeName().equals("test"))
						)
						{
							short s = Short.parseShort(childNode.getAttributes().getNamedItem("status").getNodeValue());

							sessionIdStatusMap.put(sessionId, s);
						}
					}
				}
			}

			d.put(currentTestId, sessionIdStatusMap);
		}

		// Padding pass: every test id gets a status for every campaign session, so the output loop
		// can unbox each cell without meeting a null.
		Iterator i = testIds.iterator();

		Map m = null;

		while (i.hasNext())
		{
			int currentTestId = (Integer) i.next();

			m = (Map) d.get(currentTestId);

			// A test absent from the status XML gets a fresh row with 0 for each campaign session.
			if (m == null)
			{
				m = new LinkedHashMap();

				Iterator it = campaignSessionIds.iterator();

				while (it.hasNext())
				{
					int currentSessionId = (Integer) it.next();

					m.put(currentSessionId, (short) 0);
				}

				d.put(currentTestId, m);
			}
			else
			{
				Iterator j = campaignSessionIds.iterator();

				while (j.hasNext())
				{
					int currentSessionId = (Integer) j.next();

					if (m.get(currentSessionId) == null)
					{
						m.put(currentSessionId, (short) 0);
					}
				}
			}
		}

		// JSON is written by hand: the column labels prefix each session id with "CS_", then one
		// object per test with its id as a string and its statuses in campaign-session order.
		StringBuffer json = new StringBuffer();

		json.append("{");
		json.append("\"columns_labels\":[");

		boolean first = true;

		i = campaignSessionIds.iterator();

		while (i.hasNext())
		{
			int currentSessionId = (Integer) i.next();

			if (first)
			{
				first = false;
				json.append("\"CS_" + currentSessionId + "\"");
			}
			else
			{
				json.append(",\"CS_" + currentSessionId + "\"");
			}
		}

		json.append("],");
		json.append("\"objects\":{");
		json.append("\"object\":[");

		first = true;

		i = testIds.iterator();

		while (i.hasNext())
		{
			int currentTestId = (Integer) i.next();

			m = (Map) d.get(currentTestId);

			if (first)
			{
				first = false;
			}
			else
			{
				json.append(",");
			}

			json.append("{");
			json.append("\"id\":\"" + currentTestId + "\",");
			json.append("\"columns\": [");

			Iterator j = campaignSessionIds.iterator();

			boolean firstStatus = true;

			while (j.hasNext())
			{
				int currentSessionId = (Integer) j.next();

				// The padding pass guarantees a Short for every test id and campaign session pair,
				// so this unboxing finds a value.
				short statusId = (Short) m.get(currentSessionId);

				if (firstStatus)
				{
					firstStatus = false;
					json.append(statusId + "");
				}
				else
				{
					json.append("," + statusId);
				}
			}

			json.append("]}");
		}

		json.append("]}}");

		return json.toString();
	}

	public static String getConnectorBugAttributes(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		String result = ApiResponses.checkRight(session, 816);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getConnectorBugAttributes(
				cIndex,
				bugId
		));
	}

	public static String getBugSubItems(
			HttpSession session,
			String connectorIndex,
			String bugId
	)
	{
		String result = ApiResponses.checkRight(session, 816);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugSubItems(
				cIndex,
				bugId
		));
	}

	/**
	 * Folder statistics for all users; neither an assignee nor a reporter filter is applied.
	 */
	public static String getDefectFolderStats(
			HttpSession session,
			String connectorIndex,
			String folderId
	)
	{
		return buildDefectFolderStats(session, connectorIndex, folderId, null, null);
	}

	/**
	 * Folder statistics restricted to the bugs assigned to the given user; the name must be
	 * non-empty.
	 */
	public static String getDefectFolderStatsForUser(
			HttpSession session,
			String connectorIndex,
			String folderId,
			String username
	)
	{
		String result = ApiResponses.checkNotEmpty("username", username);

		if (result != null)
		{
			return result;
		}

		return buildDefectFolderStats(session, connectorIndex, folderId, username, null);
	}

	/**
	 * Folder statistics restricted to the bugs reported by the given user; the name must be
	 * non-empty.
	 */
	public static String getDefectFolderStatsReportedBy(
			HttpSession session,
			String connectorIndex,
			String folderId,
			String username
	)
	{
		String result = ApiResponses.checkNotEmpty("username", username);

		if (result != null)
		{
			return result;
		}

		return buildDefectFolderStats(session, connectorIndex, folderId, null, username);
	}

	/**
	 * Builds folder statistics JSON: a "list" object with the distinct assignees, reporters,
	 * statuses, severities and priorities found in the snapshots, and a "data" array with status,
	 * severity and priority series. Four snapshot documents are fetched with action ids 1, 3, 2
	 * and 4 over the AppContext start and end calendars; which of them feeds each series depends
	 * on whether a user or reporter filter is set.
	 */
	private static String buildDefectFolderStats(
			HttpSession session,
			String connectorId,
			String folderId,
			String username,
			String reportedBy
	)
	{
		String result = ApiResponses.checkIdParameter("folderId", folderId);

		if (result != null)
		{
			return result;
		}

		short cIndex = 0;

		if (
				(connectorId == null)
				||
				(connectorId.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			result = ApiResponses.checkIdParameter("connectorIndex", connectorId);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorId);
		}

		// Each snapshot is the first child of a parsed XML document; its stat children form one
		// time series per action id.
		Node n = CXmlDocumentFactory.createXMLDoc(
				ServiceLocator.getSelectEngine().getFolderStats(
						cIndex,
						(short) 1,
						folderId,
						AppContext.startCalendar,
						AppContext.endCalendar
				)
		).getFirstChild();

		Node m1 = CXmlDocumentFactory.createXMLDoc(
				ServiceLocator.getSelectEngine().getFolderStats(
						cIndex,
						(short) 3,
						folderId,
						AppContext.startCalendar,
						AppContext.endCalendar
				)
		).getFirstChild();

		Node m2 = CXmlDocumentFactory.createXMLDoc(
				ServiceLocator.getSelectEngine().getFolderStats(
						cIndex,
						(short) 2,
						folderId,
						AppContext.startCalendar,
						AppContext.endCalendar
				)
		).getFirstChild();

		Node m3 = CXmlDocumentFactory.createXMLDoc(
				ServiceLocator.getSelectEngine().getFolderStats(
						cIndex,
						(short) 4,
						folderId,
						AppContext.startCalendar,
						AppContext.endCalendar
				)
		).getFirstChild();

		NodeList nl = n.getChildNodes();

		NodeList nl1 = m1.getChildNodes();

		NodeList nl2 = m2.getChildNodes();

		NodeList nl3 = m3.getChildNodes();

		StringBuffer json = new StringBuffer();

		json.append("{\"list\": {");

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp cat stat ]  ", "parsing assigned to...");
		// Selects each user name only the first time it appears across all stat elements. Example:
		// stat A has users x and y, stat B has users y and z, giving x, y, z in that order.
		NodeList nl5 = CXmlDocumentFactory.getNodeObjListFromXPath(n, "stat/user[not(@name=(preceding-sibling::user | ../preceding-sibling::stat/user)/@name)]/@name");
		int len3 = nl5.getLength();
		Vector assignedToValueVector = new Vector(len3);
		json.append("\"assignedTo\": [");
		for (int i = 0; i < len3; i++)
		{
			assignedToValueVector.add(nl5.item(i).getNodeValue());
			json.append("\"" + CTextUtils.escapeJsonValue(nl5.item(i).getNodeValue()) + "\"");

			if (i < (len3 - 1))
			{
				json.append(",");
			}
		}
		json.append("],");
		// The sorted vector is consulted below only for its size, to decide whether the assignee
		// series are written.
		Vector uniqueStampedAssignedToValues = CUtils.sortStringVector(assignedToValueVector);

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp cat stat ]  ", "parsing reported by...");
		nl5 = CXmlDocumentFactory.getNodeObjListFromXPath(m1, "stat/user[not(@name=(preceding-sibling::user | ../preceding-sibling::stat/user)/@name)]/@name");
		int len4 = nl5.getLength();
		Vector reportedByValueVector = new Vector(len4);
		json.append("\"reportedBy\": [");
		for (int i = 0; i < len4; i++)
		{
			reportedByValueVector.add(nl5.item(i).getNodeValue());
			json.append("\"" + CTextUtils.escapeJsonValue(nl5.item(i).getNodeValue()) + "\"");

			if (i < (len4 - 1))
			{
				json.append(",");
			}
		}
		json.append("],");
		Vector uniqueStampedReportedByValues = CUtils.sortStringVector(reportedByValueVector);

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp cat stat ]  ", "parsing status...");
		// Statuses are read from the action 3 snapshot; preceding:: across the whole document
		// keeps only the first occurrence of each status name.
		nl5 = CXmlDocumentFactory.getNodeObjListFromXPath(m1, "stat/user/status[not(@name=(preceding::status)/@name)]/@name");
		int len = nl5.getLength();
		Vector statusValueVector = new Vector(len);
		json.append("\"status\": [");
		for (int i = 0; i < len; i++)
		{
			statusValueVector.add(nl5.item(i).getNodeValue());
			json.append("\"" + CTextUtils.escapeJsonValue(nl5.item(i).getNodeValue()) + "\"");

			if (i < (len - 1))
			{
				json.append(",");
			}
		}
		json.append("],");

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp cat stat ]  ", "parsing severities...");
		// Severities come from the action 3 snapshot and priorities from the action 4 snapshot,
		// each de-duplicated by first occurrence in document order.
		nl5 = CXmlDocumentFactory.getNodeObjListFromXPath(m1, "stat/user/status/severity[not(@name=(preceding::severity)/@name)]/@name");
		len = nl5.getLength();
		Vector severityValueVector = new Vector(len);
		json.append("\"severity\": [");
		for (int i = 0; i < len; i++)
		{
			severityValueVector.add(nl5.item(i).getNodeValue());
			json.append("\"" + nl5.item(i).getNodeValue() + "\"");

			if (i < (len - 1))
			{
				json.append(",");
			}
		}
		json.append("],");

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp cat stat ]  ", "parsing priorities...");
		nl5 = CXmlDocumentFactory.getNodeObjListFromXPath(m3, "stat/user/status/priority[not(@name=(preceding::priority)/@name)]/@name");
		len = nl5.getLength();
		Vector priorityValueVector = new Vector(len);
		json.append("\"priority\": [");
		for (int i = 0; i < len; i++)
		{
			priorityValueVector.add(nl5.item(i).getNodeValue());
			json.append("\"" + nl5.item(i).getNodeValue() + "\"");

			if (i < (len - 1))
			{
				json.append(",");
			}
		}
		json.append("]");
		json.append("},");

		json.append("\"data\": [");

		// Assignee series are written only when a user was given and the action 1 snapshot names
		// at least one assignee; otherwise the data array may stay empty.
		if (
				username != null
				&&
				uniqueStampedAssignedToValues.size() > 0
		)
		{
			// Status and severity series for the assignee come from the action 1 snapshot, the
			// priority series from the action 2 snapshot.
			json.append("{\"status\": { " + buildUserStatusDataProvider(nl, statusValueVector, username) + "}},");
			json.append("{\"severity\": { " + buildUserSeverityPriorityDataProvider(nl, statusValueVector, severityValueVector, priorityValueVector, (short) 1, username) + "}},");
			json.append("{\"priority\": { " + buildUserSeverityPriorityDataProvider(nl2, statusValueVector, severityValueVector, priorityValueVector, (short) 2, username) + "}},");
		}

		if (
				reportedBy != null
				&&
				uniqueStampedReportedByValues.size() > 0
		)
		{
			// Reporter series use the action 3 snapshot for status and severity and the action 4
			// snapshot for priority.
			json.append("{\"status\": { " + buildUserStatusDataProvider(nl1, statusValueVector, reportedBy) + "}},");
			json.append("{\"severity\": { " + buildUserSeverityPriorityDataProvider(nl1, statusValueVector, severityValueVector, priorityValueVector, (short) 1, reportedBy) + "}},");
			json.append("{\"priority\": { " + buildUserSeverityPriorityDataProvider(nl3, statusValueVector, severityValueVector, priorityValueVector, (short) 2, reportedBy) + "}},");
		}

		// Without any user filter the overall series are built from the reporter-side snapshots
		// (actions 3 and 4) without a name restriction.
		if (
				username == null
				&&
				reportedBy == null
		)
		{
			json.append("{\"status\": { " + buildStatusDataProvider(nl1, statusValueVector) + "}},");
			json.append("{\"severity\": { " + buildSeverityPriorityDataProvider(nl1, statusValueVector, severityValueVector, priorityValueVector, (short) 1) + "}},");
			json.append("{\"priority\": { " + buildSeverityPriorityDataProvider(nl3, statusValueVector, severityValueVector, priorityValueVector, (short) 2) + "}},");
		}

		// Each series ends with a comma; the last one is removed before the array is closed, e.g.
		// "{...}}," becomes "{...}}" and then "]}" is appended.
		if (
				json.length() > 0
				&&
				json.charAt(json.length() - 1) == ','
		)
		{
			json.deleteCharAt(json.length() - 1);
		}
		json.append("]}");

		return json.toString();
	}

	/**
	 * Writes one dataProvider entry per stat node: its reformatted date plus, for every known
	 * status, the sum of the nb attributes of all children of that status across all users.
	 * Example: user a Open with severities nb 2 and 1, user b Open with nb 4 gives "value_Open":
	 * 7.
	 */
	private static String buildStatusDataProvider(
			NodeList nl,
			Vector statusValueVector
	)
	{
		StringBuffer json = new StringBuffer();
		json.append("\"dataProvider\": [");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			json.append("{\"date\":\"" + CCalendarUtils.calendarToSimpleString(CCalendarUtils.stringToCalendar(node.getAttributes().getNamedItem("date").getNodeValue())) + "\",");

			Iterator k = statusValueVector.iterator();

			while (k.hasNext())
			{
				String currentStatusValue = (String) k.next();

				// The sum counts every child element under the status, so each bug counted once
				// per status child ends up in the total.
				String xpath = "sum(user/status[@name='" + currentStatusValue + "']/*/@nb)";
				json.append("\"value_" + CTextUtils.escapeJsonValue(currentStatusValue) + "\": " + CXmlDocumentFactory.getNodeIntegerValueFromXPath(node, xpath) + ",");
			}

			// Drops the comma after the last value so the object closes cleanly; an empty status
			// list leaves only the date field.
			if (
					json.length() > 0
					&&
					json.charAt(json.length() - 1) == ','
			)
			{
				json.deleteCharAt(json.length() - 1);
			}
			json.append("},");
		}

		// Drops the comma after the last entry; with no stat nodes the result is
		// "\"dataProvider\": []".
		if (
				json.length() > 0
				&&
				json.charAt(json.length() - 1) == ','
		)
		{
			json.deleteCharAt(json.length() - 1);
		}

		json.append("]");

		return json.toString();
	}

	/**
	 * Same as the overall status series but each sum is limited to the user whose name is given;
	 * the name is quoted through toXPathLiteral so names with apostrophes still form a valid
	 * expression.
	 */
	public static String buildUserStatusDataProvider(
			NodeList nl,
			Vector statusValueVector,
			String user
	)
	{
		StringBuffer json = new StringBuffer();
		json.append("\"dataProvider\": [");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			json.append("{\"date\":\"" + CCalendarUtils.calendarToSimpleString(CCalendarUtils.stringToCalendar(node.getAttributes().getNamedItem("date").getNodeValue())) + "\",");

			Iterator k = statusValueVector.iterator();

			while (k.hasNext())
			{
				String currentStatusValue = (String) k.next();

				String xpath = "sum(user[@name=" + toXPathLiteral(user) + "]/status[@name='" + currentStatusValue + "']/*/@nb)";
				json.append("\"value_" + CTextUtils.escapeJsonValue(currentStatusValue) + "\": " + CXmlDocumentFactory.getNodeIntegerValueFromXPath(node, xpath) + ",");
			}

			if (
					json.length() > 0
					&&
					json.charAt(json.length() - 1) == ','
			)
			{
				json.deleteCharAt(json.length() - 1);
			}
			json.append("},");
		}

		if (
				json.length() > 0
				&&
				json.charAt(json.length() - 1) == ','
		)
		{
			json.deleteCharAt(json.length() - 1);
		}

		json.append("]");

		return json.toString();
	}

	/**
	 * @param statsActionIndex (1 for Severity, 2 for Priority)
	 */
	public static String buildSeverityPriorityDataProvider(
			NodeList nl,
			Vector statusValueVector,
			Vector severityValueVector,
			Vector priorityValueVector,
			short statsActionIndex
	)
	{
		// Builds one series of severity (index 1) or priority (any other index) counts per stat
		// node, summed across users over the statuses listed in statusValueVector. Example:
		// statuses Open and Closed with severity Major give sum(user/status[@name='Open' or
		// @name='Closed']/severity[@name='Major']/@nb).
		StringBuffer json = new StringBuffer();
		json.append("\"dataProvider\": [");

		Vector valueVector;
		String xpathBase;
		// The index chooses both the value list and the element name in the expression, so only 1
		// selects severity; 2 or any other value selects priority.
		if (statsActionIndex == 1)
		{
			valueVector = severityValueVector;
			xpathBase = "sum(user/status" + buildNameFilter(statusValueVector) + "/severity";
		}
		else
		{
			valueVector = priorityValueVector;
			xpathBase = "sum(user/status" + buildNameFilter(statusValueVector) + "/priority";
		}

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			json.append("{\"date\":\"" + CCalendarUtils.calendarToSimpleString(CCalendarUtils.stringToCalendar(node.getAttributes().getNamedItem("date").getNodeValue())) + "\",");

			Iterator k = valueVector.iterator();

			while (k.hasNext())
			{
				String currentValue = (String) k.next();

				String xpath = xpathBase + "[@name='" + currentValue + "']/@nb)";

				// Each key is "value_" followed by the raw severity or priority name, e.g.
				// "value_Major".
				json.append("\"value_" + currentValue + "\": " + CXmlDocumentFactory.getNodeIntegerValueFromXPath(node, xpath) + ",");
			}

			if (
					json.length() > 0
					&&
					json.charAt(json.length() - 1) == ','
			)
			{
				json.deleteCharAt(json.length() - 1);
			}
			json.append("},");
		}

		if (
				json.length() > 0
				&&
				json.charAt(json.length() - 1) == ','
		)
		{
			json.deleteCharAt(json.length() - 1);
		}

		json.append("]");

		return json.toString();
	}

	/**
	 * @param statsActionIndex (1 for Severity, 2 for Priority)
	 */
	public static String buildUserSeverityPriorityDataProvider(
			NodeList nl,
			Vector statusValueVector,
			Vector severityValueVector,
			Vector priorityValueVector,
			short statsActionIndex,
			String user
	)
	{
		// User-restricted variant of the severity or priority series: the same expression with the
		// user name predicate on the user step.
		StringBuffer json = new StringBuffer();
		json.append("\"dataProvider\": [");

		Vector valueVector;
		String xpathBase;
		if (statsActionIndex == 1)
		{
			valueVector = severityValueVector;
			xpathBase = "sum(user[@name=" + toXPathLiteral(user) + "]/status" + buildNameFilter(statusValueVector) + "/severity";
		}
		else
		{
			valueVector = priorityValueVector;
			xpathBase = "sum(user[@name=" + toXPathLiteral(user) + "]/status" + buildNameFilter(statusValueVector) + "/priority";
		}

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			json.append("{\"date\":\"" + CCalendarUtils.calendarToSimpleString(CCalendarUtils.stringToCalendar(node.getAttributes().getNamedItem("date").getNodeValue())) + "\",");

			Iterator k = valueVector.iterator();

			while (k.hasNext())
			{
				String currentValue = (String) k.next();

				String xpath = xpathBase + "[@name='" + currentValue + "']/@nb)";

				json.append("\"value_" + currentValue + "\": " + CXmlDocumentFactory.getNodeIntegerValueFromXPath(node, xpath) + ",");
			}

			if (
					json.length() > 0
					&&
					json.charAt(json.length() - 1) == ','
			)
			{
				json.deleteCharAt(json.length() - 1);
			}
			json.append("},");
		}

		if (
				json.length() > 0
				&&
				json.charAt(json.length() - 1) == ','
		)
		{
			json.deleteCharAt(json.length() - 1);
		}

		json.append("]");

		return json.toString();
	}

	// quotes a value as an XPath string literal, also when it contains apostrophes
	private static String toXPathLiteral(String value)
	{
		// Apostrophe-free values, and null, are wrapped in single quotes, so null becomes 'null'.
		if (value == null || value.indexOf('\'') < 0)
		{
			return "'" + value + "'";
		}

		// A value with apostrophes but no double quotes is wrapped in double quotes, e.g. O'Brien
		// becomes "O'Brien".
		if (value.indexOf('"') < 0)
		{
			return "\"" + value + "\"";
		}

		// A value with both quote kinds is split at each apostrophe and joined with concat, e.g.
		// a'b"c becomes concat('a', "'", 'b"c').
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}

	private static String buildNameFilter(Vector valueVector)
	{
		StringBuffer json = new StringBuffer();

		// With names present they are joined with " or "; with none, the predicate names an
		// attribute absent from the data so every sum over it is 0.
		if (valueVector.size() > 0)
		{
			json.append("[");
			for (int i = 0; i < valueVector.size(); i++)
			{
				json.append("@name='" + (String) valueVector.get(i) + "'");

				if (i != (valueVector.size() - 1))
					json.append(" or ");
			}
			json.append("]");
		}
		else
		{
			json.append("[@not_existing_attribute='NOT_EXISTING_VALUE']"); // to return 0
		}

		return json.toString();
	}

	/**
	 * Returns a given revision of a bug as JSON; both the id and the revision must pass the id
	 * check, and a null node gives "item not found!".
	 */
	public static String getDefectRevision(
			HttpSession session,
			String bugId,
			String revision
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("revision", revision);

		if (result != null)
		{
			return result;
		}

		Node n = ServiceLocator.getSelectEngine().getBugRevision(
			bugId,
			revision,
			(CLocalization) session.getAttribute("localization")
		);

		if (n == null)
		{
			return ApiResponses.error("item not found!");
		}

		return CConversionUtils.xmlToJson(n);
	}

	/**
	 * Returns the attachments of a bug as JSON after validating the id.
	 */
	public static String getBugAttachments(HttpSession session, String bugId)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugAttachments(bugId));
	}

	/**
	 * Returns the integer fields of a bug read from table_def_int for the defect row as JSON.
	 */
	public static String getBugIntegerFields(HttpSession session, String bugId)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTableFields(
				"table_def_int",
				"defect",
				bugId
		));
	}

	/**
	 * Returns the attachment list of a bug as JSON after validating the id.
	 */
	public static String getBugAttachmentList(HttpSession session, String bugId)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugAttachmentList(bugId));
	}

	/**
	 * Returns the comments of a bug as JSON after validating the id.
	 */
	public static String getBugComments(HttpSession session, String bugId)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getBugComments(bugId));
	}

	/**
	 * Returns the item fields of the bug, requested with the item type "10" and the session
	 * localization, as JSON.
	 */
	public static String getLicensedBugFieldsPlaceholder(HttpSession session, String bugId)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getItemFields(
			"10",
			bugId,
			(CLocalization) session.getAttribute("localization")
		));
	}

	/**
	 * @param engineId	: index of the connector
	 * @return			: list of project ids of the connector
	 */
	private static ArrayList getConnectorProjectIds(int engineId)
	{
		ArrayList projects = new ArrayList();

		// Type 1 answers with the fixed id 7; the listed external types parse every project
		// element from the engine's XML; any other type returns an empty list.
		switch (AppContext.bugTrackingConnectorTypes[engineId])
		{
		case 1:
			projects.add(7);
			break;

		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// A failure while reading the engine's projects is printed and the ids gathered so far
			// are still returned.
			try
			{
				Node n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getIssueReport(engineId).getTitle()).getFirstChild();
				NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath(n, "//project");

				for (int j = 0; j < nl.getLength(); j++)
				{
					projects.add(Integer.parseInt(nl.item(j).getAttributes().getNamedItem("id").getNodeValue()));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

		return projects;
	}

	/**
	 * @param engineId			: index of the connector
	 * @return					: ArrayList of root folder ids of the given connector
	 */
	private static ArrayList getConnectorRootFolderIds(int engineId)
	{
		ArrayList folderIds = new ArrayList();

		switch (AppContext.bugTrackingConnectorTypes[engineId])
		{
		case 1:
			// For type 1 the list is the descendant entry of folder 7 with 7 itself inserted at
			// position 0, so the root comes first.
			folderIds = (ArrayList) ServiceLocator.getSpecificationTreeBuilder().buildDescendantMap().get(7); // 7 is the defect root folder

			folderIds.add(
				0,
				7
			);

			break;

		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// External connector types treat their project ids as root folders, parsed the same
			// way as in the project id reader.
			try
			{
				Node n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getIssueReport(engineId).getTitle()).getFirstChild();
				NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath(n, "//project");

				for (int j = 0; j < nl.getLength(); j++)
				{
					folderIds.add(Integer.parseInt(nl.item(j).getAttributes().getNamedItem("id").getNodeValue()));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

		return folderIds;
	}

	/**
	 * Resolves the folders a history update covers: type 1 gives the folder followed by its
	 * descendants, the listed external types give the folder alone, and other types give an empty
	 * list.
	 */
	private static ArrayList getFolderIds(int engineId, int folderId)
	{
		ArrayList folderIds = new ArrayList();

		switch (AppContext.bugTrackingConnectorTypes[engineId])
		{
		case 1:
			folderIds = (ArrayList) ServiceLocator.getSpecificationTreeBuilder().buildDescendantMap().get(folderId);

			folderIds.add(
				0,
				folderId
			);

			break;

		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			folderIds.add(folderId);
			break;

		default:
			break;
		}

		return folderIds;
	}

	/**
	 * Returns the given folder followed by its descendants from the tree builder's descendant map,
	 * with the folder itself at index 0.
	 */
	public static ArrayList getFolderChildIds(int folderId)
	{
		ArrayList folderIds = new ArrayList();

		folderIds = (ArrayList) ServiceLocator.getSpecificationTreeBuilder().buildDescendantMap().get(folderId);

		folderIds.add(
				0,
				folderId
		);

		return folderIds;
	}

	/**
	 * Disconnects the global engine of the listed external connector types so their next use
	 * starts a new connection; other types are left as they are.
	 */
	private static void refreshConnector(HttpSession session, int cId)
	{
		switch (AppContext.bugTrackingConnectorTypes[cId])
		{
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			ServiceLocator.getIssueReport(cId).disconnect();

			break;

		default:
			break;
		}
	}

	/**
	 * Records a new defect history point for every connector. All root folder lists are gathered
	 * before any connector is touched, and one timetag string is shared by every update so all
	 * records carry the same moment. Type 1 passes its whole folder list per action id; other
	 * types get one call per folder and action id, e.g. two projects give 2 × 4 = 8 calls.
	 */
	public static String updateDefectRootFolderHistory2(HttpSession session)
	{
		String timetagInDateFormat = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "updating defect root folder history...");

		long t0 = CCalendarUtils.getCurrentTimeMillis();

		HashMap folderIds = new HashMap();
		for (int j = 0; j < AppContext.bugTrackingPropsAlt.nbConnectors; j++)
		{
			ArrayList folder_ids = getConnectorRootFolderIds(j);

			folderIds.put(j, folder_ids);
		}

		for (int j = 0; j < AppContext.bugTrackingPropsAlt.nbConnectors; j++)
		{
			refreshConnector(session, j);

			if (AppContext.bugTrackingConnectorTypes[j] == 1)
			{
				// The action ids run from 1 up to the array length, 4, without reading the array's
				// values.
				for (short statsActionId = 1; statsActionId <= STATS_ACTION_IDS.length; statsActionId++)
				{
					StatsActions.updateDefectHistory(
							j,
							statsActionId,
							(ArrayList) folderIds.get(j),
							timetagInDateFormat
					);
				}
			}
			else
			{
				for (int i = 0; i < ((ArrayList) folderIds.get(j)).size(); i++)
				{
					for (short statsActionId = 1; statsActionId <= STATS_ACTION_IDS.length; statsActionId++)
					{
						// A one-element list is rebuilt for each call, so each external project is
						// recorded separately.
						ArrayList a = new ArrayList();
						a.add((Integer) ((ArrayList) folderIds.get(j)).get(i));

						StatsActions.updateDefectHistory(
								j,
								statsActionId,
								a,
								timetagInDateFormat
						);
					}
				}
			}
		}

		long t1 = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "- - - - - updateDefectRootFolderHistory() executed in " + CCalendarUtils.millisTimeToDurationString(t1 - t0));

		return ApiResponses.successResponse();
	}

	/**
	 * Records a history point for a single connector using the same per-type rules as the
	 * all-connector update; the index must pass the id check before it is parsed.
	 */
	public static String updateDefectConnectorHistory2(HttpSession session, String connectorIndex)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		int j = Integer.parseInt(connectorIndex);

		String timetagInDateFormat = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "updating defect connector history on connector " + connectorIndex + "...");

		long t0 = CCalendarUtils.getCurrentTimeMillis();

		ArrayList folderIds = getConnectorRootFolderIds(j);

		refreshConnector(session, j);

		if (AppContext.bugTrackingConnectorTypes[j] == 1)
		{
			for (short statsActionIndex = 1; statsActionIndex <= STATS_ACTION_IDS.length; statsActionIndex++)
			{
				StatsActions.updateDefectHistory(
						j,
						statsActionIndex,
						folderIds,
						timetagInDateFormat
				);
			}
		}
		else
		{
			for (int i = 0; i < folderIds.size(); i++)
			{
				for (short statsActionIndex = 1; statsActionIndex <= STATS_ACTION_IDS.length; statsActionIndex++)
				{
					ArrayList a = new ArrayList();
					a.add((Integer) folderIds.get(i));

					StatsActions.updateDefectHistory(
							j,
							statsActionIndex,
							a,
							timetagInDateFormat
					);
				}
			}
		}

		long t1 = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "- - - - - updateDefectConnectorHistory() executed in " + CCalendarUtils.millisTimeToDurationString(t1 - t0));

		return ApiResponses.successResponse();
	}

	/**
	 * Records a history point for one folder: the folder list from getFolderIds is passed whole
	 * for each of the four action ids, whatever the connector type.
	 */
	public static String updateDefectFolderHistory2(
			HttpSession session,
			String connectorIndex,
			String folderId
	)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("folderId", folderId);

		if (result != null)
		{
			return result;
		}

		int folder_id = Integer.parseInt(folderId);

		int j = Integer.parseInt(connectorIndex);

		String timetagInDateFormat = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "updating defect folder history on folder " + folder_id + "...");

		long t0 = CCalendarUtils.getCurrentTimeMillis();

		ArrayList folderIds = getFolderIds(j, folder_id);

		refreshConnector(session, j);

		for (short statsActionIndex = 1; statsActionIndex <= STATS_ACTION_IDS.length; statsActionIndex++)
		{
			StatsActions.updateDefectHistory(
					j,
					statsActionIndex,
					folderIds, // either the project id or the folder id and its children
					timetagInDateFormat
			);
		}

		long t1 = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "- - - - - updateDefectFolderHistory() executed in " + CCalendarUtils.millisTimeToDurationString(t1 - t0));

		return ApiResponses.successResponse();
	}

	/**
	 * Aggregates one snapshot into a TreeMap from day (the date text before its first space) to a
	 * map from name to summed count. The first expression selects the named elements under each
	 * stat, the second their count attributes. Example: two stats on the same day with Open nb 2
	 * and Open nb 3 give {Open=5}.
	 */
	private static TreeMap parseStatistics(
			Node n,
			String xpathToStatElementNodes,
			String xpathToStatElementValues
	)
	{
		TreeMap treeData = new TreeMap();

		NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath(n, "stat");

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			String dateTime = node.getAttributes().getNamedItem("date").getNodeValue();
			String date = dateTime.substring(0, dateTime.indexOf(" "));

			HashMap statusesData;

			NodeList statusinfoNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(node, xpathToStatElementNodes);

			// A stat with no matching elements still puts an empty map for its day, so that day
			// appears in the output with zero values.
			if (statusinfoNodeList.getLength() == 0)
			{
				// no entry found: add an empty map for this date
				treeData.put(
						date,
						new HashMap()
				);
			}

			for (int j = 0; j < statusinfoNodeList.getLength(); j++)
			{
				Node statusinfoNode = statusinfoNodeList.item(j);

				String currentStatusValue = statusinfoNode.getAttributes().getNamedItem("name").getNodeValue();

				NodeList statsNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(statusinfoNode, xpathToStatElementValues);

				for (int k = 0; k < statsNodeList.getLength(); k++)
				{
					Node statsNode = statsNodeList.item(k);
					int nb = Integer.parseInt(statsNode.getNodeValue());

					if (treeData.get(date) == null)
					{
						statusesData = new HashMap();
						statusesData.put(currentStatusValue, nb);
						treeData.put(
								date,
								statusesData
						);
					}
					else
					{
						statusesData = (HashMap) treeData.get(date);

						// The first count for a name on a day is stored as is; later counts on the
						// same day are added to it.
						if (statusesData.get(currentStatusValue) == null)
						{
							statusesData.put(
									currentStatusValue,
									nb
							);
						}
						else
						{
							statusesData.put(
									currentStatusValue,
									(Integer) statusesData.get(currentStatusValue) + nb
							);
						}
					}
				}
			}
		}

		return treeData;
	}

	/**
	 * Turns the day map into dataProvider JSON. A first pass collects every name in first-seen
	 * order; a second pass writes, per day in TreeMap order, the counts it has and then "0" for
	 * each missing name. Example: day A {Open=2} and day B {Closed=1} give A: Open "2", Closed "0"
	 * and B: Closed "1", Open "0". Counts are written as JSON strings.
	 */
	private static String buildStatisticsJson(
			TreeMap treeData
	)
	{
		StringBuffer json = new StringBuffer();

		json.append("\"dataProvider\": [");

		ArrayList names = new ArrayList();

		Iterator i = treeData.entrySet().iterator();

		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();

			HashMap hm = (HashMap) entry.getValue();

			Iterator j = hm.entrySet().iterator();

			while (j.hasNext())
			{
				Map.Entry entry2 = (Map.Entry) j.next();

				String name = (String) entry2.getKey();

				if (names.contains(name) == false)
				{
					names.add(name);
				}
			}
		}

		i = treeData.entrySet().iterator();

		while (i.hasNext())
		{
			// A fresh copy of the full name list per day; names found on the day are removed from
			// it, leaving the ones that need a zero.
			ArrayList namesReplica = new ArrayList(names);

			Map.Entry entry = (Map.Entry) i.next();

			String date = (String) entry.getKey();

			HashMap hm = (HashMap) entry.getValue();

			json.append("{");
			json.append("\"date\": \"" + date + "\",");

			Iterator j = hm.entrySet().iterator();

			while (j.hasNext())
			{
				Map.Entry entry2 = (Map.Entry) j.next();

				String name = (String) entry2.getKey();

				json.append("\"" + name + "\": \"" + (Integer) entry2.getValue() + "\",");

				namesReplica.remove(name);
			}

			Iterator k = namesReplica.iterator();

			while (k.hasNext())
			{
				String name = (String) k.next();

				json.append("\"" + name + "\": \"0\",");
			}

			if (json.charAt(json.length() - 1) == ',')
				json.deleteCharAt(json.length() - 1);

			json.append("},");
		}

		// With an empty map the buffer ends with '[', so nothing is trimmed and the result is
		// "\"dataProvider\": []".
		if (json.charAt(json.length() - 1) == ',')
			json.deleteCharAt(json.length() - 1);

		json.append("]");

		return json.toString();
	}

	/**
	 * Progress statistics over the root folders of every connector between two dates: action 3
	 * data feeds the status and severity series, action 4 data the priority series. Both dates
	 * must pass the date check.
	 */
	public static String getBugRootFolderProgress2(
			HttpSession session,
			String startDate,
			String stopDate
	)
	{
		String result = ApiResponses.checkDate("startDate", startDate);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkDate("stopDate", stopDate);

		if (result != null)
		{
			return result;
		}

		// The range is widened to whole days: the start moves to 00:00:00.001 of its day and the
		// stop to 23:59:59.999 of its day.
		Calendar startDateCal = CCalendarUtils.stringToCalendar(startDate);
		startDateCal.set(Calendar.HOUR_OF_DAY, 0);
		startDateCal.set(Calendar.MINUTE, 0);
		startDateCal.set(Calendar.SECOND, 0);
		startDateCal.set(Calendar.MILLISECOND, 1);

		Calendar stopDateCal = CCalendarUtils.stringToCalendar(stopDate);
		stopDateCal.set(Calendar.HOUR_OF_DAY, 23);
		stopDateCal.set(Calendar.MINUTE, 59);
		stopDateCal.set(Calendar.SECOND, 59);
		stopDateCal.set(Calendar.MILLISECOND, 999);

		long t0 = CCalendarUtils.getCurrentTimeMillis();

		// Map from connector index to that connector's project id list, passed as a whole to the
		// engine.
		HashMap projectIds = new HashMap();

		for (int j = 0; j < AppContext.bugTrackingPropsAlt.nbConnectors; j++)
		{
			ArrayList project_ids = getConnectorProjectIds(j);

			projectIds.put(j, project_ids);
		}

		TreeMap data;

		StringBuffer json = new StringBuffer();

		json.append("{");

		Node n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getRootFolderProgress(
				(short) 3,
				projectIds,
				startDateCal,
				stopDateCal
		)).getFirstChild();

		// Status series: names are status elements and counts are the nb attributes of all their
		// children.
		data = parseStatistics(n, "user/status", "*/@nb");
		json.append("\"status\": {");
		json.append(buildStatisticsJson(data));
		json.append("},");

		// Severity series: names are severity elements under the statuses and counts their own nb
		// attributes.
		data = parseStatistics(n, "user/status/severity", "@nb");
		json.append("\"severity\": {");
		json.append(buildStatisticsJson(data));
		json.append("},");

		n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getRootFolderProgress(
				(short) 4,
				projectIds,
				startDateCal,
				stopDateCal
		)).getFirstChild();

		data = parseStatistics(n, "user/status/priority", "@nb");
		json.append("\"priority\": {");
		json.append(buildStatisticsJson(data));
		json.append("}");

		json.append("}");

		long t1 = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "- - - - - getBugRootFolderProgress() executed in " + CCalendarUtils.millisTimeToDurationString(t1 - t0));

		return json.toString();
	}

	/**
	 * Same progress statistics for one connector, using that connector's project ids and tracing
	 * the raw XML and parsed maps.
	 */
	public static String getBugConnectorProgress2(
			HttpSession session,
			String connectorIndex,
			String startDate,
			String stopDate
	)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkDate("startDate", startDate);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkDate("stopDate", stopDate);

		if (result != null)
		{
			return result;
		}

		int cId = Integer.parseInt(connectorIndex);

		Calendar startDateCal = CCalendarUtils.stringToCalendar(startDate);
		startDateCal.set(Calendar.HOUR_OF_DAY, 0);
		startDateCal.set(Calendar.MINUTE, 0);
		startDateCal.set(Calendar.SECOND, 0);
		startDateCal.set(Calendar.MILLISECOND, 1);

		Calendar stopDateCal = CCalendarUtils.stringToCalendar(stopDate);
		stopDateCal.set(Calendar.HOUR_OF_DAY, 23);
		stopDateCal.set(Calendar.MINUTE, 59);
		stopDateCal.set(Calendar.SECOND, 59);
		stopDateCal.set(Calendar.MILLISECOND, 999);

		long t0 = CCalendarUtils.getCurrentTimeMillis();

		ArrayList projectIds = getConnectorProjectIds(cId);

		Node n;
		TreeMap data;

		StringBuffer json = new StringBuffer();

		json.append("{");

		String xmlContent = ServiceLocator.getSelectEngine().getProgress(
				cId,
				(short) 3,
				projectIds,
				startDateCal,
				stopDateCal
		);

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- - - reportedByStatusSeverityXmlContent = " + xmlContent);

		n = CXmlDocumentFactory.createXMLDoc(xmlContent).getFirstChild();

		data = parseStatistics(n, "user/status", "*/@nb");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- - - data status = " + data);
		json.append("\"status\": {");
		json.append(buildStatisticsJson(data));
		json.append("},");

		data = parseStatistics(n, "user/status/severity", "@nb");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- - - data severity = " + data);
		json.append("\"severity\": {");
		json.append(buildStatisticsJson(data));
		json.append("},");

		xmlContent = ServiceLocator.getSelectEngine().getProgress(
				cId,
				(short) 4,
				projectIds,
				startDateCal,
				stopDateCal
		);

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- - - reportedByStatusPriorityXmlContent = " + xmlContent);

		n = CXmlDocumentFactory.createXMLDoc(xmlContent).getFirstChild();

		data = parseStatistics(n, "user/status/priority", "@nb");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- - - data priority = " + data);
		json.append("\"priority\": {");
		json.append(buildStatisticsJson(data));
		json.append("}");

		json.append("}");

		long t1 = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "- - - - - getBugConnectorProgress() executed in " + CCalendarUtils.millisTimeToDurationString(t1 - t0));

		return json.toString();
	}

	/**
	 * Same progress statistics for a single folder of one connector; the folder id alone is the
	 * list passed to the engine.
	 */
	public static String getBugFolderProgress2(HttpSession session, String connectorIndex, String folderId, String startDate, String stopDate)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("folderId", folderId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkDate("startDate", startDate);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkDate("stopDate", stopDate);

		if (result != null)
		{
			return result;
		}

		int cId = Integer.parseInt(connectorIndex);

		int folder_id = Integer.parseInt(folderId);

		Calendar startDateCal = CCalendarUtils.stringToCalendar(startDate);
		startDateCal.set(Calendar.HOUR_OF_DAY, 0);
		startDateCal.set(Calendar.MINUTE, 0);
		startDateCal.set(Calendar.SECOND, 0);
		startDateCal.set(Calendar.MILLISECOND, 1);

		Calendar stopDateCal = CCalendarUtils.stringToCalendar(stopDate);
		stopDateCal.set(Calendar.HOUR_OF_DAY, 23);
		stopDateCal.set(Calendar.MINUTE, 59);
		stopDateCal.set(Calendar.SECOND, 59);
		stopDateCal.set(Calendar.MILLISECOND, 999);

		long t0 = CCalendarUtils.getCurrentTimeMillis();

		ArrayList v = new ArrayList();
		v.add(folder_id);

		TreeMap data;

		StringBuffer json = new StringBuffer();

		json.append("{");

		Node n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getProgress(
				cId,
				(short) 3,
				v,
				startDateCal,
				stopDateCal
		)).getFirstChild();

		data = parseStatistics(n, "user/status", "*/@nb");
		json.append("\"status\": {");
		json.append(buildStatisticsJson(data));
		json.append("},");

		data = parseStatistics(n, "user/status/severity", "@nb");
		json.append("\"severity\": {");
		json.append(buildStatisticsJson(data));
		json.append("},");

		n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getProgress(cId, (short) 4, v, startDateCal, stopDateCal)).getFirstChild();

		data = parseStatistics(n, "user/status/priority", "@nb");
		json.append("\"priority\": {");
		json.append(buildStatisticsJson(data));
		json.append("}");

		json.append("}");

		long t1 = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "- - - - - getBugFolderProgress() executed in " + CCalendarUtils.millisTimeToDurationString(t1 - t0));

		return json.toString();
	}

	/**
	 * Age statistics over all defects, formatted by the shared age builder.
	 */
	public static String getAgeStatistics(HttpSession session)
	{
		String xml = ServiceLocator.getSelectEngine().getAgeStats();

		return buildAgeStatsJson(session, xml);
	}

	/**
	 * Age statistics for one connector: the connector id looked up for the index decides the
	 * source, and only id 1 queries the engine; any other id keeps the empty list XML, which
	 * produces three empty dataProvider arrays.
	 */
	public static String getAgeStatisticsForConnector(
			HttpSession session,
			String connectorIndex
	)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		short statsActionIndex = DescriptionFormatter.getConnectorId(Integer.parseInt(connectorIndex));

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";

		switch (statsActionIndex)
		{
		case 1:
			xml = ServiceLocator.getSelectEngine().getAgeStats();
			break;

		default:
			break;
		}

		return buildAgeStatsJson(session, xml);
	}

	/**
	 * Folder variant of the age statistics; only connector id 1 reads real data, through the
	 * folder age query.
	 */
	public static String getAgeStatisticsForFolder(
			HttpSession session,
			String connectorIndex,
			String folderId
	)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("folderId", folderId);

		if (result != null)
		{
			return result;
		}

		short statsActionIndex = DescriptionFormatter.getConnectorId(Integer.parseInt(connectorIndex));

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";

		switch (statsActionIndex)
		{
		case 1:
			xml = ServiceLocator.getSelectEngine().getFolderAgeStats(folderId);
			break;

		default:
			break;
		}

		return buildAgeStatsJson(
				session,
				xml
		);
	}

	/**
	 * Converts age XML into perStatus, perSeverity and perPriority objects. Each pass writes one
	 * entry per age element, labelled with its day count formatted through the session
	 * localization, and lists that element's status, severity or priority children as single-key
	 * objects. Example: an age nb 3 with status Open nb 2 gives {"age":"...","data":[{"Open":2}]}.
	 */
	private static String buildAgeStatsJson(
			HttpSession session,
			String xml
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		Node root = CXmlDocumentFactory.createXMLDoc(xml).getFirstChild();

		StringBuffer bugAgeJson = new StringBuffer();

		bugAgeJson.append("{");

		// A document without a root gives just "{}"; a root without age elements still gives the
		// three sections with empty arrays.
		if (root != null)
		{
			NodeList ages = CXmlDocumentFactory.getNodeObjListFromXPath(root, "//age");

			if (ages != null)
			{
				bugAgeJson.append("\"perStatus\":{");
				bugAgeJson.append("\"dataProvider\":[");
				for (int h = 0; h < ages.getLength(); h++)
				{
					Node currentAge = ages.item(h);

					String duration = ConnectionRecovery.formatDayCount(
							Long.parseLong(currentAge.getAttributes().getNamedItem("nb").getNodeValue()),
							localization
					);

					bugAgeJson.append("{");
					bugAgeJson.append("\"age\":\"" + duration + "\",");
					bugAgeJson.append("\"data\":[");
					NodeList children = currentAge.getChildNodes();

					for (int i = 0; i < children.getLength(); i++)
					{
						Node currentChild = children.item(i);

						if (currentChild.getNodeName().equalsIgnoreCase("status"))
						{
							bugAgeJson.append("{\"" + currentChild.getAttributes().getNamedItem("name").getNodeValue() + "\":" + currentChild.getAttributes().getNamedItem("nb").getNodeValue() + "},");
						}
					}

					// Removes the comma after the last child object; when none matched, the buffer
					// ends with '[' and is left alone.
					if (bugAgeJson.charAt(bugAgeJson.length() - 1) == ',')
						bugAgeJson.deleteCharAt(bugAgeJson.length() - 1);

					bugAgeJson.append("]");
					bugAgeJson.append("},");
				}
				if (bugAgeJson.charAt(bugAgeJson.length() - 1) == ',')
					bugAgeJson.deleteCharAt(bugAgeJson.length() - 1);
				bugAgeJson.append("]");
				bugAgeJson.append("},");

				bugAgeJson.append("\"perSeverity\":{");
				bugAgeJson.append("\"dataProvider\":[");
				for (int h = 0; h < ages.getLength(); h++)
				{
					Node currentAge = ages.item(h);

					String duration = ConnectionRecovery.formatDayCount(
							Long.parseLong(currentAge.getAttributes().getNamedItem("nb").getNodeValue()),
							localization
					);

					bugAgeJson.append("{");
					bugAgeJson.append("\"age\":\"" + duration + "\",");
					bugAgeJson.append("\"data\":[");
					NodeList children = currentAge.getChildNodes();

					for (int i = 0; i < children.getLength(); i++)
					{
						Node currentChild = children.item(i);

						if (currentChild.getNodeName().equalsIgnoreCase("severity"))
						{
							bugAgeJson.append("{\"" + currentChild.getAttributes().getNamedItem("name").getNodeValue() + "\":" + currentChild.getAttributes().getNamedItem("nb").getNodeValue() + "},");
						}
					}

					if (bugAgeJson.charAt(bugAgeJson.length() - 1) == ',')
						bugAgeJson.deleteCharAt(bugAgeJson.length() - 1);

					bugAgeJson.append("]");
					bugAgeJson.append("},");
				}
				if (bugAgeJson.charAt(bugAgeJson.length() - 1) == ',')
					bugAgeJson.deleteCharAt(bugAgeJson.length() - 1);
				bugAgeJson.append("]");
				bugAgeJson.append("},");

				bugAgeJson.append("\"perPriority\":{");
				bugAgeJson.append("\"dataProvider\":[");
				for (int h = 0; h < ages.getLength(); h++)
				{
					Node currentAge = ages.item(h);

					String duration = ConnectionRecovery.formatDayCount(
							Long.parseLong(currentAge.getAttributes().getNamedItem("nb").getNodeValue()),
							localization
					);

					bugAgeJson.append("{");
					bugAgeJson.append("\"age\":\"" + duration + "\",");
					bugAgeJson.append("\"data\":[");
					NodeList children = currentAge.getChildNodes();

					for (int i = 0; i < children.getLength(); i++)
					{
						Node currentChild = children.item(i);

						if (currentChild.getNodeName().equalsIgnoreCase("priority"))
						{
							bugAgeJson.append("{\"" + currentChild.getAttributes().getNamedItem("name").getNodeValue() + "\":" + currentChild.getAttributes().getNamedItem("nb").getNodeValue() + "},");
						}
					}

					if (bugAgeJson.charAt(bugAgeJson.length() - 1) == ',')
						bugAgeJson.deleteCharAt(bugAgeJson.length() - 1);

					bugAgeJson.append("]");
					bugAgeJson.append("},");
				}
				if (bugAgeJson.charAt(bugAgeJson.length() - 1) == ',')
					bugAgeJson.deleteCharAt(bugAgeJson.length() - 1);
				bugAgeJson.append("]");
				bugAgeJson.append("}");
			}
		}

		bugAgeJson.append("}");

		return bugAgeJson.toString();
	}

	/**
	 * Custom field statistics over all defects; the field type and id are validated first.
	 */
	public static String getCustomFieldStats(
			HttpSession session,
			String customFieldType,
			String customFieldId
	)
	{
		String result = ApiResponses.checkCustomFieldType("customFieldType", customFieldType);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("customFieldId", customFieldId);

		if (result != null)
		{
			return result;
		}

		String xml = ServiceLocator.getSelectEngine().getCustomFieldStats(customFieldType, customFieldId);

		return buildCustomFieldStatsJson(session, xml);
	}

	/**
	 * Custom field statistics for one connector; only connector id 1 queries the engine, other ids
	 * yield the empty list.
	 */
	public static String getCustomFieldStatsForConnector(
			HttpSession session,
			String connectorIndex,
			String customFieldType,
			String customFieldId
	)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkCustomFieldType("customFieldType", customFieldType);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("customFieldId", customFieldId);

		if (result != null)
		{
			return result;
		}

		short statsActionIndex = DescriptionFormatter.getConnectorId(Integer.parseInt(connectorIndex));

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";

		switch (statsActionIndex)
		{
		case 1:
			xml = ServiceLocator.getSelectEngine().getCustomFieldStats(customFieldType, customFieldId);
			break;

		default:
			break;
		}

		return buildCustomFieldStatsJson(session, xml);
	}

	/**
	 * Folder variant of the custom field statistics; only connector id 1 reads real data.
	 */
	public static String getCustomFieldStatsForFolder(
			HttpSession session,
			String connectorIndex,
			String folderId,
			String customFieldType,
			String customFieldId
	)
	{
		String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("folderId", folderId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkCustomFieldType("customFieldType", customFieldType);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("customFieldId", customFieldId);

		if (result != null)
		{
			return result;
		}

		short statsActionIndex = DescriptionFormatter.getConnectorId(Integer.parseInt(connectorIndex));

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";

		switch (statsActionIndex)
		{
		case 1:
			xml = ServiceLocator.getSelectEngine().getFolderCustomFieldStats(
					folderId,
					customFieldType,
					customFieldId
			);
			System.out.println("- - - -  XML1 = "  + xml);
			break;

		default:
			break;
		}

		return buildCustomFieldStatsJson(
				session,
				xml
		);
	}

	/**
	 * Converts custom field statistics XML into perStatus, perSeverity and perPriority objects;
	 * each cust element contributes its value attribute and the matching children as single-key
	 * objects, mirroring the age builder.
	 */
	private static String buildCustomFieldStatsJson(
			HttpSession session,
			String xml
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		Node root = CXmlDocumentFactory.createXMLDoc(xml).getFirstChild();

		StringBuffer customFieldStatsJson = new StringBuffer();

		customFieldStatsJson.append("{");

		if (root != null)
		{
			NodeList customFields = CXmlDocumentFactory.getNodeObjListFromXPath(root, "//cust");

			if (customFields != null)
			{
				customFieldStatsJson.append("\"perStatus\":{");
				customFieldStatsJson.append("\"dataProvider\":[");
				for (int h = 0; h < customFields.getLength(); h++)
				{
					Node currentCustomField = customFields.item(h);

					String value = currentCustomField.getAttributes().getNamedItem("value").getNodeValue();

					customFieldStatsJson.append("{");
					customFieldStatsJson.append("\"value\":\"" + value + "\",");
					customFieldStatsJson.append("\"data\":[");
					NodeList children = currentCustomField.getChildNodes();

					for (int i = 0; i < children.getLength(); i++)
					{
						Node currentChild = children.item(i);

						if (currentChild.getNodeName().equalsIgnoreCase("status"))
						{
							customFieldStatsJson.append("{\"" + currentChild.getAttributes().getNamedItem("name").getNodeValue() + "\":" + currentChild.getAttributes().getNamedItem("nb").getNodeValue() + "},");
						}
					}

					if (customFieldStatsJson.charAt(customFieldStatsJson.length() - 1) == ',')
						customFieldStatsJson.deleteCharAt(customFieldStatsJson.length() - 1);

					customFieldStatsJson.append("]");
					customFieldStatsJson.append("},");
				}
				if (customFieldStatsJson.charAt(customFieldStatsJson.length() - 1) == ',')
					customFieldStatsJson.deleteCharAt(customFieldStatsJson.length() - 1);
				customFieldStatsJson.append("]");
				customFieldStatsJson.append("},");

				customFieldStatsJson.append("\"perSeverity\":{");
				customFieldStatsJson.append("\"dataProvider\":[");
				for (int h = 0; h < customFields.getLength(); h++)
				{
					Node currentCustomField = customFields.item(h);

					String value = currentCustomField.getAttributes().getNamedItem("value").getNodeValue();

					customFieldStatsJson.append("{");
					customFieldStatsJson.append("\"value\":\"" + value + "\",");
					customFieldStatsJson.append("\"data\":[");
					NodeList children = currentCustomField.getChildNodes();

					for (int i = 0; i < children.getLength(); i++)
					{
						Node currentChild = children.item(i);

						if (currentChild.getNodeName().equalsIgnoreCase("severity"))
						{
							customFieldStatsJson.append("{\"" + currentChild.getAttributes().getNamedItem("name").getNodeValue() + "\":" + currentChild.getAttributes().getNamedItem("nb").getNodeValue() + "},");
						}
					}

					if (customFieldStatsJson.charAt(customFieldStatsJson.length() - 1) == ',')
						customFieldStatsJson.deleteCharAt(customFieldStatsJson.length() - 1);

					customFieldStatsJson.append("]");
					customFieldStatsJson.append("},");
				}
				if (customFieldStatsJson.charAt(customFieldStatsJson.length() - 1) == ',')
					customFieldStatsJson.deleteCharAt(customFieldStatsJson.length() - 1);
				customFieldStatsJson.append("]");
				customFieldStatsJson.append("},");

				customFieldStatsJson.append("\"perPriority\":{");
				customFieldStatsJson.append("\"dataProvider\":[");
				for (int h = 0; h < customFields.getLength(); h++)
				{
					Node currentCustomField = customFields.item(h);

					String value = currentCustomField.getAttributes().getNamedItem("value").getNodeValue();

					customFieldStatsJson.append("{");
					customFieldStatsJson.append("\"value\":\"" + value + "\",");
					customFieldStatsJson.append("\"data\":[");
					NodeList children = currentCustomField.getChildNodes();

					for (int i = 0; i < children.getLength(); i++)
					{
						Node currentChild = children.item(i);

						if (currentChild.getNodeName().equalsIgnoreCase("priority"))
						{
							customFieldStatsJson.append("{\"" + currentChild.getAttributes().getNamedItem("name").getNodeValue() + "\":" + currentChild.getAttributes().getNamedItem("nb").getNodeValue() + "},");
						}
					}

					if (customFieldStatsJson.charAt(customFieldStatsJson.length() - 1) == ',')
						customFieldStatsJson.deleteCharAt(customFieldStatsJson.length() - 1);

					customFieldStatsJson.append("]");
					customFieldStatsJson.append("},");
				}
				if (customFieldStatsJson.charAt(customFieldStatsJson.length() - 1) == ',')
					customFieldStatsJson.deleteCharAt(customFieldStatsJson.length() - 1);
				customFieldStatsJson.append("]");
				customFieldStatsJson.append("}");
			}
		}

		customFieldStatsJson.append("}");

		return customFieldStatsJson.toString();
	}

	/**
	 * Creates an integrated defect from the XML request body. The defect row is inserted first;
	 * its content version, timetag link, assignees, found-in SUTs, followers, history record,
	 * custom fields, notification thread and trigger call follow in that order. Each failure after
	 * the first insert returns an error carrying the new id, and this method does not undo the
	 * earlier inserts.
	 */
	public static String createDefectInParentFolder(
			HttpSession session,
			HttpServletRequest request,
			String parentFolderId,
			String assignedToIdList,
			String foundInIdList,
			String followerIds
	)
	{
		String result = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 802);

		if (result != null)
		{
			return result;
		}

		Vector assignedToIds = new Vector();
		Vector foundInIds = new Vector();
		Vector followersIds = new Vector();

		// The literal text "null" is treated like an absent list, for assignees as well as for
		// found-in SUTs and followers below.
		if (
				(assignedToIdList != null)
				&&
				!assignedToIdList.equalsIgnoreCase("null")
		)
		{
			Vector currentAssignedToIds = CConversionUtils.delimitedStringToStringVector(assignedToIdList.trim(), ",");

			result = ApiResponses.checkIntegerList("assignedToIds", currentAssignedToIds);
			if (result != null)
			{
				return result;
			}

			assignedToIds = CConversionUtils.vectorStringToVectorInt(currentAssignedToIds);
		}

		if (
				(foundInIdList != null)
				&&
				!foundInIdList.equalsIgnoreCase("null")
		)
		{
			Vector currentFoundInIds = CConversionUtils.delimitedStringToStringVector(foundInIdList.trim(), ",");

			result = ApiResponses.checkIntegerList("foundInIds", currentFoundInIds);
			if (result != null)
			{
				return result;
			}

			foundInIds = CConversionUtils.vectorStringToVectorInt(currentFoundInIds);
		}

		if (
				(followerIds != null)
				&&
				!followerIds.equalsIgnoreCase("null")
		)
		{
			Vector currentFollowerIds = CConversionUtils.delimitedStringToStringVector(followerIds.trim(), ",");

			result = ApiResponses.checkIntegerList("followerIds", currentFollowerIds);

			if (result != null)
			{
				return result;
			}

			followersIds = CConversionUtils.vectorStringToVectorInt(currentFollowerIds);
		}

		// With no assignee given, the bug is assigned to the current session user.
		if (assignedToIds.size() == 0)
		{
			// assign to the current user by default
			assignedToIds.add(Integer.parseInt(session.getAttribute("user_id") + ""));
		}

		// The body is read once and then queried by field index: 1 name, 2 description, 3 status,
		// 4 severity, 5 priority, 6 workaround, 7 code label, 8 and 9 custom choices.
		String xmlInput = ApiResponses.readBody(request);

		String name = ApiResponses.getFieldValue(xmlInput, 1);

		String description = ApiResponses.getTextFieldValue(xmlInput, 2);

		String workaround = ApiResponses.getTextFieldValue(xmlInput, 6);

		String codeLabel = ApiResponses.getFieldValue(xmlInput, 7);

		String choice1 = ApiResponses.getFieldValue(xmlInput, 8);

		String choice2 = ApiResponses.getFieldValue(xmlInput, 9);

		int status = ApiResponses.getIntFieldValue(xmlInput, 3);

		int severity = ApiResponses.getIntFieldValue(xmlInput, 4);

		int priority = ApiResponses.getIntFieldValue(xmlInput, 5);

		String userId = session.getAttribute("user_id") + "";

		// The returned value serves as the new bug's id when positive; zero or a negative value
		// means the insert failed and is reported as the error code.
		int actualChangesNb = ServiceLocator.getAttachmentManager().insertDefectWithAssignees(
				name,
				parentFolderId,
				userId,
				assignedToIds
		);

		if (actualChangesNb <= 0)
		{
			return ApiResponses.errorWithCode(actualChangesNb, "Couldn't insert the bug");
		}
		else
		{
			// A missing custom choice field is stored as "999"; a present one is looked up in the
			// AppContext choice maps.
			int versionId = ServiceLocator.getAttachmentManager().insertDefectContent(
					actualChangesNb + "",
					description,
					priority + "",
					severity + "",
					status + "",
					workaround,
					DescriptionFormatter.parseCodeLabel(codeLabel) + "",
					(choice1 != null) ? AppContext.customChoice1Ids.get(choice1) + "" : "999",
							(choice2 != null) ? AppContext.customChoice2Ids.get(choice2) + "" : "999",
									"NULL",
									"",
									"0",
									"1",
									"",
									"",
									"1"
			);

			if (versionId <= 0)
			{
				return ApiResponses.errorWithCode(actualChangesNb, "Couldn't create the bug content");
			}

			if (ServiceLocator.getAttachmentManager().linkDefect(versionId + "", "10") <= 0)
			{
				return ApiResponses.errorWithCode(actualChangesNb, "Couldn't associate timetag");
			}

			// Success requires the number of assignees actually stored to equal the number
			// requested; the same rule holds for SUTs and followers below.
			if (ServiceLocator.getAttachmentManager().replaceDefectAssignees(assignedToIds, actualChangesNb + "") != assignedToIds.size())
			{
				return ApiResponses.errorWithCode(actualChangesNb, "Couldn't assign to all users");
			}

			if (ServiceLocator.getAttachmentManager().linkDefectToSuts((short) 1, actualChangesNb + "", foundInIds) != foundInIds.size())
			{
				return ApiResponses.errorWithCode(actualChangesNb, "Couldn't link to all SUTs");
			}

			if (ServiceLocator.getAttachmentManager().insertCcEmailsToDefect(followersIds, actualChangesNb + "") != followersIds.size())
			{
				return ApiResponses.errorWithCode(actualChangesNb, "Couldn't affect to all followers");
			}

			// History
			Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

			// The history record describes the new bug by combining the item description for type
			// 10 and the bug id with the bug name.
			ServiceLocator.getAttachmentManager().insertChange(
					"10",
					actualChangesNb + "",
					CCalendarUtils.calendarToString(currentTimetag),
					session.getAttribute("user_id") + "",
					"1", // Created defect
					ExportScope.describeItem(
							(short) 10,
							actualChangesNb
					) + " " + name
			);

			// New custom fields
			result = ConnectionRecovery.insertCustomFieldsFromXml(
					xmlInput,
					versionId + "",
					false
			);

			if (result != null)
			{
				return result;
			}

			if (AppContext.applicationPropsAlt.isEmailNotificationBugCreationEnabled())
			{
				String bugName = ServiceLocator.getSelectEngine().getBugFullName(actualChangesNb + "");
				// The notification runs on its own thread, so the response does not wait for the
				// mail.
				new EmailBodyThread(CCalendarUtils.calendarToString(currentTimetag), bugName).start();
			}

			// A configured trigger is told about the new bug; a result other than 1 is only traced
			// and does not change the response.
			if (AppContext.trigger != null)
			{
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "starting trigger " + AppContext.baseName + " - onBugCreated()...");

				Hashtable internalProperties = new Hashtable();
				Hashtable mainIdStringProperties = new Hashtable();
				Hashtable mainIdTimetagDatetimeGmt0Properties = new Hashtable();
				Hashtable otherIntegerProperties = new Hashtable();
				Hashtable otherStringProperties = new Hashtable();

				int resultCode = AppContext.trigger.onBugCreated(
						actualChangesNb,
						name,
						description,
						workaround,
						DescriptionFormatter.parseCodeLabel(codeLabel),
						(choice1 != null) ? ((Integer) AppContext.customChoice1Ids.get(choice1)).intValue() : 999,
						(choice2 != null) ? ((Integer) AppContext.customChoice2Ids.get(choice2)).intValue() : 999,
						(short) status,
						(short) severity,
						(short) priority,
						Integer.parseInt(userId),
						assignedToIds,
						foundInIds,
						internalProperties,
						mainIdStringProperties,
						mainIdTimetagDatetimeGmt0Properties,
						otherIntegerProperties,
						otherStringProperties
				).getResult();

				if (resultCode != 1)
				{
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", "trigger.onBugCreated() returned a failure!");
				}
			}

			// The success JSON echoes the new id, the parent folder, the escaped name and the
			// numeric status, severity and priority as strings.
			return "{\"result\":\"success\",\"id\":" + actualChangesNb + ",\"parentFolderId\":" + parentFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(name) + "\",\"status\":\"" + status + "\",\"severity\":\"" + severity + "\",\"priority\":\"" + priority + "\"}";
		}
	}

	/**
	 * Creates a generic defect holding only a name (body field 0) under the parent folder, then
	 * starts the creation notification when it is enabled.
	 */
	public static String createGenericDefect(
			HttpSession session,
			HttpServletRequest request,
			String parentFolderId
	)
	{
		String result = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 802);

		if (result != null)
		{
			return result;
		}

		String name = ApiResponses.getFieldValue(ApiResponses.readBody(request), 0);

		int newId = ServiceLocator.getAttachmentManager().insertDefect(
				name,
				"" + parentFolderId
		);

		if (newId <= 0)
		{
			return ApiResponses.errorWithCode(newId, "Couldn't create the generic bug");
		}

		Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

		if (AppContext.applicationPropsAlt.isEmailNotificationBugCreationEnabled())
		{
			String bugName = ServiceLocator.getSelectEngine().getBugFullName(newId + "");
			new EmailBodyThread(CCalendarUtils.calendarToString(currentTimetag), bugName).start();
		}

		return "{\"result\":\"success\",\"id\":" + newId + ",\"parentFolderId\":" + parentFolderId + "}";
	}

	/**
	 * Creates an issue on an external connector (index 0 when blank) from the body and, when the
	 * matching ids are supplied, links it to test executions by instance, to executions by agent,
	 * and to an exploratory session, then records a history entry. Each link group is validated
	 * only when all of its parameters are present, and both test groups may run for one call.
	 */
	public static String createExternalBug(
			HttpSession session,
			HttpServletRequest request,
			String connectorIndex,
			String name,
			String sessionId,
			String testId,
			String instanceId,
			String agentId,
			String instanceIndex,
			String exploratorySessionId
	)
	{
		short cIndex = 0;

		if (
				(connectorIndex == null)
				||
				(connectorIndex.trim().length() <= 0)
		)
		{
			// no connector index provided: connector 0 is used
		}
		else
		{
			String result = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);

			if (result != null)
			{
				return result;
			}

			cIndex = Short.parseShort(connectorIndex);
		}

		String result = ApiResponses.checkRight(session, 802);

		if (result != null)
		{
			return result;
		}

		String xmlInput = ApiResponses.readBody(request);

		AbstractIssueReport iI = null;

		if (session != null)
		{
			iI = (AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + cIndex);
		}

		// The session engine for the index is preferred; otherwise the global engine creates the
		// issue.
		CExternalIssueDescriptor iD = (iI != null)
				? iI.getExternalIssue(name, xmlInput)
						: ServiceLocator.getIssueReport(cIndex).getExternalIssue(name, xmlInput);

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "created external bug: " + iD);

		// Creation counts as successful only with a descriptor whose id is positive.
		if (
				(iD != null)
				&&
				(iD.id > 0)
		)
		{
			// The instance link runs only when session, test and instance ids are all non-empty.
			if (
					(sessionId != null)
					&&
					(sessionId.length() > 0)
					&&
					(testId != null)
					&&
					(testId.length() > 0)
					&&
					(instanceId != null)
					&&
					(instanceId.length() > 0)
			)
			{
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "linking newly external bug to test " + testId + " (run-session)...");

				result = ApiResponses.checkIdParameter("sessionId", sessionId);

				if (result != null)
				{
					return result;
				}

				result = ApiResponses.checkIdParameter("testId", testId);

				if (result != null)
				{
					return result;
				}

				result = ApiResponses.checkIdParameter("instanceId", instanceId);

				if (result != null)
				{
					return result;
				}

				Vector testCaseList = new Vector();
				testCaseList.add(Integer.parseInt(testId));

				Document n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestExecutionsByInstance(
						sessionId,
						testCaseList,
						instanceId
				));

				Vector testExecutionIds = new Vector();

				// Every object id in the execution list becomes a link target; the link succeeds
				// only when the number of links made equals the number of executions found.
				NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath(n, "list/object/@id");

				for (int j = 0; j < nl.getLength(); j++)
				{
					testExecutionIds.add(Integer.parseInt(nl.item(j).getNodeValue()));
				}

				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "test execution id: " + testExecutionIds);

				int actual_insertion = ServiceLocator.getAttachmentManager().linkTestExecutionsToDefect(
						cIndex,
						testExecutionIds,
						iD.id + ""
				);

				if (actual_insertion != testExecutionIds.size())
				{
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt dfct]  ", "couldn't associate the bug to the test execution!");

					return ApiResponses.error("Couldn't link issue to the test execution!");
				}
			}

			// The agent link needs session, test, agent and instance index; it selects executions
			// by agent rather than by instance.
			if (
					(sessionId != null)
					&&
					(sessionId.length() > 0)
					&&
					(testId != null)
					&&
					(testId.length() > 0)
					&&
					(agentId != null)
					&&
					(agentId.length() > 0)
					&&
					(instanceIndex != null)
					&&
					(instanceIndex.length() > 0)
			)
			{
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "linking newly external bug to test " + testId + " (session's results)...");

				result = ApiResponses.checkIdParameter("sessionId", sessionId);

				if (result != null)
				{
					return result;
				}

				result = ApiResponses.checkIdParameter("testId", testId);

				if (result != null)
				{
					return result;
				}

				result = ApiResponses.checkIdParameter("agentId", agentId);

				if (result != null)
				{
					return result;
				}

				result = ApiResponses.checkIdParameter("instanceIndex", instanceIndex);

				if (result != null)
				{
					return result;
				}

				Vector testCaseList = new Vector();
				testCaseList.add(Integer.parseInt(testId));

				Document n = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestExecutionsByAgent(
						sessionId,
						testCaseList,
						agentId,
						instanceIndex
				));

				Vector testExecutionIds = new Vector();

				NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath(n, "list/object/@id");

				for (int j = 0; j < nl.getLength(); j++)
				{
					testExecutionIds.add(Integer.parseInt(nl.item(j).getNodeValue()));
				}

				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "test execution id: " + testExecutionIds);

				int actual_insertion = ServiceLocator.getAttachmentManager().linkTestExecutionsToDefect(
						cIndex,
						testExecutionIds,
						iD.id + ""
				);

				if (actual_insertion != testExecutionIds.size())
				{
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt dfct]  ", "couldn't associate the bug to the test execution!");

					return ApiResponses.error("Couldn't link issue to the test execution!");
				}
			}

			// An exploratory session id alone is enough to link the issue to that session.
			if (
					(exploratorySessionId != null)
					&&
					(exploratorySessionId.length() > 0)
			)
			{
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt dfct]  ", "linking newly external bug to exploratory session " + exploratorySessionId + "...");

				result = ApiResponses.checkIdParameter("exploratorySessionId", exploratorySessionId);

				if (result != null)
				{
					return result;
				}

				Vector exploratorySessions = new Vector();
				exploratorySessions.add(Integer.parseInt(exploratorySessionId));

				int actual_insertion = ServiceLocator.getAttachmentManager().linkDefectToExploratorySessions(
						(int) cIndex,
						iD.id + "",
						exploratorySessions,
						false
				);

				if (actual_insertion != exploratorySessions.size())
				{
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt dfct]  ", "couldn't associate the bug to the exploratorySession!");

					return ApiResponses.error("Couldn't link issue to the test execution!");
				}
			}

			// historical data

			Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

			// A negative count from the history insert turns the call into an error, though the
			// external issue already exists by then.
			int actual_insertion = ServiceLocator.getAttachmentManager().insertChange(
					"10",
					iD.id + "",
					CCalendarUtils.calendarToString(currentTimetag),
					session.getAttribute("user_id") + "",
					"1", // Created defect
					iD.name + " (external issue)"
			);

			if (actual_insertion < 0)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt dfct]  ", "couldn't insert the change!");

				return ApiResponses.error("couldn't insert the change!");
			}

			return "{\"result\":\"success\",\"id\":" + iD.id + ",\"key\":\"" + iD.key + "\",\"name\":\"" + iD.name + "\",\"status\":\"" + iD.status + "\",\"severity\":\"" + iD.severity + "\",\"priority\":\"" + iD.priority + "\"}";
		}
		else
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt dfct]  ", "couldn't create the bug!");

			return ApiResponses.error("Couldn't create issue");
		}
	}

	/**
	 * Updates an integrated defect from the XML body. It loads the current bug through the
	 * integrated connector, parses old and new names, values and typed custom fields, applies
	 * name, closing date and external id changes directly, writes a new version with change
	 * records when anything differs, then sends notification mail and calls the trigger.
	 */
	public static String updateDefect(
			HttpSession session,
			HttpServletRequest request
	)
	{
		String result = ApiResponses.checkRight(session, 804);

		if (result != null)
		{
			return result;
		}

		CLocalization localization = (CLocalization) session.getAttribute("localization");

		// A negative integrated connector index means there is nowhere to read the current bug
		// from, so the update stops here.
		if (AppContext.integratedConnectorIndex < 0)
		{
			result = ApiResponses.error("Couldn't find an integrated connector");

			return result;
		}

		int actualChangesNb = -1;
		String actualChangesNbInString = "";
		String currentTimetagInDateFormat = "";

		String xmlInput = ApiResponses.readBody(request);

		// Field 0 of the body carries the defect id; a negative value stops the update.
		int defectId = ApiResponses.getIntFieldValue(xmlInput, 0);
		if (defectId < 0)
		{
			result = ApiResponses.error("Couldn't retrieve defect id");

			return result;
		}

		// The current state is read through the integrated connector as JSON with frozen mode "0";
		// every "old" value below is parsed from this text.
		String oldContent = getBugFromConnector(
				session,
				"" + AppContext.integratedConnectorIndex,
				defectId + "",
				"0"
		);

		// Each parse returns null on malformed input, and a null from any of the old or new parses
		// stops the update with a format error.
		Hashtable oldNames = ApiResponses.parseNamesAndValues(oldContent);
		if (oldNames == null)
		{
			result = ApiResponses.error("Wrong format in old names and values");

			return result;
		}

		Hashtable oldCustomFields = ApiResponses.getCustomFields(oldContent);
		if (oldCustomFields == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields names and values");

			return result;
		}

		Hashtable oldCustomFieldsIntegers = ApiResponses.getCustomFieldsOfType(oldContent, "integer");
		if (oldCustomFieldsIntegers == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields integer names and values");

			return result;
		}

		Hashtable oldCustomFieldsStrings = ApiResponses.getCustomFieldsOfType(oldContent, "string");
		if (oldCustomFieldsStrings == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields string names and values");

			return result;
		}

		Hashtable oldCustomFieldsBooleans = ApiResponses.getCustomFieldsOfType(oldContent, "boolean");
		if (oldCustomFieldsBooleans == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields boolean names and values");

			return result;
		}

		Hashtable oldCustomFieldsHtmls = ApiResponses.getCustomFieldsOfType(oldContent, "html");
		if (oldCustomFieldsHtmls == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields html names and values");

			return result;
		}

		Hashtable oldCustomFieldsStringChoices = ApiResponses.getCustomFieldsOfType(oldContent, "string_choice");
		if (oldCustomFieldsStringChoices == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields string_choice names and values");

			return result;
		}

		Hashtable oldCustomFieldsDates = ApiResponses.getCustomFieldsOfType(oldContent, "date");
		if (oldCustomFieldsDates == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields date names and values");

			return result;
		}

		Hashtable oldCustomFieldsUsers = ApiResponses.getCustomFieldsOfType(oldContent, "user");
		if (oldCustomFieldsUsers == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields user names and values");

			return result;
		}

		Hashtable oldCustomFieldsUserGroups = ApiResponses.getCustomFieldsOfType(oldContent, "usergroup");
		if (oldCustomFieldsUserGroups == null)
		{
			result = ApiResponses.error("Wrong format in old custom fields usergroup names and values");

			return result;
		}

		Hashtable newNames = ApiResponses.parseNamesAndValues(xmlInput);
		if (newNames == null)
		{
			result = ApiResponses.error("Wrong format in new names and values");

			return result;
		}

		Hashtable newCustomFields = ApiResponses.getCustomFields(xmlInput);
		if (newCustomFields == null)
		{
			result = ApiResponses.error("At least one of the custom fields has a type and a value which are incompatible");

			return result;
		}

		Hashtable newCustomFieldsIntegers = ApiResponses.getCustomFieldsOfType(xmlInput, "integer");
		if (newCustomFieldsIntegers == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields integer names and values");

			return result;
		}

		Hashtable newCustomFieldsStrings = ApiResponses.getCustomFieldsOfType(xmlInput, "string");
		if (newCustomFieldsStrings == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields string names and values");

			return result;
		}

		Hashtable newCustomFieldsBooleans = ApiResponses.getCustomFieldsOfType(xmlInput, "boolean");
		if (newCustomFieldsBooleans == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields boolean names and values");

			return result;
		}

		Hashtable newCustomFieldsHtmls = ApiResponses.getCustomFieldsOfType(xmlInput, "html");
		if (newCustomFieldsHtmls == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields html names and values");

			return result;
		}

		Hashtable newCustomFieldsStringChoices = ApiResponses.getCustomFieldsOfType(xmlInput, "string_choice");
		if (newCustomFieldsStringChoices == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields string_choice names and values");

			return result;
		}

		Hashtable newCustomFieldsDates = ApiResponses.getCustomFieldsOfType(xmlInput, "date");
		if (newCustomFieldsDates == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields date names and values");

			return result;
		}

		Hashtable newCustomFieldsUsers = ApiResponses.getCustomFieldsOfType(xmlInput, "user");
		if (newCustomFieldsUsers == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields user names and values");

			return result;
		}

		Hashtable newCustomFieldsUserGroups = ApiResponses.getCustomFieldsOfType(xmlInput, "usergroup");
		if (newCustomFieldsUserGroups == null)
		{
			result = ApiResponses.error("Wrong format in new custom fields usergroup names and values");

			return result;
		}

		// Status is field 3 in both the stored and the submitted content.
		short oldStatus = Short.parseShort(ApiResponses.getIntFieldValue(oldContent, 3) + "");
		short newStatus = Short.parseShort(ApiResponses.getIntFieldValue(xmlInput, 3) + "");

		Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

		boolean sendNotificationEmail = false;

		// Name
		if (!ApiResponses.getFieldValue(oldContent, 1).equals(ApiResponses.getFieldValue(xmlInput, 1)))
		{
			sendNotificationEmail = true;

			actualChangesNb = ServiceLocator.getThreadUtils().updateDefectName(
					defectId + "",
					ApiResponses.getFieldValue(xmlInput, 1)
			);

			if (actualChangesNb < 0)
			{
				result = ApiResponses.errorWithCode(actualChangesNb, "Couldn't rename the defect");

				return result;
			}
		}

		// Closing date update
		if ((newStatus != oldStatus) && (newStatus == 50))
		{
			sendNotificationEmail = true;

			actualChangesNb = ServiceLocator.getThreadUtils().updateDefectClosingDate(
					defectId + "",
					CCalendarUtils.calendarToString(currentTimetag)
			);

			if (actualChangesNb <= 0)
			{
				result = ApiResponses.errorWithCode(actualChangesNb, "Couldn't update closing date");

				return result;
			}
		}

		// With external id edition enabled the notification flag is set even when field 18 is
		// unchanged; the id itself is rewritten only when it differs.
		if (AppContext.applicationPropsAlt.isDefectExternalIdEditionEnabled())
		{
			sendNotificationEmail = true;

			if (!ApiResponses.getFieldValue(oldContent, 18).equals(ApiResponses.getFieldValue(xmlInput, 18)))
			{
				// Modify the external issue id
				actualChangesNb = ServiceLocator.getThreadUtils().updateDefectExternalId(
						defectId + "",
						ApiResponses.getFieldValue(xmlInput, 18)
				);

				if (actualChangesNb < 0)
				{
					result = ApiResponses.errorWithCode(actualChangesNb, "Couldn't update external id of the defect");

					return result;
				}
			}
		}

		// Get the past status
		String oldStatusString = DescriptionFormatter.getStatusName(Short.parseShort(ApiResponses.getIntFieldValue(oldContent, 3) + ""));

		// The closing date is taken from field 12 and then forced to "0" for statuses 10 and 20.
		String closedDateString = "" + ApiResponses.getIntFieldValue(xmlInput, 12);

		short currentStatus = Short.parseShort(ApiResponses.getIntFieldValue(xmlInput, 3) + "");
		switch (currentStatus)
		{
		case 10:
		case 20:
			closedDateString = "0";
			break;
		default:
			break;
		}

		String statusString = ApiResponses.getIntFieldValue(xmlInput, 3) + "";

		String reportStatusDetailsString = DescriptionFormatter.getStatusName(Short.parseShort(statusString));

		// When the status name changes and the new status is 40, the closing date is also reset to
		// "0".
		if (!reportStatusDetailsString.equals(oldStatusString))
		{
			if (Integer.parseInt(statusString) == 40)
			{
				closedDateString = "0";
			}
		}

		// A new version is written when the names and values or any of the eight typed
		// custom-field groups differ between the old and the new content.
		if (
				!ApiResponses.sameNamesAndValues(oldNames, newNames)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsIntegers, newCustomFieldsIntegers)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsStrings, newCustomFieldsStrings)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsBooleans, newCustomFieldsBooleans)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsHtmls, newCustomFieldsHtmls)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsStringChoices, newCustomFieldsStringChoices)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsDates, newCustomFieldsDates)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsUsers, newCustomFieldsUsers)
				||
				!ApiResponses.equalCustomFields(oldCustomFieldsUserGroups, newCustomFieldsUserGroups)
		)
		{
			sendNotificationEmail = true;

			// The next version number is the latest one plus one, e.g. "4" gives "5"; a
			// non-numeric latest version leaves 1, giving "2".
			int latet_release_id = 1;

			try
			{
				latet_release_id = Integer.parseInt(ServiceLocator.getSelectEngine().getLatestBugVersion(defectId + ""));
			}
			catch (NumberFormatException nfe) {}

			// A blank SUT field (field 10) is passed as null rather than as empty text.
			String dataSutId = ApiResponses.getFieldValue(xmlInput, 10);
			if (
					(dataSutId == null)
					||
					(dataSutId.trim().length() == 0)
			)
			{
				dataSutId = null;
			}

			// The new content row copies the submitted fields by index; missing custom choices
			// become "999" as in creation.
			int versionId = ServiceLocator.getAttachmentManager().insertDefectContent(
					defectId + "",
					ApiResponses.getTextFieldValue(xmlInput, 2),
					ApiResponses.getIntFieldValue(xmlInput, 5) + "",
					ApiResponses.getIntFieldValue(xmlInput, 4) + "",
					statusString,
					ApiResponses.getTextFieldValue(xmlInput, 6),
					DescriptionFormatter.parseCodeLabel(ApiResponses.getFieldValue(xmlInput, 7)) + "",
					(ApiResponses.getFieldValue(xmlInput, 8) != null) ? AppContext.customChoice1Ids.get(ApiResponses.getFieldValue(xmlInput, 8)) + "" : "999",
					(ApiResponses.getFieldValue(xmlInput, 9) != null) ? AppContext.customChoice2Ids.get(ApiResponses.getFieldValue(xmlInput, 9)) + "" : "999",
					dataSutId,
					(ApiResponses.getFieldValue(xmlInput, 11) != null) ? ApiResponses.getFieldValue(xmlInput, 11) : "",
					closedDateString,
					DescriptionFormatter.parseFlagLabel(ApiResponses.getFieldValue(xmlInput, 13)) + "",
					ApiResponses.getTextFieldValue(xmlInput, 14),
					ApiResponses.getFieldValue(xmlInput, 15) != null ? ApiResponses.getFieldValue(xmlInput, 15) : "",
					(latet_release_id + 1) + ""
			);

			if (versionId < 0)
			{
				result = ApiResponses.errorWithCode(actualChangesNb, "Couldn't add a new version on the defect");

				return result;
			}

			// The timetag of the defect is moved to the new version; zero or a negative result
			// stops the update.
			if (ServiceLocator.getAttachmentManager().moveDefectTimetag(defectId + "", versionId + "") <= 0)
			{
				result = ApiResponses.errorWithCode(actualChangesNb, "Couldn't associate LATEST");

				return result;
			}

			// Insert the new custom fields
			result = ConnectionRecovery.insertCustomFieldsFromXml(
					xmlInput,
					versionId + "",
					false
			);
			if (result != null)
			{
				return result;
			}

			// Insert the list of changes on the defect
			int fieldChangesNb = ConnectionRecovery.recordFieldChanges(
					oldNames,
					newNames,
					CCalendarUtils.getTimezonedInstance(),
					"10",
					defectId + "",
					session.getAttribute("user_id") + "",
					(CLocalization) session.getAttribute("localization")
			);

			if (fieldChangesNb < 0)
			{
				result = ApiResponses.errorWithCode(fieldChangesNb, "Couldn't insert changes on the defect");

				return result;
			}

			// Custom field key changes are recorded separately from the plain field changes.
			int keyChangesNb = ConnectionRecovery.recordKeyChanges(
					oldCustomFields,
					newCustomFields,
					CCalendarUtils.getTimezonedInstance(),
					"10",
					defectId + "",
					session.getAttribute("user_id") + ""
			);

			if (keyChangesNb < 0)
			{
				result = ApiResponses.errorWithCode(keyChangesNb, "Couldn't insert changes on the defect");

				return result;
			}
		}

		if (sendNotificationEmail)
		{
			// Status, priority (field 5) and severity (field 4) changes are detected separately so
			// each can follow its own notification setting.
			boolean sendStatusChangeEmail = !reportStatusDetailsString.equals(oldStatusString);

			boolean sendPriorityChangeEmail = !(ApiResponses.getIntFieldValue(oldContent, 5) + "").equals(ApiResponses.getIntFieldValue(xmlInput, 5) + "");

			boolean sendSeverityChangeEmail = !(ApiResponses.getIntFieldValue(oldContent, 4) + "").equals(ApiResponses.getIntFieldValue(xmlInput, 4) + "");

			// The "other info" test compares copies of the name tables with the status, severity
			// and priority entries removed, together with five custom-field groups; date, user and
			// usergroup fields are not part of it.
			Hashtable oldCustomFields2 = new Hashtable(oldNames);
			Hashtable newCustomFields2 = new Hashtable(newNames);
			oldCustomFields2.remove(ApiResponses.getFieldAttribute(oldContent, 3, "name"));
			oldCustomFields2.remove(ApiResponses.getFieldAttribute(oldContent, 4, "name"));
			oldCustomFields2.remove(ApiResponses.getFieldAttribute(oldContent, 5, "name"));
			newCustomFields2.remove(ApiResponses.getFieldAttribute(xmlInput, 3, "name"));
			newCustomFields2.remove(ApiResponses.getFieldAttribute(xmlInput, 4, "name"));
			newCustomFields2.remove(ApiResponses.getFieldAttribute(xmlInput, 5, "name"));

			boolean sendOtherinfoChangeEmail = !(
					ApiResponses.sameNamesAndValues(oldCustomFields2, newCustomFields2)
					&&
					ApiResponses.equalCustomFields(oldCustomFieldsIntegers, newCustomFieldsIntegers)
					&&
					ApiResponses.equalCustomFields(oldCustomFieldsStrings, newCustomFieldsStrings)
					&&
					ApiResponses.equalCustomFields(oldCustomFieldsBooleans, newCustomFieldsBooleans)
					&&
					ApiResponses.equalCustomFields(oldCustomFieldsHtmls, newCustomFieldsHtmls)
					&&
					ApiResponses.equalCustomFields(oldCustomFieldsStringChoices, newCustomFieldsStringChoices)
			);

			// send email
			if (
					(sendStatusChangeEmail && AppContext.applicationPropsAlt.isEmailNotificationBugStatusChangeEnabled())
					||
					(sendPriorityChangeEmail && AppContext.applicationPropsAlt.isEmailNotificationBugPriorityChangeEnabled())
					||
					(sendSeverityChangeEmail && AppContext.applicationPropsAlt.isEmailNotificationBugSeverityChangeEnabled())
					||
					(sendOtherinfoChangeEmail && AppContext.applicationPropsAlt.isEmailNotificationBugOtherInfoChangeEnabled())
			)
			{
				Vector changes = ConnectionRecovery.buildChangeDescriptions(
						oldNames,
						newNames,
						"10",
						localization
				);

				String bugName = ServiceLocator.getSelectEngine().getBugFullName(defectId + "");

				// The session user id is passed as the lookup key for the sender's e-mail address.
				String userFullName = session.getAttribute("user_id") + "";

				String adminEmailAddress = ServiceLocator.getSelectEngine().getUserEmail(userFullName);

				new BugUpdateRequest(CCalendarUtils.calendarToString(currentTimetag), changes, bugName, adminEmailAddress).start();
			}
		}

		// The trigger receives the property changes built from the old and new tables; a result
		// other than 1 is only traced.
		if (AppContext.trigger != null)
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt case]  ", "starting trigger " + AppContext.baseName + " - onBugUpdated()...");

			Vector changes = ConnectionRecovery.buildPropertyChanges(oldNames, newNames);

			int resultCode = AppContext.trigger.onBugUpdated(
					defectId,
					changes
			).getResult();

			if (resultCode != 1)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", "trigger.onBugUpdated() returned a failure!");
			}
		}

		return ApiResponses.statusWithDetails(1, "", actualChangesNbInString, currentTimetagInDateFormat);
	}

	/**
	 * Replaces the assignees of one bug with the given user ids, records a history entry listing
	 * them, and optionally mails the new assignee names. Validation order: user list, bug id,
	 * right 810.
	 */
	public static String assignBugsToUsers(
			HttpSession session,
			String bugId,
			String userId
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		Vector userList = CConversionUtils.delimitedStringToStringVector(userId, ",");

		String result = ApiResponses.checkIntegerList("userId", userList, true);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 810);
		if (result != null)
		{
			return result;
		}

		Vector userIds = CConversionUtils.vectorStringToVectorInt(userList);

		int actual_insertion = ServiceLocator.getAttachmentManager().replaceDefectAssignees(
				userIds,
				bugId
		);

		// Insert the change
		Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();
		// The history info is a prefixed id list of type 12 built from the same user ids.
		ServiceLocator.getAttachmentManager().insertChange(
				"10",
				bugId + "",
				CCalendarUtils.calendarToString(currentTimetag),
				session.getAttribute("user_id") + "",
				"82", // Modified assigned to user list
				new PrefixedIdList(
						(short) 12,
						CConversionUtils.vectorStringToVectorInt(userList)
				).format()
		);

		if (AppContext.applicationPropsAlt.isEmailNotificationBugAssigneeChangeEnabled())
		{
			Vector changes = ServiceLocator.getSelectEngine().getUserNames(userList);

			Vector changesFormatted = new Vector();

			// formats the changes
			changesFormatted.add(
					"<b>" +
							localization.getTerm("label.Assigned_to") +
							"</b>: " +
							changes
			);

			String bugName = ServiceLocator.getSelectEngine().getBugFullName(bugId);

			String userFullName = session.getAttribute("user_id") + "";

			String adminEmailAddress = ServiceLocator.getSelectEngine().getUserEmail(userFullName);

			new BugUpdateRequest(CCalendarUtils.calendarToString(currentTimetag), changesFormatted, bugName, adminEmailAddress).start();
		}

		return ApiResponses.result(actual_insertion);
	}

	/**
	 * Removes one user from each listed bug; a negative result on any bug marks failure, but the
	 * remaining bugs are still processed before the generic error is returned.
	 */
	public static String unassignBugsFromUser(
			HttpSession session,
			String bugId,
			String userId
	)
	{
		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugId, ",");

		String result = ApiResponses.checkIntegerList("bugId", bugIdList, true);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("userId", userId);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 810);
		if (result != null)
		{
			return result;
		}

		Vector userIdList = new Vector();
		userIdList.add(Integer.parseInt(userId));

		int actual_insertion = 0;

		Iterator i = bugIdList.iterator();
		while (i.hasNext())
		{
			String currentbugId = (String) i.next();

			if (ServiceLocator.getAttachmentManager().unassignUsers(
					userIdList,
					currentbugId
			) < 0)
			{
				actual_insertion = -1;
			}
		}

		if (actual_insertion != 0)
		{
			return ApiResponses.genericErrorResponse();
		}

		return ApiResponses.successResponse();
	}

	/**
	 * Links a bug to found-in SUTs (link type 1); the number of links made must equal the number
	 * of SUT ids, otherwise an error with that count is returned before any history is written.
	 */
	public static String assignFoundInSut(
			HttpSession session,
			String bugId,
			String sutId
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		Vector sutList = CConversionUtils.delimitedStringToStringVector(sutId, ",");

		String result = ApiResponses.checkIntegerList("sutId", sutList, true);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 804);
		if (result != null)
		{
			return result;
		}

		Vector sutIds = CConversionUtils.vectorStringToVectorInt(sutList);
		int actual_insertion = ServiceLocator.getAttachmentManager().linkDefectToSuts(
				(short) 1,
				bugId,
				sutIds
		);

		if (actual_insertion != sutIds.size())
		{
			return ApiResponses.errorWithCode(actual_insertion, "Couldn't assign found in SUT to bug!");
		}

		// Insert the change
		Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();
		// The history info is a prefixed id list of type 11 built from the SUT ids.
		ServiceLocator.getAttachmentManager().insertChange(
				"10",
				bugId + "",
				CCalendarUtils.calendarToString(currentTimetag),
				session.getAttribute("user_id") + "",
				"74", // Modified found in SUT list
				new PrefixedIdList(
						(short) 11,
						sutIds
				).format()
		);

		if (AppContext.applicationPropsAlt.isEmailNotificationBugFoundInChangeEnabled())
		{
			Vector changes = ServiceLocator.getSelectEngine().getSutNames(sutList);

			Vector changesFormatted = new Vector();

			// formats the changes
			changesFormatted.add(
					"<b>" +
							localization.getTerm("label.Found_in") +
							"</b>: " +
							changes
			);

			String bugName = ServiceLocator.getSelectEngine().getBugFullName(bugId);

			String userFullName = session.getAttribute("user_id") + "";

			String adminEmailAddress = ServiceLocator.getSelectEngine().getUserEmail(userFullName);

			new BugUpdateRequest(CCalendarUtils.calendarToString(currentTimetag), changesFormatted, bugName, adminEmailAddress).start();
		}

		return ApiResponses.result(actual_insertion);
	}

	/**
	 * Same as the found-in assignment but with link type 2 and its own history code and
	 * notification setting.
	 */
	public static String assignFixedInSut(
			HttpSession session,
			String bugId,
			String sutId
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		Vector sutList = CConversionUtils.delimitedStringToStringVector(sutId, ",");

		String result = ApiResponses.checkIntegerList("sutId", sutList, true);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 804);
		if (result != null)
		{
			return result;
		}

		Vector sutIds = CConversionUtils.vectorStringToVectorInt(sutList);
		int actual_insertion = ServiceLocator.getAttachmentManager().linkDefectToSuts(
				(short) 2,
				bugId,
				sutIds
		);

		if (actual_insertion != sutIds.size())
		{
			return ApiResponses.errorWithCode(actual_insertion, "Couldn't assign fixed in SUT to bug!");
		}

		// Insert the change
		Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange(
				"10",
				bugId + "",
				CCalendarUtils.calendarToString(currentTimetag),
				session.getAttribute("user_id") + "",
				"75", // Modified fixed in SUT list
				new PrefixedIdList(
						(short) 11,
						sutIds
				).format()
		);

		if (AppContext.applicationPropsAlt.isEmailNotificationBugFixedInChangeEnabled())
		{
			Vector changes = ServiceLocator.getSelectEngine().getSutNames(sutList);

			Vector changesFormatted = new Vector();

			// formats the changes
			changesFormatted.add(
					"<b>" +
							localization.getTerm("label.Fixed_in") +
							"</b>: " +
							changes
			);

			String bugName = ServiceLocator.getSelectEngine().getBugFullName(bugId);

			String userFullName = session.getAttribute("user_id") + "";

			String adminEmailAddress = ServiceLocator.getSelectEngine().getUserEmail(userFullName);

			new BugUpdateRequest(CCalendarUtils.calendarToString(currentTimetag), changesFormatted, bugName, adminEmailAddress).start();
		}

		return ApiResponses.result(actual_insertion);
	}

	/**
	 * Adds the given users as followers of each listed bug and sends a notification per bug when
	 * enabled. changesDetected is set when an insert returns a negative count, and then leads to
	 * the generic error after all bugs are handled.
	 */
	public static String addFollowers(
			HttpSession session,
			String bugIds,
			String userId
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugIds, ",");

		String result = ApiResponses.checkIntegerList("bugIds", bugIdList, true);
		if (result != null)
		{
			return result;
		}

		Vector userList = CConversionUtils.delimitedStringToStringVector(userId, ",");

		result = ApiResponses.checkIntegerList("userId", userList, true);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 821);
		if (result != null)
		{
			return result;
		}

		Vector userIds = CConversionUtils.vectorStringToVectorInt(userList);

		boolean changesDetected = false;

		Iterator i = bugIdList.iterator();
		while (i.hasNext())
		{
			String currentbugId = (String) i.next();

			if (ServiceLocator.getAttachmentManager().insertCcEmailsToDefect(userIds, currentbugId) < 0)
			{
				changesDetected = true;
			}

			Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

			if (AppContext.applicationPropsAlt.isEmailNotificationBugFollowersChangeEnabled())
			{
				Vector changes = ServiceLocator.getSelectEngine().getUserNames(userList);

				Vector changesFormatted = new Vector();

				// formats the changes
				changesFormatted.add(
						"<b>" +
								localization.getTerm("label.CCEmails") +
								"</b>: " +
								changes
				);

				String bugName = ServiceLocator.getSelectEngine().getBugFullName(currentbugId);

				String userFullName = session.getAttribute("user_id") + "";

				String adminEmailAddress = ServiceLocator.getSelectEngine().getUserEmail(userFullName);

				new BugUpdateRequest(CCalendarUtils.calendarToString(currentTimetag), changesFormatted, bugName, adminEmailAddress).start();
			}
		}

		if (changesDetected)
		{
			return ApiResponses.genericErrorResponse();
		}

		return ApiResponses.successResponse();
	}

	/**
	 * Removes one follower from each listed bug; a negative delete result on any bug leads to the
	 * generic error after the loop.
	 */
	public static String removeFollowers(
			HttpSession session,
			String bugIds,
			String userId
	)
	{
		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugIds, ",");

		String result = ApiResponses.checkIntegerList("bugIds", bugIdList, true);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 821);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("userId", userId);
		if (result != null)
		{
			return result;
		}

		Vector userIdList = new Vector();
		userIdList.add(Integer.parseInt(userId));

		Vector userList = new Vector();
		userList.add(userId);

		boolean changesDetected = false;

		Iterator i = bugIdList.iterator();
		while (i.hasNext())
		{
			String currentbugId = (String) i.next();

			if (ServiceLocator.getSqlDeleteQueries().deleteCcEmailUsersOfDefect(
					userIdList,
					currentbugId
			) < 0)
			{
				changesDetected = true;
			}
		}

		if (changesDetected)
		{
			return ApiResponses.genericErrorResponse();
		}

		return ApiResponses.successResponse();
	}

	/**
	 * Calls the follower delete for each target id, passing a one-element list holding bugId as
	 * the first argument; any negative result leads to the generic error after the loop.
	 */
	public static String unlinkBugsFromItem(HttpSession session, String bugIds, String bugId)
	{
		Vector targetIdList = CConversionUtils.delimitedStringToStringVector(bugIds, ",");

		String result = ApiResponses.checkIntegerList("bugIds", targetIdList, true);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 821);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("bugId", bugId);
		if (result != null)
		{
			return result;
		}

		Vector bugIdList = new Vector();
		bugIdList.add(bugId);

		boolean changesDetected = false;

		Iterator i = targetIdList.iterator();
		while (i.hasNext())
		{
			String currentTargetId = (String) i.next();

			if (ServiceLocator.getSqlDeleteQueries().deleteCcEmailUsersOfDefect(
					bugIdList,
					currentTargetId
			) < 0)
			{
				changesDetected = true;
			}
		}

		if (changesDetected)
		{
			return ApiResponses.genericErrorResponse();
		}

		return ApiResponses.successResponse();
	}

	/**
	 * Marks a test run as failed by the bugs listed in the body. The execution is looked up from
	 * session, test and instance; when none exists, a result with status 2 is recorded at the
	 * current time and its id is used. The bug ids are then linked to that execution under the
	 * given project id.
	 */
	public static String reportTestFailure(
			HttpSession session,
			HttpServletRequest request,
			int projectId,
			String sessionId,
			String testId,
			String instanceId
	)
	{
		String result = ApiResponses.checkIdParameter("sessionId", sessionId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("testId", testId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("instanceId", instanceId);

		if (result != null)
		{
			return result;
		}

		Vector errorCausedBy = ApiResponses.parseIntegerList(ApiResponses.readBody(request));

		Calendar defectCurrentTimetag = CCalendarUtils.getTimezonedInstance();

		int executionId = 0;
		// A non-numeric lookup result leaves the id at 0, which sends the method to the recording
		// branch.
		try
		{
			executionId = Integer.parseInt(ServiceLocator.getSelectEngine().getTestExecutionId(sessionId, testId, instanceId));
		}
		catch (NumberFormatException nfe) {}
		if (executionId <= 0)
		{
			// no execution yet: set the test as failed
			executionId = ServiceLocator.getAttachmentManager().recordTestResult(
					Integer.parseInt(sessionId),
					Integer.parseInt(testId),
					Integer.parseInt(instanceId),
					(short) 2,
					defectCurrentTimetag.getTimeInMillis()
			);
			if (executionId <= 0)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel lnk dfct]  ", "couldn't set the test as failed!");

				result = ApiResponses.error("couldn't set the test as failed!");
				return result;
			}
		}

		Vector list = new Vector();
		list.add(executionId);

		int actualChangesNb = ServiceLocator.getAttachmentManager().linkDefectsToTestExecutions(
				projectId,
				errorCausedBy,
				list
		);

		// The link count is narrowed to a short before being turned into the response.
		result = ApiResponses.result((short) actualChangesNb);

		return result;
	}

	/**
	 * Stores one custom field value against the bug's latest version id after validating the bug
	 * id, field type, field id, a non-empty value and right 804.
	 */
	public static String updateBugFields(
			HttpSession session,
			String bugId,
			String customFieldType,
			String customFieldId,
			String customFieldValue
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkCustomFieldType("customFieldType", customFieldType);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("customFieldId", customFieldId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkNotEmpty("customFieldValue", customFieldValue);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 804);

		if (result != null)
		{
			return result;
		}

		int actual_insertion = 0;

		String currentTimetag = ServiceLocator.getSelectEngine().getLatestVersionId(bugId);

		if (
				customFieldType.equals("user")
				||
				customFieldType.equals("usergroup")
		)
		{
			actual_insertion = ServiceLocator.getAttachmentManager().insertCustomFieldValue(
					customFieldType,
					Integer.parseInt(customFieldId),
					currentTimetag,
					customFieldValue,
					false
			);
		}
		else
		{
			actual_insertion = ServiceLocator.getAttachmentManager().insertCustomFieldValue(
					customFieldType,
					Integer.parseInt(customFieldId),
					currentTimetag,
					customFieldValue,
					false
			);
		}

		return ApiResponses.result(actual_insertion);
	}

	/**
	 * Sets the freeze status in table_def_int to "1" for the bug; the history entry is written
	 * only when at least one row changed.
	 */
	public static String setBugFlagOn(
			HttpSession session,
			String bugId
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 844);

		if (result != null)
		{
			return result;
		}

		int actualChangesNb = ServiceLocator.getThreadUtils().updateFreezeStatus(
				"table_def_int",
				"defect_id",
				bugId,
				"1"
		);

		if (actualChangesNb > 0) // request succeeded
		{
			// insert the change
			Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange(
					"10",
					bugId,
					CCalendarUtils.calendarToString(currentTimetag),
					session.getAttribute("user_id") + "",
					"94",
					""
			);
		}

		return ApiResponses.result(actualChangesNb);
	}

	/**
	 * Sets the freeze status back to "0"; as when setting it, history is written only when at
	 * least one row changed.
	 */
	public static String setBugFlagOff(
			HttpSession session,
			String bugId
	)
	{
		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 845);

		if (result != null)
		{
			return result;
		}

		int actualChangesNb = ServiceLocator.getThreadUtils().updateFreezeStatus(
				"table_def_int",
				"defect_id",
				bugId,
				"0"
		);

		if (actualChangesNb > 0) // request succeeded
		{
			// insert the change
			Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange(
					"10",
					bugId,
					CCalendarUtils.calendarToString(currentTimetag),
					session.getAttribute("user_id") + "",
					"95",
					""
			);
		}

		return ApiResponses.result(actualChangesNb);
	}

	/**
	 * Licensed field update: allowed only when the plugin entry checked below is enabled, the id
	 * is valid and right 846 is held. After a successful property update the freeze status becomes
	 * "2" and, when that changed a row, a history entry with the value is written.
	 */
	public static String setLicensedBugFields(
			HttpSession session,
			String bugId,
			String key,
			String value
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		if (AppContext.enabledPlugins.get("ZENRANO_REG") == null)
		{
			return ApiResponses.forbidden(localization.getTerm("error.title.Operation_forbidden_by_current_license"));
		}

		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 846);

		if (result != null)
		{
			return result;
		}

		result = AdminApiHandler.updateNodeProperties(session, (short) 10, bugId, key, value);

		// The freeze status update is reached only when the property update succeeded, because of
		// the short-circuit in the condition.
		if (
				ApiResponses.isSuccess(result)
				&&
				ServiceLocator.getThreadUtils().updateFreezeStatus("table_def_int", "defect_id", bugId, "2") > 0
		)
		{
			Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange(
					"10",
					bugId,
					CCalendarUtils.calendarToString(currentTimetag),
					session.getAttribute("user_id") + "",
					"96",
					value
			);
		}

		return result;
	}

	/**
	 * Licensed field read guarded by the same plugin entry, id check and right 846, delegated to
	 * the admin handler for item type 10.
	 */
	public static String getLicensedBugFields(
			HttpSession session,
			String bugId
	)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		if (AppContext.enabledPlugins.get("ZENRANO_REG") == null)
		{
			return ApiResponses.forbidden(localization.getTerm("error.title.Operation_forbidden_by_current_license"));
		}

		String result = ApiResponses.checkIdParameter("bugId", bugId);

		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 846);

		if (result != null)
		{
			return result;
		}

		return AdminApiHandler.formatOperationResult(
				session,
				(short) 10,
				bugId
		);
	}

	public static String deleteBugs(
			HttpSession session,
			String bugIds
	)
	{
		return deleteBugsWithOption(
				session,
				bugIds,
				true // also move the bugs to the trash folder
		);
	}

	/**
	 * Deletes bugs by detaching assignees, SUTs, followers, test executions and exploratory
	 * sessions, optionally moving each bug to the folder given by AppContext.intSettingG, and
	 * writing a history entry per bug.
	 */
	public static String deleteBugsWithOption(
			HttpSession session,
			String bugIds,
			boolean moveToTrash
	)
	{
		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugIds, ",");

		String result = ApiResponses.checkIntegerList("bugIds", bugIdList);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 803);
		if (result != null)
		{
			return result;
		}

		CLocalization localization = (CLocalization) session.getAttribute("localization");
		Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

		// Test execution and exploratory session links are removed for the integrated connector
		// index.
		int targetTableToUnlinkId = AppContext.integratedConnectorIndex;

		// Without the trash move the reported count is the number of ids, e.g. 3 ids give
		// result(3); with the move it becomes the count returned by the last move.
		int changesCount = moveToTrash ? -1 : bugIdList.size();

		Iterator i = bugIdList.iterator();
		while (i.hasNext())
		{
			String currentBugId = (String) i.next();

			int currentBugIdInt = Integer.parseInt(currentBugId);

			// 1. remove the assignees of the current bug

			ServiceLocator.getSqlDeleteQueries().deleteAssignedToOfDefect(
					currentBugIdInt + ""
			);

			// 2. unlink the current bug from all SUTs (found in, fixed in)

			ServiceLocator.getSqlDeleteQueries().deleteSutsOfDefect(
					(short) 1,
					currentBugIdInt + ""
			);

			ServiceLocator.getSqlDeleteQueries().deleteSutsOfDefect(
					(short) 2,
					currentBugIdInt + ""
			);

			// 3. remove all the followers of the current bug

			ServiceLocator.getSqlDeleteQueries().deleteCcEmailsOfDefect(
					currentBugIdInt + ""
			);

			// 4. unlink from the test executions and the exploratory sessions

			ServiceLocator.getSqlDeleteQueries().deleteDefectFromAllTestExecutions(
					targetTableToUnlinkId,
					currentBugIdInt + ""
			);

			ServiceLocator.getSqlDeleteQueries().deleteDefectFromAllExplSessions(
					targetTableToUnlinkId,
					currentBugIdInt + ""
			);

			if (moveToTrash)
			{
				// 5. move to the trash folder

				changesCount = ServiceLocator.getThreadUtils().moveDefectIntegratedToFolder(
						currentBugIdInt + "",
						AppContext.intSettingG + ""
				);

				// A failed move returns at once; bugs earlier in the list keep their deletions and
				// history entries.
				if (changesCount < 0)
				{
					return ApiResponses.result(changesCount);
				}
			}

			// 6. insert the change
			ServiceLocator.getAttachmentManager().insertChange(
					"10",
					currentBugIdInt + "",
					CCalendarUtils.calendarToString(currentTimetag),
					session.getAttribute("user_id") + "",
					"110",
					""
			);
		}

		return ApiResponses.result(changesCount);
	}

	/**
	 * Removes integrated defects in one engine call and, when the count is zero or more, writes
	 * history entries for every listed id with an empty info vector.
	 */
	public static String purgeBugs(
			HttpSession session,
			String bugIds
	)
	{
		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugIds, ",");

		String result = ApiResponses.checkIntegerList("bugIds", bugIdList);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 803);
		if (result != null)
		{
			return result;
		}

		CLocalization localization = (CLocalization) session.getAttribute("localization");

		int changesCount = ServiceLocator.getSqlDeleteQueries().deleteIntegratedDefects(
				bugIdList
		);

		if (changesCount >= 0)
		{
			Calendar currentTimetag = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChangesWithInfos(
					"10",
					bugIdList,
					new Vector(),
					CCalendarUtils.calendarToString(currentTimetag),
					session.getAttribute("user_id") + "",
					"110"
			);
		}

		return ApiResponses.result(changesCount);
	}

	/**
	 * Restores the listed bugs through one engine call after the id list and right 803 are
	 * validated.
	 */
	public static String restoreBugs(
			HttpSession session,
			String bugIds
	)
	{
		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugIds, ",");

		String result = ApiResponses.checkIntegerList("bugIds", bugIdList);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 803);
		if (result != null)
		{
			return result;
		}

		return ApiResponses.result(ServiceLocator.getSqlDeleteQueries().restoreBugs(bugIdList));
	}

	/**
	 * Moves each listed bug to the destination folder and writes a history entry naming that
	 * folder. The first negative move result is returned at once; otherwise the count from the
	 * last bug is returned, and -1 when the list holds no id.
	 */
	public static String moveBugsToFolder(
			HttpSession session,
			String bugId,
			String destParentFolderId
	)
	{
		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugId, ",");

		String result = ApiResponses.checkIntegerList("bugId", bugIdList);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 802);
		if (result != null)
		{
			return result;
		}

		int changesCount = -1;

		int currentBugIdInt;

		Iterator i = bugIdList.iterator();
		while (i.hasNext())
		{
			String currentBugId = (String) i.next();

			currentBugIdInt = Integer.parseInt(currentBugId);

			changesCount = ServiceLocator.getThreadUtils().moveDefectIntegratedToFolder(
					currentBugIdInt + "",
					destParentFolderId
			);

			if (changesCount < 0)
			{
				return ApiResponses.result(changesCount);
			}

			// insert the change
			Calendar currentTimetag2 = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange(
					"10",
					currentBugIdInt + "",
					CCalendarUtils.calendarToString(currentTimetag2),
					session.getAttribute("user_id") + "",
					"90", // Moved
					ExportScope.describeItem(
							(short) 3,
							destParentFolderId
					)
			);
		}

		return ApiResponses.result(changesCount);
	}

	/**
	 * Places each listed bug in the destination folder through the generic move; unlike the
	 * integrated move, no history entry is written, and the first negative result is returned at
	 * once.
	 */
	public static String linkBugsToFolder(
			HttpSession session,
			String bugId,
			String destParentFolderId
	)
	{
		Vector bugIdList = CConversionUtils.delimitedStringToStringVector(bugId, ",");

		String result = ApiResponses.checkIntegerList("bugId", bugIdList);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
		if (result != null)
		{
			return result;
		}

		result = ApiResponses.checkRight(session, 802);
		if (result != null)
		{
			return result;
		}

		int changesCount = -1;

		int currentBugIdInt;

		Iterator i = bugIdList.iterator();
		while (i.hasNext())
		{
			String currentBugId = (String) i.next();

			currentBugIdInt = Integer.parseInt(currentBugId);

			changesCount = ServiceLocator.getThreadUtils().moveDefectGenericToFolder(
					currentBugIdInt + "",
					destParentFolderId
			);

			if (changesCount < 0)
			{
				return ApiResponses.result(changesCount);
			}
		}

		return ApiResponses.result(changesCount);
	}
}
